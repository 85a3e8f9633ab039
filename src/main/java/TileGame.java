/*
 * Runs one level of a tile-matching board game drawn with Java ME Graphics. startLevel builds the
 * board nodes, stock pieces, held slot and HUD positions from fixed tables. After that, update
 * advances one tick of intro effects, input and play phases, and paint draws the frame through
 * ImageBank. A level first passes through intro states (8, then 1 to 4) that fly effects onto the
 * stock, the board waves, the special slot and the held slot; state 0 then runs the play phases. A
 * board node or stock piece moves onto the held slot when their pieceTypes column-1 values are
 * adjacent. Each move is pushed on a stack so it can be undone, and after each settled move
 * evaluateState decides whether play goes on, is won (outcome 1) or is stuck (outcome 2).
 */
import javax.microedition.lcdui.Graphics;

public class TileGame {
    /**
     * Point-in-rectangle test with both edges inclusive, so a box of width rw accepts rw + 1
     * columns: with rx = 10 and rw = 22, px from 10 through 32 hits, 33 misses.
     */
    public static boolean isInside(int px, int py, int rx, int ry, int rw, int rh) {
        if (px < rx || px > rx + rw || py < ry || py > ry + rh) {
            return false;
        }
        return true;
    }

    /**
     * Same inclusive test with the rectangle packed as {x, y, width, height}, the layout setRect
     * writes; rect must hold at least four entries.
     */
    public static boolean isInsideRect(int px, int py, int[] rect) {
        if (px < rect[0] || px > rect[0] + rect[2] || py < rect[1] || py > rect[1] + rect[3]) {
            return false;
        }
        return true;
    }

    /**
     * 0 while playing, 1 after evaluateState reports a cleared board or the key sequence forces
     * it, 2 when evaluateState finds no way forward; each is set together with phase 6.
     */
    public int outcome;
    /**
     * Per-stage screen positions copied from stageParams. Entries 0 to 3 are the y of the four
     * background strips, 4/5 the stock origin, 6/7 the held slot, 8/9 the special slot, and 10/11,
     * 12/13 and 14/15 the three button centres. Entries 16 to 19 are the x of the level, timer,
     * score and hit digit groups, and 20/21 are y offsets added to strips 0 and 3 for those
     * digits.
     */
    private int[] hudLayout;
    /**
     * Counts wins finished with undos still unused; reset when an undo is used, and when a level-1
     * start resets all three counters.
     */
    public int comboCount;
    /**
     * Counts undos used since the last win that still had undos left.
     */
    public int passCount;
    /**
     * Counts wins finished with specials still left; reset when a special is used.
     */
    public int hintCount;
    /**
     * Highest value streak has reached this level; see updateStreak.
     */
    public int bestStreak;
    /**
     * Background sprite state: [0] 1 while on screen, [1] frame, [2]/[3] position, [4]/[5]
     * velocity, [6] decay counter, [7] a value that starts at 100, [8] frame-rate toggle, [9] idle
     * wait counter, [10] ticks alive.
     */
    private int[] animState;
    /**
     * Copied from stageLayout: [0]/[1] frame width and height on sheet 29, [2] frame count, [3]
     * idle wait, [4] decay interval, [5] lifetime in ticks.
     */
    private int[] animParams;
    /**
     * Row into stageRects, stageParams and stageLayout, and picks the sprite's path in
     * updateSpawn; the tables hold rows 0 to 3.
     */
    public int stageKind;
    /**
     * Row into boardConfig; also picks the back-face frame at x = boardIndex * 20 on sheet 11.
     */
    private int boardIndex;
    public int level;
    /**
     * Tens and units of level for the HUD.
     */
    private int[] levelDigits;
    /**
     * [0] ticks left to show, [1]/[2] draw position, [3] digit count returned by splitDigits.
     */
    private int[] bonusPopup;
    /**
     * [0] source kind (0 from board or stock, 1 from the special slot), [1] face: 0 back, 1 front,
     * 2 not drawn until the intro reaches it; [2] piece id, or -1, which matches anything.
     */
    private int[] heldPiece;
    /**
     * [0] specials left, [1] face of the special slot (2 until its intro effect lands, then 0),
     * [2] id drawn when the face is 1.
     */
    public int[] specialCounts;
    /**
     * [0] cursor mode: 1 a board node, 2 the button at hudLayout 10/11, 3 the one at 12/13, 4 the
     * one at 14/15; [1] node index, read in mode 1.
     */
    private int[] selection;
    public int score;
    /**
     * Longest run of consecutive scoring turns (hitCount) this level.
     */
    public int peakValue;
    /**
     * Consecutive scoring turns; 0 resets the chain and pointValue.
     */
    private int hitCount;
    /**
     * Held-piece changes in a row with no playable board node; see updateStreak.
     */
    private int streak;
    /**
     * Counts 0 to 5 so timeLeft drops once every six play ticks.
     */
    private int tickCounter;
    public int timeLeft;
    /**
     * Points for the next scoring turn: 20 at the start of each chain, growing by a quarter per
     * further hit.
     */
    private int pointValue;
    private int[] timerDigits;
    private int[] scoreDigits;
    private int[] hitDigits;
    /**
     * Set by a key sequence; while true, an idle tick with input 0 plays a move by itself.
     */
    private boolean autoPlay;
    /**
     * Position in the key sequences on codes 9 to 12 handled in update; any code from 1 to 8
     * resets it to 0.
     */
    private int inputPhase;
    private int nodeCount;
    /**
     * One flag per id in the pool sized by boardConfig column 0; nextFreeSlot sets an entry to 1
     * so each id is dealt once per level.
     */
    private int[] slotUsed;
    /**
     * One row of nine per board tile: [0] 0 on board, 1 removed, 2 not yet revealed by the intro;
     * [1] 1 open, 0 covered; [2]/[3] indices of its covering tiles, 0 meaning none; [4]/[5]
     * position; [6] intro wave group; [7] piece id; [8] key findTarget moves the cursor by.
     */
    private int[][] nodes;
    /**
     * Stock rows: [0] 0 shown, 2 before the intro; [1] face 0 back, 1 front; [2] piece id; [4]/[5]
     * position. Only indices below remaining are live, and the top of the stock is remaining - 1.
     */
    private int[][] pieces;
    private int pieceCount;
    public int remaining;
    /**
     * Play sub-state while state is 0: 0 waiting for input, 1 moving a piece, 2 relinking, 3
     * starting a stock draw, 4 finishing an undone draw, 5 evaluating, 6 level over.
     */
    private int phase;
    private int stackSize;
    private int pendingCount;
    public int undoCount;
    /**
     * Intro stage: 8 waits on the start picture, 1 to 4 run the deal effects in that order, 0 is
     * play.
     */
    private int state;
    /**
     * Rows of seven: [0] active, [1] index into spawnTable, [2]/[3] position, [4] x gain per step,
     * [5] start y, [6] step 0 to 4, which paint also uses to pick an effectFrames row.
     */
    private int[][] effects;
    private int nextEffectIndex;
    private int effectCount;
    private int spawnsLeft;
    private int waveIndex;
    /**
     * Either pieces or nodes, depending on the intro state; an effect's [1] indexes it, and when
     * the effect lands a row whose [0] is 2 is set to 0, revealing it.
     */
    private int[][] spawnTable;
    private int spawnTimer;
    /**
     * Vertical acceleration for effects, set by initEffects so the fall lands near the given y
     * after four steps.
     */
    private int effectGravity;
    /**
     * Parallel undo stacks indexed by stackSize: the source kind (1 board node, 2 stock, 4
     * special) and the node or stock index (-1 for a special).
     */
    private int[] moveFromStack;
    private int[] moveToStack;
    /**
     * Held ids pushed, counted by pendingCount, each time a moved piece lands in the held slot;
     * popMove restores the top one on undo.
     */
    private int[] savedTargets;
    /**
     * Moving piece: [0] piece id, [1] steps left, [2]/[3] current position, [4]/[5] velocity,
     * [6]/[7] target, [8] onDone code, [9] source kind, [10] steps taken, [11]/[12] start
     * position.
     */
    private int[] animPath;
    private int[] bonusDigits;
    /**
     * Set to 1 by setPointer; each state that reads a tap clears it, so one tap acts once.
     */
    private int pointerPressed;
    private int pointerX;
    private int pointerY;
    /**
     * Source rectangles {x, y, width, height} on sheet 24, one per effect step 0 to 4.
     */
    private byte[][] effectFrames;
    /**
     * Indexed by piece id; only column 1 is read, by isCompatible and canMatch. Ids 52 and 53 are
     * never looked up there, because both methods return true for them first.
     */
    private byte[][] pieceTypes;
    /**
     * 22 values per stageKind, copied into hudLayout by startLevel.
     */
    private int[][] stageParams;
    /**
     * Six values per stageKind, copied into animParams by startLevel.
     */
    private int[][] stageLayout;
    /**
     * Per boardIndex: [0] size of the id pool, [1] 1 draws covered tiles face up, [4] picks the
     * cell table (0 cellsC, 1 cellsD, 2 cellsA, 3 cellsB), [5] node count, [6] specials, [7] stock
     * size, [8] undos. In every row nodes + stock + 1 held = 51, one under the pool of 52, so
     * nextFreeSlot finds a free id for each deal.
     */
    private int[][] boardConfig;
    private int[] nextRect;
    /**
     * Cell tables share one row format per node: two cover indices, x, y, intro group, cursor key.
     * startLevel copies the first five into nodes[2..6] and the sixth into nodes[8]; each table's
     * row count equals the node count of the boardConfig row that selects it.
     */
    private int[][] cellsA;
    private int[][] cellsB;
    private int[][] cellsC;
    private int[][] cellsD;
    private int[] bonusRect;
    private int[] resetRect;
    /**
     * Supplies random numbers, screen offset and toasts.
     */
    private PokerCanvas host;
    /**
     * Per stageKind, four pairs of {source y, height} on sheet 21; paint draws each pair as a
     * full-width strip at hudLayout 0 to 3.
     */
    private int[][] stageRects;

    /**
     * Allocates nothing: every array field stays null, and update and paint read those arrays.
     */
    public TileGame() {
    }

