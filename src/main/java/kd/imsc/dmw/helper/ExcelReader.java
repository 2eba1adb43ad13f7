/*
 * Streams an xlsx workbook through POI's SAX event API instead of building it in memory. read
 * first parses the workbook part to learn which sheets have a non-visible state. It then walks the
 * sheet parts in workbook order, calling startSheet and feeding the sheet XML to an
 * XSSFSheetXMLHandler. A RowCollector for each sheet gathers each row's cells into a map ordered
 * by column and hands it to row() when the row ends, so a sheet's startSheet always comes before
 * its rows.
 */
package kd.imsc.dmw.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.xmlbeans.XmlException;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STSheetState;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.WorkbookDocument;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads an xlsx file as a stream of rows, without loading the workbook: for each sheet read the
 * handler is told the sheet, then each row that has cells, with the cells' formatted texts.
 */
public class ExcelReader {

    /**
     * What the reader tells, sheet by sheet in workbook order, row by row.
     */
    public interface SheetRowHandler {

        /**
         * A sheet starts; sheetIndex counts the sheets read, from 0.
         */
        void startSheet(int sheetIndex, String sheetName, boolean hidden);

        /**
         * A row of the current sheet: its 0-based number and its cells' texts by 0-based column.
         */
        void row(int rowNum, Map<Integer, String> cells);
    }

    /**
     * Reads every sheet.
     */
    public void read(InputStream in, SheetRowHandler handler) throws IOException, OpenXML4JException, SAXException,
            XmlException, ParserConfigurationException {
        read(in, null, handler);
    }

    /**
     * Reads the sheets with these names (trimmed), in workbook order; all when sheetNames is null.
     */
    public void read(InputStream in, List<String> sheetNames, SheetRowHandler handler) throws IOException,
            OpenXML4JException, SAXException, XmlException, ParserConfigurationException {
        // Null means no filter; the set makes each name check a hash lookup.
        Set<String> wanted = sheetNames == null ? null : new HashSet<>(sheetNames);
        // try-with-resources closes the package once all sheets are done or one fails.
        try (OPCPackage pkg = OPCPackage.open(in)) {
            XSSFReader reader = new XSSFReader(pkg);
            Map<String, Boolean> hiddenByName = new HashMap<>(8);
            try (InputStream workbook = reader.getWorkbookData()) {
                for (CTSheet sheet : WorkbookDocument.Factory.parse(workbook).getWorkbook().getSheets().getSheetArray()) {
                    // A sheet with no state attribute is visible; any other state counts as
                    // hidden.
                    hiddenByName.put(sheet.getName(), sheet.isSetState() && sheet.getState() != STSheetState.VISIBLE);
                }
            }
            // One shared-strings table serves every sheet, because shared-string cells hold only
            // an index into it.
            ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg);
            // The cast gives access to getSheetName, which names the sheet whose stream next()
            // returned last, so next() must be called first.
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
            int sheetIndex = 0;
            while (sheets.hasNext()) {
                try (InputStream sheetData = sheets.next()) {
                    String name = sheets.getSheetName();
                    // Skipped sheets are not counted, so sheetIndex is the position among the
                    // sheets read: reading only the second and fourth sheets gives 0 and 1.
                    if (wanted != null && !wanted.contains(name.trim())) {
                        continue;
                    }
                    // A name missing from the map yields null, which is read as not hidden.
                    handler.startSheet(sheetIndex++, name, Boolean.TRUE.equals(hiddenByName.get(name)));
                    XMLReader parser = XMLHelper.newXMLReader();
                    // A new parser and handler for each sheet keep row state from crossing sheets.
                    // The null comments table means cell comments are not read, and false makes
                    // formula cells report their cached results rather than the formulas. The
                    // DataFormatter turns each value into formatted text.
                    parser.setContentHandler(new XSSFSheetXMLHandler(reader.getStylesTable(), null, strings,
                            new RowCollector(handler), new DataFormatter(), false));
                    parser.parse(new InputSource(sheetData));
                }
            }
        }
    }

    /**
     * Gathers the cells of a row and hands the row on at its end.
     */
    private static class RowCollector implements XSSFSheetXMLHandler.SheetContentsHandler {

        private final SheetRowHandler handler;

        /**
         * Replaced by a new map at every row start, so the handler may keep the map it receives.
         */
        private Map<Integer, String> cells;

        RowCollector(SheetRowHandler handler) {
            this.handler = handler;
        }

        @Override
        public void startRow(int rowNum) {
            cells = new TreeMap<>();
        }

        @Override
        public void endRow(int rowNum) {
            // Rows without cells are not handed on, so rowNum can skip numbers where rows are
            // empty.
            if (!cells.isEmpty()) {
                handler.row(rowNum, cells);
            }
        }

        @Override
        public void cell(String cellReference, String formattedValue, XSSFComment comment) {
            // Only the column is kept from a reference: "C7" gives key 2, and the row number comes
            // from startRow.
            cells.put((int) new CellReference(cellReference).getCol(), formattedValue);
        }
    }
}
