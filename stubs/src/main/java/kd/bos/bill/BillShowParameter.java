package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the platform's parameter a bill form is opened with: with a primary key the form
 * loads that record, without one it creates new data.
 */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
