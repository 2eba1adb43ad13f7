/*
 * Mutable text holder read when a sub package installs; keyFields and dataImportType are kept as
 * raw strings, with no parsing or validation here.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * Where a sub data package installs: the form, its key fields and the import type.
 */
public class SubDataInstallInfo {

    private String formId;

    private String keyFields;

    /**
     * Free text; this class does not restrict it to any set of import types.
     */
    private String dataImportType;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
    }

    public String getDataImportType() {
        return dataImportType;
    }

    public void setDataImportType(String dataImportType) {
        this.dataImportType = dataImportType;
    }
}
