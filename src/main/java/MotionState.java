/** Follows a race car along the track, integrating its sway, shake and sweep offsets. */
public final class MotionState {
	int pitchOffset = 0;
	int centerRate = 0;
	int rateScale = 0;
	int lastSample = 0;
	int phaseDelta = 0;
	int outputLevel = 0;
	int cycleIndex = 0;
	int phaseAccum = 0;
	int velocity = 0;
	int filterState = 0;
	int frameTimer = 0;
	int baseLevel = 0;
	int bias = 0;
	RaceCar source = null;
	RaceCar target = null;
	int holdCount = 0;
	int stage = -1;
	int tableIndex = 0;
	private int dirX = 0;
	private int dirDelta = 0;
	private int envelopeStep = 0;
	int startOffset = 0;
	int sweepState = -1;
	int repeatCount = 0;
	int jitter = 0;
	int accel = 0;
	int damping = 0;
	int startCycle = 0;
	int startFilter = 0;
	int startFrac = 0;
	private int maxTarget = 1000;
	boolean finished = false;

	MotionState() {
		this.tableIndex = 0;
		this.centerRate = 160;
		this.rateScale = 256;
		this.baseLevel = 200;
		this.bias = 0;
		this.maxTarget = 1000;
	}

	public final void attach(RaceCar source) {
		this.source = source;
		RaceCar.segmentTag = -99999;
		this.finished = false;
	}

	private void applyDelta() {
		if (this.finished) {
			return;
		}
		// RaceCar.segmentTag holds -99999 when no new sample is pending; any other value is
		// folded into heading once, then the sentinel is restored.
		if (!(RaceCar.segmentTag == -99999)) {
			// Shift binds looser than minus, so this adds (segmentTag - lastSample) >> 3: a
			// jump of 80 adds 10.
			this.source.heading += RaceCar.segmentTag - this.lastSample >> 3;
			this.lastSample = RaceCar.segmentTag;
			RaceCar.segmentTag = -99999;
		}
	}

