/*
 * Hosts one Chromium view inside a Minecraft screen, driving the MCEF browser only through
 * reflection so the client still runs without it. open checks the HTTPS URL, disposes any previous
 * session held in the static active field and shows the new screen. init sizes a pixel buffer,
 * creates or resizes the browser and lays out the toolbar, while tick retries a browser that is
 * still starting and closes the screen when the owning panel session ends. Mouse and key handlers
 * convert GUI positions to buffer pixels and forward events by method name. A reflective failure
 * stores a reason in unavailable and disposes the browser, and the screen then shows that message.
 */
package dev.drasafen.client;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.drasafen.runtime.Panel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Real in-client Chromium when the optional MCEF Modern capability is present.
 */
public final class EmbeddedBrowserScreen extends Screen {
    /**
     * The one live session shared by all instances; open replaces it, and clear, onClose and
     * removed set it back to null.
     */
    private static EmbeddedBrowserScreen active;
    private final Screen parent;
    private final URI initial;
    private Browser browser;
    private EditBox address;
    /**
     * Empty means the browser may be shown. Any text is the reason drawn in the view instead, and
     * while it is non-empty init does not try to create a browser.
     */
    private String unavailable = "";
    /**
     * Makes dispose run once; init resets it so that a later layout pass can work with a browser
     * again.
     */
    private boolean disposed;
    /**
     * Set just before switching to the link confirmation screen, so that the removed call caused
     * by that switch does not dispose the browser; removed clears it again.
     */
    private boolean keepOnRemove;
    /**
     * Once set, init closes the screen at once and onClose goes to no screen rather than back to
     * the parent.
     */
    private boolean invalidHost;
    /**
     * True while create reports that Chromium is still initializing; tick retries create until it
     * succeeds or fails another way.
     */
    private boolean browserStarting;
    /**
     * Browser pixels per GUI unit, used both for the buffer size and for mapping mouse positions
     * in browserX and browserY.
     */
    private double pixelsPerGui = 1;
    private int pixelWidth;
    private int pixelHeight;
    /**
     * Mouse button whose press went into the browser, or -1. Release and drag for that button are
     * forwarded even after the pointer leaves the view.
     */
    private int pressedMouse = -1;
    /**
     * Left and top edge of the browser view in GUI units; the view runs to width - X on the right
     * and to height - 8 at the bottom, with the toolbar above Y.
     */
    private static final int X = 8;
    private static final int Y = 58;

    private EmbeddedBrowserScreen(Screen parent, URI uri) { super(Component.literal("Chromium (MCEF)")); this.parent = parent; this.initial = uri; }

    /** Replaces the previous session, disposing its browser. */
    public static void open(Screen parent, URI uri) {
        // The URL is checked before the current session is touched, so a rejected call leaves any
        // existing browser in place.
        if (!Panel.validHttps(uri.toString())) throw new IllegalArgumentException("Embedded browser initial URL must be HTTPS without URL credentials");
        if (active != null) active.dispose();
        active = new EmbeddedBrowserScreen(parent, uri);
        Minecraft.getInstance().setScreenAndShow(active);
    }

    public boolean belongsTo(Screen parent) { return this.parent == parent; }

    public static void invalidateFor(Screen parent) { if (active != null && active.parent == parent) active.invalidateHost(); }

    /**
     * Marks the host invalid before disposing, so that if this screen is still shown, a later init
     * closes it and onClose leaves to no screen instead of the parent.
     */
    public static void clear() { if (active != null) { active.invalidHost = true; active.dispose(); active = null; } }

    public void invalidateHost() {
        invalidHost = true; dispose();
        // The close is skipped when minecraft is not set yet or when another screen is showing;
        // the screen then just stays marked invalid.
        if (minecraft != null && minecraft.gui.screen() == this) minecraft.setScreenAndShow(null);
    }

