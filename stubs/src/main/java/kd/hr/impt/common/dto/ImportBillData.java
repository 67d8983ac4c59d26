// Stand-in for the host platform: one imported row: its values by entity number, where it sits in the sheet, its import type.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final String opType;

    public ImportBillData(JSONObject data, String sheetName, int startIndex, int endIndex, String opType) {
        this.data = data;
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.opType = opType;
    }

    public JSONObject getData() {
        return data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getOpType() {
        return opType;
    }
}
