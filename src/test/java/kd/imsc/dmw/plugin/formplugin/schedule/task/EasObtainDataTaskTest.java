/*
 * Checks that the fetch task mirrors the source org tables into the local dmw_eas_org entity over
 * two runs on the same link. The test seeds three source tables through CheckItemRun, dispatches
 * the task with fetch() and reads the local rows back with orgs(). It then changes the source and
 * fetches again. The second assertion depends on the rows the first run saved, because fetch() and
 * orgs() share only that persisted entity.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.eas.EasOrgListPlugin;

/**
 * The source data fetch: EasObtainDataTask pages the source SQL through the integration service and
 * makes the local entity follow it (EasQueryHelper.saveXhData): new source rows are added, changed
 * ones updated and rows gone from the source removed.
 */
class EasObtainDataTaskTest {

    @Test
    void fetchesAddsUpdatesAndRemovesRows() {
        CheckItemRun run = CheckItemRun.newLink();
        run.source("create table T_ORG_BASEUNIT (fid varchar(44), fnumber varchar(80), fname_l2 varchar(80),"
                + " FIsUnion char(1))",
            "create table T_Org_Admin (fid varchar(44), FSIMPLENAME varchar(80), FLAYERTYPEID varchar(44))",
            "create table T_ORG_LAYERTYPE (fid varchar(44), fname_l2 varchar(80))",
            "insert into T_ORG_LAYERTYPE values ('t1', '公司')",
            "insert into T_ORG_BASEUNIT values ('o1', 'E01', '总部', '0'), ('o2', 'E02', '分部', '0'),"
                + " ('o3', 'E03', '合并', '1')",
            "insert into T_Org_Admin values ('o1', 'HQ', 't1')");

        TaskInfo task = fetch(run);
        assertEquals(TaskInfo.COMPLETED, task.getStatus(), task.getFailureReason());
        // The task reports its progress through its custom data, and a finished run must reach 100
        // there.
        assertEquals(100, ScheduleHelper.getTaskCustomData(task).get("percent"));
        // E03 is absent, so the task skips units whose FIsUnion is '1'. E02 has no admin row, so
        // its abbreviation and form must come back as empty strings; String.join would print null
        // otherwise.
        assertEquals(Map.of("E01", "总部|HQ|公司|o1", "E02", "分部|||o2"), orgs());

        // One update, one delete and one insert exercise all three branches of the sync in a
        // single second run.
        run.source("update T_ORG_BASEUNIT set fname_l2 = '总部二' where fid = 'o1'",
            "delete from T_ORG_BASEUNIT where fid = 'o2'",
            "insert into T_ORG_BASEUNIT values ('o4', 'E04', '新', '0')");
        assertEquals(TaskInfo.COMPLETED, fetch(run).getStatus());
        // E02 must be gone rather than left stale. E01 keeps its admin columns while its name
        // changes.
        assertEquals(Map.of("E01", "总部二|HQ|公司|o1", "E04", "新|||o4"), orgs());
    }

    /** Dispatches the task with the parameters the fetch page gives it, and waits for its end. */
    private static TaskInfo fetch(CheckItemRun run) {
        // The keys mirror what the fetch page passes; the task reads them by these exact names.
        Map<String, Object> params = new HashMap<>();
        params.put("sql", EasOrgListPlugin.QUERY_SQL);
        params.put("dbLinkId", run.link.getPkValue());
        params.put("eastablename", "dmw_eas_org");
        // xhFields and easFields are parallel arrays: the n-th local field takes the n-th source
        // column, for example name from fname_l2. Reordering one array without the other would
        // swap values between fields.
        params.put("xhFields", JSON.toJSONString(new String[]{"easfid", "number", "name", "abbrname", "orgform"}));
        params.put("easFields", JSON.toJSONString(new String[]{"fid", "fnumber", "fname_l2", "fsimplename", "typename"}));
        JobInfo job = new JobInfo();
        job.setName("obtain");
        job.setAppId("dmw");
        job.setTaskClassname(EasObtainDataTask.class.getName());
        job.setParams(params);
        // Waits at most 60 seconds; the caller checks the returned status.
        return ScheduleServiceHelper.awaitTask(ScheduleServiceHelper.dispatch(job), 60_000L);
    }

    /** The local orgs by number: name|abbreviation|form|source id. */
    private static Map<String, String> orgs() {
        // Sorted by number, so a failure message lists the orgs in a stable order; Map.equals
        // itself ignores order.
        Map<String, String> orgs = new TreeMap<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("dmw_eas_org", "number,name,abbrname,orgform,easfid",
            null)) {
            orgs.put(org.getString("number"), String.join("|", org.getString("name"), org.getString("abbrname"),
                org.getString("orgform"), org.getString("easfid")));
        }
        return orgs;
    }
}
