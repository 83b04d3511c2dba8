/*
 * Stand-in for the game's native engine (not the engine itself): every native method of com.ea
 * prints one line naming itself and its arguments to stderr (and appends it to the file named by
 * ENGINE_STUB_LOG, when that is set) and returns the plainest value. Each id or code getter
 * returns a distinct small number. It calls nothing back into Java.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdarg.h>

static void say(const char *format, ...)
{
    static FILE *copy;
    static int opened;
    va_list args;
    if (!opened)
    {
        const char *path = getenv("ENGINE_STUB_LOG");
        copy = path ? fopen(path, "a") : NULL;
        opened = 1;
    }
    va_start(args, format);
    fputs("engine: ", stderr);
    vfprintf(stderr, format, args);
    fputc('\n', stderr);
    fflush(stderr);
    va_end(args);
    if (copy)
    {
        va_start(args, format);
        vfprintf(copy, format, args);
        fputc('\n', copy);
        fflush(copy);
        va_end(args);
    }
}

/* Prints a Java string argument, or null. */
static void sayString(JNIEnv *env, const char *format, jstring s1, jstring s2)
{
    const char *c1 = s1 ? (*env)->GetStringUTFChars(env, s1, NULL) : "null";
    const char *c2 = s2 ? (*env)->GetStringUTFChars(env, s2, NULL) : "null";
    say(format, c1, c2);
    if (s1) (*env)->ReleaseStringUTFChars(env, s1, c1);
    if (s2) (*env)->ReleaseStringUTFChars(env, s2, c2);
}

#define GETTER(cls, name, value) \
    JNIEXPORT jint JNICALL Java_com_ea_##cls##_##name(JNIEnv *env, jclass c) { return value; }
#define CALL(cls, name, text) \
    JNIEXPORT void JNICALL Java_com_ea_##cls##_##name(JNIEnv *env, jobject o) { say(text); }
#define TRUE_CALL(cls, name, text) \
    JNIEXPORT jboolean JNICALL Java_com_ea_##cls##_##name(JNIEnv *env, jclass c) { say(text); return JNI_TRUE; }

/* com.ea.blast.ModuleCatalog */
GETTER(blast_ModuleCatalog, NativeGetModuleTypeIdInvalid, 1)
GETTER(blast_ModuleCatalog, NativeGetModuleTypeIdAccelerometer, 2)
GETTER(blast_ModuleCatalog, NativeGetModuleTypeIdCompass, 3)
GETTER(blast_ModuleCatalog, NativeGetModuleTypeIdDisplay, 4)
GETTER(blast_ModuleCatalog, NativeGetModuleTypeIdGyroscope, 5)
GETTER(blast_ModuleCatalog, NativeGetModuleTypeIdPhysicalKeyboard, 6)
GETTER(blast_ModuleCatalog, NativeGetModuleTypeIdTouchPad, 7)
GETTER(blast_ModuleCatalog, NativeGetModuleTypeIdTouchScreen, 8)
GETTER(blast_ModuleCatalog, NativeGetModuleTypeIdVirtualKeyboard, 9)

/* com.ea.blast.TouchSurfaceAndroid */
GETTER(blast_TouchSurfaceAndroid, NativeGetIdUndefined, 10)
GETTER(blast_TouchSurfaceAndroid, NativeGetIdRawPointerCancel, 11)
GETTER(blast_TouchSurfaceAndroid, NativeGetIdRawPointerDown, 12)
GETTER(blast_TouchSurfaceAndroid, NativeGetIdRawPointerMove, 13)
GETTER(blast_TouchSurfaceAndroid, NativeGetIdRawPointerUp, 14)

JNIEXPORT void JNICALL Java_com_ea_blast_TouchSurfaceAndroid_NativeOnPointerEvent(JNIEnv *env, jclass c,
    jint rawEvent, jint deviceTypeId, jint pointerId, jfloat x, jfloat y)
{
    say("TouchSurfaceAndroid.NativeOnPointerEvent(%d, %d, %d, %.1f, %.1f)", rawEvent, deviceTypeId, pointerId, x, y);
}

/* com.ea.blast.DisplayAndroidDelegate */
GETTER(blast_DisplayAndroidDelegate, NativeGetOrientationUnknown, 20)
GETTER(blast_DisplayAndroidDelegate, NativeGetOrientationNormal, 21)
GETTER(blast_DisplayAndroidDelegate, NativeGetOrientationUpsideDown, 22)
GETTER(blast_DisplayAndroidDelegate, NativeGetOrientationRotatedLeft, 23)
GETTER(blast_DisplayAndroidDelegate, NativeGetOrientationRotatedRight, 24)

/* com.ea.blast.LocationManagerAndroid */
GETTER(blast_LocationManagerAndroid, NativeGetAccuracyLow, 30)
GETTER(blast_LocationManagerAndroid, NativeGetAccuracyMedium, 31)
GETTER(blast_LocationManagerAndroid, NativeGetAccuracyHigh, 32)

