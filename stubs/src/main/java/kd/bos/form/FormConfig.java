package kd.bos.form;

/**
 * Stand-in for the platform's configuration of a form: here, the list form that shows its data.
 */
public class FormConfig {
    private final String listFormId;
    private boolean allowDoubleClick = true;

    public FormConfig(String listFormId) {
        this.listFormId = listFormId;
    }

    public String getListFormId() {
        return listFormId;
    }

    /** Whether a double click on a list row does the list's default (open the row or return it). */
    public boolean isAllowDoubleClick() {
        return allowDoubleClick;
    }

    public void setAllowDoubleClick(boolean allowDoubleClick) {
        this.allowDoubleClick = allowDoubleClick;
    }
}
