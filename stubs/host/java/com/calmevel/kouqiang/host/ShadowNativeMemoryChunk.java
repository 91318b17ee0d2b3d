package com.calmevel.kouqiang.host;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Host part: Fresco's native memory library ships for Android's ABIs only; here each chunk lives
 * on the Java heap, its address a block number in the high 32 bits and the offset in the low ones.
 */
@Implements(value = NativeMemoryChunk.class, isInAndroidSdk = false)
public class ShadowNativeMemoryChunk {
    private static final Map<Long, byte[]> blocks = new ConcurrentHashMap<>();
    private static final AtomicLong next = new AtomicLong(1);

    private static byte[] block(long address) {
        return blocks.get(address & 0xFFFFFFFF00000000L);
    }

    @Implementation
    protected static long nativeAllocate(int size) {
        long address = next.getAndIncrement() << 32;
        blocks.put(address, new byte[size]);
        return address;
    }

    @Implementation
    protected static void nativeFree(long address) {
        blocks.remove(address);
    }

    @Implementation
    protected static void nativeCopyToByteArray(long from, byte[] array, int offset, int count) {
        System.arraycopy(block(from), (int) from, array, offset, count);
    }

    @Implementation
    protected static void nativeCopyFromByteArray(long to, byte[] array, int offset, int count) {
        System.arraycopy(array, offset, block(to), (int) to, count);
    }

    @Implementation
    protected static void nativeMemcpy(long to, long from, int count) {
        System.arraycopy(block(from), (int) from, block(to), (int) to, count);
    }

    @Implementation
    protected static byte nativeReadByte(long from) {
        return block(from)[(int) from];
    }
}
