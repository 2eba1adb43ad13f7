/*
 * Lets the user pick one repair method for a check item. afterCreateNewData shows the current
 * explanation and fills the entry with one row per method in checkItemEntries. The OK click finds
 * the selected row's method again in the same parameter map. It returns a copy of that method's
 * values with repairids added, then closes. Both steps read the methods through getMethods.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The repair method page (dmw_repair_description) the migration guide opens on a failed check
 * row: it lists the check item's repair methods of the chosen type ("checkItemEntries", by method
 * entry id) under the row's current explanation ("repairillust"), and on OK hands the method of the
 * current list row back (repairids, repairillust, issupportrepair, community, repairpage).
 */
public class RepairMethodEditPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("repairillust", getView().getFormShowParameter().getCustomParam("repairillust"));
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        for (Map.Entry<Object, Map<String, Object>> method : getMethods().entrySet()) {
            DynamicObject row = rows.addNew();
            // The method key is kept as text, which is how the OK click matches it back.
            row.set("repairid", String.valueOf(method.getKey()));
            row.set("repairmethod", method.getValue().get("repairillust"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        // With no methods listed, OK only closes the dialog and returns nothing.
        if (!rows.isEmpty()) {
            String repairId = rows.get(getModel().getEntryCurrentRowIndex(ENTRY)).getString("repairid");
            for (Map.Entry<Object, Map<String, Object>> method : getMethods().entrySet()) {
                if (repairId.equals(String.valueOf(method.getKey()))) {
                    // A copy is made, so adding repairids leaves the show parameter's map
                    // unchanged.
                    Map<String, Object> data = new HashMap<>(method.getValue());
                    data.put("repairids", repairId);
                    getView().returnDataToParent(data);
                }
            }
        }
        getView().close();
    }

    @SuppressWarnings("unchecked")
    private Map<Object, Map<String, Object>> getMethods() {
        Map<Object, Map<String, Object>> methods = (Map<Object, Map<String, Object>>) getView().getFormShowParameter()
                .getCustomParam("checkItemEntries");
        // A missing parameter reads as no methods, so the list stays empty and OK only closes.
        return methods == null ? new HashMap<>(0) : methods;
    }
}
