/*
 * Registers a webview-based top-up channel under the GASH id when the class is initialized.
 * recharge collects the app id and game user id from GspMetaHive and URL-encodes them with fixed
 * client, platform and zh_TW locale values, plus the optional extend info and server id. It then
 * passes the app secret, the callback and this channel to PaymentActivity and opens its web view
 * on the view/tw_m.jsp page of the payment host. The other payment calls throw
 * GspNotSupportMethodException, the SKU calls give no list, and the lifecycle hooks at most log.
 */
package com.misarel.gsp.android.payment.channel.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.PaymentActivity;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.Sku;
import com.misarel.gsp.android.payment.TransactionCallback;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.gsp.android.payment.exception.GspNotSupportMethodException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通过webview的形式进行儲值；
 */
public class ChannelGash implements Channel {
	
    /**
     * Tag for the registration log lines, holding the fully qualified class name.
     */
    private static final String LOG_TAG = ChannelGash.class.getName();
    
    static {
        // Registration runs in the static initializer, so ChannelHive only knows this channel
        // after something loads and initializes the class, and only one instance is registered per
        // class initialization.
        ChannelHive.ChannelId id = ChannelHive.ChannelId.GASH;
        try {
            ChannelHive.registerChannel(id, new ChannelGash());
            Log.d(LOG_TAG, "成功加载支付渠道:" + id);
        } catch (Exception e) {
            // A registration failure is logged, not rethrown, so the channel stays unregistered
            // instead of class initialization failing with ExceptionInInitializerError.
            Log.e(LOG_TAG, "未成功加载支付渠道:" + id + ", err_msg=" + e.getMessage());
        }
    }
    
    
    /**
     * 儲值代币
     * @param channelParams 可包含server_id
     * @param coinAmount 儲值代币数
     * @param extInfo 扩展信息
     * @param context 应用程序context
     * @param handler 处理交易完成后的情况，如成功支付、失败、取消等
     */
    @Override
    public void recharge(Map<String, String> channelParams, int coinAmount, String extInfo,
            Context context, TransactionCallback handler) throws GspException {
        
        // Every Java platform must support "UTF-8", so the UnsupportedEncodingException catch only
        // satisfies URLEncoder.encode's checked signature; if it were thrown, it would be wrapped
        // in GspException.
        try {
            // Only values are URL-encoded as they go in, so PaymentActivity receives pre-escaped
            // strings; for example an extInfo of "a b&c" is stored as "a+b%26c".
            Map<String, String> params = new HashMap<String, String>();
            
            // The raw app id and user id are kept beside their encoded copies because
            // showWebViewActivity also takes them unencoded.
            String gspAppId = GspMetaHive.getInstance().getGspAppId();
            params.put("app_id", URLEncoder.encode(gspAppId, "UTF-8"));
            String userId = GspMetaHive.getInstance().getGameUserId();
            params.put("user_id", URLEncoder.encode(userId, "UTF-8"));
            // These fixed values contain only letters and underscores, so encoding leaves them
            // unchanged; "zh_TW" stays "zh_TW" and the empty client_detail stays "".
            params.put("client", URLEncoder.encode("Android", "UTF-8"));
            params.put("client_detail", URLEncoder.encode("", "UTF-8"));
            params.put("platform", URLEncoder.encode("facebook", "UTF-8"));
            params.put("language", URLEncoder.encode("zh_TW", "UTF-8"));
            params.put("locale", URLEncoder.encode("zh_TW", "UTF-8"));
            
            // When extInfo is null, the extend_info key is left out rather than sent empty.
            if(extInfo != null) {
                params.put("extend_info", URLEncoder.encode(extInfo, "UTF-8"));
            }
            
            // server_id is URL-encoded like the other values.
            if(channelParams != null && channelParams.containsKey("server_id")) {
                // Added only when channelParams is non-null and has the key, so otherwise the page
                // gets no server_id; a value of "s 1" is sent as "s+1".
                params.put("server_id", URLEncoder.encode(channelParams.get("server_id"), "UTF-8"));
            }
            
            // Relative page path handed to showWebViewActivity together with the payment host; it
            // is the only request value that differs from the Mycard channel.
            String urlPath = "view/tw_m.jsp";
            
            // The secret, callback and channel are passed through class-level setters on
            // PaymentActivity before the web view is shown, so any channel in this package that
            // calls recharge sets them again.
            PaymentActivity.setAppSecretKey(GspMetaHive.getInstance().getGspAppSecret());
            PaymentActivity.setCallback(handler);
            PaymentActivity.setChannel(this);
            // context is cast to Activity, so passing any other Context ends in ClassCastException
            // before the web view opens.
            PaymentActivity.showWebViewActivity(PaymentAgent.getPaymentHost(), params, gspAppId, userId, (Activity) context, urlPath);
        } catch (UnsupportedEncodingException e1) {
            throw new GspException(e1.getMessage(), e1);
        }
    }
    
