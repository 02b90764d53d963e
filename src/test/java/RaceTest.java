/*
 * Tests race rules through the engine's loop: laps counted at the end of road 0 and the end of the
 * race, steering, braking and boosting keys, spinning out on a sharp curve, ramps and gaps, and
 * the standings. Each test starts from Device.race, lets the start run for some frames, then
 * places the player with Device.place. flag reads a segment's flags by borrowing the player's
 * segment field and restoring it afterwards.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.Test;

class RaceTest {
	@Test
	void crossingTheEndOfTheMainRoadCountsALapAndTheLastLapEndsTheRace() {
		Device.race();
		RaceCar player = Engine.player;
		Device.frames(60);
		Device.place(player, 0, Engine.roadLengths[0] - 1, 0);
		// Placed on the last segment of road 0, the player crosses the line within 15 frames.
		Device.frames(15);
		assertEquals(1, player.lap);
		assertFalse(Engine.raceOver);
		assertTrue(Engine.lastLap > 0, "the lap time is kept");
		// Jumping to the last lap makes the next crossing end the race, with gameState 33, and
		// after 100 frames a yes/no prompt.
		player.lap = Engine.setting(5) - 1;
		Device.place(player, 0, Engine.roadLengths[0] - 1, 0);
		Device.frames(15);
		assertTrue(Engine.raceOver);
		assertEquals(33, Engine.gameState);
		Device.frames(100);
		assertTrue(Engine.paused && Engine.menu.isYesNo(), "the end of the race asks to be acknowledged");
	}

	@Test
	void theKeysSteerBrakeAndBoost() {
		Engine engine = Device.race();
		RaceCar player = Engine.player;
		Device.frames(80);
		Device.place(player, 0, 0, 0);
		player.speed = player.maxSpeed;
		engine.keyPressed(Canvas.KEY_NUM6);
		Device.frames(8);
		engine.keyReleased(Canvas.KEY_NUM6);
		assertTrue(player.heading > 0 && player.laneX > 0, "right steers right: " + player.heading);
		// A speed of maxSpeed is set first, so any loss during the turn shows.
		assertTrue(player.speed < player.maxSpeed, "a long turn slides speed off: " + player.speed);
		int speed = player.speed;
		engine.keyPressed(Canvas.KEY_NUM8);
		Device.frames(5);
		engine.keyReleased(Canvas.KEY_NUM8);
		assertTrue(player.speed < speed, "down brakes");
		int nitro = player.nitro;
		engine.keyPressed(Canvas.KEY_NUM2);
		Device.frames(5);
		engine.keyReleased(Canvas.KEY_NUM2);
		assertEquals(3, player.state, "up starts a boost");
		assertTrue(player.nitro < nitro);
	}

	@Test
	void steeringIntoASharpCurveSpinsTheCarOut() {
		Engine engine = Device.race();
		RaceCar player = Engine.player;
		Device.frames(120);
		int sharp = 0;
		// Finds the first segment on road 0 whose curve value is at least 272.
		while (Engine.curves[0][sharp] < 272) {
			sharp++;
		}
		Device.place(player, 0, sharp, 0);
		// A forced roll of 100 checks that the camera settles back to 0 in two frames.
		Engine.camera.roll = 100;
		Device.frames(2);
		assertEquals(0, Engine.camera.roll, "off a spin the camera's roll settles at 0");
		player.speed = player.maxSpeed;
		engine.keyPressed(Canvas.KEY_NUM1);
		Device.frames(2);
		engine.keyReleased(Canvas.KEY_NUM1);
		assertEquals(2, player.state);
	}

	@Test
	void theRampThrowsTheCarAndTheGapDropsACarOnTheGround() {
		Device.race();
		RaceCar player = Engine.player;
		Device.frames(120);
		int ramp = 0;
		// Flag 0 marks a ramp and flag 1 a gap; the gap is searched from the ramp onward.
		while (!flag(ramp, 0)) {
			ramp++;
		}
		Device.place(player, 0, ramp, 0);
		player.speed = player.maxSpeed;
		Device.frames(3);
		assertEquals(1, player.jumpPhase);
		assertTrue(player.jumpHeight > 0);
		int gap = ramp;
		while (!flag(gap, 1)) {
			gap++;
		}
		Device.frames(60);
		Device.place(player, 0, gap, 0);
		// At speed 1000, which is too slow to jump, the car is on the ground over the gap, so it
		// falls (state 5) and a life is lost.
		player.speed = 1000;
		Device.frames(2);
		assertEquals(5, player.state, "on the ground over the gap the car falls");
		Device.frames(60);
		assertEquals(2, player.lives, "the fall wrecks the car");
	}

	private static boolean flag(int segment, int flag) {
		RaceCar probe = Engine.player;
		// The player's segment is restored, so the probe doesn't move the car.
		int saved = probe.segment;
		probe.segment = segment;
		boolean set = Engine.hasFlag(probe, flag);
		probe.segment = saved;
		return set;
	}

	@Test
	void theStandingsFollowTheDistanceRaced() {
		Device.race();
		Device.frames(5);
		RaceCar player = Engine.player;
		// A lap of 1 puts the player ahead of every car still on lap 0, so the player ranks first.
		player.lap = 1;
		Engine.updateStandings();
		assertEquals(0, player.rank);
		assertSame(player, Engine.standings[0]);
	}
}
