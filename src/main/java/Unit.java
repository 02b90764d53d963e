/** One dynamic trackside hazard or interactive object. */
public final class Unit implements Entity {
	int mode;
	int kind;
	int originRoad;
	int originSegment;
	int road;
	int segment;
	int heading;
	int originX;
	int originY;
	int timer;
	int step;
	int offset;
	int targetOffset;
	int burstCount;
	int burstDelay;
	int burstLeft;
	int rangeStep;
	int rank;
	int score;
	boolean fired;
	boolean idle;
	RaceCar target;
	int spread;
	int targetType;
	boolean piercing;
	boolean reverse;
	boolean blocked;
	boolean poison;
	boolean pulse;
	byte poisonAmount;
	int damageFactor;
	int effectId;
	int slowPercent;
	int lastX;
	int knockback;
	boolean locked;
	boolean visible;
	boolean flag;
	int ageTicks;
	int lifeTicks;
	long startTime;
	int hitCount;
	int targetMode;
	/**
	 * Starts at 499 and counts down in consumeTimer. Once it goes negative the unit reports itself
	 * expired.
	 */
	int rangeLeft;

	Unit() {
		reset();
	}

	/**
	 * Leaves kind, timer, rank, score, fired, reverse, damageFactor and flag unchanged. A reused
	 * Unit keeps those values unless they are set elsewhere.
	 */
	public final void reset() {
		this.mode = -1;
		this.road = 0;
		originRoad = 0;
		this.segment = 0;
		originSegment = 0;
		heading = 0;
		idle = true;
		target = null;
		blocked = false;
		poison = false;
		targetType = -1;
		spread = 0;
		poisonAmount = 0;
		this.step = 0;
		this.offset = 0;
		targetOffset = 0;
		pulse = false;
		slowPercent = 0;
		effectId = -1;
		burstCount = 0;
		burstDelay = 0;
		burstLeft = 0;
		rangeStep = 0;
		locked = false;
		visible = true;
		ageTicks = 0;
		lifeTicks = 0;
		startTime = 0;
		hitCount = 0;
		lastX = 0;
		knockback = -1;
		targetMode = -1;
		rangeLeft = 499;
		piercing = false;
	}

	/**
	 * Takes the car's road, segment, laneX and segmentPos as the unit's origin. Mode 1 then zeroes
	 * originY, and mode 2 sets heading to the car's lane and step to that lane's center.
	 */
	public final void init(RaceCar target, int mode) {
		this.reset();
		this.mode = mode;
		this.originRoad = this.road = target.road;
		originSegment = this.segment = target.segment;
		this.originX = target.laneX;
		this.originY = target.segmentPos;
		this.target = target;
		switch (this.mode) {
		case 1: {
			this.originY = 0;
			break;
		}
		case 2: {
			this.slowPercent = 0;
			this.targetType = 124;
			this.heading = Engine.laneAt(target.laneX);
			this.step = Engine.laneCenter(this.heading);
			break;
		}
		}
	}

