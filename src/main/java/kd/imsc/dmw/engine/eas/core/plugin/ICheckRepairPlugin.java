package kd.imsc.dmw.engine.eas.core.plugin;

import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;

/**
 * A repair way's plug-in: fixes what its check item found, from that check's log.
 */
public interface ICheckRepairPlugin {

    /**
     * 执行修复
     *
     * @param param 数据源链接与检查日志
     * @return 修复结果
     */
    RepairResponse doExecute(RepairPluginParam param);
}
