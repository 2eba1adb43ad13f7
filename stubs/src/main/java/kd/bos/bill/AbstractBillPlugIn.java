package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the platform's base plug-in of bill and base-data forms.
 */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