	/**
	 * Runs once per frame: load the start state, advance the sweep, add jitter and roll, integrate
	 * one step along the track, then advance the finished-mode chase.
	 */
	public final void update() {
		MotionState self = this;
		// While finished, each frame restarts from the saved start values, and the chase below
		// moves those values toward the target.
		if (self.finished) {
			self.cycleIndex = self.startCycle;
			self.filterState = self.startFilter;
			self.phaseAccum = self.startFrac;
			self.phaseDelta = 0;
			self.frameTimer = 0;
		} else {
			self.tableIndex = self.source.road;
			self.cycleIndex = self.startCycle = self.source.segment;
			self.filterState = self.startFilter = self.source.laneX;
			self.phaseAccum = self.startFrac = self.source.segmentPos;
			// heading is scaled by 8 here; applyDelta divides deltas by 8 again before writing
			// back.
			self.phaseDelta = self.source.heading << 3;
			self.maxTarget = self.source.maxSteerRate;
		}
		MotionState self1 = this;
		// Sweep states: 0 ramps velocity toward dirX, 1 holds for startOffset frames, 2 decays at
		// half the ramp rate, and -1 is idle.
		switch (self1.sweepState) {
		case 0:
			if (!(MathUtil.iabs(self1.velocity) < MathUtil.iabs(self1.dirX))) {
				self1.sweepState = 1;
			} else {
				self1.velocity += (MathUtil.sign(self1.dirX)) * self1.dirDelta;
				self1.baseLevel += (MathUtil.sign(self1.dirX)) * self1.envelopeStep;
			}
			break;
		case 1:
			if (self1.startOffset > 0) {
				--self1.startOffset;
			} else {
				self1.sweepState = 2;
			}
			break;
		case 2:
			// Decay stops once |velocity| is no larger than one ramp step, so it cannot overshoot
			// past zero.
			if (MathUtil.iabs(self1.velocity) > MathUtil.iabs(self1.dirDelta)) {
				self1.velocity -= (MathUtil.sign(self1.velocity)) * (self1.dirDelta >> 1);
				self1.baseLevel -= (MathUtil.sign(self1.velocity)) * self1.envelopeStep;
			} else {
				self1.velocity = 0;
				self1.baseLevel = 200;
				self1.sweepState = -1;
			}
			break;
		default:
			break;
		}
		MotionState self2 = this;
		// Jitter changes only while key code 32 is held, and only for repeatCount frames; after
		// that it is reset to 0.
		if (Engine.keyCode == 32 && !self2.finished) {
			if (self2.repeatCount > 0) {
				self2.jitter = MathUtil.randomRange(-4, 4);
				--self2.repeatCount;
			} else {
				self2.jitter = 0;
			}
		}
		MotionState self3 = this;
		if (!self3.finished) {
			if (self3.source.state == 2) {
				if (MathUtil.iabs(self3.source.lateralVelocity) >= self3.source.spinLateralMax) {
					if (!self3.source.spinRecovering) {
						self3.accel += MathUtil
								.sign(self3.source.spinDirection)
								* (MathUtil.iabs(Engine.curves[self3.source.road][self3.source.segment]));
					} else {
						self3.accel -= MathUtil.sign(self3.accel)
								* (MathUtil.iabs(Engine.curves[self3.source.road][self3.source.segment]));
					}
					// accel is clamped to the curvature magnitude at the current segment, then to
					// plus or minus 4096.
					self3.accel = self3.accel < -(MathUtil
							.iabs(Engine.curves[self3.source.road][self3.source.segment])) ? -(MathUtil
							.iabs(Engine.curves[self3.source.road][self3.source.segment]))
							: self3.accel > (MathUtil
									.iabs(Engine.curves[self3.source.road][self3.source.segment])) ? MathUtil
									.iabs(Engine.curves[self3.source.road][self3.source.segment])
									: self3.accel;
					self3.accel = self3.accel < -4096 ? -4096 : self3.accel > 4096 ? 4096 : self3.accel;
				} else {
					self3.accel = 0;
				}
				if (!self3.source.spinRecovering) {
					self3.damping -= MathUtil.sign(self3.source.spinDirection) * 15;
					self3.damping = self3.damping < -120 ? -120 : self3.damping > 120 ? 120 : self3.damping;
				}
			} else {
				// Off state 2, accel falls by 256 per frame until it snaps to 0, and damping falls
				// by 15 until it snaps to 0.
				if (MathUtil.iabs(self3.accel) <= 256) {
					self3.accel = 0;
				} else {
					self3.accel -= MathUtil.sign(self3.accel) << 8;
				}
				if (MathUtil.iabs(self3.damping) <= 15) {
					self3.damping = 0;
				} else {
					self3.damping -= MathUtil.sign(self3.damping) * 15;
				}
			}
		}
		// This overwrites the baseLevel set by the sweep above, so only trackOffset and jitter
		// reach it after this point.
		self.baseLevel = 200 - Engine.trackOffset + jitter;
		// phaseAccum moves backward by 512 plus velocity per frame on a 0..1023 scale; on
		// underflow it wraps and steps one segment back.
		self.phaseAccum -= 512 + self.velocity;
		self.phaseDelta += self.accel;
		if (self.phaseAccum < 0) {
			self.phaseAccum += 1024;
			self.cycleIndex--;
			// The segment index wraps to the end of the lane, so cycleIndex stays inside
			// 0..segmentLengths-1.
			if (self.cycleIndex < 0) {
				self.cycleIndex += Engine.roadLengths[self.tableIndex];
			}
			// Curvature is weighted by startFrac/1024: curve 400 at startFrac 512 gives -200
			// before phaseDelta is added.
			self.lastSample = (-(Engine.curves[self.tableIndex][self.startCycle] * self.startFrac) >> 10)
					+ self.phaseDelta;
			self.applyDelta();
			// scaleDown ignores its bit arguments and always divides by 4.
			self.filterState -= (MathUtil.scaleDown(self.lastSample, 12, 10));
			self.filterState -= (MathUtil.scaleDown(self.lastSample + Engine.curves[self.tableIndex][self.startCycle],
					12, 10))
					* self.startFrac >> 10;
			self.filterState -= self.damping;
		} else {
			self.lastSample = (Engine.curves[self.tableIndex][self.startCycle] * (1024 - self.startFrac) >> 10)
					+ self.phaseDelta;
			self.applyDelta();
			self.filterState -= (MathUtil.scaleDown(self.lastSample, 12, 10)) * self.startFrac >> 10;
			self.filterState -= self.damping;
		}
		// The output is mapped from the 0..1000 range to outputLevel..trackValue; maxTarget is the
		// value mapped.
		self.outputLevel = MathUtil.mapRange(self.outputLevel, Engine.trackValue[self.tableIndex][self.cycleIndex], 0,
				self.maxTarget, 1000);
		MotionState self4 = this;
		if (self4.finished) {
			switch (self4.stage) {
			case 0:
				self4.holdCount--;
				if (self4.holdCount <= 0) {
					self4.stage = 1;
					return;
				}
				break;
			case 1:
				// Chase: startFilter moves 25*10/1024 (about 24%) of the way from filterState to
				// the target's x each frame.
				self4.startFilter = MathUtil.lerp(self4.filterState, self4.target.laneX, 25);
				// Progress advances a quarter segment per frame, so one segment takes four frames.
				self4.startFrac += 256;
				if (self4.startFrac >= 1024) {
					self4.startFrac -= 1024;
					self4.startCycle++;
					// Past the lane end, lane 0 loops back to segment 0; any other lane ends the
					// chase by attaching to the target.
					if (self4.startCycle >= Engine.roadLengths[self4.tableIndex]) {
						if (self4.tableIndex == 0) {
							self4.startCycle = 0;
						} else {
							self4.attach(self4.target);
						}
					}
				}
				// The chase ends within 256 progress of the target, once it is past the target, or
				// when lanes differ.
				if ((self4.startCycle == self4.target.segment
						&& MathUtil.iabs(self4.target.segmentPos - self4.startFrac) <= 256)
						|| self4.startCycle > self4.target.segment || self4.tableIndex != self4.target.road) {
					self4.attach(self4.target);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The third argument is ignored; envelopeStep is fixed at 8.
	 */
	public final void start(int dirX, int dirDelta, int unused, int startOffset) {
		this.dirX = dirX;
		this.dirDelta = dirDelta;
		this.envelopeStep = 8;
		this.startOffset = startOffset;
		this.sweepState = 0;
	}

	/** Ends any sweep at once and sets the forward offset and the shake frames left. */
	final void snapTo(int velocity, int repeatCount, boolean keepSweep) {
		this.velocity = velocity;
		this.repeatCount = repeatCount;
		if (!keepSweep) {
			this.sweepState = -1;
		}
	}
}
