import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.function.Consumer;

import org.junit.Test;

/**
 * The 15 badge rules, the four badge slots of a tally and the stage unlocks: levels of stage 0
 * won with * # 0 9 #, the game's counters set before the tally runs.
 */
public class BadgeTest {
  static PokerCanvas canvas;

  static int[] unlocked() {
    return ((int[]) GameHost.get(canvas, "unlocked")).clone();
  }

  /** Wins the level in play, sets the counters, tallies it and returns the badges it unlocked. */
  static int[] win(Consumer<TileGame> counters) {
    TileGame game = GameHost.game();
    int[] before = unlocked();
    GameHost.key('*', '#', '0', '9', '#');
    GameHost.waitFor("the result", () -> GameHost.screen() == 6);
    counters.accept(game);
    GameHost.key('5');
    GameHost.waitFor("the tally", () -> GameHost.intOf(canvas, "phase") == 3);
    GameHost.key('5');
    GameHost.waitFor("the prompt", () -> GameHost.intOf(canvas, "phase") == 4);
    int[] after = unlocked();
    byte[] record = GameHost.record();
    int count = 0;
    for (int i = 0; i < 15; i++) {
      assertEquals(after[i], record[i]);
      count += after[i] - before[i];
    }
    int[] earned = new int[count];
    for (int i = 0, n = 0; i < 15; i++) {
      if (after[i] > before[i]) {
        earned[n++] = i;
      }
    }
    return earned;
  }

  static void nextLevel() {
    GameHost.key('5');
    GameHost.waitFor("the deal", () -> GameHost.screen() == 3
        && GameHost.intOf(GameHost.game(), "state") == 0);
  }

  @Test
  public void badgesFollowTheirRulesFourATallyAndOpenTheStages() {
    GameHost.start();
    GameHost.toMainMenu(false);
    canvas = GameHost.canvas();
    GameHost.play(0);
    // level 1 of stage 0 with undo and wildcard unused; every other counter one short
    assertArrayEquals(new int[] {0, 4}, win(game -> {
      game.peakValue = 6;
      game.remaining = 1;
      game.comboCount = 2;
      game.passCount = 6;
      game.bestStreak = 9;
      game.hintCount = 4;
    }));
    nextLevel();
    // six badges earned, the first four placed
    assertArrayEquals(new int[] {6, 7, 8, 9}, win(game -> {
      game.peakValue = 7;
      game.remaining = 0;
      game.comboCount = 3;
      game.passCount = 7;
      game.bestStreak = 10;
      game.hintCount = 5;
    }));
    nextLevel();
    assertArrayEquals(new int[] {1, 11, 12, 13}, win(game -> {
      game.score = 100000;
      game.bestStreak = 10;
      game.hintCount = 5;
    }));
    // badges 1 to 3 open stages 1 to 3, each played from the main menu
    int[][] earned = {{2, 5}, {3, 10}, {14}};
    int[] level = {20, 20, 40};
    for (int stage = 1; stage < 4; stage++) {
      GameHost.key('8', '5');
      GameHost.waitFor("the main menu", () -> GameHost.screen() == 2
          && GameHost.intOf(canvas, "menuMode") == 0);
      assertEquals(stage, GameHost.play(stage).stageKind);
      int at = level[stage - 1];
      assertArrayEquals(earned[stage - 1], win(game -> {
        game.score = 10000;
        game.level = at;
      }));
    }
    assertArrayEquals(new int[] {1, 1, 1, 1}, (int[]) GameHost.get(canvas, "tabUnlocked"));
  }
}
