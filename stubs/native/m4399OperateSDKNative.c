/* Stand-in for libm4399OperateSDKNative: TaskMerge.applyPatch hands the xdelta3 merge to Debian's xdelta3 tool. */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

/* Decodes patch against oldApk into newApk; returns xdelta3's exit status, or -1 if it can't run. */
JNIEXPORT jint JNICALL Java_cn_m4399_operate_main_upgrade_TaskMerge_applyPatch(
        JNIEnv *env, jclass clazz, jstring oldApk, jstring patch, jstring newApk) {
    const char *oldPath = (*env)->GetStringUTFChars(env, oldApk, NULL);
    const char *patchPath = (*env)->GetStringUTFChars(env, patch, NULL);
    const char *newPath = (*env)->GetStringUTFChars(env, newApk, NULL);
    char *argv[] = {"xdelta3", "-d", "-f", "-s", (char *) oldPath, (char *) patchPath, (char *) newPath, NULL};
    pid_t pid;
    int status = -1;
    if (posix_spawnp(&pid, "xdelta3", NULL, NULL, argv, environ) == 0 && waitpid(pid, &status, 0) == pid) {
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    } else {
        status = -1;
    }
    (*env)->ReleaseStringUTFChars(env, oldApk, oldPath);
    (*env)->ReleaseStringUTFChars(env, patch, patchPath);
    (*env)->ReleaseStringUTFChars(env, newApk, newPath);
    return status;
}
