/*
 * Stand-in for the native ReceiverLibrarySupport library, through which
 * com.quatatec.rcsdk.macosx.OSXReceiverLibrary reaches ResponseCard receivers
 * on macOS; these machines have neither. Its receivers are the files in the
 * folder $RECEIVER_STUBS/mac, in name order, each named by its serial number.
 * From startPolling until endPolling or shutdown, a thread of its own watches
 * them: each line appended to one (six characters of card id, then the
 * response, such as A1B2C3B) becomes processResponse(serialNumber, cardId,
 * response) on OSXReceiverLibrary.getInstance().
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_RECEIVERS 64
#define NAME_LENGTH 256

struct receiver {
    char serialNumber[NAME_LENGTH];
    int channel;
    long offset;
    int watched;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct receiver receivers[MAX_RECEIVERS];
static int known;
static JavaVM *vm;
static jclass libraryClass;
static pthread_t thread;
static volatile int polling;

static int by_name(const void *a, const void *b) {
    return strcmp((const char *) a, (const char *) b);
}

/* Lists the receivers' serial numbers in name order; gives their count. */
static int list_receivers(char names[MAX_RECEIVERS][NAME_LENGTH]) {
    const char *stubs = getenv("RECEIVER_STUBS");
    char folder[4096];
    struct dirent *entry;
    DIR *dir;
    int count = 0;
    if (stubs == NULL) {
        return 0;
    }
    snprintf(folder, sizeof folder, "%s/mac", stubs);
    if ((dir = opendir(folder)) == NULL) {
        return 0;
    }
    while ((entry = readdir(dir)) != NULL && count < MAX_RECEIVERS) {
        if (entry->d_name[0] != '.') {
            snprintf(names[count++], NAME_LENGTH, "%s", entry->d_name);
        }
    }
    closedir(dir);
    qsort(names, count, NAME_LENGTH, by_name);
    return count;
}

/* The file that stands for a receiver. */
static void receiver_path(char path[4096 + NAME_LENGTH], const char *serialNumber) {
    snprintf(path, 4096 + NAME_LENGTH, "%s/mac/%s", getenv("RECEIVER_STUBS"), serialNumber);
}

static long file_size(const char *serialNumber) {
    char path[4096 + NAME_LENGTH];
    struct stat status;
    receiver_path(path, serialNumber);
    return stat(path, &status) == 0 ? status.st_size : 0;
}

/* The state kept for a serial number; the caller holds the lock. */
static struct receiver *find(const char *serialNumber) {
    int i;
    for (i = 0; i < known; i++) {
        if (strcmp(receivers[i].serialNumber, serialNumber) == 0) {
            return &receivers[i];
        }
    }
    if (known == MAX_RECEIVERS) {
        return NULL;
    }
    snprintf(receivers[known].serialNumber, NAME_LENGTH, "%s", serialNumber);
    receivers[known].channel = 41;
    receivers[known].watched = 0;
    return &receivers[known++];
}

/* The state of the receiver at an index; the caller holds the lock. */
static struct receiver *at(int index) {
    char names[MAX_RECEIVERS][NAME_LENGTH];
    if (index < 0 || index >= list_receivers(names)) {
        return NULL;
    }
    return find(names[index]);
}

/* Hands the whole lines appended to a receiver's file to processResponse. */
static void read_presses(JNIEnv *env, jobject library, jmethodID process, struct receiver *r) {
    char path[4096 + NAME_LENGTH], line[NAME_LENGTH];
    FILE *file;
    int c, n;
    receiver_path(path, r->serialNumber);
    if ((file = fopen(path, "rb")) == NULL) {
        return;
    }
    fseek(file, r->offset, SEEK_SET);
    for (;;) {
        n = 0;
        while ((c = fgetc(file)) != EOF && c != '\n') {
            if (n < NAME_LENGTH - 1 && c != '\r') {
                line[n++] = (char) c;
            }
        }
        if (c != '\n') {
            break;
        }
        r->offset = ftell(file);
        line[n] = 0;
        if (n > 6) {
            jstring serialNumber = (*env)->NewStringUTF(env, r->serialNumber);
            jstring response = (*env)->NewStringUTF(env, line + 6);
            line[6] = 0;
            jstring cardId = (*env)->NewStringUTF(env, line);
            (*env)->CallVoidMethod(env, library, process, serialNumber, cardId, response);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
            }
            (*env)->DeleteLocalRef(env, serialNumber);
            (*env)->DeleteLocalRef(env, cardId);
            (*env)->DeleteLocalRef(env, response);
        }
    }
    fclose(file);
}

