/*
 * Runs one car's weapon: a pool of ten Shot objects, a burst fired over several frames, and
 * per-type motion, hits and drawing for each live shot. fire starts a burst by loading damage and
 * cooldown from weaponStats and spending a charge. update is then called once per frame: while
 * cooldown lasts it spawns at most one shot per frame into a free slot, and it moves every active
 * shot, resolving its hit when its delay reaches its speed. paint only reads shot state, drawing
 * what update last left. setType and copyFrom switch the type and deactivate every shot.
 */
import javax.microedition.lcdui.Graphics;

public final class Constants implements Tables
{
	/**
	 * Each row is one weapon type, indexed by type. Column 0 is returned by getBaseValue, 1 caps
	 * the shots per burst, 3 is the cooldown set on fire, 4 the power, 5 the damage, 7 a smoke
	 * colour, 8 marks homing weapons, and 10 marks weapons that use up charges.
	 */
	static final int[][] weaponStats = {
		{100, 0, 0, 0, 1, 0, 16711680, 255, 0, 0, 1, 0, -1, 0},
		{100, 5, 1, 9, 1, 80, 16112999, 11665408, 0, 10, 0, 1, -1, 10},
		{100, 5, 1, 15, 1, 130, 16112999, 16724273, 0, 10, 0, 1, -1, 10},
		{100, 1, 5, 15, 1, 1000, 16112999, 11665408, 0, 0, 1, 4, -1, 30},
		{100, 1, 12, 20, 1, 1500, 16112999, 11665408, 1, 0, 1, 4, -1, 15},
		{100, 1, 5, 15, 1, 2200, 51693, 6612991, 0, 10, 1, 4, -1, 30},
		{100, 1, 5, 15, 1, 2700, 51693, 6612991, 0, 10, 1, 4, -1, 30},
		{100, 3, 15, 20, 1, 1500, 51693, 6612991, 0, 10, 1, 4, -1, 40},
		{100, 5, 15, 20, 1, 2500, 51693, 6612991, 0, 10, 1, 4, -1, 60},
		{100, 1, 5, 15, 1, 30, 51693, 6612991, 0, 10, 1, 4, -1, 15},
		{100, 1, 12, 15, 1, 2000, 51693, 6612991, 0, 10, 1, 4, -1, 35},
		{100, 1, 5, 15, 1, 9999, 51693, 6612991, 0, 10, 1, 4, -1, 15},
		{100, 1, 6, 15, 1, 9999, 51693, 6612991, 1, 10, 1, 1, -1, 5},
		{100, 1, 20, 25, 1, 9999, 51693, 6612991, 1, 10, 1, 1, -1, 5}};
	byte type;
	/**
	 * Fixed pool reused across bursts; a slot is free when its active flag is false.
	 */
	private Shot[] shots;
	private int power;
	int level;
	/**
	 * Spent one per fire for weapons whose column 10 is 1; at zero such a weapon refuses to fire.
	 */
	int charges;
	/**
	 * Frames left in the current burst, set from column 3 by fire and decremented by update; shots
	 * spawn only while it is above zero.
	 */
	int cooldown;
	/**
	 * Shots spawned in the current burst, reset by fire and compared against column 1.
	 */
	private int shotsFired;
	/**
	 * Point that homing shots are steered to.
	 */
	int aimX;
	int aimY;
	int posX;
	int posY;
	int damage;
	/**
	 * Set by fire; when true, fire and update drive the player's crosshair and muzzle flash.
	 */
	boolean fromPlayer;

	public Constants()
	{
		cooldown = 0;
		shotsFired = 0;
		shots = new Shot[10];
		for(int i = 0; i < 10; i++)
		{
			shots[i] = new Shot();
		}
		aimX = 120;
		aimY = 160;
	}

	/**
	 * Copies only type, level and charges; shots, cooldown and position start fresh, and the copy
	 * is marked as the player's weapon.
	 */
	public Constants(Constants copy_from)
	{
		type = copy_from.type;
		shots = new Shot[10];
		for(int i = 0; i < 10; i++)
		{
			shots[i] = new Shot();
		}
		level = copy_from.level;
		charges = copy_from.charges;
		power = weaponStats[type][4];
		cooldown = 0;
		shotsFired = 0;
		aimX = 120;
		posX = 120;
		aimY = 160;
		posY = 160;
		damage = 0;
		fromPlayer = true;
	}