    /**
     * Allocates the fixed-size state arrays and the constant tables; the per-level arrays (nodes,
     * pieces, hudLayout, animState, effects) are built by startLevel, which must run before update
     * or paint.
     */
    public TileGame(PokerCanvas host) {
        this.levelDigits = new int[2];
        this.bonusPopup = new int[4];
        this.heldPiece = new int[4];
        this.specialCounts = new int[4];
        this.selection = new int[4];
        // 58 entries bound how many moves the undo stacks and savedTargets can hold within one
        // level.
        this.moveFromStack = new int[58];
        this.moveToStack = new int[58];
        this.savedTargets = new int[58];
        this.animPath = new int[13];
        this.bonusDigits = new int[5];
        this.stageRects = new int[][]{
                {0, 53, 53, 67, 120, 50, 170, 40},
                {0, 35, 35, 76, 111, 48, 159, 33},
                {0, 37, 37, 55, 92, 85, 177, 24},
                {0, 71, 71, 97, 168, 54, 222, 40}
        };
        this.effectFrames = new byte[][]{
                {0, 0, 32, 28},
                {32, 0, 28, 33},
                {60, 9, 28, 20},
                {88, 0, 31, 32},
                {119, 0, 25, 31}
        };
        this.pieceTypes = new byte[][]{
                {0, 0},
                {0, 1},
                {0, 2},
                {0, 3},
                {0, 4},
                {0, 5},
                {0, 6},
                {0, 7},
                {0, 8},
                {0, 9},
                {0, 10},
                {0, 11},
                {0, 12},
                {1, 0},
                {1, 1},
                {1, 2},
                {1, 3},
                {1, 4},
                {1, 5},
                {1, 6},
                {1, 7},
                {1, 8},
                {1, 9},
                {1, 10},
                {1, 11},
                {1, 12},
                {2, 0},
                {2, 1},
                {2, 2},
                {2, 3},
                {2, 4},
                {2, 5},
                {2, 6},
                {2, 7},
                {2, 8},
                {2, 9},
                {2, 10},
                {2, 11},
                {2, 12},
                {3, 0},
                {3, 1},
                {3, 2},
                {3, 3},
                {3, 4},
                {3, 5},
                {3, 6},
                {3, 7},
                {3, 8},
                {3, 9},
                {3, 10},
                {3, 11},
                {3, 12},
                {4, 0},
                {4, 1}
        };
        this.stageParams = new int[][]{
                {0, 158, 227, 279, 37, 183, 60, 237, 160, 238, 198, 196, 121, 254, 218, 254, 37, 112, 180, 132, 15, 24},
                {0, 160, 230, 287, 34, 186, 61, 240, 159, 240, 188, 203, 119, 254, 218, 254, 25, 103, 177, 117, 12, 10},
                {0, 157, 211, 296, 29, 177, 51, 239, 168, 239, 192, 192, 120, 254, 220, 254, 22, 99, 176, 132, 20, 9},
                {0, 131, 224, 280, 37, 181, 57, 237, 160, 237, 200, 194, 121, 252, 219, 249, 37, 109, 178, 132, 18, 25}
        };
        this.stageLayout = new int[][]{
                {23, 21, 2, 100, 50, 180},
                {18, 18, 4, 40, 50, 10},
                {26, 30, 2, 100, 50, 300},
                {25, 21, 3, 100, 50, 260}
        };
        this.boardConfig = new int[][]{
                {52, 0, 52, 3, 0, 33, 1, 17, 1},
                {52, 0, 52, 4, 1, 28, 1, 22, 1},
                {52, 0, 52, 5, 3, 32, 1, 18, 1},
                {52, 1, 52, 5, 2, 40, 1, 10, 1}
        };
        this.cellsA = new int[][]{
                {8, 0, 10, 40, 0, 0},
                {9, 0, 35, 40, 0, 0},
                {10, 0, 60, 40, 0, 0},
                {11, 0, 85, 40, 0, 0},
                {12, 0, 110, 40, 0, 0},
                {13, 0, 135, 40, 0, 0},
                {14, 0, 160, 40, 0, 0},
                {15, 0, 185, 40, 0, 0},
                {16, 0, 10, 55, 1, 1},
                {17, 0, 35, 55, 1, 1},
                {18, 0, 60, 55, 1, 1},
                {19, 0, 85, 55, 1, 1},
                {20, 0, 110, 55, 1, 1},
                {21, 0, 135, 55, 1, 1},
                {22, 0, 160, 55, 1, 1},
                {23, 0, 185, 55, 1, 1},
                {24, 0, 10, 70, 2, 2},
                {25, 0, 35, 70, 2, 2},
                {26, 0, 60, 70, 2, 2},
                {27, 0, 85, 70, 2, 2},
                {28, 0, 110, 70, 2, 2},
                {29, 0, 135, 70, 2, 2},
                {30, 0, 160, 70, 2, 2},
                {31, 0, 185, 70, 2, 2},
                {32, 0, 10, 85, 3, 3},
                {33, 0, 35, 85, 3, 3},
                {34, 0, 60, 85, 3, 3},
                {35, 0, 85, 85, 3, 3},
                {36, 0, 110, 85, 3, 3},
                {37, 0, 135, 85, 3, 3},
                {38, 0, 160, 85, 3, 3},
                {39, 0, 185, 85, 3, 3},
                {0, 0, 10, 100, 4, 4},
                {0, 0, 35, 100, 4, 4},
                {0, 0, 60, 100, 4, 4},
                {0, 0, 85, 100, 4, 4},
                {0, 0, 110, 100, 4, 4},
                {0, 0, 135, 100, 4, 4},
                {0, 0, 160, 100, 4, 4},
                {0, 0, 185, 100, 4, 4}
        };
        this.cellsB = new int[][]{
                {8, 0, 10, 70, 0, 0},
                {9, 0, 35, 70, 0, 0},
                {10, 0, 60, 70, 0, 0},
                {11, 0, 85, 70, 0, 0},
                {12, 0, 110, 70, 0, 0},
                {13, 0, 135, 70, 0, 0},
                {14, 0, 160, 70, 0, 0},
                {15, 0, 185, 70, 0, 0},
                {16, 0, 10, 85, 1, 1},
                {17, 0, 35, 85, 1, 1},
                {18, 0, 60, 85, 1, 1},
                {19, 0, 85, 85, 1, 1},
                {20, 0, 110, 85, 1, 1},
                {21, 0, 135, 85, 1, 1},
                {22, 0, 160, 85, 1, 1},
                {23, 0, 185, 85, 1, 1},
                {24, 0, 10, 100, 2, 2},
                {25, 0, 35, 100, 2, 2},
                {26, 0, 60, 100, 2, 2},
                {27, 0, 85, 100, 2, 2},
                {28, 0, 110, 100, 2, 2},
                {29, 0, 135, 100, 2, 2},
                {30, 0, 160, 100, 2, 2},
                {31, 0, 185, 100, 2, 2},
                {0, 0, 10, 115, 3, 3},
                {0, 0, 35, 115, 3, 3},
                {0, 0, 60, 115, 3, 3},
                {0, 0, 85, 115, 3, 3},
                {0, 0, 110, 115, 3, 3},
                {0, 0, 135, 115, 3, 3},
                {0, 0, 160, 115, 3, 3},
                {0, 0, 185, 115, 3, 3}
        };
        this.cellsC = new int[][]{
                {8, 9, 39, 48, 0, 0},
                {10, 11, 86, 48, 0, 0},
                {12, 13, 131, 48, 0, 0},
                {14, 15, 178, 48, 0, 0},
                {16, 17, 39, 112, 0, 4},
                {18, 19, 86, 112, 0, 4},
                {20, 21, 131, 112, 0, 4},
                {22, 23, 178, 112, 0, 4},
                {24, 25, 29, 64, 1, 1},
                {25, 26, 52, 64, 1, 1},
                {26, 27, 75, 64, 1, 1},
                {27, 28, 98, 64, 1, 1},
                {28, 29, 121, 64, 1, 1},
                {29, 30, 144, 64, 1, 1},
                {30, 31, 167, 64, 1, 1},
                {31, 32, 190, 64, 1, 1},
                {24, 25, 29, 96, 1, 3},
                {25, 26, 52, 96, 1, 3},
                {26, 27, 75, 96, 1, 3},
                {27, 28, 98, 96, 1, 3},
                {28, 29, 121, 96, 1, 3},
                {29, 30, 144, 96, 1, 3},
                {30, 31, 167, 96, 1, 3},
                {31, 32, 190, 96, 1, 3},
                {0, 0, 18, 79, 2, 2},
                {0, 0, 41, 79, 2, 2},
                {0, 0, 64, 79, 2, 2},
                {0, 0, 87, 79, 2, 2},
                {0, 0, 110, 79, 2, 2},
                {0, 0, 133, 79, 2, 2},
                {0, 0, 156, 79, 2, 2},
                {0, 0, 179, 79, 2, 2},
                {0, 0, 202, 79, 2, 2}
        };
        this.cellsD = new int[][]{
                {3, 4, 43, 54, 0, 0},
                {5, 6, 109, 54, 0, 0},
                {7, 8, 175, 54, 0, 0},
                {9, 10, 31, 70, 1, 1},
                {10, 11, 54, 70, 1, 1},
                {12, 13, 97, 70, 1, 1},
                {13, 14, 120, 70, 1, 1},
                {15, 16, 163, 70, 1, 1},
                {16, 17, 186, 70, 1, 1},
                {18, 19, 21, 94, 2, 2},
                {19, 20, 42, 94, 2, 2},
                {20, 21, 63, 94, 2, 2},
                {21, 22, 87, 94, 2, 2},
                {22, 23, 108, 94, 2, 2},
                {23, 24, 129, 94, 2, 2},
                {24, 25, 153, 94, 2, 2},
                {25, 26, 174, 94, 2, 2},
                {26, 27, 195, 94, 2, 2},
                {0, 0, 10, 118, 3, 3},
                {0, 0, 32, 118, 3, 3},
                {0, 0, 54, 118, 3, 3},
                {0, 0, 76, 118, 3, 3},
                {0, 0, 99, 118, 3, 3},
                {0, 0, 121, 118, 3, 3},
                {0, 0, 142, 118, 3, 3},
                {0, 0, 164, 118, 3, 3},
                {0, 0, 186, 118, 3, 3},
                {0, 0, 208, 118, 3, 3}
        };
        this.host = host;
    }

