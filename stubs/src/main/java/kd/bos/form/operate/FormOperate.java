package kd.bos.form.operate;

import kd.bos.form.IFormView;

/**
 * Stand-in for the platform's operation invoked on an open form or list (IFormView.invokeOperation):
 * the source of the view's beforeDoOperation and afterDoOperation events.
 */
public class FormOperate extends AbstractOperate {
    private IFormView view;

    public FormOperate() {
    }

    public FormOperate(String operateKey, String entityId, IFormView view) {
        setOperateKey(operateKey);
        setEntityId(entityId);
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
