/*
 * Exports a form's full standard import template as a streaming Excel workbook through the
 * platform export service. It resolves the form's app id through the BOS FormService and calls
 * doExportAction with fixed arguments. It then logs the time taken and returns the workbook. Every
 * failure, including an unsuccessful export, reaches the caller as DmwBizException.
 */
package kd.imsc.dmw.utils;

import java.net.URLEncoder;
import java.time.LocalDate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mservice.svc.expt.ExportServiceImpl;
import kd.bos.web.actions.export.ExportActionResult;
import kd.imsc.dmw.errorcode.DmwBizException;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 获取全量标准模板
 *
 */
public class StdTemplateHelper {

    private static final Log logger = LogFactory.getLog(StdTemplateHelper.class);

    private StdTemplateHelper() {
    }

    /**
     * 模板使用
     *
     * @param formId
     * @param targetName
     * @return
     * @throws DmwBizException
     */
    public static SXSSFWorkbook getStdImportTemplateStream(String formId, String targetName) throws DmwBizException {
        try {
            LocalDate now = LocalDate.now();
            ExportServiceImpl exportService = new ExportServiceImpl();
            // 参数1 固定值：dmw
            String type = "dmw";
            // 参数2 函数执行用户
            String exportId = "";
            // 参数3 模板id默认值 0
            String temId = "0";
            // 参数4 是否填充空列
            boolean fillParent = false;
            // 参数5 表单所属应用的AppId
            // 参数6 FormId
            // 参数7 模板文件名 targetName + 月日
            String fileName = URLEncoder.encode(targetName + "_" + String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth()) + ".xlsx", "UTF-8");

            // The file name is targetName, an underscore, then the two-digit month and day,
            // URL-encoded as UTF-8; a target of tmpl on 5 March gives tmpl_0305.xlsx. Timing
            // starts before the app-id lookup, so the logged duration covers both the lookup and
            // the export.
            long startTime = System.currentTimeMillis();
            String routeAppId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[]{formId});
            ExportActionResult exportActionResult = exportService.doExportAction(type, exportId, temId, fillParent, routeAppId, formId, fileName, null, null);
            logger.info("获取全量模板 耗时 {}ms", System.currentTimeMillis() - startTime);
            // This exception is thrown inside the try, so the catch below wraps it again. The
            // caller sees the second message, which contains this one as its text and keeps it as
            // the cause.
            if (exportActionResult == null || !exportActionResult.isSuccess()) {
                throw new DmwBizException(String.format(ResManager.loadKDString("全量%s标准模板获取失败。", "StdTemplateHelper_0", "imsc-dmw-platform", new Object[]{}), formId));
            }
            return exportActionResult.getWorkbook();
        } catch (Exception e) {
            logger.error(e);
            throw new DmwBizException(StringUtil.addPeriodIfMissing(
                    String.format(ResManager.loadKDString("全量%1$s标准模板获取失败,异常信息为 %2$s", "StdTemplateHelper_1", "imsc-dmw-platform", new Object[]{}), formId, e.getMessage())), e);
        }
    }
}
