/*
 * Plays cricket matches through the handset harness by pressing keys and stepping frames, then
 * reads GameScreen's match object to check runs, outs, calls and side swaps. The tests start with
 * firstBall, practiceBowling or MenuTest.quickMatch, which go through the menus and seed
 * CricketBatting.rng so each delivery repeats, then move on with nextBall and wait on match states
 * through until(state(n)). Some tests set match fields directly between frames, such as batterX,
 * shotPower or ballVel, to force a given shot or delivery. The helpers bat and crossing predict
 * where the ball meets the batter's line from its position and velocity in 16.16 fixed point.
 */
package unnamed;

import static org.junit.Assert.*;
import static com.slg.j2me.game.Phone.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.slg.j2me.game.GameApp;

import harness.Handset;

/** The match jobs: GameScreen steering CricketBatting through GameApp's frames */

@RunWith(Handset.class)
public class MatchTest {
	
	@Test
	public void aBallBowledAtThePlayerAndStruckScoresRuns() throws Exception {
		firstBall();
		// The player starts holding FIRE once the ball passes y = 2 and lets go at y = 8.
		boolean struck = bat(2, 8);
		until(state(7), 400);
		assertTrue("struck", struck);
		assertTrue("runs " + match().runsThisBall, match().runsThisBall > 0);
		assertEquals(match().runsThisBall, match().inningsRuns[0]);
		// The message box must read "RUNS: " plus the same count that went into the first innings
		// total.
		assertEquals("RUNS: " + match().runsThisBall, MenuTest.text(messageBox()));
	}
	
	@Test
	public void battingHintsTellOfNoPressALateReleaseAndTooLittlePower() throws Exception {
		firstBall();
		// Thresholds of 100 are never reached, so FIRE is never pressed and only noSwing should be
		// set.
		bat(100, 100);
		assertTrue(match().noSwing);
		nextBall();
		bat(2, 100);
		assertTrue(match().releasedTooLate);
		nextBall();
		bat(7, 8);
		assertTrue(match().needsMorePower);
		assertFalse(match().noSwing || match().releasedTooLate);
	}
	
	@Test
	public void aStruckBallScoresByTheDistanceItCarriesAndAFullPressureBarDoublesIt() throws Exception {
		firstBall();
		// Each power is tried on its own ball. Only the third has the pressure bar set to 10, so
		// its 12 runs show as "RUNS: 6X2", half the score with the doubling marked.
		int[] powers = { 0x1000, 0xB000, 0x10000 };
		int[] runs = { 0, 4, 12 };
		for (int i = 0; i < powers.length; i++) {
			if (i == 2)
				match().pressure = 10;
			if (i > 0)
				nextBall();
			until(state(4), 200);
			// One frame into the ball's flight, crossing takes the state 4 branch and extrapolates
			// from the ball's real velocity.
			frames(1);
			// Places the batter directly, without steering: the crossing point plus bat()'s 0.475
			// offset, less 0.35, is scaled by 65536 * 65536 / batterRangeX and taken away from
			// 0x8000.
			match().batterX = 0x8000 - (int)((crossing(match()) + 0.475 - 0.35) * 65536 * 65536 / CricketBatting.batterRangeX);
			match().shotPower = powers[i];
			until(state(7), 400);
			assertEquals(runs[i], match().runsThisBall);
			assertEquals("RUNS: " + runs[i] / (i == 2 ? 2 : 1) + (i == 2 ? "X2" : ""), MenuTest.text(messageBox()));
		}
		// The doubled ball uses up the pressure bar, which goes back to 0.
		assertEquals(0, match().pressure);
	}
	
