/*
 * Declares the mod's server settings as one NeoForge ModConfigSpec and copies each setting into a
 * plain public static field that other code reads directly. The static block defines every entry
 * on a single builder and then builds SPEC. When that spec loads or reloads, onLoad runs on the
 * mod event bus, copies each value into its field and rebuilds the per-letter cyclone name pool.
 * The setters go the other way: each writes the spec value, updates the field and saves the file.
 * Until the first load event, the fields hold only their own initializers.
 */
package com.norvirex.easaddon.config;

import com.norvirex.easaddon.util.LogHelper;
import com.norvirex.easaddon.warngen.WarningIssuanceMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Subscribing on the MOD bus is what gets the static onLoad method called for ModConfigEvent,
 * since config load and reload events are posted there, not on the game bus.
 */
@EventBusSubscriber(modid = "easaddon", bus = EventBusSubscriber.Bus.MOD)
public class ServerConfig {

    /**
     * Collects every definition in the order the static block makes them, and that order is the
     * order of entries in the generated file. A .comment(...) call applies only to the define call
     * that follows it, which is why several WarnGen entries carry no file comment at all.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Built once, as the last step of the static block. onLoad compares each event's spec against
     * this exact instance, and saveConfig writes through it. Reading any handle before this spec
     * has loaded is not supported by ModConfigSpec.
     */
    public static final ModConfigSpec SPEC;

    // ==== General Settings ====
    private static final ModConfigSpec.BooleanValue TOWN_CREATION_REQUIRES_OP;
    /**
     * Mirror of TOWN_CREATION_REQUIRES_OP. Like every lowercase public field here, it is refreshed
     * only by onLoad or by its own setter, so a direct assignment elsewhere would be lost at the
     * next load and never written to the file.
     */
    public static boolean townCreationRequiresOp = true;

    private static final ModConfigSpec.IntValue RADAR_DETECTION_RANGE;
    /**
     * The spec limits this to 256–2048 blocks. getRadarDetectionRangeSquared derives its squared
     * value from this field, not from the spec handle.
     */
    public static int radarDetectionRange = 512;

    private static final ModConfigSpec.IntValue RADAR_DISPLAY_RANGE;
    /**
     * The spec limits this to 256–4096 blocks, which is a wider range than the detection range.
     */
    public static int radarDisplayRange = 1024;

    // ==== Cyclone Names ====
    public enum CycloneNamingMode { AUTOMATIC, MANUAL, DISABLED }

    /**
     * The enum is stored in the file by constant name. defineEnum accepts only AUTOMATIC, MANUAL
     * or DISABLED for this key.
     */
    private static final ModConfigSpec.EnumValue<CycloneNamingMode> CYCLONE_NAMING_MODE;
    public static CycloneNamingMode cycloneNamingMode = CycloneNamingMode.AUTOMATIC;

    private static final ModConfigSpec.BooleanValue ENABLE_RISK_AUTOMATION;
    public static boolean enableRiskAutomation = false;

    private static final ModConfigSpec.EnumValue<WarningIssuanceMode> WARNING_ISSUANCE_MODE;
    /**
     * Mirror of WARNING_ISSUANCE_MODE. Its constants come from WarningIssuanceMode, and the file
     * comment below lists how each one is meant to be read.
     */
    public static WarningIssuanceMode warningIssuanceMode = WarningIssuanceMode.BOTH_ENABLED;

    // Weather Channel coverage filter
    private static final ModConfigSpec.BooleanValue WEATHER_CHANNEL_LOCAL_ONLY;
    /** When true, Weather Channel only shows warnings from the bound EAS block's coverage area. */
    public static boolean weatherChannelLocalCoverageOnly = false;

