package kd.imsc.dmw.engine.eas.core.param;

/**
 * Base of the request parameters a processor hands to its actions.
 */
public abstract class AbstractRequestParam {
}