static void *watch(void *unused) {
    char names[MAX_RECEIVERS][NAME_LENGTH];
    JNIEnv *env;
    jobject library;
    jmethodID process;
    int i, count;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    library = (*env)->CallStaticObjectMethod(env, libraryClass, (*env)->GetStaticMethodID(env, libraryClass,
            "getInstance", "()Lcom/quatatec/rcsdk/macosx/OSXReceiverLibrary;"));
    process = (*env)->GetMethodID(env, libraryClass, "processResponse",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    while (polling) {
        count = list_receivers(names);
        for (i = 0; i < count; i++) {
            struct receiver *r;
            pthread_mutex_lock(&lock);
            r = find(names[i]);
            if (r != NULL && !r->watched) {
                r->offset = 0;
                r->watched = 1;
            }
            pthread_mutex_unlock(&lock);
            if (r != NULL) {
                read_presses(env, library, process, r);
            }
        }
        usleep(20000);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Presses are what is appended from now on; a receiver attached later is read from its start. */
JNIEXPORT jboolean JNICALL Java_com_quatatec_rcsdk_macosx_OSXReceiverLibrary_startPolling(JNIEnv *env, jobject self) {
    char names[MAX_RECEIVERS][NAME_LENGTH];
    struct receiver *r;
    int i, count;
    if (polling) {
        return JNI_TRUE;
    }
    (*env)->GetJavaVM(env, &vm);
    if (libraryClass == NULL) {
        libraryClass = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, self));
    }
    count = list_receivers(names);
    pthread_mutex_lock(&lock);
    for (i = 0; i < known; i++) {
        receivers[i].watched = 0;
    }
    for (i = 0; i < count; i++) {
        if ((r = find(names[i])) != NULL) {
            r->offset = file_size(names[i]);
            r->watched = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    polling = 1;
    if (pthread_create(&thread, NULL, watch, NULL) != 0) {
        polling = 0;
    }
    return polling ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_quatatec_rcsdk_macosx_OSXReceiverLibrary_endPolling(JNIEnv *env, jobject self) {
    if (polling) {
        polling = 0;
        pthread_join(thread, NULL);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_quatatec_rcsdk_macosx_OSXReceiverLibrary_isPolling(JNIEnv *env, jobject self) {
    return polling ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_quatatec_rcsdk_macosx_OSXReceiverLibrary_shutdown(JNIEnv *env, jobject self) {
    Java_com_quatatec_rcsdk_macosx_OSXReceiverLibrary_endPolling(env, self);
}

JNIEXPORT jint JNICALL Java_com_quatatec_rcsdk_macosx_OSXReceiverLibrary_getReceiverCount(JNIEnv *env, jobject self) {
    char names[MAX_RECEIVERS][NAME_LENGTH];
    return list_receivers(names);
}

JNIEXPORT jstring JNICALL Java_com_quatatec_rcsdk_macosx_OSXReceiverLibrary_getReceiverChannel(JNIEnv *env, jobject self, jint index) {
    char channel[16];
    struct receiver *r;
    pthread_mutex_lock(&lock);
    r = at(index);
    if (r != NULL) {
        snprintf(channel, sizeof channel, "%d", r->channel);
    }
    pthread_mutex_unlock(&lock);
    return r == NULL ? NULL : (*env)->NewStringUTF(env, channel);
}

JNIEXPORT void JNICALL Java_com_quatatec_rcsdk_macosx_OSXReceiverLibrary_setReceiverChannel(JNIEnv *env, jobject self, jstring channel, jint index) {
    const char *digits = (*env)->GetStringUTFChars(env, channel, NULL);
    struct receiver *r;
    pthread_mutex_lock(&lock);
    r = at(index);
    if (r != NULL) {
        r->channel = atoi(digits);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, channel, digits);
}

JNIEXPORT jstring JNICALL Java_com_quatatec_rcsdk_macosx_OSXReceiverLibrary_getReceiverVersion(JNIEnv *env, jobject self, jint index) {
    return (*env)->NewStringUTF(env, "ReceiverLibrarySupport stand-in 1.0");
}

JNIEXPORT jstring JNICALL Java_com_quatatec_rcsdk_macosx_OSXReceiverLibrary_getReceiverSerialNumber(JNIEnv *env, jobject self, jint index) {
    char names[MAX_RECEIVERS][NAME_LENGTH];
    if (index < 0 || index >= list_receivers(names)) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, names[index]);
}

JNIEXPORT jstring JNICALL Java_com_quatatec_rcsdk_macosx_OSXReceiverLibrary_getReceiverType(JNIEnv *env, jobject self, jint index) {
    return (*env)->NewStringUTF(env, "ResponseCard receiver (stand-in)");
}
