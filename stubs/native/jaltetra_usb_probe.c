/*
 * Stand-in for the jaltetra_usb_probe native library, which drives a USB UVC camera on a phone.
 * These machines have no camera, so this library synthesizes one: the "device node" is the file
 * whose descriptor the app passes in as systemFd. Each press of the camera's button is one byte
 * appended to that file, and removing the file is an unplug. A preview session streams frames at
 * the chosen profile's size and rate on its own thread; each frame is a moving colour pattern with
 * the frame number drawn on it, changed by the four UVC controls. Captures encode those frames as
 * JPEG with libjpeg, a recording writes them as Motion-JPEG with the watermark composited, and the
 * reports use the text formats that the Kotlin parsers read. Only the JNI entry points that
 * CameraNativeService and LocalUsbNativeBackend call are implemented.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include <jpeglib.h>

#define FORMAT_YUYV 1
#define FORMAT_MJPEG 2
#define MAX_SESSIONS 64
#define TEXT_SIZE 2048
#define RESTORATION_MAX_WIDTH 640
#define RESTORATION_MAX_HEIGHT 480
#define PROBE_WAIT_LIMIT_MS 30000

typedef struct {
    int pixel_format;
    const char *name;
    int width;
    int height;
    int fps;
} Profile;

/* The first profile is the one a start with all zeros picks. */
static const Profile PROFILES[] = {
    {FORMAT_MJPEG, "MJPEG", 640, 480, 30},
    {FORMAT_MJPEG, "MJPEG", 1280, 960, 30},
    {FORMAT_MJPEG, "MJPEG", 320, 240, 30},
    {FORMAT_YUYV, "YUYV", 640, 480, 30},
    {FORMAT_YUYV, "YUYV", 320, 240, 30},
};
#define PROFILE_COUNT ((int) (sizeof(PROFILES) / sizeof(PROFILES[0])))

typedef struct {
    int id;
    const char *key;
    int minimum;
    int maximum;
    int step;
    int default_value;
} ControlSpec;

/* UVC processing unit selectors: brightness 2, contrast 3, saturation 7, sharpness 8. */
static const ControlSpec CONTROLS[] = {
    {2, "brightness", -64, 64, 1, 0},
    {3, "contrast", 0, 100, 1, 50},
    {7, "saturation", 0, 100, 1, 50},
    {8, "sharpness", 0, 7, 1, 3},
};
#define CONTROL_COUNT ((int) (sizeof(CONTROLS) / sizeof(CONTROLS[0])))

typedef struct {
    int fd;
    Profile profile;
    int controls[CONTROL_COUNT];
    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t frame_ready;
    int running;
    int disconnected;
    long frame_number;
    long transfer_callbacks;
    long recent_frames[64];
    int recent_count;
    jobject surface;
    /* Restoration (preview enhancement): 0 off, 1 on, 2 auto-disabled. */
    int restoration;
    long restored;
    long restoration_failures;
    double restoration_total_ms;
    double restoration_max_ms;
    int slow_restorations;
    /* Recording. */
    int recording_fd;
    long recorded_frames;
    long recorded_bytes;
    char recording_error[256];
    unsigned char *watermark;
    int watermark_width;
    int watermark_height;
    int watermark_position;
} Session;

