package kd.bos.metadata.dao;

/**
 * Stand-in for the platform's kinds of design-time metadata.
 */
public enum MetaCategory {
    Form, Entity
}
