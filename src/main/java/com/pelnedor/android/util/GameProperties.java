/*
 * Loads the game.properties asset into one in-memory Properties table that the rest of the app
 * reads by key. On construction it loads the file and logs a missing required key. It then adds
 * derived entries (base URL, resource path, layout URL and a fixed background-music flag). When
 * game.debug is true, it also overrides host, test branch and environment with values saved in
 * shared preferences. The no-argument getInstance returns null until initialize or
 * getInstance(Context) has run, and reinitialize replaces the instance so everything loads again.
 */
package com.pelnedor.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class GameProperties {
    
    private static final String TAG = "GameProperties";
    
    /**
     * These are keys read from the asset; game.url, game.layout, game.resource.path and
     * game.sound.bgm are set by createDerivedProperties, not taken from the file.
     */
    public static final String PROP_GAME_PACKAGE = "game.package";
    public static final String PROP_GAME_HOST_NAME = "game.host";
    public static final String PROP_GAME_URL = "game.url";
    public static final String PROP_GAME_LAYOUT_URL = "game.layout";
    public static final String PROP_GAME_RESOURCE_PATH = "game.resource.path";
    public static final String PROP_GAME_SCHEME = "game.scheme";
    public static final String PROP_GAME_APP_VERSION = "game.app.version";
    public static final String PROP_GAME_CURRENCY = "game.currency";
    public static final String PROP_GAME_LANG = "game.lang";
    public static final String PROP_GAME_IAP_ENABLED = "game.iap.enabled";
    public static final String PROP_GAME_GCM_ENABLED = "game.gcm.enabled";
    public static final String PROP_GAME_BILLING = "game.billing";
    public static final String PROP_GAME_DEBUG = "game.debug";
    public static final String PROP_GAME_TEST_BRANCH = "game.test.branch";
    public static final String PROP_GAME_SOUND_VERSION = "game.sound.version";
    public static final String PROP_GAME_SOUND_BGM = "game.sound.bgm";
    public static final String PROP_GAME_ENVIRONMENT = "game.environment";
    
    public static final String PROP_GAME_URL_ACCOUNT_LOGIN = "game.url.account.login";
    public static final String PROP_GAME_URL_ACCOUNT_REGISTER = "game.url.account.register";
    public static final String PROP_GAME_URL_IAP_GOOGLE_PURCHASE = "game.url.iap.google.purchase";
    public static final String PROP_GAME_URL_IAP_AMAZON_PURCHASE = "game.url.iap.amazon.purchase";
    public static final String PROP_GAME_URL_IAP_GOOGLE_PRODUCTS = "game.url.iap.google.products";
    public static final String PROP_GAME_URL_IAP_AMAZON_PRODUCTS = "game.url.iap.amazon.products";
    public static final String PROP_GAME_URL_GCM_REGISTER = "game.url.gcm.register";
    public static final String PROP_GAME_URL_GCM_UNREGISTER = "game.url.gcm.unregister";
    public static final String PROP_GAME_URL_IAP_GOOGLE_START = "game.url.iap.google.start";
    public static final String PROP_GAME_URL_IAP_GOOGLE_SHOP = "game.url.iap.google.shop";
    public static final String PROP_GAME_URL_IAP_AMAZON_SHOP = "game.url.iap.amazon.shop";
    
    /**
     * user.pref.key names the SharedPreferences file that holds the branch-switch values read here
     * and the user ID stored by UserID.
     */
    public static final String PROP_USER_SHARED_PREF_KEY = "user.pref.key";
    public static final String PROP_USER_PREF_FIRSTSTART = "user.pref.firststart";
    public static final String PROP_USER_PREF_SOUND_BGM = "user.pref.sound.bgm";
    public static final String PROP_USER_PREF_SOUND_SFX = "user.pref.sound.sfx";
    public static final String PROP_USER_PREF_SOUND_STATE = "user.pref.sound.state";
    public static final String PROP_USER_PREF_QUALITY = "user.pref.quality";
    public static final String PROP_USER_PREF_QUALITY_MAX = "user.pref.qualitymax";
    public static final String PROP_USER_PREF_ALARMS = "user.pref.alarms";
    
    public static final String PROP_GAME_SHARED_SECRET = "game.sharedSecret";
    
	public static final String PROP_SDK_AERIA_GAME_CODE = "sdk.aeria.gameCode";
    public static final String PROP_SDK_AERIA_CONSUMER_KEY = "sdk.aeria.consumerKey";
    public static final String PROP_SDK_AERIA_SECRET_KEY_PROD = "sdk.aeria.secretKey.prod";
    public static final String PROP_SDK_AERIA_SECRET_KEY_TEST = "sdk.aeria.secretKey.test";
    public static final String PROP_SDK_AERIA_SANDBOX = "sdk.aeria.sandbox";
    
    private static final String DELIMITER = ";";
  
    /**
     * verifyRequiredProperties checks only these two keys.
     */
    private static final String[] sRequiredProperties = new String[] {
            PROP_GAME_PACKAGE, PROP_GAME_HOST_NAME 
    };
    
    private static GameProperties sInstance = null;

    /**
     * Stays null if the asset cannot be opened, because the Properties object is created only
     * after open succeeds.
     */
    private Properties mProperties = null;

    private GameProperties(Context context) {
        try {
            LogUtil.d(TAG, "Loading properties");
            Resources resources = context.getResources();
            InputStream rawResource = resources.getAssets().open("game.properties");

            mProperties = new Properties();
            // Properties.load parses key=value lines, so keys in the file must match the PROP_
            // constants exactly.
            mProperties.load(rawResource);
            rawResource.close();

            LogUtil.d(TAG, "Game properties: " + mProperties.toString());
            // Verification runs before derivation; a missing key is logged, and derivation still
            // runs.
            verifyRequiredProperties();
            createDerivedProperties(context);
        } catch (Resources.NotFoundException e) {
            LogUtil.e(TAG, "Property file not found: " + e.getMessage(), e);
        } catch (IOException e) {
            LogUtil.e(TAG, "Failed opening property files: " + e.getMessage(), e);
        }
    }
 
    /**
     * Does nothing once an instance exists, even if loading failed.
     */
    public final static void initialize(Context context) {
        if (sInstance == null) {
        	sInstance = new GameProperties(context);
        }
    }
    
    public final static GameProperties getInstance(Context context) {
        initialize(context);
        return sInstance;
    }
    
    /**
     * Returns null until initialize, getInstance(Context) or reinitialize has run.
     */
    public final static GameProperties getInstance() {
        return sInstance;
    }
    
    public String getProperty(String propertyName) {
        return mProperties.getProperty(propertyName);
    }
    
    public String getProperty(String propertyName, String defaultValue) {
        return mProperties.getProperty(propertyName, defaultValue);
    }

    /**
     * Copies the names into a new HashSet, so callers can change the result without touching the
     * table.
     */
    public Set<String> getPropertyNames() {
        return new HashSet<String>(mProperties.stringPropertyNames());
    }

    /**
     * Changes stay in memory only: the asset is never written, and reinitialize discards them.
     */
    public void setProperty(String key, String value) {
        mProperties.put(key, value);
    }

    /**
     * Stops at the first missing key, so only that key is logged; returns true when both keys are
     * present.
     */
    private boolean verifyRequiredProperties() {
        for (int i = 0; i < sRequiredProperties.length; i++) {
            String prop = sRequiredProperties[i];
            String result = mProperties.getProperty(prop, null);
            
            if (result == null) {
                LogUtil.e(TAG, "Missing required property: " + prop);
                return false;
            }
        }
        return true;
    }
    
    private void createDerivedProperties(Context context) {
    	String scheme = mProperties.getProperty(PROP_GAME_SCHEME);
    	
    	String host = mProperties.getProperty(PROP_GAME_HOST_NAME);
    	String url = scheme + host + "/";
    	
    	
    	String pack = mProperties.getProperty(PROP_GAME_PACKAGE);
        // Built from the package name as /data/data/<package>/files/; it is set only here and is
        // not rebuilt when the host is overridden below.
        String resource_path = "/data/data/" + pack + "/files/";
        
        String xmlLayout = url + "layout/android.xml";

        mProperties.put(GameProperties.PROP_GAME_URL, url);
        mProperties.put(GameProperties.PROP_GAME_RESOURCE_PATH, resource_path);
        mProperties.put(GameProperties.PROP_GAME_LAYOUT_URL, xmlLayout);
        // Always 1, replacing any game.sound.bgm value from the file.
        mProperties.put(GameProperties.PROP_GAME_SOUND_BGM, "1");
        
        
        // Boolean.valueOf gives true only for the text true, in any letter case; a missing key
        // gives false, so no override happens.
        Boolean debug_mode = Boolean.valueOf(mProperties.getProperty(GameProperties.PROP_GAME_DEBUG));
        
        // In debug builds, values picked in the branch switcher override the bundled ones
        if(debug_mode) {
        	Log.v("branch:", "Overwriting props");
        	String prefKey = mProperties.getProperty(GameProperties.PROP_USER_SHARED_PREF_KEY);
        	// Private preferences, in the same file as the user settings.
        	SharedPreferences prefs = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
            // Empty-string defaults mean a preference that was never saved leaves the bundled
            // value in place.
            String branch_switch_host = prefs.getString("com.pelnedor.android.branchswitch.SELECTED_HOST", "");
            String branch_switch_branch = prefs.getString("com.pelnedor.android.branchswitch.SELECTED_BRANCH", "");
            String branch_switch_environment = prefs.getString("com.pelnedor.android.branchswitch.SELECTED_ENVIORONMENT", "");
            
            if(branch_switch_host.length() > 0) {
            	Log.v("branch:", "Overwriting host:" + branch_switch_host);
            	url = "http://" + branch_switch_host + "/";
            	xmlLayout = url + "layout/android.xml";
            	
            	mProperties.put(GameProperties.PROP_GAME_HOST_NAME, branch_switch_host);
            	mProperties.put(GameProperties.PROP_GAME_URL, url);
            	mProperties.put(GameProperties.PROP_GAME_LAYOUT_URL, xmlLayout);
            }
            
            // Branch and environment are each written only when non-empty, so each override is
            // independent of the others and of the host.
            if(branch_switch_branch.length() > 0) {
            	Log.v("branch:", "Overwriting branch:" + branch_switch_branch);
            	mProperties.put(GameProperties.PROP_GAME_TEST_BRANCH, branch_switch_branch);
            }
            
            if(branch_switch_environment.length() > 0) {
            	Log.v("branch:", "Overwriting env:" + branch_switch_environment);
            	mProperties.put(GameProperties.PROP_GAME_ENVIRONMENT, branch_switch_environment);
            }
        }
    }
    
    /**
     * Unlike initialize, always builds a new instance, which re-reads the asset and the
     * branch-switch preferences; references already held to the old instance keep the old values.
     */
    public final static void reinitialize(Context context) {
        sInstance = new GameProperties(context);
    }
    
}
