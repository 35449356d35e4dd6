// Stand-in for Minecraft NBT, written for this mod's calls; not the real thing.
package net.minecraft.nbt;

import java.util.*;

public class CompoundTag implements Tag {
    public static final com.mojang.serialization.Codec<CompoundTag> CODEC = com.mojang.serialization.Codec.of(c -> c, t -> t.asCompound().orElseThrow(() -> new IllegalArgumentException("Not a compound: " + t)));
    private final Map<String, Tag> tags;

    public CompoundTag() { this(new LinkedHashMap<>()); }
    private CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return 10; }
    @Override public CompoundTag copy() { Map<String, Tag> m = new LinkedHashMap<>(); tags.forEach((k, v) -> m.put(k, v.copy())); return new CompoundTag(m); }
    @Override public Optional<CompoundTag> asCompound() { return Optional.of(this); }

    public Tag put(String key, Tag value) { return tags.put(key, Objects.requireNonNull(value, key)); }
    public void putString(String key, String v) { put(key, StringTag.valueOf(v)); }
    public void putInt(String key, int v) { put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { put(key, LongTag.valueOf(v)); }
    public void putShort(String key, short v) { put(key, ShortTag.valueOf(v)); }
    public void putByte(String key, byte v) { put(key, ByteTag.valueOf(v)); }
    public void putFloat(String key, float v) { put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { put(key, DoubleTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { put(key, ByteTag.valueOf(v)); }

    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public void remove(String key) { tags.remove(key); }
    public Set<String> keySet() { return tags.keySet(); }
    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    public Optional<String> getString(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asString(); }
    public Optional<Integer> getInt(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asInt(); }
    public Optional<Long> getLong(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asLong(); }
    public Optional<Double> getDouble(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asDouble(); }
    public Optional<Float> getFloat(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asFloat(); }
    public Optional<Short> getShort(String key) { return getInt(key).map(Integer::shortValue); }
    public Optional<Byte> getByte(String key) { return getInt(key).map(Integer::byteValue); }
    public Optional<Boolean> getBoolean(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asBoolean(); }
    public Optional<CompoundTag> getCompound(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asCompound(); }
    public Optional<ListTag> getList(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asList(); }

    public String getStringOr(String key, String d) { return getString(key).orElse(d); }
    public int getIntOr(String key, int d) { return getInt(key).orElse(d); }
    public long getLongOr(String key, long d) { return getLong(key).orElse(d); }
    public double getDoubleOr(String key, double d) { return getDouble(key).orElse(d); }
    public float getFloatOr(String key, float d) { return getFloat(key).orElse(d); }
    public short getShortOr(String key, short d) { return getShort(key).orElse(d); }
    public byte getByteOr(String key, byte d) { return getByte(key).orElse(d); }
    public boolean getBooleanOr(String key, boolean d) { return getBoolean(key).orElse(d); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(k, v.copy());
        });
        return this;
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
}
