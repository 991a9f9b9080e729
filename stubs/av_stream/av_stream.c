/*
 * Stand-in for the camera SDK's native live-stream receiver, libav_stream, which no registry
 * serves. It implements exactly the natives of com.jieli.lib.stream.tools.AVPlayer:
 *
 *   initNativeID()                    finds AVPlayer.onRTStreamReceive(int, int, byte[])
 *   DVPlayerNew(rtType, rtResolution, serverIP, port)
 *                                     binds a UDP socket on this machine at port (all addresses);
 *                                     a non-empty serverIP keeps only datagrams from that address
 *   DVPlayerStartProcess(handle)      starts a thread that receives datagrams [rtType byte][payload]
 *                                     and hands each to onRTStreamReceive(handle, rtType, payload)
 *   DVPlayerDestroy(handle)           stops the thread, closes the socket, frees the player
 *   setQueueMaxElemsNumber(handle, dataType, signalType, queueSize)
 *                                     stores the values (datagrams are handed on as they arrive)
 *
 * Failures throw com.jieli.lib.stream.tools.AVPlayerException. Plain POSIX and pthreads; built
 * with: gcc -shared -fPIC -O2 -pthread -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *       stubs/av_stream/av_stream.c -o target/native/libav_stream.so
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_DATAGRAM 65536
#define RECEIVE_BUFFER (1024 * 1024)
#define EXCEPTION_CLASS "com/jieli/lib/stream/tools/AVPlayerException"

typedef struct player {
    int fd;
    int wake[2];                 /* written by destroy to stop the receiving thread */
    int has_server;
    struct in_addr server;
    int data_type;
    int signal_type;
    int queue_size;
    jobject owner;               /* global ref to the AVPlayer */
    jmethodID on_receive;
    pthread_t thread;
    int started;
    int self_destroy;            /* destroyed from its own callback: the thread frees it */
    struct player *next;
} player_t;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static player_t *g_players;      /* live players, so a stale or -1 handle is never dereferenced */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static void throw_exception(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, EXCEPTION_CLASS);
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
        (*env)->DeleteLocalRef(env, cls);
    }
}

