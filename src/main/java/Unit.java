/**
 * Models one combat unit on the tile map, friendly or enemy, as a small state machine that onTick
 * advances: state 0 reads player keys, and states 1, 2, 3, 4 and 6 finish a turn, a step, a tile
 * use, an order reset and an attack animation before returning to 0. Each state change goes
 * through setState, which deducts that state's move-point cost, and beginTurn refills move points
 * and shield at the start of a turn. Scripted and AI behaviour comes from planAction, which starts
 * at most one action per call and reports whether it did. Hit points, speed and equipment values
 * come from Main's tables 12, 13 and 14, and takeDamage sends hits through the shield before hp.
 */
public final class Unit extends Task {

    // === Side & type ===
    public boolean friendly;
    /**
     * Row of Main table 12 that supplies base hp (column 0), move points (column 1), weapon
     * (column 2) and accessory (column 3).
     */
    public int typeId;
    /**
     * Read by planAction: 1 patrols, 2, 3 and 4 follow a path, and 4 also rules out attacking and
     * is reset to 0 when its path ends.
     */
    public byte aiState;

    // === Movement & facing ===
    public byte facing;
    /**
     * Spent by setState and never below 0, because setMovePoints clamps it.
     */
    private int movePoints;
    /**
     * Starts at table 12 column 1 and is then shifted by setWeapon and setAccessory, which take
     * off the new item's value after giving back the old one's.
     */
    public int maxMovePoints;
    /**
     * "A" followed by the current move points, rebuilt on every setMovePoints call; 12 points give
     * "A12".
     */
    public String moveText;

    // === Combat state ===
    public byte state;
    private int stateArg;
    /**
     * 0 means no order, orderAttack sets 1, and 2 makes isMoving true, which stops handleInput
     * from reading direction and fire keys; cancelAction returns it to 0.
     */
    public byte orderKind;
    /**
     * The aim marker placed by launchProjectile; at most one exists per unit, since a new one
     * removes the old, and cancelAction clears it.
     */
    public Mover projectile;

    // === Command queue ===
    public int targetIndex;
    /**
     * Walks planAction's attack through its calls: 0 places the aim, 1 starts the state-6
     * animation, and the next call resets it to 0; beginTurn also zeroes it.
     */
    public int attackStep;
    /**
     * -1 means no command, 1 uses the faced tile and 2 steps; planAction sets it back to -1 once
     * the command has been carried out.
     */
    public byte cmdType;
    /**
     * Direction for the current command, and the patrol heading when aiState is 1, where it
     * rotates 1, 2, 4, 8 after each step.
     */
    public byte cmdDir;

    // === AI working state ===
    private boolean aiWait;
    /**
     * Both start at -1 and are passed to Main.pathDirectionAt; pathStep is advanced by
     * Main.nextPathStep after each successful path step.
     */
    public int pathStep;
    public int pathIndex;

    // === Hit tracking ===
    public boolean wasHit;
    /**
     * exhaust sets this to 1, and beginTurn lifts exhaustion only once it is 0 or below.
     */
    public int restTurns;
    /**
     * While set, planAction does nothing and beginTurn skips the move-point refill.
     */
    public boolean exhausted;
    public byte spareByte;

    // === HP ===
    private int hp;
    public int maxHp;
    /**
     * Can end below zero after a hit that breaks through it; draw shows it instead of hp only
     * while it is positive.
     */
    private int shieldHp; // shield HP
    public String hpText;

    // === Equipment ===
    private byte[] equipped; // [0]=weapon, [1]=accessory
    /**
     * Starts at -1; hasAmmo is true only for a positive count, and attacks in planAction require
     * it.
     */
    public int ammo;
    /**
     * Direction from this unit toward the source of the last hit; planAction turns to face it once
     * after being hit.
     */
    public byte queuedDir;

    /**
     * When set, takeDamage skips the chance of exhausting a unit after a very heavy hit.
     */
    public static boolean retreatDisabled;

