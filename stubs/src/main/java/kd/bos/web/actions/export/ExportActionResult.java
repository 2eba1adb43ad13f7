package kd.bos.web.actions.export;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Stand-in for the platform's result of an export: whether it succeeded and the workbook made.
 */
public class ExportActionResult {
    private final boolean success;
    private final SXSSFWorkbook workbook;

    public ExportActionResult(boolean success, SXSSFWorkbook workbook) {
        this.success = success;
        this.workbook = workbook;
    }

    public boolean isSuccess() {
        return success;
    }

    public SXSSFWorkbook getWorkbook() {
        return workbook;
    }
}
