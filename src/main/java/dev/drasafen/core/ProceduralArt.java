/*
 * Draws 16×16 ARGB pixel art for a Discovery, either as a filled tile or as a shape cut out by a
 * per-shape mask with a dark outline. `pixels` builds the mask from `inside`, then colors each
 * masked pixel. The color comes from the base or accent color, a vertical and horizontal
 * brightness gradient, seeded noise and a pattern. Fixed-position detail pixels are stamped on
 * last. `shade` is public and also scales colors for the outline and gradient.
 */
package dev.drasafen.core;

import java.util.Random;

public final class ProceduralArt {
    /**
     * Random is seeded from d.seed(), so one discovery always gives the same image. The noise is
     * drawn only for masked pixels in row-major order, so changing a shape's mask shifts the noise
     * of every later pixel.
     */
    public static int[] pixels(Discovery d, boolean tile) {
        int[] out = new int[256];
        boolean[] mask = new boolean[256];
        for (int y=0;y<16;y++) for(int x=0;x<16;x++) mask[y*16+x]=tile||inside(d.shape(),x,y);
        Random random = new Random(d.seed());
        for (int y=0;y<16;y++) for(int x=0;x<16;x++) {
            int i=y*16+x; if(!mask[i]) continue;
            // The border tests come first, so the neighbour reads never run past the array, for
            // example i-1 when x is 0. A pixel is an outline pixel when any of its four neighbours
            // lies outside the mask.
            boolean edge=!tile&&(x==0||y==0||x==15||y==15||!mask[i-1]||!mask[i+1]||!mask[i-16]||!mask[i+16]);
            // Example: y=0, x=3 with zero noise gives 0.80+0.33+0.06=1.19. Noise adds up to ±0.08,
            // and the bottom row on the right half has no bonus at all. `floorMod` keeps the veins
            // index non-negative even when seed%5 is negative.
            int c=d.color(); float shade=.80f+(15-y)*.022f+(x<8?.06f:0)+(random.nextFloat()-.5f)*.16f; boolean patterned=switch(d.pattern()){
                case "veins"->Math.floorMod(x-y*2+(int)(d.seed()%5),9)==0;
                case "dots"->x%4==2&&y%4==2;
                case "runes"->(x==4||x==11)&&y>3&&y<12||y==7&&x>4&&x<12;
                default->false;};
            // Outline pixels are darkened to 37% and then set to a flat shade of 1, so they get no
            // gradient or noise. On tiles, the border ring is dimmed to 68% instead.
            if(edge){c=shade(c,.37F);shade=1F;} else { if(patterned)c=d.accent(); if(tile&&(x==0||y==0||x==15||y==15))shade*=.68F; }
            // For these three shapes, the lower-left region is overridden with a fixed color after
            // the pattern has been applied.
            if((d.shape().equals("sword")||d.shape().equals("axe")||d.shape().equals("pickaxe"))&&x<7&&y>9)c=0x815A39;
            out[i]=0xFF000000|shade(c,shade);
        }
        // The overlays run after the main loop and write through `put` without checking the mask,
        // so they can paint outside the shape.
        if(!tile){ if(d.detail().equals("leaf")||d.shape().equals("apple")){put(out,8,2,0x67442A);put(out,9,1,0x75AB43);put(out,10,1,0x96C657);}
            if(d.detail().equals("eyes")||d.family().equals("robot")){put(out,6,5,d.accent());put(out,10,5,d.accent());put(out,6,6,0x182330);put(out,10,6,0x182330);}
            if(d.detail().equals("antenna")){put(out,8,1,d.accent());put(out,8,2,0x4F6172);put(out,8,3,0x4F6172);} }
        return out;
    }
    private static void put(int[] p,int x,int y,int rgb){p[y*16+x]=0xFF000000|rgb;}
    /**
     * Each channel is scaled and clamped at 255; for example, 200 at 1.2 gives 240, and 240 at 1.2
     * gives 255. The alpha byte is dropped, so callers OR in 0xFF000000 themselves.
     */
    public static int shade(int c,float f){return (Math.min(255,(int)((c>>16&0xff)*f))<<16)|(Math.min(255,(int)((c>>8&0xff)*f))<<8)|Math.min(255,(int)((c&0xff)*f));}
    private static boolean inside(String s,int x,int y){return switch(s){
        case "sword"->(x+y>=12&&x+y<=16&&x>=5&&y<=10)||(Math.abs(x-(15-y))<=1&&y>=9)||(x>=3&&x<=8&&y>=8&&y<=10);
        case "axe"->(Math.abs(x-(15-y))<=1&&y>=5)||(x>=6&&x<=13&&y>=3&&y<=8&&!(x==6&&y==8));
        case "pickaxe"->(Math.abs(x-(15-y))<=1&&y>=4)||(y>=2&&y<=4&&x>=4&&x<=12)||(x>=11&&x<=13&&y>=4&&y<=7);
        case "cube"->x>=2&&x<=13&&y>=2&&y<=13;
        case "slab"->x>=2&&x<=13&&y>=7&&y<=13;
        case "pillar"->x>=5&&x<=10&&y>=1&&y<=14;
        case "loaf"->x>=2&&x<=13&&y>=6&&y<=12&&!(y==6&&(x<4||x>11))&&!(y==12&&(x==2||x==13));
        case "ingot"->y>=5&&y<=11&&x>=Math.max(2,7-y)&&x<=Math.min(13,20-y);
        case "apple"->y>=4&&y<=13&&x>=3&&x<=12&&!(y==4&&(x==3||x==7||x==8||x==12))&&!(y>=12&&(x==3||x==12))&&!(y==13&&(x<5||x>10));
        case "crystal"->Math.abs(x-7)<=Math.min(y-1,(15-y)/2+1)&&y>=2&&y<=14;
        case "biped","wheels"->(x>=4&&x<=11&&y>=3&&y<=7)||(x>=3&&x<=12&&y>=8&&y<=11)||((x>=4&&x<=6||x>=9&&x<=11)&&y>=12&&y<=14);
        // Any unknown shape falls back to a disc of radius √34 (about 5.8) centred at (7.5, 8).
        default->(x-7.5)*(x-7.5)+(y-8)*(y-8)<34;
    };}
}
