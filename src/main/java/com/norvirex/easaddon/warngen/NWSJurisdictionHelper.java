package com.norvirex.easaddon.warngen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Geo-jurisdiction helpers for the NWS-office model.
 *
 * <p>Each NWS office ({@link com.norvirex.easaddon.town.Town} with
 * {@code isNWSOffice()}) owns zero or more counties via
 * {@code County.getNwsOfficeName()}. A position's issuing office is the
 * office owning the county that contains it.
 *
 * <p>Methods tolerate a null / unresolvable town.
 */
public final class NWSJurisdictionHelper {

    private NWSJurisdictionHelper() {}

    // =====================================================================
    // Office resolution
    // =====================================================================

    /**
     * The NWS office that owns the County containing {@code (easPos)}.
     * Returns null when the position isn't in any owned county or the
     * County Manager is unavailable.
     */
    public static com.norvirex.easaddon.town.Town getIssuingOffice(BlockPos easPos, String dim) {
        if (easPos == null || dim == null) return null;
        try {
            com.norvirex.easaddon.county.CountyManager cm =
                com.norvirex.easaddon.county.CountyManager.getInstance();
            // Only X and Z select the county; the Y of easPos is ignored.
            com.norvirex.easaddon.county.County c =
                cm.getCountyAt(easPos.getX(), easPos.getZ(), dim);
            return officeOfCounty(c);
        } catch (Throwable t) { return null; }
    }

    private static com.norvirex.easaddon.town.Town officeOfCounty(
            com.norvirex.easaddon.county.County c) {
        if (c == null || c.getNwsOfficeName() == null) return null;
        com.norvirex.easaddon.town.Town office = com.norvirex.easaddon.town.TownManager.getInstance()
            .getTown(c.getNwsOfficeName());
        // A county naming a town that is missing or not an NWS office gives null, the same as an
        // unowned county.
        return office != null && office.isNWSOffice() ? office : null;
    }

    // =====================================================================
    // Polygon validation
    // =====================================================================

    /**
     * Reject a polygon that overlaps any foreign office's county. Returns
     * an error string (human-readable) or {@code null} if the polygon is
     * acceptable.
     *
     * @param polygon        candidate polygon vertices
     * @param issuingOffice  the office configuring the warning (may be null)
     * @param strict         true → also reject if the polygon touches a county
     *                       with no NWS office.
     *                       false → only reject overlaps with OTHER NWS offices.
     */
    public static String validateCountyJurisdiction(List<BlockPos> polygon,
                                                    com.norvirex.easaddon.town.Town issuingOffice,
                                                    String dim, boolean strict) {
        // A null polygon, fewer than 3 vertices or a null dim is treated as acceptable, not as an
        // error.
        if (polygon == null || polygon.size() < 3 || dim == null) return null;
        try {
            String myOffice = issuingOffice != null ? issuingOffice.getName() : null;
            com.norvirex.easaddon.county.CountyManager cm =
                com.norvirex.easaddon.county.CountyManager.getInstance();
            List<com.norvirex.easaddon.county.County> hit =
                cm.getCountiesIntersecting(polygon, dim);
            // The first offending county, in the order getCountiesIntersecting returns, decides
            // the message.
            for (com.norvirex.easaddon.county.County c : hit) {
                String co = c.getNwsOfficeName();
                if (co == null) {
                    // With no issuing office, unowned counties never reject, even in strict mode,
                    // while any owned county does.
                    if (strict && myOffice != null)
                        return "Polygon enters local-area county '" + c.getName()
                            + "' outside " + myOffice + "'s jurisdiction.";
                    continue;
                }
                // Ownership is compared by name, ignoring case.
                if (myOffice != null && co.equalsIgnoreCase(myOffice)) continue;
                return "Polygon enters " + c.getName() + " county (" + co
                    + "'s jurisdiction). Only " + co + " may warn there.";
            }
        } catch (Throwable ignored) {}
        // A throwable while querying counties also ends here, and callers read null as acceptable.
        return null;
    }

    // =====================================================================
    // Polygon trim — a polygon follows its office's counties
    // =====================================================================

