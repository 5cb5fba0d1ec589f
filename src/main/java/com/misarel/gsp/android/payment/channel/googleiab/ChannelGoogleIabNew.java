/*
 * Implements the Google Play in-app billing payment channel and registers an instance with
 * ChannelHive when the class loads. A purchase runs as a chain of asynchronous callbacks inside
 * PaymentActivity. The chain sets up the helper, then queries inventory, where any purchases still
 * owned are confirmed again before anything new starts. It then asks the payment server for an
 * order id, runs the billing purchase flow with that id as developer payload, confirms the
 * purchase with the server and finally consumes it. Confirmations that end in a network error, and
 * repair confirmations the server rejects, are appended to a JSON array kept in local settings
 * under pay_failed_orders. The mHelper and orderID fields are shared by these callbacks and by the
 * lifecycle hooks, so each new buy or SKU query replaces the helper they act on.
 */
package com.misarel.gsp.android.payment.channel.googleiab;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.base.net.http.HttpUtil;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.FailedOrder;
import com.misarel.gsp.android.payment.PaymentActivity;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.Sku;
import com.misarel.gsp.android.payment.TransactionCallback;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.gsp.android.payment.dc.PaymentTrack;
import com.misarel.gsp.android.payment.encoding.MetaInfo;
import com.misarel.gsp.android.payment.exception.GspNotSupportMethodException;
import com.misarel.gsp.android.payment.exception.GspTransactionResourceNotFoundException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Unsupported Channel methods throw GspNotSupportMethodException, and the lifecycle hooks work on
 * the current helper.
 */
public class ChannelGoogleIabNew implements Channel {
    private static final String LOG_TAG = ChannelGoogleIabNew.class.getName();
    private static final int MAX_REPAIR_RETRY_COUNT = 10;
    /**
     * A new helper is created by each buy and getValidSkuList call. onRestart, allowActivityResult
     * and onDestroy act on whichever instance is current, and destroyHelper disposes it and resets
     * the field to null.
     */
    private IabHelper mHelper;
    /**
     * Read from GspMetaHive when the instance is built, which happens in the static block at class
     * load. It forms part of the init and pay URL paths.
     */
    final String gspAppId = GspMetaHive.getInstance().getGspAppId();

	final String gspAppKey = GspMetaHive.getInstance().getGspAppSecret();

	private String sessionKey = "";