    /**
     * Shared by all units so that a held key 55, 57 or 48 acts once; it is released on the first
     * input pass where none of them is held.
     */
    private static boolean keyHandled;
    /**
     * Counts hits across all units; advanceAnimation will not end an attack while this is
     * non-zero.
     */
    public static int hitsTaken;
    // Hides the unit's name label; nothing in the game sets it.
    public static boolean hideNames;
    public static boolean roundActive;
    /**
     * Ticks spent in the current state, reset to 0 by setState; operateFacedTile and
     * advanceAnimation time their steps by it.
     */
    private int stateTicks;

    /**
     * Set by requestWait; for the selected friendly unit handleInput turns it into state 4, and it
     * blocks planAction unless the call is a retry.
     */
    private boolean waitRequested;

    /**
     * Reads maxMovePoints and maxHp from table 12 and marks all three equipment slots empty with
     * -1; hp itself is filled in by onActivate.
     */
    public Unit(Main g, byte type, int id, boolean friendly, int typeId) {
        super(g, type, id);
        dirty = true;
        this.friendly = friendly;
        this.typeId = typeId;
        maxMovePoints = Main.tableValue(12, this.typeId, 1);
        maxHp = Main.tableValue(12, this.typeId, 0);
        equipped = new byte[3];
        for (int i = 0; i < 3; i++)
            equipped[i] = -1;
        pathStep = -1;
        pathIndex = -1;
        aiState = 0;
        cmdType = -1;
        ammo = -1;
    }

    public final void onActivate() {
        facing = 4;
        waitRequested = false;
        restTurns = 0;
        exhausted = false;
        // With move points refilled before stop, and stop entering state 0, which costs nothing,
        // the unit starts at its full maximum.
        setHp(maxHp);
        cancelAction();
        setMovePoints(maxMovePoints);
        stop();
    }

    public final void draw() {
        if (isDead()) return;
        // Friendly units always show their bar; enemies only when ready or when
        // Main.showHealthBars is set.
        if (friendly || ready || Main.showHealthBars) {
            int hbX = pixelX - 16 + 6 + 1;
            int hbY = pixelY - 16;
            // Type 0 draws a 14 by 14 frame from image 12, types 1 to 6 draw no sprite but keep
            // the bar, and types 7 and up use image 65 + (typeId - 7) with 16 by 16 frames. The
            // frame is picked by the facing's direction index. The bar sits at pixelX - 9, or
            // pixelX - 6 for type 0.
            if (typeId <= 6) {
                if (typeId == 0) {
                    hbX = pixelX - 14 + 6 + 2;
                    hbY = pixelY - 14;
                    Main.drawBlockWithOverlap(
                            pixelX,
                            pixelY,
                            12,
                            getDirectionValue(),
                            4,
                            3,
                            14,
                            14);
                }
            } else {
                Main.drawBlockWithOverlap(
                        pixelX,
                        pixelY,
                        65 + (typeId - 7),
                        getDirectionValue(),
                        4,
                        3,
                        16,
                        16);
            }

            // While a shield remains the bar shows it against the accessory's maximum (table 14
            // column 1) in its own colour; otherwise it shows hp against maxHp.
            if (shieldHp > 0) {
                Main.drawHitPoint(
                        this,
                        hbX,
                        hbY,
                        shieldHp,
                        Main.tableValue(14, equipped[1], 1),
                        8969727);
            } else {
                Main.drawHitPoint(this, hbX, hbY, hp, maxHp, 13369344);
            }
        }
    }

    public final boolean isBlocking() { return false; }

    public final boolean canTarget(Task other) {
        // Objects of kind 16 are picked up by friendly units for 10 points and removed, and
        // ignored by enemies; neither counts as a target. The cast below relies on kind 0 always
        // being a Unit.
        if (other.kind == 16 && friendly) {
            Main.addScore(10);
            other.remove();
            return false;
        }
        if (other.kind == 16 && !friendly) return false;
        if (isDead()) return false;
        if (other.kind == 0)
            if (((Unit) other).isDead()) return false;
        return true;
    }

