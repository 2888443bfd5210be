/**
 * Base actor kept in the game's linked list in ascending priority and driven by tick, which calls
 * update for kind-specific lifetimes and then onTick for dirty tasks. Static helpers carry out
 * shots: launchMover spawns a Mover and rolls its deflection, canStep and canPassThrough judge
 * each tile of the flight, and finishMove, startBurst and splashDamage deal damage. Two static
 * counters tie these together. launchMover raises lockDepth and endLaunch lowers it. startBurst
 * raises batchDepth, and the kind 5 task it creates lowers it after 1000 ms. Main.flushPending
 * runs as these drain.
 */
public class Task {
    public Main game;
    public byte tag;
    public boolean active;
    public boolean dirty;
    public byte kind;
    /** Negative: index of the parent task; otherwise the value returned by {@link #getKind()}. */
    public byte parentIndex;
    public int weight;
    public final int startTime;
    public boolean ready;
    public int lastTick;
    /** Number of launched projectiles still in flight. */
    private static int lockDepth;
    /** Number of bursts still in progress. */
    private static int batchDepth;

    public Task prev;
    public Task next;

    /**
     * 16.16 fixed-point map coordinates; the high 16 bits are the tile index read by getX and
     * getY.
     */
    public int x, y;
    public int pixelX, pixelY; // screen position

    public Task(Main game, byte kind, int weight) {
        this.game = game;
        this.kind = kind;
        this.weight = weight;
        // Base time for the timeouts in update and the explosion length in draw.
        startTime = Main.getTicks();
        ready = false;
    }

    public static Task create(Main game, byte kind, int weight, long pos) {
        Task task = new Task(game, kind, weight);
        task.place(pos);
        return task;
    }

    public void onActivate() {

    }

    /**
     * Returns false once the task has removed itself, so tick goes no further.
     */
    public boolean update() {
        int timeoutTimer = now() - startTime;
        switch (kind) {
        case 2:
        case 3:
            // those delete quickly
            if (timeoutTimer > timeout()) {
                remove();
                // Each expiring kind 2 or 3 task takes one off Unit.hitsTaken, and once no shot or
                // burst is pending the held work is flushed.
                Unit.hitsTaken--;
                if (isIdle() && isBatchIdle()) Main.flushPending();
                return false;
            }
            break;

        case 5:
            // Kind 5 is the task made by startBurst; removing it after 1000 ms ends its batch,
            // pairing with the increment there.
            if (timeoutTimer > 1000) {
                endBatch();
                remove();
                return false;
            }
            break;

        case 6:
            // Removed when its tile fails isTileMarked or the tile value there is above 10.
            if (Main.isTileMarked(getX(), getY())) {
                if (Main.commandAt(Main.fixedPoint(getX(), getY())) > 10) {
                    remove();
                    return false;
                }
            } else {
                remove();
                return false;
            }
            break;

        case 7:
        case 8:
        case 9:
        // These kinds stay until they are removed elsewhere.
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 20:
            break;

        case 19:
            // Kind 19 flushes on each update while no burst runs, then expires like the default
            // case.
            if (isBatchIdle()) Main.flushPending();
            // falls through

        default:
            // all others go away after the timeout
            if (timeoutTimer > timeout()) {
                remove();
                return false;
            }
        }
        return true;
    }

    /**
     * The list is kept ascending. Most tasks sort by (y << 8) + x, so tile (3, 2) gives 515. Kind
     * 5 bursts come after those, then movers at MAX_VALUE - 1, and kinds 2 and 3 come last.
     */
    public int priority() {
        switch (kind) {
        case 2:
        case 3:
            return Integer.MAX_VALUE;

        case 5:
            return Integer.MAX_VALUE - 2;

        default:
            return (getY() << 8) + getX();
        }
    }

    public boolean isBlocking() {

        return true;
    }

    public boolean canTarget(Task other) {

        return false;
    }

    public boolean isStatic() {
        switch (kind) {
        case 16:
            return true;

        default:
            return false;
        }
    }