	/**
	 * Takes only the type, keeping this weapon's level, charges, aim and owner, and deactivates
	 * every shot so none of the old type keeps flying or hitting.
	 */
	public final void copyFrom(Constants copy_from)
	{
		type = copy_from.type;
		power = weaponStats[type][4];
		cooldown = 0;
		shotsFired = 0;
		for(int i = 0; i < 10; i++)
		{
			shots[i].active = false;
		}
	}

	public final void setType(byte new_type)
	{
		type = new_type;
		power = weaponStats[type][4];
		cooldown = 0;
		shotsFired = 0;
		for(int i = 0; i < 10; i++)
		{
			shots[i].active = false;
		}
	}

	/**
	 * The last four parameters are not read. was_cooling records whether a burst was running
	 * before the decrement, so the frame where cooldown reaches zero can be told apart from idle
	 * frames.
	 */
	public final void update(int pos_x, int pos_y, int _unused1, int _unused2, int _unused3, int _unused4)
	{
		boolean was_cooling = cooldown > 0;
		cooldown--;
		posX = pos_x;
		posY = pos_y;
		if(cooldown > 0)
		{
			// With column 1 equal to 5, shots spawn while shotsFired is 0 to 5, so a burst holds
			// up to six, fewer if cooldown ends first.
			if(shotsFired <= weaponStats[type][1])
			{
				// When all ten slots are live this frame spawns nothing and shotsFired does not
				// advance.
				int slot = 0;
				while(slot < 10 && shots[slot].active)
					slot++;
				if(slot < 10)
				{
				shotsFired++;
				switch(type)
				{
					case 0:
						break;
					case 1:
					case 2:
						if(fromPlayer && Engine.muzzleFlashEnabled)
						{
							Engine.loadAnchor(Engine.player, 6);
							int flash_x = (RaceCar.alignOffset[0] * Engine.player.scale >> 12) + Engine.player.screenX;
							int flash_y = (RaceCar.alignOffset[1] * Engine.player.scale >> 12) + Engine.player.screenY + Engine.player.jitter;
							Engine.particles.spawnFlash(flash_x, flash_y);
						}
						shots[slot].setup(this);
						break;
					// These re-check the cap after the increment, so with column 1 equal to 1 only
					// the first frame acts: shotsFired becomes 1 and passes, then 2 and fails.
					case 10:
					case 13:
						if(shotsFired <= weaponStats[type][1])
						{
							shots[slot].setup(this);
						}
						break;
					case 11:
					{
						RaceCar stop_car = null;
						// The owning car is the one holding this object as its primary, secondary
						// or special weapon; the last match wins, and with no owner nothing happens.
						for(int _i = 0; _i < Engine.cars.length; _i++)
						{
							if(Engine.cars[_i].primary == this || Engine.cars[_i].secondary == this || Engine.cars[_i].special == this)
								stop_car = Engine.cars[_i];
						}
						if(stop_car != null && shotsFired <= weaponStats[type][1])
						{
							Engine.stopCar(stop_car);
						}
						break;
					}
					// Same owner lookup as the stop case; with column 1 equal to 1, one mine is
					// planted per burst.
					case 9:
					{
						RaceCar mine_car = null;
						for(int _i = 0; _i < Engine.cars.length; _i++)
						{
							if(Engine.cars[_i].primary == this || Engine.cars[_i].secondary == this || Engine.cars[_i].special == this)
								mine_car = Engine.cars[_i];
						}
						if(mine_car != null && shotsFired <= weaponStats[type][1])
						{
							Engine.plantMine(mine_car);
						}
						break;
					}
					default:
						shots[slot].setup(this);
						break;
				}
				}
			}
			// Steering runs only while cooldown is above zero, so homing shots keep their last
			// target once the burst ends.
			for(int i = 0; i < 10; i++)
			{
				if(weaponStats[type][8] == 1)
				{
					Shot s = shots[i];
					// Homing weapons track aim
					// Type 13 only starts tracking once its rising phase is over
					if(s.weaponType != 13 || s.delay > 10)
					{
						s.targetX = aimX;
						s.targetY = aimY;
					}
				}
			}
		}
		else
		{
			cooldown = 0;
			// Since fire spends the charge up front, the last charge's burst plays out and the
			// weapon drops to type 0 on the frame its cooldown ends.
			if(weaponStats[type][10] == 1 && was_cooling && charges <= 0)
			{
				type = 0;
			}
		}
		if(fromPlayer)
		{
			// Update aim crosshair position
			Engine.loadAnchor(Engine.player, 6);
			// The anchor offset is scaled in 12-bit fixed point, 4096 meaning 1.0: an offset of 10
			// at scale 2048 gives 5 pixels.
			int cs_ax = (RaceCar.alignOffset[0] * Engine.player.scale >> 12) + Engine.player.screenX;
			int cs_ay = (RaceCar.alignOffset[1] * Engine.player.scale >> 12) + Engine.player.screenY + Engine.player.jitter;
			HudPanel.moveCrosshair(cs_ax, cs_ay);
			// Fire cooldown just ended
			if(cooldown == 0 && was_cooling)
			{
				// -1 is passed here where fire passes the weapon type.
				HudPanel.showCrosshair(cs_ax, cs_ay, -1);
			}
		}
		for(int i = 0; i < 10; i++)
		{
			Shot s;
			if(!(s = shots[i]).active)
				continue;
			// delay counts a shot's frames and speed is its whole flight; at delay equal to speed
			// it ends below.
			s.delay++;
			int particle_count;
			int spark_offset;
			switch(s.weaponType)
			{
				case 1:
				case 2:
					// Projectile travels from its start to the target over 'speed' frames
					s.x = s.startX + (s.targetX - s.startX) * s.delay / s.speed;
					// With start 100, target 200, speed 10 and delay 3: 100 + 100*3/10 = 130;
					// delay equal to speed lands exactly on the target.
					s.y = s.startY + (s.targetY - s.startY) * s.delay / s.speed;
					if(!s.aimedUp)
						HudPanel.drawTracer(s.x, s.y, 1);
					break;
				case 3:
					// Charging shots hit at the target on their first frame, and the end-of-flight
					// hit is skipped for them.
					if(s.charging && s.delay == 1)
					{
						s.tryHit(s.targetX, s.targetY);
					}
					s.x = s.startX + (s.targetX - s.startX) * s.delay / s.speed;
					s.y = s.startY + (s.targetY - s.startY) * s.delay / s.speed;
					s.heading = 1024 - MathUtil.angle(s.x - s.targetX, s.y - s.targetY);
					particle_count = 0;
					while(particle_count < 4)
					{
						Engine.particles.spawnTrail(s.x, s.y + 5, s.speed - s.delay, s.heading);
						particle_count++;
					}
					break;
				case 12:
					s.x = s.startX + (s.targetX - s.startX) * s.delay / s.speed;
					s.y = s.startY + (s.targetY - s.startY) * s.delay / s.speed;
					s.heading = 1024 - MathUtil.angle(s.x - s.targetX, s.y - s.targetY);
					particle_count = 0;
					while(particle_count < 8)
					{
						Engine.particles.spawnSpark(s.x, s.y + 5, s.heading, s.delay);
						particle_count++;
					}
					break;
				case 13:
				{
					particle_count = 0;
					if(s.delay < 10)
					{
						// Rising phase
						s.y = s.startY + (s.targetY - s.startY) * s.delay / 10;
						s.heading = 1024 - MathUtil.angle(s.x - s.startX, s.y - s.startY);
						while(particle_count < 8)
						{
							Engine.particles.spawnSpark(s.x, s.y + 5, s.heading, s.delay);
							particle_count++;
						}
					}
					else if(s.delay == 10)
					{
						// Reposition when rising phase ends
						boolean leader_vis = false;
						// If no rank 0 car's segment is visible, the shot is dropped without a hit
						// and setPaused gets the negation of the shot's fromPlayer.
						for(int _k = 0; _k < Engine.cars.length; _k++)
						{
							if(Engine.cars[_k].rank == 0 && Engine.isSegmentVisible(Engine.cars[_k].road, Engine.cars[_k].segment))
								leader_vis = true;
						}
						if(!leader_vis)
						{
							Engine.setPaused(!s.fromPlayer);
							s.active = false;
						}
						else
						{
							// Otherwise it restarts at a random x below 240 on the top edge aimed
							// at (120, 160), which homing may then replace with the aim point.
							s.startX = MathUtil.randomBelow(240);
							s.x = s.startX;
							s.startY = 0;
							s.y = 0;
							s.targetX = 120;
							s.targetY = 160;
						}
					}
					else
					{
						// Falling phase: descend toward the screen center
						int blast_t = s.delay - 10;
						// The fall takes the remaining speed minus 10 frames: with speed 30, delay
						// 20 is halfway down.
						int blast_dur = s.speed - 10;
						s.x = s.startX + (s.targetX - s.startX) * blast_t / blast_dur;
						s.y = s.startY + (s.targetY - s.startY) * blast_t / blast_dur;
						s.heading = 1024 - MathUtil.angle(s.x - s.targetX, s.y - s.targetY);
						while(particle_count < 8)
						{
							Engine.particles.spawnSpark(s.x, s.y + 5, s.heading, s.delay);
							particle_count++;
						}
					}
					break;
				}
				case 6:
				case 5:
					if(s.charging && s.delay == 1)
					{
						s.tryHit(s.targetX, s.targetY);
					}
					s.x = s.startX + (s.targetX - s.startX) * s.delay / s.speed;
					s.y = s.startY + (s.targetY - s.startY) * s.delay / s.speed;
					particle_count = 0;
					while(particle_count < 5)
					{
						Engine.particles.spawnSmoke(s.x, s.y, weaponStats[s.weaponType][7], s.speed - s.delay);
						particle_count++;
					}
					break;

				case 10:
				{
					// Sweep outward to both sides, hitting cars in range
					Engine.sweepSprite.advanceAnimation(0);
					s.x += 15;
					if(Engine.cars != null)
					{
						for(int ai = 0; ai < Engine.cars.length; ai++)
						{
							// Both ends of the sweep are tested; x serves as the half-width
							// and grows by 15 each frame.
							if(Engine.cars[ai] != Engine.player && Engine.cars[ai].visible && (Engine.cars[ai].contains(s.startX - s.x, s.startY, s.range) || Engine.cars[ai].contains(s.startX + s.x, s.startY, s.range)))
							{
								// The player is never hit, the damage is passed negated, and a car
								// is hit again on every frame either end overlaps it.
								Engine.cars[ai].damage(-s.damage, (byte)2);
							}
						}
					}
					break;
				}
				case 4:
				{
					// Rise, pause, then fly to the target
					spark_offset = 5;
					// Five frames rising toward y 160, then frames 5 and 6 hold still while the
					// apex is stored as the new start.
					if(s.delay < 5)
					{
						s.y = s.startY + (160 - s.startY) * s.delay / 5;
						s.heading = 2048;
					}
					else
					{
						if(s.delay < 7)
						{
							s.startX = s.x;
							s.startY = s.y;
						}
						else
						{
							// From frame 7 the fraction is delay minus 5 over speed minus 5;
							// heading uses the position before this frame's move, and sparks
							// switch from y plus 5 to y minus 5.
							spark_offset = -5;
							s.heading = 1024 - MathUtil.angle(s.x - s.targetX, s.y - s.targetY);
							s.x = s.startX + (s.targetX - s.startX) * (s.delay - 5) / (s.speed - 5);
							s.y = s.startY + (s.targetY - s.startY) * (s.delay - 5) / (s.speed - 5);
						}
					}
					int py = 0;
					while(py < 8)
					{
						Engine.particles.spawnSpark(s.x, s.y + spark_offset, s.heading, s.delay);
						py++;
					}
					break;
				}

				case 7:
				case 8:
					if(s.delay < 5)
					{
						s.y = s.startY + (160 - s.startY) * s.delay / 5;
						s.heading = 2048;
						// radius is the draw scale: it shrinks by 96 per frame for player shots
						// and grows by 384 otherwise.
						if(s.fromPlayer)
							s.radius -= 96;
						else
							s.radius += 384;
					}
					else
					{
						if(s.delay == 5)
						{
							// Lock start position at apex and pick a landing point
							s.startX = s.x;
							s.startY = s.y;
							if(s.fromPlayer)
							{
								// Player shots land between roadTopY and the player's screen y, on
								// a random side: x from 60 to 120 minus the lane width, or from
								// the mirrored width plus 120 to 180.
								s.targetY = MathUtil.randomRange(Engine.roadTopY, Engine.player.screenY);
								int side = MathUtil.randomBelow(2);
								s.targetX = MathUtil.randomRange(60, 120 - Engine.player.getWidth(Engine.player.lane));
								if(side == 1)
									s.targetX = MathUtil.randomRange(Engine.player.getMirroredWidth(Engine.player.lane) + 120, 180);
							}
							else
							{
								// Other shots land within 10 pixels of their existing target on
								// each axis.
								s.targetX = MathUtil.randomRange(s.targetX - 10, s.targetX + 10);
								s.targetY = MathUtil.randomRange(s.targetY - 10, s.targetY + 10);
							}
						}
						if(s.delay > 5)
						{
							// This uses the full delay over speed, so with speed 20 the shot is
							// 6/20 of the way from the apex at delay 6.
							s.x = s.startX + (s.targetX - s.startX) * s.delay / s.speed;
							s.y = s.startY + (s.targetY - s.startY) * s.delay / s.speed;
						}
					}
					if(s.delay >= s.speed)
						HudPanel.spawnSplash(0, s.x, s.y, s.y * s.radius / 320);
					break;
			}
			if(s.delay >= s.speed)
			{
				s.active = false;
				if(!s.charging)
				{
					s.tryHit(s.x, s.y);
				}
			}
		}
	}