static Session *sessions[MAX_SESSIONS];
static pthread_mutex_t sessions_lock = PTHREAD_MUTEX_INITIALIZER;

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static void throw_java(JNIEnv *env, const char *type, const char *message) {
    jclass cls = (*env)->FindClass(env, type);
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

static jstring text(JNIEnv *env, const char *value) {
    return (*env)->NewStringUTF(env, value);
}

/* A node whose last link is gone, or a descriptor that no longer answers, is an unplugged camera. */
static int node_removed(int fd) {
    struct stat st;
    return fstat(fd, &st) != 0 || st.st_nlink == 0;
}

static Session *session_for(JNIEnv *env, jlong handle) {
    Session *session = NULL;
    pthread_mutex_lock(&sessions_lock);
    if (handle > 0 && handle <= MAX_SESSIONS) session = sessions[handle - 1];
    pthread_mutex_unlock(&sessions_lock);
    if (session == NULL) throw_java(env, "java/lang/IllegalStateException", "preview session is unavailable");
    return session;
}

static int control_value(const Session *session, int id) {
    for (int i = 0; i < CONTROL_COUNT; i++) {
        if (CONTROLS[i].id == id) return session->controls[i];
    }
    return 0;
}

/* 3x5 digits, one row a nibble, for the frame number drawn on every frame. */
static const unsigned char DIGITS[10][5] = {
    {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
    {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
};

static unsigned char clamp8(int value) {
    return (unsigned char) (value < 0 ? 0 : value > 255 ? 255 : value);
}

/* Renders frame `number` of the session's profile as RGB24 into rgb. */
static void render_frame(const Session *session, long number, unsigned char *rgb) {
    int width = session->profile.width, height = session->profile.height;
    int brightness = control_value(session, 2);
    int contrast = control_value(session, 3);
    int saturation = control_value(session, 7);
    int sharpness = control_value(session, 8);
    int bar = (int) ((number * 8) % width);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int r = (x * 255 / width + (int) number * 3) & 255;
            int g = (y * 255 / height + (int) number * 2) & 255;
            int b = ((x + y) * 255 / (width + height) + (int) number) & 255;
            if (x >= bar && x < bar + width / 16) r = g = b = 235;
            /* Sharpness sets how hard the fine stripe texture stands out. */
            int stripe = ((x / 2 + y / 2) & 1) ? sharpness * 3 : -sharpness * 3;
            int values[3] = {r + stripe, g + stripe, b + stripe};
            int gray = (values[0] * 30 + values[1] * 59 + values[2] * 11) / 100;
            for (int c = 0; c < 3; c++) {
                int v = gray + (values[c] - gray) * saturation / 50;
                v = 128 + (v - 128) * contrast / 50 + brightness;
                rgb[(y * width + x) * 3 + c] = clamp8(v);
            }
        }
    }
    /* The frame number, black on white, in the top-left corner. */
    char digits[24];
    snprintf(digits, sizeof(digits), "%ld", number);
    int scale = width / 80 > 1 ? width / 80 : 1;
    int length = (int) strlen(digits);
    for (int y = 0; y < 7 * scale && y < height; y++) {
        for (int x = 0; x < (length * 4 + 1) * scale && x < width; x++) {
            unsigned char *px = rgb + (y * width + x) * 3;
            px[0] = px[1] = px[2] = 255;
        }
    }
    for (int i = 0; i < length; i++) {
        const unsigned char *glyph = DIGITS[digits[i] - '0'];
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 3; col++) {
                if (!(glyph[row] & (4 >> col))) continue;
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) {
                        int x = (1 + i * 4 + col) * scale + dx, y = (1 + row) * scale + dy;
                        if (x >= width || y >= height) continue;
                        unsigned char *px = rgb + (y * width + x) * 3;
                        px[0] = px[1] = px[2] = 0;
                    }
                }
            }
        }
    }
}

/* Preview enhancement: a 3x3 box filter that evens out sensor noise. */
static void restore_frame(const unsigned char *in, unsigned char *out, int width, int height) {
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            for (int c = 0; c < 3; c++) {
                int sum = 0, count = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int sx = x + dx, sy = y + dy;
                        if (sx < 0 || sy < 0 || sx >= width || sy >= height) continue;
                        sum += in[(sy * width + sx) * 3 + c];
                        count++;
                    }
                }
                out[(y * width + x) * 3 + c] = (unsigned char) (sum / count);
            }
        }
    }
}

