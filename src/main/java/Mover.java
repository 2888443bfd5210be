/**
 * A Task with two roles chosen by mode. spawn gives mode 0 or above: a tile marker that the
 * selected unit moves by keys, keeping distance and line of sight from origin. spawnTracked gives
 * mode -1: a projectile flying from origin toward target. setRange must run before the first
 * onTick to set the step per chunk. onTick then moves the projectile, asks canStep and
 * canPassThrough in Task whether each tile stops it, and on a stop calls finishMove and sets
 * expired, after which update removes the mover.
 */
public final class Mover extends Task {
    public static final int TYPE_ONE = Main.pixelsToFixed(3);
    /**
     * Pixel lengths in fixed point; TYPE_TWO sets the length of the trail line built in setRange.
     */
    public static final int TYPE_TWO = Main.pixelsToFixed(4);
    public static final int TYPE_THREE = Main.pixelsToFixed(7);
    public long target;
    public int flightRange;
    public boolean expired;
    public boolean friendly;
    /**
     * Tick at construction; onTick measures flight time from it.
     */
    private int startTick;
    /** Flight time already replayed, in ms from startTick. */
    private int replayed;
    /**
     * Vector at the flight angle scaled to TYPE_TWO, which draw uses as the trail line.
     */
    private long stepVector;
    /**
     * Fixed-point offset per 120 ms of flight, set by setRange.
     */
    private int stepX;
    private int stepY;
    private int angle;
    public int tilesFlown;
    public int originTileY;
    public int originTileX;
    public long origin;
    public boolean inSight;
    public int weaponRange;
    public int distance;

    private byte shooterFacing;
    public int mode;

    /**
     * Marker constructor: target and step fields stay unset, and spawn fills in the rest.
     */
    private Mover(Main game, byte kind, int weaponId, long origin) {
        super(game, kind, weaponId);
        this.origin = origin;
    }

    /**
     * place runs before updateLineOfSight so position holds the start tile; since that tile is the
     * origin, inSight ends false until the cursor moves.
     */
    public static Mover spawn(Main game, byte kind, int weaponId, long position, int weaponRange, byte facing, int mode) {
        Mover mover = new Mover(game, kind, weaponId, position);
        mover.inSight = true;
        mover.weaponRange = weaponRange;
        mover.shooterFacing = facing;
        mover.mode = mode;
        mover.place(position);
        mover.updateLineOfSight();
        Main.markDirty(position);
        return mover;
    }

    private final void moveCursorByKey() {
        // No key movement while the selected unit is in state 6, 10 or 9.
        if (Main.getSelectedUnit().state == 6) return;
        if (Main.getSelectedUnit().state == 10) return;
        if (Main.getSelectedUnit().state == 9) return;
        int dir = Main.readDirectionKey();
        byte forced;
        // A nonzero key mask replaces the direction read from the keys.
        if ((forced = (byte) Main.getKeyMask()) != 0) dir = forced;
        if (dir == 0) return;
        int tox = getX() + Main.dirDx(dir);
        int toy = getY() + Main.dirDy(dir);
        if (Main.inMapBounds(tox, toy)) {
            // Outside mode 2, a kind 1 marker may not step toward the side opposite shooterFacing
            // while it sits in origin's column (for a horizontal step) or origin's row (for a
            // vertical step); message 37 is shown instead.
            if (mode != 2 && kind == 1
                    && Main.oppositeDirection(dir) == shooterFacing) {
                boolean longEnough = (tox != getX() && getX() == Main.pointX(origin) >> 16) || (toy != getY() && getY() == Main.pointY(origin) >> 16);
                if (longEnough) {
                    Main.setMessage(Main.getString(37));
                    return;
                }
            }
            // Adding 32768, half a tile in 16.16 fixed point, centres the point in the target tile
            // before the packed (0, 2) offset is added.
            long tpos = Main.packPoint(Main.intToFixed(tox) + 32768, Main.intToFixed(toy) + 32768);
            Main.markDirty(tpos);
            setPosition(Main.addPacked(tpos, Main.packPoint(0, 2)));
            updateLineOfSight();
            Main.refreshLayout();
        }
    }

    public final void updateLineOfSight() {
        // inSight is false on the origin tile or without line of sight from the origin.
        distance = tileDistance(origin, position);
        this.inSight = !(getX() == Main.pointX(origin) >> 16
                && getY() == Main.pointY(origin) >> 16)
                && Main.hasClearLine(origin, position);
    }

    /**
     * One below the kinds 2 and 3 value in Task, so relink sorts movers just before those and
     * after every other task.
     */
    public final int priority() {
        return Integer.MAX_VALUE - 1;
    }

    /**
     * Projectile constructor: mode -1 marks a flight, and dirty set to true makes tick call
     * onTick.
     */
    private Mover(Main game, byte kind, int weapon, long origin, long target, boolean friendly) {
        super(game, kind, weapon);
        this.origin = origin;
        this.target = target;
        this.startTick = Main.getTicks();
        this.mode = -1;
        this.originTileY = Main.pointY(origin) >> 16;
        this.originTileX = Main.pointX(origin) >> 16;
        this.tilesFlown = 0;
        dirty = true;
        expired = false;
        this.friendly = friendly;
    }

