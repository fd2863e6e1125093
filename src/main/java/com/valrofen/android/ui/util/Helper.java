/*
 * Static UI helpers: view id generation, view snapshots, text measurement, square and circular
 * bitmap framing, and a RenderScript blur. They also start a loading animation and launch a dialog
 * activity. The two framing methods share the same centering arithmetic, and CircleBitmapDisplayer
 * calls the circular one. The only shared state is the id counter, updated atomically.
 */
package com.valrofen.android.ui.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMPBaseActivity;
import com.valrofen.android.R;
import com.valrofen.android.ScriptC_lighten;
import com.rennozo.android.log.RennozoLog;

import java.util.concurrent.atomic.AtomicInteger;

public class Helper {

    /**
     * Next id to hand out on older platforms. It starts at 1 and stays within 1..0x00FFFFFF.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger( 1 );

    @SuppressLint( "NewApi" )
    public static int generateViewId() {
        // Below API 17 ids come from a compare-and-set loop, so concurrent callers never get the
        // same value. From API 17 on, the platform generator is used.
        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            for ( ; ; ) {
                final int result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                // Example: result 0x00FFFFFF gives newValue 0x01000000, which is over the limit,
                // so the stored value wraps to 1.
                if ( newValue > 0x00FFFFFF ) newValue = 1; // Roll over to 1, not 0.
                if ( sNextGeneratedId.compareAndSet( result, newValue ) ) {
                    return result;
                }
            }
        } else
            return View.generateViewId();
    }

    /**
     * Returns null when the view is null or drawing throws. width and height set the bitmap size
     * and are not taken from the view.
     */
    public static Bitmap captureScreen( View view, int width, int height ) {
        Bitmap b = null;
        try {
            if ( view != null ) {
                b = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
                Canvas c = new Canvas( b );
                view.draw( c );
            }
        } catch ( Exception e ) {
            RennozoLog.d( "ui.util.Helper", "captureScreen", "Failed to capture screenshot because:" + e.getMessage() );
        }

        return b;
    }

    public static float getTextWidth( TextView v ) {
        Paint testPaint = new Paint();

        testPaint.set( v.getPaint() );
        // A view not yet measured, or measured at zero width, reports 0. Otherwise the full text
        // is measured with a copy of the view's paint.
        return v.getMeasuredWidth() <= 0 ? 0 : testPaint.measureText( v.getText().toString() );
    }

