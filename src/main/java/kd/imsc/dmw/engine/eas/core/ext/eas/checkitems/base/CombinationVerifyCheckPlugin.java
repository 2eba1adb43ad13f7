/*
 * Compares a combined key, a display name followed by an optional standard number, between two
 * sets of data: rows returned by a subclass-supplied SQL query on the linked source database, and
 * records of a local entity. doExecute loads every local record with a number and turns them,
 * through buildXhCombinationList, into four parallel lists. For each source row it then reports a
 * key found among those local keys and a key repeated from an earlier source row. A subclass
 * passes the source table, the SQL, the local entity name and the label used in messages.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtils;

/**
 * @see AbstractCheckPlugin
 **/
public class CombinationVerifyCheckPlugin extends AbstractCheckPlugin {

    protected String easTableName;
    /**
     * The SQL must return fid, fnumber, fname_l2, fdisplayname_l2 and a column named standard,
     * since those are the names read from each row.
     */
    protected String sql;
    protected String xhTableName;
    protected String combineFieldName;
    private static final String COMBINE = "combine";

    public CombinationVerifyCheckPlugin(String easTableName, String sql, String xhTableName, String combineFieldName) {
        super(xhTableName, easTableName);
        this.easTableName = easTableName;
        this.sql = sql;
        this.xhTableName = xhTableName;
        this.combineFieldName = combineFieldName;
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        DataSet resultList = executePageQuery(service, sql, null);
        QFilter qFilter = QFilter.isNotNull("number");
        // standard.number is selected so that the local key is built from the standard's number,
        // the same kind of value the source SQL returns as standard.
        DynamicObjectCollection dataArray = QueryServiceHelper.query(tableNameXh, "id,number,name,fullname,standard,standard.number", qFilter.toArray());
        Map<String, List<String>> map = buildXhCombinationList(dataArray);
        List<String> xhCombinationList = map.get(COMBINE);
        List<String> xhIdList = map.get("id");
        List<String> xhNumList = map.get("number");
        List<String> xhNameList = map.get("name");
        List<String> easCombinationList = new ArrayList<>(8);
        if (resultList != null) {
            while (resultList.hasNext()) {
                Row result = resultList.next();
                Object easId = result.get("fid");
                Object easNum = result.get("fnumber");
                Object easName = result.get("fname_l2");
                // Worked example: display name Retail with standard STD01 gives the key
                // RetailSTD01. With a null or blank standard the key is just Retail.
                StringBuilder combination = new StringBuilder();
                combination.append(result.get("fdisplayname_l2"));
                Object easStandard = result.get("standard");
                if (easStandard != null && !CommonUtils.isNull(easStandard.toString())) {
                    combination.append(easStandard);
                }
                String errMsg = verifyDataDuplicate(xhCombinationList, combination.toString(), combineFieldName);
                if (StringUtils.isNotEmpty(errMsg)) {
                    buildFixDataList("A", easId, easNum, easName, errMsg);
                    // The same key is located again in the local list, so that the matching local
                    // record's id, number and name can be written as the B entry.
                    int index = xhCombinationList.indexOf(combination.toString());
                    buildFixDataList("B", xhIdList.get(index), xhNumList.get(index), xhNameList.get(index), errMsg);
                }
                errMsg = verifyDataDuplicateEas(easCombinationList, combination.toString(), combineFieldName);
                if (StringUtils.isNotEmpty(errMsg)) {
                    buildFixDataList("A", easId, easNum, easName, errMsg);
                }
                // The key is appended after both checks, so the repeat check sees only keys from
                // earlier source rows.
                easCombinationList.add(combination.toString());
            }
        }

        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

    /**
     * Fills four lists in a single pass, so entry i of id, number, name and combine always belongs
     * to the same record. The combine key is the full name plus the standard number when that
     * number is not blank, the same shape as the source key.
     */
    private Map<String, List<String>> buildXhCombinationList(DynamicObjectCollection dataArray) {
        Map<String, List<String>> map = new HashMap<>(3);
        List<String> xhCombinationList = new ArrayList<>(8);
        List<String> xhIdList = new ArrayList<>(8);
        List<String> xhNumList = new ArrayList<>(8);
        List<String> xhNameList = new ArrayList<>(8);
        for (DynamicObject data : dataArray) {
            StringBuilder combination = new StringBuilder();
            String id = data.getString("id");
            String number = data.getString("number");
            String name = data.getString("name");
            String fullName = data.getString("fullname");
            String standard = data.getString("standard.number");
            combination.append(fullName);
            if (!CommonUtils.isNull(standard)) {
                combination.append(standard);
            }
            xhIdList.add(id);
            xhNumList.add(number);
            xhNameList.add(name);
            xhCombinationList.add(combination.toString());
        }
        map.put("id", xhIdList);
        map.put("number", xhNumList);
        map.put("name", xhNameList);
        map.put(COMBINE, xhCombinationList);
        return map;
    }

}
