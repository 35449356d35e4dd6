/*
 * Reads and writes fields and calls methods on game objects by name through reflection. Each name
 * is turned into a runtime name for every class in the hierarchy, from the object's class upward.
 * Lookups are cached per queried class name and member name. Every access first checks that the
 * mapped class name lies under net.minecraft. or com.mojang.
 */
package dev.drasafen.runtime;

import dev.drasafen.patch.GamePatches;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Access {
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();
    private static final Map<String, List<Method>> METHODS = new ConcurrentHashMap<>();

    /**
     * An IllegalAccessException becomes an IllegalStateException carrying only its message.
     */
    public static Object get(Object target, String field) { try { return field(target.getClass(), field).get(target); } catch (IllegalAccessException e) { throw new IllegalStateException(e.getMessage()); } }
    public static void set(Object target, String field, Object value) { try { field(target.getClass(), field).set(target, value); } catch (IllegalAccessException e) { throw new IllegalStateException(e.getMessage()); } }
    /**
     * The numeric getters unbox through Number, so any numeric field type works; getBoolean needs
     * a Boolean field.
     */
    public static float getFloat(Object target, String field) { return ((Number) get(target, field)).floatValue(); }
    public static double getDouble(Object target, String field) { return ((Number) get(target, field)).doubleValue(); }
    public static int getInt(Object target, String field) { return ((Number) get(target, field)).intValue(); }
    public static boolean getBoolean(Object target, String field) { return (Boolean) get(target, field); }
    /**
     * Picks the first method, subclass declarations before superclass ones, whose parameter count
     * matches and whose arguments fit each type. Unchecked exceptions from the method are rethrown
     * as-is; checked ones are wrapped.
     */
    public static Object call(Object target, String method, Object... args) {
        for (Method m : methods(target.getClass(), method)) {
            Class<?>[] types = m.getParameterTypes();
            if (types.length != args.length) continue;
            boolean ok = true;
            // Null fits only reference parameters; an int parameter accepts an Integer but not a
            // Long.
            for (int i = 0; i < types.length && ok; i++) ok = args[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(args[i]);
            if (!ok) continue;
            try { return m.invoke(target, args); }
            catch (InvocationTargetException e) { Throwable c = e.getCause(); throw c instanceof RuntimeException r ? r : new IllegalStateException(c); }
            catch (IllegalAccessException e) { throw new IllegalStateException(e.getMessage()); }
        }
        throw new IllegalArgumentException("No method " + method + " with " + args.length + " matching arguments on " + GamePatches.namedClass(target.getClass()));
    }

    private static Field field(Class<?> type, String name) {
        // The check runs before the cache lookup, so the restriction applies on every access.
        check(type);
        String key = type.getName() + "#" + name;
        Field cached = FIELDS.get(key);
        if (cached != null) return cached;
        // Walks up to, but not including, Object; the first class with a mapped name and a
        // declared field of that name wins.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            String runtime = GamePatches.runtimeField(c, name);
            // Null means this class has no mapping for the name, so the superclass is tried.
            if (runtime == null) continue;
            try { Field f = c.getDeclaredField(runtime); f.setAccessible(true); FIELDS.put(key, f); return f; }
            catch (NoSuchFieldException ignored) {}
        }
        throw new IllegalArgumentException("No field " + name + " on " + GamePatches.namedClass(type));
    }

    private static List<Method> methods(Class<?> type, String name) {
        check(type);
        // Empty results are cached too, so a name that matches nothing keeps failing in call
        // without a rescan.
        return METHODS.computeIfAbsent(type.getName() + "#" + name, k -> {
            ArrayList<Method> found = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                // Keeps every declared method with the runtime name, so overloads are all
                // candidates for call's matching.
                for (String runtime : GamePatches.runtimeMethods(c, name)) for (Method m : c.getDeclaredMethods()) if (m.getName().equals(runtime)) { m.setAccessible(true); found.add(m); }
            }
            return List.copyOf(found);
        });
    }

    private static void check(Class<?> type) {
        String n = GamePatches.namedClass(type);
        if (!n.startsWith("net.minecraft.") && !n.startsWith("com.mojang."))
            throw new IllegalArgumentException("Access is limited to Minecraft classes, not " + n);
    }

    /**
     * Reference types come back unchanged, so only primitives are widened to their wrappers.
     */
    private static Class<?> box(Class<?> p) { if (!p.isPrimitive()) return p; return p == int.class ? Integer.class : p == long.class ? Long.class : p == float.class ? Float.class : p == double.class ? Double.class : p == boolean.class ? Boolean.class : p == char.class ? Character.class : p == short.class ? Short.class : Byte.class; }
    private Access() {}
}
