/*
 * Builds a shop's about page from one EMSShop passed in the fragment arguments. onCreateView fills
 * four sections: the description and the returns, other and shipping policies, each with a
 * TextView and WebView pair. When Helper.isHtml classifies the text as HTML, the WebView is loaded
 * and the TextView hidden. Otherwise the text is set and the WebView hidden, and when there is no
 * text both are hidden. The returns status line is always shown.
 */
package com.valrofen.android.ui.shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.R;
import com.valrofen.android.managers.retail.EMSShop;
import com.valrofen.android.managers.utils.Helper;

public class EMSShopAboutFragment extends EMSBaseFragment {
    /**
     * Argument key under which getInstance stores the shop and onCreate reads it back.
     */
    private static final String KEY_SHOP = "shop";

    private EMSShop mShop;

    public static EMSShopAboutFragment getInstance(EMSShop shop) {
        EMSShopAboutFragment f = new EMSShopAboutFragment();
        Bundle args = new Bundle();
        // The shop is kept as a Serializable in the arguments, so a fragment the system recreates
        // still finds its shop in onCreate.
        args.putSerializable(KEY_SHOP, shop);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by getInstance; a fragment created any other way has no
        // arguments, and this line throws.
        mShop = (EMSShop) getArguments().getSerializable(KEY_SHOP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_about, container, false);
        TextView about = (TextView) view.findViewById(R.id.shopAboutTitle);
        TextView aboutText = (TextView) view.findViewById(R.id.shopAboutText);
        WebView webViewDescription = (WebView) view.findViewById(R.id.webViewDescription);
        // The description section depends on hasDescription, while the three policy sections below
        // only test for null.
        if (mShop.hasDescription()) {
            about.setText(getResources().getString(R.string.shopProfile));
            if (Helper.isHtml(mShop.getDescription())){
                // html description
                webViewDescription.loadDataWithBaseURL(null, mShop.getDescription(), "text/html", "UTF-8", null);
                aboutText.setVisibility(View.GONE);
            } else {
                // text description
                aboutText.setText(mShop.getDescription());
                webViewDescription.setVisibility(View.GONE);
            }
        } else {
            // With no description, the section title is hidden along with both content views.
            about.setVisibility(View.GONE);
            aboutText.setVisibility(View.GONE);
            webViewDescription.setVisibility(View.GONE);
        }
        TextView extraTitle;
        // returns title
        extraTitle = (TextView) view.findViewById(R.id.shopAboutReturnStatus);
        // The returns status line is chosen by isAcceptsReturns and is shown even when there is no
        // return policy text.
        extraTitle.setText(getResources().getString(
                mShop.isAcceptsReturns() ? R.string.product_returns_accepted
                        : R.string.product_returns_not_accepted));
        WebView returnsWebView;
        TextView returnsTextView;
        // returns
        returnsWebView = (WebView) view.findViewById(R.id.webViewReturnDetails);
        returnsTextView = (TextView) view.findViewById(R.id.shopAboutReturnDetails);
        // The same pattern repeats for each policy: when text is present exactly one of the
        // WebView and TextView stays visible, and when it is null neither does.
        if (mShop.getReturnPolicy() != null) {
            if (Helper.isHtml(mShop.getReturnPolicy())) {
                returnsWebView.loadData(mShop.getReturnPolicy(), "text/html", "UTF-8");
                returnsTextView.setVisibility(View.GONE);            }
            else {
                // text description
                returnsTextView.setText(mShop.getReturnPolicy());
                returnsWebView.setVisibility(View.GONE);
            }
        }
        else {
            returnsTextView.setVisibility(View.GONE);
            returnsWebView.setVisibility(View.GONE);
        }
        WebView otherWebView;
        TextView otherTextView;
        // others
        otherWebView = (WebView) view.findViewById(R.id.webViewOtherDetails);
        otherTextView = (TextView) view.findViewById(R.id.shopAboutOtherDetails);
        if (mShop.getOtherPolicy() != null) {
            if (Helper.isHtml(mShop.getOtherPolicy())) {
                otherWebView.loadData(mShop.getOtherPolicy(), "text/html", "UTF-8");
                otherTextView.setVisibility(View.GONE);
            }
            else {
                // text description
                otherTextView.setText(mShop.getOtherPolicy());
                otherWebView.setVisibility(View.GONE);
            }
        }
        else {
            otherTextView.setVisibility(View.GONE);
            otherWebView.setVisibility(View.GONE);
        }
        WebView shippingWebView;
        TextView shippingTextView;
        // shipping
        shippingWebView = (WebView) view.findViewById(R.id.webViewShippingDetails);
        shippingTextView = (TextView) view.findViewById(R.id.shopAboutShippingDetails);
        if (mShop.getShippingPolicy() != null) {
            if (Helper.isHtml(mShop.getShippingPolicy())) {
                shippingWebView.loadData(mShop.getShippingPolicy(), "text/html", "UTF-8");
                shippingTextView.setVisibility(View.GONE);
            }
            else {
                // text description
                shippingTextView.setText(mShop.getShippingPolicy());
                shippingWebView.setVisibility(View.GONE);
            }
        }
        else {
            shippingTextView.setVisibility(View.GONE);
            shippingWebView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