    public void draw() {
        switch (kind) {
        case 2:
        case 3:
            Main.drawValueLabel(this, pixelX, pixelY);
            break;

        case 5:
            // weight is radius + 1 from startBurst, so radius 2 gives a 900 ms explosion drawn
            // with size 24.
            if (now() - startTime < 300 * weight) Main.drawExplosion(pixelX, pixelY, weight << 3, now() - startTime, 300 * weight);
            break;
        case 6:
            if (ready) Main.drawBlockWithOverlap(pixelX, pixelY, 24, 0, 3, 3, 8, 8);
            break;

        case 9:
            Main.drawPulse(this);
            break;

        case 16:
            Main.drawBlockWithOverlap(pixelX, pixelY, 91, 0, 0, 0, 8, 8);
            break;

        case 17:
        case 18:
            break;

        case 19:
            break;

        case 20:
            // (frameNo >> 1) & 1 switches between 0 and 1 every two frames.
            Main.drawBlockWithOverlap(pixelX, pixelY, 106, (Main.frameNo >> 1) & 1, 0, 0, 0, 0);
            break;

        default:
        }
    }

    public static int timeout() {
        return 1000;
    }

    /**
     * Recurses through prev, skipping inactive tasks; returns null when no earlier task is active.
     */
    public final Task findPrevActive() {
        if (prev == null) return null;
        if (prev.active) return prev;
        return prev.findPrevActive();
    }

    public final Task findNextActive() {
        if (next == null) return null;
        if (next.active) return next;
        return next.findNextActive();
    }

    public final void remove() {
        Main.removeActor(this);
    }

    public final void activate() {
        active = true;
        lastTick = now();
        onActivate();
    }

    public final void deactivate() {
        active = false;
        prev = null;
    }

    /**
     * A task is handled at most once per tick value. update runs for each active task, but onTick
     * only for dirty ones; lastTick advances in both cases.
     */
    public final void tick() {
        int now = now();
        if (lastTick == now) return; // no change for self
        // update may have removed the task, or a removal elsewhere may have cleared active.
        if (!update() || !active) return; // finished or deleted
        if (!active) return; // de-activated, return
        if (!dirty) {
            lastTick = now;
            return;
        }
        onTick();
        lastTick = now;
    }

    public void onTick() {

    }

    public static int now() {
        return Main.getTicks();
    }

    /**
     * Neighbours are the nearest active tasks. Order holds when prev's priority is at most this
     * one's and next's is strictly greater, so an equal next priority also forces re-insertion.
     * insertActorSorted then starts from the old neighbours.
     */
    public final void relink() {
        Task prev = findPrevActive();
        Task next = findNextActive();

        int priority = priority();
        if ((next != null && next.priority() <= priority) || (prev != null && prev.priority() > priority)) {
            // out of order
            Main.unlinkActor(this);

            // re-insert
            Main.insertActorSorted(this, prev, next);
        }
    }

    /** Joins two tasks as neighbours; either may be null. */
    public static final void link(Task prev, Task next) {
        if (prev != null) prev.next = next;
        if (next != null) next.prev = prev;
    }

    public final void place(long pos) {
        setPosition(pos);
        Main.addActor(this);
    }

    /** Updates the position; an active task is re-sorted and the game is told of the move.
     * This method does *not* insert the task into the game; see {@link #place(long)}. */
    public final void setPosition(long pos) {
        // An unchanged position skips both the re-sort and moveActor.
        if (position == pos) return;

        long prevPosition = position;
        position = pos;
        x = Main.pointX(position);
        y = Main.pointY(position);
        pixelX = Main.fromFixed(x);
        pixelY = Main.fromFixed(y);

        // An inactive task gets new coordinates only; list order and Main's position tracking wait
        // until it is active.
        if (!active) return;

        relink();

        Main.moveActor(this, prevPosition);
    }

    public final int getX() {
        return x >> 16;
    }

    public final int getY() {
        return y >> 16;
    }

