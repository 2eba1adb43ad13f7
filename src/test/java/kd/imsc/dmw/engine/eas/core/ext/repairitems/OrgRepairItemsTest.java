/*
 * Checks the org repair plug-ins by running RepairTask through the scheduler, as the repair page
 * does, then reading the repair log and the repaired records. link creates a source database
 * holding the base unit table, with or without a root row. scheme saves an integration scheme
 * under the id a plug-in repairs, with known defaults. repair saves a check item whose one-click
 * way names the plug-in, dispatches the task with the check's log and loads the repair log written
 * for a fresh project id. Later calls reset a scheme before repairing it again.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.SourceDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.engine.eas.core.ext.repairitems.base.AccountOrgIntegratgedRepairPlugin;
import kd.imsc.dmw.engine.eas.core.ext.repairitems.base.AdminOrgIntegratgedRepairPlugin;
import kd.imsc.dmw.engine.eas.core.ext.repairitems.base.BaseUnitIscScheRepairPlugin;
import kd.imsc.dmw.engine.eas.core.ext.repairitems.base.CostCentIscScheRepairPlugin;
import kd.imsc.dmw.engine.eas.core.ext.repairitems.base.HrIscScheRepairPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemSeed;
import kd.imsc.dmw.plugin.formplugin.schedule.task.RepairTask;

/**
 * The org repair plug-ins run by the repair task as the guide's repair page starts it, grouped
 * by family: rooting an integration scheme at the source root org, and setting a scheme's long
 * number filter (and a missing role of the root org) from what the check found.
 */
class OrgRepairItemsTest {

    /**
     * Seeded from the clock and incremented per repair, so each repair has its own project id and
     * its log can be found by it.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1_000_000_000L);

    /**
     * Id of the root org record in bos_org that the HR role repair updates.
     */
    private static final long ROOT_ORG = 100000L;

