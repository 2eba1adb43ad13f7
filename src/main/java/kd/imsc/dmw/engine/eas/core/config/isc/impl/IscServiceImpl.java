/*
 * Sends SQL and flow calls for one database link to the integration cloud through
 * DispatchServiceHelper, and turns paged query results into an in-memory DataSet. Both pageQuery
 * forms first run a count query through getLoopCount to fix the number of pages. They then call
 * executeQuerySql once per page, carrying the last row's fid forward as the next page's start key.
 * The first non-empty page fixes the column list and types, and later rows are read by those names
 * only. executeUpdateSql goes through executeFlow and reports failure in an IscDataResult instead
 * of throwing, while executeQuerySql wraps errors in DmwBizException.
 */
package kd.imsc.dmw.engine.eas.core.config.isc.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.MigrateLinkConf;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.model.IscDataResult;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.utils.BusinessDataServiceHelperUtils;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DbUtil;
import kd.imsc.dmw.utils.IscUtils;
import kd.imsc.dmw.utils.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * ISC中台数据交互统一入口实现类
 */
public class IscServiceImpl implements IscService {

    private static final Log log = LogFactory.getLog(IscServiceImpl.class);

    /**
     * The link whose record supplies the number and primary key sent with each query; each
     * constructor sets it once.
     */
    private MigrateLinkConf linkConf;

    public IscServiceImpl(MigrateLinkConf linkConf) {
        this.linkConf = linkConf;
    }

    /**
     * Loads the isc_database_link record by id and builds the link configuration from it.
     */
    public IscServiceImpl(Long linkConfId) {
        DynamicObject iscLink = BusinessDataServiceHelperUtils.loadSingle(linkConfId,
                "isc_database_link");
        this.linkConf = MigrateLinkConf.build(iscLink);
    }


    /**
     * Chooses the route by the dmwapiquery parameter. When it is set, ISCDataCopyService runs the
     * SQL against the link number with the row limit. Otherwise the SQL and limit go to the script
     * API KD_IMSC_checkapi after the API data source is refreshed for this link. The raw service
     * result is returned uncast, and callers here treat it as a list of row maps. Any exception
     * becomes a DmwBizException whose localized message carries the cause text, with a period
     * added if missing.
     */
    @Override
    public Object executeQuerySql(String sql, long limit) {
        String linkNumber = linkConf.getObj().getString("number");
        Long linkId = (Long) linkConf.getObj().getPkValue();

        Object result = null;
        try {
            boolean dmwApiQuery = CommonUtils.checkParams("dmwapiquery");
            if (dmwApiQuery) {
                result = DispatchServiceHelper.invokeBizService("isc", "iscb",
                        "ISCDataCopyService", "executeQuerySQL",
                        new Object[]{linkNumber, sql, null, null, limit});
            } else {
                Map<String, Object> map = new HashMap<>(8);
                map.put("sql", sql);
                //每次查询前同步更新api数据源
                IscUtils.updateDatasourceByApi(Collections.singletonList(2089284213516860416L), linkId);
                map.put("limit", limit);
                result = DispatchServiceHelper.invokeBizService("isc", "iscb",
                        "IscApicService", "invokeScriptApi2",
                        new Object[]{"KD_IMSC_checkapi", map, null});
            }
        } catch (Exception e) {
            String tempMsg = StringUtil.addPeriodIfMissing(e.getMessage());
            String errMsg = ResManager.loadKDString("调用集成云查询sql异常，原因为：%s",
                    "IscServiceImpl_0", "imsc-dmw-platform", tempMsg);
            log.error(errMsg, e);
            throw new DmwBizException(errMsg);
        }
        log.info("执行sql成功");
        return result;
    }

