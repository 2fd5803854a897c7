/*
 * redub.c - stand-in for the app's native video engine (libredub / libredub_neon).
 *
 * The real engine decodes video into a GL surface, serves frames to the renderer and encodes
 * recordings; none of that can run on these machines. This stand-in reads the MP4 header of
 * each clip for its facts (duration, size, rotation, audio) and keeps a real-time playback
 * clock per clip; a processing job hands out its frames on that clock too. Recordings and
 * processing outputs are byte copies of the input clip, so the next step of the app gets a real
 * MP4 of the same length.
 */
#define _POSIX_C_SOURCE 200809L
#define _FILE_OFFSET_BITS 64
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <time.h>

#define J(ret, cls, name) JNIEXPORT ret JNICALL Java_com_rensazo_redub_##cls##_##name
#define FOURCC(s) ((uint32_t)(s)[0] << 24 | (uint32_t)(s)[1] << 16 | (uint32_t)(s)[2] << 8 | (uint32_t)(s)[3])

typedef struct {
	char *path;
	float dur;
	int w, h, rot, audio;
	double base, t0;	/* position = base + (now - t0) while not paused */
	int paused;
	float rs, re;		/* playback range; < 0 means none */
} Clip;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static double now_s(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (double)ts.tv_sec + ts.tv_nsec / 1e9;
}

/* ---------------------------------------------------------------- MP4 header */

typedef struct {
	FILE *f;
	int mvhd;
	uint32_t tscale, hdlr;
	uint64_t tdur;
	int tw, th, trot;
	Clip *c;
} Mp4;

static uint32_t be32(const unsigned char *p) { return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3]; }
static uint64_t be64(const unsigned char *p) { return (uint64_t)be32(p) << 32 | be32(p + 4); }

static int read_at(FILE *f, int64_t off, void *buf, size_t n)
{
	return fseeko(f, (off_t)off, SEEK_SET) == 0 && fread(buf, 1, n, f) == n;
}

/* Rotation from the a,b entries of a tkhd matrix (16.16 fixed), as Android reads and writes
 * it: (a,b,c,d) = (0,1,-1,0) is 90 (clockwise), (-1,0,0,-1) 180, (0,-1,1,0) 270. */
static int matrix_rotation(const unsigned char *m)
{
	int32_t a = (int32_t)be32(m), b = (int32_t)be32(m + 4);
	return a == 0 ? (b > 0 ? 90 : b < 0 ? 270 : 0) : a < 0 ? 180 : 0;
}

static void walk(Mp4 *m, int64_t pos, int64_t end, int depth)
{
	unsigned char b[128];
	while (depth < 8 && pos + 8 <= end) {
		int64_t size, hdr = 8, len;
		uint32_t type;
		size_t n;
		if (!read_at(m->f, pos, b, 8)) return;
		size = be32(b);
		type = be32(b + 4);
		if (size == 1) {
			if (!read_at(m->f, pos + 8, b + 8, 8)) return;
			size = (int64_t)be64(b + 8);
			hdr = 16;
		} else if (size == 0) {
			size = end - pos;
		}
		if (size < hdr || size > end - pos) return;
		len = size - hdr;
		n = len < (int64_t)sizeof b ? (size_t)len : sizeof b;

		if (type == FOURCC("moov") || type == FOURCC("mdia")) {
			walk(m, pos + hdr, pos + size, depth + 1);
		} else if (type == FOURCC("trak")) {
			m->tw = m->th = m->trot = 0;
			m->hdlr = 0;
			walk(m, pos + hdr, pos + size, depth + 1);
			if (m->hdlr == FOURCC("soun"))
				m->c->audio = 1;
			if (m->hdlr == FOURCC("vide") && m->c->w <= 0 && m->tw > 0) {
				m->c->w = m->tw;
				m->c->h = m->th;
				m->c->rot = m->trot;
			}
		} else if (type == FOURCC("mvhd") && read_at(m->f, pos + hdr, b, n)) {
			if (b[0] == 1 && n >= 32) {
				m->tscale = be32(b + 20);
				m->tdur = be64(b + 24);
				m->mvhd = 1;
			} else if (b[0] == 0 && n >= 20) {
				m->tscale = be32(b + 12);
				m->tdur = be32(b + 16);
				m->mvhd = 1;
			}
		} else if (type == FOURCC("tkhd") && read_at(m->f, pos + hdr, b, n)) {
			size_t mat = (b[0] == 1 ? 36 : 24) + 16;	/* matrix; width/height follow */
			if (n >= mat + 44) {
				m->trot = matrix_rotation(b + mat);
				m->tw = (int)(be32(b + mat + 36) >> 16);
				m->th = (int)(be32(b + mat + 40) >> 16);
			}
		} else if (type == FOURCC("hdlr") && n >= 12 && read_at(m->f, pos + hdr, b, 12)) {
			m->hdlr = be32(b + 8);
		}
		pos += size;
	}
}

