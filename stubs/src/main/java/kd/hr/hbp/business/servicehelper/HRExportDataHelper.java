// Stand-in for the host platform: writes rows to an Excel workbook in a temporary file and gives its download address.
package kd.hr.hbp.business.servicehelper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class HRExportDataHelper {
    private HRExportDataHelper() {
    }

    /** One sheet: a caption row from the heads, then one row per map with the values under the heads' keys. */
    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> rows, List<HRExportHeadObject> heads)
            throws IOException {
        Path dir = Files.createTempDirectory("hrexport");
        Path file = dir.resolve((fileName == null || fileName.isEmpty() ? "export" : fileName) + ".xlsx");
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = workbook.createSheet(fileName == null || fileName.isEmpty() ? "Sheet1" : fileName);
            Row caption = sheet.createRow(0);
            for (int col = 0; col < heads.size(); col++) {
                caption.createCell(col).setCellValue(heads.get(col).getDisplayName());
            }
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    Row row = sheet.createRow(i + 1);
                    for (int col = 0; col < heads.size(); col++) {
                        Object value = rows.get(i).get(heads.get(col).getFieldAlias());
                        row.createCell(col).setCellValue(value == null ? "" : value.toString());
                    }
                }
            }
            workbook.write(out);
        }
        return file.toUri().toString();
    }
}
