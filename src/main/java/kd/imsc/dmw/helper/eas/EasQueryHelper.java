/*
 * Supports EAS data migration: paged queries against a source database through an integration
 * connection, a full sync of the results into a local table, and form actions for the connection
 * field. saveXhData loads every local row and matches source rows by "fnumber" against local
 * "number". Matches are updated in place and the rest become new objects. It then deletes local
 * rows absent from the source, saves new rows in batches of 1000 and writes back existing rows,
 * all in one transaction. The view helpers show notifications or open the connection list.
 */
package kd.imsc.dmw.helper.eas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DbUtil;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * @Description 源数据库分页查询EAS数据及同步保存的辅助类
 *
 **/
public class EasQueryHelper {

    private static final Log logger = LogFactory.getLog(EasQueryHelper.class);

    /**
     * Static-only utility; not meant to be instantiated.
     */
    private EasQueryHelper() {
    }

    /**
     * 分页查询源数据库数据
     *
     * @param dbLinkId 引入的isc集成连接id
     * @param sql      查询的sql
     * @param dataType 查询的字段类型映射
     * @return 返回查询的数据集
     */
    public static DataSet queryEasData(Long dbLinkId, String sql, Map<String, DataType> dataType) throws DmwBizException {
        // DbUtil rewrites the caller's plain sql into a pagination template and a matching count
        // query; pages are requested 1000 rows at a time.
        IscService service = new IscServiceImpl(dbLinkId);
        String templateSql = DbUtil.buildPaginationSql(sql);
        String countSql = DbUtil.changeCountSql(sql);
        return service.pageQuery(templateSql, countSql, 1000L, dataType);
    }

    /**
     * 分页查询源数据库数据
     *
     * @param dbLinkId    引入的isc集成连接id
     * @param templateSql 查询的sql模板
     * @param countSql    查询的计算count值的sql
     * @param dataType    查询的字段类型映射
     * @return 返回查询的数据集
     */
    public static DataSet queryEasData(Long dbLinkId, String templateSql, String countSql, Map<String, DataType> dataType) throws DmwBizException {
        // Unlike the overload above, both SQL texts are used exactly as given, with no DbUtil
        // rewriting.
        IscService service = new IscServiceImpl(dbLinkId);
        return service.pageQuery(templateSql, countSql, 1000L, dataType);
    }

    /**
     * @param allEasData       查询到的EAS数据
     * @param xhFieldNames     本地数据库表字段
     * @param easFieldNames    EAS自建表字段
     * @param tableName        本地数据库表名
     * @return 是否中断及错误信息
     */
    public static Map<String, String> saveXhData(String tableName, DataSet allEasData, String[] xhFieldNames, String[] easFieldNames){
        Row next;
        // The result always holds "IsInterrupted" ("no" unless the save step throws) and, at the
        // end, "errmsg", which may be empty.
        Map<String, String> errMap = new HashMap<>(2);
        errMap.put("IsInterrupted", "no");
        List<DynamicObject> xhNewDataList = new ArrayList<>(10);
        String fields = String.join(",", xhFieldNames);
        // An empty filter array loads the whole table; array positions line up with xhExistId and
        // xhExistNumber, so an index found by number addresses the same object.
        DynamicObject[] xhExistData  = BusinessDataServiceHelper.load(tableName, "id,number," + fields, new QFilter[]{});
        List<String> xhExistNumber = new ArrayList<>(8);
        List<Object> xhExistId = new ArrayList<>(8);
        // Every source number seen is collected here and used after the read to find local rows to
        // delete.
        List<String> easExistNumber = new ArrayList<>(8);
        for (DynamicObject data : xhExistData) {
            xhExistId.add(data.getPkValue());
            xhExistNumber.add(data.getString("number"));
        }
        try {
            if (allEasData != null) {
                while(allEasData.hasNext()) {
                    next = allEasData.next();
                    // Rows with a null fnumber are skipped entirely: they are neither inserted nor
                    // updated, and they do not count as present in the source.
                    Object number = next.get("fnumber");
                    if (number != null) {
                        easExistNumber.add(number.toString());
                        // Linear lookup per source row; if a number repeats locally, only its
                        // first occurrence receives the update.
                        int index = xhExistNumber.indexOf(number.toString());
                        if (index != -1) {
                            // easFieldNames and xhFieldNames are parallel: the i-th source column
                            // goes to the i-th local field, so xhFieldNames must be at least as
                            // long; null source values are stored as "".
                            for (int i = 0; i < easFieldNames.length; i++) {
                                Object tempValue = next.get(easFieldNames[i]);
                                Object easFieldValue = tempValue == null ? "" : tempValue;
                                xhExistData[index].set(xhFieldNames[i], easFieldValue);
                            }
                        } else {
                            DynamicObject xhData = BusinessDataServiceHelper.newDynamicObject(tableName);
                            for (int i = 0; i < easFieldNames.length; i++) {
                                Object tempValue = next.get(easFieldNames[i]);
                                Object easFieldValue = tempValue == null ? "" : tempValue;
                                xhData.set(xhFieldNames[i], easFieldValue);
                            }
                            // Only newly created rows get status "C" and enable "1"; existing rows
                            // keep their values.
                            xhData.set("status", "C");
                            xhData.set("enable", "1");
                            xhNewDataList.add(xhData);
                        }
                    }
                }
            }
        } finally {
            // The DataSet is closed whether or not iteration fails; close errors are only logged,
            // while iteration errors still propagate out of the method.
            if (allEasData != null){
                try {
                    allEasData.close();
                } catch (Exception e) {
                    EasQueryHelper.logger.error(e);
                }
            }
        }
        List<Object> redundantId = new ArrayList<>(8);
        // A local number missing from all source rows marks its id as redundant, e.g. local A,B,C
        // against source A,C queues B's id for deletion.
        for (int i = 0; i < xhExistNumber.size(); i++) {
            String xhNum = xhExistNumber.get(i);
            if (!easExistNumber.contains(xhNum)) {
                redundantId.add(xhExistId.get(i));
            }
        }
        // 删除不存在的冗余，保存新增的，更新已存在的
        StringBuilder errMsg = new StringBuilder();
        // Delete, insert and update share one required transaction. Failures returned in an
        // OperationResult are only appended to errMsg and do not roll back. A thrown exception
        // marks rollback, sets IsInterrupted to "yes" and adds a generic message.
        try(TXHandle h1 = DbUtil.required()) {
            try {
                DeleteServiceHelper deleteHelper = new DeleteServiceHelper();
                if(!redundantId.isEmpty()){
                    OperationResult resultDelete = deleteHelper.deleteOperate("delete", tableName, redundantId.toArray(), OperateOption.create());
                    if(!resultDelete.isSuccess()){
                        errMsg.append(CommonUtils.getErrDetail(resultDelete));
                    }
                }
                int batchSize = 1000;
                // Example: 2500 new rows give ceil(2.5)=3 batches of 1000, 1000 and 500; an empty
                // list gives 0 batches and no save call.
                int numNewBatches = (int) Math.ceil((double) xhNewDataList.size() / batchSize);
                for (int i = 0; i < numNewBatches; i++) {
                    int start = i * batchSize;
                    int end = Math.min(start + batchSize, xhNewDataList.size());
                    List<DynamicObject> batch = xhNewDataList.subList(start, end);
                    OperationResult result = SaveServiceHelper.saveOperate(tableName, batch.toArray(new DynamicObject[0]), OperateOption.create());
                    if(!result.isSuccess()){
                        errMsg.append(CommonUtils.getErrDetail(result));
                    }
                }
                // Writes back the whole loaded array, carrying the field values set in place
                // during the read.
                SaveServiceHelper.update(xhExistData);
            } catch (Exception e){
                errMap.put("IsInterrupted", "yes");
                h1.markRollback();
                errMsg.append(ResManager.loadKDString("查询的EAS数据保存出错。", "EasQueryHelper_0",
                        "imsc-dmw-platform", new Object[0]));
            }
        }
        errMap.put("errmsg", errMsg.toString());
        return errMap;
    }

