/*
 * Turns each mapped sheet's rows into maps keyed by the sheet's head texts and adds them to one
 * AllEntityDataInfoModel under the sheet's form id. startSheet picks the form id and resets the
 * head, and row() keeps the first row it receives as the head.
 */
package kd.imsc.dmw.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.imsc.dmw.engine.multiimport.model.AllEntityDataInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ExcelSheetMappingModel;

/**
 * Collects the data rows of the mapped sheets by form id: row 0 of a sheet is its head, and each
 * later row becomes a map from head text to cell text (cells under no head are left out).
 */
public class ReadSheetRowHandler implements ExcelReader.SheetRowHandler {

    private final Map<String, String> formIdBySheet = new HashMap<>(8);

    private final AllEntityDataInfoModel allEntityDataInfo = new AllEntityDataInfoModel();

    private String formId;

    private Map<Integer, String> head;

    public ReadSheetRowHandler(List<ExcelSheetMappingModel> sheetMappingList) {
        // All mappings' sheet-to-form-id maps merge into one; a sheet name that appears in two
        // mappings keeps the later mapping's form id.
        sheetMappingList.forEach(mapping -> formIdBySheet.putAll(mapping.getFormIdMap()));
    }

    @Override
    public void startSheet(int sheetIndex, String sheetName, boolean hidden) {
        formId = formIdBySheet.get(sheetName.trim());
        head = null;
    }

    @Override
    public void row(int rowNum, Map<Integer, String> cells) {
        if (formId == null) {
            return;
        }
        // The first row handed over becomes the head; because empty rows are not handed on, this
        // is the first row with cells, not always row 0.
        if (head == null) {
            head = new HashMap<>(cells);
            return;
        }
        // Head {0:"编码",1:"名称"} and cells {0:"A01",2:"x"} give {"编码":"A01"}. When two columns share
        // a head text, the later column's value wins. Entries follow column order as the cells are
        // iterated.
        Map<String, String> data = new LinkedHashMap<>(cells.size());
        cells.forEach((column, text) -> {
            if (head.containsKey(column)) {
                data.put(head.get(column), text);
            }
        });
        allEntityDataInfo.addRow(formId, data);
    }

    public AllEntityDataInfoModel getAllEntityDataInfo() {
        return allEntityDataInfo;
    }
}