    /**
     * Server order id from the latest successful init response, empty until one arrives. It is
     * passed as developer payload to the purchase flow, sent as order_id by confirmOrder and
     * handed to callbackOnAbort on cancellation.
     */
    protected String orderID = "";
    static {
        // 注册自己的支付渠道
        ChannelHive.ChannelId channelIdValue = ChannelHive.ChannelId.GOOGLEIAB;
        // A failed registration is only logged, so class loading still completes and the channel
        // is simply missing from ChannelHive.
        try {
            ChannelHive.registerChannel(channelIdValue,
                new ChannelGoogleIabNew());
            Log.d(LOG_TAG, "成功加载支付渠道:" + channelIdValue);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "未成功加载支付渠道:" + channelIdValue + ", err_msg="
                + e.getMessage());
        }
    }
	
	/**
	 * Delegates straight to PaymentAgent.startRepair.
	 */
	private void repairOrders() {
		PaymentAgent.startRepair();
    }
	
	/**
	 * Posts the confirmation form to userpayment/53/1/pay/<appId>/<gameUserId> on the payment
	 * host, using PaymentActivity.mActivity as context. The user id is read at call time.
	 * confirmOrder and confirmOrderQuiet both send through here and differ only in their
	 * parameters.
	 */
	private void confirmOrderHttp(HttpCallback callback, Map<String, String> ps) {
        String gameUserId = GspMetaHive.getInstance().getGameUserId();
        HttpUtil.asyncPost(PaymentActivity.mActivity, callback,
            PaymentAgent.getPaymentHost() + "userpayment/53/1/pay/" + this.gspAppId
        	+ "/" + gameUserId, ps);
	}
	
    @Override
    public void buy(final String productId, double price, String currency,
        final String extend, final Map<String, String> channelParams,
        final Context context, final TransactionCallback callback)
        throws GspException {
    	
		final String userId = GspMetaHive.getInstance().getGameUserId();
    	// The missing-user failure goes straight to the caller's callback, before PaymentActivity
    	// is started or any tracking is sent.
    	if(userId == null) {
    		callback.onFailed(GspErrorCode.INVALID_ARGUMENT, "userId won't null");
    		return;
    	}

        // The cast means buy needs an Activity as its context; any other Context type throws
        // ClassCastException here.
        final PaymentTrack tracker = new PaymentTrack(
            	(Activity)context, PaymentAgent.getPaymentHost(), 
            	this.gspAppId);
        
    	// From here on, every outcome is reported through PaymentActivity's static callbackOn
    	// methods, which use the callback stored here.
    	PaymentActivity.setCallback(callback);
    	
    	// The rest of the flow runs when PaymentActivity calls onCreate on this anonymous callback
    	// and passes itself in.
    	PaymentActivity.startSDKActivity(context, this, new PaymentActivity.PaymentStartActivityCallback(){
    		// Sends a tracking line holding the user, result=failed, the numeric error code and
    		// the URL-encoded message, with null treated as empty, then reports failure. For
    		// example, NET_ERROR with message "time out" gives "...&result=failed&ecode=<code
    		// value>&emsg=time+out".
    		private void gotError( GspErrorCode eCode, String eMessage) {

    			Log.e("gotError", eMessage == null ? "" : eMessage);
    			
    			String 	msg = "channel=googlePlay&user="+userId+"&result=failed"
    						+ "&ecode="+eCode.getValue()
    						+ "&emsg="+URLEncoder.encode(eMessage == null ? "" : eMessage);
    			tracker.dc(msg);
    			
    			PaymentActivity.callbackOnFailed(eCode, eMessage);
    		}
        	// Like gotError, but it tracks result=abort with no error code and reports an abort
        	// carrying the current orderID, so a cancellation can be matched to its server order.
        	private void gotAbort(String eMessage) {

    			Log.e("gotAbort",(eMessage) == null ? "" : eMessage);
    			
    			String 	msg = "channel=googlePlay&user="+userId+"&result=abort"
    						+ "&emsg="+URLEncoder.encode(eMessage);
    			tracker.dc(msg);

        		 PaymentActivity.callbackOnAbort(orderID);
        	}
        	@Override
        	public void onStop() {
        	}
        	@Override
        	public void onDestroy(){

        	}
        	
			@Override
			public void onCreate(final PaymentActivity activity) {
                 // Each terminal branch below calls closeLoading, and the pending repair path
                 // leaves that to the consume listener.
                 activity.showLoading("loading for GooglePlay");
                 // The new helper, bound to the payment activity, replaces any earlier one in the
                 // shared field.
                 mHelper = new IabHelper(activity);

                 // enable debug logging (for a production application, you should set
                 // this to false).
                 mHelper.enableDebugLogging(true);
                 // callbackOnSuccess is only called once consumption has finished.
                 final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
                     new IabHelper.OnConsumeFinishedListener() {
                     @Override
                     public void onConsumeFinished(Purchase purchase, IabResult result) {
                         Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                         if (result.isSuccess()) {
                             Log.d(LOG_TAG, "Consumption successful. Provisioning.");
                             // The developer payload is the server order id given to
                             // launchPurchaseFlow, so success always carries the server order
                             // number, including for repaired purchases.
                             PaymentActivity.callbackOnSuccess(purchase.getDeveloperPayload());
                         }
                         else {
                         	Log.d(LOG_TAG, "Consumption failed."+result);
                         	gotError(GspErrorCode.TRANSACTION_CONSUMER_FAILURE, "Consumption failed."+result);
                         }
                         Log.d(LOG_TAG, "End consumption flow.");
                         activity.closeLoading();
                     }
                 };
                     
                 final IabHelper.OnIabPurchaseFinishedListener 
                 	mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                 @Override
                 public void onIabPurchaseFinished(IabResult result, Purchase purchase, String purchaseData, String dataSignature) {
                     try{
                    	 // Cancellation is checked before isFailure, so a user cancel becomes an
                    	 // abort rather than an error.
                    	 if(result.getResponse() == IabHelper.ERR_USER_CANCELLED){
                    		 Log.w("CANCEL","Purchase canceled: " + result + ", purchase: " + purchase);

                    		 activity.closeLoading();
                    		 
                    		 String msg = result.toString();
                    		 
                    		 gotAbort(msg);
                        	 return;
                    	 }
                    	 
                         Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                         
                         // Both this failure and the SKU mismatch below are thrown into the catch
                         // at the end, which closes loading and reports UNKNOWN.
                         if (result.isFailure()) {
                             throw new GspException("Error purchasing: " + result);
                         }
                         if (!isMyProductId(productId, purchase)) {

                             throw new GspException("Error purchasing. Authenticity verification failed.");
                         }
                         // 返回success之后再consume， 调用callbackonsuccess
                         confirmOrder(purchase, purchaseData , dataSignature, activity, mConsumeFinishedListener);
                     }catch(Exception e){
                    	 
                    	 	activity.closeLoading();
                    	 	String msg = e.getMessage();
                    	 	gotError(GspErrorCode.UNKNOWN,  msg);
                     }
                 }

                 };

                 // Listener that's called when we finish querying the items and
                 // subscriptions we own
                 final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new
                     IabHelper.QueryInventoryFinishedListener() {
                     @Override
                     public void onQueryInventoryFinished(IabResult result,
                         Inventory inventory) {
                         try{
                             Log.d(LOG_TAG, "Query inventory finished.");
                             // Failures here and in the SKU lookup below reach the outer catch,
                             // which reports UNKNOWN.
                             if(result.isFailure()){
                            	 throw new GspTransactionResourceNotFoundException("Failed to query inventory: " + result);
                             }else{
                                 Log.d(LOG_TAG, "Query inventory was successful.");
                                 // 检查是否有废单
                                 boolean flag = true;
                                // Every owned purchase is treated as an unfinished order. Pending
                                // is reported with its payload, the purchase is confirmed again
                                // quietly, and flag is cleared so no new order is started in this
                                // call.
                                List<Purchase> purchases = inventory.getAllPurchases();
                                for(Purchase p : purchases ){
                           		 activity.showMessage("purchase won't complete, then complete it: " + p.getOrderId()+"|"+p.getDeveloperPayload());
        						 Log.w("onQueryInventoryFinished","purchase won't complete, then complete it: " + purchases);

        						 PaymentActivity.callbackOnPending(p.getDeveloperPayload());
        						 confirmOrderQuiet(p, mConsumeFinishedListener);
                          		 flag = false;
                           	 }
                                // A repair call never starts a new purchase. When nothing was
                                // pending it fails with TRANSACTION_DUPLICATED_ORDER. When
                                // purchases were pending it returns with loading still shown, and
                                // their consume or error callbacks close it.
                                if(channelParams != null && "repair".equals(channelParams.get("call_type"))){
                                    if(flag){
                                        PaymentActivity.callbackOnFailed(GspErrorCode.TRANSACTION_DUPLICATED_ORDER, "no need repair");
                                        activity.closeLoading();
                                    }
                               	 return;
                                }
	                            // 如果没有废单，那么向后台请求这次交易的订单号，
	                            if(flag){
		                            SkuDetails d ;
		                            
		                            // Both a null result and any exception from the lookup become
		                            // GspTransactionResourceNotFoundException, which the outer
		                            // catch reports as UNKNOWN.
		                            try{
		                              d = mHelper.querySkuDetail(productId, "inapp");
		                              if(d == null){
		                                  throw new GspTransactionResourceNotFoundException(productId+" not supported or channel service error.") ;
		                              }
		                            }catch(Exception e){
		                                throw new GspTransactionResourceNotFoundException(e.getMessage(), e) ;
		                            }
		                            
	                            	// Each request carries its own fresh random value.
	                            	String rs = generateRandomString();
	                            	// The init request sends the store's own price, price label,
	                            	// currency and raw SKU JSON, not buy's price and currency
	                            	// arguments. It also sends client, version, package, locale
	                            	// and language. platform is added only when channelParams
	                            	// exists, and extend only when it is non-null.
	                            	Map<String, String> protectedMap = new HashMap<String, String>();
	                            	protectedMap.put("random", rs);
	                        		
	                                protectedMap.put("product_id", productId);
	                                
	                                protectedMap.put("price", String.valueOf(d.getPrice()));
	                                protectedMap.put("org_price", d.getPriceLable()); 
	                                protectedMap.put("currency", d.getCurrency());
	                                
	                                protectedMap.put("client", "Android");
	                                protectedMap.put("client_version", getAppVersionName(context));
	                                protectedMap.put("client_detail", context.getPackageName());
	                                
	                                protectedMap.put("locale", MetaInfo.getCountry());
	                                protectedMap.put("language", MetaInfo.getLanguage());
	                                protectedMap.put("sku", d.getOrgData());
	                                if(channelParams != null){
	                                	protectedMap.put("platform", channelParams.get("platform"));
	                                }
	                                if(extend != null){
	                                	protectedMap.put("extend", extend);
	                                }
	                		        // Sends the init request to
	                		        // userpayment/53/1/init/<appId>/<userId>. Only a JSON object
	                		        // whose result is "success" leads on to the purchase flow,
	                		        // with the returned order_id stored first.
	                		        HttpUtil.asyncPost(activity, new HttpCallback(){
	                                    @Override
	                                    public void onSuccess(String response) {
	                                    	 Log.i("httpRequest result: ",response);
	                                        Log.i("response: ",response);
	                                        JSONTokener jsonParser = new JSONTokener(response); 
	                                        try{
	                                          JSONObject json = (JSONObject)jsonParser.nextValue(); 
	                                          if(!"success".equals(json.getString("result"))){
	                                              Log.d(LOG_TAG, "Purchase failed." + response);
	                                              throw new Exception(response);
	                                          }
	                                          orderID = json.getString("order_id");
	                                          mHelper.launchPurchaseFlow(activity, productId, 1001, mPurchaseFinishedListener, orderID);
	                                        }catch(Exception e){
	                                            gotError(GspErrorCode.UNKNOWN, e.getMessage());
	                                            activity.closeLoading();
	                                            e.printStackTrace();
	                                        }
	                                    }
	                                    @Override
	                                    public void onError(int statusCode, String error, String response) {
	                                    	Log.e(LOG_TAG, error);
	                                        // Transport failures of the init request are reported
	                                        // as NET_ERROR.
	                                        gotError(GspErrorCode.NET_ERROR,  error);
	                                        activity.closeLoading();
	                                    }
	                                }, PaymentAgent.getPaymentHost() + "userpayment/53/1/init/" + gspAppId 
	                                		+ "/" + userId, protectedMap);
	                            }
                             }
                         }catch(Exception e){
                        	 	// Init failures do not come through here; they arrive later in the
                        	 	// HTTP callbacks above.
                        	 	e.printStackTrace();
                                gotError(GspErrorCode.UNKNOWN, e.getMessage());
                                activity.closeLoading();
                         }
                     }
                 };
                 Log.d(LOG_TAG, "Starting setup.");
                 // The chain starts here. The listeners are declared first because the setup
                 // callback needs them, and inventory is queried only after setup succeeds.
                 mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                     @Override
                     public void onIabSetupFinished(IabResult result) {
                         try{
                        	 Log.d(LOG_TAG, "Setup finished.");
                             if (!result.isSuccess()) {
                                 throw new GspException("Problem setting up in-app billing: " + result);
                             }
                             Log.d(LOG_TAG, "Setup successful. Querying inventory.");
                             mHelper.queryInventoryAsync(mGotInventoryListener);
                        }catch(Exception e){
                        	 activity.closeLoading();
                             gotError(GspErrorCode.UNKNOWN, e.getMessage());
                        }
                     }
                 });
             }

            // Re-confirms a purchase found in inventory. The order id comes from the purchase's
            // own developer payload instead of orderID, and a=repair marks the request. Since
            // there is no activity parameter, loading is closed through the static
            // PaymentActivity.mActivity when it is set.
            protected void confirmOrderQuiet(final Purchase purchase, final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener) {
                Map<String,String> protectedMap = new HashMap<String,String>();
                String rs = generateRandomString();
                protectedMap.put("random", rs);
                protectedMap.put("order_id", purchase.getDeveloperPayload());
                protectedMap.put("purchase_data", purchase.getOriginalJson());
                protectedMap.put("purchase_signature", purchase.getSignature());
                
                protectedMap.put("a", "repair");
                HttpCallback httpCallback = new HttpCallback(){
                    @Override
                    public void onSuccess(String response) {
                        Log.i("httpRequest result: ",response);
                        Log.i("confirmOrderQuiet",response);
                        JSONTokener jsonParser = new JSONTokener(response); 
                        try{
                          JSONObject json = (JSONObject)jsonParser.nextValue(); 
                           if("success".equals(json.getString("result"))){
                               // 关键一句
                               mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                               Log.d(LOG_TAG, "Purchase retry successful.");
                           }else{
                         	  Log.d(LOG_TAG, "Purchase failed." + response);
                                   throw new Exception(response);
                           }
                        }catch(Exception e){
                            e.printStackTrace();
                            // A rejected or unparsable repair response is saved as a failed order,
                            // just like a network error.
                            recoredFailedOrder(FailedOrder.newFailedOrderFromQuery(protectedMap));
                            gotError(GspErrorCode.UNKNOWN, e.getMessage());
                            if(PaymentActivity.mActivity != null){
                            	PaymentActivity.mActivity.closeLoading();
                            }
                        }
                    }
                    @Override
                    public void onError(int statusCode, String error, String response) {
                        recoredFailedOrder(FailedOrder.newFailedOrderFromQuery(protectedMap));
                        gotError(GspErrorCode.NET_ERROR, error);
                        if(PaymentActivity.mActivity != null){
                        	PaymentActivity.mActivity.closeLoading();
                        }
                    }
                };
                confirmOrderHttp( httpCallback, protectedMap);
            }

            // Confirms a purchase just made, using orderID from the init response and the raw
            // purchase data and signature from the purchase listener. Success shows a message and
            // starts consumption. A rejected or unparsable response reports UNKNOWN, and only a
            // network error saves the request as a failed order.
            protected void confirmOrder(final Purchase purchase, String purchaseData, String dataSignature, final PaymentActivity activity, final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener) {
                Map<String,String> protectedMap = new HashMap<String,String>();
                String rs = generateRandomString();
                protectedMap.put("random", rs);
                protectedMap.put("order_id", orderID);
                protectedMap.put("purchase_data", purchaseData);
                protectedMap.put("purchase_signature", dataSignature);
                
                HttpCallback httpCallback = new HttpCallback(){
                    @Override
                    public void onSuccess(String response) {
                        Log.i("httpRequest result: ",response);
                        Log.i("response: ",response);
                        JSONTokener jsonParser = new JSONTokener(response); 
                        try{
                          JSONObject json = (JSONObject)jsonParser.nextValue(); 
                          if(!"success".equals(json.getString("result"))){
                              Log.d(LOG_TAG, "Purchase failed." + response);
                                      
                              throw new Exception(response);
                          }
                          Log.d(LOG_TAG, "Purchase successful.");
                          Log.d(LOG_TAG, "Purchase is gas. Starting gas consumption.");
                          activity.showMessage("Order completed, please back.");
                          mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }catch(Exception e){
                        	 activity.closeLoading();
                        	 e.printStackTrace();
                        	 gotError(GspErrorCode.UNKNOWN, e.getMessage());
                        }
                    }
                    @Override
                    public void onError(int statusCode, String error, String response) {
                        recoredFailedOrder(FailedOrder.newFailedOrderFromQuery(protectedMap));
                    	activity.closeLoading();
                        gotError(GspErrorCode.NET_ERROR, error);
                    }
                };
                confirmOrderHttp( httpCallback, protectedMap);
            }
         });
			
    }
    
	/**
	 * Reads the stored array, appends the order's string form and writes the whole array back. If
	 * the stored text is not valid JSON, a new array is started. Example: stored "[]" becomes a
	 * one-element array after one call.
	 */
	private void recoredFailedOrder(FailedOrder failedOrder) {
        JSONArray jsonArray = null;
        try {
            jsonArray = this.getFailedList();
        } catch (JSONException e) {
            Log.e("recoredFailedOrder", e.getMessage());
            jsonArray = new JSONArray();
        }
    	jsonArray.put(failedOrder.toString());
    	Log.i("recoredFailedOrder",failedOrder.toString());
    	String v = jsonArray.toString();
    	this.writeValue(v);
    }

	/**
	 * Overwrites the entire pay_failed_orders value, using the Android context held by
	 * GspEnvironment.
	 */
	private void writeValue(String v) {
		Context context = GspEnvironment.getInstance().getAndroidContext();
		Log.i("writeValue", v);
		GspLocalSetting.getInstance().setStringValueByKey(context, 
			GspLocalSetting.KEY.pay_failed_orders, v);
    }

    /**
     * Defaults to "[]" when the key is absent, so the first read gives an empty array. Invalid
     * stored text throws JSONException to the caller.
     */
    private JSONArray getFailedList() throws JSONException {
    	Context context = GspEnvironment.getInstance().getAndroidContext();
        String v = GspLocalSetting.getInstance().getStringValueByKey(context, GspLocalSetting.KEY.pay_failed_orders, "[]");
        Log.i("getFailedList", v);
        return new JSONArray(v);
    }

	@Override
	public void getBalance(Map<String, String> channelParams, Context context,
			TransactionCallback callback)
			throws GspException {
        // getBalance, buySync and getBalanceSync are all unsupported on this channel and throw.
        throw new GspNotSupportMethodException( "method not supported at this channel" );
	}

	@Override
	public DataResult<Map<String, Object>> buySync(String goodsName,
            double price, String currency,final String extend,
			Map<String, String> channelParams) throws GspException {
        throw new GspNotSupportMethodException( "method not supported at this channel" );
	}

	@Override
	public int getBalanceSync(Map<String, String> channelParams)
			throws GspException {
        throw new GspNotSupportMethodException( "method not supported at this channel" );
	}

	/**
	 * Maps the coin amount to a product id, then runs the normal buy flow. For example, app id
	 * "77" and 500 coins give "hc_77_500". The amount and "USD" are passed as price and currency,
	 * but buy takes the values it sends from the store's SKU details.
	 */
	@Override
	public void recharge(Map<String, String> channelParams, int coinAmount,
			final String extend, Context context, TransactionCallback callback)
			throws GspException {
		final String gspAppId = GspMetaHive.getInstance().getGspAppId();
		final String productId = "hc_"+gspAppId+"_"+coinAmount;
		this.buy(productId, coinAmount, "USD", extend, channelParams, context,
			callback);

    }
    /**
     * Returns the package's versionName, or an empty string when it is null, empty or the lookup
     * throws.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }
    /**
     * Returns the decimal text of a random int after Math.abs. For example, nextInt -42 gives
     * "42". It supplies the random field of every server request.
     */
    private String generateRandomString() {
        Random rd = new Random();
        StringBuffer str=new StringBuffer(16);
        int b = Math.abs(rd.nextInt());
        str.append(String.format("%d", b));
        return str.toString();
    }

	@Override
	public void onCreate(Context context) {
		
	}
	@Override
	public void onStop() {
		Log.i("ChannelGoogleIab", "onStop");
	}
	/**
	 * Clearing the field makes the later hooks see no helper.
	 */
	protected void destroyHelper(){
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
	}
	/**
	 * Exceptions from disposing the helper are logged, not rethrown.
	 */
	@Override
	public void onDestroy() {
		Log.i("ChannelGoogleIab", "onDestroy");
		try{
			this.destroyHelper();
		}catch(Exception e){
			Log.e(LOG_TAG, e.getMessage());
		}
	}
	
	@Override
	public Dialog onCreateDialog( int id) {
		return null;
	}

	@Override
	public void onStart() {
		Log.i("ChannelGoogleIab", "onStart");
	}
    /**
     * Matches when the trimmed purchase SKU ends with the requested id. For example, SKU
     * "pkg.hc_77_500" with productId "hc_77_500" passes.
     */
    protected boolean isMyProductId(String productId, Purchase purchase) {
    	return purchase.getSku().trim().endsWith(productId);
    }
	@Override
	public void onRestart() {

        // Ends the helper's asynchronous-operation flag when the activity restarts, if a helper
        // exists.
        if (mHelper != null) mHelper.flagEndAsync();

	}

	@Override
	public boolean allowActivityResult(int requestCode, int resultCode, Intent data){
		// Returns true when the helper did not handle the result, including when there is no
		// helper, and false when the helper took it.
		boolean ret = true;
		Log.i("ChannelGoogleIab", "allowActivityResult: "+data);
		// A cancelled result only shows a message. The result is still passed to the helper below,
		// and the helper reports the failure through the purchase listener.
		if(resultCode == Activity.RESULT_CANCELED){
			Log.w("ChannelGoogleIab", String.valueOf(data));
			PaymentActivity.mActivity.showMessage("Payment looks like got an error, please back and try again.");
		}
    	if (mHelper == null){
    		Log.w("ChannelGoogleIab", "mHelper is null");
    	}else{
    		Log.i("allowActivityResult", String.valueOf(resultCode));
    		ret =  !mHelper.handleActivityResult(requestCode, resultCode, data);
    	}
    	return ret;
	}

	/**
	 * Replaces mHelper with a new helper on the given context. Once setup succeeds, it queries
	 * inventory with SKU details for filterSkuIds. Setup or query failures reach callback.onError
	 * as UNKNOWN.
	 */
	@Override
	public void getValidSkuList(Map<String, String> channelParams,
			final List<String> filterSkuIds, String locale, 
			final Context context, final CallbackBase<List<Sku>> callback)
			throws GspException {
        mHelper = new IabHelper(context);

        // enable debug logging (for a production application, you should set
        // this to false).
        mHelper.enableDebugLogging(true);
        // Listener that's called when we finish querying the items and
        // subscriptions we own
        final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new
            IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
                try{
                    Log.d(LOG_TAG, "Query inventory finished.");
                    if(result.isFailure()){
                   	 throw new GspTransactionResourceNotFoundException("Failed to query inventory: " + result);
                    }else{
                        Log.d(LOG_TAG, "Query inventory was successful.");
                        List<Sku> ret = new ArrayList<Sku>();
                        // With a null filter, the callback receives an empty list and no SKU
                        // details are read.
                        if(filterSkuIds != null){
            	            for(SkuDetails s : inventory.getAllSkuDetailList()) {
            	            	if(s!= null){
                                	Sku newS = new Sku();
                               	 	newS.setTitle(s.getTitle());
                               	 	newS.setDescription(s.getDescription());
                                	newS.setPrice(String.valueOf(s.getPrice()));
                                	newS.setSkuId(s.getSku());
                                	newS.setType(s.getType());
                                	newS.setCurrency(s.getCurrency());
                                	newS.setPriceLabel(s.getPriceLable());
                                	// The store's raw JSON for the SKU is kept as orgData.
                                	newS.setOrgData(s.mJson);
                                 	ret.add(newS);
            	            	}
            	            }
                        }
           	        
                        callback.onSuccess(ret);
                    }
                }catch(Exception e){
                	 e.printStackTrace();
                     callback.onError(GspErrorCode.UNKNOWN, e.getMessage());
                }
            }
        };
        Log.d(LOG_TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                try{
               	 Log.d(LOG_TAG, "Setup finished.");
                    if (!result.isSuccess()) {
                        throw new GspException("Problem setting up in-app billing: " + result);
                    }
                    Log.d(LOG_TAG, "Setup successful. Querying inventory.");
                    mHelper.queryInventoryAsync(true, filterSkuIds, mGotInventoryListener);
               }catch(Exception e){
               	 callback.onError(GspErrorCode.UNKNOWN, e.getMessage());
               }
            }
        });
	}

	@Override
	public List<Sku> getValidSkuListSync(Map<String, String> channelParams,
			List<String> filterSkuIds, String locale)
			throws GspException {
		// No synchronous lookup exists, so this always returns null.
		return null;
	}
}
