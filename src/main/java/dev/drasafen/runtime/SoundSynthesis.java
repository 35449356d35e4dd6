/*
 * Generates short procedural sound effects as float samples at 22,050 Hz from a voice name, a
 * length, a frequency range, a texture amount and a seed. The same arguments always give the same
 * samples, because all randomness comes from a Random built from the seed.
 */
package dev.drasafen.runtime;

import java.util.Random;
import java.util.Set;

/** Deterministic, validation-bounded one-shot synthesis for generated discovery audio. */
final class SoundSynthesis {
    static final int RATE = 22_050;
    static final Set<String> VOICES = Set.of("shot", "metal", "engine", "energy", "chime", "air", "creature", "click");

    /**
     * Renders one mono sound whose frequency sweeps exponentially from fromHz to toHz, then removes
     * the DC offset, fades the edges and normalizes the peak to 0.78.
     */
    static float[] render(String voice, double seconds, double fromHz, double toHz, double texture, long seed) {
        if (!VOICES.contains(voice)) throw new IllegalArgumentException("Sound voice: " + VOICES);
        if (!Double.isFinite(seconds + fromHz + toHz + texture) || seconds < .02 || seconds > 3 || fromHz < 20 || fromHz > 6000
                || toHz < 20 || toHz > 6000 || texture < 0 || texture > 1) {
            throw new IllegalArgumentException("Sound: seconds .02..3, frequencies 20..6000 Hz, texture 0..1");
        }
        // For example, 0.5 s gives 11,025 samples. The .02 s minimum gives 441 samples, so count -
        // 1 below is never zero.
        int count = (int) Math.round(seconds * RATE);
        float[] samples = new float[count];
        Random random = new Random(seed);
        double phase = 0, noise = 0, peak = 0, mean = 0;
        for (int i = 0; i < count; i++) {
            // t is time in seconds and drives the fixed-rate amplitude wobbles; u runs from 0 to 1
            // across the sound and drives the sweep and the envelopes.
            double t = i / (double) RATE, u = i / (double) (count - 1);
            // For a 200 to 800 Hz sweep, u = .5 gives 200 * 4^.5 = 400 Hz.
            double hz = fromHz * Math.pow(toHz / fromHz, u);
            // Accumulating phase keeps the waveform continuous while the frequency changes.
            phase += 2 * Math.PI * hz / RATE;
            double white = random.nextDouble() * 2 - 1;
            noise += .16 * (white - noise); // one-pole colored noise
            double tone = Math.sin(phase), harmonic = Math.sin(2 * phase);
            double sample;
            switch (voice) {
                case "shot" -> sample = .6 * tone * Math.exp(-11 * u)
                        + (.25 + texture * .6) * white * Math.exp(-22 * u) + .55 * noise * Math.exp(-5 * u);
                case "metal" -> sample = (tone + .55 * Math.sin(1.473 * phase) + .3 * Math.sin(2.093 * phase))
                        * Math.exp(-(5 + texture * 9) * u) + texture * .35 * white * Math.exp(-55 * u);
                // The last factor wobbles the amplitude at 18 Hz between .44 and 1.0.
                case "engine" -> sample = (tone + .35 * harmonic + .18 * Math.sin(3 * phase)
                        + texture * .6 * noise) * (.72 + .28 * Math.sin(2 * Math.PI * 18 * t));
                case "energy" -> sample = (tone * .65 + harmonic * .25 + texture * .45 * noise)
                        * (.8 + .2 * Math.sin(2 * Math.PI * 32 * t)) * Math.exp(-2 * u);
                case "chime" -> sample = (tone + .45 * Math.sin(2.001 * phase) + .2 * Math.sin(3.997 * phase))
                        * Math.exp(-(3 + texture * 5) * u);
                case "air" -> sample = (noise * (1 - texture) * 3 + white * texture * .7 + tone * .07)
                        * Math.sin(Math.PI * u);
                case "creature" -> sample = (Math.sin(phase + (.3 + texture) * Math.sin(.49 * phase)) + .3 * noise)
                        * (.75 + .25 * Math.sin(2 * Math.PI * 13 * t)) * Math.sin(Math.PI * u);
                case "click" -> sample = (white * (.3 + .6 * texture) + tone * .5) * Math.exp(-35 * u);
                // Unreachable while every entry of VOICES has a case. A voice added to VOICES
                // without a case would land here.
                default -> throw new AssertionError(voice);
            }
            samples[i] = (float) sample;
            mean += sample;
        }
        // Removing the mean first lets the fades bring the signal to zero rather than to an
        // offset.
        mean /= count;
        for (int i = 0; i < count; i++) {
            // At RATE, 66.15 samples is a 3 ms fade-in and 264.6 samples is a 12 ms fade-out.
            double fade = Math.min(1, Math.min(i / 66.15, (count - 1 - i) / 264.6));
            samples[i] = (float) ((samples[i] - mean) * fade);
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        // Skips scaling when the output is all silent, which avoids dividing by zero. Otherwise
        // the loudest sample becomes ±0.78.
        if (peak > 0) for (int i = 0; i < count; i++) samples[i] *= (float) (0.78 / peak);
        return samples;
    }

    private SoundSynthesis() {}
}
