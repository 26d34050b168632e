/*
 * Provides a user ID that is cached in a static field after the first lookup. That lookup reads a
 * stored value from shared preferences and decrypts it. When no value is stored, it takes the
 * device ID instead, saves it in encrypted form and returns the plain value.
 */
package com.pelnedor.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UserID {
    private static final String TAG = "UserID";
    private static String sUUID = null;
    
    private UserID(){}
    
    public static String getUUID(Context context) {
        if (sUUID == null) {
            // Only the context of the first call is used; later calls return the cached value.
            sUUID = retrieveUUID(context);
        }
        
        return sUUID;
    }
    
    private static String retrieveUUID(Context context) {
        String prefKey = GameProperties.getInstance(context).getProperty(GameProperties.PROP_USER_SHARED_PREF_KEY);
        SharedPreferences prefs = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
         
        // When the key is absent, getString returns the default, which sends control into the
        // branch below.
        String uuid = prefs.getString("uuid", "");
        
        if(uuid == "") {        	
    		try {
    			// Falls back to a random UUID only if getting the device ID throws.
    			uuid = Device.getInstance(context).getDeviceId();
    		} catch (Exception e) {
        		LogUtil.d(TAG, "Failed to get DeviceID, replacing with UUID");
        		uuid = UUID.randomUUID().toString();
        	} 
    		
    		LogUtil.d(TAG, "Encrypting uuid");
    		String uuidEnc = Util.encryptString(context, uuid);
    		LogUtil.d(TAG, "Encrypted uuid: " + uuidEnc);
    		
    	
    		// Save the uuid
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("uuid", uuidEnc);
            // commit writes synchronously, so the value is stored before this method returns.
            editor.commit();
        } else {
        	LogUtil.d(TAG, "Decrypting uuid");
        	uuid = Util.decryptString(context, uuid);
        }
        LogUtil.d(TAG, uuid);
        return uuid;
    }
}
