/*
 * Drives the deployment form's OK button twice against saved schemes. The first run has every
 * resource present, and OK only shows a tip. The second run lacks a start scheme and a value
 * conversion rule, and OK opens the manual import form whose migobjentryentity parameter lists
 * them. okWithSchemeOf() builds a fresh migrate object and scheme on each call, so the two runs
 * share only the script APIs, the registration and the trigger.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The guidance's resource deployment: OK checks the chosen schemes' integration resources and
 * opens the resource import for those missing.
 */
class MigrateGuidanceSchemeFormPluginTest {

    /**
     * Script API ids made to exist before OK; the last one is numbered KD_IMSC_checkapi, the same
     * id EasSource uses.
     */
    private static final long[] APIS = {2049889130527129600L, 2050134440520253440L, 2061500702538085376L,
        2089284213516860416L};

    /**
     * Values alternate field name and field value; an odd count throws
     * ArrayIndexOutOfBoundsException at values[i + 1] before anything is saved.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static FormView okWithSchemeOf(long triggerId) {
        // The object initialises through a data copy trigger with executetype 1; the trigger id
        // passed in decides whether its start scheme exists.
        DynamicObject obj = save("dmw_migrateobject_eas", "number", "O" + System.nanoTime(), "name", "凭证",
            "executetype", "1", "initintegrattype", "isc_data_copy_trigger", "initschemeid", triggerId);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("dmw_migratescheme_eas");
        scheme.set("number", "S" + System.nanoTime());
        scheme.getDynamicObjectCollection("treeentryentity").addNew().set("migrateobject", obj);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_guidance_scheme");
        FormView page = FormView.open(parameter);
        page.getModel().setValue("mulmigratescheme", new Object[]{scheme.getPkValue()});
        page.click("btnok");
        return page;
    }

    @Test
    void okOpensTheImportOfMissingResources() {
        for (long api : APIS) {
            // Only missing ids are inserted, so reruns reuse the APIs already saved.
            if (BusinessDataServiceHelper.loadSingle(api, "isc_apic_script") == null) {
                save("isc_apic_script", "id", api, "number", api == APIS[3] ? "KD_IMSC_checkapi" : "API" + api);
            }
        }
        // the resource platform's address comes from a registration: one on this machine that answers nothing
        save("res_pub_thirdapp_apply", "tenantid", RequestContext.get().getTenantId(), "accountid",
            RequestContext.get().getAccountId(), "billstatus", "F", "version", "9", "targeturl", "http://127.0.0.1:9/");
        // A real trigger is saved here, so the first OK finds the start scheme and reports nothing
        // to deploy.
        long trigger = (long) save("isc_data_copy_trigger", "number", "T" + System.nanoTime()).getPkValue();
        FormView page = okWithSchemeOf(trigger);
        assertNull(page.getShownForm("dmw_res_import_manual"));
        assertEquals("所选EAS迁移方案本地资源已部署完成，无须再次操作。", page.getTipNotifications().get(0));

        // a missing start scheme and a missing value conversion rule of the resources to deploy
        DynamicObject rule = save("dmw_preonline_deploy", "restype", "isc_value_conver_rule", "resname", "币别转换",
            "resid", trigger + 2);
        try {
            // No trigger is saved under trigger + 1 in this test, so its start scheme is reported
            // missing.
            page = okWithSchemeOf(trigger + 1);
        } finally {
            DeleteServiceHelper.delete(rule.getDynamicObjectType(), new Object[]{rule.getPkValue()});
        }
        String missing = page.getShownForm("dmw_res_import_manual").getFormShowParameter()
            .getCustomParam("migobjentryentity");
        assertTrue(missing.contains("\"schemeid\":" + (trigger + 1)));
        assertTrue(missing.contains("\"schemename\":\"币别转换\""));
        // The trailing comma keeps the check exact, so a trigger of 100 does not match a listed
        // schemeid of 1001.
        assertTrue(!missing.contains("\"schemeid\":" + trigger + ","));
    }
}
