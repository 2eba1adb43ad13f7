package kd.imsc.imbd.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the shared base plug-in of dynamic forms; it adds nothing to the platform base.
 */
public abstract class AbstractImbdDymicPlugin extends AbstractFormPlugin {
}