static void clip_free(Clip *c)
{
	if (c) free(c->path);
	free(c);
}

/* Opens a clip: NULL if the file is missing or has no moov/mvhd. Starts at position 0. */
static Clip *clip_open(const char *path)
{
	Mp4 m;
	int64_t size;
	FILE *f = path ? fopen(path, "rb") : NULL;
	Clip *c;
	if (!f) return NULL;
	c = calloc(1, sizeof *c);
	memset(&m, 0, sizeof m);
	m.f = f;
	m.c = c;
	if (c && fseeko(f, 0, SEEK_END) == 0 && (size = (int64_t)ftello(f)) > 0)
		walk(&m, 0, size, 0);
	fclose(f);
	if (!c || !m.mvhd || m.tscale == 0 || !(c->path = strdup(path))) {
		clip_free(c);
		return NULL;
	}
	c->dur = (float)((double)m.tdur / m.tscale);
	c->rs = c->re = -1.0f;
	c->t0 = now_s();
	return c;
}

/* ---------------------------------------------------------------- playback clock */

static float clip_hi(const Clip *c) { return (c->re >= 0 && c->re < c->dur) ? c->re : c->dur; }

static float clip_clamp(const Clip *c, double p)
{
	double lo = c->rs > 0 ? c->rs : 0, hi = clip_hi(c);
	if (p < lo) p = lo;
	if (p > hi) p = hi;	/* also collapses a start past the end onto the end */
	return (float)p;
}

static float clip_pos(const Clip *c) { return clip_clamp(c, c->base + (c->paused ? 0.0 : now_s() - c->t0)); }
static int clip_finished(const Clip *c) { return clip_pos(c) >= clip_hi(c); }

static float clip_seek(Clip *c, double p)
{
	c->base = clip_clamp(c, p);
	c->t0 = now_s();
	return (float)c->base;
}

static int clip_pause(Clip *c, int set)
{
	if (set && !c->paused)
		c->base = clip_pos(c);
	else if (!set && c->paused)
		c->t0 = now_s();
	c->paused = set;
	return set;
}

static void clip_range(Clip *c, float start, float end)
{
	float p = clip_pos(c);
	c->rs = start < 0 ? -1.0f : start;
	c->re = end < 0 ? -1.0f : end;
	clip_seek(c, p);
}

/* ---------------------------------------------------------------- files */

static int copy_file(const char *src, const char *dst)
{
	char buf[65536];
	size_t n;
	int ok = 1;
	FILE *in, *out;
	if (!src || !dst || !(in = fopen(src, "rb"))) return 0;
	if (!(out = fopen(dst, "wb"))) {
		fclose(in);
		return 0;
	}
	while ((n = fread(buf, 1, sizeof buf, in)) > 0)
		if (fwrite(buf, 1, n, out) != n) ok = 0;
	if (ferror(in)) ok = 0;
	fclose(in);
	return fclose(out) == 0 && ok;
}

static int create_file(const char *path)
{
	FILE *f = path ? fopen(path, "wb") : NULL;
	return f && fclose(f) == 0;
}

/* Copies a Java string into malloc'd memory (NULL for a null string). */
static char *jstr(JNIEnv *env, jstring s)
{
	const char *u;
	char *r;
	if (!s || !(u = (*env)->GetStringUTFChars(env, s, NULL))) return NULL;
	r = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return r;
}

static Clip *open_jstr(JNIEnv *env, jstring s)
{
	char *p = jstr(env, s);
	Clip *c = clip_open(p);
	free(p);
	return c;
}

