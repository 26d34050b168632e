package com.pelnedor.android.xmen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelnedor.android.xmen.lib.R;

/**
 * This class represents a dialog that is displayed in the event of an error.
 */
public class ErrorDialog {

	/**
	 * Title and message are string resource ids; -1 is only the initial value, and the constructor
	 * always replaces it.
	 */
	private int mTitle = -1;
	private int mMessage = -1;
	private Activity mActivityContext = null;
	private AlertDialog mAlertDialog = null;
	private boolean mPositiveButtonEnabled = true;

	/**
	 * Construct a new error dialog.
	 * 
	 * @param context - The context this dialog is associated with.
	 * @param title - The title of the dialog box.
	 * @param message - The error message to display in the dialog box.
	 */
	public ErrorDialog( Activity context, int title, int message ) {
	
		mActivityContext = context;
		mTitle = title;
		mMessage = message;
		
	}

	/**
	 * Enable or disable the Retry button.
	 * @param enabled
	 */
	public void enableRetryButton(boolean enabled) {
		// Takes effect only on the next showDialog call; a dialog already shown keeps its buttons.
		mPositiveButtonEnabled = enabled;
	}

	
	/**
	 * Displays a dialog with the specified error message.
	 */
	public boolean showDialog() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( mActivityContext );

		// Display this message to the player.
		alertDialogBuilder.setTitle( mTitle );
		alertDialogBuilder.setMessage( mMessage );

		LocalButtonListener retryListener = null;
		// Without Retry the dialog offers only Quit, which is always added.
		if (mPositiveButtonEnabled) {
			retryListener = new LocalButtonListener();
			alertDialogBuilder.setPositiveButton( R.string.error_retry_button, retryListener );
		}
			
		LocalButtonListener quitListener = new LocalButtonListener();
		alertDialogBuilder.setNegativeButton( R.string.error_quit_button, quitListener );
		// Not cancelable, so Back does not close it; only a button does.
		alertDialogBuilder.setCancelable( false );

		// Display the dialog.  If user taps anywhere but on the
		// buttons, then the dialog does not disappear.
		mAlertDialog = alertDialogBuilder.create();
		mAlertDialog.setOwnerActivity( mActivityContext );
		mAlertDialog.show();

		return !quitListener.isChosen();

	}

	/**
	 * Dismiss the dialog if it is active.
	 */
	public void dismiss() {
		
		// Does nothing if showDialog has never run.
		if ( mAlertDialog != null )
			mAlertDialog.dismiss();
		
	}

	//////////////////////////////////////////////////////////////////
	// PRIVATE INNER CLASSES
	//////////////////////////////////////////////////////////////////
	
	/**
	 * Listener class used to record which button was tapped.
	 */
	private class LocalButtonListener implements DialogInterface.OnClickListener {

		/**
		 * Each listener records clicks only on its own button, so separate instances tell Retry
		 * from Quit.
		 */
		private boolean mChosen = false;

		@Override
		public void onClick( DialogInterface dialog, int which ) {
			mChosen = true;
			// Quit ends the activity, as the network error dialog's Quit does.
			if ( which == DialogInterface.BUTTON_NEGATIVE )
				mActivityContext.finish();
		}

		public boolean isChosen() {
			return mChosen;
		}

	}

}
