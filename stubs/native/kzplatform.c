/*
 * Stand-in for the game's native engine (libkzplatform), which is not part of
 * this project. It defines every native method the Java code declares, but it
 * only logs each call and its arguments, one line per call, to standard error
 * (never standard output), or appends them to the file that the environment
 * variable KZPLATFORM_LOG names, where the tests read them. It computes nothing and never calls back into Java;
 * it only fills each audio buffer with a steady level (bytes 0x10), so that sound can be told from silence.
 * nativeUpdate, nativeDraw and nativeCopyBuffer run every frame or audio buffer,
 * so they print nothing.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libkzplatform.so stubs/native/kzplatform.c
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Prints "kzplatform: <message>" as one line on stderr (or the KZPLATFORM_LOG
 * file) and flushes it. The message is formatted first so that the line is
 * written in one piece. */
static void say(const char *fmt, ...)
{
    char *msg = NULL;
    va_list ap;

    va_start(ap, fmt);
    int n = vasprintf(&msg, fmt, ap);
    va_end(ap);
    if (n < 0)
        return;
    const char *path = getenv("KZPLATFORM_LOG");
    FILE *out = path && *path ? fopen(path, "a") : stderr;
    if (out) {
        fprintf(out, "kzplatform: %s\n", msg);
        fflush(out);
        if (out != stderr)
            fclose(out);
    }
    free(msg);
}

/* UTF-8 chars of a Java string, or NULL for a null string. Release with put(). */
static const char *get(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void put(JNIEnv *env, jstring s, const char *chars)
{
    if (chars)
        (*env)->ReleaseStringUTFChars(env, s, chars);
}

#define S(chars) ((chars) ? (chars) : "null")

/* "byte[N]" for an array of length N, or "null". */
static const char *arr(JNIEnv *env, jbyteArray a, char *buf, size_t size)
{
    if (!a)
        return "null";
    snprintf(buf, size, "byte[%d]", (int) (*env)->GetArrayLength(env, a));
    return buf;
}

/* Start of a native method definition: Java_<package>_<Class>_<method>. */
#define JGX(cls, method) JNIEXPORT void JNICALL Java_com_zennobex_android_jgxcore_##cls##_##method
#define YXZ(cls, method) JNIEXPORT void JNICALL Java_com_android_yxzplatform_##cls##_##method

/* ---- com.zennobex.android.jgxcore.JNIApp ---- */

JGX(JNIApp, nativeInit)(JNIEnv *env, jobject self, jint width, jint height, jint orientation)
{
    say("JNIApp.nativeInit(%d, %d, %d)", width, height, orientation);
}

JGX(JNIApp, nativeFree)(JNIEnv *env, jobject self) { say("JNIApp.nativeFree()"); }

JGX(JNIApp, nativeUpdate)(JNIEnv *env, jobject self) { /* every frame: silent */ }

JGX(JNIApp, nativeDraw)(JNIEnv *env, jobject self) { /* every frame: silent */ }

JGX(JNIApp, nativeKeyEvent)(JNIEnv *env, jobject self, jint keyCode, jint keyDown)
{
    say("JNIApp.nativeKeyEvent(%d, %d)", keyCode, keyDown);
}

JGX(JNIApp, nativePenEvent)(JNIEnv *env, jobject self, jint tool, jint action, jint id, jint px, jint py)
{
    say("JNIApp.nativePenEvent(%d, %d, %d, %d, %d)", tool, action, id, px, py);
}

JGX(JNIApp, nativeAccEvent)(JNIEnv *env, jobject self, jdouble x, jdouble y, jdouble z)
{
    say("JNIApp.nativeAccEvent(%g, %g, %g)", x, y, z);
}

JGX(JNIApp, nativeAddProperty)(JNIEnv *env, jobject self, jstring name, jstring value)
{
    const char *n = get(env, name), *v = get(env, value);
    say("JNIApp.nativeAddProperty(%s, %s)", S(n), S(v));
    put(env, name, n);
    put(env, value, v);
}

JGX(JNIApp, nativeOnFileOpened)(JNIEnv *env, jobject self, jstring file, jint size)
{
    const char *f = get(env, file);
    say("JNIApp.nativeOnFileOpened(%s, %d)", S(f), size);
    put(env, file, f);
}

JGX(JNIApp, nativeOnLineInput)(JNIEnv *env, jobject self, jint id, jstring result)
{
    const char *r = get(env, result);
    say("JNIApp.nativeOnLineInput(%d, %s)", id, S(r));
    put(env, result, r);
}

JGX(JNIApp, nativeOnMovieTouched)(JNIEnv *env, jobject self) { say("JNIApp.nativeOnMovieTouched()"); }

JGX(JNIApp, nativeOnMoviePlayDone)(JNIEnv *env, jobject self) { say("JNIApp.nativeOnMoviePlayDone()"); }

JGX(JNIApp, nativeOnResume)(JNIEnv *env, jobject self) { say("JNIApp.nativeOnResume()"); }

JGX(JNIApp, nativeOnPause)(JNIEnv *env, jobject self) { say("JNIApp.nativeOnPause()"); }

/* ---- com.zennobex.android.jgxcore.JNIAudio ---- */

JGX(JNIAudio, nativeCopyBuffer)(JNIEnv *env, jobject self, jbyteArray buffer)
{
    /* every buffer: silent in the log; the buffer gets a steady level */
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    memset(bytes, 0x10, (*env)->GetArrayLength(env, buffer));
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, 0);
}

