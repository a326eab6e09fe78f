/*
 * Renders a first-person view of a 32 by 32 grid dungeon into an int pixel buffer, and holds the
 * level state that the view shows: walls, doors, monsters, items, floor pads and wall specials,
 * all loaded from a level resource. createMap turns the raw map bytes into per-cell edge masks and
 * object tables. getMap then copies a 7 by 5 window of those tables, rotated to the player's
 * facing, into the show arrays. Each frame, floorToView paints floor, ceiling and pads; getRayCast
 * and doRayCast draw walls column by column and record each column's depth in startEndZ;
 * getObjectMap then draws doors, items, corpses, monsters and specials only where startEndZ holds
 * no nearer depth. The other methods change game state (door animation, doors, combat, pickups,
 * pads, wall toggles, monster movement) and read and write static fields of GMCanvas. init must
 * run before initLevel or any drawing, because it allocates the buffers they write.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class View {
    /**
     * One map block spans PERSPECTIVE units of lateral or depth distance. Screen projection, the
     * halfColRowSize table and the texture position formulas all divide by it. getRayCast and
     * getDoorCast turn a depth into a light band with a shift of 4, or 5 when this is 128, so at
     * 64 one block of depth covers four bands.
     */
    public static int PERSPECTIVE = 64;
    /**
     * Ten and a half blocks, 672. Adding it to a lateral offset before % PERSPECTIVE keeps the
     * dividend non-negative for offsets down to -672. Because 672 % 64 is 32, lateral 0 lands on
     * texture column 32.
     */
    public static int PERSP_OFFSET = ((10 * PERSPECTIVE) + PERSPECTIVE / 2);
    static final int BLOCK_SIZE = 64;
    /**
     * Shifting a texture column index left by this gives where that column starts in a gfx slot,
     * since convertImage stores each 64 by 64 tile column by column.
     */
    static final int BLOCK_SHIFT = 6;
    static final long ACCURACY = 14;
    /**
     * The view window is TILES_WIDE columns by MAX_DEPTH + 1 rows. The player stands in column
     * HALF_WIDE of row MAX_DEPTH, and row 0 is the farthest.
     */
    static final int TILES_WIDE = 7;
    static final int HALF_WIDE = 3;
    static final int MAX_DEPTH = 4;
    /**
     * MAP_WIDTH_SHIFT is log2 of MAP_WIDTH, so (y << MAP_WIDTH_SHIFT) + x indexes the flat mapOne
     * array; for example, cell (3, 2) is entry 67.
     */
    static final int MAP_WIDTH = 32;
    static final int MAP_WIDTH_SHIFT = 5;
    /**
     * Directions run clockwise, so adding 1 and masking with 3 turns right and subtracting 1 turns
     * left: EAST + 1 is SOUTH, and (NORTH - 1) & 3 is WEST.
     */
    static final int NORTH = 0, EAST = 1, SOUTH = 2, WEST = 3;
    /**
     * Door status: bit 0x10 is the target (set means opening or open), the low nibble is the
     * animation frame from 0 (fully open) to 8 (shut) and indexes doorOffset, and bit 0x20 makes a
     * shutting door lock. doorUpdate leaves DOOR_CLOSED, DOOR_OPEN and DOOR_LOCKED alone.
     * CLOSE_LOCK is 0x20 plus frame 8, the point where a locking door turns into DOOR_LOCKED.
     */
    static final byte DOOR_LOCKED = 0x09, DOOR_CLOSED = 0x08, DOOR_OPEN = 0x10, CLOSE_LOCK = 0x28, MAX_DOORS = 32;
    //0x0=empty 0x1-0xF=monsters
    static final byte MAX_MONSTERS = 16, MON_AND = 0x0F;
    //0x00-0xF0 pads
    static final byte MAX_PADS = 16, PAD_AND = (byte) 0xF0, PAD_SHIFT = 4;
    //0x100-0xF00 and 0x1000-0xF000=special objects
    static final byte MAX_SPECIAL = 16, MAX_ITEMS = 48, MAX_SECRET = 5;
    /**
     * Shared by every instance; getRandomInt draws from it for monster turns.
     */
    public static Random rnd = new Random();
    /**
     * 57 by 25 ARGB pixels copied from /h.png, filled only on a 160-wide view. doPadB draws rows 0
     * to 13 at full width for a near pad, and rows 14 to 24, columns 0 to 31, for a far one.
     */
    public static int[] padgfx = new int[1425];
    /**
     * The view window indexed [column][row] and filled by getMap. It uses the mapBlocks bit layout
     * rotated to the viewer: bits 0-3 are the cell's left edge, bits 4-7 its far edge, and bits
     * 8-11 and 12-15 a special on those edges.
     */
    public int[][] showBlocks = new int[TILES_WIDE][MAX_DEPTH + 2];
    /**
     * Per-cell edge mask, indexed [x][y], built by createMap and changed by changeWall. Bits 0-3
     * hold the wall texture on the cell's west edge and bits 4-7 the texture on its north edge,
     * with 0 meaning no wall. Bits 8-11 and 12-15 hold a special's index + 1 on the west and north
     * edge. A cell's east and south edges are stored as the west edge of the cell to its right and
     * the north edge of the cell below.
     */
    public int[][] mapBlocks = new int[MAP_WIDTH][MAP_WIDTH];
    public byte[][] showDoors = new byte[TILES_WIDE][MAX_DEPTH + 2];
    /**
     * Zero, or the cell's door number plus 1. Doors are numbered in createMap's row-by-row scan.
     */
    public byte[][] mapDoors = new byte[MAP_WIDTH][MAP_WIDTH];
    public byte[][] showMonster = new byte[TILES_WIDE][MAX_DEPTH + 2];
    /**
     * Low nibble: zero or the monster number plus 1. High nibble: zero or the pad number plus 1.
     * Monster moves clear and set only the low nibble, so pads survive monsters walking over them.
     */
    public byte[][] mapMonster = new byte[MAP_WIDTH][MAP_WIDTH];
    public byte[][] showItem = new byte[TILES_WIDE][MAX_DEPTH + 2];
    public byte[][] mapItem = new byte[MAP_WIDTH][MAP_WIDTH];
    /**
     * The count of doors found by the last createMap. The door arrays below are indexed by door
     * number, that is, mapDoors minus 1.
     */
    public byte doorCount;
    public byte[] doorDirection = new byte[MAX_DOORS];
    public byte[] doorStatus = new byte[MAX_DOORS];
    /**
     * A non-zero code locks its door in createMap. checkSpecial opens the first locked door whose
     * code equals the sum of the codes of filled sockets sharing a specWallX.
     */
    public byte[] doorCode = new byte[MAX_DOORS];
    /**
     * Indexed by the door's frame nibble and passed to getDoorCast as heightDivide: frame 0 gives
     * 56, frame 8 and above give 0. A 64-pixel-tall door at frame 4 (offset 24) is drawn lifted by
     * 64 * 24 >> 6 = 24 pixels.
     */
    public int[] doorOffset = new int[]{56, 48, 40, 32, 24, 16, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte[] monsterDirec = new byte[MAX_MONSTERS];
    public byte[] monsterAction = new byte[MAX_MONSTERS]; //0=dead 1=wanders 2=in-sight
    public byte[] monsterX = new byte[MAX_MONSTERS];
    public byte[] monsterY = new byte[MAX_MONSTERS];
    public byte[] monsterHP = new byte[MAX_MONSTERS];
    /**
     * How many of its own ai turns a monster waits after attacking; ai counts it down instead of
     * moving the monster.
     */
    public byte[] monsterRec = new byte[MAX_MONSTERS];
    /**
     * Index into the item arrays of what the monster drops when killed; -1 drops nothing.
     */
    public byte[] monsterItem = new byte[MAX_MONSTERS];
    /**
     * Level-wide monster settings read by loadMap. monsterSpeed is also how many monsters ai
     * handles per call.
     */
    public byte monsterSpeed, monStartHP, monStartRec, monAttack;
    /**
     * Socket and switch behaviour comes from checkSpecial: type 1 is an empty socket, 2 to 4 a
     * filled one, 6 a switch and 7 returns 5. Type minus 1 selects a row of specOffset for
     * drawing.
     */
    public byte[] specType = new byte[MAX_SPECIAL];
    /**
     * For a filled socket, the inventory value (item index + 1) of the item placed in it.
     */
    public byte[] specText = new byte[MAX_SPECIAL];
    public byte[] specX = new byte[MAX_SPECIAL];
    public byte[] specY = new byte[MAX_SPECIAL];
    public byte[] specDirec = new byte[MAX_SPECIAL];
    /**
     * specUnlock is door number + 1 that the special locks at start and a switch opens. specWallX
     * and specWallY name the cell a switch toggles, and specWallX also groups sockets for code
     * sums.
     */
    public byte[] specUnlock = new byte[MAX_SPECIAL];
    public byte[] specWallX = new byte[MAX_SPECIAL];
    public byte[] specWallY = new byte[MAX_SPECIAL];
    public byte[] specCode = new byte[MAX_SPECIAL];
    /**
     * Four entries per special type, starting at (type - 1) * 4: half width of the drawn plane,
     * texture shift passed as xAdd, placement mode, and heightDivide.
     */
    public int[] specOffset = new int[]{
        8, -24, 16, 0,
        8, -8, 16, 0,
        8, 8, 16, 0,
        8, 24, 16, 0,
        22, -11, 46, 0x10,
        5, -4, 8, 0x10,
        15, 13, 8, 0x10,
        22, -11, 46, 0x10
    };
    /**
     * Replaces specOffset on a 160-wide view, where specials are drawn wider.
     */
    public int[] specOffset2 = new int[]{
        16, -48, 16, 0,
        16, -16, 16, 0,
        16, 16, 16, 0,
        16, 48, 16, 0,
        22, -11, 46, 0x10,
        10, -6, 8, 0x10,
        30, 26, 8, 0x10,
        22, -11, 46, 0x10
    };
    /**
     * Pads are numbered in createMap's scan order. For types 0 and 1, padX is a door number; for
     * wall-changing types, padX and padY are the cell passed to changeWall.
     */
    public byte[] padType = new byte[MAX_PADS];
    public byte[] padX = new byte[MAX_PADS];
    public byte[] padY = new byte[MAX_PADS];
    /**
     * Item slots. createMap places an item on the map only when its coordinates fall inside the
     * grid; checkSpecial moves picked-up items to x 65, which is outside it.
     */
    public byte[] itemType = new byte[MAX_ITEMS];
    public byte[] itemX = new byte[MAX_ITEMS];
    public byte[] itemY = new byte[MAX_ITEMS];
    public byte totSecret = 0;
    /**
     * Per secret: zero until checkMap finds the player on secretX, secretY. Only the first
     * totSecret entries are searched.
     */
    public byte[] secretFound = new byte[MAX_SECRET];
    public byte[] secretX = new byte[MAX_SECRET];
    public byte[] secretY = new byte[MAX_SECRET];
    public byte[] helmet = new byte[]{0x03, (byte) 0xFF, 0x03, 0x01, 0x04, 0, 0, 0};
    public byte[] sword = new byte[]{0x04, (byte) 0xFE, 0x06, 0x01, 0x08, 0, 0x0C, 0};
    public byte[] ring = new byte[]{0x05, 0x05, 0, 6, 0, 0, 0, 6, 0, 0, 0, 4};
    public byte aiCount;
    /**
     * Effect flags that checkSpecial sets to 127. A non-zero [0], or non-zero low two bits of [5],
     * stop ai; [1] halves and [4] cancels monster attacks; [3] heals the player by the damage
     * dealt.
     */
    public byte[] scrolls = new byte[6];
    /**
     * The raw level map, row-major. Bits 0-2 are the wall texture of the cell (zero means solid
     * rock). Bits 4-5 mark a door, bit 6 a monster start, and bit 7 a pad.
     */
    public byte[] mapOne = new byte[MAP_WIDTH * MAP_WIDTH];
    /**
     * Screen-column to texture-column tables for monster sprites. The middle half (positions 16 to
     * 47) maps to texture columns 0 to 31 (frontCol), 32 to 63 (rightCol) or 63 down to 32
     * (leftCol). The outer quarters are -1, which getDoorCast skips as transparent.
     */
    public byte[] rightCol = new byte[BLOCK_SIZE];
    public byte[] leftCol = new byte[BLOCK_SIZE];
    public byte[] frontCol = new byte[BLOCK_SIZE];
    /**
     * halfWall mirrors texture columns 0 to 31 about the middle of a block. halfDoor does the same
     * with columns 32 to 63.
     */
    public byte[] halfWall = new byte[BLOCK_SIZE];
    public byte[] halfDoor = new byte[BLOCK_SIZE];
    public short[][] startEndZ;
    /**
     * Half the on-screen height of a wall at a given depth, 2048 / depth; for example, depth 64
     * gives 32, so the wall is 64 pixels tall.
     */
    public short[] halfColRowSize;
    public int iMaxHeight = 0;
    /**
     * pixelYData[h - 1][r] is the texture row shown at screen row r of a column drawn h pixels
     * tall.
     */
    public byte[][] pixelYData;
    public int xLoc, yLoc, xSize, ySize, size;
    /**
     * ARGB frame of xSize * ySize pixels, row-major; showView blits it.
     */
    public int[] view;
    /**
     * Floor rows taken from the floor image; floorToView also draws them reversed at the top as
     * the ceiling.
     */
    public int[] floor;
    static final int MAX_COLORS = BLOCK_SIZE;
    static final int COLOR_DEPTH = 16;
    /**
     * Sixteen palettes of MAX_COLORS colours. color[0] holds the full-brightness colours found by
     * setColor, and setColorDepth derives the darker ones; doRayCast picks a palette by light
     * band.
     */
    public int[][] color;
    /**
     * The number of colours used so far in color[0], shared by all gfx slots.
     */
    public short colorCount = 0;
    /**
     * MAX_DEPTH texture slots, each 64 by 64 palette indices stored column by column. Walls use
     * their edge-texture value as the slot, doors slot 1, monsters slots 2 and 3, and items, pads
     * and specials slot 0.
     */
    public byte[][] gfx;
    /**
     * When true, monsters use the full-width halfWall and halfDoor tables instead of the
     * half-width column tables.
     */
    public boolean bigMon;

    /**
     * Stores the on-screen size and position, fills the column tables and loads the floor. Buffers
     * that depend on size come later, from init.
     */
    View(int iSizeX, int iSizeY, int iLocX, int iLocY) {
        xLoc = iLocX;
        yLoc = iLocY;
        xSize = iSizeX;
        ySize = iSizeY;
        size = xSize * ySize;
        for (byte b = 0; b < BLOCK_SIZE; b++) {
            // For example, at b = 20 rightCol is 36, leftCol 59, frontCol 4, halfWall 20 and
            // halfDoor 52. At b = 5 the three sprite tables are -1, halfWall is 5 and halfDoor is
            // 37.
            rightCol[b] = (b < (BLOCK_SIZE / 4) || b >= BLOCK_SIZE - (BLOCK_SIZE / 4)) ? (byte) -1 : (byte) ((BLOCK_SIZE / 4) + b);
            leftCol[b] = (b < (BLOCK_SIZE / 4) || b >= BLOCK_SIZE - (BLOCK_SIZE / 4)) ? (byte) -1 : (byte) (BLOCK_SIZE + (BLOCK_SIZE / 4) - 1 - b);
            frontCol[b] = (b < (BLOCK_SIZE / 4) || b >= BLOCK_SIZE - (BLOCK_SIZE / 4)) ? (byte) -1 : (byte) (b - (BLOCK_SIZE / 4));
            halfWall[b] = (b < BLOCK_SIZE / 2) ? b : (byte) (BLOCK_SIZE - 1 - b);
            halfDoor[b] = (b < BLOCK_SIZE / 2) ? (byte) ((BLOCK_SIZE / 2) + b) : (byte) (BLOCK_SIZE + BLOCK_SIZE / 2 - 1 - b);
        }
        // Needs xSize and ySize, so it runs after they are set.
        tempFloorSetup();
        bigMon = false;
        // On a 160-wide view, specials take their offsets from specOffset2.
        if (specOffset[0] == 8 && xSize == 160) {
            for (byte b = 0; b < specOffset.length; b++) {
                specOffset[b] = specOffset2[b];
            }
        }
    }

    /**
     * Allocates the frame buffer and the per-column and scaling tables. clear, getRayCast and both
     * doRayCast methods depend on these.
     */
    void init() {
        view = new int[size];
        startEndZ = new short[xSize][MAX_DEPTH + 1];//[0/1=y][2=texture pos][3=block][4=light]
        halfColRowSize = new short[(MAX_DEPTH + 1) * PERSPECTIVE + 1];
        // The loop starts at the depth where a wall is as tall as the view is wide: 64 * 32 / 64 =
        // 32 on a 128-wide view, giving halfColRowSize 64, and 25 on a 160-wide one. Smaller
        // depths stay 0.
        for (int x = PERSPECTIVE * (PERSPECTIVE / 2) / (xSize / 2); x < (MAX_DEPTH + 1) * PERSPECTIVE; x++) {
            halfColRowSize[x] = (short) (PERSPECTIVE * PERSPECTIVE / x / 2);
            if (halfColRowSize[x] > iMaxHeight) {
                iMaxHeight = halfColRowSize[x];
            }
        }
        // The table holds half heights, so doubling gives the tallest column. pixelYData then has
        // enough rows for any column drawn from halfColRowSize: 128 on a 128-wide view, 162 on a
        // 160-wide one.
        iMaxHeight = iMaxHeight * 2;
        pixelYData = new byte[(iMaxHeight)][(iMaxHeight)];
        for (int y = 0; y < iMaxHeight; y++) {
            for (int x = 0; x < y; x++) {
                // A column 65 pixels tall reads row pixelYData[64], where row y maps to texture
                // row y. At 33 pixels tall, screen row 16 reads texture row 32.
                pixelYData[y][x] = (byte) (64 * x / y);
            }
        }
    }

    /**
     * Clears the frame and loads level aLevel. It does not rebuild the map tables; createMap does
     * that from the loaded bytes.
     */
    void initLevel(byte aLevel) {
        clear();
        // Any exception from loadMap is dropped. Fields read before it keep their new values and
        // the rest keep what they held.
        try {
            loadMap(aLevel);
        } catch (Exception e) {
        }
        // Restarts the monster round-robin at monster 0 and cancels all scroll effects.
        aiCount = 0;
        for (int y = 0; y < scrolls.length; y++) {
            scrolls[y] = 0;
        }
    }

    /**
     * Allocates the palettes and texture slots. convertImage and setColorDepth write into them, so
     * this must run before those.
     */
    void initTile() {
        color = new int[COLOR_DEPTH][MAX_COLORS];
        gfx = new byte[MAX_DEPTH][BLOCK_SIZE * BLOCK_SIZE];
    }

    /**
     * Reads the level file as one fixed sequence of 1400 bytes. In order: 1024 map cells, nine
     * 16-byte special arrays, 32 door codes, 32 item types, xs and ys, 16 monster drops, 16 pad
     * types, xs and ys, four monster settings, player start x, y and direction, end x and y, five
     * secret xs and ys, the secret count, and 20 alternate bytes.
     */
    private void loadMap(byte aLevel) throws IOException {
        // Level 3 reads the resource /3.a.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + aLevel + ".a"));
        for (int x = 0; x < MAP_WIDTH * MAP_WIDTH; x++) {
            mapOne[x] = in.readByte();
        }
        for (int x = 0; x < MAX_SPECIAL; x++) {
            specType[x] = in.readByte();
        }
        for (int x = 0; x < MAX_SPECIAL; x++) {
            specText[x] = in.readByte();
        }
        for (int x = 0; x < MAX_SPECIAL; x++) {
            specX[x] = in.readByte();
        }
        for (int x = 0; x < MAX_SPECIAL; x++) {
            specY[x] = in.readByte();
        }
        for (int x = 0; x < MAX_SPECIAL; x++) {
            specDirec[x] = in.readByte();
        }
        for (int x = 0; x < MAX_SPECIAL; x++) {
            specUnlock[x] = in.readByte();
        }
        for (int x = 0; x < MAX_SPECIAL; x++) {
            specWallX[x] = in.readByte();
        }
        for (int x = 0; x < MAX_SPECIAL; x++) {
            specWallY[x] = in.readByte();
        }
        for (int x = 0; x < MAX_SPECIAL; x++) {
            specCode[x] = in.readByte();
        }
        for (int x = 0; x < MAX_DOORS; x++) {
            doorCode[x] = in.readByte();
        }
        for (int x = 0; x < MAX_DOORS; x++) {
            itemType[x] = in.readByte();
        }
        for (int x = 0; x < MAX_DOORS; x++) {
            itemX[x] = in.readByte();
        }
        for (int x = 0; x < MAX_DOORS; x++) {
            itemY[x] = in.readByte();
        }
        // Only the first MAX_DOORS item entries come from the file; the other 16 are cleared.
        for (int x = MAX_DOORS; x < MAX_ITEMS; x++) {
            itemType[x] = 0;
            itemX[x] = 0;
            itemY[x] = 0;
        }
        for (int x = 0; x < MAX_MONSTERS; x++) {
            monsterItem[x] = in.readByte();
        }
        for (int x = 0; x < MAX_PADS; x++) {
            padType[x] = in.readByte();
        }
        for (int x = 0; x < MAX_PADS; x++) {
            padX[x] = in.readByte();
        }
        for (int x = 0; x < MAX_PADS; x++) {
            padY[x] = in.readByte();
        }
        // Monster settings, then the player's start cell and facing and the end cell, written
        // straight into GMCanvas.
        monsterSpeed = in.readByte();
        monStartHP = in.readByte();
        monStartRec = in.readByte();
        monAttack = in.readByte();
        GMCanvas.xMap = in.readByte();
        GMCanvas.yMap = in.readByte();
        GMCanvas.direction = in.readByte();
        GMCanvas.xEnd = in.readByte();
        GMCanvas.yEnd = in.readByte();
        for (int x = 0; x < MAX_SECRET; x++) {
            secretX[x] = in.readByte();
        }
        for (int x = 0; x < MAX_SECRET; x++) {
            secretY[x] = in.readByte();
        }
        totSecret = in.readByte();
        //alternate settings for some levels
        byte[] a = new byte[5 + 5 + 5 + 5];
        for (int x = 0; x < a.length; x++) {
            a[x] = in.readByte();
        }
        // The 20 alternate bytes replace the same fields, in the same order, when
        // GMCanvas.gameLevel is 0, 2 or 4.
        if (GMCanvas.gameLevel < 5 && (GMCanvas.gameLevel & 1) == 0) {
            monsterSpeed = a[0];
            monStartHP = a[1];
            monStartRec = a[2];
            monAttack = a[3];
            GMCanvas.xMap = a[4];
            GMCanvas.yMap = a[5];
            GMCanvas.direction = a[6];
            GMCanvas.xEnd = a[7];
            GMCanvas.yEnd = a[8];
            for (int x = 0; x < MAX_SECRET; x++) {
                secretX[x] = a[9 + x];
            }
            for (int x = 0; x < MAX_SECRET; x++) {
                secretY[x] = a[14 + x];
            }
            totSecret = a[19];
        }
        in.close();
    }

    /**
     * Builds mapBlocks, mapDoors, mapMonster, mapItem and the door and monster tables from mapOne
     * and the loaded arrays. When reset is true, door states, found secrets and monster positions
     * are kept, and walls, door numbering, pads, specials and items are placed again.
     */
    void createMap(boolean reset) {
        doorCount = 0;
        byte monsterNum = 0, padNum = 1;
        // Every door starts as DOOR_CLOSED; lock sources below may then turn some into
        // DOOR_LOCKED.
        if (!reset) {
            for (int c = 0; c < MAX_DOORS; c++) {
                doorStatus[c] = DOOR_CLOSED;
            }
        }
        if (!reset) {
            for (int b = 0; b < MAX_SECRET; b++) {
                secretFound[b] = 0;
            }
        }
        for (int d = 0; d < MAP_WIDTH; d++) {
            for (int c = 0; c < MAP_WIDTH; c++) {
                mapBlocks[c][d] = 0;
                // A wall sits between a solid cell and an open one, textured by the open cell. For
                // example, if (4, 2) has texture 3 and (4, 1) is solid, mapBlocks[4][2] gets 0x30;
                // if instead (4, 2) is solid and (4, 1) open with 3, it also gets 0x30.
                if (d == 0 && (mapOne[(d << MAP_WIDTH_SHIFT) + c] & 0x07) != 0) {
                    mapBlocks[c][d] = (mapOne[(d << MAP_WIDTH_SHIFT) + c] & 0x07) << 4;
                } else if (d > 0 && (mapOne[(d << MAP_WIDTH_SHIFT) + c] & 0x07) != 0 && (mapOne[((d - 1) << MAP_WIDTH_SHIFT) + c] & 0x07) == 0) {
                    mapBlocks[c][d] = (mapOne[(d << MAP_WIDTH_SHIFT) + c] & 0x07) << 4;
                } else if (d > 0 && (mapOne[(d << MAP_WIDTH_SHIFT) + c] & 0x07) == 0 && (mapOne[((d - 1) << MAP_WIDTH_SHIFT) + c] & 0x07) != 0) {
                    mapBlocks[c][d] = (mapOne[((d - 1) << MAP_WIDTH_SHIFT) + c] & 0x07) << 4;
                }
                // The same rule on the west edge adds the texture into bits 0-3, so a cell open
                // with 2 beside a solid cell on its left gains 0x02.
                if (c == 0 && (mapOne[(d << MAP_WIDTH_SHIFT) + c] & 0x07) != 0) {
                    mapBlocks[c][d] += (mapOne[(d << MAP_WIDTH_SHIFT) + c] & 0x07);
                } else if (c > 0 && (mapOne[(d << MAP_WIDTH_SHIFT) + c] & 0x07) != 0 && (mapOne[(d << MAP_WIDTH_SHIFT) + c - 1] & 0x07) == 0) {
                    mapBlocks[c][d] += (mapOne[(d << MAP_WIDTH_SHIFT) + c] & 0x07);
                } else if (c > 0 && (mapOne[(d << MAP_WIDTH_SHIFT) + c] & 0x07) == 0 && (mapOne[(d << MAP_WIDTH_SHIFT) + c - 1] & 0x07) != 0) {
                    mapBlocks[c][d] += (mapOne[(d << MAP_WIDTH_SHIFT) + c - 1] & 0x07);
                }
                // Door cells are renumbered in scan order; bits 4-5 of mapOne only say a door is
                // present.
                mapDoors[c][d] = (byte) ((mapOne[(d << MAP_WIDTH_SHIFT) + c] >> 4) & 0x03);
                if (mapDoors[c][d] != 0) {
                    // A door faces NORTH when the cells directly above and below it are open, and
                    // WEST otherwise. getObjectMap uses this to choose between a facing plane and
                    // a side plane.
                    doorDirection[doorCount] = (d > 0 && ((mapOne[((d - 1) << MAP_WIDTH_SHIFT) + c] & 0x07) != 0 && (mapOne[((d + 1) << MAP_WIDTH_SHIFT) + c] & 0x07) != 0)) ? (byte) NORTH : (byte) WEST;
                    mapDoors[c][d] = ++doorCount;
                }
                if (!reset) {
                    // Monster starts are numbered in scan order. Each is set to full HP and action
                    // 1 (wander).
                    mapMonster[c][d] = (byte) ((mapOne[(d << MAP_WIDTH_SHIFT) + c] >> 6) & 0x01);
                    if (mapMonster[c][d] != 0) {
                        monsterX[monsterNum] = (byte) c;
                        monsterY[monsterNum] = (byte) d;
                        monsterHP[monsterNum] = monStartHP;
                        monsterAction[monsterNum] = 1;
                        mapMonster[c][d] = ++monsterNum;
                    }
                }
                // Pads are numbered from 1 in scan order and stored in mapMonster's high nibble.
                // Pad types 0 and 1 lock the door numbered by their padX.
                if ((mapOne[(d << MAP_WIDTH_SHIFT) + c] & 0x80) != 0) {
                    mapMonster[c][d] += (padNum << PAD_SHIFT);
                    if ((padType[padNum - 1] == 0 || padType[padNum - 1] == 1) && !reset) {
                        doorStatus[padX[padNum - 1]] = DOOR_LOCKED;
                    }
                    padNum++;
                }
            }
        }
        // Special c is stored as c + 1 on the north edge when specDirec is 0, and on the west edge
        // otherwise. Each cell edge has room for one special index.
        for (int c = 0; c < MAX_SPECIAL; c++) {
            if (specType[c] != 0) {
                if (specDirec[c] == 0) {
                    mapBlocks[specX[c]][specY[c]] += ((c + 1) << 12);
                } else {
                    mapBlocks[specX[c]][specY[c]] += ((c + 1) << 8);
                }
            }
            if (specUnlock[c] != 0 && !reset) {
                doorStatus[(specUnlock[c] - 1)] = DOOR_LOCKED;
            }
            // Type 7 also forces wall texture 1 onto its edge, so the raycaster draws a wall
            // there.
            if (specType[c] == 7) {
                if (specDirec[c] == 0) {
                    mapBlocks[specX[c]][specY[c]] |= 0x0010;
                } else {
                    mapBlocks[specX[c]][specY[c]] |= 0x0001;
                }
            }
        }
        // Doors with a code start locked; checkSpecial's socket sums open them.
        for (int c = 0; c < MAX_DOORS; c++) {
            if (doorCode[c] != 0 && !reset) {
                doorStatus[c] = DOOR_LOCKED;
            }
        }
        // Carried items (x 65) and unused slots are not placed. Bit 0 of mapItem marks at least
        // one item on the cell.
        for (int c = 0; c < MAX_ITEMS; c++) {
            if (itemType[c] != 0 && itemX[c] < MAP_WIDTH && itemY[c] < MAP_WIDTH) {
                mapItem[itemX[c]][itemY[c]] |= 1;
            }
        }
    }

    /**
     * Blacks out the whole frame; needs the buffer from init.
     */
    void clear() {
        for (int c = 0; c < size; c++) {
            view[c] = 0x000000;
        }
    }

    /**
     * Copies the frame to the screen at xLoc, yLoc with alpha ignored.
     */
    void showView(Graphics aGraphics) {
        aGraphics.drawRGB(view, 0, xSize, xLoc, yLoc, xSize, ySize, false);
    }

    /**
     * Copies the floor image, centred, into the floor array. On a 160-wide view it also loads the
     * pad sprite into padgfx. The 144-high view uses f2.png, 160 wide and 54 rows; other heights
     * use f.png with 26 rows.
     */
    void tempFloorSetup() {
        int floorImageWidth = 120;
        if (ySize == 80) {
            floor = new int[xSize * 30];
        }
        Image imgFloorTemp;
        if (ySize == 144) {
            floor = new int[xSize * 54];
            imgFloorTemp = DHMidlet.createImage("/f2.png");
            floorImageWidth = 160;
        } else {
            floor = new int[xSize * 26];
            imgFloorTemp = DHMidlet.createImage("/f.png");
        }
        // The scratch image is as tall as the floor array has rows, so getRGB fills the array
        // exactly.
        Image bufferFloorTemp = Image.createImage(xSize, floor.length / xSize);
        Graphics graphicsFloorTemp = bufferFloorTemp.getGraphics();
        graphicsFloorTemp.setClip(0, 0, xSize, ySize);
        // The source image is centred on the view; e.g. f.png, 120 wide, on a 128-wide view is
        // drawn at x = 4.
        graphicsFloorTemp.drawImage(imgFloorTemp, -((floorImageWidth - xSize) >> 1), 0, Graphics.TOP | Graphics.LEFT);
        bufferFloorTemp.getRGB(floor, 0, xSize, 0, 0, xSize, floor.length / xSize);
        // A new mutable MIDP image starts white, so pixels that h.png leaves unpainted read back
        // as -1, which doPadB treats as transparent.
        if (xSize == 160) {
            imgFloorTemp = null;
            bufferFloorTemp = null;
            Image img1 = DHMidlet.createImage("/h.png");
            Image img2 = Image.createImage(57, 25);
            Graphics graphics = img2.getGraphics();
            graphics.setClip(0, 0, 57, 25);
            graphics.drawImage(img1, 0, 0, Graphics.TOP | Graphics.LEFT);
            img2.getRGB(padgfx, 0, 57, 0, 0, 57, 25);
        }
    }

    /**
     * Starts each frame. It draws the floor at the bottom, the same rows reversed at the top as a
     * ceiling, and black between them, then pads; walls and objects drawn later cover these. It
     * reads showMonster, so getMap must run first.
     */
    void floorToView() {
        int transferSize = floor.length / xSize;
        int x = (ySize - transferSize) * xSize;
        int floorEnd = floor.length;
        // Each pass writes one floor pixel at the bottom and the mirror of the last one at the
        // top. Reversing the whole array turns the image upside down and left to right.
        for (int y = 0; y < floor.length; y++) {
            view[x++] = floor[y];
            view[y] = floor[--floorEnd];
        }
        // Black fills only the band between ceiling and floor, from the end of the ceiling to the
        // start of the floor.
        for (int y = floor.length; y < (ySize - transferSize) * xSize; y++) {
            view[y] = 0x000000;
        }
        // On a 160-wide view, pads come from padgfx in ARGB; otherwise from texture slot 0 through
        // the palette.
        if (xSize == 160) {
            doPadB();
        } else {
            doPadA();
        }
    }

    /**
     * Draws a pad sprite for each pad in the two rows ahead of the player, using slot 0 of gfx and
     * full-brightness colours. Palette index 0 is skipped as transparent.
     */
    private void doPadA() {
        long depth = PERSPECTIVE + (PERSPECTIVE / 2);
        for (int b = 1; b <= 2; b++) {
            long lateral = -PERSPECTIVE * 3;
            for (int a = 0; a < TILES_WIDE; a++) {
                // A non-zero high nibble of showMonster marks a pad. Only the two rows just ahead
                // (3 and 2) get one drawn, at depth 96, then 160. lateral is the offset of column a
                // (-192, in steps of 64).
                if (((byte) ((showMonster[a][MAX_DEPTH - b] & ~0x0F) >> 4)) != 0) {
                    // E.g. depth 96 gives (32 << 14) / 96 = 5461, times 64, >> 14 = 21 rows below
                    // the centre. Column 0, at lateral -192, lands 128 pixels left of centre.
                    long storageY = ((32 << 14) / depth) * PERSPECTIVE;//size on y
                    storageY = (storageY >> 14);
                    long gy = ((lateral << 14) / depth) * PERSPECTIVE;
                    gy = (gy >> 14);
                    long goodX;
                    long goodY;
                    if (b == 1) {
                        goodX = gy + ((xSize / 2) - (32 / 2));
                        goodY = storageY + ((ySize / 2) - 5);
                        int iLoc = (int) (goodY * xSize);
                        // gfxLoc 52 is column 0, row 52 of the tile. Adding 64 steps one texture
                        // column right, and subtracting 2047 after 32 columns returns to column 0
                        // one row down. The sprite is texture rows 52 to 62, columns 0 to 31.
                        int gfxLoc = 52;
                        for (int y = (int) goodY; y < goodY + 11; y++) {
                            for (int x = (int) goodX; x < goodX + 32; x++) {
                                if (x >= 0 && x < xSize) {
                                    byte layer2 = (this.gfx[0][gfxLoc]);
                                    if (layer2 > 0) {
                                        view[iLoc + x] = color[0][layer2];
                                    }
                                }
                                gfxLoc += 64;
                            }
                            gfxLoc -= (2048 - 1);
                            iLoc += xSize;
                        }
                    } else {
                        goodX = gy + ((xSize / 2) - 10);
                        goodY = storageY + ((ySize / 2) - 2);
                        int iLoc = (int) (goodY * xSize);
                        // 2235 is 34 * 64 + 59, column 34 row 59. Rewinding 1408 (22 columns)
                        // after each row gives rows 59 to 63 of columns 34 to 55.
                        int gfxLoc = 2235;
                        for (int y = (int) goodY; y < goodY + 5; y++) {
                            for (int x = (int) goodX; x < goodX + 22; x++) {
                                if (x >= 0 && x < xSize) {
                                    byte layer2 = (this.gfx[0][gfxLoc]);
                                    if (layer2 > 0) {
                                        view[iLoc + x] = color[0][layer2];
                                    }
                                }
                                gfxLoc += 64;
                            }
                            gfxLoc -= (1408 - 1);
                            iLoc += xSize;
                        }
                    }
                }
                lateral += PERSPECTIVE;
            }
            depth += PERSPECTIVE;
        }
    }

    /**
     * Same layout as doPadA for a 160-wide view. It reads ARGB from padgfx, whose rows are 57
     * pixels, so the stride is 1, not 64.
     */
    private void doPadB() {
        long depth = PERSPECTIVE + (PERSPECTIVE / 2);
        for (int b = 1; b <= 2; b++) {
            long lateral = -PERSPECTIVE * 3;
            for (int a = 0; a < TILES_WIDE; a++) {
                if (((byte) ((showMonster[a][MAX_DEPTH - b] & ~0x0F) >> 4)) != 0) {
                    long storageY = ((64 << 14) / depth) * PERSPECTIVE;//size on y
                    storageY = (storageY >> 14);
                    long gy = ((lateral << 14) / depth) * PERSPECTIVE;
                    gy = (gy >> 14);
                    long goodX;
                    long goodY;
                    if (b == 1) {
                        goodX = gy + ((xSize / 2) - (57 / 2));
                        goodY = storageY + ((ySize / 2) - 6);
                        int iLoc = (int) (goodY * xSize);
                        // Near pads use rows 0 to 13 at the full 57-pixel width.
                        int gfxLoc = 0;
                        for (int y = (int) goodY; y < goodY + 14; y++) {
                            for (int x = (int) goodX; x < goodX + 57; x++) {
                                if (x >= 0 && x < xSize) {
                                    int layer2 = padgfx[gfxLoc];
                                    // -1 marks a pixel left white in the scratch image, which is
                                    // not drawn.
                                    if (layer2 != -1) {
                                        view[iLoc + x] = layer2;
                                    }
                                }
                                gfxLoc++;
                            }
                            iLoc += xSize;
                        }
                    } else {
                        goodX = gy + ((xSize / 2) - (32 / 2));
                        goodY = storageY + ((ySize / 2) - (22 / 4));
                        int iLoc = (int) (goodY * xSize);
                        // Far pads start at row 14. After 32 pixels, adding 25 skips the rest of
                        // the 57-pixel row.
                        int gfxLoc = 57 * 14;
                        for (int y = (int) goodY; y < goodY + 11; y++) {
                            for (int x = (int) goodX; x < goodX + 32; x++) {
                                if (x >= 0 && x < xSize) {
                                    int layer2 = padgfx[gfxLoc];
                                    if (layer2 != -1) {
                                        view[iLoc + x] = layer2;
                                    }
                                }
                                gfxLoc++;
                            }
                            gfxLoc += 58 - 33;
                            iLoc += xSize;
                        }
                    }
                }
                lateral += PERSPECTIVE;
            }
            depth += PERSPECTIVE;
        }
    }

    /**
     * Fills the show arrays with the cells ahead of the player, rotated so that row 0 is four
     * cells ahead and column 0 is on the player's left. It also swaps edge nibbles so that low
     * bits are the left edge and bits 4-7 the far edge as seen. Cells outside the map stay 0.
     */
    public void getMap(int aPlayerDirec, int aPlayerX, int aPlayerY) {
        for (int y = 0; y <= MAX_DEPTH; y++) {
            for (int x = 0; x < TILES_WIDE; x++) {
                showBlocks[x][y] = 0;
                showDoors[x][y] = 0;
                showMonster[x][y] = 0;
                showItem[x][y] = 0;
            }
        }
        // Facing NORTH the map already matches the view, so cells are copied unchanged; row cy is
        // map row playerY - 4 + cy.
        switch (aPlayerDirec) {
            case NORTH: {
                int x = aPlayerX - HALF_WIDE;
                int y = aPlayerY - (MAX_DEPTH);
                for (int cy = 0; cy <= MAX_DEPTH; cy++) {
                    for (int cx = 0; cx < TILES_WIDE; cx++) {
                        if (x + cx >= 0 && x + cx < MAP_WIDTH && y >= 0 && y < MAP_WIDTH) {
                            showBlocks[cx][cy] = mapBlocks[x + cx][y];
                            showDoors[cx][cy] = mapDoors[x + cx][y];
                            showMonster[cx][cy] = mapMonster[x + cx][y];
                            showItem[cx][cy] = mapItem[x + cx][y];
                        }
                    }
                    y++;
                }
            }
            break;
            // Facing EAST, row cy is map column playerX + 4 - cy and view column cx is map row
            // playerY - 3 + cx, so column 0 lies north.
            case EAST: {
                int x = aPlayerX + (MAX_DEPTH);
                int y = aPlayerY - HALF_WIDE;
                for (int cy = 0; cy <= MAX_DEPTH; cy++) {
                    for (int cx = 0; cx < TILES_WIDE; cx++) {
                        if (y + cx >= 0 && y + cx < MAP_WIDTH && x >= 0 && x < MAP_WIDTH) {
                            // The cell's north edge is on the viewer's left, so bits 4-7 and 12-15
                            // move down into 0-3 and 8-11. The far edge is the east edge, that is,
                            // the west edge of the next cell east, which moves up into bits 4-7
                            // and 12-15.
                            showBlocks[cx][cy] = (mapBlocks[x][y + cx] & 0xF0F0) >> 4;
                            showDoors[cx][cy] = mapDoors[x][y + cx];
                            showMonster[cx][cy] = mapMonster[x][y + cx];
                            showItem[cx][cy] = mapItem[x][y + cx];
                        }
                        if (x + 1 >= 0 && x + 1 < MAP_WIDTH && y + cx >= 0 && y + cx < MAP_WIDTH) {
                            showBlocks[cx][cy] += ((mapBlocks[x + 1][y + cx] & 0x0F0F) << 4);
                        }
                    }
                    x--;
                }
            }
            break;
            // Facing SOUTH, row cy is map row playerY + 4 - cy and column cx is map column playerX
            // + 3 - cx. The left edge is the west edge of the cell to the east, and the far edge
            // is the north edge of the cell below, so no shifts are needed.
            case SOUTH: {
                int x = aPlayerX + HALF_WIDE;
                int y = aPlayerY + (MAX_DEPTH);
                for (int cy = 0; cy <= MAX_DEPTH; cy++) {
                    for (int cx = 0; cx < TILES_WIDE; cx++) {
                        if (x - cx >= 0 && x - cx < MAP_WIDTH && y >= 0 && y < MAP_WIDTH) {
                            showBlocks[cx][cy] = 0;
                            showDoors[cx][cy] = mapDoors[x - cx][y];
                            showMonster[cx][cy] = mapMonster[x - cx][y];
                            showItem[cx][cy] = mapItem[x - cx][y];
                        }
                        if (x - (cx - 1) >= 0 && x - (cx - 1) < MAP_WIDTH && y >= 0 && y < MAP_WIDTH) {
                            showBlocks[cx][cy] += mapBlocks[x - (cx - 1)][y] & 0x0F0F;
                        }
                        if (x - cx >= 0 && x - cx < MAP_WIDTH && y + 1 >= 0 && y + 1 < MAP_WIDTH) {
                            showBlocks[cx][cy] += (mapBlocks[x - cx][y + 1] & 0xF0F0);
                        }
                    }
                    y--;
                }
            }
            break;
            // Facing WEST, row cy is map column playerX - 4 + cy and column cx is map row playerY
            // + 3 - cx. The far edge is the cell's west edge, shifted up; the left edge is the
            // north edge of the cell to the south, shifted down.
            case WEST: {
                int x = aPlayerX - (MAX_DEPTH);
                int y = aPlayerY + HALF_WIDE;
                for (int cy = 0; cy <= MAX_DEPTH; cy++) {
                    for (int cx = 0; cx < TILES_WIDE; cx++) {
                        if (y - cx >= 0 && y - cx < MAP_WIDTH && x >= 0 && x < MAP_WIDTH) {
                            showBlocks[cx][cy] = (mapBlocks[x][y - cx] & 0x0F0F) << 4;
                            showDoors[cx][cy] = mapDoors[x][y - cx];
                            showMonster[cx][cy] = mapMonster[x][y - cx];
                            showItem[cx][cy] = mapItem[x][y - cx];
                        }
                        if (y - (cx - 1) >= 0 && y - (cx - 1) < MAP_WIDTH && x >= 0 && x < MAP_WIDTH) {
                            showBlocks[cx][cy] += (mapBlocks[x][y - (cx - 1)] & 0xF0F0) >> 4;
                        }
                    }
                    x++;
                }
            }
            break;
        }
    }

    /**
     * Casts one ray per screen column through showBlocks and records the first wall hit in
     * startEndZ. Columns with no wall within 3 side edges or 4 front edges keep block 0, and
     * doRayCast skips them. xCnt is the lateral distance of the next side edge (32, 96, 160) and
     * xOut the depth of the next front edge (64 to 256). Whichever the ray reaches first is
     * tested, then the ray steps into the next cell.
     */
    public void getRayCast() {
        int middle = ySize >> 1;
        int bitShiftAmt = PERSPECTIVE == 128 ? 5 : 4;
        long threeP = 3 * PERSPECTIVE;
        long fourP = 4 * PERSPECTIVE;
        //xLocation
        for (long x = 0; x < (xSize); x++) {
            startEndZ[(int) x][3] = 0;
            //yDistance
            long yDist = ((x == (xSize >> 1)) ? 0 : (((PERSPECTIVE) << 14) / ((xSize >> 1) - x)));
            // The player stands half a block from each side edge and one block from the front edge
            // of their own cell.
            long xCnt = PERSPECTIVE / 2;
            long xOut = PERSPECTIVE;
            int xS1c = HALF_WIDE;
            int yS1c = MAX_DEPTH;
            long yAbsD0 = yDist < 0 ? (-yDist) : yDist;
            // Left-half rays move through columns HALF_WIDE, HALF_WIDE - 1 and so on, testing each
            // cell's left edge. The right half tests the left edge of the next cell right, that
            // is, the current cell's right edge.
            if (x <= (xSize >> 1)) {
                while (xCnt <= threeP && xOut <= fourP) {
                    // The straight-ahead ray reads each far edge in turn, uses texture column 31,
                    // and lights by front-edge depth.
                    if (yAbsD0 == 0) {
                        int temp = (showBlocks[xS1c][yS1c] & 0xF0) >> 4;
                        if (temp != 0) {
                            startEndZ[(int) x][0] = (short) (middle - halfColRowSize[(int) xOut]);
                            startEndZ[(int) x][1] = (short) (middle + halfColRowSize[(int) xOut]);
                            startEndZ[(int) x][2] = BLOCK_SIZE / 2 - 1;
                            startEndZ[(int) x][3] = (short) ((byte) temp);
                            startEndZ[(int) x][4] = (short) ((byte) (xOut >> bitShiftAmt));
                            break;
                        } else {
                            xOut += PERSPECTIVE;
                            yS1c--;//move up
                        }
                    } else {
                        long nX;
                        // nX is the depth at which the ray crosses the next side edge. For the 45
                        // degree ray that is 32, which is nearer than the front edge at 64, so the
                        // left edge of the player's cell is tested first.
                        nX = (xCnt * yAbsD0) >> 14;
                        long nY = nX;
                        //gridCalculation
                        if (nY == xOut) {
                            int temp = showBlocks[xS1c][yS1c] & 0x0F;
                            if (temp != 0) {
                                startEndZ[(int) x][0] = (short) (middle - halfColRowSize[(int) nY]);//y top
                                startEndZ[(int) x][1] = (short) (middle + halfColRowSize[(int) nY]);//y bottom
                                startEndZ[(int) x][2] = halfWall[(short) ((((nY % PERSPECTIVE) << 6) / PERSPECTIVE))];//texture pos
                                startEndZ[(int) x][3] = (short) ((byte) temp);//texture
                                startEndZ[(int) x][4] = (short) ((byte) (xOut >> bitShiftAmt));
                                break;
                            } else {
                                temp = (showBlocks[xS1c][yS1c] & 0xF0) >> 4;
                                if (temp != 0) {
                                    nX = (xOut * yAbsD0) >> 14;
                                    startEndZ[(int) x][0] = (short) (middle - halfColRowSize[(int) xOut]);
                                    startEndZ[(int) x][1] = (short) (middle + halfColRowSize[(int) xOut]);
                                    startEndZ[(int) x][2] = halfWall[(short) ((((PERSPECTIVE >> 1 + PERSPECTIVE << 3) - nX) % PERSPECTIVE << 6) / PERSPECTIVE)];
                                    startEndZ[(int) x][3] = (short) ((byte) temp);
                                    startEndZ[(int) x][4] = (short) ((byte) (xOut >> bitShiftAmt));
                                    break;
                                } else {
                                    if (yS1c > 0) {
                                        temp = showBlocks[xS1c][yS1c - 1] & 0x0F;
                                        if (temp != 0) {
                                            nX = (xOut * yAbsD0) >> 14;
                                            startEndZ[(int) x][0] = (short) (middle - halfColRowSize[(int) xOut]);//y top
                                            startEndZ[(int) x][1] = (short) (middle + halfColRowSize[(int) xOut]);//y bottom
                                            startEndZ[(int) x][2] = halfWall[(short) ((((PERSPECTIVE >> 1 + PERSPECTIVE << 3) - nX) % PERSPECTIVE << 6) / PERSPECTIVE)];//texture pos
                                            startEndZ[(int) x][3] = (short) ((byte) temp);
                                            startEndZ[(int) x][4] = (short) ((byte) (xOut >> bitShiftAmt));//block
                                            break;
                                        }
                                    }
                                }
                            }
                            xCnt += PERSPECTIVE;//move up by 1 block accuracy
                            xOut += PERSPECTIVE;
                            xS1c--;
                            yS1c--;//move up
                        } else {
                            // A side edge is nearer. The texture column comes from the crossing
                            // depth mirrored through halfWall; depth 80 gives column 16.
                            if (nY < xOut) {
                                int temp = showBlocks[xS1c][yS1c] & 0x0F;
                                if (temp != 0) {
                                    startEndZ[(int) x][0] = (short) (middle - halfColRowSize[(int) nY]);//y top
                                    startEndZ[(int) x][1] = (short) (middle + halfColRowSize[(int) nY]);//y bottom
                                    startEndZ[(int) x][2] = halfWall[(short) ((((nY % PERSPECTIVE) << 6) / PERSPECTIVE))];//texture pos
                                    startEndZ[(int) x][3] = (short) ((byte) temp);
                                    startEndZ[(int) x][4] = (short) ((byte) (nY >> bitShiftAmt));//block
                                    break;
                                }
                                xCnt += PERSPECTIVE;
                                xS1c--;
                            } else {
                                // A front edge is nearer. nX becomes the lateral offset where the
                                // ray meets it, and the texture is taken from PERSP_OFFSET minus
                                // that offset.
                                int temp = (showBlocks[xS1c][yS1c] & 0xF0) >> 4;
                                if (temp != 0) {
                                    nX = (xOut << 14) / yAbsD0;
                                    startEndZ[(int) x][0] = (short) (middle - halfColRowSize[(int) xOut]);//y top
                                    startEndZ[(int) x][1] = (short) (middle + halfColRowSize[(int) xOut]);//y bottom
                                    startEndZ[(int) x][2] = halfWall[(short) ((((PERSP_OFFSET - nX) % PERSPECTIVE) << 6) / PERSPECTIVE)];//texture pos
                                    startEndZ[(int) x][3] = (short) ((byte) temp);
                                    startEndZ[(int) x][4] = (short) ((byte) (xOut >> bitShiftAmt));//block
                                    break;
                                }
                                xOut += PERSPECTIVE;
                                yS1c--;//move up
                            }
                        }
                    }
                }
            } else {
                // Right half of the screen: same stepping with xS1c increasing, right edges read
                // from the next column's low nibble, and the texture position measured from the
                // other side.
                while (xCnt <= threeP && xOut <= fourP) {
                    //gridCalculation
                    long nX;
                    nX = (xCnt * yAbsD0) >> 14;
                    long nY = nX;
                    if (nY == xOut) {
                        int temp = showBlocks[xS1c + 1][yS1c] & 0xF;
                        if (temp != 0) {
                            startEndZ[(int) x][0] = (short) (middle - halfColRowSize[(int) nY]);//y top
                            startEndZ[(int) x][1] = (short) (middle + halfColRowSize[(int) nY]);//y bottom
                            startEndZ[(int) x][2] = halfWall[(short) ((((nY % PERSPECTIVE) << 6) / PERSPECTIVE))];//texture
                            startEndZ[(int) x][3] = (short) ((byte) temp);//block
                            startEndZ[(int) x][4] = (short) ((byte) (nY >> bitShiftAmt));//block
                            break;
                        } else {
                            temp = (showBlocks[xS1c][yS1c] & 0xF0) >> 4;
                            if (temp != 0) {
                                nX = (xOut << 14) / yAbsD0;
                                startEndZ[(int) x][0] = (short) (middle - halfColRowSize[(int) xOut]);//y top
                                startEndZ[(int) x][1] = (short) (middle + halfColRowSize[(int) xOut]);//y bottom
                                startEndZ[(int) x][2] = halfWall[(short) ((((((PERSPECTIVE >> 1) + nX) % PERSPECTIVE) << 6) / PERSPECTIVE))];//texture pos
                                startEndZ[(int) x][3] = (short) ((byte) temp);
                                startEndZ[(int) x][4] = (short) ((byte) (nY >> bitShiftAmt));//block
                                break;
                            } else {
                                if (yS1c > 0) {
                                    temp = showBlocks[xS1c + 1][yS1c - 1] & 0x0F;
                                    if (temp != 0) {
                                        nX = (xOut * yAbsD0) >> 14;
                                        startEndZ[(int) x][0] = (short) (middle - halfColRowSize[(int) xOut]);//y top
                                        startEndZ[(int) x][1] = (short) (middle + halfColRowSize[(int) xOut]);//y bottom
                                        startEndZ[(int) x][2] = halfWall[(short) ((((PERSPECTIVE >> 1 + PERSPECTIVE << 3) - nX) % PERSPECTIVE << 6) / PERSPECTIVE)];//texture pos
                                        startEndZ[(int) x][3] = (short) ((byte) temp);
                                        startEndZ[(int) x][4] = (short) ((byte) (xOut >> bitShiftAmt));//block
                                        break;
                                    }
                                }
                            }
                        }
                        xCnt += PERSPECTIVE;//move up by 1 block accuracy
                        xOut += PERSPECTIVE;
                        xS1c++;
                        yS1c--;//move up
                    } else {
                        if (nY < xOut) {
                            int temp = showBlocks[xS1c + 1][yS1c] & 0x0F;
                            if (temp != 0) {
                                startEndZ[(int) x][0] = (short) (middle - halfColRowSize[(int) nY]);//y top
                                startEndZ[(int) x][1] = (short) (middle + halfColRowSize[(int) nY]);//y bottom
                                startEndZ[(int) x][2] = halfWall[(short) ((((nY % PERSPECTIVE) << 6) / PERSPECTIVE))];//texture pos
                                startEndZ[(int) x][3] = (short) ((byte) temp);
                                startEndZ[(int) x][4] = (short) ((byte) (nY >> bitShiftAmt));//block
                                break;
                            }
                            xCnt += PERSPECTIVE;
                            xS1c++;
                        } else {
                            int temp = (showBlocks[xS1c][yS1c] & 0xF0) >> 4;
                            if (temp != 0) {
                                nX = (xOut << 14) / yAbsD0;
                                startEndZ[(int) x][0] = (short) (middle - halfColRowSize[(int) xOut]);//y top
                                startEndZ[(int) x][1] = (short) (middle + halfColRowSize[(int) xOut]);//y bottom
                                startEndZ[(int) x][2] = halfWall[(short) ((((((PERSPECTIVE >> 1) + nX) % PERSPECTIVE) << 6) / PERSPECTIVE))];//texture pos
                                startEndZ[(int) x][3] = (short) ((byte) temp);
                                startEndZ[(int) x][4] = (short) ((byte) (xOut >> bitShiftAmt));//block
                                break;
                            }
                            xOut += PERSPECTIVE;
                            yS1c--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws every column that getRayCast gave a wall, using the wall's edge value as the gfx slot.
     */
    public void doRayCast() {
        for (int x = 0; x < xSize; x++) {
            if (startEndZ[x][3] != 0) {
                doRayCast((startEndZ[x][3]), x);
            }
        }
    }

    /**
     * Draws the objects of rows 1 to 4, farthest first, over the walls. getDoorCast's per-column
     * depth check hides what lies behind a nearer wall or object. Doors, items, corpses and
     * monsters are skipped in the player's own cell; specials are drawn in it too.
     */
    public void getObjectMap(int aPlayerDirec) {
        // py is the near-edge depth of row b (192 for row 1 down to 0 for the player's row). px is
        // the lateral centre of column a, from -192 to 192.
        int py = (PERSPECTIVE * 3);
        for (int b = 1; b < MAX_DEPTH + 1; b++) {
            int px = (-PERSPECTIVE * (3));
            for (int a = 0; a < TILES_WIDE; a++) {
                // These object checks skip the player's own cell, and the special checks after
                // this block run for every cell.
                if (!(b == MAX_DEPTH && a == HALF_WIDE)) {
                    // mapItem bits: 1 means an item lies here, 2 a corpse, and 4 that the cell has
                    // been seen (set by lineOfSight).
                    byte item = (byte) (showItem[a][b] & 0x01);
                    byte corpse = (byte) (showItem[a][b] & 0x02);
                    byte monster = (byte) (showMonster[a][b] & MON_AND);
                    byte door = showDoors[a][b];
                    // Corpses and items are planes facing the viewer, half a block wide and a
                    // quarter (or half, on 160-wide) into the cell. They use placement 24, so they
                    // sit low, and different xAdd shifts pick different parts of slot 0.
                    if (corpse != 0) {
                        if (xSize != 160) {
                            getDoorCast(px - (16 - 1), px + (16 - 1),
                                    py + ((PERSPECTIVE / 4)), py + ((PERSPECTIVE / 4)),
                                    32, 0,
                                    15 - 1, (byte) 24, null);
                        } else {
                            getDoorCast(px - (32 - 2), px + (32 - 2),
                                    py + (PERSPECTIVE / 2), py + (PERSPECTIVE / 2),
                                    32, 0,
                                    15 * 2, 24, null);
                        }
                    }
                    if (item != 0) {
                        if (xSize != 160) {
                            getDoorCast(px - (16 - 1), px + (16 - 1),
                                    py + ((PERSPECTIVE / 4)), py + ((PERSPECTIVE / 4)),
                                    32, 0,
                                    -16, 24, null);
                        } else {
                            getDoorCast(px - (32 - 2), px + (32 - 2),
                                    py + (PERSPECTIVE / 2), py + (PERSPECTIVE / 2),
                                    32, 0,
                                    -32, 24, null);
                        }
                    }
                    if (door != 0) {
                        //doors
                        door = (byte) (door - 1);
                        // A door is drawn as a plane facing the viewer when the player looks along
                        // the corridor it blocks. Otherwise it is drawn as a side plane spanning
                        // the cell's depth.
                        if ((doorDirection[door] == NORTH && (aPlayerDirec == NORTH || aPlayerDirec == SOUTH))
                                || (doorDirection[door] == WEST && (aPlayerDirec == EAST || aPlayerDirec == WEST))) {
                            if (xSize != 160) {
                                getDoorCast(px - (PERSPECTIVE / 2), px + (PERSPECTIVE / 2),
                                        py + (PERSPECTIVE / 4), py + (PERSPECTIVE / 4),
                                        doorOffset[(doorStatus[door] & 0x0F)], 1,
                                        0, (byte) 0, halfDoor);
                            } else {
                                getDoorCast(px - (PERSPECTIVE / 2), px + (PERSPECTIVE / 2),
                                        py + (PERSPECTIVE / 2), py + (PERSPECTIVE / 2),
                                        doorOffset[(doorStatus[door] & 0x0F)], 1,
                                        0, (byte) 0, halfDoor);
                            }
                        } else {
                            // On a 128-wide view, side-on doors to the left of centre sit a
                            // quarter block right of the column centre, and those on the right a
                            // quarter block left.
                            if (px < 0) {
                                if (xSize != 160) {
                                    getDoorCast(px + (PERSPECTIVE / 4), px + (PERSPECTIVE / 4),
                                            py,
                                            py + PERSPECTIVE,
                                            doorOffset[(doorStatus[door] & 0x0F)], 1,
                                            0, (byte) 0, halfDoor);
                                } else {
                                    getDoorCast(px, px,
                                            py,
                                            py + PERSPECTIVE,
                                            doorOffset[(doorStatus[door] & 0x0F)], 1,
                                            0, (byte) 0, halfDoor);
                                }
                            } else {
                                if (xSize != 160) {
                                    getDoorCast(px - (PERSPECTIVE / 4), px - (PERSPECTIVE / 4),
                                            py,
                                            py + PERSPECTIVE,
                                            doorOffset[(doorStatus[door] & 0x0F)], 1,
                                            0, (byte) 0, halfDoor);
                                } else {
                                    getDoorCast(px, px,
                                            py,
                                            py + PERSPECTIVE,
                                            doorOffset[(doorStatus[door] & 0x0F)], 1,
                                            0, (byte) 0, halfDoor);
                                }
                            }
                        }
                    }
                    // Only living monsters are drawn, as a facing plane in slot 2 or 3 with a
                    // column table chosen from their facing relative to the player.
                    if (monster != 0) {
                        //monsters
                        byte tempType = 1;
                        monster = (byte) (monster - 1);
                        if (monsterAction[monster] != 0) {
                            // 0 means both face the same way; plus or minus 2 means they face each
                            // other; 1 or -3 and the rest are the two side views. Facing the
                            // player, a monster with monsterRec still counting uses rightCol of
                            // slot 2.
                            int monDirec = monsterDirec[monster] - aPlayerDirec;
                            byte[] which;
                            if ((monDirec == 0)) {
                                which = bigMon ? halfWall : frontCol;
                                tempType = 2;
                            } else if (monDirec == -2 || monDirec == 2) {
                                which = monsterRec[monster] != 0 ? (bigMon ? halfDoor : rightCol) : (bigMon ? halfWall : frontCol);
                                tempType = (byte) (monsterRec[monster] != 0 ? 2 : 3);
                            } else if ((monDirec == 1) || (monDirec == -3)) {
                                which = rightCol;
                                tempType = 3;
                            } else {
                                which = leftCol;
                                tempType = 3;
                            }
                            if (xSize != 160) {
                                getDoorCast(px - (PERSPECTIVE / 2), px + (PERSPECTIVE / 2),
                                        py + (PERSPECTIVE / 4), py + (PERSPECTIVE / 4),
                                        0, tempType,
                                        0, (byte) 0, which);
                            } else {
                                getDoorCast(px - (PERSPECTIVE / 2), px + (PERSPECTIVE / 2),
                                        py + (PERSPECTIVE / 2), py + (PERSPECTIVE / 2),
                                        0, tempType,
                                        0, (byte) 0, which);
                            }
                        }
                    }
                }
                //special
                byte special = (byte) ((showBlocks[a][b] & 0xF000) >> 12);
                // A special on the cell's far edge is drawn as a facing plane at depth py +
                // PERSPECTIVE, with width, texture shift, placement and height taken from the
                // type's specOffset row.
                if (special != 0) {
                    int type = specType[special - 1] - 1;
                    type = type << 2;
                    if (xSize != 160) {
                        getDoorCast(px - (specOffset[type]), px + (specOffset[type] - 1),
                                py + PERSPECTIVE, py + PERSPECTIVE,
                                specOffset[type + 3], 0,
                                specOffset[type + 1], specOffset[type + 2], null);
                    } else {
                        getDoorCast(px - (specOffset[type]), px + (specOffset[type] - 1),
                                py + PERSPECTIVE, py + PERSPECTIVE,
                                specOffset[type + 3], 0,
                                specOffset[type + 1], specOffset[type + 2], null);
                    }
                }
                // A special on the cell's left edge is drawn as a side plane at the cell's left
                // lateral edge, centred in the cell's depth.
                special = (byte) ((showBlocks[a][b] & 0xF00) >> 8);
                if (special != 0) {
                    int type = specType[special - 1] - 1;
                    type = type << 2;
                    if (xSize != 160) {
                        getDoorCast(px - (PERSPECTIVE / 2), px - (PERSPECTIVE / 2),
                                py + ((PERSPECTIVE / 2) - specOffset[type]), py + ((PERSPECTIVE / 2) + specOffset[type] - 1),
                                specOffset[type + 3], 0,
                                specOffset[type + 1], specOffset[type + 2], null);
                    } else {
                        getDoorCast(px - (PERSPECTIVE / 2), px - (PERSPECTIVE / 2),
                                py + ((PERSPECTIVE / 2) - specOffset[type]), py + ((PERSPECTIVE / 2) + specOffset[type] - 1),
                                specOffset[type + 3], 0,
                                specOffset[type + 1], specOffset[type + 2], null);
                    }
                }
                px += PERSPECTIVE;
            }
            py -= PERSPECTIVE;
        }
    }

    /**
     * Projects a flat plane, with lateral ends xL0, xR0 and depths yL0, yR0, onto screen columns.
     * It records each visible column in startEndZ and draws it with the 5-argument doRayCast. A
     * column is overwritten only if it holds no block or a light band at least as far as the
     * plane's. xAdd shifts the texture, tex remaps texture columns, heightDivide sets archDiff and
     * placement picks the vertical span.
     */
    public void getDoorCast(int xL0, int xR0, int yL0, int yR0, int heightDivide, int texD, int xAdd, int placement, byte[] tex) {
        int middle = ySize >> 1;
        int swap = 0;
        int bitShiftAmt = PERSPECTIVE == 128 ? 5 : 4;//bit shift amt
        // Ordering the ends means the caller may pass them either way round.
        if (xL0 > xR0) {
            swap = xL0;
            xL0 = xR0;
            xR0 = swap;
        }
        if (yL0 > yR0) {
            swap = yL0;
            yL0 = yR0;
            yR0 = swap;
        }
        if (yL0 == 0) {
            yL0 = 1;
        }
        // A zero coordinate would divide by zero below, so a plane with an end at lateral 0 draws
        // nothing.
        if (xL0 == 0 || yL0 == 0 || xR0 == 0 || yR0 == 0) {
            return;
        }
        //yDistance
        int yDist0 = ((yL0 << 14) / xL0);
        // Screen offset of each end, PERSPECTIVE * lateral / depth. An item spanning -79 to -49 at
        // depth 80 gives -63 and -39, so columns 1 to 25 on a 128-wide view.
        yDist0 = (((PERSPECTIVE) << 14) / yDist0);
        int yDist1 = ((yR0 << 14) / xR0);
        yDist1 = (((PERSPECTIVE) << 14) / yDist1);
        if (yDist0 > yDist1) {
            swap = yDist0;
            yDist0 = yDist1;
            yDist1 = swap;
        }
        // x2 is the signed offset from the screen centre; x is the matching column, and columns
        // off screen are stepped over.
        int x = yDist0 + (xSize >> 1);
        for (int x2 = yDist0; x2 <= yDist1; x2++) {
            if (x >= 0 && x < xSize) {
                // Equal depths mean a plane facing the viewer; otherwise the plane runs away from
                // the viewer at fixed lateral xL0.
                if ((yL0 == yR0)) {
                    //yDistance
                    long yDist2 = ((x2 == 0) ? 0 : (((PERSPECTIVE) << 14) / x2));
                    // Lateral offset where this column's ray meets the plane, depth * x2 /
                    // PERSPECTIVE; the centre column gives 0.
                    long x3 = (yDist2 == 0) ? 0 : ((yL0 << 14) / yDist2);
                    // The depth test compares light bands (depth >> 4). A plane at depth 80 (band
                    // 5) draws over a wall at 128 (band 8), but a plane at 144 (band 9) does not.
                    if (startEndZ[x][4] >= (yL0 >> bitShiftAmt)
                            || startEndZ[x][3] == 0) {
                        startEndZ[x][0] = (short) (middle - halfColRowSize[yL0]);//y top
                        startEndZ[x][1] = (short) (middle + halfColRowSize[yL0]);//y bottom
                        x3 += xAdd;
                        // The lateral offset becomes a texture column 0 to 63, with lateral 0 at
                        // column 32 plus xAdd.
                        startEndZ[x][2] = (short) ((((PERSP_OFFSET + (x3)) % PERSPECTIVE) << 6) / PERSPECTIVE);//texture pos
                        startEndZ[x][3] = (short) ((byte) texD);//block
                        startEndZ[x][4] = (short) ((byte) (yL0 >> bitShiftAmt));//block
                        if (tex != null) {
                            startEndZ[x][2] = (short) tex[startEndZ[x][2]];
                        }
                        //transparent column
                        if (startEndZ[x][2] == (byte) (-1)) {
                            // A -1 from the remap table is a see-through column; x is advanced
                            // here because continue skips the increment at the loop end.
                            x++;
                            continue;
                        }
                        // Door columns below 41 keep archDiff 0 and stay put; other door columns,
                        // and every other texD, move by heightDivide / 64 of the column height. A
                        // 64-pixel door column at offset 24 starts 24 texture rows in and ends 25
                        // rows early, so it appears lifted.
                        int archDiff = ((startEndZ[x][2] >= 41 && texD == 1) || texD != 1)
                                ? ((startEndZ[x][1] - startEndZ[x][0]) * heightDivide) >> 6 : 0;
                        // Placement 0 uses the whole column. 8 and 16 draw from a quarter of its
                        // height above the middle down to the middle. 24 draws the quarter just
                        // above the floor line.
                        switch (placement) {
                            case 8:
                                doRayCast(startEndZ[x][3], x, archDiff, middle - halfColRowSize[yL0] / 2, middle + archDiff + 1);
                                break;
                            case 0:
                                doRayCast(startEndZ[x][3], x, archDiff, startEndZ[x][0], startEndZ[x][1]);
                                break;
                            case 16:
                                doRayCast(startEndZ[x][3], x, archDiff, middle - halfColRowSize[yL0] / 2, middle + archDiff + 1);
                                break;
                            case 24:
                                doRayCast(startEndZ[x][3], x, archDiff, middle + (halfColRowSize[yL0] / 2), middle + halfColRowSize[yL0] + archDiff + 1);
                                break;
                        }
                    }
                } else {
                    long xCnt;
                    //yDistance
                    long yDist2 = ((x2 == 0) ? 0 : (((PERSPECTIVE) << 14) / x2));
                    // Depth at which this column's ray meets the side plane, lateral xL0 times
                    // depth per lateral.
                    xCnt = (yDist2 == 0) ? 0 : ((xL0 * yDist2) >> 14);
                    if (startEndZ[x][4] >= (xCnt >> bitShiftAmt) || startEndZ[x][3] == 0) {
                        startEndZ[x][0] = (short) (middle - halfColRowSize[(int) xCnt]);//y top
                        startEndZ[x][1] = (short) (middle + halfColRowSize[(int) xCnt]);//y bottom
                        // Side planes take their texture column from the hit depth, so the texture
                        // runs along the depth of the cell.
                        startEndZ[x][2] = (short) (((((xCnt + xAdd) % PERSPECTIVE) << 6) / PERSPECTIVE));//texture pos
                        startEndZ[x][3] = (short) ((byte) texD);//block
                        startEndZ[x][4] = (short) ((byte) (xCnt >> bitShiftAmt));//block
                        if (tex != null) {
                            startEndZ[x][2] = (short) tex[startEndZ[x][2]];
                        }
                        int archDiff = ((startEndZ[x][2] >= 41 && texD == 1) || texD != 1)
                                ? ((startEndZ[x][1] - startEndZ[x][0]) * heightDivide) >> 6 : 0;
                        switch (placement) {
                            case 8:
                                doRayCast(startEndZ[x][3], x, archDiff, middle - halfColRowSize[(int) xCnt] / 2, middle + archDiff + 1);
                                break;
                            case 0:
                                doRayCast(startEndZ[x][3], x, archDiff, startEndZ[x][0], startEndZ[x][1]);
                                break;
                            case 16:
                                doRayCast(startEndZ[x][3], x, archDiff, middle - halfColRowSize[(int) xCnt] / 2, middle + archDiff + 1);
                                break;
                            case 24:
                                doRayCast(startEndZ[x][3], x, archDiff, middle + (halfColRowSize[(int) xCnt] / 4), middle + halfColRowSize[(int) xCnt] / 1 + archDiff + 1);
                                break;
                        }
                    }
                }
            }
            x++;
        }
    }

    /**
     * Advances every door's animation by one frame. Opening doors count the frame down to 0 and
     * closing ones count it up to 8; a locking door becomes DOOR_LOCKED once it reaches frame 8.
     */
    public void doorUpdate() {
        for (int b = 0; b < MAX_DOORS; b++) {
            // Any status with bit 0x20 and frame 8, whatever bit 0x10, becomes DOOR_LOCKED.
            if ((doorStatus[b] & 0x2F) == CLOSE_LOCK) {
                doorStatus[b] = DOOR_LOCKED;
            } else if (doorStatus[b] == DOOR_CLOSED || doorStatus[b] == DOOR_OPEN || doorStatus[b] == DOOR_LOCKED) {
            } else if ((doorStatus[b] & DOOR_OPEN) == DOOR_OPEN) {
                // The sound plays at frames 8 and 4 while opening and at 0 and 4 while closing.
                // From DOOR_CLOSED, a toggle to 0x18 reaches DOOR_OPEN after eight updates.
                if ((doorStatus[b] & 0xF) == 8 || (doorStatus[b] & 0xF) == 4) {
                    GMCanvas.ge.playDoor();
                }
                doorStatus[b] = (byte) ((doorStatus[b] & 0xF0) + ((doorStatus[b] & 0xF) - 1));
            } else if ((doorStatus[b] & DOOR_OPEN) == 0) {
                if ((doorStatus[b] & 0xF) == 0 || (doorStatus[b] & 0xF) == 4) {
                    GMCanvas.ge.playDoor();
                }
                doorStatus[b] = (byte) ((doorStatus[b] & 0xF0) + ((doorStatus[b] & 0xF) + 1));
            }
        }
    }

    /**
     * Acts on the cell in front of (x, y) in the player's facing. It returns 0 when that cell has
     * no door or holds a monster, and 1 otherwise. In test mode it returns 2 for a door that is
     * open or opening, and changes nothing.
     */
    public int doorOpenClose(int x, int y, boolean test) {
        if (GMCanvas.direction == NORTH) {
            y--;
        } else if (GMCanvas.direction == EAST) {
            x++;
        } else if (GMCanvas.direction == SOUTH) {
            y++;
        } else if (GMCanvas.direction == WEST) {
            x--;
        }
        byte door = mapDoors[x][y];
        if (door != 0) {
            // A monster standing in the doorway blocks use of the door.
            if ((mapMonster[x][y] & MON_AND) == 0) {
                door--;
                if (test) {
                    if ((doorStatus[door] & DOOR_OPEN) == DOOR_OPEN) {
                        return 2;
                    } else {
                        return 1;
                    }
                } else if (doorStatus[door] == DOOR_LOCKED) {
                    GMCanvas.showText = 1;
                    GMCanvas.textTimer = 30;
                } else if (doorStatus[door] != DOOR_LOCKED && (doorStatus[door] & 0x20) != 0x20) {
                    doorStatus[door] ^= DOOR_OPEN;
                    GMCanvas.ge.playDoor();
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Attacks the monster in front of the player. It returns the damage dealt, or -1 when there is
     * no living monster or the item in inventory slot 12 has type 65 to 72. Test mode returns 1
     * whenever the cell's monster nibble is set.
     */
    public int attackMon(int x, int y, int baseAt, int baseCr, boolean test) {
        if (GMCanvas.direction == NORTH) {
            y--;
        } else if (GMCanvas.direction == EAST) {
            x++;
        } else if (GMCanvas.direction == SOUTH) {
            y++;
        } else if (GMCanvas.direction == WEST) {
            x--;
        }
        // No bounds check here; the cell in front is assumed to lie inside the map.
        byte monster = (byte) (mapMonster[x][y] & MON_AND);
        if (monster == 0) {
            return -1;
        } else if (test) {
            return 1;
        } else {
            monster = (byte) (monster - 1);
            if (monsterAction[monster] == 0) {
                return -1;
            }
            //special items
            if (GMCanvas.invItem[12] != 0) {
                byte item = itemType[GMCanvas.invItem[12] - 1];
                if (item > 64 && item <= 72) {
                    return -1;
                }
            }
            // Damage comes from GMCanvas.calcHit; with scrolls[3] set, the same amount heals the
            // player, capped at maxHP.
            int hit = GMCanvas.calcHit(baseAt, baseCr, 0, 10, true, false);
            monsterHP[monster] -= (hit);
            if (scrolls[3] != 0) {
                GMCanvas.HP += (hit);
                if (GMCanvas.HP > GMCanvas.maxHP) {
                    GMCanvas.HP = GMCanvas.maxHP;
                }
                GMCanvas.showHP = true;
            }
            // A dead monster leaves the map's monster nibble (pads stay), marks a corpse with bit
            // 2, and drops its item onto the cell.
            if (monsterHP[monster] <= 0) {
                monsterAction[monster] = 0;
                monsterHP[monster] = 0;
                mapMonster[x][y] &= (byte) ~MON_AND;
                mapItem[x][y] |= 2; //corpse
                byte monItem = (monsterItem[monster]);
                if (monItem != (byte) -1) {
                    dropItem(x, y, monItem, false);
                }
            }
            return hit;
        }
    }

    /**
     * Uses the player's cell and the wall directly ahead. A special on that wall runs its action.
     * Otherwise items on the cell are picked up, or, if there are none, the item in slot 12 is
     * used when it has type 65 to 72. Test mode returns 1 for items, 6 for an empty socket, 7 for
     * a filled one, and 0 otherwise.
     */
    public int checkSpecial(int x, int y, boolean test) {
        // Bits 12-15 of the player's view cell are the far edge, the wall being faced.
        int spec = (showBlocks[HALF_WIDE][MAX_DEPTH] & 0xF000) >> 12;
        int ret = 0;
        if (spec == 0) {
            if ((showItem[HALF_WIDE][MAX_DEPTH] & 1) != 0) {
                if (test) {
                    return 1;
                }
                // pass counts free slots among the first STAND_INV, then drops by one per item on
                // the cell. With one free slot and two items, the first is taken, pass ends at -1,
                // and the cell keeps its item mark.
                int pass = 0;
                for (int c = 0; c < GMCanvas.STAND_INV; c++) {
                    if (GMCanvas.invItem[c] == 0) {
                        pass++;
                    }
                }
                for (int c = 0; c < MAX_ITEMS; c++) {
                    if (itemX[c] == x && itemY[c] == y && itemType[c] != 0) {
                        if (pass > 0) {
                            itemX[c] = 65;
                            for (int d = 0; d < GMCanvas.STAND_INV; d++) {
                                if (GMCanvas.invItem[d] == 0) {
                                    GMCanvas.invItem[d] = (byte) (c + 1);
                                    break;
                                }
                            }
                        }
                        pass--;
                    }
                }
                // The item mark is cleared only when every item on the cell fitted.
                if (pass >= 0) {
                    showItem[HALF_WIDE][MAX_DEPTH] &= (byte) (0xFE);
                    mapItem[x][y] &= (byte) (0xFE);
                }
            } else {
                if (test) {
                    return 0;
                }
                // Using the item removes it from the item table and slot 12. Type 65 heals 30 HP;
                // 66 to 71 set one scrolls flag each; 72 is used up with no effect set here.
                if (GMCanvas.invItem[12] != 0) {
                    byte item = itemType[GMCanvas.invItem[12] - 1];
                    if (item > 64 && item <= 72) {
                        itemType[GMCanvas.invItem[12] - 1] = 0;
                        GMCanvas.invItem[12] = 0;
                        GMCanvas.showHand = true;
                        GMCanvas.ge.playScroll();
                        switch (item) {
                            case 65:
                                GMCanvas.HP += 30;
                                if (GMCanvas.HP > GMCanvas.maxHP) {
                                    GMCanvas.HP = GMCanvas.maxHP;
                                }
                                GMCanvas.showHP = true;
                                break;
                            case 66:
                                scrolls[2] = 127;
                                break;
                            case 67:
                                scrolls[1] = 127;
                                break;
                            case 68:
                                scrolls[0] = 127;
                                break;
                            case 69:
                                scrolls[3] = 127;
                                break;
                            case 70:
                                scrolls[4] = 127;
                                break;
                            case 71:
                                scrolls[5] = 127;
                                break;
                        }
                    }
                }
            }
        } else {
            // specType selects the action: 1 takes a gem-type item into the socket, 2 to 4 give it
            // back, 6 is a switch, 7 returns 5.
            spec--;
            boolean found = false;
            switch (specType[spec]) {
                case 1:
                    if (!test) {
                        for (int c = 0; c < GMCanvas.STAND_INV; c++) {
                            if (GMCanvas.invItem[c] != 0) {
                                // Items whose type >> 3 is 6 (types 48 to 55) fit a socket; the
                                // first one found in inventory is used.
                                if ((itemType[GMCanvas.invItem[c] - 1] >> 3) == 6) {
                                    specText[spec] = GMCanvas.invItem[c];
                                    GMCanvas.invItem[c] = 0;
                                    found = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        return 6;
                    }
                    if (found) {
                        GMCanvas.ge.playCrys();
                        // specCode 1 or 2 turns the socket into type 2 or 3, and any other code
                        // into type 4; all three count as filled.
                        if (specCode[spec] == 1) {
                            specType[spec] = 2;
                        } else if (specCode[spec] == 2) {
                            specType[spec] = 3;
                        } else {
                            specType[spec] = 4;
                        }
                        // Sums the codes of every filled special with the same specWallX. With
                        // sockets coded 1 and 2 both filled, the sum is 3, and the first locked
                        // door with code 3 starts opening.
                        int code = 0;
                        for (int k = 0; k < MAX_SPECIAL; k++) {
                            if (specWallX[k] == specWallX[spec] && specType[k] != 1) {
                                code += specCode[k];
                            }
                        }
                        if (code != 0) {
                            for (int k = 0; k < MAX_DOORS; k++) {
                                if (doorCode[k] == code && doorStatus[k] == DOOR_LOCKED) {
                                    doorStatus[k] = DOOR_CLOSED;
                                    doorStatus[k] ^= DOOR_OPEN;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                // Emptying a socket puts its item in the first free slot. If there is none, the
                // method returns 2 and changes nothing.
                case 2:
                case 3:
                case 4:
                    if (!test) {
                        for (int c = 0; c < GMCanvas.STAND_INV; c++) {
                            if (GMCanvas.invItem[c] == 0) {
                                GMCanvas.invItem[c] = (specText[spec]);
                                specText[spec] = 0;
                                found = true;
                                break;
                            }
                        }
                    } else {
                        return 7;
                    }
                    // After the socket becomes type 1 the sum is taken again; with sockets 1 and 2
                    // and only socket 2 still filled, a locked door coded 2 would open.
                    if (!found) {
                        ret = 2;
                        break;
                    }
                    GMCanvas.ge.playCrys();
                    specType[spec] = 1;
                    int code = 0;
                    for (int k = 0; k < MAX_SPECIAL; k++) {
                        if (specWallX[k] == specWallX[spec] && specType[k] != 1) {
                            code += specCode[k];
                        }
                    }
                    if (code != 0) {
                        for (int k = 0; k < MAX_DOORS; k++) {
                            if (doorCode[k] == code && doorStatus[k] == DOOR_LOCKED) {
                                doorStatus[k] = DOOR_CLOSED;
                                doorStatus[k] ^= DOOR_OPEN;
                                break;
                            }
                        }
                    }
                    break;
                // A switch opens its locked specUnlock door, or else toggles its wall cell,
                // returning 3. With neither to do, it returns 0.
                case 6:
                    if (test) {
                        return 0;
                    }
                    GMCanvas.ge.playCrys();
                    if (specUnlock[spec] != 0 && doorStatus[specUnlock[spec] - 1] == DOOR_LOCKED) {
                        //open
                        doorStatus[specUnlock[spec] - 1] = DOOR_CLOSED;
                        doorStatus[specUnlock[spec] - 1] ^= DOOR_OPEN;
                        ret = 3;
                    } else if (specWallX[spec] != 0 && specWallY[spec] != 0) {
                        changeWall((specWallX[spec]), (specWallY[spec]), 0);
                        ret = 3;
                    }
                    break;
                case 7:
                    if (test) {
                        return 0;
                    }
                    ret = 5;
                    break;
            }
        }
        // Test calls that reach this point report 0.
        if (test) {
            return 0;
        }
        return ret;
    }

    /**
     * Makes cell (a, b) solid or open by changing bit 0 of its mapOne value: type 1 clears it,
     * type 2 sets it, others toggle it. It then rebuilds the cell's four edges in mapBlocks with
     * wall texture 1 where solid meets open. It returns true, and plays the door sound, only when
     * mapOne changed.
     */
    boolean changeWall(int a, int b, int type) {
        // b becomes the flat row offset, so b >> 5 recovers the row for mapBlocks.
        b = b << 5;
        byte c = mapOne[b + a];
        if (type == 1) {
            mapOne[b + a] &= 0xFE;
        } else if (type == 2) {
            mapOne[b + a] |= 0x01;
        } else {
            mapOne[b + a] ^= 0x01;
        }
        // Now solid: each open neighbour gains a texture 1 wall on the shared edge, ORed into any
        // texture already there.
        if (((mapOne[b + a] & 0x0F)) == 0) {
            if ((mapOne[b + a - MAP_WIDTH] & 0x0F) != 0) {
                mapBlocks[a][b >> 5] |= 0x0010;
            }
            if ((mapOne[b + a + MAP_WIDTH] & 0x0F) != 0) {
                mapBlocks[a][(b >> 5) + 1] |= 0x0010;
            }
            if ((mapOne[b + a - 1] & 0x0F) != 0) {
                mapBlocks[a][b >> 5] |= 0x0001;
            }
            if ((mapOne[b + a + 1] & 0x0F) != 0) {
                mapBlocks[a + 1][b >> 5] |= 0x0001;
            }
        } else {
            // Now open: an edge next to an open neighbour loses its wall nibble (0xFF0F clears the
            // north edge, 0xFFF0 the west), and an edge next to a solid neighbour gets wall
            // texture 1.
            if ((mapOne[b + a - MAP_WIDTH] & 0x0F) != 0) {
                mapBlocks[a][b >> 5] &= 0xFF0F;
            } else {
                mapBlocks[a][b >> 5] |= 0x0010;
            }
            if ((mapOne[b + a + MAP_WIDTH] & 0x0F) != 0) {
                mapBlocks[a][(b >> 5) + 1] &= 0xFF0F;
            } else {
                mapBlocks[a][(b >> 5) + 1] |= 0x0010;
            }
            if ((mapOne[b + a - 1] & 0x0F) != 0) {
                mapBlocks[a][b >> 5] &= 0xFFF0;
            } else {
                mapBlocks[a][b >> 5] |= 0x0001;
            }
            if ((mapOne[b + a + 1] & 0x0F) != 0) {
                mapBlocks[a + 1][b >> 5] &= 0xFFF0;
            } else {
                mapBlocks[a + 1][b >> 5] |= 0x0001;
            }
        }
        // Comparing with the value saved before the change lets a type 1 on an already-solid cell
        // report false.
        if (c != mapOne[b + a]) {
            GMCanvas.ge.playDoor();
            return true;
        }
        return false;
    }

    /**
     * Places item index item at (x, y). With view set, it also marks the player's view cell so the
     * item shows before the next getMap.
     */
    public void dropItem(int x, int y, int item, boolean view) {
        if (view) {
            showItem[HALF_WIDE][MAX_DEPTH] |= 1;
        }
        mapItem[x][y] |= 1;
        itemX[item] = (byte) x;
        itemY[item] = (byte) y;
    }

    /**
     * True when (x, y) cannot be entered: a negative coordinate, a solid cell, a living monster,
     * or a door that is not exactly DOOR_OPEN, so a moving door still blocks. Callers check the
     * upper bound of 31.
     */
    public boolean moveCollision(int x, int y) {
        if (x < 0 || y < 0 || ((mapOne[(y << MAP_WIDTH_SHIFT) + x] & 0x0F)) == 0) {
            return true;
        }
        byte monster = (byte) (mapMonster[x][y] & MON_AND);
        if (monster != 0 && monsterAction[(monster - 1)] != 0) {
            return true;
        }
        if (mapDoors[x][y] != 0 && doorStatus[mapDoors[x][y] - 1] != DOOR_OPEN) {
            return true;
        }
        return false;
    }

    /**
     * Handles stepping onto (x, y). With spec set it records a secret found there, and if the cell
     * has no item it fires the pad there and returns false; an item on the cell stops the pad and
     * makes it return true. With spec false, only pad types 1 and 3 act, and it returns false.
     */
    public boolean checkMap(int x, int y, boolean spec) {
        //pad stuff
        byte pad = (byte) ((mapMonster[x][y] >> PAD_SHIFT) & 0x0F);
        // At most one secret is recorded per call, the first unfound one at this cell.
        if (spec) {
            for (int x0 = 0; x0 < totSecret; x0++) {
                if (secretFound[x0] == 0 && secretX[x0] == x && secretY[x0] == y) {
                    secretFound[x0] = 1;
                    GMCanvas.showText = 6;
                    GMCanvas.textTimer = 10;
                    break;
                }
            }
            if ((mapItem[x][y] & 1) == 0) {
                if (pad != 0) {
                    pad = (byte) (pad - 1);
                    GMCanvas.ge.playCrys();
                    // Pad types: 0 and 1 open door padX, 2 and 3 toggle a wall, 4 turns the player
                    // left, 5 forces bit 0 of the wall cell clear and 6 forces it set.
                    switch (padType[pad]) {
                        case 0:
                        case 1:
                            //door press
                            byte door = padX[pad];
                            // A locked door gets 24, that is, bit 0x10 with frame 8, so it
                            // animates open from fully shut.
                            if (doorStatus[door] == DOOR_LOCKED) {
                                doorStatus[door] = 24;
                                GMCanvas.showText = 3;
                                GMCanvas.textTimer = 10;
                            } else if (doorStatus[door] != DOOR_OPEN) {
                                doorStatus[door] = (byte) ((doorStatus[door] & 0x1F) | 0x10);
                                GMCanvas.showText = 3;
                                GMCanvas.textTimer = 10;
                            }
                            break;
                        case 3:
                        case 2:
                            //secret door
                            if (changeWall((padX[pad]), (padY[pad]), 0)) {
                                GMCanvas.showText = 3;
                                GMCanvas.textTimer = 10;
                            }
                            break;
                        // The facing wraps from NORTH to WEST through the & 3.
                        case 4:
                            //spinning
                            GMCanvas.direction--;
                            GMCanvas.direction &= 3;
                            GMCanvas.showText = 4;
                            GMCanvas.textTimer = 10;
                            break;
                        case 5:
                            if (changeWall((padX[pad]), (padY[pad]), 1)) {
                                GMCanvas.showText = 3;
                                GMCanvas.textTimer = 10;
                            }
                            break;
                        case 6:
                            if (changeWall((padX[pad]), (padY[pad]), 2)) {
                                GMCanvas.showText = 3;
                                GMCanvas.textTimer = 10;
                            }
                            break;
                    }
                }
                return false;
            } else {
                return true;
            }
        } else {
            // With spec false, a type 1 pad starts a close-and-lock: the open bit is dropped and
            // 0x20 added, so doorUpdate shuts the door and then locks it. Type 3 toggles its wall
            // again.
            if ((mapItem[x][y] & 1) == 0) {
                if (pad != 0) {
                    pad = (byte) (pad - 1);
                    GMCanvas.ge.playCrys();
                    switch (padType[pad]) {
                        case 1:
                            //door press
                            byte door = padX[pad];
                            if (doorStatus[door] != DOOR_LOCKED) {
                                doorStatus[door] = (byte) ((doorStatus[door] & 0x0F) + 32);
                                GMCanvas.showText = 3;
                                GMCanvas.textTimer = 10;
                            }
                            break;
                        case 3:
                            //secret door
                            if (changeWall((padX[pad]), (padY[pad]), 0)) {
                                GMCanvas.showText = 3;
                                GMCanvas.textTimer = 10;
                            }
                            break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets bit 4 of mapItem (seen) on up to 3 cells starting at the origin and stepping in direc,
     * and on each cell's four neighbours. It stops at a solid cell, at a door that is not fully
     * open, or at the map edge. From (5, 5) facing EAST with nothing in the way, cells (5, 5) to
     * (7, 5) and their neighbours are marked.
     */
    void lineOfSight(int xOrig, int yOrig, int direc) {
        int y1 = 0;
        int x1 = 0;
        switch (direc) {
            case NORTH: {
                x1 = 0;
                y1 = -1;
            }
            break;
            case EAST: {
                x1 = 1;
                y1 = 0;
            }
            break;
            case SOUTH: {
                x1 = 0;
                y1 = 1;
            }
            break;
            case WEST: {
                x1 = -1;
                y1 = 0;
            }
            break;
            default:
                break;
        }
        // Once set, wall stays true, and the loop ends after this cell's neighbours are marked.
        boolean wall = false;
        for (int b = 0; b < 3; b++) {
            mapItem[xOrig][yOrig] |= 4;
            //wall
            if (mapOne[xOrig + (yOrig << MAP_WIDTH_SHIFT)] == 0) {
                wall = true;
            } else {
                //door
                if (mapDoors[xOrig][yOrig] != 0) {
                    if (doorStatus[mapDoors[xOrig][yOrig] - 1] != DOOR_OPEN) {
                        wall = true;
                    }
                }
            }
            // At a blocking cell, a neighbour is marked only if the matching neighbour of the
            // previous cell is open, and never the neighbour in the direction of travel.
            if (xOrig > 0 && (!wall || (wall && direc != WEST && (mapOne[xOrig - 1 + ((yOrig - y1) << MAP_WIDTH_SHIFT) - x1]) != 0))) {
                mapItem[xOrig - 1][yOrig] |= 4;
            }
            if (xOrig < 31 && (!wall || (wall && direc != EAST && (mapOne[xOrig + 1 + ((yOrig - y1) << MAP_WIDTH_SHIFT) - x1]) != 0))) {
                mapItem[xOrig + 1][yOrig] |= 4;
            }
            if (yOrig > 0 && (!wall || (wall && direc != NORTH && (mapOne[xOrig + ((yOrig - 1 - y1) << MAP_WIDTH_SHIFT) - x1]) != 0))) {
                mapItem[xOrig][yOrig - 1] |= 4;
            }
            if (yOrig < 31 && (!wall || (wall && direc != SOUTH && (mapOne[xOrig + ((yOrig + 1 - y1) << MAP_WIDTH_SHIFT) - x1]) != 0))) {
                mapItem[xOrig][yOrig + 1] |= 4;
            }
            if (wall) {
                break;
            }
            xOrig += x1;
            yOrig += y1;
            if (xOrig < 0 || xOrig >= MAP_WIDTH || yOrig < 0 || yOrig >= MAP_WIDTH) {
                break;
            }
        }
    }

    /**
     * Moves a batch of monsterSpeed monsters, starting at aiCount, while no freezing scroll is
     * active. It then plays footsteps for the nearest monster that moved within 3 cells of the
     * player.
     */
    public void ai() {
        int result = 0;
        // Chebyshev distance in cells; 64 stands for no monster moved.
        byte dist = 64;
        byte xView = (byte) GMCanvas.xMap;
        byte yView = (byte) GMCanvas.yMap;
        // Monsters act only when scrolls[0] is zero and the low two bits of scrolls[5] are zero.
        if (scrolls[0] == 0 && ((scrolls[5] & 3) == 0)) {
            //check monsters
            for (int a = aiCount; a < aiCount + monsterSpeed; a++) {
                // A monster still recovering from an attack only counts down this turn; dead
                // monsters (action 0) do nothing.
                if (monsterRec[a] > 0) {
                    monsterRec[a]--;
                } else {
                    byte xNow = monsterX[a];
                    byte yNow = monsterY[a];
                    //wander
                    if (monsterAction[a] == 1) {
                        monWander(a, true);
                    } else if (monsterAction[a] == 2) {
                        if (checkInSight(monsterX[a], monsterY[a], monsterDirec[a])) {
                            monAttack(a);
                        } else {
                            monsterAction[a] = 1;
                            monWander(a, false);
                        }
                    }
                    // Only monsters that changed cell count for footsteps. A monster moving to
                    // (10, 12) with the player at (8, 11) is 2 away, so playFoot(2) follows.
                    if (xNow != monsterX[a] || yNow != monsterY[a]) {
                        byte dist0 = (byte) (monsterX[a] - xView);
                        byte dist1 = (byte) (monsterY[a] - yView);
                        dist0 = (byte) ((dist0 < 0) ? (-dist0) : dist0);
                        dist1 = (byte) ((dist1 < 0) ? (-dist1) : dist1);
                        dist0 = (dist0 > dist1) ? dist0 : dist1;
                        dist = (dist < dist0) ? dist : dist0;
                    }
                }
            }
            // Round robin: with monsterSpeed 4 the calls handle 0 to 3, 4 to 7, 8 to 11, 12 to 15,
            // and then monster 0 again.
            aiCount += monsterSpeed;
            if (aiCount >= MAX_MONSTERS) {
                aiCount = 0;
            }
        }
        if (dist < 4) {
            GMCanvas.ge.playFoot(dist);
        }
    }

    /**
     * Moves one monster a cell. With sight set, a monster that sees the player switches to attack
     * mode and attacks instead. Otherwise it walks ahead, sometimes trying a random turn. When
     * blocked ahead it turns right and steps; if that is blocked too, it faces left of its old
     * heading without moving.
     */
    public void monWander(int monster, boolean sight) {
        byte oldx = monsterX[monster];
        byte oldy = monsterY[monster];
        byte xTarget = oldx;
        byte yTarget = oldy;
        // Values 0 to 4 try a left turn and 5 to 9 a right turn, so a free monster tries to turn
        // on 10 in 100 calls.
        int rndNumb = getRandomInt(0, 100);
        int newDirec = monsterDirec[monster];
        boolean collision;
        boolean inSight = false;
        if (sight) {
            inSight = checkInSight(oldx, oldy, monsterDirec[monster]);
        }
        //attack
        if (inSight) {
            monsterAction[monster] = 2;
            monAttack(monster);
            return;
        }
        //normal
        switch (monsterDirec[monster]) {
            case NORTH: {
                yTarget--;
            }
            break;
            case EAST: {
                xTarget++;
            }
            break;
            case SOUTH: {
                yTarget++;
            }
            break;
            case WEST: {
                xTarget--;
            }
            break;
        }
        // Leaving the map counts as a collision, and moveCollision covers walls, doors and other
        // monsters.
        if (xTarget < 0 || yTarget < 0 || xTarget >= MAP_WIDTH || yTarget >= MAP_WIDTH) {
            collision = true;
        } else {
            collision = moveCollision(xTarget, yTarget);
        }
        // Blocked ahead: turning right from NORTH tries EAST first; if EAST is blocked as well, +2
        // leaves it facing WEST, without moving.
        if (collision) {
            monsterDirec[monster]++;
            monsterDirec[monster] &= 3;
            xTarget = monsterX[monster];
            yTarget = monsterY[monster];
            switch (monsterDirec[monster]) {
                case NORTH: {
                    yTarget--;
                }
                break;
                case EAST: {
                    xTarget++;
                }
                break;
                case SOUTH: {
                    yTarget++;
                }
                break;
                case WEST: {
                    xTarget--;
                }
                break;
            }
            if (xTarget < 0 || yTarget < 0 || xTarget >= MAP_WIDTH || yTarget >= MAP_WIDTH) {
                collision = true;
            } else {
                collision = moveCollision(xTarget, yTarget);
            }
            if (collision) {
                monsterDirec[monster] += 2;
                monsterDirec[monster] &= 3;
            } else {
                //enter
                mapMonster[monsterX[monster]][monsterY[monster]] &= (byte) ~MON_AND;
                mapMonster[xTarget][yTarget] |= (byte) (monster + 1);
                monsterX[monster] = xTarget;
                monsterY[monster] = yTarget;
            }
        } else {
            //random turn
            if (rndNumb < 5) {
                // The turn only changes direction if the cell in the new direction is free;
                // otherwise the monster goes straight on.
                newDirec--;
            } else if (rndNumb < 10) {
                newDirec++;
            }
            newDirec = newDirec & 3;
            byte xNew = oldx;
            byte yNew = oldy;
            switch (newDirec) {
                case NORTH: {
                    yNew--;
                }
                break;
                case EAST: {
                    xNew++;
                }
                break;
                case SOUTH: {
                    yNew++;
                }
                break;
                case WEST: {
                    xNew--;
                }
                break;
            }
            // The target ahead is already known to be free here, so a blocked turn falls back to
            // moving straight.
            collision = true;
            if (xNew >= 0 && yNew >= 0 && xNew < MAP_WIDTH && yNew < MAP_WIDTH) {
                collision = moveCollision(xNew, yNew);
            }
            // Each move clears only the monster nibble of the old cell and ORs the number in at
            // the new cell, so pad bits stay on both.
            if (collision) {
                //enter straight ahead
                mapMonster[monsterX[monster]][monsterY[monster]] &= (byte) ~MON_AND;
                mapMonster[xTarget][yTarget] |= (byte) (monster + 1);
                monsterX[monster] = xTarget;
                monsterY[monster] = yTarget;
            } else {
                //enter
                mapMonster[monsterX[monster]][monsterY[monster]] &= (byte) ~MON_AND;
                mapMonster[xNew][yNew] |= (byte) (monster + 1);
                monsterX[monster] = xNew;
                monsterY[monster] = yNew;
                monsterDirec[monster] = (byte) newDirec;
            }
        }
    }

    /**
     * Acts for a monster in attack mode. If not orthogonally next to the player it steps toward
     * them, facing the player when they share a row or column and keeping its heading otherwise.
     * If next to the player it turns to face them, using up this turn, and once facing it strikes.
     */
    public void monAttack(int monster) {
        byte xMon = monsterX[monster];
        byte yMon = monsterY[monster];
        byte xP = ((byte) GMCanvas.xMap);
        byte yP = ((byte) GMCanvas.yMap);
        byte x = (byte) (xP - xMon);
        byte y = (byte) (yP - yMon);
        //not adjacent: chase
        if ((x != 0 && y != 0) || (x != -1 && x != 1 && y != -1 && y != 1)) {
            // Sharing the player's cell also counts as not adjacent and takes this branch, ending
            // up facing SOUTH.
            if (x == 0) {
                if (y < 0) {
                    monsterDirec[monster] = NORTH;
                } else {
                    monsterDirec[monster] = SOUTH;
                }
            } else if (y == 0) {
                if (x < 0) {
                    monsterDirec[monster] = WEST;
                } else {
                    monsterDirec[monster] = EAST;
                }
            }
            switch (monsterDirec[monster]) {
                case NORTH: {
                    yMon--;
                }
                break;
                case EAST: {
                    xMon++;
                }
                break;
                case SOUTH: {
                    yMon++;
                }
                break;
                case WEST: {
                    xMon--;
                }
                break;
            }
            boolean coll;
            if (xMon >= 0 && yMon >= 0 && xMon < MAP_WIDTH && yMon < MAP_WIDTH) {
                coll = moveCollision(xMon, yMon);
            } else {
                coll = true;
            }
            // A blocked chase drops the monster back to wandering, and it wanders this turn
            // without checking sight again.
            if (coll) {
                monsterAction[monster] = 1;
                monWander(monster, false);
            } else {
                //enter
                mapMonster[monsterX[monster]][monsterY[monster]] &= (byte) ~MON_AND;
                mapMonster[xMon][yMon] |= (byte) (monster + 1);
                monsterX[monster] = xMon;
                monsterY[monster] = yMon;
            }
        } else {
            // Each of these turns uses up the monster's action; it attacks on a later turn if
            // still beside the player.
            if ((x == 1) && (monsterDirec[monster] != EAST)) {
                monsterDirec[monster] = EAST;
            } else if ((x == -1) && (monsterDirec[monster] != WEST)) {
                monsterDirec[monster] = WEST;
            } else if ((y == 1) && (monsterDirec[monster] != SOUTH)) {
                monsterDirec[monster] = SOUTH;
            } else if ((y == -1) && (monsterDirec[monster] != NORTH)) {
                monsterDirec[monster] = NORTH;
            } else {
                //player attack
                int attack = ((scrolls[1] != 0) ? (monAttack >> 1) : monAttack);
                // Scroll 1 halves the damage first, and scroll 4 then overrides it with 0.
                attack = (scrolls[4] != 0) ? 0 : attack;
                // After striking, the monster waits monStartRec of its own turns. The last
                // argument converts that wait to ai calls: monStartRec 3 at speed 4 gives 3 * (16
                // / 4) = 12.
                GMCanvas.manHit(monsterDirec[monster], attack, 7, (monStartRec * (16 / monsterSpeed)));
                monsterRec[monster] = monStartRec;
            }
        }
    }

    public boolean checkInSight(byte xMon, byte yMon, byte dirMon) {
        //check if can reach player
        byte xP = ((byte) GMCanvas.xMap);
        // True when the player is orthogonally adjacent, or within 3 cells on both axes and
        // strictly ahead along dirMon. Walls are not checked; e.g. facing EAST at (5, 5) with the
        // player at (7, 3) gives true.
        byte yP = ((byte) GMCanvas.yMap);
        byte x = (byte) (xP - xMon);
        byte y = (byte) (yP - yMon);
        if ((x == 0 || y == 0) && (x == -1 || x == 1 || y == -1 || y == 1)) {
            return true;
        }
        if ((x < -3) || (x > 3) || (y < -3) || (y > 3)) {
            return false;
        }
        if ((dirMon == NORTH) && (y >= 0)) {
            return false;
        } else if ((dirMon == EAST) && (x <= 0)) {
            return false;
        } else if ((dirMon == SOUTH) && (y <= 0)) {
            return false;
        } else if ((dirMon == WEST) && (x >= 0)) {
            return false;
        }
        return true;
    }

    /**
     * Converts a 64 by 64 ARGB tile into palette indices in gfx[slot], adding new colours to the
     * shared color[0] palette. Alpha is removed in pixel itself. Palette matches are found by
     * linear search.
     */
    public void setColor(int slot, int[] pixel) {
        //color[0][0]=back color
        boolean found;
        for (short a = 0; a < BLOCK_SIZE * BLOCK_SIZE; a++) {
            pixel[a] = pixel[a] & 0x00FFFFFF;
            found = false;
            for (short c = 0; c < colorCount; c++) {
                if (color[0][c] == pixel[a]) {
                    gfx[slot][a] = (byte) c;
                    found = true;
                    break;
                }
            }
            if (!found) {
                color[0][colorCount] = pixel[a];
                gfx[slot][a] = (byte) colorCount;
                colorCount++;
            }
            // The throw happens as soon as the count reaches MAX_COLORS, so all slots together may
            // use at most 63 distinct colours.
            if (colorCount >= MAX_COLORS) {
                throw new IllegalArgumentException("EC0x02");
            }
        }
    }

    /**
     * Cuts the 64 by 64 tile starting at row y of img, transposes it so each texture column
     * becomes 64 consecutive pixels, and hands it to setColor. pixel needs room for 4096 values.
     */
    public void convertImage(int slot, Image img, int pixel[], int y) {
        // Both scratch images are mutable, because drawRegion needs a Graphics to draw into.
        Image bufferImg = Image.createImage(BLOCK_SIZE, BLOCK_SIZE);
        Graphics gB = bufferImg.getGraphics();
        gB.setClip(0, 0, BLOCK_SIZE, BLOCK_SIZE);
        Image img2 = Image.createImage(BLOCK_SIZE, BLOCK_SIZE);
        img2.getGraphics().drawRegion(img, 0, y, BLOCK_SIZE, BLOCK_SIZE, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
        // TRANS_MIRROR_ROT270 transposes the tile so that pixel (x, y) lands at (y, x). After
        // getRGB each texture column is 64 consecutive entries, which is why drawing uses column
        // << 6 plus a row.
        gB.drawRegion(img2, 0, 0, BLOCK_SIZE, BLOCK_SIZE, Sprite.TRANS_MIRROR_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
        img2 = null;
        img = null;
        bufferImg.getRGB(pixel, 0, BLOCK_SIZE, 0, 0, BLOCK_SIZE, BLOCK_SIZE);
        // The first tile loaded into slot 0 reserves palette entry 0 for the colour of its last
        // pixel. Entry 0 is what object drawing and doPadA skip as transparent.
        if (slot == 0 && colorCount == 0) {
            color[0][0] = pixel[pixel.length - 1] & 0x00FFFFFF;
            colorCount++;
        }
        setColor(slot, pixel);
    }

    /**
     * Fills palettes 1 to 15 with darker copies of color[0]. It must run after the last
     * convertImage, since colours added later get no darker versions.
     */
    public void setColorDepth() {
        //COLOR_DEPTH
        for (short b = 1; b < COLOR_DEPTH; b++) {
            for (short c = 0; c < MAX_COLORS; c++) {
                // Palette 16 - b gets (b + 1) / 16 of each channel, so palette 1 equals color[0]
                // and palette 15 keeps 2 / 16. Red 0xFF becomes 0x1F in palette 15.
                color[COLOR_DEPTH - b][c] = (color[0][c] & 0x00FF0000) * (b + 1) >> 4 & 0x00FF0000;
                color[COLOR_DEPTH - b][c] += (color[0][c] & 0x0000FF00) * (b + 1) >> 4 & 0x0000FF00;
                color[COLOR_DEPTH - b][c] += (color[0][c] & 0x000000FF) * (b + 1) >> 4 & 0x000000FF;
            }
        }
    }

    /**
     * Draws wall column x from startEndZ: every pixel is drawn, scaled through pixelYData, lit by
     * the palette for its light band. Rows above the screen are skipped by starting further into
     * the texture, and rows below it are cut.
     */
    public void doRayCast(int blockType, int x) {
        // The scale row is chosen from the unclipped height, so clipping does not stretch the
        // texture.
        int iMath = ((startEndZ[x][1] - startEndZ[x][0]) - 1);
        int texture = (startEndZ[x][2] << BLOCK_SHIFT);
        int yVar = 0;
        // Band 4 (depth 64) uses palette 3, fourteen sixteenths bright. Band 16 (depth 256) uses
        // palette 15.
        int palette = startEndZ[x][4] > 0 ? startEndZ[x][4] - 1 : 0;
        int pos;
        // The column top is clamped in startEndZ itself, so later reads of this column see the
        // clipped value.
        if (startEndZ[x][0] < 0) {
            yVar = 0 - startEndZ[x][0];
            pos = x;
            startEndZ[x][0] = 0;
        } else {
            pos = startEndZ[x][0] * xSize + x;
        }
        if (startEndZ[x][1] > ySize) {
            startEndZ[x][1] = (short) ySize;
        }
        int prevDest = pos - xSize;
        byte[] pixelYData0 = pixelYData[iMath];
        int theColor;
        for (int y = startEndZ[x][0]; y < startEndZ[x][1]; y++) {
            prevDest = prevDest + xSize;
            theColor = pixelYData0[yVar++];
            theColor = this.gfx[blockType][texture + theColor];
            view[prevDest] = color[palette][theColor];
        }
    }

    /**
     * Draws part of column x for an object. Scaling still uses the full startEndZ height, texture
     * rows start heightMod1 further down, the span runs from y0 to heightMod1 + 1 rows before y1,
     * and palette index 0 is left undrawn.
     */
    public void doRayCast(int blockType, int x, int heightMod1, int y0, int y1) {
        int iMath = ((startEndZ[x][1] - startEndZ[x][0]) - 1);
        int texture = (startEndZ[x][2] << BLOCK_SHIFT);
        int yVar = 0;
        int palette = startEndZ[x][4] > 0 ? startEndZ[x][4] - 1 : 0;
        int pos;
        if (y0 < 0) {
            yVar = 0 - y0;
            pos = x;
            startEndZ[x][0] = 0;
            y0 = 0;
        } else {
            pos = y0 * xSize + x;
        }
        int prevDest = pos - xSize;
        // Starting heightMod1 rows into the texture while keeping y0 fixed shifts the image up by
        // heightMod1 pixels; doors use this to slide open.
        int yVar0 = yVar + heightMod1;
        // Ending heightMod1 + 1 rows early stops the shifted image from running past the texture's
        // last row.
        int iEnd1 = (y1 - (heightMod1 + 1));
        if (iEnd1 > ySize) {
            iEnd1 = ySize;
        }
        byte[] pixelYData0 = pixelYData[iMath];
        int theColor;
        byte c;
        for (int y = y0; y < iEnd1; y++) {
            prevDest = prevDest + xSize;
            theColor = pixelYData0[yVar0++];
            c = this.gfx[blockType][texture + theColor];
            //skip transparent pixels
            if (c > 0) {
                view[prevDest] = color[palette][c];
            }
        }
    }

    /**
     * Returns low when the bounds are equal. Otherwise it returns low plus the random value's
     * remainder by (high - low), so (0, 100) gives 0 to 99.
     */
    public static int getRandomInt(int low, int high) {
        if (low == high) {
            return low;
        }
        return (low + (Math.abs(rnd.nextInt()) % (high - low)));
    }
}
