/*
 * MIDlet entry point that builds the game canvas first and hands it to the menu canvas. It then
 * routes the platform's lifecycle calls to the game canvas. The public started flag decides which
 * screen startApp shows and whether pause, destroy and sound changes reach the game; it starts
 * false, so those calls do nothing until it is set true.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainPro extends MIDlet {
  private PokerCanvas gameCanvas; // 游戏主面板
  private MenuCanvas menuCanvas; // 菜单面板
  public boolean soundEnabled; // 有声音
  public boolean started = false;

  // 构造函数,建立各个面板的对象
  public MainPro() {
    // 建立游戏主面板对象
    gameCanvas = new PokerCanvas(this);

    // 建立第一个界面（菜单面板）对象
    menuCanvas = new MenuCanvas(this, gameCanvas);
  }

  // 恢复游戏面板并设置声音开关
  public final void toggleSound() {
    if (started) {
      gameCanvas.start();
      // Muting is the inverse of soundEnabled.
      gameCanvas.setMuted(!soundEnabled);
    }
  }

  // 程序开始执行主过程
  public void startApp() {
    // Before the game has started the menu is shown, yet start is still called on the game canvas.
    if (!started) {
      Display.getDisplay(this).setCurrent(menuCanvas);
      gameCanvas.start();
      return;
    }
    Display.getDisplay(this).setCurrent(gameCanvas);
    gameCanvas.start();
  }

  // 暂停应用程序执行
  public void pauseApp() {
    if (started) {
      gameCanvas.pause();
    }
  }

  public void destroyApp(boolean unconditional) {
    if (started) {
      gameCanvas.exit();
    }
  }
}