	public final void fire(boolean player_fired)
	{
		// Refuses while a charge-using weapon is empty or a burst is still cooling; the shots
		// themselves are spawned by later update calls.
		if(charges <= 0 && weaponStats[type][10] == 1)
			return;
		if(cooldown > 0)
			return;
		fromPlayer = player_fired;
		if(player_fired)
		{
			Engine.loadAnchor(Engine.player, 6);
			HudPanel.showCrosshair((RaceCar.alignOffset[0] * Engine.player.scale >> 12) + Engine.player.screenX, (RaceCar.alignOffset[1] * Engine.player.scale >> 12) + Engine.player.screenY + Engine.player.jitter, type);
		}
		damage = weaponStats[type][5];
		cooldown = weaponStats[type][3];
		shotsFired = 0;
		if(weaponStats[type][10] == 1)
		{
			charges--;
		}
	}

	public final void paint(Graphics g)
	{
		for(int i = 0; i < 10; i++)
		{
			Shot s = shots[i];
			if(!s.active)
				continue;
			switch(s.weaponType)
			{
				case 1:
				case 2:
					break;
				case 3:
					// delay % 2 is 0 or 1 for a non-negative delay, so the frame alternates
					// between 1 and 2.
					HudPanel.weaponSprites.drawChar(g, 1 + (s.delay%2 < 4?s.delay%2:4), s.x, s.y, 0);
					break;
				case 4:
					if(s.delay < 5)
						HudPanel.weaponSprites.drawChar(g, 0, s.x, s.y, 0);
					else
						HudPanel.weaponSprites.drawChar(g, 1 + (s.delay%2 < 4?s.delay%2:4), s.x, s.y, 0);
					break;
				case 10:
					if(Engine.sweepSprite != null)
					{
						// Last argument 0 at the left end and 1 at the right.
						Engine.sweepSprite.drawAnimation(g, 0, s.startX - s.x, s.startY, 0);
						Engine.sweepSprite.drawAnimation(g, 0, s.startX + s.x, s.startY, 1);
					}
					break;

				case 6:
				case 5:
					g.setColor(s.color);
					// Third corner lies radius away at 1024 minus the heading's magnitude plus
					// 170; sin and cos are 12-bit fixed point, hence the shifts, and x takes the
					// heading's sign.
					int cone_tilt = 1024 - (s.heading < 0 ? -s.heading : s.heading) + 170;
					int blade_x = s.x + (int)((s.heading < 0 ? -1 : s.heading > 0 ? 1 : 0) * ((long)MathUtil.cos(cone_tilt) * s.radius) >> 12);
					int blade_y = s.y + (MathUtil.sin(cone_tilt) * s.radius >> 12);
					g.fillTriangle(s.x, s.y, blade_x, blade_y, s.targetX, s.targetY);
					break;

				case 8:
				case 7:
					// Flipped when the landing point lies to the right of the start
					if(s.delay >= 5)
					{
						// Frame index is delay minus 5, capped at 3.
						if(s.targetX > s.startX)
							Engine.drawScaled(g, Engine.patchFrames[(3 < s.delay - 5)?3:s.delay - 5], s.radius, s.x, s.y, 1);
						else
							Engine.drawScaled(g, Engine.patchFrames[(3 < s.delay - 5)?3:s.delay - 5], s.radius, s.x, s.y, 0);
					}
					else
						Engine.drawScaled(g, Engine.patchFrames[0], s.radius, s.x, s.y, 0);
					break;
				case 12:
					HudPanel.weaponSprites.drawChar(g, 1 + (s.delay%2 < 4?s.delay%2:4), s.x, s.y, 0);
					break;
				case 13:
					HudPanel.weaponSprites.drawChar(g, 1 + (s.delay%2 < 4?s.delay%2:4), s.x, s.y, 0);
					break;
			}
		}
	}

	public final int getBaseValue()
	{
		// Column 0 is 100 in every row.
		return weaponStats[type][0];
	}
}
