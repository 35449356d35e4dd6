// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
    private CreativeModeTabs() {}
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("functional_blocks"));

    static {
        // Unlike Minecraft, which registers many tabs, only this tab is registered, holding just
        // the crafting table.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, FUNCTIONAL_BLOCKS, CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.functional"))
            .icon(() -> new ItemStack(Items.CRAFTING_TABLE))
            .displayItems((parameters, output) -> output.accept(Items.CRAFTING_TABLE))
            .build());
    }
}
