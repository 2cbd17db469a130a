// Stand-in for Minecraft's NativeImage: an RGBA image whose pixels live in native memory (LWJGL MemoryUtil).
// getPixel/setPixel speak ARGB ints; getPointer() is the address of the RGBA bytes, row by row.
package com.mojang.blaze3d.platform;

import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private long pointer;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        long size = (long) width * height * 4L;
        this.pointer = useCalloc ? MemoryUtil.nmemCalloc(1L, size) : MemoryUtil.nmemAlloc(size);
        if (pointer == 0L) {
            throw new IllegalStateException("Unable to allocate texture of size " + width + "x" + height);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getPointer() {
        checkAllocated();
        return pointer;
    }

    /** ARGB colour of a pixel. */
    public int getPixel(int x, int y) {
        return abgrToArgb(MemoryUtil.memGetInt(address(x, y)));
    }

    public void setPixel(int x, int y, int argb) {
        MemoryUtil.memPutInt(address(x, y), abgrToArgb(argb));
    }

    /** Copies the pixels of an image of the same size into this one. */
    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height) {
            throw new IllegalArgumentException("Image sizes differ: " + other.width + "x" + other.height + " into " + width + "x" + height);
        }
        MemoryUtil.memCopy(other.getPointer(), getPointer(), (long) width * height * 4L);
    }

    @Override
    public void close() {
        if (pointer != 0L) {
            MemoryUtil.nmemFree(pointer);
        }
        pointer = 0L;
    }

    private long address(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + "x" + height + ")");
        }
        checkAllocated();
        return pointer + ((long) x + (long) y * width) * 4L;
    }

    private void checkAllocated() {
        if (pointer == 0L) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    /** RGBA bytes read as a little-endian int are ABGR; swapping red and blue turns that into ARGB and back. */
    static int abgrToArgb(int color) {
        return (color & 0xFF00FF00) | ((color >> 16) & 0xFF) | ((color & 0xFF) << 16);
    }
}