	/**
	 * Returns the mode when the unit acts or sweeps, otherwise -1; with sweepOnly set, only the
	 * sweep runs and no hit is tested.
	 */
	public final int tryHit(RaceCar car, int ahead, boolean sweepOnly) {
		// Any exception inside falls through to the final return, so it counts as no hit.
		try {
			if (this.fired) {
				return -1;
			}
			if (!(car.road == this.road)) {
				return -1;
			}
			// The unit must lie exactly `ahead` segments past the car's segment.
			if (!(car.segment + ahead == this.segment)) {
				return -1;
			}
			// A slowPercent of -1 makes the unit inert in every mode.
			if (this.slowPercent == -1) {
				return -1;
			}
			// Blocked units skip the sweep pass but can still be hit-tested.
			if (this.blocked && sweepOnly) {
				return -1;
			}
			if (car.state == 5) {
				return -1;
			}
			if (car.state == 4) {
				return -1;
			}
			// The lane span is 1.5 lane widths. With laneBase 100, laneWidth 40 and heading 2:
			// left = -100+80-20 = -40, right = -100+80+40 = 20.
			int left = -Engine.laneBase + Engine.laneWidth * this.heading - (Engine.laneWidth >> 1);
			int right = -Engine.laneBase + Engine.laneWidth * this.heading + Engine.laneWidth;
			// Car half-width; overlap holds when [laneX-halfWidth, laneX+halfWidth] meets [left, right].
			int halfWidth = car.widths[car.frame] >> 1;
			switch (this.mode) {
			case 0: {
				if (sweepOnly) {
					if (this.kind == 4) {
						Engine.sweep(left, right, 4);
					} else {
						Engine.sweep(left, right, this.mode);
					}
					return this.mode;
				}
				if (car.laneX - halfWidth <= right) {
					if (car.laneX + halfWidth >= left) {
						// When the cell is not free, it returns mode without setting fired, so a
						// later call can test the same unit again.
						if (!Engine.isFree(car.road, car.segment)) {
							return this.mode;
						}
						this.fired = true;
						// A grounded car gets the kind's effect. An airborne car increments the
						// hit counter, and only kinds 4 to 6 apply an impact.
						if (car.jumpPhase == 0) {
							Engine.applyEffect(this.kind);
						} else {
							++Engine.hitCounter;
							switch (this.kind) {
							case 4:
							case 5:
							case 6: {
								car.applyImpact(this.kind);
								break;
							}
							}
						}
						return this.mode;
					}
					break;
				}
				break;
			}
			case 4: {
				// Horizontal bounds come from rangeTable for targetType, shifted by step+offset.
				// The vertical window comes from offsetTable shifted by targetOffset.
				left = Engine.rangeTable[this.targetType][0] + this.step + this.offset;
				right = Engine.rangeTable[this.targetType][1] + this.step + this.offset;
				int offsetMin = Engine.offsetTable[this.targetType][0] + this.targetOffset;
				int offsetMax = Engine.offsetTable[this.targetType][1] + this.targetOffset;
				if (sweepOnly) {
					Engine.sweep(left, right, this.mode);
					return this.mode;
				}
				if (car.laneX - halfWidth <= right) {
					if (car.laneX + halfWidth >= left) {
						// The car is hit only if jumpHeight+40 >= offsetMin and jumpHeight <=
						// offsetMax. With offsetMin 100 and jumpHeight 50, 100 > 90, so the hit is
						// skipped.
						if (offsetMin > car.jumpHeight + 40) {
							break;
						}
						if (car.jumpHeight > offsetMax) {
							break;
						}
						if (this.targetType == 134) {
							RaceCar.armed = false;
						}
						if (this.effectId != -1) {
							this.fired = true;
							HudPanel.spawnEffect(this.effectId, this.road, this.segment, this.heading, 0,
									offsetMin);
							if (this.targetType == 134) {
								// For targetType 134, seven extra effects spawn at lanes 0 to 6,
								// each at a random height inside the window.
								for (int k = 0; k < 7; ++k) {
									HudPanel.spawnEffect(this.effectId, this.road, this.segment, k, 1024,
											MathUtil.randomRange(offsetMin, offsetMax));
								}
							}
						}
						if (this.slowPercent != -1) {
							// A speed of 200 with slowPercent 25 becomes 150.
							car.speed = car.speed * (100 - this.slowPercent) / 100;
						}
						// Piercing and reverse both return before knockback and push-out are
						// reached, so their order decides which one wins.
						if (this.piercing) {
							car.spinOut(this.heading);
							return this.mode;
						}
						if (this.reverse) {
							if (this.heading < 3) {
								car.laneX -= 20;
							} else {
								car.laneX += 20;
							}
							return this.mode;
						}
						if (this.knockback != -1) {
							// The knockback percentage scales -999. A knockback of 50 gives
							// -49950/100 = -499.
							car.damage(-999 * this.knockback / 100, (byte) 3, false);
						}
						if (this.effectId == -1 && car.health > 0 && car.jumpPhase == 0) {
							switch (this.targetMode) {
							case -1: {
								// The shift binds after the plus, so this compares against the
								// midpoint (left+right)>>1. With left -40 and right 20 the
								// midpoint is -10; a car at -20 is placed at -40 minus its full
								// width.
								if (car.laneX <= left + right >> 1) {
									car.laneX = left - (halfWidth << 1);
									break;
								}
								car.laneX = right + (halfWidth << 1);
								break;
							}
							case 0:
							case 1: {
								if (this.heading <= 3) {
									car.laneX = right + (halfWidth << 1);
									break;
								}
								car.laneX = left - (halfWidth << 1);
								break;
							}
							}
							return -1;
						}
					}
				}
				return -1;
			}
			case 3: {
				// Same horizontal bounds as mode 4, but with no vertical check.
				left = Engine.rangeTable[this.targetType][0] + this.step + this.offset;
				right = Engine.rangeTable[this.targetType][1] + this.step + this.offset;
				if (sweepOnly) {
					if (this.targetType == 136) {
						Engine.sweep(left, right, 4);
					} else {
						Engine.sweep(left, right, this.mode);
					}
					return this.mode;
				}
				if (car.laneX - halfWidth <= right) {
					if (car.laneX + halfWidth >= left) {
						if (this.poison) {
							car.damage(this.poisonAmount, (byte) 3);
						}
						// The explosion needs a car on the ground, RaceCar.armed and speed over 100; mode
						// 4 with targetType 134 clears armed.
						if (this.targetType == 136 && car.jumpPhase == 0 && RaceCar.armed && car.getDisplaySpeed() > 100) {
							Engine.explode(car.road, car.segment, car.laneX, car.segmentPos, 15);
						}
						if (this.damageFactor != -1 && car.jumpPhase == 0) {
							// With maxSpeed 300 and damageFactor 50, the impulse is 150.
							car.speedImpulse = car.maxSpeed * this.damageFactor / 100;
							// The skid zoom starts only when idle, so repeated hits do not
							// restart it.
							if (Engine.camera.zoomMode == -1) {
								Engine.camera.kick(170, 24, 8, 0);
							}
							return -1;
						}
					}
				}
				return -1;
			}
			case 1: {
				// Mode 1 never hits its own target car or a unit with no target. Those cases, and
				// a real hit, break out to the final -1, so mode 1 returns its mode only when
				// sweeping.
				if (this.target == car) {
					break;
				}
				if (this.target == null) {
					break;
				}
				left = this.originX - (Engine.laneWidth >> 1);
				right = this.originX + (Engine.laneWidth >> 1);
				if (sweepOnly) {
					Engine.sweep(left, right, this.mode);
					return this.mode;
				}
				if (car.laneX - halfWidth <= right) {
					if (car.laneX + halfWidth >= left) {
						HudPanel.showBanner(0, this.rank, this.score, this.timer);
						this.fired = true;
						car.damage(-Constants.weaponStats[11][5], (byte) 0);
						if (car.jumpPhase == 0) {
							car.jumpHeight = 75;
						}
						car.holdLane = false;
						break;
					}
				}
				return -1;
			}
			case 2: {
				if (this.target == car) {
					return -1;
				}
				// Spans a quarter lane on each side of originX, half a lane in total.
				left = this.originX - (Engine.laneWidth >> 2);
				right = this.originX + (Engine.laneWidth >> 2);
				if (sweepOnly) {
					Engine.sweep(left, right, this.mode);
					return this.mode;
				}
				if (car.laneX - halfWidth <= right) {
					if (car.laneX + halfWidth >= left) {
						// A car in state 2 gets spinShake instead of the lane push and heading
						// change.
						if (car.state == 2) {
							car.spinShake = 1000;
							break;
						}
						car.laneX += 30;
						car.heading -= 170;
						break;
					}
				}
				return -1;
			}
			}
		} catch (Exception ex) {
			// any failure counts as no hit
		}
		return -1;
	}

