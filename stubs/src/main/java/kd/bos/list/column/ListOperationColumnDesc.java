package kd.bos.list.column;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's operation column of a list: its key and the operation keys of its
 * items. It is the source of the PackageDataEvent a list raises for that column of each row.
 */
public class ListOperationColumnDesc {
    private final String key;
    private final List<String> operationKeys;

    public ListOperationColumnDesc(String key, List<String> operationKeys) {
        this.key = key;
        this.operationKeys = new ArrayList<>(operationKeys);
    }

    public String getKey() {
        return key;
    }

    public List<String> getOperationKeys() {
        return operationKeys;
    }
}