    /**
     * Keyset paging. templateSql must hold one %s, which receives a quoted start value: a quoted
     * blank for the first page, then the last row's fid. The loop count assumes limit rows per
     * page when limit is between 1 and 999, else 1000 rows per page. Returns null when no page has rows.
     */
    @Override
    public DataSet pageQuery(String templateSql, String countSql, long limit, Map<String, DataType> dataType) {
        // A limit of 0 or less, or of 1000 or more, divides the count by 1000; with limit 200 and
        // a count of 450, the loop runs 3 times.
        int loopNum = getLoopCount(countSql, limit > 0 && limit < 1000 ? limit : 1000);
        String querySql = String.format(templateSql, "' '");
        DataSetBuilder groupBillRecordBuilder = null;
        List<Field> fields = new ArrayList<>(16);
        // The loop always runs loopNum times. An empty page leaves querySql unchanged, so the next
        // pass sends the same page again.
        for (int i = 0; i < loopNum; i++) {
            Object iscDataResult = this.executeQuerySql(querySql, limit);
            List<Map<String, Object>> tempResultList = (List<Map<String, Object>>) iscDataResult;
            if (tempResultList != null && !tempResultList.isEmpty()) {
                //以本页最后一条的fid作为下一页的起始值
                Object startId = tempResultList.get(tempResultList.size() - 1).get("fid");
                querySql = String.format(templateSql, "'" + startId + "'");
                // Columns come from the first row's keys, in that map's iteration order. A column
                // missing from dataType, or a null dataType, becomes a string field.
                if (fields.isEmpty()) {
                    Map<String, Object> map = tempResultList.get(0);
                    Set<String> sqlInputParams = map.keySet();
                    for (String sqlInputParam : sqlInputParams) {
                        Field field = null;
                        if (dataType != null) {
                            DataType dataTypeValue = dataType.get(sqlInputParam);
                            if (dataTypeValue != null) {
                                field = new Field(sqlInputParam, dataTypeValue);
                            }
                        }
                        if (field == null) {
                            field = new Field(sqlInputParam, DataType.StringType);
                        }
                        fields.add(field);
                    }
                    RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
                    // The builder exists only once a non-empty page arrives, which is why the
                    // method returns null when every page is empty.
                    groupBillRecordBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                }
                // Each row is projected onto the fixed field order: keys absent from a row give
                // null, and keys not seen on the first row are dropped.
                for (Map<String, Object> result : tempResultList) {
                    Object[] values = new Object[fields.size()];
                    for (int j = 0; j < fields.size(); j++) {
                        Object value = result.get(fields.get(j).getName());
                        values[j] = value;
                    }
                    groupBillRecordBuilder.append(values);
                }

            }
        }
        if (groupBillRecordBuilder == null) {
            return null;
        }
        return groupBillRecordBuilder.build();
    }

