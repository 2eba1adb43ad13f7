/*
 * Mutable holder with bean getters and setters so it can round-trip through JSON; both fields
 * start null.
 */
package kd.imsc.dmw.engine.multiimport.model;

import java.util.List;
import java.util.Map;

/**
 * What an import template holds, as saved in JSON: its sheet names in order and each sheet's
 * header cells.
 */
public class ImportTemplateReadInfoModel {

    private List<String> sheetNameList;

    /**
     * Keyed by sheet name, matching the entries of sheetNameList; each list holds that sheet's
     * header cells in the order saved.
     */
    private Map<String, List<ExcelFieldInfoModel>> sheetTemplateMap;

    public List<String> getSheetNameList() {
        return sheetNameList;
    }

    public void setSheetNameList(List<String> sheetNameList) {
        this.sheetNameList = sheetNameList;
    }

    public Map<String, List<ExcelFieldInfoModel>> getSheetTemplateMap() {
        return sheetTemplateMap;
    }

    public void setSheetTemplateMap(Map<String, List<ExcelFieldInfoModel>> sheetTemplateMap) {
        this.sheetTemplateMap = sheetTemplateMap;
    }
}
