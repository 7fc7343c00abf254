/*
 * Loads the game's resources, maps device keys, keeps settings in step with the midlet and draws
 * the menus, panels and pages onto a fixed 176-pixel-wide layout through the shared graphics
 * field. loadLanguages has to run first: it picks the language, then reads the key code table, the
 * bitmap font and the static sprite and stage tables from one resource in a fixed order.
 * loadImages and nextTheme then index those tables by the theme number in gameValues[2], and
 * loadTextTables followed by applyTextTables fill and wrap the language texts. Key events land in
 * gameValues and keyStates for a caller to poll through consumeKeyCode, and the three on-screen
 * buttons are repainted only while redrawPending is set. The drawing methods share the gameValues
 * and animationValues slots for layout, scroll and animation, and the graphics field must be
 * assigned before any of them runs.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Abstract canvas that owns the loaded images and tables and the screen drawing; each constructed
 * canvas becomes GameCanvas.instance, which loadTextTables uses to reach its resources.
 */
public abstract class GameCanvas extends FullCanvas {
    public int dialogSpeed;
    public int selectSpeed;
    public int normalSpeed;
    public int nightSpeed;
    public int pausedSpeed;
    public int resumeDelay;
    /**
     * Shared generator for randomInt, created by the first constructor and kept for every later
     * instance.
     */
    private static Random random;
    public Graphics graphics;
    /**
     * Fifteen device key codes read from the "/l0" resource. mapKeyCode compares entries 3 and 7
     * to 12 with incoming codes, and drawFooter compares entries 1 and 11. Each entry is a byte,
     * so it only matches key codes from -128 to 127 after sign extension.
     */
    public static final byte[] keyCodes;
    public boolean pausedFlag;
    public boolean pauseMenuShown;
    /**
     * Mirrored in bit value 4 of midlet state[228] by setSoundEnabled; vibrationEnabled below uses
     * bit value 8 in the same way.
     */
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    /**
     * Compared with 6 in drawPanel, where that value hides icon 21.
     */
    public int state;
    /**
     * Hour (0 to 23), minute and second of the device clock, refreshed by updateTime.
     */
    public int[] clockValues;
    /**
     * Animation and layout slots: 0 and 1 place icon 21, 2 is the counter that flips the pet
     * frame, 3 and 4 anchor the pet icons, and 23 to 28 keep the last arguments passed to
     * drawImageClipped.
     */
    public int[] animationValues;
    /**
     * Layout and input slots: 0 holds the pending key (-1 once consumed), 1 the last key, 2 the
     * theme index 0 to 5, 3 to 14 the sizes and positions from updateLayout and resetLayout, 19
     * the horizontal scroll added to play-area drawing, 20 the height that did not fit, 21 the
     * highlighted button (-1 for none) and 22 a flag that forces a full redraw.
     */
    public int[] gameValues;
    /**
     * Copy of gameValues[0] taken by consumeKeyCode just before that slot is cleared.
     */
    private int heldKey;
    public int lastKey;
    public boolean keyDownFlag;
    /**
     * While true, keyPressed and keyReleased drop every event.
     */
    public boolean inputLocked;
    /**
     * One flag per on-screen button for keys 1, 2 and 3: true means released, false means held
     * down.
     */
    public boolean[] keyStates;
    /**
     * Translation put back on graphics after fillScreen and drawFooter remove it; offsetX centres
     * the 176-pixel layout on wider screens.
     */
    public int offsetX;
    public int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Current theme fill colour, taken from themeColors by the theme index and painted around and
     * beyond the background image.
     */
    private int themeColor;
    private Image backgroundImage;
    private Image buttonImage;
    /**
     * Source image for every rectangle in spriteRects.
     */
    public Image spriteSheet;
    private Image menuBackground;
    private Image logoImage;
    /**
     * Last text and flags passed to drawPanel; boolArgs[0] (show pets) also makes drawImageClipped
     * and drawSprite move their x left by the width the pet icons take.
     */
    private String[] stringArgs;
    private boolean[] boolArgs;
    private Image faceImage;
    /**
     * Mode whose face image is held in faceImage; -1 forces drawEggIcon to load it on its next
     * call.
     */
    private int faceIndex;
    /**
     * Set by a press or release of keys 1 to 3; flushButtons repaints the buttons only while it is
     * set, and drawButtons clears it.
     */
    private boolean redrawPending;
    public int cursorX;
    /**
     * Name-entry cursor: 0 to 25 pick a letter in a 9-column grid, 26 and 27 pick the two buttons
     * below it.
     */
    public int cursorIndex;
    /**
     * Typed name letters, read up to five or up to the first '\0'.
     */
    public char[] typedChars;
    /**
     * -1 until loadLanguages runs, then the number of usable languages; loadLanguages returns at
     * once while it is above zero.
     */
    public static int languageCount;
    /**
     * After loadLanguages the first languageCount entries hold the codes that have a readable text
     * file, matched by position with languageNames.
     */
    public static String[] languageCodes;
    public static String[] languageNames;
    /**
     * Position of the chosen language in languageCodes; a negative value makes loadLanguages pick
     * one from the device locale.
     */
    public static int languageIndex;
    public static int languageChoice;
    public static String[] uiTexts;
    /**
     * First the raw lines read by loadTextTables, then replaced by buildInfoText with lines
     * wrapped to 144 pixels in font 2.
     */
    public static String[] infoLines;
    public static String[] labels;
    /**
     * Per help page, the wrapped lines; wrappedIndices holds a sprite number for each of those
     * lines, or 0 for none.
     */
    public static String[][] wrappedText;
    public static int[][] wrappedIndices;
    public static String[] helpTexts;
    public static String[] hintTexts;
    public static String[] eggTexts;
    public static GameCanvas instance;
    /**
     * Rectangles {srcX, srcY, width, height} in buttonImage: cursorFrames is drawn for a released
     * button and buttonFrames for a pressed one.
     */
    public static short[] cursorFrames;
    public static short[] buttonFrames;
    /**
     * Indexed by mode and then icon number 0 to 11, each a rectangle in that mode's face image.
     */
    public static short[][][] eggIcons;
    /**
     * Indexed by sprite number, each entry {srcX, srcY, width, height} in spriteSheet.
     */
    public static short[][] spriteRects;
    public static short[][][] stageData;
    public static short[][][] stageRects;
    /**
     * stageFrames[stage][level][8] is read as a {srcX, srcY, width, height} rectangle by
     * drawStageIntro.
     */
    public static short[][][][] stageFrames;
    public static short[][] stageMeta;
    /**
     * Per stage, entries 0 and 1 place the base image and then one x, y pair per frame starts at
     * entry 2; stageRects[stage] holds the matching rectangles, row 0 for the base and row 1 +
     * frame for each frame.
     */
    public static short[][] stageOffsets;
    public static short[][][] stageTiles;
    /**
     * Per theme, the ids passed to ResourceUtil.loadImage with bg.png and button0.png.
     */
    public static byte[][] backgroundIds;
    public static byte[][] buttonIds;
    /**
     * Number of description lines shown per collection page: 79 pixels divided by the font 2 line
     * height.
     */
    public static int tableSize;
    public static int[] tableCounts;
    public static String[][] tableNames;
    /**
     * Raw name and description pairs after loadTextTables; buildTextTables replaces it with the
     * wrapped descriptions, one array per entry.
     */
    public static String[][] tableItems;
    public boolean dirtyFlag;
    /**
     * Per help page, one icon sprite per paragraph, 0 meaning no icon; pages past its length get
     * no icons.
     */
    public static int[][] pageIndexes;
    private static int[] themeColors;
    public Egg midlet;
    /**
     * Scratch characters shared by drawClock, drawStatusPanel and the letter drawing methods; each
     * caller overwrites the first one or two entries right before drawing.
     */
    private static char[] digitBuffer;
    public boolean gameRunning;
    
    /**
     * Sets default timings and buffers, marks all three buttons released, selects theme 0 with no
     * highlighted button and turns sound and vibration on.
     */
    public GameCanvas() {
        this.dialogSpeed = 20;
        this.selectSpeed = 20;
        this.normalSpeed = 60;
        this.nightSpeed = 200;
        this.pausedSpeed = 20;
        this.resumeDelay = 120;
        this.pausedFlag = false;
        this.clockValues = new int[3];
        this.animationValues = new int[29];
        this.gameValues = new int[23];
        this.keyStates = new boolean[3];
        this.stringArgs = new String[2];
        this.boolArgs = new boolean[2];
        this.dirtyFlag = false;
        // The newest canvas replaces any earlier one, and the two static flags below are switched
        // back on each time.
        GameCanvas.instance = this;
        GameCanvas.soundEnabled = true;
        GameCanvas.vibrationEnabled = true;
        this.faceIndex = -1;
        this.keyStates[0] = true;
        this.keyStates[1] = true;
        this.keyStates[2] = true;
        this.gameValues[21] = -1;
        this.gameValues[2] = 0;
        this.state = 0;
        // Kept across instances so randomInt draws from one sequence.
        if (GameCanvas.random == null) {
            GameCanvas.random = new Random();
        }
    }
    
