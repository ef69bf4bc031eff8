import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class LevelScreen extends MenuHidingScreen {
    private boolean finished = false;
    private int startTicks = 0;
    private boolean running;
    private TileMap map;
    private int levelTransitionTarget;
    private int stateAfterLoad;
    private boolean readyToDraw;
    private Image tilesetImage;
    private Image spriteSheet = null;
    private short[] spriteFrames = null;
    private short[] doorFrame = new short[4];
    private Font font = null;
    private boolean newLevel = false;
    private boolean endLevelAfterDialog = false;
    private byte[] collisionGrid;
    private int cameraX;
    private int cameraY;
    private int playerX;
    private int playerY;
    private int playerAnimOffset;
    private boolean isLoaded;
    private byte[] allBlocks;
    private int mapWidth;
    private int mapHeight;
    private int tileSet;
    private byte defaultX;
    private byte defaultY;
    private int savedEntryType;
    private byte defaultXOnTransition;
    private byte defaultYOnTransition;
    private int playerPosXOnTransition;
    private int playerPosYOnTransition;
    private byte exitUpRoom;
    private byte exitLeftRoom;
    private byte exitRightRoom;
    private byte exitDownRoom;
    private byte tiles2XOffset;
    private byte tiles2YOffset;
    private byte[] tileCodes;
    private byte[] objects;
    private byte[] objectsCopy;
    private byte[] roomObjects;
    private int doorCount;
    private int laserCount;
    private int objectCounter;
    private boolean[] collectedItems;
    private boolean[] collectedItemsCopy;
    private int highlightedItem;
    private int playerDirection;
    private int playerAnimation;
    private int idleTicks;
    private int walkFrameCounter;
    private int tickCount;
    private int paintCount;
    private int storyTimer;
    private int fadeoutStep;
    private int introScroll;
    private int[][] guards;
    private int firstRoomGuard;
    private int roomGuardsEnd;
    private boolean alarmEnabled;
    private boolean alarmActive;
    private boolean anyGuardAlerted;
    private boolean companionAlerted;
    private boolean companionActive;
    private int companionX;
    private int companionY;
    private int companionState;
    private int companionDirection;
    private int companionFrame;
    private int companionPathIndex;
    private int companionStuckTicks;
    private boolean savedCompanionActive;
    private int savedCompanionX;
    private int savedCompanionY;
    private boolean companionJoined;
    private boolean savedCompanionJoined;
    private byte[][] laserPatterns;
    private byte[] switchObjectX;
    private byte[] switchObjectY;
    private boolean[] switchUsed;
    private boolean[] switchUsedCopy;
    private int hintTimer;
    private int hintDialog;
    private int hintType;
    private boolean restartFlag = true;
    private int currentLevel;
    private String levelFileName;
    private int entryType;
    private int currentRoom;
    private int roomCount;
    private int gameState;
    private int loadTicks;
    private int frameCount;
    private char[][] dialogIds = {{'\u001a', '\u001b'}, {}, {'$', '%', '&'},
            {'\'', '(', ')'}, {'*', '+'}, {','}, {'-'}, {'.', '/', '0', '1'}, {'2'}, {'3'}, {'4', 'E'},
            {'5', '6', '7', '8', '9'}, {':', ';', '<', '='}, {'>', '?', '@'}, {'A'}, {'B', 'C', 'D'}, {'E'}, {'F'},
            {'G', 'H', 'I'}, {'J'}, {'K'}, {'L'}, {'M', 'N', 'O', 'P', 'Q'}, {'R'}, {'S', 'T', 'U', 'V', 'W', 'X'}};
    private String[] dialogLines = new String[40];
    private int dialogGroup;
    private int dialogIndex;
    private int dialogLineCount;
    private int dialogPage;
    private int dialogType;
    private char textAlignment;
    private int[] levelNameIds = {12, 14, 16, 18, 20, 22};
    private int[] levelDescIds = {13, 15, 17, 19, 21, 23};
    private String levelName;
    private String levelDesc;
    private int[][] paths;
    private int cameraScanDirection;
    private int cameraScanX;
    private int cameraScanY;
    private boolean[] roomFlags;
    private boolean[] roomFlagsCopy;
    private int menuCursorPos;
    private int cameraReturnRoom;
    private int cameraReturnX;
    private int cameraReturnY;
    private boolean needRepaint;
    private boolean canDraw;
    private boolean resumeSave;
    private int targetX;
    private int targetY;
    private int targetSize;
    private int targetTicks;
    private int liftVertical;
    private int alarmTimer;
    private boolean alarmExpired;
    private int lastTimerSecond;
    private Image timerImage = null;
    private boolean clearScreen;
    private int guardSightRange;
    private int guardSightOffset;
    private int companionSightRange;
    private int companionSightOffset;
    private int levelCaughtCount;
    private int levelTime;
    private int totalCaughtCount;
    private int totalTime;
    private int rating;
    private boolean gameCompleted = false;
    private boolean playerCaught;
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean key1Pressed;
    private boolean key3Pressed;
    private boolean key7Pressed;
    private boolean key9Pressed;
    private boolean firePressed;
    private boolean upKeyJustPressed;
    private boolean downKeyJustPressed;
    private boolean needKeyRelease;
    private int reserved = 0;
    private boolean fireReported = false;
    private boolean upReported = false;
    private boolean downReported = false;
    private boolean frameReady;
    private long updateStartTime = 0L;
    private int lastTimeSinceStart;
    private boolean collision;
    private boolean blockedX;
    private boolean blockedY;
    private int hitOffsetX;
    private int hitOffsetY;
    private int exitObjectOffset;
    private int playerAnimationCounter;
    private int pushRow;
    private int liftObjectOffset;
    private int timeAccumulator;
    public String timeText;
    private static int[] walkFrames = {0, 1, 2, 1};
    private int[] drawOrder = null;
    private boolean drawOrderBuilt = false;
    private int drawOrderCount;
    private short[] tileRect = new short[4];
    private String timerDigits = "0123456789:";

    public void initialize(Object o) throws Exception {
        super.initialize(o);
        map = new TileMap();
        map.setClampX(true);
        map.setClampY(true);
        running = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(GameMIDlet.getBankString(96), false);
            if (store.getNumRecords() == 5) {
                byte[] record = store.getRecord(1);
                loadLevel(record[0]);
                byte savedRoom = record[1];
                if (savedRoom == -1) {
                    restartFlag = true;
                    loadGame();
                    if (currentLevel == 5) {
                        gameState = 13;
                    } else {
                        loadLevel(currentLevel + 1);
                        resetIntro();
                    }
                    running = true;
                } else {
                    savedEntryType = record[2];
                    defaultXOnTransition = record[3];
                    defaultYOnTransition = record[4];
                    playerPosXOnTransition = record[5] + (record[6] << 7) + (record[7] << 14) + (record[8] << 21);
                    playerPosYOnTransition = record[9] + (record[10] << 7) + (record[11] << 14) + (record[12] << 21);
                    loadRoom(savedRoom, 1);
                    running = true;
                    resumeSave = true;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
        }
        finished = false;
        startTicks = 0;
    }

    private void loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(GameMIDlet.getBankString(96), false);
            store.getNumRecords();
            byte[] levelSave = store.getRecord(1);
            byte[] itemsSave = store.getRecord(2);
            byte[] roomFlagsSave = store.getRecord(3);
            byte[] objectsSave = store.getRecord(4);
            byte[] switchesSave = store.getRecord(5);
            store.closeRecordStore();
            savedEntryType = levelSave[2];
            defaultXOnTransition = levelSave[3];
            defaultYOnTransition = levelSave[4];
            playerPosXOnTransition = levelSave[5] + (levelSave[6] << 7) + (levelSave[7] << 14) + (levelSave[8] << 21);
            playerPosYOnTransition = levelSave[9] + (levelSave[10] << 7) + (levelSave[11] << 14) + (levelSave[12] << 21);
            savedCompanionX = levelSave[13] + (levelSave[14] << 7) + (levelSave[15] << 14) + (levelSave[16] << 21);
            savedCompanionY = levelSave[17] + (levelSave[18] << 7) + (levelSave[19] << 14) + (levelSave[20] << 21);
            savedCompanionActive = levelSave[21] == 1;
            levelCaughtCount = Math.max(levelCaughtCount, levelSave[22]);
            levelTime = levelSave[23] + (levelSave[24] << 7) + (levelSave[25] << 14) + (levelSave[26] << 21);
            totalCaughtCount = Math.max(totalCaughtCount, levelSave[27]);
            totalTime = levelSave[28] + (levelSave[29] << 7) + (levelSave[30] << 14) + (levelSave[31] << 21);
            savedCompanionJoined = levelSave[32] == 1;
            alarmTimer = levelSave[33] + (levelSave[34] << 7) + (levelSave[35] << 14) + (levelSave[36] << 21);
            collectedItemsCopy = new boolean[itemsSave.length];
            for (int i = 0; i < itemsSave.length; i++) {
                collectedItemsCopy[i] = itemsSave[i] == 1;
            }
            roomFlagsCopy = new boolean[roomFlagsSave.length];
            for (int i = 0; i < roomFlagsSave.length; i++) {
                roomFlagsCopy[i] = roomFlagsSave[i] == 1;
            }
            objectsCopy = objectsSave;
            switchUsedCopy = new boolean[switchesSave.length];
            for (int i = 0; i < switchesSave.length; i++) {
                switchUsedCopy[i] = switchesSave[i] == 1;
            }
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
        }
    }

    private void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore(GameMIDlet.getBankString(96), true);
            byte[] levelSave = new byte[37];
            levelSave[0] = (byte) currentLevel;
            levelSave[1] = (byte) currentRoom;
            levelSave[2] = (byte) savedEntryType;
            levelSave[3] = defaultXOnTransition;
            levelSave[4] = defaultYOnTransition;
            putInt(levelSave, 5, playerPosXOnTransition);
            putInt(levelSave, 9, playerPosYOnTransition);
            putInt(levelSave, 13, savedCompanionX);
            putInt(levelSave, 17, savedCompanionY);
            levelSave[21] = savedCompanionActive ? (byte) 1 : (byte) 0;
            levelSave[22] = (byte) levelCaughtCount;
            putInt(levelSave, 23, levelTime);
            levelSave[27] = (byte) totalCaughtCount;
            putInt(levelSave, 28, totalTime);
            levelSave[32] = savedCompanionJoined ? (byte) 1 : (byte) 0;
            putInt(levelSave, 33, alarmTimer);
            byte[] itemsSave = new byte[collectedItemsCopy.length];
            for (int i = 0; i < itemsSave.length; i++) {
                itemsSave[i] = collectedItemsCopy[i] ? (byte) 1 : (byte) 0;
            }
            byte[] roomFlagsSave = new byte[roomFlagsCopy.length];
            for (int i = 0; i < roomFlagsSave.length; i++) {
                roomFlagsSave[i] = roomFlagsCopy[i] ? (byte) 1 : (byte) 0;
            }
            byte[] objectsSave = this.objectsCopy;
            byte[] switchesSave = new byte[switchUsedCopy.length];
            for (int i = 0; i < switchesSave.length; i++) {
                switchesSave[i] = switchUsedCopy[i] ? (byte) 1 : (byte) 0;
            }
            if (store.getNumRecords() == 0) {
                store.addRecord(levelSave, 0, levelSave.length);
                store.addRecord(itemsSave, 0, itemsSave.length);
                store.addRecord(roomFlagsSave, 0, roomFlagsSave.length);
                store.addRecord(objectsSave, 0, objectsSave.length);
                store.addRecord(switchesSave, 0, switchesSave.length);
            } else {
                store.setRecord(1, levelSave, 0, levelSave.length);
                store.setRecord(2, itemsSave, 0, itemsSave.length);
                store.setRecord(3, roomFlagsSave, 0, roomFlagsSave.length);
                store.setRecord(4, objectsSave, 0, objectsSave.length);
                store.setRecord(5, switchesSave, 0, switchesSave.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    // 7 bits a byte, read back as b0 + (b1 << 7) + (b2 << 14) + (b3 << 21)
    private static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value & 0x7f);
        data[offset + 1] = (byte) (value >> 7 & 0x7f);
        data[offset + 2] = (byte) (value >> 14 & 0x7f);
        data[offset + 3] = (byte) (value >> 21);
    }

    private void deleteSave() {
        try {
            RecordStore.deleteRecordStore(GameMIDlet.getBankString(96));
        } catch (RecordStoreException e) {
        }
    }

    private void loadCommonGraphics() {
        try {
            if (spriteSheet == null) {
                spriteSheet = Image.createImage("/common.png");
                spriteFrames = loadFrames("/common.bin");
            }
        } catch (Exception e) {
        }
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        key1Pressed = false;
        key3Pressed = false;
        key7Pressed = false;
        key9Pressed = false;
        clearScreen = true;
    }

    public void onKeyPressed(int keyCode, int gameAction) {
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            upPressed = true;
        }
        if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            downPressed = true;
        }
        if (keyCode == KEY_NUM4 || gameAction == LEFT) {
            leftPressed = true;
        }
        if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
            rightPressed = true;
        }
        if (keyCode == KEY_NUM1) {
            key1Pressed = true;
        }
        if (keyCode == KEY_NUM3) {
            key3Pressed = true;
        }
        if (keyCode == KEY_NUM7) {
            key7Pressed = true;
        }
        if (keyCode == KEY_NUM9) {
            key9Pressed = true;
        }
        if (keyCode == KEY_NUM5 || gameAction == FIRE) {
            firePressed = true;
            fireReported = false;
        }
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            upKeyJustPressed = true;
            upReported = false;
        }
        if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            downKeyJustPressed = true;
            downReported = false;
        }
    }

    public void onKeyReleased(int keyCode, int gameAction) {
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            upPressed = false;
        }
        if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            downPressed = false;
        }
        if (keyCode == KEY_NUM4 || gameAction == LEFT) {
            leftPressed = false;
        }
        if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
            rightPressed = false;
        }
        if (keyCode == KEY_NUM1) {
            key1Pressed = false;
        }
        if (keyCode == KEY_NUM3) {
            key3Pressed = false;
        }
        if (keyCode == KEY_NUM7) {
            key7Pressed = false;
        }
        if (keyCode == KEY_NUM9) {
            key9Pressed = false;
        }
    }

    // A press is reported once; the flag is cleared on the next update tick.
    private boolean keyFire() {
        if (firePressed) {
            fireReported = true;
            return true;
        }
        return false;
    }

    private boolean keyUp() {
        if (upKeyJustPressed) {
            upReported = true;
            return true;
        }
        return false;
    }

    private boolean keyDown() {
        if (downKeyJustPressed) {
            downReported = true;
            return true;
        }
        return false;
    }

    public void newGame() {
        finished = false;
        startTicks = 0;
        running = true;
        loadLevel(0);
        resetIntro();
        newLevel = true;
        super.newGame();
        totalCaughtCount = 0;
        totalTime = 0;
        resetKeys();
    }

    private void resetIntro() {
        gameState = 9;
        tickCount = 0;
        storyTimer = 0;
        fadeoutStep = 0;
        introScroll = 0;
    }

    public void loadLevel(int level) {
        collectedItems = new boolean[3];
        collectedItemsCopy = new boolean[3];
        isLoaded = false;
        savedEntryType = -1;
        currentRoom = 0;
        restartFlag = true;
        clearScreen = true;
        currentLevel = level;
        levelFileName = new StringBuffer().append("/level").append(level + 1).append(".bin").toString();
        levelName = GameMIDlet.getBankString(levelNameIds[currentLevel]);
        levelDesc = GameMIDlet.getBankString(levelDescIds[currentLevel]);
        levelCaughtCount = 0;
        levelTime = 0;
        gameCompleted = false;
    }

    public void suspend() {
        super.suspend();
        MidiPlayer.release();
    }

    public void deactivate() {
        super.deactivate();
        try {
            MidiPlayer.stopPlayer();
        } catch (Exception e) {
        }
    }

    public void activate() {
        super.activate();
        resetKeys();
        if (gameState != 0 && gameState != 11 && gameState != 12 && gameState != 10 && gameState != 13) {
            MidiPlayer.playBackground();
        }
    }

    private void resetKeys() {
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        key1Pressed = false;
        key3Pressed = false;
        key7Pressed = false;
        key9Pressed = false;
        firePressed = false;
        upKeyJustPressed = false;
        downKeyJustPressed = false;
        fireReported = false;
        upReported = false;
        downReported = false;
        updateStartTime = 0L;
        clearScreen = true;
        needRepaint = true;
    }

    private void enterLevel() {
        entryType = 0;
        for (int i = 0; i < 3; i++) {
            collectedItems[i] = false;
        }
        int nextState = 1;
        if (gameState == 9) {
            nextState = 11;
        }
        loadRoom(currentRoom, nextState);
    }

    // room -1 ends the level
    private void loadRoom(int room, int nextState) {
        if (room == -1) {
            MidiPlayer.release();
            MidiPlayer.playTrack(0);
            fadeoutStep = 30;
            gameState = 12;
            int previousRoom = this.currentRoom;
            this.currentRoom = room;
            saveGame();
            this.currentRoom = previousRoom;
            playerAnimOffset = 0;
        } else {
            if (nextState == 6) {
                gameState = 7;
            } else if (gameState == 6) {
                gameState = 8;
            } else {
                gameState = 0;
            }
            this.stateAfterLoad = nextState;
            levelTransitionTarget = room;
            readyToDraw = false;
            canDraw = false;
            needRepaint = true;
        }
    }

    private void loadRoomData(int targetRoom) {
        map.release();
        collisionGrid = null;
        allBlocks = null;
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(levelFileName));
            roomCount = stream.readByte();
            byte tileCodeCount = stream.readByte();
            if (!isLoaded) {
                tileCodes = new byte[tileCodeCount];
                for (int i = 0; i < tileCodeCount; i++) {
                    tileCodes[i] = stream.readByte();
                }
                roomFlags = new boolean[roomCount];
                roomFlagsCopy = new boolean[roomCount];
                switchUsed = new boolean[roomCount];
                switchObjectX = new byte[roomCount];
                switchObjectY = new byte[roomCount];
                for (int i = 0; i < roomCount; i++) {
                    switchUsed[i] = true;
                    switchObjectX[i] = -1;
                    switchObjectY[i] = -1;
                }
            } else {
                for (int i = 0; i < tileCodeCount; i++) {
                    stream.readByte();
                }
            }
            byte roomGuardCount = 0;
            stream.readShort();
            short guardCount = stream.readShort();
            if (!isLoaded) {
                companionActive = false;
                companionJoined = false;
                guards = new int[guardCount][];
                paths = new int[guardCount + 1][100];
                if (guardCount > 0) {
                    guards[0] = new int[6];
                    guards[0][2] = 16777313;
                }
            }
            int guardIndex = 0;
            byte maxRoomGuards = 0;
            for (int room = 0; room < roomCount; room++) {
                byte count = stream.readByte();
                if (room == targetRoom) {
                    roomGuardCount = count;
                    if (roomGuardCount > maxRoomGuards) {
                        maxRoomGuards = roomGuardCount;
                    }
                    firstRoomGuard = guardIndex;
                    roomGuardsEnd = guardIndex + roomGuardCount;
                }
                short size = stream.readShort();
                if (room == targetRoom && entryType != 8) {
                    int n = 0;
                    while (n < count) {
                        byte waypointCount = stream.readByte();
                        guards[guardIndex] = new int[5 + waypointCount];
                        for (int w = 0; w < (waypointCount & 0x3f); w++) {
                            byte waypointX = stream.readByte();
                            byte waypointY = stream.readByte();
                            guards[guardIndex][5 + w] = (waypointX << 8) + waypointY;
                            if (w == 0) {
                                guards[guardIndex][0] = waypointX * 11 << 4;
                                guards[guardIndex][1] = waypointY * 11 << 4;
                                guards[guardIndex][2] = (waypointCount << 24) + 0 + 0 + 96 + 1;
                                guards[guardIndex][4] = 0;
                            }
                            if (w == 1 && waypointCount > 64) {
                                guards[guardIndex][2] = (waypointCount << 24) + 0 + 0 + (waypointX << 5) + 1;
                                guards[guardIndex][4] = 0;
                            }
                        }
                        resetPatrol(guardIndex);
                        n++;
                        guardIndex++;
                    }
                } else {
                    stream.skip(size);
                    guardIndex += count;
                }
            }
            alarmActive = false;
            companionState = 17;
            companionFrame = 0;
            companionPathIndex = 0;
            byte patternCount = stream.readByte();
            if (!isLoaded) {
                laserPatterns = new byte[patternCount][];
            }
            for (int p = 0; p < patternCount; p++) {
                byte patternLength = stream.readByte();
                if (!isLoaded) {
                    laserPatterns[p] = new byte[patternLength];
                    for (int i = 0; i < patternLength; i++) {
                        laserPatterns[p][i] = stream.readByte();
                    }
                } else {
                    stream.skip(patternLength);
                }
            }
            byte objectsSize = stream.readByte();
            byte objectCount = stream.readByte();
            if (!isLoaded) {
                this.objects = new byte[objectCount];
                objectCounter = 0;
                for (int i = 0; i < objectCount; i++) {
                    this.objects[i] = stream.readByte();
                    switch (this.objects[i]) {
                        case 65: {
                            byte room = stream.readByte();
                            byte x = stream.readByte();
                            byte y = stream.readByte();
                            switchObjectX[room] = x;
                            switchObjectY[room] = y;
                            switchUsed[room] = false;
                            break;
                        }
                        case 66:
                        case 67:
                        case 70:
                            this.objects[++i] = stream.readByte();
                            this.objects[++i] = stream.readByte();
                            this.objects[++i] = stream.readByte();
                            break;
                        case 68:
                            this.objects[++i] = stream.readByte();
                            this.objects[++i] = stream.readByte();
                            this.objects[++i] = stream.readByte();
                            this.objects[++i] = stream.readByte();
                            this.objects[++i] = stream.readByte();
                            this.objects[++i] = stream.readByte();
                            break;
                        case 72:
                        case 74:
                            this.objects[++i] = stream.readByte();
                            this.objects[++i] = stream.readByte();
                            this.objects[++i] = stream.readByte();
                            this.objects[++i] = stream.readByte();
                            this.objects[++i] = stream.readByte();
                            this.objects[++i] = stream.readByte();
                            this.objects[++i] = stream.readByte();
                            break;
                        case 73: {
                            byte room = stream.readByte();
                            byte x = stream.readByte();
                            byte y = stream.readByte();
                            this.objects[++i] = room;
                            this.objects[++i] = x;
                            this.objects[++i] = y;
                            companionX = x * 11 << 4;
                            companionY = y * 11 << 4;
                            if (room == targetRoom) {
                                companionActive = true;
                                companionState = 17;
                                companionFrame = 0;
                                companionDirection = 0;
                                break;
                            }
                            if (!companionJoined) {
                                companionActive = false;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else {
                stream.skip(objectsSize);
            }
            for (int i = 0; i < roomCount; i++) {
                byte flag = stream.readByte();
                if (!isLoaded) {
                    roomFlags[i] = flag == 1;
                    roomFlagsCopy[i] = roomFlags[i];
                }
            }
            if (targetRoom != 0) {
                stream.skip((targetRoom - 1) * 2);
                stream.skip(stream.readShort());
            } else {
                stream.skip((roomCount - 1) * 2);
            }
            map.setTileset(tilesetImage, 11, 11, 17, 18);
            map.load(stream);
            allBlocks = map.getTiles();
            mapWidth = map.getMapWidth();
            mapHeight = map.getMapHeight();
            for (int i = 0; i < this.objects.length; i++) {
                byte type = this.objects[i];
                switch (type) {
                    case 66:
                    case 67:
                    case 70:
                        i += 3;
                        break;
                    case 68: {
                        byte room = this.objects[++i];
                        byte firstX = this.objects[++i];
                        byte firstY = this.objects[++i];
                        byte secondX = this.objects[++i];
                        byte secondY = this.objects[++i];
                        byte states = this.objects[++i];
                        if (room == targetRoom) {
                            if (tileSet == 2) {
                                map.setTile(firstX, firstY, (byte) 56);
                                map.setTile(secondX, secondY, (byte) 56);
                            }
                            if (tileSet == 1) {
                                map.setTile(firstX, firstY, (byte) 81);
                                map.setTile(secondX, secondY, (byte) 81);
                            }
                        }
                        break;
                    }
                    case 72:
                    case 74:
                        i += 7;
                        break;
                    case 73:
                        i += 3;
                        break;
                    default:
                        break;
                }
            }
            collisionGrid = new byte[mapWidth * mapHeight];
            int cell = 0;
            try {
                while (cell < mapWidth * mapHeight) {
                    collisionGrid[cell++] = stream.readByte();
                }
            } catch (Exception e) {
            }
            alarmEnabled = stream.readByte() == 1;
            defaultX = stream.readByte();
            defaultY = stream.readByte();
            exitUpRoom = stream.readByte();
            exitLeftRoom = stream.readByte();
            exitRightRoom = stream.readByte();
            exitDownRoom = stream.readByte();
            tiles2XOffset = stream.readByte();
            tiles2YOffset = stream.readByte();
            playerDirection = 3;
            playerAnimation = 0;
            this.currentRoom = targetRoom;
            if (entryType != 8 && entryType != 7) {
                if (savedEntryType != -1) {
                    if (resumeSave) {
                        loadGame();
                    }
                    resumeSave = false;
                    saveGame();
                    restoreLevelState();
                } else {
                    saveLevelState();
                    saveGame();
                }
            }
            if (entryType == 0) {
                playerX = defaultX * 11 << 4;
                playerY = defaultY * 11 << 4;
                playerDirection = 3;
            }
            if (entryType == 5) {
                playerDirection = 0;
                playerAnimation = 3;
            }
            if (entryType == 6) {
                playerDirection = 0;
                playerAnimation = 5;
            }
            if (entryType == 1 || entryType == 4) {
                playerX -= tiles2XOffset * 11 << 4;
                if (companionJoined) {
                    companionX = playerX;
                }
                if (entryType == 1) {
                    playerY = 176;
                    if (companionJoined) {
                        companionY = 0;
                    }
                }
                if (entryType == 4) {
                    playerY = mapHeight * 11 - 11 - 1 << 4;
                    if (companionJoined) {
                        playerY = mapHeight * 11 - 22 - 1 << 4;
                        companionY = mapHeight * 11 - 2 - 1 << 4;
                    }
                }
            }
            if (entryType == 2 || entryType == 3) {
                playerY -= tiles2YOffset * 11 << 4;
                if (companionJoined) {
                    companionY = playerY;
                }
                if (entryType == 2) {
                    playerX = 0;
                    if (companionJoined) {
                        playerX = 224;
                        companionX = 0;
                    }
                }
                if (entryType == 3) {
                    playerX = mapWidth * 11 - 14 - 1 << 4;
                    if (companionJoined) {
                        playerX = mapWidth * 11 - 28 - 1 << 4;
                        companionX = mapWidth * 11 - 17 - 1 << 4;
                    }
                }
            }
            if (entryType == 8) {
                playerX = cameraReturnX;
                playerY = cameraReturnY;
            }
            needRepaint = true;
            stream.readByte();
            byte roomObjectCount = stream.readByte();
            this.roomObjects = new byte[roomObjectCount];
            doorCount = 0;
            laserCount = 0;
            for (int i = 0; i < roomObjectCount; i++) {
                this.roomObjects[i] = stream.readByte();
                switch (this.roomObjects[i]) {
                    case 1:
                        for (int n = 0; n < 5; n++) {
                            this.roomObjects[++i] = stream.readByte();
                        }
                        break;
                    case 2:
                        for (int n = 0; n < 5; n++) {
                            this.roomObjects[++i] = stream.readByte();
                        }
                        break;
                    case 3:
                    case 6:
                    case 8: {
                        doorCount++;
                        byte doorX = stream.readByte();
                        byte doorY = stream.readByte();
                        byte keyRoom = stream.readByte();
                        this.roomObjects[++i] = doorX;
                        this.roomObjects[++i] = doorY;
                        if (currentLevel == 4) {
                            this.roomObjects[++i] = 0;
                        } else {
                            this.roomObjects[++i] = 1;
                        }
                        this.roomObjects[++i] = keyRoom;
                        collisionGrid[doorY * mapWidth + doorX] = 1;
                        collisionGrid[doorY * mapWidth + doorX + 1] = 1;
                        break;
                    }
                    case 5:
                        laserCount++;
                        for (int n = 0; n < 6; n++) {
                            this.roomObjects[++i] = stream.readByte();
                        }
                        this.roomObjects[++i] = 0;
                        break;
                    case 10:
                    case 12:
                        for (int n = 0; n < 2; n++) {
                            this.roomObjects[++i] = stream.readByte();
                        }
                        break;
                    case 11:
                        for (int n = 0; n < 4; n++) {
                            this.roomObjects[++i] = stream.readByte();
                        }
                        break;
                    case 69:
                        for (int n = 0; n < 3; n++) {
                            this.roomObjects[++i] = stream.readByte();
                        }
                        break;
                    default:
                        break;
                }
            }
            if (gameState == 7) {
                drawOrder = new int[roomGuardCount + doorCount + laserCount];
            } else {
                drawOrder = new int[1 + roomGuardCount + doorCount + laserCount + 1];
            }
            drawOrderBuilt = false;
            map.setCollisionMask(collisionGrid, 1);
            map.setSubPixelShift(4);
            centerCamera((playerX >> 4) + 7, playerY >> 4, 176, 182);
            map.allocatePathGrid(mapWidth, mapHeight);
            cameraScanDirection = 2;
            cameraScanX = 0;
            cameraScanY = 0;
            menuCursorPos = 0;
            targetX = -2;
            hintTimer = 0;
            if (targetRoom == 0 && entryType == 0 || currentLevel != 4) {
                alarmTimer = 0;
            }
            alarmExpired = false;
            if (currentLevel != 1 && (currentLevel != 5 || targetRoom < 1)) {
                guardSightRange = 5;
                guardSightOffset = 3;
            } else {
                guardSightRange = 4;
                guardSightOffset = 2;
            }
            companionSightRange = 5;
            companionSightOffset = 3;
            firePressed = false;
            upKeyJustPressed = false;
            downKeyJustPressed = false;
            fireReported = false;
            upReported = false;
            downReported = false;
            readyToDraw = true;
            isLoaded = true;
            playerCaught = false;
        } catch (Exception e) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }
        }
        updateStartTime = 0L;
    }

    private void saveLevelState() {
        savedEntryType = entryType;
        defaultXOnTransition = defaultX;
        defaultYOnTransition = defaultY;
        playerPosXOnTransition = playerX;
        playerPosYOnTransition = playerY;
        for (int i = 0; i < collectedItems.length; i++) {
            collectedItemsCopy[i] = collectedItems[i];
        }
        for (int i = 0; i < roomCount; i++) {
            roomFlagsCopy[i] = roomFlags[i];
        }
        objectsCopy = new byte[objects.length];
        for (int i = 0; i < objects.length; i++) {
            objectsCopy[i] = objects[i];
        }
        switchUsedCopy = new boolean[switchUsed.length];
        for (int i = 0; i < switchUsed.length; i++) {
            switchUsedCopy[i] = switchUsed[i];
        }
        savedCompanionActive = companionActive;
        savedCompanionX = companionX;
        savedCompanionY = companionY;
        savedCompanionJoined = companionJoined;
    }

    private void restoreLevelState() {
        entryType = savedEntryType;
        defaultX = defaultXOnTransition;
        defaultY = defaultYOnTransition;
        playerX = playerPosXOnTransition;
        playerY = playerPosYOnTransition;
        if (collectedItems == null) {
            collectedItems = new boolean[collectedItemsCopy.length];
        }
        for (int i = 0; i < collectedItems.length; i++) {
            collectedItems[i] = collectedItemsCopy[i];
        }
        if (roomFlags == null) {
            roomFlags = new boolean[roomFlagsCopy.length];
        }
        for (int i = 0; i < roomCount; i++) {
            roomFlags[i] = roomFlagsCopy[i];
        }
        if (objects == null) {
            objects = new byte[objectsCopy.length];
        }
        for (int i = 0; i < objects.length; i++) {
            objects[i] = objectsCopy[i];
        }
        if (switchUsed == null) {
            switchUsed = new boolean[switchUsedCopy.length];
        }
        for (int i = 0; i < switchUsed.length; i++) {
            switchUsed[i] = switchUsedCopy[i];
        }
        companionActive = savedCompanionActive;
        companionX = savedCompanionX;
        companionY = savedCompanionY;
        companionJoined = savedCompanionJoined;
    }

    public void centerCamera(int mapEntityPosX, int mapEntityPosY, int cameraWidth, int cameraHeight) {
        cameraX = mapEntityPosX - cameraWidth / 2;
        cameraY = mapEntityPosY - cameraHeight / 2;
        int cameraMinX = 0;
        int cameraMaxX = map.getMapWidth() * 11 - cameraWidth;
        int cameraMinY = 0;
        int cameraMaxY = map.getMapHeight() * 11 - cameraHeight;
        if (cameraMaxY < 0) {
            cameraMaxY = 0;
        }
        if (cameraMaxX < 0) {
            cameraMaxX = 0;
        }
        if (cameraX < cameraMinX) {
            cameraX = cameraMinX;
        }
        if (cameraX > cameraMaxX) {
            cameraX = cameraMaxX;
        }
        if (cameraY < cameraMinY) {
            cameraY = cameraMinY;
        }
        if (cameraY > cameraMaxY) {
            cameraY = cameraMaxY;
        }
    }

    private void setPlayerTile(int tileX, int tileY) {
        playerX = tileX * 11 - 1 << 4;
        playerY = tileY * 11 + 0 << 4;
    }

    private void setPlayerCentered(int targetTileX, int targetTileY, int widthTiles, int heightTiles) {
        playerX = targetTileX * 11 + (widthTiles * 11 - 14) / 2 << 4;
        playerY = targetTileY * 11 + (heightTiles * 11 - 11) / 2 << 4;
    }

    public synchronized void update(int elapsed, int total) {
        try {
            if (updateStartTime == 0L) {
                updateStartTime = System.currentTimeMillis();
                lastTimeSinceStart = 0;
            }
            int timeSinceStart = (int) (System.currentTimeMillis() - updateStartTime);
            int dt = timeSinceStart - lastTimeSinceStart;
            lastTimeSinceStart = timeSinceStart;
            timeAccumulator += dt;
            // fixed 40 ms steps
            while (timeAccumulator >= 0) {
                needKeyRelease = false;
                switch (gameState) {
                    case 0:
                    case 7:
                    case 8:
                        loadTicks++;
                        if (loadTicks > 1) {
                            if (levelTransitionTarget >= 0) {
                                tilesetImage = null;
                                if (currentLevel == 2) {
                                    tilesetImage = Image.createImage("/outdoors.png");
                                    tileSet = 2;
                                    doorFrame[0] = 88;
                                    doorFrame[1] = 0;
                                    doorFrame[2] = 22;
                                    doorFrame[3] = 30;
                                } else {
                                    tilesetImage = Image.createImage("/indoors.png");
                                    tileSet = 1;
                                    doorFrame[0] = 22;
                                    doorFrame[1] = 55;
                                    doorFrame[2] = 22;
                                    doorFrame[3] = 30;
                                }
                                if (!canDraw) {
                                    break;
                                }
                                loadRoomData(levelTransitionTarget);
                                loadCommonGraphics();
                            }
                            gameState = stateAfterLoad;
                            MidiPlayer.playBackground();
                        }
                        timeAccumulator = 40;
                        break;
                    case 1:
                        updatePlaying(timeSinceStart);
                        levelTime++;
                        totalTime++;
                        break;
                    case 2:
                        updatePlayer(timeSinceStart);
                        break;
                    case 3:
                        tickCount++;
                        if (tickCount >= 15) {
                            playerCaught = true;
                            dialogIndex = -1;
                            showMessage(10);
                        }
                        break;
                    case 4:
                        updateDialog(timeSinceStart);
                        break;
                    case 5:
                        updateLift(timeSinceStart);
                        levelTime++;
                        totalTime++;
                        break;
                    case 6:
                        updateMenu(timeSinceStart);
                        levelTime++;
                        totalTime++;
                        break;
                    case 9: {
                        storyTimer++;
                        int introLength = (levelName.length() + levelDesc.length()) * 2 + 60;
                        if (keyFire()) {
                            storyTimer = introLength;
                            timeAccumulator = -1;
                            break;
                        }
                        if (storyTimer >= introLength) {
                            restartFlag = true;
                            enterLevel();
                        }
                        break;
                    }
                    case 11:
                        fadeoutStep++;
                        if (fadeoutStep >= 30) {
                            gameState = 1;
                            MidiPlayer.playBackground();
                        }
                        break;
                    case 12:
                        fadeoutStep--;
                        if (fadeoutStep == 0) {
                            timeText = null;
                            gameState = 13;
                        }
                        break;
                    case 13:
                        if (keyFire()) {
                            if (gameCompleted) {
                                finished = true;
                                running = false;
                                break;
                            }
                            if (currentLevel == 5) {
                                levelTime = totalTime;
                                timeText = null;
                                levelCaughtCount = totalCaughtCount;
                                gameCompleted = true;
                                deleteSave();
                                MidiPlayer.playTrack(4);
                                dialogIndex = -1;
                                showMessage(31);
                                break;
                            }
                            restartFlag = true;
                            loadLevel(currentLevel + 1);
                            resetIntro();
                        }
                        break;
                    default:
                        break;
                }
                timeAccumulator -= 40;
                if (fireReported) {
                    firePressed = false;
                }
                keyFire();
                if (upReported) {
                    upKeyJustPressed = false;
                }
                keyUp();
                if (downReported) {
                    downKeyJustPressed = false;
                }
                keyDown();
                frameReady = true;
            }
        } catch (Exception e) {
        }
    }

    private void setTargetPoint(int x, int y) {
        if (targetX == -2) {
            targetTicks = 0;
            targetSize = 28;
            MidiPlayer.playTrack(1);
        }
        targetX = x;
        this.targetY = y;
    }

    private void checkZoneHit(int targetTileX, int targetTileY, int zoneTileX, int zoneTileY, int rangeX, int rangeY) {
        if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, (zoneTileX - rangeX) * 11, (zoneTileY - rangeY) * 11,
                (rangeX * 2 + 1) * 11, (rangeY * 2 + 1) * 11) && gameState == 1) {
            setTargetPoint(targetTileX * 11 + 5, targetTileY * 11 + 5);
        }
    }

    private void touchZone(int targetTileX, int targetTileY, int zoneTileX, int zoneTileY) {
        checkZoneHit(targetTileX, targetTileY, zoneTileX, zoneTileY, 2, 2);
    }

    private void catchPlayer() {
        levelCaughtCount++;
        totalCaughtCount++;
        gameState = 3;
        tickCount = 0;
        MidiPlayer.playTrack(5);
    }

    private void showMessage(int textId) {
        String text = GameMIDlet.getBankString(textId);
        dialogType = text.charAt(0);
        textAlignment = text.charAt(1);
        int maxWidth = 92;
        dialogLineCount = 0;
        int lineWidth = 0;
        String line = "";
        int pos = 2;
        int length = text.length();
        while (pos < length) {
            int wordEnd = text.indexOf(' ', pos) + 1;
            int newline = text.indexOf('\n', pos);
            if (newline != -1 && newline + 2 < wordEnd) {
                wordEnd = newline + 1;
            }
            int end = length;
            if (wordEnd != 0) {
                end = wordEnd;
            }
            int trimmedEnd = end;
            if (text.charAt(trimmedEnd - 1) == ' ') {
                trimmedEnd--;
            }
            boolean lineBreak = false;
            if (text.charAt(trimmedEnd - 1) == '\n') {
                lineBreak = true;
            }
            String word = text.substring(pos, end);
            String trimmedWord = text.substring(pos, trimmedEnd);
            pos = end;
            if (font.stringWidth(word) > maxWidth) {
                if (lineWidth > 0) {
                    dialogLines[dialogLineCount++] = line;
                    line = "";
                    lineWidth = 0;
                }
                int fit;
                for (fit = word.length(); fit > 0 && font.substringWidth(word, 0, fit) > maxWidth; fit--) {
                }
                pos -= word.length() - fit;
                word = word.substring(0, fit);
                trimmedWord = word.substring(0, fit);
            }
            int wordWidth = font.stringWidth(word);
            if (lineWidth + font.stringWidth(trimmedWord) > maxWidth) {
                if (line.endsWith(" ")) {
                    line = line.substring(0, line.length() - 1);
                }
                dialogLines[dialogLineCount++] = line;
                line = "";
                lineWidth = 0;
            }
            line = new StringBuffer().append(line).append(word).toString();
            lineWidth += wordWidth;
            if (lineBreak) {
                if (line.endsWith("\n")) {
                    line = line.substring(0, line.length() - 1);
                }
                dialogLines[dialogLineCount++] = line;
                line = "";
                lineWidth = 0;
            }
        }
        dialogLines[dialogLineCount++] = line;
        dialogPage = 0;
        gameState = 4;
    }

    private static boolean rectOverlap(int x, int y, int width, int height, int otherX, int otherY, int otherWidth,
            int otherHeight) {
        if (x > otherX - width && x < otherX + otherWidth && y > otherY - height && y < otherY + otherHeight) {
            return true;
        }
        return false;
    }

    private static boolean pointInRect(int x, int y, int rectX, int rectY, int rectWidth, int rectHeight) {
        if (x > rectX && x < rectX + rectWidth && y > rectY && y < rectY + rectHeight) {
            return true;
        }
        return false;
    }

    // moveMode bits: 1 = map, 2 = guards, 4 = player
    private boolean moveWithCollision(int moveMode, int myX, int myY, int myWidth, int myHeight, int deltaX,
            int deltaY) {
        collision = false;
        this.hitOffsetX = deltaX;
        this.hitOffsetY = deltaY;
        int destinationTileX = (myX + deltaX) / 11 >> 4;
        int destinationTileY = (myY + deltaY) / 11 >> 4;
        if ((moveMode & 1) != 0 && myX + deltaX >= 0 && myX + myWidth + deltaX < (mapWidth << 4) * 11
                && myY + deltaY >= 0 && myY + myHeight + deltaY < (mapHeight << 4) * 11) {
            collision = map.sweep(myX, myY, myWidth, myHeight, deltaX, deltaY);
            if (collision) {
                blockedX = map.isCollidedX();
                blockedY = map.isCollidedY();
                if (blockedX) {
                    this.hitOffsetX = map.getHitOffsetX();
                    if (!blockedY && this.hitOffsetY == 0) {
                        try {
                            if (!map.sweep(myX, myY + 176, myWidth, myHeight / 2, deltaX, deltaY)) {
                                this.hitOffsetY = 12;
                            } else if (!map.sweep(myX, myY - 176 + myHeight / 2, myWidth, myHeight / 2, deltaX,
                                    deltaY)) {
                                this.hitOffsetY = -12;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                if (blockedY) {
                    this.hitOffsetY = map.getHitOffsetY();
                    if (!blockedX && this.hitOffsetX == 0) {
                        try {
                            if (!map.sweep(myX + 176, myY, myWidth / 2, myHeight, deltaX, deltaY)) {
                                this.hitOffsetX = 12;
                            } else if (!map.sweep(myX - 176 + myWidth / 2, myY, myWidth / 2, myHeight, deltaX,
                                    deltaY)) {
                                this.hitOffsetX = -12;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        if ((moveMode & 2) != 0) {
            for (int g = this.firstRoomGuard; g < roomGuardsEnd; g++) {
                if ((guards[g][2] & 0x1f) != 12) {
                    int otherX = guards[g][0];
                    int otherY = guards[g][1];
                    if ((otherX != myX || otherY != myY)
                            && rectOverlap(myX + deltaX, myY + deltaY, myWidth, myHeight, otherX + 48, otherY + 48, 176, 80)) {
                        collision = true;
                        blockedX = true;
                        blockedY = true;
                        this.hitOffsetX = Math.min(0, this.hitOffsetX);
                        this.hitOffsetY = Math.min(0, this.hitOffsetY);
                    }
                }
            }
        }
        if ((moveMode & 4) != 0 && gameState == 1
                && rectOverlap(myX + deltaX, myY + deltaY, myWidth, myHeight, playerX + 48, playerY + 48, 128, 80)) {
            collision = true;
            blockedX = true;
            blockedY = true;
            this.hitOffsetX = Math.min(0, this.hitOffsetX);
            this.hitOffsetY = Math.min(0, this.hitOffsetY);
        }
        return collision;
    }

    private void startRoomExit(int direction) {
        gameState = 2;
        playerAnimation = 13;
        this.playerDirection = direction;
    }

    private void useExit(int offset) {
        int index = offset;
        byte type = roomObjects[index];
        byte tileX = roomObjects[++index];
        byte tileY = roomObjects[++index];
        byte targetRoom = roomObjects[++index];
        byte targetTileX = roomObjects[++index];
        byte targetTileY = roomObjects[++index];
        playerAnimationCounter = 0;
        this.exitObjectOffset = offset;
        if (type == 1) {
            setPlayerTile(tileX, tileY);
            gameState = 2;
            playerAnimation = 2;
            playerAnimOffset = 0;
        }
        if (type == 2) {
            setPlayerCentered(tileX, tileY, 2, 2);
            gameState = 2;
            playerAnimation = 4;
            playerAnimOffset = 0;
            pushRow = tileY + 1;
        }
    }

    private void useLift(int offset, int end) {
        int index = offset;
        byte type = objects[index];
        byte room = objects[++index];
        byte firstX = objects[++index];
        byte firstY = objects[++index];
        byte secondX = objects[++index];
        byte secondY = objects[++index];
        if (firstY == secondY) {
            liftVertical = 0;
        } else {
            liftVertical = 1;
        }
        playerAnimationCounter = 0;
        this.liftObjectOffset = offset;
        if (gameState == 1) {
            if (end == 0) {
                setPlayerTile(firstX, firstY);
            }
            if (end == 1) {
                setPlayerTile(secondX, secondY);
            }
            playerAnimation = 6;
            playerAnimOffset = 0;
        }
        if (gameState == 5) {
            playerAnimation = 7;
        }
        gameState = 2;
        if (end == 0) {
            pushRow = firstY;
        }
        if (end == 1) {
            pushRow = secondY;
        }
    }

    private void startFinalDialog() {
        dialogGroup = 24;
        dialogIndex = 0;
        endLevelAfterDialog = true;
        MidiPlayer.playTrack(11);
        showMessage(dialogIds[dialogGroup][dialogIndex]);
    }

    private void checkTriggers() {
        if (switchObjectX[currentRoom] != -1 && !switchUsed[currentRoom]) {
            byte triggerX = switchObjectX[currentRoom];
            byte triggerY = switchObjectY[currentRoom];
            int zoneX = (triggerX - 1) * 11;
            int zoneY = (triggerY - 1) * 11;
            if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, zoneX, zoneY, 33, 33)) {
                if (gameState == 1 && keyFire()) {
                    needKeyRelease = true;
                    switchUsed[currentRoom] = true;
                    map.setTile(switchObjectX[currentRoom], switchObjectY[currentRoom] - 1, (byte) 40);
                    MidiPlayer.playTrack(3);
                }
                touchZone(triggerX, triggerY - 1, triggerX, triggerY - 1);
            }
        }
        for (int i = 0; i < objects.length; i++) {
            byte type = objects[i];
            int start = i;
            switch (type) {
                case 66:
                case 67:
                case 70: {
                    byte objId = objects[++i];
                    byte itemX = objects[++i];
                    byte itemY = objects[++i];
                    if (objId == currentRoom) {
                        int zoneX = (itemX - 1) * 11;
                        int zoneY = (itemY - 1) * 11;
                        if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, zoneX, zoneY, 33, 33) && gameState == 1 && keyFire()) {
                            boolean tookItem = false;
                            if (type == 66 && !collectedItems[1]) {
                                collectedItems[1] = true;
                                tookItem = true;
                            }
                            if (type == 70 && !collectedItems[2]) {
                                collectedItems[2] = true;
                                tookItem = true;
                            }
                            if (type == 67 && !collectedItems[0]) {
                                collectedItems[0] = true;
                                tookItem = true;
                            }
                            if (tookItem) {
                                MidiPlayer.playTrack(7);
                                needKeyRelease = true;
                            }
                        }
                        if (type == 67 && !collectedItems[0]) {
                            checkZoneHit(itemX, itemY, itemX, itemY, 6, 6);
                        }
                        if (type == 66 && !collectedItems[1]) {
                            touchZone(itemX, itemY, itemX, itemY);
                        }
                        if (type == 70 && !collectedItems[2]) {
                            touchZone(itemX, itemY, itemX, itemY);
                        }
                    }
                    break;
                }
                case 68: {
                    byte objectId = objects[++i];
                    byte firstObjectColumn = objects[++i];
                    byte firstObjectRow = objects[++i];
                    byte secondObjectColumn = objects[++i];
                    byte secondObjectRow = objects[++i];
                    byte switchData = objects[++i];
                    int state1 = switchData & 0xf;
                    int state2 = switchData >> 4;
                    if (objectId == currentRoom) {
                        int zoneX = (firstObjectColumn - 1) * 11;
                        int zoneY = (firstObjectRow - 1) * 11;
                        if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, zoneX, zoneY, 33, 33) && gameState == 1 && keyFire()) {
                            if (state1 == 0) {
                                state1 = 1;
                                MidiPlayer.playTrack(8);
                            } else {
                                useLift(start, 0);
                            }
                            needKeyRelease = true;
                        }
                        int secondZoneX = (secondObjectColumn - 1) * 11;
                        int secondZoneY = (secondObjectRow - 1) * 11;
                        if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, secondZoneX, secondZoneY,
                                33, 33) && gameState == 1 && keyFire()) {
                            if (state2 == 0) {
                                state2 = 1;
                                MidiPlayer.playTrack(8);
                            } else {
                                useLift(start, 1);
                            }
                            needKeyRelease = true;
                        }
                        objects[start + 6] = (byte) (state1 + (state2 << 4));
                        if (state1 == 1 || state1 == 2) {
                            if (tileSet == 2) {
                                map.setTile(firstObjectColumn, firstObjectRow, (byte) 45);
                                if (state1 == 1) {
                                    map.setTile(firstObjectColumn, firstObjectRow - 1, (byte) 35);
                                }
                            } else {
                                map.setTile(firstObjectColumn, firstObjectRow, (byte) 82);
                                if (state1 == 1) {
                                    map.setTile(firstObjectColumn, firstObjectRow - 1, (byte) 71);
                                }
                            }
                        }
                        if (tileSet == 2) {
                            if (state1 == 0) {
                                map.setTile(firstObjectColumn, firstObjectRow, (byte) 56);
                            }
                        } else if (state1 == 0) {
                            map.setTile(firstObjectColumn, firstObjectRow, (byte) 81);
                        }
                        if (state2 == 1 || state2 == 2) {
                            if (tileSet == 2) {
                                map.setTile(secondObjectColumn, secondObjectRow, (byte) 45);
                                if (state2 == 1) {
                                    map.setTile(secondObjectColumn, secondObjectRow - 1, (byte) 35);
                                }
                            } else {
                                map.setTile(secondObjectColumn, secondObjectRow, (byte) 82);
                                if (state2 == 1) {
                                    map.setTile(secondObjectColumn, secondObjectRow - 1, (byte) 71);
                                }
                            }
                        }
                        if (tileSet == 2) {
                            if (state2 == 0) {
                                map.setTile(secondObjectColumn, secondObjectRow, (byte) 56);
                            }
                        } else if (state2 == 0) {
                            map.setTile(secondObjectColumn, secondObjectRow, (byte) 81);
                        }
                    }
                    break;
                }
                case 72:
                case 74: {
                    byte objId = objects[++i];
                    int zoneX = objects[++i] * 11;
                    int zoneY = objects[++i] * 11;
                    int zoneWidth = objects[++i] * 11;
                    int zoneHeight = objects[++i] * 11;
                    byte dialogGroupId = objects[++i];
                    byte triggerState = objects[++i];
                    if (objId == currentRoom
                            && pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, zoneX, zoneY, zoneWidth, zoneHeight)
                            && gameState == 1 && triggerState == 0) {
                        hintTimer = 175;
                        if (currentLevel == 0) {
                            hintTimer = Integer.MAX_VALUE;
                        }
                        hintDialog = dialogGroupId;
                        hintType = type;
                        objects[i] = (byte) 1;
                        if (hintType == 72) {
                            MidiPlayer.playTrack(11);
                        }
                        if (hintType == 74) {
                            MidiPlayer.playTrack(12);
                        }
                    }
                    break;
                }
                case 73: {
                    byte objectId = objects[++i];
                    int companionTileX = objects[++i] * 11;
                    int companionTileY = objects[++i] * 11;
                    if (objectId == currentRoom && !companionActive) {
                        companionActive = true;
                        drawOrderBuilt = false;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        boolean doorsMoving = false;
        for (int i = 0; i < roomObjects.length; i++) {
            byte type = roomObjects[i];
            int start = i;
            switch (type) {
                case 1:
                case 2: {
                    byte tileX = roomObjects[++i];
                    byte tileY = roomObjects[++i];
                    int sizeX = 1;
                    int sizeY = 1;
                    if (type == 2) {
                        sizeX = 2;
                        sizeY = 2;
                    }
                    byte targetRoom = roomObjects[++i];
                    byte targetTileX = roomObjects[++i];
                    byte targetTileY = roomObjects[++i];
                    int zoneX = tileX * 11;
                    int zoneY = tileY * 11;
                    if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, zoneX, zoneY, sizeX * 11, sizeY * 11) && gameState == 1 && keyFire()) {
                        useExit(start);
                        needKeyRelease = true;
                    }
                    break;
                }
                case 3: {
                    byte doorX = roomObjects[++i];
                    byte doorY = roomObjects[++i];
                    int openness = roomObjects[++i];
                    byte keyRoom = roomObjects[++i];
                    int zoneX = (doorX - 1) * 11;
                    int zoneY = (doorY - 2) * 11;
                    int zoneWidth = 44;
                    int zoneHeight = 55;
                    boolean open = false;
                    if (currentLevel == 4 && currentRoom == 0) {
                        if (openness == 0) {
                            zoneHeight = 33;
                        } else {
                            zoneHeight = 44;
                        }
                    } else if (keyRoom < 0 || !roomFlags[keyRoom]) {
                        for (int g = this.firstRoomGuard; g < roomGuardsEnd; g++) {
                            if (pointInRect((guards[g][0] >> 4) + 8, (guards[g][1] >> 4) + 5, zoneX, zoneY,
                                    zoneWidth, zoneHeight)) {
                                open = true;
                            }
                        }
                        if (pointInRect((companionX >> 4) + 8, (companionY >> 4) + 5, zoneX, zoneY, zoneWidth, zoneHeight)) {
                            open = true;
                        }
                    }
                    if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, zoneX, zoneY, zoneWidth, zoneHeight)) {
                        if (keyRoom >= 0 && roomFlags[keyRoom]) {
                            if (keyFire()) {
                                dialogIndex = -1;
                                showMessage(24);
                                needKeyRelease = true;
                            }
                        } else {
                            open = true;
                        }
                    }
                    if (open) {
                        if (currentLevel == 4 && currentRoom == 0) {
                            alarmTimer = 6000;
                            lastTimerSecond = -1;
                        }
                        if (openness < 43) {
                            collisionGrid[doorY * mapWidth + doorX] = 0;
                            collisionGrid[doorY * mapWidth + doorX + 1] = 0;
                            openness += 2;
                        }
                    } else {
                        if (openness > 0) {
                            openness -= 2;
                        }
                        if (openness <= 0) {
                            openness = 0;
                            collisionGrid[doorY * mapWidth + doorX] = 1;
                            collisionGrid[doorY * mapWidth + doorX + 1] = 1;
                        }
                    }
                    roomObjects[i - 1] = (byte) openness;
                    break;
                }
                case 5: {
                    byte firstX = roomObjects[i + 1];
                    byte firstY = roomObjects[i + 2];
                    byte secondX = roomObjects[i + 3];
                    byte secondY = roomObjects[i + 4];
                    byte pattern = roomObjects[i + 5];
                    int step = roomObjects[i + 6];
                    int ticks = roomObjects[i + 7];
                    ticks++;
                    for (byte stepLength = laserPatterns[pattern][step]; stepLength <= ticks; stepLength = laserPatterns[pattern][step]) {
                        ticks = 0;
                        step = (step + 1) % laserPatterns[pattern].length;
                    }
                    roomObjects[i + 6] = (byte) step;
                    roomObjects[i + 7] = (byte) ticks;
                    if ((step & 1) == 0 || !switchUsed[currentRoom]) {
                        int left;
                        int right;
                        int top;
                        int bottom;
                        if (secondX != firstX) {
                            left = (firstX + 1) * 11;
                            right = secondX * 11 - 1;
                            top = firstY * 11;
                            bottom = (firstY + 1) * 11 - 1;
                        } else {
                            left = firstX * 11;
                            right = (secondX + 1) * 11 - 1;
                            top = (firstY + 1) * 11;
                            bottom = secondY * 11 - 1;
                        }
                        if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, left, top, right - left, bottom - top)) {
                            catchPlayer();
                        }
                        if (companionActive && pointInRect((companionX >> 4) + 8, (companionY >> 4) + 5, left, top, right - left, bottom - top)) {
                            catchPlayer();
                        }
                    }
                    i += 7;
                    break;
                }
                case 6:
                case 8: {
                    byte doorX = roomObjects[++i];
                    byte doorY = roomObjects[++i];
                    int openness = roomObjects[++i];
                    byte keyRoom = roomObjects[++i];
                    int zoneX = (doorX - 1) * 11;
                    int zoneY = (doorY - 2) * 11;
                    int zoneWidth = 44;
                    int zoneHeight = 55;
                    if (currentLevel == 2 && currentRoom == 6) {
                        if (openness == 0) {
                            zoneY += 22;
                            zoneHeight = 33;
                        } else {
                            zoneY += 11;
                            zoneHeight = 44;
                        }
                    }
                    boolean near = false;
                    if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, zoneX, zoneY, zoneWidth, zoneHeight)) {
                        near = true;
                    }
                    if (companionJoined && pointInRect((companionX >> 4) + 8, (companionY >> 4) + 5, zoneX, zoneY, zoneWidth, zoneHeight)) {
                        near = true;
                    }
                    if (near) {
                        if (openness > 0 && openness < 43) {
                            openness += 2;
                            collisionGrid[doorY * mapWidth + doorX] = 0;
                            collisionGrid[doorY * mapWidth + doorX + 1] = 0;
                        }
                        int keyItem = 1;
                        if (type == 8) {
                            keyItem = 2;
                        }
                        if (openness == 0) {
                            if (collectedItems[keyItem]) {
                                highlightedItem = keyItem;
                                if (keyFire()) {
                                    openness += 2;
                                    MidiPlayer.playTrack(2);
                                }
                            } else if (keyFire()) {
                                dialogIndex = -1;
                                showMessage(25);
                                needKeyRelease = true;
                            }
                        }
                    } else if (openness > 0) {
                        openness -= 2;
                        if (openness <= 0) {
                            openness = 0;
                            collisionGrid[doorY * mapWidth + doorX] = 1;
                            collisionGrid[doorY * mapWidth + doorX + 1] = 1;
                        }
                    }
                    if (openness > 0) {
                        doorsMoving = true;
                    }
                    roomObjects[i - 1] = (byte) openness;
                    break;
                }
                case 10: {
                    byte tileX = roomObjects[++i];
                    byte tileY = roomObjects[++i];
                    if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, (tileX - 1) * 11, tileY * 11, 33, 22)
                            && gameState == 1 && keyFire()) {
                        MidiPlayer.playTrack(7);
                        dialogGroup = 12;
                        dialogIndex = 0;
                        endLevelAfterDialog = true;
                        showMessage(dialogIds[dialogGroup][dialogIndex]);
                        needKeyRelease = true;
                    }
                    checkZoneHit(tileX, tileY - 1, tileX, tileY - 1, 3, 3);
                    break;
                }
                case 11: {
                    int zoneX = roomObjects[++i] * 11;
                    int zoneY = roomObjects[++i] * 11;
                    int zoneWidth = roomObjects[++i] * 11;
                    int zoneHeight = roomObjects[++i] * 11;
                    if (pointInRect(playerX >> 4, playerY >> 4, zoneX, zoneY, zoneWidth, zoneHeight) && gameState == 1) {
                        boolean canLeave = true;
                        if (doorsMoving) {
                            canLeave = false;
                        }
                        if (companionAlerted) {
                            canLeave = false;
                        }
                        if (canLeave) {
                            if (currentLevel == 2) {
                                loadRoom(-1, 1);
                            }
                            if (currentLevel == 5 && companionJoined && detectPlayer(-1, false) >= 1) {
                                startFinalDialog();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    byte tileX = roomObjects[++i];
                    byte tileY = roomObjects[++i];
                    int zoneX = tileX * 11;
                    int zoneY = (tileY - 1) * 11;
                    int zoneWidth = 22;
                    int zoneHeight = 33;
                    if (alarmTimer > 0) {
                        if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, zoneX, zoneY, zoneWidth, zoneHeight)
                                && gameState == 1 && keyFire()) {
                            MidiPlayer.playTrack(7);
                            alarmTimer = 0;
                            entryType = 0;
                            saveLevelState();
                            saveGame();
                            needKeyRelease = true;
                        }
                        touchZone(tileX, tileY - 1, tileX, tileY - 1);
                    }
                    break;
                }
                case 69: {
                    byte tileX = roomObjects[++i];
                    byte tileY = roomObjects[++i];
                    byte viewRoom = roomObjects[++i];
                    if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, (tileX - 1) * 11, (tileY - 1) * 11, 33, 33)
                            && gameState == 1 && keyFire()) {
                        entryType = 7;
                        loadRoom(viewRoom - 1, 6);
                        cameraReturnRoom = currentRoom;
                        cameraReturnX = playerX;
                        cameraReturnY = playerY;
                        needKeyRelease = true;
                    }
                    touchZone(tileX, tileY - 1, tileX, tileY - 1);
                    break;
                }
                default:
                    break;
            }
        }
        if (alarmTimer > 0) {
            alarmTimer--;
            if (alarmTimer <= 0) {
                alarmTimer = 0;
                alarmExpired = true;
                catchPlayer();
            }
        }
        if (currentLevel == 1 && currentRoom == 5) {
            centerCamera((playerX >> 4) + 7, playerY >> 4, 88, 62);
        }
    }

    // 0 = unseen, 1 = companion next to target, 2 = seen from afar, 3 = caught up close
    public int detectPlayer(int guard, boolean checkCompanion) {
        if (gameState == 5) {
            return 0;
        }
        int targetPosX = playerX;
        int targetPosY = this.playerY;
        if (checkCompanion) {
            targetPosX = companionX;
            targetPosY = companionY;
        }
        boolean isCompanion = false;
        if (guard == -1) {
            isCompanion = true;
            guard = 0;
        }
        int state = guards[guard][2];
        int direction = state >> 5 & 7;
        int x = guards[guard][0];
        int y = guards[guard][1];
        int sightRange = guardSightRange;
        int sightOffset = this.guardSightOffset;
        if (isCompanion) {
            x = companionX;
            y = companionY;
            direction = companionDirection;
            sightRange = companionSightRange;
            sightOffset = companionSightOffset;
            if (Math.abs(targetPosX - x >> 4) <= 14 && Math.abs(targetPosY - y >> 4) <= 11) {
                return 1;
            }
        }
        int nearX = x;
        int nearY = y;
        int farX = x;
        int farY = y;
        switch (direction) {
            case 0:
                nearY -= 352;
                farY -= sightOffset * 11 << 4;
                break;
            case 1:
            case 4:
            case 6:
                nearX -= 352;
                farX -= sightOffset * 11 << 4;
                break;
            case 2:
            case 5:
            case 7:
                nearX += 352;
                farX += sightOffset * 11 << 4;
                break;
            case 3:
                nearY += 352;
                farY += sightOffset * 11 << 4;
                break;
            default:
                break;
        }
        int nearDx = targetPosX - nearX;
        int nearDy = targetPosY - nearY;
        int farDx = targetPosX - farX;
        int farDy = targetPosY - farY;
        int nearRadius = 32;
        int farRadius = sightRange << 4;
        if (nearDx * nearDx + nearDy * nearDy < nearRadius * nearRadius * 11 * 11) {
            if (hasLineOfSight(targetPosX, targetPosY, x, y)) {
                return 3;
            }
        } else if (farDx * farDx + farDy * farDy < farRadius * farRadius * 11 * 11
                && hasLineOfSight(targetPosX, targetPosY, x, y)) {
            return 2;
        }
        return 0;
    }

    public void startChase(int guard, int path, int pathLength) {
        int x = guards[guard][0];
        int y = guards[guard][1];
        int state = guards[guard][2];
        int waypointCount = state >> 24;
        int waypoint = state >> 16 & 0xff;
        int action = state & 0x1f;
        int direction = state >> 5 & 7;
        int previousAction = action;
        int newAction = 13;
        int step = 0;
        int tileX = x / 11 >> 4;
        int tileY = y / 11 >> 4;
        guards[guard][2] = (waypointCount << 24) + (waypoint << 16) + 0 + (direction << 5) + newAction;
        int homeX = tileX;
        int homeY = tileY;
        if (previousAction == 14 || previousAction == 13) {
            homeX = guards[guard][3] >> 16 & 0xff;
            homeY = guards[guard][3] >> 24 & 0xff;
        }
        guards[guard][3] = path + (step << 8) + (homeX << 16) + (homeY << 24);
        paths[path][pathLength] = -1;
    }

    public void startReturn(int guard) {
        int state = guards[guard][2];
        int waypointCount = state >> 24;
        int waypoint = state >> 16 & 0xff;
        int newAction = 14;
        int x = guards[guard][0];
        int y = guards[guard][1];
        int dx = playerX - x;
        int dy = playerY - y;
        int direction;
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx < 0) {
                direction = 1;
            } else {
                direction = 2;
            }
        } else if (dy < 0) {
            direction = 0;
        } else {
            direction = 3;
        }
        guards[guard][2] = (waypointCount << 24) + (waypoint << 16) + 0 + (direction << 5) + newAction;
        paths[guard][0] = -1;
    }

    public void resetPatrol(int guard) {
        int state = guards[guard][2];
        int waypointCount = state >> 24;
        int waypoint = state >> 16 & 0xff;
        int direction = state >> 5 & 7;
        int action = 2;
        if (waypointCount > 64) {
            action = 1;
        }
        guards[guard][2] = (waypointCount << 24) + (waypoint << 16) + 0 + (direction << 5) + action;
    }

    public int setWaypoint(int guard, int waypoint) {
        int state = guards[guard][2];
        int waypointCount = state >> 24;
        int previousWaypoint = state >> 16 & 0xff;
        if (previousWaypoint == waypoint) {
            previousWaypoint = (previousWaypoint - 1 + waypointCount) % waypointCount;
        }
        int action = state & 0x1f;
        int direction = state >> 5 & 7;
        int waypointX = guards[guard][5 + waypoint] >> 8;
        int waypointY = guards[guard][5 + waypoint] & 0xff;
        int fromDirection = -1;
        int toDirection = -1;
        if (action == 1) {
            toDirection = waypointX;
            fromDirection = direction;
        } else {
            int nextWaypoint = (waypoint + 1) % waypointCount;
            int previousX = guards[guard][5 + previousWaypoint] >> 8;
            int previousY = guards[guard][5 + previousWaypoint] & 0xff;
            int currentX = waypointX;
            int currentY = waypointY;
            int nextX = guards[guard][5 + nextWaypoint] >> 8;
            int nextY = guards[guard][5 + nextWaypoint] & 0xff;
            if (nextX < currentX) {
                toDirection = 1;
            }
            if (nextX > currentX) {
                toDirection = 2;
            }
            if (nextY < currentY) {
                toDirection = 0;
            }
            if (nextY > currentY) {
                toDirection = 3;
            }
            if (currentX < previousX) {
                fromDirection = 1;
            }
            if (currentX > previousX) {
                fromDirection = 2;
            }
            if (currentY < previousY) {
                fromDirection = 0;
            }
            if (currentY > previousY) {
                fromDirection = 3;
            }
        }
        int turn = turnAnimation(fromDirection, toDirection);
        guards[guard][0] = waypointX * 11 << 4;
        guards[guard][1] = waypointY * 11 << 4;
        guards[guard][2] = (waypointCount << 24) + (waypoint << 16) + 0 + (direction << 5) + turn;
        return turn;
    }

    public int turnAnimation(int fromDirection, int toDirection) {
        int turn = 0;
        if (fromDirection == 0 || fromDirection == 4 || fromDirection == 5) {
            if (toDirection == 2) {
                turn = 5;
            }
            if (toDirection == 3) {
                turn = 7;
            }
            if (toDirection == 1) {
                turn = 3;
            }
        }
        if (fromDirection == 2) {
            if (toDirection == 3) {
                turn = 6;
            }
            if (toDirection == 1) {
                turn = 8;
            }
            if (toDirection == 0) {
                turn = 6;
            }
        }
        if (fromDirection == 3 || fromDirection == 6 || fromDirection == 7) {
            if (toDirection == 1) {
                turn = 3;
            }
            if (toDirection == 0) {
                turn = 9;
            }
            if (toDirection == 2) {
                turn = 5;
            }
        }
        if (fromDirection == 1) {
            if (toDirection == 0) {
                turn = 4;
            }
            if (toDirection == 2) {
                turn = 10;
            }
            if (toDirection == 3) {
                turn = 4;
            }
        }
        return turn;
    }

    // guard -1 is the companion
    public void updateNpc(int guard) {
        boolean isCompanion = false;
        if (guard == -1) {
            isCompanion = true;
            guard = 0;
        }
        int state = guards[guard][2];
        int waypointCount = state >> 24;
        int waypoint = state >> 16 & 0xff;
        int nextWaypoint = (waypoint + 1) % (waypointCount & 0x3f);
        int frame = state >> 8 & 0xff;
        int action = state & 0x1f;
        int direction = state >> 5 & 7;
        int x = guards[guard][0];
        int y = guards[guard][1];
        int path = guard;
        if (isCompanion) {
            x = companionX;
            y = companionY;
            direction = companionDirection;
            action = companionState;
            frame = companionFrame;
            path = paths.length - 1;
        }
        if (action == 2 && alarmActive) {
            guards[guard][2] = (waypointCount << 24) + (waypoint << 16) + (0 << 8) + (direction << 5) + 16;
        } else {
            switch (action) {
                case 1: {
                    int nextFrame = frame + 1 & 0xff;
                    if (nextFrame >= (guards[guard][6 + waypoint] & 0xff)) {
                        int next = (waypoint + 1) % ((waypointCount & 0x3f) - 1);
                        nextFrame = 0;
                        int fromDirection = guards[guard][6 + waypoint] >> 8;
                        direction = guards[guard][6 + next] >> 8;
                        waypoint = next;
                        action = turnAnimation(fromDirection, direction);
                    }
                    guards[guard][2] = (waypointCount << 24) + (waypoint << 16) + (nextFrame << 8) + (direction << 5) + action;
                    break;
                }
                case 2:
                case 13: {
                    int dx = 0;
                    int dy = 0;
                    boolean reached = false;
                    if (action == 2) {
                        int fromX = guards[guard][5 + waypoint] >> 8;
                        int fromY = guards[guard][5 + waypoint] & 0xff;
                        int toX = guards[guard][5 + nextWaypoint] >> 8;
                        int toY = guards[guard][5 + nextWaypoint] & 0xff;
                        if (toX < fromX) {
                            dx = -14;
                            direction = 1;
                            if (x <= toX * 11 << 4) {
                                reached = true;
                            }
                        }
                        if (toX > fromX) {
                            dx = 14;
                            direction = 2;
                            if (x >= toX * 11 << 4) {
                                reached = true;
                            }
                        }
                        if (toY < fromY) {
                            dy = -14;
                            direction = 0;
                            if (y <= toY * 11 << 4) {
                                reached = true;
                            }
                        }
                        if (toY > fromY) {
                            dy = 14;
                            direction = 3;
                            if (y >= toY * 11 << 4) {
                                reached = true;
                            }
                        }
                    } else if (action == 13) {
                        int step = guards[guard][3] >> 8 & 0xff;
                        if (isCompanion) {
                            step = companionPathIndex;
                        }
                        int nodeX = paths[path][step] & 0xff;
                        int nodeY = paths[path][step] >> 8 & 0xff;
                        int nodePosX = nodeX * 11 << 4;
                        int nodePosY = nodeY * 11 << 4;
                        if (nodePosY < y) {
                            if (nodePosX < x) {
                                direction = 4;
                            } else if (nodePosX > x) {
                                direction = 5;
                            } else {
                                direction = 0;
                            }
                        } else if (nodePosY > y) {
                            if (nodePosX < x) {
                                direction = 6;
                            } else if (nodePosX > x) {
                                direction = 7;
                            } else {
                                direction = 3;
                            }
                        } else if (nodePosX < x) {
                            direction = 1;
                        } else if (nodePosX > x) {
                            direction = 2;
                        }
                        switch (direction) {
                            case 0:
                                dx = 0;
                                dy = -14;
                                break;
                            case 1:
                                dx = -14;
                                dy = 0;
                                break;
                            case 2:
                                dx = 14;
                                dy = 0;
                                break;
                            case 3:
                                dx = 0;
                                dy = 14;
                                break;
                            case 4:
                                dx = -9;
                                dy = -9;
                                break;
                            case 5:
                                dx = 9;
                                dy = -9;
                                break;
                            case 6:
                                dx = -9;
                                dy = 9;
                                break;
                            case 7:
                                dx = 9;
                                dy = 9;
                                break;
                            default:
                                break;
                        }
                        int offsetX = x - nodePosX;
                        int offsetY = y - nodePosY;
                        int nextOffsetX = offsetX + dx;
                        int nextOffsetY = offsetY + dy;
                        int crossX = offsetX * nextOffsetX;
                        int crossY = offsetY * nextOffsetY;
                        if (crossX < 0) {
                            x = nodePosX;
                            dx = 0;
                        }
                        if (crossY < 0) {
                            y = nodePosY;
                            dy = 0;
                        }
                        if (x == nodePosX && y == nodePosY) {
                            step++;
                            boolean repathed = false;
                            if (isCompanion) {
                                if (detectPlayer(-1, false) >= 2) {
                                    int fromTileX = (x >> 4) / 11;
                                    int fromTileY = (y >> 4) / 11;
                                    int toTileX = (playerX >> 4) / 11;
                                    int toTileY = (playerY >> 4) / 11;
                                    if (fromTileX != toTileX || fromTileY != toTileY) {
                                        try {
                                            int found = map.findPath(collisionGrid, fromTileX, fromTileY, toTileX, toTileY, 1000, paths[path]);
                                            if (found > 0) {
                                                companionState = 13;
                                                companionPathIndex = 0;
                                                paths[path][found] = -1;
                                                repathed = true;
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                if (!repathed) {
                                    if (paths[path][step] == -1) {
                                        companionX = x;
                                        companionY = y;
                                        action = 17;
                                    } else {
                                        companionPathIndex = step;
                                        x = nodePosX;
                                        y = nodePosY;
                                        dx = 0;
                                        dy = 0;
                                    }
                                }
                            } else {
                                if (detectPlayer(guard, false) >= 2) {
                                    int fromTileX = (x >> 4) / 11;
                                    int fromTileY = (y >> 4) / 11;
                                    int toTileX = (playerX >> 4) / 11;
                                    int toTileY = (playerY >> 4) / 11;
                                    try {
                                        int found = map.findPath(collisionGrid, fromTileX, fromTileY, toTileX, toTileY, 1000, paths[guard]);
                                        if (found > 0) {
                                            startChase(guard, guard, found);
                                            action = guards[guard][2] & 0x1f;
                                            repathed = true;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                if (!repathed) {
                                    if (paths[path][step] == -1) {
                                        guards[guard][0] = x;
                                        guards[guard][1] = y;
                                        startReturn(guard);
                                        action = guards[guard][2] & 0x1f;
                                        direction = guards[guard][2] >> 5 & 7;
                                    } else {
                                        guards[guard][3] = path + (step << 8) + (guards[guard][3] >> 16 << 16);
                                        x = nodePosX;
                                        y = nodePosY;
                                        dx = 0;
                                        dy = 0;
                                    }
                                }
                            }
                        }
                    }
                    int nextFrame = frame + 1 & 0xff;
                    if (isCompanion) {
                        companionFrame = nextFrame;
                        companionDirection = direction;
                        companionState = action;
                    } else {
                        guards[guard][2] = (waypointCount << 24) + (waypoint << 16) + (nextFrame << 8) + (direction << 5) + action;
                    }
                    int height = 176;
                    boolean blocked = false;
                    if (isCompanion) {
                        blocked = moveWithCollision(4, x, y, 272, height, dx, dy);
                        if (blocked) {
                            if (blockedX) {
                                dx = hitOffsetX;
                            }
                            if (blockedY) {
                                dy = hitOffsetY;
                            }
                            companionState = 17;
                        }
                    }
                    if (moveWithCollision(1, x, y, 272, height, dx, dy)) {
                        if (blockedX) {
                            dx = hitOffsetX;
                        }
                        if (blockedY) {
                            dy = hitOffsetY;
                        }
                    }
                    int newX = x + dx;
                    int newY = y + dy;
                    if (isCompanion && !blocked) {
                        if (!reached && dx == 0 && dy == 0) {
                            companionStuckTicks++;
                            if (companionStuckTicks >= 10) {
                                int reverse = 3;
                                if (direction == 0) {
                                    reverse = 3;
                                }
                                if (direction == 3) {
                                    reverse = 0;
                                }
                                if (direction == 1) {
                                    reverse = 2;
                                }
                                if (direction == 2) {
                                    reverse = 1;
                                }
                                companionFrame = 0;
                                companionDirection = reverse;
                                companionState = 17;
                            }
                            return;
                        }
                        companionStuckTicks = 0;
                    } else {
                        if (!reached && dx == 0 && dy == 0) {
                            guards[guard][4]++;
                            if (guards[guard][4] >= 10) {
                                int reverse = 3;
                                if (direction == 0) {
                                    reverse = 3;
                                }
                                if (direction == 3) {
                                    reverse = 0;
                                }
                                if (direction == 1) {
                                    reverse = 2;
                                }
                                if (direction == 2) {
                                    reverse = 1;
                                }
                                guards[guard][2] = (waypointCount << 24) + (waypoint << 16) + 0 + (reverse << 5) + 17;
                            }
                            return;
                        }
                        guards[guard][4] = 0;
                    }
                    if (isCompanion) {
                        companionX = newX;
                        companionY = newY;
                    } else {
                        guards[guard][0] = newX;
                        guards[guard][1] = newY;
                    }
                    if (reached) {
                        setWaypoint(guard, nextWaypoint);
                    }
                    break;
                }
                case 3:
                case 4:
                case 5:
                case 6: {
                    int nextFrame = frame + 1 & 0xff;
                    guards[guard][2] = (waypointCount << 24) + (waypoint << 16) + (nextFrame << 8) + (direction << 5) + action;
                    if (nextFrame >= 10) {
                        resetPatrol(guard);
                    }
                    break;
                }
                case 7:
                case 9: {
                    int nextFrame = frame + 1 & 0xff;
                    guards[guard][2] = (waypointCount << 24) + (waypoint << 16) + (nextFrame << 8) + (direction << 5) + action;
                    if (nextFrame >= 15) {
                        resetPatrol(guard);
                    }
                    break;
                }
                case 8:
                case 10: {
                    int nextFrame = frame + 1 & 0xff;
                    guards[guard][2] = (waypointCount << 24) + (waypoint << 16) + (nextFrame << 8) + (direction << 5) + action;
                    if (nextFrame >= 20) {
                        resetPatrol(guard);
                    }
                    break;
                }
                case 12: {
                    int nextFrame = frame + 1 & 0xff;
                    guards[guard][2] = (waypointCount << 24) + (waypoint << 16) + (nextFrame << 8) + (direction << 5) + action;
                    if (nextFrame >= 175) {
                        startReturn(guard);
                    }
                    break;
                }
                case 16:
                    if (!alarmActive) {
                        guards[guard][2] = (waypointCount << 24) + (waypoint << 16) + (frame << 8) + (direction << 5) + 2;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updatePlayer(int elapsed) {
        updateNpcs();
        updateGuards();
        checkTriggers();
        switch (playerAnimation) {
            case 2: {
                playerAnimOffset -= 16;
                playerAnimationCounter++;
                int offset = this.exitObjectOffset;
                byte type = roomObjects[offset];
                if (playerAnimationCounter > 69) {
                    byte tileX = roomObjects[++offset];
                    byte tileY = roomObjects[++offset];
                    byte targetRoom = roomObjects[++offset];
                    byte targetTileX = roomObjects[++offset];
                    byte targetTileY = roomObjects[++offset];
                    setPlayerCentered(targetTileX, targetTileY, 2, 2);
                    entryType = 5;
                    savedEntryType = -1;
                    restartFlag = true;
                    loadRoom(targetRoom - 1, 2);
                    playerAnimOffset = 656;
                    playerAnimationCounter = 0;
                    pushRow = targetTileY + 1;
                }
                break;
            }
            case 3:
                playerAnimOffset -= 16;
                playerAnimationCounter++;
                if (playerAnimationCounter > 41) {
                    gameState = 1;
                }
                break;
            case 4: {
                playerAnimOffset += 16;
                playerAnimationCounter++;
                int offset = this.exitObjectOffset;
                byte type = roomObjects[offset];
                if (playerAnimationCounter > 41) {
                    byte tileX = roomObjects[++offset];
                    byte tileY = roomObjects[++offset];
                    byte targetRoom = roomObjects[++offset];
                    setPlayerTile(roomObjects[++offset], roomObjects[++offset]);
                    entryType = 6;
                    savedEntryType = -1;
                    restartFlag = true;
                    loadRoom(targetRoom - 1, 2);
                    playerAnimOffset = -1104;
                    playerAnimationCounter = 0;
                }
                break;
            }
            case 5:
                playerAnimOffset += 16;
                playerAnimationCounter++;
                if (playerAnimationCounter > 69) {
                    gameState = 1;
                }
                break;
            case 6:
                playerAnimOffset += 27;
                playerAnimationCounter++;
                if (playerAnimationCounter > 14) {
                    gameState = 5;
                    playerAnimation = 8;
                }
                break;
            case 7:
                playerAnimOffset -= 27;
                playerAnimationCounter++;
                if (playerAnimationCounter > 14) {
                    gameState = 1;
                    int tileX = (playerX >> 4) / 11;
                    int tileY = (playerY >> 4) / 11;
                    if (collisionGrid[tileY * mapWidth + tileX] > 0) {
                        playerX = (tileX + 1) * 11 << 4;
                    }
                }
                break;
            case 13:
                if (playerDirection == 0) {
                    playerY -= 27;
                    if (playerY < -368 && (!companionJoined || companionY <= 0)) {
                        playerX += tiles2XOffset * 11 << 4;
                        entryType = 4;
                        savedEntryType = -1;
                        restartFlag = true;
                        loadRoom(exitUpRoom - 1, 1);
                    }
                } else if (playerDirection == 1) {
                    playerX -= 27;
                    if (playerX < -224 && (!companionJoined || companionX <= 0)) {
                        playerY += tiles2YOffset * 11 << 4;
                        entryType = 3;
                        savedEntryType = -1;
                        restartFlag = true;
                        loadRoom(exitLeftRoom - 1, 1);
                    }
                } else if (playerDirection == 2) {
                    playerX += 27;
                    if (playerX >= mapWidth * 11 << 4 && (!companionJoined || companionX >= (mapWidth - 1) * 11 << 4)) {
                        playerY += tiles2YOffset * 11 << 4;
                        entryType = 2;
                        savedEntryType = -1;
                        restartFlag = true;
                        loadRoom(exitRightRoom - 1, 1);
                    }
                } else if (playerDirection == 3) {
                    playerY += 27;
                    if (playerY >= mapHeight * 11 + 18 << 4 && (!companionJoined || companionY >= (mapHeight - 1) * 11 << 4)) {
                        playerX += tiles2XOffset * 11 << 4;
                        entryType = 1;
                        savedEntryType = -1;
                        restartFlag = true;
                        loadRoom(exitDownRoom - 1, 1);
                    }
                }
                walkFrameCounter++;
                if (walkFrameCounter == 4 * walkFrames.length) {
                    walkFrameCounter = 0;
                }
                break;
            default:
                break;
        }
    }

    private void updateNpcs() {
        alarmActive = false;
        anyGuardAlerted = false;
        companionAlerted = false;
        if (alarmEnabled) {
            for (int g = this.firstRoomGuard; g < roomGuardsEnd; g++) {
                int action = guards[g][2] & 0x1f;
                if (action == 11 || action == 13 || action == 14 || action == 12) {
                    alarmActive = true;
                }
            }
        }
        for (int g = this.firstRoomGuard; g < roomGuardsEnd; g++) {
            int action = guards[g][2] & 0x1f;
            if (action == 11 || action == 13 || action == 14 || action == 12) {
                anyGuardAlerted = true;
            }
        }
        for (int g = this.firstRoomGuard; g < roomGuardsEnd; g++) {
            updateNpc(g);
        }
        if (companionActive) {
            if (companionState == 13 || companionState == 14) {
                companionAlerted = true;
            }
            updateNpc(-1);
        }
    }

    private void updateDialog(int elapsed) {
        if (keyFire() || keyDown()) {
            if (playerCaught) {
                if (alarmExpired) {
                    loadLevel(4);
                } else {
                    restartFlag = false;
                }
                enterLevel();
            } else {
                dialogPage++;
                if (dialogPage * 4 >= dialogLineCount) {
                    if (gameCompleted) {
                        gameState = 13;
                    } else if (dialogIndex == -1) {
                        gameState = 1;
                        resetKeys();
                    } else {
                        dialogIndex++;
                        if (dialogIndex >= dialogIds[dialogGroup].length) {
                            gameState = 1;
                            if (endLevelAfterDialog) {
                                endLevelAfterDialog = false;
                                restartFlag = true;
                                loadRoom(-1, 1);
                            }
                        } else {
                            showMessage(dialogIds[dialogGroup][dialogIndex]);
                        }
                    }
                }
            }
        }
        if (keyUp()) {
            if (dialogPage > 0) {
                dialogPage--;
            } else if (dialogIndex > 0) {
                dialogIndex--;
                showMessage(dialogIds[dialogGroup][dialogIndex]);
            }
        }
    }

    private void updateLift(int elapsed) {
        updateNpcs();
        int offset = this.liftObjectOffset;
        byte type = objects[offset];
        byte room = objects[++offset];
        byte firstX = objects[++offset];
        byte firstY = objects[++offset];
        byte secondX = objects[++offset];
        byte secondY = objects[++offset];
        byte states = objects[++offset];
        int state1 = states & 0xf;
        int state2 = states >> 4;
        int savedX = playerX;
        int savedY = this.playerY;
        setPlayerTile(firstX, firstY);
        int firstPosX = playerX;
        int firstPosY = this.playerY;
        setPlayerTile(secondX, secondY);
        int secondPosX = playerX;
        int secondPosY = this.playerY;
        playerX = savedX;
        this.playerY = savedY;
        int maxX = Math.max(firstPosX, secondPosX);
        int minX = Math.min(firstPosX, secondPosX);
        int maxY = Math.max(firstPosY, secondPosY);
        int minY = Math.min(firstPosY, secondPosY);
        int previousY = this.playerY;
        switch (playerAnimation) {
            case 9:
                playerX -= 27;
                if (playerX <= minX) {
                    playerX = minX;
                    playerAnimation = 8;
                }
                break;
            case 10:
                playerX += 27;
                if (playerX >= maxX) {
                    playerX = maxX;
                    playerAnimation = 8;
                }
                break;
            case 11:
                this.playerY -= 27;
                if (this.playerY <= minY) {
                    this.playerY = minY;
                    playerAnimation = 8;
                }
                break;
            case 12:
                this.playerY += 27;
                if (this.playerY >= maxY) {
                    this.playerY = maxY;
                    playerAnimation = 8;
                }
                break;
            default:
                break;
        }
        if ((this.playerY >> 4) / 11 < (previousY >> 4) / 11) {
            pushRow--;
        }
        if ((this.playerY >> 4) / 11 > (previousY >> 4) / 11) {
            pushRow++;
        }
        centerCamera((playerX >> 4) + 7, this.playerY >> 4, 176, 182);
        if (rightPressed) {
            playerAnimation = 10;
        }
        if (leftPressed) {
            playerAnimation = 9;
        }
        if (upPressed) {
            playerAnimation = 11;
        }
        if (downPressed) {
            playerAnimation = 12;
        }
        if (keyFire() && (playerX == minX || playerX == maxX) && (this.playerY == minY || this.playerY == maxY)) {
            int previousState1 = state1;
            int previousState2 = state2;
            if (playerX == firstPosX && this.playerY == firstPosY && state1 == 0) {
                state1 = 1;
            }
            if (playerX == secondPosX && this.playerY == secondPosY && state2 == 0) {
                state2 = 1;
            }
            if (state1 != previousState1 || state2 != previousState2) {
                MidiPlayer.playTrack(8);
            }
            objects[this.liftObjectOffset + 6] = (byte) (state1 + (state2 << 4));
            useLift(this.liftObjectOffset, -1);
            needKeyRelease = true;
        }
        updateGuards();
        checkTriggers();
        if (targetX >= 0) {
            targetTicks += 3;
            if (targetSize > 12 && targetTicks % 2 == 0) {
                targetSize -= 3;
            }
        }
        readyToDraw = true;
    }

    private void updateMenu(int elapsed) {
        frameCount++;
        if (upPressed && menuCursorPos > 0) {
            menuCursorPos--;
            needRepaint = true;
        }
        if (downPressed && menuCursorPos < 1) {
            menuCursorPos++;
            needRepaint = true;
        }
        if (keyFire()) {
            if (menuCursorPos == 0) {
                roomFlags[currentRoom] = !roomFlags[currentRoom];
            }
            if (menuCursorPos == 1) {
                entryType = 8;
                restartFlag = true;
                loadRoom(cameraReturnRoom, 1);
                readyToDraw = true;
            }
            needRepaint = true;
        }
        switch (cameraScanDirection) {
            case 0:
                cameraScanY -= 28;
                if (cameraScanY < 0) {
                    cameraScanDirection = 2;
                }
                break;
            case 1:
                cameraScanX -= 28;
                if (cameraScanX < 0) {
                    cameraScanDirection = 0;
                }
                break;
            case 2:
                cameraScanX += 28;
                if (cameraScanX >= mapWidth * 11 << 4) {
                    cameraScanDirection = 3;
                }
                break;
            case 3:
                cameraScanY += 28;
                if (cameraScanY >= mapHeight * 11 << 4) {
                    cameraScanDirection = 1;
                }
                break;
            default:
                break;
        }
        for (int g = this.firstRoomGuard; g < roomGuardsEnd; g++) {
            updateNpc(g);
        }
        tickCount++;
    }

    private void updatePlaying(int elapsed) {
        frameCount++;
        if (newLevel) {
            dialogGroup = 0;
            dialogIndex = 0;
            showMessage(dialogIds[dialogGroup][dialogIndex]);
            newLevel = false;
        }
        if (targetX <= 0) {
            targetX = -2;
        } else {
            targetX = -1;
        }
        highlightedItem = -1;
        updateNpcs();
        movePlayer();
        updateGuards();
        if (companionActive) {
            checkCompanion();
        }
        checkTriggers();
        if (hintTimer > 0) {
            hintTimer--;
            if (!needKeyRelease && keyFire()) {
                dialogGroup = hintDialog;
                dialogIndex = 0;
                showMessage(dialogIds[dialogGroup][dialogIndex]);
                hintTimer = 0;
            }
        }
        readyToDraw = true;
        tickCount++;
        if (targetX >= 0) {
            targetTicks += 3;
            if (targetSize > 12 && targetTicks % 2 == 0) {
                targetSize -= 3;
            }
        }
    }

    private void movePlayer() {
        int dx = 0;
        int dy = 0;
        boolean moving = false;
        playerAnimOffset = 0;
        if (!key1Pressed && (!upPressed || !leftPressed)) {
            if (!key3Pressed && (!upPressed || !rightPressed)) {
                if (!key7Pressed && (!downPressed || !leftPressed)) {
                    if (!key9Pressed && (!downPressed || !rightPressed)) {
                        if (upPressed) {
                            dy = -27;
                            playerDirection = 0;
                            moving = true;
                        } else if (leftPressed) {
                            dx = -27;
                            playerDirection = 1;
                            moving = true;
                        } else if (rightPressed) {
                            dx = 27;
                            playerDirection = 2;
                            moving = true;
                        } else if (downPressed) {
                            dy = 27;
                            playerDirection = 3;
                            moving = true;
                        }
                    } else {
                        dx = 20;
                        dy = 20;
                        playerDirection = 7;
                        moving = true;
                    }
                } else {
                    dx = -20;
                    dy = 20;
                    playerDirection = 6;
                    moving = true;
                }
            } else {
                dx = 20;
                dy = -20;
                playerDirection = 5;
                moving = true;
            }
        } else {
            dx = -20;
            dy = -20;
            playerDirection = 4;
            moving = true;
        }
        if (moving) {
            walkFrameCounter++;
            if (walkFrameCounter == 4 * walkFrames.length) {
                walkFrameCounter = 0;
            }
            playerAnimation = 1;
            idleTicks = 0;
        } else {
            idleTicks++;
            playerAnimation = 0;
        }
        int maxX = map.getMapWidth() * 11 - 14 << 4;
        int maxY = map.getMapHeight() * 11 - 11 << 4;
        int companionTileX = (companionX >> 4) / 11;
        int companionTileY = (companionY >> 4) / 11;
        int companionPath = paths.length - 1;
        int sight = -1;
        if (companionJoined) {
            sight = detectPlayer(-1, false);
        }
        boolean blocked = false;
        if (playerY + dy < 0) {
            if (sight == 0) {
                blocked = true;
            }
            if (companionJoined && !blocked) {
                int toTileX = (playerX >> 4) / 11;
                int toTileY = 0;
                try {
                    int found = map.findPath(collisionGrid, companionTileX, companionTileY, toTileX, toTileY, 1000, paths[companionPath]);
                    if (found >= 0) {
                        if (found > 0) {
                            companionState = 13;
                            companionPathIndex = 0;
                            paths[companionPath][found] = -1;
                        } else {
                            companionDirection = 0;
                            companionY = 0;
                        }
                    } else {
                        blocked = true;
                    }
                } catch (Exception e) {
                    blocked = true;
                }
            }
            if (blocked) {
                dy = 0;
            } else {
                startRoomExit(0);
                dx = 0;
            }
        }
        if (playerY + dy >= maxY) {
            if (sight == 0) {
                blocked = true;
            }
            if (companionJoined && !blocked) {
                int toTileX = (playerX >> 4) / 11;
                int toTileY = mapHeight - 1;
                try {
                    int found = map.findPath(collisionGrid, companionTileX, companionTileY, toTileX, toTileY, 1000, paths[companionPath]);
                    if (found >= 0) {
                        if (found > 0) {
                            companionState = 13;
                            companionPathIndex = 0;
                            paths[companionPath][found] = -1;
                        } else {
                            companionDirection = 3;
                            companionY = (mapHeight - 1) * 11 << 4;
                        }
                    } else {
                        blocked = true;
                    }
                } catch (Exception e) {
                    blocked = true;
                }
            }
            if (blocked) {
                dy = 0;
            } else {
                startRoomExit(3);
                dx = 0;
            }
        }
        if (playerX + dx < 0) {
            if (sight == 0) {
                blocked = true;
            } else if (companionJoined && !blocked) {
                int toTileX = 0;
                int toTileY = (playerY >> 4) / 11;
                try {
                    int found = map.findPath(collisionGrid, companionTileX, companionTileY, toTileX, toTileY, 1000, paths[companionPath]);
                    if (found >= 0) {
                        if (found > 0) {
                            companionState = 13;
                            companionPathIndex = 0;
                            paths[companionPath][found] = -1;
                        } else {
                            companionDirection = 1;
                            companionX = 0;
                        }
                    } else {
                        blocked = true;
                    }
                } catch (Exception e) {
                    blocked = true;
                }
            } else if (companionActive) {
                dialogIndex = -1;
                showMessage(30);
                blocked = true;
            }
            if (blocked) {
                dx = 0;
            } else {
                startRoomExit(1);
                dy = 0;
            }
        }
        if (playerX + dx >= maxX) {
            if (sight == 0) {
                blocked = true;
            }
            if (companionJoined && !blocked) {
                int toTileX = mapWidth - 1;
                int toTileY = (playerY >> 4) / 11;
                try {
                    int found = map.findPath(collisionGrid, companionTileX, companionTileY, toTileX, toTileY, 1000, paths[companionPath]);
                    if (found >= 0) {
                        if (found > 0) {
                            companionState = 13;
                            companionPathIndex = 0;
                            paths[companionPath][found] = -1;
                        } else {
                            companionDirection = 2;
                            companionX = (mapWidth - 1) * 11 << 4;
                        }
                    } else {
                        blocked = true;
                    }
                } catch (Exception e) {
                    blocked = true;
                }
            }
            if (blocked) {
                dx = 0;
            } else {
                startRoomExit(2);
                dy = 0;
            }
        }
        if (moveWithCollision(3, playerX, playerY, 224, 176, dx, dy)) {
            dx = hitOffsetX;
            dy = hitOffsetY;
        }
        playerX += dx;
        playerY += dy;
        centerCamera((playerX >> 4) + 7, playerY >> 4, 176, 182);
    }

    private void updateGuards() {
        for (int g = this.firstRoomGuard; g < roomGuardsEnd; g++) {
            int state = guards[g][2];
            int waypointCount = state >> 24;
            int waypoint = state >> 16 & 0xff;
            int frame = state >> 8 & 0xff;
            int action = state & 0x1f;
            int direction = state >> 5 & 7;
            if (action != 12) {
                if (action == 11) {
                    frame++;
                    guards[g][2] = (waypointCount << 24) + (waypoint << 16) + (frame << 8) + (direction << 5) + action;
                }
                int x = guards[g][0];
                int y = guards[g][1];
                int sight = detectPlayer(g, false);
                int companionSight = 0;
                if (companionActive) {
                    companionSight = detectPlayer(g, true);
                }
                boolean storeState = true;
                boolean knockOut = false;
                if (gameState != 5 && gameState == 1 && collectedItems[0]) {
                    int left = (x >> 4) - 16;
                    int top = (y >> 4) - 16;
                    int right = (x >> 4) + 33;
                    int bottom = (y >> 4) + 33;
                    switch (direction) {
                        case 0:
                            top += 5;
                            break;
                        case 1:
                            left += 5;
                            break;
                        case 2:
                            right -= 5;
                            break;
                        case 3:
                            bottom -= 5;
                            break;
                        default:
                            break;
                    }
                    if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, left, top, right - left, bottom - top)) {
                        highlightedItem = 0;
                        if (keyFire()) {
                            knockOut = true;
                            needKeyRelease = true;
                        }
                    }
                }
                int previousAction = action;
                if (sight == 2 && action != 13 && action != 11) {
                    frame = 0;
                    action = 11;
                    MidiPlayer.playTrack(6);
                }
                if (sight == 3 || companionSight == 3) {
                    catchPlayer();
                    return;
                }
                if (action == 11 && (frame >= 40 || previousAction == 14)) {
                    int guardTileX = (x >> 4) / 11;
                    int guardTileY = (y >> 4) / 11;
                    int playerTileX = (playerX >> 4) / 11;
                    int playerTileY = (playerY >> 4) / 11;
                    if (Math.abs(guardTileX - playerTileX) <= 1 && Math.abs(guardTileY - playerTileY) <= 1) {
                        catchPlayer();
                        return;
                    }
                    if (gameState == 5) {
                        action = 2;
                        if (waypointCount > 64) {
                            action = 1;
                        }
                    } else {
                        try {
                            int found = map.findPath(collisionGrid, guardTileX, guardTileY, playerTileX, playerTileY, 1000, paths[g]);
                            if (found > 0) {
                                startChase(g, g, found);
                                action = guards[g][2] & 0x1f;
                            } else {
                                action = 2;
                                if (waypointCount > 64) {
                                    action = 1;
                                }
                            }
                        } catch (Exception e) {
                            action = 2;
                            if (waypointCount > 64) {
                                action = 1;
                            }
                        }
                    }
                }
                if (action == 14) {
                    int guardTileX = (x >> 4) / 11;
                    int guardTileY = (y >> 4) / 11;
                    int homeX = guards[g][3] >> 16 & 0xff;
                    int homeY = guards[g][3] >> 24 & 0xff;
                    try {
                        int found = map.findPath(collisionGrid, guardTileX, guardTileY, homeX, homeY, 1000, paths[g]);
                        if (found > 0) {
                            startChase(g, g, found);
                            action = guards[g][2] & 0x1f;
                        } else {
                            setWaypoint(g, waypoint);
                            storeState = false;
                            guards[g][0] = x;
                            guards[g][1] = y;
                        }
                    } catch (Exception e) {
                        action = 2;
                        if (waypointCount > 64) {
                            action = 1;
                        }
                    }
                }
                if (knockOut) {
                    action = 12;
                    frame = 0;
                    MidiPlayer.playTrack(9);
                }
                if (storeState) {
                    guards[g][2] = (waypointCount << 24) + (waypoint << 16) + (frame << 8) + (direction << 5) + action;
                }
            }
        }
    }

    private void checkCompanion() {
        int sight = detectPlayer(-1, false);
        if ((sight == 2 || sight == 3) && companionState == 17) {
            int fromTileX = (companionX >> 4) / 11;
            int fromTileY = (companionY >> 4) / 11;
            int toTileX = (playerX >> 4) / 11;
            int toTileY = (playerY >> 4) / 11;
            if (fromTileX != toTileX || fromTileY != toTileY) {
                int companionPath = paths.length - 1;
                try {
                    int found = map.findPath(collisionGrid, fromTileX, fromTileY, toTileX, toTileY, 1000, paths[companionPath]);
                    if (found > 0) {
                        companionState = 13;
                        companionPathIndex = 0;
                        paths[companionPath][found] = -1;
                        if (!companionJoined) {
                            dialogGroup = 22;
                            dialogIndex = 0;
                            MidiPlayer.playTrack(11);
                            showMessage(dialogIds[dialogGroup][dialogIndex]);
                            companionJoined = true;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private boolean hasLineOfSight(int fromX, int fromY, int toX, int toY) {
        int startX = ((fromX >> 4) + 5) / 11;
        int startY = ((fromY >> 4) + 5) / 11;
        int endX = ((toX >> 4) + 5) / 11;
        int endY = ((toY >> 4) + 5) / 11;
        int spanX = endX - startX;
        int spanY = endY - startY;
        if (startX >= 0 && startX < mapWidth && startY >= 0 && startY < mapHeight && endX >= 0 && endX < mapWidth
                && endY >= 0 && endY < mapHeight) {
            if (Math.abs(spanX) > Math.abs(spanY)) {
                if (endX < startX) {
                    int swap = startX;
                    startX = endX;
                    endX = swap;
                    swap = startY;
                    startY = endY;
                    endY = swap;
                }
                int length = Math.abs(spanX);
                int rise = endY - startY;
                int y = startY;
                int error = length / 2;
                for (int x = startX; x <= endX; x++) {
                    if (collisionGrid[y * mapWidth + x] > 0) {
                        return false;
                    }
                    error += rise;
                    if (error >= length) {
                        error -= length;
                        y++;
                    }
                    if (error < 0) {
                        error += length;
                        y--;
                    }
                }
                return true;
            }
            if (endY < startY) {
                int swap = startX;
                startX = endX;
                endX = swap;
                swap = startY;
                startY = endY;
                endY = swap;
            }
            int run = endX - startX;
            int length = Math.abs(spanY);
            int x = startX;
            int error = length / 2;
            for (int y = startY; y <= endY; y++) {
                if (collisionGrid[y * mapWidth + x] > 0) {
                    return false;
                }
                error += run;
                if (error >= length) {
                    error -= length;
                    x++;
                }
                if (error < 0) {
                    error += length;
                    x--;
                }
            }
            return true;
        }
        return false;
    }

    public synchronized void draw(Graphics graphics) {
        if (clearScreen) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 182);
            clearScreen = false;
        }
        canDraw = true;
        if (!frameReady) {
            return;
        }
        frameReady = false;
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        graphics.setFont(font);
        if (gameState != 0) {
            if (gameState == 9) {
                paintIntro(graphics);
            } else if (gameState == 13) {
                paintLevelEnd(graphics);
            } else {
                paintGame(graphics);
            }
        }
    }

    private void paintIntro(Graphics graphics) {
        graphics.setClip(0, 0, 176, 182);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 182);
        int y = 182 - font.getHeight() * 3 - 10;
        graphics.setColor(255, 255, 255);
        int titleChars = (storyTimer - 20) / 2 + 1;
        int descChars = (storyTimer - 40) / 2 + 1;
        int titleLength = Math.min(titleChars, levelName.length());
        int descLength = Math.min(Math.max(0, descChars - levelName.length()), levelDesc.length());
        if (titleLength > 0) {
            graphics.drawSubstring(levelName, 0, titleLength, 10, y, Graphics.TOP | Graphics.LEFT);
        }
        int lineY = y + font.getHeight();
        if (descLength > 0) {
            int breakAt;
            int lastSpace;
            for (breakAt = descLength; font.substringWidth(levelDesc, 0, breakAt) >= 156; breakAt = lastSpace - 1) {
                lastSpace = levelDesc.lastIndexOf(' ', breakAt);
                if (lastSpace == -1) {
                    break;
                }
            }
            int start;
            if (breakAt != descLength) {
                start = breakAt + 1;
                graphics.drawSubstring(levelDesc, 0, start, 10, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += font.getHeight();
                start++;
            } else {
                start = 0;
            }
            if (font.substringWidth(levelDesc, start + introScroll, descLength - start - introScroll) >= 156
                    && descLength < levelDesc.length()) {
                introScroll++;
            }
            graphics.drawSubstring(levelDesc, start + introScroll, descLength - start - introScroll, 10, lineY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintLevelEnd(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 182);
        graphics.setColor(30, 190, 240);
        graphics.drawRect(1, 1, 173, 179);
        graphics.setColor(30, 190, 240);
        int y = 8;
        int lineY;
        if (!gameCompleted) {
            int breakAt;
            int lastSpace;
            for (breakAt = levelDesc.length(); font.substringWidth(levelDesc, 0, breakAt) >= 160; breakAt = lastSpace - 1) {
                lastSpace = levelDesc.lastIndexOf(' ', breakAt);
                if (lastSpace == -1) {
                    break;
                }
            }
            if (breakAt != levelDesc.length()) {
                int start = breakAt + 1;
                graphics.drawSubstring(levelDesc, 0, start, 88, y, Graphics.TOP | Graphics.HCENTER);
                lineY = y + font.getHeight();
                start++;
                graphics.drawString(new StringBuffer().append(levelDesc.substring(start)).append(" ")
                        .append(GameMIDlet.getBankString(92)).toString(), 88, lineY, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(levelDesc, 88, y, Graphics.TOP | Graphics.HCENTER);
                lineY = y + font.getHeight();
                graphics.drawString(GameMIDlet.getBankString(92), 88, lineY, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            graphics.drawString(GameMIDlet.getBankString(90), 88, y, Graphics.TOP | Graphics.HCENTER);
            lineY = y + font.getHeight();
            graphics.drawString(GameMIDlet.getBankString(91), 88, lineY, Graphics.TOP | Graphics.HCENTER);
        }
        if (timeText == null) {
            int seconds = levelTime / 25;
            int minutes = seconds / 60;
            int hours = minutes / 60;
            int secondsPart = seconds % 60;
            int minutesPart = minutes % 60;
            int secondsTens = secondsPart / 10;
            int secondsOnes = secondsPart % 10;
            int minutesTens = minutesPart / 10;
            int minutesOnes = minutesPart % 10;
            timeText = new StringBuffer().append("").append(hours).append(':').append(minutesTens).append(minutesOnes)
                    .append(':').append(secondsTens).append(secondsOnes).toString();
            if (gameCompleted) {
                rating = 1;
                if (minutes < 60) {
                    rating++;
                }
                if (minutes < 25) {
                    rating++;
                }
                if (levelCaughtCount < 40) {
                    rating++;
                }
                if (levelCaughtCount < 15) {
                    rating++;
                }
            }
        }
        int timeY = lineY + font.getHeight() + font.getHeight();
        graphics.drawString(GameMIDlet.getBankString(93), 8, timeY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(timeText, 168, timeY, Graphics.TOP | Graphics.RIGHT);
        int countY = timeY + font.getHeight();
        if (currentLevel != 0) {
            graphics.drawString(GameMIDlet.getBankString(94), 8, countY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer().append("").append(levelCaughtCount).toString(), 168, countY, Graphics.TOP | Graphics.RIGHT);
        }
        if (gameCompleted) {
            int ratingY = countY + font.getHeight() * 2;
            graphics.drawString(GameMIDlet.getBankString(89), 8, ratingY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(255, 255, 0);
            int star;
            for (star = 0; star < rating; star++) {
                graphics.drawString("*", 168 - (4 - star) * font.stringWidth("*"), ratingY, Graphics.TOP | Graphics.RIGHT);
            }
            graphics.setColor(63, 63, 63);
            for (; star < 5; star++) {
                graphics.drawString("*", 168 - (4 - star) * font.stringWidth("*"), ratingY, Graphics.TOP | Graphics.RIGHT);
            }
            return;
        }
        graphics.drawString(GameMIDlet.getBankString(95), 88, 174, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // draw order entries: y << 16, kind << 8, index
    private void paintObjects(Graphics graphics, int camX, int camY) {
        int count = 0;
        if (!drawOrderBuilt) {
            if (gameState != 6 && gameState != 7 && gameState != 8) {
                drawOrder[count++] = (playerY << 16) + 0 + 0;
                if (companionActive) {
                    drawOrder[count++] = (companionY << 16) + 1024 + 0;
                }
            }
            for (int g = this.firstRoomGuard; g < roomGuardsEnd; g++) {
                drawOrder[count++] = (guards[g][1] << 16) + 256 + g;
            }
            for (int i = 0; i < roomObjects.length; i++) {
                byte type = roomObjects[i];
                int start = i;
                switch (type) {
                    case 1:
                    case 2:
                        i += 5;
                        break;
                    case 3:
                    case 6:
                    case 8: {
                        byte doorX = roomObjects[++i];
                        int doorY = roomObjects[++i] * 11 << 4;
                        byte openness = roomObjects[++i];
                        byte keyRoom = roomObjects[++i];
                        drawOrder[count++] = (doorY << 16) + 512 + start;
                        break;
                    }
                    case 5: {
                        byte firstX = roomObjects[++i];
                        byte firstY = roomObjects[++i];
                        byte secondX = roomObjects[++i];
                        byte secondY = roomObjects[++i];
                        i += 3;
                        drawOrder[count++] = (firstY * 11 << 4 << 16) + 768 + start;
                        break;
                    }
                    case 10:
                    case 12:
                        i += 2;
                        break;
                    case 11:
                        i += 4;
                        break;
                    case 69:
                        i += 3;
                        break;
                    default:
                        break;
                }
            }
            drawOrderCount = count;
        } else {
            for (int i = 0; i < drawOrderCount; i++) {
                int kind = drawOrder[i] >> 8 & 0xff;
                int index = drawOrder[i] & 0xff;
                switch (kind) {
                    case 0:
                        drawOrder[i] = (playerY << 16) + 0 + 0;
                        break;
                    case 1:
                        drawOrder[i] = (guards[index][1] << 16) + 256 + index;
                        break;
                    case 4:
                        drawOrder[i] = (companionY << 16) + 1024 + 0;
                        break;
                    default:
                        break;
                }
            }
        }
        for (int i = 0; i < objects.length; i++) {
            byte type = objects[i];
            switch (type) {
                case 66:
                case 67:
                case 70:
                    paintItem(graphics, camX, camY, i);
                    i += 3;
                    break;
                case 68:
                    i += 6;
                    break;
                case 72:
                case 74:
                    i += 7;
                    break;
                case 73:
                    i += 3;
                    break;
                default:
                    break;
            }
        }
        drawOrderBuilt = true;
        for (int i = 0; i < drawOrderCount - 1; i++) {
            for (int j = i; j >= 0; j--) {
                if (drawOrder[j] >> 16 > drawOrder[j + 1] >> 16) {
                    int swap = drawOrder[j];
                    drawOrder[j] = drawOrder[j + 1];
                    drawOrder[j + 1] = swap;
                } else {
                    j = 0;
                }
            }
        }
        for (int i = 0; i < drawOrderCount; i++) {
            int kind = drawOrder[i] >> 8 & 0xff;
            int index = drawOrder[i] & 0xff;
            switch (kind) {
                case 0:
                    paintPlayer(graphics, camX, camY);
                    break;
                case 1:
                    paintNpc(graphics, camX, camY, index);
                    break;
                case 2:
                    paintDoor(graphics, camX, camY, index);
                    break;
                case 3:
                    paintLaser(graphics, camX, camY, index);
                    break;
                case 4:
                    paintNpc(graphics, camX, camY, -1);
                    break;
                default:
                    break;
            }
        }
    }

    // redraws the wall tiles that stand in front of a sprite; true if the sprite is partly hidden
    private boolean paintOverlay(Graphics graphics, int left, int top, int right, int bottom, int baseY) {
        boolean hidden = false;
        int columns = 0;
        int tileY = top / 11;
        int row = 0;
        while (tileY * 11 < bottom) {
            int tileX = left / 11;
            int column = 0;
            while (tileX * 11 < right) {
                if (row == 0) {
                    columns++;
                }
                int cellX = tileX;
                int cellY = tileY;
                boolean inFront = false;
                for (int y = baseY / 11; y <= cellY + 3; y++) {
                    if (y >= 0) {
                        if (y >= mapHeight) {
                            break;
                        }
                        byte cell = collisionGrid[y * mapWidth + cellX];
                        int height = cell >> 1 & 3;
                        if (height >= y - cellY && height >= 1) {
                            inFront = true;
                        }
                    }
                }
                if (inFront) {
                    if (row == 1 && (columns == 3 && column == 1 || columns != 3)) {
                        hidden = true;
                    }
                    byte tile = allBlocks[cellY * mapWidth + cellX];
                    byte code = tileCodes[tile];
                    if (code != 127) {
                        paintTile(graphics, cellX, cellY, code);
                    }
                }
                tileX++;
                column++;
            }
            tileY++;
            row++;
        }
        return hidden;
    }

    private void paintPlayer(Graphics graphics, int camX, int camY) {
        int screenX = (playerX >> 4) - camX;
        int centerX = screenX + 7;
        int screenY = (playerY >> 4) - camY - 18;
        int baseY = screenY + (playerAnimOffset >> 4) + 14;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int frame = 0;
        switch (playerAnimation) {
            case 0:
                switch (playerDirection) {
                    case 0:
                    case 1:
                    case 4:
                    case 6:
                        frame = 29;
                        break;
                    case 2:
                    case 3:
                    case 5:
                    case 7:
                        frame = 30;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 13: {
                switch (playerDirection) {
                    case 0:
                        frame = 17;
                        break;
                    case 1:
                        frame = 31;
                        break;
                    case 2:
                        frame = 8;
                        break;
                    case 3:
                        frame = 26;
                        break;
                    case 4:
                        frame = 14;
                        break;
                    case 5:
                        frame = 11;
                        break;
                    case 6:
                        frame = 23;
                        break;
                    case 7:
                        frame = 20;
                        break;
                    default:
                        break;
                }
                int step = walkFrameCounter / 4;
                frame += walkFrames[step];
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                int baseFrame = 17;
                int step = playerAnimationCounter / 4 % walkFrames.length;
                frame = baseFrame + walkFrames[step];
                int top = (playerY >> 4) - camY - 33;
                if (gameState == 5) {
                    if (liftVertical == 0) {
                        graphics.setClip(screenX, this.pushRow * 11 - camY, 14, 11);
                        break;
                    }
                    graphics.setClip(screenX, this.pushRow * 11 - camY, 14, 22);
                    break;
                }
                graphics.setClip(screenX, top, 14, 29 + (screenY - top) + 11);
                break;
            }
            default:
                break;
        }
        boolean drawMarker = false;
        drawFrame(graphics, spriteSheet, spriteFrames, frame, centerX, baseY, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int posX = playerX >> 4;
        int posY = playerY >> 4;
        int top = posY - 18;
        int bottom = top + 29;
        int left = posX;
        int right = left + 14;
        boolean hidden = false;
        if (playerAnimation == 4 || playerAnimation == 3 || playerAnimation == 6 || playerAnimation == 7 || gameState == 5) {
            for (int row = this.pushRow; row < this.pushRow + 2; row++) {
                for (int column = left / 11; column * 11 < right; column++) {
                    if (gameState == 5) {
                        column++;
                    }
                    byte tile = allBlocks[row * mapWidth + column];
                    byte code = tileCodes[tile];
                    if (code == 127) {
                        code = tile;
                    }
                    paintTile(graphics, column, row, code);
                    if (gameState == 5) {
                        break;
                    }
                }
            }
            hidden = true;
        }
        if (!hidden) {
            hidden = paintOverlay(graphics, left, top, right, bottom, posY);
        }
        if (gameState == 5) {
            drawMarker = true;
        }
        if (hidden || playerAnimation == 6 || playerAnimation == 7) {
            drawMarker = true;
        }
        if (drawMarker) {
            int markerFrame = 0 + tickCount / 10 % 1;
            drawFrame(graphics, spriteSheet, spriteFrames, markerFrame, centerX, baseY - 5 - 14, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void paintNpc(Graphics graphics, int camX, int camY, int guard) {
        boolean isCompanion = false;
        if (guard == -1) {
            isCompanion = true;
            guard = 0;
        }
        int state = guards[guard][2];
        int frame = state >> 8 & 0xff;
        int action = state & 0x1f;
        int direction = state >> 5 & 7;
        int x = guards[guard][0];
        int y = guards[guard][1];
        if (isCompanion) {
            x = companionX;
            y = companionY;
            direction = companionDirection;
            action = companionState;
            frame = companionFrame;
        }
        int screenX = (x >> 4) - camX + 8;
        int headY = (y >> 4) - camY - 15;
        int bodyY = (y >> 4) - camY - 15 + 26 - 12;
        if (screenX < -8) {
            return;
        }
        if (screenX >= 184) {
            return;
        }
        if (headY < -26) {
            return;
        }
        if (headY >= 208) {
            return;
        }
        int head = 0;
        int body = 0;
        boolean alerted = !isCompanion && (action == 11 || action == 13 || action == 14);
        switch (direction) {
            case 0:
                head = 35;
                body = 45;
                if (alerted) {
                    head = 53;
                }
                break;
            case 1:
            case 4:
            case 6:
                head = 37;
                body = 48;
                if (alerted) {
                    head = 56;
                }
                if (action == 1 || action == 17) {
                    body = 41;
                }
                break;
            case 2:
            case 5:
            case 7:
                head = 34;
                body = 38;
                if (alerted) {
                    head = 54;
                }
                if (action == 1 || action == 17) {
                    body = 43;
                }
                break;
            case 3:
                head = 36;
                body = 45;
                if (alerted) {
                    head = 55;
                }
                break;
            default:
                break;
        }
        if (isCompanion) {
            head -= 30;
        }
        switch (action) {
            case 2:
            case 13: {
                int step = frame / 5 % walkFrames.length;
                body += walkFrames[step];
                break;
            }
            case 3:
                body = 41;
                if (frame < 5) {
                    body++;
                }
                if (frame < 5) {
                    if (direction == 3) {
                        head = 36;
                    }
                    if (direction == 0) {
                        head = 35;
                    }
                }
                break;
            case 4:
                body = 41;
                if (frame >= 5) {
                    body++;
                }
                if (frame < 5) {
                    head = 37;
                }
                break;
            case 5:
                body = 43;
                if (frame < 5) {
                    body++;
                }
                if (frame < 5) {
                    if (direction == 3) {
                        head = 36;
                    }
                    if (direction == 0) {
                        head = 35;
                    }
                }
                break;
            case 6:
                body = 43;
                if (frame >= 5) {
                    body++;
                }
                if (frame < 5) {
                    head = 34;
                }
                break;
            case 7:
                switch (frame / 5) {
                    case 0:
                        head = 35;
                        body = 44;
                        break;
                    case 1:
                        head = 34;
                        body = 43;
                        break;
                    case 2:
                        head = 36;
                        body = 44;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (frame / 5) {
                    case 0:
                        head = 34;
                        body = 43;
                        break;
                    case 1:
                        head = 36;
                        body = 44;
                        break;
                    case 2:
                        head = 36;
                        body = 42;
                        break;
                    case 3:
                        head = 37;
                        body = 41;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (frame / 5) {
                    case 0:
                        head = 36;
                        body = 42;
                        break;
                    case 1:
                        head = 37;
                        body = 41;
                        break;
                    case 2:
                        head = 35;
                        body = 42;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (frame / 5) {
                    case 0:
                        head = 37;
                        body = 41;
                        break;
                    case 1:
                        head = 35;
                        body = 42;
                        break;
                    case 2:
                        head = 35;
                        body = 44;
                        break;
                    case 3:
                        head = 34;
                        body = 43;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (action == 12) {
            drawFrame(graphics, spriteSheet, spriteFrames, 60, screenX, bodyY, Graphics.TOP | Graphics.HCENTER);
        } else {
            drawFrame(graphics, spriteSheet, spriteFrames, body, screenX, bodyY, Graphics.TOP | Graphics.HCENTER);
            drawFrame(graphics, spriteSheet, spriteFrames, head, screenX, headY, Graphics.TOP | Graphics.HCENTER);
        }
        int posX = x >> 4;
        int posY = y >> 4;
        int top = posY - 15;
        int bottom = top + 26;
        int left = posX;
        int right = left + 17;
        if (action == 12) {
            left = posX + (17 - frameWidth(spriteFrames, 60)) / 2;
            right = left + frameWidth(spriteFrames, 60);
        }
        if (paintOverlay(graphics, left, top, right, bottom, posY)) {
            int markerFrame = 2 + tickCount / 10 % 1;
            drawFrame(graphics, spriteSheet, spriteFrames, markerFrame, screenX, headY - 5, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (action == 11) {
            int alertFrame = frame / 10;
            if (alertFrame <= 2) {
                drawFrame(graphics, spriteSheet, spriteFrames, 57 + alertFrame, screenX, headY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    private void paintDoor(Graphics graphics, int camX, int camY, int offset) {
        byte type = roomObjects[offset];
        switch (type) {
            case 3: {
                byte doorX = roomObjects[++offset];
                byte doorY = roomObjects[++offset];
                byte openness = roomObjects[++offset];
                int screenX = doorX * 11 - camX;
                int screenY = (doorY - 2) * 11 - camY;
                int slide = openness * 22 / 43;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int left = Math.max(clipX, screenX);
                int right = Math.min(clipX + clipWidth, screenX + 22);
                graphics.setClip(left, graphics.getClipY(), right - left, graphics.getClipHeight());
                drawFrame(graphics, tilesetImage, doorFrame, 0, screenX - slide, screenY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                break;
            }
            case 6:
            case 8: {
                byte doorX = roomObjects[++offset];
                byte doorY = roomObjects[++offset];
                byte openness = roomObjects[++offset];
                int screenX = doorX * 11 - camX;
                int screenY = (doorY + 1) * 11 - camY;
                drawFrame(graphics, spriteSheet, spriteFrames, 52, screenX + 3, screenY - 33, Graphics.TOP | Graphics.LEFT);
                drawFrame(graphics, spriteSheet, spriteFrames, 88, screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                drawFrame(graphics, spriteSheet, spriteFrames, 89, screenX + 22, screenY, Graphics.BOTTOM | Graphics.RIGHT);
                int slide = openness * 18 / 43;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int left = Math.max(clipX, screenX + 3);
                int top = Math.max(clipY, screenY - 33);
                graphics.setClip(left, top, Math.min(clipX + clipWidth, screenX + 22 - 3) - left,
                        Math.min(clipY + clipHeight, screenY) - top);
                drawFrame(graphics, spriteSheet, spriteFrames, 51, screenX + 3 - slide, screenY, Graphics.BOTTOM | Graphics.LEFT);
                drawFrame(graphics, spriteSheet, spriteFrames, 61, screenX + 22 - 3 + slide, screenY, Graphics.BOTTOM | Graphics.RIGHT);
                int lockFrame;
                if (type == 6) {
                    lockFrame = 83;
                } else {
                    lockFrame = 84;
                }
                drawFrame(graphics, spriteSheet, spriteFrames, lockFrame, screenX + 22 - 2 + slide, screenY - 13, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                if (tileSet == 2) {
                    paintTile(graphics, doorX, doorY - 3, 66);
                    paintTile(graphics, doorX + 1, doorY - 3, 66);
                    break;
                }
                paintTile(graphics, doorX, doorY - 3, 87);
                paintTile(graphics, doorX + 1, doorY - 3, 87);
                break;
            }
            default:
                break;
        }
    }

    private void paintLaser(Graphics graphics, int camX, int camY, int offset) {
        byte firstX = roomObjects[++offset];
        byte firstY = roomObjects[++offset];
        byte secondX = roomObjects[++offset];
        byte secondY = roomObjects[++offset];
        byte pattern = roomObjects[++offset];
        byte step = roomObjects[++offset];
        byte ticks = roomObjects[++offset];
        if ((step & 1) == 0 || !switchUsed[currentRoom]) {
            if (secondX != firstX) {
                int left = (firstX + 1) * 11 - camX;
                int right = secondX * 11 - 1 - camX;
                int top = firstY * 11 - 5 - camY;
                int bottom = firstY * 11 + 5 - camY;
                graphics.setColor(127, 127, 127);
                graphics.drawLine(left, bottom, right, bottom);
                graphics.setColor(255, 0, 0);
                graphics.drawLine(left, top, right, top);
            } else {
                int lineX = firstX * 11 + 5 - camX;
                int top = firstY * 11 - 5 - camY;
                int bottom = (secondY - 2) * 11 - camY - 1;
                graphics.setColor(255, 0, 0);
                graphics.drawLine(lineX, top, lineX, bottom);
            }
        }
    }

    private void paintItem(Graphics graphics, int camX, int camY, int offset) {
        byte type = objects[offset];
        if (objects[++offset] == currentRoom) {
            byte itemX = objects[++offset];
            byte itemY = objects[++offset];
            int screenX = itemX * 11 - camX;
            int screenY = itemY * 11 - camY;
            if (type == 66 && !collectedItems[1]) {
                drawFrame(graphics, spriteSheet, spriteFrames, 62, screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
            if (type == 70 && !collectedItems[2]) {
                drawFrame(graphics, spriteSheet, spriteFrames, 81, screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
            if (type == 67 && !collectedItems[0]) {
                drawFrame(graphics, spriteSheet, spriteFrames, 63, screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void paintInventory(Graphics graphics) {
        int icon = 0;
        for (int i = 0; i < collectedItems.length; i++) {
            if (collectedItems[i] && (highlightedItem != i || tickCount % 10 >= 5)) {
                if (i == 0) {
                    icon = 63;
                }
                if (i == 1) {
                    icon = 62;
                }
                if (i == 2) {
                    icon = 81;
                }
                int slotX = 13 + 20 * i;
                int slotY = 163;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(slotX, slotY, 18, 17);
                graphics.setColor(30, 190, 240);
                graphics.drawRect(slotX + 1, slotY + 1, 15, 14);
                drawFrame(graphics, spriteSheet, spriteFrames, icon, slotX + 1 + 8, slotY + 8, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    private void paintTile(Graphics graphics, int tileX, int tileY, int tile) {
        int screenX = tileX * 11 - cameraX;
        int screenY = tileY * 11 - cameraY;
        int sourceX = tile * 11 % tilesetImage.getWidth();
        int sourceY = tile * 11 / tilesetImage.getWidth() * 11;
        tileRect[0] = (short) sourceX;
        tileRect[1] = (short) sourceY;
        tileRect[2] = 11;
        tileRect[3] = 11;
        drawFrame(graphics, tilesetImage, tileRect, 0, screenX, screenY, Graphics.TOP | Graphics.LEFT);
    }

    private void paintDialog(Graphics graphics) {
        if (dialogType == 10) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 182);
        }
        graphics.setColor(0, 0, 0);
        int boxX = 34;
        int boxY = 34;
        int boxWidth = 108;
        int boxHeight = 120;
        if (dialogType == 6 || dialogType == 9 || dialogType == 10) {
            boxHeight -= frameHeight(spriteFrames, 66) + 1;
        }
        if (dialogType != 6) {
            graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
        }
        boxX++;
        boxY++;
        boxWidth -= 2;
        boxHeight -= 2;
        graphics.setColor(30, 190, 240);
        if (dialogType == 9) {
            graphics.setColor(255, 0, 0);
        }
        for (int i = 0; i < 2; i++) {
            graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
            boxX++;
            boxWidth -= 2;
            boxY++;
            boxHeight -= 2;
        }
        graphics.setColor(63, 63, 63);
        if (dialogType == 6) {
            graphics.setColor(255, 255, 255);
        }
        if (dialogType == 9) {
            graphics.setColor(0, 0, 0);
        }
        graphics.fillRect(boxX, boxY, boxWidth + 1, boxHeight + 1);
        int headerHeight = 0;
        int icon = 0;
        String title = null;
        switch (dialogType) {
            case 2:
                icon = 66;
                title = GameMIDlet.getBankString(0);
                break;
            case 4:
                icon = 67;
                title = GameMIDlet.getBankString(2);
                break;
            case 7:
                icon = 69;
                title = GameMIDlet.getBankString(1);
                break;
            case 8:
                icon = 69;
                title = GameMIDlet.getBankString(11);
                break;
            default:
                break;
        }
        if (title != null) {
            drawFrame(graphics, spriteSheet, spriteFrames, icon, boxX, boxY, Graphics.TOP | Graphics.LEFT);
            headerHeight = frameHeight(spriteFrames, icon) + 1;
            int dividerX = boxX + frameWidth(spriteFrames, icon);
            graphics.setColor(30, 190, 240);
            graphics.drawLine(boxX, boxY + headerHeight - 1, boxX + boxWidth, boxY + headerHeight - 1);
            graphics.drawLine(dividerX, boxY, dividerX, boxY + headerHeight - 1);
            graphics.drawString(title, dividerX + 3, boxY + headerHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
            boxY += headerHeight;
            boxHeight -= headerHeight;
            graphics.setColor(255, 255, 255);
        }
        if (dialogType == 6) {
            drawFrame(graphics, spriteSheet, spriteFrames, 72, boxX + 15, boxY + boxHeight + 1, Graphics.TOP | Graphics.LEFT);
            drawFrame(graphics, spriteSheet, spriteFrames, 66, boxX - 5, boxY + boxHeight + 9, Graphics.TOP | Graphics.LEFT);
            int iconWidth = frameWidth(spriteFrames, 66);
            int iconHeight = frameHeight(spriteFrames, 66);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(boxX - 7, boxY + boxHeight + 7, iconWidth + 3, iconHeight + 3);
            graphics.setColor(30, 190, 240);
            graphics.drawRect(boxX - 6, boxY + boxHeight + 8, iconWidth + 1, iconHeight + 1);
            graphics.setColor(0, 0, 0);
        }
        if (dialogType == 9) {
            graphics.setColor(255, 0, 0);
        }
        if (dialogType == 10) {
            graphics.setColor(30, 190, 240);
        }
        int firstLine = 4 * dialogPage;
        int visibleLines = Math.min(4, dialogLineCount - firstLine);
        for (int i = 0; i < visibleLines && firstLine + i < dialogLines.length; i++) {
            String line = dialogLines[firstLine + i];
            if (textAlignment == '\u0001') {
                graphics.drawString(line, 42, 42 + headerHeight + font.getHeight() * i, Graphics.TOP | Graphics.LEFT);
            }
            if (textAlignment == '\u0002') {
                graphics.drawString(line, 88, 42 + headerHeight + font.getHeight() * i, Graphics.TOP | Graphics.HCENTER);
            }
        }
        int arrowX = boxX + boxWidth / 2;
        int arrowY = boxY + boxHeight - 5;
        boolean hasMore = true;
        if ((dialogIndex == dialogIds[dialogGroup].length - 1 || dialogIndex == -1) && dialogPage == (dialogLineCount - 1) / 4) {
            hasMore = false;
        }
        boolean hasPrevious = true;
        if (dialogIndex <= 0 && dialogPage <= 0) {
            hasPrevious = false;
        }
        if (!hasMore) {
            graphics.setColor(0, 0, 0);
            graphics.drawRect(arrowX - 5, arrowY - 3, 9, 9);
            graphics.setColor(30, 190, 240);
            graphics.fillRect(arrowX - 4, arrowY - 2, 8, 8);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(arrowX - 3, arrowY - 1, arrowX + 2, arrowY + 4);
            graphics.drawLine(arrowX + 2, arrowY - 1, arrowX - 3, arrowY + 4);
        } else {
            arrowY += 4;
            graphics.setColor(0, 0, 0);
            graphics.drawLine(arrowX - 5, arrowY - 3, arrowX + 4, arrowY - 3);
            graphics.drawLine(arrowX - 5, arrowY - 2, arrowX - 1, arrowY + 2);
            graphics.drawLine(arrowX + 4, arrowY - 2, arrowX - 0, arrowY + 2);
            graphics.setColor(30, 190, 240);
            graphics.drawLine(arrowX - 4, arrowY - 2, arrowX + 3, arrowY - 2);
            graphics.drawLine(arrowX - 3, arrowY - 1, arrowX + 2, arrowY - 1);
            graphics.drawLine(arrowX - 2, arrowY - 0, arrowX + 1, arrowY - 0);
            graphics.drawLine(arrowX - 1, arrowY + 1, arrowX + 0, arrowY + 1);
        }
        if (hasPrevious) {
            int upY = boxY + 1;
            graphics.setColor(0, 0, 0);
            graphics.drawLine(arrowX - 5, upY + 3, arrowX + 4, upY + 3);
            graphics.drawLine(arrowX - 5, upY + 2, arrowX - 1, upY - 2);
            graphics.drawLine(arrowX + 4, upY + 2, arrowX - 0, upY - 2);
            graphics.setColor(30, 190, 240);
            graphics.drawLine(arrowX - 4, upY + 2, arrowX + 3, upY + 2);
            graphics.drawLine(arrowX - 3, upY + 1, arrowX + 2, upY + 1);
            graphics.drawLine(arrowX - 2, upY + 0, arrowX + 1, upY + 0);
            graphics.drawLine(arrowX - 1, upY - 1, arrowX + 0, upY - 1);
        }
        if (dialogType == 2 || dialogType == 4) {
            drawFrame(graphics, spriteSheet, spriteFrames, 87, 171, 5, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void paintGame(Graphics graphics) {
        if (!readyToDraw) {
            return;
        }
        int viewX = 0;
        int viewY = 0;
        int viewWidth = 176;
        int viewHeight = 182;
        int offsetX = 0;
        int offsetY = 0;
        if (gameState == 6 || gameState == 7 || gameState == 8) {
            if (needRepaint) {
                graphics.setColor(26, 77, 65);
                graphics.fillRect(0, 0, 176, 7);
                graphics.fillRect(0, 117, 176, 65);
                int sideHeight = 110;
                graphics.fillRect(0, 7, 7, sideHeight);
                graphics.fillRect(169, 7, 7, sideHeight);
            }
            graphics.translate(8, 8);
            viewWidth -= 16;
            viewHeight -= 74;
            graphics.setColor(131, 221, 118);
            graphics.drawRect(viewX - 1, viewY - 1, viewWidth + 1, viewHeight + 1);
            centerCamera(cameraScanX >> 4, cameraScanY >> 4, viewWidth, viewHeight);
        }
        if (currentLevel == 1 && currentRoom == 5) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 60);
            graphics.fillRect(0, 122, 176, 60);
            int sideHeight = 62;
            graphics.fillRect(0, 60, 44, sideHeight);
            graphics.fillRect(132, 60, 44, sideHeight);
            offsetX = 44;
            offsetY = 60;
            viewWidth -= 88;
            viewHeight -= 120;
        }
        graphics.translate(offsetX, offsetY);
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
        if (gameState == 11 || gameState == 12) {
            int halfWidth = fadeoutStep * 176 / 2 / 30;
            int halfHeight = fadeoutStep * 182 / 2 / 30;
            int left = 88 - halfWidth;
            int top = 91 - halfHeight;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, top);
            graphics.fillRect(0, top, left, 182 - 2 * top);
            graphics.fillRect(176 - left, top, left, 182 - 2 * top);
            graphics.fillRect(0, 182 - top, 176, top);
            graphics.setClip(left, top, halfWidth * 2, halfHeight * 2);
        }
        map.drawMap(graphics, viewX, viewY, viewWidth, viewHeight, cameraX, cameraY);
        paintObjects(graphics, cameraX, cameraY);
        if (targetX >= 0) {
            graphics.setColor(255, 255, 255);
            int markX = targetX - cameraX;
            int markY = targetY - cameraY;
            int half = targetSize / 2;
            if (targetSize > 12 || targetTicks % 20 < 10) {
                graphics.drawLine(markX - targetSize, markY - targetSize, markX - half, markY - targetSize);
                graphics.drawLine(markX - targetSize, markY - targetSize, markX - targetSize, markY - half);
                graphics.drawLine(markX + targetSize, markY - targetSize, markX + half, markY - targetSize);
                graphics.drawLine(markX + targetSize, markY - targetSize, markX + targetSize, markY - half);
                graphics.drawLine(markX - targetSize, markY + targetSize, markX - half, markY + targetSize);
                graphics.drawLine(markX - targetSize, markY + targetSize, markX - targetSize, markY + half);
                graphics.drawLine(markX + targetSize, markY + targetSize, markX + half, markY + targetSize);
                graphics.drawLine(markX + targetSize, markY + targetSize, markX + targetSize, markY + half);
            }
        }
        graphics.translate(-offsetX, -offsetY);
        if (gameState == 6 && !roomFlags[currentRoom] || gameState == 7 || gameState == 8) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
        }
        if (gameState == 6 || gameState == 7 || gameState == 8) {
            graphics.setColor(131, 221, 118);
            int left = viewX + 4;
            int top = viewY + 4;
            int right = viewX + viewWidth - 4 - 1;
            int bottom = viewY + viewHeight - 4 - 1;
            graphics.drawLine(left, top, left + 32, top);
            graphics.drawLine(left, top, left, top + 26);
            graphics.drawLine(right, top, right - 32, top);
            graphics.drawLine(right, top, right, top + 26);
            graphics.drawLine(left, bottom, left + 32, bottom);
            graphics.drawLine(left, bottom, left, bottom - 26);
            graphics.drawLine(right, bottom, right - 32, bottom);
            graphics.drawLine(right, bottom, right, bottom - 26);
            int circleX = viewX + (viewWidth - 43) / 2;
            graphics.drawArc(circleX, viewY + (viewHeight - 43) / 2, 43, 43, 0, 360);
            graphics.drawLine(circleX, viewY + viewHeight / 2, circleX + 43, viewY + viewHeight / 2);
            if (gameState == 6 && roomFlags[currentRoom] && tickCount % 30 < 20) {
                graphics.setColor(255, 35, 55);
                graphics.drawString(GameMIDlet.getBankString(3), left + 4, left + 4, Graphics.TOP | Graphics.LEFT);
            }
        }
        int textX = 0;
        int textY = 0;
        textX++;
        textY++;
        graphics.setClip(0, 0, 176, 182);
        if (needRepaint) {
            if (gameState == 6) {
                graphics.setColor(131, 221, 118);
                graphics.drawString(GameMIDlet.getBankString(4), viewX + textX, viewY + viewHeight + 5 + textY, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(91, 169, 91);
                graphics.fillRect(viewX, viewY + viewHeight + 5 + font.getHeight() * (1 + menuCursorPos), viewWidth, font.getHeight());
                if (menuCursorPos == 0) {
                    graphics.setColor(255, 255, 255);
                } else {
                    graphics.setColor(131, 221, 118);
                }
                if (roomFlags[currentRoom]) {
                    graphics.drawString(GameMIDlet.getBankString(6), viewX + textX, viewY + viewHeight + 5 + font.getHeight() * 1 + textY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString(GameMIDlet.getBankString(5), viewX + textX, viewY + viewHeight + 5 + font.getHeight() * 1 + textY, Graphics.TOP | Graphics.LEFT);
                }
                if (menuCursorPos == 1) {
                    graphics.setColor(255, 255, 255);
                } else {
                    graphics.setColor(131, 221, 118);
                }
                graphics.drawString(GameMIDlet.getBankString(7), viewX + textX, viewY + viewHeight + 5 + font.getHeight() * 2 + textY, Graphics.TOP | Graphics.LEFT);
            }
            if (gameState == 7) {
                graphics.setColor(131, 221, 118);
                graphics.drawString(GameMIDlet.getBankString(8), viewX + textX, viewY + viewHeight + 5 + textY, Graphics.TOP | Graphics.LEFT);
            }
            if (gameState == 8) {
                graphics.setColor(131, 221, 118);
                graphics.drawString(GameMIDlet.getBankString(9), viewX + textX, viewY + viewHeight + 5 + textY, Graphics.TOP | Graphics.LEFT);
            }
        }
        needRepaint = false;
        paintCount++;
        if (gameState != 6 && gameState != 8 && gameState != 7) {
            paintInventory(graphics);
        }
        if (gameState == 1 && hintTimer > 0 && (hintTimer / 10 & 1) == 1) {
            int hintIcon;
            if (hintType == 72) {
                hintIcon = 87;
            } else {
                hintIcon = 66;
            }
            drawFrame(graphics, spriteSheet, spriteFrames, hintIcon, 171, 5, Graphics.TOP | Graphics.RIGHT);
            if (currentLevel == 0) {
                graphics.setColor(255, 255, 255);
                graphics.drawString(GameMIDlet.getBankString(97), 88, 177, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        if (alarmTimer > 0) {
            int hundredths = alarmTimer * 100 / 25;
            int seconds = hundredths / 100;
            int minutes = seconds / 60;
            int digitWidth = font.substringWidth(timerDigits, 0, 1);
            int boxWidth = digitWidth * 4 + 4 + 2;
            int boxHeight = font.getHeight() + 4;
            int boxX = (176 - boxWidth) / 2;
            int boxY = 3;
            int imageWidth = boxWidth;
            int imageHeight = boxHeight;
            if (seconds != lastTimerSecond) {
                int x = boxX;
                int y = boxY;
                lastTimerSecond = seconds;
                int secondsPart = seconds % 60;
                int secondsTens = secondsPart / 10;
                int secondsOnes = secondsPart % 10;
                if (timerImage == null) {
                    timerImage = Image.createImage((imageWidth + 1 + 7) / 8 * 8, imageHeight + 1);
                }
                Graphics timerGraphics = timerImage.getGraphics();
                timerGraphics.setFont(font);
                timerGraphics.translate(-x, -y);
                timerGraphics.setColor(0, 0, 0);
                timerGraphics.drawRect(x, y, boxWidth, boxHeight);
                x++;
                y++;
                boxWidth -= 2;
                boxHeight -= 2;
                timerGraphics.setColor(30, 190, 240);
                timerGraphics.drawRect(x, y, boxWidth, boxHeight);
                x++;
                y++;
                boxWidth--;
                boxHeight--;
                timerGraphics.setColor(63, 63, 63);
                timerGraphics.fillRect(x, y, boxWidth, boxHeight);
                x++;
                y++;
                timerGraphics.setColor(30, 190, 240);
                timerGraphics.drawSubstring(timerDigits, minutes, 1, x + 1 + digitWidth * 0, y + 1, Graphics.TOP | Graphics.LEFT);
                timerGraphics.drawSubstring(timerDigits, 10, 1, x + 1 + digitWidth * 1 + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                timerGraphics.drawSubstring(timerDigits, secondsTens, 1, x + 1 + digitWidth * 2, y + 1, Graphics.TOP | Graphics.LEFT);
                timerGraphics.drawSubstring(timerDigits, secondsOnes, 1, x + 1 + digitWidth * 3, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.clipRect(boxX, boxY, imageWidth + 1, imageHeight + 1);
            graphics.drawImage(timerImage, boxX, boxY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (gameState == 4) {
            paintDialog(graphics);
        }
        if (gameState == 6 || gameState == 7 || gameState == 8) {
            graphics.translate(-8, -8);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFinished() {
        return finished;
    }

    // frame table: x, y, width, height per frame
    private short[] loadFrames(String path) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            short frameCount = stream.readShort();
            short[] frames = new short[frameCount * 4];
            for (int i = 0; i < frameCount * 4; i++) {
                frames[i] = stream.readByte();
                if (frames[i] < 0) {
                    frames[i] &= 127 + (stream.readByte() << 7);
                }
            }
            stream.close();
            return frames;
        } catch (IOException e) {
            return null;
        }
    }

    private void drawFrame(Graphics graphics, Image image, short[] frames, int frame, int x, int y, int anchor) {
        int index = frame * 4;
        short sourceX = frames[index];
        short sourceY = frames[index + 1];
        short width = frames[index + 2];
        short height = frames[index + 3];
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= width;
        }
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= height;
        }
        if ((anchor & Graphics.HCENTER) > 0) {
            x -= width / 2;
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            y -= height / 2;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        int right = Math.min(x + width, clipX + clipWidth);
        int bottom = Math.min(y + height, clipY + clipHeight);
        if (right - left > 0 && bottom - top > 0) {
            graphics.setClip(left, top, right - left, bottom - top);
            graphics.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private int frameWidth(short[] frames, int frame) {
        return frames[frame * 4 + 2];
    }

    private int frameHeight(short[] frames, int frame) {
        return frames[frame * 4 + 3];
    }
}
