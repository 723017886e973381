/*
 * Stand-in for the FMOD sound engine (libfmod), which is not served here. Its output plays to no
 * device: it takes the samples and paces them at their rate, as a sound card would.
 */
#include <time.h>

#include "fmod.h"

void fmod_output(const short *samples, int frames, int channels, int rate) {
    long long nanos = (long long) frames * 1000000000LL / rate;
    struct timespec wait = { (time_t) (nanos / 1000000000LL), (long) (nanos % 1000000000LL) };
    (void) samples;
    (void) channels;
    nanosleep(&wait, NULL);
}
