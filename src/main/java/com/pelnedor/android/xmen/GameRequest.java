package com.pelnedor.android.xmen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.pelnedor.android.gcm.GCMManager;
import com.pelnedor.android.util.Device;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.LogUtil;
import com.pelnedor.android.util.UserID;
import com.pelnedor.android.util.Util;
import com.pelnedor.android.xmen.lib.R;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle all web service requests made to the game's backend.
 */
public class GameRequest {

  private static final String TAG = "GameRequest";

  // Maximum number of attempts before the game gives up on
  // registering with the game server.
  private static final int MAX_ATTEMPTS = 5;

  /**
   * Game activity blindly passes itself into the game request in order to communicate with the UI thread
   * (e.g. for showing the upgrade dialog).
   */
  private Activity mActivity = null;

  @SuppressWarnings( "unused" )
  private String mData = null;

  /**
   * Construct a new game request.
   */
  public GameRequest( Activity activity ) {

    mActivity = activity;

  }


  /**
   * Register with the XMEN backend server.
   *
   * @return true or false
   */
  public boolean register() {
    // Starts the countdown at 5. Failures retry with 4, 3, 2, 1 and 0, so up to six posts are made
    // before the error dialog.
    return register(MAX_ATTEMPTS);
  }


  /**
   * Register with the XMEN backend server and retry if we can.
   *
   * @return true or false
   */
  private boolean register(int attempts) {

    // Obtain game properties.
    GameProperties gameProps = GameProperties.getInstance();

    // Create post data.
    Map<String, String> params = new HashMap<String, String>();
    String uuid = UserID.getUUID( mActivity );
    String uupw = Util.getUUPW( mActivity );
    // The signature covers uuid and uupw together with the shared secret from the game properties.
    String signature = Util.calculateSignature( uuid, uupw, gameProps.getProperty( "game.sharedSecret" ) );
    String appVersion = gameProps.getProperty( "game.app.version" );
    String lang = gameProps.getProperty( "game.lang", "en" );
    // The two properties are joined with no separator added, so one of them must supply the slash.
    String registerURL = gameProps.getProperty( "game.url" ) + gameProps.getProperty( "game.url.account.register" );

    // Device density and profile
    DisplayMetrics metrics = mActivity.getApplicationContext().getResources().getDisplayMetrics();
    float density = metrics.density;
    String device = Device.getInstance( mActivity ).getDeviceProfile().toString();

    // Add the device's push token if it exists.
    String device_token = null;

    // Add the post parameters.
    params.put( "app_version", appVersion );
    params.put( "lang", lang );
    params.put( "signature", signature );
    params.put( "uuid", uuid );
    params.put( "os_type", "android" );
    params.put( "uupw", uupw );
    // Density is sent as float text; for example, 2.0 becomes "2.0".
    params.put( "dp", density + "" );
    params.put( "device", device );

    // Add token options if push notification is actually enabled by the
    // user.
    if ( ( Boolean.valueOf( GameProperties.getInstance().getProperty( "game.gcm.enabled" ) ) )
        && ( GCMManager.getInstance().isPushEnabled() ) ) {

      // Reached only when game.gcm.enabled parses as true; Boolean.valueOf gives false for a
      // missing property.
      device_token = GCMRegistrar.getRegistrationId( mActivity );

      // An empty id means there is no push registration yet, so no device_token is posted.
      if ( !device_token.equals( "" ) ) {

        params.put( "device_token", device_token );

      }

    }

    LogUtil.d( TAG, "uuid: " + uuid );
    LogUtil.d( TAG, "appVersion: " + appVersion );
    LogUtil.d( TAG, "register url: " + registerURL );
    LogUtil.d( TAG, "device: " + device );
    LogUtil.d( TAG, "device_token: " + device_token );

    // Make the HTTP post call.
    String response = Util.post( mActivity, registerURL, params );

    return parseResponse( response, attempts );

  }

