/*
 * Pairs an icon drawable id with a title for one list row.
 */
package com.mirarix.zbaboIM.gui.users;

public class BasicListViewRow {
	public int resId;
	public String title;

	public BasicListViewRow(int resId, String title) {
		this.resId = resId;
		this.title = title;
	}
}
