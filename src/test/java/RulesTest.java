import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the screens rest on: decoding the text files, matching the typed prefix, letter lists. */
public class RulesTest {

    private static DictionaryCanvas canvas;

    @BeforeClass
    public static void startMidlet() {
        MidletHost.openDictionary();
        // A second canvas on the same device, whose worker never starts, for the direct calls.
        canvas = new DictionaryCanvas();
    }

    @AfterClass
    public static void stopWorker() {
        MidletHost.stop();
    }

    @Test
    public void decodeTextChecksTheHeaderAndConvertsCp1251() {
        assertEquals("either header mark; capitals lowered only in ASCII; ends at zero", "Кот=cat 1", canvas.decodeText("header_amp", 64));
        assertEquals("a wrong header leaves the bytes as they are", "\uFFCA\uFFEE\uFFF2", canvas.decodeText("header_bad", 64));
        assertEquals("", canvas.decodeText("missing", 64));
        assertEquals("абрикос=apricot\r\n", canvas.decodeText("a", 19));
    }

    @Test
    public void findMatchesNarrowsTheRangeToTheTypedPrefix() {
        canvas.resultLines = new String[]{"кит", "whale", "кот", "cat", "кто", "who"};
        assertRange("ко", 2, 4);
        assertRange("ки", 0, 2);
        assertRange("кто", 4, 6);
        assertRange("ку", 6, 6);
        // In the list of я a prefix past every word still leaves the last entry in view.
        canvas.resultLines = new String[]{"юг", "south", "яблоко", "apple", "ящик", "box"};
        assertRange("яя", 4, 6);
    }

    @Test
    public void lettersThatShareAListLoadIt() {
        MidletHost.type('4', 2);
        MidletHost.waitForWord("йога");
        assertEquals("игла", dict.canvas.resultLines[0]);
        MidletHost.press(DictionaryCanvas.KEY_BACK);
        MidletHost.type('9', 4);
        MidletHost.waitForWord("яблоко");
        assertEquals("щека", dict.canvas.resultLines[0]);
    }

    private static void assertRange(String prefix, int start, int end) {
        canvas.findMatches(prefix);
        assertEquals(prefix, start + ".." + end, canvas.scrollIndex + ".." + canvas.matchEnd);
    }
}
