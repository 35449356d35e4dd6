// Stand-in for Minecraft's ServerData, written for this mod's calls; not the real thing.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    public ServerData(String name, String ip) { this.name = name; this.ip = ip; }
}
