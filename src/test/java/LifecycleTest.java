/*
 * Drives the host's pause, resume and destroy calls straight through MIDletAccess while a level of
 * stage 0 plays with sound on, and checks the game's static flags after each call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 17: the host pauses, resumes and destroys the MIDlet during play. */
public class LifecycleTest {
  @Test
  public void hostPausesResumesAndEndsTheGame() throws Exception {
    GameHost.start();
    GameHost.toMainMenu(true);
    GameHost.play(0);
    MIDletAccess access = MIDletBridge.getMIDletAccess();
    // Pausing must show the pause screen and release the music player, which leaves its player
    // field null.
    access.pauseApp();
    assertTrue((Boolean) GameHost.get(PokerCanvas.class, "paused"));
    assertEquals(5, GameHost.screen());
    assertNull(GameHost.get(GameHost.get(GameHost.canvas(), "soundPlayer"), "player"));

    access.startApp();
    assertFalse((Boolean) GameHost.get(PokerCanvas.class, "paused"));
    assertEquals(GameHost.canvas(), GameHost.current());
    GameHost.key('5');
    GameHost.waitFor("play again", () -> GameHost.screen() == 3);

    access.destroyApp(true);
    // The game loop may still run when destroyApp returns, so the test polls the live threads for
    // PokerCanvas.run.
    GameHost.waitFor("the game thread to end", () -> !GameHost.gameThreadAlive());
    assertTrue((Boolean) GameHost.get(PokerCanvas.class, "exitRequested"));
  }
}
