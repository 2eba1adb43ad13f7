/*
 * Finds integration resources that a migration user guide or a set of migration schemes refers to
 * but that are missing from the database, and records each missing one in a caller-owned map keyed
 * by resource id. The verify methods read the guide form's entry rows or the scheme records, query
 * the primary keys of the referenced entities, and pass every absent id to buildEntryMap, which
 * stores its type, name, owning migration object and solution package. getSchemeIdMap splits bound
 * ids into a SCHEME set (copy triggers) and a SERVICE set (service flows), and verifyScheme,
 * verifyFixedSource and their helpers read that split. Callers pass the same entryEntityMap
 * through several verify calls; openImportInterface then serializes it to JSON and opens a modal
 * import form. verifyWebsite and getCloudApp check the tenant's registered cloud app, and
 * enableScheme releases flows and enables schemes and API scripts in a fixed order.
 */
package kd.imsc.dmw.helper.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imsc.dmw.common.pagemodel.DmwMigrateuserguide;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class MigrateUserGuideSourceVerifyHelper
{
  /**
   * Bill status of the cloud app record that makes openImportInterface pass keystatus as true.
   */
  private static final String KEY_STATUS_S = "S";
  private static final String KEY_STATUS_F = "F";
  /**
   * SCHEME and SERVICE are the two keys of every map built by the getSchemeIdMap overloads; BOTH
   * is the migration model value that selects both init and all ids.
   */
  public static final String SCHEME = "scheme";
  public static final String SERVICE = "service";
  public static final String BOTH = "both";
  /**
   * Service flow added by verifyRelyResources whenever any row migrates with migbotp or migdap;
   * the same id is in the release-first list of enableScheme.
   */
  private static final Long SERVICEFLOWID = Long.valueOf(2043558740204004352L);

  private static final Log logger = LogFactory.getLog(MigrateUserGuideSourceVerifyHelper.class);
 
  /**
   * Only static members are used, so the private constructor blocks instances.
   */
  private MigrateUserGuideSourceVerifyHelper(){}
  
  /**
   * 校验【迁移对象】分录的【迁移对象】执行方式为1的情况下，启动方案/服务流程ID不能同时为空
   * @param view 当前视图
   * @return 存在错误时返回true
   */
  public static boolean verifyErrorEntries(IFormView view){
    IDataModel model = view.getModel();
	//迁移对象明细
	DynamicObjectCollection migObjEntity = model.getEntryEntity("treeentryentity");
	StringBuilder errMsg = new StringBuilder();
	// Row numbers in the message are 1-based, so index 2 is reported as row 3.
	for (int i = 0; i < migObjEntity.size(); i++) {
	  DynamicObject entry = migObjEntity.get(i);
	  DynamicObject migObj = entry.getDynamicObject("migrateobject");
	  
	  if (migObj != null){
		String executeType = migObj.getString("executetype");
		Long initSchemeId = migObj.getLong("initschemeid");
		Long allSchemeId = migObj.getLong("allschemeid");
		// An id of 0 counts as unbound; the row is flagged only when both ids are 0 and
		// executetype is "1" (case ignored), so a row with executetype "2" and no ids passes.
		if (initSchemeId.equals(0L) && allSchemeId.equals(0L) && "1".equalsIgnoreCase(executeType)){
		  errMsg.append(String.format(
		      ResManager.loadKDString("第%s行迁移对象绑定的启动方案/服务流程ID为空，请检查该数据。",
		      "MigrateUserGuideSourceVerifyHelper_7",
		      "imsc-dmw-platform"),
		      i+1)).append('\n');
		}
	  }
	}
	// All row messages are shown in one notification, one line each, and a non-empty buffer is
	// also what makes the method return true.
	if (errMsg.length() > 0){
	  view.showErrorNotification(errMsg.toString());
	}
	return errMsg.length() > 0;
  }
  
  /**
   * Checks that each service flow named by a check item with call method "C" exists, adding an
   * isc_service_flow entry to entryEntityMap for each one that does not.
   */
  public static void verifyCheckItemServiceFlowResource(IFormView view,
      Map<Object, Map<String, Object>> entryEntityMap){
	DynamicObjectCollection checkEntryEntity = view.getModel().
	    getEntryEntity("checktreeentryentity");
	// Rows whose check item has a call method other than "C" are dropped before the id is read, so
	// only "C" items reach the existence query.
	Set<Long> serviceFlowIdSet = checkEntryEntity.stream()
		.filter(o -> "C".equals(DynamicObjectUtils.getString(
		    o.getDynamicObject("checkitem"),
		    "callmethod")))
		.map(o -> DynamicObjectUtils.getPkValue(
		    o.getDynamicObject("checkitem"),
		    "serviceflowid"))
		.collect(Collectors.toSet());
	
    // With no "C" check items there is nothing to look up, and the method returns before querying.
    if (CommonUtils.isNull(serviceFlowIdSet)){ return; }
	QFilter serviceFilter = new QFilter("id", "in", serviceFlowIdSet);
	// One query fetches the keys of all referenced flows; the loop below then tests each row
	// against that list instead of querying per row.
	List<Object> existFlowIdList = QueryServiceHelper.queryPrimaryKeys(
	    "isc_service_flow", 
	    serviceFilter.toArray(), 
	    null, 
	    -1);
	
	long packageId = 0L;
	String packageNum = "";
	String packageName = "";
	
	for (DynamicObject checkEntryDynObj : checkEntryEntity) {
	  DynamicObject checkItemDynObj = checkEntryDynObj.getDynamicObject("checkitem");
	  // The second pass repeats the "C" filter, and also skips rows whose check item is null.
	  if (checkItemDynObj == null || !"C".equals(DynamicObjectUtils.getString(checkItemDynObj, "callmethod"))){ 
		continue; 
	  }
	  // Package values are read per row, so each missing flow is recorded with its own check
	  // item's solution package.
	  packageId = checkItemDynObj.getLong("solutionpackageid");
	  packageNum = checkItemDynObj.getString("solutionpackagenum");
	  packageName = checkItemDynObj.getString("solutionpackage");
	  long serviceFlowId = checkItemDynObj.getLong("serviceflowid");
	  // A flow is missing when the query returned nothing at all or its id is not among the
	  // returned keys.
	  if (CommonUtils.isNull(existFlowIdList)
              || !existFlowIdList.contains(serviceFlowId)) {
	     buildEntryMap(view, entryEntityMap, null, 
		     "isc_service_flow",
		     checkItemDynObj.getString("serviceflowname"),
		     serviceFlowId,
		     packageId, packageNum, packageName);
	   }
	 }
  }
 
  /**
   * Adds entries for two fixed service flows, under one fixed solution package, when they are
   * absent and at least one migration row's object belongs to the group compared below.
   */
  public static void verifyCheckDataServiceFlowResource(IFormView view,
      Map<Object, Map<String,Object>> entryEntityMap) {
    DynamicObjectCollection migEntryColl = view.getModel()
        .getEntryEntity("migtreeentryentity");
    long moduleId = 1812264538091845632L;
    // A single matching row is enough; anyMatch stops at the first row whose migrateobjectexec
    // group key equals moduleId.
    boolean isContainGl = migEntryColl.stream().anyMatch(o2 -> moduleId ==
          DynamicObjectUtils.getPkValue(o2.getDynamicObject("migrateobjectexec"),
              "group"));
    if (isContainGl) {
      // Maps each fixed flow id to the localized name recorded if that flow is missing.
      Map<Long, String> flowIdMap = new HashMap<>(2);
      flowIdMap.put(2221147500625015808L,
          ResManager.loadKDString("预置flow_EAS科目余额_历史迁移（EAS-星瀚）",
              "MigrateUserGuideSourceVerifyHelper_11",
              "imsc-dmw-platform"));
      flowIdMap.put(2225564508888248320L,
          ResManager.loadKDString("预置flow_EAS科目余额核对数据（EAS-星瀚）",
              "MigrateUserGuideSourceVerifyHelper_12",
              "imsc-dmw-platform"));
      QFilter serviceFilter = new QFilter("id", "in", flowIdMap.keySet());
      // One query covers both fixed ids; each id absent from the result gets its own entry below.
      List<Object> existFlowIdList = QueryServiceHelperUtils.queryPrimaryKeys(
          "isc_service_flow",
          serviceFilter.toArray(), null, -1);
      // Every missing flow in this method is recorded under this package id, number and localized
      // name.
      long packageId = 2021892349952640000L;
      String packageNum = "KD_ISC_IMSC_EAS(EAS-IERP)";
      String packageName = ResManager.loadKDString("实施服务云补充方案forEAS（EAS-星瀚）",
          "MigrateUserGuideSourceVerifyHelper_6", "imsc-dmw-platform");
      Set<Map.Entry<Long, String>> entries = flowIdMap.entrySet();
      for (Map.Entry<Long, String> mapEntry : entries) {
        long serviceFlowId = mapEntry.getKey();
        if (CommonUtils.isNull(existFlowIdList)
                || !existFlowIdList.contains(serviceFlowId)) {
          buildEntryMap(view, entryEntityMap, null,
              "isc_service_flow",
              mapEntry.getValue(), serviceFlowId, packageId, packageNum, packageName);
        }
      }
    }
  }
  
  /**
   * 校验迁移对象中的启动方案/服务流程资源是否存在
   * @param migObjType 迁移对象类型
   * @param migSchemeMap 迁移对象所绑定的启动方案/服务流程ID
   * @param migObjSchemeMap 迁移对象的启动方案/服务流程信息
   * @param entryEntityMap 缺失资源信息
   */
  public static void verifyScheme(String migObjType, 
                Map<String, Set<Long>> migSchemeMap, 
                Map<Long, Map<String,Object>> migObjSchemeMap,
                Map<Object, Map<String,Object>> entryEntityMap){
    // The Javadoc's map is read by the SCHEME and SERVICE keys; copy-trigger ids and service-flow
    // ids are checked in their own entities.
    Set<Long> migSchemeIdSet = migSchemeMap.get(SCHEME);
    Set<Long> migServiceIdSet = migSchemeMap.get(SERVICE);
    
    QFilter schemeFilter = new QFilter("id", "in", migSchemeIdSet);
    QFilter serviceFilter = new QFilter("id", "in", migServiceIdSet);
    
    List<Object> schemeIdList = QueryServiceHelperUtils.queryPrimaryKeys(
        "isc_data_copy_trigger", 
        new QFilter[]{schemeFilter}, 
        "id",  
        -1);
    
    List<Object> serviceIdList = QueryServiceHelperUtils.queryPrimaryKeys(
        "isc_service_flow", 
        new QFilter[]{serviceFilter}, 
        "id", 
        -1);
    
    // The two key lists are merged so that one contains check covers both kinds of id.
    schemeIdList.addAll(serviceIdList);
    // This adds the service ids into the SCHEME set held in the caller's migSchemeMap, so that set
    // has grown once the method returns.
    migSchemeIdSet.addAll(migServiceIdSet);
    
    // Every id in the merged set must have an entry in migObjSchemeMap with a non-null
    // migrateobject, since a missing id is looked up there and its migrateobject value is unboxed
    // to long.
    for (Long schemeId : migSchemeIdSet) {
      //如果启动方案/服务流程ID不存在，则记录下来
      if (!schemeIdList.contains(schemeId)) {
        Map<String,Object> map = migObjSchemeMap.get(schemeId);
        long migObj = (Long) map.get("migrateobject");
        String type = (String) map.get("integrattype");
        String schemeName = (String) map.get("schemename");
        
        Long packageId = (Long) map.get("solutionpackageid");
        String packageNum = (String) map.get("solutionpackagenum");
        String packageName = (String) map.get("solutionpackage");
        
        // The entry keeps the integration type from the scheme record, so a missing copy trigger
        // and a missing service flow are told apart by integrattype.
        buildEntryMap(migObjType, entryEntityMap,
            migObj,
            type,
            schemeName,
            schemeId,
            packageId, packageNum, packageName);
     }
   }
  }
  
  /**
   * 校验固定资源是否存在
   * @param migObjType 迁移对象类型
   * @param migSchemeMap 迁移对象所绑定的启动方案/服务流程ID
   * @param entryEntityMap 缺失资源信息
   */
  public static void verifyFixedSource(String migObjType,
              Map<String, Set<Long>> migSchemeMap,
              Map<Object, Map<String,Object>> entryEntityMap){
    // All three checks write into the same entryEntityMap, so an id found by more than one keeps
    // only the entry written last.
    verifyIntegrateObject(migObjType, migSchemeMap, entryEntityMap);
    verifyApi(migObjType, migSchemeMap, entryEntityMap);
    findIscRule(migObjType, entryEntityMap);
  }
  
  /**
   * Reads every row of dmw_preonline_deploy through the filter from
   * QFilterUtils.getAllDataQFilter, treats restype as an entity name and resid as a key in it, and
   * adds an entry for each row whose key is not found.
   */
  public static void findIscRule(String migObjType,
                                 Map<Object, Map<String,Object>> entryEntityMap) {
      DynamicObjectCollection queryList = QueryServiceHelperUtils.query("dmw_preonline_deploy", "restype,resnumber,resname,resid,respackage,respackageid,respackagenum", QFilterUtils.getAllDataQFilter().toArray());
      Map<String, List<Long>> resDatas = new HashMap<>(16);
      // Groups the deploy rows' ids by restype, so each entity is queried once however many rows
      // name it.
      for (DynamicObject query : queryList) {
          String resType = query.getString("restype");
          Long resId = query.getLong("resid");
          resDatas.putIfAbsent(resType, new ArrayList<>(16));
          List<Long> longs = resDatas.get(resType);
          longs.add(resId);
      }
      Map<String, Set<Long>> resDbDatas = new HashMap<>(16);
      for (Map.Entry<String, List<Long>> entry : resDatas.entrySet()) {
          // Every list gets at least one id in the loop above, so this skip only guards an empty
          // list.
          if(CollectionUtils.isEmpty(entry.getValue())){
              continue;
          }
          QFilter qFilter = new QFilter("id", "in", entry.getValue());
          // The restype value is used directly as the entity to query, holding only the ids listed
          // for that type.
          DynamicObjectCollection ids = QueryServiceHelperUtils.query(entry.getKey(), "id", qFilter.toArray());
          Set<Long> idList = ids.stream().map(n -> n.getLong("id")).collect(Collectors.toSet());
          resDbDatas.put(entry.getKey(), idList);
      }
      // Example: two rows of one type with ids 5 and 7 where the query returns only 5 give one
      // entry, keyed 7, carrying that row's name and package.
      for (DynamicObject query : queryList) {
          String resType = query.getString("restype");
          String resName = query.getString("resname");
          Long resId = query.getLong("resid");
          Long resPackageId = query.getLong("respackageid");
          String resPackageNum = query.getString("respackagenum");
          String resPackageName = query.getString("respackage");
          Set<Long> dbIds = resDbDatas.get(resType);
          // dbIds is never null here, because every restype seen in queryList was queried above,
          // even when the result set is empty.
          if (!dbIds.contains(resId)) {
              MigrateUserGuideSourceVerifyHelper.buildEntryMap(migObjType, entryEntityMap,
                      null,
                      resType,
                      resName,
                      resId,
                      resPackageId, resPackageNum, resPackageName);
          }
      }
  }
  
  /**
   * 初始化时校验依赖方案
   * @param view 当前视图
   * @param entryEntityMap 缺失资源信息
   */
  public static void verifyRelyResources(IFormView view,
              Map<Object, Map<String, Object>> entryEntityMap){
    // Only guides whose project form is dmw_migrateproject_eas are checked; any other form returns
    // with entryEntityMap unchanged.
    String billFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
    if (!"dmw_migrateproject_eas".equals(billFormId)) { return; }
    
    IDataModel model = view.getModel();
    //迁移对象明细
    DynamicObjectCollection migObjEntity = model.getEntryEntity("migtreeentryentity");
    
    // The id and name lists are kept in step, so index i of an id list pairs with index i of its
    // name list when entries are built below.
    List<Long> migSchemeIdList = new ArrayList<>(8);
    List<String> migSchemeNameList = new ArrayList<>(8);
    List<Long> migServiceIdList = new ArrayList<>(8);
    List<String> migServiceNameList = new ArrayList<>(8);
    
    //迁移模式
    String migrationModel = (String)model.getValue("migrationmodel");
    //标识中间表是否迁移
    boolean ifMigMidTable = false;
    //标识是否启用失效数据处理
    boolean ifEnableInvalid = false;
    for (DynamicObject entry : migObjEntity) {
      DynamicObject migObj = entry.getDynamicObject("migrateobjectexec");
      // The changeDataMark page-cache value is parsed as a map from migrate object key to string
      // flags; when it is absent or empty, every row is skipped and only the fixed lists below can
      // be checked.
      String objectMapMapStr = view.getPageCache().get("changeDataMark");
      Map<Object, Map<String, String>> objectMapMap = JSON.parseObject(objectMapMapStr, Map.class);
      if (!MapUtils.isNotEmpty(objectMapMap) || migObj == null) {
        continue;
      }
      boolean migBotp;
      boolean migDap;
      boolean migRecord;
      boolean tempInvalid;
      //获取迁移方式
      Map<String, String> dataMap = objectMapMap.get(migObj.getPkValue());
      // Flags changed on the page take precedence; without them, model "B" reads the migbotpall,
      // migdapall and migrecordall fields and any other model reads the ini fields.
      if (dataMap != null && !dataMap.isEmpty()) {
        // 取改变过后的值
        migBotp = Boolean.parseBoolean(dataMap.get("migbotp"));
        migDap = Boolean.parseBoolean(dataMap.get("migdap"));
        migRecord = Boolean.parseBoolean(dataMap.get("migrecord"));
        tempInvalid = Boolean.parseBoolean(dataMap.get("enableinvaliddata"));
      } else {
        // 取源数据的值
        String migrateModel = (String) model.getValue("migrationmodel");
        if ("B".equals(migrateModel)) {
          migBotp = migObj.getBoolean("migbotpall");
          migDap = migObj.getBoolean("migdapall");
          migRecord = migObj.getBoolean("migrecordall");
        } else {
          migBotp = migObj.getBoolean("migbotpini");
          migDap = migObj.getBoolean("migdapini");
          migRecord = migObj.getBoolean("migrecordini");
        }
        tempInvalid = migObj.getBoolean("enableinvaliddata");
      }
      // The invalid-data flag is recorded before the skip below, so a row with no migration flag
      // set can still add the invalid-data flow.
      if(tempInvalid){
        ifEnableInvalid = true;
      }
      
      // A row with none of the three migration kinds selected adds no scheme or flow ids.
      if (!migBotp && !migDap && !migRecord) { continue; }
      
      //BOTP或DAP迁移勾选情况下，产生中间表迁移的流程
      if (migBotp || migDap) { ifMigMidTable = true; }
      
      // Appends this row's bound ids and names to the four lists, picking init or all fields by
      // migrationModel.
      setMigObjSchemeFlowId(migrationModel,
              migSchemeIdList, migSchemeNameList, migServiceIdList, migServiceNameList,
              migObj, migBotp, migDap, migRecord);
      
    }
    
    if (ifMigMidTable) {
      // The mid-table flow goes into the service list so it is checked together with the rows'
      // flows.
      migServiceIdList.add(SERVICEFLOWID);
      String botpMidTable = ResManager.loadKDString("预制flow_IMSC_BOTP中间表_初始化（EAS-星瀚）",
			"MigrateUserGuideSourceVerifyHelper_8",
			"imsc-dmw-platform");
      migServiceNameList.add(botpMidTable);
    }
    
    if(ifEnableInvalid){
      migServiceIdList.add(DmwMigrateuserguide.ENABLE_SCHEME_ID);
      String tempName = ResManager.loadKDString("预制flow_IMSC_EAS失效状态数据处理（EAS-星瀚）",
  			"MigrateUserGuideSourceVerifyHelper_10",
  			"imsc-dmw-platform");
      migServiceNameList.add(tempName);
    }
    String packageName = ResManager.loadKDString("实施服务云补充方案forEAS（EAS-星瀚）",
			"MigrateUserGuideSourceVerifyHelper_6",
			"imsc-dmw-platform");
    
    // One query returns the existing copy-trigger keys for all collected scheme ids.
    QFilter schemeFilter = new QFilter("id", "in", migSchemeIdList);
    List<Object> existSchemeIdList = QueryServiceHelper.queryPrimaryKeys(
        "isc_data_copy_trigger", 
        schemeFilter.toArray(), 
        "id", 
        -1);
    // Each missing scheme is recorded under the fixed solution package, named from the paired name
    // list.
    for(int i = 0; i < migSchemeIdList.size(); i++){
      if (!existSchemeIdList.contains(migSchemeIdList.get(i))) {
        buildEntryMap(view, entryEntityMap, null,
            "isc_data_copy_trigger", 
            migSchemeNameList.get(i),
			    migSchemeIdList.get(i),
			    2021892349952640000L, "KD_ISC_IMSC_EAS(EAS-IERP)", packageName);
	   }
    }
    
    QFilter serviceFilter = new QFilter("id", "in", migServiceIdList);
    List<Object> existServiceIdList = QueryServiceHelper.queryPrimaryKeys(
        "isc_service_flow", 
        serviceFilter.toArray(), 
        "id", 
        -1);
    //属于存货核算方案包的服务流程
    Set<Long> specialFlow = new HashSet<>(2);
    specialFlow.add(2084281971063778304L);
    specialFlow.add(2084278913038552064L);
    // Example: if the lists hold ids X and Y and only X exists, one entry keyed Y is added with
    // name migServiceNameList.get(1).
    for(int i = 0; i < migServiceIdList.size(); i++){
      if (!existServiceIdList.contains(migServiceIdList.get(i))) {
        long packageId = 2021892349952640000L;
        String packageNum = "KD_ISC_IMSC_EAS(EAS-IERP)";
        if(specialFlow.contains(migServiceIdList.get(i))){
          packageId = 2073850447197634560L;
          packageNum = "KD_ISC_CAL_EAS(EAS-IERP)";
          packageName = ResManager.loadKDString("存货核算forEAS（EAS-星瀚）",
      			"MigrateUserGuideSourceVerifyHelper_9",
      			"imsc-dmw-platform");
        }
		    buildEntryMap(view, entryEntityMap, null,
				"isc_service_flow",
				migServiceNameList.get(i),
				migServiceIdList.get(i),
				packageId, packageNum, packageName);
	   }
     }
  }
  
  /**
   * For each of the three migration kinds (migbotp, migdap, migrecord), appends the bound id and
   * name to the scheme lists or the service lists, using init fields by default and all fields
   * when migrationModel is "B".
   */
  public static void setMigObjSchemeFlowId(
          String migrationModel,
          List<Long> migSchemeIdList, List<String> migSchemeNameList,
          List<Long> migServiceIdList, List<String> migServiceNameList,
          DynamicObject migObj, 
          boolean migBotp, boolean migDap, boolean migRecord){
    //初始化集成类型
    String integrateTypeBotp = migObj.getString("inittypebotp");
    String integrateTypeDap = migObj.getString("inittypedap");
    String integrateTypeRecord = migObj.getString("inittyperecord");
    
    //初始化集成ID
    long integrateIdBotp = migObj.getLong("initschemebotpid");
    long integrateIdDap = migObj.getLong("initschemedapid");
    long integrateIdRecord = migObj.getLong("initschemerecordid");
    
    //初始化集成名称
    String integrateNameBotp = migObj.getString("initschemebotp");
    String integrateNameDap = migObj.getString("initschemedap");
    String integrateNameRecord = migObj.getString("initschemerecord");
    
    //迁移模式为B时取全部集成信息
    if("B".equals(migrationModel)){
      //全部集成类型
      integrateTypeBotp = migObj.getString("alltypebotp");
      integrateTypeDap = migObj.getString("alltypedap");
      integrateTypeRecord = migObj.getString("alltyperecord");
      
      //全部集成ID
      integrateIdBotp = migObj.getLong("allschemebotpid");
      integrateIdDap = migObj.getLong("allschemedapid");
      integrateIdRecord = migObj.getLong("allschemerecordid");
      
      //全部集成名称
      integrateNameBotp = migObj.getString("allschemebotp");
      integrateNameDap = migObj.getString("allschemedap");
      integrateNameRecord = migObj.getString("allschemerecord");
    }
    
    //迁移方式
    List<Boolean> boolMigList = new ArrayList<>(3);
    boolMigList.add(migBotp);
    boolMigList.add(migDap);
    boolMigList.add(migRecord);
    //集成类型
    List<String> integrateList = new ArrayList<>(3);
    integrateList.add(integrateTypeBotp);
    integrateList.add(integrateTypeDap);
    integrateList.add(integrateTypeRecord);
    //集成ID
    List<Long> integrateIdList = new ArrayList<>(3);
    integrateIdList.add(integrateIdBotp);
    integrateIdList.add(integrateIdDap);
    integrateIdList.add(integrateIdRecord);
    //集成名称
    List<String> integrateNameList = new ArrayList<>(3);
    integrateNameList.add(integrateNameBotp);
    integrateNameList.add(integrateNameDap);
    integrateNameList.add(integrateNameRecord);
    
    for(int i=0; i<boolMigList.size(); i++){
      boolean boolMig = boolMigList.get(i);
      String integrateType = integrateList.get(i);
      Long integrateId = integrateIdList.get(i);
      String integrateName = integrateNameList.get(i);
      //迁移方式勾选 并 集成类型为 isc_data_copy_trigger 时（方案）
      if (boolMig && "isc_data_copy_trigger".equals(integrateType)) {
        migSchemeIdList.add(integrateId);
        migSchemeNameList.add(integrateName);
      //迁移方式勾选 并 集成类型为其它情况时（服务流程）
      } else if (boolMig) {
        migServiceIdList.add(integrateId);
        migServiceNameList.add(integrateName);
      }
    }
  }
  
  /**
   * 校验固定资源（集成对象）
   * 涉及指定的启动方案/服务流程时
   * @param migObjType 迁移对象类型
   * @param migSchemeMap 迁移对象所绑定的启动方案/服务流程ID
   * @param entryEntityMap 缺失资源信息
   */
  public static void verifyIntegrateObject(String migObjType,
            Map<String, Set<Long>> migSchemeMap,
            Map<Object, Map<String,Object>> entryEntityMap){
    // Both sets must be present in migSchemeMap, since contains is called on each without a null
    // check.
    Set<Long> migSchemeIdSet = migSchemeMap.get(SCHEME);
    Set<Long> migServiceIdSet = migSchemeMap.get(SERVICE);
    
    // The fixed metadata schema is checked only when one specific scheme id or one specific
    // service id is bound.
    if (migSchemeIdSet.contains(1544281110320896000L) || 
        migServiceIdSet.contains(1721678845897315328L)) {
        //集成对象ID
        long[] integrateObjIdArray = new long[]{7361187006201355229L};
        // isExist needs every listed id to be found, so with this single id it is a plain
        // existence test.
        if (!isExist("isc_metadata_schema", integrateObjIdArray)) {
          String packageName = ResManager.loadKDString("总账集成forEAS(EAS-星瀚)",
        			"MigrateUserGuideSourceVerifyHelper_0",
        			"imsc-dmw-platform");
		  buildEntryMap(migObjType, entryEntityMap, null,
					        "isc_metadata_schema",
					        "mservice://gl.OperationWebApi.executeOperation",
					        7361187006201355229L,
					        1545634643930252288L, "KD_ISC_EAS_Voucher(EAS-IERP)", packageName);
        }
      }
  }
  
  /**
   * 校验固定资源（开放api）
   * 存在启动方案或服务流程时
   * @param migObjType 迁移对象类型
   * @param migSchemeMap 迁移对象所绑定的启动方案/服务流程ID
   * @param entryEntityMap 缺失资源信息
   */
  public static void verifyApi(String migObjType,
                Map<String, Set<Long>> migSchemeMap,
                Map<Object, Map<String,Object>> entryEntityMap){
    Set<Long> migSchemeIdSet = migSchemeMap.get(SCHEME);
    Set<Long> migServiceIdSet = migSchemeMap.get(SERVICE);
    
    // With no bound schemes or flows, as judged by CommonUtils.isNull, no API script is required
    // and nothing is added.
    if (CommonUtils.isNull(migSchemeIdSet) && CommonUtils.isNull(migServiceIdSet)){
      return;
    }
    
    // 开放api所属方案包
    String packageName = ResManager.loadKDString("实施服务云补充方案forEAS（EAS-星瀚）",
			"MigrateUserGuideSourceVerifyHelper_6",
			"imsc-dmw-platform");
    
    // (1) EASID生成星瀚ID接口
    if (!QueryServiceHelperUtils.exists("isc_apic_script", 2049889130527129600L)){
      String name = ResManager.loadKDString("EASID生成星瀚ID接口",
					"MigrateUserGuideSourceVerifyHelper_1",
					"imsc-dmw-platform");
      buildEntryMap(migObjType, entryEntityMap, null,
                  "isc_apic_script",
                  name,
                  2049889130527129600L,
                  2021892349952640000L, "KD_ISC_IMSC_EAS(EAS-IERP)", packageName);
    }
    
    // (2) EASID拆单生成星瀚ID批量接口
    if (!QueryServiceHelperUtils.exists("isc_apic_script", 2050134440520253440L)){
      String name = ResManager.loadKDString("EASID拆单生成星瀚ID批量接口",
					"MigrateUserGuideSourceVerifyHelper_2",
					"imsc-dmw-platform");
      buildEntryMap(migObjType, entryEntityMap, null,
                  "isc_apic_script",
                  name,
                  2050134440520253440L,
                  2021892349952640000L, "KD_ISC_IMSC_EAS(EAS-IERP)", packageName);
    }
    
    // (3) EASID生成星瀚ID批量接口
    if (!QueryServiceHelperUtils.exists("isc_apic_script", 2061500702538085376L)){
      String name = ResManager.loadKDString("EASID生成星瀚ID批量接口。",
					"MigrateUserGuideSourceVerifyHelper_3",
					"imsc-dmw-platform");
      buildEntryMap(migObjType, entryEntityMap, null,
                  "isc_apic_script",
                  name,
                  2061500702538085376L,
                  2021892349952640000L, "KD_ISC_IMSC_EAS(EAS-IERP)", packageName);
    }

    // The fourth script is one of the ids enableScheme enables.
    if (!QueryServiceHelperUtils.exists("isc_apic_script", 2089284213516860416L)){
      String name = ResManager.loadKDString("检查项自定义api",
              "MigrateUserGuideSourceVerifyHelper_5",
              "imsc-dmw-platform");
      buildEntryMap(migObjType, entryEntityMap, null,
              "isc_apic_script",
              name,
              2089284213516860416L,
              2021892349952640000L, "KD_ISC_IMSC_EAS(EAS-IERP)", packageName);
    }

  }
  
  /**
   * Returns true only when the number of keys found equals the array length; example: ids {a, b}
   * with only a found returns false.
   */
  public static boolean isExist(String entityName, long[] idArray){
    QFilter qFilter = new QFilter("id", "in", idArray);
    List<Object> idList = QueryServiceHelper.queryPrimaryKeys(entityName, qFilter.toArray(), "id", -1);
    return idList.size() == idArray.length;
  }
  
  /**
   * Entry built from a form view: migobjtype is the object form id that
   * MigrateUserGuideProjectHelper derives from the guide.
   */
  public static void buildEntryMap(IFormView view, 
      Map<Object, Map<String, Object>> entryEntityMap,
      Object migObj, String type, String schemeName, 
      Long schemeId, Long packageId, String packageNum, String packageName){
    Map<String,Object> map = new HashMap<>(4);
    map.put("migobjtype", MigrateUserGuideProjectHelper.getObjectFormIdByUserGuide(view));
    map.put("migrateobject", migObj);
    map.put("integrattype", type);
    map.put("schemename", schemeName);
    map.put("schemeid", schemeId);
    
    map.put("solutionpackageid", packageId);
    map.put("solutionpackagenum", packageNum);
    map.put("solutionpackage",packageName);

    // Entries are keyed by resource id, so a later call for the same id replaces the earlier entry
    // and each missing resource appears once.
    entryEntityMap.put(schemeId, map);
  }
  
  /**
   * Same entry layout as the view overload, with the migration object type given directly by the
   * caller.
   */
  public static void buildEntryMap(String migObjType, 
      Map<Object, Map<String, Object>> entryEntityMap,
      Object migObjId, String type, String schemeName, 
      Long schemeId, Long packageId, String packageNum, String packageName){
    Map<String,Object> map = new HashMap<>(4);
    map.put("migobjtype", migObjType);
    map.put("migrateobject", migObjId);
    map.put("integrattype", type);
    map.put("schemename", schemeName);
    map.put("schemeid", schemeId);
    
    map.put("solutionpackageid", packageId);
    map.put("solutionpackagenum", packageNum);
    map.put("solutionpackage",packageName);

    entryEntityMap.put(schemeId, map);
  }
  
  /**
   * 获取所有迁移方案key：scheme,value:方案id；key：service，value:服务id
   * @param view 当前视图
   * @return 方案id与服务id集合
   */
  public static Map<String, Set<Long>> getSchemeIdMap(IFormView view) {
    IDataModel model = view.getModel();
    DynamicObjectCollection migObjEntity = model.getEntryEntity("migtreeentryentity");
    Map<String, Set<Long>> schemeIdMap = new HashMap<>(2);
    Set<Long> migSchemeIdSet = new HashSet<>(8);
    Set<Long> migServiceIdSet = new HashSet<>(8);
    //迁移模式
    String migrationModel = (String)model.getValue("migrationmodel");
    //遍历每一行，获得迁移对象
    for (int i = 0; i < migObjEntity.size(); i++) {
      DynamicObject entry = migObjEntity.get(i);
      // The bound id is read from the row's migration object, while the kind comes from the row's
      // own schemetype field.
      DynamicObject migObj = entry.getDynamicObject("migrateobjectexec");
      //启动方案类型
      String initType = entry.getString("schemetype");
      if (migObj != null){
    	//获取初始化/全部id
    	String initAllId = migrationModel.equals("A")?
    		"initschemeid":"allschemeid";
    	long id = migObj.getLong(initAllId);
    	// A zero id means nothing is bound and is left out of both sets; a non-zero id needs a
    	// non-null schemetype.
    	if (id != 0L) {
    	  if (initType.equals("isc_data_copy_trigger")){
    		migSchemeIdSet.add(id);
    	  }else{
    		migServiceIdSet.add(id);
    	  }
        }
      }
    }
    schemeIdMap.put(SCHEME, migSchemeIdSet);
    schemeIdMap.put(SERVICE, migServiceIdSet);
    return schemeIdMap;
  }
  
  /**
   * Detail map for an init-mode binding, read from the aliased fields of getFields; its keys are
   * those of buildEntryMap except migobjtype, which verifyScheme adds.
   */
  public static Map<String,Object> buildInitMap(DynamicObject migObj){
    Map<String,Object> map = new HashMap<>(4);
    map.put("migrateobject", migObj.getLong("migrateobject"));
    map.put("integrattype", migObj.getString("initintegrattype"));
    map.put("schemename", migObj.getString("initschemename"));
    map.put("schemeid", migObj.getLong("initschemeid"));
    
    map.put("solutionpackageid", migObj.getLong("solutionpackageid"));
    map.put("solutionpackagenum", migObj.getString("solutionpackagenum"));
    map.put("solutionpackage", migObj.getString("solutionpackage"));
    
    return map;
  }
  
  /**
   * Same as buildInitMap but for the all-mode binding, sharing the solution package fields.
   */
  public static Map<String,Object> buildAllMap(DynamicObject migObj){
    Map<String,Object> map = new HashMap<>(4);
    map.put("migrateobject", migObj.getLong("migrateobject"));
    map.put("integrattype", migObj.getString("allintegrattype"));
    map.put("schemename", migObj.getString("allschemename"));
    map.put("schemeid", migObj.getLong("allschemeid"));
    
    map.put("solutionpackageid", migObj.getLong("solutionpackageid"));
    map.put("solutionpackagenum", migObj.getString("solutionpackagenum"));
    map.put("solutionpackage", migObj.getString("solutionpackage"));
    
    return map;
  }
  
  public static boolean verifyWebsite() { 
	// The target URL comes from the latest-version cloud app record of any status; without a
	// record a fixed fallback URL is tried.
	DynamicObject cloudApp = getCloudApp(true);
	String urlString = cloudApp != null ?   cloudApp.getString("targeturl") : 
		"https://resource.example/";
    try {
      URL url = new URL(urlString);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      // Only the connect timeout is set, to one second.
      connection.setConnectTimeout(1000);
      int responseCode = connection.getResponseCode();
      // Any code other than 200, including redirects and other 2xx codes, counts as unreachable.
      return responseCode == 200;
    } catch (IOException e) {
      logger.error("网址无法连接", e);
      return false;
    }
  }
  
  /**
   * Opens a modal import form seeded with entryEntityMap as JSON, choosing the online or manual
   * form by isConnected.
   */
  public static void openImportInterface(IFormPlugin plugin,IFormView view, 
      boolean isConnected,
      Map<Object, Map<String, Object>> entryEntityMap) {
	FormShowParameter parameter = new FormShowParameter();
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    // Only records in status S or F are looked up here, unlike the status-free lookup in
    // verifyWebsite.
    DynamicObject cloudApp = getCloudApp(false);
	String json = JSONObject.toJSONString(entryEntityMap);
    if (isConnected){
      // keystatus is true only when that latest record exists and its billstatus is S.
      boolean keyStatus = cloudApp != null && KEY_STATUS_S.equals(cloudApp.get("billstatus"));
	  parameter.setFormId("dmw_res_import_online");
	  parameter.setCustomParam("migobjentryentity", json);
	  // The close callback reports back to plugin under the action id dmw_res_import_online; the
	  // manual form gets no callback.
	  parameter.setCloseCallBack(new CloseCallBack(plugin,"dmw_res_import_online"));
	  parameter.setCustomParam("keystatus", keyStatus);
    }else{
	  parameter.setFormId("dmw_res_import_manual");
	  parameter.setCustomParam("migobjentryentity", json);
	}
	view.showForm(parameter);
  }
  
  /**
   * 获取云应用连接注册信息
   * @param isPing 是否验证通畅 true: 是 false: 否
   * @return 最新版本的注册信息，不存在时返回null
   */
  public static DynamicObject getCloudApp(boolean isPing){
	// Records are matched to the current request's tenant and account.
	String accountId = RequestContext.get().getAccountId();
	String tenantId = RequestContext.get().getTenantId();
	List<String> statusList = new ArrayList<>(2);
	statusList.add("S");
	statusList.add("F");
	QFilter qFilter = new QFilter("tenantid", "=", tenantId);
	qFilter.and(new QFilter("accountid", "=", accountId));
	// A reachability check takes the newest record whatever its status; otherwise only S or F
	// records qualify.
	if (!isPing) {
		qFilter.and(new QFilter("billstatus", "in", statusList));
	}
    DynamicObjectCollection cloudApplication = QueryServiceHelper.query(
    		"res_pub_thirdapp_apply", "billstatus,targeturl,version",
    		new QFilter[]{qFilter}, "version DESC",1);
    if (cloudApplication == null || cloudApplication.isEmpty()) {
	    return null;
    }
    return cloudApplication.get(0);
  }
  
  /**
   * Collects the guide's bound schemes and flows plus the flows of "C" check items, adds the
   * schemes and flows those flows reference, then runs release and enable operations in a fixed
   * order.
   */
  public static void enableScheme(IFormView view) {
    //获取用户指南中的方案和服务流程
    Map<String, Set<Long>> migSchemeMap = getSchemeIdMap(view);
    Set<Long> migSchemeIdSet = migSchemeMap.get(SCHEME);
    Set<Long> migServiceIdSet = migSchemeMap.get(SERVICE);
    //检查项中调用方式为C的服务流程
    DynamicObjectCollection checkEntryEntity = view.getModel().
	    getEntryEntity("checktreeentryentity");
    // Same "C" call-method filter as verifyCheckItemServiceFlowResource; these flows are released
    // with the guide's own flows.
    Set<Long> serviceFlowIdSet = checkEntryEntity.stream()
		.filter(o -> "C".equals(DynamicObjectUtils.getString(
		    o.getDynamicObject("checkitem"),
		    "callmethod")))
		.map(o -> DynamicObjectUtils.getPkValue(
		    o.getDynamicObject("checkitem"),
		    "serviceflowid"))
		.collect(Collectors.toSet());
    if (!CommonUtils.isNull(serviceFlowIdSet)) {
      migServiceIdSet.addAll(serviceFlowIdSet);
	}
    //用户指南中需要启用
    Long[] migServiceIdArray = migServiceIdSet.toArray(new Long[0]);
    //固定流程预置API接口
    Long[] apiIdArray = {2049889130527129600L, 2050134440520253440L,
                         2061500702538085376L, 2089284213516860416L};
    //服务流程中引用的启动方案和服务流程
    QFilter serviceFilter = new QFilter("id", "in", migServiceIdArray);
    serviceFilter.and("resources.res_category",
            "in", new String[]{"isc_service_flow", "isc_data_copy_trigger"});
    DynamicObjectCollection serviceArray = QueryServiceHelperUtils.query(
            "isc_service_flow",
            "id,resources,resources.res_category," +
            "resources.res_ref,resources.res_alias,resources.res_source_text",
            serviceFilter.toArray());
    Set<Long> serviceSourceIdSet = new HashSet<>(8);
    for (DynamicObject service : serviceArray) {
      String category = service.getString("resources.res_category");
	  Long serviceSourceId = service.getLong("resources.res_ref");
	  // Referenced copy triggers join the schemes to enable, and referenced flows join the flows
	  // released first.
	  if (!CommonUtils.isNull(serviceSourceId)){
	    if ("isc_data_copy_trigger".equals(category)) {
		  migSchemeIdSet.add(serviceSourceId);
		} else if("isc_service_flow".equals(category)){
		  serviceSourceIdSet.add(serviceSourceId);
		}
      }
    }
    //需要先发布的服务流程
    serviceSourceIdSet.add(2084281971063778304L);
    serviceSourceIdSet.add(2084278913038552064L);
    serviceSourceIdSet.add(2046660515790369792L);
    serviceSourceIdSet.add(2046535188065858560L);
    serviceSourceIdSet.add(2043581056250094592L);
    serviceSourceIdSet.add(2043558740204004352L);// IMSC_BOTP中间表_初始化
    serviceSourceIdSet.add(2219128533463083008L);
    serviceSourceIdSet.add(2218138475830544384L);
    serviceSourceIdSet.add(2197941812012780544L);
    Long[] serviceSourceArray = serviceSourceIdSet.toArray(new Long[0]);
    //需要启用的启动方案
    Long[] migSchemeIdArray = migSchemeIdSet.toArray(new Long[0]);
    // Order matters: referenced flows are released before the schemes are enabled and before the
    // guide's flows that use them, and API scripts are enabled last.
    try {
		  //流程需要先发布
		  OperationServiceHelper.executeOperate(
		  "release", 
	      "isc_service_flow",
		  serviceSourceArray,
		  OperateOption.create());
		  
		  //启动方案启用
		  OperationServiceHelper.executeOperate(
		  "enable",
		  "isc_data_copy_trigger",
		   migSchemeIdArray, 
		   OperateOption.create());
		  
		  //流程发布
		  OperationServiceHelper.executeOperate(
		  "release", 
		  "isc_service_flow",
		  migServiceIdArray, 
		  OperateOption.create());
		 
		  //开放API
		  OperationServiceHelper.executeOperate(
		  "enable", 
		  "isc_apic_script", 
		  apiIdArray,
		  OperateOption.create());
    } catch (Exception e) {
        // An exception stops the operations after the failing one; it is logged here and not
        // rethrown, so callers see no failure.
        logger.error(Arrays.toString(serviceSourceArray));
		logger.error("Enable error" + e);
	}
  }

  /**
   * Builds the SCHEME/SERVICE split from scheme records instead of the form, picking init ids, all
   * ids or both by migrationModel.
   */
  public static Map<String, Set<Long>> getSchemeIdMap(String schemeFormId, Object[] schemeIds,String migrationModel) {
    QFilter qFilter = new QFilter("id", "in", schemeIds);
    DynamicObjectCollection schemeArray = QueryServiceHelperUtils.query(
      schemeFormId,
      getFields(),
      qFilter.toArray());
    Map<String, Set<Long>> schemeMap = new HashMap<>(2);
    Set<Long> migSchemeIdSet = new HashSet<>(8);
    Set<Long> migServiceIdSet = new HashSet<>(8);
    schemeMap.put(SCHEME, migSchemeIdSet);
    schemeMap.put(SERVICE, migServiceIdSet);
    for (DynamicObject scheme : schemeArray) {
      //遍历方案下的对象所对应的方案/服务流程ID
      String initType = scheme.getString("initintegrattype");
      String allType = scheme.getString("allintegrattype");
      long initId = scheme.getLong("initschemeid");
      long allId = scheme.getLong("allschemeid");
      //按迁移模式区分方案id
      if (BOTH.equals(migrationModel)) {
        setSchemeIdSet(migSchemeIdSet, migServiceIdSet, initType, initId);
        setSchemeIdSet(migSchemeIdSet, migServiceIdSet, allType, allId);
      } else if ("A".equals(migrationModel)) {
        setSchemeIdSet(migSchemeIdSet, migServiceIdSet, initType, initId);
      }else{
        setSchemeIdSet(migSchemeIdSet, migServiceIdSet, allType, allId);
      }
    }
    return schemeMap;
  }

  /**
   * Maps each bound id to its detail map from buildInitMap or buildAllMap, the lookup verifyScheme
   * uses for missing ids.
   */
  public static Map<Long, Map<String, Object>> getMigObjSchemeIdMap(String schemeFormId, Object[] schemeIds,String migrationModel) {
    QFilter qFilter = new QFilter("id", "in", schemeIds);
    DynamicObjectCollection schemeArray = QueryServiceHelperUtils.query(
        schemeFormId,
        getFields(),
        qFilter.toArray());
    Map<Long, Map<String, Object>> migObjSchemeMap = new HashMap<>(8);
    for (DynamicObject scheme : schemeArray) {
      //遍历方案下的对象所对应的方案/服务流程ID
      long initId = scheme.getLong("initschemeid");
      long allId = scheme.getLong("allschemeid");
      //按迁移模式区分方案id
      if (BOTH.equals(migrationModel)) {
        // Under BOTH, when the init and all ids are equal, the all-mode detail map replaces the
        // init one.
        if (initId != 0L) {
          migObjSchemeMap.put(initId, MigrateUserGuideSourceVerifyHelper
                  .buildInitMap(scheme));
        }
        if (allId != 0L){
          migObjSchemeMap.put(allId, MigrateUserGuideSourceVerifyHelper.buildAllMap(scheme));
        }
      } else if ("A".equals(migrationModel)) {
        if (initId != 0L) {
          migObjSchemeMap.put(initId, MigrateUserGuideSourceVerifyHelper
                  .buildInitMap(scheme));
        }
      }else{
        if (allId != 0L){
          migObjSchemeMap.put(allId, MigrateUserGuideSourceVerifyHelper.buildAllMap(scheme));
        }
      }
    }
    return migObjSchemeMap;
  }

  /**
   * Zero ids are ignored; a non-zero id needs a non-null type, since equals is called on it.
   */
  private static void setSchemeIdSet(Set<Long> migSchemeIdSet, Set<Long> migServiceIdSet, String type, long id) {
    if (id != 0L) {
      if (type.equals("isc_data_copy_trigger")){
        migSchemeIdSet.add(id);
      }else{
        migServiceIdSet.add(id);
      }
    }
  }

  private static String getFields() {
    // The treeentryentity fields are aliased to flat names, so each result row is one migration
    // object row of a scheme, read by the keys used in buildInitMap, buildAllMap and the two
    // scheme-id maps.
    return "id, number , treeentryentity.migrateobject as migrateobject, treeentryentity.migrateobject.initintegrattype as initintegrattype, treeentryentity.migrateobject.allintegrattype as allintegrattype, treeentryentity.migrateobject.initschemeid as initschemeid, treeentryentity.migrateobject.initschemename as initschemename, treeentryentity.migrateobject.allschemeid as allschemeid, treeentryentity.migrateobject.allschemename as allschemename, treeentryentity.migrateobject.solutionpackage as solutionpackage, treeentryentity.migrateobject.solutionpackagenum as solutionpackagenum, treeentryentity.migrateobject.solutionpackageid as solutionpackageid";
  }

}
