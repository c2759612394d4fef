/*
 * Exercises the title menu's non-race entries: records, volume, credits, help, more games and
 * exit. It checks their panel and menu fields in GameScreen2 and how the MIDlet ends. choose must
 * run first, since it sets the shared phone that destroyed and every tap read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The title menu's entries, chosen with the keys. Menu positions: modes 0-4 (StageSelectTest opens
 * each), more games, records, volume, credits, help.
 */
public class TitleMenuTest {
    private Phone phone;

    /**
     * Answers yes to sound, then moves the cursor down position times from entry 0 and opens that
     * entry.
     */
    private void choose(int position) throws Exception {
        phone = Phone.start().answerSound(Phone.LEFT_SOFT);
        phone.tap(Phone.DOWN, position);
        phone.tap(Phone.FIRE);
    }

    /**
     * True once the emulator's current MIDlet is no longer the one phone launched, so waiting on
     * it means the game has ended.
     */
    private Callable<Boolean> destroyed() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet;
            }
        };
    }

    @Test
    public void recordsGridMovesAndWrapsAndGoesBack() throws Exception {
        choose(6);
        // Records opens at panelX 3 with a positive menuWidth, and back restores panelX 1 and
        // width 0.
        assertEquals(3, phone.num("GameScreen2.panelX"));
        assertTrue(phone.num("GameScreen2.menuWidth") > 0);
        // Left from column 0 wraps to the last column, 7.
        phone.tap(Phone.LEFT);
        assertEquals(7, phone.num(phone.scene(), "gridColumn"));
        // column 7 has rows 0 to 3 only, so up from row 0 wraps to 3 and down from 3 to 0
        phone.tap(Phone.UP);
        assertEquals(3, phone.num(phone.scene(), "gridRow"));
        phone.tap(Phone.DOWN);
        assertEquals(0, phone.num(phone.scene(), "gridRow"));
        // Right from column 7 wraps to 0, and up from row 0 lands on row 5, so column 0 has six
        // rows. menuCategory and menuIndex follow the column and row.
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.UP);
        assertEquals(0, phone.num(phone.scene(), "gridColumn"));
        assertEquals(5, phone.num(phone.scene(), "gridRow"));
        assertEquals(0, phone.num("GameScreen2.menuCategory"));
        assertEquals(5, phone.num("GameScreen2.menuIndex"));
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(1, phone.num("GameScreen2.panelX"));
        assertEquals(0, phone.num("GameScreen2.menuWidth"));
    }

    @Test
    public void volumeWrapsFollowsTheMusicAndSurvivesARestart() throws Exception {
        choose(7);
        assertEquals(2, phone.num("GameScreen2.menuState"));
        // Three lefts from 2 give 2, 1, 0, then wrap to 4, so the levels run 0 to 4. Each change
        // is written at once to saveData slot 10 and to SoundManager.
        phone.tap(Phone.LEFT, 3);
        assertEquals(4, phone.num("GameScreen2.saveData", 10));
        assertEquals(4, phone.num("SoundManager.volumeIndex"));
        phone.tap(Phone.RIGHT);
        assertEquals(0, phone.num("SoundManager.volumeIndex"));
        // Right from 4 wrapped to 0, and two fires step up from 0 to 2. The two lefts after that
        // return to 0, which the restart later reads back.
        phone.tap(Phone.FIRE, 2);
        assertEquals(2, phone.num("SoundManager.volumeIndex"));
        phone.tap(Phone.LEFT, 2);
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, phone.num("GameScreen2.menuActive"));
        // right soft, then yes, ends the game; the ending screen's right soft key leaves it
        phone.tap(Phone.RIGHT_SOFT);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        phone.waitShown("LogoScreen");
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitFor("the MIDlet to end", destroyed());
        // Relaunches in the same emulator; the saved 0 is already the volume before the sound
        // question is answered.
        phone.launch();
        phone.waitShown("LogoScreen");
        assertEquals(0, phone.num("SoundManager.volumeIndex"));
        // yes to sound turns a saved level of 0 into 2
        phone.answerSound(Phone.FIRE);
        assertEquals(2, phone.num("SoundManager.volumeIndex"));
    }

    @Test
    public void creditsAndHelpScrollAndClose() throws Exception {
        choose(8);
        assertEquals(4, phone.num("GameScreen2.menuState"));
        // Holding down for 400 ms moves more than one line, so scrolling repeats while the key
        // stays down. Closing resets scrollIndex to 0.
        phone.press(Phone.DOWN);
        Thread.sleep(400);
        phone.release(Phone.DOWN);
        assertTrue(phone.num("GameScreen2.scrollIndex") > 1);
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, phone.num("GameScreen2.menuActive"));
        assertEquals(0, phone.num("GameScreen2.scrollIndex"));
        // Down moves from credits, entry 8, to help, entry 9.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals(1, phone.num("GameScreen2.menuState"));
        // init.txt's help: the indented line gets a blank line before it, and no line is lost
        String[] help = (String[]) phone.get("GameScreen2.helpLines");
        assertEquals(11, help.length);
        assertEquals(java.util.Arrays.asList("", "    比赛规则", "通过关口加时间"),
                java.util.Arrays.asList(help).subList(5, 8));
        phone.press(Phone.DOWN);
        Thread.sleep(400);
        phone.release(Phone.DOWN);
        assertTrue(phone.num("GameScreen2.scrollOffset") > 0);
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, phone.num("GameScreen2.menuActive"));
    }

    @Test
    public void noOnMoreGamesRequestsNoLink() throws Exception {
        choose(5);
        // More games asks first at panelX 101. Fire on the default answer returns to panelX 1 and
        // requests no link, while up then fire picks the answer that opens one.
        assertEquals(101, phone.num("GameScreen2.panelX"));
        phone.tap(Phone.FIRE);
        assertEquals(1, phone.num("GameScreen2.panelX"));
        assertEquals(0, Phone.num(phone.get("SplashScreen.instance"), "linkRequested"));
        assertTrue(phone.links.isEmpty());
    }

    @Test
    public void yesOnMoreGamesOpensTheLinkAndEndsTheGame() throws Exception {
        choose(5);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        phone.waitFor("the MIDlet to end", destroyed());
        assertEquals(1, phone.links.size());
    }

    @Test
    public void exitAsksThenShowsTheEndingScreenAndEndsTheGame() throws Exception {
        phone = Phone.start().answerSound(Phone.LEFT_SOFT);
        phone.tap(Phone.RIGHT_SOFT);
        // Exit asks at panelX 100, and fire on the default answer goes back to the running menu.
        // The second try moves the cursor before fire, which shows the ending screen.
        assertEquals(100, phone.num("GameScreen2.panelX"));
        phone.tap(Phone.FIRE);
        assertEquals(1, phone.num("GameScreen2.panelX"));
        assertEquals(1, phone.num("GameScreen2.running"));
        phone.tap(Phone.RIGHT_SOFT);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.waitFor("the ending screen", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The ending screen is LogoScreen while SplashScreen's currentScreen is 3.
                return phone.shown().equals("LogoScreen") && phone.num("SplashScreen.currentScreen") == 3;
            }
        });
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitFor("the MIDlet to end", destroyed());
        // Leaving through exit and the ending screen opens no link.
        assertTrue(phone.links.isEmpty());
    }
}
