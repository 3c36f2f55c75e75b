/*
 * libc++_shared stand-in: a plain stand-in for the native library of that
 * name, not a rebuild. The app only loads it; nothing is exported.
 */
