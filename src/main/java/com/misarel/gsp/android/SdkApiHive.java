/*
 * Maps each payment channel constant to the fully qualified name of its adapter class and creates
 * that adapter by reflection, so this class holds no compile-time reference to any channel class.
 * getSdkApi is the only entry point: it picks the class name through an if-else chain over
 * SdkType, loads the class with Class.forName, creates it through its no-argument constructor and
 * hands it back as an SdkApi. Loading, access and instantiation failures are logged under LOG_TAG
 * and become a null result, so callers must check for null before using the adapter.
 */
package com.misarel.gsp.android;

import android.util.Log;

public class SdkApiHive {
    /**
     * One constant per channel, and each constant has exactly one branch in getSdkApi, so a new
     * constant needs a matching branch there and a class of that name present at run time.
     */
    public static enum SdkType {
        SDK_TYPE_360,
        SDK_TYPE_91,
        SDK_TYPE_UC,
        SDK_TYPE_XM,
        SDK_TYPE_DJ,
        SDK_TYPE_DUOKU,
        SDK_TYPE_WANDJ,
        SDK_TYPE_NEARME,
        SDK_TYPE_APPCHINA,
        SDK_TYPE_IAPPPAY,
        SDK_TYPE_LENOVO,
        SDK_TYPE_RENREN,
        SDK_TYPE_HUAWEI,
        SDK_TYPE_JINLI,
        SDK_TYPE_VIVO,
        SDK_TYPE_HTC,
        SDK_TYPE_MUZHIWAN,
        SDK_TYPE_FGWAN,
        SDK_TYPE_IBUKA,
        SDK_TYPE_ILOVEGAME,
        SDK_TYPE_XMWAN,
        SDK_TYPE_2FUNFUN,
        SDK_TYPE_PUBGAME,
        SDK_TYPE_UJOY,
        SDK_TYPE_NETEASE,
        SDK_TYPE_SQ,
        SDK_TYPE_ANZHI,
        SDK_TYPE_JINSHAN,
        SDK_TYPE_SINA,
        SDK_TYPE_BAIDU,
        SDK_TYPE_COOLPAD,
        SDK_TYPE_VIVO_NEW,
        SDK_TYPE_M4399,
        SDK_TYPE_QIKE,
        SDK_TYPE_BENSHOUJI,
        SDK_TYPE_SOGOU,
        SDK_TYPE_YINGYONGBAO,
        SDK_TYPE_PPS,
        SDK_TYPE_ZHANGZONG
    }
    public static final String LOG_TAG = "SdkApiHive";

