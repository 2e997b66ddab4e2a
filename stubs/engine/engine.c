/*
 * Stand-in for the native drawing engine "libengine.so" (a GL renderer, not rebuilt here).
 * Exports the native methods of com.bribevel.sketches.engine.DrawingRenderer that the app calls,
 * and engine.Thread's.
 * It draws nothing: it keeps the state the app reads back (layers, brush, undo depth, paper
 * colour, wet paint) and calls each listener a call passes at once, on the calling thread.
 * Images it hands out are solid PNGs (paper colour for the canvas, transparent for a layer).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_bribevel_sketches_engine_DrawingRenderer_##name
#define MAX_LAYERS 64
#define MAX_UNDO 256

typedef struct {
    float opacity;
    int mode;
    jboolean hidden, alphaLocked;
} layer_t;

static layer_t layers[MAX_LAYERS] = {{1.f, 0, JNI_FALSE, JNI_FALSE}};
static int layerCount = 1, current = 0;
static const char *undoNames[MAX_UNDO];
static int undoDepth = 0, redoDepth = 0;
static float brushColor[4] = {0.f, 0.f, 0.f, 1.f};
static float brushWidth = 10.f, strokeOpacity = 1.f;
static int brushMode = 0;
static float paper[4] = {1.f, 1.f, 1.f, 1.f};
static const float clear[4] = {0.f, 0.f, 0.f, 0.f};
static jboolean wet = JNI_FALSE;
static jobject undoHandler;

static int valid(int i) { return i >= 0 && i < layerCount; }

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (obj == NULL) return;
    jclass c = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (m == NULL) return;
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, obj, m, ap);
    va_end(ap);
}

static jbyteArray bytes(JNIEnv *env, const void *data, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
    if (a != NULL) (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) data);
    return a;
}

static void stackEvent(JNIEnv *env, const char *method, const char *name) {
    jbyteArray a = bytes(env, name, strlen(name));
    call(env, undoHandler, method, "([B)V", a);
}

static void push(JNIEnv *env, const char *name) {
    if (undoDepth == MAX_UNDO) {
        memmove(undoNames, undoNames + 1, sizeof(undoNames[0]) * (MAX_UNDO - 1));
        undoDepth--;
    }
    undoNames[undoDepth++] = name;
    redoDepth = 0;
    stackEvent(env, "onUndoStackStackEvent", name);
}

/* ---- solid images ---- */

static uint32_t crc(uint32_t c, const uint8_t *p, size_t n) {
    c = ~c;
    while (n--) {
        c ^= *p++;
        for (int k = 0; k < 8; k++) c = (c >> 1) ^ (0xEDB88320u & (0u - (c & 1u)));
    }
    return ~c;
}

static uint8_t *put32(uint8_t *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
    return p + 4;
}

static uint8_t *chunk(uint8_t *p, const char *type, const uint8_t *data, uint32_t n) {
    p = put32(p, n);
    memcpy(p, type, 4);
    if (n) memcpy(p + 4, data, n);
    uint32_t c = crc(0, p, n + 4);
    return put32(p + 4 + n, c);
}

static void fill(uint8_t *px, size_t count, const float *rgba) {
    for (size_t i = 0; i < count; i++)
        for (int k = 0; k < 4; k++) px[i * 4 + k] = (uint8_t) (rgba[k] * 255.f + .5f);
}

