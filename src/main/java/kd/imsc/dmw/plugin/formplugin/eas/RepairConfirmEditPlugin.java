/*
 * Confirms a one-click repair: the OK click returns the row it was opened with to the guide and
 * closes the dialog. Closing the dialog in any other way returns nothing.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The one-click repair confirmation (dmw_repair_confirm) the migration guide opens on a check row:
 * OK hands the row ("row") back to the guide, which then starts the repair.
 */
public class RepairConfirmEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            // The row is passed back unchanged, so the guide can match the answer to its row.
            Map<String, Object> data = new HashMap<>(2);
            data.put("row", getView().getFormShowParameter().getCustomParam("row"));
            getView().returnDataToParent(data);
            getView().close();
        }
    }
}
