package com.norvirex.easaddon.client;

import com.norvirex.easaddon.tv.TVBlock;
import com.norvirex.easaddon.tv.TVBlockEntity;
import com.norvirex.easaddon.tv.TVChannel;
import com.norvirex.easaddon.weather.client.WeatherChannelRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * BlockEntityRenderer that draws EAS warning text, the weather channel or a
 * "no link" notice onto the TV's screen.
 */
public class TVScreenRenderer implements BlockEntityRenderer<TVBlockEntity> {

    private final Font font;

    public TVScreenRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public void render(TVBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Later steps read game time from the level, so nothing is drawn without one.
        if (be.getLevel() == null) return;

        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof TVBlock tvBlock)) return;

        Direction facing = state.getValue(TVBlock.FACING);
        boolean mounted = state.getValue(TVBlock.MOUNTED);
        TVBlock.TVSize tvSize = tvBlock.getTvSize();

        // ── Screen geometry from model screen faces ───────────────────────
        // Text sits 0.005 blocks off the screen face so there is no z-fighting.
        float screenWidth, screenHeight, screenCenterY;
        if (tvSize == TVBlock.TVSize.LARGE) {
            screenWidth  = 2.625f;
            screenHeight = 1.4765625f;
            screenCenterY = 1.15625f;
        } else {
            screenWidth  = 21.0f / 16.0f;
            screenHeight = 14.0f / 16.0f;
            screenCenterY = 11.0f / 16.0f;
        }

        // The screen's front face moves forward when the TV is mounted.
        float screenFrontZ = mounted ? 0.75f : 0.375f;
        // The text space is always 200 units wide, so halfW is 100. Small: 1.3125 / 200 =
        // 0.0065625 blocks per unit, giving pixelH ≈ 133.3. Large: 0.013125 per unit, giving
        // pixelH = 112.5.
        float textScale = screenWidth / 200.0f;
        float pixelH    = screenHeight / textScale;
        float halfW     = 100f;
        float halfH     = pixelH / 2f;

        // ── Weather channel mode ──────────────────────────────────────────
        // Route entirely to WeatherChannelRenderer; the warning text is ignored in this mode.
        if (be.getCurrentChannel() == TVChannel.WEATHER) {
            poseStack.pushPose();
            poseStack.translate(0.5, 0.0, 0.5);
            // Directions other than the four horizontals get the north rotation.
            float rotY = switch (facing) {
                case NORTH -> 0f;
                case SOUTH -> 180f;
                case EAST  -> 270f;
                case WEST  -> 90f;
                default    -> 0f;
            };
            poseStack.mulPose(Axis.YP.rotationDegrees(rotY));

            // screenCenterY is model-space Y of the screen face center.
            poseStack.translate(0.0f, screenCenterY, -(0.5f - screenFrontZ + 0.005f));
            // Negating X and Y together mirrors text to read from the front and turns the font's
            // downward Y into downward on screen. Z stays positive, so the orientation is not
            // inverted.
            poseStack.scale(-textScale, -textScale, textScale);
            WeatherChannelRenderer.render(be, halfW, halfH, poseStack, buffers, font, partialTick);

            // Footer note when the TV has no EAS link.
            if (!be.isBound()) {
                // Drawn after the weather channel in the same pose, so it lies over it.
                drawUnboundFooter(poseStack, buffers, halfW, halfH);
            }

            poseStack.popPose();
            return;
        }

        // ── Unbound TV special case ──────────────────────────────────────────
        if (!be.isBound()) {
            drawUnboundScreen(poseStack, buffers, facing, screenCenterY, screenFrontZ, textScale, pixelH);
            return;
        }

        String text = be.getWarningText();
        String title = be.getWarningTitle();
        // If the title or body is missing or empty, nothing is drawn.
        if (text == null || text.isEmpty() || title == null || title.isEmpty()) return;

        // ── Word wrap ────────────────────────────────────────────────────
        int maxLineWidth = 190;
        List<String> titleLines = wordWrap(title, maxLineWidth);
        List<String> bodyLines  = wordWrap(text,  maxLineWidth);

        int lineHeight = 10;

        // ── Scrolling setup ──────────────────────────────────────────────
        // Title stays fixed at top; body text scrolls upward continuously.
        float titleAreaHeight = titleLines.size() * lineHeight + 8;
        float headerY = -halfH + 3;

        // Available space for scrolling body text
        float scrollAreaTop    = -halfH + titleAreaHeight;
        float scrollAreaBottom = halfH - 3;
        float scrollAreaHeight = pixelH - titleAreaHeight;

        // Total body text height and scroll cycle period
        float bodyTotalHeight = bodyLines.size() * lineHeight;
        // Adding the visible height to the body height lets the last line leave the top fully
        // before the cycle wraps and line 0 re-enters from the bottom.
        float scrollCycle     = bodyTotalHeight + scrollAreaHeight;

        // Calculate scroll offset based on world time
        float time = (be.getLevel().getGameTime() + partialTick) / 20.0f;
        float scrollSpeed = 12.0f; // pixels per second
        float scrollOffset = (time * scrollSpeed) % scrollCycle;

        int color = be.getWarningColor();

        // ── VHS effect setup ─────────────────────────────────────────────
        long gameTime = be.getLevel().getGameTime();
        // Deterministic seed that changes every two ticks so effects hold steady in between
        long vhsSeed     = (gameTime / 2L) ^ (be.getBlockPos().asLong() * 31L);
        // A fresh Random with the same seed repeats the same draws on every frame within a
        // two-tick window. Adding, removing or reordering nextFloat calls changes the whole
        // pattern.
        Random vhs       = new Random(vhsSeed);

        // Brightness flicker: occasional dim frames (jittery CRT phosphor)
        float flicker = 1.0f;
        // There is an 8% chance of a dim frame with alpha scale 0.4–0.8. That extra draw happens
        // only on dim frames and shifts every later value.
        if (vhs.nextFloat() < 0.08f) flicker = 0.4f + vhs.nextFloat() * 0.4f;

        // Horizontal jitter: entire text shifts by a tiny random amount this frame
        float globalJitter = (vhs.nextFloat() - 0.5f) * 2.0f;

        // Rare bad tracking glitch: shift a horizontal band of rows
        boolean hasGlitch   = vhs.nextFloat() < 0.12f;
        // The glitch band starts anywhere in [-halfH, halfH) and is 4–16 units tall.
        float glitchY       = -halfH + vhs.nextFloat() * halfH * 2.0f;
        float glitchHeight  = 4.0f + vhs.nextFloat() * 12.0f;

        // ── Draw onto screen ─────────────────────────────────────────────
        poseStack.pushPose();
        poseStack.translate(0.5, 0.0, 0.5);
        float rotY = switch (facing) {
            case NORTH -> 0f;
            case SOUTH -> 180f;
            case EAST  -> 270f;
            case WEST  -> 90f;
            default    -> 0f;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(rotY));

        // screenCenterY is model-space Y of the screen face center.
        // Text sits 0.005 blocks off the screen face so there's no z-fighting.
        poseStack.translate(0.0f, screenCenterY, -(0.5f - screenFrontZ + 0.005f));
        poseStack.scale(-textScale, -textScale, textScale);

        // ── Fixed title (no scroll) ──────────────────────────────────────
        // Character-level VHS: per-line brightness variation and slight horizontal wander
        float fy = headerY;
        for (int t = 0; t < titleLines.size(); t++) {
            String line = titleLines.get(t);
            float tw = font.width(line);
            float fx = -tw / 2 + globalJitter;

            // Per-row brightness: alternating rows slightly dimmer (interlace artifact)
            float rowBright = (t % 2 == 0) ? 1.0f : 0.8f;
            int alpha = clampAlpha(flicker * rowBright);
            // The warning colour's alpha byte is replaced. With flicker 1 on an odd row, alpha is
            // 0.8 * 255 = 204.
            int c = (alpha << 24) | (color & 0x00FFFFFF);
            font.drawInBatch(line, fx, fy, c, false, poseStack.last().pose(),
                    buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            fy += lineHeight;
        }

        // ── Scrolling body with height clipping ──────────────────────────
        float clipTop    = scrollAreaTop;
        float clipBottom = scrollAreaBottom;

        // Per-line jitter seeded differently so each line wanders independently
        Random lineRng = new Random(vhsSeed + 7919L);

        for (int i = 0; i < bodyLines.size(); i++) {
            // At offset 0, line 0 sits at scrollAreaTop + scrollAreaHeight, which equals halfH,
            // just below the screen. It then rises at 12 units per second.
            float y = scrollAreaTop + i * lineHeight - scrollOffset + scrollAreaHeight;
            // Only lines that fit wholly inside the scroll area are drawn, so nothing overlaps the
            // title or the bottom margin.
            if (y < clipTop || y + lineHeight > clipBottom) continue;

            // Per-line horizontal micro-jitter
            float lineJitter = globalJitter + (lineRng.nextFloat() - 0.5f) * 1.5f;

            // Bad tracking glitch band: extra shift when line falls in the corrupted zone
            if (hasGlitch && y >= glitchY && y < glitchY + glitchHeight) {
                // This gives a shift of -12 to +28 units, biased to the right.
                lineJitter += (lineRng.nextFloat() - 0.3f) * 40.0f;
            }

            // Per-line brightness varies slightly (beam quality variation)
            float lineBright = (i % 2 == 0) ? 1.0f : 0.75f;
            int alpha = clampAlpha(flicker * lineBright);
            // Body text is always white. Only the title uses the warning colour.
            int c = (alpha << 24) | 0x00FFFFFF;

            font.drawInBatch(bodyLines.get(i), -halfW + 5 + lineJitter, y, c, false,
                    poseStack.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        }

        // ── Noise specks ─────────────────────────────────────────────────
        Random noiseRng = new Random(vhsSeed + 104729L);
        // Draws 3 to 8 specks, each a grey from 100 to 255.
        int speckCount = 3 + noiseRng.nextInt(6);
        for (int n = 0; n < speckCount; n++) {
            float nx = -halfW + noiseRng.nextFloat() * halfW * 2.0f;
            float ny = -halfH + noiseRng.nextFloat() * halfH * 2.0f;
            int speckBright = 100 + noiseRng.nextInt(156);
            int speckColor = 0xFF << 24 | (speckBright << 16) | (speckBright << 8) | speckBright;
            font.drawInBatch("█", nx, ny, speckColor, false,
                    poseStack.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        }

        // ── Bad tracking glitch band ─────────────────────────────────────
        if (hasGlitch) {
            // This draw follows the speck draws, so the glitch alpha (20–54) depends on how many
            // specks were drawn.
            int glitchAlpha = 20 + noiseRng.nextInt(35);
            int glitchColor = (glitchAlpha << 24) | 0x00FFFFFF;
            String glitchBar = "█████████████████████████";
            font.drawInBatch(glitchBar, -halfW, glitchY, glitchColor, false,
                    poseStack.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        }

        poseStack.popPose();
    }

    /**
     * Draws a "NO EAS LINK" error on an unbound TV: a red error, the link
     * requirement, and the fix-it instructions.
     */
    private void drawUnboundScreen(PoseStack poseStack, MultiBufferSource buffers,
                                   Direction facing, float screenCenterY, float screenFrontZ,
                                   float textScale, float pixelH) {
        poseStack.pushPose();
        poseStack.translate(0.5, 0.0, 0.5);
        float rotY = switch (facing) {
            case NORTH -> 0f;
            case SOUTH -> 180f;
            case EAST  -> 270f;
            case WEST  -> 90f;
            default    -> 0f;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(rotY));

        poseStack.translate(0.0f, screenCenterY, -(0.5f - screenFrontZ + 0.005f));
        poseStack.scale(-textScale, -textScale, textScale);

        String[] lines = new String[] {
            "§cNO EAS LINK",
            "",
            "§7This TV is not linked to an",
            "§7EAS block, so it will not show",
            "§7or announce any warnings.",
            "",
            "§eBreak the TV, then shift-right-click",
            "§ean EAS block holding it before",
            "§eplacing it again."
        };
        float lineHeight = 10f;
        // Centres the block vertically: 9 lines * 10 = 90, so drawing starts at y = -45. Empty
        // lines still take up a row.
        float y = -(lines.length * lineHeight) / 2f;
        for (String line : lines) {
            if (!line.isEmpty()) {
                float w = font.width(line);
                font.drawInBatch(line, -w / 2f, y, 0xFFFFFFFF, false,
                        poseStack.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            }
            y += lineHeight;
        }

        poseStack.popPose();
    }

    /**
     * Draws a "No EAS link" status line on the weather channel when the TV has no bound
     * EAS source block.
     */
    private void drawUnboundFooter(PoseStack poseStack, MultiBufferSource buffers,
                                   float halfW, float halfH) {
        String label = "§cNo EAS link";
        // 11 pixels above the ticker band, which takes the bottom 15% of the screen height.
        float labelY = halfH - 0.15f * halfH * 2 - 11f;
        font.drawInBatch(label, -font.width(label) / 2f, labelY, 0xFFFFFFFF, true,
                poseStack.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }

    private static int clampAlpha(float mult) {
        return Math.max(0, Math.min(255, (int) (mult * 255)));
    }

    /**
     * Splits on newlines, and an empty paragraph becomes a blank line. Repeated spaces collapse. A
     * word wider than maxWidth stays unbroken on its own line.
     */
    private List<String> wordWrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            if (paragraph.isEmpty()) { lines.add(""); continue; }
            StringBuilder current = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (word.isEmpty()) continue;
                if (current.isEmpty()) {
                    current.append(word);
                } else if (font.width(current + " " + word) <= maxWidth) {
                    current.append(" ").append(word);
                } else {
                    lines.add(current.toString());
                    current = new StringBuilder(word);
                }
            }
            if (!current.isEmpty()) lines.add(current.toString());
        }
        return lines;
    }

    public int getViewDistance() { return 64; }

    @Override
    public boolean shouldRenderOffScreen(TVBlockEntity te) {
        // The large screen is 2.625 blocks wide and the mounted face sits 0.75 in. Both reach past
        // the block cell, so drawing must not stop when the cell itself is off screen.
        return true;
    }
}
