/*
 * Collects game analytics events, adds shared device and session fields to each, and queues them
 * as JSON text for upload in the background. dcStart must run first. It records the unique key and
 * platform, picks the endpoint for a server node, and starts two daemon threads: one uploads when
 * woken, the other writes the queue to file on a timer. Each dcXxx_N method builds a field map for
 * event code N and hands it to dc(), which adds the common fields and passes the map to send().
 * send() pushes the JSON onto DataQueue and wakes the uploader through the msgEvent lock and the
 * msgPending flag. The String overloads parse their JSON arguments first, and any parse failure
 * ends the call with nothing queued.
 */
package com.misarel.gsp.android.dc;

import android.content.Context;
import android.util.Log;

import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.GspModule;
import com.misarel.gsp.android.base.log.Logger;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.dc.model.AttachParameter;
import com.misarel.gsp.android.dc.model.CoinConsume;
import com.misarel.gsp.android.dc.model.CoinGain;
import com.misarel.gsp.android.dc.model.DcParams;
import com.misarel.gsp.android.dc.model.ItemGain;
import com.misarel.gsp.android.dc.model.ItemUse;
import com.misarel.gsp.android.dc.model.LevelUp;
import com.misarel.gsp.android.dc.model.StageInfo;
import com.misarel.gsp.android.dc.model.UserStatus;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final, with a private constructor and one eagerly built instance. Every event method is static
 * and shares state only through static fields and Config, so the instance is needed only to act as
 * a GspModule.
 */
public final class GspDcAgent implements GspModule {

    /**
     * Holds the fully qualified class name, used both as the logcat tag and as the name of the
     * Logger below.
     */
    public static final String LOG_TAG = GspDcAgent.class.getName();
    protected static Timer m_timer;

    private static Logger logger = Logger.getLogger(LOG_TAG);

    private GspDcAgent() {
    }

    /**
     * Built when the class loads, so getInstance needs no locking and never returns null.
     */
    private static GspDcAgent instance = new GspDcAgent();

    public static GspDcAgent getInstance() {
        return instance;
    }

    @Override
    public void setGameUserId(String gameUserId) throws GspException {
    }

    @Override
    public Map moduleInfo() throws GspException {
        return null;
    }

