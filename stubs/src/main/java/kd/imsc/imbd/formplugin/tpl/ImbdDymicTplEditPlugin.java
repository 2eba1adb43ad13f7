package kd.imsc.imbd.formplugin.tpl;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the shared template plug-in of dynamic edit forms; it adds nothing to the platform
 * base.
 */
public class ImbdDymicTplEditPlugin extends AbstractFormPlugin {
}
