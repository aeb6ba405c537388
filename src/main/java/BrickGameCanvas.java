/*
 * Runs a brick-breaking game on a fixed 132×176 canvas. A thread in run() handles network results
 * queued in pendingTask, advances timers and physics through tickTimers while a play state is
 * active, counts trial seconds and calls repaint each frame. keyPressed routes keys by screenState
 * to the menu, dialog, in-game and tutorial handlers, and paint uses the same screenState to pick
 * what it draws into an off-screen image before copying it to the screen. Balls, shots and pickups
 * move between pool lists and active lists instead of being allocated during play. Options,
 * progress, trial counters and highscores are kept as string records in record stores, and
 * two-player games exchange Hashtables keyed by "EVENT".
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Zentrale GameCanvas fuer Brick Challenge.
 */
public final class BrickGameCanvas
	extends BaseCanvas
	implements NetworkListener, Runnable
{
	/**
	 * Off-screen image the size of the canvas, created on the first paint; every frame is drawn
	 * into it and then copied to the screen in one drawImage.
	 */
	private Image backBuffer;
	public Service session = ServiceLocator.get();
	/**
	 * Wrapper around bufferGraphics, rebuilt at the start of every paint and used by key handlers
	 * that draw directly, such as the pause-resume branch.
	 */
	public static GameGraphics screenGfx = null;
	/**
	 * Static, so the back buffer is created only once even though paint checks this flag every
	 * frame.
	 */
	private static boolean bufferReady = false;
	private static Graphics bufferGraphics = null;

	/**
	 * Selects both the key handler in keyPressed and the drawing branch in paint; the start value
	 * 31 is the intro sequence that paint plays before switching to 0.
	 */
	private byte screenState = 31;
	/**
	 * Written only by setScreenState, and also set directly in a few places; pauses, popups and
	 * dialogs return to it to resume what was showing before.
	 */
	private byte prevScreenState = 31;
	/**
	 * State shown for connection error 202; paint draws a two-button dialog for it and
	 * handleSoftKey treats it as dialogKind 101.
	 */
	private byte setupErrorState = 101;
	/**
	 * State shown for connection error 200; the dialog lets the player resume or abandon the
	 * session (dialogKind 102).
	 */
	private byte networkLossState = 102;

	/**
	 * Written by the network callbacks, read by the run loop, which dispatches to the matching
	 * handle method; each handler sets it back to 0.
	 */
	private byte pendingTask = 0;
	/**
	 * Result code that goes with pendingTask; -1 means nothing is waiting. Only one result is
	 * held, so a second callback before the loop runs replaces the first.
	 */
	public static int resultCode = -1;
	private String[] pageData = null;

	/**
	 * 0 when this device is the game master (it drives level changes), 1 when it joined someone
	 * else's game and waits for the host.
	 */
	public int remoteActive;
	/**
	 * 0 for single player and the tutorials, 1 for a networked two-player game; most branches in
	 * play, HUD and pickup logic test this value.
	 */
	public byte gameMode = 0;

	private boolean challenging = false;
	private boolean quickMatch = false;
	private boolean sessionBusy = false;
	public boolean newlyRegistered = false;
	/**
	 * While positive, handleLoginResult only decrements it and ignores the login result.
	 */
	public int loginResultsToSkip = 0;
	public boolean loginFromForm = false;
	private boolean quitRequested = false;

	private int musicOption = 0;
	private int autoLoginOptionValue = 0;
	private int vibraOption = 1;
	/**
	 * 2 for easy and 3 for hard; it multiplies the points per brick, sets the ball speed range in
	 * loadLevel and is stored as "easy"/"hard".
	 */
	private byte difficulty = 2;
	public boolean autoLogin = false;

	/**
	 * Multiplayer options: levelIndex picks a ten-level band (0..3), orderIndex 0 ordered or 1
	 * random levels, roundCount the number of rounds from 1 to 10.
	 */
	private int levelIndex = 0;
	private int orderIndex = 0;
	private int roundCount = 1;

	public GameClient networkSession = null;
	private boolean loggedIn = false;

	private String serverUrl = "cns://brick_challenge-none-ip-full";
	public String userName = "";
	public String userPassword = "";
	public String playerName = "computer";
	private int actorNr;

	/**
	 * frameStartMs and lastFrameMs bracket the work of one run-loop pass; their difference decides
	 * how long the thread sleeps.
	 */
	private long frameStartMs = 0L;
	private long lastFrameMs = 0L;
	private long sleepMs = 0L;
	/**
	 * Accumulates milliseconds between passes; each time it exceeds 1000 one second is handled and
	 * 1000 is subtracted, so the remainder carries over.
	 */
	private int elapsedMs = 0;
	/**
	 * Seconds shown by the status dialog (state 8): positive values count down an abort, 0 aborts,
	 * -1 returns to a menu, and -2 (set by showStatus) means a plain message without countdown.
	 */
	private int countdownSec = 0;

	private Hashtable eventData;
	private String[] playerList;
	/**
	 * Step of the online highscore fetch: 1 waits for the player count, 2 for the top list, 3 for
	 * the entries around the player; 0 when idle.
	 */
	private byte netStep = 0;
	private int totalPlayers = -1;
	private String[] gameList;
	private boolean loginFailed = false;
	private String[] subscriptionList;
	/**
	 * NetPoller.update runs on every loop pass while this is 0; a nonzero value counts up to 10
	 * and wraps back to 0.
	 */
	private byte animTick = 0;
	private boolean needsRefresh = false;

	/**
	 * Menu texts, filled from the language resources. Menus are told apart by identity:
	 * String[].equals is Object.equals, so currentMenu.equals(x) is true only for the very array
	 * x.
	 */
	private String[] mainMenuItems = new String[6];
	private String[] yesNoItems = new String[2];
	private String[] difficultyMenu = new String[4];
	private String[] difficultyMenuAlt = new String[3];
	private String[] tutorialMenu = new String[2];

	private boolean tutorialSp = false;
	private boolean tutorialMp = false;
	private boolean firstPickupTip = true;
	private boolean secondPickupTip = true;
	private boolean firstHitTip = true;
	private boolean tipShown = false;
	private int hitCounter = 0;
	private int tutorialStep = 0;
	private int blinkPhase = 0;
	private boolean pausedTutorial = false;

	private String[] optionItems = new String[3];
	private String[] multiItems = new String[4];
	private String[] multiOffItems = new String[2];
	private String[] multiOptionItems = new String[4];
	private String[] orderItems = new String[2];
	private String[] levelItems = new String[4];
	private String[] singleGameMenu = new String[2];
	private String[] multiGameMenu = new String[2];
	/**
	 * Menu shown by drawMenu and handled by handleKeyCommand; whichever array it points to decides
	 * the meaning of menuSelection.
	 */
	private String[] currentMenu = mainMenuItems;
	private String[] onOffItems = new String[2];
	private String[] easyHardItems = new String[2];

	/**
	 * Highlighted row in menus; in scrolling dialogs and text pages it is the first visible line
	 * instead, and in the invitation list the row within the current page.
	 */
	private int menuSelection = 0;
	/**
	 * Last labels drawn by drawSoftKeyLabel; the key guards in handleSoftKey and handleTutorialKey
	 * and the exit check in handleKeyCommand read them.
	 */
	private String leftSoftLabel = "";
	private String rightSoftLabel = "";

	private static String[] helpLines;
	private static String[] creditsLines;
	private static String[] tutorialLines;

	/**
	 * The page number last passed to a dialog drawing method; handleSoftKey switches on it to
	 * decide what a key does in that dialog.
	 */
	private int dialogKind = 0;
	private String messageText = "n/a";
	private String selectedGame;
	private int itemCount = 0;
	/**
	 * Screen state a scrolling dialog returns to after a key moves its selection, so paint redraws
	 * the list with the new position.
	 */
	private byte listKind = 0;
	private String[] pageLines;

	/**
	 * Colours are packed ints handed to GameGraphics; some carry values in the top byte.
	 */
	private int highlightColor = -870754214;
	private int accentColor = -863117342;
	private int textColor = 0;
	private int listTextColor = 16777215;
	private int selectedColor = 5592405;
	private int boxColor = -863132955;
	private int labelColor = 0;

	/**
	 * Anchor for text pages: 17 (TOP|HCENTER) centres lines, 20 (TOP|LEFT) starts them at x 11.
	 */
	private int pageAnchor;
	private int pageIndex = 0;
	/**
	 * pageCount and lastPageSize describe the invitation list split into pages of six games.
	 */
	private int pageCount;
	private int lastPageSize;

	/**
	 * Pixel height of one menu row; also the line step of boxed text and the unit of highlight
	 * boxes.
	 */
	private static final int menuItemHeight = 12;

	private String statusText = "";

	/**
	 * Local top ten as "name|score" strings, best first; highscoreName and highscoreScore split at
	 * the first '|'. These defaults are written to the store when none exists.
	 */
	public String[] highscoreEntries = {
		"empty|0",
		"empty|0",
		"empty|0",
		"empty|0",
		"empty|0",
		"empty|0",
		"empty|0",
		"empty|0",
		"empty|0",
		"empty|0"
	};

	/**
	 * When true, state 10 lists playerList from the server in rank, name, score triples; otherwise
	 * the local highscoreEntries.
	 */
	private boolean usingFetchedList = false;
	public Resources resources;
	private String errorMessage = "";

	/**
	 * Players for the three music tracks; a stale flag means loadMusicPlayers must create that
	 * player again, and starting a track marks it stale.
	 */
	private Player goodieMusic;
	private Player baddieMusic;
	private Player todMusic;
	private boolean goodieMusicStale = true;
	private boolean baddieMusicStale = true;
	private boolean todMusicStale = true;

	private int badgeX;
	private Image backgroundImage;
	private Image brickImage;
	private MIDlet midlet;

	/**
	 * Set by tickTimers when a tick throws; paint then draws only crashText.
	 */
	private String crashText = "";
	private boolean crashed = false;

	/**
	 * Highest level reached in single player, stored as "highestLevel"; selectedLevel is the level
	 * the continue entry starts from.
	 */
	private byte highestLevel = 0;
	private byte selectedLevel = 0;
	/**
	 * Remaining-brick count of the other player as last reported in a GT event (set to the own
	 * count when a level loads); it fills the upper energy bar.
	 */
	private int startingBricks;
	/**
	 * Power sent to the opponent with the next GT reply; -1 means none.
	 */
	private int pendingPowerType = -1;
	/**
	 * Number of rounds in the current match; advanceLevel ends the match when roundsPlayed reaches
	 * it.
	 */
	private byte roundSetting;
	public byte levelOrder;
	public byte levelMode = 0;
	private byte roundsPlayed = 0;
	private byte wonCount = 0;
	private byte lostCount = 0;
	private byte tieCount = 0;
	public byte powerupCount = 0;
	/**
	 * Lives at the start of a level, recomputed in loadLevel as currentLevel / 10 + 2.
	 */
	private byte lifeBase = 2;
	public byte lives = lifeBase;
	public int score = 0;
	/**
	 * lifeScoreStep is the score needed per extra life (1000 + 1000 × difficulty), nextLifeScore
	 * the next threshold.
	 */
	private int lifeScoreStep;
	private int nextLifeScore;

	/**
	 * True while a popup pauses play; tickPopup counts down popupTimer and resumes prevScreenState
	 * when it reaches 0.
	 */
	public boolean levelPaused = false;
	public int popupHeight;
	public int popupWidth;
	public Vector popupLines = new Vector();
	private boolean popupClosable = true;

	/**
	 * Number of 4-pixel steps done in the current level shift; tickTimers stops the shift after
	 * two.
	 */
	public byte shiftSteps = 0;
	/**
	 * Effect timers count down once per tick in tickTimers; -1 means inactive, and the pass
	 * through 0 runs the effect's end action.
	 */
	public int flashCountdown = -1;
	public byte bonusTimer = 0;
	public int bricksTimer = -1;
	public int popupTimer = -1;
	public int freezeTimer = -1;
	public int fastTimer = -1;
	public int slowTimer = -1;
	public int ghostTimer = -1;
	public int hitDelay = 0;
	public int reverseTimer = -1;
	public byte lastRoll = -1;

	/**
	 * Vertical pixels the ball moves per tick; ballStepMin is the lower bound used on hard.
	 */
	private byte ballStep;
	private byte ballStepMin;

	public Paddle paddle = null;
	public byte paddleSlide = 0;
	/**
	 * Horizontal offset of each ball on the paddle while the catch effect holds it, indexed by the
	 * ball's position in activeBalls.
	 */
	private int[] paddleOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public Level level = null;
	/**
	 * The 225 bytes read from a level file and handed to Level.
	 */
	private byte[] tileData;

	/**
	 * Static; reset by startLevel, placeBall and showMainMenu, so the cheat lasts only until the
	 * next ball is placed.
	 */
	private static boolean cheatUnlocked = false;
	private String cheatInput = "";
	private boolean gameOverDone = false;

	/**
	 * Pickups, shots and balls are pre-allocated in the pool lists by initPools; play moves
	 * objects between a pool and its active list.
	 */
	public ObjectList ballPickupPool;
	public ObjectList activePickups;
	public ObjectList shotPool;
	public ObjectList activeShots;
	public ObjectList ballPool;
	public ObjectList activeBalls;

	/**
	 * needsRedraw makes drawLevelArea repaint the whole play-field background; the other flags
	 * mark HUD parts that drawHud repaints once and then clears.
	 */
	private boolean needsRedraw = true;
	private boolean hudDirty = true;
	private boolean borderDirty = true;
	private boolean energyDirty = true;
	private boolean levelNameDirty = true;
	private boolean barDirty = true;
	private boolean scoreDirty = true;
	private boolean livesDirty = true;
	private boolean baddieHudDirty = true;
	private boolean clockDirty = true;
	private boolean pauseShown = true;

	/**
	 * Vertical scroll of the background image; scrollLimit is how much taller the image is than
	 * the 115-pixel play field.
	 */
	public int scrollOffset = 0;
	public static int scrollLimit;
	/**
	 * Zero-based level number; its level file is named currentLevel + 1 and currentLevel % 4
	 * chooses the colour scheme.
	 */
	public byte currentLevel = -1;

	public static Thread gameThread;
	public static boolean running = true;
	public boolean busy = false;

	private boolean levelFinishedShown = false;
	private boolean searchPending = false;
	private int languageIndex = 0;
	private String languageCode = "";
	public boolean slowDevice = false;
	/**
	 * Counts play frames painted; run resets it once per second.
	 */
	private int idleTicks = 0;
	/**
	 * drawMenu draws only when this is set; every key handled by handleKeyCommand sets it.
	 */
	private boolean menuDirty = true;
	/**
	 * Frame counter for the intro sequence of state 31.
	 */
	private int introTick = 0;
	public int arrowX = 0;
	public int arrowY = 0;
	public int bonusRolls = 0;
	private int tutorialHint = 0;

	/**
	 * Last soft-key labels and mode drawn; drawSoftKeys skips redrawing the bar when they are
	 * unchanged.
	 */
	private String lastRightLabel = "--";
	private String lastLeftLabel = "--";
	private int lastSoftMode = -1;

	/**
	 * Grey level used during the intro fade, lowered by 25 each frame from 255.
	 */
	private int fadeLevel = 255;
	/**
	 * Trial games left, stored as "DemoProps". Only 0 blocks play, so the -1 used when no trial
	 * limit is set keeps decreasing and never blocks.
	 */
	private int demoLeft = -2;

	public String[] subLines = null;

	/**
	 * Trial limits from the application properties; -1 means no limit. playedSeconds counts
	 * seconds of play against trialSeconds.
	 */
	public int trialGames;
	public int trialLevels;
	public int trialSeconds;
	public int playedSeconds = 0;
	public int cheatTimer = 0;
	/**
	 * 1 shows the connection notice (state 53) before going online; accepting it stores 0.
	 */
	private int connectionNotice = 1;

	public BrickGameCanvas(MIDlet midlet)
	{
		this.midlet = midlet;

		// A platform name ending in "65" sets slowDevice, which makes the run loop yield after
		// each repaint and sleep.
		String platform = System.getProperty("microedition.platform");

		if (platform.endsWith("65"))
		{
			slowDevice = true;
		}

		byte[] sid = {0, 0, 0, 90};
		serverUrl = "cns://brick_challenge-None-ip";
		networkSession = new GameClient(midlet, serverUrl, sid, "Brickuser", "Battle", this);

		eventData = new Hashtable();

		loadMusicPlayers();

		languageCode = BrickoMIDlet.defaultLanguage;

		String[] lines;

		// A stored language choice overrides the default; readRecordStore returns null when the
		// store does not exist.
		if ((lines = readRecordStore("Lang", 1)) != null && lines[0] != null)
		{
			languageCode = lines[0];
		}

		resources = Resources.getInstance();
		resources.loadLanguage(languageCode);

		resources.preload("hud_player_stat_full");
		resources.preload("hud_player_stat_empty");
		resources.preload("hud_lives");
		resources.preload("bdlogo");
		resources.preload("siemenslogo");
		resources.preload("hud_border_right");
		resources.preload("hud_border_left");
		resources.preload("hud_baddies_active");
		resources.preload("balls");
		resources.preload("wall");
		resources.preload("shot");
		resources.preload("bats");
		resources.preload("hud_top");
		resources.preload("pickups");
		resources.preload("bricks_blue");
		resources.preload("bricks_red");
		resources.preload("bricks_green");
		resources.preload("bricks_violet");
		resources.preload("bg_green_01");
		resources.preload("bg_red_01");
		resources.preload("bg_violet_01");
		resources.preload("bg_blue_01");
		resources.preload("title");
		resources.preload("hud_top");
		resources.preload("hud_player_stat_full");
		resources.preload("hud_player_stat_empty");
		resources.preload("hud_lives");
		resources.preload("bdlogo");
		resources.preload("eglogo");
		resources.preload("check");
		resources.preload("change");
		resources.preload("softkeyimg");
		resources.preload("arrow");
		resources.preload("hud_baddies_inactive");
		resources.preload("hud_baddies_active");

		languageIndex = 0;

		String[] langCodes = resources.languages;

		// Finds the position of the active language in the resource list; if it is not listed, the
		// index ends equal to the list length.
		for (int i = 0; i < langCodes.length && !langCodes[i].equals(languageCode); i++)
		{
			languageIndex++;
		}

		loadMenuStrings();

		// Help and credits are wrapped to 115 pixels once; the credits also become the initial
		// pageLines.
		helpLines = wrapText(resources.getText("HLP"), textFont, 115);
		creditsLines = pageLines = wrapText(resources.getText("CRD"), textFont, 115);

		currentLevel = -1;

		// The paddle and object pools must exist before any level is loaded or drawn.
		initPools();

		// Continue starts at the highest stored level by default.
		if ((lines = readRecordStore("highestLevel", 1)) != null && lines[0] != null)
		{
			highestLevel = Byte.parseByte(lines[0]);
			selectedLevel = highestLevel;
		}

		if ((lines = readRecordStore("userName", 1)) != null && lines[0] != null)
		{
			userName = lines[0];
		}

		if ((lines = readRecordStore("userPass", 1)) != null && lines[0] != null)
		{
			userPassword = lines[0];
		}

		// Four records in the order music, auto login, vibration, connection notice;
		// saveMainOptions writes them in the same order.
		if ((lines = readRecordStore("MainOptions", 4)) != null)
		{
			if (lines[0] != null)
			{
				musicOption = Integer.parseInt(lines[0]);
			}

			if (lines[1] != null)
			{
				autoLoginOptionValue = Integer.parseInt(lines[1]);
			}

			if (lines[2] != null)
			{
				vibraOption = Integer.parseInt(lines[2]);
			}

			if (lines[3] != null)
			{
				connectionNotice = Integer.parseInt(lines[3]);
			}

			if (autoLoginOptionValue == 1)
			{
				autoLogin = true;
			}
		}

		// Any stored value other than "easy" or "hard" keeps the default difficulty 2.
		if ((lines = readRecordStore("Difficulty", 1)) != null && lines[0] != null)
		{
			if (lines[0].equals("easy"))
			{
				difficulty = 2;
			}
			else if (lines[0].equals("hard"))
			{
				difficulty = 3;
			}
		}

		// Missing trial properties leave the matching limit at -1.
		String demoGames = midlet.getAppProperty("TrialGamesSP");
		String demoLevels = midlet.getAppProperty("TrialLevelsSP");
		String demoTime = midlet.getAppProperty("TrialTimeSP");

		trialGames = -1;

		if (demoGames != null)
		{
			trialGames = Integer.parseInt(demoGames);
		}

		trialLevels = -1;

		if (demoLevels != null)
		{
			trialLevels = Integer.parseInt(demoLevels);
		}

		trialSeconds = -1;

		if (demoTime != null)
		{
			trialSeconds = Integer.parseInt(demoTime);
		}

		// On first start the trial game count is taken from the property and stored; later starts
		// continue from the stored count.
		if ((lines = readRecordStore("DemoProps", 1)) != null && lines[0] != null)
		{
			demoLeft = Integer.parseInt(lines[0]);
		}
		else
		{
			demoLeft = trialGames;
			saveDemoProps();
		}

		// Both timestamps start now, so the first loop pass does not see a large elapsed time.
		frameStartMs = System.currentTimeMillis();
		lastFrameMs = System.currentTimeMillis();

		// The game thread loops in run() until stopGame clears running.
		gameThread = new Thread(this);
		gameThread.start();

		menuDirty = true;
	}

	/**
	 * Stores the remaining trial games as a single record.
	 */
	private final void saveDemoProps()
	{
		String[] demoProps = {String.valueOf(demoLeft)};
		writeRecordStore("DemoProps", demoProps);
	}

	/**
	 * Writes the four main options in the order the constructor reads them back.
	 */
	private final void saveMainOptions()
	{
		String[] mainOptions = {String.valueOf(musicOption), String.valueOf(autoLoginOptionValue), String.valueOf(vibraOption), String.valueOf(connectionNotice)};
		writeRecordStore("MainOptions", mainOptions);
	}

	/**
	 * Clearing running ends the run loop and makes paint return at once; any network game is left
	 * before the level and pools are released.
	 */
	public final void stopGame()
	{
		running = false;

		setScreenState((byte) 25);

		if (networkSession != null && networkSession.game != null)
		{
			flushNetwork();
		}

		releaseResources();
	}

	/**
	 * Replaces the whole store: the old store is deleted (an error because it does not exist is
	 * ignored), and each line becomes one record, so line i lands in record i + 1 of the fresh
	 * store. All errors are swallowed.
	 */
	public final void writeRecordStore(String name, String[] lines)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e) {}

		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(name, true);

			for (int i = 1; i <= lines.length; i++)
			{
				recordStore.addRecord(lines[i - 1].getBytes(), 0, lines[i - 1].getBytes().length);
			}

			recordStore.closeRecordStore();
		}
		catch (Exception e) {}
	}

	/**
	 * Reads records 1..lines into a string array. Returns null if the store cannot be opened; if a
	 * later record is missing, the exception is caught after the array exists, so the caller gets
	 * null entries, which is why callers test each element.
	 */
	public final String[] readRecordStore(String name, int lines)
	{
		String[] result = null;

		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(name, false);
			result = new String[lines];

			for (int i = 0; i < lines; i++)
			{
				result[i] = new String(recordStore.getRecord(i + 1));
			}

			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println("Hinweis: Fehler beim Laden aus dem Recordstore!");
		}

		return result;
	}

	/**
	 * Must run after loadLanguage, because every entry is a looked-up text; the difficulty menus
	 * are filled separately in loadDifficultyMenu.
	 */
	private final void loadMenuStrings()
	{
		mainMenuItems[0] = resources.getText("MAIN1");
		mainMenuItems[1] = resources.getText("MAIN2");
		mainMenuItems[2] = resources.getText("MAIN3");
		mainMenuItems[3] = resources.getText("MAIN4");
		mainMenuItems[4] = resources.getText("MENUTUT1");
		mainMenuItems[5] = resources.getText("MAIN5");

		multiOptionItems[0] = resources.getText("MULTI_OPT1");
		multiOptionItems[1] = resources.getText("MULTI_OPT2");
		multiOptionItems[2] = resources.getText("MULTI_OPT3");
		multiOptionItems[3] = resources.getText("MULTI_OPT4");

		orderItems[0] = resources.getText("ORDER_ORDERED");
		orderItems[1] = resources.getText("ORDER_RANDOM");

		levelItems[0] = resources.getText("LVL1");
		levelItems[1] = resources.getText("LVL2");
		levelItems[2] = resources.getText("LVL3");
		levelItems[3] = resources.getText("LVL4");

		optionItems[0] = resources.getText("OPT1");
		optionItems[1] = resources.getText("AUTOLOGIN");
		optionItems[2] = resources.getText("VIBRA");
		yesNoItems[0] = resources.getText("YES");
		yesNoItems[1] = resources.getText("NO");
		onOffItems[0] = resources.getText("OFF");
		onOffItems[1] = resources.getText("ON");
		easyHardItems[0] = resources.getText("EASY");
		easyHardItems[1] = resources.getText("HARD");
		multiItems[0] = resources.getText("MULTI1");
		multiItems[1] = resources.getText("MULTI2");
		multiItems[2] = resources.getText("MULTI3");
		multiItems[3] = resources.getText("MULTI4");

		multiOffItems[0] = resources.getText("MULTIOFF1");
		multiOffItems[1] = resources.getText("MULTI4");

		singleGameMenu[0] = resources.getText("iGM_SP1");
		singleGameMenu[1] = resources.getText("iGM_SP2");
		multiGameMenu[0] = resources.getText("iGM_MP1");
		multiGameMenu[1] = resources.getText("iGM_MP2");
		tutorialMenu[0] = resources.getText("MENUTUT2");
		tutorialMenu[1] = resources.getText("MENUTUT3");
	}

	/**
	 * Menus (0, 18, 19), dialogs (3, 20, 22, 50..53), play states (23, 24, 26..29) and the
	 * tutorial (30) each have their own handler; keys in any other state, such as the status
	 * screen 8 or the intro, are ignored.
	 */
	public final void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);

		switch (screenState)
		{
			case 0:
			case 18:
			case 19:
				handleKeyCommand(action, keyCode);
				return;

			case 3:
			case 20:
			case 22:
			case 50:
			case 51:
			case 52:
			case 53:
				handleSoftKey(action, keyCode);
				return;

			case 23:
			case 24:
			case 26:
			case 27:
			case 28:
			case 29:
				handleGameKey(action, keyCode);
				return;

			case 30:
				handleTutorialKey(action, keyCode);
				return;

			default:
				return;
		}
	}

	/**
	 * Releasing a left or right key stops the paddle; tickTimers only moves it while dx is
	 * nonzero.
	 */
	public final void keyReleased(int keyCode)
	{
		int action;

		if ((action = getGameAction(keyCode)) != Canvas.LEFT && keyCode != Canvas.KEY_NUM4)
		{
			if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
			{
				paddle.dx = 0;
				paddle.speed = 0;
			}

			return;
		}

		paddle.dx = 0;
		paddle.speed = 0;
	}

	/**
	 * Selected text uses selectedColor when highlight is set and textColor otherwise; both draw
	 * over accentColor.
	 */
	private final void drawTextLine(GameGraphics g, String text, int x, int y, int anchor, boolean box, int color, boolean selected, boolean highlight)
	{
		if (!highlight)
		{
			drawTextBlock(g, text, x, y, anchor, box, color, selected, accentColor, textColor);
			return;
		}

		drawTextBlock(g, text, x, y, anchor, box, color, selected, accentColor, selectedColor);
	}

	/**
	 * Without box, one line is drawn 2 pixels above y, with a full-width highlight bar behind it
	 * when selected. With box, the text is wrapped to 100 pixels and drawn one menu row per line.
	 */
	private final void drawTextBlock(GameGraphics g, String text, int x, int y, int anchor, boolean box, int color, boolean selected, int textBg, int selectedTextColor)
	{
		g.setColor(color);
		g.setFont(dialogFont);

		if (!box)
		{
			if (selected)
			{
				drawHighlightBox(g, -1, 6, y, textBg, 120);
				g.setColor(selectedTextColor);
			}

			g.drawString(text, x, y - 2, anchor);
			return;
		}

		int y2 = y;

		if (text != null)
		{
			String[] lines = wrapText(text, dialogFont, 100);

			for (int i = 0; i < lines.length; i++)
			{
				g.drawString(lines[i], x, y2, anchor);
				y2 += menuItemHeight;
			}
		}
	}

	/**
	 * Draws a scroll bar at x 124 for a list of itemCount entries whose track is `height` rows
	 * tall. The step per entry is kept ×1000 to avoid truncation: height 5 gives a 57-pixel track;
	 * with 20 entries the thumb would be 2 pixels and is raised to 6, the step is (57 − 6) × 1000
	 * / 20 = 2550, so selection 10 puts the thumb 25 pixels down. itemCount must be positive.
	 */
	private final void drawProgressBar(int height)
	{
		int trackLength = height * menuItemHeight - 3;
		int thumbLength;

		if ((thumbLength = trackLength / itemCount) < 6)
		{
			thumbLength = 6;
		}

		int itemStep = (trackLength - thumbLength) * 1000 / itemCount;
		int thumbOffset = itemStep * menuSelection / 1000;

		screenGfx.setColor(0);
		screenGfx.fillRect(125, 90, 5, trackLength);
		screenGfx.setColor(16777215);
		screenGfx.drawRect(124, 90, 5, trackLength);
		screenGfx.setColor(accentColor);
		screenGfx.fillRect(125, 91 + thumbOffset, 4, thumbLength);
	}

	public final void paint(Graphics g)
	{
		// Removes any translation left on the screen Graphics so the buffer is copied to 0,0.
		if (g.getTranslateX() != 0 || g.getTranslateY() != 0)
		{
			g.translate(-g.getTranslateX(), -g.getTranslateY());
		}

		if (!running)
		{
			return;
		}

		// bufferGraphics is still null before the first paint, so the wrapper is built again once
		// the buffer exists.
		screenGfx = Sprite.wrapGraphics(bufferGraphics);

		if (!bufferReady)
		{
			backBuffer = Image.createImage(getWidth(), getHeight());
			bufferGraphics = backBuffer.getGraphics();

			screenGfx = Sprite.wrapGraphics(bufferGraphics);
			bufferReady = true;
		}

		// The buffer's clip is saved here and restored after the copy, because the drawing code
		// below changes it freely.
		int clipX = screenGfx.getClipX();
		int clipY = screenGfx.getClipY();
		int clipWidth = screenGfx.getClipWidth();
		int clipHeight = screenGfx.getClipHeight();
		int rowY;

		if (crashed)
		{
			screenGfx.setColor(16777215);
			screenGfx.drawString(crashText, 10, 10, 20);
		}
		else
		{
			// State 26 is single-player game over: the frozen play field with the game-over popup.
			if (screenState == 26)
			{
				drawLevelArea(screenGfx);
				drawScene(screenGfx);
				drawPopup(screenGfx);
				drawSoftKeys(screenGfx, null, null, 1);
			}
			else if (screenState == 24 || screenState == 23 || screenState == 28 || screenState == 27)
			{
				// The PAUSE label is drawn once when the ball rests on the paddle; clearing
				// pauseShown stops it being redrawn every frame, and state 27 sets it again.
				if ((screenState == 23 && pauseShown) || pausedTutorial)
				{
					drawSoftKeys(screenGfx, null, resources.getText("PAUSE"), 0);

					pauseShown = false;
				}

				if (screenState != 25)
				{
					drawLevelArea(screenGfx);
					drawScene(screenGfx);
				}

				drawHud(screenGfx);

				// State 27 is a popup over the running field; the popup itself is drawn only while
				// levelPaused is set.
				if (screenState == 27)
				{
					if (levelPaused)
					{
						drawPopup(screenGfx);
					}

					drawSoftKeys(screenGfx, null, resources.getText("SOFT1"), 0);

					pauseShown = true;
				}

				idleTicks += 1;
			}
			else if (screenState == 30)
			{
				drawLevelArea(screenGfx);
				drawScene(screenGfx);
				drawSoftKeys(screenGfx, null, resources.getText("GOON"), 0);
				drawHud(screenGfx);
				drawTutorialOverlay(screenGfx);
			}
			else if (screenState == 29)
			{
				// State 29 repaints the background every frame under the all-levels-beaten popup.
				needsRedraw = true;
				drawLevelArea(screenGfx);
				drawPopup(screenGfx);
				drawHud(screenGfx);
			}
			else if (screenState == 31)
			{
				// Intro timeline in frames: 1..39 first logo on white; 40..49 fade, the grey
				// falling by 25 per frame from 255 to 30; 50 black; 51..73 the second logo
				// revealed in eight clipped tiles of three frames each; 74..123 the full second
				// logo; 124 black; 125..173 the third logo. After frame 174 the main menu (state
				// 0) takes over.
				introTick += 1;

				screenGfx.setClip(0, 0, 132, 176);

				if (introTick <= 1)
				{
					screenGfx.setColor(16777215);
					screenGfx.fillRect(0, 0, 132, 176);
				}

				if (introTick < 40)
				{
					screenGfx.setColor(16777215);
					screenGfx.fillRect(0, 0, 132, 176);
					screenGfx.drawImage(resources.getImage("siemenslogo"), getWidth() / 2, 70, 17);
				}
				else if (introTick >= 40 && introTick < 50)
				{
					screenGfx.setColorRgb(fadeLevel, fadeLevel, fadeLevel);

					fadeLevel -= 25;

					screenGfx.fillRect(0, 0, getWidth(), getHeight());
				}
				else if (introTick == 50)
				{
					screenGfx.setColor(0);
					screenGfx.fillRect(0, 0, getWidth(), getHeight());
				}
				else if (introTick > 50 && introTick < 53)
				{
					screenGfx.setClip(19, 74, 8, 7);
					screenGfx.drawImage(resources.getImage("bdlogo"), getWidth() / 2, 70, 17);
				}
				else if (introTick >= 53 && introTick < 56)
				{
					screenGfx.setClip(27, 74, 8, 7);
					screenGfx.drawImage(resources.getImage("bdlogo"), getWidth() / 2, 70, 17);
				}
				else if (introTick >= 56 && introTick < 59)
				{
					screenGfx.setClip(12, 81, 7, 8);
					screenGfx.drawImage(resources.getImage("bdlogo"), getWidth() / 2, 70, 17);
				}
				else if (introTick >= 59 && introTick < 62)
				{
					screenGfx.setClip(19, 81, 8, 8);
					screenGfx.drawImage(resources.getImage("bdlogo"), getWidth() / 2, 70, 17);
				}
				else if (introTick >= 62 && introTick < 65)
				{
					screenGfx.setClip(27, 81, 8, 8);
					screenGfx.drawImage(resources.getImage("bdlogo"), getWidth() / 2, 70, 17);
				}
				else if (introTick >= 65 && introTick < 68)
				{
					screenGfx.setClip(12, 89, 7, 7);
					screenGfx.drawImage(resources.getImage("bdlogo"), getWidth() / 2, 70, 17);
				}
				else if (introTick >= 68 && introTick < 71)
				{
					screenGfx.setClip(19, 89, 8, 7);
					screenGfx.drawImage(resources.getImage("bdlogo"), getWidth() / 2, 70, 17);
				}
				else if (introTick >= 71 && introTick < 74)
				{
					screenGfx.setClip(27, 89, 8, 7);
					screenGfx.drawImage(resources.getImage("bdlogo"), getWidth() / 2, 70, 17);
				}
				else if (introTick >= 74 && introTick < 124)
				{
					screenGfx.setClip(0, 0, getWidth(), getHeight());
					screenGfx.drawImage(resources.getImage("bdlogo"), getWidth() / 2, 70, 17);
				}
				else if (introTick == 124)
				{
					screenGfx.setColor(0);
					screenGfx.fillRect(0, 0, getWidth(), getHeight());
				}
				else if (introTick > 124 && introTick < 174)
				{
					screenGfx.setClip(0, 0, getWidth(), getHeight());
					screenGfx.drawImage(resources.getImage("eglogo"), getWidth() / 2, 30, 17);
				}

				if (introTick > 174)
				{
					screenState = 0;

					introTick = 0;
				}
			}
			else if (screenState != 0 && screenState != 19)
			{
				if (screenState == 18)
				{
					// Under the pause menu the play field is redrawn only when the menu itself is
					// about to be redrawn.
					if (menuDirty)
					{
						drawLevelArea(screenGfx);
						drawScene(screenGfx);
						drawHud(screenGfx);
					}

					drawMenu(screenGfx, true);
				}
				else if (screenState == 2)
				{
					drawStateDialog(screenGfx, resources.getText("WRONGPASS"), 2, resources.getText("RETRY"), resources.getText("SOFT2"), 0, 16777215, 0);
				}
				else if (screenState == 8)
				{
					// With countdownSec set, for example 60 by handleJoinResult, the message
					// counts down once per second; at 0 the game is left once (gameOverDone) and
					// at -1 a menu is shown. The value -2 from showStatus falls through to the
					// plain message.
					if (countdownSec > 0)
					{
						drawPagedDialog(screenGfx, messageText + " " + resources.getText("AbortingIn") + countdownSec + " " + resources.getText("Seconds"), 0, null, null, 4, 16777215, 0, (byte) 8);
					}
					else if (countdownSec <= 0 && countdownSec > -1)
					{
						drawStateDialog(screenGfx, resources.getText("AbortTryAgain"), 0, null, null, 4, 16777215, 0);

						if (!gameOverDone)
						{
							flushNetwork();
							gameOverDone = true;
						}
					}
					else if (countdownSec == -1)
					{
						if (loggedIn)
						{
							showMultiMenu();
						}
						else
						{
							showMainMenu();
						}
					}
					else
					{
						drawPagedDialog(screenGfx, messageText, 0, null, null, 4, 16777215, 0, (byte) 8);
					}
				}
				else if (screenState == 16)
				{
					// Text page (help or credits): five lines from menuSelection are drawn, and
					// itemCount is set so the keys can scroll through all lines. drawDialog
					// switches the state to 3, and listKind 16 brings the page back when a key
					// scrolls it.
					itemCount = pageLines.length;
					listKind = 16;

					drawDialog(screenGfx, messageText, 1, null, resources.getText("SOFT2"), 12, 14518357, 6);

					if (pageLines != null)
					{
						rowY = 90;

						for (int i = menuSelection; i < menuSelection + 5; i++)
						{
							if (i < pageLines.length)
							{
								if (pageAnchor == 17)
								{
									drawTextLine(screenGfx, pageLines[i], 66, rowY, pageAnchor, false, 16777215, false, false);
								}
								else if (pageAnchor == 20)
								{
									drawTextLine(screenGfx, pageLines[i], 11, rowY, pageAnchor, false, 16777215, false, false);
								}

								rowY += lineHeight;
							}
						}
					}

					drawProgressBar(5);
					drawSoftKeys(screenGfx, resources.getText("SOFT2"), null, 0);
				}
				else if (screenState == 4)
				{
					drawPagedDialog(screenGfx, resources.getText("LOGGEDIN"), 1, null, resources.getText("GOON"), 1, 16777215, 1, (byte) 4);
				}
				else if (screenState == 20)
				{
					// The host (remoteActive 0) gets a continue key that leads to advanceLevel
					// through dialogKind 13; the guest only gets cancel (dialogKind 16).
					if (remoteActive == 0)
					{
						drawStateDialog(screenGfx, messageText, 1, resources.getText("GOON"), null, 13, 16777215, 0);
					}
					else
					{
						drawStateDialog(screenGfx, messageText, 1, null, resources.getText("CANCEL"), 16, 16777215, 0);
					}
				}
				else if (screenState == 22)
				{
					drawStateDialog(screenGfx, messageText, 2, resources.getText("GOON"), "Highscores", 15, 16777215, 0);
				}
				else if (screenState == 15)
				{
					drawStateDialog(screenGfx, resources.getText("NEWMSG"), 1, resources.getText("GOON"), null, 10, 16777215, 0);
				}
				else if (screenState == 21)
				{
					drawStateDialog(screenGfx, resources.getText("ALREG"), 1, resources.getText("GOON"), null, 14, 16777215, 0);
				}
				else if (screenState == 9)
				{
					drawStateDialog(screenGfx, resources.getText("REGSUC"), 1, resources.getText("GOON"), null, 5, 16777215, 0);
				}
				else if (screenState == 11)
				{
					drawStateDialog(screenGfx, resources.getText("NOTFOUND"), 1, null, resources.getText("SOFT2"), 5, 16777215, 0);
				}
				else if (screenState == 33)
				{
					drawStateDialog(screenGfx, resources.getText("NOTAV"), 1, null, resources.getText("SOFT2"), 5, 16777215, 0);
				}
				else if (screenState == 3)
				{
					if (dialogKind == 2)
					{
						drawStateDialog(screenGfx, resources.getText("WAITING"), 1, null, resources.getText("SOFT2"), 2, 16777215, 0);

						screenGfx.setColor(16777215);
					}
					else if (dialogKind == 16)
					{
						drawStateDialog(screenGfx, messageText, 1, null, resources.getText("SOFT2"), 16, 16777215, 0);
						screenGfx.setColor(16777215);
					}
				}
				else if (screenState == 5)
				{
					drawStateDialog(screenGfx, resources.getText("WAITING"), 1, null, resources.getText("SOFT2"), 2, 16777215, 0);
				}
				else if (screenState == 50)
				{
					String extra;

					if (trialGames == 1)
					{
						extra = " " + resources.getText("DEMOGAME");
					}
					else
					{
						extra = " " + resources.getText("DEMOGAMES");
					}

					drawPagedDialog(screenGfx, resources.getText("DEMOLIMIT") + trialGames + extra + " " + resources.getText("DEMO"), 2, resources.getText("SOFT2"), resources.getText("BUYKEY"), 99, 16777215, 0, (byte) 50);
				}
				else if (screenState == 51)
				{
					String extra;

					if (trialLevels == 1)
					{
						extra = " " + resources.getText("DEMOLEVEL");
					}
					else
					{
						extra = " " + resources.getText("DEMOLEVELS");
					}

					drawPagedDialog(screenGfx, resources.getText("DEMOLIMIT") + trialLevels + extra + " " + resources.getText("DEMO"), 2, resources.getText("SOFT2"), resources.getText("BUYKEY"), 99, 16777215, 0, (byte) 51);
				}
				else if (screenState == 52)
				{
					String extra;

					if (trialSeconds == 1)
					{
						extra = " " + resources.getText("DEMOSEC");
					}
					else
					{
						extra = " " + resources.getText("DEMOSECS");
					}

					drawPagedDialog(screenGfx, resources.getText("DEMOLIMIT") + trialSeconds + extra + " " + resources.getText("DEMO"), 2, resources.getText("SOFT2"), resources.getText("BUYKEY"), 99, 16777215, 0, (byte) 52);
				}
				else if (screenState == 53)
				{
					drawPagedDialog(screenGfx, resources.getText("MULTIIN2"), 2, resources.getText("SOFT2"), resources.getText("GOON"), 98, 16777215, 0, (byte) 53);
				}
				else if (screenState == 6)
				{
					if (!errorMessage.equals(""))
					{
						drawStateDialog(screenGfx, errorMessage, 1, null, resources.getText("SOFT2"), 3, 16777215, 0);
					}
					else
					{
						drawStateDialog(screenGfx, resources.getText("ERROR"), 1, null, resources.getText("SOFT2"), 3, 16777215, 0);
					}
				}
				else if (screenState == 10)
				{
					// The server list holds three strings per row, so its row count is length / 3.
					if (usingFetchedList)
					{
						itemCount = playerList.length / 3;
					}
					else
					{
						itemCount = highscoreEntries.length;
					}

					listKind = 10;

					drawDialog(screenGfx, resources.getText("MULTI4"), 1, resources.getText("SOFT2"), null, 6, 16777215, 6);

					// Five rows from menuSelection; server rows show rank, a name cut to six
					// characters and the score right-aligned at x 117 (anchor 24, TOP|RIGHT).
					if (playerList != null && usingFetchedList || !usingFetchedList)
					{
						rowY = 90;

						for (int i = menuSelection; i < menuSelection + 5; i++)
						{
							if ((usingFetchedList && i < playerList.length / 3) ||
									(i < highscoreEntries.length && !usingFetchedList))
							{
								if (usingFetchedList)
								{
									drawTextLine(screenGfx, playerList[i * 3], 5, rowY, 20, false, 16777215, false, false);

									String name = playerList[i * 3 + 1];

									if (name.length() > 6)
									{
										name = name.substring(0, 6);
									}

									drawTextLine(screenGfx, name, 30, rowY, 20, false, 16777215, false, false);
									drawTextLine(screenGfx, playerList[i * 3 + 2], 117, rowY, 24, false, 16777215, false, false);
								}
								else
								{
									drawTextLine(screenGfx, String.valueOf(i + 1), 15, rowY, 20, false, 16777215, false, false);
									drawTextLine(screenGfx, highscoreName(i), 30, rowY, 20, false, 16777215, false, false);
									drawTextLine(screenGfx, String.valueOf(highscoreScore(i)), 117, rowY, 24, false, 16777215, false, false);
								}

								rowY += lineHeight;
							}
						}
					}

					drawProgressBar(5);

					drawSoftKeys(screenGfx, resources.getText("SOFT2"), null, 0);
				}
				else if (screenState == 13)
				{
					drawStateDialog(screenGfx, resources.getText("RESIGN2"), 1, resources.getText("iGM_SP1"), null, 103, 16777215, 0);
				}
				else if (screenState == setupErrorState)
				{
					drawStateDialog(screenGfx, resources.getText("SetupError"), 2, resources.getText("iGM_SP1"), resources.getText("MULTI5"), 101, 16777215, 0);
				}
				else if (screenState == networkLossState)
				{
					drawStateDialog(screenGfx, resources.getText("NetworkLoss"), 2, resources.getText("Resume"), resources.getText("CANCEL"), 102, 16777215, 0);
				}
				else if (screenState == 12)
				{
					// Invitations use four strings per game and six games per page. With 8 games:
					// pageCount = 8 / 6 + 1 = 2, the second page holds 8 % 6 = 2 games and is
					// labelled "7-8".
					pageCount = (gameList.length / 4) / 6 + 1;
					itemCount = 6;

					if (pageIndex + 1 == pageCount)
					{
						itemCount = (gameList.length / 4) % 6;
					}

					listKind = 12;

					int pageStart = pageIndex * 6 + 1;
					int pageEnd = pageStart + itemCount - 1;

					if (gameList != null && (gameList == null || gameList.length / 4 != 0))
					{
						drawStateDialog(screenGfx, resources.getText("MULTI2") + " (" + pageStart + "-" + pageEnd + ")", 2, resources.getText("REFRESH"), resources.getText("SOFT2"), 7, 16777215, 6);
					}
					else
					{
						drawStateDialog(screenGfx, resources.getText("MULTI2") + " (0)", 2, resources.getText("REFRESH"), resources.getText("MainMenue"), 7, 16777215, 0);
					}

					// the rows of this page, not the title's lines
					itemCount = pageEnd - pageStart + 1;

					if (gameList != null && gameList.length / 4 > 0)
					{
						int endIndex = Math.min(gameList.length / 4, (pageIndex + 1) * 6);

						// Draws the games of the current page and records the id (first of the
						// four strings) of the highlighted row as selectedGame, which the fire key
						// passes to joinGame.
						for (int i = pageIndex * 6; i < endIndex; i++)
						{
							screenGfx.setFont(Font.getFont(0, 0, 8));

							drawTextLine(screenGfx, gameList[i * 4 + 1], 5, 93 + lineHeight * (i - pageIndex * 6), 20, false, listTextColor, menuSelection == i - pageIndex * 6, false);

							if (menuSelection == i - pageIndex * 6)
							{
								selectedGame = gameList[i * 4];
							}
						}
					}
					else
					{
						drawTextLine(screenGfx, resources.getText("NOINV"), 66, 90, 17, true, 16777215, false, false);
					}
				}
				else if (screenState == 17)
				{
					// Subscriptions come in triples; each row shows the third field, and renewal
					// sends the first two (handleSoftKey, dialogKind 11).
					itemCount = subscriptionList.length / 3;
					listKind = 17;

					drawDialog(screenGfx, resources.getText("SUBSEX"), 2, resources.getText("SOFT1"), resources.getText("SOFT2"), 11, 16777215, countLines(resources.getText("SUBSEX")) + subscriptionList.length / 3);

					if (subscriptionList != null && subscriptionList.length / 3 > 0)
					{
						for (int i = 0; i < subscriptionList.length / 3; i++)
						{
							int y2s = 78 + countLines(resources.getText("SUBSEX")) * lineHeight + lineHeight * i;
							drawTextLine(screenGfx, subscriptionList[i * 3 + 2], 5, y2s, 20, false, 16777215, menuSelection == i, false);
						}
					}
					else
					{
						drawTextLine(screenGfx, resources.getText("NOPACK"), 66, 70, 17, false, 16777215, false, false);
					}
				}
			}
			else
			{
				// States 0 and 19 show the current menu.
				itemCount = currentMenu.length;

				drawMenu(screenGfx, false);
			}
		}

		// The whole buffer is copied to the screen; the buffer's own clip is then restored.
		g.setClip(0, 0, 132, 176);
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		screenGfx.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Inserts a score at the 1-based slot from highscoreSlot, shifting the lower entries down and
	 * dropping the tenth. Slot 3: entries 8..2 move to 9..3 and index 2 takes the new one. The
	 * slot must be at least 1, that is, the score must beat the tenth entry, which the caller in
	 * handleGameKey checks. The list is then stored.
	 */
	public final void addHighscore(String name, int score)
	{
		int slot = highscoreSlot(score);

		for (int t = 8; t > (slot - 2); t--)
		{
			highscoreEntries[t + 1] = highscoreEntries[t];
		}

		highscoreEntries[slot - 1] = name + "|" + score;

		writeRecordStore("highscore", highscoreEntries);
	}

	/**
	 * Returns the 1-based position of the first entry with a strictly lower score, so a tie is
	 * placed after the existing entry; -1 when no entry is lower.
	 */
	private final int highscoreSlot(int score)
	{
		int pos = -1;

		for (int i = 0; i < highscoreEntries.length; i++)
		{
			if (score > highscoreScore(i))
			{
				pos = i + 1;

				break;
			}
		}

		return pos;
	}

	/**
	 * Parses the text after the first '|' as the score.
	 */
	private final int highscoreScore(int index)
	{
		String entry = highscoreEntries[index];

		return Integer.parseInt(entry.substring(entry.indexOf("|") + 1, highscoreEntries[index].length()));
	}

	private final String highscoreName(int index)
	{
		String entry = highscoreEntries[index];

		return entry.substring(0, entry.indexOf("|"));
	}

	/**
	 * Counts lines as the number of "<BR>" markers plus one; "a <BR> b" gives 2.
	 */
	private final int countLines(String text)
	{
		int counter = 0;
		int index = 0;

		while ((index = text.indexOf("<BR>", index)) != -1)
		{
			counter++;
			index++;
		}

		counter++;

		return counter;
	}

	public final void drawDialog(GameGraphics g, String text, int type, String left, String right, int page, int color, int size)
	{
		drawDialogWithPage(g, text, type, left, right, page, color, size, 0);
	}

	/**
	 * Records page as dialogKind and moves to state 3 unless already in 3 or the status state 8,
	 * so the calling state becomes prevScreenState; the content stays in the buffer until a key
	 * redraws it. size rows of highlight box are drawn behind the text.
	 */
	public final void drawDialogWithPage(GameGraphics g, String text, int type, String left, String right, int page, int color, int size, int softMode)
	{
		drawTitle(g);
		dialogKind = page;

		if (screenState != 8 && screenState != 3)
		{
			setScreenState((byte) 3);
		}

		if (size > 0)
		{
			drawHighlightBox(g, size, 6, 76, highlightColor, 120);
		}

		drawTextLine(g, text, 66, 77, 17, true, color, false, false);
		drawSoftKeys(g, left, right, softMode);
	}

	/**
	 * Passes the current screen state as the list kind, so scrolling a longer message redraws the
	 * same dialog.
	 */
	public final void drawStateDialog(GameGraphics g, String text, int type, String left, String right, int page, int color, int softMode)
	{
		drawPagedDialog(g, text, type, left, right, page, color, softMode, screenState);
	}

	public final void drawPagedDialog(GameGraphics g, String text, int type, String left, String right, int page, int color, int softMode, byte nextListKind)
	{
		// Draws a message dialog. The text is wrapped to 100 pixels and the box holds at most six
		// lines; longer text gets a scroll bar and scrolls with menuSelection. nextListKind is the
		// state the keys return to when they scroll.
		drawTitle(g);

		dialogKind = page;

		// a redraw after scrolling keeps the line scrolled to
		if (prevScreenState != 3 || listKind != nextListKind)
		{
			menuSelection = 0;
		}

		if (screenState != 8 && screenState != 3)
		{
			setScreenState((byte) 3);
		}

		// itemCount becomes the wrapped line count, which limits scrolling in handleSoftKey.
		subLines = wrapText(text, dialogFont, 100);

		itemCount = subLines.length;

		listKind = nextListKind;

		if (subLines.length > 0)
		{
			int height = subLines.length;
			boolean needsScrolling = false;

			if (height > 6)
			{
				height = 6;
				needsScrolling = true;
			}

			drawHighlightBox(g, height, 6, 78, highlightColor, 120);

			if (needsScrolling)
			{
				drawProgressBar(5);
				g.setColor(16777215);
			}
		}

		// only a text longer than the box scrolls; a list's title stays
		drawLinePage(g, subLines, 66, 78, 17, color, subLines.length > 6 ? menuSelection : 0);
		drawSoftKeys(g, left, right, softMode);
	}

	/**
	 * Draws at most six lines starting at firstLine, one menu row apart.
	 */
	private final void drawLinePage(GameGraphics g, String[] lines, int x, int y, int anchor, int color, int firstLine)
	{
		g.setColor(color);
		g.setFont(dialogFont);

		int y2 = y;

		if (lines != null)
		{
			for (int i = firstLine; i < firstLine + 6; i++)
			{
				if (i < lines.length)
				{
					g.drawString(lines[i], x, y2, anchor);
					y2 += menuItemHeight;
				}
			}
		}
	}

	/**
	 * fade is true for the pause menu over the play field: the scene is redrawn and the menu box
	 * sits 15 pixels lower than normal menus.
	 */
	private final void drawMenu(GameGraphics g, boolean fade)
	{
		if (!menuDirty)
		{
			return;
		}

		int yc;

		menuDirty = false;

		if (!fade)
		{
			drawTitle(g);

			drawHighlightBox(g, currentMenu.length, 6, 76, highlightColor, 120);
		}
		else
		{
			bufferGraphics.setClip(0, 0, 132, 176);

			drawScene(g);

			drawHighlightBox(g, currentMenu.length, 6, 91, highlightColor, 120);
		}

		yc = 78;

		if (fade)
		{
			yc += 15;
		}

		if (currentMenu != null)
		{
			// Reference comparison; it holds because statusText is always cleared by assigning the
			// literal "".
			if (statusText != "")
			{
				drawStatusBox(yc, g);
			}

			String item;

			for (int i = 0; i < currentMenu.length; i++)
			{
				int color = listTextColor;
				item = currentMenu[i];

				// Option-style menus append their current value to each entry; selectedLevel is
				// shown 1-based.
				if (screenState == 19)
				{
					switch (i)
					{
						case 0:
							item = item + ": " + onOffItems[musicOption];
							break;
						case 1:
							item = item + ": " + onOffItems[autoLoginOptionValue];
							break;
						case 2:
							item = item + ": " + onOffItems[vibraOption];
							break;
						default:
							break;
					}
				}
				else if (currentMenu.equals(multiOptionItems))
				{
					switch (i)
					{
						case 1:
							item = item + ": " + levelItems[levelIndex];
							break;
						case 2:
							item = item + ": " + orderItems[orderIndex];
							break;
						case 3:
							item = item + ": " + roundCount;
							break;
						default:
							break;
					}
				}
				else if (currentMenu.equals(difficultyMenu))
				{
					switch (i)
					{
						case 0:
							item = item + ": " + (selectedLevel + 1);
							break;
						case 3:
							if (difficulty == 2)
							{
								item = item + ": " + easyHardItems[0];
								break;
							}

							item = item + ": " + easyHardItems[1];
							break;
						default:
							break;
					}
				}
				else if (currentMenu.equals(difficultyMenuAlt))
				{
					switch (i)
					{
						case 2:
							if (difficulty == 2)
							{
								item = item + ": " + easyHardItems[0];
								break;
							}

							item = item + ": " + easyHardItems[1];
							break;
						default:
							break;
					}
				}

				drawTextLine(g, item, 66, yc, 17, false, color, menuSelection == i, false);

				yc += menuItemHeight;
			}

			g.setClip(0, 0, 132, 176);
			g.drawImage(resources.getImage("softkeyimg"), 0, 151, 20);

			// Soft-key labels depend on the menu and, for the difficulty menus, on whether the
			// difficulty row is selected, where the centre icon changes to "change".
			if (currentMenu.equals(mainMenuItems) || (currentMenu.equals(difficultyMenu) && menuSelection != 3) || (currentMenu.equals(difficultyMenuAlt) && menuSelection != 2) || currentMenu.equals(singleGameMenu) || currentMenu.equals(multiItems))
			{
				drawSoftKeyLabel(g, 1, resources.getText("SOFT1"));
				g.drawImage(resources.getImage("check"), 66, 171, Graphics.BOTTOM | Graphics.HCENTER);
			}

			if (!currentMenu.equals(mainMenuItems) && !currentMenu.equals(singleGameMenu))
			{
				drawSoftKeyLabel(g, 0, resources.getText("SOFT2"));
				g.drawImage(resources.getImage("check"), 66, 171, Graphics.BOTTOM | Graphics.HCENTER);
			}

			if (currentMenu.equals(mainMenuItems))
			{
				drawSoftKeyLabel(g, 0, resources.getText("EXIT"));
				g.drawImage(resources.getImage("check"), 66, 171, Graphics.BOTTOM | Graphics.HCENTER);
			}

			if ((currentMenu.equals(difficultyMenu) && menuSelection == 3) || (currentMenu.equals(difficultyMenuAlt) && menuSelection == 2))
			{
				drawSoftKeyLabel(g, 1, resources.getText("CHANGE"));
				g.drawImage(resources.getImage("change"), 66, 171, Graphics.BOTTOM | Graphics.HCENTER);
			}

			if (currentMenu.equals(optionItems))
			{
				drawSoftKeyLabel(g, 1, resources.getText("SOFT1_2"));
				g.drawImage(resources.getImage("change"), 66, 171, Graphics.BOTTOM | Graphics.HCENTER);
			}

			if (currentMenu.equals(multiOptionItems))
			{
				if (menuSelection == 0)
				{
					drawSoftKeys(g, resources.getText("SOFT2"), resources.getText("SOFT1"), 1);
				}
				else
				{
					drawSoftKeys(g, resources.getText("SOFT2"), resources.getText("CHANGE"), 2);
				}
			}
		}

		if (currentMenu.equals(tutorialMenu))
		{
			drawSoftKeys(g, resources.getText("SOFT2"), resources.getText("SOFT1"), 1);
		}
	}

	/**
	 * eventType is not used; the duration is passed in milliseconds, and any platform error is
	 * ignored.
	 */
	public final void vibrate(int eventType, long duration)
	{
		try
		{
			Display.getDisplay(midlet).vibrate((int) duration);
		}
		catch (Exception e) {}
	}

	/**
	 * Applies left/right or fire to the selected option. The level band wraps with delta: 0 − 1
	 * gives 3 and 3 + 1 gives 0. The round count wraps within 1..10 (10 + 1 gives 1) and is copied
	 * into roundSetting. Two-state options toggle whatever the delta.
	 */
	private final void changeOption(int delta)
	{
		if (currentMenu.equals(difficultyMenu))
		{
			switch (menuSelection)
			{
				case 3:
					if (difficulty == 2)
					{
						difficulty = 3;
					}
					else
					{
						difficulty = 2;
					}
					break;
				default:
					break;
			}

			return;
		}

		if (currentMenu.equals(difficultyMenuAlt))
		{
			switch (menuSelection)
			{
				case 2:
					if (difficulty == 2)
					{
						difficulty = 3;
					}
					else
					{
						difficulty = 2;
					}
					break;
				default:
					break;
			}

			return;
		}

		if (currentMenu.equals(optionItems))
		{
			switch (menuSelection)
			{
				case 0:
					if (musicOption == 0)
					{
						musicOption = 1;
					}
					else
					{
						musicOption = 0;
					}
					break;
				case 1:
					if (autoLoginOptionValue == 0)
					{
						autoLoginOptionValue = 1;
					}
					else
					{
						autoLoginOptionValue = 0;
					}

					autoLogin = autoLoginOptionValue == 1;
					break;
				case 2:
					if (vibraOption == 0)
					{
						vibraOption = 1;
					}
					else
					{
						vibraOption = 0;
					}
					break;
				default:
					break;
			}

			return;
		}

		if (currentMenu.equals(multiOptionItems))
		{
			switch (menuSelection)
			{
				case 1:
					levelIndex += delta;

					if (levelIndex < 0 && delta < 0)
					{
						levelIndex = levelItems.length - 1;

						return;
					}
					else if (levelIndex >= levelItems.length && delta > 0)
					{
						levelIndex = 0;

						return;
					}

					break;
				case 2:
					if (orderIndex == 0)
					{
						orderIndex = 1;
					}
					else
					{
						orderIndex = 0;
					}

					return;
				case 3:
					roundCount += delta;

					if (roundCount <= 0 && delta < 0)
					{
						roundCount = 10;
					}
					else if (roundCount > 10 && delta > 0)
					{
						roundCount = 1;
					}

					roundSetting = (byte) roundCount;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Clears tutorial progress and tip flags so a later game or tutorial starts without them.
	 */
	private final void resetRunState()
	{
		tipShown = false;
		hitCounter = 0;
		tutorialSp = false;
		tutorialMp = false;
		firstPickupTip = true;
		secondPickupTip = true;
		firstHitTip = true;
		tutorialStep = 0;
		blinkPhase = 0;
		pausedTutorial = false;
		arrowX = 0;
		arrowY = 0;
		bonusRolls = 0;
		tutorialHint = 0;
	}

	private final void handleKeyCommand(int action, int keyCode)
	{
		// Key code -1 leaves a sub-menu for the main menu; from the multiplayer options it leaves
		// the game instead. In the main menu it exits only while the left label reads EXIT.
		if (keyCode == -1)
		{
			if (currentMenu.equals(optionItems) || currentMenu.equals(difficultyMenu) || currentMenu.equals(difficultyMenuAlt) || currentMenu.equals(multiOffItems) || currentMenu.equals(tutorialMenu) || currentMenu.equals(multiItems))
			{
				showMainMenu();
			}
			else if (currentMenu.equals(multiOptionItems))
			{
				flushNetwork();

				showStatus(resources.getText("EndingGame"));
			}

			if (currentMenu.equals(mainMenuItems) && leftSoftLabel.equals(resources.getText("EXIT")))
			{
				exitToLauncher();
			}
		}
		else if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2)
		{
			// Up and down wrap around the ends of the menu.
			if (menuSelection > 0)
			{
				menuSelection -= 1;
			}
			else
			{
				menuSelection = currentMenu.length - 1;
			}
		}
		else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
		{
			if (menuSelection < currentMenu.length - 1)
			{
				menuSelection += 1;
			}
			else
			{
				menuSelection = 0;
			}
		}
		else if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
		{
			if (currentMenu.equals(optionItems) || currentMenu.equals(multiOptionItems) || (currentMenu.equals(difficultyMenu) && menuSelection == 3))
			{
				changeOption(-1);
			}
			else if (currentMenu.equals(difficultyMenuAlt) && menuSelection == 2)
			{
				changeOption(-1);
			}
			else if (currentMenu.equals(difficultyMenu) && menuSelection == 0 && selectedLevel > 0)
			{
				selectedLevel -= 1;

				if (selectedLevel == 0)
				{
					selectedLevel = highestLevel;
				}
			}
		}
		else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
		{
			if (currentMenu.equals(optionItems) || currentMenu.equals(multiOptionItems) || (currentMenu.equals(difficultyMenu) && menuSelection == 3))
			{
				changeOption(1);
			}
			else if (currentMenu.equals(difficultyMenuAlt) && menuSelection == 2)
			{
				changeOption(1);
			}
			else if (currentMenu.equals(difficultyMenu) && menuSelection == 0)
			{
				if (selectedLevel < highestLevel)
				{
					selectedLevel += 1;
				}
				else
				{
					selectedLevel = 1;
				}
			}
		}
		else if (keyCode == -26 || keyCode == Canvas.KEY_NUM5 || keyCode == -4)
		{
			if (currentMenu.equals(mainMenuItems))
			{
				switch (menuSelection)
				{
					case 0:
						// Online play goes straight to login once the connection notice has been
						// accepted; otherwise the notice (state 53) comes first.
						if (connectionNotice == 0)
						{
							gameMode = 1;
							difficulty = 2;

							startLogin();
							break;
						}

						setScreenState((byte) 53);
						break;

					case 1:
						gameMode = 0;
						loadDifficultyMenu();
						break;

					case 2:
						showMenu(optionItems, (byte) 19, 0);
						break;

					// Help is a left-aligned page and credits a centred one, both shown in state
					// 16.
					case 3:
						pageLines = helpLines;
						messageText = resources.getText("MAIN4");

						pageAnchor = 20;
						menuSelection = 0;

						setScreenState((byte) 16);

						repaint();
						break;

					case 4:
						currentMenu = tutorialMenu;

						menuSelection = 0;
						break;

					case 5:
						pageLines = creditsLines;
						messageText = resources.getText("MAIN5");

						pageAnchor = 17;
						menuSelection = 0;

						setScreenState((byte) 16);
						repaint();
						break;

					case 6:
						exitToLauncher();
						break;

					default:
						break;
				}
			}
			else if (currentMenu.equals(multiItems))
			{
				switch (menuSelection)
				{
					// Quick match: the opponent is found by the server.
					case 0:
						challenging = false;
						quickMatch = true;

						startSearch();
						break;

					case 1:
						showStatus(resources.getText("SEARINV"));

						requestInvitations(false);
						break;

					case 2:
					{
						quickMatch = false;
						challenging = true;

						// Form type 5 asks for a player to challenge; closing it calls
						// onFormClosed(5), which returns to the multiplayer menu.
						GameAlertScreen nickForm = new GameAlertScreen(this, "Brick Challenge", 5);
						Display.getDisplay(midlet).setCurrent(nickForm);
						break;
					}

					case 3:
						loadHighscores();
						break;

					default:
						break;
				}
			}
			else if (currentMenu.equals(multiOffItems))
			{
				switch (menuSelection)
				{
					case 0:
						showStatus(resources.getText("RECAB"));
						requestBilling();
						break;

					case 1:
						showStatus(null);
						loadHighscores();
						break;

					default:
						break;
				}
			}
			else if (currentMenu.equals(multiOptionItems))
			{
				// Starting from the first options row copies roundCount into roundSetting. While
				// no opponent name has arrived, playerName is still the literal "computer"
				// (compared by reference), so the screen waits in state 5 instead of starting.
				if (menuSelection == 0)
				{
					roundSetting = (byte) roundCount;
				}

				if (challenging)
				{
					challengePlayer(playerName);
				}
				else if (quickMatch)
				{
					if (playerName == "computer")
					{
						setScreenState((byte) 5);
					}
					else
					{
						startMatch();
					}
				}
			}
			else if (currentMenu.equals(singleGameMenu))
			{
				// Single-player pause menu: resume returns to prevScreenState and redraws the
				// field; quit drops the level and any tutorial progress.
				switch (menuSelection)
				{
					case 0:
						needsRedraw = true;
						pauseShown = true;

						setScreenState(prevScreenState);

						drawSoftKeys(screenGfx, null, resources.getText("PAUSE"), 0);
						break;

					case 1:
						if (tutorialMp || tutorialSp)
						{
							resetRunState();
						}

						clearLevel();
						showMainMenu();
						break;

					default:
						break;
				}

				pauseShown = true;
			}
			else if (currentMenu.equals(multiGameMenu))
			{
				switch (menuSelection)
				{
					case 0:
						needsRedraw = true;
						setScreenState(prevScreenState);
						break;

					case 1:
						// screenState is set directly so that showMenu records the play state as
						// previous; choosing "no" then returns straight to play.
						screenState = prevScreenState;

						showMenu(yesNoItems, (byte) 18, 0);

						statusText = resources.getText("SURE");
						break;

					default:
						break;
				}
			}
			else if (currentMenu.equals(yesNoItems))
			{
				switch (menuSelection)
				{
					// Giving up counts as a lost round, ends the network game mode and shows the
					// match summary.
					case 0:
						statusText = "";

						networkSession.setGameMode(false);

						lostCount++;

						setScreenState((byte) 22);

						showGameOver();
						break;

					case 1:
						statusText = "";

						setScreenState(prevScreenState);
						break;

					default:
						break;
				}
			}
			else if (currentMenu.equals(optionItems))
			{
				// In the options menu the fire keys toggle the selected option; -4 saves all
				// options and goes back.
				if (keyCode == -26 || keyCode == Canvas.KEY_NUM5)
				{
					changeOption(-1);
				}
				else
				{
					saveMainOptions();

					showMainMenu();
				}
			}
			else if (currentMenu.equals(difficultyMenu))
			{
				switch (menuSelection)
				{
					// Continue needs saved progress. A trial with no games left shows state 50;
					// otherwise one trial game is used up and stored before the level starts.
					case 0:
						gameMode = 0;

						if (highestLevel != 0)
						{
							if (demoLeft == 0)
							{
								setScreenState((byte) 50);
								break;
							}

							demoLeft--;

							saveDemoProps();

							startLevel((byte) 0, selectedLevel, levelMode);
						}
						break;

					case 1:
						if (demoLeft == 0)
						{
							setScreenState((byte) 50);
							break;
						}

						demoLeft--;

						saveDemoProps();

						startLevel((byte) 0, (byte) 0, levelMode);
						break;

					case 2:
						setScreenState((byte) 10);

						usingFetchedList = false;
						menuSelection = 0;
						break;

					case 3:
						changeOption(1);
						break;

					default:
						break;
				}
			}
			else if (currentMenu.equals(difficultyMenuAlt))
			{
				switch (menuSelection)
				{
					case 0:
						if (demoLeft == 0)
						{
							setScreenState((byte) 50);
							break;
						}

						demoLeft--;

						saveDemoProps();

						startLevel((byte) 0, (byte) 0, levelMode);
						break;

					case 1:
						setScreenState((byte) 10);

						usingFetchedList = false;
						menuSelection = 0;
						break;

					case 2:
						changeOption(1);
						break;

					default:
						break;
				}
			}
			else if (currentMenu.equals(tutorialMenu))
			{
				// Both tutorials run on single-player level 0 in state 30 and open with the first
				// tutorial text as an untimed popup.
				switch (menuSelection)
				{
					case 0:
						tutorialSp = true;
						tutorialMp = false;

						tutorialLines = wrapText(resources.getText("TUT1"), textFont, 115);
						break;

					case 1:
						tutorialSp = false;
						tutorialMp = true;

						tutorialLines = wrapText(resources.getText("TUT1"), textFont, 115);
						break;

					default:
						break;
				}

				startLevel((byte) 0, (byte) 0, levelMode);

				tutorialStep = 0;

				setScreenState((byte) 30);

				setPopupLines(tutorialLines);

				popupTimer = -1;

				popupClosable = true;
				popupWidth = 115;
				needsRedraw = true;
			}
		}

		// Every handled key forces the menu to be redrawn.
		menuDirty = true;
	}

	/**
	 * Greedy word wrap on spaces. " ." is appended so that the last real word is followed by a
	 * space; the final "." token is never taken in, since no space follows it. A "<BR>" word ends
	 * the line. When a word overflows, the line without it is emitted and the word is tried again
	 * on a new line; a single word wider than the limit is emitted on its own line. Lines keep
	 * their trailing space. Width 100: "hello world " fits, adding "extraordinary " overflows, so
	 * "hello world " is emitted.
	 */
	private final String[] wrapText(String text, Font font, int wrapWidth)
	{
		String line = "";

		text += " .";

		Vector vec = new Vector();

		int curWidth = 0;
		int curIndex = 0;
		int wordCount = 0;

		int endOfLine = 0;

		while ((endOfLine = text.indexOf(" ", curIndex)) != -1)
		{
			String previousLine = line;

			String word = text.substring(curIndex, endOfLine);
			String uWord = word.toUpperCase();

			if (uWord.equals("<BR>"))
			{
				vec.addElement(previousLine);

				curIndex = endOfLine + 1;

				line = "";
			}
			else
			{
				line += word + " ";

				wordCount++;
				curWidth = font.stringWidth(line);

				if (curWidth > wrapWidth)
				{
					if (wordCount == 1)
					{
						curIndex = endOfLine + 1;
						vec.addElement(line);
					}
					else
					{
						vec.addElement(previousLine);
					}

					line = "";
					wordCount = 0;
				}
				else
				{
					curIndex = endOfLine + 1;
				}
			}
		}

		vec.addElement(line);

		String[] retStr = new String[vec.size()];

		for (int i = 0; i < vec.size(); i++)
		{
			retStr[i] = (String) vec.elementAt(i);
		}

		return retStr;
	}

	private final void handleGameKey(int action, int keyCode)
	{
		// Typing "1331" while the ball rests on the paddle unlocks the cheat mode
		if (gameMode == 0 && screenState == 23 && !cheatUnlocked)
		{
			// Each key code is appended as a character; after more than ten characters the input
			// starts over.
			cheatInput = cheatInput + (char) keyCode;

			if (cheatInput.length() > 10)
			{
				cheatInput = "";
			}

			if (cheatInput.equals("1331"))
			{
				// Unlocking raises the wall at once and shows the cheat notice for 100 scene
				// draws.
				applyPowerup((byte) 4);

				cheatUnlocked = true;
				cheatInput = "";
				cheatTimer = 100;
			}
		}

		// Key -4 opens the pause menu from any play state and is consumed in all states.
		if (keyCode == -4)
		{
			if (screenState == 28 || screenState == 24 || screenState == 23 || screenState == 27 || screenState == 26)
			{
				showPauseMenu();
			}

			return;
		}

		if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
		{
			// Left and right only set the direction; tickTimers moves and accelerates the paddle.
			// The sign flips while level.upsideDown is set.
			if (paddle.x > 0)
			{
				paddle.dx = -1 * (level.upsideDown ? -1 : 1);
				return;
			}

			paddle.x = 0;
			paddle.dx = -1 * (level.upsideDown ? -1 : 1);

			return;
		}

		if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
		{
			if (paddle.x + paddle.width < 124)
			{
				paddle.dx = 1 * (level.upsideDown ? -1 : 1);
				return;
			}

			paddle.x = 124 - paddle.width;

			paddle.dx = 1 * (level.upsideDown ? -1 : 1);

			return;
		}

		// With the cheat unlocked, star skips to the next single-player level.
		if (keyCode == Canvas.KEY_STAR && gameMode == 0 && cheatUnlocked)
		{
			nextLevel();

			return;
		}

		if (keyCode == -26 || keyCode == Canvas.KEY_NUM5)
		{
			switch (screenState)
			{
				case 23:
				{
					// Launches the resting ball at an angle that depends on where it sits on the
					// paddle, moving away from the paddle.
					setScreenState((byte) 24);

					Ball ball = (Ball) activeBalls.first();

					ball.dx = paddle.bounceDirection(ball.x);
					ball.dy = level.upsideDown ? 1 : -1;

					break;
				}

				case 24:
					// With the fast power active, a shot fires once bonusTimer has reached 10;
					// spawnShot resets it and tickTimers counts it back up.
					if (fastTimer > 0 && bonusTimer >= 10)
					{
						spawnShot(paddle.centerX(), paddle.y);
					}

					// With the catch effect active, balls held by the paddle are released and
					// lifted one pixel so they do not collide again at once.
					if (slowTimer > 0)
					{
						Enumeration elements = activeBalls.elements();

						while (elements.hasMoreElements())
						{
							Ball ball = (Ball) elements.nextElement();

							if (ball.collidesWith(paddle))
							{
								ball.dx = paddle.bounceDirection(ball.x);
								ball.dy = level.upsideDown ? 1 : -1;
								ball.y = level.upsideDown ? ball.y + 1 : ball.y - 1;
							}
						}
					}
					break;

				case 26:
					// After single-player game over, a score beating the tenth entry opens the
					// highscore form (type 6); otherwise back to the main menu. In multiplayer
					// only the host advances.
					if (gameMode == 0)
					{
						int lastBest = highscoreScore(highscoreEntries.length - 1);

						if (score > lastBest)
						{
							GameAlertScreen highscoreForm = new GameAlertScreen(this, "Brick Challenge", 6);
							Display.getDisplay(midlet).setCurrent(highscoreForm);
							break;
						}

						showMainMenu();
						break;
					}

					if (gameMode == 1 && remoteActive == 0)
					{
						advanceLevel();
					}

					break;

				case 27:
					// Only timed popups that allow closing can be dismissed; untimed ones
					// (popupTimer -1) ignore the key.
					if (popupClosable && popupTimer > 0)
					{
						popupTimer = -1;

						levelPaused = false;

						setScreenState(prevScreenState);
					}
					break;

				case 29:
					// After all levels are beaten, fire restarts at level 0.
					loadLevel((byte) 0);
					break;

				default:
					break;
			}

			return;
		}

		if ((action == Canvas.DOWN || action == Canvas.KEY_NUM8 || keyCode == -1) && (gameMode == 1 || tutorialMp) && (screenState == 24 || screenState == 23 || screenState == 28))
		{
			if (tutorialMp)
			{
				hitCounter = 5;
			}

			// The number of stored pickups picks the power sent to the opponent with the next GT
			// event: 1 → 7, 2 → 9, 3 → 6, 4 → 8; the counter then empties.
			switch (powerupCount)
			{
				case 1:
					pendingPowerType = 7;
					powerupCount = 0;
					baddieHudDirty = true;
					return;

				case 2:
					pendingPowerType = 9;
					powerupCount = 0;
					baddieHudDirty = true;
					return;

				case 3:
					pendingPowerType = 6;
					powerupCount = 0;
					baddieHudDirty = true;
					return;

				case 4:
					pendingPowerType = 8;
					powerupCount = 0;
					baddieHudDirty = true;
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Handles keys in dialogs: first scrolling for the list-like dialog kinds, then the action of
	 * the fire and soft keys for the current dialogKind.
	 */
	private final void handleSoftKey(int action, int keyCode)
	{
		if ((action == Canvas.UP || keyCode == Canvas.KEY_NUM2) &&
				(dialogKind == 7 || dialogKind == 6 || dialogKind == 11 || dialogKind == 99 || dialogKind == 98 || dialogKind == 12))
		{
			// Up in the invitation list (kind 7) from the top row moves to the previous page's
			// last row (row 5), or from page 0 to the last page at row lastPageSize − 1. Other
			// lists wrap to their last entry.
			if (menuSelection > 0)
			{
				menuSelection--;
			}
			else if (dialogKind == 7)
			{
				if (pageIndex > 0)
				{
					pageIndex -= 1;
					menuSelection = 5;
				}
				else
				{
					pageIndex = pageCount - 1;

					menuSelection = lastPageSize - 1;
				}
			}
			else
			{
				menuSelection = itemCount - 1;
			}

			// Returning to listKind makes paint redraw the list with the new selection.
			setScreenState(listKind);
			return;
		}

		if ((action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) &&
				(dialogKind == 7 || dialogKind == 6 || dialogKind == 11 || dialogKind == 99 || dialogKind == 98 || dialogKind == 12))
		{
			if (menuSelection < itemCount - 1)
			{
				menuSelection++;
			}
			else
			{
				// Down past the last row of an invitation page moves to the next page, wrapping to
				// page 0.
				if (dialogKind == 7)
				{
					if (pageIndex < pageCount - 1)
					{
						pageIndex += 1;
					}
					else
					{
						pageIndex = 0;
					}
				}

				menuSelection = 0;
			}

			setScreenState(listKind);
			return;
		}

		if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 || action == Canvas.RIGHT)
		{
			return;
		}

		if (keyCode == Canvas.KEY_NUM6)
		{
			return;
		}

		// Only fire keys pass, plus -1 and -4 while the matching label is set; everything else is
		// ignored.
		if (keyCode != -26 && keyCode != Canvas.KEY_NUM5 && (keyCode != -1 || leftSoftLabel == null) && (keyCode != -4 || rightSoftLabel == null))
		{
			return;
		}

		switch (dialogKind)
		{
			case 0:
				if (keyCode != -1 && keyCode != Canvas.KEY_NUM5 && keyCode != -26)
				{
					if (keyCode == -4)
					{
						showMainMenu();
						return;
					}

					break;
				}

				// Kind 0 (wrong password): fire or -1 reopens the login form, -4 returns to the
				// main menu.
				GameAlertScreen loginForm = new GameAlertScreen(this, "Brick Challenge", 1);
				Display.getDisplay(midlet).setCurrent(loginForm);
				return;

			case 1:
				if (keyCode == -1)
				{
					return;
				}

				showStatus(resources.getText("SEARINV"));

				requestInvitations(true);
				return;

			// Kind 2 (waiting for an opponent): any accepted key leaves the game.
			case 2:
				showStatus(null);

				flushNetwork();
				showStatus(resources.getText("EndingGame"));
				return;

			case 3:
			case 12:
			case 14:
				if (keyCode == -26)
				{
					return;
				}

				showMainMenu();
				return;

			case 5:
				showMultiMenu();
				return;

			// Leaving the highscore list returns to the multiplayer menu for the server list,
			// otherwise to the single-player menu.
			case 6:
				if (keyCode != -4)
				{
					if (keyCode == -26)
					{
						return;
					}

					if (usingFetchedList)
					{
						showMultiMenu();
						return;
					}

					loadDifficultyMenu();
					return;
				}

				break;

			// Invitations: -1 refreshes the list, -4 goes back, a fire key joins the selected game
			// when the list is not empty.
			case 7:
				if (keyCode == -1)
				{
					showStatus(resources.getText("SEARINV"));

					requestInvitations(false);
					return;
				}

				if (keyCode == -4)
				{
					showMultiMenu();
					return;
				}

				if ((keyCode != -26 && keyCode != Canvas.KEY_NUM5) || gameList == null || gameList.length / 4 <= 0)
				{
					break;
				}

				joinGame(selectedGame);
				return;

			case 10:
				showMultiMenu();
				return;

			case 11:
			{
				if (keyCode != -26 && keyCode != -1)
				{
					if (keyCode == -4)
					{
						showMainMenu();
						return;
					}

					break;
				}

				// Renews the selected subscription using the first two fields of its triple.
				int offset = menuSelection * 3;

				String[] requestParams = new String[] {
					subscriptionList[offset],
					subscriptionList[offset + 1]
				};

				renewSubscription(requestParams);
				return;
			}

			case 13:
				advanceLevel();
				return;

			// Kind 15 leaves the game; with -4 quitRequested is set, so handleGameClosed goes on
			// to the highscores instead of the multiplayer menu.
			case 15:
				flushNetwork();
				showStatus(resources.getText("EndingGame"));

				if (keyCode == -4)
				{
					quitRequested = true;
					return;
				}

				break;

			// The guest cancelling while waiting for the host ends the match with the summary.
			case 16:
				if (keyCode == -4)
				{
					statusText = "";

					networkSession.setGameMode(false);

					setScreenState((byte) 22);

					showGameOver();
					return;
				}
				break;

			// Accepting the connection notice stores connectionNotice 0 so the notice is skipped
			// from then on, then logs in.
			case 98:
				if (keyCode == -4)
				{
					gameMode = 1;
					difficulty = 2;
					connectionNotice = 0;

					saveMainOptions();
					startLogin();
					return;
				}

				if (keyCode == -1)
				{
					showMainMenu();
					return;
				}

				break;

			case 99:
				// Kind 99 is the trial limit dialog: -4 asks the platform to open the purchase
				// page and -1 returns to the main menu.
				if (keyCode == -4)
				{
					try
					{
						midlet.platformRequest("http://wap.publisher.example/redirect/brick_challenge-None-/");
						return;
					}
					catch (Exception e)
					{
						return;
					}
				}

				if (keyCode == -1)
				{
					subLines = null;

					showMainMenu();
					return;
				}

				break;

			// Setup error: the session is suspended; fire or -1 go back to the main menu while the
			// login stays marked, -4 also resets the poller and marks the user as logged out.
			case 101:
				networkSession.setSuspended(true);

				if (keyCode != -26 && keyCode != -1)
				{
					if (keyCode == -4)
					{
						NetPoller.reset(true);

						setScreenState((byte) 0);

						loggedIn = false;

						showMainMenu();
						return;
					}

					break;
				}

				loginResultsToSkip = 0;
				prevScreenState = 0;

				setScreenState((byte) 0);

				showMainMenu();
				return;

			// Network loss: fire or -1 resume the previous state and unsuspend the session; -4
			// stops polling, ends the session and returns to the main menu.
			case 102:
				if (keyCode != -26 && keyCode != -1)
				{
					if (keyCode == -4)
					{
						NetPoller.keepRunning = false;

						networkSession.setGameMode(false);
						networkSession.setSuspended(true);

						setScreenState((byte) 0);
						loggedIn = false;

						showMainMenu();
					}

					break;
				}

				setScreenState(prevScreenState);

				networkSession.setSuspended(false);

				showStatus(resources.getText("Retrying"));
				return;

			case 103:
				setScreenState((byte) 22);
				showGameOver();
				return;

			default:
				break;
		}
	}

	/**
	 * Steps through the tutorial texts with key -4; the other accepted keys do nothing here.
	 */
	private final void handleTutorialKey(int action, int keyCode)
	{
		if (keyCode != -26 && keyCode != Canvas.KEY_NUM5 && (keyCode != -1 || leftSoftLabel == null) && (keyCode != -4 || rightSoftLabel == null))
		{
			return;
		}

		if (keyCode == -4)
		{
			// Step 100 is the end page set by nextLevel; leaving it clears the tutorial and
			// returns to the main menu.
			if (tutorialStep == 100)
			{
				resetRunState();
				showMainMenu();
			}

			// Step 30 is a context tip shown during play. In the multiplayer tutorial, tips 2 and
			// 4..9 chain to the next explanation text; any other tip resumes play in state 24.
			if (tutorialStep == 30)
			{
				if (tutorialHint == 2 && tutorialMp)
				{
					tutorialHint = 4;
					tutorialLines = wrapText(resources.getText("TUT18"), textFont, 115);
				}
				else if (tutorialHint == 4 && tutorialMp)
				{
					tutorialHint = 5;
					tutorialLines = wrapText(resources.getText("TUT19"), textFont, 115);
				}
				else if (tutorialHint == 5 && tutorialMp)
				{
					tutorialHint = 6;
					tutorialLines = wrapText(resources.getText("TUT20"), textFont, 115);
				}
				else if (tutorialHint == 6 && tutorialMp)
				{
					tutorialHint = 7;
					tutorialLines = wrapText(resources.getText("TUT21"), textFont, 115);
				}
				else if (tutorialHint == 7 && tutorialMp)
				{
					tutorialHint = 8;
					tutorialLines = wrapText(resources.getText("TUT21b"), textFont, 115);
				}
				else if (tutorialHint == 8 && tutorialMp)
				{
					tutorialHint = 9;
					tutorialLines = wrapText(resources.getText("TUT21c"), textFont, 115);
				}
				else if (tutorialHint == 9 && tutorialMp)
				{
					tutorialHint = 10;
					tutorialLines = wrapText(resources.getText("TUT21d"), textFont, 115);
				}
				else
				{
					screenState = 24;

					pausedTutorial = true;
				}
			}
			else
			{
				tutorialStep += 1;
			}

			// The first press only moves to step 1 and keeps the popup as it is. Steps 2..6 show
			// text "TUT" + (step + 2), so step 3 shows "TUT5"; from step 7 the two tutorials use
			// different texts.
			if (tutorialStep == 1)
			{
				return;
			}
			else if (tutorialStep < 7)
			{
				tutorialLines = wrapText(resources.getText("TUT" + (tutorialStep + 2)), textFont, 115);
			}
			else if (tutorialStep == 7 && tutorialSp)
			{
				tutorialLines = wrapText(resources.getText("TUT9"), textFont, 115);
			}
			else if (tutorialStep == 7 && tutorialMp)
			{
				tutorialLines = wrapText(resources.getText("TUT10"), textFont, 115);
			}
			else if (tutorialStep == 8 && tutorialSp)
			{
				tutorialLines = wrapText(resources.getText("TUT11"), textFont, 115);
			}
			else if (tutorialStep == 8 && tutorialMp)
			{
				tutorialLines = wrapText(resources.getText("TUT11b"), textFont, 115);
			}
			else if (tutorialStep == 9 && tutorialSp)
			{
				tutorialLines = wrapText(resources.getText("TUT13"), textFont, 115);
			}
			else if (tutorialStep == 9 && tutorialMp)
			{
				tutorialLines = wrapText(resources.getText("TUT12"), textFont, 115);
			}
			else if (tutorialStep == 10 && tutorialSp)
			{
				tutorialLines = wrapText(resources.getText("TUT14"), textFont, 115);
			}
			else if (tutorialStep < 12 && tutorialMp)
			{
				tutorialLines = wrapText(resources.getText("TUT" + (tutorialStep + 3)), textFont, 115);
			}
			else if (tutorialStep == 11 && tutorialSp)
			{
				screenState = 24;
			}
			else if (tutorialStep == 12 && tutorialMp)
			{
				screenState = 24;
			}

			setPopupLines(tutorialLines);

			popupTimer = -1;

			showPopup(-1, true);
		}
	}

	/**
	 * Draws the popup, growing or shrinking its height by 4 pixels per frame. The needed height is
	 * 10 pixels per line plus half a text line. A timed popup grows until popupTimer drops to a
	 * quarter of that height and then shrinks; an untimed one only grows. If lineHeight were 12,
	 * three lines need 36 pixels: nine frames to open, and with a timer of 50 it starts closing at
	 * 9.
	 */
	public final void drawPopup(GameGraphics g)
	{
		g.setFont(textFont);

		int popupNeededHeight;

		if (popupLines.size() == 1)
		{
			popupNeededHeight = 10 + lineHeight / 2;
		}
		else
		{
			popupNeededHeight = popupLines.size() * 10 + lineHeight / 2;
		}

		if (popupTimer > -1)
		{
			if (popupTimer > popupNeededHeight / 4)
			{
				if (popupHeight < popupNeededHeight)
				{
					popupHeight += 4;
				}
				else if (popupHeight > popupNeededHeight)
				{
					popupHeight = popupNeededHeight;
				}
			}
			else
			{
				popupHeight -= 4;
			}
		}
		else if (popupHeight < popupNeededHeight)
		{
			popupHeight += 4;
		}

		// Centred in the 124×115 play field, which starts at (4, 36).
		int rectX = (124 - popupWidth) / 2 + 4;
		int rectY = (115 - popupHeight) / 2 + 36;

		// Untimed tutorial tips are moved up or down so they do not cover what they point at.
		if (tutorialStep == 30 && popupTimer == -1)
		{
			if (tutorialHint == 3)
			{
				rectY = 41;
			}
			else if (tutorialHint == 2)
			{
				rectY = 176 - popupNeededHeight - 40;
			}
			else
			{
				rectY = 176 - popupNeededHeight - 25;
			}
		}

		int textY = rectY + lineHeight / 3;

		needsRedraw = true;

		g.setClip(rectX - 1, rectY - 1, popupWidth + 2, popupHeight + 2);

		g.setColorRgb(0, 0, 0);
		g.fillRect(rectX + 1, rectY + 1, popupWidth - 1, popupHeight - 1);

		g.setColorRgb(255, 255, 0);
		g.drawRect(rectX, rectY, popupWidth, popupHeight);

		g.setColorRgb(255, 255, 255);

		// Text appears only once the box is fully open.
		if (popupHeight >= popupNeededHeight)
		{
			g.setFont(dialogFont);

			for (int i = 0; i < popupLines.size(); i++)
			{
				g.drawString((String) popupLines.elementAt(i), 66, textY, 17);

				textY += 10;
			}
		}
	}

	/**
	 * Draws the protective wall. bricksTimer counts down from 350, so at the start the wall slides
	 * in: at 348 it is drawn at y 151 − 2 = 149. Below 4 ticks it sinks again and the background
	 * strip it covered is repainted. When the level is upside down the wall sits at the top and
	 * moves the same way in the other direction.
	 */
	private final void drawWall(GameGraphics g)
	{
		int wallY;
		Image wall;

		if ((wall = resources.getImage("wall")) != null && level != null)
		{
			if (!level.upsideDown)
			{
				wallY = 147;

				if (bricksTimer < 4)
				{
					if (flashCountdown < 0)
					{
						wallY = 176 - bricksTimer - 25;

						g.translate(4, 36);
						g.setClip(0, 111, 124, 4);
						g.translate(0, -scrollLimit);
						g.drawImage(getBackgroundImage(), 0, scrollOffset, 20);
						g.translate(-4, -36 + scrollLimit);
					}
				}
				else if (bricksTimer <= 350 && bricksTimer > 350 - wall.getHeight())
				{
					wallY = 176 - (350 - bricksTimer) - 25;
				}

				bufferGraphics.setClip(0, 0, getWidth(), 151);
				g.drawImage(wall, 4, wallY, 20);
				return;
			}

			wallY = 36;

			if (bricksTimer < wall.getHeight())
			{
				if (flashCountdown <= 0)
				{
					wallY = 36 - (wall.getHeight() - bricksTimer);

					g.translate(4, 36);
					g.setClip(0, 0, 124, wall.getHeight());
					g.translate(0, -scrollLimit);
					g.drawImage(getBackgroundImage(), 0, scrollOffset, 20);
					g.translate(-4, -36 + scrollLimit);
				}
			}
			else if (bricksTimer <= 350 && bricksTimer > 350 - wall.getHeight())
			{
				wallY = 36 - (wall.getHeight() - (350 - bricksTimer));
			}

			g.setClip(4, 36, 124, wall.getHeight());
			g.drawImage(wall, 4, wallY, 20);
		}
	}

	private final void drawHud(GameGraphics g)
	{
		if (g != null)
		{
			g.setFont(textFont);

			// Redrawing the HUD top image wipes every field on it, so each field is marked to be
			// drawn again.
			if (hudDirty)
			{
				g.setClip(0, 0, 132, 36);
				g.setColor(0);
				g.drawImage(resources.getImage("hud_top"), 0, 0, 20);

				if (gameMode == 1 || tutorialMp)
				{
					energyDirty = true;
					levelNameDirty = true;
					baddieHudDirty = true;
				}

				barDirty = true;
				livesDirty = true;
				scoreDirty = true;
				clockDirty = true;
				hudDirty = false;
			}

			if (borderDirty)
			{
				g.setColorRgb(0, 0, 0);
				g.setClip(0, 36, 4, 115);
				g.drawImage(resources.getImage("hud_border_left"), 0, 36, 20);
				g.setClip(128, 36, 4, 115);
				g.drawImage(resources.getImage("hud_border_right"), 128, 36, 20);
			}

			if (level != null)
			{
				// Percentages are kept ×1000. percentPerBrick is 100000 / maxBricks, and 1639 is
				// the value per pixel for a 61-pixel bar: 50 percent gives 50 × 1000 / 1639 = 30,
				// plus 1 = 31 full pixels, and the empty image covers the remaining 30 on the
				// right.
				int percent;
				int percentPerPixel = 1639;
				int percentPerBrick = 100000 / Level.maxBricks;
				int bricksLeftPercent = (level.bricksLeft * percentPerBrick) / 1000;

				if ((energyDirty && gameMode == 1) || tutorialMp)
				{
					g.setClip(64, 23, 61, 7);
					g.drawImage(resources.getImage("hud_player_stat_full"), 64, 23, 20);
					percent = (startingBricks * percentPerBrick) / 1000;

					// The multiplayer tutorial shows its own count plus ten as a fake opponent,
					// capped at 100.
					if (tutorialMp)
					{
						percent = bricksLeftPercent + 10;

						if (percent > 100)
						{
							percent = 100;
						}
					}

					percent = percent * 1000 / percentPerPixel;
					percent += 1;

					g.setClip(125 - (61 - percent), 23, 61 - percent, 7);
					g.drawImage(resources.getImage("hud_player_stat_empty"), 64, 23, 20);

					energyDirty = false;
				}

				if ((barDirty && gameMode == 1) || tutorialMp)
				{
					g.setClip(64, 28, 61, 2);
					g.drawImage(resources.getImage("hud_player_stat_full"), 64, 28, 20);

					percent = bricksLeftPercent * 1000 / percentPerPixel;
					percent += 1;

					g.setClip(125 - (61 - percent), 28, 61 - percent, 2);
					g.drawImage(resources.getImage("hud_player_stat_empty"), 64, 28, 20);

					barDirty = false;
				}

				if (barDirty && gameMode == 0)
				{
					g.setClip(64, 23, 61, 7);
					g.drawImage(resources.getImage("hud_player_stat_full"), 64, 24, 20);

					percent = bricksLeftPercent * 1000 / percentPerPixel;
					percent += 1;

					g.setClip(125 - (61 - percent), 23, 61 - percent, 7);
					g.drawImage(resources.getImage("hud_player_stat_empty"), 64, 23, 20);

					barDirty = false;
				}
			}

			if (livesDirty)
			{
				// The lives image is clipped to (1 + lives) × 7 + 1 pixels, so two lives show 22
				// pixels of it.
				g.setClip(4, 24, (1 + lives) * 7 + 1, 6);

				g.drawImage(resources.getImage("hud_lives"), 6, 24, 20);

				livesDirty = false;
			}

			if ((gameMode == 1 || tutorialMp) && baddieHudDirty)
			{
				// Each stored pickup lights one 15-pixel badge; the last lit one starts at 7 +
				// (count − 1) × 15.
				badgeX = 7 + (powerupCount - 1) * 15;

				g.setClip(6, 159, 63, 12);
				g.drawImage(resources.getImage("hud_baddies_inactive"), 7, 159, 20);

				if (powerupCount > 0)
				{
					g.setClip(badgeX, 159, 15, 12);
					g.drawImage(resources.getImage("hud_baddies_active"), 7, 159, 20);
				}

				baddieHudDirty = false;
			}

			if (gameMode == 0)
			{
				// The multiplayer tutorial shows a fixed example name where the score would be.
				if (tutorialMp)
				{
					g.setClip(44, 5, 73, lineHeight + 2);
					g.setColorRgb(0, 0, 0);
					g.drawString("john smith", 46, 5, 20);
				}
				else if (scoreDirty)
				{
					g.setFont(hudFont);
					g.setClip(44, 5, 73, lineHeight);
					g.setColorRgb(0, 0, 0);
					g.drawString("" + score, 46, 5, 20);
					scoreDirty = false;
				}
			}
			else if (gameMode == 1 && levelNameDirty)
			{
				g.setFont(hudFont);

				String user;

				// Opponent names longer than five characters are cut to four plus a dot and
				// right-aligned to end at x 111.
				if (playerName.length() > 5)
				{
					user = playerName.substring(0, 4) + ".";
				}
				else
				{
					user = playerName;
				}

				int userX = 111 - hudFont.stringWidth(user);

				g.setClip(44, 5, 73, lineHeight);
				g.setColorRgb(0, 0, 0);
				g.drawString(user, userX, 5, 20);

				levelNameDirty = false;
			}

			if (clockDirty)
			{
				g.setFont(hudFont);
				g.setClip(14, 5, 16, lineHeight);
				g.setColorRgb(0, 0, 0);

				// Level number shown 1-based with two digits: currentLevel 4 shows "05".
				String clock = "" + (currentLevel + 1);

				if (clock.length() == 1)
				{
					clock = "0" + clock;
				}

				g.drawString(clock, 14, 5, 20);

				clockDirty = false;
			}
		}
	}

	/**
	 * Stops all three tracks; an exception stops the remaining calls and is only printed.
	 */
	public final void stopMusic()
	{
		try
		{
			goodieMusic.stop();
			baddieMusic.stop();
			todMusic.stop();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * state is the music option; only 1 plays. The started track is marked stale so the next
	 * loadMusicPlayers creates a fresh player for it.
	 */
	public final void setMusicPlaying(int type, int state)
	{
		try
		{
			if (state == 1)
			{
				stopMusic();

				if (type == 0)
				{
					goodieMusic.start();
					goodieMusicStale = true;
				}
				else if (type == 1)
				{
					baddieMusic.start();
					baddieMusicStale = true;
				}
				else if (type == 2)
				{
					todMusic.start();
					todMusicStale = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new player from the MIDI resources for each stale track, releasing the old one
	 * first. All three start stale, so the constructor creates them all; an exception skips the
	 * remaining tracks of that call.
	 */
	private final void loadMusicPlayers()
	{
		try
		{
			if (goodieMusicStale)
			{
				if (goodieMusic != null)
				{
					goodieMusic.stop();
					goodieMusic.deallocate();
					goodieMusic = null;
				}

				goodieMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/goodie.mid"), "audio/midi");
				goodieMusicStale = false;
			}

			if (baddieMusicStale)
			{
				if (baddieMusic != null)
				{
					baddieMusic.stop();
					baddieMusic.deallocate();
					baddieMusic = null;
				}

				baddieMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/baddie.mid"), "audio/midi");
				baddieMusicStale = false;
			}

			if (todMusicStale)
			{
				if (todMusic != null)
				{
					todMusic.stop();
					todMusic.deallocate();
					todMusic = null;
				}

				todMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/tod_longer.mid"), "audio/midi");
				todMusicStale = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void exitToLauncher()
	{
		stopGame();

		((BrickoMIDlet) midlet).quit();
	}

	/**
	 * Recreates used players, and pauses the game when the canvas is hidden during play.
	 */
	public final void hideNotify()
	{
		loadMusicPlayers();

		switch (screenState)
		{
			case 23:
			case 24:
			case 27:
			case 28:
				showPauseMenu();
				break;
			default:
				break;
		}
	}

	/**
	 * After the canvas is shown again, the HUD and the play field are redrawn in full.
	 */
	public final void showNotify()
	{
		resetHudFlags();
		needsRedraw = true;
	}

	/**
	 * Releases the level, returns active objects to their pools and drops the cached images, so
	 * the next level picks its own colour scheme.
	 */
	public final void clearLevel()
	{
		if (level != null)
		{
			level.release();
			level = null;
		}

		if (activePickups.count > 0 || activePickups.count > 0 || activeBalls.count > 1)
		{
			clearActive();
		}

		backgroundImage = null;
		brickImage = null;
	}

	/**
	 * Cached per level; currentLevel % 4 chooses the colour, so level 5 gives 1, green. A negative
	 * level gives a negative remainder and so the default, red.
	 */
	public final Image getBackgroundImage()
	{
		if (backgroundImage == null)
		{
			switch (currentLevel % 4)
			{
				case 0:
					backgroundImage = resources.getImage("bg_blue_01");
					break;
				case 1:
					backgroundImage = resources.getImage("bg_green_01");
					break;
				case 2:
					backgroundImage = resources.getImage("bg_violet_01");
					break;
				default:
					backgroundImage = resources.getImage("bg_red_01");
					break;
			}
		}

		return backgroundImage;
	}

	public final Image getBrickImage()
	{
		if (brickImage == null)
		{
			switch (currentLevel % 4)
			{
				case 0:
					brickImage = resources.getImage("bricks_blue");
					break;
				case 1:
					brickImage = resources.getImage("bricks_green");
					break;
				case 2:
					brickImage = resources.getImage("bricks_violet");
					break;
				default:
					brickImage = resources.getImage("bricks_red");
					break;
			}
		}

		return brickImage;
	}

	/**
	 * Per pass: handle one queued network result, advance the game in play states, count down a
	 * popup, poll the network in multiplayer, do the once-per-second work, repaint, then sleep out
	 * the rest of frameTime. If frameTime were 50 and the work took 20 ms, the thread sleeps 30
	 * ms.
	 */
	public final void run()
	{
		while (running)
		{
			switch (pendingTask)
			{
				case 1:
					handleInvitations();
					break;
				case 2:
					handleLoginResult();
					break;
				case 3:
					handleLogoutResult();
					break;
				case 4:
					handleHighscorePage();
					break;
				case 5:
					handleHighscoreSubmitted();
					break;
				case 6:
					handleGameClosed();
					break;
				case 7:
					handleGameStartResult();
					break;
				case 8:
					handleConnectionError();
					break;
				case 9:
					handleJoinResult();
					break;
				default:
					break;
			}

			if (screenState == 24 || screenState == 23 || screenState == 28)
			{
				tickTimers();
			}

			if (screenState == 27 && levelPaused)
			{
				tickPopup();
			}

			if (gameMode == 1)
			{
				if (animTick == 0)
				{
					NetPoller.update();
				}
				else if (++animTick >= 10)
				{
					animTick = 0;
				}
			}

			frameStartMs = System.currentTimeMillis();

			elapsedMs += frameStartMs - lastFrameMs;

			if (elapsedMs > 1000)
			{
				// Trial time counts only while the ball is in play in single player outside the
				// tutorials: with trialSeconds 60, the 61st second reaches state 52.
				if (screenState == 24 && trialSeconds != -1 && gameMode == 0 && !tutorialSp && !tutorialMp)
				{
					if (playedSeconds <= trialSeconds)
					{
						playedSeconds++;
					}

					if (playedSeconds > trialSeconds)
					{
						setScreenState((byte) 52);
					}
				}

				elapsedMs -= 1000;

				idleTicks = 0;

				// The dialog countdown stops at -2.
				if (countdownSec > -2)
				{
					countdownSec -= 1;
				}
			}

			repaint();

			if (slowDevice)
			{
				Thread.yield();
			}

			lastFrameMs = System.currentTimeMillis();
			int frameLength;

			if ((frameLength = (int) (lastFrameMs - frameStartMs)) < frameTime)
			{
				try
				{
					sleepMs = frameTime - frameLength;

					Thread.sleep(sleepMs);
				}
				catch (InterruptedException ie) {}

				if (slowDevice)
				{
					Thread.yield();
				}
			}
		}
	}

	/**
	 * Creates the paddle and fills the pools with 10 pickups, 10 shots and 12 balls. The two
	 * setScreenState calls return the screen state to what it was, with 25 left as the previous
	 * state.
	 */
	public final void initPools()
	{
		setScreenState((byte) 25);

		paddle = new Paddle(resources.getImage("bats"), 0, 0, 24, 6, 4, 36);

		ballPickupPool = new ObjectList();
		activePickups = new ObjectList();
		shotPool = new ObjectList();
		activeShots = new ObjectList();
		ballPool = new ObjectList();
		activeBalls = new ObjectList();

		for (int i = 0; i < 10; i++)
		{
			ballPickupPool.add(new Pickup(resources.getImage("pickups")));
		}

		for (int i = 0; i < 10; i++)
		{
			shotPool.add(new Sprite(resources.getImage("shot")));
		}

		for (int i = 0; i < 12; i++)
		{
			ballPool.add(new Ball(resources.getImage("balls"), 0, 0, 5, 6, 4, 36));
		}

		setScreenState(prevScreenState);
	}

	/**
	 * Resets the per-game values and loads the first level. Lives start at the previous lifeBase,
	 * because loadLevel recomputes it afterwards. The extra-life step is 3000 on easy and 4000 on
	 * hard. Only single player stores the difficulty.
	 */
	public final void startLevel(byte mode, byte level, byte order)
	{
		cheatUnlocked = false;

		loadMusicPlayers();

		playedSeconds = 0;

		gameMode = mode;

		lives = lifeBase;

		score = 0;

		levelOrder = order;

		loadLevel(level);

		lifeScoreStep = 1000 + (1000 * difficulty);
		nextLifeScore = lifeScoreStep;

		pauseShown = true;

		if (mode == 0)
		{
			String[] difficultyStr = {"easy"};

			if (difficulty == 3)
			{
				difficultyStr[0] = "hard";
			}

			writeRecordStore("Difficulty", difficultyStr);
		}
	}

	/**
	 * One game tick: advances every effect timer, the level shift and the paddle, moves balls,
	 * pickups and shots, and handles a cleared level. Any exception puts the canvas into the crash
	 * display.
	 */
	private final void tickTimers()
	{
		try
		{
			// bonusTimer counts up to 10 while the fast power is active; at 10 a fire key may
			// shoot.
			if (fastTimer > 0 && bonusTimer != 10)
			{
				bonusTimer++;
			}

			if (hitDelay >= 0)
			{
				hitDelay--;
			}

			if (fastTimer > 0)
			{
				fastTimer--;
			}
			else if (fastTimer == 0)
			{
				fastTimer = -1;

				updatePaddleLength();
			}

			if (slowTimer > 0)
			{
				slowTimer--;
			}
			else if (slowTimer == 0)
			{
				slowTimer = -1;

				updatePaddleLength();
			}

			if (freezeTimer > 0)
			{
				freezeTimer--;
			}
			else if (freezeTimer == 0)
			{
				freezeTimer = -1;

				clearBallEffects();
			}

			// With the cheat active the wall pauses between 300 and 50 ticks
			if (bricksTimer > 0)
			{
				if (bricksTimer >= 300 || bricksTimer <= 50 || !cheatUnlocked)
				{
					bricksTimer--;
				}
			}
			else if (bricksTimer == 0)
			{
				bricksTimer = -1;
				needsRedraw = true;
			}

			if (flashCountdown > 0)
			{
				flashCountdown--;
			}
			else if (flashCountdown == 0)
			{
				flashCountdown = -1;

				clearBallEffects();
				needsRedraw = true;
			}

			if (ghostTimer > 0)
			{
				ghostTimer--;
			}
			else if (ghostTimer == 0)
			{
				ghostTimer = -1;
			}

			// When the reversal ends the level is mirrored back and a short "normal" popup pauses
			// play.
			if (reverseTimer > 0)
			{
				reverseTimer--;
			}
			else if (reverseTimer == 0)
			{
				reverseTimer = -1;

				popupLines.removeAllElements();
				popupLines.addElement(resources.getText("normal"));

				mirrorLevel();

				showPopup(50, true);
				setScreenState((byte) 27);
			}

			// In state 28 the paddle follows the first ball, and with the fast power a shot fires
			// every 30 ticks.
			if (screenState == 28)
			{
				Ball ball;

				if ((ball = (Ball) activeBalls.first()) != null)
				{
					if (ball.dx > 0)
					{
						if (ball.x + ball.width - paddle.width > 0 && ball.x + ball.width + ball.dx > paddle.x + paddle.width)
						{
							paddle.x = ball.x + ball.width - paddle.width;
						}
					}
					else if (ball.x + paddle.width < 124 && ball.x + ball.dx < paddle.x)
					{
						paddle.x = ball.x;
					}
				}

				if (fastTimer > 0 && ++bonusTimer > 30)
				{
					spawnShot(paddle.centerX(), paddle.y);
				}
			}

			// Once shiftTimer reaches 30 it stays above 30, so the level moves one 4-pixel step
			// per tick, at most two, and the third tick ends the shift. From shift 0 going down:
			// 4, then 8, then direction 0 and timer -1.
			if (level != null && !level.upsideDown && level.shiftTimer >= 0 && ++level.shiftTimer >= 30)
			{
				shiftSteps++;

				if (shiftSteps <= 2 && level.shiftDirection > 0 && level.shift < 16)
				{
					level.shiftDown();
					level.shift = level.shift + 4;

					scrollOffset += 4;
				}
				else if (shiftSteps <= 2 && level.shiftDirection < 0 && level.shift > 0)
				{
					level.shiftUp();
					scrollOffset -= 4;
					level.shift = level.shift - 4;
				}
				else
				{
					level.shiftDirection = 0;
					level.shiftTimer = -1;

					shiftSteps = 0;
				}

				needsRedraw = true;
			}

			// While a direction is held, speed grows by 2 every second tick and is not raised once
			// it would reach 6, so it goes 0, 2, 2, 4, 4, 4… The paddle is clamped to 0..124 −
			// width.
			if ((screenState == 24 || screenState == 23) && paddle != null && paddle.dx != 0)
			{
				int speed = paddle.speed;

				if (++paddleSlide > 1)
				{
					speed += 2;
					paddleSlide = 0;
				}

				if (speed < 6)
				{
					paddle.speed = (byte) speed;
				}

				if (paddle.x + paddle.dx * paddle.speed < 0)
				{
					paddle.x = 0;
					paddle.speed = 0;
				}
				else if (paddle.x + paddle.width + paddle.dx * paddle.speed > 124)
				{
					paddle.x = 124 - paddle.width;
				}
				else
				{
					paddle.x += paddle.dx * paddle.speed;
				}
			}

			Enumeration balls = activeBalls.elements();

			while (balls.hasMoreElements())
			{
				Ball ball;

				if ((ball = (Ball) balls.nextElement()) != null)
				{
					updateBall(ball);
				}
			}

			if (activePickups.count > 0)
			{
				updatePickups();
			}

			if (activeShots.count > 0)
			{
				updateShots();
			}

			// Only a cleared level in play state 24 or 28 goes on.
			if (level == null || level.bricksLeft != 0 || screenState != 24 && screenState != 28)
			{
				return;
			}

			// The last frame is painted before the level changes.
			repaint();
			serviceRepaints();

			if (gameMode == 0)
			{
				nextLevel();
				return;
			}

			if (gameMode != 1)
			{
				return;
			}

			finishLevel(1);
		}
		catch (Exception e)
		{
			crashed = true;
			crashText = "dgp:" + e.getMessage();
			e.printStackTrace();
		}
	}

	/**
	 * Counts down a timed popup once per tick; at 0 play resumes in prevScreenState. Untimed
	 * popups (-1) stay until a key closes them.
	 */
	private final void tickPopup()
	{
		if (levelPaused)
		{
			if (popupTimer > 0)
			{
				popupTimer -= 1;

				return;
			}

			if (popupTimer == 0)
			{
				levelPaused = false;

				popupTimer = -1;

				setScreenState(prevScreenState);
			}
		}
	}

	/**
	 * Pickups fall faster lower down (levelDirection), are collected on touching the paddle, and
	 * go back to the pool once outside 0..115.
	 */
	private final void updatePickups()
	{
		Enumeration enumeration = activePickups.elements();

		while (enumeration.hasMoreElements())
		{
			Pickup pickup;

			if ((pickup = (Pickup) enumeration.nextElement()) != null)
			{
				pickup.dy = levelDirection(pickup.y);

				pickup.move();

				if (pickup.y + pickup.height >= paddle.y && paddle.collidesWith(pickup))
				{
					collectPickup(pickup);
				}

				if (pickup.y <= 115 && pickup.y >= 0)
				{
					continue;
				}

				ballPickupPool.add(pickup);

				activePickups.remove(pickup);

				needsRedraw = true;
			}
		}
	}

	/**
	 * Moves one ball for one tick. In state 23 it rests centred on the paddle. Otherwise it moves
	 * sideways and bounces off the side walls, probes the tile ahead horizontally, moves
	 * vertically and probes again, then handles brick hits, ghost trails, the paddle, and the
	 * bottom wall or loss.
	 */
	private final void updateBall(Ball ball)
	{
		if (ball != null)
		{
			if (screenState == 23)
			{
				ball.x = paddle.x + (paddle.width - ball.width) / 2;
				ball.y = level.upsideDown ? paddle.y + paddle.height : paddle.y - ball.height;
				return;
			}

			if (screenState == 24 || screenState == 28)
			{
				if (screenState == 28 && ball.dx == 0)
				{
					ball.dx = paddle.bounceDirection(ball.x);
					ball.dy = -1;
				}

				ball.x += ball.dx + ball.extraDx;

				ball.extraDx = 0;

				if (ball.x <= 0 || ball.x + ball.width >= 124)
				{
					ball.x = ball.x <= 0 ? 0 : 124 - ball.width - 1;

					ball.reverseX();
				}

				int xTile;

				// Bricks links/rechts erkennen
				if (ball.dx < 1)
				{
					xTile = level.tileAt(ball.centerX() - ball.width / 2, ball.centerY(), ball);
				}
				else
				{
					xTile = level.tileAt(ball.centerX() + ball.width / 2, ball.centerY(), ball);
				}

				// Geschwindigkeit der Kugel
				int ballSpeed = ballStep;

				// On hard single player the speed depends on height: ballStepMin + (36 + y) / 23,
				// clamped to 1..4. y 0 gives 2, y 69 gives 5 and so 4.
				if (gameMode == 0 && difficulty == 3)
				{
					if (!level.upsideDown)
					{
						ballSpeed = ballStepMin + (36 + ball.y) / 23;
					}
					else
					{
						ballSpeed = ballStepMin + (115 - ball.y) / 23;
					}

					if (ballSpeed > ballStep)
					{
						ballSpeed = ballStep;
					}

					if (ballSpeed < ballStepMin)
					{
						ballSpeed = ballStepMin;
					}
				}

				if (!level.upsideDown)
				{
					if (ball.y + ball.dy < 0)
					{
						ball.y = 0;
						ball.reverseY();
						hudDirty = true;
					}
				}
				else if (ball.y + ball.height + ball.dy > 115)
				{
					ball.y = 115 - ball.height;
					ball.reverseY();
					hudDirty = true;
				}

				ball.y += ball.dy * ballSpeed + ball.extraDy;
				ball.extraDy = 0;

				int yTile;

				// Bricks oben/unten erkennen
				if (ball.dy < 1)
				{
					yTile = level.tileAt(ball.centerX(), ball.centerY() - ball.height / 2, ball);
				}
				else
				{
					yTile = level.tileAt(ball.centerX(), ball.centerY() + ball.height / 2, ball);
				}

				if (xTile > -1 && level.brickType(xTile) != 0)
				{
					// While the freeze effect is positive, only type 8 bricks reflect the ball;
					// other bricks are hit without a bounce.
					if (freezeTimer < 0 || freezeTimer > 0 && level.brickType(xTile) == 8)
					{
						ball.reverseX();
					}

					hitBrick(xTile);
				}

				if (yTile > -1 && level.brickType(yTile) != 0)
				{
					if (freezeTimer < 0 || freezeTimer > 0 && level.brickType(yTile) == 8)
					{
						ball.reverseY();
					}

					hitBrick(yTile);
				}

				// The ghost power marks a brick next to the ball's path as type 12 below y 8.
				if (ghostTimer > -1 && ball.y > 8)
				{
					if (!level.upsideDown)
					{
						if (ball.dy > 0)
						{
							level.markBrickAt(ball.x + ball.dx, ball.y + ball.dy, (byte) 12, true);
						}
						else if (ball.dy < 0)
						{
							level.markBrickAt(ball.x - ball.dx, ball.y - ball.dy + ball.height, (byte) 12, true);
						}
					}
					else if (ball.dy > 0)
					{
						level.markBrickAt(ball.x - ball.dx, ball.y - ball.dy - ball.height - 72, (byte) 12, true);
					}
					else if (ball.dy < 0)
					{
						level.markBrickAt(ball.x - ball.dx, ball.y - 72, (byte) 12, true);
					}
				}

				// With the catch effect active, a ball touching the paddle stops and rides it at
				// its clamped offset, stored under the ball's position in activeBalls, until a
				// fire key or a collected pickup releases it.
				if (slowTimer >= 0)
				{
					int ballIndex = 0;

					Enumeration balls = activeBalls.elements();

					while (balls.hasMoreElements() && !ball.equals(balls.nextElement()))
					{
						ballIndex += 1;
					}

					if (ball.dy != 0 && ball.collidesWith(paddle))
					{
						ball.y = level.upsideDown ? paddle.y + paddle.height : paddle.y - ball.height;
						paddleOffsets[ballIndex] = ball.x - paddle.x;

						if (paddleOffsets[ballIndex] < 0)
						{
							paddleOffsets[ballIndex] = 0;
						}

						if (paddleOffsets[ballIndex] > paddle.width - ball.width)
						{
							paddleOffsets[ballIndex] = paddle.width - ball.width;
						}

						ball.dx = 0;
						ball.dy = 0;
					}

					if (ball.dx == 0)
					{
						ball.x = paddle.x + paddleOffsets[ballIndex];
					}
				}
				else if (ball.collidesWith(paddle))
				{
					ball.y = level.upsideDown ? paddle.y + paddle.height : paddle.y - ball.height;
					ball.dx = paddle.bounceDirection(ball.x);
					ball.reverseY();

					if (ball.dy == 0)
					{
						ball.dy = -1;
					}
				}

				// The bottom line is 111 while the wall is up and 115 otherwise; upside down it is
				// 4 or 0 at the top.
				int wallHeight;

				if (level.upsideDown)
				{
					if (bricksTimer > 0)
					{
						wallHeight = 4;
					}
					else
					{
						wallHeight = 0;
					}
				}
				else if (bricksTimer > 0)
				{
					wallHeight = 111;
				}
				else
				{
					wallHeight = 115;
				}

				if ((level != null && !level.upsideDown && ball.y + ball.height >= wallHeight) || (level.upsideDown && ball.y <= wallHeight))
				{
					if (bricksTimer > 0)
					{
						ball.y = level.upsideDown ? wallHeight : wallHeight - ball.height;

						ball.reverseY();
						return;
					}

					// With the cheat the ball bounces off the bottom; extra balls are still
					// recycled, and the last ball costs a life only without the cheat.
					if (cheatUnlocked)
					{
						ball.y = level.upsideDown ? wallHeight : wallHeight - ball.height - 1;

						ball.reverseY();
					}

					if (activeBalls.count > 1)
					{
						ballPool.add(ball);

						activeBalls.remove(ball);

						needsRedraw = true;
						return;
					}

					if (!cheatUnlocked)
					{
						ball.y = 107;

						ballLost();
					}
				}
			}
		}
	}

	/**
	 * Fires one shot from the first pooled shot, which must exist; it is placed above the paddle,
	 * or below it when upside down. updateShots moves it 3 pixels per tick.
	 */
	private final void spawnShot(int xBall, int yBall)
	{
		bonusTimer = 0;
		Sprite shot = (Sprite) shotPool.first();

		int sx = xBall - shot.width / 2;
		int sy;
		int dir;

		if (!level.upsideDown)
		{
			dir = -2;

			sy = yBall - shot.height;
		}
		else
		{
			dir = 2;

			sy = yBall + paddle.height;
		}

		shot.x = sx;
		shot.y = sy;

		shot.prevX = shot.x;
		shot.prevY = shot.y;

		shot.originX = 4;
		shot.originY = 36;
		shot.dy = dir;

		activeShots.add(shot);
		shotPool.remove(shot);
	}

	/**
	 * Probes the left edge, centre and right edge of each shot inside the brick rows; a hit
	 * recycles the shot and hits the brick. Shots leaving 0..115 are recycled.
	 */
	private final void updateShots()
	{
		Enumeration enumeration = activeShots.elements();

		while (enumeration.hasMoreElements())
		{
			Sprite shot = (Sprite) enumeration.nextElement();

			shot.y = level.upsideDown ? shot.y + 3 : shot.y - 3;

			if (shot != null && shot.y < level.getRowsHeight() + level.top)
			{
				int xTile;

				if ((xTile = level.tileAt(shot.x, shot.y, shot)) < 0)
				{
					xTile = level.tileAt(shot.centerX(), shot.y, shot);
				}

				if (xTile < 0)
				{
					xTile = level.tileAt(shot.x + shot.width, shot.y, shot);
				}

				if (xTile > -1)
				{
					shotPool.add(shot);
					activeShots.remove(shot);
					hitBrick(xTile);

					needsRedraw = true;
					continue;
				}

				if (shot.y > 0 && shot.y <= 115)
				{
					continue;
				}

				needsRedraw = true;

				shotPool.add(shot);
				activeShots.remove(shot);
			}
		}
	}

	/**
	 * Type 8 bricks are never hit, and types 10 and 9 step down to 9 and 11 instead of breaking.
	 * Any other brick is removed, may drop a pickup and scores in single player. After a pickup
	 * roll, hitDelay blocks further rolls for 60 ticks.
	 */
	private final void hitBrick(int brick)
	{
		byte type;

		if ((type = level.brickType(brick)) > 0 && type != 8)
		{
			if (type != 9 && type != 10)
			{
				if (hitDelay <= 0)
				{
					hitDelay = 60;

					if (gameMode == 0)
					{
						byte pickupType;

						// The tutorials force a life pickup first, then a baddie
						if (!tutorialMp && !tutorialSp || bonusRolls != 0 && tipShown)
						{
							// Outside the tutorials, a roll above 7 picks a bad pickup (from 6 up)
							// and otherwise a good one. The tutorials first force a type 1 pickup,
							// then after enough hits a type 7.
							if (!tutorialMp && !tutorialSp || (hitCounter >= 2 || !tutorialMp) && (hitCounter >= 1 || !tutorialSp))
							{
								byte roll;

								if ((roll = (byte) RandomUtil.between(0, 10)) > 7)
								{
									pickupType = (byte) RandomUtil.between(6, 10);
								}
								else
								{
									pickupType = (byte) RandomUtil.between(0, 6);
								}
							}
							else
							{
								pickupType = 7;
								lastRoll = -1;
								bonusRolls++;
							}
						}
						else
						{
							pickupType = 1;

							if (bonusRolls == 0)
							{
								bonusRolls = 1;
							}
							else
							{
								lastRoll = -1;
							}
						}

						// A pickup is dropped only if it differs from the last one and fits the
						// current state; for example no type 4 while the wall is up and no type 3
						// with more than two balls. With fewer than five bricks left the dropped
						// type becomes 0.
						if (pickupType != lastRoll && (fastTimer <= 0 || pickupType != 1)
								&& (pickupType != 0 || (level.bricksLeft <= 20 || currentLevel >= 20) && slowTimer <= 0 && fastTimer <= 0)
								&& (bricksTimer <= 0 || pickupType != 4)
								&& (pickupType != 3 || activeBalls.count <= 2) && (fastTimer <= 0 || pickupType != 3)
								&& (pickupType != 9 || ghostTimer <= 0 && currentLevel >= 3)
								&& (pickupType != 6 || level.shift <= 16 && level.shiftDirection <= 0 && currentLevel >= 4 && !level.upsideDown)
								&& (pickupType != 5 || level.shiftDirection >= 0 && level.shift != 0 && !level.upsideDown)
								&& (pickupType != 8 || !level.upsideDown && currentLevel >= 3))
						{
							if (level.bricksLeft < 5)
							{
								pickupType = 0;
							}

							lastRoll = pickupType;

							spawnPickup(level.brickX(brick), level.brickY(brick) + level.shift, pickupType);
						}
					}

					byte roll;

					if (gameMode == 1 && ((roll = (byte) RandomUtil.between(0, 10)) != lastRoll || roll != 2 && roll != 3 && roll != 0 && roll != 1)
							&& (roll != 5 || level.shiftDirection >= 0 && level.shift != 0 && !level.upsideDown)
							&& (bricksTimer <= 0 || roll != 4)
							&& (roll != 3 || activeBalls.count <= 2))
					{
						spawnPickup(level.brickX(brick), level.brickY(brick) + level.shift, roll);
					}
				}

				if (gameMode == 0)
				{
					// No points for grey/black bricks and life bricks
					if (type != 12 && type != 10 && type != 9)
					{
						// Points are type × difficulty, so a type 3 brick on hard gives 9; each
						// crossed threshold adds a life while lives are at most 6.
						score += (type * difficulty);

						scoreDirty = true;
					}

					if (lives <= 6 && score >= nextLifeScore)
					{
						lives++;

						nextLifeScore += lifeScoreStep;

						livesDirty = true;
					}
				}

				hudDirty = true;

				level.removeBrick(brick);
			}
			else if (type == 10)
			{
				level.setBrick(brick, (byte) 9, false);
			}
			else if (type == 9)
			{
				level.setBrick(brick, (byte) 11, false);
			}
		}

		energyDirty = true;
		barDirty = true;
	}

	/**
	 * Loses a life unless the cheat or a tutorial is active and places a new ball. With no lives
	 * left, single player shows the game-over popup and multiplayer reports a lost level.
	 */
	public final void ballLost()
	{
		cheatInput = "";

		setMusicPlaying(2, musicOption);

		if (lives > 0)
		{
			if (!cheatUnlocked && !tutorialSp && !tutorialMp)
			{
				lives -= 1;
			}

			placeBall();
			return;
		}

		popupLines.removeAllElements();

		if (gameMode == 0)
		{
			tutorialStep = 0;

			popupLines.addElement(resources.getText("gameover_sp"));

			showPopup(-1, true);
			setScreenState((byte) 26);
			return;
		}

		if (gameMode == 1)
		{
			finishLevel(0);
		}
	}

	/**
	 * Types 0..5, and 8 while upside down, take effect at once with the good-pickup music. The
	 * others act on the player in single player, but in multiplayer and its tutorial they are
	 * stored, up to four, to send to the opponent. Balls held by the paddle are released, and the
	 * pickup returns to its pool.
	 */
	private final void collectPickup(Pickup pickup)
	{
		if (vibraOption == 1)
		{
			vibrate(100, 300L);
		}

		if (pickup.type != 2 && pickup.type != 0 && pickup.type != 4 && pickup.type != 3 && pickup.type != 1 && pickup.type != 5 && (pickup.type != 8 || !level.upsideDown))
		{
			hitCounter++;

			if (gameMode == 0 && !tutorialMp)
			{
				applyPowerup(pickup.type);
			}
			else if ((gameMode == 1 || tutorialMp) && powerupCount < 4)
			{
				powerupCount += 1;
				baddieHudDirty = true;

				// In the multiplayer tutorial the second stored pickup opens the tip about sending
				// it.
				if (tutorialMp && hitCounter == 2)
				{
					screenState = 30;
					tutorialStep = 30;
					tutorialLines = wrapText(resources.getText("TUT22b"), textFont, 115);

					tutorialHint = 66;

					setPopupLines(tutorialLines);

					showPopup(-1, true);
					hitCounter = 3;
				}
			}

			setMusicPlaying(1, musicOption);
		}
		else
		{
			applyPowerup(pickup.type);

			setMusicPlaying(0, musicOption);

			if ((tutorialMp || tutorialSp) && firstHitTip && pickup.type == 1)
			{
				screenState = 30;
				tutorialStep = 30;
				tutorialLines = wrapText(resources.getText("TUT22a"), textFont, 115);
				tutorialHint = 3;

				setPopupLines(tutorialLines);

				showPopup(-1, true);

				tipShown = true;
				firstHitTip = false;
			}
		}

		Enumeration balls = activeBalls.elements();

		while (balls.hasMoreElements())
		{
			Ball ball;

			if ((ball = (Ball) balls.nextElement()) != null && ball.collidesWith(paddle) && ball.dy == 0)
			{
				ball.dy = -1;
				ball.dx = paddle.bounceDirection(ball.x);
			}
		}

		ballPickupPool.add(pickup);
		activePickups.remove(pickup);
		needsRedraw = true;
	}

	/**
	 * Takes a pooled pickup if there is one; frame 0 shows good types (0..5) and frame 5 bad ones.
	 * In the tutorials the first good and the first bad drop open a tip. The level position is
	 * turned into play-field coordinates.
	 */
	private final void spawnPickup(int x, int y, byte val)
	{
		Pickup pickup;

		if ((pickup = (Pickup) ballPickupPool.first()) != null)
		{
			ballPickupPool.remove(pickup);

			activePickups.add(pickup);

			pickup.image = resources.getImage("pickups");

			pickup.height = 5;
			pickup.width = 10;

			switch (val)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					pickup.frame = 0;

					if (!tutorialMp && !tutorialSp || !firstPickupTip)
					{
						break;
					}

					screenState = 30;
					tutorialStep = 30;
					tutorialLines = wrapText(resources.getText("TUT15"), textFont, 115);
					tutorialHint = 1;

					setPopupLines(tutorialLines);

					showPopup(-1, true);

					firstPickupTip = false;
					break;

				default:
					pickup.frame = 5;

					if (!tutorialMp && !tutorialSp || !secondPickupTip)
					{
						break;
					}

					screenState = 30;

					tutorialStep = 30;

					if (tutorialSp)
					{
						tutorialLines = wrapText(resources.getText("TUT16"), textFont, 115);
					}
					else
					{
						tutorialLines = wrapText(resources.getText("TUT17"), textFont, 115);
					}

					tutorialHint = 2;

					setPopupLines(tutorialLines);

					showPopup(-1, true);
					secondPickupTip = false;
					break;
			}

			pickup.type = val;

			if (x + pickup.width < 124)
			{
				pickup.x = x;
			}
			else
			{
				pickup.x = 124 - pickup.width - 1;
			}

			pickup.y = y + level.top - 36 - level.shift;

			pickup.prevX = pickup.x;
			pickup.prevY = pickup.y;

			pickup.originX = 4;
			pickup.originY = 36;
			pickup.dx = 0;
			pickup.dy = 2;
		}
	}

	/**
	 * Host side of a round end. While rounds remain, ordered play takes the next level and wraps
	 * within the ten-level band (band 1: level 19 → 20 → 10), random play picks from the band; the
	 * guest is told with an NL event. After the last round a GO event ends the match and the
	 * summary is shown.
	 */
	private final void advanceLevel()
	{
		roundsPlayed++;

		if (roundsPlayed < roundSetting)
		{
			int levelNr = currentLevel;

			if (gameMode == 1)
			{
				levelNr++;

				if (levelOrder == levelMode)
				{
					int limit = 10 + levelIndex * 10;

					if (levelIndex == 4)
					{
						limit = 29;
					}

					if (levelNr >= limit)
					{
						if (levelIndex == 4)
						{
							levelNr = 0;
						}
						else
						{
							levelNr -= 10;
						}
					}
				}
				else
				{
					levelNr = randomLevel();
				}
			}

			eventData.clear();
			eventData.put("EVENT", "NL");
			eventData.put("SL", new Integer(levelNr));
			sendEvent(eventData);
			loadLevel((byte) levelNr);
			return;
		}

		searchPending = false;
		eventData.clear();
		eventData.put("EVENT", "GO");
		sendEvent(eventData);
		showGameOver();
	}

	/**
	 * Sends the match setup (ID event: start level, order, rounds) and resets the round counters.
	 * Ordered play starts at levelIndex × 10 for a new match, for example band 2 starts at 20, and
	 * otherwise continues after the current level.
	 */
	private final void sendGameSetup()
	{
		eventData.clear();
		eventData.put("EVENT", "ID");
		roundsPlayed = 0;
		wonCount = 0;
		lostCount = 0;
		tieCount = 0;

		byte startLevelNr;

		if (orderIndex == 0)
		{
			if (currentLevel < 0)
			{
				startLevelNr = (byte) (levelIndex * 10);
			}
			else
			{
				currentLevel++;
				startLevelNr = currentLevel;
			}
		}
		else
		{
			startLevelNr = randomLevel();
		}

		currentLevel = startLevelNr;
		eventData.put("SL", new Integer(startLevelNr));
		eventData.put("LO", new Integer(orderIndex));
		eventData.put("NG", new Integer(roundCount));
		sendEvent(eventData);
	}

	/**
	 * Reports the end of the own level with OF: LW 1 when all bricks are cleared, 0 when the lives
	 * ran out. The reply from the other side decides the round in onEvent.
	 */
	private final void finishLevel(int won)
	{
		levelFinishedShown = true;
		popupLines.removeAllElements();
		popupLines.addElement(resources.getText("LVL_FINISHED1"));
		popupLines.addElement(resources.getText("LVL_FINISHED2"));
		popupLines.addElement(resources.getText("LVL_FINISHED3"));
		showPopup(-1, false);
		setScreenState((byte) 27);
		eventData.clear();
		eventData.put("EVENT", "OF");
		eventData.put("LW", new Integer(won));
		sendEvent(eventData);
	}

	/**
	 * A guest adds a line saying it waits for the host, who decides the next level.
	 */
	private final void roundWon()
	{
		wonCount++;
		messageText = resources.getText("WON2");

		if (remoteActive == 1)
		{
			messageText = messageText + " <BR> ";
			messageText = messageText + resources.getText("WAIT_FOR_HOST");
		}

		resetHudFlags();
		setScreenState((byte) 20);
	}

	private final void roundTied()
	{
		tieCount++;
		messageText = resources.getText("TIE2");

		if (remoteActive == 1)
		{
			messageText = messageText + " <BR> ";
			messageText = messageText + resources.getText("WAIT_FOR_HOST");
		}

		resetHudFlags();
		setScreenState((byte) 20);
	}

	private final void roundLost()
	{
		lostCount++;
		messageText = resources.getText("LVL_FINISHED1");

		if (remoteActive == 1)
		{
			messageText = messageText + " <BR> ";
			messageText = messageText + resources.getText("WAIT_FOR_HOST");
		}

		resetHudFlags();
		setScreenState((byte) 20);
	}

	/**
	 * Builds the match summary from the win and loss counts; <BR> markers become line breaks when
	 * wrapped.
	 */
	private final void showGameOver()
	{
		messageText = resources.getText("GAMEOVER");
		messageText = messageText + " <BR> ";
		messageText = messageText + resources.getText("WON1");
		messageText = messageText + wonCount;
		messageText = messageText + " <BR> ";
		messageText = messageText + resources.getText("LOST1");
		messageText = messageText + lostCount;
		messageText = messageText + " <BR> ";

		if (wonCount > lostCount)
		{
			messageText = messageText + resources.getText("GAMEOVER_WON");
		}
		else if (wonCount < lostCount)
		{
			messageText = messageText + resources.getText("GAMEOVER_LOST") + " " + playerName;
		}
		else
		{
			messageText = messageText + resources.getText("GAMEOVER_TIE");
		}

		setScreenState((byte) 22);
	}

	/**
	 * Single player: the next level loads unless the trial level limit is reached (state 51).
	 * After level 29 the progress is reset to 0, hard is selected and the congratulations popup
	 * shows in state 29. In the tutorials, clearing the level shows the final text with step 100.
	 */
	private final void nextLevel()
	{
		if (!tutorialMp && !tutorialSp)
		{
			setScreenState((byte) 25);
			clearLevel();
			currentLevel++;

			if (gameMode == 0)
			{
				if (currentLevel >= trialLevels && trialLevels != -1)
				{
					setScreenState((byte) 51);
					return;
				}

				if (currentLevel < 30)
				{
					loadLevel(currentLevel);
					return;
				}

				loadLevel((byte) 0);
				currentLevel = 29;
				popupLines.removeAllElements();
				popupLines.addElement(resources.getText("Congratulations"));
				popupLines.addElement("");
				popupLines.addElement(resources.getText("YouHaveBeaten"));
				popupLines.addElement(resources.getText("AllStages"));
				popupLines.addElement("");
				popupLines.addElement(resources.getText("ConsiderYourself"));

				String rank;

				if (difficulty == 2)
				{
					rank = resources.getText("Good");
				}
				else
				{
					rank = resources.getText("Perfect");
				}

				popupLines.addElement(resources.getText("A") + rank + resources.getText("Player"));
				popupLines.addElement("");

				if (difficulty == 2)
				{
					popupLines.addElement(resources.getText("NowTryTheHardLevel1"));
					popupLines.addElement(resources.getText("NowTryTheHardLevel2"));
				}
				else
				{
					popupLines.addElement(resources.getText("WeAdoreYou"));
				}

				popupLines.addElement("");
				popupLines.addElement(resources.getText("PressFire"));
				writeRecordStore("highestLevel", new String[] {"0"});
				highestLevel = 0;
				difficulty = 3;
				showPopup(-1, true);
				setScreenState((byte) 29);
			}

			return;
		}

		if (tutorialSp)
		{
			tutorialLines = wrapText(resources.getText("TUT22"), textFont, 115);
		}
		else
		{
			tutorialLines = wrapText(resources.getText("TUT22mp"), textFont, 115);
		}

		setPopupLines(tutorialLines);
		showPopup(-1, true);
		tutorialStep = 100;
		setScreenState((byte) 30);
	}

	/**
	 * Picks a level from the selected band; band 3 spans all levels.
	 */
	private final byte randomLevel()
	{
		byte levelNr = 0;

		switch (levelIndex)
		{
			case 0:
				levelNr = (byte) RandomUtil.between(0, 10);
				break;
			case 1:
				levelNr = (byte) RandomUtil.between(11, 20);
				break;
			case 2:
				levelNr = (byte) RandomUtil.between(21, 30);
				break;
			case 3:
				levelNr = (byte) RandomUtil.between(0, 30);
				break;
			default:
				break;
		}

		return levelNr;
	}

	/**
	 * Sets every ball's frame: 0 normal, 6 while flash is active, 12 while freeze is active.
	 */
	private final void clearBallEffects()
	{
		Enumeration enumeration = activeBalls.elements();

		while (enumeration.hasMoreElements())
		{
			Ball ball = (Ball) enumeration.nextElement();

			ball.frame = 0;

			if (flashCountdown > 0)
			{
				ball.frame = 6;
			}

			if (freezeTimer > 0)
			{
				ball.frame = 12;
			}
		}
	}

	/**
	 * The paddle image holds one row per length, offset by three rows when upside down: fast uses
	 * row 2, slow row 1, normal row 0.
	 */
	private final void updatePaddleLength()
	{
		if (level != null && paddle != null)
		{
			int base = level.upsideDown ? 3 * paddle.height : 0;

			if (fastTimer > 0)
			{
				paddle.frame = paddle.height * 2 + base;
				return;
			}

			if (slowTimer > 0)
			{
				paddle.frame = paddle.height * 1 + base;
				return;
			}

			paddle.frame = 0 + base;
		}
	}

	/**
	 * Any power cancels a pending level shift and resets the shot cooldown first. placeBall calls
	 * it with -1 only to refresh the paddle and ball frames.
	 */
	private final void applyPowerup(byte type)
	{
		level.shiftTimer = -1;
		bonusTimer = -1;

		switch (type)
		{
			case 0:
				slowTimer = 700;
				fastTimer = -1;
				break;
			case 1:
				bonusTimer = 10;
				fastTimer = 700;
				slowTimer = -1;
				break;
			case 2:
				freezeTimer = 200;
				break;
			case 3:
				splitBall();
				break;
			case 4:
				bricksTimer = 350;
				break;
			case 5:
				level.shiftTimer = 30;
				level.shiftDirection = -1;
				break;
			case 6:
				level.shiftTimer = 30;
				level.shiftDirection = 1;
				break;
			case 7:
				flashCountdown = 350;
				slowTimer = -1;
				fastTimer = -1;
				break;
			case 8:
				// Reversal mirrors the level and shows a short popup; if the flash effect is
				// running it ends on the next tick.
				if (!level.upsideDown)
				{
					if (flashCountdown > 0)
					{
						flashCountdown = 0;
						needsRedraw = true;
					}

					popupLines.removeAllElements();
					popupLines.addElement(resources.getText("reverse"));
					mirrorLevel();
					showPopup(50, true);
					setScreenState((byte) 27);
				}
				break;
			case 9:
				ghostTimer = 90;
				break;
			default:
				break;
		}

		updatePaddleLength();
		clearBallEffects();
	}

	/**
	 * Loads level file levelNr + 1 (225 bytes); a missing file falls back to level 0. Single
	 * player records a new highest level first.
	 */
	private final void loadLevel(byte levelNr)
	{
		powerupCount = 0;
		pendingPowerType = -1;
		levelFinishedShown = false;
		setScreenState((byte) 25);
		currentLevel = levelNr;

		if (gameMode == 0 && highestLevel < currentLevel)
		{
			writeRecordStore("highestLevel", new String[] {"" + currentLevel});
			highestLevel = currentLevel;
		}

		tileData = new byte[225];

		InputStream resourceAsStream = Object.class.getResourceAsStream("/" + (currentLevel + 1) + ".dat");

		if (resourceAsStream == null)
		{
			currentLevel = 0;
			resourceAsStream = Object.class.getResourceAsStream("/" + (currentLevel + 1) + ".dat");
		}

		DataInputStream stream = new DataInputStream(resourceAsStream);

		try
		{
			for (int i = 0; i < 225; i++)
			{
				tileData[i] = stream.readByte();
			}

			stream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		Image background = getBackgroundImage();
		Image bricks = getBrickImage();

		scrollOffset = 0;
		scrollLimit = background.getHeight() - 115;
		level = new Level(tileData, bricks, background, (byte) 8, (byte) 4, (byte) 15, (byte) 0, 4, 36, -scrollLimit);

		// Hard moves the ball 4 pixels per tick and lets the height-based speed drop to 1; easy
		// keeps it at 3.
		if (difficulty == 3)
		{
			ballStep = 4;
			ballStepMin = 1;
		}
		else
		{
			ballStep = 3;
			ballStepMin = 3;
		}

		if (ballStepMin <= 0)
		{
			ballStepMin = 1;
		}

		// Levels 0..9 start with 2 lives, 10..19 with 3, 20..29 with 4. Single player below level
		// 20 gains one life if under that value, from level 20 it is set to it; multiplayer always
		// starts at it.
		lifeBase = (byte) (currentLevel / 10 + 2);

		if (gameMode == 0 && lives < lifeBase)
		{
			if (currentLevel < 20)
			{
				lives++;
			}
			else
			{
				lives = lifeBase;
			}
		}

		if (gameMode == 1)
		{
			lives = lifeBase;
			startingBricks = level.bricksLeft;
		}

		setScreenState(prevScreenState);
		placeBall();
	}

	/**
	 * Clears effects and active objects, centres the paddle and puts a fresh ball on it. The state
	 * is set to 23 and then to 27 with a 50-tick "ready" popup, so when the popup ends play
	 * resumes in 23. The tutorial state 30 is kept.
	 */
	private final void placeBall()
	{
		if (screenState != 30)
		{
			setScreenState((byte) 25);
		}

		System.gc();

		if (activePickups.count > 0 || activePickups.count > 0 || activeBalls.count > 0)
		{
			clearActive();
		}

		if (level.upsideDown)
		{
			level.top = 36 + level.shift;
			level.relayout();
		}

		levelPaused = false;
		needsRedraw = true;
		resetHudFlags();
		cheatUnlocked = false;
		freezeTimer = -1;
		flashCountdown = -1;
		bricksTimer = -1;
		ghostTimer = -1;
		reverseTimer = -1;
		fastTimer = -1;
		slowTimer = -1;

		paddle.x = 62 - paddle.width / 2;
		paddle.y = 115 - paddle.height - 4;

		Ball ball = (Ball) ballPool.first();
		activeBalls.add(ball);
		ballPool.remove(ball);

		ball.x = paddle.x + (paddle.width - ball.width) / 2;
		ball.y = paddle.y - ball.height;
		ball.originX = 4;
		ball.originY = 36;

		applyPowerup((byte) -1);

		if (screenState != 30)
		{
			setScreenState((byte) 23);
		}

		popupLines.removeAllElements();
		popupLines.addElement(resources.getText("ready"));
		showPopup(50, true);

		if (screenState != 30)
		{
			setScreenState((byte) 27);
		}
	}

	/**
	 * Adds up to two balls from the pool beside the first ball, mirroring its direction; a zero
	 * direction is replaced so each new ball moves.
	 */
	private final void splitBall()
	{
		ballPool.elements();

		Ball ball;

		if ((ball = (Ball) activeBalls.first()) != null)
		{
			for (int i = 0; i < 2; i++)
			{
				Ball extra;

				if (ballPool.count > 0 && (extra = (Ball) ballPool.first()) != null)
				{
					activeBalls.add(extra);
					ballPool.remove(extra);

					switch (i)
					{
						case 0:
							extra.x = ball.x - ball.width;
							extra.y = ball.y - ball.height;
							extra.dx = -ball.dx;

							if (extra.dx == 0)
							{
								extra.dx = -1;
							}

							extra.dy = ball.dy;

							if (extra.dy == 0)
							{
								extra.dy = -1;
							}
							break;
						case 1:
							extra.x = ball.x + ball.width;
							extra.y = ball.y - ball.height;
							extra.dx = ball.dx;

							if (extra.dx == 0)
							{
								extra.dx = 1;
							}

							extra.dy = -ball.dy;

							if (extra.dy == 0)
							{
								extra.dy = -1;
							}
							break;
						case 2:
							extra.x = ball.x - ball.width;
							extra.y = ball.y + ball.height;
							extra.dx = -ball.dx;

							if (extra.dx == 0)
							{
								extra.dx = -2;
							}

							extra.dy = -ball.dy;

							if (extra.dy == 0)
							{
								extra.dy = -1;
							}
							break;
						default:
							break;
					}

					byte yOffset = level.upsideDown ? (byte) extra.height : 0;
					int step = level.upsideDown ? -1 : 1;

					// Push the new ball out of indestructible bricks
					while (level.brickType(level.tileIndexAt(extra.x, extra.y + yOffset)) == 8)
					{
						extra.y += step * 4;
					}
				}
			}
		}
	}

	/**
	 * Drops the level, the pools, the popup lines and the paddle; only stopGame calls this, after
	 * running is cleared.
	 */
	public final void releaseResources()
	{
		if (level != null)
		{
			level.release();
			level = null;
		}

		if (ballPickupPool != null)
		{
			ballPickupPool.clear();
			ballPickupPool = null;
		}

		if (activePickups != null)
		{
			activePickups.clear();
			activePickups = null;
		}

		if (activeShots != null)
		{
			activeShots.clear();
			activeShots = null;
		}

		if (shotPool != null)
		{
			shotPool.clear();
			shotPool = null;
		}

		if (activeBalls != null)
		{
			activeBalls.clear();
			activeBalls = null;
		}

		if (ballPool != null)
		{
			ballPool.clear();
			ballPool = null;
		}

		if (popupLines != null)
		{
			popupLines.removeAllElements();
			popupLines = null;
		}

		if (paddle != null)
		{
			paddle = null;
		}
	}

	/**
	 * Fall speed of a pickup grows with its height in the field: 1 + (40 + y) / 57, so y 0 gives
	 * 1, y 20 gives 2, y 80 gives 3. Upside down it is negative and measured from the bottom.
	 */
	private final int levelDirection(int y)
	{
		int speed;

		if (!level.upsideDown)
		{
			speed = 1 + (40 + y) / 57;
		}
		else
		{
			speed = -(1 + (111 - y) / 57);
		}

		if (speed == 0)
		{
			speed = level.upsideDown ? -1 : 1;
		}

		return speed;
	}

	private final void clearShots()
	{
		Enumeration enumeration = activeShots.elements();

		while (enumeration.hasMoreElements())
		{
			Sprite shot = (Sprite) enumeration.nextElement();
			shotPool.add(shot);
			activeShots.remove(shot);
		}
	}

	/**
	 * Returns every active object to its pool, then empties the active lists.
	 */
	public final void clearActive()
	{
		Enumeration pickups = activePickups.elements();

		while (pickups.hasMoreElements())
		{
			Pickup pickup = (Pickup) pickups.nextElement();
			ballPickupPool.add(pickup);
			activePickups.remove(pickup);
		}

		Enumeration shots = activeShots.elements();

		while (shots.hasMoreElements())
		{
			Sprite shot = (Sprite) shots.nextElement();
			shotPool.add(shot);
			activeShots.remove(shot);
		}

		Enumeration balls = activeBalls.elements();

		while (balls.hasMoreElements())
		{
			Ball ball = (Ball) balls.nextElement();
			ballPool.add(ball);
			activeBalls.remove(ball);
		}

		activeShots.clear();
		activePickups.clear();
		activeBalls.clear();
	}

	/**
	 * Repaints the background only where a sprite was last frame, unless needsRedraw asks for the
	 * whole field. During the flash effect the field is filled black instead.
	 */
	private final void drawLevelArea(GameGraphics g)
	{
		Image image = getBackgroundImage();
		int bgY = scrollOffset - scrollLimit;

		if (flashCountdown <= 0)
		{
			g.translate(4, 36);
			g.setClip(0, 0, 124, 115);

			if (needsRedraw)
			{
				g.translate(0, -scrollLimit);

				if (image != null)
				{
					g.drawImage(image, 0, scrollOffset, 20);
				}

				needsRedraw = false;
				g.translate(0, scrollLimit);
			}

			// Restore the background only where sprites have moved
			Enumeration balls = activeBalls.elements();

			while (balls.hasMoreElements())
			{
				Sprite sprite = (Sprite) balls.nextElement();

				if (sprite.prevX == sprite.x && sprite.prevY == sprite.y)
				{
					continue;
				}

				g.setClip(sprite.prevX, sprite.prevY, sprite.width, sprite.height);
				g.drawImage(image, 0, bgY, 20);
				sprite.prevX = sprite.x;
				sprite.prevY = sprite.y;
			}

			Enumeration pickups = activePickups.elements();

			while (pickups.hasMoreElements())
			{
				Sprite sprite = (Sprite) pickups.nextElement();

				if (sprite.prevX == sprite.x && sprite.prevY == sprite.y)
				{
					continue;
				}

				g.setClip(sprite.prevX, sprite.prevY, sprite.width, sprite.height);
				g.drawImage(image, 0, bgY, 20);
				sprite.prevX = sprite.x;
				sprite.prevY = sprite.y;
			}

			Enumeration shots = activeShots.elements();

			while (shots.hasMoreElements())
			{
				Sprite sprite = (Sprite) shots.nextElement();

				if (sprite.prevX == sprite.x && sprite.prevY == sprite.y)
				{
					continue;
				}

				g.setClip(sprite.prevX, sprite.prevY, sprite.width, sprite.height);
				g.drawImage(image, 0, bgY, 20);
				sprite.prevX = sprite.x;
				sprite.prevY = sprite.y;
			}

			if (paddle != null && paddle.prevX != paddle.x || paddle.prevY != paddle.y)
			{
				g.setClip(paddle.prevX, paddle.prevY, paddle.width, paddle.height);
				g.drawImage(image, 0, bgY, 20);
				paddle.prevX = paddle.x;
				paddle.prevY = paddle.y;
			}

			g.translate(-4, -36);
			return;
		}

		g.setClip(4, 36, 124, 115);
		g.setColorRgb(0, 0, 0);
		g.fillRect(4, 36, 124, 115);
	}

	/**
	 * Draws the bricks, paddle, sprites and wall on top of the restored background; bricks are
	 * hidden during the flash effect.
	 */
	private final void drawScene(GameGraphics g)
	{
		bufferGraphics.setClip(0, 0, getWidth(), 151);

		if (flashCountdown <= 0 && level != null)
		{
			level.render(g);
		}

		if (paddle != null)
		{
			paddle.draw(g);
		}

		if (activePickups != null && activePickups.count > 0)
		{
			drawSprites(activePickups, g);
		}

		if (activeShots != null && activeShots.count > 0)
		{
			drawSprites(activeShots, g);
		}

		if (activeBalls != null)
		{
			drawSprites(activeBalls, g);
		}

		if (bricksTimer > 0)
		{
			drawWall(g);
		}

		if (cheatTimer > 0)
		{
			cheatTimer--;
			g.setColor(0);
			g.drawString(resources.getText("CHEATSACT"), 10, 111, 20);

			if (cheatTimer == 0)
			{
				needsRedraw = true;
			}
		}
	}

	/**
	 * Sprites at or below y 115 are outside the field and are not drawn.
	 */
	private final void drawSprites(ObjectList list, GameGraphics g)
	{
		Enumeration enumeration = list.elements();

		while (enumeration.hasMoreElements())
		{
			Sprite sprite;

			if ((sprite = (Sprite) enumeration.nextElement()) != null && sprite.y < 115)
			{
				sprite.draw(g);
			}
		}
	}

	private final void resetHudFlags()
	{
		borderDirty = true;
		hudDirty = true;
		livesDirty = true;
		energyDirty = true;
		levelNameDirty = true;
		barDirty = true;
		baddieHudDirty = true;
		scoreDirty = true;
		clockDirty = true;
	}

	/**
	 * Flips the level between normal and upside down: the brick rows move to the other end, and
	 * the paddle and every ball are mirrored. Balls are turned to move away from the new paddle
	 * side. Going upside down starts the 700-tick reversal timer.
	 */
	private final void mirrorLevel()
	{
		clearShots();

		if (!level.upsideDown)
		{
			reverseTimer = 700;
			level.top = 151 - level.getRowsHeight() - level.shift;
			paddle.y = 4;
		}
		else
		{
			level.top = 36 + level.shift;
			paddle.y = 111 - paddle.height;
		}

		level.relayout();

		Enumeration enumeration = activeBalls.elements();

		while (enumeration.hasMoreElements())
		{
			Ball ball;

			if ((ball = (Ball) enumeration.nextElement()) != null)
			{
				ball.x = 124 - ball.x - ball.width;
				ball.y = 115 - ball.y - ball.height;

				if (level.upsideDown)
				{
					if (ball.dy < 0)
					{
						ball.reverseY();
					}

					continue;
				}

				if (ball.dy > 0)
				{
					ball.reverseY();
				}
			}
		}

		paddle.x = 124 - paddle.x - paddle.width;
		updatePaddleLength();
		needsRedraw = true;
	}

	/**
	 * Starts a popup: timer -1 waits for a key. The width is the widest line plus 24, capped at
	 * 127, and the height starts at 0 so drawPopup animates it open.
	 */
	private final void showPopup(int timer, boolean closable)
	{
		popupTimer = timer;
		popupClosable = closable;
		popupWidth = 0;
		levelPaused = true;
		needsRedraw = true;
		popupHeight = 0;

		for (int i = 0; i < popupLines.size(); i++)
		{
			int stringWidth = textFont.stringWidth((String) popupLines.elementAt(i));

			if (popupWidth < stringWidth + 24)
			{
				popupWidth = stringWidth + 24;
			}

			if (popupWidth >= 127)
			{
				popupWidth = 127;
			}
		}
	}

	private final void setPopupLines(String[] lines)
	{
		popupLines.removeAllElements();

		for (int i = 0; i < lines.length; i++)
		{
			popupLines.addElement(lines[i]);
		}
	}

	/**
	 * The previous state is recorded on every change; synchronized because the game thread, key
	 * events and network callbacks all change screens.
	 */
	public final synchronized void setScreenState(byte screenState)
	{
		prevScreenState = this.screenState;
		this.screenState = screenState;
	}

	/**
	 * Shows the status dialog (state 8) without countdown; null shows the generic wait text.
	 */
	private final synchronized void showStatus(String text)
	{
		countdownSec = -2;
		setScreenState((byte) 8);

		if (text == null)
		{
			messageText = resources.getText("WAIT");
			return;
		}

		messageText = text;
	}

	/**
	 * Code 107 also resets the login and the menu before the error dialog.
	 */
	private final synchronized void showError(int code)
	{
		if (code == 107)
		{
			loggedIn = false;
			showMainMenu();
		}

		Display.getDisplay(midlet).setCurrent(this);
		setScreenState((byte) 6);
	}

	private final synchronized void showMenu(String[] menu, byte state, int selection)
	{
		currentMenu = menu;
		menuSelection = selection;
		menuDirty = true;
		setScreenState(state);
	}

	/**
	 * After a failed login the account status is requested instead of showing the multiplayer
	 * menu.
	 */
	private final void showMultiMenu()
	{
		statusText = "";

		if (loginFailed)
		{
			showStatus(resources.getText("RECAB"));
			requestBilling();
		}
		else
		{
			showMenu(multiItems, (byte) 0, 0);
		}

		repaint();
		serviceRepaints();
	}

	/**
	 * Fills both single-player menus and reads the stored difficulty. Without progress
	 * (highestLevel 0) the shorter menu without continue is shown. The local highscores are
	 * loaded, or written with the defaults when none are stored.
	 */
	private final synchronized void loadDifficultyMenu()
	{
		difficultyMenu[0] = resources.getText("SINGLE2");
		difficultyMenu[1] = resources.getText("SINGLE1");
		difficultyMenu[2] = resources.getText("MULTI4");
		difficultyMenu[3] = resources.getText("SINGLE4");
		difficultyMenuAlt[0] = resources.getText("SINGLE1");
		difficultyMenuAlt[1] = resources.getText("MULTI4");
		difficultyMenuAlt[2] = resources.getText("SINGLE4");

		String[] lines;

		if ((lines = readRecordStore("Difficulty", 1)) != null && lines[0] != null)
		{
			if (lines[0].equals("easy"))
			{
				difficulty = 2;
			}
			else if (lines[0].equals("hard"))
			{
				difficulty = 3;
			}
		}

		statusText = "";
		loginFailed = false;

		if (highestLevel == 0)
		{
			showMenu(difficultyMenuAlt, (byte) 0, 0);
		}
		else
		{
			showMenu(difficultyMenu, (byte) 0, 0);
		}

		String[] scores;

		if ((scores = readRecordStore("highscore", 10)) == null)
		{
			writeRecordStore("highscore", highscoreEntries);
			return;
		}

		highscoreEntries = scores;
	}

	/**
	 * Resets the match options so a new match starts from band 0, ordered, one round.
	 */
	public final synchronized void showMultiOptions()
	{
		levelIndex = 0;
		orderIndex = 0;
		roundCount = 1;
		currentLevel = -1;
		Display.getDisplay(midlet).setCurrent(this);
		statusText = resources.getText("NEWGAME");
		showMenu(multiOptionItems, (byte) 0, 0);
	}

	/**
	 * From a popup (state 27) the state under the popup is kept as the previous state, so resuming
	 * returns to play and not to the popup.
	 */
	private final synchronized void showPauseMenu()
	{
		if (screenState == 26)
		{
			return;
		}

		byte savedState = -1;
		loadMusicPlayers();
		statusText = resources.getText("PAUSE");

		if (screenState == 27)
		{
			savedState = prevScreenState;
		}

		if (gameMode == 0)
		{
			showMenu(singleGameMenu, (byte) 18, 0);
		}
		else
		{
			showMenu(multiGameMenu, (byte) 18, 0);
		}

		if (savedState >= 0)
		{
			prevScreenState = savedState;
		}
	}

	/**
	 * When logged in, this only logs out; handleLogoutResult shows the menu afterwards.
	 */
	public final synchronized void showMainMenu()
	{
		cheatUnlocked = false;
		statusText = "";
		errorMessage = "";

		if (loggedIn)
		{
			logout();
			return;
		}

		loginFailed = false;
		showMenu(mainMenuItems, (byte) 0, 0);
	}

	/**
	 * Form types 1, 2 and 7 return to the main menu, 5 to the multiplayer menu, and 6 (highscore
	 * entry) to the highscore list.
	 */
	public final void onFormClosed(int formType)
	{
		Display.getDisplay(midlet).setCurrent(this);

		switch (formType)
		{
			case 1:
			case 2:
			case 7:
				showMainMenu();
				return;
			case 5:
				showMultiMenu();
				return;
			case 6:
				setScreenState((byte) 10);
				break;
			default:
				break;
		}
	}

	/**
	 * Types 0 and 5 bring the opponent and start the network game; type 2 during a search ends the
	 * match with state 13; type 4 about the local actor makes this device the host. Type 8 carries
	 * the game events.
	 */
	public final void onEvent(int type, Hashtable data)
	{
		if (type != 5 && type != 0)
		{
			if (type == 2 && searchPending)
			{
				if (screenState != 3)
				{
					wonCount++;
				}

				setScreenState((byte) 13);
				return;
			}

			if (type == 8)
			{
				eventData = (Hashtable) data.get("Data");

				String event = (String) eventData.get("EVENT");

				// Setup from the host: start the same level and reply with the own brick count.
				if (event.equals("ID"))
				{
					byte startLevelNr = (byte) ((Integer) eventData.get("SL")).intValue();
					byte order = (byte) ((Integer) eventData.get("LO")).intValue();
					roundSetting = (byte) ((Integer) eventData.get("NG")).intValue();
					startLevel((byte) 1, startLevelNr, order);
					eventData.clear();
					eventData.put("EVENT", "GT");
					eventData.put("BL", new Integer(level.bricksLeft));
					eventData.put("TP", new Integer(-1));
					sendEvent(eventData);
				}
				else if (event.equals("NL"))
				{
					loadLevel(((Integer) eventData.get("SL")).byteValue());
					eventData.clear();
					eventData.put("EVENT", "GT");
					eventData.put("BL", new Integer(level.bricksLeft));
					eventData.put("TP", new Integer(-1));
					sendEvent(eventData);
				}
				else if (event.equals("GO"))
				{
					searchPending = false;
					showGameOver();
				}
				else if (event.equals("GT"))
				{
					// GT events keep the two devices in step: the opponent's brick count is
					// stored, a received power is applied during play, and the reply carries the
					// own count and the power waiting to be sent.
					if (screenState == 23 || screenState == 24 || screenState == 18 || screenState == 27)
					{
						startingBricks = (Integer) eventData.get("BL");

						byte powerType;

						if ((powerType = ((Integer) eventData.get("TP")).byteValue()) >= 0 && screenState != 18 && screenState != 27)
						{
							applyPowerup(powerType);
						}

						eventData.clear();
						eventData.put("EVENT", "GT");
						eventData.put("BL", new Integer(level.bricksLeft));
						eventData.put("TP", new Integer(pendingPowerType));
						pendingPowerType = -1;
						sendEvent(eventData);
					}
				}
				else if (event.equals("OF"))
				{
					int levelWon;

					// LW 1: the opponent cleared its level. If bricks remain here this round is
					// lost (OL tells the opponent it won); if both cleared, it is a tie (OT). LW
					// 0: the opponent ran out of lives; if this side had already finished with
					// bricks left it is a tie, otherwise this side wins (OW). A reply is sent only
					// when this side had not finished yet.
					if ((levelWon = ((Integer) eventData.get("LW")).intValue()) == 1)
					{
						if (level.bricksLeft > 0)
						{
							if (!levelFinishedShown)
							{
								eventData.clear();
								eventData.put("EVENT", "OL");
								sendEvent(eventData);
							}

							roundLost();
						}
						else if (level.bricksLeft == 0)
						{
							if (!levelFinishedShown)
							{
								eventData.clear();
								eventData.put("EVENT", "OT");
								sendEvent(eventData);
							}

							roundTied();
						}
					}
					else if (levelWon == 0)
					{
						if (levelFinishedShown && level.bricksLeft > 0)
						{
							roundTied();
						}
						else
						{
							if (!levelFinishedShown)
							{
								eventData.clear();
								eventData.put("EVENT", "OW");
								sendEvent(eventData);
							}

							roundWon();
						}
					}

					powerupCount = 0;
				}
				else if (event.equals("OL"))
				{
					roundWon();
				}
				else if (event.equals("OW"))
				{
					roundLost();
				}
				else if (event.equals("OT"))
				{
					roundTied();
				}

				return;
			}

			if (type == 4 && networkSession.game.localActorNr == ((Integer) data.get("ActorNr")).intValue())
			{
				remoteActive = 0;
			}

			return;
		}

		if (type == 5)
		{
			playerName = (String) data.get("Username");
			actorNr = (Integer) data.get("ActorNr");
		}
		else
		{
			actorNr = networkSession.game.opponentActorNr();
			playerName = networkSession.game.playerName(actorNr);
		}

		networkSession.game.startGame();
	}

	/**
	 * Draws a 12-pixel status bar 18 pixels above the menu's first row.
	 */
	public final void drawStatusBox(int y, GameGraphics g)
	{
		int top = y - 18;
		int textY = top + 2;

		g.fillPolygon(new int[] {6, 126, 126, 6}, 0, new int[] {top, top, top + 12, top + 12}, 0, 4, -294625018);
		drawTextLine(g, statusText, 66, textY, 17, false, listTextColor, false, false);
	}

	/**
	 * Height is rows × 12 + 4, with 15 for one row and 12 for -1 (the bar behind a selected line);
	 * a width of 120 starts at x 6.
	 */
	private final void drawHighlightBox(GameGraphics g, int rows, int unused, int y, int color, int width)
	{
		int height = rows * menuItemHeight + 4;

		if (rows == 1)
		{
			height = 15;
		}
		else if (rows == -1)
		{
			height = 12;
		}

		int x = (132 - width) / 2;
		int top = y - 3;
		int[] xs = {x, x + width, x + width, x};
		int[] ys = {top, top, top + height, top + height};

		g.setClip(0, 0, 132, 176);
		g.setColor(color);
		g.fillPolygon(xs, 0, ys, 0, 4, color);
		g.setColor(-300374101);
		g.drawRect(x, top, width, height);
	}

	/**
	 * Left labels start at x 7 and right labels at x 75, in 50-pixel boxes. The label is also
	 * recorded for the key handlers.
	 */
	private final void drawSoftKeyLabel(GameGraphics g, int side, String label)
	{
		if (side == 1)
		{
			rightSoftLabel = label;
			lastRightLabel = rightSoftLabel;
		}
		else
		{
			leftSoftLabel = label;
			lastLeftLabel = leftSoftLabel;
		}

		int x = 7;

		if (side == 1)
		{
			x = 75;
		}

		g.fillPolygon(new int[] {x, x + 50, x + 50, x}, 0, new int[] {157, 157, 170, 170}, 0, 4, accentColor);
		g.setColor(boxColor);
		g.drawRect(x, 157, 50, 13);

		int offset = (50 - textFont.stringWidth(label)) / 2;

		g.setColor(labelColor);
		g.setFont(dialogFont);
		g.drawString(label, x + offset - 2, 159, 20);
		g.setColor(1048575);
	}

	/**
	 * Skips the redraw when labels and mode are unchanged, except in the tutorial state, where
	 * popups may cover the bar. Mode 1 draws the check icon and mode 2 the change icon.
	 */
	private final void drawSoftKeys(GameGraphics g, String left, String right, int mode)
	{
		baddieHudDirty = true;

		if ((left == null && lastLeftLabel == null || left != null && lastLeftLabel != null && left.equals(lastLeftLabel))
				&& (right == null && lastRightLabel == null || right != null && lastRightLabel != null && right.equals(lastRightLabel))
				&& mode == lastSoftMode && screenState != 30)
		{
			return;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.setClip(0, 151, 132, 25);
		g.drawImage(resources.getImage("softkeyimg"), 0, 151, 20);

		if (left != null)
		{
			drawSoftKeyLabel(g, 0, left);
		}

		if (right != null)
		{
			drawSoftKeyLabel(g, 1, right);
		}

		if (mode == 1)
		{
			g.drawImage(resources.getImage("check"), 66, 171, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else if (mode == 2)
		{
			g.drawImage(resources.getImage("change"), 66, 171, Graphics.BOTTOM | Graphics.HCENTER);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);

		lastRightLabel = right;
		lastLeftLabel = left;
		lastSoftMode = mode;
	}

	// Highlights the HUD element the current tutorial page talks about
	private final void drawTutorialOverlay(GameGraphics g)
	{
		drawPopup(g);

		// The highlight is drawn in one frame of every three, which makes it blink.
		blinkPhase %= 3;

		if (blinkPhase == 0)
		{
			g.setColor(16711680);

			if (tutorialStep == 3)
			{
				g.setClip(52, 140, 29, 8);
				g.drawRect(52, 140, 28, 7);
			}
			else if (tutorialStep == 5)
			{
				g.setClip(6, 24, 41, 6);
				g.drawRect(6, 24, 40, 5);
				hudDirty = true;
			}
			else if (tutorialStep == 6)
			{
				g.setClip(14, 5, 19, lineHeight);
				g.drawRect(14, 5, 12, lineHeight - 2);
				hudDirty = true;
			}
			else if (tutorialStep == 7)
			{
				g.setClip(44, 5, 71, lineHeight + 1);
				g.drawRect(44, 5, 70, lineHeight + 1 - 2);
				hudDirty = true;
			}
			else if (tutorialStep == 8)
			{
				g.setClip(64, 23, 61, 8);
				g.fillRect(64, 23, 60, 4);
				hudDirty = true;
			}
			else if (tutorialStep == 9 && tutorialMp)
			{
				g.setClip(64, 27, 61, 3);
				g.fillRect(64, 27, 60, 2);
				hudDirty = true;
			}
			else if (tutorialStep == 30 && (tutorialHint < 4 || tutorialHint > 10) && tutorialHint != 66)
			{
				// Tips about a pickup circle the first falling pickup and remember its position
				// for the arrow below.
				if (activePickups.count > 0)
				{
					arrowX = ((Pickup) activePickups.first()).x + ((Pickup) activePickups.first()).originX;
					arrowY = ((Pickup) activePickups.first()).y + ((Pickup) activePickups.first()).originY;
					g.setClip(0, 0, getWidth(), getHeight());
					g.drawArc(arrowX - 7, arrowY - 8, 20, 20, 360, 360);
				}
				else
				{
					arrowX = 0;
					arrowY = 0;
				}
			}
		}

		if (tutorialStep == 30)
		{
			if (tutorialHint >= 4 && tutorialHint <= 10 || tutorialHint == 66)
			{
				if (tutorialHint == 5)
				{
					g.setClip(0, 0, getWidth(), getHeight());
					g.drawImage(resources.getImage("hud_baddies_active"), 7, 159, 20);
				}
				else if (tutorialHint > 6 && tutorialHint != 66)
				{
					badgeX = 7 + (tutorialHint - 6 - 1) * 15;
					g.setClip(0, 0, getWidth(), getHeight());
					g.drawImage(resources.getImage("hud_baddies_inactive"), 7, 159, 20);
					g.setClip(badgeX, 159, 15, 12);
					g.drawImage(resources.getImage("hud_baddies_active"), 7, 159, 20);
				}
			}
			else if (arrowX != 0)
			{
				g.setClip(0, 0, getWidth(), getHeight());
				g.drawImage(resources.getImage("arrow"), arrowX - resources.getImage("arrow").getWidth() - 5, arrowY - resources.getImage("arrow").getHeight() - 5, 20);
			}
		}

		blinkPhase++;
	}

	public final void drawTitle(GameGraphics g)
	{
		g.setClip(0, 0, 132, 151);
		g.drawImage(resources.getImage("title"), 0, -2, 20);
	}

	/**
	 * Network callbacks only record the result; the run loop handles it on the game thread.
	 */
	public final void onLoginResult(int code)
	{
		pendingTask = 2;
		resultCode = code;
	}

	/**
	 * Code 0 logs in and shows the multiplayer menu, or first posts an initial score for a new
	 * account. Other codes open the registration or login form, or show a dialog or an error.
	 */
	private final void handleLoginResult()
	{
		if (loginResultsToSkip == 0)
		{
			Display.getDisplay(midlet).setCurrent(this);
			busy = false;

			switch (resultCode)
			{
				case 0:
					Display.getDisplay(midlet).setCurrent(this);
					NetPoller.keepRunning = true;
					loggedIn = true;
					loginFromForm = false;

					if (newlyRegistered)
					{
						networkSession.sendUpdateDefault(0L);
						break;
					}

					showMenu(multiItems, (byte) 4, 0);
					break;

				case 101:
				{
					loginFromForm = false;
					GameAlertScreen registerForm = new GameAlertScreen(this, "Brick Challenge", 2);
					Display.getDisplay(midlet).setCurrent(registerForm);
					break;
				}

				case 102:
					setScreenState((byte) 21);
					Display.getDisplay(midlet).setCurrent(this);
					break;

				case 103:
					setScreenState((byte) 2);
					Display.getDisplay(midlet).setCurrent(this);
					break;

				case 116:
					showError(resultCode);
					break;

				case 117:
					loginFailed = true;
					showMultiMenu();
					Display.getDisplay(midlet).setCurrent(this);
					break;

				case 119:
				{
					GameAlertScreen loginForm = new GameAlertScreen(this, "Brick Challenge", 1);
					Display.getDisplay(midlet).setCurrent(loginForm);
					break;
				}

				case 120:
				{
					GameAlertScreen form;

					if (loginFromForm)
					{
						form = new GameAlertScreen(this, "Brick Challenge", 1);
					}
					else
					{
						form = new GameAlertScreen(this, "Brick Challenge", 2);
					}

					Display.getDisplay(midlet).setCurrent(form);
					break;
				}

				case 122:
					errorMessage = resources.getText("BILL_SMS_A") + GameClient.billingNumber + resources.getText("BILL_SMS_B") + GameClient.billingKeyword;
					setScreenState((byte) 6);
					break;

				case 200:
					showError(resultCode);
					break;

				case 203:
					showMainMenu();
					break;

				default:
					showError(resultCode);
					break;
			}
		}
		else
		{
			loginResultsToSkip--;
		}

		pendingTask = 0;
		resultCode = -1;
	}

	public final void onLogoutResult(int code)
	{
		pendingTask = 3;
		resultCode = code;
	}

	/**
	 * Whatever the result, the user is treated as logged out and the main menu is shown.
	 */
	private final void handleLogoutResult()
	{
		busy = false;

		switch (resultCode)
		{
			case 0:
				loggedIn = false;
				showMainMenu();
				break;

			default:
				loginFailed = false;
				showMenu(mainMenuItems, (byte) 0, 0);
				loggedIn = false;
				break;
		}

		pendingTask = 0;
		resultCode = -1;
	}

	/**
	 * Handled at once: success logs in with the same credentials, other codes show a dialog.
	 */
	public final void onRegisterResult(int code)
	{
		switch (code)
		{
			case 0:
				loginFailed = false;
				networkSession.login(userName, userPassword);
				busy = true;
				return;

			case 403:
				setScreenState((byte) 52);
				return;

			case 404:
				errorMessage = resources.getText("BILL_SMS_A") + GameClient.billingNumber + resources.getText("BILL_SMS_B") + GameClient.billingKeyword;
				setScreenState((byte) 6);
				return;

			default:
				errorMessage = "Error: " + String.valueOf(code);
				setScreenState((byte) 6);
				return;
		}
	}

	public final void onGenericResult(int code)
	{
		switch (code)
		{
			case 0:
				return;

			default:
				showError(code);
				return;
		}
	}

	public final void onSubscriptionsResult(int code, String[] subscriptionList)
	{
		if (code == 0)
		{
			this.subscriptionList = subscriptionList;
			setScreenState((byte) 17);
			return;
		}

		errorMessage = resources.getText("NORENEW");
		setScreenState((byte) 6);
	}

	public final void onInvitationsResult(int code, String[] gameList)
	{
		pendingTask = 1;
		resultCode = code;

		if (code == 0)
		{
			this.gameList = gameList;
		}
	}

	/**
	 * A refresh that finds invitations shows state 15 and an empty one returns to the menu;
	 * otherwise the list opens at page 0, row 0.
	 */
	private final void handleInvitations()
	{
		if (resultCode == 0)
		{
			lastPageSize = gameList.length / 4 % 6;
			pageIndex = 0;

			if (needsRefresh)
			{
				if (gameList != null && gameList.length > 0)
				{
					setScreenState((byte) 15);
				}
				else
				{
					showMultiMenu();
				}
			}
			else
			{
				menuSelection = 0;
				setScreenState((byte) 12);
			}

			needsRefresh = false;
		}

		pendingTask = 0;
		resultCode = -1;
	}

	public final void onJoinResult(int code)
	{
		pendingTask = 9;
		resultCode = code;
	}

	/**
	 * Code 0: the master becomes host, and a quick match goes on to the options. A guest looks up
	 * the opponent's name and waits up to 60 seconds; without a name it leaves the game.
	 */
	private final void handleJoinResult()
	{
		switch (resultCode)
		{
			case 0:
				if (networkSession != null && networkSession.game != null)
				{
					if (networkSession.game.localActorNr == networkSession.game.masterActorNr())
					{
						remoteActive = 0;

						if (quickMatch)
						{
							showMultiOptions();
						}

						break;
					}

					remoteActive = 1;
					actorNr = networkSession.game.opponentActorNr();
					playerName = networkSession.game.playerName(actorNr);

					if (playerName == null)
					{
						networkSession.game.leave();
						setScreenState((byte) 6);
						return;
					}

					showStatus(resources.getText("GF1") + " " + playerName + " <BR> " + resources.getText("GF2"));
					countdownSec = 60;
				}
				break;

			case 111:
				setScreenState((byte) 11);
				break;

			case 113:
				setScreenState((byte) 33);
				break;

			default:
				Display.getDisplay(midlet).setCurrent(this);
				setScreenState((byte) 6);
				networkSession.setSuspended(true);
				break;
		}

		pendingTask = 0;
		resultCode = -1;
	}

	public final void onGameStartResult(int code)
	{
		pendingTask = 7;
		resultCode = code;
	}

	/**
	 * With two players, the host sends the setup and starts the same level locally.
	 */
	private final void handleGameStartResult()
	{
		switch (resultCode)
		{
			case 0:
				if (networkSession.game.playerCount == 2)
				{
					sendGameSetup();
					startLevel((byte) 1, currentLevel, (byte) orderIndex);
				}
				break;

			default:
				break;
		}

		sessionBusy = false;
		pendingTask = 0;
		resultCode = -1;
	}

	public final void onGameClosed(int code)
	{
		playerName = "computer";
		pendingTask = 6;
		resultCode = code;
	}

	/**
	 * Posts points for the finished match, 5 per win and 2 per tie: 2 wins and 1 tie give 12.
	 * Without any, it goes straight to the highscores or the menu.
	 */
	private final void handleGameClosed()
	{
		if (wonCount <= 0 && tieCount <= 0)
		{
			if (quitRequested)
			{
				loadHighscores();
			}
			else
			{
				showMultiMenu();
			}
		}
		else
		{
			networkSession.sendUpdateDefault(5 * wonCount + 2 * tieCount);
			showStatus(resources.getText("UpdatingHighscores"));
			wonCount = 0;
			tieCount = 0;
		}

		pendingTask = 0;
		resultCode = -1;
	}

	public final void onHighscoreSubmitted(int code, String message)
	{
		pendingTask = 5;
		resultCode = code;
	}

	private final void handleHighscoreSubmitted()
	{
		if (quitRequested)
		{
			loadHighscores();
		}
		else
		{
			showMultiMenu();

			if (newlyRegistered)
			{
				menuDirty = true;
				newlyRegistered = false;
			}
		}

		pendingTask = 0;
		resultCode = -1;
	}

	public final void onHighscorePage(int code, String[] pageData)
	{
		pendingTask = 4;
		resultCode = code;
		this.pageData = pageData;
	}

	/**
	 * Online highscores take three steps. Step 1 reads the player count. Step 2 reads the top
	 * list: 11 entries for up to nine players, otherwise 4 entries. With more players, step 3 adds
	 * the entries around the player after a separator row. Rows are three strings each, so indexes
	 * 0..11 hold the top four, 12..17 the separator and entries from 18 the player's area.
	 */
	private final void handleHighscorePage()
	{
		if (resultCode == 0)
		{
			switch (netStep)
			{
				case 1:
					totalPlayers = Integer.parseInt(pageData[0]);
					netStep = 2;

					if (totalPlayers <= 9)
					{
						networkSession.requestHighscores(1, 11, "{p,4}.$${u}$${s}", "o", 0);
						break;
					}

					networkSession.requestHighscores(1, 4, "{p,4}.$${u}$${s}", "o", 0);
					break;

				case 2:
					playerList = new String[33];

					for (int i = 0; i < pageData.length; i++)
					{
						playerList[i] = pageData[i];
					}

					if (totalPlayers > 9)
					{
						netStep = 3;
						networkSession.requestUserHighscores(userName, -2, 5, "{p,4}.$${u}$${s}", "o", 0);

						// Separator row between the top list and the entries around the player
						for (int i = 12; i < 18; i++)
						{
							if (i % 3 == 0)
							{
								playerList[i] = "";
							}
							else
							{
								playerList[i] = "*";
							}
						}

						break;
					}

					if (playerList.length > pageData.length)
					{
						playerList = pageData;
					}

					menuSelection = 0;
					usingFetchedList = true;
					setScreenState((byte) 10);
					netStep = 0;
					break;

				case 3:
					if (playerList.length > 18 + pageData.length)
					{
						String[] trimmed = new String[18 + pageData.length];

						for (int i = 0; i < 18; i++)
						{
							trimmed[i] = playerList[i];
						}

						playerList = trimmed;
					}

					for (int i = 0; i < pageData.length; i++)
					{
						playerList[i + 18] = pageData[i];
					}

					menuSelection = 0;
					usingFetchedList = true;
					setScreenState((byte) 10);
					netStep = 0;
					break;

				default:
					break;
			}
		}
		else if (resultCode == 114 && pageData != null)
		{
			usingFetchedList = true;
			setScreenState((byte) 10);
			netStep = 0;
		}
		else
		{
			netStep = 0;
			setScreenState((byte) 0);
		}

		pendingTask = 0;
		resultCode = -1;
	}

	/**
	 * Only codes 200, 202 and 203 are queued; others are ignored.
	 */
	public final void onConnectionError(int code, int detail)
	{
		if (code == 202 || code == 200 || code == 203)
		{
			pendingTask = 8;
			resultCode = code;
		}
	}

	private final void handleConnectionError()
	{
		Display.getDisplay(midlet).setCurrent(this);

		switch (resultCode)
		{
			case 200:
				busy = false;
				setScreenState(networkLossState);
				break;

			case 202:
				busy = false;
				setScreenState(setupErrorState);
				break;

			case 203:
				NetPoller.reset(true);
				showMainMenu();
				break;

			default:
				break;
		}

		pendingTask = 0;
		resultCode = -1;
	}

	private final void flushNetwork()
	{
		if (networkSession != null && networkSession.game != null)
		{
			networkSession.game.leave();
		}
	}

	/**
	 * Logs in directly when auto login is on and both stored values are set (compared by reference
	 * with the literal ""); otherwise the login form opens.
	 */
	private final void startLogin()
	{
		if (autoLogin && userName != "" && userPassword != "")
		{
			performLogin();
			return;
		}

		loginFromForm = true;

		GameAlertScreen loginForm = new GameAlertScreen(this, "Brick Challenge", 1);
		Display.getDisplay(midlet).setCurrent(loginForm);
	}

	/**
	 * The busy flag keeps a second login from being sent before the first result arrives.
	 */
	public final synchronized void performLogin()
	{
		GameAlertScreen infoForm = new GameAlertScreen(this, "Brick Challenge", 7);
		Display.getDisplay(midlet).setCurrent(infoForm);

		if (!busy)
		{
			networkSession.setSuspended(true);
			networkSession.login(userName, userPassword);
			busy = true;
		}
	}

	private final void startSearch()
	{
		networkSession.setGameMode(true);
		networkSession.setSuspended(false);
		quitRequested = false;
		wonCount = 0;
		lostCount = 0;
		tieCount = 0;
		searchPending = true;
		showStatus(resources.getText("SEARCH"));
		Display.getDisplay(midlet).setCurrent(this);
		gameMode = 1;

		if (networkSession != null)
		{
			networkSession.findGame(2, 2, networkSession.defaultRoom);
		}
	}

	private final void requestInvitations(boolean refresh)
	{
		gameList = null;
		networkSession.setGameMode(true);
		needsRefresh = refresh;
		networkSession.listInvitations("{a}$${n}$${d}$${p}");
	}

	private final void loadHighscores()
	{
		showStatus(resources.getText("LoadingHighscores"));
		netStep = 1;
		networkSession.requestUserHighscores(userName, 0, 1, "{p}", "o", 0);
	}

	private final void requestBilling()
	{
		networkSession.requestAccountStatus("{i}$${b}$${t} " + resources.getText("DAYS") + " " + "{p:0.00}{c}");
	}

	/**
	 * Invites one named player to a new two-player game named after the user and a dd.mm-hh:mm
	 * stamp; the month is raised by one because Calendar months start at 0.
	 */
	public final void challengePlayer(String name)
	{
		quitRequested = false;
		wonCount = 0;
		lostCount = 0;
		tieCount = 0;
		searchPending = true;
		showStatus(resources.getText("STANDBY3"));
		Display.getDisplay(midlet).setCurrent(this);

		Calendar instance = Calendar.getInstance();
		instance.setTime(new Date(System.currentTimeMillis()));

		String[] invited = {name};

		String minute = String.valueOf(instance.get(Calendar.MINUTE));
		minute = minute.length() > 1 ? minute : "0" + minute;

		String hour = String.valueOf(instance.get(Calendar.HOUR_OF_DAY));
		hour = hour.length() > 1 ? hour : "0" + hour;

		String day = String.valueOf(instance.get(Calendar.DAY_OF_MONTH));
		day = day.length() > 1 ? day : "0" + day;

		int monthNr = instance.get(Calendar.MONTH);
		String month = String.valueOf(++monthNr);
		month = month.length() > 1 ? month : "0" + month;

		networkSession.createGame(invited, 2, 2, userName + " " + day + "." + month + "-" + hour + ":" + minute);
		setScreenState((byte) 5);
	}

	private final void renewSubscription(String[] params)
	{
		networkSession.renewSubscription(params[0], params[1]);
		showStatus(resources.getText("GF2"));
	}

	private final void joinGame(String gameId)
	{
		quitRequested = false;
		wonCount = 0;
		lostCount = 0;
		tieCount = 0;
		searchPending = true;
		showStatus(resources.getText("JOINPRIV"));
		networkSession.joinPrivateGame(gameId);
		gameMode = 1;
		remoteActive = 1;
	}

	private final synchronized void logout()
	{
		showStatus(resources.getText("LoggingOut"));

		if (!busy)
		{
			networkSession.signOut();
			busy = true;
		}
	}

	private final void sendEvent(Hashtable data)
	{
		if (networkSession != null && networkSession.game != null)
		{
			networkSession.game.send(data);
		}
	}

	public final void registerUser()
	{
		showStatus(resources.getText("STANDBY2"));
		Display.getDisplay(midlet).setCurrent(this);
		networkSession.register(userName, userPassword);
	}

	/**
	 * sessionBusy blocks a second start until handleGameStartResult clears it.
	 */
	private final synchronized void startMatch()
	{
		if (!sessionBusy)
		{
			sessionBusy = true;
			networkSession.game.startGame();
			setScreenState((byte) 5);
		}
	}
}
