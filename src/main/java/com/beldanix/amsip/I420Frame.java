package com.beldanix.amsip;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Class describing an I420 frame.
 */
public class I420Frame {
    /**
     * I420Frame constructor.
     *
     * @param width   frame width
     * @param height  frame height
     * @param strides array of size 3, strides[0] is the Y stride, strides[1] is the U stride, strides[2] is the V stride
     * @param buffers array of size 3, buffers[0], buffers[1] and buffers[2] are the planes Y, U and V respectively
     */
    public I420Frame(int width, int height, int[] strides, ByteBuffer[] buffers) {
        this.width = width;
        this.height = height;
        this.yuvStrides = strides;
        // With no buffers given, each plane gets stride * height bytes, so U and V are as tall as
        // Y; e.g. strides {320,160,160} at height 240 give 76800, 38400 and 38400 bytes.
        this.yuvPlanes = buffers == null ? new ByteBuffer[] {
                ByteBuffer.allocateDirect(strides[0] * height),
                ByteBuffer.allocateDirect(strides[1] * height),
                ByteBuffer.allocateDirect(strides[2] * height)
        } : buffers;
    }

    /**
     * Copy the given frame into this frame.
     *
     * @param target the frame to copy from
     * @return The current I420Frame for convenience
     *
     */
    public I420Frame copyFrom(I420Frame target)  {
        // Strides and size must match exactly; otherwise nothing is copied and the exception names
        // both frames.
        if (!Arrays.equals(yuvStrides, target.yuvStrides) ||
                width != target.width || height != target.height) {
            throw new RuntimeException(
                    "Mismatched dimensions!  Source: " + target.toString() + ", destination: " + toString());
        }
        copyPlane(target.yuvPlanes[0], yuvPlanes[0]);
        copyPlane(target.yuvPlanes[1], yuvPlanes[1]);
        copyPlane(target.yuvPlanes[2], yuvPlanes[2]);
        return this;
    }

    @Override
    public String toString() {
        return width + "x" + height + ":" + yuvStrides[0] + ":" + yuvStrides[1] + ":" + yuvStrides[2];
    }

    /**
     * Copies the whole source capacity from position 0; dst must have at least that much room
     * left, or put throws BufferOverflowException. Afterwards dst is rewound so readers see the
     * full plane.
     */
    private void copyPlane(ByteBuffer src, ByteBuffer dst) {
        ((Buffer)src).position(0).limit(src.capacity());
        dst.put(src);
        ((Buffer)dst).position(0).limit(dst.capacity());
    }

    final public int width;
    final public int height;
    final public int[] yuvStrides;
    final public ByteBuffer[] yuvPlanes;
}
