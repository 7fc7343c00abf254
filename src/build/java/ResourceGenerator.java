/*
 * Builds every binary resource the game loads and writes each as a file in the directory named by
 * the first argument. main sets the shared dir once, then runs the four writers in turn. Each
 * writer builds its bytes in memory through a DataOutputStream over a ByteArrayOutputStream and
 * hands them to save, which writes one file. Lists and nested arrays go out as big-endian,
 * length-prefixed blocks, so a reader must take fields in exactly the order they are written here.
 * Every picture, including the font strips, comes from png as a one-colour palette image.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resource files into the directory given as the only argument (the Maven build
 * runs it before packaging): the language list, the texts of each language, the key table, fonts
 * and layout tables in /l0, the sound table in /sn, and blank placeholder pictures, each one flat
 * colour. The formats are those that GameCanvas, BitmapFont, ResourceUtil and SoundPlayer read.
 */
public final class ResourceGenerator {

    /**
     * Index i here selects row i of LABELS, UI_TEXTS, INFO_LINES, HELP_PAGES and COLLECTION and
     * names the file text__<code>.txt. A new language therefore needs a row at the same index in
     * every one of those arrays, or writeLanguages runs past the end of one of them.
     */
    private static final String[] LANGUAGES = {"en", "es"};

    /**
     * Readers find labels by position, so both rows keep the same order and length (28), and the
     * empty strings hold their slots. MainMenuTest reads index 0 as the language's own name and
     * index 24 as the word that starts the version line.
     */
    private static final String[][] LABELS = {
        {"English", "Exit", "Menu", "Options", "Play", "", "Help", "About", "Language", "Done", "",
            "Back", "Select", "", "Resume", "Sound", "", "On", "Off", "Yes", "No", "", "Quit",
            "Language", "Version", "Delete", "Normal", "Fast"},
        {"Español", "Salir", "Menú", "Opciones", "Jugar", "", "Ayuda", "Acerca de", "Idioma",
            "Listo", "", "Volver", "Elegir", "", "Seguir", "Sonido", "", "Sí", "No", "Sí", "No",
            "", "Salir", "Idioma", "Versión", "Borrar", "Normal", "Rápido"},
    };

    /**
     * Written as the second list of each text file; matched by index like LABELS, with 20 entries
     * per row. MainMenuTest expects index 12 to be the word for the pet's name.
     */
    private static final String[][] UI_TEXTS = {
        {"Collection", "Records", "Classic look", "Skip nights", "New pet", "Meal", "Snack", "On",
            "Off", "Hungry", "Happy", "Discipline", "Name", "days", "g", "to", "Press a key",
            "No records yet.", "Your pet will be lost. Start a new one?",
            "Fast makes game time run quicker."},
        {"Colección", "Registros", "Aspecto clásico", "Saltar noches", "Nueva mascota", "Comida",
            "Golosina", "Sí", "No", "Hambre", "Alegría", "Disciplina", "Nombre", "días", "g",
            "a",
            "Pulsa una tecla", "Aún no hay registros.",
            "Perderás tu mascota. ¿Empezar otra?", "Rápido hace correr antes el tiempo."},
    };

    /**
     * The version line that MainMenuTest finds at the end of GameCanvas.infoLines is not stored
     * here, so it is added after these lines are read.
     */
    private static final String[][] INFO_LINES = {
        {"Egg", "A virtual pet for your phone.",
            "Hatch it, feed it, play with it, keep it clean and healthy, and it grows through"
                + " many life stages. When it is gone, it is remembered in the records.",
            "Keys 1, 2 and 3 are the pet's three buttons. The arrows, fire and the two soft keys"
                + " drive the menus.",
            "Pictures and sounds are placeholders."},
        {"Egg", "Una mascota virtual para tu teléfono.",
            "Hazla nacer, dale de comer, juega con ella, mantenla limpia y sana, y crecerá por"
                + " muchas etapas. Cuando ya no esté, se recordará en los registros.",
            "Las teclas 1, 2 y 3 son los tres botones de la mascota. Las flechas, el botón"
                + " central y las dos teclas de función manejan los menús.",
            "Las imágenes y los sonidos son provisionales."},
    };

