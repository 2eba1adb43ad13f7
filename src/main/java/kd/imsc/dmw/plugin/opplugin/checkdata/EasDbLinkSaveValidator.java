/*
 * Checks each EAS connection record before it is saved and adds one error message per failed
 * check, so a single record can collect several errors. save checks the connection number and
 * name, checkEASConfig checks the required settings and the proxy user, and verifySave blocks
 * edits while the selected data link is used by a migrating project or a running balance fetch.
 * Both helpers return an empty string when nothing fails, and save tests for this by length.
 */
package kd.imsc.dmw.plugin.opplugin.checkdata;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * @Descriptions:集成云EAS连接配置保存验证器
 */
public class EasDbLinkSaveValidator extends AbstractImbdValidator {
    public void save(ExtendedDataEntity[] datas) {
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject pageLinkDynObj = dataEntity.getDataEntity();
            Object linkNumber = pageLinkDynObj.getString("linknumber");
            Object linkName = pageLinkDynObj.getString("linkname");
            if (StringUtil.isEmpty(linkNumber) || StringUtil.isEmpty(linkName)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("连接编码、连接名称不能为空。", "EasDbLinkSaveValidator_0", "imsc-dmw-platform"));
            }
            String msg = this.checkEASConfig(pageLinkDynObj);
            // Empty text means every configuration check passed.
            if (msg.length() > 0) {
                this.addErrorMessage(dataEntity, msg);
            }
            // The primary key of the selected dblink decides which projects and balances are
            // checked.
            String saveMsg = this.verifySave(DynamicObjectUtils.getPkValue(pageLinkDynObj.getDynamicObject("dblink")));
            if (saveMsg.length() > 0) {
                this.addErrorMessage(dataEntity, saveMsg);
            }
        }
    }

    /**
     * @param linkDynObj 连接配置实体对象
     * @return java.lang.String
     * @descriptions 验证集成云EAS连接配置
     */
    private String checkEASConfig(DynamicObject linkDynObj) {
        StringBuilder msgBuilder = new StringBuilder();
        DynamicObject ierpProxyUserDynObj = (DynamicObject) linkDynObj.get("ierp_proxy_user");
        // A single message covers all five required values when any one is missing; a port of 0
        // counts as missing.
        if (StringUtil.isEmpty(linkDynObj.get("server_ip")) || (Integer) linkDynObj.get("server_port") == 0 || StringUtil.isEmpty(linkDynObj.get("data_center")) || StringUtil.isEmpty(linkDynObj.get("user")) || ierpProxyUserDynObj == null) {
            msgBuilder.append(ResManager.loadKDString("服务器IP或域名、服务器端口、数据中心、登录用户、当前账套回调代理用户为必填项。", "EasDbLinkSaveValidator_1", "imsc-dmw-platform"));

        }
        if (ierpProxyUserDynObj != null) {
            // Loads only the username of the chosen proxy user from bos_user.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(ierpProxyUserDynObj.getPkValue(), "bos_user", "username");
            if (StringUtil.isEmpty(user.getString("username"))) {
                msgBuilder.append(ResManager.loadKDString("代理用户无用户名，请重新选择。", "EasDbLinkSaveValidator_2", "imsc-dmw-platform"));
            }
        }
        DynamicObject dbLinkDynObj = (DynamicObject) linkDynObj.get("dblink");
        // 集成云EAS数据库工具未部署或未部署成功
        if (!"Y".equals(DynamicObjectUtils.getString(dbLinkDynObj, "deploy_state")) || !"S".equals(DynamicObjectUtils.getString(dbLinkDynObj, "state"))) {
            // 连接配置的管理员密码为空
            if (StringUtil.isEmpty(linkDynObj.get("adminpassword"))) {
                msgBuilder.append(ResManager.loadKDString("EAS管理员密码为必填项。", "EasDbLinkSaveValidator_3", "imsc-dmw-platform"));
            }
        }
        return msgBuilder.toString();
    }

    /**
     * @param bdLinkId 数据连接配置ID
     * @return java.lang.String
     * @descriptions 验证保存是否允许可用,集成云EAS处于迁移中或进行中科目余额，不允许修改
     */
    private String verifySave(long bdLinkId) {
        StringBuilder msgBuilder = new StringBuilder();
        // An id of 0 or less skips both queries and returns an empty string.
        if (bdLinkId > 0) {
            // 集成云EAS迁移中项目验证
            QFilter filter = new QFilter("dblink", "=", bdLinkId);
            filter.and(new QFilter("projectstatus", "=", "E"));
            String selectors = String.join(",", "number", "treeentryentity.executetype", "treeentryentity.migratestatus");
            // Because entry fields are queried, the result holds one row per tree entry of each
            // project with status E.
            DynamicObjectCollection projectDynObjColl = QueryServiceHelper.query("dmw_migrateproject_eas", selectors, filter.toArray());
            // Rows with executetype 2 are dropped and numbers are gathered into a set, so a
            // project with entries of type 1 and 2 is listed once.
            Set<String> numberSet = projectDynObjColl.stream().filter(o -> !"2".equals(o.getString("treeentryentity.executetype"))).map(o -> o.getString("number")).collect(Collectors.toSet());
            if (!numberSet.isEmpty()) {
                // The newline separates this message from the balance message that may follow.
                msgBuilder.append(String.format(ResManager.loadKDString("存在同一连接配置的迁移中项目：%s,请迁移完成后，再修改连接配置。", "EasDbLinkSaveValidator_4", "imsc-dmw-platform"), String.join(",", numberSet))).append("\n");
            }
            // 集成云EAS进行中科目余额验证
            filter = new QFilter("dblink", "=", bdLinkId);
            filter.and(new QFilter("excutestatus", "=", "1"));
            DynamicObjectCollection balanceDynObjColl = QueryServiceHelper.query("dmw_easbalance", "billno", filter.toArray());
            // Set order is not fixed, so the numbers may be listed in any order.
            Set<String> balanceNumberSet = balanceDynObjColl.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
            if (!balanceNumberSet.isEmpty()) {
                msgBuilder.append(String.format(ResManager.loadKDString("存在同一连接配置的进行中科目余额：%s,请获取数据完成后，再修改连接配置。", "EasDbLinkSaveValidator_5", "imsc-dmw-platform"), String.join(",", balanceNumberSet)));
            }
        }
        return msgBuilder.toString();
    }
}
