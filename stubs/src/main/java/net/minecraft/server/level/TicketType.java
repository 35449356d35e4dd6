// Stand-in for Minecraft's TicketType (chunk tickets), written for this mod's calls; not the real thing.
package net.minecraft.server.level;

public class TicketType {
    private final long timeout;
    private final int flags;
    public TicketType(long timeout, int flags) { this.timeout = timeout; this.flags = flags; }
    public long timeout() { return timeout; }
    public int flags() { return flags; }
}
