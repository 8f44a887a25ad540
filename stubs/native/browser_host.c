/*
 * Stand-in for the browser's Java runtime, which supplies the native methods of
 * client.BrowserSocket and client.BrowserCanvas in the browser. Here sockets are plain TCP (the
 * handle is the file descriptor) and the canvas is a binary PPM file named by BROWSER_CANVAS.
 * Load it with java -agentpath:target/libbrowserhost.so; HotSpot then binds the natives to it.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_HANDLES 1024

/* Bytes written to a handle, kept until its flush. */
static struct {
    unsigned char *data;
    size_t length;
    size_t capacity;
} pending[MAX_HANDLES];

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    return 0;
}

static void throw_io(JNIEnv *env, const char *type, const char *what) {
    char message[256];
    snprintf(message, sizeof message, "%s: %s", what, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, type), message);
}

JNIEXPORT jint JNICALL Java_client_BrowserSocket_nativeOpen(JNIEnv *env, jclass type, jstring host, jint port) {
    const char *name = (*env)->GetStringUTFChars(env, host, NULL);
    char service[16];
    struct addrinfo hints = {0}, *addresses, *address;
    int fd = -1;
    snprintf(service, sizeof service, "%d", (int) port);
    hints.ai_socktype = SOCK_STREAM;
    int failed = getaddrinfo(name, service, &hints, &addresses);
    (*env)->ReleaseStringUTFChars(env, host, name);
    if (failed) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), gai_strerror(failed));
        return -1;
    }
    for (address = addresses; address != NULL && fd < 0; address = address->ai_next) {
        fd = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
        if (fd >= 0 && connect(fd, address->ai_addr, address->ai_addrlen) != 0) {
            int error = errno;
            close(fd);
            errno = error;
            fd = -1;
        }
    }
    freeaddrinfo(addresses);
    if (fd < 0) {
        throw_io(env, "java/io/IOException", "connect");
    } else if (fd >= MAX_HANDLES) {
        close(fd);
        errno = EMFILE;
        throw_io(env, "java/io/IOException", "open");
        fd = -1;
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_client_BrowserSocket_nativeRead(JNIEnv *env, jclass type, jint handle) {
    unsigned char value;
    ssize_t count = recv(handle, &value, 1, 0);
    if (count == 1) {
        return value;
    }
    if (count == 0) {
        return -1;
    }
    if (errno == EAGAIN || errno == EWOULDBLOCK) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/net/SocketTimeoutException"), "Read timed out");
    } else {
        throw_io(env, "java/io/IOException", "read");
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_client_BrowserSocket_nativeAvailable(JNIEnv *env, jclass type, jint handle) {
    int count = 0;
    if (ioctl(handle, FIONREAD, &count) != 0) {
        throw_io(env, "java/io/IOException", "available");
    }
    return count;
}

JNIEXPORT void JNICALL Java_client_BrowserSocket_nativeWrite(JNIEnv *env, jclass type, jint handle, jint value) {
    if (pending[handle].length == pending[handle].capacity) {
        size_t capacity = pending[handle].capacity ? pending[handle].capacity * 2 : 512;
        unsigned char *data = realloc(pending[handle].data, capacity);
        if (data == NULL) {
            throw_io(env, "java/io/IOException", "write");
            return;
        }
        pending[handle].data = data;
        pending[handle].capacity = capacity;
    }
    pending[handle].data[pending[handle].length++] = (unsigned char) value;
}

JNIEXPORT void JNICALL Java_client_BrowserSocket_nativeFlush(JNIEnv *env, jclass type, jint handle) {
    size_t sent = 0;
    while (sent < pending[handle].length) {
        ssize_t count = send(handle, pending[handle].data + sent, pending[handle].length - sent, MSG_NOSIGNAL);
        if (count < 0) {
            pending[handle].length = 0;
            throw_io(env, "java/io/IOException", "flush");
            return;
        }
        sent += count;
    }
    pending[handle].length = 0;
}

JNIEXPORT void JNICALL Java_client_BrowserSocket_nativeClose(JNIEnv *env, jclass type, jint handle) {
    free(pending[handle].data);
    pending[handle].data = NULL;
    pending[handle].length = pending[handle].capacity = 0;
    close(handle);
}

JNIEXPORT void JNICALL Java_client_BrowserSocket_nativeSetTimeout(JNIEnv *env, jclass type, jint handle, jint timeout) {
    struct timeval limit;
    limit.tv_sec = timeout / 1000;
    limit.tv_usec = (timeout % 1000) * 1000;
    setsockopt(handle, SOL_SOCKET, SO_RCVTIMEO, &limit, sizeof limit);
}

/* The frame as a binary PPM; the pixels are 0xRRGGBB. */
JNIEXPORT jboolean JNICALL Java_client_BrowserCanvas_nativeBlit(JNIEnv *env, jclass type, jintArray pixels,
        jint width, jint height, jint originX, jint originY) {
    const char *path = getenv("BROWSER_CANVAS");
    if (path == NULL || (*env)->GetArrayLength(env, pixels) < width * height) {
        return JNI_FALSE;
    }
    FILE *file = fopen(path, "wb");
    if (file == NULL) {
        return JNI_FALSE;
    }
    jint *rgb = (*env)->GetIntArrayElements(env, pixels, NULL);
    fprintf(file, "P6\n%d %d\n255\n", (int) width, (int) height);
    for (jint i = 0; i < width * height; i++) {
        fputc((rgb[i] >> 16) & 0xff, file);
        fputc((rgb[i] >> 8) & 0xff, file);
        fputc(rgb[i] & 0xff, file);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, rgb, JNI_ABORT);
    return fclose(file) == 0 ? JNI_TRUE : JNI_FALSE;
}
