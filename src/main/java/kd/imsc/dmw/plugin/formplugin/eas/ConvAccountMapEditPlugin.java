/*
 * Edit form logic for an account mapping table whose entry rows depend on the chosen organization
 * and on each row's source and target values. propertyChanged reacts to three fields. Changing org
 * recomputes orgmark and clears the mapping on every row. Changing srcasst clears either the
 * target values or the mapping on the changed row. Changing tarasst copies the target's number
 * into tarasstnum, or clears that number and the mapping. Each branch then refreshes the entry
 * grid, and beforeF7Select calls EasQueryHelper.addObtainOrgButton on the org lookup list.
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
 * 科目映射表
 */
public class ConvAccountMapEditPlugin extends AbstractImbdBdEditPlugin implements BeforeF7SelectListener {

    /**
     * Registers this plugin as the F7 listener for org, so beforeF7Select runs when that lookup
     * opens.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册F7组织筛选事件
        FormUtil.addF7Listener(this, new String[]{"org"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change-set entry is read, so each case handles one changed value and, for
        // entry fields, one row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        switch (name) {
            case "org":
                // org holds a collection of rows, and each row keeps the organization in
                // fbasedataid.
                DynamicObjectCollection newEasOrg = (DynamicObjectCollection) newValue;
                // orgmark is set only when exactly one organization is chosen, and zero or several
                // give null. Example: picking one org numbered 01 sets orgmark to 01, and adding a
                // second one resets it to null.
                if (newEasOrg.size() == 1) {
                    DynamicObject easOrg = newEasOrg.get(0).getDynamicObject("fbasedataid");
                    this.getModel().setValue("orgmark", easOrg.get("number"));
                } else {
                    this.getModel().setValue("orgmark", null);
                }
                // 组织修改数据都清空科目映射
                for (DynamicObject item :entryEntity) {
                    item.set("mapping", null);
                }
                // Values written with set directly on the row objects are followed by updateView
                // so that the grid shows them.
                this.getView().updateView("entryentity");
                break;
            case "srcasst":
                int row = e.getChangeSet()[0].getRowIndex();
                // A new source value clears the target value and name on that row; clearing the
                // source instead drops only the row's mapping.
                if (newValue != null) {
                    entryEntity.get(row).set("tarasstval",null);
                    entryEntity.get(row).set("tarasstname",null);
                } else {
                    entryEntity.get(row).set("mapping",null);
                }
                this.getView().updateView("entryentity");
                break;
            case "tarasst":
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                DynamicObject newTarAsst = (DynamicObject) newValue;
                // tarasstnum copies the selected target's number; when the target is cleared, an
                // empty string rather than null is stored there and the mapping is dropped.
                if (newTarAsst != null) {
                    entryEntity.get(rowIndex).set("tarasstnum", newTarAsst.get("number"));
                } else {
                    entryEntity.get(rowIndex).set("tarasstnum","");
                    entryEntity.get(rowIndex).set("mapping",null);
                }
                this.getView().updateView("entryentity");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("org".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            EasQueryHelper.addObtainOrgButton(formShowParameter);
        }
    }
}
