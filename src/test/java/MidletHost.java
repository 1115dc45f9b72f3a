import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts the dict MIDlet in MicroEmulator as its host does, headless, and presses its keys. */
final class MidletHost {

    private MidletHost() {
    }

    /** Starts the MIDlet on MicroEmulator's default device and returns its canvas. */
    static DictionaryCanvas launch() {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }
        };
        Common common = new Common(context);
        common.initDevice(new ArrayList<String>(), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false));
        common.startMidlet(dict.class, null);
        return dict.canvas;
    }

    /** Starts the MIDlet, waits for the last splash screen, presses a key and waits for the menu. */
    static DictionaryCanvas startToMenu() {
        DictionaryCanvas canvas = launch();
        waitForLastSplash(canvas);
        press(DictionaryCanvas.KEY_FIRE);
        waitFor(() -> !canvas.loading, "the menu");
        return canvas;
    }

    /** Starts the MIDlet and picks Словарь in the menu; returns once the list of а is shown. */
    static DictionaryCanvas openDictionary() {
        DictionaryCanvas canvas = startToMenu();
        press(DictionaryCanvas.KEY_FIRE);
        waitFor(() -> !canvas.startupPending && canvas.resultLines != null, "the list of а");
        return canvas;
    }

    /** The splash screens are three images in turn; the key wait starts just after the third. */
    static void waitForLastSplash(DictionaryCanvas canvas) {
        Object[] seen = new Object[1];
        int[] count = new int[1];
        waitFor(() -> {
            if (canvas.splashImage != null && canvas.splashImage != seen[0]) {
                seen[0] = canvas.splashImage;
                count[0]++;
            }
            return count[0] == 3;
        }, "the third splash screen");
        sleep(400);
    }

    /** A short press and release, as a user gives it; returns once the worker has taken the key. */
    static void press(int keyCode) {
        DictionaryCanvas canvas = dict.canvas;
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        waitFor(() -> canvas.pendingKey == 0, "the key to be handled");
        sleep(150);
    }

    static void type(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static void waitForWord(String word) {
        DictionaryCanvas canvas = dict.canvas;
        waitFor(() -> {
            String[] lines = canvas.resultLines;
            int at = canvas.scrollIndex + 2 * canvas.selectedIndex;
            return at >= 0 && at < lines.length && word.equals(lines[at]);
        }, "the highlighted word " + word);
    }

    /** Stops the worker of a MIDlet that a test leaves running. */
    static void stop() {
        if (dict.canvas != null) {
            dict.canvas.running = false;
        }
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