    public final boolean isStatic() { return true; }

    public final void requestWait() {
        waitRequested = true;
        cancelAction();
    }

    public final void onTick() {
        // The camera follows the selected unit only while it is idle with no aim marker, all tasks
        // are idle, and it is friendly or ready.
        if (Main.getSelectedUnit() == this && Main.isPlayerListActive())
            if (state == 0 && projectile == null && Task.isIdle())
                if (friendly || ready)
                    Main.centerCamera(position);
        switch (state) {
            case 0: handleInput(); break;
            case 1: finishTurning(); break;
            case 2: finishStep(); break;
            case 3: operateFacedTile(); break;
            case 4: resetOrder(); break;
            case 6: advanceAnimation(); break;
            // Any state without a handler, such as 5, drops straight back to idle.
            default: stop(); break;
        }
    }

    /**
     * Returns true when the unit is busy or has just started a step of work, and false when there
     * is nothing more to do this turn. Checks run in a fixed priority: hit reaction, explicit
     * command, attack, path following, patrol. A retried call skips the hit reaction and ignores
     * aiWait and waitRequested.
     */
    public final boolean planAction(boolean retried) {
        if (!isStateIdle()) return true;
        if (!exhausted && (retried || (!aiWait && !waitRequested))) {
            // Reacts once to a hit when out of ammo: if a 1-point turn is affordable it faces the
            // attacker, and it returns true even when already facing that way.
            if (!retried && wasHit && !hasAmmo() && canAffordMove(1)) {
                if (queuedDir != 0 && queuedDir != facing) startTurning(queuedDir);
                wasHit = false;
                return true;
            }
            switch (cmdType) {
                case 1:
                    // Each call does one stage: a first call only turns, a later one uses the
                    // tile. canAffordMove(3) checks the 4 points that state 3 will charge.
                    if (cmdDir != 0 && canAffordMove(3)) {
                        if (cmdDir != facing) {
                            startTurning(cmdDir);
                            return true;
                        }
                        cmdType = -1;
                        tryUseFacedTile();
                        return true;
                    }
                    break;
                case 2:
                    if (cmdDir != 0 && canAffordMove(2)) {
                        if (cmdDir != facing) {
                            startTurning(cmdDir);
                            return true;
                        }
                        // A blocked step returns false and keeps the command for a later call.
                        if (tryMove(cmdDir)) {
                            cmdType = -1;
                            return true;
                        }
                        return false;
                    }
                    break;
            }
            // Needs a weapon, ammo, the 14 points of state 6, and aiState other than 4. Three
            // successive calls first place the aim at the target (from Main.units for friendly
            // units, from Main.playerUnits for others), then start the animation, then reset
            // attackStep and report true only when not retrying.
            if (equipped[0] >= 0 && hasAmmo() && canAffordMove(6)
                    && aiState != 4) {
                switch (attackStep) {
                    case 0:
                        orderAttack(
                                friendly
                                        ? Main.units[targetIndex].position
                                        : Main.playerUnits[targetIndex].position);
                        Main.enemyActed = true;
                        break;
                    case 1:
                        setState((byte) 6, 0);
                        break;
                    default:
                        attackStep = 0;
                        if (retried) return false;
                        else return true;
                }
                attackStep++;
                return true;
            } else if (aiState == 2 && movePoints > 18
                    || (aiState == 3 || aiState == 4)
                    && canAffordMove(2)) {
                byte dir;
                // Direction 0 marks the end of the path; aiState 4 then ends the plan with false,
                // the others with true.
                if ((dir = Main.pathDirectionAt(pathIndex, pathStep)) != 0) {
                    if (dir != facing) {
                        startTurning(dir);
                        return true;
                    }
                    if (tryMove(dir)) {
                        pathStep = Main.nextPathStep(this);
                        return true;
                    }
                    return false;
                }
                if (aiState == 4) {
                    aiState = 0;
                    return false;
                }
                aiState = 0;
                return true;
            } else if (aiState == 1 && movePoints > 18) {
                // There is a 40% chance of pausing; the unit still moves when the tile ahead is
                // open. Setting aiWait afterwards blocks further non-retried calls until beginTurn
                // clears it.
                aiWait = Main.nextRandomBelow(100) < 40;
                if (Main.isOpenTile(frontCell()) || !aiWait) {
                    if (cmdDir != facing) {
                        startTurning(cmdDir);
                        return true;
                    }
                    byte oldDir = cmdDir;
                    // Rotate the patrol direction clockwise for the next step
                    switch (cmdDir) {
                        case 1: cmdDir = 2; break;
                        case 2: cmdDir = 4; break;
                        case 4: cmdDir = 8; break;
                        case 8: cmdDir = 1; break;
                    }
                    aiWait = true;
                    return tryMove(oldDir);
                }
            }
            return false;
        }
        return false;
    }

