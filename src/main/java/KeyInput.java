/**
 * Keeps keypad state as bit masks. setKey sets or clears bits in heldKeys from key codes; poll,
 * called once per frame, copies them to currentKeys and sets pressedKeys to the bits that went
 * down since the previous poll. isPressed and isHeld test a mask only while active. deactivate
 * clears everything and makes the next poll begin a release phase, which keeps input inactive
 * until all keys are up, so a key held through it never reads as a new press.
 */
public final class KeyInput {
    private static boolean releasing = false;
    private static boolean active = true;
    private static byte resetPending = 0;
    private static int heldKeys = 0;
    static int pressedKeys = 0;
    static int currentKeys = 0;
    private static int previousKeys = 0;

    static void deactivate() {
        active = false;
        clearKeys();
        resetPending = 1;
    }

    private static void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
        currentKeys = 0;
        previousKeys = 0;
    }

    static boolean isPressed(int mask) {
        if ((mask & pressedKeys) != 0 && active) {
            return true;
        }
        return false;
    }

    static boolean isHeld(int mask) {
        if ((mask & currentKeys) != 0 && active) {
            return true;
        }
        return false;
    }

    static void poll() {
        currentKeys = heldKeys;
        // Only bits absent at the last poll count: previous 4096 and current 4096|65536 give
        // pressed 65536.
        pressedKeys = ~previousKeys & currentKeys;
        previousKeys = currentKeys;
        active = true;
        if (resetPending != 0) {
            resetPending = 0;
            releasing = true;
            active = false;
            clearKeys();
            return;
        }
        if (releasing) {
            active = false;
            if (currentKeys == 0) {
                releasing = false;
                clearKeys();
            }
        }
    }

    static void setKey(int keyCode, boolean down) {
        if (down) {
            heldKeys |= keyToMask(keyCode);
            return;
        }
        heldKeys &= ~keyToMask(keyCode);
    }

    // Negative codes are device soft keys and directions, the rest are digit, star and pound keys
    private static final int keyToMask(int key) {
        switch (key) {
            case -7:
                return 262144;
            case -6:
                return 131072;
            case -5:
                return 65536;
            case -4:
                return 16384;
            case -3:
                return 8192;
            case -2:
                return 32768;
            case -1:
                return 4096;
            case 35:
                return 128;
            case 42:
                return 64;
            case 48:
                return 32;
            case 49:
                return 0;
            case 50:
                return 4096;
            case 51:
                return 0;
            case 52:
                return 8192;
            case 53:
                return 65536; // Select/fire
            case 54:
                return 16384;
            case 55:
                return 0;
            case 56:
                return 32768;
            case 57:
                return 16;
            default:
                return 0;
        }
    }
}
