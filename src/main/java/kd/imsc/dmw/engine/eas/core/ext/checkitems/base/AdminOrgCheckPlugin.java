/*
 * Checks that the platform's root administrative org and one EAS org row, fetched by a fixed FID
 * through the data link in the parameter, share the same number and name. The platform root is
 * loaded from cache by id. The EAS row is read from T_ORG_Admin with IscService. Each mismatch
 * adds an error message and a "B" fix entry, and buildCheckItemLog then writes these into the
 * returned log. A missing platform root ends the check early with status "B".
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

public class AdminOrgCheckPlugin extends AbstractCheckPlugin {

    // 查询EAS根节点行政组织的编码、名称
    private static final String SQL = "select fnumber,fname_l2 from T_ORG_Admin where FID='00000000-0000-0000-0000-000000000000CCE7AED4'";

    public AdminOrgCheckPlugin() {
        // Passes the platform entity name bos_adminorg and the EAS table name T_ORG_Admin to the
        // AbstractCheckPlugin constructor.
        super("bos_adminorg", "T_ORG_Admin");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();

        // 星瀚行政组织根节点
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // 从缓存加载根组织
        DynamicObject bosOrg = BusinessDataServiceHelper.loadSingleFromCache(rootOrgId, "bos_adminorg",
            "number,name");
        // Returning here skips buildCheckItemLog, so this log carries only the status and this
        // message.
        if (bosOrg == null) {
            checkItemLog.setStatus("B");
            checkItemLog.setValidateInfo(
                ResManager.loadKDString("星瀚根组织为空，找不到对应根组织。",
                "AdminOrgCheckPlugin_0", "imsc-dmw-platform", new Object[0]));
            return checkItemLog;
        }
        String xhNumber = bosOrg.getString("number");
        String xhName = bosOrg.getString("name");

        // EAS 行政组织根节点
        IscService service = new IscServiceImpl(param.getDbLinkId());
        Object iscDataResult = service.executeQuerySql(SQL, 1000L);
        // The result is cast without a check to a list of row maps. Columns are read by lowercase
        // keys ("fnumber", "fname_l2"), and only the first row is used.
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) iscDataResult;
        if (CollectionUtils.isNotEmpty(resultList)) {
            Map<String, Object> map = resultList.get(0);
            // 根节点行政组织名字、编码一致
            String easNumber = (String) map.get("fnumber");
            String easName = (String) map.get("fname_l2");
            // The number and name checks run independently. A root whose number and name both
            // differ gets two messages and two "B" entries, with the same id, number and name but
            // different messages.
            if (!xhNumber.equals(easNumber)) {
                String errMsg = String.format(ResManager.loadKDString("星瀚根组织（组织编码：%1$s）与EAS根组织（组织编码：%2$s）“编码”不一致。",
                    "AdminOrgCheckPlugin_3", "imsc-dmw-platform", new Object[0]), xhNumber, easNumber);
                buildErrMsg(errMsg);
                buildFixDataList("B", rootOrgId, xhNumber, xhName, errMsg);
            }
            if (!xhName.equals(easName)) {
                String errMsg = String.format(ResManager.loadKDString("星瀚根组织(%1$s)与EAS根组织(%2$s)“名称”不一致。",
                    "AdminOrgCheckPlugin_4", "imsc-dmw-platform", new Object[0]), xhName, easName);
                buildErrMsg(errMsg);
                buildFixDataList("B", rootOrgId, xhNumber, xhName, errMsg);
            }
        } else {
            // An empty EAS result fails the item with its message and adds no fix entry.
            buildErrMsg(ResManager.loadKDString("EAS根组织为空，找不到对应根组织。",
                "AdminOrgCheckPlugin_1", "imsc-dmw-platform", new Object[0]));
        }

        // Runs after every branch except the early return, so the messages and fix entries
        // gathered above all reach the log.
        this.buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
