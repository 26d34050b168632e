package com.pelnedor.android.xmen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelnedor.android.xmen.lib.R;

/**
 * Screen for picking the server host, branch and environment, which are then passed to
 * MainActivity as extras.
 */
public class BranchSwitchActivity extends Activity {

	// Application specific settings.  Make sure to update these accordingly.
	public static final String GAME			= "xmen";

	// URL's for different environments.
  public static final String QA_URL		= "https://staging.example";
  public static final String TEST_URL		= "https://test-server.example";
  public static final String LOCAL_URL		= "http://192.168.173.179";

	/**
	 * Constants for extras and preferences.
	 */
	public static final String EXTRA_RETURN_FROM_BRANCH_SWITCH = "com.pelnedor.android.branchswitch.EXTRA_RETURN_FROM_BRANCH_SWITCH";
	/**
	 * Extra keys are matched by exact string, so the reading side must use these same constants.
	 */
	public static final String EXTRA_HOST = "com.pelnedor.android.branchswitch.HOST";
	public static final String EXTRA_BRANCH = "com.pelnedor.android.branchswitch.BRANCH";
	public static final String EXTRA_ENVIRONMENT = "com.pelnedor.android.branchswitch.ENVIRONMENT";
	public static final String SELECTED_BRANCH = "com.pelnedor.android.branchswitch.SELECTED_BRANCH";
	public static final String SELECTED_HOST = "com.pelnedor.android.branchswitch.SELECTED_HOST";
	public static final String SELECTED_ENVIRONMENT = "com.pelnedor.android.branchswitch.SELECTED_ENVIORONMENT";

	@Override
  protected void onCreate( Bundle savedInstanceState ) {

  	super.onCreate( savedInstanceState );
		// The layout must be set first; hideKeyboard looks up its text fields, and they would be
		// null without it.
		setContentView( R.layout.activity_branch_switch );

		// Close the keypad after the user is done typing.
		hideKeyboard( R.id.text_host );
		hideKeyboard( R.id.text_branch );

	}

	/**
	 * Close the keyboard when the user taps the enter key.
	 *
	 * @param viewId ID of a widget to monitor.
	 */
	private void hideKeyboard( int viewId ) {

		// The id must name an EditText in this layout, or the cast or the listener call fails.
		EditText text = ( EditText ) findViewById( viewId );

		text.setOnEditorActionListener( new TextView.OnEditorActionListener() {

			public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {

				// Soft keyboard actions can arrive with a null event; those are left unhandled
				// here, as are all keys other than Enter.
				boolean handled = false;

				// The user tapped the enter key.
				if ( ( event != null ) && ( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) ) {

					InputMethodManager in = ( InputMethodManager ) getSystemService( INPUT_METHOD_SERVICE );
					in.hideSoftInputFromWindow( v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
					handled = true;

				}
				// Returning false lets the field's default editor action run.
				return handled;

			}

		} );

	}


	/**
	 * Set the XMEN branch and the environment to use.  There are three
	 * choices:  QA, TEST, and LOCAL.
	 *
	 * @param view points to a view containing requested environment
	 */
	public void switchBranchEnvironment( View view ) {

    // Has the button been checked?
    boolean checked = ( ( RadioButton ) view ).isChecked();

    // Check which environment button was clicked.
    EditText text_host = ( EditText ) findViewById( R.id.text_host );
    EditText text_branch = ( EditText ) findViewById( R.id.text_branch );
    RadioGroup group_lang = ( RadioGroup ) findViewById( R.id.radio_lang );
    // The clicked button picks the environment; the language comes from whichever language button
    // is checked, or -1 if none is.
    int env_id = view.getId();
    int lang_id = group_lang.getCheckedRadioButtonId();
    String url = getUrl( env_id, lang_id );

    // Set the host.
    if ( checked )
			text_host.setText( url );

		// Set the branch.
		if ( env_id == R.id.qa ) {

			// The branch is set whether or not the button is checked; only the host depends on
			// checked.
			text_branch.setText( "release-release-candidate-en" );

		} else if ( env_id == R.id.test ) {

			text_branch.setText( "" );

		} else if ( env_id == R.id.local ) {

			text_branch.setText( "trunk" );

		}

	}


	/**
	 * Set the XMEN language to use.
	 *
	 * @param view points to a view containing requested language
	 */
	public void switchBranchLanguage( View view ) {

    // Has the button been checked?
    boolean checked = ( ( RadioButton ) view ).isChecked();

    // Check which language button was clicked.
    EditText text_host = ( EditText ) findViewById( R.id.text_host );
    RadioGroup group_env = ( RadioGroup ) findViewById( R.id.radio_env );
    int lang_id = view.getId();
    int env_id = group_env.getCheckedRadioButtonId();
    String url = getUrl( env_id, lang_id );

    // Set the host.
    if ( checked )
      text_host.setText( url );

	}

	/**
	 * Get the host's URL based upon the environment and language chosen.
	 *
	 * @param environment - Environment chosen
	 * @param language - Language chosen
	 * @return - Host's URL
	 */
	private String getUrl( int environment, int language ) {

		// QA_URL is the fallback, so an unknown id, such as the -1 of an empty radio group, yields
		// the QA host.
		String url = QA_URL;

		// Determine the environment to use.
		if ( environment == R.id.local ) {

			url = LOCAL_URL;

		} else if ( environment == R.id.test ) {

			url = TEST_URL;

		} else if ( environment == R.id.qa ) {

			url = QA_URL;

		}

		return url;

	}


	/**
	 * Connect to the XMEN branch going to specified host and switch to the
	 * main game screen.
	 *
	 * @param view
	 */
	public void connectToBranch( View view ) {

		// Get an intent for the main activity.
		Intent intent = new Intent( this, MainActivity.class );
    EditText text_host = ( EditText ) findViewById( R.id.text_host );
    EditText text_branch = ( EditText ) findViewById( R.id.text_branch );
    // With no environment button checked the id is View.NO_ID, and QA is used, as getUrl does for
    // the host.
    RadioGroup group_env = ( RadioGroup ) findViewById( R.id.radio_env );
    int env_id = group_env.getCheckedRadioButtonId();

    // Get the URL and branch.
    RadioButton env_button = ( RadioButton ) findViewById( env_id != View.NO_ID ? env_id : R.id.qa );
    String host = text_host.getText().toString();
    String branch = text_branch.getText().toString();
    // The environment extra is the button label in lower case, so a label of QA is sent as qa.
    String environment = env_button.getText().toString().toLowerCase();

		// Start the main activity.
    intent.putExtra( EXTRA_HOST, host );
    intent.putExtra( EXTRA_BRANCH, branch );
    intent.putExtra( EXTRA_ENVIRONMENT, environment );
		// Marks the launch as coming from this screen.
		intent.putExtra( EXTRA_RETURN_FROM_BRANCH_SWITCH, true );
		startActivity( intent );
		// Finishing removes this screen from the back stack, so Back from the game does not return
		// here.
		finish();

	}

}
