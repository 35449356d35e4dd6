// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/** The update a client gets for one block entity: its position and update tag. */
public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) implements net.minecraft.network.protocol.Packet<Object> {
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getUpdateTag(blockEntity.getLevel() == null
                ? RegistryAccess.INSTANCE : blockEntity.getLevel().registryAccess()));
    }
}