/* Encodes RGB24 as JPEG; the caller frees *out. */
static unsigned long encode_jpeg(const unsigned char *rgb, int width, int height, int quality, unsigned char **out) {
    struct jpeg_compress_struct cinfo;
    struct jpeg_error_mgr jerr;
    unsigned long size = 0;
    *out = NULL;
    cinfo.err = jpeg_std_error(&jerr);
    jpeg_create_compress(&cinfo);
    jpeg_mem_dest(&cinfo, out, &size);
    cinfo.image_width = (JDIMENSION) width;
    cinfo.image_height = (JDIMENSION) height;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_RGB;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, quality < 1 ? 1 : quality > 100 ? 100 : quality, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    while (cinfo.next_scanline < cinfo.image_height) {
        JSAMPROW row = (JSAMPROW) (rgb + cinfo.next_scanline * (size_t) width * 3);
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    return size;
}

/* Nearest-neighbour scaling, used when an interpolation algorithm asks for another output size. */
static unsigned char *scaled(const unsigned char *rgb, int width, int height, int out_width, int out_height) {
    unsigned char *out = malloc((size_t) out_width * out_height * 3);
    for (int y = 0; y < out_height; y++) {
        for (int x = 0; x < out_width; x++) {
            memcpy(out + (y * out_width + x) * 3, rgb + ((y * height / out_height) * width + x * width / out_width) * 3, 3);
        }
    }
    return out;
}

static void composite_watermark(const Session *session, unsigned char *rgb) {
    int width = session->profile.width, height = session->profile.height;
    int ww = session->watermark_width, wh = session->watermark_height;
    if (session->watermark == NULL || ww <= 0 || wh <= 0) return;
    int margin = (width < height ? width : height) * 3 / 100;
    int left = (session->watermark_position == 1 || session->watermark_position == 3) ? width - ww - margin : margin;
    int top = session->watermark_position >= 2 ? height - wh - margin : margin;
    for (int y = 0; y < wh; y++) {
        for (int x = 0; x < ww; x++) {
            int fx = left + x, fy = top + y;
            if (fx < 0 || fy < 0 || fx >= width || fy >= height) continue;
            const unsigned char *src = session->watermark + (y * ww + x) * 4;
            unsigned char *dst = rgb + (fy * width + fx) * 3;
            for (int c = 0; c < 3; c++) dst[c] = (unsigned char) ((src[c] * src[3] + dst[c] * (255 - src[3])) / 255);
        }
    }
}

static void write_recording_frame(Session *session, const unsigned char *frame) {
    size_t bytes = (size_t) session->profile.width * session->profile.height * 3;
    unsigned char *rgb = malloc(bytes);
    memcpy(rgb, frame, bytes);
    composite_watermark(session, rgb);
    unsigned char *jpeg = NULL;
    unsigned long size = encode_jpeg(rgb, session->profile.width, session->profile.height, 80, &jpeg);
    free(rgb);
    size_t written = 0;
    while (written < size) {
        ssize_t n = write(session->recording_fd, jpeg + written, size - written);
        if (n <= 0) {
            snprintf(session->recording_error, sizeof(session->recording_error), "write failed: %s", strerror(errno));
            break;
        }
        written += (size_t) n;
    }
    free(jpeg);
    session->recorded_frames++;
    session->recorded_bytes += (long) written;
}

static void *stream_loop(void *arg) {
    Session *session = arg;
    long interval = 1000L / session->profile.fps;
    size_t bytes = (size_t) session->profile.width * session->profile.height * 3;
    unsigned char *frame = malloc(bytes), *restored = malloc(bytes);
    pthread_mutex_lock(&session->lock);
    while (session->running) {
        pthread_mutex_unlock(&session->lock);
        struct timespec pause = {0, interval * 1000000L};
        nanosleep(&pause, NULL);
        pthread_mutex_lock(&session->lock);
        if (!session->running) break;
        if (node_removed(session->fd)) {
            session->disconnected = 1;
            continue;
        }
        session->frame_number++;
        /* A UVC frame arrives in several isochronous transfers. */
        session->transfer_callbacks += 8;
        session->recent_frames[session->recent_count++ % 64] = now_ms();
        int recording = session->recording_fd >= 0 && session->recording_error[0] == 0;
        if (recording || session->restoration == 1) {
            render_frame(session, session->frame_number, frame);
            if (session->restoration == 1) {
                long started = now_ms();
                restore_frame(frame, restored, session->profile.width, session->profile.height);
                double elapsed = (double) (now_ms() - started);
                session->restored++;
                session->restoration_total_ms += elapsed;
                if (elapsed > session->restoration_max_ms) session->restoration_max_ms = elapsed;
                /* A phone that cannot keep up for a second of frames falls back to the raw stream. */
                session->slow_restorations = elapsed > interval ? session->slow_restorations + 1 : 0;
                if (session->slow_restorations >= session->profile.fps) session->restoration = 2;
                memcpy(frame, restored, bytes);
            }
            if (recording) write_recording_frame(session, frame);
        }
        pthread_cond_broadcast(&session->frame_ready);
    }
    pthread_mutex_unlock(&session->lock);
    free(frame);
    free(restored);
    return NULL;
}

/* Waits, with the lock held, for a frame newer than `after`; returns its number or -1 on timeout. */
static long wait_frame(Session *session, long after, long timeout_ms) {
    long deadline = now_ms() + (timeout_ms > 0 ? timeout_ms : 1);
    while (session->frame_number <= after && session->running) {
        long left = deadline - now_ms();
        if (left <= 0) return -1;
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += left / 1000;
        until.tv_nsec += (left % 1000) * 1000000L;
        if (until.tv_nsec >= 1000000000L) {
            until.tv_sec++;
            until.tv_nsec -= 1000000000L;
        }
        pthread_cond_timedwait(&session->frame_ready, &session->lock, &until);
    }
    return session->frame_number > after ? session->frame_number : -1;
}

static jbyteArray byte_array(JNIEnv *env, const unsigned char *data, size_t size) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) size);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) size, (const jbyte *) data);
    return array;
}

