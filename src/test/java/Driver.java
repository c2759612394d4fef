import java.util.concurrent.Callable;

/** Plays a race as a player does: waits for the start, then steers with the arrows along the road. */
final class Driver {
    private final Phone phone;
    private int held;
    /** Whether the driver takes the gutters; without them a rival usually keeps its lead. */
    boolean gutters = true;

    Driver(Phone phone) {
        this.phone = phone;
    }

    /** The race scene, once it has loaded its course; the game then runs at 200 frames a second. */
    Object race() throws Exception {
        final Object race = phone.scene("RaceGame");
        phone.waitFor("the course to load", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.num("RaceGame.stateCode") != 255;
            }
        });
        phone.call("GameScreen2", "setFrameRate", 200);
        return race;
    }

    /** Drives until the race has a result (GameScreen2.idleTicks), pressing fire through any text and offer first. */
    int toResult() throws Exception {
        Object race = race();
        while (phone.num("GameScreen2.idleTicks") == 0 || phone.num("RaceGame.stateCode") > 1) {
            int state = phone.num("RaceGame.stateCode");
            if (state == 10 || state == 20 || state == 31) {
                steer(0);
                phone.tap(Phone.FIRE);
                continue;
            }
            Object[] cars = (Object[]) Phone.field(race, "carPositions");
            int x = state == 1 ? Phone.num(cars[0], "originX") >> 16 : 0;
            // keeps to the middle, and takes the gutter drawn at the inside of a bend
            int target = 0;
            if (gutters && Phone.num(race, "warnTimer") != 0 && Phone.num(race, "nitroMode") == 0) {
                target = (Phone.num(race, "warnKind") & 0xf) != 0 ? -60 : 60;
            }
            steer(x > target + 8 ? Phone.LEFT : x < target - 8 ? Phone.RIGHT : 0);
            Thread.sleep(2);
        }
        steer(0);
        return phone.num("GameScreen2.idleTicks");
    }

    /** Presses fire until the race reaches the given state, such as 30 for the retry menu. */
    void confirmUntil(int state) throws Exception {
        for (int i = 0; i < 200 && phone.num("RaceGame.stateCode") != state; i++) {
            phone.tap(Phone.FIRE);
        }
        phone.waitFor("RaceGame.stateCode", state);
    }

    private void steer(int key) throws Exception {
        if (key != held) {
            if (held != 0) {
                phone.release(held);
            }
            if (key != 0) {
                phone.press(key);
            }
            held = key;
        }
    }
}