JNIEXPORT void JNICALL Java_com_ea_blast_LocationManagerAndroid_NativeOnLocationChanged(JNIEnv *env, jclass c,
    jdouble latitude, jdouble longitude, jfloat accuracy)
{
    say("LocationManagerAndroid.NativeOnLocationChanged(%.4f, %.4f, %.1f)", latitude, longitude, accuracy);
}

/* com.ea.blast.MainActivity */
JNIEXPORT jint JNICALL Java_com_ea_blast_MainActivity_NativeGetExitCode(JNIEnv *env, jobject o)
{
    say("MainActivity.NativeGetExitCode()");
    return 0;
}
CALL(blast_MainActivity, NativeOnCreate, "MainActivity.NativeOnCreate()")
CALL(blast_MainActivity, NativeOsExit, "MainActivity.NativeOsExit()")
CALL(blast_MainActivity, NativeOnResume, "MainActivity.NativeOnResume()")
CALL(blast_MainActivity, NativeOnPause, "MainActivity.NativeOnPause()")
CALL(blast_MainActivity, NativeOnStop, "MainActivity.NativeOnStop()")
CALL(blast_MainActivity, NativeOnLowMemory, "MainActivity.NativeOnLowMemory()")
CALL(blast_MainActivity, NativeOnOrientationChanged, "MainActivity.NativeOnOrientationChanged()")

JNIEXPORT void JNICALL Java_com_ea_blast_MainActivity_NativeOnWindowFocusChanged(JNIEnv *env, jobject o, jboolean focus)
{
    say("MainActivity.NativeOnWindowFocusChanged(%s)", focus ? "true" : "false");
}

/* com.ea.blast.AndroidRenderer */
CALL(blast_AndroidRenderer, NativeOnDrawFrame, "AndroidRenderer.NativeOnDrawFrame()")
CALL(blast_AndroidRenderer, NativeOnSurfaceCreated, "AndroidRenderer.NativeOnSurfaceCreated()")

JNIEXPORT void JNICALL Java_com_ea_blast_AndroidRenderer_NativeOnSurfaceChanged(JNIEnv *env, jobject o, jint width, jint height)
{
    say("AndroidRenderer.NativeOnSurfaceChanged(%d, %d)", width, height);
}

/* com.ea.blast.BatteryAndroidDelegate */
CALL(blast_BatteryAndroidDelegate, NativeOnPowerConnected, "BatteryAndroidDelegate.NativeOnPowerConnected()")
CALL(blast_BatteryAndroidDelegate, NativeOnPowerDisconnected, "BatteryAndroidDelegate.NativeOnPowerDisconnected()")

JNIEXPORT void JNICALL Java_com_ea_blast_BatteryAndroidDelegate_NativeOnBatteryLevelChanged(JNIEnv *env, jobject o, jfloat ratio)
{
    say("BatteryAndroidDelegate.NativeOnBatteryLevelChanged(%.2f)", ratio);
}

