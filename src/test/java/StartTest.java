/*
 * Drives the game from launch through the sound question and splash to the main menu. Each wait
 * polls host state, so the steps must run in this order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 and 2: the sound question, the splash and the first save record. */
public class StartTest {
  @Test
  public void soundQuestionHandsOverToTheGameWhichCreatesTheRecord() {
    // The launch shows the menu canvas first; the game starts only after the question is answered.
    MainPro midlet = GameHost.start();
    assertTrue(GameHost.current() instanceof MenuCanvas);
    assertFalse(midlet.started);

    // These presses leave sound off, as the muted player and false soundEnabled confirm.
    GameHost.key('8', '2', '8');
    GameHost.key('5');
    GameHost.waitFor("the game canvas, muted", () -> GameHost.current() == GameHost.canvas()
        && (Boolean) GameHost.get(SoundPlayer.class, "muted"));
    assertTrue(midlet.started);
    assertFalse(midlet.soundEnabled);
    // the splash opens on its first image, which it frees when it moves on
    assertEquals(-1, GameHost.intOf(GameHost.canvas(), "subState"));

    // The next key is sent only once the splash reaches its prompt, subState 2.
    GameHost.waitFor("the splash prompt", () -> GameHost.intOf(GameHost.canvas(), "subState") == 2);
    assertEquals(1, GameHost.screen());
    GameHost.key('4');
    GameHost.waitFor("the main menu", () -> GameHost.screen() == 2);
    assertSame(GameHost.canvas(), GameHost.current());
    assertNull(((Object[]) GameHost.get(ImageBank.class, "images"))[78]);
    // The first save record holds 21 bytes, all zero.
    assertArrayEquals(new byte[21], GameHost.record());
  }
}
