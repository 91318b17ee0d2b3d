/* Stand-in for libcompress.so, the natives of com.calmevel.Compress: hands the work on to Debian's ffmpeg. */
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

#define MSG_START 1
#define MSG_END 2

static jobject weak_this; /* global ref to the WeakReference of the last Compress set up */

static void post_event(JNIEnv *env, jobject thiz, int what, int arg0, jstring arg1) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative",
                                               "(Ljava/lang/Object;IILjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, post, weak_this, what, arg0, arg1);
}

JNIEXPORT void JNICALL Java_com_calmevel_Compress_native_1setup(JNIEnv *env, jobject thiz, jobject weak) {
    if (weak_this) (*env)->DeleteGlobalRef(env, weak_this);
    weak_this = (*env)->NewGlobalRef(env, weak);
}

JNIEXPORT void JNICALL Java_com_calmevel_Compress_native_1finalize(JNIEnv *env, jobject thiz) {
    if (weak_this) (*env)->DeleteGlobalRef(env, weak_this);
    weak_this = NULL;
}

/* Runs on the thread Compress.setDataSource starts: compresses src into dest at the video bit rate
 * rate (e.g. "600k"), scaled to ratio (WxH) when given; MSG_END carries ffmpeg's exit status and dest. */
JNIEXPORT void JNICALL Java_com_calmevel_Compress__1setDataSource(JNIEnv *env, jobject thiz, jstring src,
                                                                 jstring dest, jstring ratio, jstring rate) {
    const char *s = (*env)->GetStringUTFChars(env, src, NULL);
    const char *d = (*env)->GetStringUTFChars(env, dest, NULL);
    const char *ra = (*env)->GetStringUTFChars(env, ratio, NULL);
    const char *rt = (*env)->GetStringUTFChars(env, rate, NULL);
    char *argv[16] = {"ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-i", (char *) s, "-b:v", (char *) rt};
    int argc = 9, status = -1;
    pid_t pid;
    posix_spawn_file_actions_t actions;

    if (*ra) {
        argv[argc++] = "-s";
        argv[argc++] = (char *) ra;
    }
    argv[argc++] = (char *) d;
    post_event(env, thiz, MSG_START, 0, src);
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 1, "/dev/null", O_WRONLY, 0);
    if (posix_spawn(&pid, "/usr/bin/ffmpeg", &actions, NULL, argv, environ) == 0
            && waitpid(pid, &status, 0) == pid && WIFEXITED(status)) {
        status = WEXITSTATUS(status);
    }
    posix_spawn_file_actions_destroy(&actions);
    (*env)->ReleaseStringUTFChars(env, src, s);
    (*env)->ReleaseStringUTFChars(env, dest, d);
    (*env)->ReleaseStringUTFChars(env, ratio, ra);
    (*env)->ReleaseStringUTFChars(env, rate, rt);
    post_event(env, thiz, MSG_END, status, dest);
}
