/*
 * Holds one catalogue product together with the quantity wanted, which starts at 1. Its price and
 * its line total (price times quantity) are formatted as euro strings with two decimals.
 */
package de.ixdalia.androidapp.DBLayer;

import java.util.Locale;

/**
 * One product of the ASMC product database, with the quantity the user wants.
 */
public class CProductInfo {
	private static final String TOTAL_LABEL = "Total: ";

	private int proNum;
	private String proName;
	private String proDes;
	private double proPrice;
	private int proQ = 1;

	public CProductInfo(int proNum, String proName, String proDes, double proPrice) {
		this.proNum = proNum;
		this.proName = proName;
		this.proDes = proDes;
		this.proPrice = proPrice;
	}

	static String FormatPrice(double price) {
		// Locale.US fixes the decimal point, so 3.5 becomes "3.50 €" whatever the device locale.
		return String.format(Locale.US, "%.2f \u20ac", price);
	}

	public int getProNum() {
		return proNum;
	}

	public String getProName() {
		return proName;
	}

	public String getProDes() {
		return proDes;
	}

	public String getProPrice() {
		return FormatPrice(proPrice);
	}

	public int getProQ() {
		return proQ;
	}

	public void setProQ(Integer q) {
		proQ = q;
	}

	public String getStrTotalWithLbl() {
		return TOTAL_LABEL + FormatPrice(proPrice * proQ);
	}
}
