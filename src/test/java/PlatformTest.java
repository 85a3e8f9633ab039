import org.junit.Test;

/** Job 4: main menu item 1 asks the host to open the game's URL, and the MIDlet ends. */
public class PlatformTest {
  @Test
  public void menuItemOneOpensTheUrlAndEnds() {
    MainPro midlet = GameHost.start();
    GameHost.toMainMenu(false);
    GameHost.key('8', '5');
    GameHost.waitForUrlAndEnd(midlet);
    GameHost.waitFor("the game thread to end", () -> !GameHost.gameThreadAlive());
  }
}
