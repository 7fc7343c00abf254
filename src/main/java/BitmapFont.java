/*
 * Renders text from bitmap fonts onto a shared Graphics target. Each font is a single horizontal
 * strip image of glyph cells. load reads the character mapping tables and every font from one
 * stream into static arrays, and all other methods read those arrays, so load must run first.
 * Drawing clips the target to one glyph cell and draws the whole strip shifted so that cell lands
 * at the pen; an accented character is drawn as a base letter plus an accent cell taken from the
 * strip's end. charWidth and stringWidth measure with a similar glyph lookup, and wrapText builds
 * on them to break text into lines no wider than a limit.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    /**
     * Starts at 3 and is replaced by tag 4 of any font in load; when several fonts carry that tag,
     * the last one read wins.
     */
    public static byte mode = 3;
    /**
     * Per font, the width of every glyph cell, or -1 when the font's cell widths come from
     * glyphWidths instead.
     */
    public static byte[] fixedWidths;
    /**
     * Per font, the width of each glyph cell in strip order, read from tag 1; null for fixed-width
     * fonts.
     */
    public static byte[][] glyphWidths;
    /**
     * Per font, the strip image's height cast to a byte, so a height above 127 wraps to a negative
     * value.
     */
    public static byte[] glyphHeights;
    /**
     * Per font value from tag 5, added to the accent's horizontal position before it is divided by
     * four.
     */
    private static byte[] glyphOffsetX;
    /**
     * Per font value from tag 6 that moves the accent down for lower-case letters and upper-cased
     * fonts.
     */
    private static byte[] glyphOffsetY;
    /**
     * Accent type for each entry of sourceChars, at the same index; 0 means no accent is drawn.
     */
    private static byte[] charFlags;
    private static Image[] glyphImages;
    /**
     * sourceChars and targetChars are parallel: the character at index j of sourceChars is drawn
     * as the base character at index j of targetChars.
     */
    private static String sourceChars;
    private static String targetChars;
    /**
     * Per font string of the non-letter characters in the strip, in cell order after the letters.
     */
    private static String[] extraCharSets;
    /**
     * Per font flag from tag 7, true when its byte is nonzero.
     */
    private static boolean[] outlined;
    /**
     * Per font flag from tag 0; when set, text is upper-cased and the strip holds one alphabet
     * before the extra characters.
     */
    private static boolean[] upperCase;
    /**
     * Per font gap in pixels, added after each glyph and after each space.
     */
    public static byte[] spacing;
    /**
     * Extra gap added only after spaces, on top of spacing.
     */
    public static byte letterSpacing;
    /**
     * Bytes from tag 3; like mode, this is shared by all fonts, so the last such tag read wins.
     */
    public static byte[] altData;

    /**
     * Target for all drawing; it must be set before drawString or drawChars, and they leave its
     * clip set to the last glyph or accent they drew.
     */
    public static Graphics graphics;

    /**
     * The stream holds sourceChars, then targetChars, then a short count followed by that many
     * accent-type bytes, then one short that is read and dropped, then a short font count. Each
     * font follows as a length-prefixed image, its extra characters and a short count of tagged
     * settings.
     */
    public static final void load(final DataInputStream dataInputStream) throws IOException
    {
        BitmapFont.sourceChars = dataInputStream.readUTF();
        BitmapFont.targetChars = dataInputStream.readUTF();
        BitmapFont.charFlags = new byte[dataInputStream.readShort()];
        dataInputStream.readFully(BitmapFont.charFlags, 0, BitmapFont.charFlags.length);
        dataInputStream.readShort();
        final int fontCount = dataInputStream.readShort();
        BitmapFont.glyphImages = new Image[fontCount];
        BitmapFont.extraCharSets = new String[fontCount];
        BitmapFont.glyphHeights = new byte[fontCount];
        BitmapFont.fixedWidths = new byte[fontCount];
        BitmapFont.glyphOffsetX = new byte[fontCount];
        BitmapFont.glyphOffsetY = new byte[fontCount];
        BitmapFont.upperCase = new boolean[fontCount];
        BitmapFont.outlined = new boolean[fontCount];
        BitmapFont.glyphWidths = new byte[fontCount][];
        BitmapFont.spacing = new byte[fontCount];
        for (int i = 0; i < fontCount; ++i)
        {
            // The image bytes are prefixed by a signed short length, so one strip holds at most
            // 32767 bytes.
            final byte[] imageData = new byte[dataInputStream.readShort()];
            dataInputStream.readFully(imageData);
            BitmapFont.glyphImages[i] = Image.createImage(imageData, 0, imageData.length);
            try
            {
                Thread.sleep(50L);
            }
            catch (InterruptedException ex) {}
            BitmapFont.extraCharSets[i] = dataInputStream.readUTF();
            // This extra-character count feeds the fixed-width divisor below.
            final int length = BitmapFont.extraCharSets[i].length();
            BitmapFont.glyphHeights[i] = (byte)BitmapFont.glyphImages[i].getHeight();
            // These are defaults for this font before its tags are read; the offsets and outlined
            // keep the zero and false of a new array.
            BitmapFont.upperCase[i] = false;
            BitmapFont.glyphWidths[i] = null;
            BitmapFont.spacing[i] = 0;
            final int tagCount = dataInputStream.readShort();
            int remaining = tagCount;
            // Each tagged setting is a one-byte tag followed by its value.
            while (--remaining >= 0)
            {
                switch (dataInputStream.readByte()) {
                    case (byte) 0: {
                        BitmapFont.upperCase[i] = dataInputStream.readBoolean();
                        break;
                    }
                    case (byte) 1: {
                        BitmapFont.glyphWidths[i] = new byte[dataInputStream.readShort()];
                        dataInputStream.readFully(BitmapFont.glyphWidths[i]);
                        break;
                    }
                    case (byte) 2: {
                        BitmapFont.spacing[i] = dataInputStream.readByte();
                        break;
                    }
                    case (byte) 3: {
                        BitmapFont.altData = new byte[dataInputStream.readShort()];
                        dataInputStream.readFully(BitmapFont.altData);
                        break;
                    }
                    case (byte) 4: {
                        BitmapFont.mode = dataInputStream.readByte();
                        break;
                    }
                    case (byte) 5: {
                        BitmapFont.glyphOffsetX[i] = dataInputStream.readByte();
                        break;
                    }
                    case (byte) 6: {
                        BitmapFont.glyphOffsetY[i] = dataInputStream.readByte();
                        break;
                    }
                    case (byte) 7: {
                        BitmapFont.outlined[i] = (dataInputStream.readByte() != 0);
                        break;
                    }
                }
            }
            // A width table always wins: when tag 1 is present the font is variable width and
            // marked -1, whatever tag 0 said.
            if (BitmapFont.glyphWidths[i] != null)
            {
                BitmapFont.fixedWidths[i] = -1;
            }
            else if (BitmapFont.upperCase[i])
            {
                // The fixed width is the strip width divided by 25 plus the extra count; for
                // example, a 420-pixel strip with 3 extras gives 420 / 28 = 15, and integer
                // division drops any remainder.
                BitmapFont.fixedWidths[i] = (byte)(BitmapFont.glyphImages[i].getWidth() / (25 + length));
            }
            else
            {
                // Mixed-case fonts divide by 50 plus the extra count; for example, 780 pixels with
                // 10 extras gives 780 / 60 = 13.
                BitmapFont.fixedWidths[i] = (byte)(BitmapFont.glyphImages[i].getWidth() / (50 + length));
            }
        }
    }

    /**
     * Draws s with its anchor point at (x, y); it does nothing when no fonts are loaded or when
     * font is past the last loaded one.
     */
    public static final void drawString(final int font, final String s, int x, int y, final int anchor)
    {
        if (BitmapFont.glyphImages != null && font < BitmapFont.glyphImages.length)
        {
            final boolean upper = BitmapFont.upperCase[font];
            // The anchor bits match the MIDP Graphics constants. RIGHT (8) shifts left by the full
            // string width and HCENTER (1) by half, so a 40-pixel centred string at x = 100 starts
            // at 80; otherwise x is the left edge.
            if ((anchor & 8) != 0)
            {
                x -= stringWidth(font, s);
            }
            else if ((anchor & 1) != 0)
            {
                x -= stringWidth(font, s) >> 1;
            }
            // BOTTOM (0x20) lifts the text by the font height and VCENTER (2) by half of it;
            // otherwise y is the top.
            if ((anchor & 0x20) != 0)
            {
                y -= BitmapFont.glyphHeights[font];
            }
            else if ((anchor & 2) != 0)
            {
                y -= BitmapFont.glyphHeights[font] >> 1;
            }
            int accentLift = 0;
            // The start width is the fixed width, or the first cell's width for variable fonts. It
            // is computed once, so spaces stay half this value even after glyphWidth is reused for
            // each glyph.
            byte glyphWidth = BitmapFont.fixedWidths[font] != -1 ? BitmapFont.fixedWidths[font] : BitmapFont.glyphWidths[font][0];
            final int spaceWidth = glyphWidth >> 1;
            final byte height = BitmapFont.glyphHeights[font];
            // glyphIndex is declared outside the loop, so a character that matches no letter,
            // space or extra character reuses the previous character's cell, or cell 0 for the
            // first character.
            int glyphIndex = 0;
            final byte gap = BitmapFont.spacing[font];
            final int length = s.length();
            // This is the number of width entries, 0 for fixed-width fonts where the table is not
            // used.
            final int widthCount = BitmapFont.fixedWidths[font] != -1 ? 0 : BitmapFont.glyphWidths[font].length;
            for (int i = 0; i < length; ++i)
            {
                char ch = s.charAt(i);
                if (upper && ch != '\u00df')
                {
                    ch = Character.toUpperCase(s.charAt(i));
                }
                boolean lowerCase = false;
                byte accent = 0;
                // Characters beyond 'z' map to a base letter plus an accent type
                if (ch > 'z')
                {
                    final int sourceLength = BitmapFont.sourceChars.length();
                    for (int j = 0; j < sourceLength; ++j)
                    {
                        if (BitmapFont.sourceChars.charAt(j) == ch)
                        {
                            ch = BitmapFont.targetChars.charAt(j);
                            accent = BitmapFont.charFlags[j];
                            if (upper && ch != '\u00df')
                            {
                                ch = Character.toUpperCase(ch);
                            }
                            break;
                        }
                    }
                }
                // In strip order, 'A' to 'Z' are cells 0 to 25 and 'a' to 'z' follow as cells 26
                // to 51; the lower-case cells are reached only when the font is not upper-cased.
                if (ch >= 'A' && ch <= 'Z')
                {
                    glyphIndex = ch - 'A';
                }
                else if (ch >= 'a' && ch <= 'z')
                {
                    lowerCase = true;
                    glyphIndex = ch - 'a' + 25 + 1;
                }
                else
                {
                    if (ch == ' ')
                    {
                        // A space draws nothing and only advances the pen.
                        x += spaceWidth + gap + BitmapFont.letterSpacing;
                        continue;
                    }
                    final int extraLength = BitmapFont.extraCharSets[font].length();
                    for (int j = 0; j < extraLength; ++j)
                    {
                        // In upper-cased fonts, extras are compared upper-cased (ß is matched as
                        // is) and start at cell 26, right after the single alphabet; otherwise
                        // they start at cell 52.
                        if (upper)
                        {
                            if (Character.toUpperCase(BitmapFont.extraCharSets[font].charAt(j)) == ch
                                    || ch == '\u00df' && BitmapFont.extraCharSets[font].charAt(j) == ch)
                            {
                                glyphIndex = j + 50 - 25 + 1;
                                break;
                            }
                        }
                        else if (BitmapFont.extraCharSets[font].charAt(j) == ch)
                        {
                            glyphIndex = j + 50 + 2;
                            break;
                        }
                    }
                }
                int sourceX;
                if (BitmapFont.fixedWidths[font] == -1)
                {
                    // For variable widths, the cell's left edge is the sum of the widths before
                    // it; widths {5, 6, 7} and index 2 give sourceX 11 and width 7. An index at or
                    // past the table's end skips the sum and draws cell 0.
                    int k = 0;
                    sourceX = 0;
                    for (; glyphIndex > k && glyphIndex < widthCount; ++k)
                    {
                        sourceX += BitmapFont.glyphWidths[font][k];
                    }
                    glyphWidth = BitmapFont.glyphWidths[font][k];
                }
                else
                {
                    // For fixed widths the cells are evenly spaced, so cell 3 of a 13-pixel font
                    // starts at 39.
                    sourceX = glyphIndex * glyphWidth;
                }
                // Clipping to one cell and drawing the whole strip shifted left by sourceX shows
                // only that cell at the pen; 20 is TOP | LEFT.
                BitmapFont.graphics.setClip(x, y, glyphWidth, height);
                BitmapFont.graphics.drawImage(BitmapFont.glyphImages[font], x - sourceX, y, 20);
                if (accent > 0)
                {
                    // Accent glyphs are stored at the end of the strip
                    int accentX = glyphWidth >> 1;
                    // The last four cells of the strip hold accents. Types 1 to 3 use the fourth
                    // cell from the end, 4 and 5 the third, 6 and 7 the second, and 8 and above
                    // the last.
                    int fromEnd = 4;
                    if (accent == 4 || accent == 5)
                    {
                        fromEnd = 3;
                    }
                    else if (accent == 6 || accent == 7)
                    {
                        fromEnd = 2;
                    }
                    else if (accent > 7)
                    {
                        fromEnd = 1;
                    }
                    byte accentWidth;
                    int accentSource;
                    // For variable widths, the accent cell starts at the strip width minus the
                    // widths of that cell and every cell after it.
                    if (BitmapFont.fixedWidths[font] == -1)
                    {
                        accentWidth = BitmapFont.glyphWidths[font][widthCount - fromEnd];
                        accentSource = BitmapFont.glyphImages[font].getWidth();
                        for (; fromEnd > 0; --fromEnd)
                        {
                            accentSource -= BitmapFont.glyphWidths[font][widthCount - fromEnd];
                        }
                    }
                    else
                    {
                        accentWidth = glyphWidth;
                        // For example, a 780-pixel fixed strip of 13-pixel cells puts the
                        // fourth-from-end cell at 780 - 52 = 728.
                        accentSource = BitmapFont.glyphImages[font].getWidth() - accentWidth * fromEnd;
                    }
                    // Each accent cell holds two marks, one in each half of its height. The clip
                    // below always shows half a cell, so the odd types 3, 5, 7 and 9 lift the
                    // image by half the height to show the lower half instead.
                    if (accent == 3 || accent == 5 || accent == 7 || accent == 9)
                    {
                        accentLift = height >> 1;
                    }
                    // Type 2 moves the accent right by half its cell width.
                    if (accent == 2)
                    {
                        accentX += accentWidth >> 1;
                    }
                    final int shiftedX = accentX + BitmapFont.glyphOffsetX[font];
                    int accentY = 0;
                    // The tag 6 offset applies only to lower-case letters or upper-cased fonts;
                    // the added 1 moves the accent one more pixel down.
                    if (lowerCase || upper)
                    {
                        accentY = BitmapFont.glyphOffsetY[font];
                    }
                    // The horizontal shift is a quarter of half the glyph width plus any tag 5
                    // offset; a 12-pixel glyph with no offset gives 6 >> 2 = 1.
                    final int offsetX = shiftedX >> 2;
                    ++accentY;
                    // The clip is a half-height band whose bottom edge is y + accentY, so the
                    // accent shows above the base glyph's top.
                    BitmapFont.graphics.setClip(x + offsetX, y + accentY - (height >> 1), accentWidth, height >> 1);
                    BitmapFont.graphics.drawImage(BitmapFont.glyphImages[font], x + offsetX - accentSource, y + accentY - accentLift - (height >> 1), 20);
                    // accentLift is declared outside the loop, so it is reset here; without the
                    // reset, a later even-type accent would show the lower half.
                    accentLift = 0;
                }
                // The pen advances by the cell width plus the font gap; letterSpacing applies only
                // to spaces.
                x += glyphWidth + gap;
            }
        }
    }

    /**
     * Draws the first count entries of chars with (x, y) as the top-left corner and no anchor
     * handling; count must not exceed chars.length.
     */
    public static final void drawChars(final int font, final char[] chars, final int count, int x, final int y)
    {
        if (BitmapFont.glyphImages != null && font < BitmapFont.glyphImages.length)
        {
            final boolean upper = BitmapFont.upperCase[font];
            int accentLift = 0;
            byte glyphWidth = BitmapFont.fixedWidths[font] != -1 ? BitmapFont.fixedWidths[font] : BitmapFont.glyphWidths[font][0];
            final int spaceWidth = glyphWidth >> 1;
            final byte height = BitmapFont.glyphHeights[font];
            int glyphIndex = 0;
            final byte gap = BitmapFont.spacing[font];
            final int widthCount = BitmapFont.fixedWidths[font] != -1 ? 0 : BitmapFont.glyphWidths[font].length;
            // First glyph index of the extra characters in the strip
            int extraBase = 52;
            // Unlike drawString, this matches extras exactly without upper-casing them, and their
            // first cell is fixed here by the font's case mode.
            if (upper)
            {
                extraBase = 26;
            }
            for (int i = 0; i < count; ++i)
            {
                char ch;
                if (upper)
                {
                    ch = Character.toUpperCase(chars[i]);
                }
                else
                {
                    ch = chars[i];
                }
                boolean lowerCase = false;
                byte accent = 0;
                if (ch > 'z')
                {
                    final int sourceLength = BitmapFont.sourceChars.length();
                    for (int j = 0; j < sourceLength; ++j)
                    {
                        if (BitmapFont.sourceChars.charAt(j) == ch)
                        {
                            ch = BitmapFont.targetChars.charAt(j);
                            accent = BitmapFont.charFlags[j];
                            if (upper)
                            {
                                ch = Character.toUpperCase(ch);
                            }
                            break;
                        }
                    }
                }
                if (ch >= 'A' && ch <= 'Z')
                {
                    glyphIndex = ch - 'A';
                    if (upper)
                    {
                        lowerCase = true;
                    }
                }
                else if (ch < 'a' || ch > 'z')
                {
                    if (ch == ' ')
                    {
                        x += spaceWidth + gap + BitmapFont.letterSpacing;
                        continue;
                    }
                    final int extraLength = BitmapFont.extraCharSets[font].length();
                    for (int j = 0; j < extraLength; ++j)
                    {
                        if (BitmapFont.extraCharSets[font].charAt(j) == ch)
                        {
                            glyphIndex = j + extraBase;
                            break;
                        }
                    }
                }
                else
                {
                    lowerCase = true;
                    glyphIndex = ch - 'a' + 25 + 1;
                }
                // Cell lookup, drawing and accent placement from here on work as in drawString.
                int sourceX;
                if (BitmapFont.fixedWidths[font] == -1)
                {
                    int k = 0;
                    sourceX = 0;
                    for (; glyphIndex > k && glyphIndex < widthCount; ++k)
                    {
                        sourceX += BitmapFont.glyphWidths[font][k];
                    }
                    glyphWidth = BitmapFont.glyphWidths[font][k];
                }
                else
                {
                    sourceX = glyphIndex * glyphWidth;
                }
                BitmapFont.graphics.setClip(x, y, glyphWidth, height);
                BitmapFont.graphics.drawImage(BitmapFont.glyphImages[font], x - sourceX, y, 20);
                if (accent > 0)
                {
                    // Accent glyphs are stored at the end of the strip
                    int accentX = glyphWidth >> 1;
                    int fromEnd = 4;
                    if (accent == 4 || accent == 5)
                    {
                        fromEnd = 3;
                    }
                    else if (accent == 6 || accent == 7)
                    {
                        fromEnd = 2;
                    }
                    else if (accent > 7)
                    {
                        fromEnd = 1;
                    }
                    byte accentWidth;
                    int accentSource;
                    if (BitmapFont.fixedWidths[font] == -1)
                    {
                        accentWidth = BitmapFont.glyphWidths[font][widthCount - fromEnd];
                        accentSource = BitmapFont.glyphImages[font].getWidth();
                        for (; fromEnd > 0; --fromEnd)
                        {
                            accentSource -= BitmapFont.glyphWidths[font][widthCount - fromEnd];
                        }
                    }
                    else
                    {
                        accentWidth = glyphWidth;
                        accentSource = BitmapFont.glyphImages[font].getWidth() - accentWidth * fromEnd;
                    }
                    if (accent == 3 || accent == 5 || accent == 7 || accent == 9)
                    {
                        accentLift = height >> 1;
                    }
                    if (accent == 2)
                    {
                        accentX += accentWidth >> 1;
                    }
                    final int shiftedX = accentX + BitmapFont.glyphOffsetX[font];
                    int accentY = 0;
                    if (lowerCase || upper)
                    {
                        accentY = BitmapFont.glyphOffsetY[font];
                    }
                    final int offsetX = shiftedX >> 2;
                    ++accentY;
                    BitmapFont.graphics.setClip(x + offsetX, y + accentY - (height >> 1), accentWidth, height >> 1);
                    BitmapFont.graphics.drawImage(BitmapFont.glyphImages[font], x + offsetX - accentSource, y + accentY - accentLift - (height >> 1), 20);
                    accentLift = 0;
                }
                x += glyphWidth + gap;
            }
        }
    }

    /**
     * Sums charWidth over every character; with no fonts loaded each character adds -1, so the
     * result is minus the length.
     */
    public static final int stringWidth(final int font, final String s)
    {
        int width = 0;
        final int length = s.length();
        for (int i = 0; i < length; ++i)
        {
            width += charWidth(font, s.charAt(i));
        }
        return width;
    }

    /**
     * Returns -1 when no fonts are loaded or font is past the last one. Fixed-width fonts report
     * the fixed width for every character, space included, without the gap.
     */
    public static final int charWidth(final int font, final char c)
    {
        if (BitmapFont.glyphImages == null || font >= BitmapFont.glyphImages.length)
        {
            return -1;
        }
        final boolean upper = BitmapFont.upperCase[font];
        if (BitmapFont.fixedWidths[font] == -1)
        {
            char ch = c;
            // An accented character is measured as its base letter; the accent adds no width.
            if (ch > 'z')
            {
                for (int length = BitmapFont.sourceChars.length(), i = 0; i < length; ++i)
                {
                    if (BitmapFont.sourceChars.charAt(i) == ch)
                    {
                        ch = BitmapFont.targetChars.charAt(i);
                        break;
                    }
                }
            }
            int index = 0;
            if (ch >= 'A' && ch <= 'Z')
            {
                index = ch - 'A';
            }
            else if (ch >= 'a' && ch <= 'z')
            {
                index = ch - 'a' + 25 + 1;
                // In upper-cased fonts a lower-case letter maps back 26 cells to its capital; for
                // example, 'b' gives 27 - 26 = 1.
                if (upper)
                {
                    index -= 26;
                }
            }
            else
            {
                if (ch == ' ')
                {
                    // A space measures half the first cell's width plus both gaps, matching the
                    // advance in drawString.
                    return (BitmapFont.glyphWidths[font][0] >> 1) + BitmapFont.spacing[font] + BitmapFont.letterSpacing;
                }
                // Extras use the same cell numbers as drawString but match exactly; an unmatched
                // character measures as cell 0.
                for (int length2 = BitmapFont.extraCharSets[font].length(), j = 0; j < length2; ++j)
                {
                    if (BitmapFont.extraCharSets[font].charAt(j) == ch)
                    {
                        if (upper)
                        {
                            index = j + 50 - 25 + 1;
                            break;
                        }
                        index = j + 50 + 2;
                        break;
                    }
                }
            }
            // The result is the glyph width plus the font gap, the same advance drawString uses.
            return BitmapFont.glyphWidths[font][index] + BitmapFont.spacing[font];
        }
        return BitmapFont.fixedWidths[font];
    }

    /**
     * The line pitch is the glyph height plus a quarter of it, so 16 gives 16 + 4 = 20; -1 when
     * the font is not loaded.
     */
    public static final int lineHeight(final int font)
    {
        if (BitmapFont.glyphImages == null || font >= BitmapFont.glyphImages.length)
        {
            return -1;
        }
        return BitmapFont.glyphHeights[font] + (BitmapFont.glyphHeights[font] >> 2);
    }

    /**
     * Returns the lines of text, broken to fit maxWidth, as an array in order.
     */
    public static final String[] wrapText(final String text, final int maxWidth, final int font)
    {
        final Vector vector = new Vector();
        splitLines(vector, text, maxWidth, font);
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * Appends to vector the lines of text no wider than maxWidth, breaking at spaces where
     * possible and inside a word when one word alone is too wide. end steps from space to space
     * while cut trails at the previous stop, so an overlong candidate line is cut back to the last
     * space that fit.
     */
    public static final void splitLines(final Vector vector, final String text, final int maxWidth, final int font)
    {
        // Text that already fits is added whole as a single line.
        if (stringWidth(font, text) > maxWidth)
        {
            // Trace with every character 10 pixels wide, maxWidth 55 and the text "ab cd ef". end
            // steps to 2 and then 5 while "ab cd" measures 50. At end 8 the line measures 80, so
            // cut shrinks from 8 to 5, the space there ends the line "ab cd", and start moves to
            // 6. Then "ef" measures 20 and is added as the last line.
            int start = 0;
            int end = 1;
            int cut = 1;
            while (start < end)
            {
                if (stringWidth(font, text.substring(start, end)) >= maxWidth)
                {
                    // cut shrinks one character at a time until start..cut is narrower than
                    // maxWidth; this splits a single word too wide for a line. It relies on
                    // maxWidth being positive, so that an empty piece ends the loop.
                    while (stringWidth(font, text.substring(start, cut)) >= maxWidth)
                    {
                        --cut;
                    }
                    // With no space after cut, the break falls just after the previous space, but
                    // only if that space is more than one character past start. A cut on the space
                    // before the last word breaks at that space.
                    if (text.charAt(cut) != ' ' && text.indexOf(' ', cut + 1) == -1)
                    {
                        // Last word: break at the previous space if there is one
                        int back = cut;
                        // Walks back to the nearest space after start, stopping at start if there
                        // is none.
                        while (back > start)
                        {
                            --back;
                            if (text.charAt(back) == ' ')
                            {
                                break;
                            }
                        }
                        // Breaking after that space keeps the whole last word for the next line;
                        // with no usable space the break stays at cut.
                        if (back > start + 1)
                        {
                            cut = back + 1;
                        }
                        vector.addElement(text.substring(start, cut));
                        start = cut;
                    }
                    else
                    {
                        vector.addElement(text.substring(start, cut));
                        // A space at the break is skipped so that the next line does not begin
                        // with it; a break inside a word keeps its letter for the next line.
                        start = text.charAt(cut) == ' ' ? cut + 1 : cut;
                    }
                }
                else if (end == text.length())
                {
                    // The remaining candidate reaches the end of text and fits, so it becomes the
                    // last line.
                    vector.addElement(text.substring(start, end));
                    return;
                }
                // Moves to the next candidate: cut takes the old end, and end jumps to the next
                // space after it; with no further space, both jump to the text's end.
                cut = end;
                if ((end = text.indexOf(' ', end + 1)) == -1)
                {
                    cut = (end = text.length());
                }
            }
            return;
        }
        vector.addElement(text);
    }
}