    /**
     * Returns true when no connection is selected, after showing an error, so callers can stop on
     * true.
     */
    public static boolean judgeDbLinkIsNull(DynamicObject dbLink, IFormView view) {
        // 判断集成连接配置是否为空，未输入提示错误
        if (dbLink == null) {
            view.showErrorNotification(ResManager.loadKDString("请先输入集成连接配置。",
                    "UserguideEASEditPlugin_19", "imsc-dmw-platform", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * The connection is addressed by its primary key. Only an explicit Boolean.FALSE under
     * "success" counts as failure, so a result without that key is treated as success. Returns
     * false on failure after showing the reason.
     */
    public static boolean dbLinkTestClick(DynamicObject dbLink, IFormView view) {
        IscServiceImpl iscService = new IscServiceImpl((Long) dbLink.getPkValue());
        Map<String, Object> result = iscService.testConnect();
        if (Boolean.FALSE.equals(result.get("success"))) {
            String msgTpl = ResManager.loadKDString("连接失败，原因为：%s", "EasQueryHelper_1",
                    "imsc-dmw-platform", new Object[0]);
            // The reason from "message" is inserted into the template, and a trailing period is
            // added if the text lacks one.
            String msg = String.format(msgTpl, result.get("message"));
            view.showErrorNotification(StringUtil.addPeriodIfMissing(msg));
            return false;
        }
        view.showSuccessNotification(ResManager.loadKDString("测试连接成功", "EasQueryHelper_2",
                "imsc-dmw-platform", new Object[0]));
        return true;
    }

    public static void addObtainOrgButton(ListShowParameter formShowParameter) {
        // Looks up the connection numbered IMSC_EAS_MIGRATE; if none exists, linkId 0 is passed to
        // the list plugin.
        QFilter qFilter = new QFilter("number", "=", "IMSC_EAS_MIGRATE");
        DynamicObject iscLink = QueryServiceHelperUtils.queryOne("isc_database_link", "id,number", qFilter.toArray());
        long linkId = iscLink != null ? iscLink.getLong("id") : 0L;
        formShowParameter.setCustomParam("linkId", linkId);
        formShowParameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.DmwEasOrgRangeListPlugin");
    }

    /**
     * 集成连接配置超链接跳转
     *
     * @param view 视图
     */
    public static void jumpIscLinkConfClick(IFormView view, String dbLinkMark) {
        // dbLinkMark names the model field holding the connection; an empty field opens nothing.
        DynamicObject dbLink = (DynamicObject) view.getModel().getValue(dbLinkMark);
        if (dbLink == null) {
            return;
        }
        // Opens the isc_database_link list in a new main tab, limited to the single selected
        // record through the link-query pk collection.
        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        linkQueryPkIdCollection.addLinkQueryPkId(dbLink.getPkValue());
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("isc_database_link");
        param.setFormId("bos_list");
        param.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

}
