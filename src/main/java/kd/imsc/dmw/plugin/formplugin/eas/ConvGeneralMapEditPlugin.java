/*
 * Edit form logic for a general mapping table with a header org field and an org entry field.
 * propertyChanged sets orgmark from the organization number and leaves the entry rows alone. Both
 * fields get the F7 listener, but beforeF7Select adds the organization button only to the orgentry
 * lookup.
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
 * 通用映射表
 */
public class ConvGeneralMapEditPlugin extends AbstractImbdBdEditPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // 注册F7组织筛选事件
        FormUtil.addF7Listener(this, new String[]{"org", "orgentry"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("org".equals(name)) {
            DynamicObjectCollection newValue = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            // Example: one organization numbered 01 gives orgmark 01, while none or two give null.
            if (newValue.size() == 1) {
                DynamicObject easOrg = newValue.get(0).getDynamicObject("fbasedataid");
                this.getModel().setValue("orgmark", easOrg.get("number"));
            } else {
                this.getModel().setValue("orgmark", null);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // 组织分录F7增加获取组织按钮
        if ("orgentry".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            EasQueryHelper.addObtainOrgButton(formShowParameter);
        }
    }
}
