/*
 * Runs a pseudo-3D racing game: update advances a state machine (difficulty menu, intro, start
 * lights, racing, time up, finished, game over, winner) once per throttled tick and draws into an
 * off-screen back buffer, which render then copies centred onto the canvas. load must run before
 * start and update, since it copies the GameConfig layout and builds the projection tables; images
 * load during the first ticks of update. drawRoad interpolates the track curve, counts checkpoints
 * and laps, and fills a 32-row ring buffer of scenery that it reads back while drawing rows from
 * the horizon down. Sprite files are rebuilt into in-memory PNG files before decoding.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two distance scales are in use: distance grows by speed each tick, while curve segments, scenery
 * rows, projection rows and opponent positions all work in distance>>2.
 */
public class RaceScreen extends ScoreScreen
{
	/**
	 * renderFrame only runs for values above STATE_DIFFICULTY and below STATE_WINNER, so the
	 * numeric order of these states matters; start enters STATE_DIFFICULTY first and STATE_INTRO
	 * follows it.
	 */
	private static final int STATE_INTRO		= 0;
	private static final int STATE_DIFFICULTY	= 1;
	private static final int STATE_START_LIGHTS	= 2;
	private static final int STATE_RACING		= 3;
	private static final int STATE_TIME_UP		= 4;
	private static final int STATE_FINISHED		= 5;
	private static final int STATE_GAME_OVER	= 6;
	private static final int STATE_WINNER		= 7;
	/**
	 * One past the last real state; it is entered when the race is over, and isFinished tests for
	 * it.
	 */
	private static final int STATE_LAST			= STATE_WINNER + 1;

	// Race state machine
	private int raceState;

	// Timing
	private int checkpointTime      = 230;
	/**
	 * Sentinel row closing eventTable; stripeRow would need distance>>2 above ten million to pass
	 * it, so scenery placement stops there.
	 */
	private final int               maxValue                = 1000000;
	/**
	 * Track length in curveTable units (distance>>2). Divided by checkpointsPerLap it gives the
	 * 2000-unit checkpoint spacing drawRoad tests, and divided by stripeCount*checkpointsPerLap it
	 * gives the 200-row period of the light-grey road line.
	 */
	private final int               lapLength               = 10000;
	/**
	 * Projection rows span baseDepth to maxDepth, a 14000 range. depthStepA buckets depth into 13
	 * kerb sprites (index 0..12) and depthStepB and depthStepC into 5 scale sprites (0..4),
	 * matching the gaps of 13 and 5 between the sprite index fields below.
	 */
	private int baseDepth              = 1000;
	private int maxDepth               = 15000;
	private int depthStepA             = 600;
	private int depthStepB             = 2000;
	private int depthStepC             = 2000;
	/**
	 * Defaults only: load replaces both from GameConfig before buildProjectionTables uses them.
	 * Their product is the projection table's row count, 200 with these values.
	 */
	private int linesPerRow            = 20;
	private int stripeCount            = 10;
	private int checkpointsPerLap      = 5;
	private int spawnInterval          = 4000;
	/**
	 * Half the road width in world units; drawRoad projects centre minus and plus this to get each
	 * line's screen edges.
	 */
	private int roadHalfWidth          = 1300;
	/**
	 * Opponent lateral positions are clamped to plus or minus this, and their drift direction
	 * flips at the edge.
	 */
	private int maxOffset              = 900;
	/**
	 * Camera height in fixed point with 8 fractional bits (128000). fixedPointShift is static, so
	 * it is set before any instance field and the shift here is 8. A row at depth z lands
	 * cameraHeight / z pixels below horizonY: 128 at z=1000, 8 at z=15000.
	 */
	private int cameraHeight           = 500 << fixedPointShift;
	/**
	 * Divisor for the squared-depth curve displacement: depth 13930 gives 13930*13930/10000 =
	 * 19404.
	 */
	private int perspectiveScale       = 10000;
	/**
	 * update ignores ticks that come less than this much time after the last processed one, so
	 * per-tick counters advance at most once per 40 units of the time passed to update.
	 */
	private int minFrameInterval       = 40;
	/**
	 * How long a checkpoint or lap message stays up after messageTime.
	 */
	private int messageDuration        = 2000;
	/**
	 * Wait in STATE_GAME_OVER before the rank bonus is added and the result chosen.
	 */
	private int bonusDelay             = 2000;
	private int finishDelay            = 5000;
	/**
	 * Length of STATE_INTRO before the lights sequence starts.
	 */
	private int raceStartDelay         = 2000;
	/**
	 * Times after entering STATE_START_LIGHTS at which 1 to 5 lights are lit; goDelay switches to
	 * racing. lightDelay1 is reused once racing to hide the lights.
	 */
	private int lightDelay1            = 500;
	private int lightDelay2            = 1000;
	private int lightDelay3            = 1500;
	private int lightDelay4            = 2000;
	private int lightDelay5            = 2500;
	private int goDelay                = 3500;
	/**
	 * Raw time of the last processed tick, before rebasing by phaseTime.
	 */
	private int lastTickTime;
	/**
	 * Time the current state was entered, on the rebased clock (time minus phaseTime).
	 */
	private int stateTimer;
	private int elapsedTime;

	// Rendering
	private static int fixedPointShift = 8;

	// Input
	private boolean keyAction1;
	/**
	 * Keypad grid: 1, 2 and 3 all accelerate and 7, 8 and 9 brake, while 1, 4 and 7 steer left and
	 * 3, 6 and 9 steer right, so each corner key combines both.
	 */
	private boolean keyUp;
	private boolean keyAction3;
	private boolean keyLeft;
	private boolean keyAction5;
	private boolean keyRight;
	private boolean keyAction7;
	private boolean keyDown;
	private boolean keyAction9;
	private boolean keyFire;

	// Positioning
	private int timerX;
	private int timerY;
	/**
	 * Layout values copied from GameConfig in load; screenWidth and screenHeight size the back
	 * buffer, which render centres on the canvas.
	 */
	private int screenWidth;
	private int screenHeight;
	private int scoreX;
	private int scoreY;
	private int gaugeX;
	private int gaugeY;
	private int carY;
	private int roadCenterX;
	private int horizonY;
	private int roadImageY;
	private int layer1Y;
	private int layer2Y;
	private int rankY;
	private int messageY;

	// Speed and steering
	private int speed;
	/**
	 * Steering position from -6 to 6; the left keys lower it and the right keys raise it one step
	 * per tick, and it returns one step per tick toward 0 when neither is held.
	 */
	private int steerValue;

	// Options
	private int selectedOption;
	/**
	 * Set at a checkpoint; together with messageFinished it picks which message renderFrame draws,
	 * and both clear once messageDuration has passed.
	 */
	private boolean showMessage;

	// Curve table: pairs of [distance, curveValue]
	private int[] curveTable = {
			0,0, 200,0, 400,0, 600,0, 800,0, 1000,0, 1200,60, 1400,-60,
			1600,0, 1800,0, 2000,70, 2200,70, 2400,0, 2600,0, 2800,0,
			3000,90, 3200,90, 3400,40, 3600,0, 3800,0, 4000,110, 4200,110,
			4400,0, 4600,0, 4800,70, 5000,70, 5200,0, 5400,0, 5600,-40,
			5800,-40, 6000,0, 6200,0, 6400,0, 6600,0, 6800,0,
			7000,0, 7200,-60, 7400,60, 7600,0, 7800,0, 8000,0, 8200,0, 8400,0, 8600,0, 8800,0,
			9000,90, 9200,80, 9400,70, 9600,60, 9800,0, 10000,0
	};

	/**
	 * Ring buffer of 32 road rows, four ints each: object type, object lateral x, a nonzero mark
	 * when the curve exceeded 20 either way, and the curve value when the row was created.
	 * drawRoad writes slot (row+1)&31 and reads the linesPerRow slots ending at the current row,
	 * so the two stay apart only while linesPerRow is below 32.
	 */
	private int[] segmentFlags = new int[32*4];

	// Event table: triples of [row, objectType, xOffset]
	private static final int FLAG_ONE = 1;
	/**
	 * Scenery types stored in segmentFlags; drawRoad draws types 1 to 3 with objectSpriteA, B and
	 * C, and start puts FLAG_FIVE into one row.
	 */
	private static final int FLAG_TWO = 2;
	private static final int FLAG_THREE = 3;
	private static final int FLAG_FIVE = 5;

