/*
 * Drives the title, main, help, quit, quick match, world tour and practice menus with key codes
 * through the handset harness, and checks which screen Fonts.current shows and what text it holds.
 * The helpers mainMenu and quickMatch are shared with MatchTest. shown and text read menu labels
 * and private screen lines into strings, so that whole screens can be compared at once.
 * finishMatch ends a match by setting both innings totals and zeroing the intro timer, so tour
 * results can be forced without playing.
 */
package unnamed;

import static org.junit.Assert.*;
import static com.slg.j2me.game.Phone.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.game.Phone;

import harness.Handset;

/** The menu jobs, driven by key codes as the host hands them to the MIDlet */

@RunWith(Handset.class)
public class MenuTest {
	
	@Test
	public void titleBlinksThenAKeyGoesToTheMenuStateAndAnotherOpensTheMainMenu() throws Exception {
		Phone.start();
		int lit = 0, dark = 0;
		for (int i = 0; i < 40; i++) {
			// Over 40 frames, counts whether pure white pixels appear in the eight rows at the
			// scaled y of 200. A blinking prompt should give more than five frames each way.
			if (textIn(frames(1), InputFlags.scaleY(200))) lit++; else dark++;
		}
		assertEquals(0, GameApp.state);
		assertTrue("PRESS ANY KEY blinks", lit > 5 && dark > 5);
		
		// The first key moves GameApp to state 1 with no screen yet. A second key opens the main
		// menu.
		key('1');
		assertEquals(1, GameApp.state);
		assertNull(Fonts.current);
		
		key('1');
		assertSame(CricketScreen.mainMenu, Fonts.current);
		assertEquals("[START, HELP, QUIT]", shown(CricketScreen.mainMenu));
	}
	
	@Test
	public void helpShowsScrollingControlsAndTheVersionOfTheJad() throws Exception {
		mainMenu();
		keys(new int[] { DOWN, DOWN, FIRE, DOWN, FIRE });
		TextScreen controls = (TextScreen)Fonts.current;
		assertTrue(text(controls.info).startsWith("CONTROLS MOVE BATTER: JOYSTICK OR 2468"));
		
		press(DOWN);
		frames(10);
		release(DOWN);
		// Scrolling down makes the scroll offset negative and moves the scroll meter. 40 frames of
		// UP bring the offset back to 0.
		assertTrue("scrolled down", controls.info.scroll < 0);
		assertTrue("meter follows", controls.scrollMeter.currentValue() > 0);
		press(UP);
		frames(40);
		release(UP);
		assertEquals(0, controls.info.scroll);
		
		key(SOFT_RIGHT);
		assertSame(CricketScreen.helpMenu, Fonts.current);
		keys(new int[] { DOWN, DOWN, FIRE });
		String about = text(((TextScreen)Fonts.current).info);
		// The about text must contain the MIDlet-Version application property between " V" and a
		// space.
		assertTrue(about, about.indexOf(" V" + GameApp.instance.getAppProperty("MIDlet-Version") + " ") > 0);
	}
	
	@Test
	public void quitAsksAndYesEndsTheProgramWhileNoGoesBack() throws Exception {
		mainMenu();
		// One UP from the start of the main menu reaches QUIT.
		keys(new int[] { UP, FIRE });
		assertSame(Fonts.dialog, Fonts.current);
		assertEquals("ARE YOU SURE YOU WANT TO QUIT?", text(Fonts.dialog));
		key(SOFT_RIGHT);
		assertSame(CricketScreen.mainMenu, Fonts.current);
		
		// Choosing QUIT again and confirming with SOFT_LEFT clears GameApp.running and sets the
		// MIDlet's destroyed flag.
		keys(new int[] { UP, FIRE, SOFT_LEFT });
		assertFalse(GameApp.running);
		assertTrue(destroyed());
	}
	
	@Test
	public void startDuringAMatchAsksBeforeEndingIt() throws Exception {
		quickMatch(0);
		key(SOFT_LEFT);
		// The game menu is closed by hand before the main menu is shown over the match in play.
		GameScreen.menuOpen = false;
		GameApp.showMenu();
		frames(1);
		key(FIRE);
		assertEquals("[CONTINUE, RESTART, HELP, QUIT]", shown(CricketScreen.mainMenu));
		keys(new int[] { DOWN, DOWN, FIRE });
		assertEquals("STARTING A NEW GAME WILL END PREVIOUS GAME, ARE YOU SURE?", text(Fonts.dialog));
		key(SOFT_RIGHT);
		assertSame(CricketScreen.mainMenu, Fonts.current);
		// Confirming the new-game dialog with FIRE goes to the game type menu and ends the match
		// in play.
		keys(new int[] { DOWN, DOWN, FIRE, FIRE });
		assertSame(CricketScreen.gameTypeMenu, Fonts.current);
		assertFalse(GameScreen.isInPlay());
	}
	
