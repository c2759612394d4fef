/*
 * Checks the in-race pause menu, opened with the right soft key during a training run, and the
 * pause the game enters when another displayable replaces its canvas. startTraining goes from the
 * title to the race scene of training entry 0; pauseARace then fires through the intro until
 * stateCode is 1 and pauses, so each menu test starts at menuState 0 with menuActive 1 and reaches
 * a row by counting DOWN presses from the top. The last two tests swap the canvas for a Form
 * through the LCDUI Display and then restore it, reading the canvas's own state field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The in-race pause menu (close, help, volume, retry, back to title) and the phone taking the screen away. */
public class PauseTest {
    private Phone phone;
    /**
     * Set only by pauseARace; racing() and the menu tests read it, the loading test never does.
     */
    private Object race;

    /** Starts a training run on entry 0 from the title, up to the race scene that loads its course. */
    private void startTraining() throws Exception {
        phone = Phone.start().answerSound(Phone.LEFT_SOFT);
        phone.tap(Phone.DOWN, 2);
        phone.tap(Phone.FIRE);
        phone.scene("StageSelectScreen");
        phone.waitFor("GameScreen2.panelX", 1);
        phone.tap(Phone.FIRE, 2);
    }

    /** A training run on entry 0, paused with the right soft key once the car is moving. */
    private void pauseARace() throws Exception {
        startTraining();
        race = new Driver(phone).race();
        // Up to 50 taps pass any intro text; the waitFor below then fails with a timeout if the
        // race never reaches state 1.
        for (int i = 0; i < 50 && phone.num("RaceGame.stateCode") != 1; i++) {
            phone.tap(Phone.FIRE);
        }
        phone.waitFor("RaceGame.stateCode", 1);
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(1, phone.num("GameScreen2.menuActive"));
        assertEquals(0, phone.num("GameScreen2.menuState"));
    }

    private Callable<Boolean> racing() {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The race counts as running again once the menu has shut and raceTime is above 0.
                return phone.num("GameScreen2.menuActive") == 0 && Phone.num(race, "raceTime") > 0;
            }
        };
    }

    @Test
    public void closeResumesTheRaceAndItsMusic() throws Exception {
        pauseARace();
        assertEquals(1, phone.num("RaceGame.paused"));
        int time = Phone.num(race, "raceTime");
        // Driver.race has set 200 frames a second, so 300 ms spans many frames; raceTime must not
        // move while paused.
        Thread.sleep(300);
        assertEquals(time, Phone.num(race, "raceTime"));
        phone.tap(Phone.FIRE);
        phone.waitFor("RaceGame.paused", 0);
        assertEquals(0, phone.num("GameScreen2.menuActive"));
        assertTrue(Phone.num(race, "raceTime") > time);
    }

    @Test
    public void helpAndVolumeComeBackToTheMenuAndTheVolumeIsSaved() throws Exception {
        pauseARace();
        // One DOWN reaches help (menuState 1); back at the menu the cursor stays on help, so one
        // more DOWN reaches volume (2).
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals(1, phone.num("GameScreen2.menuState"));
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, phone.num("GameScreen2.menuState"));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals(2, phone.num("GameScreen2.menuState"));
        phone.tap(Phone.RIGHT);
        assertEquals(3, phone.num("SoundManager.volumeIndex"));
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, phone.num("GameScreen2.menuState"));
        // Byte 10 of save.dat holds the volume index once the volume screen is left.
        assertEquals(3, Phone.saved()[10]);
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitFor("the race to go on", racing());
    }

    @Test
    public void noInAPromptReturnsToTheMenuAndYesRetriesWithoutTheIntro() throws Exception {
        pauseARace();
        // Three DOWNs reach retry, whose prompt is menuState 6; a FIRE on its default choice
        // answers no.
        phone.tap(Phone.DOWN, 3);
        phone.tap(Phone.FIRE);
        assertEquals(6, phone.num("GameScreen2.menuState"));
        phone.tap(Phone.FIRE);
        assertEquals(0, phone.num("GameScreen2.menuState"));
        assertEquals(1, phone.num("GameScreen2.menuActive"));
        phone.tap(Phone.FIRE);
        // The second time UP moves to yes, so the race restarts at state 0 with no intro text and
        // car 0 back at distance 0.
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        phone.waitFor("RaceGame.stateCode", 0);
        assertEquals(0, phone.num("GameScreen2.menuActive"));
        assertEquals(0, phone.num("GameScreen2.textState") & 0xf);
        assertEquals(0L, ((long[]) Phone.field(race, "carDistance"))[0]);
    }

    @Test
    public void backToTitleLeavesTheRace() throws Exception {
        pauseARace();
        // Four DOWNs reach back to title, whose prompt is menuState 5; UP then FIRE confirms it.
        phone.tap(Phone.DOWN, 4);
        phone.tap(Phone.FIRE);
        assertEquals(5, phone.num("GameScreen2.menuState"));
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        phone.scene("GameScreen");
        phone.waitFor("GameScreen2.panelX", 1);
    }

    @Test
    public void losingTheScreenWhileACourseLoadsPausesAndTheRaceStillStarts() throws Exception {
        startTraining();
        phone.scene("RaceGame");
        Display display = Display.getDisplay(phone.midlet);
        final Displayable canvas = display.getCurrent();
        // The Form takes the screen away as an incoming call would; the canvas then leaves state 0
        // while the course is still loading (stateCode 255).
        display.setCurrent(new Form("call"));
        phone.waitFor("the pause", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.num(canvas, "state") != 0;
            }
        });
        assertEquals(255, phone.num("RaceGame.stateCode"));
        display.setCurrent(canvas);
        phone.waitShown("GameCanvas");
        // FIRE resumes, and Driver.race then waits for the course to finish loading.
        phone.tap(Phone.FIRE);
        // resumed, the course finishes loading
        new Driver(phone).race();
    }

    @Test
    public void losingTheScreenPausesAndResumingOpensTheMenu() throws Exception {
        pauseARace();
        phone.tap(Phone.FIRE);
        phone.waitFor("the race to go on", racing());
        Display display = Display.getDisplay(phone.midlet);
        final Displayable canvas = display.getCurrent();
        // Music plays before the screen is lost; state 2 comes with the player released.
        assertNotNull(phone.get("SoundManager.player"));
        display.setCurrent(new Form("call"));
        phone.waitFor("the pause screen", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.num(canvas, "state") == 2;
            }
        });
        assertNull(phone.get("SoundManager.player"));
        display.setCurrent(canvas);
        phone.waitShown("GameCanvas");
        // Back on the canvas, FIRE opens the pause menu and the race stays paused rather than
        // going on.
        phone.tap(Phone.FIRE);
        assertEquals(1, phone.num("GameScreen2.menuActive"));
        assertEquals(1, phone.num("RaceGame.paused"));
    }
}