    /**
     * Returns a new adapter on every call; nothing is cached, so two calls for the same type give
     * two separate instances.
     */
    public static SdkApi getSdkApi(SdkType sdkType) {
        // Stays null only when sdkType is null, since every SdkType constant is matched by some
        // branch below.
        String sdkClassName = null;
        // Enum constants are compared by identity, which is exact for enums; the order of the
        // chain carries no meaning because each constant matches a single branch.
        if (sdkType == SdkType.SDK_TYPE_360) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.qihoo360.other.QihooLogin";
        } else if (sdkType == SdkType.SDK_TYPE_91) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.nd.other.NdApi";
        } else if (sdkType == SdkType.SDK_TYPE_UC) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.uc.other.UcApi";
        } else if (sdkType == SdkType.SDK_TYPE_XM) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.mi.other.XiaoMiApi";
        } else if (sdkType == SdkType.SDK_TYPE_DJ) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.downjoy.other.DownjoyApi";
        } else if (sdkType == SdkType.SDK_TYPE_DUOKU) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.duoku.other.DuokuApi";
        } else if (sdkType == SdkType.SDK_TYPE_WANDJ) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.wandoujia.other.WdjApi";
        } else if (sdkType == SdkType.SDK_TYPE_NEARME) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.nearme.other.NearmeApi";
        } else if (sdkType == SdkType.SDK_TYPE_APPCHINA) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.appchina.other.AppchinaApi";
        } else if (sdkType == SdkType.SDK_TYPE_IAPPPAY) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.iapppay.other.IapppayApi";
        } else if (sdkType == SdkType.SDK_TYPE_LENOVO) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.lenovo.other.LenovoApi";
        } else if (sdkType == SdkType.SDK_TYPE_RENREN) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.renren.other.RenrenApi";
        } else if (sdkType == SdkType.SDK_TYPE_HUAWEI) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.huawei.other.HuaweiApi";
        } else if (sdkType == SdkType.SDK_TYPE_JINLI) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.jinli.other.JinliApi";
        } else if (sdkType == SdkType.SDK_TYPE_VIVO) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.vivo.other.VivoApi";
        } else if (sdkType == SdkType.SDK_TYPE_HTC) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.htc.other.HtcApi";
        } else if (sdkType == SdkType.SDK_TYPE_MUZHIWAN) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.mzw.other.MuzhiwanApi";
        } else if (sdkType == SdkType.SDK_TYPE_FGWAN ) {
            sdkClassName = "com.misarel.gsp.android.payment.channel.fgwan.other.FgwanApi";
        } else if (sdkType == SdkType.SDK_TYPE_IBUKA){
            sdkClassName = "com.misarel.gsp.android.payment.channel.ibuka.other.IbukaApi";
        } else if (sdkType == SdkType.SDK_TYPE_ILOVEGAME){
            sdkClassName = "com.misarel.gsp.android.payment.channel.ilovegame.other.ILoveGameApi";
        } else if (sdkType == SdkType.SDK_TYPE_XMWAN){
            sdkClassName = "com.misarel.gsp.android.payment.channel.xmwan.other.XmwanApi";
        } else if (sdkType == SdkType.SDK_TYPE_2FUNFUN){
            sdkClassName = "com.misarel.gsp.android.payment.channel.funfun2.other.Funfun2Api";
        } else if (sdkType == SdkType.SDK_TYPE_PUBGAME){
            sdkClassName = "com.misarel.gsp.android.payment.channel.pubgame.other.PubgameApi";
        } else if (sdkType == SdkType.SDK_TYPE_UJOY){
            sdkClassName = "com.misarel.gsp.android.payment.channel.ujoy.other.UjoyApi";
        } else if (sdkType == SdkType.SDK_TYPE_NETEASE){
            sdkClassName = "com.misarel.gsp.android.payment.channel.netease.other.NeteaseApi";
        } else if (sdkType == SdkType.SDK_TYPE_SQ){
            sdkClassName = "com.misarel.gsp.android.payment.channel.sq.other.SqApi";
        } else if (sdkType == SdkType.SDK_TYPE_ANZHI){
            sdkClassName = "com.misarel.gsp.android.payment.channel.anzhi.other.AnzhiApi";
        } else if (sdkType == SdkType.SDK_TYPE_JINSHAN){
            sdkClassName = "com.misarel.gsp.android.payment.channel.jinshan.other.JinshanApi";
        } else if (sdkType == SdkType.SDK_TYPE_SINA){
            sdkClassName = "com.misarel.gsp.android.payment.channel.sina.other.SinaApi";
        } else if (sdkType == SdkType.SDK_TYPE_BAIDU){
            sdkClassName = "com.misarel.gsp.android.payment.channel.baidu.other.BaiduApi";
        } else if (sdkType == SdkType.SDK_TYPE_COOLPAD){
            sdkClassName = "com.misarel.gsp.android.payment.channel.coolpad.other.CoolpadApi";
        } else if (sdkType == SdkType.SDK_TYPE_VIVO_NEW){
            // Same simple class name as an earlier branch but a different package, so the two
            // constants load two distinct classes.
            sdkClassName = "com.misarel.gsp.android.payment.channel.vivo_new.other.VivoApi";
        } else if (sdkType == SdkType.SDK_TYPE_M4399){
            sdkClassName = "com.misarel.gsp.android.payment.channel.m4399.other.M4399Api";
        } else if (sdkType == SdkType.SDK_TYPE_QIKE){
            sdkClassName = "com.misarel.gsp.android.payment.channel.qike.other.QikeApi";
        } else if (sdkType == SdkType.SDK_TYPE_BENSHOUJI){
            sdkClassName = "com.misarel.gsp.android.payment.channel.benshouji.other.BenshoujiApi";
        } else if (sdkType == SdkType.SDK_TYPE_SOGOU){
            sdkClassName = "com.misarel.gsp.android.payment.channel.sogou.other.SogouApi";
        } else if (sdkType == SdkType.SDK_TYPE_YINGYONGBAO){
            sdkClassName = "com.misarel.gsp.android.payment.channel.yingyongbao.other.YingyongbaoApi";
        } else if (sdkType == SdkType.SDK_TYPE_PPS){
            sdkClassName = "com.misarel.gsp.android.payment.channel.pps.other.PPSApi";
        } else if (sdkType == SdkType.SDK_TYPE_ZHANGZONG){
            sdkClassName = "com.misarel.gsp.android.payment.channel.zhangzong.other.ZhangzongApi";
        }
        // Left null when any of the caught exceptions fires, which is the only way a failure
        // reaches the caller.
        SdkApi sdkApi = null;
        try {
            // Class.forName uses this class's own loader and runs the target's static
            // initializers; newInstance needs an accessible no-argument constructor, otherwise
            // InstantiationException or IllegalAccessException is raised. A ClassCastException
            // from the cast is not among the caught types and propagates to the caller.
            sdkApi = (SdkApi) Class.forName(sdkClassName).newInstance();
        } catch (InstantiationException e) {
            Log.e(LOG_TAG, e.getMessage());

        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, e.getMessage());
        } catch (ClassNotFoundException e) {
            // Raised when the adapter class for a known constant is absent at run time; it is
            // logged and the method still returns normally.
            Log.e(LOG_TAG, e.getMessage());
        }
        // Either a fresh adapter or null; no checked exception leaves this method.
        return sdkApi;
    }
}
