package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the platform's column of a list: its key, caption and the row field it shows.
 */
public class ListColumn {
    private String key;
    private LocaleString caption;
    private String listFieldKey;
    private boolean columnFilter = true;
    private boolean columnOrder = true;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public boolean isColumnFilter() {
        return columnFilter;
    }

    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    public boolean isColumnOrder() {
        return columnOrder;
    }

    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }
}
