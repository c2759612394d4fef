/*
 * Runs a stage and car selection screen as two nested state machines over values shared in
 * GameScreen2. getResult steps through the screen's own state: setup in INACTIVE, then input
 * handling in ACTIVE. Once per call in ACTIVE, handleInput first passes the pressed keys to
 * handleKey and then runs a sub-state machine kept in GameScreen2.panelX. That sub-state goes from
 * 255 (wait for the fade) to 1 (browse), then 2 (confirm delay), then in mode 0 to 3 (stage
 * title), or to 4 (back). For each gameMode, the cursor fields row, col, stageIndex and carIndex
 * map to derived display fields and image slots. On confirm they are copied into GameScreen2's
 * race fields, and drawSelectionPanel reads the same fields to render the screen. init must run
 * first, because it loads the images that the drawing code reads.
 */
import javax.microedition.lcdui.Graphics;

public final class StageSelectScreen implements Screen {
    /**
     * Direction bits for cursorFlags and moveCursor. They are separate from the key values
     * handleKey receives; for example, key value 4096 is mapped to UP before moveCursor is called.
     */
    private static final int UP = 0x0004;
    private static final int DOWN = 0x0008;
    private static final int LEFT = 0x0001;
    private static final int RIGHT = 0x0002;

    /**
     * Start value of animTimer. It sets how many handleInput calls the mode banner takes to slide
     * into place.
     */
    private static final int SLIDING_TIME = 6;

    /**
     * Used both as a state value and as a GameScreen2.panelX value. init sets both to 255, so the
     * first getResult and handleInput calls take their setup branches.
     */
    private static final int INACTIVE = 255;

    /**
     * draw tests (state & 240) == 240, so every state from 240 to 255, INACTIVE included,
     * suppresses drawing. States 0, 10 and 20 all pass the test.
     */
    private static final int PREACTIVE_MASK = 240;
    private static final int PREACTIVE = 240;
    private static final int ACTIVE = 0;
    /**
     * In this state getResult waits for fade state 3 and then picks nextScreen. END_GAME waits for
     * key value 65536 before switching to this state.
     */
    private static final int GOTO_TRANSITION = 10;
    private static final int END_GAME = 20;

    private int state = INACTIVE;
    /**
     * Id of the looping music, or -1 when none is tracked. getResult sets it to 1 when the loop
     * starts. handleInput stops that id and resets it to -1 when it returns 1 or 3.
     */
    private int musicId = -1;
    /**
     * 0 until handleInput's panelX 255 branch has called playOrRestart once. getResult's setup
     * resets it so the call happens again on the next entry.
     */
    private int musicPlaying = 0;

    /**
     * Set to -6 or 6 by a left or right move and to 0 by an up or down move. handleInput steps it
     * one unit toward 0 on each call, so a horizontal move decays to 0 after six calls.
     */
    private int slideOffset;
    private int animTimer;
    /**
     * Confirm delay counter. handleKey sets it to 3 and panelX 2 decrements it first, committing
     * when it drops below -5. From 3 that is the ninth call (3 down to -6).
     */
    private int exitTimer;
    /**
     * Title-card delay. It is set to 10 when mode 0 commits, and decremented only while the fade
     * state is not 1. The title stage needs 21 decrements to pass -10.
     */
    private int waitTimer;

    /**
     * Cursor row: 0 edits col, 1 edits stageIndex and 2 edits carIndex, as the left and right
     * branches of moveCursor show.
     */
    private int row;
    /**
     * Row 0 value. In modes 1 and 4 it is the player car id, wrapped into 0..5. In mode 0 it is
     * copied from the stage's car column of stageInfo.
     */
    private int col;
    /**
     * Row 1 value. It indexes stageInfo, fullCourses, trainingStages or missionStages by mode, and
     * the versusRivals rows in mode 4.
     */
    private int stageIndex;
    /**
     * Row 2 value. It is the player car id in modes 2 and 3 and the fullCourses index in mode 4.
     * It wraps into 0..5.
     */
    private int carIndex;
    /**
     * Bitmask of the directions currently allowed. moveCursor refuses a direction whose bit is
     * clear, and drawSelectionPanel draws an arrow for each set bit. It starts at 0 until the
     * first moveCursor(0) call rebuilds it.
     */
    private int cursorFlags;
    /**
     * Derived display value. -1 means none, which hides the player panel until handleInput sets
     * it.
     */
    private int playerCarId;
    /**
     * Derived rival car id. It is -1 in modes 1 to 3, which both hides the rival panel and skips
     * loading rival images.
     */
    private int rivalCarId;
    /**
     * Row of raceSections for the shown entry. -1 keeps the course panel hidden until the first
     * derivation.
     */
    private int itemIndex;
    /**
     * Entry whose number is drawn. The stage number on screen is shownEntry + 1.
     */
    private int shownEntry;
    /**
     * Key that picks the course image and the courseNames row. -1 makes the first comparison in
     * panelX 1 differ, so the course image loads on the first browse call.
     */
    private int comboKey;

    /**
     * Sets every derived display field to -1 so that no panel is drawn before handleInput fills
     * them in.
     */
    public StageSelectScreen() {
        int[] stats = new int[5];
        stats[1] = 1;
        stats[2] = 6;
        stats[3] = 10;
        stats[4] = 12;
        playerCarId = -1;
        rivalCarId = -1;
        itemIndex = -1;
        shownEntry = -1;
        comboKey = -1;
    }

    /**
     * Loads images into fixed slots of GameScreen2.images and reports load progress from 10 to
     * 100. Slot 26 is loaded only in modes 2 and 3, which are the only modes whose layout sets
     * infoSlot and draws that image.
     */
    public void init() {
        GameScreen2.setLoadProgress(10, 100);
        GameScreen2.images[0] = GameScreen2.loadImage("/if0.png");
        GameScreen2.digitsImage = 0;
        GameScreen2.images[1] = GameScreen2.loadImage("/if1.png");
        GameScreen2.setLoadProgress(50, 100);
        GameScreen2.images[2] = GameScreen2.loadImage("/soft.png");
        GameScreen2.setLoadProgress(80, 100);
        GameScreen2.images[7] = GameScreen2.loadImage("/bg.png");
        if (GameScreen2.gameMode == 2) {
            GameScreen2.images[26] = GameScreen2.loadImage("/f0.png");
        }
        if (GameScreen2.gameMode == 3) {
            GameScreen2.images[26] = GameScreen2.loadImage("/f7.png");
        }
        GameScreen2.setLoadProgress(90, 100);
        System.gc();
        GameScreen2.setLoadProgress(100, 100);
        // panelX 255 makes handleInput wait in its setup branch. state 255 makes getResult run its
        // own setup first.
        GameScreen2.panelX = 255;
        state = 255;
    }

    public void dispose() {
    }