    /**
     * Trim a polygon so it is confined to {@code office}'s own counties. Every
     * county owned by the same NWS office is one region, so a polygon spanning
     * several of them is kept whole. A {@code null} office trims against all
     * counties in the dimension. Returns an empty list when nothing remains.
     */
    public static List<BlockPos> clipPolygonToCounties(List<BlockPos> polygon,
                                                       com.norvirex.easaddon.town.Town office,
                                                       String dim) {
        if (polygon == null || polygon.size() < 3 || dim == null) return polygon;
        com.norvirex.easaddon.county.CountyManager cm =
            com.norvirex.easaddon.county.CountyManager.getInstance();
        // All counties owned by the same office form one region — a polygon
        // spanning several of them is kept whole.
        List<com.norvirex.easaddon.county.County> owned = (office != null)
            ? cm.getCountiesForOffice(office.getName())
            : cm.getCountiesInDimension(dim);
        // With no counties to clip against, the polygon is returned whole, unlike an empty trim
        // result, which becomes an empty list.
        if (owned.isEmpty()) return polygon;
        List<List<BlockPos>> countyPolys = new ArrayList<>();
        for (com.norvirex.easaddon.county.County c : owned) {
            // Counties outside dim are skipped. If none remain, PolygonTrim.trim receives an empty
            // list.
            if (dim.equals(c.getDimension())) countyPolys.add(c.getVertices());
        }
        List<BlockPos> trimmed = com.norvirex.easaddon.util.PolygonTrim.trim(polygon, countyPolys);
        return trimmed != null ? trimmed : new ArrayList<>();
    }

    /**
     * County polygons in {@code dim} not owned by {@code issuingOffice} —
     * the areas an office's warning must stay away from in non-strict mode.
     * Counties with no owning office are included.
     */
    public static List<List<BlockPos>> foreignCountyPolys(
            com.norvirex.easaddon.town.Town issuingOffice, String dim) {
        String mine = issuingOffice != null ? issuingOffice.getName() : null;
        List<List<BlockPos>> out = new ArrayList<>();
        for (com.norvirex.easaddon.county.County c :
                com.norvirex.easaddon.county.CountyManager.getInstance().getCountiesInDimension(dim)) {
            String co = c.getNwsOfficeName();
            // Counties with no owner are always kept, and with a null office every county in dim
            // is returned.
            if (mine != null && co != null && co.equalsIgnoreCase(mine)) continue;
            out.add(c.getVertices());
        }
        return out;
    }

    /**
     * Apply jurisdiction trimming to a polygon:
     *
     * <ul>
     *   <li>strict (jurisdiction enforcement on and warning outside own
     *       jurisdiction not allowed) → clip to this office's counties; a
     *       polygon spanning several of this office's own counties is kept
     *       whole.</li>
     *   <li>otherwise → keep the polygon's footprint and subtract every county
     *       not owned by this office.</li>
     * </ul>
     *
     * <p>A null office returns the polygon unchanged.
     */
    public static List<BlockPos> applyTrim(List<BlockPos> verts,
                                           com.norvirex.easaddon.town.Town office,
                                           String dim) {
        if (verts == null || verts.size() < 3 || dim == null) return verts;
        boolean strict = com.norvirex.easaddon.config.ServerConfig.warngenNWSJurisdictionEnforcement
            && !com.norvirex.easaddon.config.ServerConfig.warngenAllowWarnOutsideOwnJurisdiction;
        // A null office returns early in both modes. The strict flag is read from ServerConfig on
        // every call.
        if (office == null) return verts;

        if (strict) {
            // Strict: the whole polygon must sit inside the office's own counties
            // (trimmed to them as a unit — see clipPolygonToCounties).
            return clipPolygonToCounties(verts, office, dim);
        }
        // Non-strict: only cut out the counties this office doesn't own.
        List<List<BlockPos>> foreign = foreignCountyPolys(office, dim);
        // With no foreign counties the difference is skipped and the original list is returned.
        if (foreign.isEmpty()) return verts;
        return com.norvirex.easaddon.util.PolygonTrim.difference(verts, foreign);
    }

