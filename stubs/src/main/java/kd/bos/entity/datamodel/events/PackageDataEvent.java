package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's event when a grid cell's value is packed for the client; a plug-in may change the value shown.
 */
public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private DynamicObject rowData;
    private Object formatValue;
    private String fieldKey;

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
