/*
 * Runs a full-screen MIDP canvas that shows a timed sequence of splash images and then asks
 * whether sound should be turned on. A caller passes the MIDlet, keys and options through init,
 * then calls runScreen on the static instance. runLoop polls update and repaints about every
 * millisecond until update sets finished, then hands the display to the next displayable and
 * returns the answer. Key and pointer callbacks only raise flags that update reads, and paint
 * picks what to draw from the static currentScreen. Subclasses such as LogoScreen override update,
 * drawScreen, drawOverlay, onEnter and onExit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends Canvas {
    /**
     * Read and set by LogoScreen to decide whether to open its link page.
     */
    public boolean linkRequested = false;
    private Image[] images;
    /**
     * Static and shared, so LogoScreen loads its animation frames from this same list; the count
     * also sets the splash length at 2000 ms per path.
     */
    public static String[] imagePaths = { "/standard/sp.png", "/standard/cp.png" };
    private int imageIndex;
    private int frameTimer;
    /**
     * Static, so every instance shares one state; runLoop resets it to 0 when it exits.
     */
    private static int screenState = 0;
    private long lastTime;
    private long now;
    private long delta;
    public MIDlet midlet;
    private Displayable nextDisplay;
    private int leftKeyCode;
    private int rightKeyCode;
    private int fireKeyCode;
    /**
     * Face 0, style 0, size 8 are the system face, plain style and small size.
     */
    private Font font = Font.getFont(0, 0, 8);
    private int touchAreaHeight = 80;
    public boolean leftPressed = false;
    public boolean rightPressed = false;
    public boolean okPressed = false;
    public boolean finished = false;
    /**
     * Selects what paint draws: 1 the splash, 3 the overlay, -1 or 2 nothing.
     */
    public static int currentScreen = -1;
    public int width;
    public int height;
    public boolean hidden = false;
    private boolean landscape;
    private boolean showHint;
    private int sleepMs = 1;
    public int volume;
    /**
     * Must be assigned before runScreen, enter or exit are called.
     */
    public static SplashScreen instance = null;

    private boolean orientationWrong;

    /**
     * Must run before runScreen, because runLoop gets the Display from midlet.
     */
    public final void init(MIDlet midlet, Displayable nextDisplay, int leftKeyCode, int rightKeyCode, int fireKeyCode, boolean landscape, boolean showHint, int volume) {
        this.midlet = midlet;
        this.nextDisplay = nextDisplay;
        this.leftKeyCode = leftKeyCode;
        this.rightKeyCode = rightKeyCode;
        this.fireKeyCode = fireKeyCode;
        this.landscape = landscape;
        this.showHint = showHint;
        this.volume = volume;
    }

    /**
     * Dispatches through instance, so an override such as LogoScreen.update runs in the loop.
     */
    public static int runScreen() {
        return instance.runLoop();
    }

    public static void enter() {
        instance.onEnter();
    }

    public static void exit() {
        instance.onExit();
    }

    private int runLoop() {
        Display display = Display.getDisplay(this.midlet);
        display.setCurrent(this);
        setFullScreenMode(true);
        this.width = getWidth();
        this.height = getHeight();

        // A square screen passes both checks, so it is accepted in either orientation; sizeChanged
        // applies the same rule later.
        if ((this.landscape) && (getWidth() >= getHeight())) {
            this.orientationWrong = false;
        } else if ((!this.landscape) && (getWidth() <= getHeight())) {
            this.orientationWrong = false;
        } else {
            this.orientationWrong = true;
        }
        currentScreen = 1;

        int result = -1;

        while (!this.finished) {
            try {
                Thread.sleep(this.sleepMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Takes the screen back whenever another displayable has become current while the loop
            // runs.
            if (display.getCurrent() != this) {
                display.setCurrent(this);
            }

            // While hidden or rotated the wrong way, no update or repaint is done, so frameTimer
            // stops advancing.
            if ((this.hidden) || (this.orientationWrong)) {
                continue;
            }
            this.width = getWidth();
            this.height = getHeight();
            // The value kept is the one from the last update before finished, so a normal run
            // returns 1 or 2.
            result = update();
            if (result == 3) {
                imagePaths = null;
            }

            repaint();
            serviceRepaints();
        }

        // Reset so the screen can run again from state 0, with no answer pending.
        this.finished = false;
        this.leftPressed = this.rightPressed = this.okPressed = false;
        this.frameTimer = 0;
        currentScreen = -1;
        screenState = 0;

        display.setCurrent(this.nextDisplay);

        return result;
    }

    public int update() {
        // lastTime starts at 0 and is not refreshed on the early returns, so delta can be huge;
        // the 100 ms cap keeps one such step from skipping past the splash images.
        this.now = System.currentTimeMillis();
        this.delta = (this.now - this.lastTime);
        if (this.delta > 100L) {
            this.delta = 100L;
        }

        switch (screenState) {
        case 0:
            this.images = new Image[imagePaths.length];
            this.imageIndex = 0;
            this.frameTimer = 0;

            // Loads every image in this single call; a failed load leaves a null slot, which
            // drawScreen skips.
            while (this.imageIndex < this.images.length) {
                try {
                    this.images[this.imageIndex] = Image.createImage(imagePaths[this.imageIndex]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.imageIndex += 1;
            }

            screenState = 4;
            break;
        case 1:
            // Spends one update in state 1 before the prompt accepts keys.
            screenState = 2;
            break;
        case 2:
            // Left or OK means sound on (1), right means sound off (2); finished makes runLoop
            // stop after this frame.
            if ((this.leftPressed) || (this.okPressed)) {
                screenState = 6;
                this.finished = true;
                return 1;
            }
            if (!this.rightPressed) {
                break;
            }
            screenState = 6;
            this.finished = true;
            return 2;
        case 4:
            // With the two default paths the splash lasts while frameTimer stays at or below 4000
            // ms, and each update adds at most 100 ms.
            this.frameTimer = ((int) (this.frameTimer + this.delta));

            if (this.frameTimer <= imagePaths.length * 2000) {
                break;
            }

            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = null;
            }

            this.images = null;
            screenState = 1;
            break;
        case 6:
            // runLoop treats result 3 by clearing the shared imagePaths.
            return 3;
        case 3:
        case 5:
        }

        this.lastTime = this.now;

        return 0;
    }

    public void drawScreen(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, this.width, this.height);

        switch (screenState) {
        case 0:
            return;
        case 4:
            // frameTimer can reach exactly 4000 while still in state 4, where 4000 / 2000 = 2
            // would index past two images; the bound check stops that, and 2500 / 2000 = 1 picks
            // the second image.
            if ((this.images == null) || (this.frameTimer >= imagePaths.length * 2000) || (null == this.images[(this.frameTimer / 2000)])) {
                return;
            }
            // Anchor 3 is VCENTER | HCENTER, centring the image on the screen.
            g.drawImage(this.images[(this.frameTimer / 2000)], this.width / 2, this.height / 2, 3);

            return;
        case 1:
            // State 1 breaks out to draw the prompt and icon but without the soft key labels that
            // state 2 adds.
            break;
        case 2:
            g.setColor(0);

            // Anchor 36 is BOTTOM | LEFT and 40 below is BOTTOM | RIGHT, pinning the labels to the
            // two bottom corners.
            g.drawString("是", 1, this.height - 2, 36);

            g.drawString("否", this.width - 1, this.height - 2, 40);

            if (!this.showHint) {
                break;
            }
            g.drawString("此游戏", this.width / 2, this.height - 90, 17);

            g.drawString("只适用于" + (this.landscape ? "横" : "竖") + "屏使用", this.width / 2, this.height - 60, 17);
            break;

        case 3:
        default:
            return;
        }

        g.setColor(0);
        g.drawString("开启声音?", this.width / 2, this.height / 2 + 20, 17);

        // Draw a speaker icon: shadow first, then the white note shifted up and left.
        int x = (this.width >> 1) - 32;
        int y = (this.height >> 1) - 48;
        g.setColor(5263440);
        // Drawn one pixel larger on each side than the white box that follows, leaving a grey
        // one-pixel border.
        g.fillRoundRect(x - 1, y - 1, 66, 66, 16, 16);
        g.setColor(16777215);
        g.fillRoundRect(x, y, 64, 64, 16, 16);
        g.setColor(22708);
        g.fillRoundRect(x + 2, y + 2, 60, 60, 16, 16);
        g.setColor(5263440);
        y += 2;
        g.fillArc(x + 12, y + 36, 16, 16, 0, 360);
        g.fillArc(x + 36, y + 32, 16, 16, 0, 360);
        g.drawLine(x + 12 + 8, y + 36 + 8, x + 12 + 16, y + 36 + 8);
        g.drawLine(x + 36 + 8, y + 32 + 8, x + 36 + 16, y + 32 + 8);
        g.fillRect(x + 24, y + 12, 4, 34);
        g.fillRect(x + 24, y + 12, 24, 4);
        g.fillRect(x + 48, y + 12, 4, 26);
        g.setColor(16777215);
        x -= 2;
        y -= 2;
        g.fillArc(x + 12, y + 36, 16, 16, 0, 360);
        g.fillArc(x + 36, y + 32, 16, 16, 0, 360);
        g.fillRect(x + 24, y + 12, 4, 34);
        g.fillRect(x + 24, y + 12, 24, 4);
        g.fillRect(x + 48, y + 12, 4, 26);
    }

    public void onEnter() {
    }

    public void drawOverlay(Graphics g) {
    }

    public void onExit() {
    }

    public void keyPressed(int code) {
        // Left and right are tested first, so they win if fireKeyCode equals either of them.
        if (code == this.leftKeyCode)
            this.leftPressed = true;
        else if (code == this.rightKeyCode)
            this.rightPressed = true;
        else if ((code != -1) && (code != 50) && (code != -2) && (code != 56) && (code != -3) && (code != 52) && (code != -4) && (code != 54)) {
        	// Codes 50, 56, 52 and 54 are KEY_NUM2, 8, 4 and 6 and are filtered out above, so only
        	// fireKeyCode or KEY_NUM5 sets okPressed.
        	if ((code == this.fireKeyCode) || (code == 53))
        		this.okPressed = true;
        }
    }

    public void keyRepeated(int keyCode) {
    }

    public void pointerPressed(int x, int y) {
        // On a 240x320 screen the left zone is x 0 to 120 and y 240 to 320; x = 120 falls in both
        // zones, and left wins because it is tested first.
        if (inRect(x, y, 0, this.height - this.touchAreaHeight, this.width >> 1, this.touchAreaHeight)) {
            this.leftPressed = true;
        } else if (inRect(x, y, this.width - (this.width >> 1), this.height - this.touchAreaHeight, this.width >> 1, this.touchAreaHeight))
            this.rightPressed = true;
    }

    private static boolean inRect(int pointerX, int pointerY, int x, int y, int width, int height)
    {
        // Edges count as inside on all four sides.
        return (pointerX >= x) && (pointerX <= x + width) && (pointerY >= y) && (pointerY <= y + height);
    }

    public void paint(Graphics g) {
        g.setFont(this.font);

        // The rotate warning replaces any other drawing while the orientation is wrong.
        if (this.orientationWrong) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            g.drawString("【应用程序不支持", getWidth() >> 1, (getHeight() >> 1) - 60, 17);

            g.drawString("该画面方向的显示，", getWidth() >> 1, (getHeight() >> 1) - 30, 17);

            g.drawString("请旋转您的手机", getWidth() >> 1, getHeight() >> 1, 17);

            g.drawString("至正确方向。】", getWidth() >> 1, (getHeight() >> 1) + 30, 17);

            return;
        }
        switch (currentScreen) {
        case -1:
            return;
        case 1:
            drawScreen(g);
            return;
        case 2:
            return;
        case 3:
            // LogoScreen.onEnter sets currentScreen to 3 so its ending overlay is drawn here.
            drawOverlay(g);
        }
    }

    public void showNotify() {
        this.hidden = false;
    }

    /**
     * setCurrent works through queued show and hide events, so a hide can arrive after this
     * canvas was made current again; it counts only while another displayable is current.
     */
    public void hideNotify() {
        this.hidden = Display.getDisplay(this.midlet).getCurrent() != this;
    }

    public void sizeChanged(int width, int height) {
        // Same orientation rule as runLoop; runLoop stops updating while orientationWrong is true.
        if ((this.landscape) && (width >= height)) {
            this.orientationWrong = false;
        } else if ((!this.landscape) && (width <= height)) {
            this.orientationWrong = false;
        } else
            this.orientationWrong = true;
    }
}
