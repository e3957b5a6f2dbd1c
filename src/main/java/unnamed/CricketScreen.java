/*
 * Runs the menu front end of a cricket game and keeps world-tour progress between matches.
 * loadResources builds every menu, item and info screen once. Later, onScreenChange, onKey,
 * onItemSelected and onCommand move the player through these steps: game type, then cup or
 * location, then the versus screen, then the match. After each world-tour match, advanceAfterMatch
 * records what the win unlocked and shows each unlock in turn before the next match. Static fields
 * hold the mode, cup, match and opponent chosen. paintScreen, paintMenuItems and paintButtons draw
 * the menus and soft keys from that state.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CricketScreen extends Fonts {

	public static CricketScreen instance;
	
	public static int tabIndex = 0;

	/**
	 * Set by the game type menu: 0 is a quick match, 1 is the world tour and 2 is practice.
	 */
	public static int gameMode = 0;

	/**
	 * Practice choice: 0 for batting, 1 for bowling.
	 */
	public static int battingChoice = 0;

	/**
	 * Index into cupNames and locationOrder for the current world tour cup.
	 */
	public static int cupIndex = 0;

	public static boolean newMatch = false;

	/**
	 * Stays false in the code here; when true, an open dialog shows OK and MORE, and that key
	 * sends command 16.
	 */
	private boolean detailsShown = false;

	public static Menu mainMenu = new Menu();

	private static Menu pauseMenu = new Menu();

	public static Menu helpMenu = new Menu();
	
	public static Menu gameTypeMenu = new Menu();

	public static Menu batBowlMenu = new Menu();

	public static Menu cupMenu = new Menu();

	public static Menu locationMenu = new Menu();

	public static InfoScreen worldTourInfo = new InfoScreen();

	public static InfoScreen versusInfo = new InfoScreen();
	
	public static TextScreen winScreen = new TextScreen();

	public static InfoScreen unlockInfo = new InfoScreen();

	private static MenuItem selectLocationItem = new MenuItem(false);

	private static MenuItem[] locationItems = new MenuItem[5];

	private static TextScreen controlsScreen = new TextScreen();

	private static TextScreen aboutScreen = new TextScreen();

	public static Anim stickSprite;

	public static Anim menuTitleSprite;

	public static Anim lockSprite;

	public static MenuItem continueItem = new MenuItem(true);

	public static MenuItem startItem = new MenuItem(true);

	private static MenuItem gameSelectItem = new MenuItem(false);

	private static MenuItem quickMatchItem;

	private static MenuItem worldTourItem;

	private static MenuItem practiceItem;

	private static MenuItem batBowlPracticeItem = new MenuItem(false);

	private static MenuItem battingItem = new MenuItem(true);

	private static MenuItem bowlingItem = new MenuItem(true);

	private static MenuItem cupSelectItem = new MenuItem(false);

	private static MenuItem[] cupItems = {
			new MenuItem(true), new MenuItem(true), new MenuItem(true) };

	private static MenuItem helpItem = new MenuItem(helpMenu);

	private static MenuItem quitItem = new MenuItem(true);

	private static MenuItem helpTopicItem = new MenuItem(false);

	private static MenuItem controlsItem = new MenuItem(controlsScreen);

	private static MenuItem tutorialItem = new MenuItem(true);

	private static MenuItem aboutItem = new MenuItem(aboutScreen);

	public static AnimFile menuAnimation;

	public static int menuBottom;

	public static int menuTop;

	public static int menuHeight;

	/* Some menu options require the user to complete a stage of
	 * the game before being unlocked */
	public static final String[] cupNames = new String[] {
		"THE TRIALS",
		"CRICKET MASTERS",
		"THE CINDERS"
	};
	
	/**
	 * Highest unlocked value for each stage: [0] opponent index, [1] location index, [2] cup
	 * index. The world tour compares against these to allow a choice, and saveStages persists
	 * them.
	 */
	public static int[] unlockedStages = new int[] { 1, 0, 0};
	
	// The queue of stages which have just been unlocked
	private static int[] unlockQueue = new int[3];
	/**
	 * Number of entries in unlockQueue not yet shown; used as a stack top, so the newest unlock is
	 * shown first.
	 */
	private static int pendingUnlocks = 0;
	
	/**
	 * Milliseconds that wrap every 1000. The "PRESS ANY KEY" prompt shows only in the second half,
	 * so it blinks once a second.
	 */
	private static int animTimer = 0;

	/**
	 * Fixed-point offset with 16 fraction bits, kept between 0 and screenWidth << 16 by
	 * paintMenuItems.
	 */
	public static int scrollX = 0;

	/**
	 * Pixel height of every coloured band drawn by paintBand.
	 */
	public static int itemHeight = 13;

	/**
	 * Band colours picked by paintBand: 0 marks locked items, 1 the selected item, 2 other items
	 * and 3 the title and soft-key bands.
	 */
	private final static int[] bandColors = { 
		0x7B7B7B, 0xF1EF0D, 0x296390, 0x3D9C35 };

	/**
	 * Index 0 is the player's side, named in the versus header; opponents run from 1 to 12, one
	 * row below theirs in opponentStats and opponentZoneWeights.
	 */
	public static final String[] opponentNames = {
		"FREDDIE FLINTOFF",
		"JASON PYE",
		"RAJ 'SNAKE' SHARMA",
		"ROY TAYLOR",
		"DESMOND LLOYD",
		"MAX SMITH",
		"JAKE VAN DER BAAS",
		"SHAHID KHAN",
		"MAD DOG SHANE",
		"ACE RAGGA",
		"GURU JAGUR",
		"TONY IRONSIDE",
		"LORD WILLOW"
	};

	// Skill values for each opponent
	public static final int[][] opponentStats = {
		{ 100,	0,			0,			30,				45,			45,			40,		40,				0 },
		{ 90,	10,			0,			40,				50,			20,			65,		55,				10 },
		{ 70,	30,			0,			50,				55,			55,			70,		50,				5 },
		{ 50,	10,			40,			75,				60,			60,			60,		55,				15 },
		{ 55,	30,			15,			60,				65,			65,			60,		60,				10 },
		{ 40,	50,			10,			65,				70,			70,			65,		65,				30 },
		{ 10,	70,			20,			85,				75,			75,			80,		70,				35 },
		{ 75,	15,			10,			95,				80,			80,			90,		75,				20 },
		{ 20,	20,			60,			90,				85,			35,			95,		60,				30 },
		{ 20,	40,			40,			85,				90,			75,			85,		80,				45 },
		{ 10,	60,			30,			90,				95,			95,			90,		90,				65 },
		{ 10,	50,			40,			98,				100,		100,		95,		95,				75 } };

	// Per-opponent weights handed to the batting logic
	public static final int[][] opponentZoneWeights = {
		{ 0,0,0,0,0,0,50,10,0 },
		{ 0,0,0,0,0,0,50,25,0 },
		{ 0,20,0,10,0,0,30,10,0 },
		{ 0,10,0,0,10,10,0,30,30 },
		{ 0,10,0,0,10,10,0,30,30 },
		{ 5,20,5,0,30,0,0,30,30 },
		{ 5,30,10,10,0,20,0,10,10 },
		{ 0,10,5,10,5,10,2,5,1 },
		{ 5,10,0,10,5,10,1,2,5 },
		{ 0,10,10,10,5,10,5,1,2 },
		{ 10,10,0,10,5,10,2,5,1 },
		{ 10,5,10,10,10,5,20,5,2 } };

	/**
	 * One-based opponent number; row opponentIndex - 1 of the stat tables holds its skills.
	 */
	public static int opponentIndex = 1;

	/**
	 * In the world tour, the position within locationOrder[cupIndex]; in other modes, the location
	 * index itself.
	 */
	public static int matchIndex = 0;

	/**
	 * World tour route per cup, as indices into locationNames; cup c has c + 3 matches, so its
	 * last match index is cupIndex + 2.
	 */
	public static final int[][] locationOrder = {
			{ 0, 1, 2 },
			{ 3, 0, 2, 1 },
			{ 4, 3, 1, 2, 0 } 
		};

	public static final String[] locationNames = {
			"ENGLAND", "INDIA", "S.AFRICA", "W.INDIES", "AUSTRALIA"
	};

	private static final String[] shortNames = {
			"EN", "IN", "SA", "WI", "OZ"
	};
	
	/**
	 * Screen to go to once the unlock queue is empty; null sends the player back to the main menu.
	 */
	private MenuListener returnScreen;
	
	/**
	 * False while the screen is hidden; keys and painting are ignored then.
	 */
	private boolean active = false;
	
	private int buttonHeight;
	
	public CricketScreen() {
		instance = this;
	}

	/**
	 * A draw counts as a win, since inningsRuns[0] only has to be at least inningsRuns[1]. On the
	 * last match of a cup, the next cup, its first location and its first opponent are recorded.
	 * For example, after cup 0's match 2, opponentForMatch(3) gives 4, the opponent of cup 1's
	 * match 0. A win on any other match records the next location and opponent. If either is new,
	 * it is shown before moving on; otherwise the next match's info screen is shown directly.
	 */
	public final void advanceAfterMatch() {
		if (gameMode == 1) {
			if (GameScreen.match.inningsRuns[0] >= GameScreen.match.inningsRuns[1]) {
				if (matchIndex == cupIndex + 2) {
					// The last cup unlocks nothing further.
					if (cupIndex < 2) {
						recordStage(2, cupIndex + 1);
						recordStage(1, getNextLocation());
						recordStage(0, opponentForMatch(matchIndex + 1));
					}

					pending = winScreen;
					newMatch = false;
					showCurrent();
				} else {
					recordStage(1, getNextLocation());
					recordStage(0, opponentForMatch(matchIndex + 1));

					if (unlockNextFeature()) {
						pending = unlockInfo;
						showCurrent();
					} else {
						// Proceed to next match
						setMatchIndex(matchIndex + 1);
						
						replaceScreen(worldTourInfo);
					}
				}
			} else {
				showLostDialog();
			}
		} else
			GameApp.showMenu();
	}

	private void showLostDialog() {
		// The dialog's YES sends command 11 and NO sends command 12; its text is then rebuilt with
		// the title font.
		showDialog("YOU LOST.\nRETRY?", 11, 12, true);

		// Shrinks the dialog so it ends above the soft-key band.
		dialog.bounds.height = InputFlags.screenHeight - buttonHeight;
		dialog.clear();
		
		dialog.addText(titleFont, "\n\nYOU LOST. RETRY?");
		dialog.show();
	}

	private void retryMatch() {
		// Command 14 restarts the game at getCurrentLocation and switches to play.
		onCommand(14);
	}

	public final void loadResources() {
		new AnimFile("/display-small.is.anim", true);
		font = new Font();

		new AnimFile("/display-big.is.anim", true);
		titleFont = new Font();

		menuAnimation = new AnimFile("/menu.is.anim", false);

		menuTitleSprite = menuAnimation.getAnim("menu-title");

		frame = menuAnimation.getAnim("button");
		buttons = menuAnimation.getAnim("button-icon");
		stickSprite = menuAnimation.getAnim("stick");

		menuAnimation.getAnim("left-tri");
		menuAnimation.getAnim("right-tri");

		lockSprite = menuAnimation.getAnim("lock");

		// CONTINUE is shown only while a match is in progress.
		continueItem.hidden = !GameScreen.isInPlay();

		buttonHeight = frame.frames[0].height;

		// The main menu starts 2 pixels below the title sprite and stops just above the soft-key
		// buttons.
		mainMenu.bounds.y = menuTitleSprite.frames[0].height + 2;
		
		mainMenu.bounds.height = InputFlags.screenHeight - mainMenu.bounds.y
				- buttonHeight + 4;

		// Every other menu and screen below copies the main menu's top and height, so all share
		// one content area.
		menuTop = mainMenu.bounds.y;
		menuHeight = mainMenu.bounds.height;

		pauseMenu.bounds.y = helpMenu.bounds.y = batBowlMenu.bounds.y = gameTypeMenu.bounds.y = cupMenu.bounds.y = locationMenu.bounds.y = aboutScreen.bounds.y = controlsScreen.bounds.y = menuTop;

		pauseMenu.bounds.height = helpMenu.bounds.height = batBowlMenu.bounds.height = gameTypeMenu.bounds.height = cupMenu.bounds.height = locationMenu.bounds.height = aboutScreen.bounds.height = controlsScreen.bounds.height = menuHeight;

		// Info screens use the full height above the buttons, not the menu area below the title.
		winScreen.bounds.height = unlockInfo.bounds.height = versusInfo.bounds.height = worldTourInfo.bounds.height = InputFlags.screenHeight - buttonHeight + 4;

		// Centres an itemHeight band inside the bottom button frame. For example, on a 208-pixel
		// screen with a 17-pixel frame: 208 - 17 + (17 - 13) / 2 = 193.
		menuBottom = InputFlags.screenHeight
				- frame.frames[0].height
				+ (frame.frames[0].height - itemHeight) / 2;
	
		versusInfo.align = Graphics.HCENTER | Graphics.VCENTER;
		worldTourInfo.align = Graphics.HCENTER | Graphics.VCENTER;

		// These items are built after the others because worldTourItem and practiceItem open
		// cupMenu and batBowlMenu directly.
		quickMatchItem = new MenuItem(true);
		worldTourItem = new MenuItem(cupMenu);
		practiceItem = new MenuItem(batBowlMenu);
		
		// initMenuItems sets the labels, so these items must exist before it runs.
		for (int i = 0; i < 5; i++) locationItems[i] = new MenuItem(true);

		initMenuItems();

		// Each menu's first item is its heading. The lock checks in paintScreen and paintMenuItems
		// rely on this, since item i is cup or location i - 1.
		mainMenu.addItem(continueItem);
		mainMenu.addItem(startItem);
		mainMenu.addItem(helpItem);
		mainMenu.addItem(quitItem);

		gameTypeMenu.addItem(gameSelectItem);
		gameTypeMenu.addItem(quickMatchItem);
		gameTypeMenu.addItem(worldTourItem);
		gameTypeMenu.addItem(practiceItem);

		cupMenu.addItem(cupSelectItem);
		cupMenu.addItem(cupItems[0]);
		cupMenu.addItem(cupItems[1]);
		cupMenu.addItem(cupItems[2]);

		batBowlMenu.addItem(batBowlPracticeItem);
		batBowlMenu.addItem(battingItem);
		batBowlMenu.addItem(bowlingItem);

		locationMenu.addItem(selectLocationItem);
		for (int i = 0; i < 5; i++) locationMenu.addItem(locationItems[i]);

		helpMenu.addItem(helpTopicItem);
		helpMenu.addItem(controlsItem);
		helpMenu.addItem(aboutItem);
	}

	/**
	 * Gives every item its label and fills the controls and about text; the fonts must already be
	 * loaded.
	 */
	private static void initMenuItems() {
		continueItem.label = new Label(font, "CONTINUE");
		startItem.label = new Label(font, "START");

		helpItem.label = new Label(font, "HELP");
		quitItem.label = new Label(font, "QUIT");
		
		gameSelectItem.label = new Label(titleFont, "GAME SELECT");
		
		quickMatchItem.label = new Label(font, "QUICK MATCH");
		worldTourItem.label = new Label(font, "WORLD TOUR");
		practiceItem.label = new Label(font, "PRACTICE");

		cupSelectItem.label = new Label(titleFont, "CUP SELECT");

		for (int i = 0; i < 3; i++) {
			cupItems[i].label = new Label(font, cupNames[i]);
		}

		batBowlPracticeItem.label = new Label(titleFont, "PRACTICE");
		battingItem.label = new Label(font, "BATTING");
		bowlingItem.label = new Label(font, "BOWLING");

		for (int i = 0; i < 5; i++) locationItems[i].label = new Label(titleFont, locationNames[i]);

		selectLocationItem.label = new Label(titleFont, "SELECT LOCATION");

		helpTopicItem.label = new Label(titleFont, "HELP");
		controlsItem.label = new Label(font, "CONTROLS");
		tutorialItem.label = new Label(font, "TUTORIAL");

		aboutItem.label = new Label(font, "ABOUT");

		controlsScreen.info.align = Graphics.HCENTER;
		controlsScreen.info.clear();
		controlsScreen.info.addText(titleFont, "\n" + "CONTROLS" + "\n");
		controlsScreen.info
				.addText(
						font,
						"\n\n"
								+ "MOVE BATTER:\n"
								+ "JOYSTICK OR 2468\n\n"
								+ "HIT BALL:\n"
								+ "FIRE OR 5\n\n"
								+ "AIM BAT:\n"
								+ "JOYSTICK OR 246\n\n"
								+ "BOWL:\n"
								+ "FIRE OR 5\n\n"
								+ "BOWL AIM:\n"
								+ "JOYSTICK OR 2468\n\n"
								+ "CATCH:\n"
								+ "5 OR FIRE\n\n");

		aboutScreen.info.align = Graphics.HCENTER;
		aboutScreen.info.clear();

		aboutScreen.info.addText(titleFont, "\n" + "ABOUT" + "\n\n");

		aboutScreen.info.addText(font,
				"\n" + "FREDDIE FLINTOFF ALLROUND CRICKET" + "\n" + "V" + Application.instance.getAppProperty("MIDlet-Version") + "\n\n\n");
		
		aboutScreen.info.addText(font, "PUBLISHED BY NORTHWIND PUBLISHING LTD.\n\n"
				+ "COPYRIGHT (C) 2006 NORTHWIND PUBLISHING LTD.\n\n" + "DEVELOPED BY"
				+ " BLUEFIELD STUDIOS LTD.\n\n\n");
		aboutScreen.info.addText(font, "WWW." + "BLUEFIELD" + " " + "STUDIOS"
				+ ".EXAMPLE" + "\n\n" + "WWW." + "NORTHWIND" + " "
				+ "PUBLISHING.EXAMPLE" + "\n\n\n");
	}

	private void openNextScreen() {
		enterWorldTour();
	}

	private static void showWorldTourInfo() {
		// Clamps an out-of-range match index to 0 before it is used as an index in
		// getCurrentLocation.
		if (matchIndex < 0 || matchIndex > 4) matchIndex = 0;

		worldTourInfo.clear();
		worldTourInfo
				.addText(titleFont, "WORLD TOUR" + "\n\n" +
					cupNames[cupIndex] + "\n\n"
					+ "NEXT MATCH LOCATION:\n\n"
					+ locationNames[getCurrentLocation()]);
		worldTourInfo.show();
	}

	private static void showVersusInfo() {
		versusInfo.clear();
		// A locked opponent's ratings come back as 0, so the screen shows the name with 0% values.
		versusInfo.addText(titleFont, "FREDDIE FLINTOFF" + "\n" + "VERSUS"
				+ "\n" + opponentNames[opponentIndex] + "\n\n" + "BATTING: "
				+ getBattingRating() + "%\n" + "BOWLING: " + getBowlingRating() + "%\n"
				+ "CATCHING: " + getCatchingRating() + "%\n" + "DEXTERITY: " + getDexterityRating()
				+ "%");

		versusInfo.show();
	}

	private static void showWinMessage() {
		winScreen.info.align = Graphics.HCENTER;
		winScreen.info.clear();
		winScreen.info.addText(titleFont, "NICE ONE!\n\n");
		winScreen.info.addText(titleFont, "\n" + cupNames[cupIndex]
				+ "\n\n");
		switch (cupIndex) {
		case 0: winScreen.info.addText(font,
				"THE TRIALS CUP IS YOURS. THIS HOWEVER, IS ONLY THE BEGINNING.");
			break;
		case 1: winScreen.info.addText(font,
				"YOU ARE THE CRICKET MASTER! BUT TO BE CHAMP YOU MUST STILL WIN THE CINDERS!");
			break;
		case 2: winScreen.info.addText(font,
				"YOU DID IT! FREDDIE IS UNDISPUTED CHAMPION!");
			break;
		}
	}

	private static void showLockedOpponent(int lockedOpponent) {
		// Uses opponent lockedOpponent - 1 as the one to beat, so it needs lockedOpponent of at
		// least 1.
		instance.showDialog(opponentNames[lockedOpponent] + " IS LOCKED.\n\n"
				+ "YOU MUST BEAT\n\n" + opponentNames[lockedOpponent - 1]
				+ "\n\n" + "IN THE WORLD TOUR TO UNLOCK HIM.", 3, -1, true);
	}

	/**
	 * Pops one entry from unlockQueue and builds unlockInfo for it, using the current
	 * unlockedStages value of that stage as the name shown. It returns false, and changes nothing,
	 * when the queue is empty. An opponent or location unlock goes on to the world tour screen; a
	 * cup unlock goes back to the menu.
	 */
	private boolean unlockNextFeature() {
		if (pendingUnlocks == 0) return false;

		unlockInfo.align = Graphics.HCENTER | Graphics.VCENTER;
		unlockInfo.clear();
		unlockInfo.addText(titleFont, "NEW FEATURE UNLOCKED!\n\n");

		pendingUnlocks--;
		switch (unlockQueue[pendingUnlocks]) {
		case 0: unlockInfo.addText(font, "\nOPPONENT\n\n" );  unlockInfo.addText(font, "\n" + opponentNames[unlockedStages[0]]); returnScreen = worldTourInfo; break;
		case 1: unlockInfo.addText(font, "\nLOCATION\n\n" );  unlockInfo.addText(font, "\n" + locationNames[unlockedStages[1]]); returnScreen = worldTourInfo; break;
		case 2: unlockInfo.addText(font, "\nCUP\n\n" ); unlockInfo.addText(font, "\n" + cupNames[unlockedStages[2]]); returnScreen = null; break;
		}
		unlockInfo.show();
		
		return true;
	}

	/**
	 * Gives the opponent for a match in the current cup: cup 0 uses match + 1 (1 to 3), cup 1 uses
	 * match + 4 (4 to 7) and cup 2 uses match + 8 (8 to 12). Together the three cups cover all 12
	 * opponents.
	 */
	private static int opponentForMatch(int match) {
		match++;
		if (cupIndex == 0) {
			return match;
		} else if (cupIndex == 1) {
			return match + 3;
		} else {
			return match + 3 + 4;
		}
	}

	public final void onShow() {
		GameApp.transitioning = true;

		background = null;
		Application.freeMemory();

		menuAnimation.reloadAll();
		// Flag 4 makes the next key press in the menu state run initScreen.
		menuFlags = 4;
		
		active = true;
	}

	public final void onHide() {
		// Runs only once per activation, so a repeated hide does not unload the animations twice.
		if (active) {
			active = false;
			
			GameApp.transitioning = true;

			Application.collectGarbage();

			if (current != null) current.hide();
			menuAnimation.unloadAll();
			// When a match has just ended, the background is kept.
			if (!GameScreen.matchOver) background = null;

			Application.collectGarbage();
		}
	}

	public final void onResume() {
		// When already active, the animations are still loaded, so nothing is reloaded.
		if (active) return;
		
		GameApp.transitioning = true;

		Application.collectGarbage();
		menuAnimation.reloadAll();
		
		Application.collectGarbage();
		
		active = true;
	}

	public final void initScreen() {
		detailsShown = false;
		
		pushScreen(mainMenu);
		backgroundColor = 0x474E79;
	}

	// If the given value is beyond what the stage has unlocked so far, record
	// it and push the stage onto the unlock queue
	private static void recordStage(int stage, int value) {
		// Only an increase is recorded, so replaying an earlier match queues nothing. The queue
		// has three slots, one per stage.
		if (unlockedStages[stage] < value) {
			// Push onto stack
			unlockQueue[pendingUnlocks++] = stage;
			unlockedStages[stage] = value;
		}
	}

	private void enterWorldTour() {
		// The world tour starts at match 0 of the chosen cup. Quick match and practice go to
		// location selection instead.
		if (gameMode == 1) {
			setMatchIndex(0);

			replaceScreen(worldTourInfo);
		} else {
			pending = locationMenu;

			showCurrent();
		}
	}

	public final void onScreenChange(MenuListener screen) {
		if (screen == mainMenu) {
			continueItem.hidden = !GameScreen.isInPlay();
			
			// Set label of start item depending on game state
			((Label) startItem.label)
					.setText((GameScreen.isInPlay()) ? "RESTART"
							: "START");

			mainMenu.refresh();
		}

		if (screen instanceof Menu) {
			Menu menu = (Menu) screen;

			// Clears the selection so no item is highlighted when the menu opens.
			menu.selected = -1;

			menu.layout();

			// The flags set here decide the soft keys in paintButtons: bit 1 shows BACK and bit 2
			// shows SELECT or OK. The main menu shows no BACK.
			menuFlags = (menu == mainMenu) ? 2 : 3;
		}
		if (screen instanceof TextScreen || screen instanceof InfoScreen) {
			menuFlags = (Fonts.okAsSelect) ? 2 : 1;
		}
		if (screen == aboutScreen || screen == controlsScreen) {
			menuFlags = 1;
		}
		if (screen == dialog) {
			// A dialog with no second choice (cancelKey -1) shows only the confirm key.
			menuFlags = 2 | ((cancelKey == -1) ? 0 : 1);
		}
		if (screen == locationMenu) menuFlags = 3;
		if (screen == worldTourInfo) {
			showWorldTourInfo();
			menuFlags = 2;
		}
		if (screen == versusInfo) {
			showVersusInfo();
			menuFlags = 2;
		}
		if (screen == winScreen) {
			showWinMessage();

			menuFlags = 2;
		}
		if (screen == unlockInfo) {
			menuFlags = 2;
		}
	}

	public final void onKey(final int key) {
		try{
		
		// Keys are ignored while the application is stopped, the screen is inactive or a
		// transition is under way.
		if (!Application.running || !active) return;
		if (GameApp.transitioning) return;

		if (current == dialog && detailsShown) {
			if (key == -7) {
				onCommand(16);
				return;
			}
		}

		super.keyPressed(key);

		// On the title state, any input event swaps in the menu background and opens the menu.
		if (GameApp.state == 0 && InputFlags.eventFlags != 0) {
			background = null;
		
			setBackground("/menu_bg.png");

			GameApp.showMenu();
		} else if (GameApp.state == 1) {
			if ((menuFlags & 4) != 0 && InputFlags.eventFlags != 0) initScreen();

			// Confirming the win screen first works through the unlocks it queued, then returns to
			// the menu.
			if (current == winScreen
					&& (InputFlags.eventFlags & 0x210) != 0) {
				if (unlockNextFeature()) {
					replaceScreen(unlockInfo);
				} else {
					GameApp.showMenu();
				}
			}

			if (current == unlockInfo
					&& (InputFlags.eventFlags & 0x210) != 0) {
				// Each confirm shows the next queued unlock. When none remain, the match index
				// moves forward once and the saved returnScreen is shown.
				if (unlockNextFeature()) {
					replaceScreen(unlockInfo);
				} else if (returnScreen != null) {
					// Proceed to next match
					setMatchIndex(matchIndex + 1);
					replaceScreen(returnScreen);
				} else {
					GameApp.showMenu();
				}
			}

			if (current == worldTourInfo
					&& (InputFlags.eventFlags & 0x210) != 0) {
				startLocationMatch();
			}

			if (current == versusInfo) {
				if ((InputFlags.eventFlags & 0x210) != 0) {
					startMatch();
				} else if (gameMode != 1) {
					if ((InputFlags.eventFlags & 2) != 0) {
						setOpponent(opponentIndex - 1);
						showVersusInfo();
					} else if ((InputFlags.eventFlags & 4) != 0) {
						setOpponent(opponentIndex + 1);
						showVersusInfo();
					}
				}
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public final void onItemSelected(MenuListener screen, MenuItem item) {
		if (screen == mainMenu) {
			if (item == continueItem) {
				if (GameScreen.isInPlay()) {
					// If the match has not started yet, CONTINUE brings back the world tour screen
					// instead of play.
					if (GameScreen.introPhase) {
						replaceScreen(worldTourInfo);
					} else {
						GameApp.setState(2);
					}
				}
			}

			if (item == startItem) {
				if (GameScreen.isInPlay()) {
					// YES sends command 4 and NO sends command 5.
					showDialog(
							"STARTING A NEW GAME WILL END PREVIOUS GAME, ARE YOU SURE?",
							4, 5, true);
				} else {
					replaceScreen(gameTypeMenu);
				}
			}

			if (item == quitItem) {
				showDialog("ARE YOU SURE YOU WANT TO QUIT?", 2, 3, false);
			}
		}

		if (screen == gameTypeMenu) {
			if (item == quickMatchItem) {
				gameMode = 0;
				openNextScreen();
			}
			
			// The world tour and practice items open their submenus themselves, so only the mode
			// is set here.
			if (item == worldTourItem) {
				gameMode = 1;
			}

			if (item == practiceItem) {
				gameMode = 2;
			}
		}
		
		if (screen == cupMenu) {
			for (int i = 0; i < 3; i++) {
				if (item == cupItems[i]) {
					// A cup is open when its index is no higher than unlockedStages[2]. With the
					// starting value of 0, only cup 0 is open, so a locked i is at least 1 and i -
					// 1 is valid.
					if (i <= unlockedStages[2]) {
						cupIndex = i;

						newMatch = true;
						matchIndex = 0;

						openNextScreen();
					} else {
						showDialog(cupNames[i] + " IS LOCKED.\n\n"
								+ "YOU MUST COMPLETE " + cupNames[i - 1] + " TO UNLOCK IT.", 3, -1, false);
					}
				}
			}
		}

		if (screen == locationMenu) {
			for (int i = 0; i < 5; i++) {
				if (item == locationItems[i]) {
					// Outside the world tour, the chosen location index becomes matchIndex, which
					// getCurrentLocation returns as the location.
					if (i <= unlockedStages[1]) {
						matchIndex = i;

						replaceScreen(versusInfo);
					} else {
						showDialog(locationNames[i] + " IS LOCKED.\n\n"
								+ "YOU MUST PLAY WORLD TOUR TO UNLOCK IT.", 3, -1, false);
					}
				}
			}
		}

		if (screen == batBowlMenu) {
			if (item == battingItem) battingChoice = 0;
			if (item == bowlingItem) battingChoice = 1;

			// Any selection on this menu continues to location selection, with gameMode still 2.
			openNextScreen();
		}
	}

	public final void onTick() {
		super.tick();
		
		// Advances the blink timer here as well as in onIdle.
		animTimer += Application.frameMillis;
		if (animTimer > 1000) {
			animTimer -= 1000;
		}

		if (current instanceof TextScreen) {
			TextScreen textScreen = (TextScreen) current;

			// Scroll distance for this frame, taken from the fixed-point frame time; one branch
			// negates before and after the multiply and shift.
			int delta = ((Application.frameTimeFixed ^ 0x800000) & 0x8000000) != 0
					? -(int) (-Application.frameTimeFixed * 8388608L >> 16)
					: (int) (Application.frameTimeFixed * 8388608L >> 16);

			if ((InputFlags.keyState & 1) != 0) {
				textScreen.info.scrollBy(delta);
			} else if ((InputFlags.keyState & 8) != 0) {
				textScreen.info.scrollBy(-delta);
			}

			// Keeps the scroll meter in step with the text offset, which grows more negative as
			// the text scrolls down.
			textScreen.scrollMeter.setValue(-textScreen.info.scroll);
		}

		InputFlags.requestRepaint();
	}

	public final void onCommand(final int command) {
		// The superclass handles the command first; the cases below add this screen's follow-up.
		super.onCommand(command);

		switch (command) {
		case 2:
			Application.quit();
			break;

		case 3:
			break;
		case 4:
			// Confirming a new game marks the intro phase, so CONTINUE returns to the tour screen
			// and NO does not resume play.
			GameScreen.introPhase = true;
			newMatch = false;
			pending = gameTypeMenu;
			showCurrent();
			break;
			
		case 5:
			if (GameScreen.menuOpen && !GameScreen.introPhase) GameApp.setState(2);
			break;

		case 10:
			initScreen();
			break;

		// The world tour info comes back with the match index kept, then the match restarts at
		// the game's current location.
		case 11:
			replaceScreen(worldTourInfo);
			// Retrying after a loss keeps the match index and restarts on the ground already in
			// use.
			GameScreen.restart(GameScreen.groundType);
			GameApp.setState(2);
			break;

		case 14:
			GameScreen.restart(getCurrentLocation());
			GameApp.setState(2);
			break;

		case 12:
			newMatch = false;
			GameApp.showMenu();
			pending = gameTypeMenu;
			showCurrent();
			break;

		case 13:
			advanceAfterMatch();
			break;

		case 17:
			initScreen();
			break;

		case 18:
			initScreen();
		}
	}

	public final void onIdle() {
		if (background != null) {
			// Repaints as the timer crosses 500 ms and again as it wraps past 1000 ms, which are
			// the two edges of the blinking prompt.
			if (animTimer < 500 && animTimer + Application.frameMillis > 500) {
				InputFlags.requestRepaint();
			}
			
			animTimer += Application.frameMillis;
			if (animTimer > 1000) {
				animTimer -= 1000;

				InputFlags.requestRepaint();
			}
		} else
			GameApp.showMenu();
	}

	public final void paintScreen(Graphics g) {
		if (!active || GameApp.transitioning)
			return;

		if (GameApp.state == 1) {
			if (background != null)
				g.drawImage(background, 0, 0, Graphics.TOP
						| Graphics.LEFT);
			else {
				g.setColor(backgroundColor);
				g.fillRect(0, 0, InputFlags.screenWidth, InputFlags.screenHeight);
			}

			// Only menus and the two long text screens get the title band and heading; dialogs and
			// info screens are drawn over the plain background.
			if ((current instanceof Menu)
					|| current == aboutScreen
					|| current == controlsScreen) {
				if (Anim.clipDirty) {
					g.setClip(0, 0, InputFlags.screenWidth * 2, InputFlags.screenHeight * 2);

					Anim.clipDirty = false;
				}

				g.setColor(bandColors[3]);
				g.fillRect(0, 0, InputFlags.screenWidth, menuTitleSprite.frames[0].height);

				g.setColor(0);
				g.drawLine(0, 0, InputFlags.screenWidth, 0);
				g.drawLine(0, menuTitleSprite.frames[0].height, InputFlags.screenWidth, menuTitleSprite.frames[0].height);

				GameScreen.drawCenteredText(g, titleFont, "FREDDIE FLINTOFF", 2);
				GameScreen.drawCenteredText(g, titleFont, "ALL ROUND CRICKET", 14);

				if (current instanceof Menu) paintMenuItems(g, (Menu) current);
			}

			super.drawCurrent(g);

			// Draws a lock over each cup row that is still locked; row 0 is the heading.
			if (current == cupMenu) {
				Vector items = cupMenu.items;
				for (int i = 0; i < items.size(); i++) {
					if (i - 1 > unlockedStages[2]) {
						MenuItem item = (MenuItem) items.elementAt(i);
						
						lockSprite.draw(g, 0,
								InputFlags.screenWidth
							- lockSprite.frames[0].width
							>> 1, item.bounds.y
									+ ((item.bounds.height - lockSprite.frames[0].height) >> 1));
						}
				}
			}

			if (current == locationMenu) {
				Vector items = locationMenu.items;
				for (int i = 0; i < items.size(); i++) {
					if (i - 1 > unlockedStages[1]) {
						MenuItem item = (MenuItem) items.elementAt(i);
						
						lockSprite.draw(g, 0,
								InputFlags.screenWidth
							- lockSprite.frames[0].width
							>> 1, item.bounds.y
									+ ((item.bounds.height - lockSprite.frames[0].height) >> 1));
						}
				}
			}
			
			paintButtons(g);
		} else if (GameApp.state == 0) {
			super.drawCurrent(g);
			
			// The prompt is drawn only during the second half of each second, matching the
			// repaints in onIdle.
			if (animTimer > 500) {
				int textWidth = font.measure("PRESS ANY KEY").width;

				font.drawText(g, "PRESS ANY KEY", (InputFlags.screenWidth - textWidth) / 2, InputFlags.scaleY(200), InputFlags.textAnchor);
			}
		}
	}

	public static void paintMenuItems(Graphics g, Menu menu) {
		Vector items = menu.items;
		
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			if (item.hidden) continue;
			
			// Moves the offset once for each visible item, so menus with more items scroll faster.
			scrollX += (Application.frameTimeFixed) * 10;

			// wrap scrollX into range [0, width << 16]
			while (scrollX < 0) {
				scrollX += (InputFlags.screenWidth << 16) + 1;

			}

			while (scrollX > InputFlags.screenWidth << 16) {
				scrollX -= (InputFlags.screenWidth << 16) + 1;

			}

			// Band choice: the selected item uses colour 1, locked cup or location rows use colour
			// 0 and all other rows use colour 2.
			if (i == menu.selected) {
				// Shifts the band up by half the difference, so a 13-pixel band is centred on
				// shorter item bounds.
				paintBand(g, 1, item.bounds.y - (itemHeight - item.bounds.height) / 2);
			} else if (current == cupMenu && i - 1 > unlockedStages[2]) {
				paintBand(g, 0, item.bounds.y - (itemHeight - item.bounds.height) / 2);
			} else if (current == locationMenu && i - 1 > unlockedStages[1]) {
				paintBand(g, 0, item.bounds.y - (itemHeight - item.bounds.height) / 2);
			} else {
				paintBand(g, 2, item.bounds.y - (itemHeight - item.bounds.height) / 2);
			}
		}
	}

	private static void paintBand(Graphics g, int band, int y) {
		// Resets the clip to cover the whole screen when the shared flag says an earlier drawing
		// changed it.
		if (Anim.clipDirty) {
			g.setClip(0, 0, InputFlags.screenWidth * 2, InputFlags.screenHeight * 2);

			Anim.clipDirty = false;
		}

		g.setColor(bandColors[band]);
		g.fillRect(0, y, InputFlags.screenWidth, itemHeight);

		g.setColor(0);
		g.drawLine(0, y, InputFlags.screenWidth, y);
		g.drawLine(0, y + itemHeight, InputFlags.screenWidth, y + itemHeight);
	}

	/**
	 * Chooses the soft-key labels. A dialog shows YES and NO, or OK alone when cancelKey is -1.
	 * Info screens show OK. Other screens follow menuFlags. Menus also get stick frame 2 and text
	 * screens stick frame 3.
	 */
	private void paintButtons(Graphics g) {
		int stickFrame = -1;
		int top = InputFlags.screenHeight - frame.frames[0].height;
		if (current instanceof Menu) {
			stickFrame = 2;
		}
		
		if (current instanceof TextScreen) {
			stickFrame = 3;
		}

		if (current == dialog) {
			paintBand(g, 3, menuBottom);

			if (detailsShown) {
				drawSoftKey(g, 0, "OK", top, 0);
				drawSoftKey(g, 1, "MORE", top, 3);
			}
			else if (cancelKey == -1) drawSoftKey(g, 0, "OK", top, 0);
			else {
				drawSoftKey(g, 0, "YES", top, 0);
				drawSoftKey(g, 1, "NO", top, 1);
			}
		}
		else if (current == unlockInfo || current == winScreen
				|| current == worldTourInfo || current == versusInfo) {
			paintBand(g, 3, menuBottom);

			drawSoftKey(g, 0, "OK", top, 0);
		} else {
			if ((menuFlags & 3) != 0) {
				paintBand(g, 3, menuBottom);
			}

			if ((menuFlags & 1) != 0) drawSoftKey(g, 1, "BACK", top, 2);
			
			if ((menuFlags & 2) != 0) {
				if (stickFrame == -1 || stickFrame == 2) {
					// SELECT is drawn only on menus or screens without a stick; text screens show
					// BACK only.
					if (okAsSelect) drawSoftKey(g, 0, "OK", top, 0);
					else drawSoftKey(g, 0, "SELECT", top, 0);
				}
			}
		}

		// The stick frame is 2 for menus and 3 for text screens. No stick is drawn
		// otherwise.
		if (stickFrame != -1 && stickSprite != null) {
			stickSprite.draw(g, stickFrame, (InputFlags.screenWidth
					- stickSprite.frames[stickFrame].width) / 2,
					menuBottom + (itemHeight - stickSprite.frames[stickFrame].height)
							/ 2);
		}
	}
	
	/**
	 * Writes one int per stage in index order; loadStages reads them back in the same order. A
	 * write failure is printed and not passed on.
	 */
	public static void saveStages(DataOutputStream out) {
		try {
			for (int i = 0; i < unlockedStages.length; i++) {
				out.writeInt(unlockedStages[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A read failure is printed, and the values already read are kept.
	 */
	public static void loadStages(DataInputStream in) throws IOException {
		try {
			for (int i = 0; i < unlockedStages.length; i++) {
				unlockedStages[i] = in.readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static int getBattingRating() {
		if (opponentIndex > unlockedStages[0]) return 0;
		
		// Batting is the average of columns 6 and 7. For opponent 1 this is (40 + 40) / 2 = 40.
		return (opponentStats[opponentIndex - 1][6] + opponentStats[opponentIndex - 1][7]) / 2;
	}
	
	private static int getBowlingRating() {
		if (opponentIndex > unlockedStages[0]) return 0;
		
		// Bowling is the average of columns 3 and 4. For opponent 1 this is (30 + 45) / 2 = 37.
		return (opponentStats[opponentIndex - 1][3] + opponentStats[opponentIndex - 1][4]) / 2;
	}
	
	private static int getCatchingRating() {
		if (opponentIndex > unlockedStages[0]) return 0;
		
		return opponentStats[opponentIndex - 1][5];
	}
	
	private static int getDexterityRating() {
		if (opponentIndex > unlockedStages[0]) return 0;
		
		// Integer scaling of column 8. For opponent 1, 100 * (0 + 10) / 85 gives 11.
		return 100 * (opponentStats[opponentIndex - 1][8] + 10) / 85;
	}
	
	private static void startMatch() {
		// The opponent's stats and weights go to the batting logic before the lock check, even
		// when the match then does not start.
		if (opponentIndex > 0) {
			CricketBatting.bowlerStats = opponentStats[opponentIndex - 1];
			CricketBatting.zoneWeights = opponentZoneWeights[opponentIndex - 1];
		}

		if (opponentIndex > unlockedStages[0]) {
			showLockedOpponent(opponentIndex);
		} else {
			instance.retryMatch();
		}
	}

	private static void setOpponent(int opp) {
		// Opponents cycle through 1 up to one past the highest unlocked, capped at 12. The next
		// locked opponent can be viewed but not played. For example, with unlockedStages[0] = 1,
		// unlock is 2: 0 wraps to 2 and 3 wraps to 1.
		int unlock = unlockedStages[0] + 1 < opponentNames.length - 1 ? (unlockedStages[0] + 1) : opponentNames.length - 1;

		opponentIndex = opp;

		while (opponentIndex < 1) opponentIndex += unlock;
		while (opponentIndex > unlock) opponentIndex -= unlock;
	}

	private static int getCurrentLocation() {
		if (gameMode == 1) {
			// For example, cup 1 at match 1 gives locationOrder[1][1] = 0.
			return locationOrder[cupIndex][matchIndex];
		}

		return matchIndex;
	}

	private static int getNextLocation() {
		if (gameMode == 1) {
			int nextIndex = matchIndex + 1;
			int nextCup = cupIndex;

			// After a cup's last match, the next location is the first of the following cup, and
			// cup 2 wraps to cup 0. For example, cup 0 at match 2 gives locationOrder[1][0] = 3.
			if (nextIndex >= locationOrder[cupIndex].length) {
				nextIndex = 0;

				if (++nextCup > 2) nextCup = 0;
			}
			
			return locationOrder[nextCup][nextIndex];
		} else {
			return matchIndex + 1;
		}
	}
	
	private static void setMatchIndex(int index) {
		matchIndex = index;
	}
	
	private void startLocationMatch() {
		// A location that is not yet unlocked leaves the world tour screen shown.
		if (getCurrentLocation() <= unlockedStages[1]) {
			if (gameMode == 1) {
				setOpponent(opponentForMatch(matchIndex));
			}

			GameApp.menuScreen.replaceScreen(versusInfo);
		}
	}
}
