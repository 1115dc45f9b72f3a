/*
 * Drives the dict MIDlet end to end through MidletHost, which starts it headless in MicroEmulator
 * and feeds key presses to its canvas. Each test starts a fresh MIDlet, either from the splash
 * screens, the menu or the list of а. Keys are handled by the canvas's worker thread, so every
 * step waits until the canvas fields change and only then asserts on state such as menuIndex,
 * resultLines, scrollIndex and selectedIndex. resultLines alternates a word and its translation,
 * so word n sits at slot 2n.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The dictionary's screens and keys, through the MIDlet as MicroEmulator starts it, pressing keys as a user does. */
public class DictTest {

    /**
     * Set by each test from MidletHost; press and stop work on dict.canvas, which is the same
     * canvas for the running MIDlet.
     */
    private DictionaryCanvas canvas;

    @After
    public void stopWorker() {
        // Clears running on the current canvas so the worker thread this test started ends before
        // the next test launches another MIDlet.
        MidletHost.stop();
    }

    @Test
    public void startShowsSplashScreensThenTheMenuAfterAKey() {
        canvas = MidletHost.launch();
        MidletHost.waitForLastSplash(canvas);
        // waitForLastSplash already paused 400 ms after the third image; another 500 ms shows the
        // last splash waits for a key rather than moving on by itself.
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
        // The menu has four rows, 0 to 3, so up from row 0 wraps to row 3 and down from row 3
        // wraps back to 0.
        MidletHost.press(DictionaryCanvas.KEY_UP);
        MidletHost.waitFor(() -> canvas.menuIndex == 3, "up from the first row to the last");
        MidletHost.press(DictionaryCanvas.KEY_DOWN);
        MidletHost.waitFor(() -> canvas.menuIndex == 0, "down from the last row to the first");
        // Digit keys mirror the arrows: 8 moves down, 2 moves up and 5 selects, like fire.
        MidletHost.press('8');
        MidletHost.waitFor(() -> canvas.menuIndex == 1, "8 moves down");
        MidletHost.press('5');
        // Picking rows 1 and 2 sets a mode but leaves the menu open, which is why 8 and 2 keep
        // moving menuIndex afterwards.
        MidletHost.waitFor(() -> canvas.inputMode, "5 picks Клавиатура");
        MidletHost.press('8');
        MidletHost.press(DictionaryCanvas.KEY_FIRE);
        MidletHost.waitFor(() -> canvas.twoColumnMode, "select picks Перевод");
        MidletHost.press('2');
        MidletHost.waitFor(() -> canvas.menuIndex == 1, "2 moves up");
        assertTrue(canvas.menuMode);
    }

    @Test
    public void backInTheMenuShowsTheHelpUntilAnyKey() throws Exception {
        canvas = MidletHost.startToMenu();
        MidletHost.press(DictionaryCanvas.KEY_BACK);
        MidletHost.waitFor(() -> canvas.showingHelp, "the help");
        // helpLines is private, so the test reads it through reflection.
        Field helpLines = DictionaryCanvas.class.getDeclaredField("helpLines");
        helpLines.setAccessible(true);
        List<String> lines = Arrays.asList((String[]) helpLines.get(canvas));
        assertTrue(lines.get(0).startsWith("2-9: буквы, "));
        assertTrue("a long line is wrapped", lines.size() > 6);
        assertTrue(lines.contains("#: меню"));
        assertTrue(lines.contains("0: две колонки"));
        // The key that closes the help is used up: 8 would otherwise move menuIndex from 0 to 1.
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
        // 26 slots are 13 words each followed by its translation, so slot 24 holds the last word.
        assertEquals(26, canvas.resultLines.length);
        assertEquals("абрикос", canvas.resultLines[0]);
        assertEquals("apricot", canvas.resultLines[1]);
        assertEquals("аэропорт", canvas.resultLines[24]);
        MidletHost.press('#');
        MidletHost.waitFor(() -> canvas.menuMode, "the menu");
        MidletHost.press('#');
        // startupPending must clear as well, so the list is back in place before its first slot is
        // checked.
        MidletHost.waitFor(() -> !canvas.menuMode && !canvas.startupPending, "the list again");
        assertEquals("абрикос", canvas.resultLines[0]);
    }

    @Test
    public void multiTapTypesLettersAndTheListFollows() {
        canvas = MidletHost.openDictionary();
        // Three taps of 4 give к, which narrows query and highlights the first matching word.
        MidletHost.type('4', 3);
        MidletHost.waitForWord("кабинет");
        assertEquals("к", canvas.query);
        MidletHost.type('5', 3);
        MidletHost.type('6', 3);
        MidletHost.waitForWord("кот");
        assertEquals("ко", canvas.inputText);
        // Each Back removes typed input step by step; once inputText is null, Back opens the menu
        // instead of deleting.
        MidletHost.press(DictionaryCanvas.KEY_BACK);
        MidletHost.waitForWord("кобыла");
        assertEquals("к", canvas.inputText);
        MidletHost.press(DictionaryCanvas.KEY_BACK);
        MidletHost.press(DictionaryCanvas.KEY_BACK);
        assertEquals(null, canvas.inputText);
        assertFalse(canvas.menuMode);
        MidletHost.press(DictionaryCanvas.KEY_BACK);
        MidletHost.waitFor(() -> canvas.menuMode, "Back with nothing typed opens the menu");
    }

