/*
 * Stand-in for the native game host libgamehost of the Android launcher. start really starts a
 * Java process: a double fork, so the caller neither blocks nor keeps a zombie, leaving game.out,
 * game.pid and game.exit in the run folder. The other calls only keep a little state that the
 * next call reads back; there is no game behind them.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define FN(name) Java_to_zalretra_launcher_game_GameHost_##name

extern char **environ;

/* A malloc'd copy of a Java string; NULL for null. */
static char *utf(JNIEnv *env, jstring s)
{
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return NULL;
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static char *join(const char *a, const char *b)
{
    char *s = NULL;
    return asprintf(&s, "%s%s", a, b) < 0 ? NULL : s;
}

/* Appends the strings of a Java array to list at *n. */
static void add_all(JNIEnv *env, jobjectArray array, char **list, int *n)
{
    jsize count = array ? (*env)->GetArrayLength(env, array) : 0;
    for (jsize i = 0; i < count; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, array, i);
        char *c = utf(env, s);
        if (c) list[(*n)++] = c;
        (*env)->DeleteLocalRef(env, s);
    }
}

/* javaHome/bin/java when runnable, else the java of the JVM this library runs in; NULL if none. */
static char *find_java(JNIEnv *env, const char *java_home)
{
    char *java = java_home ? join(java_home, "/bin/java") : NULL;
    if (java && access(java, X_OK) == 0) return java;
    free(java);
    java = NULL;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = system ? (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring key = get ? (*env)->NewStringUTF(env, "java.home") : NULL;
    jstring own = key ? (jstring)(*env)->CallStaticObjectMethod(env, system, get, key) : NULL;
    char *home = (*env)->ExceptionCheck(env) ? NULL : utf(env, own);
    (*env)->ExceptionClear(env);
    if (home) java = join(home, "/bin/java");
    free(home);
    if (java && access(java, X_OK) == 0) return java;
    free(java);
    return NULL;
}

/* Writes "value\n" to part and renames it to path; safe in a forked child. */
static void put(const char *part, const char *path, unsigned long value)
{
    char buf[24];
    char *p = buf + sizeof buf;
    *--p = '\n';
    do { *--p = (char)('0' + value % 10); value /= 10; } while (value);
    int fd = open(part, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
    if (fd < 0) return;
    ssize_t w = write(fd, p, (size_t)(buf + sizeof buf - p));
    close(fd);
    if (w > 0) rename(part, path); else unlink(part);
}

static void close_from(int first)
{
    if (close_range((unsigned)first, ~0U, 0) != 0)
        for (int fd = first; fd < 4096; fd++) close(fd);
}

/*
 * The waiting process: starts java with its output in out, writes game.pid, tells the caller on
 * fd 3 (one byte) that java runs, waits for it and writes game.exit. Never returns.
 */
static void wait_java(char **paths, char **argv, char **envp)
{
    int q[2];
    int null = open("/dev/null", O_RDWR);
    if (null < 0 || dup2(null, 0) < 0 || dup2(null, 1) < 0 || dup2(null, 2) < 0) _exit(1);
    if (null > 3) close(null);
    if (pipe2(q, O_CLOEXEC) != 0) _exit(1);
    pid_t java = fork();
    if (java == 0) {
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        close(3);
        int out = open(paths[0], O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
        if (out >= 0 && dup2(out, 1) >= 0 && dup2(out, 2) >= 0 && chdir(paths[5]) == 0)
            execve(argv[0], argv, envp);
        int e = errno;
        if (write(q[1], &e, sizeof e) < 0) _exit(127);
        _exit(127);
    }
    close(q[1]);
    int e;
    ssize_t n = -1;
    while (java > 0 && (n = read(q[0], &e, sizeof e)) < 0 && errno == EINTR) {}
    int status = 0;
    if (java > 0 && n != 0) {   /* java did not start: no files, fd 3 closes unwritten */
        while (waitpid(java, &status, 0) < 0 && errno == EINTR) {}
        _exit(1);
    }
    if (java < 0) _exit(1);
    put(paths[2], paths[1], (unsigned long)java);
    if (write(3, "", 1) < 0) _exit(1);
    close(3);
    while (waitpid(java, &status, 0) < 0 && errno == EINTR) {}
    int code = WIFEXITED(status) ? WEXITSTATUS(status)
             : WIFSIGNALED(status) ? 128 + WTERMSIG(status) : 1;
    put(paths[4], paths[3], (unsigned long)code);
    _exit(0);
}

/*
 * Starts java [jvmOptions] mainClass [gameArgs] in workingDir with the environment entries set.
 * 0 once java runs; 1 no runnable java, 2 run folder not writable, 3 no process, 4 java did not start.
 */
JNIEXPORT jint JNICALL FN(start)(JNIEnv *env, jclass cls, jstring javaHome,
        jobjectArray environment, jobjectArray jvmOptions, jstring mainClass,
        jobjectArray gameArgs, jstring workingDir, jstring runDir, jboolean logOutput)
{
    (void)cls;
    (void)logOutput; /* output always goes to game.out; there is no system log here */
    char *home = utf(env, javaHome), *main = utf(env, mainClass);
    char *dir = utf(env, workingDir), *run = utf(env, runDir);
    char *java = find_java(env, home);
    int result = 0;
    if (!java) result = 1;
    if (!main || !dir || !run) result = result ? result : 4;

    /* game.out, game.pid, game.pid.part, game.exit, game.exit.part, working dir */
    char *paths[6] = {0};
    if (run) {
        paths[0] = join(run, "/game.out");
        paths[1] = join(run, "/game.pid");
        paths[2] = join(run, "/game.pid.part");
        paths[3] = join(run, "/game.exit");
        paths[4] = join(run, "/game.exit.part");
    }
    paths[5] = dir;
    int out = paths[0] ? open(paths[0], O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644) : -1;
    if (out < 0) result = result ? result : 2;
    else close(out);

    int nopts = jvmOptions ? (*env)->GetArrayLength(env, jvmOptions) : 0;
    int nargs = gameArgs ? (*env)->GetArrayLength(env, gameArgs) : 0;
    int nenv = environment ? (*env)->GetArrayLength(env, environment) : 0;
    int nown = 0;
    while (environ[nown]) nown++;
    char **argv = calloc((size_t)(nopts + nargs + 3), sizeof *argv);
    char **envp = calloc((size_t)(nenv + nown + 1), sizeof *envp);
    if (!argv || !envp) {   /* out of memory: nothing to start with */
        free(argv);
        free(envp);
        for (int i = 0; i < 6; i++) free(paths[i]);
        free(java);
        free(home);
        free(main);
        free(run);
        return 3;
    }
    int na = 0, ne = 0;
    argv[na++] = java;
    add_all(env, jvmOptions, argv, &na);
    argv[na++] = main;
    add_all(env, gameArgs, argv, &na);
    add_all(env, environment, envp, &ne);
    int given = ne;
    for (int i = 0; i < nown; i++) {   /* this process's entries not given a new value */
        size_t len = strcspn(environ[i], "=");
        int same = 0;
        for (int g = 0; g < given && !same; g++)
            same = strncmp(envp[g], environ[i], len) == 0 && envp[g][len] == '=';
        if (!same) envp[ne++] = environ[i];
    }

    int p[2];
    if (result == 0 && pipe2(p, O_CLOEXEC) != 0) result = 3;
    if (result == 0) {
        pid_t middle = fork();
        if (middle == 0) {
            /* the middle process forks the waiter and ends, so the waiter has no parent to haunt */
            pid_t waiter = fork();
            if (waiter != 0) _exit(waiter < 0);
            if (dup2(p[1], 3) < 0) _exit(1);
            close_from(4);
            wait_java(paths, argv, envp);
        }
        close(p[1]);
        char ok = 1;
        ssize_t n = -1;
        if (middle > 0) {
            while (waitpid(middle, NULL, 0) < 0 && errno == EINTR) {}
            while ((n = read(p[0], &ok, 1)) < 0 && errno == EINTR) {}
        }
        close(p[0]);
        result = middle < 0 ? 3 : (n == 1 && ok == 0) ? 0 : 4;
    }

    for (int i = 1; i < na; i++) if (argv[i] != main) free(argv[i]);
    for (int i = 0; i < given; i++) free(envp[i]);
    for (int i = 0; i < 6; i++) free(paths[i]);
    free(argv);
    free(envp);
    free(java);
    free(home);
    free(main);
    free(run);
    return result;
}

/* The rest: state that the next call reads back. */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jbyte *clip;
static jsize clip_len;
static volatile jint pastes, frame_count, pace_hz, pace_allowed, shape;
static volatile jboolean pad_connected, is_focused, is_grabbed, has_stacks, sound_on, has_surface;
static volatile jint pad_buttons, last_key, last_text, last_action;
static volatile float last_x, last_y;

JNIEXPORT void JNICALL FN(pace)(JNIEnv *env, jclass cls, jint hz, jint allowed)
{
    pace_hz = hz;
    pace_allowed = allowed;
}

JNIEXPORT void JNICALL FN(paste)(JNIEnv *env, jclass cls, jbyteArray text)
{
    jsize len = text ? (*env)->GetArrayLength(env, text) : 0;
    jbyte *copy = malloc(len ? (size_t)len : 1);
    if (!copy) return;
    if (len) (*env)->GetByteArrayRegion(env, text, 0, len, copy);
    pthread_mutex_lock(&lock);
    free(clip);
    clip = copy;
    clip_len = len;
    pastes++;
    pthread_mutex_unlock(&lock);
}

/* The bytes last pasted; null before any paste. */
JNIEXPORT jbyteArray JNICALL FN(copied)(JNIEnv *env, jclass cls)
{
    jbyteArray out = NULL;
    pthread_mutex_lock(&lock);
    if (clip && (out = (*env)->NewByteArray(env, clip_len)) != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, clip_len, clip);
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jint JNICALL FN(copies)(JNIEnv *env, jclass cls)
{
    return pastes;
}

/*
 * out[0] = frames counted by frame(); a longer out also gets what input last reached the host:
 * the key, the gamepad's buttons, the pointer's action and its x and y as float bits. Returns the
 * slots filled.
 */
JNIEXPORT jint JNICALL FN(swaps)(JNIEnv *env, jclass cls, jintArray out)
{
    jsize n = out ? (*env)->GetArrayLength(env, out) : 0;
    if (n < 1) return 0;
    float xy[2] = { last_x, last_y };
    jint all[6] = { frame_count, last_key, pad_buttons, last_action };
    memcpy(all + 4, xy, sizeof xy);
    if (n > 6) n = 6;
    (*env)->SetIntArrayRegion(env, out, 0, n, all);
    return n;
}

/* One slice as a pair: frames counted by frame(), time 0; returns the slices filled. */
JNIEXPORT jint JNICALL FN(frames)(JNIEnv *env, jclass cls, jintArray out)
{
    if (!out || (*env)->GetArrayLength(env, out) < 2) return 0;
    jint slice[2] = { frame_count, 0 };
    (*env)->SetIntArrayRegion(env, out, 0, 2, slice);
    return 1;
}

JNIEXPORT void JNICALL FN(gamepad)(JNIEnv *env, jclass cls, jboolean connected, jint buttons,
        jfloatArray axes)
{
    pad_connected = connected;
    pad_buttons = buttons;
}

JNIEXPORT jboolean JNICALL FN(gamepadRead)(JNIEnv *env, jclass cls)
{
    return pad_connected;
}

JNIEXPORT jboolean JNICALL FN(grabbed)(JNIEnv *env, jclass cls)
{
    return is_grabbed;
}

JNIEXPORT jboolean JNICALL FN(stacks)(JNIEnv *env, jclass cls)
{
    return has_stacks;
}

JNIEXPORT jint JNICALL FN(cursorShape)(JNIEnv *env, jclass cls)
{
    return shape;
}

JNIEXPORT void JNICALL FN(text)(JNIEnv *env, jclass cls, jint codepoint)
{
    last_text = codepoint;
}

JNIEXPORT void JNICALL FN(sound)(JNIEnv *env, jclass cls, jstring openal, jboolean on)
{
    sound_on = on;
}

JNIEXPORT void JNICALL FN(key)(JNIEnv *env, jclass cls, jint code, jint action, jint mods)
{
    last_key = code;
}

JNIEXPORT void JNICALL FN(frame)(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    frame_count++;
}

JNIEXPORT void JNICALL FN(pointer)(JNIEnv *env, jclass cls, jint action, jint source, jint button,
        jfloat x, jfloat y)
{
    last_action = action;
    last_x = x;
    last_y = y;
}

JNIEXPORT void JNICALL FN(scroll)(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
}

JNIEXPORT void JNICALL FN(focus)(JNIEnv *env, jclass cls, jboolean focused)
{
    is_focused = focused;
}

JNIEXPORT void JNICALL FN(setSurface)(JNIEnv *env, jclass cls, jobject surface)
{
    has_surface = surface != NULL;
}

JNIEXPORT void JNICALL FN(close)(JNIEnv *env, jclass cls)
{
    has_surface = JNI_FALSE;
    pad_connected = JNI_FALSE;
}