/* An RGBA PNG whose zlib stream holds stored (uncompressed) deflate blocks. */
static jbyteArray png(JNIEnv *env, int w, int h, const float *rgba) {
    if (w <= 0) w = 1;
    if (h <= 0) h = 1;
    size_t row = (size_t) w * 4 + 1, rawLen = row * h;
    uint8_t *scan = malloc(rawLen);
    for (int y = 0; y < h; y++) {
        scan[y * row] = 0;
        fill(scan + y * row + 1, (size_t) w, rgba);
    }
    size_t blocks = rawLen / 65535 + 1, zLen = 2 + blocks * 5 + rawLen + 4;
    uint8_t *z = malloc(zLen), *q = z;
    *q++ = 0x78; *q++ = 0x01;
    uint32_t s1 = 1, s2 = 0;
    for (size_t off = 0; off < rawLen || off == 0; ) {
        size_t len = rawLen - off > 65535 ? 65535 : rawLen - off;
        *q++ = off + len == rawLen;
        *q++ = len & 0xff; *q++ = len >> 8; *q++ = ~len & 0xff; *q++ = (~len >> 8) & 0xff;
        memcpy(q, scan + off, len);
        for (size_t i = 0; i < len; i++) { s1 = (s1 + scan[off + i]) % 65521; s2 = (s2 + s1) % 65521; }
        q += len;
        off += len;
        if (len == 0) break;
    }
    q = put32(q, (s2 << 16) | s1);
    zLen = (size_t) (q - z);
    uint8_t ihdr[13];
    put32(ihdr, (uint32_t) w);
    put32(ihdr + 4, (uint32_t) h);
    ihdr[8] = 8; ihdr[9] = 6; ihdr[10] = 0; ihdr[11] = 0; ihdr[12] = 0;
    uint8_t *out = malloc(8 + 25 + 12 + zLen + 12), *p = out;
    memcpy(p, "\x89PNG\r\n\x1a\n", 8);
    p = chunk(p + 8, "IHDR", ihdr, 13);
    p = chunk(p, "IDAT", z, (uint32_t) zLen);
    p = chunk(p, "IEND", NULL, 0);
    jbyteArray a = bytes(env, out, (size_t) (p - out));
    free(out); free(z); free(scan);
    return a;
}

/* ---- surface and frame ---- */

FN(void, OnDrawFrame)(JNIEnv *env, jobject self) {}
FN(void, OnSurfaceCreated)(JNIEnv *env, jobject self, jobject assets) {}
FN(void, OnSurfaceChanged)(JNIEnv *env, jobject self, jint w, jint h, jfloat xs, jfloat ys) {}
FN(void, SetDrawingFrame)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h) {}
FN(void, SetScreenSize)(JNIEnv *env, jobject self, jint w, jint h, jfloat xs, jfloat ys) {}

/* ---- touches: a finished stroke leaves wet paint and one undo step ---- */

static void strokeEnded(JNIEnv *env) {
    wet = JNI_TRUE;
    push(env, "Stroke");
}

FN(void, OnTouchBegan)(JNIEnv *env, jobject self, jfloat x, jfloat y, jlong t) {}
FN(void, OnTouchMoved)(JNIEnv *env, jobject self, jfloat x, jfloat y, jlong t) {}
FN(void, OnTouchEnded)(JNIEnv *env, jobject self, jfloat x, jfloat y, jlong t) { strokeEnded(env); }
FN(void, Tap)(JNIEnv *env, jobject self, jfloat x, jfloat y) {}
FN(void, OnStylusTouchBegan)(JNIEnv *env, jobject self, jfloat x, jfloat y, jlong t, jfloat pressure,
                             jboolean pencil, jfloat altitude, jfloat ax, jfloat ay) {}
FN(void, OnStylusTouchMoved)(JNIEnv *env, jobject self, jfloat x, jfloat y, jlong t, jfloat pressure,
                             jfloat altitude, jfloat ax, jfloat ay) {}
FN(void, OnStylusTouchEnded)(JNIEnv *env, jobject self, jfloat x, jfloat y, jlong t, jfloat pressure,
                             jfloat altitude, jfloat ax, jfloat ay) { strokeEnded(env); }
FN(void, OnOtherTouchBegan)(JNIEnv *env, jobject self, jfloat x, jfloat y, jlong t) {}
FN(void, OnOtherTouchMoved)(JNIEnv *env, jobject self, jfloat x, jfloat y, jlong t) {}
FN(void, OnOtherTouchEnded)(JNIEnv *env, jobject self, jfloat x, jfloat y, jlong t) {}

