package com.pelnedor.android.xmen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.LogUtil;
import com.pelnedor.android.util.UserID;
import com.pelnedor.android.util.Util;
import com.pelnedor.android.xmen.lib.R;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Client for handling requests / responses from game server.
 */
@SuppressLint("ParserError")
public class GameWebViewClient extends WebViewClient {
	// log tag
	private static final String TAG = "GameWebViewClient";
	// main activity
	private MainActivity mActivity;
	// cookie
	private String mCookie = null;
	// application context
	private Context mApplicationContext = null;
	// load dialog (while loading page)
	private ProgressDialog mLoadDialog = null;
	// load timer
	private long mLoadTime = 0l;

	/**
	 * Trimmed path of the page whose tracking locked input; cleared in onPageFinished when a
	 * finished page has the same trimmed path, volatile because a separate thread writes it.
	 */
	private volatile String mLockUrl;

	public static int iCurrentVolume = 0;


	/**
	 * One non-cancelable, indeterminate dialog is built here and reused for every page load.
	 */
	public GameWebViewClient(MainActivity context) {
		mActivity = context;
		mApplicationContext = mActivity.getApplicationContext();
		mLoadDialog = new ProgressDialog(mActivity);
		mLoadDialog.setIndeterminate(true);
		mLoadDialog.setCancelable(false);
		mLoadDialog.setMessage(mApplicationContext.getString(R.string.dialog_load_message));
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.webkit.WebViewClient#onLoadResource(android.webkit.WebView,
	 * java.lang.String)
	 */
	@Override
	public void onLoadResource(final WebView view, final String url) {
		// Ignore non-resource events
		if (url.startsWith("jsbridge:") || url.startsWith("data:")) {
			// jsbridge calls are handled in processURL and data: URLs carry inline content, so
			// neither is tracked.
			return;
		}

		// A new thread per resource does the parsing, filtering and tracking off the calling
		// thread.
		class GAThread extends Thread {
			private String url;

			public GAThread( String u) {
				url = u;
			}

			public void run() {
				LogUtil.d(TAG, "onLoadResource: " + url);
				String gameUrl = GameProperties.getInstance().getProperty("game.url");

				try {
					URL resourceURL = new URL(url);
					URL gameURL = new URL(gameUrl);

					String domain = resourceURL.getHost();
					String path = resourceURL.getPath();
					// The trimmed path is the key that onPageFinished compares after trimming its
					// own path the same way.
					path = Util.trim(path, '/');


					// Matches a whitespace-free path ending in one of these extensions,
					// case-insensitively; e.g. "img/hero.PNG" matches, so it counts as an asset
					// and is not tracked.
					String REGEX="([^\\s]+(\\.(?i)(jpg|png|gif|bmp|js|ttf|css|json))$)";

					// Only paths passing every exclusion count as page views: "web/home" passes,
					// while "web/rest/user", "socket.io/x" or any URL containing "dim=" do not.
					if(!path.startsWith("socket.io")&&!path.startsWith("web/rest/")&&!path.equalsIgnoreCase("css")&&!path.matches(REGEX)&&!path.contains("/static/")&&!path.contains("favicon.ico")&&!path.contains("banner")&&!path.contains("image")&&!url.contains("dim=")){
						// Host comparison with game.url ignores case; resources from other hosts
						// are never tracked.
						if (domain.equalsIgnoreCase(gameURL.getHost())) {
							LogUtil.d(TAG, "Track view " + path);
							((XMen) mActivity.getApplication()).getMarketingTracker().trackView(mActivity, path);
							// start the page load timer
							mLoadTime = System.currentTimeMillis();
							// Below KitKat touch is never locked, so nothing waits for the unlock.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								// lock input until this page's load finishes (onPageFinished unlocks it)
								LogUtil.d(TAG, "Locking input on " + path + ".");
								// A later tracked resource overwrites this, so only the most
								// recently locked page can unlock input.
								mLockUrl = path;
								((GameWebView) mActivity.getWebView()).touchEnabled = false;
							}
						}
					}
					// Logged for every resource that reached the thread, tracked or not.
					LogUtil.d(TAG, "Loading resource: " + path);

				} catch (MalformedURLException e) {
					// A malformed resource or game.url skips tracking for this resource only.
					LogUtil.d(TAG, "Cannot parse URL: " + url);
				}
			}
		}