    /**
     * Records a tap for the next update tick; a second tap before that tick overwrites the
     * coordinates.
     */
    public void setPointer(int x, int y) {
        this.pointerPressed = 1;
        this.pointerX = x;
        this.pointerY = y;
    }

    /**
     * Drives one decorative background sprite per stage: it sits idle for about animParams[3]
     * ticks, then starts from a stage-specific place, moves by its velocity each tick and animates
     * its frames, and after about animParams[5] ticks goes idle again. With stage 0's layout {23,
     * 21, 2, 100, 50, 180} it waits about 100 ticks, flips between two 23 x 21 frames and lives
     * about 180 ticks.
     */
    void updateSpawn() {
        if (this.animState[0] == 0) {
            if (this.animState[9] < this.animParams[3]) {
                this.animState[9] = this.animState[9] + 1;
                return;
            }
            // Every per-flight counter is zeroed here so a new flight never inherits the previous
            // one's frame or lifetime.
            this.animState[9] = 0;
            this.animState[0] = 1;
            this.animState[1] = 0;
            this.animState[6] = 0;
            this.animState[7] = 100;
            this.animState[8] = 0;
            this.animState[9] = 0;
            this.animState[10] = 0;
            // Stage 0 rises from the bottom edge at a random x, 1 px per tick; within 30 px of a
            // side it also drifts inward so it doesn't leave sideways.
            if (this.stageKind == 0) {
                this.animState[2] = this.host.nextRandom(PokerCanvas.screenWidth);
                this.animState[3] = PokerCanvas.screenHeight;
                if (this.animState[2] < 30) {
                    this.animState[4] = 1;
                } else if (this.animState[2] > PokerCanvas.screenWidth - 30) {
                    this.animState[4] = -1;
                } else {
                    this.animState[4] = 0;
                }
                this.animState[5] = -1;
            } else if (this.stageKind == 2) {
                // Stage 2 enters from just off the left edge (-30) moving right, or from the right
                // edge moving left, 16 px above strip 1.
                if (this.host.nextRandom(2) == 1) {
                    this.animState[2] = -30;
                    this.animState[4] = 1;
                } else {
                    this.animState[2] = PokerCanvas.screenWidth;
                    this.animState[4] = -1;
                }
                this.animState[3] = this.hudLayout[1] - 16;
                this.animState[5] = 0;
            } else if (this.stageKind == 1) {
                // Stage 1 appears at a random spot with no velocity, its y 40 plus
                // host.nextRandom(80).
                this.animState[2] = this.host.nextRandom(PokerCanvas.screenWidth);
                this.animState[3] = 40 + this.host.nextRandom(80);
                this.animState[4] = 0;
                this.animState[5] = 0;
            } else if (this.stageKind == 3) {
                this.animState[2] = PokerCanvas.screenWidth;
                this.animState[3] = 40 + this.host.nextRandom(80);
                this.animState[4] = -1;
                this.animState[5] = 0;
            }
        } else {
            // [8] toggles 0, 1, 0, 1, and the frame advances only when it returns to 0, so frames
            // change every second tick and wrap at animParams[2].
            if (this.animState[8] <= 0) {
                this.animState[8] = this.animState[8] + 1;
            } else {
                this.animState[8] = 0;
            }
            if (this.animState[8] == 0) {
                if (this.animState[1] < this.animParams[2] - 1) {
                    this.animState[1] = this.animState[1] + 1;
                } else {
                    this.animState[1] = 0;
                }
            }
            this.animState[2] = this.animState[2] + this.animState[4];
            this.animState[3] = this.animState[3] + this.animState[5];
            // Every animParams[4] + 1 ticks, [7] is scaled by three quarters with integer
            // division: 100, 75, 56, 42.
            if (this.animState[6] < this.animParams[4]) {
                this.animState[6] = this.animState[6] + 1;
            } else {
                this.animState[7] = (3 * this.animState[7]) / 4;
                this.animState[6] = 0;
            }
            if (this.animState[10] < this.animParams[5]) {
                this.animState[10] = this.animState[10] + 1;
            } else {
                this.animState[0] = 0;
            }
        }
    }

