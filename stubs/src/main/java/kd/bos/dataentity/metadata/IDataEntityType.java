package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stand-in for the platform's data entity type: its name (the entity id), its alias (the table)
 * and its properties.
 */
public interface IDataEntityType {

    String getName();

    String getAlias();

    DataEntityPropertyCollection getProperties();
}
