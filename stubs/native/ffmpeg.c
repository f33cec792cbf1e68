/* Stand-in for the downloaded ffmpeg JNI library: ffmpeg.Ffmpeg's natives run an ffmpeg executable (built with libopenh264 and aac) as a child process. */
#include <jni.h>
#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

/* The folder the build unpacked ffmpeg and its libraries into; without it, ffmpeg on the PATH. */
#ifndef FFMPEG_HOME
#define FFMPEG_HOME ""
#endif

/* Starts "ffmpeg argv..." with its output appended to log (or dropped); returns its pid as the task id, or -1. */
JNIEXPORT jint JNICALL Java_cn_m4399_operate_ffmpeg_Ffmpeg_exec(JNIEnv *env, jclass clazz, jobjectArray argv, jstring log) {
    int argc = (*env)->GetArrayLength(env, argv);
    char **args = calloc(argc + 2, sizeof(char *));
    char program[4096] = "ffmpeg";
    if (FFMPEG_HOME[0] != '\0' && access(FFMPEG_HOME "/ffmpeg", F_OK) == 0) {
        strcpy(program, FFMPEG_HOME "/ffmpeg");
        chmod(program, 0755);
    }
    args[0] = program;
    for (int i = 0; i < argc; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, argv, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        args[i + 1] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
        (*env)->DeleteLocalRef(env, arg);
    }
    /* The unpacked libraries load from FFMPEG_HOME: the child's environment gets it as LD_LIBRARY_PATH. */
    int envc = 0;
    while (environ[envc] != NULL) envc++;
    char **envp = calloc(envc + 2, sizeof(char *));
    int n = 0;
    for (int i = 0; i < envc; i++) {
        if (strncmp(environ[i], "LD_LIBRARY_PATH=", 16) != 0) envp[n++] = environ[i];
    }
    envp[n] = "LD_LIBRARY_PATH=" FFMPEG_HOME;
    const char *logPath = log == NULL ? NULL : (*env)->GetStringUTFChars(env, log, NULL);
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_addopen(&actions, 1, logPath == NULL ? "/dev/null" : logPath, O_WRONLY | O_CREAT | O_APPEND, 0644);
    posix_spawn_file_actions_adddup2(&actions, 1, 2);
    pid_t pid;
    int failed = posix_spawnp(&pid, program, &actions, NULL, args, envp);
    posix_spawn_file_actions_destroy(&actions);
    if (logPath != NULL) (*env)->ReleaseStringUTFChars(env, log, logPath);
    for (int i = 1; i <= argc; i++) free(args[i]);
    free(args);
    free(envp);
    return failed ? -1 : pid;
}

/* Waits for the task; returns ffmpeg's exit code, or -1 if it was killed or is unknown. */
JNIEXPORT jint JNICALL Java_cn_m4399_operate_ffmpeg_Ffmpeg_waitFor(JNIEnv *env, jclass clazz, jint taskId) {
    int status;
    if (taskId <= 0 || waitpid(taskId, &status, 0) != taskId) return -1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

JNIEXPORT void JNICALL Java_cn_m4399_operate_ffmpeg_Ffmpeg_cancel(JNIEnv *env, jclass clazz, jint taskId) {
    if (taskId > 0) kill(taskId, SIGTERM);
}

/* Runs the command to its end; returns the exit code. */
JNIEXPORT jint JNICALL Java_cn_m4399_operate_ffmpeg_Ffmpeg_cmd(JNIEnv *env, jclass clazz, jobjectArray argv, jstring log) {
    return Java_cn_m4399_operate_ffmpeg_Ffmpeg_waitFor(env, clazz, Java_cn_m4399_operate_ffmpeg_Ffmpeg_exec(env, clazz, argv, log));
}
