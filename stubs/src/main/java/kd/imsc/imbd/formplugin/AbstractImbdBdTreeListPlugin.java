package kd.imsc.imbd.formplugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Stand-in for the shared base plug-in of base-data tree lists (a list with a group tree): the
 * tree's refreshNode event besides the list events.
 */
public abstract class AbstractImbdBdTreeListPlugin extends AbstractListPlugin {

    public void refreshNode(RefreshNodeEvent e) {
    }
}
