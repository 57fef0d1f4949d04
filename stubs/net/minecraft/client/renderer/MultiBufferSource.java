// Stand-in for Minecraft's MultiBufferSource: hands out a VertexConsumer per RenderType. BufferSource keeps the
// vertices, counts them per render type, and on endBatch() passes each finished quad to drawQuad (a no-op here;
// GuiGraphics paints them).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        /** Vertices drawn so far per render type. */
        public final Map<RenderType, Integer> vertexCounts = new LinkedHashMap<>();
        private final Map<RenderType, List<float[]>> pending = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            List<float[]> list = pending.computeIfAbsent(type, t -> new ArrayList<>());
            return new VertexConsumer() {
                float[] cur;
                public VertexConsumer addVertex(float x, float y, float z) {
                    // x, y, z, r, g, b, a, u, v
                    cur = new float[] {x, y, z, 1, 1, 1, 1, 0, 0};
                    list.add(cur);
                    vertexCounts.merge(type, 1, Integer::sum);
                    return this;
                }
                public VertexConsumer setColor(int r, int g, int b, int a) {
                    cur[3] = r / 255f; cur[4] = g / 255f; cur[5] = b / 255f; cur[6] = a / 255f;
                    return this;
                }
                public VertexConsumer setUv(float u, float v) { cur[7] = u; cur[8] = v; return this; }
                public VertexConsumer setLight(int packedLight) { return this; }
            };
        }

        /** Finishes every pending batch: each group of four vertices is one quad. */
        public void endBatch() {
            pending.forEach((type, verts) -> {
                for (int i = 0; i + 3 < verts.size(); i += 4)
                    drawQuad(type, new float[][] {verts.get(i), verts.get(i + 1), verts.get(i + 2), verts.get(i + 3)});
            });
            pending.clear();
        }

        /** Called by endBatch for each quad (vertices: x, y, z, r, g, b, a, u, v). */
        protected void drawQuad(RenderType type, float[][] quad) {}

        /** One line per render type: "<type>: <n> vertices (<n/4> quads)". */
        public String summary() {
            StringBuilder sb = new StringBuilder();
            vertexCounts.forEach((t, n) -> sb.append(t).append(": ").append(n).append(" vertices (")
                    .append(n / 4).append(" quads)\n"));
            return sb.length() == 0 ? "nothing drawn\n" : sb.toString();
        }
    }
}