    /**
     * dEffective must be nonzero because it divides. Example: dx of 5 tiles (327680) and
     * dEffective 5 give stepX 32768, so a 60 ms chunk in onTick moves 16384, a quarter tile.
     */
    public final void setRange(int dEffective) {
        flightRange = dEffective;

        int dx = Main.pointX(target) - Main.pointX(origin);
        int dy = Main.pointY(target) - Main.pointY(origin);
        stepX = dx / (dEffective << 1);
        stepY = dy / (dEffective << 1);

        angle = Main.angleOfPacked(Main.packPoint(dx, dy));
        stepVector = Main.packPoint(
                Main.cosScaled(angle, TYPE_TWO),
                Main.sinScaled(angle, TYPE_TWO));
    }

    public static Mover spawnTracked(Main game, byte kind, int weaponId, long position, long target, boolean friendly, boolean flex) {
        Mover mover = new Mover(game, kind, weaponId, position, target, friendly);
        mover.place(position);
        return mover;
    }

    public final boolean isBlocking() {
        return false;
    }

    /**
     * A marker lets a friendly selected unit steer it while that unit has a projectile out or is
     * moving. A projectile is removed on the first update after onTick sets expired, and returning
     * false tells tick to stop.
     */
    public final boolean update() {
        if (mode >= 0) {
            Unit unit;
            if ((unit = Main.getSelectedUnit()) != null &&
                    (unit.hasProjectile() || unit.isMoving())) {
                if (unit.friendly) moveCursorByKey();
            }
        } else if (expired) {
            remove();
            return false;
        }
        return true;
    }

    public final void draw() {
        switch (mode) {
        case 0:
        case 1:
        case 3:
            Main.drawMarker(this, pixelX - 2, pixelY);
            break;

        case 2:
            Main.drawCrosshair(this, pixelX - 2, pixelY);
            break;

        case 4:
            break;

        default:
            // The trail appears only once the projectile has left its origin tile, drawn 6 pixels
            // above its position.
            if (tilesFlown > 0) {
                int y = pixelY - 6;
                Main.drawLineTo(pixelX, y, stepVector, 16777215);
            }
        }
    }

    public final void onTick() {
        // Measured before this tick's move, so draw sees the tile count of the previous position.
        tilesFlown = tileDistance(origin, position);

        int done = Main.getTicks() - startTick;
        // The time not replayed yet is replayed in chunks of at most 60 ms, checking each tile
        // entered.
        int stepTimer = Main.min(60, done - replayed);
        int stepEnd = replayed + stepTimer;
        boolean hit = false;

        int toX = x, toY = y;
        // tile the mover was last allowed to occupy
        int spillX = x >> 16, spillY = y >> 16;
        while (stepEnd < done) {
            // Multiplying before dividing by 120 keeps precision; with stepX 32768, a full 60 ms
            // chunk adds 16384.
            toX += stepX * stepTimer / 120;
            toY += stepY * stepTimer / 120;
            int nextX = toX >> 16;
            int nextY = toY >> 16;
            stepTimer = Main.min(60, done - stepEnd);
            stepEnd += stepTimer;
            int distanceFromOrigin = Main.abs(originTileY - nextY) + Main.abs(originTileX - nextX);
            if (nextX == spillX && nextY == spillY) {
                // Staying in the last allowed tile hits only if canPassThrough returns false.
                if (canPassThrough(this, nextX, nextY, toX, toY, distanceFromOrigin)) continue;
                hit = true;
            } else if (canStep(this, nextX, nextY, toX, toY, distanceFromOrigin)) {
                if (distanceFromOrigin < flightRange) {
                    spillX = nextX;
                    spillY = nextY;
                    continue;
                }
                // Past flightRange a newly entered tile stops the mover with chance 20 in 100,
                // raised to 50 when the tile lies exactly at flightRange.
                int stopChance = 20;
                if (distanceFromOrigin == flightRange - 1 || distanceFromOrigin == flightRange) stopChance += 30;
                if (Main.nextRandomBelow(100) >= stopChance) {
                    spillX = nextX;
                    spillY = nextY;
                    continue;
                }
                hit = true;
            } else {
                hit = true;
            }
            break;
        }
        // The last chunk counted is not flown yet.
        replayed = stepEnd - stepTimer;

        if (toX != x || toY != y) {
            // Leaving the map ends the launch without finishMove, so no damage is dealt, but
            // lockDepth still drops.
            if (toX >= Main.mapWidth << 16 || toY >= Main.mapHeight << 16 || toX < 0 || toY < 0) {
                endLaunch();
                expired = true;
                return;
            }
            Main.markDirty(position);
            setPosition(Main.packPoint(toX, toY));
        }

        // finishMove with hit true also calls endLaunch, balancing the lockDepth increment made in
        // launchMover.
        if (hit) {
            finishMove(this, true);
            expired = true;
        }
    }

    /**
     * Dead units are always skipped, and so are kind 16 tasks. A unit that is neither friendly nor
     * ready is skipped with chance 74 in 100 (rolls 26 to 99). Every other task counts for
     * hasBlockerAt.
     */
    public final boolean canTarget(Task other) {
        if (other.kind == 0) {
            Unit unit = (Unit) other;
            if (unit.isDead()) return false;
            if (!unit.friendly && !unit.ready
                    && Main.nextRandomBelow(100) > 25) return false;
        }
        if (other.kind == 16) return false;
        return true;
    }

    /**
     * Flying projectiles report static, so another mover's hasBlockerAt may stop on them; markers
     * never do.
     */
    public final boolean isStatic() {
        return mode < 0;
    }
}
