/*
 * Checks the edit pages of the mapping tables against records saved by EasSource. On the account
 * map, changing the orgs sets or clears the org mark and clears the rows' mapping, and changing a
 * dimension sets its number and clears the values that depend on it. The cash and general maps
 * show the same org handling, the org F7s get DmwEasOrgRangeListPlugin, a filled account map
 * saves, and the list's export names its file.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The mapping tables' edit pages: the org change sets the org mark and clears the rows' mappings,
 * the dimension changes set their numbers and clear values, the org F7s get the fetch-org button,
 * a valid mapping saves, and the list names its export file.
 */
class ConvMapEditPluginTest {

    @Test
    void accountMapFollowsOrgsAndDimensions() {
        DynamicObject org1 = EasSource.record("dmw_eas_org", "一");
        DynamicObject org2 = EasSource.record("dmw_eas_org", "二");
        DynamicObject general = EasSource.record("dmw_universal_convert", "通用");
        DynamicObject type = EasSource.record("bd_asstacttype", "客户");
        DynamicObject dimension = EasSource.record("dmw_eas_dimension", "客户");
        FormView view = open("dmw_acc_convert");
        IDataModel model = view.getModel();
        // A mapping is set before each change so that the change can be seen to clear it.
        model.createNewEntryRow("entryentity");
        model.setValue("mapping", general.getPkValue(), 0);

        // One org sets orgmark to that org's number and clears the row's mapping; two orgs leave
        // orgmark empty.
        model.setValue("org", new Object[]{org1.getPkValue()});
        assertEquals(org1.getString("number"), model.getValue("orgmark"));
        assertNull(model.getValue("mapping", 0));
        model.setValue("org", new Object[]{org1.getPkValue(), org2.getPkValue()});
        assertNull(model.getValue("orgmark"));

        // Choosing a target type copies its number into tarasstnum; clearing it sets tarasstnum to
        // "" and clears the mapping.
        model.setValue("tarasst", type.getPkValue(), 0);
        assertEquals(type.getString("number"), model.getValue("tarasstnum", 0));
        model.setValue("mapping", general.getPkValue(), 0);
        model.setValue("tarasst", null, 0);
        assertEquals("", model.getValue("tarasstnum", 0));
        assertNull(model.getValue("mapping", 0));
        // Changing the source dimension clears the target value that was typed for the old one.
        model.setValue("tarasstval", "C01", 0);
        model.setValue("srcasst", dimension.getPkValue(), 0);
        assertNull(model.getValue("tarasstval", 0));
        model.setValue("mapping", general.getPkValue(), 0);
        model.setValue("srcasst", null, 0);
        assertNull(model.getValue("mapping", 0));

        // The org F7 opens with DmwEasOrgRangeListPlugin attached.
        FormView f7 = view.openF7("org", 0);
        assertNotNull(f7.getPlugin(DmwEasOrgRangeListPlugin.class));
        // Unique numbers keep the save from failing on values that other runs stored.
        model.setValue("number", "A" + System.nanoTime());
        model.setValue("enable", "1");
        model.setValue("srcacctnum", "S" + System.nanoTime());
        OperationResult saved = view.invokeOperation("save");
        // On failure the assertion prints the save's errors.
        assertTrue(saved.isSuccess(), String.valueOf(saved.getAllErrorOrValidateInfo()));
        assertNotNull(BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), "dmw_acc_convert"));
    }

    @Test
    void cashAndGeneralMapsFollowOrgs() {
        DynamicObject org = EasSource.record("dmw_eas_org", "一");
        DynamicObject general = EasSource.record("dmw_universal_convert", "通用");
        DynamicObject type = EasSource.record("bd_asstacttype", "项目");
        FormView cash = open("dmw_cash_convert");
        cash.getModel().createNewEntryRow("entryentity");
        cash.getModel().setValue("mapping", general.getPkValue(), 0);
        cash.getModel().setValue("org", new Object[]{org.getPkValue()});
        assertEquals(org.getString("number"), cash.getModel().getValue("orgmark"));
        assertNull(cash.getModel().getValue("mapping", 0));
        cash.getModel().setValue("tarasst", type.getPkValue(), 0);
        assertEquals(type.getString("number"), cash.getModel().getValue("tarasstnum", 0));
        assertNotNull(cash.openF7("org", 0).getPlugin(DmwEasOrgRangeListPlugin.class));

        // On the general map the org mark follows the header org, but only the entry's orgentry F7
        // gets the plugin; the header org F7 does not.
        FormView universal = open("dmw_universal_convert");
        universal.getModel().setValue("org", new Object[]{org.getPkValue()});
        assertEquals(org.getString("number"), universal.getModel().getValue("orgmark"));
        universal.getModel().createNewEntryRow("entryentity");
        assertNotNull(universal.openF7("orgentry", 0).getPlugin(DmwEasOrgRangeListPlugin.class));
        assertNull(universal.openF7("org", 0).getPlugin(DmwEasOrgRangeListPlugin.class));

        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("dmw_cash_convert");
        FormView list = FormView.open(parameter);
        // The export file name is the list's title followed by fourteen digits and .xlsx.
        list.invokeOperation("exportlist");
        String file = new File(String.valueOf(list.getDownloads().get(0))).getName();
        assertTrue(file.matches("现金流量项目通用映射转换关系。\\d{14}\\.xlsx"), file);
    }

    /**
     * Opens a base-data edit page of the given form with no parameters.
     */
    private static FormView open(String formId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        return FormView.open(parameter);
    }
}
