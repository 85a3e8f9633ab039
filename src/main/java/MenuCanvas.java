/*
 * Asks whether to turn on background sound before play. The question and both answers are drawn
 * centred, with a cursor beside the chosen answer, and keys flip that choice. Confirming stores
 * the choice on the MIDlet and hands the display to the game canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 第一个界面：询问是否开启背景音
public final class MenuCanvas extends Canvas {
  private MainPro midlet;
  private PokerCanvas gameCanvas;
  private int selectedItem; // 0为是，1为否
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private String[] strings = { "是否开启背景音？", "是", "否" };

  public MenuCanvas(MainPro midlet, PokerCanvas gameCanvas) {
    this.midlet = midlet;
    this.gameCanvas = gameCanvas;
    setFullScreenMode(true);
  }

  // 问题和两个回答居中各占一行，光标指向所选的回答
  protected void paint(Graphics g) {
    ImageBank.fillClipColor(g, 0);
    g.setFont(font);
    g.setColor(255, 255, 255);
    int rowHeight = font.getHeight() + 6;
    // With a 14-pixel font each row is 20 pixels high, so on a 320-pixel screen the three rows
    // start at (320 - 60) / 2 = 130.
    int startY = (getHeight() - 3 * rowHeight) / 2;
    for (int i = 0; i < 3; i++) {
      g.drawString(strings[i], (getWidth() - font.stringWidth(strings[i])) / 2,
          startY + i * rowHeight, 0);
    }
    // Row selectedItem + 1 skips the question row, so the cursor sits level with the chosen answer
    // and to the left of the centre line.
    ImageBank.drawSprite(g, 67, 0, 0, 15, 13, 0,
        (getWidth() - font.stringWidth("测") - 4) / 2 - 24,
        startY + (selectedItem + 1) * rowHeight + (font.getHeight() - 13) / 2, 0);
  }

  // 2、8键或上下键移动光标，5键或确认键选定
  protected void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    if (keyCode == '2' || keyCode == '8' || action == UP || action == DOWN) {
      // With only two answers, 1 - selectedItem flips between 0 and 1, so up and down do the same
      // thing.
      selectedItem = 1 - selectedItem;
      repaint();
    } else if (keyCode == '5' || action == FIRE) {
      midlet.soundEnabled = selectedItem == 0;
      midlet.started = true;
      Display.getDisplay(midlet).setCurrent(gameCanvas);
      midlet.toggleSound();
    }
  }
}
