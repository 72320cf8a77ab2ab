/*
 * Stand-in for the phone's tun device, native half (see ShadowVpnServiceBuilder.java and the
 * README): a Unix socket pair of SOCK_SEQPACKET, which keeps packets whole as a tun does.
 * Android's tun reads return at once with nothing when no packet waits; the JVM's blocking
 * read can't, so a thread sends an empty packet to the app's end every 20 ms, which the app
 * reads as nothing, until the app's end is closed.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <sys/socket.h>
#include <unistd.h>

static void *tick(void *arg)
{
    int fd = (int) (intptr_t) arg;
    while (send(fd, "", 0, MSG_DONTWAIT | MSG_NOSIGNAL) == 0 || errno == EAGAIN) {
        usleep(20000);
    }
    close(fd);
    return NULL;
}

static void set_fd(JNIEnv *env, jobject descriptor, int fd)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, descriptor), "fd", "I");
    (*env)->SetIntField(env, descriptor, field, fd);
}

JNIEXPORT void JNICALL Java_stubs_ShadowVpnServiceBuilder_pair(JNIEnv *env, jclass cls, jobject app, jobject test)
{
    int sv[2];
    pthread_t thread;
    (void) cls;
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, sv) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "socketpair failed");
        return;
    }
    set_fd(env, app, sv[0]);
    set_fd(env, test, sv[1]);
    if (pthread_create(&thread, NULL, tick, (void *) (intptr_t) dup(sv[1])) == 0) {
        pthread_detach(thread);
    }
}
