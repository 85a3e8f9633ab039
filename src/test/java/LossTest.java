/*
 * Plays one run of stage 0 with sound off across three tests that share the same game and canvas,
 * so they must run in name order. The first plays until a level is lost, the second restarts from
 * that loss and the third works the pause menu of the new level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 11 (auto-play), 14 and 12: a lost level, its restart, then the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LossTest {
  static TileGame game;
  static PokerCanvas canvas;

  @BeforeClass
  public static void startPlaying() {
    GameHost.start();
    GameHost.toMainMenu(false);
    game = GameHost.play(0);
    canvas = GameHost.canvas();
  }

  static boolean muted() {
    return (Boolean) GameHost.get(SoundPlayer.class, "muted");
  }

  @Test
  public void a_autoPlayPlaysOnUntilTheLevelIsLost() {
    // undo, wildcard and all but one pile card used first: auto-play is left with the board
    while (GameHost.screen() == 3) {
      GameHost.draw(game);
      if (game.undoCount > 0) {
        GameHost.moveTo(game, 3, 0);
        GameHost.key('5');
        GameHost.waitIdle(game);
      }
      // With one pile card left the wildcard is played, then * # 0 0 # hands the level to
      // auto-play. A higher score at the result screen shows that auto-play made moves.
      if (game.remaining == 1) {
        GameHost.moveTo(game, 4, 0);
        GameHost.key('5');
        GameHost.waitIdle(game);
        int score = game.score;
        GameHost.key('*', '#', '0', '0', '#');
        GameHost.waitFor("the end of the level", () -> GameHost.screen() == 6);
        assertTrue(game.score > score);
      }
      // A win can come first; its tally and continue prompt are stepped through, so the loop goes
      // on with the next level until one is lost.
      if (game.outcome == 1) {
        GameHost.waitFor("the tally", () -> GameHost.intOf(canvas, "phase") == 3);
        GameHost.key('5');
        GameHost.waitFor("the prompt", () -> GameHost.intOf(canvas, "phase") == 4);
        GameHost.key('5');
        GameHost.waitFor("the deal", () -> GameHost.screen() == 3 && game.outcome == 0
            && GameHost.intOf(game, "state") == 0);
      }
    }
    // The loop leaves play only through a loss, which must come with the pile and the wildcards
    // both empty.
    assertEquals(2, game.outcome);
    assertEquals(0, game.remaining);
    assertEquals(0, game.specialCounts[0]);
  }

  @Test
  public void b_lostLevelRestartsAtLevelOneWithNoScore() {
    GameHost.waitFor("the blink", () -> GameHost.intOf(canvas, "phase") == 2);
    GameHost.key('5');
    GameHost.waitFor("the prompt", () -> GameHost.intOf(canvas, "phase") == 5);
    assertEquals("是否重新开始?", GameHost.toast());
    GameHost.key('5');
    GameHost.waitFor("level 1", () -> GameHost.screen() == 3);
    assertEquals(1, game.level);
    assertEquals(0, game.score);
    assertEquals(0, GameHost.intOf(canvas, "score"));
    // A restart resets both the game's and the canvas's score and deals a fresh pile of 17.
    assertEquals(17, game.remaining);
  }

  @Test
  public void c_pauseMenuResumesSetsSoundHelpsShowsBadgesAndQuits() {
    GameHost.key(-7);
    assertEquals(5, GameHost.screen());
    GameHost.key('5');
    assertEquals(3, GameHost.screen());

    // The run began muted, so choosing the first option of the sound setting turns sound on.
    GameHost.key(-7, '8', '5');
    assertEquals(3, GameHost.intOf(canvas, "pauseMode"));
    GameHost.key('5');
    assertFalse(muted());
    GameHost.key('8', '5');
    assertEquals(2, GameHost.intOf(canvas, "pauseMode"));
    assertTrue(GameHost.intOf(GameHost.get(canvas, "textPager"), "lineCount") > 1);
    GameHost.key(-7);
    assertEquals(0, GameHost.intOf(canvas, "pauseMode"));
    // Each return with key -7 lands on pause mode 0 with the cursor where it was, so one more 8
    // reaches the next item.
    GameHost.key('8', '5');
    assertEquals(1, GameHost.intOf(canvas, "pauseMode"));
    GameHost.key(-6);
    assertEquals(0, GameHost.intOf(canvas, "galleryState"));
    GameHost.key(-7);
    assertEquals(0, GameHost.intOf(canvas, "pauseMode"));
    GameHost.key('8', '5');
    GameHost.waitFor("the main menu", () -> GameHost.screen() == 2);
    assertNull(GameHost.game());
  }
}
