package com.norvirex.easaddon.warngen;

import io.netty.buffer.ByteBuf;

/**
 * Extra options for the level the meteorologist picked.
 *
 * One flat record shared by all warning levels.
 *
 * Wire format is packet-friendly: every field is a small primitive written
 * in a fixed order with no length prefixes.
 */
public class WarnGenOptions {

    // ---- Source (svr/tor) ---------------------------------------------------
    public enum Source {
        /**
         * Constants travel as ordinals. Inserting or reordering them changes what existing encoded
         * values mean, so only append at the end.
         */
        RADAR_INDICATED("Radar indicated"),
        RADAR_CONFIRMED("Radar confirmed"),
        SPOTTER        ("Storm spotters"),
        LAW_ENFORCEMENT("Law enforcement"),
        EMERGENCY_MGMT ("Emergency mgmt"),
        PUBLIC         ("Public report"),
        FUNNEL_CLOUD   ("Funnel cloud");

        public final String label;
        Source(String label) { this.label = label; }
    }

    // ---- Hail size (svr) ----------------------------------------------------
    public enum Hail {
        /**
         * NONE must stay at ordinal 0 because hailOrdinal defaults to 0.
         */
        NONE        ("None",        "",                     "<.75IN"),
        PENNY       ("Penny",       "penny size hail",      "0.75IN"),
        NICKEL      ("Nickel",      "nickel size hail",     "0.88IN"),
        QUARTER     ("Quarter",     "quarter size hail",    "1.00IN"),
        HALF_DOLLAR ("Half dollar", "half dollar size hail","1.25IN"),
        PING_PONG   ("Ping pong",   "ping pong ball size hail","1.50IN"),
        GOLF_BALL   ("Golf ball",   "golf ball size hail",  "1.75IN"),
        TENNIS_BALL ("Tennis ball", "tennis ball size hail","2.50IN"),
        BASEBALL    ("Baseball",    "baseball size hail",   "2.75IN"),
        SOFTBALL    ("Softball",    "softball size hail",   "4.00IN"),
        GRAPEFRUIT  ("Grapefruit",  "grapefruit size hail", "4.50IN");

        public final String label;
        public final String threat;   // human-readable description
        public final String tag;
        Hail(String label, String threat, String tag) { this.label = label; this.threat = threat; this.tag = tag; }
    }

    // ---- Call-to-action flags ----------------------------------------------
    public static final int CTA_SHELTER       = 1 << 0;
    public static final int CTA_MOTORISTS     = 1 << 1;
    public static final int CTA_RAIN_WRAPPED  = 1 << 2;
    public static final int CTA_NIGHTTIME     = 1 << 3;
    public static final int CTA_LARGE_TORNADO = 1 << 4;
    public static final int CTA_LAW_ENF       = 1 << 5;
    public static final int CTA_SQUALL        = 1 << 6;
    public static final int CTA_WATER         = 1 << 7;

    /** Ordinal, not enum - keeps packet size small. */
    public int sourceOrdinal  = 0;
    public int hailOrdinal    = 0;
    /** Wind speed in mph. */
    public int windMph        = 60;
    /** OR'd combination of CTA_* flags. */
    public int ctaMask        = 0;

    // ---- Convenience accessors ---------------------------------------------
    public Source source()  { Source[]  v = Source.values();  return v[Math.floorMod(sourceOrdinal, v.length)]; }
    public Hail   hail()    { Hail[]    v = Hail.values();    return v[Math.floorMod(hailOrdinal,   v.length)]; }

    public boolean cta(int flag) { return (ctaMask & flag) != 0; }
    /**
     * XOR flips the bit, so toggling the same flag twice restores the mask.
     */
    public void    toggleCta(int flag) { ctaMask ^= flag; }

    /** "Basic" issuance flag, carried with the rest of the options. */
    public boolean basic = false;

    // ---- Packet plumbing ----------------------------------------------------
    public static WarnGenOptions defaults() { return new WarnGenOptions(); }

    public void encode(ByteBuf buf) {
        // writeByte keeps only the low 8 bits, and readByte sign-extends, so 200 decodes as -56
        // and then goes through floorMod. windMph round-trips only up to 32767.
        buf.writeByte(sourceOrdinal);
        buf.writeByte(hailOrdinal);
        buf.writeShort(windMph);
        buf.writeInt(ctaMask);
        buf.writeBoolean(basic);
    }

    /**
     * Reads must match encode's order exactly: 1+1+2+4+1 = 9 bytes. There are no length prefixes,
     * so any mismatch shifts every later field.
     */
    public static WarnGenOptions decode(ByteBuf buf) {
        WarnGenOptions o = new WarnGenOptions();
        o.sourceOrdinal = buf.readByte();
        o.hailOrdinal   = buf.readByte();
        o.windMph       = buf.readShort();
        o.ctaMask       = buf.readInt();
        o.basic         = buf.readBoolean();
        return o;
    }
}
