/*
 * Deprecated webview top-up channel, registered under the WEBVIEW id when the class is
 * initialized. recharge fills a map of URL-encoded parameters: mostly fixed item, price and order
 * fields, the game user id, and country and language from MetaInfo. It also works out a query
 * string from that map. Then, after passing the app secret, callback and this channel to
 * PaymentActivity, it opens the web view at the Poseidon host's ajax_pay/index/ path followed by
 * the app id. Buy and balance calls throw GspNotSupportMethodException, and the SKU and lifecycle
 * methods return null, log or do nothing.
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
import com.misarel.gsp.android.payment.encoding.MetaInfo;
import com.misarel.gsp.android.payment.exception.GspNotSupportMethodException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通过webview的形式进行儲值；
 * 
 * @deprecated 不要使用了
 *
 */
@Deprecated
public class ChannelWebview implements Channel {
    
    /**
     * Tag for registration log messages, holding the fully qualified class name.
     */
    private static final String LOG_TAG = ChannelWebview.class.getName();
    
    static {
        // Registration is tied to class initialization, so the channel exists in ChannelHive only
        // after this class has been initialized.
        ChannelHive.ChannelId id = ChannelHive.ChannelId.WEBVIEW;
        try {
            ChannelHive.registerChannel(id, new ChannelWebview());
            Log.d(LOG_TAG, "成功加载支付渠道:" + id);
        } catch (Exception e) {
            // Logging instead of rethrowing keeps a registration error from failing class
            // initialization; the channel just stays unregistered.
            Log.e(LOG_TAG, "未成功加载支付渠道:" + id + ", err_msg=" + e.getMessage());
        }
    }
    
    
    /**
     * 儲值代币
     * @param channelParams 目前没有需要传入的参数
     * @param coinAmount 儲值代币数
     * @param extInfo 扩展信息
     * @param context 应用程序context
     * @param handler 处理交易完成后的情况，如成功支付、失败、取消等
     */
    @Override
    public void recharge(Map<String, String> channelParams, int coinAmount, String extInfo,
            Context context, TransactionCallback handler) throws GspException {
        
        /////////// 拼云服务端地址
        try {
            // Every value is percent-encoded in "UTF-8", which all Java platforms support, so the
            // catch below only wraps the checked exception.
            Map<String, String> params = new HashMap<String, String>();
            params.put("random", URLEncoder.encode("12345", "UTF-8"));
            String userId = GspMetaHive.getInstance().getGameUserId();
            // The user id comes from GspMetaHive on every call, while the other item and order
            // values below are constants.
            params.put("user_id", URLEncoder.encode(userId, "UTF-8"));
            
            // "0.99" and "TWD" contain only digits, letters and a dot, so encoding leaves them as
            // they are.
            params.put("money", URLEncoder.encode("0.99", "UTF-8"));
            params.put("money_type", URLEncoder.encode("TWD", "UTF-8"));
            params.put("item_number", URLEncoder.encode("1", "UTF-8"));
            // The item name is not ASCII, so its UTF-8 bytes are percent-escaped.
            params.put("item_name", URLEncoder.encode("風車幣", "UTF-8"));
            params.put("client_type", URLEncoder.encode("Android", "UTF-8"));
            // Country and language come from MetaInfo here, rather than the fixed zh_TW values the
            // other webview channels send.
            params.put("local", URLEncoder.encode(MetaInfo.getCountry(), "UTF-8"));
            params.put("language", URLEncoder.encode(MetaInfo.getLanguage(), "UTF-8"));
            params.put("item_id", URLEncoder.encode("product1", "UTF-8"));
            params.put("client_version", URLEncoder.encode("1.0", "UTF-8"));
            
            // Empty order id and supplier encode to "", so these keys are sent with blank values.
            params.put("order_id", URLEncoder.encode("", "UTF-8"));
            params.put("supplier", URLEncoder.encode("", "UTF-8"));
            params.put("supplier_coins", URLEncoder.encode("0", "UTF-8"));
            params.put("showpage", URLEncoder.encode("1", "UTF-8"));
            
            // The payment channel field is fixed to "gash" whatever channelParams holds.
            params.put("pay_channel", URLEncoder.encode("gash", "UTF-8"));

            // 查询串只计算，不再使用
            String query = params.toString().replace(", ", "&");
            
            // HashMap.toString yields "{k=v, k=v}"; replacing ", " with "&" and dropping the first
            // and last characters gives "k=v&k=v", e.g. "{a=1, b=2}" becomes "a=1&b=2". Encoded
            // values hold no spaces, since a space becomes "+", so ", " only ever appears between
            // entries. Pair order follows HashMap iteration, not insertion order.
            query = query.substring(1, query.length() - 1);
            
            // The secret, callback and channel are set on PaymentActivity through class-level
            // calls before the web view is shown.
            PaymentActivity.setAppSecretKey(GspMetaHive.getInstance().getGspAppSecret());
            PaymentActivity.setCallback(handler);
            PaymentActivity.setChannel(this);
            // The app id is used only in the URL path, and it is not added to params.
            String gspAppId = GspMetaHive.getInstance().getGspAppId();
            // The URL is plain concatenation with the app id unencoded; a host of "h/" and an id
            // of "42" give "h/ajax_pay/index/42/". context must be an Activity for the cast to
            // succeed.
            PaymentActivity.showWebViewActivity(PaymentAgent.getPoseidonHost() + "ajax_pay/index/" + gspAppId + "/", params, gspAppId, userId, (Activity) context);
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
        // Always throws; only recharge is implemented by this channel.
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
        // Every balance request ends in GspNotSupportMethodException.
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
        // Ignores its arguments and returns true every time.
        return true;
    }
    
    
    
    
    /**
     * Activity onStart()
     * 该Channel不需处理以下动作，交由宿主处理
     */
    @Override
    public void onStart() {
        // Only logs with tag "on", as onStop and onDestroy also do.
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
        // No dialog is returned for any id.
        return null;
    }

    /**
     * Empty body, so the callback never fires.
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
        // Always null; callers must check before use.
        return null;
    }
    
    
}
