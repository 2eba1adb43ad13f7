package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's view of a bill or base-data form: a form view that loads the record
 * of the show parameter's primary key. Its "copy" operation turns the page into a new record copied
 * from the stored one shown (afterCopyData instead of afterCreateNewData).
 */
public class BillView extends FormView {
    public BillView(FormShowParameter formShowParameter, FormView parentView) {
        super(formShowParameter, parentView);
    }

    @Override
    protected OperationResult doOperation(String operateKey) {
        if (!"copy".equals(operateKey)) {
            return super.doOperation(operateKey);
        }
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(getModel().getDataEntity().getPkValue(), getEntityId());
        newIds(copy);
        ((FormDataModel) getModel()).setDataEntity(copy);
        setStatus(OperationStatus.ADDNEW);
        getModel().beginInit();
        try {
            firePlugins(p -> p.afterCopyData(new EventObject(getModel())));
        } finally {
            getModel().endInit();
        }
        firePlugins(p -> p.beforeBindData(new EventObject(this)));
        firePlugins(p -> p.afterBindData(new EventObject(this)));
        return new OperationResult(operateKey);
    }

    /** Gives the data entity and its entry and multi-select rows no key, so that saving adds them. */
    private static void newIds(DynamicObject data) {
        data.set(data.getDataEntityType().getPrimaryKey(), 0L);
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                data.getDynamicObjectCollection(p.getName()).forEach(BillView::newIds);
            }
        }
    }
}
