/*
 * Drives each game mode's select screen through the Phone harness. Each test opens one title-menu
 * mode, taps keys, and then checks the values the select stored in GameScreen2 once the race scene
 * begins. open must run first, because it creates the shared phone that raceStarts and every tap
 * use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Each mode's select screen, from the title's mode entry to a started race, and back. */
public class StageSelectTest {
    private Phone phone;

    /**
     * Answers the sound question with left soft and moves the title cursor down mode times from 0.
     * It then waits for activeScreen 1 and panelX 1, so the test's later taps land on a select
     * screen that is already open.
     */
    private void open(int mode) throws Exception {
        phone = Phone.start().answerSound(Phone.LEFT_SOFT);
        phone.tap(Phone.DOWN, mode);
        phone.tap(Phone.FIRE);
        phone.waitFor("GameScreen2.activeScreen", 1);
        phone.waitFor("GameScreen2.panelX", 1);
        assertEquals(mode, phone.num("GameScreen2.gameMode"));
    }

    /** Waits for the race scene and checks what the select handed to it. */
    private void raceStarts(int stage, int course, int rival, int car, int track, int entry) throws Exception {
        phone.scene("RaceGame");
        // Both arrays follow one order: chosenEntry, raceSection, rivalCarId, playerCarId,
        // raceCourse, raceMode (must equal gameMode), raceEntry, then flagArray slots 0 and 1.
        // Those last two must repeat car and rival, so versus's car 1 and rival 2 expect flagArray
        // {1, 2}.
        assertArrayEquals(new int[] { stage, course, rival, car, track, phone.num("GameScreen2.gameMode"), entry, car, rival },
                new int[] { phone.num("GameScreen2.chosenEntry"), phone.num("GameScreen2.raceSection"),
                        phone.num("GameScreen2.rivalCarId"), phone.num("GameScreen2.playerCarId"),
                        phone.num("GameScreen2.raceCourse"), phone.num("GameScreen2.raceMode"),
                        phone.num("GameScreen2.raceEntry"), phone.num("GameScreen2.flagArray", 0),
                        phone.num("GameScreen2.flagArray", 1) });
    }

    @Test
    public void storyPicksAStageShowsItsTitleCardAndRaces() throws Exception {
        open(0);
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.FIRE);
        // Story shows its title card at panelX 3 before the race scene starts.
        phone.waitFor("GameScreen2.panelX", 3);
        raceStarts(1, 0, 2, 0, 0, 1);
    }

    @Test
    public void timeAttackPicksCarThenCourse() throws Exception {
        open(1);
        phone.tap(Phone.RIGHT, 2);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.FIRE);
        raceStarts(1, 1, -1, 2, 1, 1);
    }

    @Test
    public void trainingPicksEntryThenCar() throws Exception {
        open(2);
        phone.tap(Phone.RIGHT, 2);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.LEFT_SOFT);
        raceStarts(2, 11, -1, 1, 0, 2);
    }

    @Test
    public void missionsWrapToTheLastEntry() throws Exception {
        open(3);
        // Left from the first entry wraps to the last one, which the race receives as entry 23.
        phone.tap(Phone.LEFT);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.FIRE);
        raceStarts(23, 42, -1, 0, 4, 23);
    }

    @Test
    public void versusPicksCarRivalAndCourse() throws Exception {
        open(4);
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.RIGHT, 3);
        phone.tap(Phone.FIRE);
        raceStarts(3, 6, 2, 1, 3, 3);
    }

    @Test
    public void rightSoftKeyGoesBackToTheTitle() throws Exception {
        open(4);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitFor("GameScreen2.activeScreen", 0);
        phone.waitFor("GameScreen2.panelX", 1);
        // The title cursor is still at 4, where open(4) left it.
        assertEquals(4, phone.num(phone.scene(), "menuCursor"));
    }
}
