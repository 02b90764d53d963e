/*
 * Tests weapons. The player's gun hits and wrecks the targeted rival, a rival shoots back, a laid
 * mine wrecks the next car over it but not its layer, the sweep weapon and mortar shells spare the
 * player, a spent charge weapon falls back to type 0, and gunner mode aims with the keys.
 * rivalAhead places the first rival a few segments ahead in the player's lane at a matched speed,
 * with the other rivals parked at segment 100.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.Test;

class WeaponTest {
	/** In a new race, the first rival drives the given segments ahead in the player's lane; the others are far. */
	private static RaceCar rivalAhead(int segments) {
		Device.frames(60);
		RaceCar player = Engine.player, rival = Engine.cars[1];
		Device.sendRivalsTo(100);
		Device.place(player, 0, 10, 0);
		Device.place(rival, 0, 10 + segments, 0);
		// Matching speeds, including the rival's cruiseSpeed, keep the gap steady while the test
		// runs.
		player.speed = rival.speed = rival.cruiseSpeed = 3000;
		return rival;
	}

	@Test
	void thePlayersShotsHitTheRivalInSightAndTheKillIsCredited() {
		Engine engine = Device.race();
		RaceCar rival = rivalAhead(3);
		Device.frames(1);
		assertSame(rival, Engine.currentTarget);
		// Health 100 lets a few hits wreck the rival within 8 frames.
		rival.health = 100;
		engine.keyPressed(Canvas.KEY_NUM5);
		Device.frames(8);
		engine.keyReleased(Canvas.KEY_NUM5);
		assertTrue(Engine.shotCount > 0 && Engine.hitCount > 0);
		assertEquals(4, rival.state);
		assertEquals(1, Engine.player.shotKills);
		assertEquals(1000, Engine.cash);
	}

	@Test
	void aRivalAheadShootsBackAndItsShotsDamageThePlayer() {
		Device.race();
		RaceCar rival = rivalAhead(5);
		RaceCar player = Engine.player;
		rival.canShoot = true;
		for (int i = 0; i < 60 && player.health == 999; i++) {
			Device.frames(1);
		}
		assertTrue(player.hitFlash > 0 && player.health < 999, "the player is hit and damaged");
	}

	@Test
	void aMineLaidByThePlayerWrecksTheNextCarOverIt() {
		Engine engine = Device.race();
		RaceCar rival = rivalAhead(30);
		RaceCar player = Engine.player;
		// Two presses of 0 switch the current weapon to the special.
		for (int i = 0; i < 2; i++) {
			engine.keyPressed(Canvas.KEY_NUM0);
			engine.keyReleased(Canvas.KEY_NUM0);
			Device.frames(1);
		}
		assertSame(player.special, player.currentWeapon);
		player.currentWeapon.fire(true);
		Device.frames(1);
		// The test reads the new mine from index length − 8 of Engine.units.
		Unit mine = Engine.units[Engine.units.length - 8];
		assertEquals(1, mine.mode);
		Device.frames(1);
		// -1 means no hit: the car that laid the mine drives over it unharmed.
		assertEquals(-1, mine.tryHit(player, 0, false), "its layer drives over it safely");
		Device.place(rival, 0, mine.segment, mine.originX);
		Device.frames(1);
		assertTrue(mine.fired);
		assertEquals(4, rival.state);
	}

	@Test
	void theSweepAndTheMortarsHitARivalBesideThePlayerAndSpareThePlayer() {
		Engine engine = Device.race();
		RaceCar rival = rivalAhead(0);
		RaceCar player = Engine.player;
		// Type 10 is set on the secondary weapon, and one press of 0 selects it.
		player.secondary.setType((byte) 10);
		Device.place(rival, 0, 10, 60);
		engine.keyPressed(Canvas.KEY_NUM0);
		engine.keyReleased(Canvas.KEY_NUM0);
		Device.frames(1);
		assertEquals(10, player.currentWeapon.type);
		engine.keyPressed(Canvas.KEY_NUM5);
		Device.frames(10);
		engine.keyReleased(Canvas.KEY_NUM5);
		assertEquals(999, player.health);
		assertTrue(rival.health < 999);
		Shot shell = new Shot();
		// The shell is built by hand with weapon type 8, fired by the player, damage 100 and range
		// 60; tryHit at the player's screen point must leave the player's health unchanged.
		shell.weaponType = 8;
		shell.fromPlayer = true;
		shell.damage = 100;
		shell.range = 60;
		shell.tryHit(player.screenX, player.screenY);
		assertEquals(999, player.health, "a mortar shell landing on the player spares the player");
		assertTrue(shell.tryHit(rival.screenX, rival.screenY));
	}

	@Test
	void aChargeWeaponFallsBackToNoWeaponWhenSpent() {
		Device.race();
		Constants weapon = Engine.player.secondary;
		// One charge: the first fire spends it, and after the second fire and 40 frames the
		// weapon's type is 0.
		weapon.charges = 1;
		weapon.fire(true);
		assertEquals(0, weapon.charges);
		weapon.fire(true);
		Device.frames(40);
		assertEquals(0, weapon.type);
	}

	@Test
	void inGunnerModeTheCarDrivesItselfAndTheKeysAim() {
		Device.start();
		Engine engine = new Engine(null);
		// Setting 0 is set to 3 for startRace and set back to 0 once the race has started with it.
		Engine.settings[0] = 3;
		Engine.startRace();
		Engine.settings[0] = 0;
		Device.frames(60);
		assertTrue(Engine.aimMode);
		assertTrue(Engine.player.speed > 0);
		int aim = Engine.player.currentWeapon.aimX;
		engine.keyPressed(Canvas.KEY_NUM4);
		Device.frames(5);
		engine.keyReleased(Canvas.KEY_NUM4);
		assertTrue(Engine.player.currentWeapon.aimX < aim);
	}
}
