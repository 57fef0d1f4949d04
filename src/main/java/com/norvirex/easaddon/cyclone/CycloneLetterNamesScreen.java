/*
 * Shows and edits the name pool for one letter, kept in memory as a list that is seeded from
 * Config or, when Config has nothing, from a built-in default list. Add, delete and reset each
 * change the in-memory list and then write the whole list back through Config.setNamesForLetter,
 * so the stored pool follows every edit. Rendering draws a scrollable, selectable list whose rows
 * come from scrollOffset and the screen height. Mouse clicks, scrolling and deletion recompute the
 * same layout to map positions to indexes. Feedback goes through a short-lived status message that
 * render shows for three seconds.
 */
package com.norvirex.easaddon.cyclone;

import com.norvirex.easaddon.Config;
import com.norvirex.easaddon.client.gui.GuiTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Screen for managing names within a single letter pool
 */
@OnlyIn(Dist.CLIENT)
public class CycloneLetterNamesScreen extends Screen {
    /**
     * Screen restored by onClose, normally the letter grid that opened this one.
     */
    private final Screen parentScreen;
    /**
     * Letter whose pool is shown; it also decides which names addName accepts and which default
     * list reset uses.
     */
    private final char letter;
    private List<String> names;
    /**
     * Index into names of the first visible row; scrolling keeps it between 0 and names.size()
     * minus the visible row count.
     */
    private int scrollOffset = 0;
    /**
     * Index into names of the highlighted row, or -1 when nothing is selected; cleared after a
     * delete or reset because indexes shift.
     */
    private int selectedIndex = -1;
    private EditBox newNameField;
    
    /**
     * Text, colour and time of the last feedback message; render shows it only while less than
     * 3000 ms have passed since statusTime.
     */
    private String statusMessage = null;
    private int statusColor = 0xFFFFFF;
    private long statusTime = 0;
    
    public CycloneLetterNamesScreen(Screen parentScreen, char letter) {
        super(Component.literal("Names for Letter " + letter));
        this.parentScreen = parentScreen;
        this.letter = letter;
        this.names = new ArrayList<>();
        
        // Load names for this letter
        List<String> configNames = Config.getNamesForLetter(letter);
        // A missing or empty stored pool is treated the same, so a letter whose names were all
        // deleted refills with defaults the next time this screen opens. For a character outside
        // 'A' to 'Z' the defaults are empty and the pool stays empty.
        if (configNames == null || configNames.isEmpty()) {
            // Use defaults for this letter
            names.addAll(getDefaultNamesForLetter(letter));
            // Writing the defaults back means later reads from Config see the same names this
            // screen shows.
            Config.setNamesForLetter(letter, names);
        } else {
            names.addAll(configNames);
        }
    }
    
    @Override
    protected void init() {
        super.init();
        
        int centerX = this.width / 2;
        
        // Add name input field
        newNameField = new EditBox(this.font, centerX - 100, this.height - 40, 100, 18, Component.literal("New Name"));
        newNameField.setMaxLength(20);
        this.addRenderableWidget(newNameField);
        
        // Add button
        this.addRenderableWidget(
            Button.builder(Component.literal("Add"), button -> addName())
                .bounds(centerX + 5, this.height - 40, 40, 18)
                .build()
        );
        
        // Delete button
        this.addRenderableWidget(
            Button.builder(Component.literal("Delete"), button -> deleteSelectedName())
                .bounds(centerX + 50, this.height - 40, 50, 18)
                .build()
        );
        
        // Reset to defaults
        this.addRenderableWidget(
            Button.builder(Component.literal("Reset"), button -> resetToDefaults())
                .bounds(centerX - 100, this.height - 15, 60, 20)
                .build()
        );
        
        // Back button
        this.addRenderableWidget(
            Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(centerX + 40, this.height - 15, 60, 20)
                .build()
        );
    }
    