static void controls_text(const Session *session, char *out, size_t size) {
    out[0] = 0;
    for (int i = 0; i < CONTROL_COUNT; i++) {
        const ControlSpec *c = &CONTROLS[i];
        size_t used = strlen(out);
        snprintf(out + used, size - used, "%d\t%s\t%d\t%d\t%d\t%d\t%d\n", c->id, c->key, c->minimum, c->maximum,
                 c->step, c->default_value, session->controls[i]);
    }
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_jaltetra_app_usb_NativeUsbProbe_##name

JNI(jstring, version)(JNIEnv *env, jobject self) {
    return text(env, "jaltetra_usb_probe stand-in 1.0 (synthetic UVC camera)");
}

JNI(jstring, probe)(JNIEnv *env, jobject self, jint fd, jboolean wait_for_disconnect) {
    char report[TEXT_SIZE];
    struct stat st;
    if (fstat(fd, &st) != 0) {
        throw_java(env, "java/io/IOException", "USB device descriptor is not open");
        return NULL;
    }
    if (!wait_for_disconnect) {
        snprintf(report, sizeof(report), "UVC stand-in camera · profiles %d · controls %d · button presses %ld",
                 PROFILE_COUNT, CONTROL_COUNT, (long) st.st_size);
        return text(env, report);
    }
    /* Streams the first profile until the node is removed, then says what arrived. */
    const Profile *profile = &PROFILES[0];
    long started = now_ms(), frames = 0, callbacks = 0;
    while (!node_removed(fd)) {
        if (now_ms() - started > PROBE_WAIT_LIMIT_MS) {
            throw_java(env, "java/io/IOException", "Timed out waiting for the camera to be unplugged");
            return NULL;
        }
        struct timespec pause = {0, (1000L / profile->fps) * 1000000L};
        nanosleep(&pause, NULL);
        frames++;
        callbacks += 8;
    }
    snprintf(report, sizeof(report),
             "%s %dx%d@%d · transfer callbacks %ld · frames %ld · bytes %ld · device node removed after %ld ms",
             profile->name, profile->width, profile->height, profile->fps, callbacks, frames,
             frames * profile->width * profile->height * 2, now_ms() - started);
    return text(env, report);
}

JNI(jlong, startPreview)(JNIEnv *env, jobject self, jint fd, jint pixel_format, jint width, jint height, jint fps) {
    if (node_removed(fd)) {
        throw_java(env, "java/io/IOException", "LIBUSB_ERROR_NO_DEVICE: camera disconnected");
        return 0;
    }
    const Profile *chosen = NULL;
    for (int i = 0; i < PROFILE_COUNT; i++) {
        const Profile *p = &PROFILES[i];
        if ((pixel_format == 0 && width == 0 && height == 0 && fps == 0) ||
            (p->pixel_format == pixel_format && p->width == width && p->height == height && p->fps == fps)) {
            chosen = p;
            break;
        }
    }
    if (chosen == NULL) {
        throw_java(env, "java/lang/IllegalArgumentException", "the camera offers no such stream profile");
        return 0;
    }
    Session *session = calloc(1, sizeof(Session));
    /* The session keeps its own descriptor of the node, whoever closes the one passed in. */
    session->fd = dup(fd);
    session->profile = *chosen;
    session->recording_fd = -1;
    for (int i = 0; i < CONTROL_COUNT; i++) session->controls[i] = CONTROLS[i].default_value;
    pthread_mutex_init(&session->lock, NULL);
    pthread_cond_init(&session->frame_ready, NULL);
    session->running = 1;
    jlong handle = 0;
    pthread_mutex_lock(&sessions_lock);
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i] == NULL) {
            sessions[i] = session;
            handle = i + 1;
            break;
        }
    }
    pthread_mutex_unlock(&sessions_lock);
    if (handle == 0) {
        close(session->fd);
        free(session);
        throw_java(env, "java/lang/IllegalStateException", "LIBUSB_ERROR_BUSY: too many preview sessions");
        return 0;
    }
    pthread_create(&session->thread, NULL, stream_loop, session);
    return handle;
}