    /**
     * Per language, a list of pages, each a list of paragraphs, written by writeMatrix as a page
     * count and then one string list per page. On page two the lines mostly come in pairs, a
     * subject and then a hint, with the call line alone at the end.
     */
    private static final String[][][] HELP_PAGES = {
        {
            {"Your pet hatches from an egg and grows in game time. Look after it every day.",
                "Keys 1, 2 and 3 are the buttons under the screen: 1 picks an icon, 2 uses it"
                    + " and 3 cancels.",
                "When the call icon lights up, your pet needs something. Check its status.",
                "Left and right turn the pages of this help."},
            {"Feed: a meal fills the hunger hearts, a snack makes your pet happy.",
                "Too many snacks make it fat.",
                "Light: turn the light off when your pet sleeps.",
                "A light left on spoils its rest.",
                "Play: one of three games. Win to cheer your pet up.",
                "Every game burns a little weight.",
                "Medicine: cure your pet when it is sick.",
                "Some illnesses need more than one dose.",
                "Theme: change the colours of the screen.",
                "There are six themes.",
                "Toilet: flush away the droppings.",
                "A dirty home makes your pet ill.",
                "Status: age, weight, hunger, happiness, discipline and name.",
                "Press 2 to step through them.",
                "Discipline: scold your pet when it misbehaves.",
                "Scolding it for nothing does no good.",
                "Collection: the characters your pets have grown into.",
                "New ones unlock as they appear.",
                "Call: this icon lights up when your pet needs you."},
        },
        {
            {"Tu mascota nace de un huevo y crece con el tiempo del juego. Cuídala cada día.",
                "Las teclas 1, 2 y 3 son los botones bajo la pantalla: 1 elige un icono, 2 lo"
                    + " usa y 3 cancela.",
                "Cuando se enciende el icono de aviso, tu mascota necesita algo. Mira su estado.",
                "Izquierda y derecha pasan las páginas de esta ayuda."},
            {"Comer: la comida llena los corazones de hambre, la golosina la alegra.",
                "Demasiadas golosinas la engordan.",
                "Luz: apaga la luz cuando tu mascota duerma.",
                "Una luz encendida le quita el descanso.",
                "Jugar: uno de tres juegos. Gana para animarla.",
                "Cada juego le quita un poco de peso.",
                "Medicina: cúrala cuando esté enferma.",
                "Algunas enfermedades necesitan más de una dosis.",
                "Tema: cambia los colores de la pantalla.",
                "Hay seis temas.",
                "Baño: limpia los excrementos.",
                "Una casa sucia la enferma.",
                "Estado: edad, peso, hambre, alegría, disciplina y nombre.",
                "Pulsa 2 para pasar de uno a otro.",
                "Disciplina: riñe a tu mascota cuando se porte mal.",
                "Reñirla sin motivo no sirve de nada.",
                "Colección: los personajes en que se han convertido tus mascotas.",
                "Los nuevos se desbloquean al aparecer.",
                "Aviso: este icono se enciende cuando tu mascota te necesita."},
        },
    };