/* ---------------------------------------------------------------- VidPlayer (handles) */

#define C(thiz) ((Clip *)(intptr_t)(thiz))
#define LOCKED(expr) do { pthread_mutex_lock(&lock); expr; pthread_mutex_unlock(&lock); } while (0)

J(jfloat, VidPlayer, getDuration)(JNIEnv *e, jclass k, jlong t) { return t ? C(t)->dur : 0; }
J(jboolean, VidPlayer, hasAudio)(JNIEnv *e, jclass k, jlong t) { return t && C(t)->audio; }
J(jint, VidPlayer, getWidth)(JNIEnv *e, jclass k, jlong t) { return t ? C(t)->w : 0; }
J(jint, VidPlayer, getHeight)(JNIEnv *e, jclass k, jlong t) { return t ? C(t)->h : 0; }
J(jint, VidPlayer, getRotation)(JNIEnv *e, jclass k, jlong t) { return t ? C(t)->rot : 0; }
J(jboolean, VidPlayer, requestFrame)(JNIEnv *e, jclass k, jlong t) { return t != 0; }
J(jboolean, VidPlayer, isPrepared)(JNIEnv *e, jclass k, jlong t) { return t != 0; }
J(void, VidPlayer, setOutputSize)(JNIEnv *e, jclass k, jlong t, jint w, jint h) { }
J(void, VidPlayer, setExactSeekMode)(JNIEnv *e, jclass k, jlong t, jboolean x) { }

J(jfloat, VidPlayer, getPosition)(JNIEnv *e, jclass k, jlong t) { float r = 0; if (t) LOCKED(r = clip_pos(C(t))); return r; }
J(jboolean, VidPlayer, isFinished)(JNIEnv *e, jclass k, jlong t) { int r = 0; if (t) LOCKED(r = clip_finished(C(t))); return r; }
J(jboolean, VidPlayer, pause)(JNIEnv *e, jclass k, jlong t, jboolean set) { int r = 0; if (t) LOCKED(r = clip_pause(C(t), set != 0)); return r; }
J(void, VidPlayer, stop)(JNIEnv *e, jclass k, jlong t) { if (t) LOCKED(clip_free(C(t))); }
J(void, VidPlayer, seek)(JNIEnv *e, jclass k, jlong t, jfloat p) { if (t) LOCKED(clip_seek(C(t), p)); }
J(void, VidPlayer, setRange)(JNIEnv *e, jclass k, jlong t, jfloat a, jfloat b) { if (t) LOCKED(clip_range(C(t), a, b)); }

/* The handle is the clip itself; it starts playing at once, at position 0. */
J(jlong, VidPlayer, play)(JNIEnv *e, jclass k, jobject s, jint w, jint h, jstring name)
{
	return (jlong)(intptr_t)open_jstr(e, name);
}

/* ---------------------------------------------------------------- VideoRecorder */

static Clip *rv;		/* clip played by vidPlay */
static char *rv_last;		/* path of the last clip opened, kept past vidStop */
static char *rec_out;		/* output of the recording in progress, NULL when none */
static long rec_frames;
static int rec_paused;

J(jint, VideoRecorder, vidWidth)(JNIEnv *e, jclass k) { int r; LOCKED(r = rv ? rv->w : -1); return r; }
J(jint, VideoRecorder, vidHeight)(JNIEnv *e, jclass k) { int r; LOCKED(r = rv ? rv->h : -1); return r; }
J(jint, VideoRecorder, vidRotation)(JNIEnv *e, jclass k) { int r; LOCKED(r = rv ? rv->rot : 0); return r; }
J(jfloat, VideoRecorder, vidPosition)(JNIEnv *e, jclass k) { float r; LOCKED(r = rv ? clip_pos(rv) : 0); return r; }
J(jfloat, VideoRecorder, vidDuration)(JNIEnv *e, jclass k) { float r; LOCKED(r = rv ? rv->dur : 0); return r; }
J(jboolean, VideoRecorder, vidRequestFrame)(JNIEnv *e, jclass k) { int r; LOCKED(r = rv != NULL); return r; }
J(jboolean, VideoRecorder, vidIsFinished)(JNIEnv *e, jclass k) { int r; LOCKED(r = rv && clip_finished(rv)); return r; }
J(void, VideoRecorder, vidSeekStart)(JNIEnv *e, jclass k) { LOCKED(if (rv) clip_seek(rv, 0)); }
J(void, VideoRecorder, vidPause)(JNIEnv *e, jclass k, jboolean set) { LOCKED(if (rv) clip_pause(rv, set != 0)); }
J(void, VideoRecorder, vidStop)(JNIEnv *e, jclass k) { LOCKED(clip_free(rv); rv = NULL); }