    /**
     * The NWS office that a polygon is for: the office owning the county of its
     * centroid. If the centroid isn't in any owned county, fall back to the
     * office of the first intersecting county that has one. Null when none.
     */
    public static com.norvirex.easaddon.town.Town officeForPolygon(List<BlockPos> polygon, String dim) {
        if (polygon == null || polygon.size() < 3 || dim == null) return null;
        try {
            // c[0] and c[1] are the centroid's x and z. The centroid of a concave polygon can fall
            // outside it or in an unowned county, which is why the fallback below exists.
            double[] c = com.norvirex.easaddon.util.PolygonMath.centroid(polygon);
            com.norvirex.easaddon.town.Town o =
                officeOfCounty(com.norvirex.easaddon.county.CountyManager.getInstance()
                    .getCountyAt(c[0], c[1], dim));
            if (o != null) return o;
            // Centroid not in an owned county — fall back to any county touched.
            for (com.norvirex.easaddon.county.County county :
                    com.norvirex.easaddon.county.CountyManager.getInstance()
                        .getCountiesIntersecting(polygon, dim)) {
                com.norvirex.easaddon.town.Town oo = officeOfCounty(county);
                // The first office found, in getCountiesIntersecting order, wins.
                if (oo != null) return oo;
            }
        } catch (Throwable ignored) { }
        return null;
    }

    // =====================================================================
    // Polygon math
    // =====================================================================

    private static double signedArea(List<double[]> poly) {
        double a = 0;
        int n = poly.size();
        for (int i = 0; i < n; i++) {
            double[] p = poly.get(i), q = poly.get((i + 1) % n);
            a += p[0] * q[1] - q[0] * p[1];
        }
        return a / 2;
    }

    private static void ensureCcw(List<double[]> poly) {
        if (signedArea(poly) < 0) Collections.reverse(poly);
    }

    // =====================================================================
    // County interior clip
    // =====================================================================

    /**
     * Try clipping the supplied polygon against {@code county}'s interior,
     * trying the original winding first and the reversed winding second.
     * Returns the first result of at least 3 points whose average point lies
     * in the county, or null.
     */
    private static List<double[]> clipInterior(List<double[]> subject,
                                                List<double[]> clipPts,
                                                com.norvirex.easaddon.county.County county) {
        for (int pass = 0; pass < 2; pass++) {
            List<double[]> clip = new ArrayList<>(clipPts);
            if (pass == 1) Collections.reverse(clip);
            List<double[]> r = sutherlandHodgman(new ArrayList<>(subject), clip);
            if (r != null && r.size() >= 3) {
                double cx = 0, cz = 0;
                for (double[] p : r) { cx += p[0]; cz += p[1]; }
                cx /= r.size(); cz /= r.size();
                if (county.containsPoint(cx, cz)) return r;
            }
        }
        return null;
    }

    // =====================================================================
    // Jurisdiction queries
    // =====================================================================

    /**
     * True if the position is inside a County owned by {@code office}.
     * A null office means we can't constrain — return true.
     */
    public static boolean isInJurisdiction(com.norvirex.easaddon.town.Town office,
                                            double x, double z) {
        if (office == null) return true;
        com.norvirex.easaddon.county.CountyManager cm =
            com.norvirex.easaddon.county.CountyManager.getInstance();
        // The county is looked up in the office's own dimension, since no dim is passed in.
        com.norvirex.easaddon.county.County c =
            cm.getCountyAt(x, z, office.getDimension());
        return c != null && c.getNwsOfficeName() != null
            && office.getName().equalsIgnoreCase(c.getNwsOfficeName());
    }

