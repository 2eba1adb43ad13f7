/*
 * Collects per-parameter input for several check items at once and splits it back per item.
 * afterCreateNewData merges the parameters of all selected items into one row each, prefixing the
 * parameter number to form the column key. The OK click strips the prefix again to test which item
 * has each parameter. It then builds one answer per item from the rows, choosing values or ticks
 * according to the form id.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imsc.dmw.utils.StringUtils;

/**
 * The check parameter dialogs the migration guide opens on its selected parameter rows: batch update
 * (dmw_batchupdate_param) and revert (dmw_revert_checkparam). "checkItemParam" holds, per selected
 * check item id, its parameters (number to name); each parameter column of them is one row here. OK
 * hands back, keyed by the check item id as a string, the values entered ({column: value}) or the
 * columns ticked ([column, ...]) that the item has, and closes.
 */
public class CheckParamBatchFormPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    private static final String PREFIX = "imscdmw_";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = new LinkedHashMap<>(16);
        // A parameter shared by several items gets a single row, and its name comes from the last
        // item that holds it.
        for (Map<String, Object> itemParams : getCheckItemParams().values()) {
            if (itemParams != null) {
                params.putAll(itemParams);
            }
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            DynamicObject row = rows.addNew();
            row.set("paramkey", PREFIX + param.getKey());
            row.set("paramname", param.getValue());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        boolean revert = "dmw_revert_checkparam".equals(getView().getFormShowParameter().getFormId());
        Map<String, Object> result = new HashMap<>(16);
        // Every item gets an entry in the result, even one whose parameters were all left blank or
        // unticked.
        for (Map.Entry<Object, Map<String, Object>> item : getCheckItemParams().entrySet()) {
            Map<String, Object> values = new LinkedHashMap<>(16);
            for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
                String column = row.getString("paramkey");
                // Example: item A has p1 and p2, item B has only p2, and a value v is entered for
                // p2. A gives {imscdmw_p2: v} and so does B; p1 is left out because it is blank.
                if (item.getValue() != null && item.getValue().containsKey(column.substring(PREFIX.length()))
                        && (revert ? row.getBoolean("selected") : StringUtils.isNotEmpty(row.getString("paramvalue")))) {
                    values.put(column, revert ? column : row.getString("paramvalue"));
                }
            }
            // The revert dialog hands back only the column keys, as a list; the batch update
            // dialog hands back the map from column to value.
            result.put(String.valueOf(item.getKey()), revert ? new ArrayList<>(values.keySet()) : values);
        }
        getView().returnDataToParent(result);
        getView().close();
    }

    @SuppressWarnings("unchecked")
    private Map<Object, Map<String, Object>> getCheckItemParams() {
        Map<Object, Map<String, Object>> params = (Map<Object, Map<String, Object>>) getView().getFormShowParameter()
                .getCustomParam("checkItemParam");
        return params == null ? new HashMap<>(0) : params;
    }
}
