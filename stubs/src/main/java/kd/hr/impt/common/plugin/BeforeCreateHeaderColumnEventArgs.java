// Stand-in for the host platform: raised before a template's sheets are written; plug-ins may add columns.
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportContext;

public class BeforeCreateHeaderColumnEventArgs extends ImportEventArgs {
    private final List<ExportHeaderWriterFormat> headerWriterFormats;

    public BeforeCreateHeaderColumnEventArgs(String extParams, ImportContext context,
            List<ExportHeaderWriterFormat> headerWriterFormats) {
        super(extParams, context);
        this.headerWriterFormats = headerWriterFormats;
    }

    public List<ExportHeaderWriterFormat> getHeaderWriterFormats() {
        return headerWriterFormats;
    }
}
