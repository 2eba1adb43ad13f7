/*
 * Opens the org F7 from the dmw_acc_convert form and checks that geteasorgdata is the first
 * control inserted into flexpanelap2. It then clicks that button with one row already picked and
 * two source orgs seeded on the migrate link. The click must report success, empty the selected
 * list and leave both orgs in dmw_eas_org with their names.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.container.Container;
import kd.bos.list.F7SelectedList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The fetch button the org F7 lists get: it fetches the source orgs of the migration link into
 * dmw_eas_org and clears the picked rows.
 */
class DmwEasOrgRangeListPluginTest {

    @Test
    void fetchesTheSourceOrgsFromTheF7List() {
        EasSource.link(EasSource.MIGRATE_LINK);
        String tag = String.valueOf(System.nanoTime());
        // Each array is one source org row; the tag keeps the numbers unique to this run.
        EasSource.orgs(EasSource.MIGRATE_LINK, new String[]{"r1", "R1" + tag, "甲"}, new String[]{"r2", "R2" + tag, "乙"});
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("dmw_acc_convert");
        FormView f7 = FormView.open(parameter).openF7("org", 0);
        Container panel = f7.getControl("flexpanelap2");
        assertEquals("geteasorgdata", panel.getInsertedControls().get(0).get("key"));
        F7SelectedList selected = f7.getControl("f7selectedlistap");
        // A placeholder picked row with id 1 shows that the click clears earlier picks.
        selected.getItems().add(new ListSelectedRow(1L));

        f7.click("geteasorgdata");
        assertEquals(List.of("EAS组织信息已成功获取。"), f7.getSuccessNotifications());
        assertTrue(selected.getItems().isEmpty());
        Map<String, String> orgs = new TreeMap<>();
        // Loads every dmw_eas_org row with no filter, so the exact comparison expects the fetch to
        // leave only this link's two orgs, not to add them to earlier ones.
        for (DynamicObject org : BusinessDataServiceHelper.load("dmw_eas_org", "number,name", null)) {
            orgs.put(org.getString("number"), org.getString("name"));
        }
        assertEquals(Map.of("R1" + tag, "甲", "R2" + tag, "乙"), orgs);
    }
}
