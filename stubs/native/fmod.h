/*
 * Stand-in for the FMOD sound engine, which is not served here: the one call the app's native
 * library makes of it. See fmod.c.
 */
#ifndef FMOD_STAND_IN_H
#define FMOD_STAND_IN_H

/* Plays interleaved 16-bit samples; returns once they have had their time at that rate. */
void fmod_output(const short *samples, int frames, int channels, int rate);

#endif
