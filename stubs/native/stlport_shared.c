/*
 * Stand-in for the NDK's C++ runtime (libstlport_shared), which is not served here. The app only
 * loads it; the native library written here is C and needs nothing from it, so it is empty.
 */
