package com.misarel.gsp.android;

/**
 * The type of a store's channel SDK class, made by SdkApiHive.getSdkApi.
 */
public interface SdkApi {
}