    /**
     * A negative parentIndex chains through Main.getActorBySlot, so the kind comes from the first
     * ancestor with a non-negative index.
     */
    public final byte getKind() {
        if (parentIndex < 0) return Main.getActorBySlot(parentIndex).getKind();
        return parentIndex;
    }

    public final Task getParent() {
        return parentIndex >= 0 ? null : Main.getActorBySlot(parentIndex);
    }

    /** Walk up the hierarchy until we find one that returns true
     * from {@link #canTarget(Task)}.
     * @param x X tile index
     * @param y Y tile index
     * @return True if another static blocker was hit
     */
    public final boolean hasBlockerAt(int x, int y) {
        Task actor = Main.getActorAt(x, y);
        while (actor != null) {
            // The caller itself is skipped, so its own entry never blocks it.
            if (actor != this && actor.isStatic() && canTarget(actor)) return true;
            actor = actor.getParent();
        }
        return false;
    }

    public long position;
    /**
     * Clears the shot and burst counts, so isIdle holds again, and Unit.hitsTaken.
     */
    public static final void reset() {
        lockDepth = 0;
        batchDepth = 0;
        Unit.hitsTaken = 0;
    }

    /** Fires the unit's weapon at its target and counts the shot as in flight. */
    public static final void launchMover(Unit unit) {
        // The weapon id becomes the mover's weight, which rangeOf and finishMove use for their
        // table lookups; the target is the unit's projectile position.
        Mover mover = Mover.spawnTracked(Main.instance, (byte) 21, unit.getWeapon(), unit.position, unit.projectile.position, unit.friendly, false);
        mover.setRange(tileDistance(unit.position, unit.projectile.position));

        // applyMoveEffect reads flightRange, so it must follow setRange.
        applyMoveEffect(mover, unit);

        // Matched by endLaunch when the mover hits or leaves the map.
        lockDepth++;
    }

    private static final int rangeOf(int weaponType) {
        // Column 2 of table 13: the distance within which strength and hit chance are not reduced.
        return Main.tableValue(13, weaponType, 2);
    }

    private static final int radiusOf(int weaponType) {
        // Column 1 of table 13: the value that baseValue scales.
        return Main.tableValue(13, weaponType, 1);
    }

    /**
     * Beyond the effective range strength falls in proportion: base 8, range 5 and distance 10
     * give 8 * 5 / 10 = 4.
     */
    public static final int computeStrength(int weaponType, int dMax, boolean homing, boolean forceUse) {
        int dEffective = rangeOf(weaponType);
        int strength = baseValue(weaponType, homing, forceUse);
        if (dMax > dEffective) {
            strength = strength * dEffective / dMax;
        }
        return strength;
    }

    public static final int baseValue(int weaponType, boolean homing, boolean forceUse) {
        int radius = radiusOf(weaponType);

        // The multiplier runs from 4 to 10 elevenths of column 1, or from 8 to 10 when homing or
        // forceUse is set; with column value 22 that gives 8 to 20, or 16 to 20.
        int minimum = !homing && !forceUse ? 4 : 8;
        int value = (minimum + Main.nextRandomBelow(11 - minimum)) * radius / 11;
        // Weapon types 8 and up are cut to 2/3 at difficulty 0 and to 4/5 at difficulty 1 unless
        // Unit.retreatDisabled is set; 20 becomes 13 at difficulty 0.
        if (weaponType >= 8) {
            if (Unit.retreatDisabled);
            else if (Main.difficulty == 0) value = (value << 1) / 3; // *2 / 3
            else if (Main.difficulty == 1) value = (value << 2) / 5; // *4 / 5
        }
        return value;
    }

    /** Tile distance measured as |dx| + |dy|. */
    public static final int tileDistance(long a, long b) {
        int ax = Main.pointX(a) >> 16;
        int ay = Main.pointY(a) >> 16;
        int bx = Main.pointX(b) >> 16;
        int by = Main.pointY(b) >> 16;

        // Tiles (1, 1) and (4, 3) are 5 apart.
        return sumAbs(by - ay, bx - ax);
    }

