package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's data entity (filled in by the data part of the stand-in).
 */
public class DynamicObject {
}
