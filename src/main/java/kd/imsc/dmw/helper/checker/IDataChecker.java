/*
 * Defines a check contract for import data that reports failure by throwing DmwImptException.
 */
package kd.imsc.dmw.helper.checker;

import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * A check of import data: returns when the data passes, throws with the reason when it does not.
 *
 * @param <T> the data checked
 */
public interface IDataChecker<T> {

    void dataCheck(T t) throws DmwImptException;
}
