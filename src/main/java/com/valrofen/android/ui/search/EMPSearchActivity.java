package com.valrofen.android.ui.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.retail.EMSShopSuggestion;
import com.valrofen.android.managers.retail.EMSSort;
import com.valrofen.android.ui.util.Helper;
import com.rennozo.android.error.RennozoException;

import java.util.ArrayList;
import java.util.List;

/**
 * The search overlay over a blurred picture of home: shops are suggested as the user types, and
 * a submitted term opens the results, or, from a shop, goes back to the shop as "search_term".
 */
public class EMPSearchActivity extends EMPBaseActivity implements TextView.OnEditorActionListener, AdapterView.OnItemClickListener {
    private static final String KEY_SHOP = "shop";
    private static final String KEY_CATEGORY = "category";
    private static final float BLUR_RADIUS = 8f;

    private EMSShop mShop;
    private EMSCategory mCategory;
    private EMSShopSuggestAdapter mSuggestions;
    /**
     * This holds the latest trimmed text, and replies for any other term are dropped.
     */
    private String mTerm = "";

    public static Intent getIntent(Context context, EMSShop shop, EMSCategory category) {
        return new Intent(context, EMPSearchActivity.class).putExtra(KEY_SHOP, shop).putExtra(KEY_CATEGORY, category);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_entry);
        mShop = (EMSShop) getIntent().getSerializableExtra(KEY_SHOP);
        mCategory = (EMSCategory) getIntent().getSerializableExtra(KEY_CATEGORY);

        Bitmap home = getStoreManager().getHomeBitmap();
        // Without a home bitmap, or when the blur returns null, the layout's own background stays.
        Bitmap blurred = home == null ? null : Helper.blurImageNew(home, this, BLUR_RADIUS);
        if (blurred != null) {
            findViewById(R.id.searchBackground).setBackgroundDrawable(new BitmapDrawable(getResources(), blurred));
        }

        EditText entry = (EditText) findViewById(R.id.searchEntry);
        entry.setOnEditorActionListener(this);
        entry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                suggest(s.toString().trim());
            }
        });
        mSuggestions = new EMSShopSuggestAdapter(this, R.id.item_name, new ArrayList<EMSShopSuggestion>());
        mSuggestions.setSelectedText("");
        ListView list = (ListView) findViewById(R.id.searchSuggestions);
        list.setAdapter(mSuggestions);
        list.setOnItemClickListener(this);
        // The suggestion list is shown only when the search is not inside a shop.
        list.setVisibility(mShop == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Shops are suggested only on the overlay opened from home.
     */
    private void suggest(final String term) {
        mTerm = term;
        // Empty text, or an opened shop, empties the list without making a request.
        if (mShop != null || term.isEmpty()) {
            mSuggestions.clear();
            return;
        }
        getEMPApplication().getRetailManager().suggest(term, mCategory == null ? null : mCategory.getId(),
                new EMSRetailManager.Listener<List<EMSShopSuggestion>>() {
                    @Override
                    public void onSuccess(List<EMSShopSuggestion> result) {
                        // Replies can arrive out of order. After typing "ab" then "abc", a late
                        // reply for "ab" is dropped because mTerm is already "abc".
                        if (term.equals(mTerm)) {
                            mSuggestions.setSelectedText(term);
                            mSuggestions.clear();
                            mSuggestions.addAll(result);
                        }
                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        // A failure empties the list whatever term it was for.
                        mSuggestions.clear();
                    }
                }, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EMSShopSuggestion suggestion = mSuggestions.getItem(position);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("em://store?storeId=" + suggestion.getId())));
        finish();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Search action or an Enter key event goes on. Anything else returns false,
        // leaving it to the default handling.
        if (actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
            return false;
        }
        String term = v.getText().toString().trim();
        if (term.isEmpty()) {
            // Empty input is consumed and does nothing.
            return true;
        }
        if (mShop != null) {
            // When opened from a shop, the term goes back to the caller as the result.
            setResult(RESULT_OK, new Intent().putExtra(EMPBaseSearchActivity.KEY_SEARCH_TERM, term));
        } else {
            // When opened from home, results start sorted by Most relevant, with this overlay's
            // category and no shop.
            startActivity(EMPBaseSearchActivity.getIntent(this, term, mCategory, null, EMSSort.EMSSortMostRelevant, null));
        }
        finish();
        return true;
    }
}
