import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class inside MicroEmulator's own headless device: GameMIDlet is started as the
 * emulator starts it (record stores in memory), and the test class is loaded by the same
 * MIDlet class loader, so it sees the game's classes as GameMIDlet joined them.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {

    private static MIDletClassLoader loader;

    /**
     * The test class is loaded again by the MIDlet's loader, so the game classes it names are the
     * ones the running MIDlet uses, with their static state.
     */
    public EmulatorRunner(Class testClass) throws Exception {
        super(midletLoader().loadClass(testClass.getName()));
    }

    /**
     * Synchronized and cached, so the emulator starts only once for all test classes.
     */
    private static synchronized MIDletClassLoader midletLoader() throws Exception {
        if (loader == null) {
            Headless headless = new Headless();
            // Headless keeps its emulator in a private field, which is reached by reflection.
            java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(headless);
            List params = new ArrayList();
            params.add("--rms");
            // Record stores live in memory, so every run starts without saved data.
            params.add("memory");
            params.add("GameMIDlet");
            emulator.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            emulator.initMIDlet(true);
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // These stay shared with JUnit's own loader, so JUnit finds the annotations and this
            // runner on the reloaded class.
            String[] shared = {"org.junit.Test", "org.junit.Test$None", "org.junit.Before", "org.junit.After",
                    "org.junit.runner.RunWith", EmulatorRunner.class.getName()};
            for (int i = 0; i < shared.length; i++) {
                loader.disableClassPreporcessing(shared[i]);
            }
        }
        return loader;
    }
}
