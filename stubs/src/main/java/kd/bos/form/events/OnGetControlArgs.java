package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.control.Control;

/**
 * Stand-in for the platform's event asking plug-ins for a control of a key the form does not know.
 */
public class OnGetControlArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private String key;
    private Control control;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
