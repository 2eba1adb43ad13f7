package kd.bos.metadata.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * Stand-in for the platform's design-time description of a control of a form (its id, key, name
 * and parent): code builds these to add controls at run time, as the map sent to the client
 * (createControl) or as the run-time control (buildRuntimeControl).
 */
public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** The control as the client gets it. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("key", key);
        map.put("name", name == null ? null : name.getLocaleValue());
        return map;
    }

    /** The run-time control of this description. */
    public Control buildRuntimeControl() {
        Control control = createRuntimeControl();
        control.setKey(key);
        return control;
    }

    protected Control createRuntimeControl() {
        return new Control();
    }
}
