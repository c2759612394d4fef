import java.util.concurrent.Callable;

/** Plays a race as a player does: waits for the start, then steers with the arrows along the road. */
final class Driver {
    private final Phone phone;
    private int held;
    /** Whether the driver takes the gutters; without them a rival usually keeps its lead. */
    boolean gutters = true;
    /** Whether the driver drifts through the bends instead of taking the gutters. */
    boolean drifts;
    private boolean braking;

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

    /** Drives until the race has a result (GameScreen2.raceResult), pressing fire through any text and offer first. */
    int toResult() throws Exception {
        Object race = race();
        while (phone.num("GameScreen2.raceResult") == 0 || phone.num("RaceGame.stateCode") > 1) {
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
            if (gutters && !drifts && Phone.num(race, "warnTimer") != 0 && Phone.num(race, "offRoadMode") == 0) {
                target = (Phone.num(race, "warnKind") & 0xf) != 0 ? -60 : 60;
            }
            int key = x > target + 8 ? Phone.LEFT : x < target - 8 ? Phone.RIGHT : 0;
            steer(drifts && state == 1 ? drift(race, key) : key);
            Thread.sleep(2);
        }
        steer(0);
        brake(false);
        return phone.num("GameScreen2.raceResult");
    }

    /** Presses fire until the race reaches the given state, such as 30 for the retry menu. */
    void confirmUntil(final int state) throws Exception {
        final Object race = phone.scene();
        phone.waitFor("RaceGame.stateCode == " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int now = phone.num("RaceGame.stateCode");
                // fire only where the game waits for a key: the other states move on by themselves, and a key could land on the next menu
                if (now != state && (now == 4 || now == 10 || now == 1 && Phone.num(race, "pauseStep") < 2)) {
                    phone.tap(Phone.FIRE);
                }
                return phone.num("RaceGame.stateCode") == state;
            }
        });
    }

    /** Steers into a bend and holds fire to start the drift, then counter-steers as the road straightens. */
    private int drift(Object race, int key) throws Exception {
        int curve = Phone.num(race, "steerAngle") >> 16;
        int drift = Phone.num(race, "driftState");
        boolean bend = Math.abs(curve) >= 10 && ((int[]) Phone.field(race, "carSpeed"))[0] >> 14 > 100;
        if (drift == 0) {
            brake(bend && Phone.num(race, "steerInput") >> 16 != 0);
            return bend ? curve < 0 ? Phone.LEFT : Phone.RIGHT : key;
        }
        brake(bend && drift == 1);
        // the key against the drift's side ends it
        return bend || drift != 1 ? 0 : Phone.num(race, "driftLeft") == 0 ? Phone.LEFT : Phone.RIGHT;
    }

    private void brake(boolean on) throws Exception {
        if (on != braking) {
            if (on) {
                phone.press(Phone.FIRE);
            } else {
                phone.release(Phone.FIRE);
            }
            braking = on;
        }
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
