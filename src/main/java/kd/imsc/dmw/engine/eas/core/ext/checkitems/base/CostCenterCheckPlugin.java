/*
 * Reads the fixed-FID row of T_ORG_BaseUnit from EAS. When its FISCOSTORGUNIT flag is "1", it
 * checks the platform for a bos_costcenter record with parent 0 and an id equal to the root org
 * id. A missing record adds an error and a "B" fix entry with null id, number and name. A record
 * whose number or name differs adds an error, a "B" entry with the platform values and an "A"
 * entry with the EAS values. With no row, or any flag other than "1", nothing is recorded.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

public class CostCenterCheckPlugin extends AbstractCheckPlugin {

    // 存在FIsCostOrgUnit标识则比对：名字、编码一致
    private static final String SQL = "select a.FID,a.FNUMBER,a.FNAME_L2,FISCOSTORGUNIT from T_ORG_BaseUnit as a where FID='00000000-0000-0000-0000-000000000000CCE7AED4'";

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();

        // 获取集成eas根节点组织
        IscService service = new IscServiceImpl(param.getDbLinkId());
        // Only the first row is read, and its columns are taken by lowercase keys.
        DataSet resultList = super.executePageQuery(service, SQL, null);
        if (resultList != null && resultList.hasNext()) {
            Row next = resultList.next();
            Object id = next.get("fid");
            String number = (String) next.get("fnumber");
            String name = (String) next.get("fname_l2");
            boolean isCostEas = getOrgBoolean(next.get("fiscostorgunit"));

            if (isCostEas) {
                // 有成本中心职能，校验是否存在
                verifyCostCenter(id, number, name);
            }
        }

        this.buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

    // 职能标识是否为1
    private boolean getOrgBoolean(Object obj) {
        if (obj == null) {
            return false;
        }
        String str = obj.toString();
        return "1".equals(str);
    }

    private void verifyCostCenter(Object id, String number, String name) {
        long orgId = OrgUnitServiceHelper.getRootOrgId();
        // 查询星瀚中根组织对应的顶级成本中心
        QFilter costFilter = new QFilter("parent", "=", 0L)
            .and("id", "=", orgId);
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingle("bos_costcenter",
            "id,number,name", new QFilter[]{costFilter});
        // 存在则比对编码、名称一致
        if (costCenter == null) {
            String msg = ResManager.loadKDString("EAS系统根节点存在成本中心职能类型但星瀚中不存在。",
            "AbstractOrgIscScheCheckPlugin_4", "imsc-dmw-platform", new Object[0]);
            buildErrMsg(msg);
            buildFixDataList("B", null, null, null, msg);
        } else {
            Object idXh = costCenter.get("id");
            String numberXh = costCenter.getString("number");
            String nameXh = costCenter.getString("name");
            // One message covers a mismatch in number, name or both. For example, a matching
            // number with a different name still adds one error and two fix entries.
            if (!(numberXh.equals(number) && nameXh.equals(name))) {
                String msg = ResManager.loadKDString("星瀚系统的成本中心“编码”、“名称”与EAS的不一致。",
                    "AbstractOrgIscScheCheckPlugin_6", "imsc-dmw-platform", new Object[0]);
                buildErrMsg(msg);
                buildFixDataList("B", idXh, numberXh, nameXh, msg);
                buildFixDataList("A", id, number, name, msg);
            }
        }
    }
}
