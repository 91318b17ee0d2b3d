/* Stand-in for the native library libavutil-54.so that com.calmevel.Compress loads: empty, it only has to load. */
