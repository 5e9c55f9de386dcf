import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 1: the phone starts the MIDlet, which loads, shows the title for four seconds and then the
 * main menu, whose right soft key ends the MIDlet.
 */
public class StartAndExitTest
{
	@Test
	public void startsThroughTheTitleToTheMenuAndExits() throws Exception
	{
		Phone.start();
		// Screen 14 is the title and 15 the main menu.
		assertTrue(Phone.waitFor("screenMode", 14));
		assertTrue(Phone.waitFor("screenMode", 15));
		// At least 4 s have passed since start, so the title was shown for its full time.
		assertTrue(System.currentTimeMillis() - Phone.startedAt >= 4000);
		assertEquals(0, Phone.number("menuSelect"));
		Phone.frame();
		// The press alone ends the MIDlet; MicroEmulator is given 10 s to drop it.
		Phone.canvas.keyPressed(Phone.RIGHT_SOFT);
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == Phone.midlet && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue(MIDletBridge.getCurrentMIDlet() != Phone.midlet);
	}
}