	public final boolean consumeTimer(int dt) {
		try {
			// Returns true once the unit is expired or fired. The first time rangeLeft drops below
			// zero, for example 499 minus dt 500 giving -1, it adds 100 bonus, sets fired and
			// spawns the effect.
			if (this.rangeLeft < 0) {
				return true;
			}
			if (this.fired) {
				return true;
			}
			this.rangeLeft -= dt;
			if (this.rangeLeft >= 0) {
				return false;
			}
			Engine.bonus += 100;
			Engine.updateScore();
			this.fired = true;
			HudPanel.spawnEffect(this.effectId, this.road, this.segment, this.heading, 0, this.targetOffset);
			return true;
		} catch (Exception ex) {

		}
		return false;
	}

	public final int getRank() {
		return this.rank;
	}

	public final int getScore() {
		return this.score;
	}

	/**
	 * The argument is ignored; the result depends only on this unit's road and segment.
	 */
	public final int locate(Entity other) {
		return Engine.cellIndex(this.road, this.segment);
	}

	public final boolean isActive() {
		// A unit is active only when it is not targetType 134, has an effect and has not fired.
		if (this.targetType == 134) {
			return false;
		}
		if (this.effectId == -1) {
			return false;
		}
		if (this.fired) {
			return false;
		}
		return true;
	}
}
