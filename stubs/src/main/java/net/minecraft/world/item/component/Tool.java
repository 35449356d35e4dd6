// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock, boolean canDestroyBlocksInCreative) {
    public static final Codec<Tool> CODEC = Codec.of(Tool::save, Tool::load);

    public record Rule(HolderSet<Block> blocks, Optional<Float> speed, Optional<Boolean> correctForDrops) {
        public static Rule deniesDrops(HolderSet<Block> blocks) { return new Rule(blocks, Optional.empty(), Optional.of(false)); }
        public static Rule minesAndDrops(HolderSet<Block> blocks, float speed) { return new Rule(blocks, Optional.of(speed), Optional.of(true)); }
        boolean matches(BlockState state) {
            for (Holder<Block> h : blocks) if (h.value() == state.getBlock()) return true;
            return false;
        }
    }

    public Tool { rules = List.copyOf(rules); }

    public float getMiningSpeed(BlockState state) {
        for (Rule r : rules) if (r.speed().isPresent() && r.matches(state)) return r.speed().get();
        return defaultMiningSpeed;
    }
    public boolean isCorrectForDrops(BlockState state) {
        for (Rule r : rules) if (r.correctForDrops().isPresent() && r.matches(state)) return r.correctForDrops().get();
        return false;
    }

    /** Block sets are saved as "#tag" when named by a tag, else as the list of block ids. */
    private static Tag save(Tool tool) {
        CompoundTag t = new CompoundTag();
        ListTag rules = new ListTag();
        for (Rule r : tool.rules) {
            CompoundTag rt = new CompoundTag();
            if (r.blocks() instanceof HolderSet.Named<Block> named) rt.putString("blocks", "#" + named.key().location());
            else {
                ListTag ids = new ListTag();
                for (Holder<Block> h : r.blocks()) ids.add(StringTag.valueOf(BuiltInRegistries.BLOCK.getKey(h.value()).toString()));
                rt.put("blocks", ids);
            }
            r.speed().ifPresent(s -> rt.putFloat("speed", s));
            r.correctForDrops().ifPresent(c -> rt.putBoolean("correct_for_drops", c));
            rules.add(rt);
        }
        t.put("rules", rules);
        t.putFloat("default_mining_speed", tool.defaultMiningSpeed);
        t.putInt("damage_per_block", tool.damagePerBlock);
        t.putBoolean("can_destroy_blocks_in_creative", tool.canDestroyBlocksInCreative);
        return t;
    }

    private static Tool load(Tag tag) {
        CompoundTag t = tag.asCompound().orElseThrow(() -> new IllegalArgumentException("Not a compound: " + tag));
        List<Rule> rules = new ArrayList<>();
        for (Tag r : t.getListOrEmpty("rules")) {
            CompoundTag rt = r.asCompound().orElseThrow(() -> new IllegalArgumentException("Not a compound: " + r));
            HolderSet<Block> blocks;
            Tag b = rt.get("blocks");
            if (b != null && b.asString().isPresent() && b.asString().get().startsWith("#"))
                blocks = BuiltInRegistries.BLOCK.getOrThrow(TagKey.create(Registries.BLOCK, Identifier.parse(b.asString().get().substring(1))));
            else {
                List<Holder<Block>> list = new ArrayList<>();
                // An entry that is not a string is read as air here, whereas Minecraft's codec
                // rejects it.
                for (Tag id : rt.getListOrEmpty("blocks")) list.add(BuiltInRegistries.BLOCK.wrapAsHolder(BuiltInRegistries.BLOCK.getValue(Identifier.parse(id.asString().orElse("air")))));
                blocks = HolderSet.direct(list);
            }
            rules.add(new Rule(blocks, rt.getFloat("speed"), rt.getBoolean("correct_for_drops")));
        }
        return new Tool(rules, t.getFloatOr("default_mining_speed", 1), t.getIntOr("damage_per_block", 1), t.getBooleanOr("can_destroy_blocks_in_creative", true));
    }
}
