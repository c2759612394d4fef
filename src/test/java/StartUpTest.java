/*
 * Checks start-up through the sound question. A yes gives volume index 2 and a working title menu,
 * and a no gives 0 and stores 0 in saveData slot 10. A title tune the emulator cannot play must
 * still leave the menu answering keys.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void yesTurnsTheMusicOnAndTheTitleMenuOpens() throws Exception {
        Phone phone = Phone.start().answerSound(Phone.LEFT_SOFT);
        // The title menu is a GameScreen scene, and it can be seen before any key is tapped.
        assertEquals("GameScreen", phone.scene().getClass().getName());
        assertEquals(2, phone.num("SoundManager.volumeIndex"));
        assertEquals(0, phone.num(phone.scene(), "menuCursor"));
        phone.tap(Phone.DOWN);
        assertEquals(1, phone.num(phone.scene(), "menuCursor"));
    }

    @Test
    public void aTitleTuneTheEmulatorCannotPlayLeavesTheMenuWorking() throws Exception {
        Phone phone = Phone.start();
        phone.waitShown("LogoScreen");
        // a short 8 kHz 8-bit mono WAV file: without a sound line the emulator makes no player for it, with one a player without volume control
        byte[] wav = new byte[48];
        System.arraycopy("RIFF\0\0\0\0WAVEfmt \20\0\0\0\1\0\1\0\100\37\0\0\100\37\0\0\1\0\10\0data\4".getBytes("ISO-8859-1"), 0, wav, 0, 41);
        wav[4] = 40;
        // The clip goes into slot 0 before the sound question is answered, so the tune started
        // after yes is this one.
        java.lang.reflect.Array.set(phone.get("SoundManager.sounds"), 0, wav);
        phone.answerSound(Phone.LEFT_SOFT);
        phone.tap(Phone.DOWN);
        assertEquals(1, phone.num(phone.scene(), "menuCursor"));
    }

    @Test
    public void noMutesTheGameAndSavesVolumeZero() throws Exception {
        Phone phone = Phone.start().answerSound(Phone.RIGHT_SOFT);
        assertEquals(0, phone.num("SoundManager.volumeIndex"));
        assertEquals(0, phone.num("GameScreen2.saveData", 10));
    }
}
