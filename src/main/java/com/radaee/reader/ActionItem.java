package com.radaee.reader;

/**
 * One row of a QuickAction: the page it leads to (1-based), its text and the path of its thumbnail image file.
 */
public class ActionItem {

	private int actionId;
	private String title;
	private String thumbPath;

	public ActionItem(int actionId, String title, String thumbPath) {
		this.actionId = actionId;
		this.title = title;
		this.thumbPath = thumbPath;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbPath() {
		return thumbPath;
	}
}
