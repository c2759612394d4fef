/*
 * Drives each game mode from the title menu through a real race with the Driver, then checks the
 * race result code, the tables held in GameScreen2 and the bytes of record 1 of save.dat. Every
 * test first calls select, which starts a fresh game, answers the sound prompt with the left soft
 * key, moves down the title menu to a mode and confirms rows of its select screen. Most tests read
 * the same value twice, from the static field and from the saved record through readInt, so the
 * offset constants below must follow the layout that saveGameData writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Story, training, missions and versus each race to their own result and save it. */
public class ModesTest {
    // save.dat offsets of the tables that saveGameData writes from byte 72
    private static final int TRAINING_RANKS = 72 + 5 * 10 * 4 + 36 * 10 * 4;
    /**
     * The training table is one byte per entry (the badge test reads a single byte at
     * TRAINING_RANKS), so with TRAINING_RANKS = 72 + 200 + 1440 = 1712 the mission table starts at
     * 1725.
     */
    private static final int MISSION_RECORDS = TRAINING_RANKS + 13;
    /**
     * Mission records are 24 ints of 4 bytes, read with readInt: 1725 + 96 = 1821.
     */
    private static final int VERSUS_WINS = MISSION_RECORDS + 24 * 4;
    /**
     * Seven 4-byte versus words and 8 more bytes come before the rival levels, which are read as
     * single bytes: 1821 + 28 + 8 = 1857.
     */
    private static final int RIVAL_LEVELS = VERSUS_WINS + 7 * 4 + 2 * 4;

    private Phone phone;
    private Driver driver;

    /** Opens a mode's select screen, moves right on its first row and confirms every row. */
    private void select(int mode, int right, int rows) throws Exception {
        phone = Phone.start().answerSound(Phone.LEFT_SOFT);
        // mode counts DOWN presses from the top title entry; the tests use 0 for story, 2 for
        // training, 3 for missions and 4 for versus.
        phone.tap(Phone.DOWN, mode);
        phone.tap(Phone.FIRE);
        phone.scene("StageSelectScreen");
        // Keys are sent only once panelX reaches 1, the same signal answerSound waits for on the
        // title menu.
        phone.waitFor("GameScreen2.panelX", 1);
        phone.tap(Phone.RIGHT, right);
        phone.tap(Phone.FIRE, rows);
        driver = new Driver(phone);
    }

    private static int readInt(byte[] data, int at) {
        // Little-endian: the low byte comes first, and only the top byte is left unmasked so its
        // sign carries into the result, e.g. bytes 00 00 00 80 give Integer.MIN_VALUE.
        return data[at] & 0xff | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | data[at + 3] << 24;
    }

