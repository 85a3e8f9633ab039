/*
 * Runs a full-screen MIDP game canvas. One worker thread, started by start(), loops in run(). Each
 * pass takes the last key or tap that keyPressed or pointerPressed stored as an action code,
 * advances the screen chosen by the static screen value (1 intro, 2 main menu, 3 play, 4 stage
 * select, 5 pause, 6 results), then repaints and waits for paint to set frameDone before pacing
 * the frame to at least frameDelay milliseconds. changeState loads and releases numbered ImageBank
 * slots and resets the fields a screen needs, while subState, menuMode, subMode, pauseMode, phase
 * and galleryState pick the step inside a screen. Play is handed to a TileGame, whose level score,
 * time, chain and pile counts feed a staged tally on the results screen that can unlock badges.
 * Badge flags and a six-digit best score are read from a 21-byte RecordStorage record when the
 * intro is entered and are written back by saveProgress.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PokerCanvas
        extends Canvas
        implements Runnable {
    /**
     * The owning MIDlet, used to hand platformUrl to platformRequest and to end the application
     * through notifyDestroyed.
     */
    private MainPro midlet;
    /**
     * Current screen, 1 to 6. Both run and paint switch on it. It is set at the end of
     * changeState, and set directly to 3 when play resumes from the pause menu or the result
     * dialog, so those paths keep the game object and its images as they are.
     */
    private static int screen;
    /**
     * Number of badges. The badge tables (badgeLayouts, badgeIcons, badgeCorners, unlocked,
     * bonusFlags) each have this many entries, and strings 12 to 26 hold their names.
     */
    private static byte badgeCount = 15;
    /**
     * Number of rows in dropFrames. updateFalling advances an item's frame up to frameCount - 1,
     * which is 7, before it respawns the item.
     */
    private static byte frameCount = 8;
    /**
     * Set by exit and by the menu's exit paths. It ends the run loop and also breaks the wait for
     * paint, because an ended MIDlet may never paint the frame being waited for.
     */
    private static boolean exitRequested;
    /**
     * Set by pause and cleared by start. hideNotify and showNotify test it so that each hide leads
     * to one pause and the next show leads to one start.
     */
    private static boolean paused;
    /**
     * Static guard that lets start create the worker thread only once. The constructor resets it
     * to false before anything can call start.
     */
    private static boolean threadStarted;

    /**
     * The Graphics passed to the current paint call. The draw helpers (drawGallery, drawToast,
     * drawResultPanel and others) read it instead of taking a parameter, so they only work while
     * paint is running.
     */
    public static Graphics graphics;
    private Font font;
    /**
     * Action code for the next frame. Key and pointer handlers write it under the canvas lock, and
     * run reads and clears it once per frame, so a second event in the same frame replaces the
     * first. Codes: 1 up, 2 left, 3 down, 4 right, 5 confirm, 6 and 7 the two option keys, 9 '*',
     * 10 '#', 11 '0', 12 '9'.
     */
    private int pendingAction;
    /**
     * Handshake between the two threads: run clears it before repaint and spins until paint sets
     * it, so game state is not changed while a frame is still being drawn.
     */
    private boolean frameDone;
    /**
     * Fixed at 240 by the constructor rather than read from the canvas. All the layout tables
     * (menuPositions, tabPositions, badgeLayouts) use coordinates in that width.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Height of the small system font. Dialog rows are spaced fontHeight + 6 apart and result rows
     * fontHeight + 2 apart.
     */
    private static int fontHeight;
    /**
     * Width of one character of the font, used only to place the dialog cursor left of the centred
     * rows.
     */
    private static int charWidth;
    /**
     * On screen 1 the intro step, from -1 up to 3. On the results screen it is set to 0 in phase 1
     * and then cycles 0..6 in phase 3, where paint shows the continue prompt only while it is 3 or
     * more, which makes the prompt blink.
     */
    private int subState;
    /**
     * Shared counter for timed steps: intro countdowns, the menu entry delay (100 down to 0), and
     * the fade-outs that count up to 100 in steps of 25 before changeState moves on.
     */
    private int timer;
    /**
     * Intro offset: frames waited on the first image in subState -1, then the slide distance of
     * the two side images in subState 0.
     */
    private int scrollX;
    /**
     * One 0 or 1 per badge. It is stored as bytes 0..14 of the record, drawn in the gallery and
     * read by changeState(4) to open stage tabs.
     */
    private int[] unlocked;
    /**
     * The six decimal digits of bestScore, most significant first. They are stored as record bytes
     * 15..20 and drawn as 8-px-wide glyphs in the gallery.
     */
    private int[] scoreDigits;
    /**
     * Best total score. It is rebuilt from scoreDigits on load and compared against score when a
     * tally finishes.
     */
    private int bestScore;

    private Random random;

    /**
     * Highlighted row in both the main menu and the pause menu, 0..4 with wrap-around.
     * changeState(2) and changeState(5) reset it to 0.
     */
    private int menuIndex;
    /**
     * Main menu step: 0 the entry list, 1 the sound dialog, 2 the badge gallery, 3 the entry
     * delay, 4 help text, 5 the fade-out to stage select, 9 and 10 the two full-image exit
     * screens.
     */
    private int menuMode;
    /**
     * Counts 0, 1, 2, so the drifting menu sprites move one pixel every third frame.
     */
    private int animTick;
    /**
     * Three x, y pairs for the drifting menu sprites. The x values sit at even indices and are
     * wrapped against driftWidths.
     */
    private int[] animPos;
    /**
     * Blink state of the menu character: [0] is the sprite frame (0 or 1), [1] counts ticks, and
     * [2] counts toggles in the current burst.
     */
    private int[] animFrame;

    /**
     * Eight particle rows of {animation frame 0..3, x, y}. Only the first particleParams[0] rows
     * are updated and drawn.
     */
    private int[][] particles;
    /**
     * Particle settings from initParticles: {count, area x, area y, area width, area height}. A
     * particle that finishes its four frames moves to a random spot in that area.
     */
    private int[] particleParams;
    /**
     * Six effect items for the results screen, each {rise ticks left, pixels per tick, x, y, burst
     * frame}. Frame 0 is drawn as a small white streak and frames 1..7 come from dropFrames.
     */
    private int[][] fallingItems;
    /**
     * Results-screen counter: the phase 1 countdown from 100, the phase 2 blink and timeout count
     * up to 80, and the hold of up to 30 frames after the tally.
     */
    private int frameCounter;

    /**
     * Progress through the key sequence that unlocks all badges, 0 to 4.
     */
    private int sequenceStep;
    /**
     * Row chosen in the sound dialog: 0 unmutes the player and 1 mutes it. Both the main menu and
     * the pause menu reset it to 0 when opening the dialog.
     */
    private int selectedItem;
    /**
     * Selected stage tab, 0..3. tabPositions puts 0 and 1 on the upper row and 2 and 3 on the
     * lower row, which is why up and down move by 2.
     */
    private int tabIndex;
    /**
     * Which of the four stage tabs can be played. It is built in changeState(4): tab 0 is always
     * open and tabs 1..3 follow unlocked[1..3].
     */
    private int[] tabUnlocked;
    /**
     * Tab confirmed in stage select. changeState(3) passes it to TileGame.startLevel.
     */
    private int chosenIndex;
    /**
     * Stage-select step: 0 just entered, 1 browsing tabs, 2 fading out before play starts, 9 badge
     * gallery.
     */
    private int subMode;

    /**
     * Total score across levels. It is cleared when a game starts and when a failed level is
     * retried, and kept when the next level is entered, so a badge test such as score >= 10000 can
     * be met over several levels.
     */
    private int score;
    /**
     * Results step: 1 effect before the tally, 7 rows appearing one by one, 3 counting the tally,
     * 4 next-level dialog, 2 blink before the retry dialog, 5 retry dialog.
     */
    private int phase;
    /**
     * Tally stage used by stepScoring and stepScoringFast (0..6), plus 7 to finish, 8 to hold, and
     * 9 to save and then return to 8.
     */
    private int scoreStage;
    /**
     * Per-badge flags set by checkAchievements for badges earned by this result that are not
     * unlocked yet. spawnBonus clears each flag as it moves the badge into a slot.
     */
    private int[] bonusFlags;
    /**
     * Number of flags checkAchievements set. When it is zero the tally skips the badge stage and
     * the last row gets strings[41].
     */
    private int bonusCount;
    /**
     * Number of whole 44-px middle bands in the stretched result panel.
     */
    private int fullRows;
    /**
     * Height of the partial middle band drawn after the whole bands, so the panel reaches exactly
     * the height computed in phase 1.
     */
    private int remainderRow;
    /**
     * Working copy of game.remaining that tally stage 5 counts down to zero.
     */
    private int pileCardsLeft;
    /**
     * Top of the result panel, centred vertically from the stretched panel height.
     */
    private int panelY;
    private int panelX;
    /**
     * Working copy of game.peakValue that tally stage 4 counts down to zero.
     */
    private int chainLeft;
    /**
     * The six text rows of the result panel: total, level score, time, chain, pile and badges.
     * Each number is rebuilt into its row as the tally changes it.
     */
    private String[] resultLines;
    /**
     * Growing payment for the chain and pile stages. Each step adds a fixed amount plus a fraction
     * of the previous payment. It is reset to 0 between stages.
     */
    private int subtotal;
    /**
     * Counts three calls per stage for tally stages 0 and 1, which pause before any number
     * changes.
     */
    private int stageTick;
    /**
     * Next free badge slot, 0..4. spawnBonus refuses to start a badge once it reaches 4.
     */
    private int bonusSlot;
    /**
     * Four badge slots of {in use, badge index, x, y, countdown}. Paint shows the large badge
     * while the countdown is nonzero and the small icon once it reaches 0.
     */
    private int[][] bonusSlots;
    /**
     * Slot whose countdown stage 6 is currently running down.
     */
    private int activeSlot;
    /**
     * Text of the sliding toast. The results screen also uses it as the prompt line of the
     * next-level or retry dialog.
     */
    private String toastText;

    /**
     * Toast animation: [0] divisor of the toast height (4 nearly hidden, 1 fully shown), [1]
     * frames left, [2] 0 for the bottom edge and any other value for the top, [3] 0 while sliding
     * in and 1 while sliding out.
     */
    private int[] toastState = new int[4];
    /**
     * The running level. It is created in changeState(3), released when the player leaves for the
     * menu, and drawn under the pause and result overlays.
     */
    private TileGame game;
    /**
     * Copy of game.outcome taken when play ends. changeState(6) uses it to choose between the
     * cleared path (phase 1) and the failed path (phase 2).
     */
    private int resultKind;
    /**
     * Screen height minus 320; it is negative on shorter screens. It is public, but no code in
     * this class reads it.
     */
    public int offsetY;
    /**
     * Pause step: 0 the five-entry list, 1 badge gallery, 2 help text, 3 sound dialog.
     */
    private int pauseMode;
    /**
     * Badge shown or highlighted in the gallery, 0..14.
     */
    private int selectedBadge;
    /**
     * Gallery overlay shared by the gallery opened from the menu, from stage select and from
     * pause.
     */
    private int galleryState;
    /**
     * Detail popup countdown. It starts at 150 and handleGalleryKey subtracts 50 each frame, so
     * the large badge shows for three frames before the small icon replaces it.
     */
    private int dialogTimer;
    /**
     * Highlighted row, 0 or 1, in the clear-record prompt and the result dialogs. It selects which
     * of strings[29] and strings[30] the cursor marks.
     */
    private int dialogChoice;
    /**
     * Heading of the open gallery overlay: the badge name in the detail popup, or strings[28] for
     * the clear prompt.
     */
    private String dialogText;
    private int animCounter;
    /**
     * Cursor frame, 0 or 1. Sprites drawn from image 67 read it as a 15-px source offset, so the
     * cursor alternates every four frames.
     */
    private int frameToggle;

    /**
     * Widths of the three drifting menu sprites. A sprite that passes the right edge restarts at
     * minus its own width, so it re-enters fully off screen.
     */
    private byte[] driftWidths = { 76, 74, 52 };
    /**
     * x, y pairs for the five main menu entries. They are used for the highlight sprite, the 74 by
     * 28 tap areas and the particle origin.
     */
    private int[] menuPositions = { 101, 129, 134, 176, 98, 209, 149, 234,
            130, 275 };
    /**
     * Pairs of {source x in image 1, width} for the four stage tabs. Every tab is 109 px tall,
     * both when drawn and when tapped.
     */
    private int[] tabRegions = { 0, 123, 123, 112, 236, 110, 346, 125 };
    /**
     * x, y pairs where the four stage tabs are drawn and tapped. Entry i lines up with the same
     * offsets in tabRegions.
     */
    private int[] tabPositions = { 1, 77, 124, 79, 6, 182, 115, 181 };
    /**
     * Lays out and pages the help text and badge descriptions. It is created in changeState(1) and
     * cleared whenever a text view closes.
     */
    private TextPager textPager;
    /**
     * Music player. It is stopped on pause, released before the sound dialog and result screens,
     * and restarted on track 3 whenever play resumes.
     */
    private SoundPlayer soundPlayer;
    /**
     * String index of the bottom-left page label on touch screens: 44 or 45, or -1 when the text
     * fits on one page, in which case no label is drawn.
     */
    private int pageHint;
    /**
     * Frame counter on the results screen. It delays when the option key 7 or 6 may skip a step,
     * and when the continue prompt appears.
     */
    private int idleTicks;
    /**
     * Result rows shown so far in phase 7, 0 to 6.
     */
    private int visibleRows;
    /**
     * Counts 0..3 so that phase 7 reveals one result row every fourth frame.
     */
    private int rowTicks;
    /**
     * Full-screen image for menu modes 9 and 10. Loading failures are ignored, so it may be null.
     */
    private Image logoImage;
    private Image exitImage;
    /**
     * Address handed to the platform by the second menu entry and by menu mode 10, just before the
     * application ends.
     */
    private String platformUrl;
    /**
     * Minimum milliseconds between frames. run sleeps off whatever part of it update and paint did
     * not use.
     */
    private static int frameDelay = 30;

    /**
     * Burst frames in image 3, rows of {source x, source y, width, height, x offset, y offset}.
     * The offsets are subtracted from an item's position so each frame is drawn around that point.
     */
    private int[][] dropFrames;

    /**
     * Large badges in image 61, rows of {source x, source y, width, height, screen x, screen y}.
     * The gallery draws unlocked badges at the screen position, taps are tested against width and
     * height, and the result panel and detail popup reuse the source rectangle.
     */
    private int[][] badgeLayouts;

    private int[][] badgeIcons;

    /**
     * Time the last frame finished. It is 0 before the first frame, which skips pacing once.
     */
    private long lastFrameTime = 0;

    /**
     * All displayed text, referred to by index everywhere: 2..5 are the tab titles drawn as
     * strings[2 + tabIndex], 12..26 the badge names, 29 and 30 the two dialog rows, and 35..40 the
     * result row prefixes.
     */
    private String[] strings;

    /**
     * Set to 1 by a tap during play. run passes touchX and touchY to the game after its update and
     * resets the mode to 0.
     */
    private static int touchMode = 0;
    private static int touchX = 0;
    private static int touchY = 0;
    /**
     * Read from hasPointerEvents and then set to false. When it is false, pointerPressed ignores
     * every tap and the key versions of images and help text are used.
     */
    private boolean hasPointer;

    private int[][] badgeCorners;

    /**
     * Sets up the fixed layout tables and the font metrics, creates the sound player, then enters
     * the intro through changeState(1). The metrics must be set before that call, because the
     * intro's state and the later dialogs depend on them.
     */
    public PokerCanvas(MainPro midlet)
    {
        platformUrl = "http://portal.example/gamecms/go/jpgd";
        badgeLayouts = new int[badgeCount][];
        // Rows built one element at a time rely on Java's zero default for the element left out,
        // here the source x of badge 0.
        badgeLayouts[0] = new int[6];
        badgeLayouts[0][1] = 15; badgeLayouts[0][2] = 62; badgeLayouts[0][3] = 60; badgeLayouts[0][4] = 3; badgeLayouts[0][5] = 18;
        badgeLayouts[1] = new int[6];
        badgeLayouts[1][0] = 62; badgeLayouts[1][2] = 72; badgeLayouts[1][3] = 83; badgeLayouts[1][4] = 66; badgeLayouts[1][5] = 17;
        badgeLayouts[2] = new int[] { 134, 19, 60, 56, 139, 19 };
        badgeLayouts[3] = new int[] { 883, 27, 61, 56, 178, 61 };
        badgeLayouts[4] = new int[] { 194, 18, 63, 57, 8, 81 };
        badgeLayouts[5] = new int[] { 257, 19, 44, 54, 72, 108 };
        badgeLayouts[6] = new int[] { 301, 14, 66, 66, 114, 89 };
        badgeLayouts[7] = new int[] { 367, 23, 65, 52, 173, 116 };
        badgeLayouts[8] = new int[] { 432, 19, 60, 56, 1, 145 };
        badgeLayouts[9] = new int[] { 492, 13, 61, 66, 55, 165 };
        badgeLayouts[10] = new int[] { 553, 18, 60, 59, 121, 161 };
        badgeLayouts[11] = new int[] { 613, 23, 56, 54, 187, 170 };
        badgeLayouts[12] = new int[] { 669, 16, 62, 60, 2, 216 };
        badgeLayouts[13] = new int[] { 731, 20, 61, 63, 80, 225 };
        badgeLayouts[14] = new int[] { 792, 12, 92, 66, 146, 211 };
        // Frames 0 and 7 are likewise filled partly and rely on zero for the element not assigned.
        dropFrames = new int[frameCount][];
        dropFrames[0] = new int[6];
        dropFrames[0][1] = 47; dropFrames[0][2] = 41; dropFrames[0][3] = 45; dropFrames[0][4] = 22; dropFrames[0][5] = 21;
        dropFrames[1] = new int[] { 43, 37, 59, 65, 30, 29 };
        dropFrames[2] = new int[] { 102, 24, 70, 78, 34, 34 };
        dropFrames[3] = new int[] { 171, 14, 79, 88, 40, 38 };
        dropFrames[4] = new int[] { 250, 14, 87, 93, 44, 42 };
        dropFrames[5] = new int[] { 337, 11, 89, 99, 43, 46 };
        dropFrames[6] = new int[] { 426, 9, 93, 101, 50, 50 };
        dropFrames[7] = new int[6];
        dropFrames[7][0] = 519; dropFrames[7][2] = 93; dropFrames[7][3] = 101; dropFrames[7][4] = 50; dropFrames[7][5] = 50;
        // Small badge icons in image 71: {source x, source y, width, height}, in the same order as
        // badgeLayouts.
        badgeIcons = new int[badgeCount][];
        badgeIcons[0] = new int[4];
        badgeIcons[0][1] = 7; badgeIcons[0][2] = 31; badgeIcons[0][3] = 30;
        badgeIcons[1] = new int[4];
        badgeIcons[1][0] = 31; badgeIcons[1][2] = 37; badgeIcons[1][3] = 41;
        badgeIcons[2] = new int[] { 68, 9, 29, 28 };
        badgeIcons[3] = new int[] { 441, 13, 31, 28 };
        badgeIcons[4] = new int[] { 97, 9, 31, 28 };
        badgeIcons[5] = new int[] { 128, 9, 23, 27 };
        badgeIcons[6] = new int[] { 151, 7, 32, 33 };
        badgeIcons[7] = new int[] { 183, 11, 33, 26 };
        badgeIcons[8] = new int[] { 216, 9, 30, 28 };
        badgeIcons[9] = new int[] { 246, 6, 30, 33 };
        badgeIcons[10] = new int[] { 276, 9, 31, 29 };
        badgeIcons[11] = new int[] { 307, 11, 27, 27 };
        badgeIcons[12] = new int[] { 334, 8, 31, 30 };
        badgeIcons[13] = new int[] { 365, 9, 31, 32 };
        badgeIcons[14] = new int[] { 396, 6, 45, 33 };
        // Indices into this array appear as bare numbers throughout the class, so inserting or
        // removing an entry shifts every later reference.
        strings = new String[] { "磁盘空间已满", "本地图未开启", "天空之城",
                "冷月幽境", "蓝海奇迹", "丛林闲趣", "所选牌无效", "无可用底牌",
                "不能撤消", "无可撤消的操作", "无万能牌", "帮助关于", "明日之星",
                "魔力源泉", "黑夜王者", "湛蓝之冠", "潜力之星", "勇气之章",
                "智慧之章", "愚者之章", "诚实之章", "狡诈之章", "幸福之章",
                "转运之星", "英雄之章", "公正之章", "胜利之章", "还未拥有该徽章",
                "是否清空记录?", "是", "否", "是否开启背景音？", "帮助说明",
                "是否重新开始?", "恭喜过关", "总分：", "本关分：", "剩余时间：",
                "最大连续数：", "底牌：", "徽章奖励：", "无", "按5键继续",
                "是否继续游戏？", "上页", "下页", "返回", "点击屏幕继续" };
        // Top-left corners used to hit-test badge taps. Each must equal screen x and y in the
        // matching badgeLayouts row, where the badge is drawn; width and height are taken from
        // badgeLayouts.
        badgeCorners = new int[][] { { 3, 18 }, { 66, 17 }, { 139, 19 },
                { 178, 61 }, { 8, 81 }, { 72, 108 }, { 114, 89 }, { 173, 116 },
                { 1, 145 }, { 55, 165 }, { 121, 161 }, { 187, 170 }, { 2, 216 },
                { 80, 225 }, { 146, 211 } };
        threadStarted = false;
        this.midlet = midlet;
        this.hasPointer = hasPointerEvents();
        this.hasPointer = false;
        this.random = new Random();
        // Full-screen mode is set before getHeight is read, so the stored height is taken after
        // the switch.
        setFullScreenMode(true);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The width is fixed while the height comes from the canvas, so on a 240 by 320 screen
        // offsetY and the (screenHeight - 320) / 2 offsets are 0.
        screenWidth = 240;
        screenHeight = getHeight();
        fontHeight = this.font.getHeight();
        // Width of a single wide character of the font. The dialog cursor is placed from it at
        // (screenWidth - charWidth - 4) / 2 - 24.
        charWidth = this.font.stringWidth("测");
        // Extra height beyond 320 px: 0 on a 320-px screen, 40 on a 360-px screen, negative below
        // 320.
        this.offsetY = screenHeight - 320;

        this.soundPlayer = new SoundPlayer();

        // Enters the splash screen. This also reads the saved record and creates textPager, which
        // later screens rely on.
        changeState(1, true);
    }

    public final void setMuted(boolean muted)
    {
        this.soundPlayer.setMuted(muted);
    }

    protected final void pointerReleased(int x, int y)
    {
    }

    protected final void pointerDragged(int x, int y)
    {
    }

    /**
     * Turns a tap into an action code for run or, for some targets, changes the selection
     * directly. A tap on a row that is already selected confirms it, so one tap picks and a second
     * tap activates. It is synchronized with the read in run, and it returns at once when
     * hasPointer is false.
     */
    protected final synchronized void pointerPressed(int x, int y)
    {
        if (!this.hasPointer)
        {
            return;
        }
        // The waiting step of the intro takes a tap anywhere as confirm, just as keyPressed treats
        // any key.
        if ((screen == 1) && (this.subState == 2))
        {
            this.pendingAction = 5;
            return;
        }
        int row;
        switch (screen)
        {
            case 1:
                // During the first intro image a tap skips it, and run's subState -1 branch
                // handles that confirm on the next frame.
                if (this.subState == -1)
                {
                    this.pendingAction = 5;
                }
                break;
            case 2:
                switch (this.menuMode)
                {
                    case 0:
                        // Each entry's tap area is 74 by 28 px from its menuPositions corner. A
                        // tap confirms at once, unlike the dialogs that need a second tap.
                        for (int i = 0; i < 5; i++)
                        {
                            if (TileGame.isInside(x, y,
                                    this.menuPositions[(i << 1)],
                                    this.menuPositions[((i << 1) + 1)], 74, 28))
                            {
                                this.menuIndex = i;
                                this.pendingAction = 5;
                                return;
                            }
                        }
                        break;
                    // menuRowAt returns 1 or 2 for the two dialog rows. Subtracting one gives the
                    // selectedItem value, where 0 unmutes and 1 mutes.
                    case 1:
                        if ((row = menuRowAt(x, y)) > 0)
                        {
                            row--;
                            if (this.selectedItem == row)
                            {
                                this.pendingAction = 5;
                                return;
                            }
                            this.selectedItem = row;
                        }
                        break;
                    case 2:
                        handleGalleryTap(x, y);
                        break;
                    // The help text view: the returns label in the bottom-right corner closes it
                    // with action 7.
                    case 4:
                        if ((x > screenWidth - this.font.stringWidth(this.strings[46]))
                                && (y > screenHeight - this.font.getHeight() - 4))
                        {
                            this.pendingAction = 7;
                            return;
                        }
                        // The bottom-left label names the page it leads to: pageHint 44 steps
                        // back and 45 steps forward. It flips once no further page exists in that
                        // direction.
                        if ((x < this.font.stringWidth(this.strings[46]) + 2)
                                && (y > screenHeight - this.font.getHeight() - 4))
                        {
                            if (this.pageHint == 44)
                            {
                                this.textPager.prevPage();
                                if (!this.textPager.hasPrevPage())
                                {
                                    this.pageHint = 45;
                                }
                            }
                            else if (this.pageHint == 45)
                            {
                                this.textPager.nextPage();
                                if (!this.textPager.hasNextPage())
                                {
                                    this.pageHint = 44;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // During play a 30 by 40 area in the bottom-right corner sends action 7, which opens
            // the pause menu, and a 40 by 40 area in the bottom-left sends action 6. Any other tap
            // is handed to the game.
            case 3:
                if (TileGame.isInside(x, y, screenWidth - 30, screenHeight - 40, 30, 40))
                {
                    this.pendingAction = 7;
                    return;
                }
                if (TileGame.isInside(x, y, 0, screenHeight - 40, 40, 40))
                {
                    this.pendingAction = 6;
                    return;
                }
                // the game reads the tap on its next update
                touchMode = 1;
                touchX = x;
                touchY = y;
                break;
            // Stage select: the gallery has its own taps. Otherwise the corners send 6 (gallery)
            // and 7 (back), and a tap on a tab selects it or, if it is already selected, confirms
            // it.
            case 4:
                if (this.subMode == 9)
                {
                    handleGalleryTap(x, y);
                    return;
                }
                if (TileGame.isInside(x, y, 0, screenHeight - 40, 40, 40))
                {
                    this.pendingAction = 6;
                    return;
                }
                if (TileGame.isInside(x, y, screenWidth - 30, screenHeight - 40, 30, 40))
                {
                    this.pendingAction = 7;
                    return;
                }
                // Tab tap areas use the source width from tabRegions and the 109-px tab height,
                // matching how paint draws each tab at tabPositions.
                for (int i = 0; i < 4; i++)
                {
                    if (TileGame.isInside(x, y, this.tabPositions[(i << 1)],
                            this.tabPositions[((i << 1) + 1)], this.tabRegions[((i << 1) + 1)], 109))
                    {
                        if (this.tabIndex == i)
                        {
                            this.pendingAction = 5;
                            return;
                        }
                        this.tabIndex = i;
                        return;
                    }
                }
                break;
            // Pause screen: the layout matches the panel drawn by paint, a 217 by 168 image
            // centred on screen.
            case 5:
                switch (this.pauseMode)
                {
                    case 0:
                        // With a 320-px screen panelTop is 76, so entry i is hit for y from 106 +
                        // 24i up to 129 + 24i, and x from panelLeft + 50 to panelLeft + 129.
                        int panelLeft = (screenWidth - 217) / 2;
                        int panelTop = (screenHeight - 168) / 2;
                        for (int i = 0; i < 5; i++)
                        {
                            if (TileGame.isInside(x, y, panelLeft + 50, panelTop + 30 + i * 24, 80, 24))
                            {
                                if (this.menuIndex == i)
                                {
                                    this.pendingAction = 5;
                                    return;
                                }
                                this.menuIndex = i;
                                return;
                            }
                        }
                        break;
                    case 1:
                        handleGalleryTap(x, y);
                        break;
                    // Help opened from pause, with the same label handling as help opened from the
                    // main menu.
                    case 2:
                        if ((x > screenWidth - this.font.stringWidth(this.strings[46]))
                                && (y > screenHeight - this.font.getHeight() - 4))
                        {
                            this.pendingAction = 7;
                            return;
                        }
                        if ((x < this.font.stringWidth(this.strings[46]) + 2)
                                && (y > screenHeight - this.font.getHeight() - 4))
                        {
                            if (this.pageHint == 44)
                            {
                                this.textPager.prevPage();
                                if (!this.textPager.hasPrevPage())
                                {
                                    this.pageHint = 45;
                                }
                            }
                            else if (this.pageHint == 45)
                            {
                                this.textPager.nextPage();
                                if (!this.textPager.hasNextPage())
                                {
                                    this.pageHint = 44;
                                }
                            }
                        }
                        break;
                    case 3:
                        if ((row = menuRowAt(x, y)) > 0)
                        {
                            row--;
                            if (this.selectedItem == row)
                            {
                                this.pendingAction = 5;
                                return;
                            }
                            this.selectedItem = row;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Results screen: in phases 1 to 3 any tap is taken as confirm to skip ahead, and in
            // the two dialogs taps on the rows select and then confirm.
            case 6:
                switch (this.phase)
                {
                    case 1:
                    case 2:
                    case 3:
                        this.pendingAction = 5;
                        break;
                    case 4:
                    case 5:
                        // Here both branches store the row; the second tap on the same row also
                        // queues a confirm for the next frame.
                        if ((row = menuRowAt(x, y)) > 0)
                        {
                            row--;
                            if (this.dialogChoice == row)
                            {
                                this.pendingAction = 5;
                            }
                            this.dialogChoice = row;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tap handling for the badge gallery, chosen by galleryState: 0 is the badge grid, 1 the
     * clear-record prompt, 2 the badge detail.
     */
    private void handleGalleryTap(int x, int y)
    {
        switch (this.galleryState)
        {
            case 0:
                // The bottom-left 40 by 30 corner, which opens the clear-record prompt, is only
                // taken on screen 2. From other screens a tap there falls through to the badge
                // test below.
                if ((screen == 2) && (TileGame.isInside(x, y, 0, screenHeight - 30, 40, 30)))
                {
                    this.pendingAction = 6;
                    return;
                }
                // The bottom-right 40 by 30 corner closes the gallery through action 7.
                if (TileGame.isInside(x, y, screenWidth - 40, screenHeight - 30, 40, 30))
                {
                    this.pendingAction = 7;
                    return;
                }
                // The first badge whose rectangle holds the tap wins. Selecting it shows its name
                // toast at once, and the queued confirm then opens the detail popup on the next
                // frame, or replaces the toast with strings[27] if the badge is locked.
                for (int i = 0; i < badgeCount; i++)
                {
                    if (TileGame.isInside(x, y, this.badgeCorners[i][0], this.badgeCorners[i][1],
                            this.badgeLayouts[i][2], this.badgeLayouts[i][3]))
                    {
                        this.selectedBadge = i;
                        selectBadge(this.selectedBadge);
                        this.pendingAction = 5;
                        return;
                    }
                }
                break;
            // Clear-record prompt: the same select-then-confirm row handling as the other dialogs.
            case 1:
                int action;
                if ((action = menuRowAt(x, y)) > 0)
                {
                    action--;
                    if (this.dialogChoice == action)
                    {
                        this.pendingAction = 5;
                        return;
                    }
                    this.dialogChoice = action;
                }
                break;
            // Detail popup: the 30 by 30 close area sits where paint draws image 72 on touch
            // screens, 175 px right of and 11 px below the centred 217 by 168 panel's corner.
            case 2:
                if (TileGame.isInside(x, y, (screenWidth - 217) / 2 + 175, (screenHeight - 168) / 2 + 11, 30, 30))
                {
                    this.pendingAction = 7;
                    return;
                }
                // The page arrows only react while the pager has a page in that direction. They
                // send the same 1 and 3 codes as the up and down keys.
                if ((this.textPager.hasPrevPage())
                        && (TileGame.isInside(x, y, (screenWidth - 20) / 2 - 5, (screenHeight + 168) / 2 - 16 - 10,
                        15, 15)))
                {
                    this.pendingAction = 1;
                    return;
                }
                if ((this.textPager.hasNextPage())
                        && (TileGame.isInside(x, y, (screenWidth - 20) / 2 + 20 - 10, (screenHeight + 168) / 2 - 16 - 10,
                        15, 15)))
                {
                    this.pendingAction = 3;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears paused and starts the worker thread the first time only. On later calls the existing
     * thread simply continues.
     */
    final void start()
    {
        paused = false;
        if (!threadStarted)
        {
            threadStarted = true;
            new Thread(this).start();
        }
    }

    /**
     * Maps a key to one action code for the next frame. The two negative codes go to 6 and 7, the
     * number pad gives 2, 4, 6 and 8 for directions and 5 for confirm, '*', '#', '0' and '9' feed
     * the unlock sequence, and any other key goes through getGameAction.
     */
    protected final synchronized void keyPressed(int keyCode)
    {
        // While the intro waits, or shows its first image, any key at all counts as confirm.
        if ((screen == 1)
                && ((this.subState == 2) || (this.subState == -1)))
        {
            this.pendingAction = 5;
            return;
        }
        // These two negative codes are checked before the character cases, so they cannot be
        // overridden by a game action mapping.
        if (keyCode == -6)
        {
            this.pendingAction = 6;
            return;
        }
        if (keyCode == -7)
        {
            this.pendingAction = 7;
            return;
        }
        switch (keyCode)
        {
            case '#':
                this.pendingAction = 10;
                return;
            case '*':
                this.pendingAction = 9;
                return;
            case '0':
                this.pendingAction = 11;
                return;
            case '2':
                this.pendingAction = 1;
                return;
            case '4':
                this.pendingAction = 2;
                return;
            case '5':
                this.pendingAction = 5;
                return;
            case '6':
                this.pendingAction = 4;
                return;
            case '8':
                this.pendingAction = 3;
                return;
            case '9':
                this.pendingAction = 12;
                return;
            // Keys not listed above get a direction or fire meaning from the device's game action
            // mapping, if it has one; other keys leave pendingAction unchanged.
            default:
                switch (getGameAction(keyCode))
                {
                    case UP:
                        this.pendingAction = 1;
                        break;
                    case LEFT:
                        this.pendingAction = 2;
                        break;
                    case RIGHT:
                        this.pendingAction = 4;
                        break;
                    case DOWN:
                        this.pendingAction = 3;
                        break;
                    case FIRE:
                        this.pendingAction = 5;
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    protected final synchronized void keyReleased(int keyCode) {}

    /**
     * Marks the loop to stop and tells the platform the MIDlet has ended. run notices
     * exitRequested at its next check.
     */
    final void exit()
    {
        exitRequested = true;
        this.midlet.notifyDestroyed();
    }

    /**
     * The game loop. It takes the pending action under the lock, advances the cursor blink and the
     * current screen's step, repaints and waits for paint, and then sleeps so frames are at least
     * frameDelay apart. Each frame's work sits inside one try, so an exception is printed and the
     * loop goes on with the next frame.
     */
    public final void run()
    {
        do
        {
            int action;
            // Reading and clearing happen together under the lock, so an action that arrives
            // during this frame is kept for the next one and not lost.
            synchronized (this)
            {
                action = this.pendingAction;
                this.pendingAction = 0;
            }
            try
            {
                // toggles the blinking cursor frame every four ticks
                if (this.animCounter < 3)
                {
                    this.animCounter += 1;
                }
                else
                {
                    this.animCounter = 0;
                    if (this.frameToggle == 0)
                    {
                        this.frameToggle = 1;
                    }
                    else
                    {
                        this.frameToggle = 0;
                    }
                }
                switch (screen)
                {
                    // Intro. With the fixed 240-px width, subState -1 shows image 78 for 30
                    // frames. subState 0 counts timer 100 down by 10 while the side images slide
                    // in 40 px a frame. subState 1 steps timer 200 down by 50. Then the intro
                    // waits for input and fades.
                    case 1:
                        switch (this.subState)
                        {
                            // A confirm jumps scrollX to 30, so the else branch below ends the
                            // first image in the same frame instead of waiting.
                            case -1:
                                if (action == 5)
                                {
                                    this.scrollX = 30;
                                }
                                if (this.scrollX < 30)
                                {
                                    this.scrollX += 1;
                                }
                                else
                                {
                                    this.scrollX = 0;
                                    this.subState = 0;
                                    ImageBank.releaseImage(78);
                                }
                                break;
                            // scrollX goes 0, 40, ..., 240 in six frames and stops at the screen
                            // width. The timer needs ten frames to reach 0, so the slide finishes
                            // first.
                            case 0:
                                if (this.timer > 0)
                                {
                                    this.timer -= 10;
                                }
                                if (this.scrollX < screenWidth)
                                {
                                    this.scrollX += 40;
                                }
                                if (this.timer <= 0)
                                {
                                    this.timer = 200;
                                    this.subState = 1;
                                }
                                break;
                            // Timer values 200, 150 and 100 draw image 8, 50 draws image 7 and 0
                            // draws image 1. On the frame after 0 the two step images are
                            // released.
                            case 1:
                                if (this.timer > 0)
                                {
                                    this.timer -= 50;
                                }
                                else
                                {
                                    ImageBank.releaseImage(7);
                                    ImageBank.releaseImage(8);
                                    this.timer = 0;
                                    this.subState = 2;
                                }
                                break;
                            // Timer cycles 0..6 and paint shows the prompt image only while it is
                            // above 2. Any action moves on.
                            case 2:
                                if (this.timer < 6)
                                {
                                    this.timer += 1;
                                }
                                else
                                {
                                    this.timer = 0;
                                }
                                if (action > 0)
                                {
                                    this.timer = 0;
                                    this.subState = 3;
                                }
                                break;
                            // The timer reaches 100 in four frames (25, 50, 75, 100), and slots
                            // 0..5 are released on the fifth before the menu loads its own images
                            // into them.
                            case 3:
                                if (this.timer < 100)
                                {
                                    this.timer += 25;
                                    if (this.timer > 100)
                                    {
                                        this.timer = 100;
                                    }
                                }
                                else
                                {
                                    for (int i = 0; i < 6; i++)
                                    {
                                        ImageBank.releaseImage(i);
                                    }
                                    changeState(2, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Main menu. Particles animate in every mode; the drift and character blink
                    // run in every mode except the entry delay.
                    case 2:
                        updateParticles();
                        // Entry delay: 100, 75, 50, 25, 0 over four frames, and the menu opens on
                        // the fifth. Nothing else in the menu runs meanwhile.
                        if (this.menuMode == 3)
                        {
                            if (this.timer > 0)
                            {
                                this.timer -= 25;
                                if (this.timer < 0)
                                {
                                    this.timer = 0;
                                }
                            }
                            else
                            {
                                this.timer = 0;
                                this.menuMode = 0;
                            }
                            break;
                        }
                        // The x of each sprite moves right by one pixel every third frame, and a
                        // sprite past screenWidth restarts at minus its width from driftWidths.
                        if (this.animTick >= 2)
                        {
                            this.animTick = 0;
                            for (int i = 0; i < 3; i++)
                            {
                                if (this.animPos[(i << 1)] > screenWidth)
                                {
                                    this.animPos[(i << 1)] = -this.driftWidths[i];
                                }
                                else
                                {
                                    this.animPos[(i << 1)] += 1;
                                }
                            }
                        }
                        else
                        {
                            this.animTick += 1;
                        }
                        // After the first cycle the character holds frame 1 for about 42 frames,
                        // then shows frame 0 for 11 frames before flipping back: [1] counts to 10
                        // between quick toggles, and after two toggles to 40 for the long hold.
                        if (this.animFrame[2] < 2)
                        {
                            if (this.animFrame[1] < 10)
                            {
                                this.animFrame[1] += 1;
                            }
                            else
                            {
                                if (this.animFrame[0] == 1)
                                {
                                    this.animFrame[0] = 0;
                                }
                                else
                                {
                                    this.animFrame[0] = 1;
                                }
                                this.animFrame[2] += 1;
                                this.animFrame[1] = 0;
                            }
                        }
                        else if (this.animFrame[1] < 40)
                        {
                            this.animFrame[1] += 1;
                        }
                        else
                        {
                            this.animFrame[2] = 0;
                        }
                        // Only the entry list takes navigation and the unlock sequence. The other
                        // menu modes are handled in the branches below.
                        if (this.menuMode == 0)
                        {
                            // Directions, confirm and the option keys reset the sequence, so only
                            // the sequence keys pressed one after another can complete it.
                            if ((action > 0) && (action < 9))
                            {
                                this.sequenceStep = 0;
                            }
                            // the keys *, #, 0, 9 and then # unlock every badge
                            switch (action)
                            {
                                case 1:
                                    if (this.menuIndex > 0)
                                    {
                                        this.menuIndex -= 1;
                                    }
                                    else
                                    {
                                        this.menuIndex = 4;
                                    }
                                    break;
                                case 3:
                                    if (this.menuIndex < 4)
                                    {
                                        this.menuIndex += 1;
                                    }
                                    else
                                    {
                                        this.menuIndex = 0;
                                    }
                                    break;
                                // Both confirm and the left option key activate the highlighted
                                // entry.
                                case 5:
                                case 6:
                                    switch (this.menuIndex)
                                    {
                                        // Starts the fade-out; changeState(4) runs once the timer
                                        // reaches 100 in the menuMode 5 branch.
                                        case 0:
                                            this.timer = 0;
                                            this.menuMode = 5;
                                            break;
                                        // Hands platformUrl to the platform and then ends the
                                        // MIDlet whether or not the request threw.
                                        case 1:
                                            try
                                            {
                                                this.midlet.platformRequest(this.platformUrl);
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                            exitRequested = true;
                                            this.midlet.notifyDestroyed();
                                            break;
                                        // Opens the sound dialog with the first row, which
                                        // unmutes, highlighted.
                                        case 2:
                                            this.menuMode = 1;
                                            this.selectedItem = 0;
                                            break;
                                        // Help text, in the touch or the key version. pageHint 45
                                        // puts the bottom-left label on a touch screen when there
                                        // is more than one page, and -1 hides it.
                                        case 3:
                                            this.menuMode = 4;
                                            if (this.hasPointer)
                                            {
                                                this.textPager.setText(19);
                                            }
                                            else
                                            {
                                                this.textPager.setText(18);
                                            }
                                            this.textPager.setBounds(4, 40, screenWidth - 8, screenHeight - 50, 50);
                                            this.textPager.layout();
                                            if (this.textPager.hasNextPage())
                                            {
                                                this.pageHint = 45;
                                            }
                                            else
                                            {
                                                this.pageHint = -1;
                                            }
                                            break;
                                        // Loads the two images for menu mode 9 and then shows it.
                                        // A failed load leaves a field null and is not reported.
                                        case 4:
                                            try
                                            {
                                                this.logoImage = Image.createImage("/logo/last1.png");
                                                this.exitImage = Image.createImage("/logo/exit.png");
                                            }
                                            catch (Exception e)
                                            {
                                            }
                                            this.menuMode = 9;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                // sequenceStep is the position in the key sequence. Only the next
                                // expected key advances it, and any other key from the sequence
                                // resets it to 0.
                                case 9:
                                    this.sequenceStep = 1;
                                    break;
                                case 10:
                                    if (this.sequenceStep == 4)
                                    {
                                        for (int i = 0; i < badgeCount; i++)
                                        {
                                            this.unlocked[i] = 1;
                                        }
                                        saveProgress();
                                        this.sequenceStep = 0;
                                        break;
                                    }
                                    if (this.sequenceStep == 1)
                                    {
                                        this.sequenceStep = 2;
                                    }
                                    else
                                    {
                                        this.sequenceStep = 0;
                                    }
                                    break;
                                case 11:
                                    if (this.sequenceStep == 2)
                                    {
                                        this.sequenceStep = 3;
                                    }
                                    else
                                    {
                                        this.sequenceStep = 0;
                                    }
                                    break;
                                case 12:
                                    if (this.sequenceStep == 3)
                                    {
                                        this.sequenceStep = 4;
                                    }
                                    else
                                    {
                                        this.sequenceStep = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if (this.menuMode == 9)
                        {
                            if (action == 7)
                            {
                                this.logoImage = null;
                                try
                                {
                                    this.logoImage = Image.createImage("/logo/out.png");
                                }
                                catch (Exception e)
                                {
                                }
                                this.menuMode = 10;
                            }
                            else if (action == 6)
                            {
                                this.logoImage = null;
                                this.exitImage = null;
                                this.menuMode = 0;
                            }
                        }
                        else if (this.menuMode == 10)
                        {
                            if (action == 6)
                            {
                                try
                                {
                                    this.midlet.platformRequest(this.platformUrl);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                exitRequested = true;
                                this.midlet.notifyDestroyed();
                            }
                            else if (action == 7)
                            {
                                exitRequested = true;
                                this.midlet.notifyDestroyed();
                            }
                        }
                        else if (this.menuMode == 1)
                        {
                            switch (action)
                            {
                                case 1:
                                case 3:
                                    if (this.selectedItem == 0)
                                    {
                                        this.selectedItem = 1;
                                    }
                                    else
                                    {
                                        this.selectedItem = 0;
                                    }
                                    break;
                                case 5:
                                case 6:
                                    if (this.selectedItem == 0)
                                    {
                                        this.soundPlayer.setMuted(false);
                                    }
                                    else
                                    {
                                        this.soundPlayer.setMuted(true);
                                    }
                                    this.menuMode = 0;
                                    break;
                                case 7:
                                    this.menuMode = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if (this.menuMode == 2)
                        {
                            // Badge gallery opened from the main menu. Key 7 leaves it only when
                            // no overlay is open; otherwise keys go to handleGalleryKey.
                            updateToast();
                            if (this.galleryState == 0)
                            {
                                if (action == 7)
                                {
                                    initParticles(2, 0, 0, 64, 22);
                                    this.menuMode = 0;
                                    resetMenu();
                                }
                                else
                                {
                                    handleGalleryKey(action);
                                }
                            }
                            else
                            {
                                handleGalleryKey(action);
                            }
                        }
                        else if (this.menuMode == 4)
                        {
                            switch (action)
                            {
                                case 1:
                                    this.textPager.prevPage();
                                    break;
                                case 3:
                                    this.textPager.nextPage();
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                    this.menuMode = 0;
                                    this.textPager.clear();
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if (this.menuMode == 5)
                        {
                            if (this.timer < 100)
                            {
                                this.timer += 25;
                                if (this.timer > 100)
                                {
                                    this.timer = 100;
                                }
                            }
                            else
                            {
                                for (int i = 0; i < 7; i++)
                                {
                                    ImageBank.releaseImage(i);
                                }
                                changeState(4, true);
                            }
                        }
                        break;
                    // Play. The pause key is checked before the game update, so the game never
                    // sees action 7.
                    case 3:
                        if (action == 7)
                        {
                            this.soundPlayer.stop();
                            changeState(5, true);
                            break;
                        }
                        // The game gets this frame's action first; a tap stored since the last
                        // frame is passed in after the update.
                        this.game.update(action);
                        if (touchMode == 1)
                        {
                            this.game.setPointer(touchX, touchY);
                        }
                        if (touchMode != 0)
                        {
                            touchMode = 0;
                        }
                        updateToast();
                        // outcome 1 goes to the cleared results path and outcome 2 to the failed
                        // path. changeState(6) also releases the music.
                        if (this.game.outcome == 1)
                        {
                            this.resultKind = 1;
                            changeState(6, true);
                        }
                        else if (this.game.outcome == 2)
                        {
                            this.resultKind = 2;
                            changeState(6, true);
                        }
                        break;
                    // Stage select. Particles animate in every sub-mode, around the selected tab
                    // or around a badge in the gallery.
                    case 4:
                        updateParticles();
                        // Gallery opened from stage select. Leaving runs changeState(4) again,
                        // which reloads the tab images released when the gallery opened and
                        // rebuilds tabUnlocked, so a cleared record also closes tabs.
                        if (this.subMode == 9)
                        {
                            updateToast();
                            if (this.galleryState == 0)
                            {
                                if (action == 7)
                                {
                                    initParticles(2, 0, 0, 64, 22);
                                    this.subMode = 1;
                                    resetMenu();
                                    changeState(4, true);
                                }
                                else
                                {
                                    handleGalleryKey(action);
                                }
                            }
                            else
                            {
                                handleGalleryKey(action);
                            }
                        }
                        else if (this.subMode == 0)
                        {
                            if (this.timer > 0)
                            {
                                this.timer -= 25;
                                if (this.timer < 0)
                                {
                                    this.timer = 0;
                                }
                            }
                            else
                            {
                                this.subMode = 1;
                            }
                            this.subMode = 1;
                        }
                        else if (this.subMode == 2)
                        {
                            if (this.timer < 100)
                            {
                                this.timer += 25;
                                if (this.timer > 100)
                                {
                                    this.timer = 100;
                                }
                            }
                            else
                            {
                                for (int i = 0; i < 3; i++)
                                {
                                    ImageBank.releaseImage(i);
                                }
                                changeState(3, true);
                            }
                        }
                        else
                        {
                            updateToast();
                            // Up and down swap rows (0 and 2, 1 and 3), and left and right step
                            // through 0..3 with wrap-around, so left from tab 0 selects tab 3.
                            switch (action)
                            {
                                case 1:
                                    if (this.tabIndex >= 2)
                                    {
                                        this.tabIndex -= 2;
                                    }
                                    else
                                    {
                                        this.tabIndex += 2;
                                    }
                                    break;
                                case 2:
                                    if (this.tabIndex > 0)
                                    {
                                        this.tabIndex -= 1;
                                    }
                                    else
                                    {
                                        this.tabIndex = 3;
                                    }
                                    break;
                                case 3:
                                    if (this.tabIndex < 2)
                                    {
                                        this.tabIndex += 2;
                                    }
                                    else
                                    {
                                        this.tabIndex -= 2;
                                    }
                                    break;
                                case 4:
                                    if (this.tabIndex < 3)
                                    {
                                        this.tabIndex += 1;
                                    }
                                    else
                                    {
                                        this.tabIndex = 0;
                                    }
                                    break;
                                // A locked tab shows strings[1] as a toast at the bottom and stays
                                // selected.
                                case 5:
                                    if (this.tabUnlocked[this.tabIndex] == 1)
                                    {
                                        this.chosenIndex = this.tabIndex;
                                        this.subMode = 2;
                                        this.timer = 0;
                                    }
                                    else
                                    {
                                        showToast(1, 0);
                                    }
                                    break;
                                // Releases the tab images, then selects badge 0 (its name toast
                                // and its particles) and loads the six gallery slots.
                                case 6:
                                    for (int i = 0; i < 4; i++)
                                    {
                                        ImageBank.releaseImage(i);
                                    }
                                    this.subMode = 9;
                                    this.menuIndex = 0;
                                    selectBadge(0);
                                    loadBadgeImages();
                                    break;
                                case 7:
                                    for (int i = 0; i < 4; i++)
                                    {
                                        ImageBank.releaseImage(i);
                                    }
                                    changeState(2, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 5:
                        // pause menu
                        if (this.pauseMode == 0)
                        {
                            // Pause list navigation wraps like the main menu's. Both ways of
                            // resuming set screen back to 3 without changeState, so the level, its
                            // images and the score are kept.
                            switch (action)
                            {
                                case 1:
                                    if (this.menuIndex > 0)
                                    {
                                        this.menuIndex -= 1;
                                    }
                                    else
                                    {
                                        this.menuIndex = 4;
                                    }
                                    break;
                                case 3:
                                    if (this.menuIndex < 4)
                                    {
                                        this.menuIndex += 1;
                                    }
                                    else
                                    {
                                        this.menuIndex = 0;
                                    }
                                    break;
                                case 5:
                                    switch (this.menuIndex)
                                    {
                                        case 0:
                                            screen = 3;
                                            this.soundPlayer.playTrack(3, true);
                                            break;
                                        // The player is released before the sound dialog opens;
                                        // play restarts track 3 on resume.
                                        case 1:
                                            this.soundPlayer.release();
                                            this.pauseMode = 3;
                                            this.selectedItem = 0;
                                            break;
                                        // Help from pause uses text 16 or 17, different from the
                                        // menu's 18 or 19, with the same bounds and page label
                                        // rules.
                                        case 2:
                                            this.pauseMode = 2;
                                            this.textPager.setBounds(4, 40, screenWidth - 8, screenHeight - 50, 50);
                                            if (this.hasPointer)
                                            {
                                                this.textPager.setText(17);
                                            }
                                            else
                                            {
                                                this.textPager.setText(16);
                                            }
                                            this.textPager.layout();
                                            if (this.textPager.hasNextPage())
                                            {
                                                this.pageHint = 45;
                                            }
                                            else
                                            {
                                                this.pageHint = -1;
                                            }
                                            break;
                                        // Gallery from pause; handleGalleryKey refuses the
                                        // clear-record prompt while screen is 5.
                                        case 3:
                                            this.pauseMode = 1;
                                            selectBadge(0);
                                            loadBadgeImages();
                                            break;
                                        // Quitting releases the two play slots loaded by
                                        // changeState(3) and the game itself before going to the
                                        // menu.
                                        case 4:
                                            for (int i = 0; i < 2; i++)
                                            {
                                                ImageBank.releaseImage(i);
                                            }
                                            this.game.release();
                                            this.game = null;
                                            changeState(2, true);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 7:
                                    screen = 3;
                                    this.soundPlayer.playTrack(3, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if (this.pauseMode == 1)
                        {
                            updateToast();
                            updateParticles();
                            if (this.galleryState == 0)
                            {
                                if (action == 7)
                                {
                                    resetMenu();
                                    this.pauseMode = 0;
                                }
                                else
                                {
                                    handleGalleryKey(action);
                                }
                            }
                            else
                            {
                                handleGalleryKey(action);
                            }
                        }
                        else if (this.pauseMode == 2)
                        {
                            switch (action)
                            {
                                case 1:
                                    this.textPager.prevPage();
                                    break;
                                case 3:
                                    this.textPager.nextPage();
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                    this.pauseMode = 0;
                                    this.textPager.clear();
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if (this.pauseMode == 3)
                        {
                            switch (action)
                            {
                                case 1:
                                case 3:
                                    if (this.selectedItem == 0)
                                    {
                                        this.selectedItem = 1;
                                    }
                                    else
                                    {
                                        this.selectedItem = 0;
                                    }
                                    break;
                                case 5:
                                case 6:
                                    if (this.selectedItem == 0)
                                    {
                                        this.soundPlayer.setMuted(false);
                                    }
                                    else
                                    {
                                        this.soundPlayer.setMuted(true);
                                    }
                                    this.pauseMode = 0;
                                    break;
                                case 7:
                                    this.pauseMode = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Results. Phase 1 plays the effect, phase 7 reveals the panel rows, phase 3
                    // counts the tally and awards badges, and phases 4 and 5 ask whether to
                    // continue.
                    case 6:
                        // Phase 1 lasts 100 frames from changeState(6), unless confirm or option
                        // key 6 ends it, or option key 7 once more than ten frames have passed.
                        if (this.phase == 1)
                        {
                            updateFalling();
                            if (this.idleTicks < 20)
                            {
                                this.idleTicks += 1;
                            }
                            // Resets the blink counter so phase 3 starts its prompt blink from 0.
                            this.subState = 0;
                            if ((action == 5) || (action == 6)
                                    || ((action == 7)
                                    && (this.idleTicks > 10)))
                            {
                                this.frameCounter = 0;
                            }
                            if (this.frameCounter > 0)
                            {
                                this.frameCounter -= 1;
                                break;
                            }
                            // Sets up the tally: clears the badge state, sizes the panel, copies
                            // the game's chain and pile counts, fills the six rows with their
                            // starting values and moves to phase 7.
                            this.scoreStage = 0;
                            this.bonusFlags = null;
                            this.bonusFlags = new int[badgeCount];
                            this.bonusCount = 0;
                            // The panel holds seven rows of fontHeight + 2 plus 35 px. With a font
                            // height of 16 this is 161 px. After the 68 px of fixed edges the
                            // remaining 93 px give fullRows = 2 and remainderRow = 5.
                            int panelHeight = (fontHeight + 2) * 7 + 5 + 30;
                            this.fullRows = ((panelHeight - 40 - 28) / 44);
                            if (this.fullRows < 0)
                            {
                                this.fullRows = 1;
                            }
                            this.remainderRow = (panelHeight - 40 - 28 - 44 * this.fullRows);
                            if (this.remainderRow < 0)
                            {
                                this.remainderRow = 0;
                            }
                            // These copies are counted down by the scoring steps: pileCardsLeft
                            // comes from game.remaining and chainLeft from game.peakValue.
                            // game.score and game.timeLeft are counted down in place.
                            this.pileCardsLeft = this.game.remaining;
                            // The drawn panel is 124 px of top and bottom slices plus the middle
                            // bands, so with the numbers above it is 217 px tall and panelY = (320
                            // - 217) / 2 = 51 on a 320-px screen. panelX is (240 - 217) / 2 = 11.
                            this.panelY = ((screenHeight - 124 - this.fullRows * 44 - this.remainderRow) / 2);
                            this.panelX = ((screenWidth - 217) / 2);
                            this.resultLines = null;
                            this.resultLines = new String[6];
                            this.bonusSlots = null;
                            this.bonusSlots = new int[4][5];
                            this.chainLeft = this.game.peakValue;
                            this.resultLines[0] = null;
                            // Each row is a prefix string followed by the current number, and the
                            // tally rebuilds the row whenever its number changes.
                            this.resultLines[0] = this.strings[35] + this.score;
                            this.resultLines[1] = null;
                            this.resultLines[1] = this.strings[36] + this.game.score;
                            this.resultLines[2] = null;
                            this.resultLines[2] = this.strings[37] + this.game.timeLeft;
                            this.resultLines[3] = null;
                            this.resultLines[3] = this.strings[38] + this.chainLeft;
                            this.resultLines[4] = null;
                            this.resultLines[4] = this.strings[39] + this.pileCardsLeft;
                            // The badge row starts with only its prefix. strings[41] is appended
                            // when no badge is earned, and earned badges are drawn beside it.
                            this.resultLines[5] = this.strings[40];
                            this.subtotal = 0;
                            // Slot 70 holds the panel image that drawResultPanel slices.
                            ImageBank.loadImage(70, 62);
                            this.phase = 7;
                            this.stageTick = 0;
                            this.visibleRows = 0;
                            this.rowTicks = 0;
                            this.idleTicks = 0;
                        }
                        else if (this.phase == 2)
                        {
                            if (action == 5)
                            {
                                this.frameCounter = 80;
                            }
                            if (this.frameCounter < 80)
                            {
                                this.frameCounter += 1;
                            }
                            else
                            {
                                this.dialogChoice = 0;
                                this.phase = 5;
                                ImageBank.releaseImage(3);
                                ImageBank.loadImage(70, 62);
                            }
                        }
                        else if (this.phase == 7)
                        {
                            if (this.rowTicks < 3)
                            {
                                this.rowTicks += 1;
                            }
                            else
                            {
                                this.rowTicks = 0;
                                if (this.visibleRows < 6)
                                {
                                    this.visibleRows += 1;
                                }
                                else
                                {
                                    this.phase = 3;
                                }
                            }
                        }
                        else if (this.phase == 3)
                        {
                            if (this.subState < 6)
                            {
                                this.subState += 1;
                            }
                            else
                            {
                                this.subState = 0;
                            }
                            updateFalling();
                            // idleTicks counts up to 30 here. It lets option key 6 skip only after
                            // 15 frames and shows the continue prompt from then on.
                            if (this.scoreStage < 7)
                            {
                                if (this.idleTicks < 30)
                                {
                                    this.idleTicks += 1;
                                }
                                stepScoringFast();
                                // Skipping runs the full steps until stage 7. Both step versions
                                // reach the same totals, so it does not matter how far the stepped
                                // version got.
                                if ((action == 5) || (action == 7)
                                        || ((action == 6)
                                        && (this.idleTicks >= 15)))
                                {
                                    while (this.scoreStage < 7)
                                    {
                                        stepScoring();
                                    }
                                }
                                break;
                            }
                            // Stage 7 runs once: it moves to 8 and then to 9 if anything needs
                            // saving.
                            if (this.scoreStage == 7)
                            {
                                this.frameCounter = 0;
                                this.scoreStage = 8;
                                if (this.idleTicks != 0)
                                {
                                    this.idleTicks = 0;
                                }
                                // The total is capped at 999999 so the best score always fits the
                                // six stored digits.
                                if (this.score > 999999)
                                {
                                    this.score = 999999;
                                }
                                System.out.println("111 iVicTick=" + this.scoreStage);
                                // A new best updates the digits shown in the gallery and schedules
                                // a save.
                                if (this.bestScore < this.score)
                                {
                                    this.bestScore = this.score;
                                    TileGame.splitDigits(this.bestScore, this.scoreDigits, 6);
                                    this.scoreStage = 9;
                                }
                                // Only badges that reached a slot are unlocked. There are four
                                // slots, so a fifth flagged badge stays locked.
                                for (int i = 0; i < 4; i++)
                                {
                                    if (this.bonusSlots[i][0] == 1)
                                    {
                                        this.scoreStage = 9;
                                        this.unlocked[this.bonusSlots[i][1]] = 1;
                                    }
                                }
                            }
                            else if (this.scoreStage == 8)
                            {
                                if (this.idleTicks < 10)
                                {
                                    this.idleTicks += 1;
                                }
                                if (this.frameCounter < 30)
                                {
                                    this.frameCounter += 1;
                                }
                                else
                                {
                                    this.phase = 4;
                                }
                                if ((action == 5) || (action == 7)
                                        || ((action == 6)
                                        && (this.idleTicks > 5)))
                                {
                                    this.phase = 4;
                                }
                                // Leaving the tally releases the badge and effect images and drops
                                // the rows. Paint in phase 4 only draws the panel frame and the
                                // dialog.
                                if (this.phase == 4)
                                {
                                    ImageBank.releaseImage(61);
                                    ImageBank.releaseImage(3);
                                    ImageBank.releaseImage(71);
                                    for (int i = 0; i < this.resultLines.length; i++)
                                    {
                                        this.resultLines[i] = null;
                                    }
                                    this.resultLines = null;
                                    this.dialogChoice = 0;
                                }
                            }
                            else if (this.scoreStage == 9)
                            {
                                saveProgress();
                                this.scoreStage = 8;
                            }
                        }
                        else if ((this.phase == 4)
                                || (this.phase == 5))
                        {
                            switch (action)
                            {
                                case 1:
                                case 3:
                                    if (this.dialogChoice == 0)
                                    {
                                        this.dialogChoice = 1;
                                    }
                                    else
                                    {
                                        this.dialogChoice = 0;
                                    }
                                    break;
                                case 5:
                                    ImageBank.releaseImage(70);
                                    ImageBank.releaseImage(71);
                                    // The first row continues: phase 4 goes to the next level and
                                    // keeps the total, phase 5 restarts the level with the total
                                    // cleared. Both resume play by setting screen directly, so the
                                    // game object is reused.
                                    if (this.dialogChoice == 0)
                                    {
                                        if (this.phase == 4)
                                        {
                                            this.phase = 0;
                                            this.game.nextLevel();
                                            screen = 3;
                                            this.soundPlayer.playTrack(3, true);
                                        }
                                        else if (this.phase == 5)
                                        {
                                            this.phase = 0;
                                            this.score = 0;
                                            this.game.restartLevel();
                                            screen = 3;
                                            this.soundPlayer.playTrack(3, true);
                                        }
                                    }
                                    else
                                    {
                                        this.game.release();
                                        changeState(2, true);
                                    }
                                    break;
                                case 7:
                                    this.game.release();
                                    ImageBank.releaseImage(70);
                                    ImageBank.releaseImage(71);
                                    changeState(2, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // frameDone is cleared before repaint; paint sets it when it finishes or fails.
                // The wait sleeps 3 ms at a time.
                this.frameDone = false;
                repaint();
                // Waits until paint has drawn this frame. repaint() on its own only queues the
                // request. An ended MIDlet is not painted again, so exit stops the wait.
                while (!this.frameDone && !exitRequested)
                {
                    Thread.sleep(3L);
                }
                // Pacing: if update and paint took 12 ms, the loop sleeps 18 ms so frames start
                // about 30 ms apart; a 45-ms frame does not sleep. The time is taken after the
                // sleep, so the next frame is measured from there.
                if (this.lastFrameTime == 0L)
                {
                    this.lastFrameTime = System.currentTimeMillis();
                }
                else
                {
                    long elapsed;
                    if ((elapsed = System.currentTimeMillis() - this.lastFrameTime) < frameDelay)
                    {
                        Thread.sleep(frameDelay - elapsed);
                    }
                    this.lastFrameTime = System.currentTimeMillis();
                }
            }
            catch (Exception e)
            {
                // Printed and ignored; the do-while then checks exitRequested and starts the next
                // frame.
                e.printStackTrace();
            }
        } while (!exitRequested);
    }

    /**
     * Advances the six effect items. Each rises by its speed until its rise ticks run out, then
     * steps through burst frames 1..7, then respawns at the bottom with new random values.
     */
    private void updateFalling()
    {
        for (int i = 0; i < 6; i++)
        {
            // For example, 14 rise ticks at 15 px per tick lift an item 210 px above its start at
            // screenHeight - 20.
            if (fallingItems[i][0] > 0)
            {
                fallingItems[i][0] -= 1;
                fallingItems[i][3] -= fallingItems[i][1];
            }
            else if (fallingItems[i][4] < frameCount - 1)
            {
                // The burst shows one dropFrames row per frame, so it lasts seven frames before
                // the respawn branch runs.
                fallingItems[i][4] += 1;
            }
            else
            {
                // New rise ticks are 12..16 and speeds 12..19 px per tick, both from nextRandom,
                // and the x position is anywhere across the screen width.
                fallingItems[i][0] = (12 + nextRandom(5));
                fallingItems[i][1] = (12 + nextRandom(8));
                fallingItems[i][2] = nextRandom(screenWidth);
                fallingItems[i][3] = (screenHeight - 20);
                fallingItems[i][4] = 0;
            }
        }
    }

    /**
     * Sets bonusFlags for each badge that is still locked and whose condition this result meets.
     * The conditions read the game's stageKind, level and counters and the running total. Badges
     * 1, 2 and 3 need a total of at least 10000 on stageKind 0, 1 and 2, and changeState(4) opens
     * tabs 1 to 3 from those same badges.
     */
    private void checkAchievements()
    {
        if ((this.unlocked[0] == 0) && (this.game.stageKind == 0) && (this.game.level == 1))
        {
            this.bonusCount += 1;
            this.bonusFlags[0] = 1;
        }
        if ((this.unlocked[1] == 0) && (this.game.stageKind == 0) && (this.score >= 10000))
        {
            this.bonusCount += 1;
            this.bonusFlags[1] = 1;
        }
        if ((this.unlocked[2] == 0) && (this.game.stageKind == 1) && (this.score >= 10000))
        {
            this.bonusCount += 1;
            this.bonusFlags[2] = 1;
        }
        if ((this.unlocked[3] == 0) && (this.game.stageKind == 2) && (this.score >= 10000))
        {
            this.bonusCount += 1;
            this.bonusFlags[3] = 1;
        }
        if ((this.unlocked[4] == 0) && (this.game.stageKind == 0) && (this.game.level == 1) && (this.game.undoCount > 0) && (this.game.specialCounts[0] > 0))
        {
            this.bonusCount += 1;
            this.bonusFlags[4] = 1;
        }
        if ((this.unlocked[5] == 0) && (this.game.stageKind == 1) && (this.game.level == 20))
        {
            this.bonusCount += 1;
            this.bonusFlags[5] = 1;
        }
        if ((this.unlocked[6] == 0) && (this.game.peakValue >= 7))
        {
            this.bonusCount += 1;
            this.bonusFlags[6] = 1;
        }
        if ((this.unlocked[7] == 0) && (this.game.remaining == 0))
        {
            this.bonusCount += 1;
            this.bonusFlags[7] = 1;
        }
        if ((this.unlocked[8] == 0) && (this.game.comboCount >= 3))
        {
            this.bonusCount += 1;
            this.bonusFlags[8] = 1;
        }
        if ((this.unlocked[9] == 0) && (this.game.passCount >= 7))
        {
            this.bonusCount += 1;
            this.bonusFlags[9] = 1;
        }
        if ((this.unlocked[10] == 0) && (this.game.stageKind == 2) && (this.game.level == 20))
        {
            this.bonusCount += 1;
            this.bonusFlags[10] = 1;
        }
        if ((this.unlocked[11] == 0) && (this.game.bestStreak >= 10))
        {
            this.bonusCount += 1;
            this.bonusFlags[11] = 1;
        }
        if ((this.unlocked[12] == 0) && (this.score >= 100000))
        {
            this.bonusCount += 1;
            this.bonusFlags[12] = 1;
        }
        if ((this.unlocked[13] == 0) && (this.game.hintCount >= 5))
        {
            this.bonusCount += 1;
            this.bonusFlags[13] = 1;
        }
        if ((this.unlocked[14] == 0) && (this.game.stageKind == 3)
                && (this.game.level == 40))
        {
            this.bonusCount += 1;
            this.bonusFlags[14] = 1;
        }
        // The badge slots are loaded only when some badge was earned, because only then does paint
        // draw badges in the panel.
        if (this.bonusCount > 0)
        {
            ImageBank.loadImage(61, 59);
            ImageBank.loadImage(71, 60);
        }
    }

    /**
     * Moves the lowest-numbered flagged badge into the next free slot and makes it the active
     * slot. It returns false when all four slots are taken or no flag is left, which is how stage
     * 6 knows to finish.
     */
    private boolean spawnBonus()
    {
        if (this.bonusSlot >= 4)
        {
            return false;
        }
        for (int i = 0; i < badgeCount; i++)
        {
            if (this.bonusFlags[i] == 1)
            {
                this.bonusFlags[i] = 0;
                this.bonusSlots[this.bonusSlot][0] = 1;
                this.bonusSlots[this.bonusSlot][1] = i;
                // Slots sit 40 px apart from 54 px right of the panel's left edge; with panelX 11
                // they are at x 65, 105, 145 and 185.
                this.bonusSlots[this.bonusSlot][2] = (this.panelX + 34 + 20 + 40 * this.bonusSlot);

                // Below the seven text rows: with a font height of 16 and panelY 51 this gives y =
                // 51 + 36 + 126 + 16 = 229.
                this.bonusSlots[this.bonusSlot][3] = (this.panelY + 36 + 7 * (fontHeight + 2) + 16);

                // Stage 6 takes 50 from this each call, so a badge shows large for four calls
                // (200, 150, 100, 50) before it turns into its icon at 0.
                this.bonusSlots[this.bonusSlot][4] = 200;
                this.activeSlot = this.bonusSlot;
                this.bonusSlot += 1;
                return true;
            }
        }
        return false;
    }

    // finishes the current scoring stage in one step
    private void stepScoring()
    {
        // Runs the tally stages in order: 0 and 1 each wait three calls, 2 moves the level score,
        // 3 pays 5 a time unit, 4 pays for chainLeft, 5 pays for pileCardsLeft, and 6 shows
        // badges. Stage 7 and later are handled in run(). It reaches the same totals as
        // stepScoringFast, so run() can switch from the stepped version to this one partway
        // through a stage.
        int added = 0;
        if (this.scoreStage < 2)
        {
            if (this.stageTick < 2)
            {
                this.stageTick += 1;
            }
            else
            {
                this.stageTick = 0;
                this.scoreStage += 1;
            }
            return;
        }
        if (this.scoreStage == 2)
        {
            // The whole level score moves to the total in one call, leaving game.score at 0.
            while (this.game.score > 0)
            {
                this.game.score -= 1;
                added++;
            }
            this.scoreStage = 3;
            this.score += added;
            this.resultLines[0] = null;
            this.resultLines[0] = this.strings[35] + this.score;
            this.resultLines[1] = null;
            this.resultLines[1] = this.strings[36] + this.game.score;
            return;
        }
        if (this.scoreStage == 3)
        {
            while (this.game.timeLeft > 0)
            {
                this.game.timeLeft -= 1;
                this.score += 5;
            }
            this.scoreStage = 4;
            this.resultLines[0] = null;
            this.resultLines[0] = this.strings[35] + this.score;
            this.resultLines[2] = null;
            this.resultLines[2] = this.strings[37] + this.game.timeLeft;
            return;
        }
        if (this.scoreStage == 4)
        {
            // Each chain step pays subtotal + 5 + subtotal / 2. Starting from 0 the payments are
            // 5, 12, 23, 39, so a chain of 3 adds 40.
            while (this.chainLeft > 0)
            {
                this.chainLeft -= 1;
                this.subtotal = (this.subtotal + 5 + this.subtotal / 2);
                this.score += this.subtotal;
            }
            this.resultLines[0] = null;
            this.resultLines[0] = this.strings[35] + this.score;
            this.resultLines[3] = null;
            this.resultLines[3] = this.strings[38] + this.chainLeft;
            this.subtotal = 0;
            this.scoreStage = 5;
            return;
        }
        if (this.scoreStage == 5)
        {
            // Each pile step pays subtotal + 2 + subtotal / 4. The payments are 2, 4, 7, 10, so 3
            // left adds 13.
            while (this.pileCardsLeft > 0)
            {
                this.pileCardsLeft -= 1;
                this.subtotal = (this.subtotal + 2 + this.subtotal / 4);
                this.score += this.subtotal;
            }
            this.resultLines[0] = null;
            this.resultLines[0] = this.strings[35] + this.score;
            this.resultLines[4] = null;
            this.resultLines[4] = this.strings[39] + this.pileCardsLeft;
            this.subtotal = 0;
            this.scoreStage = 6;
            // Badges are checked only after the last payment, so the total they test includes this
            // level's tally.
            checkAchievements();
            if (this.bonusCount > 0)
            {
                // A fresh slot array clears any slot left from the stepped tally, since both
                // versions may have run during the same result.
                this.bonusSlots = null;
                this.bonusSlots = new int[4][5];
                this.bonusSlot = 0;
                spawnBonus();
            }
            else
            {
                this.scoreStage = 7;
                this.resultLines[5] = null;
                this.resultLines[5] = this.strings[40] + this.strings[41];
            }
            return;
        }
        if (this.scoreStage == 6)
        {
            // Runs the active slot's countdown to its icon, then starts the next flagged badge.
            // When spawnBonus finds nothing left the tally ends.
            if (this.bonusSlots[this.activeSlot][4] >= 50)
            {
                this.bonusSlots[this.activeSlot][4] -= 50;
            }
            else
            {
                if (!spawnBonus())
                {
                    this.scoreStage = 7;
                }
            }
        }
    }

    // advances the current scoring stage by a small amount per frame
    private void stepScoringFast()
    {
        int added;
        // Stages 0 and 1 pause for three frames each, exactly as in stepScoring.
        if (this.scoreStage < 2)
        {
            if (this.stageTick < 2)
            {
                this.stageTick += 1;
            }
            else
            {
                this.stageTick = 0;
                this.scoreStage += 1;
            }
            return;
        }
        if (this.scoreStage == 2)
        {
            if (this.game.score > 0)
            {
                // Moves up to 20 points a frame. A level score of 45 goes 25, 5, 0 over three
                // frames, and stage 3 begins on the frame that empties it. A score of 0 moves on
                // at once without rewriting the rows.
                if (this.game.score > 20)
                {
                    this.game.score -= 20;
                    added = 20;
                }
                else
                {
                    added = this.game.score;
                    this.game.score = 0;
                    this.scoreStage = 3;
                }
                this.score += added;
                this.resultLines[0] = null;
                this.resultLines[0] = this.strings[35] + this.score;
                this.resultLines[1] = null;
                this.resultLines[1] = this.strings[36] + this.game.score;
            }
            else
            {
                this.scoreStage = 3;
            }
            return;
        }
        if (this.scoreStage == 3)
        {
            // With 60 time units left, three frames take 25, 25 and 10 units (300 points), and the
            // stage moves on in a fourth frame once none are left.
            if (this.game.timeLeft > 0)
            {
                // Up to 25 units of time, or 125 points, per frame.
                for (int i = 0; i < 25; i++)
                {
                    if (this.game.timeLeft > 0)
                    {
                        this.game.timeLeft -= 1;
                        this.score += 5;
                    }
                }
                this.resultLines[0] = null;
                this.resultLines[0] = this.strings[35] + this.score;
                this.resultLines[2] = null;
                this.resultLines[2] = this.strings[37] + this.game.timeLeft;
            }
            else
            {
                this.scoreStage = 4;
            }
            return;
        }
        if (this.scoreStage == 4)
        {
            if (this.chainLeft > 0)
            {
                // Three chain steps a frame, with the same payment rule as stepScoring, so the
                // total paid does not depend on which version ran.
                for (int i = 0; i < 3; i++)
                {
                    if (this.chainLeft > 0)
                    {
                        this.chainLeft -= 1;
                        this.subtotal = (this.subtotal + 5 + this.subtotal / 2);
                        this.score += this.subtotal;
                    }
                }
                this.resultLines[0] = null;
                this.resultLines[0] = this.strings[35] + this.score;
                this.resultLines[3] = null;
                this.resultLines[3] = this.strings[38] + this.chainLeft;
            }
            else
            {
                this.subtotal = 0;
                this.scoreStage = 5;
            }
            return;
        }
        if (this.scoreStage == 5)
        {
            if (this.pileCardsLeft > 0)
            {
                // Three pile steps a frame, with the same payment rule as stepScoring.
                for (int i = 0; i < 3; i++)
                {
                    if (this.pileCardsLeft > 0)
                    {
                        this.pileCardsLeft -= 1;
                        this.subtotal = (this.subtotal + 2 + this.subtotal / 4);
                        this.score += this.subtotal;
                    }
                }
                this.resultLines[0] = null;
                this.resultLines[0] = this.strings[35] + this.score;
                this.resultLines[4] = null;
                this.resultLines[4] = this.strings[39] + this.pileCardsLeft;
            }
            else
            {
                this.subtotal = 0;
                this.scoreStage = 6;
                // The slots are not reallocated here; phase 1 created them empty just before the
                // tally began.
                checkAchievements();
                if (this.bonusCount > 0)
                {
                    this.bonusSlot = 0;
                    spawnBonus();
                }
                else
                {
                    this.scoreStage = 7;
                    this.resultLines[5] = null;
                    this.resultLines[5] = this.strings[40] + this.strings[41];
                }
            }
            return;
        }

        if (this.scoreStage == 6)
        {
            // The same per-frame slot countdown as in stepScoring.
            if (this.bonusSlots[this.activeSlot][4] >= 50)
            {
                this.bonusSlots[this.activeSlot][4] -= 50;
            }
            else
            {
                if (!spawnBonus())
                {
                    this.scoreStage = 7;
                }
            }
        }
    }

    /**
     * Draws the sound dialog on a cleared screen: the question and the two choices centred on
     * three lines fontHeight + 6 apart, with the blinking cursor beside the chosen line.
     */
    private void drawOptionPanel()
    {
        ImageBank.fillClipColor(graphics, 0);
        graphics.setColor(255, 255, 255);

        // The block is centred vertically. With a font height of 16 on a 320-px screen it starts
        // at y 127, and the two choices sit at 149 and 171, the same lines menuRowAt tests.
        int startY = (screenHeight - 3 * (fontHeight + 6)) / 2;
        graphics.drawString(this.strings[31],
                (screenWidth - this.font.stringWidth(this.strings[31])) / 2, startY,
                0);

        graphics.drawString(this.strings[29],
                (screenWidth - this.font.stringWidth(this.strings[29])) / 2,
                startY + (fontHeight + 6), 0);

        graphics.drawString(this.strings[30],
                (screenWidth - this.font.stringWidth(this.strings[30])) / 2,
                startY + 2 * (fontHeight + 6), 0);

        // With a character width of 16 this is (240 - 20) / 2 - 24 = 86.
        int cursorX = (screenWidth - charWidth - 4) / 2 -
                24;

        // The 13-px cursor is centred in the chosen line by adding (fontHeight - 13) / 2 to the
        // line's y.
        ImageBank.drawSprite(graphics, 67, 15 * this.frameToggle, 0, 15, 13,
                0, cursorX, startY + (this.selectedItem + 1) * (fontHeight + 6) +
                (fontHeight - 13) / 2, 0);
    }

    /**
     * Starts a toast with strings[text]. A state of 0 slides it up from the bottom edge and any
     * other value slides it down from the top; see updateToast for the timing.
     */
    public final void showToast(int text, int state)
    {
        this.toastText = null;
        this.toastText = this.strings[text];
        // Divisor 4 shows a quarter of the toast, 30 frames of life, sliding in.
        this.toastState[0] = 4;
        this.toastState[1] = 30;
        this.toastState[2] = state;
        this.toastState[3] = 0;
    }

    /**
     * Steps the toast once per frame while it has life left. It is shown more each frame until the
     * divisor reaches 1, and shrinks again in the last four frames. From showToast the divisor
     * goes 3, 2, 1 over three frames, holds, then 2, 3, 4 as life runs 4, 3, 2.
     */
    private void updateToast()
    {
        if (this.toastState[1] > 0)
        {
            this.toastState[1] -= 1;
            // At four frames left the toast turns to sliding out, so it is back to a quarter by
            // the time its life ends.
            if (this.toastState[1] == 4)
            {
                this.toastState[3] = 1;
            }
            if (this.toastState[3] == 0)
            {
                if (this.toastState[0] > 1)
                {
                    this.toastState[0] -= 1;
                }
            }
            if (this.toastState[3] == 1)
            {
                if (this.toastState[0] < 4)
                {
                    this.toastState[0] += 1;
                }
            }
        }
    }

    private void changeState(int state, boolean reset)
    {
        int i;
        try
        {
            // Sets up the fields and image slots for state, then sets screen. Any exception is
            // printed, and the screen still changes.
            switch (state)
            {
                // Intro and start-up. Loads the intro images into slots 0..8 and the shared slots
                // 62, 63, 64, 67, 77 and 78 (arrows, score digits, particles, cursor, tally
                // background, first intro image), then reads the saved record.
                case 1:
                    this.subState = -1;
                    this.timer = 100;
                    this.scrollX = 0;
                    for (i = 0; i < 5; i++)
                    {
                        ImageBank.loadImage(i, i);
                    }
                    // Touch screens get a different prompt image in slot 5.
                    if (this.hasPointer)
                    {
                        ImageBank.loadImage(5, 68);
                    }
                    else
                    {
                        ImageBank.loadImage(5, 5);
                    }
                    ImageBank.loadImage(7, 65);
                    ImageBank.loadImage(8, 66);
                    ImageBank.loadImage(77, 67);
                    ImageBank.loadImage(62, 6);
                    ImageBank.loadImage(63, 7);
                    ImageBank.loadImage(64, 8);
                    ImageBank.loadImage(67, 9);
                    ImageBank.loadImage(78, 70);
                    // Fresh arrays before loading, so a missing record leaves every badge locked
                    // and every digit 0.
                    this.unlocked = new int[badgeCount];
                    this.scoreDigits = new int[6];
                    byte[] data;
                    // The first run finds no record and writes 21 zero bytes, which load back as
                    // no badges and a best score of 0.
                    if ((data = RecordStorage.loadRecord("coolpoker")) == null)
                    {
                        this.bestScore = 0;
                        if (!RecordStorage.saveRecord("coolpoker", new byte[21]))
                        {
                            this.subState = -2;
                        }
                    }
                    else
                    {
                        System.out.println(" data=" + data.length);
                        if (data != null)
                        {
                            // Record layout: bytes 0..14 are the badge flags in badge order and
                            // 15..20 the best-score digits, most significant first.
                            for (i = 0; i < badgeCount; i++)
                            {
                                this.unlocked[i] = data[i];
                            }
                            for (i = 0; i < 6; i++)
                            {
                                this.scoreDigits[i] = data[(i + 15)];
                            }
                            this.bestScore = 0;
                            // Rebuilds the number from the digits: 0, 0, 1, 2, 3, 4 becomes 1234.
                            for (i = 0; i < 6; i++)
                            {
                                this.bestScore = (this.bestScore * 10 + this.scoreDigits[i]);
                            }
                        }
                    }
                    this.subState = -1;
                    // The pager is created here and nowhere else in this class, so every screen
                    // that opens text relies on the intro having run.
                    this.textPager = new TextPager();
                    break;
                // Main menu: starts in the entry delay with timer 100, reloads slots 0..4 with the
                // menu images, places the drifting sprites and puts two particles over a 64 by 22
                // area at the highlighted entry.
                case 2:
                    this.menuIndex = 0;
                    this.menuMode = 3;
                    this.animTick = 0;
                    this.timer = 100;
                    for (i = 0; i < 6; i++)
                    {
                        ImageBank.releaseImage(i);
                    }
                    for (i = 0; i < 5; i++)
                    {
                        ImageBank.loadImage(i, i + 10);
                    }
                    // Starting x, y for the three drifting sprites. The first starts 19 px off the
                    // left edge.
                    this.animPos = null;
                    this.animPos = new int[6];
                    this.animPos[0] = -19;
                    this.animPos[1] = 8;
                    this.animPos[2] = 75;
                    this.animPos[3] = 48;
                    this.animPos[4] = 181;
                    this.animPos[5] = 30;
                    this.animFrame = null;
                    this.animFrame = new int[7];
                    this.animFrame[0] = 1;
                    // The offsets are relative to the highlighted entry, since paint adds the
                    // entry's position when it draws them.
                    initParticles(2, 0, 0, 64, 22);
                    break;
                // Play: loads the two play slots, clears the total and starts a new game with the
                // chosen tab at level argument 1.
                case 3:
                    for (i = 0; i < 2; i++)
                    {
                        ImageBank.loadImage(i, i + 18);
                    }
                    this.score = 0;
                    this.game = new TileGame(this);
                    this.game.startLevel(this.chosenIndex, this.chosenIndex, 1);
                    this.soundPlayer.playTrack(3, true);
                    break;
                // Stage select: releases the previous slots, resets the selection and works out
                // which tabs can be played before loading the tab images.
                case 4:
                    for (i = 0; i < 5; i++)
                    {
                        ImageBank.releaseImage(i);
                    }
                    this.tabIndex = 0;
                    this.tabUnlocked = null;
                    this.tabUnlocked = new int[4];
                    this.tabUnlocked[0] = 1;
                    // Tabs 1 to 3 follow badges 1 to 3. checkAchievements awards those for a total
                    // of at least 10000 on stageKind 0, 1 and 2, so each tab opens from a result
                    // on the one before.
                    if (this.unlocked[1] == 1)
                    {
                        this.tabUnlocked[1] = 1;
                    }
                    if (this.unlocked[2] == 1)
                    {
                        this.tabUnlocked[2] = 1;
                    }
                    if (this.unlocked[3] == 1)
                    {
                        this.tabUnlocked[3] = 1;
                    }
                    for (i = 0; i < 3; i++)
                    {
                        ImageBank.loadImage(i, i + 15);
                    }
                    // Four particles over a 123 by 109 area, relative to the selected tab's
                    // position when drawn.
                    initParticles(4, 0, 0, 123, 109);
                    this.subMode = 0;
                    this.timer = 100;
                    break;
                // Pause: both list indices start at the top.
                case 5:
                    this.menuIndex = 0;
                    this.menuMode = 0;
                    this.pauseMode = 0;
                    break;
                // Results: the music is released, and toastText is set to the prompt the later
                // dialog shows.
                case 6:
                    this.toastText = null;
                    this.soundPlayer.release();
                    if (this.resultKind == 1)
                    {
                        this.toastText = this.strings[43];
                        this.phase = 1;
                        ImageBank.loadImage(3, 64);
                        this.fallingItems = null;
                        // Cleared path: slot 3 gets the effect image and six items start at the
                        // bottom with random rise times, speeds and x. frameCounter 100 sets how
                        // long phase 1 lasts.
                        this.fallingItems = new int[6][5];
                        for (i = 0; i < 6; i++)
                        {
                            this.fallingItems[i][0] = (12 + nextRandom(5));
                            this.fallingItems[i][1] = (12 + nextRandom(8));
                            this.fallingItems[i][2] = nextRandom(screenWidth);
                            this.fallingItems[i][3] = (screenHeight - 20);
                            this.fallingItems[i][4] = 0;
                        }
                        this.frameCounter = 100;
                    }
                    else if (this.resultKind == 2)
                    {
                        // Failed path: slot 3 gets the blinking image and the blink counter starts
                        // at 0.
                        this.toastText = this.strings[33];
                        this.frameCounter = 0;
                        this.phase = 2;
                        ImageBank.loadImage(3, 63);
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The screen changes after the slots and fields are ready, so the next paint sees a screen
        // that is fully set up.
        screen = state;
    }

    /**
     * Advances each active particle through its four frames. After the fourth it restarts at frame
     * 0 at a new random spot inside the area from initParticles.
     */
    private void updateParticles()
    {
        for (int i = 0; i < this.particleParams[0]; i++)
        {
            if (this.particles[i][0] < 3)
            {
                this.particles[i][0] += 1;
            }
            else
            {
                this.particles[i][0] = 0;
                // Positions are offsets within the area: with x0 0 and width 64, x is 0..63.
                this.particles[i][1] = (this.particleParams[1] + nextRandom(this.particleParams[3]));

                this.particles[i][2] = (this.particleParams[2] + nextRandom(this.particleParams[4]));
            }
        }
    }

    /**
     * Makes index the gallery selection, closes any open overlay, puts four particles over that
     * badge's rectangle and shows the badge name (strings 12 + index) as a toast.
     */
    private void selectBadge(int index)
    {
        this.selectedBadge = index;
        if (this.galleryState != 0)
        {
            this.galleryState = 0;
        }
        // Rows 4 and 5 are the badge's screen position and rows 2 and 3 its size, so the particles
        // appear over the badge.
        initParticles(4, this.badgeLayouts[index][4], this.badgeLayouts[index][5],
                this.badgeLayouts[index][2], this.badgeLayouts[index][3]);

        showToast(12 + this.selectedBadge, 0);
    }

    /**
     * Writes the 21-byte record from unlocked and scoreDigits and returns whether RecordStorage
     * accepted it. The byte casts keep the values, which are 0 or 1 and 0..9.
     */
    private boolean saveProgress()
    {
        byte[] data = new byte[21];
        for (int i = 0; i < badgeCount; i++)
        {
            data[i] = (byte) this.unlocked[i];
        }

        for (int i = 0; i < 6; i++)
        {
            data[(i + 15)] = (byte) this.scoreDigits[i];
        }

        return RecordStorage.saveRecord("coolpoker", data);
    }

    /**
     * Per-frame gallery update and key handling. It runs every frame while the gallery is open,
     * even when key is 0, which is what runs down dialogTimer. The branch follows galleryState.
     */
    private void handleGalleryKey(int key)
    {
        // 150 drops to 0 over three frames, switching the popup from the large badge to its icon.
        if (this.dialogTimer >= 50)
        {
            this.dialogTimer -= 50;
        }
        // Detail popup: up and down page the description, and confirm or either option key closes
        // it and clears the pager.
        if (this.galleryState == 2)
        {
            switch (key)
            {
                case 1:
                    this.textPager.prevPage();
                    break;
                case 3:
                    this.textPager.nextPage();
                    break;
                case 5:
                case 6:
                case 7:
                    this.galleryState = 0;
                    this.textPager.clear();
                    break;
                default:
                    break;
            }
        }
        else if (this.galleryState == 1)
        {
            switch (key)
            {
                case 1:
                case 3:
                    if (this.dialogChoice == 1)
                    {
                        this.dialogChoice = 0;
                    }
                    else
                    {
                        this.dialogChoice = 1;
                    }
                    break;
                case 5:
                case 6:
                    // Confirming the first row clears every badge, the best score and its digits,
                    // then saves. The second row and key 7 just close the prompt.
                    if (this.dialogChoice == 0)
                    {
                        for (int i = 0; i < this.scoreDigits.length; i++)
                        {
                            this.scoreDigits[i] = 0;
                        }
                        for (int i = 0; i < this.unlocked.length; i++)
                        {
                            this.unlocked[i] = 0;
                        }
                        this.bestScore = 0;
                        this.galleryState = 0;
                        saveProgress();
                    }
                    else
                    {
                        this.galleryState = 0;
                    }
                    break;
                case 7:
                    this.galleryState = 0;
                    break;
                default:
                    break;
            }
        }
        else if (this.galleryState == 0)
        {
            switch (key)
            {
                case 1:
                    // Badges are treated as four per row: up from 5 goes to 1, and from 0..3 it
                    // does nothing.
                    if (this.selectedBadge >= 4)
                    {
                        this.selectedBadge -= 4;
                        selectBadge(this.selectedBadge);
                    }
                    break;
                case 2:
                    // Left and right step through 0..14 and wrap, so left from 0 selects 14 and
                    // right from 14 selects 0.
                    if (this.selectedBadge > 0)
                    {
                        this.selectedBadge -= 1;
                    }
                    else
                    {
                        this.selectedBadge = 14;
                    }
                    selectBadge(this.selectedBadge);
                    break;
                case 3:
                    // Down from 11 gives 15, which is clamped to 14; from 12 and above it does
                    // nothing.
                    if (this.selectedBadge <= 11)
                    {
                        this.selectedBadge += 4;
                        if (this.selectedBadge > 14)
                        {
                            this.selectedBadge = 14;
                        }
                        selectBadge(this.selectedBadge);
                    }
                    break;
                case 4:
                    if (this.selectedBadge < 14)
                    {
                        this.selectedBadge += 1;
                    }
                    else
                    {
                        this.selectedBadge = 0;
                    }
                    selectBadge(this.selectedBadge);
                    break;
                case 5:
                    // Only unlocked badges open the popup: description text 1 + badge index in a
                    // 148 by 78 box inside the centred panel, with the badge name as its heading.
                    // A locked badge shows strings[27] instead.
                    if (this.unlocked[this.selectedBadge] == 1)
                    {
                        int boxX = (screenWidth - 217) / 2 + 35;
                        int boxY = (screenHeight - 168) / 2 + 64;
                        this.textPager.setBounds(boxX, boxY, 148, 78, 20);
                        this.galleryState = 2;
                        this.textPager.setText(1 + this.selectedBadge);
                        this.textPager.layout();
                        this.dialogText = this.strings[12 + this.selectedBadge];
                        this.dialogTimer = 150;
                    }
                    else
                    {
                        showToast(27, 0);
                    }
                    break;
                case 6:
                    // The clear-record prompt opens with the second row highlighted, so confirming
                    // at once keeps the record. It is not offered from pause.
                    if (screen != 5)
                    {
                        this.dialogChoice = 1;
                        this.galleryState = 1;
                        this.dialogText = this.strings[28];
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Releases the same six gallery slots that loadBadgeImages fills, hides any toast and clears
     * the pager. Leaving a gallery calls this.
     */
    private void resetMenu()
    {
        ImageBank.releaseImage(61);
        ImageBank.releaseImage(65);
        ImageBank.releaseImage(66);
        ImageBank.releaseImage(70);
        ImageBank.releaseImage(71);
        ImageBank.releaseImage(72);
        // Setting the life to 0 stops both updateToast and drawToast at once.
        this.toastState[1] = 0;
        this.textPager.clear();
    }

    /**
     * Fills the gallery slots: the background, large badges, corner labels, the popup panel, small
     * icons and the close button.
     */
    private static void loadBadgeImages()
    {
        ImageBank.loadImage(65, 58);
        ImageBank.loadImage(61, 59);
        ImageBank.loadImage(66, 61);
        ImageBank.loadImage(70, 62);
        ImageBank.loadImage(71, 60);
        ImageBank.loadImage(72, 69);
    }

    /**
     * Restarts the particles over the rectangle x0, y0, w, h. All eight rows get a random frame
     * and spot, but only count of them, at most 8, are updated and drawn.
     */
    private void initParticles(int count, int x0, int y0, int w, int h)
    {
        this.particles = null;
        this.particles = new int[8][3];
        this.particleParams = null;
        this.particleParams = new int[5];
        for (int i = 0; i < 8; i++)
        {
            this.particles[i][0] = 0;
        }
        int n;
        // Caps the count at the eight rows allocated above.
        if (count > 8)
        {
            n = 8;
        }
        else
        {
            n = count;
        }
        this.particleParams[0] = n;
        this.particleParams[1] = x0;
        this.particleParams[2] = y0;
        this.particleParams[3] = w;
        this.particleParams[4] = h;
        // Random start frames keep the particles from blinking in step.
        for (int i = 0; i < 8; i++)
        {
            this.particles[i][0] = nextRandom(4);
            this.particles[i][1] = (this.particleParams[1] + nextRandom(w));
            this.particles[i][2] = (this.particleParams[2] + nextRandom(h));
        }
    }

    /**
     * Returns a value from 0 to bound - 1. The unsigned shift clears the sign bit first, so a
     * negative nextInt still gives a non-negative result: -1 becomes 2147483647, and % 5 gives 2.
     * A bound of 0 throws.
     */
    public final int nextRandom(int bound)
    {
        return (this.random.nextInt() >>> 1) % bound;
    }

    /**
     * Draws the current screen from the state run left, then sets frameDone so run can go on. It
     * also stores g in graphics for the draw helpers.
     */
    protected final void paint(Graphics g)
    {
        try
        {
            graphics = g;
            g.setFont(this.font);

            // Asks for garbage collection when free memory falls below 250000 bytes.
            if (Runtime.getRuntime().freeMemory() < 250000L)
            {
                System.gc();
            }

            switch (screen)
            {
                case 1:
                    // The intro draws follow the steps in run: the first image alone, then the two
                    // side images sliding toward each other, then the changing centre image, then
                    // the prompt.
                    switch (this.subState)
                    {
                        case -1:
                            ImageBank.fillClipColor(graphics, 1);
                            ImageBank.drawImage(graphics, 78, 0, 0, 0);
                            break;
                        case 0:
                            ImageBank.fillClipColor(graphics, 0);
                            ImageBank.drawImage(graphics, 0, 0, (screenHeight - 320) / 2, 0);
                            // Image 2 comes in from the right edge and image 3 from the left, both
                            // moved by scrollX.
                            ImageBank.drawImage(graphics, 2, screenWidth - this.scrollX, 190, 36);
                            ImageBank.drawImage(graphics, 3, this.scrollX, 190, 40);
                            break;
                        case 1:
                            ImageBank.drawImage(graphics, 0, 0, (screenHeight - 320) / 2, 0);
                            ImageBank.drawImage(graphics, 2, screenWidth - this.scrollX, 190, 36);
                            ImageBank.drawImage(graphics, 3, screenWidth, 190, 40);
                            // The timer steps by 50, so it is exactly 0 or 50 on two frames; every
                            // other value draws image 8.
                            if (this.timer == 0)
                            {
                                ImageBank.drawImage(graphics, 1, screenWidth / 2, 105, 3);
                            }
                            else if (this.timer == 50)
                            {
                                ImageBank.drawImage(graphics, 7, screenWidth / 2, 105, 3);
                            }
                            else
                            {
                                ImageBank.drawImage(graphics, 8, screenWidth / 2, 105, 3);
                            }
                            break;
                        case 2:
                            ImageBank.drawImage(graphics, 0, 0, (screenHeight - 320) / 2, 0);
                            ImageBank.drawImage(graphics, 2, 0, 190, 36);
                            ImageBank.drawImage(graphics, 3, screenWidth, 190, 40);
                            ImageBank.drawImage(graphics, 1, screenWidth / 2, 105, 3);
                            ImageBank.drawImage(graphics, 4, screenWidth / 2, screenHeight - 30, 33);
                            // The prompt shows while the 0..6 counter is 3..6, four frames of each
                            // seven.
                            if (this.timer > 2)
                            {
                                ImageBank.drawImage(graphics, 5, screenWidth, screenHeight, 40);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (this.menuMode)
                    {
                        case 0:
                            // Layers from back to front: background, drifting sprites, the
                            // foreground image 0, the highlighted entry from image 1 (one 22-px
                            // row per entry), the particles, then the character in its current
                            // frame.
                            ImageBank.drawImage(graphics, 3, 17, 0, 0);
                            // Source widths 76, 74 and 52 match driftWidths.
                            ImageBank.drawSprite(graphics, 2, 0, 0, 76, 38, 0, this.animPos[0], this.animPos[1], 0);
                            ImageBank.drawSprite(graphics, 2, 76, 4, 74, 28, 0, this.animPos[2], this.animPos[3], 0);
                            ImageBank.drawSprite(graphics, 2, 150, 13, 52, 22, 0, this.animPos[4], this.animPos[5], 0);
                            ImageBank.drawImage(graphics, 0, 0, 0, 0);
                            ImageBank.drawSprite(graphics, 1, 0, this.menuIndex * 22, 65, 22, 0, this.menuPositions[(this.menuIndex << 1)], this.menuPositions[((this.menuIndex << 1) + 1)], 0);
                            for (int i = 0; i < this.particleParams[0]; i++)
                            {
                                // Particle offsets are added to the highlighted entry's position,
                                // and the 18-px frames of image 64 are picked by the particle's
                                // frame number.
                                ImageBank.drawSprite(graphics, 64, this.particles[i][0] * 18, 0, 18, 18, 0, this.menuPositions[(this.menuIndex << 1)] + this.particles[i][1], this.menuPositions[((this.menuIndex << 1) + 1)] + this.particles[i][2], 3);
                            }
                            ImageBank.drawSprite(graphics, 4, 59 * this.animFrame[0], 0, 59, 75, 0, 26, 237, 0);
                            break;
                        case 1:
                            drawOptionPanel();
                            break;
                        case 2:
                            drawGallery();
                            break;
                        case 4:
                            // Help screen: yellow title, the current page, down and up arrows from
                            // image 62 at the bottom, and on touch screens the returns label and
                            // the page label.
                            ImageBank.fillClipBlack(graphics, 0, 0, 0);
                            graphics.setColor(255, 255, 0);
                            graphics.drawString(this.strings[11], (screenWidth - this.font.stringWidth(this.strings[11])) / 2, 5,
                                    0);
                            this.textPager.paint(graphics);
                            // With both directions open the two arrows sit 20 px apart; with one,
                            // a single arrow is centred.
                            if ((this.textPager.hasNextPage())
                                    && (this.textPager.hasPrevPage()))
                            {
                                ImageBank.drawSprite(graphics, 62, 0, 0, 7, 7, 0, (screenWidth - 20) / 2, screenHeight - 4, 36);
                                ImageBank.drawSprite(graphics, 62, 0, 7, 7, 7, 0, (screenWidth - 20) / 2 + 20, screenHeight - 4, 40);
                            }
                            else
                            {
                                if (this.textPager.hasPrevPage())
                                {
                                    ImageBank.drawSprite(graphics, 62, 0, 0, 7, 7, 0, (screenWidth - 7) / 2, screenHeight - 4, 36);
                                }
                                if (this.textPager.hasNextPage())
                                {
                                    ImageBank.drawSprite(graphics, 62, 0, 7, 7, 7, 0, (screenWidth - 7) / 2, screenHeight - 4, 36);
                                }
                            }
                            if (this.hasPointer)
                            {
                                graphics.drawString(this.strings[46], screenWidth - this.font.stringWidth(this.strings[46]), screenHeight - this.font.getHeight() - 2, 0);
                                if (this.pageHint > 0)
                                {
                                    graphics.drawString(this.strings[this.pageHint], 0, screenHeight - this.font.getHeight() - 2, 0);
                                }
                            }
                            break;
                        case 9:
                            // The Graphics anchor 36 is BOTTOM | LEFT, so each region hangs from
                            // its given bottom edge. The two 39 by 18 regions are drawn in the two
                            // bottom corners with small regions laid over them.
                            graphics.drawImage(this.logoImage, 0, 0, 0);
                            graphics.drawRegion(this.exitImage, 0, 0, 39, 18, 0, 10, screenHeight - 12 - 10, 36);
                            graphics.drawRegion(this.exitImage, 39, 0, 39, 18, 0, screenWidth - 10 - 39, screenHeight - 12 - 10, 36);
                            graphics.drawRegion(this.exitImage, 78, 5, 13, 13, 0, 23, screenHeight - 15 - 10, 36);
                            graphics.drawRegion(this.exitImage, 92, 6, 12, 12, 0, screenWidth - 10 - 39 + 13, screenHeight - 15 - 10, 36);
                            break;
                        case 10:
                            graphics.drawImage(this.logoImage, 0, 0, 0);
                            // Mode 10 draws the same two 39 by 18 regions with their sides
                            // swapped, and different small regions over them.
                            graphics.drawRegion(this.exitImage, 39, 0, 39, 18, 0, 10, screenHeight - 12 - 10, 36);
                            graphics.drawRegion(this.exitImage, 0, 0, 39, 18, 0, screenWidth - 10 - 39, screenHeight - 12 - 10, 36);
                            graphics.drawRegion(this.exitImage, 104, 4, 29, 14, 0, 15, screenHeight - 15 - 10, 36);
                            graphics.drawRegion(this.exitImage, 133, 4, 29, 13, 0, screenWidth - 10 - 39 + 5, screenHeight - 15 - 10, 36);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    drawPlayfield();
                    break;
                case 4:
                    if (this.subMode == 9)
                    {
                        drawGallery();
                        break;
                    }
                    // Stage select: background, corner labels on screens taller than 301 px, the
                    // centred title for the selected tab, the tabs that can be played, and the
                    // particles around the selected tab.
                    ImageBank.drawImage(graphics, 0, 0, 0, 0);
                    if (screenHeight > 301)
                    {
                        ImageBank.drawSprite(graphics, 2, 0, 0, 31, 16, 0, 4, screenHeight, 36);
                        ImageBank.drawSprite(graphics, 2, 31, 0, 30, 16, 0, screenWidth - 4, screenHeight, 40);
                    }
                    graphics.setColor(255, 255, 255);
                    // Titles are strings 2 to 5, one for each tab.
                    graphics.drawString(this.strings[2 + this.tabIndex],
                            (screenWidth - this.font.stringWidth(this.strings[2 + this.tabIndex])) / 2,
                            (76 - fontHeight) / 2, 0);
                    // Locked tabs are not drawn, but a tap there still selects them and confirming
                    // shows the locked toast.
                    for (int i = 0; i < 4; i++)
                    {
                        if (this.tabUnlocked[i] == 1)
                        {
                            ImageBank.drawSprite(graphics, 1, this.tabRegions[(i << 1)], 0, this.tabRegions[((i << 1) + 1)], 109, 0, this.tabPositions[(i << 1)], this.tabPositions[((i << 1) + 1)], 0);
                        }
                    }
                    for (int i = 0; i < this.particleParams[0]; i++)
                    {
                        ImageBank.drawSprite(graphics, 64, this.particles[i][0] * 18, 0, 18, 18, 0, this.tabPositions[(this.tabIndex << 1)] + this.particles[i][1], this.tabPositions[((this.tabIndex << 1) + 1)] + this.particles[i][2], 3);
                    }
                    // The toast is drawn only while browsing tabs.
                    if ((this.subMode != 2)
                            && (this.subMode == 1))
                    {
                        drawToast();
                    }
                    break;
                case 5:
                    // The pause panel is the same 217 by 168 centred rectangle that pointerPressed
                    // tests.
                    int panelLeft = (screenWidth - 217) / 2;
                    int panelTop = (screenHeight - 168) / 2;
                    switch (this.pauseMode)
                    {
                        case 0:
                            drawPlayfield();
                            ImageBank.drawImage(graphics, 0, panelLeft, panelTop, 0);
                            // The highlight is an 18-px row of image 1 for each entry, drawn 24 px
                            // apart to match the tap rows.
                            ImageBank.drawSprite(graphics, 1, 0, this.menuIndex * 18, 75, 18, 0, panelLeft + 69, panelTop + 30 + this.menuIndex * 24, 0);
                            break;
                        case 1:
                            drawGallery();
                            break;
                        case 2:
                            ImageBank.fillClipColor(graphics, 0);
                            graphics.setColor(255, 255, 0);
                            graphics.drawString(this.strings[32],
                                    (screenWidth - this.font.stringWidth(this.strings[32])) / 2, 5,
                                    0);
                            this.textPager.paint(graphics);
                            if ((this.textPager.hasPrevPage())
                                    && (this.textPager.hasNextPage()))
                            {
                                ImageBank.drawSprite(graphics, 62,
                                        0, 0, 7, 7, 0, (screenWidth - 20) / 2, screenHeight - 2, 36);

                                ImageBank.drawSprite(graphics, 62, 0, 7,
                                        7, 7, 0, (screenWidth - 20) / 2 + 20, screenHeight - 2, 40);
                            }
                            else
                            {
                                if (this.textPager.hasPrevPage())
                                {
                                    ImageBank.drawSprite(graphics, 62, 0, 0, 7, 7,
                                            0, (screenWidth - 7) / 2, screenHeight - 2, 36);
                                }

                                if (this.textPager.hasNextPage())
                                {
                                    ImageBank.drawSprite(graphics, 62, 0, 7, 7, 7,
                                            0, (screenWidth - 7) / 2, screenHeight - 2, 36);
                                }
                            }
                            if (this.hasPointer)
                            {
                                graphics.drawString(this.strings[46], screenWidth - this.font.stringWidth(this.strings[46]), screenHeight - this.font.getHeight() - 2, 0);
                                if (this.pageHint > 0)
                                {
                                    graphics.drawString(this.strings[this.pageHint], 0, screenHeight - this.font.getHeight() - 2, 0);
                                }
                            }
                            break;
                        case 3:
                            drawOptionPanel();
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    // Each phase draws the level underneath and its own layer on top.
                    if (this.phase == 1)
                    {
                        drawPlayfield();
                        for (int i = 0; i < 6; i++)
                        {
                            int frameIndex = this.fallingItems[i][4];
                            // Frame 0 is the rising streak, a 2 by 4 white rectangle; the others
                            // are burst frames from image 3.
                            if (this.fallingItems[i][4] == 0)
                            {
                                graphics.setColor(255, 255, 255);
                                graphics.fillRect(this.fallingItems[i][2], this.fallingItems[i][3], 2, 4);
                            }
                            else
                            {
                                // The frame's x and y offsets are taken from the item's point, so
                                // the burst is drawn around where the streak stopped.
                                ImageBank.drawSprite(graphics, 3, this.dropFrames[frameIndex][0], this.dropFrames[frameIndex][1], this.dropFrames[frameIndex][2], this.dropFrames[frameIndex][3], 0, this.fallingItems[i][2] - this.dropFrames[frameIndex][4], this.fallingItems[i][3] - this.dropFrames[frameIndex][5], 0);
                            }
                        }
                    }
                    else if (this.phase == 2)
                    {
                        drawPlayfield();
                        // frameCounter % 6 of 3..5 shows the image, so it is on for three frames
                        // and off for three.
                        if (this.frameCounter % 6 >= 3)
                        {
                            ImageBank.drawImage(graphics, 3, screenWidth / 2, screenHeight / 2, 3);
                        }
                    }
                    else if (this.phase == 3)
                    {
                        drawPlayfield();
                        drawBackground();
                        drawResultPanel();
                        graphics.setColor(255, 255, 255);
                        // Rows are fontHeight + 2 apart, starting one row below the title line at
                        // panelY + 36.
                        int dy = fontHeight + 2;
                        graphics.drawString(this.strings[34],
                                (screenWidth - this.font.stringWidth(this.strings[34])) / 2, this.panelY + 32,
                                0);
                        graphics.drawString(this.resultLines[0], this.panelX + 34, this.panelY + 36 + dy, 0);
                        graphics.drawString(this.resultLines[1], this.panelX + 34, this.panelY + 36 + (dy << 1),
                                0);
                        graphics.drawString(this.resultLines[2], this.panelX + 34, this.panelY + 36 + dy * 3, 0);
                        graphics.drawString(this.resultLines[3], this.panelX + 34, this.panelY + 36 + (dy << 2),
                                0);
                        graphics.drawString(this.resultLines[4], this.panelX + 34, this.panelY + 36 + dy * 5, 0);
                        graphics.drawString(this.resultLines[5], this.panelX + 34, this.panelY + 36 + dy * 6,
                                0);
                        // Badges appear from stage 6 on, drawn large from image 61 while their
                        // countdown runs and as small icons from image 71 once it is 0. Both are
                        // centred on the slot.
                        if ((this.scoreStage >= 6) && (this.bonusCount > 0))
                        {
                            for (int i = 0; i < 4; i++)
                            {
                                if (this.bonusSlots[i][0] == 1)
                                {
                                    int idx = this.bonusSlots[i][1];
                                    if (this.bonusSlots[i][4] == 0)
                                    {
                                        ImageBank.drawSprite(graphics, 71, this.badgeIcons[idx][0], this.badgeIcons[idx][1], this.badgeIcons[idx][2], this.badgeIcons[idx][3], 0, this.bonusSlots[i][2], this.bonusSlots[i][3], 3);
                                    }
                                    else
                                    {
                                        ImageBank.drawSprite(graphics, 61, this.badgeLayouts[idx][0], this.badgeLayouts[idx][1], this.badgeLayouts[idx][2], this.badgeLayouts[idx][3], 0, this.bonusSlots[i][2], this.bonusSlots[i][3], 3);
                                    }
                                }
                            }
                        }
                        graphics.setColor(255, 255, 255);
                        // The continue prompt waits until the tally has reached stage 2, 15 frames
                        // have passed, and the blink counter is in its visible half. Touch screens
                        // get strings[47] and others strings[42].
                        if ((this.scoreStage >= 2) && (this.subState >= 3) && (this.idleTicks >= 15))
                        {
                            if (this.hasPointer)
                            {
                                graphics.drawString(this.strings[47], (screenWidth - this.font.stringWidth(this.strings[47])) / 2, screenHeight - fontHeight - 2, 0);
                            }
                            else
                            {
                                graphics.drawString(this.strings[42], (screenWidth - this.font.stringWidth(this.strings[42])) / 2, screenHeight - fontHeight - 2, 0);
                            }
                        }
                    }
                    else if ((this.phase == 4)
                            || (this.phase == 5)
                            || (this.phase == 6))
                    {
                        drawPlayfield();
                        drawBackground();
                        // Phase 4 keeps the stretched result panel behind the dialog; the other
                        // phases draw image 70 centred.
                        if (this.phase == 4)
                        {
                            drawResultPanel();
                        }
                        else
                        {
                            ImageBank.drawImage(graphics, 70, screenWidth / 2, screenHeight / 2, 3);
                        }
                        // The dialog uses the same three-line layout as drawOptionPanel, with
                        // toastText as the question.
                        int opY = (screenHeight - 3 * (fontHeight + 6)) / 2;
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(this.toastText,
                                (screenWidth - this.font.stringWidth(this.toastText)) / 2, opY,
                                0);

                        graphics.drawString(this.strings[29],
                                (screenWidth - this.font.stringWidth(this.strings[29])) / 2, opY + (fontHeight + 6),
                                0);
                        graphics.drawString(this.strings[30], (screenWidth - this.font.stringWidth(this.strings[29])) / 2, opY + 2 * (fontHeight + 6), 0);

                        int cursorX =
                                (screenWidth - charWidth - 4) / 2 - 24;

                        // The cursor marks the row given by dialogChoice, the same rows menuRowAt
                        // tests for taps.
                        ImageBank.drawSprite(graphics, 67, 15 * this.frameToggle, 0, 15, 13, 0, cursorX, opY +
                                (this.dialogChoice + 1) * (fontHeight + 6) +
                                (fontHeight - 13) / 2, 0);
                    }
                    else if (this.phase == 7)
                    {
                        drawPlayfield();
                        drawBackground();
                        drawResultPanel();
                        graphics.setColor(255, 255, 255);
                        int dy = fontHeight + 2;
                        graphics.drawString(this.strings[34], (screenWidth - this.font.stringWidth(this.strings[34])) / 2, this.panelY + 32, 0);

                        // the result rows appear one after another
                        if (this.visibleRows > 0) graphics.drawString(this.resultLines[0], this.panelX + 34, this.panelY + 36 + dy, 0);
                        if (this.visibleRows > 1) graphics.drawString(this.resultLines[1], this.panelX + 34, this.panelY + 36 + (dy << 1), 0);
                        if (this.visibleRows > 2) graphics.drawString(this.resultLines[2], this.panelX + 34, this.panelY + 36 + dy * 3, 0);
                        if (this.visibleRows > 3) graphics.drawString(this.resultLines[3], this.panelX + 34, this.panelY + 36 + (dy << 2), 0);
                        if (this.visibleRows > 4) graphics.drawString(this.resultLines[4], this.panelX + 34, this.panelY + 36 + dy * 5, 0);
                        if (this.visibleRows > 5) graphics.drawString(this.resultLines[5], this.panelX + 34, this.panelY + 36 + dy * 6, 0);
                    }
                    break;
                default:
                    break;
            }
            // Set at the end of a normal paint so the waiting loop in run can go on.
            this.frameDone = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.out.println("paint error=" + ex.toString());
            // Also set after a failure. Without it, run would keep waiting for a frame that never
            // finishes.
            this.frameDone = true;
        }
    }

    /**
     * Draws the result panel stretched to its computed height from three horizontal slices of
     * image 70: the 76-px top, the 44-px middle band repeated fullRows times plus a partial band
     * of remainderRow px, and the 48-px bottom.
     */
    private void drawResultPanel()
    {
        // Source rows: 0..75 for the top, 76..119 for the middle band, 120..167 for the bottom.
        ImageBank.drawSprite(graphics, 70, 0, 0, 217, 76, 0, this.panelX, this.panelY, 0);
        for (int i = 0; i < this.fullRows; i++)
        {
            ImageBank.drawSprite(graphics, 70, 0, 76, 217, 44, 0, this.panelX, this.panelY + 76 + i * 44, 0);
        }
        if (this.remainderRow > 0)
        {
            ImageBank.drawSprite(graphics, 70, 0, 76, 217, this.remainderRow, 0, this.panelX, this.panelY + 76 + this.fullRows * 44, 0);
        }
        // The bottom goes right under the last band, so the total height is 124 + 44 * fullRows +
        // remainderRow, the height panelY was centred on.
        ImageBank.drawSprite(graphics, 70, 0, 120, 217, 48, 0, this.panelX, this.panelY + 76 + this.fullRows * 44 + this.remainderRow, 0);
    }

    /**
     * Tiles image 77 down the screen at y 0, 40, ..., 360 as the backdrop behind the result panel
     * and dialogs.
     */
    private static void drawBackground()
    {
        for (int i = 0; i < 10; i++)
        {
            ImageBank.drawImage(graphics, 77, 0, i * 40, 0);
        }
    }

    /**
     * Badge gallery: unlocked badges, the six best-score digits (8 by 10 px, 9 px apart from x
     * 115), particles, the toast, then the overlay chosen by galleryState.
     */
    private void drawGallery()
    {
        ImageBank.drawImage(graphics, 65, 0, 0, 0);
        for (int i = 0; i < badgeCount; i++)
        {
            if (this.unlocked[i] == 1)
            {
                ImageBank.drawSprite(graphics, 61, this.badgeLayouts[i][0], this.badgeLayouts[i][1], this.badgeLayouts[i][2], this.badgeLayouts[i][3], 0, this.badgeLayouts[i][4], this.badgeLayouts[i][5], 0);
            }
        }
        // The bottom-left label, which opens the clear-record prompt, is left off in pause, where
        // that prompt is not offered.
        if (screen != 5)
        {
            ImageBank.drawSprite(graphics, 66, 0, 0, 30, 16, 0, 0, screenHeight - 16, 0);
        }

        ImageBank.drawSprite(graphics, 66, 30, 0, 30, 16, 0, screenWidth - 30, screenHeight - 16, 0);
        for (int i = 0; i < 6; i++)
        {
            // Each digit picks its glyph at 8 px times the digit in image 63.
            ImageBank.drawSprite(graphics, 63, this.scoreDigits[i] << 3, 0, 8, 10, 0, 115 + i * 9, 7, 0);
        }
        for (int i = 0; i < this.particleParams[0]; i++)
        {
            ImageBank.drawSprite(graphics, 64, this.particles[i][0] * 18, 0, 18, 18, 0, this.particles[i][1], this.particles[i][2], 3);
        }
        drawToast();
        // Clear-record prompt over a black band a little taller than the three lines, with the
        // cursor on dialogChoice.
        if (this.galleryState == 1)
        {
            int opY = (screenHeight - 3 * (fontHeight + 6)) / 2;

            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, opY - 6, screenWidth, 3 * (fontHeight + 6) + 12);
            graphics.setColor(255, 255, 255);
            graphics.drawString(this.strings[28],
                    (screenWidth - this.font.stringWidth(this.strings[28])) / 2, opY,
                    0);

            graphics.drawString(this.strings[29],
                    (screenWidth - this.font.stringWidth(this.strings[29])) / 2, opY + (fontHeight + 6),
                    0);
            graphics.drawString(this.strings[30],
                    (screenWidth - this.font.stringWidth(this.strings[30])) / 2, opY + 2 * (fontHeight + 6),
                    0);
            int cursorX =
                    (screenWidth - charWidth - 4) / 2 - 24;
            ImageBank.drawSprite(graphics, 67, 15 * this.frameToggle, 0, 15, 13, 0, cursorX, opY +
                    (this.dialogChoice + 1) * (fontHeight + 6) + (fontHeight - 13) / 2, 0);
        }
        else if (this.galleryState == 2)
        {
            // Detail popup: the panel, the paged description, the close button on touch screens,
            // the badge (large while dialogTimer runs, then its icon) and the name centred 30 px
            // below the panel top.
            int textX = (screenWidth - this.font.stringWidth(this.dialogText)) / 2;
            ImageBank.drawImage(graphics, 70, screenWidth / 2, screenHeight / 2, 3);
            this.textPager.paint(graphics);
            if (this.hasPointer)
            {
                ImageBank.drawImage(graphics, 72, (screenWidth - 217) / 2 + 175, (screenHeight - 168) / 2 + 11, 0);
            }
            graphics.setColor(255, 255, 255);
            // dialogTimer reaches 0 three frames after the popup opens.
            if (this.dialogTimer == 0)
            {
                ImageBank.drawSprite(graphics, 71, this.badgeIcons[this.selectedBadge][0], this.badgeIcons[this.selectedBadge][1], this.badgeIcons[this.selectedBadge][2], this.badgeIcons[this.selectedBadge][3], 0, (screenWidth - 217) / 2 + 48, (screenHeight - 168) / 2 + 48, 3);
            }
            else
            {
                ImageBank.drawSprite(graphics, 61, this.badgeLayouts[this.selectedBadge][0], this.badgeLayouts[this.selectedBadge][1], this.badgeLayouts[this.selectedBadge][2], this.badgeLayouts[this.selectedBadge][3], 0, (screenWidth - 217) / 2 + 48, (screenHeight - 168) / 2 + 48, 3);
            }
            graphics.drawString(this.dialogText, textX,
                    (screenHeight - 168) / 2 + 30, 0);
            if (this.hasPointer)
            {
                if (this.textPager.hasPrevPage())
                {
                    ImageBank.drawSprite(graphics, 62, 0, 0, 7, 7, 0, (screenWidth - 20) / 2, (screenHeight + 168) / 2 - 16, 36);
                }
                if (this.textPager.hasNextPage())
                {
                    ImageBank.drawSprite(graphics, 62, 0, 7, 7, 7, 0, (screenWidth - 20) / 2 + 20, (screenHeight + 168) / 2 - 16, 40);
                }
            }
        }
    }

    /**
     * Draws the toast as a black band with centred white text, showing h / divisor of its height.
     * With a font height of 16, h is 26, so divisor 4 shows 6 px and divisor 1 the full 26.
     */
    private void drawToast()
    {
        int h = fontHeight + 10;
        graphics.setFont(this.font);
        if (this.toastState[1] > 0)
        {
            graphics.setColor(0, 0, 0);
            if (this.toastState[2] == 0)
            {
                // Bottom toast: the band's top is screenHeight - h / divisor and the text is 5 px
                // below it.
                graphics.fillRect(0, screenHeight - h / this.toastState[0], screenWidth, h);
                graphics.setColor(255, 255, 255);
                graphics.drawString(this.toastText, (screenWidth - this.font.stringWidth(this.toastText)) / 2, screenHeight - h / this.toastState[0] + 5, 0);
                return;
            }
            // Top toast: the band starts above the screen at h / divisor - h, so only its lower h
            // / divisor px are visible.
            graphics.fillRect(0, h / this.toastState[0] - h, screenWidth, h);
            graphics.setColor(255, 255, 255);
            graphics.drawString(this.toastText, (screenWidth - this.font.stringWidth(this.toastText)) / 2, -h + h / this.toastState[0] + 5, 0);
        }
    }

    /**
     * Stops the music and, during play, opens the pause menu so play does not go on unseen. paused
     * is set first, so showNotify will call start.
     */
    final void pause()
    {
        paused = true;
        this.soundPlayer.stop();
        if (screen == 3) changeState(5, true);
    }

    /**
     * Called when the canvas leaves the screen; it pauses only if not already paused.
     */
    protected final void hideNotify()
    {
        if (!paused)
        {
            pause();
        }
    }

    /**
     * Called when the canvas returns. start clears paused; the thread already exists, so no new
     * one is made.
     */
    protected final void showNotify()
    {
        if (paused)
        {
            start();
        }
    }

    /**
     * Draws the level and then the toast on top of it. The pause, result and effect screens all
     * use it as their base layer.
     */
    private void drawPlayfield()
    {
        this.game.paint(graphics);
        drawToast();
    }

    // returns 1 or 2 for a tap on the yes or no row of a dialog, 0 otherwise
    private static int menuRowAt(int x, int y)
    {
        // With a font height of 16 on a 320-px screen, opY is 127. Row 1 takes y 146..167 and row
        // 2 takes y 168..189, for x from 80 to 160 on the 240-px width.
        int opY = (screenHeight - 3 * (fontHeight + 6)) / 2;
        if ((x < 80) || (x > screenWidth - 80))
        {
            return 0;
        }
        if ((y >= opY + (fontHeight + 6) - 3)
                && (y < opY + (fontHeight + 6) + fontHeight + 3))
        {
            return 1;
        }
        if ((y >= opY + 2 * (fontHeight + 6) - 3)
                && (y < opY + 2 * (fontHeight + 6) + fontHeight + 3))
        {
            return 2;
        }
        return 0;
    }
}
