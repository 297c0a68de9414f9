/*
 * Tile-grid level editor on a 10-by-16 board of 16x8 px cells. initLayout must run first because
 * it allocates the tile arrays and resets all edit flags. Each frame, update snaps the cursor onto
 * any block under its footprint, and render2 queues the grid, preview panel, cursor and tiles. Key
 * input moves the cursor, cycles the selected type, or places and removes pieces, stepping through
 * the inherited stepMode/selecting/placing/dragging states. A size value pieceSize packs width in
 * the tens digit and height in the units, so 21 means 2 cells wide and 1 high.
 */
import javax.microedition.lcdui.Canvas;

public class MapEditor extends GameMap{
    
    private boolean stepMode;
    private boolean onBlock;
    private int foundIndex;
    private int selectedType;
    
    /**
     * Board is 10 columns by 16 rows, 160 cells. A cell index is row * cols + column.
     */
    private static final byte TILE_COLS = 10;
    private static final byte TILE_ROWS = 16;
    private static int panelX2 ;
    private static int panelY2 ;

    /**
     * Static fields, so they are shared by every MapEditor instance.
     */
    private static int cursorIndex;
    /**
     * Cell where a type 17 or 18 placement began; handleKey compares it with the cursor to tell
     * whether the cursor has moved off it.
     */
    private static int lockIndex;
    /**
     * Used by drawCursor2 as the panel outline (1), step-mode cursor (0), blinking selection
     * cursor (7 and 8), dragging (2), placing (3) and the default cursor (4).
     */
    private static final int[] COLORS={ 0xffff00, 0x00FF00, 0x000000, 0x00ff00, 0x0000ff, 0xff7777,0xff00ff,0xffaaaa,0xff77ff};
    private boolean editFlag;

    // cursor move directions
    private static final byte DIR_UP = 0;
    private static final byte DIR_DOWN = 1;
    private static final byte DIR_LEFT = 2;
    private static final byte DIR_RIGHT = 3;
    
    public MapEditor(GameEngine engine){
        super( engine );
    }

    public void initLayout(){
        cols = TILE_COLS;
        rows = TILE_ROWS;
        totalTiles = cols * rows;
        GameMap.mapPxH = rows * 8;
        // Centres the grid on a 240 px wide screen: (240 - 160) / 2 = 40.
        originX = ( 240 - 16 * cols ) / 2;
        originY = 320 - GameMap.playHeight - 16;
        originY = 320 - GameMap.playHeight - 16 + 85;
        panelX2 = 104;
        panelY2 = 280;
        stepMode = true;
        placing = false;
        dragging = false;
        onBlock = false;
        selecting = false;
        hasPath = false;
        groupCount = 0;
        selectedType = 0;
        pieceSize = 0;
        cursorIndex = 0;
        lockIndex = 0;
        placedCount = 0;
        remaining = 0;
        blinkTimer = 0;
        // Six entries hold three pairs of linked type 11/12 tiles; confirmPlace removes a pair
        // together.
        spawnList = new short[6];
        tiles = new byte[cols * rows];
        // Three state bytes per tile, all starting at -1.
        tileState = new byte[cols * rows * 3];
        for( int ii = 0; ii < tiles.length; ++ii ){
            tiles[ ii ] = noTile;
        }
        for( int ii = 0; ii < tileState.length; ++ii ){
            tileState[ ii ] = -1;
        }
    }

    /**
     * Acts like pressing 1, which returns to step mode and moves the cursor up one row.
     */
    public void activate(){
        handleAction( Canvas.KEY_NUM1 );
    }
    private void drawCursor2(){
        DrawQueue.addFilledShape( 
                (byte) 1,
                panelX2, panelY2, 16 * 2, 8 * 4, false, 
                20, 
                COLORS[ 1 ],
                50
                              );
        // Converts the index to pixels. For example, index 23 is column 3 and row 2, giving
        // originX + 48 and originY + 16.
        int cursorX = originX + 16 * ( cursorIndex % cols );
        int cursorY = originY + 8 * ( cursorIndex / cols );
        int width = pieceSize / 10;
        int height = pieceSize % 10;
        int cursorColor;
        if (stepMode){
            cursorColor = COLORS[ 0 ];
        } else if( selecting ) {
            // blinkTimer advances only while an even number of pieces is placed. The colour
            // switches every 10 ticks.
            if( placedCount % 2 == 0 ){
                ++blinkTimer;
            }
            if( blinkTimer%20 < 10 ){
                cursorColor = COLORS[ 7 ];
            } else {
                cursorColor = COLORS[ 8 ];
            }
        } else if( dragging ){
            cursorColor = COLORS[ 2 ];
        } else if( placing ){
            cursorColor = COLORS[ 3 ];
        } else{
            cursorColor = COLORS[ 4 ];
        }
        DrawQueue.addFilledShape( 
                (byte) 1,
                cursorX, cursorY, width*16, 8*height, false, 
                20, 
                cursorColor,
                50
                              );
    }
    