    /**
     * Per language, one {name, description} row per character, 11 rows, written by writeMatrix.
     * The first description is long enough that MainMenuTest sees it spill onto a second page.
     */
    private static final String[][][] COLLECTION = {
        {
            {"Pip", "A tiny newborn. It gets hungry and sleepy every hour, cries often and naps"
                + " through most of the day. Keep its hearts full, clean up after it and turn the"
                + " light off at bedtime, and it grows up strong and calm. Left alone it soon"
                + " falls ill."},
            {"Bean", "A curious toddler that loves snacks a little too much."},
            {"Sprout", "A well raised child, polite and cheerful."},
            {"Nib", "A child that was often left alone. It sulks."},
            {"Puff", "A lively youngster that wants to play all day."},
            {"Moss", "A calm adult that grew up with care."},
            {"Tuft", "A busy adult that never sits still."},
            {"Bramble", "A grumpy adult that was scolded too little."},
            {"Wisp", "A shy adult that hides from strangers."},
            {"Rook", "A restless adult that wanders far."},
            {"Sage", "A wise old pet, the best a keeper can raise."},
        },
        {
            {"Pip", "Un recién nacido diminuto. Tiene hambre y sueño cada hora, llora a menudo y"
                + " duerme casi todo el día. Llena sus corazones, limpia lo que ensucie y apaga"
                + " la luz al acostarse, y crecerá fuerte y tranquilo. Si lo dejas solo, pronto"
                + " enferma."},
            {"Bean", "Un pequeño curioso al que le gustan demasiado las golosinas."},
            {"Sprout", "Un niño bien criado, educado y alegre."},
            {"Nib", "Un niño que pasó mucho tiempo solo. Está enfurruñado."},
            {"Puff", "Un joven lleno de energía que quiere jugar todo el día."},
            {"Moss", "Un adulto tranquilo que creció bien cuidado."},
            {"Tuft", "Un adulto atareado que nunca se está quieto."},
            {"Bramble", "Un adulto gruñón al que se riñó demasiado poco."},
            {"Wisp", "Un adulto tímido que se esconde de los extraños."},
            {"Rook", "Un adulto inquieto que se va lejos."},
            {"Sage", "Una mascota vieja y sabia, lo mejor que se puede criar."},
        },
    };

    /** The characters after the letters in every font strip: digits and punctuation. */
    private static final String FONT_EXTRAS = "0123456789.,:;!?'-()/%+¿¡";
    /** Glyph width and height of fonts 0 to 5, and the flat colour of each strip. */
    private static final int[][] FONTS = {
        {5, 9, 0x202020}, {5, 9, 0xc00000}, {5, 9, 0x202020},
        {6, 11, 0x202020}, {5, 9, 0x202020}, {6, 11, 0x202020},
    };

    /** One colour per theme for bg.png and button0.png, the order of GameCanvas.themeColors. */
    private static final int[] BACKGROUND_PALETTES = {
        0x8cc4ff, 0xf0a8cc, 0xfff0a0, 0xe0c0f8, 0xf8f8f8, 0xc8f8c0,
    };
    /**
     * Same order and count (six) as BACKGROUND_PALETTES; both lists go into /l0 by writePalettes,
     * and only entry 0 is baked into button0.png.
     */
    private static final int[] BUTTON_PALETTES = {
        0x1050a0, 0x902060, 0xa08010, 0x703090, 0x808080, 0x307030,
    };

    /**
     * Set only in main and read by save, so nothing may call save before main has run.
     */
    private static File dir;

