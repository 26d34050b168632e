package com.pelnedor.android.xmen;

import android.app.Application;

import com.pelnedor.android.util.GameProperties;

/**
 * The abstract class of X-Men Application
 * 
 * This class initiates the application instances on kicking the application.
 */
public abstract class XMen extends Application
{
    @Override
    public void onCreate() {
        // Runs before any activity exists, so GameProperties is ready for every later getInstance
        // call.
        GameProperties.initialize(this);
    }
    
    /**
     * Gets the instance of Marketing tracker for the target market.
     */
    public abstract IMarketingTracker getMarketingTracker();
}