    private void drawTileInfo(){
        DrawQueue.addFilledShape( 
                (byte) 1,
                panelX2, 
                panelY2,
                16 * 2, 8 * 4, true, 
                20, 
                0xaaaaaa,
                20 
                                              );
        DrawQueue.addFilledShape( 
                (byte) 1,
                panelX2, 
                panelY2,
                16 * 2, 8 * 4, false, 
                20, 
                0x000000,
                20
                                              );
        int offX = 0;
        int offY = 0;

        // Chooses where the selected type's sprite sits inside the 32x32 preview panel. Types 18
        // to 20 have fixed offsets, and other types depend on the first two of their three
        // tileInfo bytes.
        switch( selectedType ){
            case 18 :
                offX = 4;
                offY = 32 - 4;
                break;
            case 19 :
                offX = 0;
                offY = 32;
                break;
            case 20 :
                offX = 8;
                offY = 32 - 4;
                break;
            default :
                if( GameMap.tileInfo[ selectedType * 3 + 1 ] == 18 
                                && GameMap.tileInfo[ selectedType * 3 + 0 ] < 10 ){
                    offX = 8;
                    offY = 16 + 4;
                } else {
                    offX = 8;
                    offY = 16 + 8;
                }
                break;
        }
        drawTileSprite( 
                panelX2 + offX, 
                panelY2 + offY, 
                selectedType,
                GameMap.tileInfo[ selectedType * 3 + 0 ],
                (byte) 20 );
    }

    /**
     * Outlines every cell, which means 160 queued rectangles on a 10x16 board.
     */
    private void drawGrid2(){
        for( int ii = 0; ii < rows; ++ii ){
            for( int jj = 0; jj < cols; ++jj ){
                DrawQueue.addFilledShape( 
                        (byte) 1,
                        originX + 16 * jj, originY + 8 * ii, 
                        16, 8, false, 
                        20, 
                        0xffffff,
                        20 
                                                      );
            }
        }
    }

    /**
     * Adjusts the cursor size each frame. If the current footprint covers a tile, the cursor jumps
     * to that tile's anchor and takes the size given by the tile kind in the third tileInfo byte.
     * Otherwise it takes the size of the selected type.
     */
    public void update(){
        clampCursor();
        onBlock = false;
        if( !onBlock && hasBlockAt( cursorIndex ) ){
            onBlock = true;
            cursorIndex = foundIndex;
            short tileType = tiles[ cursorIndex ];
            GameMap.pieceSize = sizeOfKind( GameMap.tileInfo[ tileType * 3 + 2 ] );
        }
        if( !onBlock ){
            pieceSize = sizeOfKind( selectedType );
        }
    }

    /**
     * The HUD band starts gaugeH px above the bottom of a 320 px screen. While
     * GameEngine.confirming is set, a name box showing GameEngine.title replaces the grid, panel
     * and cursor. Tiles are drawn in both cases.
     */
    public void render2(){
        int hudY = 320 - GameMap.gaugeH;
        GameMap.drawBackground(
                0, hudY, 
                GameMap.bgType, GameMap.wallFrame );
        if( GameEngine.confirming ){
            int rowStep = BrickBreakerCanvas.lineHeight + 12;
            int lineW = 120;
            int rectH = BrickBreakerCanvas.lineHeight + 6;
            // Runs once, so only one message row is drawn. With lineW 120 the box spans x 60 to
            // 180.
            for( int ii = 0; ii < 1; ++ii ){
                int msgY = hudY - 3 - rowStep * ii;
                DrawQueue.addRoundShape( 
                        (byte) 0,
                        240 / 2 - lineW / 2, msgY - rectH, lineW, rectH, 10, 10, true, 
                        20, 
                        0xaaaaaa,
                        50
                                                );
                DrawQueue.addText(
                        (byte) 4,
                        new StringBuffer().append( "\u540d\u79f0\uff1a" ).append( GameEngine.title ).toString(),
                        240 / 2, 
                        msgY - 2, 
                        33,
                        0xff0000,
                        50
                                             );
                DrawQueue.addRoundShape( 
                        (byte) 0,
                        240 / 2 - lineW / 2, msgY - rectH, lineW, rectH, 10, 10, false, 
                        20, 
                        0x000000,
                        50
                                                );
            }
        } else {
            drawGrid2();
            drawTileInfo();
            drawCursor2();
        }
        drawTiles( originX, originY, true, (byte) 20 );
    }

