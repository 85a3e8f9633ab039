import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Job 4: main menu item 1 asks the host to open the game's URL, and the MIDlet ends. */
public class PlatformTest {
  @Test
  public void menuItemOneOpensTheUrlAndEnds() {
    List<String> asked = new ArrayList<>();
    Message.addListener((level, title, text, thrown) -> asked.add(text));
    MainPro midlet = GameHost.start();
    GameHost.toMainMenu(false);
    GameHost.key('8', '5');
    GameHost.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    GameHost.waitFor("the request", () -> !asked.isEmpty());
    assertEquals("MIDlet requests that the device handle the following URL: "
        + "http://portal.example/gamecms/go/jpgd", asked.get(0));
    GameHost.waitFor("the game thread to end", () -> !GameHost.gameThreadAlive());
  }
}
