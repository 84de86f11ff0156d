/*
 * Stand-in for libgame, the app's native Cocos2d-x scene renderer, which is not rebuilt. It holds
 * the natives of com.peldalia.weatherwise.Cocos2dxJNIInterface and of the stand-in GL view. It draws
 * nothing: it remembers the scene it was asked to load, and its screenshot is a plain PNG of the
 * view's size, one solid colour taken from that scene, written to the app's files folder.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int view_width = 0;
static int view_height = 0;
static char writable_path[1024] = "";
static char scene[1400] = "";

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size) {
	const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(out, size, "%s", chars ? chars : "");
	if (chars) {
		(*env)->ReleaseStringUTFChars(env, s, chars);
	}
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxGLSurfaceView_nativeInit(JNIEnv *env, jclass cls, jint width, jint height, jstring path) {
	view_width = width;
	view_height = height;
	copy_string(env, path, writable_path, sizeof(writable_path));
}

JNIEXPORT jstring JNICALL Java_org_cocos2dx_lib_Cocos2dxGLSurfaceView_nativeGetLoadedScene(JNIEnv *env, jclass cls) {
	return scene[0] ? (*env)->NewStringUTF(env, scene) : NULL;
}

JNIEXPORT void JNICALL Java_com_peldalia_weatherwise_Cocos2dxJNIInterface_nativeLoadScene(JNIEnv *env, jclass cls, jint condition, jint time, jint severity, jboolean windy, jstring themeFile) {
	char theme[1024];
	copy_string(env, themeFile, theme, sizeof(theme));
	snprintf(scene, sizeof(scene), "%d %d %d %s %s", condition, time, severity, windy ? "true" : "false", theme);
}

JNIEXPORT void JNICALL Java_com_peldalia_weatherwise_Cocos2dxJNIInterface_nativeResumeScene(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_peldalia_weatherwise_Cocos2dxJNIInterface_nativePauseScene(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_peldalia_weatherwise_Cocos2dxJNIInterface_nativeReloadAllTextures(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_peldalia_weatherwise_Cocos2dxJNIInterface_nativeRemoveAllTextures(JNIEnv *env, jclass cls) {
}

/* The engine ends: as Cocos2d-x does, hand the end to the Java side. */
JNIEXPORT void JNICALL Java_com_peldalia_weatherwise_Cocos2dxJNIInterface_nativeExitApp(JNIEnv *env, jclass cls) {
	jclass activity = (*env)->FindClass(env, "org/cocos2dx/lib/customviews/Cocos2dxCustomViewFragmentActivity");
	if (activity) {
		jmethodID terminate = (*env)->GetStaticMethodID(env, activity, "terminateProcess", "()V");
		if (terminate) {
			(*env)->CallStaticVoidMethod(env, activity, terminate);
		}
	}
}

static unsigned long crc_table[256];

static unsigned long crc(const unsigned char *buf, size_t len, unsigned long c) {
	if (!crc_table[1]) {
		for (unsigned long n = 0; n < 256; n++) {
			unsigned long v = n;
			for (int k = 0; k < 8; k++) {
				v = (v & 1) ? 0xedb88320UL ^ (v >> 1) : v >> 1;
			}
			crc_table[n] = v;
		}
	}
	for (size_t i = 0; i < len; i++) {
		c = crc_table[(c ^ buf[i]) & 0xff] ^ (c >> 8);
	}
	return c;
}

static void put32(unsigned char *p, unsigned long v) {
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static void write_chunk(FILE *f, const char *type, const unsigned char *data, size_t len) {
	unsigned char head[8];
	put32(head, len);
	memcpy(head + 4, type, 4);
	fwrite(head, 1, 8, f);
	fwrite(data, 1, len, f);
	unsigned long c = crc((const unsigned char *) type, 4, 0xffffffffUL);
	c = crc(data, len, c) ^ 0xffffffffUL;
	put32(head, c);
	fwrite(head, 1, 4, f);
}

/* A PNG of one colour, its pixel rows kept in stored (uncompressed) deflate blocks. */
static int write_png(const char *path, int w, int h, unsigned char r, unsigned char g, unsigned char b) {
	size_t row = 1 + 3 * (size_t) w, raw_len = row * h;
	size_t blocks = raw_len / 65535 + 1;
	size_t z_len = 2 + raw_len + 5 * blocks + 4;
	unsigned char *raw = malloc(raw_len), *z = malloc(z_len);
	if (!raw || !z) {
		free(raw); free(z);
		return 0;
	}
	for (int y = 0; y < h; y++) {
		unsigned char *p = raw + y * row;
		*p++ = 0;
		for (int x = 0; x < w; x++) {
			*p++ = r; *p++ = g; *p++ = b;
		}
	}
	unsigned long a = 1, s = 0;
	size_t n = 0;
	z[n++] = 0x78; z[n++] = 0x01;
	for (size_t off = 0; off < raw_len || off == 0; off += 65535) {
		size_t len = raw_len - off > 65535 ? 65535 : raw_len - off;
		z[n++] = off + len >= raw_len;
		z[n++] = len & 0xff; z[n++] = len >> 8;
		z[n++] = ~len & 0xff; z[n++] = (~len >> 8) & 0xff;
		memcpy(z + n, raw + off, len);
		n += len;
		for (size_t i = 0; i < len; i++) {
			a = (a + raw[off + i]) % 65521;
			s = (s + a) % 65521;
		}
		if (len == 0) break;
	}
	put32(z + n, (s << 16) | a);
	n += 4;
	FILE *f = fopen(path, "wb");
	if (f) {
		unsigned char ihdr[13];
		put32(ihdr, w); put32(ihdr + 4, h);
		ihdr[8] = 8; ihdr[9] = 2; ihdr[10] = 0; ihdr[11] = 0; ihdr[12] = 0;
		fwrite("\x89PNG\r\n\x1a\n", 1, 8, f);
		write_chunk(f, "IHDR", ihdr, 13);
		write_chunk(f, "IDAT", z, n);
		write_chunk(f, "IEND", NULL, 0);
		fclose(f);
	}
	free(raw); free(z);
	return f != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_peldalia_weatherwise_Cocos2dxJNIInterface_nativeSaveScreenshot(JNIEnv *env, jclass cls, jstring name) {
	char file[256], path[1400];
	if (!writable_path[0] || view_width <= 0 || view_height <= 0) {
		return JNI_FALSE;
	}
	copy_string(env, name, file, sizeof(file));
	snprintf(path, sizeof(path), "%s/%s", writable_path, file);
	/* The colour follows the loaded scene so that two scenes give two screenshots. */
	unsigned long hash = 5381;
	for (const char *p = scene; *p; p++) {
		hash = hash * 33 + (unsigned char) *p;
	}
	return write_png(path, view_width, view_height, 40 + hash % 120, 60 + (hash >> 8) % 120, 90 + (hash >> 16) % 120) ? JNI_TRUE : JNI_FALSE;
}
