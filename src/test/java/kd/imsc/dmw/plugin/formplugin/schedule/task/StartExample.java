/*
 * A runnable main that prints which forms the project list opens and what the user mail check item
 * reports for a three-person source. It seeds the source through CheckItemRun and opens the list,
 * then builds a project holding that one item. It runs the check and reads back the item's log and
 * entry.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.UserMailCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;

/**
 * The start example: does the platform's part on the stand-in and no more. It sets up a source link
 * with a small source database, opens the migration project list as the platform would (with no
 * project yet it leads on to the guidance form), then dispatches the check-item task for one check
 * item and prints the check result the task saved.
 */
public final class StartExample {

    /**
     * No instances; only main is used.
     */
    private StartExample() {
    }

    public static void main(String[] args) {
        CheckItemRun run = CheckItemRun.newLink();
        // Only the third row's email lacks an at sign, so that row is the one the mail check has
        // to flag.
        run.source("create table T_BD_Person (fid varchar(44), fnumber varchar(80), fname_l2 varchar(80), femail varchar(80))",
                "insert into T_BD_Person values ('u1', 'P001', 'Li Lei', 'lilei@example.com')",
                "insert into T_BD_Person values ('u2', 'P002', 'Han Mei', 'hanmei@example.com')",
                "insert into T_BD_Person values ('u3', 'P003', 'Wang Wu', 'wangwu-at-example')");

        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("dmw_migrateproject_eas");
        FormView listView = FormView.open(list);
        // Prints the id of each form the list opened, in order.
        for (FormView shown : listView.getShownForms()) {
            System.out.println("project list dmw_migrateproject_eas -> " + shown.getFormId());
        }

        DynamicObject item = CheckItemRun.item(UserMailCheckPlugin.class);
        DynamicObject project = run.project(item);
        // check returns the finished task, so the log and entry read below hold this run's result.
        TaskInfo task = run.check(project);
        CheckItemLog log = CheckItemRun.log(project, item);
        System.out.println("check task " + task.getStatus() + ", progress " + task.getProgress());
        System.out.println("check item " + item.getString("number") + " (UserMailCheckPlugin): status "
                + CheckItemRun.entry(project, item).getString("checkstatus") + ", rows to fix in the source "
                + log.getFixSrcSysDataList());
        // Exits explicitly, so the process ends even if other threads are still running.
        System.exit(0);
    }
}
