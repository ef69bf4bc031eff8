import java.io.DataInputStream;
import java.io.IOException;

/** The game's German string table, read as GameMIDlet reads it. */
final class GameText {
    private static String[] strings;

    static String bank(int index) {
        if (strings == null) {
            try (DataInputStream in = new DataInputStream(GameText.class.getResourceAsStream("/de"))) {
                // The count is read as a signed byte, so the table holds at most 127 strings.
                strings = new String[in.readByte()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = in.readUTF();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // Indexes start after the first 20 strings: bank(96) is string 116.
        return strings[20 + index];
    }

    /** A dialog string without its two leading chars, type and alignment. */
    static String dialog(int index) {
        return bank(index).substring(2);
    }
}
