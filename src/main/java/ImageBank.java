/*
 * Holds a pool of 80 image slots that callers fill from a table of resource paths and then draw
 * from by slot number. loadImage separates where an image lives from which file it comes from: one
 * index picks the slot and the other picks the path. So a slot can be reloaded with different art,
 * and one path can sit in several slots. Drawing reads the slot directly, so a slot must be loaded
 * before it is drawn and must not have been released since. Fills take their colour from a
 * two-entry table of RGB triples.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageBank {
  // 声明各个图片对象的数组
  private static Image[] images = new Image[80];

  // 定义各个图片的路径
  private static String[] imagePaths = {
          "/logo.png", "/man1.png","/man2.png","/man3.png","/logo1.png", "/anykey.png",
          "/uad.png", "/num.png", "/star.png","/select.png","/menu.png","/menu1.png","/cloud.png","/sky.png",
          "/robit.png","/huan.png","/huan1.png", "/back.png",
          "/rmenu.png", "/rmenu1.png", "/pback.png", 
          "/poker.png", "/next.png", "/cancle.png", "/power.png",
          "/gate0.png", "/floor0.png", "/back0.png", "/arrow0.png", "/rote0.png",
          "/gate1.png", "/floor1.png", "/back1.png", "/arrow1.png", "/rote1.png",
          "/gate2.png", "/floor2.png", "/back2.png", "/arrow2.png", "/rote2.png",
          "/gate3.png", "/floor3.png", "/back3.png", "/arrow3.png", "/rote3.png",
          "/fj2.png","/num2.png", "/cancle1.png", "/power1.png",
          "/fly0.png", "/fly1.png", "/fly2.png", "/fly3.png", "/fly0.png",
          "/tick.png", "/next2.png", "/cancle2.png", "/power2.png",
          "/score.png","/score1.png", "/score2.png", "/clear.png",
          "/victory.png", "/fail.png","/fair.png", 
          "/man15.png", "/man12.png", "/meng.png", "/anykey2.png",
          "/close.png", "/mm.png"
          };
  // 预定义的颜色表
  private static int[][] colorTable = {{0, 0, 0}, {255, 255, 255}};

  // 画图
  public static final void drawImage(Graphics g, int i, int x, int y, int r) {
    // Slot i must currently hold an image loaded by loadImage; there is no check here.
    g.drawImage(images[i], x, y, r);
  }

  // 画图部分（忽略transform参数，始终不变换）
  public static final void drawSprite(Graphics g, int imgIndex, int x_src,
      int y_src, int width, int height, int transform, int x_dest, int y_dest,
      int anchor) {
    g.drawRegion(images[imgIndex], x_src, y_src, width, height, Sprite.TRANS_NONE,
        x_dest, y_dest, anchor);
  }

  // 加载图片到images中
  public static final void loadImage(int placeIndex, int imgIndex) {

    try {
    	// The old image is dropped first so it is unreachable while the new one is decoded.
    	if ( images[placeIndex]!=null ) {
    		
    		images[placeIndex]=null;
    		
    	}
    	
      // A missing resource or an index outside either array lands in the catch, which only prints
      // both indexes and leaves the slot null.
      images[placeIndex] = Image.createImage(imagePaths[imgIndex]);
      
      
    } catch (Exception ex) {
    	
         System.out.println( "placeIndex= " + placeIndex + " imgIndex=" + imgIndex);
    }
  }

  // 关闭GC不需要的图片
  public static final void releaseImage(int imgIndex) {
    // The argument is a slot index, the same number loadImage takes as placeIndex, not an index
    // into the path table.
    images[imgIndex] = null;
  }

  // 在裁剪区域中填入一种颜色
  public static final void fillClipColor(Graphics g, int colorIndex) {

    // Index 0 gives black and index 1 white; any other index throws.
    g.setColor(colorTable[colorIndex][0], colorTable[colorIndex][1],
        colorTable[colorIndex][2]);

    // The filled area is whatever clip rectangle the caller set on g, so narrowing the clip first
    // limits the fill to that region.
    g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
  }

  // 清空图形面板中的图片

  public static final void fillClipBlack(Graphics g, int m, int n, int color) {
    // 定义前景色
	  PokerCanvas.graphics.setColor(0, 0, 0);
	   
    g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

  }
}