    private void addName() {
        // Trimming means input made only of spaces counts as empty.
        String name = newNameField.getValue().trim();
        if (name.isEmpty()) {
            showStatus("Enter a name first", 0xFF5555);
            return;
        }
        
        // Validate the name starts with our letter
        if (!name.toUpperCase().startsWith(String.valueOf(letter))) {
            showStatus("Name must start with " + letter, 0xFF5555);
            return;
        }
        
        // The duplicate check is case-sensitive, so "Aria" and "aria" can both be in the pool.
        if (names.contains(name)) {
            showStatus("Name already exists", 0xFF5555);
            return;
        }
        
        names.add(name);
        Config.setNamesForLetter(letter, names);
        // The field is cleared only on success, so rejected input stays there to be corrected.
        newNameField.setValue("");
        showStatus("Added: " + name, 0x55FF55);
    }
    
    private void deleteSelectedName() {
        // Also covers selectedIndex -1, the no-selection value, which falls through to the hint.
        if (selectedIndex >= 0 && selectedIndex < names.size()) {
            String removed = names.remove(selectedIndex);
            Config.setNamesForLetter(letter, names);
            // Clamps the scroll so the list does not end in blank rows after shrinking. With
            // height 300 (10 visible rows), 12 names and scrollOffset 2, deleting one leaves 11
            // names and min(2, 11 - 10) gives 1; with fewer names than rows the outer max keeps it
            // at 0.
            scrollOffset = Math.max(0, Math.min(scrollOffset, names.size() - (this.height - 140) / 16));
            selectedIndex = -1;
            showStatus("Deleted: " + removed, 0xFFAA00);
        } else {
            showStatus("Click a name to select it first", 0xFFAA00);
        }
    }
    
    private void resetToDefaults() {
        names.clear();
        names.addAll(getDefaultNamesForLetter(letter));
        Config.setNamesForLetter(letter, names);
        selectedIndex = -1;
        scrollOffset = 0;
        showStatus("Reset to defaults", 0x55FFFF);
    }
    
    private List<String> getDefaultNamesForLetter(char letter) {
        // Defaults exist only for the uppercase letters A to Z; any other character gets an empty
        // list. Callers copy the result into names with addAll, so the immutable List.of results
        // are never changed themselves.
        return switch (letter) {
            case 'A' -> List.of("Alex", "Aria", "Atlas", "Aiden", "Aurora", "Amos", "Anika", "Asher", "Adela", "Apollo", "Alexis");
            case 'B' -> List.of("Bella", "Bruno", "Bianca", "Blaze", "Bennett", "Brielle", "Boris", "Brooke", "Beck", "Balthazar", "Beckham");
            case 'C' -> List.of("Caleb", "Cora", "Cassius", "Clara", "Cyrus", "Celeste", "Colton", "Carmen", "Calliope", "Chance", "Chloe");
            case 'D' -> List.of("Dante", "Daisy", "Dominic", "Delilah", "Drake", "Dahlia", "Desmond", "Daphne", "Declan", "Dorian", "Diego");
            case 'E' -> List.of("Elena", "Elias", "Ember", "Elliott", "Esther", "Everett", "Elio", "Esme", "Ezra", "Evangeline", "Emilia");
            case 'F' -> List.of("Felix", "Freya", "Finn", "Flora", "Francis", "Fiona", "Forrest", "Faith", "Fletcher", "Farah");
            case 'G' -> List.of("Gavin", "Greta", "Griffin", "Gemma", "Gideon", "Gloria", "Grant", "Gaia", "George", "Gwen");
            case 'H' -> List.of("Hector", "Hazel", "Holden", "Helena", "Hudson", "Holly", "Harlan", "Hope", "Hugo", "Harmony", "Harry");
            case 'I' -> List.of("Isaac", "Iris", "Ivan", "Indira", "Ian", "Isla", "Ignatius", "Imogen", "Ilya", "Ivory", "Iselle");
            case 'J' -> List.of("Julian", "Jade", "Jasper", "Josephine", "Jonah", "June", "Joaquin", "Juno", "Jameson", "Jose");
            case 'K' -> List.of("Kai", "Kara", "Keaton", "Kinsley", "Knox", "Kendra", "Kieran", "Kalani", "Kurtis", "Kiara", "Katie");
            case 'L' -> List.of("Leo", "Luna", "Lucas", "Lorelei", "Landon", "Lyra", "Lawrence", "Lucille", "Lachlan", "Leona");
            case 'M' -> List.of("Miles", "Mila", "Malcolm", "Marina", "Micah", "Maeve", "Marcus", "Magnolia", "Matteo", "Miriam", "Mary");
            case 'N' -> List.of("Nathan", "Nora", "Nicholas", "Naomi", "Noel", "Nadia", "Nevin", "Nova", "Nelson", "Nina", "Nico");
            case 'O' -> List.of("Oliver", "Ophelia", "Oscar", "Olive", "Orion", "Odette", "Owen", "Octavia", "Otis", "Oriana", "Opal");
            case 'P' -> List.of("Parker", "Phoebe", "Preston", "Penelope", "Pierce", "Paige", "Pascal", "Primrose", "Philip", "Paloma", "Pierre");
            case 'Q' -> List.of("Quentin", "Quinn", "Quincy", "Queenie", "Quade", "Qiana", "Quest", "Quella", "Quirin", "Quorra");
            case 'R' -> List.of("Rowan", "Ruby", "Rafael", "Rosalie", "Reed", "Ramona", "Roman", "Rhea", "Ronan", "Ruth", "Rose");
            case 'S' -> List.of("Sebastian", "Sienna", "Silas", "Stella", "Sawyer", "Seraphina", "Samuel", "Skye", "Solomon", "Sabrina", "Sean");
            case 'T' -> List.of("Theodore", "Talia", "Tristan", "Tessa", "Tyler", "Thalia", "Tobias", "Temperance", "Trevor", "Tamsin", "Taylor");
            case 'U' -> List.of("Uriel", "Uma", "Ulrich", "Unity", "Upton", "Ursa", "Urban", "Ulyssa", "Usher", "Una");
            case 'V' -> List.of("Victor", "Violet", "Vincent", "Valeria", "Vaughn", "Vanessa", "Vance", "Veronica", "Vito", "Vera", "Vernon");
            case 'W' -> List.of("William", "Willow", "Wesley", "Winter", "Warren", "Willa", "Walker", "Winona", "Wyatt", "Wren", "Walda");
            case 'X' -> List.of("Xavier", "Xena", "Xander", "Xiomara", "Xerxes", "Xyla", "Xavian", "Xanthe", "Xeno", "Xaria");
            case 'Y' -> List.of("Yosef", "Yara", "Yannick", "Yvette", "York", "Yasmin", "Yuri", "Yvonne", "Yarden", "Yuna");
            case 'Z' -> List.of("Zachary", "Zara", "Zane", "Zinnia", "Zephyr", "Zelda", "Zeke", "Zariah", "Zion", "Zora");
            default -> new ArrayList<>();
        };
    }
    
