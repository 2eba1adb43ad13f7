/*
 * Form plugin for the check result bill. It blocks the exportlist operation while the bill's
 * checkstatus is A or B, showing an error and cancelling the operation.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

/**
 * Description: 核对结果单据插件
 */
public class DmwDataCheckResultPlugin extends AbstractImbdDymicPlugin {

	public DmwDataCheckResultPlugin() {
		super();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String key = operate.getOperateKey();
		//导出
		if ("exportlist".equals(key)) {
			String status = (String) this.getModel().getValue("checkstatus");
			// A and B are the two states the error text calls not started and in progress. Any
			// other status, including null, lets the export go ahead.
			if ("A".equals(status) || "B".equals(status)) {
				this.getView().showErrorNotification(ResManager.loadKDString("核对状态为未开始或进行中不允许该操作。", "DmwDataCheckResultPlugin_0", "imsc-dmw-platform", new Object[0]));
				args.setCancel(true);
			}
		}
	}
}
