import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, CommandListener, Runnable {

    public static Main instance;

    public static final Object lock = new Object();

    public static Graphics graphics;

    public static int counter;

    private static int[] angleCache = new int[72];

    private static DataInputStream dataStream;

    private static boolean running = true;

    private static final int[] counters = new int[19];

    private static int currentTrack = -1;

    private static boolean paused;
    private static int lastIndex = 0;
    private static int selectedIndex = -1;
    private static boolean dirty3;

    public static int frameTicks;

    // [1] is the current loading step
    public static int[] audioStats = new int[2];

    public static final byte[] stringTable2 = new byte[3859];

    private static byte[][] imageData = new byte[107][];

    private static DataInputStream resourceStream;

    private static int flagMask;

    private static boolean dirty4;
    private static byte[][] fontData = new byte[6][];

    private static int keyBuffer = -1;

    private static long loadStart;

    private static long heldKeysPos;

    private static volatile int loopCount = 0;

    private int cursorX;
    private int cursorY;

    private static final Clock audio = new Clock( null );

    private static int currentState = 0;

    private static int baseA;
    private static int activeCount;

    private static int frameDeadline = Integer.MAX_VALUE;

    private static int bestScore;

    private static int scrollLimit;

    private static int delay;
    private static int lastOpcode = -128;

    public static int difficulty;
    private static boolean flagY;
    private static int mode;

    private static StringBuffer messageBuffer;
    private static int messageStart;

    private static Task currentLayer;

    public static int mapWidth;
    public static int mapHeight;

    private static byte statusByte;
    private static int auxCounter;

    private static Graphics backBuffer = null;
    private static int cacheOriginX = 0;
    private static int cacheOriginY = 0;
    private static boolean[] cacheValid;

    private static int eventCount;

    private static byte currentTile;

    private static int bonusPercent;

    public static int countV;
    public static int closedCount;

    public static Unit[] players = new Unit[1];
    public static int playerCount;
    public static int playerCursor;

    public static Unit[] items = new Unit[20];
    public static int lives;

    private static Unit[] activeList;
    private static int activeListCount;

    private static int levelIndex;
    private static int selectedEntry;
    private static int stateFlags;

    public static int bonus;

    public static boolean editMode;

    // one tile per map cell; the high bit marks a cell
    private static byte[] backBuffer2 = new byte[884];

    /**
     * Parallel arrays: buffer holds the command, bytesG the x and imageData2 the y, all stored as
     * bytes.
     */
    private static byte[] buffer;
    private static byte[] bytesG;
    private static byte[] imageData2;
    private static int counterN;

    public static int[] ints;

    private static byte[][] byteRows;
    private static int[] cycleLengths;
    private static long[] startTimes;

    public static int countD;
    public static long lastTime;
    public static boolean dirty;
    private static Unit pendingObject;
    public static boolean debugMode;

    private static int counterO;

    public static int animStep;

    public static Clock defaultTable = new Clock ( getClock() );

    public static int gameState;

    private static long lastTime4;

    public static int tileWidth;
    public static int tileHeight;
    public static int flags;



    private static final void setTile(int x, int y, byte value)
    {
 
            // No bounds check: the cell index is x + y * mapWidth, so it stays below 884 only for
            // maps that fit.
            backBuffer2[ x + y * mapWidth ] = value;
        
    }



    public static final void paintTile(int x, int y, byte value, boolean force )
    {
        
        byte tile;
        
        tile = stripMark( backBuffer2[ x + y * mapWidth ] );
        
        if ( ( ( tile >= 30 && tile <= 33 ) || tile == 68 ) && !force ) return;
        
        // Tiles below 78 are repainted. Tiles 60 and 61 are repainted only when forced, and tile
        // 98 always is. Path tiles 78 and above are left alone.
        if ( ( tile < 78 && ( force || tile != 60 && tile != 61 ) ) || tile == 98 )
        {
                
            // The stored byte differs from its stripped copy only when the mark bit is set, so the
            // mark is carried over. For example, stored 0x85 becomes tile 5, and the new value
            // gets 0x80 again.
            if ( tile != backBuffer2[ x + y * mapWidth ] )
            {
                
                value |= 0x80;
                
            }
            
            setTile( x, y, value );
            
        }
        
    }

    
    
    public static final void clearTiles()
    {
        
        for ( int k = 0; k < 884; k++ )
        {
            
            backBuffer2[ k ] = 0;
            
        }
        
    }



    public static final int readTileMap ( byte[] byteData, int start, boolean force )
    {
        
        // The first 4 bytes of the section are skipped, followed by one byte per cell in row
        // order.
        int index = start + 4;
        
        for ( int y = 0; y < mapHeight; y++ )
        {
            
            for ( int x = 0; x < mapWidth; x++ )
            {
                
                placeTile( x, y, byteData[ index ], force );             
                
                index++;
                
            }
            
        }
        
        
        
        if ( force )
        {
            
            // turn each item towards an orthogonally adjacent path tile
            for ( int k = 0; k < lives; k++ )
            {
                
                Unit ld = items[k];
                
                boolean adjacent = false;
                
                int x = ld.getX();
                int y = ld.getY();
                
                for ( int i = x - 1; i <= x + 1 && !adjacent; i++ )
                {
                    
                    if ( i < 0 || i >= mapWidth ) continue;
                    
                    for ( int j = y - 1; j <= y + 1 && !adjacent; j++ )
                    {
                        
                        byte tile;
                        
                        // The distance test limits the 3x3 scan to the four neighbours and the
                        // item's own cell. The own cell falls to direction 4. The outer loops stop
                        // at the first match, so columns to the left are tried first.
                        if ( j >= 0 && j < mapHeight && abs( x - i ) + abs( y - j ) <= 1 && ( tile = tileAt( i, j ) ) >= 78 && tile <= 87 )
                        {
                            
                            adjacent = true;
                            
                            int dir = 4;
                            
                            if ( i < x ) dir = 8;
                            else if ( i > x ) dir = 2;
                            else if ( j < y ) dir = 1;

                            ld.setCommand( (byte) 2, (byte) dir );
                            
                            // Path tiles 78..87 give slots 0..9. These match the ten startTimes
                            // entries and the sprite sheet ids used as cycleLengths.
                            ld.targetSlot = tile - 78;
                            
                        }
                        
                    }
                    
                }
                
            }
            
        }
        
        
        
        return index;
    
    }



    public static final int readTileLayer( byte[] byteData, int start )
    {

        // The 4-byte little-endian header here is the entry count and sizes all three parallel
        // arrays.
        counterN = readIntLe( byteData, start );

        int index = start + 4;
        
        int e = 0;
        
        buffer = new byte[ counterN ];
        bytesG = new byte[ counterN ];
        imageData2 = new byte[ counterN ];
        
        for ( int y = 0; y < mapHeight; y++ )
        {
            
            for ( int x = 0; x < mapWidth; x++ )
            {

                e = applyTileCommand( x, y, byteData[ index++ ], e );                    
                
            }
            
        }
        
        return index;
        
    }

    private static final void placeTile( int x, int y, byte type, boolean force )
    {
        
        // Points sit at the cell centre in 16.16 fixed point: x = 3 becomes (3 << 16) + 32768,
        // which is 3.5 cells.
        long position = packPoint( toFixed2( x ) + 32768, toFixed2( y ) + 32768 );
        
        // Object tiles 1..13 and the random tiles 99..101 never reach setTile. Their cell byte is
        // left untouched by this pass.
        if ( isSolidTile2( type ) )
        {
            
            if ( force ) spawnObject( position, type );

        }
        else
        if ( type >= 99 && type <= 101 )
        {
            
            int random;
            
            // Difficulty 0 never spawns. Difficulty 1 uses a threshold of 28 against
            // nextRandomBelow(100), and any other difficulty uses 60.
            if ( force && difficulty != 0 && ( ( random = difficulty == 1 ? 28 : 60 ) > nextRandomBelow( 100 ) ) )
            {
                
                // Tiles 99, 100 and 101 spawn object types 3, 4 and 5.
                spawnObject( position, (byte) ( 3 + ( type - 99 ) ) );
                
            }
                
        }
        else
        {
            
            if ( isMarkerTile( type ) )
            {
                
                // Marker tiles 51..59 create tasks of kind 7..15 and are still written to the map.
                Task.create( instance, (byte) ( 7 + ( type - 51 ) ), 0, position );
                
            }
            
            if ( type >= 78 && type <= 87 )
            {
                
                setStartTime( type - 78, fixedPoint( x, y ) );
                
            }
            
            setTile( x, y, type );
            
        }
        
    }

    private static final int applyTileCommand( int x, int y, byte command, int e )
    {
        
        // Outside edit mode, commands 26 and above are dropped. Command 0 is always dropped and
        // leaves e unchanged.
        if ( command == 0 || !editMode && command >= 26 ) return e;
        
        if ( command >= 1 && command <= 10 )
        {

            // Outside edit mode, the first closedCount of commands 1..10 are skipped. With
            // closedCount 3, commands 1 to 3 are ignored.
            if ( !editMode && ( command - 1 < closedCount ) )
            {
                
                return e;
                
            }
            
            // There is no return after this call, so commands 1..10 also fall through and are
            // recorded and marked below.
            Task.create( instance, (byte) 6, command, fixedPoint( x, y ) );
            
        }
        else
        if ( command >= 22 && command <= 25 )
        {

            Unit ld;
            
            if ( ( ld = getObjectAt( x, y ) ) != null )
            {

                switch ( command )
                {
                    
                    case 22:
                        
                        ld.setFacing(1);
                        
                        break;
                        
                    case 23:
                        
                        ld.setFacing(2);
                        
                        break;
                        
                    case 24:
                        
                        ld.setFacing(4);
                        
                        break;
                    
                    case 25:
                        
                        ld.setFacing(8);
                        
                        break;
                    
                }
                
            }

            return e;
            
        }
        else
        if ( command == 19 )
        {

            Unit ld;

            if ( ( ld = getObjectAt( x, y ) ) != null )
            {

                ld.aiState = 1;
                  
                ld.targetSlot = -1;
                
            }

            return e;
            
        }
        
        
        
        // Commands not handled above are stored in the parallel arrays at slot e and their cell
        // gets the mark bit. The count in the layer header must cover every such cell, or the
        // arrays overflow.
        buffer [ e ] = command;
        
        bytesG [ e ] = (byte) x;
        imageData2 [ e ] = (byte) y;
        
        markTile( x, y );
        
        e++;
        
        return e;
        
    }



    public static final int toFixed2 ( int value )
    {
        
        return value << 16;
        
    }

    private static final void spawnObject( long point, byte type )
    {
        
        if ( type == 2 && playerCursor < playerCount && !editMode )
        {
          
            players[ playerCursor ].place( point );
            
            playerCursor++;
            
        }
        else
        if ( type >= 3 && type <= 9 )
        {
            
            // By operator precedence, type 8 never spawns. Type 9 spawns only in edit mode or when
            // countV is 5.
            if ( ( !editMode && countV != 5 ) && type == 9 || type == 8 ) return;
            
            Unit ld;
            
            ( ld = new Unit( instance, (byte) 0, lives++, false, 7 + ( type - 3 ) ) ).rearm();
            
            ld.place( point );
            
            items[ ld.weight ] = ld;
            
        }
        
    }

    private static final boolean isSolidTile2( byte tile )
    {
        
        if ( tile >= 1 && tile <= 13 ) return true;
        
        return false;
        
    }

    private static final boolean isMarkerTile( byte type )
    {
        
        switch ( type )
        {
            
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                
                return true;
            
            default:
                
                return false;
                
        }
        
    }
 
    

    public static void resetState()
    {

        audioStats[1] = 0;
        
        audioStats[0] = 4;
        
    }

    
    
    public final void startLoading()
    {
            
        try
        {
            
            while ( !refreshIfChanged( stateFlags, -1, -1, true, false ) );
            
            resetState();
                        
            while( !advanceStep() );
               
        }
        catch ( Exception ex )
        {

        }
        
        
        synchronized ( lock )
        {

            handleAction( 61 );
            
        }
        
    }  
    
    
    
    public static final boolean advanceStep()
    {

        // Step 0 falls to default and only advances. Steps 1 to 3 run in order, and step 4 returns
        // true without advancing, so a repeated call waits again.
        switch ( audioStats[1] )
        {
            
            case 1:
                
                readResourceChunk( "/levels", levelIndex, false );
                
                break;
                
            case 2:
                
                loadLevel( stringTable2, 0, false );
                
                break;
                
            case 3:
                
                markCacheDirty();
                
                break;
                
            case 4:
                
                // keep the loading screen up for at least a second
                if ( elapsedTicks() < 1000 )
                {
                    
                    try
                    {
                        
                        // Sleeps for the rest of the second: after 300 ticks it sleeps 700.
                        Thread.sleep( 1000 - elapsedTicks() );
                        
                    }
                    catch ( InterruptedException e )
                    {
                    
                    }
                    
                }
                
                return true;
                
            default:
                
                break;
                
        }
        
        audioStats[1]++;
        
        return false;
        
    }




    public static final int loadLevel( byte[] byteData, int start, boolean force )
    {
        
        // Width and height are signed bytes. Each section returns the index just past itself, so
        // the four reads must stay in this order.
        mapWidth = byteData[start++];
        mapHeight = byteData[start++];
        
        int index = start;
        
        index = readObjects( byteData, index );
        
        // The tile pass receives the inverse of force, so objects are spawned and items turned
        // only when force is false.
        index = readTileMap( byteData, index, !force );
        
        index = readTileLayer( byteData, index );
            
        return readSpriteSheets( byteData, index );
        
    }
    
    
    
    public static final void clearLevel()
    {
        
        releaseCurrent();
        
        drainActors();
        
        clearMessage();
        
        players[0] = null;
        playerCount = 0;
        
        for ( int i = 0; i < lives; i++ )
        {
            
            items[ i ] = null;
            
        }
        
        lives = 0;
        
        
        
        activeList = null;
        activeListCount = 0;
        
        playerCursor = 0;
        
        clearTiles();
        
        clearTileData();
        
        Task.reset();
        
    }
    
    
    
    private static final int readObjects( byte[] byteData, int start )
    {
      
        int index = start + 4;
        
        for ( int y = 0; y < mapHeight; y++ )
        {
            
            for ( int x = 0; x < mapWidth; x++ )
            {
                
                setCell( x, y, byteData[ index ] );
                
                index++;
                
            }
            
        }
        
        return index;
    
    }



    public static final boolean isPlayerListActive()
    {
        
        if ( activeList != players )
        {
            
            return false;
            
        }
        
        return true;

    }



    public static final void selectPlayers()
    {
        
        activeList = players;
        activeListCount = playerCount;
        
        // The current unit is set before turns begin. updateVisibility needs players[0] to be
        // present.
        setCurrent( players[0], true );
        
        for ( int i = 0; i < activeListCount; i++ )
        {
            
            activeList[ i ].beginTurn();
            
        }
        
        updateVisibility();
        
        Unit ld;
        
        if ( ( ld = getCurrent() ) != null )
        {
            
            ld.cancelAction();
            
        }
        
    }



    public static final void selectObjects()
    {
        
        activeList = items;
        activeListCount = lives;
        
        updateVisibility();
        
        for ( int i = 0; i < activeListCount; i++ )
        {
            
            // Only non-friendly items begin a turn.
            if ( !activeList[ i ].friendly )
            {
                
                activeList[ i ].beginTurn();
            
            }
            
        }
        
        Unit ld;
        
        if ( ( ld = getCurrent() ) != null )
        {
            
            ld.cancelAction();
            
        }
    
    }



    public static final void updateVisibility()
    {

        // The ammo fields are zeroed before any test because canReachTarget reads 0 as "no target
        // recorded yet".
        players[0].ammo = 0;

        for ( int k = 0; k < lives; k++ )
        {

            ( (Task) items[ k ] ).ready = false;

            if ( canReachTarget( players[ 0 ], items[ k ], true ) )
            {
                
                ( (Task) items[ k ] ).ready = true;
            
            }

            // Items are zeroed after the player's pass and before their own pass, so each item's
            // ammo and targetIndex end up describing the player.
            items[k].ammo = 0;
            
        }

        ( (Task) players[ 0 ] ).ready = false;

        // The player is marked ready if at least one item other than type 13 can see it.
        for ( int k = 0; k < lives; k++ )
        {
            
            if ( items[k].typeId != 13 )
            {
                
                if ( canReachTarget( items[ k ], players[ 0 ], true ) )
                {
                    
                    ( (Task) players[ 0 ] ).ready = true;
                    
                }
            
            }
            
        }

        Task actor = getHeadActor();

        while ( actor != null )
        {

            Task next = actor;

            // Kind 6 actors become ready only when their cell holds a nonzero command that canPlay
            // accepts and the line from the player is clear. Facing is not checked here.
            if ( next.kind == 6 )
            {

                    next.ready = false;

                    byte type;
                    
                    if ( ( type = getTileType( next.position ) ) != 0 && canPlay( type ) )
                    {
                        
                        if ( hasClearLine( players[ 0 ].position, next.position ) )
                        {
                            
                            next.ready = true;
                            
                        }
                        
                    }
				
            }
            
            actor = next.findNextActive();

        }
      
    }



    public static final boolean hasObjectAt(int x, int y)
    {
        
        if ( getObjectAt( x, y ) != null )
        {
            
            return true;
            
        }
        
        return false;
        
    }
    
    
    
    public static final boolean canReachTarget(Unit from, Unit to, boolean markSeen)
    {

        
        if ( from.isDead() || from.exhausted || to.isDead() )
        {
            
            return false;
            
        }

        int x0 = from.x;
        int y0 = from.y;
        
        int x1 = to.x;
        int y1 = to.y;
       
        int dx = x1 - x0;
        int dy = y1 - y0;
        
        int direction = 360 - directionToAngle( from.facing );
  

        int to2 = angleOfPacked( packPoint( dx, dy ) );
        
        int angle;
        
        // only targets within 90 degrees of the facing direction
        if ( ( angle = abs( angleDiff(direction, to2) ) ) > 90 )
        {
            
            return false;
            
        }
        
        
        
        // Step count is the Manhattan distance in half-cells, since positions are 16.16 fixed
        // point; 3 cells across and 1 down gives (196608 + 65536) >> 15 = 8 samples. A target
        // within half a cell gives 0 steps, so no cell is tested.
        int steps = ( abs( dx ) + abs( dy ) ) >> 15;
        
        int px = -1;
        int py = -1;

      
        // Sampling starts at s = 0 and stops before s = steps, so the viewer's own cell is tested
        // but the target's is not. A cell hit by several consecutive samples is tested once.
        for ( int s = 0; s < steps; s++ )
        {

            int sx = x0 + dx * s / steps;
            int sy = y0 + dy * s / steps;

            int tx = sx >> 16;
            int ty = sy >> 16;

            if (px == tx && py == ty) continue;

            if (isSeenAt(tx, ty, s))
            {

                return false;

            }

            px = tx;
            py = ty;

        }
        
        if ( markSeen )
        {
            
            // A friendly viewer does not take type 13 or 12, or an exhausted type 14, as its
            // target. An ammo of 0 means no target yet; otherwise only a target fewer steps away
            // replaces the current one, so ammo ends up holding the nearest distance.
            if ( ( ( from.friendly && ( to.typeId != 13 && to.typeId != 12 && ( to.typeId != 14 || !to.exhausted ) ) ) || !from.friendly ) && ( from.ammo == 0 || from.ammo > steps ) )
            {
                
                from.targetIndex = to.weight;
                
                from.ammo = steps;
            
            }

            // A non-friendly viewer is passed to markDone for every visible target, not just the
            // nearest one.
            if ( !from.friendly )
            {
                
                markDone( from );
                
            }
                
        }
        
        return true;

    }




    public static final boolean hasClearLine(long from, long to)
    {

        int x0 = unpackX2( from );
        int y0 = unpackY2( from );
       
        int x1 = unpackX2( to );
        int y1 = unpackY2( to );
       
        int dx = x1 - x0;
        int dy = y1 - y0;

        int steps = ( abs( dx ) + abs( dy ) ) >> 15;
        
        int px = -1;
        int py = -1;

      
        for ( int s = 0; s < steps; s++ )
        {

            int sx = x0 + dx * s / steps;
            int sy = y0 + dy * s / steps;

            int tx = sx >> 16;
            int ty = sy >> 16;

            if (px == tx && py == ty) continue;

            if (isSeenAt(tx, ty, s))
            {

                return false;

            }

            px = tx;
            py = ty;

        }
        
        
        return true;

    }
    


    private static final void applyLevelFlags(int value)
    {
        
        // Every level starts from 11. Levels 0, 1, 2 and 4 add 0x10 plus one extra bit; level 1
        // gives 11 | 0x10 | 0x200 = 539. Bits are ORed into flags and never cleared here, so
        // stateFlags mirrors the running total.
        stateFlags = 11;
        
        switch (value)
        {
            case 0:
                stateFlags |= 0x10;
                stateFlags |= 0x100;
                break;
            case 1:
                stateFlags |= 0x10;
                stateFlags |= 0x200;
                break;
            case 2:
                stateFlags |= 0x10;
                stateFlags |= 0x400;
                break;
            case 4:
                stateFlags |= 0x10;
                stateFlags |= 128;
                break;
            default:
                break;
        }

        flags |= stateFlags;

        stateFlags = flags;
        
    }



    public static final void setLevelIndex(int value)
    {
        
        levelIndex = value;
        
        selectedEntry = -1;
        
        applyLevelFlags( value );
        
    }


    
    public static void setVolume2(int value)
    {

        bonus = value;
        markAvailable();
        
    }

    
    
    public static final boolean tryInteract(Unit ld)
    {
        
        if( isTileMarked( ld.getX(), ld.getY() ) )
        {
            
            playCard( ld, getTileType( fixedPoint( ld.getX(), ld.getY() ) ) );
            
            return true;
            
        }
        
        return false;
        
    }




    public static final boolean isTileMarked( int x, int y )
    {

        byte tile;
        
        // The byte is sign-extended, but masking with 0x80 still isolates the mark bit.
        if( ( ( tile = backBuffer2[ x + y * mapWidth ] ) & 0x80 ) == 128 )
        {
            
            return true;
        
        }
        
        return false;
    }



    private static final void markTile( int x, int y )
    {

        byte tile;
        
        setTile( x, y, (byte) ( ( tile = tileAt( x, y ) ) | 0x80 ) );
        
    }



    public static final byte getTileType( long point )
    {
        
        int x = unpackX2( point ) >> 16;
        int y = unpackY2( point ) >> 16;
        
        // The first entry at the cell wins. 0 means no command, and clearTile zeroes entries so
        // they read as none afterwards.
        for ( int k = 0; k < counterN; k++ )
        {
            
            if ( bytesG[ k ] == x && imageData2[ k ] == y )
            {
                
                return buffer[ k ];
                
            }
            
        }

        return 0;
        
    }



    public static final long findTilePosition(int type)
    {
   
        for (int k = 0; k < counterN; k++)
        {
            
            if ( buffer[k] == type )
            {
                
                return fixedPoint( bytesG[k], imageData2[k] );
            
            }
        
        }
        
        // -1 means no entry holds this command.
        return -1;
        
    }



    public static final void clearTileData()
    {
        
        buffer = null;
        bytesG = null;
        imageData2 = null;
        
        // A zero count keeps the search loops away from the nulled arrays.
        counterN = 0;
        
    }



    // clears the marker bit
    private static final byte stripMark( byte value )
    {
        
        return (byte) ( value & ~0x80 );
        
    }



    public static final void clearTile( int x, int y )
    {
        
        setTile( x, y, stripMark( tileAt( x, y ) ) );
        
        for (int i = 0; i < counterN; i++)
        {
        
            if (bytesG[i] == x && imageData2[i] == y)
            {
            
                buffer [i] = 0;
                
                return;
                
            }
        
        }

    }



    private static final int readSpriteSheets( byte[] byteData, int start )
    {
        
        byte[][] sheets = new byte[ 10 ][];
        
        int[] lengths = new int[ 10 ];
        
        int index = start;
        
        byte count = byteData[ index++ ];
        
        for ( int k = 0; k < count; k++ )
        {
            // Ids index arrays of 10, so they must be 0..9. Missing ids leave null sheets and a
            // length of 0.
            byte id = byteData[ index++ ];
            int length = readIntLe( byteData, index );
            
            index += 4;
            byte[] data = new byte[ length ];
            
            lengths[id] = length;
            
            for ( int i = 0; i < length; i++ )
            {
                
                data[i] = byteData[ index++ ];
                
            }

            sheets[ id ] = data;
        
        }
        
        
        
        // Sheet lengths double as cycleLengths, indexed by path slot.
        setTerrain( sheets, lengths, null );

        
        
        for ( int k = 0; k < lives; k++ )
        {
            
            // Items given command type 2 by readTileMap step one cell in their direction and are
            // set on the path slot of the tile found there.
            if ( items[k].cmdType == 2 )
            {
                
                int x = items[k].getX() + dirDx( (int) items[k].cmdDir );
                int y = items[k].getY() + dirDy( (int) items[k].cmdDir );
                
                byte tile;
                
                moveAlongPath( ( tile = tileAt( x, y ) ) - 78, items[ k ], x, y );
            
            }
            
        }
        
        return index;
        
    }



    public static final void resetScene()
    {
        
        Unit.retreatDisabled = false;
        
        tileWidth = 36;
        
        tileHeight = 36;
        
        resetAll2();
    
    }



    public static final Unit getObjectAt(int x, int y)
    {
        
        Task actor = getActorAt( x, y );
        
        while ( actor != null )
        {
            
            Task next = actor;
            
            Unit ld;
            
            // Walks the actor chain at the cell through getParent and returns the first living
            // Unit.
            if ( next instanceof Unit && !( ld = (Unit) next ).isDead() ) return ld;
            
            actor = next.getParent();
            
        }
        
        return null;
        
    }

    

    public static final void createPlayer(){
        
        playerCount = 0;
        
        // The player always takes slot 0. ints must be set by initLevelFlags first.
        Unit ld = new Unit( instance, (byte) 0, playerCount, true, ints[ 0 ] );
        
        players[ playerCount ] = ld;

        playerCount++;
        
    }
    
    
    
    public static void restartPlayer()
    {

        players[0].restart();
        
    }
    



    public static final void clearLevelFlag()
    {
        
        ints[0] = 0;
        
    }
    
    
    
    
    public static void initLevelFlags()
    {

        if (ints == null)
        {
            
            ints = new int[1];
        
        }
        
        ints[0] = 0;
    
    }




    public final void restartGame()
    {
            
        try 
        {
            
            countD = 0;
            lastTime = 0L;
            selectObjects();
            counterO = 0;
            
            showLoadingDots();
            
            enterStageTwo();
        }
        catch(Throwable ex){} 
    }




    public static void showLoadingDots()
    {
        
        if ( !hasMessage() )
        {
            
            StringBuffer buffer = null;
            
            buffer =  new StringBuffer( getString( 4 ) );
            
            for ( int k = 0; k < counterO; k++ )
            {
                
                buffer.append( "." );
               
            }
            
            setMessageBuffer( buffer );
            
        }
        
    }




    public static void clearPending()
    {
        
        debugMode = false;
        pendingObject = null;
    
    }

    

    public static void resetMapData()
    {
        
        byteRows = (byte[][]) null;
        
        startTimes = null;
        cycleLengths = null;
        
        lastTime = 0L;
        
        countD = 0;
        pendingObject = null;
        debugMode = false;
        dirty = false;
       
    }    

    
    
    public final void updateGame()
    {

        // Turns advance only in game state 3.
        if (gameState != 3) return;

        updateScene();

        if (!Task.isIdle()) return;

        

        if (!hasMessage())
        {
            
            // Loading dots cycle through 0 to 3.
            counterO++;
            
            if (counterO > 3)
            {
                
                counterO = 0;
            
            }

            showLoadingDots();

        }
        
        // pause between enemy moves
        if (dirty && ( defaultTable.time - lastTime ) < 800L )
        {
            
            return;
            
        }

        dirty = false;

        lastTime = defaultTable.time;

        

        Unit ld = null;

        // A pending unit is handled before the ordinal walk through items. Each call plans for at
        // most one unit.
        if (pendingObject != null)
        {
            
            ld = pendingObject;
            
        }
        else
        if (countD < lives)
        {
            
            ld = items[countD];
            
        }


        if (ld != null)
        {

            if (!ld.isDead() && !ld.friendly && ld.typeId != 14)
            {

                // The walk moves on only when planAction returns false. A unit that plans is
                // handled again on a later call.
                if (!ld.planAction(false))
                {

                    ld.requestWait();

                    if (ld == pendingObject)
                    {
                        
                        pendingObject = null;
                        
                    }
                    else
                    {
                        
                        countD++;
                        
                    }

                }

            }
            else
            if (ld == pendingObject)
            {
                
                pendingObject = null;
                
            }
            else
            {
                
                countD++;
            
            }

        }
        else
        {
            
            releaseCurrent();
            getCurrent().cancelAction();
          
            synchronized ( lock )
            {
                
                handleAction( 61 );
                
            }
        
        }

    }



    public static final void setTerrain(byte[][] rows, int[] counts, byte[] assetBytes)
    {

        byteRows = rows;
        
        cycleLengths = counts;
        
    }



    public static final byte getTerrainAt( int x, int y )
    {
        
        // Values of 99 and above read as empty terrain.
        if ( byteRows[x][y] >= 99 ) return 0;
        
        return byteRows[ x ][y];
        
    }



    public static final int nextCycleFrame( Unit ld )
    {
        
        return cycleFrame( ld );
        
    }



    private static final int cycleFrame( Unit ld )
    {
        
        int index;

        // A targetId of 0 starts from the last frame. Otherwise the index advances and wraps; with
        // a cycle length of 4, frame 3 goes to 0.
        if ( ( index = ld.targetId ) == 0 )
        {
            
            index = cycleLengths[ld.targetSlot]-1;
            
        }
            
        index++;
            
        if ( index >= cycleLengths[ld.targetSlot] )
        {
            
            index = 0;
            
        }
        
        
        return normalizeFrame( index );

    }



    private static final int normalizeFrame( int i)
    {

        return i;

    }



    public static final void setStartTime( int index, long time )
    {
        
        if (startTimes == null)
        {
            
            startTimes = new long[10];
            
            for (int k = 0; k < 10; k++)
            {

                startTimes[k] = 0L;
            
            }
        
        }
        
        // 0 means unset, so only the first position recorded per slot is kept until resetMapData
        // clears the array.
        if (startTimes[index] == 0L)
        {
            
            startTimes[index] = time;
            
        }
    
    }
    
}
