// Stand-in for Minecraft, written for this mod's calls; not the real thing.
// Reads an item argument: id, then optional [component=SNBT,...] decoded with each component's codec.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public class ItemParser {
    public record ItemResult(Holder<Item> item, DataComponentMap components) {}

    /**
     * The registries are ignored; items and component types come from the built-in registries,
     * whereas Minecraft looks them up through the given provider.
     */
    public ItemParser(HolderLookup.Provider registries) {}

    public ItemResult parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String idText = reader.getString().substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(idText);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) { reader.setCursor(start); throw reader.error("Unknown item '" + idText + "'"); }
        Holder<Item> item = BuiltInRegistries.ITEM.get(id).orElseThrow();
        Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            // No removal entries are read; Minecraft's parser also accepts '!name' to drop a
            // component.
            while (reader.canRead() && reader.peek() != ']') {
                skipSpace(reader);
                int at = reader.getCursor();
                while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
                Identifier typeId = Identifier.tryParse(reader.getString().substring(at, reader.getCursor()));
                DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
                if (type == null || type.codec() == null) { reader.setCursor(at); throw reader.error("Unknown component"); }
                skipSpace(reader);
                if (!reader.canRead() || reader.read() != '=') throw reader.error("Expected '='");
                skipSpace(reader);
                int valueAt = reader.getCursor();
                // A repeated component replaces the earlier value; Minecraft rejects it as
                // repeated.
                try { components.put(type, type.codec().decodeTag(TagParser.readTag(reader))); }
                catch (RuntimeException e) { reader.setCursor(valueAt); throw reader.error("Malformed '" + typeId + "' component: " + e.getMessage()); }
                skipSpace(reader);
                if (reader.canRead() && reader.peek() == ',') reader.skip();
                else if (!reader.canRead() || reader.peek() != ']') throw reader.error("Expected ',' or ']'");
            }
            if (!reader.canRead()) throw reader.error("Expected ']'");
            reader.skip();
        }
        return new ItemResult(item, new DataComponentMap(components));
    }

    private static boolean isIdChar(char c) { return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '/' || c == ':'; }
    private static void skipSpace(StringReader r) { while (r.canRead() && Character.isWhitespace(r.peek())) r.skip(); }
}
