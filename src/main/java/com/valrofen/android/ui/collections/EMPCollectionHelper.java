/*
 * Turns a collection's main items into list rows, and turns a clicked view's tag into a VIEW
 * intent. createListCollection walks the items in order. Items of type store, product or category
 * are multi rows and take the next item as a second entry when it has the same type; all other
 * items become single rows.
 */
package com.valrofen.android.ui.collections;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.managers.collections.EMSCollection;
import com.valrofen.android.managers.collections.EMSCollectionItem;
import com.rennozo.android.log.RennozoLog;

import java.util.ArrayList;
import java.util.Arrays;

public class EMPCollectionHelper {

	
	public static ArrayList<EMPListItemBase> createListCollection(EMSCollection collection) throws Exception {
		
		
		ArrayList<EMPListItemBase> list = new ArrayList<EMPListItemBase>();

		
		int ndx;
		
		try {
	    EMSCollectionItem item;
	    EMSCollectionItem nextItem;
	    EMPListItemBase itemBase;
	    
	    ArrayList<String> multiList;
	    // Only these three type strings can form paired rows.
	    String[] multiListArray = {"store", "product", "category"};
	    multiList = new ArrayList<String>(Arrays.asList(multiListArray));
	    
		
		for (ndx=0; ndx < collection.getMain().size(); ndx++) {
				
			item = collection.getMain().get(ndx);
			// Null items, and items with no type, are skipped and produce no row.
			if (item != null && item.getType() != null) {
				
				itemBase = new EMPListItemBase();
			
				itemBase.setPrimaryItem(item);
				itemBase.setSecondaryItem(null);
				
				if (multiList.contains(item.getType())) {
					itemBase.setMultiItem(true);
					
					// Example: items [product A, product B, product C, an item of another type D]
					// give rows (A,B), (C alone, still marked multi) and (D single), because C's
					// neighbour has a different type.
					if ((ndx + 1) < collection.getMain().size()) {
						
						nextItem = collection.getMain().get(ndx + 1);
						
						// A neighbour of another type, or a null one, is left for the next pass.
						if (nextItem != null && item.getType().equals(nextItem.getType())) {
							itemBase.setSecondaryItem(nextItem);
							ndx++; // next item is consumed as the secondary one
						}
					}
				}
				else {
					
					itemBase.setMultiItem(false);
				}
				list.add(itemBase);
			}
		}
		}
		catch (IllegalStateException ex) {
			// ignored: the items built so far are returned
		}
		catch (Exception ex) {
			// Other exceptions are logged with their stack trace and rethrown; the activity's
			// catch then closes the screen.
			RennozoLog.d(EMPCollectionHelper.class.getSimpleName(), "layoutCollection", "xcall - Exception message was = " + ex.getClass().getName() );
			RennozoLog.d(EMPCollectionHelper.class.getSimpleName(), "layoutCollection", "xcall - Exception stack trace was = " + Log.getStackTraceString(ex));
			throw ex;
		}
		
		return (list);
	}
	
	public static void handleOnClick(EMPBaseActivity activity, View v) {
			

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The view's tag must hold a URI string; it becomes the data of the started intent.
		intent.setData(Uri.parse((String)v.getTag()));
		activity.startActivityWithView(v, intent);
	}
}
