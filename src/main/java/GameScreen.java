/*
 * Runs the title and main-menu screen as a per-frame state machine: init loads images and sets
 * state 255, getResult advances the state once per frame, draw paints what the current state
 * shows, and handleMenuInput reads keys only while the state is 0. Setup in state 255 moves to
 * 101, which either plays an intro (state 5, then 15 to 21) or opens the menu at state 0 at once.
 * The intro keeps bar positions, image positions and timers in GameScreen2.slotIds, and draw reads
 * them back. In the menu, GameScreen2.panelX picks the sub-panel, and leaving hands chosenMode and
 * a result to screen 1 through GameScreen2 statics.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Screen {
    /**
     * Any state from 240 to 255 makes draw return at once, so nothing is painted until getResult
     * has run the 255 setup.
     */
    private int state = 255;
    /**
     * Set to 1 once the looping track starts in state 0, so playLoop is called only on the first
     * menu frame.
     */
    private int musicStarted = 0;
    private int reserved = 0;
    /**
     * Holds 0 or 1 and is flipped by either navigation key in state 100. On confirm, 0 keeps or
     * restores a nonzero volume and 1 stores volume 0.
     */
    private int soundChoice = 0;
    /**
     * Set to 1 after a cursor move and to 2 after a panel change, then reset to -1 once menu panel
     * 1 is processed again.
     */
    private int refreshMode;
    // Menu entries in display order; entry 10 is shown in red
    private int[] menuOrder = { 0, 1, 2, 3, 4, 10, 6, 7, 8, 9 };
    /**
     * An index into menuOrder, not an item number; it wraps at both ends.
     */
    private int menuCursor;
    /**
     * Column of the grid panel (panelX 3), kept in 0 to 7 by handleMenuInput.
     */
    private int gridColumn;
    /**
     * Row of the grid panel: 0 to 5 in columns 0 to 6, and 0 to 3 in column 7.
     */
    private int gridRow;
    /**
     * Which option of the confirm prompt is highlighted. Draw maps true to option index 0, and
     * only true lets confirm end the game.
     */
    private boolean confirmSelected = false;

    /**
     * Loads the menu images while reporting progress, then resets state and panelX to 255 so that
     * the first frames run the full setup.
     */
    public final void init() {
        GameScreen2.setLoadProgress(10, 100);
        GameScreen2.setLoadProgress(50, 100);
        System.gc();
        GameScreen2.setLoadProgress(80, 100);
        GameScreen2.images[0] = GameScreen2.loadImage("/if0.png");
        GameScreen2.digitsImage = 0;
        GameScreen2.images[1] = GameScreen2.loadImage("/if1.png");
        GameScreen2.images[2] = GameScreen2.loadImage("/soft.png");
        // soft.png holds six equal frames stacked vertically, and each frameRects entry is x, y,
        // width, height. A 60-pixel-tall strip gives 10-pixel frames, with frame 3 starting at y
        // 30.
        int frameWidth = GameScreen2.images[2].getWidth();
        int frameHeight = GameScreen2.images[2].getHeight() / 6;
        for (int frame = 0; frame < 6; frame++) {
            GameScreen2.frameRects[2][frame][0] = 0;
            GameScreen2.frameRects[2][frame][1] = (short)(frame * frameHeight);
            GameScreen2.frameRects[2][frame][2] = (short)frameWidth;
            GameScreen2.frameRects[2][frame][3] = (short)frameHeight;
        }
        GameScreen2.images[9] = GameScreen2.loadImage("/bg.png");
        GameScreen2.images[12] = GameScreen2.loadImage("/cr.png");
        GameScreen2.images[30] = GameScreen2.loadImage("/st.png");
        GameScreen2.setLoadProgress(95, 100);
        System.gc();
        GameScreen2.setLoadProgress(100, 100);
        // The last switch in handleMenuInput catches panelX 255 on the first menu frame. It resets
        // animTick, chosenMode and screenResult and settles on panel 1.
        this.state = 255;
        GameScreen2.panelX = 255;
        // Restores the cursor from the item last chosen. This works because menuOrder holds 0 to 4
        // at positions 0 to 4, so for the items that set chosenMode the item and its position
        // coincide.
        this.menuCursor = GameScreen2.chosenMode;
    }

    public final void dispose() {}

    /**
     * Always returns 0. All outcomes, such as the next screen and the chosen mode, are written to
     * GameScreen2 statics.
     */
    public final int getResult() {
        int finished = 0;
        int revealing = 0;
        // With every entry 1, the slot list built from this array becomes 0 to 6 at
        // slotIds[20..26], and slotIds[19] ends at 7.
        byte[] enabledSlots = {1, 1, 1, 1, 1, 1, 1};
        switch (this.state) {
            case 0:
                // Menu input is read only while getFadeState reports 0 and menuActive is 0, so
                // keys pressed during a fade or with a menu open are not acted on here.
                if (GameScreen2.getFadeState() == 0 && GameScreen2.menuActive == 0) {
                    if (this.musicStarted == 0) {
                        SoundManager.playLoop(0, 0);
                        this.musicStarted = 1;
                    }
                    int result = this.handleMenuInput();
                    // Any result other than 1 leaves the menu: the result becomes screenResult for
                    // screen 1, the chosen mode goes to gameMode and the music stops.
                    if (result != 1) {
                        GameScreen2.nextScreen = 1;
                        GameScreen2.screenResult = result;
                        GameScreen2.gameMode = GameScreen2.chosenMode;
                        SoundManager.stopSoundOnce(0, false);
                    }
                }
                break;
            case 5:
                // slotIds[16] is the phase of this state. In phase 0, slotIds[15] sums elapsed
                // time while getFadeState is 0; past 1100, setFade(2, 0, 700) is called and the
                // phase moves to 1.
                if (GameScreen2.slotIds[16] == 0) {
                    if (GameScreen2.getFadeState() == 0) {
                        GameScreen2.slotIds[15] += GameScreen2.getElapsed();
                        if (GameScreen2.slotIds[15] > 1100) {
                            GameScreen2.setFade(2, 0, 700);
                            GameScreen2.slotIds[15] = 0;
                            GameScreen2.slotIds[16]++;
                        }
                    }
                    break;
                }
                // When getFadeState reports 3, every bar position slotIds[20..29] is parked at
                // 1.25 times viewWidth, to the right of the screen, and the image x in slotIds[30]
                // at viewWidth. For viewWidth 176 that is 176 + 44 = 220.
                if (GameScreen2.getFadeState() == 3) {
                    GameScreen2.setFade(1, 0, 30);
                    this.state = 15;
                    GameScreen2.slotIds[15] = GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2);
                    for (int line = 0; line < 10; line++) {
                        GameScreen2.slotIds[line + 20] = GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2);
                    }
                    GameScreen2.slotIds[30] = GameScreen2.viewWidth;
                }
                break;
            case 10:
                if (GameScreen2.getFadeState() == 3) {
                    // Only values 0 to 3 of slotIds[8] pick a screen (1, 3, 4 or 5); any other
                    // value leaves nextScreen unchanged.
                    switch (GameScreen2.slotIds[8]) {
                        case 0:
                            GameScreen2.nextScreen = 1;
                            break;
                        case 1:
                            GameScreen2.nextScreen = 3;
                            break;
                        case 2:
                            GameScreen2.nextScreen = 4;
                            break;
                        case 3:
                            GameScreen2.nextScreen = 5;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 15: {
                int settled = 0;
                for (int line = 0; line < 5; line++) {
                    // Each frame, bar k moves left by 1.25·viewWidth times scaleElapsed of a (380
                    // - 40k) span. That result is treated as a fraction with 16 fraction bits, as
                    // the >> 16 shows, and the product is taken in long so it cannot overflow. Bar
                    // 0 therefore crosses in 380 units and bar 4 in 220.
                    int step = (int) ((long) (GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2)) * GameScreen2.scaleElapsed(380 - line * 40) >> 16);
                    GameScreen2.slotIds[line + 20] -= step;
                    // As soon as any bar passes the middle of the screen, the title image starts
                    // sliding in.
                    if (GameScreen2.slotIds[line + 20] < GameScreen2.viewWidth >> 1) {
                        revealing = 1;
                    }
                    // A bar clamped at 0 goes negative again on the next nonzero step, so it
                    // counts as settled on each such frame.
                    if (GameScreen2.slotIds[line + 20] < 0) {
                        GameScreen2.slotIds[line + 20] = 0;
                        settled++;
                    }
                }
                if (revealing != 0) {
                    // The image travels width + 10 pixels over a 220-unit span, because viewWidth
                    // cancels out. It stops with its right edge 10 pixels from the screen edge; an
                    // image 50 wide moves 60 pixels.
                    int step = (int) ((long) (GameScreen2.viewWidth - (GameScreen2.viewWidth - GameScreen2.images[31].getWidth() - 10)) * GameScreen2.scaleElapsed(220) >> 16);
                    GameScreen2.slotIds[30] -= step;
                    if (GameScreen2.slotIds[30] < GameScreen2.viewWidth - GameScreen2.images[31].getWidth() - 10) {
                        GameScreen2.slotIds[30] = GameScreen2.viewWidth - GameScreen2.images[31].getWidth() - 10;
                        settled++;
                    }
                }
                // Six is the five bars plus the image. The counter restarts every frame, so all
                // six must be clamped in the same frame.
                if (settled == 6) {
                    // slotIds[31] is reused as the hold timer for state 16.
                    GameScreen2.slotIds[31] = 0;
                    this.state++;
                }
                break;
            }
            case 16:
                GameScreen2.slotIds[31] += GameScreen2.getElapsed();
                // Holds the finished first layout for just over 1000 time units before sliding it
                // away.
                if (GameScreen2.slotIds[31] > 1000) {
                    this.state++;
                }
                break;
            case 17: {
                int settled = 0;
                for (int line = 0; line < 5; line++) {
                    int step = (int) ((long) (GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2)) * GameScreen2.scaleElapsed(380 - line * 40) >> 16);
                    GameScreen2.slotIds[line + 20] -= step;
                    // The bars now leave to the left and stop at -1.25·viewWidth, the mirror of
                    // their starting point.
                    if (GameScreen2.slotIds[line + 20] < -(GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2))) {
                        GameScreen2.slotIds[line + 20] = -(GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2));
                        settled++;
                    }
                }
                // The image leaves over 120 units, faster than it came in, and is not clamped. It
                // counts as settled once it lies fully past its own width plus 10 to the left of
                // 0.
                int step = (int) ((long) (GameScreen2.viewWidth - (GameScreen2.viewWidth - GameScreen2.images[31].getWidth() - 10)) * GameScreen2.scaleElapsed(120) >> 16);
                GameScreen2.slotIds[30] -= step;
                if (GameScreen2.slotIds[30] < -(GameScreen2.images[31].getWidth() + 10)) {
                    settled++;
                }
                if (settled == 6) {
                    // All ten bar slots go back to the right and the image x goes back to
                    // viewWidth, so state 18 replays the slide with the second image.
                    GameScreen2.slotIds[30] = GameScreen2.viewWidth;
                    for (int line = 0; line < 10; line++) {
                        GameScreen2.slotIds[line + 20] = GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2);
                    }
                    this.state++;
                }
                break;
            }
            case 18: {
                int settled = 0;
                // Seven bars (slotIds[20..26]) run this time, while slotIds[27] keeps its parked
                // value for state 20.
                for (int line = 0; line < 7; line++) {
                    int step = (int) ((long) (GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2)) * GameScreen2.scaleElapsed(380 - line * 40) >> 16);
                    GameScreen2.slotIds[line + 20] -= step;
                    if (GameScreen2.slotIds[line + 20] < GameScreen2.viewWidth >> 1) {
                        revealing = 1;
                    }
                    if (GameScreen2.slotIds[line + 20] < 0) {
                        GameScreen2.slotIds[line + 20] = 0;
                        settled++;
                    }
                }
                if (revealing != 0) {
                    // This time the image stops centered. The target x is (viewWidth - width) >>
                    // 1, since >> binds after -. With viewWidth 176 and width 100 it stops at 38
                    // after moving 138.
                    int step = (int) ((long) (GameScreen2.viewWidth - (GameScreen2.viewWidth - GameScreen2.images[32].getWidth() >> 1)) * GameScreen2.scaleElapsed(220) >> 16);
                    GameScreen2.slotIds[30] -= step;
                    if (GameScreen2.slotIds[30] < GameScreen2.viewWidth - GameScreen2.images[32].getWidth() >> 1) {
                        GameScreen2.slotIds[30] = GameScreen2.viewWidth - GameScreen2.images[32].getWidth() >> 1;
                        settled++;
                    }
                }
                // Eight is the seven bars plus the image.
                if (settled == 8) {
                    GameScreen2.slotIds[31] = 0;
                    this.state++;
                }
                break;
            }
            case 19:
                GameScreen2.slotIds[31] += GameScreen2.getElapsed();
                // A shorter hold of 800 units comes before the white bar sweeps in.
                if (GameScreen2.slotIds[31] > 800) {
                    this.state++;
                }
                break;
            case 20:
                // Moves the white bar at slotIds[27] left by 100 pixels per 120 units until it
                // reaches x 0, starting from its parked 1.25·viewWidth.
                GameScreen2.slotIds[27] -= (int) (100L * GameScreen2.scaleElapsed(120) >> 16);
                if (GameScreen2.slotIds[27] < 0) {
                    GameScreen2.slotIds[27] = 0;
                    // slotIds[32] becomes the half-height of the revealed background and
                    // slotIds[33] the reveal of images[10]; state 21 grows both.
                    GameScreen2.slotIds[32] = 1;
                    GameScreen2.slotIds[33] = 0;
                    GameScreen2.slotIds[34] = GameScreen2.viewWidth;
                    this.state++;
                }
                break;
            case 21:
                // Both reveals take 320 units. When one reaches full size it is clamped and adds 1
                // to finished.
                GameScreen2.slotIds[33] += (int) ((long) GameScreen2.images[10].getHeight() * GameScreen2.scaleElapsed(320) >> 16);
                if (GameScreen2.slotIds[33] >= GameScreen2.images[10].getHeight()) {
                    GameScreen2.slotIds[33] = GameScreen2.images[10].getHeight();
                    finished++;
                }
                GameScreen2.slotIds[32] += (int) ((long) (GameScreen2.images[9].getHeight() >> 1) * GameScreen2.scaleElapsed(320) >> 16);
                if ((GameScreen2.images[9].getHeight() >> 1) - GameScreen2.slotIds[32] <= 0) {
                    GameScreen2.slotIds[32] = GameScreen2.images[9].getHeight() >> 1;
                    finished++;
                }
                // finished reaches 3 only when both reveals complete in the same frame. That frame
                // rebuilds the slot list and opens the menu at state 0.
                if (finished == 2) {
                    finished++;
                }
                if (finished == 3) {
                    GameScreen2.slotIds[19] = 0;
                    for (int slot = 0; slot < enabledSlots.length; slot++) {
                        if (enabledSlots[slot] != 0) {
                            GameScreen2.slotIds[20 + GameScreen2.slotIds[19]] = slot;
                            GameScreen2.slotIds[19]++;
                        }
                    }
                    GameScreen2.setSideIcons(-1, 4);
                    SoundManager.play(0, 0);
                    this.state = 0;
                }
                break;
            case 100:
                // Sound on/off prompt
                if (KeyInput.isPressed(4096)) {
                    this.soundChoice ^= 1;
                } else if (KeyInput.isPressed(32768)) {
                    this.soundChoice ^= 1;
                } else if (KeyInput.isPressed(65536) || KeyInput.isPressed(131072)) {
                    if (this.soundChoice == 0) {
                        // A stored volume of 0 would leave the sound off, so choosing option 0
                        // sets it to 2 first.
                        if (GameScreen2.saveData[10] == 0) {
                            GameScreen2.saveData[10] = 2;
                        }
                        SoundManager.setVolume(GameScreen2.saveData[10]);
                    } else {
                        GameScreen2.saveData[10] = 0;
                        SoundManager.setVolume(GameScreen2.saveData[10]);
                    }
                    this.state = 101;
                }
                break;
            case 101:
                // The menu is the default. The intro runs only when resourcesLoaded is set and
                // images[31] exists, since draw needs that image.
                this.state = 0;
                if (GameScreen2.images[31] == null) {
                    GameScreen2.resourcesLoaded = 0;
                }
                if (GameScreen2.resourcesLoaded != 0) {
                    this.state = 5;
                    // The flag is cleared so the intro plays once per load, and state 5 starts
                    // with its timer and phase at 0.
                    GameScreen2.resourcesLoaded = 0;
                    GameScreen2.slotIds[15] = 0;
                    GameScreen2.slotIds[16] = 0;
                    GameScreen2.setFade(1, 0, 700);
                    break;
                }
                GameScreen2.setSideIcons(-1, 4);
                SoundManager.play(0, 0);
                GameScreen2.setFade(1, 0, 400);
                break;
            case 255:
                // One-time setup on the first frame: it seeds slotIds 0, 7, 10, 11 and 12, builds
                // the slot list, clears raceMode and moves to 101 rather than 100.
                GameScreen2.sleepMs(10);
                GameScreen2.slotIds[0] = 128;
                GameScreen2.slotIds[7] = 0;
                GameScreen2.slotIds[10] = 0;
                GameScreen2.slotIds[11] = 0;
                GameScreen2.slotIds[12] = 180;
                GameScreen2.slotIds[19] = 0;
                for (int slot = 0; slot < enabledSlots.length; slot++) {
                    if (enabledSlots[slot] != 0) {
                        GameScreen2.slotIds[20 + GameScreen2.slotIds[19]] = slot;
                        GameScreen2.slotIds[19]++;
                    }
                }
                GameScreen2.raceMode = 0;
                this.state = 101;
                GameScreen2.setSideIcons(5, -1);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Paints the current state. Intro states need images[31]; without it, drawing falls through to
     * the menu view, which follows panelX.
     */
    public final void draw(Graphics graphics) {
        if ((this.state & 0xF0) == 240) {
            return;
        }
        if (GameScreen2.images[9] != null) {
            GameScreen2.images[9].getHeight();
        }
        GameScreen2.fillScreen(graphics);
        GameScreen2.drawSkyGradient(graphics, 0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight, 0x20007F);
        if (this.state == 100) {
            // Draws the two-choice prompt of state 100, with soundChoice as the highlighted index.
            GameScreen2.drawOptionMenu(graphics, new String[] { "\u5f00\u542f\u58f0\u97f3?" }, new String[] { "\u662f", "\u5426" }, this.soundChoice, true);
            GameScreen2.drawSideIcons(graphics, false);
            return;
        }
        // State 101 lasts one frame and shows only the cleared background.
        if (this.state == 101) {
            return;
        }
        // Without images[31], the intro states skip to the menu view below.
        if (GameScreen2.images[31] != null) {
            if (this.state == 5) {
                // images[30] is centered, since viewWidth - w >> 1 groups as (viewWidth - w) >> 1.
                GameScreen2.drawImage(graphics, GameScreen2.images[30], GameScreen2.viewWidth - GameScreen2.images[30].getWidth() >> 1, GameScreen2.viewHeight - GameScreen2.images[30].getHeight() >> 1, 0);
                return;
            }
            // Second intro phase: image 32 sits above the bar group. On screens that are not 128
            // wide it is raised 8 pixels more, and two extra bars are drawn.
            if (this.state >= 18 && this.state < 30) {
                int centerY = GameScreen2.viewHeight >> 1;
                if (GameScreen2.viewWidth != 128) {
                    GameScreen2.drawImage(graphics, GameScreen2.images[32], GameScreen2.slotIds[30], centerY - 22 - GameScreen2.images[32].getHeight() - 6, 0);
                } else {
                    GameScreen2.drawImage(graphics, GameScreen2.images[32], GameScreen2.slotIds[30], centerY - 14 - GameScreen2.images[32].getHeight() - 6, 0);
                }
                graphics.setColor(0x505050);
                // Each bar takes its x from its slotIds entry and is 1.125·viewWidth wide (198 for
                // viewWidth 176), so a bar at x 0 spans the whole screen.
                graphics.fillRect(GameScreen2.slotIds[22], centerY - 14, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 3);
                if (GameScreen2.viewWidth != 128) {
                    graphics.fillRect(GameScreen2.slotIds[25], centerY - 22, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 5);
                    graphics.fillRect(GameScreen2.slotIds[26], centerY + 17, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 3);
                }
                graphics.fillRect(GameScreen2.slotIds[21], centerY + 1, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 3);
                graphics.setColor(0x6E6E6E);
                graphics.fillRect(GameScreen2.slotIds[20], centerY + 5, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 1);
                graphics.fillRect(GameScreen2.slotIds[23], centerY + 9, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 5);
                graphics.setColor(0xA0A0A0);
                graphics.fillRect(GameScreen2.slotIds[24], centerY - 6, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 6);
                graphics.setColor(0xFFFFFF);
                // The white bar moved in state 20, vertically centered at (viewHeight - 3) >> 1.
                graphics.fillRect(GameScreen2.slotIds[27], GameScreen2.viewHeight - 3 >> 1, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 6);
                if (this.state >= 21) {
                    // The background is revealed outward from its middle. The height is
                    // 2·slotIds[32], capped at the image height, and the source top is half-height
                    // minus slotIds[32], floored at 0. With an 80-pixel image and slotIds[32] at
                    // 10, rows 30 to 49 show at y 30.
                    int regionHeight = GameScreen2.slotIds[32] << 1;
                    if (regionHeight > GameScreen2.images[9].getHeight()) {
                        regionHeight = GameScreen2.images[9].getHeight();
                    }
                    int regionTop = (GameScreen2.images[9].getHeight() >> 1) - GameScreen2.slotIds[32];
                    if (regionTop < 0) {
                        regionTop = 0;
                    }
                    GameScreen2.drawImageRegion(graphics, GameScreen2.images[9], GameScreen2.viewWidth - GameScreen2.images[9].getWidth() >> 1, (GameScreen2.images[9].getHeight() >> 1) - GameScreen2.slotIds[32], 0, regionTop, GameScreen2.images[9].getWidth(), regionHeight, 0);
                    if (GameScreen2.viewWidth == 208 && GameScreen2.viewHeight == 208) {
                        GameScreen2.images[10].getHeight();
                    } else {
                        GameScreen2.images[10].getHeight();
                    }
                    GameScreen2.images[9].getHeight();
                }
                return;
            }
            // States 15 to 17 draw the first phase with image 31 and five bars; states from 18 up
            // have already returned above.
            if (this.state >= 15 && this.state < 30) {
                int centerY = GameScreen2.viewHeight >> 1;
                GameScreen2.drawImage(graphics, GameScreen2.images[31], GameScreen2.slotIds[30], centerY - 14 - GameScreen2.images[31].getHeight() - 6, 0);
                graphics.setColor(0x505050);
                graphics.fillRect(GameScreen2.slotIds[22], centerY - 14, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 3);
                graphics.fillRect(GameScreen2.slotIds[21], centerY + 1, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 3);
                graphics.setColor(0x6E6E6E);
                graphics.fillRect(GameScreen2.slotIds[20], centerY + 5, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 1);
                graphics.fillRect(GameScreen2.slotIds[23], centerY + 9, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 5);
                graphics.setColor(0xA0A0A0);
                graphics.fillRect(GameScreen2.slotIds[24], centerY - 6, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 6);
                return;
            }
        }
        GameScreen2.drawSkyGradient(graphics, 0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight, 0x20007F);
        graphics.setColor(0x505050);
        // The menu item line shows only on panel 1 and behind the two confirm prompts.
        if (GameScreen2.panelX == 1 || GameScreen2.panelX == 100 || GameScreen2.panelX == 101) {
            int item = this.menuOrder[this.menuCursor];
            // The text sits 14 pixels above the middle of the space under the background. With
            // viewHeight 208 and a 100-pixel background, y = 100 + 54 - 14 = 140.
            int textY = GameScreen2.images[9].getHeight() + (GameScreen2.viewHeight - GameScreen2.images[9].getHeight() >> 1) - 14;
            int bandHalf = GameScreen2.viewHeight >> 3;
            // Screens taller than 240 size the band from sprite 23's height and add a 24-pixel
            // striped strip above and below it.
            if (GameScreen2.viewHeight > 240) {
                bandHalf = GameScreen2.frameRects[0][23][3] + 32;
                GameScreen2.drawStripes(graphics, 0, textY + (GameScreen2.lineHeight >> 1) - bandHalf - 2 - 24, GameScreen2.viewWidth, 24, 0);
                GameScreen2.drawStripes(graphics, 0, textY + (GameScreen2.lineHeight >> 1) + bandHalf, GameScreen2.viewWidth, 24, 2);
            }
            GameScreen2.drawBandGradient(graphics, 0, textY + (GameScreen2.lineHeight >> 1) - bandHalf, GameScreen2.viewWidth, bandHalf << 1, 0);
            graphics.setColor(0xFFFFFF);
            if (item == 10) {
                graphics.setColor(0xFF0000);
            }
            graphics.drawString(GameScreen2.menuItems[item], GameScreen2.viewWidth / 2 - GameScreen2.font.stringWidth(GameScreen2.menuItems[item]) / 2, textY, 20);
            if (GameScreen2.menuActive == 0) {
                // The arrows blink: they are drawn on three of every four animTick values.
                if ((GameScreen2.animTick & 3) != 0) {
                    GameScreen2.drawSprite(graphics, 0, 23, GameScreen2.viewWidth >> 1, textY - 3, 33);
                }
                if ((GameScreen2.animTick & 3) != 0) {
                    GameScreen2.drawSprite(graphics, 0, 24, GameScreen2.viewWidth >> 1, textY + GameScreen2.lineHeight + 3, 17);
                }
                GameScreen2.drawImage(graphics, GameScreen2.images[12], GameScreen2.viewWidth - GameScreen2.images[12].getWidth() >> 1, GameScreen2.viewHeight - GameScreen2.images[12].getHeight(), 0);
            }
        }
        if (GameScreen2.images[9] != null) {
            GameScreen2.drawImage(graphics, GameScreen2.images[9], GameScreen2.viewWidth - GameScreen2.images[9].getWidth() >> 1, 0, 0);
        }
        // A positive menuWidth means the grid panel built by setupMenu is open. Its four arrows
        // show only while slotIds[41] is 0.
        if (GameScreen2.menuWidth > 0) {
            GameScreen2.drawStageMenu(graphics);
            if (GameScreen2.slotIds[41] == 0) {
                int menuLeft = GameScreen2.viewWidth - GameScreen2.menuWidth >> 1;
                if ((GameScreen2.animTick & 3) != 0) {
                    GameScreen2.drawSprite(graphics, 0, 21, menuLeft + 5, GameScreen2.viewHeight >> 1, 10);
                    GameScreen2.drawSprite(graphics, 0, 22, menuLeft + GameScreen2.menuWidth - 5, GameScreen2.viewHeight >> 1, 6);
                }
                if ((GameScreen2.animTick & 3) != 0) {
                    GameScreen2.drawSprite(graphics, 0, 23, GameScreen2.viewWidth >> 1, 0, 17);
                    GameScreen2.drawSprite(graphics, 0, 24, GameScreen2.viewWidth >> 1, GameScreen2.viewHeight, 33);
                }
            }
        }
        // Panel 100 shows a one-line question and panel 101 a two-line one. When confirmSelected
        // is true, option 0 is highlighted.
        if (GameScreen2.panelX == 100 || GameScreen2.panelX == 101) {
            GameScreen2.drawOptionMenu(graphics, GameScreen2.panelX == 100 ? new String[] { "\u7ed3\u675f\u6e38\u620f?" } : new String[] { "\u9000\u51fa\u6e38\u620f", "\u6253\u5f00\u7f51\u9875?" }, new String[] { "\u662f", "\u5426" }, this.confirmSelected ? 0 : 1, true);
        }
        GameScreen2.drawSideIcons(graphics, false);
    }

    // Returns 1 while the menu stays open, otherwise the selected action
    private int handleMenuInput() {
        int result = 1;
        // The switches compare the whole newly-pressed mask, so two keys first pressed in the same
        // frame match no case. This read also bypasses the active check in KeyInput.isPressed.
        int keys = KeyInput.pressedKeys;
        if (GameScreen2.panelX == 1) {
            int selectedItem = this.menuOrder[this.menuCursor];
            switch (keys) {
                case 4096:
                    // Adding the length before the modulo keeps the result nonnegative: from
                    // cursor 0, (0 + 10 - 1) % 10 = 9, the last item.
                    this.menuCursor = (this.menuCursor + this.menuOrder.length - 1) % this.menuOrder.length;
                    this.refreshMode = 1;
                    break;
                case 32768:
                    this.menuCursor = (this.menuCursor + this.menuOrder.length + 1) % this.menuOrder.length;
                    this.refreshMode = 1;
                    break;
                case 65536:
                    // Each item only sets panelX here. The switch on panelX after the key handling
                    // acts on it in the same call.
                    int previousPanel = GameScreen2.panelX;
                    switch (selectedItem) {
                        case 0:
                            GameScreen2.chosenMode = 0;
                            // Panel 4 makes this call return 2, which getResult passes on as
                            // screenResult for screen 1.
                            GameScreen2.panelX = 4;
                            break;
                        case 1:
                            GameScreen2.chosenMode = 1;
                            GameScreen2.panelX = 4;
                            break;
                        case 2:
                            GameScreen2.chosenMode = 2;
                            GameScreen2.panelX = 4;
                            break;
                        case 3:
                            GameScreen2.chosenMode = 3;
                            GameScreen2.panelX = 4;
                            break;
                        case 4:
                            GameScreen2.chosenMode = 4;
                            GameScreen2.panelX = 4;
                            break;
                        case 5:
                            // Panel 8 makes this call return 4.
                            GameScreen2.panelX = 8;
                            break;
                        case 6:
                            GameScreen2.panelX = 3;
                            // Opens the grid panel at its top-left cell with its slotIds 40 to 42
                            // cleared.
                            GameScreen2.setSideIcons(-1, 0);
                            this.gridRow = 0;
                            this.gridColumn = 0;
                            GameScreen2.setupMenu(this.gridColumn, this.gridRow);
                            GameScreen2.slotIds[40] = 0;
                            GameScreen2.slotIds[41] = 0;
                            GameScreen2.slotIds[42] = 0;
                            break;
                        case 7:
                            GameScreen2.panelX = 7;
                            break;
                        case 8:
                            GameScreen2.panelX = 9;
                            break;
                        case 9:
                            GameScreen2.panelX = 2;
                            break;
                        case 10:
                            // Item 10 opens the two-line confirm prompt; SplashScreen.exit runs
                            // only once it is answered Yes.
                            GameScreen2.panelX = 101;
                            this.confirmSelected = false;
                            GameScreen2.setSideIcons(5, 0);
                            break;
                        default:
                            break;
                    }
                    if (previousPanel != GameScreen2.panelX) {
                        this.refreshMode = 2;
                    }
                    break;
                case 262144:
                    // Key mask 262144 opens the one-line prompt with option index 1 highlighted.
                    GameScreen2.panelX = 100;
                    this.confirmSelected = false;
                    GameScreen2.setSideIcons(5, 0);
                    break;
                default:
                    break;
            }
        } else if (GameScreen2.panelX == 3) {
            // Grid navigation. The old cell is kept so the menu is rebuilt only when the cell
            // changes.
            int previousColumn = this.gridColumn;
            int previousRow = this.gridRow;
            switch (keys) {
                case 4096:
                    this.gridRow--;
                    break;
                case 8192:
                    this.gridColumn--;
                    break;
                case 16384:
                    this.gridColumn++;
                    break;
                case 32768:
                    this.gridRow++;
                    break;
                case 262144:
                    // Leaving the grid zeroes menuWidth and menuHeight, which stops draw from
                    // showing it.
                    GameScreen2.setSideIcons(-1, 4);
                    GameScreen2.panelX = 1;
                    GameScreen2.menuWidth = 0;
                    GameScreen2.menuHeight = 0;
                    break;
                default:
                    break;
            }
            // The column wraps first, so the row limits below use the new column. Going left from
            // column 0, row 5 lands in column 7, where row 5 exceeds 3 and wraps to 0.
            if (this.gridColumn < 0) {
                this.gridColumn = 7;
            }
            if (this.gridColumn > 7) {
                this.gridColumn = 0;
            }
            if (this.gridColumn == 0) {
                if (this.gridRow < 0) {
                    this.gridRow = 5;
                }
                if (this.gridRow > 5) {
                    this.gridRow = 0;
                }
            }
            if (this.gridColumn > 0 && this.gridColumn < 7) {
                if (this.gridRow < 0) {
                    this.gridRow = 5;
                }
                if (this.gridRow > 5) {
                    this.gridRow = 0;
                }
            }
            if (this.gridColumn == 7) {
                if (this.gridRow < 0) {
                    this.gridRow = 3;
                }
                if (this.gridRow > 3) {
                    this.gridRow = 0;
                }
            }
            if (previousColumn != this.gridColumn || previousRow != this.gridRow) {
                GameScreen2.setupMenu(this.gridColumn, this.gridRow);
            }
        } else if (GameScreen2.panelX == 100 || GameScreen2.panelX == 101) {
            switch (keys) {
                case 4096:
                case 32768:
                    this.confirmSelected = !this.confirmSelected;
                    break;
                case 65536:
                case 131072:
                    // Only option 0 ends the run. Panel 101 calls SplashScreen.exit first, and
                    // both panels clear running.
                    if (this.confirmSelected) {
                        if (GameScreen2.panelX == 101) {
                            SplashScreen.exit();
                        }
                        GameScreen2.running = false;
                    } else {
                        GameScreen2.panelX = 1;
                        GameScreen2.setSideIcons(-1, 4);
                    }
                    break;
                case 262144:
                    GameScreen2.panelX = 1;
                    GameScreen2.setSideIcons(-1, 4);
                    break;
                default:
                    break;
            }
        }
        // Acts on the panel chosen above. Panels 2, 7 and 9 start a menu and return to panel 1 at
        // once, 4 and 8 end the menu with a result, and 255 is the reset from init.
        switch (GameScreen2.panelX) {
            case 1:
                if (this.refreshMode >= 0) {
                    this.refreshMode = -1;
                }
                break;
            case 2:
                GameScreen2.startMenu(3);
                GameScreen2.panelX = 1;
                GameScreen2.setSideIcons(-1, 0);
                break;
            case 4:
                result = 2;
                // Entering a mode also clears chosenEntry and sets rivalCarId to -1.
                GameScreen2.screenResult = 0;
                GameScreen2.chosenEntry = 0;
                GameScreen2.rivalCarId = -1;
                break;
            case 7:
                GameScreen2.startMenu(2);
                GameScreen2.panelX = 1;
                GameScreen2.setSideIcons(5, 0);
                break;
            case 8:
                result = 4;
                break;
            case 9:
                GameScreen2.startMenu(4);
                GameScreen2.panelX = 1;
                GameScreen2.setSideIcons(-1, 0);
                break;
            case 255:
                GameScreen2.setSideIcons(-1, 4);
                this.refreshMode = -1;
                GameScreen2.animTick = 0;
                GameScreen2.chosenMode = 0;
                GameScreen2.screenResult = 0;
                GameScreen2.panelX = 1;
                break;
            default:
                break;
        }
        if (result != 1) {
            return result;
        }
        // animTick advances only while the menu stays open, and draw blinks the arrows from its
        // low two bits.
        GameScreen2.animTick++;
        return result;
    }
}
