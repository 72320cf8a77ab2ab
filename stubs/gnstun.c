/*
 * Stand-in for the vendor's native client library libgnstun, which can't be had here (see
 * README). It holds only the JNI members that ToyVpnService calls on aldaza.com.MainActivity,
 * and talks to the stand-in server VpnServer.java, whose host:port it reads from the
 * environment variable GNSTUN_SERVER. Wire: frames of a type byte, a 2-byte length (big
 * endian) and the payload; 'L' login, 'O' accepted, 'R' refused, 'K' logged in elsewhere,
 * 'D' one packet.
 *
 * IsSocketLogin: 1 login under way, 2 logged in, 3 refused, 6 dropped because the account
 * logged in elsewhere, -1 no server reached or connection lost, 0 before InitSocket and after
 * UnInitSocket. GetResultInfo: 0 the assigned address or the reason of a failure, 1 the
 * dotted netmask, 2 the route table.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static JavaVM *g_vm;
static jclass g_class;          /* aldaza.com.MainActivity, for OnRecvData */
static jmethodID g_onRecv;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t g_sendLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t g_thread;
static int g_running = 0;
static int g_stopping = 0;
static int g_sock = -1;
static int g_state = 0;
static char g_info[3][8192];

/* sets the state and, for index 0 to 2, that result text; nothing once UnInitSocket has begun */
static void set_state(int state, int index, const char *text, int len)
{
    pthread_mutex_lock(&g_lock);
    if (!g_stopping) {
        g_state = state;
        if (index >= 0) {
            if (len < 0 || len >= (int) sizeof g_info[index]) len = strnlen(text, sizeof g_info[index] - 1);
            memcpy(g_info[index], text, len);
            g_info[index][len] = 0;
        }
    }
    pthread_mutex_unlock(&g_lock);
}

static int read_full(int fd, unsigned char *buf, int len)
{
    while (len > 0) {
        ssize_t n = read(fd, buf, len);
        if (n <= 0) return -1;
        buf += n;
        len -= n;
    }
    return 0;
}

static int send_frame(char type, const void *data, int len)
{
    unsigned char head[3] = { (unsigned char) type, (unsigned char) (len >> 8), (unsigned char) len };
    int ok;
    pthread_mutex_lock(&g_sendLock);
    ok = g_sock >= 0 && send(g_sock, head, 3, MSG_NOSIGNAL) == 3
        && (len == 0 || send(g_sock, data, len, MSG_NOSIGNAL) == len);
    pthread_mutex_unlock(&g_sendLock);
    return ok ? 0 : -1;
}

/* the accepted frame: address, mask and route table, one a line; logged in once all are kept */
static void accepted(const unsigned char *payload, int len)
{
    const char *p = (const char *) payload, *end = p + len;
    for (int i = 0; i < 3; i++) {
        const char *nl = memchr(p, '\n', end - p);
        set_state(i < 2 ? 1 : 2, i, p, (nl ? nl : end) - p);
        p = nl ? nl + 1 : end;
    }
}

