/*
 * Provides the Excel export button shared by the calibration-finish confirmation pages that extend
 * this class. When the export control is clicked, it reads the file name, the row data and a JSON
 * header definition from the form's custom parameters. It then builds the workbook through the HR
 * export helper and asks the client to download it. If either step fails, the error is logged and
 * an error notification is shown instead of a download.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class FinishCalibrateCommonPlugin extends HRDynamicFormBasePlugin {
    private static final Log logger = LogFactory.getLog(FinishCalibrateNoPassConfirmPlugin.class);

    private static final String EXPORTEXCEL = "exportexcel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the export button is registered, and click acts only when the source key matches
        // it.
        this.addClickListeners(new String[]{EXPORTEXCEL});
    }

    @Override
    public void click(EventObject evt) {
        Control sControl = (Control) evt.getSource();
        if (HRStringUtils.equals(sControl.getKey(), EXPORTEXCEL)) {
            this.exportExcel();
        }
    }

    private void exportExcel() {
        String excelName = (String) this.getView().getFormShowParameter().getCustomParam("excelname");
        List<Map<String, Object>> exportDataList = (List<Map<String, Object>>) this.getView().getFormShowParameter()
                .getCustomParam("exportdatalist");
        List<HRExportHeadObject> headDataList;
        Object param = this.getView().getFormShowParameter().getCustomParam("headdatalist");

        // If the header JSON cannot be parsed, the export is stopped and the user is told.
        try {
            // The header parameter is JSON text that is converted into a list of
            // HRExportHeadObject. A conversion failure stops the export before any file is built.
            headDataList = (List<HRExportHeadObject>) HRJSONUtils.cast(param.toString(), List.class,
                    new Class[]{HRExportHeadObject.class});
        } catch (IOException e) {
            logger.error("cast data error: {}", param, e);
            this.getView().showErrorNotification(ResManager.loadKDString("导出失败：表头数据无法读取。", "FinishCalibrateCommonPlugin_0", "tdc-oatr-formplugin"));
            return;
        }

        String exportUrl = null;
        try {
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
        } catch (IOException e) {
            logger.error("getExportExcelUrl error: {}", exportUrl, e);
            this.getView().showErrorNotification(ResManager.loadKDString("导出失败：无法生成Excel文件。", "FinishCalibrateCommonPlugin_1", "tdc-oatr-formplugin"));
        }

        // exportUrl stays null when building the file failed, so the download action is sent only
        // for a non-empty URL.
        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", exportUrl);
        }
    }
}
