package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * Stand-in for the platform's view of a bill or base-data form: a form view that loads the record
 * of the show parameter's primary key.
 */
public class BillView extends FormView {
    public BillView(FormShowParameter formShowParameter, FormView parentView) {
        super(formShowParameter, parentView);
    }
}