    private final boolean isStateIdle() { return state == 0; }

    public final boolean hasAmmo() {
        if (ammo > 0) return true;
        return false;
    }

    // Move-point cost of an action or state
    private static int moveCost(int code) {
        // canAffordMove codes share these numbers with states, so checking action 3 asks for
        // exactly what state 3 charges; unknown codes cost nothing.
        switch (code) {
            case 0: return 0;
            case 1: return 1;
            case 2: return 4;
            case 3: return 4;
            case 4: return 0;
            case 6: return 14;
            default: return 0;
        }
    }

    public final boolean canAffordMove(int action) {
        int cost;
        // A friendly unit that falls short shows message 40 with the cost filled in; with 3
        // points, canAffordMove(2) fails and reports 4.
        if ((cost = moveCost(action)) <= movePoints) return true;
        if (friendly && action != 7) {
            StringBuffer sb = new StringBuffer(Main.getString(40));
            Main.replacePlaceholder(sb, 0, String.valueOf(cost));
            Main.setMessageBuffer(sb);
        }
        return false;
    }

    public final void stop() {
        setState((byte) 0, 0);
    }

    private final void handleInput() {
        byte dir;
        // Input is read only for the selected, living friendly unit while the player list is
        // active.
        if (friendly && !isDead() && Main.isPlayerListActive() && Main.getSelectedUnit() == this) {
            if (waitRequested) {
                waitRequested = false;
                setState((byte) 4, 0);
                return;
            }
            // Movement keys are ignored during a move order; with an aim marker out, key 8 or key
            // 53 fires through finishAttack instead of stepping.
            if (!isMoving())
                if (hasProjectile()) {
                    if (Main.isKeyPressed(8) || Main.isKeyHeldRaw(53)) {
                        Main.clearHeld();
                        Main.clearPressed();
                        finishAttack();
                    }
                } else {
                    byte pad;
                    dir = (byte) Main.readDirectionKey();
                    // A non-zero key mask overrides the direction key.
                    if ((pad = (byte) Main.getKeyMask()) != 0) dir = pad;
                    if (dir != 0) {
                        // A new direction costs a 1-point turn and clears held keys, so holding a
                        // direction turns first and steps only on a later press.
                        if (dir != facing) {
                            if (canAffordMove(1)) startTurning(dir);
                            Main.clearHeld();
                            return;
                        }
                        if (canAffordMove(2)) {
                            orderKind = 0;
                            tryMove(dir);
                        }
                        return;
                    }
                    if (Main.isKeyPressed(8) || Main.isKeyHeldRaw(53)) {
                        if (Main.canUseTileAt(
                                this, frontX(), frontY())
                                && canAffordMove(3))
                            tryUseFacedTile();
                        Main.clearHeld();
                        Main.clearPressed();
                    }
                }
            // Key 55 cancels an active order, or, with a weapon and 14 points to spare, places the
            // aim at the current target; key 57 and, under alternate controls, key 48 pass actions
            // 72 and 73 to Main.
            if (!keyHandled && Main.isKeyHeldRaw(55)) {
                keyHandled = true;
                if (orderKind != 0) cancelAction();
                else if (equipped[0] >= 0) {
                    if (!canAffordMove(6)) return;
                    orderAttack(-1);
                }
                Main.clearHeld();
                Main.clearPressed();
            } else if (!keyHandled && Main.isKeyHeldRaw(57)) {
                keyHandled = true;
                Main.handleAction(72);
                Main.clearHeld();
                Main.clearPressed();
            } else if (!keyHandled && Main.isKeyHeldRaw(48)) {
                keyHandled = true;
                if (game.usesAlternateControls()) {
                    Main.handleAction(73);
                    Main.clearHeld();
                    Main.clearPressed();
                }
            } else keyHandled = false;
        }
    }

