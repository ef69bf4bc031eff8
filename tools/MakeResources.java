/*
 * Writes the blank placeholder resources of "Codename: Dark Snow" into src/main/resources:
 * the German string table (/de, /de.hlp), flat-colour images, MIDI files of a few notes,
 * and the six level files, whose rooms are drawn below as rows of text.
 * It is not part of the MIDlet. Run it from the project folder: java tools/MakeResources.java
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class MakeResources {
    static final String OUT = "src/main/resources/";

    // dialog types and alignments, the first two chars of a dialog string
    static final String HINT = "\u0002\u0001", RADIO = "\u0004\u0001", PICTURE = "\u0006\u0002", TERMINAL = "\u0007\u0001",
            NOTE = "\u0008\u0001", ALERT = "\u0009\u0002", END = "\n\u0002";

    static final String[] MENU = {
        "Weiter", "Hilfe", "", "Beenden", "", "Zurück", "", "", "", "",
        "Neues Spiel", "Über", "an", "aus", "Ton: ", "", "", "", "Menü", "",
    };

    static final String[] BANK = {
        /* 0-2 dialog titles */ "Hinweis", "Terminal", "Funk",
        /* 3-9 camera console */ "KAMERA AKTIV", "Kamerasteuerung", "Kamera: aus", "Kamera: an", "Zurück",
        "Verbinde ...", "Trenne Verbindung ...",
        /* 10 */ ALERT + "Erwischt! Feuer, um den Raum neu zu beginnen.",
        /* 11 */ "Nachricht",
        /* 12-23 level names and descriptions */
        "Level 1: Ankunft", "Finde das Terminal im Nachbarraum.",
        "Level 2: Wachen", "Schleich an den Wachen vorbei zum Terminal.",
        "Level 3: Schneefeld", "Öffne die Türen und erreiche den Ausgang.",
        "Level 4: Kameras", "Schalte die Kamera ab und finde das Terminal.",
        "Level 5: Alarm", "Stoppe den Alarm, bevor die Zeit abläuft.",
        "Level 6: Flucht", "Finde deinen Partner und flieh mit ihm.",
        /* 24 */ NOTE + "Die Tür ist gesperrt. Eine Kamera überwacht sie.",
        /* 25 */ NOTE + "Die Tür ist verschlossen. Dir fehlt der Schlüssel.",
        /* 26-27 the briefing, 28-29 free */
        RADIO + "Agent, hier die Zentrale. Du bist im Gebäude. Bleib ungesehen.",
        RADIO + "Pfeile oder 2, 4, 6, 8 zum Gehen, 1, 3, 7, 9 schräg. Feuer benutzt Dinge. Viel Glück!",
        "", "",
        /* 30 */ NOTE + "Ohne deinen Partner gehst du nicht.",
        /* 31 */ END + "Geschafft! Ihr seid entkommen. Die Mission ist erfüllt.",
        /* 32-35 free */ "", "", "", "",
        /* 36-38 group 2 */ HINT + "Hier blinkt ein Hinweis. Feuer liest ihn.",
        HINT + "Runter oder Feuer blättert weiter, hoch blättert zurück. Ist ein Text länger als vier Zeilen, blätterst du so auch durch seine Seiten.", HINT + "Rechts geht es weiter.",
        /* 39-41 group 3 */ HINT + "Manche Räume erreichst du nur durch Schächte.", HINT + "Stell dich darauf und drück Feuer.",
        HINT + "Kameras sperren Türen. Eine Konsole schaltet sie ab.",
        /* 42-43 group 4 */ HINT + "Wachen sehen nach vorn.", HINT + "Bleib hinter ihnen.",
        /* 44 group 5 */ HINT + "Mit dem Betäuber legst du eine Wache schlafen.",
        /* 45 group 6 */ HINT + "Schlüssel öffnen Türen mit Schloss.",
        /* 46-49 group 7 */ HINT + "Laser fangen jeden.", HINT + "Ein Schalter an der Wand", HINT + "lässt sie blinken.",
        HINT + "Geh durch, wenn sie aus sind.",
        /* 50 group 8 */ HINT + "Ein Aufzug: Feuer ruft ihn, Feuer steigt ein.",
        /* 51 group 9 */ HINT + "Mit den Pfeilen fährst du, Feuer steigt aus.",
        /* 52 group 10 */ HINT + "Der Alarm läuft.",
        /* 53-57 group 11 */ HINT + "Im Alarmraum", HINT + "bleiben alle Wachen stehen,", HINT + "wenn eine dich sieht.",
        HINT + "Dann kommt sie zu dir.", HINT + "Lauf!",
        /* 58-61 group 12, the terminal */ TERMINAL + "Verbindung zum Terminal hergestellt.",
        TERMINAL + "Lade Daten ...", TERMINAL + "Daten gesichert.", TERMINAL + "Ausgang freigegeben. Verschwinde!",
        /* 62-64 group 13 */ HINT + "Dieser Raum ist bewacht.", HINT + "Warte auf deine Chance.", HINT + "Dann geh.",
        /* 65 group 14 */ HINT + "Gleich geschafft.",
        /* 66-68 group 15 */ RADIO + "Zentrale hier.", RADIO + "Der Alarm ist ausgelöst.", RADIO + "Finde den Alarmschalter!",
        /* 69 group 16 */ HINT + "Der Alarmschalter stoppt den Countdown.",
        /* 70 group 17 */ HINT + "Dein Partner wartet im Süden.",
        /* 71-73 group 18 */ RADIO + "Hörst du mich?", RADIO + "Dein Partner ist hier gefangen.", RADIO + "Hol ihn raus.",
        /* 74 group 19 */ HINT + "Hier entlang.",
        /* 75 group 20 */ HINT + "Vorsicht, Kamera.",
        /* 76 group 21 */ HINT + "Der Ausgang ist nah.",
        /* 77-81 group 22, the companion joins */ PICTURE + "Da bist du ja!", PICTURE + "Ich dachte schon,",
        PICTURE + "du kommst nicht mehr.", PICTURE + "Ich folge dir.", PICTURE + "Lass uns gehen!",
        /* 82 group 23 */ PICTURE + "Warte auf mich!",
        /* 83-88 group 24, the final dialog */ RADIO + "Zentrale hier.", RADIO + "Wir sehen euch.", RADIO + "Der Hubschrauber wartet.",
        RADIO + "Steigt ein.", PICTURE + "Endlich draußen.", RADIO + "Gute Arbeit, Agent.",
        /* 89-95 level end screen */ "Wertung:", "Mission erfüllt!", "Alle Level geschafft.", "Erledigt!", "Zeit:",
        "Erwischt:", "Feuer drücken",
        /* 96 record store */ "DarkSnowSave",
        /* 97 hint line of level 1 */ "Feuer: Hinweis lesen",
    };

    static final String HELP = "Schleich ungesehen durch die Basis.\n"
            + "Pfeile oder 2, 4, 6, 8: gehen. 1, 3, 7, 9: schräg gehen.\n"
            + "Feuer oder 5: Dinge aufheben und benutzen, Dialoge weiterblättern.\n"
            + "Hoch: im Dialog zurückblättern.\n"
            + "Menü: Befehlsliste.";

    public static void main(String[] args) throws Exception {
        new File(OUT).mkdirs();
        DataOutputStream out = open("de");
        out.writeByte(MENU.length + BANK.length);
        for (String s : MENU) out.writeUTF(s);
        for (String s : BANK) out.writeUTF(s);
        out.close();
        out = open("de.hlp");
        out.writeUTF(HELP);
        out.close();

        fill("title.png", 176, 182, new Color(20, 30, 60));
        fill("splash.png", 120, 60, new Color(200, 200, 220));
        tiles("indoors.png", new Color(90, 100, 120), new Color(40, 40, 60), 22, 55);
        tiles("outdoors.png", new Color(220, 225, 235), new Color(70, 60, 50), 88, 0);
        sprites();

        midi("title.mid", 60, 64, 67, 72);
        midi("background.mid", 48, 50, 52, 50);
        midi("accomplished.mid", 72, 76, 79, 84);
        midi("end.mid", 67, 64, 60, 48);

        levels();
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(OUT + name));
    }

    static void fill(String name, int w, int h, Color c) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        ImageIO.write(img, "png", new File(OUT + name));
    }

    /** 11x11 tiles, ten a row: tile t at (t * 11 % 110, t * 11 / 110 * 11); the door sprite at (doorX, doorY), 22x30. */
    static void tiles(String name, Color floor, Color wall, int doorX, int doorY) throws IOException {
        BufferedImage img = new BufferedImage(110, 99, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int t = 0; t < 90; t++) {
            Color c = wall;
            switch (t) {
                case 0: case 7: c = floor; break;
                case 2: c = new Color(150, 120, 60); break;   // passage pad
                case 3: c = new Color(40, 160, 60); break;    // terminal
                case 4: c = new Color(200, 40, 40); break;    // wall switch
                case 5: c = new Color(220, 120, 0); break;    // alarm switch
                case 6: c = new Color(0, 140, 160); break;    // camera console
                case 8: c = new Color(120, 0, 0); break;      // laser emitter
                case 40: c = new Color(40, 200, 40); break;   // wall switch, used
                case 35: case 45: case 71: case 82: c = new Color(230, 230, 0); break; // lift, called
                case 56: case 81: c = new Color(170, 170, 0); break;                   // lift
                case 66: case 87: c = new Color(120, 80, 40); break;                   // above a key door
                default: break;
            }
            g.setColor(c);
            g.fillRect(t * 11 % 110, t * 11 / 110 * 11, 11, 11);
        }
        g.setColor(new Color(140, 90, 40));
        g.fillRect(doorX, doorY, 22, 30);
        ImageIO.write(img, "png", new File(OUT + name));
    }

    /** /common.png and its frame table /common.bin: 90 flat-colour frames. */
    static void sprites() throws IOException {
        int[][] frames = new int[90][];
        Color player = new Color(40, 110, 230), guard = new Color(200, 30, 30), body = new Color(120, 20, 20);
        for (int f = 0; f < 90; f++) {
            frames[f] = new int[] {1, 1, 0};
        }
        set(frames, 0, 3, 7, 7, Color.WHITE);             // markers over hidden figures
        set(frames, 4, 7, 17, 14, new Color(240, 200, 0)); // companion heads
        set(frames, 8, 33, 14, 29, player);                 // player
        set(frames, 34, 37, 17, 14, guard);                 // guard heads
        set(frames, 38, 50, 17, 12, body);                  // guard and companion bodies
        set(frames, 51, 51, 8, 33, new Color(140, 90, 40)); // key door halves and frame
        set(frames, 61, 61, 8, 33, new Color(140, 90, 40));
        set(frames, 52, 52, 16, 4, new Color(90, 60, 30));
        set(frames, 88, 89, 3, 33, new Color(90, 60, 30));
        set(frames, 53, 56, 17, 14, new Color(255, 130, 0)); // alerted guard heads
        set(frames, 57, 59, 5, 9, Color.YELLOW);            // alert mark
        set(frames, 60, 60, 26, 10, new Color(120, 120, 120)); // guard knocked out
        set(frames, 62, 62, 11, 11, new Color(255, 220, 0)); // key 1
        set(frames, 81, 81, 11, 11, new Color(0, 220, 255)); // key 2
        set(frames, 63, 63, 11, 11, new Color(0, 200, 80));  // knock-out tool
        set(frames, 83, 84, 4, 5, new Color(255, 220, 0));   // locks
        set(frames, 66, 67, 16, 16, new Color(30, 190, 240)); // icons
        set(frames, 69, 69, 16, 16, new Color(131, 221, 118));
        set(frames, 87, 87, 16, 16, new Color(255, 255, 255));
        set(frames, 72, 72, 20, 20, new Color(240, 200, 0));
        // frames side by side in rows 176 pixels wide
        int[][] at = new int[frames.length][];
        int x = 0, y = 0, rowHeight = 0;
        for (int f = 0; f < frames.length; f++) {
            if (x + frames[f][0] > 176) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            at[f] = new int[] {x, y};
            x += frames[f][0];
            rowHeight = Math.max(rowHeight, frames[f][1]);
        }
        BufferedImage img = new BufferedImage(176, y + rowHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(bytes);
        table.writeShort(frames.length);
        for (int f = 0; f < frames.length; f++) {
            g.setColor(new Color(frames[f][2], true));
            g.fillRect(at[f][0], at[f][1], frames[f][0], frames[f][1]);
            for (int v : new int[] {at[f][0], at[f][1], frames[f][0], frames[f][1]}) {
                if (v < 128) {
                    table.writeByte(v);
                } else {
                    table.writeByte((v & 0x7f) | 0x80);
                    table.writeByte(v >> 7);
                }
            }
        }
        ImageIO.write(img, "png", new File(OUT + "common.png"));
        try (FileOutputStream file = new FileOutputStream(OUT + "common.bin")) {
            file.write(bytes.toByteArray());
        }
    }

    static void set(int[][] frames, int first, int last, int w, int h, Color c) {
        for (int f = first; f <= last; f++) {
            frames[f] = new int[] {w, h, c.getRGB()};
        }
    }

    static void midi(String name, int... notes) throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track track = seq.createTrack();
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
        }
        MidiSystem.write(seq, 0, new File(OUT + name));
    }

    /* ---------------------------------------------------------------- levels */

    /**
     * A room: its rows of text, its exits (room + 1, 0 for none) and its objects as the file holds them.
     * A room that the player can leave by its right edge keeps rows enough below that opening: while he
     * walks off the map, LevelScreen.paintOverlay reads the rows three below him at the column past the edge.
     */
    static class Room {
        String[] rows;
        int alarm, camera, up, left, right, down;
        List<int[]> guards = new ArrayList<>();
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        int objectsLength;

        Room(String... rows) {
            this.rows = rows;
        }

        Room exits(int up, int left, int right, int down) {
            this.up = up;
            this.left = left;
            this.right = right;
            this.down = down;
            return this;
        }

        /** A patrol along waypoint tiles x, y, x, y, ... */
        Room patrol(int... tiles) {
            int[] guard = new int[tiles.length + 1];
            guard[0] = tiles.length / 2;
            System.arraycopy(tiles, 0, guard, 1, tiles.length);
            guards.add(guard);
            return this;
        }

        /** A standing guard on tile x, y, turning through (direction, ticks) pairs. */
        Room stand(int x, int y, int... turns) {
            int[] guard = new int[turns.length + 3];
            guard[0] = 64 + 1 + turns.length / 2;
            guard[1] = x;
            guard[2] = y;
            System.arraycopy(turns, 0, guard, 3, turns.length);
            guards.add(guard);
            return this;
        }

        /** A room object: its file bytes, and how many array entries it takes beyond them. */
        Room object(int extra, int... bytes) {
            for (int b : bytes) {
                objects.write(b);
            }
            objectsLength += bytes.length + extra;
            return this;
        }

        Room passage(int type, int x, int y, int room, int tx, int ty) { return object(0, type, x, y, room + 1, tx, ty); }
        Room door(int type, int x, int y, int keyRoom) { return object(1, type, x, y, keyRoom); }
        Room laser(int x1, int y1, int x2, int y2, int pattern) { return object(1, 5, x1, y1, x2, y2, pattern, 0); }
        Room terminal(int x, int y) { return object(0, 10, x, y); }
        Room exitZone(int x, int y, int w, int h) { return object(0, 11, x, y, w, h); }
        Room alarmSwitch(int x, int y) { return object(0, 12, x, y); }
        Room console(int x, int y, int room) { return object(0, 69, x, y, room + 1); }
    }

    /** A level: its rooms, laser patterns and the objects that the whole level keeps. */
    static class Level {
        List<Room> rooms = new ArrayList<>();
        List<int[]> patterns = new ArrayList<>();
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        int objectsLength;

        Level room(Room room) {
            rooms.add(room);
            return this;
        }

        Level pattern(int... ticks) {
            patterns.add(ticks);
            return this;
        }

        Level object(int length, int... bytes) {
            for (int b : bytes) {
                objects.write(b);
            }
            objectsLength += length;
            return this;
        }

        Level wallSwitch(int room, int x, int y) { return object(1, 65, room, x, y); }
        Level item(int type, int room, int x, int y) { return object(4, type, room, x, y); }
        Level lift(int room, int x1, int y1, int x2, int y2) { return object(7, 68, room, x1, y1, x2, y2, 0); }
        Level hint(int type, int room, int x, int y, int w, int h, int group) { return object(8, type, room, x, y, w, h, group, 0); }
        Level companion(int room, int x, int y) { return object(4, 73, room, x, y); }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(rooms.size());
            out.writeByte(100);
            for (int i = 0; i < 100; i++) {
                out.writeByte(127);
            }
            out.writeShort(0);
            out.writeShort(rooms.stream().mapToInt(r -> r.guards.size()).sum());
            for (Room room : rooms) {
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                for (int[] guard : room.guards) {
                    for (int b : guard) {
                        block.write(b);
                    }
                }
                out.writeByte(room.guards.size());
                out.writeShort(block.size());
                block.writeTo(out);
            }
            out.writeByte(patterns.size());
            for (int[] pattern : patterns) {
                out.writeByte(pattern.length);
                for (int b : pattern) {
                    out.writeByte(b);
                }
            }
            out.writeByte(objects.size());
            out.writeByte(objectsLength);
            objects.writeTo(out);
            for (Room room : rooms) {
                out.writeByte(room.camera);
            }
            List<byte[]> blocks = new ArrayList<>();
            for (Room room : rooms) {
                blocks.add(roomBytes(room));
            }
            // after reading short k, skipping its value reaches room k + 1
            int sum = 0;
            for (int k = 0; k < rooms.size() - 1; k++) {
                sum += blocks.get(k).length;
                out.writeShort(2 * (rooms.size() - 2 - k) + sum);
            }
            for (byte[] block : blocks) {
                out.write(block);
            }
            return bytes.toByteArray();
        }

        static byte[] roomBytes(Room room) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int w = room.rows[0].length(), h = room.rows.length;
            out.writeShort(w);
            out.writeShort(h);
            int startX = 1, startY = 1;
            String tiles = ".#oTSACE|P", ids = "\0\1\2\3\4\5\6\7\10\0";
            for (int pass = 0; pass < 2; pass++) {
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        char c = room.rows[y].charAt(x);
                        if (c == 'P') {
                            startX = x;
                            startY = y;
                        }
                        int id = ids.charAt(tiles.indexOf(c));
                        // walls, terminals, switches, consoles and emitters block
                        out.writeByte(pass == 0 ? id : (c == '#' || "TSAC|".indexOf(c) >= 0 ? 1 : 0));
                    }
                }
            }
            out.writeByte(room.alarm);
            out.writeByte(startX);
            out.writeByte(startY);
            out.writeByte(room.up);
            out.writeByte(room.left);
            out.writeByte(room.right);
            out.writeByte(room.down);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(room.objectsLength);
            room.objects.writeTo(out);
            return bytes.toByteArray();
        }
    }

    static void levels() throws IOException {
        // level 1: a room larger than the screen, a hint, and the terminal behind its open right edge
        level(1, new Level()
            .room(new Room(
                "########################",
                "#......................#",
                "#.P....................#",
                "#......................#",
                "#......................#",
                "#......###....###......#",
                "#......#........#......#",
                "#......#........#......#",
                "#.......................",
                "#.......................",
                "#.......................",
                "#......#........#......#",
                "#......#........#......#",
                "#......###....###......#",
                "#......................#",
                "#......................#",
                "#......................#",
                "#......................#",
                "#......................#",
                "########################").exits(0, 0, 2, 0))
            .room(new Room(
                "################",
                "#######T########",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "...............#",
                "...............#",
                "...............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "################").exits(0, 1, 0, 0).terminal(7, 2))
            .hint(72, 0, 1, 1, 5, 4, 2));

        // level 2: a guard on patrol through an auto door, the knock-out tool, and an alarm room with two guards
        Room alarmRoom = new Room(
                "####################",
                "############T#######",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#...................",
                "#...................",
                "#...................",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "####################").exits(0, 0, 1, 0).terminal(12, 2)
            .stand(4, 5, 2, 60, 3, 60).patrol(2, 9, 2, 15);
        alarmRoom.alarm = 1;
        level(2, new Level()
            .room(new Room(
                "####################",
                "#..................#",
                "#.P................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#.....#########..###",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "...................#",
                "...................#",
                "...................#",
                "#..................#",
                "####################").exits(0, 2, 0, 0).door(3, 15, 7, -1).patrol(15, 2, 15, 12))
            .room(alarmRoom)
            .item(67, 0, 4, 4));

        // level 3, outdoors: two key doors, a laser with its wall switch, and the exit zone
        level(3, new Level()
            .room(new Room(
                "####################",
                "#..................#",
                "#.P................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#########..#########",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#...................",
                "#...................",
                "#...................",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "####################").exits(0, 0, 2, 0).door(6, 9, 8, 0))
            .room(new Room(
                "####################",
                "#..................#",
                "#.......EEEE.......#",
                "#.......EEEE.......#",
                "#.......EEEE.......#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#########..#########",
                "#..................#",
                "#..................#",
                "##S##|.............#",
                "#..................#",
                "...................#",
                "...................#",
                "...................#",
                "#..................#",
                "#####|##############").exits(0, 1, 0, 0).door(8, 9, 8, 0)
                .laser(5, 11, 5, 17, 0).exitZone(8, 2, 4, 3))
            .pattern(25, 25)
            .item(66, 0, 15, 3).item(70, 1, 15, 14).wallSwitch(1, 2, 12));

        // level 4: a lift, and two passages to the terminal; a console switches off the camera that locks a second way down
        Room cameraRoom = new Room(
                "################",
                "#######T########",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "################").terminal(7, 2);
        cameraRoom.camera = 1;
        level(4, new Level()
            .room(new Room(
                "##########C#########",
                "#..................#",
                "#.P................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "###############..###",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#............oo....#",
                "#............oo....#",
                "#..................#",
                "#..................#",
                "#..................#",
                "####################").console(10, 1, 2).door(3, 15, 6, 2).passage(2, 13, 12, 1, 3, 3))
            .room(new Room(
                "################",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#...........o..#",
                "#..............#",
                "#..............#",
                "#..............#",
                "################").passage(1, 12, 12, 2, 6, 6))
            .room(cameraRoom)
            .lift(0, 3, 4, 3, 9).hint(74, 1, 1, 1, 6, 5, 3));

        // level 5: the first room's door starts the countdown, the next room holds the alarm switch and the terminal
        level(5, new Level()
            .room(new Room(
                "################",
                "#..............#",
                "#.....P........#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#######..#######",
                "#..............#",
                "#..............#",
                "#..............#",
                "#...............",
                "#...............",
                "#...............",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "################").exits(0, 0, 2, 0).door(3, 7, 8, -1))
            .room(new Room(
                "################",
                "####A#####T#####",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#..............#",
                "...............#",
                "...............#",
                "...............#",
                "#..............#",
                "################").exits(0, 1, 0, 0).alarmSwitch(4, 2).terminal(10, 2))
            .hint(72, 1, 1, 11, 5, 5, 16));

        // level 6: the companion joins, follows through the left edge, and the exit zone ends the game
        level(6, new Level()
            .room(new Room(
                "####################",
                "#..................#",
                "#........P.........#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "...................#",
                "...................#",
                "...................#",
                "#..................#",
                "####################").exits(0, 2, 0, 0))
            .room(new Room(
                "####################",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#....#########.....#",
                "#....#.......#.....#",
                "#....#.......#.....#",
                "#....#########.....#",
                "#..................#",
                "#.EEE..............#",
                "#.EEE...............",
                "#.EEE...............",
                "#.EEE...............",
                "#.EEE..............#",
                "#..................#",
                "#..................#",
                "#..................#",
                "####################").exits(0, 0, 1, 0).exitZone(2, 12, 3, 5).stand(9, 8, 3, 50, 2, 50))
            .companion(0, 9, 14));
    }

    static void level(int number, Level level) throws IOException {
        try (FileOutputStream file = new FileOutputStream(OUT + "level" + number + ".bin")) {
            file.write(level.bytes());
        }
    }
}
