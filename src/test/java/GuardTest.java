/*
 * Level 2 (index 1) tests the guards, reading their rows in gameScreen.guards. The second int of a
 * row is y in 1/16 pixel, and the third int holds the action in its low five bits and the
 * direction in bits 5 to 7. The three tests cover a patrol that sees, chases and catches the
 * player and restarts the room, a tool blow that keeps a guard down for a time, and a standing
 * guard who turns and raises the alarm so the next guard stops.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Level 2: guards patrol and turn, see, chase and catch the player, fall to the tool, and stop in an alarm room. */
class GuardTest {
    static int action(Phone phone, int guard) {
        return ((int[][]) phone.get("gameScreen.guards"))[guard][2] & 0x1f;
    }

    static int guardY(Phone phone, int guard) {
        return ((int[][]) phone.get("gameScreen.guards"))[guard][1];
    }

    @Test
    void aPatrollingGuardSeesChasesAndCatchesThePlayerAndTheRoomRestarts() {
        Phone phone = Phone.start(false);
        phone.startLevel(1);
        int y = guardY(phone, 0);
        // Positions are kept in 1/16 pixel, so 22 << 4 is 22 pixels, two 11-pixel tiles down the
        // guard's loop.
        phone.waitFor("the guard walks his loop", () -> guardY(phone, 0) > y + (22 << 4), 5000);
        phone.walkTo(12, 4);
        phone.waitFor("the alert mark", () -> action(phone, 0) == 11, 15000);
        // The catch may come before the chase action shows, so state 3 ends this wait as well.
        phone.waitFor("the chase", () -> action(phone, 0) == 13 || phone.gameState() == 3, 5000);
        phone.waitFor("the caught message", () -> phone.gameState() == 4, 10000);
        assertEquals(GameText.dialog(10), phone.dialogText());
        assertEquals(1, phone.getInt("gameScreen.levelCaughtCount"));
        phone.tap(Phone.FIRE);
        phone.waitFor("the room restarted", () -> phone.gameState() == 1, 5000);
        assertEquals(2, phone.tileX(), "back where the room was entered");
        assertEquals(2, phone.tileY());
        // The restart keeps the level's caught count at 1 and does not count the catch again.
        assertEquals(1, phone.getInt("gameScreen.levelCaughtCount"));
    }

    @Test
    void theToolKnocksAGuardOutUntilHeGetsUpAndWalksBack() {
        Phone phone = Phone.start(false);
        phone.startLevel(1);
        phone.walkTo(4, 4);
        phone.tap(Phone.FIRE);
        assertTrue(((boolean[]) phone.get("gameScreen.collectedItems"))[0], "the tool in the inventory");
        phone.walkTo(3, 13);
        // 40 << 4 is pixel row 40, which lies inside tile row 3.
        phone.waitFor("the guard up, beyond the closed door", () -> guardY(phone, 0) < (40 << 4), 15000);
        // The first hold crosses to pixel 195 and the second steps back to 190 or less. Both
        // positions fall in tile column 17, since 195 / 11 and 190 / 11 both give 17.
        phone.hold(Phone.RIGHT, "across his way", () -> phone.getInt("gameScreen.playerX") >> 4 >= 195, 5000);
        phone.hold(Phone.LEFT, "a step beside it", () -> phone.getInt("gameScreen.playerX") >> 4 <= 190, 1000);
        phone.waitFor("the guard coming down sees the player", () -> action(phone, 0) == 11, 15000);
        // Up is held until item 0, the tool, is highlighted, which is what this test counts as the
        // guard in reach.
        phone.hold(Phone.UP, "the guard within reach", () -> phone.getInt("gameScreen.highlightedItem") == 0, 1500);
        phone.tap(Phone.FIRE);
        assertEquals(12, action(phone, 0), "knocked out");
        int y = guardY(phone, 0);
        phone.walkTo(2, 15);
        phone.waitFor("the guard gets up", () -> action(phone, 0) != 12, 10000);
        phone.waitFor("and walks again", () -> guardY(phone, 0) != y, 5000);
        assertEquals(1, phone.gameState());
    }

    @Test
    void aStandingGuardTurnsAndInTheAlarmRoomTheOtherStops() {
        Phone phone = Phone.start(false);
        phone.startLevel(1);
        phone.walkTo(3, 14);
        phone.nextRoom(Phone.LEFT, 5000);
        int first = phone.getInt("gameScreen.firstRoomGuard");
        int direction = ((int[][]) phone.get("gameScreen.guards"))[first][2] >> 5 & 7;
        phone.waitFor("the standing guard turns",
                () -> (((int[][]) phone.get("gameScreen.guards"))[first][2] >> 5 & 7) != direction, 6000);
        phone.walkTo(8, 6);
        phone.waitFor("the standing guard's alert", () -> action(phone, first) == 11, 10000);
        assertTrue((Boolean) phone.get("gameScreen.alarmActive"));
        // The guard listed right after the first room's guard is expected to reach action 16.
        phone.waitFor("the other guard stops", () -> action(phone, first + 1) == 16, 2000);
    }
}