    static {
        // Boolean entries use define(key, default). The key string is the name written in the file
        // and can differ from the Java constant, for example SEVERE_WATCH_ENABLED is stored as
        // autoTornadoWatchEnabled.
        TOWN_CREATION_REQUIRES_OP = BUILDER
            .comment(
                "When true (default), only server operators (permission level 2+) can create, delete, or",
                "modify towns via /easaddon town commands. Set to false to allow any player to run those",
                "commands - useful when LuckPerms or another permission plugin is not correctly granting",
                "op-level access to trusted players."
            )
            .define("townCreationRequiresOp", true);

        // defineInRange takes key, default, min and max in that order: here 512 within 256–2048. A
        // file value outside the range fails the spec's validation instead of reaching the mirror.
        RADAR_DETECTION_RANGE = BUILDER
            .comment("Range in blocks for storm detection and alerts")
            .defineInRange("radarDetectionRange", 512, 256, 2048);

        RADAR_DISPLAY_RANGE = BUILDER
            .comment("Range that matches PMWeather's radar display range")
            .defineInRange("radarDisplayRange", 1024, 256, 4096);

        // The default here and the field initializer on the mirror are both AUTOMATIC, so the
        // value seen before and after the first load agrees unless the file says otherwise.
        CYCLONE_NAMING_MODE = BUILDER
            .comment("How cyclones are named: AUTOMATIC, MANUAL, or DISABLED")
            .defineEnum("cycloneNamingMode", CycloneNamingMode.AUTOMATIC);

        ENABLE_RISK_AUTOMATION = BUILDER
            .comment("Enable automatic outlook generation per Minecraft day (default: false)")
            .define("enableRiskAutomation", false);

        // Only the stored mode is defined here. The file text above explains the four choices to
        // server admins and does not change how the value is read.
        WARNING_ISSUANCE_MODE = BUILDER
            .comment(
                "Controls how manual (WARNGEN) and automatic (SevereWatch) warnings interact.",
                "  BOTH_ENABLED: both run independently (default)",
                "  MANUAL_DISABLED: players can't issue warnings; only auto-watches run",
                "  AUTO_DISABLED: auto-watches don't run; only manual issuance works",
                "  AUTO_FALLBACK_WHEN_NO_TOWN_OPS_ONLINE: auto-watches run only when no town mayor/operator is online"
            )
            .defineEnum("warningIssuanceMode", WarningIssuanceMode.BOTH_ENABLED);

        WEATHER_CHANNEL_LOCAL_ONLY = BUILDER
            .comment(
                "When true, the Weather Channel on a TV only shows warnings whose issuing EAS block matches the TV's bound EAS block",
                "(or are within range of it for auto-detected warnings). When false (default), the Weather Channel shows ALL warnings on the server."
            )
            .define("weatherChannelLocalCoverageOnly", false);

        // This and every following assignment targets a constant declared below the static block.
        // Java allows a static initializer to assign a blank static final before its textual
        // declaration, and the later field initializers, such as warngenEnabled = true, run after
        // this block without touching these handles.
        WARNGEN_ENABLED = BUILDER
            .comment(
                "Master switch: allow players to right-click EAS blocks to open the WarnGen GUI")
            .define("warngenEnabled", true);

        WARNGEN_STORM_ANCHORING_REQUIRED = BUILDER
            .comment(
                "Require WARNGEN polygons to contain at least one active PMWeather storm")
            .define("warngenStormAnchoringRequired", true);

        // The minimum and maximum vertex counts are separate entries. Each is limited to 3–32 on
        // its own, with defaults 3 and 12.
        WARNGEN_MIN_VERTICES = BUILDER
            .defineInRange("warngenMinVertices", 3, 3, 32);

        WARNGEN_MAX_VERTICES = BUILDER
            .defineInRange("warngenMaxVertices", 12, 3, 32);

        // The default and the upper bound are both 65536 chunk², and the floor is 16. At 256
        // blocks² per chunk, 65536 gives 16,777,216 blocks².
        WARNGEN_MAX_AREA_CHUNKS = BUILDER
            .comment("Max polygon area in chunk² (1 chunk = 256 blocks²). Default 8192 chunks² = 2,097,152 blocks² (65536×32).")
            .defineInRange("warngenMaxAreaChunks", 65536, 16, 65536);

        // Distance limit in blocks, 256–32768, with default 8192.
        WARNGEN_MAX_ISSUE_RANGE = BUILDER
            .defineInRange("warngenMaxIssueRangeBlocks", 8192, 256, 32768);

        // Stored squared, so the default 64 is a distance of 8 blocks. The allowed 4–4096 spans 2
        // to 64 blocks.
        WARNGEN_MAX_BLOCK_INTERACT_RANGE_SQR = BUILDER
            .comment("Max squared distance (blocks²) between issuer and EAS block")
            .defineInRange("warngenMaxBlockInteractRangeSqr", 64, 4, 4096);

        // Limited to 1–1440 minutes, so at most 24 hours. The default is 360, which is 6 hours.
        WARNGEN_MAX_DURATION_MIN = BUILDER
            .defineInRange("warngenMaxDurationMinutes", 360, 1, 1440);

        // A value of 0 is allowed, giving a zero-second cooldown. The top of the range is 3600,
        // one hour.
        WARNGEN_PER_PLAYER_COOLDOWN_SEC = BUILDER
            .defineInRange("warngenPerPlayerCooldownSec", 60, 0, 3600);

        // At least 1 and at most 32 active warnings per player, with default 3.
        WARNGEN_MAX_ACTIVE_PER_PLAYER = BUILDER
            .defineInRange("warngenMaxActivePerPlayer", 3, 1, 32);

        // 0–32768 blocks. A value of 0 is within the range.
        WARNGEN_ALERT_TONE_RANGE = BUILDER
            .defineInRange("warngenAlertToneRangeBlocks", 4096, 0, 32768);

        WARNGEN_ENFORCE_CONVEX = BUILDER
            .define("warngenEnforceConvex", true);

        WARNGEN_AUDIT_FILE = BUILDER
            .define("warngenAuditFileEnabled", true);

        WARNGEN_PERSIST = BUILDER
            .define("warngenPersistAcrossRestart", true);

        // Half-width, so the canvas side is twice this. The range 512–65536 gives a canvas from
        // 1024 to 131072 blocks per side.
        WARNGEN_MAP_RANGE = BUILDER
            .comment(
                "Half-width of the WarnGen drawing canvas in blocks (canvas = 2× this value on each axis).",
                "Default 4096 → 8192×8192 block canvas. Increase for large-jurisdiction servers.")
            .defineInRange("warngenMapRangeBlocks", 4096, 512, 65536);

        // Default false. The three entries starting here are read as separate booleans, and how
        // they combine is stated only in the file text.
        WARNGEN_NWS_JURISDICTION_ENFORCEMENT = BUILDER
            .comment(
                "Jurisdiction is COUNTY-based: each NWS office's area is the set of counties assigned to it",
                "(via /county assign or the county editor). The office of an EAS block is the office of the",
                "county it sits in.",
                "When true (and warngenAllowWarnOutsideOwnJurisdiction=false), STRICT enforcement applies:",
                "  - A warning may only cover the issuing office's own counties.",
                "  - With warngenTrimToCounties=true the polygon is clipped to those counties; otherwise rejected.",
                "  - Warnings auto-expire when the anchored storm leaves the issuing office's counties.",
                "  - No effect when the EAS block is not inside any office-owned county.")
            .define("warngenNWSJurisdictionEnforcement", false);

        // Default true. Its text refers to the entry before it, so the two are meant to be changed
        // together.
        WARNGEN_ALLOW_WARN_OUTSIDE_OWN_JURISDICTION = BUILDER
            .comment(
                "When true (default), an operator may issue warnings beyond their own office's counties - into",
                "local/unclaimed (un-assigned) counties and un-countied ground - but NOT into another office's",
                "counties.",
                "  - With warngenTrimToCounties=true the polygon is clipped to remove only foreign offices'",
                "    counties (own + local area kept); otherwise it is rejected for entering a foreign county.",
                "  - Warnings auto-expire when the anchored storm enters a foreign office's county.",
                "When false, STRICT mode (see warngenNWSJurisdictionEnforcement): confined to own counties only.")
            .define("warngenAllowWarnOutsideOwnJurisdiction", true);

        WARNGEN_TRIM_TO_COUNTIES = BUILDER
            .comment(
                "When true, warning polygons are TRIMMED (clipped) to fit within the counties assigned to the",
                "issuing NWS office, instead of being rejected for crossing a county boundary.",
                "  - Applies to both manual (WarnGen) and automatic warnings.",
                "  - The office is the one owning the county under the EAS block; un-owned 'local area' ground is kept.",
                "  - If a warning lies entirely outside the office's counties it is still rejected/skipped.")
            .define("warngenTrimToCounties", false);

        // The file key autoTornadoWatchEnabled differs from the constant name SEVERE_WATCH_ENABLED
        // and from the mirror severeWatchEnabled. Search by key when matching file contents to
        // code.
        SEVERE_WATCH_ENABLED = BUILDER
            .comment("Enable automatic Tornado Watch issuance once per Minecraft day when a Day1 SLGT+ SPC outlook covers a town.")
            .define("autoTornadoWatchEnabled", true);

        // At Minecraft's 20 ticks per second, the range 20–1200 is 1 to 60 seconds, and the
        // default 100 is 5 seconds.
        SEVERE_WATCH_TICK_INTERVAL = BUILDER
            .comment("How often (in ticks) the auto-watch evaluator runs. Lower = more responsive, higher = lighter load.")
            .defineInRange("watchEvaluatorTickInterval", 100, 20, 1200);

        // Default false, so auto-issued watches stay silent unless an admin turns this on.
        SEVERE_WATCH_PLAY_TONE = BUILDER
            .comment("If true, auto-issued watches play the EAS alert beeps. Manual watches always play beeps.")
            .define("autoWatchPlayAlertTone", false);

        MANUAL_TORNADO_WATCH_ENABLED = BUILDER
            .comment("Allow players to manually issue Tornado or Severe Thunderstorm Watches from the SPC block GUI.")
            .define("manualTornadoWatchEnabled", true);

        // Integer risk level limited to 2–6, with the meaning of each step listed in the file
        // text. The default is 3.
        SEVERE_WATCH_MIN_RISK = BUILDER
            .comment("Minimum Day1 SPC risk level that auto-issues a watch. 2=MRGL, 3=SLGT, 4=ENH, 5=MDT, 6=HIGH.",
                     "Default 3 (SLGT) matches real NWS practice; lower it for watches on more marginal days.")
            .defineInRange("autoWatchMinRiskLevel", 3, 2, 6);

        // Each letter is its own list entry. The dotted keys group all 26 under one cycloneNames
        // table in the file. defineListAllowEmpty lets a letter be emptied, and the validator
        // keeps only String elements. The comment call here attaches to the A list alone.
        CYCLONE_NAMES_A = BUILDER.comment("Names starting with A for automatic naming")
            .defineListAllowEmpty("cycloneNames.A",
                Arrays.asList("Alex", "Aria", "Atlas", "Aiden", "Aurora", "Amos", "Anika", "Asher", "Adela", "Apollo", "Alexis"),
                obj -> obj instanceof String);
        // The B to Z lists follow the same pattern as A: a default list, empty lists allowed, and
        // String elements only. Default lists hold ten or eleven names each.
        CYCLONE_NAMES_B = BUILDER.defineListAllowEmpty("cycloneNames.B",
            Arrays.asList("Bella", "Bruno", "Bianca", "Blaze", "Bennett", "Brielle", "Boris", "Brooke", "Beck", "Balthazar", "Beckham"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_C = BUILDER.defineListAllowEmpty("cycloneNames.C",
            Arrays.asList("Caleb", "Cora", "Cassius", "Clara", "Cyrus", "Celeste", "Colton", "Carmen", "Calliope", "Chance", "Chloe"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_D = BUILDER.defineListAllowEmpty("cycloneNames.D",
            Arrays.asList("Dante", "Daisy", "Dominic", "Delilah", "Drake", "Dahlia", "Desmond", "Daphne", "Declan", "Dorian", "Diego"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_E = BUILDER.defineListAllowEmpty("cycloneNames.E",
            Arrays.asList("Elena", "Elias", "Ember", "Elliott", "Esther", "Everett", "Elio", "Esme", "Ezra", "Evangeline", "Emilia"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_F = BUILDER.defineListAllowEmpty("cycloneNames.F",
            Arrays.asList("Felix", "Freya", "Finn", "Flora", "Francis", "Fiona", "Forrest", "Faith", "Fletcher", "Farah"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_G = BUILDER.defineListAllowEmpty("cycloneNames.G",
            Arrays.asList("Gavin", "Greta", "Griffin", "Gemma", "Gideon", "Gloria", "Grant", "Gaia", "George", "Gwen"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_H = BUILDER.defineListAllowEmpty("cycloneNames.H",
            Arrays.asList("Hector", "Hazel", "Holden", "Helena", "Hudson", "Holly", "Harlan", "Hope", "Hugo", "Harmony", "Harry"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_I = BUILDER.defineListAllowEmpty("cycloneNames.I",
            Arrays.asList("Isaac", "Iris", "Ivan", "Indira", "Ian", "Isla", "Ignatius", "Imogen", "Ilya", "Ivory", "Iselle"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_J = BUILDER.defineListAllowEmpty("cycloneNames.J",
            Arrays.asList("Julian", "Jade", "Jasper", "Josephine", "Jonah", "June", "Joaquin", "Juno", "Jameson", "Jose"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_K = BUILDER.defineListAllowEmpty("cycloneNames.K",
            Arrays.asList("Kai", "Kara", "Keaton", "Kinsley", "Knox", "Kendra", "Kieran", "Kalani", "Kurtis", "Kiara", "Katie"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_L = BUILDER.defineListAllowEmpty("cycloneNames.L",
            Arrays.asList("Leo", "Luna", "Lucas", "Lorelei", "Landon", "Lyra", "Lawrence", "Lucille", "Lachlan", "Leona"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_M = BUILDER.defineListAllowEmpty("cycloneNames.M",
            Arrays.asList("Miles", "Mila", "Malcolm", "Marina", "Micah", "Maeve", "Marcus", "Magnolia", "Matteo", "Miriam", "Mary"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_N = BUILDER.defineListAllowEmpty("cycloneNames.N",
            Arrays.asList("Nathan", "Nora", "Nicholas", "Naomi", "Noel", "Nadia", "Nevin", "Nova", "Nelson", "Nina", "Nico"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_O = BUILDER.defineListAllowEmpty("cycloneNames.O",
            Arrays.asList("Oliver", "Ophelia", "Oscar", "Olive", "Orion", "Odette", "Owen", "Octavia", "Otis", "Oriana", "Opal"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_P = BUILDER.defineListAllowEmpty("cycloneNames.P",
            Arrays.asList("Parker", "Phoebe", "Preston", "Penelope", "Pierce", "Paige", "Pascal", "Primrose", "Philip", "Paloma", "Pierre"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_Q = BUILDER.defineListAllowEmpty("cycloneNames.Q",
            Arrays.asList("Quentin", "Quinn", "Quincy", "Queenie", "Quade", "Qiana", "Quest", "Quella", "Quirin", "Quorra"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_R = BUILDER.defineListAllowEmpty("cycloneNames.R",
            Arrays.asList("Rowan", "Ruby", "Rafael", "Rosalie", "Reed", "Ramona", "Roman", "Rhea", "Ronan", "Ruth", "Rose"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_S = BUILDER.defineListAllowEmpty("cycloneNames.S",
            Arrays.asList("Sebastian", "Sienna", "Silas", "Stella", "Sawyer", "Seraphina", "Samuel", "Skye", "Solomon", "Sabrina", "Sean"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_T = BUILDER.defineListAllowEmpty("cycloneNames.T",
            Arrays.asList("Theodore", "Talia", "Tristan", "Tessa", "Tyler", "Thalia", "Tobias", "Temperance", "Trevor", "Tamsin", "Taylor"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_U = BUILDER.defineListAllowEmpty("cycloneNames.U",
            Arrays.asList("Uriel", "Uma", "Ulrich", "Unity", "Upton", "Ursa", "Urban", "Ulyssa", "Usher", "Una"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_V = BUILDER.defineListAllowEmpty("cycloneNames.V",
            Arrays.asList("Victor", "Violet", "Vincent", "Valeria", "Vaughn", "Vanessa", "Vance", "Veronica", "Vito", "Vera", "Vernon"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_W = BUILDER.defineListAllowEmpty("cycloneNames.W",
            Arrays.asList("William", "Willow", "Wesley", "Winter", "Warren", "Willa", "Walker", "Winona", "Wyatt", "Wren", "Walda"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_X = BUILDER.defineListAllowEmpty("cycloneNames.X",
            Arrays.asList("Xavier", "Xena", "Xander", "Xiomara", "Xerxes", "Xyla", "Xavian", "Xanthe", "Xeno", "Xaria"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_Y = BUILDER.defineListAllowEmpty("cycloneNames.Y",
            Arrays.asList("Yosef", "Yara", "Yannick", "Yvette", "York", "Yasmin", "Yuri", "Yvonne", "Yarden", "Yuna"),
            obj -> obj instanceof String);
        CYCLONE_NAMES_Z = BUILDER.defineListAllowEmpty("cycloneNames.Z",
            Arrays.asList("Zachary", "Zara", "Zane", "Zinnia", "Zephyr", "Zelda", "Zeke", "Zariah", "Zion", "Zora"),
            obj -> obj instanceof String);

        // Must stay after every define call. An entry defined on BUILDER after this line would not
        // be part of SPEC.
        SPEC = BUILDER.build();
    }

    // WarnGen settings
    private static final ModConfigSpec.BooleanValue WARNGEN_ENABLED;
    /**
     * Initializers for these mirrors run after the static block, in declaration order. They only
     * set the value seen before the first load event.
     */
    public static boolean warngenEnabled = true;

    private static final ModConfigSpec.BooleanValue WARNGEN_STORM_ANCHORING_REQUIRED;
    public static boolean warngenStormAnchoringRequired = true;

    private static final ModConfigSpec.IntValue WARNGEN_MIN_VERTICES;
    public static int warngenMinVertices = 3;
    private static final ModConfigSpec.IntValue WARNGEN_MAX_VERTICES;
    public static int warngenMaxVertices = 12;
    private static final ModConfigSpec.IntValue WARNGEN_MAX_AREA_CHUNKS;
    public static int warngenMaxAreaChunks = 8192;
    private static final ModConfigSpec.IntValue WARNGEN_MAX_ISSUE_RANGE;
    public static int warngenMaxIssueRangeBlocks = 8192;
    private static final ModConfigSpec.IntValue WARNGEN_MAX_BLOCK_INTERACT_RANGE_SQR;
    /**
     * Mirror of the squared interaction distance, so callers compare it with a squared distance.
     * The default 64 corresponds to 8 blocks.
     */
    public static int warngenMaxBlockInteractRangeSqr = 64;
    private static final ModConfigSpec.IntValue WARNGEN_MAX_DURATION_MIN;
    public static int warngenMaxDurationMinutes = 360;
    private static final ModConfigSpec.IntValue WARNGEN_PER_PLAYER_COOLDOWN_SEC;
    public static int warngenPerPlayerCooldownSec = 60;
    private static final ModConfigSpec.IntValue WARNGEN_MAX_ACTIVE_PER_PLAYER;
    public static int warngenMaxActivePerPlayer = 3;
    private static final ModConfigSpec.IntValue WARNGEN_ALERT_TONE_RANGE;
    public static int warngenAlertToneRangeBlocks = 4096;
    private static final ModConfigSpec.BooleanValue WARNGEN_ENFORCE_CONVEX;
    public static boolean warngenEnforceConvex = true;
    private static final ModConfigSpec.BooleanValue WARNGEN_AUDIT_FILE;
    public static boolean warngenAuditFileEnabled = true;
    private static final ModConfigSpec.BooleanValue WARNGEN_PERSIST;
    public static boolean warngenPersistAcrossRestart = true;
    private static final ModConfigSpec.IntValue WARNGEN_MAP_RANGE;
    /**
     * Half-width in blocks, copied from WARNG EN_MAP_RANGE on load.
     */
    public static int warngenMapRangeBlocks = 4096;

    // NWS jurisdiction enforcement: if enabled, an office may only issue warnings within its own counties.
    private static final ModConfigSpec.BooleanValue WARNGEN_NWS_JURISDICTION_ENFORCEMENT;
    public static boolean warngenNWSJurisdictionEnforcement = false;

    // When true (default), operators may warn outside their own jurisdiction (with auto
    // expiry when storms enter a foreign office's county), but never into another office's jurisdiction.
    private static final ModConfigSpec.BooleanValue WARNGEN_ALLOW_WARN_OUTSIDE_OWN_JURISDICTION;
    public static boolean warngenAllowWarnOutsideOwnJurisdiction = true;

    // When true, warning polygons are clipped to the issuing office's jurisdiction
    // instead of being rejected for crossing a jurisdiction boundary.
    private static final ModConfigSpec.BooleanValue WARNGEN_TRIM_TO_COUNTIES;
    public static boolean warngenTrimToCounties = false;

    // Auto-Tornado Watch configuration
    private static final ModConfigSpec.BooleanValue SEVERE_WATCH_ENABLED;
    public static boolean severeWatchEnabled = true;

    private static final ModConfigSpec.IntValue SEVERE_WATCH_TICK_INTERVAL;
    /**
     * Interval in ticks between evaluator runs. It is held in [20, 1200] only by the spec's range
     * on load.
     */
    public static int severeWatchTickIntervalTicks = 100;

    private static final ModConfigSpec.BooleanValue SEVERE_WATCH_PLAY_TONE;
    public static boolean severeWatchPlayAlertTone = false;

    private static final ModConfigSpec.BooleanValue MANUAL_TORNADO_WATCH_ENABLED;
    public static boolean manualTornadoWatchEnabled = true;

    private static final ModConfigSpec.IntValue SEVERE_WATCH_MIN_RISK;
    public static int severeWatchMinRiskLevel = 3; // 3 = SLGT

    /**
     * One handle per letter from A to Z. loadNamePool and updateConfigForLetter each list all 26
     * by hand, so adding or renaming a letter means editing both, plus the definitions in the
     * static block.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_A;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_B;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_C;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_D;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_E;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_F;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_G;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_H;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_I;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_J;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_K;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_L;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_M;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_N;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_O;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_P;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_Q;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_R;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_S;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_T;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_U;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_V;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_W;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_X;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_Y;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CYCLONE_NAMES_Z;

    // Pool storage (loaded from config)
    public static Map<Character, List<String>> cycloneNamePool = new LinkedHashMap<>();

    /**
     * Handles both the first load and later reloads of this spec, re-reading every value each
     * time.
     */
    @SubscribeEvent
    private static void onLoad(final ModConfigEvent event) {
        // Every ModConfigEvent on the mod bus reaches this handler, including events for other
        // specs. The identity check against SPEC filters out the rest.
        if (event.getConfig().getSpec() != SPEC) return;
        // Loading and Reloading events get past this check. Unloading returns here, so the mirrors
        // and name pool keep their last values.
        if (event instanceof ModConfigEvent.Unloading) return;

        LogHelper.info("Loading EASAddon Server Config");

        // Each get() returns the value as the spec holds it after validation, so range limits set
        // at definition time already apply to these copies.
        townCreationRequiresOp = TOWN_CREATION_REQUIRES_OP.get();
        radarDetectionRange = RADAR_DETECTION_RANGE.get();
        radarDisplayRange = RADAR_DISPLAY_RANGE.get();
        cycloneNamingMode = CYCLONE_NAMING_MODE.get();
        enableRiskAutomation = ENABLE_RISK_AUTOMATION.get();

        // Load cyclone names into memory
        loadNamePool();

        // The reads before and after loadNamePool are independent, each copying one value into its
        // mirror, so their order can change freely.
        warningIssuanceMode = WARNING_ISSUANCE_MODE.get();

        weatherChannelLocalCoverageOnly = WEATHER_CHANNEL_LOCAL_ONLY.get();

        // The WarnGen mirrors are copied one to one from their handles, with no cross-checks
        // between them, for example between the minimum and maximum vertex counts.
        warngenEnabled = WARNGEN_ENABLED.get();
        warngenStormAnchoringRequired = WARNGEN_STORM_ANCHORING_REQUIRED.get();
        warngenMinVertices = WARNGEN_MIN_VERTICES.get();
        warngenMaxVertices = WARNGEN_MAX_VERTICES.get();
        warngenMaxAreaChunks = WARNGEN_MAX_AREA_CHUNKS.get();
        warngenMaxIssueRangeBlocks = WARNGEN_MAX_ISSUE_RANGE.get();
        warngenMaxBlockInteractRangeSqr = WARNGEN_MAX_BLOCK_INTERACT_RANGE_SQR.get();
        warngenMaxDurationMinutes = WARNGEN_MAX_DURATION_MIN.get();
        warngenPerPlayerCooldownSec = WARNGEN_PER_PLAYER_COOLDOWN_SEC.get();
        warngenMaxActivePerPlayer = WARNGEN_MAX_ACTIVE_PER_PLAYER.get();
        warngenAlertToneRangeBlocks = WARNGEN_ALERT_TONE_RANGE.get();
        warngenEnforceConvex = WARNGEN_ENFORCE_CONVEX.get();
        warngenAuditFileEnabled = WARNGEN_AUDIT_FILE.get();
        warngenPersistAcrossRestart = WARNGEN_PERSIST.get();
        warngenMapRangeBlocks = WARNGEN_MAP_RANGE.get();
        warngenNWSJurisdictionEnforcement = WARNGEN_NWS_JURISDICTION_ENFORCEMENT.get();
        warngenAllowWarnOutsideOwnJurisdiction = WARNGEN_ALLOW_WARN_OUTSIDE_OWN_JURISDICTION.get();
        warngenTrimToCounties = WARNGEN_TRIM_TO_COUNTIES.get();

        // Like the other reads, the watch settings take effect for readers of these fields only
        // once this handler has run.
        severeWatchEnabled = SEVERE_WATCH_ENABLED.get();
        severeWatchTickIntervalTicks = SEVERE_WATCH_TICK_INTERVAL.get();
        severeWatchPlayAlertTone = SEVERE_WATCH_PLAY_TONE.get();
        manualTornadoWatchEnabled = MANUAL_TORNADO_WATCH_ENABLED.get();
        severeWatchMinRiskLevel = SEVERE_WATCH_MIN_RISK.get();
    }

    /**
     * Rebuilds the whole pool from the 26 spec lists. Clearing first removes any key added through
     * setNamesForLetter outside A–Z, so after a load the pool holds exactly the 26 letters and
     * their stored lists.
     */
    private static void loadNamePool() {
        cycloneNamePool.clear();

        // Wrapping each list in a new ArrayList gives the pool its own mutable list.
        // addNameToLetter and removeNameFromLetter add to and remove from these lists in place.
        cycloneNamePool.put('A', new ArrayList<>(CYCLONE_NAMES_A.get()));
        cycloneNamePool.put('B', new ArrayList<>(CYCLONE_NAMES_B.get()));
        cycloneNamePool.put('C', new ArrayList<>(CYCLONE_NAMES_C.get()));
        cycloneNamePool.put('D', new ArrayList<>(CYCLONE_NAMES_D.get()));
        cycloneNamePool.put('E', new ArrayList<>(CYCLONE_NAMES_E.get()));
        cycloneNamePool.put('F', new ArrayList<>(CYCLONE_NAMES_F.get()));
        cycloneNamePool.put('G', new ArrayList<>(CYCLONE_NAMES_G.get()));
        cycloneNamePool.put('H', new ArrayList<>(CYCLONE_NAMES_H.get()));
        cycloneNamePool.put('I', new ArrayList<>(CYCLONE_NAMES_I.get()));
        cycloneNamePool.put('J', new ArrayList<>(CYCLONE_NAMES_J.get()));
        cycloneNamePool.put('K', new ArrayList<>(CYCLONE_NAMES_K.get()));
        cycloneNamePool.put('L', new ArrayList<>(CYCLONE_NAMES_L.get()));
        cycloneNamePool.put('M', new ArrayList<>(CYCLONE_NAMES_M.get()));
        cycloneNamePool.put('N', new ArrayList<>(CYCLONE_NAMES_N.get()));
        cycloneNamePool.put('O', new ArrayList<>(CYCLONE_NAMES_O.get()));
        cycloneNamePool.put('P', new ArrayList<>(CYCLONE_NAMES_P.get()));
        cycloneNamePool.put('Q', new ArrayList<>(CYCLONE_NAMES_Q.get()));
        cycloneNamePool.put('R', new ArrayList<>(CYCLONE_NAMES_R.get()));
        cycloneNamePool.put('S', new ArrayList<>(CYCLONE_NAMES_S.get()));
        cycloneNamePool.put('T', new ArrayList<>(CYCLONE_NAMES_T.get()));
        cycloneNamePool.put('U', new ArrayList<>(CYCLONE_NAMES_U.get()));
        cycloneNamePool.put('V', new ArrayList<>(CYCLONE_NAMES_V.get()));
        cycloneNamePool.put('W', new ArrayList<>(CYCLONE_NAMES_W.get()));
        cycloneNamePool.put('X', new ArrayList<>(CYCLONE_NAMES_X.get()));
        cycloneNamePool.put('Y', new ArrayList<>(CYCLONE_NAMES_Y.get()));
        cycloneNamePool.put('Z', new ArrayList<>(CYCLONE_NAMES_Z.get()));
    }

    // Helper methods
    public static double getRadarDetectionRangeSquared() {
        // Casting one factor to double makes the whole product a double, so no int multiplication
        // takes place. For example, 512 gives 262144.0 and the maximum 2048 gives 4194304.0. The
        // squared form suits comparison with squared distances.
        return radarDetectionRange * (double) radarDetectionRange;
    }

    public static List<String> getNamesForLetter(char letter) {
        // The letter is uppercased first, so 'm' reads the M list. A stored list is returned as
        // is, so changes to it change the pool. A key with no entry, such as a digit, gets a fresh
        // empty list that is not stored.
        return cycloneNamePool.getOrDefault(Character.toUpperCase(letter), new ArrayList<>());
    }

    public static char getLetterForIndex(int index) {
        // Wraps every 26 indices: 0 gives 'A', 25 gives 'Z', 26 gives 'A' and 27 gives 'B'. Java's
        // % keeps the sign of the left operand, so this expects index ≥ 0; -1 would give the
        // character just below 'A'.
        return (char) ('A' + (index % 26));
    }

    // Setters
    public static void setTownCreationRequiresOp(boolean v) { TOWN_CREATION_REQUIRES_OP.set(v);   townCreationRequiresOp = v; saveConfig(); }

    /**
     * Each setter follows the same order: write the spec value, update the mirror, then save. The
     * mirror is set directly instead of waiting for a reload, so readers see the change at once
     * even if the save fails.
     */
    public static void setEnableRiskAutomation(boolean value) {
        ENABLE_RISK_AUTOMATION.set(value);
        enableRiskAutomation = value;
        saveConfig();
    }

    /**
     * Changing this also changes what getRadarDetectionRangeSquared returns, since that method
     * reads the mirror.
     */
    public static void setRadarDetectionRange(int value) {
        RADAR_DETECTION_RANGE.set(value);
        radarDetectionRange = value;
        saveConfig();
    }

    public static void setRadarDisplayRange(int value) {
        RADAR_DISPLAY_RANGE.set(value);
        radarDisplayRange = value;
        saveConfig();
    }

    /**
     * After this call, getNamesForLetter and the pool are unchanged. Only the mode that decides
     * how names are used moves.
     */
    public static void setCycloneNamingMode(CycloneNamingMode mode) {
        CYCLONE_NAMING_MODE.set(mode);
        cycloneNamingMode = mode;
        saveConfig();
    }

    /**
     * Same set, mirror and save order as the other setters. The WarningIssuanceMode value is
     * stored by constant name.
     */
    public static void setWarningIssuanceMode(WarningIssuanceMode v) {
        WARNING_ISSUANCE_MODE.set(v);
        warningIssuanceMode = v;
        saveConfig();
    }

    /**
     * Updates the filter used for the Weather Channel in the spec, the mirror and the file, in
     * that order.
     */
    public static void setWeatherChannelLocalCoverageOnly(boolean v) {
        WEATHER_CHANNEL_LOCAL_ONLY.set(v);
        weatherChannelLocalCoverageOnly = v;
        saveConfig();
    }

    /**
     * One-line setters with the same set, mirror and save order. Each call saves the whole file
     * once, so changing several settings in a row writes the file several times.
     */
    public static void setWarngenEnabled(boolean v) { WARNGEN_ENABLED.set(v);                        warngenEnabled = v;                    saveConfig(); }
    public static void setWarngenStormAnchoringRequired(boolean v) { WARNGEN_STORM_ANCHORING_REQUIRED.set(v); warngenStormAnchoringRequired = v;       saveConfig(); }
    public static void setWarngenTrimToCounties(boolean v)         { WARNGEN_TRIM_TO_COUNTIES.set(v);               warngenTrimToCounties = v;                saveConfig(); }
    /**
     * The minimum and maximum vertex counts are set independently. Neither setter looks at the
     * other value.
     */
    public static void setWarngenMinVertices(int v) { WARNGEN_MIN_VERTICES.set(v);                   warngenMinVertices = v;                saveConfig(); }
    public static void setWarngenMaxVertices(int v) { WARNGEN_MAX_VERTICES.set(v);                   warngenMaxVertices = v;                saveConfig(); }
    public static void setWarngenMaxAreaChunks(int v) { WARNGEN_MAX_AREA_CHUNKS.set(v);              warngenMaxAreaChunks = v;              saveConfig(); }
    public static void setWarngenMaxIssueRangeBlocks(int v) { WARNGEN_MAX_ISSUE_RANGE.set(v);        warngenMaxIssueRangeBlocks = v;        saveConfig(); }
    /**
     * Takes the squared distance, so passing 100 allows a distance of 10 blocks.
     */
    public static void setWarngenMaxBlockInteractRangeSqr(int v) { WARNGEN_MAX_BLOCK_INTERACT_RANGE_SQR.set(v); warngenMaxBlockInteractRangeSqr = v; saveConfig(); }
    public static void setWarngenMaxDurationMinutes(int v) { WARNGEN_MAX_DURATION_MIN.set(v);        warngenMaxDurationMinutes = v;         saveConfig(); }
    public static void setWarngenPerPlayerCooldownSec(int v) { WARNGEN_PER_PLAYER_COOLDOWN_SEC.set(v); warngenPerPlayerCooldownSec = v;        saveConfig(); }
    public static void setWarngenMaxActivePerPlayer(int v) { WARNGEN_MAX_ACTIVE_PER_PLAYER.set(v);    warngenMaxActivePerPlayer = v;         saveConfig(); }
    public static void setWarngenAlertToneRangeBlocks(int v) { WARNGEN_ALERT_TONE_RANGE.set(v);       warngenAlertToneRangeBlocks = v;       saveConfig(); }
    public static void setWarngenEnforceConvex(boolean v) { WARNGEN_ENFORCE_CONVEX.set(v);           warngenEnforceConvex = v;              saveConfig(); }
    public static void setWarngenAuditFileEnabled(boolean v) { WARNGEN_AUDIT_FILE.set(v);           warngenAuditFileEnabled = v;           saveConfig(); }
    public static void setWarngenPersistAcrossRestart(boolean v) { WARNGEN_PERSIST.set(v);           warngenPersistAcrossRestart = v;       saveConfig(); }
    public static void setWarngenMapRangeBlocks(int v) { WARNGEN_MAP_RANGE.set(v);                    warngenMapRangeBlocks = v;             saveConfig(); }
    public static void setWarngenNWSJurisdictionEnforcement(boolean v) { WARNGEN_NWS_JURISDICTION_ENFORCEMENT.set(v); warngenNWSJurisdictionEnforcement = v; saveConfig(); }
    public static void setWarngenAllowWarnOutsideOwnJurisdiction(boolean v) { WARNGEN_ALLOW_WARN_OUTSIDE_OWN_JURISDICTION.set(v); warngenAllowWarnOutsideOwnJurisdiction = v; saveConfig(); }

    /**
     * Watch setters, with the same three steps as the WarnGen setters above.
     */
    public static void setSevereWatchEnabled(boolean v)        { SEVERE_WATCH_ENABLED.set(v);       severeWatchEnabled = v;           saveConfig(); }
    public static void setSevereWatchTickIntervalTicks(int v)  { SEVERE_WATCH_TICK_INTERVAL.set(v); severeWatchTickIntervalTicks = v; saveConfig(); }
    public static void setSevereWatchPlayAlertTone(boolean v)  { SEVERE_WATCH_PLAY_TONE.set(v);     severeWatchPlayAlertTone = v;     saveConfig(); }
    public static void setManualTornadoWatchEnabled(boolean v) { MANUAL_TORNADO_WATCH_ENABLED.set(v); manualTornadoWatchEnabled = v;   saveConfig(); }
    /**
     * The value goes to the spec and the mirror as passed. The 2–6 range in the spec definition
     * applies when the spec validates the stored file.
     */
    public static void setSevereWatchMinRiskLevel(int v)       { SEVERE_WATCH_MIN_RISK.set(v);      severeWatchMinRiskLevel = v;      saveConfig(); }

    /**
     * Replaces one letter's list. The pool gets a copy, while updateConfigForLetter passes the
     * caller's list itself to the spec. A letter outside A–Z goes into the pool but matches no
     * case in the switch, so only a save happens, and the next loadNamePool drops that key.
     */
    public static void setNamesForLetter(char letter, List<String> names) {
        letter = Character.toUpperCase(letter);
        cycloneNamePool.put(letter, new ArrayList<>(names));
        updateConfigForLetter(letter, names);
    }

    /**
     * Does nothing if the letter has no pool entry or the name is already present, by
     * case-sensitive equals. Nothing is saved in that case either. Otherwise the live pool list
     * grows, and that same list object is handed to the spec.
     */
    public static void addNameToLetter(char letter, String name) {
        letter = Character.toUpperCase(letter);
        List<String> names = cycloneNamePool.get(letter);
        if (names != null && !names.contains(name)) {
            names.add(name);
            updateConfigForLetter(letter, names);
        }
    }

    /**
     * List.remove(Object) drops only the first equal entry. The spec update and save run whether
     * or not a name was removed, but are skipped for a letter with no pool entry.
     */
    public static void removeNameFromLetter(char letter, String name) {
        letter = Character.toUpperCase(letter);
        List<String> names = cycloneNamePool.get(letter);
        if (names != null) {
            names.remove(name);
            updateConfigForLetter(letter, names);
        }
    }

    /**
     * Maps a letter to its spec handle by hand. The switch has no default, so a letter without a
     * case changes no handle and still reaches saveConfig below.
     */
    private static void updateConfigForLetter(char letter, List<String> names) {
        switch (letter) {
            case 'A': CYCLONE_NAMES_A.set(names); break;
            case 'B': CYCLONE_NAMES_B.set(names); break;
            case 'C': CYCLONE_NAMES_C.set(names); break;
            case 'D': CYCLONE_NAMES_D.set(names); break;
            case 'E': CYCLONE_NAMES_E.set(names); break;
            case 'F': CYCLONE_NAMES_F.set(names); break;
            case 'G': CYCLONE_NAMES_G.set(names); break;
            case 'H': CYCLONE_NAMES_H.set(names); break;
            case 'I': CYCLONE_NAMES_I.set(names); break;
            case 'J': CYCLONE_NAMES_J.set(names); break;
            case 'K': CYCLONE_NAMES_K.set(names); break;
            case 'L': CYCLONE_NAMES_L.set(names); break;
            case 'M': CYCLONE_NAMES_M.set(names); break;
            case 'N': CYCLONE_NAMES_N.set(names); break;
            case 'O': CYCLONE_NAMES_O.set(names); break;
            case 'P': CYCLONE_NAMES_P.set(names); break;
            case 'Q': CYCLONE_NAMES_Q.set(names); break;
            case 'R': CYCLONE_NAMES_R.set(names); break;
            case 'S': CYCLONE_NAMES_S.set(names); break;
            case 'T': CYCLONE_NAMES_T.set(names); break;
            case 'U': CYCLONE_NAMES_U.set(names); break;
            case 'V': CYCLONE_NAMES_V.set(names); break;
            case 'W': CYCLONE_NAMES_W.set(names); break;
            case 'X': CYCLONE_NAMES_X.set(names); break;
            case 'Y': CYCLONE_NAMES_Y.set(names); break;
            case 'Z': CYCLONE_NAMES_Z.set(names); break;
        }
        saveConfig();
    }

    /**
     * Writes the whole spec to its file. Any exception is caught, so a setter never fails because
     * of a failed write, while the in-memory spec and mirrors keep the new value.
     */
    private static void saveConfig() {
        try {
            SPEC.save();
        } catch (Exception e) {
            // Logged at debug level with only the exception message, so a failed save does not
            // show up in a default log and leaves no stack trace.
            LogHelper.debug("Could not force-save server config: {}", e.getMessage());
        }
    }
}
