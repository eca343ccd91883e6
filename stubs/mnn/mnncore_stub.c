/*
 * Stand-in for the native MNN detector library (libmnncore.so), for builds and tests on a machine
 * without MNN or the YOLO model. It is not MNN and runs no network: it implements only the JNI
 * functions that YoloDetector and internal.NativeDetector declare.
 *
 * - nativeCreateInterpreter: a non-zero handle when the model file exists and is not empty, else 0
 *   (the file's contents are not read).
 * - nativeRunInference: finds dark blobs on a light background in the letterboxed RGB buffer
 *   (4-connected pixels darker than DARK_LEVEL, inside the image area only, so the grey 114
 *   padding is ignored), scores each by its contrast against the mean of the light pixels into
 *   0..1, keeps those >= confidenceThreshold, applies NMS at nmsThreshold, maps each box back from
 *   the letterbox to origWidth x origHeight, and returns [x1, y1, x2, y2, confidence, classId = 0]
 *   per box.
 * - nativeLoadModelFromEncrypted: false (nothing is decrypted here).
 * - getMNNVersion: names this stand-in.
 *
 * Built by the Maven build (pom.xml, antrun) with gcc into target/native.
 */
#include <jni.h>
#include <stdlib.h>
#include <sys/stat.h>

#define DARK_LEVEL 100 /* luminance below this makes a pixel part of a blob */
#define MIN_AREA 4     /* smaller blobs are specks, not objects */

typedef struct {
    float x1, y1, x2, y2, conf;
} Box;

static jlong next_handle = 0;

