/*
 * Opens the EAS guidance form and clicks its four buttons in turn, checking after each the
 * external URL, list, scheme form or user guide it shows.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * The EAS migration guidance page: each button opens the page, list or form it names.
 */
class MigrateGuidanceFormPluginTest {

    @Test
    void eachButtonOpensItsPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_guidance_eas");
        FormView guidance = FormView.open(parameter);

        guidance.click("glpatch");
        // getOpenedUrls() keeps every URL in order, so index 0 is the one opened by this first
        // click.
        assertTrue(guidance.getOpenedUrls().get(0).contains("695299986472612864"));
        guidance.click("iscdatacopy");
        assertEquals("isc_data_copy", ((ListShowParameter) guidance.getShownForm("bos_list").getFormShowParameter())
            .getBillFormId());
        guidance.click("resourcedeploy");
        // The deployment form is expected to carry its own form id in the openPageForm custom
        // parameter.
        assertEquals("dmw_guidance_scheme", guidance.getShownForm("dmw_guidance_scheme").getFormShowParameter()
            .getCustomParam("openPageForm"));
        guidance.click("startmigrate");
        // Start migrate must open the EAS user guide with tab page tabpageap1 current in
        // guidecontent.
        assertEquals("tabpageap1", guidance.getShownForm("dmw_migrateuserguide_eas").getControl("guidecontent",
            kd.bos.form.container.Tab.class).getCurrentTab());
    }
}
