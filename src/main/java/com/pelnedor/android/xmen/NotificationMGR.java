/*
 * Turns a server JSON of notification schedules into AlarmManager alarms that start
 * NotificationService with each event's message. scheduleNotifications first cancels the alarms of
 * the previous call, whose count is kept in the activity's preferences. It then walks the groups
 * dailies, weeklies, monthlies, yearlies and oneOffs in that order, gives each scheduled event the
 * next request code from 0, and saves the new count. scheduleEvent builds the trigger time from
 * the event's fields and timezone, and getInterval supplies the repeat period for its group.
 */
package com.pelnedor.android.xmen;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelnedor.android.util.LogUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMGR
{

    private final static String TAG = "NotificationMGR";
    private Activity mActivity;
    private static NotificationMGR sInstance = null;
    
    /**
     * The first activity passed is kept for good; later arguments are ignored.
     */
    public static NotificationMGR getInstance(Activity act)
    {
        if(sInstance == null)
        {
            sInstance = new NotificationMGR(act);
        }
        
        return sInstance;
    }

    private NotificationMGR(Activity act)
    {
        mActivity = act;
    }

    public void scheduleNotifications(JSONObject json)
    {
        LogUtil.d(TAG, "scheduleNotifications");

        Intent alarmIntent = new Intent(mActivity, NotificationService.class);
        AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        
        //cancel any existing alarms
        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE); 
        // Alarms from the last call used request codes 0 to count-1. A PendingIntent with the same
        // code and an Intent equal apart from extras matches them, so cancel works even though the
        // messages differ.
        int activeAlarms = prefs.getInt("user.pref.alarms", 0);
        for(int x = 0; x < activeAlarms; x++)
        {
            PendingIntent pAlarmIntent = PendingIntent.getService(mActivity, x, alarmIntent, 0);                    
            am.cancel(pAlarmIntent);
            LogUtil.d(TAG, "canceled alarm " + x);
        }            

        // Incremented only after scheduleEvent returns, and every throw there comes before an
        // alarm is set, so the stored count equals the alarms actually scheduled. For example, two
        // dailies and one oneOff get ids 0, 1 and 2 and store 3.
        int alarmId = 0;
        
        if(json != null)
        {   
            long time = System.currentTimeMillis();
            
            // Device offset at this instant, e.g. 7,200,000 ms in a UTC+2 zone.
            int offset = TimeZone.getDefault().getOffset(time);
            
            for(String key : new String[]{"dailies", "weeklies", "monthlies", "yearlies", "oneOffs"})
            {
            	if(json.has(key))
            	{
	            	try 
	                {
	                    JSONArray group_array = json.getJSONArray(key);
	                    // scheduling alarms using the JSON string from the server
	                    for(int i = 0; i < group_array.length(); i++)
	                    {
	                        try 
	                        {
	                            JSONObject event = group_array.getJSONObject(i);
	                            scheduleEvent(event, alarmId, key, time, offset, am, alarmIntent);
	                            alarmId++;
	                        } 
	                        catch (JSONException e) 
	                        {
	                            LogUtil.e(TAG, "json error scheduling alarm " + i + ": " + e.getMessage());
	                        }
	                    }
	                } 
	                catch (JSONException e) 
	                {
	                	// A group that is not an array is skipped whole, while a bad entry inside
	                	// a group skips only that entry.
	                	LogUtil.e(TAG, "json error scheduling alarm group " + key + ": " + e.getMessage());
	                }
            	}
            }
        }
        
        SharedPreferences.Editor spe = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
        // A null json stores 0, so the next call cancels nothing.
        spe.putInt("user.pref.alarms", alarmId);
        spe.commit();
    }
    
    private void scheduleEvent(JSONObject event, int alarmId, String key, long time, int offset, AlarmManager am, Intent alarmIntent) throws JSONException
    {
    	// getTimeZone gives GMT for an unknown ID, and a missing timezone key throws
    	// JSONException.
    	int serverOffset = TimeZone.getTimeZone(event.getString("timezone")).getOffset(time);
        

        // Starts from now in the device zone and overwrites only the fields present, with month
        // 1-based and year in full. Take hour 9 in UTC-5 on a UTC+2 device: the date is 09:00
        // device time, the shift below adds 2 h plus 5 h, and the alarm fires at 16:00 device
        // time, which is 09:00 in UTC-5.
        Date date = new Date();
        
        if(event.has("year"))
        	date.setYear(event.getInt("year") - 1900);
        
        if(event.has("month"))
        	date.setMonth(event.getInt("month") - 1);
        
        if(event.has("day"))
        	date.setDate(event.getInt("day"));
        
        if(event.has("hour"))
        	date.setHours(event.getInt("hour"));
        
        if(event.has("minute"))
        	date.setMinutes(event.getInt("minute"));
        
        if(event.has("second"))
        	date.setSeconds(event.getInt("second"));
        
        LogUtil.d(TAG, "Event" + event); 
        LogUtil.d(TAG, "Date:" + date); 
        LogUtil.d(TAG, "Time:" + date.getTime());  
        LogUtil.d(TAG, "Message:" + event.getString("message")); 
        
        // The one Intent is reused, but each alarm's PendingIntent has its own request code, and
        // FLAG_UPDATE_CURRENT stores this message in it.
        alarmIntent.putExtra("message", event.getString("message"));

        long interval = getInterval(date, TimeZone.getTimeZone(event.getString("timezone")), key);
        
        // shift the server-local time to device-local time
        long trigger = date.getTime() + (offset - serverOffset);        
        long now = new Date().getTime();

		//if current time is past alarm time, then add a day/week/month to set the alarm for the next interval 
	    if(trigger < now)
	    {
	    	// Only one interval is added. A oneOffs event has interval 0, so a past one stays past
	    	// and AlarmManager fires it right away.
	    	trigger += interval;
	    }
                                    
        if(interval <= 0)
        {
        	PendingIntent pAlarmIntent = PendingIntent.getService(mActivity, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, trigger, pAlarmIntent);
        }
        else
        {	                       
        	PendingIntent pAlarmIntent = PendingIntent.getService(mActivity, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT); //ID
	        // Inexact repeating lets the system move deliveries to batch them with other alarms.
	        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, trigger, interval, pAlarmIntent);
        }
        
        LogUtil.d(TAG, "scheduled alarm " + alarmId + ": " + new Date(trigger).toString());
    }
    
    /**
     * Daily and weekly periods are fixed, and oneOffs gets 0. For monthlies and yearlies it is the
     * length of the next month or year from date in tz: January 31 plus one month is clamped to
     * February's last day, giving 28 or 29 days, and that length is then used for every repeat.
     */
    protected long getInterval(Date date, TimeZone tz, String key)
    {
    	long interval = 0;
    	
    	if(key.equals("dailies"))
    		interval = AlarmManager.INTERVAL_DAY;
    	else if(key.equals("weeklies"))
    		interval = AlarmManager.INTERVAL_DAY * 7;
    	else
    	{
    		Calendar cal = Calendar.getInstance();
    		cal.setTimeZone(tz);
    		cal.setTime(date);
    		
    		if(key.equals("monthlies"))
    		{
    			cal.add(Calendar.MONTH, 1);
    			interval = cal.getTime().getTime() - date.getTime();
    		}
    		else if(key.equals("yearlies"))
    		{
    			cal.add(Calendar.YEAR, 1);
    			interval = cal.getTime().getTime() - date.getTime();
    		}		
    	}
    	
    	return interval;
    }
    
}