/* com.ea.blast.PhysicalKeyboardAndroid */
JNIEXPORT jboolean JNICALL Java_com_ea_blast_PhysicalKeyboardAndroid_NativeOnKeyDown(JNIEnv *env, jobject o,
    jint deviceTypeId, jint keyCode, jint unicodeChar)
{
    say("PhysicalKeyboardAndroid.NativeOnKeyDown(%d, %d, %d)", deviceTypeId, keyCode, unicodeChar);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ea_blast_PhysicalKeyboardAndroid_NativeOnKeyUp(JNIEnv *env, jobject o,
    jint deviceTypeId, jint keyCode, jint unicodeChar)
{
    say("PhysicalKeyboardAndroid.NativeOnKeyUp(%d, %d, %d)", deviceTypeId, keyCode, unicodeChar);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ea_blast_PhysicalKeyboardAndroid_NativeOnKeyboardAvailabilityChanged(JNIEnv *env, jobject o,
    jint deviceTypeId, jboolean available)
{
    say("PhysicalKeyboardAndroid.NativeOnKeyboardAvailabilityChanged(%d, %s)", deviceTypeId, available ? "true" : "false");
}

/* com.ea.EAIO.EAIO */
JNIEXPORT void JNICALL Java_com_ea_EAIO_EAIO_StartupNativeImpl(JNIEnv *env, jclass c, jobject assets, jstring path, jstring externalPath)
{
    sayString(env, assets ? "EAIO.StartupNativeImpl(assets, %s, %s)" : "EAIO.StartupNativeImpl(null, %s, %s)", path, externalPath);
}
CALL(EAIO_EAIO, Shutdown, "EAIO.Shutdown()")

/* com.ea.EAMIO.StorageDirectory */
JNIEXPORT void JNICALL Java_com_ea_EAMIO_StorageDirectory_StartupNativeImpl(JNIEnv *env, jclass c, jstring cachePath, jstring externalFilesPath)
{
    sayString(env, "StorageDirectory.StartupNativeImpl(%s, %s)", cachePath, externalFilesPath);
}
CALL(EAMIO_StorageDirectory, Shutdown, "StorageDirectory.Shutdown()")

/* com.ea.rwfilesystem.rwfilesystem */
JNIEXPORT void JNICALL Java_com_ea_rwfilesystem_rwfilesystem_Startup(JNIEnv *env, jclass c, jobject assets)
{
    say("rwfilesystem.Startup(%s)", assets ? "assets" : "null");
}
CALL(rwfilesystem_rwfilesystem, Shutdown, "rwfilesystem.Shutdown()")

/* com.ea.EAAudioCore.AndroidEAAudioCore */
JNIEXPORT void JNICALL Java_com_ea_EAAudioCore_AndroidEAAudioCore_Init(JNIEnv *env, jclass c, jobject track,
    jint frameCount, jint channelCount, jint sampleRate, jint isOtherMusicPlaying)
{
    say("AndroidEAAudioCore.Init(%s, %d, %d, %d, %d)", track ? "track" : "null", frameCount, channelCount, sampleRate, isOtherMusicPlaying);
}
CALL(EAAudioCore_AndroidEAAudioCore, Release, "AndroidEAAudioCore.Release()")

/* com.ea.NetworkUtil */
CALL(NetworkUtil_ConnectionStatusAndroid, StartupNativeImpl, "ConnectionStatusAndroid.StartupNativeImpl()")
CALL(NetworkUtil_ConnectionStatusAndroid, ShutdownNativeImpl, "ConnectionStatusAndroid.ShutdownNativeImpl()")
CALL(NetworkUtil_ConnectionStatusMonitorAndroid, StartupNativeImpl, "ConnectionStatusMonitorAndroid.StartupNativeImpl()")
CALL(NetworkUtil_ConnectionStatusMonitorAndroid, ShutdownNativeImpl, "ConnectionStatusMonitorAndroid.ShutdownNativeImpl()")

JNIEXPORT jboolean JNICALL Java_com_ea_NetworkUtil_ConnectionStatusMonitorAndroid_onActiveDataNetworkTypeChanged(JNIEnv *env, jobject o, jint type)
{
    say("ConnectionStatusMonitorAndroid.onActiveDataNetworkTypeChanged(%d)", type);
    return JNI_FALSE;
}

/* com.ea.CrossLangPipe.JavaCppEndPoint */
JNIEXPORT jboolean JNICALL Java_com_ea_CrossLangPipe_JavaCppEndPoint_ToCppJavaEndPoint(JNIEnv *env, jclass c, jstring msg)
{
    sayString(env, "JavaCppEndPoint.ToCppJavaEndPoint(%s)%.0s", msg, NULL);
    return JNI_TRUE;
}

/* com.ea.CrossLangPipe.C2DMJavaCppEndPoint */
TRUE_CALL(CrossLangPipe_C2DMJavaCppEndPoint, initC2DMJNI, "C2DMJavaCppEndPoint.initC2DMJNI()")
TRUE_CALL(CrossLangPipe_C2DMJavaCppEndPoint, shutdownC2DMJNI, "C2DMJavaCppEndPoint.shutdownC2DMJNI()")
TRUE_CALL(CrossLangPipe_C2DMJavaCppEndPoint, onUnRegisterJNI, "C2DMJavaCppEndPoint.onUnRegisterJNI()")

JNIEXPORT jboolean JNICALL Java_com_ea_CrossLangPipe_C2DMJavaCppEndPoint_SetEASPConfiguration(JNIEnv *env, jclass c, jstring msg, jstring version)
{
    sayString(env, "C2DMJavaCppEndPoint.SetEASPConfiguration(%s, %s)", msg, version);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ea_CrossLangPipe_C2DMJavaCppEndPoint_onRegisterJNI(JNIEnv *env, jclass c, jstring id)
{
    sayString(env, "C2DMJavaCppEndPoint.onRegisterJNI(%s)%.0s", id, NULL);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ea_CrossLangPipe_C2DMJavaCppEndPoint_onMessagePartsCountJNI(JNIEnv *env, jclass c, jint count)
{
    say("C2DMJavaCppEndPoint.onMessagePartsCountJNI(%d)", count);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ea_CrossLangPipe_C2DMJavaCppEndPoint_onMessagePartJNI(JNIEnv *env, jclass c, jstring key, jstring value)
{
    sayString(env, "C2DMJavaCppEndPoint.onMessagePartJNI(%s, %s)", key, value);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ea_CrossLangPipe_C2DMJavaCppEndPoint_onErrorJNI(JNIEnv *env, jclass c, jstring id)
{
    sayString(env, "C2DMJavaCppEndPoint.onErrorJNI(%s)%.0s", id, NULL);
    return JNI_TRUE;
}
