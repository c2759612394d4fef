import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void yesTurnsTheMusicOnAndTheTitleMenuOpens() throws Exception {
        Phone phone = Phone.start().answerSound(Phone.LEFT_SOFT);
        assertEquals("GameScreen", phone.scene().getClass().getName());
        assertEquals(2, phone.num("SoundManager.volumeIndex"));
        assertEquals(0, phone.num(phone.scene(), "menuCursor"));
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