    /**
     * Advances each active effect through four steps: x grows by [4] per step and y is start +
     * gravity * step² / 200. With effectGravity 2212, y rises by 11 after step 1 and by 176 after
     * step 4.
     */
    private void updateEffects() {
        for (int idx = 0; idx < this.effectCount; idx++) {
            if (this.effects[idx][0] == 1) {
                if (this.effects[idx][6] < 4) {
                    this.effects[idx][6] = this.effects[idx][6] + 1;
                    this.effects[idx][2] = this.effects[idx][4] * this.effects[idx][6];
                    this.effects[idx][3] = this.effects[idx][5] + ((((this.effectGravity * this.effects[idx][6]) * this.effects[idx][6]) / 2) / 100);
                } else {
                    this.effects[idx][0] = 0;
                    // In state 3 the single effect lands on the special slot and shows its back;
                    // in state 4 it lands on the held slot and turns it face up. In states 1 and 2
                    // landing reveals the stock piece or node the effect was aimed at.
                    if (this.state == 3) {
                        this.specialCounts[1] = 0;
                    } else if (this.state == 4) {
                        this.heldPiece[1] = 1;
                    } else if (this.spawnTable[this.effects[idx][1]][0] == 2) {
                        this.spawnTable[this.effects[idx][1]][0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Takes the first free slot, or slot 0 when all are busy, so a new effect can cut an old one
     * short. power is target x + 10; four steps of power / 4 end near it, e.g. power 170 gives 42
     * a step and x 168 at step 4.
     */
    private void addEffect(int cell, int power) {
        int idx = 0;
        while (true) {
            if (idx >= this.effectCount) {
                idx = 0;
                break;
            } else if (this.effects[idx][0] == 0) {
                break;
            } else {
                idx++;
            }
        }
        this.effects[idx][0] = 1;
        this.effects[idx][1] = cell;
        this.effects[idx][2] = 0;
        // Every effect starts at x 0 and y 20 before falling toward its target.
        this.effects[idx][3] = 20;
        this.effects[idx][4] = power / 4;
        this.effects[idx][5] = 20;
        this.effects[idx][6] = 0;
    }

    /**
     * True when no effect slot is active; the intro states advance only once this holds.
     */
    private boolean allEffectsDone() {
        for (int idx = 0; idx < this.effectCount; idx++) {
            if (this.effects[idx][0] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts nodes of intro group kind and, when any exist, sets up one effect slot per node,
     * using the first such node's y as the fall target. Returns false once kind is past the last
     * group, which ends state 2.
     */
    private boolean claimGroup(int kind) {
        boolean claimed = false;
        int count = 0;
        int rowY = 0;
        for (int idx = 0; idx < this.nodeCount; idx++) {
            if (this.nodes[idx][6] == kind) {
                if (!claimed) {
                    claimed = true;
                    rowY = this.nodes[idx][5];
                }
                count++;
            }
        }
        if (claimed) {
            initEffects(this.nodes, count, count, rowY);
        }
        return claimed;
    }

    /**
     * A piece may go on the held one when their column-1 values in pieceTypes differ by one, with
     * 0 and 12 also adjacent. Ids 52 and 53 on either side, and a held id of -1, accept anything.
     * Example: a held value of 12 accepts 11 or 0; a held value of 5 accepts 4 or 6.
     */
    private boolean isCompatible(int piece) {
        if (this.heldPiece[2] != 52 && this.heldPiece[2] != 53) {
            if (piece != 52 && piece != 53) {
                if (this.heldPiece[2] == -1) {
                    return true;
                }
                if (this.pieceTypes[this.heldPiece[2]][1] == 0) {
                    return this.pieceTypes[piece][1] == 12 || this.pieceTypes[piece][1] == 1;
                } else if (this.pieceTypes[this.heldPiece[2]][1] == 12) {
                    return this.pieceTypes[piece][1] == 11 || this.pieceTypes[piece][1] == 0;
                } else {
                    return Math.abs(this.pieceTypes[piece][1] - this.pieceTypes[this.heldPiece[2]][1]) == 1;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Runs after the held piece changes. streak grows by one only when no open on-board node can
     * be played on the held piece, and drops to 0 as soon as one can or the held id is -1.
     */
    private void updateStreak() {
        if (this.heldPiece[2] == -1) {
            this.streak = 0;
            return;
        }
        for (int idx = 0; idx < this.nodeCount; idx++) {
            if (this.nodes[idx][0] == 0 && this.nodes[idx][1] > 0 && isCompatible(this.nodes[idx][7])) {
                this.streak = 0;
                return;
            }
        }
        this.streak = this.streak + 1;
        if (this.bestStreak < this.streak) {
            this.bestStreak = this.streak;
        }
    }

    /**
     * Picks a cursor target among open on-board nodes by their key nodes[8]; each mode returns -1
     * when nothing qualifies, and modes 1 to 4 also return -1 when no node is selected.
     */
    private int findTarget(int mode) {
        int found = -1;
        int bestValue = -1;
        // Mode 0: the highest key; scanning down with a strict > keeps the highest index on ties.
        if (mode == 0) {
            for (int idx = this.nodeCount - 1; idx >= 0; idx--) {
                if (this.nodes[idx][0] == 0 && this.nodes[idx][1] > 0 && this.nodes[idx][8] > bestValue) {
                    bestValue = this.nodes[idx][8];
                    found = idx;
                }
            }
            return found;
        } else if (mode == 1) {
            if (this.selection[1] >= 0) {
                int anchor = this.nodes[this.selection[1]][8];
                for (int idx = this.nodeCount - 1; idx >= 0; idx--) {
                    if (this.nodes[idx][0] == 0 && this.nodes[idx][1] > 0 && this.nodes[idx][8] < anchor && this.nodes[idx][8] > bestValue) {
                        bestValue = this.nodes[idx][8];
                        found = idx;
                    }
                }
            }
            return found;
        } else if (mode == 3) {
            if (this.selection[1] >= 0) {
                int anchor = this.nodes[this.selection[1]][8];
                for (int idx = 0; idx < this.nodeCount; idx++) {
                    if (this.nodes[idx][0] == 0 && this.nodes[idx][1] > 0 && this.nodes[idx][8] > anchor) {
                        if (bestValue == -1) {
                            bestValue = this.nodes[idx][8];
                            found = idx;
                        }
                        if (this.nodes[idx][8] < bestValue) {
                            bestValue = this.nodes[idx][8];
                            found = idx;
                        }
                    }
                }
            }
            return found;
        } else if (mode == 2) {
            if (this.selection[1] >= 0) {
                int anchor = this.nodes[this.selection[1]][8];
                for (int idx = this.selection[1] - 1; idx >= 0; idx--) {
                    if (this.nodes[idx][0] == 0 && this.nodes[idx][1] > 0 && this.nodes[idx][8] == anchor) {
                        return idx;
                    }
                }
                for (int idx = this.nodeCount - 1; idx > this.selection[1]; idx--) {
                    if (this.nodes[idx][0] == 0 && this.nodes[idx][1] > 0 && this.nodes[idx][8] == anchor) {
                        return idx;
                    }
                }
                return -1;
            }
            return -1;
        } else if (mode == 4) {
            if (this.selection[1] >= 0) {
                int anchor = this.nodes[this.selection[1]][8];
                for (int idx = this.selection[1] + 1; idx < this.nodeCount; idx++) {
                    if (this.nodes[idx][0] == 0 && this.nodes[idx][1] > 0 && this.nodes[idx][8] == anchor) {
                        return idx;
                    }
                }
                for (int idx = 0; idx < this.selection[1]; idx++) {
                    if (this.nodes[idx][0] == 0 && this.nodes[idx][1] > 0 && this.nodes[idx][8] == anchor) {
                        return idx;
                    }
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    private void setMode(int kind, int target) {
        this.selection[0] = kind;
        this.selection[1] = target;
    }

    /**
     * Puts the cursor on the open node with the highest key, or on mode 2 when no node is open.
     */
    private void resetMode() {
        int target;
        if ((target = findTarget(0)) < 0) {
            setMode(2, 0);
        } else {
            setMode(1, target);
        }
    }

    /**
     * Moves the cursor for direction codes 1 to 4. In node mode the code is passed straight to
     * findTarget. Among the buttons, codes step through modes 2, 3 and 4 and back, and leaving
     * mode 2 with code 1 or 2 returns to the board.
     */
    private void handleInput(int input) {
        switch (this.selection[0]) {
            case 1:
                int target;
                if ((target = findTarget(input)) >= 0) {
                    this.selection[1] = target;
                } else {
                    // With no node further that way, code 3 jumps to mode 2, and code 1 jumps to
                    // the highest-key node or falls back to mode 2.
                    if (input == 3) {
                        setMode(2, 0);
                    }
                    if (input == 1) {
                        if ((target = findTarget(0)) >= 0) {
                            setMode(1, target);
                        } else {
                            resetMode();
                        }
                    }
                }
                break;
            case 2:
                if (input == 1 || input == 2) {
                    resetMode();
                } else if (input == 3 || input == 4) {
                    setMode(3, 0);
                }
                break;
            case 3:
                if (input == 1 || input == 2) {
                    setMode(2, 0);
                } else if (input == 4 || input == 3) {
                    setMode(4, 0);
                }
                break;
            case 4:
                if (input == 1) {
                    setMode(2, 0);
                } else if (input == 2) {
                    setMode(3, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * result 0 ends the scoring chain; any other value scores. From the second hit in a chain,
     * pointValue grows by a quarter with integer division: hits score 20, 25, 31, 38. The HUD
     * digit arrays are refreshed each time.
     */
    void resolveTurn(int result) {
        if (result == 0) {
            this.hitCount = 0;
            this.pointValue = 20;
        } else {
            this.hitCount = this.hitCount + 1;
            if (this.hitCount > 1) {
                this.pointValue = this.pointValue + (this.pointValue / 4);
            }
            this.score = this.score + this.pointValue;
            splitDigits(this.score, this.scoreDigits, 5);
            System.out.println("iGetScore=" + this.pointValue);
        }
        if (this.hitCount > this.peakValue) {
            this.peakValue = this.hitCount;
        }
        splitDigits(this.hitCount, this.hitDigits, 2);
    }

    /**
     * Records a move for undo; the top entry is at stackSize - 1.
     */
    private void pushMove(int from, int to) {
        this.moveFromStack[this.stackSize] = from;
        this.moveToStack[this.stackSize] = to;
        this.stackSize++;
    }

    /**
     * Shows the points just earned above x for 40 ticks. The popup is one 10 px sign plus 10 px
     * per digit, so its left edge is x - width / 2: for 25 (two digits) the width is 30 and it
     * starts at x - 15.
     */
    private void showBonus(int x, int y) {
        this.bonusPopup[0] = 40;
        this.bonusPopup[3] = splitDigits(this.pointValue, this.bonusDigits, 5);
        this.bonusPopup[1] = x - (10 + (this.bonusPopup[3] * 10)) / 2;
        this.bonusPopup[2] = y;
    }

    /**
     * Starts phase 1, moving a piece from one point to another; stepAnimation does the moving and
     * then applies onDone.
     */
    private void startAnimation(int pieceType, int sourceKind, int fromX, int fromY, int toX, int toY, int onDone) {
        int stepsX = Math.abs(fromX - toX) / 15;
        int stepsY = Math.abs(fromY - toY) / 15;
        this.phase = 1;
        this.animPath[0] = pieceType;
        this.animPath[1] = 0;
        this.animPath[11] = fromX;
        this.animPath[2] = fromX;
        this.animPath[12] = fromY;
        this.animPath[3] = fromY;
        this.animPath[6] = toX;
        this.animPath[7] = toY;
        this.animPath[8] = onDone;
        this.animPath[9] = sourceKind;
        this.animPath[10] = 0;
        // Velocities are kept in hundredths of a pixel per step
        if (stepsX >= stepsY) {
            this.animPath[1] = stepsX;
            if (fromX < toX) {
                this.animPath[4] = 1500;
            } else {
                this.animPath[4] = -1500;
            }
            this.animPath[5] = 0;
            // Less than 15 px on the longer axis gives zero steps; the minor velocity stays 0 and
            // the next stepAnimation call snaps straight to the target.
            if (this.animPath[1] <= 0) {
                return;
            }
            this.animPath[5] = ((toY - fromY) * 100) / this.animPath[1];
            return;
        }
        this.animPath[1] = stepsY;
        if (fromY < toY) {
            this.animPath[5] = 1500;
        } else {
            this.animPath[5] = -1500;
        }
        this.animPath[4] = 0;
        if (this.animPath[1] > 0) {
            this.animPath[4] = ((toX - fromX) * 100) / this.animPath[1];
        }
    }

    /**
     * Restores the held slot from the top of savedTargets: a saved id comes back face up as kind
     * 0, while -1 comes back as kind 1, face down and matching anything.
     */
    private void popMove() {
        if (this.savedTargets[this.pendingCount - 1] >= 0) {
            setTurn(0, this.savedTargets[this.pendingCount - 1]);
        } else {
            setTurn(1, -1);
        }
        this.pendingCount--;
    }

    /**
     * Kind 0 shows the face, any other kind shows the back.
     */
    private void setTurn(int kind, int target) {
        this.heldPiece[0] = kind;
        if (kind == 0) {
            this.heldPiece[1] = 1;
        } else {
            this.heldPiece[1] = 0;
        }
        this.heldPiece[2] = target;
    }

    /**
     * Called once per tick in phase 1.
     */
    private void stepAnimation() {
        if (this.animPath[1] > 1) {
            this.animPath[10] = this.animPath[10] + 1;
            this.animPath[1] = this.animPath[1] - 1;
            // Position is recomputed from the start point each step, so integer truncation does
            // not accumulate over the path.
            this.animPath[2] = this.animPath[11] + ((this.animPath[10] * this.animPath[4]) / 100);
            this.animPath[3] = this.animPath[12] + ((this.animPath[10] * this.animPath[5]) / 100);
            return;
        }
        // The last step lands exactly on the target, and the onDone code in animPath[8] decides
        // what the landing does.
        this.animPath[2] = this.animPath[6];
        this.animPath[3] = this.animPath[7];
        switch (this.animPath[8]) {
            case 0:
            case 1:
            case 2:
            case 6:
                // After taking a board node (code 0), the cursor moves to another node with the
                // same key, or resets when none is left.
                if (this.animPath[8] == 0) {
                    this.selection[0] = 1;
                    this.selection[1] = findTarget(2);
                    if (this.selection[1] < 0) {
                        resetMode();
                    }
                }
                // Codes 0, 1, 2 and 6 put the moved piece into the held slot. The previous held id
                // is first pushed onto savedTargets so an undo can restore it; the phase then goes
                // to 2 so availability is relinked next tick.
                int target = this.heldPiece[2];
                this.savedTargets[this.pendingCount] = target;
                this.pendingCount++;
                this.heldPiece[0] = this.animPath[9];
                if (this.heldPiece[0] == 0) {
                    this.heldPiece[1] = 1;
                } else {
                    this.heldPiece[1] = 0;
                }
                this.heldPiece[2] = this.animPath[0];
                this.phase = 2;
                updateStreak();
                return;
            // Code 3 ends an undone board move: the node returns to the board, and phase 2 relinks
            // its covers.
            case 3:
                this.nodes[this.moveToStack[this.stackSize - 1]][0] = 0;
                this.stackSize--;
                this.phase = 2;
                return;
            // Code 4 ends an undone stock draw: the piece is live again, and phase 4 turns it back
            // face down.
            case 4:
                this.pieces[this.moveToStack[this.stackSize - 1]][0] = 0;
                this.stackSize--;
                this.remaining++;
                this.phase = 4;
                return;
            // Code 5 ends an undone special: it goes back to the special slot count.
            case 5:
                this.specialCounts[0] = this.specialCounts[0] + 1;
                this.stackSize--;
                this.phase = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes each node's open flag from its two covers. A covered node opens when every
     * non-zero cover index points at a node whose [0] is above 0, and an open node closes again
     * when such a cover is back at 0. Returns whether any flag changed, which tryPlace uses to see
     * that a removal uncovered something; index 0 as a cover means none, so node 0 can't cover
     * another.
     */
    private boolean relinkAvailability() {
        int[][] nodeList = this.nodes;
        boolean changed = false;
        for (int idx = this.nodeCount - 1; idx >= 0; idx--) {
            if (nodeList[idx][1] == 0) {
                if ((nodeList[idx][2] == 0 || nodeList[nodeList[idx][2]][0] > 0) && (nodeList[idx][3] == 0 || nodeList[nodeList[idx][3]][0] > 0)) {
                    nodeList[idx][1] = 1;
                    if (!changed) {
                        changed = true;
                    }
                }
            } else if (nodeList[idx][1] == 1) {
                if (nodeList[idx][1] > 0 && ((nodeList[idx][2] != 0 && nodeList[nodeList[idx][2]][0] <= 0) || (nodeList[idx][3] != 0 && nodeList[nodeList[idx][3]][0] <= 0))) {
                    nodeList[idx][1] = 0;
                    if (!changed) {
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Same adjacency rule as isCompatible with both ids given; a pieceA of -1 accepts everything,
     * which evaluateState relies on when the piece held before the last move was a special.
     */
    private boolean canMatch(int pieceA, int pieceB) {
        if (pieceA == -1) {
            return true;
        }
        if (pieceA != 52 && pieceA != 53) {
            if (pieceB != 52 && pieceB != 53) {
                if (this.pieceTypes[pieceA][1] == 0) {
                    return this.pieceTypes[pieceB][1] == 12 || this.pieceTypes[pieceB][1] == 1;
                } else if (this.pieceTypes[pieceA][1] == 12) {
                    return this.pieceTypes[pieceB][1] == 11 || this.pieceTypes[pieceB][1] == 0;
                } else {
                    return Math.abs(this.pieceTypes[pieceA][1] - this.pieceTypes[pieceB][1]) == 1;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Lookahead asking whether playing node idx leads anywhere. It removes idx temporarily,
     * answers true when that uncovers a node or clears the board, and otherwise recurses into open
     * nodes that match idx's piece. Every path puts idx back and relinks, so the board is
     * unchanged on return.
     */
    private boolean tryPlace(int idx) {
        int other;

        this.nodes[idx][0] = 1;
        // The relink after restoring idx re-covers whatever the trial removal opened.
        if (relinkAvailability()) {
            this.nodes[idx][0] = 0;
            relinkAvailability();
            return true;
        }
        int full = 1;

        for (other = 0; other < this.nodeCount; other++) {
            if (this.nodes[other][0] == 0) {
                full = 0;
                break;
            }
        }
        if (full != 0) {
            this.nodes[idx][0] = 0;
            relinkAvailability();
            return true;
        }

        // Recursion stops because each level marks one more node removed, and there are nodeCount
        // nodes.
        for (other = 0; other < this.nodeCount; other++) {
            if (this.nodes[other][0] == 0 && this.nodes[other][1] > 0 && canMatch(this.nodes[idx][7], this.nodes[other][7]) && tryPlace(other)) {
                this.nodes[idx][0] = 0;
                relinkAvailability();
                return true;
            }
        }

        this.nodes[idx][0] = 0;
        relinkAvailability();
        return false;
    }

    /**
     * Returns 1 when every node has left the board, 0 when play can go on, and 2 when no move,
     * draw, special or useful undo remains.
     */
    private int evaluateState() {
        int allClear = 1;
        int idx = 0;
        while (true) {
            if (idx >= this.nodeCount) {
                break;
            } else if (this.nodes[idx][0] == 0) {
                allClear = 0;
                break;
            } else {
                idx++;
            }
        }
        if (allClear == 1) {
            return allClear;
        }
        // Any unused special or stock piece still lets the player act, so the game continues.
        if (this.specialCounts[0] > 0 || this.remaining > 0) {
            return 0;
        }
        // Otherwise play continues only when some open node is playable now and tryPlace finds it
        // leads somewhere.
        idx = 0;
        while (idx < this.nodeCount) {
            if (this.nodes[idx][0] == 0 && this.nodes[idx][1] > 0 && isCompatible(this.nodes[idx][7])) {
                if (tryPlace(idx)) {
                    return 0;
                }
            }
            idx++;
        }
        // With an undo left, checks whether undoing the last move would open a better line.
        // prevPiece is the piece held before that move, taken from the entry under the top: a
        // node's id, a stock piece's id, or -1 for a special.
        if (this.undoCount > 0) {
            int last = this.moveToStack[this.stackSize - 1];
            int prevPiece = 0;

            switch (this.moveFromStack[this.stackSize - 2]) {
                case 1:
                    prevPiece = this.nodes[this.moveToStack[this.stackSize - 2]][7];
                    break;
                case 2:
                    prevPiece = this.pieces[this.moveToStack[this.stackSize - 2]][2];
                    break;
                case 4:
                    prevPiece = -1;
                    break;
            }
            switch (this.moveFromStack[this.stackSize - 1]) {
                // Last move took node last: put it back on the board temporarily, then look for a
                // different open node matching prevPiece that tryPlace accepts, and remove it
                // again either way.
                case 1:
                    this.nodes[last][0] = 0;
                    relinkAvailability();
                    for (idx = 0; idx < this.nodeCount; idx++) {
                        if (idx != last && this.nodes[idx][0] == 0 && this.nodes[idx][1] > 0 && canMatch(prevPiece, this.nodes[idx][7])) {
                            if (tryPlace(idx)) {
                                this.nodes[last][0] = 1;
                                relinkAvailability();
                                return 0;
                            }
                        }
                    }
                    this.nodes[last][0] = 1;
                    relinkAvailability();
                    break;
                // Last move was a stock draw: any open node matching the piece held before it,
                // with tryPlace success, is reason to keep playing.
                case 2:
                    for (idx = 0; idx < this.nodeCount; idx++) {
                        if (this.nodes[idx][0] == 0 && this.nodes[idx][1] > 0 && canMatch(prevPiece, this.nodes[idx][7])) {
                            if (tryPlace(idx)) {
                                return 0;
                            }
                        }
                    }
                    break;
                // Undoing a special returns it to the special count, so play continues.
                case 4:
                    return 0;
            }
        }
        return 2;
    }

    /**
     * Rebuilds the same stage and board from level 1.
     */
    public void restartLevel() {
        release();
        startLevel(this.stageKind, this.boardIndex, 1);
    }

    /**
     * Hands image ids 10 to 39 back to ImageBank and drops the per-level arrays; startLevel must
     * run before the next update or paint.
     */
    public void release() {
        for (int idx = 0; idx < 30; idx++) {
            ImageBank.releaseImage(idx + 10);
        }
        this.nodes = null;
        this.slotUsed = null;
        this.pieces = null;
        this.hudLayout = null;
        this.effects = null;
    }

    /**
     * One game tick with a key code: 1 to 4 move the cursor, 5 or 6 act on it, 9 to 12 feed the
     * key sequences, and 0 means no key. Taps stored by setPointer are read here too.
     */
    public void update(int input) {
        updateSpawn();
        // The popup lasts 40 ticks and rises 2 px each tick.
        if (this.bonusPopup[0] > 0) {
            this.bonusPopup[0] = this.bonusPopup[0] - 1;
            this.bonusPopup[2] = this.bonusPopup[2] - 2;
        }
        // The start picture stays until an action key or a tap, then the deal begins.
        if (this.state == 8) {
            if (input == 5 || input == 6) {
                ImageBank.releaseImage(30);
                this.state = 1;
            }
            if (this.pointerPressed == 1) {
                ImageBank.releaseImage(30);
                this.state = 1;
                this.pointerPressed = 0;
            }
        } else if (this.state == 1) {
            updateEffects();
            if (this.nextEffectIndex < this.spawnsLeft) {
                if (this.spawnTimer < 2) {
                    this.spawnTimer = this.spawnTimer + 1;
                } else {
                    this.spawnTimer = 0;
                    addEffect(this.nextEffectIndex, this.spawnTable[this.nextEffectIndex][4] + 10);
                    this.nextEffectIndex++;
                }
            } else if (allEffectsDone()) {
                this.state++;
                this.effects = null;
                this.waveIndex = 0;
                claimGroup(this.waveIndex);
            }
            if (this.pointerPressed != 0) {
                this.pointerPressed = 0;
            }
        } else if (this.state == 2) {
            updateEffects();
            for (int i = 0; i < 3; i++) {
                if (this.spawnsLeft > 0) {
                    for (int idx = this.nextEffectIndex; idx < this.nodeCount; idx++) {
                        if (this.nodes[idx][6] == this.waveIndex) {
                            addEffect(idx, this.nodes[idx][4] + 10);
                            this.nextEffectIndex = idx + 1;
                            this.spawnsLeft--;
                            break;
                        }
                    }
                }
            }
            if (allEffectsDone()) {
                this.effects = null;
                this.waveIndex++;
                // When no further group exists, state 3 sends one effect to the special slot, at x
                // hudLayout[8] + 10.
                if (!claimGroup(this.waveIndex)) {
                    this.state = 3;
                    initEffects(this.pieces, 2, 1, this.hudLayout[9]);
                    addEffect(0, this.hudLayout[8] + 10);
                }
            }
            if (this.pointerPressed != 0) {
                this.pointerPressed = 0;
            }
        } else if (this.state == 3) {
            updateEffects();
            if (allEffectsDone()) {
                this.state++;
                this.effects = null;
                initEffects(this.pieces, 2, 1, this.hudLayout[7]);
                addEffect(0, this.hudLayout[6] + 10);
            }
            if (this.pointerPressed != 0) {
                this.pointerPressed = 0;
            }
        } else if (this.state == 4) {
            updateEffects();
            if (allEffectsDone()) {
                this.state = 0;
                this.effects = null;
                updateStreak();
            }
        } else {
            // Play phases; phase 6 falls to default, so a finished level ignores further ticks.
            switch (this.phase) {
                case 0:
                    // timeLeft starts at 800 and drops every sixth tick, about 4800 ticks, and
                    // stays at 0.
                    if (this.tickCounter < 5) {
                        this.tickCounter++;
                    } else {
                        this.tickCounter = 0;
                        if (this.timeLeft > 0) {
                            this.timeLeft--;
                        }
                        splitDigits(this.timeLeft, this.timerDigits, this.timerDigits.length);
                    }
                    int target;
                    // A tap is turned into a cursor choice plus the action code 5. Buttons are
                    // tested first, then board nodes from the highest index down, so the top-most
                    // open tile under the tap wins.
                    if (this.pointerPressed == 1) {
                        this.pointerPressed = 0;
                        target = 0;
                        System.out.println(" iPointerX=" + this.pointerX + " iPointerY=" + this.pointerY + " iRectNext[0]= " + this.nextRect[0] + " iRectNext[1]=" + this.nextRect[1]);
                        if (isInsideRect(this.pointerX, this.pointerY, this.nextRect)) {
                            target = 1;
                            setMode(2, 0);
                            input = 5;
                        }
                        if (target == 0 && isInsideRect(this.pointerX, this.pointerY, this.bonusRect)) {
                            target = 1;
                            setMode(3, 0);
                            input = 5;
                        }
                        if (target == 0 && isInsideRect(this.pointerX, this.pointerY, this.resetRect)) {
                            target = 1;
                            setMode(4, 0);
                            input = 5;
                        }
                        if (target == 0) {
                            int idx = this.nodeCount - 1;
                            while (true) {
                                if (idx < 0) {
                                    break;
                                } else if (this.nodes[idx][0] == 0 && this.nodes[idx][1] > 0 && isInside(this.pointerX, this.pointerY, this.nodes[idx][4] - 1, this.nodes[idx][5], 22, 28)) {
                                    setMode(1, idx);
                                    input = 5;
                                    break;
                                } else {
                                    idx--;
                                }
                            }
                        }
                    }
                    if (input > 0 && input < 9) {
                        this.inputPhase = 0;
                    }
                    // Key sequences drive debug shortcuts: an instant win or auto-play
                    if (input > 0 && input <= 4) {
                        handleInput(input);
                    } else if (input == 5 || input == 6) {
                        // Action on the current cursor mode; a refusal shows a host toast and
                        // returns without changing state.
                        target = this.selection[1];
                        switch (this.selection[0]) {
                            case 1:
                                // Taking a node scores, records the move, pops up the points and
                                // flies the tile to the held slot with onDone 0. Marking it
                                // removed now stops it being drawn in place while it moves.
                                if (isCompatible(this.nodes[target][7])) {
                                    resolveTurn(1);
                                    pushMove(1, target);
                                    showBonus(this.nodes[target][4] + 10, this.nodes[target][5]);
                                    startAnimation(this.nodes[target][7], 0, this.nodes[target][4], this.nodes[target][5], this.hudLayout[6], this.hudLayout[7], 0);
                                    this.nodes[target][0] = 1;
                                    break;
                                }
                                this.host.showToast(6, 1);
                                return;
                            // A stock draw breaks the scoring chain, records the top stock index
                            // and turns it face up; phase 3 launches the flight on the next tick.
                            case 2:
                                if (this.remaining > 0) {
                                    resolveTurn(0);
                                    pushMove(2, this.remaining - 1);
                                    this.pieces[this.remaining - 1][1] = 1;
                                    this.phase = 3;
                                    break;
                                } else {
                                    this.host.showToast(7, 1);
                                    return;
                                }
                            // Undo needs both an undo left and a recorded move. The held piece
                            // flies back to where the top move came from, while popMove restores
                            // the previous held piece at once. The onDone code pops the stack when
                            // the flight lands.
                            case 3:
                                if (this.undoCount > 0) {
                                    if (this.stackSize > 0) {
                                        this.passCount++;
                                        this.comboCount = 0;
                                        if (this.stackSize != 0) {
                                            target = this.moveToStack[this.stackSize - 1];
                                            this.undoCount--;
                                            switch (this.moveFromStack[this.stackSize - 1]) {
                                                case 1:
                                                    this.startAnimation(this.heldPiece[2], 0, this.hudLayout[6], this.hudLayout[7], this.nodes[target][4], this.nodes[target][5], 3);
                                                    this.popMove();
                                                    break;
                                                case 2:
                                                    this.startAnimation(this.heldPiece[2], 0, this.hudLayout[6], this.hudLayout[7], this.pieces[target][4], this.pieces[target][5], 4);
                                                    this.popMove();
                                                    break;
                                                case 4:
                                                    this.startAnimation(-1, 1, this.hudLayout[6], this.hudLayout[7], this.hudLayout[8], this.hudLayout[9], 5);
                                                    this.popMove();
                                                    break;
                                            }
                                        }
                                        // An undo breaks the scoring chain and the streak.
                                        resolveTurn(0);
                                        this.streak = 0;
                                        break;
                                    }
                                    this.host.showToast(9, 1);
                                    return;
                                } else {
                                    this.host.showToast(8, 1);
                                    return;
                                }
                            // The special flies face down to the held slot and becomes a -1 id
                            // that accepts any piece.
                            case 4:
                                if (this.specialCounts[0] > 0) {
                                    resolveTurn(0);
                                    pushMove(4, -1);
                                    startAnimation(-1, 1, this.hudLayout[8], this.hudLayout[9], this.hudLayout[6], this.hudLayout[7], 1);
                                    this.specialCounts[0] = this.specialCounts[0] - 1;
                                    this.streak = 0;
                                    this.hintCount = 0;
                                    break;
                                } else {
                                    this.host.showToast(10, 1);
                                    return;
                                }
                        }
                    } else if (input == 9) {
                        this.inputPhase = 1;
                    } else if (input == 10) {
                        if (this.inputPhase == 4) {
                            this.outcome = 1;
                            this.phase = 6;
                            this.inputPhase = 0;
                        } else if (this.inputPhase == 1) {
                            this.inputPhase = 2;
                        } else if (this.inputPhase == 5) {
                            this.autoPlay = true;
                            this.inputPhase = 0;
                        } else {
                            this.inputPhase = 0;
                        }
                    } else if (input == 11) {
                        if (this.inputPhase == 2) {
                            this.inputPhase = 3;
                        } else if (this.inputPhase == 3) {
                            this.inputPhase = 5;
                        } else {
                            this.inputPhase = 0;
                        }
                    } else if (input == 12) {
                        if (this.inputPhase == 3) {
                            this.inputPhase = 4;
                        } else {
                            this.inputPhase = 0;
                        }
                    } else if (input == 0 && this.autoPlay) {
                        for (int idx = 0; idx < this.nodeCount; idx++) {
                            if (this.nodes[idx][0] == 0 && this.nodes[idx][1] > 0 && isCompatible(this.nodes[idx][7])) {
                                setMode(1, idx);
                                update(5);
                                return;
                            }
                        }
                        if (this.remaining > 0) {
                            setMode(2, 0);
                            update(5);
                            return;
                        }
                    }
                    break;
                case 1:
                    stepAnimation();
                    break;
                case 2:
                    relinkAvailability();
                    this.phase = 5;
                    break;
                // Flies the top stock piece to the held slot with onDone 6; lowering remaining
                // right away hides it from the stock drawing loop.
                case 3:
                    int index = this.remaining - 1;
                    startAnimation(this.pieces[index][2], 0, this.pieces[index][4], this.pieces[index][5], this.hudLayout[6], this.hudLayout[7], 6);
                    this.remaining--;
                    break;
                // Puts the returned stock piece back face down after an undone draw.
                case 4:
                    this.pieces[this.remaining - 1][1] = 0;
                    this.phase = 0;
                    break;
                // After every landing, evaluateState decides between continuing (0), a cleared
                // board (1) and a dead end (2), and the last two end the level.
                case 5:
                    int result;
                    if ((result = evaluateState()) == 0) {
                        this.phase = 0;
                    } else if (result == 1) {
                        this.bonusPopup[0] = 0;
                        if (this.undoCount > 0) {
                            this.passCount = 0;
                        }
                        if (this.undoCount > 0) {
                            this.comboCount++;
                        }
                        if (this.specialCounts[0] > 0) {
                            this.hintCount++;
                        }
                        this.outcome = 1;
                        this.phase = 6;
                    } else if (result == 2) {
                        this.bonusPopup[0] = 0;
                        this.outcome = 2;
                        this.phase = 6;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws back to front: background, background sprite, four strips, board tiles, buttons, HUD
     * digits, stock, held and special slots, intro effects, cursor, moving piece, score popup and
     * the start picture.
     */
    public void paint(Graphics g) {
        ImageBank.drawImage(g, 20, 0, 0, 0);
        if (this.stageKind == 2) {
            ImageBank.drawImage(g, 25, PokerCanvas.screenWidth, this.hudLayout[1], 40);
        }
        if (this.animState[0] == 1) {
            ImageBank.drawSprite(g, 29, this.animState[1] * this.animParams[0], 0, this.animParams[0], this.animParams[1], 0, this.animState[2], this.animState[3], 0);
        }
        // Strip idx uses source y stageRects[..][2 * idx] and height stageRects[..][2 * idx + 1],
        // drawn at y hudLayout[idx].
        for (int idx = 0; idx < 4; idx++) {
            ImageBank.drawSprite(g, 21, 0, this.stageRects[this.stageKind][idx << 1], PokerCanvas.screenWidth, this.stageRects[this.stageKind][(idx << 1) + 1], 0, 0, this.hudLayout[idx], 0);
        }
        // Only tiles still on the board are drawn: face-down from sheet 11 when covered, face-up
        // from sheet 12 at x = id * 20 when open.
        for (int idx = 0; idx < this.nodeCount; idx++) {
            if (this.nodes[idx][0] == 0) {
                switch (this.nodes[idx][1]) {
                    case 0:
                        if (this.boardConfig[this.boardIndex][1] != 1) {
                            ImageBank.drawSprite(g, 11, this.boardIndex * 20, 0, 20, 28, 0, this.nodes[idx][4], this.nodes[idx][5], 0);
                            break;
                        }
                        // open boards show covered tiles face up
                    case 1:
                        ImageBank.drawSprite(g, 12, this.nodes[idx][7] * 20, 0, 20, 28, 0, this.nodes[idx][4], this.nodes[idx][5], 0);
                        break;
                    default:
                }
            }
        }
        // A button's normal image is hidden while the cursor sits on it, because the cursor branch
        // below draws a highlighted one instead.
        if (this.selection[0] != 2) {
            ImageBank.drawImage(g, 13, this.hudLayout[10], this.hudLayout[11], 3);
        }
        if (this.selection[0] != 3 && this.undoCount > 0) {
            ImageBank.drawImage(g, 14, this.hudLayout[12], this.hudLayout[13], 3);
        }
        if (this.undoCount == 0) {
            ImageBank.drawImage(g, 27, this.hudLayout[12], this.hudLayout[13], 3);
        }
        if (this.selection[0] != 4 && this.specialCounts[0] > 0) {
            ImageBank.drawImage(g, 15, this.hudLayout[14], this.hudLayout[15], 3);
        }
        if (this.specialCounts[0] == 0) {
            ImageBank.drawImage(g, 28, this.hudLayout[14], this.hudLayout[15], 3);
        }
        // HUD digits are 8 px wide frames on sheet 63, placed 9 px apart.
        for (int idx = 0; idx < 2; idx++) {
            ImageBank.drawSprite(g, 63, this.levelDigits[idx] << 3, 0, 8, 10, 0, (this.hudLayout[16] + (idx * 9)), this.hudLayout[0] + this.hudLayout[20], 0);
        }
        for (int idx = 0; idx < 3; idx++) {
            ImageBank.drawSprite(g, 63, this.timerDigits[idx] << 3, 0, 8, 10, 0, (this.hudLayout[17] + (idx * 9)), this.hudLayout[0] + this.hudLayout[20], 0);
        }
        for (int idx = 0; idx < 5; idx++) {
            ImageBank.drawSprite(g, 63, this.scoreDigits[idx] << 3, 0, 8, 10, 0, (this.hudLayout[18] + (idx * 9)), this.hudLayout[0] + this.hudLayout[20], 0);
        }
        for (int idx = 0; idx < 2; idx++) {
            ImageBank.drawSprite(g, 63, this.hitDigits[idx] << 3, 0, 8, 10, 0, (this.hudLayout[19] + (idx * 9)), this.hudLayout[3] + this.hudLayout[21], 0);
        }
        // Only stock pieces below remaining are drawn, the top one last.
        for (int idx = 0; idx < this.remaining; idx++) {
            if (this.pieces[idx][0] == 0) {
                switch (this.pieces[idx][1]) {
                    case 0:
                        ImageBank.drawSprite(g, 11, this.boardIndex * 20, 0, 20, 28, 0, this.pieces[idx][4], this.pieces[idx][5], 0);
                        break;
                    case 1:
                        ImageBank.drawSprite(g, 12, this.pieces[idx][2] * 20, 0, 20, 28, 0, this.pieces[idx][4], this.pieces[idx][5], 0);
                        break;
                    default:
                }
            }
        }
        // Face 2 (before the intro lands) draws nothing.
        switch (this.heldPiece[1]) {
            case 0:
                ImageBank.drawSprite(g, 11, this.boardIndex * 20, 0, 20, 28, 0, this.hudLayout[6], this.hudLayout[7], 0);
                break;
            case 1:
                ImageBank.drawSprite(g, 12, this.heldPiece[2] * 20, 0, 20, 28, 0, this.hudLayout[6], this.hudLayout[7], 0);
                break;
        }
        if (this.specialCounts[0] > 0) {
            switch (this.specialCounts[1]) {
                case 0:
                    ImageBank.drawSprite(g, 11, this.boardIndex * 20, 0, 20, 28, 0, this.hudLayout[8], this.hudLayout[9], 0);
                    break;
                case 1:
                    ImageBank.drawSprite(g, 12, this.specialCounts[2] * 20, 0, 20, 28, 0, this.hudLayout[8], this.hudLayout[9], 0);
                    break;
            }
        }
        // Each effect's step picks its frame, so the art changes over its four-step fall.
        if (this.state > 0) {
            int idx = 0;
            while (idx < this.effectCount) {
                if (this.effects[idx][0] == 1) {
                    int frame = this.effects[idx][6];
                    ImageBank.drawSprite(g, 24, this.effectFrames[frame][0], this.effectFrames[frame][1], this.effectFrames[frame][2], this.effectFrames[frame][3], 0, this.effects[idx][2], this.effects[idx][3], 3);
                }
                idx++;
            }
        }
        // Highlight for the cursor: a selected node is redrawn on top with its frame and marker,
        // and a selected button gets its highlighted image plus the marker.
        switch (this.selection[0]) {
            case 1:
                if (this.selection[1] >= 0 && this.nodes[this.selection[1]][0] == 0) {
                    ImageBank.drawImage(g, 22, this.nodes[this.selection[1]][4] - 5, this.nodes[this.selection[1]][5] - 5, 0);
                    ImageBank.drawSprite(g, 12, this.nodes[this.selection[1]][7] * 20, 0, 20, 28, 0, this.nodes[this.selection[1]][4], this.nodes[this.selection[1]][5], 0);
                    ImageBank.drawImage(g, 23, this.nodes[this.selection[1]][4] + 10, this.nodes[this.selection[1]][5] + 10, 0);
                }
                break;
            case 2:
                ImageBank.drawImage(g, 32, this.hudLayout[10], this.hudLayout[11], 3);
                ImageBank.drawImage(g, 23, this.hudLayout[10], this.hudLayout[11], 0);
                break;
            case 3:
                if (this.undoCount > 0) {
                    ImageBank.drawImage(g, 33, this.hudLayout[12], this.hudLayout[13], 3);
                }
                ImageBank.drawImage(g, 23, this.hudLayout[12], this.hudLayout[13], 0);
                break;
            case 4:
                if (this.specialCounts[0] > 0) {
                    ImageBank.drawImage(g, 34, this.hudLayout[14], this.hudLayout[15], 3);
                }
                ImageBank.drawImage(g, 23, this.hudLayout[14], this.hudLayout[15], 0);
                break;
            default:
        }
        // The moving piece shows its back when it came from the special slot, otherwise its face.
        if (this.phase == 1) {
            if (this.animPath[9] == 1) {
                ImageBank.drawSprite(g, 11, this.boardIndex * 20, 0, 20, 28, 0, this.animPath[2], this.animPath[3], 0);
            } else {
                ImageBank.drawSprite(g, 12, this.animPath[0] * 20, 0, 20, 28, 0, this.animPath[2], this.animPath[3], 0);
            }
        }
        // The popup draws the sign and then only the significant digits, starting at bonusDigits[5
        // - count]; for 25, digits 3 and 4.
        if (this.bonusPopup[0] > 0) {
            ImageBank.drawSprite(g, 26, 90, 0, 9, 11, 0, this.bonusPopup[1], this.bonusPopup[2], 0);
            int digit = 5 - this.bonusPopup[3];
            for (int slot = 0; digit < 5; slot++) {
                ImageBank.drawSprite(g, 26, this.bonusDigits[digit] * 9, 0, 9, 11, 0, (this.bonusPopup[1] + 10) + (slot * 10), this.bonusPopup[2], 0);
                digit++;
            }
        }
        // The start picture is drawn centred over everything while state 8 waits.
        if (this.state == 8) {
            ImageBank.drawImage(g, 30, PokerCanvas.screenWidth / 2, PokerCanvas.screenHeight / 2, 3);
        }
    }

    /**
     * Writes a tap box as {x, y, width, height} for isInsideRect; the height slot is set to 30.
     */
    private static void setRect(int[] rect, int x, int y, int width, int height) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = width;
        rect[3] = 30;
    }

    /**
     * Builds a level: loads images, resets counters and HUD digits, copies layout rows for
     * stageKind and boardIndex, deals ids to nodes, stock and held slot, and starts the intro.
     */
    public void startLevel(int stageKind, int boardIndex, int level) {
        try {
            for (int idx = 1; idx < 6; idx++) {
                ImageBank.loadImage(idx + 10, idx + 19);
            }
            this.hudLayout = null;
            this.hudLayout = new int[22];
            // Levels above 99 wrap to 1, and only level 1 resets the bonus counters.
            if (level > 99) {
                level = 1;
            }
            if (level == 1) {
                this.comboCount = 0;
                this.passCount = 0;
                this.hintCount = 0;
            }
            this.animState = null;
            this.animState = new int[11];
            this.animParams = null;
            this.animParams = new int[6];
            for (int idx = 0; idx < 6; idx++) {
                this.animParams[idx] = this.stageLayout[stageKind][idx];
            }
            this.pointerPressed = 0;
            this.autoPlay = false;
            this.stageKind = stageKind;
            this.boardIndex = boardIndex;
            this.level = level;
            if (this.level > 99) {
                this.level = 1;
            }
            // Two HUD digits: level 42 gives 4 and 2, level 7 gives 0 and 7.
            this.levelDigits[0] = level / 10;
            this.levelDigits[1] = level - (this.levelDigits[0] * 10);
            this.timeLeft = 800;
            this.score = 0;
            this.peakValue = 0;
            this.hitCount = 0;
            this.tickCounter = 0;
            this.pointValue = 20;
            this.streak = 0;
            this.bonusPopup[0] = 0;
            this.bestStreak = 0;
            this.pieceCount = 0;
            this.timerDigits = null;
            this.timerDigits = new int[3];
            this.scoreDigits = null;
            this.scoreDigits = new int[5];
            this.hitDigits = null;
            this.hitDigits = new int[2];
            splitDigits(this.timeLeft, this.timerDigits, this.timerDigits.length);
            splitDigits(this.score, this.scoreDigits, this.scoreDigits.length);
            splitDigits(this.hitCount, this.hitDigits, this.hitDigits.length);
            for (int idx = 0; idx < 5; idx++) {
                ImageBank.loadImage(idx + 20, (idx + 25) + (stageKind * 5));
            }
            if (stageKind == 2) {
                ImageBank.loadImage(25, 45);
            }
            for (int idx = 0; idx < 3; idx++) {
                ImageBank.loadImage(idx + 32, idx + 55);
            }
            System.out.println(" inti1=31111111111111111111");
            ImageBank.loadImage(26, 46);
            ImageBank.loadImage(27, 47);
            ImageBank.loadImage(28, 48);
            System.out.println(" inti1=3");
            ImageBank.loadImage(29, stageKind + 49);
            for (int idx = 0; idx < 22; idx++) {
                this.hudLayout[idx] = this.stageParams[stageKind][idx];
            }
            // For screens other than 320 px high, strip 3 moves down by the host's full offsetY,
            // and strips 1 and 2, the stock row and the slot and button centres by half of it.
            if (PokerCanvas.screenHeight != 320) {
                this.hudLayout[3] = this.hudLayout[3] + this.host.offsetY;
                this.hudLayout[1] = this.hudLayout[1] + (this.host.offsetY / 2);
                this.hudLayout[2] = this.hudLayout[2] + (this.host.offsetY / 2);
                this.hudLayout[5] = this.hudLayout[5] + (this.host.offsetY / 2);
                this.hudLayout[7] = this.hudLayout[7] + (this.host.offsetY / 2);
                this.hudLayout[9] = this.hudLayout[9] + (this.host.offsetY / 2);
                this.hudLayout[11] = this.hudLayout[11] + (this.host.offsetY / 2);
                this.hudLayout[13] = this.hudLayout[13] + (this.host.offsetY / 2);
                this.hudLayout[15] = this.hudLayout[15] + (this.host.offsetY / 2);
            }
            this.nodeCount = this.boardConfig[boardIndex][5];
            this.slotUsed = null;
            this.slotUsed = new int[this.boardConfig[boardIndex][0]];
            this.nodes = null;
            this.nodes = new int[this.nodeCount][9];
            for (int idx = 0; idx < this.nodeCount; idx++) {
                this.nodes[idx][0] = 0;
                this.nodes[idx][1] = 0;
                // boardConfig column 4 picks the cell table; layouts 2 and 3 are also shifted 12
                // px right, and 12 px down or up respectively.
                switch (this.boardConfig[boardIndex][4]) {
                    case 0:
                        for (int cell = 0; cell < 5; cell++) {
                            this.nodes[idx][cell + 2] = this.cellsC[idx][cell];
                        }
                        this.nodes[idx][8] = this.cellsC[idx][5];
                        break;
                    case 1:
                        for (int cell = 0; cell < 5; cell++) {
                            this.nodes[idx][cell + 2] = this.cellsD[idx][cell];
                        }
                        this.nodes[idx][8] = this.cellsD[idx][5];
                        break;
                    case 2:
                        for (int cell = 0; cell < 5; cell++) {
                            this.nodes[idx][cell + 2] = this.cellsA[idx][cell];
                        }
                        this.nodes[idx][4] = this.nodes[idx][4] + 12;
                        this.nodes[idx][5] = this.nodes[idx][5] + 12;
                        this.nodes[idx][8] = this.cellsA[idx][5];
                        break;
                    case 3:
                        for (int cell = 0; cell < 5; cell++) {
                            this.nodes[idx][cell + 2] = this.cellsB[idx][cell];
                        }
                        this.nodes[idx][4] = this.nodes[idx][4] + 12;
                        this.nodes[idx][5] = this.nodes[idx][5] - 12;
                        this.nodes[idx][8] = this.cellsB[idx][5];
                        break;
                }
                // Each node gets an id not yet dealt this level.
                this.nodes[idx][7] = nextFreeSlot();
            }
            // Runs while every node's [0] is still 0, so only nodes with both cover indices 0
            // start open. The nodes are then marked 2 so they stay hidden until their intro wave
            // reveals them.
            refreshAvailability(this.nodes);
            for (int idx = 0; idx < this.nodeCount; idx++) {
                this.nodes[idx][0] = 2;
            }
            this.remaining = this.boardConfig[boardIndex][7];
            this.pieceCount = this.remaining;
            this.pieces = null;
            this.pieces = new int[this.pieceCount][7];
            for (int idx = 0; idx < this.pieceCount; idx++) {
                this.pieces[idx][0] = 2;
                this.pieces[idx][1] = 0;
                this.pieces[idx][2] = nextFreeSlot();
                this.pieces[idx][3] = 0;
                // Stock pieces fan right 4 px apart from hudLayout[4].
                this.pieces[idx][4] = this.hudLayout[4] + (idx << 2);
                this.pieces[idx][5] = this.hudLayout[5];
            }
            // The held slot gets a dealt id but stays hidden (face 2) until state 4 lands on it.
            this.heldPiece[0] = 0;
            this.heldPiece[1] = 2;
            this.heldPiece[2] = nextFreeSlot();
            this.specialCounts[0] = this.boardConfig[boardIndex][6];
            this.specialCounts[1] = 2;
            this.specialCounts[2] = 0;
            // The cursor starts on mode 2, and play starts in phase 0 with empty undo stacks.
            this.selection[0] = 2;
            this.phase = 0;
            this.stackSize = 0;
            this.pendingCount = 0;
            this.outcome = 0;
            this.undoCount = this.boardConfig[boardIndex][8];
            this.state = 1;
            // Six effect slots serve the stock deal, which aims one effect at each of the
            // remaining pieces.
            initEffects(this.pieces, 6, this.remaining, this.hudLayout[5]);
            // Only stage 0 at level 1 shows the start picture first.
            if (stageKind == 0 && level == 1) {
                ImageBank.loadImage(30, 54);
                this.state = 8;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(" inti error=" + ex.toString());
        }
        // Tap boxes around the three button centres, 15 px above each centre; the first spans
        // hudLayout[10] - 22 to + 22, the second ± 20 and the third ± 24.
        this.nextRect = null;
        this.nextRect = new int[4];
        setRect(this.nextRect, this.hudLayout[10] - 22, this.hudLayout[11] - 15, 44, 30);
        this.bonusRect = null;
        this.bonusRect = new int[4];
        setRect(this.bonusRect, this.hudLayout[12] - 20, this.hudLayout[13] - 15, 40, 30);
        this.resetRect = null;
        this.resetRect = new int[4];
        setRect(this.resetRect, this.hudLayout[14] - 24, this.hudLayout[15] - 15, 48, 30);
    }

    /**
     * Same open-flag pass as relinkAvailability but on the given list; startLevel uses it once on
     * the freshly dealt nodes.
     */
    boolean refreshAvailability(int[][] list) {
        boolean changed = false;
        for (int idx = this.nodeCount - 1; idx >= 0; idx--) {
            if (list[idx][1] == 0) {
                if ((list[idx][2] == 0 || list[list[idx][2]][0] > 0) && (list[idx][3] == 0 || list[list[idx][3]][0] > 0)) {
                    list[idx][1] = 1;
                    if (!changed) {
                        changed = true;
                    }
                }
            } else if (list[idx][1] == 1) {
                if (list[idx][1] > 0 && ((list[idx][2] != 0 && list[list[idx][2]][0] <= 0) || (list[idx][3] != 0 && list[list[idx][3]][0] <= 0))) {
                    list[idx][1] = 0;
                    if (!changed) {
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Starts at a random id and takes the first unused one at or above it, then falls back to
     * scanning from 0. When every id is used it returns the pool size; the boardConfig rows deal
     * one id fewer than the pool holds.
     */
    private int nextFreeSlot() {
        int slot = this.host.nextRandom(this.boardConfig[this.boardIndex][0]);
        while (slot < this.boardConfig[this.boardIndex][0]) {
            if (this.slotUsed[slot] != 1) {
                this.slotUsed[slot] = 1;
                return slot;
            }
            slot++;
        }
        int idx = 0;
        while (true) {
            if (idx >= this.boardConfig[this.boardIndex][0]) {
                break;
            } else if (this.slotUsed[idx] != 1) {
                this.slotUsed[idx] = 1;
                return idx;
            } else {
                idx++;
            }
        }
        return idx;
    }

    /**
     * Starts the same stage and board at the next level number.
     */
    public void nextLevel() {
        release();
        startLevel(this.stageKind, this.boardIndex, this.level + 1);
    }

    /**
     * Writes value right-aligned into digits, zero-padded, and returns how many digits it wrote;
     * 800 with width 3 gives 8, 0, 0, and 25 with width 5 gives 0, 0, 0, 2, 5 and returns 2. A
     * longer value keeps its leftmost width digits. Values must not be negative, since parseInt
     * rejects the "-" character.
     */
    public static int splitDigits(int value, int[] digits, int width) {
        String digitString = String.valueOf(value);

        int length;

        if ((length = digitString.length()) > width) {
            length = width;
        }

        int pos = width - 1;
        for (int idx = 0; idx < digits.length; idx++) {
            digits[idx] = 0;
        }
        for (int src = length - 1; src >= 0; src--) {
            digits[pos] = Integer.parseInt(digitString.substring(src, src + 1));
            pos--;
        }
        return length;
    }

    /**
     * Prepares total effect slots for the next intro step: spawns is how many targets to fly to,
     * table is where targets come from, and startY is the height the effects fall toward.
     */
    private void initEffects(int[][] table, int total, int spawns, int startY) {
        this.effects = null;

        this.effects = new int[total][7];
        this.nextEffectIndex = 0;
        this.effectCount = total;
        this.spawnsLeft = spawns;
        this.spawnTable = table;
        this.spawnTimer = 0;
        // Chosen so four steps fall about startY - 6 px from the starting y of 20: startY 183
        // gives 2000 * 177 / 160 = 2212, and step 4 adds 2212 * 16 / 200 = 176, landing at y 196.
        this.effectGravity = (2000 * ((startY + 14) - 20)) / 160;
        for (int idx = 0; idx < total; idx++) {
            this.effects[idx][0] = 0;
        }
    }
}
