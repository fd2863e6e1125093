/*
 * Maps each kind of favorite to the lowercase key the favorites service uses, and maps a key back
 * to its kind.
 */
package com.valrofen.android.managers.favorites;

public enum EMSFavoriteType {
	PRODUCT("product"),
	STORE("store"),
	CATEGORY("category");
	
	private String key;
	
	private EMSFavoriteType(String key) {
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}
	
	/**
	 * The match is exact and case-sensitive, so "Product" or null throws IllegalArgumentException
	 * rather than returning null.
	 */
	public static EMSFavoriteType fromString(String key) {
		EMSFavoriteType result = null;
		if (key != null) {
			for (EMSFavoriteType item : EMSFavoriteType.values()) {
				if (key.equals(item.key)) {
					result = item;
					break;
				}
			}
		}
		if (result==null) {
			throw new IllegalArgumentException("No favorite with type "+key+" found");
		}
		return result;
	}
}
