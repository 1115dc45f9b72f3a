/*
 * Provides a dictionary screen for a MIDP phone. It reads Cyrillic word lists from bundled
 * resources, one per first letter. The user types a word with multi-tap number keys or an
 * on-screen keypad, the sorted list is narrowed to the entries that share the typed prefix, and a
 * chosen entry's translation is shown split into numbered meanings. Key callbacks on the UI thread
 * only record requests in fields such as pendingKey and lookupPending. The worker thread in run
 * shows the splash screens, then loops: it performs pending keys through handleAction, handles
 * lookups, calls updateInput and scrollLetters, and repaints through refreshFrame, while paint
 * draws from the same shared fields. resultLines holds alternating word and translation strings,
 * so indices step by two, scrollIndex is the even index of the first shown pair, and selectedIndex
 * counts rows from there.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts both as the screen and as the worker's Runnable. keyPressed and keyReleased run on the UI
 * thread and only record requests, run does the slow work, and paint reads the same fields without
 * locking, so a field change shows on the next refreshFrame.
 */
public class DictionaryCanvas extends BaseCanvas implements Runnable {
    int screenHeight;
    /**
     * Committed typed text. Null means no word is being entered, and updateInput then clears
     * lastLookup and loads nothing. In multi-tap mode the letter still being cycled is kept apart,
     * in charGroup and charOffset.
     */
    String inputText;
    int screenWidth;
    boolean pendingFlag;
    boolean exitRequested;
    boolean twoColumnMode;
    boolean mergeResults;
    /**
     * X of the column divider, five eighths of the width; layoutLines and drawFrame both recompute
     * it.
     */
    int splitX;
    boolean reopenPending;
    boolean highlightVisible;
    Font font;
    int rowHeight;
    int margin;
    boolean idle;
    boolean showingHelp;
    Image arrowImage;
    boolean lookupPending;
    /**
     * True until run finishes the startup images; keyPressed and keyReleased ignore keys while it
     * or notReady is set.
     */
    boolean loading;
    Image tileImage;
    Image keysImage;
    boolean keypadActive = true;
    /**
     * Pixel position of the keypad selection box; keyPressed turns it into keypadCol and keypadRow
     * by counting whole cells from keypadLeft + 3 and keypadTop + 3.
     */
    int cursorX;
    int cursorY;
    /**
     * Y at which result rows stop and the keypad image is drawn; showKeypad and hideKeypad slide
     * it between keypadTop and the screen bottom.
     */
    int visibleBottom;
    int lastBottom;
    boolean selectPressed;
    /**
     * Pixels the keypad moves per animation frame in showKeypad and hideKeypad.
     */
    int scrollStep;
    int lastKey;
    /**
     * Key stored by keyPressed for the worker to perform through handleAction. Zero means none,
     * and while it stays set the worker performs it again on each pass.
     */
    int pendingKey;
    boolean selectionActive;
    boolean inputMode;
    /**
     * False from keyPressed until the worker takes the key; keyReleased uses it to choose between
     * clearing pendingKey at once and letting the worker perform the key once first.
     */
    boolean keyHandling;
    boolean releasePending;
    int zeroIndex;
    /**
     * Highlighted row counted from scrollIndex, so the chosen word sits at scrollIndex + 2 *
     * selectedIndex.
     */
    int selectedIndex;
    int menuIndex;
    /**
     * Rows drawn by the last paint, including empty rows past the list's end; handleAction and
     * scrollLetters use it to find the bottom of the screen and of the list.
     */
    int visibleCount;
    boolean showLoading;
    /**
     * Buffer size for one letter's dictionary resource; decodeText reads at most this many bytes.
     */
    int maxBytes;
    int cellWidth;
    int cellHeight;
    boolean running;
    private String[] helpLines;
    /**
     * Exclusive end index of the pairs that match the typed prefix, set by findMatches.
     */
    int matchEnd;
    int keypadTop;
    int keypadLeft;
    boolean cursorBlink;
    /**
     * Even index into resultLines of the first pair shown. handleAction may push it below zero or
     * past the list, which scrollLetters then resolves by loading a neighbouring letter.
     */
    int scrollIndex;
    int fontSize = Font.SIZE_LARGE;
    boolean restoreListPending;
    /**
     * Menu row edges: entries 0 to 3 hold each row's top y and entries 4 to 7 the matching bottom
     * y, filled by drawMenu.
     */
    int[] rowYs;
    int charOffset;
    String query;
    String previousQuery;
    /**
     * Resource names indexed by a lower-case letter's code minus 848 minus 224, as traced in
     * resourceName.
     */
    String[] translitLatin;
    Image splashImage;
    int charGroup;
    String lastLookup;
    long lastInputTime;
    long lastActivityTime;
    Image toggleImage;
    /**
     * Count of 2 ms waits before a held key repeats; keyPressed sets it to keyWait, and the worker
     * drops it to idleDelay after the first wait.
     */
    long repeatDelay;
    long keyWait;
    long idleDelay;
    boolean firstPaint;
    String[] menuItems;
    int headerHeight;
    boolean startupPending;
    boolean needsLayout;
    boolean demoMode;
    int flagX;
    /**
     * Text drawn at the input position, for example the looked-up word while a translation is
     * shown.
     */
    String hintText;
    int blinkCountdown;
    boolean drawPending;
    /**
     * Multi-tap letters for keys 2 to 9, indexed by the digit; slots 0 and 1 stay null.
     */
    char[][] letterGroups;
    /**
     * On-screen keypad rows of 13, 12 and 11 cells. The '0' cell acts as delete, and the '1' cell
     * requests a lookup of the highlighted row.
     */
    char[][] keypadChars;
    int[] fontSizes;
    int dataSize;
    /**
     * Font size chosen for the menu by pickFontSize.
     */
    int currentFontSize;
    int splashOffset;
    /**
     * Set when the one-column frame must be redrawn. Drawing either frame sets the other's flag,
     * so each switch of column mode redraws the frame once.
     */
    boolean needsOneColumnFrame;
    boolean needsTwoColumnFrame;
    boolean needsFullRedraw;
    boolean hintVisible;
    /**
     * Current list as alternating word and translation strings; in the translation view it holds
     * the wrapped lines built by splitResults.
     */
    String[] resultLines;
    /**
     * What paint draws: either resultLines itself, or a copy with leading digits removed and
     * over-long cells cut to '..' by layoutLines.
     */
    String[] displayLines;
    /**
     * Last list built by layoutLines, reused when resultLines has the same length and the same
     * first letter.
     */
    String[] cachedDisplayLines;
    /**
     * List saved before a lookup; the next key restores it together with savedInput, savedScroll,
     * savedHint and savedSelectedRow.
     */
    String[] savedResultLines;
    String savedInput;
    int savedSelectedRow;
    int savedScroll;
    String savedHint;
    Image text1Image;
    Image text2Image;
    /**
     * True until the worker has loaded the menu images; keys are ignored and paint stops after the
     * splash while it is set.
     */
    boolean notReady;
    Thread worker;
    /**
     * Milliseconds after the last number key at which the next press starts a new letter instead
     * of cycling, and after which hintVisible turns on.
     */
    long typingDelay;
    Image flagImage;
    boolean menuMode;
    int menuTop;
    /**
     * True while a single entry's translation is shown instead of the list.
     */
    boolean translationShown;
    int keypadCol;
    int keypadRow;
    /**
     * Set while a splash waits for any key; keyPressed clears it so that run goes on.
     */
    boolean waitingSplash;
    int smallMargin;

    /**
     * Sets the start state, with the menu shown, and builds the letter tables. The screen size is
     * read once here and used as fixed for all layout. The worker thread is created but not
     * started; showScreen starts it.
     */
    public DictionaryCanvas() {
        this.maxBytes = 14000;
        this.dataSize = 2328;
        this.cellWidth = 12;
        this.cellHeight = 12;
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.margin = 3;
        this.smallMargin = 3;
        this.startupPending = true;
        this.visibleBottom = this.screenHeight;
        this.restoreListPending = false;
        this.lastActivityTime = System.currentTimeMillis();
        this.running = true;
        this.drawPending = true;
        this.selectionActive = false;
        this.inputMode = false;
        this.twoColumnMode = false;
        this.menuMode = true;
        this.scrollStep = 6;
        this.needsLayout = true;
        this.exitRequested = false;
        this.demoMode = false;
        this.repeatDelay = 5L;
        this.keyWait = 20L;
        this.idleDelay = 10L;
        this.menuIndex = 0;
        this.blinkCountdown = 3;
        this.loading = true;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize);
        this.headerHeight = 0;
        this.needsOneColumnFrame = true;
        this.needsTwoColumnFrame = true;
        this.rowYs = new int[8];
        this.menuItems = new String[]{"Словарь", "Клавиатура", "Перевод", "Выход"};
        this.needsFullRedraw = true;
        this.fontSizes = new int[]{Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
        // A negative size marks the menu font as not yet chosen, so paint calls pickFontSize on
        // the first menu paint.
        this.currentFontSize = -8;
        this.splashOffset = 5;
        this.idle = false;
        this.lastBottom = this.screenHeight;
        this.selectedIndex = 0;
        this.visibleCount = 0;
        this.firstPaint = true;
        this.translitLatin = new String[]{"a", "b", "v", "g", "d", "e", "j", "z", "i", "i", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "x", "c", "4", "w", "eua"};
        this.letterGroups = new char[10][];
        this.keypadChars = new char[3][];
        this.lastKey = 0;
        this.charGroup = 0;
        this.charOffset = 0;
        this.waitingSplash = true;
        this.hintVisible = false;
        this.typingDelay = 1000L;
        this.lookupPending = false;
        this.highlightVisible = true;
        this.translationShown = false;
        this.reopenPending = false;
        this.notReady = true;
        this.selectPressed = false;
        this.showingHelp = false;
        this.releasePending = false;
        this.keyHandling = true;
        this.pendingKey = 0;
        this.lastLookup = "";
        this.mergeResults = false;
        this.previousQuery = "";
        this.zeroIndex = 0;
        this.pendingFlag = false;
        this.query = "";
        this.showLoading = false;
        this.scrollIndex = 0;
        this.initLetterGroups();
        this.initKeypadChars();
        // One worker per canvas, with run as its body.
        this.worker = new Thread(this);
    }

    // Narrows the visible range of result pairs to the entries matching the typed prefix
    public final void findMatches(String prefix) {
        // matchEnd starts at the list end and scrollIndex at the first pair. Each prefix position
        // moves scrollIndex forward to the first candidate and pulls matchEnd back to the first
        // word that differs there, so the range only shrinks. With the words да, дом and дуб at 0,
        // 2 and 4 and the prefix до, position 0 keeps 0 to 6. Position 1 moves scrollIndex to 2,
        // and since дуб differs there, matchEnd becomes 4, leaving only дом.
        this.matchEnd = this.resultLines.length;
        this.scrollIndex = 0;
        boolean passed = false;
        // passed becomes true once a word's letter sorts after the prefix letter, and stops work
        // on later positions.
        for (int pos = 0; pos < prefix.length() && !passed; pos++) {
            // Words sit at even indices, so k steps by two.
            for (int k = this.scrollIndex; k < this.matchEnd; k += 2) {
                if (pos < this.resultLines[k].length()) {
                    if (this.resultLines[k].charAt(pos) > prefix.charAt(pos)) {
                        passed = true;
                    }
                    if (this.resultLines[k].charAt(pos) >= prefix.charAt(pos)) {
                        // At the first position, any word whose letter does not sort before the
                        // prefix letter starts the range. Later positions also need the previous
                        // letter not to sort after the prefix's, which keeps the range inside the
                        // block found so far.
                        if (pos == 0) {
                            this.scrollIndex = k;
                            break;
                        }
                        if (this.resultLines[k].charAt(pos) >= prefix.charAt(pos) & this.resultLines[k].charAt(pos - 1) <= prefix.charAt(pos - 1)) {
                            this.scrollIndex = k;
                            break;
                        }
                    }
                    // If the prefix letter sorts after the last word's letter at this position,
                    // scrollIndex is moved to the end, since no later word can match.
                    if (this.matchEnd >= 2) {
                        if (this.resultLines[this.matchEnd - 2].length() <= pos) {
                            break;
                        }
                        if (prefix.charAt(pos) > this.resultLines[this.matchEnd - 2].charAt(pos)) {
                            this.scrollIndex = this.matchEnd;
                        }
                    }
                }
            }
            // When the search ran off the end of a list whose last word begins with я, it steps
            // back one pair so that the last entry stays shown.
            if (this.resultLines[this.matchEnd - 2].charAt(0) == 'я' & this.scrollIndex == this.matchEnd) {
                this.scrollIndex = this.matchEnd - 2;
            }
            int end = this.matchEnd;
            for (int k = this.scrollIndex; k < this.matchEnd; k += 2) {
                if (pos < this.resultLines[k].length() && this.resultLines[k].charAt(pos) != prefix.charAt(pos)) {
                    end = k;
                    break;
                }
            }
            // A range that would end at its own start is not applied, so the list keeps its
            // previous end rather than becoming empty.
            if (end != this.scrollIndex) {
                this.matchEnd = end;
            }
            // Returns after the last prefix letter; an empty prefix skips the loop and leaves the
            // whole list.
            if (pos == prefix.length() - 1) {
                return;
            }
        }
    }