    public static final int sumAbs(int dy, int dx) {
        return Main.abs(dy) + Main.abs(dx);
    }

    public static final boolean canStep(Mover mover, int tx, int ty, int x, int y, int distanceFromOrigin) {
        // A tile where Main.stopsShotAt holds always ends the flight.
        if (Main.stopsShotAt(tx, ty, distanceFromOrigin)) return false;

        return canPassThrough(mover, tx, ty, x, y, distanceFromOrigin);
    }

    /** Returns true while the mover may keep going through the tile. */
    public static final boolean canPassThrough(Mover mover, int tx, int ty, int x, int y, int distanceFromOrigin) {
        // originTileX and originTileY hold the origin tile, set by the constructor, so distanceFromOrigin is
        // the distance travelled from the launch tile.
        if (distanceFromOrigin < 1) return true;
        // Away from the launch tile (distance other than 1, and not a diagonal neighbour of the
        // origin), only a point within 4 pixels of the tile's fixedPoint on both axes can be
        // stopped, and then only by a blocker found by hasBlockerAt.
        if (distanceFromOrigin != 1 && (
                    Main.abs(mover.originTileX - tx) != 1
                    || Main.abs(mover.originTileY - ty) != 1)) {
            int h = Main.abs(x - Main.pointX(Main.fixedPoint(tx, ty)));
            int v = Main.abs(y - Main.pointY(Main.fixedPoint(tx, ty)));
            if (Main.fromFixed(h) >= 4 || Main.fromFixed(v) >= 4) return true;

            if (!mover.hasBlockerAt(tx, ty)) {
                return true;
            }
            return false;
        } else {
            // Beside the launch tile, only a unit whose friendly flag differs from the mover's
            // stops the shot.
            Unit unit;
            if ((unit = Main.getObjectAt(tx, ty)) != null) {
                if ((mover.friendly && !unit.friendly) || (!mover.friendly && unit.friendly)) return false;
            }
            return true;
        }
    }

    private static final void applyMoveEffect(Mover mover, Unit unit) {
        int dEffective = rangeOf(mover.weight);
        int distanceFromOrigin = mover.flightRange;
        // Hit chance is 60 to 99, moved by 5 per difficulty step from 2 for shots by non-friendly
        // units. Beyond the effective range it falls with the squared ratio: 80 at range 4 and
        // distance 8 gives 80 * 16 / 64 = 20.
        int hitChanceOnMove = 100 - 40 + Main.nextRandomBelow(40) + (unit.friendly? 0 : (Main.difficulty - 2) * 5);

        if (distanceFromOrigin > dEffective) {
            hitChanceOnMove = hitChanceOnMove * dEffective * dEffective / (distanceFromOrigin * distanceFromOrigin);
        }

        // hit roll: if missed, the target is moved off in a random direction
        if (hitChanceOnMove > Main.nextRandomBelow(100)) return;
        // On a miss, packRotated(random 0 to 359, misDeg) is added to the target, and the range is
        // recomputed for the new target. misDeg grows with the miss margin and the fixed-point
        // travel: hit chance 20 on a straight 5-tile shot gives 80 * 327680 / 500 = 52428.
        long travel = Main.subtractPacked(mover.target, mover.origin);
        int misDeg = (100 - hitChanceOnMove) * (Main.abs(Main.pointX(travel))
                + Main.abs(Main.pointY(travel))) / 500;
        int degRoll = Main.nextRandomBelow(360);
        long misMerge = Main.packRotated(degRoll, misDeg);
        mover.target = Main.addPacked(mover.target, misMerge);
        mover.setRange(tileDistance(mover.origin, mover.target));
    }

    public static final void endLaunch() { lockDepth--; }
    public static final boolean isIdle() { return lockDepth == 0 && batchDepth == 0; }
    public static final boolean isBatchIdle() { return batchDepth == 0; }
    /**
     * When the last burst ends the held work is flushed and visibility refreshed; lockDepth is not
     * checked here.
     */
    public static final void endBatch() {
        batchDepth--;
        if (batchDepth == 0) {
            Main.flushPending();
            Main.updateVisibility();
        }
    }

