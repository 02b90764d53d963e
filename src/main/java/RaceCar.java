import javax.microedition.lcdui.Graphics;

/**
 * Racing vehicle - player or AI controlled
 */
public final class RaceCar implements Tables, Entity {
    /**
     * Scratch x,y pair that Engine.loadAnchor(car, n) fills and the caller reads immediately,
     * scaling it by the car's scale with >>12; each later loadAnchor call overwrites it, so it
     * must be read before the next one.
     */
    public static int[] alignOffset = {0, 0, 0, 0};
    /**
     * Written only by the player's switchRoad from Engine.segmentTags; being static, it holds the
     * tag of the last road entry the player reached.
     */
    static int segmentTag;
    /**
     * Static, so one sideways push shared by all cars: the player adds it to laneX while on the
     * ground and it shrinks by 2 per frame toward zero, and a side swipe that shoves the player
     * sets it to plus or minus 10.
     */
    private static int sideImpulse = 0;
    int carKind;
    private int colorVariant;
    /**
     * 0 marks the player car and 1 an opponent; most branches in update, damage and collide test
     * for one of these two values.
     */
    int controller;
    /**
     * 0 runs one-time setup on the next update, 1 is normal driving, 2 spinning, 3 nitro boost, 4
     * wrecked and 5 falling off the road (player only); damage, spinOut, endBoost and startFall
     * are the other places that change it.
     */
    int state;
    int speed;
    /**
     * Live heading limits: update moves them back toward baseSteerMin and baseSteerMax each frame
     * and snaps them once they are within 10, so any widening of the limits fades out on its own.
     */
    private int steerMin;
    private int steerMax;
    private int baseSteerMin;
    private int baseSteerMax;
    private int[] steerSpeeds;
    private int[] steerRates;
    int maxSteerRate;
    int heading;
    /**
     * Heading at the moment the current steering press started; 5000 means no press is in
     * progress, and the slide-loss step in update only runs while it holds a real heading.
     */
    private int turnStartHeading = 5000;
    /**
     * Bit 1 steering, 2 throttle, 4 brake, 8 nitro key; handleInput rebuilds it every frame and
     * keeps the last frame in prevInputFlags to detect presses.
     */
    private int inputFlags;
    private int prevInputFlags;
    int maxSpeed;
    private int[] gearSpeeds;
    private int[] gearAccels;
    private int brakeRate;
    int gear;
    private int gearCount;
    private int[] slideAngles;
    private int[] slideLossLow;
    private int[] slideLossHigh;
    private int spinOutSpeed;
    int spinLateralMax;
    private int spinLateralAccel;
    private int spinRecovery;
    private int spinHeadingMax;
    boolean spinRecovering;
    private boolean canSpin;
    int spinDirection;
    int[] widths;
    private int carLength;
    private int shakeTimer;
    /**
     * Nitro still owed by the running boost; each frame drains boostRemaining * dt / boostDuration
     * of it, so the drain shrinks as it runs and the rest is taken when the duration ends.
     */
    private int boostRemaining;
    private int boostMaxSpeed;
    private int flameState;
    /**
     * One-off speed push added on top of normal acceleration; while larger than 50 it shrinks
     * toward zero by the larger of 30 and one 32nd of itself, so 1000 loses 31 in the first frame.
     */
    int speedImpulse;
    /**
     * Speed that update eases toward at settleRate per second; -1 means no easing is pending.
     * endBoost sets it when speed is above maxSpeed.
     */
    private int settleSpeed;
    private int settleRate;
    private boolean boostKeyHeld;
    private int boostElapsed;
    /**
     * -1 with no boost, 0 for the first boost stage and 1 for the second; it picks the 120% or
     * 140% acceleration and the flame palette.
     */
    private int boostLevel;
    private int boostDuration;
    boolean active;
    boolean visible;
    private int frameRange;
    private int lateralMin;
    private int lateralMax;
    private int[] lateralSpeedSteps;
    private int[] lateralAccels;
    /**
     * Ascending lateral-speed thresholds for lean frames; updateLeanFrame picks the highest one
     * reached, giving lean offsets 1 to 5.
     */
    private int[] leanThresholds = {45, 91, 147, 204, 273};
    int lateralVelocity;
    private int lateralDamping;
    private int counterSteerBoost;
    int frame;
    private int steerInput;
    private int prevSteerInput;
    int screenX;
    int screenY;
    int scale;
    int segment;
    private int prevSegment;
    int laneX;
    private int prevLaneX;
    int segmentPos;
    private int prevSegmentPos;
    int jumpHeight;
    int lap;
    private int groundY;
    /**
     * Vertical pixel wobble added to the sprite's y this frame; update clears it first and the
     * shake, gear-change and boost steps may set it again.
     */
    int jitter;
    int rank;
    int lane;
    int laneChangeRate;
    private int leanOffset;
    int targetLane;
    private int bumpCooldown;
    int lastDelta;
    private int headingKick;
    private int lateralKick;
    /**
     * Milliseconds the current steering press has run for the turn-assist ramp, capped at
     * turnAssistTime; -1 when not steering.
     */
    private int turnTime = -1;
    private int turnAssistMin;
    private int turnAssistMax;
    private int turnAssistTime;
    /**
     * Crosshair step in aim mode: it grows by 1 per frame while an aim key is held and shrinks
     * when none is, kept within 2 to 10.
     */
    private int aimSpeed = 2;
    /**
     * Together with lastJumpLap, records the segment of the last jump so the same ramp cannot
     * launch the car twice in one lap.
     */
    private int lastJumpSegment = -1;
    private int lastJumpLap = -1;
    private int jumpPeak;
    private int jumpTime = -1;
    /**
     * 0 on the ground, 1 rising, 2 falling, 3 landing shake; update advances it on timers of 500,
     * 750 and 500 ms.
     */
    int jumpPhase = 0;
    private int bounce = 0;
    Constants primary;
    Constants secondary;
    Constants special;
    Constants currentWeapon;
    Constants smokeEffect;
    private int armor;
    /**
     * Nitro in units where 409600 is the cap and 102400 the starting amount; nitroShown is the
     * value last synced for display, and addNitro kind 4 only refills while the two agree.
     */
    int nitro;
    int nitroShown;
    /**
     * 999 is full; paint draws smoke at 149 or less and damage effects between 149 and 599, with
     * the heavier image at 399 or less.
     */
    int health;
    int kills;
    private int lifeRamKills;
    private int lifeShotKills;
    int ramKills;
    int shotKills;
    int road;
    private int laneMinX;
    private int laneMaxX;
    int blinkTimer;
    /**
     * Segment the current avoidance manoeuvre is aimed at, or -1 when none is planned;
     * planAvoidance clears it once the car has passed that segment.
     */
    private int avoidSegment;
    int worldX;
    int worldY;
    private int curvePull;
    int cruiseSpeed;
    int duelSkill;
    int cruiseBonus;
    int duelBonus;
    private int minSpeed;
    int laneChangeInterval;
    int laneChangeTimer;
    int weaponMode;
    int ammoRefill;
    int reloadTime;
    private int reloadTimer;
    boolean canShoot;
    private int duelTimer;
    private int branchRoad;
    private boolean takeBranch;
    private boolean dueling;
    int chaseGap;
    private int duelSpeedPct;
    private int duelRoll;
    private int spinDrift;
    /**
     * Set for the boss car and for every opponent in mode 4; such cars keep a weapon-based
     * distance from the player and take a tenth of the damage.
     */
    private boolean hunter;
    /**
     * Negative segment gap the hunter tries to keep from the player, chosen from the primary
     * weapon type in update.
     */
    private int holdDistance;
    private int aimTargetX;
    private int fireDelay;
    private int fireCooldown;
    boolean holdLane;
    int hitFlash;
    boolean leaving;
    private boolean falling;
    private int fallTargetX = 0;
    private int fallTargetPos = 0;
    int spinShake;
    int baseFrame;
    /**
     * Set by advanceAi once an off-screen opponent has finished the configured laps; its target
     * speed then becomes 0 and the minimum-speed floor no longer applies.
     */
    private boolean retired;
    int lives;
    /**
     * Per car kind: column 0 is the record index used in the car_data and garage packs, and column
     * 2 is the number of colour variants; with every row's column 2 equal to 1, colorVariant
     * always comes out as 0.
     */
    public static final int[][] PALETTE;
    public static final String[] SKINS;
    /**
     * Starting HudPanel.flameFrame for flame states 0, 1 and 2; the -1 start means the first
     * increment in paint shows frame 0.
     */
    private static int[] stateTimers;
    /**
     * Spin drift gain per curve bucket; update computes the bucket from the curve strength, and a
     * curve of 1024 gives bucket 11 and a gain of 12.
     */
    private static int[] bendGain;
    static boolean armed;

    static {
        PALETTE = new int[][]{{0, 0, 1}, {1, 1, 1}, {2, 2, 1}, {3, 3, 1}, {4, 4, 1}, {5, 5, 1}, {6, 6, 1}, {7, 7, 1}};
        SKINS = new String[]{"/car_bmw", "/car_buick", "/car_chrysler", "/car_dodge", "/car_dreadnought", "/car_jaguar",
                "/car_mustang", "/car_porsche"};
        stateTimers = new int[]{-1, 8, 20};
        bendGain = new int[]{6, 6, 12, 14, 16, 18, 20, 21, 22, 22, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12};
        armed = false;
    }

    // Reads the keys into inputFlags: 1 steer, 2 throttle, 4 brake, 8 nitro
    private void handleInput() {
        // Wrecked and falling cars take no input; the tail of the method still shifts the previous
        // flags and clears the current ones so no press carries over.
        if (state != 4 && state != 5) {
            // Aim mode: throttle and steering are forced on, and the direction keys move the
            // weapon crosshair instead of the car.
            if (Engine.mode == 3) {
                inputFlags |= 2;
                inputFlags |= 1;
                boolean moved = false;
                if ((Engine.keys & 0x1012) != 0) {
                    moved = true;
                    currentWeapon.aimX -= aimSpeed;
                }
                if ((Engine.keys & 0x2048) != 0) {
                    moved = true;
                    currentWeapon.aimX += aimSpeed;
                }
                if ((Engine.keys & 0x404) != 0) {
                    moved = true;
                    currentWeapon.aimY -= aimSpeed;
                }
                if ((Engine.keys & 0x900) != 0) {
                    moved = true;
                    currentWeapon.aimY += aimSpeed;
                }
                // Holding any aim key speeds the crosshair up one step per frame; releasing all of
                // them slows it back down.
                if (moved) {
                    aimSpeed++;
                } else {
                    aimSpeed--;
                }
                aimSpeed = aimSpeed < 2 ? 2 : aimSpeed > 10 ? 10 : aimSpeed;
                // Keeps the crosshair inside a fixed screen box of x 45 to 195 and y 150 to 225.
                currentWeapon.aimX = currentWeapon.aimX < 45 ? 45 : currentWeapon.aimX > 195 ? 195 : currentWeapon.aimX;
                currentWeapon.aimY = currentWeapon.aimY < 150 ? 150 : currentWeapon.aimY > 225 ? 225 : currentWeapon.aimY;
                return;
            }
            // Saving the previous frame first lets the code below tell a new steering press or a
            // direction change from a held one.
            prevInputFlags = inputFlags;
            prevSteerInput = steerInput;
            steerInput = 0;
            inputFlags = 0;
            if ((Engine.keys & 0x1012) != 0) {
                // The right-steer mask is tested second, so when both masks are held steering
                // comes out as right.
                steerInput = -1;
            }
            if ((Engine.keys & 0x2048) != 0) {
                steerInput = 1;
            }
            if (steerInput != 0) {
                inputFlags |= 1;
            }
            // A new press, or a switch from one direction to the other, restarts the turn: the
            // heading is recorded for slide loss and the assist timer restarts at 0.
            if ((prevInputFlags & 1) == 0 && (inputFlags & 1) != 0) {
                turnStartHeading = heading;
                turnTime = 0;
            } else if ((prevInputFlags & 1) != 0 && (inputFlags & 1) != 0) {
                if (steerInput != prevSteerInput) {
                    turnStartHeading = heading;
                    turnTime = 0;
                }
            } else if ((inputFlags & 1) == 0 && turnStartHeading != 5000) {
                turnStartHeading = 5000;
                turnTime = -1;
            }
            // Braking is ignored in the air; when it applies it returns before the throttle bit is
            // set, so brake and throttle are never both set.
            if ((Engine.keys & 0x900) != 0 && jumpPhase == 0) {
                inputFlags |= 4;
                if (controller == 0) {
                    Engine.engineSound = 6;
                    if (speed > 102) {
                        HudPanel.playTireSound(this);
                    }
                }
                return;
            }
            inputFlags |= 2;
            boolean left = (Engine.keys & 2) != 0;
            boolean right = (Engine.keys & 8) != 0;
            // Sign of the current segment's curve: -1, 0 or 1.
            int curveDir = Engine.curves[road][segment] < 0 ? -1 : Engine.curves[road][segment] > 0 ? 1 : 0;
            // Steering against the curve while canSpinOut allowed it (fast enough on a sharp
            // curve) starts a spin toward the outside of the bend.
            if ((left && curveDir == 1 || right && curveDir == -1) && canSpin) {
                spinOut(-curveDir);
            }
            if ((Engine.keys & 0x404) != 0) {
                inputFlags |= 8;
            }
            return;
        }
        prevInputFlags = inputFlags;
        prevSteerInput = steerInput;
        steerInput = 0;
        inputFlags = 0;
    }

    /**
     * Scales a full-size pixel offset by the car's scale (4096 = 1.0) and adds it to a base
     * coordinate; offset 20 at scale 2048 adds 10.
     */
    public final int scaleOffset(int offset, int base) {
        return base + (offset * scale >> 12);
    }

