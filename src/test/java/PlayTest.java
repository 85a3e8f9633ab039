/*
 * Plays one level of stage 0 with keys and sound on, in five ordered tests that share the level.
 * They take and refuse tiles, spend draw, undo and wildcard, pause the music, win with the code,
 * then run the tally into level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 10, 11 (instant win), 13 and 16, in one level of stage 0 played with keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  static TileGame game;

  @BeforeClass
  public static void startPlaying() {
    GameHost.start();
    GameHost.toMainMenu(true);
    game = GameHost.play(0);
  }

  static Player player() {
    return (Player) GameHost.get(GameHost.get(GameHost.canvas(), "soundPlayer"), "player");
  }

  @Test
  public void a_takesAMatchingTileAndRefusesAWrongOne() {
    // Waiting for the timer to tick shows the level is running before any key is pressed.
    int time = game.timeLeft;
    GameHost.waitFor("the timer", () -> game.timeLeft < time);
    // Draws until the board holds both an uncovered tile that fits the held card and one that does
    // not.
    while (GameHost.tileThatFits(game, false) < 0 || GameHost.tileThatFits(game, true) < 0) {
      GameHost.draw(game);
    }
    int wrong = GameHost.tileThatFits(game, false);
    GameHost.moveTo(game, 1, wrong);
    GameHost.key('5');
    assertEquals("所选牌无效", GameHost.toast());
    // Field 0 of a node stays 0 while the tile is on the board and becomes 1 once it is taken.
    assertEquals(0, GameHost.nodes(game)[wrong][0]);

    int right = GameHost.tileThatFits(game, true);
    int piece = GameHost.nodes(game)[right][7];
    GameHost.moveTo(game, 1, right);
    GameHost.key('5');
    GameHost.waitIdle(game);
    assertEquals(1, GameHost.nodes(game)[right][0]);
    assertEquals(piece, GameHost.held(game));
    // A first take pays 20, the start of a chain.
    assertEquals(20, game.score);
  }

  @Test
  public void b_drawUndoAndWildcardRefuseOnceUsedUp() {
    // the unused wildcard keeps the level open with the pile empty
    while (game.remaining > 0) {
      GameHost.draw(game);
    }
    // The cursor is still on the draw button, so this press tries to draw from an empty pile.
    GameHost.key('5');
    assertEquals("无可用底牌", GameHost.toast());

    // undo puts the last drawn card back on the pile and uses the level's one undo
    GameHost.moveTo(game, 3, 0);
    GameHost.key('5');
    GameHost.waitIdle(game);
    assertEquals(1, game.remaining);
    assertEquals(0, game.undoCount);
    assertEquals(1, game.passCount);
    GameHost.key('5');
    assertEquals("不能撤消", GameHost.toast());

    GameHost.moveTo(game, 4, 0);
    GameHost.key('5');
    GameHost.waitIdle(game);
    assertEquals(-1, GameHost.held(game));
    GameHost.key('5');
    assertEquals("无万能牌", GameHost.toast());
  }

  @Test
  public void c_musicStopsOnPauseAndStartsOnResume() {
    GameHost.key(-7);
    GameHost.waitFor("the pause menu", () -> GameHost.screen() == 5);
    assertNull(player());
    GameHost.key(-7);
    GameHost.waitFor("play with music again", () -> GameHost.screen() == 3 && player() != null
        && player().getState() == Player.STARTED);
  }

  @Test
  public void d_starHashZeroNineHashWinsAtOnce() {
    GameHost.key('*', '#', '0', '9', '#');
    GameHost.waitFor("the result", () -> GameHost.screen() == 6);
    assertEquals(1, game.outcome);
    assertNull(player());
  }

  /**
   * Sums a running subtotal that grows by step plus subtotal / divisor for each unit. For example,
   * bonus(3, 5, 2) gives subtotals 5, 12 and 23, which sum to 40.
   */
  static int bonus(int units, int step, int divisor) {
    int sum = 0;
    for (int subtotal = 0; units > 0; units--) {
      subtotal = subtotal + step + subtotal / divisor;
      sum += subtotal;
    }
    return sum;
  }

  @Test
  public void e_tallyAddsItAllSavesTheBestAndGoesOnToLevelTwo() {
    // Worked out before the tally runs: the score so far, 5 per second left, a bonus on the
    // longest chain and one on the cards left in the pile.
    int total = game.score + 5 * game.timeLeft + bonus(game.peakValue, 5, 2)
        + bonus(game.remaining, 2, 4);
    GameHost.key('5');
    GameHost.waitFor("the tally", () -> GameHost.intOf(GameHost.canvas(), "phase") == 3);
    GameHost.key('5');
    GameHost.waitFor("the prompt", () -> GameHost.intOf(GameHost.canvas(), "phase") == 4);
    assertEquals("是否继续游戏？", GameHost.toast());
    assertEquals(total, GameHost.intOf(GameHost.canvas(), "score"));
    byte[] record = GameHost.record();
    int best = 0;
    // Bytes 15 to 20 of the record hold the best score as six decimal digits, the most significant
    // first.
    for (int i = 15; i < 21; i++) {
      best = best * 10 + record[i];
    }
    assertEquals(total, best);
    // badge 0 for level 1 of stage 0; not badge 4, as undo and wildcard were used
    assertEquals(1, record[0]);
    assertEquals(0, record[4]);

    GameHost.key('5');
    GameHost.waitFor("level 2 with music", () -> GameHost.screen() == 3 && game.level == 2
        && player() != null && player().getState() == Player.STARTED);
    assertEquals(total, GameHost.intOf(GameHost.canvas(), "score"));
  }
}
