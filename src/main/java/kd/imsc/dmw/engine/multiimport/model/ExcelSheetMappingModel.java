/*
 * Holds only the sheet-to-form map, which starts null and is stored as set, so it must be set
 * before it is read.
 */
package kd.imsc.dmw.engine.multiimport.model;

import java.util.Map;

/**
 * Which sheets of an import file are read, and into which form each goes (sheet name to form id).
 */
public class ExcelSheetMappingModel {

    private Map<String, String> formIdMap;

    public Map<String, String> getFormIdMap() {
        return formIdMap;
    }

    public void setFormIdMap(Map<String, String> formIdMap) {
        this.formIdMap = formIdMap;
    }
}
