/*
 * Stand-in for the UsbHidApi library, which drives USB HID (RF) ResponseCard
 * receivers; these machines have neither. It stands for one receiver: the
 * first file, by name, in the folder $RECEIVER_STUBS/hid, named by its serial
 * number. It answers "v0" (version) and "c1" (channel), takes "c0ddd" (set the
 * channel), and between "p1" and "p0" hands each new line appended to the file
 * (a keypad press such as A1B2C3B) to Read as one report.
 */
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define REPORT_LENGTH 64
#define STX 0x02
#define ETX 0x03

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char path[4096];
static int channel = 41;
static int polling;
static long offset;
static char answer[REPORT_LENGTH];

/* Finds the first file in $RECEIVER_STUBS/hid: its name is the serial number. */
static int find_receiver(char *serialNumber, size_t size) {
    const char *stubs = getenv("RECEIVER_STUBS");
    char folder[4000], first[256] = "";
    struct dirent *entry;
    DIR *dir;
    if (stubs == NULL) {
        return 0;
    }
    snprintf(folder, sizeof folder, "%s/hid", stubs);
    if ((dir = opendir(folder)) == NULL) {
        return 0;
    }
    while ((entry = readdir(dir)) != NULL) {
        if (entry->d_name[0] != '.' && (first[0] == 0 || strcmp(entry->d_name, first) < 0)) {
            snprintf(first, sizeof first, "%s", entry->d_name);
        }
    }
    closedir(dir);
    if (first[0] == 0) {
        return 0;
    }
    snprintf(path, sizeof path, "%s/%s", folder, first);
    snprintf(serialNumber, size, "%s", first);
    return 1;
}

int Open(int vendorId, int productId, char *deviceName, char *manufacturer, char *serialNumber, int interfaceNumber) {
    int found;
    pthread_mutex_lock(&lock);
    found = find_receiver(serialNumber, 20);
    if (found) {
        snprintf(deviceName, 50, "%s", "ResponseCard RF receiver (stand-in)");
        snprintf(manufacturer, 50, "%s", "UsbHidApi stand-in");
        polling = 0;
        answer[0] = 0;
    }
    pthread_mutex_unlock(&lock);
    return found;
}

void GetReportLengths(int *input, int *output) {
    *input = REPORT_LENGTH;
    *output = REPORT_LENGTH;
}

int Write(unsigned char *data) {
    char command[REPORT_LENGTH + 1];
    int i = 0, n = 0;
    struct stat status;
    while (i < REPORT_LENGTH && data[i] != STX) {
        i++;
    }
    for (i++; i < REPORT_LENGTH && data[i] != ETX; i++) {
        command[n++] = data[i];
    }
    command[n] = 0;
    pthread_mutex_lock(&lock);
    if (strcmp(command, "v0") == 0) {
        snprintf(answer, sizeof answer, "%s", "UsbHidApi stand-in 1.0");
    } else if (strcmp(command, "c1") == 0) {
        snprintf(answer, sizeof answer, "%03d", channel);
    } else if (n == 5 && strncmp(command, "c0", 2) == 0) {
        channel = atoi(command + 2);
    } else if (strcmp(command, "p1") == 0) {
        polling = 1;
        offset = stat(path, &status) == 0 ? status.st_size : 0;
    } else if (strcmp(command, "p0") == 0) {
        polling = 0;
    }
    pthread_mutex_unlock(&lock);
    return REPORT_LENGTH;
}

/* Takes the next whole line appended to the receiver's file, if there is one. */
static int next_line(char *line, int size) {
    FILE *file = fopen(path, "rb");
    int c = EOF, n = 0;
    if (file == NULL) {
        return 0;
    }
    fseek(file, offset, SEEK_SET);
    while ((c = fgetc(file)) != EOF && c != '\n') {
        if (n < size - 1 && c != '\r') {
            line[n++] = (char) c;
        }
    }
    if (c == '\n') {
        offset = ftell(file);
    }
    fclose(file);
    line[n] = 0;
    return c == '\n';
}

/* Fills one report: report id 0, then STX, the text and ETX. */
static int report(unsigned char *data, const char *text) {
    memset(data, 0, REPORT_LENGTH);
    data[1] = STX;
    memcpy(data + 2, text, strlen(text));
    data[2 + strlen(text)] = ETX;
    return REPORT_LENGTH;
}

int Read(unsigned char *data) {
    char line[REPORT_LENGTH - 3];
    int n = 0;
    pthread_mutex_lock(&lock);
    if (answer[0] != 0) {
        n = report(data, answer);
        answer[0] = 0;
    } else if (polling && next_line(line, sizeof line)) {
        n = report(data, line);
    }
    pthread_mutex_unlock(&lock);
    return n;
}

void CloseRead(void) {
    pthread_mutex_lock(&lock);
    polling = 0;
    pthread_mutex_unlock(&lock);
}

void CloseWrite(void) {
    pthread_mutex_lock(&lock);
    answer[0] = 0;
    pthread_mutex_unlock(&lock);
}
