/*
 * List plugin for check schemes shown under a group tree. It keeps the base tree behaviour and
 * sorts rows by their group's sortnum.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;

/**
 * Description: 核对方案的插件
 */
public class DmwDataCheckSchemeListPlugin extends AbstractImbdBdTreeListPlugin {

	public DmwDataCheckSchemeListPlugin() {
		super();
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Builds the order string "group.sortnum asc", so rows sort by the sort number of their
		// group.
		e.setOrderBy(String.join(".", "group", "sortnum") + " asc");
	}
}
