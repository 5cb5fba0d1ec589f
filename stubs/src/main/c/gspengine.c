/*
 * Stand-in for the game engine's native half of HttpUtils.setProxy (the engine's own library
 * takes the proxy for its native HTTP stack). It only keeps what it is given. The engine's part
 * loads it with System.load(".../libgspengine.so") before calling setProxy.
 */
#include <jni.h>
#include <stdio.h>

static char proxy_host[256];
static int proxy_port;

JNIEXPORT void JNICALL
Java_com_misarel_gsp_android_utils_HttpUtils_nativeSetProxy(JNIEnv *env, jclass cls, jstring host, jint port)
{
    const char *chars = (*env)->GetStringUTFChars(env, host, NULL);
    snprintf(proxy_host, sizeof proxy_host, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, host, chars);
    proxy_port = port;
}
