/*
 * Runs a rally racing game on a 96-pixel-wide full-screen canvas. One thread steps a screen-mode
 * state machine, with frames at least 133 ms apart, that drives menus, loads track and sprite
 * resources, simulates six cars and repaints. All game state is static and shared: carState holds
 * 17 fixed-point ints per car, carObjects holds depth-bucket heads, the car sprites and the track
 * objects, and positions is reused for ground row distances, race sorting and lap times. A race
 * needs loadLevel, then initRace, then update on every frame, with drawScreen rendering the
 * backdrop, ground and sprites from the camera that updateCamera sets. Key events arrive on the UI
 * thread and are merged into bit masks under the canvas lock.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Extends FullCanvas so the whole display is drawn here, and is its own Runnable so start runs the
 * game loop in run on a new thread.
 */
class RallyCanvas extends FullCanvas implements Runnable
{
	/**
	 * Computer cars brake when faster than this and within 80 map units of their target point; the
	 * value is in the same units as carState[2].
	 */
	private static final int SPEED_HIGH = 1704;
	/**
	 * Computer cars that are turning toward their target always accelerate while below this speed.
	 */
	private static final int SPEED_LOW = 1536;
	/**
	 * 512 map units in the 1/256 fixed point used for positions; an object whose x or y lies
	 * further than this from the camera, or whose forward range reaches it, is not drawn.
	 */
	private static final int BIG_SCALE = 131072;
	/**
	 * Screen row where the 32-row ground strip starts; the sky and backdrop are drawn above it and
	 * sprite feet are placed relative to it.
	 */
	private static int gameAreaHeight;
	// sine table (256 entries), arctangent table (from 256), car handling values (from 334),
	// car stats (from 358) and packed track outline lines (from 364)
	private static final int[] SIN_TABLE =
	{
		0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126, 132,
		137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223,
		226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256, 256,
		256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239, 237, 234, 231, 229, 226, 223,
		220, 216, 213, 209, 206, 202, 198, 194, 190, 185, 181, 177, 172, 167, 162, 157, 152, 147, 142, 137, 132,
		126, 121, 115, 109, 104, 98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6, 0, -6, -13, -19,
		-25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92, -98, -104, -109, -115, -121, -126, -132,
		-137, -142, -147, -152, -157, -162, -167, -172, -177, -181, -185, -190, -194, -198, -202, -206, -209,
		-213, -216, -220, -223, -226, -229, -231, -234, -237, -239, -241, -243, -245, -247, -248, -250, -251,
		-252, -253, -254, -255, -255, -256, -256, -256, -256, -256, -255, -255, -254, -253, -252, -251, -250,
		-248, -247, -245, -243, -241, -239, -237, -234, -231, -229, -226, -223, -220, -216, -213, -209, -206,
		-202, -198, -194, -190, -185, -181, -177, -172, -167, -162, -157, -152, -147, -142, -137, -132, -126,
		-121, -115, -109, -104, -98, -92, -86, -80, -74, -68, -62, -56, -50, -44, -38, -31, -25, -19, -13, -6,
		0, 1, 1, 2, 3, 3, 4, 4, 5, 6, 6, 7, 8, 8, 9, 10, 10, 11, 12, 12, 13, 14, 14, 15, 16, 16, 17, 18, 18, 19,
		20, 21, 21, 22, 23, 24, 24, 25, 26, 27, 28, 28, 29, 30, 31, 32, 174, 89, 81, 76, 25, 51, 102, 25, 174,
		115, 76, 51, 87, 25, 102, 25, 174, 128, 38, 76, 51, 51, 81, 25, 174, 102, 76, 51, 81, 25, 102, 25, 217,
		3271, 256, 409, 260, 2949, 217, 388, 217, 3916, 202, 368, 242, 3640, 163, 388, 307, 2949, 181, 368, 174,
		4608, 163, 388, 6571847, 5587029, 5199175, 4214607, 4669540, 4219961, 118621967, 387188755, 454563604,
		455678744, 489495337, 490282285, 540679738, 555032889, 470688021, 135142414, 1246477, 2228243, 52756514,
		53019429, 2884393, 3211308, 87294258, 154404148, 238619189, 288951865, 372576824, 204474931, 355470384,
		406132016, 523639094, 657137462, 657008427, 405349928, 371857194, 354948393, 304550951, 271127079,
		220532521, 270601509, 337711137, 388306210, 689051685, 655173906, 84748045, 34996754, 68682262,
		68879384, 35456027, 36635165, 205062703, 372837433, 456332857, 506665779, 523706164, 574234423,
		657662522, 623716147, 523052333, 455876140, 321722925, 271192877, 556279085, 338174248, 271193128,
		136581162, 136382500, 186517537, 220072734, 321064222, 539169571, 589242403, 588849951, 521675288,
		454827800, 370940700, 286725660, 169283863, 84871703, 286200087, 84873230, 34735375, 102106646,
		85591319, 69272603, 136578081, 136775716, 86640679, 87033130, 120718640, 171050802, 237898290,
		237702702, 170331691, 170199591, 237177636, 253628194, 303763230, 387650075, 421336859, 454760733,
		572201755, 605626907, 555033625, 269754645, 136056852, 118949659
	};
	/**
	 * Both sizes are read once; they set gameAreaHeight and the repaint region.
	 */
	private final int screenHeight;
	private final int screenWidth;
	/**
	 * The loop in run keeps going only while this still refers to its own thread, so stop ends it
	 * by setting null.
	 */
	private volatile Thread gameThread = null;
	/**
	 * Tone data handed unchanged to Sound.init with type 1; each array is set once in the static
	 * block.
	 */
	private static final byte[] sndCrash;
	private static final byte[] sndOvertake;
	/**
	 * Crash and bump sounds play only while this is zero or below; each race frame lowers it by
	 * 256.
	 */
	private static int soundMuteTimer;
	private static final byte[] sndCursor;
	/**
	 * One Sound shared by all effects, created in the constructor with gain 255; each effect calls
	 * init and play on it.
	 */
	private static Sound sound;
	private static final byte[] sndConfirm;
	private static final byte[] sndCancel;
	/**
	 * Index in pictures of the first backdrop panel; panoramaStrips adds 0..3 to it per quarter of
	 * the panorama.
	 */
	private static int backdropBase;
	/**
	 * 0xRRGGBB sky colour built from the first pixel of the first backdrop panel.
	 */
	private static int skyColor;
	/**
	 * Four 2-bit fields, one per quarter of the 360-degree panorama, each choosing which backdrop
	 * panel is drawn there.
	 */
	private static int panoramaStrips;
	/**
	 * View direction as a 0..255 angle from heading(); car frames are chosen relative to it and
	 * the finish camera uses it for its yaw.
	 */
	private static int cameraHeading;
	/**
	 * Used both by computeSteps for the ground row distances and by the sprite projection;
	 * updateCamera sets 40, 75 or 56 by mode.
	 */
	private static int cameraDistance;
	/**
	 * Index of the car the camera follows; updateCamera and the HUD read that car's state.
	 */
	private static byte cameraTarget;
	/**
	 * Unit vector from camera to target, scaled by 256; drawScreen turns it into ground step
	 * vectors and the backdrop angle.
	 */
	private static int camDirY;
	private static int camDirX;
	/**
	 * 2 close chase, 3 far chase, 4 camera ahead of the car, 5 orbit by camYaw and camZoom, 6
	 * fixed point at camX and camY.
	 */
	private static byte cameraMode;
	/**
	 * Camera position in the same 1/256 map units as sprite x and y.
	 */
	private static int camX;
	private static int camY;
	/**
	 * 16-bit angle for the orbit mode; each race frame adds 1024, so one full turn takes 64
	 * frames.
	 */
	private static int camYaw;
	/**
	 * Angle the intro camera still lags behind car 0's heading; it falls by 1792 a frame from
	 * 32768, so the swing ends after 19 frames.
	 */
	private static int camYawSpeed;
	/**
	 * Orbit distance in map units; the intro lowers it by 6 a frame down to 16.
	 */
	private static int camZoom;
	private static final String NAME_FARGUS = "  Fargus";
	private static final String NAME_LOCUST = "  Locust";
	private static final String NAME_IMPRESSER = " Impresser";
	private static final String NAME_SPRITE = "  Sprite";
	private static final String NAME_REAKTOR = "  Reaktor";
	private static final String NAME_CARROLER = "  Carroler";
	/**
	 * Indexed by car model 0..5; the leading spaces place a name inside the selection bar, and the
	 * standings list trims them.
	 */
	private static final String[] carNames =
	{
		NAME_FARGUS, NAME_LOCUST, NAME_IMPRESSER, NAME_SPRITE, NAME_REAKTOR, NAME_CARROLER
	};
	// car state: 17 ints per car, six cars
	// per car: [0]x velocity, [1]y velocity, [2]speed, [3]turn velocity, [4]heading, [5]flags,
	//   [6]cos heading, [7]sin heading, [8]steer limit, [9]thrust, [10]max speed,
	//   [11]grip (packed), [12]waypoint/checkpoint/place/laps, [13]prev x, [14]prev y,
	//   [15]points/standing/car id/start slot, [16]car model
	private static int[] carState;
	/**
	 * Championship progress: -1 none, 0..3 the stage to race next, 4 all stages done; the Continue
	 * entry is offered only from 0 up.
	 */
	private static int stageIndex;
	/**
	 * A computer car picked before each race; loadLevel loads only car 0's sprite sheet and this
	 * car's, and the other computer cars share the latter.
	 */
	private static int playerIndex;
	/**
	 * 78 slots: 0..31 are depth-bucket list heads rebuilt each frame, 32..37 the six cars, 38 up
	 * to objectCount the track objects.
	 */
	private static Sprite[] carObjects;
	/**
	 * Next free slot in pictures while loading; afterwards the number of pictures loaded.
	 */
	private static int spriteCount;
	/**
	 * 94 slots filled by loadLevel: menu car views and title, or race car views in five sizes,
	 * backdrop panels and object sizes.
	 */
	private static Picture[] pictures;
	/**
	 * One past the last used carObjects slot; starts at 38 and grows by the track's object count.
	 */
	private static int objectCount;
	/**
	 * 100 intro swing, 101..105 start lights, 110 racing, 111..115 the results sequence, 116..119
	 * the end prompts.
	 */
	public static int gameState;
	/**
	 * Car 0's place, 0 for first, copied after each sort.
	 */
	private static int playerPlace;
	private static volatile boolean paused = false;
	/**
	 * Bits of keys currently held; keyReleased clears them.
	 */
	private static int keysDown = 0;
	/**
	 * The pressed-key bits for the frame being run, copied from keysPressedPending at the frame
	 * start and cleared at its end.
	 */
	private static int keysPressedEvents = 0;
	/**
	 * Pressed-key bits gathered by keyPressed between frames; a press and release within one frame
	 * still reaches the game.
	 */
	private static int keysPressedPending = 0;
	private static Font largeFont;
	private static byte prevCameraTarget;
	private static byte prevCameraMode;
	public static int currentStage;
	/**
	 * Championship retries, set to 3; a race finished below fourth costs one.
	 */
	private static int lives;
	private static int menuSelect;
	/**
	 * 48 ints: 0..31 ground distance per ground row, 32..43 pairs of car index and squared
	 * distance for the place sort, 44..46 lap times and 47 the total, which gain 1536 a frame and
	 * are shown after division by 100 as hundredths.
	 */
	private static int[] positions;
	private static Font mediumFont;
	private static byte selectedCar;
	/**
	 * Drops 256 a frame and wraps to 1075 below zero; highlights show while above 460, so values
	 * 1075, 819 and 563 show and 307 and 51 hide, a five-frame cycle.
	 */
	private static int blinkTimer;
	/**
	 * In 1/256 pixels for the car carousel, where ±24576 is one 96-pixel slide; the help screen
	 * reuses it as a scroll of 0..140 pixels.
	 */
	private static int slideOffset;
	private static byte selectedTrack;
	private static int animFrame;
	private static int animTimer;
	private final RallyMIDlet midlet;
	/**
	 * Heading the chase camera looks along; it closes one eighth of the gap to the car's heading
	 * each frame.
	 */
	private static int smoothAngle;
	private static int optionIndex;
	private static int pauseSelect;
	/**
	 * 96 by 32 RGB444 ground image rebuilt every race frame.
	 */
	private static short[] pixelBuffer = null;
	private static int retrySelect;
	/**
	 * Seeded with a fixed value, so the same number sequence is drawn on each launch.
	 */
	private static Random random;
	/**
	 * Phase timer in 256ths; most phases lower it by 256 a frame.
	 */
	private static int stateTimer;
	private static Font smallFont;
	private static int soundOff;
	/**
	 * 0 single race, 1 championship, 2 continue championship.
	 */
	private static int raceType;
	private static StringBuffer timeBuffer;
	/**
	 * 512 colours in two banks of 256, only used while loading and released at the end of
	 * loadLevel.
	 */
	private static short[] palette;
	/**
	 * For each track object kind, how many pictures to skip in the object resource to reach its
	 * image.
	 */
	private static byte[] objectKinds;
	/**
	 * State of the loop in run and the selector in paint: 0 racing, 4..7 race setup, 10..13
	 * loading menu assets, 14 splash, 15..21 menus, 30 podium.
	 */
	private static int screenMode;
	private long startTimestamp;
	/**
	 * 16973 bytes: a 128 by 128 tile map, 13 header bytes at 16384 holding the six start slots as
	 * x,y pairs and at 16396 the record count, then up to 64 nine-byte waypoint records from
	 * 16397.
	 */
	private static byte[] tileData;
	/**
	 * 8 by 8 texels per tile type at index tile*64 + row*8 + column; colours are filled from index
	 * 64, so tile type 0 keeps zeros.
	 */
	private static short[] tileImage;
	/**
	 * Warning display timer lowered 256 a race frame; the icons show while it is not negative and
	 * the wrong-way sign blinks on values above 460.
	 */
	private static int countdown;
	/**
	 * Bit 3 draws one sign and the low three bits pick one of seven arrow signs; exactly 8 draws
	 * the wrong-way triangle instead.
	 */
	private static int warningFlags;
	/**
	 * Cleared when the first vibrate call throws, after which the options screen cannot turn
	 * vibration back on.
	 */
	private static boolean vibraAvailable;
	/**
	 * 0 lets vibrate call the device; 1 makes it do nothing.
	 */
	private static int vibraOff;

	/**
	 * Sets up fonts, sound and arrays; screenMode 10 makes the first frame of run load the menu
	 * assets and go to the splash screen.
	 */
	RallyCanvas(RallyMIDlet midlet)
	{
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		random = new Random(1970L);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		sound = new Sound(256, 256L);
		sound.setGain(255);
		// A zero-length vibration probes the device; if it throws, vibration is marked absent and
		// switched off for good.
		if (!vibrate(0, 0))
		{
			vibraAvailable = false;
			vibraOff = 1;
		}
		// The bottom 32 rows hold the ground strip, the area above it sky and backdrop.
		gameAreaHeight = screenHeight - 32;
		// Six cars of 17 ints each.
		carState = new int[102];
		stageIndex = -1;
		screenMode = 10;
	}