	@Test
	public void quickMatchStartsAtTheChosenGroundAgainstTheChosenOpponent() throws Exception {
		// With these unlocks W.INDIES and the opponent DESMOND LLOYD are locked. Picking either
		// shows a dialog and FIRE goes back.
		CricketScreen.unlockedStages = new int[] { 3, 2, 0 };
		mainMenu();
		keys(new int[] { DOWN, FIRE, DOWN, FIRE });
		assertEquals("[SELECT LOCATION, ENGLAND, INDIA, S.AFRICA, W.INDIES, AUSTRALIA]", shown(CricketScreen.locationMenu));
		keys(new int[] { DOWN, DOWN, DOWN, DOWN, FIRE });
		assertEquals("W.INDIES IS LOCKED. YOU MUST PLAY WORLD TOUR TO UNLOCK IT.", text(Fonts.dialog));
		key(FIRE);
		keys(new int[] { DOWN, DOWN, DOWN, FIRE });
		assertSame(CricketScreen.versusInfo, Fonts.current);
		assertTrue(text(CricketScreen.versusInfo).startsWith("FREDDIE FLINTOFF VERSUS JASON PYE BATTING: 40%"));
		
		key(LEFT);
		assertTrue(text(CricketScreen.versusInfo).indexOf(" DESMOND LLOYD BATTING: 0% ") > 0);
		key(FIRE);
		assertTrue(text(Fonts.dialog).startsWith("DESMOND LLOYD IS LOCKED."));
		key(FIRE);
		assertSame(CricketScreen.versusInfo, Fonts.current);
		// After one LEFT and two RIGHTs the opponent is the one at index 1, whose stats become
		// bowlerStats.
		keys(new int[] { RIGHT, RIGHT, FIRE });
		
		assertEquals(2, GameApp.state);
		assertEquals(2, GameScreen.groundType);
		assertSame(CricketScreen.opponentStats[1], CricketBatting.bowlerStats);
		Image screen = frames(1);
		int[] sky = new int[1];
		// Reads the top-left pixel of the first frame drawn at ground 2 and compares its RGB
		// without alpha.
		screen.getRGB(sky, 0, 1, 0, 0, 1, 1);
		assertEquals(16447468, sky[0] & 0xFFFFFF);
	}
	
	@Test
	public void worldTourPlaysTheCupsMatchesUnlockingOneFeatureAKey() throws Exception {
		mainMenu();
		keys(new int[] { DOWN, FIRE, DOWN, DOWN, FIRE });
		assertSame(CricketScreen.cupMenu, Fonts.current);
		keys(new int[] { DOWN, DOWN, FIRE });
		assertEquals("CRICKET MASTERS IS LOCKED. YOU MUST COMPLETE THE TRIALS TO UNLOCK IT.", text(Fonts.dialog));
		keys(new int[] { FIRE, DOWN, FIRE });
		assertEquals("WORLD TOUR THE TRIALS NEXT MATCH LOCATION: ENGLAND", text(CricketScreen.worldTourInfo));
		keys(new int[] { FIRE, RIGHT });
		assertTrue(text(CricketScreen.versusInfo).indexOf(" JASON PYE ") > 0);
		key(FIRE);
		assertEquals(0, GameScreen.groundType);
		
		// Winning 60 to 50 shows two unlock screens, one per FIRE, before the tour moves on to
		// India.
		finishMatch(60, 50);
		assertEquals("NEW FEATURE UNLOCKED! OPPONENT RAJ 'SNAKE' SHARMA", text(CricketScreen.unlockInfo));
		key(FIRE);
		assertEquals("NEW FEATURE UNLOCKED! LOCATION INDIA", text(CricketScreen.unlockInfo));
		key(FIRE);
		assertSame(CricketScreen.worldTourInfo, Fonts.current);
		assertTrue(text(CricketScreen.worldTourInfo).endsWith("LOCATION: INDIA"));
		
		GameApp.showMenu();
		frames(1);
		keys(new int[] { FIRE, DOWN, FIRE });
		assertSame(CricketScreen.worldTourInfo, Fonts.current);
		keys(new int[] { FIRE, FIRE });
		assertEquals(1, GameScreen.groundType);
		
		// A loss offers a retry. FIRE replays the same match (matchIndex 1), while SOFT_RIGHT
		// after a second loss goes back to the game type menu.
		finishMatch(40, 50);
		assertEquals("YOU LOST. RETRY?", text(Fonts.dialog));
		key(FIRE);
		assertEquals(2, GameApp.state);
		assertEquals(1, GameScreen.groundType);
		assertEquals("the tour's second match again", 1, CricketScreen.matchIndex);
		finishMatch(40, 50);
		key(SOFT_RIGHT);
		assertSame(CricketScreen.gameTypeMenu, Fonts.current);
		
		keys(new int[] { DOWN, DOWN, FIRE, DOWN, FIRE, FIRE, FIRE });
		// Plays the tour's three matches at the grounds in locationOrder[0], passing any unlock
		// screens, then checks the cup win and the three unlocks it gives.
		for (int match = 0; match < 3; match++) {
			assertEquals(CricketScreen.locationOrder[0][match], GameScreen.groundType);
			finishMatch(60, 50);
			while (Fonts.current == CricketScreen.unlockInfo)
				key(FIRE);
			if (match < 2)
				keys(new int[] { FIRE, FIRE });
		}
		assertTrue(text(CricketScreen.winScreen.info).startsWith("NICE ONE! THE TRIALS THE TRIALS CUP IS YOURS."));
		key(FIRE);
		assertEquals("NEW FEATURE UNLOCKED! OPPONENT DESMOND LLOYD", text(CricketScreen.unlockInfo));
		key(FIRE);
		assertEquals("NEW FEATURE UNLOCKED! LOCATION W.INDIES", text(CricketScreen.unlockInfo));
		key(FIRE);
		assertEquals("NEW FEATURE UNLOCKED! CUP CRICKET MASTERS", text(CricketScreen.unlockInfo));
		key(FIRE);
		assertNull(Fonts.current);
		assertEquals("[4, 3, 1]", java.util.Arrays.toString(CricketScreen.unlockedStages));
	}
	