	@Override
	public Map<String, Object> testConnect() {
		// Runs the permission check on isc_database_link first, then reloads the link record by id
		// so its current number is sent to testConnection.
		PermissionHelper.hasPermission("isc_database_link", "1O5/61259CWS");

		DynamicObject iscLink = BusinessDataServiceHelper.loadSingle(linkConf.getObjId(), "isc_database_link");
        String linkNumber = iscLink.getString("number");

        return (Map<String,Object>)DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService","testConnection",
                new Object[]{linkNumber});
	}

	@Override
	public Object executeFlow( String flowNum, Map<String, Object> params) {
        // Only the parameter values are sent, as a list in the map's iteration order, so the keys
        // never reach the flow; params must not be null. The returned map is serialized to a JSON
        // string.
        Map<String, Object> invokeResult =  (Map<String, Object>)DispatchServiceHelper.invokeBizService(
                "isc", "iscb", "IscFlowService", "execute", new Object[]{flowNum, new ArrayList<>(params.values())});
        return JSONObject.toJSONString(invokeResult);
	}

    @Override
    public IscDataResult executeUpdateSql(String updateSql) {
        IscDataResult iscDataResult = new IscDataResult();
        // The update SQL goes to the flow dmw_easupdate under the key sql; because executeFlow
        // passes values only, the flow receives it as a one-element list.
        String flowNumber = "dmw_easupdate";
        Map<String, Object> map = new HashMap<>(8);
        map.put("sql", updateSql);
        Object result = null;
        // Failures are caught and returned with success false and the exception message, so
        // callers must check the success flag rather than catch.
        try {
            result = this.executeFlow(flowNumber, map);
        } catch (Exception e) {
            log.error("调用集成云查询sql异常，原因为:", e);
            iscDataResult.setSuccess(false);
            iscDataResult.setErrorMessage(e.getMessage());
            return iscDataResult;
        }
        iscDataResult.setSuccess(true);
        iscDataResult.setResult(result);
        log.info("执行sql成功");
        return iscDataResult;
    }


    @Override
    public DataSet pageQuery(String sql, Map<String, DataType> dataType) {
        // A null SQL, or a count that yields zero pages, returns null without running any page
        // query.
        if(sql == null) {
            return null;
        }
        // The derived count query must return the total in column c, which is where getLoopCount
        // reads it.
        String countSql = DbUtil.changeCountSql(sql);
        int loopNum = this.getLoopCount(countSql, 1000);
        if (loopNum == 0) {
            return null;
        }

        DataSet iscDataResult = this.loopQuery(sql, loopNum, dataType);
        return iscDataResult;
    }

    /**
     * Same row and column handling as the keyset pageQuery. Each page SQL is built by
     * DbUtil.changePageSql with page size 1000 and a.fid as the key column. The start value is the
     * previous page's last fid, or null for the first page.
     */
    private DataSet loopQuery(String sql, int loopNum, Map<String, DataType> dataType) {

        Object pageStartValue = null;
        DataSetBuilder groupBillRecordBuilder = null;
        List<Field> fields = new ArrayList<>(16);
        for(int i=0;i<loopNum;i++) {
            String pageSql = DbUtil.changePageSql(sql, 1000, pageStartValue,"a.fid");
            Object iscDataResult = this.executeQuerySql(pageSql, 1000);
            List<Map<String, Object>> results = (List<Map<String, Object>>) iscDataResult;
            if (CollectionUtils.isNotEmpty(results)) {
                // Only the last fid is used, and it becomes the start value for the next page; an
                // empty page leaves the start value unchanged.
                List<Object> easIdList = results.stream().map(n->n.get("fid")).collect(Collectors.toList());
                pageStartValue = easIdList.get(easIdList.size() - 1);

                if(fields.isEmpty()) {
                    Map<String, Object> map = results.get(0);
                    Set<String> sqlInputParams = map.keySet();
                    for(String sqlInputParam: sqlInputParams) {
                        DataType dataTypeValue = null;
                        if(dataType != null) {
                            dataTypeValue = dataType.get(sqlInputParam);
                        }
                        Field field;
                        if(dataTypeValue != null) {
                            field = new Field(sqlInputParam,dataTypeValue);
                        } else {
                            field = new Field(sqlInputParam, DataType.StringType);
                        }
                        fields.add(field);
                    }
                    RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
                    groupBillRecordBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                }
                for(Map<String, Object> result : results) {
                    Object[] values = new Object[fields.size()];
                    for(int j=0;j< fields.size();j++) {
                        Object value = result.get(fields.get(j).getName());
                        values[j] = value;
                    }
                    groupBillRecordBuilder.append(values);
                }

            }
        }
        if(groupBillRecordBuilder == null) {
            return null;
        }
        return groupBillRecordBuilder.build();

    }

    /**
     * Page count for pages of pageSize rows, read from column "c" of the first row and rounded up:
     * with 1000, 0 gives 0, 1000 gives 1, 2500 gives 3. If "c" is absent, the text "null" reaches
     * the BigDecimal constructor and it throws NumberFormatException.
     */
    private int getLoopCount(String sumSql, long pageSize) {
        // The count query is itself sent with a row limit of 1000.
        Object iscDataResult = this.executeQuerySql(sumSql, 1000);
        List<Map<String, Object>> result = (List<Map<String, Object>>) iscDataResult;
        // A result that CommonUtils.isNull reports as empty, or a null first row, counts as zero
        // pages.
        if (CommonUtils.isNull(result)) {
            return 0;
        }
        Map<String, Object> resultMap = result.get(0);
        if(resultMap == null) {
            return 0;
        }
        String sumStr = String.valueOf(resultMap.get("c"));
        BigDecimal sum = new BigDecimal(sumStr);
        BigDecimal numBig = sum.divide(new BigDecimal(pageSize), 0, RoundingMode.CEILING);
        int num = numBig.intValue();
        return num;
    }

}