    private void startTurning(byte dir) {
        // Facing changes at once; state 1 only charges its 1 point and waits one tick before
        // finishTurning refreshes visibility.
        setFacing(dir);
        setState((byte) 1, dir);
    }

    private final void finishTurning() {
        Main.updateVisibility();
        stop();
    }

    private boolean tryMove(byte dir) {
        if (!friendly) cancelAction();
        boolean move = false;
        // Callers always face dir before calling, so (nx, ny) is also the frontX and frontY tile
        // used below.
        int nx = getX() + Main.dirDx(dir);
        int ny = getY() + Main.dirDy(dir);
        if (!Main.isSolidAt(this, nx, ny, true)) move = true;
        else if (!friendly && Main.canUseTileAt(this, frontX(), frontY())) {
            setState((byte) 3, 0);
            operateFacedTile();
            move = !Main.isSolidAt(this, nx, ny, true);
        }
        if (!move) return false;
        setState((byte) 2, dir);
        return true;
    }

    private final void finishStep() {
        // The position only changes here, one tick after the step starts, before interaction and
        // visibility are updated.
        setPosition(Main.fixedPoint(frontX(), frontY()));
        stateTicks = 4;
        if (friendly || Main.getSelectedUnit() == this)
            Main.centerCamera(position);
        Main.tryInteract(this);
        Main.updateVisibility();
        stop();
    }

    private final void advanceAnimation() {
        // State 6 runs on a tick count: tick 0 centres the camera, tick 3 launches the mover, and
        // from tick 4 on it waits for all tasks to go idle with no hits pending before returning
        // to idle.
        if (stateTicks == 0) {
            Main.centerCamera(
                    position);
        } else if (stateTicks >= 3) {
            if (stateTicks == 3) {
                Task.launchMover(this);
            } else if (Task.isIdle() && hitsTaken == 0) {
                stop();
                // Dead units and enemies also drop their order and aim marker after the attack.
                if (isDead() || !friendly) cancelAction();
                Main.updateVisibility();
            }
        }
        stateTicks++;
    }

    private void tryUseFacedTile() {
        if (Main.canUseTileAt(this, frontX(), frontY())) {
            Task target = Main.getObjectAt(frontX(), frontY());
            Unit enemy = null;
            if (target != null && target.kind == 0)
                enemy = (Unit) target;
            // The tile is used only when nothing stands on it, or a dead unit with no parent lies
            // there; anything else gives a friendly unit message 19.
            if (target == null
                    || enemy != null
                    && enemy.isDead()
                    && target.getParent() == null) {
                setState((byte) 3, 0);
                return;
            }
            if (friendly) Main.setMessage(Main.getString(19));
        }
    }