	@Test
	public void anUnplayedBallIsBowledANearMissOrAWideByWhereItPassesTheStumps() throws Exception {
		firstBall();
		double[] passes = { 0.1, 0.5, -1.0 };
		String[] calls = { "BOWLED OUT!", "NEAR MISS!", "WIDE BALL!" };
		for (int i = 0; i < passes.length; i++) {
			if (i > 0)
				nextBall();
			until(state(4), 200);
			// Moving the batter to 0 keeps the bat out of the ball's path, so no shot is played.
			match().batterX = 0;
			frames(1);
			CricketBatting m = match();
			// Sets the x velocity so the ball reaches the stumps' y at x = passes[i]: vx = (target
			// - x) * vy / (stumpsY - y). Passing at 0.1 is bowled, at 0.5 a near miss and at -1.0
			// a wide.
			m.ballVel[0] = (int)((passes[i] * 65536 - m.ballPos[0]) * m.ballVel[1] / (CricketBatting.stumpsPos[1] - m.ballPos[1]));
			until(state(7), 400);
			assertEquals(calls[i], MenuTest.text(messageBox()));
		}
		// Over the three balls the match counts one out, one run and a ballsBowled of 2.
		assertEquals(1, match().outs);
		assertEquals(1, match().inningsRuns[0]);
		assertEquals(2, match().ballsBowled);
	}
	
	@Test
	public void thePlayersBowlIsLockedPlayedByTheComputerAndCanBeCaught() throws Exception {
		practiceBowling();
		frames(25);
		// Waiting 25 frames first lets FIRE start the run-up; the second FIRE locks the power bar.
		key(FIRE);
		assertEquals(2, match().state);
		int before = match().bowlPower;
		frames(3);
		assertTrue("power bar swings", match().bowlPower != before);
		key(FIRE);
		int locked = match().bowlPower;
		assertEquals(3, match().state);
		// The ball type follows the locked power: below 0x8000 gives type 0, anything else type 1.
		assertEquals(locked < 0x8000 ? 0 : 1, match().ballType);
		
		press(RIGHT);
		frames(5);
		release(RIGHT);
		int angle = match().cursorX;
		frames(1);
		// Once RIGHT is released the aim keeps moving, and cursorX goes on falling below the value
		// read from the last held frame.
		assertTrue("aim moves on after the key", match().cursorX < angle && angle < 0x8000);
		// Aiming must leave the locked power as it was.
		assertEquals(locked, match().bowlPower);
		
		until(state(4), 100);
		frames(5);
		// At state 4 the computer batter has left 0x8000 and sits on its targetX.
		assertTrue("computer batter moved to its mark", match().batterX != 0x8000 && match().batterX == match().targetX);
		assertTrue(until(new Condition() {
			public boolean holds() {
				return match().state >= 5;
			}
		}, 100));
		
		bowlUntilCatchable();
		until(inReach(), 100);
		key(FIRE);
		until(state(7), 400);
		assertEquals("HOWZAT!", MenuTest.text(messageBox()));
	}
	
	@Test
	public void aCatchTriedTooEarlyIsDroppedAndSaysSo() throws Exception {
		practiceBowling();
		bowlUntilCatchable();
		key(FIRE);
		until(new Condition() {
			public boolean holds() {
				return match().dropped;
			}
		}, 200);
		assertTrue("too early", match().catchPressedEarly);
		assertFalse("too late", match().catchPressedLate);
		key(FIRE);
		assertTrue("too late", match().catchPressedLate);
	}
	
