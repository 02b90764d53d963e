/** Follows a race car along the track, integrating its sway, shake and zoom offsets. */
public final class MotionState {
	int bob = 0;
	int horizon = 0;
	int focal = 0;
	int lastSample = 0;
	int heading = 0;
	int trackHeight = 0;
	int segment = 0;
	int segmentPos = 0;
	int nearZ = 0;
	int laneX = 0;
	int frameTimer = 0;
	int height = 0;
	int panX = 0;
	RaceCar source = null;
	RaceCar target = null;
	int holdCount = 0;
	int stage = -1;
	int road = 0;
	private int zoomTarget = 0;
	private int zoomStep = 0;
	private int heightStep = 0;
	int settleTimer = 0;
	int zoomMode = -1;
	int shake = 0;
	int jitter = 0;
	int roll = 0;
	int spin = 0;
	int startSegment = 0;
	int startLaneX = 0;
	int startSegmentPos = 0;
	private int followRate = 1000;
	boolean detached = false;

	MotionState() {
		this.road = 0;
		this.horizon = 160;
		this.focal = 256;
		this.height = 200;
		this.panX = 0;
		this.followRate = 1000;
	}

	public final void attach(RaceCar source) {
		this.source = source;
		RaceCar.segmentTag = -99999;
		this.detached = false;
	}

