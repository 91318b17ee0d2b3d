/* Stand-in for the native library libavcodec-56.so that com.calmevel.Compress loads: empty, it only has to load. */