    @Test
    public void onScreenKeypadTypesDeletesAndOpens() {
        canvas = MidletHost.openDictionary();
        MidletHost.press('*');
        // * opens the on-screen keypad with its cursor active on the first cell.
        MidletHost.waitFor(() -> canvas.inputMode && canvas.selectionActive, "the keypad");
        // The cursor sits 3 px inside each cell, and cells are 12 px apart; the wraps below show
        // 13 columns (0 to 12) and 3 rows (0 to 2), so left from column 0 lands on left + 144.
        int left = canvas.keypadLeft + 3;
        int top = canvas.keypadTop + 3;
        assertEquals(left, canvas.cursorX);
        assertEquals(top, canvas.cursorY);
        MidletHost.press(DictionaryCanvas.KEY_LEFT);
        MidletHost.waitFor(() -> canvas.cursorX == left + 12 * 12, "left wraps to the last cell");
        MidletHost.press(DictionaryCanvas.KEY_RIGHT);
        MidletHost.waitFor(() -> canvas.cursorX == left, "right wraps to the first cell");
        MidletHost.press(DictionaryCanvas.KEY_UP);
        MidletHost.waitFor(() -> canvas.cursorY == top + 2 * 12, "up wraps to the last row");
        MidletHost.press(DictionaryCanvas.KEY_DOWN);
        MidletHost.waitFor(() -> canvas.cursorY == top, "down wraps to the first row");
        // к is in row 0, column 3; о in row 1, column 6; т in row 2, column 5.
        MidletHost.type('6', 3);
        MidletHost.press('5');
        MidletHost.press('8');
        MidletHost.type('6', 3);
        // SOFT picks the highlighted cell just as 5 does.
        MidletHost.press(DictionaryCanvas.KEY_SOFT);
        MidletHost.press(DictionaryCanvas.KEY_DOWN);
        MidletHost.press(DictionaryCanvas.KEY_LEFT);
        MidletHost.press('5');
        assertEquals("кот", canvas.inputText);
        MidletHost.waitForWord("кот");
        // The 0 cell, last in row 0, deletes.
        MidletHost.type('2', 2);
        MidletHost.type('6', 7);
        MidletHost.press('5');
        assertEquals("ко", canvas.inputText);
        MidletHost.waitForWord("кобыла");
        // The 1 cell, last in row 1, opens the highlighted translation.
        MidletHost.press('8');
        MidletHost.waitFor(() -> canvas.cursorX == left + 11 * 12, "the cursor on the wide last cell");
        MidletHost.press('5');
        // An opened translation replaces resultLines with its lines, puts the word in hintText and
        // sets restoreListPending so the next key goes back to the list.
        MidletHost.waitFor(() -> canvas.restoreListPending, "the translation");
        assertEquals("кобыла", canvas.hintText);
        assertEquals("mare", canvas.resultLines[0]);
    }

    @Test
    public void browsingPastEitherEndLoadsTheNeighbouringLetter() {
        canvas = MidletHost.openDictionary();
        // scrollIndex counts slots, two per word, so the first scroll step past the last visible
        // row makes it 2 while the selection stays on the bottom row.
        int rows = canvas.visibleCount;
        MidletHost.type(DictionaryCanvas.KEY_DOWN, rows);
        MidletHost.waitFor(() -> canvas.scrollIndex == 2, "down past the last row scrolls");
        assertEquals(rows - 1, canvas.selectedIndex);
        MidletHost.type(DictionaryCanvas.KEY_DOWN, 3);
        // Moving past а's last word appends б's 28 slots (14 words) after а's 26 and keeps а in
        // place.
        MidletHost.waitFor(() -> canvas.resultLines.length == 26 + 28, "б appended");
        assertEquals("бабушка", canvas.resultLines[26]);
        assertEquals("абрикос", canvas.resultLines[0]);
        // Three taps of 2 type в, which loads в's list alone with вагон first, so scrollIndex is
        // back at 0.
        MidletHost.type('2', 3);
        MidletHost.waitForWord("вагон");
        assertEquals(0, canvas.scrollIndex);
        MidletHost.press(DictionaryCanvas.KEY_UP);
        // Up from the first word prepends б; its 28 slots come first while the highlight stays on
        // вагон.
        MidletHost.waitFor(() -> canvas.resultLines.length == 28 + 26, "б prepended");
        assertEquals("бабушка", canvas.resultLines[0]);
        MidletHost.waitForWord("вагон");
        MidletHost.press(DictionaryCanvas.KEY_UP);
        MidletHost.waitForWord("быстро");
        // Down past the end of the prepended list: в is reloaded alone and г appended.
        MidletHost.type(DictionaryCanvas.KEY_DOWN, 13);
        MidletHost.waitForWord("вчера");
        MidletHost.press(DictionaryCanvas.KEY_DOWN);
        MidletHost.waitForWord("газета");
        // Down past вчера reloads в alone and appends г, so б is gone and slot 0 is вагон again.
        assertEquals("вагон", canvas.resultLines[0]);
    }