J(jboolean, VideoRecorder, vidPlay)(JNIEnv *e, jclass k, jobject s, jint w, jint h, jstring name)
{
	Clip *c = open_jstr(e, name);
	char *p = c ? strdup(c->path) : NULL;
	pthread_mutex_lock(&lock);
	clip_free(rv);
	rv = c;
	if (p) {
		free(rv_last);
		rv_last = p;
	}
	pthread_mutex_unlock(&lock);
	return c ? JNI_TRUE : JNI_FALSE;
}

J(jboolean, VideoRecorder, recStart)(JNIEnv *e, jclass k, jstring name, jint w, jint h)
{
	char *p = jstr(e, name);
	int ok = create_file(p);
	pthread_mutex_lock(&lock);
	free(rec_out);
	rec_out = ok ? p : NULL;
	rec_frames = 0;
	rec_paused = 0;
	pthread_mutex_unlock(&lock);
	if (!ok) free(p);
	return ok ? JNI_TRUE : JNI_FALSE;
}

J(void, VideoRecorder, recTexFrame)(JNIEnv *e, jclass k, jlong ts, jint tex) { LOCKED(if (rec_out && !rec_paused) rec_frames++); }
J(void, VideoRecorder, recPause)(JNIEnv *e, jclass k, jboolean set) { LOCKED(rec_paused = set != 0); }

/* Writes the recording: the stand-in's "camera + encoder" output is the last clip played. */
J(void, VideoRecorder, recStop)(JNIEnv *e, jclass k)
{
	pthread_mutex_lock(&lock);
	if (rec_out) {
		copy_file(rv_last, rec_out);
		free(rec_out);
		rec_out = NULL;
	}
	pthread_mutex_unlock(&lock);
}

/* ---------------------------------------------------------------- VideoProcessor */

static Clip *pv1, *pv2;		/* clips played by playVideo; the clock runs on the first */
static Clip *pp1, *pp2;		/* clips of the processing job */
static char *pp_out;		/* output of the processing job, NULL when none */
static int64_t pp_n, pp_last;	/* frames handed out; last frame time returned (ns) */
static double pp_t0;		/* start of the processing job: frames come at the clip's rate */
static long pp_frames;

static void close_pair(Clip **a, Clip **b)
{
	clip_free(*a);
	clip_free(*b);
	*a = *b = NULL;
}

J(jboolean, VideoProcessor, playVideo)(JNIEnv *e, jclass k, jobject s1, jobject s2,
		jint w, jint h, jstring name1, jstring name2)
{
	Clip *a = open_jstr(e, name1), *b = open_jstr(e, name2);
	pthread_mutex_lock(&lock);
	close_pair(&pv1, &pv2);
	if (a && b) {
		pv1 = a;
		pv2 = b;
	} else {
		close_pair(&a, &b);
	}
	pthread_mutex_unlock(&lock);
	return pv1 ? JNI_TRUE : JNI_FALSE;
}

J(jboolean, VideoProcessor, pauseVideo)(JNIEnv *e, jclass k, jboolean set)
{
	int r = set != 0;
	LOCKED(if (pv1) r = clip_pause(pv1, r));
	return r ? JNI_TRUE : JNI_FALSE;
}

