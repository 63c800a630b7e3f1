/*
 * Stand-in for the vendor's native data manager (edcfdtm-x64), which can't be had: a small
 * JNI library for Linux with the native methods of EnDeCloudFileDataManager.
 * In place of the vendor's command file format, edcf.lcmd in the data directory holds the batch
 * id on its first line and the command on its second, and edcf.lrsp is written there with three
 * lines: batch id, command and status.
 * On load it gives the JVM its real os.name back, since the Windows host is stood in for by
 * -Dos.name=Windows, and the JDK's own socket code reads os.name too.
 */
#include <dirent.h>
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/utsname.h>
#include <unistd.h>

static char data_dir[PATH_MAX];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    struct utsname system_name;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) {
        return JNI_ERR;
    }
    if (uname(&system_name) == 0) {
        jclass system = (*env)->FindClass(env, "java/lang/System");
        jmethodID set_property = (*env)->GetStaticMethodID(env, system, "setProperty",
                "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
        (*env)->CallStaticObjectMethod(env, system, set_property,
                (*env)->NewStringUTF(env, "os.name"), (*env)->NewStringUTF(env, system_name.sysname));
    }
    return JNI_VERSION_1_8;
}

/* Keeps the data directory for the command calls; 0 when it is an existing directory. */
JNIEXPORT jint JNICALL Java_sw_programme_endecloudfileserver_manager_EnDeCloudFileDataManager_initialize(
        JNIEnv *env, jobject self, jstring path) {
    struct stat path_stat;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(data_dir, sizeof(data_dir), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    if (stat(data_dir, &path_stat) != 0 || !S_ISDIR(path_stat.st_mode)) {
        data_dir[0] = '\0';
        return 2;
    }
    return 0;
}

/* A process is a file service when it runs the caller's executable with the caller's program
 * (the first word of sun.java.command) among its arguments. */
JNIEXPORT jobject JNICALL Java_sw_programme_endecloudfileserver_manager_EnDeCloudFileDataManager_checkFileServiceProcess(
        JNIEnv *env, jobject self) {
    char own_exe[PATH_MAX], exe[PATH_MAX], program[PATH_MAX] = "", path[64], args[32768];
    jint pids[1024];
    int code = 0, count = 0;
    ssize_t length;
    DIR *proc;
    struct dirent *entry;

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get_property = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring command = (*env)->CallStaticObjectMethod(env, system, get_property,
            (*env)->NewStringUTF(env, "sun.java.command"));
    if (command != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, command, NULL);
        sscanf(chars, "%4095s", program);
        (*env)->ReleaseStringUTFChars(env, command, chars);
    }

    length = readlink("/proc/self/exe", own_exe, sizeof(own_exe) - 1);
    proc = opendir("/proc");
    if (length < 0 || proc == NULL) {
        code = -1;
    } else {
        own_exe[length] = '\0';
        while ((entry = readdir(proc)) != NULL && count < 1024) {
            int pid = atoi(entry->d_name);
            FILE *cmdline;
            size_t size, offset;
            if (pid <= 0) {
                continue;
            }
            snprintf(path, sizeof(path), "/proc/%d/exe", pid);
            length = readlink(path, exe, sizeof(exe) - 1);
            if (length < 0) {
                continue;
            }
            exe[length] = '\0';
            if (program[0] == '\0' || strcmp(exe, own_exe) != 0) {
                continue;
            }
            snprintf(path, sizeof(path), "/proc/%d/cmdline", pid);
            cmdline = fopen(path, "r");
            if (cmdline == NULL) {
                continue;
            }
            size = fread(args, 1, sizeof(args) - 1, cmdline);
            fclose(cmdline);
            args[size] = '\0';
            for (offset = 0; offset < size; offset += strlen(args + offset) + 1) {
                if (strcmp(args + offset, program) == 0) {
                    pids[count++] = pid;
                    break;
                }
            }
        }
        closedir(proc);
        code = count > 0 ? 1 : 0;
    }

    jintArray pid_array = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, pid_array, 0, count, pids);
    jclass result_class = (*env)->FindClass(env, "sw/programme/endecloudfileserver/model/ProcessCheckingResult");
    jmethodID constructor = (*env)->GetMethodID(env, result_class, "<init>", "(I[I)V");
    return (*env)->NewObject(env, result_class, constructor, code, pid_array);
}

/* Reads edcf.lcmd; NULL when initialize was not called, or the file is missing, unreadable or
 * has fewer than two lines. The checksum is a 64-bit FNV-1a hex digest of the file's bytes. */
JNIEXPORT jobject JNICALL Java_sw_programme_endecloudfileserver_manager_EnDeCloudFileDataManager_getLocalCommandData(
        JNIEnv *env, jobject self) {
    char path[PATH_MAX + 16], content[8192], checksum[17], *command, *end;
    unsigned long long hash = 14695981039346656037ULL;
    struct stat file_stat;
    FILE *file;
    size_t size, i;

    if (data_dir[0] == '\0') {
        return NULL;
    }
    snprintf(path, sizeof(path), "%s/edcf.lcmd", data_dir);
    file = fopen(path, "rb");
    if (file == NULL) {
        return NULL;
    }
    size = fread(content, 1, sizeof(content) - 1, file);
    if (fstat(fileno(file), &file_stat) != 0 || ferror(file)) {
        fclose(file);
        return NULL;
    }
    fclose(file);
    content[size] = '\0';
    for (i = 0; i < size; i++) {
        hash = (hash ^ (unsigned char) content[i]) * 1099511628211ULL;
    }
    snprintf(checksum, sizeof(checksum), "%016llx", hash);

    command = strchr(content, '\n');
    if (command == NULL) {
        return NULL;
    }
    *command++ = '\0';
    end = command + strcspn(command, "\r\n");
    if (end == command) {
        return NULL;
    }
    *end = '\0';
    content[strcspn(content, "\r")] = '\0';

    jclass data_class = (*env)->FindClass(env, "sw/programme/endecloudfileserver/model/LocalCommandData");
    jmethodID constructor = (*env)->GetMethodID(env, data_class, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;)V");
    return (*env)->NewObject(env, data_class, constructor,
            (*env)->NewStringUTF(env, content), (*env)->NewStringUTF(env, command),
            (jlong) file_stat.st_mtim.tv_sec * 1000 + file_stat.st_mtim.tv_nsec / 1000000,
            (*env)->NewStringUTF(env, checksum));
}

/* Writes edcf.lrsp; 0 when written. */
JNIEXPORT jint JNICALL Java_sw_programme_endecloudfileserver_manager_EnDeCloudFileDataManager_setLocalCommandResponse(
        JNIEnv *env, jobject self, jstring batch_id, jstring command, jstring status) {
    char path[PATH_MAX + 16];
    jstring values[3] = {batch_id, command, status};
    FILE *file;
    int i, failed = 0;

    if (data_dir[0] == '\0') {
        return 1;
    }
    snprintf(path, sizeof(path), "%s/edcf.lrsp", data_dir);
    file = fopen(path, "w");
    if (file == NULL) {
        return 2;
    }
    for (i = 0; i < 3; i++) {
        const char *chars = (*env)->GetStringUTFChars(env, values[i], NULL);
        failed |= fprintf(file, "%s\n", chars) < 0;
        (*env)->ReleaseStringUTFChars(env, values[i], chars);
    }
    failed |= fclose(file) != 0;
    return failed ? 3 : 0;
}