	private void applyDelta() {
		if (this.detached) {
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
	 * Runs once per frame: load the start state, advance the zoom, add jitter and roll, integrate
	 * one step along the track, then advance the detached-mode chase.
	 */
	public final void update() {
		// While detached, each frame restarts from the saved start values, and the chase below
		// moves those values toward the target.
		if (this.detached) {
			this.segment = this.startSegment;
			this.laneX = this.startLaneX;
			this.segmentPos = this.startSegmentPos;
			this.heading = 0;
			this.frameTimer = 0;
		} else {
			this.road = this.source.road;
			this.segment = this.startSegment = this.source.segment;
			this.laneX = this.startLaneX = this.source.laneX;
			this.segmentPos = this.startSegmentPos = this.source.segmentPos;
			// heading is scaled by 8 here; applyDelta divides deltas by 8 again before writing
			// back.
			this.heading = this.source.heading << 3;
			this.followRate = this.source.maxSteerRate;
		}
		// Zoom modes: 0 ramps nearZ toward zoomTarget, 1 holds for settleTimer frames, 2 decays at
		// half the ramp rate, and -1 is idle.
		switch (this.zoomMode) {
		case 0:
			if (!(MathUtil.iabs(this.nearZ) < MathUtil.iabs(this.zoomTarget))) {
				this.zoomMode = 1;
			} else {
				this.nearZ += (MathUtil.sign(this.zoomTarget)) * this.zoomStep;
				this.height += (MathUtil.sign(this.zoomTarget)) * this.heightStep;
			}
			break;
		case 1:
			if (this.settleTimer > 0) {
				--this.settleTimer;
			} else {
				this.zoomMode = 2;
			}
			break;
		case 2:
			// Decay stops once |nearZ| is no larger than one ramp step, so it cannot overshoot
			// past zero.
			if (MathUtil.iabs(this.nearZ) > MathUtil.iabs(this.zoomStep)) {
				this.nearZ -= (MathUtil.sign(this.nearZ)) * (this.zoomStep >> 1);
				this.height -= (MathUtil.sign(this.nearZ)) * this.heightStep;
			} else {
				this.nearZ = 0;
				this.height = 200;
				this.zoomMode = -1;
			}
			break;
		default:
			break;
		}
		// Jitter changes only while key code 32 is held, and only for shake frames; after
		// that it is reset to 0.
		if (Engine.keyCode == 32 && !this.detached) {
			if (this.shake > 0) {
				this.jitter = MathUtil.randomRange(-4, 4);
				--this.shake;
			} else {
				this.jitter = 0;
			}
		}
		if (!this.detached) {
			if (this.source.state == 2) {
				if (MathUtil.iabs(this.source.lateralVelocity) >= this.source.spinLateralMax) {
					if (!this.source.spinRecovering) {
						this.roll += MathUtil
								.sign(this.source.spinDirection)
								* (MathUtil.iabs(Engine.curves[this.source.road][this.source.segment]));
					} else {
						this.roll -= MathUtil.sign(this.roll)
								* (MathUtil.iabs(Engine.curves[this.source.road][this.source.segment]));
					}
					// roll is clamped to the curvature magnitude at the current segment, then to
					// plus or minus 4096.
					this.roll = this.roll < -(MathUtil
							.iabs(Engine.curves[this.source.road][this.source.segment])) ? -(MathUtil
							.iabs(Engine.curves[this.source.road][this.source.segment]))
							: this.roll > (MathUtil
									.iabs(Engine.curves[this.source.road][this.source.segment])) ? MathUtil
									.iabs(Engine.curves[this.source.road][this.source.segment])
									: this.roll;
					this.roll = this.roll < -4096 ? -4096 : this.roll > 4096 ? 4096 : this.roll;
				} else {
					this.roll = 0;
				}
				if (!this.source.spinRecovering) {
					this.spin -= MathUtil.sign(this.source.spinDirection) * 15;
					this.spin = this.spin < -120 ? -120 : this.spin > 120 ? 120 : this.spin;
				}
			} else {
				// Off state 2, roll falls by 256 per frame until it snaps to 0, and spin falls
				// by 15 until it snaps to 0.
				if (MathUtil.iabs(this.roll) <= 256) {
					this.roll = 0;
				} else {
					this.roll -= MathUtil.sign(this.roll) << 8;
				}
				if (MathUtil.iabs(this.spin) <= 15) {
					this.spin = 0;
				} else {
					this.spin -= MathUtil.sign(this.spin) * 15;
				}
			}
		}
		// This overwrites the height set by the zoom above, so only trackOffset and jitter
		// reach it after this point.
		this.height = 200 - Engine.trackOffset + jitter;
		// segmentPos moves backward by 512 plus nearZ per frame on a 0..1023 scale; on
		// underflow it wraps and steps one segment back.
		this.segmentPos -= 512 + this.nearZ;
		this.heading += this.roll;
		if (this.segmentPos < 0) {
			this.segmentPos += 1024;
			this.segment--;
			// The segment index wraps to the end of the road, so segment stays inside
			// 0..roadLengths[road]-1.
			if (this.segment < 0) {
				this.segment += Engine.roadLengths[this.road];
			}
			// Curvature is weighted by startSegmentPos/1024: curve 400 at startSegmentPos 512 gives
			// -200 before heading is added.
			this.lastSample = (-(Engine.curves[this.road][this.startSegment] * this.startSegmentPos) >> 10)
					+ this.heading;
			this.applyDelta();
			// scaleDown ignores its bit arguments and always divides by 4.
			this.laneX -= (MathUtil.scaleDown(this.lastSample, 12, 10));
			this.laneX -= (MathUtil.scaleDown(this.lastSample + Engine.curves[this.road][this.startSegment],
					12, 10))
					* this.startSegmentPos >> 10;
			this.laneX -= this.spin;
		} else {
			this.lastSample = (Engine.curves[this.road][this.startSegment] * (1024 - this.startSegmentPos) >> 10)
					+ this.heading;
			this.applyDelta();
			this.laneX -= (MathUtil.scaleDown(this.lastSample, 12, 10)) * this.startSegmentPos >> 10;
			this.laneX -= this.spin;
		}
		// The output is mapped from the 0..1000 range to trackHeight..trackValue; followRate is the
		// value mapped.
		this.trackHeight = MathUtil.mapRange(this.trackHeight, Engine.trackValue[this.road][this.segment], 0,
				this.followRate, 1000);
		if (this.detached) {
			switch (this.stage) {
			case 0:
				this.holdCount--;
				if (this.holdCount <= 0) {
					this.stage = 1;
					return;
				}
				break;
			case 1:
				// Chase: startLaneX moves 25*10/1024 (about 24%) of the way from laneX to
				// the target's x each frame.
				this.startLaneX = MathUtil.lerp(this.laneX, this.target.laneX, 25);
				// Progress advances a quarter segment per frame, so one segment takes four frames.
				this.startSegmentPos += 256;
				if (this.startSegmentPos >= 1024) {
					this.startSegmentPos -= 1024;
					this.startSegment++;
					// Past the road's end, road 0 loops back to segment 0; any other road ends the
					// chase by attaching to the target.
					if (this.startSegment >= Engine.roadLengths[this.road]) {
						if (this.road == 0) {
							this.startSegment = 0;
						} else {
							this.attach(this.target);
						}
					}
				}
				// The chase ends within 256 progress of the target, once it is past the target, or
				// when roads differ.
				if ((this.startSegment == this.target.segment
						&& MathUtil.iabs(this.target.segmentPos - this.startSegmentPos) <= 256)
						|| this.startSegment > this.target.segment || this.road != this.target.road) {
					this.attach(this.target);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The third argument is ignored; heightStep is fixed at 8.
	 */
	public final void kick(int zoomTarget, int zoomStep, int unused, int settleTimer) {
		this.zoomTarget = zoomTarget;
		this.zoomStep = zoomStep;
		this.heightStep = 8;
		this.settleTimer = settleTimer;
		this.zoomMode = 0;
	}

	/** Ends any zoom at once and sets the forward offset and the shake frames left. */
	final void snapTo(int nearZ, int shake, boolean keepSweep) {
		this.nearZ = nearZ;
		this.shake = shake;
		if (!keepSweep) {
			this.zoomMode = -1;
		}
	}
}
