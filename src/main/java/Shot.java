/**
 * One projectile; setup fills it from the weapon that fires it and tryHit resolves impact against
 * units or the player.
 */
public final class Shot implements Tables {

    /**
     * Set by setup; nothing in this class clears it.
     */
    boolean active = false;
    int startX, startY, targetX, targetY, x, y, weaponType, speed, delay, color, heading, radius, damage;
    boolean aimedUp, fromPlayer, charging;
    int range;

    /**
     * Reads speed, colour, radius and range from columns 2, 6, 9 and 13 of weaponStats at
     * weapon.type, then applies per-type overrides. delay and charging are reset, so a reused shot
     * carries none over.
     */
    public final void setup(Constants weapon) {
        active = true;
        weaponType = weapon.type;
        startX = weapon.posX;
        x = weapon.posX;
        startY = weapon.posY;
        y = weapon.posY;
        targetX = weapon.aimX;
        targetY = weapon.aimY;
        speed = Constants.weaponStats[weapon.type][2];
        delay = 0;
        fromPlayer = weapon.fromPlayer;
        color = Constants.weaponStats[weapon.type][6];
        damage = weapon.damage;
        // Heading is measured from the direction to the target; shots aimed upward get a half turn
        // added and are flagged aimedUp.
        heading = 1024 - MathUtil.angle(targetX - startX, targetY - startY);
        aimedUp = false;
        // A smaller targetY means the target is higher on screen.
        if (targetY < startY) {
            heading += 2048;
            aimedUp = true;
        }
        radius = Constants.weaponStats[weapon.type][9];
        range = Constants.weaponStats[weapon.type][13];
        charging = false;
        switch (weaponType) {
            case 1:
            case 2:
                // Enemy shots of types 1 and 2 replace the table speed with a random 4..8.
                if (!weapon.fromPlayer) {
                    speed = MathUtil.randomRange(4, 8);
                    return;
                }
                return;
            case 3:
            case 4:
                // Types 3 and 4 double the table speed unless aimed upward, so 6 becomes 12. Only
                // a player's type 3 shot starts charging.
                if (!aimedUp) {
                    speed = speed << 1;
                }
                if (weaponType != 3 || !weapon.fromPlayer) {
                    return;
                }
                charging = true;
                return;
            case 5:
            case 6:
                if (weapon.fromPlayer) {
                    charging = true;
                    return;
                }
                return;
            case 7:
            case 8:
                // Types 7 and 8 ignore the table radius: 4096 for player shots, 2048 for enemy
                // ones.
                if (fromPlayer) {
                    this.radius = 4096;
                    return;
                } else {
                    this.radius = 2048;
                    return;
                }
            case 10:
                // The camera is snapped first, then the start point is taken from the player's
                // screen position.
                Engine.camera.snapTo(0, 0, false);
                startY = Engine.player.screenY;
                x = 0;
                startX = Engine.player.screenX;
                return;
            case 13:
                // A player's shot aims at a random column on the top edge; an enemy shot keeps its
                // aim and waits with delay 9.
                if (fromPlayer) {
                    targetY = 0;
                    targetX = MathUtil.randomBelow(240);
                    return;
                }
                delay = 9;
                return;
            default:
                return;
        }
    }

    /**
     * Returns true when the shot lands on something; a null car list means no hit at all.
     */
    public final boolean tryHit(int hitX, int hitY) {
        if (Engine.cars == null) {
            return false;
        }
        switch (weaponType) {
            case 12:
                // Type 12 ignores the coordinates and strikes the current target. A Unit is
                // cleared once consumeTimer reports true; any other target is cast to RaceCar, hit
                // for 999 and cleared. With no target, the shot falls through to the normal
                // checks.
                if (Engine.currentTarget == null) {
                    break;
                }
                if (Engine.currentTarget instanceof Unit) {
                    if (((Unit) Engine.currentTarget).consumeTimer(damage)) {
                        Engine.currentTarget = null;
                    }
                } else {
                    ((RaceCar) Engine.currentTarget).damage(-999, (byte) 2, false, true);
                    Engine.currentTarget = null;
                }
                return true;
            case 13:
                // Pauses the engine for an enemy shot, unpauses for a player shot, and counts as a
                // hit either way.
                Engine.setPaused(!fromPlayer);
                return true;
            default:
                break;
        }
        if (fromPlayer) {
            // Counted for every player shot reaching the area check; hitCount below grows only on
            // a car hit.
            Engine.shotCount++;
        }
        if (fromPlayer) {
            // The offsets only scatter the spark for types 1 and 2; the hit test uses the
            // unshifted point.
            int offsetX = range - MathUtil.randomBelow(range);
            int offsetY = range - MathUtil.randomBelow(range);
            if (weaponType == 1 || weaponType == 2) {
                HudPanel.spawnEffect(hitX + offsetX, hitY + offsetY, 1);
            }
            for (int i = 0; i < Engine.cars.length; i++) {
                // Only the first match is hit: an active car other than the player, containing the
                // point within range, that is the current target (any such car for types 7 and 8).
                // Damage is passed negated.
                if (Engine.cars[i] != Engine.player && Engine.cars[i].active && Engine.cars[i].contains(hitX, hitY, range) && (Engine.currentTarget == Engine.cars[i] || weaponType == 7 || weaponType == 8)) {
                    Engine.hitCount++;
                    Engine.cars[i].damage(-damage, (byte) 2);
                    return true;
                }
            }
            // With no car hit, a Unit target still absorbs damage through consumeTimer, yet the
            // shot reports a miss.
            if (Engine.currentTarget != null && (Engine.currentTarget instanceof Unit) && ((Unit) Engine.currentTarget).consumeTimer(damage)) {
                Engine.currentTarget = null;
            }
        } else {
            // The enemy shot hits the player if it lands within half the car's width of the
            // player's x.
            int halfWidth = Engine.player.widths[Engine.player.frame] >> 1;
            if (hitX >= Engine.player.screenX - halfWidth && hitX <= Engine.player.screenX + halfWidth) {
                // The player takes half damage rounded down, so 7 becomes 3; y is not tested.
                Engine.player.damage(-(damage >> 1), (byte) 2);
                return true;
            }
        }
        return false;
    }
}
