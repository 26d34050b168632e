/*
 * Shows a modal alert over MainActivity for a network error, built from the title and message
 * string resource ids given to the constructor. Retry restarts the activity's setup at
 * STATE_INIT_REGISTER, and Quit finishes the activity.
 */
package com.pelnedor.android.xmen;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Display AlertDialog for network errors, with Retry and Quit buttons
 */
public class NetworkErrorDialog
{
    private int                    mTitle             = -1;
    private int                    mMessage           = -1;

    private MainActivity           mActivityContext   = null;
    private AlertDialog            mAlertDialog       = null;
    /**
     * Retry is added only while this is true, and nothing in this class changes it.
     */
    private boolean                mPositiveButtonEnabled = true;

    public NetworkErrorDialog(MainActivity pActivity, int pTitle, int pMessage)
    {
        mActivityContext = pActivity;
        mTitle = pTitle;
        mMessage = pMessage;
    }

    /**
     * Each call builds and shows a new dialog, keeping only the latest in mAlertDialog.
     */
    public void showDialog()
    {
        AlertDialog.Builder myAlertDialogBuilder = new AlertDialog.Builder(mActivityContext);

        // Setup Errors
        myAlertDialogBuilder.setTitle(mTitle);
        myAlertDialogBuilder.setMessage(mMessage);

        if(mPositiveButtonEnabled)
        {
            myAlertDialogBuilder.setPositiveButton(com.pelnedor.android.xmen.lib.R.string.error_retry_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Initialize Main again
                    mActivityContext.initialize(MainActivity.STATE_INIT_REGISTER);
                }
            });
        }

        myAlertDialogBuilder.setNegativeButton(com.pelnedor.android.xmen.lib.R.string.error_quit_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Ends the app
                mActivityContext.finish();
            }
        });
        
        // This leaves the two buttons as the only way to close it, so the user must pick Retry or
        // Quit.
        myAlertDialogBuilder.setCancelable(false); // The dialog can't be triggered by the "Cancel Key"

        mAlertDialog = myAlertDialogBuilder.create();
        mAlertDialog.setOwnerActivity(mActivityContext);

        mAlertDialog.show();
    }
}
