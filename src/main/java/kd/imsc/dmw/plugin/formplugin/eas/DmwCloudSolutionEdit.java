/*
 * Shows a dialog that lists solution packages and lets the user pick one. On new data it fetches
 * the remote solution list page by page through signed HTTP GET calls. It then appends the enabled
 * local isc_solution_center records whose ids are not already in the remote result, fills the
 * entry grid, and preselects the row whose id equals the "schemeid" custom parameter. Pressing
 * Enter in the search box repeats the same fetch, loads the rows into an in-memory DataSet, and
 * filters them on number or name. Credentials for the remote call come from an SDK class by
 * reflection or from the iscr_app_apply record. OK returns the first selected row to the parent
 * form.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ShaSignUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.HttpUtils;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

import org.apache.commons.collections.MapUtils;

public class DmwCloudSolutionEdit extends AbstractImbdDymicPlugin implements SearchEnterListener {

    private static final Log log = LogFactory.getLog(DmwCloudSolutionEdit.class.getName());
    /**
     * Column order of the DataSet built in buildDataSet. It must line up position by position with
     * the DataType array there and with the JSON keys that both row sources produce.
     */
    private static final String[] fieldNames = {"id", "number", "name", "group_name", "version", "key_words", "modifytime"};
    public final static String KEY_SEARCH = "solution_search";
    public final static String ENTRY_ENTITY = "entryentity";
    /**
     * Rows requested per remote page. It is also the divisor of totalCount in getCloudResource,
     * which bounds how many further pages are requested.
     */
    public final static int PAGE_SIZE = 1000;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //校验父界面
        String parentFormId = e.getFormShowParameter().getParentFormId();
        // A dialog without a parent form is cancelled, because its only output is delivered
        // through returnDataToParent.
        if (StringUtils.isEmpty(parentFormId)) {
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The btnok click reaches click(), and Enter in the search box reaches search() through
        // the listener registered below.
        this.addClickListeners("btnok");
        Search search = this.getView().getControl(KEY_SEARCH);
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initCloudSolData();
    }

    /**
     * 填充解决方案分录数据
     */
    private void initCloudSolData() {
        // Falls back to 0L when the parent passes no schemeid, so normally no row is preselected
        // in that case.
        Object schemeId = this.getView().getFormShowParameter().getCustomParams().getOrDefault("schemeid", 0L);
        // 调用云端接口
        JSONArray rows = getCloudSolPackageData();
        // 构建数据model
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // -1 means no row matched. If several rows carry the matching id, the last index wins.
        int row = -1;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject rowObj = (JSONObject) rows.get(i);
            DynamicObject entry = entryentity.addNew();
            Long id = rowObj.getLong("id");
            entry.set("schemeid", id);
            // Long.equals is true only for another Long of the same value. For example, id 42L
            // against a schemeid of 42L sets row to i.
            if (id.equals(schemeId)) {
                row = i;
            }
            entry.set("number", rowObj.getString("number"));
            entry.set("name", rowObj.getString("name"));
            entry.set("groupname", rowObj.getString("group_name"));
            entry.set("version", rowObj.getString("version"));
            entry.set("keywords", rowObj.getString("key_words"));
            entry.set("modifytime", rowObj.getDate("modifytime"));
        }
        // Stored as a string in the page cache so that afterBindData, which runs after the grid is
        // bound, can select the row.
        this.getPageCache().put("row", String.valueOf(row));
        // The model cache and the grid are refreshed only after every row has been added.
        this.getModel().updateEntryCache(entryentity);
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Remote rows come first and local rows follow. Local records are rewritten under the same
     * JSON keys, with group.name becoming group_name, so both kinds of row map identically into
     * the grid and into the DataSet.
     */
    private JSONArray getCloudSolPackageData() {
        JSONArray rows = new JSONArray();
        // 云端解决方案
        this.getCloudResource(rows, 1);
        // 本地启用且不在云端结果中的解决方案
        Set<Long> ids =
                rows.stream().map(n -> ((JSONObject) n).getLong("id")).collect(Collectors.toSet());
        QFilter[] idsQfilter = QFilterUtils.getEnableQFilter().and(
                "id", "not in", ids).toArray();
        DynamicObjectCollection centers = QueryServiceHelperUtils.query("isc_solution_center",
                "id,number,name,key_words,version,group,group.name,modifytime", idsQfilter);
        for (DynamicObject center : centers) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", center.get("id"));
            jsonObject.put("number", center.get("number"));
            jsonObject.put("name", center.get("name"));
            String groupName = center.getString("group.name");
            jsonObject.put("group_name", groupName);
            jsonObject.put("version", center.get("version"));
            jsonObject.put("key_words", center.get("key_words"));
            jsonObject.put("modifytime", center.get("modifytime"));
            rows.add(jsonObject);
        }
        return rows;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 选中指定行分录
        String row = this.getPageCache().get("row");
        // The value is whatever initCloudSolData stored, including "-1" when nothing matched; it
        // is empty only if the cache holds no entry.
        if (StringUtils.isNotEmpty(row)) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            entryGrid.selectRows(Integer.parseInt(row));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            this.okClick();
        }
    }


    private void okClick() {
        Map<String, Object> map = new HashMap<>(4);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // With no selection an empty map is still returned to the parent before the dialog closes.
        // With several selected rows, only the first one is used.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            // The returned values come from the first row in the selectRows result.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY,
                    selectRows[0]);
            map.put("schemeid", entryRowEntity.getLong("schemeid"));
            map.put("number", entryRowEntity.getString("number"));
            map.put("name", entryRowEntity.getString("name"));
        }
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String text = evt.getText();
        searchCloudSol(text);
    }

    /**
     * Each search repeats the full remote fetch and local query rather than filtering the rows
     * already in the grid.
     */
    private void searchCloudSol(String text) {
        // 调用云端接口
        JSONArray rows = getCloudSolPackageData();
        // 产品化解决方案
        DataSet resultDataSet = this.buildDataSet(rows);
        // 名称或编码模糊搜索
        QFilter qFilter = new QFilter("number", "like", "%" + text + "%");
        qFilter.or("name", "like", "%" + text + "%");
        // The QFilter is rendered to its string form because DataSet.filter takes an expression
        // string.
        DataSet searchDatas = resultDataSet.filter(qFilter.toString());
        CloudSolEntryDeal(searchDatas);
    }

    private void CloudSolEntryDeal(DataSet searchDatas) {
        // 构建数据model
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Earlier rows are discarded. Rows are mapped as in initCloudSolData, but no preselection
        // is made and the cached row index is not updated.
        entryentity.clear();
        while (searchDatas.hasNext()) {
            Row rowObj = searchDatas.next();
            DynamicObject entry = entryentity.addNew();
            entry.set("schemeid", rowObj.getLong("id"));
            entry.set("number", rowObj.getString("number"));
            entry.set("name", rowObj.getString("name"));
            entry.set("groupname", rowObj.getString("group_name"));
            entry.set("version", rowObj.getString("version"));
            entry.set("keywords", rowObj.getString("key_words"));
            entry.set("modifytime", rowObj.getDate("modifytime"));
        }
        this.getModel().updateEntryCache(entryentity);
        this.getView().updateView(ENTRY_ENTITY);
    }

    private DataSet buildDataSet(JSONArray rows) {
        DataType[] dataTypes = new DataType[]{DataType.LongType, DataType.StringType, DataType.StringType,
                DataType.StringType, DataType.StringType, DataType.StringType, DataType.DateType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        // Values are appended in fieldNames order; the Algo instance is keyed by this class's
        // name.
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
        for (Object row : rows) {
            JSONObject rowObj = (JSONObject) row;
            builder.append(new Object[]{rowObj.get("id"), rowObj.get("number"), rowObj.get("name"),
                    rowObj.get("group_name"), rowObj.get("version"), rowObj.get("key_words"),
                    rowObj.get("modifytime")});
        }
        return builder.build();
    }


    /**
     * 请求云端服务
     *
     * @param cloudSourceList 请求并解析数据后的字段集合
     * @param pageNo          第几页
     */
    public void getCloudResource(JSONArray cloudSourceList, int pageNo) {
        // A null parsed response stops paging and keeps the rows gathered so far.
        Map<String, Object> res = doIscCloudService(pageNo, PAGE_SIZE);
        if (res == null) {
            return;
        }
        JSONObject data = (JSONObject) res.get("data");
        Boolean lastPage = data.getBoolean("lastPage");
        Integer totalCount = data.getInteger("totalCount");
        JSONArray rows = data.getJSONArray("rows");
        cloudSourceList.addAll(rows);
        // Integer division gives the number of full pages. For example, totalCount 2500 gives page
        // 2, so pages 2 and 3 are fetched recursively, and pageNo 3 fails pageNo <= 2. A true
        // lastPage stops the paging earlier.
        int page = totalCount / PAGE_SIZE;
        if (!lastPage && pageNo <= page) {
            getCloudResource(cloudSourceList, pageNo + 1);
        }
    }

    /**
     * 获取最新的云端资源 http请求调用服务端code
     *
     * @param pageNo   第几页
     * @param pageSize 每页多少条
     * @return 资源元数据信息
     */
    public Map<String, Object> doIscCloudService(int pageNo, int pageSize) {
        // Insertion order keeps pageNo before pageSize. The query string that is signed is
        // therefore "pageNo=1&pageSize=1000", the same order as the "parameters" header.
        Map<String, Object> queryParam = new LinkedHashMap<>(16);
        Map<String, Object> appInfo = this.getAppInfo();
        String url = getServerUrl(appInfo);
        queryParam.put("pageNo", pageNo);
        queryParam.put("pageSize", pageSize);
        String queryString = getQueryString(queryParam);
        //「Header」获取请求头
        Map<String, Object> headData = getHeaders(appInfo, queryString);
        headData.put("Accept", "application/json");
        // The paging values travel as headers, not in the URL, and "parameters" names them
        // comma-joined as "pageNo,pageSize".
        headData.putAll(queryParam);
        headData.put("parameters", StringUtil.join(queryParam.keySet(), ","));
        String result;
        try {
            // 请求,返回请求体
            result = HttpUtils.get(url, null, headData);
        } catch (Exception ex) {
            // Any HTTP failure is logged and rethrown as DmwBizException with the cause's message
            // appended.
            String errMsg = ResManager.loadKDString("http请求调用失败。", "DmwCloudSolutionEdit_1",
                    "imsc-dmw-platform", new Object[0]);
            log.error(errMsg, ex);
            throw new DmwBizException(errMsg + ex.getMessage());
        }
        // 将返回的结果转化为Map
        Map<String, Object> res = JSONObject.parseObject(result, Map.class);
        // Any non-empty "message" in the response is treated as a failure. If the message contains
        // the localized authentication-error text, it is replaced with guidance on applying for an
        // application key.
        if (res != null && StringUtils.isNotEmpty((String) res.get("message"))) {
            String message = (String) res.get("message");
            String msg = ResManager.loadKDString("认证信息不正确", "DmwCloudSolutionEdit_2", "imsc-dmw-platform", new Object[0]);
            if (message.contains(msg)) {
                message = ResManager.loadKDString("认证信息不正确，请通过【集成服务云】→【资源中心】→【应用密钥申请】申请公共资源云资源访问权限", "SolutionSyncCloudUtil_16", "isc-iscb-platform-core", new Object[0]);
            }
            throw new DmwBizException(String.format(ResManager.loadKDString("云端API请求失败，%s", "SolutionSyncCloudUtil_10",
                    "isc-iscb-platform-core", new Object[0]), message));
        }
        return res;
    }

    /**
     * Joins entries as key=value separated by "&" without URL encoding. A null or empty map yields
     * an empty string.
     */
    public String getQueryString(Map<String, Object> queryParam) {
        StringBuilder builder = new StringBuilder();
        if (MapUtils.isNotEmpty(queryParam)) {
            for (Map.Entry<String, Object> param : queryParam.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(param.getKey()).append('=').append(param.getValue());
            }
        }
        return builder.toString();
    }

    /**
     * The signature is HMAC-SHA256 over queryString + timestamp + nonce, keyed by the publickey
     * value. The same timestamp and nonce are sent as headers next to it, and the timestamp uses
     * local time in yyyy-MM-dd HH:mm:ss.
     */
    public Map<String, Object> getHeaders(Map<String, Object> appInfo, String queryString) {
        // 生成签名
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = sdf.format(new Date());
        String signatureNonce = UUID.randomUUID().toString();
        String value = queryString + timestamp + signatureNonce;
        String signature;
        try {
            signature = ShaSignUtils.HMACSHA256StrByKey(value,
                    (String) appInfo.get("publickey"));
        } catch (Exception e) {
            log.error("getHeaders change SHA256 error", e);
            throw new DmwBizException("getHeaders change SHA256 error" + e.getMessage());
        }
        // 请求头
        Map<String, Object> header = new LinkedHashMap<>(16);

        String appNumber = (String) appInfo.get("number");
        header.put("appId", appNumber);
        header.put("timestamp", timestamp);
        header.put("signature", signature);
        header.put("signatureNonce", signatureNonce);
        // The user header repeats the app number given as appId.
        header.put("user", appNumber);
        header.put("usertype", "UserName");
        header.put("Content-Type", "application/json");
        header.put("accountId", (String) appInfo.get("server_accountid"));
        return header;
    }

    /**
     * Either source yields a map with the keys number, publickey, server_accountid and server_url
     * that the request code reads.
     */
    public Map<String, Object> getAppInfo() {
        Map<String, Object> appInfo;
        // 判断项目的sdk是否已升级
        if (this.checkNewAppInfoExist()) {
            appInfo = this.getAppinfoBySdk();
        } else {
            appInfo = this.getAppinfoByIscr();
        }
        return appInfo;
    }

    /**
     * 判断是否存在res_pub_thirdapp_apply表单
     */
    public boolean checkNewAppInfoExist() {
        // A metadata id exists only when the res_pub_thirdapp_apply form is deployed, and that
        // presence decides whether the SDK path is used.
        return MetadataDao.getIdByNumber("res_pub_thirdapp_apply", MetaCategory.Form) != null;
    }

    /**
     * 通过SDK获取appinfo
     */
    public Map<String, Object> getAppinfoBySdk() {
        try {
            // Reflection keeps this class free of a compile-time reference to the SDK class. The
            // static no-argument method is invoked with a null target.
            Class<?> clz = Class.forName("kd.bos.open.res.util.ResourceClientUtil");
            java.lang.reflect.Method method = clz.getDeclaredMethod("findResourceClientInfo");
            Object data = method.invoke(null);
            return beanToMap(data);
        } catch (Exception e) {
            log.error("getAppinfoBySdk ERROR,", e);
            throw new KDBizException("getAppinfoBySdk ERROR," + e.getMessage());
        }
    }

    /**
     * 将bean转换为map
     */
    private Map<String, Object> beanToMap(Object data) {
        // A null bean yields the not-opened error. Each getter is found with getDeclaredMethod on
        // the bean's runtime class, so it has to be declared there rather than inherited. Every
        // failure is rethrown with a "beanToMap ERROR," prefix.
        Map<String, Object> appInfo = new HashMap<>(16);
        if (null == data) {
            throw new KDBizException(ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。", "PublicResourceUtil_0",
                    "isc-iscb-platform-core", new Object[0]));
        }
        try {
            // 获取数据
            Map<String, Object> keyMethodMap = this.getKeyMethodMap();
            for (Map.Entry<String, Object> entry : keyMethodMap.entrySet()) {
                java.lang.reflect.Method method = data.getClass().getDeclaredMethod((String) entry.getValue());
                appInfo.put(entry.getKey(), method.invoke(data));
            }
            if (appInfo.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。", "PublicResourceUtil_0",
                        "isc-iscb-platform-core", new Object[0]));
            }
            return appInfo;
        } catch (Exception e) {
            log.error("beanToMap ERROR,", e);
            throw new KDBizException("beanToMap ERROR," + e.getMessage());
        }
    }

    /**
     * 存入需要的属性
     */
    private Map<String, Object> getKeyMethodMap() {
        // Maps each appInfo key to the bean getter that supplies it; for example, server_url comes
        // from getTargeturl. The keys mirror the iscr_app_apply field names, so both credential
        // sources produce the same keys.
        Map<String, Object> map = new HashMap<>(16);
        map.put("number", "getThirdcode");
        map.put("name", "getName");
        map.put("publickey", "getPublickey");
        map.put("status", "getBillstatus");
        map.put("fileserver", "getFileserver");
        map.put("server_accountid", "getTargetaccountid");
        map.put("phone", "getPhone");
        map.put("server_url", "getTargeturl");
        map.put("tenantid", "getTenantid");
        map.put("accountid", "getAccountid");
        return map;
    }

    /**
     * 从iscr_app_apply读取APPInfo信息
     */
    public Map<String, Object> getAppinfoByIscr() {
        // An empty filter array loads a single iscr_app_apply record with no conditions. That
        // record must exist, have status "B", and match the current tenant and account, or a
        // KDBizException is thrown.
        String properties = "number,name,publickey,status,fileserver,server_accountid,"
                + "phone,server_url,tenantid,accountid";
        DynamicObject apply = BusinessDataServiceHelper.loadSingle("iscr_app_apply", properties, new QFilter[0]);
        if (apply == null) {
            throw new KDBizException(ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。", "PublicResourceUtil_0",
                    "isc-iscb-platform-core", new Object[0]));
        }
        if (!"B".equals(apply.get("status"))) {
            throw new KDBizException(ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。", "PublicResourceUtil_0",
                    "isc-iscb-platform-core", new Object[0]));
        }
        if (!isMatchEnvironment(apply)) {
            throw new KDBizException(ResManager.loadKDString("当前环境的租户ID或账套ID与申请信息不匹配，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。", "PublicResourceUtil_1",
                    "isc-iscb-platform-core", new Object[0]));
        }
        return this.object2Map(apply);
    }

    /**
     * 当前资源的对象信息转Map对象
     */
    public Map<String, Object> object2Map(DynamicObject dynamicObject) {
        // A null object gives an empty map. Otherwise "$id" and "$pk" are added beside every
        // property, and reference properties are reduced to their primary key values.
        Map<String, Object> objectMap = new HashMap<>(2);
        if (dynamicObject != null) {
            // 主键
            objectMap.put("$id", dynamicObject.getPkValue());// $id属性
            objectMap.put("$pk", "id"); //$pk属性
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            for (Iterator iterator = properties.iterator(); iterator.hasNext(); ) {
                IDataEntityProperty property = (IDataEntityProperty) iterator.next();
                String name = property.getName();//获取字段名称
                Object value = dynamicObject.get(name);//获取字段的值
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                objectMap.put(name, value);
            }
        }
        return objectMap;
    }

    /**
     * 校验当前租户和账套是否与申请信息一致
     */
    public boolean isMatchEnvironment(DynamicObject apply) {
        // Both the tenant id and the account id of the current request context must equal the
        // values stored in the application record.
        String curTenantId = RequestContext.get().getTenantId();
        String curAccountId = RequestContext.get().getAccountId();
        return curTenantId.equals(apply.getString("tenantid")) && curAccountId.equals(apply.getString("accountid"));
    }

    /**
     * 获取服务地址url
     */
    public String getServerUrl(Map<String, Object> appInfo) {
        String serverUrl = (String) appInfo.get("server_url");
        // A slash is appended only when it is missing, so the fixed API path is always joined with
        // exactly one separator.
        serverUrl = (serverUrl.endsWith("/")) ? serverUrl : (serverUrl + "/");
        return serverUrl + "kapi/v2/kdec/iscb/isc_solution_center/query_solution_list_portal";
    }
}
