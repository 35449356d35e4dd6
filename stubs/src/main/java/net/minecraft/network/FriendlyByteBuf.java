// Stand-in for Minecraft, written for this mod's calls; not the real thing.
// A growable byte buffer with the read/write calls the payload codecs use.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writer, reader;

    public FriendlyByteBuf() {}

    private void ensure(int n) { if (writer + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writer + n)); }
    private int next() { if (reader >= writer) throw new IndexOutOfBoundsException("Read past the end of the buffer"); return data[reader++] & 0xff; }

    public FriendlyByteBuf writeByte(int b) { ensure(1); data[writer++] = (byte) b; return this; }
    public byte readByte() { return (byte) next(); }
    public FriendlyByteBuf writeBoolean(boolean b) { return writeByte(b ? 1 : 0); }
    public boolean readBoolean() { return next() != 0; }
    public FriendlyByteBuf writeInt(int v) { for (int i = 24; i >= 0; i -= 8) writeByte(v >>> i); return this; }
    public int readInt() { int v = 0; for (int i = 0; i < 4; i++) v = (v << 8) | next(); return v; }
    public FriendlyByteBuf writeLong(long v) { writeInt((int) (v >>> 32)); return writeInt((int) v); }
    public long readLong() { return ((long) readInt() << 32) | (readInt() & 0xffffffffL); }
    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToIntBits(v)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }
    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }
    public FriendlyByteBuf writeVarInt(int v) { while ((v & ~0x7f) != 0) { writeByte((v & 0x7f) | 0x80); v >>>= 7; } return writeByte(v); }
    public int readVarInt() {
        int v = 0, shift = 0, b;
        do { if (shift >= 35) throw new RuntimeException("VarInt too big"); b = next(); v |= (b & 0x7f) << shift; shift += 7; } while ((b & 0x80) != 0);
        return v;
    }
    public FriendlyByteBuf writeByteArray(byte[] bytes) { writeVarInt(bytes.length); ensure(bytes.length); System.arraycopy(bytes, 0, data, writer, bytes.length); writer += bytes.length; return this; }
    public byte[] readByteArray() { int n = readVarInt(); if (n < 0 || n > readableBytes()) throw new IndexOutOfBoundsException("Bad array length " + n); byte[] out = Arrays.copyOfRange(data, reader, reader + n); reader += n; return out; }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, 32767); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // A string that is too long throws IllegalArgumentException in this stub, unlike
        // Minecraft, which throws an EncoderException.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        return writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }
    public String readUtf() { return readUtf(32767); }
    public String readUtf(int maxLength) {
        String s = new String(readByteArray(), StandardCharsets.UTF_8);
        // A received string that is too long throws IllegalArgumentException in this stub, where
        // Minecraft throws a DecoderException.
        if (s.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
    public int readableBytes() { return writer - reader; }
    public boolean isReadable() { return reader < writer; }
}
