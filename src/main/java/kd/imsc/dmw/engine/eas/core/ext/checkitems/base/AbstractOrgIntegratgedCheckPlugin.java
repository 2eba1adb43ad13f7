/*
 * Checks the tree settings of one data integration scheme, an isc_data_copy record whose id and
 * missing-record message come from the subclass. The parent field must be "parent" and the default
 * root parent must be empty. The root node criterion must equal "number=" plus the root
 * organisation number read from the source database with a fixed query. Each failed rule adds a
 * message and an Xh-side fix row, and the log is built at the end.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractOrgIntegratgedCheckPlugin extends AbstractCheckPlugin {
    /**
     * Reads FNUMBER of the base unit row with the fixed FID used by this check.
     */
    private static final String SQL = "select FNUMBER " +
            " from T_ORG_BaseUnit " +
            "where FID='00000000-0000-0000-0000-000000000000CCE7AED4'";

    protected abstract Long getIscSchemeId();

    protected abstract String getErrorMessage();

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();

        Long schemeId = this.getIscSchemeId();
        QFilter integrateFilter = new QFilter("id", "=", schemeId);

        DynamicObject measureUnits = BusinessDataServiceHelper.loadSingle("isc_data_copy",
                "id,number,name,parent_field,default_root_parent,root_node_creteria"
                , new QFilter[]{integrateFilter});

        String errMsg = "";
        // Without a scheme record nothing else can be checked. The method returns at once with
        // status "B", and the fix row carries only the scheme id.
        if (measureUnits == null) {
            buildErrMsg(getErrorMessage());
            buildFixDataList("B", schemeId,null,null,getErrorMessage());
            buildCheckItemLog(checkItemLog);
            return checkItemLog;
        }
        String parentField = measureUnits.getString("parent_field");
        String objId = measureUnits.getString("default_root_parent");
        String rootNode = measureUnits.getString("root_node_creteria");
        String number = measureUnits.getString("number");
        String name = measureUnits.getString("name");


        if (!"parent".equals(parentField)) {
            errMsg = ResManager.loadKDString("编码为%s的数据集成方案-高级设置-目标对象的上级对象字段有误。",
                    "AdminOrgIntegratgedCheckPlugin_0", "imsc-dmw-platform", number);
            buildErrMsg(errMsg);
            buildFixDataList("B", schemeId,number,name,errMsg);
        }

        // Any non-empty default_root_parent is reported.
        if (!objId.isEmpty()) {
            errMsg = ResManager.loadKDString("编码为%s的“数据集成方案>高级设置>目标对象”的根节点的上级对象ID不为空。",
                    "AdminOrgIntegratgedCheckPlugin_1", "imsc-dmw-platform", number);
            buildErrMsg(errMsg);
            buildFixDataList("B", schemeId,number,name,errMsg);
        }


        IscService service = new IscServiceImpl(param.getDbLinkId());
        //执行查询sql，获取EAS根组织编码
        Object iscDataResult = service.executeQuerySql(SQL, 1000L);

        // The result rows are read as maps keyed by lower-case column names, which is why
        // "fnumber" is looked up.
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) iscDataResult;
        String rootNumber = "";
        if (CollectionUtils.isNotEmpty(resultList)) {
            // If several rows come back, the last one wins. If none do, rootNumber stays "", so
            // the expected criterion becomes "number=".
            for (Map<String, Object> map : resultList) {

                rootNumber = (String) map.get("fnumber");
            }
        }

        // For a source FNUMBER of "X01" the expected text is "number=X01". It is compared exactly
        // against root_node_creteria.
        rootNumber = "number=" + rootNumber;
        if (!rootNode.equals(rootNumber)) {
            errMsg = ResManager.loadKDString("编码为%s的数据集成方案-高级设置-目标对象的根节点判断标准字段有误。",
                    "AdminOrgIntegratgedCheckPlugin_2", "imsc-dmw-platform", number);
            buildErrMsg(errMsg);
            buildFixDataList("B", schemeId,number,name,errMsg);
        }

        buildCheckItemLog(checkItemLog);
        return checkItemLog;

    }
}
