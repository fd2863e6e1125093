/*
 * Drives a right-side or left-side navigation drawer from an image button and fades the button's
 * second drawable layer as the drawer moves. It listens both to the drawer and to clicks on the
 * button. A null button disables both the fading and the click handling.
 */
package com.valrofen.android.ui.util;

import android.graphics.drawable.LayerDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import com.rennozo.android.log.RennozoLog;

public class EMSActionBarDrawerToggle implements DrawerLayout.DrawerListener, View.OnClickListener {
    private final ImageButton mButton;
    private final DrawerLayout mDrawerLayout;
    private LayerDrawable mDrawable = null;

    public EMSActionBarDrawerToggle(DrawerLayout drawerLayout, ImageButton menuButton ) {
        mButton = menuButton;
        mDrawerLayout = drawerLayout;

	    	if (mButton != null) {
	    	    // The button's drawable must be a LayerDrawable with at least two layers, because
	    	    // layer 1 is the one faded below.
	    	    mDrawable = (LayerDrawable) mButton.getDrawable();
	    	    menuButton.setOnClickListener( this );
	    	}
    }


    @Override
    public void onDrawerSlide( View drawerView, float slideOffset ) {
        // Alpha falls as the drawer opens: slideOffset 0.5 gives 255 - 127.5 = 127.5, which
        // truncates to 127. Offset 0 gives 255, and 1 gives 0.
        if (mDrawable != null)  mDrawable.getDrawable( 1 ).setAlpha( (int) (255 - (slideOffset * 255.0f)) );
     }

    @Override
    public void onDrawerOpened( View drawerView ) {
        RennozoLog.d(EMSActionBarDrawerToggle.class.getSimpleName(), "onDrawerOpened", "" );
        if (mDrawable != null) mDrawable.getDrawable( 1 ).setAlpha( 0 );

    }

    @Override
    public void onDrawerClosed( View drawerView ) {
        RennozoLog.d(EMSActionBarDrawerToggle.class.getSimpleName(), "onDrawerClosed", "" );
        if (mDrawable != null) mDrawable.getDrawable( 1 ).setAlpha( 255 );

    }

    @Override
    public void onDrawerStateChanged( int newState ) {
        RennozoLog.d(EMSActionBarDrawerToggle.class.getSimpleName(), "onDrawerStateChanged", "" + newState );

    }

    @Override
    public void onClick( View v ) {
        if ( mDrawerLayout != null ) {
            // An open end drawer is closed first. The else below belongs only to the start check,
            // so the start drawer is toggled either way.
            if (mDrawerLayout.isDrawerOpen(Gravity.END)) mDrawerLayout.closeDrawer(Gravity.END);
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) mDrawerLayout.closeDrawer( Gravity.START);
            else mDrawerLayout.openDrawer( Gravity.START );

        }
    }

}