    /**
     * Returns the first letter of word as the key for its dictionary list, or null for null or
     * empty input. Letters whose code is at or above ъ share the list of щ, the same folding that
     * resourceName does.
     */
    private final String dictionaryKey(String word) {
        String key = null;
        if (word != null && word.length() > 0) {
            key = "" + word.charAt(0);
            if (key.charAt(0) >= 'ъ') {
                key = "щ";
            }
        }
        return key;
    }

    // Maps the first Cyrillic letter to the latin name of its dictionary resource
    private final String resourceName(String letter) {
        String name = null;
        if (letter != null && letter.length() > 0) {
            // Letters from ъ on fall back to щ, matching dictionaryKey.
            int code = letter.charAt(0);
            if (code >= 'ъ') {
                code = 'щ';
            }
            // Codes of 848 and above are moved down by 848, undoing the offset that decodeText
            // adds. A lower-case а (1072) becomes 224 and so maps to index 0 of translitLatin.
            if (code >= 848) {
                code -= 848;
            }
            // A code outside the table, such as a Latin letter, throws here and leaves name null.
            try {
                name = this.translitLatin[code - 224];
            } catch (Exception e) {
                // Ignore
            }
        }
        return name;
    }

    /**
     * Loads the list for letter and either replaces resultLines or, with append or prepend, joins
     * the new list after or before the current one. It does nothing when letter equals query.
     */
    private final void setQuery(String letter, boolean append, boolean prepend) {
        if (!this.isDifferent(this.query, letter)) {
            return;
        }
        // Only a plain replace resets the highlight; joined lists keep the row in view.
        if (!append & !prepend) {
            this.selectedIndex = 0;
        }
        this.query = letter;
        // showLoading makes the next paint show the loading text, and refreshFrame draws it before
        // the slow decode below.
        this.showLoading = true;
        this.lastActivityTime = System.currentTimeMillis();
        this.cursorBlink = true;
        this.refreshFrame();
        this.mergeResults = false;
        // mergeResults tells updateInput that the list covers two letters, so typing within
        // previousQuery's letter does not reload it.
        if (append | prepend) {
            this.mergeResults = true;
        } else {
            this.displayLines = null;
            this.cachedDisplayLines = null;
        }
        String text = this.decodeText(this.resourceName(letter), this.maxBytes);
        // Counts entries. Each carriage return followed, after any control characters, by more
        // text adds a line, and the first line adds one more. Two lines separated by CR LF give 1
        // + 1 = 2 entries and four slots.
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\r') {
                for (; i < text.length() && text.charAt(i) < ' '; i++) {
                }
                if (i < text.length()) {
                    count++;
                }
            }
        }
        count++;
        // Every slot starts with the loading text, so slots that no '=' fills still hold a string.
        String[] lines = new String[2 * count];
        for (int i = 0; i < 2 * count; i++) {
            lines[i] = "загрузка...";
        }
        int n = 0;
        int start = 0;
        // each entry is "word=translation" on its own line
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '=') {
                lines[n] = text.substring(start, i);
                n++;
                // Skips blanks and any further '=' to the start of the translation, which runs to
                // the line end. It then skips the line break and blanks so that start points at
                // the next word; a line кот=cat yields the pair кот and cat.
                for (; i < text.length() && !(text.charAt(i) > ' ' & text.charAt(i) != '='); i++) {
                }
                int valueStart = i;
                for (; i < text.length() && !(text.charAt(i) == '\r' | text.charAt(i) == '\n'); i++) {
                }
                lines[n] = text.substring(valueStart, i);
                n++;
                for (; i < text.length() && text.charAt(i) <= ' '; i++) {
                }
                start = i;
            }
        }
        // Append puts the new letter's pairs after the current ones and prepend puts them before;
        // scrollLetters joins a neighbouring letter this way.
        if (!prepend & !append) {
            this.resultLines = lines;
        } else {
            if (append) {
                String[] old = this.resultLines;
                this.resultLines = new String[old.length + lines.length];
                System.arraycopy(old, 0, this.resultLines, 0, old.length);
                System.arraycopy(lines, 0, this.resultLines, old.length, lines.length);
            }
            if (prepend) {
                String[] old = this.resultLines;
                this.resultLines = new String[old.length + lines.length];
                System.arraycopy(lines, 0, this.resultLines, 0, lines.length);
                System.arraycopy(old, 0, this.resultLines, lines.length, old.length);
            }
        }
    }

    /**
     * Builds displayLines from resultLines. In one-column mode it is the same array. In two-column
     * mode leading digits are dropped, and words wider than the left column or translations wider
     * than the right one are cut and end in '..'.
     */
    private final void layoutLines() {
        String ellipsis = "..";
        // For a width of 176, splitX = 5 * 22 = 110. The right column then gets 176 - 110 - 6 - 1
        // = 59 pixels and the left one 110 - 3 - 1 = 106, and each limit is that width less the
        // width of '..'.
        this.splitX = 5 * (this.screenWidth >> 3);
        int rightWidth = this.screenWidth - this.splitX - 2 * this.smallMargin - 1;
        int rightLimit = rightWidth - this.font.stringWidth(ellipsis);
        int leftWidth = this.splitX - this.smallMargin - 1;
        int leftLimit = leftWidth - this.font.stringWidth(ellipsis);
        this.displayLines = this.resultLines;
        // Character counts based on the width of 'w' serve as a first guess for the cut point and
        // let short strings be skipped cheaply.
        int leftChars = leftLimit / this.font.charWidth('w');
        int rightChars = rightLimit / this.font.charWidth('w');
        if (!this.twoColumnMode | this.resultLines == null) {
            return;
        }
        // Keeps the highlight on an existing pair: with 10 strings and scrollIndex 4 there are 3
        // pairs left, so selectedIndex is capped at 2.
        if (this.selectedIndex > (this.resultLines.length - this.scrollIndex >> 1) - 1) {
            this.selectedIndex = (this.resultLines.length - this.scrollIndex >> 1) - 1;
        }
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }
        // Reuses the previous result when the list has the same length and first letter; when
        // cachedDisplayLines is null the access throws and the list is rebuilt.
        try {
            if (!this.translationShown && this.cachedDisplayLines.length == this.resultLines.length && this.resultLines[0].charAt(0) == this.cachedDisplayLines[0].charAt(0)) {
                this.displayLines = this.cachedDisplayLines;
                return;
            }
        } catch (Exception e) {
            // Ignore
        }
        this.displayLines = new String[this.resultLines.length];
        int i = 0;
        while (i < this.resultLines.length) {
            this.displayLines[i] = this.resultLines[i];
            // Removes one leading digit from each string.
            if (this.displayLines[i].length() > 0 && (this.displayLines[i].charAt(0) <= '9' & this.displayLines[i].charAt(0) >= '0')) {
                this.displayLines[i] = this.displayLines[i].substring(1, this.displayLines[i].length());
            }
            i++;
        }
        // The translation view is already wrapped by splitResults and is left uncut.
        if (this.translationShown) {
            return;
        }
        i = 0;
        while (i < this.displayLines.length) {
            if (i < this.displayLines.length) {
                // Words sit at even indices. Starting from the guess, cutIdx grows until the
                // prefix no longer fits leftLimit, or until substringWidth throws at the string
                // end. Keeping cutIdx - 2 characters plus '..' then fits the column.
                if (this.displayLines[i].length() >= leftChars && this.font.stringWidth(this.displayLines[i]) >= leftWidth) {
                    int cutIdx = 1;
                    if (leftChars < this.displayLines[i].length()) {
                        cutIdx = leftChars;
                    }
                    try {
                        while (this.font.substringWidth(this.displayLines[i], 0, cutIdx) <= leftLimit) {
                            cutIdx++;
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                    this.displayLines[i] = this.displayLines[i].substring(0, cutIdx - 2) + ellipsis;
                }
            }
            i += 2;
        }
        i = 0;
        // The same cut for translations at odd indices, against the right column's limits.
        while (i < this.displayLines.length) {
            if (i < this.displayLines.length) {
                if (this.displayLines[i + 1].length() >= rightChars && this.font.stringWidth(this.displayLines[i + 1]) >= rightWidth) {
                    int cutIdx2 = 1;
                    if (rightChars < this.displayLines[i + 1].length()) {
                        cutIdx2 = rightChars;
                    }
                    try {
                        while (this.font.substringWidth(this.displayLines[i + 1], 0, cutIdx2) <= rightLimit) {
                            cutIdx2++;
                        }
                    } catch (Exception e2) {
                        // Ignore
                    }
                    this.displayLines[i + 1] = this.displayLines[i + 1].substring(0, cutIdx2 - 2) + ellipsis;
                }
            }
            i += 2;
        }
        // Stored for reuse by the next call.
        this.cachedDisplayLines = this.displayLines;
    }

    public final void showScreen() {
        Display.getDisplay(dict.instance).setCurrent(this);
        // startApp after a pause goes on with the worker that the first call started.
        if (!this.worker.isAlive()) {
            this.worker.start();
        }
    }

    /**
     * Reads up to 512 bytes of the help resource through decodeText and wraps them for the help
     * box.
     */
    private final void loadHelp() {
        this.helpLines = this.wrapText(this.decodeText("HELP", 512), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize));
    }

    /**
     * Slides the keypad off the bottom edge, one scrollStep per frame when animate is set, and
     * leaves the list using the full height.
     */
    private final void hideKeypad(boolean animate) {
        // Loads the keypad image on first use and centres it above the bottom margin.
        if (this.keysImage == null) {
            try {
                this.keysImage = Image.createImage("/keys.png");
            } catch (Exception e) {
                // Ignore
            }
            this.keypadTop = this.screenHeight - this.margin - this.keysImage.getHeight();
            this.keypadLeft = this.screenWidth - this.keysImage.getWidth() >> 1;
        }
        // Starting at keypadTop, the bottom edge moves down. From the second step on, the cursor
        // moves by the same amount, so the red box travels with the keypad.
        this.visibleBottom = this.keypadTop;
        while (this.visibleBottom < this.screenHeight - this.margin - 1) {
            if (this.visibleBottom != this.keypadTop) {
                this.cursorY += this.scrollStep;
            }
            this.needsTwoColumnFrame = true;
            if (animate) {
                this.refreshFrame();
            }
            this.visibleBottom += this.scrollStep;
        }
        // Afterwards the cursor sits below the screen, so no box shows, and both frames are marked
        // for redraw.
        this.visibleBottom = this.screenHeight;
        this.cursorY = this.visibleBottom + 3;
        this.needsTwoColumnFrame = true;
        this.needsOneColumnFrame = true;
    }

    public void hideNotify() {
        super.hideNotify();
    }

    /**
     * Rows get shorter toward the bottom, and the right-move limits in handleAction follow the
     * same shape.
     */
    private final void initKeypadChars() {
        this.keypadChars[0] = new char[]{'й', 'ц', 'у', 'к', 'е', 'н', 'г', 'ш', 'щ', 'з', 'х', 'ъ', '0'};
        this.keypadChars[1] = new char[]{'ф', 'ы', 'в', 'а', 'п', 'р', 'о', 'л', 'д', 'ж', 'э', '1'};
        this.keypadChars[2] = new char[]{'я', 'ч', 'с', 'м', 'и', 'т', 'ь', 'б', 'ю', '-', ' '};
    }

    /**
     * The index is the number key, and each key cycles through four letters in alphabetical order.
     * Slots 0 and 1 stay null, and the Back search in keyPressed skips them.
     */
    private final void initLetterGroups() {
        this.letterGroups[2] = new char[]{'а', 'б', 'в', 'г'};
        this.letterGroups[3] = new char[]{'д', 'е', 'ж', 'з'};
        this.letterGroups[4] = new char[]{'и', 'й', 'к', 'л'};
        this.letterGroups[5] = new char[]{'м', 'н', 'о', 'п'};
        this.letterGroups[6] = new char[]{'р', 'с', 'т', 'у'};
        this.letterGroups[7] = new char[]{'ф', 'х', 'ц', 'ч'};
        this.letterGroups[8] = new char[]{'ш', 'щ', 'ъ', 'ы'};
        this.letterGroups[9] = new char[]{'ь', 'э', 'ю', 'я'};
    }

    /**
     * Runs on the UI thread and only changes state: it maps keys, updates the typed text and
     * flags, and leaves the key in pendingKey for the worker's handleAction.
     */
    protected final void keyPressed(int keyCode) {
        // Any key closes help and returns to the menu.
        if (this.showingHelp) {
            this.menuMode = true;
            this.showingHelp = false;
            this.needsFullRedraw = true;
            this.helpLines = null;
            return;
        }
        // Any key ends a splash wait in run.
        if (this.waitingSplash) {
            this.waitingSplash = false;
            return;
        }
        if (this.notReady | this.loading) {
            return;
        }
        // selectPressed remembers a real Fire before the soft key and number 5 are mapped to it;
        // below, it decides whether Fire types a keypad cell or looks up a row.
        this.selectPressed = false;
        if (keyCode == BaseCanvas.KEY_FIRE) {
            this.selectPressed = true;
        }
        if (keyCode == BaseCanvas.KEY_SOFT) {
            keyCode = BaseCanvas.KEY_FIRE;
        }
        this.blinkCountdown = 3;
        // In keypad and menu mode the number keys act as a joystick: 2, 4, 6, 8 move, 5 selects,
        // and 1, 3, 7, 9 are ignored.
        if (this.inputMode | this.menuMode) {
            switch (keyCode) {
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM9:
                    return;
                case Canvas.KEY_NUM2:
                    keyCode = BaseCanvas.KEY_UP;
                    break;
                case Canvas.KEY_NUM4:
                    keyCode = BaseCanvas.KEY_LEFT;
                    break;
                case Canvas.KEY_NUM5:
                    keyCode = BaseCanvas.KEY_FIRE;
                    break;
                case Canvas.KEY_NUM6:
                    keyCode = BaseCanvas.KEY_RIGHT;
                    break;
                case Canvas.KEY_NUM8:
                    keyCode = BaseCanvas.KEY_DOWN;
                    break;
                default:
                    break;
            }
        }
        // Any key leaves the translation view and shows the stored list lines again.
        if (this.translationShown) {
            this.highlightVisible = true;
            this.firstPaint = true;
            this.translationShown = false;
            this.needsTwoColumnFrame = true;
            this.displayLines = this.resultLines;
        }
        // The first key after a lookup only restores the saved list, scroll and highlight, then
        // clears the typed text; it does nothing else.
        if (this.restoreListPending) {
            this.restoreListPending = false;
            this.inputText = this.savedInput;
            this.scrollIndex = this.savedScroll;
            this.hintText = this.savedHint;
            this.resultLines = this.savedResultLines;
            this.layoutLines();
            this.selectedIndex = this.savedSelectedRow;
            this.inputText = null;
            this.charOffset = 0;
            this.hintText = "";
            return;
        }
        long now = System.currentTimeMillis();
        long timeSinceLastInput = now - this.lastInputTime;
        // KEY_NUM0 to KEY_NUM9 are consecutive codes, so charIdx is the digit pressed.
        int charIdx = keyCode - Canvas.KEY_NUM0;
        // Multi-tap: the first press starts empty text. Pressing another digit, or the same digit
        // after typingDelay, commits the letter being cycled and starts again at offset 0; the
        // same digit within the delay moves to the next letter, wrapping after four. Pressing 2, 2
        // and 3 quickly commits б and shows бд.
        if ((charIdx >= 2 & charIdx <= 9) && !this.inputMode) {
            if (this.inputText == null) {
                this.inputText = "";
                this.hintText = null;
            } else {
                boolean differentGroup = charIdx != this.charGroup | timeSinceLastInput > this.typingDelay;
                if (differentGroup) {
                    this.inputText += this.letterGroups[this.charGroup][this.charOffset];
                    this.charOffset = 0;
                } else {
                    this.charOffset++;
                    if (this.charOffset >= this.letterGroups[charIdx].length) {
                        this.charOffset = 0;
                    }
                }
            }
            this.hintVisible = false;
            this.lastActivityTime = now;
            this.cursorBlink = true;
            this.charGroup = charIdx;
        }
        if (keyCode == BaseCanvas.KEY_FIRE & !this.menuMode) {
            // A real Fire in keypad mode turns keypad mode off and sets reopenPending. The branch
            // below then runs in this same call, turns keypad mode back on and requests a lookup,
            // so a real Fire selects the row instead of typing a cell.
            if ((this.selectPressed & this.keypadActive) & this.inputMode) {
                this.inputMode = false;
                this.reopenPending = true;
            }
            if (this.inputMode) {
                this.keypadCol = 0;
                // Counts whole cells from the keypad's inner edge: a cursor 24 pixels right of
                // keypadLeft + 3 gives column 2.
                int col = this.cursorX - (this.keypadLeft + 3);
                while (col > 0) {
                    col -= this.cellWidth;
                    this.keypadCol++;
                }
                this.keypadRow = 0;
                int row = this.cursorY - (this.keypadTop + 3);
                while (row > 0) {
                    row -= this.cellHeight;
                    this.keypadRow++;
                }
                if (this.inputText == null) {
                    this.inputText = "";
                    this.hintText = null;
                }
                // The '0' cell turns into Back for the code below. The '1' cell re-enters as Fire,
                // which requests a lookup and leaves keypad mode on.
                if (this.keypadChars[this.keypadRow][this.keypadCol] == '0') {
                    keyCode = BaseCanvas.KEY_BACK;
                } else if (this.keypadChars[this.keypadRow][this.keypadCol] == '1') {
                    this.inputMode = false;
                    this.reopenPending = true;
                    this.keyPressed(BaseCanvas.KEY_FIRE);
                } else {
                    // A space or hyphen is only added after at least one other character.
                    boolean validChar = (this.keypadChars[this.keypadRow][this.keypadCol] != ' ' & this.keypadChars[this.keypadRow][this.keypadCol] != '-') | this.inputText.length() != 0;
                    if (validChar) {
                        this.inputText += this.keypadChars[this.keypadRow][this.keypadCol];
                    }
                }
            } else {
                if (this.reopenPending) {
                    this.inputMode = true;
                    this.reopenPending = false;
                }
                this.lookupPending = true;
                this.highlightVisible = false;
            }
        }
        // Menu rows: 0 opens the list, 1 toggles the keypad without animation, 2 toggles the
        // two-column view and 3 asks run to exit.
        if (keyCode == BaseCanvas.KEY_FIRE & this.menuMode) {
            if (this.menuIndex == 0) {
                this.menuMode = false;
                this.needsOneColumnFrame = true;
                this.needsTwoColumnFrame = true;
                this.inputText = null;
                this.needsLayout = true;
            }
            if (this.menuIndex == 3) {
                this.exitRequested = true;
            }
            if (this.menuIndex == 1) {
                if (this.inputMode) {
                    this.inputMode = false;
                    this.hideKeypad(false);
                } else {
                    this.inputMode = true;
                    this.showKeypad(false);
                }
            }
            if (this.menuIndex == 2) {
                if (this.twoColumnMode) {
                    this.twoColumnMode = false;
                } else {
                    this.twoColumnMode = true;
                }
            }
        }
        // Back deletes the last committed letter and, by finding it in letterGroups, makes it the
        // cycling letter again, so multi-tap shows one letter less. With the text ко and т
        // cycling, кот is shown; after Back, ко is shown.
        if (keyCode == BaseCanvas.KEY_BACK) {
            if (this.translationShown) {
                return;
            }
            if (this.inputText != null) {
                if (this.inputText.length() > 0) {
                    char ch = this.inputText.charAt(this.inputText.length() - 1);
                    int gi;
                    int ci = 0;
                    search:
                    for (gi = 0; gi < this.letterGroups.length; gi++) {
                        if (this.letterGroups[gi] != null) {
                            for (ci = 0; ci < this.letterGroups[gi].length; ci++) {
                                if (this.letterGroups[gi][ci] == ch) {
                                    break search;
                                }
                            }
                        }
                    }
                    this.charGroup = gi;
                    this.charOffset = ci;
                    this.inputText = this.inputText.substring(0, this.inputText.length() - 1);
                } else {
                    this.inputText = null;
                    this.charOffset = 0;
                    // With nothing left to delete, Back becomes '#' and toggles the menu,
                    // except during the startup step and in the menu itself.
                    if ((this.inputMode & !this.startupPending) & !this.menuMode) {
                        keyCode = Canvas.KEY_POUND;
                    }
                }
            } else if (!this.startupPending & !this.menuMode) {
                keyCode = Canvas.KEY_POUND;
            }
        }
        // '#' toggles the menu; leaving the menu sets needsLayout so that run seeds a first list.
        if (keyCode == Canvas.KEY_POUND) {
            if (this.menuMode) {
                this.menuMode = false;
                this.needsOneColumnFrame = true;
                this.needsTwoColumnFrame = true;
                this.inputText = null;
                this.needsLayout = true;
            } else {
                this.menuMode = true;
            }
            this.needsFullRedraw = true;
        }
        // Hands the key to the worker. keyHandling false shows the key has not been taken yet, and
        // repeatDelay = keyWait gives the first repeat a longer wait than later ones.
        this.lastKey = keyCode;
        this.lastInputTime = now;
        this.keyHandling = false;
        this.pendingKey = keyCode;
        this.repeatDelay = this.keyWait;
    }

    /**
     * Performs a stored key on the worker thread. '0' toggles the two-column view and '*'
     * toggles the keypad; both clear pendingKey so they do not repeat.
     */
    private final void handleAction(int action) {
        // In the menu, Back stays Back in keyPressed and opens help here.
        if (action == BaseCanvas.KEY_BACK & this.menuMode) {
            this.loadHelp();
            this.showingHelp = true;
            return;
        }
        // The list is laid out again at once for the new column mode.
        if (action == Canvas.KEY_NUM0) {
            if (this.twoColumnMode) {
                this.twoColumnMode = false;
            } else {
                this.twoColumnMode = true;
            }
            this.needsOneColumnFrame = true;
            this.needsTwoColumnFrame = true;
            this.layoutLines();
            this.pendingKey = 0;
        }
        // Turning the keypad on only sets drawPending; run slides the keypad in on its next pass.
        if (action == Canvas.KEY_STAR) {
            this.inputText = null;
            if (this.inputMode) {
                this.inputMode = false;
                this.hideKeypad(true);
            } else {
                this.inputMode = true;
                this.drawPending = true;
                this.selectionActive = false;
            }
            this.pendingKey = 0;
        }
        // In the list, the highlight moves down until the last drawn row, then the list scrolls by
        // one pair, and scrollLetters handles scrolling past the end. On the keypad, the cursor
        // moves down a row, and from the bottom row it jumps two rows up, so the three rows wrap.
        if (action == BaseCanvas.KEY_DOWN) {
            if (this.menuMode) {
                if (this.menuIndex < 3) {
                    this.menuIndex++;
                } else {
                    this.menuIndex = 0;
                }
            } else {
                if (!this.inputMode) {
                    if (this.selectedIndex < this.visibleCount - 1) {
                        this.selectedIndex++;
                    } else {
                        this.scrollIndex += 2;
                    }
                }
                if (this.inputMode) {
                    if (this.cursorY < this.screenHeight - this.margin - this.cellHeight - 2) {
                        this.cursorY += this.cellHeight;
                    } else {
                        this.cursorY -= 2 * this.cellHeight;
                    }
                }
            }
        }
        // Mirror of Down; at the top row scrollIndex may become negative, which scrollLetters
        // turns into loading the previous letter.
        if (action == BaseCanvas.KEY_UP) {
            if (this.menuMode) {
                if (this.menuIndex > 0) {
                    this.menuIndex--;
                } else {
                    this.menuIndex = 3;
                }
            } else {
                if (!this.inputMode) {
                    if (this.selectedIndex > 0) {
                        this.selectedIndex--;
                    } else {
                        this.scrollIndex -= 2;
                    }
                }
                if (this.inputMode) {
                    if (this.cursorY > this.keypadTop + this.cellHeight) {
                        this.cursorY -= this.cellHeight;
                    } else {
                        this.cursorY += 2 * this.cellHeight;
                    }
                }
            }
        }
        // From the first column the cursor wraps to column 12.
        if (action == BaseCanvas.KEY_LEFT && this.inputMode) {
            if (this.cursorX > this.keypadLeft + this.cellWidth) {
                this.cursorX -= this.cellWidth;
            } else {
                this.cursorX = this.keypadLeft + 3 + 12 * this.cellWidth;
            }
        }
        // Each lower row stops one cell earlier before wrapping to the first column, following the
        // shorter keypadChars rows.
        if (action == BaseCanvas.KEY_RIGHT && this.inputMode) {
            if (this.cursorY == this.keypadTop + 3) {
                if (this.cursorX < this.screenWidth - this.keypadLeft - this.cellWidth - 3 - 2 - 1) {
                    this.cursorX += this.cellWidth;
                } else {
                    this.cursorX = this.keypadLeft + 3;
                }
            }
            if (this.cursorY == this.keypadTop + 3 + this.cellHeight) {
                if (this.cursorX < this.screenWidth - this.keypadLeft - 2 * this.cellWidth - 3 - 2 - 1) {
                    this.cursorX += this.cellWidth;
                } else {
                    this.cursorX = this.keypadLeft + 3;
                }
            }
            if (this.cursorY == this.keypadTop + 3 + 2 * this.cellHeight) {
                if (this.cursorX < this.screenWidth - this.keypadLeft - 3 * this.cellWidth - 2 - 3 - 1) {
                    this.cursorX += this.cellWidth;
                } else {
                    this.cursorX = this.keypadLeft + 3;
                }
            }
        }
    }

    /**
     * If the worker has already taken the key, clearing pendingKey stops repeats at once. If not,
     * releasePending lets the worker perform a quick press once before clearing it.
     */
    protected final void keyReleased(int keyCode) {
        if (this.notReady | this.loading) {
            return;
        }
        this.lastKey = 0;
        if (this.keyHandling) {
            this.pendingKey = 0;
        } else {
            this.releasePending = true;
        }
    }

    /**
     * Reads up to size bytes of the resource /name.png into a new buffer. A missing resource or a
     * failed read returns the buffer zero-filled or partly filled, and a shorter file leaves the
     * tail zero.
     */
    public final byte[] readResource(String name, int size) {
        byte[] buf = new byte[size];

        try {
            InputStream is = this.getClass().getResourceAsStream("/" + name + ".png");
            if (is == null) {
                return buf;
            }
            DataInputStream dis = new DataInputStream(is);
            int total = 0;
            int bytesRead;
            // read may return fewer bytes than asked, so it loops until the buffer is full or read
            // returns -1.
            do {
                bytesRead = dis.read(buf, total, buf.length - total);
                total += bytesRead;
            } while (bytesRead != -1 && total < buf.length);

            dis.close();
            return buf;
        } catch (Exception e) {
            // Ignore
        }

        return buf;
    }

    /**
     * XORs each byte with a counter that starts at the low byte of key and rises by one per byte,
     * wrapping within a byte: with key 50, the first byte is XORed with 50 and the next with 51.
     */
    protected final byte[] readXorResource(String name, int size, int key) {
        byte[] data = this.readResource(name, size);
        int k = (byte) key;
        for (int i = 0; i < size; ++i) {
            data[i] ^= (byte) k++;
        }
        return data;
    }

    /**
     * Reads in the same way as readResource: up to size bytes of /name.png, zero-filled where
     * nothing was read.
     */
    public final byte[] readResourceBytes(String name, int size) {
        byte[] buf = new byte[size];

        try {
            InputStream is = this.getClass().getResourceAsStream("/" + name + ".png");
            if (is == null) {
                return buf;
            }
            DataInputStream dis = new DataInputStream(is);
            int total = 0;
            int bytesRead;
            do {
                bytesRead = dis.read(buf, total, buf.length - total);
                total += bytesRead;
            } while (bytesRead != -1 && total < buf.length);

            dis.close();
            return buf;
        } catch (Exception e) {
            // Ignore
        }

        return buf;
    }

    // Decodes a zero-terminated single-byte Cyrillic text that follows a two-byte header
    public final String decodeText(String name, int maxLen) {
        String result = "";
        byte[] raw = this.readResource(name, maxLen);

        int pos = 0;
        // Finds the first zero byte after the two-byte header. Its index becomes the decoding
        // limit, and the text length is that index less two; without a zero, the whole buffer
        // after the header is used.
        int endPos = raw.length - 2;
        for (int i = 2; i < raw.length; ++i) {
            if (raw[i] == 0) {
                endPos = i - 2;
                maxLen = i;
                break;
            }
        }

        // chars first takes the raw bytes widened unchanged; the loop below replaces the ones it
        // maps.
        char[] chars = new char[endPos];
        for (int i = 0; i < endPos; ++i) {
            chars[i] = (char) raw[i + 2];
        }

        // Bytes are read unsigned. Bytes 192 to 255 become 1040 to 1103 by adding 848, and ASCII
        // capitals 65 to 90 become lower case by adding 32, so K (75) turns into k (107).
        while (pos < maxLen) {
            int code = raw[pos];
            if (code < 0) {
                code = 256 + code;
            }

            if (code == 0) {
                break;
            }

            if (code >= 192 & code <= 255) {
                code += 848;
                chars[pos - 2] = (char) code;
            }

            if (code >= 65 & code <= 90) {
                code += 32;
                chars[pos - 2] = (char) code;
            }

            // Only position 0 checks the header, and then decoding jumps to 2. If the header does
            // not match, decoding stops and chars keeps the widened bytes unmapped.
            if (pos != 0) {
                ++pos;
                continue;
            }
            // the header must be '_' followed by '^' or '&'
            if (code != 95) {
                break;
            }
            if (raw[1] == 94) {
                pos = 2;
                continue;
            }
            if (raw[1] != 38) {
                break;
            }
            pos = 2;
        }

        try {
            result = new String(chars);
        } catch (Exception e) {
            // Ignore
        }

        return result;
    }

    /**
     * Draws the fixed menu background: a white screen, the flag image centred at the top, side
     * lines and four bevelled row boxes. It returns early unless needsFullRedraw is set, so the
     * background is drawn once per menu entry or showNotify, while paint draws the row contents
     * every time.
     */
    private final void drawMenu(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        try {
            if (!this.needsFullRedraw) {
                return;
            }
            this.needsFullRedraw = false;

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);

            if (this.tileImage == null) {
                this.tileImage = Image.createImage("/rmk.png");
            }
            if (this.flagImage == null) {
                this.flagImage = Image.createImage("/flag.png");
            }
            if (this.toggleImage == null) {
                this.toggleImage = Image.createImage("/on_off.png");
            }

            // flagX centres the flag; the side lines run down from its lower edge at matching x on
            // each side.
            this.flagX = this.screenWidth - this.flagImage.getWidth() >> 1;
            g.drawImage(this.flagImage, this.flagX, 0, Graphics.TOP | Graphics.LEFT);

            g.setColor(0);
            g.drawLine(this.flagX, this.flagImage.getHeight(), this.flagX, this.screenHeight);
            g.drawLine(this.screenWidth - this.flagX - 1, this.flagImage.getHeight(), this.screenWidth - this.flagX - 1, this.screenHeight);
            g.drawLine(this.flagX, this.screenHeight - 1, this.screenWidth - this.flagX, this.screenHeight - 1);

            g.setColor(0xFFFFFF);
            // Each of the four rows gets a quarter of the height under the flag. A 208-pixel
            // screen and an 80-pixel flag give rowHeight (208 - 80 + 1) >> 2 = 32 and menuTop 81,
            // and row 0 spans y 81 to 109 once the margin and line are taken off.
            this.rowHeight = this.screenHeight - this.flagImage.getHeight() + 1 >> 2;
            this.menuTop = this.flagImage.getHeight() + 1;
            int left = this.flagX + 2;

            for (int i = 0; i < this.rowYs.length >> 1; ++i) {
                this.rowYs[i] = this.menuTop + i * this.rowHeight;
                this.rowYs[i + (this.rowYs.length >> 1)] = this.menuTop + (i + 1) * this.rowHeight - this.margin - 1;
            }

            // draw horizontal lines
            for (int i = 0; i < this.rowYs.length; ++i) {
                // Each edge is three lines in dark, middle and light grey, giving a bevel.
                g.setClip(left, this.rowYs[i], this.screenWidth - left - 1, 3);
                g.setColor(34, 34, 34);
                g.drawLine(left, this.rowYs[i], this.screenWidth - left - 1, this.rowYs[i]);
                g.setColor(153, 153, 153);
                g.drawLine(left, this.rowYs[i] + 1, this.screenWidth - left - 1, this.rowYs[i] + 1);
                g.setColor(221, 221, 221);
                g.drawLine(left, this.rowYs[i] + 2, this.screenWidth - left - 1, this.rowYs[i] + 2);
            }

            // draw vertical lines
            g.setColor(0);
            int[] sides = new int[]{left, this.screenWidth - left - this.smallMargin};
            for (int s = 0; s < 2; ++s) {
                for (int i = 0; i < this.rowYs.length >> 1; ++i) {
                    g.setClip(sides[s], this.rowYs[i], 3, this.rowYs[i + 4]);
                    g.setColor(34, 34, 34);
                    g.drawLine(sides[s], this.rowYs[i], sides[s], this.rowYs[i + 4]);
                    g.setColor(153, 153, 153);
                    g.drawLine(sides[s] + 1, this.rowYs[i], sides[s] + 1, this.rowYs[i + 4]);
                    g.setColor(221, 221, 221);
                    g.drawLine(sides[s] + 2, this.rowYs[i], sides[s] + 2, this.rowYs[i + 4]);
                }
            }

            // draw corners
            g.setColor(0);
            // The tile image is drawn shifted by 0 or 6 pixels under a 3 by 3 clip, so a different
            // part of it shows at each corner.
            for (int i = 0; i < 4; ++i) {
                g.setClip(left, this.rowYs[i], 3, 3);
                g.drawImage(this.tileImage, left, this.rowYs[i], Graphics.TOP | Graphics.LEFT);
                g.setClip(this.screenWidth - left - this.smallMargin, this.rowYs[i], 3, 3);
                g.drawImage(this.tileImage, this.screenWidth - left - 6, this.rowYs[i], Graphics.TOP | Graphics.LEFT);
                g.setClip(left, this.rowYs[i + 4], 3, 3);
                g.drawImage(this.tileImage, left, this.rowYs[i + 4] - 6, Graphics.TOP | Graphics.LEFT);
                g.setClip(this.screenWidth - left - this.smallMargin, this.rowYs[i + 4], 3, 3);
                g.drawImage(this.tileImage, this.screenWidth - left - 6, this.rowYs[i + 4] - 6, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Draws in order of priority. Help covers everything; otherwise it draws the loading overlay
     * and the splash, and once ready, either the menu or the list screen with header, rows, an
     * optional second column and the keypad.
     */
    public void paint(Graphics g) {
        try {
            if (this.showingHelp) {
                this.drawHelpScreen(g);
                return;
            }

            // The loading overlay redraws the frame and, in keypad mode, clears both columns and
            // redraws the keypad before writing the loading text. showLoading is cleared only at
            // the end of this path, so the text lasts for one paint.
            if (this.showLoading) {
                this.drawFrame(g);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setFont(this.font);
                g.setColor(0xFFFFFF);
                if (this.inputMode) {
                    int h1 = this.screenHeight - this.headerHeight - 2 * this.margin - this.keysImage.getHeight();
                    g.fillRect(this.smallMargin, this.headerHeight + this.margin, this.splitX - this.smallMargin, h1);
                    g.fillRect(this.splitX + this.smallMargin, this.headerHeight + this.margin, this.screenWidth - this.splitX - 2 * this.smallMargin, h1);
                    g.drawImage(this.keysImage, this.keypadLeft, this.keypadTop, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0);
                g.drawString("загрузка...", this.smallMargin + 1, this.headerHeight + 4, Graphics.TOP | Graphics.LEFT);
            }

            // A splash covers everything on a black screen; splashOffset shifts it right.
            if (this.splashImage != null) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.splashImage, (this.screenWidth >> 1) + this.splashOffset, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }

            // Until run has loaded the menu images, nothing else is drawn.
            if (this.notReady) {
                return;
            }

            int menuInnerLeft = this.flagX + 2;
            if (this.menuMode) {
                this.drawMenu(g);
                int toggleArea = this.screenWidth - this.toggleImage.getWidth() - menuInnerLeft - 7;
                // The menu font is chosen on the first menu paint and kept in currentFontSize.
                if (this.currentFontSize < 0) {
                    this.pickFontSize();
                }
                this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.currentFontSize);
                g.setFont(this.font);
                g.setColor(0);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);

                for (int i = 0; i < this.menuItems.length; ++i) {
                    if (i == this.menuIndex) {
                        g.setColor(100, 100, 255);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    g.fillRect(menuInnerLeft + this.smallMargin, this.menuTop + i * this.rowHeight + this.smallMargin, this.screenWidth - 2 * menuInnerLeft - 2 * this.smallMargin, this.rowHeight - 2 * this.margin - 1);
                    g.setColor(0);
                    // Text is centred in the row's inner height: rowHeight 32, margin 3 and a
                    // 16-pixel font give an offset of (32 - 6 - 1 - 16) >> 1 = 4.
                    g.drawString(this.menuItems[i], menuInnerLeft + this.smallMargin + 1, this.rowYs[i] + this.margin + (this.rowHeight - 2 * this.margin - 1 - this.font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                }

                // toggleImage holds three equal horizontal bands. The clip shows one band's
                // height, and raising the image by one or two band heights shows the second or
                // third band.
                int toggleVertOffsetBase = this.rowHeight - 2 * this.margin - 1 - this.toggleImage.getHeight() / 3 >> 1;

                g.setClip(toggleArea, this.menuTop + this.rowHeight + this.margin + toggleVertOffsetBase, this.toggleImage.getWidth(), this.toggleImage.getHeight() / 3);
                // Row 1 shows the keypad state and row 2 the column state; row 3 always shows the
                // third band.
                if (this.inputMode) {
                    g.drawImage(this.toggleImage, toggleArea, this.menuTop + this.rowHeight + this.margin + toggleVertOffsetBase - this.toggleImage.getHeight() / 3, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.toggleImage, toggleArea, this.menuTop + this.rowHeight + this.margin + toggleVertOffsetBase, Graphics.TOP | Graphics.LEFT);
                }

                g.setClip(toggleArea, this.menuTop + 2 * this.rowHeight + this.margin + toggleVertOffsetBase, this.toggleImage.getWidth(), this.toggleImage.getHeight() / 3);
                if (this.twoColumnMode) {
                    g.drawImage(this.toggleImage, toggleArea, this.menuTop + 2 * this.rowHeight + this.margin + toggleVertOffsetBase - this.toggleImage.getHeight() / 3, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.toggleImage, toggleArea, this.menuTop + 2 * this.rowHeight + this.margin + toggleVertOffsetBase, Graphics.TOP | Graphics.LEFT);
                }

                g.setClip(toggleArea, this.menuTop + 3 * this.rowHeight + this.margin + toggleVertOffsetBase, this.toggleImage.getWidth(), this.toggleImage.getHeight() / 3);
                g.drawImage(this.toggleImage, toggleArea, this.menuTop + 3 * this.rowHeight + this.margin + toggleVertOffsetBase - 2 * (this.toggleImage.getHeight() / 3), Graphics.TOP | Graphics.LEFT);

                // The list font comes back after the menu font was used.
                this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize);
                g.setFont(this.font);

                // Title images are clipped to the flag area and appear once run has loaded them.
                if (this.flagImage != null) {
                    g.setClip(this.flagX, 0, this.flagImage.getWidth(), this.flagImage.getHeight());
                    if (this.text2Image != null) {
                        g.drawImage(this.text2Image, this.flagX + this.flagImage.getWidth() - this.text2Image.getWidth(), this.flagImage.getHeight() - this.text2Image.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                    if (this.text1Image != null) {
                        g.drawImage(this.text1Image, this.flagX, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                return;
            }

            if (!this.showLoading) {
                // A frame is only redrawn when the column mode has changed since it was last
                // drawn.
                if (!this.twoColumnMode & this.needsOneColumnFrame) {
                    this.drawFrame(g);
                    this.needsTwoColumnFrame = true;
                    this.needsOneColumnFrame = false;
                }
                if (this.twoColumnMode & this.needsTwoColumnFrame) {
                    this.drawFrame(g);
                    this.needsOneColumnFrame = true;
                    this.needsTwoColumnFrame = false;
                }
                if (!this.twoColumnMode) {
                    g.setClip(this.smallMargin, this.margin, this.screenWidth - 2 * this.smallMargin, this.screenHeight - 2 * this.margin);
                }
                if (this.twoColumnMode) {
                    g.setClip(this.smallMargin, this.margin, this.splitX - this.smallMargin, this.screenHeight - 2 * this.margin);
                }
                g.setFont(this.font);
                // Clears the header and the body below the header line, within the clip just set.
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.screenWidth, this.headerHeight);
                g.fillRect(0, this.headerHeight + 3, this.screenWidth, this.screenHeight - this.headerHeight - 3);
                g.setColor(0);
            }

            String currentChar = "";
            g.setClip(this.smallMargin, this.margin, this.screenWidth - 2 * this.smallMargin, this.screenHeight - 2 * this.margin);

            // The letter under edit, either the cycling multi-tap letter or the keypad cell under
            // the cursor, is shown only in the blink's on phase or once hintVisible is set.
            if (this.cursorBlink | this.hintVisible) {
                try {
                    if (!this.inputMode) {
                        currentChar = "" + this.letterGroups[this.charGroup][this.charOffset];
                    }
                    if (this.inputMode) {
                        currentChar = "" + this.keypadChars[this.keypadRow][this.keypadCol];
                    }
                } catch (Exception ex) {
                    // Ignore
                }
            }

            int inputLineY = this.margin + 2;
            g.setClip(this.smallMargin, this.margin, this.screenWidth - 2 * this.smallMargin, this.headerHeight - this.margin);
            g.setColor(0xFFFFFF);
            g.fillRect(this.smallMargin, this.margin, this.screenWidth - 2 * this.smallMargin, this.headerHeight - this.margin);
            g.setColor(0);
            g.setClip(this.smallMargin, this.margin, this.screenWidth - 2 * this.smallMargin, this.screenHeight - 2 * this.margin);

            // Multi-tap shows the committed text plus the cycling letter; keypad mode shows the
            // text alone.
            if (!this.inputMode & this.inputText != null) {
                g.drawString(this.inputText + currentChar, this.smallMargin + 1, inputLineY, Graphics.TOP | Graphics.LEFT);
            }
            if (this.inputMode & this.inputText != null) {
                g.drawString(this.inputText, this.smallMargin + 1, inputLineY, Graphics.TOP | Graphics.LEFT);
            }
            // The hint is drawn at the same place; after a lookup it holds the looked-up word.
            if (this.hintText != null) {
                g.drawString(this.hintText, this.smallMargin + 1, inputLineY, Graphics.TOP | Graphics.LEFT);
            }

            // Draw results
            if (!this.showLoading) {
                // Rows start 4 pixels under the header and step by the font height + 2. With a
                // 16-pixel font and headerHeight 23, they sit at 27, 45, 63 and so on until
                // visibleBottom.
                int resultLineHeight = this.font.getHeight() + 2;
                int resultStartY = this.headerHeight + 4;
                this.visibleCount = 0;
                if (this.displayLines != null) {
                    int li = this.scrollIndex;
                    // Rows are counted past the list's end too, so visibleCount is the screen's
                    // capacity in rows; scrollLetters compares it with the pairs left.
                    while (resultStartY < this.visibleBottom - this.font.getHeight()) {
                        if (this.visibleCount == this.selectedIndex & this.highlightVisible) {
                            g.setColor(100, 100, 255);
                            if (this.twoColumnMode) {
                                g.fillRect(this.smallMargin, resultStartY - 1, this.splitX - this.smallMargin, this.font.getHeight() + 2);
                            } else {
                                g.fillRect(this.smallMargin, resultStartY - 1, this.screenWidth - 2 * this.smallMargin, this.font.getHeight() + 2);
                            }
                            g.setColor(0);
                        }
                        if (li < this.displayLines.length) {
                            if (!this.twoColumnMode) {
                                g.setColor(0);
                                // A line whose stored text starts with a digit has its first two
                                // displayed characters drawn in blue, for example the 1. of a
                                // wrapped meaning.
                                if (this.resultLines[li].charAt(0) >= '0' & this.resultLines[li].charAt(0) <= '9') {
                                    g.setColor(0, 0, 255);
                                    g.drawString(this.displayLines[li].substring(0, 2), this.smallMargin + 1, resultStartY, Graphics.TOP | Graphics.LEFT);
                                    g.setColor(0);
                                    g.drawString(this.displayLines[li].substring(2, this.displayLines[li].length()), this.smallMargin + 1 + this.font.stringWidth(this.displayLines[li].substring(0, 2)), resultStartY, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawString(this.displayLines[li], this.smallMargin + 1, resultStartY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            if (this.twoColumnMode) {
                                g.setColor(0);
                                if (this.resultLines[li].charAt(0) >= '0' & this.resultLines[li].charAt(0) <= '9') {
                                    g.setColor(0, 0, 255);
                                    g.drawString(this.displayLines[li].substring(0, 2), this.smallMargin + 1, resultStartY, Graphics.TOP | Graphics.LEFT);
                                    g.setColor(0);
                                    g.drawString(this.displayLines[li].substring(2, this.displayLines[li].length()), this.smallMargin + 1 + this.font.stringWidth(this.displayLines[li].substring(0, 2)), resultStartY, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawString(this.displayLines[li], this.smallMargin + 1, resultStartY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        resultStartY += resultLineHeight;
                        this.visibleCount++;
                        // Keeps the highlight on an existing pair after the list shrinks.
                        if (this.selectedIndex > (this.displayLines.length - this.scrollIndex >> 1) - 1) {
                            this.selectedIndex = (this.displayLines.length - this.scrollIndex >> 1) - 1;
                        }
                        li += 2;
                    }
                }

                if (this.translationShown) {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    if (this.arrowImage != null & !this.inputMode) {
                        g.drawImage(this.arrowImage, this.screenWidth - this.smallMargin - this.arrowImage.getWidth(), this.screenHeight - this.margin - this.arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                }

                // On the first paint of a translation in two-column mode, the frame is drawn as
                // one column, so no divider crosses the full-width text; the mode is then set
                // back.
                if (this.firstPaint & this.twoColumnMode & this.translationShown) {
                    this.twoColumnMode = false;
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, this.headerHeight + this.smallMargin, this.screenWidth, this.screenHeight - this.headerHeight - 2 * this.margin);
                    g.setColor(0);
                    this.drawFrame(g);
                    this.twoColumnMode = true;
                    this.firstPaint = false;
                }

                // The right column shows the translation at ri + 1, without one leading digit, on
                // the same rows as the words.
                if (this.twoColumnMode & !this.translationShown) {
                    int rightY = this.headerHeight + 4;
                    g.setClip(this.splitX + this.smallMargin, this.margin, this.screenWidth - this.splitX - 2 * this.smallMargin, this.screenHeight - 2 * this.margin);
                    g.setColor(0xFFFFFF);
                    g.fillRect(this.splitX + this.smallMargin, this.headerHeight + 3, this.screenWidth - this.splitX - this.smallMargin, this.screenHeight - this.headerHeight - 3);
                    g.setColor(0);
                    int ri = this.scrollIndex;
                    while (rightY < this.visibleBottom - this.font.getHeight()) {
                        if (ri < this.displayLines.length) {
                            g.setColor(0);
                            if (this.displayLines[ri + 1].charAt(0) <= '9' & this.displayLines[ri + 1].charAt(0) >= '0') {
                                g.drawString(this.displayLines[ri + 1].substring(1, this.displayLines[ri + 1].length()), this.splitX + 4, rightY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawString(this.displayLines[ri + 1], this.splitX + 4, rightY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        rightY += resultLineHeight;
                        ri += 2;
                    }
                }

                g.setClip(this.smallMargin, this.margin, this.screenWidth - 2 * this.smallMargin, this.screenHeight - 2 * this.margin);
                // The keypad is drawn at visibleBottom, so it follows the slide in showKeypad and
                // hideKeypad.
                if (this.keysImage != null) {
                    this.keypadTop = this.screenHeight - this.margin - this.keysImage.getHeight();
                    this.keypadLeft = this.screenWidth - this.keysImage.getWidth() >> 1;
                    this.lastBottom = this.visibleBottom;
                    g.setClip(this.smallMargin, this.margin, this.screenWidth - 2 * this.smallMargin, this.screenHeight - 2 * this.margin);
                    g.drawImage(this.keysImage, this.keypadLeft, this.visibleBottom, Graphics.TOP | Graphics.LEFT);

                    // Positions past a row's end are pulled back: columns 11 and 12 of the bottom
                    // row land on column 10, and column 12 of the middle row lands on 11. Those
                    // two cells, the space and the '1' cell, get boxes three and two cells wide.
                    if (this.selectionActive) {
                        if (this.cursorX == this.keypadLeft + 3 + 12 * this.cellWidth & this.cursorY == this.keypadTop + 3 + this.cellHeight) {
                            this.cursorX -= this.cellWidth;
                        }
                        if (this.cursorX == this.keypadLeft + 3 + 12 * this.cellWidth & this.cursorY == this.keypadTop + 3 + 2 * this.cellHeight) {
                            this.cursorX -= 2 * this.cellWidth;
                        }
                        if (this.cursorX == this.keypadLeft + 3 + 11 * this.cellWidth & this.cursorY == this.keypadTop + 3 + 2 * this.cellHeight) {
                            this.cursorX -= this.cellWidth;
                        }
                        g.setColor(255, 0, 0);
                        if (this.cursorY == this.keypadTop + 3 + 2 * this.cellHeight & this.cursorX == this.keypadLeft + 3 + 10 * this.cellWidth) {
                            g.drawRect(this.cursorX, this.cursorY, 3 * this.cellWidth + 1, this.cellHeight);
                            g.drawRect(this.cursorX + 1, this.cursorY + 1, 3 * this.cellWidth - 1, this.cellHeight - 2);
                        } else if (this.cursorY == this.keypadTop + 3 + this.cellHeight & this.cursorX == this.keypadLeft + 3 + 11 * this.cellWidth) {
                            g.drawRect(this.cursorX, this.cursorY, 2 * this.cellWidth, this.cellHeight);
                            g.drawRect(this.cursorX + 1, this.cursorY + 1, 2 * this.cellWidth - 1, this.cellHeight - 2);
                        } else {
                            g.drawRect(this.cursorX + 1, this.cursorY + 1, this.cellWidth - 1, this.cellHeight - 2);
                            g.drawRect(this.cursorX, this.cursorY, this.cellWidth + 1, this.cellHeight);
                        }
                        g.setColor(0);
                        return;
                    }
                }
                return;
            }

            this.showLoading = false;
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Entry 0 marks characters after which wrapText may break a line, and entry 1 marks a carriage
     * return, which ends the line at once.
     */
    private final boolean[] classifySeparator(char ch) {
        boolean[] result = new boolean[2];
        result[0] = ch == ' ' | ch == '\r' | ch == '\n' | ch == '!' | ch == ')' | ch == '?' | ch == '.' | ch == ',' | ch == ':' | ch == ';' | ch == '-' | ch == '>';
        result[1] = ch == '\r';
        return result;
    }

    // Loads the neighbouring letter's dictionary when scrolling past either end of the list
    private final void scrollLetters() {
        if (this.resultLines == null | this.query == null) {
            return;
        }
        int savedSelectedIndex = this.selectedIndex;
        // More rows on screen than pairs left from scrollIndex means the list end is in view. With
        // 10 strings and scrollIndex 6 only 2 pairs remain, so 8 visible rows trigger loading the
        // next letter.
        if (this.visibleCount > this.resultLines.length - this.scrollIndex >> 1) {
            // The list's own letter is that of its last word; after a letter was put before the
            // list, query names that one instead.
            char c = this.resultLines[this.resultLines.length - 2].charAt(0);
            String letter = "" + c;
            // Nothing is appended after щ, and й is skipped, so и is followed by к.
            if (c < 'щ') {
                char newChar = (char) (c + 1);
                if (newChar == 'й') {
                    newChar = 'к';
                }
                // Clearing query makes setQuery reload even the same letter. The current letter is
                // loaded alone, dropping any earlier join, and scrollIndex moves back by the
                // strings dropped so that the same entries stay on screen; then the next letter is
                // appended.
                this.query = "";
                int oldLen = this.resultLines.length;
                this.displayLines = null;
                this.cachedDisplayLines = null;
                this.setQuery(letter, false, false);
                this.scrollIndex -= oldLen - this.resultLines.length;
                this.setQuery(newChar + "", true, false);
                // previousQuery tells updateInput that this joined list already covers letter.
                this.previousQuery = letter;
            }
            this.layoutLines();
        }

        String oldQuery = this.query;
        // When scrolled above the first pair, the previous letter is put in front, with й again
        // skipped. scrollIndex moves forward by the added strings plus 2, landing on the old first
        // pair: with an old list of 100 strings, 80 added and scrollIndex -2, it becomes -2 + 80 +
        // 2 = 80.
        if (0 > this.scrollIndex) {
            char firstLetter = this.resultLines[0].charAt(0);
            if (firstLetter > 'а') {
                int prevCode = firstLetter - 1;
                if (prevCode == 'й') {
                    prevCode = 'и';
                }
                char prevChar = (char) prevCode;
                this.query = "";
                this.displayLines = null;
                this.cachedDisplayLines = null;
                this.setQuery("" + firstLetter, false, false);
                int oldLen2 = this.resultLines.length;
                this.setQuery(prevChar + "", false, true);
                this.previousQuery = oldQuery;
                this.scrollIndex += this.resultLines.length - oldLen2 + 2;
                this.layoutLines();
            } else {
                // At а there is no earlier list, so the view stops at the top.
                this.scrollIndex = 0;
            }
        }
        // setQuery resets the highlight on a plain load, so the saved row is put back.
        this.selectedIndex = savedSelectedIndex;
    }

    /**
     * Draws the list screen's border, the header line and, in two-column mode, the divider. It
     * also sets headerHeight and splitX, which paint uses for the rest of the layout.
     */
    private final void drawFrame(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);

        try {
            if (this.tileImage == null) {
                this.tileImage = Image.createImage("/rmk.png");
            }

            // vertical border lines
            int[] sides = new int[]{0, this.screenWidth - 3};
            for (int s = 0; s < 2; ++s) {
                g.setClip(sides[s], this.margin, 3, this.screenHeight - this.margin);
                g.setColor(34, 34, 34);
                g.drawLine(sides[s], this.margin, sides[s], this.screenHeight - this.margin);
                g.setColor(153, 153, 153);
                g.drawLine(sides[s] + 1, this.margin, sides[s] + 1, this.screenHeight - this.margin);
                g.setColor(221, 221, 221);
                g.drawLine(sides[s] + 2, this.margin, sides[s] + 2, this.screenHeight - this.margin);
            }

            // corner tiles
            g.setClip(0, 0, 3, 3);
            g.drawImage(this.tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, this.screenHeight - 3, 3, 3);
            g.drawImage(this.tileImage, 0, this.screenHeight - 9, Graphics.TOP | Graphics.LEFT);
            g.setClip(this.screenWidth - 3, 0, 3, 3);
            g.drawImage(this.tileImage, this.screenWidth - 6, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(this.screenWidth - 3, this.screenHeight - 3, 3, 3);
            g.drawImage(this.tileImage, this.screenWidth - 6, this.screenHeight - 9, Graphics.TOP | Graphics.LEFT);

            // header bottom border
            this.headerHeight = 7 + this.font.getHeight();
            // headerHeight is the font height plus 7, for example 23 for a 16-pixel font, and the
            // header's side tiles sit at that line.
            g.setClip(0, this.headerHeight, 3, 3);
            g.drawImage(this.tileImage, 0, this.headerHeight - 6, Graphics.TOP | Graphics.LEFT);
            g.setClip(this.screenWidth - 3, this.headerHeight, 3, 3);
            g.drawImage(this.tileImage, this.screenWidth - 6, this.headerHeight - 6, Graphics.TOP | Graphics.LEFT);

            // Three bevelled horizontal lines: the top edge, the line under the header and the
            // bottom edge.
            int[] horizontalLines = new int[]{0, this.headerHeight, this.screenHeight - 3};
            for (int h = 0; h < 3; ++h) {
                g.setClip(this.smallMargin, horizontalLines[h], this.screenWidth - this.smallMargin, 3);
                g.setColor(34, 34, 34);
                g.drawLine(this.smallMargin, horizontalLines[h], this.screenWidth - this.smallMargin, horizontalLines[h]);
                g.setColor(153, 153, 153);
                g.drawLine(this.smallMargin, horizontalLines[h] + 1, this.screenWidth - this.smallMargin, horizontalLines[h] + 1);
                g.setColor(221, 221, 221);
                g.drawLine(this.smallMargin, horizontalLines[h] + 2, this.screenWidth - this.smallMargin, horizontalLines[h] + 2);
            }

            g.setColor(0);
            // Uses the same split as layoutLines, so the divider matches the cut columns.
            this.splitX = 5 * (this.screenWidth >> 3);
            if (this.twoColumnMode) {
                g.setClip(this.splitX, this.headerHeight + this.smallMargin, 3, this.screenHeight - this.headerHeight - 2 * this.margin);
                g.setColor(34, 34, 34);
                g.drawLine(this.splitX, this.headerHeight + this.margin, this.splitX, this.screenHeight - this.margin);
                g.setColor(153, 153, 153);
                g.drawLine(this.splitX + 1, this.headerHeight + this.margin, this.splitX + 1, this.screenHeight - this.margin);
                g.setColor(221, 221, 221);
                g.drawLine(this.splitX + 2, this.headerHeight + this.margin, this.splitX + 2, this.screenHeight - this.margin);
                g.setColor(0);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Worker body: shows three splash images and loads the menu images. It then loops, performing
     * pending keys, lookups, input updates and repaints, until exit is requested.
     */
    public final void run() {
        this.splashOffset = 0;
        try {
            this.splashImage = Image.createImage("/lp.png");
            this.refreshFrame();
            Thread.sleep(2000L);
        } catch (Exception e) {
            // Ignore
        }

        // The second splash comes from dataSize bytes of the lz resource after readXorResource; a
        // failure here or while waiting calls dict.exit.
        try {
            byte[] bytes = this.readXorResource("lz", this.dataSize, 50);
            this.splashImage = Image.createImage(bytes, 0, bytes.length);
            this.splashOffset = 0;
            this.refreshFrame();
            Thread.sleep(3000L);
            this.splashImage = Image.createImage("/zas.png");
            this.splashOffset = 0;
            this.refreshFrame();
            // Waits in 15 ms steps until keyPressed clears waitingSplash.
            this.waitingSplash = true;
            while (this.waitingSplash) {
                Thread.sleep(15L);
            }
        } catch (Exception e) {
            dict.exit();
        }

        this.splashImage = null;

        // Loads any image not yet loaded and computes the menu and keypad positions; a failure
        // here calls dict.exit.
        try {
            if (this.tileImage == null) {
                this.tileImage = Image.createImage("/rmk.png");
            }
            if (this.flagImage == null) {
                this.flagImage = Image.createImage("/flag.png");
            }
            if (this.toggleImage == null) {
                this.toggleImage = Image.createImage("/on_off.png");
            }
            if (this.keysImage == null) {
                this.keysImage = Image.createImage("/keys.png");
            }

            this.flagX = this.screenWidth - this.flagImage.getWidth() >> 1;
            this.rowHeight = this.screenHeight - this.flagImage.getHeight() + 1 >> 2;
            this.menuTop = this.flagImage.getHeight() + 1;
            this.keypadTop = this.screenHeight - this.margin - this.keysImage.getHeight();
            this.keypadLeft = this.screenWidth - this.keysImage.getWidth() >> 1;
        } catch (Exception e) {
            dict.exit();
        }

        // From here paint draws the menu, though keyPressed still ignores keys until loading is
        // cleared below.
        this.notReady = false;
        this.lastKey = 0;
        this.menuIndex = 0;

        try {
            this.refreshFrame();
            Thread.sleep(1000L);
            this.text2Image = Image.createImage("/text_2.png");
            this.refreshFrame();
            Thread.sleep(500L);
            this.text1Image = Image.createImage("/text_1.png");
        } catch (Exception e) {
            // Ignore
        }

        this.loading = false;
        this.waitingSplash = false;

        while (this.running) {
            int tickCount;
            // After leaving the menu, a first list is seeded. In multi-tap mode this is done by
            // pressing 2, which starts typing with а. In keypad mode the cursor moves to row 1,
            // column 3, the а cell, types it with the soft key and moves back to the first cell.
            // startupPending then makes the loop press Back once the list is loaded.
            if (this.needsLayout) {
                if (!this.inputMode & !this.menuMode & !this.showingHelp) {
                    this.keyPressed(Canvas.KEY_NUM2);
                    this.demoMode = true;
                }
                if (this.inputMode & !this.menuMode & !this.showingHelp) {
                    this.cursorX = this.keypadLeft + 3;
                    this.cursorY = this.keypadTop + 3;
                    this.handleAction(BaseCanvas.KEY_DOWN);
                    this.handleAction(BaseCanvas.KEY_RIGHT);
                    this.handleAction(BaseCanvas.KEY_RIGHT);
                    this.handleAction(BaseCanvas.KEY_RIGHT);
                    this.keyPressed(BaseCanvas.KEY_SOFT);
                    this.handleAction(BaseCanvas.KEY_UP);
                    this.handleAction(BaseCanvas.KEY_LEFT);
                    this.handleAction(BaseCanvas.KEY_LEFT);
                    this.handleAction(BaseCanvas.KEY_LEFT);
                    this.demoMode = true;
                }
                this.needsLayout = false;
                this.startupPending = true;
                this.layoutLines();
            }

            // handle pending key
            if (this.pendingKey != 0) {
                // keyHandling marks the key as taken, so a release from now on clears pendingKey
                // directly.
                this.keyHandling = true;
                this.handleAction(this.pendingKey);
                // A release that came before the worker took the key still lets the key run once
                // here.
                if (this.releasePending) {
                    this.pendingKey = 0;
                    this.releasePending = false;
                }
                // Waits up to repeatDelay steps of 2 ms, ending early on release. The key stays in
                // pendingKey and runs again on the next pass, so holding it repeats, first after
                // keyWait steps and then after idleDelay steps.
                tickCount = 0;
                while (tickCount < this.repeatDelay) {
                    try {
                        Thread.sleep(2L);
                    } catch (Exception e) {
                        // Ignore
                    }
                    if (this.pendingKey == 0) {
                        break;
                    }
                    ++tickCount;
                }
                this.blinkCountdown = 3;
                this.repeatDelay = this.idleDelay;
            }

            if (this.exitRequested) {
                this.running = false;
                dict.exit();
                return;
            }

            if (this.lookupPending) {
                this.translationShown = true;
                // The selected pair: scrollIndex 10 and selectedIndex 3 give the word at 16 and
                // its translation at 17. The list state is saved, the word goes to the header, and
                // resultLines becomes one pair that splitResults turns into wrapped lines;
                // restoreListPending lets the next key bring the list back.
                int wordIndex = this.scrollIndex + (this.selectedIndex << 1);
                this.savedResultLines = this.resultLines;
                this.savedInput = this.inputText;
                this.savedHint = this.hintText;
                this.hintText = this.resultLines[wordIndex];
                String translation = this.resultLines[wordIndex + 1];
                this.savedSelectedRow = this.selectedIndex;
                this.savedScroll = this.scrollIndex;
                this.selectedIndex = 0;
                this.scrollIndex = 0;
                this.resultLines = new String[2];
                this.resultLines[0] = translation;
                this.resultLines[1] = "";
                this.splitResults();
                this.restoreListPending = true;
                this.inputText = null;
                this.lookupPending = false;
                this.displayLines = this.resultLines;
            }

            this.updateInput();
            // No letter is loaded while a translation is shown, since its short list would look
            // like the list's end.
            if (!this.restoreListPending) {
                this.scrollLetters();
            }

            long now = System.currentTimeMillis();
            // hintVisible turns on typingDelay ms after the last key, and updateInput takes it to
            // mean the cycling letter is final.
            if (!this.inputMode) {
                this.hintVisible = now > this.typingDelay + this.lastInputTime;
            }

            // In multi-tap mode the cycling letter blinks every 300 ms.
            if (now - this.lastActivityTime > 300L & !this.inputMode) {
                this.cursorBlink = !this.cursorBlink;
                this.lastActivityTime = now;
                if (this.blinkCountdown < 1) {
                    this.blinkCountdown = 3;
                }
            }

            // refreshFrame also paces this loop to about one pass per 99 ms.
            if (this.blinkCountdown > 0) {
                this.refreshFrame();
            }

            // This Back removes the seed letter typed at layout time, after updateInput has loaded
            // its list. startupPending keeps the Back from opening the menu and is then cleared.
            if (this.startupPending & !this.menuMode & !this.showingHelp) {
                this.keyPressed(BaseCanvas.KEY_BACK);
                this.startupPending = false;
            }

            // Turning the keypad on slides it in; selectionActive then lets paint draw the cursor
            // box.
            if (this.drawPending & this.inputMode) {
                this.showKeypad(true);
                this.drawPending = false;
                this.selectionActive = true;
            }
        }
    }

    // Splits the selected translation into numbered meanings and wraps them to the screen width
    private final void splitResults() {
        // Counts the digits in the translation; each one starts a numbered meaning.
        int digitCount = 0;
        for (int idx1 = 0; idx1 < this.resultLines[0].length(); ++idx1) {
            if (this.resultLines[0].charAt(idx1) >= '0' & this.resultLines[0].charAt(idx1) <= '9' && idx1 < this.resultLines[0].length()) {
                ++digitCount;
            }
        }

        String[] parts;
        // Two slots per digit, one for the digit and one for the text after it; with no digit, the
        // whole text takes one slot.
        if (digitCount != 0) {
            parts = new String[2 * digitCount];
            for (int i = 0; i < parts.length; ++i) {
                parts[i] = "Anon!";
            }
        } else {
            parts = new String[1];
            parts[0] = null;
        }

        int pos = 0;
        int[] digitPos = new int[digitCount];
        for (int idx1 = 0; idx1 < this.resultLines[0].length(); ++idx1) {
            if (this.resultLines[0].charAt(idx1) >= '0' & this.resultLines[0].charAt(idx1) <= '9') {
                digitPos[pos] = idx1;
                ++pos;
            }
        }

        // Text before the first digit needs one more slot, filled once ahead of the first number.
        if (parts[0] != null && digitPos[0] != 0) {
            parts = new String[2 * digitCount + 1];
            for (int i = 0; i < parts.length; ++i) {
                parts[i] = "GLYUK!!!!";
            }
        }

        int idx = 0;
        // Fills the slots: the text before the first digit, if any, then each digit alone and the
        // text up to the next digit. The tail after the last digit is written into the next free
        // slot on every pass and only survives the last one. For 1кот 2кошка the slots become 1,
        // кот , 2 and кошка.
        if (parts[0] != null) {
            for (int d = 0; d < digitPos.length; ++d) {
                if (d == 0 & digitPos[0] != 0) {
                    parts[idx] = this.resultLines[0].substring(0, digitPos[0]);
                    ++idx;
                }
                parts[idx] = this.resultLines[0].substring(digitPos[d], digitPos[d] + 1);
                ++idx;
                if (d + 1 < digitPos.length) {
                    parts[idx] = this.resultLines[0].substring(digitPos[d] + 1, digitPos[d + 1]);
                    ++idx;
                }

                if (digitPos[digitPos.length - 1] < this.resultLines[0].length()) {
                    parts[idx] = this.resultLines[0].substring(digitPos[digitPos.length - 1] + 1, this.resultLines[0].length());
                }
            }
        } else {
            parts[0] = this.resultLines[0];
        }

        String[] first = new String[parts.length];
        pos = 0;
        for (int i = 0; i < first.length; ++i) {
            first[i] = "+++";
        }

        // Text before the first number becomes the first line on its own.
        if (parts[0].charAt(0) < '0' | parts[0].charAt(0) > '9') {
            first[pos] = parts[0];
            ++pos;
        }

        // Each digit is joined with the text after it as n. text, so 1 and кот give 1. кот.
        for (int i = 0; i < parts.length; ++i) {
            if (parts[i].charAt(0) >= '0' & parts[i].charAt(0) <= '9') {
                first[pos] = parts[i].substring(0, 1) + ". " + parts[i].substring(1, parts[i].length()) + parts[i + 1];
                ++pos;
            }
        }

        // Slots not filled still hold the same placeholder literal, so the reference comparison
        // finds them, and the filled ones are all at the front.
        int unusedCount = 0;
        for (int i = 0; i < first.length; ++i) {
            if (first[i] == "+++") {
                ++unusedCount;
            }
        }
        String[] filtered = new String[first.length - unusedCount];
        for (int i = 0; i < filtered.length; ++i) {
            filtered[i] = first[i];
        }

        // Counts break points, each a comma or space followed by a non-space. Each line gets that
        // many pieces plus an empty leading slot and one slot for the last piece.
        int[] spaceCounts = new int[filtered.length];
        for (int i = 0; i < spaceCounts.length; ++i) {
            spaceCounts[i] = 0;
        }

        String[][] splitParts = new String[filtered.length][];
        for (int k = 0; k < filtered.length; ++k) {
            for (int c = 0; c < filtered[k].length(); ++c) {
                if (filtered[k].length() != c + 1 && ((filtered[k].charAt(c) == ',' | filtered[k].charAt(c) == ' ') & filtered[k].charAt(c + 1) != ' ')) {
                    ++spaceCounts[k];
                }
            }
            splitParts[k] = new String[spaceCounts[k] + 2];
        }

        // Cuts each line into pieces that keep their trailing separator. After a comma a space is
        // inserted and kept with that piece, so 2. кошка,кот becomes the pieces '2. ', 'кошка, '
        // and 'кот'.
        for (int idx2 = 0; idx2 < splitParts.length; ++idx2) {
            int cur = 0;
            int last = 0;
            for (int ci = 0; ci < filtered[idx2].length(); ++ci) {
                if (ci + 1 < filtered[idx2].length() && ((filtered[idx2].charAt(ci) == ',' | filtered[idx2].charAt(ci) == ' ') & filtered[idx2].charAt(ci + 1) != ' ')) {
                    if (filtered[idx2].charAt(ci) == ',') {
                        ++ci;
                        filtered[idx2] = filtered[idx2].substring(0, ci) + " " + filtered[idx2].substring(ci, filtered[idx2].length());
                    }
                    int end = ci + 1;
                    if (cur < splitParts[idx2].length) {
                        splitParts[idx2][cur + 1] = filtered[idx2].substring(last, end);
                        ++cur;
                    }
                    last = end;
                }
                if (ci == filtered[idx2].length() - 1) {
                    splitParts[idx2][cur + 1] = filtered[idx2].substring(last, filtered[idx2].length());
                }
            }
        }

        // Slot 0 of each line is an empty piece.
        for (int idx2 = 0; idx2 < splitParts.length; ++idx2) {
            splitParts[idx2][0] = "";
        }

        int[][] widths = new int[splitParts.length][];
        for (int i = 0; i < splitParts.length; ++i) {
            widths[i] = new int[splitParts[i].length];
        }

        int wordCount = 0;
        for (int i = 0; i < splitParts.length; ++i) {
            for (int j = 0; j < splitParts[i].length; ++j) {
                widths[i][j] = this.font.stringWidth(splitParts[i][j]);
                ++wordCount;
            }
        }

        // Two slots per output line keep the word and translation layout of resultLines; only the
        // even slots receive text.
        String[] stringResultLines = new String[2 * wordCount];
        for (int i = 0; i < stringResultLines.length; ++i) {
            stringResultLines[i] = ":-)";
        }
        // Usable width inside the frame: 176 - 6 - 2 = 168 for a 176-pixel screen.
        int maxWidth = this.screenWidth - 2 * this.smallMargin - 2;
        String previousLine = "";
        int compactIdx = 0;
        stringResultLines[compactIdx] = "";
        // Greedy wrap per meaning: pieces are added while the summed width stays within maxWidth.
        // The piece that overflows goes back to start the next line, unless it is alone on its
        // line, in which case it stays. Each meaning starts on a new line.
        for (int sp = 0; sp < splitParts.length; ++sp) {
            int pi = 0;
            while (pi < splitParts[sp].length) {
                int acc = 0;
                while (acc <= maxWidth) {
                    if (pi < splitParts[sp].length) {
                        acc += widths[sp][pi];
                        previousLine = stringResultLines[compactIdx];
                        stringResultLines[compactIdx] = stringResultLines[compactIdx] + splitParts[sp][pi];
                        ++pi;
                        continue;
                    }
                    if (acc > maxWidth) {
                        --pi;
                        acc -= widths[sp][pi];
                        stringResultLines[compactIdx] = previousLine;
                    }
                    break;
                }

                if (acc > maxWidth && acc > widths[sp][pi - 1]) {
                    --pi;
                    stringResultLines[compactIdx] = previousLine;
                }

                compactIdx += 2;
                if (compactIdx < stringResultLines.length) {
                    stringResultLines[compactIdx] = "";
                }
            }
        }

        // Keeps the filled lines and their odd partners.
        this.resultLines = new String[compactIdx];
        for (int g = 0; g < this.resultLines.length; ++g) {
            this.resultLines[g] = stringResultLines[g];
        }

        // The arrow image that paint shows in the translation view is loaded on first use.
        try {
            if (this.arrowImage == null) {
                this.arrowImage = Image.createImage("/ar.png");
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    // Repaints and throttles to about ten frames per second
    private final void refreshFrame() {
        // serviceRepaints waits for paint to finish, so elapsed includes the drawing time, and the
        // rest of 99 ms is slept: 69 ms after a 30 ms paint. Animations and the worker loop are
        // paced by this.
        long start = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - start;
        long frameTime = 99L;
        if (elapsed < frameTime) {
            try {
                Thread.sleep(frameTime - elapsed);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Slides the keypad up from the bottom, one scrollStep per frame when animate is set, and puts
     * the cursor on the first cell.
     */
    private final void showKeypad(boolean animate) {
        if (this.keysImage == null) {
            try {
                this.keysImage = Image.createImage("/keys.png");
            } catch (Exception e) {
                // Ignore
            }
            this.keypadTop = this.screenHeight - this.margin - this.keysImage.getHeight();
            this.keypadLeft = this.screenWidth - this.keysImage.getWidth() >> 1;
        }
        this.cursorX = this.keypadLeft + 3;
        this.cursorY = this.keypadTop + 3;
        this.visibleBottom = this.screenHeight - this.margin - 1;
        while (this.visibleBottom > this.keypadTop) {
            if (animate) {
                this.refreshFrame();
            }
            this.visibleBottom -= this.scrollStep;
        }
        // visibleBottom ends at keypadTop, so result rows stop above the keypad.
        this.visibleBottom = this.keypadTop;
    }

    /**
     * Marks every frame for a full redraw when the canvas is shown again, since the frame flags
     * otherwise skip redrawing unchanged frames.
     */
    public void showNotify() {
        super.showNotify();
        this.needsOneColumnFrame = true;
        this.needsTwoColumnFrame = true;
        this.needsFullRedraw = true;
        this.refreshFrame();
    }

    /**
     * Uses the medium font for the help box; this.font stays medium until paint's menu branch
     * restores the list font.
     */
    private final void drawHelpScreen(Graphics g) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(this.font);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawHelp(g);
    }

    // Wraps text into at most 25 lines; markup inside <...> is skipped and its numbers parsed
    private final String[] wrapText(String text, Font font) {
        int maxLines = 25;
        int lineCount = 0;
        // Line width is the screen width less 3 pixels on each side.
        int maxWidth = this.screenWidth - 3 * 2;
        String[] lines = new String[maxLines];
        int length = text.length();
        int start = 0;
        // state[0] is cleared for line-break characters and '>', and state[1] inside a <...> tag;
        // only characters with both set take width and are copied.
        boolean[] state = new boolean[2];
        state[0] = true;
        state[1] = true;
        int[] tagValues = new int[3];
        int tagIndex = -10;
        int tagValue = 0;
        // Each pass builds one line. It scans from start, adding visible widths and remembering
        // the last separator, and stops once the width passes maxWidth or after a carriage return;
        // it then breaks after that separator if there was one. With 10-pixel characters and
        // maxWidth 100, aaa bbb ccc gives 'aaa bbb ' and then 'ccc'.
        for (int line = 0; line <= maxLines; line++) {
            if (line < maxLines) {
                lines[line] = "";
            }
            int width = 0;
            int pos = start;
            int breakPos = 0;
            while (width <= maxWidth) {
                // At the text end, or once the line limit is reached, lineCount records how many
                // lines hold text.
                if (pos >= length | line >= maxLines) {
                    if (line >= maxLines) {
                        line = maxLines - 2;
                    }
                    lineCount = line;
                    if (pos > start) {
                        lineCount++;
                    }
                    break;
                }
                char ch = text.charAt(pos);
                state[0] = true;
                state = this.classifyMarkup(ch, state);
                boolean[] separator = this.classifySeparator(ch);
                if (separator[0]) {
                    breakPos = pos;
                }
                if (separator[1]) {
                    pos++;
                    break;
                }
                if (state[0] & state[1]) {
                    width += font.charWidth(ch);
                }
                pos++;
            }
            // A pass that consumed nothing ends the wrapping.
            if (pos <= start) {
                break;
            }
            if (breakPos > start) {
                pos = breakPos + 1;
            }
            // Copies visible characters. A '<' opens a tag, digits build a number, and each ',' or
            // '>' stores that number in the next of the three tagValues entries.
            for (int k = start; k < pos; k++) {
                char ch = text.charAt(k);
                state[0] = true;
                state = this.classifyMarkup(ch, state);
                if (state[0] & state[1] & ch != '\r' & ch != '\n') {
                    lines[line] = lines[line] + ch;
                } else {
                    if (ch == '<') {
                        tagIndex = 0;
                        tagValue = 0;
                    }
                    if (ch == ',' | ch == '>') {
                        if (tagIndex >= 0 & tagIndex < 3) {
                            tagValues[tagIndex] = tagValue;
                        }
                        tagValue = 0;
                        tagIndex++;
                    }
                    if (ch >= '0' & ch <= '9') {
                        tagValue = tagValue * 10 + (ch - '0');
                    }
                }
            }
            start = pos;
        }
        // Only the counted lines are returned.
        String[] result = new String[lineCount];
        System.arraycopy(lines, 0, result, 0, lineCount);
        return result;
    }

    /**
     * True when the lengths differ or any character differs; both strings must be non-null.
     */
    private final boolean isDifferent(String first, String second) {
        boolean different = false;
        if (first.length() == second.length()) {
            for (int i = 0; i < first.length(); i++) {
                if (first.charAt(i) != second.charAt(i)) {
                    different = true;
                }
            }
            return different;
        }
        different = true;
        return different;
    }

    // Picks the first font size at which all menu items fit their rows
    private final void pickFontSize() {
        // Tries large, medium and small in turn. A size fits when its height fits a row's inner
        // height and each label fits its width: rows 0 and 3 the full inner width, rows 1 and 2
        // that width less the toggle image. If none fits, the small size stays set.
        int left = this.flagX + 2;
        int fullWidth = this.screenWidth - 2 * left;
        int shortWidth = fullWidth - this.toggleImage.getWidth() - 2;
        for (int k = 0; k < this.fontSizes.length; k++) {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSizes[k]);
            this.currentFontSize = this.fontSizes[k];
            boolean fits = true;
            for (int m = 0; m < this.menuItems.length; m++) {
                if (this.font.getHeight() > this.rowHeight - 2 * this.margin - 1) {
                    fits = false;
                    break;
                }
                fits = true;
                if (m == 0 | m == 3) {
                    if (this.font.stringWidth(this.menuItems[m]) >= fullWidth) {
                        fits = false;
                        break;
                    }
                    fits = true;
                }
                if (m == 2 | m == 1) {
                    if (this.font.stringWidth(this.menuItems[m]) >= shortWidth) {
                        fits = false;
                        break;
                    }
                    fits = true;
                }
            }
            if (fits) {
                return;
            }
        }
    }

    /**
     * Called on every worker pass. When the text under edit changes, it loads the letter's list if
     * needed and narrows it to the typed prefix.
     */
    private final void updateInput() {
        String current = null;
        if (this.inputText == null) {
            this.lastLookup = "";
            return;
        }
        // Multi-tap text includes the cycling letter; an invalid group or offset throws and the
        // pass is skipped.
        try {
            if (!this.inputMode) {
                current = this.inputText + this.letterGroups[this.charGroup][this.charOffset];
            }
            if (this.inputMode) {
                current = this.inputText;
            }
        } catch (Exception e) {
            return;
        }
        boolean changed = this.isDifferent(current, this.lastLookup);
        // Text starting with a space or with 0, 1 or 2 is not looked up.
        if (current.length() != 0 && changed & current.charAt(0) != ' ' & current.charAt(0) != '0' & current.charAt(0) != '1' & current.charAt(0) != '2') {
            // A single cycling letter in multi-tap is only repainted until typingDelay passes, so
            // cycling through a key's letters does not load a list for each one. lastLookup stays
            // unchanged, so the load happens once hintVisible turns on; during startup the seed
            // letter loads at once.
            if (current.length() < 2 & !this.hintVisible & !this.startupPending & !this.inputMode) {
                this.refreshFrame();
                return;
            }
            this.refreshFrame();
            this.selectedIndex = 0;
            // A joined list that already covers this letter is kept rather than reloaded.
            if (!(this.mergeResults & !this.isDifferent(this.previousQuery, this.dictionaryKey(current)))) {
                this.setQuery(this.dictionaryKey(current), false, false);
            }
            // The list is laid out before findMatches sets scrollIndex to the first match.
            this.layoutLines();
            this.findMatches(current);
        }
        this.lastLookup = current;
    }

    /**
     * Returns a new state: entry 0 is cleared for a newline, a carriage return and '>', and entry
     * 1 is cleared by '<' and set again by '>', so a whole tag, brackets included, is hidden.
     */
    private final boolean[] classifyMarkup(char ch, boolean[] state) {
        boolean[] result = new boolean[2];
        result[0] = state[0];
        result[1] = state[1];
        if (ch == '\n' | ch == '\r' | ch == '>') {
            result[0] = false;
        }
        if (ch == '<') {
            result[1] = false;
        }
        if (ch == '>') {
            result[1] = true;
        }
        return result;
    }

    /**
     * Draws the help lines in a white box centred on the screen and sized by the widest line.
     */
    private final void drawHelp(Graphics g) {
        Font font = this.font;
        int count = this.helpLines.length;
        int lineHeight = font.getHeight() + 1;
        int boxHeight = count * lineHeight;
        // With 10 lines of a 15-pixel font, lines are 16 pixels apart and the box is 160 high, so
        // on a 208-pixel screen it starts at y 24.
        int y = this.screenHeight - boxHeight >> 1;
        g.setFont(font);
        int maxWidth = 0;
        for (int k = 0; k < count; k++) {
            int width = font.stringWidth(this.helpLines[k]);
            if (maxWidth < width) {
                maxWidth = width;
            }
        }
        int x = this.screenWidth - maxWidth >> 1;
        g.setColor(255, 255, 255);
        g.fillRect(x - 2, y - 2, maxWidth + 4, boxHeight + 4);
        g.setColor(0);
        g.drawRect(x - 2, y - 2, maxWidth + 3, boxHeight + 3);
        for (int k = 0; k < count; k++) {
            g.setColor(0);
            g.drawString(this.helpLines[k], x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
    }
}
