package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

/**
 * Stand-in for the platform's description of an entry grid: its columns (items). The client gets
 * them as "columns"; the run-time control is an EntryGrid holding the columns' controls.
 */
public class EntryAp extends ControlAp<EntryAp> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : items) {
            columns.add(item.createControl());
        }
        map.put("columns", columns);
        return map;
    }

    @Override
    protected Control createRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        for (ControlAp<?> item : items) {
            grid.getItems().add(item.buildRuntimeControl());
        }
        return grid;
    }
}
