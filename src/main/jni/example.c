/*
 * The voice changer's engine, behind ResultActivity's native methods. main() runs on the screen's
 * "Effect Thread": it reads the input (WAV, PCM 16-bit, mono or stereo) and serves the requests of
 * playAudio, saveAudio and cancelDecoding until setStateDestroy. It reports through
 * updateScreen(what, arg1): 0 save progress (percent), 1 save done, 2 save failed, 3 save cancelled,
 * 4 playback ended.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "fmod.h"

#define CHUNK_FRAMES 1024

enum { STATE_CREATE, STATE_START, STATE_STOP, STATE_DESTROY };
enum { REQUEST_NONE, REQUEST_PLAY, REQUEST_SAVE, REQUEST_CANCEL };
enum { JOB_NONE, JOB_PLAY, JOB_SAVE };
enum { MODE_PLAIN, MODE_ROBOT, MODE_ECHO };

typedef struct {
    const char *name;
    double speed;   /* how fast the input is read: above 1 the voice gets higher, below 1 deeper */
    int mode;
} Effect;

/* In the order of EffectConfig.effectNames. */
static const Effect effects[] = {
    {"Normal", 1.0, MODE_PLAIN},
    {"High", 1.5, MODE_PLAIN},
    {"Deep", 0.75, MODE_PLAIN},
    {"Robot", 1.0, MODE_ROBOT},
    {"Echo", 1.0, MODE_ECHO},
};
#define EFFECT_COUNT ((int) (sizeof(effects) / sizeof(effects[0])))

typedef struct {
    short *samples;
    long frames;
    int channels;
    int rate;
} Audio;

static pthread_mutex_t request_lock = PTHREAD_MUTEX_INITIALIZER;
static int request = REQUEST_NONE;
static int request_effect;
static volatile int state = STATE_CREATE;

static void post_request(int what, int effect) {
    pthread_mutex_lock(&request_lock);
    request = what;
    request_effect = effect;
    pthread_mutex_unlock(&request_lock);
}

static unsigned int read_le(const unsigned char *bytes, int count) {
    unsigned int value = 0;
    for (int i = count - 1; i >= 0; i--) value = (value << 8) | bytes[i];
    return value;
}

static void write_le(unsigned char *bytes, unsigned int value, int count) {
    for (int i = 0; i < count; i++) bytes[i] = (unsigned char) (value >> (8 * i));
}

/* Reads a PCM 16-bit WAV file of one or two channels; 0 when it can't. */
static int read_wav(const char *path, Audio *audio) {
    unsigned char header[12], chunk[8], format[16];
    int have_format = 0, ok = 0;
    FILE *file = fopen(path, "rb");
    if (file == NULL) return 0;
    if (fread(header, 1, 12, file) != 12 || memcmp(header, "RIFF", 4) || memcmp(header + 8, "WAVE", 4)) {
        fclose(file);
        return 0;
    }
    while (fread(chunk, 1, 8, file) == 8) {
        unsigned int size = read_le(chunk + 4, 4);
        if (!memcmp(chunk, "fmt ", 4) && size >= 16) {
            if (fread(format, 1, 16, file) != 16) break;
            fseek(file, size - 16 + (size & 1), SEEK_CUR);
            have_format = read_le(format, 2) == 1 && read_le(format + 14, 2) == 16;
            audio->channels = (int) read_le(format + 2, 2);
            audio->rate = (int) read_le(format + 4, 4);
        } else if (!memcmp(chunk, "data", 4) && have_format && audio->channels >= 1 && audio->channels <= 2
                   && audio->rate > 0) {
            audio->samples = malloc(size + 2);
            audio->frames = (long) fread(audio->samples, 1, size, file) / (2 * audio->channels);
            ok = audio->frames > 0;
            if (!ok) free(audio->samples);
            break;
        } else {
            fseek(file, size + (size & 1), SEEK_CUR);
        }
    }
    fclose(file);
    return ok;
}

static void wav_header(unsigned char *header, const Audio *audio, unsigned int data_size) {
    memcpy(header, "RIFF", 4);
    write_le(header + 4, 36 + data_size, 4);
    memcpy(header + 8, "WAVEfmt ", 8);
    write_le(header + 16, 16, 4);
    write_le(header + 20, 1, 2);
    write_le(header + 22, (unsigned int) audio->channels, 2);
    write_le(header + 24, (unsigned int) audio->rate, 4);
    write_le(header + 28, (unsigned int) (audio->rate * audio->channels * 2), 4);
    write_le(header + 32, (unsigned int) (audio->channels * 2), 2);
    write_le(header + 34, 16, 2);
    memcpy(header + 36, "data", 4);
    write_le(header + 40, data_size, 4);
}

static long output_frames(const Audio *audio, int effect) {
    return (long) (audio->frames / effects[effect].speed);
}

static short input_sample(const Audio *audio, long frame, int channel) {
    return audio->samples[frame * audio->channels + channel];
}

/* One sample of the input as the effect changes it, at output frame `frame`. */
static short effect_sample(const Audio *audio, int effect, long frame, int channel) {
    const Effect *e = &effects[effect];
    long source = (long) (frame * e->speed);
    double value;
    if (source >= audio->frames) source = audio->frames - 1;
    value = input_sample(audio, source, channel);
    if (e->mode == MODE_ROBOT) {
        value *= sin(2 * M_PI * 50.0 * frame / audio->rate);
    } else if (e->mode == MODE_ECHO) {
        long delay = audio->rate / 4;
        if (frame >= delay) value += 0.5 * input_sample(audio, frame - delay, channel);
        if (frame >= 2 * delay) value += 0.25 * input_sample(audio, frame - 2 * delay, channel);
    }
    if (value > 32767) value = 32767;
    if (value < -32768) value = -32768;
    return (short) value;
}

