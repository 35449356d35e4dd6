// Stand-in for Minecraft NBT, written for this mod's calls; not the real thing.
// Reads the SNBT that the tags' toString() writes (compounds, lists, quoted/bare strings, typed numbers).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TagParser {
    private final String s;
    private int i;
    private TagParser(String s) { this.s = s; }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        Tag t = p.value(0);
        p.skip();
        if (p.i != text.length()) throw p.error("Trailing data");
        if (!(t instanceof CompoundTag c)) throw p.error("Expected a compound");
        return c;
    }
    public static Tag parseTag(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text); Tag t = p.value(0); p.skip();
        if (p.i != text.length()) throw p.error("Trailing data");
        return t;
    }

    /** Reads one tag at the reader's cursor and moves the cursor past it. */
    public static Tag readTag(com.mojang.brigadier.StringReader reader) throws CommandSyntaxException {
        TagParser p = new TagParser(reader.getString()); p.i = reader.getCursor();
        Tag t = p.value(0); reader.setCursor(p.i); return t;
    }

    private CommandSyntaxException error(String msg) { return new CommandSyntaxException(msg, s, i); }
    private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    private void expect(char c) throws CommandSyntaxException { skip(); if (i >= s.length() || s.charAt(i) != c) throw error("Expected '" + c + "'"); i++; }

    private Tag value(int depth) throws CommandSyntaxException {
        if (depth > 512) throw error("Too deep");
        skip();
        if (i >= s.length()) throw error("Expected value");
        char c = s.charAt(i);
        if (c == '{') {
            i++; CompoundTag tag = new CompoundTag(); skip();
            if (i < s.length() && s.charAt(i) == '}') { i++; return tag; }
            while (true) {
                skip(); String key = (i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'')) ? quoted() : bare();
                if (key.isEmpty()) throw error("Expected key");
                expect(':'); tag.put(key, value(depth + 1)); skip();
                if (i < s.length() && s.charAt(i) == ',') { i++; continue; }
                expect('}'); return tag;
            }
        }
        if (c == '[') {
            i++; ListTag list = new ListTag(); skip();
            // A typed array such as [I;1,2] loses its prefix here and comes back as a ListTag of
            // IntTags, unlike Minecraft, which gives an IntArrayTag (a LongArrayTag for L; and a
            // ByteArrayTag for B;).
            if (s.startsWith("I;", i) || s.startsWith("L;", i) || s.startsWith("B;", i)) i += 2;
            skip();
            if (i < s.length() && s.charAt(i) == ']') { i++; return list; }
            while (true) {
                list.add(value(depth + 1)); skip();
                if (i < s.length() && s.charAt(i) == ',') { i++; continue; }
                expect(']'); return list;
            }
        }
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        String word = bare();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(i++); StringBuilder b = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == q) return b.toString();
            if (c == '\\' && i < s.length()) {
                char e = s.charAt(i++);
                b.append(switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; default -> e; });
            } else b.append(c);
        }
        throw error("Unclosed string");
    }
    private String bare() {
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "._+-".indexOf(s.charAt(i)) >= 0)) i++;
        return s.substring(start, i);
    }
    private static Tag typed(String w) {
        if (w.equals("true")) return ByteTag.valueOf(true);
        if (w.equals("false")) return ByteTag.valueOf(false);
        try {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String n = w.substring(0, w.length() - 1);
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(n));
                case 's': return ShortTag.valueOf(Short.parseShort(n));
                case 'l': return LongTag.valueOf(Long.parseLong(n));
                case 'f': return FloatTag.valueOf(Float.parseFloat(n));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(n));
                default:
            }
            if (w.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(w));
            if (w.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return DoubleTag.valueOf(Double.parseDouble(w));
        } catch (NumberFormatException ignored) {}
        return StringTag.valueOf(w);
    }
}
