/*
 * Seeds what a check step needs and runs it the way the guide does. newLink saves a source link
 * and makes sure the check script API exists. source runs SQL on that link's own database, and
 * item and project save check items and a project whose entries point at them. check dispatches
 * CheckItemTask and waits for it. entry, log, fixIds and assertFix reload the saved project and
 * parse each item's JSON log, so they are meant for after check returns.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.isc.SourceDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;

/**
 * Test data and the run of the check step: a source link with its source database, check items,
 * a project holding them, and CheckItemTask dispatched through the scheduler as the guide does.
 */
final class CheckItemRun {

    /**
     * Seeded from the clock and kept below 1,000,000,000, so numbers from separate test runs are
     * unlikely to collide with records already saved. incrementAndGet keeps them distinct across
     * threads.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1_000_000_000L);

    /** The script API the integration service queries the source through. */
    private static final long CHECK_API_ID = 2089284213516860416L;

    /**
     * The saved isc_database_link record; project sets each project's dblink to it.
     */
    final DynamicObject link;

    /**
     * SourceDatabase.connect finds the link's database by this number, and tests reuse it as a
     * unique suffix for their data.
     */
    final String linkNumber;

    private CheckItemRun(DynamicObject link) {
        this.link = link;
        this.linkNumber = link.getString("number");
    }

    /** A new source link, with an empty source database of its own. */
    static CheckItemRun newLink() {
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
        link.set("number", "L" + SEQ.incrementAndGet());
        link.set("name", "EAS");
        SaveServiceHelper.save(new DynamicObject[]{link});
        // The API record is saved once, under its fixed id, and shared by all links; later calls
        // find it and leave it as it is.
        if (BusinessDataServiceHelper.loadSingle(CHECK_API_ID, "isc_apic_by_script") == null) {
            DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_by_script");
            api.set("id", CHECK_API_ID);
            api.set("number", "KD_IMSC_checkapi");
            SaveServiceHelper.save(new DynamicObject[]{api});
        }
        return new CheckItemRun(link);
    }

    /** Runs statements on the link's source database. */
    void source(String... sqls) {
        // The statements run in order on one connection, and both resources are closed even when a
        // statement fails.
        try (Connection conn = SourceDatabase.connect(linkNumber); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        } catch (SQLException e) {
            // SQLException is checked, so it is rethrown unchecked with its cause, which fails the
            // test.
            throw new IllegalStateException(e);
        }
    }

    /** A new check item run by the plug-in class. */
    static DynamicObject item(Class<?> plugin) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("dmw_migratecheckitem_eas");
        // CI plus the next counter value, for example CI123457, keeps item numbers distinct.
        item.set("number", "CI" + SEQ.incrementAndGet());
        item.set("name", plugin.getSimpleName());
        item.set("plugin", plugin.getName());
        SaveServiceHelper.save(new DynamicObject[]{item});
        return item;
    }

    /** A new project on this link with one check entry per item. */
    DynamicObject project(DynamicObject... items) {
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("dmw_migrateproject_eas");
        project.set("number", "P" + SEQ.incrementAndGet());
        project.set("dblink", link);
        // Saved with status B; CheckItemTaskTest expects the task to set it to C or D.
        project.set("projectstatus", "B");
        DynamicObjectCollection entries = project.getDynamicObjectCollection("checktreeentryentity");
        for (DynamicObject item : items) {
            DynamicObject entry = entries.addNew();
            entry.set("checkitem", item);
            // Each entry starts as F, and the task sets C or D on it for its item.
            entry.set("checkstatus", "F");
        }
        SaveServiceHelper.save(new DynamicObject[]{project});
        return project;
    }

    /** Dispatches CheckItemTask for the project's items, as the guide's check step does, and waits for its end. */
    TaskInfo check(DynamicObject project) {
        // The item ids are gathered in entry order and passed as checkitemids.
        List<Object> itemIds = new ArrayList<>();
        for (DynamicObject entry : project.getDynamicObjectCollection("checktreeentryentity")) {
            itemIds.add(entry.getDynamicObject("checkitem").getPkValue());
        }
        Map<String, Object> params = new HashMap<>();
        params.put("checkitemids", itemIds);
        params.put("dblinkid", link.getPkValue());
        params.put("projectid", project.getPkValue());
        params.put("projectFormId", "dmw_migrateproject_eas");
        params.put("checkitemFormId", "dmw_migratecheckitem_eas");
        JobInfo job = new JobInfo();
        job.setName("check");
        job.setAppId("dmw");
        job.setTaskClassname(CheckItemTask.class.getName());
        job.setParams(params);
        // Waits up to 60 seconds and returns the task as it ended, without checking its status;
        // callers assert that themselves.
        return ScheduleServiceHelper.awaitTask(ScheduleServiceHelper.dispatch(job), 60_000L);
    }

    /** The saved project. */
    static DynamicObject reload(DynamicObject project) {
        // Loads the project again, so the entries hold what the task saved rather than the copy in
        // memory.
        return BusinessDataServiceHelper.loadSingle(project.getPkValue(), "dmw_migrateproject_eas");
    }

    /** The item's check entry of the saved project. */
    static DynamicObject entry(DynamicObject project, DynamicObject item) {
        // Entries are matched on the check item's primary key, and the first match is returned.
        for (DynamicObject entry : reload(project).getDynamicObjectCollection("checktreeentryentity")) {
            if (item.getPkValue().equals(entry.getDynamicObject("checkitem").getPkValue())) {
                return entry;
            }
        }
        throw new IllegalStateException("no entry");
    }

    /** The item's check log as the guide reads it. */
    static CheckItemLog log(DynamicObject project, DynamicObject item) {
        // The log is JSON text stored in checkresultresponse_tag and parsed into CheckItemLog.
        return JSON.parseObject(entry(project, item).getString("checkresultresponse_tag"), CheckItemLog.class);
    }

    /** The ids of the rows to fix on the source side ("A") or on this side ("B"). */
    static List<Object> fixIds(CheckItemLog log, String side) {
        // Any side other than A reads this side's list.
        List<Map<String, Object>> rows = "A".equals(side) ? log.getFixSrcSysDataList() : log.getFixXhSysDataList();
        List<Object> ids = new ArrayList<>();
        // A missing list gives an empty id list, which compares equal to an expected empty list.
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }

    /**
     * Asserts the item's status (B while any row is to fix, else A) and the ids of its rows to fix on
     * the source side and on this side, compared as text.
     */
    static void assertFix(DynamicObject project, DynamicObject item, List<?> src, List<?> xh) {
        CheckItemLog log = log(project, item);
        String name = item.getString("name");
        // Each assertion carries the item's name, so a failure shows which item it was.
        assertEquals(src.isEmpty() && xh.isEmpty() ? "A" : "B", log.getStatus(), name);
        assertEquals(texts(src), texts(fixIds(log, "A")), name);
        assertEquals(texts(xh), texts(fixIds(log, "B")), name);
    }

    /**
     * Turns values into text, so an expected Long 7000001 equals an id read back as the string
     * 7000001.
     */
    private static List<String> texts(List<?> values) {
        List<String> texts = new ArrayList<>();
        values.forEach(v -> texts.add(String.valueOf(v)));
        return texts;
    }

    /** Saves a platform record under a fixed id, replacing any record of that id. */
    static DynamicObject fixed(String entity, long id, Map<String, Object> values) {
        // Deleting first lets a test run again with the same id; records with other ids are left
        // alone.
        DeleteServiceHelper.delete(entity, new QFilter("id", "=", id).toArray());
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        values.forEach(obj::set);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
