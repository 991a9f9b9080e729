/*
 * Stand-in for the outside library com.bigkoo:alertview (OnItemClickListener), which no package
 * registry serves. See AlertView for the positions it reports.
 */
package com.bigkoo.alertview;

public interface OnItemClickListener {
    /**
     * @param o        the AlertView whose item was clicked
     * @param position the item's position: destructive items first, then the others; -1 is cancel
     */
    void onItemClick(Object o, int position);
}
