/*
 * Drives the migrate object edit forms through FormView as a user would. It checks the sort number
 * the form proposes and how the scheme picker and the dependent fields react to changes. Modules
 * and objects come from MigrateObjectTestData, with numbers from unique(), so repeated saves do
 * not clash.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MigrateObjectEditPluginTest {

    /**
     * Opens a blank edit form for the given form id.
     */
    private static FormView openNew(String formId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        return FormView.open(parameter);
    }

    @Test
    void newAndCopiedObjectsTakeTheNextSortNumberOfTheirModule() {
        long module = MigrateObjectTestData.module("nc", "3");
        MigrateObjectTestData.object("nc", module, 7, "凭证", "A");
        FormView view = openNew("dmw_migrateobject_nc");
        // Before a module is chosen, the form proposes 1.
        assertEquals(1, view.getModel().getValue("sortnum"));

        view.getModel().setValue("group", module);
        view.getModel().setValue("number", MigrateObjectTestData.unique("O"));
        // Choosing a module whose highest object sits at 7 moves the proposal to one past it, 8.
        assertEquals(8, view.getModel().getValue("sortnum"));
        assertTrue(view.invokeOperation("save").isSuccess());

        view.invokeOperation("copy");
        // The copy takes 9 because the saved object now holds 8, and it has no primary key yet.
        assertEquals(9, view.getModel().getValue("sortnum"));
        assertEquals(0L, view.getModel().getDataEntity().getPkValue());
    }

    @Test
    void schemePickerFillsNameAndIdAndDependentFieldsReset() {
        DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
        trigger.set("number", MigrateObjectTestData.unique("T"));
        trigger.set("name", "科目启动方案");
        SaveServiceHelper.save(new DynamicObject[]{trigger});
        FormView view = openNew("dmw_migrateobject_eas");
        IDataModel model = view.getModel();

        view.click("initschemename_l");
        // Opening the picker before an integration type is set only shows this tip.
        assertEquals(List.of("请先选择对应的初始化集成类型。"), view.getTipNotifications());

        model.setValue("isinitmust", true);
        model.setValue("issupportinit", true);
        // Turning on init support fills the init type with the trigger entity and resets
        // isinitmust to false.
        assertEquals("isc_data_copy_trigger", model.getValue("initintegrattype"));
        assertEquals(false, model.getValue("isinitmust"));
        view.click("initschemename_l");
        FormView list = view.getShownForm("bos_listf7");
        // Returns the saved trigger as the picked row, as the list would on confirm.
        list.returnDataToParent(new ListSelectedRowCollection(List.of(new ListSelectedRow(trigger.getPkValue()))));
        list.close();
        assertEquals("科目启动方案", model.getValue("initschemename"));
        assertEquals("科目启动方案", model.getValue("initschemename_l"));
        // Both initschemename and initschemename_l take the name, while the picked key is stored
        // in initschemeid.
        assertEquals(trigger.getPkValue(), model.getValue("initschemeid"));

        // Changing the integration type drops the chosen scheme; "only data" objects get no type.
        model.setValue("initintegrattype", "isc_service_flow");
        assertNull(model.getValue("initschemename"));
        model.setValue("executetype", "2");
        model.setValue("issupportall", true);
        // With executetype 2, turning on full support leaves allintegrattype empty.
        assertNull(model.getValue("allintegrattype"));

        model.getEntryEntity("entryentity").addNew();
        model.setValue("executetype", "1");
        // Switching executetype to 1 clears the entry rows.
        assertEquals(0, model.getEntryRowCount("entryentity"));

        model.setValue("supportperiodmig", true);
        model.setValue("datetype", "1");
        model.setValue("supportperiodmig", false);
        // Turning period migration off resets datetype to an empty string, not null.
        assertEquals("", model.getValue("datetype"));
    }
}