    /**
     * Each negative key code is paired with a numeric key: 5 confirms, and 2/6/4/8 move up, right,
     * left and down. In step mode moves go through moveCursor2. Otherwise findTile searches in the
     * direction's index step, and while dragging each cell reached also gets a tile, extending the
     * drag.
     */
    public void handleKey( int key ){
        switch( key ){
            case -5 :
            case Canvas.KEY_NUM5 :
                confirmPlace();
                break;
            case -1 :
            case Canvas.KEY_NUM2 :
                // Moves up only from below the top row, meaning index 10 or more.
                if( cursorIndex > (cols-1) ){
                    if( stepMode ){
                        cursorIndex = moveCursor2( cursorIndex, DIR_UP );
                    } else {
                        int findIndex = findTile( 
                                        dragging,
                                        cursorIndex,
                                        -cols );
                        if( findIndex != -1 ){
                            cursorIndex = findIndex;
                            if( dragging ){
                                placeTile( pieceSize, cursorIndex, selectedType );
                            }
                        }
                    }
                }
                break;
            case -4 :
            case Canvas.KEY_NUM6 :
                // Only the last cell is excluded here; moveCursor2 handles row wrapping.
                if( cursorIndex < ( tiles.length - 1 ) ){
                    if( stepMode ){
                        cursorIndex = moveCursor2( cursorIndex, DIR_RIGHT );
                    } else {
                        int findIndex = findTile( 
                                        dragging,
                                        cursorIndex,
                                        1 );
                        if( findIndex != -1 ){
                            cursorIndex = findIndex;
                            if( dragging ){
                                placeTile( pieceSize, cursorIndex, selectedType );
                            }
                        }
                    }
                }
                break;
            case -3 :
            case Canvas.KEY_NUM4 :
                if( cursorIndex > 0 ){
                    if( stepMode ){
                        cursorIndex = moveCursor2( cursorIndex, DIR_LEFT );
                    } else {
                        int findIndex = findTile( 
                                        dragging,
                                        cursorIndex,
                                        -1 );
                        if( findIndex != -1 ){
                            cursorIndex = findIndex;
                            if( dragging ){
                                placeTile( pieceSize, cursorIndex, selectedType );
                            }
                        }
                    }
                }
                break;
            case -2 :
            case Canvas.KEY_NUM8 :
                // Excludes the bottom row: with 160 cells the index must be below 150.
                if( cursorIndex < ( tiles.length - 1 - ( cols - 1 ) ) ){
                    if( stepMode ){
                        cursorIndex = moveCursor2( cursorIndex, DIR_DOWN );
                    } else {
                        int findIndex = findTile( 
                                        dragging,
                                        cursorIndex,
                                        cols );
                        if( findIndex != -1 ){
                            cursorIndex = findIndex;
                            if( dragging ){
                                placeTile( pieceSize, cursorIndex, selectedType );
                            }
                        }
                    }
                }
                break;
            // Cycles the type only while idle. For example, 6 becomes 7 and is lifted to 10, and
            // 19 becomes 20 and wraps to 0.
            case Canvas.KEY_NUM0 :
                if( !selecting && !placing ){
                    ++selectedType;
                    // types 7..9 are skipped
                    if( selectedType >= 7 
            && selectedType <= 9 ){
                        selectedType = 10;
                    }
                    selectedType %= 20;
                    pieceSize = sizeOfKind( selectedType );
                    
                }
                break;
        }
        // Once the cursor leaves the start cell of a type 17 or 18 placement, later cells use type
        // 6 for 17, or frameCount % 6 (0 to 5) for 18.
        if( placing ){
            if( lockIndex != cursorIndex ){
                if( selectedType == 17
            || selectedType == 18 ){
                    if( selectedType == 17 ){
                        selectedType = 6;
                    } else {
                        selectedType = GameEngine.frameCount % 6;
                    }
                    pieceSize = sizeOfKind( selectedType );
                    
                }
            }
        }
    }

