import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2, a later run: the record saved by one run is loaded by the next. */
public class RecordTest {
  @Test
  public void laterRunLoadsBadgesAndBestScore() throws Exception {
    File home = Files.createTempDirectory("home").toFile();
    System.setProperty("user.home", home.getPath());
    String[] args = {"--rms", "file", "--resizableDevice", "240", "320",
        "--appclassloader", "system", "MainPro"};
    GameHost.start(args);
    byte[] saved = new byte[21];
    saved[3] = 1;
    saved[20] = 7;
    RecordStorage.saveRecord("coolpoker", saved);
    MIDletBridge.getMIDletAccess().destroyApp(true);

    MainPro first = GameHost.midlet;
    GameHost.start(args);
    System.out.println(first + " " + GameHost.midlet);
    int[] unlocked = (int[]) GameHost.get(GameHost.canvas(), "unlocked");
    assertEquals(1, unlocked[3]);
    assertEquals(7, GameHost.intOf(GameHost.canvas(), "bestScore"));
  }
}
