/*
 * Standard-import handler for sub-packages delivered as a .zip or an .xlsx file. It first runs the
 * base checks and then adds a file-type check. installPacket uploads the package file through
 * StdImportHelper.handleSimpleExcelIntoFileService. It then passes the first uploaded entry, the
 * form id, the page type and an options map to StdImportHelper.batchExecuteExcelImport, whose
 * result it returns directly. Upload failures and empty upload results are returned as error
 * results rather than thrown.
 */
package kd.imsc.dmw.engine.multiimport.install;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.multiimport.helper.StdImportHelper;
import kd.imsc.dmw.engine.multiimport.model.SubDataCheckResult;
import kd.imsc.dmw.engine.multiimport.model.SubDataConfigureInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.utils.FileUtils;

/**
 * 标准导入处理类
 */
public class StdImportHandlerImpl extends AbstractSubDataImportHandler {
    private static final Log logger = LogFactory.getLog(StdImportHandlerImpl.class);
    /**
     * The suffix is matched with String.endsWith, so the match is case-sensitive.
     */
    private static final String XLXS = ".xlsx";

    @Override
    public SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo) {
        // Base failures are returned untouched, and the format check runs only after they pass, so
        // configInfo is non-null below.
        SubDataCheckResult checkResult = super.checkSubDataPackageFile(configInfo);
        if (!checkResult.isSuccess()) {
            return checkResult;
        } else {
            logger.info("开始Excel格式数据包 {} 特定检查!", configInfo.getFileName());
            // The file is accepted when the zip check passes or the name ends in ".xlsx". For
            // example, "data.xlsx" passes and "data.xls" fails.
            if (!FileUtils.isFileZipFormatWithFileName(configInfo.getFileName()) && !configInfo.getFileName().endsWith(XLXS)) {
                checkResult.setFail(String.format(ResManager.loadKDString("子数据包%1$s文件格式异常，文件格式只允许.zip或.xlsx格式。", "StdImportHandlerImpl_0", "imsc-dmw-platform", new Object[0]), configInfo.getFileName()));
                return checkResult;
            } else {
                checkResult.setSuccess(true);
                return checkResult;
            }
        }
    }

    @Override
    public SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, boolean waitResult) {
        SubDataInstallResult installResult = new SubDataInstallResult(configInfo.getFileName());
        // Install info is read without a null check. Reached through executeImport, the base check
        // has already ensured it is present.
        SubDataInstallInfo installInfo = configInfo.getInstallInfo();
        //1.获取子数据包安装页面标识
        String formId = installInfo.getFormId();
        List<Map<String, String>> fileInfoList = null;
        try {
            fileInfoList = this.uploadExcelsIntoFileService(configInfo.getFileName(), configInfo.getFileDirectory(), installInfo);
            logger.info("Upload std excel result {}", JSON.toJSONString(fileInfoList));
        } catch (DmwImptException e) {
            installResult.setSuccess(false);
            installResult.setError(e.getMessage());
            return installResult;
        }
        if (fileInfoList != null && !fileInfoList.isEmpty()) {
            // Import options: the key fields and import type come from the install config, and
            // OverrideEntry is always "true".
            Map<String, String> excelMap = new HashMap<>(4);
            excelMap.put("KeyFields", installInfo.getKeyFields());
            excelMap.put("OverrideEntry", String.valueOf(true));
            excelMap.put("Type", installInfo.getDataImportType());
            String pageType = StdImportHelper.getPageTypeWithFormId(installInfo.getFormId());
            // Only the first uploaded entry is imported, even if the list holds several.
            return StdImportHelper.batchExecuteExcelImport(fileInfoList.get(0), formId, pageType, excelMap, waitResult);
        } else {
            // A null or empty upload list gives an error result instead of an import.
            installResult.setError(ResManager.loadKDString("系统标准导入失败，子包上传临时文件异常。", "StdImportHandlerImpl_1", "imsc-dmw-platform", new Object[0]));
            return installResult;
        }
    }

    /**
     * 处理Excel文件，这里处理的主要内容是处理用户上传的数据包文件，将数据包文件上传到文件服务器。
     *
     * @param fileName    数据包文件名
     * @param filePath    数据包存放文件夹路径
     * @param installInfo 安装配置信息
     * @return 上传后的文件信息列表
     * @throws DmwImptException 上传失败时抛出
     */
    private List<Map<String, String>> uploadExcelsIntoFileService(String fileName, String filePath, SubDataInstallInfo installInfo) throws DmwImptException {
        // The file path is joined from the directory and the name in the same way as the base
        // check, so it points at the file that check verified.
        return StdImportHelper.handleSimpleExcelIntoFileService(new File(filePath + File.separator + fileName), installInfo.getFormId());
    }
}