	/**
	 * Advances one car by a frame from the input bits 1 accelerate, 2 brake, 4 left and 8 right in
	 * carState[5], with bit 0x10 marking a spin. It turns steering velocity into heading, lets
	 * grip redirect the velocity toward the facing, applies thrust or braking, moves the sprite
	 * and tests the new tile. Only car 0 is pushed back off the edge, and only while bit 31 is
	 * clear, and only car 0 is tested for bumps, against each other car.
	 */
	public static final void updateCar(int ci)
	{
		int ci17 = ci * 17;
		int flags = carState[ci17 + 5];
		int sv = carState[ci17 + 3];
		int heading = carState[ci17 + 4];
		// Speed capped at 683 and scaled to 0..256; speed 341 gives 127, which scales steering and
		// its decay.
		int speed = (Math.min(carState[ci17 + 2], 683) << 8) / 683;
		// While spinning, steering input acts only once it has brought sv back past zero; steering
		// adds 171 a frame until sv passes the steer limit, which ends the spin and clamps sv to
		// the opposite limit.
		if ((flags & 4) != 0)
		{
			if ((flags & 16) == 0 || sv > 0)
			{
				sv -= 171;
				if (sv <= carState[ci17 + 8])
				{
					flags &= ~0x10;
					sv = Math.max(sv, -carState[ci17 + 8]);
				}
			}
		}
		else if ((flags & 8) != 0)
		{
			if ((flags & 16) == 0 || sv < 0)
			{
				sv += 171;
				if (sv >= -carState[ci17 + 8])
				{
					flags &= ~0x10;
					sv = Math.min(sv, carState[ci17 + 8]);
				}
			}
		}
		else if (sv > 0)
		{
			// Without steering sv decays in proportion to speed, 85 a frame at scaled speed 128,
			// and stops at zero.
			sv -= speed * 171 >> 8;
			if (sv <= carState[ci17 + 8])
			{
				flags &= ~0x10;
				sv = Math.max(sv, 0);
			}
		}
		else
		{
			sv += speed * 171 >> 8;
			if (sv >= -carState[ci17 + 8])
			{
				flags &= ~0x10;
				sv = Math.min(sv, 0);
			}
		}
		// At sv 512 and scaled speed 256 the heading moves 512*1280*256>>16 = 2560 a frame, ten of
		// the 256 table steps.
		heading += sv * 1280 * speed >> 16;
		// Wraps the heading into 16 bits; its top byte indexes SIN_TABLE.
		heading = heading + 65536 & 0xFFFF;
		carState[ci17 + 4] = heading;
		heading = carState[ci17 + 4];
		// [6] reads the table a quarter turn ahead of [7]; together they form the facing unit
		// vector scaled by 256.
		carState[ci17 + 6] = SIN_TABLE[(heading >> 8) + 64 & 0xFF];
		carState[ci17 + 7] = SIN_TABLE[heading >> 8];
		// Velocity magnitude, later stored as [2] and shown by the HUD divided by 20.
		int speed2 = isqrt(carState[ci17 + 0] * carState[ci17 + 0] + carState[ci17 + 1] * carState[ci17 + 1]);
		// A spin ends once the speed falls below 537.
		if (speed2 < 537 && (flags & 16) != 0)
		{
			flags &= ~0x10;
			sv = 0;
		}
		carState[ci17 + 2] = speed2;
		// The extra 1 keeps the divisions below from dividing by zero when the car stands still.
		speed2++;
		// Direction of travel scaled by 256; speedFwd is its dot with the facing (-256..256) and
		// speedLat the size of its cross product.
		int speedX = (carState[ci17 + 0] << 8) / speed2;
		int speedY = (carState[ci17 + 1] << 8) / speed2;
		int speedFwd = speedX * carState[ci17 + 6] + speedY * carState[ci17 + 7] >> 8;
		int speedLat = Math.abs(speedX * carState[ci17 + 7] - speedY * carState[ci17 + 6] >> 8);
		// Bits 18..26 of [11] hold the per-frame speed loss, so speedLeft is the speed left after
		// drag and never below 0.
		int speedLeft = Math.max(speed2 - (carState[ci17 + 11] >> 18 & 0x1FF), 0);
		int forwardSpeed = speedLeft * speedFwd >> 8;
		// Steering at forward speeds under 512 also sets accelerate, so a turn input moves a slow
		// car.
		if ((flags & 12) != 0 && forwardSpeed < 512)
			flags |= 1;
		int side = speedLeft * speedLat >> 8;
		// Bits 9..17 of [11] cap the sideways speed that grip can absorb in a frame.
		int maxSide = carState[ci17 + 11] >> 9 & 0x1FF;
		// If the sideways part fits, the whole speed turns to the facing; otherwise only a share
		// does. Speed 1000 at speedLat 128 gives side 500, and maxSide 250 gives clamp 500: half
		// the speed follows the facing, half keeps the old direction.
		int clamp = side > maxSide ? maxSide * 256 / speedLat : speedLeft;
		// Moving forward aligns velocity with the facing; moving backward aligns it with the
		// reverse of the facing.
		if (speedFwd >= 0)
		{
			carState[ci17 + 0] = (clamp * carState[ci17 + 6] + (speedLeft - clamp) * speedX) >> 8;
			carState[ci17 + 1] = (clamp * carState[ci17 + 7] + (speedLeft - clamp) * speedY) >> 8;
		}
		else
		{
			carState[ci17 + 0] = (clamp * (-carState[ci17 + 6]) + (speedLeft - clamp) * speedX) >> 8;
			carState[ci17 + 1] = (clamp * (-carState[ci17 + 7]) + (speedLeft - clamp) * speedY) >> 8;
			// Travelling backward at speedFwd below -220 with speed over 537 starts a spin, with
			// sv set to six times the steer limit in its current sign; car 0 also vibrates.
			if (speedFwd < -220 && speedLeft > 537 && (flags & 16) == 0)
			{
				flags |= 16;
				sv = sv < 0 ? -(carState[ci17 + 8] * 6) : carState[ci17 + 8] * 6;
				if (ci == 0)
				{
					vibrate(5, 350);
				}
				if (soundOff == 0)
				{
				}
			}
		}
		// Accelerate adds thrust along the facing only below the maximum speed in [10].
		int thrust = carState[ci17 + 9];
		if ((flags & 1) != 0)
		{
			if (forwardSpeed < carState[ci17 + 10])
			{
				carState[ci17 + 0] += thrust * carState[ci17 + 6] >> 8;
				carState[ci17 + 1] += thrust * carState[ci17 + 7] >> 8;
			}
		}
		else if ((flags & 2) != 0)
		{
			// Braking pushes at most twice the thrust and stops once the car reverses at 512; at
			// forwardSpeed -300 the push is at most 212.
			int brake = Math.min(thrust << 1, Math.max(0, 512 - -forwardSpeed));
			carState[ci17 + 0] -= brake * carState[ci17 + 6] >> 8;
			carState[ci17 + 1] -= brake * carState[ci17 + 7] >> 8;
		}
		carState[ci17 + 3] = sv;
		// The old position is kept in [13] and [14] for the midpoint track test, the checkpoint
		// crossing tests and the push-back of car 0.
		carState[ci17 + 13] = carObjects[32 + ci].x;
		carState[ci17 + 14] = carObjects[32 + ci].y;
		// Positions are in 1/256 map units, so >>8 gives map units; the map is 1024 units, 128
		// tiles of 8.
		int mapX = (carObjects[32 + ci].x += carState[ci17 + 0]) >> 8;
		int mapY = (carObjects[32 + ci].y += carState[ci17 + 1]) >> 8;
		boolean onTrack = false;
		// A position outside the map leaves onTrack false.
		if (mapX >= 0 && mapX <= 1024 && mapY >= 0 && mapY <= 1024)
		{
			// Tiles 0..3 are off the track, 4..7 are diagonal half tiles where the local x + y
			// within the tile decides which half is track, and above 7 the tile sets the grip.
			int tileType = tileData[(mapY >> 3 << 7) + (mapX >> 3)] & 0xFF;
			if (tileType > 3)
			{
				if (tileType <= 7)
				{
					switch (tileType)
					{
						case 4:
							if (7 - (mapX & 7) + (mapY & 7) < 7)
								onTrack = true;
							break;
						case 5:
							if (7 - (mapX & 7) + (mapY & 7) > 7)
								onTrack = true;
							break;
						case 6:
							if ((mapX & 7) + (mapY & 7) > 7)
								onTrack = true;
							break;
						default:
							if ((mapX & 7) + (mapY & 7) < 7)
								onTrack = true;
							break;
					}
				}
				else
				{
					onTrack = true;

					// The low 9 bits of [11] are the car's base grip; the two fields above are
					// rebuilt from it for the surface under the car.
					int grip = carState[ci17 + 11] & 511;

					// surface grip values depend on the stage
					int idx = 302 + (currentStage << 3);
					if (tileType > 14)
					{
						if (tileType <= 33)
							idx += 2;
						else if (tileType <= 60)
							idx += 4;
						else
							idx += 6;
					}
					// The first value of the pair scales the base grip into bits 9..17; the second
					// becomes the per-frame speed loss in bits 18 and up.
					grip = grip | (SIN_TABLE[idx + 0] * grip >> 8) << 9 | SIN_TABLE[idx + 1] << 18;
					carState[ci17 + 11] = grip;
				}
			}
			if (onTrack)
			{
				// A move onto the track is tested again at the midpoint between the old and new
				// positions; if that point is off the track, so is the move.
				int colX = carObjects[32 + ci].x + carState[ci17 + 13] >> 9;
				int colY = carObjects[32 + ci].y + carState[ci17 + 14] >> 9;
				int colType = tileData[(colY >> 3 << 7) + (colX >> 3)] & 0xFF;
				if (colType <= 3)
				{
					onTrack = false;
				}
				else if (colType <= 7)
				{
					switch (colType)
					{
						case 4:
							if (7 - (colX & 7) + (colY & 7) >= 7)
								onTrack = false;
							break;
						case 5:
							if (7 - (colX & 7) + (colY & 7) <= 7)
								onTrack = false;
							break;
						case 6:
							if ((colX & 7) + (colY & 7) <= 7)
								onTrack = false;
							break;
						default:
							if ((colX & 7) + (colY & 7) >= 7)
								onTrack = false;
							break;
					}
				}
			}
		}
		// Car 0 under player control that leaves the track is put back at its old position with
		// reversed velocity.
		if (ci == 0)
		{
			if ((flags & 0x80000000) == 0 && !onTrack)
			{
				carObjects[32 + ci].x = carState[ci17 + 13];
				carObjects[32 + ci].y = carState[ci17 + 14];
				// Each axis gets an eighth of the reversed velocity but at least 394 in size;
				// velocity 800 gives -100, raised to -394, and zero gives 394.
				int pushX = -(carState[ci17 + 0] >> 3);
				int pushY = -(carState[ci17 + 1] >> 3);
				if (pushX < 0)
					pushX = Math.min(pushX, -394);
				else
					pushX = Math.max(pushX, 394);
				if (pushY < 0)
					pushY = Math.min(pushY, -394);
				else
					pushY = Math.max(pushY, 394);
				carState[ci17 + 0] = pushX;
				carState[ci17 + 1] = pushY;
				vibrate(100, 150);
				if (soundOff == 0 && soundMuteTimer <= 0)
				{
					sound.init(sndCrash, 1);
					sound.play(1);
				}
			}
			// Car 0 is tested against cars 1..5; cars closer than 16 map units, with squared
			// distance under 256, bump.
			int o17 = (ci + 1) * 17;
			for (int i = ci + 1; i < 6; i++)
			{
				int dx = (carObjects[32 + i].x - carObjects[32 + ci].x) >> 8;
				int dy = (carObjects[32 + i].y - carObjects[32 + ci].y) >> 8;
				int dist2 = dx * dx + dy * dy;
				if (dist2 < 256)
				{
					// Gives the distance times 256 plus 1; for dx 3 and dy 4 that is 1281, and the
					// normal becomes 153,204, about 0.6,0.8 scaled by 256.
					int dist = isqrt(dist2 << 16);
					dist++;
					int nx = (dx << 16) / dist;
					int ny = (dy << 16) / dist;

					// spd is car 0's speed toward the other car along the normal, oSpd the other
					// car's speed toward car 0.
					int spd = nx * carState[ci17 + 0] + ny * carState[ci17 + 1];
					spd = spd >> 8;
					int oSpd = nx * (-carState[o17 + 0]) + ny * (-carState[o17 + 1]);
					oSpd = oSpd >> 8;

					int bounce;
					// When car 0 closes in, it loses the closing speed along the normal and the
					// other car gains half of it; an other car pulling away faster makes no bump.
					// Vibration and sound happen only while racing.
					if (spd > 0)
					{
						if (oSpd < 0)
							if (-oSpd < spd)
							{
								bounce = spd - -oSpd;
								if (gameState == 110)
								{
									vibrate(50, 50);
									if (soundOff == 0 && soundMuteTimer <= 0)
									{
										sound.init(sndOvertake, 1);
										sound.play(1);
									}
								}
							}
							else
							{
								bounce = 0;
							}
						else
						{
							bounce = spd;
							if (gameState == 110)
							{
								vibrate(50, 50);
								if (soundOff == 0 && soundMuteTimer <= 0)
								{
									sound.init(sndOvertake, 1);
									sound.play(1);
								}
							}
						}
						int vx = nx * bounce >> 8;
						int vy = ny * bounce >> 8;
						carState[ci17 + 0] -= vx;
						carState[ci17 + 1] -= vy;
						carState[o17 + 0] += vx >> 1;
						carState[o17 + 1] += vy >> 1;
					}
					// The same exchange with the roles swapped, for the other car closing on car
					// 0.
					if (oSpd > 0)
					{
						if (spd < 0)
							if (-spd < oSpd)
							{
								bounce = oSpd - -spd;
								if (gameState == 110)
								{
									vibrate(50, 50);
									if (soundOff == 0 && soundMuteTimer <= 0)
									{
										sound.init(sndOvertake, 1);
										sound.play(1);
									}
								}
							}
							else
							{
								bounce = 0;
							}
						else
						{
							bounce = oSpd;
							if (gameState == 110)
							{
								vibrate(50, 50);
								if (soundOff == 0 && soundMuteTimer <= 0)
								{
									sound.init(sndOvertake, 1);
									sound.play(1);
								}
							}
						}
						int vx = (-nx) * bounce >> 8;
						int vy = (-ny) * bounce >> 8;
						carState[o17 + 0] -= vx;
						carState[o17 + 1] -= vy;
						carState[ci17 + 0] += vx >> 1;
						carState[ci17 + 1] += vy >> 1;
					}
				}
				o17 += 17;
			}
		}
		// The flag changes made above, such as spin start and end, are stored only here.
		carState[ci17 + 5] = flags;
	}

