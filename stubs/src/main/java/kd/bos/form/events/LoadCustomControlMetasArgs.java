package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's event asking plug-ins for controls built at run time; the source is the show parameter.
 */
public class LoadCustomControlMetasArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<Map<String, Object>> items =  new ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
