package harness;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/** Runs each test in a class loader of its own, so that the game's statics start
 ** fresh as they do on a phone, on one window-less MicroEmulator for all tests
 ** (default device, records kept in memory, the properties of the test .jad). */

public final class Handset extends BlockJUnit4ClassRunner {
	
	public Handset(Class<?> test) throws InitializationError {
		super(test);
	}
	
	protected Object createTest() throws Exception {
		// The emulator is booted once, before the first test class is loaded in its own loader.
		boot();
		// The test instance comes from a fresh loader, so the game's statics start from their
		// first values.
		return fresh(getTestClass().getJavaClass()).getConstructor().newInstance();
	}
	
	protected Statement methodInvoker(FrameworkMethod method, Object test) {
		try {
			// The method is looked up again on the fresh class. The one JUnit found belongs to the
			// class from the parent loader and cannot be invoked on this instance.
			return super.methodInvoker(new FrameworkMethod(test.getClass().getMethod(method.getName())), test);
		}
		catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/** Runs a method of the test's class as a new start of the program: in a class
	 ** loader of its own, against the same record store */
	public static void startAgain(Object test, String method, String argument) throws Throwable {
		// A new loader resets the statics, while the one emulator and its in-memory records carry
		// over.
		Class<?> again = fresh(test.getClass());
		try {
			again.getMethod(method, String.class).invoke(again.getConstructor().newInstance(), argument);
		}
		catch (InvocationTargetException e) {
			// The cause is rethrown so the test fails with its own assertion, not a reflection
			// wrapper.
			throw e.getCause();
		}
	}
	
	private static Class<?> fresh(Class<?> test) throws Exception {
		// Both the game and the tests are loaded again from these places by Isolated.
		URL game = Class.forName("com.slg.j2me.game.GameApp").getProtectionDomain().getCodeSource().getLocation();
		URL tests = test.getProtectionDomain().getCodeSource().getLocation();
		return new Isolated(new URL[] { game, tests }).loadClass(test.getName());
	}
	
	private static synchronized void boot() throws Exception {
		if (booted)
			return;
		
		// The emulator is taken from Headless by reflection, so no window is made.
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		Common common = (Common)emulator.get(new Headless());
		// "--rms memory" keeps the records in memory, shared by every test of the run.
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
		 new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		
		JadProperties jad = new JadProperties();
		jad.read(Handset.class.getResourceAsStream("/cricket.jad"));
		// The test .jad is set on Common, so the MIDlet's properties come from it.
		Field properties = Common.class.getDeclaredField("jad");
		properties.setAccessible(true);
		properties.set(common, jad);
		
		MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
		booted = true;
	}
	
	private static boolean booted = false;
	
	/** Loads the game and the tests itself; the host and the libraries come from the parent */
	private static final class Isolated extends URLClassLoader {
		Isolated(URL[] urls) {
			super(urls, Handset.class.getClassLoader());
		}
		
		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Only the game and test packages load here. The host, MicroEmulator and JUnit come
			// from the parent, so every loader shares one emulator.
			if (!name.startsWith("unnamed.") && !name.startsWith("com.slg."))
				return super.loadClass(name, resolve);
			// A loader can define a class only once, so a class it already made is returned.
			Class<?> loaded = findLoadedClass(name);
			return (loaded != null) ? loaded : findClass(name);
		}
	}
}
