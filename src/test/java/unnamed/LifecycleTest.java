/*
 * Tests pausing, resuming and ending the program as the host does, and starting it again from the
 * kept records. A test that ends the program builds the expected record with saved(1). It then
 * calls Handset.startAgain, which runs a named method of this class in a fresh class loader
 * against the same record store. That method restarts with the records kept and compares saved(0)
 * with what was passed in. One string compare thus checks every saved field and the unlocks at
 * once.
 */
package unnamed;

import static org.junit.Assert.*;
import static com.slg.j2me.game.Phone.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.game.Phone;

import harness.Handset;

/** Pausing, resuming and ending the program as the host does, and starting it again */

@RunWith(Handset.class)
public class LifecycleTest {
	
	@Test
	public void pausingUnloadsTheArtAndResumingReloadsItAndTheMatchGoesOn() throws Exception {
		MenuTest.quickMatch(0);
		MatchTest.nextBall();
		until(MatchTest.state(4), 100);
		Anim stumps = GameScreen.gameAnims.getAnim("stumps");
		assertNotNull(stumps.images[0]);
		// The clone keeps the position from before the pause, since the live array may be changed
		// in place by later frames.
		int[] ball = (int[])GameScreen.match.ballPos.clone();
		
		Phone.pause();
		assertNull(stumps.images[0]);
		assertArrayEquals(ball, GameScreen.match.ballPos);
		Phone.resume();
		assertNotNull(stumps.images[0]);
		// One 50 ms frame after resuming must move the ball further along its second element, so
		// the match runs on from where it paused.
		frames(1);
		assertTrue(GameScreen.match.ballPos[1] > ball[1]);
		
		GameApp.showMenu();
		frames(1);
		// showMenu leaves no screen up, so this key brings up the main menu and with it the lock
		// art checked below.
		key(FIRE);
		Anim lock = CricketScreen.lockSprite;
		Phone.pause();
		assertNull(lock.images[0]);
		Phone.resume();
		assertNotNull(lock.images[0]);
		assertSame(CricketScreen.mainMenu, Fonts.current);
	}
	
	@Test
	public void aWorldTourMatchAndTheUnlocksOutliveTheProgram() throws Throwable {
		CricketScreen.unlockedStages = new int[] { 4, 3, 1 };
		MenuTest.mainMenu();
		keys(new int[] { DOWN, FIRE, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE, FIRE, FIRE });
		assertEquals(2, GameApp.state);
		// Seeding the batting random numbers makes the run reach state 7 the same way each time.
		CricketBatting.rng.setSeed(1);
		MatchTest.nextBall();
		MatchTest.bat(2, 8);
		until(MatchTest.state(7), 400);
		Phone.end();
		// The statics start fresh in the new class loader, so only what was written to the record
		// can carry over.
		Handset.startAgain(this, "continuesTheMatch", saved(1));
	}
	
	public void continuesTheMatch(String saved) throws Exception {
		Phone.startKeepingRecords();
		assertEquals("[4, 3, 1]", Arrays.toString(CricketScreen.unlockedStages));
		keys(new int[] { FIRE, FIRE });
		assertEquals("[CONTINUE, RESTART, HELP, QUIT]", MenuTest.shown(CricketScreen.mainMenu));
		keys(new int[] { DOWN, FIRE });
		assertEquals(2, GameApp.state);
		// The record loaded already counts the next ball, so nothing is added here.
		assertEquals(saved, saved(0));
	}
	
	@Test
	public void theRecordKeepsEveryFieldItWrites() throws Throwable {
		MenuTest.quickMatch(0);
		CricketBatting m = GameScreen.match;
		// Each field gets its own non-default value, so a field dropped or read in the wrong order
		// changes the string.
		m.pressure = 3;
		m.confidence = 4;
		m.inningsRuns[0] = 55;
		m.inningsRuns[1] = 66;
		m.outs = 2;
		m.ballsBowled = 7;
		m.inningsIndex = 1;
		m.battingSide = 1;
		GameScreen.groundType = 4;
		CricketScreen.opponentIndex = 9;
		CricketScreen.matchIndex = 3;
		CricketScreen.cupIndex = 2;
		CricketScreen.gameMode = 1;
		CricketScreen.newMatch = true;
		CricketScreen.unlockedStages = new int[] { 9, 4, 2 };
		Phone.end();
		Handset.startAgain(this, "readsTheSameFields", saved(1));
	}
	
	public void readsTheSameFields(String saved) throws Exception {
		Phone.startKeepingRecords();
		assertEquals(saved, saved(0));
		// opponentIndex 9 selects entry 8 of both tables once the record is read back.
		assertSame(CricketScreen.opponentStats[8], CricketBatting.bowlerStats);
		assertSame(CricketScreen.opponentZoneWeights[8], CricketBatting.zoneWeights);
	}
	
	@Test
	public void aPracticeMatchIsNotSaved() throws Throwable {
		MenuTest.mainMenu();
		keys(new int[] { DOWN, FIRE, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, FIRE });
		// A practice match is in play when the program ends, yet the restart must find no match.
		assertTrue(GameScreen.isInPlay());
		Phone.end();
		Handset.startAgain(this, "startsWithoutAMatch", null);
	}
	
	public void startsWithoutAMatch(String unused) throws Exception {
		Phone.startKeepingRecords();
		assertFalse(GameScreen.isInPlay());
	}
	
	@Test
	public void anEmptyOrShortRecordStartsFresh() throws Exception {
		// An empty record and a five-byte one that ends before all fields are read. Both must give
		// no match in play and the unlocks [1, 0, 0].
		byte[][] records = { {}, { 1, 0, 0, 0, 5 } };
		for (int i = 0; i < records.length; i++) {
			try {
				// The store may not exist yet, so a failed delete is ignored.
				RecordStore.deleteRecordStore("cricket");
			}
			catch (Exception e) { }
			RecordStore store = RecordStore.openRecordStore("cricket", true);
			store.addRecord(records[i], 0, records[i].length);
			store.closeRecordStore();
			Phone.startKeepingRecords();
			assertFalse(GameScreen.isInPlay());
			assertEquals("[1, 0, 0]", Arrays.toString(CricketScreen.unlockedStages));
		}
	}
	
	/** What the record holds: the match and where it stands, and the unlocks. A
	 ** saved match goes on with the next ball, which counts as bowled. */
	static String saved(int nextBall) {
		CricketBatting m = GameScreen.match;
		return Arrays.toString(new int[] { m.pressure, m.confidence, m.inningsRuns[0], m.inningsRuns[1], m.outs,
		 m.ballsBowled + nextBall, m.inningsIndex, m.battingSide, GameScreen.groundType, CricketScreen.opponentIndex, CricketScreen.matchIndex,
		 CricketScreen.cupIndex, CricketScreen.gameMode, CricketScreen.newMatch ? 1 : 0 })
		 + Arrays.toString(CricketScreen.unlockedStages);
	}
}
