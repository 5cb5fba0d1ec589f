/*
 * Singleton module that reads the notification config on init and sets up one of two push paths:
 * GCM registration, or a repeating alarm that starts a polling service. On the GCM path, a device
 * that already has a registration id and a game user id posts that id to the backend from a
 * background AsyncTask through ServerUtilities.register. If every attempt fails, the device is
 * unregistered from GCM. The static isGcm flag and the mRegisterTask field connect init to
 * destroy. handleNotification shows a system notification, broadcasts the message and reports it
 * to GspDcAgent.
 */
package com.misarel.gsp.android.notification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.GspModule;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.notification.gcn.NotificationService;
import com.misarel.gsp.android.notification.gcn.PollingService;

import java.util.Map;

@SuppressLint("NewApi")
public class GspNotificationAgent implements GspModule {
    public static final String LOG_TAG = GspNotificationAgent.class.getName();
    /**
     * Eagerly created; the constructor is private, so getInstance always returns this single
     * object.
     */
    private static GspNotificationAgent instance = new GspNotificationAgent();

    /**
     * Set by init from service_type and read by destroy to decide whether GCM resources are
     * released; it stays false when is_open is not "true" or the type matches neither enum name.
     */
    private static boolean isGcm = false;

    public static enum TYPE {
        GCM,
        GCN,
    }

    private GspNotificationAgent() {

    }

    public static GspNotificationAgent getInstance() {
        return instance;
    }

