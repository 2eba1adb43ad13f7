package kd.bos.metadata.entity.commonfield;

/**
 * Stand-in for the platform's description of a text field.
 */
public class TextField extends Field<TextField> {
}
