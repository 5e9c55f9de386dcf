/*
 * Drives one running game through its menus and races with key taps, checking state read from
 * RallyCanvas after each step. All tests share the game that startGame launches once, so each test
 * must leave it in the main menu (screenMode 15), which inMainMenu checks before the next test
 * starts. choose and gameType move a cursor down until the wanted item is current and then confirm
 * it. finish rewrites the cars' packed progress words so that holding UP brings the race to state
 * 111.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

/**
 * Jobs 2 to 7, played from the main menu with the phone's keys; every test ends back in the menu.
 */
public class JobsTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Phone.start();
	}

	@Before
	public void inMainMenu() throws Exception
	{
		// Waits up to 30 seconds, as waitFor does. A test that failed midway leaves the game
		// somewhere else, so every later test fails here.
		assertTrue(Phone.waitFor("screenMode", 15));
	}

	private static void choose(int item) throws Exception
	{
		// Ends only once DOWN has brought menuSelect to item, so the menu must reach that item
		// going down from wherever the cursor is.
		while (Phone.number("menuSelect") != item)
			Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
	}

	private static void gameType(int type) throws Exception
	{
		// raceType 0 is the single race and 1 the championship. The last test uses 2 to carry on a
		// championship that was quit, at its next stage.
		while (Phone.number("raceType") != type)
			Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
	}

	/**
	 * Drives the player over the finish line on the last lap; a loss first puts the computer cars a
	 * lap ahead.
	 */
	private static void finish(boolean win) throws Exception
	{
		// Waits for the running race (state 110) and one more frame before editing the car
		// records.
		assertTrue(Phone.waitFor("gameState", 110));
		Phone.frame();
		int[] cars = Phone.cars();
		// Bits 19 to 24 of the player's progress word, entry 12 of record 0: the crossings become
		// 3 and the lap field 4, as on RulesTest's last lap. Whatever was in those bits, they
		// become 3<<19 | 4<<22 = 0x1180000.
		cars[12] = cars[12] & ~(63 << 19) | 3 << 19 | 4 << 22;
		// For a loss, each computer car's crossings (bits 19 to 21 of word ci * 17 + 12) become 5.
		// That is above the player's 3, and places rank by crossings first.
		for (int ci = 1; ci < 6 && !win; ci++)
			cars[ci * 17 + 12] = cars[ci * 17 + 12] & ~(7 << 19) | 5 << 19;
		// UP stays held across frames until the state reaches 111. tap would release it after one
		// frame.
		Phone.canvas.keyPressed(Phone.UP);
		assertTrue(Phone.waitFor("gameState", 111));
		Phone.canvas.keyReleased(Phone.UP);
	}

	@Test
	public void helpScrollsAndGoesBack() throws Exception
	{
		// Item 1 opens help, screenMode 21.
		choose(1);
		assertEquals(21, Phone.number("screenMode"));
		Phone.frame();
		// A held DOWN scrolls on every frame, so after five frames slideOffset is 20. One UP tap,
		// seen by a single frame, takes it back by 4 to 16.
		Phone.canvas.keyPressed(Phone.DOWN);
		for (int i = 0; i < 5; i++)
			Phone.frame();
		Phone.canvas.keyReleased(Phone.DOWN);
		assertEquals(20, Phone.number("slideOffset"));
		Phone.tap(Phone.UP);
		assertEquals(16, Phone.number("slideOffset"));
		// The right soft key goes back from help, options and about to the main menu (15).
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals(15, Phone.number("screenMode"));
	}

	@Test
	public void aKeyPressedAfterTheFrameReadItsKeysReachesTheNextFrame() throws Exception
	{
		// Puts the cursor on item 0 without confirming, so the FIRE below is the menu's own
		// confirm.
		while (Phone.number("menuSelect") != 0)
			Phone.tap(Phone.DOWN);
		int raceType = Phone.number("raceType");
		// The game's sound object is saved and put back after the tap, so later tests play through
		// it.
		Object speaker = Phone.get("sound");
		// The menu's confirm sound plays after its key checks: DOWN is pressed just then.
		Phone.set("sound", new Sound(256, 256L)
		{
			int presses = 1;

			public void play(int loop)
			{
				// Only the first play presses DOWN, and it does so after that frame has already
				// read its keys.
				if (presses-- > 0)
					Phone.canvas.keyPressed(Phone.DOWN);
			}
		});
		// FIRE opens game type (16). In the same frame, the replaced sound presses DOWN.
		Phone.tap(Phone.FIRE);
		Phone.canvas.keyReleased(Phone.DOWN);
		Phone.frame();
		Phone.set("sound", speaker);
		assertEquals(16, Phone.number("screenMode"));
		// raceType differs from before only if the next frame still saw the late DOWN press.
		assertFalse(raceType == Phone.number("raceType"));
		Phone.tap(Phone.RIGHT_SOFT);
	}

	@Test
	public void optionsToggleVibrationAndSound() throws Exception
	{
		// Item 2 opens options (20). FIRE toggles the current line, and DOWN moves to the sound
		// line.
		choose(2);
		assertEquals(20, Phone.number("screenMode"));
		Phone.tap(Phone.FIRE);
		assertEquals(1, Phone.number("vibraOff"));
		Phone.tap(Phone.FIRE);
		assertEquals(0, Phone.number("vibraOff"));
		Phone.taps(new int[] {Phone.DOWN, Phone.FIRE});
		assertEquals(1, Phone.number("soundOff"));
		// Toggling sound leaves vibration as it was.
		assertEquals(0, Phone.number("vibraOff"));
		Phone.tap(Phone.FIRE);
		assertEquals(0, Phone.number("soundOff"));
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals(15, Phone.number("screenMode"));
	}

	@Test
	public void aboutShowsTheCreditsAndGoesBack() throws Exception
	{
		choose(3);
		// Item 3 opens about, screenMode 19.
		assertEquals(19, Phone.number("screenMode"));
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals(15, Phone.number("screenMode"));
	}

	@Test
	public void singleRaceFromTheMenuToTheFinishThenRetryAndQuit() throws Exception
	{
		choose(0);
		// Item 0 leads to game type (16). A single race then goes to car choice (17).
		assertEquals(16, Phone.number("screenMode"));
		gameType(0);
		assertEquals(17, Phone.number("screenMode"));
		// RIGHT steps selectedCar by one and wraps over 6, so car 5 becomes 0.
		int car = (Phone.number("selectedCar") + 1) % 6;
		Phone.tap(Phone.RIGHT);
		assertEquals(car, Phone.number("selectedCar"));
		// FIRE is sent only once slideOffset is back to 0.
		assertTrue(Phone.waitFor("slideOffset", 0));
		Phone.tap(Phone.FIRE);
		assertEquals(18, Phone.number("screenMode"));
		// Tracks wrap over 4, and the chosen track becomes currentStage.
		int track = (Phone.number("selectedTrack") + 1) % 4;
		Phone.taps(new int[] {Phone.RIGHT, Phone.FIRE});
		assertEquals(track, RallyCanvas.currentStage);
		assertTrue(Phone.waitFor("screenMode", 0));
		// Entry 16 of the player's record holds the chosen car.
		assertEquals(car, Phone.cars()[16]);
		assertTrue(Phone.waitFor("gameState", 110));
		// KEY_5 switches cameraMode between 2 and 3.
		Phone.tap(Phone.KEY_5);
		assertEquals(3, Phone.number("cameraMode"));
		Phone.tap(Phone.KEY_5);
		assertEquals(2, Phone.number("cameraMode"));
		finish(true);
		assertTrue(Phone.waitFor("gameState", 117));
		// A win gives place 0. In positions, entry 44 is positive and entries 44 to 46 add up to
		// entry 47.
		assertEquals(0, Phone.number("playerPlace"));
		int[] times = (int[]) Phone.get("positions");
		assertTrue(times[44] > 0);
		assertEquals(times[44] + times[45] + times[46], times[47]);
		Phone.tap(Phone.FIRE);
		assertTrue(Phone.waitFor("gameState", 100));
		// FIRE at the results restarts the race through state 100. The player's bits 19 to 24 are
		// back to crossings 0 and lap 2, which is 2<<3 = 16.
		assertEquals(2 << 3, Phone.cars()[12] >> 19 & 63);
		finish(true);
		assertTrue(Phone.waitFor("gameState", 117));
		// DOWN then FIRE quits to the main menu.
		Phone.taps(new int[] {Phone.DOWN, Phone.FIRE});
		assertTrue(Phone.waitFor("screenMode", 15));
	}

	@Test
	public void pauseContinuesRestartsAndQuits() throws Exception
	{
		choose(0);
		gameType(0);
		// Two FIREs take the default car and track into the race.
		Phone.taps(new int[] {Phone.FIRE, Phone.FIRE});
		assertTrue(Phone.waitFor("gameState", 110));
		// LEFT_SOFT pauses the race. The total in positions[47] then stays the same over a frame.
		Phone.tap(Phone.LEFT_SOFT);
		assertTrue(Phone.canvas.isPaused());
		int time = ((int[]) Phone.get("positions"))[47];
		Phone.frame();
		assertEquals(time, ((int[]) Phone.get("positions"))[47]);
		Phone.tap(Phone.FIRE);
		assertFalse(Phone.canvas.isPaused());
		// RIGHT_SOFT pauses as well. DOWN then FIRE restarts, which unpauses and runs the race
		// from state 100 to 110.
		Phone.taps(new int[] {Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE});
		assertFalse(Phone.canvas.isPaused());
		assertTrue(Phone.waitFor("gameState", 100));
		assertTrue(Phone.waitFor("gameState", 110));
		// Losing and regaining the screen pauses the race.
		Phone.canvas.hideNotify();
		Phone.canvas.showNotify();
		assertTrue(Phone.canvas.isPaused());
		// From the pause menu, UP then FIRE quits to the main menu.
		Phone.taps(new int[] {Phone.UP, Phone.FIRE});
		assertTrue(Phone.waitFor("screenMode", 15));
	}

	@Test
	public void championshipScoresAStageThenLosesItsLivesToGameOver() throws Exception
	{
		choose(0);
		gameType(1);
		// A single FIRE here leads into the race at stage 0.
		Phone.tap(Phone.FIRE);
		assertEquals(0, RallyCanvas.currentStage);
		finish(true);
		assertTrue(Phone.waitFor("gameState", 116));
		int[] cars = Phone.cars();
		int points = 0;
		for (int ci = 0; ci < 6; ci++)
			points += cars[ci * 17 + 15] & 255;
		assertEquals(9, cars[15] & 255);
		assertEquals(9 + 6 + 3 + 1, points);
		assertEquals(0, cars[15] >> 8 & 7);
		Phone.tap(Phone.FIRE);
		// FIRE after a won stage (116) starts stage 1.
		assertTrue(Phone.waitFor("screenMode", 0));
		assertEquals(1, RallyCanvas.currentStage);
		// Each loss replays the same stage, and the lives shown go 2, then 1.
		for (int lives = 2; lives > 0; lives--)
		{
			finish(false);
			assertTrue(Phone.waitFor("gameState", 117));
			assertEquals(lives, Phone.number("lives"));
			Phone.tap(Phone.FIRE);
			assertTrue(Phone.waitFor("gameState", 100));
			assertEquals(1, RallyCanvas.currentStage);
		}
		// The third loss ends in 118. FIRE then goes to the main menu with stageIndex reset to -1.
		finish(false);
		assertTrue(Phone.waitFor("gameState", 118));
		Phone.tap(Phone.FIRE);
		assertTrue(Phone.waitFor("screenMode", 15));
		assertEquals(-1, Phone.number("stageIndex"));
	}

	@Test
	public void championshipContinuesAfterQuitAndEndsOnThePodium() throws Exception
	{
		choose(0);
		gameType(1);
		Phone.tap(Phone.FIRE);
		for (int stage = 0; stage < 4; stage++)
		{
			assertTrue(Phone.waitFor("screenMode", 0));
			assertEquals(stage, RallyCanvas.currentStage);
			finish(true);
			// Stages 0 to 3 are won in turn. The last win gives 119 instead of 116.
			assertTrue(Phone.waitFor("gameState", stage < 3 ? 116 : 119));
			// After stage 2 the player quits to the menu, and game type 2 picks the championship
			// up at stage 3, which the next pass checks.
			if (stage == 2)
			{
				Phone.taps(new int[] {Phone.DOWN, Phone.FIRE});
				assertTrue(Phone.waitFor("screenMode", 15));
				choose(0);
				gameType(2);
			}
			else
				Phone.tap(Phone.FIRE);
		}
		// After the last stage, screenMode 30 comes with the player's standing at 0. FIRE then
		// goes to 14 and on to the main menu.
		assertTrue(Phone.waitFor("screenMode", 30));
		assertEquals(0, Phone.cars()[15] >> 8 & 7);
		Phone.tap(Phone.FIRE);
		assertEquals(14, Phone.number("screenMode"));
		assertTrue(Phone.waitFor("screenMode", 15));
	}
}