JNI(jstring, previewProfiles)(JNIEnv *env, jobject self, jlong handle) {
    if (session_for(env, handle) == NULL) return NULL;
    char out[TEXT_SIZE] = "";
    for (int i = 0; i < PROFILE_COUNT; i++) {
        size_t used = strlen(out);
        snprintf(out + used, sizeof(out) - used, "%d\t%s\t%d\t%d\t%d\n", PROFILES[i].pixel_format, PROFILES[i].name,
                 PROFILES[i].width, PROFILES[i].height, PROFILES[i].fps);
    }
    return text(env, out);
}

/* There is no screen to draw on here: the surface is only held, as a renderer would hold it. */
JNI(void, setPreviewSurface)(JNIEnv *env, jobject self, jlong handle, jobject surface) {
    Session *session = session_for(env, handle);
    if (session == NULL) return;
    pthread_mutex_lock(&session->lock);
    if (session->surface != NULL) (*env)->DeleteGlobalRef(env, session->surface);
    session->surface = surface != NULL ? (*env)->NewGlobalRef(env, surface) : NULL;
    pthread_mutex_unlock(&session->lock);
}

JNI(jstring, setPreviewRestorationEnabled)(JNIEnv *env, jobject self, jlong handle, jboolean enabled) {
    Session *session = session_for(env, handle);
    if (session == NULL) return NULL;
    if (enabled && (session->profile.width > RESTORATION_MAX_WIDTH || session->profile.height > RESTORATION_MAX_HEIGHT)) {
        throw_java(env, "java/lang/IllegalStateException", "restoration supports 640x480 and below");
        return NULL;
    }
    pthread_mutex_lock(&session->lock);
    session->restoration = enabled ? 1 : 0;
    session->slow_restorations = 0;
    pthread_mutex_unlock(&session->lock);
    return text(env, enabled ? "restoration on" : "restoration off");
}

/* Takes the next frame as RGB24 at the session's size; the caller frees it. NULL after a timeout. */
static unsigned char *next_frame(JNIEnv *env, Session *session, long after, long timeout_ms, long *number) {
    pthread_mutex_lock(&session->lock);
    long frame = wait_frame(session, after, timeout_ms);
    pthread_mutex_unlock(&session->lock);
    if (frame < 0) {
        throw_java(env, "java/lang/IllegalStateException", "Timed out waiting for a complete frame");
        return NULL;
    }
    unsigned char *rgb = malloc((size_t) session->profile.width * session->profile.height * 3);
    render_frame(session, frame, rgb);
    if (number != NULL) *number = frame;
    return rgb;
}

static jbyteArray jpeg_array(JNIEnv *env, const Session *session, const unsigned char *rgb, int quality, int algorithm,
                             int out_width, int out_height) {
    int width = session->profile.width, height = session->profile.height;
    unsigned char *resized = NULL;
    if (algorithm != 0 && out_width > 0 && out_height > 0) {
        resized = scaled(rgb, width, height, out_width, out_height);
        rgb = resized;
        width = out_width;
        height = out_height;
    }
    unsigned char *jpeg = NULL;
    unsigned long size = encode_jpeg(rgb, width, height, quality, &jpeg);
    jbyteArray result = byte_array(env, jpeg, size);
    free(jpeg);
    free(resized);
    return result;
}

JNI(jbyteArray, capturePreviewJpeg)(JNIEnv *env, jobject self, jlong handle, jint quality, jint timeout_ms,
                                    jint algorithm, jint out_width, jint out_height) {
    Session *session = session_for(env, handle);
    if (session == NULL) return NULL;
    pthread_mutex_lock(&session->lock);
    long current = session->frame_number;
    pthread_mutex_unlock(&session->lock);
    unsigned char *rgb = next_frame(env, session, current, timeout_ms, NULL);
    if (rgb == NULL) return NULL;
    jbyteArray result = jpeg_array(env, session, rgb, quality, algorithm, out_width, out_height);
    free(rgb);
    return result;
}

