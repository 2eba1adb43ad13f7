package kd.imsc.imbd.formplugin;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Stand-in for the shared base plug-in of bill edit forms; it adds nothing to the platform base.
 */
public abstract class AbstractImbdBillPlugin extends AbstractBillPlugIn {
}
