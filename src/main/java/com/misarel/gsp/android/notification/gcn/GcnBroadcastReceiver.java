/*
 * Reacts to any broadcast it receives, whatever the action, by reading the notification config.
 * When polling is switched on and the service type is GCN, it asks GspNotificationAgent to
 * register for GCN with the app id, app secret, loop period and push URL. Registration needs all
 * three of app id, secret and game user id to be non-null, though the user id is only checked and
 * not passed on.
 */
package com.misarel.gsp.android.notification.gcn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.notification.GspNotificationAgent;

import java.util.Map;

public class GcnBroadcastReceiver extends BroadcastReceiver{
	@Override  
	 public void onReceive(Context context, Intent intent) {  
       String action = intent.getAction();  
       Log.i("GcnBroadcastReceiver","onReceive start ... action="+action);
       {
    	   // A null or empty config map ends the method with nothing done.
    	   Map<String,Object> configInfo = GspConfigManager.getInstance().getNotificationConfig(context);
    	   if(configInfo!=null && !configInfo.isEmpty())
    	   {
    		   String is_open = (String) configInfo.get("is_open");
    		   String service_type = (String) configInfo.get("service_type");
    		   String sender_id = (String) configInfo.get("sender_id");
    		   String loop_period = (String) configInfo.get("loop_period");
    		   String push_url = (String) configInfo.get("push_url");
    		   Log.i("GcnBroadcastReceiver", "is_open="+is_open+",service_type="+service_type
    				   +",sender_id="+sender_id+",loop_period="+loop_period+",push_url="+push_url);
    		   // Only the text true, in any letter case, enables polling; null or any other value
    		   // skips registration.
    		   if(is_open!=null && is_open.equalsIgnoreCase("true"))
    		   {
    		        if(service_type!=null && service_type.equalsIgnoreCase(GspNotificationAgent.TYPE.GCN.toString()))
    		        {
    		        	GspMetaHive.getInstance().setContext(context);
    		            String gameUserId = GspMetaHive.getInstance().getGameUserId();
    		            String gspAppId =GspMetaHive.getInstance().getGspAppId();
    		            String gspAppKey =GspMetaHive.getInstance().getGspAppSecret();
    		            // loop_period and push_url are passed on exactly as read, so either may
    		            // still be null here.
    		            if(gspAppId!=null && gspAppKey!=null && gameUserId!=null)
    		            {
    		            	Log.i("GcnBroadcastReceiver", "gameUserId="+gameUserId+",gspAppId="+gspAppId);
    		            	GspNotificationAgent.getInstance().registeredForGcnNew(context,gspAppId,gspAppKey,loop_period,push_url);
    		            }
    		        }
    		   }
    	   }
       } 
	}  
}
