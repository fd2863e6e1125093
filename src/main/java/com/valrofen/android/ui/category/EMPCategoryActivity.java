/*
 * Shows the category tree and opens a newest-first search for any category the user picks, logging
 * the chosen category's name. A new intent sent to the running activity resets the category view
 * instead of building a new screen.
 */
package com.valrofen.android.ui.category;

import android.content.Intent;
import android.os.Bundle;

import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.retail.EMSSort;
import com.valrofen.android.ui.search.EMPBaseSearchActivity;
import com.valrofen.android.ui.widgets.categories.CategoryView;

public class EMPCategoryActivity extends EMPBaseActivity implements CategoryView.OnCategorySelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category);

        getEMPApplication().getTracker().logEvent(this, "Category: Appeared");

        ((CategoryView)findViewById(R.id.categoryActivityLayout)).setOnCategorySelectedListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        CategoryView categoryView = (CategoryView)findViewById(R.id.categoryActivityLayout);
        categoryView.resetCategories(false, true);
    }

    @Override
    public void onCategorySelected(EMSCategory category, boolean isAttribute) {

        // The attribute flag is ignored, so attribute and plain picks open the same search.
        onCategorySelected(category);
    }

    @Override
    public void onCategorySelected(EMSCategory category) {

        // Only the category and the newest-first sort are set; the other search arguments are
        // null.
        startActivity(EMPBaseSearchActivity.getIntent(this, null, category, null, EMSSort.EMSSortNewest, null));

        // A null category still opens the search, but no click is logged.
        if ( category != null ) {
            getEMPApplication().getTracker().logEventWithObjectsAndKeys(this, "Category: Clicked", "Category", category.getName());
        }
    }
}
