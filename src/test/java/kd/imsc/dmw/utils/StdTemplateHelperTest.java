/*
 * Builds the template workbook for dmw_projectdetail and reads the first row of the sheet named
 * after the form. It then asks for a form id that does not exist and expects a business error
 * whose message names that form.
 */
package kd.imsc.dmw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.imsc.dmw.errorcode.DmwBizException;

/**
 * The full standard import template of a form: its head fields and entry fields in the head row;
 * a form the platform cannot export is refused.
 */
class StdTemplateHelperTest {

    @Test
    void exportsFullTemplate() throws Exception {
        try (SXSSFWorkbook workbook = StdTemplateHelper.getStdImportTemplateStream("dmw_projectdetail", "明细")) {
            Sheet sheet = workbook.getSheet("dmw_projectdetail");
            List<String> head = new ArrayList<>();
            // Row 0 is the head row: its first cell is the head field projectid, and entry fields
            // appear as entry.field.
            for (Cell cell : sheet.getRow(0)) {
                head.add(cell.getStringCellValue());
            }
            assertEquals("projectid", head.get(0));
            assertTrue(head.contains("collectresultentry.reportstatus") && head.contains("importresultentry.datastatus"),
                    head.toString());
        }
        DmwBizException e = assertThrows(DmwBizException.class,
                () -> StdTemplateHelper.getStdImportTemplateStream("dmw_none", "x"));
        // The check looks for the Chinese failure text that the helper puts in the exception
        // message.
        assertTrue(e.getMessage().contains("全量dmw_none标准模板获取失败"));
    }
}
