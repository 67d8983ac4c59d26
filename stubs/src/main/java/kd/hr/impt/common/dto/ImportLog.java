// Stand-in for the host platform: the log of one import: the row errors written so far.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ImportLog {
    private final List<ImportRowErrorLog> rowLogs = new ArrayList<>();

    public void writeRowLog(ImportRowErrorLog rowLog) {
        rowLogs.add(rowLog);
    }

    public List<ImportRowErrorLog> getRowLogs() {
        return rowLogs;
    }

    /** The messages written against the sheet row, in order. */
    public List<String> getRowErrors(int rowIndex) {
        return rowLogs.stream().filter(log -> log.getStartIndex() <= rowIndex && rowIndex <= log.getEndIndex())
                .map(ImportRowErrorLog::getMessage).collect(Collectors.toList());
    }

    public boolean hasError(int rowIndex) {
        return !getRowErrors(rowIndex).isEmpty();
    }
}