	/**
	 * Runs one game frame. Unpaused, it steps the intro camera and start lights, or while racing
	 * fills each car's input bits from keys or from the waypoint driver, tracks checkpoints and
	 * laps, calls updateCar, sorts places, times laps and handles the end prompts; then it updates
	 * the camera and ground distances. Paused, it only runs the pause menu.
	 */
	public final void update()
	{
		if (!isPaused())
		{
			if (gameState < 110)
			{
				if (gameState == 100) // intro camera swing
				{
					// The intro camera first closes in by 6 a frame, then below 50 swings from
					// behind the opposite side to behind car 0.
					camZoom = Math.max(camZoom - 6, 16);
					if (camZoom < 50)
					{
						camYawSpeed = Math.max(camYawSpeed - 1792, 0);
						camYaw = carState[4] - camYawSpeed & 0xFFFF;
						if (camYawSpeed == 0)
						{
							// 2304 holds the empty light row for 9 frames; each later light lasts
							// 1152, five frames.
							stateTimer = 2304;
							gameState++;
						}
					}
				}
				else if (gameState <= 105) // start lights
				{
					// States 102..104 each light one more lamp with a short tone; 105 turns all
					// green with a higher tone; the next frame starts the race.
					if ((stateTimer -= 256) <= 0)
					{
						stateTimer = 1152;
						gameState++;
						if (soundOff == 0)
						{
							switch (gameState)
							{
								case 102:
								case 103:
								case 104:
									sound.init(1000, 400L);
									sound.play(1);
									break;
								case 105:
									sound.init(2000, 600L);
									sound.play(1);
									break;
								default:
									break;
							}
						}
					}
				}
				else
				{
					// Racing starts with the close chase camera.
					cameraMode = 2;
					gameState = 110;
				}
			}
			else
			{
				// Both timers count down by 256 a frame only while racing or after the finish.
				countdown -= 256;
				soundMuteTimer -= 256;
				// 0x800 is KEY_NUM5; mode 2 goes to 3 and any mode of 3 or more back to 2.
				if ((keysPressedEvents & 0x800) != 0)
				{
					cameraMode++;
					if (cameraMode > 3)
						cameraMode = 2;
				}
				// Keeps the orbit camera turning; it only shows in mode 5.
				camYaw = camYaw + 1024 & 0xFFFF;
				int ci = 0;
				do
				{
					int ci17 = ci * 17;
					// Input bits 0..3 are cleared each frame and rebuilt below.
					int flags = carState[ci17 + 5] & ~0xF;
					// Bits 0..7 waypoint, 8..15 next checkpoint, 16..18 place, 19..21 crossings of
					// checkpoint 0, 22..24 lap.
					int lapInfo = carState[ci17 + 12];
					int checkpoint = lapInfo >> 8 & 0xFF;
					int place = lapInfo >> 16 & 7;
					int crossings = lapInfo >> 19 & 7;
					int lap = lapInfo >> 22 & 7;
					int waypoint = lapInfo & 0xFF;
					// Bit 31 clear means car 0 under player control; it is set for computer cars
					// and for car 0 after the finish.
					if ((flags & 0x80000000) == 0)
					{
						// player-controlled car
						if (((keysDown | keysPressedEvents) & 0x100100) != 0)
							flags |= 1;
						else if (((keysDown | keysPressedEvents) & 0x4001) != 0)
							flags |= 2;
						if (((keysDown | keysPressedEvents) & 0x40400) != 0)
							flags |= 4;
						else if (((keysDown | keysPressedEvents) & 0x81000) != 0)
							flags |= 8;
						// Each record holds a line point at bytes 0,1 times 4 map units and a
						// signed direction at bytes 2,3.
						int cp = checkpoint * 9;
						// The line is crossed when the cross product with its direction is
						// negative at the new position and non-negative at the old one.
						if (((carObjects[32 + ci].x >> 8) - ((tileData[16397 + cp + 0] & 0xFF) << 2)) * -tileData[16397 + cp + 3]
								+ ((carObjects[32 + ci].y >> 8) - ((tileData[16397 + cp + 1] & 0xFF) << 2)) * tileData[16397 + cp + 2]
								< 0 && ((carState[ci17 + 13] >> 8) - ((tileData[16397 + cp + 0] & 0xFF) << 2)) * -tileData[16397 + cp + 3]
								+ ((carState[ci17 + 14] >> 8) - ((tileData[16397 + cp + 1] & 0xFF) << 2)) * tileData[16397 + cp + 2] >= 0)
						{
							// Bits 6,7 of byte 7 give bits 2,3 and bits 6,7 of byte 8 give bits
							// 0,1; any set bit shows the sign for 12 frames.
							if ((warningFlags = tileData[16397 + cp + 7] >> 4 & 0xC | tileData[16397 + cp + 8] >> 6 & 3) != 0)
								countdown = 3072;
							// Crossing checkpoint 0 counts a crossing; when crossings reach lap,
							// lap goes up. Starting at crossings 0 and lap 2, crossings 2, 3 and 4
							// give laps 3, 4 and 5, and lap 5 finishes.
							if (checkpoint == 0 && (++crossings == lap && ++lap == 5))
							{
								flags |= 0x80000000;
								// At the finish car 0 is handed to the waypoint driver and the
								// total is the sum of the three lap times.
								positions[47] = positions[44] + positions[45] + positions[46];
								gameState = 111;
								countdown = 111;
								stateTimer = 6144;
								cameraMode = 4;
							}
							// The low 6 bits of byte 7 name the next checkpoint.
							checkpoint = tileData[16397 + cp + 7] & 0x3F;
						}
						else
						{
							// Crossing the previous checkpoint's line backward makes it the next
							// checkpoint again.
							int prevCheckpoint = tileData[16397 + cp + 8] & 0x3F;
							cp = prevCheckpoint * 9;
							if (((carObjects[32 + ci].x >> 8) - ((tileData[16397 + cp + 0] & 0xFF) << 2)) * -tileData[16397 + cp + 3]
									+ ((carObjects[32 + ci].y >> 8) - ((tileData[16397 + cp + 1] & 0xFF) << 2))
									* tileData[16397 + cp + 2] >= 0 && ((carState[ci17 + 13] >> 8)
									- ((tileData[16397 + cp + 0] & 0xFF) << 2)) * -tileData[16397 + cp + 3]
									+ ((carState[ci17 + 14] >> 8) - ((tileData[16397 + cp + 1] & 0xFF) << 2)) * tileData[16397 + cp + 2] < 0)
							{
								// driven back over a checkpoint
								checkpoint = prevCheckpoint;
								// Reversing over checkpoint 0 takes back a crossing so driving
								// back and forth over the line does not count laps.
								if (prevCheckpoint == 0 && lap > 1 && crossings > lap - 2)
									crossings--;
							}
						}
						// facing the wrong way
						if (carState[ci17 + 6] * -tileData[16397 + cp + 3] + carState[ci17 + 7] * tileData[16397 + cp + 2] > 23168)
						{
							// The facing dotted with the record's (-byte3, byte2) vector exceeds
							// 23168, so the car faces back along the track.
							warningFlags = 8;
							if (countdown <= 0)
								countdown = 1075;
						}
					}
					else
					{
						// computer-controlled car follows the waypoints
						int wp = waypoint * 9;
						// The computer driver aims at the target point in bytes 4,5 of its current
						// waypoint record.
						int dx = ((tileData[16397 + wp + 4] & 0xFF) << 2) - (carObjects[32 + ci].x >> 8);
						int dy = ((tileData[16397 + wp + 5] & 0xFF) << 2) - (carObjects[32 + ci].y >> 8);
						// Unit vector to the target, scaled by 256; fwd is its dot with the
						// facing, scaled by 65536.
						int dist = isqrt(dx * dx + dy * dy);
						dist++;
						int dx2 = (dx << 8) / dist;
						int dy2 = (dy << 8) / dist;
						int fwd = dx2 * carState[ci17 + 6] + dy2 * carState[ci17 + 7];
						int side = dx2 * -carState[ci17 + 7] + dy2 * carState[ci17 + 6];
						// 63744 of 65536 is about 0.973, so a car within about 13 degrees of its
						// target only accelerates.
						if (fwd < 63744)
						{
							if (side >= 0)
								flags |= 8;
							else
								flags |= 4;
							// While turning, a slow car accelerates and a fast car near its target
							// brakes.
							if (carState[ci17 + 2] < SPEED_LOW)
								flags |= 1;
							else if (dist < 80 && carState[ci17 + 2] > SPEED_HIGH)
								flags |= 2;
						}
						else
						{
							flags |= 1;
						}
						// A waypoint counts as passed once the car is on the far side of its line,
						// with no test of the old position.
						if (((carObjects[32 + ci].x >> 8) - ((tileData[16397 + wp + 0] & 0xFF) << 2)) * -tileData[16397 + wp + 3]
								+ ((carObjects[32 + ci].y >> 8) - ((tileData[16397 + wp + 1] & 0xFF) << 2)) * tileData[16397 + wp + 2]
								< 0)
						{
							// Passing a waypoint that is also the next checkpoint advances the
							// checkpoint and laps, with lap held at 5.
							if (waypoint == checkpoint)
							{
								if (checkpoint == 0 && ++crossings == lap && ++lap >= 5)
									lap = 5;
								checkpoint = tileData[16397 + wp + 7] & 0x3F;
							}
							// Byte 6 names the next waypoint; with bit 7 set the next one or the
							// one after is chosen at random.
							byte next = tileData[16397 + wp + 6];
							int nextWaypoint = next & 0x3F;
							if ((next & 0x80) != 0)
								nextWaypoint += random.nextInt() & 1;
							waypoint = nextWaypoint;
							// Car 0 only drives here after the finish, and its waypoints then move
							// the camera.
							if (ci == 0)
							{
								// At waypoint 4 the camera orbits car 0 from close in.
								if (waypoint == 4)
								{
									cameraMode = 5;
									camYaw = cameraHeading + 32768;
									camZoom = 16;
								}
								else if (waypoint >= 6 && (waypoint & 2) == 0)
								{
									cameraMode = 5;
									if ((random.nextInt() & 2) != 0)
									{
										int pick;
										// pick is 0 or 4, so the fixed camera goes to the record's
										// line point or its target point; <<10 turns a byte of 4
										// map units into 1/256 map units.
										camX = (tileData[16397 + waypoint * 9 + (pick = random.nextInt() & 4)] & 0xFF) << 10;
										camY = (tileData[16397 + waypoint * 9 + (pick + 1)] & 0xFF) << 10;
										cameraMode++;
									}
								}
							}
						}
					}
					// The changed waypoint, checkpoint, crossings and lap are packed back; the
					// place is rewritten by the sort.
					carState[ci17 + 12] = waypoint | checkpoint << 8 | place << 16 | crossings << 19 | lap << 22;
					// Squared distance to the next checkpoint's target breaks ties in the place
					// sort.
					int tp = checkpoint * 9;
					int tx = ((tileData[16397 + tp + 4] & 0xFF) << 2) - (carObjects[32 + ci].x >> 8);
					int ty = ((tileData[16397 + tp + 5] & 0xFF) << 2) - (carObjects[32 + ci].y >> 8);
					// Pairs are refilled in car order every frame, so each frame sorts from car
					// order.
					positions[32 + ((ci << 1) + 0)] = ci;
					positions[32 + ((ci << 1) + 1)] = tx * tx + ty * ty;
					carState[ci17 + 5] = flags;
					updateCar(ci);
				}
				while (++ci < 6);
				switch (gameState)
				{
					case 110:
					{
						// sort cars by race progress to get the places
						int k = 5;
						// Bubble sort on positions pairs: more crossings first, then the next
						// checkpoint minus 1 wrapped to a byte, so next checkpoint 0 ranks after
						// the highest, then the nearer target.
						do
						{
							int l = 0;
							do
							{
								int i1 = positions[32 + ((l << 1) + 2 + 0)];
								int j1 = positions[32 + ((l << 1) + 0)];
								if (((carState[i1 * 17 + 12] >> 19 & 7) > (carState[j1 * 17 + 12] >> 19 & 7))
										|| ((carState[i1 * 17 + 12] >> 19 & 7) == (carState[j1 * 17 + 12] >> 19 & 7)
										&& (((carState[i1 * 17 + 12] >> 8 & 255) - 1 & 255) > ((carState[j1 * 17 + 12] >> 8 & 255) - 1 & 255)
										|| ((carState[i1 * 17 + 12] >> 8 & 255) - 1 & 255) == ((carState[j1 * 17 + 12] >> 8 & 255) - 1 & 255)
										&& positions[32 + ((l << 1) + 2 + 1)] < positions[32 + ((l << 1) + 1)])))
								{
									int k1 = positions[32 + ((l << 1) + 1)];
									positions[32 + ((l << 1) + 0)] = i1;
									positions[32 + ((l << 1) + 1)] = positions[32 + ((l << 1) + 2 + 1)];
									positions[32 + ((l << 1) + 2 + 0)] = j1;
									positions[32 + ((l << 1) + 2 + 1)] = k1;
								}
							}
							while (++l < k);

							// After a pass slot k holds the last car among slots 0..k, so it gets
							// place k in bits 16..18.
							carState[positions[32 + ((k << 1) + 0)] * 17 + 12] = carState[positions[32 + ((k << 1) + 0)]
									* 17 + 12] & -458753 | k << 16;
						}
						while (--k >= 0);

						// Car 0's place is read after the sort, for the HUD and the results.
						playerPlace = carState[12] >> 16 & 7;
						// The total and the current lap's slot, 44 for lap 2 through 46 for lap 4,
						// both gain 1536.
						positions[47] += 1536;
						positions[44 + ((carState[12] >> 22 & 7) - 2)] += 1536;
						// 0x60000C covers codes -6, -7, 9 and 10 and pauses the race.
						if ((keysPressedEvents & 0x60000C) != 0)
						{
							pause();
							if (soundOff == 0)
							{
								sound.init(sndConfirm, 1);
								sound.play(1);
							}
						}
						break;
					}
					case 116:
					case 117:
						// The next-stage and retry prompts: cursor keys toggle between the two
						// entries.
						if ((blinkTimer -= 256) < 0)
							blinkTimer = 1075;
						if ((keysPressedEvents & 0x104101) != 0)
						{
							blinkTimer = 1075;
							if ((keysPressedEvents & 0x100100) != 0)
							{
								if (--retrySelect < 0)
									retrySelect = 1;
							}
							else if (++retrySelect > 1)
								retrySelect = 0;
							if (soundOff == 0)
							{
								sound.init(sndCursor, 1);
								sound.play(1);
							}
						}
						if ((keysPressedEvents & 0xA00006) != 0)
						{
							// Next Stage goes through mode 12, which reloads menu assets and then
							// sets up the next stage; Retry goes to mode 7, which restarts with
							// the loaded level; Quit goes to the main menu.
							if (retrySelect == 0)
							{
								if (gameState == 116)
									screenMode = 12;
								else
									screenMode = 7;
							}
							else
							{
								screenMode = 11;
							}
							if (soundOff == 0)
							{
								sound.init(sndConfirm, 1);
								sound.play(1);
							}
						}
						break;
					case 118:
					case 119:
						if ((blinkTimer -= 256) < 0)
							blinkTimer = 1075;
						// Game over ends the championship by resetting stageIndex; the final
						// Continue goes to mode 13 and the podium.
						if ((keysPressedEvents & 0xA00006) != 0)
						{
							if (retrySelect == 0)
							{
								if (gameState == 118)
								{
									screenMode = 11;
									stageIndex = -1;
								}
								else
									screenMode = 13;
							}
							else
								screenMode = 11;
							if (soundOff == 0)
							{
								sound.init(sndConfirm, 1);
								sound.play(1);
							}
						}
						break;
					default:
						break;
				}
			}
			// Runs after the cars move so the frame drawn next follows their new positions.
			updateCamera();
			computeSteps();
		}
		else
		{
			// The pause menu has three entries that wrap: Continue, Restart and Quit.
			if ((blinkTimer -= 256) < 0)
				blinkTimer = 1075;
			if ((keysPressedEvents & 0x104101) != 0)
			{
				blinkTimer = 1075;
				if ((keysPressedEvents & 0x100100) != 0)
				{
					if (--pauseSelect < 0)
						pauseSelect = 2;
				}
				else if (++pauseSelect > 2)
					pauseSelect = 0;
				if (soundOff == 0)
				{
					sound.init(sndCursor, 1);
					sound.play(1);
				}
			}
			// Confirming unpauses first, so Restart and Quit run their screen modes unpaused.
			if ((keysPressedEvents & 0xA00006) != 0)
			{
				resume();
				switch (pauseSelect)
				{
					case 1: // restart
						screenMode = 7;
						break;
					case 2: // quit
						screenMode = 11;
						break;
					default:
						break;
				}
				if (soundOff == 0)
				{
					sound.init(sndConfirm, 1);
					sound.play(1);
				}
			}
			else if ((keysPressedEvents & 0x400008) != 0)
			{
				// The cancel keys only unpause.
				resume();
				if (soundOff == 0)
				{
					sound.init(sndCancel, 1);
					sound.play(1);
				}
			}
		}
	}