    @Test
    public void selectOpensTheTranslationNumberedAndWrapped() {
        canvas = MidletHost.openDictionary();
        // One tap of 2 types а and three taps of 6 add т, which highlights атлас.
        MidletHost.type('2', 1);
        MidletHost.type('6', 3);
        MidletHost.waitForWord("атлас");
        int scroll = canvas.scrollIndex;
        MidletHost.press(DictionaryCanvas.KEY_FIRE);
        MidletHost.waitFor(() -> canvas.restoreListPending, "the translation");
        assertEquals("атлас", canvas.hintText);
        List<String> lines = openedLines();
        assertTrue("the first meaning is wrapped", lines.size() > 2);
        assertTrue(lines.get(0).startsWith("1. atlas, "));
        assertEquals("2. satin", lines.get(lines.size() - 1));
        assertEquals("1. atlas, a book of maps and charts2. satin", String.join("", lines));
        // Any key closes the translation and restores the list at the scroll it had, with the
        // selection on the first visible row, which is атлас.
        MidletHost.press(DictionaryCanvas.KEY_DOWN);
        assertFalse(canvas.restoreListPending);
        assertEquals(scroll, canvas.scrollIndex);
        assertEquals("атлас", canvas.resultLines[scroll]);
        assertEquals(0, canvas.selectedIndex);
        // Text before the first number stands once, ahead of the numbered meanings.
        MidletHost.type('4', 3);
        MidletHost.type('5', 3);
        MidletHost.type('6', 3);
        MidletHost.waitForWord("кот");
        MidletHost.press(DictionaryCanvas.KEY_FIRE);
        MidletHost.waitFor(() -> canvas.restoreListPending, "the translation");
        lines = openedLines();
        assertEquals(3, lines.size());
        // кот's text starts with pet before the first number; it may carry leading spaces, hence
        // the trim.
        assertEquals("pet", lines.get(0).trim());
        assertEquals("1. cat", lines.get(1));
        assertEquals("2. puss", lines.get(2));
    }

    @Test
    public void zeroShowsTwoColumnsWithLongTextCut() {
        canvas = MidletHost.openDictionary();
        MidletHost.press('0');
        // Two-column mode builds its own displayLines array; waiting until it differs from
        // resultLines means the build has finished.
        MidletHost.waitFor(() -> canvas.twoColumnMode && canvas.displayLines != canvas.resultLines, "two columns");
        assertEquals("абрикос", canvas.displayLines[0]);
        assertEquals("apricot", canvas.displayLines[1]);
        // Slot 23 is атлас's translation column, cut short and marked with ..; the part kept must
        // begin its raw text.
        String atlas = canvas.displayLines[23];
        assertTrue(atlas, atlas.endsWith(".."));
        assertTrue(atlas, "atlas, a book of maps and charts2satin".startsWith(atlas.substring(0, atlas.length() - 2)));
        MidletHost.press('0');
        MidletHost.waitFor(() -> !canvas.twoColumnMode, "one column again");
    }

    @Test
    public void pauseAndResumeGoOnWithTheSameWorker() throws Exception {
        canvas = MidletHost.startToMenu();
        // As MicroEmulator's window does when it is minimised and restored.
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // Pause then start, as a minimised window does; a key after the resume must still reach
        // the same worker.
        access.pauseApp();
        access.startApp();
        MidletHost.press(DictionaryCanvas.KEY_DOWN);
        MidletHost.waitFor(() -> canvas.menuIndex == 1, "down to move the menu after the resume");
    }

    @Test
    public void exitDestroysTheMidlet() {
        canvas = MidletHost.startToMenu();
        // Up from row 0 wraps to row 3, whose selection ends the MIDlet: dict.instance goes null
        // and the worker's running flag clears.
        MidletHost.press(DictionaryCanvas.KEY_UP);
        MidletHost.press(DictionaryCanvas.KEY_FIRE);
        MidletHost.waitFor(() -> dict.instance == null && !canvas.running, "the MIDlet to end");
    }

    /** The lines of an opened translation stand in the even slots. */
    private List<String> openedLines() {
        List<String> lines = new ArrayList<String>();
        // Steps by two from slot 0, skipping the odd slots that follow each line.
        for (int i = 0; i < canvas.resultLines.length; i += 2) {
            lines.add(canvas.resultLines[i]);
        }
        return lines;
    }
}
