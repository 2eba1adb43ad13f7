/*
 * Empty subclass that inherits all its state and behaviour from AbstractRequestParam.
 */
package kd.imsc.dmw.engine.eas.core.param;

public class MigrateDataChecktParam extends AbstractRequestParam {

}