    @Override protected void init() {
        // Checked before any layout, so an invalidated host or a panel whose session has ended
        // closes the screen without creating a browser.
        if (invalidHost || parent instanceof PanelScreen p && !p.sessionAlive()) { invalidateHost(); return; }
        disposed = false;
        int viewWidth = Math.max(1, width - X * 2);
        int viewHeight = Math.max(1, height - Y - 8);
        // Cap the backing texture at 4096 pixels per side.
        pixelsPerGui = Math.min(minecraft.getWindow().getGuiScale(), Math.min(4096d / viewWidth, 4096d / viewHeight));
        // Example: a 400 by 200 GUI view at GUI scale 3 gives min(3, 10.24, 20.48) = 3 and a 1200
        // by 600 buffer, while a 2000-unit-wide view at scale 3 gets 4096 / 2000 = 2.048 and a
        // 4096-pixel-wide buffer.
        pixelWidth = Math.max(1, (int)(viewWidth * pixelsPerGui));
        pixelHeight = Math.max(1, (int)(viewHeight * pixelsPerGui));
        // The BrowserStarting catch has to come before the RuntimeException one because it is a
        // subclass. A still-starting Chromium hands the job to tick, and any other failure, a
        // missing MCEF class included, records why and leaves browser null.
        if (browser == null && unavailable.isEmpty()) {
            try { browser = Browser.create(initial.toString(), pixelWidth, pixelHeight); }
            catch (BrowserStarting waiting) { browserStarting = true; unavailable = waiting.getMessage(); }
            catch (ReflectiveOperationException | LinkageError | RuntimeException unavailableBrowser) { unavailable = capabilityReason(unavailableBrowser); }
        }
        // A browser left from an earlier layout pass is resized to the new pixel size; if the call
        // fails, the browser is disposed.
        if (browser != null) try { browser.call("resize", new Class<?>[]{int.class,int.class}, pixelWidth, pixelHeight); } catch (ReflectiveOperationException e) { failure(e); }
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> navigate("goBack")).bounds(8,30,36,20).build());
        addRenderableWidget(Button.builder(Component.literal("Reload"), b -> navigate("reload")).bounds(48,30,48,20).build());
        // The address field fills the gap between Reload and Go and is at least 40 units wide.
        address = new EditBox(this.font, 100, 30, Math.max(40, width - 158), 20, Component.literal("HTTPS address"));
        // Input is capped at 2048 characters; the field starts with the browser's current URL, or
        // the initial URL when there is no browser.
        address.setMaxLength(2048); address.setValue(currentUrl()); addRenderableWidget(address);
        addRenderableWidget(Button.builder(Component.literal("Go"), b -> loadAddress()).bounds(width - 54,30,46,20).build());
        // Escape hatch is explicit and routed through Minecraft's link confirmation screen.
        addRenderableWidget(Button.builder(Component.literal("External browser"), b -> { String u = currentUrl(); if (!Panel.validHttps(u)) return; keepOnRemove = true; ConfirmLinkScreen.confirmLinkNow(this, URI.create(u), false); }).bounds(Math.max(8,width - 164),5,118,20).build());
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose()).bounds(width - 42,5,34,20).build());
    }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty because extractRenderState paints its own full-screen fill.
     */
    @Override public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {}

    @Override public void tick() {
        // Retries create with the pixel size from the last init. Success clears the waiting
        // message; a failure other than still-starting stops polling and disposes.
        if (browserStarting && !disposed) try { browser = Browser.create(initial.toString(), pixelWidth, pixelHeight); browserStarting = false; unavailable = ""; }
        catch (BrowserStarting stillStarting) { /* keep polling */ }
        catch (ReflectiveOperationException | RuntimeException failed) { browserStarting = false; failure(failed); }
        // The owning panel session may have ended.
        if (parent instanceof PanelScreen p && !p.sessionAlive()) { invalidateHost(); return; }
        // Keeps the address bar following navigation inside the page, but leaves it alone while
        // the user is editing it.
        if (address != null && !address.isFocused()) address.setValue(currentUrl());
    }
    /**
     * Falls back to the initial URL when there is no browser or getURL fails by reflection;
     * String.valueOf turns a null result into the text null.
     */
    private String currentUrl() { if (browser != null) try { return String.valueOf(browser.call("getURL", new Class<?>[0])); } catch (ReflectiveOperationException ignored) {} return initial.toString(); }
    /**
     * Uses the same HTTPS rule as open. A rejected address sets unavailable, which hides the
     * browser image and shows the message until a later successful load clears it.
     */
    private void loadAddress() { if (browser == null) return; String url = address.getValue().strip(); if (!Panel.validHttps(url)) { unavailable = "Enter an HTTPS URL without URL credentials."; return; } try { browser.call("loadURL", new Class<?>[]{String.class}, url); unavailable = ""; address.setFocused(false); } catch (ReflectiveOperationException e) { failure(e); } }
    /**
     * Calls a no-argument browser method by name, as the Back and Reload buttons do.
     */
    private void navigate(String method) { if (browser != null) try { browser.call(method, new Class<?>[0]); } catch (ReflectiveOperationException e) { failure(e); } }

    @Override public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.fill(0,0,width,height,0xFF111827);
        context.text(font, "Chromium (MCEF) — real client browser", 8, 10, 0xFFE5E7EB, false);
        // The dark fill marks the browser rectangle even when no frame is drawn.
        context.fill(X,Y,width-X,height-8,0xFF20242B);
        // A null texture means Chromium has not produced a frame yet. Any exception while fetching
        // or drawing it disposes the browser and switches to the message.
        if (browser != null && unavailable.isEmpty()) {
            try { GpuTextureView texture = browser.texture(); if (texture != null) drawBrowser(context, texture); else context.text(font, "Waiting for Chromium's first frame…", X + 10, Y + 18, 0xFFD1D5DB, false); }
            catch (ReflectiveOperationException | RuntimeException failed) { failure(failed); }
        }
        // Wraps the message to the screen width minus 40 and keeps only the rows that fit below Y
        // at 12 units each; a screen 300 tall allows (300 - 58 - 20) / 12 = 18 lines, and at least
        // one is always kept.
        if (!unavailable.isEmpty()) { String message = "Embedded browser unavailable: " + unavailable + "\nInstall/initialize the optional MCEF Modern integration on this client. External browser opens only when you click its button and confirm."; List<FormattedCharSequence> lines = font.split(Component.literal(message), Math.max(40, width - 40)); for (int i=0; i < Math.min(lines.size(), Math.max(1, (height - Y - 20)/12)); i++) context.text(font, lines.get(i), 20, Y + 16 + i * 12, 0xFFFBBF24, false); }
        // Widgets are drawn last, so the toolbar sits above the fills and the browser image.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }
    private void drawBrowser(GuiGraphicsExtractor context, GpuTextureView texture) {
        // Takes the sampler from the solid ArtCache texture to use for the blit.
        GpuSampler sampler = Minecraft.getInstance().getTextureManager().getTexture(ArtCache.solid()).getSampler();
        // Stretches the whole texture, UV 0 to 1, over the view rectangle, which is why input
        // positions are scaled by pixelsPerGui.
        context.blit(texture, sampler, X, Y, width - X, height - 8, 0f, 1f, 0f, 1f);
    }
    /**
     * Right and bottom edges are exclusive, matching the rectangle filled in extractRenderState.
     */
    private boolean inBrowser(double x, double y) { return browser != null && x >= X && x < width - X && y >= Y && y < height - 8; }
    /**
     * GUI x to buffer column, clamped into the buffer: with pixelsPerGui 3, a GUI x of 20 gives
     * (20 - 8) * 3 = 36. Clamping matters for drag and release, which can land outside the view.
     */
    private int browserX(double x) { return Math.clamp((int)((x - X) * pixelsPerGui), 0, pixelWidth - 1); }
    private int browserY(double y) { return Math.clamp((int)((y - Y) * pixelsPerGui), 0, pixelHeight - 1); }
    /**
     * With no browser it returns false so the caller can fall back to vanilla handling; a
     * reflective error disposes the browser and also returns false.
     */
    private boolean input(String method, Class<?>[] types, Object... args) { if (browser == null) return false; try { browser.call(method, types, args); return true; } catch (ReflectiveOperationException e) { failure(e); return false; } }
    @Override public void mouseMoved(double x, double y) { super.mouseMoved(x,y); if (inBrowser(x,y)) input("onMouseMoved", new Class<?>[]{int.class,int.class}, browserX(x), browserY(y)); }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double x=event.x(), y=event.y(); int button=event.button();
        // A click in the view takes focus from the address bar, remembers the button for drag and
        // release, focuses Chromium and forwards a new event that carries buffer coordinates
        // instead of GUI ones.
        if (inBrowser(x,y)) { address.setFocused(false); pressedMouse=button; input("setFocus", new Class<?>[]{boolean.class}, true); return input("onMouseClicked", new Class<?>[]{MouseButtonEvent.class, boolean.class}, new MouseButtonEvent(browserX(x), browserY(y), event.buttonInfo()), doubleClick); }
        return super.mouseClicked(event, doubleClick);
    }
    /**
     * Only the button whose press went to the browser is forwarded on release, and that button is
     * then cleared; other releases go to the widgets.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event) { double x=event.x(), y=event.y(); int button=event.button(); if (pressedMouse == button) { pressedMouse = -1; return input("onMouseReleased", new Class<?>[]{MouseButtonEvent.class}, new MouseButtonEvent(browserX(x), browserY(y), event.buttonInfo())); } return super.mouseReleased(event); }
    /**
     * While a browser-owned button is held, a drag becomes a mouse move in clamped buffer
     * coordinates.
     */
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { double x=event.x(), y=event.y(); if (pressedMouse >= 0) return input("onMouseMoved", new Class<?>[]{int.class,int.class}, browserX(x), browserY(y)); return super.mouseDragged(event, dx, dy); }
    /**
     * Only the vertical scroll amount reaches the browser.
     */
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) { if (inBrowser(x,y)) return input("onMouseScrolled", new Class<?>[]{int.class,int.class,double.class}, browserX(x), browserY(y), vertical); return super.mouseScrolled(x,y,horizontal,vertical); }
    @Override public boolean keyPressed(KeyEvent event) {
        int key=event.key();
        // Key codes: 41 escape, 15 L, 40 enter, 88 keypad enter.
        if (key == 41) { onClose(); return true; }
        // Ctrl+L focuses the address bar and selects all its text, from cursor 0 to the end.
        if (key == 15 && Minecraft.getInstance().hasControlDown()) { setFocused(address); address.setFocused(true); address.setCursorPosition(0); address.setHighlightPos(address.getValue().length()); return true; }
        // While the address bar has focus, Enter loads the address and every other key goes to the
        // widgets, not the browser.
        if (address.isFocused()) { if (key == 40 || key == 88) { loadAddress(); return true; } return super.keyPressed(event); }
        // When there is no browser or the call fails, the key falls through to the screen's own
        // handling.
        return input("onKeyPressed", new Class<?>[]{KeyEvent.class}, event) || super.keyPressed(event);
    }
    /**
     * Because && binds tighter than ||, the release goes to the browser only when the address bar
     * is unfocused; otherwise, or when forwarding fails, it goes to the screen.
     */
    @Override public boolean keyReleased(KeyEvent event) { return !address.isFocused() && input("onKeyReleased", new Class<?>[]{KeyEvent.class}, event) || super.keyReleased(event); }
    /**
     * Without a browser and with the address bar unfocused, the character is reported as
     * unhandled.
     */
    @Override public boolean charTyped(CharacterEvent event) { return address.isFocused() ? super.charTyped(event) : input("onCharTyped", new Class<?>[]{CharacterEvent.class}, event); }
    /**
     * Unwraps invocation wrappers down to the real cause and reports a missing class as MCEF not
     * being installed; any other error shows as its simple class name and message.
     */
    private static String capabilityReason(Throwable error) { while (error instanceof InvocationTargetException && error.getCause() != null) error = error.getCause(); if (error instanceof ClassNotFoundException || error instanceof NoClassDefFoundError) return "MCEF Modern is not installed."; return error.getClass().getSimpleName() + ": " + error.getMessage(); }
    /**
     * Every reflective failure ends the browser for this screen: the reason is shown and the
     * browser is closed.
     */
    private void failure(Throwable error) { unavailable = capabilityReason(error); dispose(); }
    /**
     * Exceptions from close are swallowed and browser is nulled anyway, so later calls see no
     * browser; repeat calls return early until init resets disposed.
     */
    private void dispose() { if (disposed) return; disposed=true; if (browser != null) { try { browser.call("close", new Class<?>[0]); } catch (ReflectiveOperationException | RuntimeException ignored) {} browser=null; } }
    /**
     * Goes to no screen when the host was invalidated, otherwise back to the parent.
     */
    @Override public void onClose() { dispose(); if (active == this) active=null; minecraft.setScreenAndShow(invalidHost ? null : parent); }
    /**
     * Apart from the single hand-off to the link confirmation screen, being replaced by another
     * screen ends the session.
     */
    @Override public void removed() { if (keepOnRemove) { keepOnRemove=false; return; } dispose(); if (active == this) active=null; }
    /** Strictly reflective MCEF facade; methods are looked up by name and cached. */
    private static final class Browser {
        /**
         * Cache keys join the method name and the parameter types, so overloads with different
         * types get separate entries.
         */
        final Object handle; final Map<String,Method> methods = new HashMap<>();
        Browser(Object h) { handle=h; }
        /**
         * Loads the API class without initializing it, asks it to initialize, and throws
         * BrowserStarting instead of blocking while the instance future is pending. Once the
         * future is done, join returns the instance or throws its failure, and a browser is
         * created for the URL and sized in pixels.
         */
        static Browser create(String url, int width, int height) throws ReflectiveOperationException { Class<?> api=Class.forName("net.dimaskama.mcef.api.MCEFApi", false, EmbeddedBrowserScreen.class.getClassLoader()); api.getMethod("initialize").invoke(null); CompletableFuture<?> future=(CompletableFuture<?>)api.getMethod("getInstanceFuture").invoke(null); if (!future.isDone()) throw new BrowserStarting(); Object mcef=future.join(); Object handle=api.getMethod("createBrowser", String.class, boolean.class).invoke(mcef,url,false); Browser b=new Browser(handle); b.call("resize",new Class<?>[]{int.class,int.class},width,height); return b; }
        /**
         * getMethod finds only public methods with exactly these parameter types. A missing method
         * throws NoSuchMethodException, and an exception inside the call arrives as
         * InvocationTargetException; both are ReflectiveOperationExceptions.
         */
        Object call(String name, Class<?>[] types, Object... args) throws ReflectiveOperationException { String key=name + Arrays.toString(types); Method m=methods.get(key); if (m == null) { m=handle.getClass().getMethod(name,types); methods.put(key,m); } return m.invoke(handle,args); }
        /**
         * A null result means Chromium has no frame yet.
         */
        GpuTextureView texture() throws ReflectiveOperationException { return (GpuTextureView)call("getTextureView",new Class<?>[0]); }
    }
    /**
     * Signals that Chromium is still initializing; its message is shown while tick keeps polling.
     */
    private static final class BrowserStarting extends IllegalStateException { BrowserStarting() { super("Chromium is initializing…"); } }
}
