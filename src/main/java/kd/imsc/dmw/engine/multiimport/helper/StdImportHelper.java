/*
 * Runs the platform's standard Excel import without a user at the screen.
 * handleSimpleExcelIntoFileService uploads a local file on a shared thread pool and returns a
 * one-element list of url/fileName maps. One such map can be passed to batchExecuteExcelImport,
 * which builds the import page parameters and hands off to executeExcelImport. That method creates
 * an import log, opens the import page, starts the import service, and can wait for the log to
 * finish. It closes the page whenever a page id was obtained.
 */
package kd.imsc.dmw.engine.multiimport.helper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.engine.multiimport.install.FileUploadTask;
import kd.imsc.dmw.engine.multiimport.install.ImportParamAdapterProxy;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.utils.FileUtils;

/**
 * 简单的Excel导入
 */
public class StdImportHelper {
	/**
	 * One pool for all calls of this class; each upload runs on it as a FileUploadTask while the
	 * caller blocks on the result.
	 */
	private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool(StdImportHelper.class.getSimpleName(),
			8,16);
	private static final Log logger = LogFactory.getLog(StdImportHelper.class);

	public static final String FILE_NAME = "fileName";
	public static final String URL = "url";

	private StdImportHelper() {
		throw new IllegalStateException("Utility class");
	}

	public static List<Map<String, String>> handleSimpleExcelIntoFileService(File xlsxFile, String formId)
			throws DmwImptException {
		// A null or missing file fails with code 1001 before anything is submitted.
		if (xlsxFile == null || !xlsxFile.exists()) {
			throw new DmwImptException(ResManager.loadKDString("数据包文件不存在", "StdImportHelper_0", "imsc-dmw-platform"),
					1001);
		}
		List<Map<String, String>> fileInfoList = new ArrayList<>();
		String appId = (String)DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[]{formId});

