/*
 * Plain mutable holder of one header cell. Its only behaviour is toString, which renders the sheet
 * name, column letter and text; two cells with the same values in those three fields print alike.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * One header cell of an import sheet: sheet (index, number "S1", name), column (index, letter)
 * and its text. Two cells read the same when their sheet, column and text are the same.
 */
public class ExcelFieldInfoModel {

    /**
     * Row index of the header cell; it is not part of toString.
     */
    private int row;

    private int column;

    private String columnLetter;

    private String value;

    private String sheetNumber;

    private String sheetName;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public String getColumnLetter() {
        return columnLetter;
    }

    public void setColumnLetter(String columnLetter) {
        this.columnLetter = columnLetter;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSheetNumber() {
        return sheetNumber;
    }

    public void setSheetNumber(String sheetNumber) {
        this.sheetNumber = sheetNumber;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    public String toString() {
        // Sheet "Sheet1", letter "B" and text "Name" give "Sheet1!B:Name"; an unset field prints
        // as "null".
        return sheetName + "!" + columnLetter + ":" + value;
    }
}