JNIEXPORT jlong JNICALL
Java_com_quavetia_yolomnn_detector_internal_NativeDetector_nativeCreateInterpreter(
        JNIEnv *env, jobject thiz, jstring modelPath) {
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    struct stat st;
    int ok = path != NULL && stat(path, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
    if (path != NULL) (*env)->ReleaseStringUTFChars(env, modelPath, path);
    return ok ? __atomic_add_fetch(&next_handle, 1, __ATOMIC_RELAXED) : 0;
}

JNIEXPORT void JNICALL
Java_com_quavetia_yolomnn_detector_internal_NativeDetector_nativeDestroyInterpreter(
        JNIEnv *env, jobject thiz, jlong handle) {
    /* The handle is only a token: there is nothing to free. */
}

static int by_conf_desc(const void *a, const void *b) {
    float d = ((const Box *) b)->conf - ((const Box *) a)->conf;
    return (d > 0) - (d < 0);
}

static float iou(const Box *a, const Box *b) {
    float w = (a->x2 < b->x2 ? a->x2 : b->x2) - (a->x1 > b->x1 ? a->x1 : b->x1);
    float h = (a->y2 < b->y2 ? a->y2 : b->y2) - (a->y1 > b->y1 ? a->y1 : b->y1);
    if (w <= 0 || h <= 0) return 0;
    float inter = w * h;
    float uni = (a->x2 - a->x1) * (a->y2 - a->y1) + (b->x2 - b->x1) * (b->y2 - b->y1) - inter;
    return uni > 0 ? inter / uni : 0;
}

JNIEXPORT jfloatArray JNICALL
Java_com_quavetia_yolomnn_detector_internal_NativeDetector_nativeRunInference(
        JNIEnv *env, jobject thiz, jlong handle, jbyteArray imageData, jint width, jint height,
        jint origWidth, jint origHeight, jfloat confidenceThreshold, jfloat nmsThreshold) {
    int n = width * height;
    unsigned char *rgb = (unsigned char *) (*env)->GetByteArrayElements(env, imageData, NULL);
    unsigned char *lum = malloc(n);
    int *stack = malloc(sizeof(int) * n);
    int cap = 64, count = 0, kept = 0;
    Box *boxes = malloc(sizeof(Box) * cap);

    /* The image area inside the letterbox, computed as NativeDetector.letterbox does. */
    float sx = (float) width / origWidth, sy = (float) height / origHeight;
    float scale = sx < sy ? sx : sy;
    int sw = (int) (origWidth * scale), sh = (int) (origHeight * scale);
    int xoff = (width - sw) / 2, yoff = (height - sh) / 2;

    double light_sum = 0;
    long light_n = 0;
    for (int i = 0; i < n; i++) {
        int x = i % width, y = i / width;
        int l = (rgb[3 * i] * 299 + rgb[3 * i + 1] * 587 + rgb[3 * i + 2] * 114) / 1000;
        int inside = x >= xoff && x < xoff + sw && y >= yoff && y < yoff + sh;
        lum[i] = (unsigned char) l;
        if (inside && l >= DARK_LEVEL) {
            light_sum += l;
            light_n++;
        }
        /* 255 marks "not a blob pixel"; a dark pixel is never 255. */
        if (!inside || l >= DARK_LEVEL) lum[i] = 255;
    }
    double background = light_n > 0 ? light_sum / light_n : 255;

    for (int i = 0; i < n; i++) {
        if (lum[i] == 255) continue;
        int top = 0, area = 0, minx = width, miny = height, maxx = -1, maxy = -1;
        double sum = 0;
        stack[top++] = i;
        sum += lum[i];
        lum[i] = 255;
        while (top > 0) {
            int p = stack[--top], x = p % width, y = p / width;
            area++;
            if (x < minx) minx = x;
            if (x > maxx) maxx = x;
            if (y < miny) miny = y;
            if (y > maxy) maxy = y;
            int next[4] = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1,
                           y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
            for (int k = 0; k < 4; k++) {
                int q = next[k];
                if (q >= 0 && lum[q] != 255) {
                    sum += lum[q];
                    lum[q] = 255;
                    stack[top++] = q;
                }
            }
        }
        if (area < MIN_AREA) continue;
        float conf = (float) ((background - sum / area) / 255.0);
        if (conf > 1) conf = 1;
        if (conf < confidenceThreshold) continue;
        if (count == cap) boxes = realloc(boxes, sizeof(Box) * (cap *= 2));
        Box b = {(minx - xoff) / scale, (miny - yoff) / scale,
                 (maxx + 1 - xoff) / scale, (maxy + 1 - yoff) / scale, conf};
        if (b.x1 < 0) b.x1 = 0;
        if (b.y1 < 0) b.y1 = 0;
        if (b.x2 > origWidth) b.x2 = origWidth;
        if (b.y2 > origHeight) b.y2 = origHeight;
        boxes[count++] = b;
    }
    (*env)->ReleaseByteArrayElements(env, imageData, (jbyte *) rgb, JNI_ABORT);

    /* NMS: keep boxes in order of confidence unless one already kept overlaps too much. */
    qsort(boxes, count, sizeof(Box), by_conf_desc);
    for (int i = 0; i < count; i++) {
        int keep = 1;
        for (int j = 0; j < kept && keep; j++) keep = iou(&boxes[i], &boxes[j]) <= nmsThreshold;
        if (keep) boxes[kept++] = boxes[i];
    }

    jfloatArray out = (*env)->NewFloatArray(env, kept * 6);
    float *values = malloc(sizeof(float) * (kept * 6 + 1));
    for (int i = 0; i < kept; i++) {
        float row[6] = {boxes[i].x1, boxes[i].y1, boxes[i].x2, boxes[i].y2, boxes[i].conf, 0};
        for (int k = 0; k < 6; k++) values[i * 6 + k] = row[k];
    }
    (*env)->SetFloatArrayRegion(env, out, 0, kept * 6, values);
    free(values);
    free(boxes);
    free(stack);
    free(lum);
    return out;
}

JNIEXPORT jboolean JNICALL
Java_com_quavetia_yolomnn_detector_YoloDetector_nativeLoadModelFromEncrypted(
        JNIEnv *env, jclass clazz, jstring encryptedPath) {
    /* Nothing is decrypted here; initializeSync then loads the file through the plain path. */
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_quavetia_yolomnn_detector_YoloDetector_getMNNVersion(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "mnncore stand-in (no MNN)");
}