    /**
     * type is derived from w and h, but the canvas size comes from the bitmap itself. Example: a
     * 100x60 bitmap gives type 2, a 100x100 canvas and a circle of radius 49 centered at 50. With
     * SRC_IN the bitmap, drawn at y = 50 - 30 = 20, keeps only the pixels inside that circle.
     */
    public static Bitmap createEncircledBitmap( Bitmap bitmap, int w, int h, float borderWidth, int borderColor ) {
        int type = w > h ? 2 : ( h > w ? 1 : 0 ); // 0: square, 1: taller than wide, 2: wider than tall
        int maxDimension = Math.max( bitmap.getWidth(), bitmap.getHeight() );
        int halfDimension = maxDimension / 2;

        Bitmap output = Bitmap.createBitmap( maxDimension, maxDimension, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( output );

        final Paint paint = new Paint();
        final Rect rect = new Rect( 0, 0, maxDimension, maxDimension );
        paint.setAntiAlias( true );

        // The canvas starts fully transparent, so everything outside the circle stays clear.
        canvas.drawARGB( 0, 0, 0, 0 );
        paint.setColor( Color.WHITE );
        canvas.drawCircle( halfDimension, halfDimension, halfDimension - 1, paint );
        paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
        int x = 0, y = 0;
        if ( type == 1 )
            x = ( maxDimension / 2 - ( w / 2 ) );
        else if ( type == 2 )
            y = ( maxDimension / 2 - ( h / 2 ) );
        canvas.drawBitmap( bitmap, x, y, paint );

        if ( borderWidth > 0 ) {
            Paint borderPaint = new Paint();
            borderPaint.setAntiAlias( true );
            borderPaint.setColor( borderColor );
            borderPaint.setStrokeWidth( borderWidth );
            borderPaint.setStyle( Paint.Style.STROKE );

            // The stroke is centered on its radius, so pulling it in by half the width keeps it on
            // the canvas. Width 3 gives a radius of 50 - ceil(1.5) = 48, and a ring from 46.5 to
            // 49.5.
            canvas.drawCircle( halfDimension, halfDimension, ( float ) ( halfDimension - Math.ceil( borderWidth / 2 ) ), borderPaint );
        }

        return output;
    }

    /**
     * Same square canvas and centering as createEncircledBitmap, without the circular mask or
     * border.
     */
    public static Bitmap createAspectAdjustedBitmap( Bitmap bitmap, int w, int h ) {
        int type = w > h ? 2 : ( h > w ? 1 : 0 ); // 0: square, 1: taller than wide, 2: wider than tall
        int maxDimension = Math.max( bitmap.getWidth(), bitmap.getHeight() );
        int halfDimension = maxDimension / 2;

        Bitmap output = Bitmap.createBitmap( maxDimension, maxDimension, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( output );

        final Paint paint = new Paint();
        paint.setAntiAlias( true );

        canvas.drawARGB( 0, 0, 0, 0 );
        paint.setColor( Color.WHITE );
        int x = 0, y = 0;
        if ( type == 1 )
            x = ( maxDimension / 2 - ( w / 2 ) );
        else if ( type == 2 )
            y = ( maxDimension / 2 - ( h / 2 ) );
        canvas.drawBitmap( bitmap, x, y, paint );

        return output;
    }

    @SuppressWarnings( "deprecation" )
    @TargetApi( 17 )
    public static Bitmap blurImageNew( Bitmap bitmap, Context context, float blurRadius ) {
        Bitmap bmp = null;

        // Returns null for a null bitmap, below API 17, or when any step throws.
        if ( bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            RenderScript rs = null;
            try {
                // The bitmap is scaled so its longer side is about 80 pixels: 400x200 gives scale
                // min(0.2, 0.4) = 0.2, so the blur runs on 80x40.
                double xScale = 80.0 / bitmap.getWidth();
                double yScale = 80.0 / bitmap.getHeight();
                double scale = Math.min( xScale, yScale );

                int newX = ( int ) Math.round( bitmap.getWidth() * scale );
                int newY = ( int ) Math.round( bitmap.getHeight() * scale );
                Bitmap resized = Bitmap.createScaledBitmap( bitmap, newX, newY, true );
                Bitmap converted = RGB565toARGB888( resized );
                // A bitmap with the same size and config as the input allocation, which copyTo
                // then fills with the result.
                bmp = Bitmap.createBitmap( converted );

                rs = RenderScript.create( context );

                Allocation input = Allocation.createFromBitmap( rs, converted, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT );
                Allocation outputBlur = Allocation.createTyped( rs, input.getType() );
                Allocation output = Allocation.createTyped( rs, input.getType() );

                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create( rs, Element.U8_4( rs ) );
                ScriptC_lighten scriptLighten = new ScriptC_lighten( rs );
                script.setRadius( blurRadius );
                script.setInput( input );
                script.forEach( outputBlur );
                // The blurred pixels pass through the lighten script's dim kernel before reaching
                // output.
                scriptLighten.forEach_dim( outputBlur, output );

                output.copyTo( bmp );

            } catch ( Exception e ) {
                bmp = null;
            } finally {
                // Destroying the context releases its allocations and scripts too.
                if ( rs != null )
                    rs.destroy();
            }
        }

        return bmp;
    }

    /**
     * getPixels yields ARGB ints whatever the source config, so copying them into an ARGB_8888
     * bitmap gives the four-byte pixels that the U8_4 blur allocation uses.
     */
    private static Bitmap RGB565toARGB888( Bitmap img ) {
        int numPixels = img.getWidth() * img.getHeight();
        int[] pixels = new int[numPixels];

        //Get the pixels.  Each int is the color values for one pixel.
        img.getPixels( pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight() );

        //Create a Bitmap of the appropriate format.
        Bitmap result = Bitmap.createBitmap( img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888 );

        //Set RGB pixels.
        result.setPixels( pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight() );
        return result;
    }

    public static void createAndStartLoadingIndicator( ImageView imgView, int padding ) {
        // The loading_indicator resource must be an AnimationDrawable, or this cast throws.
        AnimationDrawable aniDraw = ( AnimationDrawable ) EMPApplication.getInstance().getResources().getDrawable( R.drawable.loading_indicator );

        InsetDrawable insDraw = new InsetDrawable( aniDraw, padding );

        imgView.setImageDrawable( insDraw );
        // Started after it is set on the view, with padding inset on every side.
        aniDraw.start();
    }


    /**
     * context must be an EMPBaseActivity, since it is cast to one to start the dialog activity for
     * a result under requestCode.
     */
    public static void launchAlertDialogActivity(Context context, int titleId, int messageId, int requestCode) {
        Intent intent = EMPDisplayDialogActivity.getIntent(context, titleId, messageId);
        ((EMPBaseActivity) context).startActivityForResult(intent, requestCode);
    }

}
