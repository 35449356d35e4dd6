package dev.drasafen.runtime;

import java.util.function.IntSupplier;

public final class VisualLighting {
    /** Luminous draws are full-bright; otherwise model light for models, else the world light. */
    public static int select(boolean luminous,boolean model,int modelLight,int fullBright,IntSupplier worldLight){
        // Luminous overrides model light; the world light supplier runs only when actually needed.
        if(luminous)return fullBright;
        return model?modelLight:worldLight.getAsInt();
    }
    private VisualLighting(){}
}
