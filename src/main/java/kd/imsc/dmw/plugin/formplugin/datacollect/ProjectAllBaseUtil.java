/*
 * Static helpers for project detail records: they find which details take part in reporting, build
 * "done/total" progress text from collect and import result entries, and offer import templates
 * for download, either through the platform export endpoint or from an attachment on an import
 * scheme. They also send urge messages to users through the message center and write import
 * outcomes into T_DMW_IMPORTRESULTENTRY with direct SQL. setDataStatusToImporting first marks an
 * entry with status "3"; then updateDataCollectStatusByScheme or updateDataCollectStatusByStandard
 * picks "5" (success) or "4" (failure) and writes it through updateCollectDataEntry. No state is
 * shared apart from the logger.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.AppUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.imsc.dmw.common.pagemodel.DmwProjectdetail;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;
import kd.imsc.dmw.helper.MultiImpAttachmentHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DateUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 项目维护公共方法类：
 * 1、不依赖指定的表单；
 *
 */
public class ProjectAllBaseUtil {
	/**
	 * Used only to record exceptions raised while closing the streams in
	 * downloadImportTemplateByScheme.
	 */
	private static final Log logger = LogFactory.getLog(ProjectAllBaseUtil.class);

	private ProjectAllBaseUtil() {
	}

	/**
	 * Takes the primary keys of the given projects as a set, so a project listed twice is queried
	 * once. It returns the matching dmw_projectdetail rows ordered by entryseq.
	 */
	public static DynamicObjectCollection queryJoinImportResultList(List<DynamicObject> dynObjList) {
		// 项目转为主键ID
		Set<Object> pkIdSet = dynObjList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
		// 列表只展示参与汇报的数据
		QFilter qFilter = new QFilter("projectid", "in", pkIdSet);
		qFilter.and(new QFilter(DmwProjectdetail.EF_reportorgid2_Q, ">", 0L));// 保障分录有数据

		// 查询数据
		String selectors = String.join(",", "id", "entryseq", "dataobjid", "datatemplateid", "impscheme");
		return QueryServiceHelper.query("dmw_projectdetail", selectors, qFilter.toArray(),
				"entryseq");
	}

	/**
	 * 获取单据分录中是否参与收集的分录
	 * 
	 * @param dynObj          DmwProject
	 * @param detailPkIdList  项目分录主键ID
	 *
	 * @return 项目分录主键ID与是否参与采集的映射
	 */
	public static Map<Long, Boolean> getJoinImportResult(DynamicObject dynObj, List<Long> detailPkIdList) {
		// Wraps the single project in a list so the shared list query can be reused.
		List<DynamicObject> dynObjList = new ArrayList<>(1);
		dynObjList.add(dynObj);
		DynamicObjectCollection dynObjColl = queryJoinImportResultList(dynObjList);
		Map<Long,Boolean> map = new HashMap<>(detailPkIdList.size());
		for (Long detailPkId : detailPkIdList) {
			boolean flag = false;
			// When the query returns nothing, every requested id maps to false.
			if(CommonUtils.isNull(dynObjColl)) {
				map.put(detailPkId, flag);
				continue;
			}

			// Each requested id scans the whole result. The Long is unboxed for the comparison, so
			// ids must be non-null. Example: ids [10, 11] with rows only for 10 give {10=true,
			// 11=false}; a duplicate id ends up as a single key.
			long size = dynObjColl.stream().filter(o->detailPkId==o.getLong("id")).count();
			if(size > 0L) {
				flag =  true;
			}

			map.put(detailPkId, flag);
		}
		return map;
	}