JNI(jobjectArray, captureAiPhotoStackJpeg)(JNIEnv *env, jobject self, jlong handle, jint quality, jint frame_count,
                                           jint mode, jint timeout_ms, jint algorithm, jint out_width, jint out_height) {
    Session *session = session_for(env, handle);
    if (session == NULL) return NULL;
    int width = session->profile.width, height = session->profile.height;
    size_t pixels = (size_t) width * height * 3;
    long started = now_ms();
    unsigned int *sum = calloc(pixels, sizeof(unsigned int));
    unsigned char *reference = NULL;
    pthread_mutex_lock(&session->lock);
    long last = session->frame_number;
    pthread_mutex_unlock(&session->lock);
    int captured = 0;
    for (; captured < (frame_count > 0 ? frame_count : 1); captured++) {
        long left = timeout_ms - (now_ms() - started);
        unsigned char *rgb = next_frame(env, session, last, left, &last);
        if (rgb == NULL) {
            free(sum);
            free(reference);
            return NULL;
        }
        for (size_t i = 0; i < pixels; i++) sum[i] += rgb[i];
        if (reference == NULL) reference = rgb; else free(rgb);
    }
    unsigned char *fused = malloc(pixels);
    for (size_t i = 0; i < pixels; i++) fused[i] = (unsigned char) (sum[i] / (unsigned int) captured);
    free(sum);
    jbyteArray fused_jpeg = jpeg_array(env, session, fused, quality, algorithm, out_width, out_height);
    jbyteArray reference_jpeg = jpeg_array(env, session, reference, quality, algorithm, out_width, out_height);
    free(fused);
    free(reference);
    char report[TEXT_SIZE];
    int report_width = algorithm != 0 && out_width > 0 ? out_width : width;
    int report_height = algorithm != 0 && out_height > 0 ? out_height : height;
    snprintf(report, sizeof(report), "AI Precision Stack %s · total ms %ld · fallback reason none · captured %d · output %dx%d",
             mode == 2 ? "Pro+" : "Pro", now_ms() - started, captured, report_width, report_height);
    jobjectArray result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "[B"), NULL);
    (*env)->SetObjectArrayElement(env, result, 0, fused_jpeg);
    (*env)->SetObjectArrayElement(env, result, 1, reference_jpeg);
    (*env)->SetObjectArrayElement(env, result, 2, byte_array(env, (const unsigned char *) report, strlen(report)));
    return result;
}

/* The source frame as the camera sends it, the working RGB frame, the restored frame and a report. */
JNI(jobjectArray, capturePreviewRestorationPair)(JNIEnv *env, jobject self, jlong handle, jint timeout_ms) {
    Session *session = session_for(env, handle);
    if (session == NULL) return NULL;
    int width = session->profile.width, height = session->profile.height;
    pthread_mutex_lock(&session->lock);
    long current = session->frame_number;
    pthread_mutex_unlock(&session->lock);
    unsigned char *rgb = next_frame(env, session, current, timeout_ms, NULL);
    if (rgb == NULL) return NULL;
    size_t pixels = (size_t) width * height * 3;
    unsigned char *restored = malloc(pixels);
    restore_frame(rgb, restored, width, height);
    jbyteArray source;
    if (session->profile.pixel_format == FORMAT_MJPEG) {
        unsigned char *jpeg = NULL;
        unsigned long size = encode_jpeg(rgb, width, height, 90, &jpeg);
        source = byte_array(env, jpeg, size);
        free(jpeg);
    } else {
        /* YUYV: two pixels share one U and one V sample. */
        unsigned char *yuyv = malloc((size_t) width * height * 2);
        for (size_t i = 0; i + 1 < (size_t) width * height; i += 2) {
            const unsigned char *a = rgb + i * 3, *b = a + 3;
            int y0 = (77 * a[0] + 150 * a[1] + 29 * a[2]) >> 8, y1 = (77 * b[0] + 150 * b[1] + 29 * b[2]) >> 8;
            int u = ((-43 * a[0] - 85 * a[1] + 128 * a[2]) >> 8) + 128, v = ((128 * a[0] - 107 * a[1] - 21 * a[2]) >> 8) + 128;
            unsigned char *out = yuyv + i * 2;
            out[0] = clamp8(y0);
            out[1] = clamp8(u);
            out[2] = clamp8(y1);
            out[3] = clamp8(v);
        }
        source = byte_array(env, yuyv, (size_t) width * height * 2);
        free(yuyv);
    }
    char report[TEXT_SIZE];
    snprintf(report, sizeof(report), "source_format=%s\nworking_format=RGB\nwidth=%d\nheight=%d\n",
             session->profile.name, width, height);
    jobjectArray result = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "[B"), NULL);
    (*env)->SetObjectArrayElement(env, result, 0, source);
    (*env)->SetObjectArrayElement(env, result, 1, byte_array(env, rgb, pixels));
    (*env)->SetObjectArrayElement(env, result, 2, byte_array(env, restored, pixels));
    (*env)->SetObjectArrayElement(env, result, 3, byte_array(env, (const unsigned char *) report, strlen(report)));
    free(rgb);
    free(restored);
    return result;
}

