/*
 * Cuts a tall bitmap into a top part and a bottom strip whose height matches the collections top
 * bar scaled to the bitmap, and hands both to every registered BitmapSplitListener. The bitmap
 * comes either directly or from a URI fetched with the application's shared image loader, whose
 * callback runs the same split; loadImages instead accepts a pair that is already split. The
 * loading flag lets only one URI fetch run at a time, and loaded plus the two stored bitmaps
 * record the last result.
 */
package com.valrofen.android.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.R;
import com.rennozo.android.log.RennozoLog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class EMSImageSplitter extends ImageView {

    ImageLoader imageLoader;

    private int axis = FIXED_WIDTH;
    private boolean loaded = false;
    /**
     * True from the start of a URI fetch until its callback finishes, fails or is cancelled; while
     * true, further URI loads are ignored.
     */
    private boolean loading;
    private boolean mTop = false;
    private String mUri = "";

    /**
     * Display size captured once in initialize; the split math converts screen pixels to bitmap
     * pixels with screenWidth and sizes the visible area with screenHeight.
     */
    private int screenWidth;
    private int screenHeight;

    private int topHeight;
    private int bottomHeight;

    private Bitmap topBitmap;
    private Bitmap bottomBitmap;

    public int getTopHeight() {
        return topHeight;
    }

    public void setTopHeight(int topHeight) {
        this.topHeight = topHeight;
    }

    public int getBottomHeight() {
        return bottomHeight;
    }

    public void setBottomHeight(int bottomHeight) {
        this.bottomHeight = bottomHeight;
    }

    // Array of BitmapSplitListeners
    private ArrayList<BitmapSplitListener> bitmapSplitListeners = new ArrayList<>();

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public static final int FIXED_WIDTH = 0;
    public static final int FIXED_HEIGHT = 1;

    public interface BitmapSplitListener {
        void onBitmapSplit(Bitmap top, Bitmap bottom);
    }

    public int getAxis() {
        return axis;
    }

    public void setAxis(int axis) {
        this.axis = axis;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public Bitmap getTopBitmap() {
        return topBitmap;
    }

    public void setTopBitmap(Bitmap topBitmap) {
        this.topBitmap = topBitmap;
    }

    public Bitmap getBottomBitmap() {
        return bottomBitmap;
    }

    public void setBottomBitmap(Bitmap bottomBitmap) {
        this.bottomBitmap = bottomBitmap;
    }

    public EMSImageSplitter(Context context) {
        super(context);
        initialize();
    }

    public EMSImageSplitter(Context context, BitmapSplitListener bitmapSplitListener) {
        super(context);
        initialize();
        addBitmapSplitListener(bitmapSplitListener);
    }

    public EMSImageSplitter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Run by each constructor: takes the shared image loader, reads the display size and sets
     * CENTER, which draws the image unscaled in the middle of the view.
     */
    public void initialize() {
        imageLoader = EMPApplication.getInstance().getImageLoader();
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

        setScaleType(ScaleType.CENTER);
    }

    public void addBitmapSplitListener(BitmapSplitListener listener) {
        bitmapSplitListeners.add(listener);
    }

    /**
     * Checks the stored bitmaps, not the loaded flag, which setLoaded can change on its own.
     */
    public boolean areImagesLoaded() {
        return topBitmap != null && bottomBitmap != null;
    }

    /**
     * Stores an already split pair as is and calls listeners synchronously in the order they were
     * added.
     */
    public void loadImages(Bitmap top, Bitmap bottom) {
        topBitmap = top;
        bottomBitmap = bottom;
        loaded = true;

        if (bitmapSplitListeners.size() > 0) {
            for (BitmapSplitListener listener : bitmapSplitListeners) {
                listener.onBitmapSplit(top, bottom);
            }
        }
    }

    public void loadImage(Bitmap bitmap, int axis) {
        setAxis(axis);

        EMPApplication.getInstance().getResources();
        // Top bar height in screen pixels, truncated to int, then scaled by bitmap width over
        // screen width into bitmap rows; it becomes the height of the bottom strip.
        float offset = (int) getResources().getDimension(R.dimen.collections_top_bar_height);
        offset *= (float) bitmap.getWidth() / (float) screenWidth;

        // Screen height left after the shop zone, top bar and search bar, scaled the same way, is
        // the part of the bitmap meant to stay visible.
        float adjustedHeight = screenHeight
                - getResources().getDimension(R.dimen.collections_shop_zone_height)
                - getResources().getDimension(R.dimen.collections_top_bar_height)
                - getResources().getDimension(R.dimen.search_bar_height);
        adjustedHeight *= (float) bitmap.getWidth() / (float) screenWidth;

        float yPosition = bitmap.getHeight() - adjustedHeight;

        yPosition = Math.max(0, yPosition);

        // The top crop starts at the rows that do not fit the visible area, clamped to 0 when the
        // bitmap is shorter and to offset when it is much taller. Screen width 1080, bitmap
        // 1080×3000, top bar 120, visible 1000: offset 120, adjusted 1000, 3000 − 1000 = 2000
        // clamps to 120, so the top takes rows 120–2880 and the bottom 2880–3000.
        yPosition = Math.min(offset, yPosition);

        // Top runs from yPosition to where the bottom strip begins; the bottom strip is the last
        // offset rows. Screen width 1080, bitmap 540×1000, top bar 120, visible area 1000: offset
        // 60, adjusted 500, yPosition 60, top rows 60–940, bottom 940–1000. Height must exceed
        // offset plus yPosition or createBitmap throws.
        topBitmap = Bitmap.createBitmap(bitmap, 0, (int) yPosition, bitmap.getWidth(), bitmap.getHeight() - (int) offset - (int) yPosition);
        RennozoLog.w(EMSImageSplitter.class.getSimpleName(), "loadImage", "vcall - top bitmap ratio = " + (float) bitmap.getHeight() / bitmap.getWidth());
        // The bottom strip holds the last offset rows, whatever yPosition is.
        bottomBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - (int) offset, bitmap.getWidth(), (int) offset);

        loaded = true;

        // Listeners run before loading is cleared, so they still see isLoading() return true.
        if (bitmapSplitListeners.size() > 0) {
            for (BitmapSplitListener listener : bitmapSplitListeners) {
                listener.onBitmapSplit(topBitmap, bottomBitmap);
            }
        }
        loading = false;
    }

    public void loadImage(String uri, int axis) {
        // A call made while a fetch is pending is dropped, even with a different URI or axis.
        if (!loading) {
            loading = true;
            mUri = uri;
            setAxis(axis);

            imageLoader.loadImage(uri, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Repeats the split of loadImage(Bitmap, int) on the fetched bitmap, then
                    // notifies listeners and clears loading.
                    EMPApplication.getInstance().getResources();
                    float offset = (int) getResources().getDimension(R.dimen.collections_top_bar_height);
                    offset *= (float) loadedImage.getWidth() / (float) screenWidth;

                    float adjustedHeight = screenHeight
                            - getResources().getDimension(R.dimen.collections_shop_zone_height)
                            - getResources().getDimension(R.dimen.collections_top_bar_height)
                            - getResources().getDimension(R.dimen.search_bar_height);
                    adjustedHeight *= (float) loadedImage.getWidth() / (float) screenWidth;

                    float yPosition = loadedImage.getHeight() - adjustedHeight;

                    yPosition = Math.max(0, yPosition);

                    yPosition = Math.min(offset, yPosition);

                    topBitmap = Bitmap.createBitmap(loadedImage, 0, (int) yPosition, loadedImage.getWidth(), loadedImage.getHeight() - (int) offset - (int) yPosition);
                    RennozoLog.w(EMSImageSplitter.class.getSimpleName(), "loadImage", "vcall - top bitmap ratio = " + (float) loadedImage.getHeight() / loadedImage.getWidth());
                    bottomBitmap = Bitmap.createBitmap(loadedImage, 0, loadedImage.getHeight() - (int) offset, loadedImage.getWidth(), (int) offset);

                    loaded = true;

                    if (bitmapSplitListeners.size() > 0) {
                        for (BitmapSplitListener listener : bitmapSplitListeners) {
                            listener.onBitmapSplit(topBitmap, bottomBitmap);
                        }
                    }
                    loading = false;
                }

                // Failure and cancellation only clear loading, so a later call can fetch again;
                // the earlier bitmaps and loaded flag stay as they were.
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    loading = false;
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    loading = false;
                }
            });
        }
    }
}
