/*
 * Tests rival behaviour during a race. A side-swipe between two overlapping cars damages only the
 * car pushed and pushes it aside. The rivals race and change places. A wrecked rival credits the
 * player and comes back once passed. The boss car joins after the first lap. Each test builds its
 * own race and positions cars with Device.place.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OpponentTest {
	@Test
	void aSideSwipeShakesBothCarsAndDamagesTheOnePushed() {
		Device.race();
		Device.frames(60);
		RaceCar player = Engine.player, rival = Engine.cars[1];
		Device.place(player, 0, 8, 0);
		// The same segment and position and a 150 lateral gap make the cars touch within one
		// frame.
		Device.place(rival, 0, 8, 150);
		player.segmentPos = rival.segmentPos = 300;
		player.speed = rival.speed = rival.cruiseSpeed = 3000;
		int heading = player.heading;
		Device.frames(1);
		assertTrue(rival.health < 999, "the rival, pushed, is damaged: " + rival.health);
		assertEquals(999, player.health);
		assertTrue(rival.laneX > 150, "the rival is pushed aside: " + rival.laneX);
		Device.frames(3);
		// The player's heading is kicked only over the following frames, not in the frame of the
		// swipe itself.
		assertNotEquals(heading, player.heading, "the player is kicked off line");
	}

	@Test
	void rivalsRaceAndOvertake() {
		Device.race();
		int[] start = new int[Engine.cars.length];
		for (int i = 1; i < start.length; i++) {
			start[i] = Engine.cars[i].rank;
		}
		Device.frames(300);
		boolean moved = false;
		for (int i = 1; i < start.length; i++) {
			RaceCar c = Engine.cars[i];
			assertTrue(c.road != 0 || c.segment > 2 || c.lap > 0, "every rival drives: " + c.road + "/" + c.segment + " " + c.speed + " " + c.state + " " + c.active);
		}
		// The first change of order comes at a random time, at times past 300 frames.
		for (int f = 0; f < 900 && !moved; f++) {
			for (int i = 1; i < start.length; i++) {
				moved |= Engine.cars[i].rank != start[i];
			}
			Device.frames(1);
		}
		assertTrue(moved, "the order changes");
	}

	@Test
	void aWreckedRivalScoresAndComesBackBehindThePlayer() {
		Device.race();
		Device.frames(60);
		RaceCar player = Engine.player, rival = Engine.cars[2];
		Device.place(player, 0, 20, 0);
		Device.place(rival, 0, 22, 0);
		// Damage of -5000 wrecks the rival at once (state 4) and credits the player with one kill
		// and 1000 cash.
		rival.damage(-5000, (byte) 0);
		assertEquals(4, rival.state);
		assertEquals(1, player.kills);
		assertEquals(1000, Engine.cash);
		assertTrue(Engine.score > 0);
		Device.place(player, 0, 30, 0);
		Device.frames(1);
		// With the player now ahead of the wreck, one frame brings it back at state 1 with full
		// health.
		assertEquals(1, rival.state, "a wreck the player has passed comes back");
		assertEquals(999, rival.health);
		int last = Engine.roadLengths[0] - 1;
		Device.place(player, 0, last, 0);
		rival.laneX = 0;
		// The player takes the spot on the last segment at laneX 0, so the respawn moves across
		// the line to segment 0.
		rival.respawnAt(last, 0);
		assertEquals(0, rival.segment, "past a taken spot on the last segment it comes back across the line");
	}

	@Test
	void theBossJoinsTheHuntAfterTheFirstLap() {
		Device.start();
		new Engine(null);
		// Setting 0 is set to 4 before startRace, so the race has a boss car, which is created but
		// waits until the player's lap reaches 1.
		Engine.settings[0] = 4;
		Engine.startRace();
		assertNotNull(Engine.bossCar);
		assertFalse(Engine.bossCar.active);
		Device.frames(2);
		Engine.player.lap = 1;
		Device.frames(2);
		assertTrue(Engine.bossCar.active);
	}
}
