/*
 * Runs a tile-based side-scrolling action game on a MIDP canvas: bytes from DataStore become a
 * tile map, a gradient backdrop and an entity table, which a dedicated thread updates and repaints
 * roughly ten times a second. run() calls initLevel, then loops: it latches keys from keyPressed,
 * checks for the end of the level and calls tick, which moves entities, shots, rain and camera and
 * then paints synchronously. entities and shots are tables indexed [attribute][slot] and are
 * shared by every update, collision and draw method; slot 0 is the entity the keys move. Maps are
 * indexed [column][row]. initLevel must fill levelData, the maps and the images before the world
 * is drawn.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Fields are package-private and are shared by the game-loop thread, the key callbacks and paint.
 * The static ones, such as texts, player and the damage and mode flags, keep their values across
 * instances.
 */
public class GameScreen extends BaseCanvas implements Runnable {
    int screenHeight;
    int menuKey;
    int screenWidth;
    /**
     * Text rows parsed in run(). Row 2 supplies the pause-menu labels, and its last entry replaces
     * item 1 while sound is off. Row 3 holds the end-of-level captions: index 0 for a loss, 1 for
     * a win and 2 for a win that completes the game.
     */
    static String[][] texts;
    Image arrowImage;
    int bottomBlue;
    int topBlue;
    boolean doubleBuffered;
    boolean skipDiagonalOutline;
    boolean menuHatch;
    int lifeCount;
    boolean fillBackground;
    boolean menuOutline;
    int dropSprite;
    /**
     * Per-tile metadata transposed by loadTileInfo into [field][tile]. Fields 0-1 are the unsigned
     * source x/y in the sheet, 2-3 the width/height (0 means no image) and 4-5 the x/y draw
     * offsets used by drawTile and drawSprite.
     */
    byte[][] tileInfo;
    boolean running;
    int tileScanRate;
    int menuItemCount;
    int randomCounter;
    int menuSelection;
    boolean menuOpen;
    boolean menuRedraw;
    /**
     * Same six-field layout as tileInfo, but for character frames at
     * (type-1)*framesPerCharacter+state. The extra block after the last character supplies the
     * shadow frames and the per-state height term used by drawEntity.
     */
    byte[][] frameInfo;
    int menuWidth;
    int scanX;
    int scanY;
    Image decorImage;
    boolean slowBlink;
    int contactDamage;
    /**
     * Damage multiplier for entity 0: contact and shot damage against it are multiplied by
     * damageLevel + 1, so 0 leaves damage unchanged and 2 triples it. checkLevelEnd resets it to 0
     * when the last level is won.
     */
    static byte damageLevel;
    long lastSlowBlink;
    /**
     * Extra steps that scrollCamera may take beyond the speed-based limit, so a 176-pixel-wide
     * screen allows 4 more scroll steps per tick.
     */
    int scrollExtraSteps;
    /**
     * While false, tick stops clamping cameraY at maxCameraY so the view can follow entity 0 below
     * the map. updateFall clears it, and initLevel and restartGame set it again.
     */
    boolean clampCamera;
    Image bannerMarker;
    int frameDelayMin;
    int frameDelayMid;
    int frameDelayMax;
    boolean stopped;
    boolean levelOver = false;
    boolean bannerDone = false;
    boolean showArrow = false;
    int stepCount;
    boolean firstFlash;
    int bannerWidth;
    int bannerY;
    Image headerImage;
    int fillBlue;
    int fillGreen;
    int fillRed;
    int lastProgressX;
    boolean gameCompleted;
    int viewHeight;
    boolean playing;
    int bottomGreen;
    static boolean flyMode;
    static boolean invincible;
    static boolean debugMode;
    int topGreen;
    byte heavyType;
    byte[] headerData;
    /**
     * keyOnce, keyRepeat, currentKey, keyProcessed and releasePending form a key latch. keyPressed
     * stores the key and marks it as once-only or repeating, and the run loop calls
     * processKeyInput while currentKey is nonzero. A release that arrives before processing is
     * deferred, so a quick tap still acts once.
     */
    boolean keyOnce;
    boolean keyRepeat;
    int currentKey;
    /**
     * Divides the camera position for the backdrop layer. initLevel chooses it so that the map
     * height maps onto the gradient height, and it is at least 1.
     */
    int parallaxDivisor;
    int dyingState;
    byte[] kills;
    int framesPerCharacter;
    int characterCount;
    /**
     * characterImages holds each unmirrored frame at (type-1)*15+state and its mirrored copy this
     * many slots later (75 with five characters of 15 frames). frameInfo uses the same offset for
     * its extra block.
     */
    int mirroredFrameOffset;
    int frameSlotCount;
    int slopeSpeedPenalty;
    boolean keyProcessed;
    boolean releasePending;
    int entityEntryCount;
    static byte defaultLives;
    int objectEntryCount;
    int tileCount;
    byte objectCount;
    static int menuMusic;
    int progressStep;
    int progressTotal;
    int progressBlue;
    int progressGreen;
    int progressRed;
    int progressX;
    int progressY;
    int progressWidth;
    int progressHeight;
    int progressPos;
    int progressBaseY;
    int progressMode;
    int progressBarHeight;
    static int heapLow;
    byte flyerType;
    boolean attackToggle;
    static int levelCount;
    static int heapHigh;
    static boolean firstMenu;
    byte[] scratchBuffer;
    /**
     * Foreground map indexed [column][row]. It holds tile values offset by tileBase, and 0 means
     * empty. tileHeights runs parallel with the surface heights of slope tiles, and
     * backgroundTiles holds the single gradient column.
     */
    byte[][] tiles;
    byte[][] backgroundTiles;
    byte[][] tileHeights;
    /**
     * One level's block of 996 bytes. Bytes 0-1 are the map's last column and row, byte 2 selects
     * the tile sheet, and bytes 3-8 are the top and bottom gradient RGB. From byte 9 come
     * entityEntryCount (x, y, type) triples and then objectEntryCount (column, row, kind) triples.
     */
    byte[] levelData;
    /**
     * Entity table indexed [attribute][slot]. 0 is the type (positive is live, negative is
     * collectible, 0 is free), 1-2 are world x/y, 3 the jump-path cursor, 4 the facing (above 0 is
     * mirrored), 5 the animation state, 6-7 the x drift and fall speed, and 8-9 a position
     * snapshot. 10-11 are the size, 12 the health, 13-14 the step sizes, 15 the frame counter, 16
     * the death phase, 18 the frames on screen, and 19-22 the ground flag, tile column/row and
     * tile type.
     */
    int[][] entities;
    /**
     * Shot table indexed [attribute][slot]. 0 is the image index (0 means the slot is free), 1-2
     * the world position, 3-4 the velocity per tick, 5-6 the size, 7 the burst frame (0 while
     * flying), 8 the count of draws and 9 the damage.
     */
    int[][] shots;
    /**
     * Rain table indexed [attribute][particle]. 0 is the square size, and a negative value hides
     * the particle. 1-2 are the screen position inside the view, and 3-4 the drift added per drawn
     * frame.
     */
    int[][] particles;
    /**
     * Built lazily by advanceJump as (dx, dy, state) triples. Row 3 of an entity is its cursor
     * into this array.
     */
    int[] jumpPath;
    /**
     * Ammunition per weapon index. Index 0 is the default shot and never decreases, and weapons 1
     * and 2 are refilled to 20 by collectibles in checkCollisions.
     */
    byte[] ammo;
    static boolean menuMode;
    MenuScreen menu;
    /**
     * 3x3 tile templates read lazily by stampTiles. Callers set the field to null once they have
     * stamped all objects.
     */
    byte[] objectBlocks;
    int jumpPathLength;
    private Random random;
    int gradientTile;
    byte weapon;
    static String vendorTag;
    int rainDelta;
    static boolean firstRun = true;
    Image[] shadowImages;
    int particleIndex;
    int bannerHeight;
    int entityCount;
    Image[] tileImages;
    int blockWidth;
    int blockHeight;
    boolean wasOnGround;
    long lastAttackTime;
    long lastRainUpdate;
    static Player player;
    static int totalKills;
    int viewMargin;
    int rainIntensity;
    int shotCount;
    boolean quitting;
    int headerHeight;
    boolean showHeader;
    boolean updateFlag;
    int progressCellWidth;
    int bottomRed;
    boolean continuePlay;
    boolean worldDirty;
    boolean showProgress;
    boolean headerDirty;
    static boolean soundFlag;
    int topRed;
    Graphics bufferGraphics;
    int shotMargin;
    boolean saveEnabled;
    boolean freeCamera;
    Image bufferImage;
    /**
     * Distance between a tile image and its mirrored copy. Copies exist only from
     * firstMirroredTile up, so slots 126..175 mirror images 76..125, and drawSprite falls back to
     * the plain image when a slot is empty.
     */
    int mirroredTileOffset;
    /**
     * Image indexes needed by the current map. It is built by markUsedTiles, consulted by
     * loadTileImages and then released by initLevel.
     */
    boolean[] usedTiles;
    static int soundEvent;
    int entityTopMargin;
    int firstMirroredTile;
    boolean scrollLock;
    int bgTileHeight;
    int bgHalfHeight;
    int bgTileWidth;
    int bgHalfWidth;
    int tileHeight;
    int halfTileHeight;
    /**
     * Offset between map tile values and image indexes: with 32, map value 43 selects image 11,
     * and map value 103 selects gradient image 71.
     */
    int tileBase;
    int tileWidth;
    int halfTileWidth;
    boolean createBuffer;
    long lastHitTime;
    static boolean vibrateFlag;
    boolean frameDirty;
    Thread thread;
    long bannerDoneTime;
    boolean flicker;
    boolean[] usedCharacters;
    Image[] characterImages;
    boolean pauseFlag;
    long nextCheckTime;
    int wind;
    int scaleFactor;
    int attackState;
    int stepSize;
    boolean blink;
    int weaponCount;
    boolean won = false;
    long lastBlinkToggle;
    int scrollStep;
    int bgColumns;
    int bgFullColumns;
    int columns;
    int fullColumns;
    int mapMaxX;
    int bgMaxX;
    int mapWidth;
    /**
     * World pixel at the left edge of the view. tick clamps it to 0..maxCameraX, and bgCameraX is
     * this value divided by parallaxDivisor.
     */
    int cameraX;
    int bgCameraX;
    int maxCameraX;
    int prevCameraX;
    int bgRows;
    int bgFullRows;
    int viewTop;
    int rows;
    int fullRows;
    int mapMaxY;
    int bgMaxY;
    int mapHeight;
    int headerY;
    int cameraY;
    int bgCameraY;
    int maxCameraY;
    int gradientTileCount;
    int prevCameraY;
    boolean gradientBackground;
    boolean hitCooldown;
    static int dataSize;
    static int recordBytes;
    static String saveFileName;
    static byte defaultSaveVersion;
    static int levelIndex;
    static int packedValue;
    static boolean soundEnabled;
    static boolean hintFlag;

    static {
        dataSize = 1024;
        recordBytes = 1536;
        saveFileName = "savegame";
        defaultSaveVersion = 1;
        heapHigh = 2048;
        heapLow = 1536;
        vendorTag = "TXC";
        defaultLives = 3;
        menuMusic = 12;
        flyMode = false;
        invincible = false;
        debugMode = false;
        damageLevel = 0;
        totalKills = 0;
        levelCount = 9;
        firstMenu = true;
        menuMode = false;
        soundEvent = -1;
    }

    /**
     * Sets the default geometry and tuning values. initLevel recomputes the per-level sizes such
     * as columns, rows, mapMaxX and the camera limits. The thread is only created here; showScreen
     * starts it. A 176-pixel-wide screen with 16-pixel tiles gives fullColumns 11 and columns 12,
     * so a partly visible column is also drawn.
     */
    public GameScreen() {
        gameCompleted = false;
        frameDelayMax = 250;
        frameDelayMid = 180;
        frameDelayMin = 10;
        tileBase = 32;
        gradientTileCount = 5;
        stopped = false;
        mapMaxX = 10;
        mapMaxY = 10;
        mapWidth = 0;
        mapHeight = 0;
        bgMaxX = mapMaxX;
        bgMaxY = mapMaxY;
        menuOpen = false;
        menuOutline = false;
        skipDiagonalOutline = true;
        menuHatch = true;
        freeCamera = false;
        showHeader = false;
        headerDirty = true;
        headerY = 0;
        viewTop = 0;
        updateFlag = true;
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewHeight = screenHeight;
        headerHeight = 20;
        tileWidth = 16;
        tileHeight = 16;
        halfTileWidth = tileWidth / 2;
        halfTileHeight = tileHeight / 2;
        fullColumns = screenWidth / tileWidth;
        fullRows = viewHeight / tileHeight;
        columns = fullColumns + 1;
        rows = fullRows + 1;
        cameraX = 0;
        cameraY = 0;
        bgCameraX = cameraX;
        bgCameraY = cameraY;
        maxCameraX = mapWidth;
        maxCameraY = mapHeight;
        scrollLock = false;
        bgTileWidth = 20;
        bgTileHeight = 40;
        bgHalfWidth = bgTileWidth / 2;
        bgHalfHeight = bgTileHeight / 2;
        bgFullColumns = screenWidth / bgTileWidth;
        bgFullRows = viewHeight / bgTileHeight;
        bgColumns = bgFullColumns + 1;
        bgRows = bgFullRows + 1;
        gradientBackground = true;
        fillBackground = false;
        fillRed = 0;
        fillGreen = 100;
        fillBlue = 255;
        flyerType = 2;
        heavyType = 5;
        weapon = 0;
        weaponCount = 3;
        // Sized one larger than weaponCount, so slot weaponCount exists but the save and reset
        // loops, which stop below weaponCount, never touch it.
        ammo = new byte[weaponCount + 1];
        entityCount = 30;
        // One column more than entityCount. Most loops stop at entityCount, while
        // drawLevelEndBanner walks the full entities[0].length.
        entities = new int[23][entityCount + 1];
        shotCount = 19;
        shots = new int[10][shotCount + 1];
        random = new Random();
        progressCellWidth = 5;
        progressStep = 0;
        progressTotal = 100;
        lastProgressX = -1;
        characterCount = 5;
        framesPerCharacter = 15;
        mirroredFrameOffset = characterCount * framesPerCharacter;
        kills = new byte[characterCount];
        frameSlotCount = characterCount * framesPerCharacter;
        topRed = 0;
        topGreen = 255;
        topBlue = 0;
        bottomRed = 255;
        bottomGreen = 0;
        bottomBlue = 0;
        firstMirroredTile = 76;
        mirroredTileOffset = 50;
        gradientTile = 71;
        tileCount = 126;
        flicker = false;
        entityTopMargin = 2 * tileHeight;
        blink = false;
        lastBlinkToggle = 0L;
        slowBlink = false;
        lastSlowBlink = 0L;
        doubleBuffered = false;
        createBuffer = true;
        wind = 10;
        scaleFactor = 1;
        rainDelta = -15;
        menuSelection = 0;
        menuItemCount = 7;
        menuWidth = 0;
        menuRedraw = true;
        bannerDoneTime = 0L;
        bannerWidth = 0;
        bannerY = 0;
        bannerHeight = 0;
        lifeCount = 2;
        stepCount = 1;
        firstFlash = true;
        frameDirty = true;
        showProgress = false;
        worldDirty = false;
        clampCamera = true;
        nextCheckTime = 0L;
        soundFlag = true;
        vibrateFlag = true;
        playing = false;
        running = false;
        parallaxDivisor = 1;
        blockWidth = 3;
        blockHeight = 3;
        objectCount = 78;
        objectEntryCount = 200;
        entityEntryCount = 28;
        wasOnGround = false;
        attackState = 7;
        dyingState = 10;
        shotMargin = 2 * tileWidth;
        tileScanRate = 5;
        scanX = 0;
        scanY = 0;
        // Image index 102 of the falling drop. spawnDrips, endShot, checkTileHit and damageEntity
        // all compare shots[0] against it.
        dropSprite = 134 - tileBase;
        lastAttackTime = 0L;
        attackToggle = false;
        lastHitTime = 0L;
        hitCooldown = false;
        contactDamage = 17;
        stepSize = halfTileWidth;
        slopeSpeedPenalty = 0;
        viewMargin = tileWidth;
        scrollStep = 2;
        scrollExtraSteps = screenWidth / 2 / 20;
        menuKey = KEY_POUND;
        keyRepeat = false;
        keyOnce = false;
        currentKey = 0;
        keyProcessed = true;
        releasePending = false;
        pauseFlag = false;
        continuePlay = false;
        quitting = false;
        saveEnabled = true;
        randomCounter = 0;
        // The screen size is read again after MenuScreen.initFonts, and the copies in MenuScreen's
        // static fields let the menu lay itself out with the same dimensions.
        MenuScreen.initFonts();
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewHeight = screenHeight;
        MenuScreen.screenWidth = screenWidth;
        MenuScreen.screenHeight = screenHeight;
        thread = new Thread(this);
    }

