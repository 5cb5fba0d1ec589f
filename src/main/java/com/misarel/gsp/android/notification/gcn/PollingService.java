/*
 * Performs one poll per start command. Each onStartCommand stores the app id, key and optional
 * push URL from the intent's extras in fields and queues a task on a single-thread executor. The
 * task holds a partial wake lock while it reads the game user id, sends a signed request and
 * passes each notification object in the JSON array reply to GspNotificationAgent. Tasks run one
 * at a time in queue order, so polls never overlap.
 */
package com.misarel.gsp.android.notification.gcn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.notification.GspNotificationAgent;
import com.misarel.gsp.android.utils.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PollingService extends Service {
	
	private ExecutorService executor;
	private String gspAppId=null;
	private String gspAppKey=null;
	/**
	 * The push URL keeps the last pushurl extra seen, so a start without one reuses the previous
	 * value or this default.
	 */
	private String m_pushurl = "http://203.0.113.10:8029/apis/l";
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate()
	{
		Log.i("PollingService", "PollingService,onCreate");
		executor = Executors.newSingleThreadExecutor();
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		Log.i("PollingService", "PollingService,onDestroy start");
		executor.shutdown();
		super.onDestroy();
	}
	
	private PowerManager.WakeLock acquireWakeLock(){
	    PowerManager pm = (PowerManager)this.getSystemService(
	            Context.POWER_SERVICE);
	    // A partial wake lock keeps the CPU running while the screen may be off, so the poll can
	    // finish.
	    PowerManager.WakeLock wakeLock = pm.newWakeLock(
	            PowerManager.PARTIAL_WAKE_LOCK, "PollingService");
	   
	    if(wakeLock!=null)
	    	wakeLock.acquire();
	    return wakeLock;
	}
	
	private void releaseWakeLock(PowerManager.WakeLock wakeLock){
		if(wakeLock!=null)
	        wakeLock.release();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("PollingService", "onStartCommand start,flags="+flags
				+",startId="+startId);
		
		// A null intent carries no extras, so nothing is queued and the default start result is
		// returned.
		if(intent==null)
		{
			Log.i("PollingService", "intent == null,onStartCommand return.");
			return super.onStartCommand(intent, flags, startId);
		}
		
		    Bundle data = intent.getExtras();
			gspAppId = data.getString("gspAppId");
			gspAppKey = data.getString("gspAppKey");
			String pushurl= data.getString("pushurl");
			if(pushurl!=null)
	    	  m_pushurl = pushurl;
			// The task reads the gspAppId and gspAppKey fields when it runs, not when it is
			// queued, so a later start that overwrites them changes what an earlier queued poll
			// sends.
			executor.execute(new Runnable() {
			        @Override
			        public void run() {
						PowerManager.WakeLock wl = acquireWakeLock();
						GspMetaHive.getInstance().setContext(PollingService.this);
						String gameUserId = GspMetaHive.getInstance().getGameUserId();
						if(gameUserId!=null && !"".equalsIgnoreCase(gameUserId))
					          receiveNotification(gspAppId,gspAppKey,gameUserId);
					    else
					        Log.i("PollingService", ">>>>gameUserId is null...");
						// Released after the poll so the CPU can sleep again; each task takes and
						// frees its own lock.
						releaseWakeLock(wl);
			        }
			 });
		return super.onStartCommand(intent, flags, startId);
	}
	
	  private void receiveNotification(String gspAppId,String gspAppKey,String gameUserId)
	  {
		  Log.i("PollingService", "receiveNotification start...");
		  String time = String.valueOf(System.currentTimeMillis()/1000);
		  Map<String, String> params = new HashMap<String, String>();
		  params.put("a", gspAppId);
		  params.put("t", time);
		  params.put("u", gameUserId);
		  String temp = gspAppId+time+gameUserId+gspAppKey;
		  // The request carries the first ten characters of SecretUtils.getMD5Str over id, time
		  // (seconds, e.g. 5999 ms gives 5), user id and key joined in that order; the key goes
		  // only into this signature.
		  String sign = SecretUtils.getMD5Str(temp).substring(0,10);
		  params.put("s", sign);
		  Log.d("PollingService","paraStr="+params.toString());
		  JSONArray jsonArray;
		  String result;
		  try
		  {
			  result = HttpUtils.stringFromPost(m_pushurl, params);
		  }
		  catch (IOException e)
		  {
			  Log.d("PollingService","IOException="+e.toString());
				  return;
		  }
		  if(result!=null && !result.equals(""))
		  {
			  Log.d("PollingService","result="+result);
			  JSONTokener jsonTokener = new JSONTokener(result);  
			  try
			  {
			         // Only a top-level JSON array is accepted; any other reply fails the cast, is
			         // logged and ends this poll.
			         jsonArray = (JSONArray) jsonTokener.nextValue();
			         if(jsonArray==null)
			        	 return;
			  }
			  catch (JSONException e) 
			  {
				  Log.d("PollingService","JSONArray Exception="+e.toString());
				  return;
			  }
			  catch (Exception e) 
			  {
				  Log.d("PollingService","Exception="+e.toString());
				  return;
			  }			
			 Context context = getApplicationContext();
	         for(int i=0;i<jsonArray.length();i++)  
	         {  
	             try 
	             {
					// getJSONObject throws JSONException for an element that is not an object, so
					// that element is logged and skipped and the loop goes on.
					JSONObject json=jsonArray.getJSONObject(i);  
	                handleMessage(context,json);    
	             }catch (JSONException e) 
	             {
	            	Log.d("PollingService","JSONArray get msg Exception="+e.toString());
				 }
	         }  

		  } 
	  }
	  /**
	   * A missing message drops the item. A missing id leaves an empty string, and a missing or
	   * non-integer nid leaves 0. For example, {"message":"hi","id":"a1"} is handed on with nid 0.
	   */
	  private void handleMessage(Context context,JSONObject json)
	  {
		    String msg;
		    String id;
		    try
		    {
				msg = json.getString("message");
				id="";
		     }
			catch (JSONException e)
			{
					Log.d("PollingService","JSONArray get msg Exception="+e.toString());
					return;
			}
			try
		    {
				id = json.getString("id");
			}
			catch (JSONException e)
			{
				Log.d("PollingService","JSON Exception,id is null:"+e.toString());
			}
			int nid = 0;
			try
			{
			   String snid = json.getString("nid");
			   nid = Integer.parseInt(snid);
			}
			catch (JSONException e)
			{
				Log.d("PollingService","JSON Exception,nid is null:"+e.toString());
			}
			catch (Exception e)
			{
				Log.d("PollingService","Exception,nid is null:"+e.toString());
			}
			GspNotificationAgent.getInstance().handleNotification(context, msg,id,nid);
	  }
}
