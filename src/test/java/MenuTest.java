/*
 * Walks the main menu with sound on through five ordered tests that share one MIDlet: menu
 * wrapping, the sound setting, help paging, the stage tabs and badge gallery, then starting play.
 * Each test leaves the cursor or screen where the next one expects it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 5, 6, 9 and 15: the main menu, its sound setting and help, stages and badges. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  static PokerCanvas canvas;

  @BeforeClass
  public static void startAtTheMenu() {
    GameHost.start();
    GameHost.toMainMenu(true);
    canvas = GameHost.canvas();
  }

  static int get(String field) {
    return GameHost.intOf(canvas, field);
  }

  static boolean muted() {
    return (Boolean) GameHost.get(SoundPlayer.class, "muted");
  }

  @Test
  public void a_menuHasFiveItemsThatWrap() {
    // The menu wraps both ways: 2 from item 0 lands on item 4, and 8 from item 4 returns to 0.
    assertEquals(0, get("menuIndex"));
    GameHost.key('2');
    assertEquals(4, get("menuIndex"));
    GameHost.key('8');
    assertEquals(0, get("menuIndex"));
    GameHost.key('8', '8', '8');
    assertEquals(3, get("menuIndex"));
    GameHost.key('2', '2', '2');
  }

  @Test
  public void b_soundSettingMutesAndUnmutes() {
    // Item 2 opens the sound setting; its second option mutes and closes it. Pressing 5 twice
    // reopens it and picks the first option.
    GameHost.key('8', '8', '5');
    assertEquals(1, get("menuMode"));
    GameHost.key('8', '5');
    assertEquals(0, get("menuMode"));
    assertTrue(muted());
    GameHost.key('5', '5');
    assertFalse(muted());
  }

  @Test
  public void c_helpPagesAndCloses() {
    // The cursor is still on item 2, so one press of 8 reaches help at item 3.
    GameHost.key('8', '5');
    assertEquals(4, get("menuMode"));
    TextPager pager = (TextPager) GameHost.get(canvas, "textPager");
    int lines = GameHost.intOf(pager, "lineCount");
    int perPage = GameHost.intOf(pager, "linesPerPage");
    assertTrue(lines > 1 && perPage > 1);
    GameHost.key('8');
    // Paging down moves the first line by a whole page, or not at all when every line fits on one
    // page.
    assertEquals(lines > perPage ? perPage : 0, GameHost.intOf(pager, "firstLine"));
    GameHost.key('2');
    assertEquals(0, GameHost.intOf(pager, "firstLine"));
    GameHost.key('5');
    assertEquals(0, get("menuMode"));
    assertNull(GameHost.get(pager, "text"));
    GameHost.key('2', '2', '2');
  }

  @Test
  public void d_stageChoiceWrapsRefusesLockedTabsAndOpensBadges() {
    GameHost.key('5');
    GameHost.waitFor("the stage choice", () -> GameHost.screen() == 4 && get("subMode") == 1);
    assertArrayEquals(new int[] {1, 0, 0, 0}, (int[]) GameHost.get(canvas, "tabUnlocked"));
    // The four tabs wrap: 4 and 6 step by one and 2 and 8 step by two, so 2 from tab 0 lands on
    // tab 2.
    GameHost.key('4');
    assertEquals(3, get("tabIndex"));
    GameHost.key('6');
    assertEquals(0, get("tabIndex"));
    GameHost.key('2');
    assertEquals(2, get("tabIndex"));
    GameHost.key('8', '6');
    assertEquals(1, get("tabIndex"));
    // Tab 1 is still locked, so choosing it only shows a toast and stays on the stage choice.
    GameHost.key('5');
    assertEquals("本地图未开启", GameHost.toast());
    assertEquals(4, GameHost.screen());

    GameHost.key(-6);
    assertEquals(9, get("subMode"));
    GameHost.key(-7);
    GameHost.waitFor("the stage choice", () -> get("subMode") == 1);
    GameHost.key(-7);
    GameHost.waitFor("the main menu", () -> GameHost.screen() == 2 && get("menuMode") == 0);
  }

  @Test
  public void e_badgeGalleryShowsOwnedBadgesAndClearsTheRecord() {
    // The code on the main menu unlocks every badge, which the gallery needs before it shows a
    // badge's name.
    GameHost.key('*', '#', '0', '9', '#');
    GameHost.key('5');
    GameHost.waitFor("the stage choice", () -> GameHost.screen() == 4 && get("subMode") == 1);
    GameHost.key(-6);
    GameHost.key('8', '6', '5');
    assertEquals(5, get("selectedBadge"));
    assertEquals(2, get("galleryState"));
    assertEquals("勇气之章", GameHost.get(canvas, "dialogText"));
    GameHost.key('5');
    assertEquals(0, get("galleryState"));

    GameHost.key(-6);
    assertEquals("是否清空记录?", GameHost.get(canvas, "dialogText"));
    // The clear dialog starts on choice 1, so key 2 moves to choice 0 before 5 confirms it.
    // Clearing zeroes all 21 record bytes.
    assertEquals(1, get("dialogChoice"));
    GameHost.key('2', '5');
    assertEquals(0, get("galleryState"));
    assertArrayEquals(new byte[21], GameHost.record());
    GameHost.key('5');
    assertEquals("还未拥有该徽章", GameHost.toast());
  }

  @Test
  public void f_openStageStartsPlay() {
    GameHost.key(-7);
    GameHost.waitFor("the stage choice", () -> GameHost.screen() == 4 && get("subMode") == 1);
    GameHost.key('5');
    GameHost.waitFor("play", () -> GameHost.screen() == 3);
    assertEquals(0, GameHost.game().stageKind);
  }
}
