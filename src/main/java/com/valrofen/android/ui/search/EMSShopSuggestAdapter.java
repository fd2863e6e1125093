package com.valrofen.android.ui.search;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrofen.android.R;
import com.valrofen.android.managers.retail.EMSShopSuggestion;

import java.util.List;

/**
 * Creates a dynamic list view with the shop suggestion.
 */
public class EMSShopSuggestAdapter extends ArrayAdapter<EMSShopSuggestion> {

    // holds the items passed for the adapter
    private List<EMSShopSuggestion> items;
    // holds the context information
    private Context context;
    // selected text by the user on the suggestion bar.
    private String selectedText;

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    /**
     * Creates a new adapter based on the array adapter.
     * Sets the items and context passed by constructor.
     * @param context The current context.
     * @param textViewResourceId The resource ID for a layout file containing a TextView to use when
     *                 instantiating views.
     * @param items A list with the information for the items.
     */
    public EMSShopSuggestAdapter(Context context, int textViewResourceId,List<EMSShopSuggestion> items) {

        super(context, textViewResourceId, items);
        this.items=items;
        this.context=context;
    }

    /**
     * Gets the items shown in the suggestion row.
     * @param position The positions of the items in the row.
     * @param convertView View for convert the row information to layout information.
     * @param parent The parent in the view to set the information in the layout.
     * @return The view with the appropiated information to be shown to the user.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused and its text is overwritten.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.emp_row_suggest, parent, false);
        }
        // gets the item and adjusts it if necessary
        EMSShopSuggestion item = items.get(position);
        String n = item.getName();
        TextView tv = (TextView) v.findViewById(R.id.item_name);
        // The match ignores case. setSelectedText must be called with a non-null value before rows
        // are built.
        int index = n.toLowerCase().indexOf(getSelectedText().toLowerCase());
        if (index > -1) {
            // highlights the matched part of the name
            SpannableString text = new SpannableString(n.toUpperCase());
            // The span covers the matched characters. For "Main Street" and "st", the index is 5,
            // so the span is 5 to 7 over "MAIN STREET".
            text.setSpan(new ForegroundColorSpan(Color.BLACK),
                    index,
                    index + getSelectedText().length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            tv.setText(text, TextView.BufferType.SPANNABLE);
        }
        else {
            // Names without a match keep their original case.
            tv.setText(n);
        }

        return v;
    }
}