static void *receive(void *arg)
{
    JNIEnv *env = NULL;
    unsigned char head[3];
    static unsigned char payload[65536];
    (void) arg;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    while (read_full(g_sock, head, 3) == 0) {
        int len = head[1] << 8 | head[2];
        if (read_full(g_sock, payload, len) != 0) break;
        if (head[0] == 'O') {
            accepted(payload, len);
        } else if (head[0] == 'R') {
            set_state(3, 0, (const char *) payload, len);
        } else if (head[0] == 'K') {
            set_state(6, 0, (const char *) payload, len);
        } else if (head[0] == 'D') {
            jbyteArray packet = (*env)->NewByteArray(env, len);
            (*env)->SetByteArrayRegion(env, packet, 0, len, (const jbyte *) payload);
            (*env)->CallStaticVoidMethod(env, g_class, g_onRecv, packet);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            (*env)->DeleteLocalRef(env, packet);
        }
    }
    pthread_mutex_lock(&g_lock);
    if (!g_stopping && g_state != 3 && g_state != 6) {
        g_state = -1;
        strcpy(g_info[0], "connection to the server lost");
    }
    pthread_mutex_unlock(&g_lock);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static int connect_server(char *reason, size_t size)
{
    const char *server = getenv("GNSTUN_SERVER");
    char host[256];
    const char *colon = server ? strrchr(server, ':') : NULL;
    struct addrinfo hints = { 0 }, *res, *ai;
    int fd = -1, rc;
    if (!colon || colon - server >= (int) sizeof host) {
        snprintf(reason, size, "GNSTUN_SERVER is not set as host:port");
        return -1;
    }
    memcpy(host, server, colon - server);
    host[colon - server] = 0;
    hints.ai_socktype = SOCK_STREAM;
    rc = getaddrinfo(host, colon + 1, &hints, &res);
    if (rc != 0) {
        snprintf(reason, size, "%s: %s", server, gai_strerror(rc));
        return -1;
    }
    for (ai = res; ai && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            snprintf(reason, size, "%s: %s", server, strerror(errno));
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

JNIEXPORT void JNICALL Java_aldaza_com_MainActivity_UnInitSocket(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    pthread_mutex_lock(&g_lock);
    g_stopping = 1;
    if (g_sock >= 0) shutdown(g_sock, SHUT_RDWR);
    pthread_mutex_unlock(&g_lock);
    if (g_running) {
        pthread_join(g_thread, NULL);
        g_running = 0;
    }
    pthread_mutex_lock(&g_sendLock);
    if (g_sock >= 0) close(g_sock);
    g_sock = -1;
    pthread_mutex_unlock(&g_sendLock);
    pthread_mutex_lock(&g_lock);
    g_state = 0;
    g_info[0][0] = g_info[1][0] = g_info[2][0] = 0;
    pthread_mutex_unlock(&g_lock);
}

/* group, user, password, local addresses and device id, in the order play() passes them */
JNIEXPORT void JNICALL Java_aldaza_com_MainActivity_InitSocket(JNIEnv *env, jobject self,
        jstring group, jstring user, jstring password, jstring locals, jstring device)
{
    jstring fields[5] = { group, user, password, locals, device };
    char login[4096], reason[512];
    int len = 0, fd;
    Java_aldaza_com_MainActivity_UnInitSocket(env, self);
    if (!g_class) {
        (*env)->GetJavaVM(env, &g_vm);
        g_class = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, self));
        g_onRecv = (*env)->GetStaticMethodID(env, g_class, "OnRecvData", "([B)V");
    }
    for (int i = 0; i < 5; i++) {
        const char *s = fields[i] ? (*env)->GetStringUTFChars(env, fields[i], NULL) : NULL;
        len += snprintf(login + len, sizeof login - len, "%s%s", i ? "\n" : "", s ? s : "");
        if (len >= (int) sizeof login) len = sizeof login - 1;
        if (s) (*env)->ReleaseStringUTFChars(env, fields[i], s);
    }
    pthread_mutex_lock(&g_lock);
    g_stopping = 0;
    g_state = 1;
    pthread_mutex_unlock(&g_lock);
    fd = connect_server(reason, sizeof reason);
    if (fd < 0) {
        set_state(-1, 0, reason, -1);
        return;
    }
    g_sock = fd;
    if (send_frame('L', login, len) != 0 || pthread_create(&g_thread, NULL, receive, NULL) != 0) {
        set_state(-1, 0, "cannot send the login", -1);
        return;
    }
    g_running = 1;
}

JNIEXPORT jint JNICALL Java_aldaza_com_MainActivity_IsSocketLogin(JNIEnv *env, jobject self)
{
    int state;
    (void) env; (void) self;
    pthread_mutex_lock(&g_lock);
    state = g_state;
    pthread_mutex_unlock(&g_lock);
    return state;
}

JNIEXPORT jstring JNICALL Java_aldaza_com_MainActivity_GetResultInfo(JNIEnv *env, jobject self, jint index)
{
    char text[sizeof g_info[0]] = "";
    (void) self;
    pthread_mutex_lock(&g_lock);
    if (index >= 0 && index < 3) strcpy(text, g_info[index]);
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, text);
}

/* sends buffer[0..size) to the server as one packet; host and its length are not used */
JNIEXPORT void JNICALL Java_aldaza_com_MainActivity_WriteByStun(JNIEnv *env, jobject self,
        jstring host, jint hostLength, jbyteArray buffer, jint size)
{
    jbyte *bytes;
    (void) self; (void) host; (void) hostLength;
    if (size <= 0 || size > 65535) return;
    bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    send_frame('D', bytes, size);
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
}
