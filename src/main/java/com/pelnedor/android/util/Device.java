/*
 * Gathers identifiers and hardware details of the device in one process-wide instance. The
 * constructor reads the IMEI and the Wi-Fi MAC address once, each inside its own try block so a
 * failure only leaves that field null. It then derives the device ID from whichever value is
 * available. The getters return these cached values, while getDeviceProfile builds a new JSON
 * profile on each call from build fields, the current Wi-Fi MAC and files under /sys.
 */
package com.pelnedor.android.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.aeriagames.android.AGConnect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Device {
    private static final String TAG = "Device";

    private static Device sInstance = null;

    private String mImeiNumber;
    private String mWifiMacAddress;
    private String mId;

    private Context mContext;

    /**
     * Only the context of the first call is used; later calls return the existing instance,
     * whatever context they pass.
     */
    public static Device getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Device(context);
        }
        
        return sInstance;
    }
    
    private Device(Context context) {
        mContext = context;
        try {
            mImeiNumber = getImei(context);
        } catch (Exception e) {
            LogUtil.e(TAG, "Cannot get IMEI number", e);
        }
        
        try {
            mWifiMacAddress = getWifiMacAddress(context);
        } catch (Exception e) {
            LogUtil.d(TAG, "Cannot get Wifi Mac address");
        }
        
        mId = findDeviceId();
    }
    
    public String getDeviceId() {
        return mId; 
    }
   
    public String getImei() {
        return mImeiNumber;
    }
    
    public String getWifiMacAddress() {
        return mWifiMacAddress;
    }
    
    public String getModel() {
        return android.os.Build.MODEL;
    }
    
    public String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }
    
    /**
     * Prefers the IMEI, then the MAC address, then a random UUID, and passes the chosen value
     * through Util.md5; the random case is not stored here, so each new process gets a different
     * ID.
     */
    private String findDeviceId() {
        if (mImeiNumber != null) {
            return Util.md5(mImeiNumber);
        } else if (mWifiMacAddress != null) {
            return Util.md5(mWifiMacAddress);
        } else {
            return Util.md5(UUID.randomUUID().toString());
        }
    }
     
    private String getWifiMacAddress(Context context) {   
        WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = manager.getConnectionInfo(); 
        if(wifiInfo == null || wifiInfo.getMacAddress() == null ) return null;
        // Strips the separators, so aa:bb:cc:dd:ee:ff becomes aabbccddeeff.
        return wifiInfo.getMacAddress().replace(":", "").replace(".", "");
    }
    
    private String getImei(Context context) {
        TelephonyManager m = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service there is no IMEI, and the null makes findDeviceId fall back
        // to the MAC address.
        if (m != null) {
            return m.getDeviceId();
        }
        return null;
    }
    
    public JSONObject getDeviceProfile() {	
    	JSONObject jo = null;
		try {
			jo = new JSONObject();
			jo.put(Constants.URL_KEY_OS_TYPE, "android");
			jo.put("manufacturer", android.os.Build.MANUFACTURER);
			jo.put("model", android.os.Build.MODEL);
			jo.put("os_version", android.os.Build.VERSION.RELEASE);
			jo.put("ignite_id", AGConnect.deviceId());
			
			WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
						
			// Unlike the cached field, this MAC is read fresh on each call and keeps its
			// separators.
			jo.put("mac_address", manager.getConnectionInfo().getMacAddress());
			
			try {
				File cpu_freq_file = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
				BufferedReader freq_file_reader = new BufferedReader(new FileReader(cpu_freq_file));
				// The file holds one integer, and dividing it by a million turns 1500000 into 1.5;
				// a missing or unreadable file lands in the catch, which records 0.
				jo.put("cpu_freq", Float.parseFloat(freq_file_reader.readLine()) / 1000000F);
				freq_file_reader.close();
			} catch (Exception e) {
				jo.put("cpu_freq", 0);
			}
			
			try {
				File cpu_dir = new File("/sys/devices/system/cpu/");
				
				// Counts entries such as cpu0 to cpu3 as 4, while the pattern skips siblings like
				// cpufreq; if listFiles returns null, reading length throws and the count becomes
				// 0.
				jo.put("cpu_count", cpu_dir.listFiles(new FileFilter() {
				    @Override
				    public boolean accept(File pathname) {
				        //Check if filename is "cpu", followed by one or more digits
				        if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
				            return true;
				        }
				 
				        return false;
				    }      
				}).length);
			} catch (Exception e) {
				jo.put("cpu_count", 0);
			}
			
			LogUtil.d("DEVICE_INFO", jo.toString());
		} catch (Exception e) {
	            // Any exception outside the two inner blocks discards the partial profile and
	            // returns null.
	            LogUtil.e(TAG, "Exception: " + e.getMessage());
		    return null;		
		}
	
	return jo;
    }    
}