    /**
     * Builds the language list once and then reads the shared key table, font and game tables. The
     * early return fires only when the count is above zero, so a run that finds no language
     * repeats the whole load on the next call.
     */
    public final synchronized void loadLanguages() {
        if (GameCanvas.languageCount > 0) {
            return;
        }
        GameCanvas.languageCount = 0;
        DataInputStream stream = null;
        try {
            // Any failure here, a missing resource included, is ignored and leaves languageCodes
            // as it was.
            stream = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
            GameCanvas.languageCodes = ResourceUtil.readStringArray(stream);
            stream.close();
            stream = null;
        }
        catch (Exception ex) {}
        int found = 0;
        // Sized for every listed code; only the first found entries get names.
        GameCanvas.languageNames = new String[GameCanvas.languageCodes.length];
        for (int i = 0; i < GameCanvas.languageCodes.length; ++i) {
            final String code = GameCanvas.languageCodes[i];
            if (code != null) {
                final InputStream resourceAsStream;
                // A code without a text file is skipped.
                if ((resourceAsStream = this.getClass().getResourceAsStream("/text__" + code + ".txt")) != null) {
                    String languageName = null;
                    try {
                        final DataInputStream dataInputStream;
                        (dataInputStream = new DataInputStream(resourceAsStream)).readShort();
                        languageName = dataInputStream.readUTF();
                        dataInputStream.close();
                        System.gc();
                    }
                    catch (Exception ex) {
                        languageName = null;
                    }
                    if (languageName == null) {
                        continue;
                    }
                    // found never exceeds i, so writing at position found only overwrites entries
                    // already read. With codes a, b, c where b has no file, a stays at 0, c moves
                    // to 1 and the count ends at 2.
                    GameCanvas.languageCodes[found] = code;
                    GameCanvas.languageNames[found] = languageName;
                    ++found;
                }
            }
        }
        GameCanvas.languageCount = found;
        // Picks the first kept code that the locale string starts with, so a locale such as
        // "fr-FR" matches a code "fr"; when none matches the loop stops at languageCount, which
        // the range check below turns into 0.
        if (GameCanvas.languageIndex < 0) {
            final String property;
            if ((property = System.getProperty("microedition.locale")) == null) {
                GameCanvas.languageIndex = 0;
            }
            else {
                GameCanvas.languageIndex = 0;
                while (GameCanvas.languageIndex < GameCanvas.languageCount && !property.startsWith(GameCanvas.languageCodes[GameCanvas.languageIndex])) {
                    ++GameCanvas.languageIndex;
                }
            }
        }
        // Also resets a preset index that lies beyond the languages actually found.
        if (GameCanvas.languageIndex < 0 || GameCanvas.languageIndex >= GameCanvas.languageCount) {
            GameCanvas.languageIndex = 0;
        }
        try {
            (stream = new DataInputStream(this.getClass().getResourceAsStream("/l0"))).readShort();
            stream.readFully(GameCanvas.keyCodes);
            BitmapFont.load(stream);
            this.readGameData(stream);
        }
        catch (Exception ex) {}
        finally {
            // If the stream was never opened, close throws and the empty catch absorbs it.
            try {
                stream.close();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Loads the sound data and the themed images; it indexes backgroundIds, buttonIds and
     * themeColors, so loadLanguages must have read the tables first. An exception stops the
     * sequence and leaves the later images unset.
     */
    public final void loadImages() {
        try {
            final DataInputStream in;
            // Sound data comes from "/sn" first, and that stream is closed before any image loads.
            SoundPlayer.load(in = new DataInputStream(this.getClass().getResourceAsStream("/sn")));
            in.close();
            // gameValues[2] holds the theme index, set by the constructor, loadGame or nextTheme,
            // and picks the same row in each per-theme table.
            final int theme = this.gameValues[2];
            this.backgroundImage = ResourceUtil.loadImage(this.getClass(), "bg.png", GameCanvas.backgroundIds[theme]);
            this.buttonImage = ResourceUtil.loadImage(this.getClass(), "button0.png", GameCanvas.buttonIds[theme]);
            this.menuBackground = loadImage("menu_bg.png");
            this.themeColor = GameCanvas.themeColors[theme];
        }
        catch (Exception ex) {}
    }
    
    /**
     * Each cast must match the next array stored in the stream, so this order is the resource's
     * layout; the theme colour starts at theme 0.
     */
    private void readGameData(final DataInputStream in) throws IOException {
        GameCanvas.cursorFrames = (short[])ResourceUtil.readTypedArray(in);
        GameCanvas.buttonFrames = (short[])ResourceUtil.readTypedArray(in);
        GameCanvas.eggIcons = (short[][][])ResourceUtil.readTypedArray(in);
        GameCanvas.spriteRects = (short[][])ResourceUtil.readTypedArray(in);
        GameCanvas.stageData = (short[][][])ResourceUtil.readTypedArray(in);
        GameCanvas.stageRects = (short[][][])ResourceUtil.readTypedArray(in);
        GameCanvas.stageFrames = (short[][][][])ResourceUtil.readTypedArray(in);
        GameCanvas.stageMeta = (short[][])ResourceUtil.readTypedArray(in);
        GameCanvas.stageOffsets = (short[][])ResourceUtil.readTypedArray(in);
        GameCanvas.stageTiles = (short[][][])ResourceUtil.readTypedArray(in);
        GameCanvas.backgroundIds = (byte[][])ResourceUtil.readTypedArray(in);
        GameCanvas.buttonIds = (byte[][])ResourceUtil.readTypedArray(in);
        this.themeColor = GameCanvas.themeColors[0];
    }
    
    /**
     * Wraps the raw text read by loadTextTables into display lines; it expects those raw arrays,
     * since each builder replaces its input field with the wrapped result.
     */
    public final void applyTextTables() {
        this.buildInfoText(GameCanvas.infoLines);
        buildWrappedText(GameCanvas.wrappedText);
        buildTextTables(GameCanvas.tableItems);
    }
    
    /**
     * Reads the current language's text file: labels, uiTexts, info lines, help pages and the name
     * and description table, in that order. Three single strings are wrapped at once and the rest
     * is left for applyTextTables; any failure leaves the fields as they were.
     */
    public final void loadTextTables() {
        try {
            final DataInputStream in;
            GameCanvas.labels = ResourceUtil.readStringArray(in = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("/text__" + GameCanvas.languageCodes[GameCanvas.languageIndex] + ".txt")));
            GameCanvas.uiTexts = ResourceUtil.readStringArray(in);
            // uiTexts 17 to 19 become eggTexts (144 pixels, font 3), helpTexts and hintTexts (176
            // pixels, font 2).
            GameCanvas.eggTexts = BitmapFont.wrapText(GameCanvas.uiTexts[17], 144, 3);
            GameCanvas.helpTexts = BitmapFont.wrapText(GameCanvas.uiTexts[18], 176, 2);
            GameCanvas.hintTexts = BitmapFont.wrapText(GameCanvas.uiTexts[19], 176, 2);
            GameCanvas.infoLines = ResourceUtil.readStringArray(in);
            GameCanvas.wrappedText = ResourceUtil.readStringMatrix(in);
            GameCanvas.tableItems = ResourceUtil.readStringMatrix(in);
            in.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Needs exactly 11 pairs; for each it wraps the name to 100 pixels in font 3 and the
     * description to 152 pixels in font 2, and counts the description lines. All three static
     * fields are replaced together once every entry is built.
     */
    public static final void buildTextTables(final String[][] entries) {
        if (entries.length != 11) {
            throw new IllegalArgumentException();
        }
        final int[] counts = new int[11];
        final String[][] names = new String[11][];
        final String[][] items = new String[11][];
        for (int i = 0; i < 11; ++i) {
            names[i] = BitmapFont.wrapText(entries[i][0], 100, 3);
            items[i] = BitmapFont.wrapText(entries[i][1], 152, 2);
            counts[i] = items[i].length;
        }
        GameCanvas.tableCounts = counts;
        GameCanvas.tableNames = names;
        GameCanvas.tableItems = items;
        // With a font 2 line height of 12, 79 / 12 gives 6 lines, so the list that starts at y 74
        // ends before y 153.
        GameCanvas.tableSize = 79 / BitmapFont.lineHeight(2);
    }
    
    /**
     * Wraps each raw line to 144 pixels in font 2, appends a version line when the midlet declares
     * MIDlet-Version, and stores the result in infoLines. The midlet field and labels must be set
     * before it runs.
     */
    public final void buildInfoText(final String[] lines) {
        final Vector<String> dest = new Vector<String>();
        for (int i = 0; i < lines.length; ++i) {
            BitmapFont.splitLines(dest, lines[i], 144, 2);
        }
        final String appProperty;
        if ((appProperty = this.midlet.getAppProperty("MIDlet-Version")) != null) {
            BitmapFont.splitLines(dest, GameCanvas.labels[24] + ": " + appProperty, 144, 2);
        }
        GameCanvas.infoLines = new String[dest.size()];
        dest.copyInto(GameCanvas.infoLines);
    }
    
    /**
     * Wraps each help page into display lines and records, for each line, the icon sprite to draw
     * beside it.
     */
    public static final void buildWrappedText(final String[][] pages) {
        final int[][] iconTable = GameCanvas.pageIndexes;
        int max = 0;
        for (int i = 0; i < iconTable.length; ++i) {
            // lineStarts only needs one slot per paragraph that can carry an icon, so it is sized
            // by the longest icon row.
            max = Math.max(max, iconTable[i].length);
        }
        final int[] lineStarts = new int[max];
        GameCanvas.wrappedIndices = new int[pages.length][];
        GameCanvas.wrappedText = new String[pages.length][];
        final Vector<String> dest = new Vector<String>();
        for (int page = 0; page < pages.length; ++page) {
            final String[] paragraphs = pages[page];
            for (int k = 0; k < paragraphs.length; ++k) {
                final boolean hasIcon;
                // A paragraph with an icon is framed by blank lines, except that no blank line
                // opens a page.
                if ((hasIcon = (page < iconTable.length && k < iconTable[page].length && iconTable[page][k] != 0)) && dest.size() > 0) {
                    dest.addElement("");
                }
                // Paragraphs past the longest icon row cannot carry an icon, so their start is not
                // recorded.
                if (k < lineStarts.length) {
                    lineStarts[k] = dest.size();
                }
                BitmapFont.splitLines(dest, paragraphs[k], 144, 2);
                if (hasIcon) {
                    dest.addElement("");
                }
            }
            final String[] pageLines = new String[dest.size()];
            dest.copyInto(pageLines);
            GameCanvas.wrappedText[page] = pageLines;
            final int[] lineIcons = new int[pageLines.length];
            if (page < iconTable.length) {
                final int[] icons = iconTable[page];
                for (int k = 0; k < icons.length; ++k) {
                    lineIcons[lineStarts[k]] = icons[k];
                }
            }
            GameCanvas.wrappedIndices[page] = lineIcons;
            // The vector is emptied and reused for the next page.
            dest.removeAllElements();
        }
    }
    
    /**
     * Reads the screen size, derives positions for the 176 by 195 design area, then resets the
     * per-screen slots through resetLayout.
     */
    public final void updateLayout() {
        GameCanvas.screenWidth = this.getWidth();
        GameCanvas.screenHeight = this.getHeight();
        // Example on a 240 by 320 screen: offsetX = 32, gameValues[3] = 32 and gameValues[4] =
        // (320 - 195) / 2 = 62; on a screen narrower than 176 both clamp to 0.
        this.offsetX = Math.max(0, (GameCanvas.screenWidth - 176) / 2);
        this.gameValues[20] = 0;
        this.gameValues[3] = (GameCanvas.screenWidth - 176) / 2;
        this.gameValues[4] = (GameCanvas.screenHeight - 195) / 2;
        if (this.gameValues[3] < 0) {
            this.gameValues[3] = 0;
        }
        if (this.gameValues[4] < 0) {
            this.gameValues[4] = 0;
        }
        this.gameValues[5] = GameCanvas.screenWidth;
        this.gameValues[6] = GameCanvas.screenHeight;
        this.gameValues[9] = 130;
        this.gameValues[10] = 120;
        // Centres the 130-pixel play area, giving 23 on a 176-wide screen.
        this.gameValues[7] = (GameCanvas.screenWidth - this.gameValues[9]) / 2;
        // Below a height of 179 this goes negative; the shortfall goes to gameValues[20] and the
        // position clamps to 0, so height 176 gives -3 and [20] = 3.
        this.gameValues[8] = GameCanvas.screenHeight - 195 + 16;
        if (this.gameValues[8] < 0) {
            this.gameValues[20] = -this.gameValues[8];
            this.gameValues[8] = 0;
        }
        this.gameValues[11] = 65;
        this.gameValues[12] = 92;
        this.resetLayout();
    }
    
    /**
     * Restores the values that change while a screen runs: design size, scroll, pet animation
     * counter and anchors, no highlighted button, and a pending full redraw.
     */
    public final void resetLayout() {
        this.gameValues[13] = 176;
        this.gameValues[14] = 195;
        this.gameValues[19] = 0;
        this.animationValues[2] = 0;
        // With the play area at 130 by 120, this anchors the first pet at x 94, y 32 and icon 21
        // at x 98, y 2.
        this.animationValues[3] = this.gameValues[9] - 36;
        this.animationValues[4] = this.gameValues[10] - 56 - 32;
        this.animationValues[0] = this.gameValues[9] - 32;
        this.animationValues[1] = 2;
        this.gameValues[21] = -1;
        // Non-zero makes the next drawPanel repaint the whole background and footer once.
        this.gameValues[22] = 1;
    }
    
    /**
     * Copies the theme and the sound and vibration flags into the midlet, then writes its state to
     * the record store, creating the store if needed. Nothing happens without a midlet, and any
     * storage error is ignored, so a failed save gives no sign.
     */
    public final void saveGame() {
        if (this.midlet != null) {
            this.midlet.state[244] = this.gameValues[2];
            this.midlet.setSoundOn(GameCanvas.soundEnabled);
            this.midlet.setVibrationOn(GameCanvas.vibrationEnabled);
            try {
                final RecordStore open = RecordStore.openRecordStore("tamago.dat", true);
                this.midlet.saveState(open);
                open.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Resets the theme and midlet state, then reads saved state from the record store. It returns
     * false when the store is missing, empty or rejected by loadState, or when reading throws, and
     * returns true only after a full read.
     */
    public final boolean loadGame() {
        this.gameValues[2] = 0;
        this.midlet.resetState();
        RecordStore open = null;
        boolean corrupt = false;
        boolean loaded = false;
        try {
            // Opened without create, so a missing store throws RecordStoreNotFoundException; an
            // empty store counts the same as no save.
            if ((open = RecordStore.openRecordStore("tamago.dat", false)).getNumRecords() == 0) {
                return false;
            }
            if (!this.midlet.loadState(open)) {
                return false;
            }
            loaded = true;
        }
        catch (RecordStoreNotFoundException ex) {
            return false;
        }
        catch (Exception ex) {
            // an unreadable store is deleted below
            corrupt = true;
            return false;
        }
        finally {
            // The finally block runs for each return above: it closes the store first, deletes it
            // only when reading threw, and resets the state again whenever the load did not
            // finish, so no partial read remains.
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (Exception ex) {}
            }
            if (corrupt) {
                try {
                    RecordStore.deleteRecordStore("tamago.dat");
                }
                catch (Exception ex) {}
            }
            if (!loaded) {
                this.midlet.resetState();
            }
        }
        // Settings are applied only after a successful load: music, theme index, state[278] set
        // from state[259], and sound and vibration.
        Thread.yield();
        this.midlet.applyMusic(this.midlet.musicEnabled);
        this.gameValues[2] = this.midlet.state[244];
        this.midlet.state[278] = this.midlet.state[259];
        this.setSoundEnabled(this.midlet.isSoundOn());
        this.setVibrationEnabled(this.midlet.isVibrationOn());
        return true;
    }
    
    /**
     * Bit 2 (value 4) of state[228] holds the sound setting and is kept in step with the static
     * flag.
     */
    public final void setSoundEnabled(final boolean soundEnabled) {
        if (soundEnabled) {
            this.midlet.state[228] |= 4;
        }
        else {
            // The mask clears only bit value 4: a value of 13 becomes 9.
            this.midlet.state[228] &= 0xFFFFFFFB;
        }
        GameCanvas.soundEnabled = soundEnabled;
    }
    
    /**
     * Bit 3 (value 8) of state[228] holds the vibration setting.
     */
    public final void setVibrationEnabled(final boolean vibrationEnabled) {
        if (vibrationEnabled) {
            this.midlet.state[228] |= 8;
        }
        else {
            // The mask clears only bit value 8: a value of 13 becomes 5.
            this.midlet.state[228] &= 0xFFFFFFF7;
        }
        GameCanvas.vibrationEnabled = vibrationEnabled;
    }
    
    /**
     * Returns the key stored by the last press and marks it consumed with -1, so a second call
     * without a new press returns -1; before any press the slot still holds its initial 0.
     */
    public final int consumeKeyCode() {
        this.heldKey = this.gameValues[0];
        this.gameValues[0] = -1;
        this.keyDownFlag = false;
        return this.heldKey;
    }
    
    // Digits, '#' and '*' pass through; device keys from keyCodes map to soft keys (3842/3844) or directions.
    private int mapKeyCode(final int keyCode) {
        // Digits, '#' and '*' are checked before the table, so no table entry can remap them.
        if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) {
            return keyCode;
        }
        if (keyCode == GameCanvas.keyCodes[11]) {
            return 3842;
        }
        if (keyCode == GameCanvas.keyCodes[12]) {
            return 3844;
        }
        if (keyCode == GameCanvas.keyCodes[7]) {
            return Canvas.UP;
        }
        if (keyCode == GameCanvas.keyCodes[8]) {
            return Canvas.DOWN;
        }
        if (keyCode == GameCanvas.keyCodes[9]) {
            return Canvas.LEFT;
        }
        if (keyCode == GameCanvas.keyCodes[10]) {
            return Canvas.RIGHT;
        }
        if (keyCode == GameCanvas.keyCodes[3]) {
            return Canvas.FIRE;
        }
        final int gameAction;
        // Keys absent from the table fall back to getGameAction; a key with no game action yields
        // 0.
        if ((gameAction = this.getGameAction(keyCode)) != 0) {
            return gameAction;
        }
        return 0;
    }
    
    /**
     * Synchronized with keyReleased and loadLanguages on this canvas; keyDownFlag is set before
     * the mapped key is recorded.
     */
    public final synchronized void keyPressed(final int keyCode) {
        if (this.inputLocked) {
            return;
        }
        this.keyDownFlag = true;
        this.onKeyPress(this.mapKeyCode(keyCode));
    }
    
    /**
     * A release arriving while input is locked is dropped as well, so a button pressed before the
     * lock keeps its pressed look until its next release.
     */
    public final synchronized void keyReleased(final int keyCode) {
        if (this.inputLocked) {
            return;
        }
        this.onKeyRelease(this.mapKeyCode(keyCode));
    }
    
    /**
     * Keys '1', '2' and '3' press the three on-screen buttons: false means pressed. redrawPending
     * makes the next flushButtons repaint them.
     */
    private void onKeyPress(final int lastKey) {
        this.lastKey = lastKey;
        // Slot 0 waits for consumeKeyCode, while slot 1 keeps the key after that.
        this.gameValues[0] = lastKey;
        this.gameValues[1] = lastKey;
        switch (lastKey) {
            case Canvas.KEY_NUM1: {
                this.keyStates[0] = false;
                this.redrawPending = true;
                return;
            }
            case Canvas.KEY_NUM2: {
                this.keyStates[1] = false;
                this.redrawPending = true;
                return;
            }
            case Canvas.KEY_NUM3: {
                this.keyStates[2] = false;
                this.redrawPending = true;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Counterpart of onKeyPress for keys 1 to 3: marks the button released and asks for a repaint;
     * other keys are ignored and no key slot changes.
     */
    private void onKeyRelease(final int key) {
        switch (key) {
            case Canvas.KEY_NUM1: {
                this.keyStates[0] = true;
                this.redrawPending = true;
                return;
            }
            case Canvas.KEY_NUM2: {
                this.keyStates[1] = true;
                this.redrawPending = true;
                return;
            }
            case Canvas.KEY_NUM3: {
                this.keyStates[2] = true;
                this.redrawPending = true;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Reads the device clock; for example 13:05:09 gives 47109 seconds, split back into 13, 5 and
     * 9.
     */
    public final void updateTime() {
        final Calendar instance = Calendar.getInstance();
        final int seconds = 3600 * instance.get(Calendar.HOUR_OF_DAY) + 60 * instance.get(Calendar.MINUTE) + instance.get(Calendar.SECOND);
        this.clockValues[0] = seconds / 3600 % 24;
        this.clockValues[1] = seconds / 60 % 60;
        this.clockValues[2] = seconds % 60;
    }
    
    /**
     * Fills the whole physical screen with one colour: the translation is removed first so the
     * fill starts at the true corner, then set to offsetX, offsetY whatever it was before. The
     * clip is left at the full screen.
     */
    public final void fillScreen(final int color) {
        this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
        this.graphics.setColor(color);
        this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.graphics.translate(this.offsetX - this.graphics.getTranslateX(), this.offsetY - this.graphics.getTranslateY());
    }
    
    /**
     * Loads the logo and sprite sheet; the old references are dropped first, so the theme images
     * and menu background stay null until loadImages or nextTheme runs again.
     */
    public final void loadLogos() {
        this.logoImage = null;
        this.spriteSheet = null;
        this.backgroundImage = null;
        this.buttonImage = null;
        this.menuBackground = null;
        this.logoImage = loadImage("logo.png");
        this.spriteSheet = loadImage("icon.png");
    }
    
    /**
     * Moves to the next of the six themes, wrapping from 5 to 0, and reloads the background and
     * button images and the fill colour for it.
     */
    public final void nextTheme() {
        this.backgroundImage = null;
        this.buttonImage = null;
        ++this.gameValues[2];
        this.gameValues[2] %= 6;
        final int theme = this.gameValues[2];
        this.backgroundImage = ResourceUtil.loadImage(this.getClass(), "bg.png", GameCanvas.backgroundIds[theme]);
        this.buttonImage = ResourceUtil.loadImage(this.getClass(), "button0.png", GameCanvas.buttonIds[theme]);
        this.themeColor = GameCanvas.themeColors[theme];
    }
    
    /**
     * Draws the time in 12-hour form with separate seconds digits, an AM or PM icon and five
     * blinking dots, all shifted by the scroll in gameValues[19].
     */
    public final void drawClock() {
        this.updateTime();
        final int hour = this.clockValues[0];
        final int minute = this.clockValues[1];
        final int second = this.clockValues[2];
        final StringBuffer stringBuffer = new StringBuffer();
        int hour12;
        // Hours 0 and 12 both show as 12, so 00:07 is drawn as "12:07" and 13:05 as "01:05".
        if ((hour12 = hour % 12) == 0) {
            hour12 = 12;
        }
        if (hour12 < 10) {
            stringBuffer.append('0');
        }
        stringBuffer.append(hour12);
        stringBuffer.append(':');
        if (minute < 10) {
            stringBuffer.append('0');
        }
        stringBuffer.append(minute);
        final int scroll = this.gameValues[19];
        final String text = stringBuffer.toString();
        this.graphics.setClip(21, 59, 130, 64);
        // At scroll 0 the text starts at x 163, right of the clip, so it comes into view as
        // gameValues[19] goes negative.
        BitmapFont.drawString(5, text, 21 + 142 + scroll, 59, 0);
        final int secondsX = 21 + 232 + scroll;
        // Seconds are drawn in font 4 from the shared buffer; second 7 gives '0' and '7'.
        GameCanvas.digitBuffer[0] = (char)(48 + second / 10);
        GameCanvas.digitBuffer[1] = (char)(48 + second % 10);
        BitmapFont.drawChars(4, GameCanvas.digitBuffer, 2, secondsX, 59);
        if (hour < 12) {
            this.drawIconAt(0, 150, 32);
        }
        else {
            this.drawIconAt(1, 150, 32);
        }
        // At scroll -134 the strip redraw is skipped; at any other scroll drawTimeStrip repaints
        // the area right of x 151 over whatever was drawn past it.
        if (scroll != -134) {
            this.drawTimeStrip();
        }
        // A dot lights when second % 5 equals (i + 1) % 5: second 7 lights dot 1 at x 214, second
        // 10 lights dot 4.
        final int blink = second % 5;
        for (int i = 0; i < 5; ++i) {
            if (blink == (i + 1) % 5) {
                this.drawIconAt(3, 130 + (36 + i * 6) * 2, 40);
            }
            else {
                this.drawIconAt(2, 130 + (36 + i * 6) * 2, 40);
            }
        }
    }
    
    /**
     * Repaints the background columns from x 151 to the image's right edge in the clock rows and,
     * when the screen reaches further than the image, fills the rest with the theme colour; a
     * 240-wide screen, a 176-wide image and a translation of 32 leave a 32-pixel gap to fill.
     */
    private void drawTimeStrip() {
        final int width = this.backgroundImage.getWidth();
        this.drawImageAt(this.backgroundImage, 151, 59, width - 151, 64, 151, 59);
        final int translateX = this.graphics.getTranslateX();
        final int gap;
        if ((gap = GameCanvas.screenWidth - width - translateX) > 0) {
            this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.graphics.setColor(this.themeColor);
            this.graphics.fillRect(width, 59, gap, 64);
        }
    }
    
    /**
     * stageNumber counts from 1; the sprite comes from the midlet animator's image and is placed
     * at stageTiles entries 33 and 34.
     */
    public final void drawStageIntro(final int stageNumber, final int level) {
        final int stage = stageNumber - 1;
        this.drawHeader(false, true, true);
        this.drawIconAt(67, this.gameValues[9], 32);
        this.drawIconAt(68, this.gameValues[9] + 32, 4);
        this.drawIconAt(67, this.gameValues[9], 32);
        this.drawIconAt(68, this.gameValues[9] + 92, 4);
        this.drawSpriteArea(this.midlet.animator.img, GameCanvas.stageTiles[stage][level][33], GameCanvas.stageTiles[stage][level][34], GameCanvas.stageFrames[stage][level][8][2], GameCanvas.stageFrames[stage][level][8][3], GameCanvas.stageFrames[stage][level][8][0], GameCanvas.stageFrames[stage][level][8][1]);
        this.drawMenuFrame(true);
    }
    
    /**
     * Shows two stored entries per page, or the wrapped eggTexts when there are none; font 4's
     * spacing is set to 1 while drawing and restored afterwards.
     */
    public final void drawRecords(final int page, final int pageCount) {
        this.drawLevelPanel(page, pageCount, 0, 0, null, GameCanvas.labels[11], true);
        if (this.midlet.state[1] == 0) {
            this.drawMenuList(3, 66, 8, GameCanvas.eggTexts);
            return;
        }
        // Two entries per page; each entry is 15 state slots starting at index 3, with type, value
        // and the text at offset 3.
        final int end = Math.min(this.midlet.state[1], 2 * page + 2);
        // With three entries, page 1 covers index 2 only, since end = min(3, 4).
        final int start = 2 * page;
        int boxY = 8;
        // Four fifths of the font 4 height, so the value line sits close under the text line.
        final int lineHeight = BitmapFont.lineHeight(4) * 4 / 5;
        final byte savedSpacing = BitmapFont.spacing[4];
        BitmapFont.spacing[4] = 1;
        for (int i = start; i < end; ++i) {
            this.graphics.setClip(0, 0, 176, 153);
            this.graphics.setColor(0);
            this.graphics.drawRect(6, boxY - 1, 62, 62);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(7, boxY, 61, 61);
            // Entry 1, for example, reads slots 18 and 19 and the text from slot 21 on.
            final int base = 3 + 15 * i;
            final int eggType = this.midlet.state[base + 0];
            final int value = this.midlet.state[base + 1];
            final String text = this.midlet.readName(base + 3);
            // The stored type is clamped into 1 to 11, which keeps it inside the range drawEggIcon
            // accepts.
            this.drawEggIcon(ResourceUtil.clamp(eggType, 1, 11), 7, boxY);
            this.graphics.setClip(0, 0, 176, 153);
            final int textY = 8 + (i - start) * 68;
            BitmapFont.drawString(4, text, 71, textY, 0);
            final int valueY = textY + lineHeight;
            final String valueText = String.valueOf(value);
            BitmapFont.drawString(5, valueText, 71, valueY, 0);
            // The unit text follows the value after a 4-pixel gap.
            final int unitX = 71 + (BitmapFont.stringWidth(5, valueText) + 4);
            BitmapFont.drawString(4, GameCanvas.uiTexts[13], unitX, valueY, 0);
            boxY += 68;
        }
        BitmapFont.spacing[4] = savedSpacing;
    }
    
    /**
     * Draws the stage base image and one animation frame, then, once gameValues[19] has moved away
     * from 0, the value in state[233] with its unit. At scroll 0 it returns before drawMenuFrame,
     * so the buttons are not flushed on that path.
     */
    public final void drawFrame(final Image image, final int frame, final int stage) {
        this.drawHeader(false, false, true);
        this.drawImageClipped(image, GameCanvas.stageOffsets[stage][0], GameCanvas.stageOffsets[stage][1], GameCanvas.stageRects[stage][0][2], GameCanvas.stageRects[stage][0][3], GameCanvas.stageRects[stage][0][0], GameCanvas.stageRects[stage][0][1]);
        this.drawSpriteArea(image, GameCanvas.stageOffsets[stage][2 + frame * 2], GameCanvas.stageOffsets[stage][3 + frame * 2], GameCanvas.stageRects[stage][1 + frame][2], GameCanvas.stageRects[stage][1 + frame][3], GameCanvas.stageRects[stage][1 + frame][0], GameCanvas.stageRects[stage][1 + frame][1]);
        final int scroll;
        if ((scroll = this.gameValues[19]) == 0) {
            return;
        }
        int x = 21 + 120 + scroll;
        final int value;
        // Single digits move right by one '0' width so they end where two digits would.
        if ((value = this.midlet.state[233]) < 10) {
            x += BitmapFont.charWidth(5, '0');
        }
        final String valueText = String.valueOf(value);
        this.graphics.setClip(21, 59, 130, 64);
        BitmapFont.drawString(5, valueText, x, 69, 0);
        final int unitX = x + (BitmapFont.stringWidth(5, valueText) + 4);
        BitmapFont.drawString(4, GameCanvas.uiTexts[13], unitX, 69, 0);
        // At scroll -64 the strip redraw is skipped.
        if (scroll != -64) {
            this.drawTimeStrip();
        }
        this.drawMenuFrame(true);
    }
    
    /**
     * Draws the two soft-key labels 13 pixels above the bottom of the physical screen; null hides
     * a side, and when key table entries 11 and 1 are equal the labels trade sides.
     */
    private void drawFooter(String left, String right) {
        if (GameCanvas.keyCodes[11] == GameCanvas.keyCodes[1]) {
            final String swap = left;
            left = right;
            right = swap;
        }
        this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
        this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        final int y = GameCanvas.screenHeight - 13;
        if (left != null) {
            BitmapFont.drawString(0, left, 2, y, 0);
        }
        if (right != null) {
            BitmapFont.drawString(0, right, GameCanvas.screenWidth - BitmapFont.stringWidth(0, right) - 2, y, 0);
        }
        this.graphics.translate(this.offsetX - this.graphics.getTranslateX(), this.offsetY - this.graphics.getTranslateY());
    }
    
    public final void drawHeader(final boolean showPets, final boolean showButton, final boolean framed) {
        this.drawPanel(showPets, showButton, framed, null, GameCanvas.labels[2]);
    }
    
    /**
     * Draws the play area and optional pet icons. The first call after resetLayout paints the full
     * background and the footer and clears the flag; later calls only copy the 130 by 120 play
     * area at (2, 31) back from the background image.
     */
    public final void drawPanel(final boolean showPets, final boolean showButton, final boolean framed, final String left, final String right) {
        this.boolArgs[0] = showPets;
        this.boolArgs[1] = showButton;
        this.stringArgs[0] = left;
        this.stringArgs[1] = right;
        if (this.gameValues[22] != 0) {
            this.gameValues[22] = 0;
            this.drawBackground();
            this.drawFooter(left, right);
        }
        else {
            this.drawSpriteCentered(this.backgroundImage, 2, 31, 130, 120, 2, 31);
        }
        if (showButton) {
            this.drawButtonByIndex(this.gameValues[21]);
        }
        final int count = Math.min(8, this.midlet.state[235]);
        if (showPets && count > 0) {
            int frame;
            // The counter alternates frames 19 and 20 in runs of six calls; the reset call also
            // shows 19, so from the second cycle on frame 19 shows for seven calls in a row.
            if (this.animationValues[2] < 6) {
                frame = 19;
                ++this.animationValues[2];
            }
            else if (this.animationValues[2] < 12) {
                frame = 20;
                ++this.animationValues[2];
            }
            else {
                frame = 19;
                this.animationValues[2] = 0;
            }
            // Pets stand in pairs: even indices on the anchor row, odd ones 32 pixels higher, each
            // pair 32 pixels further left. With three pets at the default anchor they land at (94,
            // 32), (94, 0) and (62, 32).
            for (int i = 0; i < count; ++i) {
                final int x = this.animationValues[3] - 32 * (i / 2);
                final int y = (i % 2 == 0) ? this.animationValues[4] : (this.animationValues[4] - 32);
                this.drawIconAt(frame, x, y);
            }
        }
        // Icon 21 moves left by 32 per full pair, so two or three pets shift it by 32.
        if (showPets && this.midlet.state[251] == 1 && this.midlet.state[257] != 1 && (this.midlet.screenId == 11 || this.midlet.screenId == 2 || this.midlet.screenId == 10 || this.midlet.screenId == 8) && this.state != 6) {
            this.drawIconAt(21, this.animationValues[0] - 32 * (count / 2), this.animationValues[1]);
        }
    }
    
    /**
     * Draws button 9 when state[272] is non-zero, then repaints the on-screen buttons if a key
     * changed them.
     */
    public final void drawMenuFrame(final boolean framed) {
        if (this.midlet.state[272] != 0) {
            this.drawButtonByIndex(9);
        }
        this.flushButtons();
    }
    
    public final void flushButtons() {
        if (this.redrawPending) {
            this.drawButtons();
        }
    }
    
    /**
     * Paints the three on-screen buttons in their current pressed or released look and clears
     * redrawPending.
     */
    private void drawButtons() {
        this.graphics.setClip(0, 0, 176, 220);
        this.drawButton(35, 167, this.keyStates[0]);
        this.drawButton(76, 173, this.keyStates[1]);
        this.drawButton(119, 168, this.keyStates[2]);
        this.redrawPending = false;
    }
    
    /**
     * Repaints the buttons, then shows a left or right arrow when another page exists on that side
     * and an up or down arrow when more lines exist.
     */
    private void drawScrollArrows(final int page, final int lastPage, final int line, final int lastLine) {
        this.drawButtons();
        if (page > 0) {
            this.drawSpriteAt(4, 1, 64);
        }
        if (page < lastPage) {
            this.drawSpriteAt(5, 171, 64);
        }
        if (line > 0) {
            this.drawSpriteAt(55, 82, 1);
        }
        if (line < lastLine) {
            this.drawSpriteAt(56, 82, 147);
        }
    }
    
    /**
     * A released button uses cursorFrames and sits one pixel further right than a pressed one.
     */
    private void drawButton(int x, final int y, final boolean released) {
        short[] frame;
        if (released) {
            ++x;
            frame = GameCanvas.cursorFrames;
        }
        else {
            frame = GameCanvas.buttonFrames;
        }
        this.drawImageAt(this.buttonImage, frame[0], frame[1], frame[2], frame[3], x, y);
    }
    
    /**
     * The theme fill covers whatever the background image does not, on screens larger than the
     * image.
     */
    private void drawBackground() {
        this.fillScreen(this.themeColor);
        this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.graphics.drawImage(this.backgroundImage, 0, 0, 20);
        this.drawButtons();
    }
    
    /**
     * Indexes 0 to 9 draw sprites 24 to 33 at fixed play-area spots; any other value, including
     * the -1 set by resetLayout, draws nothing.
     */
    private void drawButtonByIndex(final int index) {
        switch (index) {
            case 0: {
                this.drawLevelButton(24, 1, 3);
                return;
            }
            case 1: {
                this.drawLevelButton(25, 24, 0);
                return;
            }
            case 2: {
                this.drawLevelButton(26, 55, 2);
                return;
            }
            case 3: {
                this.drawLevelButton(27, 76, 4);
                return;
            }
            case 4: {
                this.drawLevelButton(28, 98, 2);
                return;
            }
            case 5: {
                this.drawLevelButton(29, 1, 95);
                return;
            }
            case 6: {
                this.drawLevelButton(30, 23, 95);
                return;
            }
            case 7: {
                this.drawLevelButton(31, 49, 95);
                return;
            }
            case 8: {
                this.drawLevelButton(32, 74, 95);
                return;
            }
            case 9: {
                this.drawLevelButton(33, 102, 94);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Positions are relative to the play area at (2, 31) and clipped to its 130 by 120 box.
     */
    private void drawLevelButton(final int sprite, final int x, final int y) {
        this.drawSpriteClipped(sprite, 2 + this.offsetX(x, GameCanvas.spriteRects[sprite][2]), 31 + this.offsetY(y, GameCanvas.spriteRects[sprite][3]), 2, 31, 130, 120);
    }
    
    /**
     * Returns x as given; the width does not change the result.
     */
    private int offsetX(final int x, final int width) {
        return x;
    }
    
    private int offsetY(final int y, final int height) {
        return y;
    }
    
    /**
     * Draws two text lines, the second starting at y 91, with marker sprite 58 centred on the
     * chosen line. Example: line height 10 and marker height 8 put the lines at 81 and 91, so
     * selecting 1 puts the marker at 92.
     */
    public final void drawTwoLineMessage(final int selected, final String first, final String second) {
        this.drawHeader(false, true, false);
        final short width = GameCanvas.spriteRects[58][2];
        final short height = GameCanvas.spriteRects[58][3];
        final int lineHeight = BitmapFont.lineHeight(4) * 4 / 5;
        final int textX = 23 + width + 2;
        final int textY = 91 - lineHeight;
        BitmapFont.drawString(4, first, textX, textY + 0 * lineHeight, 0);
        BitmapFont.drawString(4, second, textX, textY + 1 * lineHeight, 0);
        this.drawSpriteAt(58, 23, textY + selected * lineHeight + (lineHeight - height) / 2);
        this.drawMenuFrame(false);
    }
    
    public final void drawCollectionEntry(final int entry, final int page, final int pageCount) {
        this.drawLevelPanel(page, pageCount, 0, 0, null, GameCanvas.labels[11], true);
        this.graphics.setClip(0, 0, 176, 153);
        this.graphics.setColor(0);
        this.graphics.drawRect(7, 7, 62, 62);
        this.graphics.setColor(16777215);
        this.graphics.fillRect(8, 8, 61, 61);
        this.drawEggIcon(entry, 8, 8);
        this.graphics.setClip(0, 0, 176, 153);
        int nameY = 8;
        final int nameLineHeight = BitmapFont.lineHeight(3);
        final String[] names = GameCanvas.tableNames[entry - 1];
        for (int i = 0; i < names.length; ++i) {
            BitmapFont.drawString(3, names[i], 76, nameY, 0);
            nameY += nameLineHeight;
        }
        final String[] items = GameCanvas.tableItems[entry - 1];
        int itemY = 74;
        final int itemLineHeight = BitmapFont.lineHeight(2);
        final int first = page * GameCanvas.tableSize;
        for (int j = 0; j < GameCanvas.tableSize; ++j) {
            if (first + j >= items.length) {
                return;
            }
            BitmapFont.drawString(2, items[first + j], 8, itemY, 0);
            itemY += itemLineHeight;
        }
    }
    
    /**
     * Draws the page's wrapped lines from line onward while a whole line still fits above y 153; a
     * line carrying an icon draws it at the left and moves its text right by the icon width plus 2
     * and down by 2.
     */
    public final void drawHelpPage(final int page, final int pageCount, int line, final int lastLine) {
        this.drawLevelPanel(page, pageCount, line, lastLine, null, GameCanvas.labels[11], true);
        final int lineHeight = BitmapFont.lineHeight(2);
        final int[] icons = GameCanvas.wrappedIndices[page];
        final String[] lines = GameCanvas.wrappedText[page];
        int y = 8;
        this.graphics.setClip(0, 0, 176, 153);
        while (y + lineHeight < 153) {
            if (line >= lines.length) {
                return;
            }
            final int icon;
            if ((icon = icons[line]) > 0) {
                this.drawSpriteClipped(icon, 1, y, 1, 8, 144, 145);
                final short iconWidth = GameCanvas.spriteRects[icon][2];
                BitmapFont.drawString(2, lines[line], 1 + iconWidth + 2, y + 2, 0);
            }
            else {
                BitmapFont.drawString(2, lines[line], 1, y, 0);
            }
            y += lineHeight;
            ++line;
        }
    }
    
    /**
     * Paints a full framed page: theme fill, background, tiled menu background over 176 by 153, a
     * dividing line, scroll arrows and footer. With showPageNumber and more than one page it adds
     * a 1-based counter in the lower right, such as "1/3" for page 0 of lastPage 2.
     */
    private void drawLevelPanel(final int page, final int lastPage, final int line, final int lastLine, final String left, final String right, final boolean showPageNumber) {
        this.fillScreen(this.themeColor);
        this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.graphics.drawImage(this.backgroundImage, 0, 0, 20);
        this.tileImage(this.menuBackground, 0, 0, 176, 153);
        this.graphics.setClip(0, 0, 176, 153);
        this.graphics.setColor(5199960);
        this.graphics.drawLine(0, 152, 176, 152);
        this.drawScrollArrows(page, lastPage, line, lastLine);
        this.drawFooter(left, right);
        if (!showPageNumber || lastPage == 0) {
            return;
        }
        final StringBuffer stringBuffer;
        (stringBuffer = new StringBuffer()).append(page + 1);
        stringBuffer.append('/');
        stringBuffer.append(lastPage + 1);
        final String pageText = stringBuffer.toString();
        BitmapFont.drawString(2, pageText, 176 - BitmapFont.stringWidth(2, pageText), 153 - BitmapFont.lineHeight(2) * 2 / 3, 0);
    }
    
    /**
     * Shows four entries per page in a 2 by 2 grid with the selected one framed in red; last is
     * the index of the final entry and is included.
     */
    public final void drawCollection(final int selected, final int last, final int[] eggs) {
        final int page = selected / 4;
        this.drawLevelPanel(page, last / 4, 0, 0, GameCanvas.labels[12], GameCanvas.labels[11], true);
        final int first = 4 * page;
        final int end = Math.min(first + 3, last);
        this.graphics.setClip(0, 0, 176, 153);
        for (int i = first; i <= end; ++i) {
            int x = 8;
            int y = 8;
            // Bit 0 of the index picks the lower row and bit 1 the right column, so 0 is top-left,
            // 1 bottom-left, 2 top-right and 3 bottom-right; index 5 lands at (8, 76).
            if ((i & 0x1) != 0) {
                y += 68;
            }
            if ((i & 0x2) != 0) {
                x += 68;
            }
            if (selected == i) {
                this.graphics.setColor(16711680);
            }
            else {
                this.graphics.setColor(0);
            }
            this.graphics.drawRect(x - 1, y - 1, 62, 62);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(x, y, 61, 61);
            this.drawEggIcon(eggs[i], x, y);
            this.graphics.setClip(0, 0, 176, 153);
        }
    }
    
    /**
     * Draws icon 0 to 11 of the current mode centred in a 60 by 60 cell, reloading the face image
     * only when the mode changes; a 40-pixel-wide icon in a cell at x 8 is drawn at x 18.
     */
    private void drawEggIcon(final int icon, final int x, final int y) {
        if (icon < 0 || icon > 11) {
            throw new IllegalArgumentException();
        }
        final int eggIndex = this.midlet.getMode();
        if (this.faceIndex != eggIndex) {
            this.faceIndex = eggIndex;
            this.faceImage = null;
            this.faceImage = loadFaceImage(eggIndex);
        }
        final short[] rect = GameCanvas.eggIcons[eggIndex][icon];
        final int drawX = x + (60 - rect[2]) / 2;
        final int drawY = y + (60 - rect[3]) / 2;
        this.drawImageAt(this.faceImage, rect[0], rect[1], rect[2], rect[3], drawX, drawY);
    }
    
    /**
     * Seven lines; the selected index 0 to 6 decides which line uses the highlight font.
     */
    public final void drawMainMenu(final int selected) {
        this.drawTitleFrame(null);
        this.drawMenuLine(0, selected, GameCanvas.labels[4]);
        this.drawMenuLine(1, selected, GameCanvas.uiTexts[0]);
        this.drawMenuLine(2, selected, GameCanvas.uiTexts[1]);
        this.drawMenuLine(3, selected, GameCanvas.labels[3]);
        this.drawMenuLine(4, selected, GameCanvas.labels[6]);
        this.drawMenuLine(5, selected, GameCanvas.labels[7]);
        this.drawMenuLine(6, selected, GameCanvas.labels[1]);
        this.drawMenuCursor(selected);
    }
    
    public final void drawOptionsMenu(final int selected) {
        this.drawTitleFrame(GameCanvas.labels[11]);
        this.drawMenuLine(0, selected, GameCanvas.labels[15]);
        this.drawMenuLine(1, selected, GameCanvas.uiTexts[3]);
        this.drawMenuLine(2, selected, GameCanvas.uiTexts[2]);
        this.drawMenuLine(3, selected, GameCanvas.uiTexts[4]);
        this.drawMenuLine(4, selected, GameCanvas.labels[8]);
        this.drawMenuCursor(selected);
    }
    
    public final void drawLanguageMenu(final int selected) {
        this.drawTitleFrame(GameCanvas.labels[23]);
        for (int i = 0; i < GameCanvas.languageCount; ++i) {
            this.drawMenuLine(i, selected, GameCanvas.languageNames[i]);
        }
        this.drawMenuCursor(selected);
    }
    
    public final void drawPauseMenu(final int selected) {
        this.drawTitleFrame(null);
        this.drawMenuLine(0, selected, GameCanvas.labels[14]);
        this.drawMenuLine(1, selected, GameCanvas.labels[15]);
        this.drawMenuLine(2, selected, GameCanvas.uiTexts[3]);
        this.drawMenuLine(3, selected, GameCanvas.uiTexts[2]);
        this.drawMenuLine(4, selected, GameCanvas.labels[22]);
        this.drawMenuCursor(selected);
    }
    
    /**
     * Full-screen redraw for the menus: theme fill, background, logo, a tiled 132 by 125 menu area
     * from y 31 with lines along its top and bottom, buttons, and a footer with labels[12] on the
     * left.
     */
    private void drawTitleFrame(final String right) {
        this.fillScreen(this.themeColor);
        this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.graphics.drawImage(this.backgroundImage, 0, 0, 20);
        this.graphics.drawImage(this.logoImage, -5, 2, 20);
        this.tileImage(this.menuBackground, 0, 31, 132, 125);
        this.graphics.setClip(0, 31, 132, 125);
        this.graphics.setColor(5199960);
        this.graphics.drawLine(0, 31, 132, 31);
        this.graphics.drawLine(0, 155, 132, 155);
        this.drawButtons();
        this.drawFooter(GameCanvas.labels[12], right);
    }
    
    // The selected line is drawn with font 1, the others with font 0.
    private void drawMenuLine(final int line, final int selected, final String text) {
        final int font = (line != selected) ? 0 : 1;
        BitmapFont.drawString(font, text, 44, 38 + line * 17, 0);
    }
    
    private void drawMenuList(final int font, final int x, int y, final String[] lines) {
        final int lineHeight = BitmapFont.lineHeight(font);
        for (int i = 0; i < lines.length; ++i) {
            // Anchor 17 is TOP | HCENTER, so x is the centre of each line.
            BitmapFont.drawString(font, lines[i], x, y, 17);
            y += lineHeight;
        }
    }
    
    private void drawSubList(final int line, final String[] lines) {
        // Starts one line below the given menu line, centred at x 88 in font 2.
        this.drawMenuList(2, 88, 38 + (line + 1) * 17, lines);
    }
    
    private void drawMenuCursor(final int selected) {
        // Sprite 88 is placed 3 pixels above the selected line's top.
        this.drawSpriteAt(88, 20, 38 + selected * 17 - 3);
    }
    
    /**
     * Fills the box grown by padding on each side and draws a one-pixel border just outside it;
     * (65, 10, 100, 20) with padding 2 fills (63, 8, 104, 24) and outlines x 62 to 167 and y 7 to
     * 32.
     */
    private void drawRectFrame(final int x, final int y, final int width, final int height, final int padding, final int color, final int borderColor) {
        final int left = x - padding;
        final int top = y - padding;
        final int outerWidth = width + 2 * padding;
        final int outerHeight = height + 2 * padding;
        this.graphics.setColor(borderColor);
        this.graphics.drawRect(left - 1, top - 1, outerWidth + 1, outerHeight + 1);
        this.graphics.setColor(color);
        this.graphics.fillRect(left, top, outerWidth, outerHeight);
    }
    
    /**
     * Draws the name entry screen: a box with the typed letters and a red caret, a 9-column letter
     * grid A to Z, two text buttons below it, and a red frame around whatever cursorIndex selects.
     */
    public final void drawNameEntry(final int unused) {
        this.drawLevelPanel(0, 0, 0, 0, GameCanvas.labels[12], null, false);
        int charWidth = 0;
        // The grid cell width is the widest capital letter in font 3.
        for (int ch = 65; ch <= 90; ++ch) {
            charWidth = Math.max(charWidth, BitmapFont.charWidth(3, (char)ch));
        }
        final int lineHeight = BitmapFont.lineHeight(3);
        this.graphics.setClip(0, 0, 176, 153);
        this.drawRectFrame(65, 10, 100, 20, 2, 16777215, 0);
        this.drawRectFrame(14, 46, 150, 80, 4, 16777215, 0);
        final String title = GameCanvas.uiTexts[12];
        BitmapFont.drawString(3, title, 12, 16, 0);
        this.graphics.setClip(0, 0, 176, 153);
        int cursorX = 65;
        final int inputY = 10 + (20 - lineHeight) / 2;
        if (this.typedChars != null) {
            // Stops at five letters or the first '\0'; the caret then sits right after the last
            // drawn letter.
            for (int j = 0; j < 5 && this.typedChars[j] != '\0'; ++j) {
                this.drawLetter(this.typedChars[j], cursorX, inputY);
                cursorX += BitmapFont.charWidth(3, this.typedChars[j]);
            }
        }
        this.graphics.setClip(0, 0, 176, 153);
        this.graphics.setColor(16711680);
        this.graphics.drawLine(cursorX, inputY, cursorX, inputY + lineHeight);
        // Spreads nine cells over 150 pixels: with a cell width of 12 the gaps are (150 - 108) / 8
        // = 5, the padding (150 - 108 - 40) / 2 = 1 and the step 17.
        final int gapX = Math.max(0, (150 - charWidth * 9) / 8);
        final int padX = Math.max(0, (150 - 9 * charWidth - 8 * gapX) / 2);
        final int stepX = charWidth + gapX;
        // Four rows in 80 pixels: with a line height of 14 the gaps are (80 - 56) / 3 = 8, the
        // padding 0 and the step 22.
        final int gapY = Math.max(0, (80 - lineHeight * 4) / 3);
        final int padY = Math.max(0, (80 - 4 * lineHeight - 3 * gapY) / 2);
        final int stepY = lineHeight + gapY;
        final int startX = 14 + padX;
        int rowY = 46 + padY;
        this.drawLetterRange('A', 'I', startX, rowY, stepX);
        rowY += stepY;
        this.drawLetterRange('J', 'R', startX, rowY, stepX);
        rowY += stepY;
        // Only eight letters remain for the last row, so its ninth cell stays empty.
        this.drawLetterRange('S', 'Z', startX, rowY, stepX);
        final String firstButton = GameCanvas.labels[25];
        final String secondButton = GameCanvas.labels[9];
        rowY += stepY;
        final int firstWidth = BitmapFont.stringWidth(3, firstButton);
        final int secondWidth = BitmapFont.stringWidth(3, secondButton);
        // The two buttons are centred as a group with one cell width between them.
        final int firstX = 14 + (150 - firstWidth - charWidth - secondWidth) / 2;
        final int secondX = firstX + firstWidth + charWidth;
        BitmapFont.drawString(3, firstButton, firstX, rowY, 0);
        BitmapFont.drawString(3, secondButton, secondX, rowY, 0);
        this.graphics.setClip(0, 0, 176, 153);
        this.graphics.setColor(16711680);
        // Cursor values 26 and 27 frame the two buttons; any other value frames a letter cell.
        if (this.cursorIndex == 26) {
            this.graphics.drawRect(firstX - 2, rowY - 2 - 1, firstWidth + 2, lineHeight + 1);
            return;
        }
        if (this.cursorIndex == 27) {
            this.graphics.drawRect(secondX - 2, rowY - 2 - 1, secondWidth + 2, lineHeight + 1);
            return;
        }
        // Letter index to grid cell: 'T' is index 19, column 1 of row 2.
        final int column = this.cursorIndex % 9;
        final int row = this.cursorIndex / 9;
        this.graphics.drawRect(14 + padX + column * stepX - 2, 46 + padY + row * stepY - 2, charWidth + 2, lineHeight);
    }
    
    private void drawLetterRange(final char first, final char last, int x, final int y, final int step) {
        for (char letter = first; letter <= last; ++letter) {
            this.drawLetter(letter, x, y);
            x += step;
        }
    }
    
    private void drawLetter(final char letter, final int x, final int y) {
        GameCanvas.digitBuffer[0] = letter;
        BitmapFont.drawChars(3, GameCanvas.digitBuffer, 1, x, y);
    }
    
    public final void drawCharAt(final int font, final char c, final int x, final int y) {
        GameCanvas.digitBuffer[0] = c;
        BitmapFont.drawChars(font, GameCanvas.digitBuffer, 1, x, y);
    }
    
    /**
     * Keeps the arguments in animationValues 23 to 28, then, when the last drawPanel showed pets,
     * moves x left by 32 for each full pair, so five pets shift it by 64.
     */
    public final void drawImageClipped(final Image image, int x, final int y, final int width, final int height, final int srcX, final int srcY) {
        this.animationValues[23] = x;
        this.animationValues[24] = y;
        this.animationValues[25] = width;
        this.animationValues[26] = height;
        this.animationValues[27] = srcX;
        this.animationValues[28] = srcY;
        final int count = Math.min(8, this.midlet.state[235]);
        if (this.boolArgs[0]) {
            x -= 32 * (count / 2);
        }
        this.drawSpriteArea(image, x, y, width, height, srcX, srcY);
    }
    
    /**
     * Counts two fewer pets than the panel does, clamped to 0 to 8, so five pets move x left by
     * 32.
     */
    public final void drawSprite(final int sprite, int x, final int y) {
        final int clamp = ResourceUtil.clamp(this.midlet.state[235] - 2, 0, 8);
        if (this.boolArgs[0]) {
            x -= 32 * (clamp / 2);
        }
        this.drawSpriteAreaOffset(this.spriteSheet, x, y, GameCanvas.spriteRects[sprite][2], GameCanvas.spriteRects[sprite][3], GameCanvas.spriteRects[sprite][0], GameCanvas.spriteRects[sprite][1]);
    }
    
    public final void drawSpriteLeft(final int sprite, final int x, final int y) {
        this.drawSpriteArea(this.spriteSheet, x, y, GameCanvas.spriteRects[sprite][2], GameCanvas.spriteRects[sprite][3], GameCanvas.spriteRects[sprite][0], GameCanvas.spriteRects[sprite][1]);
    }
    
    public final void drawSpriteRight(final int sprite, final int x, final int y) {
        this.drawSpriteAreaOffset(this.spriteSheet, x, y, GameCanvas.spriteRects[sprite][2], GameCanvas.spriteRects[sprite][3], GameCanvas.spriteRects[sprite][0], GameCanvas.spriteRects[sprite][1]);
    }
    
    /**
     * Blacks out the clock bar between x 21 and 21 plus the bar width after applying the scroll;
     * with width 130, scroll -50 fills x 21 to 101 and scroll 40 fills x 61 to 151.
     */
    public final void clearTimeBar() {
        final int scroll = this.gameValues[19];
        final int barWidth = this.gameValues[9];
        int x = scroll + 21;
        int width = barWidth;
        if (x < 21) {
            width -= 21 - x;
            x = 21;
        }
        if (x + width > barWidth + 21) {
            width = barWidth + 21 - x;
        }
        this.graphics.setColor(0);
        this.graphics.setClip(x, 59, width, 64);
        this.graphics.fillRect(x, 59, width, 64);
    }
    
    /**
     * x is shifted by the scroll and both coordinates are taken from the clock area's corner at
     * (2, 59), clipped to 129 by 63.
     */
    public final void drawIconAt(final int sprite, final int x, final int y) {
        this.drawSpriteClipped(sprite, 2 + this.offsetX(x + this.gameValues[19], GameCanvas.spriteRects[sprite][2]), 59 + this.offsetY(y, GameCanvas.spriteRects[sprite][3]), 2, 59, 129, 63);
    }
    
    /**
     * Clips to the sprite's size at (x, y) and draws the whole sheet offset so only that sprite
     * shows through the clip.
     */
    public final void drawSpriteAt(final int sprite, final int x, final int y) {
        final short srcX = GameCanvas.spriteRects[sprite][0];
        final short srcY = GameCanvas.spriteRects[sprite][1];
        final short width = GameCanvas.spriteRects[sprite][2];
        final short height = GameCanvas.spriteRects[sprite][3];
        this.graphics.setClip(x, y, width, height);
        this.graphics.drawImage(this.spriteSheet, x - srcX, y - srcY, 20);
    }
    
    private void drawSpriteClipped(final int sprite, final int x, final int y, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        final short srcX = GameCanvas.spriteRects[sprite][0];
        final short srcY = GameCanvas.spriteRects[sprite][1];
        this.clipRect(x, y, GameCanvas.spriteRects[sprite][2], GameCanvas.spriteRects[sprite][3], clipX, clipY, clipWidth, clipHeight);
        this.graphics.drawImage(this.spriteSheet, x - srcX, y - srcY, 20);
    }
    
    /**
     * Same clip-and-offset drawing as drawSpriteAt for any image region; the clip is left at the
     * region afterwards.
     */
    private void drawImageAt(final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y) {
        this.graphics.setClip(x, y, width, height);
        this.graphics.drawImage(image, x - srcX, y - srcY, 20);
    }
    
    private void drawImageRegion(final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        this.clipRect(x, y, width, height, clipX, clipY, clipWidth, clipHeight);
        this.graphics.drawImage(image, x - srcX, y - srcY, 20);
    }
    
    // Sets the clip to the intersection of both rectangles, or to nothing if they do not overlap.
    private void clipRect(final int x, final int y, final int width, final int height, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        final int left = Math.max(x, clipX);
        final int top = Math.max(y, clipY);
        final int right = Math.min(x + width, clipX + clipWidth);
        final int bottom = Math.min(y + height, clipY + clipHeight);
        if (right - left >= 0 && bottom - top >= 0) {
            this.graphics.setClip(left, top, right - left, bottom - top);
        }
        else {
            this.graphics.setClip(0, 0, 0, 0);
        }
    }
    
    /**
     * Draws the region at (x, y) as given, with no centring of its own.
     */
    public final void drawSpriteCentered(final Image image, final int x, final int y, final int width, final int height, final int srcX, final int srcY) {
        this.drawImageAt(image, srcX, srcY, width, height, x, y);
    }
    
    /**
     * Maps stage coordinates into the clock area: screen x is 2 + x - 55 + scroll and screen y is
     * 59 + y - 112, so (120, 112) lands at (67, 59) at scroll 0, clipped to 130 by 64.
     */
    public final void drawSpriteArea(final Image image, final int x, final int y, final int width, final int height, final int srcX, final int srcY) {
        this.drawImageRegion(image, srcX, srcY, width, height, 2 + this.offsetX(x - 120 + 65 + this.gameValues[19], width), 59 + this.offsetY(y - 84 - 28, height), 2, 59, 130, 64);
    }
    
    /**
     * Like drawSpriteArea, but moves x left by 32 once state[235] is 2 or more, because min(2,
     * count) / 2 is 1 only then.
     */
    public final void drawSpriteAreaOffset(final Image image, final int x, final int y, final int width, final int height, final int srcX, final int srcY) {
        final int min = Math.min(2, this.midlet.state[235]);
        int shiftedX = x;
        if (min / 2 > 0) {
            shiftedX = x - min / 2 * 32;
        }
        this.drawImageRegion(image, srcX, srcY, width, height, 2 + this.offsetX(shiftedX - 120 + 65 + this.gameValues[19], width), 59 + this.offsetY(y - 84 - 28, height), 2, 59, 130, 64);
    }
    
    /**
     * Returns a value from min to max inclusive; randomInt(1, 6) takes the absolute value of a
     * random long's low 32 bits mod 6 and adds 1.
     */
    public static final int randomInt(final int min, final int max) {
        return Math.abs((int)GameCanvas.random.nextLong()) % (max - min + 1) + min;
    }
    
    /**
     * Loads an image from the resource root, returning null when it cannot be read; a successful
     * load is followed by a 50 ms pause.
     */
    public static final Image loadImage(final String name) {
        Image image;
        try {
            image = Image.createImage("/" + name);
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException ex) {}
        }
        catch (IOException ex) {
            image = null;
        }
        return image;
    }
    
    /**
     * Variant 0 uses the "aegg" names and any other variant the "egg" names; number 0 of variant 0
     * reuses the image the splash screen already holds, when it has one.
     */
    public static final Image loadEggImage(final int number, final int variant) {
        if (number == 0 && variant == 0 && SplashScreen.aeggImage != null) {
            return SplashScreen.aeggImage;
        }
        return loadImage((variant == 0) ? buildImageName("aegg", number) : buildImageName("egg", number));
    }
    
    /**
     * Makes the next drawEggIcon load the face image again.
     */
    public final void resetFaceCache() {
        this.faceImage = null;
        this.faceIndex = -1;
    }
    
    public static final Image loadFaceImage(final int number) {
        return loadImage(buildImageName("face", number));
    }
    
    // Builds names such as "face03.png".
    private static String buildImageName(final String prefix, final int number) {
        final StringBuffer sb = new StringBuffer(prefix);
        // Only numbers below 10 are padded: 7 gives "07" and 12 gives "12".
        if (number < 10) {
            sb.append('0');
        }
        sb.append(number);
        sb.append(".png");
        return sb.toString();
    }
    
    /**
     * Menu screen with two choices and an optional list under them starting at y 89; showTitle
     * puts labels[23] in the right footer.
     */
    public final void drawMenuListTitle(final int selected, final String first, final String second, final String[] lines, final boolean showTitle) {
        this.drawTitleFrame(showTitle ? GameCanvas.labels[23] : null);
        this.drawMenuLine(0, selected, first);
        this.drawMenuLine(1, selected, second);
        this.drawMenuCursor(selected);
        if (lines != null) {
            this.drawSubList(2, lines);
        }
    }
    
    /**
     * Draws one of seven stripe patterns in black inside the clock area; steps outside 0 to 6 draw
     * nothing.
     */
    public final void drawProgressBar(final int step) {
        this.graphics.setColor(0);
        this.graphics.setClip(2, 59, 130, 64);
        switch (step) {
            case 0: {
                this.drawStripes(0, 3);
                return;
            }
            case 1: {
                this.drawStripes(1, 1);
                return;
            }
            case 2: {
                this.drawStripes(1, 2);
                return;
            }
            case 3: {
                this.drawStripes(0, 0);
                return;
            }
            case 4: {
                this.drawStripes(0, 2);
                return;
            }
            case 5: {
                this.drawStripes(1, 0);
                return;
            }
            case 6: {
                this.drawStripes(1, 3);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Fills 4 rows of 17 squares, 4 pixels each, spaced 8 across and 16 down; column adds 4 to x
     * and each row step adds 4 to y, so step 2 passes (1, 2) and the squares start at x 6, y 67.
     */
    private void drawStripes(final int column, final int row) {
        final int x = 2 + 4 * column;
        int y = 59 + 4 * row;
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 17; ++j) {
                this.graphics.fillRect(x + j * 8, y, 4, 4);
            }
            y += 16;
        }
    }
    
    /**
     * Clears the bar, then draws sleep sprite 86 or 87 for frame 0 or 1; other frames leave it
     * blank.
     */
    public final void drawSleepIcon(final int frame) {
        this.clearTimeBar();
        switch (frame) {
            case 0: {
                this.drawIconAt(86, 45, 8);
                return;
            }
            case 1: {
                this.drawIconAt(87, 45, 8);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Shows two values clamped to 0 to 99, each with its unit, beside an icon for the current
     * mode.
     */
    public final void drawStatusPanel() {
        final int eggIndex = this.midlet.getMode();
        this.drawHeader(false, true, true);
        final int first = ResourceUtil.clamp(this.midlet.state[233], 0, 99);
        final int second = ResourceUtil.clamp(this.midlet.state[241], 0, 99);
        final int charWidth = BitmapFont.charWidth(5, '0');
        this.drawIconAt(71 + eggIndex, 5, 8);
        GameCanvas.digitBuffer[0] = (char)(48 + first / 10);
        GameCanvas.digitBuffer[1] = (char)(48 + first % 10);
        int x;
        // A leading zero is dropped by moving the ones digit into the first slot and drawing it
        // one digit width further right, so 7 lines up under the right digit of 42.
        if (GameCanvas.digitBuffer[0] == '0') {
            x = 50 + charWidth;
            GameCanvas.digitBuffer[0] = GameCanvas.digitBuffer[1];
            BitmapFont.drawChars(5, GameCanvas.digitBuffer, 1, x, 63);
            x += 1 * charWidth;
        }
        else {
            BitmapFont.drawChars(5, GameCanvas.digitBuffer, 2, 50, 63);
            x = 50 + 2 * charWidth;
        }
        BitmapFont.drawString(4, GameCanvas.uiTexts[13], x + charWidth / 2, 63, 0);
        this.drawIconAt(66, 5, 34);
        GameCanvas.digitBuffer[0] = (char)(48 + second / 10);
        GameCanvas.digitBuffer[1] = (char)(48 + second % 10);
        int x2;
        if (GameCanvas.digitBuffer[0] == '0') {
            x2 = 50 + charWidth;
            GameCanvas.digitBuffer[0] = GameCanvas.digitBuffer[1];
            BitmapFont.drawChars(5, GameCanvas.digitBuffer, 1, x2, 93);
            x2 += 1 * charWidth;
        }
        else {
            BitmapFont.drawChars(5, GameCanvas.digitBuffer, 2, 50, 93);
            x2 = 50 + 2 * charWidth;
        }
        BitmapFont.drawString(4, GameCanvas.uiTexts[14], x2 + charWidth / 2, 93, 0);
        this.drawMenuFrame(true);
    }
    
    public final void drawHungerPanel() {
        this.drawHeader(false, true, true);
        BitmapFont.drawString(4, GameCanvas.uiTexts[9], 6, 57, 0);
        this.drawHearts(this.midlet.state[238]);
        this.drawMenuFrame(true);
    }
    
    public final void drawHappinessPanel() {
        this.drawHeader(false, true, true);
        BitmapFont.drawString(4, GameCanvas.uiTexts[10], 6, 57, 0);
        this.drawHearts(this.midlet.state[237]);
        this.drawMenuFrame(true);
    }
    
    /**
     * Draws a bar frame with three tick marks and fills it with 14 * level / 4 segments, so levels
     * 1 to 4 give 3, 7, 10 and 14.
     */
    public final void drawDisciplinePanel() {
        this.drawHeader(false, true, true);
        BitmapFont.drawString(4, GameCanvas.uiTexts[11], 6, 61, 0);
        this.graphics.setClip(2, 31, 130, 120);
        this.graphics.setColor(0);
        this.graphics.fillRect(10, 97, 116, 4);
        this.graphics.fillRect(10, 117, 116, 4);
        this.graphics.fillRect(6, 101, 4, 16);
        this.graphics.fillRect(126, 101, 4, 16);
        this.graphics.fillRect(6, 93, 4, 4);
        this.graphics.fillRect(66, 93, 4, 4);
        this.graphics.fillRect(126, 93, 4, 4);
        final int level = ResourceUtil.clamp(this.midlet.state[239], 0, 4);
        int x = 12;
        final int segments = 14 * level / 4;
        // Segments start at x 12, 8 pixels apart, so the fourteenth ends at x 120, inside the
        // frame that runs to 126.
        for (int i = 0; i < segments; ++i) {
            this.graphics.fillRect(x, 105, 4, 8);
            x += 8;
        }
        this.drawMenuFrame(true);
    }
    
    public final void drawNamePanel() {
        this.drawHeader(false, true, true);
        BitmapFont.drawString(4, GameCanvas.uiTexts[12], 6, 57, 0);
        // The name is read from midlet state starting at slot 230.
        final String text = this.midlet.readName(230);
        BitmapFont.drawString(4, text, 6, 91, 0);
        this.drawMenuFrame(false);
    }
    
    // Four slots: sprite 68 while the remaining count is positive, otherwise 67.
    private void drawHearts(int count) {
        // A count of 2 draws 68, 68, 67, 67.
        this.drawIconAt((count > 0) ? 68 : 67, 4, 33);
        --count;
        this.drawIconAt((count > 0) ? 68 : 67, 36, 33);
        --count;
        this.drawIconAt((count > 0) ? 68 : 67, 68, 33);
        --count;
        this.drawIconAt((count > 0) ? 68 : 67, 100, 33);
    }
    
    /**
     * Covers the box with whole tiles, rounding the count up, and the clip trims the last row and
     * column; a 176-wide box with 50-pixel tiles takes 4 columns.
     */
    private void tileImage(final Image image, final int x, final int y, final int width, final int height) {
        this.graphics.setClip(x, y, width, height);
        final int tileWidth = image.getWidth();
        final int tileHeight = image.getHeight();
        final int columns = (width + tileWidth - 1) / tileWidth;
        final int rows = (height + tileHeight - 1) / tileHeight;
        int tileY = y;
        for (int i = 0; i < rows; ++i) {
            int tileX = x;
            for (int j = 0; j < columns; ++j) {
                this.graphics.drawImage(image, tileX, tileY, 20);
                tileX += tileWidth;
            }
            tileY += tileHeight;
        }
    }
    
    /**
     * Draws the wrapped info lines from line onward while a whole line still fits above y 153,
     * with scroll arrows but no page counter.
     */
    public final void drawScrollList(int line, final int lastLine) {
        this.drawLevelPanel(0, 0, line, lastLine, null, GameCanvas.labels[11], false);
        final int lineHeight = BitmapFont.lineHeight(2);
        final String[] lines = GameCanvas.infoLines;
        int y = 8;
        this.graphics.setClip(0, 0, 176, 153);
        while (y + lineHeight < 153) {
            if (line >= lines.length) {
                return;
            }
            BitmapFont.drawString(2, lines[line], 1, y, 0);
            y += lineHeight;
            ++line;
        }
    }
    
    static {
        // Fifteen slots, filled by loadLanguages from the "/l0" resource.
        keyCodes = new byte[15];
        // -1 marks the languages as not yet loaded and no language as chosen.
        GameCanvas.languageCount = -1;
        GameCanvas.languageIndex = -1;
        // Help page 0 has no icons; page 1 puts sprites 24 to 33 on every second paragraph, with
        // the zeros between them meaning none.
        pageIndexes = new int[][] { new int[0], { 24, 0, 25, 0, 26, 0, 27, 0, 28, 0, 29, 0, 30, 0, 31, 0, 32, 0, 33 } };
        // One colour per theme, six in all, matching the wrap in nextTheme.
        GameCanvas.themeColors = new int[] { 3246591, 13059722, 15716917, 12413416, 14803425, 9495178 };
        GameCanvas.digitBuffer = new char[8];
    }
}
