// Stand-in for Minecraft, written for this mod's calls; not the real thing.
// A creative tab: title, icon and a generator for its items; building the contents also runs Fabric's
// CreativeModeTabEvents.modifyOutputEvent listeners for this tab.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    public record ItemDisplayParameters(boolean hasPermissions) {}

    public interface Output {
        void accept(ItemStack stack);
        default void accept(ItemLike item) { accept(new ItemStack(item)); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator { void accept(ItemDisplayParameters parameters, Output output); }

    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;
    private List<ItemStack> displayItems = List.of();

    protected CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.title = title; this.icon = icon; this.generator = generator;
    }

    public static Builder builder() { return new Builder(); }
    public Component getDisplayName() { return title; }
    /**
     * Calls the icon supplier on every call, where Minecraft calls it once and keeps the stack.
     */
    public ItemStack getIconItem() { return icon.get(); }
    public List<ItemStack> getDisplayItems() { return displayItems; }

    public void buildContents(ItemDisplayParameters parameters) {
        FabricCreativeModeTabOutput out = new FabricCreativeModeTabOutput();
        generator.accept(parameters, out);
        BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(this)
            .ifPresent(key -> CreativeModeTabEvents.modifyOutputEvent(key).invoker().modifyOutput(out));
        displayItems = List.copyOf(out.getDisplayStacks());
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> {};
        public Builder title(Component title) { this.title = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(title, icon, generator); }
    }
}
