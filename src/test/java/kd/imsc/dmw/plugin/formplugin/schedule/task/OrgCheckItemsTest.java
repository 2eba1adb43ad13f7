/*
 * Runs the org check items over a seeded source and checks which ids each item reports for fixing.
 * sourceRoot() builds the source T_ORG_BaseUnit with a root row under ROOT and one child. scheme()
 * saves integration schemes under fixed ids. Each test then builds a project of check items, runs
 * the check step and compares each item's source and target fix lists through
 * CheckItemRun.assertFix. The expectations tie items to specific scheme ids: when a test deletes
 * an id, that id comes back in a target list.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.AccountOrgIntegratgedCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.AdminOrgCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.AdminOrgIntegratgedCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.AdminOrgIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.BankOrgIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.BaseUnitIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.BosOrgIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.CostCentIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.CostCenterCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.FinanceIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.FinancialOrgIntegratgedCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.HrIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.InvOrgIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.PurOrgIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.QuaOrgIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.SaleOrgIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.UnitOrgIntegratgedCheckPlugin;

/**
 * The org check items run by the check step: the integration schemes of the orgs against
 * the source root org, and the platform root org against it.
 */
class OrgCheckItemsTest {

    /**
     * The source id of the root org. It is spliced into the SQL and is also expected back in
     * source fix lists.
     */
    private static final String ROOT = "00000000-0000-0000-0000-000000000000CCE7AED4";

    /**
     * The local id under which the platform root org records are saved; items that find fault on
     * the platform side report this id.
     */
    private static final long ROOT_ORG = 100000L;

    /** The source root org R01 with the company, HR and storage roles. */
    private static CheckItemRun sourceRoot() {
        CheckItemRun run = CheckItemRun.newLink();
        // The role columns default to 0, so the child row has no roles and the root has only the
        // three roles the insert sets.
        run.source("create table T_ORG_BaseUnit (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80),"
                        + " FISCOMPANYORGUNIT int default 0, FISSALEORGUNIT int default 0, FISPURCHASEORGUNIT int default 0,"
                        + " FISSTORAGEORGUNIT int default 0, FISCOSTORGUNIT int default 0, FISQUALITYORGUNIT int default 0,"
                        + " FISHRORGUNIT int default 0)",
                "insert into T_ORG_BaseUnit (FID, FNUMBER, FNAME_L2, FISCOMPANYORGUNIT, FISHRORGUNIT, FISSTORAGEORGUNIT)"
                        + " values ('" + ROOT + "', 'R01', 'Root', 1, 1, 1)",
                "insert into T_ORG_BaseUnit (FID, FNUMBER, FNAME_L2) values ('o2', 'R01.02', 'Child')");
        return run;
    }