	/**
	 * Scenery schedule as [row, type, x] triples in ascending row order. drawRoad consumes them in
	 * order through eventIndex, at most one per new row. Rows count whole road rows,
	 * (distance>>2)/stripeCount, from the start of the race rather than per lap, since eventIndex
	 * resets only in start.
	 */
	private int[] eventTable = {
			20,FLAG_ONE,-1500,	30,FLAG_ONE,1500,	40,FLAG_ONE,-1500,	50,FLAG_ONE,1500,
			70,FLAG_THREE,-1500,	80,FLAG_THREE,1500,

			120,FLAG_TWO,-2000,		130,FLAG_TWO,2000,		140,FLAG_TWO,-2000,		150,FLAG_TWO,2000,
			170,FLAG_TWO,-2500,		180,FLAG_TWO,2500,		190,FLAG_TWO,-2500,		200,FLAG_THREE,1500,
			220,FLAG_THREE,-1500,	230,FLAG_THREE,1500,	240,FLAG_TWO,-2500,		250,FLAG_TWO,2500,

			300,FLAG_ONE,-1500,		320,FLAG_ONE,1500,		330,FLAG_ONE,-1500,		340,FLAG_ONE,1500,
			400,FLAG_TWO,2500,		410,FLAG_TWO,-2500,		420,FLAG_TWO,2500,		430,FLAG_TWO,-2500,
			500,FLAG_ONE,1500,		510,FLAG_TWO,-2500,		520,FLAG_TWO,2000,		530,FLAG_TWO,-2000,

			700,FLAG_THREE,-1800,
			750,FLAG_TWO,-2200,
			755,FLAG_TWO,-2300,
			760,FLAG_TWO,-2400,
			770,FLAG_TWO,2200,
			775,FLAG_TWO,2300,
			780,FLAG_ONE,2400,

			800,FLAG_THREE,-1500,	830,FLAG_THREE,1500,	840,FLAG_THREE,-1500,	850,FLAG_THREE,1500,
			900,FLAG_THREE,-1500,	920,FLAG_THREE,1500,	930,FLAG_THREE,-1500,

			1020,FLAG_ONE,-1500,	1030,FLAG_ONE,1500,		1040,FLAG_ONE,-1500,	1050,FLAG_ONE,1500,
			1070,FLAG_THREE,-1500,	1080,FLAG_THREE,1500,

			1120,FLAG_TWO,-2000,	1130,FLAG_TWO,2000,		1140,FLAG_TWO,-2000,	1150,FLAG_TWO,2000,
			1170,FLAG_TWO,-2500,	1180,FLAG_TWO,2500,		1190,FLAG_TWO,-2500,	1200,FLAG_THREE,1500,
			1220,FLAG_THREE,-1500,	1230,FLAG_THREE,1500,	1240,FLAG_TWO,-2500,	1250,FLAG_TWO,2500,

			1300,FLAG_ONE,-1500,	1320,FLAG_ONE,1500,		1330,FLAG_ONE,-1500,	1340,FLAG_ONE,1500,
			1400,FLAG_TWO,2500,		1410,FLAG_TWO,-2500,	1420,FLAG_TWO,2500,		1430,FLAG_TWO,-2500,
			1500,FLAG_ONE,1500,		1510,FLAG_TWO,-2500,	1520,FLAG_TWO,2000,		1530,FLAG_TWO,-2000,

			1700,FLAG_THREE,-1800,
			1750,FLAG_TWO,-2200,
			1755,FLAG_TWO,-2300,
			1760,FLAG_TWO,-2400,
			1770,FLAG_TWO,2200,
			1775,FLAG_TWO,2300,
			1780,FLAG_ONE,2400,

			1800,FLAG_THREE,-1500,	1830,FLAG_THREE,1500,	1840,FLAG_THREE,-1500,	1850,FLAG_THREE,1500,
			1900,FLAG_THREE,-1500,	1920,FLAG_THREE,1500,	1930,FLAG_THREE,-1500,

			2020,FLAG_ONE,-1500,	2030,FLAG_ONE,1500,		2040,FLAG_ONE,-1500,	2050,FLAG_ONE,1500,
			2070,FLAG_THREE,-1500,	2080,FLAG_THREE,1500,

			2120,FLAG_TWO,-2000,	2130,FLAG_TWO,2000,		2140,FLAG_TWO,-2000,	2150,FLAG_TWO,2000,
			2170,FLAG_TWO,-2500,	2180,FLAG_TWO,2500,		2190,FLAG_TWO,-2500,	2200,FLAG_THREE,1500,
			2220,FLAG_THREE,-1500,	2230,FLAG_THREE,1500,	2240,FLAG_TWO,-2500,	2250,FLAG_TWO,2500,

			2300,FLAG_ONE,-1500,	2320,FLAG_ONE,1500,		2330,FLAG_ONE,-1500,	2340,FLAG_ONE,1500,
			2400,FLAG_TWO,2500,		2410,FLAG_TWO,-2500,	2420,FLAG_TWO,2500,		2430,FLAG_TWO,-2500,
			2500,FLAG_ONE,1500,		2510,FLAG_TWO,-2500,	2520,FLAG_TWO,2000,		2530,FLAG_TWO,-2000,

			2700,FLAG_THREE,-1800,
			2750,FLAG_TWO,-2200,
			2755,FLAG_TWO,-2300,
			2760,FLAG_TWO,-2400,
			2770,FLAG_TWO,2200,
			2775,FLAG_TWO,2300,
			2780,FLAG_ONE,2400,

			2800,FLAG_THREE,-1500,	2830,FLAG_THREE,1500,	2840,FLAG_THREE,-1500,	2850,FLAG_THREE,1500,
			2900,FLAG_THREE,-1500,	2920,FLAG_THREE,1500,	2930,FLAG_THREE,-1500,

			4020,FLAG_ONE,-1500,	4030,FLAG_ONE,1500,		4040,FLAG_ONE,-1500,	4050,FLAG_ONE,1500,
			4070,FLAG_THREE,-1500,	4080,FLAG_THREE,1500,

			4120,FLAG_TWO,-2000,	4130,FLAG_TWO,2000,		4140,FLAG_TWO,-2000,	4150,FLAG_TWO,2000,
			4170,FLAG_TWO,-2500,	4180,FLAG_TWO,2500,		4190,FLAG_TWO,-2500,	4200,FLAG_THREE,1500,
			4220,FLAG_THREE,-1500,	4230,FLAG_THREE,1500,	4240,FLAG_TWO,-2500,	4250,FLAG_TWO,2500,

			4300,FLAG_ONE,-1500,	4320,FLAG_ONE,1500,		4330,FLAG_ONE,-1500,	4340,FLAG_ONE,1500,
			4400,FLAG_TWO,2500,		4410,FLAG_TWO,-2500,	4420,FLAG_TWO,2500,		4430,FLAG_TWO,-2500,
			4500,FLAG_ONE,1500,		4510,FLAG_TWO,-2500,	4520,FLAG_TWO,2000,		4530,FLAG_TWO,-2000,

			4700,FLAG_THREE,-1800,
			4750,FLAG_TWO,-2200,
			4755,FLAG_TWO,-2300,
			4760,FLAG_TWO,-2400,
			4770,FLAG_TWO,2200,
			4775,FLAG_TWO,2300,
			4780,FLAG_ONE,2400,

			4800,FLAG_THREE,-1500,	4830,FLAG_THREE,1500,	4840,FLAG_THREE,-1500,	4850,FLAG_THREE,1500,
			4900,FLAG_THREE,-1500,	4920,FLAG_THREE,1500,	4930,FLAG_THREE,-1500,

			maxValue,0,0,
	};

	/**
	 * Index of the next unplaced triple in eventTable; always a multiple of 3.
	 */
	private int eventIndex;
	/**
	 * Steering strength per speed, indexed by speed 0..35; speed only rises while below 35, so the
	 * index stays in range. update multiplies it by steerValue and divides by 4: at speed 35 full
	 * lock gives 24*6/4 = 36.
	 */
	private int[] steerLookup = {
			0,4,8,12,16,20,24,28,32,32,34,36,38,38,40,40,
			42,42,44,44,46,46,44,44,42,40,40,40,38,36,34,32,
			30,28,26,24
	};

	// Road projection tables
	private int[] roadProjection;
	/**
	 * roadProjection rows run far to near, four ints each [z, curve displacement, kerb index,
	 * scale index]; opponentProjection runs near to far, three ints [z, curve displacement, scale
	 * index], so a distance ahead of the player indexes it directly.
	 */
	private int[] opponentProjection;
	/**
	 * Sets the clamps used when building the tables: kerb index 0..DEFAULT_LAYER*4+4 (12) and
	 * scale index 0..DEFAULT_LAYER+2 (4).
	 */
	private static final int DEFAULT_LAYER = 2;

	// Physics
	private int messageTime;
	private int lateralState;    // 0=none, 1 and 2 draw skid sprites
	/**
	 * Player travel, raised by speed each tick once loading is done.
	 */
	private int distance;
	/**
	 * Travel since the start of the current curveTable segment, in distance units; drawRoad
	 * subtracts four times the segment length when moving on.
	 */
	private int distanceRemainder;
	/**
	 * Even index of the current segment's starting pair in curveTable.
	 */
	private int trackIndex;
	/**
	 * Curve at the player's position, interpolated by drawRoad each rendered frame and read by the
	 * next update for drift, horizon scroll and skids.
	 */
	private int roadCurve;
	/**
	 * Player's sideways position; cameraShift is its negation, so the road moves the other way.
	 */
	private int lateralOffset;
	/**
	 * Grows by roadCurve*speed/25 each tick; renderFrame divides it per layer for parallax.
	 */
	private int horizonScroll;
	private int cameraShift;
	/**
	 * Number of lit start lights, 0 to 5; 6 hides the lights.
	 */
	private int startLightCount;
	/**
	 * Last row for which drawRoad filled a segmentFlags slot, so each row is filled once.
	 */
	private int lastRowIndex;

	// Animation counters
	private int animCounter;
	/**
	 * Counters that slow speed changes: from speed 10 upward acceleration adds 1 every fourth held
	 * tick, and coasting loses 1 every eighth tick.
	 */
	private int accelCounter;
	private int coastCounter;
	/**
	 * Countdown in ticks: lowered once per racing tick, raised by checkpointTime at each
	 * checkpoint, and shown as timeLeft/10.
	 */
	private int timeLeft;
	private int skidFrame;
	private int opponentFrame;
	private int carFrame;