    /**
     * args[0] is required; without it main throws before writing anything. The four writers
     * produce separate files and do not depend on each other's output.
     */
    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        // The result of mkdirs is ignored; if the directory cannot be made, the first save throws
        // instead.
        dir.mkdirs();
        writeLanguages();
        writeLayout();
        writeSounds();
        writePictures();
    }

    /**
     * The lang file holds only the code list. Each text file holds five blocks in a fixed order:
     * labels, UI texts and info lines as string lists, then help pages and the collection as
     * matrices.
     */
    private static void writeLanguages() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeStrings(out, LANGUAGES);
        save("lang", bytes.toByteArray());
        for (int i = 0; i < LANGUAGES.length; i++) {
            // A fresh stream per language keeps the previous language's blocks out of the next
            // file.
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            writeStrings(out, LABELS[i]);
            writeStrings(out, UI_TEXTS[i]);
            writeStrings(out, INFO_LINES[i]);
            writeMatrix(out, HELP_PAGES[i]);
            writeMatrix(out, COLLECTION[i]);
            save("text__" + LANGUAGES[i] + ".txt", bytes.toByteArray());
        }
    }

    /**
     * A short count, then each string via writeUTF with its own two-byte length in modified UTF-8.
     * For {"en", "es"} that is 00 02, 00 02 'e' 'n', 00 02 'e' 's', ten bytes in all. A letter
     * such as ñ takes two bytes, and each string must encode to at most 65535 bytes or writeUTF
     * throws.
     */
    private static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
        out.writeShort(strings.length);
        for (String string : strings) {
            out.writeUTF(string);
        }
    }

    /**
     * A row count, then each row as writeStrings; unlike the arrays in /l0 there is no type byte
     * in front.
     */
    private static void writeMatrix(DataOutputStream out, String[][] matrix) throws IOException {
        out.writeShort(matrix.length);
        for (String[] strings : matrix) {
            writeStrings(out, strings);
        }
    }

    /** /l0: a skipped short, the key table, the fonts, then GameCanvas.readGameData's arrays. */
    private static void writeLayout() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        // MicroEmulator's default device: up -1, down -2, left -3, right -4, fire -5, left soft
        // -6, right soft -7, at the indexes GameCanvas.mapKeyCode reads.
        byte[] keys = new byte[15];
        // Slots not set here stay 0. The table is written raw with no length prefix, so the reader
        // must take exactly these 15 bytes.
        keys[7] = -1;
        keys[8] = -2;
        keys[9] = -3;
        keys[10] = -4;
        keys[3] = -5;
        keys[11] = -6;
        keys[12] = -7;
        out.write(keys);
        // The fonts sit between the key table and the typed arrays, in the same stream.
        writeFonts(out);
        // The last two numbers of pet match the 32 by 32 egg pictures, and those of button match
        // the 24 by 16 button0.png.
        short[] pet = {0, 0, 32, 32};
        short[] button = {0, 0, 24, 16};
        // cursorFrames and buttonFrames (button0.png), eggIcons (face00.png, face01.png)
        writeShorts(out, button);
        writeShorts(out, button);
        // Two blocks of 12 identical rows, whose last two numbers match the 48 by 48 face
        // pictures.
        writeShorts3(out, fill(2, 12, new short[] {0, 0, 48, 48}));
        // spriteRects (icon.png), stageData (the egg), stageRects (the dead pet), stageFrames
        short[][] sprites = new short[89][];
        // 89 identical entries, each sized like the 16 by 16 icon.png.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new short[] {0, 0, 16, 16};
        }
        writeShorts2(out, sprites);
        // stageData and stageRects are each two blocks of three pet rows.
        writeShorts3(out, fill(2, 3, pet));
        writeShorts3(out, fill(2, 3, pet));
        // Twelve stages, each two blocks of 23 pet rows.
        short[][][][] frames = new short[12][][][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = fill(2, 23, pet);
        }
        // No helper writes this depth, so the type byte 5, the stage count and each stage's
        // three-level body are written by hand as one four-level short array.
        out.writeByte(5);
        out.writeShort(frames.length);
        for (short[][][] stage : frames) {
            writeBody3(out, stage);
        }
        // stageMeta and stageOffsets, stageTiles, then the themes' palettes
        short[] centre = {104, 128, 104, 128, 104, 128};
        // Each row repeats the point x 104, y 128 three times, the same centre the pet takes in
        // tiles().
        writeShorts2(out, new short[][] {centre, centre});
        writeShorts2(out, new short[][] {centre, centre});
        // All 24 rows share the one array that tiles() returns, which is harmless because it is
        // only written, never changed.
        writeShorts3(out, fill(12, 2, tiles()));
        writePalettes(out, BACKGROUND_PALETTES);
        writePalettes(out, BUTTON_PALETTES);
        save("l0", bytes.toByteArray());
    }

    /**
     * One stage's positions: index 0 is the step of the pet's walk; odd indexes are x and even
     * ones y. The pet sits in the middle of the pet window, its extra sprites to its right, and it
     * walks between x 88 and 120.
     */
    private static short[] tiles() {
        // 77 entries: index 0 plus 38 x,y pairs in indexes 1 to 76.
        short[] tiles = new short[77];
        tiles[0] = 2;
        // i runs 1, 3, ... 75, so the last pass fills indexes 75 and 76.
        for (int i = 1; i < tiles.length; i += 2) {
            // The extra pairs start at i = 1 to 15, 41, 49, 51, 67, 73 and 75; every other pair
            // gets the centre 104, 128.
            boolean extra = i <= 16 || i == 41 || (i >= 49 && i <= 52) || i == 67 || i >= 73;
            tiles[i] = (short) (extra ? 140 : 104);
            tiles[i + 1] = (short) (extra ? 120 : 128);
        }
        // These x values overwrite pairs first set to the centre: for i = 17 the loop writes 104,
        // 128, and this line turns it into 88, 128.
        tiles[17] = 88;
        tiles[21] = 88;
        tiles[19] = 120;
        tiles[23] = 120;
        return tiles;
    }

    /**
     * Every row of every block is the same row array, not a copy: fill(2, 3, pet) yields six
     * references to pet, so changing pet afterwards would change all of them.
     */
    private static short[][][] fill(int count, int rows, short[] row) {
        short[][][] result = new short[count][rows][];
        for (short[][] rowsOfOne : result) {
            Arrays.fill(rowsOfOne, row);
        }
        return result;
    }

    // ResourceUtil.readTypedArray's type bytes: 1 byte[][], 2 short[], 3 short[][], 4 short[][][].
    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        // The type byte comes before the outermost level only; the nested bodies written by
        // writeBody2 and writeBody3 carry counts alone.
        out.writeByte(2);
        writeBody(out, values);
    }

    private static void writeShorts2(DataOutputStream out, short[][] values) throws IOException {
        out.writeByte(3);
        writeBody2(out, values);
    }

    private static void writeShorts3(DataOutputStream out, short[][][] values) throws IOException {
        out.writeByte(4);
        writeBody3(out, values);
    }

    /**
     * Writes a count, then two big-endian bytes per value. {0, 0, 24, 16} gives 00 04 00 00 00 00
     * 00 18 00 10, ten bytes, or eleven with the type byte from writeShorts.
     */
    private static void writeBody(DataOutputStream out, short[] values) throws IOException {
        out.writeShort(values.length);
        for (short value : values) {
            out.writeShort(value);
        }
    }

    /**
     * A row count, then each row as its own counted block, so rows may differ in length.
     */
    private static void writeBody2(DataOutputStream out, short[][] values) throws IOException {
        out.writeShort(values.length);
        for (short[] row : values) {
            writeBody(out, row);
        }
    }

    /**
     * A block count, then each block as writeBody2 would write it.
     */
    private static void writeBody3(DataOutputStream out, short[][][] values) throws IOException {
        out.writeShort(values.length);
        for (short[][] rows : values) {
            writeBody2(out, rows);
        }
    }

    /**
     * Written as type 1, a list of byte rows, where each palette is one three-byte row. 0x8cc4ff
     * becomes 00 03 8c c4 ff, so six themes take 1 + 2 + 6 * 5 = 33 bytes.
     */
    private static void writePalettes(DataOutputStream out, int[] colours) throws IOException {
        out.writeByte(1);
        out.writeShort(colours.length);
        for (int colour : colours) {
            out.writeShort(3);
            out.write(rgb(colour));
        }
    }

    /**
     * BitmapFont.load's layout: the accented letters and their base letters and accent types,
     * then each font as a fixed-width strip of 52 letters and the extra characters, with no tags.
     */
    private static void writeFonts(DataOutputStream out) throws IOException {
        // The accented letters and base letters pair by position, 14 of each, and the accent bytes
        // below follow the same order, one per letter.
        out.writeUTF("áéíóúüñÁÉÍÓÚÜÑ");
        out.writeUTF("aeiouunAEIOUUN");
        byte[] accents = {1, 1, 1, 1, 1, 8, 6, 1, 1, 1, 1, 1, 8, 6};
        out.writeShort(accents.length);
        out.write(accents);
        out.writeShort(0);
        out.writeShort(FONTS.length);
        for (int[] font : FONTS) {
            // The strip width is the glyph width times 52 letters plus the 25 characters of
            // FONT_EXTRAS, 77 glyphs in all. Font 0 is 5 * 77 = 385 pixels wide and 9 high; font 3
            // is 462 by 11.
            byte[] strip = png(font[0] * (52 + FONT_EXTRAS.length()), font[1], font[2]);
            // The PNG's byte length comes first so the reader can cut the strip out of the stream.
            out.writeShort(strip.length);
            out.write(strip);
            // Each strip is followed by its extra characters, so the reader learns which glyphs
            // come after the letters.
            out.writeUTF(FONT_EXTRAS);
            out.writeShort(0);
        }
    }

    /**
     * SoundPlayer.load's table: one entry for each sound index the game plays (3 to 14): type 1,
     * a short tune, one target index, and the trailing short.
     */
    private static void writeSounds() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count must match the loop below: indexes 3 to 14 make 12 entries.
        out.writeShort(12);
        for (int index = 3; index <= 14; index++) {
            // Each entry takes 1 + 2 + 2 + 2 + 1 + 2 = 10 bytes, so the whole file is 2 + 12 * 10
            // = 122 bytes.
            out.writeByte(1);
            out.writeShort(2);
            out.write(new byte[] {(byte) index, 0});
            out.writeShort(1);
            out.writeByte(index);
            out.writeShort(0);
        }
        save("sn", bytes.toByteArray());
    }

    private static void writePictures() throws IOException {
        save("br.png", png(120, 80, 0xf0c080));
        save("logo_center.png", png(100, 40, 0x4080c0));
        save("logo_pattern.png", png(16, 8, 0x80a0e0));
        save("title.png", png(176, 150, 0xffc8c0));
        save("logo.png", png(140, 28, 0xf8e0a0));
        save("icon.png", png(16, 16, 0x604020));
        save("menu_bg.png", png(16, 16, 0xfff8e8));
        save("face00.png", png(48, 48, 0xa06030));
        save("face01.png", png(48, 48, 0x3060a0));
        // Names are padded to two digits: stage 7 gives aegg07.png, stage 12 gives egg12.png. The
        // egg set uses 0x3060a0 and the aegg set 0xa06030, the two pet colours MainMenuTest tells
        // apart when the mode changes.
        for (int stage = 0; stage <= 12; stage++) {
            String number = (stage < 10 ? "0" : "") + stage;
            save("aegg" + number + ".png", png(32, 32, 0xa06030));
            save("egg" + number + ".png", png(32, 32, 0x3060a0));
        }
        // These two take the theme's palette: ResourceUtil.loadImage swaps it into the PLTE chunk.
        save("bg.png", png(176, 220, BACKGROUND_PALETTES[0]));
        // Only palette 0 is stored in these two files; the other themes' colours live in /l0.
        save("button0.png", png(24, 16, BUTTON_PALETTES[0]));
    }

    /** A PNG of one flat colour, stored as a palette image with a one-colour PLTE chunk. */
    private static byte[] png(int width, int height, int colour) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The fixed eight-byte PNG signature.
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerOut = new DataOutputStream(header);
        // IHDR width and height are four-byte big-endian integers, which DataOutputStream.writeInt
        // writes.
        headerOut.writeInt(width);
        headerOut.writeInt(height);
        // bit depth 8, colour type 3 (palette), default compression, filter and no interlace
        headerOut.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        // With a single palette entry, index 0 is the picture's only colour.
        chunk(out, "PLTE", rgb(colour));
        // every row is a filter byte of 0 followed by palette index 0 for each pixel
        Deflater deflater = new Deflater();
        // The raw image is height * (width + 1) zero bytes: each row is filter type 0 and then
        // index 0 for every pixel. A 32 by 32 picture is 32 * 33 = 1056 bytes before compression.
        deflater.setInput(new byte[height * (width + 1)]);
        // Without finish the deflater never reports finished, and the loop below would not end.
        deflater.finish();
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            // deflate returns how many bytes it put in buffer, possibly fewer than 4096, so only
            // those are copied.
            pixels.write(buffer, 0, deflater.deflate(buffer));
        }
        chunk(out, "IDAT", pixels.toByteArray());
        // IEND carries no data, only its length, type and CRC.
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /**
     * The length counts the data only, and the CRC covers the type and the data but not the
     * length, as PNG requires.
     */
    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        // getValue returns the CRC as an unsigned value in a long; the cast keeps its low 32 bits.
        out.writeInt((int) crc.getValue());
    }

    private static byte[] rgb(int colour) {
        // Bits above the low 24 are dropped: 0x3060a0 becomes 30 60 a0.
        return new byte[] {(byte) (colour >> 16), (byte) (colour >> 8), (byte) colour};
    }

    /**
     * Replaces any file of the same name; try-with-resources closes the stream even when the write
     * fails.
     */
    private static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}
