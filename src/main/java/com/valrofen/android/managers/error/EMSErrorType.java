/*
 * Lists error kinds, each tied to the numeric code given to the error manager. Generic is 0 and
 * the rest run from 2000 to 2009.
 */
package com.valrofen.android.managers.error;

public enum EMSErrorType {
	Generic(0),
	NotImplemented(2000),
	Server(2001),
	NotAuthorized(2002), 
	InvalidCredentials(2003), 
	InvalidRegisterInfo(2004),
	LayoutFailure(2005),
	PageLoadFailure(2006),
	AddToCart(2007),
	FacebookLinkError(2008),
	CouponError(2009);

	private int code;
	
	private EMSErrorType(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
}