    /* (非 Javadoc)
     * @see com.misarel.gsp.android.GspModule#init(android.content.Context)
     */
    @Override
    public void init(Context context) throws GspException {
        // Any missing piece (a null or empty config map, is_open or service_type) throws
        // GspException before any registration starts. Only is_open equal to "true" in any case
        // continues, and service_type is matched case-insensitively against the enum names, so
        // "gcm" selects GCM and an unknown type silently does nothing.
        Log.d(LOG_TAG, ">>>>> Begin init Gsp Notification Module >>>>>");
        Map<String, Object> configInfo = null;
        configInfo = GspConfigManager.getInstance().getNotificationConfig(context);
        if (configInfo == null || configInfo.isEmpty()) {
            throw new GspException(" Notification module init interrupt, the config is null ");
        }
        String isOpen = (String) configInfo.get("is_open");
        String serviceType = (String) configInfo.get("service_type");
        if (isOpen == null) {
            throw new GspException(" Notification module init interrupt, the is_open is null ");
        }
        if (serviceType == null) {
            throw new GspException(" Notification module init interrupt, the service_type is null ");
        }
        if (isOpen.equalsIgnoreCase("true")) {
            if (serviceType.equalsIgnoreCase(TYPE.GCM.toString())) {
                isGcm = true;
                // registered for gcm
                String senderId = (String) configInfo.get("sender_id");
                // An empty sender_id is rejected just like a missing one.
                if (senderId == null || "".equalsIgnoreCase(senderId)) {
                    throw new GspException(" Notification module init interrupt, the sender_id is required ");
                }
                Log.d(LOG_TAG, "notification module ,the senderId=" + senderId);
                registeredForGcm(context, senderId);
            } else if (serviceType.equalsIgnoreCase(TYPE.GCN.toString())) {
                isGcm = false;
                // registered for gcn polling service
                String loopPeriod = (String) configInfo.get("loop_period");
                String pushUrl = (String) configInfo.get("push_url");
                // The GCN path takes the app id and secret from GspMetaHive rather than the
                // config; loop_period and push_url may be null.
                String gspAppId = GspMetaHive.getInstance().getGspAppId();
                String gspAppKey = GspMetaHive.getInstance().getGspAppSecret();
                registeredForGcnNew(context, gspAppId, gspAppKey,
                        loopPeriod, pushUrl);
            }
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.misarel.gsp.android.GspModule#setGameUserId(java.lang.String)
     */
    @Override
    public void setGameUserId(String gameUserId) throws GspException {
        // Re-runs the whole init with the environment's context. On the GCM path this is how an
        // existing registration id can reach the server, because registeredForGcm skips the server
        // step while GspMetaHive has no game user id. A null context makes this a no-op.
        Context context = GspEnvironment.getInstance().getAndroidContext();
        if (context != null) {
            this.init(context);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.misarel.gsp.android.GspModule#moduleInfo()
     */
    @Override
    public Map moduleInfo() throws GspException {
        return null;
    }

    private static final String mPushAction = "com.misarel." +
            "gsp.gcn.pollingservice.command";

    /**
     * Schedules PollingService with a repeating alarm whose first firing is now. The fixed request
     * code 0, the same action and FLAG_UPDATE_CURRENT make a repeat call reuse one PendingIntent
     * with the new extras, and setRepeating then replaces the earlier alarm for it.
     */
    public void registeredForGcnNew(Context context, String gspAppId,
            String gspAppKey, String sPeriod, String pushUrl) {
        AlarmManager am = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        Intent pollingIntent = new Intent(context, PollingService.class);
        pollingIntent.setAction(mPushAction);
        pollingIntent.putExtra("gspAppId", gspAppId);
        pollingIntent.putExtra("gspAppKey", gspAppKey);
        pollingIntent.putExtra("pushurl", pushUrl);

        PendingIntent pi = PendingIntent.getService(context, 0, pollingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        long startupTime = SystemClock.elapsedRealtime();
        // The default is 120000 ms, two minutes. sPeriod is a millisecond count, so "300000" gives
        // five minutes; a non-numeric value throws NumberFormatException out of init.
        int period = 2 * 60 * 1000;
        if (sPeriod != null) {
            period = Integer.parseInt(sPeriod);
        }
        // ELAPSED_REALTIME does not wake the device, so a firing that falls due during sleep is
        // delivered at the next wake.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, startupTime, period, pi);

    }

    /**
     * Starts NotificationService directly and passes the period as a string extra; init uses
     * registeredForGcnNew instead.
     */
    public void registeredForGcn(Context context, String gspAppId,
            String gspAppKey, String period, String pushUrl) {
        Intent intent = new Intent(context, NotificationService.class);
        // add extras to register
        intent.putExtra("gspAppId", gspAppId);
        intent.putExtra("gspAppKey", gspAppKey);
        intent.putExtra("period", period);
        intent.putExtra("pushurl", pushUrl);
        // start the service
        context.startService(intent);
    }

    // Issue a GCM registration request for this user
    private void registeredForGcm(final Context context, String senderId) {
        // Either check throws when the device lacks GCM support or the manifest is incomplete. Any
        // exception ends registration quietly, and init still returns normally.
        try {
            // check device
            GCMRegistrar.checkDevice(context);

            // Manifest
            GCMRegistrar.checkManifest(context);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("registeredOnGCMServer", "no google api service");
            return;
        }

        // Get GCM registration id
        final String regId = GCMRegistrar.getRegistrationId(context);

        Log.d(LOG_TAG, "notification module ," + "从Google服务器获得的RegistrationId=" + regId);

        // Check if regid already presents

        if (regId.equals("")) {
            // Register with GCM
            Log.d(LOG_TAG, "notification module ," + "从Google服务器获得的RegistrationId是空串，重新注册");
            // With no stored id, this call only asks GCM to register; no server post happens here.
            GCMRegistrar.register(context, senderId);

        } else {
            // The server registration is keyed by game user, so without one the stored id is left
            // unposted.
            final String gameUserId = GspMetaHive.getInstance().getGameUserId();
            Log.d(LOG_TAG, ">>>>> gameUserId=" + gameUserId);
            if (gameUserId == null || "".equalsIgnoreCase(gameUserId)) {
                Log.d(LOG_TAG, ">>>>> gameUserId is null,return...");
                return;
            }

            // Device is already registered on GCM, register it on the server,
            // but not in the UI thread.
            if (Looper.myLooper() == null) {
                // The AsyncTask is created on the calling thread, so a thread without a Looper
                // gets one prepared first.
                Looper.prepare();
            }
            mRegisterTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    String macAddress = GspMetaInfo.getMacAddress(context);
                    Log.d(LOG_TAG, "macAddress=" + macAddress);
                    // Blocks this worker thread for up to five attempts with growing sleeps; false
                    // means every attempt failed or the thread was interrupted.
                    boolean successRegisteredOnServer = ServerUtilities.register(context, gameUserId,
                            regId, macAddress);
                    // All attempts to register with the app server failed,
                    // so unregister the device from GCM.
                    if (!successRegisteredOnServer) {
                        // Rolling back the GCM registration keeps the device from holding an id
                        // the backend never received.
                        GCMRegistrar.unregister(context);
                    } else {
                        Log.d(LOG_TAG, "notification module ," + "成功将从GCM获得的RegId注册到GSP服务端");
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Clearing the field lets destroy skip cancelling a task that has already
                    // finished.
                    mRegisterTask = null;
                }

            };
            // From API 11 the plain execute runs tasks one at a time, so the thread pool is
            // requested explicitly.
            if (Build.VERSION.SDK_INT >= 11) {
                mRegisterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                mRegisterTask.execute(null, null, null);
            }
        }
    }

    /**
     * Holds only the latest task; another init overwrites the reference.
     */
    private AsyncTask<Void, Void, Void> mRegisterTask = null;

    /**
     * Cancels the pending server registration and releases GCM resources.
     * 
     * @param context
     */
    public void destroy(Context context) {
        // cancel(true) interrupts the worker. If ServerUtilities.register is sleeping, it returns
        // false, and doInBackground then unregisters from GCM.
        if (mRegisterTask != null)
            mRegisterTask.cancel(true);
        if (isGcm) {
            GCMRegistrar.onDestroy(context);
        }
    }

    /*
     * 显示通知并发送Broadcast。
     */
    public void handleNotification(Context context, String msg, String trackID, int msgID) {
        // create a system notification
        generateNotification(context, msg, trackID, msgID);

        // Other receivers get the raw message under the "gsp.notify" extra.
        Intent intent = new Intent("com.misarel.gsp.android.notification.HANDLE_MESSAGE");
        intent.putExtra("gsp.notify", msg);
        context.sendBroadcast(intent);

        // trackID and msg must be non-null because length() is called on them; the report is sent
        // only when both are non-empty.
        if (trackID.length() > 0 && msg.length() > 0) {
            Log.d(LOG_TAG, "ready dc 88 point");
            GspDcAgent.dcReceiveNotification_88(context, trackID, null);
        }
    }

    // Create a notification to inform the user that server has sent a message.
    private void generateNotification(Context context, String message, String trackID,
            int msgID) {
        String title = GspMetaInfo.getAppName(context);
        int icon = GspMetaInfo.getIcon(context);
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The tap opens the app's own launch activity and needs the package to have one; the
        // extras carry the track id and the message.
        Intent notificationIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getApplicationInfo().packageName);
        notificationIntent.putExtra("id", trackID);
        notificationIntent.putExtra("msg", message);
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing instance at the top of the
        // task instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The msgID as request code gives each notification its own PendingIntent, and
        // FLAG_UPDATE_CURRENT puts this message's extras in it.
        PendingIntent intent =
                PendingIntent.getActivity(context, msgID,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(intent)
                .setSmallIcon(icon)
                .setWhen(when)
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // msgID doubles as the notification id, so two messages with msgID 7 leave one
        // notification showing the later text.
        notificationManager.notify(msgID, notification);
    }
}
