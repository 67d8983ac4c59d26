// Stand-in for the host platform: an error written against rows of a sheet.
package kd.hr.impt.common.dto;

public class ImportRowErrorLog {
    private final int startIndex;
    private final int endIndex;
    private final String message;

    public ImportRowErrorLog(String sheetName, int startIndex, int endIndex, String message, ImportLog importLog) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.message = message;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getMessage() {
        return message;
    }
}
