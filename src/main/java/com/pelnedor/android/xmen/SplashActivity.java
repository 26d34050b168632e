package com.pelnedor.android.xmen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the splash for about two seconds or until tapped, then opens MainActivity. Back and stray
 * touches are swallowed.
 */
public class SplashActivity extends Activity
{
    // Constants
    private static final String TAG = "SplashActivity";

    // Members
    private boolean mIsPaused = false;
    private ImageView imageView = null;
    private Timer imageTimer = null;
    private boolean mMainOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning from a pause (flag set in onPause) skips straight to MainActivity in onResume.
        mIsPaused = false;
        Log.i(TAG, "onCreate");

        try{
            splashPlayer();
        } catch(Exception e) {
            // If the layout cannot be shown, go straight to MainActivity.
            jumpMain();
        }// end try-catch
    }// end onCreate

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }// end onPause

    @Override
    protected void onResume() {
        super.onResume();
        if(mIsPaused) {
            mIsPaused = false;
            jumpMain();
        }// end if
    }// end onResume

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }// end onStart()

    @Override
    protected void onStop() {
        super.onStop();

        // Finished on stop so the splash never stays in the back stack.
        finish();
    }// end onStop()

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before the tick opens nothing later.
        if(imageTimer != null) {
            imageTimer.cancel();
        }// end if
    }// end onDestroy()

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();

        if(action == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
            // Returning without calling super keeps Back from closing the splash.
            case KeyEvent.KEYCODE_BACK:
                // avoid to abort
                return false;
            }// end switch
        }// end if

        return super.dispatchKeyEvent(event);
    }// end dispatchKeyEvent

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // avoid to abort
            return false;
        }// end switch

        return super.onKeyDown(keyCode, event);
    }// end onKeyDown

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // avoid to progress
        return false;
    }// end onTouchEvent

    public void splashPlayer(){
        final Handler handler = new Handler();

        setContentView(com.pelnedor.android.xmen.lib.R.layout.splash);
        imageView = (ImageView)findViewById(com.pelnedor.android.xmen.lib.R.id.imageView);

        // ATTENTION TIME COST FOR SPLASH
        imageTimer = new Timer();
        // TimerTask runs on the timer's thread. Posting through a Handler created on the main
        // thread runs jumpMain there. The first tick cancels the timer.
        imageTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        imageTimer.cancel();
                        jumpMain();
                    }// end run
                });// end handler.post
            }// end run
        }, 2000, 2000);

        imageView.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                // skip the splash
                Log.i(TAG, "skip intro!");
                jumpMain();
                return true;
            }// end onTouch
        });// end setOnTouchListener
    }// end splashPlayer

    public void jumpMain() {
        // Whichever way the splash ends first (tick, tap or resume) opens MainActivity, once.
        if(mMainOpened) {
            return;
        }// end if
        mMainOpened = true;
        Intent actIntent = new Intent(this, MainActivity.class);
        startActivity(actIntent);
        finish();
    }// end jumpMain
}// end SplashActivity