    /**
     * Dispatches on the screen state once per call. It reports progress only through
     * GameScreen2.nextScreen and screenResult, never through its return value.
     */
    public int getResult() {
        switch (state) {
            case ACTIVE /*0*/:
                // Input is read only in ACTIVE. In the other states keys are ignored, except key
                // 65536 in END_GAME.
                int inputResult = handleInput();
                // The handleInput result is stored in screenResult only when it changes. nextScreen is 2
                // for result 3 and 0 otherwise. getResult itself always returns 0.
                if (inputResult != GameScreen2.screenResult) {
                    if (inputResult == 3) {
                        GameScreen2.nextScreen = 2;
                    } else {
                        GameScreen2.nextScreen = 0;
                    }
                    GameScreen2.screenResult = inputResult;
                    break;
                }
                break;
            case GOTO_TRANSITION /*10*/:
                // Fade state 3 is the same value panelX 3 waits for after setFade(2, ...).
                // slotIds[2] is reset to 0 in the INACTIVE setup, and a 0 there selects nextScreen
                // 2.
                if (GameScreen2.getFadeState() == 3) {
                    if (GameScreen2.slotIds[2] == 0) {
                        GameScreen2.nextScreen = 2;
                        break;
                    } else {
                        GameScreen2.nextScreen = 0;
                    }
                }
                break;
            case END_GAME /*20*/:
                // Key value 65536 clears the side icons and starts fade 2. From then on,
                // GOTO_TRANSITION decides nextScreen.
                if (KeyInput.isPressed(65536)) {
                    state = GOTO_TRANSITION;
                    GameScreen2.setSideIcons(-1, -1);
                    GameScreen2.setFade(2, 0, 700);
                    break;
                }
                break;
            case INACTIVE /*255*/:
                // One-time setup on entry: resets the race entry and the slot values, starts fade
                // 1 and the music, then switches to ACTIVE so the next call handles input.
                musicId = -1;
                GameScreen2.raceEntry = 0;
                // A savedRaceEntry (anything but -1) restores raceEntry and is then consumed.
                if (GameScreen2.savedRaceEntry != -1) {
                    GameScreen2.raceEntry = GameScreen2.savedRaceEntry;
                }
                GameScreen2.savedRaceEntry = -1;
                // Slots 2 to 10, 30 and 31 are reset to fixed values. slotIds[10] becomes half the
                // view width, so a 176 wide view gives 88.
                GameScreen2.slotIds[2] = 0;
                GameScreen2.slotIds[3] = 0;
                GameScreen2.slotIds[4] = 0;
                GameScreen2.slotIds[5] = 65536;
                GameScreen2.slotIds[6] = 8000;
                GameScreen2.slotIds[7] = 0;
                GameScreen2.slotIds[8] = 0;
                GameScreen2.slotIds[9] = 0;
                GameScreen2.slotIds[10] = GameScreen2.viewWidth >> 1;
                GameScreen2.slotIds[30] = 0;
                GameScreen2.rainCourse = 0;
                state = ACTIVE;
                GameScreen2.setFade(1, 0, 700);
                // The id is remembered so handleInput can stop the same loop when the screen is
                // left.
                this.musicId = 1;
                SoundManager.playLoop(this.musicId, 0);
                // Cleared so handleInput calls playOrRestart once after the fade ends.
                musicPlaying = 0;
                GameScreen2.slotIds[31] = 0;
                break;
        }
        return 0;
    }

