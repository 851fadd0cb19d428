/*
 * Plain holder for one bookmark: id, title, comment and page number, each with a getter and
 * setter; page_no is also public, so callers may read or write it directly.
 */
package com.radaee.reader;

/**
 * A bookmark row of the bookmarks database (see database.DBAdapter).
 */
public class BookMark {

	private int id;
	private String title;
	private String comment;
	public int page_no;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getPage_no() {
		return page_no;
	}

	public void setPage_no(int page_no) {
		this.page_no = page_no;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