    /** A new source link whose root org is numbered R01, or has none. */
    private static DynamicObject link(boolean withRoot) {
        DynamicObject link = CheckItemSeed.newLink();
        // The source database is reached by the link's number. The SQLException is rethrown
        // unchecked, so callers need no throws clause.
        try (Connection conn = SourceDatabase.connect(link.getString("number")); Statement st = conn.createStatement()) {
            st.execute("create table T_ORG_BaseUnit (FID varchar(44), FNUMBER varchar(80))");
            if (withRoot) {
                // Only with a root is a single row numbered R01 inserted; without it the table is
                // empty.
                st.execute("insert into T_ORG_BaseUnit values ('00000000-0000-0000-0000-000000000000CCE7AED4', 'R01')");
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return link;
    }

    /** The scheme under its fixed id, with filter lines of column and value. */
    private static void scheme(long id, String... filters) {
        // These defaults are what the rooting repair must overwrite. Calling scheme again resets
        // them, which the no-root case relies on.
        Map<String, Object> values = new HashMap<>();
        values.put("number", "S" + id);
        values.put("parent_field", "parentorg");
        values.put("default_root_parent", "1");
        values.put("root_node_creteria", "number=01");
        DynamicObject scheme = CheckItemSeed.fixed("isc_data_copy", id, values);
        // Filters come as column, value pairs; each pair becomes one filter line.
        for (int i = 0; i < filters.length; i += 2) {
            DynamicObject line = scheme.getDynamicObjectCollection("filter_entries").addNew();
            line.set("filter_column", filters[i]);
            line.set("filter_value_fixed", filters[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /**
     * Runs the item's one-click repair by the plug-in on the check's log (its param map), as the
     * repair page does, and returns the repair log it wrote.
     */
    private static DynamicObject repair(Class<?> plugin, DynamicObject link, Map<String, Object> paramMap) {
        DynamicObject item = CheckItemSeed.item(plugin);
        DynamicObject way = item.getDynamicObjectCollection("entryentity").addNew();
        // The one-click repair way, marked as supported and pointing at the plug-in by class name.
        way.set("checkrepairtype", "A");
        way.set("issupportrepair", true);
        way.set("repairplugin", plugin.getName());
        SaveServiceHelper.save(new DynamicObject[]{item});
        CheckItemLog log = new CheckItemLog();
        // A null param map stands for a check that recorded nothing for the plug-in to act on.
        log.setParamMap(paramMap);
        long projectId = SEQ.incrementAndGet();
        Map<String, Object> params = new HashMap<>();
        params.put("projectid", projectId);
        params.put("dblinkid", link.getPkValue());
        // The repair is chosen by the id of the way entry just saved.
        params.put("repairIds", List.of((Long) item.getDynamicObjectCollection("entryentity").get(0).getPkValue()));
        params.put("checkresult", "B");
        params.put("checkdetail", "根组织有误");
        // The check log travels to the task as JSON.
        params.put("checkItemLog", JSON.toJSONString(log));
        params.put("checkitemFormId", "dmw_migratecheckitem_eas");
        JobInfo job = new JobInfo();
        job.setName("repair");
        job.setAppId("dmw");
        job.setTaskClassname(RepairTask.class.getName());
        job.setParams(params);
        ScheduleServiceHelper.awaitTask(ScheduleServiceHelper.dispatch(job), 60_000L);
        // The task's log is found by the project id, which is unique per call.
        return BusinessDataServiceHelper.loadSingle("dmw_migraterepairlog_eas",
                "repairstatus,successcount,failcount,repairdetail,checkresult,checkdetail,checkitem",
                new QFilter("migrateproject", "=", projectId).toArray());
    }

    private static DynamicObject saved(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "isc_data_copy");
    }

    /**
     * Status "A" means one success and no failure, and any other status means the reverse; the
     * check result is always copied as "B".
     */
    private static void assertLog(DynamicObject log, String status, String detail) {
        assertEquals(status, log.getString("repairstatus"));
        assertEquals("A".equals(status) ? 1L : 0L, log.getLong("successcount"));
        assertEquals("A".equals(status) ? 0L : 1L, log.getLong("failcount"));
        assertEquals(detail, log.getString("repairdetail"));
        assertEquals("B", log.getString("checkresult"));
    }

    @Test
    void integrationSchemeRootedAtTheSourceRoot() {
        // Id of the scheme the admin-org plug-in repairs.
        long admin = 665856009486683136L;
        scheme(admin);
        assertLog(repair(AdminOrgIntegratgedRepairPlugin.class, link(true), null), "A", "");
        DynamicObject repaired = saved(admin);
        assertEquals("parent", repaired.getString("parent_field"));
        assertEquals("", repaired.getString("default_root_parent"));
        // The repair replaces the parent field, clears the default root parent and roots the
        // scheme at the source root's number, R01.
        assertEquals("number=R01", repaired.getString("root_node_creteria"));

        // no source root: nothing changes
        scheme(admin);
        // With no root row in the source the repair fails ("B") and leaves the scheme's
        // "number=01" criterion as it was.
        assertLog(repair(AdminOrgIntegratgedRepairPlugin.class, link(false), null), "B", "");
        assertEquals("number=01", saved(admin).getString("root_node_creteria"));

        long account = 925412581517178880L;
        // The account-org plug-in's scheme is deleted first, so it must fail with the
        // scheme-not-found message.
        DeleteServiceHelper.delete("isc_data_copy", new QFilter("id", "=", account).toArray());
        assertLog(repair(AccountOrgIntegratgedRepairPlugin.class, link(true), null), "B",
                "找不到对应的数据集成方案，可能已被删除。");
    }

    @Test
    void schemeLongNumberAndRootRoleFromTheCheck() {
        long unit = 654075253068218368L;
        // Only flongnumber and LongNumber are long number filters; number keeps "X", and both long
        // number lines must take rootNum.
        scheme(unit, "number", "X", "flongnumber", "01", "LongNumber", "02");
        assertLog(repair(BaseUnitIscScheRepairPlugin.class, link(true), Map.of("rootNum", "R01")), "A", "");
        List<String> values = saved(unit).getDynamicObjectCollection("filter_entries").stream()
                .map(l -> l.getString("filter_value_fixed")).toList();
        assertEquals(List.of("X", "R01", "R01"), values);

        long hr = 706285287818395648L;
        scheme(hr, "flongnumber", "R01");
        // The root org starts without the HR role, and missRoleType "fishr" tells the repair which
        // role to set.
        CheckItemSeed.fixed("bos_org", ROOT_ORG, Map.of("number", "R01", "fishr", false));
        assertLog(repair(HrIscScheRepairPlugin.class, link(true), Map.of("rootNum", "R01", "missRoleType", "fishr")),
                "A", "");
        assertTrue(BusinessDataServiceHelper.loadSingle(ROOT_ORG, "bos_org").getBoolean("fishr"));

        // a check that found nothing to repair, and a scheme gone
        String unsupported = "找不到对应集成方案或该错误暂不支持一键修复。";
        // A null param map must fail with the unsupported message, and so must a deleted
        // cost-centre scheme, even with a rootNum.
        assertLog(repair(BaseUnitIscScheRepairPlugin.class, link(true), null), "B", unsupported);
        long cost = 742519442348488704L;
        DeleteServiceHelper.delete("isc_data_copy", new QFilter("id", "=", cost).toArray());
        assertLog(repair(CostCentIscScheRepairPlugin.class, link(true), Map.of("rootNum", "R01")), "B", unsupported);
    }
}