    public static final void finishMove(Mover mover, boolean hit) {
        // Column 3 of table 13 picks the effect: 0 strikes the single tile, and a value above 0 is
        // the radius of a burst.
        int radius = Main.tableValue(13, mover.weight, 3);
        int strength;

        // Below 1, strength is scaled by the distance flown; bursts use baseValue with forceUse,
        // giving 8 to 10 elevenths of column 1.
        if (radius < 1) {
            strength = computeStrength(mover.weight, tileDistance(mover.origin, mover.position), false, false);
        } else {
            strength = baseValue(mover.weight, false, true);
        }
        if (radius == 0) {
            boolean hitSomething = false;
            int dx = mover.getX();
            int dy = mover.getY();
            Unit who = Main.getObjectAt(dx, dy);
            if (who != null) {
                who.takeDamage(mover.origin, strength);
                hitSomething = true;
            }
            // check what's on the tile and blow it up
            byte tile = Main.tileAt(dx, dy);
            // A tile that cannot break, or a restricted game with no charges left, stays intact;
            // kind 17 is created only when no unit was struck.
            if (!Main.isBreakableTile(tile) || (Main.isRestricted() && Main.charges <= 0)) {
                if (!hitSomething) create(Main.instance, (byte) 17, 0, mover.position);
            } else if (tile == 41) {
                // this tile explodes in a strong burst
                startBurst(mover.getX(), mover.getY(), 100, 2, false);
            } else {
                create(Main.instance, (byte) 18, 0, mover.position);
                // The tile becomes 20, and its cell and the left, upper and upper-left neighbour
                // cells are invalidated.
                Main.paintTile(dx, dy, (byte) 20, false);
                Main.invalidateCell(dx, dy);
                Main.invalidateCell(dx - 1, dy);
                Main.invalidateCell(dx, dy - 1);
                Main.invalidateCell(dx - 1, dy - 1);
            }
        } else {
            int x = mover.getX();
            int y = mover.getY();
            startBurst(x, y, strength, radius, false);
        }

        // With hit true the shot no longer counts as in flight.
        if (hit) {
            endLaunch();
            Main.updateVisibility();
        }
    }

    public static final void startBurst(int x, int y, int strength, int radius, boolean ignoreProtector) {
        batchDepth++;
        // Weight radius + 1 sets the length and size of the kind 5 explosion; that task's removal
        // after 1000 ms calls endBatch.
        create(Main.instance, (byte) 5, radius + 1, Main.fixedPoint(x, y));

        splashDamage(x, y, strength, radius, ignoreProtector);
    }

    private static final void splashDamage(int x, int y, int strength, int radius, boolean ignoreProtector) {
        // Damage drops by a tenth of strength per tile of Manhattan distance, so strength 50 deals
        // 50 at the centre and 40 two tiles away.
        int strengthFalloff = strength * 10 / 100;

        // calc dmg from origin
        for (int i = y - radius; i <= y + radius; i++) {
            if (i >= Main.mapHeight || i < 0) continue;
            for (int j = x - radius; j <= x + radius; j++) {
                if (j >= Main.mapWidth || j < 0) continue;
                // Only tiles inside the diamond |dx| + |dy| <= radius count, and rows and columns
                // off the map are skipped.
                if (sumAbs(i - y, j - x) <= radius) {
                    Unit struck = Main.getObjectAt(j, i);
                    if (struck != null) {
                        struck.takeDamage(Main.fixedPoint(x, y), strength
                            - (Main.abs(y - i) + Main.abs(x - j)) * strengthFalloff);
                        // Each struck unit is exhausted with chance 40 in 100, or always when
                        // ignoreProtector is set.
                        if (ignoreProtector || Main.nextRandomBelow(100) < 40) struck.exhaust();
                    }
                }
            }
        }
        Main.updateVisibility();
    }
}
