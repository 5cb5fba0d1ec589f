/*
 * Posts or deletes a device's GCM registration id at the backend's per-user token endpoint and
 * records the result with GCMRegistrar.setRegisteredOnServer. register retries the post helper
 * with sleeps that double between attempts, while unregister tries the delete once and only logs a
 * failure. Both helpers build the URL server/api-version/app_appId/user_gameUserId/token and add a
 * fresh random value to the params. They pass the app secret from GspMetaHive and that random
 * value to Commucation.
 */
package com.misarel.gsp.android.notification;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.backend.Commucation;
import com.misarel.gsp.android.base.log.Logger;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.exception.GspException;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;

public final class ServerUtilities {

    private static final int MAX_ATTEMPTS = 5;
    /**
     * The base for the first sleep; a random 0–999 ms is added once per register call.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    /**
     * Register this device's GCM registration id within the server.
     * 
     * @param context
     * @param gameUserId
     *            the game user the token belongs to
     * @param registrationId
     *            the GCM registration id
     * @param macAddress
     *            the device's mac address
     * @return whether the registration succeeded or not.
     */
    public static boolean register(final Context context, String gameUserId,
            final String registrationId, String macAddress) {
        String buddle_id=context.getApplicationInfo().packageName;
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_token", registrationId);
        params.put("udid", macAddress);
        params.put("bundle_id", buddle_id);

        // Worked example: a start of 2500 ms gives sleeps of 2500, 5000, 10000 and 20000 ms
        // between the five attempts. That is four sleeps and 37.5 s of waiting before false.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            logger.d("Attempt #" + i + " to register");
            try {
                post(params, gameUserId, GspMetaHive.getInstance()
                        .getGspAppId(),
                        GspMetaHive.getInstance().getGspAppSecret());
                // Reached only when post throws nothing; any exception, including JSONException or
                // GspException, counts as a failed attempt.
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            } catch (Exception e) {
                logger.e("Failed to register on attempt " + i, e);
            }

            // no sleep after the last attempt
            if (i == MAX_ATTEMPTS) {
                // The loop ends here, so a fifth failure returns at once instead of sleeping.
                break;
            }
            try {
                logger.d("Sleeping for " + backoff + " ms before retry");
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                // Activity finished before we complete - exit.
                logger.d("Thread interrupted: abort remaining retries!");
                // Restoring the interrupt flag lets the caller see that the task was cancelled;
                // remaining attempts are skipped.
                Thread.currentThread().interrupt();
                return false;
            }
            // increase backoff exponentially
            backoff *= 2;
        }

        return false;
    }

    public static void unregister(final Context context, String gameUserId,
            final String regId,
            String macAddress) {
        logger.i("unregistering device (regId = " + regId + ")");
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_token", regId);
        params.put("udid", macAddress);
        try {
            // The payload holds only the token and the udid, with no bundle_id.
            delete(params, gameUserId,
                    GspMetaHive.getInstance().getGspAppId(),
                    GspMetaHive.getInstance().getGspAppSecret());
            GCMRegistrar.setRegisteredOnServer(context, false);
        } catch (Exception e) {
            logger.e("Failed to register on attempt ", e);
        }
    }

    //To create a new token
    private static void post(Map<String, String> params,String gameUserId,String appId,String appKey) throws GspException, JSONException{
        Random rand = new Random();
        int randNum = Math.abs(rand.nextInt()+10);
        String randString = String.valueOf(randNum);
        // The same random value goes into the params, the query string of post and the call to
        // Commucation. Each call gets a new one, so retries never reuse a value.
        params.put("random", randString);
        String gspServerPath = GspEnvironment.getInstance().getServerAddress();
        String tokenUrl = new StringBuilder(String.valueOf(gspServerPath)).append("/")
                .append(GspConfigManager.RESTFUL_API_VERSION).append("/")
                .append("app_")
                .append(appId)
                .append("/")
                .append("user_")
                .append(gameUserId)
                .append("/")
                .append("token")
                .toString();
        
        String url = new StringBuilder(tokenUrl).append("?random=")
                .append(randString).toString();
        Commucation.doPostRequest(url, params, appKey,randString,false);
    }
    
    //To delete the token
    private static void delete(Map<String, String> params,String gameUserId,String appId,String appKey) throws GspException, JSONException{
        Random rand = new Random();
        int randNum = Math.abs(rand.nextInt()+10);
        String randString = String.valueOf(randNum);
        params.put("random", randString);
        String gspServerPath = GspEnvironment.getInstance().getServerAddress();
        String tokenUrl = new StringBuilder(String.valueOf(gspServerPath)).append("/")
                .append(GspConfigManager.RESTFUL_API_VERSION).append("/")
                .append("app_")
                .append(appId)
                .append("/")
                .append("user_")
                .append(gameUserId)
                .append("/")
                .append("token")
                .toString();
        Commucation.doDeleteRequest(tokenUrl, params, appKey,randString);
    }

    private static Logger logger = com.misarel.gsp.android.base.log.Logger
            .getLogger("com.misarel.gsp.android.notification");

    private static final String REGISTER_URI = "/token";
}
