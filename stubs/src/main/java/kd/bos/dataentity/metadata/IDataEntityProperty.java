package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the platform's property of a data entity type: its name, its column (alias, empty
 * when not stored) and its display name.
 */
public interface IDataEntityProperty {

    String getName();

    String getAlias();

    LocaleString getDisplayName();
}
