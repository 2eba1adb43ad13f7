package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's operation service: runs an operation by key on data entities of an
 * entity. It reads the entity's metadata ("operations": {key: {"plugins": [...], "validators":
 * [...]}}), creates its operation plug-ins (onAddValidators), runs the validators of the metadata
 * and those the plug-ins added, and on the entities no error was added for does the operation:
 * save, delete, submit (status B), audit (C), unsubmit (A), unaudit (B), enable / disable
 * (enable 1 / 0); any other key does nothing but run the plug-ins. Then the plug-ins'
 * endOperationTransaction runs. Errors and warnings go into the returned OperationResult; an
 * exception while doing the operation becomes its message and an error.
 */
public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** Loads the entities by primary key and runs the operation on them. */
    public static OperationResult executeOperate(String operateKey, String entityNumber, Object[] pkIds,
        OperateOption option) {
        DynamicObject[] data = BusinessDataServiceHelper.load(pkIds,
            EntityMetadataCache.getDataEntityType(entityNumber));
        return executeOperate(operateKey, entityNumber, data, option);
    }

    public static OperationResult executeOperate(String operateKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult(operateKey);
        JSONObject operation = operationMeta(entityNumber, operateKey);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : names(operation, "plugins")) {
            AbstractOperationServicePlugIn plugin = newInstance(className);
            plugin.initialize(entityNumber, operateKey, opt, result);
            plugins.add(plugin);
        }
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs();
        for (String className : names(operation, "validators")) {
            addArgs.addValidator(newInstance(className));
        }
        // Of the plug-in events, only onAddValidators and endOperationTransaction run here; the
        // platform also calls onPreparePropertys, beforeExecuteOperationTransaction,
        // beginOperationTransaction and afterExecuteOperationTransaction.
        plugins.forEach(p -> p.onAddValidators(addArgs));

        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        for (AbstractValidator validator : addArgs.getValidators()) {
            validator.initialize(entityNumber, operateKey, opt, extended, result);
            validator.preparePropertys();
            validator.validate();
        }

        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed(result, i)) {
                valid.add(dataEntities[i]);
            }
        }
        if (valid.isEmpty() && dataEntities.length > 0) {
            return result;
        }
        DynamicObject[] done = valid.toArray(new DynamicObject[0]);
        // No transaction wraps perform and endOperationTransaction, so rows already written stay
        // written if a plug-in throws afterwards, whereas the platform rolls the operation back.
        try {
            perform(operateKey, entityNumber, done);
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operateKey, done);
            plugins.forEach(p -> p.endOperationTransaction(endArgs));
        } catch (RuntimeException e) {
            OperateErrorInfo info = new OperateErrorInfo("operateError", ErrorLevel.Error, null);
            info.setMessage(e.getMessage());
            result.addErrorInfo(info);
            result.setMessage(e.getMessage());
            return result;
        }
        for (DynamicObject dataEntity : done) {
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        return result;
    }

    /** Whether an error is about the data entity at that index (or about none in particular). */
    private static boolean failed(OperationResult result, int index) {
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            int about = info instanceof OperateErrorInfo ? ((OperateErrorInfo) info).getDataEntityIndex() : -1;
            if (info.getLevel().isError() && (about < 0 || about == index)) {
                return true;
            }
        }
        return false;
    }

    private static void perform(String operateKey, String entityNumber, DynamicObject[] dataEntities) {
        switch (operateKey) {
            case "save":
                SaveServiceHelper.save(dataEntities);
                break;
            case "delete":
                Object[] pks = new Object[dataEntities.length];
                for (int i = 0; i < pks.length; i++) {
                    pks[i] = dataEntities[i].getPkValue();
                }
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityNumber), pks);
                break;
            case "submit":
            case "unaudit":
                setAndSave(dataEntities, "status", "B");
                break;
            case "audit":
                setAndSave(dataEntities, "status", "C");
                break;
            case "unsubmit":
                setAndSave(dataEntities, "status", "A");
                break;
            case "enable":
                setAndSave(dataEntities, "enable", "1");
                break;
            case "disable":
                setAndSave(dataEntities, "enable", "0");
                break;
            default:
                break;
        }
    }

    private static void setAndSave(DynamicObject[] dataEntities, String field, Object value) {
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.containsProperty(field)) {
                dataEntity.set(field, value);
            }
        }
        SaveServiceHelper.save(dataEntities);
    }

    private static JSONObject operationMeta(String entityNumber, String operateKey) {
        JSONObject meta = EntityMetadataCache.getMetadataJson(entityNumber);
        JSONObject operations = meta == null ? null : meta.getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(operateKey);
    }

    private static List<String> names(JSONObject operation, String key) {
        JSONArray array = operation == null ? null : operation.getJSONArray(key);
        return array == null ? new ArrayList<>() : array.toJavaList(String.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
