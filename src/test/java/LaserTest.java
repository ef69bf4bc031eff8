import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Level 3: a laser catches the player, blinks after its wall switch, and can be passed when off. */
class LaserTest {
    /**
     * This reads byte 6 of the first room object of type 5. The tests take even values to mean the
     * beam is on and odd values to mean it is off.
     */
    static int step(Phone phone) {
        return ((byte[]) phone.get("gameScreen.roomObjects"))[phone.roomObject(5) + 6];
    }

    /** Takes level 3's first key, opens its door, and walks into the laser's room. */
    static void toTheLasersRoom(Phone phone) {
        // The key is picked up at (15,3), and fire at (9,6) is used on the door of type 6.
        phone.walkTo(15, 3);
        phone.tap(Phone.FIRE);
        phone.walkTo(9, 6);
        phone.tap(Phone.FIRE);
        phone.waitFor("the door open", () -> phone.openness(6) >= 43, 3000);
        phone.walkTo(9, 14);
        phone.nextRoom(Phone.RIGHT, 5000);
    }

    @Test
    void aLaserCatchesThenBlinksAfterTheSwitchAndIsPassedWhenOff() {
        Phone phone = Phone.start(false);
        phone.startLevel(2);
        toTheLasersRoom(phone);

        // Walking right with the beam on ends play at once; the next wait then expects the caught
        // dialog.
        phone.hold(Phone.RIGHT, "the laser", () -> phone.gameState() != 1, 3000);
        phone.waitFor("the caught message", () -> phone.gameState() == 4, 2000);
        phone.readDialog();
        assertEquals(0, phone.tileX(), "the room restarts where it was entered");
        assertEquals(1, phone.getInt("gameScreen.levelCaughtCount"));

        phone.walkTo(2, 12);
        phone.tap(Phone.FIRE);
        assertTrue(((boolean[]) phone.get("gameScreen.switchUsed"))[1], "the switch is thrown");
        phone.walkTo(2, 14);
        // The player waits for an on phase and then the next off phase, so the crossing starts at
        // the very beginning of an off phase.
        phone.waitFor("the beam turns on", () -> step(phone) % 2 == 0, 3000);
        phone.waitFor("the beam turns off", () -> step(phone) % 2 == 1, 3000);
        phone.hold(Phone.RIGHT, "the far side", () -> phone.tileX() >= 8, 3000);
        assertEquals(1, phone.gameState(), "passed while off");

        phone.walkTo(15, 14);
        phone.tap(Phone.FIRE);
        assertTrue(phone.items()[2], "the second key");
        phone.walkTo(9, 9);
        phone.tap(Phone.FIRE);
        phone.waitFor("its door open", () -> phone.openness(8) >= 43, 3000);
        phone.walkTo(9, 3);
        phone.waitFor("the exit zone ends the level", () -> phone.gameState() == 13, 5000);
        // Item 0, the tool, stays uncollected through all of this level.
        assertFalse(phone.items()[0]);
    }
}
