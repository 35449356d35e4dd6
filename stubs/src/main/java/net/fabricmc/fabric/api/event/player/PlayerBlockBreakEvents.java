// Stand-in for Fabric API, written for this mod's calls; not the real thing.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {}

    /** Any listener returning false stops the break. */
    public static final Event<Before> BEFORE = EventFactory.createArrayBacked(Before.class,
        ls -> (w, p, pos, s, be) -> { for (Before l : ls) if (!l.beforeBlockBreak(w, p, pos, s, be)) return false; return true; });
    public static final Event<After> AFTER = EventFactory.createArrayBacked(After.class,
        ls -> (w, p, pos, s, be) -> { for (After l : ls) l.afterBlockBreak(w, p, pos, s, be); });

    @FunctionalInterface public interface Before { boolean beforeBlockBreak(Level world, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity); }
    @FunctionalInterface public interface After { void afterBlockBreak(Level world, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity); }
}
