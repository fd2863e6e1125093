/*
 * Shows one page in a full-size web view with JavaScript on, using the URL and the referral flag
 * that getInstance stores in the arguments. The view's client turns the activity's progress
 * indicator on when a page starts loading and clears it when loading finishes. When the flag is
 * set, building the view also posts a LaunchReferralEvent on the default event bus.
 */
package com.valrofen.android.ui.web;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.events.LaunchReferralEvent;

import de.greenrobot.event.EventBus;

/**
 * A web page in the app. A referral page hands the seller referral link to home as it opens,
 * while home, under it, still receives events (until it stops).
 */
public class WebFragment extends EMSBaseFragment {
    private static final String KEY_URL = "url";
    private static final String KEY_REFERRAL = "referral";

    public static WebFragment getInstance(String url, boolean referral) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putBoolean(KEY_REFERRAL, referral);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showActivityProgress(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                clearActivityProgress();
            }
        });
        webView.loadUrl(getArguments().getString(KEY_URL));
        // Checked in onCreateView, so the event is posted each time the view is built, including
        // when the fragment's view is created again from the back stack.
        if (getArguments().getBoolean(KEY_REFERRAL)) {
            EventBus.getDefault().post(new LaunchReferralEvent());
        }
        return webView;
    }
}
