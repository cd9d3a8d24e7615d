/*
 * Stand-in for the vendor's native tracking engine libCyrerixPlugin (not to be had): each native
 * method that eu.cyrerix.androidar.CyrerixAR declares, done plainly. It keeps the trackable sets
 * and settings it is given, detects nothing, and accepts no API key, so it always runs free.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_eu_cyrerix_androidar_CyrerixAR_##name

static jbyte **trackables;
static jsize *trackableSizes;
static int trackableCount;
static jint maximumTracking = 1;
static jboolean markerRecovery, extensibleMarkers, arbiTracking;

static void clear(void) {
    for (int i = 0; i < trackableCount; i++) free(trackables[i]);
    free(trackables);
    free(trackableSizes);
    trackables = NULL;
    trackableSizes = NULL;
    trackableCount = 0;
    maximumTracking = 1;
    markerRecovery = extensibleMarkers = arbiTracking = JNI_FALSE;
}

JNIEXPORT jfloat FN(nGetPluginVersion)(JNIEnv *env, jobject self) { return 1.0f; }

JNIEXPORT jboolean FN(nInit)(JNIEnv *env, jobject self) { clear(); return JNI_TRUE; }

JNIEXPORT void FN(nDeinit)(JNIEnv *env, jobject self) { clear(); }

JNIEXPORT jboolean FN(nAddTrackableSet)(JNIEnv *env, jobject self, jbyteArray data, jint technique) {
    jsize size = data ? (*env)->GetArrayLength(env, data) : 0;
    if (size == 0) return JNI_FALSE;
    trackables = realloc(trackables, (trackableCount + 1) * sizeof *trackables);
    trackableSizes = realloc(trackableSizes, (trackableCount + 1) * sizeof *trackableSizes);
    trackables[trackableCount] = malloc(size);
    (*env)->GetByteArrayRegion(env, data, 0, size, trackables[trackableCount]);
    trackableSizes[trackableCount++] = size;
    return JNI_TRUE;
}

JNIEXPORT void FN(nSetMaximumSimultaneousTracking)(JNIEnv *env, jobject self, jint number) { maximumTracking = number; }

JNIEXPORT jboolean FN(nGetMarkerRecoveryStatus)(JNIEnv *env, jobject self) { return markerRecovery; }

JNIEXPORT void FN(nSetMarkerRecoveryStatus)(JNIEnv *env, jobject self, jboolean status) { markerRecovery = status; }

JNIEXPORT jint FN(nGetNumberOfTrackables)(JNIEnv *env, jobject self) { return trackableCount; }

JNIEXPORT jint FN(nGetNumberOfDetectedTrackables)(JNIEnv *env, jobject self) { return 0; }

/* A perspective projection with a 60 degree vertical field of view, column-major. */
JNIEXPORT jfloatArray FN(nGetProjectionMatrix)(JNIEnv *env, jobject self, jfloat width, jfloat height) {
    const float near = 0.1f, far = 1000.0f, f = 1.0f / tanf(30.0f * 3.14159265f / 180.0f);
    jfloat m[16] = {0};
    m[0] = f * height / width;
    m[5] = f;
    m[10] = (far + near) / (near - far);
    m[11] = -1.0f;
    m[14] = 2.0f * far * near / (near - far);
    jfloatArray out = (*env)->NewFloatArray(env, 16);
    (*env)->SetFloatArrayRegion(env, out, 0, 16, m);
    return out;
}

JNIEXPORT jobject FN(nGetTrackable)(JNIEnv *env, jobject self, jint index) {
    if (index < 0 || index >= trackableCount) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, trackableSizes[index]);
    (*env)->SetByteArrayRegion(env, out, 0, trackableSizes[index], trackables[index]);
    return out;
}

JNIEXPORT void FN(nGet)(JNIEnv *env, jobject self, jfloatArray data, jbyteArray state) {}

JNIEXPORT void FN(nArbiTrackStart)(JNIEnv *env, jobject self, jfloat xy, jfloat xz, jfloat xw,
                                   jfloat yx, jfloat yy, jfloat yz, jfloat yw) {
    arbiTracking = JNI_TRUE;
}

JNIEXPORT void FN(nArbiTrackStop)(JNIEnv *env, jobject self) { arbiTracking = JNI_FALSE; }

JNIEXPORT jboolean FN(nArbiTrackIsTracking)(JNIEnv *env, jobject self) { return arbiTracking; }

JNIEXPORT void FN(nSetApiKey)(JNIEnv *env, jobject self, jstring apiKey, jstring packageName) {}

JNIEXPORT jboolean FN(nIsFree)(JNIEnv *env, jobject self) { return JNI_TRUE; }

JNIEXPORT jboolean FN(nGetExtensibleMarkersStatus)(JNIEnv *env, jobject self) { return extensibleMarkers; }

JNIEXPORT void FN(nSetExtensibleMarkers)(JNIEnv *env, jobject self, jboolean status) { extensibleMarkers = status; }

JNIEXPORT void FN(nProcessFrame)(JNIEnv *env, jobject self, jbyteArray data, jint width, jint height,
                                 jint rotated, jint technique) {}

/* No position is known: arbi position, orientation and floor position are all zeros. */
JNIEXPORT jfloatArray FN(nGetArbi)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z,
                                   jfloat w, jfloat timestamp) {
    return (*env)->NewFloatArray(env, 10);
}

JNIEXPORT void FN(nSetSensedOrientation)(JNIEnv *env, jobject self, jfloatArray orientation) {}

JNIEXPORT void FN(nRenderWatermark)(JNIEnv *env, jobject self, jdouble timeInSeconds) {}

JNIEXPORT void FN(nUpdateWatermarkMatricies)(JNIEnv *env, jobject self, jint orientation) {}
