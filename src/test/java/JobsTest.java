import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** One test a job, through the MIDlet as MicroEmulator starts it, pressing keys as a user does. */
public class JobsTest {

    private DictionaryCanvas canvas;

    @After
    public void stopWorker() {
        MidletHost.stop();
    }

    @Test
    public void startShowsSplashScreensThenTheMenuAfterAKey() {
        canvas = MidletHost.launch();
        MidletHost.waitForLastSplash(canvas);
        MidletHost.sleep(500);
        assertTrue("waits for a key on the last splash", canvas.notReady);
        MidletHost.press(DictionaryCanvas.KEY_FIRE);
        MidletHost.waitFor(() -> !canvas.loading, "the menu");
        assertFalse(canvas.notReady);
        assertTrue(canvas.menuMode);
        assertEquals(0, canvas.menuIndex);
        assertNotNull(canvas.flagImage);
        assertNotNull(canvas.toggleImage);
        assertNotNull(canvas.keysImage);
        assertNotNull(canvas.text1Image);
    }

    @Test
    public void menuMovesWithWrapAroundAndPicksARow() {
        canvas = MidletHost.startToMenu();
        MidletHost.press(DictionaryCanvas.KEY_UP);
        MidletHost.waitFor(() -> canvas.menuIndex == 3, "up from the first row to the last");
        MidletHost.press(DictionaryCanvas.KEY_DOWN);
        MidletHost.waitFor(() -> canvas.menuIndex == 0, "down from the last row to the first");
        MidletHost.press('8');
        MidletHost.waitFor(() -> canvas.menuIndex == 1, "8 moves down");
        MidletHost.press('5');
        MidletHost.waitFor(() -> canvas.inputMode, "5 picks Клавиатура");
        MidletHost.press('8');
        MidletHost.press(DictionaryCanvas.KEY_FIRE);
        MidletHost.waitFor(() -> canvas.reverseMode, "select picks Перевод");
        MidletHost.press('2');
        MidletHost.waitFor(() -> canvas.menuIndex == 1, "2 moves up");
        assertTrue(canvas.menuMode);
    }

    @Test
    public void backInTheMenuShowsTheHelpUntilAnyKey() throws Exception {
        canvas = MidletHost.startToMenu();
        MidletHost.press(DictionaryCanvas.KEY_BACK);
        MidletHost.waitFor(() -> canvas.showingHelp, "the help");
        Field helpLines = DictionaryCanvas.class.getDeclaredField("helpLines");
        helpLines.setAccessible(true);
        List<String> lines = Arrays.asList((String[]) helpLines.get(canvas));
        assertTrue(lines.get(0).startsWith("2-9: буквы, "));
        assertTrue("a long line is wrapped", lines.size() > 6);
        assertTrue(lines.contains("#: меню"));
        assertTrue(lines.contains("0: две колонки"));
        MidletHost.press('8');
        assertFalse(canvas.showingHelp);
        assertTrue(canvas.menuMode);
        assertEquals("the key does nothing else", 0, canvas.menuIndex);
    }

    @Test
    public void dictionaryOpensTheListOfAAndHashTogglesTheMenu() {
        canvas = MidletHost.openDictionary();
        assertFalse(canvas.menuMode);
        assertEquals("а", canvas.query);
        assertEquals(26, canvas.resultLines.length);
        assertEquals("абрикос", canvas.resultLines[0]);
        assertEquals("apricot", canvas.resultLines[1]);
        assertEquals("аэропорт", canvas.resultLines[24]);
        MidletHost.press('#');
        MidletHost.waitFor(() -> canvas.menuMode, "the menu");
        MidletHost.press('#');
        MidletHost.waitFor(() -> !canvas.menuMode && !canvas.startupPending, "the list again");
        assertEquals("абрикос", canvas.resultLines[0]);
    }
}
