/*
 * Runs the MIDlet twice on file-backed record storage under a fresh home directory. The first run
 * unlocks every badge with the code and writes a best score, and the second run must load both.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 8 and 2: * # 0 9 # on the main menu saves every badge, and the next run loads them. */
public class RecordTest {
  @Test
  public void unlockAllIsSavedAndLoadedByTheNextRun() throws Exception {
    File home = Files.createTempDirectory("home").toFile();
    System.setProperty("user.home", home.getPath());
    String[] args = {"--rms", "file", "--resizableDevice", "240", "320",
        "--appclassloader", "system", "MainPro"};
    GameHost.start(args);
    GameHost.toMainMenu(false);
    // The code ending in 8 must change nothing; only the one ending in 9 unlocks.
    GameHost.key('*', '#', '0', '8', '#');
    assertEquals(0, GameHost.record()[0]);
    GameHost.key('*', '#', '0', '9', '#');
    byte[] record = GameHost.record();
    byte[] expected = new byte[21];
    java.util.Arrays.fill(expected, 0, 15, (byte) 1);
    assertArrayEquals(expected, record);
    // a best score of 12345, six digits with the most significant first
    for (int i = 0; i < 6; i++) {
      // Digits 0 to 5 read as 012345, which is 12345.
      record[15 + i] = (byte) i;
    }
    RecordStorage.saveRecord("coolpoker", record);
    // Destroying the MIDlet lets the second start read the saved file as a new run.
    MIDletBridge.getMIDletAccess().destroyApp(true);

    GameHost.start(args);
    int[] unlocked = (int[]) GameHost.get(GameHost.canvas(), "unlocked");
    for (int i = 0; i < 15; i++) {
      assertEquals(1, unlocked[i]);
    }
    assertEquals(12345, GameHost.intOf(GameHost.canvas(), "bestScore"));
  }
}