	@Test
	public void anInningsEndsTheSidesSwapAndTheChaseDecidesTheMatch() throws Exception {
		MenuTest.quickMatch(0);
		// Seed 3 decides every ball of this match.
		CricketBatting.rng.setSeed(3);
		CricketBatting m = match();
		int bowled = 0;
		while (!m.inningsOver) {
			nextBall();
			until(state(7), 400);
			if (m.outcome == 2) bowled++;
		}
		// The innings ends after three bowled-out outcomes (outcome 2) or when ballsBowled reaches
		// 24.
		assertTrue(bowled == 3 || m.ballsBowled == 24);
		int total = m.inningsRuns[0];
		nextBall();
		// After the innings the sides swap and the count starts again: side 1 bats, innings 1,
		// first ball.
		assertEquals(1, m.battingSide);
		assertEquals(1, m.inningsIndex);
		assertEquals(1, m.ballsBowled);
		
		// The player now bowls each ball: 7 frames of run-up, then FIRE, until the match shows its
		// intro again.
		while (!GameScreen.introPhase) {
			nextBall();
			frames(7);
			key(FIRE);
			until(state(7), 400);
		}
		assertEquals(total, m.inningsRuns[0]);
		assertTrue("the chase ends once it passes the total", m.inningsRuns[1] > total && m.ballsBowled < 24);
		// After 59 more frames GameApp is still in state 2. Two frames later it is back in state 1
		// with no screen shown.
		frames(59);
		assertEquals(2, GameApp.state);
		frames(2);
		assertEquals(1, GameApp.state);
		assertNull(Fonts.current);
	}
	
	@Test
	public void aChaseOfANilTotalBowlsOnPastItsSixthBall() throws Exception {
		firstBall();
		CricketBatting m = match();
		// Setting 24 balls makes this ball close the first innings with a total of 0.
		m.ballsBowled = 24;
		until(state(7), 400);
		assertEquals(0, m.inningsRuns[0]);
		nextBall();
		assertEquals(1, m.battingSide);
		// ballsBowled is put past six with the chase still at 0 runs, and FIRE must still bowl
		// (state 3) and finish the ball.
		m.ballsBowled = 7;
		frames(7);
		key(FIRE);
		assertEquals(3, m.state);
		assertTrue(until(state(7), 400));
	}
	
	@Test
	public void theGameMenuContinuesAndRestartsWithItsOtherItemsDisabled() throws Exception {
		// unlockedStages[1] is raised to 2 before location 2 is chosen.
		CricketScreen.unlockedStages[1] = 2;
		MenuTest.quickMatch(2);
		CricketBatting.rng.setSeed(1);
		nextBall();
		until(state(4), 100);
		key(SOFT_RIGHT);
		assertTrue(GameScreen.menuOpen);
		assertEquals("[GAME MENU, CONTINUE, RESTART, GAME MODE, MAIN MENU]", MenuTest.shown(GameScreen.menu));
		// The ball position is cloned so the paused frames can be compared against it.
		int[] ball = (int[])match().ballPos.clone();
		frames(10);
		assertArrayEquals("the match waits", ball, match().ballPos);
		key(FIRE);
		assertFalse(GameScreen.menuOpen);
		frames(1);
		assertTrue("the match goes on", match().ballPos[1] > ball[1]);
		
		until(state(7), 400);
		key(SOFT_LEFT);
		// SOFT_LEFT opens the game menu after the ball. Two DOWNs leave selected at 1 and one more
		// picks RESTART, which starts the match again on the same ground at state 0 and ball 1.
		keys(new int[] { DOWN, DOWN });
		assertEquals(1, GameScreen.menu.selected);
		keys(new int[] { DOWN, FIRE });
		assertFalse(GameScreen.menuOpen);
		assertEquals(2, GameScreen.groundType);
		assertEquals(0, match().state);
		assertEquals(1, match().ballsBowled);
	}
	
	static void practiceBowling() throws Exception {
		MenuTest.mainMenu();
		// Goes from the main menu to the practice bowling mode, in which the player bowls
		// (battingSide 1).
		keys(new int[] { DOWN, FIRE, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE, FIRE });
		CricketBatting.rng.setSeed(2);
	}
	
	/** Bowls until the computer plays a ball towards the bowler */
	static void bowlUntilCatchable() throws Exception {
		// Gives up after 60 balls. Each ball is stepped a frame at a time until it ends (state 7)
		// or a catch opens, and the helper returns with the catch still open.
		for (int ball = 0; ball < 60; ball++) {
			nextBall();
			frames(7);
			key(FIRE);
			while (match().state < 7 && !match().catchActive)
				frames(1);
			if (match().catchActive)
				return;
		}
		fail("no ball came back to the bowler");
	}
	
