package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's code rule service: the next number of an entity's code rule.
 */
public interface ICodeRuleService {

    String getNumber(String entityNumber, DynamicObject dataObject, String orgId);
}