	/**
	* @description  获取项目表体的收集结果和导入结果文字说明
	* @param projectId 项目主键ID
	*
	* @return 项目表体主键ID与结果说明的映射
	*/
	public static Map<Long, Map<String, String>> getEntryResultMsg(long projectId) {
		// Loads every detail of the project with its collect and import result entries, read
		// through reportstatus and datastatus.
		QFilter qFilter = new QFilter("projectid", "=", projectId);
		String selectors = String.join(",","reportstatus", "datastatus");
		DynamicObject[] dynObjs = BusinessDataServiceHelper.load("dmw_projectdetail", selectors, qFilter.toArray());
		if (CommonUtils.isNull(dynObjs)) {
			return new HashMap<>(0);
		}
		// Both templates take the finished or succeeded count first and the counted total second.
		String msg = ResManager.loadKDString("提报完成（%1$s/%2$s）","ProjectAllBaseUtil_0", "imsc-dmw-platform");
		String msg2 = ResManager.loadKDString("导入成功（%1$s/%2$s）","ProjectAllBaseUtil_1", "imsc-dmw-platform");
		// The counters are reassigned for each detail, not summed, so each detail gets its own
		// figures.
		long finishCount=0L,allCount=0L,importSucessCount=0L,importCount=0L;
		Map<Long,Map<String,String>> resultMsgMap = new HashMap<>(2);
		for (DynamicObject dynObj:dynObjs){
			DynamicObjectCollection collectEntryColl = dynObj.getDynamicObjectCollection("collectresultentry");
			// A reportstatus of "2" counts as finished, and every status except "3" counts toward
			// the total. Example: statuses 1, 2, 2, 3 give "2/3".
			finishCount = collectEntryColl.stream().filter(o -> "2".equals(o.getString("reportstatus"))).count();
			allCount =  collectEntryColl.stream().filter(o -> !"3".equals(o.getString("reportstatus"))).count();

			DynamicObjectCollection importEntryColl = dynObj.getDynamicObjectCollection("importresultentry");
			// A datastatus of "5" counts as succeeded, and statuses "1" and "6" are left out of
			// the denominator. Example: 1, 3, 5, 6 give "1/2".
			importSucessCount = importEntryColl.stream().filter(o -> "5".equals(o.getString("datastatus"))).count();
			importCount =  importEntryColl.stream().filter(o -> !"1".equals(o.getString("datastatus")) && !"6".equals(o.getString("datastatus"))).count();

			Map<String,String> msgMap = new HashMap<>(2);
			msgMap.put("collectresult",String.format(msg,finishCount,allCount));
			msgMap.put("importresult",String.format(msg2,importSucessCount,importCount));
			// Keyed by detail id, with keys "collectresult" and "importresult" holding the
			// formatted texts.
			resultMsgMap.put(dynObj.getLong("id"),msgMap);
		}
		return resultMsgMap;
	}

	/**
	* 获取提报完成数量与需提报数量的文字说明
	* @param detailId  项目表体主键ID
	*
	* @return java.lang.String
	*/
	public static String getCollectResultMsg(long detailId){
		// Selecting an entry field makes the query return one row per collect-result entry, and
		// the loop below counts those rows.
		QFilter qFilter = new QFilter("id","=",detailId);
		DynamicObjectCollection dynObjects = QueryServiceHelperUtils.query(
				"dmw_projectdetail", "id,collectresultentry,collectresultentry.reportstatus", qFilter.toArray());
		// A detail with no rows yields an empty string instead of "0/0".
		if(CommonUtils.isNull(dynObjects)){
			return "";
		}

		// Applies the same counting rule as getEntryResultMsg: "2" is finished, and anything but
		// "3" is counted in the total.
		String msg = ResManager.loadKDString("提报完成（%1$s/%2$s）","ProjectAllBaseUtil_0", "imsc-dmw-platform");
		long finishCount = 0L;
		long allCount = 0L;
		for (DynamicObject obj:dynObjects){
			String status = obj.getString("collectresultentry.reportstatus");
			if("2".equals(status)){
				finishCount++;
			}

			if(!"3".equals(status)){
				allCount++;
			}
		}

		return String.format(msg,finishCount,allCount);
	}

