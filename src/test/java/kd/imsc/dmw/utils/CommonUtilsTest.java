/*
 * Checks CommonUtils helpers against a real database route and platform entities. The in-list
 * helpers run as SQL against a temporary table, so placeholders and quoting are proved by the rows
 * they select. checkParams reads stored im_invdbparam rows. isNull is fed a table of empty and
 * non-empty values. The result helpers are fed OperationResult objects from failedFor, whose
 * errors are all tied to one primary key.
 */
package kd.imsc.dmw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The CommonUtils rules that jobs rest on: the SQL in-lists they build, the parameter switch they
 * read, what counts as empty, and the messages they make of operation results.
 */
class CommonUtilsTest {
    /**
     * The same route serves the table creation, the inserts and the queries, so all of them see
     * the same table.
     */
    private static final DBRoute ROUTE = DBRoute.of("imsc");

    @Test
    void inListsRunAsSqlAndKeepQuotedValuesIntact() {
        // A nanoTime suffix gives each run its own table name.
        String table = "t_test_commonutils_" + System.nanoTime();
        DB.execute(ROUTE, "create table " + table + " (fid bigint, fnumber varchar(20))", null);
        DB.executeBatch(ROUTE, "insert into " + table + " values (?, ?)",
                Arrays.asList(new Object[]{1L, "A"}, new Object[]{2L, "it's"}, new Object[]{3L, "B"}, new Object[]{4L, "C"}));

        // The placeholder list starts with a space and carries its own parentheses, so it is
        // appended straight after "in". With ids 1, 3 and 4 the count is 3.
        assertEquals(" (?,?,?)", CommonUtils.getSqlInStr(3));
        long byIds = DB.query(ROUTE, "select count(1) as c from " + table + " where fid in" + CommonUtils.getSqlInStr(3),
                new Object[]{1L, 3L, 4L}, rs -> rs.next() ? rs.getLong("c") : -1L);
        assertEquals(3, byIds);

        String quoted = CommonUtils.getSqlInStr(new String[]{"A", "it's"});
        // The quoted form has no parentheses, and the query adds them. Because the quote is
        // doubled, rows 1 and 2 both match. An empty array gives "".
        assertEquals("'A','it''s'", quoted);
        List<Long> ids = DB.query(ROUTE, "select fid from " + table + " where fnumber in (" + quoted + ") order by fid", rs -> {
            List<Long> found = new ArrayList<>();
            while (rs.next()) {
                found.add(rs.getLong(1));
            }
            return found;
        });
        assertEquals(Arrays.asList(1L, 2L), ids);
        assertEquals("", CommonUtils.getSqlInStr(new String[0]));
    }

    @Test
    void checkParamsIsTrueOnlyForValueOne() {
        // Keys are unique per run. Only value "1" gives true; "0" and a missing key both give
        // false.
        String on = "dmw_test_on_" + System.nanoTime();
        String off = "dmw_test_off_" + System.nanoTime();
        DynamicObject onParam = BusinessDataServiceHelper.newDynamicObject("im_invdbparam");
        onParam.set("key", on);
        onParam.set("value", "1");
        DynamicObject offParam = BusinessDataServiceHelper.newDynamicObject("im_invdbparam");
        offParam.set("key", off);
        offParam.set("value", "0");
        SaveServiceHelper.save(new DynamicObject[]{onParam, offParam});

        assertTrue(CommonUtils.checkParams(on));
        assertFalse(CommonUtils.checkParams(off));
        assertFalse(CommonUtils.checkParams("dmw_test_missing_" + System.nanoTime()));
    }

    @Test
    void isNullTreatsEmptyTextCollectionsAndArraysAsMissing() {
        // Empty values include an empty StringBuffer and int[0]. Per the second list, an empty
        // StringBuilder, long[0], " " and 0 all count as present.
        for (Object empty : new Object[]{null, "", new StringBuffer(), new ArrayList<>(), Collections.emptySet(),
                new Object[0], new int[0], new HashMap<>(), new DynamicObjectCollection(), new DynamicObject[0]}) {
            assertTrue(CommonUtils.isNull(empty), String.valueOf(empty));
        }
        for (Object present : new Object[]{" ", 0, 0L, new long[0], new StringBuilder(), Arrays.asList(1), new int[1]}) {
            assertFalse(CommonUtils.isNull(present), String.valueOf(present));
        }
    }

    private static OperationResult failedFor(Object pk, String... messages) {
        // Each message becomes its own Error-level info bound to the same pk, so every error
        // belongs to one entity.
        OperationResult result = new OperationResult("save");
        for (String message : messages) {
            OperateErrorInfo info = new OperateErrorInfo("error", ErrorLevel.Error, pk);
            info.setMessage(message);
            result.addErrorInfo(info);
        }
        return result;
    }

    @Test
    void operationResultMessagesNameTheFailedDataEntities() {
        DynamicObject ok = BusinessDataServiceHelper.newDynamicObject("im_invdbparam");
        ok.set("id", 101L);
        DynamicObject bad = BusinessDataServiceHelper.newDynamicObject("im_invdbparam");
        bad.set("id", 102L);
        OperationResult result = failedFor(102L, "no number", "no name");
        result.setMessage("save failed");
        // Marking 101 as succeeded leaves only 102 failed.
        result.getSuccessPkIds().add(101L);

        // getErrDetail gives the result message and then each error, each followed by "\n".
        assertEquals("save failed\nno number\nno name\n", CommonUtils.getErrDetail(result));
        // One string per object, in array order: "" for the succeeded 101, and numbered,
        // semicolon-joined errors for 102.
        assertEquals(Arrays.asList("", "1. no number;2. no name"),
                CommonUtils.buildOperationResultMessage(result, new DynamicObject[]{ok, bad}));

        OperationResult total = new OperationResult("save");
        // Returns only the succeeded object and copies both errors of the failed one into total.
        List<DynamicObject> succeeded = CommonUtils.getOperateSuccessDynObjList(total, result, Arrays.asList(ok, bad));
        assertEquals(Collections.singletonList(ok), succeeded);
        assertEquals(2, total.getAllErrorOrValidateInfo().size());

        OperationResult general = new OperationResult("save");
        general.setMessage("locked");
        // With no error infos, the pk overload returns the result's own message.
        assertEquals("locked", CommonUtils.buildOperationResultMessage(general, 102L));
    }
}
