/*
 * Copies each saved EAS connection page record into the integration database link numbered
 * IMSC_EAS_MIGRATE, and creates that link if none exists, after a validator has checked the input.
 * endOperationTransaction loads the link, fills it through createIscDatabaseLink and saves it with
 * the platform save operation. A failed save is added to this operation's result as an error
 * instead of being thrown, so the remaining records are still processed.
 */
package kd.imsc.dmw.plugin.opplugin.checkdata;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.helper.BalanceCheckDataHelper;
import kd.imsc.dmw.utils.CommonUtils;

/**
 * @Descriptions:集成云EAS连接保存操作插件
 */
public class EasDbLinkSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers the validator that rejects empty or incomplete connection settings, and links
        // that a migrating project or a running balance fetch is using.
        e.addValidator(new EasDbLinkSaveValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dynObjs = e.getDataEntities();
        for (DynamicObject pageLinkDynObj : dynObjs) {
            // 同步新增或更新集成云EAS连接配置至isc_database_link
            DynamicObject dataBaseLinkDynObj = BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter("number", "=", "IMSC_EAS_MIGRATE").toArray());
            DynamicObject linkDynObj = createIscDatabaseLink(dataBaseLinkDynObj, pageLinkDynObj);
            // 集成云EAS连接配置更新
            OperationResult optResult = SaveServiceHelper.saveOperate("isc_database_link", new DynamicObject[]{linkDynObj}, OperateOption.create());
            if (!optResult.isSuccess()) {
                String msg = String.format(ResManager.loadKDString("保存集成云EAS连接配置失败，%s", "EasDbLinkSaveOp_0", "imsc-dmw-platform"), CommonUtils.getErrDetail(optResult));
                OperateErrorInfo errorInfo = new OperateErrorInfo("validateErrorCode", ErrorLevel.Error, 0);
                errorInfo.setMessage(msg);
                // Adding the error to the result rather than throwing lets the loop go on with the
                // next record.
                getOperationResult().addErrorInfo(errorInfo);
            }
        }
    }

    /**
     * @param linkDynObj     isc_database_link实体对象
     * @param pageLinkDynObj 页面连接配置实体对象
     * @descriptions 封装集成云EAS连接配置至isc_database_link实体对象
     */
    private DynamicObject createIscDatabaseLink(DynamicObject linkDynObj, DynamicObject pageLinkDynObj) {
        // When no link is found, a new object gets an id generated from the entity type's alias;
        // an existing link keeps its id.
        if (linkDynObj == null) {
            linkDynObj = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
            // id
            long pkId = BalanceCheckDataHelper.genLongId(linkDynObj.getDynamicObjectType().getAlias());
            linkDynObj.set("id", pkId);
        }
        // Connection fields are copied from the page unchanged, so the record's number becomes the
        // page's linknumber.
        linkDynObj.set("number", pageLinkDynObj.get("linknumber"));
        linkDynObj.set("name", pageLinkDynObj.get("linkname"));
        linkDynObj.set("database_type", "eas");
        linkDynObj.set("dum_link", "0COJ=WU33VQA");
        linkDynObj.set("isv", "kingdee.imsc");
        linkDynObj.set("server_ip", pageLinkDynObj.get("server_ip"));
        linkDynObj.set("server_port", pageLinkDynObj.get("server_port"));
        linkDynObj.set("http_protocal", pageLinkDynObj.get("http_protocal"));
        linkDynObj.set("data_center", pageLinkDynObj.get("data_center"));
        linkDynObj.set("user", pageLinkDynObj.get("user"));
        linkDynObj.set("newpwd", pageLinkDynObj.get("newpwd"));
        linkDynObj.set("eas_service", pageLinkDynObj.get("eas_service"));
        linkDynObj.set("ierp_proxy_user", pageLinkDynObj.get("ierp_proxy_user"));
        linkDynObj.set("max_tps", pageLinkDynObj.get("max_tps"));
        // enable, status and creator are reset on every save, so an existing record also takes the
        // current user as its creator.
        linkDynObj.set("enable", "1");
        linkDynObj.set("status", "C");
        linkDynObj.set("creator", RequestContext.get().getCurrUserId());
        return linkDynObj;
    }
}