    public void draw(Graphics graphics) {
        // Nothing is drawn until getResult has run its setup and moved state out of the 240..255
        // range.
        if ((state & PREACTIVE_MASK) == PREACTIVE) {
            return;
        }
        GameScreen2.fillScreen(graphics);
        // An exception from the panel drawing is printed and ends the frame. Because drawSideIcons
        // sits inside the same try, it is then skipped too.
        try {
            drawSelectionPanel(graphics);
            GameScreen2.drawSideIcons(graphics, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The text is drawn four times, one pixel up, down, left and right, in outlineColor,
     * then once in textColor on top. Anchor 0 is taken as TOP|LEFT.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int outlineColor, int textColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x, y - 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Returns 2 while the screen stays, 3 to start a race and 1 when panelX 4 is reached.
     * handleKey runs before the panelX switch. So a confirm that sets panelX 2 gets its first
     * exitTimer decrement in the same call (3 becomes 2).
     */
    private int handleInput() {
        int result = 2;
        handleKey(KeyInput.pressedKeys);
        switch (GameScreen2.panelX) {
            // Browse state. The shown entry is derived again from the cursor on every call, and
            // images are reloaded only when an id or key changes or a slot is empty.
            case 1: {
                int newComboKey = 0;
                switch (GameScreen2.gameMode) {
                    case 0:
                        shownEntry = stageIndex;
                        itemIndex = GameScreen2.stageInfo[shownEntry][0];
                        rivalCarId = GameScreen2.stageInfo[shownEntry][2];
                        playerCarId = GameScreen2.stageInfo[shownEntry][1];
                        // The key is twice column 0 plus column 1 of the raceSections row, so a row
                        // {1, 1} gives 3. Keys 0 and 1 use /ci0.png and any other key uses
                        // /ci2.png.
                        newComboKey = (GameScreen2.raceSections[itemIndex][0] << 1) + GameScreen2.raceSections[itemIndex][1];
                        // For type 0, col follows the car id, which picks the driver name from
                        // carDriverNames when drawing.
                        col = GameScreen2.stageInfo[stageIndex][1];
                        break;
                    case 1:
                        shownEntry = stageIndex;
                        itemIndex = GameScreen2.fullCourses[shownEntry][0];
                        rivalCarId = -1;
                        playerCarId = col;
                        newComboKey = (GameScreen2.raceSections[itemIndex][0] << 1) + GameScreen2.raceSections[itemIndex][1];
                        break;
                    case 2:
                        shownEntry = stageIndex;
                        itemIndex = GameScreen2.trainingStages[shownEntry][0];
                        rivalCarId = -1;
                        playerCarId = carIndex;
                        newComboKey = (GameScreen2.raceSections[itemIndex][0] << 1) + GameScreen2.raceSections[itemIndex][1];
                        break;
                    case 3:
                        shownEntry = stageIndex;
                        itemIndex = GameScreen2.missionStages[shownEntry][0];
                        rivalCarId = -1;
                        playerCarId = carIndex;
                        newComboKey = (GameScreen2.raceSections[itemIndex][0] << 1) + GameScreen2.raceSections[itemIndex][1];
                        break;
                    case 4:
                        // In mode 4 the roles swap. carIndex picks the course row of fullCourses,
                        // and stageIndex picks the versusRivals row whose third column is the
                        // rival car.
                        shownEntry = carIndex;
                        itemIndex = GameScreen2.fullCourses[carIndex][0];
                        rivalCarId = GameScreen2.versusRivals[stageIndex][2];
                        playerCarId = col;
                        newComboKey = (GameScreen2.raceSections[itemIndex][0] << 1) + GameScreen2.raceSections[itemIndex][1];
                        break;
                    default:
                        break;
                }
                // flagArray[0] caches the last loaded player id, so images load only on a change
                // or an empty slot. Player id 3, for example, loads "/car3.png" into slot 8 and
                // "/f3.png" into slot 9.
                if (playerCarId != GameScreen2.flagArray[0] || GameScreen2.images[8] == null) {
                    GameScreen2.flagArray[0] = (byte) playerCarId;
                    byte cachedId = GameScreen2.flagArray[0];
                    GameScreen2.images[8] = GameScreen2.loadImage(new StringBuffer().append("/car").append(playerCarId).append(".png").toString());
                    GameScreen2.images[9] = GameScreen2.loadImage(new StringBuffer().append("/f").append(cachedId).append(".png").toString());
                }
                // Rival images load only for a rival id of 0 or more. Rival 2, for example, loads
                // "/f2.png" into slot 11 and "/car2.png" into slot 10.
                if (rivalCarId >= 0 && (rivalCarId != GameScreen2.flagArray[1] || GameScreen2.images[11] == null)) {
                    GameScreen2.flagArray[1] = (byte) rivalCarId;
                    GameScreen2.images[11] = GameScreen2.loadImage(new StringBuffer().append("/f").append(rivalCarId).append(".png").toString());
                    GameScreen2.images[10] = GameScreen2.loadImage(new StringBuffer().append("/car").append(rivalCarId).append(".png").toString());
                }
                if (newComboKey != comboKey || GameScreen2.images[24] == null) {
                    // The old course image reference is dropped before System.gc, so the old image
                    // can be collected before the new one is loaded.
                    GameScreen2.images[24] = null;
                    System.gc();
                    if (newComboKey == 0 || newComboKey == 1) {
                        GameScreen2.images[24] = GameScreen2.loadImage("/ci0.png");
                    } else {
                        GameScreen2.images[24] = GameScreen2.loadImage("/ci2.png");
                    }
                    comboKey = newComboKey;
                    // raceCourse follows comboKey while browsing, stored as a byte.
                    GameScreen2.raceCourse = (byte) comboKey;
                    break;
                }
                break;
            }
            // Confirm delay. After nine calls the selection is committed into GameScreen2 using
            // the same per-mode mapping as the browse state.
            case 2:
                if (--exitTimer < -5) {
                    switch (GameScreen2.gameMode) {
                        case 0:
                            GameScreen2.chosenEntry = stageIndex;
                            GameScreen2.raceSection = GameScreen2.stageInfo[GameScreen2.chosenEntry][0];
                            GameScreen2.rivalCarId = GameScreen2.stageInfo[GameScreen2.chosenEntry][2];
                            GameScreen2.playerCarId = GameScreen2.stageInfo[GameScreen2.chosenEntry][1];
                            break;
                        case 1:
                            GameScreen2.chosenEntry = stageIndex;
                            GameScreen2.raceSection = GameScreen2.fullCourses[GameScreen2.chosenEntry][0];
                            GameScreen2.rivalCarId = -1;
                            GameScreen2.playerCarId = col;
                            break;
                        case 2:
                            GameScreen2.chosenEntry = stageIndex;
                            GameScreen2.raceSection = GameScreen2.trainingStages[GameScreen2.chosenEntry][0];
                            GameScreen2.rivalCarId = -1;
                            GameScreen2.playerCarId = carIndex;
                            break;
                        case 3:
                            GameScreen2.chosenEntry = stageIndex;
                            GameScreen2.raceSection = GameScreen2.missionStages[GameScreen2.chosenEntry][0];
                            GameScreen2.rivalCarId = -1;
                            GameScreen2.playerCarId = carIndex;
                            break;
                        case 4:
                            GameScreen2.chosenEntry = carIndex;
                            GameScreen2.raceSection = GameScreen2.fullCourses[carIndex][0];
                            GameScreen2.rivalCarId = GameScreen2.versusRivals[stageIndex][2];
                            GameScreen2.playerCarId = col;
                            break;
                    }
                    // Only mode 0 shows the stage title card, by moving to panelX 3 with a fade.
                    // Every other mode returns 3 right away to start the race.
                    if (GameScreen2.gameMode == 0) {
                        GameScreen2.panelX = 3;
                        GameScreen2.setSideIcons(-1, -1);
                        waitTimer = 10;
                        GameScreen2.setFade(1, 0, 700);
                    } else {
                        result = 3;
                    }
                    // These race fields are written for every mode. panelX 255 reads chosenEntry,
                    // playerCarId and rivalCarId back, so the screen reopens on the same choice.
                    GameScreen2.raceMode = (byte) GameScreen2.gameMode;
                    GameScreen2.raceCourse = (byte) comboKey;
                    GameScreen2.raceEntry = (byte) GameScreen2.chosenEntry;
                    GameScreen2.flagArray[0] = (byte) GameScreen2.playerCarId;
                    GameScreen2.flagArray[1] = (byte) GameScreen2.rivalCarId;
                    break;
                }
                break;
            case 3:
                // The timer runs only while fade state is not 1. Once it passes -10, fade state 0
                // starts fade 2. A later call that sees fade state 3 returns 3 and resets the fade
                // with setFade(0, 0, 0).
                if (GameScreen2.getFadeState() != 1) {
                    if (--waitTimer < -10) {
                        if (GameScreen2.getFadeState() == 0) {
                            GameScreen2.setFade(2, 0, 700);
                            break;
                        } else if (GameScreen2.getFadeState() == 3) {
                            result = 3;
                            GameScreen2.setFade(0, 0, 0);
                            break;
                        }
                    }
                }
                break;
            case 4:
                // Reached through key value 262144. Every call in this state returns 1, and
                // returning 1 also stops the music.
                result = 1;
                break;
            // Waits for fade state 0, then rebuilds the cursor from the saved race choice. It
            // clamps the cursor and rebuilds cursorFlags, starts the banner slide and switches to
            // browse. comboKey is set here without loading, so the browse state reloads the course
            // image only if slot 24 is empty.
            case INACTIVE /*255*/:
                if (GameScreen2.getFadeState() == 0) {
                    if (musicPlaying == 0) {
                        SoundManager.playOrRestart(1, 0);
                        musicPlaying = 1;
                    }
                    GameScreen2.continueBoost = 0;
                    switch (GameScreen2.gameMode) {
                        case 0:
                            // Mode 0 limits the saved entry to 3 and writes the limit back. A
                            // saved entry of 5, for example, restarts the cursor on entry 3.
                            if (GameScreen2.chosenEntry >= 3) {
                                GameScreen2.chosenEntry = 3;
                            }
                            row = 1;
                            stageIndex = GameScreen2.chosenEntry;
                            col = GameScreen2.stageInfo[GameScreen2.chosenEntry][1];
                            break;
                        case 1:
                            row = 0;
                            col = GameScreen2.playerCarId;
                            stageIndex = GameScreen2.chosenEntry;
                            break;
                        case 2:
                            row = 1;
                            col = 0;
                            stageIndex = GameScreen2.chosenEntry;
                            carIndex = GameScreen2.playerCarId;
                            break;
                        case 3:
                            row = 1;
                            col = 0;
                            stageIndex = GameScreen2.chosenEntry;
                            carIndex = GameScreen2.playerCarId;
                            break;
                        case 4:
                            row = 0;
                            col = GameScreen2.playerCarId;
                            stageIndex = 1;
                            carIndex = GameScreen2.chosenEntry;
                            // This finds the path row whose third column equals the saved rivalCarId.
                            // stageIndex stays 1 when no row matches.
                            for (int pathIndex = 0; pathIndex < GameScreen2.versusRivals.length; pathIndex++) {
                                if (GameScreen2.versusRivals[pathIndex][2] == GameScreen2.rivalCarId) {
                                    stageIndex = pathIndex;
                                    break;
                                }
                            }
                            break;
                    }
                    // Key 0 moves nothing but wraps the indices into range and rebuilds
                    // cursorFlags. For example, mode 1 with row 0 and col -1 becomes col 5.
                    moveCursor(0);
                    GameScreen2.animTick = 0;
                    slideOffset = 0;
                    animTimer = SLIDING_TIME;
                    GameScreen2.setSideIcons(5, 0);
                    GameScreen2.panelX = 1;
                    switch (GameScreen2.gameMode) {
                        case 0:
                            shownEntry = stageIndex;
                            itemIndex = GameScreen2.stageInfo[shownEntry][0];
                            rivalCarId = GameScreen2.stageInfo[shownEntry][2];
                            playerCarId = GameScreen2.stageInfo[shownEntry][1];
                            comboKey = (GameScreen2.raceSections[itemIndex][0] << 1) + GameScreen2.raceSections[itemIndex][1];
                            break;
                        case 1:
                            shownEntry = stageIndex;
                            itemIndex = GameScreen2.fullCourses[shownEntry][0];
                            rivalCarId = -1;
                            playerCarId = col;
                            comboKey = (GameScreen2.raceSections[itemIndex][0] << 1) + GameScreen2.raceSections[itemIndex][1];
                            break;
                        case 2:
                            shownEntry = stageIndex;
                            itemIndex = GameScreen2.trainingStages[shownEntry][0];
                            rivalCarId = -1;
                            playerCarId = carIndex;
                            comboKey = (GameScreen2.raceSections[itemIndex][0] << 1) + GameScreen2.raceSections[itemIndex][1];
                            break;
                        case 3:
                            shownEntry = stageIndex;
                            itemIndex = GameScreen2.missionStages[shownEntry][0];
                            rivalCarId = -1;
                            playerCarId = carIndex;
                            comboKey = (GameScreen2.raceSections[itemIndex][0] << 1) + GameScreen2.raceSections[itemIndex][1];
                            break;
                        case 4:
                            shownEntry = carIndex;
                            itemIndex = GameScreen2.fullCourses[carIndex][0];
                            rivalCarId = GameScreen2.versusRivals[stageIndex][2];
                            playerCarId = col;
                            comboKey = (GameScreen2.raceSections[itemIndex][0] << 1) + GameScreen2.raceSections[itemIndex][1];
                            break;
                    }
                }
                break;
        }
        // The counters below advance once per call in every panelX state. The banner slide and
        // arrow blink therefore run at the call rate.
        GameScreen2.animTick++;
        if (slideOffset > 0) {
            slideOffset--;
        }
        if (slideOffset < 0) {
            slideOffset++;
        }
        if (animTimer > 0) {
            animTimer--;
        }
        // Leaving the screen, for a race or back, stops the loop started in getResult and forgets
        // its id.
        if (result == 3 || result == 1) {
            SoundManager.stopSoundOnce(this.musicId, false);
            this.musicId = -1;
        }
        return result;
    }

    /**
     * Moves the cursor in one direction, or only re-validates it when key is 0. It returns true
     * when a nonzero direction was applied, even if the value then wrapped. It returns false for
     * key 0 or for a direction whose cursorFlags bit is clear, and in that second case nothing
     * changes.
     */
    private boolean moveCursor(int key) {
        if (key != 0 && (cursorFlags & key) == 0) {
            return false;
        }
        // LEFT and RIGHT change the current row's value, while UP and DOWN change row. A row
        // outside 0..2 makes a horizontal key change nothing.
        switch (key) {
            case LEFT:
                switch (row) {
                    case 0:
                        slideOffset = -6;
                        col--;
                        break;
                    case 1:
                        slideOffset = -6;
                        stageIndex--;
                        break;
                    case 2:
                        slideOffset = -6;
                        carIndex--;
                        break;
                }
                break;
            case RIGHT:
                switch (row) {
                    case 0:
                        slideOffset = 6;
                        col++;
                        break;
                    case 1:
                        slideOffset = 6;
                        stageIndex++;
                        break;
                    case 2:
                        slideOffset = 6;
                        carIndex++;
                        break;
                }
                break;
            case UP:
                slideOffset = 0;
                row--;
                break;
            case DOWN:
                slideOffset = 0;
                row++;
                break;
        }
        // LEFT is cleared at the first entry of the current row, but every gameMode branch below
        // sets LEFT again. So for types 0 to 4, left stays enabled and wraps round instead of
        // stopping at 0.
        if ((row == 0 && col == 0) || ((row == 1 && stageIndex == 0) || (row == 2 && carIndex == 0))) {
            cursorFlags &= ~LEFT;
        } else {
            cursorFlags |= LEFT;
        }
        // Each mode sets the allowed directions for the current row and wraps the row's value.
        // Mode 0 is fixed to row 1 and moves only sideways over stageInfo.length - 1 entries. With
        // five rows, 4 wraps to 0 and -1 wraps to 3.
        switch (GameScreen2.gameMode) {
            case 0:
                cursorFlags &= ~UP;
                cursorFlags &= ~DOWN;
                row = 1;
                cursorFlags |= RIGHT;
                cursorFlags |= LEFT;
                if (stageIndex + 1 > GameScreen2.stageInfo.length - 1) {
                    stageIndex = 0;
                }
                if (stageIndex < 0) {
                    stageIndex = GameScreen2.stageInfo.length - 2;
                    break;
                }
                break;
            case 1:
                switch (row) {
                    case 0:
                        cursorFlags &= ~UP;
                        cursorFlags |= DOWN;
                        cursorFlags |= RIGHT;
                        cursorFlags |= LEFT;
                        // Values wrap over 0..5: 6 becomes 0 and -1 becomes 5.
                        if (col + 1 > 6) {
                            col = 0;
                        }
                        if (col < 0) {
                            col = 5;
                            break;
                        }
                        break;
                    case 1:
                        cursorFlags &= ~DOWN;
                        cursorFlags |= UP;
                        cursorFlags |= RIGHT;
                        cursorFlags |= LEFT;
                        if (stageIndex + 1 > 6) {
                            stageIndex = 0;
                        }
                        if (stageIndex < 0) {
                            stageIndex = 5;
                            break;
                        }
                        break;
                    default:
                        // Mode 1 uses only rows 0 and 1, so any other row is set back to 1.
                        row = 1;
                        break;
                }
                break;
            case 2:
                // Modes 2 and 3 use rows 1 and 2. Row 1 wraps over the whole trainingStages array,
                // and row 2 wraps carIndex over 0..5. UP is cleared on row 1, so row 0 is not
                // reached by key.
                if (row == 1) {
                    cursorFlags |= DOWN;
                    cursorFlags &= ~UP;
                    cursorFlags |= RIGHT;
                    cursorFlags |= LEFT;
                    if (stageIndex < 0) {
                        stageIndex = GameScreen2.trainingStages.length - 1;
                    }
                    if (stageIndex > GameScreen2.trainingStages.length - 1) {
                        stageIndex = 0;
                    }
                    GameScreen2.scrollPos = 0;
                } else if (row == 2) {
                    cursorFlags &= ~DOWN;
                    cursorFlags |= UP;
                    cursorFlags |= RIGHT;
                    cursorFlags |= LEFT;
                    if (carIndex + 1 > 6) {
                        carIndex = 0;
                    }
                    if (carIndex < 0) {
                        carIndex = 5;
                    }
                }
                // Every call in mode 2 resets the training text scroll, including re-validation
                // with key 0.
                GameScreen2.scrollPos = 0;
                break;
            case 3:
                if (row == 1) {
                    cursorFlags &= ~UP;
                    cursorFlags |= DOWN;
                    cursorFlags |= RIGHT;
                    cursorFlags |= LEFT;
                    if (stageIndex < 0) {
                        stageIndex = GameScreen2.missionStages.length - 1;
                    }
                    if (stageIndex > GameScreen2.missionStages.length - 1) {
                        stageIndex = 0;
                    }
                } else if (row == 2) {
                    cursorFlags |= UP;
                    cursorFlags &= ~DOWN;
                    cursorFlags |= RIGHT;
                    cursorFlags |= LEFT;
                    if (carIndex + 1 > 6) {
                        carIndex = 0;
                    }
                    if (carIndex < 0) {
                        carIndex = 5;
                    }
                }
                GameScreen2.scrollPos = 0;
                break;
            // Mode 4 has three rows: row 0 is the player car (col, 0..5), row 1 is the
            // versusRivals row, and row 2 is the course (carIndex, 0..5). Only the middle row
            // allows both UP and DOWN.
            case 4:
                switch (row) {
                    case 0:
                        cursorFlags &= ~UP;
                        cursorFlags |= DOWN;
                        cursorFlags |= RIGHT;
                        cursorFlags |= LEFT;
                        if (col + 1 > 6) {
                            col = 0;
                        }
                        if (col < 0) {
                            col = 5;
                            break;
                        }
                        break;
                    case 1:
                        cursorFlags |= DOWN;
                        cursorFlags |= UP;
                        cursorFlags |= RIGHT;
                        cursorFlags |= LEFT;
                        if (stageIndex < 0) {
                            stageIndex = GameScreen2.versusRivals.length - 1;
                        }
                        if (stageIndex > GameScreen2.versusRivals.length - 1) {
                            stageIndex = 0;
                        }
                        break;
                    case 2:
                        cursorFlags &= ~DOWN;
                        cursorFlags |= UP;
                        cursorFlags |= RIGHT;
                        cursorFlags |= LEFT;
                        if (carIndex + 1 > 6) {
                            carIndex = 0;
                        }
                        if (carIndex < 0) {
                            carIndex = 5;
                            break;
                        }
                        break;
                }
                break;
        }
        if (key != 0) {
            return true;
        }
        return false;
    }

    /**
     * Acts only while browsing. The switch matches the whole pressed-key value, so two keys held
     * at once match no case. 4096, 8192, 16384 and 32768 move up, left, right and down.
     */
    private void handleKey(int key) {
        if (GameScreen2.panelX != 1) {
            return;
        }
        switch (key) {
            case 4096:
                if (moveCursor(UP)) {
                    return;
                }
                break;
            case 8192:
                if (moveCursor(LEFT)) {
                    return;
                }
                break;
            case 16384:
                if (moveCursor(RIGHT)) {
                    return;
                }
                break;
            case 32768:
                if (moveCursor(DOWN)) {
                    return;
                }
                break;
            // Confirm first tries to move down and confirms only on the mode's last row: any row
            // in mode 0, row 2 in modes 2, 3 and 4, and row 1 otherwise. In mode 4, for example,
            // three confirms go from row 0 to 1, then to 2, then start the confirm delay.
            case 65536:
            case 131072:
                if (!moveCursor(DOWN)) {
                    switch (GameScreen2.gameMode) {
                        case 0:
                            break;
                        case 2:
                        case 3:
                            if (row != 2) {
                                return;
                            }
                            break;
                        case 4:
                            if (row != 2) {
                                return;
                            }
                            break;
                        default:
                            if (row != 1) {
                                return;
                            }
                            break;
                    }
                    GameScreen2.panelX = 2;
                    exitTimer = 3;
                    GameScreen2.setSideIcons(-1, -1);
                    return;
                }
                break;
            case 262144:
                GameScreen2.panelX = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Draws either the mode 0 stage title card (panelX 3) or three stacked bands. The sel copies
     * may remap the cursor for drawing. In modes 2, 3 and 4 on row 2, selRow becomes 1, so the
     * bottom band is highlighted.
     */
    private void drawSelectionPanel(Graphics graphics) {
        int selRow = row;
        int selCol = col;
        int selStage = stageIndex;
        int selCar = carIndex;
        if (GameScreen2.panelX == 3) {
            String areaName = GameScreen2.areaNames[GameScreen2.chosenEntry];
            GameScreen2.drawSkyGradient(graphics, 0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight, 2097279);
            // The title band is a quarter of the view height, centred vertically. A 208 high view
            // gives a 52 pixel band with its top at 78.
            int bandHeight = GameScreen2.viewHeight >> 2;
            GameScreen2.drawBandGradient(graphics, 0, (GameScreen2.viewHeight >> 1) - (bandHeight >> 1), GameScreen2.viewWidth, bandHeight, 0);
            int stageNumber = shownEntry;
            // The label is a fixed prefix plus shownEntry + 1. Its x is centred using the measured
            // width of "Stage 1", not of the drawn label.
            drawOutlinedText(graphics, new StringBuffer().append("关卡 ").append(stageNumber + 1).toString(), (GameScreen2.viewWidth - GameScreen2.font.stringWidth("Stage 1")) >> 1, ((GameScreen2.viewHeight >> 1) - GameScreen2.lineHeight) - 2, 0, 16711680, 16777215);
            // A name at most viewWidth - 5 wide is drawn centred on one line just below the
            // middle.
            if (GameScreen2.font.stringWidth(areaName) <= GameScreen2.viewWidth - 5) {
                drawOutlinedText(graphics, areaName, (GameScreen2.viewWidth - GameScreen2.font.stringWidth(areaName)) >> 1, (GameScreen2.viewHeight >> 1) + 2, 0, 16711680, 16777215);
                return;
            }
            // split a too long name into two lines at a space, or between characters where no space
            // fits
            int splitAt = areaName.length();
            // The split point moves left one space at a time until the first part fits in
            // viewWidth - 5, and one character at a time once no earlier space is left. The
            // second line keeps its leading space.
            for (int stringWidth = GameScreen2.font.stringWidth(areaName.substring(0, splitAt)); stringWidth > GameScreen2.viewWidth - 5; stringWidth = GameScreen2.font.stringWidth(areaName.substring(0, splitAt))) {
                // A space at index 0 is not used as a split point, so the split then moves one
                // character left instead. For example, with "Red Hill Pass" too wide, splitAt
                // first becomes 8, giving "Red Hill" and " Pass".
                int space = areaName.lastIndexOf(32, splitAt - 1);
                splitAt = space > 0 ? space : splitAt - 1;
            }
            drawOutlinedText(graphics, areaName.substring(0, splitAt), (GameScreen2.viewWidth - GameScreen2.font.stringWidth(areaName.substring(0, splitAt))) >> 1, (GameScreen2.viewHeight >> 1) + 2, 0, 16711680, 16777215);
            drawOutlinedText(graphics, areaName.substring(splitAt), (GameScreen2.viewWidth - GameScreen2.font.stringWidth(areaName.substring(splitAt))) >> 1, (((GameScreen2.viewHeight >> 1) + 2) + GameScreen2.font.getHeight()) + 2, 0, 16711680, 16777215);
            return;
        }
        // Nothing more is drawn until the browse state has loaded the course image into slot 24.
        GameScreen2.drawSkyGradient(graphics, 0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight, 2097279);
        if (GameScreen2.images[24] == null) {
            return;
        }
        // Band height is the course image height plus one text line plus 2, with any result under
        // 32 replaced by 45. An image 30 high with lineHeight 14 gives 46.
        int rowHeight = GameScreen2.images[24].getHeight() + GameScreen2.lineHeight + 2;
        int[] rowTop = new int[3];
        int[] rowBottom = new int[3];
        int[] rowCenter = new int[3];
        if (rowHeight < 32) {
            rowHeight = 45;
        }
        // The middle band is three quarters of a band, 34 for a band of 46. Views under 160 high
        // use a sprite frame height plus 6 instead and shift the centre up by another frame's
        // height.
        int midHeight = (rowHeight >> 1) + (rowHeight >> 2);
        rowCenter[1] = GameScreen2.viewHeight >> 1;
        if (GameScreen2.viewHeight < 160) {
            midHeight = GameScreen2.frameRects[1][0][3] + 6;
            rowCenter[1] = (GameScreen2.viewHeight - GameScreen2.frameRects[2][0][3]) >> 1;
        }
        // The top band sits directly above the middle band and the bottom band directly below.
        // With view height 208 and band 46, the middle band covers 87..121, the top 41..87 (centre
        // 64) and the bottom 121..167 (centre 144).
        rowTop[1] = rowCenter[1] - (midHeight >> 1);
        rowBottom[1] = rowCenter[1] + (midHeight >> 1);
        rowTop[0] = rowTop[1] - rowHeight;
        rowBottom[0] = rowTop[1];
        rowCenter[0] = rowTop[0] + (rowHeight >> 1);
        rowTop[2] = rowBottom[1];
        rowBottom[2] = rowTop[2] + rowHeight;
        rowCenter[2] = rowTop[2] + (rowHeight >> 1);
        // screen row (0 top, 1 middle, 2 bottom) of each panel, -1 hides the panel
        int playerSlot = 0;
        int rivalSlot = 1;
        int courseSlot = 2;
        int infoSlot = -1;
        // Modes 2 and 3 show the mission or training text in the top band and the course in the
        // bottom band while on row 1. On row 2 they show the course on top and the player car
        // below. Mode 4 shows both cars until row 2, then the rival with the course.
        switch (GameScreen2.gameMode) {
            case 0:
                playerSlot = 0;
                rivalSlot = 2;
                courseSlot = -1;
                break;
            case 1:
                playerSlot = 0;
                rivalSlot = -1;
                courseSlot = 2;
                break;
            case 2:
                if (row == 1) {
                    playerSlot = -1;
                    rivalSlot = -1;
                    courseSlot = 2;
                    infoSlot = 0;
                    break;
                }
                playerSlot = 2;
                rivalSlot = -1;
                courseSlot = 0;
                infoSlot = -1;
                selRow = 1;
                selCol = carIndex;
                break;
            case 3:
                if (row == 1) {
                    playerSlot = -1;
                    rivalSlot = -1;
                    courseSlot = 2;
                    infoSlot = 0;
                    break;
                }
                playerSlot = 2;
                rivalSlot = -1;
                courseSlot = 0;
                infoSlot = -1;
                selRow = 1;
                selCol = carIndex;
                break;
            case 4:
                if (row < 2) {
                    playerSlot = 0;
                    rivalSlot = 2;
                    courseSlot = -1;
                    break;
                }
                selRow = 1;
                playerSlot = -1;
                rivalSlot = 0;
                courseSlot = 2;
                break;
            default:
                break;
        }
        graphics.setColor(0);
        // The top band is left unfilled in modes 2 and 3, which draw their text box and image over
        // that area instead.
        if (GameScreen2.gameMode != 2 && GameScreen2.gameMode != 3) {
            graphics.fillRect(0, rowTop[0], GameScreen2.viewWidth, rowHeight);
        }
        graphics.fillRect(0, rowTop[2], GameScreen2.viewWidth, rowHeight);
        // The highlighted band gets a 2 pixel pulsing line above and below it. selRow 0 marks the
        // top band and selRow 1 marks the bottom band.
        if (selRow == 0) {
            graphics.setColor(GameScreen2.getPulseColor(16711680));
            graphics.fillRect(0, rowTop[0] - 2, GameScreen2.viewWidth, 2);
            graphics.fillRect(0, rowBottom[0], GameScreen2.viewWidth, 2);
        }
        if (selRow == 1) {
            graphics.setColor(GameScreen2.getPulseColor(16711680));
            graphics.fillRect(0, rowTop[2] - 2, GameScreen2.viewWidth, 2);
            graphics.fillRect(0, rowBottom[2], GameScreen2.viewWidth, 2);
        }
        GameScreen2.images[24].getHeight();
        // The course panel appears only once a layout places it and the browse state has set
        // itemIndex.
        if (courseSlot != -1 && itemIndex != -1) {
            int courseTop = rowTop[courseSlot];
            graphics.setColor(0);
            graphics.fillRect(0, courseTop, GameScreen2.viewWidth, rowHeight);
            GameScreen2.drawImage(graphics, GameScreen2.images[24], GameScreen2.viewWidth >> 1, courseTop, 17);
            // The course name drops the text from "&" on if it is wider than the view, then from
            // "hill" on if it is still too wide. "Red hill & river", for example, can shrink to
            // "Red hill " and then to "Red ".
            if (GameScreen2.gameMode == 1) {
                String name = GameScreen2.courseNames[comboKey][0];
                int ampAt = name.indexOf("&");
                if (ampAt > 0 && graphics.getFont().stringWidth(name) > GameScreen2.viewWidth) {
                    name = name.substring(0, ampAt);
                }
                int hillAt = name.indexOf("hill");
                if (hillAt > 0 && graphics.getFont().stringWidth(name) > GameScreen2.viewWidth) {
                    name = name.substring(0, hillAt);
                }
                int nameBottom = rowBottom[courseSlot] - GameScreen2.lineHeight;
                graphics.setColor(16777215);
                graphics.drawString(name, GameScreen2.viewWidth >> 1, nameBottom - 2, 17);
                // Time-attack records hold six entries per stage, one per car. Stage 2 with car 3
                // reads entry 15.
                int rank = GameScreen2.timeAttackRecords[selStage * 6 + selCol][0];
                int scoreY = rowTop[courseSlot] + 2;
                GameScreen2.drawTime(graphics, GameScreen2.images[0], 3, scoreY, rank, -1879048193);
            }
            if (GameScreen2.gameMode == 2) {
                String name = GameScreen2.trainingTexts[selStage][0];
                int ampAt = name.indexOf("&");
                if (ampAt > 0 && graphics.getFont().stringWidth(name) > GameScreen2.viewWidth) {
                    name = name.substring(0, ampAt);
                }
                int hillAt = name.indexOf("hill");
                if (hillAt > 0 && graphics.getFont().stringWidth(name) > GameScreen2.viewWidth) {
                    name = name.substring(0, hillAt);
                }
                int nameBottom = rowBottom[courseSlot] - GameScreen2.lineHeight;
                graphics.setColor(16777215);
                graphics.drawString(name, GameScreen2.viewWidth >> 1, nameBottom - 2, 17);
                // Badge values map to sprites: 1 or 2 to 26, 3 to 25, 4 to 6 to 24 and 7 to 23.
                // Badge 5 adds one sprite 37 after it and badge 6 adds two, placed right after the
                // badge's frame width plus 3.
                byte badge = GameScreen2.trainingRanks[selStage];
                int badgeY = rowTop[courseSlot];
                if (badge > 0) {
                    int badgeSprite = 0;
                    switch (badge) {
                        case 1:
                        case 2:
                            badgeSprite = 26;
                            break;
                        case 3:
                            badgeSprite = 25;
                            break;
                        case 4:
                            badgeSprite = 24;
                            break;
                        case 5:
                            badgeSprite = 24;
                            break;
                        case 6:
                            badgeSprite = 24;
                            break;
                        case 7:
                            badgeSprite = 23;
                            break;
                        default:
                            break;
                    }
                    GameScreen2.drawSprite(graphics, 1, badgeSprite, 3, badgeY, 20);
                    if (badge == 6) {
                        short badgeWidth = GameScreen2.frameRects[1][badgeSprite][2];
                        GameScreen2.drawSprite(graphics, 1, 37, badgeWidth + 3, badgeY, 20);
                        GameScreen2.drawSprite(graphics, 1, 37, badgeWidth + GameScreen2.frameRects[1][37][2] + 3, badgeY, 20);
                    }
                    if (badge == 5) {
                        GameScreen2.drawSprite(graphics, 1, 37, GameScreen2.frameRects[1][badgeSprite][2] + 3, badgeY, 20);
                    }
                }
            }
            if (GameScreen2.gameMode == 3) {
                String name = GameScreen2.missionTexts[selStage][0];
                int nameBottom = rowBottom[courseSlot] - GameScreen2.lineHeight;
                graphics.setColor(16777215);
                graphics.drawString(name, GameScreen2.viewWidth >> 1, nameBottom - 2, 17);
                // The badge is the top byte of missionRecords, read unsigned, so it lies in 0..255.
                int badge = GameScreen2.missionRecords[selStage] >>> 24;
                int badgeY = rowTop[courseSlot];
                // The badge is drawn with the same mapping and extra marks as the training badge.
                if (badge > 0) {
                    int badgeSprite = 0;
                    switch (badge) {
                        case 1:
                        case 2:
                            badgeSprite = 26;
                            break;
                        case 3:
                            badgeSprite = 25;
                            break;
                        case 4:
                            badgeSprite = 24;
                            break;
                        case 5:
                            badgeSprite = 24;
                            break;
                        case 6:
                            badgeSprite = 24;
                            break;
                        case 7:
                            badgeSprite = 23;
                            break;
                        default:
                            break;
                    }
                    GameScreen2.drawSprite(graphics, 1, badgeSprite, 3, badgeY, 20);
                    if (badge == 6) {
                        short badgeWidth = GameScreen2.frameRects[1][badgeSprite][2];
                        GameScreen2.drawSprite(graphics, 1, 37, badgeWidth + 3, badgeY, 20);
                        GameScreen2.drawSprite(graphics, 1, 37, badgeWidth + GameScreen2.frameRects[1][37][2] + 3, badgeY, 20);
                    }
                    if (badge == 5) {
                        GameScreen2.drawSprite(graphics, 1, 37, GameScreen2.frameRects[1][badgeSprite][2] + 3, badgeY, 20);
                    }
                }
            }
            // In mode 4, comboKey -1 means no course has been derived yet, so no name is looked
            // up.
            if (GameScreen2.gameMode == 4 && comboKey != -1) {
                String name = GameScreen2.courseNames[comboKey][0];
                int ampAt = name.indexOf("&");
                if (ampAt > 0 && graphics.getFont().stringWidth(name) > GameScreen2.viewWidth) {
                    name = name.substring(0, ampAt);
                }
                int hillAt = name.indexOf("hill");
                if (hillAt > 0 && graphics.getFont().stringWidth(name) > GameScreen2.viewWidth) {
                    name = name.substring(0, hillAt);
                }
                int nameBottom = rowBottom[courseSlot] - GameScreen2.lineHeight;
                if (GameScreen2.images[24] != null) {
                    graphics.setColor(16777215);
                    graphics.drawString(name, GameScreen2.viewWidth >> 1, nameBottom - 2, 17);
                    short pathId = GameScreen2.versusRivals[selStage][2];
                    int clearedBits = GameScreen2.versusWins[selCol];
                    int markY = rowTop[courseSlot];
                    // Each column keeps a bitmask in versusWins. The bit index is pathId *
                    // fullCourses.length + selCar, so 6 items, path 2 and car 3 give bit 15. Java
                    // masks shift counts to 0..31, so any index past 31 reads a lower bit.
                    if ((clearedBits & (1 << ((pathId * GameScreen2.fullCourses.length) + selCar))) != 0) {
                        // The clear mark is drawn at the right edge of the band when the bit for
                        // this rival path and course is set for the chosen player car.
                        GameScreen2.drawSprite(graphics, 1, 27, GameScreen2.viewWidth - 3, markY, 24);
                    }
                }
            }
        }
        // Each mode uses its own pair of banner halves, and mode 0 keeps the defaults 0 and 1.
        int leftSprite = 0;
        int rightSprite = 1;
        if (GameScreen2.gameMode == 1) {
            leftSprite = 2;
            rightSprite = 3;
        } else if (GameScreen2.gameMode == 2) {
            leftSprite = 4;
            rightSprite = 6;
        } else if (GameScreen2.gameMode == 3) {
            leftSprite = 46;
            rightSprite = 6;
        } else if (GameScreen2.gameMode == 4) {
            leftSprite = 5;
            rightSprite = 6;
        }
        short leftWidth = GameScreen2.frameRects[1][leftSprite][2];
        short leftHeight = GameScreen2.frameRects[1][leftSprite][3];
        int totalWidth = leftWidth + GameScreen2.frameRects[1][rightSprite][2];
        int rightX = ((GameScreen2.viewWidth - totalWidth) >> 1) + leftWidth;
        // both halves slide in from the sides while animTimer counts down
        int slide = ((animTimer * animTimer) * GameScreen2.viewWidth) / 72 + 1;
        // With both halves centred together, viewWidth 176 and halves 60 and 50 wide put rightX at
        // 93. At animTimer 6 the slide is 89 pixels to each side. At 0 it is 1, which leaves a 2
        // pixel gap between the halves.
        int leftX = (rightX - leftWidth) - slide;
        int y = rowCenter[1] - (leftHeight >> 1);
        GameScreen2.drawSprite(graphics, 1, leftSprite, leftX, y, 20);
        GameScreen2.drawSprite(graphics, 1, rightSprite, rightX + slide, y, 20);
        // Mode 0 also draws sprite 7 at the left, with the stage number shownEntry + 1 beside it.
        if (GameScreen2.gameMode == 0) {
            y = (rowBottom[1] - 2) - (GameScreen2.frameRects[1][7][3] >> 1);
            GameScreen2.drawSprite(graphics, 1, 7, 0, y, 6);
            int stageNumber = shownEntry;
            GameScreen2.drawSpriteFrame(graphics, 0, 5, GameScreen2.frameRects[1][7][2] + 1, y, 6, stageNumber + 1);
        }
        // The side margin scales with the view: 176 wide gives 5 pixels.
        int margin = (4 * GameScreen2.viewWidth) >> 7;
        // The car source rectangle comes from frame set carId + 6, entry 3, and the car is drawn
        // right-aligned inside the margin. Image 9 sits at the bottom left, and the driver name
        // starts after its width.
        if (playerSlot != -1 && playerCarId != -1 && GameScreen2.images[8] != null) {
            byte carId = GameScreen2.flagArray[0];
            short carWidth = GameScreen2.frameRects[carId + 6][3][2];
            short carHeight = GameScreen2.frameRects[carId + 6][3][3];
            GameScreen2.drawBandGradient(graphics, 0, rowTop[playerSlot], GameScreen2.viewWidth, rowHeight, 0);
            int carY = rowBottom[playerSlot] - carHeight - GameScreen2.lineHeight - 4;
            GameScreen2.drawImageRegion(graphics, GameScreen2.images[8], GameScreen2.viewWidth - carWidth - margin, carY, GameScreen2.frameRects[carId + 6][3][0], GameScreen2.frameRects[carId + 6][3][1], GameScreen2.frameRects[carId + 6][3][2], GameScreen2.frameRects[carId + 6][3][3], 0);
            int width = GameScreen2.images[9].getWidth();
            int height = GameScreen2.images[9].getHeight();
            GameScreen2.drawImageRegion(graphics, GameScreen2.images[9], margin, (rowBottom[playerSlot] - 3) - height, 0, 0, GameScreen2.images[9].getWidth(), GameScreen2.images[9].getHeight(), 0);
            String driverName = GameScreen2.carDriverNames[selCol][1];
            y = rowBottom[playerSlot] - GameScreen2.lineHeight - 2;
            graphics.setColor(16777215);
            // A name with "&" is split after it: the "&" stays on the first line, one text line
            // higher, and the rest goes on the second line.
            int split = driverName.indexOf("&");
            if (split > 0) {
                graphics.drawString(driverName.substring(0, split + 1), margin + width + 4, y - GameScreen2.lineHeight, 20);
                graphics.drawString(driverName.substring(split + 1), margin + width + 4, y, 20);
            } else {
                graphics.drawString(driverName, margin + width, y, 20);
            }
        }
        // Only modes 2 and 3 on row 1 set infoSlot. The text box runs from y (2, or 36 on views
        // taller than 240) down to the middle band. Entry 0 of each text row is the name drawn in
        // the course panel, so only the later entries are copied.
        if (infoSlot != -1) {
            if (GameScreen2.gameMode == 2) {
                GameScreen2.images[26].getWidth();
                int height = GameScreen2.images[26].getHeight();
                GameScreen2.drawImageRegion(graphics, GameScreen2.images[26], 0, (rowBottom[infoSlot] - 3) - height, 0, 0, GameScreen2.images[26].getWidth(), GameScreen2.images[26].getHeight(), 0);
                GameScreen2.images[26].getWidth();
                y = 2;
                if (GameScreen2.viewHeight > 240) {
                    y += 34;
                }
                // A text row with only a name gives an empty line array.
                String[] lines = new String[GameScreen2.trainingTexts[selStage].length - 1];
                for (int line = 0; line < lines.length; line++) {
                    lines[line] = GameScreen2.trainingTexts[selStage][line + 1];
                }
                GameScreen2.drawButton(graphics, -2, y, GameScreen2.viewWidth, rowTop[1] - y, 2106517);
                graphics.setColor(16777215);
                GameScreen2.drawScrollText(graphics, lines, -2, y, GameScreen2.viewWidth, rowTop[1] - y);
            } else if (GameScreen2.gameMode == 3) {
                GameScreen2.images[26].getWidth();
                int height = GameScreen2.images[26].getHeight();
                GameScreen2.drawImageRegion(graphics, GameScreen2.images[26], 0, (rowBottom[infoSlot] - 3) - height, 0, 0, GameScreen2.images[26].getWidth(), GameScreen2.images[26].getHeight(), 0);
                GameScreen2.images[26].getWidth();
                y = 2;
                if (GameScreen2.viewHeight > 240) {
                    y += 34;
                }
                String[] lines = new String[GameScreen2.missionTexts[selStage].length - 1];
                for (int line = 0; line < lines.length; line++) {
                    lines[line] = GameScreen2.missionTexts[selStage][line + 1];
                }
                GameScreen2.drawButton(graphics, -2, y, GameScreen2.viewWidth, rowTop[1] - y, 2106517);
                graphics.setColor(16777215);
                GameScreen2.drawScrollText(graphics, lines, -2, y, GameScreen2.viewWidth, rowTop[1] - y);
            }
        }
        // The rival panel mirrors the player panel. It uses gradient variant 1, draws the car at
        // the left with the last drawImageRegion argument set to 1, and places the face at the
        // right. Names are drawn right-anchored (TOP|RIGHT, 24) against the face.
        if (rivalSlot != -1 && rivalCarId != -1 && GameScreen2.images[10] != null) {
            byte carId = GameScreen2.flagArray[1];
            short carHeight = GameScreen2.frameRects[carId + 6][3][3];
            GameScreen2.drawBandGradient(graphics, 0, rowTop[rivalSlot], GameScreen2.viewWidth, rowHeight, 1);
            int carY = rowBottom[rivalSlot] - carHeight - GameScreen2.lineHeight - 4;
            GameScreen2.drawImageRegion(graphics, GameScreen2.images[10], margin, carY, GameScreen2.frameRects[carId + 6][3][0], GameScreen2.frameRects[carId + 6][3][1], GameScreen2.frameRects[carId + 6][3][2], GameScreen2.frameRects[carId + 6][3][3], 1);
            int width = GameScreen2.images[11].getWidth();
            int height = GameScreen2.images[11].getHeight();
            GameScreen2.drawImageRegion(graphics, GameScreen2.images[11], (GameScreen2.viewWidth - width) - margin, (rowBottom[rivalSlot] - 3) - height, 0, 0, GameScreen2.images[11].getWidth(), GameScreen2.images[11].getHeight(), 0);
            String driverName = GameScreen2.carDriverNames[this.rivalCarId][1];
            y = rowBottom[rivalSlot] - GameScreen2.lineHeight - 2;
            graphics.setColor(16777215);
            int split = driverName.indexOf("&");
            if (split > 0) {
                graphics.drawString(driverName.substring(0, split + 1), (GameScreen2.viewWidth - width) - margin, y - GameScreen2.lineHeight, 24);
                graphics.drawString(driverName.substring(split + 1), (GameScreen2.viewWidth - width) - margin, y, 24);
            } else {
                graphics.drawString(driverName, (GameScreen2.viewWidth - width) - margin, y, 24);
            }
        }
        // Arrows sit on the highlighted band: selRow 0 uses the top band, 1 the bottom and 2 the
        // middle. Any other value keeps the banner y.
        if (selRow == 0) {
            y = rowCenter[0];
        }
        if (selRow == 2) {
            y = rowCenter[1];
        }
        if (selRow == 1) {
            y = rowCenter[2];
        }
        // blinking arrows for the directions that are currently allowed
        if ((GameScreen2.animTick & 3) != 0) {
            if ((cursorFlags & RIGHT) != 0) {
                GameScreen2.drawSprite(graphics, 0, 22, GameScreen2.viewWidth - 2, y, 10);
            }
            if ((cursorFlags & LEFT) != 0) {
                GameScreen2.drawSprite(graphics, 0, 21, 2, y, 6);
            }
            if ((cursorFlags & UP) != 0) {
                // The up arrow is drawn half a band above the arrow line and the down arrow half a
                // band below it.
                GameScreen2.drawSprite(graphics, 0, 23, GameScreen2.viewWidth >> 1, (y - (rowHeight >> 1)) - 2, 33);
            }
            if ((cursorFlags & DOWN) != 0) {
                GameScreen2.drawSprite(graphics, 0, 24, GameScreen2.viewWidth >> 1, y + (rowHeight >> 1) + 2, 17);
            }
        }
    }
}