static void set_watermark(JNIEnv *env, Session *session, jbyteArray rgba, jint width, jint height, jint position) {
    free(session->watermark);
    session->watermark = NULL;
    session->watermark_width = session->watermark_height = 0;
    jsize length = rgba != NULL ? (*env)->GetArrayLength(env, rgba) : 0;
    if (length > 0 && length >= width * height * 4) {
        session->watermark = malloc((size_t) length);
        (*env)->GetByteArrayRegion(env, rgba, 0, length, (jbyte *) session->watermark);
        session->watermark_width = width;
        session->watermark_height = height;
    }
    session->watermark_position = position;
}

JNI(jstring, startPreviewRecording)(JNIEnv *env, jobject self, jlong handle, jint output_fd, jstring codec_name,
                                    jint color_format, jint bit_rate, jint algorithm, jint out_width, jint out_height,
                                    jint temporal_algorithm, jbyteArray watermark, jint watermark_width,
                                    jint watermark_height, jint watermark_position) {
    Session *session = session_for(env, handle);
    if (session == NULL) return NULL;
    pthread_mutex_lock(&session->lock);
    if (session->recording_fd >= 0) {
        pthread_mutex_unlock(&session->lock);
        throw_java(env, "java/lang/IllegalStateException", "preview recording is already active");
        return NULL;
    }
    /* The caller may close its descriptor once this returns, so the recording keeps its own. */
    int fd = dup(output_fd);
    if (fd < 0) {
        pthread_mutex_unlock(&session->lock);
        throw_java(env, "java/io/IOException", "unable to open the video output");
        return NULL;
    }
    session->recording_fd = fd;
    session->recorded_frames = session->recorded_bytes = 0;
    session->recording_error[0] = 0;
    set_watermark(env, session, watermark, watermark_width, watermark_height, watermark_position);
    pthread_mutex_unlock(&session->lock);
    const char *codec = (*env)->GetStringUTFChars(env, codec_name, NULL);
    char report[TEXT_SIZE];
    snprintf(report, sizeof(report), "recording started · encoder %s · Motion-JPEG %dx%d@%d · bit rate %d", codec,
             session->profile.width, session->profile.height, session->profile.fps, bit_rate);
    (*env)->ReleaseStringUTFChars(env, codec_name, codec);
    return text(env, report);
}

JNI(jstring, updatePreviewRecordingWatermark)(JNIEnv *env, jobject self, jlong handle, jbyteArray rgba, jint width,
                                              jint height, jint position) {
    Session *session = session_for(env, handle);
    if (session == NULL) return NULL;
    pthread_mutex_lock(&session->lock);
    set_watermark(env, session, rgba, width, height, position);
    pthread_mutex_unlock(&session->lock);
    return text(env, "watermark updated");
}

static void recording_text(const Session *session, char *out, size_t size) {
    snprintf(out, size, "recording MJPEG %dx%d@%d · frames %ld · bytes %ld", session->profile.width,
             session->profile.height, session->profile.fps, session->recorded_frames, session->recorded_bytes);
    if (session->recording_error[0]) {
        size_t used = strlen(out);
        snprintf(out + used, size - used, " · error %s", session->recording_error);
    }
}

JNI(jstring, previewRecordingReport)(JNIEnv *env, jobject self, jlong handle) {
    Session *session = session_for(env, handle);
    if (session == NULL) return NULL;
    char report[TEXT_SIZE];
    pthread_mutex_lock(&session->lock);
    recording_text(session, report, sizeof(report));
    pthread_mutex_unlock(&session->lock);
    return text(env, report);
}

JNI(jstring, stopPreviewRecording)(JNIEnv *env, jobject self, jlong handle) {
    Session *session = session_for(env, handle);
    if (session == NULL) return NULL;
    char report[TEXT_SIZE];
    pthread_mutex_lock(&session->lock);
    if (session->recording_fd < 0) {
        pthread_mutex_unlock(&session->lock);
        throw_java(env, "java/lang/IllegalStateException", "no preview recording is active");
        return NULL;
    }
    close(session->recording_fd);
    session->recording_fd = -1;
    recording_text(session, report, sizeof(report));
    int failed = session->recording_error[0] != 0;
    pthread_mutex_unlock(&session->lock);
    if (failed) {
        throw_java(env, "java/io/IOException", report);
        return NULL;
    }
    return text(env, report);
}

JNI(jstring, previewControls)(JNIEnv *env, jobject self, jlong handle) {
    Session *session = session_for(env, handle);
    if (session == NULL) return NULL;
    char out[TEXT_SIZE];
    pthread_mutex_lock(&session->lock);
    controls_text(session, out, sizeof(out));
    pthread_mutex_unlock(&session->lock);
    return text(env, out);
}