    private final void operateFacedTile() {
        boolean replaced = false;
        // All changes happen on the first tick; later ticks just wait for Task.isBatchIdle before
        // returning to idle.
        if (stateTicks == 0) {
            int x2 = frontX();
            int y2 = frontY();
            if (friendly || Main.getSelectedUnit() == this)
                Main.centerCamera(position);
            byte beacon = Main.getCellAt(x2, y2);
            byte terrain = Main.tileAt(x2, y2);
            boolean nearResource = terrain == 98;
            switch (beacon) {
                case 56:
                case 58:
                case 60:
                    // Cells 56, 58 and 60 switch to the next value and 57, 59 and 61 back; in
                    // effect a friendly unit is refused, with message 42, only when switchesLocked
                    // is set and the front tile is 98.
                    if (!Main.switchesLocked || !nearResource
                            || !(
                                    friendly || typeId != 10 && typeId == 10)) {
                        Main.setCell(x2, y2, (byte) (beacon + 1));
                        Main.updateVisibility();
                    } else if (friendly) Main.setMessage(Main.getString(42));
                    break;
                case 57:
                case 59:
                case 61:
                    Main.setCell(x2, y2, (byte) (beacon - 1));
                    Main.updateVisibility();
                    // Switching back also repaints a front tile of 98 as tile 0 for friendly
                    // units.
                    if (friendly && Main.tileAt(x2, y2) == 98)
                        Main.paintTile(x2, y2, (byte) 0,
                                false);
                    break;
            }
            switch (terrain) {
                case 30:
                    if (Main.canEnter(this)) {
                        Main.paintTile(x2, y2, (byte) 31, true);
                        replaced = true;
                    }
                    break;
                case 31:
                    if (Main.canEnter(this)) {
                        Main.paintTile(x2, y2, (byte) 30, true);
                        replaced = true;
                    }
                    break;
            }
            // A swapped 30 or 31 tile marks its cell and the three neighbours above and to the
            // left for redraw.
            if (replaced) {
                Main.invalidateCell(x2, y2);
                Main.invalidateCell(x2 - 1, y2);
                Main.invalidateCell(x2, y2 - 1);
                Main.invalidateCell(x2 - 1, y2 - 1);
            }
        } else if (Task.isBatchIdle()) stop();
        stateTicks++;
    }

    private final void resetOrder() {
        orderKind = 0;
        stop();
    }

    /**
     * Every state change restarts stateTicks at 0 and charges moveCost of the new state. So turning
     * (1) costs 1, stepping (2) and tile use (3) cost 4, the attack animation (6) costs 14, and
     * states 0 and 4 are free.
     */
    private void setState(byte s, int arg) {
        this.state = s;
        this.stateArg = arg;
        stateTicks = 0;
        // An action taken by a visible unit that is not selected selects it and flags that an
        // enemy acted; states 0 and 4 never do.
        if (s != 4 && s != 0 && Main.getSelectedUnit() != this && (ready || Main.showHealthBars)) {
            Main.selectUnit(this, true);
            Main.enemyActed = true;
        }
        chargeStateCost();
    }

    public final void beginTurn() {
        waitRequested = false;
        attackStep = 0;
        if (isDead()) return;
        // Units of type 14 skip the whole refresh.
        if (typeId != 14) {
            if (restTurns <= 0) exhausted = false;
            if (!exhausted)
                if (hp < (maxHp >> 1)) {
                    int hpBase = Main.min(maxMovePoints, maxMovePoints * hp / (maxHp >> 1) + 16);
                    setMovePoints(
                            Main.min(hpBase, movePoints + 3 + (hpBase >> 2)));
                } else setMovePoints(maxMovePoints);
            // An accessory whose table 14 column 2 is 1 regains column 5 of shield each turn,
            // capped at column 1.
            if (getAccessory() >= 0
                    && Main.tableValue(14, getAccessory(), 2)
                            == 1) {
                shieldHp =
                        Main.min(shieldHp
                                + Main.tableValue(14, getAccessory(), 5), Main.tableValue(14, getAccessory(), 1));
            }
            aiWait = false;
            // An invalid command direction falls back to the current facing.
            if (Main.directionIndex(cmdDir) == -1) cmdDir = facing;
        }
    }

