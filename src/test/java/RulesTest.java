/*
 * Tests the rules by calling TileGame, TextPager, ImageBank and RecordStorage directly instead of
 * through keys. Levels advance one frame per update(0) call, and a tap is a pointer position
 * followed by a frame. The tests cover random deals played out by taps, the chain score, digit
 * splitting, text paging, image slots and the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, through the classes' public members with the host running. The
 * MIDlet waits at its sound question, so its game thread leaves these levels alone.
 */
public class RulesTest {
  static PokerCanvas host;

  @BeforeClass
  public static void startHost() {
    GameHost.start();
    host = GameHost.canvas();
  }

  static TileGame deal(int stage) {
    TileGame game = new TileGame(host);
    game.startLevel(stage, stage, 2);
    settle(game);
    return game;
  }

  /** Runs frames until the deal is done and no card is in flight. */
  static void settle(TileGame game) {
    // The 2000-frame cap keeps a stuck level from hanging the test, and the loop stops early once
    // the level has an outcome.
    for (int i = 0; i < 2000 && game.outcome == 0
        && (GameHost.intOf(game, "state") != 0 || GameHost.intOf(game, "phase") != 0); i++) {
      game.update(0);
    }
  }

  static void tap(TileGame game, int x, int y) {
    game.setPointer(x, y);
    game.update(0);
    settle(game);
  }

  static void tapButton(TileGame game, int button) {
    int[] hud = (int[]) GameHost.get(game, "hudLayout");
    // hudLayout keeps button positions as x, y pairs from index 10, so button 2 is at entries 14
    // and 15.
    tap(game, hud[10 + 2 * button], hud[11 + 2 * button]);
  }

  static void assertCover(int[][] nodes) {
    for (int[] node : nodes) {
      // A tile counts as free when each of its covering nodes, fields 2 and 3, is either 0 for
      // none or already taken. Field 1 must match that.
      boolean free = (node[2] == 0 || nodes[node[2]][0] > 0) && (node[3] == 0 || nodes[node[3]][0] > 0);
      assertEquals(free ? 1 : 0, node[1]);
    }
  }

  @Test
  public void takesFollowRanksCoverAndTheEndOfALevel() {
    boolean wrapped = false;
    boolean refused = false;
    int[] outcomes = new int[3];
    // Deals up to 400 levels over stages 0 to 3 and stops once an A to K join, a refused tile, a
    // win and a loss have each been seen.
    for (int round = 0; round < 400 && !(wrapped && refused && outcomes[1] > 0 && outcomes[2] > 0);
        round++) {
      TileGame game = deal(round % 4);
      int[][] nodes = GameHost.nodes(game);
      assertCover(nodes);
      for (int move = 0; game.outcome == 0; move++) {
        assertTrue("the level ends", move < 200);
        int held = GameHost.held(game);
        int take = -1;
        for (int i = 0; i < nodes.length; i++) {
          if (nodes[i][0] != 0 || nodes[i][1] == 0) {
            continue;
          }
          int piece = nodes[i][7];
          int score = game.score;
          // Tapping 10 pixels inside the tile's corner, fields 4 and 5, picks the tile. A fitting
          // tile is taken and scores, while any other leaves the board, held card and score as
          // they were.
          tap(game, nodes[i][4] + 10, nodes[i][5] + 10);
          if (GameHost.fits(held, piece)) {
            // Ranks are card % 13, so ranks 0 and 12 count as neighbours; for example, held 13 and
            // piece 25 are 12 apart.
            wrapped |= held >= 0 && Math.abs(held % 13 - piece % 13) == 12;
            assertEquals(1, nodes[i][0]);
            assertEquals(piece, GameHost.held(game));
            assertTrue(game.score > score);
            take = i;
            break;
          }
          refused = true;
          assertEquals(0, nodes[i][0]);
          assertEquals(held, GameHost.held(game));
          assertEquals(score, game.score);
        }
        if (take < 0) {
          int pile = game.remaining;
          int wildcards = game.specialCounts[0];
          // draw, else the wildcard, else the undo that the search for a way on still counts
          tapButton(game, pile > 0 ? 0 : wildcards > 0 ? 2 : 1);
          if (pile > 0) {
            assertEquals(pile - 1, game.remaining);
          } else if (wildcards > 0) {
            assertEquals(wildcards - 1, game.specialCounts[0]);
            assertEquals(-1, GameHost.held(game));
          }
        }
        assertCover(nodes);
        // a level is never lost while a pile card or the wildcard is left
        if (game.remaining > 0 || game.specialCounts[0] > 0) {
          assertTrue(game.outcome != 2);
        }
      }
      int left = 0;
      for (int[] node : nodes) {
        left += node[0] == 0 ? 1 : 0;
      }
      assertEquals(game.outcome == 1, left == 0);
      outcomes[game.outcome]++;
      game.release();
    }
    assertTrue("A joined to K", wrapped);
    assertTrue("a tile refused", refused);
    assertTrue("a level won", outcomes[1] > 0);
    assertTrue("a level lost", outcomes[2] > 0);
  }

