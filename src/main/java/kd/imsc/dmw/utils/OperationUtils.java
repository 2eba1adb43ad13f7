/*
 * Runs platform operations through OperationServiceHelper with a fixed OperateOption set, either
 * on in-memory DynamicObjects or on primary keys. Both DynamicObject overloads throw
 * DmwBizException when the result reports failure, building the message with getErrDetail. The id
 * overload hands the result back unchecked, so its caller must test isSuccess itself. Each call
 * creates its own option object, so nothing is shared between calls.
 */
package kd.imsc.dmw.utils;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imsc.dmw.errorcode.DmwBizException;

public class OperationUtils {

    /**
     * Wraps the single object in a one-element array. Unlike the collection overload, it sets only
     * the interaction and validation variables and leaves the permission and workflow variables
     * unset.
     */
    public static OperationResult OperateSingleDynamic(String operationKey, String entityNumber, DynamicObject dataEntities) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("ignoreValidation", String.valueOf(false));
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                operationKey,
                entityNumber,
                new DynamicObject[] { dataEntities }, option);
        if (!operationResult.isSuccess()) {
            // 获取操作错误详细信息
            String errMsg = getErrDetail(operationResult);
            throw new DmwBizException("OperationUtils.OperateSingleDynamic do operat error," + errMsg);
        }
        return operationResult;
    }

    /**
     * Returns the result even when the operation failed, so the caller decides how to react. An
     * empty set produces an empty id array.
     */
    public static OperationResult OperatebyId(String operationKey, String entityNumber, Set<Object> idSet) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(false));
        Object[] ids = idSet.toArray();
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
    }

    public static OperationResult OperateSingleDynamic(String operationKey, String entityNumber, Collection<DynamicObject> dataEntities) {
        OperateOption option = OperateOption.create();
        // 不弹交互提示框
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        // 有权限
        option.setVariableValue("ishasright", String.valueOf(true));
        // 不走工作流
        option.setVariableValue("WF", String.valueOf(false));
        // 不忽略校验
        option.setVariableValue("ignoreValidation", String.valueOf(false));
        DynamicObject[] objects = dataEntities.toArray(new DynamicObject[dataEntities.size()]);
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                operationKey,
                entityNumber,
                objects, option);
        if (!operationResult.isSuccess()) {
            // 获取操作错误详细信息
            String errMsg = getErrDetail(operationResult);
            throw new DmwBizException("OperationUtils.OperateSingleDynamic do operat error," + errMsg);
        }
        return operationResult;
    }

    /**
     * Appends the summary message and then every error or validation message in order, with no
     * separator. A summary S with infos A and B gives SAB, and a null summary is appended as the
     * text null.
     */
    public static String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }
}
