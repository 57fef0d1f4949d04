// Stand-in for Minecraft's Screen: title, size, widgets (children/renderables), focus, and the container event
// handling of the real class (clicks go to the child under the mouse, which takes focus; drags and releases go to
// the focused child; keys and typed characters go to the focused child; Escape closes).
// render() draws the background (renderBackground), then the renderables, as the game's does.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Called by Minecraft.setScreen with the GUI-scaled window size. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        init();
    }

    protected void init() {}

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() { return children; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (Renderable r : new ArrayList<>(renderables)) r.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Always draws the translucent gradient, whereas the game draws its title panorama instead
     * when no world is loaded.
     */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { renderTransparentBackground(g); }

    public void renderTransparentBackground(GuiGraphics g) { g.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010); }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    private GuiEventListener childAt(double x, double y) {
        for (GuiEventListener c : children) if (c.isMouseOver(x, y)) return c;
        return null;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener c : new ArrayList<>(children)) {
            if (c.mouseClicked(mouseX, mouseY, button)) {
                setFocused(c);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.mouseReleased(mouseX, mouseY, button);
        }
        GuiEventListener c = childAt(mouseX, mouseY);
        return c != null && c.mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        GuiEventListener c = childAt(mouseX, mouseY);
        return c != null && c.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Escape always closes the screen, and Tab or the arrow keys do not move focus. The game
     * checks shouldCloseOnEsc and moves focus with those keys.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { onClose(); return true; }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    public void onClose() { minecraft.setScreen(null); }

    public void removed() {}

    public boolean isPauseScreen() { return true; }
}
