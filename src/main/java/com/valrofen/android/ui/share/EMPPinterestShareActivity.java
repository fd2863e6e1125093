/*
 * Shares a link and an image to Pinterest through the PinIt library, then closes itself. The
 * creating intent carries four string extras under the EXTRA_* keys, and onCreate copies them into
 * fields. onResume starts the pin once, guarded by the shared flag. The listener finishes the
 * activity when PinIt reports completion.
 */
package com.valrofen.android.ui.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.managers.utils.Helper;
import com.pinterest.pinit.PinIt;
import com.pinterest.pinit.PinItListener;

/**
 * Class for sharing on Pinterest.
 */
public class EMPPinterestShareActivity extends EMPBaseActivity {

    /**
     * Set as soon as the pin starts, so that later onResume calls, such as when the user comes
     * back to this activity, do not start a second pin.
     */
    private boolean shared = false;
    private String message;
    private String subject;
    private String link;
    private String imageUrl;

    private static String EXTRA_MESSAGE = "message";
    private static String EXTRA_SUBJECT = "subject";
    private static String EXTRA_LINK = "link";
    private static String EXTRA_IMAGEURL = "imageUrl";

    /**
     * Any argument may be null; getStringExtra then returns null for it in onCreate.
     */
    public static Intent createStartActivityIntent(Context context, String message, String subject, String link, String imageUrl) {
        Intent intent = new Intent(context.getApplicationContext(), EMPPinterestShareActivity.class);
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

        Intent intent = getIntent();
        message = intent.getStringExtra(EXTRA_MESSAGE);
        subject = intent.getStringExtra(EXTRA_SUBJECT);
        link = intent.getStringExtra(EXTRA_LINK);
        imageUrl = intent.getStringExtra(EXTRA_IMAGEURL);
	}

    @Override
    protected void onResume() {
        super.onResume();

        // When offline nothing happens and shared stays false, so the pin is tried again on the
        // next resume while the activity stays open.
        if (Helper.isNetworkConnected() && !shared) {
            shared = true;

            PinIt.setPartnerId("YOUR_PINTEREST_PARTNER_ID");
            PinIt pinIt = new PinIt();
            pinIt.setImageUrl(imageUrl);
            pinIt.setDescription(subject);
            pinIt.setUrl(link);
            pinIt.setListener(new PinItListener() {
                @Override
                public void onComplete(boolean completed) {
                    super.onComplete(completed);
                    finish();
                }
                @Override
                public void onException(Exception e) {
                    handleException(e);
                }
            });
            pinIt.doPinIt(this);
        }
    }
}
