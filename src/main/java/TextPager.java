/*
 * Lays out one of a fixed set of help strings into screen lines and draws them a page at a time.
 * setBounds fixes the area and the initial line-array size, and setText picks the string. layout
 * then splits it at each '&' and wraps each part to the width. paint and the paging methods read
 * the arrays and counts that layout fills, so they must come after it. Each line is stored as
 * start index, length and end index into the text, and paint draws the matching substrings.
 * firstLine is the top line of the current page.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {

	private int originX; // 显示原点X的坐标

	private int originY; // 显示原点Y的坐标

	private int width; // 可显示的宽度

	private int height; // 可显示的高度

	private int red; // 字体的颜色

	private int green;

	private int blue;

	private int maxLines; // 行数组的初始大小

	// 排版后的总行数
	private int lineCount;

	// 当前显示的起始位置
	private int firstLine;

	private int charWidth; // 一个字符的宽度(这里是一个汉字的宽度)

	private int lineHeight; // 行高

	private int linesPerPage; // 每页显示的汉字的行数

	private Font font; // 显示的字体

	private int[] lineStarts; // 每一个小段的开始的索引指针

	private int[] lineLengths; // 每页的显示的每一小段文字的长度

	private int[] lineEnds; // 每页的显示的每一小段文字的结尾的索引指针

	private int charsPerLine; // 一行可以显示的字符数

	private int selected;

	private String text; // 显示的字符串

	private int lineIndex; // 每一小段的索引指针

	// 提示与帮助文字，&为换行标记
	private static String[] helpTexts = {
			"[游戏名称]&扑克接龙超豪华四合一&[版本]&1.0&[邮箱]&contact@mail.example",
			"国王对新来勇士的鼓励", // 1
			"魔力源泉让您的浑身充满活力与斗志，可开启冷月幽境地图。", // 2
			"无数的战斗，证明您是真正的孤独王者、黑夜主宰。可开启蓝海奇迹地图", // 3
			"您在海洋中辉煌与荣耀的证明，可开启丛林地图", // 4
			"您破解了万能与撤销的秘密，您是未来的传奇", // 5
			"前进、前进、前进、再前进，您拥有真正的勇士的心", // 6
			"连续的消除，让世人看到了您智慧的光芒", // 7
			"愚者？智者？！最后的底牌诠释着大智若愚的真义", // 8
			"不反悔，不后退。您是一个诚实的人。", // 9
			"您的智慧让您在规则中游刃有余，您是善于利于一起规则的人", // 10
			"在快要到达终点的时候，您得到了幸福之神的祝福", // 11
			"连续厄运马上结束，希望的光芒已经在望，神赐您转运之星", // 12
			"您是真正的王者，您是无敌的英雄，无数的功勋是最好的证明", // 13
			"您通过数字与数字真实的交接，获得了公正之道", "胜利！胜利了，恭喜您伟大的智者、勇士。",

			// 按键操作帮助
			"目标：&清除所有纸牌&操作秘典：&1.方向键或2、4、6、8键控制移动，5键确认&2.点击选择一张比当前牌大1或小1的纸牌替换当前牌&3.万能牌能替换任意当前牌，同时任何牌都可替换掉万能牌，万能牌每关一张&4.点击撤销可以撤消一步操作&5.A既是最大的也是最小的，可以用一张2或一张K来替换",

			// 触屏操作帮助
			"目标：&清除所有纸牌&操作秘典：&1.使用触摸笔点击响应图标进行操作&2.点击选择一张比当前牌大1或小1的纸牌替换当前牌&3.万能牌能替换任意当前牌，同时任何牌都可替换掉万能牌，万能牌每关一张&4.点击撤销可以撤消一步操作&5.A既是最大的也是最小的，可以用一张2或一张K来替换",

			// 关于
			"[游戏名称]&扑克接龙超豪华四合一&[开发商]&示例工作室&[客服电话]&000-00000000&[客服邮箱]&service@mail.example&[目标]&清除所有纸牌&[操作秘典]&1.方向键或2、4、6、8键控制移动，5键确认&2.点击选择一张比当前牌大1或小1的纸牌替换当前牌&3.万能牌能替换任意当前牌，同时任何牌都可替换掉万能牌，万能牌每关一张&4.点击撤销可以撤消一步操作&5.A既是最大的也是最小的，可以用一张2或一张K来替换",

			// 触屏关于
			"[游戏名称]&扑克接龙超豪华四合一&[开发商]&示例工作室&[客服电话]&000-00000000&[客服邮箱]&service@mail.example&[目标]&清除所有纸牌&[操作秘典]&1.使用触摸笔点击响应图标进行操作&2.点击选择一张比当前牌大1或小1的纸牌替换当前牌&3.万能牌能替换任意当前牌，同时任何牌都可替换掉万能牌，万能牌每关一张&4.点击撤销可以撤消一步操作&5.A既是最大的也是最小的，可以用一张2或一张K来替换"
	};

	// 构造函数
	public TextPager() {
		// charWidth is measured on one Chinese character, so charsPerLine estimates how many such
		// characters fit across.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// 得到一个汉字的宽度
		charWidth = font.stringWidth("测");
		// Two extra pixels per line give spacing between rows.
		lineHeight = font.getHeight() + 2; // 初始化行高

		this.red = 255;
		this.green = 255;
		this.blue = 255;

		selected = 0;
	}

	// 设置显示区域和行数组的初始大小
	public final void setBounds(int x, int y, int width, int height, int maxLines) {
		this.originX = x;
		this.originY = y;
		this.width = width;
		this.height = height;
		this.maxLines = maxLines;
	}

	// 释放资源
	public final void clear() {
		lineStarts = null;
		lineLengths = null;
		lineEnds = null;
		text = null;
	}

	// 设置显示的文字
	public final void setText(int index) {
		text = null;
		text = helpTexts[index]; // 设置显示的字符串
	}

	// 绘制文字,采用逐行显示
	public final void paint(Graphics g) {

		g.setFont(font); // 设置显示的字体

		// 从firstLine开始绘制一页，不超过最后一行，跳过空行
		g.setColor(red, green, blue);
		for (int line = 0; line < linesPerPage && firstLine + line <= lineCount - 1; line++) { // 循环每一有效的行

			// Zero-length lines come from empty segments, such as two '&' in a row; they take up a
			// row but draw nothing.
			if (lineLengths[firstLine + line] > 0) { // 一行有效的汉字
				g.drawString(text.substring(lineStarts[firstLine + line], lineEnds[firstLine + line]), originX, originY
						+ line * lineHeight, 0);
			}
		}

	}

	// 是否有下一页
	public final boolean hasNextPage() {
		if (firstLine + linesPerPage < this.lineCount)
			return true;
		return false;
	}

	// 是否有前一页
	public final boolean hasPrevPage() {
		if (firstLine > 0)
			return true;
		return false;
	}

	// 跳到下一页
	public final void nextPage() {
		if (hasNextPage()) {
			firstLine = firstLine + linesPerPage;
		}
	}

	// 跳到前一页
	public final void prevPage() {
		// The clamp below keeps firstLine from going negative when fewer than a full page of lines
		// lie above it.
		if (firstLine > 0)
			firstLine = firstLine - linesPerPage;
		if (firstLine < 0) {
			firstLine = 0;
		}
	}

	/**
	 * Wraps text from start up to end into lines and returns the index after the last character
	 * placed. For an empty segment it records a zero-length line and returns start + 1.
	 */
	private int wrapFrom(int start, int end) {
		// 换行的过程
		if (start == end) { // 开始等于结束
			addLine(start, 0, start);
			return start + 1;
		} else {
			// The guess starts at charsPerLine characters and then grows one at a time while the
			// measured width still fits. With width 100 and 12-pixel characters the guess is 6;
			// widths 72, 84 and 96 fit, 108 does not, and the line keeps 8 characters.
			int nextPos = start + charsPerLine; // 下一个位置

			// 是否超出字符串范围
			if (nextPos > end) {
				nextPos = end;
			}
			// 循环，直到到达一行的宽度
			while (font.stringWidth(text.substring(start, nextPos)) < this.width) {
				// The rest of the segment fits, so it becomes the last line and end is returned.
				if (nextPos >= end) {
					addLine(start, nextPos - start, nextPos);
					return nextPos;
				}
				nextPos++;
			}
			// 到达宽度的后一个字符
			nextPos--;

			// 每行至少取一个字符
			if (nextPos < start + 1) {
				// Taking at least one character means each recursive call advances, even when a
				// single character is wider than the area.
				nextPos = start + 1;
			}
			addLine(start, nextPos - start, nextPos);

			// 是否为最后一行
			if (nextPos < end) {
				// Each recursion level adds one line, so the depth equals the number of wrapped
				// lines in this segment.
				nextPos = wrapFrom(nextPos, end); // 递归添加剩余的文字
			}
			return nextPos;
		}
	}

	// 排版
	public final void layout() {
		int position = 0;
		lineCount = 0;
		firstLine = 0;

		// Integer division drops a partial row: height 100 with lineHeight 16 gives 6 lines per
		// page.
		linesPerPage = this.height / lineHeight;

		charsPerLine = width / charWidth;

		// Subtracting two keeps the starting guess in wrapFrom short, so the measuring loop
		// normally grows it up to the real width.
		charsPerLine -= 2;

		if (charsPerLine < 0) {
			charsPerLine = 0;
		}

		lineStarts = null;
		// Fresh arrays are made on every layout; addLine grows them when full.
		lineStarts = new int[maxLines];

		lineLengths = null;
		lineLengths = new int[maxLines];

		lineEnds = null;
		lineEnds = new int[maxLines];

		lineIndex = 0; // 一行的索引指针

		while (position < text.length()) {
			int next = text.indexOf("&", position); // 寻找下一个换行的标记,自定义的一种标记

			// 直接到最后
			if (next == -1) {
				// No marker is left, so the rest of the text is wrapped and wrapFrom returns
				// text.length(), which ends the loop.
				position = wrapFrom(position, text.length());
			} else {
				// The return value is not needed here because position jumps past the marker; a
				// marker at position itself yields an empty line.
				wrapFrom(position, next);
				position = next + 1; // 跳过&符号
			}
		}

	}

	// 记录一行的起始、长度和结尾
	private void addLine(int aStart, int aLength, int aEnd) {
		// The first write happens before any growth check, so setBounds must have set maxLines to
		// at least 1.
		lineStarts[lineIndex] = aStart;
		lineLengths[lineIndex] = aLength;
		lineEnds[lineIndex] = aEnd;
		lineIndex++; // 一行的索引指针
		lineCount++; // 总行数加一

		// 数组已满时扩容10行
		if (lineIndex >= lineLengths.length) {

			int[] newLines = new int[lineLengths.length + 10];
			int[] newStarts = new int[lineLengths.length + 10];
			int[] newEnds = new int[lineLengths.length + 10];

			System.arraycopy(lineLengths, 0, newLines, 0, lineLengths.length);
			System.arraycopy(lineStarts, 0, newStarts, 0, lineLengths.length);
			System.arraycopy(lineEnds, 0, newEnds, 0, lineLengths.length);

			lineLengths = null;
			lineLengths = new int[newLines.length];

			lineStarts = null;
			lineStarts = new int[newLines.length];

			lineEnds = null;
			lineEnds = new int[newLines.length];

			// After both copy rounds each array is 10 slots longer, with its old entries at the
			// front.
			System.arraycopy(newLines, 0, lineLengths, 0, newLines.length);
			System.arraycopy(newStarts, 0, lineStarts, 0, newStarts.length);
			System.arraycopy(newEnds, 0, lineEnds, 0, newEnds.length);
		}
	}

}
