import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts MainPro in MicroEmulator headless, presses keys as a player does and reads the game's
 * state. PokerCanvas keeps static state, so each test class starts one MIDlet in its own JVM.
 */
public final class GameHost {
  public static MainPro midlet;
  /** What the MIDlet asked the host to open, as the host reports it. */
  public static final List<String> requests = new ArrayList<>();

  static {
    Message.addListener((level, title, text, thrown) -> requests.add(text));
  }

  public static MainPro start() {
    return start(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
        "--appclassloader", "system", "MainPro"});
  }

  public static MainPro start(String[] args) {
    Headless.main(args);
    waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof MainPro
        && current() != null);
    midlet = (MainPro) MIDletBridge.getCurrentMIDlet();
    return midlet;
  }

  /** Waits until the MIDlet has asked the host to open the game's URL and has ended. */
  public static void waitForUrlAndEnd(MainPro ended) {
    waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != ended);
    waitFor("the request", () -> !requests.isEmpty());
    assertEquals("MIDlet requests that the device handle the following URL: "
        + "http://portal.example/gamecms/go/jpgd", requests.get(0));
  }

  public static Displayable current() {
    DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
    return access == null ? null : access.getCurrent();
  }

  /** Presses and releases each key, then gives the game three frames to take it. */
  public static void key(int... codes) {
    for (int code : codes) {
      DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
      access.keyPressed(code);
      access.keyReleased(code);
      sleep(20);
      long end = System.currentTimeMillis() + 400;
      long frame = (Long) get(canvas(), "lastFrameTime");
      for (int frames = 0; frames < 3 && System.currentTimeMillis() < end; sleep(5)) {
        long now = (Long) get(canvas(), "lastFrameTime");
        frames += now != frame ? 1 : 0;
        frame = now;
      }
    }
  }

  public static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting until " + what);
      }
      sleep(10);
    }
  }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  public static PokerCanvas canvas() {
    return (PokerCanvas) get(midlet, "gameCanvas");
  }

  /** Reads a field, private or static, of the game's own classes. */
  public static Object get(Object owner, String name) {
    try {
      Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner instanceof Class ? null : owner);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  public static int intOf(Object owner, String name) {
    return (Integer) get(owner, name);
  }

  public static int screen() {
    return intOf(PokerCanvas.class, "screen");
  }

  public static TileGame game() {
    return (TileGame) get(canvas(), "game");
  }

  public static String toast() {
    return (String) get(canvas(), "toastText");
  }

  /** Answers the sound question and steps through the splash to the main menu. */
  public static void toMainMenu(boolean sound) {
    if (!sound) {
      key('8');
    }
    key('5');
    waitFor("the splash prompt", () -> screen() == 1 && intOf(canvas(), "subState") == 2);
    key('5');
    waitFor("the main menu", () -> screen() == 2 && intOf(canvas(), "menuMode") == 0);
  }

  public static byte[] record() {
    return RecordStorage.loadRecord("coolpoker");
  }

  /** Main menu item 0, then the given stage tab, into play past the intro and the deal. */
  public static TileGame play(int tab) {
    key('5');
    waitFor("the stage choice", () -> screen() == 4 && intOf(canvas(), "subMode") == 1);
    for (int i = 0; i < tab; i++) {
      key('6');
    }
    key('5');
    waitFor("play", () -> screen() == 3 && game() != null);
    TileGame game = game();
    if (intOf(game, "state") == 8) {
      key('5');
    }
    waitFor("the deal", () -> intOf(game, "state") == 0);
    return game;
  }

  public static int[][] nodes(TileGame game) {
    return (int[][]) get(game, "nodes");
  }

  public static int held(TileGame game) {
    return ((int[]) get(game, "heldPiece"))[2];
  }

  public static int selection(TileGame game, int i) {
    return ((int[]) get(game, "selection"))[i];
  }

  /** The rule of the game: ranks one apart, A next to both 2 and K; -1, the wildcard, fits all. */
  public static boolean fits(int held, int piece) {
    int gap = Math.abs(held % 13 - piece % 13);
    return held == -1 || gap == 1 || gap == 12;
  }

  /** Uncovered tiles still on the board that do (want true) or do not fit the held card. */
  public static int tileThatFits(TileGame game, boolean want) {
    int[][] nodes = nodes(game);
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i][0] == 0 && nodes[i][1] > 0 && fits(held(game), nodes[i][7]) == want) {
        return i;
      }
    }
    return -1;
  }

  public static void waitIdle(TileGame game) {
    waitFor("the card to land", () -> intOf(game, "phase") == 0 || game.outcome != 0);
  }

  /** Moves the cursor with 2, 4, 6, 8 onto tile target, or onto button 2 (draw), 3 (undo), 4. */
  public static void moveTo(TileGame game, int mode, int target) {
    waitIdle(game);
    for (int step = 0; step < 60; step++) {
      int now = selection(game, 0);
      if (mode == 1 && now == 1) {
        int[][] nodes = nodes(game);
        int at = selection(game, 1);
        if (at == target) {
          return;
        }
        key(nodes[at][8] > nodes[target][8] ? '2' : nodes[at][8] < nodes[target][8] ? '8' : '6');
      } else if (mode == now) {
        return;
      } else {
        key(now == 1 ? '8' : mode == 1 ? '2' : now < mode ? '6' : '4');
      }
    }
    throw new AssertionError("cursor did not reach " + mode + "/" + target);
  }

  /** Draws from the pile with the draw button and waits for the card to land. */
  public static void draw(TileGame game) {
    moveTo(game, 2, 0);
    key('5');
    waitIdle(game);
  }

  public static boolean gameThreadAlive() {
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        if (frame.getClassName().equals("PokerCanvas") && frame.getMethodName().equals("run")) {
          return true;
        }
      }
    }
    return false;
  }
}
