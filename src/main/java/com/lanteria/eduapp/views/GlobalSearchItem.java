/*
 * One row of global search results: either a book header (bIsHeader set, txt holds the book name)
 * or a page hit with its snippet and product.
 */
package com.lanteria.eduapp.views;

import library.bookreader.api.model.Product;

class GlobalSearchItem 
{
	public int nPageNO = -1;
	public String txt = "";
	public boolean bIsHeader = false;
	public Product Book = null;
GlobalSearchItem(int pageNO, String text, boolean isHeader, Product book)
{
	nPageNO = pageNO;
	txt = text;
	bIsHeader = isHeader;
	Book = book;
}
}
