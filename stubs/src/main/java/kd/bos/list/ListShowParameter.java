package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the platform's parameter a list is opened with: the entity whose rows it shows
 * (billFormId), its filter, the keys of a linked query, and whether it is an F7 (look-up) list
 * and lets several rows be selected. The list form itself is "bos_list" unless set.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private LinkQueryPkIdCollection linkQueryPkIdCollection;
    private boolean lookUp;
    private boolean multiSelect;
    private int f7Style;
    private Object[] selectedRows = new Object[0];

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public int getF7Style() {
        return f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    /** The keys of the rows the list opens with selected. */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
