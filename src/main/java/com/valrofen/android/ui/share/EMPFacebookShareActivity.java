/*
 * Opens an active Facebook session asking for publish_actions. Once the session is open, it posts
 * the intent's message, subject, link and image URL to me/feed asynchronously and finishes. The
 * shared flag lets each instance start this only once, even though onResume runs again after the
 * login screen returns. onActivityResult hands login results to the active session so its status
 * callback can run.
 */
package com.valrofen.android.ui.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.managers.utils.Helper;

import java.util.Arrays;

/**
 * Posts the message, title, link and picture to the user's Facebook feed through the user's
 * Facebook session, once, then closes.
 */
public class EMPFacebookShareActivity extends EMPBaseActivity {
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_SUBJECT = "subject";
    private static final String EXTRA_LINK = "link";
    private static final String EXTRA_IMAGEURL = "imageUrl";
    private static final String PUBLISH_PERMISSION = "publish_actions";

    private boolean shared = false;

    public static Intent createStartActivityIntent(Context context, String message, String subject, String link, String imageUrl) {
        // Built on the application context, so the intent keeps no reference to the caller.
        Intent intent = new Intent(context.getApplicationContext(), EMPFacebookShareActivity.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_SUBJECT, subject);
        intent.putExtra(EXTRA_LINK, link);
        intent.putExtra(EXTRA_IMAGEURL, imageUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_pinterest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a network nothing happens and shared stays false, so the next resume tries
        // again.
        if (Helper.isNetworkConnected() && !shared) {
            shared = true;
            Session.openActiveSession(this, true, Arrays.asList(PUBLISH_PERMISSION), new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (exception != null) {
                        // An error goes to handleException, and the screen stays open.
                        handleException(exception);
                    } else if (state.isOpened()) {
                        Bundle post = new Bundle();
                        post.putString("message", getIntent().getStringExtra(EXTRA_MESSAGE));
                        // The subject is sent as the post's name field.
                        post.putString("name", getIntent().getStringExtra(EXTRA_SUBJECT));
                        post.putString("link", getIntent().getStringExtra(EXTRA_LINK));
                        post.putString("picture", getIntent().getStringExtra(EXTRA_IMAGEURL));
                        // The post's reply is not awaited; the screen finishes right after sending
                        // it.
                        new Request(session, "me/feed", post, HttpMethod.POST).executeAsync();
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