/* ---- brush ---- */

FN(void, SetBrushColor)(JNIEnv *env, jobject self, jfloat r, jfloat g, jfloat b) {
    brushColor[0] = r; brushColor[1] = g; brushColor[2] = b;
}
FN(void, SetBrushWidth)(JNIEnv *env, jobject self, jfloat width, jboolean notify) { brushWidth = width; }
FN(void, SetBrushAlpha)(JNIEnv *env, jobject self, jfloat alpha) { brushColor[3] = alpha; }
FN(jfloat, GetBrushWidth)(JNIEnv *env, jobject self) { return brushWidth; }
FN(void, SetStrokeOpacity)(JNIEnv *env, jobject self, jfloat opacity) { strokeOpacity = opacity; }
FN(void, SetBrushCompositingMode)(JNIEnv *env, jobject self, jint mode) { brushMode = mode; }
FN(void, LoadPreset)(JNIEnv *env, jobject self, jstring preset, jobject handler) {
    call(env, handler, "onPresetLoaded", "(ZFFFIZ)V", JNI_TRUE, (jdouble) brushColor[3],
         (jdouble) strokeOpacity, (jdouble) brushWidth, brushMode, (jboolean) !wet);
}

/* ---- undo ---- */

FN(void, InitUndoManager)(JNIEnv *env, jobject self) { undoDepth = redoDepth = 0; }
FN(void, Undo)(JNIEnv *env, jobject self) {
    if (undoDepth == 0) return;
    undoDepth--;
    redoDepth++;
    stackEvent(env, "onUndoStackUndoEvent", undoNames[undoDepth]);
}
FN(void, Redo)(JNIEnv *env, jobject self) {
    if (redoDepth == 0) return;
    redoDepth--;
    stackEvent(env, "onUndoStackRedoEvent", undoNames[undoDepth++]);
}
FN(void, OpenUndoGroup)(JNIEnv *env, jobject self) {}
FN(void, CloseUndoGroup)(JNIEnv *env, jobject self) {}
FN(jboolean, CanUndo)(JNIEnv *env, jobject self, jboolean interactions) { return undoDepth > 0; }
FN(jboolean, CanRedo)(JNIEnv *env, jobject self, jboolean interactions) { return redoDepth > 0; }
FN(void, SetUndoStackHandler)(JNIEnv *env, jobject self, jobject handler) {
    if (undoHandler != NULL) (*env)->DeleteGlobalRef(env, undoHandler);
    undoHandler = handler == NULL ? NULL : (*env)->NewGlobalRef(env, handler);
}

/* ---- images ---- */

FN(void, GetPreviewPNG)(JNIEnv *env, jobject self, jobject handler, jint w, jint h, jboolean wetPaint,
                        jboolean checker) {
    call(env, handler, "onPreviewPNGReady", "([B)V", png(env, w, h, paper));
}
FN(void, GetLayerCurrentPNG)(JNIEnv *env, jobject self, jint index, jobject handler, jint w, jint h,
                             jboolean wetPaint) {
    call(env, handler, "onLayerPNGReady", "(I[B)V", index, valid(index) ? png(env, w, h, clear) : NULL);
}
FN(void, SetLayerBasePNG)(JNIEnv *env, jobject self, jint index, jbyteArray file, jobject handler) {
    call(env, handler, "onLayerBasePNGSet", "(I)V", index);
}

/* ---- layers ---- */

