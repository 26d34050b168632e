package com.pelnedor.android.xmen;

import android.app.Activity;
import android.content.Intent;

/**
 * Tracker for marketing purposes.
 */
public interface IMarketingTracker {

    // log tag
    String TAG = "MarketingTracker";

    /**
     * Track any start activity action
     * 
     * @param context
     * @param viewPath
     */
    void trackView( Activity context, String viewPath );
    /**
     * Track purchase action (buying or subscibing a product)
     * 
     * @param orderId transaction identifier
     * @param packageName
     * @param productId
     * @param price
     * @param currencyCode
     */
    void trackPurchase(String orderId, String packageName, String productId, String price, String currencyCode);
    /**
     * Track level up action
     * 
     * @param data
     */
    void trackLevelUp(String... data);
    /**
     * Track user who ends their tutorial
     * 
     * @param data
     */
    void trackTutorialCompletion(String... data);
    /**
     * Track user which just finished to register
     * 
     * @param data
     */
    void trackRegistration(String... data);
 
    /**
     * Track purchase start method (before buying or subscribing an item)
     * 
     * @param productId identifier
     * @param price
     * @param currencyCode
     * 		
     */
    void trackPurchaseStart(String productId, String price, String currencyCode );
    /**
     * Track multistep purchase action (type of a tracking purchase step)
     * 
     * @param name
     * @param stepId
     * @param stepName
     * @param stepValue
     */	
    void trackFunnel(String name, int stepId, String stepName, String stepValue);
	
   
    /**
     * Method which will be automatically called from the activity
     * 
     * @param context
     */
    void fireOffMarketingSDK(Activity context);

    /**
     * Method which will be automatically called from the activity
     * 
     * @param context
     */
    void onActivityResult(Activity context, int requestCode, int resultCode, Intent data);
    
    /**
     * Method which will be automatically called from the activity
     * 
     * @param context
     */
    void onStart(Activity context);
    
    /**
     * Method which will be automatically called from the activity
     * 
     * @param context
     */
    void onStop(Activity context);

    /**
     * Method which will be automatically called from the activity
     * 
     * @param context
     */
    void onResume(Activity context);

    /**
     * Method which will be automatically called from the activity
     * 
     * @param context
     */
    void onPause(Activity context);
    
    /**
     * Method which will be automatically called from the activity
     * 
     * @param context
     */
    void onDestroy(Activity context);

}