	/** The ball is within the bowler's reach */
	static Condition inReach() {
		return new Condition() {
			public boolean holds() {
				double dx = match().ballPos[0] - match().fielderPos[0], dy = match().ballPos[1] - match().fielderPos[1];
				// Positions are 16.16 fixed point, so "in reach" means less than 3.0 units from
				// the fielder.
				return Math.sqrt(dx * dx + dy * dy) < 3.0 * 65536;
			}
		};
	}
	
	/** A quick match at England, with the first ball on its way */
	static void firstBall() throws Exception {
		MenuTest.quickMatch(0);
		// Seed 1 is set after the menus, so the first ball bowled after it repeats from run to
		// run.
		CricketBatting.rng.setSeed(1);
		frames(25);
		key(FIRE);
	}
	
	static void nextBall() throws Exception {
		frames(25);
		key(FIRE);
		// If the match is still at state 0 after the FIRE, as when the innings has just changed,
		// one more wait and FIRE starts the ball.
		if (match().state == 0) {
			frames(25);
			key(FIRE);
		}
	}
	
	static CricketBatting match() {
		return GameScreen.match;
	}
	
	static Condition state(final int state) {
		return new Condition() {
			public boolean holds() {
				return match().state == state;
			}
		};
	}
	
	/** Bats a ball as a player would: lines the bat up with where the ball will
	 ** cross, holds FIRE from the ball's y = hold and lets go at y = let. Whether
	 ** the ball was struck. */
	static boolean bat(double hold, double let) throws Exception {
		CricketBatting m = match();
		int held = 0;
		boolean pressed = false;
		// Stops after 600 frames or once the state reaches 5 or more. Steering stops for good once
		// FIRE is pressed.
		for (int f = 0; f < 600 && m.state < 5; f++) {
			if (!pressed && m.state >= 2) {
				double at = m.batterPos[0] / 65536.0, want = crossing(m) + 0.475;
				// A band of 0.05 units on each side of the wanted x keeps the steering keys from
				// switching every frame. LEFT is held when the target lies above the batter's x,
				// RIGHT when it lies below.
				int steer = (want > at + 0.05) ? LEFT : (want < at - 0.05) ? RIGHT : 0;
				if (steer != held) {
					if (held != 0) release(held);
					if (steer != 0) press(steer);
					held = steer;
				}
			}
			// A held steering key is let go before FIRE, so the swing is made without moving.
			if (m.state == 4 && !pressed && m.ballPos[1] > hold * 65536) {
				if (held != 0) release(held);
				held = 0;
				press(FIRE);
				pressed = true;
			}
			if (pressed && m.ballPos[1] > let * 65536)
				release(FIRE);
			frames(1);
		}
		if (held != 0) release(held);
		release(FIRE);
		// State 5 is taken as the ball having been struck.
		return m.state == 5;
	}
	
	/** Where the ball will cross the batter's line: from its flight, or before it
	 ** is bowled, on the line from the bowler through the aim point */
	static double crossing(CricketBatting m) {
		double y = m.batterPos[1];
		// In flight the path is straight: x + vx * (batterY - y) / vy, turned from 16.16 into
		// units.
		if (m.state == 4)
			return (m.ballPos[0] + (double)m.ballVel[0] * (y - m.ballPos[1]) / m.ballVel[1]) / 65536;
		double x0 = CricketBatting.bowlerStart[0], y0 = CricketBatting.bowlerStart[1];
		// Before the ball is bowled, the line from bowlerStart through aimPos is followed to the
		// batter's y.
		return (x0 + (m.aimPos[0] - x0) * (y - y0) / (m.aimPos[1] - y0)) / 65536;
	}
	
	static InfoScreen messageBox() throws Exception {
		// messageBox is a private static field, read by reflection.
		Field box = GameScreen.class.getDeclaredField("messageBox");
		box.setAccessible(true);
		return (InfoScreen)box.get(null);
	}
}
