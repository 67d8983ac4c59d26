// Stand-in for the host platform: full urls of stored images.
package kd.hr.hbp.common.util;

public final class HRImageUrlUtil {
    /** Where the image service is reached; a setting, this machine by default. */
    private static final String IMAGE_SERVER = System.getProperty("image.server.url", "http://localhost/image/");

    private HRImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return IMAGE_SERVER + (path.startsWith("/") ? path.substring(1) : path);
    }
}
