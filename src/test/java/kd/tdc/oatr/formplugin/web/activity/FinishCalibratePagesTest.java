/*
 * Checks two pages of the finish-calibration flow, each opened directly from a FormShowParameter
 * with custom parameters. On the confirm page, those parameters fill the count labels and decide
 * which panels are hidden, and confirming returns a flag and closes the page. On the no-pass page,
 * the count goes into the message, and export turns the row maps and a JSON head list into an
 * Excel download. Unreadable heads stop the export with one error.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.HostTestSupport;

public class FinishCalibratePagesTest extends HostTestSupport {

    private static FormShowParameter page(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    /**
     * The keys must match the fieldAlias values in headdatalist, here name and result.
     */
    private static Map<String, Object> row(String name, String result) {
        Map<String, Object> row = new HashMap<>();
        row.put("name", name);
        row.put("result", result);
        return row;
    }

    @Test
    public void confirmPageShowsItsLabelsHidesPanelsAndReturnsTheConfirm() {
        FormShowParameter parameter = page("oatr_finishcalconfirm");
        parameter.setCustomParam("lbl_allnum", "10");
        parameter.setCustomParam("lbl_fitnum", "8");
        parameter.setCustomParam("lbl_nofitnum", "2");
        parameter.setCustomParam("lbl_final", "确认完成校准？");
        // isShowExt "0" hides flexpanelapext. isShowNotFit "1" leaves flexpanelap4 and
        // flexpanelap5 untouched, so their visibility reads null.
        parameter.setCustomParam("isShowExt", "0");
        parameter.setCustomParam("isShowNotFit", "1");
        FormView confirm = FormView.open(parameter);

        assertEquals("10", confirm.getTexts().get("lbl_allnum"));
        assertEquals("8", confirm.getTexts().get("lbl_fitnum"));
        assertEquals("2", confirm.getTexts().get("lbl_nofitnum"));
        assertEquals("确认完成校准？", confirm.getTexts().get("lbl_final"));
        assertFalse(confirm.getVisible("flexpanelapext"));
        assertNull(confirm.getVisible("flexpanelap4"));
        assertNull(confirm.getVisible("flexpanelap5"));

        // Confirming returns a map with "iscofirm" set to TRUE and closes the page.
        confirm.invokeOperation("confirm");
        assertEquals(Boolean.TRUE, ((Map<?, ?>) confirm.getReturnData()).get("iscofirm"));
        assertTrue(confirm.isClosed());
    }

    @Test
    public void noPassPageTellsHowManyFailed() {
        FormShowParameter parameter = page("oatr_finishcalnopass");
        parameter.setCustomParam("noPassNum", "3");
        FormView noPass = FormView.open(parameter);

        // The count is placed in the message, so noPassNum "3" gives "有3人校准不通过" (3 people failed
        // calibration).
        assertEquals("无法完成校准，有3人校准不通过。", noPass.getTexts().get("nopasslbl"));
    }

    @Test
    public void exportWritesTheRowsToAnExcelFileAndSendsItsDownload() throws Exception {
        FormShowParameter parameter = page("oatr_finishcalnopass");
        parameter.setCustomParam("noPassNum", "1");
        parameter.setCustomParam("excelname", "不通过人员");
        parameter.setCustomParam("exportdatalist", Arrays.asList(row("Ann", "原因必填"), row("Bob", "超出比例")));
        // The header row takes each displayName, and the columns follow the array order. Each row
        // value is looked up by fieldAlias.
        parameter.setCustomParam("headdatalist",
                "[{\"fieldAlias\":\"name\",\"displayName\":\"姓名\"},{\"fieldAlias\":\"result\",\"displayName\":\"校验结果\"}]");
        FormView noPass = FormView.open(parameter);

        ((Control) noPass.getControl("exportexcel")).click();

        // Exactly one client action is sent: "download", with the file URI as its second element.
        List<Object[]> actions = noPass.getClientActions();
        assertEquals(1, actions.size());
        assertEquals("download", actions.get(0)[0]);
        try (InputStream in = Files.newInputStream(Paths.get(new URI((String) actions.get(0)[1])));
                Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("姓名", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("校验结果", sheet.getRow(0).getCell(1).getStringCellValue());
            // Row 0 holds the headers, and the data starts at row 1, so Bob, the second row, lands
            // at row 2. getLastRowNum is zero-based, so 2 means three rows in all.
            assertEquals("Bob", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("超出比例", sheet.getRow(2).getCell(1).getStringCellValue());
            assertEquals(2, sheet.getLastRowNum());
        }
    }

    @Test
    public void exportWithUnreadableHeadsIsStoppedAndTold() {
        FormShowParameter parameter = page("oatr_finishcalnopass");
        parameter.setCustomParam("excelname", "x");
        parameter.setCustomParam("exportdatalist", Arrays.asList(row("Ann", "a")));
        parameter.setCustomParam("headdatalist", "not json");
        FormView noPass = FormView.open(parameter);

        ((Control) noPass.getControl("exportexcel")).click();

        // Heads that are not JSON stop the export before any download is sent. The page shows only
        // the error that the head data cannot be read.
        assertTrue(noPass.getClientActions().isEmpty());
        assertEquals(Arrays.asList("error: 导出失败：表头数据无法读取。"), noPass.getNotifications());
    }
}
