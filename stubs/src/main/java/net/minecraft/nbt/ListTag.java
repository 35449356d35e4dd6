// Stand-in for Minecraft NBT, written for this mod's calls; not the real thing.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {}
    @Override public byte getId() { return 9; }
    @Override public ListTag copy() { ListTag l = new ListTag(); for (Tag t : list) l.list.add(t.copy()); return l; }
    @Override public Optional<ListTag> asList() { return Optional.of(this); }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }

    public Optional<CompoundTag> getCompound(int i) { return i >= 0 && i < list.size() ? list.get(i).asCompound() : Optional.empty(); }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public Optional<String> getString(int i) { return i >= 0 && i < list.size() ? list.get(i).asString() : Optional.empty(); }
    public String getStringOr(int i, String d) { return getString(i).orElse(d); }
    public int getIntOr(int i, int d) { return i >= 0 && i < list.size() ? list.get(i).asInt().orElse(d) : d; }

    public java.util.stream.Stream<CompoundTag> compoundStream() { return list.stream().flatMap(t -> t.asCompound().stream()); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (Tag t : list) { if (b.length() > 1) b.append(','); b.append(t); }
        return b.append(']').toString();
    }
    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
}
