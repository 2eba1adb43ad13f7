package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/**
 * Stand-in for the platform's card entry: an entry shown as cards, driven like an entry grid.
 */
public class CardEntry extends EntryGrid {
}
