package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/**
 * Stand-in for the platform's control of a form: its key, its state as the user would see it
 * (visible, enabled, the metadata sent to it) and the click listeners the view calls.
 */
public class Control {
    private String key;
    private IFormView view;
    private boolean visible = true;
    private boolean enable = true;
    private final Map<String, Object> metadata = new HashMap<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /** The properties sent to the control through the view's updateControlMetadata. */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