	@Test
	public void practiceBowlingStartsAMatchWithThePlayerBowling() throws Exception {
		mainMenu();
		keys(new int[] { DOWN, FIRE, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE, FIRE });
		assertEquals(2, GameApp.state);
		assertEquals(2, CricketScreen.gameMode);
		assertEquals(1, GameScreen.match.battingSide);
	}
	
	/** Ends the match in play with the given runs, as its closing count-down does */
	static void finishMatch(int mine, int theirs) throws Exception {
		GameScreen.match.inningsRuns[0] = mine;
		GameScreen.match.inningsRuns[1] = theirs;
		// showIntro with a zero introTimer lets a single frame move GameApp to state 1.
		GameScreen.showIntro();
		GameScreen.match.introTimer = 0;
		frames(1);
		assertEquals(1, GameApp.state);
	}
	
	/** The screens up to the main menu */
	static void mainMenu() throws Exception {
		Phone.start();
		keys(new int[] { FIRE, FIRE });
	}
	
	/** A quick match at the given location against the first opponent */
	static void quickMatch(int location) throws Exception {
		mainMenu();
		keys(new int[] { DOWN, FIRE, DOWN, FIRE });
		// DOWN is pressed location + 1 times, so location 0 takes one press.
		for (int i = 0; i <= location; i++)
			key(DOWN);
		keys(new int[] { FIRE, FIRE });
		assertEquals(2, GameApp.state);
	}
	
	static boolean destroyed() throws Exception {
		// The MIDlet's private destroyed field is read by reflection.
		Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		return destroyed.getBoolean(GameApp.instance);
	}
	
	/** Whether a white text pixel lies in the eight rows from y */
	static boolean textIn(Image screen, int y) {
		int[] rows = new int[screen.getWidth() * 8];
		screen.getRGB(rows, 0, screen.getWidth(), 0, y, screen.getWidth(), 8);
		for (int i = 0; i < rows.length; i++)
			if ((rows[i] & 0xFFFFFF) == 0xFFFFFF) return true;
		return false;
	}
	
	/** Labels of a menu's shown items */
	static String shown(Menu menu) {
		StringBuffer s = new StringBuffer("[");
		for (int i = 0; i < menu.items.size(); i++) {
			MenuItem item = (MenuItem)menu.items.elementAt(i);
			// Hidden items are left out, and the shown labels are joined with ", " inside
			// brackets.
			if (!item.hidden) s.append(s.length() > 1 ? ", " : "").append(((Label)item.label).text);
		}
		return s.append("]").toString();
	}
	
	/** The text of a text screen, its lines joined by spaces */
	static String text(InfoScreen screen) throws Exception {
		Field field = InfoScreen.class.getDeclaredField("lines");
		field.setAccessible(true);
		Vector lines = (Vector)field.get(screen);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
			if (((String)lines.elementAt(i)).length() > 0)
				s.append(s.length() > 0 ? " " : "").append(lines.elementAt(i));
		return s.toString();
	}
}