	/**
	* 下载导入模板
	* @param formView form视图
	* @param formId 收集对象的formId
	* @param templateId 导入模板ID
	* @param rowIndex 排序索引
	*/
	public static void downloadImportTemplate(IFormView formView, String formId, long templateId, int rowIndex) throws IOException {
		// Without a form id there is nothing to export, so the user gets a tip and no download
		// starts.
		if (StringUtil.isEmpty(formId)){
			formView.showTipNotification(ResManager.loadKDString("当前收集对象为空，请录入收集对象后再下载。", "ProjectAllBaseUtil_11", "imsc-dmw-platform"));
			return;
		}

		String ctxPath = RequestContext.get().getClientFullContextPath();

		QFilter qFilter = new QFilter("id","=",templateId);
		// The template row only supplies a display name for the file.
		DynamicObject templateData = QueryServiceHelperUtils.queryOne(
                "bos_importtemplate", "id,number,name", qFilter.toArray());

		// Uses the template name when one is present; otherwise it falls back to the entity's
		// display name, so formId must be known to the metadata cache.
		String fileName = getFileName(formId,DynamicObjectUtils.getString(templateData,"name"),rowIndex);
		// Adds a slash only when the context path lacks one. The file name gets ".xlsx" appended
		// and is URL-encoded in UTF-8, which is why the method declares IOException.
		formView.download(
				new StringBuilder().append(ctxPath).append(ctxPath.endsWith("/") ? "" : "/")
				.append("form/export.do?templateid=").append(templateId)
				.append("&formid=").append(formId).append("&plugin=")
				.append("&filename=").append(URLEncoder.encode(fileName + ".xlsx", "UTF-8"))
				.append("&extenddata=null&routeappid=").append("dmw")
				.append("&a=").append("templateId")
				.toString());
		formView.sendFormAction(formView);
	}

