/*
 * Checks the race rules by calling RallyCanvas directly once its frame loop has stopped, so no
 * other thread changes state between a test's writes and its asserts. race loads a stage and
 * resets the race. The helpers read the loaded map bytes: the first 16384 are a 128 by 128 tile
 * grid, and 9-byte checkpoint records start at byte 16397. They also write positions and progress
 * words into carState's 17-int records. Tests then call update, updateCar or paint and compare
 * packed fields with worked numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, frame by frame: the game is started by the phone and driven into a
 * race, then its frame loop is stopped and each test steps RallyCanvas itself.
 */
public class RulesTest
{
	@BeforeClass
	public static void raceThenStopTheFrameLoop() throws Exception
	{
		Phone.start();
		assertTrue(Phone.waitFor("screenMode", 15));
		// Four FIREs take the default choices from the main menu into a race.
		Phone.taps(new int[] {Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE});
		assertTrue(Phone.waitFor("screenMode", 0));
		// The thread is read before stop and joined after it, so the loop has ended before any
		// test steps the canvas.
		Field field = RallyCanvas.class.getDeclaredField("gameThread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(Phone.canvas);
		Phone.canvas.stop();
		thread.join(10000);
	}

	private static void race(int stage) throws Exception
	{
		RallyCanvas.currentStage = stage;
		// raceType 0 is the single race; the championship test switches to 1 afterwards.
		Phone.set("raceType", new Integer(0));
		Phone.canvas.loadLevel();
		RallyCanvas.initRace();
		RallyCanvas.gameState = 110;
		Phone.set("screenMode", new Integer(0));
		Phone.set("cameraMode", new Byte((byte) 2));
		// Keys are cleared so nothing held or pressed in an earlier test reaches update.
		Phone.set("keysDown", new Integer(0));
		Phone.set("keysPressedEvents", new Integer(0));
	}

	private static byte[] tiles() throws Exception
	{
		return (byte[]) Phone.get("tileData");
	}

	/**
	 * A map position in units, from a byte of a checkpoint record (a quarter of it).
	 */
	private static int unit(int checkpoint, int offset) throws Exception
	{
		// Records are 9 bytes each from byte 16397, and byte 16396 holds their count. A byte is a
		// quarter of the position, so byte 100 gives 400 units.
		return (tiles()[16397 + checkpoint * 9 + offset] & 0xFF) << 2;
	}

	private static int tile(int x, int y) throws Exception
	{
		// 8 units a tile and 128 tiles a row: (724, 560) reads byte 70 * 128 + 90 = 9050.
		return tiles()[(y >> 3 << 7) + (x >> 3)] & 0xFF;
	}

	private static void place(int ci, int x, int y) throws Exception
	{
		int[] cars = Phone.cars();
		// Positions carry 8 fraction bits. Both the record (entries 13 and 14) and the Sprite are
		// set, and the velocity entries 0 and 1 are zeroed.
		Phone.car(ci).x = cars[ci * 17 + 13] = x << 8;
		Phone.car(ci).y = cars[ci * 17 + 14] = y << 8;
		cars[ci * 17] = cars[ci * 17 + 1] = 0;
	}

	/**
	 * One frame in which the player moves over checkpoint k's line, forward or back.
	 */
	private static void cross(int k, boolean forward) throws Exception
	{
		// Bytes 2 and 3 give the line's direction, scaled by 127. The car starts 4 units to one
		// side of the line point and ends 4 units to the other. Forward starts on the side the
		// start slots lie on: with dx 127 and dy 0, it goes from y + 4 to y - 4.
		int step = forward ? 4 : -4;
		int dx = tiles()[16397 + k * 9 + 2];
		int dy = tiles()[16397 + k * 9 + 3];
		place(0, unit(k, 0) - step * dy / 127, unit(k, 1) + step * dx / 127);
		// Only the Sprite is moved to the far side; the record still holds the near point when
		// update runs.
		Phone.car(0).x = unit(k, 0) + step * dy / 127 << 8;
		Phone.car(0).y = unit(k, 1) - step * dx / 127 << 8;
		Phone.canvas.update();
	}

	private static int progress(int ci, int shift, int mask) throws Exception
	{
		// In word 12, as the tests read it: the next checkpoint is in bits 8 to 15, the place in
		// 16 to 18, the crossings in 19 to 21, and the lap from bit 22.
		return Phone.cars()[ci * 17 + 12] >> shift & mask;
	}

	@Test
	public void lapsCountAfterTheStartCrossingInCheckpointOrderAndNotTwiceWhenReversing() throws Exception
	{
		race(0);
		int count = tiles()[16396];
		cross(0, true);
		assertEquals(1, progress(0, 19, 7));
		assertEquals(2, progress(0, 22, 7));
		assertEquals(1, progress(0, 8, 255));
		cross(0, false);
		assertEquals(0, progress(0, 8, 255));
		assertEquals(0, progress(0, 19, 7));
		cross(0, true);
		assertEquals(1, progress(0, 19, 7));
		// Checkpoint 3, crossed out of order, leaves the next checkpoint at 1.
		cross(3, true);
		assertEquals(1, progress(0, 8, 255));
		for (int lap = 3; lap <= 5; lap++)
		{
			for (int k = 1; k < count; k++)
			{
				cross(k, true);
				// Each checkpoint crossed in order makes k + 1 next, wrapping to 0 after the last.
				assertEquals((k + 1) % count, progress(0, 8, 255));
			}
			assertEquals(110, RallyCanvas.gameState);
			cross(0, true);
			assertEquals(lap, progress(0, 22, 7));
		}
		assertEquals(111, RallyCanvas.gameState);
		int[] times = (int[]) Phone.get("positions");
		assertTrue(times[44] > 0 && times[45] > 0 && times[46] > 0);
		assertEquals(times[44] + times[45] + times[46], times[47]);
	}

	@Test
	public void aTurnSignFollowsItsCheckpointAndFacingBackShowsWrongWay() throws Exception
	{
		race(0);
		cross(0, true);
		assertEquals(0, Phone.number("warningFlags"));
		cross(1, true);
		// Crossing checkpoint 1 sets warningFlags to 5 and countdown to 3072.
		assertEquals(5, Phone.number("warningFlags"));
		assertEquals(3072, Phone.number("countdown"));
		// Flipping bit 15 of the heading turns the car half round, since a full turn is 65536. Two
		// updates later the flags read 8.
		Phone.cars()[4] ^= 32768;
		Phone.canvas.update();
		Phone.canvas.update();
		assertEquals(8, Phone.number("warningFlags"));
	}

	private static void progress(int ci, int crossings, int next, int x, int y) throws Exception
	{
		place(ci, x, y);
		// next goes in both bits 0 to 7 and bits 8 to 15, crossings at bit 19 and lap 2 at bit 22.
		// The place bits start at 0.
		Phone.cars()[ci * 17 + 12] = next | next << 8 | crossings << 19 | 2 << 22;
	}

	@Test
	public void placesGoByCrossingsThenNextCheckpointThenDistance() throws Exception
	{
		race(0);
		// Car 3 leads on 2 crossings. Among cars with 1 crossing, next 0 (car 1, at checkpoint 15)
		// ranks above next 9. Car 5, halfway from checkpoint 8 to 9, beats car 0 at checkpoint 8.
		// Car 2 with next 4 follows, and car 4, as race left it, comes last.
		progress(3, 2, 1, unit(0, 4), unit(0, 5));
		progress(1, 1, 0, unit(15, 4), unit(15, 5));
		progress(5, 1, 9, (unit(8, 4) + unit(9, 4)) / 2, (unit(8, 5) + unit(9, 5)) / 2);
		progress(0, 1, 9, unit(8, 4), unit(8, 5));
		progress(2, 1, 4, unit(3, 4), unit(3, 5));
		Phone.canvas.update();
		int[] order = {3, 1, 5, 0, 2, 4};
		for (int place = 0; place < 6; place++)
			assertEquals(place, progress(order[place], 16, 7));
		// playerPlace follows car 0's place, 3.
		assertEquals(3, Phone.number("playerPlace"));
	}

	@Test
	public void theRoadEdgeBouncesThePlayerOnlyWhereItIsAWallAndCarsBump() throws Exception
	{
		int[] cars = Phone.cars();
		for (int stage = 0; stage < 4; stage += 2)
		{
			race(stage);
			// At heading 0 with speed 1024 along x.
			place(0, 724, 560);
			cars[4] = 0;
			cars[0] = 1024;
			RallyCanvas.updateCar(0);
			if (stage == 0)
			{
				assertEquals(724 << 8, Phone.car(0).x);
				assertTrue(cars[0] <= -394);
			}
			else
				assertTrue(Phone.car(0).x > 726 << 8);
		}
		race(0);
		// Car 1 sits 12 units below the player, who faces heading 16384 and moves down at 1024.
		// Afterwards the player's y speed is below 512 and car 1's is positive.
		place(0, 702, 540);
		place(1, 702, 552);
		cars[4] = 16384;
		cars[1] = 1024;
		RallyCanvas.updateCar(0);
		assertTrue(cars[1] < 512);
		assertTrue(cars[17 + 1] > 0);
	}

	@Test
	public void computerCarsLapEveryTrackByTheirWaypoints() throws Exception
	{
		for (int stage = 0; stage < 4; stage++)
		{
			race(stage);
			// 900 frames per stage, after which every computer car must have at least 2 crossings.
			for (int frame = 0; frame < 900; frame++)
				Phone.canvas.update();
			for (int ci = 1; ci < 6; ci++)
				assertTrue("stage " + stage + " car " + ci, progress(ci, 19, 7) >= 2);
		}
	}

	@Test
	public void championshipScoresByPlaceAndRanksByPoints() throws Exception
	{
		race(0);
		Phone.set("raceType", new Integer(1));
		int[] cars = Phone.cars();
		int[] places = {2, 0, 1, 3, 5, 4};
		int[] before = {0, 0, 3, 0, 20, 0};
		for (int ci = 0; ci < 6; ci++)
		{
			// Entry 15 gets the car index from bit 11 and the points in its low byte. Entry 12
			// gets only the place.
			cars[ci * 17 + 15] = ci << 11 | before[ci];
			cars[ci * 17 + 12] = places[ci] << 16;
		}
		RallyCanvas.gameState = 114;
		// With stateTimer at 256, one paint moves the state on: 114 to 115, and later 115 to 116.
		Phone.set("stateTimer", new Integer(256));
		Phone.paint();
		// Places 0 to 3 add 9, 6, 3 and 1 points. Car 2, placed 1, has 3 + 6 = 9, and car 4,
		// placed 5, stays on 20.
		int[] points = {3, 9, 9, 1, 20, 0};
		for (int ci = 0; ci < 6; ci++)
			assertEquals(points[ci], cars[ci * 17 + 15] & 255);
		assertEquals(115, RallyCanvas.gameState);
		Phone.set("stageIndex", new Integer(1));
		Phone.set("stateTimer", new Integer(256));
		Phone.paint();
		// Standings go by points: car 4 (20) first, then cars 1 and 2 tied on 9 with car 1 ahead,
		// then car 0 (3), car 3 (1) and car 5 (0).
		int[] standings = {3, 1, 2, 4, 0, 5};
		for (int ci = 0; ci < 6; ci++)
			assertEquals(standings[ci], cars[ci * 17 + 15] >> 8 & 7);
		assertEquals(116, RallyCanvas.gameState);
	}

	@Test
	public void gameOverAndTheLastStageMenuAnswerSelectAfterAnEarlierQuit() throws Exception
	{
		race(0);
		Phone.set("raceType", new Integer(1));
		Phone.set("playerPlace", new Integer(4));
		Phone.set("lives", new Integer(1));
		Phone.set("stageIndex", new Integer(1));
		Phone.set("retrySelect", new Integer(1));
		// A championship loss in place 4 on the last life, taken from state 113, gives 118.
		RallyCanvas.gameState = 113;
		Phone.set("stateTimer", new Integer(256));
		Phone.paint();
		assertEquals(118, RallyCanvas.gameState);
		// fire, as the frame loop takes it from keyPressed
		Phone.set("keysPressedEvents", new Integer(8388608));
		Phone.canvas.update();
		// Fire in 118 sets screenMode 11 and stageIndex -1, even with retrySelect left at 1.
		assertEquals(11, Phone.number("screenMode"));
		assertEquals(-1, Phone.number("stageIndex"));
		Phone.set("screenMode", new Integer(0));
		Phone.set("stageIndex", new Integer(3));
		Phone.set("retrySelect", new Integer(1));
		// With stageIndex 3, scoring from 115 leads to 119, and the next update sets screenMode
		// 13.
		RallyCanvas.gameState = 115;
		Phone.set("stateTimer", new Integer(256));
		Phone.paint();
		assertEquals(119, RallyCanvas.gameState);
		Phone.canvas.update();
		assertEquals(13, Phone.number("screenMode"));
	}

	@Test
	public void theDataFilesLoadEveryStageAndTheMenus() throws Exception
	{
		for (int stage = 0; stage < 4; stage++)
		{
			RallyCanvas.currentStage = stage;
			Phone.canvas.loadLevel();
			// The road is tile 8 on stages 0 and 1 and tile 61 on stages 2 and 3.
			int road = stage < 2 ? 8 : 61;
			assertTrue(stage < 2 ? tile(0, 0) <= 3 : tile(0, 0) == 8);
			int count = tiles()[16396];
			assertTrue(count >= 12);
			for (int k = 0; k < count; k++)
			{
				// The low 6 bits of byte 7 point to the next checkpoint and those of byte 8 to the
				// previous one, forming a ring. Bytes 4 and 5 mark a point on road.
				assertEquals((k + 1) % count, tiles()[16397 + k * 9 + 7] & 0x3F);
				assertEquals(k, tiles()[16397 + (k + 1) % count * 9 + 8] & 0x3F);
				assertEquals(road, tile(unit(k, 4), unit(k, 5)));
			}
			for (int s = 0; s < 6; s++)
			{
				int x = (tiles()[16384 + s * 2] & 0xFF) << 2;
				int y = (tiles()[16385 + s * 2] & 0xFF) << 2;
				assertEquals(road, tile(x, y));
				assertTrue((x - unit(0, 0)) * -tiles()[16400] + (y - unit(0, 1)) * tiles()[16399] >= 0);
				for (int o = 0; o < s; o++)
				{
					int ox = ((tiles()[16384 + o * 2] & 0xFF) << 2) - x;
					int oy = ((tiles()[16385 + o * 2] & 0xFF) << 2) - y;
					assertTrue(ox * ox + oy * oy >= 256);
				}
			}
			Picture[] pictures = (Picture[]) Phone.get("pictures");
			// Every loaded sprite picture has a size, and every object from index 38 on has a
			// picture at picBase + 4.
			for (int i = 0; i < Phone.number("spriteCount"); i++)
				assertTrue(pictures[i].width > 0 && pictures[i].height > 0);
			Sprite[] sprites = (Sprite[]) Phone.get("carObjects");
			assertTrue(Phone.number("objectCount") > 38);
			for (int i = 38; i < Phone.number("objectCount"); i++)
				assertNotNull(pictures[sprites[i].picBase + 4]);
		}
		// Stage -1 loads the menus. Picture 42 fills the 96 by 65 screen with 6240 pixels.
		RallyCanvas.currentStage = -1;
		Phone.canvas.loadLevel();
		Picture[] pictures = (Picture[]) Phone.get("pictures");
		assertEquals(96 * 65, pictures[42].pixels.length);
		for (int i = 0; i < 42; i++)
			assertTrue(pictures[i].width >= 6 && pictures[i].height >= 6);
	}

	/**
	 * A computer car at speed 2000 on a fast surface tile, throttle on, steers for 6 frames and then
	 * goes straight; the slip is its heading less its direction of travel, in degrees.
	 */
	private static double[] slips(int heading) throws Exception
	{
		int[] cars = Phone.cars();
		place(1, 512, 512);
		cars[17 + 3] = 0;
		// Entry 5 is the input word; bit 31 alone is set for the standing frame.
		cars[17 + 5] = 0x80000000;
		// standing still for a frame, the car takes the surface's grip
		RallyCanvas.updateCar(1);
		cars[17 + 4] = heading;
		// A turn is 65536 heading units, so 8192 is 45 degrees and speed 2000 splits into about
		// 1414 on each axis.
		cars[17] = (int) Math.round(2000 * Math.cos(heading * Math.PI / 32768));
		cars[17 + 1] = (int) Math.round(2000 * Math.sin(heading * Math.PI / 32768));
		double[] slip = new double[12];
		for (int frame = 0; frame < 12; frame++)
		{
			cars[17 + 5] = 0x80000000 | 1 | (frame < 6 ? 4 : 0);
			RallyCanvas.updateCar(1);
			double angle = Math.toDegrees(cars[17 + 4] * Math.PI / 32768 - Math.atan2(cars[17 + 1], cars[17]));
			// Wraps the angle into [-180, 180): 190 becomes 190 - 360 = -170.
			slip[frame] = angle - 360 * Math.floor((angle + 180) / 360);
		}
		return slip;
	}

	@Test
	public void slipIsTheSameWhicheverWayTheCarFaces() throws Exception
	{
		race(0);
		// Every tile becomes 61, the road of stages 2 and 3, so the surface is the same wherever
		// the car goes.
		Arrays.fill(tiles(), 0, 16384, (byte) 61);
		double[] straight = slips(0);
		double[] diagonal = slips(8192);
		for (int frame = 0; frame < 12; frame++)
			assertEquals(straight[frame], diagonal[frame], 2.0);
	}
}
