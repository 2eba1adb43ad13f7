package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The repair method page (dmw_repair_description) the migration guide opens on a failed check
 * row: it gets the check item's repair methods of the chosen type ("checkItemEntries", by method
 * entry id) and hands the method back on OK (repairids, repairillust, issupportrepair, community,
 * repairpage). The check item offers one method per type; the first is taken.
 */
public class RepairMethodEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        Map<Object, Map<String, Object>> methods = (Map<Object, Map<String, Object>>) getView().getFormShowParameter()
                .getCustomParam("checkItemEntries");
        if (methods != null && !methods.isEmpty()) {
            Map.Entry<Object, Map<String, Object>> method = methods.entrySet().iterator().next();
            Map<String, Object> data = new HashMap<>(method.getValue());
            data.put("repairids", String.valueOf(method.getKey()));
            getView().returnDataToParent(data);
        }
        getView().close();
    }
}
