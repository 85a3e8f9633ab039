/*
 * Opens the exit item from the main menu and backs out with key -6. It then reopens the item and
 * goes on through the second screen until the MIDlet ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 7: main menu item 4, its two exit screens and their soft keys. */
public class ExitTest {
  @Test
  public void exitScreensGoBackOrOpenTheUrlAndEnd() {
    MainPro midlet = GameHost.start();
    GameHost.toMainMenu(false);
    PokerCanvas canvas = GameHost.canvas();
    // From item 0, key 2 wraps round to item 4.
    GameHost.key('2', '5');
    assertEquals(9, GameHost.intOf(canvas, "menuMode"));
    assertNotNull(GameHost.get(canvas, "exitImage"));
    GameHost.key(-6);
    assertEquals(0, GameHost.intOf(canvas, "menuMode"));
    assertNull(GameHost.get(canvas, "exitImage"));

    GameHost.key('5', -7);
    assertEquals(10, GameHost.intOf(canvas, "menuMode"));
    assertNotNull(GameHost.get(canvas, "logoImage"));
    // Until the last key press the MIDlet is still the current one.
    assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
    GameHost.key(-6);
    GameHost.waitForUrlAndEnd(midlet);
  }
}
