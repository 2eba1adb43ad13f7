package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

/**
 * Stand-in for the platform's combo field property (metadata type "combo A:x,B:y"): its items,
 * value A shown as x.
 */
public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super("combo");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