    /** An integration scheme under its fixed id, with filter lines of column and value. */
    private static void scheme(long id, String parentField, String rootParent, String rootCriteria, String... filters) {
        Map<String, Object> values = new HashMap<>();
        values.put("number", "S" + id);
        values.put("parent_field", parentField);
        values.put("default_root_parent", rootParent);
        values.put("root_node_creteria", rootCriteria);
        // CheckItemRun.fixed provides the scheme under the given id; it is saved again below once
        // the filter lines are added.
        DynamicObject scheme = CheckItemRun.fixed("isc_data_copy", id, values);
        // filters is read in pairs of column then value; an odd count would fail with an index out
        // of bounds at filters[i + 1].
        for (int i = 0; i < filters.length; i += 2) {
            DynamicObject line = scheme.getDynamicObjectCollection("filter_entries").addNew();
            line.set("filter_column", filters[i]);
            line.set("filter_value_fixed", filters[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    @Test
    void orgIntegrationSchemeRoots() {
        CheckItemRun run = sourceRoot();
        // Only this scheme's root criteria match the source root's number R01.
        scheme(665856009486683136L, "parent", "", "number=R01");
        scheme(665859879604538368L, "parentorg", "1", "number=01");
        scheme(654075253068218368L, "parent", "", "number=R02");
        // With this scheme deleted, the account item finds none and reports the missing id.
        DeleteServiceHelper.delete("isc_data_copy", new QFilter("id", "=", 925412581517178880L).toArray());
        DynamicObject admin = CheckItemRun.item(AdminOrgIntegratgedCheckPlugin.class);
        DynamicObject financial = CheckItemRun.item(FinancialOrgIntegratgedCheckPlugin.class);
        DynamicObject unit = CheckItemRun.item(UnitOrgIntegratgedCheckPlugin.class);
        DynamicObject account = CheckItemRun.item(AccountOrgIntegratgedCheckPlugin.class);
        // The items run in this order within one check, and each gets its own fix lists.
        DynamicObject project = run.project(admin, financial, unit, account);

        run.check(project);

        // Neither fix list holds anything for a scheme rooted at R01 with the plain parent field.
        CheckItemRun.assertFix(project, admin, List.of(), List.of());
        long f = 665859879604538368L;
        // The parent field, the root parent and the root criteria of this scheme all differ from
        // the passing one, and the item reports the id three times.
        CheckItemRun.assertFix(project, financial, List.of(), List.of(f, f, f));
        // Only the root criteria differ here, R02 against the source's R01, and the id is reported
        // once.
        CheckItemRun.assertFix(project, unit, List.of(), List.of(654075253068218368L));
        CheckItemRun.assertFix(project, account, List.of(), List.of(925412581517178880L));
    }

    @Test
    void orgSchemeLongNumbersAndRoles() {
        CheckItemRun run = sourceRoot();
        long[] ids = {665856009486683136L, 1747739770123208704L, 654075253068218368L, 665859879604538368L,
                706285287818395648L, 704105586345809920L, 703380275127674880L, 706251215498934272L,
                704051065670244352L, 925412581517178880L};
        for (long id : ids) {
            // Every scheme filters on number X and long number R01, except ids[0], whose long
            // number 01 is not the source root's.
            scheme(id, "parent", "", "", "number", "X", "flongnumber", id == ids[0] ? "01" : "R01");
        }
        // Leaves the cost centre item without its scheme; its expected list holds this id.
        DeleteServiceHelper.delete("isc_data_copy", new QFilter("id", "=", 742519442348488704L).toArray());
        Map<String, Object> roles = new HashMap<>();
        roles.put("number", "R01");
        roles.put("fisaccounting", true);
        roles.put("fishr", true);
        // Only the accounting and HR flags are set on the platform root under ROOT_ORG.
        CheckItemRun.fixed("bos_org", ROOT_ORG, roles);
        List<Class<?>> plugins = List.of(AdminOrgIscScheCheckPlugin.class, BankOrgIscScheCheckPlugin.class,
                BaseUnitIscScheCheckPlugin.class, BosOrgIscScheCheckPlugin.class, HrIscScheCheckPlugin.class,
                InvOrgIscScheCheckPlugin.class, PurOrgIscScheCheckPlugin.class, QuaOrgIscScheCheckPlugin.class,
                SaleOrgIscScheCheckPlugin.class, FinanceIscScheCheckPlugin.class, CostCentIscScheCheckPlugin.class);
        // items keeps the order of plugins, and the expected array below follows that order index
        // by index.
        DynamicObject[] items = plugins.stream().map(CheckItemRun::item).toArray(DynamicObject[]::new);
        DynamicObject project = run.project(items);

        run.check(project);

        // Admin: long number 01 is not the root's; Bank and Inv: the root's role is missing here;
        // CostCent: no scheme.
        List<?>[] expected = {List.of(ids[0]), List.of(ROOT_ORG), List.of(), List.of(), List.of(),
                List.of(ROOT_ORG), List.of(), List.of(), List.of(), List.of(), List.of(742519442348488704L)};
        // The source lists are empty for every item; in this test only the platform side carries
        // faults.
        for (int i = 0; i < items.length; i++) {
            CheckItemRun.assertFix(project, items[i], List.of(), expected[i]);
        }
    }

    @Test
    void rootOrgComparison() {
        CheckItemRun run = sourceRoot();
        // Gives the source root the cost role as well, and adds a source admin org that matches
        // the platform one by number and name.
        run.source("update T_ORG_BaseUnit set FISCOSTORGUNIT = 1 where FID = '" + ROOT + "'",
                "create table T_ORG_Admin (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
                "insert into T_ORG_Admin values ('" + ROOT + "', 'R01', 'Root')");
        CheckItemRun.fixed("bos_adminorg", ROOT_ORG, Map.of("number", "R01", "name", "Root"));
        // Both platform root records sit under ROOT_ORG with number R01. The cost centre's name,
        // Cost, differs from the source root's name, Root.
        CheckItemRun.fixed("bos_costcenter", ROOT_ORG, Map.of("number", "R01", "name", "Cost"));
        DynamicObject admin = CheckItemRun.item(AdminOrgCheckPlugin.class);
        DynamicObject cost = CheckItemRun.item(CostCenterCheckPlugin.class);
        DynamicObject project = run.project(admin, cost);

        run.check(project);
        CheckItemRun.assertFix(project, admin, List.of(), List.of());
        // While the source root has the cost role, the cost item reports the root on both sides.
        CheckItemRun.assertFix(project, cost, List.of(ROOT), List.of(ROOT_ORG));

        // A second run on the same project: the source root loses the cost role and the source
        // admin org is renamed.
        run.source("update T_ORG_BaseUnit set FISCOSTORGUNIT = 0", "update T_ORG_Admin set FNAME_L2 = 'Head'");
        run.check(project);
        // A name mismatch on the admin org is reported only on the platform side.
        CheckItemRun.assertFix(project, admin, List.of(), List.of(ROOT_ORG));
        // Without the cost role, the cost item reports nothing even though the names still differ.
        CheckItemRun.assertFix(project, cost, List.of(), List.of());
    }

    @Test
    void emptySourceRootFailsTheRootComparison() {
        CheckItemRun run = CheckItemRun.newLink();
        // The admin table exists but is empty, so there is no source root to compare against.
        run.source("create table T_ORG_Admin (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))");
        CheckItemRun.fixed("bos_adminorg", ROOT_ORG, Map.of("number", "R01", "name", "Root"));
        DynamicObject admin = CheckItemRun.item(AdminOrgCheckPlugin.class);
        DynamicObject project = run.project(admin);

        run.check(project);

        // In this case the item's log status is B, its entry carries this exact message, and the
        // project ends C.
        assertEquals("B", CheckItemRun.log(project, admin).getStatus());
        assertEquals("EAS根组织为空，找不到对应根组织。", CheckItemRun.entry(project, admin).getString("checkdetail_tag"));
        assertEquals("C", CheckItemRun.reload(project).getString("projectstatus"));
    }
}
