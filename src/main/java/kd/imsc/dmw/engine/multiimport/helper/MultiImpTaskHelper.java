/*
 * Static-only access to the scheme import task; the private constructor keeps the class from being
 * instantiated.
 */
package kd.imsc.dmw.engine.multiimport.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the tasks of a scheme import (dmw_multiimptask): per data package an entry with its bill
 * (billentity) and failure reason (failreason).
 */
public class MultiImpTaskHelper {

    private MultiImpTaskHelper() {
    }

    /**
     * 根据ID获取导入任务
     *
     * @param taskId 任务ID
     * @return 导入任务，不存在时为null
     */
    public static DynamicObject getTaskById(long taskId) {
        // Loads by primary key from the dmw_multiimptask entity in a single call.
        return BusinessDataServiceHelper.loadSingle(taskId, "dmw_multiimptask");
    }
}