    public final void paint(Graphics graphics) {
        if (active && visible) {
            // During game state 32 the blink timer counts down once per paint and every frame
            // where it is even is skipped, so the car flickers until the timer runs out.
            if (Engine.gameState == 32 && blinkTimer-- > 0 && (blinkTimer & 1) == 0) {
                return;
            }
            Graphics previous = GfxHelper.getGraphics();
            GfxHelper.setGraphics(graphics);
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    {
                        // Wrecked cars vanish once the wreck animation passes frame 18, and the
                        // wrecked player car is never drawn here.
                        if (Engine.wreckFrame > 18 && state == 4) {
                            break;
                        }
                        if (state == 4 && controller == 0) {
                            break;
                        }
                        // The car shakes by one pixel when, on a curve, it shows the full lean
                        // toward the inside of the bend while in a gear above the first.
                        if (Engine.curves[road][segment] != 0
                                && frame == baseFrame + frameRange * (-Engine.curves[road][segment] < 0 ? -1
                                        : -Engine.curves[road][segment] > 0 ? 1 : 0)
                                && gear != 0) {
                            jitter = MathUtil.randomRange(-1, 1);
                        }
                        // Late in the wreck animation, and for a falling car shrunk below three
                        // quarters size, frame 12 is shown instead of the lean frame.
                        if (state == 4 && Engine.wreckFrame >= 13) {
                            frame = 12;
                        }
                        if (state == 5 && scale < 3072) {
                            frame = 12;
                        }
                        int shadowFrame = frame;
                        int shadowX = screenX;
                        int shadowY = groundY + jitter;
                        // The car kind 4 draws no shadow; others use the resting frame for the
                        // shadow while airborne and draw it on the ground line, with only frames 0
                        // to 10 having a shadow.
                        if (carKind != 4) {
                            if (jumpPhase != 0) {
                                shadowFrame = baseFrame;
                            }
                            if (shadowFrame <= 10) {
                                Graphics target = GfxHelper.getGraphics();
                                // The unscaled sprite is used only at exactly full scale with no
                                // camera zoom; otherwise the scaled frame table is drawn.
                                if (scale == 4096 && Engine.camera.zoomMode == -1) {
                                    Engine.shadowSprite.drawChar(target, shadowFrame, shadowX, shadowY, 0);
                                } else {
                                    Engine.drawScaled(target, Engine.shadowFrames[shadowFrame], scale, shadowX, shadowY, 0);
                                }
                            }
                        }
                        flames: {
                            // Exhaust flames are drawn for the player only; flame state 0 plays
                            // frames 0 to 7, state 1 loops 8 to 14, and state 2 plays from 20
                            // until 22 and then turns the flames off.
                            if (controller == 0) {
                                if (flameState != -1) {
                                    // In game state 20 the flame animation holds its frame but is
                                    // still drawn.
                                    if (Engine.gameState != 20) {
                                        switch (flameState) {
                                            case 0:
                                                if (++HudPanel.flameFrame > 7) {
                                                    setFlameState(1);
                                                }
                                                break;
                                            case 1:
                                                if (++HudPanel.flameFrame > 14) {
                                                    HudPanel.flameFrame = 8;
                                                }
                                                break;
                                            case 2:
                                                if (++HudPanel.flameFrame >= 22) {
                                                    setFlameState(-1);
                                                }
                                                break;
                                            default:
                                                break flames;
                                        }
                                    }
                                    if (boostLevel == 0) {
                                        HudPanel.flameSprite.setPalette(0);
                                    } else if (boostLevel == 1) {
                                        HudPanel.flameSprite.setPalette(1);
                                    }
                                    // Anchors 10 and 11 give the two exhaust positions; each is
                                    // scaled and offset from the player, and the right flame is
                                    // drawn with flag 1.
                                    Engine.loadAnchor(Engine.player, 10);
                                    int leftX = (alignOffset[0] * Engine.player.scale >> 12) + Engine.player.screenX;
                                    int leftY = (alignOffset[1] * Engine.player.scale >> 12) + Engine.player.screenY
                                            + Engine.player.jitter;
                                    HudPanel.flameSprite.drawChar(graphics, HudPanel.flameFrame, leftX, leftY, 0);
                                    Engine.loadAnchor(Engine.player, 11);
                                    int rightX = (alignOffset[0] * Engine.player.scale >> 12) + Engine.player.screenX;
                                    int rightY = (alignOffset[1] * Engine.player.scale >> 12) + Engine.player.screenY
                                            + Engine.player.jitter;
                                    HudPanel.flameSprite.drawChar(graphics, HudPanel.flameFrame, rightX, rightY, 1);
                                }
                            }
                        }
                        int bodyFrame = frame;
                        int variant = colorVariant;
                        int bodyX = screenX;
                        int bodyY = screenY + jitter;
                        Graphics target = GfxHelper.getGraphics();
                        short frameId;
                        // The player uses its own sprite set; opponents index a shared table with
                        // 13 frames per colour variant, and the car kind 4 uses a separate table.
                        if (this == Engine.player) {
                            if (scale == 4096 && Engine.camera.zoomMode == -1) {
                                Engine.playerSprite.drawChar(target, bodyFrame, bodyX, bodyY, 0);
                            } else {
                                frameId = Engine.playerFrames[bodyFrame];
                                Engine.drawScaled(target, frameId, scale, bodyX, bodyY, 0);
                            }
                        } else {
                            if (carKind == 4) {
                                frameId = Engine.bossFrames[variant * 13 + bodyFrame];
                            } else {
                                frameId = Engine.carFrames[variant * 13 + bodyFrame];
                            }
                            Engine.drawScaled(target, frameId, scale, bodyX, bodyY, 0);
                        }
                        // Smoke when badly damaged
                        if (health <= 149) {
                            Engine.drawScaledFrame(graphics, Engine.smokeImage, scale, screenX, screenY + jitter, 0,
                                    Engine.smokeTick % Engine.effectFrameCounts[0], Engine.effectFrameCounts[0]);
                        }
                        // 149 falls in both ranges, so a car at exactly 149 health shows smoke and
                        // the damage effect together.
                        if (health <= 599 && health >= 149) {
                            int damageImage = Engine.damageImage;
                            if (health <= 399) {
                                damageImage = Engine.heavyDamageImage;
                            }
                            Engine.drawScaledFrame(graphics, damageImage, scale, screenX, screenY + jitter, 0,
                                    Engine.tick % Engine.effectFrameCounts[0], Engine.effectFrameCounts[0]);
                        }
                        // Position marker above the top three opponents
                        if (rank < 3 && this != Engine.bossCar && controller == 1 && Engine.mode != 1 && Engine.mode != 3
                                && Engine.mode != 4 && Engine.gameState != 33) {
                            Engine.setDrawLayer(2);
                            Engine.setDrawFlip(0);
                            Engine.drawSprite(graphics, 103 + rank, screenX, screenY - (28 * scale >> 12), 33);
                        }
                        break;
                    }
                default:
                    break;
            }
            // Resets the clip to the full 240 by 320 screen and restores the previous helper
            // graphics so drawing done after this car is not affected.
            graphics.setClip(0, 0, 240, 320);
            GfxHelper.setGraphics(previous);
            return;
        }
    }

    /**
     * Picks a lean frame from the lateral velocity: 150 passes the 147 threshold (index 2), giving
     * offset 3 in the direction of the velocity.
     */
    public final void updateLeanFrame() {
        for (int i = leanThresholds.length - 1; i >= 0; i--) {
            if (Math.abs(lateralVelocity) >= leanThresholds[i]) {
                setFrame((i + 1) * (lateralVelocity < 0 ? -1 : lateralVelocity > 0 ? 1 : 0));
                return;
            }
        }
        setFrame(0);
    }

    /**
     * Projects the car to the screen through the loaded road slot; it leaves visible false when
     * the road is not loaded, the segment is not visible or the point lies at or behind the
     * camera.
     */
    public final void project() {
        int slot = Engine.slotOfRoad(road);
        visible = false;
        if (slot == -1) {
            return;
        }
        if (!Engine.isSegmentVisible(road, segment)) {
            return;
        }
        int index;
        // Slots hold segments starting at slotStarts; a negative index means the slot wrapped past
        // the end of the road, so the road length is added back.
        if ((index = segment - Engine.slotStarts[slot][0]) < 0) {
            index += Engine.roadLengths[road];
        }
        int dx = Engine.segmentDx[slot][index];
        int dz = Engine.segmentDz[slot][index];
        int dy = Engine.segmentDy[slot][index];
        int depth;
        // Depth and offsets are the segment start (stored with a stride of four ints, shifted left
        // by 2) plus the per-segment delta scaled by segmentPos / 1024.
        if ((depth = (dz * segmentPos >> 10) + (Engine.segmentZ[slot][index << 2] << 2)) <= 0) {
            return;
        }
        int offsetX = (dx * segmentPos >> 10) + (laneX + Engine.segmentX[slot][index << 2] << 2);
        int offsetY = (dy * segmentPos >> 10) + (Engine.segmentY[slot][index << 2] << 2);
        // Perspective divide around screen column 120, the middle of the 240-pixel clip; y is
        // measured down from the camera horizon.
        int projectedX = 120 + offsetX * Engine.camera.focal / depth;
        int projectedGround = Engine.camera.horizon - offsetY * Engine.camera.focal / depth;
        int projectedY;
        // A jump raises only the body: screenY uses the raised height while groundY keeps the road
        // point for the shadow.
        if (jumpHeight == 0) {
            projectedY = projectedGround;
        } else {
            int raised = offsetY + (jumpHeight << 2);
            projectedY = Engine.camera.horizon - raised * Engine.camera.focal / depth;
        }
        // Scale is 4096 at a depth of 2048 and halves as depth doubles; depth 4096 gives 2048.
        int projectedScale = (512 << 12 << 2) / depth;
        screenX = projectedX;
        screenY = projectedY;
        visible = true;
        groundY = projectedGround;
        // A falling player car ignores depth and shrinks by a sixteenth each frame; from 4096 it
        // goes under 1024 after about 22 frames, which wrecks it with forced damage.
        if (state == 5 && controller == 0) {
            falling = true;
            scale = scale * 15 >> 4;
            if (scale < 1024) {
                state = 4;
                endBoost();
                damage(-999, (byte) 3, false);
            }
        } else if (!falling || controller != 0) {
            scale = projectedScale;
        }
        // The car kind 4 is drawn 1.8 times larger; 4096 becomes 7372.
        if (carKind == 4) {
            scale = scale * 180 / 100;
        }
        // Snaps the player within 16 of full scale to exactly 4096 so paint can use the unscaled
        // sprite path.
        if (this == Engine.player && Math.abs(scale - 4096) < 16) {
            scale = 4096;
        }
        if (controller == 0) {
            // Keeps the player sprite's y within 0 to 288 on screen.
            screenY = screenY < 0 ? 0 : screenY > 288 ? 288 : screenY;
        }
    }

    /**
     * Sets the frame as baseFrame plus a lean offset; the car kind 4 halves the offset, and while
     * rising or falling only the absolute jump frames 11 and 12 are taken, or baseFrame for kind
     * 4.
     */
    private void setFrame(int offset) {
        int adjusted;
        switch (carKind) {
            case 4:
                adjusted = offset / 2;
                break;
            default:
                adjusted = offset;
                break;
        }
        if (frame == baseFrame + adjusted) {
            return;
        }
        if (jumpPhase != 1 && jumpPhase != 2) {
            frame = baseFrame + adjusted;
            return;
        }
        if (carKind == 4) {
            frame = baseFrame;
            return;
        }
        if (adjusted != 12 && adjusted != 11) {
            return;
        }
        frame = adjusted;
    }

    /**
     * Per-frame simulation; a negative frame delta or an inactive car does nothing, and dt is in
     * milliseconds as the many "* dt / 1000" rates show.
     */
    public final void update() {
        int dt;
        if ((dt = (int) Engine.frameDelta) < 0) {
            return;
        }
        if (!active) {
            return;
        }
        jitter = 0;
        canSpin = canSpinOut();
        laneMinX = -1024;
        laneMaxX = 1024;
        // A widened steering limit eases back toward its base value each frame, and a positive
        // heading is pulled toward 0 at the same time.
        if (steerMin != baseSteerMin) {
            steerMin = MathUtil.mapRange(steerMin, baseSteerMin, 0, 25, 100);
            if (heading > 0) {
                heading = MathUtil.mapRange(heading, 0, 0, 25, 100);
            }
            if (Math.abs(steerMin - baseSteerMin) < 11) {
                steerMin = baseSteerMin;
            }
        }
        if (steerMax != baseSteerMax) {
            steerMax = MathUtil.mapRange(steerMax, baseSteerMax, 0, 25, 100);
            if (heading > 0) {
                heading = MathUtil.mapRange(heading, 0, 0, 25, 100);
            }
            if (Math.abs(steerMax - baseSteerMax) < 11) {
                steerMax = baseSteerMax;
            }
        }
        switch (state) {
            // First update: resets speed, gear, lap, camera roll and nitro, then falls through
            // into normal driving in the same frame.
            case 0:
                lateralVelocity = 0;
                state = 1;
                speed = 0;
                setFrame(0);
                gear = 0;
                Engine.camera.roll = 0;
                lap = 0;
                nitro = 102400;
                boostKeyHeld = false;
                settleSpeed = -1;
            case 1:
            case 3:
                // Only the player drives from input in states 1 and 3; opponents do all their
                // movement in the second half of update.
                if (controller == 0) {
                    handleInput();
                    if ((inputFlags & 1) != 0 && speed > 102) {
                        // Lateral acceleration comes from the highest speed step reached;
                        // lateralAccels has one more entry than lateralSpeedSteps, and entry 0
                        // applies below the first step.
                        int accel = lateralAccels[0];
                        for (int i = lateralSpeedSteps.length - 1; i >= 0; i--) {
                            if (speed >= lateralSpeedSteps[i]) {
                                accel = lateralAccels[i + 1];
                                break;
                            }
                        }
                        int lateral = accel * dt / 1000;
                        // Reversing the steering adds counterSteerBoost, and the lateral velocity
                        // is zeroed if that flip changed its sign, so the car does not swing
                        // straight through to the other side.
                        if (steerInput != prevSteerInput && prevSteerInput != 0) {
                            lateral += counterSteerBoost * dt / 1000;
                        }
                        // In first gear the lateral gain scales with speed from 0 up to the first
                        // gear speed, so a crawling car barely moves sideways.
                        if (gear == 0) {
                            lateral = MathUtil.mapRange(0, lateral, 0, speed, gearSpeeds[0]);
                        }
                        if (steerInput != prevSteerInput) {
                            int oldSign = lateralVelocity < 0 ? -1 : lateralVelocity > 0 ? 1 : 0;
                            lateralVelocity += lateral * steerInput;
                            if ((lateralVelocity < 0 ? -1 : lateralVelocity > 0 ? 1 : 0) != oldSign && oldSign != 0) {
                                lateralVelocity = 0;
                            }
                        } else {
                            lateralVelocity += lateral * steerInput;
                        }
                        // Turn rate is interpolated between the steerRates entries for the current
                        // gear's speed band; in the top gear the band runs up to maxSpeed.
                        int rate = steerRates[0];
                        if (gear != 0 && gear != steerSpeeds.length) {
                            rate = MathUtil.mapRange(steerRates[gear - 1], steerRates[gear], gearSpeeds[gear - 1], speed,
                                    gearSpeeds[gear]);
                        }
                        if (gear == steerSpeeds.length) {
                            rate = MathUtil.mapRange(steerRates[gear - 1], steerRates[gear], gearSpeeds[gear - 1], speed,
                                    maxSpeed);
                        }
                        int turn = rate * dt / 1000;
                        int oldHeading = heading;
                        heading += turn * steerInput;
                        lateralVelocity = lateralVelocity < lateralMin ? lateralMin
                                : lateralVelocity > lateralMax ? lateralMax : lateralVelocity;
                        heading = heading < steerMin ? steerMin : heading > steerMax ? steerMax : heading;
                        // The camera pans opposite to every heading change; the same pairing is
                        // repeated wherever the player's heading moves.
                        Engine.camera.panX -= heading - oldHeading;
                    }
                    // With no steering, lateral velocity decays toward zero at lateralDamping per
                    // second and stops at zero rather than overshooting.
                    if ((inputFlags & 1) == 0 && lateralVelocity != 0) {
                        int oldVelocity = lateralVelocity;
                        lateralVelocity -= lateralDamping * (lateralVelocity < 0 ? -1 : lateralVelocity > 0 ? 1 : 0) * dt / 1000;
                        if ((oldVelocity < 0 ? -1 : oldVelocity > 0 ? 1 : 0)
                                != (lateralVelocity < 0 ? -1 : lateralVelocity > 0 ? 1 : 0)) {
                            lateralVelocity = 0;
                        }
                    }
                    if ((inputFlags & 2) != 0) {
                        // Pulling away from a standstill plays the tyre sound.
                        if (speed == 0) {
                            HudPanel.playTireSound(this);
                            Engine.engineSound = 6;
                        }
                        // Boost accelerates at 120% of the gear's rate in stage 0 and 140% in
                        // stage 1, capped at boostMaxSpeed instead of maxSpeed.
                        if (state == 3) {
                            int gain = 0;
                            if (boostLevel == 0) {
                                gain = gearAccels[gear] * 120 / 100 * dt / 1000;
                            } else if (boostLevel == 1) {
                                gain = gearAccels[gear] * 140 / 100 * dt / 1000;
                            }
                            speed += gain;
                            if (speed > boostMaxSpeed) {
                                speed = boostMaxSpeed;
                            }
                        }
                        if (state == 1) {
                            int gain = gearAccels[gear] * dt / 1000;
                            speed += gain;
                            if (speed > maxSpeed) {
                                speed = maxSpeed;
                            }
                        }
                    }
                    // brakeRate is added as it stands and the result is floored at 0, so the
                    // loaded value is expected to be negative.
                    if ((inputFlags & 4) != 0) {
                        speed += brakeRate * dt / 1000;
                        if (speed < 0) {
                            speed = 0;
                        }
                    }
                    if (controller == 0) {
                        // A nitro press counts only on the frame the key goes down (boostKeyHeld
                        // blocks repeats) and only in states 1 or 3.
                        if ((inputFlags & 8) != 0 && !boostKeyHeld && (state == 1 || state == 3)) {
                            if (nitro > 0) {
                                // A second press during a stage 0 boost upgrades it to stage 1 if
                                // at least 122880 nitro is left: cap raised to 120% of maxSpeed,
                                // plus 500 speed and a fresh 2000 ms duration.
                                if (boostLevel != -1 && state != 1) {
                                    if (boostLevel == 0 && nitro >= 122880) {
                                        boostRemaining = 122880;
                                        boostMaxSpeed = maxSpeed * 120 / 100;
                                        speed += 500;
                                        speed = speed < 0 ? 0 : speed > boostMaxSpeed ? boostMaxSpeed : speed;
                                        boostLevel = 1;
                                        boostDuration = 2000;
                                        boostElapsed = 0;
                                    }
                                } else if (nitro >= 20480) {
                                    boostRemaining = 81920;
                                    boostMaxSpeed = maxSpeed * 110 / 100;
                                    state = 3;
                                    setFlameState(0);
                                    Engine.soundRequest = 4;
                                    speed += 500;
                                    speed = speed < 0 ? 0 : speed > maxSpeed ? maxSpeed : speed;
                                    boostLevel = 0;
                                    boostDuration = 2000;
                                    boostElapsed = 0;
                                    Engine.camera.kick(170, 24, 8, 0);
                                }
                            }
                        }
                        boostKeyHeld = (inputFlags & 8) != 0;
                    }
                    // The throttle and brake bits are cleared once used, so the flags left behind
                    // hold only steering and nitro.
                    if ((inputFlags & 2) != 0 || (inputFlags & 4) != 0) {
                        inputFlags &= ~6;
                    }
                    // Kind 4 trickles 256 nitro in whenever the displayed value has caught up with
                    // the stored one.
                    addNitro((byte) 4);
                }
                break;
            case 2:
                {
                    if (controller == 0) {
                        handleInput();
                        Engine.engineSound = 6;
                        addNitro((byte) 4);
                    }
                    // While spinning, the spin ends by itself on a curve weaker than 272 or one
                    // turning the same way as the spin; opponents and game state 33 never recover
                    // this way.
                    if (!spinRecovering) {
                        boolean recover;
                        if (controller != 1 && Engine.gameState != 33) {
                            if (Math.abs(Engine.curves[road][segment]) < 272) {
                                recover = true;
                            } else if ((Engine.curves[road][segment] < 0 ? -1 : Engine.curves[road][segment] > 0 ? 1 : 0)
                                    == (spinDirection < 0 ? -1 : spinDirection > 0 ? 1 : 0)) {
                                recover = true;
                            } else {
                                recover = false;
                            }
                        } else {
                            recover = false;
                        }
                        if (recover) {
                            endSpin();
                        }
                        // spinShake first rocks the car left and right, switching every two ticks
                        // with an amplitude that shrinks as the timer runs down; after that the
                        // car slides in the spin direction.
                        if (spinShake > 0) {
                            spinShake -= dt;
                            lateralVelocity = 284 * spinShake / 1000 * (Engine.tick % 4 < 2 ? 1 : -1);
                        } else {
                            lateralVelocity += spinLateralAccel * spinDirection;
                        }
                        // Buckets the curve strength into a bendGain index; steering adds that
                        // gain to spinDrift, otherwise the drift moves 4 per frame against the
                        // curve sign.
                        int curveIndex = (Math.abs(Engine.curves[road][segment]) * 360 >> 12) + 1 >> 3;
                        if (steerInput != 0) {
                            spinDrift += bendGain[curveIndex] * steerInput;
                        } else {
                            spinDrift -= 4 * (Engine.curves[road][segment] < 0 ? -1 : Engine.curves[road][segment] > 0 ? 1 : 0);
                        }
                        HudPanel.playTireSound(this);
                    } else if (Engine.camera.settleTimer == 0) {
                        lateralVelocity -= spinRecovery * spinDirection;
                        if (Math.abs(heading) <= Math.abs(steerMax)) {
                            state = 1;
                        }
                    }
                    // In game state 33 the car only decelerates, by an eighth of its speed but no
                    // more than 102 per frame, and any impulse is dropped.
                    if (Engine.gameState == 33) {
                        speedImpulse = 0;
                        speed -= 102 < speed >> 3 ? 102 : speed >> 3;
                    } else {
                        int gain = gearAccels[gear] * dt / 1000;
                        speed += gain;
                        // A negative impulse that would take speed below 1422 is not applied;
                        // instead speed is held at no more than 1422.
                        if (speedImpulse < 0 && Math.abs(speed + speedImpulse) < 1422) {
                            speed = speed < 1422 ? speed : 1422;
                        } else {
                            speed += speedImpulse;
                        }
                        if (Math.abs(speedImpulse) > 50) {
                            speedImpulse -= (speedImpulse < 0 ? -1 : 1) * (30 > Math.abs(speedImpulse) >> 5 ? 30 : Math.abs(speedImpulse) >> 5);
                        } else {
                            speedImpulse = 0;
                        }
                    }
                    // Caps spinning speed, heading, lateral velocity and drift; the drift stays
                    // within plus or minus 40.
                    speed = speed < 0 ? 0 : speed > maxSpeed + speedImpulse ? maxSpeed + speedImpulse : speed;
                    heading = heading < -spinHeadingMax ? -spinHeadingMax : heading > spinHeadingMax ? spinHeadingMax : heading;
                    lateralVelocity = lateralVelocity < -spinLateralMax ? -spinLateralMax
                            : lateralVelocity > spinLateralMax ? spinLateralMax : lateralVelocity;
                    spinDrift = spinDrift < -40 ? -40 : spinDrift > 40 ? 40 : spinDrift;
                    break;
                }
            case 4:
                // A wrecked opponent waits until the player is more than 3 segments ahead and then
                // respawns: one segment on in most modes, or in modes 1 and 3 15 segments ahead of
                // the player with a 76 in 101 chance (randomRange 0 to 100 at most 75) and
                // otherwise 5 behind.
                if (!Engine.raceOver) {
                    if (controller != 0) {
                        if (!hunter && segmentsAhead(Engine.player) > 3) {
                            if (Engine.mode != 1 && Engine.mode != 3) {
                                respawnAt(segment + 1, road);
                            } else {
                                if (MathUtil.randomRange(0, 100) <= 75) {
                                    respawnAt(Engine.player.segment + 15, road);
                                } else {
                                    respawnAt(Engine.player.segment - 5, road);
                                }
                            }
                        }
                        Engine.updateStandings();
                    }
                    return;
                }
                // Only after the race is over does a wrecked car coast, losing an eighth of its
                // speed per frame.
                speed -= speed >> 3;
                break;
            default:
                break;
        }
        movement: {
            if (controller == 0) {
                // A falling player car slides toward the chosen lane centre and a quarter of a
                // segment in, instead of driving.
                if (state == 5) {
                    laneX = MathUtil.lerp(fallTargetX, laneX, 75);
                    segmentPos = MathUtil.lerp(fallTargetPos, segmentPos, 75);
                } else if (speed > 102) {
                    prevLaneX = laneX;
                    prevSegmentPos = segmentPos;
                    int startPos = segmentPos;
                    prevSegment = segment;
                    switch (state) {
                        case 1:
                        case 3:
                        case 4:
                            {
                                // Holding a turn that has swung the heading at least
                                // slideAngles[gear] past where the press began costs speed,
                                // interpolated from slideLossLow to slideLossHigh up to twice
                                // steerMax; boosting cars are exempt.
                                if (turnStartHeading != 5000 && Math.abs(heading - turnStartHeading) >= slideAngles[gear]
                                        && state != 3) {
                                    int loss = MathUtil.mapRange(slideLossLow[gear], slideLossHigh[gear], slideAngles[gear],
                                            Math.abs(heading - turnStartHeading), steerMax << 1) * dt / 1000;
                                    speed += loss;
                                }
                                if (speedImpulse < 0 && Math.abs(speed + speedImpulse) < 1422) {
                                    speed = speed < 1422 ? speed : 1422;
                                } else {
                                    speed += speedImpulse;
                                }
                                if (Math.abs(speedImpulse) > 50) {
                                    speedImpulse -= (speedImpulse < 0 ? -1 : 1) * (30 > Math.abs(speedImpulse) >> 5 ? 30 : Math.abs(speedImpulse) >> 5);
                                } else {
                                    speedImpulse = 0;
                                }
                                if (state == 1) {
                                    speed = speed < 0 ? 0 : speed > maxSpeed + speedImpulse ? maxSpeed + speedImpulse : speed;
                                }
                                if (state == 3) {
                                    speed = speed < 0 ? 0
                                            : speed > boostMaxSpeed + speedImpulse ? boostMaxSpeed + speedImpulse : speed;
                                }
                                // In aim mode the heading is pulled toward the curve's own angle
                                // (curve * 360 >> 12, negated) so the car follows the road by
                                // itself.
                                if (Engine.mode == 3) {
                                    int target = -Engine.curves[road][segment] * 360 >> 12;
                                    int oldHeading = heading;
                                    heading = MathUtil.lerp(target, heading, 40);
                                    heading = heading < steerMin ? steerMin : heading > steerMax ? steerMax : heading;
                                    Engine.camera.panX -= heading - oldHeading;
                                }
                                // Turn assist: the steering heading gains an extra rate that ramps
                                // from turnAssistMin to turnAssistMax over turnAssistTime and is
                                // scaled by curve strength up to 136; steering into the curve
                                // advances the ramp at a quarter of the speed.
                                if (turnTime != -1 && this == Engine.player) {
                                    int curve;
                                    if ((curve = Engine.curves[road][segment]) != 0
                                            && steerInput == (curve < 0 ? -1 : curve > 0 ? 1 : 0)) {
                                        turnTime += dt / 4;
                                    } else {
                                        turnTime += dt;
                                    }
                                    if (turnTime > turnAssistTime) {
                                        turnTime = turnAssistTime;
                                    }
                                    int assist = MathUtil.mapRange(0,
                                            MathUtil.mapRange(turnAssistMin, turnAssistMax, 0, turnTime, turnAssistTime)
                                                    * dt / 1000,
                                            0, Math.abs(curve), 136);
                                    if (controller == 0) {
                                        int oldHeading = heading;
                                        heading += assist * steerInput;
                                        heading = heading < steerMin ? steerMin : heading > steerMax ? steerMax : heading;
                                        Engine.camera.panX -= heading - oldHeading;
                                    }
                                }
                                // Heading 0 gives angle 1024, so sin gives the forward share and
                                // cos the sideways share; the >>12 removes the 4096 scale of the
                                // trig values.
                                int angle = 1024 - Math.abs(heading);
                                int lateralStep;
                                // The sideways step is raised by upgrades[1] percent; a step of 40
                                // with a 25 upgrade moves 50.
                                int move = (lateralStep = (int) ((heading < 0 ? -1 : heading > 0 ? 1 : 0)
                                        * ((long) MathUtil.cos(angle) * speed * dt / 1000L) >> 12))
                                        + lateralStep * Engine.upgrades[1] / 100;
                                if (controller == 0) {
                                    // In aim mode the player car steers itself like an opponent:
                                    // it plans around obstacles, changes lane when nothing is
                                    // planned and eases toward targetLane.
                                    if (Engine.mode == 3) {
                                        planAvoidance();
                                        if (avoidSegment == -1) {
                                            updateLaneChange(dt);
                                        }
                                        steerToLane(targetLane);
                                    } else {
                                        // On the ground sideImpulse is added to the steering step;
                                        // in the air only an eighth of the steering step applies.
                                        if (jumpPhase == 0) {
                                            laneX += move + sideImpulse;
                                        } else {
                                            laneX += move >> 3;
                                        }
                                        if (sideImpulse != 0) {
                                            sideImpulse -= 2 * (sideImpulse < 0 ? -1 : sideImpulse > 0 ? 1 : 0);
                                        }
                                    }
                                }
                                segmentPos += (int) ((long) MathUtil.sin(angle) * speed * dt / 1000L >> 12);
                                jitter = 0;
                                // In aim mode lateralKick is steered toward the road's angle; on
                                // straights it also tracks the car's lane movement, using plus or
                                // minus 227 when laneX moved by 10 or more this frame.
                                if (Engine.mode == 3) {
                                    int target = -Engine.curves[road][segment] * 360 >> 12;
                                    lateralKick = MathUtil.lerp(lateralKick, (target - heading << 12) / 360, 25);
                                    if (Engine.curves[road][segment] == 0) {
                                        if (Math.abs(prevLaneX - laneX) < 10) {
                                            lateralKick = MathUtil.lerp(lateralKick, -lateralVelocity, 25);
                                            break;
                                        }
                                        if (prevLaneX < laneX) {
                                            lateralKick = MathUtil.lerp(lateralKick, 227, 25);
                                            break;
                                        }
                                        if (prevLaneX > laneX) {
                                            lateralKick = MathUtil.lerp(lateralKick, -227, 25);
                                        }
                                    }
                                }
                                break;
                            }
                        case 2:
                            {
                                int angle = 1024 - Math.abs(heading);
                                if (!spinRecovering && spinShake <= 0) {
                                    laneX += spinDrift;
                                }
                                segmentPos += (int) ((long) MathUtil.sin(angle) * speed * dt / 1000L >> 12);
                                if (laneX >= laneMinX && laneX <= laneMaxX) {
                                    break;
                                }
                                spinDrift = 0;
                                break;
                            }
                        default:
                            break;
                    }
                    Engine.updateWorldPosition(this);
                    // Leaving the lane range may mean crossing onto another road: roadAt packs the
                    // road in the low 4 bits and the segment above them, and the switch happens
                    // only when the car went past the edge on the outside of that road's curve.
                    if (laneX < laneMinX || laneX > laneMaxX) {
                        if (controller == 0) {
                            sideImpulse -= sideImpulse;
                        }
                        int found;
                        if ((found = Engine.roadAt(worldX, worldY, road)) != -1) {
                            int newRoad = found & 0xf;
                            int newSegment;
                            if ((newSegment = found >> 4) > 0
                                    && (Engine.curves[newRoad][newSegment] < 0 && laneX > laneMaxX
                                            || Engine.curves[newRoad][newSegment] > 0 && laneX < laneMinX)) {
                                switchRoad(newRoad, newSegment);
                            }
                            sideImpulse = 0;
                        }
                    }
                    // Scraping the road edge
                    if (controller == 0 && (laneX < laneMinX || laneX > laneMaxX)) {
                        int pushDirection = -(heading < 0 ? -1 : heading > 0 ? 1 : 0);
                        headingKick = -heading;
                        lateralKick = -lateralVelocity - (heading < 0 ? -1 : heading > 0 ? 1 : 0) * lateralMax;
                        speed = speed * 99 / 100;
                        if (laneX < laneMinX) {
                            emitSparks(0);
                        } else {
                            emitSparks(1);
                        }
                    }
                    laneX = laneX < laneMinX ? laneMinX : laneX > laneMaxX ? laneMaxX : laneX;
                    int curveCarry = 0;
                    // Crossing a segment boundary keeps the curve effect for the part of the old
                    // segment covered this frame in curveCarry, so the curve pull below is not
                    // lost at the boundary.
                    if (segmentPos >= 1024) {
                        curveCarry = Engine.curves[road][segment] * (1024 - startPos) >> 10;
                        startPos = 0;
                        segmentPos -= 1024;
                        segment++;
                        // Past the end of the main road the car starts a new lap at segment 0;
                        // past the end of a branch it rejoins the main road at the junction's
                        // rejoin segment.
                        if (segment >= Engine.roadLengths[road]) {
                            if (road == 0) {
                                segment = 0;
                                lap++;
                                if (controller == 0) {
                                    Engine.onLap();
                                    Engine.updateStandings();
                                    Engine.saveLapTime();
                                    int lapsLeft;
                                    // Shows a laps-left message; lapsLeft + 137 selects the
                                    // message, so 0 laps left shows message 137.
                                    if ((lapsLeft = Engine.setting(5) - lap - 1) >= 0 && Engine.gameState != 33) {
                                        HudPanel.showMessage(lapsLeft + 137, 300, 1500);
                                    }
                                    // On each player lap, opponents wrecked beyond segment 10 are
                                    // brought back one segment ahead of where they stopped.
                                    if (Engine.cars != null) {
                                        for (int i = 0; i < Engine.cars.length; i++) {
                                            if (Engine.cars[i].state == 4 && Engine.cars[i].segment > 10) {
                                                Engine.cars[i].respawnAt(Engine.cars[i].segment + 1, Engine.cars[i].road);
                                            }
                                        }
                                    }
                                }
                            } else {
                                switchRoad(0, Engine.junctions[road][1]);
                            }
                        }
                    }
                    // Outside a spin and unless the car has engine flag 5, the curve pulls the
                    // heading by the curve value times the distance covered in the segment over
                    // 1024; curve 512 over 256 units gives a pull of 128 before the division by
                    // 16.
                    if (state != 2 && !Engine.hasFlag(this, 5)) {
                        int pull = curveCarry + (Engine.curves[road][segment] * (segmentPos - startPos) >> 10);
                        curvePull = pull;
                        heading += MathUtil.lerp(curvePull, pull, 25) / 16;
                        heading = heading < steerMin ? steerMin : heading > steerMax ? steerMax : heading;
                    }
                }
            } else {
                if (active) {
                    // A leaving opponent is switched off once it is off screen.
                    if (leaving && !visible) {
                        active = false;
                        visible = false;
                    } else {
                        // A wrecked opponent keeps moving along the road until the wreck animation
                        // reaches frame 18, then stops updating.
                        if (state == 4) {
                            if (Engine.wreckFrame >= 18) {
                                break movement;
                            }
                            advanceAi(dt);
                        }
                        // The player's lane is refreshed here so lane decisions below use the
                        // current value.
                        Engine.player.lane = Engine.laneAt(Engine.player.laneX);
                        if (hunter && weaponMode != 2) {
                            switch (primary.type) {
                                case 1:
                                case 2:
                                    holdDistance = -2;
                                    break;
                                case 3:
                                    holdDistance = -3;
                                    break;
                                case 4:
                                    holdDistance = -4;
                                    break;
                                case 5:
                                case 6:
                                    holdDistance = -4;
                                    break;
                                case 7:
                                case 8:
                                    holdDistance = -5;
                                    break;
                                case 9:
                                    holdDistance = -5;
                                    break;
                                case 10:
                                    holdDistance = -1;
                                    break;
                                case 11:
                                    holdDistance = -5;
                                    break;
                                default:
                                    break;
                            }
                        }
                        int oldSpeed = speed;
                        int gap = segmentsAhead(Engine.player);
                        // lastRank skips the boss slot while the boss is hidden; opponents ranked
                        // ahead of the player adjust speed at rate 2, others faster the further
                        // back they are, so rank 3 of 7 uses 5 + 3 = 8.
                        int lastRank = Engine.standings.length - 1 - (Engine.bossHidden() ? 1 : 0);
                        int rate = rank < Engine.player.rank ? 2 : 5 + (lastRank - rank);
                        int target;
                        if (retired) {
                            target = 0;
                        } else if (carKind == 4) {
                            // The boss keeps pace: three quarters of the player's speed when the
                            // player is further behind it than holdDistance, equal speed otherwise
                            // while ahead, four thirds when the player is level or ahead, never
                            // below minSpeed, at a fixed rate of 40.
                            if (gap < 0 && !leaving) {
                                if (gap < holdDistance) {
                                    target = Engine.player.speed * 3 / 4;
                                } else {
                                    target = Engine.player.speed;
                                }
                            } else {
                                target = (Engine.player.speed << 2) / 3;
                            }
                            if (target < minSpeed) {
                                target = minSpeed;
                            }
                            rate = 40;
                        } else if (hunter) {
                            // A hunter slows when the player is further behind than holdDistance,
                            // speeds up to five thirds when nearer, matches speed at exactly that
                            // gap, and also uses five thirds while the player is ahead.
                            if (gap <= 0 && !leaving) {
                                if (gap < holdDistance) {
                                    target = Engine.player.speed * 3 / 4;
                                } else if (gap > holdDistance) {
                                    target = Engine.player.speed * 5 / 3;
                                } else {
                                    target = Engine.player.speed;
                                }
                            } else {
                                target = Engine.player.speed * 5 / 3;
                            }
                        } else if (Engine.mode == 3) {
                            if (Engine.player.rank - rank > 2) {
                                if (visible) {
                                    target = Engine.player.speed * 5 / 3;
                                } else {
                                    target = Engine.player.speed;
                                }
                            } else if (rank - Engine.player.rank > 2) {
                                if (visible) {
                                    target = Engine.player.speed * 3 / 4;
                                } else {
                                    target = Engine.player.speed;
                                }
                            } else if (gap >= 0) {
                                target = Engine.player.speed * 6 / 3;
                            } else if (gap < chaseGap) {
                                target = Engine.player.speed / 2;
                            } else if (gap > chaseGap) {
                                target = (Engine.player.speed << 2) / 3;
                            } else {
                                target = Engine.player.speed;
                            }
                        } else {
                            // Outside the special cases an opponent cruises at its own speed plus
                            // its bonus.
                            target = cruiseSpeed + cruiseBonus;
                        }
                        // An ordinary opponent only 1 or 2 segments ahead of the player is held
                        // between minSpeed and the larger of minSpeed and duelSpeedPct percent of
                        // the player's speed.
                        if (gap < 0 && gap > -3 && carKind != 4) {
                            target = target < minSpeed ? minSpeed
                                    : target > (minSpeed > Engine.player.speed * duelSpeedPct / 100 ? minSpeed
                                            : Engine.player.speed * duelSpeedPct / 100)
                                    ? minSpeed > Engine.player.speed * duelSpeedPct / 100 ? minSpeed
                                            : Engine.player.speed * duelSpeedPct / 100
                                    : target;
                        }
                        speed = MathUtil.lerp(speed, target, rate);
                        // While dueling the speed is replaced by the player's forward speed (sin
                        // of the player's heading angle), clamped to minSpeed and maxSpeed, so the
                        // two stay side by side.
                        if (dueling) {
                            speed = MathUtil.sin(1024 - Math.abs(Engine.player.heading)) * Engine.player.speed >> 12;
                            speed = speed < minSpeed ? minSpeed : speed > maxSpeed ? maxSpeed : speed;
                        }
                        // A car dropping under minSpeed is held there when it was above minSpeed
                        // last frame; otherwise it gets four thirds of its old speed but at least
                        // 102.
                        if (speed < minSpeed && !retired) {
                            if (oldSpeed > minSpeed) {
                                speed = minSpeed;
                            } else if (speed <= oldSpeed) {
                                speed = (oldSpeed << 2) / 3 > 102 ? (oldSpeed << 2) / 3 : 102;
                            }
                        }
                        // Shooting at the player
                        if (weaponMode != 2 && active && visible && canShoot) {
                            if (fireCooldown > 0) {
                                fireCooldown -= dt;
                            } else {
                                int playerGap = segmentsAhead(Engine.player);
                                if (primary.charges <= 0) {
                                    reloadTimer -= dt;
                                    if (reloadTimer <= 0) {
                                        reloadTimer = reloadTime;
                                        primary.charges = ammoRefill;
                                    }
                                } else if (playerGap < 0) {
                                    if (weaponMode == 1 && playerGap > -7 && playerGap < -1) {
                                        aimWeapon();
                                        primary.fire(false);
                                    }
                                    if (weaponMode == 0 && playerGap > -7 && playerGap < -3) {
                                        boolean allowed = true;
                                        if (Engine.isGuided(primary)) {
                                            allowed = Engine.requestShot(this);
                                        }
                                        if (allowed) {
                                            aimWeapon();
                                            primary.fire(false);
                                        }
                                    }
                                }
                            }
                        }
                        // Side-by-side duel with the player
                        if (carKind != 4) {
                            // A duel needs the player within half a segment either way, some duel
                            // skill, no avoidance or bump in progress, and at most one other duel
                            // running; a roll of 0 to 50 out of 100 decides once per encounter.
                            int fineGap = fineDistanceTo(Engine.player);
                            if (Engine.mode != 3 && duelSkill + duelBonus >= 1 && avoidSegment == -1 && bumpCooldown <= 0
                                    && fineGap <= 512 && fineGap >= -512) {
                                if (Engine.duelCount <= 1) {
                                    if (duelRoll == -1) {
                                        duelRoll = MathUtil.randomBelow(100);
                                    }
                                    if (duelRoll <= 50) {
                                        if (!dueling) {
                                            dueling = true;
                                            Engine.duelCount++;
                                        }
                                        duelTimer -= dt;
                                        if (duelTimer < 0) {
                                            // Every 2000 ms the dueling car aims one lane past the
                                            // player's lane, moving from its side toward and
                                            // across the player.
                                            setTargetLane(Engine.player.lane + (Engine.player.lane > lane ? 1 : -1), false);
                                            duelTimer = 2000;
                                        }
                                    }
                                }
                            } else {
                                if (dueling) {
                                    dueling = false;
                                    Engine.duelCount--;
                                }
                                duelRoll = -1;
                                duelTimer = 2000;
                            }
                        }
                        updateLaneChange(dt);
                        // Decide whether to take an upcoming branch road
                        if (road == 0 && rank <= Engine.player.rank && Engine.mode != 3 && carKind != 4) {
                            if (branchRoad == -1) {
                                int lookAhead;
                                if ((lookAhead = segment + 5) >= Engine.roadLengths[road]) {
                                    lookAhead -= Engine.roadLengths[road];
                                }
                                int candidateRoad = 1;
                                while (true) {
                                    if (candidateRoad >= Engine.roadCount) {
                                        break;
                                    }
                                    if (Engine.junctions[candidateRoad][0] == lookAhead) {
                                        branchRoad = candidateRoad;
                                        int branch = branchRoad;
                                        byte hazards = 0;
                                        byte result;
                                        if (branch == 0) {
                                            result = 0;
                                        } else {
                                            short start = Engine.junctions[branch][0];
                                            byte lanes = Engine.laneCount;
                                            int edgeHits = 0;
                                            int middleHits = 0;
                                            // Counts code 4 in the edge lanes and in the middle
                                            // lanes over as many segments as there are lanes from
                                            // the branch start: more than 8 middle hits sets bit
                                            // 1, more than 4 edge hits sets bit 2.
                                            for (int seg = start; seg < start + lanes; seg++) {
                                                Engine.scanLanes(this, seg - segment);
                                                if (Engine.laneScan[0] == 4 || Engine.laneScan[Engine.laneCount - 1] == 4) {
                                                    edgeHits++;
                                                }
                                                for (int ln = 1; ln < Engine.laneCount - 1; ln++) {
                                                    if (Engine.laneScan[ln] == 4) {
                                                        middleHits++;
                                                    }
                                                }
                                            }
                                            if (middleHits > 8) {
                                                hazards = 1;
                                            }
                                            if (edgeHits > 4) {
                                                hazards |= 2;
                                            }
                                            result = hazards;
                                        }
                                        boolean middleBlocked = (result & 1) != 0;
                                        boolean edgeBlocked = (result & 2) != 0;
                                        // The branch is skipped when the car is shaking in an
                                        // outer lane on the side the branch curves toward, when
                                        // edge lanes are marked, or when a roll above 50 comes up
                                        // with the middle lanes unmarked; otherwise takeBranch is
                                        // set.
                                        if (shakeTimer > 0 && (lane < 2 && Engine.curves[branchRoad][0] < 0
                                                || lane > Engine.laneCount - 3 && Engine.curves[branchRoad][0] > 0)
                                                || MathUtil.randomRange(0, 100) > 50 && !middleBlocked || edgeBlocked) {
                                            break;
                                        }
                                        takeBranch = true;
                                        break;
                                    }
                                    candidateRoad++;
                                }
                            } else if (segment > Engine.junctions[branchRoad][0]) {
                                branchRoad = -1;
                                takeBranch = false;
                            }
                        }
                        // On a visible segment the switch converts the world position through
                        // switchRoad; off screen the car is simply put at segment 0 of the branch.
                        if (takeBranch && segment == Engine.junctions[branchRoad][0]) {
                            if (Engine.isSegmentVisible(road, segment)) {
                                switchRoad(branchRoad, 0);
                            } else {
                                segment = 0;
                                road = branchRoad;
                            }
                            branchRoad = -1;
                            takeBranch = false;
                            avoidSegment = -1;
                        }
                        advanceAi(dt);
                        planAvoidance();
                        // Lean the sprite toward lane changes and curves
                        if (jumpPhase == 0 && segment < Engine.roadLengths[road] && Engine.isSegmentVisible(road, segment)) {
                            int playerGap = segmentsAhead(Engine.player);
                            int lean = 0;
                            if (targetLane < lane) {
                                lean = -3;
                            } else if (targetLane > lane) {
                                lean = 3;
                            }
                            if (Engine.curves[road][segment] > 0) {
                                lean -= 5;
                            } else if (Engine.curves[road][segment] < 0) {
                                lean += 5;
                            }
                            Engine.updateWorldPosition(this);
                            int drift;
                            if (Engine.curves[road][segment] != 0) {
                                drift = worldX >> 10;
                            } else {
                                drift = worldX >> 8;
                            }
                            int desired = lean - drift;
                            if (leanOffset != desired) {
                                leanOffset += desired - leanOffset < 0 ? -1 : desired - leanOffset > 0 ? 1 : 0;
                            }
                            if (playerGap > -2) {
                                leanOffset = leanOffset < -frameRange ? -frameRange : leanOffset > frameRange ? frameRange : leanOffset;
                            } else {
                                leanOffset = leanOffset < -(frameRange + 2) ? -(frameRange + 2)
                                        : leanOffset > frameRange + 2 ? frameRange + 2 : leanOffset;
                            }
                            setFrame(leanOffset);
                        }
                    }
                }
            }
        }
        // Contact shake runs for shakeTimer milliseconds; only the player's sprite wobbles from
        // it.
        if (shakeTimer > 0) {
            if (controller == 0) {
                jitter = MathUtil.randomRange(-1, 1);
            }
            shakeTimer -= dt;
        }
        lastDelta = dt;
        int oldGear = gear;
        gear = 0;
        // Gear is the highest band whose threshold speed has been reached: with gearSpeeds 500,
        // 1000, 1500 and speed 1200 the loop stops at index 1 and gear becomes 2.
        for (int i = gearCount - 2; i >= 0; i--) {
            if (speed >= gearSpeeds[i]) {
                gear = i + 1;
                break;
            }
        }
        // Shifting up on the player car bumps the sprite 3 pixels for one frame.
        if (controller == 0 && oldGear < gear) {
            jitter = 3;
        }
        // Eases speed toward settleSpeed at |settleRate| per second and snaps to it once the step
        // would overshoot, then clears the target.
        if (settleSpeed != -1 && speed != settleSpeed) {
            int direction;
            int step = (direction = settleSpeed - speed < 0 ? -1 : settleSpeed - speed > 0 ? 1 : 0) * Math.abs(settleRate) * dt
                    / 1000;
            speed += step;
            if ((settleSpeed - speed < 0 ? -1 : settleSpeed - speed > 0 ? 1 : 0) != direction) {
                speed = settleSpeed;
                settleSpeed = -1;
            }
        }
        // Boost drain: with 81920 left, a 2000 ms duration and a 50 ms frame, 2048 is used; after
        // the duration the remainder is taken and the boost ends.
        if (state == 3) {
            boostElapsed += dt;
            if (boostElapsed < boostDuration) {
                int used = boostRemaining * dt / boostDuration;
                consumeNitro(used);
                boostRemaining -= used;
                jitter = MathUtil.randomBelow(4);
                Engine.camera.shake = 3;
            } else {
                consumeNitro(boostRemaining);
                boostRemaining = 0;
                endBoost();
            }
        }
        // On the ground any leftover jump height eases back to 0.
        if (jumpPhase == 0) {
            jumpHeight = MathUtil.lerp(jumpHeight, 0, 40);
        } else {
            jumpTime += dt;
            switch (jumpPhase) {
                // Rising lasts 500 ms with the height growing linearly to jumpPeak, so a peak of
                // 512 gives 256 at 250 ms; above display speed 20 each airborne frame also costs a
                // 64th of speed.
                case 1:
                    if (jumpTime < 500) {
                        setFrame(11);
                        jumpHeight = jumpTime * jumpPeak / 500;
                        bounce = jumpHeight >> 1;
                        if (getDisplaySpeed() > 20) {
                            speed = speed * 63 >> 6;
                        }
                        break;
                    }
                    jumpTime = 0;
                    jumpPhase = 2;
                    break;
                case 2:
                    // Falling takes 750 ms down to 0, then landing shows the resting frame.
                    if (jumpTime < 750) {
                        setFrame(12);
                        jumpHeight = jumpPeak - jumpTime * jumpPeak / 750;
                        bounce = jumpHeight >> 1;
                        if (getDisplaySpeed() > 20) {
                            speed = speed * 63 >> 6;
                        }
                        break;
                    }
                    jumpTime = 0;
                    jumpHeight = 0;
                    jumpPhase = 3;
                    setFrame(0);
                    break;
                case 3:
                    // For 500 ms after landing the player's camera bounces by a random amount that
                    // shrinks over time, with sparks from both sides and vibration.
                    if (jumpTime < 500) {
                        if (controller == 0) {
                            bounce = MathUtil.randomBelow(500 - jumpTime) >> 3;
                            emitSparks(0);
                            emitSparks(1);
                            Engine.vibrate(400);
                        }
                        break;
                    }
                    bounce = 0;
                    jumpTime = 0;
                    jumpPhase = 0;
                    break;
                default:
                    break;
            }
            if (controller == 0) {
                Engine.camera.bob = bounce;
            }
        }
        // A heading kick is applied a quarter at a time per frame and the last part under 11 in
        // one go; lateralKick below works the same way in thirds. Both affect only the player.
        if (headingKick != 0 && this == Engine.player) {
            int step = headingKick / 4;
            headingKick -= step;
            heading += step;
            if (Math.abs(headingKick) < 11) {
                heading += headingKick;
                headingKick = 0;
            }
            heading = heading < steerMin ? steerMin : heading > steerMax ? steerMax : heading;
        }
        if (lateralKick != 0 && this == Engine.player) {
            int step = lateralKick / 3;
            lateralKick -= step;
            lateralVelocity += step;
            if (Math.abs(lateralKick) < 11) {
                lateralVelocity += lateralKick;
                lateralKick = 0;
            }
            lateralVelocity = lateralVelocity < lateralMin ? lateralMin : lateralVelocity > lateralMax ? lateralMax : lateralVelocity;
        }
    }

    /**
     * Gears count from 0 internally; the display number starts at 1.
     */
    public final int getGearNumber() {
        return gear + 1;
    }

    /**
     * Unit 1 converts with speed * 36 >> 10, so 2048 shows 72; unit 2 further divides by the
     * metres-per-mile ratio, so 2048 shows 44; any other unit returns the raw value.
     */
    public final int getDisplaySpeed() {
        switch (Engine.speedUnit) {
            case 1:
                return speed * 36 >> 10;
            case 2:
                return (int) (speed * 36L * 1000000L / 1609344L) >> 10;
            default:
                return speed;
        }
    }

    /**
     * Always uses the unit-1 conversion regardless of the chosen unit.
     */
    public final int getMaxDisplaySpeed() {
        return maxSpeed * 36 >> 10;
    }

    /**
     * Moves the car to the start of a segment at the given lane position and updates the lane
     * index to match.
     */
    public final void setPosition(int laneX, int offset, int segment) {
        this.laneX = laneX;
        segmentPos = 0;
        this.segment = segment;
        lane = Engine.laneAt(this.laneX);
    }

    /**
     * Puts the car at the start of the track and stopped, ends any boost, turns off the flames and
     * clears the smoke effect.
     */
    public final void reset() {
        falling = false;
        Engine.hudColor = -16711936;
        Engine.hudFlash = 0;
        Engine.engineSound = 0;
        setPosition(0, 0, 0);
        lap = 0;
        // The brake bit is set so the car does not start the first frames with throttle held.
        inputFlags = 4;
        prevInputFlags = 4;
        speed = 0;
        frame = baseFrame;
        jumpPhase = 0;
        lastJumpSegment = -1;
        lastJumpLap = -1;
        currentWeapon = primary;
        endBoost();
        flameState = -1;
        smokeEffect.setType((byte) 0);
    }

    /**
     * Ignored when this ramp already fired this lap, below display speed 20, or while a jump is
     * running; a landing jump also ends the player's spin.
     */
    public final void jump(int strength) {
        if (segment == lastJumpSegment && lap == lastJumpLap) {
            return;
        }
        if (getDisplaySpeed() < 20) {
            return;
        }
        if (jumpPhase != 0) {
            return;
        }
        // Jump height grows with speed: strength 8 at speed 2048 gives 256, and the result is kept
        // within 250 to 1000.
        jumpPeak = strength * speed >> 6;
        jumpPeak = jumpPeak < 250 ? 250 : jumpPeak > 1000 ? 1000 : jumpPeak;
        jumpTime = 0;
        jumpPhase = 1;
        lastJumpLap = lap;
        lastJumpSegment = segment;
        if (controller == 0) {
            endSpin();
        }
    }

    /**
     * Kind 0 adds 20480, kinds 1 and 2 add 122880 and kind 3 adds 4096; kind 4 adds 256 only while
     * nitroShown equals nitro, and the total never exceeds 409600.
     */
    public final void addNitro(byte kind) {
        switch (kind) {
            case 0:
                nitro += 20480;
                break;
            case 1:
                nitro += 122880;
                break;
            case 2:
                nitro += 122880;
                break;
            case 3:
                nitro += 4096;
                break;
            case 4:
                if (nitroShown == nitro) {
                    nitroShown = nitro += 256;
                }
                break;
            default:
                break;
        }
        if (nitro >= 409600) {
            nitro = 409600;
        }
    }

    /**
     * Sparks come only while on the ground or landing: three per call, or one while landing, from
     * anchor 8 for side 0 or anchor 9 for side 1, with a different spark kind per side.
     */
    private void emitSparks(int side) {
        if (jumpPhase != 0 && jumpPhase != 3) {
            return;
        }
        int count = 3;
        if (jumpPhase == 3) {
            count = 1;
        }
        Engine.loadAnchor(this, side + 8);
        int x = scaleOffset(alignOffset[0], screenX);
        int y = scaleOffset(alignOffset[1], screenY) + jitter;
        if (side == 0) {
            for (int i = 0; i < count; i++) {
                Engine.sparks.spawn(x, y, (byte) 3);
            }
            return;
        }
        for (int i = 0; i < count; i++) {
            Engine.sparks.spawn(x, y, (byte) 1);
        }
    }

    /**
     * Moves the car onto another road while keeping its world position; the player doing so sends
     * the boss car away.
     */
    private void switchRoad(int newRoad, int newSegment) {
        if (controller == 0 && Engine.bossCar != null) {
            Engine.bossCar.leaving = true;
        }
        // The world position is refreshed before road and segment change, because worldX and
        // worldY from the old road are the reference for the conversion below.
        Engine.updateWorldPosition(this);
        road = newRoad;
        segment = newSegment;
        int slot;
        if ((slot = Engine.slotOfRoad(newRoad)) == -1) {
            laneX = 0;
            segmentPos = 0;
            return;
        }
        int index;
        // Only the first 10 entries of a loaded slot are converted: segmentPos is the world y past
        // the entry start and laneX the world x less the road centre interpolated at that
        // position.
        if ((index = newSegment - Engine.slotStarts[slot][0]) >= 0 && index < 10) {
            segmentPos = worldY - Engine.segmentZ[slot][index << 2];
            int offset = segmentPos * (Engine.segmentX[slot][index + 1 << 2] - Engine.segmentX[slot][index << 2]) / 1024;
            laneX = worldX - (Engine.segmentX[slot][index << 2] + offset);
            if (controller == 0) {
                // Near the start of an entry (within 512 plus the camera's near plane) the player
                // takes the previous entry's tag.
                if (segmentPos - (512 + Engine.camera.nearZ) < 0 && index != 0) {
                    segmentTag = Engine.segmentTags[slot][index - 1];
                } else {
                    segmentTag = Engine.segmentTags[slot][index];
                }
            }
            Engine.updateWorldPosition(this);
            return;
        }
        laneX = 0;
        segmentPos = 0;
    }

    /**
     * Entering a visible flame state restarts the flame animation from its starting frame in
     * stateTimers.
     */
    private void setFlameState(int newState) {
        this.flameState = newState;
        if (this.flameState != -1) {
            HudPanel.flameFrame = stateTimers[newState];
        }
    }

    // Places the car on the given road, moving forward to the first free lane spot
    private void placeOnRoad(int targetRoad, int targetSegment) {
        // Segments past either end are first mapped back onto the main road: past a branch's end
        // continues from its rejoin segment, and before its start goes back from its leave
        // segment.
        lane = Engine.laneAt(laneX);
        if (targetSegment >= Engine.roadLengths[targetRoad]) {
            if (targetRoad == 0) {
                targetSegment -= Engine.roadLengths[targetRoad];
            } else {
                targetSegment = Engine.junctions[targetRoad][1] + (targetSegment - Engine.roadLengths[targetRoad]);
                targetRoad = 0;
            }
        } else if (targetSegment < 0) {
            if (targetRoad == 0) {
                targetSegment += Engine.roadLengths[targetRoad];
            } else {
                targetSegment = Engine.junctions[targetRoad][0] + targetSegment;
                targetRoad = 0;
                if (targetSegment < 0) {
                    targetSegment += Engine.roadLengths[0];
                }
            }
        }
        road = targetRoad;
        segment = targetSegment;
        int ahead = 0;
        // Searches up to 15 segments ahead for one where the car's lane reads -1 in the lane scan;
        // running off the end of a road restarts the search on the continuing road. If none is
        // found the car stays at the adjusted target segment.
        while (ahead < 15) {
            Engine.scanLanes(this, ahead);
            if (Engine.laneScan[lane] == -1) {
                segment = targetSegment + ahead;
                return;
            }
            ahead++;
            if (targetSegment + ahead >= Engine.roadLengths[targetRoad]) {
                if (targetRoad == 0) {
                    targetSegment += ahead - Engine.roadLengths[targetRoad];
                } else {
                    targetSegment = Engine.junctions[targetRoad][1];
                    targetRoad = 0;
                }
                road = targetRoad;
                segment = targetSegment;
                ahead = 0;
            }
        }
    }

    /**
     * An opponent told to fall is destroyed at once; the player instead enters the falling state
     * and slides toward the given lane's centre.
     */
    public final void startFall(int targetLaneIndex) {
        if (controller != 0) {
            damage(-999, (byte) 3, false);
            return;
        }
        state = 5;
        fallTargetX = Engine.laneCenter(targetLaneIndex);
        fallTargetPos = 256;
    }

    /**
     * Only a car other than an opponent, at or above spinOutSpeed, not already spinning and on a
     * curve of strength 272 or more can spin.
     */
    public final boolean canSpinOut() {
        if (controller == 1) {
            return false;
        }
        if (speed < spinOutSpeed) {
            return false;
        }
        if (state == 2) {
            return false;
        }
        if (Math.abs(Engine.curves[road][segment]) >= 272) {
            return true;
        }
        return false;
    }

    public final void spinOut(int direction) {
        // In aim mode spins are ignored except in game state 33.
        if (Engine.mode == 3 && Engine.gameState != 33) {
            return;
        }
        state = 2;
        this.spinDirection = direction;
        spinRecovering = false;
        Engine.camera.kick(64, 4, 8, 60);
        if (flameState != -1) {
            setFlameState(2);
        }
        spinDrift = 0;
    }

    /**
     * Does not end the spin at once: it marks recovery, and update returns the car to driving once
     * the heading is back within steerMax.
     */
    private void endSpin() {
        if (state != 2) {
            return;
        }
        spinRecovering = true;
        Engine.camera.spin = 0;
    }

    /**
     * Places an opponent offset+1 segments from the player, wrapping around the road, snaps it
     * into lane offset (clamped to the lane range) and leans it toward the player's lane.
     */
    final void spawnNearPlayer(int offset) {
        segment = Engine.player.segment + 1 + offset;
        if (segment >= Engine.roadLengths[road]) {
            segment -= Engine.roadLengths[road];
        } else if (segment < 0) {
            segment += Engine.roadLengths[road];
        }
        setTargetLane(offset, true);
        setPosition(Engine.laneCenter(lane), 0, segment);
        if (lane < Engine.player.lane) {
            setFrame(4);
            return;
        }
        if (lane > Engine.player.lane) {
            setFrame(-4);
        }
    }

    /**
     * Opponent movement: eases toward the target lane and moves forward at speed * dt / 1000 with
     * no heading involved; while dueling on the player's road, one eighth of the gap to the
     * player, limited to half a segment, is added.
     */
    private void advanceAi(int dt) {
        prevLaneX = laneX;
        prevSegmentPos = segmentPos;
        prevSteerInput = steerInput;
        steerToLane(targetLane);
        prevSegment = segment;
        segmentPos += speed * dt / 1000;
        if (dueling && road == Engine.player.road) {
            int gap;
            int push = (gap = fineDistanceTo(Engine.player)) < -512 ? -512 : gap > 512 ? 512 : gap;
            segmentPos += push >> 3;
        }
        if (segmentPos >= 1024) {
            segmentPos -= 1024;
            segment++;
            if (segment >= Engine.roadLengths[road]) {
                if (road == 0) {
                    segment = 0;
                    lap++;
                } else {
                    Engine.updateWorldPosition(this);
                    switchRoad(0, Engine.junctions[road][1]);
                }
            }
        }
        // A car that has completed the configured laps retires once it is off screen.
        if (lap >= Engine.setting(5) && !visible) {
            retired = true;
        }
        // Opponents rejoin the main road one segment before a branch's end.
        if (road != 0 && segment == Engine.roadLengths[road] - 1) {
            Engine.updateWorldPosition(this);
            switchRoad(0, Engine.junctions[road][1]);
        }
    }

    /**
     * Sweeps the crosshair toward aimTargetX by 24 (types 1 and 2) or 40 (types 3, 5, 6); the
     * frame it crosses the target starts a new sweep through beginAttack. Every covered type holds
     * fireCooldown at no less than fireDelay.
     */
    private void aimWeapon() {
        if (weaponMode == 2) {
            return;
        }
        switch (primary.type) {
            case 1:
            case 2:
                if (primary.cooldown <= 0) {
                    int oldAim = primary.aimX;
                    primary.aimX += primary.aimX < aimTargetX ? 24 : -24;
                    if ((primary.aimX - aimTargetX < 0 ? -1 : primary.aimX - aimTargetX > 0 ? 1 : 0)
                            != (oldAim - aimTargetX < 0 ? -1 : oldAim - aimTargetX > 0 ? 1 : 0)) {
                        beginAttack();
                    }
                    fireCooldown = fireCooldown > fireDelay ? fireCooldown : fireDelay;
                }
                break;
            case 3:
                if (primary.cooldown <= 0) {
                    int oldAim = primary.aimX;
                    primary.aimX += primary.aimX < aimTargetX ? 40 : -40;
                    if ((primary.aimX - aimTargetX < 0 ? -1 : primary.aimX - aimTargetX > 0 ? 1 : 0)
                            != (oldAim - aimTargetX < 0 ? -1 : oldAim - aimTargetX > 0 ? 1 : 0)) {
                        beginAttack();
                    }
                    fireCooldown = fireCooldown > fireDelay ? fireCooldown : fireDelay;
                }
                break;
            case 4:
                // Type 4 follows the player's sideways movement: a laneX change of 2048 moves the
                // aim 120 pixels the opposite way.
                primary.aimX -= 120 * (Engine.player.laneX - Engine.player.prevLaneX) / 2048;
                fireCooldown = fireCooldown > fireDelay ? fireCooldown : fireDelay;
                break;
            case 5:
            case 6:
                if (primary.cooldown <= 0) {
                    int oldAim = primary.aimX;
                    primary.aimX += primary.aimX < aimTargetX ? 40 : -40;
                    if ((primary.aimX - aimTargetX < 0 ? -1 : primary.aimX - aimTargetX > 0 ? 1 : 0)
                            != (oldAim - aimTargetX < 0 ? -1 : oldAim - aimTargetX > 0 ? 1 : 0)) {
                        beginAttack();
                    }
                    fireCooldown = fireCooldown > fireDelay ? fireCooldown : fireDelay;
                }
                break;
            case 7:
            case 8:
                fireCooldown = fireCooldown > fireDelay ? fireCooldown : fireDelay;
                break;
            default:
                break;
        }
        // Keeps the aim within -120 to 360 screen pixels.
        primary.aimX = primary.aimX < -120 ? -120 : primary.aimX > 360 ? 360 : primary.aimX;
    }

    /**
     * Empties the weapon and zeroes the reload timer, so the next update reloads at once, then
     * sets up the shot pattern and delay for the weapon type.
     */
    final void beginAttack() {
        if (weaponMode == 2) {
            return;
        }
        primary.charges = 0;
        reloadTimer = 0;
        switch (primary.type) {
            case 1:
            case 2:
                primary.aimY = Engine.player.screenY;
                // A sweep starts 120 pixels beyond the car on the side away from the player and
                // ends 180 back: a car at x 150 with the player at 100 starts at 270 and aims for
                // 90.
                primary.aimX = screenX > Engine.player.screenX ? screenX + 120 : screenX - 120;
                aimTargetX = screenX > Engine.player.screenX ? primary.aimX - 180 : primary.aimX + 180;
                fireDelay = 0;
                return;
            case 3:
            case 5:
            case 6:
                primary.aimY = Engine.player.screenY;
                primary.aimX = screenX > Engine.player.screenX ? screenX + 120 : screenX - 120;
                aimTargetX = screenX > Engine.player.screenX ? primary.aimX - 180 : primary.aimX + 180;
                fireDelay = 500;
                return;
            case 4:
                primary.aimY = Engine.player.screenY;
                primary.aimX = Engine.player.screenX;
                fireDelay = 1500;
                return;
            case 7:
            case 8:
                primary.aimY = Engine.player.screenY;
                // Types 7 and 8 aim 60 pixels from the car toward the screen centre.
                primary.aimX = screenX < 120 ? screenX + 60 : screenX - 60;
                fireDelay = 3000;
                return;
            case 9:
            case 11:
                fireDelay = 2500;
                break;
            default:
                break;
        }
    }

    // Looks a few segments ahead and picks a lane around obstacles
    private void planAvoidance() {
        // Lane codes read from Engine.laneScan: a plan expires once the car passes its segment,
        // and a new one is made only without one pending, when not recovering from a bump (hunters
        // excepted) and when on screen.
        if (avoidSegment < segment) {
            avoidSegment = -1;
        }
        if (avoidSegment == -1 && (bumpCooldown <= 0 || hunter) && visible) {
            // The player looks 3 segments ahead and opponents 6, and nothing is planned when that
            // would run past the end of the road.
            int range = controller == 0 ? 3 : 6;
            if (segment + range >= Engine.roadLengths[road]) {
                return;
            }
            for (int ahead = 1; ahead < range; ahead++) {
                Engine.scanLanes(this, ahead);
                // The auto-driven player goes to the first lane reading code 0 in the nearest
                // scanned segment.
                if (controller == 0) {
                    for (int ln = 0; ln < Engine.laneScan.length; ln++) {
                        if (Engine.laneScan[ln] == 0) {
                            avoidSegment = segment + ahead;
                            setTargetLane(ln, false);
                            laneChangeRate = 12;
                            return;
                        }
                    }
                }
                boolean blocked = false;
                // The path is blocked if any lane between the current and target lane reads 4, or
                // reads 0 while obstacles are not being ignored; once one lane sets it, it stays
                // set for the rest of the loop.
                for (int ln = Math.min(lane, targetLane); ln <= Math.max(lane, targetLane); ln++) {
                    blocked = !blocked && Engine.laneScan[ln] != 4 && (Engine.laneScan[ln] != 0 || Engine.ignoreObstacles())
                            ? false : true;
                }
                if (blocked) {
                    avoidSegment = segment + ahead;
                    // Searches outward from the current lane, right side first at each distance,
                    // for a lane reading -1 or 3; the player takes the lane one further out if
                    // that one is also free, opponents take the lane found.
                    for (int distance = 0; distance < Engine.laneScan.length; distance++) {
                        for (int side = 0; side < 2; side++) {
                            int candidate;
                            if ((candidate = side == 0 ? lane + distance : lane - distance) >= 0 && candidate < Engine.laneCount
                                    && (Engine.laneScan[candidate] == -1 || Engine.laneScan[candidate] == 3)) {
                                if (controller == 0) {
                                    int beyond;
                                    if ((beyond = candidate + (side == 0 ? 1 : -1)) >= 0 && beyond < Engine.laneCount
                                            && (Engine.laneScan[beyond] == -1 || Engine.laneScan[beyond] == 3)) {
                                        setTargetLane(beyond, false);
                                    }
                                } else {
                                    setTargetLane(candidate, false);
                                }
                                laneChangeRate = 12;
                                return;
                            }
                        }
                    }
                    return;
                }
            }
            return;
        }
    }

    /**
     * The player only changes lanes at random when no lane in the next 5 segments reads 4, 1 or 2.
     */
    private void updateLaneChange(int dt) {
        if (controller == 0) {
            int ahead = 0;
            boolean clear;
            scan: while (true) {
                if (ahead >= 5) {
                    clear = true;
                    break;
                }
                Engine.scanLanes(this, ahead);
                for (int ln = 0; ln < Engine.laneScan.length; ln++) {
                    if (Engine.laneScan[ln] == 4 || Engine.laneScan[ln] == 1 || Engine.laneScan[ln] == 2) {
                        clear = false;
                        break scan;
                    }
                }
                ahead++;
            }
            if (!clear) {
                return;
            }
        }
        // An off-screen opponent behind the player, not holding its lane, snaps into a lane offset
        // from the player's by the rank difference, toward the middle side of the road.
        if (controller != 0 && rank > Engine.player.rank && !visible && !holdLane) {
            setTargetLane(Engine.player.lane + (Engine.player.lane < Engine.laneCount >> 1 ? rank - Engine.player.rank + 1
                    : Engine.player.rank - rank - 1), true);
            return;
        }
        if (!visible) {
            return;
        }
        if (avoidSegment != -1) {
            return;
        }
        // A timed lane change needs a set interval, no duel, no bump recovery, speed of at least
        // 102 and no jump height; the new target is redrawn until it differs from the current one.
        if (laneChangeInterval != -1 && !dueling && bumpCooldown <= 0) {
            if (speed < 102) {
                return;
            }
            if (jumpHeight != 0) {
                return;
            }
            laneChangeTimer -= dt;
            if (laneChangeTimer < 0) {
                laneChangeTimer = laneChangeInterval;
                holdLane = false;
                int current = this.targetLane;
                while (current == this.targetLane) {
                    setTargetLane(MathUtil.randomRange(0, Engine.laneCount - 1), false);
                }
                laneChangeRate = 12;
            }
            return;
        }
    }

    /**
     * Eases laneX toward the lane centre at laneChangeRate; arriving in the target lane restores
     * the default rate of 6 and ends the bump cooldown.
     */
    private void steerToLane(int laneIndex) {
        int targetX = Engine.laneCenter(laneIndex);
        laneX = MathUtil.lerp(laneX, targetX, laneChangeRate);
        lane = Engine.laneAt(laneX);
        if (lane == targetLane) {
            laneChangeRate = 6;
            bumpCooldown = 0;
        }
        // Wrecked cars are not held inside the lane limits.
        if (state != 4) {
            laneX = laneX < laneMinX ? laneMinX : laneX > laneMaxX ? laneMaxX : laneX;
        }
    }

    /**
     * Positive when other is ahead in segments, lap-adjusted; the same road gives a direct
     * difference, two different branches give 9999999, and a branch against the main road measures
     * through the branch's rejoin segment.
     */
    final int segmentsAhead(RaceCar other) {
        if (road == other.road) {
            return other.lap * Engine.roadLengths[0] + other.segment - (lap * Engine.roadLengths[0] + segment);
        }
        if (road != 0 && other.road != 0) {
            return 9999999;
        }
        int gap;
        if (road != 0) {
            short rejoin = Engine.junctions[road][1];
            gap = Engine.roadLengths[road] - segment - (rejoin - other.segment);
        } else {
            short rejoin;
            gap = (rejoin = Engine.junctions[other.road][1]) - segment - (Engine.roadLengths[other.road] - other.segment);
        }
        return (other.lap - lap) * Engine.roadLengths[0] + gap;
    }

    /**
     * Same gap in segment-position units (1024 per segment) including the positions within the
     * segments.
     */
    final int fineDistanceTo(RaceCar other) {
        return (segmentsAhead(other) << 10) + (other.segmentPos - segmentPos);
    }

    /**
     * Brings a wrecked car back at full health in driving state on the first free spot from the
     * target segment, stopped, with a new chase gap.
     */
    final void respawnAt(int targetSegment, int targetRoad) {
        smokeEffect.setType((byte) 0);
        falling = false;
        health = 999;
        active = true;
        state = 1;
        placeOnRoad(targetRoad, targetSegment);
        speed = 0;
        chaseGap = -Engine.pickGap(this, Engine.mode == 3 ? 2 : 0, 4);
    }

    /**
     * Clamps the lane to the road's lanes; with snap the car jumps straight to the lane centre and
     * prevLaneX keeps the old position.
     */
    final void setTargetLane(int newLane, boolean snap) {
        this.targetLane = newLane;
        this.targetLane = this.targetLane < 0 ? 0 : this.targetLane > Engine.laneCount - 1 ? Engine.laneCount - 1 : this.targetLane;
        if (snap) {
            lane = this.targetLane;
            prevLaneX = laneX;
            laneX = Engine.laneCenter(lane);
        }
    }

    private boolean overlaps(RaceCar other) {
        // Left and right half-widths come from the current frame; the right side uses the mirrored
        // frame.
        int leftWidth = widths[frame];
        int rightWidth = getMirroredWidth(frame);
        int otherLeftWidth = other.widths[other.frame];
        int otherRightWidth = other.getMirroredWidth(other.frame);
        int x = this.laneX;
        int otherX = other.laneX;
        if (other.segment == segment && other.road != road) {
            return false;
        }
        if (x == otherX) {
            return true;
        }
        // Besides actual width overlap, cars whose left-right order flipped since the previous
        // frame count as overlapping, so a fast pass cannot slip through.
        if (x > otherX && (prevLaneX < other.prevLaneX || x - leftWidth < otherX + otherRightWidth)) {
            return true;
        }
        if (x < otherX && (prevLaneX > other.prevLaneX || x + rightWidth > otherX - otherLeftWidth)) {
            return true;
        }
        return false;
    }

    /**
     * Handles contact between two visible cars not wrecked or falling, using their signed gap this
     * frame and last frame; each test runs only with overlaps true.
     */
    final void collide(RaceCar other) {
        if (other.segment == segment && other.road != road) {
            return;
        }
        if (state != 4 && state != 5) {
            if (visible && other.visible) {
                int averageSpeed = (speed + other.speed) / 2;
                int length = this.carLength;
                int otherLength = other.carLength;
                int now = relativeDistance(segment, segmentPos, other.segment, other.segmentPos);
                int before = relativeDistance(prevSegment, prevSegmentPos, other.prevSegment, other.prevSegmentPos);
                // A jump of more than two segments between frames is treated as a teleport and
                // ignored, and a change as large as the road length means the gap wrapped, so its
                // sign is flipped.
                if (Math.abs(now - before) > 2048) {
                    return;
                }
                if (Math.abs(now - before) > Engine.roadLengths[road] - 1 << 10) {
                    now = -now;
                }
                // Within other's length both last frame and now: the cars are side by side,
                // handled as a swipe that pushes the one on the left one way and the other the
                // other way.
                if (before >= 0 && before - otherLength < 0 && now - otherLength < 0) {
                    if (overlaps(other)) {
                        sideSwipe(other);
                        if (prevLaneX < other.prevLaneX) {
                            other.applyImpact(1);
                            applyImpact(2);
                            return;
                        }
                        other.applyImpact(2);
                        applyImpact(1);
                        return;
                    }
                } else if (before >= 0 && now - otherLength < 0) {
                    if (overlaps(other)) {
                        advance(otherLength - now);
                        other.speed = (averageSpeed << 3) / 10;
                        speed = averageSpeed * 14 / 10;
                        other.applyImpact(0);
                        applyImpact(3);
                        if (other.controller == 0) {
                            damage(-50, (byte) 1, true);
                            Engine.camera.kick(-64, 4, 8, 0);
                            return;
                        }
                    }
                } else if (before <= 0 && before > -length && now > -length) {
                    if (overlaps(other)) {
                        sideSwipe(other);
                        if (prevLaneX < other.prevLaneX) {
                            other.applyImpact(1);
                            applyImpact(2);
                            return;
                        }
                        other.applyImpact(2);
                        applyImpact(1);
                        return;
                    }
                } else if (before <= 0 && now > -length && overlaps(other)) {
                    advance(-now - length);
                    speed = averageSpeed * 9 / 10;
                    other.speed = averageSpeed * 11 / 10;
                    other.applyImpact(3);
                    applyImpact(0);
                }
                return;
            }
            return;
        }
    }

    /**
     * Width of the given frame from the loaded widths table.
     */
    public final int getWidth(int frameIndex) {
        return widths[frameIndex];
    }

    /**
     * Lean frames mirror around baseFrame: with baseFrame 5, frame 3 uses the width of frame 7;
     * jump frames from 11 on use their own width.
     */
    public final int getMirroredWidth(int frameIndex) {
        if (frameIndex < 11) {
            return widths[2 * baseFrame - frameIndex];
        }
        return widths[frameIndex];
    }

    /**
     * Contact reactions: 0 and 3 start a 500 ms shake and 3 also ends a duel; 1 and 2 damp the
     * lateral velocity, and 1 falls through into 2 so it is damped twice; 5 and 6 cut speed to a
     * quarter and deal 50 damage.
     */
    void applyImpact(int kind) {
        switch (kind) {
            case 0:
                shakeTimer = 500;
                return;
            case 1:
                lateralVelocity = MathUtil.lerp(lateralVelocity, 0, 50);
                shakeTimer = 500;
            case 2:
                lateralVelocity = MathUtil.lerp(lateralVelocity, 0, 50);
                shakeTimer = 500;
                break;
            case 3:
                shakeTimer = 500;
                dueling = false;
                return;
            case 5:
                {
                    speed >>= 2;
                    damage(-50, (byte) 3, true);
                    return;
                }
            case 6:
                {
                    speed >>= 2;
                    damage(-50, (byte) 3, true);
                    return;
                }
            case 7:
                return;
            default:
                break;
        }
    }

    // Signed distance along the loop, wrapping around the track length
    private int relativeDistance(int fromSegment, int fromPos, int toSegment, int toPos) {
        int diff;
        if (Math.abs(diff = fromSegment - toSegment) > Engine.roadLengths[road] >> 1) {
            if (diff > 0) {
                diff -= Engine.roadLengths[road];
            } else {
                diff += Engine.roadLengths[road];
            }
        }
        return (diff << 10) + fromPos - toPos;
    }

    /**
     * Moves the car by up to one segment's worth forward or back and carries the segment and lap;
     * past a branch end it moves onto the main road at the rejoin segment, and before segment 0 it
     * wraps to the road's last segment.
     */
    private void advance(int distance) {
        if (distance > 1024) {
            return;
        }
        segmentPos += distance;
        while (segmentPos >= 1024) {
            segmentPos -= 1024;
            segment++;
        }
        if (segment >= Engine.roadLengths[road]) {
            if (road == 0) {
                segment = 0;
                lap++;
                if (controller == 0) {
                    Engine.updateStandings();
                }
            } else {
                segment = Engine.junctions[road][1];
                road = 0;
            }
        }
        while (segmentPos < 0) {
            segmentPos += 1024;
            segment--;
        }
        if (segment < 0) {
            segment = Engine.roadLengths[road] - 1;
        }
    }

    /**
     * Damage with armor applied and without forcing.
     */
    final void damage(int amount, byte cause) {
        damage(amount, cause, true);
    }

    final void damage(int amount, byte cause, boolean useArmor) {
        damage(amount, cause, useArmor, false);
    }

    /**
     * Negative amounts are damage and positive ones healing; unless forced, hits on segments not
     * visible are ignored.
     */
    final void damage(int amount, byte cause, boolean useArmor, boolean force) {
        if (!force && !Engine.isSegmentVisible(road, segment)) {
            return;
        }
        if (amount < 0) {
            int loss = Math.abs(amount);
            if (useArmor) {
                // Armor removes its percentage but never below 1: armor 50 turns 249 into 124. A
                // hunter then takes a tenth (at least 1), or nothing from cause 3.
                loss = 1 > loss * (100 - armor) / 100 ? 1 : loss * (100 - armor) / 100;
            }
            if (hunter) {
                if (cause != 3) {
                    loss = 1 > loss / 10 ? 1 : loss / 10;
                } else {
                    loss = 0;
                }
            }
            health -= loss;
        } else {
            health += amount;
        }
        if (controller == 0) {
            hitFlash = 20;
        }
        // The car kind 4 cannot be destroyed; its health stops at 249.
        if (this.carKind == 4) {
            if (health < 249) {
                health = 249;
                Engine.updateStandings();
            }
            return;
        }
        // Reaching 0 health wrecks the car once and costs a life; the player's wreck and an
        // opponent's wreck are counted with opposite signs in Engine.addWreck.
        if (health <= 0 && state != 4) {
            lives--;
            Engine.vibrate(300);
            speed = 0;
            state = 4;
            if (controller == 0) {
                Engine.addWreck(-1);
                Engine.explode(30, 5, this);
            } else {
                // Causes 0 and 1 credit the player with a ram kill and cause 2 with a shot kill,
                // each worth bonus score and 1000 cash; cause 3 gives no credit and no message,
                // and an explosion only happens for causes other than 3.
                boolean scored = false;
                Engine.addWreck(1);
                if (cause != 3) {
                    Engine.explode(50, 8, this);
                }
                speed = 0;
                Engine.player.addNitro((byte) 2);
                int message = 148;
                switch (cause) {
                    case 0:
                        message = 148 + (MathUtil.randomBelow(2) << 1);
                        Engine.player.kills++;
                        Engine.player.lifeRamKills++;
                        Engine.player.ramKills++;
                        scored = true;
                        Engine.score += Engine.bonusScore(0);
                        Engine.cash += 1000;
                        break;
                    case 1:
                        message = 152;
                        Engine.player.kills++;
                        Engine.player.lifeRamKills++;
                        Engine.player.ramKills++;
                        Engine.score += Engine.bonusScore(0);
                        Engine.cash += 1000;
                        scored = true;
                        break;
                    case 2:
                        message = 154;
                        Engine.player.kills++;
                        Engine.player.lifeShotKills++;
                        Engine.player.shotKills++;
                        Engine.score += Engine.bonusScore(0);
                        Engine.cash += 1000;
                        scored = true;
                        break;
                    case 3:
                        message = -1;
                        HudPanel.announce(5, this);
                        break;
                    default:
                        break;
                }
                Engine.updateStandings();
                // Streak bonuses for kills in the player's current life: checked in order, so a
                // later match replaces the message, with the five-kill message taking precedence
                // over the three-of-a-kind ones.
                if (Engine.player.lifeShotKills + Engine.player.lifeRamKills == 2 && scored) {
                    Engine.score += Engine.bonusScore(1);
                    message = 156;
                }
                if (Engine.player.lifeRamKills == 3 && scored) {
                    Engine.score += Engine.bonusScore(2);
                    message = 158;
                }
                if (Engine.player.lifeShotKills == 3 && scored) {
                    Engine.score += Engine.bonusScore(2);
                    message = 160;
                }
                if (Engine.player.lifeShotKills + Engine.player.lifeRamKills == 5 && scored) {
                    message = 162;
                    Engine.score += Engine.bonusScore(3);
                }
                if (message != -1) {
                    HudPanel.showMessage(message, 300, 1000, 0, 0);
                }
            }
        } else if (health > 999) {
            health = 999;
        }
        // In aim mode a shot opponent pauses its own fire for 2000 ms.
        if (controller != 0 && cause == 2 && Engine.mode == 3) {
            fireCooldown = 2000;
        }
    }

    // Side contact between two cars: pushes them apart and applies damage
    private void sideSwipe(RaceCar other) {
        // Half-widths are taken from this car even when the other car ends up being the one
        // pushed.
        int leftWidth = widths[frame];
        int rightWidth = getMirroredWidth(frame);
        boolean swapped;
        // The car whose partner is steering toward it is the one pushed; otherwise other is pushed
        // by this car.
        RaceCar pushed = (swapped = other.steerInput == 1 && other.prevLaneX < prevLaneX
                || other.steerInput == -1 && other.prevLaneX > prevLaneX) ? this : other;
        RaceCar pusher = swapped ? other : this;
        boolean hard = true;
        // Contact involving the player is soft when the pushed car is within 4 of the road centre:
        // it only nudges the player's heading by 113 in the direction the player is steering.
        if ((pushed == Engine.player || pusher == Engine.player) && Math.abs(pushed.prevLaneX) < 4) {
            hard = false;
        }
        if (hard) {
            int direction = pushed.prevLaneX - pusher.prevLaneX < 0 ? -1 : pushed.prevLaneX - pusher.prevLaneX > 0 ? 1 : 0;
            if (pushed.controller == 0 || pusher.controller == 0) {
                Engine.vibrate(300);
            }
            // A pushed opponent is sent two lanes away at a fast change rate with a bump cooldown;
            // if the player pushed, the player's heading is kicked back and the screen shakes,
            // otherwise the pushing opponent also moves two lanes the other way.
            if (pushed.controller != 0) {
                pushed.setTargetLane(pushed.targetLane + direction * 2, false);
                pushed.bumpCooldown = 30;
                pushed.laneChangeRate = 25;
                if (pusher.controller == 0) {
                    pusher.headingKick = -direction * 227;
                    Engine.camera.shake = 10;
                    pushed.emitSparks(pushed.prevLaneX < pusher.prevLaneX ? 1 : 0);
                } else {
                    pusher.setTargetLane(pushed.targetLane - direction * 2, false);
                    pusher.bumpCooldown = 30;
                }
            } else {
                Engine.camera.shake = 10;
                pusher.emitSparks(pushed.prevLaneX < pusher.prevLaneX ? 0 : 1);
                pusher.bumpCooldown = 30;
                setTargetLane(pusher.lane, false);
                sideImpulse = direction * 10;
                pushed.headingKick = direction * 113;
                pushed.lateralKick = direction * 227;
            }
        } else if ((pushed.controller == 0 || pusher.controller == 0) && Engine.player.steerInput != 0) {
            Engine.player.heading += (Engine.player.steerInput < 0 ? -1 : Engine.player.steerInput > 0 ? 1 : 0) * 113;
        }
        // The player pushing deals 249 (1 if soft), the player being pushed takes 99 (1 if soft),
        // and contact between two opponents deals 1 with cause 3, which earns no kill credit.
        if (pusher == Engine.player) {
            if (hard) {
                pushed.damage(-249, (byte) 0, true);
            } else {
                pushed.damage(-1, (byte) 0, true);
            }
        } else if (pushed == Engine.player) {
            if (hard) {
                pushed.damage(-99, (byte) 0, true);
            } else {
                pushed.damage(-1, (byte) 0, true);
            }
        } else {
            pushed.damage(-1, (byte) 3, true);
        }
        if (pushed == Engine.player) {
            pushed.emitSparks(pushed.prevLaneX < pusher.prevLaneX ? 1 : 0);
        } else if (pusher == Engine.player) {
            pusher.emitSparks(pushed.prevLaneX > pusher.prevLaneX ? 1 : 0);
            pusher.addNitro((byte) 3);
        }
        // Separation: shift is the sum of half-widths, less the current gap if the cars are still
        // on the same sides as last frame, or plus it if they crossed; the pushed car moves that
        // far away from the pusher.
        int startX = pushed.laneX;
        int shift = leftWidth + rightWidth + ((pushed.prevLaneX - pusher.prevLaneX < 0 ? -1
                : pushed.prevLaneX - pusher.prevLaneX > 0 ? 1 : 0)
                == (pushed.laneX - pusher.laneX < 0 ? -1 : pushed.laneX - pusher.laneX > 0 ? 1 : 0) ? -1 : 1)
                * Math.abs(pushed.laneX - pusher.laneX);
        pushed.laneX += shift * (pushed.prevLaneX - pusher.prevLaneX < 0 ? -1 : pushed.prevLaneX - pusher.prevLaneX > 0 ? 1 : 0);
        pushed.laneX = pushed.laneX < pushed.laneMinX ? pushed.laneMinX : pushed.laneX > pushed.laneMaxX ? pushed.laneMaxX : pushed.laneX;
        // If the lane limit stopped the pushed car short, the player involved takes 2 more damage
        // and the pusher is moved back by the shortfall instead.
        if (Math.abs(pushed.laneX - startX) - Math.abs(shift) != 0) {
            if (pushed == Engine.player) {
                pushed.emitSparks(pushed.prevLaneX < pusher.prevLaneX ? 0 : 1);
            }
            if (pusher.controller == 0 || pushed.controller == 0) {
                pushed.damage(-2, (byte) 0, true);
            }
            pusher.laneX += (Math.abs(pushed.laneX - startX) - Math.abs(shift))
                    * (pushed.prevLaneX - pusher.prevLaneX < 0 ? -1 : pushed.prevLaneX - pusher.prevLaneX > 0 ? 1 : 0);
        }
        pusher.laneX = pusher.laneX < pusher.laneMinX ? pusher.laneMinX : pusher.laneX > pusher.laneMaxX ? pusher.laneMaxX : pusher.laneX;
    }

    /**
     * Square hit test centred on the sprite's screen position with half-size radius, edges
     * included.
     */
    public final boolean contains(int x, int y, int radius) {
        if (x >= screenX - radius && x <= screenX + radius && y >= screenY - radius && y <= screenY + radius) {
            return true;
        }
        return false;
    }

    /**
     * Updates the stored and displayed nitro together; running below zero ends the boost, which
     * also floors nitro at 0.
     */
    private void consumeNitro(int amount) {
        nitroShown = nitro -= amount;
        if (nitro < 0) {
            endBoost();
        }
    }

    /**
     * Returns the car to driving, lets the flames play their ending, and if the boost left speed
     * above maxSpeed, eases it back at half the brake rate.
     */
    final void endBoost() {
        state = 1;
        if (flameState != -1) {
            setFlameState(2);
        }
        boostElapsed = 0;
        boostLevel = -1;
        if (nitro < 0) {
            nitro = 0;
        }
        if (speed > maxSpeed) {
            settleSpeed = maxSpeed;
            settleRate = brakeRate / 2;
        }
    }

    public final int getX() {
        return screenX;
    }

    public final int getY() {
        return screenY;
    }

    /**
     * True only for an active, on-screen car that is not wrecked while the race is running.
     */
    public final boolean isDrawable() {
        if (state != 4 && !Engine.raceOver) {
            if (active && visible) {
                return true;
            }
            return false;
        }
        return false;
    }

    final void loadStats() {
        loadStats(true);
    }

    /**
     * The values must be read in the pack's exact order; two reads whose results are dropped keep
     * the stream in step with the record layout.
     */
    final void loadStats(boolean applyModeLimit) {
        Engine.openPack("/car_data", true);
        Engine.setStream(Engine.readPackEntry(PALETTE[carKind][0], false));
        maxSpeed = Engine.readInt();
        // The speed upgrade adds a percentage, and aim mode replaces the result with a fixed 3697
        // unless applyModeLimit is false.
        maxSpeed += maxSpeed * Engine.upgrades[0] / 100;
        if (Engine.mode == 3 && applyModeLimit) {
            maxSpeed = 3697;
        }
        gearCount = Engine.readInt();
        gearSpeeds = Engine.readInts();
        gearAccels = Engine.readInts();
        brakeRate = Engine.readInt();
        frameRange = Engine.readInt();
        lateralMin = Engine.readInt();
        lateralMax = Engine.readInt();
        lateralSpeedSteps = Engine.readInts();
        lateralAccels = Engine.readInts();
        lateralDamping = Engine.readInt();
        counterSteerBoost = Engine.readInt();
        baseSteerMin = Engine.readInt();
        baseSteerMax = Engine.readInt();
        steerMin = baseSteerMin;
        steerMax = baseSteerMax;
        steerSpeeds = Engine.readInts();
        steerRates = Engine.readInts();
        // Records the largest steering rate across all speed bands.
        maxSteerRate = 0;
        for (int i = 0; i < steerRates.length; i++) {
            if (steerRates[i] > maxSteerRate) {
                maxSteerRate = steerRates[i];
            }
        }
        slideAngles = Engine.readInts();
        slideLossLow = Engine.readInts();
        slideLossHigh = Engine.readInts();
        // Converts from display units back to internal speed, the inverse of getDisplaySpeed unit
        // 1: 100 becomes 2844.
        spinOutSpeed = (Engine.readInt() << 10) / 36;
        spinLateralMax = Engine.readInt();
        spinLateralAccel = Engine.readInt();
        spinRecovery = Engine.readInt();
        spinHeadingMax = Engine.readInt();
        Engine.readInt();
        widths = Engine.readInts();
        carLength = Engine.readInt();
        Engine.readInts();
        turnAssistMin = Engine.readInt();
        turnAssistMax = Engine.readInt();
        turnAssistTime = Engine.readInt();
        Engine.closePack();
        Engine.openPack("/garage", true);
        Engine.setStream(Engine.readPackEntry(0, false));
        // The garage pack has one record per car: 8 bytes skipped, then a 4-byte armor value read
        // for the matching record or skipped for others; armor with its upgrade is kept within 0
        // to 100.
        for (int i = 0; i < 8; i++) {
            Engine.skip(8);
            if (i == PALETTE[carKind][0]) {
                armor = Engine.readInt();
                armor += armor * Engine.upgrades[2] / 100;
                armor = armor < 0 ? 0 : armor > 100 ? 100 : armor;
                break;
            }
            Engine.skip(4);
        }
        Engine.closePack();
    }

    /**
     * Brings a wrecked car back at full health one segment further on, in the first free spot, in
     * the centre lane, stopped, blinking for 20 paints, with the per-life kill counters cleared.
     */
    final void respawn() {
        if (controller == 0) {
            if (Engine.mode == 3) {
                Engine.aimMode = true;
                Engine.aimLocked = false;
            } else {
                Engine.aimMode = false;
                Engine.aimLocked = false;
            }
        }
        endBoost();
        boostLevel = -1;
        falling = false;
        Engine.engineSound = 0;
        gear = 0;
        speed = 0;
        heading = 0;
        lateralVelocity = 0;
        inputFlags = 0;
        active = true;
        leanOffset = 0;
        health = 999;
        laneX = 0;
        targetLane = lane = Engine.laneAt(laneX);
        blinkTimer = 20;
        state = 1;
        placeOnRoad(road, ++segment);
        lifeRamKills = 0;
        lifeShotKills = 0;
        currentWeapon = primary;
        smokeEffect.setType((byte) 0);
        speedImpulse = 0;
        laneChangeTimer = 3000;
        Engine.updateStandings();
    }

    /**
     * The constructor needs Engine.player already built for opponents, because their minimum and
     * maximum speed are taken as difficulty percentages of the player's maxSpeed.
     */
    RaceCar(int controlledBy, int kind, int variantSeed) {
        if (controller == 0) {
            if (Engine.mode == 3) {
                Engine.aimMode = true;
                Engine.aimLocked = false;
            } else {
                Engine.aimMode = false;
                Engine.aimLocked = false;
            }
        }
        falling = false;
        ramKills = 0;
        shotKills = 0;
        kills = 0;
        carKind = kind;
        // The colour variant is the seed modulo the kind's variant count from PALETTE.
        colorVariant = variantSeed % PALETTE[kind][2];
        controller = controlledBy;
        state = 0;
        gear = 0;
        inputFlags = 0;
        active = true;
        rank = 0;
        // Kind 4 rests on frame 2 and the others on frame 5, so lean offsets run symmetrically
        // around that frame.
        baseFrame = carKind == 4 ? 2 : 5;
        leanOffset = 0;
        smokeEffect = new Constants();
        smokeEffect.setType((byte) 0);
        if (controller == 0) {
            if (Engine.mode == 3) {
                primary = new Constants();
                secondary = new Constants();
                special = new Constants();
                primary.setType((byte) 1);
                secondary.setType((byte) 0);
                special.setType((byte) 0);
            } else {
                primary = new Constants(Engine.primaryLoadout);
                secondary = new Constants(Engine.secondaryLoadout);
                special = new Constants(Engine.specialLoadout);
            }
        } else {
            primary = new Constants();
            secondary = new Constants();
            special = new Constants();
            primary.setType((byte) 0);
            secondary.setType((byte) 0);
            special.setType((byte) 0);
        }
        currentWeapon = primary;
        // Opponents start in lane kind modulo the lane count, with a chase gap picked by the
        // engine, no random lane changes, and a boost of a fifth to max speed in aim mode.
        if (controller == 1) {
            setTargetLane(kind % Engine.laneCount, true);
            prevLaneX = laneX;
            weaponMode = -1;
            avoidSegment = -1;
            bumpCooldown = 0;
            laneChangeRate = 6;
            MathUtil.randomBelow(10);
            minSpeed = Engine.player.maxSpeed * Engine.minSpeedPct[Engine.difficulty] / 100;
            maxSpeed = Engine.player.maxSpeed * Engine.maxSpeedPct[Engine.difficulty] / 100;
            duelSpeedPct = MathUtil.randomRange(120, 150);
            if (Engine.mode == 3) {
                maxSpeed += maxSpeed / 5;
            }
            laneChangeInterval = -1;
            reloadTimer = 0;
            duelTimer = 0;
            branchRoad = -1;
            laneChangeTimer = 3000;
            takeBranch = false;
            dueling = false;
            holdLane = false;
            leaving = false;
            chaseGap = -Engine.pickGap(this, Engine.mode == 3 ? 2 : 0, 4);
            if (Engine.mode != 4 && carKind != 4) {
                hunter = false;
            } else {
                hunter = true;
            }
            if (carKind != 4) {
                armor >>= 1;
            }
            // A boss that the engine says is hidden starts inactive; otherwise it gets double the
            // max speed.
            if (carKind == 4) {
                if (Engine.bossHidden()) {
                    active = false;
                    visible = false;
                }
                maxSpeed = maxSpeed * 200 / 100;
            }
        } else {
            // The player starts with no flames, a 2000 ms lane-change interval for auto driving
            // and a target lane of 3 snapped into place.
            setFlameState(-1);
            laneX = Engine.laneCenter(lane);
            prevLaneX = laneX;
            laneChangeInterval = 2000;
            setTargetLane(3, true);
        }
        if (controller == 0) {
            armor = 50;
        }
        health = 999;
        nitro = 102400;
        nitroShown = 102400;
        boostLevel = -1;
        road = 0;
        // The crosshair starts at 120, 200, inside the aim box that handleInput enforces.
        currentWeapon.aimX = 120;
        currentWeapon.aimY = 200;
        blinkTimer = 0;
        hitFlash = 0;
        spinShake = 0;
        retired = false;
        lives = 3;
    }

    /**
     * Drops the weapon references and loaded stat arrays; the car must not be updated or drawn
     * after this.
     */
    final void dispose() {
        currentWeapon = null;
        primary = null;
        secondary = null;
        steerSpeeds = null;
        steerRates = null;
        gearSpeeds = null;
        gearAccels = null;
        slideAngles = null;
        slideLossLow = null;
        slideLossHigh = null;
        widths = null;
        lateralSpeedSteps = null;
        lateralAccels = null;
    }

    /**
     * Segment gap to another car, which must be a RaceCar, reduced modulo the main road length.
     */
    public final int trackGap(Entity other) {
        return segmentsAhead((RaceCar) other) % Engine.roadLengths[0];
    }
}
