package com.valrofen.android.ui.refine;

import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.retail.EMSShopWithProducts;
import com.valrofen.android.managers.retail.EMSSort;

/**
 * The contract a hosting activity implements so that refine screens can read and change the
 * current category, shop, shop sort, product sort and search term. EMPSortFragment casts its
 * activity to this type when the activity implements it.
 */
public interface EMPRefineDelegate {
	/*
	 * Category
	 */
	public EMSCategory getCategory();
	public void setCategory(EMSCategory category);

	/*
	 * Shop
	 */
	public EMSShop getShop();
	/**
	 * The getter returns the wider EMSShop type, while the setter takes an EMSShopWithProducts.
	 */
	public void setShop(EMSShopWithProducts displayShop);
	
	/*
	 * Shop Sort
	 */
	public EMSSort getShopSort();
	public void setShopSort(EMSSort sort);
	
	/*
	 * Product Sort
	 */
	public EMSSort getProductSort();
	public void setProductSort(EMSSort sort);
	
	/*
	 * Search Term
	 */
	public String getSearchTerm();
	public void setSearchTerm(String term);
}
