/*
 * Plays level 5 (level index 4) through its first door, then tests both ways the countdown can
 * end. In one the alarm switch sets it to zero and the level runs on to its end screen. In the
 * other the game is saved and a patched record makes the resumed countdown short; it runs out into
 * the caught message, and level 5 restarts at room 0 with the timer cleared.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Level 5: the first room's door starts the countdown, the alarm switch stops it, and at zero level 5 starts over. */
class AlarmTest {
    /**
     * The door is room object type 3, and 43 is the top of openness's range. The countdown must
     * already be at least 5990, so a few ticks may have run before the check.
     */
    static void throughTheDoorToTheNextRoom(Phone phone) {
        phone.walkTo(7, 6);
        phone.waitFor("the door opens for the player", () -> phone.openness(3) >= 43, 3000);
        assertTrue(phone.getInt("gameScreen.alarmTimer") >= 5990, "the countdown starts");
        phone.walkTo(7, 13);
        phone.walkTo(14, 13);
        phone.nextRoom(Phone.RIGHT, 5000);
        int timer = phone.getInt("gameScreen.alarmTimer");
        assertTrue(timer > 0 && timer < 6000, "it runs on: " + timer);
    }

    @Test
    void theAlarmSwitchStopsTheCountdown() {
        Phone phone = Phone.start(false);
        phone.startLevel(4);
        throughTheDoorToTheNextRoom(phone);
        phone.walkTo(4, 2);
        phone.tap(Phone.FIRE);
        assertEquals(0, phone.getInt("gameScreen.alarmTimer"), "stopped");
        phone.walkTo(10, 2);
        phone.tap(Phone.FIRE);
        phone.readDialog();
        phone.waitFor("the level end screen", () -> phone.gameState() == 13, 5000);
    }

    @Test
    void atZeroThePlayerIsCaughtAndLevelFiveStartsOver() {
        Phone phone = Phone.start(false);
        phone.startLevel(4);
        throughTheDoorToTheNextRoom(phone);
        phone.exit();
        // The game exits first so its record store is closed before the patch. The four bytes at
        // offset 33 of record 1, in the store named by string 96, are rewritten so that the
        // resumed countdown reads at most 75.
        phone.patchRecord(GameText.bank(96), 1, 33, (byte) 75, (byte) 0, (byte) 0, (byte) 0);

        Phone again = Phone.start(true);
        again.choose("Weiter");
        again.showsGame();
        again.waitFor("the saved room", () -> again.gameState() == 1, 5000);
        assertEquals(1, again.getInt("gameScreen.currentRoom"));
        assertTrue(again.getInt("gameScreen.alarmTimer") <= 75, "the saved countdown");
        again.waitFor("the caught message", () -> again.gameState() == 4, 6000);
        assertEquals(GameText.dialog(10), again.dialogText());
        again.tap(Phone.FIRE);
        again.waitFor("level 5 from its start", () -> again.gameState() == 1, 5000);
        assertEquals(4, again.getInt("gameScreen.currentLevel"));
        assertEquals(0, again.getInt("gameScreen.currentRoom"));
        assertEquals(0, again.getInt("gameScreen.alarmTimer"));
    }
}
