/*
 * The phone's wall clock for tools/start.sh, preloaded (LD_PRELOAD) into the app's and the stand-in's JVMs: the
 * real-time clock (System.currentTimeMillis, Calendar, Instant) runs ahead by the milliseconds held in the first
 * 8 bytes (a native-order long) of the file named by $HOST_CLOCK, which the clock command of host.PhoneHost moves on.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <fcntl.h>
#include <stdlib.h>
#include <sys/mman.h>
#include <time.h>

static const long long none;
static volatile const long long *ahead;

int clock_gettime(clockid_t id, struct timespec *ts) {
    static int (*real)(clockid_t, struct timespec *);
    if (!real) real = (int (*)(clockid_t, struct timespec *)) dlsym(RTLD_NEXT, "clock_gettime");
    int r = real(id, ts);
    if (r != 0 || (id != CLOCK_REALTIME && id != CLOCK_REALTIME_COARSE)) return r;
    if (!ahead) {
        const char *file = getenv("HOST_CLOCK");
        int fd = file ? open(file, O_RDONLY) : -1;
        void *map = fd < 0 ? MAP_FAILED : mmap(NULL, sizeof none, PROT_READ, MAP_SHARED, fd, 0);
        ahead = map == MAP_FAILED ? &none : map;
    }
    long long ms = *ahead, ns = ts->tv_nsec + ms % 1000 * 1000000;
    ts->tv_sec += ms / 1000 + ns / 1000000000;
    ts->tv_nsec = ns % 1000000000;
    return r;
}
