/* Stand-in for the native library libswscale-3.so that com.calmevel.Compress loads: empty, it only has to load. */