    public final void takeDamage(long fromPos, int dmg) {
        if (isDead()) return;
        queuedDir = (byte) Main.directionBetween(position, fromPos);
        wasHit = true;
        // The damage popup appears at a small random offset from the unit.
        long dTo = Main.addOffset(position, Main.randomBetween(0, 3));
        // The shield absorbs damage first and any overflow goes to hp. For example, a shield of 3
        // hit for 5 leaves shieldHp at -2 and takes 2 from hp. Popup kind 2 means the shield only, and
        // kind 3 means hp was hurt.
        if (shieldHp > 0) {
            shieldHp -= dmg;
            if (shieldHp < 0) {
                setHp(hp + shieldHp);
                Task.create(
                        game,
                        (byte) 3, dmg,
                        dTo);
            } else Task.create(
                    game,
                    (byte) 2, dmg,
                    dTo);
        } else {
            setHp(hp - dmg);
            Task.create(
                    game,
                    (byte) 3, dmg,
                    dTo);
        }
        hitsTaken++;
        // A single hit of at least maxHp has a 50% chance to exhaust the unit, unless retreat is
        // disabled.
        if (!retreatDisabled && maxHp <= dmg && Main.nextRandomBelow(100) < 50) {
            Main.setMessage(Main.getString(38));
            exhaust();
        }
        // hp is clamped to 0 because isDead tests for exactly 0; later hits return early, so each
        // death is reported once.
        if (hp <= 0) {
            hp = 0;
            Main.onUnitKilled(this);
        }
    }

    public final void exhaust() {
        setMovePoints(0);
        restTurns = 1;
        exhausted = true;
    }

    public final boolean isDead() {
        if (hp == 0) return true;
        return false;
    }

    public final void setFacing(int dir) {
        // Direction 0 means no input, so the current facing is kept.
        if (dir == 0) return;
        facing = (byte) dir;
    }

    public final int frontX() { return getX() + Main.dirDx(facing); }

    public final int frontY() { return getY() + Main.dirDy(facing); }

    public final byte frontCell() { return Main.getCellAt(frontX(), frontY()); }

    private final void chargeStateCost() {
        setMovePoints(movePoints - moveCost(state));
    }

    public final void setMovePoints(int points) {
        // Negative values are clamped to 0, so over-charging a state cannot leave a negative
        // balance.
        if (points < 0) points = 0;
        movePoints = points;
        moveText = new StringBuffer().append("A").append(String.valueOf(points)).toString();
    }

    private final int getDirectionValue() {
        return Main.directionIndex(facing);
    }

    public final boolean update() { return true; }

    public final void cancelAction() {
        orderKind = 0;
        if (projectile != null) {
            projectile.remove();
            projectile = null;
        }
        // The camera returns to the selected unit only while the player list is active.
        if (Main.getSelectedUnit() != null && Main.isPlayerListActive())
            Main.centerCamera(Main.getSelectedUnit().position);
        Main.refreshLayout();
    }

    public final void orderAttack(long targetPos) {
        orderKind = 1;
        long tpos = 0;
        // A positive position is used directly; otherwise, given ammo, the aim goes to
        // Main.units[targetIndex] unless it is type 13 or dead, and falls back to the unit's own
        // tile. The marker's type comes from table 13 column 2 of the weapon.
        if (targetPos > 0) tpos = targetPos;
        else if (hasAmmo()
                && (Main.units[targetIndex].typeId != 13 && !Main.units[targetIndex].isDead()))
            tpos =
                    Main.units[targetIndex].position;
        else tpos = Main.fixedPoint(getX(), getY());
        launchProjectile(
                tpos,
                0, Main.tableValue(13, equipped[0], 2));
    }

    private void launchProjectile(long target, int mode, int type) {
        if (projectile != null) {
            projectile.remove();
            projectile = null;
        }
        // The marker spawns at the unit's own position, facing its way, then is moved onto the
        // target before line of sight is computed.
        projectile =
                Mover.spawn(game, (byte) 1,
                        0, position, type,
                        facing, mode);
        projectile.setPosition(target);
        projectile.updateLineOfSight();
        Main.centerCamera(target);
        Main.refreshLayout();
    }

