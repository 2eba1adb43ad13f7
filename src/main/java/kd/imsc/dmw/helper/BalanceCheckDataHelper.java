/*
 * Static helpers for the balance reconciliation. Most are thin pass-throughs to the platform's
 * transaction, id, SQL, job and task-stop services. getGlBalanceDataSet turns raw ledger balance
 * rows into an in-memory data set, joining each row with account and dimension-group details.
 * jobSessionCommit waits up to getDeafultTimeOut milliseconds before reading a job's result.
 * checkIsStop lets long loops end early with a localized error.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.TaskHelper;
import kd.imsc.dmw.consts.IscConst;
import kd.imsc.dmw.utils.DbUtil;

/**
 * Database, data set and task helpers of the balance reconciliation.
 */
public class BalanceCheckDataHelper {

    private BalanceCheckDataHelper() {
    }

    /**
     * A new transaction of its own, whatever the caller's.
     */
    public static TXHandle requiresNew() {
        return TX.requiresNew();
    }

    public static long genLongId(String tableName) {
        return DbUtil.genLongId(tableName);
    }

    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        return DbUtil.execute(dbRoute, sql, params);
    }

    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        // Runs the statement once per parameter array in one batch; the result holds one update
        // count per array, in the same order.
        return DB.executeBatch(dbRoute, sql, paramsList);
    }

    /**
     * Runs the job and returns the rows of the data set.
     */
    public static DataSet jobSessionCommit(JobSession job, DataSetX dataSetX) {
        // The job must be committed before its data set can be read, and the commit waits at most
        // the default timeout, in milliseconds.
        job.commit(getDeafultTimeOut(), TimeUnit.MILLISECONDS);
        return job.readDataSet(dataSetX);
    }

    /**
     * The ledger's balance rows as a data set of the given fields. Each row gets seq (its position,
     * from 1), the number, name and balance direction of its account from accountInfoMap (key the
     * account id as text; rows of accounts not in it are left out), and the name (assgrpname) and
     * dimension values as JSON (assgrpjson) of its dimension group from assistMap (empty when the
     * group is not in it). The other fields are the row's values of the same name.
     */
    public static DataSet getGlBalanceDataSet(List<Field> fieldList, List<Map<String, Object>> dataList,
                                              Map<String, Tuple<String, Map<String, String>>> assistMap,
                                              Map<String, Map<String, Object>> accountInfoMap) {
        // Names and types are copied out in field order, so each values array built below lines up
        // with the row meta by index.
        String[] names = new String[fieldList.size()];
        DataType[] types = new DataType[fieldList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fieldList.get(i).getName();
            types[i] = fieldList.get(i).getDataType();
        }
        DataSetBuilder builder = Algo.create(BalanceCheckDataHelper.class.getName())
                .createDataSetBuilder(RowMetaFactory.createRowMeta(names, types));
        // seq counts only the rows kept, so skipped rows leave no gaps: if the second of three
        // rows has an unknown account, the kept rows get seq 1 and 2.
        int seq = 0;
        for (Map<String, Object> data : dataList) {
            // Account ids are matched as text, so a Long 101 finds key "101"; a missing account
            // value becomes the text "null".
            Map<String, Object> accountInfo = accountInfoMap.get(String.valueOf(data.get("account")));
            if (accountInfo == null) {
                continue;
            }
            // Found the same way, but a row without a matching group is still kept, with null for
            // its group name and JSON.
            Tuple<String, Map<String, String>> assist = assistMap.get(String.valueOf(data.get("assgrp")));
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                switch (names[i]) {
                    case "seq":
                        // The value is seq + 1 because seq is only incremented after the row is
                        // appended.
                        values[i] = seq + 1;
                        break;
                    case "assgrpname":
                        values[i] = assist == null ? null : assist.item1;
                        break;
                    case "assgrpjson":
                        values[i] = assist == null ? null : JSON.toJSONString(assist.item2);
                        break;
                    default:
                        // Account info takes precedence over the row, so a field present in both
                        // comes from accountInfoMap; containsKey means even a null stored there
                        // wins over the row's value.
                        values[i] = accountInfo.containsKey(names[i]) ? accountInfo.get(names[i]) : data.get(names[i]);
                        break;
                }
            }
            builder.append(values);
            seq++;
        }
        return builder.build();
    }

    /**
     * Ends the task with an error when a stop of it was asked for.
     */
    public static void checkIsStop(String taskId) {
        // Throwing unwinds the caller's work at this point; the message is loaded in the current
        // language.
        if (isStop(taskId)) {
            throw new KDBizException(ResManager.loadKDString("任务已被终止。", "BalanceCheckDataHelper_0",
                    "imsc-dmw-platform"));
        }
    }

    /**
     * Whether a stop of the task was asked for.
     */
    public static boolean isStop(String taskId) {
        return TaskHelper.isStop(taskId);
    }

    /**
     * How long, in milliseconds, a flow may wait to start before it is given up.
     */
    public static long getDeafultTimeOut() {
        return IscConst.DEFAULT_TIMEOUT;
    }

    public static void sleep(int millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /**
     * How many interrupts of a polling loop are tolerated, less one.
     */
    public static int getIndexThree() {
        return IscConst.INDEX_THREE;
    }
}
