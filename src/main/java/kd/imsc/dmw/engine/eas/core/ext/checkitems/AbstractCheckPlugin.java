/*
 * Collects the results of one migration check item. Subclasses run their checks through the verify
 * helpers, buildErrMsg and the two buildFixDataList overloads, which gather error text and rows
 * needing repair in instance fields. buildCheckItemLog then copies that state into a CheckItemLog,
 * with status "B" when any message was recorded and "A" otherwise. The query helpers read columns
 * of the tableNameXh entity into per-field lists, and run paged SQL against the source database
 * through an IscService. All results are kept on the instance, so buildCheckItemLog has to run
 * after every check has finished.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.plugin.IMigrateCheckItemPlugin;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DbUtil;

public abstract class AbstractCheckPlugin implements IMigrateCheckItemPlugin {

    /**
     * 校验结果参数map
     */
    private Map<String, Object> paramMap = new HashMap<>(2);

    protected String tableNameXh;

    protected String tableNameEas;
    /**
     * Handed to the log as the map of failing source-system ids, and only when at least one
     * message exists.
     */
    private Map<String, List<Object>> errorEasIdsMap = new HashMap<>(16);

    private Map<String, List<Object>> errorXhIdMap = new HashMap<>(8);
    /**
     * Holds each distinct message followed by '\n'. buildCheckItemLog strips the last newline.
     */
    private StringBuilder errMsgBuild = new StringBuilder();
    private List<Map<String, Object>> fixSrcSysDataList = new ArrayList<>(8);
    private List<Map<String, Object>> fixXhSysDataList = new ArrayList<>(8);
    /**
     * Keys of Xh-side fix rows already added, each built as errortype followed by number. Rows
     * that repeat a key are dropped.
     */
    private Set<String> fixXhDataTypeSet = new HashSet<>(8);

    public AbstractCheckPlugin() {
    }

    public AbstractCheckPlugin(String tableNameEas) {
        this.tableNameEas = tableNameEas;
    }

    public AbstractCheckPlugin(String tableNameXh, String tableNameEas) {
        this.tableNameEas = tableNameEas;
        this.tableNameXh = tableNameXh;
    }


    /**
     * Queries tableNameXh once and turns the rows into one list per field. Index i in every list
     * refers to the same row, and every requested field gets a list even when no rows match. For
     * fields {a,b} and rows (a1,b1),(a2,b2) the result is {a:[a1,a2], b:[b1,b2]}. Values are read
     * with getString, so the lists hold strings even though they are typed as Object.
     */
    public Map<String, List<Object>> queryXhData(Set<String> fieldList, QFilter[] qFilters) {
        String fields = String.join(",", fieldList);
        HashMap<String, List<Object>> map = new HashMap<>(fieldList.size());
        DynamicObjectCollection dataArray = QueryServiceHelper.query(tableNameXh, fields, qFilters);

        for (String field : fieldList) {
            map.put(field, new ArrayList<>());
        }
        for (DynamicObject data : dataArray) {
            for (String field : fieldList) {
                map.get(field).add(data.getString(field));
            }
        }
        return map;
    }

    /**
     * Same pivot as queryXhData, but the lists are typed as String.
     */
    public Map<String, List<String>> queryXhStrData(Set<String> fieldList, QFilter[] qFilters) {
        String fields = String.join(",", fieldList);
        HashMap<String, List<String>> map = new HashMap<>(fieldList.size());
        DynamicObjectCollection dataArray = QueryServiceHelper.query(tableNameXh, fields, qFilters);

        for (String field : fieldList) {
            map.put(field, new ArrayList<>());
        }
        for (DynamicObject data : dataArray) {
            for (String field : fieldList) {
                map.get(field).add(data.getString(field));
            }
        }
        return map;
    }

    /**
     * Derives a pagination template and a count query from plain SQL through DbUtil, then pages
     * the results in pages of 1000 rows.
     */
    public DataSet executePageQuery(IscService service, String sql, Map<String, DataType> dataType) {
        String templateSql = DbUtil.buildPaginationSql(sql);

        String countSql = DbUtil.buildCountSql(sql);

        return service.pageQuery(templateSql, countSql, 1000L, dataType);
    }

    /**
     * Same paged query for callers that already built both the template and the count SQL.
     */
    public DataSet executePageQuery(IscService service, String templateSql, String countSql, Map<String, DataType>
            dataType) {

        return service.pageQuery(templateSql, countSql, 1000L, dataType);
    }

    /**
     * Must be called once, after all checks have run. On failure it forwards the messages, the fix
     * lists, the error-id maps and paramMap. On success it sets only status "A".
     */
    protected void buildCheckItemLog(CheckItemLog checkItemLog) {
        if (errMsgBuild.length() > 0) {
            checkItemLog.setStatus("B");
            checkItemLog.setSrcSysTableName(tableNameEas);
            checkItemLog.setErrorSrcSysIdMap(errorEasIdsMap);
            checkItemLog.setErrorXhIdMap(errorXhIdMap);
            // A non-zero length means at least one message ending in '\n' is present, so this
            // removes exactly the final newline: "a\nb\n" becomes "a\nb".
            errMsgBuild.deleteCharAt(errMsgBuild.length() - 1);
            checkItemLog.setValidateInfo(errMsgBuild.toString());
            checkItemLog.setFixSrcSysDataList(fixSrcSysDataList);
            checkItemLog.setFixXhSysDataList(fixXhSysDataList);
            checkItemLog.setParamMap(paramMap);
        } else {
            checkItemLog.setStatus("A");
        }
    }


    protected void buildErrMsg(String errMsg) {
        // Deduplication checks whether the text is already contained in the buffer. A message that
        // already appears inside an earlier one, such as "ab" after "xabc", is therefore skipped
        // as well.
        if (!errMsgBuild.toString().contains(errMsg)) {
            errMsgBuild.append(errMsg).append('\n');
        }
    }

    /**
     * sourceSystem "A" adds the row to the source-side fix list without deduplication. Any other
     * value, including null, sends it through buildFixXhSysDataList.
     */
    protected void buildFixDataList(String sourceSystem, Object id, Object number, Object name, String errMsg) {
        Map<String, Object> errDataMap = new HashMap<>(8);
        errDataMap.put("id", id);
        errDataMap.put("number", number);
        errDataMap.put("name", name);
        errDataMap.put("errortype", errMsg);
        if ("A".equals(sourceSystem)) {
            fixSrcSysDataList.add(errDataMap);
        } else {
            buildFixXhSysDataList(errDataMap);
        }
    }

    /**
     * Same routing as the five-argument overload. It also records the organisation number and name
     * of the faulty row.
     */
    protected void buildFixDataList(String sourceSystem, Object id, Object number, Object name, Object orgNum, Object orgName, String errorType) {
        Map<String, Object> errDataMap = new HashMap<>(8);
        errDataMap.put("id", id);
        errDataMap.put("number", number);
        errDataMap.put("name", name);
        errDataMap.put("orgnum", orgNum);
        errDataMap.put("orgname", orgName);
        errDataMap.put("errortype", errorType);
        if ("A".equals(sourceSystem)) {
            fixSrcSysDataList.add(errDataMap);
        } else {
            buildFixXhSysDataList(errDataMap);
        }

    }
    /**
     * The number is cast to String, so callers reaching here pass a String or null. A null number
     * adds the text "null" to the key. For example, errortype "Bad" with number "001" gives the
     * key "Bad001", and a second row with that pair is not added.
     */
    protected void buildFixXhSysDataList(Map<String, Object> errDataMap) {
        String errMsg = (String) errDataMap.get("errortype");
        String number = (String) errDataMap.get("number");
        StringBuilder sb = new StringBuilder(errMsg);
        sb.append(number);
        if (!fixXhDataTypeSet.contains(sb.toString())) {
            fixXhDataTypeSet.add(sb.toString());
            fixXhSysDataList.add(errDataMap);
        }
    }

    /**
     * Returns the recorded message, or an empty string when the value is present. Callers can test
     * isEmpty on the result to see whether the check failed.
     */
    protected String verifyDataIsNull(Object verifiedField, String fieldName) {
        if (CommonUtils.isNull(verifiedField)) {
            String detailMsg = ResManager.loadKDString("EAS系统中“%s”为空。",
                    "AbstractCheckPlugin_3", "imsc-dmw-platform", fieldName
            );
            buildErrMsg(detailMsg);
            return detailMsg;
        }
        return "";
    }

    /**
     * The value is cast to String and must match the whole pattern, because matches is used rather
     * than find. Each failure is also recorded through buildErrMsg.
     */
    protected String verifyDataCompliance(Object verifiedField, Object easId, String fieldName, Pattern pattern) {
        String name = (String) verifiedField;
        Matcher matcher = pattern.matcher(name);
        if (!matcher.matches()) {
            String detailMsg = ResManager.loadKDString("EAS系统中“%s”不合规。",
                    "AbstractCheckPlugin_7", "imsc-dmw-platform", fieldName
            );
            buildErrMsg(detailMsg);
            return detailMsg;
        }
        return "";
    }

    /**
     * Reports a duplicate when the value already appears in the list of values collected from the
     * source side.
     */
    protected String verifyDataDuplicateEas(List<String> originalFieldList, String verifiedField, String fieldName) {
        if (originalFieldList.contains(verifiedField)) {
            String detailMsg = ResManager.loadKDString("EAS系统中“%s”重复。",
                        "AbstractCheckPlugin_5", "imsc-dmw-platform", fieldName);
            buildErrMsg(detailMsg);
            return detailMsg;
        }
        return "";
    }

    /**
     * Reports a source value that also appears in the Xh-side list.
     */
    protected String verifyDataDuplicate(List<String> originalFieldList, String verifiedField, String fieldName) {
        if (originalFieldList.contains(verifiedField)) {
            String detailMsg = ResManager.loadKDString("EAS系统中“%s”与星瀚系统数据重复。",
                        "AbstractCheckPlugin_1", "imsc-dmw-platform", fieldName);
            // When fieldName already carries the curly quotes, a template without its own quotes
            // is used so the quotes are not doubled.
            if (fieldName.contains("”") && fieldName.contains("“")) {
                detailMsg = ResManager.loadKDString("EAS系统中%s与星瀚系统数据重复。", "AbstractCheckPlugin_9", "imsc-dmw-platform", fieldName);
            }
            buildErrMsg(detailMsg);
            return detailMsg;
        }
        return "";
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public Map<String, List<Object>> getErrorXhIdMap() {
        return errorXhIdMap;
    }

    public void setErrorXhIdMap(Map<String, List<Object>> errorXhIdMap) {
        this.errorXhIdMap = errorXhIdMap;
    }
}
