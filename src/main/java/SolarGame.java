/*
 * Runs a vertically scrolling shooter on a 128x128 full-screen canvas, driven by one game thread.
 * The constructor starts run(), which about every 50 ms calls updateState to advance a state
 * machine: startup, splash, menu, help, loading, playing, pause, stage clear and game over. It
 * then paints synchronously through repaintNow. Key callbacks only record input in keyMask and
 * pressedKey, which updateState reads. Every non-player object lives in a fixed pool of 100 Sprite
 * slots filled by copying per-type templates, and updateGame moves them, runs enemy fire patterns,
 * spawns the stage schedule and resolves shots, pickups and contact. Positions and speeds are
 * 16.16 fixed point, and the high score is kept in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SolarGame extends FullCanvas implements Runnable
{	
	static final Font smallFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	static final Font mediumFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	/**
	 * Cached as a byte at class load; the help lines, the menu bar and the loading message all use
	 * it as the small font's line height.
	 */
	static byte fontHeight = (byte)smallFont.getHeight();
	
	/**
	 * paint draws this label over every screen except active play.
	 */
	static final String trialLabel = "Trial";
	
	static final String[] planetNames = { "Mercury", "Venus", "Earth", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune", "Pluto" };
	
	/**
	 * Read by position: 0 and 1 hold a %1 placeholder that replaceText fills with the stage
	 * number, 2 is appended to the planet name, 3 is the game over text, 4 and 5 are the loading
	 * bar text before and after completion, 6 the splash text, 7 the high-score prefix and 10 the
	 * help screen's back label.
	 */
	static final String[] messages = { "Stage %1", "Stage %1 Clear", " Conquered", "Game Over", "LOADING ... ",  
										"PRESS ANY KEY", "Loading...", "HIGH SCORE ", "Next", "Previous", "Back" };
	/**
	 * Entries 0-5 are the six main-menu entries; 6 and 7 are the "off" labels that drawMainMenu
	 * swaps into slots 1 and 2 of mainMenuLabels when sound or vibration is off.
	 */
	static final String[] mainMenuItems = { "New Game", "Sound On", "Vibration On", "Controls", "About", "Exit", "Sound Off", "Vibration Off" }; 
	/**
	 * Entries 0-3 are the pause entries and 4-5 their "off" forms; drawPauseMenu measures all six
	 * to size its box.
	 */
	static final String[] pauseMenuItems = { "Continue", "Sound On", "Vibration On", "End Game", "Sound Off", "Vibration Off" };
	/**
	 * Page 0 is the controls text and page 1 the about text; drawHelp picks the page from
	 * helpIndex and centres its lines vertically.
	 */
	static final String[][] helpTexts= { 
										  { "2-Forward", "4-Left       6-Right", "8-Back", "", "1,3,7,9 - Diagonal", "movement", "", "Always Auto-fire" },
		                                  { "\u00a9 Starlight Games 2004", "All Rights Reserved", "", "Info and Support", "www.starlightgames.example", "games@starlightgames.example" } };
		 
	MyShotMidlet midlet;
	
	/**
	 * Layout and clamping assume exactly this 128x128 area, and many draw calls also hard-code 128
	 * and the centre 64.
	 */
	final static int screenWidth  = 128;
	final static int screenHeight = 128;
	/**
	 * Maps the stage mode (stage number modulo 2) to the index used for the stage data file, the
	 * background frame and the planet name; with these identity contents, mode 1 gives index 1,
	 * "Venus".
	 */
	static final byte[] stageIndexes = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	static byte starPressCount = 0;
	
	/**
	 * Cleared by the main menu's Exit entry; run's loop then ends and calls notifyDestroyed.
	 */
	static boolean running;
	
	static Random random;

	/**
	 * Frames since the current stage started. It advances only during unpaused play, stage clear
	 * and game over, and it drives the spawn schedule, the time limit, the opening wipe and the
	 * intro text.
	 */
	static int frameCounter;
	/**
	 * Frames since the stage-clear state began, 0 during play; it drives the fly-out, the closing
	 * wipe, the clear text and the hit-point bonus.
	 */
	static int stageTimer;
	/**
	 * Starts at 0, which no case handles, until run sets STATE_STARTUP.
	 */
	static int gameState = 0;
	static final int
		STATE_PLAYING     = 1,
		STATE_MENU        = 2,
		STATE_SPLASH      = 3,
		STATE_LOADING     = 4,
		STATE_STAGE_CLEAR = 5,
		STATE_HELP        = 6,
		STATE_PAUSE       = 7,
		STATE_STARTUP     = 8,
		STATE_GAME_OVER   = 9;
		

	/**
	 * Height in pixels of the background image; scrollOffset wraps at this value so the two copies
	 * drawn by drawBackground tile without a gap.
	 */
	static int stageHeight = 132;
	/**
	 * Background scroll position in 16.16 fixed point, advanced by scrollSpeed in each updateGame.
	 */
	static int scrollOffset = 0;
	/**
	 * 0x20000 is 2.0 in 16.16 fixed point, so the background moves 2 pixels per frame; startStage
	 * restores this value.
	 */
	static int scrollSpeed = 0x20000;

	/**
	 * 1.0 in 16.16 fixed point: positions and speeds are pixels times 65536, so 64 px is 0x400000.
	 */
	final static int fixedOne = 0x10000;

	/**
	 * One bit per action number from keyToAction (0-14), set on press and cleared on release, so
	 * isKeyHeld sees keys that stay held across frames; holding 2 and 6 sets bits 2 and 6 and
	 * moves the ship up and right.
	 */
	static int keyMask = 0;
	/**
	 * The last action pressed, or -1. keyPressed stores it in pressedKey, and updateState moves it
	 * into lastKey at the start of each frame, so each press is handled exactly once, even one
	 * that comes while a frame is being updated.
	 */
	static int lastKey = -1, pressedKey = -1;

	/**
	 * Counts the ship in play; drawHud shows lives - 1 reserve icons, at most four.
	 */
	int lives = 3;
	int stageIndex = 0;
	int stageNumber = 0;
	/**
	 * weaponType holds a TYPE_WEAPON_ value, which is also the template index of the matching
	 * pickup, and weaponLevel runs 1-4. speedFactor (3-6) multiplies the player's unit speed, so 3
	 * means 3 px per frame on each axis.
	 */
	int weaponType, weaponLevel, speedFactor;
	/**
	 * Kept at a tenth of the shown value: drawHud prints score * 10 padded to seven digits, so 123
	 * shows as 0001230.
	 */
	int score = 0;
	/**
	 * Same scale as score, so the default 1000 shows as 0010000; loadHighScore only ever raises
	 * it.
	 */
	int highScore = 1000;
	/**
	 * While true, updatePlayerShots fires without the fire key being held.
	 */
	boolean autoFire = true;
	
	/**
	 * player is a Sprite outside the pool, refilled from playerTemplate at stage start and on
	 * respawn; explosionTemplate is copied over any actor, or the player, that is destroyed.
	 */
	Sprite player, playerTemplate, explosionTemplate;
	/**
	 * Fixed pool where a slot of kind 0 is free; the game loops test kind, and reset() frees a
	 * slot.
	 */
	Sprite[] actors = new Sprite[100];
	/**
	 * Overflow target for spawns when the pool is full; it is not in actors, so nothing moves,
	 * draws or collides with it.
	 */
	Sprite spareActor = new Sprite();
	/**
	 * Indexed directly by TYPE_ constants, the largest being 77, so the length must stay above the
	 * highest type used.
	 */
	Sprite[] templates = new Sprite[80];
	
	/**
	 * Positive values are template indexes and the state values tested by the AI and collision
	 * code. Negative values occur only in stage data, where spawnStageActors expands them into
	 * formations or fixed layouts built from the type at their absolute value.
	 */
	final static byte
		TYPE_NONE  = -1,
		
		TYPE_PLAYER_SHOT_SMALL  = 41,
		TYPE_PLAYER_SHOT_MEDIUM = 42,
		TYPE_PLAYER_SHOT_NARROW = 43,
		TYPE_PLAYER_SHOT_WIDE   = 44,
		
		TYPE_ENEMY_GRUNT   = 1,
		TYPE_ENEMY_DRONE   = 2,
		TYPE_ENEMY_SHOT    = 3,
		TYPE_ENEMY_LASER   = 4,
		TYPE_ENEMY_SCOUT   = 5,
		TYPE_ENEMY_BOMBER  = 6,
		
		TYPE_ENEMY_SHIELD  = 7,
		TYPE_ENEMY_HEAVY   = 8,
		TYPE_ENEMY_ESCORT  = 9,
		TYPE_ENEMY_BULLET_A = 60,
		
		TYPE_ENEMY_ELITE   = 10,
		TYPE_ENEMY_BULLET_B = 61,
		TYPE_ENEMY_CRUISER = 11,
		
		TYPE_ENEMY_CRUISER_COLUMN       = -11,
		TYPE_ENEMY_CRUISER_RIGHT        = 20,
		TYPE_ENEMY_CRUISER_RIGHT_COLUMN = -20,
		TYPE_ENEMY_CRUISER_LEFT         = 21,
		TYPE_ENEMY_CRUISER_LEFT_COLUMN  = -21,
		
		TYPE_BOSS_PART_A  = 12,
		TYPE_BOSS_PART_A_PAIR = -12,
		TYPE_BOSS_PART_B  = 13,
		TYPE_BOSS_PART_B_V = -13,
		TYPE_BOSS_PART_C  = 14,
		TYPE_BOSS_PART_C_PAIR = -14,
		TYPE_BOSS_PART_D  = 15,
		TYPE_BOSS_PART_D_GROUP = -15,
		
		TYPE_BOSS_CORE_A = 16,
		TYPE_BOSS_CORE_B = 17,
		TYPE_BOSS_CORE_LAYOUT_A = -16,
		TYPE_BOSS_CORE_LAYOUT_B = -17,
		
		TYPE_BOSS_WING_A = 18,
		TYPE_BOSS_WING_B = 19,
		TYPE_BOSS_WING_C = 22,
		TYPE_BOSS_WING_LAYOUT_A = -18,
		TYPE_BOSS_WING_LAYOUT_B = -19,
		
		TYPE_STAGE_ENEMY_A = 23,
		
		TYPE_STAGE_ENEMY_B = 24,
		TYPE_STAGE_ENEMY_C = 25,
		TYPE_STAGE_ENEMY_D = 26,
		TYPE_STAGE_ENEMY_E = 27,
		TYPE_STAGE_ENEMY_F = 28,
		TYPE_STAGE_ENEMY_F_PAIR = -28,
		
		TYPE_STAGE_ENEMY_H = 29,
		TYPE_STAGE_ENEMY_I = 30,
		TYPE_STAGE_ENEMY_I_V = -30,
		
		TYPE_MIDBOSS_A     = 71,
		TYPE_MIDBOSS_B     = 72,
		TYPE_MIDBOSS_C     = 73,
		TYPE_MIDBOSS_D     = 74,
		TYPE_MIDBOSS_E     = 75,
		TYPE_MIDBOSS_F     = 76,
		TYPE_MIDBOSS_G     = 77,

		TYPE_PICKUP_HEALTH = 54,
		TYPE_PICKUP_SCORE  = 55,
		TYPE_PICKUP_SPEED  = 56,
		TYPE_WEAPON_SHOT   = 57,
		TYPE_WEAPON_SPREAD = 58,
		TYPE_WEAPON_BEAM   = 59;
		
	/**
	 * Static so that the static playSound can test it; both menus toggle it.
	 */
	static boolean soundOn = true;
	
	/**
	 * Built once by loadSounds, one Sound per soundData row; the SOUND_ constants index into it.
	 */
	private static Sound[] sounds;
	static final byte[][] soundData = new byte[][] {
		new byte[]{ 2, 74, 58, 64, 4, 0, 23, 30, 70, -91, 106, 70, -88, 49, 84, -111, -87, 90, -102, -87, -120, 0, 0 },
		new byte[]{ 2, 74, 58, 64, 4, 0, 39, 28, -125, 20, 73, 26, 21, -95, -118, 32, -67, 14, 81, 37, 40, 94, -124, 104, 86, -122, 40, -94, 52, 43, 64, 0 },
		new byte[]{ 2, 74, 58, 64, 4, 0, 11, 28, -126, -76, 57, 66, 84, 0 },
		new byte[]{ 2, 74, 58, 64, 4, 0, 23, 28, -125, 20, 43, 67, 20, 53, 67, 20, 53, 67, -108, 73, 26, 0, 0 },
		new byte[]{ 2, 74, 58, 64, 4, 0, 27, 28, -94, 52, 73, -54, 24, -95, 74, 17, -94, 14, 80, -59, 10, 80, -115, 0, 0 },
		new byte[]{ 2, 74, 58, 64, 4, 0, 7, 28, -126, -108, 0 },
		new byte[]{ 2, 74, 58, 64, 4, 0, 29, 28, -125, 20, 35, 68, -111, -94, 10, -47, 37, 104, -125, 20, 73, -120, -128, 0 },
	};
	/**
	 * The sound last started by playSound; stopSound stops it only while getState returns 0.
	 */
	private static Sound currentSound;
	/**
	 * Indexes into sounds, and so into soundData rows 0-6.
	 */
	static final byte 
		SOUND_ENEMY_DESTROYED = 5,
		SOUND_PLAYER_HIT = 2,
		SOUND_SPEED_UP = 0,
		SOUND_HEALTH = 1,
		SOUND_WEAPON = 3,
		SOUND_STAGE_CLEAR = 6,
		SOUND_LIFE_LOST = 4;
	
	boolean vibrationOn = true;
	
	/**
	 * spriteSheet holds every game frame for the session, with its images released and reloaded
	 * per stage; stageSprites is held only while startStage copies out the background.
	 */
	static SpriteSheet stageSprites, spriteSheet;
	
	/**
	 * stageImage is the current stage's background copied into a mutable image; the menu art
	 * images are loaded lazily by drawMainMenu and dropped when a game starts.
	 */
	Image stageImage, hpImage, menuImage, okImage, lifeImage, menuArtImage1, menuArtImage2, menuArtImage3;
	/**
	 * Percentage from 0 to 100 shown by drawLoadingBar; reaching 100 also lets STATE_LOADING end.
	 */
	static byte loadProgress;
	/**
	 * menuTimer is shared by the menus. It is negative while the main-menu intro plays and counts
	 * up while the pause box opens. After a resume it counts down in STATE_PLAYING, and the game
	 * stays frozen while the closing box is drawn. gameOverTimer above 0 shows the Game Over text.
	 */
	static int menuTimer = 0, menuIndex = 0, helpIndex = 0, gameOverTimer = 0;
	
	/**
	 * Mutable label lists whose slots 1 and 2 are rewritten on each paint from the on/off flags;
	 * their lengths, 6 and 4, bound menuIndex.
	 */
	static String[] mainMenuLabels = { mainMenuItems[0], mainMenuItems[1], mainMenuItems[2], mainMenuItems[3], mainMenuItems[4],  mainMenuItems[5] },
					pauseMenuLabels = { pauseMenuItems[0], pauseMenuItems[1], pauseMenuItems[2], pauseMenuItems[3] };
	
	/**
	 * stageActorCount and stageTimeLimit come from the stage file. difficultyFactor converts file
	 * time units to frames: 10 frames, half a second at 50 ms per frame. stageDataIndex is the
	 * next entry not yet spawned.
	 */
	int stageActorCount = 0, stageTimeLimit = 60000, difficultyFactor = 10, stageDataIndex = 0;
	/**
	 * Parallel arrays with one entry per scheduled spawn, sorted by unsigned time in
	 * loadStageData. They hold the time, the type, x and y as percentages of the screen, and the
	 * drop type that is copied into pause.
	 */
	byte[] stageTimes, stageActorTypes, stageX, stageY, stageItems;

	/**
	 * Starts the game thread at once; from then on run drives everything, including resource
	 * loading, from that thread.
	 */
	public SolarGame( MyShotMidlet midlet  )
	{
		super();
		this.midlet = midlet;
		new Thread( this ).start();
	}

	
	private final boolean isKeyHeld( int action ) {
		return (keyMask & ( 1 << action )) != 0;
	}
	
	/**
	 * Runs on the event thread and is synchronized on this, like updateState's read-and-clear, so
	 * a press cannot be lost between the two. The held bit and the one-shot press are recorded
	 * separately.
	 */
	public synchronized void keyPressed( int keyCode ) {
		keyMask |= ( 1 << keyToAction( keyCode ) );
		pressedKey = keyToAction( keyCode );
	}
	
	/**
	 * Turns device key codes into the small action numbers used elsewhere: 0-9 for digits, 10 left
	 * soft key, 11 right soft key, 12 fire/select, 13 star and 14 any other key. Arrow keys map to
	 * 2, 4, 6 and 8, so they steer like the digit pad.
	 */
	private final int keyToAction( int key ) {
		switch( key ) {
			// select/fire
			case -10: return 12;
			
			// right/left soft keys
			case -7: return 11;
			case -6: return 10;
			
			case -5: return 12;
			
			// direction keys map to the matching number keys
			case -4: return 6;
			case -3: return 4;
			case -2: return 8;
			case -1: return 2;
			
			case Canvas.KEY_STAR:  return 13;
		
			case Canvas.KEY_NUM0: return 0;
			case Canvas.KEY_NUM1: return 1;
			case Canvas.KEY_NUM2: return 2;
			case Canvas.KEY_NUM3: return 3;
			case Canvas.KEY_NUM4: return 4;
			case Canvas.KEY_NUM5: return 5;
			case Canvas.KEY_NUM6: return 6;
			case Canvas.KEY_NUM7: return 7;
			case Canvas.KEY_NUM8: return 8;
			case Canvas.KEY_NUM9: return 9;
			
			default: return 14;
		}
	}

	/**
	 * Clears only the held bit and leaves pressedKey for updateState, so a quick tap that is
	 * released before the next frame is still handled once.
	 */
	public void keyReleased( int keyCode ) {
		keyMask &= ~( 1 << keyToAction( keyCode ) );
	}

	/**
	 * Takes the absolute value of the next random int and reduces it modulo range; for example
	 * range 3 gives 0, 1 or 2. range must be positive, since % by zero throws.
	 */
	private final static int randomInt( int range ) {
		return Math.abs( random.nextInt() ) % range;
	}
	
	/**
	 * Runs once, from the STATE_SPLASH step. It loads images, sounds, the saved high score and the
	 * sprite sheet, fills the 100-slot actor pool and the template table indexed by TYPE_
	 * constants, then opens the menu.
	 */
	private final void initResources() throws Exception {
		// Seeded from the clock, so drops and explosion scatter differ between runs.
		random = new Random();
		random.setSeed( System.currentTimeMillis() );
		
		hpImage = Image.createImage("/hp.png");
		menuImage = Image.createImage("/menu.png");
		okImage = Image.createImage("/ok.png");
		lifeImage = Image.createImage("/l.png");
		
		loadSounds();
		loadHighScore();
		
		// The sheet stays referenced for the whole session; startStage decides which of its frames
		// are actually loaded.
		spriteSheet = new SpriteSheet( new DataInputStream( getClass().getResourceAsStream( "r.png" ) ), 3 );
		
		// Each slot gets its own Sprite, so spawning during play only copies into existing
		// objects.
		for( int i = 0; i < actors.length; i++ )
			actors[ i ] = new Sprite();

		// The byte third argument matches the kind values the game tests: 1 player, 2 player
		// shots, 5 enemy fire, 6 small enemies, 4 large enemies, 7 pickups and 10 explosion. The
		// ninth argument is the TYPE_ value read back as state, and the array lists spriteSheet
		// frame indexes.
		playerTemplate = new Sprite( 6, 6, (byte)1, 10, 5, 1, 48, 0, 0, new byte[]{ 0, 1, 2 } );
		explosionTemplate = new Sprite( 0, 0, (byte)10, 0, 0, 4, 4, 0, 0, new byte[]{ 3, 4, 5, 6 } );
		
		templates[ TYPE_PLAYER_SHOT_SMALL  ] = new Sprite( 2, 7,  (byte)2, 1, 3, 1, 1, 0, TYPE_PLAYER_SHOT_SMALL    , new byte[]{ 13 } );
		templates[ TYPE_PLAYER_SHOT_MEDIUM ] = new Sprite( 3, 3,  (byte)2, 1, 2, 1, 1, 0, TYPE_PLAYER_SHOT_MEDIUM   , new byte[]{ 14 } );
		templates[ TYPE_PLAYER_SHOT_NARROW   ] = new Sprite( 2, 15, (byte)2, 1, 1, 1, 1, 0, TYPE_PLAYER_SHOT_NARROW     , new byte[]{ 15 } );
		templates[ TYPE_PLAYER_SHOT_WIDE   ] = new Sprite( 4, 15, (byte)2, 1, 2, 1, 1, 0, TYPE_PLAYER_SHOT_WIDE     , new byte[]{ 16 } );
		
		templates[ TYPE_ENEMY_SHOT    ] = new Sprite( 2, 2,  (byte)5, 3, 1, 1, 1, 0, TYPE_ENEMY_SHOT    , new byte[]{ 17 } );
		templates[ TYPE_ENEMY_LASER    ] = new Sprite( 2, 16, (byte)5, 3, 1, 1, 1, 0, TYPE_ENEMY_LASER    , new byte[]{ 24 } );
						
		templates[ TYPE_ENEMY_SCOUT  ] = new Sprite( 5, 5,  (byte)6, 3, 1, 1, 1, 2, TYPE_ENEMY_SCOUT  , new byte[]{ 18 } );
		templates[ TYPE_ENEMY_BOMBER   ] = new Sprite( 7, 7,  (byte)6, 9, 1, 1, 1, 4, TYPE_ENEMY_BOMBER   , new byte[]{ 19 } );
		templates[ TYPE_ENEMY_SHIELD    ] = new Sprite( 6, 3,  (byte)6, 3, 1, 1, 1, 2, TYPE_ENEMY_SHIELD    , new byte[]{ 20 } );
		templates[ TYPE_ENEMY_HEAVY   ] = new Sprite( 12, 5, (byte)6, 9, 1, 1, 1, 4, TYPE_ENEMY_HEAVY  , new byte[]{ 21 } );

		templates[ TYPE_ENEMY_ESCORT   ] = new Sprite( 6, 15, (byte)6, 3, 1, 1, 1, 2, TYPE_ENEMY_ESCORT  , new byte[]{ 22 } );
		
		templates[ TYPE_ENEMY_BULLET_A   ] = new Sprite( 6, 15, (byte)6, 90, 1, 1, 1, 2, TYPE_ENEMY_BULLET_A  , new byte[]{ 25 } );
		templates[ TYPE_ENEMY_ELITE    ] = new Sprite( 6, 22, (byte)6, 9, 1, 1, 1, 4, TYPE_ENEMY_ELITE     , new byte[]{ 23 } );
		
		templates[ TYPE_ENEMY_BULLET_B    ] = new Sprite( 6, 6, (byte)6, 6, 1, 4, 2, 3, TYPE_ENEMY_BULLET_B   , new byte[]{ 26, 27, 28, 29 } );
		templates[ TYPE_ENEMY_CRUISER   ] = new Sprite( 7, 7,  (byte)4, 6, 2, 1, 35, 14, TYPE_ENEMY_CRUISER     , new byte[]{ 30, 33 } );
		templates[ TYPE_ENEMY_CRUISER_RIGHT   ] = new Sprite( 7, 7,  (byte)4, 6, 2, 1, 35, 15, TYPE_ENEMY_CRUISER_RIGHT, new byte[]{ 31, 33 } );
		templates[ TYPE_ENEMY_CRUISER_LEFT   ] = new Sprite( 7, 7,  (byte)4, 6, 2, 1, 35, 15, TYPE_ENEMY_CRUISER_LEFT, new byte[]{ 32, 33 } );

		templates[ TYPE_BOSS_PART_A    ] = new Sprite( 8, 8,  (byte)4, 9, 3, 1, 30, 19, TYPE_BOSS_PART_A  , new byte[]{ 34, 35 } );
		templates[ TYPE_BOSS_PART_B    ] = new Sprite( 9, 7,  (byte)4, 10, 2, 1, 30, 17, TYPE_BOSS_PART_B  , new byte[]{ 42, 43 } );
		templates[ TYPE_BOSS_PART_C    ] = new Sprite( 13, 12,  (byte)4, 45, 4, 1, 30, 60, TYPE_BOSS_PART_C  , new byte[]{ 40, 41 } );
		templates[ TYPE_BOSS_PART_D    ] = new Sprite( 8, 8,  (byte)4, 12, 4, 1, 40, 26, TYPE_BOSS_PART_D  , new byte[]{ 36, 37 } );
		
		templates[ TYPE_BOSS_CORE_A   ] = new Sprite( 7, 7,  (byte)4, 10, 2, 1, 1, 15, TYPE_BOSS_CORE_A  , new byte[]{ 56, 57 } );
		templates[ TYPE_BOSS_CORE_B   ] = new Sprite( 4, 4,  (byte)4, 7, 1, 1, 1, 10, TYPE_BOSS_CORE_B  , new byte[]{ 58, 59 } );
		
		templates[ TYPE_BOSS_WING_A   ] = new Sprite( 13, 12,  (byte)4, 10, 2, 1, 1, 15, TYPE_BOSS_WING_A  , new byte[]{ 60, 83 } );
		templates[ TYPE_BOSS_WING_B   ] = new Sprite( 9, 10,  (byte)4, 7, 2, 1, 1, 15, TYPE_BOSS_WING_B  , new byte[]{ 61, 84 } );
		
		templates[ TYPE_BOSS_WING_C ] = new Sprite( 7, 7,  (byte)4, 4, 1, 1, 1, 10, TYPE_BOSS_WING_C  , new byte[]{ 62, 85 } );
		
		templates[ TYPE_STAGE_ENEMY_A   ] = new Sprite( 7, 7,  (byte)4, 15, 2, 1, 10, 9, TYPE_STAGE_ENEMY_A  , new byte[]{ 63, 82 } );
		templates[ TYPE_STAGE_ENEMY_B    ] = new Sprite( 10, 11,  (byte)4, 20, 3, 1, 40, 21, TYPE_STAGE_ENEMY_B  , new byte[]{ 44, 45 } );
		templates[ TYPE_STAGE_ENEMY_C   ] = new Sprite( 11, 14,  (byte)4, 24, 3, 1, 40, 22, TYPE_STAGE_ENEMY_C  , new byte[]{ 46, 47 } );
		templates[ TYPE_STAGE_ENEMY_D    ] = new Sprite( 11, 14,  (byte)4, 24, 3, 1, 25, 25, TYPE_STAGE_ENEMY_D  , new byte[]{ 48, 49 } );
		templates[ TYPE_STAGE_ENEMY_E    ] = new Sprite( 15, 15,  (byte)4, 40, 3, 1, 30, 32, TYPE_STAGE_ENEMY_E  , new byte[]{ 50, 51 } );
		templates[ TYPE_STAGE_ENEMY_F    ] = new Sprite( 15, 15,  (byte)4, 55, 3, 1, 40, 70, TYPE_STAGE_ENEMY_F  , new byte[]{ 52, 53 } );
		
		templates[ TYPE_STAGE_ENEMY_H    ] = new Sprite( 15, 15,  (byte)4, 30, 3, 1, 30, 40, TYPE_STAGE_ENEMY_H   , new byte[]{ 54, 55 } );
		templates[ TYPE_STAGE_ENEMY_I    ] = new Sprite( 7, 7,  (byte)4, 12, 2, 1, 20, 17, TYPE_STAGE_ENEMY_I  , new byte[]{ 38, 39 } );
		
		templates[ TYPE_PICKUP_HEALTH ] = new Sprite( 5, 5,  (byte)7, 1, 1, 1, 1, 1, TYPE_PICKUP_HEALTH , new byte[]{ 10 } );
		templates[ TYPE_PICKUP_SCORE ] = new Sprite( 4, 7,  (byte)7, 1, 1, 1, 1, 30, TYPE_PICKUP_SCORE , new byte[]{ 12 } );
		templates[ TYPE_PICKUP_SPEED ] = new Sprite( 8, 5,  (byte)7, 1, 1, 1, 1, 1, TYPE_PICKUP_SPEED , new byte[]{ 11 } );
		
		templates[ TYPE_WEAPON_SHOT ] = new Sprite( 5, 5,  (byte)7, 1, 1, 1, 1, 1, TYPE_WEAPON_SHOT , new byte[]{ 7 } );
		templates[ TYPE_WEAPON_SPREAD ] = new Sprite( 5, 5,  (byte)7, 1, 1, 1, 1, 1, TYPE_WEAPON_SPREAD , new byte[]{ 8 } );
		templates[ TYPE_WEAPON_BEAM ] = new Sprite( 5, 5,  (byte)7, 1, 1, 1, 1, 1, TYPE_WEAPON_BEAM , new byte[]{ 9 } );
		
		// Midboss templates carry 600 to 850 hit points and several frames; resolveCollisions adds
		// an explosion burst for states above 70, which covers these types 71-77.
		templates[ TYPE_MIDBOSS_A ] = new Sprite( 25, 15, (byte)4, 600, 6, 3, 40, 350, TYPE_MIDBOSS_A , new byte[]{ 64, 64, 65, 73 } );
		templates[ TYPE_MIDBOSS_B ] = new Sprite( 28, 19, (byte)4, 800, 6, 4, 40, 350, TYPE_MIDBOSS_B , new byte[]{ 66, 67, 66, 68, 74 } );
		templates[ TYPE_MIDBOSS_C ] = new Sprite( 26, 19, (byte)4, 700, 6, 3, 30, 500, TYPE_MIDBOSS_C , new byte[]{ 69, 69, 70, 75 } );
		templates[ TYPE_MIDBOSS_D ] = new Sprite( 30, 36, (byte)4, 850, 6, 2, 80, 1000, TYPE_MIDBOSS_D , new byte[]{ 71, 72, 76 } );
		templates[ TYPE_MIDBOSS_E ] = new Sprite( 37, 32, (byte)4, 600, 6, 1, 90, 700, TYPE_MIDBOSS_E , new byte[]{ 77, 78 } );
		templates[ TYPE_MIDBOSS_F ] = new Sprite( 30, 36, (byte)4, 600, 6, 2, 80, 600, TYPE_MIDBOSS_F , new byte[]{ 79, 80, 81 } );
		templates[ TYPE_MIDBOSS_G ] = new Sprite( 25, 20, (byte)4, 600, 6, 1, 80, 700, TYPE_MIDBOSS_G , new byte[]{ 86, 87 } );
		
		// An empty Sprite until startStage copies playerTemplate into it.
		player = new Sprite();
		gameState = STATE_MENU;
		// -42 starts the main-menu intro; updateState counts it up to 0, and any key skips
		// straight to 0.
		menuTimer = -42;
	}

	
	/**
	 * Blocking stage load on the game thread, showing progress by painting synchronously between
	 * steps. mode = number % 2 picks one of two stages: startStage(0) gives stageNumber 1 at index
	 * 0. Clearing it calls startStage(1), giving stageNumber 2 at index 1, and clearing that calls
	 * startStage(2), which returns to stageNumber 1.
	 */
	private void startStage( int number ) throws Exception {
		int mode = number % 2;

		// Clearing gameOverTimer stops drawHud from showing the Game Over text in the new stage.
		gameOverTimer = 0;
		gameState = STATE_LOADING;
		
		loadProgress = 0;
		repaintNow();
		
		// Frees every slot so that nothing from the previous stage or game carries over.
		for( int i = 0; i < actors.length; i++ )
			actors[ i ].reset();
		
		loadProgress = 10;
		repaintNow();
			
		player.copyFrom( playerTemplate );
		// 0x400000 is x 64 px, the horizontal centre; 0x733333 is about 115 px, near the bottom
		// and above the 120 px clamp in updateGame.
		player.setPosition( 0x400000 , 0x733333 );
		frameCounter = 0;
		stageTimer = 0;
		
		stageNumber = mode + 1;
		stageIndex = stageIndexes[ mode ];
		loadStageData();
		
		// Marks which sprite-sheet frames this stage needs. Every frame is released first, and
		// only the marked ones are reloaded at the end, so memory holds just this stage's frames.
		boolean[] usedImages = new boolean[ spriteSheet.frameCount ];
		
		for( byte i = 0; i < spriteSheet.frameCount; i++ ) {
			spriteSheet.releaseImage( i );
			
			// the first frames (player, shots, bullets, pickups) are always needed
			usedImages[ i ] = i <= 29;
		}
		
		// Negative formation codes mark the frames of the type at their absolute value; for
		// example -28 marks the frames of type 28.
		for( short i = 0; i < stageActorCount; i++ ) {
			int type = Math.abs( stageActorTypes[ i ] );
			
			for( byte frm = 0; frm < ( templates[ type ].frames.length ); frm++ )
				usedImages[ templates[ type ].frames[ frm ] ] = true;
		}
		
		// TYPE_BOSS_WING_C is spawned by the wing layouts and by TYPE_MIDBOSS_E rather than named
		// by a stage entry, so its frames are marked by hand for stage index 7.
		if( stageIndex == 7 )
			for( byte frm = 0; frm < ( templates[ TYPE_BOSS_WING_C ].frames.length ); frm++ )
				usedImages[ templates[ TYPE_BOSS_WING_C ].frames[ frm ] ] = true;
				
		loadProgress = 20;
		repaintNow();
		
		// Asks for the released frames to be collected before the background sheet is decoded, so
		// the two are less likely to be in memory together.
		System.gc();
		
		// The background sheet is opened only long enough to draw frame stageIndex into a mutable
		// image of that size. Dropping the reference afterwards lets the sheet be collected.
		stageSprites = new SpriteSheet( new DataInputStream( getClass().getResourceAsStream( "b.png" ) ), 2 );
		stageImage = Image.createImage( stageSprites.getWidth( (byte)stageIndex ), stageSprites.getHeight( (byte)stageIndex ) );
		stageSprites.draw( stageImage.getGraphics(), stageIndex, 0, 0 );
		// Sets the wrap height for scrollOffset; mode and stageIndex are equal with the identity
		// stageIndexes.
		stageHeight = stageSprites.getHeight( (byte)mode );
		stageSprites = null;
		
		System.gc();
		
		loadProgress = 40;
		repaintNow();
		
		System.gc();
		
		loadProgress = 60;
		repaintNow();
		
		// Loads only the frames marked above; the others stay released.
		for( byte i = 0; i < spriteSheet.frameCount; i++ ) if( usedImages[ i ] )
			spriteSheet.loadImage( i );
		
		loadProgress = 100;
		repaintNow();
		
		scrollSpeed = 0x20000;
	}
	
	
	/**
	 * One frame of game logic, chosen by gameState. STATE_HELP shows the help and about pages,
	 * and STATE_STARTUP/STATE_SPLASH the start-up splash and resource load.
	 */
	private final void updateState() throws Exception {
		synchronized( this ) {
			lastKey = pressedKey;
			pressedKey = -1;
		}
		
		// Pressing star 20 times sets starPressCount to 20. From then on updateGame no longer takes
		// lives, and a sound confirms it.
		if( lastKey == 13 ) {
			starPressCount++;
			if( starPressCount == 20 )
				playSound( SOUND_HEALTH, false );
		}
			
		switch( gameState ) {
			case STATE_MENU:
				// While the intro plays (menuTimer negative), the first key only skips to the
				// finished menu and does not also move or select.
				if( menuTimer < 0 && lastKey >= 0 ) {
					menuTimer = 0;
					break;
				}
				
				// Actions 4 and 6 (left/right) cycle through the entries, wrapping at both ends;
				// left from entry 0 goes to entry 5.
				if( lastKey == 4 ) menuIndex--;
				if( lastKey == 6 ) menuIndex++;
				
				if( menuIndex < 0 ) menuIndex = mainMenuLabels.length - 1;
				if( menuIndex >= mainMenuLabels.length ) menuIndex = 0;
							
				// The left soft key (10) or fire (12) selects the shown entry.
				if( lastKey == 10 || lastKey == 12 ) {
					switch( menuIndex ) {
						case 0:
							score = 0;
							lives = 3;
							weaponLevel = 1;
							weaponType = TYPE_WEAPON_SHOT;
							speedFactor = 3;
							// Set to -1 because the menuTimer++ at the end of this case runs after
							// startStage returns, leaving 0, which STATE_PLAYING reads as
							// unpaused.
							menuTimer = -1;
							
							// Frees memory before the stage loads; drawMainMenu reloads these
							// images when it finds them null.
							menuArtImage1 = null;
							menuArtImage2 = null;
							menuArtImage3 = null;
							
							// Blocks until the stage is loaded and leaves gameState at
							// STATE_LOADING.
							startStage( 0 );
							break;
						
						case 1:
							soundOn = !soundOn;
							break;
							
						case 2:
							vibrationOn = !vibrationOn;
							break;
							
						// Controls and About both open the help screen, on page 0 and page 1.
						// drawHelp picks the page from helpIndex.
						case 3:
							helpIndex = 0;
							gameState = STATE_HELP;
							break;
							
						case 4:
							helpIndex = 1;
							gameState = STATE_HELP;
							break;
						
						case 5:
							// Ends run's loop once this frame is painted; run then calls
							// notifyDestroyed.
							running = false;
							break;
					}
				}
				
				menuTimer++;
				break;
				
			case STATE_PAUSE:
				// Input is ignored for the first ten frames while drawPauseMenu opens the box.
				if( menuTimer > 10 ) {
					// The right soft key resumes directly. menuTimer 9 makes STATE_PLAYING count
					// down nine frames, and during them paint draws the box closing over the
					// frozen game.
					if( lastKey == 11 ) {
						gameState = STATE_PLAYING;
						menuTimer = 9;
					}
					
					// Actions 2 and 8 move the highlight up and down, wrapping at both ends.
					if( lastKey == 2 ) menuIndex--;
					if( lastKey == 8 ) menuIndex++;
					
					if( menuIndex < 0 ) menuIndex = pauseMenuLabels.length - 1;
					if( menuIndex >= pauseMenuLabels.length ) menuIndex = 0;
								
					if( lastKey == 10 || lastKey == 12 ) {
						switch( menuIndex ) {
							case 0:
								gameState = STATE_PLAYING;
								menuTimer = 9;
								break;
							
							case 1:
								soundOn = !soundOn;
								break;
								
							case 2:
								vibrationOn = !vibrationOn;
								break;
							
							// Returns to the menu without checking the high score, and releases
							// the background and all frames as gameOver does.
							case 3:
								gameState = STATE_MENU;
								menuIndex = 0;
								stageImage = null;
								
								for( byte i = 0; i < spriteSheet.frameCount; i++ )
									spriteSheet.releaseImage( i );
								
								System.gc();
								
								menuTimer = 0;
								break;
						}
					}
				}
				
				menuTimer++;
				break;
									
			case STATE_HELP:
				// 2 and 8 jump to page 0 or page 1, and the right soft key (11) goes back to the
				// main menu.
				if( lastKey == 2 ) {
					helpIndex = 0;
				}
				
				if( lastKey == 8 ) {
					helpIndex = 1;
				}
				
				if( lastKey == 10 || lastKey == 12 ) {
					// Select flips between the two pages: 0 becomes 1 and 1 becomes 0.
					helpIndex = 1 - helpIndex;
				}
				
				if( lastKey == 11 ) {
					gameState = STATE_MENU;
					menuTimer = 0;
				}
				break;
				
			// Reached only once, from STATE_STARTUP at start-up. The splash is painted for that
			// frame before this blocking load runs.
			case STATE_SPLASH:
				initResources();
				break;
				
			case STATE_PLAYING:
				// A menuTimer above 0 means the resume countdown is running, and the game stays
				// frozen until it reaches 0.
				if( menuTimer <= 0 ) {
					frameCounter++;
					// Velocity is rebuilt each frame from the held keys, so releasing every key
					// stops the ship. Left and right set X to -1 or +1, up and down set Y, and the
					// diagonal digits set both.
					player.setVelocity( 0, 0 );
					
					if( isKeyHeld( 1 ) || isKeyHeld( 4 ) || isKeyHeld( 7 ) ) {
						player.speedX = -fixedOne;
					}
		
					// When a left key and a right key are both held, this later assignment wins
					// and the ship goes right; likewise, down wins over up.
					if( isKeyHeld( 3 ) || isKeyHeld( 6 ) || isKeyHeld( 9 ) ) {
						player.speedX = fixedOne;
					}
					
					
					if( isKeyHeld( 1 ) || isKeyHeld( 2 ) || isKeyHeld( 3 ) ) {
						player.speedY = -fixedOne;
					}
					
					if( isKeyHeld( 7 ) || isKeyHeld( 8 ) || isKeyHeld( 9 ) ) {
						player.speedY = fixedOne;
					}
					
					// Scales the unit speed by speedFactor: with 3, holding 2 moves the ship up 3
					// px per frame, and at the maximum of 6 it moves 6 px.
					player.speedX *= speedFactor;
					player.speedY *= speedFactor;
					
					updateGame();
					
					// The left soft key pauses. It is checked after updateGame, so the frame that
					// pauses still runs.
					if( lastKey == 10 ) {						
						menuIndex = 0;
						menuTimer = 0;
						gameState = STATE_PAUSE;
					}
					
				} else {
					menuTimer--;
				}
				break;
				
			case STATE_LOADING:
				// The load ends at loadProgress 100 with "PRESS ANY KEY", and a key then starts
				// play; frameCounter is still 0, so the opening wipe and intro text run from their
				// start.
				if( lastKey >= 0 && loadProgress >= 100 )
					gameState = STATE_PLAYING;
				
				break;
				
			case STATE_STARTUP:
				// Switches to the splash in this frame, so run paints it before the next frame's
				// blocking load.
				gameState = STATE_SPLASH; 
				break;
				
			case STATE_STAGE_CLEAR:
				// Only movement and enemy AI continue here, because updateGame skips shots, spawns
				// and collisions outside STATE_PLAYING.
				frameCounter++;
				stageTimer++;
				
				if( stageTimer == 1 ) {
					// Sets a velocity that covers the distance to (64, 113) px in 20 frames; for
					// example, from x 32 px the X speed is 32 / 20 = 1.6 px per frame. At frame 21
					// the ship stops there.
					player.setVelocity( ( 0x400000 - player.posX ) / 20, ( 0x710000 - player.posY ) / 20 );
				}
				
				if( stageTimer == 21 ) {
					player.setVelocity( 0, 0 );
				}
				
				updateGame();
				
				// The ship stays still from frame 21 to 60, flies up from frame 61 through
				// updateGame, and the next stage loads at frame 90.
				if( stageTimer >= 90 ) {
					startStage( stageNumber );
				}
				break;
				
			case STATE_GAME_OVER:
				
				frameCounter++;
				// The first 20 frames open the Game Over text in drawHud, and only after them does
				// a key leave this screen.
				gameOverTimer++;
				
				if( gameOverTimer > 20 && lastKey > -1 )
					gameOver();
				
				break;
		}
	}
		

	/**
	 * Returns to the menu, saving the score only when it beats highScore, and frees the background
	 * and all sprite frames.
	 */
	private final void gameOver() throws Exception {
		
		gameState = STATE_MENU;
					
		if( score > highScore ) {
			highScore = score;
			saveHighScore();
		}
		
		stageImage = null;
								
		for( byte i = 0; i < spriteSheet.frameCount; i++ )
			spriteSheet.releaseImage( i );
				
		System.gc();
					
		menuIndex = 0;
		menuTimer = 0;
	}
	

	/**
	 * Returns the first slot whose kind is 0, or spareActor when all 100 are taken. spareActor
	 * lies outside the pool, so what is spawned into it is dropped.
	 */
	private final Sprite findFreeActor() {
		// Scans from slot 0, so the lowest free slot is reused first; slot order also sets the
		// draw order within each kind in drawGame.
		int i;
		// kind 0 marks a free slot
		for( i = 0; i < actors.length; i++ )
			if( actors[ i ].kind == 0 )
				return actors[ i ];
		
		return spareActor;
	}


	/**
	 * Copies the template into a free slot, or into spareActor when the pool is full.
	 */
	private final Sprite spawn( Sprite source ) {
		Sprite actor = findFreeActor();
		actor.copyFrom( source );
		
		return actor;
	}
	
	
	/**
	 * Sets only the position, unlike spawnWithVelocity, so the speed is whatever copyFrom took
	 * from the template.
	 */
	private final void spawnAt( Sprite source, int x, int y ) {
		spawn( source ).setPosition( x, y );
	}
	
	
	/**
	 * Used for aimed and patterned fire, where the given speed replaces the template's.
	 */
	private final void spawnWithVelocity( Sprite source, int x, int y, int spdX, int spdY ) {
		Sprite actor = spawn( source );
		actor.setPosition( x, y );
		actor.setVelocity( spdX, spdY );
	}
	
	
	/**
	 * Forces the magnitude up to at least minimum and keeps the sign. For example, with minimum =
	 * fixedOne, 0.3 becomes 1.0 and 2.0 stays 2.0. Zero becomes -minimum.
	 */
	private final int atLeastSpeed( int speed, int minimum ) {
		return Math.abs( speed ) < minimum ? ( speed > 0 ? minimum : -minimum ) : speed;
	}
	
	
	/**
	 * Firing patterns for large enemies (kind 4), chosen by their state type and timed by
	 * actor.tick; each branch spawns at particular tick values, so a pattern repeats whenever tick
	 * comes back to them. Aimed shots divide the gap to the player by N, so they reach the
	 * player's current spot in N frames.
	 */
	private final void updateEnemyAI( Sprite actor ) {
		switch( actor.state ) {
			case TYPE_ENEMY_CRUISER:
			case TYPE_ENEMY_CRUISER_RIGHT:
			case TYPE_ENEMY_CRUISER_LEFT:
				if( actor.tick == 0 )
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY, ( player.posX - actor.posX ) / 50, atLeastSpeed( ( player.posY - actor.posY ) / 50, 1 * fixedOne ) );
				break;
				
			case TYPE_BOSS_PART_A:
				if( actor.tick == 3 ) {
					// Three-way spread: one shot straight down at 5 px per frame and two angled
					// shots starting 7 px to each side.
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY, 0, 5 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX + 7 * fixedOne, actor.posY, 3 * fixedOne, 4 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX - 7 * fixedOne, actor.posY, -3 * fixedOne, 4 * fixedOne );
				}
				break;
				
			case TYPE_BOSS_PART_B:
				if( actor.tick == 2 )
					spawnAt( templates[ TYPE_ENEMY_LASER ], actor.posX, actor.posY + 16 * fixedOne );
				break;
				
			case TYPE_BOSS_PART_C:
				if( actor.tick == 2 )
					spawnAt( templates[ TYPE_ENEMY_ESCORT ], actor.posX, actor.posY + 7 * fixedOne );
				break;
				
			case TYPE_BOSS_PART_D:
				if( actor.tick == 5 )
					spawnWithVelocity( templates[ TYPE_ENEMY_SCOUT ], actor.posX, actor.posY, ( player.posX - actor.posX ) / 70, ( player.posY - actor.posY ) / 70 );
				break;
				
			case TYPE_STAGE_ENEMY_B:
				if( actor.tick == 0 ) {
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY + 4 * fixedOne, 0, 5 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX - 8 * fixedOne, actor.posY, 0, 5 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX + 8 * fixedOne, actor.posY, 0, 5 * fixedOne );
				}
				if( actor.tick == 15 )
					spawnWithVelocity( templates[ TYPE_ENEMY_SCOUT ], actor.posX, actor.posY, ( player.posX - actor.posX ) / 50, -1 * fixedOne );
				break;
			
			case TYPE_STAGE_ENEMY_C:
				if( actor.tick == 3 ) {
					spawnWithVelocity( templates[ TYPE_ENEMY_BOMBER ], actor.posX, actor.posY, 0, 3 * fixedOne );
					// (1.8, 2.4) px per frame has the same 3 px magnitude as the straight shot,
					// since 1.8² + 2.4² = 9, so the three bombers spread evenly.
					spawnWithVelocity( templates[ TYPE_ENEMY_BOMBER ], actor.posX, actor.posY, ( 18 * fixedOne ) / 10, ( 24 * fixedOne ) / 10 );
					spawnWithVelocity( templates[ TYPE_ENEMY_BOMBER ], actor.posX, actor.posY, -( 18 * fixedOne ) / 10, ( 24 * fixedOne ) / 10 );
				}
				break;
				
			case TYPE_STAGE_ENEMY_D:
				// Diagonal shot toward the player's quadrant at 3 px per axis, using only the sign
				// of each gap.
				if( actor.tick == 0 )
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX, actor.posY,
						player.posX >= actor.posX ? 3 * fixedOne : -3 * fixedOne,
						player.posY >= actor.posY ? 3 * fixedOne : -3 * fixedOne );
				break;
				
			case TYPE_STAGE_ENEMY_E:
				if( actor.tick == 0 ) {
					spawnAt( templates[ TYPE_ENEMY_LASER ], actor.posX - 10 * fixedOne, actor.posY + 16 * fixedOne );
					spawnAt( templates[ TYPE_ENEMY_LASER ], actor.posX + 10 * fixedOne, actor.posY + 16 * fixedOne );
				}
				if( actor.tick == 15 )
					spawnAt( templates[ TYPE_ENEMY_SHIELD ], actor.posX, actor.posY + 10 * fixedOne );
				break;
			
			case TYPE_STAGE_ENEMY_F:
				if( actor.tick == 0 )
					spawnAt( templates[ TYPE_ENEMY_SHIELD ], actor.posX, actor.posY + 7 * fixedOne );
					
				if( actor.tick == 20 )
					spawnAt( templates[ TYPE_ENEMY_HEAVY ], actor.posX, actor.posY + 7 * fixedOne );
				break;
				
			case TYPE_STAGE_ENEMY_H:
				// A plus-shaped burst at tick 0 and an X-shaped burst at tick 15, each at 3 px per
				// frame per axis.
				if( actor.tick == 0 ) {
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY, 0, 3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY, -3 * fixedOne, 0 );
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY, 3 * fixedOne, 0 );
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY, 0, -3 * fixedOne );
				}
				if( actor.tick == 15 ) {
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY, 3 * fixedOne, 3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY, -3 * fixedOne, 3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY, 3 * fixedOne, -3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY, -3 * fixedOne, -3 * fixedOne );
				}
				break;
			
			case TYPE_STAGE_ENEMY_I:
				if( actor.tick == 0 )
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY, 0, 3 * fixedOne );	
				break;
				
			case TYPE_MIDBOSS_A:
				// tick % 20 releases a heavy enemy every 20 ticks; the four diagonal bullets come
				// once, when tick equals two and a half times frameDelay.
				if( actor.tick % 20 == 0 )
					spawnAt( templates[ TYPE_ENEMY_HEAVY ], actor.posX, actor.posY + 5 * fixedOne );
					
				if( actor.tick == actor.frameDelay * 5 / 2 ) {
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX - 20 * fixedOne, actor.posY, -3 * fixedOne / 2, 3 * fixedOne / 2 );
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX - 20 * fixedOne, actor.posY, -3 * fixedOne / 2, -3 * fixedOne / 2 );
					
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX + 20 * fixedOne, actor.posY, 3 * fixedOne / 2, 3 * fixedOne / 2 );
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX + 20 * fixedOne, actor.posY, 3 * fixedOne / 2, -3 * fixedOne / 2 );
				}
				break;
				
			case TYPE_MIDBOSS_B:
				// Aims a shot every 10 ticks except on animation frame 3, with a Y speed of at
				// least half a pixel per frame.
				if( actor.tick % 10 == 0 && actor.getFrameIndex() != 3 )
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY, ( player.posX - actor.posX ) / 30, atLeastSpeed( ( player.posY - actor.posY ) / 30, fixedOne / 2 ) );
					
				// Between one and two frameDelays of tick it spawns an elite every 10 ticks;
				// between three and four, twin downward shots every 4 ticks.
				if( actor.tick > actor.frameDelay * 1 && actor.tick < actor.frameDelay * 2 && actor.tick % 10 == 1 )
					spawnAt( templates[ TYPE_ENEMY_ELITE ], actor.posX, actor.posY + 7 * fixedOne );
					
				if( actor.tick > actor.frameDelay * 3 && actor.tick < actor.frameDelay * 4 && actor.tick % 4 == 1 ) {
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX - 20 * fixedOne, actor.posY + 7 * fixedOne, 0, 3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX + 20 * fixedOne, actor.posY + 7 * fixedOne, 0, 3 * fixedOne );
				}
				break;
				
			case TYPE_MIDBOSS_C:
				// Every 40 ticks a bullet goes up at 4 px per frame, carrying the boss's own X
				// speed.
				if( actor.tick % 40 == 0 )
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX, actor.posY - 10 * fixedOne, actor.speedX, -4 * fixedOne );
					
				if( actor.tick % 30 == 5 ) {
					spawnWithVelocity( templates[ TYPE_ENEMY_BOMBER ], actor.posX - 25 * fixedOne, actor.posY, 0, 3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_BOMBER ], actor.posX + 25 * fixedOne, actor.posY, 0, 3 * fixedOne );
				}
				
				if( actor.tick >= actor.frameDelay * 2 && actor.tick < actor.frameDelay * 3 && actor.tick % 10 == 5 ) {
					spawnAt( templates[ TYPE_ENEMY_LASER ], actor.posX - 10 * fixedOne, actor.posY + 22 *fixedOne );
					spawnAt( templates[ TYPE_ENEMY_LASER ], actor.posX + 10 * fixedOne, actor.posY + 22 *fixedOne );
				}
				break;
				
			case TYPE_MIDBOSS_D:
				// On frame 0 this boss does not fire, and resolveCollisions does not damage it
				// either.
				if( actor.getFrameIndex() == 0 ) break;
				
				
				if( actor.tick % 20 == 0 )
					spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY, ( player.posX - actor.posX ) / 20, atLeastSpeed( ( player.posY - actor.posY ) / 20, 1 * fixedOne / 2 ) );

				if( actor.tick % 20 == 10 )
					spawnAt( templates[ TYPE_ENEMY_BULLET_A ], actor.posX, actor.posY + 7 * fixedOne );
				
				if( actor.tick % 40 == 5 ) {
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX - 20 * fixedOne, actor.posY - 10 * fixedOne, -3 * fixedOne, -3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX + 20 * fixedOne, actor.posY - 10 * fixedOne, 3 * fixedOne, -3 * fixedOne );
					
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX, actor.posY - 20 * fixedOne, 0, -3 * fixedOne );
				}
				break;
				
			case TYPE_MIDBOSS_E:
				// Releases one of each wing type at ticks 29, 59 and 89, an elite whenever tick %
				// 30 is 15, and an upward fan of four bullets at tick 45.
				if( actor.tick == 29 )
					spawnAt( templates[ TYPE_BOSS_WING_A ], actor.posX, actor.posY );
				
				if( actor.tick == 59 )
					spawnAt( templates[ TYPE_BOSS_WING_B ], actor.posX, actor.posY );
				
				if( actor.tick == 89 )
					spawnAt( templates[ TYPE_BOSS_WING_C ], actor.posX, actor.posY );
					
				if( actor.tick % 30 == 15 )
					spawnAt( templates[ TYPE_ENEMY_ELITE ], actor.posX, actor.posY + 25 * fixedOne );
					
				if( actor.tick == 45 ) {
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX, actor.posY - 15 * fixedOne, -2 * fixedOne, -3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX, actor.posY - 15 * fixedOne, 2 * fixedOne, -3 * fixedOne );
					
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX, actor.posY - 15 * fixedOne, -1 * fixedOne, -4 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX, actor.posY - 15 * fixedOne, 1 * fixedOne, -4 * fixedOne );
				}
				
				break;
				
			case TYPE_MIDBOSS_F:
				// Heavy drops and triple shots happen only on animation frame 0, while the upward
				// fan at tick 115 happens on any frame.
				if( actor.getFrameIndex() == 0 ) {
					if( actor.tick % 20 == 0 )
						spawnAt( templates[ TYPE_ENEMY_HEAVY ], actor.posX, actor.posY + 15 * fixedOne );
					
					if( actor.tick % 20 == 10 ) {
						spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX, actor.posY, 0, 5 * fixedOne );
						spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX + 20 * fixedOne, actor.posY, 3 * fixedOne, 4 * fixedOne );
						spawnWithVelocity( templates[ TYPE_ENEMY_SHOT ], actor.posX - 20 * fixedOne, actor.posY, -3 * fixedOne, 4 * fixedOne );
					}
				}
				
				if( actor.tick == 115 ) {
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX, actor.posY - 15 * fixedOne, -2 * fixedOne, -3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX, actor.posY - 15 * fixedOne, 2 * fixedOne, -3 * fixedOne );
					
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX, actor.posY - 15 * fixedOne, -1 * fixedOne, -4 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_BULLET_B ], actor.posX, actor.posY - 15 * fixedOne, 1 * fixedOne, -4 * fixedOne );
				}
				
				break;
				
			case TYPE_MIDBOSS_G:
				if( actor.tick == 20 ) {
					// Two stage enemies enter from the left edge (x 0) and the right edge (x 128
					// px), moving inward at 1 px per frame.
					spawnWithVelocity( templates[ TYPE_STAGE_ENEMY_I ], 0 * fixedOne, 0, 1 * fixedOne, 0 );
					spawnWithVelocity( templates[ TYPE_STAGE_ENEMY_I ], 128 * fixedOne, 0, -1 * fixedOne, 0 );
				}
				
				if( actor.tick == 0 ) {
					// A fan of nine scouts 25 px below the centre, with X speeds from -4 to 4 px
					// and Y speed 3 px per frame.
					spawnWithVelocity( templates[ TYPE_ENEMY_SCOUT ], actor.posX, actor.posY + 25 * fixedOne, -4 * fixedOne, 3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SCOUT ], actor.posX, actor.posY + 25 * fixedOne, -3 * fixedOne, 3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SCOUT ], actor.posX, actor.posY + 25 * fixedOne, -2 * fixedOne, 3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SCOUT ], actor.posX, actor.posY + 25 * fixedOne, -1 * fixedOne, 3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SCOUT ], actor.posX, actor.posY + 25 * fixedOne, 0 * fixedOne, 3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SCOUT ], actor.posX, actor.posY + 25 * fixedOne, 1 * fixedOne, 3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SCOUT ], actor.posX, actor.posY + 25 * fixedOne, 2 * fixedOne, 3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SCOUT ], actor.posX, actor.posY + 25 * fixedOne, 3 * fixedOne, 3 * fixedOne );
					spawnWithVelocity( templates[ TYPE_ENEMY_SCOUT ], actor.posX, actor.posY + 25 * fixedOne, 4 * fixedOne, 3 * fixedOne );
				}
				break;
		}
	}
		
	
	/**
	 * Spawns player shots for the current weapon (a TYPE_WEAPON_) and level 1-4. Fire rate
	 * comes from player.tick modulo 3 or 4. Nothing fires while the player is not kind 1, for
	 * example while exploding.
	 */
	private final void updatePlayerShots() {
		if( player.kind != 1 ) return;
		
		// With autoFire false, the fire action (12) must be held.
		if( !autoFire && !isKeyHeld( 12 ) ) return;
		
		switch( weaponType ) {
			case TYPE_WEAPON_SHOT:
				// Level 1 fires one shot every 4 ticks and level 2 a pair 5 px out at tick 2
				// modulo 4. Level 3 alternates a centre shot with a pair 8 px out, and level 4
				// fires all three every 3 ticks.
				switch( weaponLevel ) {
					case 1:
						if( player.tick % 4 == 0 )
							spawnAt( templates[ TYPE_PLAYER_SHOT_SMALL ], player.posX, player.posY - 7 * fixedOne );
						break;
						
					case 2:
						if( player.tick % 4 == 2 ) {
							spawnAt( templates[ TYPE_PLAYER_SHOT_SMALL ], player.posX - 5 * fixedOne, player.posY - 7 * fixedOne );
							spawnAt( templates[ TYPE_PLAYER_SHOT_SMALL ], player.posX + 5 * fixedOne, player.posY - 7 * fixedOne );
						}
						break;
						
					case 3:
						if( player.tick % 4 == 0 )
							spawnAt( templates[ TYPE_PLAYER_SHOT_SMALL ], player.posX, player.posY - 7 * fixedOne );
							
						if( player.tick % 4 == 1 ) {
							spawnAt( templates[ TYPE_PLAYER_SHOT_SMALL ], player.posX - 8 * fixedOne, player.posY - 7 * fixedOne );
							spawnAt( templates[ TYPE_PLAYER_SHOT_SMALL ], player.posX + 8 * fixedOne, player.posY - 7 * fixedOne );
						}
						break;
						
					case 4:
						if( player.tick % 3 == 0 ) {
							spawnAt( templates[ TYPE_PLAYER_SHOT_SMALL ], player.posX, player.posY - 7 * fixedOne );
							spawnAt( templates[ TYPE_PLAYER_SHOT_SMALL ], player.posX - 8 * fixedOne, player.posY - 7 * fixedOne );
							spawnAt( templates[ TYPE_PLAYER_SHOT_SMALL ], player.posX + 8 * fixedOne, player.posY - 7 * fixedOne );
						}
						break;
				}
				break;
				
			case TYPE_WEAPON_SPREAD:
				// Every 3 ticks at 7 px per frame: level 1 fires one shot up, level 2 adds left
				// and right, level 3 adds two diagonals, and level 4 splits the upward shot into
				// two 4 px apart.
				if( player.tick % 3 == 0 ) {
					if( weaponLevel < 4 ) { 
						spawnWithVelocity( templates[ TYPE_PLAYER_SHOT_MEDIUM ], player.posX, player.posY, 0, -7 * fixedOne );
					} else {
						spawnWithVelocity( templates[ TYPE_PLAYER_SHOT_MEDIUM ], player.posX - 4 * fixedOne, player.posY, 0, -7 * fixedOne );
						spawnWithVelocity( templates[ TYPE_PLAYER_SHOT_MEDIUM ], player.posX + 4 * fixedOne, player.posY, 0, -7 * fixedOne );
					}
						
					if( weaponLevel > 1 ) {
						spawnWithVelocity( templates[ TYPE_PLAYER_SHOT_MEDIUM ], player.posX, player.posY, -7 * fixedOne, 0 );
						spawnWithVelocity( templates[ TYPE_PLAYER_SHOT_MEDIUM ], player.posX, player.posY, 7 * fixedOne, 0 );
					}
						
					if( weaponLevel > 2 ) {
						spawnWithVelocity( templates[ TYPE_PLAYER_SHOT_MEDIUM ], player.posX, player.posY, -3 * fixedOne, -7 * fixedOne );
						spawnWithVelocity( templates[ TYPE_PLAYER_SHOT_MEDIUM ], player.posX, player.posY, 3 * fixedOne, -7 * fixedOne );
					}
				}
				break;
			
			case TYPE_WEAPON_BEAM:
				// Beams spawn every frame with no tick gate, 18 px ahead and moving 31 px per
				// frame; levels 3 and 4 add a beam 17 px behind that travels downward.
				switch( weaponLevel ) {
					case 1:
						spawnWithVelocity( templates[ TYPE_PLAYER_SHOT_NARROW ], player.posX, player.posY - 18 * fixedOne, 0, -31 * fixedOne );
						break;
						
					case 2:
						spawnWithVelocity( templates[ TYPE_PLAYER_SHOT_WIDE ], player.posX, player.posY - 18 * fixedOne, 0, -31 * fixedOne );
						break;
						
					case 3:
						spawnWithVelocity( templates[ TYPE_PLAYER_SHOT_WIDE ], player.posX, player.posY - 18 * fixedOne, 0, -31 * fixedOne );
						spawnWithVelocity( templates[ TYPE_PLAYER_SHOT_NARROW ], player.posX, player.posY + 17 * fixedOne, 0, 31 * fixedOne );
						break;
						
					case 4:
						spawnWithVelocity( templates[ TYPE_PLAYER_SHOT_WIDE ], player.posX, player.posY - 18 * fixedOne, 0, -31 * fixedOne );
						spawnWithVelocity( templates[ TYPE_PLAYER_SHOT_WIDE ], player.posX, player.posY + 17 * fixedOne, 0, 31 * fixedOne );
						break;
				}
				
				break;
		}
	}
	
	
	/**
	 * Player shots (kind 2 or 3 with hitPoints > 0) against enemies of kind 4 or 6. An enemy with
	 * hitPoints above 1000 never loses points. Each shot hits at most one enemy per frame.
	 */
	private final void resolveCollisions() {
		// A pairwise scan of up to 100 × 100 slots per frame; a shot stops taking part after its
		// first hit.
		for( int i = 0; i < actors.length; i++ ) {
			if( ( actors[ i ].kind == 2 || actors[ i ].kind == 3 ) && actors[ i ].hitPoints > 0 ) {
				for( int j = 0; j < actors.length; j++ ) if( actors[ j ].kind == 6 || actors[ j ].kind == 4 ) {
					// boss 74 is only harmed while open, type 60 never
					if( ( actors[ j ].state == TYPE_MIDBOSS_D && actors[ j ].getFrameIndex() <= 0 ) || actors[j].state == TYPE_ENEMY_BULLET_A ) continue;
						
					// beams hit ordinary enemies only every other frame
					if( ( actors[i].state == TYPE_PLAYER_SHOT_NARROW || actors[i].state == TYPE_PLAYER_SHOT_WIDE ) && frameCounter % 2 == 0 && actors[ j ].kind != 6 && actors[j].state < TYPE_MIDBOSS_A ) continue;
						
					if( actors[ i ].collidesWith( actors[ j ] ) ) {
						
						if( actors[j].hitPoints <= 1000 )
							actors[ j ].hitPoints -= actors[ i ].damage;
							
						if( actors[ j ].hitPoints <= 0 ) {
							
							playSound( SOUND_ENEMY_DESTROYED, false );

							// The enemy's scoreValue and drop type are read here, before copyFrom
							// below turns the slot into an explosion in place.
							score += actors[j].scoreValue;
							
							// pause holds the drop type set from stage data. TYPE_WEAPON_SHOT drops
							// one of the three weapon pickups at random (57-59).
							if( actors[ j ].pause != 0 ) {
								// The pickup takes a free slot, or spareActor when the pool is
								// full, and appears at the enemy's position.
								Sprite free = findFreeActor();
								
								switch( actors[ j ].pause ) {
									case TYPE_PICKUP_HEALTH: free.copyFrom( templates[ TYPE_PICKUP_HEALTH ] ); break;
									case TYPE_PICKUP_SCORE: free.copyFrom( templates[ TYPE_PICKUP_SCORE ] ); break;
									case TYPE_PICKUP_SPEED: free.copyFrom( templates[ TYPE_PICKUP_SPEED ] ); break;
									
									case TYPE_WEAPON_SHOT:
										free.copyFrom( templates[ TYPE_WEAPON_SHOT + randomInt( 3 ) ] );
										break;
								}
								
								free.setPosition( actors[ j ].posX, actors[ j ].posY );
							}
							
							// States above 70 are the midbosses, and each gets ten extra explosion
							// particles scattered over its box; with halfWidth 25, the X offset is
							// randomInt(50) - 25 px.
							if( actors[ j ].state > 70 ) {
								for( byte k = 0; k < 10; k++ ) {
									Sprite particle = spawn( explosionTemplate );
									particle.setPosition( actors[j].posX + randomInt( actors[j].halfWidth * 2 ) * fixedOne - actors[j].halfWidth * fixedOne, 
														  actors[j].posY + randomInt( actors[j].halfHeight * 2 ) * fixedOne - actors[j].halfHeight * fixedOne );
									
									// set the particles to be staggered
									particle.tick = -k;
								}
							}
							
							if( actors[ j ].kind == 6 )
								actors[ j ].setVelocity( 0, 0 );
							
							actors[ j ].copyFrom( explosionTemplate );
							
						// flash on hit
						} else {
							actors[ j ].showLast = true;
						}
	
						// hitPoints 0 removes the shot from the outer test, so a beam that stays
						// alive cannot hit again. Small and medium shots are freed outright.
						actors[ i ].hitPoints = 0;
						
						if( actors[i].state == TYPE_PLAYER_SHOT_SMALL || actors[i].state == TYPE_PLAYER_SHOT_MEDIUM ) {
							actors[ i ].reset();
						}

						break;
						
					}
				}
			}
		}
	}
	
	
	/**
	 * Pickups (kind 7) touched by a live player. The health pickup restores 5 hit points up to 10,
	 * the speed pickup raises speed up to 6. A weapon pickup raises the level (max 4) if it is the
	 * same weapon, otherwise it switches to that weapon at level 1.
	 */
	private final void handlePickups() {
		if( player.kind == 1 )
			for( int i = 0; i < actors.length; i++ )
				if( actors[i].kind == 7 && player.collidesWith( actors[i] ) ) {
					
					// A pickup's scoreValue is added whatever its type; the score pickup gives
					// only that.
					score += actors[i].scoreValue;
					
					switch( actors[i].state ) {
						case TYPE_PICKUP_HEALTH:
							player.hitPoints += 5;
							if( player.hitPoints > 10 ) player.hitPoints = 10;
							playSound( SOUND_HEALTH, false );
							break;
						
						case TYPE_PICKUP_SPEED:
							if( speedFactor < 6 )
								speedFactor++;
							
							playSound( SOUND_SPEED_UP, false );
							break;
						
						case TYPE_WEAPON_SHOT:
						case TYPE_WEAPON_SPREAD:
						case TYPE_WEAPON_BEAM:
						
							// Collecting the weapon already held raises its level, capped at 4, so
							// spread at level 4 stays at 4.
							if( weaponType == actors[i].state ) {
								if( ++weaponLevel > 4 ) weaponLevel = 4;
							} else {
								weaponType = actors[i].state;
								weaponLevel = 1;
							}
							
							playSound( SOUND_WEAPON, false );
							break;
					}
					
					actors[i].reset();
				}
	}
	
	
	/**
	 * Contact between a live player and enemies or enemy fire (kinds 4, 5 and 6). Several contacts
	 * in one frame each apply damage, and the death check runs after each one.
	 */
	private final void handleEnemyContact() {
		if( player.kind == 1 ) {
			for( int i = 0; i < actors.length; i++ )
				if( ( actors[i].kind == 6 || actors[i].kind == 4 || actors[ i ].kind == 5 ) && player.collidesWith( actors[ i ] ) ) {
					
					// only a player in state 0 takes damage
					if( player.state == 0 ) {
						player.hitPoints -= actors[ i ].damage;
						playSound( SOUND_PLAYER_HIT, false );
					}
					
					// Enemy shots, scouts, bombers and shields vanish on contact, while other
					// small enemies and fire pass through.
					if( actors[ i ].kind != 4 ) {
						if( actors[ i ].state == TYPE_ENEMY_SHOT
							|| actors[ i ].state == TYPE_ENEMY_SCOUT
							|| actors[ i ].state == TYPE_ENEMY_BOMBER
							|| actors[ i ].state == TYPE_ENEMY_SHIELD ) {
							actors[ i ].reset();
						}
					} else if( actors[ i ].state <= 70 || frameCounter % 5 == 0 ) {
						actors[ i ].hitPoints -= player.damage;
						
						if( actors[ i ].hitPoints <= 0 ) {
							actors[i].copyFrom( explosionTemplate );
							score += actors[i].scoreValue;
						} else {
							actors[ i ].showLast = true;
						}
					}
					
					// On death the lost upgrades drop as pickups near the wreck: the current
					// weapon when above level 1, and a speed pickup when above speed 3, so both
					// can be collected again after respawn.
					if( player.hitPoints <= 0 ) {
						player.hitPoints = 0;
						
						if( weaponLevel > 1 )
							spawnAt( templates[ weaponType ], player.posX, player.posY - 10 * fixedOne );
							
						if( speedFactor > 3 )
							spawnAt( templates[ TYPE_PICKUP_SPEED ], player.posX, player.posY + 10 * fixedOne );
						
						if( vibrationOn ) vibrate( 100 );
	
						// Turning into an explosion ends kind 1, so shots, pickups and contact
						// stop; updateGame counts the life once player.kind reads 0.
						player.copyFrom( explosionTemplate );
					} else {
						player.showLast = true;
					}
				}
		}
	}
	
	
	/**
	 * One frame in this order: scroll, life loss, player movement and clamping, actor movement and
	 * culling, enemy AI, the stage-clear check, and then, only while playing, firing, spawning,
	 * collisions, pickups and contact.
	 */
	private final void updateGame()
	{
		scrollOffset += scrollSpeed;
		
		// Wraps at the background height; with a height of 132 and 2 px per frame, the offset
		// wraps after 66 frames.
		if( scrollOffset >= stageHeight * fixedOne ) {
			scrollOffset = 0;
		}
		
		// Kind 0 after the death explosion marks a lost life. Upgrades reset to weapon level 1 and
		// speed 3, but the weapon type is kept.
		if( player.kind == 0 ) {
			if( starPressCount < 20 )
				lives--;
			
			playSound( SOUND_LIFE_LOST, false );
			
			weaponLevel = 1;
			speedFactor = 3;
			
			if( lives > 0 ) {
				player.copyFrom( playerTemplate );
				// State -1 on respawn means handleEnemyContact does no damage, because it only
				// damages a player in state 0.
				player.state = -1;
			} else {
			 	// Raising gameOverTimer to 1 here starts drawHud opening the Game Over text.
			 	gameState = STATE_GAME_OVER;
			 	gameOverTimer++;
			}		 	
		}
		
		// From stage-clear frame 61 the ship moves up 7 px per frame, and the top clamp below is
		// lifted so the ship can leave the screen.
		if( stageTimer > 60 ) {
			player.speedY = -7 * fixedOne;
		}
		
		player.move();
					
		if( player.posX < 0 ) player.posX = 0;
		if( player.posY < 0 && stageTimer < 60 ) player.posY = 0;
		
		// Keeps the ship within x 0-128 px and no lower than y 120 px.
		if( player.posX > screenWidth * fixedOne ) player.posX = screenWidth * fixedOne;
		if( player.posY > ( screenHeight - 8 ) * fixedOne ) player.posY = ( screenHeight - 8 ) * fixedOne;
		
		// Every occupied slot moves, then resetIfOutside gets a chance to free it.
		for( int i = 0; i < actors.length; i++ ) {
			if( actors[ i ].kind != 0 ) {
				actors[ i ].move();
				actors[ i ].resetIfOutside();
			}
		}
		
		// AI runs after movement, so shots spawn from each enemy's new position.
		for( int i = 0; i < actors.length; i++ ) {
			if( actors[i].kind == 4 ) {
				updateEnemyAI( actors[i] );
			}
		}
		
		// Checked before the play-only block, so on the frame a stage clears there are no shots,
		// spawns or collisions.
		checkStageClear();

		if( gameState == STATE_PLAYING ) {
			updatePlayerShots();
			spawnStageActors();
			resolveCollisions();
			handlePickups();
			handleEnemyContact();
		}
	}


	/**
	 * Builds every tone once at startup, so playSound only switches between prebuilt Sound
	 * objects.
	 */
	private final void loadSounds() throws Exception {
		// load base sounds
		sounds = new Sound[ soundData.length ];
		for( int i = 0; i < sounds.length; i++ )
			sounds[ i ] = new Sound( soundData[ i ], Sound.FORMAT_TONE );
	}
	
	
	/**
	 * A new sound first stops the current one, and play(1) plays it a single time. When sound is
	 * off or the device throws, nothing happens and the game carries on.
	 */
	private static final void playSound( int soundIndex, boolean once ) {
		if( !soundOn ) return;
		
		try {
			stopSound();
			
			currentSound = sounds[ soundIndex ];
			currentSound.play( 1 );
		} catch( Exception e ) {}
	}


	private static final void stopSound() {
		if( currentSound != null && currentSound.getState() == 0 ) {
			currentSound.stop();
			currentSound = null;
		}
	}


	/**
	 * duration is in milliseconds; the first argument, 50, is the vibration frequency level passed
	 * to the device API.
	 */
	private final void vibrate( int duration ) {
		if( !vibrationOn ) return;
		
		try {
			DeviceControl.startVibra( 50, duration );
		} catch( Exception e ) {}
	}
		
	
	/**
	 * Sets light 0 to full or off; run calls this every frame, so the backlight stays lit during
	 * play.
	 */
	private final void setBacklight( boolean on ) {
		try {
			DeviceControl.setLights( 0, on ? 100 : 0 );
		} catch( Exception e ) {}
	}
	

	/**
	 * Fixed-step loop: update, paint synchronously, then sleep for the rest of a 50 ms frame,
	 * which gives up to 20 frames per second. A slow frame just runs late without catch-up, and an
	 * exception from an update is printed while the loop continues.
	 */
	public void run()
	{
		gameState = STATE_STARTUP;
		running = true;
		
		while( running ) {
			long startTime = System.currentTimeMillis();
			
			try {
				updateState();
			} catch( Exception e ) {
				e.printStackTrace();
			}
			repaintNow();
			setBacklight( true );		
			long endTime = System.currentTimeMillis();
			
			try {
				if( endTime - startTime < 50 )
					Thread.sleep(50 - ( endTime - startTime ) );
			} catch( Exception e ) {
	
			}
		}
		
		// Reached after the menu's Exit entry clears running.
		midlet.notifyDestroyed();
	}
	

	/**
	 * The background stops drawing from stage-clear frame 16, when the closing wipe has covered
	 * the screen.
	 */
	private final void drawBackground( Graphics g ) throws Exception {
		if( stageTimer >= 16 ) return;
		
		// Two copies stacked vertically, one at the scroll offset and one a full height above it,
		// so the image tiles as it scrolls down.
		g.drawImage( stageImage, 0, scrollOffset / fixedOne, Graphics.LEFT | Graphics.TOP );
		g.drawImage( stageImage, 0, scrollOffset / fixedOne - stageHeight, Graphics.LEFT | Graphics.TOP );
		
		// Closing wipe: 17 black bars 8 px apart, widening by one pixel every two frames, until at
		// stageTimer 15 they are 8 px wide and cover the screen.
		if( stageTimer > 0 && stageTimer < 16 ) {
			g.setColor( 0x000000 );
				
			for( int i = 0; i < 17; i++ )
				g.fillRect( i * 8, 0, stageTimer / 2 + 1, 128 );
		}
		
		// Opening wipe: the same bars start 8 px wide at frameCounter 0 and narrow to 1 px by
		// frames 14-15.
		if( frameCounter < 16 ) {
			g.setColor( 0x000000 );
				
			for( int i = 0; i < 17; i++ )
				g.fillRect( i * 8, 0, 7 - frameCounter / 2 + 1, 128 );
			
			return;
		}
			

	}
	
	
	/**
	 * Replaces every occurrence, searching again from the start each time; ("Stage %1", "%1", "2")
	 * gives "Stage 2".
	 */
	private final String replaceText( String text, String subText, String replacement ) {
		String newText = text;
		
		while( newText.indexOf( subText ) > -1 ) {
			newText = newText.substring( 0, newText.indexOf( subText ) ) + replacement + newText.substring( newText.indexOf( subText ) + subText.length() );
		}
		
		return newText;
	}
	
	
	/**
	 * Draws the overlay text and gauges over the game. During stage clear it also converts
	 * remaining hit points into score, so the bonus advances only as frames are painted.
	 */
	private final void drawHud( Graphics g ) throws Exception {
		if( frameCounter <= 50 ) {
			
			if( frameCounter >= 30 ) {
				// From frame 30 to 50 the intro text is clipped to a band around y 64 that shrinks
				// from 40 px to 0, closing it like a shutter.
				g.setClip( 0, 64 - ( 50 - frameCounter ), 128, ( 50 - frameCounter ) * 2 );
			}
			
			// Drawn twice, in black 1 px down and right and then in white, to give a drop shadow;
			// the other HUD text uses the same pattern.
			g.setFont( mediumFont );
			g.setColor( 0x000000 );
			g.drawString( replaceText( messages[ 0 ], "%1", String.valueOf( stageNumber ) ), 65, 62, Graphics.HCENTER | Graphics.BOTTOM );
			g.drawString( planetNames[ stageIndex ], 65, 66, Graphics.HCENTER | Graphics.TOP );
			
			g.setColor( 0xffffff );
			
			g.drawString( replaceText( messages[ 0 ], "%1", String.valueOf( stageNumber ) ), 64, 61, Graphics.HCENTER | Graphics.BOTTOM );
			g.drawString( planetNames[ stageIndex ], 64, 65, Graphics.HCENTER | Graphics.TOP );
			
			if( frameCounter >= 30 )
				g.setClip( 0, 0, 128, 128 );
		}
		
		// The stage-clear text shows for frames 1-80, opening over the first 20 and closing from
		// frame 60.
		if( stageTimer > 0 && stageTimer <= 80 ) {
			if( stageTimer >= 60 )
				g.setClip( 0, 64 - ( 80 - stageTimer ), 128, ( 80 - stageTimer ) * 2 );
			
			if( stageTimer <= 20 ) 
				g.setClip( 0, 64 - stageTimer, 128, stageTimer * 2 );
			
			g.setFont( mediumFont );		
			g.setColor( 0x000000 );
			g.drawString( replaceText( messages[ 1 ], "%1", String.valueOf( stageNumber ) ), 65, 62, Graphics.HCENTER | Graphics.BOTTOM );
			g.drawString( planetNames[ stageIndex ] + messages[ 2 ], 65, 66, Graphics.HCENTER | Graphics.TOP );
			
			g.setColor( 0xffffff );
			g.drawString( replaceText( messages[ 1 ], "%1", String.valueOf( stageNumber ) ), 64, 61, Graphics.HCENTER | Graphics.BOTTOM );
			g.drawString( planetNames[ stageIndex ] + messages[ 2 ], 64, 65, Graphics.HCENTER | Graphics.TOP );
			
			if( stageTimer >= 60 || stageTimer <= 20 )
				g.setClip( 0, 0, 128, 128 );
			
			// From stage-clear frame 30, every 5th frame turns one remaining hit point into 10
			// score (100 shown), until the hit points run out or frame 80 passes.
			if( stageTimer % 5 == 0 && stageTimer >= 30 && player.hitPoints > 0 ) {
				score += 10;
				player.hitPoints--;
			}
		}
		
		// The clip shows only the bottom 1 + 6 × hitPoints rows of hpImage; 5 points clip from y
		// 90 with height 31, and 10 points show it from y 60.
		if( player.hitPoints > 0 && frameCounter > 80 ) {
			g.setClip( 115, 60 + ( 10 - player.hitPoints ) * 6, 10, 1 + player.hitPoints * 6 );
			g.drawImage( hpImage, 115, 60, Graphics.LEFT | Graphics.TOP );
			g.setClip( 0, 0, 128, 128 );
		}
		
		// Draws lives - 1 reserve icons leftward from the right edge, at most 4; with 3 lives, two
		// icons appear at x 113 and 98.
		if( frameCounter > 80 )
			for( byte i = 1; i < ( lives > 5 ? 5 : lives ); i++ )
				g.drawImage( lifeImage, screenWidth - 15 * i, 3, Graphics.LEFT | Graphics.TOP );
		
		// The menu hint shows during unpaused play, and the OK hint once the pause box is fully
		// open.
		if( gameState == STATE_PLAYING && menuTimer <= 0 )
			g.drawImage( menuImage, 4, screenHeight - 8, Graphics.LEFT | Graphics.TOP );
		
		if( gameState == STATE_PAUSE && menuTimer > 10 )
			g.drawImage( okImage, 4, screenHeight - 8, Graphics.LEFT | Graphics.TOP );
		
		// Until something is scored in the first 80 frames, the high score is shown instead,
		// zero-padded to 7 digits after the "HIGH SCORE " prefix.
		if( score == 0 && frameCounter <= 80 ) {
			String strHi = String.valueOf( highScore * 10 );
			while( strHi.length() < 7 )
				strHi = "0" + strHi;
			
			g.setFont( smallFont );
			g.setColor( 0x000000 );
			g.drawString( messages[ 7 ] + strHi, 3, 3, Graphics.LEFT | Graphics.TOP );
			g.setColor( 0xffffff );
			g.drawString( messages[ 7 ] + strHi, 2, 2, Graphics.LEFT | Graphics.TOP );
			
		} else {
			String strScore = String.valueOf( score * 10 );
			while( strScore.length() < 7 )
				strScore = "0" + strScore;
			
			g.setFont( smallFont );
			g.setColor( 0x000000 );
			g.drawString( strScore, 3, 3, Graphics.LEFT | Graphics.TOP );
			g.setColor( 0xffffff );
			g.drawString( strScore, 2, 2, Graphics.LEFT | Graphics.TOP );
		}

		// The Game Over text opens over its first 20 frames and then stays.
		if( gameOverTimer > 0 ) {
			if( gameOverTimer <= 20 )
				g.setClip( 0, 64 - gameOverTimer, 128, gameOverTimer * 2 );

			g.setFont( mediumFont );		
			g.setColor( 0x000000 );
			g.drawString( messages[ 3 ], 65, 58, Graphics.HCENTER | Graphics.TOP );
			g.setColor( 0xffffff );
			g.drawString( messages[ 3 ], 64, 57, Graphics.HCENTER | Graphics.TOP );

			if( gameOverTimer <= 20 )
				g.setClip( 0, 0, 128, 128 );
		}
	}
	
	
	private final void drawHelp( Graphics g ) throws Exception {
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		
		g.setFont( smallFont );		
		g.setColor( 255, 128, 128 );
			
		String[] text;
		
		if( helpIndex == 0 )
			text = helpTexts[ 0 ];
		else
			text = helpTexts[ 1 ];
		
		g.drawString( messages[ 10 ], screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM );
		
		// Centres text.length + 1 rows of fontHeight + 3 px; with 6 lines and fontHeight 12 that
		// gives (128 - 7 × 15) / 2 = 11.
		int startY = ( screenHeight - ( text.length + 1 ) * ( fontHeight + 3 ) ) / 2;
		
		for( int i = 0; i < text.length; i++ ) {
			g.setColor( 0xffff00 );
			g.drawString( text[ i ], screenWidth / 2, startY + i * ( fontHeight + 3 ), Graphics.HCENTER | Graphics.TOP );
		}
	}
	
	
	private final void drawGame( Graphics g ) throws Exception {
		drawBackground( g );
		
		// shots and bullets first, then big enemies, small enemies, explosions and pickups
		for( int i = 0; i < actors.length; i++ ) {
			if( actors[ i ].kind == 2
				|| actors[ i ].kind == 3
				|| actors[ i ].kind == 5
				|| actors[ i ].kind == 6 ) {
					
				actors[ i ].drawAndAdvance( g );
			}
		}
		
		for( int i = 0; i < actors.length; i++ ) {
			if( actors[ i ].kind == 4 && actors[ i ].state >= 70 ) {
				actors[ i ].drawAndAdvance( g );
			}
		}
		
		for( int i = 0; i < actors.length; i++ ) {
			if( actors[ i ].kind == 4 && actors[ i ].state < 70 ) {
				actors[ i ].drawAndAdvance( g );
			}
		}
		
		for( int i = 0; i < actors.length; i++ )
			if( actors[ i ].kind == 10 )
				actors[ i ].drawAndAdvance( g );
		
		for( int i = 0; i < actors.length; i++ )
			if( actors[ i ].kind == 7 )
				actors[ i ].drawAndAdvance( g );
		
		// The player is drawn after every pooled actor, and the HUD last, on top of everything.
		player.drawAndAdvance( g );
				
		drawHud( g );
	}
	
	
	/**
	 * Runs through serviceRepaints in repaintNow. It always clears to black first, and any
	 * exception is swallowed, so a failed draw costs only that frame.
	 */
	public void paint( Graphics g ) {
		try {
			g.setColor( 0x000000 );
			g.fillRect( 0, 0, screenWidth, screenHeight );
			switch( gameState ) {
				case STATE_PLAYING:
					drawGame( g );
					
					// A menuTimer above 0 while playing is the resume countdown, so the pause box
					// is drawn closing over the frozen game.
					if( menuTimer > 0 )
						drawPauseMenu( g );
					
					break;
					
				case STATE_STAGE_CLEAR:
					drawGame( g );
					break;
					
				case STATE_GAME_OVER:
					drawGame( g );
					break;
					
				case STATE_MENU:
					drawMainMenu( g );
					break;
					
				case STATE_PAUSE:
					drawPauseMenu( g );
					break;
					
				case STATE_LOADING:
					drawLoadingBar( g );
					break;
					
				case STATE_HELP:
					drawHelp( g );
					break;
					
				case STATE_SPLASH:
					drawSplash( g );
					break;
			}
			
			// Outlines the label by drawing it in white at four 1 px offsets and then in red on
			// top.
			if( gameState != STATE_PLAYING ) {
				int marginX = 5;
				
				g.setFont( smallFont );
				
				g.setColor( 0xffffff );
				g.drawString( trialLabel, screenWidth - marginX, marginX - 1, Graphics.TOP | Graphics.RIGHT );
				g.drawString( trialLabel, screenWidth - marginX, marginX + 1, Graphics.TOP | Graphics.RIGHT );
				
				g.drawString( trialLabel, screenWidth - marginX - 1, marginX, Graphics.TOP | Graphics.RIGHT );
				g.drawString( trialLabel, screenWidth - marginX + 1, marginX, Graphics.TOP | Graphics.RIGHT );
				
				g.setColor( 0xff0000 );
				g.drawString( trialLabel, screenWidth - marginX, marginX, Graphics.TOP | Graphics.RIGHT );
			}

		} catch( Exception e ) {
		
		}
	}
	

	/**
	 * Draws only for percentages 0-100; the bar is loadProgress pixels wide inside a 108 px frame.
	 */
	private final void drawLoadingBar( Graphics g ) {
		if( loadProgress >= 0 && loadProgress <= 100 ) {
			g.setColor( 0xffffff );
			g.drawRect( 10, 52, 108, 27 );
			
			int width = 100 * loadProgress / 100;
			
			g.setColor( 0x003399 );
			g.fillRect( 14, 56, width, 20 );
			
			g.setFont( smallFont );		
			g.setColor( 0x000000 );
			g.drawString( messages[ loadProgress < 100 ? 4 : 5 ], 65, 64 - fontHeight / 2 + 1, Graphics.HCENTER | Graphics.TOP );
			g.setColor( 0xffffff );
			g.drawString( messages[ loadProgress < 100 ? 4 : 5 ], 64, 64 - fontHeight / 2, Graphics.HCENTER | Graphics.TOP );
		}
	}
	
	
	/**
	 * Decodes the logo on every call; it is called only while gameState is STATE_SPLASH.
	 */
	private final void drawSplash( Graphics g ) throws Exception {
		Image logoImage = Image.createImage( "/logo.png" );
		
		g.setColor( 0xffffff );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		
		g.drawImage( logoImage, screenWidth / 2, 50, Graphics.HCENTER | Graphics.TOP );
		
		g.setColor( 0x000000 );
		g.setFont( smallFont );
		g.drawString( messages[ 6 ], screenWidth / 2, screenHeight - 20, Graphics.HCENTER | Graphics.TOP );
		
		logoImage = null;
	}

	
	/**
	 * Loads the three menu images on first use, refreshes the toggle labels, and animates the
	 * intro as menuTimer runs from -42 up to 0.
	 */
	private final void drawMainMenu( Graphics g ) throws Exception {
		if( menuArtImage1 == null ) {
			menuArtImage1 = Image.createImage( "/c1.png" );
			menuArtImage2 = Image.createImage( "/c2.png" );
			menuArtImage3 = Image.createImage( "/c3.png" );
		}
		

		g.setColor( 0x000000, 0x000000, 0x000000 );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		
		mainMenuLabels[ 1 ] = soundOn ? mainMenuItems[ 1 ] : mainMenuItems[ 6 ];
		mainMenuLabels[ 2 ] = vibrationOn ? mainMenuItems[ 2 ] : mainMenuItems[ 7 ];
		
		int startY = screenHeight - fontHeight - 4 - 12;
		
		// menuTimer / 5 % 2 is 0 or 1, so swingX alternates between 40 and 43 every 5 frames,
		// moving the two arrowheads in and out.
		int swingX = 40 + menuTimer / 5 % 2 * 3;
		
		// The background art slides down: at menuTimer -42 it sits at y -51 and reaches 0 at -25.
		if( menuTimer < -25 ) {
			g.drawImage( menuArtImage2, 0, ( menuTimer + 25 ) * 3, Graphics.LEFT | Graphics.TOP );
		} else {
			g.drawImage( menuArtImage2, 0, 0, Graphics.LEFT | Graphics.TOP );
		}
		
		// The second art flies in from the upper right, at (232, -44) when menuTimer is -42 and at
		// (40, 52) at -10, then rests at (37, 52).
		if( menuTimer < -10 ) {
			g.drawImage( menuArtImage1, 40 + -( menuTimer + 10 ) * 6, 52 + ( menuTimer + 10 ) * 3, Graphics.LEFT | Graphics.TOP );
		} else {
			g.drawImage( menuArtImage1, 37, 52, Graphics.LEFT | Graphics.TOP );
		}
		
		// The third image appears from menuTimer -4 onward.
		if( menuTimer > -5 ) {
			g.drawImage( menuArtImage3, 64, screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM );
		}
		
		g.setColor( 0xccffff );
		
		// The bar's two lines slide in from opposite sides, 12 px per frame of the remaining
		// intro.
		if( menuTimer < 0 ) {
			g.drawLine( 0 + menuTimer * 12, startY - 2, screenWidth + menuTimer * 12, startY - 2 );
			g.drawLine( 0 - menuTimer * 12, startY + fontHeight + 3, screenWidth - menuTimer * 12, startY + fontHeight + 3 );
		} else {
			g.drawLine( 0, startY - 2, screenWidth, startY - 2 );
			g.drawLine( 0, startY + fontHeight + 3, screenWidth, startY + fontHeight + 3 );
		}
		
		if( menuTimer >= 0 ) {
			g.setFont( smallFont );
			g.setColor( 0xffff00 );
			g.drawString( mainMenuLabels[ menuIndex ], screenWidth / 2, startY + 1, Graphics.HCENTER | Graphics.TOP );
			
			g.setColor( 0x99ccff );
			
			// Each arrowhead is four vertical lines shrinking from 8 to 2 px, drawn outward from
			// swingX.
			g.drawLine( screenWidth / 2 - swingX, startY + 2, screenWidth / 2 - swingX, startY + 9 );
			g.drawLine( screenWidth / 2 - swingX - 1, startY + 3, screenWidth / 2 - swingX - 1, startY + 8 );
			g.drawLine( screenWidth / 2 - swingX - 2, startY + 4, screenWidth / 2 - swingX - 2, startY + 7 );
			g.drawLine( screenWidth / 2 - swingX - 3, startY + 5, screenWidth / 2 - swingX - 3, startY + 6 );
			
			g.drawLine( screenWidth / 2 + swingX, startY + 2, screenWidth / 2 + swingX, startY + 9 );
			g.drawLine( screenWidth / 2 + swingX + 1, startY + 3, screenWidth / 2 + swingX + 1, startY + 8 );
			g.drawLine( screenWidth / 2 + swingX + 2, startY + 4, screenWidth / 2 + swingX + 2, startY + 7 );
			g.drawLine( screenWidth / 2 + swingX + 3, startY + 5, screenWidth / 2 + swingX + 3, startY + 6 );
		}
	}


	/**
	 * Draws the game underneath, then a box sized to the widest of all six pause labels, so its
	 * width does not change when a toggle flips.
	 */
	private final void drawPauseMenu( Graphics g ) throws Exception {
		drawGame( g );
	
		pauseMenuLabels[ 1 ] = soundOn ? pauseMenuItems[ 1 ] : pauseMenuItems[ 4 ];
		pauseMenuLabels[ 2 ] = vibrationOn ? pauseMenuItems[ 2 ] : pauseMenuItems[ 5 ];
		
		g.setFont( smallFont );
		
		int boxWidth = 0;
		
		for( int i = 0; i < pauseMenuItems.length; i++ )			
			if( boxWidth < smallFont.stringWidth( pauseMenuItems[ i ] ) )
				boxWidth = smallFont.stringWidth( pauseMenuItems[ i ] );
		
		boxWidth += 4;
		int boxHeight = pauseMenuLabels.length * ( fontHeight + 6 );
		
		// The clip height is (boxHeight + 4) × menuTimer / 10, centred on the screen, so at 5 the
		// box is half shown and from 10 on it is fully shown.
		if( menuTimer <= 10 )
			g.setClip( screenWidth / 2 - boxWidth / 2 - 3, screenHeight / 2 - ( boxHeight + 4 ) * menuTimer / 10/ 2, boxWidth + 6, ( boxHeight + 4 ) * menuTimer / 10 );
		
		g.setColor( 0x000000 );
		g.fillRect( screenWidth / 2 - boxWidth / 2 - 2, screenHeight / 2 - boxHeight / 2 - 2, boxWidth + 4, boxHeight + 4 );
		
		g.setColor( 0xffffff );
		g.drawRect( screenWidth / 2 - boxWidth / 2 - 2, screenHeight / 2 - boxHeight / 2 - 2, boxWidth + 4, boxHeight + 3 );
		
		for( int i = 0; i < pauseMenuLabels.length; i++ ) {
			g.drawString( pauseMenuLabels[ i ], screenWidth / 2, screenHeight / 2 - boxHeight / 2 + i * ( fontHeight + 6 ) + 2, Graphics.HCENTER | Graphics.TOP );
		}
		
		// The highlight pulses: menuTimer / 2 % 10, folded into 0-5-0, gives a blue component from
		// 0x88 to 0xDD over green 0x33.
		g.setColor( 0x3300 + 0x11 * ( 8 + ( menuTimer / 2 % 10 > 5 ? 10 - menuTimer / 2 % 10 : menuTimer / 2 % 10 ) ) );
		g.fillRect( screenWidth / 2 - boxWidth / 2, screenHeight / 2 - boxHeight / 2 + menuIndex * ( fontHeight + 6 ), boxWidth + 1, fontHeight + 6 );
		g.setColor( 0x000000 );
		// The selected label is drawn again, in black and then in white 1 px up and left, to stand
		// out on the highlight.
		g.drawString( pauseMenuLabels[ menuIndex ], screenWidth / 2, screenHeight / 2 - boxHeight / 2 + menuIndex * ( fontHeight + 6 ) + 3, Graphics.HCENTER | Graphics.TOP );
		g.setColor( 0xffffff );
		g.drawString( pauseMenuLabels[ menuIndex ], screenWidth / 2 - 1, screenHeight / 2 - boxHeight / 2 + menuIndex * ( fontHeight + 6 ) + 2, Graphics.HCENTER | Graphics.TOP );
			
		if( menuTimer <= 10 )
			g.setClip( 0, 0, screenWidth, screenHeight );
	}

	
	/**
	 * Queues a repaint and waits for it, so paint has run when this returns; startStage depends on
	 * this to show progress while it blocks.
	 */
	private final void repaintNow() {
		repaint();
		serviceRepaints();
	}
	

	/**
	 * Reads a binary stage file named by the stage index plus ".png": an unsigned count, an
	 * unsigned time limit in tens, then five signed bytes per entry.
	 */
	private final void loadStageData() throws Exception {
		DataInputStream in = new DataInputStream( getClass().getResourceAsStream( String.valueOf( stageIndex ) + ".png" ) );
		
		stageActorCount = in.readByte() & 0xff;
		// A stored byte of 12 gives a stageTimeLimit of 120, so checkStageClear waits until frame
		// 1200 (difficultyFactor 10), 60 s at 50 ms per frame.
		stageTimeLimit = ( in.readByte() & 0xff ) * 10;
		
		stageTimes = new byte[ stageActorCount ];
		stageActorTypes = new byte[ stageActorCount ];
		stageX = new byte[ stageActorCount ];
		stageY = new byte[ stageActorCount ];
		stageItems = new byte[ stageActorCount ];
		 
		for( int i = 0; i < stageActorCount; i++ ) {
			stageTimes[ i ] = in.readByte();
			stageActorTypes[ i ] = in.readByte();
			stageX[ i ] = in.readByte();
			stageY[ i ] = in.readByte();
			stageItems[ i ] = in.readByte();
		}
			
		// sort by spawn time
		byte temp;
		// Exchange sort on the unsigned time that moves all five arrays together, so a stored -56
		// counts as 200. spawnStageActors needs this order, since it only looks at the next entry.
		for( int i = 0; i < stageActorCount; i++ )
			for( int j = i + 1; j < stageActorCount; j++ )
				if( ( stageTimes[ i ] & 0x00ff ) > ( stageTimes[ j ] & 0x00ff ) ) {
					temp = stageTimes[ i ]; stageTimes[ i ] = stageTimes[ j ]; stageTimes[ j ] = temp;
					temp = stageActorTypes[ i ]; stageActorTypes[ i ] = stageActorTypes[ j ]; stageActorTypes[ j ] = temp;
					temp = stageX[ i ]; stageX[ i ] = stageX[ j ]; stageX[ j ] = temp;
					temp = stageY[ i ]; stageY[ i ] = stageY[ j ]; stageY[ j ] = temp;
					temp = stageItems[ i ]; stageItems[ i ] = stageItems[ j ]; stageItems[ j ] = temp;
				}

		in.close();
		in = null;

		stageDataIndex = 0;
	}
	
	
	/**
	 * Spawns every schedule entry due on this frame, starting at stageDataIndex and stopping at
	 * the first entry that is not due.
	 */
	private final void spawnStageActors() {
		if( stageDataIndex >= stageActorCount ) return;
		
		do {
			// An entry spawns only on the exact frame time × difficultyFactor, so time 12 spawns
			// at frame 120; entries sharing a time all spawn in this loop.
			if( ( stageTimes[ stageDataIndex ] & 0x00ff ) * difficultyFactor != frameCounter ) break;
				
			if( stageActorTypes[ stageDataIndex ] > 0 ) {
				Sprite s = spawn( templates[ stageActorTypes[ stageDataIndex ] ] );
				// X and Y are percentages of the screen, so stageX 50 gives 64 px; the next lines
				// set the speed to zero and place the sprite's centre halfHeight above the given
				// y.
				s.setPosition( screenWidth * fixedOne * stageX[ stageDataIndex ] / 100,
							   screenHeight * fixedOne * stageY[ stageDataIndex ] / 100 );
				s.setVelocity( 0, 0 );
				s.posY -= s.halfHeight * fixedOne;
				
				// pause carries the drop type that resolveCollisions reads when this enemy dies.
				s.pause = stageItems[ stageDataIndex ];
			
			} else {
			
				// negative types spawn formations of the matching positive type
				switch( stageActorTypes[ stageDataIndex ] ) {
					case TYPE_BOSS_PART_A_PAIR:
					case TYPE_BOSS_PART_C_PAIR:
					case TYPE_STAGE_ENEMY_F_PAIR:
						Sprite s = spawn( templates[ -stageActorTypes[ stageDataIndex ] ] );
						s.setPosition( screenWidth * fixedOne * stageX[ stageDataIndex ] / 100,
									   screenHeight * fixedOne * stageY[ stageDataIndex ] / 100 );
						s.posY -= s.halfHeight * fixedOne;
						
						s = spawn( templates[ -stageActorTypes[ stageDataIndex ] ] );
						// The second copy is mirrored across the centre, so x 20 gives one at 20%
						// and one at 80%.
						s.setPosition( screenWidth * fixedOne * ( 100 - stageX[ stageDataIndex ] ) / 100,
									   screenHeight * fixedOne * stageY[ stageDataIndex ] / 100 );
						s.posY -= s.halfHeight * fixedOne;
						
						break;
		
					case TYPE_STAGE_ENEMY_I_V:
					case TYPE_BOSS_PART_B_V:
						// A V of three sprites 30 px apart with the outer two 10 px higher; only
						// the centre one carries the drop.
						for( int i = -1; i <= 1; i++ ) {
							s = spawn( templates[ -stageActorTypes[ stageDataIndex ] ] );
							s.setPosition( screenWidth * fixedOne * stageX[ stageDataIndex ] / 100 + i * 30 * fixedOne,
										   screenHeight * fixedOne * stageY[ stageDataIndex ] / 100 - Math.abs( i ) * 10 * fixedOne );
							s.posY -= s.halfHeight * fixedOne;
							
							if( i == 0 )
								s.pause = stageItems[ stageDataIndex ];
						}
						
						break;
						
					case TYPE_ENEMY_CRUISER_LEFT_COLUMN:
					case TYPE_ENEMY_CRUISER_RIGHT_COLUMN:
					case TYPE_ENEMY_CRUISER_COLUMN:
						// A column of four sprites 30 px apart going upward, with ticks staggered
						// at 25, 20, 15 and 10 so that their tick-0 shots come at different
						// moments; the top one carries the drop.
						for( int i = 0; i < 4; i++ ) {
							s = spawn( templates[ -stageActorTypes[ stageDataIndex ] ] );
							s.setPosition( screenWidth * fixedOne * stageX[ stageDataIndex ] / 100, screenHeight * fixedOne * stageY[ stageDataIndex ] / 100 - i * 30 * fixedOne );
							s.posY -= s.halfHeight * fixedOne;
							s.tick = 25 - 5 * i;
						
							if( i == 3 )
								s.pause = stageItems[ stageDataIndex ];
						}
						break;
						
					case TYPE_BOSS_WING_LAYOUT_B:
						// A fixed layout whose X values are given directly in 16.16 fixed point
						// and whose Y values are at or above the top edge.
						spawnAt( templates[ TYPE_BOSS_WING_B ], 167772, -15 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_A ], 671088, -41 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_A ], 1426063, -1 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_C ], 2181038, -35 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_C ], 2684354, -13 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_B ], 3774873, 0 );
						spawnAt( templates[ TYPE_BOSS_WING_C ], 5117050, -31 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_A ], 6375342, -2 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_B ], 6794772, -32 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_A ], 7214202, -54 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_C ], 7885291, 0 );
						spawnAt( templates[ TYPE_BOSS_WING_C ], 8304721, -20 * fixedOne );
						
						break;
						
					case TYPE_BOSS_WING_LAYOUT_A:
						spawnAt( templates[ TYPE_BOSS_WING_A ], 83886, -5 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_B ], 503316, -20 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_C ], 1845493, -42 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_B ], 2013265, -1 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_B ], 2684354, -38 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_C ], 3439329, -3 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_B ], 5284823, -24 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_C ], 5872025, -2 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_B ], 6878658, -18 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_A ], 7465861, -54 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_WING_B ], 7969177, 0 );
						spawnAt( templates[ TYPE_BOSS_WING_C ], 8220835, -48 * fixedOne );
						
						break;
						
					case TYPE_BOSS_CORE_LAYOUT_B:
						spawnAt( templates[ TYPE_BOSS_CORE_B ], 167772, -15 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_B ], 671088, -41 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_A ], 1426063, -9 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_A ], 2181038, -25 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_B ], 2684354, -18 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_B ], 3774873, 0 );
						spawnAt( templates[ TYPE_BOSS_CORE_B ], 5117050, -34 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_A ], 6375342, -2 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_B ], 6794772, -41 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_B ], 7214202, -54 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_A ], 7885291, 0 );
						spawnAt( templates[ TYPE_BOSS_CORE_B ], 8304721, -28 * fixedOne );
						
						break;
						
					case TYPE_BOSS_CORE_LAYOUT_A:
						spawnAt( templates[ TYPE_BOSS_CORE_A ], 0, -55 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_B ], 335544, 0 );
						spawnAt( templates[ TYPE_BOSS_CORE_A ], 1677721, -49 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_B ], 2097152, -5 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_A ], 2516582, -18 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_A ], 3607101, -3 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_A ], 5536481, -34 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_B ], 5872025, -2 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_A ], 6878658, -8 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_A ], 7298088, -54 * fixedOne );
						spawnAt( templates[ TYPE_BOSS_CORE_A ], 7969177, 0 );
						spawnAt( templates[ TYPE_BOSS_CORE_B ], 8220835, -28 * fixedOne );
						
						break;
							
					case TYPE_BOSS_PART_D_GROUP:
						{
							// A diamond of four: the centre, one 20 px above, and two 14 px to
							// each side and 10 px lower; only the first carries the drop.
							s = spawn( templates[ TYPE_BOSS_PART_D ] );
							s.setPosition( screenWidth * fixedOne * stageX[ stageDataIndex ] / 100, screenHeight * fixedOne * stageY[ stageDataIndex ] / 100  );
							s.posY -= s.halfHeight * fixedOne;
							s.pause = stageItems[ stageDataIndex ];
							s = spawn( templates[ TYPE_BOSS_PART_D ] );
							s.setPosition( screenWidth * fixedOne * stageX[ stageDataIndex ] / 100, screenHeight * fixedOne * stageY[ stageDataIndex ] / 100 - 20 * fixedOne  );
							s.posY -= s.halfHeight * fixedOne;
							s = spawn( templates[ TYPE_BOSS_PART_D ] );
							s.setPosition( screenWidth * fixedOne * stageX[ stageDataIndex ] / 100 + 14 * fixedOne, screenHeight * fixedOne * stageY[ stageDataIndex ] / 100 + 10 * fixedOne );
							s.posY -= s.halfHeight * fixedOne;
							s = spawn( templates[ TYPE_BOSS_PART_D ] );
							s.setPosition( screenWidth * fixedOne * stageX[ stageDataIndex ] / 100 - 14 * fixedOne, screenHeight * fixedOne * stageY[ stageDataIndex ] / 100 + 10 * fixedOne );
							s.posY -= s.halfHeight * fixedOne;
						}
						break;
				}

			}
			
			stageDataIndex++;
		} while( stageDataIndex < stageActorCount );
	}
	

	/**
	 * The stage ends once the time limit has passed and no large enemy (kind 4) is left, so a
	 * surviving boss keeps the stage going past the limit.
	 */
	private final void checkStageClear() {
		if( gameState == STATE_PLAYING && frameCounter >= stageTimeLimit * difficultyFactor ) {
			boolean bossDefeated = true;
			
			for( int i = 0; i < actors.length; i++ ) {
				if( actors[ i ].kind == 4 ) {
					bossDefeated = false;
					break;
				}
			}
			
			if( bossDefeated ) {
				gameState = STATE_STAGE_CLEAR;
				playSound( SOUND_STAGE_CLEAR, false );
				
				for( int i = 0; i < actors.length; i++ ) {
					// Enemy fire vanishes and small enemies explode, each with a random pause from
					// 0 to -9.
					if( actors[ i ].kind == 5 ) actors[ i ].reset();
					if( actors[ i ].kind == 6 ) {
						actors[ i ].copyFrom( explosionTemplate );
						actors[ i ].pause = (byte)-randomInt( 10 );
					}
				}
			}
		}
	}


	/**
	 * Deletes and recreates the store so the new record gets id 1, which is the record
	 * loadHighScore reads.
	 */
	private final void saveHighScore() {
		RecordStore rs = null;
		
		try {
			RecordStore.deleteRecordStore("SolarSave");
		} catch( Exception exc ) {
		
		}
		
		try {
			rs = RecordStore.openRecordStore( "SolarSave", true);

			byte[] data;
			
			data = new byte[ 3 ];

			// Three base-100 digits, so 123456 is stored as 12, 34 and 56.
			data[ 0 ] = (byte) ( highScore / 10000 );

			data[ 1 ] = (byte) ( ( highScore % 10000 ) / 100 ); 

			data[ 2 ] = (byte) ( highScore % 100 );
			
			rs.addRecord( data, 0, 3);
			
			data = null;

		} catch( Exception exc ) {
	    } finally {
			try {
				// When opening failed, rs is null and the close throws; this catch absorbs that.
				rs.closeRecordStore();
			} catch( Exception e ) {}
			
			rs = null;
			System.gc();	
		}
	}
	

	/**
	 * Checks the store list first, so a store that does not exist is not created here, and returns
	 * whether it was found.
	 */
	private final boolean loadHighScore() throws Exception {
		String[] recordStores = RecordStore.listRecordStores();
		
		boolean storeExists = false;
		if( recordStores != null )
			for( byte i = 0; i < recordStores.length; ++i )
				if( recordStores[ i ].equals( "SolarSave" ) )
					storeExists = true;
				
		RecordStore rs = null;
		
		if( storeExists ) {
			try {
				rs = RecordStore.openRecordStore( "SolarSave", false);
				byte[] data = rs.getRecord( 1 );
				
				// Rebuilds the value from the three digits, so 12, 34, 56 gives 123456; it only
				// raises highScore and never lowers it.
				int newScore = data[ 0 ] * 10000 + data[ 1 ] * 100 + data[ 2 ];
				
				if( newScore > highScore ) highScore = newScore;
				
				data = null;
			
			} catch( Exception e ) {
				// A missing or unreadable record keeps the current highScore.
			} finally {
				try {
					rs.closeRecordStore();
				} catch( Exception e ) {}
				
				rs = null;
			}
			
		}
		
		return storeExists;
	}
	
}
