package com.pelnedor.android.xmen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.pelnedor.android.util.LogUtil;
import com.pelnedor.android.xmen.lib.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * AsyncTask to load the game's sound layout.
 */
public class GameLoadTask extends AsyncTask<Void, Void, Void> {

  private static final String TAG = "GameLoadTask";

  /**
   * Used on the UI thread for the dialog and from the background thread to open the raw resource.
   */
  private Activity mActivity = null;
  private ProgressDialog mProgressDialog = null;
  private boolean mSuccess = false;
  private String mLayoutXml = null;

  /**
   * Only one listener is kept; addListener replaces any earlier one.
   */
  private GameloadListener mListener;

  public interface GameloadListener {
    public void onComplete();
  }

  /**
   * Constructor.
   */
  public GameLoadTask( Activity activity ) {

    mActivity = activity;

  }

  /**
   * Return whether load is successful or not.
   */
  public boolean isSuccessful() {

    // Meaningful only after doInBackground has finished; until then it is still false.
    return mSuccess;

  }

  /**
   * Get the layout XML for the sound assets.
   */
  public String getLayoutXml() {

    return mLayoutXml;

  }

  /**
   * Listen for when the loader finishes.
   */
  public void addListener( GameloadListener listener ) {

    mListener = listener;

  }

  @Override
  protected void onPreExecute() {

    // Create and display the progress dialog.
    mProgressDialog = new ProgressDialog( mActivity );
    mProgressDialog.setIndeterminate( true );
    mProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
    // Not cancelable, so it stays up until onPostExecute or onCancelled dismisses it.
    mProgressDialog.setCancelable( false );
    mProgressDialog.setMessage( mActivity.getString( R.string.dialog_load_message ) );
    mProgressDialog.show();

  }

  @Override
  protected Void doInBackground( Void ... args ) {

    // Load the sound data.
    mLayoutXml = loadSoundLayout();

    if ( mLayoutXml != null ) {

      LogUtil.d( TAG, "Layout XML: " + mLayoutXml );
      mSuccess = true;

    } else {

      LogUtil.e( TAG, "Failed loading sound layout" );
      mSuccess = false;

    }

    return null;

  }


  /**
   * Load the sound layout file.
   *
   * @return String containing the XML or null.
   */
  private String loadSoundLayout() {

    String s = null;
    StringBuilder contents = new StringBuilder();
    // readLine strips line ends, so this separator is added back after every line, including the
    // last: lines a and b give a, sep, b, sep.
    String sep = System.getProperty( "line.separator" );

    try {

      // Load the XML file.
      InputStream is = mActivity.getResources().openRawResource( R.raw.sound );
      BufferedReader input = new BufferedReader( new InputStreamReader( is ), 8192 );

      try {

        String line = null;
        while ( ( line = input.readLine() ) != null ) {

          contents.append( line );
          contents.append( sep );

        }

      } finally {

        input.close();

      }

    } catch ( FileNotFoundException ex ) {

      // This catch must stay before IOException, its superclass, or it becomes unreachable.
      LogUtil.e( TAG, "Couldn't find the file " + ex );
      return s;

    } catch ( IOException ex ) {

      LogUtil.e( TAG, "Error reading file " + ex );
      return s;

    }

    // An empty resource yields an empty string rather than null, so it still counts as success.
    s = contents.toString();
    return s;

  }

  @Override
  protected void onProgressUpdate( Void ... progress ) {

  }

  @Override
  protected void onPostExecute( Void result ) {

    LogUtil.i( TAG, "onPostExecute" );

    if ( mProgressDialog != null ) {

      mProgressDialog.dismiss();
      mProgressDialog = null;

    }

    if ( mListener != null ) {

      mListener.onComplete();

    }

  }

  @Override
  protected void onCancelled() {

    // A cancelled load skips onPostExecute, so its dialog is dismissed here.
    if ( mProgressDialog != null ) {

      mProgressDialog.dismiss();
      mProgressDialog = null;

    }

  }

}