/* ---- com.zennobex.android.jgxcore.JNIDataChannel ---- */

JGX(JNIDataChannel, nativeOnRecvData)(JNIEnv *env, jobject self, jlong object, jbyteArray data, jint length)
{
    char buf[32];
    say("JNIDataChannel.nativeOnRecvData(%lld, %s, %d)", (long long) object, arr(env, data, buf, sizeof buf), length);
}

JGX(JNIDataChannel, nativeOnStateChange)(JNIEnv *env, jobject self, jlong object, jint result, jstring text)
{
    const char *t = get(env, text);
    say("JNIDataChannel.nativeOnStateChange(%lld, %d, %s)", (long long) object, result, S(t));
    put(env, text, t);
}

/* ---- com.zennobex.android.jgxcore.KZPurchase ---- */

JGX(KZPurchase, nativeOnPurchaseDone)(JNIEnv *env, jobject self, jint result, jint serverResult,
        jstring orderID, jstring gameID, jstring areaID, jstring serverID, jstring accountID,
        jstring roleID, jstring payPrice, jstring payMemo, jstring cbUrl, jstring channelID,
        jstring userData)
{
    jstring s[11] = { orderID, gameID, areaID, serverID, accountID, roleID,
                      payPrice, payMemo, cbUrl, channelID, userData };
    const char *c[11];
    int i;

    for (i = 0; i < 11; i++)
        c[i] = get(env, s[i]);
    say("KZPurchase.nativeOnPurchaseDone(%d, %d, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s)",
        result, serverResult, S(c[0]), S(c[1]), S(c[2]), S(c[3]), S(c[4]), S(c[5]),
        S(c[6]), S(c[7]), S(c[8]), S(c[9]), S(c[10]));
    for (i = 0; i < 11; i++)
        put(env, s[i], c[i]);
}

/* ---- com.zennobex.android.jgxcore.JNIFileLoader ---- */

JGX(JNIFileLoader, nativeOnFileDone)(JNIEnv *env, jobject self, jlong a, jbyteArray data, jstring contentType)
{
    char buf[32];
    const char *t = get(env, contentType);
    say("JNIFileLoader.nativeOnFileDone(%lld, %s, %s)", (long long) a, arr(env, data, buf, sizeof buf), S(t));
    put(env, contentType, t);
}

JGX(JNIFileLoader, nativeOnFileError)(JNIEnv *env, jobject self, jlong a)
{
    say("JNIFileLoader.nativeOnFileError(%lld)", (long long) a);
}

/* ---- com.zennobex.android.jgxcore.JNIMusicPlayer ---- */

JGX(JNIMusicPlayer, nativeMusicPlayDone)(JNIEnv *env, jobject self, jstring url)
{
    const char *u = get(env, url);
    say("JNIMusicPlayer.nativeMusicPlayDone(%s)", S(u));
    put(env, url, u);
}

/* ---- com.zennobex.android.jgxcore.JNIHttpHub ---- */

JGX(JNIHttpHub, nativeHttpStubOpen)(JNIEnv *env, jobject self, jlong param)
{
    say("JNIHttpHub.nativeHttpStubOpen(%lld)", (long long) param);
}

JGX(JNIHttpHub, nativeHttpStubDone)(JNIEnv *env, jobject self, jlong param)
{
    say("JNIHttpHub.nativeHttpStubDone(%lld)", (long long) param);
}

JGX(JNIHttpHub, nativeHttpStubError)(JNIEnv *env, jobject self, jlong param)
{
    say("JNIHttpHub.nativeHttpStubError(%lld)", (long long) param);
}

JGX(JNIHttpHub, nativeHttpStubCancel)(JNIEnv *env, jobject self, jlong param)
{
    say("JNIHttpHub.nativeHttpStubCancel(%lld)", (long long) param);
}

/* ---- com.android.yxzplatform.KZPlatform ---- */

YXZ(KZPlatform, nativeOnPayFinish)(JNIEnv *env, jobject self, jint code)
{
    say("KZPlatform.nativeOnPayFinish(%d)", code);
}

YXZ(KZPlatform, nativeOnPurchaseDone)(JNIEnv *env, jobject self, jint code, jstring productId,
        jstring virtualCoin, jstring orderID)
{
    const char *p = get(env, productId), *v = get(env, virtualCoin), *o = get(env, orderID);
    say("KZPlatform.nativeOnPurchaseDone(%d, %s, %s, %s)", code, S(p), S(v), S(o));
    put(env, productId, p);
    put(env, virtualCoin, v);
    put(env, orderID, o);
}

YXZ(KZPlatform, nativeOnGameExit)(JNIEnv *env, jobject self, jint code)
{
    say("KZPlatform.nativeOnGameExit(%d)", code);
}

YXZ(KZPlatform, nativeOnLoginFinish)(JNIEnv *env, jobject self, jint code)
{
    say("KZPlatform.nativeOnLoginFinish(%d)", code);
}

YXZ(KZPlatform, setJavaObject)(JNIEnv *env, jobject self) { say("KZPlatform.setJavaObject()"); }