    /**
     * A new call replaces any message still showing and restarts its three-second window.
     */
    private void showStatus(String message, int color) {
        this.statusMessage = message;
        this.statusColor = color;
        this.statusTime = System.currentTimeMillis();
    }
    
    /**
     * Left empty because Screen.render, called at the end of render, would otherwise draw the
     * background again over the list.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderTransparentBackground(guiGraphics);
        
        int centerX = this.width / 2;
        int listX = centerX - 120;
        int listWidth = 240;
        int listY = 50;
        // These layout numbers are repeated in mouseClicked, mouseScrolled and deleteSelectedName
        // and must stay in step. For example, height 300 gives listHeight 160 and maxVisible 10.
        int listHeight = this.height - 140;
        int itemHeight = 16;
        int maxVisible = listHeight / itemHeight;
        
        // Title
        guiGraphics.drawCenteredString(this.font, this.title, centerX, 15, 0xFFFFFFFF);
        
        // Divider and subtitle
        guiGraphics.fill(centerX - listWidth/2, 27, centerX + listWidth/2, 29, 0xFFFF9000);
        guiGraphics.drawCenteredString(this.font, names.size() + " names in pool", centerX, 33, 0xFFA0A0A0);
        
        // Draw inset list background
        GuiTheme.inset(guiGraphics, listX, listY, listWidth, listHeight);
        
        // Render names
        if (names.isEmpty()) {
            guiGraphics.drawCenteredString(this.font, "No names - click Reset or Add some", centerX, listY + listHeight/2, 0xFF5555);
        } else {
            // Stops at whichever comes first, the last row that fits or the last name, so a short
            // list leaves the rest of the inset empty.
            for (int i = 0; i < maxVisible && (scrollOffset + i) < names.size(); i++) {
                int index = scrollOffset + i;
                String name = names.get(index);
                // The 2-pixel top padding here is subtracted again as relY in mouseClicked so
                // clicks land on the drawn row.
                int y = listY + 2 + i * itemHeight;
                
                boolean isSelected = (index == selectedIndex);
                boolean isHovered = mouseX >= listX && mouseX < listX + listWidth && 
                                    mouseY >= y && mouseY < y + itemHeight;
                
                // Selection wins over hover, so a selected row keeps its blue fill under the
                // pointer.
                if (isSelected) {
                    guiGraphics.fill(listX + 1, y, listX + listWidth - 1, y + itemHeight, 0xFF4060C0);
                } else if (isHovered) {
                    guiGraphics.fill(listX + 1, y, listX + listWidth - 1, y + itemHeight, 0xFF303030);
                }
                
                int textColor = isSelected ? 0xFFFFFF : 0xE0E0E0;
                // Rows are numbered from 1 by position in the pool, not on screen, so numbering
                // continues while scrolled.
                guiGraphics.drawString(this.font, (index + 1) + ". " + name, listX + 5, y + 4, textColor, false);
            }
            
            // Scroll bar
            if (names.size() > maxVisible) {
                // The thumb is sized by the visible share of the list, at least 20 pixels. With
                // listHeight 160, 10 visible rows and 40 names it is 160 * 10 / 40 = 40 pixels.
                int scrollBarHeight = Math.max(20, listHeight * maxVisible / names.size());
                // The thumb moves over the track in proportion to scrollOffset out of its maximum:
                // with the numbers above and scrollOffset 30, (160 - 40) * 30 / 30 = 120, so the
                // thumb ends at the bottom of the list.
                int scrollBarY = listY + (listHeight - scrollBarHeight) * scrollOffset / Math.max(1, names.size() - maxVisible);
                guiGraphics.fill(listX + listWidth - 6, listY, listX + listWidth, listY + listHeight, 0xFF202020);
                guiGraphics.fill(listX + listWidth - 5, scrollBarY, listX + listWidth - 1, scrollBarY + scrollBarHeight, 0xFF606060);
            }
        }
        
        // Status message
        if (statusMessage != null && (System.currentTimeMillis() - statusTime) < 3000) {
            guiGraphics.drawCenteredString(this.font, statusMessage, centerX, this.height - 90, statusColor);
        }
        
        // Called last so the buttons and text field are drawn over the list.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so pressing a button or focusing the field does not change
        // the selection.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        
        int centerX = this.width / 2;
        int listX = centerX - 120;
        int listWidth = 240;
        int listY = 50;
        int listHeight = this.height - 140;
        int itemHeight = 16;
        int maxVisible = listHeight / itemHeight;
        
        if (mouseX >= listX && mouseX < listX + listWidth && mouseY >= listY && mouseY < listY + listHeight) {
            int relY = (int)(mouseY - listY - 2);
            int clickedIndex = scrollOffset + relY / itemHeight;
            
            // relY >= 0 is needed because Java integer division truncates toward zero: a click 1
            // pixel above the first row gives relY -1 and relY / 16 = 0, which would otherwise
            // select the row at scrollOffset.
            if (clickedIndex >= 0 && clickedIndex < names.size() && relY >= 0) {
                selectedIndex = clickedIndex;
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Unlike clicks, scrolling is not limited to the list area; any wheel motion over the
        // screen moves the list one row per event, whatever the amount.
        int listHeight = this.height - 140;
        int itemHeight = 16;
        int maxVisible = listHeight / itemHeight;
        
        if (names.size() > maxVisible) {
            // Positive scrollY is wheel up and shows earlier names; the offset stops at 0 and at
            // names.size() minus the visible rows.
            if (scrollY > 0 && scrollOffset > 0) {
                scrollOffset--;
                return true;
            } else if (scrollY < 0 && scrollOffset < names.size() - maxVisible) {
                scrollOffset++;
                return true;
            }
        }
        
        // Reached when the list fits or is already at an end, leaving the event to the default
        // handling.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Delete key
        if (keyCode == 261 && selectedIndex >= 0 && !newNameField.isFocused()) { // 261 = Delete key
            deleteSelectedName();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    @Override
    public void onClose() {
        minecraft.setScreen(parentScreen);
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer game running while the screen is open.
        return false;
    }
}
