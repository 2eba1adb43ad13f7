package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Stand-in for the platform's message of an operation: what a validator or an operation plug-in
 * reported, and about which data entity (its primary key).
 */
public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    ErrorLevel getLevel();
}
