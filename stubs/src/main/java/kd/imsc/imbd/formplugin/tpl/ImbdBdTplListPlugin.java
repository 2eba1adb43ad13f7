package kd.imsc.imbd.formplugin.tpl;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Stand-in for the shared base plug-in of base-data lists; it adds nothing to the platform base.
 */
public abstract class ImbdBdTplListPlugin extends AbstractListPlugin {
}
