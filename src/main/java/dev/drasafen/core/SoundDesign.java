/*
 * Supplies a fixed block of prompt text telling a generator how to handle audio for generated
 * objects. It covers the c.soundCue material cue palette, falling back to c.sound or clips
 * synthesized with c.draw.defineSound, and registering custom clips only in client init and reload
 * hooks. It also covers timing cues to real events and judging audio without claiming unheard
 * quality. The class holds no state, and its one method builds the same string on every call.
 */
package dev.drasafen.core;

/**
 * Prompt guidance on sound design for generated objects.
 */
final class SoundDesign {
    /**
     * Takes no input and depends on nothing else, so callers can append the result anywhere in a
     * larger prompt; the leading newline and the newline ending each paragraph keep it on its own
     * lines when concatenated.
     */
    static String instructions() {
        // The text runs as six paragraphs: general sound design, the material cue palette, custom
        // synthesized audio, registration rules, playback timing, and the evaluation checklist.
        // Its numeric ranges are advice in prose only, and nothing here checks them: clip length
        // .02 to 3 seconds, 20 to 6000 Hz, texture 0 to 1, volume .3 to 1 and pitch .85 to 1.15.
        // Editing cue names or API signatures changes what the generator is told exists, so the
        // text has to match the host API.
        return "\n" +
                "SOUND DESIGN: Make actions sound like their material and mechanism inside Minecraft. " +
                "A custom object does NOT require every sound to be synthesized. Prefer native physical foley, " +
                "short transients, breath, scraping, latches and small layered impacts. Sine-wave sweeps, constant " +
                "wobble, long digital tails and giant bass do not suit ordinary flesh, wood or steel. Reserve " +
                "electronic timbres for an actual electronic/magical identity. Use silence between events. " +
                "Passive objects need no mandatory soundtrack.\n" +
                "MATERIAL CUES: c.soundCue(String cue,Vec3 position,float volume,float pitch) is a real server-side " +
                "host API. It layers installed vanilla SoundEvents, chooses normal native variants, adds subtle " +
                "pitch variation and throttles identical cues per host. It needs NO clientSource or defineSound. " +
                "Use an appropriate example as a starting point, not a required set:\n" +
                "heavy_creature_roar (breathy phase/charge warning), creature_hurt (grunt/armor contact), " +
                "creature_death (dying breath/equipment settling), heavy_windup (weight before strike), " +
                "blade_swing (brief cutting air), metal_guard (dry blocked-hit clank), ground_slam (stone/dirt " +
                "landing), scrap_burst (small detonation/loose metal), mechanical_reload (latch/spring/bolt), " +
                "crystal_charge (restrained magical activation). Example: c.soundCue(\"heavy_windup\",c.origin," +
                ".7f,1f); play ground_slam later at actual contact, never both just because windup started. These " +
                "palettes are runtime capabilities, not generated registry IDs. For other meanings compose actual " +
                "minecraft: sound events with c.sound; do not force these ten recipes onto every object.\n" +
                "CUSTOM AUDIO REMAINS AVAILABLE when it fits: c.draw.defineSound(String name,String voice," +
                "double seconds,double fromHz,double toHz,double texture,long seed). Voices shot, metal, engine, " +
                "energy, chime, air, creature, click; seconds .02..3, Hz20..6000, texture0..1. Raw mono float[] " +
                "is also supported. Synthesized creature and long upward metal sweeps can sound artificial; prefer " +
                "material cues unless the requested identity calls for that timbre. Small 2-3 variant sets work " +
                "better than repeated identical calls. Existing player-approved sounds are references, not reasons " +
                "to replace them wholesale.\n" +
                "Only CUSTOM PCM names need unconditional client on_init AND on_reload registration, including " +
                "remote listeners with empty stack/null entity. Registration defines resources; never play audio " +
                "or send gameplay actions there. Keep synthesis out of frame/tick callbacks. Names/parameters are " +
                "immutable per module.\n" +
                "Server world cues use c.sound or c.soundCue at the real muzzle/impact/machine/mob position. Do " +
                "not duplicate them on the owner's client. Client-only menu feedback may use " +
                "c.draw.playSound(name,null,.3f,1f). Never play from on_model/on_world/on_hud. Engines/continuous " +
                "tools emit bounded pulses only while running, spaced at least by clip length, and stop on " +
                "release/fuel exhaustion/dismount/removal. No engine sound from a carried spawn item. Telegraph " +
                "BEFORE attack, impact AT contact, hurt AFTER actual damage, death ONCE including null-player " +
                "deaths. A blocked attack needs a different cue from damage. Ordinary volumes .3..1 and pitch " +
                ".85..1.15; loudness is not a substitute for readable timing.\n" +
                "AUDIO EVAL: Trace trigger -> real event -> palette/definition -> positioned listener, including " +
                "remote player and null owner. Check no duplicate/local+server playback, no idle sound, no " +
                "unbounded overlap and no sounds on failed actions except intentional dry/empty feedback. Assess " +
                "material fit, transient/decay, variation, telegraph-vs-impact contrast and volume masking " +
                "separately. Static images and successful compilation cannot prove timbre or subjective quality: " +
                "mark unheard audio unverified. Do not add a synthesis requirement to the reviewer. No extra model " +
                "call is needed for audio authoring.\n";
    }

    /**
     * Private and empty so the class cannot be instantiated; its only method is used statically.
     */
    private SoundDesign() {}
}
