// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);
    void set(int index, int value);
    int getCount();
}