    /**
     * If any polygon vertex lies in, any edge crosses, or the polygon encloses
     * the center of the radius of another NWS office, return that office.
     * Returns null otherwise.
     */
    public static com.norvirex.easaddon.town.Town findOverlappingForeignOffice(
            List<BlockPos> polygon,
            com.norvirex.easaddon.town.Town issuingOffice,
            String dim) {
        // Two vertices are accepted here. The edge loop then walks the same segment in both
        // directions, and the enclosed-center test never succeeds.
        if (polygon == null || polygon.size() < 2 || dim == null) return null;
        try {
            java.util.Collection<com.norvirex.easaddon.town.Town> offices =
                com.norvirex.easaddon.town.TownManager.getInstance().getNWSOffices();
            for (com.norvirex.easaddon.town.Town t : offices) {
                if (!dim.equals(t.getDimension())) continue;
                if (!t.isNWSOffice()) continue;
                if (t.getRadius() <= 0) continue;
                // Offices are matched with equals here, while county ownership elsewhere is
                // matched by case-insensitive name.
                if (issuingOffice != null && t.equals(issuingOffice)) continue;
                double cx = t.getCenterPos().getX();
                double cz = t.getCenterPos().getZ();
                double r = t.getRadius();
                // Any vertex inside the radius?
                for (BlockPos v : polygon) {
                    if (t.containsPosition(v.getX(), v.getZ())) return t;
                }
                // Any edge crosses the radius?
                int n = polygon.size();
                for (int i = 0; i < n; i++) {
                    BlockPos a = polygon.get(i), b = polygon.get((i + 1) % n);
                    if (segmentIntersectsCircle(a.getX(), a.getZ(), b.getX(), b.getZ(), cx, cz, r)) return t;
                }
                // Office center inside polygon?
                double[] xs = new double[n], zs = new double[n];
                for (int i = 0; i < n; i++) { xs[i] = polygon.get(i).getX(); zs[i] = polygon.get(i).getZ(); }
                if (pointInPolygon(xs, zs, cx, cz)) return t;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Find a FOREIGN office whose CENTER the polygon ENCLOSES while no vertex
     * lies inside and no edge crosses its radius circle. Returns null if no
     * such office is found.
     */
    public static com.norvirex.easaddon.town.Town findForeignOfficeEnclosedByPolygon(
            List<BlockPos> polygon,
            com.norvirex.easaddon.town.Town issuingOffice,
            String dim) {
        // A circle enclosed this way is left unchanged by clipPolygonAwayFromOffice, because no
        // edge crosses the rim and nothing is cut.
        if (polygon == null || polygon.size() < 3 || dim == null) return null;
        try {
            int n = polygon.size();
            double[] xs = new double[n], zs = new double[n];
            for (int i = 0; i < n; i++) { xs[i] = polygon.get(i).getX(); zs[i] = polygon.get(i).getZ(); }
            java.util.Collection<com.norvirex.easaddon.town.Town> offices =
                com.norvirex.easaddon.town.TownManager.getInstance().getNWSOffices();
            for (com.norvirex.easaddon.town.Town t : offices) {
                if (!dim.equals(t.getDimension())) continue;
                if (!t.isNWSOffice()) continue;
                if (t.getRadius() <= 0) continue;
                if (issuingOffice != null && t.equals(issuingOffice)) continue;
                double cx = t.getCenterPos().getX();
                double cz = t.getCenterPos().getZ();
                double r = t.getRadius();
                if (!pointInPolygon(xs, zs, cx, cz)) continue; // center not enclosed
                // Any vertex inside the radius or edge crossing it means the
                // circle is not merely enclosed — skip this office.
                boolean anyVertexInside = false;
                for (BlockPos v : polygon) {
                    // Uses ptInsideCircle rather than Town.containsPosition, so a vertex exactly
                    // on the rim does not count as inside.
                    if (ptInsideCircle(v.getX(), v.getZ(), cx, cz, r)) { anyVertexInside = true; break; }
                }
                if (anyVertexInside) continue;
                boolean anyEdgeCrosses = false;
                for (int i = 0; i < n && !anyEdgeCrosses; i++) {
                    BlockPos a = polygon.get(i), b = polygon.get((i + 1) % n);
                    if (segmentIntersectsCircle(a.getX(), a.getZ(), b.getX(), b.getZ(), cx, cz, r))
                        anyEdgeCrosses = true;
                }
                if (anyEdgeCrosses) continue;
                return t; // center enclosed by polygon, zero radius overlap
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Returns the NWS office (other than {@code issuingOffice}) whose COUNTY
     * contains {@code (x, z)}, or null. This is county-based, not a
     * circle-overlap test like {@link #findOverlappingForeignOffice}.
     */
    public static com.norvirex.easaddon.town.Town findForeignOfficeContaining(
            double x, double z,
            com.norvirex.easaddon.town.Town issuingOffice,
            String dim) {
        if (dim == null) return null;
        try {
            com.norvirex.easaddon.county.CountyManager cm =
                com.norvirex.easaddon.county.CountyManager.getInstance();
            com.norvirex.easaddon.county.County c = cm.getCountyAt(x, z, dim);
            com.norvirex.easaddon.town.Town office = officeOfCounty(c);
            if (office == null) return null;
            // A county owned by issuingOffice, compared with equals, is not foreign.
            if (issuingOffice != null && office.equals(issuingOffice)) return null;
            return office;
        } catch (Throwable ignored) { return null; }
    }

    private static boolean segmentIntersectsCircle(double ax, double az,
                                                    double bx, double bz,
                                                    double cx, double cz, double r) {
        double[] ts = segmentCircleCrossings(ax, az, bx, bz, cx, cz, r);
        if (ts == null) return false;
        // Only crossings on the segment itself count. An edge lying wholly inside the circle has
        // t1 < 0 and t2 > 1 and gives false, so callers test vertices separately.
        return (ts[0] >= 0 && ts[0] <= 1) || (ts[1] >= 0 && ts[1] <= 1);
    }

    private static boolean pointInPolygon(double[] xs, double[] zs, double px, double pz) {
        int n = xs.length;
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            // Even-odd ray cast toward +x. The half-open test on z counts a vertex on the ray
            // once, and the division runs only when zs[i] and zs[j] differ, so it never divides by
            // zero.
            if (((zs[i] > pz) != (zs[j] > pz)) &&
                (px < (xs[j] - xs[i]) * (pz - zs[i]) / (zs[j] - zs[i]) + xs[i]))
                inside = !inside;
        }
        return inside;
    }

    // =====================================================================
    // Polygon clipping (the auto-trim)
    // =====================================================================

    /**
     * Clip {@code polygon} away from every foreign NWS office's radius circle
     * that it touches. Foreign = any {@link com.norvirex.easaddon.town.Town}
     * with {@code dimension == dim}, {@code isNWSOffice()}, a positive radius,
     * and not equal to {@code issuingOffice}.
     *
     * <p>If the polygon doesn't touch any foreign office's circle, returns it
     * unchanged. A clip yielding fewer than 3 vertices is ignored.
     */
    public static List<BlockPos> clipPolygonAwayFromAllForeignOffices(
            List<BlockPos> polygon,
            com.norvirex.easaddon.town.Town issuingOffice,
            String dim) {
        if (polygon == null || polygon.size() < 3 || dim == null) return polygon;
        try {
            java.util.Collection<com.norvirex.easaddon.town.Town> offices =
                com.norvirex.easaddon.town.TownManager.getInstance().getNWSOffices();
            // Offices are clipped one after another, each against the result of the earlier clips,
            // so the iteration order of getNWSOffices can change the final shape.
            for (com.norvirex.easaddon.town.Town t : offices) {
                if (!dim.equals(t.getDimension())) continue;
                if (!t.isNWSOffice()) continue;
                if (t.getRadius() <= 0) continue;
                if (issuingOffice != null && t.equals(issuingOffice)) continue;

                // Does the polygon touch this office's circle (vertex inside,
                // edge crossing, or center enclosed)?
                boolean anyInside = false;
                for (BlockPos v : polygon) {
                    if (t.containsPosition(v.getX(), v.getZ())) { anyInside = true; break; }
                }
                // The three touch tests run from cheapest to costliest and stop at the first hit.
                // The enclosed-center test catches a circle lying wholly inside the polygon that
                // no vertex or edge reaches.
                if (!anyInside) {
                    double pcx = t.getCenterPos().getX(), pcz = t.getCenterPos().getZ(), pr = t.getRadius();
                    int pn = polygon.size();
                    for (int i = 0; i < pn && !anyInside; i++) {
                        BlockPos a = polygon.get(i), b = polygon.get((i + 1) % pn);
                        if (segmentIntersectsCircle(a.getX(), a.getZ(), b.getX(), b.getZ(), pcx, pcz, pr))
                            anyInside = true;
                    }
                    if (!anyInside) {
                        double[] xs = new double[pn], zs = new double[pn];
                        for (int i = 0; i < pn; i++) { xs[i] = polygon.get(i).getX(); zs[i] = polygon.get(i).getZ(); }
                        if (pointInPolygon(xs, zs, pcx, pcz)) anyInside = true;
                    }
                }
                if (anyInside) {
                    List<BlockPos> clipped = clipPolygonAwayFromOffice(polygon, t);
                    // A clip that collapses below 3 vertices is dropped and the polygon from the
                    // previous step is kept.
                    if (clipped != null && clipped.size() >= 3) polygon = clipped;
                }
            }
        } catch (Throwable ignored) {}
        // A throwable part way through the loop still returns whatever clipping was already
        // applied.
        return polygon;
    }

    /**
     * Clip {@code polygon} so it lies OUTSIDE the warngen radius of
     * {@code foreignOffice}'s circle. Algorithm: iterate polygon edges, and
     * for each edge that crosses the circle, replace its interior portion
     * with a path around the circle's rim from entry point to exit point.
     * Returns the polygon unchanged if the result would have fewer than 3
     * points.
     */
    public static List<BlockPos> clipPolygonAwayFromOffice(
            List<BlockPos> polygon,
            com.norvirex.easaddon.town.Town foreignOffice) {
        if (foreignOffice == null || polygon == null || polygon.size() < 3) return polygon;
        double cx = foreignOffice.getCenterPos().getX();
        double cz = foreignOffice.getCenterPos().getZ();
        double r  = foreignOffice.getRadius();
        // Every output vertex reuses the first vertex's Y; only X and Z are clipped, and all
        // points, arc points included, are rounded to whole blocks.
        int y = polygon.get(0).getY();

        // Walk the polygon's edges. For each edge:
        //  - Both endpoints outside → emit a; if the edge passes through the
        //    circle, also emit entry point, rim arc and exit point.
        //  - Both endpoints inside → drop.
        //  - Edge enters the circle (a out, b in) → emit a and the entry point,
        //    remembering the entry angle.
        //  - Edge exits the circle (a in, b out) → emit the rim arc from the
        //    last entry angle, then the exit point.
        // Crossings are computed via the quadratic t = (-b ± √Δ) / 2a.
        List<double[]> result = new ArrayList<>();
        int n = polygon.size();
        // The rim arc keeps the circle on the polygon's outer side: clockwise (falling angle) for a
        // counter-clockwise polygon (positive signed area), the other way for a clockwise one.
        boolean clockwise = com.norvirex.easaddon.util.PolygonMath.signedArea(polygon) > 0;

        // Track entry rim angle so we can stitch it to the exit when we eventually see one.
        double lastEntryAngle = Double.NaN;
        // Exit angle seen before any entry (walk started inside); closed by the wrap-around arc.
        double firstExitAngle = Double.NaN;

        for (int i = 0; i < n; i++) {
            BlockPos bp0 = polygon.get(i), bp1 = polygon.get((i + 1) % n);
            double ax = bp0.getX(), az = bp0.getZ();
            double bx = bp1.getX(), bz = bp1.getZ();
            boolean aIn = ptInsideCircle(ax, az, cx, cz, r);
            boolean bIn = ptInsideCircle(bx, bz, cx, cz, r);

            double[] ts = segmentCircleCrossings(ax, az, bx, bz, cx, cz, r);
            double t1 = ts != null ? ts[0] : -1;
            double t2 = ts != null ? ts[1] : -1;
            boolean hasT1 = t1 >= 0 && t1 <= 1;
            boolean hasT2 = t2 >= 0 && t2 <= 1;

            if (!aIn && !bIn) {
                // Both endpoints outside but two roots in [0, 1] means the chord cuts through the
                // circle, so the part between the roots is replaced by the rim.
                if (hasT1 && hasT2) {
                    // Edge passes through circle fully (entry → exit).
                    // Emit a, entry point, rim arc, then exit point.
                    double[] p1 = lerp(ax, az, bx, bz, t1);
                    double[] p2 = lerp(ax, az, bx, bz, t2);
                    result.add(new double[]{ax, az});
                    result.add(p1);
                    addArcPoints(result, cx, cz, r,
                        Math.atan2(p1[1] - cz, p1[0] - cx),
                        Math.atan2(p2[1] - cz, p2[0] - cx), clockwise);
                    result.add(p2);
                } else {
                    // Outside, and the chord doesn't reach the circle. Keep a.
                    result.add(new double[]{ax, az});
                }
            } else if (!aIn && bIn) {
                // Entering — emit a, mark entry; rim arc + exit emitted later.
                result.add(new double[]{ax, az});
                // Entering from outside means t1, the smaller root, lies in [0, 1] and t2 > 1, so
                // t1 is the entry point; the t2 branch is only a fallback.
                double[] entry = hasT1 ? lerp(ax, az, bx, bz, t1) : (hasT2 ? lerp(ax, az, bx, bz, t2) : null);
                if (entry != null) {
                    result.add(entry);
                    lastEntryAngle = Math.atan2(entry[1] - cz, entry[0] - cx);
                }
            } else if (aIn && !bIn) {
                // Exiting — emit exit point; stitch rim arc from last entry.
                double[] exit = hasT2 ? lerp(ax, az, bx, bz, t2) : (hasT1 ? lerp(ax, az, bx, bz, t1) : null);
                if (exit != null) {
                    // The rim arc is added here only when an entry was recorded earlier in this walk;
                    // the angle is then cleared so one entry feeds one exit. Otherwise the exit
                    // angle is kept for the wrap-around arc after the walk.
                    if (!Double.isNaN(lastEntryAngle)) {
                        double exitAngle = Math.atan2(exit[1] - cz, exit[0] - cx);
                        addArcPoints(result, cx, cz, r, lastEntryAngle, exitAngle, clockwise);
                        lastEntryAngle = Double.NaN;
                    } else {
                        firstExitAngle = Math.atan2(exit[1] - cz, exit[0] - cx);
                    }
                    result.add(exit);
                    // b is outside; next segment continues from there.
                }
                // a was inside, so don't emit a.
            } else {
                // Both inside — drop.
                continue;
            }
        }

        // Walk started inside: join the last entry to the first exit around the rim.
        if (!Double.isNaN(lastEntryAngle) && !Double.isNaN(firstExitAngle)) {
            addArcPoints(result, cx, cz, r, lastEntryAngle, firstExitAngle, clockwise);
        }

        // If every vertex is inside the circle nothing is emitted, so the original polygon is
        // returned rather than an empty one.
        if (result.size() < 3) return polygon; // safety: don't return degenerate
        List<BlockPos> out = new ArrayList<>(result.size());
        for (double[] p : result) {
            out.add(new BlockPos((int) Math.round(p[0]), y, (int) Math.round(p[1])));
        }
        return out;
    }

    /**
     * Append intermediate rim points from {@code a1} to {@code a2}, going
     * clockwise (decreasing angle) or counter-clockwise, NOT including either
     * endpoint. The arc is split into 8 equal steps.
     */
    private static void addArcPoints(List<double[]> result,
                                      double cx, double cz, double r,
                                      double a1, double a2, boolean clockwise) {
        double dAngle = a2 - a1;
        if (clockwise) {
            while (dAngle > 0) dAngle -= 2 * Math.PI;
            while (dAngle <= -2 * Math.PI) dAngle += 2 * Math.PI;
        } else {
            while (dAngle < 0) dAngle += 2 * Math.PI;
            while (dAngle >= 2 * Math.PI) dAngle -= 2 * Math.PI;
        }
        final int STEPS = 8;
        for (int k = 1; k < STEPS; k++) {
            double a = a1 + dAngle * k / STEPS;
            result.add(new double[]{cx + r * Math.cos(a), cz + r * Math.sin(a)});
        }
    }

    private static boolean ptInsideCircle(double px, double pz,
                                           double cx, double cz, double r) {
        double dx = px - cx, dz = pz - cz;
        // Strict comparison: a point exactly on the rim counts as outside.
        return dx * dx + dz * dz < r * r;
    }

    /**
     * Solve segment-vs-circle intersection parametrically.
     *
     * <p>Returns a 2-element array {@code {t1, t2}} of the parameter values
     * where the line {@code A + t * (B - A)} crosses the circle, or
     * {@code null} if it never reaches the circle or the segment is a point.
     * {@code t1 <= t2}. Values outside [0, 1] are NOT clamped here; caller
     * filters them.
     */
    private static double[] segmentCircleCrossings(
            double ax, double az, double bx, double bz,
            double cx, double cz, double r) {
        double dx = bx - ax, dz = bz - az;
        double fx = ax - cx, fz = az - cz;
        double a = dx * dx + dz * dz;
        // A zero-length edge, from two equal consecutive vertices, has no direction and is
        // reported as never crossing.
        if (a == 0) return null;
        double bv = 2 * (fx * dx + fz * dz);
        double c = fx * fx + fz * fz - r * r;
        double disc = bv * bv - 4 * a * c;
        if (disc < 0) return null;          // miss entirely
        double sq = Math.sqrt(disc);
        // t1 <= t2 because sq >= 0 and a > 0; a tangent line gives t1 == t2.
        double t1 = (-bv - sq) / (2 * a);
        double t2 = (-bv + sq) / (2 * a);
        return new double[]{t1, t2};
    }

    private static double[] lerp(double ax, double az, double bx, double bz, double t) {
        return new double[]{ax + t * (bx - ax), az + t * (bz - az)};
    }

    // =====================================================================
    // Single-office polygon clip — confines the polygon to one office's
    // circle (approximated by a 128-gon).
    // =====================================================================

    public static List<BlockPos> clipPolygonToOffice(List<BlockPos> polygon,
                                                      com.norvirex.easaddon.town.Town office) {
        if (office == null || polygon == null || polygon.size() < 3) return polygon;
        double cx = office.getCenterPos().getX();
        double cz = office.getCenterPos().getZ();
        double r  = office.getRadius();
        boolean allInside = true;
        for (BlockPos v : polygon) {
            if (!office.containsPosition(v.getX(), v.getZ())) { allInside = false; break; }
        }
        // If the office reports every vertex inside, the polygon is returned untouched and no
        // 128-gon is built.
        if (allInside) return polygon;
        // Angles rise from 0, giving counter-clockwise vertices in (x, z), the winding insideEdge
        // treats as interior. The chords sit inside the circle; for r = 1000 the deepest sag is
        // r(1 - cos(π/128)) ≈ 0.3 blocks.
        final int SEGMENTS = 128;
        List<double[]> circle = new ArrayList<>(SEGMENTS);
        for (int i = 0; i < SEGMENTS; i++) {
            double a = 2 * Math.PI * i / SEGMENTS;
            circle.add(new double[]{cx + r * Math.cos(a), cz + r * Math.sin(a)});
        }
        int y = polygon.get(0).getY();
        List<double[]> subject = new ArrayList<>(polygon.size());
        for (BlockPos v : polygon) subject.add(new double[]{v.getX(), v.getZ()});
        List<double[]> result = sutherlandHodgman(subject, circle);
        // A polygon wholly outside the circle clips to nothing; the original comes back instead of
        // an empty list.
        if (result == null || result.size() < 3) return polygon;
        List<BlockPos> out = new ArrayList<>(result.size());
        for (double[] p : result) out.add(new BlockPos((int) Math.round(p[0]), y, (int) Math.round(p[1])));
        return out;
    }

    /**
     * Clips against each clip edge in turn. The result is exact only for a convex clip polygon
     * wound so that insideEdge holds for its interior, as the 128-gon in clipPolygonToOffice is.
     */
    private static List<double[]> sutherlandHodgman(List<double[]> subject, List<double[]> clip) {
        List<double[]> output = new ArrayList<>(subject);
        int n = clip.size();
        for (int ci = 0; ci < n; ci++) {
            // Once clipped to nothing, the remaining edges cannot add points back.
            if (output.isEmpty()) return output;
            List<double[]> input = output;
            output = new ArrayList<>();
            double[] a = clip.get(ci);
            double[] b = clip.get((ci + 1) % n);
            int sz = input.size();
            for (int pi = 0; pi < sz; pi++) {
                double[] curr = input.get(pi);
                double[] prev = input.get((pi - 1 + sz) % sz);
                boolean currIn = insideEdge(curr, a, b);
                boolean prevIn = insideEdge(prev, a, b);
                if (currIn) {
                    if (!prevIn) output.add(intersect(prev, curr, a, b));
                    output.add(curr);
                } else if (prevIn) {
                    output.add(intersect(prev, curr, a, b));
                }
            }
        }
        return output;
    }

    private static boolean insideEdge(double[] p, double[] a, double[] b) {
        return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]) >= 0;
    }

    private static double[] intersect(double[] p1, double[] p2, double[] a, double[] b) {
        double x1 = p1[0], y1 = p1[1], x2 = p2[0], y2 = p2[1];
        // Cross product of (b - a) and (p - a): non-negative means p is left of, or on, the edge
        // a→b. A counter-clockwise clip polygon therefore keeps its interior, and points exactly
        // on an edge count as inside.
        double x3 = a[0],  y3 = a[1],  x4 = b[0],  y4 = b[1];
        double denom = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        // For near-parallel lines the previous vertex is returned instead of dividing by a
        // near-zero denominator.
        if (Math.abs(denom) < 1e-9) return p1.clone();
        double t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / denom;
        return new double[]{x1 + t * (x2 - x1), y1 + t * (y2 - y1)};
    }

}
