/*
 * Drives the game's start-up as a chain of steps run through initialize: registration, then an
 * asynchronous layout load, then sound set-up, then loading the game page into the web view. In
 * debug builds a branch-switch step comes first. Each step calls initialize with the next state
 * when it succeeds, or retries when it fails, and mInitCount allows five tries per step before an
 * error dialog ends the chain. mInit marks that the web view step has run; only after that do the
 * lifecycle callbacks forward to Sound and IAPManager, and onResume logs in again or reloads the
 * page. The marketing tracker hears every lifecycle event whatever the state.
 */
package com.pelnedor.android.xmen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.pelnedor.android.gcm.GCMManager;
import com.pelnedor.android.iap.IAPManager;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.LogUtil;

/**
 * The main activity, xmen's entry point.
 * 
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity {

	/**
	 * The tag use for logging purposes.
	 */
	private static final String TAG = "MainActivity";

	/**
	 * The idle time til re-login (milliseconds).
	 */
	private static final int LOGIN_INTERVAL = 600000;

	/**
	 * The initial state: registration.
	 */
	public static final int STATE_INIT_REGISTER = 0;

	/**
	 * The initial state: layout.
	 */
	private static final int STATE_INIT_LAYOUT = 1;

	/**
	 * The initial state: sound.
	 */
	private static final int STATE_INIT_SOUND = 2;

	/**
	 * The initial state: web view.
	 */
	private static final int STATE_INIT_WEBVIEW = 3;

	/**
	 * The initial state: branch switch logic.
	 */
	private static final int STATE_INIT_BRANCH_SWITCH = 4;

	/**
	 * Whether or not the game is initialized.
	 */
	private boolean mInit = false;

	/**
	 * The retry count for the initial loading (max out at 5). A step that succeeds resets it, so
	 * it counts the tries of the current step.
	 */
	private int mInitCount = 0;

	/**
	 * Whether or not use GCM
	 */
	private boolean mIsGCM = false;

	/**
	 * Whether or not the application is stopped.
	 */
	private boolean mIsStopped = false;

	/**
	 * The layout XML.
	 */
	private String mLayoutXml = null;

	/**
	 * The web view the game is displayed in.
	 */
	private WebView mWebView = null;

	/**
	 * The web view client for the web view.
	 */
	private GameWebViewClient mGameWebViewClient = null;

	/**
	 * The task used for loading game data.
	 */
	private GameLoadTask mGameLoad = null;

	/**
	 * Whether onStop cancelled a layout load that had not finished, so onRestart loads it again.
	 */
	private boolean mGameLoadCancelled = false;

	/**
	 * The application object cast to XMen; every lifecycle callback reaches the marketing tracker
	 * through it, so it must be set in onCreate before anything else uses it.
	 */
	private XMen mApplication = null;
	/**
	 * Activity#onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		LogUtil.d(TAG, "onCreate begins");

		// Do the initial set up.
		super.onCreate(savedInstanceState);
		setContentView(com.pelnedor.android.xmen.lib.R.layout.main);

		mApplication = (XMen) getApplication();

		GameProperties gameProps = GameProperties.getInstance();
		String gcmValue = gameProps.getProperty("game.gcm.enabled");
		// A missing property leaves GCM off; the string must parse as "true" (any case) to enable
		// it.
		if ((gcmValue != null) && (Boolean.valueOf(gcmValue))) {
			// GCM turns on when billing is "google", or when the device runs API 15 or higher
			// whatever the billing; mIsGCM then makes onDestroy release the GCM manager too.
			if (gameProps.getProperty("game.billing").trim().equals("google")
					|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
				mIsGCM = true;
				GCMManager.getInstance().onCreate(this);
			}
		}

		// On API levels above Gingerbread, this lifts all StrictMode thread checks for the main
		// thread, where the synchronous register and login calls below run.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		mApplication.getMarketingTracker().fireOffMarketingSDK(this);
		
		// Boolean.valueOf gives false for a missing or non-"true" value, so only an explicit true
		// setting starts with the branch-switch step instead of registration.
		Boolean debug_mode = Boolean.valueOf(gameProps.getProperty("game.debug"));
		if (debug_mode) {
			LogUtil.debug = true;
			initialize(STATE_INIT_BRANCH_SWITCH);
		} else {
			initialize(STATE_INIT_REGISTER);
		}
		
		LogUtil.d(TAG, "onCreate ends");
	}
	
	/**
	 * Runs twice per branch switch: first on a normal launch, where it hands off to
	 * BranchSwitchActivity, and again when that activity starts this one with the return extra
	 * set, where it applies the choice.
	 */
	private void preFilterBranchSwitch() {
		Intent intent =  new Intent(this, BranchSwitchActivity.class);
		Intent intent_back = getIntent();
	
		// Defaults to false when the extra is absent, which is the case on a plain launch.
		Boolean back_from_branch_switch = intent_back.getBooleanExtra(
				"com.pelnedor.android.branchswitch.EXTRA_RETURN_FROM_BRANCH_SWITCH", false);
		
		String data = GameProperties.getInstance(this).getProperty("game.test.branch");
		Log.d(null, "----- branch switch: " + data);
		Log.d(null, "----- host: " + intent_back.getStringExtra("com.pelnedor.android.branchswitch.HOST"));
		Log.d(null, "----- branch: " + intent_back.getStringExtra("com.pelnedor.android.branchswitch.BRANCH"));
	
		// These extras are null when absent, so on the first pass null values are written to the
		// preferences below.
		String branch_switch_host = intent_back.getStringExtra("com.pelnedor.android.branchswitch.HOST");
		String branch_switch_branch = intent_back.getStringExtra("com.pelnedor.android.branchswitch.BRANCH");
		String branch_switch_env = intent_back.getStringExtra("com.pelnedor.android.branchswitch.ENVIRONMENT");
	
	    String prefKey = GameProperties.getInstance().getProperty("user.pref.key");
	    SharedPreferences prefs = getSharedPreferences(prefKey, Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("com.pelnedor.android.branchswitch.SELECTED_HOST", branch_switch_host);
	    editor.putString("com.pelnedor.android.branchswitch.SELECTED_BRANCH", branch_switch_branch);
	    editor.putString("com.pelnedor.android.branchswitch.SELECTED_ENVIORONMENT", branch_switch_env);
	    editor.commit();
	
	    // Called after commit so the reload sees the saved host, branch and environment.
	    GameProperties.reinitialize(getApplication());
	    
		// Old session cookies are dropped so the next host starts without them; the one-second
		// sleep blocks the main thread to give the clear time to take effect.
		CookieManager.getInstance().removeAllCookie();
		CookieManager.getInstance().removeSessionCookie();
		SystemClock.sleep(1000);

		// Finishing before starting the new activity leaves no copy of this activity behind while
		// the user picks a branch.
		if (!back_from_branch_switch) {
			finish();
			startActivity(intent);
		} else {
			onBranchSwitch();			
		}
	}

	/**
	 * Points the game at the chosen host and branch, then starts the normal chain from
	 * registration.
	 */
	private void onBranchSwitch() {
		LogUtil.d(TAG, "Branch Switch");

		String env = GameProperties.getInstance().getProperty("game.environment");
		String host = GameProperties.getInstance().getProperty("game.host");
		String branch = GameProperties.getInstance().getProperty("game.test.branch");

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		String cookieBranch = "test_branch=" + branch + "; domain=." + getCookieDomain(host) + "; expires=0; path=/";
		String cookieEnv = "test_env=" + env + "; domain=." + getCookieDomain(host) + "; expires=0; path=/";
		LogUtil.d(TAG, "cookie string: " + cookieBranch);
		LogUtil.d(TAG, "cookie string: " + cookieEnv);

		cookieManager.setCookie(host, cookieBranch);
		cookieManager.setCookie(host, cookieEnv);

		CookieSyncManager.getInstance().sync();

		GameProperties gameProps = GameProperties.getInstance();
		gameProps.setProperty("game.url", host + "/web/");
		gameProps.setProperty("game.environment", env);

		// The debug path enters initialize with one try already counted, so this reset gives
		// registration its full five tries.
		mInitCount = 0;
		initialize(STATE_INIT_REGISTER);

	}

	/**
	 * Activity#onStart
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LogUtil.d(TAG, "onStart begins");

		// IAP hooks only run once the web view step has set mInit; before that the IAP manager has
		// not been initialized.
		if (mInit) {
			IAPManager.getInstance().onStart();
		}

		if (mIsStopped) {
			mIsStopped = false;
		}

		mApplication.getMarketingTracker().onStart(this);
		
		LogUtil.d(TAG, "onStart ends");
	}

	/**
	 * Activity#onRestart
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtil.d(TAG, "onRestart");

		// Set by onStop only when a layout load was cut off, so the layout step is restarted
		// instead of leaving the start-up chain stalled.
		if (mGameLoadCancelled) {
			mGameLoadCancelled = false;
			gameLoadLayout();
		}
	}

	/**
	 * Activity#onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d(TAG, "onResume");
		
		// Before start-up completes there is no web view to reload and no sound or IAP to resume.
		if (mInit) {
			Sound.getInstance().onResume();

			String iapEnabledValue = GameProperties.getInstance()
					.getProperty("game.iap.enabled");
			if ((iapEnabledValue != null)
					&& (Boolean.valueOf(iapEnabledValue))) {
				IAPManager.getInstance().onResume();
			}

            // Passing false lets loginToServer decide from the stored last-login time whether to
            // log in or just reload.
            loginToServer(false); // login if too much time has elapsed since the last login.
		}
		
		mApplication.getMarketingTracker().onResume(this);
	}

	/**
	 * Activity#onPause
	 */
	@Override
	protected void onPause() {
		LogUtil.d(TAG, "onPause");

		// Mirrors onResume: the sound and IAP hooks are skipped until start-up has finished.
		if (mInit) {
			Sound.getInstance().onPause();

			String iapEnabledValue = GameProperties.getInstance()
					.getProperty("game.iap.enabled");
			if ((iapEnabledValue != null)
					&& (Boolean.valueOf(iapEnabledValue))) {
				IAPManager.getInstance().onPause();
			}
		}
		
		mApplication.getMarketingTracker().onPause(this);

		super.onPause();
	}

	/**
	 * Activity#onStop
	 */
	@Override
	protected void onStop() {

		LogUtil.d(TAG, "onStop begins");

		mIsStopped = true;

		// A task that already finished is not counted as cancelled; only an unfinished one is
		// restarted by onRestart.
		if (mGameLoad != null) {
			mGameLoadCancelled = mGameLoad.getStatus() != AsyncTask.Status.FINISHED;
			mGameLoad.cancel(true);
			mGameLoad = null;
		}

		if (mInit) {
			Sound.getInstance().onStop();

			String iapEnabledValue = GameProperties.getInstance()
					.getProperty("game.iap.enabled");
			if ((iapEnabledValue != null)
					&& (Boolean.valueOf(iapEnabledValue))) {
				IAPManager.getInstance().onStop();
			}
		}
		
		mApplication.getMarketingTracker().onStop(this);

		LogUtil.d(TAG, "onStop ends");

		super.onStop();
	}

	/**
	 * Activity#onDestroy
	 */
	@Override
	protected void onDestroy() {
		LogUtil.d(TAG, "onDestroy");

		// Double check this is not running.
		if (mGameLoad != null) {
			// onStop normally clears mGameLoad first, so this only acts if onDestroy is reached
			// without onStop running.
			mGameLoad.cancel(true);
		}

		if (mGameWebViewClient != null) {
			mGameWebViewClient.onDestroy();
		}

		Sound.getInstance().onDestroy();
		IAPManager.getInstance().onDestroy();
		if (mIsGCM) {
			GCMManager.getInstance().onDestroy();
		}
		
		mApplication.getMarketingTracker().onDestroy(this);

		super.onDestroy();
	}

	/**
	 * Activity#onKeyDown
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isHandled = false;

		// Back is always consumed, even with no web view, so the system never closes the activity
		// on Back; the page's router handles navigation instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isHandled = true;
			if (mWebView != null) {
				mWebView.loadUrl("javascript:game_router.back(document.getElementById('headerBtnBack'));");
			}
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}

		return isHandled;
	}

	@Override
	public void finish() {
		LogUtil.d(TAG, "Activity finished");
		super.finish();
	}

	/**
	 * Lets other classes check whether the activity is between onStop and the next onStart.
	 */
	public boolean isStopped() {
		return mIsStopped;
	}

	/**
	 * The main logic for registering and loading the initial views.
	 */
	public void initialize(int state) {

		// Step order is REGISTER, LAYOUT, SOUND, WEBVIEW; each failing step calls initialize
		// again, so retries nest on the call stack.
		LogUtil.d(TAG, "Initialize: Step: " + state);

		// Check network connection.
		if (!isConnectedToNetwork()) {

			// No network stops the chain here without using up a retry.
			NetworkErrorDialog alert = new NetworkErrorDialog(
					/* activity */this,
					/* title */com.pelnedor.android.xmen.lib.R.string.error_network_title,
					/* message */com.pelnedor.android.xmen.lib.R.string.error_network_message);
			alert.showDialog();

		} else {

			// Limit number of retries.
			if (mInitCount >= 5) {

				// Because the count grows before each try, a step that fails five times in a row
				// reaches 5 and shows a dialog with no retry button, which ends the chain.
				LogUtil.e(TAG, "Cannot initialize with server");
				ErrorDialog error = new ErrorDialog(this,
						com.pelnedor.android.xmen.lib.R.string.error_general_title,
						com.pelnedor.android.xmen.lib.R.string.error_network_message);
				error.enableRetryButton(false);
				error.showDialog();

			} else {
				// Count this attempt now that the retry limit was checked.
				mInitCount++;

				switch (state) {
				case STATE_INIT_REGISTER: {

					// Register.
					GameRequest request = new GameRequest(this);
					// register runs synchronously on the main thread.
					if (!request.register()) {

						// Retry registration.
						initialize(STATE_INIT_REGISTER);

					} else {

						mApplication.getMarketingTracker().trackRegistration();
						
						// Load layout assets.
						mInitCount = 0;
						// The count is reset so the layout step gets its own five tries.
						initialize(STATE_INIT_LAYOUT);
					}
					break;
				}
				case STATE_INIT_LAYOUT: {
					// Returns at once; the task's listener continues the chain when the load
					// completes.
					gameLoadLayout();
					break;
				}
				case STATE_INIT_SOUND: {
					// If start-up already ran, sound is not set up again and control falls through
					// to the web view case.
					if (!mInit) {
						gameLoadSound();
						break;
					}
					// Already initialized: go on to the web view.
				}
				case STATE_INIT_WEBVIEW: {

					// Reset.
					mGameLoad = null;
					// Set before the web view is configured, so the lifecycle hooks treat the game
					// as running from here on.
					mInit = true;

					GameProperties gameProps = GameProperties.getInstance();
					String url = gameProps.getProperty("game.url");

					// Load web view.
					configureWebView(url + "start");

					String iapEnabledValue = gameProps
							.getProperty("game.iap.enabled");
					if ((iapEnabledValue != null)
							&& (Boolean.valueOf(iapEnabledValue))) {
						// IAP is initialized only when the property parses as true.
						IAPManager.getInstance().init(this);
					}

					break;
				}
				case STATE_INIT_BRANCH_SWITCH: {
					preFilterBranchSwitch();
					break;
				}
				default:
					break;

				}
			}
		}
	}

	/**
	 * Loads assets.
	 */
	private void gameLoadLayout() {

		LogUtil.d(TAG, "Game load user");

		// The task is kept in a field so onStop can cancel it and the listener can read its
		// result.
		mGameLoad = new GameLoadTask(this);
		try {

			// Load configuration.
			mGameLoad.addListener(new GameLoadTask.GameloadListener() {

				@Override
				public void onComplete() {
					LogUtil.d(TAG, "GameLoadLayout onComplete....");
					// Success stores the layout XML for the sound step; failure retries the layout
					// step, using up one of its five tries.
					if (mGameLoad.isSuccessful()) {
						mLayoutXml = mGameLoad.getLayoutXml();
						mInitCount = 0;
						initialize(STATE_INIT_SOUND);
					} else {
						initialize(STATE_INIT_LAYOUT);
					}
				}
			});

			mGameLoad.execute();

		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Loads sound.
	 */
	private void gameLoadSound() {
		LogUtil.d(TAG, "Game load sound");

		// Without layout XML, sound cannot be set up, so the layout is loaded again.
		if (mLayoutXml == null) {

			initialize(STATE_INIT_LAYOUT);

		} else {

			Sound sound = Sound.getInstance();
			sound.initialize(this, mLayoutXml);
			initialize(STATE_INIT_WEBVIEW);
		}
	}

	/**
	 * Checks whether the Flash player is required and available, and shows a
	 * quit dialog if it is missing. Not required from API level 15 on.
	 */
	@SuppressWarnings("unused")
	private boolean checkFlash(final Activity activity) {
		boolean flashAvail = true;

		LogUtil.d(TAG, "Checking if flash is required");

		// Flash is needed only below API 15; there, if it is not installed, a non-cancelable
		// dialog offers only a quit button.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (!isFlashAvailable(this))) {
			LogUtil.d(TAG, "Flash is required but no plugin");
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					activity);
			alertDialogBuilder
					.setTitle(com.pelnedor.android.xmen.lib.R.string.flash_not_available_title);
			alertDialogBuilder
					.setMessage(com.pelnedor.android.xmen.lib.R.string.flash_not_available_message);
			alertDialogBuilder.setNegativeButton(
					com.pelnedor.android.xmen.lib.R.string.error_quit_button,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					});

			alertDialogBuilder.setCancelable(false);

			AlertDialog dialog = alertDialogBuilder.create();
			dialog.setOwnerActivity(activity);
			dialog.show();

			flashAvail = false;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				LogUtil.d(TAG, "No flash needed");
			}
		}
		return flashAvail;
	}

	/**
	 * Checks if the flash player is installed or not
	 */
	private boolean isFlashAvailable(Context context) {
		boolean rval = false;

		try {
			// The package lookup throws NameNotFoundException when Flash is absent, which leaves
			// the result false.
			String versionName = context.getPackageManager().getPackageInfo(
					"com.adobe.flashplayer", 0).versionName;
			LogUtil.d(TAG, "Flash installed: " + versionName);
			rval = true;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.d(TAG, "Flass not installed");

			// Device model, brand, manufacturer and release are logged to show which devices lack
			// Flash.
			StringBuffer buf = new StringBuffer();
			buf.append("Device info: ");
			buf.append(Build.MODEL);
			buf.append(", ");
			buf.append(Build.BRAND);
			buf.append(", ");
			buf.append(Build.MANUFACTURER);
			buf.append(", ");
			buf.append(Build.VERSION.RELEASE);

			LogUtil.d(TAG, buf.toString());
		}

		return rval;
	}

	/**
	 * Configure the web view.
	 */
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private void configureWebView(String url) {
		LogUtil.d(TAG, "Configure webview");

		// Accept cookies.
		CookieManager.getInstance().setAcceptCookie(true);
		// createInstance must run before CookieSyncManager.getInstance, or getInstance has no
		// instance to return.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();

		// Hardware acceleration is requested for the window only from API 11, where the flag
		// exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
									WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// The view and its client are set up once; later calls only load a new URL into the same
		// view.
		if (mWebView == null) {
			mWebView = (WebView) findViewById(com.pelnedor.android.xmen.lib.R.id.webView);
			mGameWebViewClient = new GameWebViewClient(this);
			// The client sets the page globals window.store and window.audioState on each loaded
			// page.
			mWebView.setWebViewClient(mGameWebViewClient);
		}

		// Load the url.
		mWebView.loadUrl(url);
	}

	/**
	 * Returns the web view.
	 */
	public WebView getWebView() {
		return mWebView;
	}

	/**
	 * Activity#onActivityResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d(TAG, "onActivityResult(" + requestCode + ","
				+ resultCode + "," + data);
		// The tracker sees every result first; IAP then decides whether the result was its own.
		mApplication.getMarketingTracker().onActivityResult(this,requestCode, resultCode, data);
		String iapEnabledValue = GameProperties.getInstance().getProperty(
				"game.iap.enabled");
		if ((iapEnabledValue != null) && (Boolean.valueOf(iapEnabledValue))) {
			if (IAPManager.getInstance().handleActivityResult(requestCode,
					resultCode, data)) {
				LogUtil.d(TAG,
						"onActivityResult handled by IABUtil.");
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Checks whether or not the user has a valid internet connection.
	 */
	private boolean isConnectedToNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = false;
		// A null active network counts as disconnected.
		if (networkInfo != null) {
			isConnected = (connectivityManager.getActiveNetworkInfo()
					.isConnected());
		}
		return isConnected;
	}

	public boolean loginToServer(boolean forceLogin) {
		// Must only run after the web view step, since it uses mWebView directly.
		mWebView.stopLoading();

	    boolean shouldLogin = forceLogin;
	    String prefKey = GameProperties.getInstance(this).getProperty("user.pref.key");
	    SharedPreferences value = getSharedPreferences(prefKey, Activity.MODE_PRIVATE);
	    long now = System.currentTimeMillis();
		if (!forceLogin) {
			// A missing value defaults to 0, so the first non-forced call always logs in.
			long lastlogin = value.getLong("lastlogin", 0);
			// Logs in once more than 600000 ms (ten minutes) have passed; for example a last login
			// 700000 ms ago qualifies, one 500000 ms ago only reloads the page.
			if (!(now - lastlogin <= LOGIN_INTERVAL)) {
				shouldLogin = true;
			}
		}

		// Only a failed login returns false; a plain reload returns true.
		boolean result = true;
		if (shouldLogin) {
		    LogUtil.d(TAG, "Relogin after resume");
			
			GameRequest request = new GameRequest(this);
			if (!request.login()) {
			    LogUtil.w(TAG, "Failed to relogin");
				result = false;
			} else {
				// The timestamp is saved only on success, so a failed login is tried again on the
				// next resume.
				SharedPreferences.Editor editor = value.edit();
				editor.putLong("lastlogin", now);
				editor.commit();	
			}
		} else {
			// When no login is needed, the page is reloaded instead of restarting the game.
			mWebView.reload();
		}

		return result;
	}

	private String getCookieDomain(String url){
		if( url.startsWith( "http://" ) ){
		url = url.substring( 7, url.length() );
		}else if( url.startsWith( "https://" ) ){
		url = url.substring( 8, url.length() );
		}
		return url;
	}
}