    /**
     * Key 3 checks capacity first: type 17 needs remaining below 158 and type 18 below 152 on a
     * 160-cell board. It then searches forward from the cell before the cursor, and backward if
     * that finds nothing.
     */
    public void handleAction( int key ){
        switch( key ){
            case Canvas.KEY_NUM1 :
                if( !selecting && !placing ){
                    onBlock = false;
                    stepMode = true;
                    cursorIndex = moveCursor2( cursorIndex, DIR_UP );
                }
                break;
            case Canvas.KEY_NUM3 :
                if( !selecting && ( selectedType != 17 
                    || remaining < cols * rows - 2 ) && ( selectedType != 18 
                    || remaining < cols * rows - 8 ) ){
                    if( remaining < cols * rows ){
                        int findIndex = findTile( 
                                        dragging,
                                        cursorIndex - 1,
                                        1 );
                        if( findIndex == -1 ){
                            findIndex = findTile( 
                                            dragging,
                                            cursorIndex,
                                            -1 );
                        }
                        if( findIndex != -1 ){

                            if( selectedType == 11 
                                    || selectedType == 12 ){
                                // Exits the switch without entering selection when remaining is
                                // above 156.
                                if( remaining > cols * rows - 4 ){
                                    break;
                                }
                                // Enters pair selection only while fewer than 6 linked tiles
                                // exist, which fills all three spawnList pairs.
                                if( placedCount < 6 ){
                                    selecting = true;
                                    blinkTimer = 0;
                                    stepMode = false;
                                }
                            } else if( selectedType == 17 
                                    || selectedType == 18 ){
                                ++groupCount;
                            }
                        }
                    }
                }
        }
    }

    /**
     * Key 5 handler. When not placing and the footprint covers a tile, it deletes that tile. When
     * not placing on a free area, it may enter selection for types 11/12. Otherwise it advances
     * the current selection, drag or placement.
     */
    private void confirmPlace(){
        boolean block = false;
            boolean blockHere = hasBlockAt( cursorIndex );
            if( !placing ){
                if( blockHere ){
                    block = true;
                }
            }
        if( block ){
            
            for( int ii = 0; ii < spawnList.length; ++ii ){
                if( cursorIndex == spawnList[ ii ] && ( tiles[ cursorIndex ] == 11 || tiles[ cursorIndex ] == 12 ) ){
                    // entries come in pairs; remove the partner too
                    int partnerIndex = ii / 2 * 2 + ( 1 - ii % 2 );
                    clearTile( spawnList[ partnerIndex ], true );
                    placedCount -= 2;
                    // Shifts later pairs down over the removed one. For slot 3 it copies 2 entries
                    // from index 4 to index 2.
                    System.arraycopy( spawnList, ii / 2 * 2 + 2, spawnList, ii / 2 * 2, spawnList.length - ii / 2 * 2 - 2 );
                    break;
                }
            }
            clearTile( cursorIndex, true );
            return;
        }
        
        if( !placing ){
            // A new placement starts only on a free area. handleAction(KEY_NUM3) may then switch
            // on selecting for types 11 and 12.
            if( !isFreeArea( cursorIndex ) ){
                return;
            }
            handleAction( Canvas.KEY_NUM3 );
            
        }

        if( selecting ){
            placeTile( pieceSize, cursorIndex, selectedType );
            int findIndex = findTile( 
                            dragging,
                            cursorIndex,
                            1 );
            if( findIndex == -1 ){
                findIndex = findTile( 
                                dragging,
                                cursorIndex,
                                -1 );
            }
            cursorIndex = findIndex;
            // Selection ends once the count is even, meaning both tiles of the pair are placed.
            if( placedCount % 2 == 0 ){
                selecting = false;
                stepMode = true;
            }
        } else if( placing ){
            // The first press while placing starts a drag on an empty cell. The next press ends it
            // and resets the selected type to 0.
            if( dragging ){
                selectedType = 0;
                dragging = false;
                placing = false;
                stepMode = true;
            } else {
                
                if( tiles[ cursorIndex ] == noTile ){
                    dragging = true;
                    placeTile( pieceSize, cursorIndex, selectedType );
                }
            }
        } else {
            // Types 11 and 12 are placed only through the selecting branch above.
            if( selectedType == 11 || selectedType == 12 ){
                return;
            }
            placeTile( pieceSize, cursorIndex, selectedType );
            // Types 17 and 18 start a multi-cell placement anchored at lockIndex.
            if( selectedType == 17 || selectedType == 18 ){
                stepMode = false;
                placing = true;
                lockIndex = cursorIndex;
            }
        }
    }