	// Score
	private int score;
	/**
	 * Laps completed; the third one ends the race.
	 */
	private int finishedLaps;
	/**
	 * Position from 1 to 9 among the player and the eight opponents.
	 */
	private int rank;
	/**
	 * True when the last checkpoint passed was the finish line, so the lap message replaces the
	 * checkpoint message.
	 */
	private boolean messageFinished;

	// Init and running
	private int initPhase;
	/**
	 * Offset subtracted from each update's time once loading is done, so state timers start near
	 * zero; it moves forward when a difficulty is chosen.
	 */
	private int phaseTime;
	/**
	 * Cleared when the race reaches STATE_LAST; isRunning reports it.
	 */
	private boolean running;
	/**
	 * False from the top of each update until it completes, so render draws nothing for ticks that
	 * return early.
	 */
	private boolean frameReady;

	// Random
	private Random random;
	/**
	 * 128 values in 20..83, the upper 64 copying the lower 64.
	 */
	private int[] randomOffsets;

	// Opponents (8 AI cars)
	private int[] opponentDistances = new int[8];
	/**
	 * Per opponent: distance in distance>>2 units, lateral step per tick (its sign flips at the
	 * edges), lateral position, and the first of its five scaled sprites.
	 */
	private int[] opponentSpeeds = new int[8];
	private int[] opponentX = new int[8];
	private int[] opponentSprites = new int[8];

	// Asset indices
	private int carSpriteBase        = 0;
	/**
	 * Indexes into trackImages, horizonImages and statusImages; each sprite family runs up to the
	 * next index, for example 7 car frames from 0, 5 scaled sprites from objectSpriteA and 13 kerb
	 * sprites from roadSpriteA.
	 */
	private int opponentSpriteC      = 7;
	private int roadSpriteA          = 12;
	private int roadSpriteB          = 25;
	private int skidSpriteBase       = 38;
	private int lightSpriteBase      = 40;
	private int objectSpriteA        = 44;
	private int objectSpriteB        = 49;
	private int objectSpriteC        = 54;
	private int roadSpriteDark       = 59;
	private int opponentSpriteA      = 72;
	private int opponentSpriteB      = 77;
	private int horizonLayer0        = 0;
	private int horizonLayer1        = 1;
	private int horizonLayer2        = 2;
	private int horizonTileIndex     = 3;
	/**
	 * statusImages layout: digits 0 to 9 for score and rank, 10 to 19 for the timer, then gauge
	 * back, gauge fill and separator.
	 */
	private int scoreDigitBase       = 0;
	private int timerDigitBase       = 10;
	private int gaugeBackIndex       = 20;
	private int gaugeFillIndex       = 21;
	private int separatorIndex       = 22;

	// Images
	private Image backBuffer;
	private Image logoImage;
	private Image winnerImage;
	/**
	 * Horizon tile repeated across the screen width, built once by buildRoadImage and drawn under
	 * the road each frame.
	 */
	private Image roadImage;
	private Image[] statusImages;
	private Image[] trackImages;
	private Image[] horizonImages;

	// Font
	private Font font;

	// Config
	private GameConfig config;

	// PNG chunk types
	private int chunkTypeIHDR     = 0x49484452; // "IHDR"
	private int chunkTypePLTE     = 0x504c5445; // "PLTE"
	private int chunkTypeTRNS     = 0x74524e53; // "tRNS"
	private int chunkTypeIDAT     = 0x49444154; // "IDAT"
	private int chunkTypeIEND     = 0x49454e44; // "IEND"
	/**
	 * IHDR body reused for every image: width and height are written into bytes 0 to 7, and the
	 * rest give bit depth 8 and colour type 3 (palette-indexed) as the PNG format defines.
	 */
	private byte[] headerBytes;
	/**
	 * CRC-32 lookup table, built on first use by loadSprites.
	 */
	private int[] crcTable;
	/**
	 * PNG being assembled for one image; writeChunk appends at writeOffset and advances it.
	 */
	private byte[] chunkBuffer;
	private int writeOffset;


