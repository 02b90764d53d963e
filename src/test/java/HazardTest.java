/*
 * Tests how each kind of track unit acts on the player: lane blocks, a slick, zones, barriers, and
 * a hazard that can be shot. unit starts a fresh race, runs 30 frames, parks the rivals on segment
 * 0 and finds the unit by mode, road and segment. arrive then places the player near the end of
 * the segment before it and steps frames until the car crosses onto the unit's segment. Asserts
 * check speed, health, lane position, state and the static RaceCar.armed flag.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HazardTest {
	private static RaceCar player;

	private static Unit unit(int mode, int road, int segment) {
		Device.race();
		Device.frames(30);
		player = Engine.player;
		Device.sendRivalsTo(0);
		for (int i = 0; i < Engine.units.length; i++) {
			Unit u = Engine.units[i];
			if (u.mode == mode && u.road == road && u.segment == segment) {
				return u;
			}
		}
		// Fails at once if the loaded track has no such unit, rather than testing a null.
		throw new AssertionError("no unit of mode " + mode + " at " + segment);
	}

	/** Drives the player from just before the unit onto its segment at laneX. */
	private static void arrive(Unit u, int laneX, int speed) {
		Device.place(player, u.road, u.segment - 1, laneX);
		// At 950 of 1024 the car crosses into the next segment within a few frames at the speeds
		// used.
		player.segmentPos = 950;
		player.speed = speed;
		// The loop is capped at 10 frames, so a car that stalls fails the assertion below instead
		// of looping forever.
		for (int i = 0; i < 10 && player.segment != u.segment; i++) {
			Device.frames(1);
		}
		assertEquals(u.segment, player.segment);
	}

	@Test
	void laneBlocksAreCollectedOrHitOnceAndMarkTheirLanesForTheAi() {
		Unit nitro = unit(0, 0, 20);
		player.segment = 19;
		// Scanning from segment 19 is expected to report 0 for lane 1, where the block lies ahead,
		// and -1 for lane 3.
		Engine.scanLanes(player, 1);
		assertEquals(0, Engine.laneScan[1]);
		assertEquals(-1, Engine.laneScan[3]);
		int before = player.nitro;
		// A laneX of 250 is just past the right edge of the block's lane, so the block must stay
		// unfired.
		arrive(nitro, 250, 3000);
		assertFalse(nitro.fired, "a car just past the lane's right edge misses it");
		arrive(nitro, Engine.laneCenter(1), 3000);
		assertTrue(nitro.fired);
		assertTrue(player.nitro >= before + 20480);
		Unit block = unit(0, 0, 124);
		arrive(block, Engine.laneCenter(3), 4000);
		assertTrue(block.fired);
		assertTrue(player.speed < 1500, "the block stops the car: " + player.speed);
		assertTrue(player.health < 999);
	}

	@Test
	void aSlickThrowsTheCarSideways() {
		Unit slick = unit(2, 0, 30);
		arrive(slick, slick.originX, 3000);
		assertTrue(player.heading <= -100, "heading " + player.heading);
	}

	@Test
	void zonesBoostPoisonAndExplode() {
		Unit boost = unit(3, 0, 52);
		// A negative impulse must shrink toward 0 without overshooting into a boost.
		player.speedImpulse = -600;
		Device.frames(3);
		assertTrue(player.speedImpulse > -600 && player.speedImpulse <= 0, "a braking impulse decays: " + player.speedImpulse);
		arrive(boost, -500, 3000);
		assertTrue(player.speedImpulse > 0);
		assertNotEquals(-1, Engine.camera.zoomMode);
		Unit poison = unit(3, 0, 80);
		arrive(poison, 0, 3000);
		assertTrue(player.health < 999);
		Unit mine = unit(3, 0, 104);
		// RaceCar.armed is static and set at the start; the mine and the gate both leave it false.
		assertTrue(RaceCar.armed);
		arrive(mine, 500, 4000);
		assertFalse(RaceCar.armed, "the charge is spent");
		assertTrue(player.health < 999);
	}

	@Test
	void barriersSlowPushAndSpinTheCarByTheirKind() {
		Unit wall = unit(4, 0, 96);
		arrive(wall, -450, 4000);
		assertTrue(player.speed < 2500);
		assertTrue(player.health < 999);
		assertTrue(player.laneX < -700 || player.laneX > -200, "pushed clear: " + player.laneX);
		Unit gate = unit(4, 0, 140);
		arrive(gate, 0, 4000);
		assertTrue(gate.fired);
		assertFalse(RaceCar.armed);
		Unit spike = unit(4, 0, 156);
		arrive(spike, 450, 4000);
		assertEquals(2, player.state);
		Unit bump = unit(4, 1, 12);
		arrive(bump, 0, 3000);
		assertTrue(bump.fired);
		assertEquals(-20, player.laneX, "thrown back to the side it came from");
	}

	@Test
	void aShootableHazardScoresWhenItsTimeRunsOut() {
		Unit spike = unit(4, 0, 156);
		assertTrue(spike.isActive());
		Engine.currentTarget = spike;
		// With no range left, a hit ends the hazard: the score goes up by 100 and the target is
		// cleared.
		spike.rangeLeft = 0;
		player.primary.fire(true);
		Shot shot = new Shot();
		shot.setup(player.primary);
		shot.tryHit(0, 0);
		assertEquals(100, Engine.score);
		assertNull(Engine.currentTarget);
		assertFalse(spike.isActive());
	}
}
