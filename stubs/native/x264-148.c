/* Stand-in for the native library libx264-148.so that com.calmevel.Compress loads: empty, it only has to load. */
