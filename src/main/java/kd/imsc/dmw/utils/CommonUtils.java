/*
 * Static helpers used around form and operation code: they build SQL IN fragments and read typed
 * custom parameters from a form's show parameter. They also assemble OperateOption variable sets,
 * turn OperationResult error infos into text or per-record messages, test for emptiness broadly,
 * build a one-row attachment collection and look up a flag in the im_invdbparam table. The methods
 * share no state apart from the logger. isNull is the common emptiness check several of the others
 * rely on, and the three buildOperationResultMessage overloads chain from an array down to a
 * single key.
 */
package kd.imsc.dmw.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

public class CommonUtils {

    /**
     * Only checkParams writes to it, when the parameter query throws.
     */
    private static Log logger = LogFactory.getLog(CommonUtils.class);

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private CommonUtils() {
    }


    /**
     * 获取 sql in ()
     */
    public static String getSqlInStr(int size) {
        // Builds a parenthesised list with one placeholder per value to bind: size 3 yields "
        // (?,?,?)". The closing parenthesis is written only with the last placeholder, so size 0
        // returns just " (" and callers need a size of at least 1.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(" (");
        for (int i = 0; i < size; i++) {
            if (i == size - 1) {
                strBuilder.append("?)");
                continue;
            }
            strBuilder.append("?,");
        }
        return strBuilder.toString();
    }