		Future<String> uploadTask = threadPool.submit(new FileUploadTask(appId,formId, xlsxFile.getName(),xlsxFile));
		try {
			Map<String,String> fileInfo = new HashMap<>(2);
			// Blocks at most two minutes for the uploaded file's url; a timeout gets one message
			// and any other failure, including interruption or an error inside the task, gets
			// another, both with code 2002.
			fileInfo.put(URL, uploadTask.get(2, TimeUnit.MINUTES));
			fileInfo.put(FILE_NAME, xlsxFile.getName());
			fileInfoList.add(fileInfo);
		} catch (TimeoutException timeoutException) {
			throw new DmwImptException(ResManager.loadKDString("标准导入上传临时文件超时。", "StdImportHelper_1", "imsc-dmw-platform"),
					timeoutException, 2002);
		} catch (Exception e) {
			throw new DmwImptException(ResManager.loadKDString("标准导入上传临时文件异常。", "StdImportHelper_2", "imsc-dmw-platform"), e,
					2002);
		}
		return fileInfoList;
	}


	/**
	 * fileInfoList is a single map that must carry the URL and FILE_NAME keys written by
	 * handleSimpleExcelIntoFileService; a missing key passes null on.
	 */
	public static SubDataInstallResult batchExecuteExcelImport(Map<String, String> fileInfoList, String formId,
			String pageType, Map<String, String> excelParams, boolean waitResult) {

		SubDataInstallResult sumResult = new SubDataInstallResult(
				ResManager.loadKDString("批量导入结果", "StdImportHelper_3", "imsc-dmw-platform"));
		if (fileInfoList == null || fileInfoList.isEmpty()) {
			return sumResult.setError(ResManager.loadKDString("导入的内容为空", "StdImportHelper_4", "imsc-dmw-platform"));
		}



		// A null show parameter stops here with an error result, before any import log is created.
		FormShowParameter showParameter = ImportParamAdapterProxy.createFormShowParamForImport(formId, pageType,
				excelParams);
		if (showParameter == null) {
			return sumResult.setError(ResManager.loadKDString("创建导入跳转页面异常", "StdImportHelper_5", "imsc-dmw-platform"));
		}

		return executeExcelImport(fileInfoList.get(URL), fileInfoList.get(FILE_NAME), showParameter, waitResult);
	}

	private static SubDataInstallResult executeExcelImport(String fileUrl, String fileName,
			FormShowParameter showParameter, boolean waitResult) {
		SubDataInstallResult result = new SubDataInstallResult(fileName);

		// Form, service app and display name all come from the show parameter built by the
		// adapter, so this formId is used for the log, opening and closing.
		String formId = (String) showParameter.getCustomParam("BillFormId");
		String serviceAppId = (String) showParameter.getCustomParam("ServiceAppId");
		String entityDisplayName = (String) showParameter.getCustomParam("ListName");
		Object logId = StdImportLoggerHelper.createImportLog(entityDisplayName, formId);
		result.setLogId(logId);
		// 设置Excel地址和日志ID到自定义参数中
		showParameter.setCustomParam("Url", FileUtils.checkUrl(fileUrl));
		showParameter.setCustomParam("logId", logId);
		// 标记导入流程来源
		Map<String, String> customMap = new HashMap<>();
		customMap.put("importProcess", "imsc");
		showParameter.setCustomParam("customParamMap", customMap);

		String pageId = null;
		try {
			// 打开导入页面
			pageId = ImportParamAdapterProxy.openFormView(formId, showParameter);
			IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
			// A null view returns an error result after setting the import log's importstatus to 1
			// and saving it; the finally block still closes the page.
			if (view == null) {
				// 更新日志的导入状态
				DynamicObject logDy = BusinessDataServiceHelper.loadSingle(logId, "bos_importlog");
				if (logDy != null) {
					logDy.set("importstatus", 1);
					SaveServiceHelper.update(logDy);
				}
				return result.setError(ResManager.loadKDString("导入失败，可能是用户没有对应页面的权限，请尝试更换登录用户。",
						"StdImportHelper_6", "imsc-dmw-platform"));
			}

			DispatchServiceHelper.invokeBOSServiceByAppId(serviceAppId, "importService", "startImport",
					new Object[] { pageId, logId.toString() });
			// Without waiting, the result carries only the log id, and the finally block closes
			// the page right after startImport returns.
			if (!waitResult) {
				return result;
			}
			// An empty message from the wait means the log is parsed into result; otherwise the
			// message becomes the error.
			String msg = StdImportLoggerHelper.wait2ImportEnd(logId, formId, pageId);
			if (StringUtils.isEmpty(msg)) {
				StdImportLoggerHelper.parseExcelImportResult(logId, result);
			} else {
				result.setError(msg);
			}
		} catch (Exception e) {
			// Code 30001 sets the total to -1; every exception is logged and returned as an error
			// with its detail appended, never rethrown.
			if (e instanceof DmwImptException && ((DmwImptException) e).getCode() == 30001) {
				result.setTotal(-1);
			}
			logger.error("StdImportHelper->executeExcelImport:", e);
			return result.setError(ResManager.loadKDString("导入出现未知异常：", "StdImportHelper_7", "imsc-dmw-platform"))
					.append(FileUtils.getExceptionDetailInfo(e));
		} finally {
			// Runs on every path once a page id exists, including the early returns above.
			if (StringUtils.isNotEmpty(pageId)) {
				ImportParamAdapterProxy.closeFormView(formId, pageId);
			}
		}

		return result;
	}

	/**
	 * 获取表单对应的列表页面标识
	 *
	 * @param formId
	 * @return
	 */
	public static String getPageTypeWithFormId(String formId) {
		// An empty form id or a missing list form config both yield null.
		if (StringUtils.isEmpty(formId)) {
			return null;
		}
		FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
		if (formConfig == null) {
			return null;
		}
		return formConfig.getListFormId();
	}

}