  /**
   * Log the player into the backend XMEN server.
   *
   * @return true or false
   */
  public boolean login() {

    // Obtain game properties.
    GameProperties gameProps = GameProperties.getInstance();

    // Create post data.
    Map<String, String> params = new HashMap<String, String>();

    // Connection parameters.
    String uuid = UserID.getUUID( mActivity );
    // Unlike register, login does not post uupw; it is used only in the signature.
    String uupw = Util.getUUPW( mActivity );
    String signature = Util.calculateSignature( uuid, uupw, gameProps.getProperty( "game.sharedSecret" ) );
    String appVersion = gameProps.getProperty( "game.app.version" );
    String lang = gameProps.getProperty( "game.lang", "en" );
    String loginURL = gameProps.getProperty( "game.url" ) + gameProps.getProperty( "game.url.account.login" );
    DisplayMetrics metrics = mActivity.getApplicationContext().getResources().getDisplayMetrics();
    float density = metrics.density;
    String device = Device.getInstance( mActivity ).getDeviceProfile().toString();

    // Add the device's push token if it exists.
    String device_token = null;

    // Add the post parameters.
    params.put( "app_version", appVersion );
    params.put( "lang", lang );
    params.put( "signature", signature );
    params.put( "uuid", uuid );
    params.put( "os_type", "android" );
    params.put( "dp", density + "" );
    params.put( "device", device );

    // Add token options if push notification is actually enabled by the
    // user.
    if ( ( Boolean.valueOf( GameProperties.getInstance().getProperty( "game.gcm.enabled" ) ) )
        && ( GCMManager.getInstance().isPushEnabled() ) ) {

      device_token = GCMRegistrar.getRegistrationId( mActivity );

      if ( !device_token.equals( "" ) ) {

        params.put( "device_token", device_token );

      }

    }

    LogUtil.d( TAG, "uuid: " + uuid );
    LogUtil.d( TAG, "appVersion: " + appVersion );
    LogUtil.d( TAG, "login url: " + loginURL );
    LogUtil.d( TAG, "device: " + device );
    LogUtil.d( TAG, "device_token: " + device_token );

    // Make the HTTP post call.
    String response = Util.post( mActivity, loginURL, params );

    // Login starts with the full retry count, and its retries go through register, not login.
    return parseResponse( response, MAX_ATTEMPTS );

  }

  /**
   * Parse the server response as JSON.
   *
   * @param response
   * @param attempts
   */
  private boolean parseResponse( String response, int attempts ) {

    boolean success = false;

    try {

      // Parse the JSON response.
      LogUtil.d( TAG, "Parse response: " + response );
      // A null or malformed response throws here and ends in the catch below.
      final JSONObject obj = new JSONObject( response );

      if ( obj.getString( "status" ).equals( "success" ) ) {

        success = true;

        String update_url = obj.getJSONObject( "data" ).getString( "update_url" );

        // A non-empty update_url takes precedence. The quality level is not saved and the view is
        // not reloaded; the player is sent to the store instead.
        if ( update_url != null && !update_url.isEmpty() ) {
          // runOnUiThread builds the dialog on the UI thread, whatever thread parses the response.
          mActivity.runOnUiThread( new Runnable() {

            public void run() {

              String message;

              try {

                // Falls back to the bundled update text when data has no message.
                message = obj.getJSONObject( "data" ).getString( "message" );

              } catch ( JSONException e1 ) {

                message = mActivity.getString( R.string.dialog_update_message );

              }

              AlertDialog.Builder builder = new AlertDialog.Builder( mActivity );

              builder
              .setMessage( message )
              .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick( DialogInterface dialog, int which ) {

                  // Stop loading the WebView.
                  WebView wv = ( ( MainActivity ) mActivity ).getWebView();

                  if ( wv != null ) {

                    wv.stopLoading();

                  }

                  final String appPackageName = mActivity.getPackageName();

                  try {

                    // The market scheme opens the store app; when nothing handles it, the web
                    // store page is opened instead.
                    mActivity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appPackageName ) ) );

                  } catch ( ActivityNotFoundException anfe ) {

                    mActivity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://play.google.com/store/apps/details?id=" + appPackageName ) ) );

                  }

                  // The activity finishes after handing off to the store, so the old version does
                  // not keep running.
                  mActivity.finish();

                }

              } );

              // Not cancelable, so the only way out is OK, which leads to the store.
              builder.setCancelable( false );
              AlertDialog dialog = builder.create();
              dialog.show();

            }

          } );

          success = true;

        } else {

          // Save the maximum quality level to the device's preferences.
          int qualityLevel = obj.getJSONObject( "data" ).getInt( "max_quality_level" );
          // getPreferences is private to this activity, so the value must be read back through the
          // same activity's preferences.
          SharedPreferences.Editor spe = mActivity.getPreferences( Activity.MODE_PRIVATE ).edit();
          spe.putInt( "user.pref.qualitymax", qualityLevel );
          spe.commit();

          // Pop over to the main thread and reload the web view.
          mActivity.runOnUiThread( new Runnable() {
            public void run() {
              WebView wv = ( ( MainActivity ) mActivity ).getWebView();

              if ( wv != null ) {

                wv.reload();

              }
            }

          } );

        }

      } else {

        //Retry logic
        if (attempts>0) {

          // Every non-success status, whether from register or login, retries through register
          // with one fewer attempt.
          attempts--;
          LogUtil.d( TAG, "Registering with " + attempts + " attempts remaining." );
          success = register(attempts);

        //No retries remaining, display the dialog
        } else {
          // Shown only once the count has reached 0; mActivity must be a MainActivity.
          NetworkErrorDialog alert = new NetworkErrorDialog( (MainActivity)mActivity, R.string.error_network_title, R.string.error_network_message );
          alert.showDialog();

          LogUtil.w( TAG, "Failed response: " + response );
        }
      }

    } catch ( Exception e ) {

      // Exceptions are logged here instead of propagating; the result is success as it stood
      // before the throw.
      LogUtil.e( TAG, e.getMessage(), e );

    }

    return success;

  }

}
