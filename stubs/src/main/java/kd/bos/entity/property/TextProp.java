package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's text field property (metadata type "text").
 */
public class TextProp extends DynamicProperty {

    public TextProp() {
        super("text");
    }
}
