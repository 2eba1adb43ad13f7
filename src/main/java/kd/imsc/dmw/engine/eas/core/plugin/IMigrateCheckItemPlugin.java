package kd.imsc.dmw.engine.eas.core.plugin;

import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * A check item's plug-in: named by class in the check item's plugin field, created with its
 * no-argument constructor, once per run.
 */
public interface IMigrateCheckItemPlugin {

    /**
     * 执行检查
     *
     * @param param 数据源链接与检查参数
     * @return 检查结果
     */
    CheckItemLog doExecute(CheckItemPluginParam param);
}
