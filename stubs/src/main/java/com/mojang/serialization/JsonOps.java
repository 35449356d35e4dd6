// Stand-in for DataFixerUpper serialization (com.mojang.serialization), written for this mod's calls; not the real library.
package com.mojang.serialization;

import com.google.gson.*;
import java.util.Map;
import net.minecraft.nbt.*;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();
    private JsonOps() {}

    @Override public JsonElement fromTag(Tag tag) {
        if (tag instanceof CompoundTag c) { JsonObject o = new JsonObject(); for (Map.Entry<String, Tag> e : c.entrySet()) o.add(e.getKey(), fromTag(e.getValue())); return o; }
        if (tag instanceof ListTag l) { JsonArray a = new JsonArray(); for (Tag t : l) a.add(fromTag(t)); return a; }
        if (tag instanceof StringTag s) return new JsonPrimitive(s.value());
        if (tag instanceof ByteTag b && (b.value() == 0 || b.value() == 1)) return new JsonPrimitive(b.value() == 1);
        if (tag instanceof NumericTag n) return new JsonPrimitive(n.box());
        return JsonNull.INSTANCE;
    }

    @Override public Tag toTag(JsonElement json) {
        if (json instanceof JsonObject o) { CompoundTag c = new CompoundTag(); for (Map.Entry<String, JsonElement> e : o.entrySet()) c.put(e.getKey(), toTag(e.getValue())); return c; }
        if (json instanceof JsonArray a) { ListTag l = new ListTag(); for (JsonElement e : a) l.add(toTag(e)); return l; }
        if (json instanceof JsonPrimitive p) {
            if (p.isBoolean()) return ByteTag.valueOf(p.getAsBoolean());
            if (p.isString()) return StringTag.valueOf(p.getAsString());
            double d = p.getAsDouble();
            if (d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE && !p.getAsString().contains(".")) return IntTag.valueOf((int) d);
            return DoubleTag.valueOf(d);
        }
        // A JsonNull lands here and throws, which parse then reports as an error; DataFixerUpper's
        // JsonOps treats a JSON null as an empty value instead.
        throw new IllegalArgumentException("Unsupported JSON: " + json);
    }
}
