package kd.bos.form.control;

/**
 * Stand-in for the platform's operation column of a grid; its items are packed per row through
 * the grid's package data listeners.
 */
public class OperationColumn extends Control {
}
