/*
 * Immutable record of one text cell; the row bounds are fixed at construction, so they still
 * describe the row as it was after cells are removed from it.
 */
package kd.imsc.dmw.entity;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * A text cell taken out of a sheet row: its column, text and style, and the bounds of its row
 * (first cell and one past the last) as they were before any cell was removed.
 */
public class RowDataInfo {

    private final int column;

    private final String cellValue;

    /**
     * Held by reference exactly as passed to the constructor.
     */
    private final XSSFCellStyle cellStyle;

    private final int rowFirstCellNum;

    /**
     * One past the last cell, as POI's getLastCellNum gives it: a row with cells 0 to 4 has first
     * 0 and last 5.
     */
    private final int rowLastCellNum;

    public RowDataInfo(int column, String cellValue, XSSFCellStyle cellStyle, int rowFirstCellNum, int rowLastCellNum) {
        this.column = column;
        this.cellValue = cellValue;
        this.cellStyle = cellStyle;
        this.rowFirstCellNum = rowFirstCellNum;
        this.rowLastCellNum = rowLastCellNum;
    }

    public int getColumn() {
        return column;
    }

    public String getCellValue() {
        return cellValue;
    }

    public XSSFCellStyle getCellStyle() {
        return cellStyle;
    }

    public int getRowFirstCellNum() {
        return rowFirstCellNum;
    }

    public int getRowLastCellNum() {
        return rowLastCellNum;
    }
}
