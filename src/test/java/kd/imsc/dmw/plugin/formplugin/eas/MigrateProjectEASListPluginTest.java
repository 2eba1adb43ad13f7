package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The EAS migration project list (J33): without projects it leads to the guidance page, and its
 * new button opens that page instead of a plain new project.
 */
class MigrateProjectEASListPluginTest {

    private static FormView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("dmw_migrateproject_eas");
        parameter.setFormId("bos_list");
        return FormView.open(parameter);
    }

    @Test
    void theListLeadsToTheGuidance() {
        DB.execute(DBRoute.of("imsc"), "delete from t_dmw_migproject_eas");
        FormView list = openList();
        assertNotNull(list.getShownForm("dmw_guidance_eas"));

        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("dmw_migrateproject_eas");
        project.set("number", "P" + System.nanoTime());
        SaveServiceHelper.save(new DynamicObject[]{project});
        list = openList();
        assertNull(list.getShownForm("dmw_guidance_eas"));
        list.itemClick("toolbarap", "tblnew", "new");
        assertEquals(1, list.getShownForms().size());
        assertEquals("dmw_guidance_eas", list.getShownForms().get(0).getFormId());
    }
}
