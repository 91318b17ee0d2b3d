/* Stand-in for the native library libpostproc-53.so that com.calmevel.Compress loads: empty, it only has to load. */
