/* Stand-in for the native library libavformat-56.so that com.calmevel.Compress loads: empty, it only has to load. */