  @Test
  public void chainPaysTwentyThenAQuarterMoreAndBreaksOnAnyOtherMove() {
    TileGame game = deal(0);
    // Each step of the chain is the last step plus a quarter of it, rounded down: 20, then 25, 31
    // and 38. The running totals are therefore 20, 45, 76 and 114.
    int[] expected = {20, 45, 76, 114};
    for (int value : expected) {
      game.resolveTurn(1);
      assertEquals(value, game.score);
    }
    game.resolveTurn(0);
    game.resolveTurn(1);
    // Any other move resets the chain, so the next take pays 20 again, while peakValue keeps the
    // longest chain of 4.
    assertEquals(134, game.score);
    assertEquals(4, game.peakValue);
    game.release();
  }

  @Test
  public void digitsAreRightAlignedWithLeadingZeros() {
    int[] digits = {9, 9, 9, 9, 9, 9};
    // splitDigits fills the array right-aligned with leading zeros and returns the count of
    // significant digits, counting 0 as one digit.
    assertEquals(5, TileGame.splitDigits(12345, digits, 6));
    assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, digits);
    assertEquals(1, TileGame.splitDigits(0, digits, 6));
    assertArrayEquals(new int[6], digits);
  }

  @Test
  public void pagerBreaksAtEveryAmpersandWrapsLongLinesAndPages() {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    String[] parts = "[游戏名称]&扑克接龙超豪华四合一&[版本]&1.0&[邮箱]&contact@mail.example".split("&");
    TextPager pager = new TextPager();
    pager.setText(0);
    pager.setBounds(0, 0, 1000, 2 * (font.getHeight() + 2), 1);
    pager.layout();
    assertEquals(6, GameHost.intOf(pager, "lineCount"));
    int[] starts = (int[]) GameHost.get(pager, "lineStarts");
    int[] ends = (int[]) GameHost.get(pager, "lineEnds");
    String text = (String) GameHost.get(pager, "text");
    for (int i = 0; i < 6; i++) {
      assertEquals(parts[i], text.substring(starts[i], ends[i]));
    }
    assertFalse(pager.hasPrevPage());
    pager.nextPage();
    pager.nextPage();
    assertEquals(4, GameHost.intOf(pager, "firstLine"));
    assertFalse(pager.hasNextPage());
    pager.nextPage();
    assertEquals(4, GameHost.intOf(pager, "firstLine"));
    pager.prevPage();
    assertEquals(2, GameHost.intOf(pager, "firstLine"));

    int width = font.stringWidth("扑克接龙超豪");
    pager.setBounds(0, 0, width, 100, 1);
    pager.layout();
    assertTrue(GameHost.intOf(pager, "lineCount") > 6);
    starts = (int[]) GameHost.get(pager, "lineStarts");
    ends = (int[]) GameHost.get(pager, "lineEnds");
    StringBuilder joined = new StringBuilder();
    for (int i = 0; i < GameHost.intOf(pager, "lineCount"); i++) {
      String line = text.substring(starts[i], ends[i]);
      // At a width of six characters, every line must be narrower than the box unless it is a
      // single character. Joined back together, the lines must give the text with only the
      // ampersands removed.
      assertTrue(line, font.stringWidth(line) < width || line.length() == 1);
      joined.append(line);
    }
    assertEquals(text.replace("&", ""), joined.toString());
  }

  @Test
  public void loadingIntoAnOccupiedSlotLeavesTheOtherSlots() {
    Object[] images = (Object[]) GameHost.get(ImageBank.class, "images");
    // slot 62 holds picture 6; slot 70 takes picture 62, then takes it again
    ImageBank.loadImage(62, 6);
    ImageBank.loadImage(70, 62);
    ImageBank.loadImage(70, 62);
    assertNotNull(images[62]);
    assertNotNull(images[70]);
  }

  @Test
  public void recordStoreKeepsOneRecordTheLastSaved() throws Exception {
    // A store never written loads as null, and two saves under one name leave a single record
    // holding the last bytes.
    assertNull(RecordStorage.loadRecord("empty"));
    assertTrue(RecordStorage.saveRecord("store", new byte[] {1, 2}));
    assertTrue(RecordStorage.saveRecord("store", new byte[] {3}));
    assertArrayEquals(new byte[] {3}, RecordStorage.loadRecord("store"));
    RecordStore store = RecordStore.openRecordStore("store", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
  }
}
