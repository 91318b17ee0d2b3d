/* Stand-in for the native library libavdevice-56.so that com.calmevel.Compress loads: empty, it only has to load. */
