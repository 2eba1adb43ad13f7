package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;

/**
 * Stand-in for the platform's base list plug-in: besides the form events, the list's events that
 * kd.bos.mvc.list.ListView sends (setFilter before the rows are read, row clicks, hyperlink
 * clicks, the fast filter's search, export) and the selected rows.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }

    public void listRowClick(ListRowClickEvent e) {
    }

    public void listRowDoubleClick(ListRowClickEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void beforeExportFile(BeforeExportFileEvent e) {
    }

    public ListView getListView() {
        return (ListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getListView().getSelectedRows();
    }
}