		GAThread gaThread = new GAThread(url);
		gaThread.start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
	 * java.lang.String, android.graphics.Bitmap)
	 */
	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		LogUtil.d(TAG, "onPageStarted: " + url);
		// Not re-shown while already visible, and skipped while the activity reports itself
		// stopped.
		if (mLoadDialog != null && !mLoadDialog.isShowing() && mActivity != null && !mActivity.isStopped()) {
			mLoadDialog.show();
		}
		// Interceptor Cookie in the GameWebViewClient
		CookieManager cookieManager = CookieManager.getInstance();
		mCookie = cookieManager.getCookie(url);

		// Only the presence of the cookie is logged, never its value.
		LogUtil.d(TAG, "COOKIE WEBVIEW ONPAGE : " + (mCookie != null ? "present" : "none"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
	 * java.lang.String)
	 */
	@Override
	public void onPageFinished(WebView view, final String url) {
		LogUtil.d(TAG, "onPageFinished: " + url);
		super.onPageFinished(view, url);
		if (mLoadDialog != null && mLoadDialog.isShowing()) {
			mLoadDialog.dismiss();
		}
		if (!view.isShown()) {
			// Makes the view visible again if it was hidden.
			view.setVisibility(View.VISIBLE);
		}
		// Set javascript: the page globals, on the page that has loaded.
		int audioState = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("user.pref.sound.state", 1);
		// Sound state defaults to 1 when no preference is stored; the script reads e.g.
		// "javascript:window.store='x';window.audioState=1" with x the trimmed game.billing value.
		view.loadUrl("javascript:window.store='" + GameProperties.getInstance().getProperty("game.billing").trim()
				+ "';window.audioState=" + audioState);
		// stop the page load timer
		long loadTime = System.currentTimeMillis() - mLoadTime;
		// Stays null if the URL cannot be parsed, so the lock check below cannot match.
		String pageName = null;
		try {
			URL aURL = new URL(url);
			pageName = aURL.getPath();
			pageName = Util.trim(pageName, '/');

			LogUtil.d(TAG, "Loading page: " + pageName);
		}
		catch (MalformedURLException e) {
			LogUtil.d(TAG, "Cannot parse URL: " + url);
		}

		// Unlocks only for the page that was locked; loadTime counts from when that page was
		// tracked, so it is logged only here.
		if (mLockUrl != null && mLockUrl.equals(pageName)) {
			LogUtil.d(TAG, "Page load took (ms): " + loadTime + ", " + url);
			mLockUrl = null;
			LogUtil.d(TAG, "Unlocking input on" + pageName + ".");
			((GameWebView) mActivity.getWebView()).touchEnabled = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.webkit.WebViewClient#onReceivedSslError(android.webkit.WebView,
	 * android.webkit.SslErrorHandler, android.net.http.SslError)
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		LogUtil.d(TAG, "Received SSL error, cancelling");
		// Every SSL error aborts the load; no certificate is ever accepted.
		handler.cancel();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView
	 * , java.lang.String)
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		LogUtil.d(TAG, "shouldOverrideUrlLoading: " + url);
		// Any exception from processURL is logged and false is returned, so the WebView loads the
		// URL itself.
		boolean result = false;
		try {
			result = processURL(view, url);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Process URL.
	 * 
	 * @param view
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public boolean processURL(WebView view, String url) throws Exception {
		boolean result = false;

		// mail to
		if (url.startsWith("mailto:")) {
			// The load is stopped and the address handed to a mail app via ACTION_SENDTO.
			view.stopLoading();
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			mActivity.startActivity(intent);
			return false;
		}
		// jsbridge call: function name, callback name and encoded JSON arguments
		else if (url.startsWith("jsbridge:")) {
			// e.g. "jsbridge:share:cb7:%5B1%5D" gives function "share", callback "cb7" and args
			// decoded to "[1]"; pieces past the fourth are ignored.
			String[] components = url.split(":");
			LogUtil.d(TAG, "Intercepted jsbridge: " + url);
			String functionName = components.length > 1 ? components[1] : null;
			String callbackId = components.length > 2 ? components[2] : null;
			String args = components.length > 3 ? components[3] : null;
			// Without an args part no bridge call is made at all.
			if (args != null) {
				args = Uri.decode(components[3]);
				// Parsing happens on the calling thread, so a JSONException reaches
				// shouldOverrideUrlLoading; only the bridge call runs on the new thread.
				final JSONArray jsonArr = new JSONArray(args);
				new Thread(new Runnable() {

					@Override
					public void run() {
						JSBridge.getInstance(mActivity).bridgeCall(functionName, callbackId, jsonArr);
					}
				}).start();
			}
			return false;
		} else {
			// handle URL
			String scheme, host, path, query;
			// java.net.URL knows no browser: scheme, so such a link is parsed as http
			URL aURL = new URL(url.startsWith("browser://") ? "http" + url.substring("browser".length()) : url);
			scheme = aURL.getProtocol();
			host = aURL.getHost();
			path = aURL.getPath();
			path = Util.trim(path, '/');
			query = aURL.getQuery();
			LogUtil.i(TAG, "scheme: " + scheme);
			LogUtil.i(TAG, "host: " + host);
			LogUtil.i(TAG, "path: " + path);
			LogUtil.i(TAG, "query: " + query);

			// append required parameters
			boolean skipUuid = false;

			// Reaching the web/account path registers through GameRequest, whatever the host.
			if (path.equals("web/account")) {
				GameRequest gameRequest = new GameRequest(mActivity);
				gameRequest.register();
			}

			// get browser link
			String BROWSER_LINK = null;
			// The last "url" parameter wins; pieces after its first '=' are rejoined, so
			// "url=a?b=c" yields "a?b=c".
			if (query != null && !query.equals("")) {
				String[] parameters = query.split("&");
				for (String param : parameters) {
					String[] values = param.split("=");
					if (values[0].equals("url")) {
						String tempLink = "";
						for (int loop = 1; loop < values.length; loop++) {
							if (loop == 1) {
								tempLink = values[loop];
							} else {
								tempLink += "=" + values[loop];
							}
						}
						BROWSER_LINK = tempLink;
					}
				}
			}

			// Twitter and Facebook links are matched anywhere in the full URL and never get a
			// uuid.
			if (url.indexOf("twitter") >= 0) {
				skipUuid = true;
			} else if (url.indexOf("facebook.com") >= 0) {
				skipUuid = true;
			} else if (url.startsWith("browser://")) {
				LogUtil.d(TAG, "BROWSER LINK : " + BROWSER_LINK);
				view.stopLoading();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BROWSER_LINK));
				mActivity.startActivity(intent);
				skipUuid = true;
				return false;
			}

			// Only URLs on the game.url host are rewritten.
			if (!skipUuid && isGameHost(host)) {
				if (query != null && !query.equals("")) {
					// "?a=1" becomes "?a=1&uuid=<id>" unless "uuid" already appears anywhere in
					// the query; with no query "?uuid=<id>" is added.
					if (query.indexOf("uuid") < 0) {
						url += "&uuid=" + getUUID();
					}
				}else{
					url += "?uuid=" + getUUID();
				}
				LogUtil.d(TAG, "Overridden url: " + url);
				// These headers go with this one request through loadUrl.
				Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
				String charset = "UTF-8";
				additionalHttpHeaders.put("Accept-Charset", charset);
				additionalHttpHeaders.put("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);
				additionalHttpHeaders.put("Connection", "Keep-Alive");
				additionalHttpHeaders.put("Accept-Encoding", "gzip,deflate");
				additionalHttpHeaders.put("Content-Encoding", "gzip");
				additionalHttpHeaders.put("User-Agent", "gzip");

				view.loadUrl(url, additionalHttpHeaders);
				// True tells the WebView the URL was handled, since it was reloaded here with the
				// uuid; false lets it load unchanged.
				result = true;
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
	    // Handle the error
		LogUtil.e(TAG, "Got error: " + description + ", URL=" + failingUrl);

	    // Close loading dialog
		if (mLoadDialog.isShowing()) {
			mLoadDialog.dismiss();
		}

		// Alert which inform the error and retry to load the page.
		view.setVisibility(View.VISIBLE);
		// Replaces the failed content with an empty document behind the dialog.
		String html = "<!DOCTYPE html><html><head><title>webview error</title></head><body></body></html>";
		view.loadData(html, "text/html", "UTF-8");

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		alertDialogBuilder.setTitle(R.string.error_network_title);
		alertDialogBuilder.setMessage(R.string.error_network_message);
		alertDialogBuilder.setPositiveButton(R.string.error_retry_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retry reloads the failing URL; another failure runs this method again and opens
				// a new dialog.
				view.loadUrl(failingUrl);
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.error_quit_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Quit closes the activity.
				mActivity.finish();
			}
		});
		// Back cannot dismiss the dialog, so the user must choose retry or quit.
		alertDialogBuilder.setCancelable(false);

		AlertDialog dialog = alertDialogBuilder.create();
		dialog.setOwnerActivity(mActivity);
		dialog.show();
	}

	/**
	 * On destroy.
	 */
	public void onDestroy() {

		// Dismisses a load dialog still showing when the owner is torn down.
		if (mLoadDialog != null && mLoadDialog.isShowing()) {
			mLoadDialog.dismiss();
		}
	}

	/**
	 * Checks whether the given host is the game server host.
	 * 
	 * @param host
	 * @return true if the host matches the configured game URL host
	 */
	private boolean isGameHost(String host) {
		String gameUrl = GameProperties.getInstance().getProperty("game.url");
		// A missing game.url or host, or an unparsable game.url, counts as not the game host.
		if (gameUrl == null || host == null) {
			return false;
		}
		try {
			return host.equalsIgnoreCase(new URL(gameUrl).getHost());
		} catch (MalformedURLException e) {
			LogUtil.d(TAG, "Cannot parse URL: " + gameUrl);
			return false;
		}
	}

	/**
	 * Gets the uUID.
	 * 
	 * @return the uUID
	 */
	public String getUUID() {
		String u = UserID.getUUID(mApplicationContext);
		try {
			// URL-encoded so the id can sit in a query; if encoding fails the raw id is returned.
			u = URLEncoder.encode(u, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}
		return u;
	}
}
