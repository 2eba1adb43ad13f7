/*
 * Validates import settings read from a form object with two rules. When mul_template_sheet_combo
 * names more than one sheet, sheet_rele_combo must be filled. When std_import_way is not "new",
 * std_import_rele must be filled. A failure throws a DmwImptException with code 500.
 */
package kd.imsc.dmw.helper.checker;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.errorcode.DmwImptException;

public class ImportFieldMidChecker implements IDataChecker<DynamicObject>{

    private static final Log logger = LogFactory.getLog(ImportFieldMidChecker.class);

    @Override
    public void dataCheck(DynamicObject dynamicObject) throws DmwImptException {
        logger.info("导入方式中置检查器开始检查");
        if (dynamicObject == null) {
            throw new DmwImptException(
                    ResManager.loadKDString("数据传入异常。", "ImportFieldMidChecker_0", "imsc-dmw-platform", new Object[0]), 500);
        }
        String appointSheet=dynamicObject.getString("mul_template_sheet_combo");
        String sheetReel=dynamicObject.getString("sheet_rele_combo");
        // One leading comma is removed before splitting, so ",S1,S2" becomes two sheets and fails
        // without sheet_rele_combo, while ",S1" is one sheet and passes.
        if(!StringUtils.isEmpty(appointSheet) && StringUtils.isEmpty(sheetReel)){
            if(appointSheet.startsWith(",")){
                appointSheet = appointSheet.replaceFirst(",","");
            }
            String []sheets=appointSheet.split(",");
            if(sheets.length>1){
                throw new DmwImptException(
                        ResManager.loadKDString("指定多页签时，【多Sheet页关联识别的唯一值】必录。", "ImportFieldMidChecker_1", "imsc-dmw-platform", new Object[0]), 500);
            }
        }
        String importWay=dynamicObject.getString("std_import_way");
        String importReel=dynamicObject.getString("std_import_rele");
        // Any value other than "new", including an empty one, requires std_import_rele.
        if(!("new".equals(importWay)) && StringUtils.isEmpty(importReel)){
            throw new DmwImptException(
                    ResManager.loadKDString("导入方式包含更新已有数据时，“数据替换规则的唯一值”必录。", "ImportFieldMidChecker_2", "imsc-dmw-platform", new Object[0]), 500);
        }
    }
}
