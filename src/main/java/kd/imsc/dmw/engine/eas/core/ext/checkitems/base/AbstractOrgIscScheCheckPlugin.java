/*
 * Checks an organisation-type integration scheme against the root organisation of the source
 * database. doExecute first calls setBaseData, where subclasses fill sql, iscSchemeId, the
 * role-type field names and the role message. It loads the scheme's filter entries and runs sql on
 * the source. Each long-number filter must hold the source root number. Then, if roleTypeXh is
 * set, the role flag of the source root is compared with the Xh root organisation in bos_org.
 * Failures add messages, fix rows and the paramMap keys rootNum and missRoleType.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractOrgIscScheCheckPlugin extends AbstractCheckPlugin {

    /**
     * Must return the root row with an fnumber column. When roleTypeXh is set, it must also return
     * the column named by roleTypeEas.
     */
    protected String sql;
    protected Long iscSchemeId;
    protected String roleTypeEas;
    protected String roleTypeXh;
    protected String roleTypeErrMsg;



    protected abstract void setBaseData();

    protected abstract String getErrorMessage(String filterValue, String easNumber);

    /**
     * 组织类型集成方案校验
     */
    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        this.setBaseData();
        CheckItemLog checkItemLog = new CheckItemLog();
        // The query yields one row per filter entry, so a scheme with n entries gives n rows that
        // share the same id, number and name.
        QFilter idEqFilter = QFilterUtils.getIdEqFilter(this.iscSchemeId);
        DynamicObjectCollection iscSchemes = QueryServiceHelper.query("isc_data_copy",
                "id,number,name,filter_entries.filter_column,filter_entries.filter_value_fixed"
                , idEqFilter.toArray());

        // No rows means no scheme matches iscSchemeId.
        if (CollectionUtils.isEmpty(iscSchemes)) {
            String errMsg = ResManager.loadKDString("找不到对应集成方案。",
                    "AbstractOrgIscScheCheckPlugin_0", "imsc-dmw-platform");
            this.buildErrMsg(errMsg);
            this.buildFixDataList("B", iscSchemeId,null,null,errMsg);
            this.buildCheckItemLog(checkItemLog);
            return checkItemLog;
        }

        IscService service = new IscServiceImpl(param.getDbLinkId());
        //执行查询sql，获取EAS根组织数据
        Object iscDataResult = service.executeQuerySql(sql, 1000L);

        List<Map<String,Object>> resultList = (List<Map<String,Object>>) iscDataResult;

        if (CollectionUtils.isEmpty(resultList)) {
            String errMsg = ResManager.loadKDString("EAS根组织为空，找不到对应根组织。",
                    "AbstractOrgIscScheCheckPlugin_2", "imsc-dmw-platform");
            this.buildErrMsg(errMsg);
            // A missing source root is reported as a source-side ("A") fix row keyed by the fixed
            // root FID.
            this.buildFixDataList("A", "00000000-0000-0000-0000-000000000000CCE7AED4",null,null,errMsg);
            this.buildCheckItemLog(checkItemLog);
            return checkItemLog;
        }

        // Only the first row of the source result is used.
        Map<String, Object> map = resultList.get(0);



        String easNumber = (String) map.get("fnumber");
        Object xhNumber = iscSchemes.get(0).get("number");
        Object xhName = iscSchemes.get(0).get("name");
        Map<String, Object> paramMap = new HashMap<>(2);
        // Only entries whose filter column is flongnumber or longnumber, in any case, are checked.
        // A scheme with no such entry passes this part.
        for (DynamicObject iscScheme : iscSchemes) {
            String filterKey = iscScheme.getString("filter_entries.filter_column");
            if (!"flongnumber".equalsIgnoreCase(filterKey) &&
                    !"longnumber".equalsIgnoreCase(filterKey)) {
                continue;
            }

            String filterValue = iscScheme.getString("filter_entries.filter_value_fixed");
            // A null filterValue is also a mismatch. The message text comes from the subclass and
            // receives both numbers.
            if (!easNumber.equals(filterValue)) {
                String errMsg = this.getErrorMessage(filterValue, easNumber);
                this.buildErrMsg(errMsg);
                this.buildFixDataList("B", iscSchemeId,xhNumber,xhName,errMsg);
                paramMap.put("rootNum", easNumber);
            }

        }

        // The role comparison is skipped when roleTypeXh is null or empty.
        if (StringUtils.isNotEmpty(roleTypeXh)) {
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            QFilter orgFilter = new QFilter("id", "=", rootOrgId);
            DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle("bos_org",
                    "id,number,name," + roleTypeXh
                    , new QFilter[]{orgFilter});
            if (bosOrg == null) {
                String errMsg = ResManager.loadKDString("星瀚根组织为空，找不到对应根组织。",
                        "AbstractOrgIscScheCheckPlugin_5", "imsc-dmw-platform");
                this.buildErrMsg(errMsg);
                this.buildFixDataList("B", null,null,null,errMsg);
                this.buildCheckItemLog(checkItemLog);
                return checkItemLog;
            }

            boolean isCheckXh = bosOrg.getBoolean(roleTypeXh);
            boolean isCheckEas = this.getOrgBoolean(map.get(roleTypeEas));

            String xhOrgName = bosOrg.getString("name");
            String xhOrgNumber = bosOrg.getString("number");
            
            // The check runs in one direction only. A source root with the role and an Xh root
            // without it fails, while the reverse passes.
            if (isCheckEas && !isCheckXh) {
                this.buildErrMsg(roleTypeErrMsg);
                this.buildFixDataList("B", rootOrgId,xhOrgNumber,xhOrgName,roleTypeErrMsg);
                paramMap.put("missRoleType", roleTypeXh);
                paramMap.put("rootNum", easNumber);
            }
        }

        // Set even when empty, but buildCheckItemLog forwards it only when a message was recorded.
        this.setParamMap(paramMap);

        this.buildCheckItemLog(checkItemLog);
        return checkItemLog;

    }

    /**
     * Only a value whose string form is exactly "1" counts as true. Integer 1 gives true, while
     * "true" and null give false.
     */
    private boolean getOrgBoolean(Object obj) {
        if(obj == null){
            return false;
        }
        String str = obj.toString();
        return "1".equals(str);
    }
}
