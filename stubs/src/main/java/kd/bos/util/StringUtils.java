// Stand-in for the host platform: text helpers.
package kd.bos.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** True for non-empty text of digits only. */
    public static boolean isNumeric(String text) {
        return text != null && !text.isEmpty() && text.chars().allMatch(Character::isDigit);
    }

    /** True for non-empty text of digits only. */
    public static boolean isNumericString(String text) {
        return isNumeric(text);
    }
}
