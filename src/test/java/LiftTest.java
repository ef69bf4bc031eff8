/*
 * Level 4 (index 3) is crossed by the lift, two passages and a hint. Fire at (3,4) calls the lift,
 * setting the low nibble of objects[6] to 1, and a second fire boards it. Down rides it to row 9,
 * and fire gets off. A passage at (13,12) sinks into room 1, where a hint of type 74 opens dialog
 * 3. A passage at (12,12) rises into room 2, at row 6 and column 6 or 7, and the terminal there
 * ends the level.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Level 4: a lift ridden from end to end, both kinds of passage, and a hint zone. */
class LiftTest {
    @Test
    void theLiftAndBothPassagesLeadToTheTerminal() {
        Phone phone = Phone.start(false);
        phone.startLevel(3);
        phone.walkTo(3, 4);
        phone.tap(Phone.FIRE);
        assertEquals(1, ((byte[]) phone.get("gameScreen.objects"))[6] & 0xf, "the lift is called");
        phone.tap(Phone.FIRE);
        phone.waitFor("a ride", () -> phone.gameState() == 5, 3000);
        // Down is held until the player's tile row reaches 9, the lift's lower end.
        phone.hold(Phone.DOWN, "the other end", () -> phone.tileY() == 9, 3000);
        Phone.sleep(200);
        phone.tap(Phone.FIRE);
        phone.waitFor("off the lift", () -> phone.gameState() == 1, 3000);
        assertEquals(9, phone.tileY(), "below the wall");

        phone.walkTo(13, 12);
        phone.tap(Phone.FIRE);
        phone.waitFor("sinking into the next room", () -> phone.getInt("gameScreen.currentRoom") == 1, 5000);
        phone.waitFor("play", () -> phone.gameState() == 1, 5000);
        assertEquals(3, phone.tileY());

        phone.waitFor("the hint icon blinks", () -> phone.getInt("gameScreen.hintTimer") > 0, 2000);
        assertEquals(74, phone.getInt("gameScreen.hintType"));
        phone.tap(Phone.FIRE);
        assertEquals(3, phone.getInt("gameScreen.dialogGroup"), "the hint's dialog");
        phone.readDialog();

        phone.walkTo(12, 12);
        phone.tap(Phone.FIRE);
        phone.waitFor("rising into the terminal's room", () -> phone.getInt("gameScreen.currentRoom") == 2, 5000);
        phone.waitFor("play", () -> phone.gameState() == 1, 5000);
        // The arrival column may be 6 or 7, so both pass; the message gives the actual tile.
        assertTrue(phone.tileX() >= 6 && phone.tileX() <= 7 && phone.tileY() == 6, phone.tileX() + "," + phone.tileY());
        phone.walkTo(7, 2);
        phone.tap(Phone.FIRE);
        phone.readDialog();
        phone.waitFor("the level end screen", () -> phone.gameState() == 13, 5000);
    }
}