static player_t *find_player(jlong handle) {
    player_t *p;
    pthread_mutex_lock(&g_lock);
    for (p = g_players; p != NULL; p = p->next) {
        if ((jlong) (intptr_t) p == handle) {
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return p;
}

static player_t *remove_player(jlong handle) {
    player_t **link;
    player_t *p = NULL;
    pthread_mutex_lock(&g_lock);
    for (link = &g_players; *link != NULL; link = &(*link)->next) {
        if ((jlong) (intptr_t) *link == handle) {
            p = *link;
            *link = p->next;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return p;
}

static jmethodID find_callback(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onRTStreamReceive", "(II[B)V");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
    }
    return mid;
}

JNIEXPORT jboolean JNICALL
Java_com_jieli_lib_stream_tools_AVPlayer_initNativeID(JNIEnv *env, jobject thiz) {
    return find_callback(env, thiz) != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL
Java_com_jieli_lib_stream_tools_AVPlayer_DVPlayerNew(JNIEnv *env, jobject thiz, jint rtType,
        jint rtResolution, jstring serverIP, jint port) {
    char message[160];
    struct sockaddr_in addr;
    struct in_addr server;
    int has_server = 0;
    int size = RECEIVE_BUFFER;
    player_t *p;
    jmethodID mid;
    (void) rtType;                               /* each datagram carries its own type */
    (void) rtResolution;

    memset(&server, 0, sizeof server);
    if (port <= 0 || port > 65535) {
        snprintf(message, sizeof message, "Bad port %d", (int) port);
        throw_exception(env, message);
        return 0;
    }
    if (serverIP != NULL) {
        const char *ip = (*env)->GetStringUTFChars(env, serverIP, NULL);
        if (ip == NULL) {
            return 0;
        }
        if (ip[0] != '\0') {
            if (inet_pton(AF_INET, ip, &server) != 1) {
                snprintf(message, sizeof message, "Bad server IP \"%.64s\"", ip);
                (*env)->ReleaseStringUTFChars(env, serverIP, ip);
                throw_exception(env, message);
                return 0;
            }
            has_server = 1;
        }
        (*env)->ReleaseStringUTFChars(env, serverIP, ip);
    }
    mid = find_callback(env, thiz);
    if (mid == NULL) {
        throw_exception(env, "AVPlayer.onRTStreamReceive(int, int, byte[]) not found");
        return 0;
    }

    p = calloc(1, sizeof *p);
    if (p == NULL) {
        throw_exception(env, "Out of memory");
        return 0;
    }
    p->fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (p->fd < 0) {
        snprintf(message, sizeof message, "socket: %s", strerror(errno));
        free(p);
        throw_exception(env, message);
        return 0;
    }
    setsockopt(p->fd, SOL_SOCKET, SO_RCVBUF, &size, sizeof size);
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    addr.sin_port = htons((uint16_t) port);
    if (bind(p->fd, (struct sockaddr *) &addr, sizeof addr) != 0) {
        snprintf(message, sizeof message, "bind UDP port %d: %s", (int) port, strerror(errno));
        close(p->fd);
        free(p);
        throw_exception(env, message);
        return 0;
    }
    if (pipe(p->wake) != 0) {
        snprintf(message, sizeof message, "pipe: %s", strerror(errno));
        close(p->fd);
        free(p);
        throw_exception(env, message);
        return 0;
    }
    p->has_server = has_server;
    p->server = server;
    p->on_receive = mid;
    p->owner = (*env)->NewGlobalRef(env, thiz);

    pthread_mutex_lock(&g_lock);
    p->next = g_players;
    g_players = p;
    pthread_mutex_unlock(&g_lock);
    return (jlong) (intptr_t) p;
}

static void free_player(JNIEnv *env, player_t *p) {
    close(p->fd);
    close(p->wake[0]);
    close(p->wake[1]);
    (*env)->DeleteGlobalRef(env, p->owner);
    free(p);
}

static void *receive_loop(void *arg) {
    player_t *p = arg;
    JNIEnv *env = NULL;
    JavaVMAttachArgs attach = {JNI_VERSION_1_6, "av_stream-receive", NULL};
    unsigned char *buffer;
    struct pollfd fds[2];

    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, &attach) != JNI_OK) {
        fprintf(stderr, "av_stream: cannot attach the receiving thread\n");
        return NULL;
    }
    buffer = malloc(MAX_DATAGRAM);
    fds[0].fd = p->fd;
    fds[0].events = POLLIN;
    fds[1].fd = p->wake[0];
    fds[1].events = POLLIN;
    while (buffer != NULL) {
        struct sockaddr_in from;
        socklen_t from_len = sizeof from;
        ssize_t n;
        jbyteArray payload;

        if (poll(fds, 2, -1) < 0) {
            if (errno == EINTR) {
                continue;
            }
            break;
        }
        if (fds[1].revents != 0) {
            break;                                   /* destroy */
        }
        if ((fds[0].revents & POLLIN) == 0) {
            continue;
        }
        n = recvfrom(p->fd, buffer, MAX_DATAGRAM, 0, (struct sockaddr *) &from, &from_len);
        if (n < 1) {
            continue;
        }
        if (p->has_server && from.sin_addr.s_addr != p->server.s_addr) {
            continue;
        }
        payload = (*env)->NewByteArray(env, (jsize) (n - 1));
        if (payload == NULL) {
            (*env)->ExceptionClear(env);
            continue;
        }
        (*env)->SetByteArrayRegion(env, payload, 0, (jsize) (n - 1), (const jbyte *) (buffer + 1));
        /* The handle is a pointer; the callback's first parameter is an int, so it is cut. */
        (*env)->CallVoidMethod(env, p->owner, p->on_receive, (jint) (intptr_t) p, (jint) buffer[0],
                payload);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, payload);
        if (p->self_destroy) {
            break;
        }
    }
    free(buffer);
    if (p->self_destroy) {
        free_player(env, p);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_jieli_lib_stream_tools_AVPlayer_DVPlayerStartProcess(JNIEnv *env, jobject thiz,
        jlong handle) {
    char message[96];
    player_t *p = find_player(handle);
    int error;
    (void) thiz;

    if (p == NULL) {
        throw_exception(env, "No live stream socket (createSocket failed or destroyed)");
        return;
    }
    if (p->started) {
        return;
    }
    error = pthread_create(&p->thread, NULL, receive_loop, p);
    if (error != 0) {
        snprintf(message, sizeof message, "pthread_create: %s", strerror(error));
        throw_exception(env, message);
        return;
    }
    p->started = 1;
}

JNIEXPORT void JNICALL
Java_com_jieli_lib_stream_tools_AVPlayer_DVPlayerDestroy(JNIEnv *env, jobject thiz, jlong handle) {
    player_t *p = remove_player(handle);
    (void) thiz;

    if (p == NULL) {
        return;                                      /* never created, or already destroyed */
    }
    if (p->started) {
        char stop = 1;
        ssize_t written;
        if (pthread_equal(pthread_self(), p->thread)) {
            p->self_destroy = 1;
            pthread_detach(p->thread);
            return;
        }
        written = write(p->wake[1], &stop, 1);
        (void) written;
        pthread_join(p->thread, NULL);
    }
    free_player(env, p);
}

JNIEXPORT jboolean JNICALL
Java_com_jieli_lib_stream_tools_AVPlayer_setQueueMaxElemsNumber(JNIEnv *env, jobject thiz,
        jlong handle, jint dataType, jint signalType, jint queueSize) {
    player_t *p = find_player(handle);
    (void) env;
    (void) thiz;

    if (p == NULL) {
        return JNI_FALSE;
    }
    p->data_type = dataType;
    p->signal_type = signalType;
    p->queue_size = queueSize;
    return JNI_TRUE;
}
