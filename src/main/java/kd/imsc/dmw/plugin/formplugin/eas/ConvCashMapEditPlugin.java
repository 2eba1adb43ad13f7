/*
 * Edit form logic for a cash flow item mapping table. It handles org and target changes the same
 * way as the account mapping form but has no source-side case. propertyChanged recomputes orgmark
 * from a single chosen organization and clears every row's mapping when org changes. It also keeps
 * tarasstnum in step with the row's tarasst and clears the mapping when the target is removed,
 * refreshing the entry grid in both branches. beforeF7Select adds the organization button to the
 * org lookup.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.imsc.dmw.helper.eas.EasQueryHelper;
import kd.imsc.imbd.common.utils.FormUtil;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

/**
 * 现金流量项目映射表
 **/
public class ConvCashMapEditPlugin extends AbstractImbdBdEditPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The parent's listeners are registered first, then the F7 listener for org is added.
        super.registerListener(e);
        // 注册F7组织筛选事件
        FormUtil.addF7Listener(this, new String[]{"org"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if ("org".equals(name)) {
            DynamicObjectCollection newValue = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            // Exactly one organization sets orgmark to its number; an empty selection or several
            // organizations store null.
            if (newValue.size() == 1) {
                DynamicObject easOrg = newValue.get(0).getDynamicObject("fbasedataid");
                this.getModel().setValue("orgmark", easOrg.get("number"));
            } else {
                this.getModel().setValue("orgmark", null);
            }
            // Every row loses its mapping on any org change, whether or not that row was mapped.
            for (DynamicObject item : entryEntity) {
                item.set("mapping", null);
            }
            this.getView().updateView("entryentity");
        } else if ("tarasst".equals(name)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject newTarAsst = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // A selected target copies its number into tarasstnum on the changed row; clearing the
            // target blanks that number with an empty string and drops the row's mapping.
            if (newTarAsst != null) {
                entryEntity.get(rowIndex).set("tarasstnum", newTarAsst.get("number"));
            } else {
                entryEntity.get(rowIndex).set("tarasstnum", "");
                entryEntity.get(rowIndex).set("mapping", null);
            }
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("org".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            EasQueryHelper.addObtainOrgButton(formShowParameter);
        }
    }
}
