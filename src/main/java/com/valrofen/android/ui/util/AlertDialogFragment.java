/*
 * Builds an alert dialog whose title, message and button labels come from the argument bundle that
 * the static factories fill, with either resource ids or plain strings. onCreateDialog reads that
 * bundle once, always adds a positive button, and adds a negative button only when the factory
 * stored a "negative" key. The two listeners default to dismissing the dialog and can be replaced
 * through setters. The icon and the listeners are held only in fields, not in the bundle. onStart
 * and onStop report each start and stop to the monitoring agent's ApplicationStateMonitor.
 */
package com.valrofen.android.ui.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.valrofen.android.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class AlertDialogFragment extends DialogFragment implements TraceFieldInterface {
    private Drawable icon;
    /**
     * Default positive action that only dismisses; setPositiveListener replaces it.
     */
    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     dialog.dismiss();
                                                 }
                                             };
    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                                                 public void onClick( DialogInterface dialog, int which ) {
                                                     dialog.dismiss();
                                                 }
                                             };

    /**
     * Stores resource ids under "title", "message" and "positive" and leaves out "negative", so
     * the dialog shows a single button.
     */
    public static AlertDialogFragment newInstance( int title, int message, int dismissText ) {
        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt( "title", title );
        args.putInt( "message", message );
        args.putInt( "positive", dismissText );
        frag.setArguments( args );
        return frag;
    }

    /**
     * Stores the title and message as strings under "title_string" and "message_string", while the
     * button label stays a resource id.
     */
    public static AlertDialogFragment newInstance( String title, String message, int dismissText ) {
        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString( "title_string", title );
        args.putString( "message_string", message );
        args.putInt( "positive", dismissText );
        frag.setArguments( args );
        return frag;
    }


    /**
     * Same as the one-button id variant, plus a "negative" label id that makes onCreateDialog add
     * a second button.
     */
    public static AlertDialogFragment newInstance( int title, int message, int positiveText, int negativeText ) {
        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt( "title", title );
        args.putInt( "message", message );
        args.putInt( "positive", positiveText );
        args.putInt( "negative", negativeText );
        frag.setArguments( args );
        return frag;
    }

    public static AlertDialogFragment newInstance( String title, String message, int positiveText, int negativeText ) {
        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString( "title_string", title );
        args.putString( "message_string", message );
        args.putInt( "positive", positiveText );
        args.putInt( "negative", negativeText );
        frag.setArguments( args );
        return frag;
    }


    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

        setStyle( R.style.AppTheme, R.style.AppTheme );
        // The string branch is taken only when "title_string" is non-null; otherwise both title
        // and message are read as resource ids.
        if ( getArguments().getString( "title_string" ) == null ) {
            builder.setTitle( getArguments().getInt( "title" ) );
            builder.setMessage( getArguments().getInt( "message" ) );
        } else {
            builder.setTitle( getArguments().getString( "title_string" ) );
            builder.setMessage( getArguments().getString( "message_string" ) );
        }

        // The listener fields are read here, when the dialog is built, so setPositiveListener,
        // setNegativeListener and setIcon only take effect if called before this method runs.
        builder.setPositiveButton( getArguments().getInt( "positive" ), positiveListener );
        // containsKey rather than getInt, because a missing key would read as 0 and still add a
        // button.
        if ( getArguments().containsKey( "negative" ) )
            builder.setNegativeButton( getArguments().getInt( "negative" ), negativeListener );

        if ( icon != null )
            builder.setIcon( icon );

        return builder.create();
    }

    public void setIcon( Drawable draw ) {
        this.icon = draw;
    }

    public void setNegativeListener( DialogInterface.OnClickListener listener ) {
        this.negativeListener = listener;
    }

    public void setPositiveListener( DialogInterface.OnClickListener listener ) {
        this.positiveListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each onStart is paired with an activityStopped call in onStop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

    /**
     * Left empty, so any trace passed in is ignored.
     */
    @Override
    public void _nr_setTrace(Trace trace) {
    }
}
