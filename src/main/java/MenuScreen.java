/*
 * Runs a phone game's front end: a splash sequence, a startup question that turns music on or off,
 * a main menu that shows one label at a time with two submenus, and scrollable text panels read
 * from resources. The long-running runApp loop drives it all. The key callbacks only record the
 * key in pendingAction, currentKey and the repeat flags, and the loop turns that into onKeyEvent
 * calls. Each call runs updateAndDraw into an off-screen buffer and then waitFrame, which repaints
 * through the owning GameScreen. openPanel sets panelPending, and the loop then hands over to
 * showPanel, whose runLoop scrolls text laid out by layoutText. Settings and progress live in
 * static DataStore fields, which leaveMenu saves before setting finished.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
	/**
	 * Raw device key codes. onKeyPressed maps the arrows, fire and left soft key onto keypad
	 * codes, so most of the class tests Canvas.KEY_NUM values. The right soft key keeps its raw
	 * value.
	 */
	static final int KEY_DOWN = -60;
	static final int KEY_FIRE = -26;
	/**
	 * Screen size shared by the static drawing helpers and every layout calculation here.
	 */
	static int screenHeight = 128;
	static final int KEY_LEFT = -61;
	static final int KEY_RIGHT = -62;
	static final int KEY_SOFT_LEFT = -1;
	static final int KEY_SOFT_RIGHT = -4;
	static final int KEY_UP = -59;
	static int screenWidth = 128;
	Image armImage;
	boolean armLoadFailed;
	static boolean blinkPrompt = true;
	static boolean soundOptionEnabled = false;
	GameScreen owner;
	boolean running;
	/**
	 * One int[7] per laid-out panel line, filled by setLineData: height, first and last index into
	 * textChars, alignment (0 left, 1 center, 2 right), pixel width, marker and top offset. After
	 * layoutText, entry 0's height slot holds the total text height instead.
	 */
	int[][] lineData;
	/**
	 * Pairs of first and last line index into lineData; layoutText fills only slot 0.
	 */
	int[][] lineRanges;
	int panelMargin;
	int panelHeight;
	int panelWidth;
	int selectedIndex;
	boolean drawingOverlay;
	BitmapFont metrics;
	static BitmapFont defaultFontMetrics;
	static Font font;
	static final int WHITE = 0xFFFFFF;
	int fontHeight;
	int halfFontHeight;
	int charSpacing;
	int lineGap;
	boolean finished;
	boolean loading = true;
	boolean busy;
	boolean directStart;
	int exitFlag;
	boolean hintRequested;
	boolean soundRequested;
	boolean vibrateRequested;
	int tickCount;
	boolean awaitingKey;
	int currentKey;
	/**
	 * Written by the key callbacks and polled by the runApp and runLoop loops, which run on
	 * another thread, hence volatile. Nonzero means a key was pressed and not yet released or
	 * consumed.
	 */
	volatile int pendingAction;
	boolean keyHandled;
	boolean pendingReset;
	boolean inputActive;
	boolean stopRequested;
	boolean repeatPending;
	boolean ready;
	char[] textChars;
	byte spareByte;
	int backColor;
	int textColor;
	int borderColor;
	int scrollY;
	int minLine;
	long lastPaintTime;
	int boxHeight;
	int topLine;
	int headerLine;
	int lineCount;
	int lastVisibleLine;
	boolean atBottom;
	int maxLines;
	int maxRanges;
	boolean compact;
	boolean compactHeader;
	int rangeIndex;
	int lastRange;
	boolean needsRedraw;
	int trackHeight;
	int thumbHeight;
	boolean touched;
	Image iconImage;
	int textOffset;
	int innerHeight;
	int textWidth;
	int halfTextWidth;
	int textX;
	int textY;
	int boxWidth;
	int centerX;
	int boxX;
	int boxY;
	boolean panelPending;
	static boolean showingSplash = true;
	private String[] panelNames;
	int footerHeight;
	int textPad;
	int leftPad;
	int rightPad;
	int headerHeight;
	Graphics bufferGraphics;
	boolean fullRedraw;
	Image bufferImage;
	private String[] labels;
	int menuState;
	int lastAction;
	byte modeByte;
	byte panelIndex;
	String panelName;
	int slideY;
	boolean iconFailed;
	/**
	 * Number of 3 ms polling steps a loop waits before acting on a held key again. A fresh press
	 * or a release sets it to 0 so the next pass acts at once.
	 */
	long sleepMs;
	long repeatDelay;
	long idleDelay;
	int maxOption;
	static boolean overlayFlag = false;
	/**
	 * True while the startup music question is on screen; updateAndDraw clears it once a key
	 * answers it.
	 */
	static boolean dialogOpen = true;
	boolean needsSetup;
	int itemCount;
	Thread loopThread;
	long frameStart;
	long frameEnd;
	/**
	 * Set by the credits-screen key sequence; lets the start submenu pick a level slot with left
	 * and right.
	 */
	static boolean levelUnlocked = false;
	boolean blinkOn;
	long lastBlinkTime;
	int imageX;
	int bannerHeight;
	int imageY;
	Image topImage;
	Image overlayImage;
	Image bannerImage;

	/**
	 * panelNames and panelIndex must be set before initBuffers runs, because it calls openPanel,
	 * which indexes panelNames.
	 */
	public MenuScreen(final GameScreen owner) {
		this.finished = false;
		this.modeByte = 1;
		this.needsSetup = true;
		this.itemCount = 100;
		this.labels = new String[this.itemCount + 2];
		this.selectedIndex = 1;
		this.menuState = 0;
		this.lastAction = -1;
		this.maxOption = 6;
		this.fullRedraw = true;
		this.panelNames = new String[] { "HELP", "CREDITS", "", "" };
		this.panelIndex = 0;
		this.ready = true;
		this.panelPending = false;
		this.imageX = 0;
		this.imageY = 0;
		this.tickCount = 0;
		this.hintRequested = false;
		this.soundRequested = false;
		this.vibrateRequested = false;
		this.awaitingKey = false;
		this.currentKey = 0;
		this.sleepMs = 7L;
		this.repeatDelay = 70L;
		this.idleDelay = 20L;
		this.slideY = 0;
		this.running = false;
		this.iconFailed = false;
		this.armLoadFailed = false;
		this.blinkOn = false;
		this.lastBlinkTime = 0L;
		this.bannerHeight = 20;
		this.directStart = true;
		this.exitFlag = 0;
		this.panelWidth = 206;
		this.panelHeight = 165;
		this.panelMargin = 12;
		this.busy = false;
		this.pendingAction = 0;
		this.inputActive = false;
		this.stopRequested = false;
		this.repeatPending = false;
		this.keyHandled = false;
		this.pendingReset = false;
		this.needsRedraw = true;
		this.atBottom = false;
		this.minLine = 1;
		this.charSpacing = 1;
		this.lineGap = 2;
		this.maxLines = 50;
		this.maxRanges = 4;
		this.owner = owner;
		this.initBuffers();
		GameScreen.soundEnabled = false;
	}

	/**
	 * Turns a signed Java byte into 0..255, for example -1 becomes 255, so the '}' test and the
	 * character mapping in layoutText see the byte as stored.
	 */
	private final int toUnsigned(int value) {
		if (value < 0) {
			value += 256;
		}
		return value;
	}

	/**
	 * Ends the menu. It stops the runApp loop, then paints and shows the loading message before
	 * the save, and drops images, labels and the buffer so they can be collected. finished is set
	 * last; onKeyEvent checks it after updateAndDraw returns and then closes the menu through the
	 * owner.
	 */
	private final void leaveMenu() {
		this.pendingAction = 0;
		this.running = false;
		this.topImage = null;
		this.overlayImage = null;
		this.bannerImage = null;
		drawLoading(this.bufferGraphics);
		this.waitFrame();
		this.loading = true;
		DataStore.save();
		this.bufferImage = null;
		this.bufferGraphics = null;
		this.topImage = null;
		this.overlayImage = null;
		this.bannerImage = null;
		this.labels = null;
		this.armImage = null;
		this.finished = true;
	}

	/**
	 * Computes the panel box layout and then lays out the text. fontHeight, textWidth and
	 * trackHeight must be set before layoutText runs, because it wraps lines and sizes the scroll
	 * thumb from them.
	 */
	private final void setupPanel(final String resource, final int size,
			final int x, final int y, final int width, final int height,
			final boolean compact, final boolean compactHeader,
			final Image iconImage, final int textColor, final int panelColor,
			final int borderColor) {
		this.fontHeight = this.metrics.getLineHeight();
		this.halfFontHeight = this.fontHeight >> 1;
		this.iconImage = iconImage;
		this.leftPad = 7;
		this.rightPad = 8;
		if (compactHeader) {
			this.headerHeight = 10;
			this.footerHeight = 10;
		} else {
			this.headerHeight = 19;
			this.footerHeight = 15;
		}

		// Narrow boxes get a smaller left pad, leaving a little more width for text.
		if (width < 127) {
			this.leftPad = 5;
			this.rightPad = 8;
		}

		if (height < 127) {
			this.headerHeight = this.fontHeight + 4;
			this.footerHeight = 10;
			this.lineGap = 1;
		}

		this.boxX = x;
		this.boxY = y;
		this.boxWidth = width;
		this.boxHeight = height;
		this.centerX = this.boxWidth >> 1;
		this.textX = x + this.leftPad;
		this.textY = this.boxY + this.headerHeight;
		this.textWidth = width - this.leftPad - this.rightPad;
		this.innerHeight = height - this.headerHeight - this.footerHeight;
		this.halfTextWidth = this.textWidth >> 1;
		this.textColor = textColor;
		this.backColor = panelColor;
		this.borderColor = borderColor;
		this.scrollY = 0;
		this.textOffset = 0;
		this.trackHeight = this.innerHeight - 4;
		this.needsRedraw = true;
		this.atBottom = false;
		this.compact = compact;
		this.compactHeader = compactHeader;
		this.layoutText(resource, size);
		// Counts the whole lines that fit and centers them vertically. For example, innerHeight
		// 94, fontHeight 12 and lineGap 2 give 94/14 = 6 rows. The remainder is 94 - 72 - 10 = 12,
		// which is not above 12, so textPad is 6.
		int rows = this.innerHeight / (this.fontHeight + this.lineGap);
		int remainder = this.innerHeight - rows * this.fontHeight
				- (rows - 1) * this.lineGap;
		if (remainder > this.fontHeight) {
			++rows;
		}

		this.textPad = remainder >> 1;
	}

	private final void releaseResources() {
		this.textChars = null;
		this.lineData = null;
		this.lineRanges = null;
		this.iconImage = null;
		this.lastRange = -1;
	}

	/**
	 * Must run before any drawing or panel setup, since drawMessage, drawTextAt, drawPanel and
	 * showPanel read these statics.
	 */
	public static final void initFonts() {
		MenuScreen.defaultFontMetrics = BitmapFont.createInstance(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		MenuScreen.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Blocks the runApp thread until the panel is closed. drawingOverlay makes paintScreen draw
	 * the panel instead of the buffer, and it makes onKeyPressed pass keys to handleCheatKey. The
	 * panel fills the whole screen and has no icon.
	 */
	public final void showPanel() {
		this.metrics = MenuScreen.defaultFontMetrics;
		this.drawingOverlay = true;
		this.setupPanel(this.panelName, 512, 0, 0, MenuScreen.screenWidth,
				MenuScreen.screenHeight, false, false, null, WHITE, 23983, 0);
		this.runLoop(false);
		this.releaseResources();
		this.drawingOverlay = false;
	}

	/**
	 * Normalises the key and records it for the polling loops instead of acting at once. sleepMs 0
	 * lets the next pass run without delay, and repeatPending marks a fresh press. handleCheatKey
	 * gets the unmapped code, so an up arrow (remapped to KEY_NUM2) does not count as the digit 2.
	 */
	protected final void onKeyPressed(int keyCode) {
		int originalKey = keyCode;
		if (keyCode == KEY_UP) {
			keyCode = Canvas.KEY_NUM2;
		}

		if (keyCode == KEY_DOWN) {
			keyCode = Canvas.KEY_NUM8;
		}

		if (keyCode == KEY_LEFT) {
			keyCode = Canvas.KEY_NUM4;
		}

		if (keyCode == KEY_RIGHT) {
			keyCode = Canvas.KEY_NUM6;
		}

		if (keyCode == KEY_SOFT_LEFT | keyCode == KEY_FIRE) {
			keyCode = Canvas.KEY_NUM5;
		}

		if (this.drawingOverlay) {
			this.handleCheatKey(originalKey);
		}

		this.currentKey = keyCode;
		this.keyHandled = false;
		this.inputActive = false;
		this.pendingAction = keyCode;
		this.sleepMs = 0L;
		this.repeatPending = true;
	}

	/**
	 * Runs one menu step. busy keeps a second event from entering while a frame is drawn, and
	 * events are ignored during the splash and while loading. When the step finished the menu, the
	 * flags set by handleCheatKey are copied to GameScreen before closeMenu.
	 */
	protected final void onKeyEvent(final int keyCode) {
		if (!MenuScreen.showingSplash && !this.loading && !this.busy) {
			this.busy = true;
			this.currentKey = keyCode;
			this.updateAndDraw();
			this.waitFrame();
			this.busy = false;
			if (this.finished) {
				MenuScreen.overlayFlag = false;
				if (this.hintRequested) {
					GameScreen.hintFlag = true;
				}

				if (this.soundRequested) {
					GameScreen.soundFlag = true;
				}

				if (this.vibrateRequested) {
					GameScreen.vibrateFlag = true;
				}

				this.owner.closeMenu();
			}
		}
	}

	/**
	 * If no loop has consumed the press yet (keyHandled false), the key is kept and pendingReset
	 * tells runLoop to clear it after one use, so a quick tap still scrolls one line. In the same
	 * way, if inputActive is false, pendingAction stays set for one more pass and stopRequested
	 * clears it afterwards.
	 */
	protected final void onKeyReleased(final int keyCode) {
		if (this.keyHandled) {
			this.currentKey = 0;
		} else {
			this.pendingReset = true;
		}

		if (this.inputActive) {
			this.pendingAction = 0;
		} else {
			this.stopRequested = true;
		}

		this.sleepMs = 0L;
		this.repeatPending = false;
	}

	// cheat codes typed on the credits screen: '#' followed by a digit
	private final void handleCheatKey(final int keyCode) {
		if (this.panelIndex == 1 & keyCode != 0) {
			switch (keyCode) {
			case Canvas.KEY_POUND:
				this.awaitingKey = true;
				break;
			// The digit 2 alone sets levelUnlocked. After '#', it also sets difficulty to
			// levelCount, the upper wrap bound of the level picker. It leaves awaitingKey set, so
			// '#', 2, 7 still requests the hint.
			case Canvas.KEY_NUM2:
				if (this.awaitingKey) {
					DataStore.difficulty = GameScreen.levelCount;
				}

				MenuScreen.levelUnlocked = true;
				break;
			case Canvas.KEY_NUM7:
				if (this.awaitingKey) {
					this.hintRequested = true;
				}

				this.awaitingKey = false;
				break;
			case Canvas.KEY_NUM8:
				if (this.awaitingKey) {
					this.soundRequested = true;
				}

				this.awaitingKey = false;
				break;
			case Canvas.KEY_NUM9:
				if (this.awaitingKey) {
					this.vibrateRequested = true;
				}

				this.awaitingKey = false;
				break;
			default:
				this.awaitingKey = false;
			}
		}

		this.keyHandled = false;
	}

	/**
	 * The panel's own loop on the caller's thread. When a key is pending it waits out the repeat
	 * delay in 3 ms steps, scrolls one line for up or down, or exits on select or a soft key. It
	 * then repaints if needed and pads each pass to at least 20 ms. With forced set, key handling
	 * is skipped, so nothing ends the loop.
	 */
	private final void runLoop(final boolean forced) {
		boolean looping = true;
		// Starts at the last line of the range; the first drawPanel then narrows it to the last
		// line that actually fit.
		this.lastVisibleLine = this.lineRanges[this.rangeIndex][1];
		this.flushFrame();

		while (looping) {
			if (this.pendingAction != 0 | forced) {
				this.inputActive = true;
				this.frameStart = System.currentTimeMillis();

				for (int step = 0; step < this.sleepMs; ++step) {
					try {
						Thread.sleep(3L);
					} catch (Exception ignored) {
					}

					if (this.pendingAction == 0 | this.repeatPending) {
						break;
					}
				}

				if (!forced) {
					// Scrolls only after the previous move has been painted (drawPanel clears
					// needsRedraw), so each held-key step moves exactly one line.
					boolean idle = !this.needsRedraw;
					switch (this.currentKey) {
						case KEY_SOFT_RIGHT:
						case KEY_SOFT_LEFT:
						case Canvas.FIRE:
						case Canvas.KEY_NUM5:
							this.currentKey = 0;
							looping = false;
							break;
						case Canvas.UP:
						case Canvas.KEY_NUM2:
							// headerLine + 1 is the first body line, because the header row is
							// drawn as the title.
							if (this.topLine > this.headerLine + 1 && idle) {
								--this.topLine;
								this.needsRedraw = true;
							}
							break;
						case Canvas.DOWN:
						case Canvas.KEY_NUM8:
							// Down stops once drawPanel has reported that the last line fits
							// (atBottom), or when topLine runs past lineCount.
							if (this.topLine - this.headerLine < this.lineCount
									&& !this.atBottom && idle) {
								++this.topLine;
								this.needsRedraw = true;
							}
							break;
						default:
							break;
					}

					this.keyHandled = true;
					// A key released before it was consumed still acts once and is then cleared
					// here.
					if (this.pendingReset) {
						this.currentKey = 0;
						this.pendingReset = false;
					}
				}

				if (this.needsRedraw) {
					this.flushFrame();
				}

				this.frameEnd = System.currentTimeMillis();
				// Pads short passes to 20 ms while a key is held; for example, a pass that took 8
				// ms sleeps 12 ms more.
				if (this.pendingAction != 0
						&& this.frameEnd - this.frameStart < 20L) {
					try {
						Thread.sleep(20L - this.frameEnd + this.frameStart);
					} catch (Exception ignored) {
					}
				}

				if (this.stopRequested) {
					this.pendingAction = 0;
					this.stopRequested = false;
					this.sleepMs = 0L;
				}

				// Same repeat scheme as runApp but with shorter steps. A held key waits 7 steps
				// (about 21 ms), while the pass right after a fresh press leaves repeatDelay, 70
				// steps (about 210 ms).
				for (this.sleepMs = 7L; this.repeatPending; this.sleepMs = this.repeatDelay) {
					this.repeatPending = false;
				}
			}
		}

	}

	/**
	 * index must stay below maxLines (50). A row array is allocated the first time its index is
	 * used and reused afterwards.
	 */
	private final void setLineData(final int index, final int height,
			final int startChar, final int endChar, final int align,
			final int width, final int marker, final int top) {
		if (this.lineData[index] == null) {
			this.lineData[index] = new int[7];
		}

		this.lineData[index][0] = height;
		this.lineData[index][1] = startChar;
		this.lineData[index][2] = endChar;
		this.lineData[index][3] = align;
		this.lineData[index][4] = width;
		this.lineData[index][5] = marker;
		this.lineData[index][6] = top;
	}

	// '}' ends the text, '{' and '\r' break lines, '[' '|' ']' set left/center/right alignment
	private final void layoutText(final String resource, final int size) {
		// Text before the first line break ends up in row 0, which drawPanel shows centered in the
		// header, and body rows start at 1.
		int align = 0;
		int startChar = -1;
		int endChar = -1;
		int marker = -1;
		int lineWidth = 0;
		int lineHeight = 0;
		int lineIndex = 0;
		int rangeStart = 0;
		int rangeSlot = 0;
		int lineTop = 0;
		int breakWidth = -1;
		byte[] bs = DataStore.instance.readResource(resource, size);
		int length;
		// The length stops at the first '}' byte or at the end of the data.
		for (length = 0; length < bs.length
				&& (char) this.toUnsigned(bs[length]) != '}'; ++length) {
		}

		this.textChars = new char[length];
		for (int pos = 0; pos < length; ++pos) {
			int value = this.toUnsigned(bs[pos]);
			// map single-byte Cyrillic (0xC0-0xFF) to Unicode
			this.textChars[pos] = (char) (value >= 192 && value <= 255 ? value + 848 : value);
		}

		this.lineData = new int[this.maxLines][];
		this.lineRanges = new int[this.maxRanges][];
		this.lineRanges[0] = new int[2];
		this.setLineData(0, lineHeight, startChar, endChar, align, lineWidth, marker, lineTop);
		int breakIndex = 0;

		for (int pos = 0; pos < this.textChars.length; ++pos) {
			switch (this.textChars[pos]) {
			// Ends the line and also skips the following character through ++pos. Unlike '{', it
			// does not advance lineTop.
			case '\r':
				this.setLineData(lineIndex, lineHeight, startChar, endChar, align, lineWidth, marker, lineTop);
				++lineIndex;
				lineHeight = this.fontHeight;
				startChar = -1;
				endChar = -1;
				lineWidth = 0;
				marker = -1;
				breakIndex = -1;
				this.setLineData(lineIndex, lineHeight, startChar, endChar, align, lineWidth, marker, lineTop);
				++pos;
				break;
			// These characters record a possible wrap point and the width so far, then fall
			// through to be measured like any other character.
			case ' ':
			case ',':
			case '.':
				breakIndex = pos;
				breakWidth = lineWidth;
			default:
				// Wraps when the next character would pass textWidth. For example, with textWidth
				// 100 and lineWidth 96, a character of advance 5 plus spacing 1 makes 102. If a
				// break was seen after the line start, pos rewinds to just after it and the ended
				// line keeps the width up to the break. Otherwise the overflowing character starts
				// the new line.
				if (lineWidth + this.metrics.charAdvance(this.textChars[pos])
						+ this.charSpacing > this.textWidth) {
					if (breakIndex > startChar) {
						pos = breakIndex + 1;
						lineWidth = breakWidth;
						endChar = pos - 1;
					}

					this.setLineData(lineIndex, lineHeight, startChar, endChar, align, lineWidth, marker, lineTop);
					++lineIndex;
					lineHeight = this.fontHeight;
					startChar = pos;
					endChar = pos;
					lineWidth = this.metrics.charAdvance(this.textChars[pos])
							+ this.charSpacing;
					marker = -1;
					lineTop += lineHeight + this.lineGap;
					this.setLineData(lineIndex, lineHeight, startChar, endChar, align, lineWidth, marker, lineTop);
				} else {
					lineWidth += this.metrics.charAdvance(this.textChars[pos])
							+ this.charSpacing;
					// The first drawable character of a line sets its start, end and a fallback
					// break point.
					if (startChar < 0) {
						startChar = pos;
						endChar = pos;
						breakIndex = pos;
						breakWidth = 0;
					} else {
						++endChar;
					}
				}
				break;
			case '[':
				align = 0;
				break;
			case ']':
				align = 2;
				break;
			// Forces a new line. A row that already has text is saved first, and lineTop advances
			// by one font height plus lineGap, for example 12 + 2 = 14 px.
			case '{':
				if (lineWidth > 0) {
					this.setLineData(lineIndex, lineHeight, startChar, endChar, align, lineWidth, marker, lineTop);
				}

				++lineIndex;
				lineHeight = this.fontHeight;
				startChar = -1;
				endChar = -1;
				lineWidth = 0;
				marker = -1;
				breakIndex = -1;
				lineTop += lineHeight + this.lineGap;
				this.setLineData(lineIndex, lineHeight, startChar, endChar, align, lineWidth, marker, lineTop);
				break;
			case '|':
				align = 1;
				break;
			}
		}

		this.setLineData(lineIndex, lineHeight, startChar, endChar, align, lineWidth, marker, lineTop);
		this.lineRanges[rangeSlot][0] = rangeStart;
		this.lineRanges[rangeSlot][1] = lineIndex;
		// the first entry holds the total text height
		this.lineData[rangeStart][0] = lineTop;
		this.lastRange = rangeSlot;
		this.rangeIndex = 0;
		this.headerLine = 0;
		// topLine 1 skips the header row, so the body starts scrolled to the top.
		this.topLine = 1;
		this.lineCount = this.lineRanges[0][1] - this.lineRanges[0][0];
		// Thumb size is the track scaled by the visible fraction. For example, trackHeight 90 and
		// total text height 300 give 90*90/300 = 27, clamped to between 2 and trackHeight.
		this.thumbHeight = this.trackHeight * this.trackHeight
				/ this.lineData[this.headerLine][0];
		if (this.thumbHeight < 2) {
			this.thumbHeight = 2;
		} else if (this.thumbHeight > this.trackHeight) {
			this.thumbHeight = this.trackHeight;
		}

	}

	/**
	 * Fills labels with the current list's entries from GameScreen.texts[0] and returns how many
	 * there are; callers use count - 1 as maxOption. Mode 0 is the main list (entries 0 to 5),
	 * mode 1 a single start label, and mode 2 the settings list (entries 6 to 9).
	 */
	private final byte buildMenu(final int mode) {
		int count = 6;
		int first = 0;
		int last = 6;
		String[] allTexts = new String[13];
		System.arraycopy(GameScreen.texts[0], 0, allTexts, 0, allTexts.length);
		switch (mode) {
		case 1:
			first = 0;
			last = 0;
			count = 1;
			// With levels unlocked, the single label names the chosen slot, for example "Level 3".
			if (MenuScreen.levelUnlocked) {
				this.labels[0] = new StringBuffer().append("Level ")
						.append(DataStore.slot).toString();
			} else {
				this.labels[0] = GameScreen.texts[0][13];
			}
			break;
		case 2:
			first = 6;
			last = 10;
			count = 4;
			break;
		default:
			break;
		}

		// Entries 10 to 12 stand in for entries 6 to 8 while the matching setting is on, so each
		// settings label reflects the current state. Only the copy is changed.
		if (DataStore.musicOn) {
			allTexts[6] = allTexts[10];
		}

		if (DataStore.vibrateOn) {
			allTexts[7] = allTexts[11];
		}

		if (DataStore.soundOn) {
			allTexts[8] = allTexts[12];
		}

		int target = 0;

		for (int source = first; source < last; ++source) {
			this.labels[target] = allTexts[source];
			++target;
		}

		return (byte) count;
	}

	/**
	 * Clears the screen to black and draws one centered white line at mid-height. The single loop
	 * pass (line == 1) builds the message from GameScreen.texts[1][1] and DataStore.slot, and
	 * drawText decides whether it is drawn.
	 */
	public static final void drawMessage(final Graphics graphics,
			final String text, final boolean drawText) {
		graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
		graphics.setColor(0, 145, 15);
		graphics.setColor(0);
		graphics.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
		graphics.setColor(255, 255, 255);
		int textY = (MenuScreen.screenHeight >> 1)
				- (MenuScreen.defaultFontMetrics.getLineHeight() >> 1);
		int lineStep = 0;
		String message = text;
		graphics.setFont(MenuScreen.font);

		for (int line = 1; line < 2; ++line) {
			if (line == 1) {
				textY += lineStep;
				message = new StringBuffer().append(GameScreen.texts[1][1])
						.append(String.valueOf(DataStore.slot)).toString();
			}

			if (drawText | line < 1) {
				drawTextCentered(graphics, message, textY);
			}
		}
	}

	public static final void drawLoading(final Graphics graphics) {
		drawMessage(graphics, GameScreen.texts[1][0], true);
	}

	static final void playMenuMusic() {
		if (DataStore.musicOn) {
			GameScreen.setSoundEvent(GameScreen.menuMusic);
		}
	}

	/**
	 * Loads saved data once. It then preselects index 1 of the main list when hasSavedProgress is
	 * true, and index 0 otherwise.
	 */
	private final void loadSettings() {
		this.needsSetup = false;
		DataStore.load();
		this.selectedIndex = 0;
		if (this.hasSavedProgress()) {
			this.selectedIndex = 1;
		}
	}

	/**
	 * Paints the menu background. The full-screen layer (top image, sliding overlay, particles) is
	 * redrawn only while fullRedraw is set. The bottom bar, banner strip and arm frames are drawn
	 * on every call. Exceptions are swallowed, so a failed image leaves a partial frame instead of
	 * stopping the loop.
	 */
	private final void drawBanner(final Graphics graphics) {
		graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);

		try {
			if (this.fullRedraw) {
				this.fullRedraw = false;
				graphics.setColor(0);
				graphics.fillRect(0, 0, MenuScreen.screenWidth,
						MenuScreen.screenHeight);
				if (this.topImage == null & !this.iconFailed) {
					try {
						this.topImage = Image.createImage("/or.png");
					} catch (Exception ignored) {
						this.iconFailed = true;
					}
				}

				// The banner strip is cut from the bottom of the top image by drawing it shifted
				// up by its height minus bannerHeight.
				if (this.bannerImage == null) {
					this.bannerHeight = MenuScreen.defaultFontMetrics.getLineHeight() + 6;
					this.bannerImage = Image.createImage(
							MenuScreen.screenWidth, this.bannerHeight);
					Graphics bg = this.bannerImage.getGraphics();
					bg.setColor(0);
					bg.fillRect(0, 0, MenuScreen.screenWidth,
							this.bannerHeight);
					if (this.topImage != null) {
						bg.drawImage(
								this.topImage,
								0,
								-(this.topImage.getHeight() - this.bannerHeight),
								Graphics.TOP | Graphics.LEFT);
					}
				}

				if (this.topImage != null) {
					graphics.drawImage(this.topImage,
							MenuScreen.screenWidth - this.topImage.getWidth()
									>> 1, 0, Graphics.TOP | Graphics.LEFT);
				}

				if (MenuScreen.screenHeight > 80 | this.topImage == null) {
					if (this.overlayImage == null) {
						this.overlayImage = Image.createImage("/or_f.png");
					}

					// Once the music question is answered, the overlay slides down 20 px per frame
					// until it rests just above the banner. For example, screen 128, banner 20 and
					// overlay 60 give a limit of 48, reached after three steps (20, 40, 48). Each
					// step sets fullRedraw for another pass.
					if (!MenuScreen.dialogOpen) {
						graphics.drawImage(this.overlayImage,
								MenuScreen.screenWidth
								- this.overlayImage.getWidth() >> 1,
								this.slideY, Graphics.TOP | Graphics.LEFT);
						int slideLimit = MenuScreen.screenHeight - this.bannerHeight
								- this.overlayImage.getHeight();
						if (this.slideY < slideLimit) {
							this.slideY += 20;
							if (this.slideY > slideLimit) {
								this.slideY = slideLimit;
							}

							this.fullRedraw = true;
						}
					}
				}

				// Particles keep fullRedraw set, so the background is repainted on every menu
				// frame after the question.
				if (!MenuScreen.dialogOpen) {
					this.fullRedraw = true;

					try {
						this.owner.drawParticles(this.bufferGraphics, 75);
					} catch (Exception ignored) {
					}
				}

				if (!MenuScreen.dialogOpen & !this.fullRedraw) {
					this.topImage = null;
					this.overlayImage = null;
				}
			}

			// The bottom bar is at least as tall as the banner, so the banner always sits inside
			// it.
			int barHeight = MenuScreen.defaultFontMetrics.getLineHeight() + 4;
			if (barHeight < this.bannerHeight) {
				barHeight = this.bannerHeight;
			}

			graphics.setColor(8388479);
			graphics.fillRect(0, MenuScreen.screenHeight - barHeight,
					MenuScreen.screenWidth, barHeight);
			int bannerWidth = this.bannerImage.getWidth();
			int bannerX = (MenuScreen.screenWidth - bannerWidth) / 2;
			int bannerY = MenuScreen.screenHeight - this.bannerHeight;
			graphics.drawImage(this.bannerImage, bannerX, bannerY, Graphics.TOP | Graphics.LEFT);
			if (!MenuScreen.dialogOpen & !this.armLoadFailed) {
				if (this.armImage == null) {
					try {
						this.armImage = Image.createImage("/arm.png");
					} catch (Exception ignored) {
						this.armLoadFailed = true;
					}
				}

				// the arm image holds two frames side by side: the left one
				// is drawn at the left edge, the right one at the right edge
				int armWidth = this.armImage.getWidth() >> 1;
				int armHeight = this.armImage.getHeight();
				int armX = 1;
				// The blink phase shifts both arm frames 2 px inward.
				if (this.blinkOn) {
					armX += 2;
				}

				int gapLeft = armX + armWidth + 2;
				int armY = MenuScreen.screenHeight - this.bannerHeight
						+ (this.bannerHeight - armHeight >> 1);
				graphics.setClip(armX, armY, armWidth, armHeight);
				graphics.drawImage(this.armImage, armX, armY, Graphics.TOP | Graphics.LEFT);
				int gapRight = MenuScreen.screenWidth - gapLeft;
				int rightArmX = MenuScreen.screenWidth - armX - armWidth;
				graphics.setClip(rightArmX, armY, armWidth, armHeight);
				graphics.drawImage(this.armImage, rightArmX - armWidth, armY, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, MenuScreen.screenWidth,
						MenuScreen.screenHeight);
				graphics.setColor(0);
				// Blacks out the banner between the two arm frames, leaving a 2 px margin next to
				// each.
				graphics.fillRect(gapLeft, armY, gapRight - gapLeft, armHeight);
			}
		} catch (Exception ignored) {
		}

		graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
	}

	/**
	 * Flips blinkOn when at least 333 ms have passed since the last flip; calls that come sooner
	 * change nothing.
	 */
	private final void updateBlink() {
		long now = System.currentTimeMillis();
		if (now < this.lastBlinkTime + 333L) {
			return;
		}
		this.lastBlinkTime = now;
		this.blinkOn = !this.blinkOn;
	}

	/**
	 * One menu step: applies currentKey to the state, then redraws the background and the single
	 * visible label into the buffer. While dialogOpen is set it handles only the music question.
	 * menuState 0 is the main list, 1 the start or level picker, and 2 the settings list. Keys 4
	 * and 6 cycle selectedIndex with wraparound, and 5 activates the entry.
	 */
	final void updateAndDraw() {
		if (MenuScreen.showingSplash) {
			return;
		}
		if (MenuScreen.dialogOpen) {
			this.drawBanner(this.bufferGraphics);
			switch (this.currentKey) {
			// Select, key 4, fire or the left soft key turn music on. Key 6, '#' or the right soft
			// key turn it off. Any other key leaves the question open.
			case KEY_FIRE:
			case KEY_SOFT_LEFT:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
				DataStore.musicOn = true;
				MenuScreen.dialogOpen = false;
				break;
			case KEY_SOFT_RIGHT:
			case Canvas.KEY_POUND:
			case Canvas.KEY_NUM6:
				DataStore.musicOn = false;
				MenuScreen.dialogOpen = false;
				break;
			default:
				break;
			}

			if (!MenuScreen.dialogOpen) {
				DataStore.save();
				playMenuMusic();
				this.fullRedraw = true;
				this.currentKey = 0;
				this.pendingAction = 0;
			}

			// Draws the prompt above the banner, with the two soft-key labels below it at the left
			// and right screen edges.
			String prompt = GameScreen.texts[1][2];
			int lineHeight = MenuScreen.defaultFontMetrics.getLineHeight() + 3;
			int bannerSpace = this.bannerHeight + 2;
			int promptY = MenuScreen.screenHeight - lineHeight - bannerSpace;
			int clearY = promptY - 2;
			this.bufferGraphics.setColor(0);
			this.bufferGraphics.fillRect(0, clearY, MenuScreen.screenWidth,
					MenuScreen.screenHeight - clearY);
			if (this.blinkOn | !MenuScreen.blinkPrompt) {
				this.bufferGraphics.setColor(WHITE);
				drawTextCentered(this.bufferGraphics, prompt, promptY);
			}

			if (MenuScreen.blinkPrompt) {
				this.fullRedraw = true;
			}

			this.bufferGraphics.setColor(WHITE);
			int softKeyY = promptY + bannerSpace;
			MenuScreen.defaultFontMetrics.drawString(this.bufferGraphics,
					GameScreen.texts[1][3], 1, softKeyY, Graphics.TOP | Graphics.LEFT);
			String rightLabel = GameScreen.texts[1][4];
			MenuScreen.defaultFontMetrics.drawString(this.bufferGraphics,
					rightLabel, MenuScreen.screenWidth - 1
					- MenuScreen.defaultFontMetrics.measureString(rightLabel),
					softKeyY, Graphics.TOP | Graphics.LEFT);
			return;
		}

		// '#' acts as the right soft key unless the credits panel is pending.
		if ((!this.panelPending | this.panelIndex != 1) && this.currentKey == Canvas.KEY_POUND) {
			this.currentKey = KEY_SOFT_RIGHT;
		}

		// Back and select clear pendingAction, so holding them does not repeat the action.
		if (this.currentKey == KEY_SOFT_RIGHT | this.currentKey == Canvas.KEY_NUM5) {
			this.pendingAction = 0;
		}

		// maxOption is computed before the keys are handled, so wraparound uses the size of the
		// list currently shown.
		this.maxOption = this.buildMenu(this.menuState) - 1;
		if (this.currentKey == KEY_SOFT_RIGHT) {
			switch (this.menuState) {
			case 0:
				GameScreen.stopMusic();
				MainMIDlet.quit();
				break;
			case 1:
				this.menuState = 0;
				this.selectedIndex = 0;
				break;
			case 2:
				this.selectedIndex = 3;
				// In settings, back selects entry 3 and is handled as a select, reusing that
				// entry's return to the main list.
				this.currentKey = Canvas.KEY_NUM5;
				break;
			default:
				break;
			}
		}

		switch (this.currentKey) {
		case Canvas.KEY_NUM4:
			--this.selectedIndex;
			if (this.selectedIndex < 0) {
				this.selectedIndex = this.maxOption;
			}

			// Without saved progress, entry 1 is skipped. For example, moving left from 2 lands on
			// 1 and then steps on to 0.
			if (this.menuState == 0
					& !this.hasSavedProgress() & this.selectedIndex == 1) {
				--this.selectedIndex;
			}

			if (this.menuState == 2 & !MenuScreen.soundOptionEnabled
					&& this.selectedIndex == 2) {
				this.selectedIndex = 1;
			}

			// In the level picker, left lowers the slot and wraps from 1 to difficulty.
			if (this.menuState == 1 & MenuScreen.levelUnlocked) {
				--DataStore.slot;
				if (DataStore.slot < 1) {
					DataStore.slot = DataStore.difficulty;
				}
			}
			break;
		case Canvas.KEY_NUM5:
			switch (this.menuState) {
			case 0:
				switch (this.selectedIndex) {
				// -1 is set only by initMenuState for panelIndex 2, which leaves the menu at once.
				case -1:
					this.leaveMenu();
					break;
				case 0:
					// With levels unlocked, progress is reset when the picker opens. Otherwise the
					// reset happens when the start label is confirmed in state 1.
					if (MenuScreen.levelUnlocked) {
						resetProgress();
					}

					this.menuState = 1;
					this.selectedIndex = 0;
					break;
				case 1:
					if (this.hasSavedProgress()) {
						DataStore.score = 1;
						this.leaveMenu();
					}
					break;
				case 2:
					this.menuState = 2;
					this.selectedIndex = 0;
					break;
				case 3:
					this.panelIndex = 0;
					// Returns without drawing, because runApp will see panelPending and run
					// showPanel.
					this.openPanel();
					return;
				case 4:
					this.panelIndex = 1;
					this.openPanel();
					return;
				case 5:
					GameScreen.stopMusic();
					MainMIDlet.quit();
					break;
				default:
					break;
				}
				break;
			case 1:
				if (!MenuScreen.levelUnlocked) {
					resetProgress();
				}

				this.leaveMenu();
				break;
			case 2:
				switch (this.selectedIndex) {
				case 0:
					// Each toggle is saved at once. Turning music off stops it; turning it on
					// restarts the menu music.
					DataStore.musicOn = !DataStore.musicOn;
					this.lastAction = -1;
					DataStore.save();
					if (!DataStore.musicOn) {
						GameScreen.stopMusic();
						break;
					}
					playMenuMusic();
					break;
				case 1:
					DataStore.vibrateOn = !DataStore.vibrateOn;
					this.lastAction = -1;
					DataStore.save();
					break;
				case 2:
					DataStore.soundOn = !DataStore.soundOn;
					this.lastAction = -1;
					DataStore.save();
					break;
				case 3:
					this.menuState = 0;
					this.selectedIndex = 2;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case Canvas.KEY_NUM6:
			++this.selectedIndex;
			if (this.selectedIndex > this.maxOption) {
				this.selectedIndex = 0;
			}

			if (this.menuState == 0
					& !this.hasSavedProgress() & this.selectedIndex == 1) {
				++this.selectedIndex;
			}

			if (this.menuState == 2 & !MenuScreen.soundOptionEnabled
					&& this.selectedIndex == 2) {
				this.selectedIndex = 3;
			}

			if (this.menuState == 1 & MenuScreen.levelUnlocked) {
				++DataStore.slot;
				if (DataStore.slot > DataStore.difficulty) {
					DataStore.slot = 1;
				}
			}
			break;
		default:
			break;
		}

		// leaveMenu has released the buffer and labels, so nothing may be drawn.
		if (this.finished) {
			return;
		}

		this.drawBanner(this.bufferGraphics);
		// The list is rebuilt because menuState may have changed, then selectedIndex is clamped
		// into its new range.
		this.maxOption = this.buildMenu(this.menuState) - 1;
		if (this.selectedIndex < 0) {
			this.selectedIndex = this.maxOption;
		}

		if (this.selectedIndex > this.maxOption) {
			this.selectedIndex = 0;
		}

		String label = this.labels[this.selectedIndex];
		// Centers the label inside the banner when a line fits in it; otherwise it sits one line
		// above the bottom.
		int lineHeight = MenuScreen.defaultFontMetrics.getLineHeight() + 3;
		int labelY = MenuScreen.screenHeight - lineHeight;
		if (lineHeight <= this.bannerHeight) {
			labelY = MenuScreen.screenHeight - this.bannerHeight
					+ (this.bannerHeight - MenuScreen.defaultFontMetrics.getLineHeight()
							+ 2) / 2;
		}

		this.bufferGraphics.setColor(WHITE);
		// Entry 1 is grayed out when there is no saved progress to continue.
		if (1 == this.selectedIndex & this.menuState == 0
				&& !this.hasSavedProgress()) {
			this.bufferGraphics.setColor(170, 170, 170);
		}

		drawTextCentered(this.bufferGraphics, label, labelY - 1);
	}

	/**
	 * Resets to a new game: slot 1, zero score and bonus, and zeroes saveBuffer from index 10 up
	 * to recordSize. The first 10 bytes are left as they are.
	 */
	static final void resetProgress() {
		DataStore.slot = 1;
		DataStore.score = 0;
		DataStore.bonus = 0;
		GameScreen.levelIndex = 0;
		GameScreen.packedValue = 0;

		for (int index = 10; index < DataStore.recordSize; ++index) {
			DataStore.saveBuffer[index] = 0;
		}

	}

	/**
	 * The owner's paint path. A panel is drawn straight to the screen graphics, while the menu is
	 * copied from the off-screen buffer. A missing buffer after leaveMenu only raises an exception
	 * that is swallowed.
	 */
	public void paintScreen(final Graphics graphics) {
		if (this.needsSetup) {
			this.loadSettings();
		}

		graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
		if (this.drawingOverlay) {
			this.drawPanel(graphics);
			return;
		}

		try {
			graphics.drawImage(this.bufferImage, this.imageX, this.imageY,
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception ignored) {
		}

	}

	/**
	 * Paints the panel: background, optional centered icon, header and footer bars each edged with
	 * three shaded lines, the header row as a centered title, then the body lines from topLine
	 * that fit, and a scroll bar unless compact. It clears needsRedraw first so runLoop can scroll
	 * again.
	 */
	private final void drawPanel(final Graphics graphics) {
		this.needsRedraw = false;
		graphics.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		graphics.setColor(this.backColor);
		graphics.fillRect(this.boxX, this.textY, this.boxWidth,
				this.innerHeight);
		if (this.iconImage != null) {
			graphics.drawImage(this.iconImage, this.boxX + this.centerX,
					this.boxY + (this.boxHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}

		int right = this.boxX + this.boxWidth;
		int bottom = this.boxY + this.boxHeight;
		graphics.setColor(this.borderColor);
		graphics.fillRect(this.boxX, this.boxY, this.boxWidth, this.headerHeight);
		graphics.fillRect(this.boxX, bottom - this.footerHeight, this.boxWidth,
				this.footerHeight);
		graphics.setColor(0, 37, 69);
		graphics.drawLine(this.boxX, this.boxY + this.headerHeight - 3, right,
				this.boxY + this.headerHeight - 3);
		graphics.drawLine(this.boxX, bottom - this.footerHeight + 2, right, bottom
				- this.footerHeight + 2);
		graphics.setColor(0, 74, 140);
		graphics.drawLine(this.boxX, this.boxY + this.headerHeight - 2, right,
				this.boxY + this.headerHeight - 2);
		graphics.drawLine(this.boxX, bottom - this.footerHeight + 1, right,
				bottom - this.footerHeight + 1);
		graphics.setColor(0, 117, 221);
		graphics.drawLine(this.boxX, this.boxY + this.headerHeight - 1,
				right, this.boxY + this.headerHeight - 1);
		graphics.drawLine(this.boxX, bottom - this.footerHeight + 0, right, bottom
				- this.footerHeight + 0);
		graphics.setColor(this.textColor);
		MenuScreen.defaultFontMetrics.drawChars(graphics, this.textChars,
				this.lineData[this.headerLine][1],
				this.lineData[this.headerLine][2]
						- this.lineData[this.headerLine][1] + 1,
						this.boxX + this.centerX, this.boxY + this.headerHeight - 5,
						Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setClip(this.textX - 2, this.textY, this.textWidth + 2,
				this.innerHeight);
		int lineY = this.textY + this.textPad;
		int firstLine = this.topLine;
		int lastLine = this.lastVisibleLine;
		int limitY = this.textY + this.innerHeight - this.textPad;
		int line = firstLine;

		// Stops at lastVisibleLine or at the first line whose bottom would pass limitY.
		for (; line <= lastLine && lineY + this.lineData[line][0] <= limitY;
				lineY += this.lineData[line][0] + this.lineGap, line++) {
			int start = this.lineData[line][1];
			int end = this.lineData[line][2];
			// Rows with start or end at -1 are blank; they only take vertical space.
			if (start >= 0 & end >= 0) {
				int lineX;
				int anchor;
				switch (this.lineData[line][3]) {
				case 0:
					lineX = this.textX;
					anchor = Graphics.LEFT;
					break;
				case 1:
					lineX = this.textX + this.halfTextWidth;
					anchor = Graphics.HCENTER;
					break;
				case 2:
					lineX = this.textX + this.textWidth;
					anchor = Graphics.RIGHT;
					break;
				default:
					lineX = this.textX;
					anchor = Graphics.LEFT;
					break;
				}

				MenuScreen.defaultFontMetrics.drawChars(graphics, this.textChars,
						start, end - start + 1, lineX, lineY, anchor | Graphics.TOP);
			}
		}

		// Running past the range's last line means the rest of the text fits, so atBottom blocks
		// further down-scrolling. Otherwise lastVisibleLine becomes the first line that did not
		// fit, so the next paint tries it again.
		if (line > this.lineRanges[this.rangeIndex][1]) {
			this.atBottom = true;
			this.lastVisibleLine = line - 1;
		} else {
			this.atBottom = false;
			this.lastVisibleLine = line;
		}

		if (!this.compact) {
			int barX = this.boxX + this.boxWidth - 7;
			int arrowY = this.boxY + this.headerHeight - 11;
			graphics.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
			graphics.setColor(this.textColor);
			// Small triangles above and below the track act as scroll arrows.
			graphics.drawLine(barX, arrowY + 4, barX + 4, arrowY + 4);
			graphics.drawLine(barX + 1, arrowY + 3, barX + 3, arrowY + 3);
			graphics.drawLine(barX + 2, arrowY + 2, barX + 2, arrowY + 2);
			graphics.drawLine(barX, arrowY + this.innerHeight + 17, barX + 4, arrowY
					+ this.innerHeight + 17);
			graphics.drawLine(barX + 1, arrowY + this.innerHeight + 18, barX
					+ 3, arrowY + this.innerHeight + 18);
			graphics.drawLine(barX + 2, arrowY + this.innerHeight + 19, barX + 2,
					arrowY + this.innerHeight + 19);
			graphics.setClip(barX, this.textY + 2, 5, this.trackHeight);
			// The thumb position is proportional to the top line's offset within the scrollable
			// height. For example, track 90, thumb 27, offset 100, total 300, innerHeight 94 and
			// fontHeight 12 give 63*100/218 = 28, clamped so the thumb stays in the track.
			int thumbY = (this.trackHeight - this.thumbHeight)
					* this.lineData[this.topLine][6]
							/ (this.lineData[this.headerLine][0]
									- this.innerHeight + this.fontHeight);
			if (thumbY + this.thumbHeight > this.trackHeight) {
				thumbY = this.trackHeight - this.thumbHeight;
			}

			graphics.setColor(0, 208, 242);
			graphics.drawRect(barX, this.textY + thumbY + 2, 4, this.thumbHeight
					- 1);
			graphics.setColor(23983);
			graphics.fillRect(barX + 1, this.textY + thumbY + 3, 3,
					this.thumbHeight - 2);
		}

		this.lastPaintTime = System.currentTimeMillis();
	}

	/**
	 * Centers text horizontally by its measured width and then shifts it by xOffset.
	 */
	public static void drawTextAt(final Graphics graphics, final String text,
			final int y, final int xOffset) {
		graphics.setFont(MenuScreen.font);
		int width = MenuScreen.defaultFontMetrics.measureString(text);
		MenuScreen.defaultFontMetrics.drawString(graphics, text,
				(MenuScreen.screenWidth - width) / 2 + xOffset, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawTextCentered(final Graphics graphics,
			final String text, final int y) {
		drawTextAt(graphics, text, y, 0);
	}

	/**
	 * Only records which panel to show; runApp sees panelPending on its next pass and calls
	 * showPanel. directStart is set for indexes 2 and 3.
	 */
	final void openPanel() {
		this.panelName = this.panelNames[this.panelIndex];
		this.panelPending = true;
		this.directStart = this.panelIndex >= 2;
		this.exitFlag = 0;
	}

	/**
	 * Picks the main-list entry to land on: 3 after panel 0, 4 after panel 1, and 1 otherwise. For
	 * panelIndex 2 it queues a select on index -1 instead, which updateAndDraw turns into
	 * leaveMenu.
	 */
	private final void initMenuState() {
		this.fullRedraw = true;
		this.menuState = 0;
		this.lastAction = 0;
		this.panelPending = false;
		if (this.panelIndex != 2) {
			this.selectedIndex = 1;
			if (this.panelIndex == 0) {
				this.selectedIndex = 3;
			}

			if (this.panelIndex == 1) {
				this.selectedIndex = 4;
			}

			this.menuState = 0;
			this.lastAction = -1;
			this.panelPending = false;
			this.currentKey = 0;
		} else {
			this.selectedIndex = -1;
			this.currentKey = Canvas.KEY_NUM5;
		}
	}

	/**
	 * Forces a synchronous repaint through the owner and pads the call to 75 ms, so draw-then-wait
	 * callers run at most about 13 frames per second.
	 */
	private final void waitFrame() {
		if (this.owner == null) {
			return;
		}
		long startTime = System.currentTimeMillis();
		this.owner.repaint();
		this.owner.serviceRepaints();
		long elapsed = System.currentTimeMillis() - startTime;
		long frameTime = 75L;
		if (elapsed < frameTime) {
			try {
				Thread.sleep(frameTime - elapsed);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * The menu thread. It shows the splash images once, then polls pendingAction to feed
	 * onKeyEvent, runs requested panels and keeps redrawing while something animates. It ends when
	 * leaveMenu clears running.
	 */
	public final void runApp() {
		if (!MenuScreen.dialogOpen) {
			playMenuMusic();
		}

		this.bufferGraphics.setColor(WHITE);
		this.bufferGraphics.fillRect(0, 0, MenuScreen.screenWidth,
				MenuScreen.screenHeight);
		this.bufferGraphics.setColor(0);

		try {
			if (MenuScreen.showingSplash) {
				this.overlayImage = Image.createImage("/lp.png");
				this.bufferGraphics.setColor(0);
				this.bufferGraphics.fillRect(0, 0, MenuScreen.screenWidth,
						MenuScreen.screenHeight);
				this.bufferGraphics.drawImage(this.overlayImage,
						MenuScreen.screenWidth / 2,
						MenuScreen.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				this.waitFrame();
				this.overlayImage = null;
				Thread.sleep(1500L);
				this.bufferGraphics.setColor(WHITE);
				this.bufferGraphics.fillRect(0, 0, MenuScreen.screenWidth,
						MenuScreen.screenHeight);
				this.bufferGraphics.setColor(0);
			}
		} catch (Exception ignored) {
		}

		try {
			if (MenuScreen.showingSplash) {
				this.bufferGraphics.setClip(0, 0, MenuScreen.screenWidth,
						MenuScreen.screenHeight);
				// A 3-byte header read first supplies the position and length arguments for
				// readXorResource. The image is built from the returned data, skipping its first 3
				// bytes.
				byte[] header = DataStore.instance.readResource("lz", 3);
				byte[] imageData = DataStore.instance.readXorResource("lz",
						3 + GameScreen.combineBytes(header[0], header[1]),
						header[2] - 3);
				this.overlayImage = Image.createImage(imageData, 3,
						imageData.length - 3);
				this.bufferGraphics.drawImage(this.overlayImage,
						MenuScreen.screenWidth / 2,
						MenuScreen.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				this.overlayImage = null;
				this.bufferGraphics.setFont(MenuScreen.font);
				this.waitFrame();
				Thread.sleep(3000L);
				this.bufferGraphics.setClip(0, 0, MenuScreen.screenWidth,
						MenuScreen.screenHeight);
				this.bufferGraphics.setColor(0, 0, 0);
				this.bufferGraphics.fillRect(0, 0, MenuScreen.screenWidth,
						MenuScreen.screenHeight);
				this.overlayImage = Image.createImage("/or_f.png");
				this.bufferGraphics.drawImage(this.overlayImage,
						(MenuScreen.screenWidth - this.overlayImage.getWidth())
						/ 2,
						(MenuScreen.screenHeight - this.overlayImage
								.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				this.waitFrame();
				Thread.sleep(3000L);
			}
		} catch (Exception ignored) {
			// A failure in this second splash step quits the application.
			MainMIDlet.quit();
		}

		MenuScreen.showingSplash = false;
		this.loading = false;
		// The first call draws the initial menu frame, now that loading is false.
		this.onKeyEvent(0);
		this.running = true;
		this.currentKey = 0;
		this.pendingAction = 0;

		while (this.running) {
			try {
				boolean idle = true;
				if (this.pendingAction != 0) {
					this.inputActive = true;

					for (int step = 0; step < this.sleepMs; ++step) {
						try {
							Thread.sleep(3L);
						} catch (Exception ignored) {
						}

						if (this.pendingAction == 0 | this.repeatPending) {
							break;
						}
					}

					this.onKeyEvent(this.pendingAction);
					idle = false;
					if (this.stopRequested) {
						this.pendingAction = 0;
						this.stopRequested = false;
						this.sleepMs = 0L;
					}

					// After a fresh press sleepMs becomes repeatDelay, so the first repeat waits
					// 70 * 3 = 210 ms. Later repeats use idleDelay, 20 * 3 = 60 ms apart.
					for (this.sleepMs = this.idleDelay; this.repeatPending; this.sleepMs = this.repeatDelay) {
						this.repeatPending = false;
					}
				}

				// Seeds KEY_NUM2 so runLoop starts processing at once; up at the top of the text
				// changes nothing. Afterwards the keys are cleared, so the select that closed the
				// panel is not replayed on the menu.
				if (this.panelPending) {
					this.currentKey = Canvas.KEY_NUM2;
					this.pendingAction = this.currentKey;
					this.showPanel();
					this.currentKey = 0;
					this.pendingAction = 0;
					this.panelPending = false;
					this.waitFrame();
				}

				this.updateBlink();
				// Redraws while idle only when something animates: the background or slide
				// (fullRedraw), the blinking arms, or the blinking prompt.
				if (idle & (this.fullRedraw | this.armImage != null | MenuScreen.blinkPrompt)) {
					this.onKeyEvent(0);
				}

				Thread.sleep(3L);
			} catch (Exception ignored) {
			}
		}

	}

	public final void flushFrame() {
		this.waitFrame();
	}

	/**
	 * Loads the settings on first use, as paintScreen does, then makes a paced repaint.
	 */
	final void tick() {
		if (this.needsSetup) {
			this.loadSettings();
		}

		this.waitFrame();
	}

	/**
	 * Sums the character advances without charSpacing; layoutText adds charSpacing per character
	 * on top.
	 */
	static final int measureText(final BitmapFont metrics, final String text) {
		int width = 0;
		int length = text.length();

		for (int index = 0; index < length; ++index) {
			width += metrics.charAdvance(text.charAt(index));
		}

		return width;
	}

	static final int measureString(final String text) {
		return measureText(MenuScreen.defaultFontMetrics, text);
	}

	/**
	 * Recreates what leaveMenu releases. openPanel runs before initMenuState, which clears
	 * panelPending again and picks the entry to land on. needsSetup makes the next paint or tick
	 * reload the settings.
	 */
	final void initBuffers() {
		this.bufferImage = Image.createImage(MenuScreen.screenWidth,
				MenuScreen.screenHeight);
		this.bufferGraphics = this.bufferImage.getGraphics();
		this.labels = new String[this.itemCount + 2];
		this.openPanel();
		this.initMenuState();
		this.needsSetup = true;
		this.finished = false;
		this.fullRedraw = true;
		this.loading = true;
		this.modeByte = 1;
	}

	/**
	 * Progress counts as saved once the slot is past 1 or the score is nonzero. Main-list entry 1
	 * is reachable and drawn in white only then.
	 */
	private final boolean hasSavedProgress() {
		return DataStore.slot > 1 | DataStore.score != 0;
	}
}