	/**
	 * Sets car models, drops the old arrays, then reads resources: for stage -1 the menu car views
	 * and title picture, otherwise the stage palette, tile map, tile colours, race car views,
	 * track header and waypoints, backdrop panels and track objects. It ends by allocating the
	 * ground buffer and a fresh positions array and releasing the palette.
	 */
	void loadLevel()
	{
		if (raceType == 0)
		{
			// In a single race car 0 gets the chosen model and cars 1..5 the other five in order;
			// choosing 2 gives them 0, 1, 3, 4 and 5.
			carState[16] = selectedCar;
			int k = 0;
			for (int k1 = 1; k1 < 6; k1++)
			{
				if (k == selectedCar)
					k++;
				carState[k1 * 17 + 16] = k++;
			}

		}
		else
		{
			// In a championship each car's model is in bits 11..13 of [15].
			for (int i1 = 0; i1 < 6; i1++)
			{
				carState[i1 * 17 + 16] = carState[i1 * 17 + 15] >> 11 & 7;
			}

		}
		// References are cleared first so the old arrays can be collected before the new ones are
		// allocated.
		pixelBuffer = null;
		positions = null;
		tileData = null;
		tileImage = null;
		if (carObjects != null)
		{
			for (int i1 = 0; i1 < 78; i1++)
			{
				if (carObjects[i1] != null)
					carObjects[i1].next = null;
				carObjects[i1] = null;
			}

		}
		carObjects = null;
		if (pictures != null)
		{
			for (int i1 = 0; i1 < 94; i1++)
			{
				if (pictures[i1] != null)
					pictures[i1].pixels = null;
				pictures[i1] = null;
			}

		}
		pictures = null;
		carObjects = new Sprite[78];
		// Only the six car sprites are created here; track object sprites are made while reading
		// the object list.
		for (int i1 = 0; i1 < 6; i1++)
			carObjects[32 + i1] = new Sprite();

		pictures = new Picture[94];
		palette = new short[512];
		spriteCount = 0;
		// Track objects start after the 32 bucket heads and 6 cars.
		objectCount = 38;
		try
		{
			// A stage of -1 loads the menu assets; 0..3 load a race track.
			if (currentStage >= 0)
			{
				tileData = new byte[16973];
				tileImage = new short[9152];
				// The stage's palette is the currentStage-th of four 512-byte palettes.
				InputStream inputstream = getClass().getResourceAsStream("mpNk");
				DataInputStream datainputstream = new DataInputStream(inputstream);
				datainputstream.skipBytes(512 * currentStage);
				for (int i1 = 0; i1 < 256; i1++)
				{
					int j1 = datainputstream.readUnsignedShort();
					j1 = (j1 & 255) << 8 | j1 >> 8;
					// Each 16-bit entry is byte-swapped, and the top four bits of its three 5-bit
					// fields become a 4-4-4 colour.
					int l1 = (j1 >> 1 & 15) << 8 | (j1 >> 6 & 15) << 4 | (j1 >> 11 & 15) << 0;
					// Colours are dimmed: the low channel to 70 percent and the other two to 80
					// percent, so 15 becomes 10 and 12.
					int i2 = (l1 >> 0 & 15) * 70 / 100 << 0 | (l1 >> 4 & 15) * 80 / 100 << 4 | (l1 >> 8 & 15)
									* 80 / 100 << 8;
					palette[i1] = (short) i2;
				}

				// 10 is binary 1010, so stages 1 and 3 read the second of two 16384-byte maps and
				// stages 0 and 2 the first.
				int j1 = 10 >> currentStage & 1;
				datainputstream.skipBytes(512 * (3 - currentStage) + 16384 * j1);
				int i2 = 0;
				do
				{
					tileData[i2] = datainputstream.readByte();
				}
				while (++i2 < 16384);
				// For stages 0 and 1 bytes with the top bit set become tile 8; for stages 2 and 3
				// those keep their low 7 bits and all others become 8.
				int j2 = 0;
				do
				{
					if (currentStage > 1 && (tileData[j2] & -128) != 0)
						tileData[j2] &= 127;
					else if (currentStage > 1 && (tileData[j2] & -128) == 0 || (tileData[j2] & -128) != 0)
						tileData[j2] = 8;
				}
				while (++j2 < 16384);
				// Skips whichever map was not read, reaching the tile colour count.
				datainputstream.skipBytes(16384 * (1 - j1));
				int j3 = datainputstream.readUnsignedShort();
				for (int k3 = 0; k3 < j3; k3++)
				{
					int l3 = datainputstream.readUnsignedByte();
					tileImage[64 + k3] = palette[l3];
				}

				datainputstream.close();
			}
			// The car resource opens with two 256-colour palettes stored in banks 0 and 256.
			InputStream inputstream1 = getClass().getResourceAsStream("caNk");
			DataInputStream datainputstream1 = new DataInputStream(inputstream1);
			for (int k1 = 0; k1 < 2; k1++)
			{
				for (int j2 = 0; j2 < 256; j2++)
				{
					int k2 = datainputstream1.readUnsignedShort();
					k2 = (k2 & 255) << 8 | k2 >> 8;
					int j3 = (k2 >> 1 & 15) << 8 | (k2 >> 6 & 15) << 4 | (k2 >> 11 & 15) << 0;
					int l3 = (j3 >> 0 & 15) * 70 / 100 << 0 | (j3 >> 4 & 15) * 80 / 100 << 4 | (j3
							>> 8 & 15) * 80 / 100 << 8;
					// Colour 0 gets no alpha bits and stays transparent; all others get full alpha
					// in ARGB4444.
					if (j2 > 0)
						l3 |= 61440;
					palette[(k1 << 8) + j2] = (short) l3;
				}

			}

			// Three sheets, each holding two colour variants of seven views: a sheet at pair p
			// gives pictures 14p..14p+13, so model k's views start at 7k.
			if (currentStage < 0)
			{
				for (int k2 = 0; k2 < 3; k2++)
				{
					datainputstream1.skipBytes(2);
					for (int k3 = 0; k3 < 7; k3++)
					{
						Picture lb = new Picture();
						Picture lb1 = new Picture();
						lb.anchor = lb1.anchor = datainputstream1.readByte();
						int ws = datainputstream1.readUnsignedShort();
						lb.width = (short) ((ws & 255) << 8 | ws >> 8);
						lb1.width = (short) ((ws & 255) << 8 | ws >> 8);
						int l3 = datainputstream1.readUnsignedShort();
						lb.height = (short) ((l3 & 255) << 8 | l3 >> 8);
						lb1.height = (short) ((l3 & 255) << 8 | l3 >> 8);
						int i4 = lb.width * lb.height;
						lb.pixels = new short[i4];
						lb1.pixels = new short[i4];
						for (int j4 = 0; j4 < i4; j4++)
						{
							int k4 = datainputstream1.readUnsignedByte();
							lb.pixels[j4] = palette[0 + k4];
							lb1.pixels[j4] = palette[256 + k4];
						}

						pictures[spriteCount + k3] = lb;
						pictures[spriteCount + 7 + k3] = lb1;
					}

					spriteCount += 14;
				}

			}
			else
			{
				// l2 is the smaller and i3 the larger of the models of car 0 and car playerIndex.
				int l2;
				int i3;
				if (carState[16] < carState[playerIndex * 17 + 16])
				{
					l2 = carState[16];
					i3 = carState[playerIndex * 17 + 16];
				}
				else
				{
					l2 = carState[playerIndex * 17 + 16];
					i3 = carState[16];
				}
				// Each sheet starts with its byte length, so earlier sheets are skipped by reading
				// and skipping that length.
				for (int l3 = 0; l3 < l2 >> 1; l3++)
				{
					int i4 = datainputstream1.readUnsignedShort();
					datainputstream1.skipBytes(i4);
				}

				datainputstream1.skipBytes(2);
				// Both models in one sheet: bank 0 views go to pictures 0..34 and bank 1 views to
				// 35..69, each view in five sizes.
				if (l2 >> 1 == i3 >> 1)
				{
					for (int l3 = 0; l3 < 7; l3++)
					{
						Picture lb = new Picture();
						Picture lb1 = new Picture();
						lb.anchor = lb1.anchor = datainputstream1.readByte();
						int ws = datainputstream1.readUnsignedShort();
						lb.width = (short) ((ws & 255) << 8 | ws >> 8);
						lb1.width = (short) ((ws & 255) << 8 | ws >> 8);
						int i4 = datainputstream1.readUnsignedShort();
						lb.height = (short) ((i4 & 255) << 8 | i4 >> 8);
						lb1.height = (short) ((i4 & 255) << 8 | i4 >> 8);
						int j4 = lb.width * lb.height;
						lb.pixels = new short[j4];
						lb1.pixels = new short[j4];
						for (int k4 = 0; k4 < j4; k4++)
						{
							int l4 = datainputstream1.readUnsignedByte();
							lb.pixels[k4] = palette[0 + l4];
							lb1.pixels[k4] = palette[256 + l4];
						}

						// Sizes of 51, 102, 153, 204 and 256 in 256ths, 20 to 100 percent.
						for (int k4 = 0; k4 < 5; k4++)
						{
							int l4 = 256 * (k4 + 1) / 5;
							pictures[spriteCount + 5 * l3 + k4] = scaleSprite(lb, l4, 0);
							pictures[spriteCount + 35 + 5 * l3 + k4] = scaleSprite(lb1, l4, 0);
						}

					}

					spriteCount += 70;
				}
				else
				{
					// Different sheets: l2's model fills 0..34 with its own colour bank, then i3's
					// fills 35..69; initRace sets picBase to match.
					for (int l3 = 0; l3 < 7; l3++)
					{
						Picture lb = new Picture();
						lb.anchor = datainputstream1.readByte();
						int ws = datainputstream1.readUnsignedShort();
						lb.width = (short) ((ws & 255) << 8 | ws >> 8);
						int i4 = datainputstream1.readUnsignedShort();
						lb.height = (short) ((i4 & 255) << 8 | i4 >> 8);
						int j4 = lb.width * lb.height;
						lb.pixels = new short[j4];
						for (int k4 = 0; k4 < j4; k4++)
						{
							int l4 = datainputstream1.readUnsignedByte();
							lb.pixels[k4] = palette[((l2 & 1) << 8) + l4];
						}

						for (int k4 = 0; k4 < 5; k4++)
						{
							int l4 = 256 * (k4 + 1) / 5;
							pictures[spriteCount] = scaleSprite(lb, l4, 0);
							spriteCount++;
						}

					}

					for (int l3 = 0; l3 < (i3 >> 1) - ((l2 >> 1) + 1); l3++)
					{
						int i4 = datainputstream1.readUnsignedShort();
						datainputstream1.skipBytes(i4);
					}

					datainputstream1.skipBytes(2);
					for (int l3 = 0; l3 < 7; l3++)
					{
						Picture lb = new Picture();
						lb.anchor = datainputstream1.readByte();
						int ws = datainputstream1.readUnsignedShort();
						lb.width = (short) ((ws & 255) << 8 | ws >> 8);
						int i4 = datainputstream1.readUnsignedShort();
						lb.height = (short) ((i4 & 255) << 8 | i4 >> 8);
						int j4 = lb.width * lb.height;
						lb.pixels = new short[j4];
						for (int k4 = 0; k4 < j4; k4++)
						{
							int l4 = datainputstream1.readUnsignedByte();
							lb.pixels[k4] = palette[((i3 & 1) << 8) + l4];
						}

						for (int k4 = 0; k4 < 5; k4++)
						{
							int l4 = 256 * (k4 + 1) / 5;
							pictures[spriteCount] = scaleSprite(lb, l4, 0);
							spriteCount++;
						}

					}

				}
			}
			datainputstream1.close();

			// The object resource starts with an int offset to its palette, which replaces bank 0.
			InputStream inputstream2 = getClass().getResourceAsStream("obNk");
			DataInputStream datainputstream2 = new DataInputStream(inputstream2);
			datainputstream2.skipBytes(datainputstream2.readInt());
			for (int l1 = 0; l1 < 256; l1++)
			{
				int i2 = datainputstream2.readUnsignedShort();
				i2 = (i2 & 255) << 8 | i2 >> 8;
				int k2 = (i2 >> 1 & 15) << 8 | (i2 >> 6 & 15) << 4 | (i2 >> 11 & 15) << 0;
				int l2 = (k2 >> 0 & 15) * 70 / 100 << 0 | (k2 >> 4 & 15) * 80 / 100 << 4 | (k2
						>> 8 & 15) * 80 / 100 << 8;
				if (l1 > 0)
					l2 |= 61440;
				palette[l1] = (short) l2;
			}

			if (currentStage >= 0)
			{
				// Stage records are length-prefixed; the first loop skips earlier stages and the
				// 2-byte skip this stage's length.
				for (int j2 = 0; j2 < currentStage; j2++)
				{
					int k2 = datainputstream2.readUnsignedShort();
					datainputstream2.skipBytes(k2);
				}

				datainputstream2.skipBytes(2);
				// Thirteen header bytes, then as many nine-byte waypoint records as the last
				// header byte gives.
				for (int j2 = 0; j2 < 13; j2++)
					tileData[16384 + j2] = (byte) datainputstream2.readUnsignedByte();

				for (int j2 = 0; j2 < tileData[16396] * 9; j2++)
					tileData[16397 + j2] = (byte) datainputstream2.readUnsignedByte();

				// Backdrop panels follow, each with a little-endian width and height and one
				// colour index per pixel.
				backdropBase = spriteCount;
				int i3 = datainputstream2.readUnsignedByte();
				for (int k3 = 0; k3 < i3; k3++)
				{
					int i4 = datainputstream2.readUnsignedShort();
					short word0 = (short) ((i4 & 255) << 8 | i4 >> 8);
					int j4 = datainputstream2.readUnsignedShort();
					short word1 = (short) ((j4 & 255) << 8 | j4 >> 8);
					int size = word0 * word1;
					pictures[spriteCount] = new Picture();
					pictures[spriteCount].pixels = new short[size];
					pictures[spriteCount].width = word0;
					pictures[spriteCount].height = word1;
					for (int i5 = 0; i5 < size; i5++)
					{
						int j5 = datainputstream2.readUnsignedByte();
						pictures[spriteCount].pixels[i5] = palette[j5];
					}

					spriteCount++;
				}

				// Four 2-bit panel choices read by drawScreen.
				panoramaStrips = datainputstream2.readUnsignedByte();
				// Each 4-bit channel n becomes n<<4|15, so 0xA becomes 0xAF.
				skyColor = ((pictures[spriteCount - i3].pixels[0] >> 0 & 15) << 4 | 15) << 0 | ((pictures[spriteCount - i3].pixels[0] >> 4 & 15) << 4 | 15) << 8 | ((pictures[spriteCount - i3].pixels[0]
						>> 8 & 15) << 4 | 15) << 16;
				// One entry per object kind; each object then names a kind whose five sized
				// pictures start at spriteCount + kind*5.
				int l3 = datainputstream2.readUnsignedByte();
				objectKinds = new byte[l3];
				int i4 = 0;
				do
				{
					objectKinds[i4] = datainputstream2.readByte();
				}
				while (++i4 < l3);
				objectCount += datainputstream2.readUnsignedByte();
				for (int l4 = 38; l4 < objectCount; l4++)
				{
					carObjects[l4] = new Sprite();
					int j5 = datainputstream2.readUnsignedByte();
					carObjects[l4].picBase = (short) (spriteCount + j5 * 5);
					// Position bytes are in units of 4 map units; <<10 turns them into 1/256 map
					// units.
					carObjects[l4].x = datainputstream2.readUnsignedByte() << 10;
					carObjects[l4].y = datainputstream2.readUnsignedByte() << 10;
				}

				datainputstream2.close();
				// Objects are read in order, so each kind's five pictures land at the index its
				// sprites already point to.
				for (int seg = 0; seg < l3; seg++)
				{
					// Each track object is read by skipping objectKinds[seg] pictures from
					// the start, and is stored in five sizes up to 448/256.
					InputStream inputstream3 = getClass().getResourceAsStream("obNk");
					DataInputStream datainputstream3 = new DataInputStream(inputstream3);
					// Skips the palette offset int at the start of the resource.
					datainputstream3.skipBytes(4);
					for (int j5 = 0; j5 < objectKinds[seg]; j5++)
					{
						int k5 = datainputstream3.readUnsignedShort();
						short word2 = (short) ((k5 & 255) << 8 | k5 >> 8);
						int l5 = datainputstream3.readUnsignedShort();
						datainputstream3.skipBytes(word2 * (short) ((l5 & 255) << 8 | l5 >> 8));
					}

					Picture lb = new Picture();
					int k5 = datainputstream3.readUnsignedShort();
					lb.width = (short) ((k5 & 255) << 8 | k5 >> 8);
					int l5 = datainputstream3.readUnsignedShort();
					lb.height = (short) ((l5 & 255) << 8 | l5 >> 8);
					int k4 = lb.width * lb.height;
					lb.pixels = new short[k4];
					for (int p = 0; p < k4; p++)
					{
						int i6 = datainputstream3.readUnsignedByte();
						lb.pixels[p] = palette[i6];
					}

					for (int p = 0; p < 5; p++)
					{
						// Sizes of 89, 179, 268, 358 and 448 in 256ths, up to 1.75 times the
						// stored image.
						int i6 = 448 * (p + 1) / 5;
						pictures[spriteCount] = scaleSprite(lb, i6, 0);
						spriteCount++;
					}

					datainputstream3.close();
				}

			}
			else
			{
				datainputstream2.close();
				InputStream inputstream3 = getClass().getResourceAsStream("obNk");
				DataInputStream datainputstream4 = new DataInputStream(inputstream3);
				datainputstream4.skipBytes(8);
				// 6240 is 96 by 65, the full-screen title picture drawn as pictures[42].
				int j2 = 6240;
				pictures[spriteCount] = new Picture();
				pictures[spriteCount].pixels = new short[j2];
				for (int k2 = 0; k2 < j2; k2++)
				{
					int l2 = datainputstream4.readUnsignedByte();
					pictures[spriteCount].pixels[k2] = palette[l2];
				}

				spriteCount++;
				datainputstream4.close();
			}
		}
		catch (IOException _ex)
		{
		}
		// 96 by 32 shorts for the ground strip; the new positions array also starts lap times at
		// zero.
		pixelBuffer = new short[3072];
		positions = new int[48];
		// The palette and object kinds are only needed while loading.
		palette = null;
		objectKinds = null;
	}

	/**
	 * The next frames run update's pause branch with the highlight on Continue.
	 */
	public void pause()
	{
		synchronized (this)
		{
			paused = true;
			blinkTimer = 1075;
			pauseSelect = 0;
		}
	}

	/**
	 * Nearest-neighbour resize by i/256 of width, height and anchor.
	 */
	static Picture scaleSprite(Picture lb, int i, int j)
	{
		Picture lb1 = new Picture();
		lb1.width = (short) (lb.width * i >> 8);
		lb1.height = (short) (lb.height * i >> 8);
		lb1.anchor = (short) (lb.anchor * i >> 8);
		lb1.pixels = new short[lb1.width * lb1.height];
		// Source step per output pixel in 1/256 pixels; at i = 128 the step is 512, so every
		// second source pixel is taken.
		int k1 = 65536 / i;
		int k = 0;
		int l = 0;
		int i1 = 0;
		do
		{
			int j1 = k * lb1.width;
			int k1x = 0;
			int k2 = 0;
			int l2 = l >> 8;
			do
			{
				int i3 = k2 >> 8;
				if (i3 >= 0 && i3 < lb.width && l2 >= 0 && l2 < lb.height)
					lb1.pixels[j1 + k1x] = lb.pixels[l2 * lb.width + i3];
				k2 += k1;
			}
			while (++k1x < lb1.width);
			l += k1;
		}
		while (++k < lb1.height);
		return lb1;
	}

	/**
	 * Sets positions[0..31] to the ground distance of each ground row, 24*cameraDistance*80/(32*i)
	 * for i 1..32; at distance 40 the top row is 2400 and the bottom row 75.
	 */
	static void computeSteps()
	{
		int k = 24 * cameraDistance * 80;
		int i = 1;
		do
		{
			positions[i - 1] = k / (32 * i);
		}
		while (++i <= 32);
	}

