/*
 * Reacts to two list toolbar operations after they have run, and ignores every other operation
 * key. balancecheckguide opens the dmw_balancecheckguide form in add-new status in a new main tab.
 * easbalancelist opens the records of dmw_easbalance in a new main tab, using the dmw_bos_list
 * list layout.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplListPlugin;

/**
 * 科目余额核对数据列表插件
 */
public class BalanceCheckdataListPlugin extends ImbdBdTplListPlugin {
    private static final String OP_BALANCECHECKGUIDE = "balancecheckguide";
    private static final String OP_EASBALANCELIST = "easbalancelist";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey) {
            case OP_BALANCECHECKGUIDE:
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("dmw_balancecheckguide");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.ADDNEW);
                // The page id is the parent page id followed by the form id, so repeated clicks
                // under the same parent give the same id, for example "p1" gives
                // "p1dmw_balancecheckguide".
                parameter.setPageId(this.getView().getFormShowParameter().getParentPageId() + parameter.getFormId());
                this.getView().showForm(parameter);
                break;
            case OP_EASBALANCELIST:
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("dmw_easbalance");
                // The bill form id names the entity whose records are listed, and the form id
                // names the list layout used to show them.
                listShowParameter.setFormId("dmw_bos_list");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // No page id is set here, unlike the guide form, so the id is left to the default.
                this.getView().showForm(listShowParameter);
                break;
            default:
                break;
        }
    }
}