static void update_screen(JNIEnv *env, jobject thiz, jmethodID update, int what, int arg1) {
    (*env)->CallVoidMethod(env, thiz, update, what, arg1);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

JNIEXPORT void JNICALL Java_com_fennero_voicechanger_ResultActivity_main(JNIEnv *env, jobject thiz, jstring jpath,
                                                                         jstring jsave) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    const char *save_path = (*env)->GetStringUTFChars(env, jsave, NULL);
    jmethodID update = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "updateScreen", "(II)V");
    char *temp_path = malloc(strlen(save_path) + 8);
    const char *dot = strrchr(save_path, '.');
    size_t base_length = dot != NULL && strchr(dot, '/') == NULL ? (size_t) (dot - save_path) : strlen(save_path);
    short buffer[CHUNK_FRAMES * 2];
    unsigned char header[44];
    Audio audio;
    int loaded = read_wav(path, &audio);
    int job = JOB_NONE, effect = 0, percent = 0;
    long position = 0, total = 0;
    FILE *out = NULL;

    /* The partial save goes to <savePath less its extension>_.wav, as ResultActivity.deleteOldFile names it. */
    memcpy(temp_path, save_path, base_length);
    strcpy(temp_path + base_length, "_.wav");
    state = STATE_CREATE;
    while (state != STATE_DESTROY) {
        int what, index;
        pthread_mutex_lock(&request_lock);
        what = request;
        index = request_effect;
        request = REQUEST_NONE;
        pthread_mutex_unlock(&request_lock);

        if (what == REQUEST_PLAY && job == JOB_PLAY && effect == index) {
            job = JOB_NONE;
        } else if (what == REQUEST_PLAY && index >= 0 && index < EFFECT_COUNT) {
            if (loaded) {
                job = JOB_PLAY;
                effect = index;
                position = 0;
                total = output_frames(&audio, effect);
            } else {
                update_screen(env, thiz, update, 4, 100);
            }
        } else if (what == REQUEST_SAVE) {
            out = loaded && index >= 0 && index < EFFECT_COUNT ? fopen(temp_path, "wb") : NULL;
            if (out == NULL) {
                update_screen(env, thiz, update, 2, 0);
                continue;
            }
            job = JOB_SAVE;
            effect = index;
            position = 0;
            percent = 0;
            total = output_frames(&audio, effect);
            wav_header(header, &audio, 0);
            fwrite(header, 1, 44, out);
        } else if (what == REQUEST_CANCEL) {
            /* Also answered when no save runs (one that failed), so that the screen's dialog closes. */
            if (job == JOB_SAVE) {
                fclose(out);
                out = NULL;
                job = JOB_NONE;
            }
            update_screen(env, thiz, update, 3, percent);
        }
        if (job == JOB_PLAY && state == STATE_STOP) job = JOB_NONE;
        if (job == JOB_NONE) {
            usleep(5000);
            continue;
        }

        long frames = total - position < CHUNK_FRAMES ? total - position : CHUNK_FRAMES;
        for (long i = 0; i < frames; i++) {
            for (int c = 0; c < audio.channels; c++) {
                buffer[i * audio.channels + c] = effect_sample(&audio, effect, position + i, c);
            }
        }
        fmod_output(buffer, (int) frames, audio.channels, audio.rate);
        position += frames;
        if (job == JOB_SAVE) {
            fwrite(buffer, 2 * audio.channels, (size_t) frames, out);
            if ((int) (position * 100 / total) != percent) {
                percent = (int) (position * 100 / total);
                update_screen(env, thiz, update, 0, percent);
            }
        }
        if (position < total) continue;
        if (job == JOB_PLAY) {
            job = JOB_NONE;
            update_screen(env, thiz, update, 4, 100);
        } else {
            job = JOB_NONE;
            wav_header(header, &audio, (unsigned int) (total * 2 * audio.channels));
            fseek(out, 0, SEEK_SET);
            fwrite(header, 1, 44, out);
            fclose(out);
            out = NULL;
            if (rename(temp_path, save_path) == 0) {
                update_screen(env, thiz, update, 1, 100);
            } else {
                update_screen(env, thiz, update, 2, percent);
            }
        }
    }
    if (out != NULL) fclose(out);
    if (loaded) free(audio.samples);
    free(temp_path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    (*env)->ReleaseStringUTFChars(env, jsave, save_path);
}

JNIEXPORT void JNICALL Java_com_fennero_voicechanger_ResultActivity_playAudio(JNIEnv *env, jobject thiz, jint index) {
    post_request(REQUEST_PLAY, index);
}

JNIEXPORT void JNICALL Java_com_fennero_voicechanger_ResultActivity_saveAudio(JNIEnv *env, jobject thiz, jint index) {
    post_request(REQUEST_SAVE, index);
}

JNIEXPORT void JNICALL Java_com_fennero_voicechanger_ResultActivity_cancelDecoding(JNIEnv *env, jobject thiz) {
    post_request(REQUEST_CANCEL, 0);
}

JNIEXPORT void JNICALL Java_com_fennero_voicechanger_ResultActivity_setStateCreate(JNIEnv *env, jobject thiz) {
    state = STATE_CREATE;
}

JNIEXPORT void JNICALL Java_com_fennero_voicechanger_ResultActivity_setStateStart(JNIEnv *env, jobject thiz) {
    state = STATE_START;
}

JNIEXPORT void JNICALL Java_com_fennero_voicechanger_ResultActivity_setStateStop(JNIEnv *env, jobject thiz) {
    state = STATE_STOP;
}

JNIEXPORT void JNICALL Java_com_fennero_voicechanger_ResultActivity_setStateDestroy(JNIEnv *env, jobject thiz) {
    state = STATE_DESTROY;
}
