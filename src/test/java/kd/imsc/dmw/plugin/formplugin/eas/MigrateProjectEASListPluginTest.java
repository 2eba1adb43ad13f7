/*
 * Checks when the EAS project list opens the guidance form. It opens while every project's number
 * is cleared through raw SQL. It stays closed once a numbered project is saved, while the new
 * button still opens only the guidance. Numbers cleared for the first open are restored from a
 * query taken beforehand.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The EAS migration project list: without projects it leads to the guidance page, and its
 * new button opens that page instead of a plain new project.
 */
class MigrateProjectEASListPluginTest {

    /**
     * Physical table alias read from the entity metadata, so the raw SQL below hits the table
     * behind dmw_migrateproject_eas.
     */
    private static final String TABLE = BusinessDataServiceHelper.newDynamicObject("dmw_migrateproject_eas")
        .getDataEntityType().getAlias();

    private static FormView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("dmw_migrateproject_eas");
        parameter.setFormId("bos_list");
        return FormView.open(parameter);
    }

    @Test
    void theListLeadsToTheGuidance() {
        // the projects other tests left are numberless while the list opens empty
        DynamicObjectCollection others = QueryServiceHelper.query("dmw_migrateproject_eas", "id,number",
            new QFilter[]{QFilter.isNotNull("number")});
        DB.execute(DBRoute.of("imsc"), "update " + TABLE + " set fnumber = null");
        FormView list;
        try {
            list = openList();
        } finally {
            // Restored one by one by id in finally, so the numbers come back even if the open
            // throws; projects that were already numberless stay so.
            for (DynamicObject other : others) {
                DB.execute(DBRoute.of("imsc"), "update " + TABLE + " set fnumber = ? where fid = ?",
                    new Object[]{other.getString("number"), other.getLong("id")});
            }
        }
        assertNotNull(list.getShownForm("dmw_guidance_eas"));

        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("dmw_migrateproject_eas");
        project.set("number", "P" + System.nanoTime());
        SaveServiceHelper.save(new DynamicObject[]{project});
        list = openList();
        // The project just saved is numbered, so the list no longer leads to the guidance.
        assertNull(list.getShownForm("dmw_guidance_eas"));
        list.itemClick("toolbarap", "tblnew", "new");
        assertEquals(1, list.getShownForms().size());
        assertEquals("dmw_guidance_eas", list.getShownForms().get(0).getFormId());
    }
}
