/*
 * Shows the images from the intent in a ViewPager, one full-screen ImageView per image, filled by
 * the app's image loader, and opens at the requested page. The page indicator is wired to the
 * pager only when there is more than one image; otherwise it is hidden. Tapping an image or the
 * close button goes to the same EMPImageViewCloseListener. finish puts the current page in the
 * result so the caller can return to it.
 */
package com.valrofen.android.ui.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.managers.retail.EMSImage;
import com.valrofen.android.ui.util.ViewPagerAdapter;
import com.valrofen.android.ui.widgets.CirclePageIndicator;

import java.util.ArrayList;

/**
 * A product's pictures full screen. Closing it answers RESULT_OK with the page shown.
 */
public class EMPImageViewActivity extends EMPBaseActivity {
    private static final String KEY_IMAGES = "images";
    private static final String KEY_PAGE = "page";

    private ViewPager mPager;

    /**
     * The images travel as a Serializable extra, which is why an ArrayList is taken rather than a
     * List. The page is the zero-based index shown first.
     */
    public static Intent getIntent(Context context, ArrayList<EMSImage> images, int page) {
        return new Intent(context, EMPImageViewActivity.class).putExtra(KEY_IMAGES, images).putExtra(KEY_PAGE, page);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        final EMPImageViewCloseListener close = new EMPImageViewCloseListener(this);
        // The cast is unchecked because the extra comes back only as a Serializable.
        ArrayList<EMSImage> images = (ArrayList<EMSImage>) getIntent().getSerializableExtra(KEY_IMAGES);
        mPager = (ViewPager) findViewById(R.id.imageViewPager);
        mPager.setAdapter(new ViewPagerAdapter<EMSImage>(images) {
            @Override
            protected View getView(ViewGroup container, EMSImage item) {
                ImageView view = new ImageView(EMPImageViewActivity.this);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setOnClickListener(close);
                getEMPApplication().getImageLoader().displayImage(item.getProcessedUrl(), view);
                return view;
            }
        });
        // Passing false jumps straight to the page without the scroll animation. Page 0 is used
        // when no page was given.
        mPager.setCurrentItem(getIntent().getIntExtra(KEY_PAGE, 0), false);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.imageViewPageIndicator);
        if (images.size() > 1) {
            indicator.setViewPager(mPager);
        } else {
            indicator.setVisibility(View.GONE);
        }
        findViewById(R.id.imageViewClose).setOnClickListener(close);
    }

    @Override
    public void finish() {
        // mPager is still null if finish runs before onCreate set it up, and page 0 is then
        // reported.
        setResult(RESULT_OK, new Intent().putExtra(KEY_PAGE, mPager == null ? 0 : mPager.getCurrentItem()));
        super.finish();
    }
}