FN(jint, NumberOfLayers)(JNIEnv *env, jobject self) { return layerCount; }
FN(void, AddLayer)(JNIEnv *env, jobject self, jint w, jint h, jboolean stack) {
    if (layerCount == MAX_LAYERS) return;
    layers[layerCount] = (layer_t) {1.f, 0, JNI_FALSE, JNI_FALSE};
    current = layerCount++;
    if (stack) push(env, "Add Layer");
}
FN(void, SetLayerIndex)(JNIEnv *env, jobject self, jint index) { if (valid(index)) current = index; }
FN(jint, GetLayerIndex)(JNIEnv *env, jobject self) { return current; }
FN(void, Move)(JNIEnv *env, jobject self, jint index, jint dest) {
    if (!valid(index) || !valid(dest) || index == dest) return;
    layer_t l = layers[index];
    if (index < dest) memmove(layers + index, layers + index + 1, sizeof(layer_t) * (dest - index));
    else memmove(layers + dest + 1, layers + dest, sizeof(layer_t) * (index - dest));
    layers[dest] = l;
    if (current == index) current = dest;
}
FN(jfloat, GetOpacity)(JNIEnv *env, jobject self, jint i) { return valid(i) ? layers[i].opacity : 0.f; }
FN(void, SetOpacity)(JNIEnv *env, jobject self, jint i, jfloat opacity, jboolean stack) {
    if (!valid(i)) return;
    layers[i].opacity = opacity;
    if (stack) push(env, "Opacity");
}
FN(jint, GetCompositingMode)(JNIEnv *env, jobject self, jint i) { return valid(i) ? layers[i].mode : 0; }
FN(void, SetCompositingMode)(JNIEnv *env, jobject self, jint i, jint mode) { if (valid(i)) layers[i].mode = mode; }
FN(jboolean, IsHidden)(JNIEnv *env, jobject self, jint i) { return valid(i) && layers[i].hidden; }
FN(void, SetHidden)(JNIEnv *env, jobject self, jint i, jboolean hidden) { if (valid(i)) layers[i].hidden = hidden; }
FN(void, SetAlphaLocked)(JNIEnv *env, jobject self, jint i, jboolean locked) { if (valid(i)) layers[i].alphaLocked = locked; }
FN(jboolean, IsAlphaLocked)(JNIEnv *env, jobject self, jint i) { return valid(i) && layers[i].alphaLocked; }
static void removeLayer(int i) {
    memmove(layers + i, layers + i + 1, sizeof(layer_t) * (layerCount - i - 1));
    layerCount--;
    if (current >= layerCount) current = layerCount - 1;
}
FN(void, Flip)(JNIEnv *env, jobject self, jint i, jboolean horizontally) { if (valid(i)) push(env, "Flip Layer"); }
FN(jboolean, IsMainLayerWet)(JNIEnv *env, jobject self) { return wet; }
FN(void, DeleteLayer)(JNIEnv *env, jobject self, jint i) {
    if (!valid(i) || layerCount == 1) return;
    removeLayer(i);
    push(env, "Delete Layer");
}
FN(void, EraseLayer)(JNIEnv *env, jobject self, jint i, jboolean stack) { if (valid(i) && stack) push(env, "Erase Layer"); }

/* ---- paper, colour picking ---- */

FN(void, SetPaper)(JNIEnv *env, jobject self, jstring name, jfloatArray color, jstring alphaGrain,
                   jstring colorGrain, jobject handler, jboolean stack) {
    if (color != NULL && (*env)->GetArrayLength(env, color) >= 4) (*env)->GetFloatArrayRegion(env, color, 0, 4, paper);
    call(env, handler, "onPaperSet", "()V");
    if (stack) push(env, "Paper");
}
FN(void, GetColorAtPoint)(JNIEnv *env, jobject self, jfloat x, jfloat y, jobject handler) {
    jfloatArray c = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, c, 0, 4, paper);
    call(env, handler, "onColorReady", "([F)V", c);
}

/* ---- engine.Thread: runs a native callback with its context ---- */

JNIEXPORT void JNICALL Java_com_bribevel_sketches_engine_Thread_Call(JNIEnv *env, jobject self, jlong callback,
                                                                     jlong context) {
    if (callback != 0) ((void (*)(void *)) (intptr_t) callback)((void *) (intptr_t) context);
}
