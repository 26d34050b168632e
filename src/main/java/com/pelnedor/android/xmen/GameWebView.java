package com.pelnedor.android.xmen;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.LogUtil;

/**
 * The "GameWebView" extends WebView providing default configuration for the
 * game and a very basic extension mechanism.
 */
public class GameWebView extends WebView {

  public static final String TAG = "GameWebViewX";
  public String currentUrl;
  /**
   * Public so callers can block input; a console message containing error sets it back to true.
   */
  public volatile boolean touchEnabled;

  /**
   * Construct a new GameWebView, initializes and starts the WebView.
   *
   * @param context
   * @param attrs
   */
  public GameWebView( Context context, AttributeSet attrs ) {

    super( context, attrs );
    touchEnabled = true;

    // We require focus for our app
    requestFocus( View.FOCUS_DOWN );

    // The webView requires focus over touch events
    this.setOnTouchListener( new View.OnTouchListener() {

      @Override
      public boolean onTouch( View v, MotionEvent event ) {
        // Returning true consumes the event, so the WebView never sees it.
        if ( !touchEnabled ) {
          LogUtil.d( TAG, "Touch disabled, input ignored." );
          return true;
        } else {
          LogUtil.d( TAG, "Touch succeeding." );
        }

        switch ( event.getAction() ) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
          // Regains focus on press and release so that key and text input reach the page.
          if ( !v.hasFocus() ) {
            v.requestFocus();
          }
          break;
        }
        // False lets the WebView handle the touch normally.
        return false;
      }
    } );

    // Set the initial scale
    this.setInitialScale( 1 );
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );

    // Center webview
    params.addRule( RelativeLayout.CENTER_IN_PARENT );
    this.setLayoutParams( params );

    // Overlay scrollbars inside the content
    this.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
    final WebSettings webSettings = this.getSettings();
    webSettings.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.NORMAL );
    webSettings.setJavaScriptEnabled( true );
    webSettings.setDomStorageEnabled( true );
    webSettings.setPluginState( WebSettings.PluginState.ON );
    webSettings.setBuiltInZoomControls( false );
    webSettings.setSupportZoom( false );
    webSettings.setUseWideViewPort( true );
    webSettings.setLoadWithOverviewMode( true );
    webSettings.setRenderPriority( WebSettings.RenderPriority.HIGH );

    // setWebContentsDebuggingEnabled exists only from API 19; a missing game.debug property reads
    // as false.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
      Boolean isDebug = Boolean.valueOf( GameProperties.getInstance( context.getApplicationContext() ).getProperty( "game.debug" ) );

      if ( isDebug ) {
        enableChromeDebug();
      }
    }

    // These settings enable AppCache and File access
    webSettings.setAppCacheMaxSize( 5 * 1024 * 1024 );
    webSettings.setAppCachePath( context.getApplicationContext().getCacheDir().getAbsolutePath() );
    webSettings.setAllowFileAccess( true );
    webSettings.setAppCacheEnabled( true );

    // Alpha 0 makes the view fully transparent, so the layout behind it shows until the page
    // paints.
    this.setBackgroundColor( Color.TRANSPARENT );

    // Override the Chrome client to do several things. First, allows GameWebView to increase the available
    // cache automatically when the quota has been reached. Defaults to doubling the currently used quota.
    // Second, allows for logging of JS errors from the javascript console.
    this.setWebChromeClient( new WebChromeClient() {

      @Override
      public void onReachedMaxAppCacheSize( long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater ) {

        // The quota becomes twice the space needed; for example, 6 MB needed gives a 12 MB quota.
        quotaUpdater.updateQuota( spaceNeeded * 2 );

      }


      // Add JavaScript error catching
      @Override
      public boolean onConsoleMessage( ConsoleMessage cm ) {

        try {

          // Any message containing error, in any case, re-enables touch, so a script failure cannot
          // leave input blocked.
          if ( cm.message().toLowerCase().contains( "error" ) ) {

            touchEnabled = true;

          }

          LogUtil.v( TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId() );

        } catch ( NullPointerException e ) {

          // A null message makes contains throw; it is logged instead.
          LogUtil.d( TAG, "Console message is null" );

        }

        // True marks the message as handled by this client.
        return true;

      }

    } );

  }

  @Override
  protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

    super.onMeasure( widthMeasureSpec, heightMeasureSpec );

    // Force a redraw after measuring
    this.invalidate();

  }

  @TargetApi( Build.VERSION_CODES.KITKAT )
  private void enableChromeDebug() {

    // This static switch applies to every WebView in the app, not only this one.
    setWebContentsDebuggingEnabled( true );

  }

}
