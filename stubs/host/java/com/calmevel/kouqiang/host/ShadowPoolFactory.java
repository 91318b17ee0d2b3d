package com.calmevel.kouqiang.host;

import com.facebook.imagepipeline.memory.MemoryChunkPool;
import com.facebook.imagepipeline.memory.PoolFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host part: Fresco's native memory chunks need libimagepipeline.so, which a device has and the JVM
 * lacks (a local image then kills the process); Fresco's Java buffer chunks stand in.
 */
@Implements(PoolFactory.class)
public class ShadowPoolFactory {
    @RealObject
    private PoolFactory real;

    @Implementation
    protected MemoryChunkPool getMemoryChunkPool(int memoryChunkType) {
        return real.getBufferMemoryChunkPool();
    }
}
