/*
 * Holds the shared screen state and drawing helpers for the game. initScreen fixes a 128x160 view
 * and the font metrics. loadResources then unpacks resource.out, param.txt and init.txt into
 * static tables. loadSaveData and saveGameData map the record arrays onto a 2400-byte save.dat
 * buffer. Once frameReady accepts a frame it sets frameElapsed, which fades, typed text, scrolling
 * and menu blinking read on each call. The pause menu (startMenu, updateMenu, drawMenu) and the
 * typewriter text box (startText, drawTextBox, stepText) keep all their state in static fields, so
 * only one of each can be live at a time.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {
	/**
	 * Set by initScreen. setLoadProgress repaints through it and polls isBusy(), so initScreen
	 * must run before any loading progress is reported.
	 */
	private static GameCanvas canvas = null;
	static boolean running = true;
	/**
	 * Both start at 255. updateMenu and its confirm dialog act differently when activeScreen is 2:
	 * leaving help or volume returns to the main list instead of closing the menu.
	 */
	static int activeScreen = 255;
	static int nextScreen = 255;
	/**
	 * clearImageCache allocates 50 entries for these and the names beside them, and resets them on
	 * every later call.
	 */
	static int[] slotIds = null;
	private static String[] slotNames = null;
	/**
	 * Sixty slots shared by every draw helper. drawSprite and drawSpriteFrame cut the frames of
	 * group g from images[g], stepText loads portraits into slot 10, and drawTextBox draws
	 * images[portraitSlot].
	 */
	static Image[] images = null;

	/**
	 * Half the gap between screen and view, computed in initScreen. While the view equals the
	 * screen, both are 0.
	 */
	static int offsetX;
	static int offsetY;
  static int screenWidth;
  static int screenHeight;
  /**
   * Size of the drawing area. Every clip, centring step and fill in this class uses these, except
   * clearScreen, which uses the screen size.
   */
  static int viewWidth;
  static int viewHeight;
  static int halfWidth;
  static int halfHeight;
	/**
	 * Width of one glyph, taken as half the width of a two-character wide string.
	 */
	static int charWidth;
	/**
	 * Font height plus 2 pixels of spacing. The menu, help and loading layouts all step their rows
	 * by this.
	 */
	static int lineHeight;
	/**
	 * Added to the y of every drawText call, which moves text 1 pixel below its TOP|LEFT anchor.
	 */
	private static int textBaseline = 1;
	private static Font smallFont = null;
	static Font font = null;
	static int gameMode = 0;
	/** Screen-size class from initScreen; RaceGame.drawHud clears it once as its first-frame redraw latch. */
	static int deviceType = 0;
	static int screenResult;
	static int chosenMode;
	static int chosenEntry;
	static int raceSection;
	static int rivalCarId;
	static int playerCarId;
	static int panelX;
	/**
	 * getPulseColor derives the highlight brightness from this counter alone.
	 */
	static int animTick;
	static int sceneOffsetY;
	static int continueBoost = 0;
	/**
	 * Five story stages, one per storyRecords row. drawStageMenu takes column 2 of row menuIndex -
	 * 1 as the carDriverNames row that names the opponent.
	 */
	static final short[][] stageInfo = {
		{0, 0, 1, (short)17200, (short)19200, (short)8500, (short)4250},
		{0, 0, 2, (short)17200, (short)19200, (short)8500, (short)4250},
		{2, 3, 4, (short)13300, (short)15300, (short)7000, (short)3500},
		{3, 0, 5, (short)6500, (short)7500, (short)2300, (short)1150},
		{4, 0, 6, (short)6000, (short)7000, (short)2000, (short)1000}
	};
	static final byte[][] storyTextIds = {
		{0, 1, 2, 3},
		{4, 5, 6, 7},
		{8, 9, 10, 11},
		{12, 13, 14, 15},
		{16, 17, 18, 19}
	};
	static final short[][] fullCourses = {
		{0, 0, 0, (short)18500, (short)19700, (short)9500, (short)4750},
		{1, 0, 0, (short)20300, (short)22300, (short)10250, (short)5125},
		{5, 0, 0, (short)15500, (short)16500, (short)5000, (short)2500},
		{6, 0, 0, (short)15000, (short)16500, (short)7000, (short)3500},
		{7, 0, 0, (short)15500, (short)16500, (short)5000, (short)2500},
		{8, 0, 0, (short)15000, (short)16500, (short)7000, (short)3500}
	};
	/**
	 * Thirteen rows. trainingRanks is sized from this table, so its length fixes part of the save
	 * layout.
	 */
	static final short[][] trainingStages = {
		{9, 0, 145, (short)3200, (short)3800, (short)1800, (short)900},
		{10, 0, 154, (short)5850, (short)6650, (short)3920, (short)1960},
		{11, 0, 154, (short)2550, (short)2950, (short)1500, (short)750},
		{12, 0, 160, (short)5100, (short)6100, (short)3100, (short)1550},
		{0, 0, 0, (short)19500, (short)20100, (short)12500, (short)6250},
		{13, 0, 163, (short)3450, (short)4050, (short)1850, (short)925},
		{14, 0, 140, (short)5400, (short)6100, (short)2800, (short)1400},
		{2, 0, 0, (short)16800, (short)17400, (short)10000, (short)5000},
		{15, 0, 110, (short)4700, (short)5300, (short)2500, (short)1250},
		{16, 0, 130, (short)4400, (short)5000, (short)2450, (short)1225},
		{3, 0, 0, (short)8500, (short)9500, (short)4400, (short)2200},
		{17, 0, 133, (short)5400, (short)6000, (short)2600, (short)1300},
		{18, 0, 153, (short)3300, (short)3800, (short)1800, (short)900}
	};
	static byte[] storyTrainingRows = {0, 1, 5, 8, 11};
	/**
	 * Twenty-four rows, matching missionRecords. drawStageMenu pages through them six at a time,
	 * so menuIndex 0 to 3 covers all of them.
	 */
	static final short[][] missionStages = {
		{19, 0, 1000, (short)3339, (short)3839, (short)1900, (short)1000},
		{20, 0, 1000, (short)3550, (short)4050, (short)1800, (short)1000},
		{21, 0, 2000, (short)5860, (short)6460, (short)3800, (short)2000},
		{22, 0, 1200, (short)5603, (short)6203, (short)2400, (short)1200},
		{23, 0, 1000, (short)4052, (short)4552, (short)1900, (short)1000},
		{24, 0, 800, (short)2217, (short)2617, (short)1300, (short)800},
		{25, 0, 1600, (short)8256, (short)9056, (short)3300, (short)1600},
		{26, 0, 6000, (short)19008, (short)20008, (short)11800, (short)6000},
		{27, 0, 4500, (short)16658, (short)17658, (short)8500, (short)4500},
		{28, 0, 4000, (short)16335, (short)17335, (short)7100, (short)4000},
		{29, 0, 5000, (short)19885, (short)20885, (short)9000, (short)5000},
		{30, 0, 4000, (short)15773, (short)16773, (short)6900, (short)4000},
		{31, 1, 0, (short)3267, (short)3767, (short)1300, (short)650},
		{32, 1, 0, (short)4323, (short)4823, (short)2000, (short)1000},
		{33, 1, 0, (short)4732, (short)5232, (short)2000, (short)1000},
		{34, 1, 0, (short)2039, (short)2539, (short)1000, (short)500},
		{35, 1, 0, (short)3564, (short)4064, (short)1700, (short)850},
		{36, 1, 0, (short)5240, (short)5840, (short)3200, (short)1600},
		{37, 1, 0, (short)15483, (short)16483, (short)6800, (short)3400},
		{38, 1, 0, (short)15067, (short)16067, (short)6500, (short)3250},
		{39, 1, 0, (short)18777, (short)19777, (short)11600, (short)5800},
		{40, 1, 0, (short)15681, (short)16681, (short)6200, (short)3100},
		{41, 1, 0, (short)19569, (short)20569, (short)11300, (short)5650},
		{42, 1, 0, (short)15625, (short)16635, (short)6600, (short)3300}
	};
	/**
	 * Seven rows, the same count as versusWins and rivalLevels.
	 */
	static final short[][] versusRivals = {
		{0, 0, 0, 0},
		{0, 1, 1, 0},
		{0, 2, 2, 0},
		{0, 3, 3, 0},
		{0, 4, 4, 0},
		{0, 5, 5, 0},
		{0, -1, 6, 0}
	};
	static final short[][] raceSections = {
		{0, 0, -1, -1, 60},
		{0, 1, -1, -1, 60},
		{1, 1, -1, -1, 60},
		{2, 0, -1, 2, 60},
		{2, 0, 2, -1, 60},
		{1, 0, -1, -1, 60},
		{1, 1, -1, -1, 60},
		{2, 0, -1, -1, 60},
		{2, 1, -1, -1, 60},
		{0, 0, -1, 1, 60},
		{0, 0, 1, 2, 60},
		{0, 0, 2, 3, 60},
		{0, 0, 5, 6, 60},
		{1, 1, -1, 1, 60},
		{1, 1, 1, 2, 60},
		{2, 0, -1, 1, 60},
		{2, 0, 1, 2, 60},
		{2, 0, 2, 3, 60},
		{2, 0, 3, -1, 60},
		{0, 0, -1, 1, 53},
		{1, 1, -1, 1, 55},
		{0, 0, 1, 2, 79},
		{1, 1, 1, 2, 77},
		{2, 0, 1, 2, 60},
		{0, 0, 2, 3, 41},
		{2, 0, -1, 2, 70},
		{0, 0, -1, -1, 80},
		{1, 1, -1, -1, 99},
		{2, 1, -1, -1, 99},
		{0, 1, -1, -1, 88},
		{1, 0, -1, -1, 83},
		{2, 0, 3, -1, 25},
		{0, 0, 5, 6, 27},
		{2, 0, 2, 3, 20},
		{0, 0, 2, 3, 20},
		{2, 0, 1, 2, 20},
		{0, 0, 1, 2, 15},
		{2, 1, -1, -1, 50},
		{1, 1, -1, -1, 45},
		{0, 0, -1, -1, 40},
		{1, 0, -1, -1, 40},
		{0, 1, -1, -1, 40},
		{2, 0, -1, -1, 35}
	};
	/**
	 * Milliseconds per frame, set by setFrameRate. While it is still 0, frameReady accepts every
	 * call.
	 */
	private static int frameDelay = 0;
	static long lastFrameTime = 0L;
	/**
	 * Counts accepted frames. frameReady only increments it.
	 */
	private static int frameIndex = 0;
	/**
	 * Milliseconds between the last two accepted frames, capped at 200. The cap keeps a stall from
	 * moving fades, text waits or scrolling forward by whole seconds.
	 */
	private static int frameElapsed = 0;
	static int detailLevel = 10;
	/**
	 * Maps the transform argument of drawImageRegion to MIDP Sprite transforms: 0 stays
	 * TRANS_NONE, 1 becomes TRANS_MIRROR, 2 becomes TRANS_MIRROR_ROT180 and 3 becomes
	 * TRANS_ROT180.
	 */
	private static int[] drawTransforms = {0, 2, 1, 3};
	/**
	 * Sprite indices in group 2 for the bottom-left and bottom-right icons. A value of -1 hides
	 * that side.
	 */
	private static int[] sideIconIds = {-1, -1};
	private static Random random = null;
	private static int fadeTimer = 0;
	private static int fadeDuration = 0;
	/**
	 * Starts at -1, so the first setFade call, even with mode 0, counts as a change. Mode 0 means
	 * no fade, 1 uncovering, 2 covering, and 3 covered and held at full alpha.
	 */
	private static int fadeMode = -1;
	/**
	 * Ranges 0 to 255. drawFadeBars scales the bar height by it.
	 */
	private static int fadeAlpha;
	private static int[] fadeColors = null;
	/**
	 * Cleared by setFade so that the next updateFade restarts fadeTimer at 0.
	 */
	private static boolean fadeStarted = false;
	/**
	 * Sixty-four unsigned 16-bit values that loadResources reads little-endian from the first data
	 * part.
	 */
	private static int[] dataWords = new int[64];
	static byte[][] courseTracks = new byte[4][];
	/**
	 * frameRects[group][frame] is a source rectangle {x, y, width, height} inside images[group],
	 * unpacked from part 4 of resource.out.
	 */
	static short[][][] frameRects = null;
	static byte[] paramBytes = null;
	/**
	 * The 2400-byte save record. Byte 0 marks an existing save, byte 10 holds the volume level 0
	 * to 4, and the records start at byte 72.
	 */
	static byte[] saveData = null;
	private static String[] helpLines = null;
	/**
	 * Index of the last help line. Together with helpVisibleRows it caps how far help can scroll.
	 */
	private static int helpMax = 0;
	private static int helpVisibleRows = 8;
	/**
	 * Set by the yes/no dialogs in updateMenu: 41 from the menuState 5 dialog, and 255 from the
	 * menuState 6 dialog on activeScreen 2. It starts at -1.
	 */
	static int pendingRaceState = -1;
	/**
	 * Scale in 16.16 fixed point. initScreen sets both to 32768, which is 0.5.
	 */
	static int scaleX;
	static int scaleY;
	/**
	 * The low four bits are the text box phase: 1 start, 2 typing, 3 page full, 4 last page shown,
	 * and 5 end when textEnd is 1. The value 128 leaves those bits at 0, which hides the box.
	 */
	static int textState;
	private static int textTimer;
	private static int textBoxX;
	private static int textBoxY;
	private static int textBoxW;
	private static int textBoxH;
	private static int textLines;
	private static int textColor;
	private static int textPos;
	/**
	 * Number of extra calls to wait between characters. With 0, one character is typed per call.
	 */
	private static int textDelay;
	private static int pageCount;
	/**
	 * stepText compares it with 1 (ending in phase 5), and drawTextBox compares it with 2
	 * (resuming from a full page without a key). startText resets it to 0.
	 */
	private static int textEnd;
	private static int lineIndex;
	private static int charIndex;
	private static byte textPause;
	static byte digitsImage;
	private static byte blinkEnabled;
	private static byte blinkTimer;
	private static byte blinkState;
	/**
	 * A non-zero value switches the text box to timed paging, where a page advances after 1600 ms
	 * without input. The last page sets it to 2.
	 */
	static byte textAnimState;
	private static char[] textChars;
	/**
	 * Four lines of 40 characters. stepText consumes characters beyond column 40 but does not
	 * store them.
	 */
	private static char[][] textBuffer = new char[4][40];
	private static char blankChar = ' ';
	static byte[][] mapData;
	/**
	 * 4 lines normally, and 2 when the view is 128 pixels wide.
	 */
	static byte textBoxLines;
	static byte smallScreen;
	static int scaleFactor;
	/**
	 * Width in characters of the clip that drawTextBox sets, kept apart from the box width chosen
	 * by startText.
	 */
	static int columns;
	static int resourcesLoaded;
	static byte raceCourse;
	static byte raceMode;
	static byte raceEntry;
	/**
	 * Per-character text box metrics read by startText and drawTextBox. They are not assigned in
	 * this class.
	 */
	static int charPixelWidth;
	static int linePixelHeight;
	/**
	 * Five story stages of ten ints each. drawStageMenu shows column 0 in the overview and columns
	 * 0, 2, 4, 6 and 8 as one stage's five times.
	 */
	static int[][] storyRecords = new int[5][10];
	/**
	 * Six rows per course group: drawStageMenu reads row (menuCategory - 1) * 6 + menuIndex.
	 */
	static int[][] timeAttackRecords = new int[36][10];
	static int[] versusWins = new int[7];
	/**
	 * The save layout depends on this length: adding a row to trainingStages shifts every later
	 * field in save.dat.
	 */
	static byte[] trainingRanks = new byte[trainingStages.length];
	/**
	 * Sized from missionStages, so a new mission row moves the versusWins, recordValues and rivalLevels
	 * offsets in the save record.
	 */
	static int[] missionRecords = new int[missionStages.length];
	/**
	 * Two ints saved after versusWins. A new save sets the first one to 2.
	 */
	private static int[] recordValues = new int[2];
	static byte[] rivalLevels = new byte[7];
	private static int menuCategory;
	private static int menuIndex;
	private static int visibleItems;
	public static int menuWidth;
	public static int menuHeight;
	/**
	 * drawMenu draws only while this is non-zero, and drawTextBox stops typing and paging while it
	 * is non-zero.
	 */
	static byte menuActive;
	/**
	 * 0 is the main list, 1 help, 2 volume, 3 and 30 closing, 4 credits, and 5 and 6 the yes/no
	 * dialogs.
	 */
	private static byte menuState;
	private static byte cursorIndex;
	private static byte blinkPhase;
	private static byte subState;
	private static int scrollOffset;
	private static int itemCount;
	private static int menuAction;
	static int hudRedraw = 0;
	static int introShown = 0;
	static int raceResult;
	/**
	 * The yes/no choice. updateMenu carries out a dialog's action only when it is true.
	 */
	private static boolean confirmSelected = false;
	private static byte animCounter;
	private static String[] retryPrompt = {"\u518d\u8bd5\u4e00\u6b21?"};
	private static String[] backPrompt = {"\u8fd4\u56de\u6807\u9898?"};
	private static String[] yesNoOptions = {"\u662f", "\u5426"};
	/**
	 * Milliseconds spent on a full page during timed paging. The page turns once it passes 1600.
	 */
	private static int textWait = 0;
	/**
	 * Portrait number parsed from the text, or -1 for none. drawTextBox shows images[portraitSlot]
	 * only when both this and portraitSlot are set.
	 */
	private static byte portraitId = -1;
	static byte portraitSlot = -1;
	static byte savedRaceEntry = -1;
	static byte[] flagArray = {0, 1};
	static int rainCourse = 0;
	static byte resultCode = 0;
	static String[] menuItems = null;
	static String[][] carDriverNames = null;
	static String[] areaNames = null;
	static String[][] courseNames = null;
	static String[][] trainingTexts = null;
	static String[] yesNoLabels = null;
	static String[] practiceLabels = null;
	private static String[] gameMenuItems = null;
	static String[] practicePrompt = null;
	static String[] firstRacePrompt = null;
	static String[] raceOverPrompt = null;
	static String[][] dialogTexts = null;
	private static String[] creditsText = null;
	private static String[][] promptTexts = null;
	private static String[][] infoRows = null;
	static String[][] missionTexts = null;
	/**
	 * First credits line shown. updateMenu keeps it between 0 and creditsText.length -
	 * visibleRows.
	 */
	private static int scrollIndex;
	private static int visibleRows;
	private static int loadPercent;
	/**
	 * Handshake with painting: setLoadProgress sets it and then waits until drawLoadingScreen
	 * clears it.
	 */
	static boolean loadingDone;
	static boolean loading;
	/**
	 * Scroll position for drawScrollText in units of 1/1024 pixel. It grows by frameElapsed * 8,
	 * about 7.8 pixels per second, and every caller shares it.
	 */
	static int scrollPos;

	/**
	 * Must run before loadResources, setupMenu and the text helpers, because all of them read the
	 * view size and font metrics set here.
	 */
	static void initScreen(GameCanvas gameCanvas, int flagA, int flagB) {
		canvas = gameCanvas;
		Runtime.getRuntime();
		screenWidth = 128;
		screenHeight = 160;
		viewWidth = screenWidth > screenHeight ? screenHeight : screenWidth;
		viewHeight = viewWidth;
		viewHeight = screenHeight;
		viewWidth = screenWidth;
		halfWidth = viewWidth >> 1;
		halfHeight = viewHeight >> 1;
		// Subtraction binds tighter than the shift, so this is half the difference, which is 0
		// while the view equals the screen.
		offsetX = screenWidth - viewWidth >> 1;
		offsetY = screenHeight - viewHeight >> 1;
		sceneOffsetY = 5;
		// Known width and height pairs in a fixed order. The index of the matching pair picks
		// deviceType.
		short[][] sizes = {
			{240, 240},
			{208, 208},
			{176, 220},
			{176, 208},
			{128, 160},
			{128, 128}
		};
		// Stays 0 when the view matches none of the listed sizes.
		deviceType = 0;

		for(int idx = 0; idx < sizes.length; ++idx) {
			if(sizes[idx][0] == viewWidth && sizes[idx][1] == viewHeight) {
				// Screen sizes are listed in pairs, so for example 128x160 at index 4 gives
				// deviceType 2.
				deviceType = idx >> 1;
				break;
			}
		}

		int scale;
		if(viewWidth > viewHeight) {
			scale = (viewHeight << 16) / 240;
			scale = 32768;
		} else {
			scale = (viewWidth << 16) / 240;
			scale = 32768;
		}

		// Both scales end up as 32768, half size in 16.16 fixed point, whatever the view size.
		scaleX = scale;
		scaleY = scale;
		scaleFactor = 32768;
		textBoxLines = 4;
		smallScreen = 0;
		// Only a 128-wide view gets the two-line text box and the smallScreen flag.
		if(viewWidth == 128) {
			textBoxLines = 2;
			smallScreen = 1;
		}

		// Face SYSTEM, style PLAIN and size SMALL. All text drawn here uses this font.
		smallFont = Font.getFont(0, 0, 8);
		Font.getFont(0, 0, 16);
		font = smallFont;
		charWidth = font.stringWidth("\u554a\u554a") >> 1;
		lineHeight = font.getHeight() + 2;
		activeScreen = 255;
		nextScreen = 255;
		running = true;
		running = true;
	}

	/**
	 * Loads the whole record in one read. After this, saveData is the live copy that the volume
	 * menu edits and writes back.
	 */
	static void loadSaveData() {
		saveData = SaveStore.loadRecord("save.dat", 0, 2400);
		// A zero marker byte means no save exists yet, so defaults are built and stored at once.
		if(saveData[0] == 0) {
			saveData = new byte[2400];

			for(int idx = 0; idx < 2400; ++idx) {
				saveData[idx] = 0;
			}

			// Sets the marker, volume level 2 in byte 10 and two more default bytes.
			// recordValues[0] is set before saveGameData copies the arrays in.
			saveData[0] = 1;
			saveData[10] = 2;
			saveData[11] = 1;
			saveData[12] = 0;
			recordValues[0] = 2;
			// saveGameData only fills the buffer. The saveBytes call after it is what writes the
			// file.
			saveGameData();
			SaveStore.saveBytes("save.dat", 0, saveData);

			for(int idx = 0; idx < 6; ++idx) {
				saveData[idx + 52] = 0;
			}
		} else {
			// Reads in exactly the order and widths that saveGameData writes, starting at byte 72.
			// Changing one side without the other misreads every later field.
			int offset = 72;

			try {
				int idx;
				for(idx = 0; idx < storyRecords.length; ++idx) {
					for(int col = 0; col < storyRecords[idx].length; ++col) {
						storyRecords[idx][col] = readInt(saveData, offset);
						offset += 4;
					}
				}

				for(idx = 0; idx < timeAttackRecords.length; ++idx) {
					for(int col = 0; col < timeAttackRecords[idx].length; ++col) {
						timeAttackRecords[idx][col] = readInt(saveData, offset);
						offset += 4;
					}
				}

				for(idx = 0; idx < trainingRanks.length; ++idx) {
					trainingRanks[idx] = saveData[offset];
					++offset;
				}

				for(idx = 0; idx < missionRecords.length; ++idx) {
					missionRecords[idx] = readInt(saveData, offset);
					offset += 4;
				}

				for(idx = 0; idx < versusWins.length; ++idx) {
					versusWins[idx] = readInt(saveData, offset);
					offset += 4;
				}

				for(idx = 0; idx < recordValues.length; ++idx) {
					recordValues[idx] = readInt(saveData, offset);
					offset += 4;
				}

				for(idx = 0; idx < rivalLevels.length; ++idx) {
					rivalLevels[idx] = saveData[offset];
					++offset;
				}
			} catch (Exception e) {
				return;
			}

		}
	}

	/**
	 * Allocates the 50-name, 50-id and 60-image tables on first use and otherwise empties them in
	 * place, so references to the arrays stay valid.
	 */
	static void clearImageCache() {
		int idx;
		if(slotNames == null) {
			slotNames = new String[50];
		}

		for(idx = 0; idx < slotNames.length; ++idx) {
			slotNames[idx] = null;
		}

		if(slotIds == null) {
			slotIds = new int[50];
		}

		for(idx = 0; idx < slotIds.length; ++idx) {
			slotIds[idx] = 0;
		}

		if(images == null) {
			images = new Image[60];

			for(idx = images.length - 1; idx >= 0; --idx) {
				images[idx] = null;
			}
		} else {
			for(idx = images.length - 1; idx >= 0; --idx) {
				if(images[idx] != null) {
					images[idx] = null;
				}
			}
		}

	}

	/**
	 * Uses integer division: 30 fps gives 33 ms and 15 fps gives 66 ms. Passing 0 throws
	 * ArithmeticException.
	 */
	static void setFrameRate(int fps) {
		frameDelay = 1000 / fps;
	}

	/**
	 * Call once per loop pass. It returns true at most once per frameDelay and refreshes
	 * frameElapsed only then. For example, with frameDelay 33 and lastFrameTime 1000, a call at
	 * 1020 sleeps 10 ms and returns false, while a call at 1040 sets frameElapsed to 40 and
	 * lastFrameTime to 1040.
	 */
	static boolean frameReady() {
		long now = System.currentTimeMillis();
		long elapsed = now - lastFrameTime;
		if(elapsed < (long)frameDelay) {
			// A clock that went backwards gives a negative elapsed time. Restarting the baseline
			// here keeps the wait from lasting until the clock catches up.
			if(now < lastFrameTime) {
				lastFrameTime = System.currentTimeMillis();
			}

			try {
				// The sleep lets a loop that polls this method hand the CPU to other threads
				// between checks.
				Thread.sleep(10L);
			} catch (Exception e) {
				e.printStackTrace();
			}

  				return false;
  		}
		frameElapsed = (int)(now - lastFrameTime);
		if(frameElapsed > 200) {
			frameElapsed = 200;
		}

		lastFrameTime = now;
		++frameIndex;
		return true;
	}

	/**
	 * Returns frameElapsed divided by divisor in 16.16 fixed point. For example, 40 ms over 1000
	 * gives 2621, about 0.04 of 65536.
	 */
	static int scaleElapsed(int divisor) {
		return (frameElapsed << 16) / divisor;
	}

	static int getElapsed() {
		return frameElapsed;
	}

	/**
	 * A width or height of -1 means the whole image. Anchor 20 is TOP|LEFT. transform indexes
	 * drawTransforms, so only 0 to 3 are valid.
	 */
	static void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform) {
		// An untransformed whole image goes through plain drawImage instead of drawRegion.
		if(transform == 0 && (width == -1 || height == -1)) {
			graphics.drawImage(image, x, y, 20);
		} else {
			if(width == -1 || height == -1) {
				srcX = 0;
				srcY = 0;
				width = image.getWidth();
				height = image.getHeight();
			}

			graphics.drawRegion(image, srcX, srcY, width, height, drawTransforms[transform], x, y, 20);
		}

	}

	static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	/**
	 * Fills the view area with black. clearScreen below fills the full screen size instead.
	 */
	static void fillScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
	}

	static void clearScreen(Graphics graphics, int extra) {
		graphics.translate(0, 0);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Fills height - 1 rows that darken from (32, 36, 149) toward about half those values. It then
	 * draws an outer and an inner grey frame with a lighter one between them. The colour steps
	 * divide by height - 1, so height must be at least 2.
	 */
	static void drawButton(Graphics graphics, int x, int y, int width, int height, int extra) {
		int rowY = y;
		int red = 0;
		int green = 0;
		int blue = 0;
		int redStep = (32 << 15) / (height - 1);
		int greenStep = (36 << 15) / (height - 1);
		int blueStep = (149 << 15) / (height - 1);

		// The post-decrement test runs the body height - 1 times, and each pass fills one row that
		// is width - 1 pixels wide.
		for(int remaining = height - 1; remaining-- != 0; ++rowY) {
			graphics.setColor(32 + (red >> 16), 36 + (green >> 16), 149 + (blue >> 16));
			red -= redStep;
			green -= greenStep;
			blue -= blueStep;
			graphics.fillRect(x, rowY, width - 1, 1);
		}

		graphics.setColor(128, 128, 128);
		graphics.drawRect(x, y, width, height);
		graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
		graphics.setColor(198, 198, 198);
		graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
	}

	/**
	 * Both icons sit on the bottom edge, placed by the height of frame 0 in group 2. The right
	 * icon uses anchor 24 (TOP|RIGHT) at viewWidth, so it ends at the right edge.
	 */
	static void drawSideIcons(Graphics graphics, boolean flag) {
		int iconY = viewHeight - frameRects[2][0][3];
		if(sideIconIds[0] != -1) {
			drawSprite(graphics, 2, sideIconIds[0], 0, iconY, 20);
		}

		if(sideIconIds[1] != -1) {
			drawSprite(graphics, 2, sideIconIds[1], viewWidth, iconY, 24);
		}

	}

	static void setSideIcons(int left, int right) {
		sideIconIds[0] = left;
		sideIconIds[1] = right;
	}

	/**
	 * Creates the generator on first use. The remainder of nextInt can be negative and is then
	 * negated, so the result is 0 to bound - 1; for example, -7 % 5 = -2 becomes 2. A bound of 0
	 * throws ArithmeticException.
	 */
	static int randomInt(int bound) {
		if(random == null) {
			random = new Random();
		}

		int value = random.nextInt() % bound;
		if(value < 0) {
			value = -value;
		}

		return value;
	}

	/**
	 * An interrupt ends the sleep early without reporting it.
	 */
	static void sleepMs(int ms) {
		try {
			Thread.sleep((long)ms);
		} catch (Exception e) {
			return;
		}
	}

	private static void fillInts(int[] arr, int value) {
		for(int idx = arr.length - 1; idx >= 0; --idx) {
			arr[idx] = value;
		}

	}

	/**
	 * Acts only when the mode changes, so repeating the current mode leaves a running fade alone.
	 * Mode 0 drops the colour buffer, which also makes getFadeState report 0.
	 */
	static void setFade(int mode, int extra, int duration) {
		if(fadeMode != mode) {
			fadeMode = mode;
			if(mode == 0) {
				if(fadeColors != null) {
					fadeColors = null;
				}

			} else {
				// A duration of 0 is raised to 1 because updateFade divides by it.
				fadeDuration = duration;
				if(duration == 0) {
					fadeDuration = 1;
				}

				if(fadeColors == null) {
					fadeColors = new int[4];
					if(fadeColors == null) {
						fadeMode = 0;
						return;
					}
				}

				fadeStarted = false;
				// Mode 1 starts fully dark and mode 2 fully clear. Mode 3 also starts dark, but
				// updateFade handles 3 like 2 and recomputes the alpha from the timer on its first
				// call.
				switch(mode) {
					case 1:
						fadeAlpha = 255;
						fillInts(fadeColors, fadeAlpha << 24);
						break;
					case 2:
						fadeAlpha = 0;
						fillInts(fadeColors, fadeAlpha << 24);
						break;
					case 3:
						fadeAlpha = 255;
						fillInts(fadeColors, fadeAlpha << 24);
						fadeTimer = 0;
						break;
				}

			}
		}
	}

	/**
	 * Returns 3 once a covering fade has finished and 0 once an uncovering one has, so callers can
	 * wait for either.
	 */
	static int getFadeState() {
		return fadeColors == null ? 0 : fadeMode;
	}

	/**
	 * Call once per accepted frame. Progress is taken before frameElapsed is added, so the first
	 * frame of a fade uses its start alpha. For example, in mode 1 with duration 100 and 40 ms
	 * frames, alpha goes 255, 153, 51; the timer is then clamped to 100, alpha reaches 0 and the
	 * fade ends.
	 */
	static void updateFade() {
		if(fadeMode != 0 && fadeColors != null) {
			if(!fadeStarted) {
				fadeTimer = 0;
				fadeStarted = true;
			}

			if(fadeTimer > fadeDuration) {
				fadeTimer = fadeDuration;
			}

			int progress = (fadeTimer << 16) / fadeDuration;
			fadeTimer += frameElapsed;
			switch(fadeMode) {
				case 1:
					fadeAlpha = 255 - (progress * 255 >> 16);
					// Replaces only the alpha byte. The low 24 bits keep the colour.
					fillInts(fadeColors, fadeAlpha << 24 | fadeColors[0] & 16777215);
					// Progress reaches exactly 1.0 only after the timer has been clamped to
					// fadeDuration, which is one call after the timer passes it.
					if(progress >> 16 == 1) {
						fadeColors = null;
						fadeMode = 0;
					}
					break;
				case 2:
				case 3:
					fadeAlpha = progress * 255 >> 16;
					fillInts(fadeColors, fadeAlpha << 24 | fadeColors[0] & 16777215);
					// A covering fade does not end but switches to 3. It keeps drawing at full
					// alpha, because the clamped timer holds progress at 1.0.
					if(progress >> 16 == 1) {
						fadeMode = 3;
					}

					return;
				default:
			}

		}
	}

	/**
	 * Draws black bars from the top and bottom edges. At alpha 255 each bar is (viewHeight + 10) /
	 * 2 high, so they overlap and cover the view: on a 160-high view each is 85 pixels at full
	 * alpha and 42 at alpha 128.
	 */
	static void drawFadeBars(Graphics graphics) {
		if(fadeMode != 0 && fadeColors != null) {
			graphics.setColor(0);
			int barHeight = viewHeight + 10 >> 1;
			if(fadeAlpha < 255) {
				barHeight = barHeight * fadeAlpha >> 8;
			}

			graphics.fillRect(0, 0, viewWidth, barHeight);
			graphics.fillRect(0, viewHeight - barHeight, viewWidth, barHeight);
		}
	}

	/**
	 * Returns null when the image is missing or cannot be decoded. drawSprite skips slots that are
	 * null.
	 */
	static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Unpacks resource.out: part 0 holds data words, course tracks and default params, part 2 holds sound
	 * banks and part 4 holds sprite frame rectangles. Text comes from init.txt and is split on
	 * '^'.
	 */
	static void loadResources() {
		// resource.out is a list of byte arrays, and part 0 is itself such a list, so part 0 is
		// opened again from memory.
		SaveStore.openResource("resource.out");
		byte[][] resourceParts = SaveStore.readByteArrays();
		SaveStore.closeStreams();
		SaveStore.openBytes(resourceParts[0]);
		byte[][] dataParts = SaveStore.readByteArrays();
		SaveStore.closeStreams();

		int idx;
		for(idx = 0; idx < dataWords.length; ++idx) {
			// Little-endian: byte 2*idx is the low half and byte 2*idx+1 the high half, each
			// masked so every word is 0 to 65535. Part 0 therefore needs at least 128 bytes.
			dataWords[idx] = (dataParts[0][(idx << 1) + 1] & 255) << 8 | dataParts[0][idx << 1] & 255;
		}

		courseTracks[0] = dataParts[2];
		courseTracks[1] = dataParts[3];
		courseTracks[2] = dataParts[5];
		courseTracks[3] = dataParts[6];
		// A param.txt file overrides the built-in parameters. It is split on commas and each value
		// is stored as a byte, so "200" becomes -56 and reads back as 200 with & 255. Text that
		// Integer.parseInt rejects, including values with spaces or line breaks, becomes 0.
		byte[] paramFile = SaveStore.loadBytes("param.txt");
		if(paramFile != null) {
			String[] paramParts = splitString(new String(paramFile), ',');
			paramBytes = new byte[paramParts.length];
			String log = "param.txt ";

			for(idx = 0; idx < paramBytes.length; ++idx) {
				paramBytes[idx] = (byte)parseIntSafe(paramParts[idx]);
				log = new StringBuffer(String.valueOf(log)).append(paramBytes[idx] & 255).append(",").toString();
			}
		} else {
			paramBytes = dataParts[4];
			String log = "";

			for(idx = 0; idx < paramBytes.length; ++idx) {
				log = new StringBuffer(String.valueOf(log)).append(paramBytes[idx] & 255).append(",").toString();
			}
		}

		// Clearing the slots lets the parts be collected. When no param.txt was found, paramBytes
		// still holds part 4.
		for(idx = 0; idx < dataParts.length; ++idx) {
			dataParts[idx] = null;
		}

		System.gc();
		// init.txt is UTF-8 text in '^'-separated sections. Sections 1, 2 and 4 to 17 feed the
		// tables below, and section 18 is optional. Sections holding '~' are groups whose members
		// are split again on '|'.
		byte[] initFile = SaveStore.loadBytes("init.txt");
		String[] initParts = null;

		try {
			// If decoding fails, initParts stays null and the next line throws
			// NullPointerException.
			initParts = splitString(new String(initFile, "UTF-8"), '^');
		} catch (Exception e) {
			e.printStackTrace();
		}

		yesNoLabels = splitString(initParts[1], '|');
		practiceLabels = splitString(initParts[2], '|');
		String[] groups = splitString(initParts[4], '~');
		promptTexts = new String[groups.length][];

		int group;
		for(group = 0; group < groups.length; ++group) {
			promptTexts[group] = splitString(groups[group], '|');
		}

		// The parsed items are copied into an array one entry longer, and its last slot gets a
		// fixed extra entry.
		String[] parsedItems = menuItems = splitString(initParts[5], '|');
		menuItems = new String[parsedItems.length + 1];

		for(idx = 0; idx < parsedItems.length; ++idx) {
			menuItems[idx] = parsedItems[idx];
		}

		menuItems[menuItems.length - 1] = "\u66f4\u591a\u6e38\u620f";
		groups = splitString(initParts[6], '~');
		carDriverNames = new String[groups.length][];

		for(group = 0; group < groups.length; ++group) {
			carDriverNames[group] = splitString(groups[group], '|');
		}

		areaNames = splitString(initParts[7], '|');
		groups = splitString(initParts[8], '~');
		courseNames = new String[groups.length][];

		for(group = 0; group < groups.length; ++group) {
			courseNames[group] = splitString(groups[group], '|');
		}

		groups = splitString(initParts[9], '~');
		trainingTexts = new String[groups.length][];

		for(group = 0; group < groups.length; ++group) {
			trainingTexts[group] = splitString(groups[group], '|');
		}

		groups = splitString(initParts[10], '~');
		missionTexts = new String[groups.length][];

		for(group = 0; group < groups.length; ++group) {
			missionTexts[group] = splitString(groups[group], '|');
		}

		gameMenuItems = splitString(initParts[11], '|');
		raceOverPrompt = splitString(initParts[12], '|');
		practicePrompt = splitString(initParts[13], '|');
		firstRacePrompt = splitString(initParts[14], '|');
		creditsText = splitString(initParts[15], '~');
		// The credits read from section 15 are replaced by the built-in list split on '~'.
		creditsText = splitString("\u793a\u4f8b\u5934\u6587\u5b57D~\u75be\u98ce\u9aa4\u96e8~ ~\u7248\u672c:1.0.0~ ~\u00a9Example Studio~\u00a9Sample Works~ ~\u53d1\u884c\u5546:~\u793a\u4f8b\u6e38\u620f\u4e2d\u56fd~\u5730\u533a\u72ec\u5bb6\u53d1\u884c~\u793a\u4f8b\u6e38\u620f\u662f\u793a~\u4f8b\u7f51\u65d7\u4e0b\u77e5\u540d~\u624b\u673a\u6e38\u620f\u54c1\u724c~   \u793a\u4f8b\u7f51~(Nasdaq: XMPL)~\u662f\u4e2d\u56fd\u624b\u673a\u5a31\u4e50~\u5148\u950b\u95e8\u6237\u548c\u4e2d\u56fd~\u9886\u5148\u76842.5G\u65e0\u7ebf~\u589e\u503c\u670d\u52a1\u63d0\u4f9b\u5546~ ~www.~publisher.example~ ~\u5ba2\u670d\u7535\u8bdd:~000-~00000000~service@~publisher.example~ ~\u5f00\u53d1\u5546:~\u682a\u5f0f\u4f1a\u793e\u793a\u4f8b~\u975e\u5e38\u611f\u8c22~\u60a8\u7684\u4f7f\u7528\uff01~ ~\u7248\u6743\u8bb8\u53ef\uff1a~\u7532\u6c7d\u8f66\u516c\u53f8~\u4e59\u6c7d\u8f66\u516c\u53f8~\u4e19\u6c7d\u8f66\u516c\u53f8~ ~\u6539\u7f16\u81ea\u6f2b\u753b~\u300a\u5934\u6587\u5b57D\u300b~\u4f5c\u8005~\u5c71\u7530\u592a\u90ce~\u8fde\u8f7d\u4e8e~\u793a\u4f8b\u51fa\u7248\u793e~\u300a\u5468\u520a\u5c11\u5e74\u300b~\u00a9\u5c71\u7530\u592a\u90ce~/\u793a\u4f8b\u51fa\u7248\u793e~ ~\u672c\u8f6f\u4ef6\u4f7f\u7528~DynaFont\u3002~DynaFont\u662f~DynaComware~Taiwan Inc.~\u7684\u6ce8\u518c\u5546\u6807\u3002~", '~');
		helpLines = splitString(initParts[16], '|');

		// A line that contains the marker text is blanked along with the line after it, so the
		// filter below drops both.
		for(idx = 0; idx < helpLines.length; ++idx) {
			if(helpLines[idx].indexOf("\u8c61\u58f0\u8bcd:") >= 0) {
				helpLines[idx] = "";
				helpLines[idx + 1] = "";
			}
		}

		int writeIdx = 0;
		// Twice the input size, because each kept line can add one blank line before it.
		String[] keptHelp = new String[helpLines.length * 2];

		int j;
		// This removes empty lines. A line that starts with four spaces gets one empty line
		// inserted before it, except at the very start.
		for(j = 0; j < helpLines.length; ++j) {
			if(!helpLines[j].equals("")) {
				if(writeIdx > 0 && helpLines[j].startsWith("    ")) {
					keptHelp[writeIdx] = "";
					++writeIdx;
				}

				keptHelp[writeIdx] = helpLines[j];
				++writeIdx;
			}
		}

		String[] trimmedHelp = new String[writeIdx];

		for(j = 0; j < writeIdx; ++j) {
			trimmedHelp[j] = keptHelp[j];
		}

		helpLines = trimmedHelp;
		// helpMax is the last index. updateMenu and drawMenu stop scrolling at helpMax -
		// (helpVisibleRows - 1), so the last line lands on the bottom row of the panel.
		helpMax = trimmedHelp.length - 1;
		// The number of rows that fit with a 40-pixel margin, at most 6. With lineHeight 14 on a
		// 160-high view, 120 / 14 = 8 is capped to 6.
		helpVisibleRows = (viewHeight - 40) / lineHeight;
		if(helpVisibleRows > 6) {
			helpVisibleRows = 6;
		}

		groups = splitString(initParts[17], '~');
		infoRows = new String[groups.length][];

		for(j = 0; j < groups.length; ++j) {
			infoRows[j] = splitString(groups[j], '|');
		}

		if(18 < initParts.length) {
			splitString(initParts[18], '|');
		}

		// A sound part of 10 bytes or fewer is treated as empty, and SoundManager is not called.
		if(resourceParts[2].length > 10) {
			SaveStore.openBytes(resourceParts[2]);
			byte[][] soundParts = SaveStore.readByteArrays();
			SoundManager.setSounds(soundParts);
			SaveStore.closeStreams();

			for(idx = 0; idx < soundParts.length; ++idx) {
				soundParts[idx] = null;
			}

			System.gc();
		}

		// Each frame part starts with a count byte, followed by four unsigned bytes (x, y, width,
		// height) per frame, so frame n starts at byte 1 + 4n.
		SaveStore.openBytes(resourceParts[4]);
		byte[][] frameParts = SaveStore.readByteArrays();
		SaveStore.closeStreams();
		frameRects = new short[frameParts.length][][];

		int i;
		for(i = 0; i < frameRects.length; ++i) {
			int count = frameParts[i][0] & 255;
			// Group 2 always gets six slots so it can hold the extra frame built below. Any other
			// part whose count byte is 0 leaves frameRects[i] null.
			if(i == 2) {
				count = 6;
			}

			if(count != 0) {
				frameRects[i] = new short[count][4];

				for(int entry = 0; entry < frameParts[i][0]; ++entry) {
					frameRects[i][entry][0] = (short)(frameParts[i][1 + (entry << 2)] & 255);
					frameRects[i][entry][1] = (short)(frameParts[i][1 + (entry << 2) + 1] & 255);
					frameRects[i][entry][2] = (short)(frameParts[i][1 + (entry << 2) + 2] & 255);
					frameRects[i][entry][3] = (short)(frameParts[i][1 + (entry << 2) + 3] & 255);
					if(i == 2 && entry == 4) {
						// group 2 gets an extra frame placed directly below frame 4
						++entry;
						frameRects[i][entry][0] = frameRects[i][entry - 1][0];
						// For example, if frame 4 is at y 10 with height 12, frame 5 copies its x,
						// width and height and sits at y 22.
						frameRects[i][entry][1] = (short)(frameRects[i][entry - 1][1] + frameRects[i][entry - 1][3]);
						frameRects[i][entry][2] = frameRects[i][entry - 1][2];
						frameRects[i][entry][3] = frameRects[i][entry - 1][3];
					}
				}
			}
		}

		for(i = 0; i < frameParts.length; ++i) {
			frameParts[i] = null;
		}

		System.gc();

		for(i = 0; i < resourceParts.length; ++i) {
			resourceParts[i] = null;
		}

		System.gc();
		// Set only after every table above has been filled.
		resourcesLoaded = 1;
	}

	/**
	 * Uses the same 16.16 darkening as drawButton but always starts at x 0 and draws no frame. It
	 * starts at (24, 24, 115) and nears half of that at the bottom. Green reuses redStep because
	 * both channels start at 24. Height must be at least 2.
	 */
	static void drawGradientBar(Graphics graphics, int extra, int y, int width, int height, int extra2) {
		int rowY = y;
		int red = 0;
		int green = 0;
		int blue = 0;
		int redStep = (24 << 15) / (height - 1);
		int blueStep = (115 << 15) / (height - 1);

		for(int remaining = height - 1; remaining-- != 0; ++rowY) {
			graphics.setColor(24 + (red >> 16), 24 + (green >> 16), 115 + (blue >> 16));
			red -= redStep;
			green -= redStep;
			blue -= blueStep;
			graphics.fillRect(0, rowY, width - 1, 1);
		}

	}

	/**
	 * Only copies the arrays into saveData. SaveStore.saveBytes must follow to store them, as
	 * loadSaveData and the volume menu do.
	 */
	static void saveGameData() {
		// Layout from byte 72: storyRecords 5*10*4 = 200, timeAttackRecords 36*10*4 = 1440, trainingRanks 13,
		// missionRecords 24*4 = 96, versusWins 7*4 = 28, recordValues 2*4 = 8, rivalLevels 7. That ends
		// at byte 1864, inside the 2400-byte record.
		int offset = 72;

		int idx;
		for(idx = 0; idx < storyRecords.length; ++idx) {
			for(int col = 0; col < storyRecords[idx].length; ++col) {
				offset = writeInt(saveData, offset, storyRecords[idx][col]);
			}
		}

		for(idx = 0; idx < timeAttackRecords.length; ++idx) {
			for(int col = 0; col < timeAttackRecords[idx].length; ++col) {
				offset = writeInt(saveData, offset, timeAttackRecords[idx][col]);
			}
		}

		for(idx = 0; idx < trainingRanks.length; ++idx) {
			saveData[offset] = trainingRanks[idx];
			++offset;
		}

		for(idx = 0; idx < missionRecords.length; ++idx) {
			offset = writeInt(saveData, offset, missionRecords[idx]);
		}

		for(idx = 0; idx < versusWins.length; ++idx) {
			offset = writeInt(saveData, offset, versusWins[idx]);
		}

		for(idx = 0; idx < recordValues.length; ++idx) {
			offset = writeInt(saveData, offset, recordValues[idx]);
		}

		for(idx = 0; idx < rivalLevels.length; ++idx) {
			saveData[offset] = rivalLevels[idx];
			++offset;
		}

	}

	/**
	 * Needs frameRects, so it runs after loadResources. The height is raised to fit three title
	 * lines plus six rows of frame 10 in group 0, then capped at the view height, which cuts the
	 * visible rows from 5 to 4. For example, lineHeight 14 and a 10-pixel frame need 9 + 42 + 90 +
	 * 5 = 146, which fits a 160-high view, so 5 rows show.
	 */
	static void setupMenu(int category, int index) {
		menuCategory = category;
		menuIndex = index;
		int menuW = viewWidth;
		int menuH = 128;
		// Starts at 70 for any view at least 128 high, and at 128 otherwise.
		if(128 <= viewHeight) {
			menuH = 70;
		}

		if(menuW < 112) {
			menuW = 112;
		}

		int needed = 9 + lineHeight * 3 + (5 + frameRects[0][10][3]) * 6 + 5;
		if(needed > menuH) {
			menuH = needed;
		}

		if(menuH > viewHeight) {
			menuH = viewHeight;
			visibleItems = 4;
			} else {
				visibleItems = 5;
			}

		menuWidth = menuW;
		menuHeight = menuH;
	}

	/**
	 * Draws the records panel for the menuCategory and menuIndex stored by setupMenu. Category 0
	 * with index 0 lists the story stages, category 0 with a stage lists that stage's times,
	 * category 7 lists missions, and the others list course times. The translation and clip are
	 * undone at the end.
	 */
	static void drawStageMenu(Graphics graphics) {
		int menuW = viewWidth;
		int menuH = menuHeight;
		graphics.translate(viewWidth - menuW >> 1, viewHeight - menuH >> 1);
		graphics.setClip(0, 0, menuW, menuH);
		String titleText = "\u6545\u4e8b\u6a21\u5f0f";
		String subText = "\u5168\u90e8";
		if(menuCategory == 0 && menuIndex > 0) {
			// Column 2 of the story stage picks the carDriverNames row whose second entry names
			// the opponent.
			short stageNo = stageInfo[menuIndex - 1][2];
			subText = new StringBuffer("\u5bf9 ").append(carDriverNames[stageNo][1]).toString();
		} else if(menuCategory == 7) {
			titleText = "\u4efb\u52a1\u6a21\u5f0f";
			subText = " ";
		} else if(menuCategory > 0) {
			titleText = courseNames[menuCategory - 1][1];
			subText = carDriverNames[menuIndex][1];
		}

		drawButton(graphics, 0, 0, menuW, menuH, 2106517);
		graphics.setFont(font);
		int textY = 3;
		int sepIdx;
		// A title containing " (" is split into two centred lines, the second starting at that
		// space.
		if((sepIdx = titleText.indexOf(" (")) > 0) {
			drawText(graphics, titleText.substring(0, sepIdx), menuW - font.stringWidth(titleText.substring(0, sepIdx)) >> 1, 3, 16776960);
			drawText(graphics, titleText.substring(sepIdx), menuW - font.stringWidth(titleText.substring(sepIdx)) >> 1, 3 + lineHeight, 16776960);
		} else {
			drawText(graphics, titleText, menuW - font.stringWidth(titleText) >> 1, 3, 16776960);
		}

		int row;
		int itemX;
		int itemY;
		int baseIdx;
		// Each overview row shows the stage number row + 1 as frame row + 1 of sprite 5. Anchor 10
		// (VCENTER|RIGHT) places it left of the centre line.
		if(menuCategory == 0 && menuIndex == 0) {
			for(row = 0; row < visibleItems; ++row) {
				itemX = (menuW >> 1) - 3;
				itemY = 9 + lineHeight * 3 + (5 + frameRects[0][10][3]) * row + (frameRects[1][7][3] >> 1);
				drawSprite(graphics, 1, 7, itemX - (frameRects[0][5][2] + 2), itemY, 10);
				drawSpriteFrame(graphics, 0, 5, itemX, itemY, 10, row + 1);
			}
		} else if(menuCategory == 7) {
			// Mission page menuIndex shows missions menuIndex*6+1 to menuIndex*6+6, so page 2
			// shows 13 to 18.
			baseIdx = menuIndex * 6;

			for(row = 0; row < 6; ++row) {
				itemX = (menuW >> 1) - 3;
				itemY = 5 + lineHeight + (5 + frameRects[0][10][3]) * row + (frameRects[1][7][3] >> 1);
				drawSprite(graphics, 1, 45, itemX - (frameRects[0][5][2] + 3 << 1), itemY, 10);
				drawPaddedNumber(graphics, 5, 12, baseIdx + row + 1, itemX - (frameRects[0][5][2] + 2 << 1), itemY, 2, 6);
			}
		}

		if(menuCategory < 7) {
			// With a subtitle the list starts below three text lines. Otherwise textY stays 3.
			textY = 3 + (6 + (lineHeight << 1));
			drawText(graphics, subText, menuW - font.stringWidth(subText) >> 1, 3 + (lineHeight << 1), 16777215);
		}

		int listY = textY + (2 + lineHeight);
		int bestTime;
		if(menuCategory == 0 && menuIndex == 0) {
			for(row = 0; row < visibleItems; ++row) {
				bestTime = storyRecords[row][0];
				// Passing -1879048193 as the compared value sets flag to -1, so drawDigits
				// skips its background fill.
				drawTime(graphics, images[digitsImage], (menuW >> 1) + 3, listY + (5 + frameRects[0][10][3]) * row + (frameRects[0][10][3] - frameRects[0][3][3] >> 1), bestTime, -1879048193);
			}
		} else if(menuCategory == 7) {
			baseIdx = menuIndex * 6;

			for(row = 0; row < 6; ++row) {
				// Only the low 24 bits of a mission record are shown, drawn by drawNumber with at
				// least eight digits.
				int colorValue = missionRecords[row + baseIdx] & 16777215;
				drawNumber(graphics, 3, 5, colorValue, (menuW >> 1) + 3, listY + (5 + frameRects[0][10][3]) * row + (frameRects[0][10][3] - frameRects[0][3][3] >> 1), 8, 20);
			}
		} else {
			for(row = 0; row < 5; ++row) {
				if(menuCategory == 0) {
					// Each stage stores five times in the even columns 0, 2, 4, 6 and 8. Row r
					// reads column 2r.
					bestTime = storyRecords[menuIndex - 1][row << 1];
				} else {
					// For example, category 2 with menuIndex 3 reads row 9. The 36 rows allow
					// categories 1 to 6.
					bestTime = timeAttackRecords[(menuCategory - 1) * 6 + menuIndex][row << 1];
				}

				drawSprite(graphics, 0, row + 10, (menuW >> 1) - 3 - frameRects[1][7][2], listY + (5 + frameRects[0][10][3]) * row, 20);
				drawTime(graphics, images[digitsImage], (menuW >> 1) + 3, listY + (5 + frameRects[0][10][3]) * row + (frameRects[0][10][3] - frameRects[0][3][3] >> 1), bestTime, -1879048193);
			}
		}

		graphics.translate(-(viewWidth - menuW >> 1), -(viewHeight - menuH >> 1));
		graphics.setClip(0, 0, viewWidth, viewHeight);
	}

	private static void drawText(Graphics graphics, String text, int x, int y, int color) {
		graphics.setColor(color);
		graphics.drawString(text, x, y + textBaseline, 20);
	}

	// Draws a time in milliseconds as mm, ss and hundredths; only the parts that differ from the compared time are drawn
	static void drawTime(Graphics graphics, Image image, int x, int y, int time, int shownTime) {
		// Equal times draw nothing. For example, 83456 ms draws 01, 23 and 45. Each digit cell is
		// the width of frame 3 plus 1, and separator frames 8 and 9 follow the minutes and the
		// seconds.
		if(shownTime != time) {
			int flag = 0;
			// With this sentinel, all three parts differ from any non-negative time, so the whole
			// value is redrawn, and the digit background fill is turned off.
			if(shownTime == -1879048193) {
				flag = -1;
			}

			int minutes;
			if((minutes = time / 60000) != shownTime / 60000) {
				drawDigits(graphics, image, x, y, frameRects[0][3][0], frameRects[0][3][1], frameRects[0][3][2], frameRects[0][3][3], minutes, 2, flag);
				drawImageRegion(graphics, image, x + (frameRects[0][3][2] + 1 << 1), y, frameRects[0][8][0], frameRects[0][8][1], frameRects[0][8][2], frameRects[0][8][3], 0);
			}

			int seconds;
			if((seconds = (time - minutes * 60000) / 1000) != (shownTime - shownTime / 60000 * 60000) / 1000) {
				drawDigits(graphics, image, x + (frameRects[0][3][2] + 1) * 3, y, frameRects[0][3][0], frameRects[0][3][1], frameRects[0][3][2], frameRects[0][3][3], seconds, 2, flag);
				drawImageRegion(graphics, image, x + (frameRects[0][3][2] + 1) * 5, y, frameRects[0][9][0], frameRects[0][9][1], frameRects[0][9][2], frameRects[0][9][3], 0);
			}

			int hundredths;
			if((hundredths = time % 1000 / 10) != shownTime % 1000 / 10) {
				drawDigits(graphics, image, x + (frameRects[0][3][2] + 1) * 6, y, frameRects[0][3][0], frameRects[0][3][1], frameRects[0][3][2], frameRects[0][3][3], hundredths, 2, flag);
			}

		}
	}

	/**
	 * Ignored while a menu is already open. Kind 0 opens the main list sized from gameMenuItems,
	 * kind 1 opens the list with the previous itemCount, and kinds 2, 3 and 4 open volume, help
	 * and credits.
	 */
	static void startMenu(int menuKind) {
		if(menuActive != 1) {
			menuState = 0;
			cursorIndex = 0;
			menuActive = 1;
			blinkPhase = 0;
			setSideIcons(5, 0);
			menuAction = menuKind;
			if(menuKind >= 2) {
				switch(menuAction) {
					case 2:
						subState = 0;
						menuState = 2;
						break;
					case 3:
						menuState = 1;
						scrollOffset = 0;
						break;
					case 4:
						menuState = 4;
						scrollIndex = 0;
						// Credits show 9 rows, or 6 on views under 240 pixels high.
						visibleRows = 9;
						if(viewHeight < 240) {
							visibleRows = 6;
						}
					default:
				}

			} else {
				if(menuKind == 0) {
					itemCount = gameMenuItems.length;
				}

				scrollOffset = 0;
			}
		}
	}

	/**
	 * Call once per frame while menuActive is 1. It reads keys through KeyInput and only changes
	 * state; drawMenu does the drawing.
	 */
	static void updateMenu() {
		switch(menuState) {
			case 0:
				// Key 262144 closes the list. The close itself takes effect on the next call, in
				// state 3.
				if(KeyInput.isPressed(262144)) {
					setSideIcons(-1, 1);
					menuState = 3;
				} else if(KeyInput.isPressed(4096)) {
					if(cursorIndex > 0) {
						--cursorIndex;
					} else {
						// Moving up from the first item wraps to the last: with 5 items, 0 goes to
						// 4.
						cursorIndex = (byte)(itemCount - 1);
					}
				} else if(KeyInput.isPressed(32768)) {
					if(cursorIndex < itemCount - 1) {
						++cursorIndex;
					} else {
						cursorIndex = 0;
					}
				} else if(KeyInput.isPressed(131072) || KeyInput.isPressed(65536)) {
					// The cursor position picks the action: 0 closes, 1 opens help, 2 opens
					// volume, 3 opens the menuState 6 dialog and 4 opens the menuState 5 dialog.
					switch(cursorIndex) {
						case 0:
							setSideIcons(-1, 1);
							menuState = 3;
							return;
						case 1:
							menuState = 1;
							setSideIcons(-1, 0);
							return;
						case 2:
							menuState = 2;
							return;
						case 3:
							menuState = 6;
							menuAction = 6;
							confirmSelected = false;
							return;
						case 4:
							menuState = 5;
							menuAction = 5;
							confirmSelected = false;
							return;
						default:
							return;
					}
				}
				break;
		  case 1:
			  // Help scrolls one line per call while the key is held, and stops once the last line
			  // reaches the bottom row. With helpMax 20 and 6 rows, the offset stops at 15.
			  if(KeyInput.isHeld(32768)) {
					if(scrollOffset < helpMax - (helpVisibleRows - 1)) {
						++scrollOffset;
					}
				} else if(KeyInput.isHeld(4096) && scrollOffset > 0) {
					--scrollOffset;
					}

				if(KeyInput.isPressed(262144)) {
					scrollOffset = 0;
					setSideIcons(-1, 4);
					menuState = 3;
					// In activeScreen 2, leaving returns to the main list instead of closing the menu.
					if(activeScreen == 2) {
						setSideIcons(5, 0);
						menuState = 0;
					}
				}
				break;
			case 2:
				if(KeyInput.isPressed(131072) || KeyInput.isPressed(65536) || KeyInput.isPressed(16384) || KeyInput.isPressed(8192)) {
					if(KeyInput.isPressed(131072) || KeyInput.isPressed(65536) || KeyInput.isPressed(16384)) {
						// Volume cycles through 0 to 4 in both directions, and SoundManager gets
						// each change at once. save.dat is written only on leaving.
						++saveData[10];
					}

					if(KeyInput.isPressed(8192)) {
						--saveData[10];
					}

					if(saveData[10] > 4) {
						saveData[10] = 0;
					}

					if(saveData[10] < 0) {
						saveData[10] = 4;
					}

					SoundManager.setVolume(saveData[10]);
				} else if(KeyInput.isPressed(262144)) {
					SaveStore.saveBytes("save.dat", 0, saveData);
					setSideIcons(-1, 4);
					menuState = 3;
					if(activeScreen == 2) {
						setSideIcons(5, 0);
						menuState = 0;
					}
				}
				break;
			case 3:
			case 30:
				// Both closing states end the menu and resume sound.
				menuActive = 0;
				SoundManager.resumePlayback();
				break;
		  case 4:
					if(KeyInput.isHeld(32768)) {
							if(scrollIndex < creditsText.length - visibleRows) {
									++scrollIndex;
								}

						} else if(KeyInput.isHeld(4096)) {
							if(scrollIndex > 0) {
									--scrollIndex;
								}

						} else if(KeyInput.isPressed(262144)) {
							setSideIcons(-1, 4);
							menuState = 3;
							scrollIndex = 0;
						}
						break;
				case 5:
				case 6:
					if(KeyInput.isPressed(4096) || KeyInput.isPressed(32768)) {
							// Either vertical key flips between the two options.
							confirmSelected = !confirmSelected;
					} else if(KeyInput.isPressed(65536) || KeyInput.isPressed(131072)) {
						if(confirmSelected) {
							// Confirming the menuState 5 dialog sets pendingRaceState 41 and
							// closes. Confirming the other dialog on activeScreen 2 sets
							// pendingRaceState 255, introShown and hudRedraw and closes any text
							// box; on other screens it clears running.
							if(menuState == 5) {
									pendingRaceState = 41;
									menuActive = 0;
							} else if(activeScreen == 2) {
									pendingRaceState = 255;
									menuState = 30;
									introShown = 1;
									finishText();
									hudRedraw = 1;
									sleepMs(40);
							} else {
									running = false;
								}

							// Replaces the 30 set above. States 3 and 30 act the same on the next
							// call.
							menuState = 3;
							menuAction = 0;
						} else {
								menuState = 0;
								menuAction = 0;
							}

					} else if(KeyInput.isPressed(262144)) {
							menuState = 0;
							menuAction = 0;
						}
					}
	}

	/**
	 * Draws over whatever is already on screen. State 0 is drawn before the switch, and the switch
	 * adds nothing for it.
	 */
	static void drawMenu(Graphics graphics) {
		if(menuActive != 0) {
			if(menuState == 0) {
				String[] items = gameMenuItems;
				// The list is as wide as a third of the view or the widest item, whichever is
				// larger, plus 14. It is cut to viewHeight - 6 if too tall.
				int menuW = viewWidth / 3;

				int selW;
				for(selW = 0; selW < items.length; ++selW) {
					if(menuW < font.stringWidth(items[selW])) {
							menuW = font.stringWidth(items[selW]);
						}
					}

				menuW += 14;
				selW = items.length;
				int menuH;
				if((menuH = lineHeight + 10 + selW * (lineHeight + 2) + 16) > viewHeight) {
						menuH = viewHeight - 6;
					}

				int menuX = viewWidth - menuW >> 1;
				int menuY = viewHeight - menuH >> 1;
				drawButton(graphics, menuX, menuY, menuW, menuH, 2106517);
				drawText(graphics, promptTexts[0][0], menuX + (menuW - font.stringWidth(promptTexts[0][0]) >> 1), menuY + 4, 16776960);
				selW = menuW - 10;

				int selectionHeight;
				for(selectionHeight = 0; selectionHeight < items.length; ++selectionHeight) {
						drawText(graphics, items[selectionHeight], menuX + (menuW - font.stringWidth(items[selectionHeight]) >> 1), menuY + 4 + lineHeight + 10 + selectionHeight * (lineHeight + 2), 16777215);
						if(font.stringWidth(items[selectionHeight]) + 4 > selW) {
							selW = font.stringWidth(items[selectionHeight]) + 4;
						}
				}

				if(selW > menuW - 2) {
					selW = menuW - 2;
				}

				selectionHeight = lineHeight + 2;
				graphics.setColor(16776960);
				// The selection box sits one pixel above the cursor row. It is at least menuW - 10
				// wide and at most menuW - 2.
				graphics.drawRect(viewWidth - selW >> 1, menuY + 4 + lineHeight + 10 + cursorIndex * (lineHeight + 2) - 1, selW, selectionHeight);
			}

			int panelX;
			int panelY;
			int listH;
			int lineIdx;
			int row;
			int scrollPos;
			switch(menuState) {
				case 1:
					int panelW = viewWidth;
					listH = (lineHeight + 2) * helpVisibleRows + (frameRects[0][23][3] << 1) + 6;
					panelX = viewWidth - panelW >> 1;
					drawButton(graphics, panelX, 0, panelW, listH, 2106517);

					for(lineIdx = 0; lineIdx < helpVisibleRows; ++lineIdx) {
							// A line is drawn in the highlight colour when it is the first line or
							// follows an empty line, and in white otherwise.
							if((scrollPos = lineIdx + scrollOffset) != 0 && helpLines[scrollPos - 1].compareTo("") != 0) {
									drawText(graphics, helpLines[scrollPos], panelX + 5, 2 + lineIdx * (lineHeight + 2) + frameRects[0][23][3], 16777215);
								} else {
									drawText(graphics, helpLines[scrollPos], panelX + 5, 2 + lineIdx * (lineHeight + 2) + frameRects[0][23][3], 16776960);
								}
						}

					// The blink phase flips on every sixth call. The arrows show only in one
					// phase, and only when there is more to scroll.
					if(animCounter++ > 4) {
						blinkPhase ^= 1;
						animCounter = 0;
					}

					if(blinkPhase == 0) {
							if(scrollOffset > 0) {
									drawSprite(graphics, 0, 23, viewWidth >> 1, 3, 17);
								}

							if(scrollOffset < helpMax - (helpVisibleRows - 1)) {
									drawSprite(graphics, 0, 24, viewWidth >> 1, listH + 0 - 3, 33);
								}
						}
					break;
				case 2:
					int dialogW = viewWidth - 10;
					int dialogH;
					// The dialog is a quarter of the view high, but at least 50 pixels.
					if((dialogH = viewHeight >> 2) < 50) {
						dialogH = 50;
					}

					int dialogX = viewWidth - dialogW >> 1;
					int dialogY = viewHeight - dialogH >> 1;
					drawButton(graphics, dialogX, dialogY, dialogW, dialogH, 2106517);
					graphics.setColor(16777215);
					graphics.drawRect(dialogX, dialogY, dialogW, dialogH);
					graphics.setColor(16777215);
					panelX = viewWidth >> 2;
					panelY = viewWidth / 3;

					for(listH = 0; listH < 1; ++listH) {
						int colorValue = 16711680;
						String label1 = promptTexts[1][0];
						// The value label is entry volume + 1 of promptTexts[1], so that group
						// needs at least six entries to cover levels 0 to 4.
						String label2 = new StringBuffer().append(promptTexts[1][saveData[10] + 1]).toString();
						graphics.setColor(colorValue);
						// With exactly two prompt groups, both labels sit on the centre line with
						// a TOP|LEFT anchor. Otherwise they are anchored BOTTOM|LEFT 4 pixels
						// above it.
						if(promptTexts.length == 2) {
							graphics.drawString(label1, panelX, viewHeight - lineHeight >> 1, 20);
							graphics.drawString(label2, viewWidth - panelY, viewHeight - lineHeight >> 1, 20);
						} else {
							graphics.drawString(label1, panelX, (viewHeight >> 1) - 4, 36);
							graphics.drawString(label2, viewWidth - panelY, (viewHeight >> 1) - 4, 36);
						}
					}
					break;
				case 3:
				case 30:
				default:
					break;
		  case 4:
					listH = visibleRows * lineHeight;
					int boxW = viewWidth;
					int panelH = listH + 10;
					panelY = viewHeight - panelH >> 1;
					drawButton(graphics, viewWidth - boxW >> 1, panelY, boxW, panelH, 2106517);
					panelY += 5;
					graphics.setColor(16777215);

					for(row = 0; row < visibleRows; ++row) {
							// Rows are centred with anchor 17 (TOP|HCENTER). Because updateMenu
							// bounds scrollIndex, row + scrollIndex stays inside creditsText.
							graphics.drawString(creditsText[row + scrollIndex], viewWidth >> 1, panelY, 17);
							panelY += lineHeight;
						}

					if(animCounter++ > 4) {
							blinkPhase ^= 1;
							animCounter = 0;
						}

					if(blinkPhase == 0) {
							panelX = viewHeight - panelH >> 1;
							if(scrollIndex > 0) {
									drawSprite(graphics, 0, 23, viewWidth >> 1, panelX - 3, 33);
								}

							if(scrollIndex < creditsText.length - visibleRows) {
									drawSprite(graphics, 0, 24, viewWidth >> 1, panelX + panelH + 3, 17);
								}
						}
					break;
				case 5:
					// A true confirmSelected highlights option 0. The dialogs open with it false,
					// on option 1.
					drawOptionMenu(graphics, backPrompt, yesNoOptions, confirmSelected ? 0 : 1, true);
					break;
				case 6:
					drawOptionMenu(graphics, retryPrompt, yesNoOptions, confirmSelected ? 0 : 1, true);
			}

		}
	}

	/**
	 * Lays out a new text box and starts it in phase 1, after which drawTextBox types it. A text
	 * whose characters are all the same, including an empty or one-character text, is ignored, and
	 * the current box is left as it was.
	 */
	static void startText(String text, int extra1, int textY, int charsPerLine, int lines, int extra2, int extra3, int extra4) {
		textChars = text.toCharArray();
		boolean allSame = true;

		int row;
		for(row = 1; row < textChars.length; ++row) {
			if(textChars[0] != textChars[row]) {
				allSame = false;
				break;
			}
		}

		if(!allSame) {
			// A box taller than the view is cut to one line fewer than fits.
			if(lines * linePixelHeight > viewHeight) {
				lines = viewHeight / linePixelHeight - 1;
			}

			int col;
			for(row = 0; row < textBuffer.length; ++row) {
				for(col = 0; col < textBuffer[lineIndex].length; ++col) {
					textBuffer[row][col] = blankChar;
				}
			}

			// The box is charsPerLine glyphs wide plus 6. For example, 8 glyphs of 12 pixels give
			// 102, centred at x 13 on a 128-wide view.
			textBoxX = 0 + viewWidth - (charsPerLine * charPixelWidth + 6) >> 1;
			textBoxY = textY;
			textLines = lines;
			textBoxW = charsPerLine * charPixelWidth + 6;
			textBoxH = lines * linePixelHeight + 6;
			textState = 1;
			lineIndex = 0;
			charIndex = 0;
			textPos = 0;
			pageCount = 0;
			textDelay = 0;
			textEnd = 0;
			blinkEnabled = 0;
			textPause = 0;
			textAnimState = 0;
			textWait = 0;
			blinkEnabled = 1;
			textColor = 16777215;
			portraitId = -1;
		}
	}

	/**
	 * Closes the box only while one is showing, so a box already in phase 128 stays as it is.
	 */
	static void finishText() {
		if((textState & 15) != 0) {
			textState = 0;
			textAnimState = 0;
		}
	}

	// Advances the text by one character; handles portrait (\u25cb), line break (\u25a0) and page end (\u25bc) markers
	private static int stepText(int unused) {
		boolean again;
		do {
			again = false;
			int idx;
			// A new line starts blank, so a shorter line never shows characters left from an
			// earlier one.
			if(charIndex == 0) {
				for(idx = 0; idx < textBuffer[lineIndex].length; ++idx) {
					textBuffer[lineIndex][idx] = blankChar;
				}
			}

			if(textChars[textPos] == '\u25cb') {
				// Two markers in a row clear the portrait.
				if(textChars[textPos + 1] == '\u25cb') {
					portraitId = -1;
				} else if((portraitId = (byte)(textChars[textPos + 1] - 65296)) == 2) {
					images[10] = loadImage("/f10.png");
				} else if(portraitId == 7) {
					images[10] = loadImage("/f11.png");
				} else {
					images[10] = loadImage(new StringBuffer("/f").append(portraitId).append(".png").toString());
				}

				textPos += 2;
				again = true;
			} else if(textChars[textPos] == 9632 || textChars[textPos] == 9660) {
				switch (textChars[textPos]) {
					case 9632:
						// A line break on an empty line is skipped. Otherwise the next line
						// starts, or, when all textLines lines are used, the page is full and
						// phase 3 waits.
						if(charIndex != 0) {
							++lineIndex;
							if(lineIndex >= textLines) {
								lineIndex = textLines - 1;
								textState = 3;
								textWait = 0;
								}
							else charIndex = 0;
						}

						++textPos;
						return 1;
					case 9660:
						// On the last character the text ends in phase 4, or in phase 5 when
						// textEnd is 1. A page end in mid-text is consumed, and phase 3 waits.
						if(textChars.length - 1 <= textPos) {
							if(textEnd == 1) {
								textState = 5;
							} else {
								textState = 4;
							}
						} else {
							++textPos;
							textState = 3;
						}

						textWait = 0;
						return 1;
					default:
						char[] stops = {'\u25a0', '\u25bc'};

						for(idx = 0; idx < stops.length; ++idx) {
							if(stops[idx] == textChars[textPos]) {
								again = true;
								break;
							}
						}
				}
			}
		} while(again);

		// Plain characters go onto the current line; past column 40 they are consumed but not
		// stored. The method returns 0 for a plain character and 1 for a line break or page end.
		if(textPos < textChars.length) {
			if(charIndex < textBuffer[lineIndex].length) {
				textBuffer[lineIndex][charIndex++] = textChars[textPos];
			}
			++textPos;
		}

		return 0;
	}

	/**
	 * Draws and advances the text box in one call, so it must run every frame while the low bits
	 * of textState are non-zero. Typing, paging and closing all happen here, and only while
	 * menuActive is 0.
	 */
	static void drawTextBox(Graphics graphics) {
		if((textState & 15) != 0) {
			// The portrait is centred just above the box.
			if(portraitId != -1 && portraitSlot != -1 && images[portraitSlot] != null) {
				drawImage(graphics, images[portraitSlot], viewWidth - images[portraitSlot].getWidth() >> 1, textBoxY - images[portraitSlot].getHeight(), 0);
			}

			// Timed text draws the box 3 pixels higher.
			if(textAnimState != 0) {
				drawButton(graphics, textBoxX, textBoxY - 3, textBoxW, textBoxH + 2, 2106517);
			} else {
				drawButton(graphics, textBoxX, textBoxY, textBoxW, textBoxH + 2, 2106517);
			}

			int clipW = columns * charPixelWidth + 6;
			// The clip is four text lines tall, whatever textLines is.
			int clipH = 4 * linePixelHeight + 6 + 2;
			graphics.translate(textBoxX, textBoxY);
			graphics.setClip(0, 0, clipW, clipH);
			Graphics graphics1 = graphics;
			drawing:
			if((textState & 15) != 0) {
				graphics1.setFont(font);
				if(menuActive == 0) {
					try {
						// Right after a page turn one frame is skipped, so the cleared page shows
						// before typing resumes.
						if(textPause != 0) {
							textPause = 0;
							break drawing;
						}

						for(int row = 0; row <= lineIndex; ++row) {
							if(textBuffer[row] != null) {
								String rowText = new String(textBuffer[row]);
								graphics1.setColor(textColor);
								graphics1.drawString(rowText, 4, linePixelHeight * row + 3, 0);
							}
						}
					} catch (Exception e) {
						// Any failure while drawing the lines closes the box.
						textState = 0;
					}

					switch(textState & 15) {
						case 1:
							textTimer = 0;
							++textState;
							break;
						case 2:
							int row;
							// Key 65536, once the line has at least two characters, finishes the
							// page at once: stepText runs until the page is full or the text ends,
							// and then every line is redrawn.
							if(KeyInput.isPressed(65536) && textAnimState == 0 && charIndex >= 2) {
								do {
									stepText(0);
								} while(textState != 3 && textState != 4);

								for(row = 0; row < textLines; ++row) {
									if(textBuffer[row] != null) {
										String rowText = new String(textBuffer[row]);
										graphics1.setColor(textColor);
										graphics1.drawString(rowText, 4, linePixelHeight * row + 3, 0);
									}
								}

								break;
							}

							// Types one character every textDelay + 1 calls, so a textDelay of 2
							// types on every third call.
							if(textTimer++ >= textDelay) {
								textTimer = 0;
								stepText(0);
							}
							break;
						case 3:
						case 4:
							if(textAnimState != 0) {
								textWait += frameElapsed;
								// Timed pages move on after 1600 ms. The last page closes the box
								// and sets textAnimState to 2.
								if(textWait > 1600) {
									if((textState & 15) == 4) {
										textState = 128;

										for(row = 0; row < textBuffer.length; ++row) {
											for(int col = 0; col < textBuffer[lineIndex].length; ++col) {
												textBuffer[row][col] = blankChar;
											}
										}

										textAnimState = 2;
									} else {
										for(row = 0; row < textBuffer.length; ++row) {
											for(int col = 0; col < textBuffer[lineIndex].length; ++col) {
												textBuffer[row][col] = blankChar;
											}
										}

										lineIndex = 0;
										charIndex = 0;
										++pageCount;
										textState = 1;
										textPause = 1;
									}
								}
							} else {
								// The key turns to a new page, or on the last page closes the box
								// by setting 128, whose low bits are 0.
								if(KeyInput.isPressed(65536)) {
									if((textState & 15) != 4) {
										for(row = 0; row < textBuffer.length; ++row) {
											for(int col = 0; col < textBuffer[lineIndex].length; ++col) {
												textBuffer[row][col] = blankChar;
											}
										}

										lineIndex = 0;
										charIndex = 0;
										++pageCount;
										textState = 1;
										textPause = 1;
										break;
									} else {
										textState = 128;

										for(row = 0; row < textBuffer.length; ++row) {
											for(int col = 0; col < textBuffer[lineIndex].length; ++col) {
												textBuffer[row][col] = blankChar;
											}
										}
									}
								} else if(textEnd == 2 && (textState & 15) == 3) {
									textState = 1;
								}

								// The next-page arrow blinks, changing phase on every fifth call.
								if(blinkEnabled != 0 && blinkTimer++ >= 4) {
									blinkTimer = 0;
									blinkState ^= 1;
								}
							}
							break;
					}
				}
			}

			graphics.translate(-textBoxX, -textBoxY);
			graphics.setClip(0, 0, viewWidth, viewHeight);
			// The arrow shows only for key-driven text that is waiting in phase 3 or 4.
			if(textAnimState == 0 && (blinkState & 1) == 0 && ((textState & 15) == 3 || (textState & 15) == 4)) {
				drawSprite(graphics, 0, 24, viewWidth >> 1, textBoxY + textLines * linePixelHeight + 6, 17);
			}
		}

	}

	/**
	 * Returns the number of delimiters plus one parts, keeping empty ones: "a||b|" gives "a", "",
	 * "b" and "". A null text gives null, and an empty text gives one null element because no part
	 * is assigned.
	 */
	private static String[] splitString(String text, char delim) {
		if(text == null) {
			return null;
		} else {
			int length = text.length();
			int count = 0;

			int partIdx;
			for(partIdx = 0; partIdx < length; ++partIdx) {
				if(text.charAt(partIdx) == delim) {
					++count;
				}
			}

			String[] parts = new String[count + 1];
			partIdx = 0;
			int start = 0;

			for(int idx = 0; idx < length; ++idx) {
				if(text.charAt(idx) == delim) {
					if(start == idx) {
						parts[partIdx] = "";
					} else {
						parts[partIdx] = text.substring(start, idx);
					}

					++partIdx;
					start = idx + 1;
				}
			}

			if(length > 0) {
				if(start == length) {
					parts[partIdx] = "";
				} else {
					parts[partIdx] = text.substring(start, length);
				}
			}

			return parts;
		}
	}

	/**
	 * Any text that Integer.parseInt rejects gives 0, including "12 " or a value with a line
	 * break.
	 */
	private static int parseIntSafe(String text) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Reads little-endian, the inverse of writeInt: the bytes 0x10, 0x27, 0, 0 give 10000.
	 */
	private static int readInt(byte[] data, int offset) {
		int b0 = data[offset++] & 255;
		int b1 = b0 | (data[offset++] & 255) << 8;
		int b2 = b1 | (data[offset++] & 255) << 16;
		int value = b2 | (data[offset] & 255) << 24;
		return value;
	}

	/**
	 * Stores the low byte first and returns offset + 4, so calls chain across a record. >>> and >>
	 * agree here because only the low 8 bits are kept.
	 */
	private static int writeInt(byte[] data, int offset, int value) {
		data[offset++] = (byte)value;
		data[offset++] = (byte)(value >> 8);
		data[offset++] = (byte)(value >> 16);
		data[offset++] = (byte)(value >>> 24);
		return offset;
	}

	/**
	 * Centres a box as wide as the widest header plus 8, with one row per header and per option
	 * plus one blank row. The selected option is bracketed and drawn in the colour from
	 * getPulseColor.
	 */
	static void drawOptionMenu(Graphics graphics, String[] headers, String[] options, int selected, boolean flag) {
		int centerX = viewWidth >> 1;
		int centerY = viewHeight >> 1;
		int menuW = font.stringWidth(headers[0]) + 8;

		int w;
		for(int idx = 1; idx < headers.length; ++idx) {
			if((w = font.stringWidth(headers[idx]) + 8) > menuW) {
				menuW = w;
			}
		}

		int menuH = (headers.length + options.length + 1) * (lineHeight + 2) + 10;
		drawButton(graphics, viewWidth - menuW >> 1, viewHeight - menuH >> 1, menuW, menuH, 2106517);
		int rowY = centerY - menuH / 2 + 4;
		graphics.setColor(16777215);

		int idx;
		for(idx = 0; idx < headers.length; ++idx) {
			graphics.drawString(headers[idx], centerX, rowY, 17);
			rowY += lineHeight + 2;
		}

		// Adds the blank row between the headers and the options.
		rowY += lineHeight;
		int optX = centerX;

		for(idx = 0; idx < options.length; ++idx) {
			if(idx == selected) {
				int colorValue = 16711680;
				graphics.setColor(getPulseColor(16711680));
				graphics.drawString(new StringBuffer("[")
						.append(options[idx])
						.append("]")
						.toString(), optX, rowY, 17);
			} else {
				graphics.setColor(16777215);
				graphics.drawString(options[idx], optX, rowY, 17);
			}

			rowY += lineHeight + 2;
		}

	}

	/**
	 * Brightness follows animTick: (animTick * 10) % 100 gives 0 to 90, so |x - 50| + 50 ranges
	 * from 50 to 100 and red from 127 to 255. For animTick 3, x is 30, giving 70 and red 178.
	 * Green and blue are always 0.
	 */
	static int getPulseColor(int unused) {
		int value = Math.abs(animTick * 10 % 100 - 50) + 50;
		if(value > 100) {
			value = 100;
		} else if(value < 0) {
			value = 0;
		}

		return value * 255 / 100 << 16 | value * 0 / 100 << 8 | value * 0 / 100;
	}

	/**
	 * Draws frame index of group from images[group] with the given anchor. A missing image or an
	 * index outside frameRects is skipped silently.
	 */
	static void drawSprite(Graphics graphics, int group, int index, int x, int y, int anchor) {
		try {
			short[] rect = frameRects[group][index];
			if(images[group] == null) {
				return;
			}

			graphics.drawRegion(images[group], rect[0], rect[1], rect[2], rect[3], 0, x, y, anchor);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * The frames of one sprite lie side by side, so frame n is cut n widths to the right of the
	 * base rectangle in group 0.
	 */
	static void drawSpriteFrame(Graphics graphics, int extra, int index, int x, int y, int anchor, int frame) {
		try {
			short[] rect = frameRects[0][index];
			if(images[0] == null) {
				return;
			}

			graphics.drawRegion(images[0], rect[0] + rect[2] * frame, rect[1], rect[2], rect[3], 0, x, y, anchor);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Draws at least eight digits with leading zeros from sprite 3 of group 0: 1234 becomes
	 * 00001234, larger values get more digits, and negative values lose their sign. With flags & 1
	 * set, the start moves left by 3.5 digit widths.
	 */
	static void drawNumber(Graphics graphics, int extra, int digitWidth, int value, int x, int y, int extra2, int flags) {
		if((flags & 1) != 0) {
			x -= digitWidth * 7 / 2;
		}

		int divisor = 1;
		if(value < 0) {
			value = -value;
		}

		for(int idx = 1; idx < 8; ++idx) {
			divisor *= 10;
		}

		// Raises the place value until it matches the highest digit of a value with more than
		// eight digits.
		for(; value >= divisor * 10; divisor *= 10) {
		}

		int slot = 0;

		for(int place = divisor; place > 0; place /= 10) {
			int digit;
			if(value < place) {
				digit = 0;
			} else {
				digit = value / place;
				value -= digit * place;
			}

			drawSpriteFrame(graphics, 0, 3, x + slot * digitWidth, y, flags, digit);
			++slot;
		}

	}

	/**
	 * Draws the value's own digits with no zero padding, so 7 with digits 2 draws 7 and 12 draws
	 * 12. The first loop lowers digits to the real count, and flags & 1 then moves x left by half
	 * that width to centre the number.
	 */
	static void drawPaddedNumber(Graphics graphics, int spriteIndex, int extra, int value, int x, int y, int digits, int flags) {
		int cellW = frameRects[0][spriteIndex][2] + 1;
		int curX = value;

		int idx;
		for(idx = 0; idx < digits; ++idx) {
			// For 7, 7 / 10 = 0 at idx 0, so digits becomes 1 and the loop ends.
			if((curX /= 10) == 0) {
				digits = idx + 1;
			}
		}

		if((flags & 1) != 0) {
			x -= cellW * (digits - 1) / 2;
		}

		idx = 1;
		if(value < 0) {
			value = -value;
		}

		for(int i = 1; i < digits; ++i) {
			idx *= 10;
		}

		for(; value >= idx * 10; idx *= 10) {
		}

		int slot = 0;

		for(int place = idx; place > 0; place /= 10) {
			int digit;
			if(value < place) {
				digit = 0;
			} else {
				digit = value / place;
				value -= digit * place;
			}

			drawSpriteFrame(graphics, 0, spriteIndex, x + slot * cellW, y, flags, digit);
			++slot;
		}

	}

	/**
	 * Draws value as exactly the given count of digits with zero padding, so 7 with 2 becomes 07.
	 * fillColor fills each digit cell first, or is -1 for no fill.
	 */
	static void drawDigits(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int value, int digits, int fillColor) {
		// For example, 7 with 2 digits draws 0 at place 10 and then 7 at place 1. The value must
		// be non-negative and below 10 to the power of digits, or the first digit falls outside
		// the 0-9 strip.
		int digitsStep = 1;

		for(int idx = 0; idx < digits - 1; ++idx) {
			digitsStep *= 10;
		}

		if(fillColor != -1) {
			graphics.setColor(fillColor);
		}

		int slot = 0;

		while(digitsStep != 0) {
			int digit = value / digitsStep;
			if(fillColor != -1) {
				graphics.fillRect(x + slot * (width + 1), y, width, height);
			}

			// Digit d is cut d widths to the right of srcX, and the cells are placed width + 1
			// apart.
			drawImageRegion(graphics, image, x + slot * (width + 1), y, srcX + digit * width, srcY, width, height, 0);
			if(digitsStep == 1) {
				break;
			}

			value -= digit * digitsStep;
			digitsStep /= 10;
			++slot;
		}

	}

	// Draws the four corner quarters of an image region scaled around its centre (zoom 128 = full size)
	static void drawZoomedImage(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform, int zoom) {
		int centerX = x + (width >> 1);
		int centerY = y + (height >> 1);
		// The quarters are cropped rather than resampled. At zoom 64, a 40-wide region gives halfW
		// 10, so its leftmost and rightmost 10 columns meet at the centre and the middle is left
		// out.
		int halfW = (width >> 1) * zoom >> 7;
		int halfH = (height >> 1) * zoom >> 7;

		try {
			if(transform == 0) {
				int left = centerX - halfW;
				int top = centerY - halfH;
				drawImageRegion(graphics, image, left, top, srcX, srcY, halfW, halfH, transform);
				drawImageRegion(graphics, image, centerX, top, srcX + width - halfW, srcY, halfW, halfH, transform);
				int bottomSrcY = srcY + height - halfH;
				drawImageRegion(graphics, image, left, centerY, srcX, bottomSrcY, halfW, halfH, transform);
				drawImageRegion(graphics, image, centerX, centerY, srcX + width - halfW, bottomSrcY, halfW, halfH, transform);
				return;
			}

			// For a non-zero transform, the left and right source pieces swap sides on screen.
			int top = centerY - halfH;
			drawImageRegion(graphics, image, centerX, top, srcX, srcY, halfW, halfH, transform);
			drawImageRegion(graphics, image, centerX - halfW, top, srcX + width - halfW, srcY, halfW, halfH, transform);
			int bottomSrcY = srcY + height - halfH;
			drawImageRegion(graphics, image, centerX, centerY, srcX, bottomSrcY, halfW, halfH, transform);
			drawImageRegion(graphics, image, centerX - halfW, centerY, srcX + width - halfW, bottomSrcY, halfW, halfH, transform);
		} catch (Exception e) {
			return;
		}
	}

	// Sets the loading percentage and blocks until the canvas has painted it
	static void setLoadProgress(int percent, int unused) {
		if(percent > 100) {
			percent = 100;
		}

		loadPercent = percent;
		loading = true;
		// Until drawLoadingScreen clears loadingDone, the loop below keeps waiting. At 100 it is
		// cleared here after a collection and a 100 ms pause, so the call then waits only on
		// canvas.isBusy().
		loadingDone = true;
		if(loadPercent == 100) {
			System.gc();
			sleepMs(100);
			loading = false;
			loadingDone = false;
		}

		// serviceRepaints makes the canvas finish any pending paint before it returns.
		canvas.repaint();
		canvas.serviceRepaints();

		while(canvas.isBusy() || loadingDone) {
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws a half-width bar under the percentage text. On a 128-wide view at 50%, the red fill is
	 * 32 of 64 pixels inside a white frame 2 pixels wider.
	 */
	static void drawLoadingScreen(Graphics graphics) {
		graphics.setClip(0, 0, viewWidth, viewHeight);
		graphics.setFont(font);
		graphics.setColor(0);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
		drawSkyGradient(graphics, 0, 0, viewWidth, viewHeight, 2097279);
		int barW = viewWidth >> 1;
		int filledW = barW * loadPercent / 100;
		graphics.setColor(16777215);
		graphics.fillRect(viewWidth - barW - 2 >> 1, viewHeight >> 1, barW + 2, 10);
		graphics.setColor(0);
		graphics.fillRect(viewWidth - barW >> 1, (viewHeight >> 1) + 1, barW, 8);
		graphics.setColor(16777215);
		graphics.drawString(new StringBuffer("\u8f7d\u5165\u4e2d ").append(loadPercent).append("%").toString(), viewWidth >> 1,
				(viewHeight >> 1) - lineHeight, 33);
		graphics.setColor(16711680);
		graphics.fillRect(viewWidth - barW >> 1, (viewHeight >> 1) + 1, filledW, 8);
		// This releases the thread waiting in setLoadProgress. It must run during paint, as the
		// pause screen's paint does.
		loadingDone = false;
	}

	/**
	 * Blends through the five colour stops of palette index 0 or 1 in 10-bit fixed point, with one
	 * segment per quarter of the height. Height must be at least 4, or the step division fails.
	 */
	static void drawBandGradient(Graphics graphics, int extra, int y, int width, int height, int index) {
		int[][][] bands = {
			{{ 1, 11, 18}, { 8, 51, 76}, {71, 147, 179}, { 8, 51, 76}, { 1, 11, 18}},
			{{ 6,  2,  5}, {56,  3, 17}, {193, 46, 41 }, {56,  3, 17}, {6,   2,  5}}
		};
		int steps = height / (bands[index].length - 1);
		int seg = 0;
		int segRow = 0;
		int red = bands[index][0][0] << 10;
		int green = bands[index][0][1] << 10;
		int blue = bands[index][0][2] << 10;
		int redDelta = (bands[index][1][0] << 10) - red;
		int greenDelta = (bands[index][1][1] << 10) - green;
		int blueDelta = (bands[index][1][2] << 10) - blue;
		int redStep = redDelta / steps;
		int greenStep = greenDelta / steps;
		int blueStep = blueDelta / steps;

		for(int row = 0; row < height; ++row) {
			graphics.setColor(red >> 10 << 16 | green >> 10 << 8 | blue >> 10);
			graphics.fillRect(0, y, width, 1);
			++y;
			++segRow;
			red += redStep;
			green += greenStep;
			blue += blueStep;
			// A segment lasts steps + 1 rows before it snaps to its next stop. For height 100,
			// steps is 25, so the segments begin at rows 0, 26, 52 and 78, and the last one stays
			// between stops 3 and 4.
			if(segRow > steps) {
				segRow = 0;
				++seg;
				if(seg > bands[index].length - 2) {
					seg = bands[index].length - 2;
				}

				red = bands[index][seg][0] << 10;
				green = bands[index][seg][1] << 10;
				blue = bands[index][seg][2] << 10;
				int nextRed = (bands[index][seg + 1][0] << 10) - red;
				int nextGreen = (bands[index][seg + 1][1] << 10) - green;
				int nextBlue = (bands[index][seg + 1][2] << 10) - blue;
				redStep = nextRed / steps;
				greenStep = nextGreen / steps;
				blueStep = nextBlue / steps;
			}
		}

	}

	/**
	 * Stacks stripes starting at startIndex, with a 1-pixel gap after each, until the next stripe
	 * would reach row 24. From index 0 it draws heights 2, 3, 2, 1, 3, 4 and 2 at rows 0, 3, 7,
	 * 10, 12, 16 and 21. startIndex must be 0 to 5.
	 */
	static void drawStripes(Graphics graphics, int extra, int y, int width, int extra2, int startIndex) {
		int[] stripeColors = {
			5263440,
			7237230,
			10526880,
			5263440,
			7237230,
			10526880
		};
		int[] stripeHeights = {2, 3, 2, 1, 3, 4};
		int stripe = startIndex;
		int total = 0;

		while(total + stripeHeights[stripe] < 24) {
			graphics.setColor(stripeColors[stripe]);
			graphics.fillRect(0, y + total, width, stripeHeights[stripe]);
			total += stripeHeights[stripe] + 1;
			++stripe;
			if(stripe > stripeColors.length - 1) {
				stripe = 0;
			}
		}

	}

	/**
	 * Clips to the box minus a 3-pixel margin and moves the lines up as scrollPos grows. The first
	 * lineHeight pixels of scroll are absorbed by the subtraction below, so the text rests before
	 * it starts moving.
	 */
	static void drawScrollText(Graphics graphics, String[] lines, int extra, int y, int width, int height) {
		graphics.setClip(1, y + 3, width - 3, height - 6);
		int top;
		if((top = (scrollPos >> 10) - lineHeight) < 0) {
			top = 0;
		}

		int lineY = y + 3 - top;
		int textY = y + 3 - top;
		int tH = lines.length * (lineHeight + 1) + 6;
		// Once the bottom of the text would rise above the bottom of the box, it is held there.
		// Text shorter than the box stays at the top.
		if(lineY + tH < y + height) {
			textY = y + height - tH;
		}

		if(tH < height - 6) {
			textY = y + 3;
		}

		for(int idx = 0; idx < lines.length; ++idx) {
			graphics.drawString(lines[idx], 2, textY, 20);
			lineY += lineHeight + 1;
			textY += lineHeight + 1;
		}

		scrollPos += frameElapsed << 3;
		// The text holds at the bottom for about lineHeight + 10 more pixels of scroll. Then
		// scrollPos returns to 0 and the text starts again from the top.
		if(lineY + lineHeight + 10 < y + height) {
			scrollPos = 0;
		}

		graphics.setClip(0, 0, viewWidth, viewHeight);
	}

	/**
	 * Fills height rows that darken from (32, 0, 127) to about half at the bottom, using 16.16
	 * steps. Height must be non-zero.
	 */
	static void drawSkyGradient(Graphics graphics, int extra, int extra2, int width, int height, int extra3) {
		int rowY = 0;
		int red = 0;
		int green = 0;
		int blue = 0;
		int redStep = (32 << 15) / height;
		int greenStep = 0 / height;
		int blueStep = (127 << 15) / height;

		for(int remaining = height; remaining-- != 0; ++rowY) {
			graphics.setColor(32 + (red >> 16) << 16 | 0 + (green >> 16) << 8 | 127 + (blue >> 16));
			graphics.fillRect(0, rowY, width, 1);
			red -= redStep;
			green -= greenStep;
			blue -= blueStep;
		}

	}
}
