import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Job 7: main menu item 4, its two exit screens and their soft keys. */
public class ExitTest {
  @Test
  public void exitScreensGoBackOrOpenTheUrlAndEnd() {
    List<String> asked = new ArrayList<>();
    Message.addListener((level, title, text, thrown) -> asked.add(text));
    MainPro midlet = GameHost.start();
    GameHost.toMainMenu(false);
    PokerCanvas canvas = GameHost.canvas();
    GameHost.key('2', '5');
    assertEquals(9, GameHost.intOf(canvas, "menuMode"));
    assertNotNull(GameHost.get(canvas, "exitImage"));
    GameHost.key(-6);
    assertEquals(0, GameHost.intOf(canvas, "menuMode"));
    assertNull(GameHost.get(canvas, "exitImage"));

    GameHost.key('5', -7);
    assertEquals(10, GameHost.intOf(canvas, "menuMode"));
    assertNotNull(GameHost.get(canvas, "logoImage"));
    assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
    GameHost.key(-6);
    GameHost.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    GameHost.waitFor("the request", () -> !asked.isEmpty());
    assertEquals("MIDlet requests that the device handle the following URL: "
        + "http://portal.example/gamecms/go/jpgd", asked.get(0));
  }
}
