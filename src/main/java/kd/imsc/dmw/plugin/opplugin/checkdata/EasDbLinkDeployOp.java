/*
 * Marks the integration database link numbered IMSC_EAS_MIGRATE as deployed once the operation's
 * transaction has ended, but only when it is not already recorded as deployed with a successful
 * state. The save runs inside its own transaction handle, which is marked for rollback before the
 * failure is rethrown.
 */
package kd.imsc.dmw.plugin.opplugin.checkdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.helper.BalanceCheckDataHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;

/**
 * @Descriptions:集成云EAS连接部署操作插件
 */
public class EasDbLinkDeployOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 未部署或未部署成功时更新isc_database_link的部署状态
        DynamicObject dataBaseLinkDynObj = BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter("number", "=", "IMSC_EAS_MIGRATE").toArray());
        // True when deploy_state is not Y or state is not S; for example, deploy_state Y with
        // state F still gets re-saved.
        boolean isDeploy = !"Y".equals(DynamicObjectUtils.getString(dataBaseLinkDynObj, "deploy_state")) || !"S".equals(DynamicObjectUtils.getString(dataBaseLinkDynObj, "state"));
        if (isDeploy) {
            // Only deploy_state is changed here; state keeps the value it was loaded with.
            dataBaseLinkDynObj.set("deploy_state", "Y");
            try (TXHandle txHandle = BalanceCheckDataHelper.requiresNew()) {
                try {
                    SaveServiceHelper.update(dataBaseLinkDynObj);
                } catch (Exception ex) {
                    // Marking rollback before rethrowing makes closing the handle discard the
                    // failed update.
                    txHandle.markRollback();
                    throw ex;
                }
            }
        }
    }
}
