/* Stand-in for the native library libswresample-1.so that com.calmevel.Compress loads: empty, it only has to load. */
