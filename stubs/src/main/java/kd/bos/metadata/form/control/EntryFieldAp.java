package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

/**
 * Stand-in for the platform's description of a column of an entry grid showing a field; its
 * run-time control is the field's edit (a TextEdit for a text field).
 */
public class EntryFieldAp extends ControlAp<EntryFieldAp> {
    private Field<?> field;
    private boolean fireUpdEvt;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("fireUpdEvt", fireUpdEvt);
        map.put("field", field == null ? null : field.getKey());
        return map;
    }

    @Override
    protected Control createRuntimeControl() {
        return field instanceof TextField ? new TextEdit() : new FieldEdit();
    }
}