    /**
     * One simulation and render step. When playing, the world update runs first; the camera is
     * then clamped and the backdrop camera derived, the frame is painted synchronously, the blink
     * timers advance, and only then do shots, jumps and animation frames advance.
     */
    private final void tick() {
        long startTime = System.currentTimeMillis();
        
        if (playing) {
            updateRain();
            updateEnemyAi();
            scrollCamera();
            keepPlayerInView();
            updateFalls();
            updateEntityStates();
            spawnDrips();
        }
        
        // The lower bound is applied before the upper one, so with a map narrower than the screen
        // maxCameraX is negative and cameraX ends at that negative value.
        if (cameraX < 0) cameraX = 0;
        
        if (cameraX > maxCameraX) cameraX = maxCameraX;
        
        if (cameraY < 0) cameraY = 0;
        
        if (clampCamera && (cameraY > maxCameraY)) cameraY = maxCameraY;
        
        // For example, with cameraY 300 and divisor 4 the backdrop is drawn as if the camera were
        // at 75, so it scrolls a quarter as fast.
        bgCameraX = cameraX / parallaxDivisor;
        bgCameraY = cameraY / parallaxDivisor;
        // serviceRepaints blocks until the pending paint has run, so the shot, jump and animation
        // updates below apply to the next frame rather than to one half drawn.
        repaint();
        serviceRepaints();
        toggleBlink();
        toggleSlowBlink();
        flicker = !flicker;
        if (playing) {
            advanceShotBursts();
            moveShots();
            advanceJumps();
            updateAnimationFrames();
        }
        long elapsed = System.currentTimeMillis() - startTime;
        // Pads each tick to 99 ms: work that took 30 ms is followed by a 69 ms sleep, and a tick
        // that took 99 ms or more does not sleep.
        long MAX_FRAME = 99;
        if (elapsed < MAX_FRAME) {
            try {
                Thread.sleep(MAX_FRAME - elapsed);
            } catch (Exception e) {}
        }
    }
    /**
     * Maps a signed byte onto 0..255, for example -1 to 255 and 100 to itself.
     */
    static final int unsignedByte(byte b) {
        return (b < 0) ? (256 + b) : b;}
    /**
     * Each call advances randomCounter and feeds it, with a second argument of 1, into
     * computeRandomByte, so the sequence repeats for the same slot and counter.
     */
    final byte nextRandomByte() {
        randomCounter++;
        return computeRandomByte(randomCounter, 1);
    }
    // Scans a few visible tiles per frame and lets drip tiles (43) spawn falling drops.
    private final void spawnDrips() {
        // The scan window is the visible tile rectangle plus one tile right and below, matching
        // the columns and rows that drawLayer covers.
        int left = cameraX / tileWidth;
        int top = cameraY / tileHeight;
        int right = left + columns;
        int bottom = top + rows;
        byte tile = 0;
        for (int q = 0; q < tileScanRate; q++) {
            tile = 0;
            try {
                // The cursor can point outside the map near its edges, and the catch then leaves
                // tile at 0 so nothing spawns there.
                tile = tiles[scanX][scanY];
            } catch (Exception e) {
            }
            if (tile == 43) {
                // Frame 0 makes the drop start in flight. It falls one tileHeight per tick from
                // the tile's centre and carries 30 damage.
                spawnShot(dropSprite, 0, (scanX * tileWidth) + halfTileWidth,
                        (scanY * tileHeight) + halfTileHeight, 30, 0, tileHeight);
            }
            // scanX and scanY persist between calls, so the whole window is covered over several
            // ticks. If the camera moved, the range checks snap the cursor back into the new
            // window.
            scanX++;
            if (scanX > right | scanX < left) {
                scanX = left;
                ++scanY;
            }
            if (scanY > bottom | scanY < top) {
                scanY = top;
            }
        }
    }
    /**
     * Pulls the camera a few scrollStep pixels per tick towards a framing point for entity 0
     * instead of jumping there, which gives smooth scrolling.
     */
    private final void scrollCamera() {
        int tolerance = scrollStep + 1;
        int targetX = screenWidth / 4;
        // With a 176-pixel-wide screen, the target is 44 pixels from the left when facing right,
        // or 176-44-16 = 116 when row 4 is positive, leaving more room ahead of the entity.
        if (entities[4][0] > 0) {
            targetX = screenWidth - targetX - tileWidth;
        }
        int x = entities[1][0] - cameraX;
        int cnt = 0;
        // The number of steps grows with the entity's step size: a step size of 5 allows 5/2+1 = 3
        // steps plus scrollExtraSteps. The loop stops early once the entity is within scrollStep+1
        // pixels of the target.
        for (int maxSteps = entities[13][0] / scrollStep + 1;
                Math.abs(x - targetX) > tolerance & cnt < maxSteps + scrollExtraSteps;
                cnt++, x = entities[1][0] - cameraX) {
            if (x < targetX) {
                moveCameraLeft();
            } else {
                moveCameraRight();
            }
        }
        // The default keeps the entity a quarter of the view above the bottom. Holding key 8 moves
        // the target to a quarter from the top, so the view looks downward. Vertical correction is
        // limited to 2 steps per tick.
        int targetY = viewHeight - (viewHeight / 4) - tileHeight;
        if (currentKey == KEY_NUM8) {
            targetY = viewHeight / 4;
        }
        int y = entities[2][0] - cameraY;
        cnt = 0;
        for (int maxSteps = 2;
                Math.abs(y - targetY) > tolerance & cnt < maxSteps;
                cnt++, y = entities[2][0] - cameraY) {
            if (y < targetY) {
                moveCameraUp();
            } else {
                moveCameraDown();
            }
        }
    }
    /**
     * Draws the pause menu centred in the view: an optional hatch over the frozen world, a panel,
     * the labels with an optional outline, and a dark bar behind the selected row.
     */
    private final void drawMenu(Graphics g) {
        int length = texts[2].length;
        // The panel width is measured once from the widest texts[2] label and cached in menuWidth,
        // which nothing in this class resets.
        if (menuWidth <= 0) {
            for (int i = 0; i < length; i++) {
                int width = MenuScreen.defaultFontMetrics.measureString(texts[2][i]);
                if (width > menuWidth) {
                    menuWidth = width;
                }
            }
        }
        int q = MenuScreen.defaultFontMetrics.getLineHeight() + 3;
        int mh = q * menuItemCount;
        int mw = menuWidth;
        int mx = (screenWidth - mw) / 2;
        // With a 12-pixel line the rows are 15 pixels apart and 7 items need 105 pixels. If that
        // does not fit, the spacing drops by one pixel.
        if (mh >= viewHeight) {
            q = MenuScreen.defaultFontMetrics.getLineHeight() + 2;
            mh = q * menuItemCount;
        }
        int my = viewTop + ((viewHeight - mh) / 2);
        g.setFont(MenuScreen.font);
        g.setClip(0, viewTop, screenWidth, viewHeight);
        int origCol = g.getColor();
        // menuRedraw is raised by drawWorld and cleared at the end here, so the hatch and outline
        // are drawn only over a freshly painted world frame, not again on every repaint.
        if (menuRedraw & menuHatch) {
            g.setColor(0);
            int md = screenWidth;
            if (md < screenHeight) {
                md = screenHeight;
            }
            for (int x = 0; x < screenWidth; x += 2) {
                g.drawLine(x, 0, x + md, md);
            }
            for (int y = 0; y < screenHeight; y += 2) {
                g.drawLine(0, y, md, y + md);
            }
        }
        final int d = 7;
        g.setColor(0, 93, 175);
        g.fillRect(mx - d, my - d, mw + d + d, mh + d + d);
        g.setColor(0);
        g.drawRect(mx - d, my - d, mw + d + d - 1, mh + d + d - 1);
        if (arrowImage != null) {
            g.drawImage(arrowImage, screenWidth - (arrowImage.getWidth() >> 1),
                    viewTop + viewHeight - arrowImage.getHeight(), Graphics.TOP
                    | Graphics.LEFT);
        }
        for (int i = 0; i < menuItemCount; i++) {
            int menu_index = i;
            String str = "";
            // Item 1 shows the last label of texts[2] instead of its own while DataStore.soundOn
            // is false, so the sound toggle shows its current state.
            if (i == 1 & !DataStore.soundOn) {
                menu_index = length - 1;
            }
            g.setColor(0);
            str = texts[2][menu_index] + str;
            if (menuRedraw & menuOutline) {
                for (int x = -1; x <= 1; x++) {
                    for (int y = -1; y <= 1; y++) {
                        // The skipped offsets are (0,0) and, when skipDiagonalOutline is set, the
                        // four diagonals, leaving 4 copies; otherwise 8 copies surround the label.
                        if ((skipDiagonalOutline & x != 0 & y != 0) | (x == 0 & y == 0)) {
                            continue;
                        }
                        MenuScreen.defaultFontMetrics.drawString(g,
                                str,
                                mx + x, my + y,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (i == menuSelection) {
                g.setColor(0, 34, 69);
                g.fillRect(mx - d + 1, my - 1,
                        mw + d + d - 2, q - 1);
            }
            g.setColor(0x00ffffff);
            MenuScreen.defaultFontMetrics.drawString(g, str,
                    mx, my,
                    Graphics.TOP | Graphics.LEFT);
            my += q;
        }
        g.setColor(origCol);
        menuRedraw = false;
    }
    /**
     * Reads tileCount+2 records of 6 bytes each (128 records with 126 tiles), stored record by
     * record, and transposes them into tileInfo[field][tile]. It does nothing once loaded.
     */
    private final void loadTileInfo() {
        if (tileInfo != null) {
            return;
        }
        int rowCount = tileCount + 2;
        byte[] d = DataStore.instance.readResource("cc", rowCount * 6);
        // Two columns beyond the records read are allocated and stay zero.
        tileInfo = new byte[6][rowCount + 2];
        int cnt = 0;
        for (int x = 0; x < rowCount; x++) {
            for (int y = 0; y < 6; y++) {
                tileInfo[y][x] = d[cnt];
                cnt++;
            }
        }
    }
    /**
     * Loads (characterCount+1)*framesPerCharacter = 90 six-byte frame records. The last 15
     * describe the shadow frames that loadShadowImages cuts and the height term drawEntity adds.
     */
    private final void loadFrameInfo() {
        if (frameInfo != null) {
            return;
        }
        int rowCount = (characterCount + 1) * framesPerCharacter;
        frameInfo = new byte[6][rowCount];
        byte[] d = DataStore.instance.readResource("cu", rowCount * 6);
        int cnt = 0;
        for (int x = 0; x < rowCount; x++) {
            for (int y = 0; y < 6; y++) {
                frameInfo[y][x] = d[cnt];
                cnt++;
            }
        }
    }
    /**
     * progressTotal is the number of advanceProgress calls about to happen: 126 for the tiles plus
     * 75 for the character frames when both image sets must be loaded, 201 in all.
     */
    private final void resetProgressBar() {
        lastProgressX = -1;
        progressStep = 0;
        progressTotal = 0;
        if (tileImages == null) {
            progressTotal += tileCount;
        }
        if (characterImages == null) {
            progressTotal += (characterCount * framesPerCharacter);
        }
    }
    /**
     * Cuts one shadow per animation state from the frames of the extra frameInfo block, with
     * mirrored copies 15 slots later, matching drawEntity's sit + ih lookup. If the sheet fails to
     * load, createImage throws and the slot stays null.
     */
    private final void loadShadowImages() {
        Image bigImage = null;
        try {
            bigImage = Image.createImage("/ng.png");
        } catch (Exception e) {
        }
        shadowImages = new Image[framesPerCharacter * 2];
        for (int x = 0; x < framesPerCharacter; x++) {
            int q = (x + (characterCount * framesPerCharacter));
            try {
                int src_x = unsignedByte(frameInfo[0][q]);
                int src_y = unsignedByte(frameInfo[1][q]);
                byte src_w = frameInfo[2][q];
                byte src_h = frameInfo[3][q];
                if (src_w > 0 & src_h > 0) {
                    shadowImages[x] = Image.createImage(bigImage, src_x,
                            src_y,
                            src_w, src_h,
                            Sprite.TRANS_NONE);
                    shadowImages[x + framesPerCharacter] = Image.createImage(bigImage, src_x,
                            src_y,
                            src_w, src_h,
                            Sprite.TRANS_MIRROR);
                } else {
                    shadowImages[x] = null;
                }
            } catch (Exception e) {
                shadowImages[x] = null;
            }
        }
        bigImage = null;
    }
    /**
     * Cuts every tile image from the level's sheet, chosen by levelData[2]. From index
     * gradientTile (71) on it switches to a second sheet. Each image advances the progress bar,
     * and tiles not in usedTiles are dropped to save memory.
     */
    private final void loadTileImages() {
        loadTileInfo();
        if (tileImages != null) {
            return;
        }
        int count = tileCount;
        int firstPowerup = gradientTile;
        Image sheet = null;
        tileImages = new Image[count + mirroredTileOffset];
        try {
            sheet = Image.createImage("/l" + levelData[2] + ".png");
        } catch (Exception e) {
        }
        for (int x = 0; x < count; x++) {
            try {
                int src_x = unsignedByte(tileInfo[0][x]);
                int src_y = unsignedByte(tileInfo[1][x]);
                byte src_w = tileInfo[2][x];
                byte src_h = tileInfo[3][x];
                // Slots 71..75 cut here are later replaced by buildGradientImages when the
                // gradient is on, or cleared to null when it is off.
                if (x == firstPowerup) {
                    sheet = null;
                    sheet = Image.createImage("/wp.png");
                }
                if (src_w > 0 & src_h > 0) {
                    tileImages[x] = Image.createImage(sheet, src_x,
                            src_y,
                            src_w, src_h,
                            Sprite.TRANS_NONE);
                    // Only indexes 76 and above get a mirrored copy, at index + 50, for drawSprite
                    // to use when a shot or effect travels left.
                    if (x >= firstMirroredTile & mirroredTileOffset > 0) {
                        tileImages[x + mirroredTileOffset] = Image.createImage(sheet, src_x,
                                src_y,
                                src_w, src_h,
                                Sprite.TRANS_MIRROR);
                    }
                } else {
                    tileImages[x] = null;
                }
                if (usedTiles != null) {
                    if (!usedTiles[x]) {
                        tileImages[x] = null;
                    }
                }
                // Index 0 corresponds to map value tileBase and is always left without an image.
                if (x == 0) {
                    tileImages[x] = null;
                }
            } catch (Exception e) {
                tileImages[x] = null;
            }
            advanceProgress();
        }
        sheet = null;
    }
    /**
     * Marks which image indexes the current map needs: every value in the foreground and
     * background maps, plus the tiles that the code draws or spawns itself and every index from
     * gradientTile up.
     */
    private final void markUsedTiles() {
        int max = tileCount;
        usedTiles = new boolean[max];
        for (int x = 0; x <= mapMaxY; x++) {
            for (int y = 0; y <= mapMaxX; y++) {
                // Map values below tileBase give a negative index, and empty cells give -32. The
                // catch ignores these, so only real tile values are marked.
                int q = (tiles[y][x] - tileBase);
                try {
                    usedTiles[q] = true;
                } catch (Exception e) {
                }
            }
        }
        for (int x = 0; x <= bgMaxY; x++) {
            for (int y = 0; y <= bgMaxX; y++) {
                int q = (backgroundTiles[y][x] - tileBase);
                try {
                    usedTiles[q] = true;
                } catch (Exception e) {
                }
            }
        }
        // Values 87-90 are drawn by drawLayer around tile 84, 43 is the drip tile, and 47, 48, 98
        // and 99 are the values checkTileHit reacts to, so they stay loaded even if the map does
        // not contain them.
        for (int u = 87; u <= 90; u++) {
            usedTiles[u - tileBase] = true;
        }
        usedTiles[43 - tileBase] = true;
        usedTiles[47 - tileBase] = true;
        usedTiles[48 - tileBase] = true;
        usedTiles[98 - tileBase] = true;
        usedTiles[99 - tileBase] = true;
        for (int u = 0; u < (tileCount - gradientTile); u++) {
            usedTiles[u + gradientTile] = true;
        }
    }
    /**
     * Paints a vertical colour ramp across gradientTileCount images of bgTileWidth x bgTileHeight,
     * which initBackgroundTiles stacks as the backdrop column. It overwrites slots 71..75 of
     * tileImages, so it must run after loadTileImages.
     */
    private final void buildGradientImages() {
        if (!gradientBackground) {
            for (int x = 0; x < gradientTileCount; x++) {
                tileImages[x + gradientTile] = null;
            }
            return;
        }
        int mx = gradientTile;
        {
            Graphics mg = null;
            int mi = -1;
            int y = 0;
            int max = gradientTileCount * bgTileHeight;
            for (int x = 0; x < max; x++) {
                try {
                    int i = (x / bgTileHeight) + gradientTile;
                    if (i != mi) {
                        tileImages[i] = Image.createImage(bgTileWidth, bgTileHeight);
                        mg = tileImages[i].getGraphics();
                        y = 0;
                        mi = i;
                    }
                    mg.setColor(topRed + (((bottomRed - topRed) * x) / max),
                            topGreen + (((bottomGreen - topGreen) * x) / max),
                            topBlue + (((bottomBlue - topBlue) * x) / max));
                    mg.drawLine(0, y, bgTileWidth, y);
                } catch (Exception e) {
                }
                y++;
            }
        }
    }
    /**
     * Cuts charcount characters of 15 frames each from one sheet per character, plus mirrored
     * copies 75 slots later. It does nothing if images already exist, and loads frameInfo first
     * because the crops come from it.
     */
    private final void loadCharacterImages(int charcount) {
        loadFrameInfo();
        if (characterImages != null) {
            return;
        }
        int max = characterCount * framesPerCharacter;
        characterImages = new Image[max * 2];
        for (int u = 0; u < charcount; u++) {
            Image sheet = null;
            boolean load_next = true;
            // Characters not marked in usedCharacters do not load their sheet at all, which leaves
            // sheet null and every frame of that character null.
            if (usedCharacters != null) {
                if (!usedCharacters[u]) {
                    load_next = false;
                }
            }
            if (load_next) {
                try {
                    sheet = Image.createImage("/u" + u + ".png");
                } catch (Exception e) {
                }
            }
            for (int x = 0; x < framesPerCharacter; x++) {
                int q = (x + (u * framesPerCharacter));
                try {
                    int src_x = unsignedByte(frameInfo[0][q]);
                    int src_y = unsignedByte(frameInfo[1][q]);
                    byte src_w = frameInfo[2][q];
                    byte src_h = frameInfo[3][q];
                    if (src_w > 0 & src_h > 0 & sheet != null) {
                        characterImages[q] = Image.createImage(sheet, src_x,
                                src_y,
                                src_w, src_h,
                                Sprite.TRANS_NONE);
                        characterImages[q + max] = Image.createImage(sheet, src_x,
                                src_y,
                                src_w, src_h,
                                Sprite.TRANS_MIRROR);
                    } else {
                        characterImages[q] = null;
                    }
                    if (usedCharacters != null) {
                        if (!usedCharacters[u]) {
                            characterImages[q] = null;
                        }
                    }
                } catch (Exception e) {
                    characterImages[q] = null;
                }
                // Progress advances per frame only when several characters load, which matches the
                // count reserved by resetProgressBar for the full set.
                if (charcount > 1) {
                    advanceProgress();
                }
            }
        }
    }
    /**
     * Marks which character sheets the level's entity triples need. Starting at 9, the two
     * increments move i to the type byte of each triple (11, 14, 17, ...), and type t marks index
     * t-1. A type above characterCount throws, and the catch ends the scan.
     */
    private final void markUsedCharacters() {
        usedCharacters = new boolean[characterCount];
        int i = 9;
        try {
            for (int q = 0; q < entityEntryCount; q++) {
                i++;
                i++;
                byte x = levelData[i];
                i++;
                if (x > 0) {
                    usedCharacters[x - 1] = true;
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Puts a shot or effect into the first free slot (sprite 0). If all 19 slots are busy, nothing
     * is spawned. Its size is taken from the tileInfo entry of sprite+frame.
     */
    private final void spawnShot(int sprite, int frame, int x, int y, int damage, int dx, int dy) {
        for (int q = 0; q < shotCount; q++) {
            if (shots[0][q] > 0) {
                continue;
            }
            shots[0][q] = sprite;
            shots[1][q] = x;
            shots[2][q] = y;
            shots[3][q] = dx;
            shots[4][q] = dy;
            shots[5][q] = tileInfo[2][sprite + frame];
            shots[6][q] = tileInfo[3][sprite + frame];
            // A nonzero frame starts the shot as a stationary burst: moveShots skips it and
            // advanceShotBursts frees it after a few ticks. Frame 1 lasts three ticks (2, 3, 4).
            shots[7][q] = frame;
            shots[8][q] = 0;
            shots[9][q] = damage;
            break;
        }
    }
    /**
     * Flips slowBlink at most once per 555 ms. drawEntity uses it to bob entity 0 while idle.
     */
    private final void toggleSlowBlink() {
        long z = System.currentTimeMillis();
        if (z < (lastSlowBlink + 555)) {
            return;
        }
        lastSlowBlink = z;
        slowBlink = !slowBlink;
    }
    /**
     * Clears firstFlash on its first call and sets the view clip. It draws nothing itself.
     */
    private final void drawFlashOverlay(Graphics g) {
        if (firstFlash) {
            firstFlash = false;
        }
        g.setClip(0, viewTop, screenWidth, viewHeight);
    }
    /**
     * Animates the level-end banner. Two coloured bars grow 16 pixels per frame from opposite
     * edges, then thicken by one pixel per frame up to the text height, with the caption drawn
     * over them. When the game is completed, drifting sprites are animated behind the banner.
     */
    private final void drawLevelEndBanner(Graphics g) {
        int b = 0;
        g.setClip(0, viewTop, screenWidth, viewHeight);
        g.setColor(b);
        int q = MenuScreen.defaultFontMetrics.getLineHeight() + 5;
        try {
            // bannerMarker doubles as a first-call flag. On the first frame the screen is blacked
            // out unless the game is completed, and the now unused entity slots 1.. are reused as
            // floating decorations with random positions and velocities.
            if (bannerMarker == null) {
                bannerMarker = Image.createImage(1, 1);
                bannerY = (screenHeight >> 1) - (q >> 1);
                bannerWidth = 0;
                bannerHeight = 0;
                if (!gameCompleted) {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (!gameCompleted) {
                    worldDirty = false;
                }
                for (int u = 1; u < entities[0].length; u++) {
                    entities[0][u] = 0;
                    entities[1][u] = Math.abs(random.nextInt() % screenWidth);
                    entities[2][u] = Math.abs(random.nextInt() % viewHeight);
                    entities[13][u] = (random.nextInt() % halfTileWidth) >> 1;
                    entities[14][u] = 2 + Math.abs(random.nextInt() % halfTileHeight);
                }
            }
            // Shift binds more loosely than subtraction, so with the 1-pixel marker this is
            // (screenWidth-1)>>1, for example 87 on a 176-pixel-wide screen.
            int mx = screenWidth - bannerMarker.getWidth() >> 1;
            int my = bannerY;
            g.setColor(255, 0, 0);
            if (won) {
                g.setColor(0, 208, 242);
            }
            // The bars are red after a loss and light blue after a win.
            g.fillRect(0, my, bannerWidth, bannerHeight + 1);
            g.fillRect(screenWidth - bannerWidth, my + q - bannerHeight, bannerWidth, bannerHeight + 1);
            bannerWidth += 16;
            if (bannerWidth > screenWidth) {
                bannerWidth = screenWidth;
                bannerHeight++;
                if (bannerHeight > q) {
                    bannerHeight = q;
                    // bannerDoneTime is stamped only the first time the bars are full. The run
                    // loop shows the arrow 777 ms later, and drawWorld stops repainting the world
                    // from then on unless the game is completed.
                    if (!bannerDone) {
                        bannerDoneTime = System.currentTimeMillis();
                    }
                    bannerDone = true;
                    worldDirty = true;
                }
            }
            if (gameCompleted) {
                for (int y = 1; y < 20; y++) {
                    if (!((entities[13][y] == 0) & (entities[14][y] == 0))) {
                        try {
                            g.drawImage(tileImages[98],
                                    entities[1][y],
                                    entities[2][y] + viewTop,
                                    Graphics.HCENTER | Graphics.VCENTER);
                        } catch (Exception e) {
                        }
                        entities[1][y] += entities[13][y];
                        entities[2][y] += entities[14][y];
                        if (entities[2][y] < 0) {
                            entities[2][y] += viewHeight;
                        }
                        if (entities[2][y] > viewHeight) {
                            entities[2][y] -= viewHeight;
                        }
                        if (entities[1][y] < 0) {
                            entities[1][y] += screenWidth;
                        }
                        if (entities[1][y] > screenWidth) {
                            entities[1][y] -= screenWidth;
                        }
                    }
                }
            }
            // The caption index is 0 for a loss, 1 for a won level and 2 when the whole game is
            // completed.
            int k = 0;
            if (won) {
                ++k;
                if (gameCompleted) {
                    ++k;
                }
            }
            String s = texts[3][k];
            int width = MenuScreen.defaultFontMetrics.measureString(s);
            // The caption is centred on mx: a 60-pixel-wide caption on a 176-pixel-wide screen
            // starts at 87-32 = 55 and is drawn 2 pixels further right, at 57.
            int x = mx - (4 + width >> 1);
            g.setColor(b);
            g.setFont(MenuScreen.font);
            MenuScreen.defaultFontMetrics.drawString(g, s,
                    x + 2, bannerY + 3,
                    Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }
    /**
     * Shuts the game down. It sets stopped so paint and the run loop stop, clears
     * TickThread.active and spins until TickThread.running is false, stops the music, saves
     * settings if still enabled, and then drops every large array and image.
     */
    private final void releaseResources() {
        stopped = true;
        TickThread.active = false;
        while (TickThread.running) {
        }
        stopMusic();
        player = null;
        running = false;
        if (saveEnabled) {
            saveSettings();
        }
        bannerMarker = null;
        scratchBuffer = null;
        headerData = null;
        usedTiles = null;
        usedCharacters = null;
        levelData = null;
        objectBlocks = null;
        entities = null;
        shots = null;
        tileImages = null;
        characterImages = null;
        shadowImages = null;
        kills = null;
        ammo = null;
        tileHeights = tiles = backgroundTiles = null;
        bufferImage = null;
        bufferGraphics = null;
        random = null;
    }
    /**
     * Leaves menu mode and drops the menu. characterImages is cleared, so the next initLevel
     * reloads the character frames.
     */
    final void closeMenu() {
        characterImages = null;
        menuMode = false;
        menu = null;
    }
    /**
     * Makes this canvas current and enters menu mode with saving suppressed, then starts the game
     * thread. Calling this twice makes Thread.start throw IllegalThreadStateException.
     */
    final void showScreen() {
        Display.getDisplay(MainMIDlet.instance).setCurrent(this);
        if (menuMode) {
            saveEnabled = false;
            enterMenuMode();
            saveEnabled = true;
        }
        running = true;
        thread.start();
    }
    public void hideNotify() {
        super.hideNotify();
    }
    /**
     * Inverse of unsignedByte for 0..255, for example 200 becomes -56.
     */
    static final byte toSignedByte(int i) {
        return (byte) (i > 127 ? i - 256 : i);
    }
    /**
     * Records a key press for the run loop. Arrows, fire and soft keys are first mapped onto
     * keypad digits, so handleGameKey only deals with digits, star and the menu key.
     */
    protected final void keyPressed(int key) {
        if (menuMode) {
            menu.onKeyPressed(key);
            return;
        }
        if (key == KEY_UP) {
            key = KEY_NUM2;
        }
        if (key == KEY_DOWN) {
            key = KEY_NUM8;
        }
        if (key == KEY_LEFT) {
            key = KEY_NUM4;
        }
        if (key == KEY_RIGHT) {
            key = KEY_NUM6;
        }
        if (key == KEY_SOFT_LEFT | key == KEY_FIRE) {
            key = KEY_NUM5;
        }
        if (key == KEY_SOFT_RIGHT) {
            key = menuKey;
        }
        // & binds tighter than |, so 5 counts as once-only only when not playing. Star, the menu
        // key and 0 are always once-only, and so is any key while the menu is open. Everything
        // else repeats for as long as it is held.
        if (key == KEY_NUM5 & !playing | key == KEY_STAR
                | key == menuKey
                | key == KEY_NUM0 | menuOpen) {
            keyOnce = true;
            keyRepeat = false;
        } else {
            keyRepeat = true;
            keyOnce = false;
        }
        keyProcessed = false;
        currentKey = key;
    }
    /**
     * If the press has not yet been handled, the release only sets releasePending, and
     * processKeyInput clears currentKey after acting on it once.
     */
    protected final void keyReleased(int key) {
        if (menuMode) {
            menu.onKeyReleased(key);
            return;
        }
        if (keyProcessed) {
            currentKey = 0;
        } else {
            releasePending = true;
        }
    }
    /**
     * Handles keys while the pause menu is open. 5 runs the selected item: resume, toggle sound,
     * save and resume, reload the saved game, start a new game, save and go to the main menu, or
     * save and quit. 2 and 8 move the selection with wrap-around.
     */
    private final void handleMenuKey() {
        playing = false;
        switch (currentKey) {
        case KEY_NUM5:
            saveEnabled = true;
            switch (menuSelection) {
            case 0:
                menuOpen = false;
                break;
            case 1:
                DataStore.soundOn = !DataStore.soundOn;
                if (!DataStore.soundOn) {
                    stopMusic();
                }
                break;
            case 2:
                // saveLevelState leaves saveEnabled false, so the enterMenuMode call under item 5
                // does not save a second time.
                saveLevelState();
                menuOpen = false;
                break;
            case 3:
                restartGame(false, false);
                menuOpen = false;
                break;
            case 4:
                DataStore.score = 0;
                saveSettings();
                restartGame(true, false);
                menuOpen = false;
                break;
            case 5:
                saveLevelState();
                quitting = false;
                continuePlay = false;
                enterMenuMode();
                return;
            case 6:
                saveLevelState();
                quitting = true;
                releaseResources();
                MainMIDlet.quit();
                return;
            default:
                break;
            }
            // Marks the world for repainting so the change shows once the menu closes. Items 5 and
            // 6 return before this point.
            worldDirty = true;
            break;
        case KEY_NUM2:
            --menuSelection;
            if (menuSelection < 0) {
                menuSelection = menuItemCount - 1;
            }
            break;
        case KEY_NUM8:
            ++menuSelection;
            if (menuSelection >= menuItemCount) {
                menuSelection = 0;
            }
            break;
        }
        if (!menuOpen) {
            headerDirty = true;
        }
    }
    /**
     * Interprets the latched key. It handles the level-end prompt, the free-camera and menu
     * toggles, menu navigation, and movement of entity 0 laid out on the 3x3 keypad.
     */
    private final void handleGameKey() {
        keyProcessed = true;
        boolean menuWas = menuOpen;
        // After the level ends only 5 or the menu key act, and only once the arrow is shown. A win
        // with continuePlay loads the next level, a win that completes the game opens menu panel
        // 1, and a loss reloads the saved game.
        if (levelOver) {
            if (showArrow) {
                if ((currentKey == KEY_NUM5 | currentKey == menuKey)) {
                    if (won) {
                        if (continuePlay) {
                            restartGame(false, true);
                        } else {
                            enterMenuMode();
                            if (gameCompleted) {
                                menu.panelIndex = 1;
                                menu.openPanel();
                            }
                        }
                    } else {
                        restartGame(false, false);
                    }
                }
            }
            return;
        }
        if (currentKey == KEY_STAR) {
            freeCamera = !freeCamera;
        }
        // In free-camera mode the menu key only leaves free-camera mode, so it takes a second
        // press to open the menu.
        if (currentKey == menuKey) {
            if (freeCamera) {
                freeCamera = false;
                return;
            }
            menuOpen = !menuOpen;
        }
        if (menuWas & !menuOpen) {
            headerDirty = true;
        }
        if (menuOpen) {
            handleMenuKey();
            return;
        }
        worldDirty = true;
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        boolean shoot = false;
        // Keypad layout: 1, 2 and 3 are up-left, up and up-right; 4 and 6 are left and right; 7, 8
        // and 9 are down-left, down and down-right; 5 shoots.
        switch (currentKey) {
        case KEY_NUM1:
            up = true;
            left = true;
            break;
        case KEY_NUM2:
            up = true;
            break;
        case KEY_NUM3:
            up = true;
            right = true;
            break;
        case KEY_NUM4:
            left = true;
            break;
        case KEY_NUM5:
            shoot = true;
            break;
        case KEY_NUM6:
            right = true;
            break;
        case KEY_NUM7:
            down = true;
            left = true;
            break;
        case KEY_NUM8:
            down = true;
            break;
        case KEY_NUM9:
            down = true;
            right = true;
            break;
        }
        // Free camera pans the view by half a tile per key. Otherwise entity 0 only responds while
        // its type and health are both positive.
        if (freeCamera) {
            if (left) {
                cameraX -= halfTileWidth;
            }
            if (right) {
                cameraX += halfTileWidth;
            }
            if (up) {
                cameraY -= halfTileHeight;
            }
            if (down) {
                cameraY += halfTileHeight;
            }
        } else if (entities[0][0] > 0 & entities[12][0] > 0) {
            if (left) {
                moveEntityLeft(0);
            }
            if (right) {
                moveEntityRight(0);
            }
            if (flyMode) {
                if (up) {
                    entities[2][0] -= entities[13][0];
                }
                if (down) {
                    entities[8][0] = -1;
                    entities[5][0] = 4;
                    entities[2][0] += entities[13][0];
                }
            } else {
                // A jump starts only while standing. advanceJump moves the path cursor to 3, and
                // advanceJumps continues it from there on later ticks.
                if (checkGround(0)) {
                    if (up) {
                        advanceJump(0);
                    }
                }
                if (down) {
                    // Setting the snapshot x to -1 makes updateEntityStates see movement, so the
                    // crouch state 4 is not reset to idle on the next tick.
                    entities[8][0] = -1;
                    entities[5][0] = 4;
                }
            }
            // Starts the attack sequence only if no attack or death state is running.
            // updateAnimationFrames then steps through it and fires the shot.
            if (shoot) {
                if (entities[5][0] < attackState) {
                    entities[8][0] = -1;
                    entities[5][0] = attackState;
                }
            }
        }
    }
    /**
     * Handles the latched key once, then finishes a release that arrived before it could be
     * handled.
     */
    private final void processKeyInput() {
        handleGameKey();
        if (releasePending) {
            currentKey = 0;
            releasePending = false;
        }
    }
    /**
     * A hard limit after scrollCamera's soft framing. It scrolls until entity 0 is at least
     * viewMargin pixels from either side and one tile from the top and bottom of the view, taking
     * at most a tile's worth of steps per axis each tick.
     */
    private final void keepPlayerInView() {
        int minX = viewMargin;
        int maxX = screenWidth - viewMargin;
        int x = entities[1][0] - cameraX;
        int xpw = x + tileWidth;
        int cnt = 0;
        for (int max = tileWidth;
                (x < minX | xpw > maxX)
                & cnt < max;) {
            if (x < minX) {
                moveCameraLeft();
            }
            if (xpw > maxX) {
                moveCameraRight();
            }
            x = entities[1][0] - cameraX;
            xpw = x + tileWidth;
            cnt++;
        }
        int minY = tileHeight;
        int maxY = viewHeight - tileHeight;
        int y = entities[2][0] - cameraY;
        int yph = y + tileHeight;
        cnt = 0;
        for (int max = tileHeight; (y < minY | yph > maxY) & cnt < max; ) {
            if (y < minY) {
                moveCameraUp();
            }
            if (yph > maxY) {
                moveCameraDown();
            }
            y = entities[2][0] - cameraY;
            yph = y + tileHeight;
            cnt++;
        }
    }
    // Advances the rain: shows or hides one particle per step and varies the intensity.
    private final void updateRain() {
        long z = System.currentTimeMillis();
        // Rain changes at most every 100 ms regardless of the frame rate. resetRain clears
        // lastRainUpdate to bypass this limit.
        if ((z - lastRainUpdate) < 100) {
            return;
        }
        lastRainUpdate = z;
        if (particles == null) {
            return;
        }
        if (particles[0].length <= 0) {
            return;
        }
        particleIndex++;
        // At the end of each pass over all particles, the wind gets a new value in -9..9 and the
        // intensity moves by rainDelta. At 0 or 100 it is clamped, and rainDelta reverses with
        // some probability.
        if (particleIndex >= particles[0].length) {
            particleIndex = 0;
            wind = random.nextInt() % 10;
            if (randomPercent() < 3 & rainDelta > 0 & rainIntensity > 50) {
                rainDelta = -rainDelta;
            }
            rainIntensity += rainDelta;
            boolean change_opacity = false;
            if (rainIntensity < 0) {
                rainIntensity = 0;
                change_opacity = true;
            }
            if (rainIntensity > 100) {
                rainIntensity = 100;
                change_opacity = true;
            }
            if (change_opacity) {
                if ((randomPercent() < 30) | (rainIntensity >= 100 & randomPercent() < 10)) {
                    rainDelta = -rainDelta;
                }
            }
        } else {
            // Each step decides one particle: it is shown (positive size) with a chance equal to
            // rainIntensity percent, so an intensity of 40 leaves about 40% of the drops visible.
            if (this.randomPercent() <= rainIntensity) {
                this.particles[0][particleIndex] = Math.abs(this.particles[0][particleIndex]);
            } else {
                this.particles[0][particleIndex] = -Math.abs(this.particles[0][particleIndex]);
            }
        }
    }
    /**
     * Starts a new rain state with random wind, direction and an intensity of 0..49. It then runs
     * updateRain once per particle so that each of them gets a visibility decision before the
     * first frame.
     */
    private final void resetRain() {
        if (particles == null | menuMode) {
            return;
        }
        particleIndex = -1;
        wind = random.nextInt() % 10;
        if (randomPercent() < 50) {
            rainDelta = -Math.abs(rainDelta);
        }
        rainIntensity = randomPercent() / 2;
        // Starting from index -1, n calls visit indexes 0..n-1 exactly, and the end-of-pass branch
        // does not run during the reset.
        for (int u = 0; u < particles[0].length; u++) {
            lastRainUpdate = 0;
            updateRain();
        }
    }
    final void idleCheck() {
        if (DataStore.suspended) {
            return;
        }
    }
    /**
     * Reads (menuMusic+3)*4 = 60 bytes once and keeps them until a level change clears headerData.
     */
    private final void loadHeaderData() {
        if (headerData == null) {
            headerData = DataStore.instance.readResource(
                    "hd", (menuMusic + 3) * 4);
        }
    }
    /**
     * Restores a saved level over the freshly loaded one. It returns true when no usable save
     * exists, so the caller places the start entities instead, and false after a restore.
     */
    final boolean loadSavedGame() {
        DataStore.load();
        byte[] saved_data = DataStore.saveBuffer;
        // A save is used only if it was written for the current slot (byte 9), is marked as valid
        // (byte 8), and this is not the first level load since start.
        if (saved_data[9] != DataStore.slot | saved_data[8] == 0
                | firstRun) {
            saved_data = null;
            return true;
        }
        clearGradientImages();
        int q = 10;
        byte hi, lo;
        // Rows 0-17 of every entity are stored from byte 10 as big-endian signed 16-bit pairs,
        // taking 30*18*2 = 1080 bytes. The camera follows at 1090, the kills at 1094, the weapon
        // at 1099 and the ammo at 1100-1102.
        for (int x = 0; x < entityCount; x++) {
            for (int y = 0; y < 18; y++) {
                hi = saved_data[q];
                q++;
                lo = saved_data[q];
                q++;
                entities[y][x] = toShort(hi, lo);
            }
        }
        hi = saved_data[q];
        q++;
        lo = saved_data[q];
        q++;
        cameraX = toShort(hi, lo);
        hi = saved_data[q];
        q++;
        lo = saved_data[q];
        q++;
        cameraY = toShort(hi, lo);
        for (int y = 0; y < characterCount; y++) {
            kills[y] = saved_data[q];
            q++;
        }
        weapon = saved_data[q];
        q++;
        for (int y = 0; y < weaponCount; y++) {
            ammo[y] = saved_data[q];
            q++;
        }
        // The rest of the buffer, from byte 1103, is the run-length-encoded tile snapshot written
        // by saveLevelState.
        byte[] v = new byte[saved_data.length - q + 2];
        for (int x = 0; x < v.length - 2; x++) {
            v[x] = saved_data[q];
            q++;
        }
        byte[] appended = DataStore.decodeRle(v);
        v = null;
        int cnt = 0;
        int b = 0;
        // The decoded tiles run row by row, left to right. Only positive values are written back,
        // so cells saved as 0 keep the tile the level itself provides.
        while (b <= mapMaxY) {
            int y = 0;
            while ((y <= mapMaxX) & cnt < appended.length) {
                byte value = appended[cnt];
                if (value > 0) {
                    try {
                        tiles[y][b] = value;
                        // A 98 or 99 directly above a restored cell is cleared. For row 0 the
                        // index -1 throws after the cell itself was written, and the catch skips
                        // only that clearing.
                        if (tiles[y][b - 1] == 98 | tiles[y][b - 1] == 99) {
                            tiles[y][b - 1] = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                cnt++;
                y++;
            }
            b++;
        }
        saved_data = null;
        appended = null;
        if (tileImages != null) {
            buildGradientImages();
        }
        return false;
    }
    /**
     * Loads the level of DataStore.slot. It resets the level flags, recomputes the view grid,
     * copies the level bytes, builds the maps and entities (from the save if there is one), then
     * loads and crops every image set, showing a progress bar.
     */
    private final void initLevel() {
        tileImages = null;
        characterImages = null;
        frameDirty = true;
        bannerMarker = null;
        particles = null;
        headerDirty = true;
        clampCamera = true;
        continuePlay = false;
        quitting = false;
        saveEnabled = true;
        bannerMarker = null;
        levelOver = false;
        bannerDone = false;
        showArrow = false;
        won = false;
        gameCompleted = false;
        headerImage = null;
        arrowImage = null;
        decorImage = null;
        worldDirty = false;
        if (!gradientBackground) {
            fillBackground = true;
        }
        // A partly visible tile counts as a column: 176/16 = 11 full columns fill the width
        // exactly, so columns stays 11, while 180 pixels would give 12.
        fullColumns = screenWidth / tileWidth;
        fullRows = viewHeight / tileHeight;
        columns = fullColumns;
        rows = fullRows;
        if ((fullColumns * tileWidth) < screenWidth) {
            columns = fullColumns + 1;
        }
        if (((fullRows * tileHeight) < viewHeight)) {
            rows = fullRows + 1;
        }
        bgFullColumns = screenWidth / bgTileWidth;
        bgFullRows = viewHeight / bgTileHeight;
        bgColumns = bgFullColumns;
        bgRows = bgFullRows;
        if ((bgFullColumns * bgTileWidth) < screenWidth) {
            bgColumns = bgFullColumns + 1;
        }
        if (((bgFullRows * bgTileHeight) < viewHeight)) {
            bgRows = bgFullRows + 1;
        }
        int levelSlots = levelCount + 1;
        int levelSize = 996;
        // What remains of the 996 bytes after the header and the entity triples: 996/3 - 28 - 1 -
        // 2 = 301 object triples, ending exactly at byte 93 + 903 = 996.
        objectEntryCount = levelSize / 3 - entityEntryCount - 1 - 2;
        byte[] v = null;
        // The resource holding every level is read again, with a 17 ms pause, as long as its first
        // byte is zero.
        for (byte firstByte = 0; firstByte == 0; firstByte = v[0]) {
            v = DataStore.instance.readResource(
                    "ll", levelSize * levelSlots);
            try {
                Thread.sleep(17);
            } catch (Exception e) {
            }
            if (v[0] > 0) {
                break;
            }
        }
        levelData = new byte[levelSize];
        // The levels are stored back to back, so slot 3 starts at byte 1992.
        int offset = levelSize * (DataStore.slot - 1);
        // Twelve columns by thirteen rows give 156/18 = 8 drip-scan tiles per tick, and the rate
        // never drops below 1.
        tileScanRate = (columns * rows) / 18;
        if (tileScanRate < 1) {
            tileScanRate = 1;
        }
        for (int q = 0; q < levelSize; q++) {
            levelData[q] = v[offset];
            offset++;
        }
        v = null;
        mapMaxX = unsignedByte(levelData[0]);
        mapMaxY = unsignedByte(levelData[1]);
        topRed = unsignedByte(levelData[3]);
        topGreen = unsignedByte(levelData[4]);
        topBlue = unsignedByte(levelData[5]);
        bottomRed = unsignedByte(levelData[6]);
        bottomGreen = unsignedByte(levelData[7]);
        bottomBlue = unsignedByte(levelData[8]);
        try {
            // The flat fill colour used without a gradient is the average of the two ends, for
            // example (0+255)/2 = 127.
            fillRed = (topRed + bottomRed) / 2;
            fillGreen = (topGreen + bottomGreen) / 2;
            fillBlue = (topBlue + bottomBlue) / 2;
        } catch (Exception e) {
        }
        bgMaxX = 0;
        bgMaxY = gradientTileCount - 1;
        mapWidth = (mapMaxX + 1) * tileWidth;
        mapHeight = (mapMaxY + 1) * tileHeight;
        int gradientHeight = gradientTileCount * bgTileHeight;
        // This is mapHeight divided by the gradient's 200 pixels, rounded up: a 640-pixel-high map
        // gives 3.2, so 4, and the backdrop scrolls a quarter as fast.
        parallaxDivisor = mapHeight / gradientHeight;
        if (parallaxDivisor * gradientHeight < mapHeight) {
            ++parallaxDivisor;
        }
        if (parallaxDivisor < 1) {
            parallaxDivisor = 1;
        }
        maxCameraX = mapWidth - screenWidth;
        maxCameraY = mapHeight - viewHeight;
        tileHeights = new byte[mapMaxX + 1][mapMaxY + 1];
        tiles = new byte[mapMaxX + 1][mapMaxY + 1];
        backgroundTiles = new byte[bgMaxX + 1][bgMaxY + 1];
        // Tiles must be stamped before the saved game can overlay them and before markUsedTiles
        // reads the map. The images come after that, and buildGradientImages last because it
        // writes into tileImages.
        resetProgressBar();
        initBackgroundTiles();
        loadLevelTiles();
        if (loadSavedGame()) {
            placeStartEntities();
        }
        cameraX = entities[1][0];
        cameraY = entities[2][0];
        objectBlocks = null;
        markUsedTiles();
        loadTileImages();
        usedTiles = null;
        markUsedCharacters();
        // loadCharacterImages also loads frameInfo, which loadShadowImages needs, so the two calls
        // must stay in this order.
        loadCharacterImages(characterCount);
        loadShadowImages();
        usedCharacters = null;
        buildGradientImages();
        if (showHeader) {
            if (headerImage == null) {
                try {
                    headerImage = Image.createImage("/f.png");
                } catch (Exception e) {
                }
            }
        }
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/ar.png");
            } catch (Exception e) {
            }
        }
        if (decorImage == null) {
            try {
                decorImage = Image.createImage("/d.png");
            } catch (Exception e) {
            }
        }
        nextCheckTime = System.currentTimeMillis() + 999;
        firstRun = false;
        worldDirty = true;
    }
    /**
     * Switches to the menu. It drops the level's images and rain to free memory, resets the view
     * to the full screen, saves settings unless suppressed, then creates the menu or reinitialises
     * the existing one and ticks it once.
     */
    private final void enterMenuMode() {
        menuOpen = false;

        firstMenu = false;
        tileImages = null;
        characterImages = null;
        arrowImage = null;
        decorImage = null;
        particles = null;
        wind = 0;
        viewTop = 0;
        viewHeight = screenHeight;
        if (saveEnabled) {
            saveSettings();
        }
        if (menu == null) {
            menu = new MenuScreen(this);
        } else {
            menu.initBuffers();
        }
        menuMode = true;
        menu.tick();
    }
    /**
     * Flips blink at most every 250 ms. drawEntity uses it to bob collectibles by 2 pixels.
     */
    private final void toggleBlink() {
        long z = System.currentTimeMillis();
        if (z < (lastBlinkToggle + 250)) {
            return;
        }
        lastBlinkToggle = z;
        blink = !blink;
    }
    /**
     * Cycles the walk animation 1, 2, 3, 1 (any other state restarts at 1). Attack and death
     * states (7 and above) are left unchanged.
     */
    private final void advanceWalkFrame(int index) {
        int i;
        switch (entities[5][index]) {
            case 1:
                i = 2;
                break;
            case 2:
                i = 3;
                break;
            default:
                i = 1;
                break;
        }
        if (entities[5][index] < attackState) {
            entities[5][index] = i;
        }
    }
    /**
     * Returns a non-jumping entity to idle state 0 when it stood still on the ground since the
     * last tick. Otherwise it records the current position as the snapshot for the next
     * comparison.
     */
    private final void updateEntityStates() {
        for (int k = 0; k < entityCount; k++) {
            if ((entities[0][k] > 0) & (entities[5][k] > 0)) {
                if (entities[5][k] < attackState) {
                    boolean falldown = false;
                    if (entities[3][k] <= 0
                            && (entities[1][k] == entities[8][k]
                            && entities[2][k] == entities[9][k])) {
                        if (checkGround(k)) {
                            falldown = true;
                        }
                        if (falldown) {
                            entities[5][k] = 0;
                        }
                    } else {
                        entities[8][k] = entities[1][k];
                        entities[9][k] = entities[2][k];
                    }
                }
            }
        }
    }
    /**
     * Moves the entity left by up to row 13 pixels, one pixel per step, probing stepSize pixels
     * ahead each time. It then records the facing, the drift for updateFall and the next walk
     * frame.
     */
    private final void moveEntityLeft(int index) {
        int steps = entities[13][index];
        for (int cnt = 0; cnt < steps; cnt++) {
            int step = this.stepSize;
            // On a slope (tile type 1000) the probe shrinks to 1 pixel and the step count is
            // reduced by slopeSpeedPenalty.
            if (entities[22][index] == 1000) {
                step = 1;
                steps = entities[13][index] - slopeSpeedPenalty;
            }
            if (tryStep(index, entities[1][index] - step,
                    entities[2][index],
                    -step)) {
                entities[1][index]--;
            }
        }
        entities[4][index] = 1;
        entities[6][index] = -steps;
        advanceWalkFrame(index);
    }
    /**
     * Mirror image of moveEntityLeft: facing 0 and a positive drift.
     */
    private final void moveEntityRight(int index) {
        int steps = entities[13][index];
        for (int cnt = 0; cnt < steps; cnt++) {
            int step = stepSize;
            if (entities[22][index] == 1000) {
                step = 1;
                steps = entities[13][index] - slopeSpeedPenalty;
            }
            if (tryStep(index, entities[1][index] + step,
                    entities[2][index], step)) {
                entities[1][index]++;
            }
        }
        entities[4][index] = 0;
        entities[6][index] = steps;
        advanceWalkFrame(index);
    }
    /**
     * Runs every live enemy within 277 pixels of entity 0 that is not attacking or dying. Walkers
     * patrol, flyers chase, and either starts an attack when entity 0 is in range.
     */
    private final void updateEnemyAi() {
        int px = entities[1][0];
        int py = entities[2][0];
        for (int r = 1; r < entityCount; r++) {
            if ((entities[0][r] > 0) & (entities[5][r] < attackState)) {
                if ((Math.abs(entities[1][r] - px) < 277)
                        & (Math.abs(entities[2][r] - py) < 277)) {
                    // Walkers move in the direction they face. Flyers close in horizontally and
                    // move vertically by row 14, rising while they are lower than three tiles
                    // above entity 0 and sinking otherwise.
                    if (entities[0][r] != flyerType) {
                        if (entities[4][r] > 0) {
                            moveEntityLeft(r);
                        } else {
                            moveEntityRight(r);
                        }
                    } else {
                        if (entities[1][r] > px) {
                            entities[1][r] -= entities[13][r];
                            advanceWalkFrame(r);
                        } else {
                            entities[1][r] += entities[13][r];
                            advanceWalkFrame(r);
                        }
                        int y = Math.abs(entities[14][r]);
                        if (entities[2][r] > py - tileHeight - tileHeight - tileHeight) {
                            y = -y;
                        }
                        entities[2][r] += y;
                    }
                    if ((entities[0][r] != flyerType)) {
                        // A walker that did not move since the snapshot and stands on the ground,
                        // for example because tryStep refused a ledge or wall, turns around.
                        if (entities[8][r] == entities[1][r]
                                & entities[9][r] == entities[2][r]) {
                            if (isOnGround(r)) {
                                entities[4][r]++;
                                if (entities[4][r] > 1) {
                                    entities[4][r] = 0;
                                }
                            }
                        }
                    }
                    // After the sign flip, x is positive when entity 0 is in front of the enemy.
                    // Walkers attack within a tile vertically and between half a tile and a screen
                    // width ahead; flyers attack within a tile horizontally when not far below.
                    // Type 4 never attacks.
                    if ((entities[0][0] > 0) & (entities[0][r] != 4)) {
                        int x = entities[1][r] - px;
                        int y = entities[2][r] - py;
                        if (entities[4][r] <= 0) {
                            x = -x;
                        }
                        if (entities[0][r] == flyerType) {
                            if ((Math.abs(x) < tileWidth) & (y < halfTileHeight)
                                    & (y >= -viewHeight)) {
                                startAttack(r);
                            }
                        } else if (((Math.abs(y) < tileHeight)
                                & (x > halfTileWidth) & (x <= screenWidth))) {
                            startAttack(r);
                        }
                    }
                }
            }
        }
        if (hitCooldown) {
            if (System.currentTimeMillis() < (lastHitTime + 1700)) {
                return;
            }
            hitCooldown = false;
        }
    }
    /**
     * Stamps the level's object triples (column, row, kind) starting at byte 9+28*3 = 93. A kind
     * above 0 stamps 3x3 block kind-1, and reading past levelData ends the loop through the catch.
     */
    private final void loadObjects() {
        int p = 9 + (entityEntryCount * 3);
        try {
            for (int i = 0; i < objectEntryCount; i++) {
                int q = unsignedByte(levelData[p]);
                ++p;
                int w = unsignedByte(levelData[p]);
                ++p;
                byte kind = levelData[p];
                ++p;
                if (kind > 0) {
                    stampTiles(kind - 1, q, w);
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Nulls the five gradient images while a save is written or loaded. The callers rebuild them
     * with buildGradientImages afterwards.
     */
    private final void clearGradientImages() {
        if (gradientBackground && tileImages != null) {
            for (int rg = 0; rg < gradientTileCount; rg++) {
                tileImages[rg + gradientTile] = null;
            }
            return;
        }
    }
    /**
     * Mixes the slot, rn and rr with a fixed constant and a folding loop into a value in 0..100,
     * which makes it deterministic for the same inputs.
     */
    final byte computeRandomByte(int rn, int rr) {
        int x = 0, y = 0;
        int ri = 1365;
        int r = (byte) (
                ((DataStore.slot ^ ri) * DataStore.slot)
                          + (((rn) ^ ri) * rr)
                          + (((rr) ^ ri) * rn));
        int rt = Math.abs(rn + rr);
        for (int i = 0; i <= rt; i++) {
            r ^= i ^ ri;
        }
        // The absolute value of a byte lies in 0..128. Values above 100 are spread as
        // 11*(x-100)/3, so 101 gives 3 and 128 gives 102, which the clamp cuts to 100.
        x = Math.abs((byte) r);
        if (x > 100) {
            x = 11 * (x - 100) / 3;
        }
        y = Math.abs(x);
        if (y > 100) {
            y = 100;
        }
        return (byte) y;
    }
    /**
     * Draws layers in fixed order, so later ones cover earlier ones. The loading screen appears
     * once after frameDirty; in menu mode only the menu is drawn; otherwise the progress bar,
     * world, menu, banner, flash and arrow follow, each behind its flag, and exceptions are
     * ignored.
     */
    public final void paint(Graphics g) {
        try {
            if (frameDirty) {
                try {
                    MenuScreen.drawLoading(g);
                } catch (Exception e) {
                }
                frameDirty = false;
            }
            if (menuMode) {
                try {
                    menu.paintScreen(g);
                } catch (Exception e) {
                }
                return;
            }
            if (stopped) {
                return;
            }
            if (showProgress) {
                drawProgressBar(g);
            }
            if (worldDirty) {
                drawWorld(g);
            }
            if (menuOpen) {
                drawMenu(g);
            }
            if (levelOver) {
                drawLevelEndBanner(g);
            }
            if (bannerDone) {
                drawFlashOverlay(g);
            }
            if (showArrow) {
                drawArrow(g);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Finds the ground under an entity whose top-left corner is at (x, y). It returns [y, surface
     * y, column, row, tile type], and checkGround treats the entity as standing when the first two
     * are equal. If an index goes out of range, element 1 stays 1.
     */
    private final int[] tileAtPixelBase(int x, int y) {
        int[] ret = new int[5];
        ret[1] = 1;
        try {
            // The column is taken at the entity's centre, which is half a tile in. diff is that
            // centre's offset into the tile, 0..15.
            int j = (x + halfTileWidth) / tileWidth;
            int i = y / tileHeight;
            int diff = x + halfTileWidth - (j * tileWidth);
            int result = 0;
            int q = tileHeight;
            int k = i;
            // Up to two empty rows below are skipped. The result puts the entity's top one tile
            // above the surface row: for surface row k with height h it is (k-1)*16 + h - 1, for
            // example row 6 and height 5 give 84.
            if (k <= mapMaxY && tileHeights[j][k] <= 0) {
                ++k;
                q -= tileHeight;
            }
            if (k <= mapMaxY && tileHeights[j][k] <= 0) {
                ++k;
                q -= tileHeight;
            }
            byte wallHeight = 0;
            if (k <= mapMaxY) {
                wallHeight = tileHeights[j][k];
                result = tiles[j][k] - tileBase;
            }
            // When none of the three rows has a surface, the result lies 48 pixels below the top
            // of row i, so the entity keeps falling.
            int wh = wallHeight - 1;
            if (wallHeight <= 0) {
                wh = tileHeight + tileHeight;
            }
            int slope = 0;
            // Values 6-9, 17, 18, 26 and 27 (above tileBase) add 8 - diff/2, and values 1-4 and
            // 19-22 add diff/2. This slants the surface by up to 7 pixels across the tile and
            // marks it as a slope.
            if ((result >= 6 & result <= 9)
                    || result == 17 || result == 18
                    || result == 26 || result == 27) {
                wh = wh + halfTileWidth - (diff / 2);
                slope = 1;
            }
            if ((result >= 1 & result <= 4)
                    || (result >= 19 & result <= 22)) {
                wh += diff / 2;
                slope = 1;
            }
            // Slopes are reported as type 1000, which the move methods check to slow down. Other
            // tiles report their map value.
            int tileType = result + tileBase;
            if (slope != 0) {
                tileType = 1000;
            }
            ret[2] = j;
            ret[3] = i;
            ret[4] = tileType;
            int v = (i * tileHeight) + wh - q;
            ret[0] = y;
            ret[1] = v;
        } catch (Exception e) {
        }
        return ret;
    }
    private final int[] entityTile(int index) {
        return tileAtPixelBase(entities[1][index], entities[2][index]);
    }
    /**
     * Same surface search as tileAtPixelBase, but it classifies slopes on raw map values. With
     * tileBase 32, the ranges 38-41, 49-50, 58-59, 33-36 and 51-54 are the same tiles. The column
     * and row are stored before the lookup.
     */
    private final int[] tileAtPixelRaw(int x, int y) {
        int[] r = new int[5];
        r[1] = 1;
        try {
            int n = (x + halfTileWidth) / tileWidth;
            int num = y / tileHeight;
            r[2] = n;
            r[3] = num;
            int k = x + halfTileWidth - (n * tileWidth);
            int j = 0;
            int ww = tileHeight;
            int rk = num;
            if (rk <= mapMaxY && tileHeights[n][rk] <= 0) {
                ++rk;
                ww -= tileHeight;
            }
            if (rk <= mapMaxY && tileHeights[n][rk] <= 0) {
                ++rk;
                ww -= tileHeight;
            }
            byte t = 0;
            if (rk <= mapMaxY) {
                t = tileHeights[n][rk];
                j = tiles[n][rk];
            }
            int h = t - 1;
            if (t <= 0) {
                h = tileHeight + tileHeight;
            }
            int slope = 0;
            if (((j >= 26 + 12 & j <= 29 + 12)
                    | j == 37 + 12 | j == 38 + 12
                    | j == 46 + 12 | j == 47 + 12)) {
                h = h + halfTileWidth - (k / 2);
                slope = 1;
            }
            if (((j >= 21 + 12 & j <= 24 + 12)
                    | (j >= 39 + 12 & j <= 42 + 12))) {
                h += k / 2;
                slope = 1;
            }
            if (slope != 0) {
                j = 1000;
            }
            r[4] = j;
            int v = ((num * tileHeight) + h) - ww;
            r[0] = y;
            r[1] = v;
        } catch (Exception e) {
        }
        return r;
    }
    /**
     * Same surface result as tileAtPixelBase, without the slope flag; elements 2-4 stay zero.
     */
    private final int[] tileAtPixelSimple(int px, int py) {
        int[] ret = new int[5];
        ret[1] = 1;
        try {
            int j = (px + halfTileWidth) / tileWidth;
            int i = py / tileHeight;
            int diff = px + halfTileWidth - (j * tileWidth);
            int result = 0;
            int q = tileHeight;
            int k = i;
            if (k <= mapMaxY && tileHeights[j][k] <= 0) {
                ++k;
                q -= tileHeight;
            }
            if (k <= mapMaxY && tileHeights[j][k] <= 0) {
                ++k;
                q -= tileHeight;
            }
            byte wallHeight = 0;
            if (k <= mapMaxY) {
                wallHeight = tileHeights[j][k];
                result = tiles[j][k] - tileBase;
            }
            int h = wallHeight - 1;
            if (wallHeight <= 0) {
                h = tileHeight + tileHeight;
            }
            if ((result >= 6 & result <= 9)
                    || result == 17 || result == 18
                    || result == 26 || result == 27) {
                h = h + halfTileWidth - (diff / 2);
            }
            if ((result >= 1 & result <= 4)
                    || (result >= 19 & result <= 22)) {
                h += diff / 2;
            }
            int v = (i * tileHeight) + h - q;
            ret[0] = py;
            ret[1] = v;
        } catch (Exception e) {
        }
        return ret;
    }
    /**
     * Stops a flying shot by starting its burst frames, and plays sound 7 for drops. A shot
     * already bursting (row 7 above 0) is left as it is.
     */
    private final void endShot(int index) {
        if (shots[0][index] == dropSprite) {
            setSoundEvent(7);
        }
        if (shots[7][index] <= 0) {
            shots[7][index]++;
        }
    }
    /**
     * Advances every burst. Frames 1, 2 and 3 each last a tick, and reaching 4 frees the slot.
     */
    private final void advanceShotBursts() {
        for (int q = 0; q < shotCount; q++) {
            if (!(shots[0][q] > 0) || !(shots[7][q] > 0)) {
                continue;
            }
            shots[7][q]++;
            if (shots[7][q] > 3) {
                shots[0][q] = 0;
            }
        }
    }
    /**
     * Moves a flying shot by its velocity. It ends the shot when it leaves the map horizontally or
     * gets more than two tiles beyond either screen edge; otherwise it tests entities and tiles.
     */
    private final void moveShot(int index) {
        int x = shots[1][index];
        int y = shots[2][index];
        x += shots[3][index];
        y += shots[4][index];
        shots[1][index] = x;
        shots[2][index] = y;
        int sx = x - cameraX;
        if ((x < -tileWidth | x > mapWidth
                | (sx < -shotMargin | sx > (screenWidth + shotMargin)))) {
            endShot(index);
        } else {
            // Sprite 116, which killEntity spawns as 148 - tileBase, skips collisions and ends
            // once drawShots has counted more than 3 draws.
            if (shots[0][index] != 116) {
                checkEntityHits(index);
                checkTileHit(index);
            } else if (shots[8][index] > 3) {
                endShot(index);
            }
        }
    }
    private final void moveShots() {
        for (int n = 0; n < shotCount; n++) {
            if (!(shots[0][n] > 0)) {
                continue;
            }
            if (!(shots[7][n] <= 0)) {
                continue;
            }
            moveShot(n);
        }
    }
    /**
     * Tests the tile under the centre of a still-flying shot. Drops end on any tile with a
     * surface; tiles 98, 99, 47 and 48 end any other shot and are destroyed.
     */
    private final void checkTileHit(int index) {
        if (!(shots[0][index] > 0)
                || !(shots[7][index] <= 0)) {
            return;
        }
        int x = shots[1][index] + (shots[5][index] / 2);
        int y = shots[2][index] + (shots[6][index] / 2);
        int column = x / tileWidth;
        int row = y / tileHeight;
        byte tile = 0, height = 0;
        try {
            tile = tiles[column][row];
            height = tileHeights[column][row];
        } catch (Exception e) {
        }
        if (shots[0][index] == dropSprite) {
            if (height > 0) {
                endShot(index);
                return;
            }
        }
        if ((tile == 98 | tile == 99 | tile == 47 | tile == 48)) {
            endShot(index);
        } else {
            return;
        }
        // For 47 and 48 the cleared cell is one row higher. The cell below it becomes 43, a drip
        // source that spawnDrips scans and saveLevelState keeps, so the change survives a save.
        boolean upper = tile == 47;
        boolean decr_h = tile == 48;
        try {
            if (upper | decr_h) {
                row -= 1;
                y -= tileHeight;
            }
            tiles[column][row] = 0;
            tiles[column][row + 1] = 43;
        } catch (Exception ex) {
        }
        // Hits on 98 and 47 also leave a burst effect at the cleared cell, with frame 1 so it
        // stays in place.
        if (tile == 98 | tile == 47) {
            spawnShot(140 - tileBase, 1, column * tileWidth,
                    row * tileHeight, 100, 0, 0);
        }
        setSoundEvent(11);
    }
    /**
     * Applies damage to an entity. A shot index of -1 marks damage without a shot, as from
     * hurtOnDripTile. A real shot is stopped first, even if the target then takes no damage.
     */
    private final void damageEntity(int shot, int target, int damage) {
        if (shot >= 0) {
            endShot(shot);
        }
        if (invincible & target == 0) {
            return;
        }
        // Drops only hurt entity 0; enemies pass through them unharmed.
        if ((shot >= 0) && (shots[0][shot] == dropSprite & target > 0)) {
            return;
        }
        // With damageLevel 1, a 30-damage shot takes 60 from entity 0.
        if (target == 0) {
            damage *= damageLevel + 1;
        }
        if (entities[12][target] > 0) {
            entities[12][target] -= damage;
        }
        if (entities[12][target] <= 0) {
            killEntity(target);
        } else if (damage > 8) {
            entities[5][target] = dyingState;
        }
    }
    /**
     * Resets the level-end flags, shots and weapons, then either loads the next level through
     * initLevel or rebuilds the current one and places fresh entities (newGame) or the saved ones.
     */
    private final void restartGame(boolean newGame, boolean nextLevel) {
        particles = null;
        headerDirty = true;
        clampCamera = true;
        continuePlay = false;
        quitting = false;
        saveEnabled = true;
        levelOver = false;
        bannerDone = false;
        showArrow = false;
        won = false;
        gameCompleted = false;
        bannerWidth = 0;
        bannerY = 0;
        bannerDoneTime = 0L;
        bannerMarker = null;
        for (int i = 0; i < shotCount; i++) {
            shots[0][i] = 0;
        }
        weapon = 0;
        for (int i = 0; i < weaponCount; i++) {
            ammo[i] = 0;
        }
        // checkLevelEnd has already advanced DataStore.slot, so initLevel loads the following
        // level.
        if (nextLevel) {
            frameDirty = true;
            usedTiles = null;
            usedCharacters = null;
            tileImages = null;
            characterImages = null;
            worldDirty = false;
            playing = false;
            headerData = null;
            initLevel();
            return;
        }
        // Stamping the objects again restores tiles that shots destroyed. The saved game may then
        // overlay its drip cells.
        clearGradientImages();
        loadObjects();
        objectBlocks = null;
        buildGradientImages();
        if (newGame) {
            placeStartEntities();
        } else if (loadSavedGame()) {
            placeStartEntities();
        }
        cameraX = entities[1][0];
        cameraY = entities[2][0];
        nextCheckTime = System.currentTimeMillis()
                + 999;
    }
    /**
     * Renders the world: backdrop, tiles, entities, shots, rain, the free-camera frame and the
     * health bars. It optionally uses an off-screen buffer, and the header is drawn directly to
     * the screen.
     */
    private final void drawWorld(Graphics g) {
        // After the banner completes the world is no longer repainted, so the banner stays
        // visible, except when the game is completed and the decorations keep moving.
        if (!bannerDone | gameCompleted) {
            menuRedraw = true;
            // With the menu open the world is drawn this once and then frozen under the menu,
            // since worldDirty stays false.
            if (menuOpen) {
                worldDirty = false;
            }
            Graphics cg = g;
            // The off-screen buffer is created on first use and kept. Its content is blitted at
            // (0,0) with a clip of viewHeight.
            if (doubleBuffered) {
                if (createBuffer) {
                    bufferImage = Image.createImage(screenWidth, viewHeight);
                    bufferGraphics = bufferImage.getGraphics();
                    createBuffer = false;
                }
                cg = bufferGraphics;
            }
            if (showHeader) {
                if (headerDirty) {
                    drawHeader(g);
                    headerDirty = false;
                }
            }
            cg.setClip(0, viewTop, screenWidth, viewHeight);
            if (fillBackground) {
                cg.setColor(fillRed, fillGreen, fillBlue);
                cg.fillRect(0, viewTop, screenWidth, viewHeight);
            }
            cg.setColor(0, 150, 255);
            if (gradientBackground) {
                drawLayer(cg, true);
            }
            cg.setColor(0);
            drawLayer(cg, false);
            drawEntities(cg);
            drawShots(cg);
            drawParticles(cg, levelData[2]);
            if (freeCamera) {
                cg.setColor(255, 255, 10);
                cg.drawRect(0, viewTop, screenWidth - 1, viewHeight - 1);
            }
            drawHealthBars(cg);
            if (doubleBuffered) {
                g.setClip(0, 0, screenWidth, viewHeight);
                g.drawImage(bufferImage, 0, 0,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    /**
     * Draws one layer of the tile grid covering the view, starting one tile before the camera's
     * cell in each direction. With cameraX 37, column 2 starts at x = -5, and column 1 is drawn
     * first at -21.
     */
    private final void drawLayer(Graphics g, boolean background) {
        int orig_color = g.getColor();
        int k = -1;
        int r = -1;
        int fw = columns;
        int fh = rows;
        int x = cameraX / tileWidth;
        int y = cameraY / tileHeight;
        int mx = cameraX - (x * tileWidth);
        int my = cameraY - (y * tileHeight);
        int bx = bgCameraX / bgTileWidth;
        int by = bgCameraY / bgTileHeight;
        int mix = bgCameraX - (bx * bgTileWidth);
        int miy = bgCameraY - (by * bgTileHeight);
        if (background) {
            fw = bgColumns;
            fh = bgRows;
        }
        int max_xb = mapMaxX;
        int max_yb = mapMaxY;
        int bgCols = bgMaxX + 1;
        int bgRowCount = bgMaxY + 1;
        int startX = k * tileWidth - mx;
        int u = r * tileHeight - my + viewTop;
        int bgStartX = k * bgTileWidth - mix;
        int bgy = r * bgTileHeight - miy + viewTop;
        for (int q = r; q <= fh; q++) {
            int tx = startX;
            int bgx = bgStartX;
            for (int col = k; col <= fw; col++) {
                // The backdrop is a single column: n is 0 for every screen column, so each
                // gradient row is repeated across the width. Rows above or below it are filled
                // with the top or bottom colour.
                if (background) {
                    int bgCol = col + bx;
                    int row = q + by;
                    int n = 0;
                    if (((n >= 0)
                            & (n <= bgMaxX)
                            & (row >= 0)
                            & (row <= bgMaxY))) {
                        int bgTile = backgroundTiles[n][row];
                        if (bgTile < 0) {
                            bgTile += 256;
                        }
                        if (bgTile != 0) {
                            drawTile(g, bgTile, bgx, bgy);
                        }
                    } else {
                        if (row < 0) {
                            g.setColor(topRed, topGreen, topBlue);
                        } else {
                            g.setColor(bottomRed, bottomGreen, bottomBlue);
                        }
                        g.fillRect(bgx, bgy, bgTileWidth, bgTileHeight);
                    }
                } else {
                    int tileX = col + x;
                    int tileY = q + y;
                    if (((tileX >= 0)
                            & (tileX <= max_xb)
                            & (tileY >= 0)
                            & (tileY <= max_yb))) {
                        int tile = tiles[tileX][tileY];
                        if (tile < 0) {
                            tile += 256;
                        }
                        if (tile != 0) {
                            drawTile(g, tile, tx, u);
                        }
                        // Tile 84 randomly shows extra tiles on some frames: 87 above and 88 over
                        // it with a 7% chance, 89 below with 4%, and 90 two rows below with 2%.
                        if (tile == 84) {
                            int d = randomPercent();
                            if (d < 7) {
                                drawTile(g, 87, tx,
                                        u - tileHeight);
                                drawTile(g, 88, tx, u);
                                if (d < 4) {
                                    drawTile(g, 89, tx,
                                            u + tileHeight);
                                    if (d < 2) {
                                        drawTile(g, 90, tx,
                                                u + tileHeight + tileHeight);
                                    }
                                }
                            }
                        }
                    }
                }
                tx += tileWidth;
                bgx += bgTileWidth;
            }
            u += tileHeight;
            bgy += bgTileHeight;
        }
        g.setColor(orig_color);
    }
    // Ends the level once either the player or all enemies are gone.
    private final void checkLevelEnd() {
        long z = System.currentTimeMillis();
        // Runs at most every 777 ms, and not while the menu is open, the level is over or the game
        // is stopped.
        if (z - nextCheckTime < 777 | menuOpen | levelOver | stopped) {
            return;
        }
        nextCheckTime = z;
        int players = 0;
        int enemies = 0;
        for (int q = 0; q < entityCount; q++) {
            if (entities[0][q] > 0) {
                if (q == 0) {
                    ++players;
                } else {
                    ++enemies;
                }
            }
        }
        if ((players > 0 & enemies > 0)) {
            return;
        }
        menuOpen = false;
        levelOver = true;
        won = players > 0;
        if (won) {
            // Only kills of character types 2 and above are added to totalKills.
            int killTotal = 0;
            for (int y = 1; y < characterCount; y++) {
                if (kills[y] > 0) {
                    killTotal += kills[y];
                }
            }
            totalKills += killTotal;
            setSoundEvent(3);
            // A win advances the slot, and DataStore.difficulty keeps the highest slot reached.
            DataStore.slot++;
            if (DataStore.slot > DataStore.difficulty) {
                DataStore.difficulty = DataStore.slot;
            }
            // Passing levelCount completes the game: slot, score, bonus and damageLevel are reset,
            // and continuePlay stays false so handleGameKey leads to the menu.
            if (DataStore.difficulty > levelCount) {
                DataStore.difficulty = levelCount;
                DataStore.slot = DataStore.difficulty;
                DataStore.score = 0;
                DataStore.slot = 1;
                DataStore.bonus = 0;
                damageLevel = 0;
                gameCompleted = true;
                continuePlay = false;
            } else {
                gameCompleted = false;
                continuePlay = true;
            }
        } else {
            setSoundEvent(4);
            continuePlay = true;
        }
        saveEnabled = true;
        saveSettings();
    }
    /**
     * Draws entity 0's health bar at the top of the view, and below it the ammo bar of the
     * selected weapon, if any. Health is clamped to 0..100 and ammo to 0..20.
     */
    private final void drawHealthBars(Graphics g) {
        if (entities[12][0] <= 0) {
            return;
        }
        g.setClip(0, viewTop, screenWidth, viewHeight);
        g.setColor(0);
        int x = 5;
        int h = 5;
        int barHeight = 5;
        int barWidth = screenWidth - x - x;
        int y = viewTop + h;
        g.fillRect(x, y, barWidth, barHeight);
        int hp = entities[12][0];
        if (hp < 0) {
            hp = 0;
        }
        if (hp > 100) {
            hp = 100;
        }
        // A 176-pixel-wide screen gives a 166-pixel bar. Health 50 fills (164*50)/100 = 82 pixels
        // inside the 1-pixel border.
        int hpw = (barWidth - 2) * hp / 100;
        g.setColor(255, 0, 0);
        g.fillRect(x + 1, y + 1, hpw, barHeight - 2);
        if (weapon <= 0) {
            return;
        }
        g.setColor(0);
        y += barHeight + 2;
        g.fillRect(x, y, barWidth, barHeight);
        byte ammoLeft = ammo[weapon];
        if (ammoLeft < 0) {
            ammoLeft = 0;
        }
        if (ammoLeft > 20) {
            ammoLeft = 20;
        }
        int ammoWidth = (barWidth - 2) * ammoLeft / 20;
        if (weapon == 2) {
            g.setColor(0, 255, 0);
        } else {
            g.setColor(250, 180, 10);
        }
        g.fillRect(x + 1, y + 1, ammoWidth, barHeight - 2);
    }
    // Advances the loading progress bar and repaints it when it moved far enough.
    private final void advanceProgress() {
        int k = 17;
        int h = 0;
        if (screenHeight < 81) {
            k = 8;
            h = 6;
        }
        progressRed = 0;
        progressGreen = 208;
        progressBlue = 242;
        progressX = progressY = 0;
        progressWidth = screenWidth - 1;
        progressHeight = screenHeight - 1;
        try {
            progressMode = 1;
            progressBaseY = screenHeight - k;
            // z is the width left over after fitting whole cells of 6 pixels with two spare. On
            // 176 pixels, 29-2 = 27 cells use 162 pixels, so z is 14 and the bar starts 7 pixels
            // in.
            int z = screenWidth - (((screenWidth / (progressCellWidth + 1)) - 2) * (progressCellWidth + 1));
            int zh = z / 2;
            // With 201 steps, step 100 puts the fill position at 7 + 100*161/200 = 87.
            progressPos = (zh) + (progressStep * (screenWidth - (z + 1)) / (progressTotal - 1));
            progressBarHeight = 7 - h;
            progressX = zh - 1;
            progressY = progressBaseY - 1;
            progressWidth = screenWidth - z + 2;
            progressHeight = progressBarHeight;
        } catch (Exception e) {
        }
        showProgress = true;
        // Repaints only when the fill has moved more than one cell, or near the last step, which
        // keeps synchronous repaints rare during loading.
        if (progressStep > 0 &
                (progressPos > (lastProgressX + progressCellWidth + 1)
                        | progressStep >= progressTotal - 2)) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(3);
            } catch (Exception e) {
            }
            lastProgressX = progressPos;
        }
        showProgress = false;
        progressStep++;
    }
    /**
     * Cells left of progressPos are drawn in the bar colour. Once a cell passes it, the colour
     * switches to grey for all the cells after it.
     */
    private final void drawProgressBar(Graphics g) {
        g.setColor(progressRed, progressGreen, progressBlue);
        g.drawRect(progressX, progressY, progressWidth, progressHeight);
        for (int q = progressX + 2; q < progressX + progressWidth - 3; q += progressCellWidth + 1) {
            if (q > progressPos) {
                g.setColor(77, 77, 77);
            }
            g.fillRect(q, progressY + 2, progressCellWidth,
                    progressHeight - 3);
        }
    }
    /**
     * Draws a map value or an image index. Values at or above tileBase are converted, so the
     * backdrop values 103..107 select images 71..75. A null image makes drawImage throw, and the
     * catch skips it.
     */
    private final void drawTile(Graphics g, int tile, int x, int y) {
        int tile_id = tile;
        if (tile >= tileBase) {
            tile_id = tile - tileBase;
        }
        try {
            int c = x + tileInfo[4][tile_id];
            int k = y + tileInfo[5][tile_id];
            g.drawImage(tileImages[tile_id], c, k,
                    Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }
    /**
     * Draws an image index directly, without subtracting tileBase. Mirrored sprites use the copy
     * 50 slots later and a negated x offset, and fall back to the plain image when no copy exists.
     */
    private final void drawSprite(Graphics g, int sprite, int x, int y, boolean mirrored) {
        try {
            int offset = 0;
            int offsetX = tileInfo[4][sprite];
            if (mirrored) {
                offsetX = -offsetX;
                offset = mirroredTileOffset;
                if (tileImages[sprite + offset] == null) {
                    offset = 0;
                }
            }
            g.drawImage(tileImages[sprite + offset],
                    x + offsetX, y + tileInfo[5][sprite],
                    Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }
    private final void drawHeader(Graphics bb) {
        bb.setClip(0, headerY, screenWidth, headerHeight);
        bb.setColor(30, 200, 200);
        bb.fillRect(0, headerY, screenWidth, headerHeight);
        try {
            if (headerImage != null) {
                bb.drawImage(headerImage, 0, headerY,
                        Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Draws one entity at screen position (px, py). Collectibles use frame 14, dead characters
     * above type 1 burst into three pieces, and everything else is drawn as its current frame with
     * a shadow, mirrored when facing left.
     */
    private final void drawEntity(Graphics g, int index, int px, int py) {
        int x, y;
        try {
            int q = entities[0][index];
            if (q == 0) {
                return;
            }
            int sit = entities[5][index];
            int he = 0;
            // Negative types are collectibles drawn with frame 14 of type |t|, and they bob 2
            // pixels while blink is on.
            if (q < 0) {
                sit = 14;
                q = -q;
                if (blink) {
                    he = -2;
                }
            }
            // A missing frame for a state below 14 falls back to walk frame 1 of the same
            // character.
            int ind = (q - 1) * framesPerCharacter + sit;
            if (sit < 14 && characterImages[ind] == null) {
                ind = (q - 1) * framesPerCharacter + 1;
            }
            // Lowering entity 0 by 2 extra pixels while it stands idle with slowBlink on makes it
            // bob slowly.
            int t = 3;
            if (index == 0 && sit == 0 & slowBlink) {
                t = 5;
            }
            int s = frameInfo[3][ind] + frameInfo[3][mirroredFrameOffset + sit] - t;
            int d = frameInfo[4][ind];
            byte f = frameInfo[5][ind];
            // Pieces fly apart 5 pixels per state past dyingState - 1: state 11 gives offsets of
            // 10, and state 12 offsets of 15.
            if (((sit > dyingState & entities[12][index] <= 0)
                    & entities[0][index] > 1)) {
                x = px + halfTileWidth;
                y = py + (tileHeight - s);
                ind = ((q - 1) * framesPerCharacter + dyingState + 1);
                int e = sit - (dyingState - 1);
                int h = 5;
                g.drawImage(characterImages[ind], x - (e * h), y
                                - (e * h),
                        Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(characterImages[ind + 1], x + (e * h), y
                                - (e * h),
                        Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(characterImages[ind + 2], x, y
                                + (e * h * 2),
                        Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            int ig = 0;
            int ih = 0;
            // Facing left selects the mirrored frame 75 slots later and the mirrored shadow 15
            // slots later, and negates the frame's x offset.
            if (entities[4][index] > 0) {
                ig = mirroredFrameOffset;
                ih = framesPerCharacter;
                d = -d;
            }
            // During the hit cooldown entity 0 is skipped on every other frame so it flickers,
            // except while attacking.
            if (index == 0 && (hitCooldown & flicker)) {
                if ((entities[5][index] < attackState)) {
                    return;
                }
            }
            x = px + halfTileWidth;
            y = py + (tileHeight - s)
                    + frameInfo[3][ind] - t;
            if (shadowImages[sit] != null & (q != flyerType &
                    q != heavyType)) {
                g.drawImage(shadowImages[sit + ih], x, y,
                        Graphics.TOP | Graphics.HCENTER);
            }
            y = py + (tileHeight - s);
            if (q == heavyType) {
                y = py + (tileHeight - frameInfo[3][ind]);
            }
            // Enemies past dyingState use the frame's own offsets from the entity's corner instead
            // of the centred position.
            if (index > 0 & sit > dyingState) {
                x = px + frameInfo[4][ind];
                y = py + frameInfo[5][ind]
                        + he;
            } else {
                x += d;
                y += f;
            }
            g.drawImage(characterImages[ind + ig], x, y,
                    Graphics.TOP | Graphics.HCENTER);
        } catch (Exception e) {
        }
    }
    /**
     * Uniform enough for odds in 0..99, which the rain, spawn facing and tile effects compare
     * against.
     */
    final int randomPercent() {
        return Math.abs(random.nextInt() % 100);
    }
    /**
     * Splits a non-negative value into a high and a low byte, so 300 gives [1, 44].
     */
    static final byte[] splitToBytes(int i) {
        byte[] q = new byte[2];
        int j = i / 256;
        i = i - (256 * j);
        q[0] = toSignedByte(j);
        q[1] = toSignedByte(i);
        return q;
    }
    /**
     * Unsigned inverse of splitToBytes: bytes 1 and 44 give 300.
     */
    static final int combineBytes(byte hi, byte lo) {
        return 256 * unsignedByte(hi) + unsignedByte(lo);
    }
    /**
     * Stores a signed value as its 16-bit two's complement: -2 becomes 65534, giving bytes -1 and
     * -2.
     */
    static final byte[] toByteArray(int i) {
        if (i < 0) {
            i = 65536 + i;
        }
        byte[] q = new byte[2];
        int j = i / 256;
        i = i - (256 * j);
        q[0] = toSignedByte(j);
        q[1] = toSignedByte(i);
        return q;
    }
    /**
     * Reverses toByteArray: bytes -1 and -2 give 65534, which is above 32767 and so returns -2.
     */
    static final int toShort(byte hi, byte lo) {
        int ret = 0;
        ret = 256 * unsignedByte(hi) + unsignedByte(lo);
        if (ret > 32767) {
            ret -= 65536;
        }
        return ret;
    }
    /**
     * Body of the game thread. It loads the texts, optionally runs the menu, and then loops over
     * levels: initLevel, then frames until the menu is left or entered, or the game stops.
     */
    public final void run() {
        new TickThread(this);
        texts = DataStore.instance.parseRecords("st");
        if (menuMode) {
            saveEnabled = false;
            enterMenuMode();
            saveEnabled = true;
            menu.runApp();
        }
        boolean menuWas = menuMode;
        // Each pass of the outer loop loads the level for the current slot. It ends only when
        // stopped is set.
        while (true) {
            initLevel();
            while (running) {
                // While the menu is active, the menu runs its own loop. A change of menuMode since
                // the last frame breaks out so the level is loaded again.
                if (menuMode) {
                    menuWas = menuMode;
                    menu.runApp();
                    continue;
                }
                if (menuMode != menuWas) {
                    menuWas = menuMode;
                    break;
                }
                try {
                    Thread.sleep(7);
                } catch (Exception e) {
                }
                // Keys marked once-only are handled once. Repeating keys are handled on every
                // frame while held, because only keyOnce is cleared here.
                if (this.currentKey != 0) {
                    if ((keyOnce | keyRepeat)) {
                        processKeyInput();
                        keyOnce = false;
                    }
                }
                checkLevelEnd();
                // The world updates only when no menu, free camera, stop, level end, banner or
                // arrow is active.
                playing = !(menuOpen | freeCamera | stopped | levelOver | bannerDone | showArrow);
                if (bannerDone) {
                    playing = false;
                    // The arrow prompt appears 777 ms after the banner completes, and
                    // handleGameKey accepts the level-end keys only after that.
                    if ((!showArrow && (System.currentTimeMillis() > bannerDoneTime + 777))) {
                        showArrow = true;
                    }
                }
                if (stopped) {
                    break;
                }
                tick();
                idleCheck();
            }
            if (stopped) {
                break;
            }
        }
    }
    /**
     * Writes the current level into DataStore.saveBuffer in the layout loadSavedGame reads, then
     * saves through DataStore. The gradient images are released while the buffer is built and
     * rebuilt afterwards.
     */
    private final void saveLevelState() {
        byte[] saved_data = null;
        clearGradientImages();
        saveEnabled = false;
        saved_data = DataStore.saveBuffer;
        for (int i = 0; i < saved_data.length; i++) {
            saved_data[i] = 0;
        }
        // Byte 8 marks the save as valid and byte 9 records its slot. loadSavedGame ignores saves
        // whose slot differs.
        saved_data[8] = 1;
        saved_data[9] = (byte) DataStore.slot;
        int r = 10;
        byte[] d;
        for (int x = 0; x < entityCount; x++) {
            for (int y = 0; y < 18; y++) {
                d = toByteArray(entities[y][x]);
                saved_data[r] = d[0];
                r++;
                saved_data[r] = d[1];
                r++;
            }
        }
        d = toByteArray(cameraX);
        saved_data[r] = d[0];
        r++;
        saved_data[r] = d[1];
        r++;
        d = toByteArray(cameraY);
        saved_data[r] = d[0];
        r++;
        saved_data[r] = d[1];
        r++;
        for (int y = 0; y < characterCount; y++) {
            saved_data[r] = kills[y];
            r++;
        }
        saved_data[r] = weapon;
        r++;
        for (int y = 0; y < weaponCount; y++) {
            saved_data[r] = ammo[y];
            r++;
        }
        // Only drip cells (43) are kept and every other cell is stored as 0, so the map compresses
        // well and the load restores just those cells.
        byte[] v = new byte[(mapMaxX + 1) * (mapMaxY + 1) + 2];
        int cnt = 0;
        for (int b = 0; b <= mapMaxY; b++) {
            for (int y = 0; y <= mapMaxX; y++) {
                byte value = tiles[y][b];
                if (value == 43) {
                    v[cnt] = value;
                }
                cnt++;
            }
        }
        byte[] appended = DataStore.encodeRle(v);
        cnt = 0;
        // The encoded map is cut off where the buffer ends.
        while ((cnt < appended.length)
                & r < saved_data.length) {
            saved_data[r] = appended[cnt];
            r++;
            cnt++;
        }
        v = null;
        appended = null;
        DataStore.bonus = DataStore.slot;
        DataStore.score = 1;
        DataStore.saveBuffer = saved_data;
        saved_data = null;
        d = null;
        DataStore.save();
        buildGradientImages();
    }
    /**
     * Saving clears saveEnabled, so later guarded saves are skipped until a caller sets it again.
     */
    private final void saveSettings() {
        saveEnabled = false;
        DataStore.save();
    }
    /**
     * Each backdrop row r holds gradientTile + tileBase + r, so rows 0..4 show gradient images
     * 71..75 from top to bottom.
     */
    private final void initBackgroundTiles() {
        for (int x = 0; x <= bgMaxY; x++) {
            for (int y = 0; y <= bgMaxX; y++) {
                backgroundTiles[y][x] = (byte) (gradientTile + tileBase + x);
            }
        }
    }
    /**
     * Stamps the object blocks into the map, then gives every slope tile its surface height. The
     * 27 tile values from tileBase+1 take heights[0..26], so tile 40 takes heights[7], and all
     * other cells keep height 0.
     */
    private final void loadLevelTiles() {
        loadObjects();
        int slopeCount = 27;
        int firstSlope = 1 + tileBase;
        byte[] heights = DataStore.instance.readResource("pl", slopeCount);
        for (int slope = 0; slope < slopeCount; slope++) {
            for (int b = 0; b <= mapMaxY; b++) {
                for (int y = 0; y <= mapMaxX; y++) {
                    if (!(tiles[y][b] == firstSlope + slope)) {
                        continue;
                    }
                    tileHeights[y][b] = heights[slope];
                }
            }
        }
    }
    /**
     * Clears the kill counters and frees every entity slot, then spawns one entity per level
     * triple with a positive type. Triple (5, 10, 1) places type 1 at pixel (80, 160).
     */
    private final void placeStartEntities() {
        int u = 9;
        for (int i = 0; i < characterCount; i++) {
            kills[i] = 0;
        }
        for (int i = 0; i < entityCount; i++) {
            entities[0][i] = 0;
        }
        try {
            for (int q = 0; q < entityEntryCount; q++) {
                int x = unsignedByte(levelData[u]);
                ++u;
                int y = unsignedByte(levelData[u]);
                ++u;
                byte oi = levelData[u];
                ++u;
                if (oi <= 0) {
                    continue;
                }
                spawnEnemy(oi, x * tileWidth, y
                        * tileHeight);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Copies 3x3 template number block into the map, with its top-left at (left, top). Zero
     * entries leave the existing tile, and cells outside the map are skipped by the inner catch.
     */
    private final void stampTiles(int block, int left, int top) {
        int blockSize = blockWidth * blockHeight;
        try {
            if (objectBlocks == null) {
                objectBlocks = DataStore.instance.readResource("obg0", objectCount * blockSize);
            }
            int q = (block) * blockSize;
            for (int x = top; x < (top + blockHeight); x++) {
                for (int y = left; y < (left + blockWidth);
                        y++) {
                    byte tile = objectBlocks[q];
                    try {
                        if (tile != 0) {
                            tiles[y][x] = tile;
                        }
                    } catch (Exception e) {
                    }
                    q++;
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * On return to the screen the header is redrawn, the frozen world is repainted under an open
     * menu, and one tick runs at once to repaint.
     */
    public void showNotify() {
        super.showNotify();
        headerDirty = true;
        if (menuOpen) {
            worldDirty = true;
        }
        try {
            tick();
        } catch (Exception e) {
        }
    }
    /**
     * The default damage is 30. Sprite 96 does 17, sprite 84 does 77, and sprite 90 grows with the
     * level: 20 + slot*2, so 26 on slot 3.
     */
    private final int shotDamage(int sprite) {
        int j = 30;
        switch (sprite) {
            case 96:
                j = 17;
                break;
            case 90:
                j = 20 + DataStore.slot * 2;
                break;
            case 84:
                j = 77;
                break;
        }
        return j;
    }
    /**
     * Stores the latest event code. A later call replaces an earlier one that has not yet been
     * acted on.
     */
    static final synchronized void setSoundEvent(int event) {
        soundEvent = event;
    }
    /**
     * Stops any playing track, then opens, prefetches and starts the MIDI resource for the track.
     * It does nothing while sound is off.
     */
    static final void playMusic(int track) {
        if (!DataStore.soundOn) {
            return;
        }
        stopMusic();

        // Loads the MIDI file straight from the jar: the track's, or the menu's
        String midiPath = "/" + track + ".mid";
        if (track == menuMusic) {
            midiPath = "/mm.mid";
        }

        // A missing resource gives a null stream. createPlayer then throws, the catch leaves
        // player null, and no music plays.
        InputStream is = MainMIDlet.instance.getClass().getResourceAsStream(midiPath);
        try {
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            player.prefetch();
            player.start();
        } catch (Exception e) {
        }
    }
    public static final void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
        } catch (Exception e) {
        }
    }
    /**
     * Tests the shot's box against every live entity. The entity box is centred in its tile
     * horizontally and rests on the tile's bottom edge. The loop continues after a hit, so every
     * entity overlapping in this pass takes damage.
     */
    private final void checkEntityHits(int index) {
        int x1 = shots[1][index];
        int y1 = shots[2][index];
        int x2 = x1 + shots[5][index];
        int y2 = y1 + shots[6][index];
        for (int k = 0; k < entityCount; k++) {
            if (!(entities[0][k] > 0)) {
                continue;
            }
            int x = entities[1][k] + ((tileWidth - entities[10][k]) / 2);
            int y = (entities[2][k] + tileHeight) - entities[11][k];
            if ((((x1 < x + entities[10][k])
                    & (x2 > x)
                    & (y1 < y + entities[11][k])
                    & (y2 > y)))) {
                damageEntity(index, k, shots[9][index]);
            }
        }
    }
    /**
     * Handles overlaps of an entity with the others. A landing on an enemy from above kills it,
     * other contact with a live enemy applies contact damage, and collectibles are picked up by
     * entity 0.
     */
    private final void checkCollisions(int index, boolean falling) {
        // Contact hits are limited to one per 1700 ms. Falls ignore this limit so a landing can
        // still kill an enemy.
        if (hitCooldown & !falling) {
            if (System.currentTimeMillis() < (lastHitTime + 1700)) {
                return;
            }
            hitCooldown = false;
        }
        int r = index > 0 ? 1 : 0;
        int x1 = entities[1][index];
        int y1 = (entities[2][index] + tileHeight) - entities[11][index];
        int x2 = x1 + entities[10][index];
        int y2 = y1 + entities[11][index];
        for (int s = 0; s < entityCount; s++) {
            if (s == index) {
                continue;
            }
            if ((r & (s > 0 ? 1 : 0)) != 0) {
                return;
            }
            if (entities[0][s] == 0) {
                continue;
            }
            int x = entities[1][s];
            int y = (entities[2][s] + tileHeight) - entities[11][s];
            if ((((x1 < x + entities[10][s])
                    & (x2 > x)
                    & (y1 < y + entities[11][s])
                    & (y2 > y)))) {
                if ((entities[0][s] > 0) & (entities[5][s] < dyingState)) {
                    // Landing while above the other entity kills any enemy except a flyer. Flyers
                    // and side contact deal damage instead and start the 1700 ms cooldown.
                    if (falling & (entities[2][index] < entities[2][s])
                            & (entities[0][s] != flyerType)) {
                        killEntity(s);
                    } else {
                        if (hitCooldown) {
                            return;
                        }
                        applyHit(index, s);
                        lastHitTime = System.currentTimeMillis();
                        hitCooldown = true;
                    }
                } else if (((entities[0][s] < 0) & (index == 0))) {
                    // Collectible -5 fills weapon 2 and -3 fills weapon 1 with 20 shots, upgrading
                    // the current weapon if lower. -2 restores health to 100. The collectible is
                    // then removed.
                    switch (entities[0][s]) {
                    case -5:
                        ammo[2] = 20;
                        if (weapon < 2) {
                            weapon = 2;
                        }
                        setSoundEvent(8);
                        break;
                    case -3:
                        ammo[1] = 20;
                        if (weapon < 1) {
                            weapon = 1;
                        }
                        setSoundEvent(8);
                        break;
                    case -2:
                        entities[12][index] = 100;
                        setSoundEvent(9);
                        break;
                    }
                    entities[0][s] = 0;
                }
            }
        }
    }
    /**
     * Draws the level-end arrow at the bottom-left, shifted left by half its width so only part of
     * it shows.
     */
    private final void drawArrow(Graphics g) {
        if (arrowImage != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(arrowImage,
                    -(arrowImage.getWidth() >> 1),
                    screenHeight - arrowImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
    }
    /**
     * Starts an entity's death. Health -100 marks it as already dead, so repeated calls do
     * nothing. The death animation begins at dyingState.
     */
    private final void killEntity(int index) {
        if (entities[12][index] == -100) {
            return;
        }
        if (entities[5][index] < dyingState) {
            entities[5][index] = dyingState;
        }
        entities[12][index] = -100;
        if (index == 0) {
            int addx = tileWidth;
            int h = halfTileWidth;
            if (entities[4][index] > 0) {
                addx = -20;
                h = -h;
            }
            // Entity 0's death releases sprite 116, which drifts sideways and upward without
            // collisions until moveShot ends it.
            spawnShot(148 - tileBase, 0,
                    entities[1][index] + addx,
                    entities[2][index], 0, h, -halfTileHeight);
        }
        try {
            // Kills are counted per type, at kills[type-1]. A type outside 1..characterCount
            // throws, and the catch skips the count.
            kills[entities[0][index] - 1]++;
        } catch (Exception e) {
        }
        if (index == 0) {
            setSoundEvent(5);
            vibrateDevice();
        } else {
            setSoundEvent(6);
        }
    }
    /**
     * Steps the attack and death animations. An attack advances a state every tick and fires its
     * shot at the end; a death advances every second tick and ends by turning the entity's type
     * negative.
     */
    private final void updateAnimationFrames() {
        for (int n = 0; n < entityCount; n++) {
            if (!(entities[0][n] > 0)) {
                continue;
            }
            if (((entities[5][n] >= attackState)
                    & (entities[5][n] <= dyingState + 2))) {
                // In attack states the counter gains 3 per tick, so it passes 1 every tick. In
                // death states it gains 1, so the state moves every second tick.
                entities[15][n]++;
                if (entities[5][n] < dyingState) {
                    entities[15][n] += 2;
                }
                if (entities[15][n] <= 1) {
                    continue;
                }
                entities[15][n] = 0;
                if (entities[16][n] != 3) {
                    if ((entities[5][n] < dyingState)
                            | entities[12][n] <= 0) {
                        entities[5][n]++;
                    } else {
                        entities[5][n] = 1;
                    }
                } else {
                    // Row 16 equal to 3 runs the states backwards. Once below dyingState the
                    // entity returns to idle, and an enemy also takes a jump step.
                    if ((entities[18][n] > 2)
                            | n > 0) {
                        entities[5][n]--;
                        if (entities[5][n] < dyingState) {
                            entities[5][n] = 0;
                            entities[16][n] = 0;
                            if (n > 0) {
                                advanceJump(n);
                                entities[16][n] = 0;
                            }
                        }
                    }
                }
            }
            // With attackState 7 and dyingState 10, an attack steps 7, 8, 9, 10 and fires when it
            // enters 10 in the same pass. A state of 10 set by killEntity or damageEntity hits the
            // continue on its first pass and has moved on by the next.
            if ((entities[5][n] == attackState + 3)
                    & (entities[16][n] != 3)) {
                entities[5][n] = 0;
                fireShot(n);
            }
            // After state 12, a normal death negates the type. checkLevelEnd then stops counting
            // the entity, drawEntity shows it as a collectible, and checkCollisions lets entity 0
            // collect types -2, -3 and -5.
            if (entities[5][n] > dyingState + 2) {
                if (entities[16][n] < 2) {
                    entities[0][n] = -entities[0][n];
                } else {
                    entities[5][n] = dyingState + 2;
                    entities[16][n] = 3;
                }
            }
        }
    }
    /**
     * Fills the first free slot with a new entity of the given type at a world pixel position.
     * Type 1 may take slot 0, while every other type starts searching at slot 1. Slots with a type
     * of 0 or below count as free, including collectibles.
     */
    private final void spawnEnemy(int type, int x, int y) {
        int firstFrame = (type - 1) * framesPerCharacter;
        int w = tileWidth + tileWidth;
        int h = tileHeight + halfTileHeight;
        if (type == heavyType) {
            h = tileHeight;
        }
        // Row 12 starts at 100 for type 1, 85 for flyers and 60 for others. The step size is 5
        // pixels for type 1, 4 for others, 2 for flyers and type 3, and 2 for the heavy type.
        int speed = 100;
        int inc_x = tileWidth / 3;
        int inc_y = tileHeight / 3;
        if (type > 1) {
            speed = 60;
            inc_x = tileWidth / 4;
            inc_y = tileHeight / 4;
        }
        if (type == flyerType) {
            speed = 85;
            inc_x = 2;
            inc_y = 2;
        }
        if (type == 3) {
            inc_x /= 2;
            inc_y /= 2;
        }
        if (type == heavyType) {
            inc_x = tileWidth / 8;
            inc_y = tileHeight / 8;
        }
        // The size comes from the first frame's image when it is loaded; otherwise the defaults of
        // two tiles wide and one and a half tiles high remain.
        try {
            w = characterImages[firstFrame].getWidth();
            h = characterImages[firstFrame].getHeight();
        } catch (Exception e) {
        }
        int k = 0;
        if (type > 1) {
            k = 1;
        }
        for (int n = k; n < entityCount; n++) {
            if (entities[0][n] <= 0) {
                for (int q = 0; q < entities.length; q++) {
                    entities[q][n] = 0;
                }
                entities[0][n] = type;
                entities[1][n] = x;
                entities[2][n] = y;
                // Enemies other than flyers start facing left with a 50% chance, unless the level
                // is already over.
                if ((n > 0 & type !=
                        flyerType)
                        && (randomPercent()
                        < 50 & !levelOver)) {
                    entities[4][n] = 1;
                }
                entities[10][n] = w;
                entities[11][n] = h;
                entities[12][n] = speed;
                entities[13][n] = inc_x;
                entities[14][n] = inc_y;
                return;
            }
        }
    }
    /**
     * Contact damage of 17 times damageLevel+1 applies only to entity 0, so 34 with damageLevel 1.
     * Either side dies once its health is 0 or below.
     */
    private final void applyHit(int first, int second) {
        if (invincible) {
            return;
        }
        int dam = contactDamage * (damageLevel + 1);
        if (first == 0) {
            entities[12][first] -= dam;
            setSoundEvent(10);
        }
        if (second == 0) {
            entities[12][second] -= dam;
            setSoundEvent(10);
        }
        if (entities[12][first] <= 0) {
            killEntity(first);
        }
        if (entities[12][second] <= 0) {
            killEntity(second);
        }
    }
    /**
     * Chooses the image for an entity's shot: 78 by default, 90 for flyers, 84 for the heavy type,
     * and 96 or the weapon's image for entity 0. When firing it also spends ammo and sets the shot
     * sound.
     */
    private final int shotSprite(int index, boolean firing) {
        int s = 78;
        if (entities[0][index] == flyerType) {
            s = 90;
        }
        if (entities[0][index] == heavyType) {
            s = 84;
        }
        if (index == 0) {
            s = 96;
            // When firing with weapon 2 at 0 ammo, the count goes below 0, so the weapon drops to
            // 1, or to 0 if weapon 1 is also empty. The shot then uses the lower weapon's image.
            if (weapon > 0) {
                if (firing) {
                    --ammo[weapon];
                    if (ammo[weapon] < 0) {
                        ammo[weapon] = 0;
                        --weapon;
                        if (weapon > 0 && ammo[weapon] <= 0) {
                            --weapon;
                        }
                    }
                }
                if (weapon == 1) {
                    s = 78;
                }
                if (weapon == 2) {
                    s = 84;
                }
            }
        }
        // Images 78 and 90 use sound 1 and 84 uses sound 2; any other image sets event 0.
        if (firing) {
            int sound_id = 0;
            switch (s) {
            case 78:
                sound_id = 1;
                break;
            case 84:
                sound_id = 2;
                break;
            case 90:
                sound_id = 1;
                break;
            }
            setSoundEvent(sound_id);
        }
        return s;
    }
    // Steps an entity through the jump curve stored as (dx, dy, state) triples.
    private final void advanceJump(int index) {
        // The path is built once from the tile size. With 16-pixel tiles stepY is -5, so the rises
        // are 0, 15, 10, 10, 10, 5, 2 and 1, which add up to 53 pixels.
        if (jumpPath == null) {
            int stepX = tileWidth / 3;
            int stepY = -tileHeight / 3;
            jumpPath = new int[]{ 0, 0, 4,
                            stepX, 3 * stepY, 5,
                            stepX, 2 * stepY, 5,
                            stepX, 2 * stepY, 5,
                            stepX, 2 * stepY, 5,
                            stepX, stepY, 5,
                            stepX, stepY / 2, 5,
                            stepX, stepY / 4, 6
            };
            jumpPathLength = jumpPath.length;
        }
        // Each call uses one triple and moves the cursor forward by 3. Row 7 receives the triple's
        // dy, which updateFall uses as its starting speed once the jump ends.
        int k = entities[3][index];
        try {
            int x = jumpPath[k];
            if (entities[4][index] > 0) {
                x = -x;
            }
            x = 0;
            if (tryMoveX(index, entities[1][index] + x,
                    entities[2][index])) {
                entities[1][index] += x;
            }
            entities[6][index] = x;
            ++k;
            x = jumpPath[k];
            entities[2][index] += x;
            entities[7][index] = jumpPath[k];
            ++k;
            if (entities[5][index] < attackState) {
                entities[5][index] = jumpPath[k];
            }
            ++k;
        } catch (Exception e) {
        }
        // After the last triple the cursor returns to 0, which stops advanceJumps and hands the
        // entity to updateFalls.
        if (k >= jumpPathLength) {
            k = 0;
            entities[16][index] = 0;
        }
        entities[3][index] = k;
    }
    /**
     * Continues every live entity that is part-way through its jump path. A cursor of 0 means no
     * jump is running.
     */
    private final void advanceJumps() {
        for (int x = 0; x < entityCount; x++) {
            if (!(entities[0][x] > 0)
                    || !(entities[3][x] > 0)) {
                continue;
            }
            advanceJump(x);
        }
    }
    /**
     * Applies one tick of falling. A grounded entity takes drip damage instead and, for entity 0,
     * checks contacts. Otherwise it drops pixel by pixel with growing speed, drifts sideways by
     * row 6, and dies if it falls below the map.
     */
    private final void updateFall(int index) {
        if (checkGround(index)) {
            hurtOnDripTile(index);
            if (index == 0) {
                checkCollisions(index, false);
            }
            return;
        }
        // The speed grows by 2 per tick, as 1, 3, 5, ..., and is capped at a tile per tick. Ground
        // is tested before every pixel, so the entity stops exactly on the surface.
        int n = Math.abs(entities[7][index]);
        if (n <= 0) {
            n = 1;
        }
        entities[7][index] = n + 2;
        if (n > tileHeight) {
            n = tileHeight;
        }
        for (int s = 0; s < n; s++) {
            if (!checkGround(index)) {
                entities[2][index]++;
            }
        }
        int x = entities[6][index];
        if ((x != 0
                && tryMoveX(index, entities[1][index] + x, entities[2][index]))) {
            entities[1][index] += x;
        }
        if (index == 0) {
            checkCollisions(index, true);
        }
        // Falling past the bottom of the map kills the entity. For entity 0 the camera clamp is
        // lifted so the view follows it down.
        if (entities[2][index] > mapHeight) {
            killEntity(index);
            if (index == 0) {
                clampCamera = false;
            }
        }
    }
    /**
     * Runs updateFall for entities not jumping and not flyers, but only near entity 0 or while
     * they are airborne. flyMode exempts entity 0 from gravity.
     */
    private final void updateFalls() {
        int p = entities[1][0];
        int m = entities[2][0];
        int k = 0;
        if (flyMode) {
            k = 1;
        }
        for (int q = k; q < entityCount; q++) {
            if (!(((entities[0][q] != 0))
                    & (entities[3][q] <= 0)
                    & (entities[0][q] != flyerType))) {
                continue;
            }
            if (((Math.abs(entities[1][q] - p) < 277)
                    & (Math.abs(entities[2][q] - m) < 277)) | !isOnGround(q)) {
                updateFall(q);
            }
        }
    }
    /**
     * Asks tileAtPixelBase whether the entity's top is at the surface height. A difference of one
     * pixel is snapped away, and the tile details and a ground flag are stored for isOnGround and
     * the move methods.
     */
    private final boolean checkGround(int index) {
        int[] r = entityTile(index);
        boolean ends = r[0] == r[1];
        if ((!ends)
                && Math.abs(r[0] - r[1]) < 2) {
            entities[2][index] = r[1];
            ends = true;
        }
        if (index == 0) {
            // When entity 0 lands after being airborne, a stationary landing effect (144 -
            // tileBase) appears at its centre.
            if (ends & !wasOnGround) {
                spawnShot(144 - tileBase, 1,
                        entities[1][index] + halfTileWidth,
                        entities[2][index] + halfTileHeight, 100, 0, 0);
            }
            wasOnGround = ends;
        }
        entities[20][index] = r[2];
        entities[21][index] = r[3];
        entities[22][index] = r[4];
        if (ends) {
            entities[19][index] = 1;
        } else {
            entities[19][index] = 0;
        }
        return ends;
    }
    /**
     * Reads the flag cached by the last checkGround call for this entity without recomputing it.
     */
    private final boolean isOnGround(int index) {
        return entities[19][index] > 0;
    }
    /**
     * Entity 0 standing on a drip tile (43) loses 2 health per grounded tick, multiplied like any
     * damage to it.
     */
    private final void hurtOnDripTile(int index) {
        if (index > 0 | entities[12][index] <= 0) {
            return;
        }
        switch (entities[22][index]) {
        case 43:
            damageEntity(-1, index, 2);
            break;
        default:
            break;
        }
    }
    /**
     * Decides whether an entity may move to x and adjusts its height. It stays inside the map
     * width and steps up at most half a tile. Enemies also refuse to step down more than half a
     * tile, which makes them turn at ledges, while entity 0 walks off and falls.
     */
    private final boolean tryStep(int index, int x, int y, int step) {
        boolean ret = false;
        boolean add = index > 0;
        if ((x >= 0)
                & (x + tileWidth <= mapWidth)) {
            ret = true;
            int currentY = entities[2][index];
            int[] nextTile = tileAtPixelBase(x, y);
            entities[22][index] = nextTile[4];
            // For example, with the entity at y 100, a surface at 94 is a 6-pixel rise within the
            // 8-pixel limit and lifts it to 94, while a surface at 80 blocks the move.
            if (((nextTile[1] < currentY)
                    | (add & (nextTile[1] > currentY)))) {
                if (Math.abs(currentY - nextTile[1]) <=
                        halfTileHeight) {
                    if (nextTile[1] < currentY) {
                        entities[2][index] = nextTile[1];
                    }
                } else {
                    ret = false;
                }
            }
        }
        return ret;
    }
    private final boolean tryMoveX(int index, int x, int y) {
        return tryStep(index, x, y, 0);
    }
    /**
     * Vibrates for 110 ms when enabled and then sleeps 100 ms on the calling thread, which pauses
     * the game loop briefly.
     */
    final void vibrateDevice() {
        if (DataStore.vibrateOn) {
            try {
                Display d = Display.getDisplay(MainMIDlet.instance);
                d.vibrate(110);
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }
    /**
     * Creates the shot at the entity's muzzle point with the chosen image's size and damage. It
     * moves one tile per tick in the facing direction, or falls half a tile per tick for flyers.
     */
    private final void fireShot(int index) {
        int sprite = shotSprite(index, true);
        int damage = shotDamage(sprite);
        int[] s = entityCenter(index);
        int x = s[0];
        int y = s[1];
        int dx = tileWidth;
        int dy = 0;
        int w = halfTileWidth;
        int h = halfTileHeight;
        try {
            w = tileImages[sprite].getWidth();
            h = tileImages[sprite].getHeight();
        } catch (Exception e) {
        }
        if (entities[0][index] == flyerType) {
            dx = 0;
            dy = halfTileHeight;
        } else {
            // A left-facing shooter moves the start left by the shot's width so the shot begins in
            // front of it.
            if (entities[4][index] > 0) {
                x -= w;
                dx = -dx;
            }
        }
        // If all 19 slots are busy no shot appears, but shotSprite has already taken the ammo and
        // set the sound.
        for (int n = 0; n < shotCount; n++) {
            if (shots[0][n] > 0) {
                continue;
            }
            shots[0][n] = sprite;
            shots[1][n] = x;
            shots[2][n] = y;
            shots[3][n] = dx;
            shots[4][n] = dy;
            shots[5][n] = w;
            shots[6][n] = h;
            shots[7][n] = 0;
            shots[8][n] = 0;
            shots[9][n] = damage;
            break;
        }
    }
    /**
     * Draws each active shot that is near the view, mirrored when it travels left, with the burst
     * frame added to its image index.
     */
    private final void drawShots(Graphics g) {
        int x, y;
        for (int n = 0; n < shotCount; n++) {
            int sprite = shots[0][n];
            if (sprite > 0) {
                x = shots[1][n] - cameraX;
                y = shots[2][n] - cameraY + viewTop;
                if ((((x >= -tileWidth) & (x <= screenWidth)
                        & (y >= -tileHeight)
                        & (y <= viewHeight + viewTop)))) {
                    drawSprite(g, sprite + shots[7][n], x, y,
                            shots[3][n] < 0);
                }
                // Counts every draw, even off screen. moveShot uses this count to end sprite 116.
                ++shots[8][n];
            }
        }
    }
    /**
     * Draws the rain and moves it in screen space. On the first call it creates the particles and
     * resets the rain state.
     */
    final void drawParticles(Graphics g, int density) {
        if (particles == null) {
            // The count scales with the view area: 176 x 208 gives 60*36608/16384 = 134 particles.
            particles = new int[5][60 * screenWidth * viewHeight / 16384];
            for (int k = 0; k < particles[0].length; k++) {
                particles[0][k] =
                        1 + Math.abs(random.nextInt() % 2);
                particles[1][k] =
                        Math.abs(random.nextInt() % screenWidth);
                particles[2][k] =
                        Math.abs(random.nextInt() % viewHeight);
                particles[3][k] = (random.nextInt() % halfTileWidth)
                        >> 1;
                particles[4][k] =
                        2 + Math.abs(random.nextInt() % halfTileHeight);
            }
            resetRain();
        }
        int count = particles[0].length;
        g.setColor(0x00ffffff);
        // Subtracting the camera movement since the last frame keeps the rain anchored to the
        // world while the view scrolls. Particles wrap around the edges of the view.
        int x = cameraX - prevCameraX;
        int y = cameraY - prevCameraY;
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        for (int n = 0; n < count; n++) {
            if (!(particles[0][n] > 0)) {
                continue;
            }
            if (((particles[3][n] == 0)
                    & (particles[4][n] == 0))) {
                continue;
            }
            g.fillRect(particles[1][n], particles[2][n] + viewTop,
                    particles[0][n], particles[0][n]);
            particles[1][n] += particles[3][n] - x
                    + wind;
            particles[2][n] += particles[4][n] - y;
            while (particles[2][n] < 0) {
                particles[2][n] += viewHeight;
            }
            while (particles[2][n] > viewHeight) {
                particles[2][n] -= viewHeight;
            }
            if (particles[1][n] < 0) {
                particles[1][n] += screenWidth;
            }
            if (particles[1][n] > screenWidth) {
                particles[1][n] -= screenWidth;
            }
        }
    }
    /**
     * Draws the entities from the highest slot down, so entity 0 ends up on top. For attackers in
     * the middle of an attack it also draws the muzzle sprites.
     */
    private final void drawEntities(Graphics g) {
        int x, y;
        for (int o = entityCount - 1; o >= 0; o--) {
            if (entities[0][o] == 0) {
                continue;
            }
            x = entities[1][o] - cameraX;
            y = entities[2][o] - cameraY + viewTop;
            if ((((x >= -tileWidth)
                    & (x <= screenWidth + tileWidth)
                    & (y >= -entityTopMargin)
                    & (y <= viewHeight + viewTop + tileHeight)))) {
                drawEntity(g, o, x, y);
                if (entities[0][o] > 0) {
                    // States attackState+1 and +2 show the muzzle image two indexes before the
                    // shot image, and state +2 adds a second piece 14 pixels higher.
                    if ((entities[5][o] > attackState) &
                            (entities[5][o] <= attackState + 2)) {
                        int[] nt =
                                entityCenter(o);
                        int tx = nt[0] - cameraX;
                        int ty = nt[1] - cameraY + viewTop
                                - 3;
                        int tq = shotSprite(o, false) - 2;
                        boolean rot = entities[4][o] > 0;
                        try {
                            if (entities[0][o] != flyerType && rot) {
                                tx -= tileImages[tq].getWidth();
                            }
                        } catch (Exception e) {
                        }
                        drawSprite(g, tq, tx, ty, rot);
                        if (entities[5][o] > attackState + 1) {
                            drawSprite(g, tq + 1, tx,
                                    ty - 14,
                                    rot);
                        }
                    }
                }
                // Row 18 counts frames on screen up to 100 and resets when off screen.
                // updateAnimationFrames reads it before running a reversed death sequence.
                if (entities[18][o] < 100) {
                    entities[18][o]++;
                }
            } else {
                entities[18][o] = 0;
            }
        }
    }
    /**
     * A single cooldown shared by all enemies limits attacks to one per 737 - slot*30 ms, so 587
     * ms on slot 5. A flyer attacks only on every second chance that passes the cooldown.
     */
    private final void startAttack(int index) {
        long t = System.currentTimeMillis();
        if (t < (lastAttackTime + 737 - (DataStore.slot
                * 30))) {
            return;
        }
        lastAttackTime = t;
        if (entities[0][index] == flyerType) {
            attackToggle = !attackToggle;
            if (attackToggle) {
                return;
            }
        }
        entities[8][index] = -1;
        entities[5][index] = attackState;
    }
    /**
     * Gives the point where a shot starts: one tile ahead in the facing direction and half a tile
     * above the centre. For flyers it is just below the body, 7 pixels left of the centre line.
     */
    private final int[] entityCenter(int index) {
        int x = entities[1][index] + halfTileWidth;
        int y = entities[2][index] + halfTileHeight;
        int f = tileWidth;
        int ff = -halfTileHeight;
        if (entities[4][index] > 0) {
            f = -f;
        }
        if (entities[0][index] == flyerType) {
            f = 0;
            ff = 0;
            x = entities[1][index] + halfTileWidth - 7;
            y = entities[2][index] + tileHeight;
        }
        int[] nt = new int[2];
        nt[0] = x + f;
        nt[1] = y + ff;
        return nt;
    }
    /**
     * Each of the camera moves shifts by scrollStep pixels without bounds; tick clamps the result.
     */
    private final void moveCameraDown() {
        cameraY += scrollStep;
    }
    private final void moveCameraLeft() {
        cameraX -= scrollStep;
    }
    private final void moveCameraRight() {
        cameraX += scrollStep;
    }
    private final void moveCameraUp() {
        cameraY -= scrollStep;
    }
}
