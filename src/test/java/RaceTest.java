import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** A time-attack race on course 0 with car 0, driven with the game's keys. */
public class RaceTest {
    private Phone phone;
    private Driver driver;

    private void startTimeAttack() throws Exception {
        phone = Phone.start().answerSound(Phone.LEFT_SOFT);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.waitFor("GameScreen2.panelX", 1);
        phone.scene("StageSelectScreen");
        phone.waitFor("GameScreen2.panelX", 1);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.FIRE);
        driver = new Driver(phone);
    }

    /** Holds the brake from the start until the time limit ends the race. */
    private void runOutOfTime() throws Exception {
        phone.press(Phone.DOWN);
        phone.waitFor("GameScreen2.raceResult", 1);
        phone.release(Phone.DOWN);
    }

    @Test
    public void drivingToTheGoalSavesTheBestTime() throws Exception {
        startTimeAttack();
        assertEquals(2, driver.toResult());
        Object race = phone.scene();
        int time = Phone.num(race, "raceTime");
        assertTrue(time > 150000 && time < 200000);
        // 60 s to start with, and each of the six checkpoints adds the seconds of the stretch after it; the goal adds nothing
        assertEquals(60 + 51 + 20 + 9 + 9 + 42 + 9 << 10, Phone.num(race, "timeLeft") + time);
        driver.confirmUntil(30);
        assertEquals(time, phone.num("GameScreen2.timeAttackRecords", 0, 0));
        // the record is in save.dat: a new start of the game reads it back
        phone.set("GameScreen2.running", Boolean.FALSE);
        phone.waitShown("LogoScreen");
        phone.tap(Phone.RIGHT_SOFT);
        phone.launch().answerSound(Phone.RIGHT_SOFT);
        assertEquals(time, phone.num("GameScreen2.timeAttackRecords", 0, 0));
    }

    @Test
    public void theRaceEndsWhenTheTimeRunsOut() throws Exception {
        startTimeAttack();
        final Object race = phone.scene("RaceGame");
        // the countdown shows each of its steps before the race starts
        phone.waitFor("the countdown's last step", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.num(race, "countdown") == 2 && phone.num("RaceGame.stateCode") == 0;
            }
        });
        driver.race();
        runOutOfTime();
        assertEquals(0, Phone.num(phone.scene(), "timeLeft"));
        driver.confirmUntil(30);
        assertEquals(0, phone.num("GameScreen2.timeAttackRecords", 0, 0));
    }

    @Test
    public void retryRestartsTheRaceAndNoGoesBackToTheSelect() throws Exception {
        startTimeAttack();
        driver.race();
        runOutOfTime();
        driver.confirmUntil(30);
        Object race = phone.scene();
        assertEquals(0, Phone.num(race, "menuCursor"));
        phone.tap(Phone.FIRE);
        phone.waitFor("RaceGame.stateCode", 0);
        assertEquals(race, phone.scene());
        assertEquals(0, phone.num("GameScreen2.raceResult"));
        assertEquals(60 << 10, Phone.num(race, "timeLeft"));
        runOutOfTime();
        driver.confirmUntil(30);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.scene("StageSelectScreen");
        phone.waitFor("GameScreen2.panelX", 1);
        assertEquals(1, phone.num("GameScreen2.gameMode"));
    }
}
