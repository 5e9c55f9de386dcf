import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the phone runs it: MicroEmulator starts RallyMIDlet headless in this JVM, keys reach
 * the canvas with the codes the phone sends, and the game's state is read by reflection.
 */
class Phone
{
	/**
	 * MIDP key codes as the emulated phone sends them; 49 and 53 are the characters '1' and '5'.
	 */
	static final int UP = -1;
	static final int DOWN = -2;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int KEY_1 = 49;
	static final int KEY_5 = 53;
	static RallyMIDlet midlet;
	static RallyCanvas canvas;
	static long startedAt;

	static void start() throws Exception
	{
		startedAt = System.currentTimeMillis();
		// The game draws for a 96 by 65 screen; the system class loader lets the tests read the
		// same RallyCanvas statics the MIDlet uses.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "96", "65", "RallyMIDlet"});
		midlet = (RallyMIDlet) MIDletBridge.getCurrentMIDlet();
		Field field = RallyMIDlet.class.getDeclaredField("canvas");
		field.setAccessible(true);
		canvas = (RallyCanvas) field.get(midlet);
	}

	static Object get(String name) throws Exception
	{
		Field field = RallyCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		// Every field read here is static, so there is no instance.
		return field.get(null);
	}

	static int number(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception
	{
		Field field = RallyCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static int[] cars() throws Exception
	{
		return (int[]) get("carState");
	}

	static Sprite car(int ci) throws Exception
	{
		// The six cars are carObjects 32 to 37; roadside objects follow from 38.
		return ((Sprite[]) get("carObjects"))[32 + ci];
	}

	static boolean waitFor(String name, int value) throws Exception
	{
		// Gives up after 30 s and returns false, so assertTrue reports which value never came.
		long end = System.currentTimeMillis() + 30000;
		while (number(name) != value)
		{
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(10);
		}
		return true;
	}

	/**
	 * Waits for the end of a frame: key 1, which no screen reads, is pressed and the frame loop
	 * takes it and clears it.
	 */
	static void frame() throws Exception
	{
		canvas.keyPressed(KEY_1);
		canvas.keyReleased(KEY_1);
		long end = System.currentTimeMillis() + 30000;
		// Bit 128 is key 1 in both masks. After 30 s this stops waiting without failing.
		while (((number("keysPressedPending") | number("keysPressedEvents")) & 128) != 0
				&& System.currentTimeMillis() < end)
			Thread.sleep(1);
	}

	/**
	 * A short press just after a frame ends, so the next frame sees it.
	 */
	static void tap(int key) throws Exception
	{
		// The frame before keeps the press out of a key read in progress; the frame after lets its
		// effect finish before any assert.
		frame();
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		frame();
	}

	static void taps(int[] keys) throws Exception
	{
		for (int i = 0; i < keys.length; i++)
			tap(keys[i]);
	}

	static Image paint()
	{
		Image image = Image.createImage(96, 65);
		Graphics g = image.getGraphics();
		canvas.paint(g);
		return image;
	}
}