	/**
	 * 下载导入模板(配置了导入模板信息)
	 * @param formView 	form视图
	 * @param impSchemeId 采集方案id
	 * @param rowIndex 排序索引
	 */
	public static void downloadImportTemplateByScheme(IFormView formView, long impSchemeId, int rowIndex) {
		// An id of zero means no scheme is chosen, so the user gets the same tip as for a missing
		// form id.
		if (impSchemeId == 0L){
			formView.showTipNotification(ResManager.loadKDString("当前收集对象为空，请录入收集对象后再下载。", "ProjectAllBaseUtil_11", "imsc-dmw-platform"));
			return;
		}
		// Only the first attachment on the scheme's attachment panel is used as the template.
		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("dmw_impscheme",
						impSchemeId, "attachmentpanelap", true);
		Map<String, Object> taskTplMap = CommonUtils.isNull(attachments) ? new HashMap<>(0) : attachments.get(0);

		// With no attachment at all the method returns silently, without a tip.
		if (taskTplMap == null || taskTplMap.isEmpty()) {
			return;
		}

		Object tplUrl = taskTplMap.get("url");
		if (StringUtil.isEmpty(tplUrl)) {
			formView.showTipNotification(ResManager.loadKDString("当前收集对象未配置模板，请到收集对象中维护。", "ProjectAllBaseUtil_12", "imsc-dmw-platform"));
			return;
		}

		// The attachment is first copied into a local directory and then moved into the temp file
		// cache to get a downloadable URL.
		String templatePath = FileUtils.generateLocalPath();

		File tempFile = FileUtils.checkAndCreateDir(templatePath);

		OutputStream outputStream = null;
		FileInputStream inputStream = null;
		try {

			// Prefixes the row index so files from different rows differ. Example: row 3 and
			// attachment "a.xlsx" give "3-a.xlsx".
			String fileName = rowIndex + "-" + taskTplMap.get("name");
			String path = (String) taskTplMap.get("url");
			String fileUrlPath = templatePath + File.separator + fileName;
			outputStream = new FileOutputStream(fileUrlPath);

			// Turns the stored attachment URL into the relative path the file service expects,
			// then streams the file into the local copy.
			String attachmentRelativePath = MultiImpAttachmentHelper.getAttachmentRelativePath(path);
			FileServiceFactory.getAttachmentFileService().download(attachmentRelativePath, outputStream, "imsc-dmw");

			// Reads the local copy back, and the temp file cache returns a URL that is passed to
			// the view for download.
			inputStream = new FileInputStream(fileUrlPath);
			String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 2);
			formView.download(urls);
		} catch (Exception e) {
			// Any failure is rethrown as a business exception carrying the original message.
			throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
		} finally {
			// The temp directory is removed and both streams are closed on every path; close
			// failures are only logged, so they never hide the original exception.
			if (tempFile.exists()) {
				AppUtils.deleteKd(tempFile);
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception e) {
				logger.error(e);
			}

			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	/**
	* @description  下载模板时是否下载模板确认
	* @param view form视图
	* @param className 监听类名
	* @param callBackId 回调ID
	* @return void
	*/
	public static void doDownloadFileConfirm(IFormView view, String className, String callBackId) {
		// Shows an OK/Cancel prompt. The answer is delivered to the plugin class named by
		// className under callBackId, and that plugin must perform the actual download.
		String msg = ResManager.loadKDString("是否下载文件？", "ProjectAllBaseUtil_10", "imsc-dmw-platform");
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		ConfirmTypes confirmTypes = ConfirmTypes.Default;
		ConfirmCallBackListener callBack = new ConfirmCallBackListener(callBackId, className);
		view.showConfirm(msg, options, confirmTypes, callBack);
	}

	/**
	 * @description  获取下载模板的名称
	 * @param formId 收集对象的formId
	 * @param templateName 模板名称
	 * @param rowIndex 排序索引
	 * @return java.lang.String
	 */
	public static String getFileName(String formId, String templateName, int rowIndex) {
		// The localized prefix is formatted with rowIndex. Example: row 2 with template name "X"
		// gives the prefix for 2 followed directly by "X".
		String fileName = ResManager.loadKDString("%s-数据模板","ProjectAllBaseUtil_2", "imsc-dmw-platform",rowIndex);
		if (StringUtils.isNotEmpty(templateName)) {
			fileName = fileName + templateName;
		} else {
		    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
			fileName = fileName + mainEntityType.getDisplayName();
		}
		return fileName;
	}

	/**
	* @description 发送催报消息
	* @param projectDetailId 项目ID
	* @param receiveUserIdList 接收人ID
	* @param datadescription 收集说明
	* @param endDatetime 截止时间
	* @return boolean
	*/
	public static boolean sendTaskUrgingMessage(long projectDetailId, List<Long> receiveUserIdList,String datadescription, Date endDatetime){
		// The message is built from a fixed opening, an optional description, an optional deadline
		// and a fixed closing, joined with commas.
		StringBuilder msgContent = new StringBuilder();
		msgContent.append(ResManager.loadKDString("您有一个数据收集提报任务已下发。","ProjectAllBaseUtil_3", "imsc-dmw-platform"));
	
		if(StringUtil.isNotEmpty(datadescription)){
			msgContent.append(',').append(String.format(ResManager.loadKDString("收集说明：%s", "ProjectAllBaseUtil_4","imsc-dmw-platform"),datadescription));
		}
		
		if(endDatetime != null){
				// The deadline is rendered as yyyy-MM-dd HH:mm:ss; a null date leaves the part out
				// entirely.
				msgContent.append(',').append(String.format(ResManager.loadKDString("收集截止时间：%s", "ProjectAllBaseUtil_5","imsc-dmw-platform"), DateUtils.format(endDatetime, "yyyy-MM-dd HH:mm:ss")));
		}
		msgContent.append(',').append(ResManager.loadKDString("请及时处理。", "ProjectAllBaseUtil_6", "imsc-dmw-platform"));

	    MessageInfo waitingMessage = buildMessage(projectDetailId, msgContent.toString(), receiveUserIdList);

		// The send counts as successful only when the message center returns a positive message
		// id.
		long sendMsgId = MessageCenterServiceHelper.sendMessage(waitingMessage);

		return sendMsgId > 0;
	}

    /**
    * @description  构建消息内容
    * @param projectDetailId 项目单据主键ID
    * @param msgContent 消息内容
    * @param receiveUserIdList 接收人ID列表
    * @return kd.bos.workflow.engine.msg.info.MessageInfo
    */
    private static MessageInfo buildMessage(long projectDetailId, String msgContent, List<Long> receiveUserIdList){
		// Builds a warning-type message whose business link points at the dmw_data_reporting form
		// opened for modify with the given id.
		MessageInfo message = new MessageInfo();
		// 消息标题
		message.setTitle(ResManager.loadKDString("数据提报提醒","ProjectAllBaseUtil_7", "imsc-dmw-platform"));
		// 消息内容
		message.setContent(msgContent);
		// The message tag is an empty LocaleString; the visible tag text is set separately through
		// setTag.
		ILocaleString tag = new LocaleString();
		message.setMessageTag(tag);
		message.setTag(ResManager.loadKDString("紧急","ProjectAllBaseUtil_8", "imsc-dmw-platform"));
		// 接收人ID,数据类型为Long，可以设置多个
		message.setUserIds(receiveUserIdList);
		message.setType("warning");
		// 实体编码
		message.setEntityNumber("dmw_data_reporting");
		// 单据操作
		message.setOperation("modify");
		// 单据ID
		message.setBizDataId(projectDetailId);
		message.setPubaccNumber("flowassist");
		String clientUrl = UrlService.getDomainContextUrl();
		// The content URL opens dmw_data_reporting as a base form for the given pk, with a
		// localized caption, under the domain context URL.
		String contentUrl = clientUrl + String.format("/index.html?formId=%1$s&type=base&pkId=%2$s&caption=%3$s","dmw_data_reporting",projectDetailId,
				ResManager.loadKDString("数据提报","ProjectAllBaseUtil_9", "imsc-dmw-platform"));
		message.setContentUrl(contentUrl);

		message.setNotifyType(MessageChannels.MC.getNumber());// 消息中心渠道

		return message;
	}

    /**
     * @description 根据收集结果明细ID 查询项目表体ID和数据状态
     * @param collectEntryIdList 收集结果明细ID
     * @return kd.bos.dataentity.entity.DynamicObjectCollection
     */
    public static DynamicObjectCollection queryProjectDetailColl(List<Long> collectEntryIdList){
        // Keeps only detail rows whose collect-result entry id is among the given ids.
        QFilter qFilter = new QFilter(DmwProjectdetail.E_collectresultentry_id,"in",collectEntryIdList);

        // The ids are inlined into a raw SQL sub-select of the report organisations for those
        // entries, so the list must be non-empty.
        StringBuilder useRangeSQL = new StringBuilder();
        useRangeSQL.append(" SELECT FREPORTORGID FROM ").append("T_DMW_COLLECTRESULTENTRY")
                .append(" WHERE FENTRYID IN (").append(StringUtil.join(collectEntryIdList.toArray(),",")).append(')');

		// Also requires the detail's report organisation to be one of those returned by the
		// sub-select.
		QFilter orgFilter = QFilter.sqlExpress(DmwProjectdetail.EF_reportorgid2_Q, "in",useRangeSQL.toString());
		qFilter.and(orgFilter);
        String selectors = String.join(",", DmwProjectdetail.E_collectresultentry_id, DmwProjectdetail.EF_datastatus_Q);

        return QueryServiceHelper.query("dmw_projectdetail", selectors, qFilter.toArray());
    }

	/**
	* @description  设置项目分录导入状态为导入中
	* @param entryId 导入结果分录ID
	* @param collectId 上级分录ID
	* @return void
	*/
	public static void setDataStatusToImporting(long entryId, long collectId) {
		// Matches the row by both its parent entry (FMENTRYID) and its own id (FENTRYID), and
		// records the current user and time as importer and import date.
		String updateSql =
				"UPDATE T_DMW_IMPORTRESULTENTRY SET FDATASTATUS=?,FIMPORTORID=?,FIMPORTDATE=? WHERE FMENTRYID=? AND FENTRYID=?;";
		// Parameter order must follow the placeholders: status, user, date, parent id, entry id.
		List<Object> list = new ArrayList<>(5);
		list.add("3");
		list.add(UserServiceHelper.getCurrentUserId());
		list.add(KDDateUtils.now());
		list.add(collectId);
		list.add(entryId);

		List<Object[]> paramsList = new ArrayList<>(1);
		paramsList.add(list.toArray());
		// Runs as a batch of one parameter set against the imsc route.
		DB.executeBatch(DBRoute.of("imsc"), updateSql, paramsList);
	}

	/**
	* @description 根据任务ID，获取收集任务的导入失败信息
	* @param taskId 收集任务ID
	* @return java.lang.String
	*/
	public static String getErrorMsgByTaskId(long taskId){
		// A zero task id means there is no task, so no error text is produced.
		if (taskId == 0L){
			return "";
		}
		StringBuilder errorInfo = new StringBuilder();
		// When the task cannot be found the result is an empty string.
		DynamicObject taskDynObj = MultiImpTaskHelper.getTaskById(taskId);
		if (taskDynObj != null) {
			DynamicObjectCollection entryColl = taskDynObj.getDynamicObjectCollection(
					"entryentity");
			// Each entry with a failure reason adds one line naming its bill entity. Lines are
			// separated by newlines, and a period is added when missing.
			for (DynamicObject entryDynObj : entryColl) {
				String errorMsg = entryDynObj.getString(
						"failreason");
				if (StringUtil.isNotEmpty(errorMsg)) {
					if (errorInfo.length() > 0){
						errorInfo.append('\n');
					}
					String msg = String.format(ResManager.loadKDString("%1$s导入失败，失败原因：%2$s","ProjectAllBaseUtil_13", "imsc-dmw-platform"),
							DynamicObjectUtils.getString(
                                    entryDynObj.getDynamicObject(
                                            "billentity"),
                                    "name"),errorMsg);
					errorInfo.append(StringUtil.addPeriodIfMissing(msg));
				}
			}
		}
		return errorInfo.toString();
	}

	/**
	 * Reads the "info" object in the log's JSON data and turns each value into an ImportLogger,
	 * whose string form becomes one line of the text.
	 */
	private static String getErrorMsgByLogDynObj(DynamicObject logDynObj) {
		StringBuilder errorInfo = new StringBuilder();
		long logId = logDynObj.getLong("id");
		// 获取导入结果
		String data = logDynObj.getString(
				"data");
		if (!StringUtils.isEmpty(data)) {
			JSONObject info = JSON.parseObject(data).getJSONObject(
					"info");
			for (Object value : info.values()) {
				ImportLogger importLogger = (ImportLogger) SerializationUtils.fromJsonString(
						value.toString(),
						ImportLogger.class);
				if (errorInfo.length() > 0){
					errorInfo.append('\n');
				}
				errorInfo.append(importLogger);
			}
		} else {
			// Empty log data produces an explanatory message that includes the log id, so the log
			// can be looked up by hand.
			String msg = String.format(ResManager.loadKDString("导入日志中数据为空，无法解析，请到单据列表界面查看导入结果进行确认，导入日志id：%s。","ProjectAllBaseUtil_14", "imsc-dmw-platform"),logId);
			if (errorInfo.length() > 0){
				errorInfo.append('\n');
			}
			errorInfo.append(msg);
		}
		return errorInfo.toString();
	}

	public static void updateDataCollectStatusByScheme(long entryId, long taskReportId, long taskId, String exeStatus){
		String errorInfo = getErrorMsgByTaskId(taskId);
		// Only an execution status of "C" counts as success ("5"); any other status, including
		// null, records failure ("4").
		String dataStatus = "4";
		if("C".equals(exeStatus)){
			dataStatus = "5";
		}
		// The task report id is stored in the log id column, and the error file is left empty.
		updateCollectDataEntry(entryId,taskReportId,errorInfo,"",dataStatus);
	}

	/**
	 * @description 记录收集状态到表体
	 * @param entryId 分录ID
	 * @param logId   导入日志ID
	 * @param errorInfo 错误错误信息
	 * @return void
	 */
	public static void updateDataCollectStatusByStandard(long entryId, long logId,StringBuilder errorInfo) {
		// The error text is appended to the caller's builder, so the caller can read the same text
		// afterwards.
		DynamicObject logDynObj = QueryServiceHelperUtils.queryOne("bos_importlog",
                "id,importstatus,data,total,failed", new QFilter("id", "=", logId).toArray());
		boolean isSuccess = true;
		String errFile = " ";
		//判断导入结果
		if (logDynObj == null) {
			String msg = String.format(ResManager.loadKDString("导入日志未成功查询到，请到单据列表界面查看导入结果进行确认，导入日志id：%s。","ProjectAllBaseUtil_15", "imsc-dmw-platform"),logId);
			errorInfo.append(msg);
			isSuccess = false;
		} else {
			errorInfo.append(getErrorMsgByLogDynObj(logDynObj));
			// 获取导入结果
			String data = logDynObj.getString(
					"data");
			// Parses the same data again to judge the result. Empty data leaves isSuccess true.
			if (!StringUtils.isEmpty(data)) {
				JSONObject info = JSON.parseObject(data).getJSONObject(
						"info");
				for (Object value : info.values()) {
					ImportLogger importLogger = (ImportLogger) SerializationUtils.fromJsonString(
							value.toString(),
							ImportLogger.class);
					// Each logger overwrites errFile, so the last one read wins; a missing file is
					// stored as a single space.
					errFile = importLogger.getErrFile() == null ? " " : importLogger.getErrFile();
					// 只要没有失败的数据且总数大于0，则收集成功
					if (importLogger.getFailed() > 0 || importLogger.getTotal() <= 0) {
						isSuccess = false;
					}
				}
			}
		}
		String dataStatus = "4";
		if (isSuccess) {
			dataStatus = "5";
		}
		//保存收集状态
		updateCollectDataEntry(entryId,logId,errorInfo.toString(),errFile,dataStatus);
	}

    /**
    * @description  更新收集结果的状态和原因
    * @param entryId 表体ID
    * @param logId 采集日志ID
    * @param errorInfo 错误信息
    * @param  errFile 错误文件
    * @param dataStatus 导入结果标记
    * @return void
    */
    private static void updateCollectDataEntry(long entryId,long logId,String errorInfo,String errFile,String dataStatus){
		// Matches by entry id only, unlike setDataStatusToImporting, which also checks the parent
		// id.
		String updateSql = "UPDATE T_DMW_IMPORTRESULTENTRY SET FDATASTATUS=?,FERRORMSG=?,FERRORFILE=?,FLOGID=? WHERE FENTRYID=?";
		List<Object> list = new ArrayList<>(6);
		list.add(dataStatus);
		// Error text is cut to its first 2000 characters; a 2500-character message keeps
		// characters 0 to 1999. errorInfo must be non-null.
		String errorMsg = errorInfo.length() > 2000?errorInfo.substring(0,2000):errorInfo;
		list.add(errorMsg);
		list.add(errFile);
		list.add(logId);
		list.add(entryId);

		List<Object[]> paramsList = new ArrayList<>(1);
		paramsList.add(list.toArray());
		DB.executeBatch(DBRoute.of("imsc"), updateSql, paramsList);
	}
}