	/**
	 * Draws a screen: 0 is the race, 1 loading, 2..8 the menus, 10 and 11 car and track selection,
	 * and 20 the podium.
	 */
	static void drawScreen(Graphics g, int screen)
	{
		// Screen 0 draws the race: sky, backdrop panorama, ground, depth-sorted sprites, HUD,
		// result screens and pause overlay.
		DirectGraphics dgfx = DirectUtils.getDirectGraphics(g);
		if (screen == 0)
		{
			// The panorama is four panels of width w spanning one turn; the camera angle picks
			// which three cover the screen and their offset.
			int clrFlags = DirectGraphics.TYPE_USHORT_444_RGB;
			short w = pictures[backdropBase].width;
			short h = pictures[backdropBase].height;
			// Backdrop panels rest on the ground strip's top row.
			int yScreen = gameAreaHeight - h;
			g.setColor(skyColor);
			g.fillRect(0, 0, 96, yScreen);

			int k1 = heading(camDirY, camDirX);
			// Angle 0..255 scaled to the 4w panorama width; at angle 64 the offset is one panel.
			int i2 = k1 * (w << 2) >> 8;
			if (k1 >= 192)
			{
				dgfx.drawPixels(pictures[backdropBase + (panoramaStrips & 3)].pixels, false, 0, w, i2 - (w
						<< 2), yScreen, w, h, 0, clrFlags);
				dgfx.drawPixels(pictures[backdropBase + (panoramaStrips >> 2 & 3)].pixels, false, 0, w, i2
						- ((w << 2) - w), yScreen, w, h, 0, clrFlags);
				dgfx.drawPixels(pictures[backdropBase + (panoramaStrips >> 4 & 3)].pixels, false, 0, w, i2
						- (w << 1), yScreen, w, h, 0, clrFlags);
			}
			else if (k1 >= 128)
			{
				dgfx.drawPixels(pictures[backdropBase + (panoramaStrips >> 2 & 3)].pixels, false, 0, w, i2
						- ((w << 2) - w), yScreen, w, h, 0, clrFlags);
				dgfx.drawPixels(pictures[backdropBase + (panoramaStrips >> 4 & 3)].pixels, false, 0, w, i2
						- (w << 1), yScreen, w, h, 0, clrFlags);
				dgfx.drawPixels(pictures[backdropBase + (panoramaStrips >> 6 & 3)].pixels, false, 0, w, i2
						- w, yScreen, w, h, 0, clrFlags);
			}
			else if (k1 >= 64)
			{
				dgfx.drawPixels(pictures[backdropBase + (panoramaStrips >> 4 & 3)].pixels, false, 0, w, i2
						- (w << 1), yScreen, w, h, 0, clrFlags);
				dgfx.drawPixels(pictures[backdropBase + (panoramaStrips >> 6 & 3)].pixels, false, 0, w, i2
						- w, yScreen, w, h, 0, clrFlags);
				dgfx.drawPixels(pictures[backdropBase + (panoramaStrips & 3)].pixels, false, 0, w, i2,
						yScreen, w, h, 0, clrFlags);
			}
			else
			{
				dgfx.drawPixels(pictures[backdropBase + (panoramaStrips >> 6 & 3)].pixels, false, 0, w, i2
						- w, yScreen, w, h, 0, clrFlags);
				dgfx.drawPixels(pictures[backdropBase + (panoramaStrips & 3)].pixels, false, 0, w, i2,
						yScreen, w, h, 0, clrFlags);
				dgfx.drawPixels(pictures[backdropBase + (panoramaStrips >> 2 & 3)].pixels, false, 0, w, i2
						+ w, yScreen, w, h, 0, clrFlags);
			}
			// ground: one row per screen line, two pixels per sample
			int l = 0;
			// Each row steps along the ground at its distance: the row vector runs across the
			// screen and the start is placed at the left edge.
			do
			{
				int tileCol = -camDirY * positions[l] >> 8;
				int tileRow = -camDirX * positions[l] >> 8;
				int worldX = tileRow * l - (62 * tileRow + 48 * tileCol);
				int worldY = tileCol * l - (62 * tileCol + 48 * -tileRow);
				int row = l * 96;
				int col = 0;
				do
				{
					// Coordinates are in 1/256 map units: >>11 gives the tile column, >>8 & 7 the
					// texel, and the masks wrap every lookup to the 128 by 128 map.
					pixelBuffer[row + col + 1] = pixelBuffer[row + col] =
									tileImage[((tileData[((worldY + camY >> 4 & 16256) + (worldX + camX >> 11 & 127))] & 255)
									<< 6) + (worldY + camY >> 5 & 56)
									+ (worldX + camX >> 8 & 7)];
					// Each sample fills two pixels, so a row takes 48 samples.
					worldX += tileCol << 1;
					worldY -= tileRow << 1;
				}
				while ((col += 2) < 96);
			}
			while (++l < 32);

			dgfx.drawPixels(pixelBuffer, false, 0, 96, 0, gameAreaHeight, 96, 32, 0, clrFlags);
			// the first 32 slots are depth buckets for the visible objects
			int clr = 0;
			do
			{
				carObjects[clr] = null;
			}
			while (++clr < 32);
			// The view direction scaled down by 80 for the object projection.
			int cosA = (camDirY << 8) / 80;
			int sinA = (camDirX << 8) / 80;
			int distSq = cameraDistance * cameraDistance;
			int o = 32;

			do
			{
				int worldDx = carObjects[o].x - camX;
				int worldDy = carObjects[o].y - camY;
				if (worldDx >= -BIG_SCALE && worldDx <= BIG_SCALE && worldDy >= -BIG_SCALE && worldDy <= BIG_SCALE)
				{
					// objX is the sideways offset and objRange the forward range of the object
					// from the camera.
					int objX = -(worldDx * cosA + worldDy * -sinA >> 8);
					int objRange = worldDx * sinA + worldDy * cosA >> 8;
					if (objRange > 0 && objRange < BIG_SCALE)
					{
						int objRange2 = objRange >> 8;
						// Distance from an eye raised by cameraDistance; objects nearer than 24
						// are skipped.
						int dist = isqrt(objRange2 * objRange2 + distSq);
						if (dist > 24)
						{
							int s1 = objX * 56 / dist >> 8;
							int s2 = (cameraDistance * 38) / dist;
							// 480/dist picks the size: dist 100 gives 4 and size index 3, dist
							// above 240 gives index 0, and beyond 480 nothing is drawn.
							int sz = 480 / dist;
							if (sz > 0)
							{
								// Five sizes per view, so the view frame counts in steps of five.
								int picture = Math.min(sz - 1, 4) + carObjects[o].picBase + carObjects[o].frameIndex * 5;
								carObjects[o].pictureIndex = (short) picture;
								carObjects[o].screenX = (short) (48 + s1 - (pictures[picture].width >> 1));
								carObjects[o].screenY = (short) (gameAreaHeight + s2 - pictures[picture].height
										+ pictures[picture].anchor);

								// 768/dist gives buckets 30 for the nearest down to 1; buckets are
								// drawn from 0 upward, so near objects are painted over far ones.
								int bucketSize = 24 * 32;
								int distBucket = bucketSize / dist;
								if (carObjects[distBucket] == null)
									carObjects[o].next = null;
								else
									carObjects[o].next = carObjects[distBucket];
								carObjects[distBucket] = carObjects[o];
							}
						}
					}
				}
				o++;
			}
			while (o < objectCount);

			// Each bucket is a linked list through next, newest first.
			int bk = 0;
			do
			{
				for (Sprite lb = carObjects[bk]; lb != null; lb = lb.next)
				{
					dgfx.drawPixels(pictures[lb.pictureIndex].pixels, true, 0, pictures[lb.pictureIndex].width, lb.screenX,
							lb.screenY, pictures[lb.pictureIndex].width, pictures[lb.pictureIndex].height, lb.flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
				}
			}
			while (++bk < 32);
			// The HUD shows from the first start-light state.
			if (gameState >= 101)
			{
				int ci = cameraTarget * 17;
				g.setFont(smallFont);
				if (gameState < 111)
				{
					g.setColor(5963520);
					// The lap field starts at 2, so lap minus 1 shows 1/3 to 3/3.
					g.drawString(String.valueOf((carState[ci + 12] >> 22 & 7) - 1).concat("/3"), 78, 0, 0);
					g.setColor(16777024);
					switch (carState[ci + 12] >> 16 & 7)
					{
						default:
							g.drawString("6th", 0, 0, 0);
							break;
						case 0:
							g.drawString("1st", 0, 0, 0);
							break;
						case 1:
							g.drawString("2nd", 0, 0, 0);
							break;
						case 2:
							g.drawString("3rd", 0, 0, 0);
							break;
						case 3:
							g.drawString("4th", 0, 0, 0);
							break;
						case 4:
							g.drawString("5th", 0, 0, 0);
							break;
					}
					g.setColor(16777215);
					// Speed is shown as carState speed divided by 20.
					g.drawString(String.valueOf(carState[ci + 2] / 20), 71, 56, 0);
					g.setFont(smallFont);
					g.drawString("km/h", 71, 47, 0);
					g.setColor(5963520);
					g.drawString("LAP", 56, 0, 0);
					// The wrong-way triangle blinks on countdown above 460; the track signs are
					// drawn on every frame until countdown turns negative.
					if (countdown >= 0)
						if (warningFlags == 8)
						{
							if (countdown > 460)
							{
								dgfx.fillTriangle(39, 34, 47, 22, 55, 34, -65536);
								g.setColor(0);
								g.drawLine(47, 25, 47, 30);
								g.drawLine(47, 32, 47, 32);
							}
						}
						else
						{
							if ((warningFlags & 8) != 0)
							{
								g.setColor(16744448);
								g.fillRect(42, 18, 11, 11);
								g.setColor(0);
								g.drawLine(46, 27, 49, 24);
								g.drawLine(48, 23, 48 - 2, 23);
								g.drawLine(45, 22, 48, 19);
								g.drawLine(46, 19, 46 + 1, 19);
								g.drawLine(48, 20, 48, 20 + 1);
							}
							// The low three bits pick one of seven arrow shapes and colours.
							switch (warningFlags & 7)
							{
								default:
									break;
								case 1:
									g.setColor(61643);
									g.fillRect(42, 30, 11, 11);
									g.setColor(0);
									g.drawLine(49, 39, 49, 35);
									g.drawLine(49, 35, 49 - 4, 35 - 4);
									g.drawLine(49 - 4, 35 - 2, 49 - 4, 35 - 4);
									g.drawLine(49 - 2, 35 - 4, 49 - 4, 35 - 4);
									break;
								case 2:
									g.setColor(61496);
									g.fillRect(42, 30, 11, 11);
									g.setColor(0);
									g.drawLine(50, 39, 50, 34);
									g.drawLine(49, 33, 49 - 5, 33);
									g.drawLine(46, 35, 44, 33);
									g.drawLine(46, 31, 44, 33);
									break;
								case 3:
									g.setColor(15267328);
									g.fillRect(42, 30, 11, 11);
									g.setColor(0);
									g.drawLine(50, 39, 50, 32);
									g.drawLine(49, 31, 49 - 1, 31);
									g.drawLine(49 - 1, 31, 49 - 5, 31 + 4);
									g.drawLine(49 - 3, 31 + 4, 49 - 5, 31 + 4);
									g.drawLine(49 - 5, 31 + 2, 49 - 5, 31 + 4);
									break;
								case 4:
									g.setColor(61643);
									g.fillRect(42, 30, 11, 11);
									g.setColor(0);
									g.drawLine(45, 39, 45, 35);
									g.drawLine(45, 35, 45 + 4, 35 - 4);
									g.drawLine(47, 31, 48, 31);
									g.drawLine(45 + 4, 35 - 4 + 1, 45 + 4, 35 - 4 + 1 + 1);
									break;
								case 5:
									g.setColor(61496);
									g.fillRect(42, 30, 11, 11);
									g.setColor(0);
									g.drawLine(44, 39, 44, 34);
									g.drawLine(45, 33, 50, 33);
									g.drawLine(48, 31, 49, 32);
									g.drawLine(49, 34, 48, 35);
									break;
								case 6:
									g.setColor(15267328);
									g.fillRect(42, 30, 11, 11);
									g.setColor(0);
									g.drawLine(44, 39, 44, 32);
									g.drawLine(44 + 1, 31, 44 + 1 + 1, 31);
									g.drawLine(44 + 1 + 1, 31, 44 + 1 + 1 + 4, 31 + 4);
									g.drawLine(44 + 1 + 1 + 4, 31 + 2, 44 + 1 + 1 + 4, 31 + 4);
									g.drawLine(44 + 1 + 1 + 2, 31 + 4, 44 + 1 + 1 + 4, 31 + 4);
									break;
								case 7:
									g.setColor(16711680);
									g.fillRect(42, 30, 11, 11);
									g.setColor(0);
									g.drawLine(47, 39, 47, 36);
									g.drawLine(47, 36, 47 - 4, 36 - 4);
									g.drawLine(47, 36, 47 + 4, 36 - 4);
									g.drawLine(47 - 4, 36 - 2, 47 - 4, 36 - 4);
									g.drawLine(47 - 4 + 2, 36 - 4, 47 - 4, 36 - 4);
									g.drawLine(47 + 4, 36 - 2, 47 + 4, 36 - 4);
									g.drawLine(47 + 4 - 2, 36 - 4, 47 + 4, 36 - 4);
									break;
							}
						}
					g.setColor(63231);
					g.drawString(formatTime(positions[47] / 100), 24, 10, 0);
					// Three lamps: 102..104 light them one by one and 105 turns all three green.
					if (gameState <= 105)
					{
						g.setColor(8943752);
						g.fillRect(20 + 21 - 20, 19 + 1, 13, 13);
						g.fillRect(20 + 41 - 20, 19 + 1, 13, 13);
						g.fillRect(20 + 61 - 20, 19 + 1, 13, 13);
						g.setColor(5921370);
						g.fillArc(20 + 23 - 20, 19 + 3, 9, 9, 0, 360);
						g.fillArc(20 + 43 - 20, 19 + 3, 9, 9, 0, 360);
						g.fillArc(20 + 63 - 20, 19 + 3, 9, 9, 0, 360);
						g.setColor(15927047);
						if (gameState >= 102)
							g.fillArc(20 + 23 - 20, 19 + 3, 9, 9, 0, 360);
						if (gameState >= 103)
							g.fillArc(20 + 43 - 20, 19 + 3, 9, 9, 0, 360);
						if (gameState >= 104)
							g.fillArc(20 + 63 - 20, 19 + 3, 9, 9, 0, 360);
						if (gameState >= 105)
						{
							g.setColor(1703732);
							g.fillArc(20 + 23 - 20, 19 + 3, 9, 9, 0, 360);
							g.fillArc(20 + 43 - 20, 19 + 3, 9, 9, 0, 360);
							g.fillArc(20 + 63 - 20, 19 + 3, 9, 9, 0, 360);
						}
					}
				}
				else
				{
					// These states advance their timers here during painting, so they only move on
					// in frames that are painted.
					switch (gameState)
					{
						// Shows the place for 24 frames; places 4 and 5 show steadily, 0..3 blink,
						// and the top three also get two chequered flags.
						case 111: // end of race
							if ((stateTimer -= 256) <= 0)
							{
								stateTimer = 768;
								gameState ++;
							}
							if (countdown <= 0)
								countdown = 1075;
							if (playerPlace > 3 || countdown > 460)
							{
								g.setColor(16777024);
								g.setFont(mediumFont);
								switch (playerPlace)
								{
									default:
										g.drawString("6th", 40, 16, 0);
										break;
									case 0:
										g.drawString("1st", 40, 16, 0);
										break;
									case 1:
										g.drawString("2nd", 40, 16, 0);
										break;
									case 2:
										g.drawString("3rd", 40, 16, 0);
										break;
									case 3:
										g.drawString("4th", 40, 16, 0);
										break;
									case 4:
										g.drawString("5th", 40, 16, 0);
										break;
								}
							}
							if (playerPlace < 3)
							{
								// chequered flags
								int fy = 5;
								int fi = 0;
								do
								{
									int fj = 0;
									do
									{
										int fk = 0;
										do
										{
											// Each 3-pixel square is 0xF0F0F0 or black by the
											// parity of row and column.
											g.setColor((((fj ^ fk) & 1) << 7 | ((fj ^ fk) & 1) << 6 | ((fj ^ fk) & 1)
													<< 5 | ((fj ^ fk) & 1) << 4) << 0 | (((fj ^ fk) & 1) << 7 | ((fj ^ fk) & 1)
													<< 6 | ((fj ^ fk) & 1) << 5 | ((fj ^ fk) & 1) << 4) << 8 | (((fj ^ fk) & 1) << 7
													| ((fj ^ fk) & 1) << 6 | ((fj ^ fk) & 1) << 5 | ((fj ^ fk) & 1) << 4)
													<< 16);
											g.fillRect(22 + fk * 3, fy + fj * 3, 3, 3);
										}
										while (++fk < 17);
									}
									while (++fj < 3);
									fy += 23;
								}
								while (++fi < 2);
							}
							break;
						// A three-frame gap before the lap times.
						case 112:
							if ((stateTimer -= 256) <= 0)
							{
								stateTimer = 6144;
								gameState ++;
							}
							break;
						// Lap times for 24 frames; then a championship car in place 0..3 goes on
						// to points, another uses a life to retry or ends the game, and a single
						// race offers retry.
						case 113: // lap times
							if ((stateTimer -= 256) <= 0)
							{
								if (raceType > 0)
								{
									// In a championship only places 0..3 go on; otherwise a retry
									// costs one of the lives.
									if (playerPlace <= 3)
									{
										stateTimer = 768;
										gameState ++;
									}
									else if (--lives > 0)
									{
										retrySelect = 0;
										gameState = 117;
									}
									else
									{
										retrySelect = 0;
										gameState = 118;
									}
								}
								else
								{
									retrySelect = 0;
									gameState = 117;
								}
							}

							g.setFont(smallFont);
							g.setColor(16777024);
							g.drawString("Lap1", 5, 5, 0);
							g.drawString(formatTime(positions[44] / 100), 44, 5, 0);
							g.fillRect(2, 5 + 39, 96 - 4, 2);
							g.drawString("Lap2", 5, 18, 0);
							g.drawString(formatTime(positions[45] / 100), 44, 18, 0);
							g.drawString("Lap3", 5, 31, 0);
							g.drawString(formatTime(positions[46] / 100), 44, 31, 0);
							g.drawString("Total", 4, 48, 0);
							g.drawString(formatTime(positions[47] / 100), 44, 48, 0);
							break;
						// After three frames points go to the low byte of [15]: 9, 6, 3 and 1 for
						// places 0..3.
						case 114: // award championship points
							if ((stateTimer -= 256) <= 0)
							{
								stateTimer = 6144;
								gameState ++;
								int ri = 0;
								do
								{
									switch (carState[ri * 17 + 12] >> 16 & 7)
									{
										case 0:
											carState[ri * 17 + 15] += 9;
											break;

										case 1:
											carState[ri * 17 + 15] += 6;
											break;

										case 2:
											carState[ri * 17 + 15] += 3;
											break;

										case 3:
											carState[ri * 17 + 15]++;
											break;

										default:
											break;
									}

								}
								while (++ri < 6);
							}
							break;
						// Lists the standings for 24 frames, then advances the stage; after the
						// fourth it goes to the final Continue prompt.
						case 115: // show overall standings
						{
							if ((stateTimer -= 256) <= 0)
							{
								retrySelect = 0;
								if (++stageIndex == 4)
									gameState = 119;
								else
								{
									blinkTimer = 1075;
									gameState ++;
								}
							}
							g.setFont(smallFont);
							g.setColor(16777024);
							// Each row takes the highest score below the last one, or equal to it
							// at a higher car index, so ties list in car order.
							int bestVal = 255;
							int bestIdx = 0;
							int ri = 0;
							do
							{
								int pickIdx = -1;
								int pickVal = -1;
								int ci2 = 0;
								do
								{
									if ((carState[ci2 * 17 + 15] & 255) > pickVal && ((carState[ci2 * 17 + 15] & 255) < bestVal
											|| (carState[ci2 * 17 + 15] & 255) == bestVal && ci2 > bestIdx))
									{
										pickVal = carState[ci2 * 17 + 15] & 255;
										pickIdx = ci2;
									}
								}
								while (++ci2 < 6);
								bestIdx = pickIdx;
								bestVal = pickVal;
								g.drawString(carNames[carState[bestIdx * 17 + 15] >> 11 & 7].trim(), 6, 2 + ri * 10, 0);
								g.drawString(String.valueOf(bestVal), 78, 2 + ri * 10, 0);
								// The row number is saved as the car's standing in bits 8..10 of
								// [15], which the podium reads.
								carState[bestIdx * 17 + 15] = carState[bestIdx * 17 + 15] & -1793 | ri << 8;
							}
							while (++ri < 6);

							break;
						}
						case 116:
						case 117:
						case 118:
						case 119:
							// Three half-transparent black triangles shade a panel behind the
							// prompt.
							dgfx.fillTriangle(15, 10, 79, 10, 47, 42, -2147483648);
							dgfx.fillTriangle(15, 11, 46, 42, 15, 42, -2147483648);
							dgfx.fillTriangle(79, 11, 79, 42, 48, 42, -2147483648);
							g.setFont(smallFont);
							switch (gameState)
							{
								case 116:
									g.setColor(16777215);
									if (retrySelect == 0 && blinkTimer > 460)
										g.setColor(16773120);
									g.drawString("Next Stage", 21, 15, 0);
									g.setColor(16777215);
									if (retrySelect == 1 && blinkTimer > 460)
										g.setColor(16773120);
									g.drawString("Quit", 37, 27, 0);
									break;
								case 117:
									g.setColor(16777215);
									if (retrySelect == 0 && blinkTimer > 460)
										g.setColor(16773120);
									g.drawString("Retry", 34, 15, 0);
									g.setColor(16777215);
									if (retrySelect == 1 && blinkTimer > 460)
										g.setColor(16773120);
									g.drawString("Quit", 38, 27, 0);
									if (raceType > 0)
									{
										int li = 1;
										// View 3 at size index 2 of car 0's pictures serves as a
										// life icon.
										int lidx = carObjects[32].picBase + 15 + 2;
										do
										{
											// Icons for lives 1..lives are drawn right to left,
											// and the last one blinks.
											if (li < lives || blinkTimer > 460)
												dgfx.drawPixels(pictures[lidx].pixels, true, 0, pictures[lidx].width, 96 - li
														* (pictures[lidx].width + 3), 0, pictures[lidx].width, pictures[lidx].height,
														0, DirectGraphics.TYPE_USHORT_4444_ARGB);
											li++;
										}
										while (li <= lives);
									}
									break;

								case 118:
									g.setColor(16777215);
									if (retrySelect == 0 && blinkTimer > 460)
										g.setColor(16773120);
									g.drawString("Game Over", 20, 21, 0);
									break;

								default:
									g.setColor(16777215);
									if (retrySelect == 0 && blinkTimer > 460)
										g.setColor(16773120);
									g.drawString("Continue", 26, 21, 0);
									break;
							}
							break;
						default:
							break;
					}
				}
			}
			// The overlay is drawn over any race screen while paused.
			if (paused)
			{
				dgfx.fillTriangle(22, 6, 73, 6, 73, 57, -2147483648);
				dgfx.fillTriangle(22, 7, 72, 57, 22, 57, -2147483648);
				g.setFont(smallFont);
				g.setColor(16744448);
				g.drawString("PAUSED", 28, 8, 0);
				g.setColor(16777215);
				if (pauseSelect == 0 && blinkTimer > 460)
					g.setColor(16773120);
				g.drawString("Continue", 26, 24, 0);
				g.setColor(16777215);
				if (pauseSelect == 1 && blinkTimer > 460)
					g.setColor(16773120);
				g.drawString("Restart", 29, 35, 0);
				g.setColor(16777215);
				if (pauseSelect == 2 && blinkTimer > 460)
					g.setColor(16773120);
				g.drawString("Quit", 37, 46, 0);
			}
			return;
		}
		if (screen == 1)
		{
			g.setColor(0);
			g.fillRect(0, 0, 96, 65);
			g.setFont(mediumFont);
			g.setColor(11450312);
			g.drawString("Please Wait", 15, 16, 0);
			g.drawString("Loading...", 21, 29, 0);
		}
		else if (screen <= 8)
		{
			// Every menu screen draws the 96 by 65 title picture first.
			dgfx.drawPixels(pictures[42].pixels, false, 0, 96, 0, 0, 96, 65, 0, DirectGraphics.TYPE_USHORT_444_RGB);
			if (screen >= 3)
			{
				// One large triangle shades the whole screen for screens 3 and up.
				dgfx.fillTriangle(0, 0, 2048, 0, 0, 2048, -2147483648);
				if (screen >= 4)
				{
					g.setColor(0);
					g.fillRect(0, 56, 96, 15);
					g.setFont(smallFont);
					g.setColor(11184840);
					g.drawString("Select", 0, 57, 0);
					if (screen == 4)
					{ // Main menu: Start / Help / Options / About
						g.drawString("Exit", 75, 57, 0);
						g.setFont(mediumFont);
						g.setColor(16777215);
						if (menuSelect == 0 && blinkTimer > 460)
							g.setColor(16773120);
						g.drawString("Start", 33, 4, 0);
						g.setColor(16777215);
						if (menuSelect == 1 && blinkTimer > 460)
							g.setColor(16773120);
						g.drawString("Help", 36, 16, 0);
						g.setColor(16777215);
						if (menuSelect == 2 && blinkTimer > 460)
							g.setColor(16773120);
						g.drawString("Options", 27, 28, 0);
						g.setColor(16777215);
						if (menuSelect == 3 && blinkTimer > 460)
							g.setColor(16773120);
						g.drawString("About", 32, 40, 0);
					}
					else if (screen == 5)
					{ // Game type: Single Race / Championship / Continue
						g.drawString("Back", 70, 57, 0);
						g.setFont(mediumFont);
						g.setColor(16777215);
						if (raceType == 0 && blinkTimer > 460)
							g.setColor(16773120);
						g.drawString("Single Race", 16, 8, 0);
						g.setColor(16777215);
						if (raceType == 1 && blinkTimer > 460)
							g.setColor(16773120);
						g.drawString("Championship", 10, 28, 0);
						if (stageIndex >= 0)
						{
							g.setColor(16777215);
							if (raceType == 2 && blinkTimer > 460)
								g.setColor(16773120);
							g.drawString("Continue", 23, 40, 0);
						}
					}
					else if (screen == 6)
					{ // Credits
						g.drawString("Back", 70, 57, 0);
						g.setColor(16777215);
						g.drawString("DESIGNED AND", 12, 4, 0);
						g.drawString("DEVELOPED BY", 10, 16, 0);
						g.drawString("NORTHWIND", 18, 28, 0);
						g.drawString("STUDIO", 31, 40, 0);
					}
					else if (screen == 7)
					{ // Options: Vibration / Sound
						g.drawString("Back", 70, 57, 0);
						g.setFont(mediumFont);
						g.setColor(16777215);
						if (optionIndex == 0 && blinkTimer > 460)
							g.setColor(16773120);
						g.drawString("Vibration", 4, 12, 0);
						g.setColor(16777215);
						if (blinkTimer > 460)
							g.setColor(16711680);
						if (vibraOff != 0)
							g.drawString("OFF", 68, 12, 0);
						else
							g.drawString("ON", 68, 12, 0);
						g.setColor(16777215);
						if (optionIndex == 1 && blinkTimer > 460)
							g.setColor(16773120);
						g.drawString("Sound", 4, 32, 0);
						g.setColor(16777215);
						if (blinkTimer > 460)
							g.setColor(16711680);
						if (soundOff != 0)
							g.drawString("OFF", 68, 32, 0);
						else
							g.drawString("ON", 68, 32, 0);
					}
					else
					{ // Help text
						g.drawString("Back", 70, 57, 0);
						g.setColor(16777215);
						// The help text is clipped to rows 2..53 and scrolled up by slideOffset.
						g.setClip(0, 2, 96, 52);
						int hy = 2 - slideOffset;
						g.drawString("Controls:", 0, hy + 0, 0);
						g.drawString("UP,2:", 2, hy + 10, 0);
						g.drawString("Accelerate", 20, hy + 20, 0);
						g.drawString("DOWN,8:", 2, hy + 30, 0);
						g.drawString("Brake/Reverse", 20, hy + 40, 0);
						g.drawString("LEFT,4:", 2, hy + 50, 0);
						g.drawString("Steer Left", 20, hy + 60, 0);
						g.drawString("RIGHT,6:", 2, hy + 70, 0);
						g.drawString("Steer Right", 20, hy + 80, 0);
						g.drawString("5:", 2, hy + 90, 0);
						g.drawString("Change View", 20, hy + 100, 0);
						g.drawString("Championship:", 0, hy + 120, 0);
						g.drawString("Finish each stage in", 0, hy + 130, 0);
						g.drawString("4th position or", 0, hy + 140, 0);
						g.drawString("better to qualify", 0, hy + 150, 0);
						g.drawString("for the next round", 0, hy + 160, 0);
						g.drawString("and make it all the", 0, hy + 170, 0);
						g.drawString("way to the podium.", 2, hy + 180, 0);
						g.setClip(0, 0, 196, 65);
					}
				}
				else
				{
					g.setColor(0);
					g.fillRect(0, 54, 96, 11);
					g.setFont(mediumFont);
					g.setColor(16773120);
					// Screen 3 names the stage being loaded.
					switch (currentStage)
					{
						default:
							g.drawString("STAGE 4", 25, 16, 0);
							g.drawString("DAKAR", 29, 29, 0);
							break;

						case 0:
							g.drawString("STAGE 1", 26, 16, 0);
							g.drawString("ALPINE", 29, 29, 0);
							break;

						case 1:
							g.drawString("STAGE 2", 25, 16, 0);
							g.drawString("CAIRO", 32, 29, 0);
							break;

						case 2:
							g.drawString("STAGE 3", 25, 16, 0);
							g.drawString("ICELAND", 25, 29, 0);
							break;
					}
					g.setColor(11184840);
					g.drawString("Loading...", 25, 54, 0);
				}
			}
		}
		else if (screen <= 11)
		{
			g.setColor(8553090);
			g.fillRect(0, 0, 96, 65);
			g.setColor(0);
			g.fillRect(0, 56, 96, 15);
			g.setFont(smallFont);
			g.setColor(11184840);
			g.drawString("Select", 0, 57, 0);
			g.drawString("Back", 70, 57, 0);
			// Screen 10 is car selection, screen 11 track selection.
			if (screen == 10)
			{ // car selection
				g.setColor(0);
				g.fillRect(0, 0, 96, 17);
				g.drawString("Accel", 0, 29, 0);
				g.drawString("Speed", 0, 38, 0);
				g.drawString("Handle", 0, 47, 0);
				g.setColor(16773120);
				g.fillRect(32, 17, 64, 11);
				if (blinkTimer > 460 && slideOffset == 0)
				{
					dgfx.fillTriangle(12, 9, 14, 7, 14, 11, -4096);
					dgfx.fillTriangle(81, 7, 83, 9, 81, 11, -4096);
				}
				dgfx.fillTriangle(32, 24, 38, 30, 32, 30, -8224126);
				g.setColor(0);
				g.drawString(carNames[selectedCar], 36, 18, 0);
				g.setColor(16777215);
				g.fillRect(40, 29, 54, 6);
				g.fillRect(40, 29 + 10, 54, 6);
				g.fillRect(40, 29 + 20, 54, 6);
				g.setColor(9044223);
				// SIN_TABLE[358 + car] packs three percentages in bytes 0, 1 and 2; each bar is
				// that share of 54 pixels.
				g.fillRect(40, 29, (SIN_TABLE[358 + selectedCar] >> 0 & 255) * 54 / 100, 6);
				g.fillRect(40, 29 + 10, (SIN_TABLE[358 + selectedCar] >> 8 & 255) * 54 / 100, 6);
				g.fillRect(40, 29 + 20, (SIN_TABLE[358 + selectedCar] >> 16 & 255) * 54 / 100, 6);
				int au1 = animFrame;
				int f3;
				// Twelve animation frames: 7..11 mirror views 5..1, so seven stored views cover a
				// full turn.
				if (au1 >= 7)
				{
					f3 = DirectGraphics.FLIP_HORIZONTAL;
					au1 = 12 - au1;
				}
				else
				{
					f3 = 0;
				}
				int prevCar = selectedCar - 1;
				if (prevCar < 0)
					prevCar = 5;
				// The three cars sit at centres -48, 48 and 144 and slide together by slideOffset.
				dgfx.drawPixels(pictures[7 * prevCar + au1].pixels, true, 0, pictures[7 * prevCar + au1].width,
						-48 - (pictures[7 * prevCar + au1].width >> 1) + (slideOffset >> 8), 0,
						pictures[7 * prevCar + au1].width, pictures[7 * prevCar + au1].height, f3, DirectGraphics.TYPE_USHORT_4444_ARGB);
				dgfx.drawPixels(pictures[7 * selectedCar + au1].pixels, true, 0, pictures[7 * selectedCar + au1].width,
						48 - (pictures[7 * selectedCar + au1].width >> 1) + (slideOffset >> 8), 0, pictures[7 * selectedCar + au1].width,
						pictures[7 * selectedCar + au1].height, f3, DirectGraphics.TYPE_USHORT_4444_ARGB);
				int nextCar = selectedCar + 1;
				if (nextCar > 5)
					nextCar = 0;
				dgfx.drawPixels(pictures[7 * nextCar + au1].pixels, true, 0, pictures[7 * nextCar + au1].width,
						144 - (pictures[7 * nextCar + au1].width >> 1) + (slideOffset >> 8), 0,
						pictures[7 * nextCar + au1].width, pictures[7 * nextCar + au1].height, f3, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
			else
			{ // track selection
				g.setColor(0);
				g.fillRect(0, 0, 96, 43);
				g.setColor(16773120);
				g.fillRect(39, 43, 64, 11);
				if (blinkTimer > 460 && slideOffset == 0)
				{
					dgfx.fillTriangle(12, 22, 14, 20, 14, 24, -4096);
					dgfx.fillTriangle(81, 20, 83, 22, 81, 24, -4096);
				}
				dgfx.fillTriangle(39, 50, 43, 54, 39, 54, -8224126);
				g.setColor(0);
				int i1;
				int j1;
				// Each track's outline is a run of packed lines in SIN_TABLE, from the start index
				// for the given count.
				switch (selectedTrack)
				{
					default:
						g.drawString("DAKAR", 47, 44, 0);
						i1 = 440;
						j1 = 25;
						break;

					case 0:
						g.drawString("ALPINE", 47, 44, 0);
						i1 = 364;
						j1 = 10;
						break;

					case 1:
						g.drawString("CAIRO", 47, 44, 0);
						i1 = 374;
						j1 = 29;
						break;

					case 2:
						g.drawString("ICELAND", 47, 44, 0);
						i1 = 403;
						j1 = 37;
						break;
				}
				g.setColor(16777215);
				// track outline, one packed line per entry
				do
				{
					// Bytes 0..3 are x1, y1, x2 and y2, shifted right 12 pixels.
					g.drawLine(12 + (SIN_TABLE[i1 + j1 - 1] >> 0 & 255), 0 + (SIN_TABLE[i1 + j1 - 1] >> 8 & 255),
							12 + (SIN_TABLE[i1 + j1 - 1] >> 16 & 255), 0 + (SIN_TABLE[i1 + j1 - 1] >> 24 & 255));
				}
				while (--j1 > 0);
			}
		}
		else if (screen == 20)
		{ // championship podium
			// Screen 20 is the podium: steps for standings 0..2 with their cars, then car 0's own
			// result.
			dgfx.fillTriangle(0, 0, 0, 2048, 2048, 0, -16777216);
			g.setFont(smallFont);
			g.setColor(0);
			// Standings 2, 1 and 0 are drawn in turn, each with the car whose bits 8..10 of [15]
			// hold that standing.
			int pl = 2;
			do
			{
				int pc = 0;
				do
				{
					if ((carState[pc * 17 + 15] >> 8 & 7) == pl)
					{
						switch (pl)
						{
							default:
								dgfx.fillTriangle(9, 33, 26, 33, 26, 42, -7249119);
								dgfx.fillTriangle(9, 33, 26, 42, 0, 42, -7249119);
								dgfx.fillTriangle(0, 43, 26, 43, 26, 65, -5146585);
								dgfx.fillTriangle(0, 43, 26, 65, 0, 65, -5146585);
								g.drawString("3rd", 4, 44, 0);
								dgfx.drawPixels(pictures[7 * (carState[pc * 17 + 15] >> 11 & 7) + 5].pixels, true, 0, pictures[7
										* (carState[pc * 17 + 15] >> 11 & 7) + 5].width, 17 - (pictures[7 * (carState[pc * 17 + 15]
										>> 11 & 7) + 5].width >> 1), 42 - pictures[7 * (carState[pc * 17 + 15] >> 11 & 7) + 5].height,
										pictures[7 * (carState[pc * 17 + 15] >> 11 & 7) + 5].width, pictures[7 * (carState[pc * 17
												+ 15] >> 11 & 7) + 5].height, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
								break;
							case 0:
								dgfx.fillTriangle(34, 25, 61, 25, 70, 34, -3233280);
								dgfx.fillTriangle(34, 25, 70, 34, 25, 34, -3233280);
								dgfx.fillTriangle(25, 35, 70, 35, 70, 65, -10727);
								dgfx.fillTriangle(25, 35, 70, 65, 25, 65, -10727);
								g.drawString("1st", 40, 36, 0);
								dgfx.drawPixels(pictures[7 * (carState[pc * 17 + 15] >> 11 & 7) + 6].pixels, true, 0, pictures[7
										* (carState[pc * 17 + 15] >> 11 & 7) + 6].width, 49 - (pictures[7 * (carState[pc * 17 + 15]
										>> 11 & 7) + 6].width >> 1), 34 - pictures[7 * (carState[pc * 17 + 15] >> 11 & 7) + 6].height,
										pictures[7 * (carState[pc * 17 + 15] >> 11 & 7) + 6].width, pictures[7 * (carState[pc * 17
												+ 15] >> 11 & 7) + 6].height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
								break;
							case 1:
								dgfx.fillTriangle(65, 29, 86, 29, 95, 38, -5395027);
								dgfx.fillTriangle(65, 29, 95, 38, 65, 38, -5395027);
								dgfx.fillTriangle(65, 39, 95, 39, 95, 65, -2829100);
								dgfx.fillTriangle(65, 39, 95, 65, 65, 65, -2829100);
								g.drawString("2nd", 74, 40, 0);
								dgfx.drawPixels(pictures[7 * (carState[pc * 17 + 15] >> 11 & 7) + 5].pixels, true, 0, pictures[7
										* (carState[pc * 17 + 15] >> 11 & 7) + 5].width, 78 - (pictures[7 * (carState[pc * 17 + 15]
										>> 11 & 7) + 5].width >> 1), 38 - pictures[7 * (carState[pc * 17 + 15] >> 11 & 7) + 5].height,
										pictures[7 * (carState[pc * 17 + 15] >> 11 & 7) + 5].width, pictures[7 * (carState[pc * 17
												+ 15] >> 11 & 7) + 5].height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
								break;
						}
					}
				}
				while (++pc < 6);
			}
			while (--pl >= 0);
			// Car 0 outside the top three is drawn on its own step in front, with its place.
			if ((carState[15] >> 8 & 7) > 2)
			{
				dgfx.fillTriangle(25, 47, 70, 47, 79, 56, -12566464);
				dgfx.fillTriangle(25, 47, 79, 56, 16, 56, -12566464);
				dgfx.fillTriangle(16, 57, 79, 57, 79, 65, -9803158);
				dgfx.fillTriangle(16, 57, 79, 65, 16, 65, -9803158);
				dgfx.drawPixels(pictures[7 * (carState[15] >> 11 & 7) + 1].pixels, true, 0, pictures[7 * (carState[15] >> 11
						& 7) + 1].width, 49 - (pictures[7 * (carState[15] >> 11 & 7) + 1].width >> 1), 56 - pictures[7
						* (carState[15] >> 11 & 7) + 1].height, pictures[7 * (carState[15] >> 11 & 7) + 1].width,
						pictures[7 * (carState[15] >> 11 & 7) + 1].height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				switch (carState[15] >> 8 & 7)
				{
					default:
						g.drawString("6th", 40, 57, 0);
						g.setColor(16777215);
						g.drawString("HARD LUCK", 20, 0, 0);
						g.drawString("6TH PLACE", 20, 10, 0);
						break;
					case 3:
						g.drawString("4th", 40, 57, 0);
						g.setColor(16777215);
						g.drawString("HARD LUCK", 20, 0, 0);
						g.drawString("4TH PLACE", 20, 10, 0);
						break;

					case 4:
						g.drawString("5th", 40, 57, 0);
						g.setColor(16777215);
						g.drawString("HARD LUCK", 20, 0, 0);
						g.drawString("5TH PLACE", 20, 10, 0);
						break;
				}
			}
			else
			{
				g.setColor(16777215);
				g.drawString("WELL DONE", 20, 0, 0);
				if (blinkTimer > 460)
					switch (carState[15] >> 8 & 7)
					{
						default:
							g.drawString("3RD PLACE", 20, 9, 0);
							break;

						case 0:
							g.drawString("1ST PLACE", 20, 9, 0);
							break;

						case 1:
							g.drawString("2ND PLACE", 20, 9, 0);
							break;
					}
			}
		}
	}

	/**
	 * Resets all six cars at their grid slots facing along the first waypoint record, gives car 0
	 * its model's handling and the computer cars reduced ones, sets sprite sheets, clears lap
	 * times and starts the intro camera.
	 */
	public static final void initRace()
	{
		for (int ci = 0; ci < 6; ci++)
		{
			int ci17 = ci * 17;
			carState[ci17 + 3]
					= carState[ci17 + 2]
					= carState[ci17 + 1]
					= carState[ci17 + 0] = 0;
			// The start facing is the first record's direction rotated a quarter turn and doubled.
			int dirX = tileData[16400] << 1;
			carState[ci17 + 6] = dirX;
			int dirY = -(tileData[16399] << 1);
			carState[ci17 + 7] = dirY;
			carState[ci17 + 4] = heading(dirX, dirY) << 8;
			// All cars start as computer cars; car 0 is switched to player control below.
			carState[ci17 + 5] = 0x80000000;
			carState[ci17 + 8] = SIN_TABLE[337];
			carState[ci17 + 9] = SIN_TABLE[334];
			// Computer cars' top speed scales by (4+ci)/9 and by (70+10*stage)/90; car 5 on stage
			// 0 gets 9/9 times 7/9.
			carState[ci17 + 10] = SIN_TABLE[335] * (9 - (5 - ci)) / 9 * (70 + currentStage * 10) / 90;
			carState[ci17 + 11] = SIN_TABLE[336];
			// Place 5-ci, no crossings, lap 2.
			carState[ci17 + 12] = 0 | (5 - ci) << 16 | 0 | 1 << 23;
			// Grid slot s in bits 14..16 of [15] reads the header pair at 16384 + (5-s)*2.
			carState[ci17 + 13] = carObjects[32 + ci].x = (tileData[16384 + (5 - (carState[ci * 17 + 15] >> 14 & 7) << 1) + 0] & 0xFF) << 10;
			carState[ci17 + 14] = carObjects[32 + ci].y = (tileData[16384 + (5 - (carState[ci * 17 + 15] >> 14 & 7) << 1) + 1] & 0xFF) << 10;
		}

		carState[5] = 0;
		// Each model has four handling values at 334 + 4*model: thrust, top speed, grip and steer
		// limit; computer cars use the first model's.
		carState[8] = SIN_TABLE[334 + 4 * carState[16] + 3];
		carState[9] = SIN_TABLE[334 + 4 * carState[16] + 0];
		carState[10] = SIN_TABLE[334 + 4 * carState[16] + 1];
		carState[11] = SIN_TABLE[334 + 4 * carState[16] + 2];
		// Matches the picture layout loadLevel chose: the smaller model's views at 0 and the
		// larger's at 35.
		if (carState[16] < carState[playerIndex * 17 + 16])
		{
			carObjects[32].picBase = 0;
			carObjects[33].picBase = 35;
			carObjects[34].picBase = 35;
			carObjects[35].picBase = 35;
			carObjects[36].picBase = 35;
			carObjects[37].picBase = 35;
		}
		else
		{
			carObjects[32].picBase = 35;
			carObjects[33].picBase = 0;
			carObjects[34].picBase = 0;
			carObjects[35].picBase = 0;
			carObjects[36].picBase = 0;
			carObjects[37].picBase = 0;
		}
		// A retry reaches here without loadLevel, so lap times are cleared here too.
		for (int ri = 0; ri < 4; ri++)
			positions[44 + ri] = 0;
		cameraMode = 5;
		cameraTarget = 0;
		camYawSpeed = 32768;
		camYaw = carState[4] - 32768 & 65535;
		// The intro orbit starts 60 map units beyond the y distance between the first and last
		// grid slots.
		camZoom = Math.abs(((tileData[16395] & 255) << 2) - ((tileData[16385] & 255) << 2)) + 60;
		updateCamera();
		computeSteps();
		warningFlags = 0;
		countdown = 0;
		gameState = 100;
	}

	/**
	 * Integer square root by setting one result bit at a time from bit 15 down; isqrt(25<<16)
	 * gives 1280, and a negative input gives 0.
	 */
	public static final int isqrt(int i)
	{
		int j = 0;
		int k = 32768;
		int l = 15;
		do
		{
			int i1;
			if (i >= (i1 = (j << 1) + k << l--))
			{
				j += k;
				i -= i1;
			}
		}
		while ((k >>= 1) > 0);
		return j;
	}

	/**
	 * Each call starts a new loop thread, and the previous one ends at its next check.
	 */
	public synchronized void start()
	{
		gameThread = new Thread(this);
		gameThread.start();
	}

	public synchronized void stop()
	{
		gameThread = null;
	}

	public void resume()
	{
		synchronized (this)
		{
			paused = false;
		}
	}

	/**
	 * Places the camera for the current mode, derives its view direction and heading, and picks
	 * each car's view frame and flip from its heading relative to the camera.
	 */
	private static final void updateCamera()
	{
		int ci = cameraTarget * 17;
		switch (cameraMode)
		{
			case 2:
			case 3:
			case 4:
			{
				// During a spin the chase angle is held so the view does not spin with the car.
				if ((carState[ci + 5] & 16) == 0)
				{
					// A new mode or target snaps the smooth angle to the car's heading.
					if (cameraMode != prevCameraMode || cameraTarget != prevCameraTarget)
						smoothAngle = carState[ci + 4];
					int diff = carState[ci + 4] - smoothAngle;
					// Differences past half a turn are taken the short way round before one eighth
					// is applied.
					if (diff > 32512)
						smoothAngle = smoothAngle - (65536 - diff >> 3) + 65536 & 65535;
					else if (diff < -32768)
						smoothAngle = smoothAngle - (-65536 - diff >> 3) + 65536 & 65535;
					else
						smoothAngle = smoothAngle + (diff >> 3) + 65536 & 65535;
				}
				int sinA = SIN_TABLE[(smoothAngle >> 8) + 64 & 255];
				int cosA = SIN_TABLE[smoothAngle >> 8];
				int camOffset;
				// Negative offsets put the camera behind the car: 16 or 26 map units, with 4
				// placing it 16 ahead.
				if (cameraMode == 2)
				{
					camOffset = -16;
					cameraDistance = 40;
				}
				else if (cameraMode == 3)
				{
					camOffset = -26;
					cameraDistance = 75;
				}
				else
				{
					camOffset = 16;
					cameraDistance = 40;
				}
				camX = carObjects[32 + cameraTarget].x + sinA * camOffset;
				camY = carObjects[32 + cameraTarget].y + cosA * camOffset;
				break;
			}
			case 5:
			{
				int sinA = SIN_TABLE[(camYaw >> 8) + 64 & 255];
				int cosA = SIN_TABLE[camYaw >> 8];
				camX = carObjects[32 + cameraTarget].x + sinA * (-camZoom);
				camY = carObjects[32 + cameraTarget].y + cosA * (-camZoom);
				cameraDistance = 40;
				break;
			}
			case 6:
				// The fixed camera keeps the camX and camY set by update.
				cameraDistance = 56;
				break;
			default:
				break;
		}
		// Every mode from 2 up derives the view direction from camera to car.
		if (cameraMode >= 2)
		{
			int dxC = carObjects[32 + cameraTarget].x - camX;
			int dyC = carObjects[32 + cameraTarget].y - camY;
			int dist;
			// Under 16384, 64 map units, the squares fit an int; further apart both are shifted
			// down by 32 first.
			if (Math.abs(dxC) < 16384 && Math.abs(dyC) < 16384)
			{
				dist = isqrt(dxC * dxC + dyC * dyC);
			}
			else
			{
				// scale down to avoid overflow
				int sx = dxC >> 5;
				int sy = dyC >> 5;
				dist = isqrt(sx * sx + sy * sy) << 5;
			}
			if (dist > 0)
			{
				camDirX = (dxC << 8) / dist;
				camDirY = (dyC << 8) / dist;
				cameraHeading = heading(camDirX, camDirY);
			}
		}
		// Saved so the next call can detect a mode or target change.
		prevCameraMode = cameraMode;
		prevCameraTarget = cameraTarget;
		// pick each car's view frame from its heading relative to the camera
		int stepA = 5461;
		// 5461 is one twelfth of a turn; adding half a step rounds to the nearest frame, and
		// 131072 keeps the sum positive before masking.
		int stepB = (5461 >> 1) + 131072;
		int idx = 0;
		do
		{
			int frame = (carState[idx * 17 + 4] - (cameraHeading << 8) + stepB & 65535) / stepA;
			int flip;
			// Frames 7..11 are drawn as mirrored views 5..1.
			if (frame >= 7)
			{
				flip = DirectGraphics.FLIP_HORIZONTAL;
				frame = 12 - frame;
			}
			else
			{
				flip = 0;
			}
			carObjects[32 + idx].frameIndex = (byte) frame;
			carObjects[32 + idx].flip = flip;
		}
		while (++idx < 6);
	}

	/**
	 * Returns the angle of a vector of length about 256 on a 0..255 scale, 64 per quarter turn;
	 * (256,0) gives 0 and (0,256) gives 64.
	 */
	public static final int heading(int dx, int dy)
	{
		if (dx >= 0)
		{
			if (dy >= 0)
			{
				// Below 180, about 256 over root two, the component is the smaller one, so the
				// table at 256 gives up to 32, an eighth turn.
				if (dy < 180)
					return SIN_TABLE[256 + (dy >> 2)];
				return 64 - SIN_TABLE[256 + (Math.min(dx, 180) >> 2)];
			}
			if (dx < 180)
				return 192 + SIN_TABLE[256 + (dx >> 2)];
			return 256 - SIN_TABLE[256 + (Math.min(-dy, 180) >> 2)];
		}
		if (dy >= 0)
		{
			if (-dx < 180)
				return 64 + SIN_TABLE[256 + (-dx >> 2)];
			return 128 - SIN_TABLE[256 + (Math.min(dy, 180) >> 2)];
		}
		if (-dy < 180)
			return 128 + SIN_TABLE[256 + (-dy >> 2)];
		return 192 - SIN_TABLE[256 + (Math.min(-dx, 180) >> 2)];
	}

	/**
	 * Formats hundredths as mm:ss:hh; 12345 gives 02:03:45.
	 */
	static String formatTime(int hundredths)
	{
		timeBuffer = new StringBuffer();
		int minutes = hundredths / 6000;
		hundredths -= minutes * 6000;
		int seconds = hundredths / 100;
		hundredths -= seconds * 100;
		if (minutes < 10)
			timeBuffer.append("0");
		timeBuffer.append(minutes).append(":");
		if (seconds < 10)
			timeBuffer.append("0");
		timeBuffer.append(seconds).append(":");
		if (hundredths < 10)
			timeBuffer.append("0");
		timeBuffer.append(hundredths);
		return timeBuffer.toString();
	}

	/**
	 * Losing the screen pauses the game.
	 */
	public void hideNotify()
	{
		if (!isPaused())
			pause();
	}

	public synchronized boolean isPaused()
	{
		return paused;
	}

	/**
	 * Each key sets a bit in both keysDown (held) and keysPressedPending (pressed since the last
	 * frame, which each frame takes over as keysPressedEvents and clears after).
	 */
	public synchronized void keyPressed(int keyCode)
	{
		// Several codes share one bit, such as -1 and 1, and the game tests masks that join a code
		// bit with a number-key bit, such as 0x100100 for those codes plus KEY_NUM2.
		switch (keyCode)
		{
			case -7:
				keysDown |= 4194304;
				keysPressedPending |= 4194304;
				break;

			case -6:
				keysDown |= 2097152;
				keysPressedPending |= 2097152;
				break;

			case -5:
				keysDown |= 8388608;
				keysPressedPending |= 8388608;
				break;

			case -1:
			case 1:
				keysDown |= 1048576;
				keysPressedPending |= 1048576;
				break;

			case -4:
			case 5:
				keysDown |= 524288;
				keysPressedPending |= 524288;
				break;

			case -3:
			case 2:
				keysDown |= 262144;
				keysPressedPending |= 262144;
				break;

			case -2:
			case 6:
				keysDown |= 1;
				keysPressedPending |= 1;
				break;

			case KEY_NUM0:
				keysDown |= 64;
				keysPressedPending |= 64;
				break;

			case KEY_NUM1:
				keysDown |= 128;
				keysPressedPending |= 128;
				break;

			case KEY_NUM2:
				keysDown |= 256;
				keysPressedPending |= 256;
				break;

			case KEY_NUM3:
				keysDown |= 512;
				keysPressedPending |= 512;
				break;

			case KEY_NUM4:
				keysDown |= 1024;
				keysPressedPending |= 1024;
				break;

			case KEY_NUM5:
				keysDown |= 2048;
				keysPressedPending |= 2048;
				break;

			case KEY_NUM6:
				keysDown |= 4096;
				keysPressedPending |= 4096;
				break;

			case KEY_NUM7:
				keysDown |= 8192;
				keysPressedPending |= 8192;
				break;

			case KEY_NUM8:
				keysDown |= 16384;
				keysPressedPending |= 16384;
				break;

			case KEY_NUM9:
				keysDown |= 32768;
				keysPressedPending |= 32768;
				break;

			case KEY_POUND:
				keysDown |= 65536;
				keysPressedPending |= 65536;
				break;

			case KEY_STAR:
				keysDown |= 131072;
				keysPressedPending |= 131072;
				break;

			case 8:
				keysDown |= 2;
				keysPressedPending |= 2;
				break;

			case 9:
				keysDown |= 4;
				keysPressedPending |= 4;
				break;

			case 10:
				keysDown |= 8;
				keysPressedPending |= 8;
				break;

			case 11:
				keysDown |= 16;
				keysPressedPending |= 16;
				break;

			case 12:
				keysDown |= 32;
				keysPressedPending |= 32;
				break;
			default:
				break;
		}
	}

	/**
	 * Only the held bits are cleared; a pending press stays for the next frame.
	 */
	public void keyReleased(int keyCode)
	{
		switch (keyCode)
		{
			case -7:
				keysDown &= -4194305;
				break;

			case -6:
				keysDown &= -2097153;
				break;

			case -5:
				keysDown &= -8388609;
				break;

			case -1:
			case 1:
				keysDown &= -1048577;
				break;

			case -4:
			case 5:
				keysDown &= -524289;
				break;

			case -3:
			case 2:
				keysDown &= -262145;
				break;

			case -2:
			case 6:
				keysDown &= -2;
				break;

			case KEY_NUM0:
				keysDown &= -65;
				break;

			case KEY_NUM1:
				keysDown &= -129;
				break;

			case KEY_NUM2:
				keysDown &= -257;
				break;

			case KEY_NUM3:
				keysDown &= -513;
				break;

			case KEY_NUM4:
				keysDown &= -1025;
				break;

			case KEY_NUM5:
				keysDown &= -2049;
				break;

			case KEY_NUM6:
				keysDown &= -4097;
				break;

			case KEY_NUM7:
				keysDown &= -8193;
				break;

			case KEY_NUM8:
				keysDown &= -16385;
				break;

			case KEY_NUM9:
				keysDown &= -32769;
				break;

			case KEY_POUND:
				keysDown &= -65537;
				break;

			case KEY_STAR:
				keysDown &= -131073;
				break;

			case 8:
				keysDown &= -3;
				break;

			case 9:
				keysDown &= -5;
				break;

			case 10:
				keysDown &= -9;
				break;

			case 11:
				keysDown &= -17;
				break;

			case 12:
				keysDown &= -33;
				break;
			default:
				break;
		}
	}

	/**
	 * Maps each screen mode to a drawScreen screen number; modes not listed paint nothing.
	 */
	public void paint(Graphics g)
	{
		switch (screenMode)
		{
			case 0:
				drawScreen(g, 0);
				break;

			case 5:
				drawScreen(g, 3);
				break;

			case 17:
				drawScreen(g, 10);
				break;

			case 18:
				drawScreen(g, 11);
				break;

			case 10:
			case 11:
			case 12:
			case 13:
				drawScreen(g, 1);
				break;

			case 14:
				drawScreen(g, 2);
				break;

			case 15:
				drawScreen(g, 4);
				break;

			case 16:
				drawScreen(g, 5);
				break;

			case 19:
				drawScreen(g, 6);
				break;

			case 20:
				drawScreen(g, 7);
				break;

			case 21:
				drawScreen(g, 8);
				break;

			case 30:
				drawScreen(g, 20);
				break;

			default:
				break;
		}
	}

	/**
	 * Each frame copies the pending key presses, runs the current screen mode, repaints and then
	 * waits until 133 ms have passed since the last frame start.
	 */
	public void run()
	{
		Thread lthread = Thread.currentThread();
		try
		{
			long l1 = System.currentTimeMillis();
			while (lthread == gameThread)
			{
				synchronized (this)
				{
					// Copied and cleared under the lock keyPressed uses, so no press is lost
					// between the two steps.
					keysPressedEvents = keysPressedPending;
					keysPressedPending = 0;
				}
				switch (screenMode)
				{
					case 0:
						update();
						break;
					case 4:
					{
						// random starting grid for the computer cars
						carState[15] &= ~0x1C000;
						carState[32] &= ~0x1C000;
						carState[49] &= ~0x1C000;
						carState[66] &= ~0x1C000;
						carState[83] &= ~0x1C000;
						carState[100] &= ~0x1C000;
						// Cars 1..5 get slots 1..5: each slot starts at car 1 + r mod 5 and moves
						// on to the next car without a slot; r = 17 starts at car 3.
						int slot = 1;
						do
						{
							int r = random.nextInt() & 0x1F;
							int car = 1 + (r - r / 5 * 5);
							while ((carState[car * 17 + 15] >> 14 & 7) != 0)
							{
								if (++car == 6)
									car = 1;
							}
							carState[car * 17 + 15] |= slot << 14;
						}
						while (++slot < 6);
						// After the first championship stage the computer car with the most points
						// is chosen, the first one on ties; if all have zero, playerIndex keeps
						// its value.
						if (raceType != 0 && stageIndex != 0)
						{
							// the championship leader among the computer cars
							int best = 0;
							int car = 1;
							do
							{
								if ((carState[car * 17 + 15] & 0xFF) > best)
								{
									best = carState[car * 17 + 15] & 0xFF;
									playerIndex = car;
								}
							}
							while (++car < 6);
						}
						else
						{
							// Otherwise a random computer car 1..5.
							playerIndex = random.nextInt() & 0x1F;
							playerIndex = 1 + (playerIndex - playerIndex / 5 * 5);
						}
						screenMode++;
						break;
					}
					// One frame in mode 5 paints the stage name before mode 6 blocks in loadLevel.
					case 5:
						screenMode++;
						break;
					case 6:
						loadLevel();
						screenMode++;
						break;
					// Starts the race with the loaded level and clears any pause.
					case 7:
						initRace();
						resume();
						screenMode = 0;
						break;
					// Loads menu assets, then 10 goes to the splash, 11 to the main menu, 12 on to
					// the next championship stage and 13 to the podium.
					case 10:
					case 11:
					case 12:
					case 13:
						currentStage = -1;
						loadLevel();
						startTimestamp = System.currentTimeMillis();
						blinkTimer = 1075;
						screenMode += 4;
						if (screenMode == 16)
						{
							currentStage = stageIndex;
							screenMode = 4;
						}
						else if (screenMode == 17)
							screenMode = 30;
						break;
					// The splash stays 4000 ms, then the menu choices are reset.
					case 14:
						if (System.currentTimeMillis() - startTimestamp > 4000L)
						{
							selectedCar = 0;
							selectedTrack = 0;
							pauseSelect = 0;
							optionIndex = 0;
							raceType = 0;
							menuSelect = 0;
							blinkTimer = 1075;
							screenMode++;
						}
						break;
					// Main menu: four entries that wrap; code -7 exits through the midlet.
					case 15:
						if ((blinkTimer -= 256) < 0)
							blinkTimer = 1075;
						if ((keysPressedEvents & 0x104101) != 0)
						{
							blinkTimer = 1075;
							if ((keysPressedEvents & 0x100100) != 0)
							{
								if (--menuSelect < 0)
									menuSelect = 3;
							}
							else if (++menuSelect > 3)
								menuSelect = 0;
							if (soundOff == 0)
							{
								sound.init(sndCursor, 1);
								sound.play(1);
							}
						}
						if ((keysPressedEvents & 0xA00006) != 0)
						{
							blinkTimer = 1075;
							switch (menuSelect)
							{
								case 0:
									screenMode++;
									break;
								case 1:
									slideOffset = 0;
									screenMode = 21;
									break;
								case 2:
									screenMode = 20;
									break;
								default:
									screenMode = 19;
									break;
							}
							if (soundOff == 0)
							{
								sound.init(sndConfirm, 1);
								sound.play(1);
							}
						}
						else if ((keysPressedEvents & 0x400000) != 0)
							midlet.destroyApp(true);
						break;
					// Continue is offered only while a championship is in progress, so the wrap
					// range is 0..2 or 0..1.
					case 16:
						if ((blinkTimer -= 256) < 0)
							blinkTimer = 1075;
						if ((keysPressedEvents & 0x104101) != 0)
						{
							blinkTimer = 1075;
							if ((keysPressedEvents & 0x100100) != 0)
							{
								if (--raceType < 0)
								{
									if (stageIndex >= 0)
										raceType = 2;
									else
										raceType = 1;
								}
							}
							else if (stageIndex >= 0)
							{
								if (++raceType > 2)
									raceType = 0;
							}
							else
							{
								if (++raceType > 1)
									raceType = 0;
							}
							if (soundOff == 0)
							{
								sound.init(sndCursor, 1);
								sound.play(1);
							}
						}
						if ((keysPressedEvents & 0xA00006) != 0)
						{
							blinkTimer = 1075;
							slideOffset = 0;
							animTimer = 0;
							animFrame = 0;
							screenMode++;
							switch (raceType)
							{
								case 0:
									break;
								// A new championship gives car k model k, zero points and standing
								// 0, starting at stage 0 with three lives.
								case 1:
									carState[15] = 0;
									carState[32] = 2048;
									carState[49] = 4096;
									carState[66] = 6144;
									carState[83] = 8192;
									carState[100] = 10240;
									stageIndex = 0;
									currentStage = 0;
									lives = 3;
									break;
								// Continue goes to the podium after the last stage, otherwise
								// straight to the race setup for the saved stage.
								default:
									if (stageIndex == 4)
										screenMode = 30;
									else
									{
										currentStage = stageIndex;
										screenMode = 4;
									}
									break;
							}
							if (soundOff == 0)
							{
								sound.init(sndConfirm, 1);
								sound.play(1);
							}
						}
						else if ((keysPressedEvents & 0x400008) != 0)
						{
							blinkTimer = 1075;
							screenMode--;
							if (soundOff == 0)
							{
								sound.init(sndCancel, 1);
								sound.play(1);
							}
						}
						break;
					// Car selection: the view turns one frame every frame and a slide moves 6400 a
					// frame, about four frames.
					case 17:
						if ((blinkTimer -= 256) < 0)
							blinkTimer = 1075;
						if ((animTimer -= 256) <= 0)
						{
							animTimer = 192;
							if (++animFrame >= 12)
								animFrame = 0;
						}
						// Input waits until the slide has finished.
						if (slideOffset > 0)
						{
							slideOffset -= 6400;
							if (slideOffset <= 0)
							{
								slideOffset = 0;
								blinkTimer = 1075;
							}
							break;
						}
						if (slideOffset < 0)
						{
							slideOffset += 6400;
							if (slideOffset >= 0)
							{
								slideOffset = 0;
								blinkTimer = 1075;
							}
							break;
						}
						if ((keysPressedEvents & 0xC1400) != 0)
						{
							if ((keysPressedEvents & 0x40400) != 0)
							{
								selectedCar--;
								if (selectedCar < 0)
									selectedCar = 5;
								slideOffset = -24576;
							}
							else
							{
								selectedCar++;
								if (selectedCar > 5)
									selectedCar = 0;
								slideOffset = 24576;
							}
							if (soundOff == 0)
							{
								sound.init(sndCursor, 1);
								sound.play(1);
							}
						}
						if ((keysPressedEvents & 0xA00006) != 0)
						{
							// In a championship car 0 takes the chosen model, the others the rest
							// in order, and the race setup starts at once.
							if (raceType != 0)
							{
								carState[15] = carState[15] & -14337 | selectedCar << 11;
								int i1 = 0;
								int k1 = 1;
								do
								{
									if (i1 == selectedCar)
										i1++;
									carState[k1 * 17 + 15] = carState[k1 * 17 + 15] & -14337 | i1 << 11;
									i1++;
								}
								while (++k1 < 6);
								screenMode = 4;
							}
							else
							{
								screenMode++;
							}
							if (soundOff == 0)
							{
								sound.init(sndConfirm, 1);
								sound.play(1);
							}
						}
						else if ((keysPressedEvents & 0x400008) != 0)
						{
							blinkTimer = 1075;
							screenMode--;
							if (soundOff == 0)
							{
								sound.init(sndCancel, 1);
								sound.play(1);
							}
						}
						break;
					// Track selection wraps over four tracks; confirming starts that stage.
					case 18:
						if ((blinkTimer -= 256) < 0)
							blinkTimer = 1075;
						if ((keysPressedEvents & 0xC1400) != 0)
						{
							if ((keysPressedEvents & 0x40400) != 0)
							{
								selectedTrack--;
								if (selectedTrack < 0)
									selectedTrack = 3;
							}
							else
							{
								selectedTrack++;
								if (selectedTrack > 3)
									selectedTrack = 0;
							}
							if (soundOff == 0)
							{
								sound.init(sndCursor, 1);
								sound.play(1);
							}
						}
						if ((keysPressedEvents & 0xA00006) != 0)
						{
							currentStage = selectedTrack;
							screenMode = 4;
							if (soundOff == 0)
							{
								sound.init(sndConfirm, 1);
								sound.play(1);
							}
						}
						else if ((keysPressedEvents & 0x400008) != 0)
						{
							blinkTimer = 1075;
							screenMode--;
							if (soundOff == 0)
							{
								sound.init(sndCancel, 1);
								sound.play(1);
							}
						}
						break;
					// Any confirm or cancel key returns from the credits.
					case 19:
						if ((keysPressedEvents & 0xE0000E) != 0)
						{
							blinkTimer = 1075;
							screenMode = 15;
							if (soundOff == 0)
							{
								sound.init(sndCancel, 1);
								sound.play(1);
							}
						}
						break;
					// Options: vibration toggles only when the device supports it; turning sound
					// on plays the confirm tone.
					case 20:
						if ((blinkTimer -= 256) < 0)
							blinkTimer = 1075;
						if ((keysPressedEvents & 0x104101) != 0)
						{
							blinkTimer = 1075;
							if ((keysPressedEvents & 0x100100) != 0)
							{
								if (--optionIndex < 0)
									optionIndex = 1;
							}
							else if (++optionIndex > 1)
								optionIndex = 0;
							if (soundOff == 0)
							{
								sound.init(sndCursor, 1);
								sound.play(1);
							}
						}
						if ((keysPressedEvents & 0xA00006) != 0)
						{
							if (optionIndex == 0)
							{
								if (vibraAvailable)
								{
									vibraOff ^= 1;
									vibrate(50, 300);
								}
							}
							else
							{
								if ((soundOff ^= 1) == 0)
								{
									sound.init(sndConfirm, 1);
									sound.play(1);
								}
							}
						}
						else if ((keysPressedEvents & 0x400008) != 0)
						{
							blinkTimer = 1075;
							screenMode = 15;
							if (soundOff == 0)
							{
								sound.init(sndCancel, 1);
								sound.play(1);
							}
						}
						break;
					// Holding up or down scrolls the help text 4 pixels a frame within 0..140.
					case 21:
						if (((keysPressedEvents | keysDown) & 0x100100) != 0)
						{
							if ((slideOffset -= 4) < 0)
								slideOffset = 0;
						}
						else if (((keysPressedEvents | keysDown) & 0x4001) != 0 && (slideOffset += 4) > 140)
							slideOffset = 140;
						if ((keysPressedEvents & 0xE0000E) != 0)
						{
							blinkTimer = 1075;
							screenMode = 15;
							if (soundOff == 0)
							{
								sound.init(sndCancel, 1);
								sound.play(1);
							}
						}
						break;
					// The podium returns to the splash on any of these keys.
					case 30:
						if ((blinkTimer -= 256) < 0)
							blinkTimer = 1075;
						if ((keysPressedEvents & 0xE0080E) != 0)
						{
							startTimestamp = System.currentTimeMillis();
							screenMode = 14;
							if (soundOff == 0)
							{
								sound.init(sndConfirm, 1);
								sound.play(1);
							}
						}
						break;
					default:
						break;
				}
				// Each press is handled in one frame only.
				keysPressedEvents = 0;
				// serviceRepaints waits for the paint, so the frame is drawn before the loop goes
				// on.
				if (isShown())
				{
					repaint(0, 0, screenWidth, screenHeight);
					serviceRepaints();
				}
				synchronized (this)
				{
					// A short wait on the lock lets key handlers get in between frames.
					wait(1L);
				}
				// frame time of 133 ms
				long l3;
				do
					l3 = System.currentTimeMillis();
				while (l3 - l1 < 133L);
				l1 = l3;
			}
		}
		catch (InterruptedException _ex)
		{
		}
	}

	/**
	 * Coming back on screen resumes, except during a race, which stays on the pause menu.
	 */
	public void showNotify()
	{
		if (isPaused() && gameState != 110)
			resume();
	}

	/**
	 * Returns false only when the device call throws; with vibration off it does nothing and
	 * returns true.
	 */
	private static final boolean vibrate(int duration, int intensity)
	{
		if (vibraOff == 0)
		{
			try
			{
				DeviceControl.startVibra(duration, intensity);
			}
			catch (IllegalStateException _ex)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Resets shared state when the class loads; the constructor then creates the Sound and may
	 * mark vibration absent.
	 */
	static
	{
		positions = null;
		tileData = null;
		tileImage = null;
		pictures = null;
		carObjects = null;
		vibraAvailable = true;
		vibraOff = 0;
		soundOff = 0;
		soundMuteTimer = 0;
		sound = null;
		sndCrash = new byte[]
				{
						2, 74, 58, 64, 4, 0, 15, 42, -126, 52, 49, 68, -109, -95, -102, 0, 0
				};
		sndOvertake = new byte[]
				{
						2, 74, 58, 64, 4, 0, 17, 42, -125, 52, 73, 74, 27, -94, -118, -48, 0
				};
		sndConfirm = new byte[]
				{
						2, 74, 58, 64, 4, 0, 17, 42, -125, -112, 73, 88, 26, -126, 14, 64, 0
				};
		sndCancel = new byte[]
				{
						2, 74, 58, 64, 4, 0, 15, 42, 106, 8, 57, 4, -107, -127, -56, 0, 0
				};
		sndCursor = new byte[]
				{
						2, 74, 58, 64, 4, 0, 9, 42, -126, 112, 45, 0, 0
				};
	}
}