    /**
     * Overwrites the upload URL only when the dc config map exists and holds a non-null dc_url
     * entry; otherwise the URL in Config is left as it was. dcStart sets the URL again from its
     * server node, so whichever of the two runs last decides the endpoint.
     */
    @Override
    public void init(Context context) {
        Log.d(LOG_TAG, ">>>>>>>>>>>>>>> GspDcAgent init() begin >>>>>>>>>>>>>>>");
        Map<String, Object> dcInfo = GspConfigManager.getInstance().getDcConfig(context);
        if (dcInfo != null && dcInfo.get("dc_url") != null) {
            Config.setURL((String) dcInfo.get("dc_url"));
            Log.d(LOG_TAG, "init-->dc_url:" + Config.getURL());
        }
        Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< GspDcAgent init() end <<<<<<<<<<<<<<<<");
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * dc启动函数
     *
     * @param context    上下文
     * @param uniqueKey  游戏的unique_key,可以理解成唯一标识，如:JPZS
     * @param platform   平台,Android or IOS
     * @param serverNode 服务节点,可选值:CN(国内服), TW(台服),QQ(平心国际服),US(美服),QA1和QA2
     */
    public void dcStart(final Context context, String uniqueKey, String platform, DcParams.DcServerNode serverNode) {
        // dc() checks this key on every event and drops the event while it equals the empty
        // string, so events logged before dcStart stores a usable key are never queued.
        Config.setUniqueKey(uniqueKey);
        Config.setPlatform(platform);

        // Each known node maps to one fixed endpoint. A node that matches none of the branches,
        // null included, leaves dcUrl null, and that null is what gets stored.
        String dcUrl = null;
        if (serverNode == DcParams.DcServerNode.US) {
            dcUrl = "http://us-log.dc.example/restapi.php";
        } else if (serverNode == DcParams.DcServerNode.QQ) {
            dcUrl = "http://qq-log.dc.example/restapi.php";
        } else if (serverNode == DcParams.DcServerNode.CN) {
            dcUrl = "http://cn-log.dc.example/restapi.php";
        } else if (serverNode == DcParams.DcServerNode.TW) {
            dcUrl = "http://tw-log.dc.example/restapi.php";
        } else if (serverNode == DcParams.DcServerNode.QA1) {
            dcUrl = "http://qa1-log.dc.example/restapi.php";
        } else if (serverNode == DcParams.DcServerNode.QA2) {
            dcUrl = "http://203.0.113.73/restapi.php";
        }

        // Replaces any URL that init() took from the dc config.
        Config.setURL(dcUrl);

        // The thread is built only on the first call, and later dcStart calls skip this block. The
        // Context captured by the Runnable is therefore the one from the first call, and it is
        // used for every upload afterwards.
        if (sendThread == null) {
            sendThread = new Thread(new Runnable() {

                public void run() {
                    // Each pass sleeps until send() has queued an event. msgPending keeps a notify
                    // that arrives while this thread is busy sending, so that event gets a pass too.
                    while (true) {
                        try {
                            // Object.wait needs the msgEvent monitor. The inner while re-checks
                            // msgPending, so a spurious wake-up does not start a pass on its own.
                            synchronized (msgEvent) {
                                while (!msgPending) {
                                    msgEvent.wait();
                                }
                                msgPending = false;
                            }
                        } catch (Exception e) {
                        }
                        // A null captured Context skips the pass and goes back to waiting. The
                        // flag has already been cleared, so queued data waits for the next send().
                        if (context == null)
                            continue;

                        try {
                            // Polls connectivity once a second and blocks the pass until
                            // NetworkUtils reports a connection, so no upload is tried offline. If
                            // the sleep or the check throws, polling stops and the upload is tried
                            // anyway.
                            while (!NetworkUtils.isConnect(context)) {
                                Thread.sleep(1000);
                            }
                        } catch (Exception e) {
                        }

                        // Called once per wake-up. Several send() calls made before the thread
                        // wakes set the same boolean, and together they lead to a single call
                        // here.
                        DataSender.sendDataToServer(context);

                    }
                }
            });
            // As a daemon, this thread does not keep the process alive while it is blocked in
            // wait().
            sendThread.setDaemon(true);
            sendThread.start();
        }


        // Started once, like the sender. Every PERSISTENT_INTERVAL ms it writes the queue to file,
        // so at most about 5 s of queued events exist only in memory.
        if (persistentThread == null) {
            // Captures the first call's Context, like the sender. The sleep comes before the
            // flush, so the first write happens one interval after dcStart.
            persistentThread = new Thread(new Runnable() {

                public void run() {
                    while (true) {
                        // Any exception, including an interrupt of the sleep, is logged and the
                        // loop goes on, so this thread does not end on its own.
                        try {
                            Thread.sleep(Config.PERSISTENT_INTERVAL);
                            DataQueue.getInstance(context).flushToFile();
                        } catch (Exception ex) {
                            Log.e("persistentThread", "持久化数据失败:" + ex.toString());
                        }
                    }
                }

            });
            persistentThread.setDaemon(true);
            persistentThread.start();
        }

        // Logged on every dcStart call, whether or not this call started a thread.
        Log.i("persistentThread", "persistentThread started!");
    }

    /**
     * msgEvent is the monitor shared by send() and the sender thread. msgPending is read and
     * written only while holding it, which makes each change visible to the other thread and stops
     * a notify from being lost.
     */
    private static Object msgEvent = new Object();
    private static boolean msgPending = false;
    /**
     * Set once by dcStart and never reset in this class, which is what keeps a second dcStart from
     * starting a second thread.
     */
    private static Thread sendThread = null;
    private static Thread persistentThread = null;

    /**
     * 生成dc协议格式的数据，静态方法
     *
     * @param context     上下文
     * @param _ac_type    子功能号
     * @param otherParams 协议内扩展字段
     * @param attachParam 扩展参数
     */
    public static void dc(Context context, String _ac_type, Map<String, String> otherParams, AttachParameter attachParam) {
        // Guards every event path. While the stored key equals the empty string, nothing reaches
        // the queue, and dcUserActivate_11 relies on that same test to decide whether to save its
        // sent flag.
        if (Config.getUniqueKey().equals("")) {
            Log.e(LOG_TAG, "unique_key is null, dc exit...");
            return;
        }
        Log.d(LOG_TAG, ">>>>>>>>>>>>>>> dc(" + _ac_type + ") begin >>>>>>>>>>>>>>>");
        // The common fields are written after the caller's own fields, so any caller entry with
        // the same name is replaced. For example, a map holding time=abc leaves with the string
        // from getBeijingTimeStr. The caller's map is changed in place, so it must be mutable and
        // must not be null.
        otherParams.put("time", GspMetaInfo.getBeijingTimeStr());
        String time_zone = Integer.toString(GspMetaInfo.getTimeZone());
        otherParams.put("time_zone", time_zone);
        otherParams.put("location", GspMetaInfo.getCountry());
        otherParams.put("gameversion", String.valueOf(GspMetaInfo.getApkVersionName(context)));
        otherParams.put("udid", GspMetaInfo.getUdid());
        otherParams.put("clienttype", GspMetaInfo.getDeviceModel());
        otherParams.put("clientversion", GspMetaInfo.getOsVersion());
        otherParams.put("platform", Config.getPlatform());
        otherParams.put("dcsdkver", Config.DCVER);
        otherParams.put("browser", GspMetaInfo.getUa());
        // Runs after the common fields, so a non-null partition, server or role_id from
        // attachParam replaces a same-named key already in the map.
        handleParams(otherParams, attachParam);
        // When GspMetaHive has no game user id, the fixed id 12345 is sent instead.
        String userId = GspMetaHive.getInstance().getGameUserId();
        if (userId == null) {
            userId = "12345";
        }
        // _user_id and _ac_type are written last, so neither caller fields nor attach parameters
        // can change them. For example, generalDc JSON holding "_ac_type":"5" with _ac_type 150
        // still queues 150.
        otherParams.put("_user_id", userId);
        otherParams.put("_ac_type", _ac_type);
        // Only queues the event; the upload happens later on the sender thread that dcStart
        // started.
        send(context, otherParams);//发送事件
        Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< dc(" + _ac_type + ") end <<<<<<<<<<<<<<<<");
    }

    /**
     * 当dc数据从Unity传入时，通过Json传入到Android，在Android端再转换成Map，然后再生成数据，发送服务器。
     *
     * @param context    上下文
     * @param _ac_type   必须在110~300之间，不包含110和300。
     * @param source     来源。json串
     * @param attachJson 可扩展json参数。包含partition、server、role_id
     */
    public static void generalDc(Context context, String _ac_type, String source, String attachJson) {
        Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< generalDc(" + _ac_type + ") end <<<<<<<<<<<<<<<<");
        //判断_ac_type是否为110~300之间的，110,300不包含
        if (!validateAccType(_ac_type)) {
            Log.e(LOG_TAG, "acc_type must b 110 to 300,not contain 110 and 300!ac_type: " + _ac_type);
            return;
        }

        // jsonToMap returns null on malformed JSON, and that ends the call with nothing sent. The
        // HashMap it returns otherwise is mutable, which dc() needs because it adds fields in
        // place.
        Map<String, String> mapParama = jsonToMap(source);
        if (mapParama == null) {
            return;
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            // If attachJson fails to parse, the whole event is dropped, even when the source map
            // was valid.
            attachParam = AttachParameter.objectFromJson(attachJson);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dc(context, _ac_type, mapParama, attachParam);
        Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< generalDc(" + _ac_type + ") end <<<<<<<<<<<<<<<<");
    }

    /**
     * 为其他还未定义的上报接口提供入参方法
     *
     * @param context     上下文
     * @param _ac_type    必须在110~300之间，不包含110和300。
     * @param otherParams 服务器所需要的参数
     * @param attachParam 扩展参数
     */
    public static void generalDc(Context context, String _ac_type, Map<String, String> otherParams, AttachParameter attachParam) {
        Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< generalDc(" + _ac_type + ") end <<<<<<<<<<<<<<<<");
        //判断_ac_type是否为110~300之间的，110,300不包含
        if (!validateAccType(_ac_type)) {
            Log.e(LOG_TAG, "<<<<<<<<<<<<<<<< generalDc(acc_type must b 110 to 300,not contain 110 and 300 " + _ac_type + ") end <<<<<<<<<<<<<<<<");
            return;
        }
        // The caller's map is passed on unchanged, so after this returns it also holds the common
        // fields dc() added. An unmodifiable map makes dc() throw.
        dc(context, _ac_type, otherParams, attachParam);
        Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< generalDc(" + _ac_type + ") end <<<<<<<<<<<<<<<<");
    }

    /**
     * Accepts only integers strictly between 110 and 300. Input that is not a plain decimal
     * integer, null or a leading space included, throws NumberFormatException, leaves acc_type at
     * 0 and so fails. Examples: "111" and "299" pass; "110", "300", "abc" and " 150" fail.
     */
    private static boolean validateAccType(String _ac_type) {
        int acc_type = 0;
        // 某些情况下入参可能不是数字，用try catch避免程序崩溃
        try {
            acc_type = Integer.parseInt(_ac_type);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return acc_type > 110 && acc_type < 300;
    }

    /**
     * Copies each top-level key of a JSON object into a new HashMap and reads every value with
     * getString, so numbers and booleans arrive as text; for example {"n":3} gives n mapped to
     * "3". Bad syntax returns null rather than a partial map.
     */
    private static Map<String, String> jsonToMap(String jsongString) {
        try {
            JSONObject jsonObject = new JSONObject(jsongString);
            Iterator keyIter = jsonObject.keys();
            Map<String, String> map = new HashMap<String, String>();
            while (keyIter.hasNext()) {
                String key = keyIter.next().toString();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
            return map;
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage() + ",json:" + jsongString);
            return null;
        }
    }

    /**
     * Serializes the map into one JSON object, pushes its text onto DataQueue, then wakes the
     * sender thread. A null context or null map drops the event with only a debug log.
     */
    private static void send(Context context, Map<String, String> params) {
        if (context == null || params == null) {
            Log.d(LOG_TAG, ">>>>>>>>>> GspDcmanager send params or context is null");
            return;
        }
        //将map转成json串
        JSONObject obj = new JSONObject();
        // With org.json, putting a null value removes the key, so entries whose value is null are
        // left out of the queued JSON instead of being sent as null. A put that throws is logged
        // and skipped, and the other fields are kept.
        for (String key : params.keySet()) {
            try {
                obj.put(key, params.get(key));
            } catch (Exception e) {
                logger.e("", e);
                e.printStackTrace();
            }
        }
        Log.d(LOG_TAG, ">>>>>>>>>> 加入到待发送DC队列的数据是：" + obj);
        // The item is queued before the flag is set, so when the sender thread wakes the data is
        // already in the queue.
        DataQueue.getInstance(context).push(obj.toString());
        // Setting msgPending under the lock keeps a wake-up that arrives while the sender is busy
        // or not yet waiting. If dcStart never ran, no thread waits on msgEvent, and events only
        // build up in DataQueue.
        synchronized (msgEvent) {
            msgPending = true;
            msgEvent.notify();
        }
    }

    /**
     * Turns GspMetaInfo.isJailbreak() into the equipment value: true gives crack, false gives
     * nocrack.
     */
    private static String getEquipment() {
        return GspMetaInfo.isJailbreak() ? "crack" : "nocrack";
    }

    /**
     * 处理Dc其他参数
     *
     * @param dcInfo      传入的dc参数
     * @param attachParam 参数、server、partition、role_id
     */
    private static void handleParams(Map<String, String> dcInfo, AttachParameter attachParam) {
        // A null attachParam adds nothing. Each of the three fields is copied only when it is
        // non-null, so a missing value never overwrites an existing entry with null.
        if (attachParam != null) {
            if (attachParam.getPartition() != null) {
                dcInfo.put("partition", attachParam.getPartition());
            }
            if (attachParam.getServer() != null) {
                dcInfo.put("server", attachParam.getServer());
            }
            if (attachParam.getRole_id() != null) {
                dcInfo.put("role_id", attachParam.getRole_id());
            }
        }
    }

    /**
     * 11-用户激活
     *
     * @param uaCategory  触发方式：首次打开和下载安装
     * @param src         安装来源
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcUserActivate_11(final Context context,
                                          UserActiveCategory uaCategory, String src, AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcUserActivate_11() begin >>>>>>>>>>>>>>>");
        // Sends event 11 only while the saved flag is empty. Any non-empty value stored under
        // dc_user_activate_11 ends the call before any field is gathered.
        if (!GspLocalSetting.getInstance().getStringValueByKey(context, GspLocalSetting.KEY.dc_user_activate_11).equals("")) {
            logger.d("dc 11 has saved,function exit.");
            return;
        }
        Map<String, String> dcInfo = new HashMap<String, String>();
        // A null uaCategory leaves category as the empty string, and the event is still sent.
        String category = "";
        if (uaCategory == UserActiveCategory.FIRST_OPEN) {
            category = "first_open";
        } else if (uaCategory == UserActiveCategory.MARKET) {
            category = "market";
        }
        dcInfo.put("category", category);
        dcInfo.put("install_key", GspMetaInfo.getInstallKey());
        // src is sent only for MARKET; with FIRST_OPEN the argument is ignored.
        if (uaCategory == UserActiveCategory.MARKET) {// src
            dcInfo.put("src", src);
        }
        dcInfo.put("lang", GspMetaInfo.getLanguage() + "_"
                + GspMetaInfo.getCountry());
        dcInfo.put("mac", GspMetaInfo.getMacAddress());
        dcInfo.put("equipment", getEquipment());
        dcInfo.put("serial_number", GspMetaInfo.getSerialNumber());
        dcInfo.put("android_id", GspMetaInfo.getUdid());
        // Booleans in this event are sent as the text 1 or 0.
        dcInfo.put("simulator", GspMetaInfo.isAndroidEmulator() ? "1" : "0");

        dc(context, "11", dcInfo, attachParam);

        // The flag is saved only after the event is queued. If dc() returns early because the
        // unique key is missing, the flag stays unset and a later call sends the event.
        if (!Config.getUniqueKey().equals("")) {
            GspLocalSetting.getInstance().setStringValueByKey(context, GspLocalSetting.KEY.dc_user_activate_11, "true");
        }
        logger.d("<<<<<<<<<<<<<<<< dcUserActivate_11() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 11-用户激活
     *
     * @param ua_category 触发方式：首次打开和下载安装。 0-首次打开 1-下载安装
     * @param src         安装来源
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcUserActivate_11(final Context context, int ua_category, String src, String attach_param) {
        UserActiveCategory uaCategory;
        // Turns an integer code into the enum for callers that cannot pass one: 0 is FIRST_OPEN
        // and 1 is MARKET. Any other value, such as 2, logs an error and sends nothing.
        if (ua_category == 0) {
            uaCategory = UserActiveCategory.FIRST_OPEN;
        } else if (ua_category == 1) {
            uaCategory = UserActiveCategory.MARKET;
        } else {
            Log.e("dcUserActivate_11", "uaCategory=" + ua_category + ",undefine.");
            return;
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            // A JSONException stops the event. A null result is passed on as is, and handleParams
            // adds nothing for it.
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcUserActivate_11(context, uaCategory, src, attachParam);
    }

    /**
     * 更新
     *
     * @param context      Context
     * @param guCategory enum，start，end
     * @param gameversion1 老版本号
     * @param gameversion2 新版本号
     * @param interval     开始到结束的时间差，单位：ms
     * @param attachParam  参数、server、partition、role_id
     */
    public static void dcGameUpdate_12(Context context, GameUpdateCategory guCategory,
                                       String gameversion1, String gameversion2, int interval,
                                       AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcGameUpdate_12() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        String category = "";
        // A null guCategory leaves category empty instead of failing; the version strings and
        // interval are sent as given.
        if (guCategory == GameUpdateCategory.START) {
            category = "start";
        } else if (guCategory == GameUpdateCategory.END) {
            category = "end";
        }
        dcInfo.put("category", category);
        dcInfo.put("gameversion1", gameversion1);
        dcInfo.put("gameversion2", gameversion2);
        dcInfo.put("interval", String.valueOf(interval));

        dc(context, "12", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcGameUpdate_12() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 更新
     *
     * @param context      Context
     * @param gu_category enum，0-start，1-end
     * @param gameversion1 老版本号
     * @param gameversion2 新版本号
     * @param interval     开始到结束的时间差，单位：ms
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcGameUpdate_12(Context context, int gu_category,
                                       String gameversion1, String gameversion2, int interval,
                                       String attach_param) {
        GameUpdateCategory guCategory;
        // 0 maps to START and 1 to END. Any other code logs an error and returns without sending.
        if (gu_category == 0) {
            guCategory = GameUpdateCategory.START;
        } else if (gu_category == 1) {
            guCategory = GameUpdateCategory.END;
        } else {
            Log.e("dcGameUpdate_12", "gu_category=" + gu_category + ",undefine.");
            return;
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcGameUpdate_12(context, guCategory, gameversion1, gameversion2, interval, attachParam);
    }

    /**
     * 启动加载
     *
     * @param context     Context
     * @param viral_id    传播ID
     * @param step        加载步骤的标号值
     * @param is_new      是否新用户
     * @param interval    时间间隔
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcGameLoading_5(Context context, String viral_id,
                                       int step, boolean is_new, int interval, AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcGameLoading_5() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        // viral_id is stored even when null; send() then drops that key from the JSON.
        dcInfo.put("viral_id", viral_id);
        dcInfo.put("install_key", GspMetaInfo.getInstallKey());
        dcInfo.put("step", String.valueOf(step));
        // Sent as 1 or 0 rather than true or false.
        dcInfo.put("is_new", is_new ? "1" : "0");
        dcInfo.put("interval", String.valueOf(interval));

        dc(context, "5", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcGameLoading_5() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 启动加载
     *
     * @param context      Context
     * @param viral_id     传播ID
     * @param step         加载步骤的标号值
     * @param is_new       是否新用户，0-否，其他-是
     * @param interval     时间间隔
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcGameLoading_5(Context context, String viral_id,
                                       int step, int is_new, int interval, String attach_param) {
        boolean isNew;
        // Only 0 means not new; every other value, for example -1 or 2, is sent as is_new=1.
        if (is_new == 0) {
            isNew = false;
        } else {
            isNew = true;
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcGameLoading_5(context, viral_id, step, isNew, interval, attachParam);
    }

    /**
     * 01-新建用户
     *
     * @param context Context
     * @param src     来源
     */
    public static void dcNewUser_1(Context context, String src, AttachParameter attachParam, String session) {
        logger.d(">>>>>>>>>>>>>>> dcNewUser_1() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        // Joins language and country with an underscore; for example zh and CN give zh_CN.
        dcInfo.put("lang", GspMetaInfo.getLanguage() + "_"
                + GspMetaInfo.getCountry());
        dcInfo.put("src", src);
        dcInfo.put("install_key", GspMetaInfo.getInstallKey());
        dcInfo.put("mac", GspMetaInfo.getMacAddress());
        dcInfo.put("clientpixel", GspMetaInfo.getResolution());
        dcInfo.put("clientsize", GspMetaInfo.getClientsize());
        dcInfo.put("equipment", getEquipment());
        dcInfo.put("networktype", NetworkUtils.getNetworkType(context));
        dcInfo.put("serial_number", GspMetaInfo.getSerialNumber());
        dcInfo.put("android_id", GspMetaInfo.getUdid());
        // A null session is left out of the JSON by send(). The three-argument dcNewUserStr_1
        // always passes undefine_session instead.
        dcInfo.put("session", session);

        dc(context, "1", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcNewUser_1() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 01-新建用户
     *
     * @param context     Context
     * @param src         来源
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcNewUserStr_1(Context context, String src, String attach_param, String session) {
        AttachParameter attachParam = null;//解析attachJson
        try {
            // A parse failure of attach_param ends the call before dcNewUser_1 runs, so nothing is
            // queued.
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcNewUser_1(context, src, attachParam, session);
    }

    /**
     * For callers that have no session; it fills in the fixed text undefine_session.
     */
    public static void dcNewUserStr_1(Context context, String src, String attach_param) {
        dcNewUserStr_1(context, src, attach_param, "undefine_session");
    }

    /**
     * 02-活跃用户
     *
     * @param context     Context
     * @param src         来源
     * @param age         年龄
     * @param userSex     性别，MALE-男性,FEMALE-女性,UNKNOWN-未知
     * @param level       等级，用于后端的等级分布和留存的分布
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcActiveUser_2(Context context, String src, int age,
                                      UserSex userSex, int level, AttachParameter attachParam, String session) {
        logger.d(">>>>>>>>>>>>>>> dcActiveUser_2() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        dcInfo.put("install_key", GspMetaInfo.getInstallKey());
        dcInfo.put("lang", GspMetaInfo.getLanguage() + "_"
                + GspMetaInfo.getCountry());
        dcInfo.put("src", src);
        dcInfo.put("age", String.valueOf(age));
        String sex = "";
        // Sex is sent as one letter, M, F or U. A null userSex leaves the value empty.
        if (userSex == UserSex.MALE) {
            sex = "M";
        } else if (userSex == UserSex.FEMALE) {
            sex = "F";
        } else if (userSex == UserSex.UNKNOWN) {
            sex = "U";
        }
        dcInfo.put("sex", sex);
        dcInfo.put("mac", GspMetaInfo.getMacAddress());
        dcInfo.put("clientpixel", GspMetaInfo.getResolution());
        dcInfo.put("clientsize", GspMetaInfo.getClientsize());
        dcInfo.put("networktype", NetworkUtils.getNetworkType(context));
        dcInfo.put("serial_number", GspMetaInfo.getSerialNumber());
        dcInfo.put("android_id", GspMetaInfo.getUdid());
        dcInfo.put("simulator", GspMetaInfo.isAndroidEmulator() ? "1" : "0");
        dcInfo.put("level", String.valueOf(level));
        dcInfo.put("session", session);

        dc(context, "2", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcActiveUser_2() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 02-活跃用户
     *
     * @param context     Context
     * @param src         来源
     * @param age         年龄
     * @param user_sex    性别，0-男性,1-女性,2-未知
     * @param level       等级，用于后端的等级分布和留存的分布
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcActiveUser_2(Context context, String src, int age,
                                      int user_sex, int level, String attach_param, String session) {
        UserSex userSex;
        // 0, 1 and 2 map to MALE, FEMALE and UNKNOWN. Any other value, such as 3, logs an error
        // and sends nothing.
        if (user_sex == 0) {
            userSex = UserSex.MALE;
        } else if (user_sex == 1) {
            userSex = UserSex.FEMALE;
        } else if (user_sex == 2) {
            userSex = UserSex.UNKNOWN;
        } else {
            Log.e("dcActiveUser_2", "user_sex=" + user_sex + ",undefine.");
            return;
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcActiveUser_2(context, src, age, userSex, level, attachParam, session);
    }

    /**
     * Same as the seven-argument form, but with the fixed session text undefine_session.
     */
    public static void dcActiveUser_2(Context context, String src, int age,
                                      int user_sex, int level, String attach_param) {
        dcActiveUser_2(context, src, age, user_sex, level, attach_param, "undefine_session");
    }

    /**
     * 08-角色创建
     *
     * @param context     上下文
     * @param first_role  是否第一个角色
     * @param role_type   角色类型
     * @param src         来源：安装后的首次启动、首次打开活动、首次联网
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcCreateRole_8(Context context, boolean first_role,
                                      String role_type, String src, AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcCreateRole_8() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        // Unlike the 1 or 0 flags in other events, first_role is sent as the words true or false.
        dcInfo.put("first_role", first_role ? "true" : "false");
        dcInfo.put("role_type", role_type);
        dcInfo.put("lang", GspMetaInfo.getLanguage() + "_"
                + GspMetaInfo.getCountry());
        dcInfo.put("src", src);
        dcInfo.put("install_key", GspMetaInfo.getInstallKey());
        dcInfo.put("mac", GspMetaInfo.getMacAddress());
        dcInfo.put("equipment", getEquipment());
        dcInfo.put("networktype", NetworkUtils.getNetworkType(context));
        dcInfo.put("serial_number", GspMetaInfo.getSerialNumber());
        dcInfo.put("android_id", GspMetaInfo.getUdid());

        dc(context, "8", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcCreateRole_8() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 08-角色创建
     *
     * @param context     上下文
     * @param first_role  是否第一个角色，0-否，其他-是
     * @param role_type   角色类型
     * @param src         来源：安装后的首次启动、首次打开活动、首次联网
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcCreateRole_8(Context context, int first_role,
                                      String role_type, String src, String attach_param) {
        boolean firstRole;
        // Zero means false and every other value means true, so 5 yields first_role=true.
        if (first_role == 0) {
            firstRole = false;
        } else {
            firstRole = true;
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcCreateRole_8(context, firstRole, role_type, src, attachParam);
    }

    /**
     * 09-用户状态
     *
     * @param context      上下文
     * @param userStatus   UserStatus对象，关于后台定义的通用属性
     * @param attachStatus 附加状态Map,关于游戏定义的自定义属性
     * @param attachParam  参数、server、partition、role_id
     */
    public static void dcUserStatus_9(Context context, UserStatus userStatus,
                                      Map<String, String> attachStatus, AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcUserStatus_9() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        // userStatus is used directly, so a null argument throws here. The String overload checks
        // for null before calling this one.
        dcInfo.put("is_new", userStatus.isNew_S());
        dcInfo.put("vip_level", userStatus.getVipLevel_S());
        dcInfo.put("game_coin", userStatus.getGameCoin_S());
        dcInfo.put("happy_coin", userStatus.getHappyCoin_S());

        dcInfo.put("level", userStatus.getLevel_S());
        dcInfo.put("friendship", userStatus.getFriendship_S());
        dcInfo.put("energy", userStatus.getEnergy_S());
        dcInfo.put("exp", userStatus.getExp_S());
        dcInfo.put("ip", GspMetaInfo.getIpAddress());
        dcInfo.put("lang", GspMetaInfo.getLanguage() + "_"
                + GspMetaInfo.getCountry());

        dcInfo.put("friend_num", userStatus.getFriendNum_S());
        dcInfo.put("friend_active_num", userStatus.getFriendActiveNum_S());
        dcInfo.put("login_num", userStatus.getLoginNum_S());
        dcInfo.put("total_num", userStatus.getTotalNum_S());
        dcInfo.put("current_stage", userStatus.getCurrentStage_S());
        dcInfo.put("high_stage", userStatus.getHighStage_S());

        // Custom entries are added after the standard ones, so a custom key such as level replaces
        // the standard value. dc() later replaces the keys it owns, such as time or udid.
        if (attachStatus != null) {
            for (String key : attachStatus.keySet()) {
                try {
                    dcInfo.put(key, attachStatus.get(key));
                } catch (Exception e) {
                    logger.e("", e);
                    e.printStackTrace();
                }
            }
        }

        dc(context, "9", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcUserStatus_9() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 09-用户状态
     *
     * @param context      上下文
     * @param user_status   UserStatus Json String
     * @param attach_status 附加状态，key->value形式json串
     * @param attach_param  参数、server、partition、role_id
     */
    public static void dcUserStatus_9(Context context, String user_status,
                                      String attach_status, String attach_param) {
        UserStatus userStatus;
        try {
            userStatus = UserStatus.objectFromJson(user_status);
        } catch (JSONException e) {
            Log.e("dcUserStatus_9", e.toString());
            return;
        }
        // objectFromJson can return null without throwing; this check stops that case before the
        // model overload would fail on it.
        if (userStatus == null) {
            Log.e("dcUserStatus_9", "UserStatus is null,function exit.");
            return;
        }
        //Json attachStatus to Map
        HashMap<String, String> attachStatus = null;
        // A null or empty attach_status sends no custom fields, while a malformed one drops the
        // whole event. Each value is read with getString, so numbers become text.
        if (attach_status != null && !attach_status.equals("")) {
            try {
                attachStatus = new HashMap<String, String>();
                JSONObject json = new JSONObject(attach_status);
                Iterator it = json.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = json.getString(key);
                    attachStatus.put(key, value);
                }
            } catch (JSONException e) {
                Log.e("dcUserStatus_9", e.toString());
                return;
            }
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            // A parse failure here also drops the event, even though both status strings were
            // valid.
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcUserStatus_9(context, userStatus, attachStatus, attachParam);
    }

    /**
     * 15-每步新手教程
     *
     * @param context     上下文
     * @param step        新手教程的步骤
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcStepOfTutorial_15(Context context, int step,
                                           AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcStepOfTutorial_15() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        // The step number is sent as decimal text; no range is checked.
        dcInfo.put("step", String.valueOf(step));

        dc(context, "15", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcStepOfTutorial_15() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 15-每步新手教程
     *
     * @param context     上下文
     * @param step        新手教程的步骤
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcStepOfTutorialStr_15(Context context, int step,
                                              String attach_param) {
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcStepOfTutorial_15(context, step, attachParam);
    }

    /**
     * 03-新手教程,完成后
     *
     * @param context     上下文
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcTutorial_3(Context context,
                                    AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcTutorial_3() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        // Event 3 has no fields of its own, so the queued JSON holds only what dc() and
        // handleParams add.
        dc(context, "3", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcTutorial_3() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 03-新手教程,完成后
     *
     * @param context     上下文
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcTutorialStr_3(Context context, String attach_param) {
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcTutorial_3(context, attachParam);
    }

    /**
     * 04-升级
     *
     * @param context     上下文
     * @param levelUp     levelUp model
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcLevelUp_4(Context context, LevelUp levelUp,
                                   AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcLevelUp_4() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        // Appending an empty string turns each value into text. A null reference from these
        // getters becomes the text null, while the plain String getters below pass null on, and
        // send() drops those keys.
        dcInfo.put("lv1", levelUp.getLv1() + "");
        dcInfo.put("lv1_exp", levelUp.getLv1_exp() + "");
        dcInfo.put("lv2", levelUp.getLv2() + "");
        dcInfo.put("lv2_exp", levelUp.getLv2_exp() + "");
        dcInfo.put("source", levelUp.getSource());
        dcInfo.put("date_time", levelUp.getDatetime());
        dcInfo.put("module", levelUp.getModule());

        dc(context, "4", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcLevelUp_4() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 04-升级
     *
     * @param context    上下文
     * @param level_up    LEVEL_UP Json String
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcLevelUp_4(Context context, String level_up,
                                   String attach_param) {
        LevelUp levelUp;
        try {
            levelUp = LevelUp.objectFromJson(level_up);
        } catch (JSONException e) {
            Log.e("dcLevelUp_4", e.toString());
            return;
        }
        // Stops the event when the model parse yields null; the model overload reads levelUp
        // without checking it.
        if (levelUp == null) {
            Log.e("dcLevelUp_4", "levelUp is null,function exit.");
            return;
        }

        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcLevelUp_4(context, levelUp, attachParam);
    }

    /**
     * 71-金币消耗
     *
     * @param context     上下文
     * @param coinConsume CoinConsume model
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcCoinConsume_71(Context context,
                                        CoinConsume coinConsume, AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcCoinConsume_71() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        // Field names follow the CoinConsume getters one to one. Numeric values go out as text
        // through string concatenation, while category, item_id, item_name and currency are passed
        // as returned.
        dcInfo.put("category", coinConsume.getCategory());
        dcInfo.put("item_id", coinConsume.getItemId());
        dcInfo.put("item_name", coinConsume.getItemName());
        dcInfo.put("cost", coinConsume.getCost() + "");
        dcInfo.put("revenue_cost", coinConsume.getRevenueCost() + "");
        dcInfo.put("num", coinConsume.getNum() + "");
        dcInfo.put("coin1", coinConsume.getCoin1() + "");
        dcInfo.put("coin2", coinConsume.getCoin2() + "");
        dcInfo.put("currency", coinConsume.getCurrency());
        dcInfo.put("main_account", coinConsume.getMainAccount() + "");
        // second_account comes from getSecondAccound, the getter name as the model declares it.
        dcInfo.put("second_account", coinConsume.getSecondAccound()
                + "");
        dcInfo.put("lang", GspMetaInfo.getLanguage() + "_"
                + GspMetaInfo.getCountry());
        dcInfo.put("level", coinConsume.getLevel() + "");
        dcInfo.put("current_stage", coinConsume.getCurrentStage() + "");
        dcInfo.put("high_stage", coinConsume.getHighStage() + "");
        dcInfo.put("stage_mode", coinConsume.getStageMode() + "");

        dc(context, "71", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcCoinConsume_71() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 71-金币消耗
     *
     * @param context    上下文
     * @param coin_consume CoinConsume Json String
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcCoinConsume_71(Context context,
                                        String coin_consume, String attach_param) {
        CoinConsume coinConsume;
        try {
            coinConsume = CoinConsume.objectFromJson(coin_consume);
        } catch (JSONException e) {
            Log.e("dcCoinConsume_71", e.toString());
            return;
        }
        // A null model from parsing ends the call here, since dcCoinConsume_71 would otherwise
        // fail on its first getter.
        if (coinConsume == null) {
            Log.e("dcCoinConsume_71", "coinConsume is null,dc function exit.");
            return;
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcCoinConsume_71(context, coinConsume, attachParam);
    }

    /**
     * 72-金币获得
     *
     * @param context     上下文
     * @param coinGain     CoinGain model
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcCoinGain_72(Context context, CoinGain coinGain,
                                     AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcCoinGain_72() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        // Follows the layout of event 71, but adds module and leaves out revenue_cost,
        // main_account and second_account.
        dcInfo.put("module", coinGain.getModule());
        dcInfo.put("category", coinGain.getCategory());
        dcInfo.put("item_id", coinGain.getItemId());
        dcInfo.put("item_name", coinGain.getItemName());
        dcInfo.put("cost", coinGain.getCost() + "");
        dcInfo.put("num", coinGain.getNum() + "");
        dcInfo.put("coin1", coinGain.getCoin1() + "");
        dcInfo.put("coin2", coinGain.getCoin2() + "");
        dcInfo.put("currency", coinGain.getCurrency());
        dcInfo.put("lang", GspMetaInfo.getLanguage() + "_"
                + GspMetaInfo.getCountry());
        dcInfo.put("level", coinGain.getLevel() + "");
        dcInfo.put("current_stage", coinGain.getCurrentStage() + "");
        dcInfo.put("high_stage", coinGain.getHighStage() + "");
        dcInfo.put("stage_mode", coinGain.getStageMode() + "");

        dc(context, "72", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcCoinGain_72() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 72-金币获得
     *
     * @param context    上下文
     * @param coin_gain    CoinGain Json String
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcCoinGain_72(Context context, String coin_gain,
                                     String attach_param) {
        CoinGain coinGain;
        try {
            coinGain = CoinGain.objectFromJson(coin_gain);
        } catch (JSONException e) {
            Log.e("dcCoinGain_72", e.toString());
            return;
        }
        // Returns before the model overload, which reads coinGain without a null check.
        if (coinGain == null) {
            Log.e("dcCoinGain_72", "coinGain is null,dc function exit.");
            return;
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcCoinGain_72(context, coinGain, attachParam);
    }

    /**
     * 102-道具获取
     *
     * @param context     上下文
     * @param itemGain     ItemGain model
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcItemGain_102(Context context, ItemGain itemGain,
                                      AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcItemGain_102() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        // Uses the same level and stage fields as events 71 and 72, so gain events can be compared
        // by stage.
        dcInfo.put("category", itemGain.getCategory());
        dcInfo.put("item_id", itemGain.getItemId());
        dcInfo.put("item_name", itemGain.getItemName());
        dcInfo.put("source", itemGain.getSource());
        dcInfo.put("num", itemGain.getNum() + "");
        dcInfo.put("lang", GspMetaInfo.getLanguage() + "_"
                + GspMetaInfo.getCountry());
        dcInfo.put("level", itemGain.getLevel() + "");
        dcInfo.put("current_stage", itemGain.getCurrentStage() + "");
        dcInfo.put("high_stage", itemGain.getHighStage() + "");
        dcInfo.put("stage_mode", itemGain.getStageMode() + "");

        dc(context, "102", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcItemGain_102() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 102-道具获取
     *
     * @param context    上下文
     * @param item_gain    ItemGain Json String
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcItemGain_102(Context context, String item_gain,
                                      String attach_param) {
        ItemGain itemGain;
        try {
            itemGain = ItemGain.objectFromJson(item_gain);
        } catch (JSONException e) {
            Log.e("dcItemGain_102", e.toString());
            return;
        }
        // A null parse result ends the call, and nothing is queued.
        if (itemGain == null) {
            Log.e("dcItemGain_102", "itemGain is null,dc function exit.");
            return;
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcItemGain_102(context, itemGain, attachParam);
    }

    /**
     * 103-道具使用
     *
     * @param context     上下文
     * @param itemUse      ItemUse model
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcItemUse_103(Context context, ItemUse itemUse,
                                     AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcItemUse_103() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        dcInfo.put("category", itemUse.getCategory());
        dcInfo.put("item_id", itemUse.getItemId());
        dcInfo.put("item_name", itemUse.getItemName());
        // use comes from ItemUse.getUse and is passed as returned; the other fields match event
        // 102 except source.
        dcInfo.put("use", itemUse.getUse());
        dcInfo.put("num", itemUse.getNum() + "");
        dcInfo.put("lang", GspMetaInfo.getLanguage() + "_"
                + GspMetaInfo.getCountry());
        dcInfo.put("level", itemUse.getLevel() + "");
        dcInfo.put("current_stage", itemUse.getCurrentStage() + "");
        dcInfo.put("high_stage", itemUse.getHighStage() + "");
        dcInfo.put("stage_mode", itemUse.getStageMode() + "");

        dc(context, "103", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcItemUse_103() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 103-道具使用
     *
     * @param context    上下文
     * @param item_use     ItemUse Json String
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcItemUse_103(Context context, String item_use,
                                     String attach_param) {
        ItemUse itemUse;
        try {
            itemUse = ItemUse.objectFromJson(item_use);
        } catch (JSONException e) {
            Log.e("dcItemUse_103", e.toString());
            return;
        }
        // Prevents a null ItemUse from reaching the model overload, which reads it without
        // checking.
        if (itemUse == null) {
            Log.e("dcItemUse_103", "itemUse is null,dc function exit.");
            return;
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcItemUse_103(context, itemUse, attachParam);
    }

    /**
     * 98-关卡首次尝试失败
     *
     * @param context     上下文
     * @param stageInfo    StageInfo model
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcStageFirst_98(Context context, StageInfo stageInfo,
                                       AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcStageFirst_98() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        // stage_first is always the same fixed text, and result and use_item are sent as 1 or 0.
        dcInfo.put("stage_first", "stage_first");
        dcInfo.put("result", stageInfo.isResult() ? "1" : "0");
        dcInfo.put("use_item", stageInfo.isUseItem() ? "1" : "0");
        dcInfo.put("level", stageInfo.getLevel() + "");
        dcInfo.put("current_stage", stageInfo.getCurrentStage() + "");
        dcInfo.put("high_stage", stageInfo.getHighStage() + "");
        dcInfo.put("stage_mode", stageInfo.getStageMode() + "");
        dcInfo.put("stage_time", stageInfo.getStageTime() + "");

        // dcStageFirstSucc_99 sends exactly the same field set, so only the event code tells a
        // first-try failure from a first-try success.
        dc(context, "98", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcStageFirst_98() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 98-关卡首次尝试失败
     *
     * @param context    上下文
     * @param stage_info    StageInfo Json String
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcStageFirst_98(Context context, String stage_info,
                                       String attach_param) {
        StageInfo stageInfo;
        try {
            stageInfo = StageInfo.objectFromJson(stage_info);
        } catch (JSONException e) {
            Log.e("dcStageFirst_98", e.toString());
            return;
        }
        // A null StageInfo from parsing stops the event before any field is read.
        if (stageInfo == null) {
            Log.e("dcStageFirst_98", "stageInfo is null,dc function exit.");
            return;
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcStageFirst_98(context, stageInfo, attachParam);
    }

    /**
     * 99-关卡首次尝试成功
     *
     * @param context     上下文
     * @param stageInfo    StageInfo model
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcStageFirstSucc_99(Context context,
                                           StageInfo stageInfo, AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcStageFirstSucc_99() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        // Same fields as event 98, including the fixed stage_first text; result carries the
        // outcome the caller put into StageInfo.
        dcInfo.put("stage_first", "stage_first");
        dcInfo.put("result", stageInfo.isResult() ? "1" : "0");
        dcInfo.put("use_item", stageInfo.isUseItem() ? "1" : "0");
        dcInfo.put("level", stageInfo.getLevel() + "");
        dcInfo.put("current_stage", stageInfo.getCurrentStage() + "");
        dcInfo.put("high_stage", stageInfo.getHighStage() + "");
        dcInfo.put("stage_mode", stageInfo.getStageMode() + "");
        dcInfo.put("stage_time", stageInfo.getStageTime() + "");

        // Only the event code differs from dcStageFirst_98.
        dc(context, "99", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcStageFirstSucc_99() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 99-关卡首次尝试成功
     *
     * @param context    上下文
     * @param stage_info    StageInfo Json String
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcStageFirstSucc_99(Context context,
                                           String stage_info, String attach_param) {
        StageInfo stageInfo;
        try {
            stageInfo = StageInfo.objectFromJson(stage_info);
        } catch (JSONException e) {
            Log.e("dcStageFirstSucc_99", e.toString());
            return;
        }
        if (stageInfo == null) {
            Log.e("dcStageFirstSucc_99",
                    "stageInfo is null,dc function exit.");
            return;
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcStageFirstSucc_99(context, stageInfo, attachParam);
    }

    /**
     * 104-定时检查用户在线
     *
     * @param context     Context
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcUserOnline_104(Context context,
                                        AttachParameter attachParam, long cum_time, String session) {
        logger.d(">>>>>>>>>>>>>>> dcUserOnline_104() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        dcInfo.put("lang", GspMetaInfo.getLanguage() + "_"
                + GspMetaInfo.getCountry());
        dcInfo.put("mac", GspMetaInfo.getMacAddress());
        dcInfo.put("equipment", getEquipment());
        dcInfo.put("networktype", NetworkUtils.getNetworkType(context));
        // cum_time is sent as the decimal text of the long; the overload without timing data sends
        // 0.
        dcInfo.put("cum_time", String.valueOf(cum_time));
        dcInfo.put("session", session);

        dc(context, "104", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcUserOnline_104() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 104-定时检查用户在线
     *
     * @param context     Context
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcUserOnlineStr_104(Context context, String attach_param, long cum_time, String session) {
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcUserOnline_104(context, attachParam, cum_time, session);
    }

    public static void dcUserOnlineStr_104(Context context, String attach_param) {
        // For callers with no timing data: cum_time 0 and session undefine_session.
        dcUserOnlineStr_104(context, attach_param, 0, "undefine_session");
    }

    /**
     * 81-用户退出
     *
     * @param ts           回话开始时间
     * @param te           回话结束时间
     * @param ti           回话时间间隔
     * @param attachStatus 附加状态Map,关于游戏定义的自定义属性
     * @param attachParam  参数、server、partition、role_id
     */
    public static void dcUserLogout_81(Context context, long ts, long te,
                                       int ti, Map<String, String> attachStatus,
                                       AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcUserLogout_81() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        // ts, te and ti are sent exactly as passed; nothing checks that te is not before ts or
        // that ti matches their difference.
        dcInfo.put("ts", String.valueOf(ts));
        dcInfo.put("te", String.valueOf(te));
        dcInfo.put("ti", String.valueOf(ti));
        // Custom entries come after ts, te and ti, so a custom key with one of those names
        // replaces the passed value.
        if (attachStatus != null) {
            for (String key : attachStatus.keySet()) {
                try {
                    dcInfo.put(key, attachStatus.get(key));
                } catch (Exception e) {
                    logger.e("", e);
                    e.printStackTrace();
                }
            }
        }
        dc(context, "81", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcUserLogout_81() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 81-用户退出
     *
     * @param ts            回话开始时间
     * @param te            回话结束时间
     * @param ti            回话时间间隔
     * @param attach_status 附加状态，key->value形式json串
     * @param attach_param  参数、server、partition、role_id
     */
    public static void dcUserLogoutStr_81(Context context, long ts, long te,
                                          int ti, String attach_status, String attach_param) {
        HashMap<String, String> attachStatus = null;
        // A null or empty attach_status sends no custom fields; malformed JSON drops the event.
        if (attach_status != null && !attach_status.equals("")) {
            try {
                attachStatus = new HashMap<String, String>();
                JSONObject json = new JSONObject(attach_status);
                Iterator it = json.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = json.getString(key);
                    attachStatus.put(key, value);
                }
            } catch (JSONException e) {
                Log.e("dcUserLogout_81", e.toString());
                return;
            }
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcUserLogout_81(context, ts, te, ti, attachStatus, attachParam);
    }

    /**
     * 88-爱普通知接收
     *
     * @param context Context
     * @param id      广告id
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcReceiveNotification_88(Context context, String id, AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcReceiveNotification_88() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        // Every field except viral_id is a fixed constant. dcOnclickNotification_89 sends the same
        // set, so the event code alone separates receipt from click.
        dcInfo.put("category", "noti");
        dcInfo.put("sub_category", "noti_enter");
        dcInfo.put("type", "notification");
        dcInfo.put("viral_id", id);
        dcInfo.put("src", "notification_1");

        dc(context, "88", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcReceiveNotification_88() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 88-爱普通知接收
     *
     * @param context Context
     * @param id      广告id
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcReceiveNotificationStr_88(Context context, String id, String attach_param) {
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcReceiveNotification_88(context, id, attachParam);
    }

    /**
     * 89-爱普通知点击
     *
     * @param context Context
     * @param id      广告id
     * @param attachParam 参数、server、partition、role_id
     */
    public static void dcOnclickNotification_89(Context context, String id, AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcOnclickNotification_89() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        dcInfo.put("category", "noti");
        dcInfo.put("sub_category", "noti_enter");
        dcInfo.put("type", "notification");
        dcInfo.put("viral_id", id);
        dcInfo.put("src", "notification_1");

        // The field set is identical to event 88, and only the code 89 differs.
        dc(context, "89", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcOnclickNotification_89() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 89-爱普通知点击
     *
     * @param context Context
     * @param id      广告id
     * @param attach_param 参数、server、partition、role_id
     */
    public static void dcOnclickNotificationStr_89(Context context, String id, String attach_param) {
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcOnclickNotification_89(context, id, attachParam);
    }

    /**
     * 101-用户行为个性化监控
     *
     * @param context      上下文
     * @param category     触发行为分类
     * @param sub_category 行为细分类
     * @param attachStatus 附加状态Map,关于游戏定义的自定义属性
     * @param attachParam  参数、server、partition、role_id
     */
    public static void dcUserTrack_101(Context context,String category,String sub_category,Map<String, String> attachStatus,
                                       AttachParameter attachParam) {
        logger.d(">>>>>>>>>>>>>>> dcUserTrack_101() begin >>>>>>>>>>>>>>>");
        Map<String, String> dcInfo = new HashMap<String, String>();
        dcInfo.put("category", category);
        dcInfo.put("sub_category", sub_category);
        // Custom entries are added after category and sub_category, so a custom key with either
        // name replaces the argument.
        if (attachStatus != null) {
            for (String key : attachStatus.keySet()) {
                try {
                    dcInfo.put(key, attachStatus.get(key));
                } catch (Exception e) {
                    logger.e("", e);
                    e.printStackTrace();
                }
            }
        }
        dc(context, "101", dcInfo, attachParam);
        logger.d("<<<<<<<<<<<<<<<< dcUserTrack_101() end <<<<<<<<<<<<<<<<");
    }

    /**
     * 101-用户行为个性化监控
     *
     * @param context       上下文
     * @param category      触发行为分类
     * @param sub_category  行为细分类
     * @param attach_status 附加状态，key->value形式json串
     * @param attach_param  参数、server、partition、role_id
     */
    public static void dcUserTrackStr_101(Context context,String category,String sub_category,String attach_status, String attach_param){
    	HashMap<String, String> attachStatus = null;
        // Parsed the same way as in the other String overloads: a null or empty string means no
        // custom fields, and malformed JSON ends the call.
        if (attach_status != null && !attach_status.equals("")) {
            try {
                attachStatus = new HashMap<String, String>();
                JSONObject json = new JSONObject(attach_status);
                Iterator it = json.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = json.getString(key);
                    attachStatus.put(key, value);
                }
            } catch (JSONException e) {
                Log.e("dcUserTrack_101", e.toString());
                return;
            }
        }
        AttachParameter attachParam = null;//解析attachJson
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        // Passes null attachStatus when attach_status was null or empty, and dcUserTrack_101 then
        // adds only category and sub_category.
        dcUserTrack_101(context,category,sub_category,attachStatus,attachParam);
	}
    
    
    /**
     * START is sent as start and END as end; the int overload maps 0 and 1 to these.
     */
    public enum GameUpdateCategory {
        START, END//开始,结束
    }

    /**
     * FIRST_OPEN is sent as first_open and MARKET as market, and only MARKET adds src. The int
     * overload maps 0 and 1 to these.
     */
    public enum UserActiveCategory {
        FIRST_OPEN, MARKET//首次打开,下载安装
    }

    /**
     * Sent as M, F and U; the int overload maps 0, 1 and 2 to these in order.
     */
    public enum UserSex {
        MALE,//男性
        FEMALE,//女性
        UNKNOWN//未知
    }
}
