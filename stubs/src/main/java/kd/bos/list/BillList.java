package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeCreateListColumnsArgs;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;

/**
 * Stand-in for the platform's list control ("billlistap" of a list view): the rows it shows,
 * their columns and operation columns, the selected rows and the row in focus. load() asks its
 * listeners for extra columns and for a row provider (the given default otherwise), reads the
 * rows and packs each cell (PackageDataEvent: source the ListColumn, or the
 * ListOperationColumnDesc with the row's OperationColItems as the value, which listeners may hide).
 */
public class BillList extends Control {
    private final List<ListColumn> listColumns = new ArrayList<>();
    private final List<ListOperationColumnDesc> operationColumns = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    private final List<Map<String, List<OperationColItem>>> rowOperationItems = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int currentRow = -1;

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    public List<ListColumn> getListColumns() {
        return listColumns;
    }

    public List<ListOperationColumnDesc> getOperationColumns() {
        return operationColumns;
    }

    /** Reads the rows again through the provider and packs them; the selection is cleared. */
    public void load(ListDataProvider defaultProvider) {
        List<ListColumn> columns = new ArrayList<>(listColumns);
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
        createListColumnsListeners.forEach(l -> l.createListColumns(columnsArgs));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        createListDataProviderListeners.forEach(l -> l.createListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider();
        if (provider == null) {
            provider = defaultProvider;
        } else {
            provider.setEntityId(defaultProvider.getEntityId());
            provider.setQFilters(defaultProvider.getQFilters());
            provider.setOrderBy(defaultProvider.getOrderBy());
        }
        rows = provider.getData(0, Integer.MAX_VALUE);
        selectedRows.clear();
        currentRow = -1;
        rowOperationItems.clear();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            row.set("fseq", i + 1);
            Map<String, List<OperationColItem>> items = new LinkedHashMap<>();
            rowOperationItems.add(items);
            for (ListOperationColumnDesc column : operationColumns) {
                List<OperationColItem> colItems = new ArrayList<>();
                column.getOperationKeys().forEach(k -> colItems.add(new OperationColItem(k)));
                items.put(column.getKey(), colItems);
            }
            for (ListColumn column : columns) {
                PackageDataEvent e = new PackageDataEvent(column, row, row.get(column.getListFieldKey()));
                packageDataListeners.forEach(l -> l.packageData(e));
            }
            for (ListOperationColumnDesc column : operationColumns) {
                PackageDataEvent e = new PackageDataEvent(column, row, items.get(column.getKey()));
                packageDataListeners.forEach(l -> l.packageData(e));
            }
        }
    }

    /** The rows shown. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The items of an operation column in a row, with their visibility. */
    public List<OperationColItem> getOperationColItems(String operationColumnKey, int row) {
        return rowOperationItems.get(row).get(operationColumnKey);
    }

    public void hideOperateItems(String operationColumnKey, int row, List<String> operationKeys) {
        List<OperationColItem> items = rowOperationItems.get(row).get(operationColumnKey);
        if (items != null) {
            items.stream().filter(i -> operationKeys.contains(i.getOperationKey())).forEach(i -> i.setVisible(false));
        }
    }

    /** Selects the rows at these indexes (0 based); the last one gets the focus. */
    public void selectRows(int... rowIndexes) {
        selectedRows.clear();
        for (int row : rowIndexes) {
            selectedRows.add(selectedRow(row));
            currentRow = row;
        }
    }

    /** Gives a row the focus (as a click on it does) without changing the selection. */
    public void setCurrentRow(int row) {
        currentRow = row;
    }

    /** The index of the row with the given primary key, -1 when it is not shown. */
    public int indexOf(Object pkValue) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pkValue))) {
                return i;
            }
        }
        return -1;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow < 0 ? null : selectedRow(currentRow);
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(selectedRow(i));
        }
        return all;
    }

    private ListSelectedRow selectedRow(int row) {
        DynamicObject data = rows.get(row);
        ListSelectedRow selected = new ListSelectedRow(data.getPkValue());
        if (data.containsProperty("name")) {
            selected.setName(data.getString("name"));
        }
        if (data.containsProperty("number")) {
            selected.setNumber(data.getString("number"));
        }
        return selected;
    }
}
