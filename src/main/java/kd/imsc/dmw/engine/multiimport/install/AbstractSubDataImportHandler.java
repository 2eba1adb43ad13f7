/*
 * Base import handler that validates a sub-package's configuration and then hands installation to
 * the subclass. checkSubDataPackageFile runs every check in turn and joins their messages into a
 * single failure text, so one call reports all problems together. executeImport calls the possibly
 * overridden check through this. It throws on failure, and only on success calls the subclass's
 * installPacket.
 */
package kd.imsc.dmw.engine.multiimport.install;

import java.io.File;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.multiimport.model.SubDataCheckResult;
import kd.imsc.dmw.engine.multiimport.model.SubDataConfigureInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 子数据包导入处理类
 */
public abstract class AbstractSubDataImportHandler implements ISubDataImportHandler {
    private static final Log logger = LogFactory.getLog(AbstractSubDataImportHandler.class);

    @Override
    public SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo) {
        SubDataCheckResult checkResult = new SubDataCheckResult();
        // Messages are appended rather than returned early, so several problems are reported in
        // one failure text.
        StringBuilder errorMsg = new StringBuilder();
        //1.检查配置信息是否完整
        if (configInfo == null) {
            errorMsg.append(ResManager.loadKDString("子包配置信息为空。", "AbstractSubDataImportHandler_0", "imsc-dmw-platform", new Object[0]));
        } else {
            //2.执行各项基础检查（数据包存放路径是否存在、数据包文件是否存在、安装配置是否完整）
            logger.info("开始数据包{}基础检查，数据包存放文件夹路径为{}", configInfo.getFileName(), configInfo.getFileDirectory());
            if (StringUtils.isEmpty(configInfo.getFileName())) {
                errorMsg.append(ResManager.loadKDString("子包文件名为空。", "AbstractSubDataImportHandler_1", "imsc-dmw-platform", new Object[0]));
            }
            if (!FileUtils.isFileExistWithFilePath(configInfo.getFileDirectory())) {
                errorMsg.append(String.format(ResManager.loadKDString("子数据包“%1$s”文件存放路径为空或不存在。", "AbstractSubDataImportHandler_2", "imsc-dmw-platform", new Object[0]), configInfo.getFileName()));
            }
            // The full path is built even if the directory check failed. In that case this check
            // fails too and adds a second message.
            String subFilePath = configInfo.getFileDirectory() + File.separator + configInfo.getFileName();
            if (!FileUtils.isFileExistWithFilePath(subFilePath)) {
                errorMsg.append(String.format(ResManager.loadKDString("子数据包%1$s文件文件不存在。", "AbstractSubDataImportHandler_3", "imsc-dmw-platform", new Object[0]), subFilePath));
            }
            if (configInfo.getInstallInfo() == null) {
                errorMsg.append(String.format(ResManager.loadKDString("子数据包“%1$s”无安装具体配置文件。", "AbstractSubDataImportHandler_4", "imsc-dmw-platform", new Object[0]), configInfo.getFileName()));
            }
            SubDataInstallInfo installInfo = configInfo.getInstallInfo();
            // The form id is only checked when install info exists, which avoids a null
            // dereference after the previous check.
            if (installInfo != null && StringUtils.isEmpty(installInfo.getFormId())) {
                errorMsg.append(String.format(ResManager.loadKDString("子数据包%1$s无安装到指定页面单据标识当中。", "AbstractSubDataImportHandler_5", "imsc-dmw-platform", new Object[0]), configInfo.getFileName()));
            }
        }
        //3.封装错误信息并返回检查结果
        if (StringUtil.isEmpty(errorMsg.toString())) {
            checkResult.setSuccess(true);
        } else {
            // The result is marked successful only when no message was appended.
            checkResult.setFail(errorMsg.toString());
        }
        return checkResult;
    }

    /**
     * A failed check throws with code 404 and the joined messages, and installPacket is not
     * called. The checks guarantee non-null install info and a form id before installation.
     */
    public SubDataInstallResult executeImport(SubDataConfigureInfo configInfo, boolean waitResult) throws DmwImptException {
        //1.检查子数据包是否满足导入条件，若不满足抛异常结束
        SubDataCheckResult subDataCheckResult = this.checkSubDataPackageFile(configInfo);
        if (!subDataCheckResult.isSuccess()) {
            throw new DmwImptException(subDataCheckResult.getErrorMsg(), 404);
        }
        //2.按照子包类型进行子包导入
        return this.installPacket(configInfo, waitResult);
    }
}