    /**
     * Steps one cell, or by a block's width or height when the cursor is on a block. The result is
     * clamped to the last index where the piece still fits: for width 2 and height 1 that is 159 -
     * 1 = 158.
     */
    private int moveCursor2( int index, int dir ){
        int newIndex = index;
        int width = pieceSize / 10;
        int height = pieceSize % 10;
        int kindSize = sizeOfKind( selectedType );
        int stepX = 1;
        if( onBlock ){
            if( dir == DIR_LEFT ){
                stepX = kindSize / 10;
            } else if( dir == DIR_RIGHT ){
                stepX = width;
            }
        }
        int stepY = onBlock ? kindSize & 0x0A : 1;
        if( onBlock ){
            if( dir == DIR_UP ){
                stepY = kindSize % 10;
            } else if( dir == DIR_DOWN ){
                stepY = height;
            }
        }
        switch( dir ){
            case DIR_UP :
                if( newIndex / cols  != 0 ){
                    newIndex -= cols * stepY;
                }
                break;
            case DIR_DOWN :
                if( newIndex / cols + ( height ) != rows ){
                    newIndex += cols * stepY;
                }
                break;
            case DIR_LEFT :
                newIndex -= 1 * stepX;
                // Wraps left into the previous row. From index 20 with width 2, the step gives 19,
                // whose column 9 + 2 ≥ 10, so it snaps to 18.
                if( ( newIndex % cols ) + ( width ) >= cols ){
                    newIndex = ( newIndex / cols * cols ) + ( cols - ( width ) );
                }
                break;
            case DIR_RIGHT :
                newIndex += 1 * stepX;
                // Past column cols - width, the cursor moves to the first cell of the next row.
                if( ( newIndex % cols ) > ( cols - width ) ){
                    newIndex = ( ( newIndex / cols  + 1 ) * cols ) + ( 0 );
                }
                break;
        }
        int clampVal = Math.min( Math.max( newIndex, 0 ), ( tiles.length - 1 ) - ( ( height - 1 ) * cols ) - ( width - 1 ) );
        // Resets the cursor size to the selected type after the move.
        pieceSize = sizeOfKind( selectedType );
        return clampVal;
    }

    /**
     * Pulls the footprint back inside the grid. For example, index 19 with width 2 is column 9 >
     * 8, so it becomes 20 - 2 = 18. Rows are clamped the same way to rows - height, keeping the
     * column.
     */
    private void clampCursor(){
        System.out.println( "" );
        int width = pieceSize / 10;
        int height = pieceSize % 10;
        if( cursorIndex % cols > ( cols - width ) ){
            cursorIndex = ( ( cursorIndex / cols + 1 ) * cols );
            cursorIndex -= width;
        }
        System.out.println( height + "  GameEditMap.adjustPos   " + ( rows - height ) );
        if( cursorIndex / cols > rows - height ){
            System.out.println( "GameEditMap.adjustPos   ver " );
            cursorIndex = ( ( rows - height ) * cols ) + ( cursorIndex % cols );
        }
    }

    /**
     * Scans the footprint row by row from anchorOf(index) and stops at the first non-empty cell,
     * storing that cell's anchor in foundIndex. It returns false when every covered cell is
     * noTile.
     */
    private boolean hasBlockAt( int index ){
        boolean hit = false;
        index = anchorOf( index );
        int cell = 0;
        int width = pieceSize / 10;
        int height = pieceSize % 10;
        for( int ii = 0; ii < height; ++ii ){
            for( int jj = 0; jj < width; ++jj ){
                cell = ( ( index ) + ( ii * cols ) ) + jj;
                if( tiles[ cell ] == noTile ){
                    continue;
                }
                foundIndex = anchorOf( cell );
                hit = true;
                break;
            }
            if( hit ){
                break;
            }
        }
        return hit;
    }

}