    @Test
    public void winningTheLastStoryStageLeadsToTheFinalStage() throws Exception {
        select(0, 3, 1);
        assertEquals(2, driver.toResult());
        // The time is read from the result scene before confirmUntil moves the game on.
        int time = Phone.num(phone.scene(), "raceTime");
        driver.confirmUntil(4);
        String[] texts = (String[]) Phone.field(phone.scene(), "charData");
        assertEquals(texts[13], new String((char[]) phone.get("GameScreen2.textChars")));
        // At most 100 taps; if chosenEntry never reaches 4 the loop just ends and the assertion
        // below fails.
        for (int i = 0; i < 100 && phone.num("GameScreen2.chosenEntry") != 4; i++) {
            phone.tap(Phone.FIRE);
        }
        phone.waitFor("the final stage's text", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.num("RaceGame.stateCode") == 10 && phone.num("GameScreen2.textState") != 0;
            }
        });
        // Story records are 10 ints per stage (the 5 * 10 * 4 of TRAINING_RANKS), so stage 3's
        // first record is at 72 + 120 = 192.
        assertEquals(time, phone.num("GameScreen2.storyRecords", 3, 0));
        assertEquals(time, readInt(Phone.saved(), 72 + 3 * 40));
        assertEquals(4, phone.num("GameScreen2.chosenEntry"));
        assertEquals(4, phone.num("GameScreen2.raceEntry"));
        assertEquals(6, phone.num("GameScreen2.flagArray", 1));
    }

    @Test
    public void thePracticeOfferSwitchesToTrainingAndComesBack() throws Exception {
        // story stage 2 offers the training run of entry 5 (storyTrainingRows)
        select(0, 2, 1);
        Object race = driver.race();
        // State 20 is the practice offer; confirmUntil then fires through it up to state 31, where
        // UP and FIRE accept.
        phone.waitFor("RaceGame.stateCode", 20);
        driver.confirmUntil(31);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        phone.waitFor("RaceGame.stateCode", 10);
        assertEquals(2, phone.num("GameScreen2.raceMode"));
        assertEquals(5, phone.num("GameScreen2.raceEntry"));
        assertEquals(-1, phone.num("GameScreen2.flagArray", 1));
        // The same race object is reused: one player in training, two again once the story race is
        // back.
        assertEquals(1, Phone.num(race, "playerCount"));
        assertEquals(2, driver.toResult());
        driver.confirmUntil(30);
        assertTrue(phone.num("GameScreen2.trainingRanks", 5) > 0);
        // Only the trained entry 5 gets a rank; entry 2, the story stage that made the offer,
        // stays 0.
        assertEquals(0, phone.num("GameScreen2.trainingRanks", 2));
        phone.tap(Phone.FIRE);
        phone.waitFor("RaceGame.stateCode", 0);
        assertEquals(0, phone.num("GameScreen2.raceMode"));
        assertEquals(2, phone.num("GameScreen2.raceEntry"));
        assertEquals(4, phone.num("GameScreen2.flagArray", 1));
        assertEquals(2, Phone.num(race, "playerCount"));
    }

    @Test
    public void trainingGradesTheRunAndSavesTheBadge() throws Exception {
        select(2, 0, 2);
        // no rival to slow here, so the driver keeps out of the gutters, which cost it speed
        driver.gutters = false;
        assertEquals(2, driver.toResult());
        driver.confirmUntil(30);
        // a quick run tops the time tier (3) and no drift points give the lowest points tier (0)
        assertEquals(4, phone.num("GameScreen2.trainingRanks", 0));
        // One byte per entry, so entry 0 is the first byte of the table.
        assertEquals(4, Phone.saved()[TRAINING_RANKS]);
    }

    @Test
    public void aTextLineLongerThanTheBoxIsSkippedToItsEnd() throws Exception {
        select(2, 0, 2);
        final Object race = phone.scene("RaceGame");
        phone.waitFor("the texts", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.field(race, "charData") != null;
            }
        });
        // 45 characters and no line break, where a line of the box holds 40
        String line = "通过每一个关口都会增加剩余时间所以请尽量"
                + "保持高速并且在弯道里用漂移来赚取更多的分数"
                + "祝你好运▼";
        // Every text of the scene is replaced before any is typed, so whichever line the game
        // shows first is the 45-character one.
        java.util.Arrays.fill((String[]) Phone.field(race, "charData"), line);
        phone.waitFor("the text to type", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.num("GameScreen2.textState") == 2 && phone.num("GameScreen2.charIndex") >= 2;
            }
        });
        assertEquals(line, new String((char[]) phone.get("GameScreen2.textChars")));
        // FIRE while the line types jumps to state 4, and the first row of the box holds only its
        // first 40 characters.
        phone.tap(Phone.FIRE);
        assertEquals(4, phone.num("GameScreen2.textState"));
        assertEquals(line.substring(0, 40), new String(((char[][]) phone.get("GameScreen2.textBuffer"))[0]));
    }

    @Test
    public void aTimedMissionPassesAndSavesItsRank() throws Exception {
        select(3, 12, 2);
        // 25 s are too few for the stretch: the time that drift points buy carries the car to the goal
        driver.drifts = true;
        assertEquals(6, driver.toResult());
        driver.confirmUntil(30);
        // Mission 12's record is at 1725 + 12 * 4 = 1773.
        int saved = readInt(Phone.saved(), MISSION_RECORDS + 12 * 4);
        assertEquals(phone.num("GameScreen2.missionRecords", 12), saved);
        // The top byte holds the rank; the unsigned shift keeps a rank of 128 or more from turning
        // negative.
        assertTrue(saved >>> 24 >= 1);
    }

    @Test
    public void aPointsMissionPassesByDrifting() throws Exception {
        select(3, 0, 2);
        driver.drifts = true;
        assertEquals(6, driver.toResult());
        driver.confirmUntil(30);
        int points = Phone.num(phone.scene(), "resultPoints");
        assertTrue(points >= 1000);
        // The low 24 bits of the record hold the points.
        assertEquals(points, readInt(Phone.saved(), MISSION_RECORDS) & 0xffffff);
    }

    @Test
    public void aPointsMissionFailsWithoutDriftPoints() throws Exception {
        select(3, 0, 2);
        // Without drifting the driver earns no drift points, so the mission ends with result 7 and
        // its record stays 0.
        assertEquals(7, driver.toResult());
        driver.confirmUntil(30);
        assertEquals(7, Phone.num(phone.scene(), "resultKind"));
        assertEquals(0, phone.num("GameScreen2.missionRecords", 0));
    }

    @Test
    public void versusMovesTheRivalLevelAndAWinMarksTheCourse() throws Exception {
        select(4, 0, 1);
        phone.tap(Phone.RIGHT);
        // RIGHT on the second row and two more FIREs pick the rival and start the race.
        phone.tap(Phone.FIRE, 2);
        driver.gutters = false;
        // Without the gutters the rival keeps its lead: result 3, and rival 2's level rises to 1
        // and is saved.
        assertEquals(3, driver.toResult());
        driver.confirmUntil(30);
        assertEquals(1, phone.num("GameScreen2.rivalLevels", 2));
        assertEquals(1, Phone.saved()[RIVAL_LEVELS + 2]);
        // UP then FIRE on the retry menu starts the race again; this time the driver takes the
        // gutters and wins.
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        driver.gutters = true;
        assertEquals(2, driver.toResult());
        driver.confirmUntil(30);
        assertEquals(0, phone.num("GameScreen2.rivalLevels", 2));
        // the cleared bit of rival 2 on course 0, kept per player car
        assertEquals(1 << 12, phone.num("GameScreen2.versusWins", 0));
        assertEquals(1 << 12, readInt(Phone.saved(), VERSUS_WINS));
    }
}
