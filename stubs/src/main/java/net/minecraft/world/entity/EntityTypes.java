// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;

/** The vanilla entity types, registered under minecraft:<name>. */
public final class EntityTypes {
    public static final EntityType<Player> PLAYER = register("player", EntityType.Builder.<Player>of((t, l) -> null, MobCategory.MISC).sized(0.6f, 1.8f));
    public static final EntityType<ItemEntity> ITEM = register("item", EntityType.Builder.<ItemEntity>of(
            (t, l) -> new ItemEntity(l, 0, 0, 0, net.minecraft.world.item.ItemStack.EMPTY), MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<Arrow> ARROW = register("arrow", EntityType.Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5f, 0.5f));
    public static final EntityType<Mannequin> MANNEQUIN = register("mannequin", EntityType.Builder.<Mannequin>of(Mannequin::new, MobCategory.MISC).sized(0.6f, 1.8f));
    public static final EntityType<Monster> ZOMBIE = register("zombie", EntityType.Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Monster> SKELETON = register("skeleton", EntityType.Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.6f, 1.99f));
    public static final EntityType<Monster> SPIDER = register("spider", EntityType.Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(1.4f, 0.9f));
    public static final EntityType<Monster> CREEPER = register("creeper", EntityType.Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.6f, 1.7f));
    public static final EntityType<Evoker> EVOKER = register("evoker", EntityType.Builder.<Evoker>of(Evoker::new, MobCategory.MONSTER).sized(0.6f, 1.95f));

    static {
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(PLAYER, Player.createAttributes().build());
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(MANNEQUIN, LivingEntity.createLivingAttributes().build());
        // Every monster type here shares one table with attack damage 3 and is built as a plain
        // Monster; in Minecraft each type has its own class and its own attribute table.
        for (EntityType<? extends Mob> monster : java.util.List.of(ZOMBIE, SKELETON, SPIDER, CREEPER, EVOKER))
            net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(monster, Mob.createMobAttributes()
                    .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, 3.0).build());
    }

    private EntityTypes() {}

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, builder.build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    }
}
