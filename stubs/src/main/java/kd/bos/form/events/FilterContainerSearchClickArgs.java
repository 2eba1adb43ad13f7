package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's event of the list filter's search: the fast filter values entered,
 * one map a row ("FieldName": the fields searched, "Value": the texts).
 */
public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<Map<String, List<Object>>> fastFilterValues;

    public FilterContainerSearchClickArgs(Object source, List<Map<String, List<Object>>> fastFilterValues) {
        super(source);
        this.fastFilterValues = fastFilterValues;
    }

    public List<Map<String, List<Object>>> getFastFilterValues() {
        return fastFilterValues;
    }
}
