/*
 * Wraps a BigDecimal amount and formats it with two decimals, optionally prefixed by the US dollar
 * symbol or shown with no decimals above a limit. Each constructor sets the price and then builds
 * the formatters and currency together. The string constructor leaves all of these null for empty,
 * "null" or "-1" text. Every formatting method returns "" when the price is null, so the null
 * formatters are never reached.
 */
package com.valrofen.android.managers.retail;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class EMSPrice implements Serializable {

	static final long serialVersionUID = 860123615898183714L;

	private BigDecimal price;
	/**
	 * Created only alongside a price in initFormatters.
	 */
	private NumberFormat priceFormatter;
	private NumberFormat truncatedPriceFormatter;

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	private Currency currency;

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	/**
	 * For example, "12.5" gives 12.5 and "-1" gives no price. Non-numeric text makes the
	 * BigDecimal constructor throw NumberFormatException, and nothing here catches it.
	 */
	public EMSPrice(String priceString) {
		if ((priceString != null && !priceString.isEmpty())
				&& priceString.compareTo("null") != 0
				&& priceString.compareTo("-1") != 0) {
			setPrice(new BigDecimal(priceString));
			initFormatters();
		}
	}

	public EMSPrice(BigDecimal price) {
		try {
			this.setPrice(price);
			initFormatters();
		} catch (Exception e) {
			this.price = null;
			e.printStackTrace();
		}
	}

	public EMSPrice(int price) {
		try {
			this.setPrice(new BigDecimal(price));
			initFormatters();
		} catch (Exception e) {
			this.price = null;
			e.printStackTrace();
		}
	}

	public EMSPrice(float price) {
		try {
			// The float is widened to double, so the exact binary value is kept; 0.1f becomes
			// 0.100000001490116119384765625 and is displayed as 0.10 after rounding.
			this.setPrice(new BigDecimal(price));
			initFormatters();
		} catch (Exception e) {
			this.price = null;
			e.printStackTrace();
		}
	}

	public EMSPrice(double price) {
		try {
			this.setPrice(new BigDecimal(price));
			initFormatters();
		} catch (Exception e) {
			this.price = null;
			e.printStackTrace();
		}
	}

	private void initFormatters() {
		// getInstance uses the default locale, so separators follow the device; in a US locale,
		// 1234.5 is formatted as "1,234.50".
		priceFormatter = java.text.NumberFormat.getInstance();
		priceFormatter.setMaximumFractionDigits(2);
		priceFormatter.setMinimumFractionDigits(2);

		truncatedPriceFormatter = java.text.NumberFormat.getInstance();
		// With zero fraction digits the default half-even rounding applies, so 12.5 gives "12" and
		// 13.5 gives "14".
		truncatedPriceFormatter.setMaximumFractionDigits(0);
		truncatedPriceFormatter.setMinimumFractionDigits(0);

		// TODO : improve when needed
		currency = Currency.getInstance("USD");
	}

	@Override
	public String toString() {
		if (price == null) {
			return "";
		}
		return priceFormatter.format(getPrice());
	}

	public String toStringWithSymbol() {
		if (price == null) {
			return "";
		}
		return getCurrency().getSymbol(Locale.US)
				+ priceFormatter.format(getPrice());
	}

	public String toStringWithSymbolTruncated(BigDecimal truncateAbove) {

		if (price == null) {
			return "";
		}

		// Prices below the limit keep their cents. With a limit of 100, 99.99 gives "$99.99" and
		// 100 gives "$100".
		if (price.compareTo(truncateAbove) < 0) {
			return toStringWithSymbol();
		} else {
			return getCurrency().getSymbol(Locale.US)
					+ truncatedPriceFormatter.format(getPrice());
		}
	}
}
