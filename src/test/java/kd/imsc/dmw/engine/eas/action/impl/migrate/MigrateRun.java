/*
 * Builds the test data for the migration tests and drives the execute step. save creates and
 * stores an entity from name and value pairs. trigger and flow make the schemes that project links
 * to its entries, and each project gets its own database link. start reloads the project to get
 * the entries' ids, marks the entries and the project as running and dispatches MigrateItemTask
 * with those ids and the earlier statuses. run waits for that task.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Test data and the run of the execute step: a source link, data copy triggers and service flows,
 * a project whose entries start them, and MigrateItemTask dispatched through the scheduler with
 * the parameters the guide gives it.
 */
public final class MigrateRun {

    /**
     * Seeded from the clock so numbers differ between test runs that share a database; it is
     * atomic so concurrent callers never get the same number.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1_000_000_000L);

    private MigrateRun() {
    }

    /** A unique number with the prefix. */
    public static String number(String prefix) {
        return prefix + SEQ.incrementAndGet();
    }

    /** A new data copy trigger with a unique number. */
    public static DynamicObject trigger() {
        return save("isc_data_copy_trigger", "number", number("T"), "name", "trigger");
    }

    /** A new service flow with a unique number. */
    public static DynamicObject flow() {
        return save("isc_service_flow", "number", number("F"), "name", "flow");
    }

    /** A saved entity of the values (name, value, ...). */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Values alternate name, value; an odd count makes values[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * A saved project on a new link, in the status, with one entry per scheme (a trigger, a
     * flow, or null for a manual entry), each followed by its execution sort number. Entries start
     * in status "A".
     */
    public static DynamicObject project(String status, Object... schemeSorts) {
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("dmw_migrateproject_eas");
        project.set("number", number("P"));
        project.set("name", "migrate");
        // Every project gets a new link, so no two projects share one.
        project.set("dblink", save("isc_database_link", "number", number("L"), "name", "EAS"));
        project.set("projectstatus", status);
        DynamicObjectCollection entries = project.getDynamicObjectCollection("treeentryentity");
        for (int i = 0; i < schemeSorts.length; i += 2) {
            DynamicObject scheme = (DynamicObject) schemeSorts[i];
            DynamicObject entry = entries.addNew();
            // Entries are named object0, object1 and so on by pair index; the manual-entry log
            // message quotes this name.
            entry.set("migrateobjectname", "object" + i / 2);
            entry.set("sortnumexec", schemeSorts[i + 1]);
            entry.set("migratestatus", "A");
            // A null scheme makes a manual entry, type "2". Otherwise the entry is type "1", its
            // integrattype is the scheme's entity name (isc_data_copy_trigger or isc_service_flow)
            // and it points to the scheme by id.
            if (scheme == null) {
                entry.set("executetype", "2");
            } else {
                entry.set("executetype", "1");
                entry.set("integrattype", scheme.getDataEntityType().getName());
                entry.set("startscheme_id", scheme.getPkValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{project});
        // Returned reloaded so that the entries carry the ids assigned when it was saved.
        return reload(project);
    }

    /** The saved project. */
    public static DynamicObject reload(DynamicObject project) {
        return BusinessDataServiceHelper.loadSingle(project.getPkValue(), "dmw_migrateproject_eas");
    }

    /** The saved entries of the project, in order. */
    public static DynamicObjectCollection entries(DynamicObject project) {
        return reload(project).getDynamicObjectCollection("treeentryentity");
    }

    /**
     * Dispatches MigrateItemTask for all entries of the project as the guide does (the first
     * entry "B", the others "F", their earlier statuses as migOldStatus) and returns its task id.
     */
    public static String start(DynamicObject project) {
        // Reloaded so that every entry has its saved id and current status.
        DynamicObject saved = reload(project);
        List<Long> ids = new ArrayList<>();
        Map<Long, Object> oldStatus = new HashMap<>();
        for (DynamicObject entry : saved.getDynamicObjectCollection("treeentryentity")) {
            ids.add((Long) entry.getPkValue());
            // The old status is recorded before the entry is overwritten, because the task
            // receives it as migOldStatus.
            oldStatus.put((Long) entry.getPkValue(), entry.getString("migratestatus"));
            // The first entry in saved order becomes "B" and every later one "F"; for three
            // entries this gives B, F, F.
            entry.set("migratestatus", ids.size() == 1 ? "B" : "F");
        }
        // The project is marked "E" and saved before the dispatch, so the task starts from these
        // statuses.
        saved.set("projectstatus", "E");
        SaveServiceHelper.save(new DynamicObject[]{saved});
        Map<String, Object> params = new HashMap<>();
        params.put("migrateEntryIds", ids);
        params.put("migOldStatus", oldStatus);
        params.put("dblinkid", saved.getDynamicObject("dblink").getPkValue());
        params.put("projectid", saved.getPkValue());
        params.put("projectFormId", "dmw_migrateproject_eas");
        params.put("migrateMethod", "batchMigrate");
        JobInfo job = new JobInfo();
        job.setName("migrate");
        job.setAppId("dmw");
        // The task class is given by name.
        job.setTaskClassname("kd.imsc.dmw.plugin.formplugin.schedule.task.MigrateItemTask");
        job.setParams(params);
        return ScheduleServiceHelper.dispatch(job);
    }

    /** Starts the run and waits for its end. */
    public static TaskInfo run(DynamicObject project) {
        // Waits at most 60 seconds for the dispatched task.
        return ScheduleServiceHelper.awaitTask(start(project), 60_000L);
    }
}