	public RaceScreen()
	{
		headerBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0x08, 3, 0, 0, 0, };
	}

	/**
	 * The argument must be a GameConfig or the cast throws. linesPerRow and stripeCount are set
	 * before buildProjectionTables because they size its tables.
	 */
	public void load(Object arg) throws Exception
	{
		super.load(arg);

		config = (GameConfig) arg;
		timerX = config.getTimerX();
		timerY = config.getTimerY();
		screenWidth = config.getScreenWidth();
		screenHeight = config.getScreenHeight();
		scoreX = config.getScoreX();
		scoreY = config.getScoreY();
		gaugeX = config.getGaugeX();
		gaugeY = config.getGaugeY();
		roadCenterX = config.getRoadCenterX();
		horizonY = config.getHorizonY();
		layer1Y = config.getLayer1Y();
		layer2Y = config.getLayer2Y();
		roadImageY = config.getRoadImageY();
		carY = config.getCarY();
		rankY = config.getRankY();
		messageY = config.getMessageY();
		linesPerRow = config.getLinesPerRow();
		stripeCount = config.getStripeCount();
		buildProjectionTables();
	}

	/**
	 * Needs horizonImages and backBuffer loaded; loadImages calls it right after horizonImages.
	 * Tiles are placed left to right until the width is covered, so the last copy may be cut off.
	 */
	private void buildRoadImage(int width)
	{
		roadImage = Image.createImage(width, horizonImages[horizonTileIndex].getHeight());
		Graphics g = roadImage.getGraphics();

		for (int x = 0; x < width; x += horizonImages[horizonTileIndex].getWidth())
		{
			g.drawImage(horizonImages[horizonTileIndex], x, 0, Graphics.LEFT|Graphics.TOP);
		}

		g = backBuffer.getGraphics();
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		g.setFont(font);
	}

	public String formatScore(int n)
	{
		return "" + n;
	}

	public int getScore()
	{
		return score;
	}

	public void setScore(int n)
	{
		score = n;
	}

	/**
	 * Row r of roadProjection has depth (rows-1-r)*range/rows, so row 0 is farthest. With 200
	 * rows, row 0 gets depth 13930, z 14930, curve 19404, kerb index 0 (23 clamped to 12) and
	 * scale index 0; row 199 gets depth 0, z 1000, curve 0, kerb 12 and scale 4.
	 */
	private void buildProjectionTables()
	{
		random = new Random();
		randomOffsets = new int[128];

		for (int i = 0; i < 64; ++i)
		{
			randomOffsets[i] = 20 + (random.nextInt() & 63);
			randomOffsets[i + 64] = randomOffsets[i];
		}

		int depthRange = maxDepth - baseDepth;
		int rows = stripeCount * linesPerRow;
		roadProjection = new int[rows * 4];
		int idx = 0;

		for (int row = 0; row < rows; row++)
		{
			int depth = (rows - 1 - row) * depthRange / rows;
			int z = depth + baseDepth;
			int curveIdx = depth / depthStepA;
			int shiftIdx = depth / depthStepB;

			if (curveIdx < 0) curveIdx = 0;
			if (curveIdx > DEFAULT_LAYER * 4 + 4) curveIdx = DEFAULT_LAYER * 4 + 4;
			if (shiftIdx < 0) shiftIdx = 0;
			if (shiftIdx > DEFAULT_LAYER * 1 + 2) shiftIdx = DEFAULT_LAYER * 1 + 2;

			roadProjection[idx++] = z;
			// Curve displacement grows with the square of depth; drawRoad multiplies it by the
			// row's curve and shifts right by 8.
			roadProjection[idx++] = (depth * depth) / perspectiveScale;
			roadProjection[idx++] = DEFAULT_LAYER * 4 + 4 - curveIdx;
			roadProjection[idx++] = DEFAULT_LAYER * 1 + 2 - shiftIdx;
		}

		opponentProjection = new int[rows * 3];
		idx = 0;

		for (int row = 0; row < rows; row++)
		{
			// Near-to-far order: row 0 has depth 0 (z 1000), so an opponent level with the player
			// uses the nearest entry.
			int offset = row * depthRange / rows;
			int z = offset + baseDepth;
			int shiftIdx = offset / depthStepC;

			if (shiftIdx < 0) shiftIdx = 0;
			if (shiftIdx > DEFAULT_LAYER * 1 + 2) shiftIdx = DEFAULT_LAYER * 1 + 2;

			opponentProjection[idx++] = z;
			opponentProjection[idx++] = (offset * offset) / perspectiveScale;
			opponentProjection[idx++] = DEFAULT_LAYER * 1 + 2 - shiftIdx;
		}
	}

	/**
	 * Sets at most one flag per event, testing in this order; a key reported as both KEY_NUM5 and
	 * FIRE sets only keyAction5, and the difficulty menu accepts either. The 2, 4, 6 and 8
	 * directions also match by game action.
	 */
	public void onKeyDown(int keyCode, int gameAction)
	{
		if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) { keyUp = true; } // 2
		else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) { keyDown = true; } // 8
		else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) { keyLeft = true; } // 4
		else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) { keyRight = true; } // 6
		else if (keyCode == Canvas.KEY_NUM1) { keyAction1 = true; } // 1
		else if (keyCode == Canvas.KEY_NUM3) { keyAction3 = true; } // 3
		else if (keyCode == Canvas.KEY_NUM7) { keyAction7 = true; } // 7
		else if (keyCode == Canvas.KEY_NUM9) { keyAction9 = true; } // 9
		else if (keyCode == Canvas.KEY_NUM5) { keyAction5 = true; } // 5
		else if (gameAction == Canvas.FIRE) { keyFire = true; } // Fire
	}

	/**
	 * Uses onKeyDown's test order, so a release clears the same flag its press set.
	 */
	public void onKeyUp(int keyCode, int gameAction)
	{
		if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) { keyUp = false; } // 2
		else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) { keyDown = false; } // 8
		else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) { keyLeft = false; } // 4
		else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) { keyRight = false; } // 6
		else if (keyCode == Canvas.KEY_NUM1) { keyAction1 = false; } // 1
		else if (keyCode == Canvas.KEY_NUM3) { keyAction3 = false; } // 3
		else if (keyCode == Canvas.KEY_NUM7) { keyAction7 = false; } // 7
		else if (keyCode == Canvas.KEY_NUM9) { keyAction9 = false; } // 9
		else if (keyCode == Canvas.KEY_NUM5) { keyAction5 = false; } // 5
		else if (gameAction == Canvas.FIRE) { keyFire = false; } // Fire
	}

	public void onKeyRepeat(int keyCode, int gameAction)
	{
	}

	/**
	 * Resets the race for a new run; config must already be set by load. initPhase returns to 0,
	 * so update goes through its loading ticks again, but loadImages only loads images that are
	 * still null. Opponent distances are set later, when a difficulty is chosen.
	 */
	public void start()
	{
		// Reset all state to defaults
		initPhase = 0;
		lateralState = 0;
		distance = 0;
		distanceRemainder = 0;
		trackIndex = 0;
		speed = 0;
		selectedOption = 0;

		// Clear input
		keyUp = keyLeft = keyDown = keyRight = false;
		keyAction1 = keyAction3 = keyAction7 = keyAction9 = false;
		keyAction5 = keyFire = false;

		// Reset track state
		opponentFrame = 0;
		lastRowIndex = 0;
		animCounter = 0;
		eventIndex = 0;
		skidFrame = 0;
		coastCounter = 0;
		score = 0;
		carFrame = 3;
		steerValue = 0;

		// Initialize opponent X positions and speeds
		opponentX[0] = -700;
		opponentX[1] =  500;
		opponentX[2] =  300;
		opponentX[3] = -200;
		opponentX[4] = -900;
		opponentX[5] = -700;
		opponentX[6] =  500;
		opponentX[7] =  300;

		opponentSpeeds[0] = -20;
		opponentSpeeds[1] = -24;
		opponentSpeeds[2] =  25;
		opponentSpeeds[3] = -23;
		opponentSpeeds[4] = -26;
		opponentSpeeds[5] =  24;
		opponentSpeeds[6] = -20;
		opponentSpeeds[7] =  25;

		opponentSprites[0] = opponentSpriteC;
		opponentSprites[1] = opponentSpriteB;
		opponentSprites[2] = opponentSpriteA;
		opponentSprites[3] = opponentSpriteA;
		opponentSprites[4] = opponentSpriteB;
		opponentSprites[5] = opponentSpriteA;
		opponentSprites[6] = opponentSpriteC;
		opponentSprites[7] = opponentSpriteA;

		raceState = STATE_DIFFICULTY;
		lastTickTime = 0;
		stateTimer = 0;
		messageTime = 0;
		showMessage = false;
		messageFinished = false;
		finishedLaps = 0;
		lateralOffset = 0;
		cameraShift = 0;
		accelCounter = 0;

		// Clear segment flags
		for (int i = 0; i < segmentFlags.length; i++)
		{
			segmentFlags[i] = 0;
		}

		// After the buffer is cleared, row 14 (slot 56 = 14*4) gets FLAG_FIVE at the x given by
		// GameConfig.
		segmentFlags[56] = FLAG_FIVE;
		segmentFlags[57] = config.getStartObjectX();

		running = true;
		super.start();
	}

	/**
	 * Each asset loads only while its field is null. Any exception is printed and the remaining
	 * assets are skipped, leaving those fields null.
	 */
	private void loadImages()
	{
		try
		{
			if (backBuffer == null)
			{
				// Sized to the configured game area rather than the canvas; render centres it.
				backBuffer = Image.createImage(config.getScreenWidth(), config.getScreenHeight());
			}

			if (statusImages == null)
			{
				statusImages = loadSprites("/statusbar.sum");
			}

			if (trackImages == null)
			{
				trackImages = loadSprites("/track.sum");
			}

			if (horizonImages == null)
			{
				horizonImages = loadSprites("/horizon.sum");

				// Must follow horizonImages and backBuffer, both of which it uses.
				buildRoadImage(config.getScreenWidth());
			}

			if (logoImage == null)
			{
				logoImage = config.loadImage("/vodalogo.png");
			}

			if (winnerImage == null)
			{
				winnerImage = config.loadImage("/winner.png");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void pause()
	{
		super.pause();
	}

	public void resume()
	{
		super.resume();
	}

	public void stop()
	{
		super.stop();
	}

	/**
	 * Draws s centred on (x, y): a black copy 2 pixels down and right as a shadow, then a white
	 * copy; with highlight, two rectangles in each colour frame the text.
	 */
	private void drawOutlinedText(Graphics g, String s, int x, int y, boolean highlight)
	{
		int w = font.stringWidth(s) + 3;
		int h = font.getHeight() + 2;
		g.setFont(font);
		x -= w / 2;
		y -= h / 2;
		g.setColor(0,0,0);

		if (highlight) { g.drawRect(x + 2, y + 2, w, h); }
		if (highlight) { g.drawRect(x + 1, y + 1, w + 2, h + 2); }
		g.drawString(s, x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
		g.setColor(255,255,255);

		if (highlight) { g.drawRect(x, y, w, h); }
		if (highlight) { g.drawRect(x - 1, y - 1, w + 2, h + 2); }
		g.drawString(s, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * One tick: throttle, staged loading, the state machine, then travel and drawing. After
	 * loading, the time passed in is rebased by phaseTime, so every stateTimer comparison uses
	 * that clock.
	 */
	public void update(int delta, int time)
	{
		frameReady = false;

		// Frame rate throttle
		if (time - lastTickTime < minFrameInterval) return;
		lastTickTime = time;

		// Loading is split over several ticks:
		//   0: return at once
		//   1: load all images
		//   2: record the start time
		//   3+: run the game
		if (initPhase == 0)
		{
			initPhase = 1;
			return;
		}

		if (initPhase == 1)
		{
			loadImages();
			initPhase = 2;
			return;
		}

		if (initPhase == 2)
		{
			phaseTime = time;
			initPhase = 3;
			return;
		}

		// From here time counts from the end of loading, or from the difficulty choice once it is
		// made.
		time -= phaseTime;

		// The menu draws straight into the back buffer each tick; renderFrame is not called in
		// this state.
		if (raceState == STATE_DIFFICULTY)
		{
			String easy = GameMIDlet.getHelpString(7);
			String hard = GameMIDlet.getHelpString(8);
			Graphics g = backBuffer.getGraphics();
			g.setColor(0xFF, 0x00, 0x00);
			g.fillRect(0, 0, screenWidth, screenHeight);

			if (selectedOption == 0)
			{
				drawOutlinedText(g, easy, screenWidth / 2, (screenHeight / 3), true);
			}
			else
			{
				drawOutlinedText(g, easy, screenWidth / 2, (screenHeight / 3), false);
			}

			if (selectedOption == 1)
			{
				drawOutlinedText(g, hard, screenWidth / 2, screenHeight * 2 / 3, true);
			}
			else
			{
				drawOutlinedText(g, hard, screenWidth / 2, screenHeight * 2 / 3, false);
			}

			if (keyUp)
			{
				selectedOption = 0;
			}
			else if (keyDown)
			{
				selectedOption = 1;
			}
			else if (keyAction5 || keyFire)
			{
				// Rebases the clock to now, so the intro's stateTimer of 0, set in start, measures
				// raceStartDelay from the choice.
				phaseTime += time;
				raceState = STATE_INTRO;

				if (selectedOption == 0)
				{
					// Option 0 places opponents further ahead and starts the clock at 235+130 =
					// 365 ticks; option 1 gives 230+110 = 340.
					opponentDistances[0] = 2800;
					opponentDistances[1] = 2300;
					opponentDistances[2] = 2250;
					opponentDistances[3] = 1760;
					opponentDistances[4] = 1650;
					opponentDistances[5] = 850;
					opponentDistances[6] = 750;
					opponentDistances[7] = 0;
					checkpointTime = 235;
					timeLeft = checkpointTime + 130;
				}
				else
				{
					opponentDistances[0] = 1900;
					opponentDistances[1] = 1700;
					opponentDistances[2] = 1350;
					opponentDistances[3] = 1000;
					opponentDistances[4] = 950;
					opponentDistances[5] = 650;
					opponentDistances[6] = 450;
					opponentDistances[7] = 0;
					checkpointTime = 230;
					timeLeft = checkpointTime + 110;
				}
			}
		}
		else if (raceState == STATE_INTRO)
		{
			// Rank is 9 minus the opponents the player is level with or past, counting an opponent
			// as passed 20 units before reaching it. At distance 0, only opponent 7 (at 0) is
			// passed, so the race starts at rank 8.
			int place = 9;
			int playerStartPos = (distance >> 2) + 20;

			for (int i = 0, max = opponentDistances.length; i < max; ++i)
			{
				if (playerStartPos >= opponentDistances[i])
				{
					place--;
				}
			}
			rank = place;
			startLightCount = 0;

			// Nothing is drawn during the intro, since renderFrame skips state 0.
			if (time - stateTimer > raceStartDelay)
			{
				raceState = STATE_START_LIGHTS;
				stateTimer = time;
			}
		}
		else if (raceState == STATE_START_LIGHTS)
		{
			// Checks run from the longest delay down, so the highest threshold passed wins; the
			// beep plays on each tick between lightDelay3 and lightDelay4.
			if (time - stateTimer > goDelay)
			{
				startLightCount = 0;
				raceState = STATE_RACING;
				stateTimer = time;
			}
			else if (time - stateTimer > lightDelay5)
			{
				startLightCount = 5;
			}
			else if (time - stateTimer > lightDelay4)
			{
				startLightCount = 4;
			}
			else if (time - stateTimer > lightDelay3)
			{
				SoundPlayer.playBeep();
				startLightCount = 3;
			}
			else if (time - stateTimer> lightDelay2)
			{
				startLightCount = 2;
			}
			else if (time - stateTimer > lightDelay1)
			{
				startLightCount = 1;
			}
		}
		else if (raceState == STATE_RACING || raceState == STATE_TIME_UP
		|| raceState == STATE_FINISHED)
		{
			// Speed decay
			int topSpeed = 35;

			// Score grows by speed/5 per tick with option 0 and speed/4 with option 1, also while
			// the car coasts after time up or the finish.
			if (selectedOption == 0)
			{
				score += speed/5;
			}
			else
			{
				score += speed/4;
			}

			if (raceState == STATE_RACING)
			{
				// Once lightDelay1 passes in racing, a count of 6 makes drawRoad skip the lights.
				if (time - stateTimer > lightDelay1)
				{
					startLightCount = 6;
				}

				// Post-decrement: a timeLeft of 0 passes this test and becomes -1, and the next
				// tick switches to STATE_TIME_UP and clamps it to 0.
				if (timeLeft-- < 0)
				{
					raceState = STATE_TIME_UP;
					timeLeft = 0;
				}

				int place = 9;
				int playerCurrentPos = (distance >> 2) + 20;

				for (int i = 0, max = opponentDistances.length; i < max; ++i)
				{
					if (playerCurrentPos >= opponentDistances[i])
					{
						place--;
					}
				}

				rank = place;

				if (speed > topSpeed)
				{
					// Racing car decay
					speed--;
				}

				boolean up        = (keyAction1 | keyUp | keyAction3);
				boolean down      = (keyAction7 | keyDown| keyAction9);

				// Below 10, acceleration adds 1 per tick; from 10 up to topSpeed, 1 every fourth
				// held tick. Braking removes 1 per tick, and coasting 1 every eighth tick.
				if (up)
				{
					if (speed < 10)
					{
						speed++;
					}
					else if (speed < topSpeed)
					{
						if (accelCounter++ > 2)
						{
							accelCounter = 0;
							speed++;
						}
					}
				}
				else if (down)
				{
					if (speed > 0)
					{
						speed--;
					}
				}
				else
				{
					if (coastCounter++ > 6)
					{
						coastCounter = 0;

						if (speed > 0)
						{
							speed--;
						}
					}
				}
			}
			else
			{
				// Coast to a stop
				if (speed > 0)
				{
					// After time up or the finish, input no longer changes speed, which drops by 1
					// per tick; at 0 the game-over screen starts.
					speed--;
				}
				else
				{
					stateTimer = time;
					raceState = STATE_GAME_OVER;
				}
			}

			// Steering works in all three moving states, so the car still steers while coasting.
			boolean left        = (keyAction1 | keyLeft  | keyAction7);
			boolean right       = (keyAction3 | keyRight | keyAction9);

			if (left)
			{
				if (steerValue > -6)
				{
					steerValue--;
				}
			}
			else if (right)
			{
				if (steerValue < 6)
				{
					steerValue++;
				}
			}
			else
			{
				// Return unsteered
				if (steerValue > 0)
				{
					steerValue--;
				}
				else if (steerValue < 0)
				{
					steerValue++;
				}
			}

			if (time - messageTime > messageDuration)
			{
				showMessage = false;
				messageFinished = false;
			}

			// Integer division maps steerValue -6..6 to car frames 0..6: -6 gives 0, -1 and 1 give
			// 3, 6 gives 6.
			carFrame = steerValue / 2 + 3;
			// The curve pulls the car in proportion to speed while steering pushes back. At speed
			// 35 on a curve of 110, targetCurve is 64, but full lock gives only 24*6/4 = 36, so
			// the offset drifts by 28 per tick.
			int targetCurve = (roadCurve * speed) / 60;
			int effect      = (steerLookup[speed] * steerValue) / 4;
			lateralOffset += effect - targetCurve;

			// Skid sprites show on a strong curve (targetCurve beyond 40 either way) unless the
			// steering effect is at least as strong in the same direction; in the example above 36
			// is below 64, so it skids.
			if ( ( targetCurve < -40 ) && ( effect > targetCurve ) )
			{
				lateralState = 1;
			}
			else if ( ( targetCurve > 40 ) && ( effect < targetCurve ) )
			{
				lateralState = 1;
			}
			else
			{
				lateralState = 0;
			}

			// Road boundary collision
			int limit = screenWidth << 3;
			// The offset is clamped to plus or minus screenWidth*8, for example 1408 for a
			// 176-pixel width, and each tick at the edge costs 2 speed while faster than 5.
			if (lateralOffset < -limit)
			{
				if (speed > 5)
				{
					speed -= 2;
				}

				lateralOffset = -limit;
			}
			else if (lateralOffset > limit)
			{
				if (speed > 5)
				{
					speed -= 2;
				}

				lateralOffset = limit;
			}

			cameraShift = -lateralOffset;
		}
		else if (raceState == STATE_GAME_OVER)
		{
			// Once bonusDelay passes, adds (9 - rank)*100, which is 800 for a win, then either
			// shows the winner image or ends the race at once.
			if (time - stateTimer > bonusDelay)
			{
				stateTimer = time;
				Graphics g = backBuffer.getGraphics();
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				score += ((9 - rank) * 100);

				if (rank == 1)
				{
					// Drawn into the back buffer; renderFrame is not called in STATE_WINNER, so
					// the image stays up for finishDelay.
					g.drawImage(winnerImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
					SoundPlayer.playFanfare();
					raceState = STATE_WINNER;
				}
				else
				{
					raceState = STATE_LAST;
					running = false;
				}
			}
		}
		else if (raceState == STATE_WINNER)
		{
			if (time - stateTimer > finishDelay)
			{
				raceState = STATE_LAST;
				running = false;
			}
		}

		// Update camera position
		distance += speed;
		distanceRemainder += speed;
		// Horizon background scrolling
		horizonScroll += roadCurve * speed / 25;
		// Travel and horizon scroll advance in every state after loading, with speed 0 outside the
		// moving states. Only states 2 to 6 draw the race, and drawRoad also runs the checkpoint
		// and lap logic, so track progress happens only in those states.
		if (raceState > STATE_DIFFICULTY && raceState < STATE_WINNER)
		{
			renderFrame(backBuffer.getGraphics(), time);
		}

		frameReady = true;
	}

	/**
	 * Draws back to front: horizon layers, road background, road lines with scenery and lights,
	 * opponents and the player car, then the HUD. The gauge goes last because it narrows the clip,
	 * which the setClip at the top resets next frame.
	 */
	private void renderFrame(Graphics g, int time)
	{
		g.setClip(0, 0, screenWidth, screenHeight);

		// Parallax horizon scrolling
		int scrollOffset0 = -((horizonScroll / 120) & 0xFF);
		// Each layer is 256 pixels wide and drawn twice; masking with 0xFF keeps the offset in
		// -255..0 even when horizonScroll is negative, and larger divisors make a layer scroll
		// slower.
		g.drawImage(horizonImages[horizonLayer0], scrollOffset0, 0, Graphics.LEFT|Graphics.TOP);
		g.drawImage(horizonImages[horizonLayer0], scrollOffset0 + 256, 0, Graphics.LEFT|Graphics.TOP);
		int scrollOffset1 = -((horizonScroll / 50) & 0xFF);
		g.drawImage(horizonImages[horizonLayer1], scrollOffset1, layer1Y, Graphics.LEFT|Graphics.TOP);
		g.drawImage(horizonImages[horizonLayer1], scrollOffset1 + 256, layer1Y, Graphics.LEFT|Graphics.TOP);
		int scrollOffset2 = -((horizonScroll / 30) & 0xFF);
		g.drawImage(horizonImages[horizonLayer2], scrollOffset2, layer2Y, Graphics.LEFT|Graphics.TOP);
		g.drawImage(horizonImages[horizonLayer2], scrollOffset2 + 256, layer2Y, Graphics.LEFT|Graphics.TOP);

		// Static road background
		g.drawImage(roadImage, 0, roadImageY, Graphics.LEFT|Graphics.TOP);

		// Pseudo-3D road
		drawRoad(g, time);

		// Opponents, steering position, and skid effects
		drawOpponents(g);

		// Score, rank and countdown
		drawScoreDigits(g, scoreX, scoreY, score);
		// timeLeft/10 is shown as two digits, so 365 shows 36.
		drawTwoDigits(g, timerX, timerY, timeLeft/10);

		// Game over shows the logo and help string 9, a finished race shows string 4, and while
		// showMessage holds, string 1 marks a checkpoint and string 2 or 3 a finished lap. Each is
		// drawn black, then white one pixel up and left.
		if (raceState == STATE_GAME_OVER)
		{
			int centerX = screenWidth/2;
			g.drawImage(logoImage, screenWidth / 2, messageY, Graphics.HCENTER|Graphics.VCENTER);
			g.setColor(0x00, 0x00, 0x00);
			g.drawString(GameMIDlet.getHelpString(9),     centerX,   messageY + 40, Graphics.HCENTER|Graphics.BOTTOM);
			g.setColor(0xFA, 0xFA, 0xFA);
			g.drawString(GameMIDlet.getHelpString(9), centerX - 1, messageY + 39, Graphics.HCENTER|Graphics.BOTTOM);
		}
		else if (raceState == STATE_FINISHED)
		{
			int centerX = screenWidth/2;
			g.setColor(0x00, 0x00, 0x00);
			g.drawString(GameMIDlet.getHelpString(4), centerX,     messageY,        Graphics.HCENTER|Graphics.BOTTOM);
			g.setColor(0xFA, 0xFA, 0xFA);
			g.drawString(GameMIDlet.getHelpString(4), centerX - 1, messageY - 1,    Graphics.HCENTER|Graphics.BOTTOM);
		}
		else if (showMessage)
		{
			if (!messageFinished)
			{
				int centerX = screenWidth/2;
				g.setColor(0x00, 0x00, 0x00);
				g.drawString(GameMIDlet.getHelpString(1),    centerX,   messageY,   Graphics.HCENTER|Graphics.BOTTOM);
				g.setColor(0xFA, 0xFA, 0xFA);
				g.drawString(GameMIDlet.getHelpString(1), centerX - 1, messageY - 1, Graphics.HCENTER|Graphics.BOTTOM);
			}
			else
			{
				int centerX = screenWidth/2;
				g.setColor(0x00, 0x00, 0x00);
				String finish = ((finishedLaps == 1) ? GameMIDlet.getHelpString(2) : GameMIDlet.getHelpString(3));
				g.drawString(finish,    centerX,     messageY,        Graphics.HCENTER|Graphics.BOTTOM);
				g.setColor(0xFA, 0xFA, 0xFA);
				g.drawString(finish, centerX - 1, messageY - 1, Graphics.HCENTER|Graphics.BOTTOM);
			}
		}

		// Speed gauge
		drawSpeedGauge(g, speed);
	}

	/**
	 * Draws value/10 and value%10 with the timer digits, 14 pixels apart; from 100 upward the
	 * first digit is capped, so 123 shows as 93.
	 */
	private void drawTwoDigits(Graphics g, int destX, int destY, int value)
	{
		int first, second;
		first = value / 10;
		second = value % 10;

		if (first > 9)
		{
			// Cap at 9
			first = 9;
		}

		if (second > 9)
		{
			// Cap at 9
			second = 9;
		}

		g.drawImage(statusImages[timerDigitBase + first], destX, destY, Graphics.LEFT|Graphics.TOP);
		destX += 14;
		g.drawImage(statusImages[timerDigitBase + second], destX, destY, Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Draws the rank as rank, separator, 9 at rankY, then value as five digits at destY from
	 * ten-thousands down. Each digit is capped at 9 and only that much is subtracted, so any value
	 * over 99999 shows 99999: 123456 gives 9, then 33456/1000 = 33 capped to 9, and so on.
	 */
	private void drawScoreDigits(Graphics g, int destX, int destY, int value)
	{
		int divisor = 10000;
		int digit;

		// Rank out of 9
		g.drawImage(statusImages[scoreDigitBase + rank], destX, rankY, Graphics.LEFT|Graphics.TOP);
		g.drawImage(statusImages[separatorIndex], destX + 9, rankY, Graphics.LEFT|Graphics.TOP);
		g.drawImage(statusImages[scoreDigitBase + 9], destX + 18, rankY, Graphics.LEFT|Graphics.TOP);

		// Score digits
		for (int i = 0; i < 5; ++i)
		{
			digit = value / divisor;

			if (digit > 9)
			{
				// Cap at 9
				digit = 9;
			}

			g.drawImage(statusImages[scoreDigitBase + digit], destX, destY, Graphics.LEFT|Graphics.TOP);

			destX += 9;
			value -= (digit * divisor);
			divisor = (divisor / 10);
		}
	}

	/**
	 * Draws the empty gauge, then shows the fill through a clip speed*31/35 pixels wide: 31 pixels
	 * at speed 35, 17 at speed 20. The clip stays set after return.
	 */
	private void drawSpeedGauge(Graphics g, int speed)
	{
		g.drawImage(statusImages[gaugeBackIndex], gaugeX, gaugeY, Graphics.LEFT|Graphics.TOP);
		int gaugeWidth = speed * 31 / 35;
		g.setClip(gaugeX + 2, gaugeY, gaugeWidth, 14);
		g.drawImage(statusImages[gaugeFillIndex], gaugeX, gaugeY, Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Runs once per rendered frame: interpolates roadCurve, advances curve segments and handles
	 * checkpoints and laps, fills the next segmentFlags row, then draws linesPerRow road lines
	 * from the horizon down with their scenery, and finally the start lights.
	 */
	private void drawRoad(Graphics g, int time)
	{
		// Interpolate the road curve between the current pair of curve table entries
		int stripe = (distance>>2) % stripeCount;
		// rowIndex counts whole rows of stripeCount units of distance>>2, and stripe is the
		// position within the current row.
		int rowIndex = (distance>>2) / stripeCount;

		int i = trackIndex;
		int minDepth  = curveTable[i++];
		int toffset   = curveTable[i++];
		int maxDepth  = curveTable[i++];
		int tgradient = curveTable[i++];
		int depthOffset     = maxDepth - minDepth;
		int totalOffset     = tgradient - toffset;
		int depthDist       = distanceRemainder>>2;

		// Linear interpolation across the segment: between (1000,0) and (1200,60), 100 units in
		// gives 0 + 60*100/200 = 30.
		roadCurve = toffset + ((totalOffset * depthDist)/ depthOffset);

		// Moves on at most one segment per frame and keeps the leftover travel; the last pair
		// never starts a segment, since reaching it wraps trackIndex to 0.
		if (depthDist >= depthOffset)
		{
			trackIndex += 2;
			distanceRemainder -= (depthOffset<<2);

			if (trackIndex == curveTable.length - 2)
			{
				trackIndex = 0;
			}

			int dist = curveTable[trackIndex];

			// Segment starts divisible by 2000 (0, 2000, 4000, 6000, 8000) are checkpoints, and a
			// start of 0 means the lap wrapped. Passing one during STATE_TIME_UP returns the car
			// to racing with more time.
			if ( (dist % (lapLength/checkpointsPerLap)) == 0)
			{
				if (raceState == STATE_RACING || raceState == STATE_TIME_UP)
				{
					SoundPlayer.playCheckpoint();
					timeLeft += checkpointTime;
					messageTime = time;
					showMessage = true;
					raceState = STATE_RACING;

					if (dist == 0)
					{
						messageFinished = true;
						finishedLaps++;

						// The third finished lap ends the race, and timeLeft 0 empties the clock
						// display.
						if (finishedLaps == 3)
						{
							raceState = STATE_FINISHED;
							timeLeft = 0;
						}
					}
				}
			}
		}

		int depth, left;
		int lastDepth = 0;
		int lastLeft = 0;
		int lastRight = 0;
		int centre = 0;

		// Start alternating stripe and mask at the right stripe we should be on
		int stripeOut = lapLength/(stripeCount * checkpointsPerLap);
		// With the defaults stripeOut is 10000/(10*5) = 200, so the light-grey line falls on line
		// index (rowIndex+17) % 200 and shows only while that value is below linesPerRow.
		int maskRow = ((rowIndex + 17) % stripeOut);
		// Taking the starting parity from rowIndex keeps the alternating dark and mid stripes tied
		// to rows as they scroll.
		int doMask = (((rowIndex & 1)==1) ? 1 : 0);

		// Row/stripe position
		int stripeRow = rowIndex,
				stripeWidth = (stripeCount * 4) - 3,
				newObjectType = 0;
		// Each line reads four ints, then skips stripeWidth = stripeCount*4-3 more, a step of
		// stripeCount table rows, so the lines span the whole table starting at sub-row stripe; as
		// stripe grows within a row, every line moves nearer and the road scrolls smoothly.
		int projectionIndex = stripe * 4;

		// On a new row, the slot one ahead of the farthest drawn row is filled, so it is ready
		// when that row comes into view. rowIndex advances at most one row per frame while the
		// change in distance>>2 stays below stripeCount; speed 35 moves it by at most 9.
		if (stripeRow != lastRowIndex)
		{
			int slot = ((stripeRow + 1) & (32 - 1))*4;

			// Place the next scenery object once its row is reached
			if (stripeRow > eventTable[eventIndex])
			{
				// Places at most one event per new row; when none is due the row's type is 0, and
				// its old x is left in place but not used.
				segmentFlags[slot + 1] = eventTable[eventIndex+2];
				newObjectType = eventTable[eventIndex+1];
				eventIndex += 3;
			}

			segmentFlags[slot + 0] = newObjectType;

			if ((roadCurve > 20) || (roadCurve < -20))
			{
				// Any nonzero mark makes this row's dark stripes use roadSpriteA kerbs instead of
				// roadSpriteDark.
				segmentFlags[slot + 2] = 666;
			}
			else
			{
				segmentFlags[slot + 2] = 0;
			}

			// The curve is stored per row, so rows already on screen keep the bend they had when
			// created.
			segmentFlags[slot + 3] = roadCurve;

			lastRowIndex = stripeRow;
		}

		// Rows are drawn from the horizon towards the camera
		for (i = 0; i < linesPerRow; ++i)
		{
			// Lines run far to near, with stripeRow counting down from the current row through the
			// ring buffer.
			int p = (stripeRow & (32 - 1)) * 4;
			stripeRow--;
			int objectType = segmentFlags[p++];
			int objectX = segmentFlags[p++];
			int sharpCurve = segmentFlags[p++];
			int currentCurve = segmentFlags[p++];
			depth = roadProjection[projectionIndex++];
			// Lateral centre: curve displacement for this depth times the row's curve, in 8-bit
			// fixed point, plus the camera shift.
			left  = ((roadProjection[projectionIndex++] * currentCurve)>>8) + cameraShift;
			int gradientIndex = roadProjection[projectionIndex++];
			int scaleIndex = roadProjection[projectionIndex];
			projectionIndex += stripeWidth;

			// Projection: screen y is cameraHeight / z + horizonY and screen x is (worldX << 8) /
			// z + roadCenterX.
			int screen = cameraHeight / depth + horizonY;
			int canvasLeft  = ((left-roadHalfWidth)<<fixedPointShift) / depth + roadCenterX;
			int canvasRight = ((left+roadHalfWidth)<<fixedPointShift) / depth + roadCenterX;

			if (i > 0 && screen > lastDepth)
			{
				if (i == maskRow)
				{
					g.setColor(0x78, 0x78, 0x78);
					g.fillRect(lastLeft,
							lastDepth,
							lastRight - lastLeft,
							screen-lastDepth);
					g.drawImage(trackImages[roadSpriteA + gradientIndex], lastLeft, lastDepth, Graphics.TOP|Graphics.HCENTER);
					g.drawImage(trackImages[roadSpriteA + gradientIndex], lastRight, lastDepth, Graphics.TOP|Graphics.HCENTER);
				}
				else if (doMask == 1)
				{
					g.setColor(0x32, 0x32, 0x32);
					g.fillRect(lastLeft,
							lastDepth,
							lastRight-lastLeft,
							screen-lastDepth);
					if (sharpCurve > 0)
					{
						g.drawImage(trackImages[roadSpriteA + gradientIndex], lastLeft, lastDepth, Graphics.TOP|Graphics.HCENTER);
						g.drawImage(trackImages[roadSpriteA + gradientIndex], lastRight, lastDepth, Graphics.TOP|Graphics.HCENTER);
					}
					else
					{
						g.drawImage(trackImages[roadSpriteDark + gradientIndex], lastLeft, lastDepth, Graphics.TOP|Graphics.HCENTER);
						g.drawImage(trackImages[roadSpriteDark + gradientIndex], lastRight, lastDepth, Graphics.TOP|Graphics.HCENTER);
					}
				}
				else
				{
					g.setColor(0x46, 0x46, 0x46);
					g.fillRect(lastLeft,
							lastDepth,
							lastRight-lastLeft,
							screen-lastDepth);
					g.drawImage(trackImages[roadSpriteB + gradientIndex], lastLeft, lastDepth, Graphics.TOP|Graphics.HCENTER);
					g.drawImage(trackImages[roadSpriteB + gradientIndex], lastRight, lastDepth, Graphics.TOP|Graphics.HCENTER);
				}
			}

			// Objects sit bottom-centred at this line's y, sized by the row's scale index.
			centre = left;
			lastDepth = screen;
			lastLeft = canvasLeft;
			lastRight = canvasRight;
			doMask = ((doMask == 0) ? 1 : 0);

			if (objectType == FLAG_ONE)
			{
				int x = ((centre + objectX)<<fixedPointShift) / depth + roadCenterX;
				g.drawImage(trackImages[objectSpriteA + scaleIndex], x, lastDepth, Graphics.BOTTOM|Graphics.HCENTER);
			}
			else if (objectType == FLAG_TWO)
			{
				int x = ((centre + objectX)<<fixedPointShift) / depth + roadCenterX;
				g.drawImage(trackImages[objectSpriteB + scaleIndex], x, lastDepth, Graphics.BOTTOM|Graphics.HCENTER);
			}
			else if (objectType == FLAG_THREE)
			{
				int x = ((centre + objectX)<<fixedPointShift) / depth + roadCenterX;
				g.drawImage(trackImages[objectSpriteC + scaleIndex], x, lastDepth, Graphics.BOTTOM|Graphics.HCENTER);
			}
		}

		// Next, draw the start lights
		if (startLightCount < 6)
		{
			// Five lights 11 pixels apart, starting 30 left of centre; the first startLightCount
			// use sprite lightSpriteBase, the rest the sprite after it.
			int lightx = screenWidth/2 - 30;
			int lighty = (screenHeight/2)  - 5;

			for (int j = 0; j < 5; ++j)
			{
				if (j >= startLightCount)
				{
					g.drawImage(trackImages[lightSpriteBase + 1], lightx, lighty, Graphics.LEFT|Graphics.TOP);
				}
				else
				{
					g.drawImage(trackImages[lightSpriteBase], lightx, lighty, Graphics.LEFT|Graphics.TOP);
				}

				lightx += 11;
			}
		}
	}

	/**
	 * Moves and draws the eight opponents while racing or time up, then draws the player car and
	 * any skid sparks. Opponents 0 to rows-1 units ahead are drawn through opponentProjection, and
	 * each advances by dSpeed every call, on screen or not.
	 */
	private void drawOpponents(Graphics g)
	{
		int num = opponentDistances.length;
		int pos = (distance >> 2);
		int maxPos = linesPerRow * stripeCount;
		int veryCloseCar = 2 * stripeCount;
		int closeCar = 3 * stripeCount;

		// Opponent speed
		int opponentSpeed = speed/6;

		// At least 1: speeds below 6 would otherwise give 0.
		if (opponentSpeed == 0)
		{
			++opponentSpeed;
		}

		if (raceState == STATE_RACING || raceState == STATE_TIME_UP)
		{
			// opponentFrame climbs from 0 to 8, one step every fourth frame, and serves as each
			// opponent's forward step, so they speed up off the line.
			if ( (animCounter++) > 2)
			{
				animCounter = 0;

				if (opponentFrame < 8)
				{
					opponentFrame++;
				}
			}

			int oframe = opponentFrame;

			// With option 0, strong curves slow opponents: a step of 6 beyond 90 and 7 beyond 50.
			if (selectedOption == 0)
			{
				if ( (roadCurve > 90) || (roadCurve < -90) )
				{
					oframe = 6;
				}
				else if ( (roadCurve > 50) || (roadCurve < -50) )
				{
					oframe = 7;
				}
			}

			int startx,
					offsetx,
					dSpeed;

			for (int i = 0; i < num; ++i)
			{
				int dist = opponentDistances[i] - pos;

				dSpeed = oframe ;

				// Opponents
				if ( (dist >= 0) && (dist < maxPos) )
				{
					startx = opponentX[i];
					// Offset from us
					offsetx = (startx - lateralOffset);

					// Less than 20 units (2*stripeCount) ahead and under 400 sideways, the
					// opponent moves at speed/6 and, if 200 to 400 off the player, steps 70
					// further away. From 20 to 29 units ahead under 400 sideways, the player loses
					// 4 speed per frame above 32 or 2 above 24 and, if 200 to 400 off, is pushed
					// 70 away from the opponent.
					if (dist < veryCloseCar )
					{
						// Very Close
						if ( (offsetx > -200) && (offsetx < 200) )
						{
							dSpeed = opponentSpeed;
						}
						else if ( (offsetx > -400) && (offsetx <= -200) )
						{
							startx -= 70;
							dSpeed = opponentSpeed;
						}
						else if ( (offsetx >= 200) && (offsetx < 400) )
						{
							startx += 70;
							dSpeed = opponentSpeed;
						}
					}
					else if ( (dist >= veryCloseCar ) && (dist < closeCar) )
					{
						// close
						if ( (offsetx > -200) && (offsetx < 200) )
						{
							// Slow down behind the opponent
							if (speed > 32)
							{
								speed -= 4;
							}
							else if (speed > 24)
							{
								speed -= 2;
							}
						}
						else if ( (offsetx > -400) && (offsetx <= -200) )
						{
							lateralOffset += 70;
							// Slow down behind the opponent
							if (speed > 32)
							{
								speed -= 4;
							}
							else if (speed > 24)
							{
								speed -= 2;
							}
						}
						else if ( (offsetx >= 200) && (offsetx < 400) )
						{
							lateralOffset -= 70;

							// Slow down behind the opponent
							if (speed > 32)
							{
								speed -= 4;
							}
							else if (speed > 24)
							{
								speed -= 2;
							}
						}
					}

					// Offsets
					int xbounds = maxOffset;
					int dir = opponentSpeeds[i];

					// Clamps to plus or minus maxOffset, points the lateral step back inward and
					// stores the new sign.
					if (startx < -xbounds)
					{
						startx = -xbounds;

						if (dir < 0)
						{
							dir = -dir;
						}

						opponentSpeeds[i] = dir;
					}

					if (startx > xbounds)
					{
						startx = xbounds;
						if (dir > 0)
						{
							dir = -dir;
						}
						opponentSpeeds[i] = dir;
					}

					startx += dir;
					opponentX[i] = startx;
					// Three ints per opponentProjection row.
					dist *= 3;
					// Draw opponent
					int sline = opponentProjection[dist++];
					int left = opponentProjection[dist++];
					// Every car uses the current roadCurve, while road rows use the curve stored
					// with each row.
					left = ((left * roadCurve) >> 8) + cameraShift + startx;
					int gradient = opponentProjection[dist];
					int screenRow = cameraHeight/sline + horizonY;
					int screenLeft  = ((left<<fixedPointShift)/ sline) + roadCenterX;
					int ospr = opponentSprites[i];
					g.drawImage(trackImages[ospr + gradient], screenLeft, screenRow, Graphics.HCENTER|Graphics.VCENTER);
				}

				opponentDistances[i] += dSpeed;
			}
		}

		// The player car is always drawn at the fixed carY, bottom-centred, with carFrame from
		// steering.
		g.drawImage(trackImages[carSpriteBase + carFrame], roadCenterX, carY, Graphics.BOTTOM | Graphics.HCENTER);

		if (lateralState == 1)
		{
			// Sparks alternate between two sprites every second frame and rise 0 to 7 pixels from
			// the screen bottom in an 8-frame cycle, left of the car when carFrame is 1 and right
			// of it otherwise.
			int sparkFrame = (skidFrame>>1) & 1;
			int sparklen = skidFrame++ & 7;

			if (carFrame == 1)
			{
				g.drawImage(trackImages[skidSpriteBase + sparkFrame], roadCenterX - 6, screenHeight - sparklen, Graphics.VCENTER|Graphics.HCENTER);
			}
			else
			{
				g.drawImage(trackImages[skidSpriteBase + sparkFrame], roadCenterX + 6, screenHeight - sparklen, Graphics.VCENTER|Graphics.HCENTER);
			}
		}
		else if (lateralState == 2)
		{
			int sparkFrame = (skidFrame>>1) & 1;
			int sparky = screenHeight - (skidFrame++ & 7);

			if (carFrame == 0)
			{
				g.drawImage(trackImages[skidSpriteBase + sparkFrame],  roadCenterX, sparky, Graphics.VCENTER|Graphics.HCENTER);
				g.drawImage(trackImages[skidSpriteBase + 1 - sparkFrame], roadCenterX - 28, sparky, Graphics.VCENTER|Graphics.HCENTER);
			}
			else
			{
				g.drawImage(trackImages[skidSpriteBase + sparkFrame],  roadCenterX, sparky, Graphics.VCENTER|Graphics.HCENTER);
				g.drawImage(trackImages[skidSpriteBase + 1 - sparkFrame], roadCenterX + 28, sparky, Graphics.VCENTER|Graphics.HCENTER);
			}
		}
	}

	/**
	 * Until loading finishes, shows help string 5 on black; afterwards copies the back buffer
	 * centred on the canvas, but only when the latest update completed.
	 */
	public void render(Graphics g)
	{
		if (initPhase < 3)
		{
			// Loading screen while assets load
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(255, 255, 255);
			g.drawString(GameMIDlet.getHelpString(5),
					screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.TOP);
			return;
		}

		if (frameReady)
		{
			// Center the game on screen
			int cx = (getWidth() - screenWidth) / 2;
			int cy = (getHeight() - screenHeight) / 2;
			g.drawImage(backBuffer, cx, cy, Graphics.LEFT | Graphics.TOP);
		}
	}

	public boolean isRunning()
	{
		return running;
	}

	public boolean isFinished()
	{
		return (raceState == STATE_LAST);
	}

	/**
	 * Standard CRC-32 table for the reflected polynomial 0xedb88320, as PNG chunks use.
	 */
	private void buildCrcTable()
	{
		crcTable = new int[256];

		for (int i = 0; i < 256; i++)
		{
			int r = i;

			for (int j = 0; j < 8; j++)
			{
				if ((r & 1) == 1)
				{
					r = 0xedb88320 ^ (r >>> 1);
				}
				else
				{
					r = r >>> 1;
				}
			}

			crcTable[i] = r;
		}
	}

	/**
	 * CRC-32 over length bytes from offset: start from all ones, fold each byte through the table,
	 * and complement at the end. The & 0xff drops the sign extension of negative bytes.
	 */
	private int computeCrc(byte[] data, int offset, int length)
	{
		int crc = 0xffffFFFF;

		while (--length >= 0)
		{
			int ix = (crc ^ data[offset++]) & 0xff;
			crc = crcTable[ix] ^ (crc >>> 8);
		}

		return ~crc;
	}

	/**
	 * Reads a packed sprite file: a shared palette and transparency block, an image count byte,
	 * then for each image width (short), height (byte), data length (unsigned short) and IDAT
	 * data. Each image is wrapped in a PNG (signature, IHDR, PLTE, tRNS, IDAT, IEND) and decoded
	 * by Image.createImage. Errors are printed and null is returned.
	 */
	private Image[] loadSprites(String name)
	{
		DataInputStream in = null;
		try
		{
			if (crcTable == null)
			{
				buildCrcTable();
			}

			in = new DataInputStream(getClass().getResourceAsStream(name));
			int paletteLength = in.readShort();
			byte[] palette = new byte[paletteLength];

			for (int i = 0; i < paletteLength; ++i)
			{
				palette[i] = in.readByte();
			}

			int transparencyLength = in.readShort();
			byte[] transparency = new byte[transparencyLength];

			for (int i = 0; i < transparencyLength; ++i)
			{
				transparency[i] = in.readByte();
			}

			int imageCount = in.readByte() & 255;
			Image[] images = new Image[imageCount];

			for (int j = 0; j < imageCount; ++j)
			{
				int width = in.readShort();
				int height = in.readByte() & 255;
				int imageDataLength = in.readShort() & 65535;
				byte[] imageData;

				// Signature and header chunk take 33 bytes, the end chunk 12
				chunkBuffer = new byte[33
				+ (8 + paletteLength + 4)
				+ (8 + transparencyLength + 4)
				+ (8 + imageDataLength + 4)
				+ 12];

				// Each data chunk adds 12 bytes of length, type and CRC around its data, so the
				// writes that start after the 8-byte signature end exactly at the buffer's end.
				writeOffset = 8;

				// The standard PNG signature, then this image's width and height go into the
				// shared IHDR body.
				writeBigEndianInt(chunkBuffer, 0, 0x89504e47);
				writeBigEndianInt(chunkBuffer, 4, 0x0d0a1a0a);
				writeBigEndianInt(headerBytes, 0, width);
				writeBigEndianInt(headerBytes, 4, height);

				writeChunk(chunkTypeIHDR,         headerBytes);
				writeChunk(chunkTypePLTE,         palette);
				writeChunk(chunkTypeTRNS,         transparency);

				imageData = new byte[imageDataLength];
				for (int i = 0; i < imageDataLength; ++i)
				{
					imageData[i] = in.readByte();
				}

				writeChunk(chunkTypeIDAT,         imageData);
				writeChunk(chunkTypeIEND,         null);
				images[j] = Image.createImage(chunkBuffer, 0, chunkBuffer.length);
				// Drops the assembled bytes before the next image is built.
				chunkBuffer = null;
				System.gc();
			}
			return images;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try { in.close(); } catch (Exception ex) {}
		}

		return null;
	}

	/**
	 * Appends one chunk at writeOffset: big-endian length, type and data, then the CRC over type
	 * and data (length+4 bytes from chunkOffset). Null data writes an empty chunk, as IEND needs.
	 */
	private void writeChunk(int type, byte[] data)
	{
		int length = 0;

		if (data != null)
		{
			length = data.length;
		}

		writeBigEndianInt(chunkBuffer, writeOffset, length);
		writeOffset += 4;

		int chunkOffset = writeOffset;
		writeBigEndianInt(chunkBuffer, writeOffset, type);
		writeOffset += 4;

		for (int i = 0; i < length; i++)
		{
			chunkBuffer[writeOffset++] = data[i];
		}

		int crc = computeCrc(chunkBuffer, chunkOffset, length + 4);

		writeBigEndianInt(chunkBuffer, writeOffset, crc);
		writeOffset += 4;
	}

	/**
	 * Stores v most significant byte first: 0x01020304 becomes 0x01, 0x02, 0x03, 0x04. The
	 * unsigned shifts keep the sign bit from spreading into lower bytes.
	 */
	private void writeBigEndianInt(byte[] array, int offset, int v)
	{
		array[offset + 3] = (byte) (v & 255);
		v = v >>> 8;
		array[offset + 2] = (byte) (v & 255);
		v = v >>> 8;
		array[offset + 1] = (byte) (v & 255);
		v = v >>> 8;
		array[offset] = (byte) (v);
	}
}
