package kd.imsc.dmw.engine.multiimport.install;

import kd.imsc.dmw.engine.multiimport.model.SubDataCheckResult;
import kd.imsc.dmw.engine.multiimport.model.SubDataConfigureInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * Imports one sub data package: checks the package file, then installs it into its form.
 */
public interface ISubDataImportHandler {

    /**
     * 检查子数据包文件
     *
     * @param configInfo 子包配置
     * @return 检查结果
     */
    SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo);

    /**
     * 安装子数据包
     *
     * @param configInfo 子包配置
     * @param waitResult 是否等待导入结束
     * @return 安装结果
     */
    SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, boolean waitResult);

    /**
     * 检查并安装子数据包
     *
     * @param configInfo 子包配置
     * @param waitResult 是否等待导入结束
     * @return 安装结果
     * @throws DmwImptException 检查不通过时抛出
     */
    SubDataInstallResult executeImport(SubDataConfigureInfo configInfo, boolean waitResult) throws DmwImptException;
}