JNI(jstring, setPreviewControl)(JNIEnv *env, jobject self, jlong handle, jint id, jint value) {
    Session *session = session_for(env, handle);
    if (session == NULL) return NULL;
    char out[TEXT_SIZE];
    pthread_mutex_lock(&session->lock);
    int index = -1;
    for (int i = 0; i < CONTROL_COUNT; i++) if (CONTROLS[i].id == id) index = i;
    if (index < 0 || value < CONTROLS[index].minimum || value > CONTROLS[index].maximum) {
        pthread_mutex_unlock(&session->lock);
        throw_java(env, "java/lang/IllegalArgumentException", "UVC SET_CUR rejected: control or value out of range");
        return NULL;
    }
    session->controls[index] = value;
    controls_text(session, out, sizeof(out));
    pthread_mutex_unlock(&session->lock);
    return text(env, out);
}

JNI(jstring, previewReport)(JNIEnv *env, jobject self, jlong handle) {
    Session *session = session_for(env, handle);
    if (session == NULL) return NULL;
    char report[TEXT_SIZE];
    pthread_mutex_lock(&session->lock);
    snprintf(report, sizeof(report), "%s %dx%d@%d · transfer callbacks %ld · frames %ld · restoration %s",
             session->profile.name, session->profile.width, session->profile.height, session->profile.fps,
             session->transfer_callbacks, session->frame_number,
             session->restoration == 1 ? "on" : session->restoration == 2 ? "auto-disabled" : "off");
    if (session->restoration == 1) {
        size_t used = strlen(report);
        snprintf(report + used, sizeof(report) - used,
                 " · restored %ld · restoration failures %ld · restoration avg/max ms %.1f/%.1f", session->restored,
                 session->restoration_failures,
                 session->restored > 0 ? session->restoration_total_ms / (double) session->restored : 0.0,
                 session->restoration_max_ms);
    }
    if (session->disconnected) {
        size_t used = strlen(report);
        snprintf(report + used, sizeof(report) - used, " · device disconnected");
    }
    pthread_mutex_unlock(&session->lock);
    return text(env, report);
}

/* Frames that arrived in the last second. */
JNI(jdouble, previewActualFps)(JNIEnv *env, jobject self, jlong handle) {
    Session *session = session_for(env, handle);
    if (session == NULL) return 0;
    long now = now_ms();
    int count = 0;
    pthread_mutex_lock(&session->lock);
    int stored = session->recent_count < 64 ? session->recent_count : 64;
    for (int i = 0; i < stored; i++) if (now - session->recent_frames[i] <= 1000) count++;
    pthread_mutex_unlock(&session->lock);
    return (jdouble) count;
}

JNI(jboolean, previewHardwareTriggerEnabled)(JNIEnv *env, jobject self, jlong handle) {
    return session_for(env, handle) != NULL ? JNI_TRUE : JNI_FALSE;
}

/* Every byte the host appended to the device node is one press of the camera's button. */
JNI(jlong, previewHardwareTriggerSequence)(JNIEnv *env, jobject self, jlong handle) {
    Session *session = session_for(env, handle);
    if (session == NULL) return 0;
    struct stat st;
    if (fstat(session->fd, &st) != 0) {
        throw_java(env, "java/io/IOException", "USB device descriptor is not open");
        return 0;
    }
    return (jlong) st.st_size;
}

JNI(jstring, stopPreview)(JNIEnv *env, jobject self, jlong handle) {
    Session *session = session_for(env, handle);
    if (session == NULL) return NULL;
    pthread_mutex_lock(&sessions_lock);
    sessions[handle - 1] = NULL;
    pthread_mutex_unlock(&sessions_lock);
    pthread_mutex_lock(&session->lock);
    session->running = 0;
    pthread_cond_broadcast(&session->frame_ready);
    pthread_mutex_unlock(&session->lock);
    pthread_join(session->thread, NULL);
    char report[TEXT_SIZE];
    snprintf(report, sizeof(report), "preview stopped · frames %ld", session->frame_number);
    if (session->recording_fd >= 0) close(session->recording_fd);
    close(session->fd);
    if (session->surface != NULL) (*env)->DeleteGlobalRef(env, session->surface);
    free(session->watermark);
    pthread_cond_destroy(&session->frame_ready);
    pthread_mutex_destroy(&session->lock);
    free(session);
    return text(env, report);
}
