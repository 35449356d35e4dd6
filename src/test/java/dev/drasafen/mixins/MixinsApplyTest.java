/*
 * Checks that the mixin session was already started before any test, on the client side, with this
 * mod's config listed, and that auditing every target leaves no failure. It then reads one private
 * static field by reflection and compares it with the accessor that a mixin adds.
 */
package dev.drasafen.mixins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasafen.mixin.SpecialModelTypesAccessor;

import java.lang.reflect.Field;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.mixin.MixinLoader;
import net.minecraft.client.renderer.special.SpecialModelRenderers;

import org.junit.jupiter.api.Test;

/** The mixins are applied as the game's loader applies them: started before the tests, every one onto its target. */
class MixinsApplyTest {
    @Test
    void everyMixinAppliesToItsTarget() {
        assertTrue(MixinLoader.isStarted(), "the test launcher's session listener starts the mixins");
        assertEquals(EnvType.CLIENT, MixinLoader.side());
        assertTrue(MixinLoader.configs().contains("drasafen.mixins.json"));
        // Loads every target not loaded yet; a mixin that cannot apply is a failure with the library's reason.
        assertEquals(List.of(), MixinLoader.audit().stream().map(MixinLoader.Failure::toString).toList());
    }

    @Test
    void staticAccessorReadsTheTargetField() throws ReflectiveOperationException {
        Field table = SpecialModelRenderers.class.getDeclaredField("ID_MAPPER");
        table.setAccessible(true);
        // assertSame rather than assertEquals: the accessor must return the very object held in
        // the static field.
        assertSame(table.get(null), SpecialModelTypesAccessor.imagine$getTypes());
    }
}
