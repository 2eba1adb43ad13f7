/*
 * An ExcelReader handler that creates, in an SXSSFWorkbook, one sheet for each sheet read and
 * fills it with only that sheet's row 0 as text cells.
 */
package kd.imsc.dmw.helper;

import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Copies the head row (row 0) of every sheet read into another workbook, as text, keeping the
 * sheets' names, order and hidden state.
 */
public class ReadSheetHeadRowHandler implements ExcelReader.SheetRowHandler {

    private final SXSSFWorkbook target;

    /**
     * The sheet created by the latest startSheet; rows are written to it.
     */
    private Sheet sheet;

    public ReadSheetHeadRowHandler(SXSSFWorkbook target) {
        this.target = target;
    }

    @Override
    public void startSheet(int sheetIndex, String sheetName, boolean hidden) {
        sheet = target.createSheet(sheetName);
        // The index is taken from the created sheet, so it is correct even when the target already
        // held sheets.
        target.setSheetHidden(target.getSheetIndex(sheet), hidden);
    }

    @Override
    public void row(int rowNum, Map<Integer, String> cells) {
        // ExcelReader passes on only rows with cells, so a sheet whose row 0 is empty gets no head
        // row.
        if (rowNum != 0) {
            return;
        }
        Row row = sheet.createRow(0);
        cells.forEach((column, text) -> row.createCell(column).setCellValue(text));
    }
}
