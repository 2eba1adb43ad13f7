/*
 * Checks that every required row of a field mapping has its value source filled in, and throws a
 * DmwImptException with code 500 otherwise.
 */
package kd.imsc.dmw.helper.checker;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.enums.SelectValueEnum;
import kd.imsc.dmw.errorcode.DmwImptException;

public class FieldMustMidChecker implements IDataChecker<DynamicObject>{

    private static final Log logger = LogFactory.getLog(FieldMustMidChecker.class);

    @Override
    public void dataCheck(DynamicObject dynamicObject) throws DmwImptException {
        logger.info("列名值重复或为空前置检查器开始检查");
        if (dynamicObject == null) {
            throw new DmwImptException(
                    ResManager.loadKDString("数据传入异常。", "FieldMustMidChecker_0", "imsc-dmw-platform", new Object[0]), 500);
        }
        // The mapping rows are held in the entryentity collection, and having no rows at all is an
        // error of its own.
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
        if (collection == null || collection.isEmpty()) {
            throw new DmwImptException(
                    ResManager.loadKDString("映射数据为空。", "FieldMustMidChecker_1", "imsc-dmw-platform", new Object[0]), 500);
        }
        // Every gap is counted, but one generic message is thrown, so the message does not say
        // which rows are incomplete.
        int needCount=0;
        for (DynamicObject dyObj : collection) {
            String need = dyObj.getString("stdfieldrequired");
            // Only rows whose stdfieldrequired is exactly "1" are checked, and a required row in
            // any value mode other than source field or formula is never counted.
            if(!"1".equals(need)){
                continue;
            }
            // 必录字段：按取值方式检查是否已选择来源字段或已设置公式
            if(SelectValueEnum.SOURCEFIELD.getValue().equals(dyObj.getString("selectvalue")) && StringUtils.isEmpty(dyObj.getString("sheetfield"))){
                    needCount++;
            }
            else if(SelectValueEnum.FORMULA.getValue().equals(dyObj.getString("selectvalue")) && StringUtils.isEmpty(dyObj.getString("formuladesc"))){
                    needCount++;
                }
            }
        if(needCount>0){
            throw new DmwImptException(
                    ResManager.loadKDString("存在必录字段未完成字段映射。", "FieldMustMidChecker_2", "imsc-dmw-platform", new Object[0]), 500);
        }

    }
}
