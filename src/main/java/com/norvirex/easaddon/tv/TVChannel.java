package com.norvirex.easaddon.tv;

/**
 * What a TV shows. Declaration order is the button order of the channel screen; the id is what
 * the TV saves and the channel packet sends.
 */
public enum TVChannel {
    DEFAULT_EAS(0, "EAS Alerts", "Warnings of the linked EAS block"),
    WEATHER(1, "Weather Channel", "Warning map, radar and ticker");

    private final int id;
    private final String displayName;
    private final String description;

    TVChannel(int id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    public int getId() { return id; }
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }

    /** The channel with this id; an unknown id gives DEFAULT_EAS, never null. */
    public static TVChannel fromId(int id) {
        for (TVChannel channel : values()) {
            if (channel.id == id) return channel;
        }
        return DEFAULT_EAS;
    }
}
