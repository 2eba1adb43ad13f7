package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Stand-in for the platform's entry grid: the selected rows and the listeners of its cells, rows,
 * hyperlinks, data binding and packed values, which the view calls.
 */
public class EntryGrid extends Container {
    private int[] selectRows = new int[0];
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public List<PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }
}
