/*
 * Checks the import file reader. getAllSheetInfo reads each sheet's head row at the given index
 * into field descriptions, leaves hidden sheets out unless asked for them and refuses gaps or
 * missing heads with DmwImptException. batchReadRowContentByFile reads the data rows of the mapped
 * sheets into maps keyed by form id. The workbooks are built with POI by xlsx.
 */
package kd.imsc.dmw.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ExcelSheetMappingModel;
import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * Reading an import file: the head row of each sheet (hidden sheets only on request) and the data
 * rows of the mapped sheets by form id.
 */
class ImportExcelReadHelperTest {

    @Test
    void readsSheetHeadsAndRows() throws Exception {
        // In each array the first cell of row 0 names the sheet. Org's head is number, name, and
        // its second data row leaves name empty; the Hidden sheet is hidden.
        File file = xlsx(new String[][]{{"Org", "number", "name"}, {"", "O1", "总部"}, {"", "O2"}},
                new String[][]{{"Hidden", "x"}, {"", "1"}});

        Tuple<List<String>, Map<String, List<ExcelFieldInfoModel>>> heads = heads(file, false);
        assertEquals(List.of("Org"), heads.item1);
        // Each field prints as sheet!column:field, so the name column reads Org!B:name.
        assertEquals(List.of("Org!A:number", "Org!B:name"),
                heads.item2.get("Org").stream().map(Object::toString).collect(Collectors.toList()));
        // Fields of Org, the first sheet, carry the sheet number "S1".
        assertEquals("S1", heads.item2.get("Org").get(1).getSheetNumber());
        assertEquals(List.of("Org", "Hidden"), heads(file, true).item1);

        ExcelSheetMappingModel mapping = new ExcelSheetMappingModel();
        mapping.setFormIdMap(Map.of("Org", "bos_org"));
        Map<String, List<Map<String, String>>> rows = ImportExcelReadHelper.batchReadRowContentByFile(file, List.of(mapping))
                .getEntityDataMap();
        // An empty cell is left out of the row map, not mapped to an empty value. Only Org is
        // mapped, so Hidden adds no form.
        assertEquals(List.of(Map.of("number", "O1", "name", "总部"), Map.of("number", "O2")), rows.get("bos_org"));
        assertEquals(1, rows.size());
    }

    @Test
    void refusesBrokenFiles() throws Exception {
        // The null leaves column B of the head row empty between a and c.
        File gap = xlsx(new String[][]{{"Gap", "a", null, "c"}});
        assertTrue(refusal(gap, 0).contains("页签Gap中第1行第B列"));
        // Row index 3 is past the sheet's only row, so no head is found and the sheet is reported
        // as empty or abnormal.
        assertTrue(refusal(gap, 3).contains("页签Gap为空或者异常"));
        DmwImptException e = assertThrows(DmwImptException.class, () -> ImportExcelReadHelper.getAllSheetInfo(
                new ByteArrayInputStream("not a workbook".getBytes()), 0, false));
        assertEquals(1001, e.getCode());
    }

    /**
     * Asserts that reading the head at the row index throws, and returns the exception's message
     * for the caller to check.
     */
    private static String refusal(File file, int rowIndex) {
        return assertThrows(DmwImptException.class, () -> {
            try (InputStream in = new FileInputStream(file)) {
                ImportExcelReadHelper.getAllSheetInfo(in, rowIndex, false);
            }
        }).getMessage();
    }

    private static Tuple<List<String>, Map<String, List<ExcelFieldInfoModel>>> heads(File file, boolean needHide)
            throws IOException, DmwImptException {
        try (InputStream in = new FileInputStream(file)) {
            return ImportExcelReadHelper.getAllSheetInfo(in, 0, needHide);
        }
    }

    /** A workbook with a sheet per array: row 0 holds its name, then its cells; null leaves a cell out. */
    private static File xlsx(String[][]... sheets) throws IOException {
        File file = Files.createTempFile("read", ".xlsx").toFile();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            for (String[][] rows : sheets) {
                XSSFSheet sheet = workbook.createSheet(rows[0][0]);
                for (int r = 0; r < rows.length; r++) {
                    XSSFRow row = sheet.createRow(r);
                    // Cell 0 of each row array is skipped because row 0 uses it for the sheet
                    // name, so array cell c goes to sheet column c - 1.
                    for (int c = 1; c < rows[r].length; c++) {
                        if (rows[r][c] != null) {
                            row.createCell(c - 1).setCellValue(rows[r][c]);
                        }
                    }
                }
                // Only a sheet named Hidden is hidden.
                workbook.setSheetHidden(workbook.getSheetIndex(sheet), "Hidden".equals(rows[0][0]));
            }
            workbook.write(out);
        }
        return file;
    }
}
