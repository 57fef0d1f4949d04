// Part of the stand-in game: the host actions that stand in for mouse and keyboard on the open screen, the mod
// list's Config button, and rendering a block entity with its registered renderer.
package net.minecraft.host;

import com.mojang.blaze3d.vertex.PoseStack;
import java.io.File;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

final class Screens {
    private Screens() {}

    /** Runs a screen action; false when the word is none of them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static boolean run(Launcher host, String[] a, String line) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        Screen s = mc.screen;
        switch (a[0]) {
            case "config" -> mc.setScreen(host.container.getCustomExtension(IConfigScreenFactory.class)
                    .orElseThrow().createScreen(host.container, null));
            case "screen" -> print(s);
            case "png" -> { GuiGraphics.savePng(need(s), 0, 0, new File(a[1])); System.out.println("[host] saved " + a[1]); }
            case "click" -> {
                String label = line.substring(line.indexOf(' ') + 1);
                Button b = widgets(need(s)).stream().filter(w -> w instanceof Button && w.visible
                        && w.getMessage().getString().replaceAll("§.", "").equalsIgnoreCase(label)).map(w -> (Button) w)
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("no button " + label));
                // Press and release land at the button's centre with button 0 and no render pass
                // first, straight on the screen instead of through the game's mouse handler.
                s.mouseClicked(b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0, 0);
                s.mouseReleased(b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0, 0);
            }
            case "clickat" -> {
                int button = a.length > 3 ? Integer.parseInt(a[3]) : 0;
                GuiGraphics.renderScreen(need(s), (int) d(a[1]), (int) d(a[2]));
                need(s).mouseClicked(d(a[1]), d(a[2]), button);
                s.mouseReleased(d(a[1]), d(a[2]), button);
            }
            case "drag" -> {
                double x = d(a[1]), y = d(a[2]), tx = d(a[3]), ty = d(a[4]);
                int button = a.length > 5 ? Integer.parseInt(a[5]) : 0;
                GuiGraphics.renderScreen(need(s), (int) x, (int) y);
                need(s).mouseClicked(x, y, button);
                // The move is split into four drag events, each a quarter of the distance, where
                // the game sends one event per mouse movement; from 0 to 100 the events land at
                // 25, 50, 75 and 100.
                for (int i = 1; i <= 4; i++) s.mouseDragged(x + (tx - x) * i / 4, y + (ty - y) * i / 4, button, (tx - x) / 4, (ty - y) / 4);
                s.mouseReleased(tx, ty, button);
            }
            case "scroll" -> {
                GuiGraphics.renderScreen(need(s), (int) d(a[1]), (int) d(a[2]));
                s.mouseScrolled(d(a[1]), d(a[2]), 0, d(a[3]));
            }
            case "type" -> {
                String text = line.substring(line.indexOf(' ') + 1);
                if (a.length > 2 && a[1].matches("#\\d+")) {
                    EditBox box = (EditBox) widgets(need(s)).stream().filter(w -> w instanceof EditBox).toList().get(Integer.parseInt(a[1].substring(1)));
                    s.setFocused(box);
                    text = text.substring(a[1].length() + 1);
                }
                // Characters reach the screen only while an EditBox has focus, each with modifiers
                // 0; the game passes every typed character to the open screen.
                for (char c : need(s).getFocused() instanceof EditBox ? text.toCharArray() : new char[0]) s.charTyped(c, 0);
                if (!(s.getFocused() instanceof EditBox)) System.out.println("[host] no field has focus (type #n text)");
            }
            case "key" -> need(s).keyPressed(key(a[1]), 0, 0);
            case "esc" -> need(s).keyPressed(256, 0, 0);
            case "render" -> render(new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])));
            default -> { return false; }
        }
        mc.runTasks();
        return true;
    }

    private static Screen need(Screen s) {
        if (s == null) throw new IllegalStateException("no screen is open");
        return s;
    }

    private static List<AbstractWidget> widgets(Screen s) {
        return s.children().stream().filter(w -> w instanceof AbstractWidget).map(w -> (AbstractWidget) w).toList();
    }

    /** Prints the open screen: title, buttons, fields and all the text it draws. */
    static void print(Screen s) {
        if (s == null) { System.out.println("[screen] none"); return; }
        Font.DRAWN.clear();
        GuiGraphics.renderScreen(s, 0, 0);
        System.out.println("[screen] " + s.getClass().getSimpleName() + " \"" + s.getTitle().getString() + "\"");
        int field = 0;
        for (GuiEventListener w : s.children()) {
            if (w instanceof EditBox e) System.out.println("  field #" + field++ + " = \"" + e.getValue() + "\"" + (s.getFocused() == e ? " (focused)" : ""));
            else if (w instanceof AbstractWidget b && b.visible)
                System.out.println("  [" + b.getMessage().getString() + "]" + (b.active ? "" : " (inactive)") + " at " + b.getX() + "," + b.getY());
        }
        synchronized (Font.DRAWN) { for (Font.Drawn t : Font.DRAWN) System.out.println("  text " + t); }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void render(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        BlockEntity be = mc.level.getBlockEntity(pos);
        if (be == null) throw new IllegalArgumentException("no block entity at " + pos.toShortString());
        BlockEntityRendererProvider provider = EntityRenderersEvent.RegisterRenderers.BLOCK_ENTITY_RENDERERS.get(be.getType());
        if (provider == null) throw new IllegalArgumentException("no renderer for " + be.getClass().getSimpleName());
        BlockEntityRenderer renderer = provider.create(new BlockEntityRendererProvider.Context(mc.font));
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        Font.DRAWN.clear();
        // 0xF000F0 is the full-brightness packed light value, so the renderer draws as if fully
        // lit.
        renderer.render(be, 0f, new PoseStack(), buffers, 0xF000F0, 0);
        buffers.endBatch();
        System.out.println("[render] " + be.getClass().getSimpleName() + " at " + pos.toShortString());
        synchronized (Font.DRAWN) { for (Font.Drawn t : Font.DRAWN) System.out.println("  text " + t.text()); }
        System.out.println("  " + buffers.summary().replace("\n", "\n  "));
    }

    /**
     * Named keys map to GLFW key codes and a single character to its upper-case code, which
     * matches the GLFW code for letters and digits; anything else is parsed as a raw key code.
     */
    private static int key(String k) {
        return switch (k.toLowerCase()) {
            case "escape" -> 256; case "enter" -> 257; case "backspace" -> 259; case "delete" -> 261;
            case "right" -> 262; case "left" -> 263; case "down" -> 264; case "up" -> 265;
            default -> k.length() == 1 ? Character.toUpperCase(k.charAt(0)) : Integer.parseInt(k);
        };
    }

    private static double d(String s) { return Double.parseDouble(s); }
}