J(void, VideoProcessor, stopVideo)(JNIEnv *e, jclass k) { LOCKED(close_pair(&pv1, &pv2)); }
J(jfloat, VideoProcessor, getVideoPosition)(JNIEnv *e, jclass k) { float r; LOCKED(r = pv1 ? clip_pos(pv1) : 0); return r; }
J(jfloat, VideoProcessor, getVideoDuration)(JNIEnv *e, jclass k) { float r; LOCKED(r = pv1 ? pv1->dur : 0); return r; }
J(jint, VideoProcessor, getVideo2Width)(JNIEnv *e, jclass k) { int r; LOCKED(r = pv2 ? pv2->w : -1); return r; }
J(jint, VideoProcessor, getVideo2Height)(JNIEnv *e, jclass k) { int r; LOCKED(r = pv2 ? pv2->h : -1); return r; }
J(jint, VideoProcessor, getVideo2Rotation)(JNIEnv *e, jclass k) { int r; LOCKED(r = pv2 ? pv2->rot : 0); return r; }
J(jfloat, VideoProcessor, seekVideo)(JNIEnv *e, jclass k, jfloat p) { float r = 0; LOCKED(if (pv1) r = clip_seek(pv1, p)); return r; }
J(jboolean, VideoProcessor, requestVideoFrame)(JNIEnv *e, jclass k) { int r; LOCKED(r = pv1 != NULL); return r; }
J(jboolean, VideoProcessor, isVideoFinished)(JNIEnv *e, jclass k) { int r; LOCKED(r = pv1 && clip_finished(pv1)); return r; }

J(jlong, VideoProcessor, getVideoTs)(JNIEnv *e, jclass k)
{
	jlong r;
	LOCKED(r = pv1 ? (jlong)((double)clip_pos(pv1) * 1e9 + 0.5) : 0);
	return r;
}

J(jboolean, VideoProcessor, startProcessing)(JNIEnv *e, jclass k, jstring name1, jstring name2,
		jstring out, jobject s1, jobject s2, jint w, jint h)
{
	Clip *a = open_jstr(e, name1), *b = open_jstr(e, name2);
	char *p = jstr(e, out);
	int ok = a && b && create_file(p);
	pthread_mutex_lock(&lock);
	close_pair(&pp1, &pp2);
	free(pp_out);
	pp_out = NULL;
	pp_n = pp_last = 0;
	pp_frames = 0;
	pp_t0 = now_s();
	if (ok) {
		pp1 = a;
		pp2 = b;
		pp_out = p;
	}
	pthread_mutex_unlock(&lock);
	if (!ok) {
		close_pair(&a, &b);
		free(p);
	}
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* Writes the output (a copy of the first clip) if a job was started; a second call does nothing. */
J(void, VideoProcessor, stopProcessing)(JNIEnv *e, jclass k)
{
	pthread_mutex_lock(&lock);
	if (pp_out && pp1)
		copy_file(pp1->path, pp_out);
	free(pp_out);
	pp_out = NULL;
	close_pair(&pp1, &pp2);
	pthread_mutex_unlock(&lock);
}

/* The next frame's time (ns), waiting like a decoder until it is due in real time; -2 at the
 * clip's end or when no job runs. */
J(jlong, VideoProcessor, processNext)(JNIEnv *e, jclass k)
{
	jlong r = -2, ts;
	double wait = 0;
	struct timespec d;
	pthread_mutex_lock(&lock);
	ts = (jlong)(pp_n * 1000000000LL / 30);	/* 30 frames/s */
	if (pp1 && (double)ts < (double)pp1->dur * 1e9)
		wait = pp_t0 + ts / 1e9 - now_s();
	pthread_mutex_unlock(&lock);
	if (wait > 0) {
		d.tv_sec = (time_t)wait;
		d.tv_nsec = (long)((wait - d.tv_sec) * 1e9);
		nanosleep(&d, NULL);
	}
	pthread_mutex_lock(&lock);
	if (pp1 && (double)ts < (double)pp1->dur * 1e9) {
		r = pp_last = ts;
		pp_n++;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

J(jfloat, VideoProcessor, getProcessingPosition)(JNIEnv *e, jclass k) { float r; LOCKED(r = (float)(pp_last / 1e9)); return r; }
J(jfloat, VideoProcessor, getProcessingDuration)(JNIEnv *e, jclass k) { float r; LOCKED(r = pp1 ? pp1->dur : 0); return r; }

J(void, VideoProcessor, recordTexFrame)(JNIEnv *e, jclass k, jlong ts, jint tex) { LOCKED(if (pp_out) pp_frames++); }