    /**
     * 获取 sql in ()
     */
    public static String getSqlInStr(String[] sqlParams) {
        // Joins the values as quoted literals without surrounding parentheses, e.g. {"a","o'k"}
        // gives 'a','o''k'; an empty array gives an empty string.
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < sqlParams.length; i++) {
            if (i == sqlParams.length - 1) {
                strBuilder.append("'").append(escapeLiteral(sqlParams[i])).append("'");
                continue;
            }
            strBuilder.append("'").append(escapeLiteral(sqlParams[i])).append("',");
        }
        return strBuilder.toString();
    }

    private static String escapeLiteral(String value) {
        // Doubles each single quote so the value stays inside its literal; a null value becomes
        // the text null through String.valueOf.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * @Description 获取boolean类型自定义参数
     */
    public static boolean getBooleanCustomParamValue(IFormView formView, String key) {

        Object obj = getCustomParamValue(formView, key);
        // Only a real Boolean counts; a String "true" or a missing key gives false.
        if (obj instanceof Boolean) {
            return Boolean.parseBoolean(obj.toString());
        } else {
            return false;
        }
    }

    /**
     * @Description 获取Long类型自定义参数
     */
    public static long getLongCustomParamValue(IFormView formView, String key) {
        Object obj = getCustomParamValue(formView, key);
        // A missing key, null or empty string gives 0; any other value is parsed from its
        // toString, and non-numeric text throws NumberFormatException.
        if (isNull(obj)) {
            return 0L;
        } else {
            return Long.parseLong(obj.toString());
        }
    }

    /**
     * @Description 获取String类型自定义参数
     */
    public static String getStringCustomParamValue(IFormView formView, String key) {
        Object obj = getCustomParamValue(formView, key);
        // Missing, null and empty values all come back as an empty string, never null.
        if (isNull(obj)) {
            return "";
        } else {
            return obj.toString();
        }
    }

    /*获取自定义参数值*/
    public static Object getCustomParamValue(IFormView formView, String key) {
        // A null or empty map or an absent key gives null, so a key stored with a null value reads
        // the same as a missing one.
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        if (!isNull(customParams)) {
            if (customParams.containsKey(key)) {
                return customParams.get(key);
            }
        }
        return null;
    }

    /**
     * 互斥操作的option
     *
     * @param strictValidation 是否严格校验
     */
    public static OperateOption getMutexOperateOption(boolean strictValidation) {
        // Differs from getOperateOptionByParam in two variables: ignoreValidation is false here
        // and ishasright is always true. Warnings and interaction are ignored and WF is false in
        // both.
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(strictValidation));
        saveOption.setVariableValue("ignoreValidation", String.valueOf(false));
        saveOption.setVariableValue("ishasright", String.valueOf(true));
        saveOption.setVariableValue("WF", "false");
        return saveOption;
    }

    /**
     * 操作的option
     *
     * @param strictValidation 是否校验
     */
    public static OperateOption getOperateOption(boolean strictValidation) {

        // Same as the two-argument overload with hasRight set to true.
        return getOperateOptionByParam(strictValidation, true);
    }

    /**
     * 操作的option
     *
     * @param strictValidation 是否校验
     */
    public static OperateOption getOperateOption(boolean strictValidation, boolean hasRight) {
        return getOperateOptionByParam(strictValidation, hasRight);
    }

    private static OperateOption getOperateOptionByParam(boolean strictValidation, boolean hasRight) {
        // ignoreValidation is true here, unlike in getMutexOperateOption; strictvalidation and
        // ishasright carry the arguments as text.
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(strictValidation));
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        saveOption.setVariableValue("ishasright", String.valueOf(hasRight));
        saveOption.setVariableValue("WF", "false");
        return saveOption;
    }


    /**
     * @param optResult 操作结果
     * @return 错误信息
     * @Description 获取操作结果错误信息
     */
    public static String getErrDetail(OperationResult optResult) {

        // Result message first, then each error or validation message, each ending in a newline;
        // null or empty messages are skipped, so a result with no messages gives an empty string.
        StringBuilder errDetail = new StringBuilder();

        if (!CommonUtils.isNull(optResult.getMessage())) {
            errDetail.append(optResult.getMessage()).append("\n");
        }

        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            if (!CommonUtils.isNull(errInfo.getMessage())) {
                errDetail.append(errInfo.getMessage()).append("\n");
            }
        }
        return errDetail.toString();
    }


    /**
     * @param operationResult  总体操作结果
     * @param optResult        当前操作的操作结果
     * @param billDynObjList   要进行操作的单据DynamicObject对象
     * @return 操作成功的Dy
     * @Description 获取当次操作成功的单据的动态对象
     */
    public static List<DynamicObject> getOperateSuccessDynObjList(OperationResult operationResult,
                                                                  OperationResult optResult, List<DynamicObject> billDynObjList) {
        // A null or empty list, or a null optResult, returns the input unchanged and merges
        // nothing into operationResult.
        if (CommonUtils.isNull(billDynObjList) || optResult == null) {
            return billDynObjList;
        }
        // Merging happens before filtering, so operationResult gathers the errors of every call;
        // it must be non-null on this path.
        operationResult.mergeOperateResult(optResult);

        // Any error info's key marks its record as failed. E.g. records with keys 1, 2 and 3 and
        // an error on 2 leave records 1 and 3.
        List<Object> faileBillIdList = optResult.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getPkValue)
                .collect(Collectors.toList());

        return billDynObjList.stream()
                .filter(obj -> !faileBillIdList.contains(obj.getPkValue()))
                .collect(Collectors.toList());
    }

    /**
     * @return 是否为空
     * @Description 判断是否为空
     */
    public static boolean isNull(Object o) {
        // Counts null and any empty string, StringBuffer, collection, object or int array, or map
        // as empty. A string of spaces is not empty, and other types count as empty only when
        // null.
        return o == null
                || (o instanceof String && (((String) o).length() == 0))
                || (o instanceof StringBuffer && (((StringBuffer) o).length() == 0))
                || (o instanceof List && ((List<?>) o).isEmpty())
                || (o instanceof Collection && ((Collection<?>) o).isEmpty())
                || (o instanceof Object[] && (((Object[]) o).length == 0))
                || (o instanceof int[] && (((int[]) o).length == 0))
                || (o instanceof Map && (((Map<?, ?>) o).size() == 0))
                || (o instanceof DynamicObjectCollection && (((DynamicObjectCollection) o).isEmpty())
                || (o instanceof DynamicObject[] && (((DynamicObject[]) o).length == 0)));
    }

    /**
     * 通用创建通用字段（基础资料控件和基础资料附件字段）
     *
     * @param fbasedataId 内码
     */
    public static MulBasedataDynamicObjectCollection createAttachmentField(DynamicObjectType dynamicObjectType, long fbasedataId) {

        //新建附件实体
        MulBasedataDynamicObjectCollection fileList = new MulBasedataDynamicObjectCollection();
        // The type must define FPKID, fbasedataid and fbasedataid_id. The row gets a newly
        // generated long key and the same basedata id in both the plain and _id properties, and it
        // is the only element of the returned collection.
        DynamicObject dyFile = new DynamicObject(dynamicObjectType);//附件对象

        //主键
        dyFile.set("FPKID", ID.genLongId());

        //设置fbasedataid
        dyFile.set("fbasedataid", fbasedataId);
        dyFile.set("fbasedataid_id", fbasedataId);
        fileList.add(dyFile);
        return fileList;
    }

    /**
     * 根据操作结果构造每个数据操作的错误消息
     */
    public static List<String> buildOperationResultMessage(OperationResult result, DynamicObject[] dataEntitys) {
        // Starts empty, so a null result or a null or empty array gives an empty list rather than
        // null.
        List<String> opMessages = new ArrayList<>(0);
        if ((result != null) && (dataEntitys != null) && (dataEntitys.length > 0)) {
            int batchSize = dataEntitys.length;
            opMessages = new ArrayList<>(batchSize);
            List<Object> successPkIds = result.getSuccessPkIds();
            // When the result succeeded and reports at least as many success keys as records,
            // every record gets an empty message without checking keys one by one.
            if (result.isSuccess() && (successPkIds.size() >= batchSize)) {
                for (int i = 0; i < batchSize; i++) {
                    opMessages.add("");
                }
            } else {
                // Otherwise messages follow the array order: empty for keys in the success list,
                // else the joined error text for that key.
                for (DynamicObject dataEntity : dataEntitys) {
                    if (successPkIds.contains(dataEntity.getPkValue())) {
                        opMessages.add("");
                    } else {
                        opMessages.add(buildOperationResultMessage(result, dataEntity));
                    }
                }
            }
        }
        return opMessages;
    }

    /**
     * 获取指定动态对象的操作结果
     *
     * @param result 操作结果
     * @param entity 指定动态对象
     * @return 操作结果消息
     */
    public static String buildOperationResultMessage(OperationResult result, DynamicObject entity) {
        return buildOperationResultMessage(result, entity.getPkValue());
    }

    /**
     * 获取指定ID的操作结果
     *
     * @param result  操作结果
     * @param pkValue 指定ID
     * @return 操作结果消息
     */
    public static String buildOperationResultMessage(OperationResult result, Object pkValue) {
        List<String> errorMessages = null;
        // A null result or key gives null rather than an empty string.
        if ((result != null) && (pkValue != null)) {
            errorMessages = new ArrayList<>(5);
            int seq = 1;
            for (IOperateInfo operateInfo : result.getAllErrorOrValidateInfo()) {
                // Infos without a key match every record, so a whole-batch error shows under each
                // one. Matches are numbered in the order met, e.g. two give "1. msgA;2. msgB".
                if ((operateInfo.getPkValue() == null) || operateInfo.getPkValue().equals(pkValue)) {
                    errorMessages.add(seq++ + ". " + operateInfo.getMessage());
                }
            }
            // With no matching info the overall result message is used instead, which may itself
            // be null.
            if (CollectionUtils.isEmpty(errorMessages)) {
                errorMessages.add(result.getMessage());
            }
        }
        return errorMessages == null ? null : String.join(";", errorMessages);
    }


    /**
     * @Description 查询参数表中指定key的值是否为1
     */
    public static boolean checkParams(String key) {
        try {
            // 执行查询的逻辑
            QFilter qFilter = new QFilter("key", "=", key);
            qFilter.and("value", "=", "1");
            boolean exists =
                    QueryServiceHelper.exists("im_invdbparam", qFilter.toArray());
            return exists;
        } catch (Exception e) {
            // Any failure of the query counts as not set, so the caller sees false rather than an
            // exception.
            logger.error("checkParams do error,", e);
            return false;
        }
    }
}
