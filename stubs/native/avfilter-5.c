/* Stand-in for the native library libavfilter-5.so that com.calmevel.Compress loads: empty, it only has to load. */