    public final void launchEffect() {
        launchProjectile(
                Main.fixedPoint(getX(), getY()),
                2, -1);
    }

    public final boolean hasProjectile() {
        if (projectile != null) return true;
        return false;
    }

    public final int getWeapon() { return equipped[0]; }

    private void setWeapon(int id) {
        int oldRange = 0;
        int newRange = 0;
        if (equipped[0] >= 0)
            oldRange = Main.tableValue(13, equipped[0], 4);
        if (id >= 0) newRange = Main.tableValue(13, id, 4);
        // Column 4 of table 13 is a move-point penalty. With 40 points, an old weapon at 6 and a
        // new one at 10 give 40 + 6 - 10 = 36.
        maxMovePoints = maxMovePoints + oldRange - newRange;
        equipped[0] = (byte) id;
    }

    private int getAccessory() { return equipped[1]; }

    private void setAccessory(int id) {
        int oldSpeed = 0;
        int newSpeed = 0;
        if (equipped[1] >= 0)
            oldSpeed = Main.tableValue(14, equipped[1], 3);
        // Fitting an accessory refills the shield to its maximum (column 1); removing it empties
        // the shield.
        if (id >= 0) {
            newSpeed = Main.tableValue(14, id, 3);
            shieldHp = Main.tableValue(14, id, 1);
        } else shieldHp = 0;
        maxMovePoints = maxMovePoints + oldSpeed - newSpeed;
        equipped[1] = (byte) id;
    }

    public final boolean isMoving() {
        if (orderKind == 2) return true;
        return false;
    }

    public final void setCommand(byte type, byte dir) {
        cmdType = type;
        cmdDir = dir;
    }

    public final void setHp(int newHp) {
        hp = newHp;
        // hpText is read from Main's shared textBuffer after hp, a slash and maxHp are appended;
        // hp 7 of 20 ends in "7/20".
        Main.setText("H");
        Main.textBuffer.append(hp);
        Main.textBuffer.append("/");
        Main.textBuffer.append(maxHp);
        hpText = Main.textBuffer.toString();
    }

    public final void rearm() {
        // loadStats fits the base gear first, so the setWeapon call below swaps penalties from the
        // base weapon.
        loadStats();
        int wid = Main.tableValue(12, typeId, 2);
        // Types 7 and 8 may draw a weapon up to weaponVariety rows past their base one, and fall
        // back to the base if its tier (table 13 column 0) exceeds maxWeaponTier.
        if ((typeId == 7 || typeId == 8) && Main.weaponVariety > 0) {
            wid += Main.nextRandomBelow(Main.weaponVariety);
            if (Main.tableValue(13, wid, 0) > Main.maxWeaponTier)
                wid = Main.tableValue(12, typeId, 2);
        }
        setWeapon(wid);
    }

    public final void loadStats() {
        setWeapon(Main.tableValue(12, typeId, 2));
        setAccessory(Main.tableValue(12, typeId, 3));
    }

    private final void finishAttack() {
        int dist = Task.tileDistance(position, projectile.position);
        boolean notSameTile = projectile.getX() != getX()
                || projectile.getY() != getY();
        switch (projectile.mode) {
            case 0:
                // Only an aim in mode 0, placed on a different tile at a positive distance, fires,
                // by entering state 6 for 14 points.
                if (notSameTile && canAffordMove(6) && dist > 0)
                    setState((byte) 6, 0);
                break;
        }
    }

    public final int getActionPoints() { return movePoints; }

    // The armour is a full shield: the unit takes the first accessory, whose bar shows it.
    public final void setArmor(int armor) {
        // setAccessory also sets the accessory's speed change and full shield, which the next line
        // overrides with the given armour.
        setAccessory(0);
        shieldHp = armor;
    }
}