    /**
     * 购买商品
     * @param goodsName 商品名称
     * @param price 商品价格
     * @param currency 价格单位
     * @param extend 扩展信息
     * @param channelParams 渠道参数
     * @param context 应用程序context
     * @param callback 处理交易完成后的情况，如成功支付、失败、取消等
     */
    @Override
    public void buy(String goodsName, double price, String currency, String extend,
            Map<String, String> channelParams, Context context,
            TransactionCallback callback) throws GspException {
        // Throws on every call, whatever the arguments; recharge is the only payment operation
        // this channel carries out.
        throw new GspNotSupportMethodException("method not supported at this channel");
    }
    
    /**
     * 查询代币
     * @param channelParams 目前没有需要传入的参数
     * @param context 应用程序context
     * @param handler 处理交易完成后的情况，如成功支付、失败、取消等
     */
    @Override
    public void getBalance(Map<String, String> channelParams, Context context,
            TransactionCallback handler) throws GspException {
        // Balance lookups always throw here, so callers must handle GspNotSupportMethodException.
        throw new GspNotSupportMethodException("method not supported at this channel");
    }

    
    
    /**
     * 购买商品，直接返回支付结果
     * @param goodsName 商品名称
     * @param price 商品价格
     * @param currency 价格单位
     * @param extend 扩展信息
     * @param channelParams 渠道参数
     * @return 返回交易结果
     * @throws GspException 
     */
    @Override
    public DataResult<Map<String, Object>> buySync(String goodsName, double price, String currency,
            String extend, Map<String, String> channelParams) throws GspException {
        throw new GspNotSupportMethodException("method not supported at this channel");
    }
    
    /**
     * 查询代币, 直接返回代币数量
     * @param channelParams 目前没有需要传入的参数
     * @return 返回拥有代币数量
     * @throws GspException 
     */
    @Override
    public int getBalanceSync(Map<String, String> channelParams) throws GspException {
        throw new GspNotSupportMethodException("method not supported at this channel");
    }

    
    
    
    
    /**
     * The body is empty, so the callback is never invoked and no SKU list reaches the caller.
     */
    @Override
    public void getValidSkuList(
            Map<String, String> channelParams, List<String> filterSkuIdList,
            String tags,
            Context context, CallbackBase<List<Sku>> callback)
            throws GspException {
        
    }

    
    @Override
    public List<Sku> getValidSkuListSync(Map<String, String> channelParams,
            List<String> filterSkuIdList, String tags)
            throws GspException {
        // Always returns null, so callers need a null check before using the list.
        return null;
    }
    
    /**
     * 从验证返回后执行的动作，该方法也可以与Activity的介面同步；
     * 因为该Channel使用的是WebActivity所以没有指定返回动作
     * @param requestCode
     * @param resultCode
     * @param data
     * @return true 由宿主Activity继续调用super.onActivityResult；
     * false 不调用
     */
    @Override
    public boolean allowActivityResult(int requestCode, int resultCode, Intent data) {
        // All arguments are ignored, and the result is true for every request code, result code
        // and intent.
        return true;
    }
    
    
    
    
    /**
     * Activity onStart()
     * 该Channel不需处理以下动作，交由宿主处理
     */
    @Override
    public void onStart() {
        // Only logs under the tag "on"; onStop and onDestroy do the same with their own names.
        Log.i("on", "onStart");
    }
    /**
     * Activity onRestart()
     * 该Channel不需处理以下动作，交由宿主处理
     */
    @Override
    public void onRestart() {
        
    }
    
    /**
     * Activity onStop()
     * 该Channel不需处理以下动作，交由宿主处理
     */
    @Override
    public void onStop() {
        Log.i("on", "onStop");
    }
    
    /**
     * Activity onDestroy()
     * 该Channel不需处理以下动作，交由宿主处理
     */
    @Override
    public void onDestroy() {
        Log.i("on", "onDestroy");
        
    }
    
    /**
     * Activity onCreate()
     * 该Channel不需处理以下动作，交由宿主处理
     */
    @Override
    public void onCreate(Context context) {
       
    }

    /**
     * Activity onCreateDialog()
     * 该Channel不需处理以下动作，交由宿主处理
     */
    @Override
    public Dialog onCreateDialog(int id) {
        // No dialog is supplied for any id.
        return null;
    }
    
    

    
    
}
