/*
 * Runs a falling-block pipe puzzle as one static state machine on a GameCanvas subclass. setState
 * enters a screen, and updateGame and moveSelection drive timeouts and menu choices, while
 * updateEntities plays the board during STATE_PLAY. Cells land through placeCell into grid, and
 * once nothing moves a route search from column 0 fills incoming, whose cells are released layer
 * by layer for score. Drawing reads the shared updateFlags bits, and drawOverlay clears them after
 * each pass, so any change to the HUD must set a bit. loadResources must run before layoutParams
 * can place the side areas, clearAll resets a level before play, and record stores keep scores and
 * settings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

///////////////////////////////////////////////////////////////////////////////
////////////////////////////// Board.java ////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////
public final class Board
///////////////////////////////////////////////////////////////////////////////
    extends GameCanvas
{

    /**
     * Screen ids passed to setState and stored in state. Their numeric order matters, because the
     * default branch of updateGame hands checkTimeout state + 1; for example STATE_PAUSE (5) leads
     * on to STATE_QUIT (6). No state uses the value 17.
     */
    private static final byte    STATE_BOOT            =  0;
    private static final byte    STATE_TITLE           =  1;
    private static final byte    STATE_LEVEL_SELECT    =  2;
    private static final byte    STATE_PLAY            =  3;
    private static final byte    STATE_RESTART         =  4;
    private static final byte    STATE_PAUSE           =  5;
    private static final byte    STATE_QUIT            =  6;
    private static final byte    STATE_HELP            =  7;
    private static final byte    STATE_DETAIL          =  8;
    private static final byte    STATE_HISCORE_ENTRY   =  9;
    private static final byte    STATE_HISCORES        = 10;
    private static final byte    STATE_HISCORES_LOCAL  = 11;
    private static final byte    STATE_HISCORES_SUBMIT = 12;
    private static final byte    STATE_HISCORES_GLOBAL = 13;
    private static final byte    STATE_CREDITS         = 14;
    private static final byte    STATE_UNAVAILABLE     = 15;

    private static final byte    STATE_RESUME          = 16;

    private static final byte    STATE_LEVEL_END       = 18;
    private static final byte    STATE_GAME_END        = 19;
    private static final byte    STATE_GAME_OVER       = 20;
    private static final byte    STATE_INTRO           = 21;

    /**
     * Keys for getText. Several texts are built from others: TEXT_MENU_CONTINUE appends a line to
     * TEXT_MENU, for instance. Some texts read live fields such as score and level at the moment
     * they are requested.
     */
    private static final byte    TEXT_INTRO            =  0;
    private static final byte    TEXT_HEADER           =  1;
    private static final byte    TEXT_MENU             =  2;
    private static final byte    TEXT_MENU_CONTINUE    =  3;
    private static final byte    TEXT_DETAIL           =  4;
    private static final byte    TEXT_HISCORES_MENU    =  5;
    private static final byte    TEXT_PAUSE            =  6;
    private static final byte    TEXT_QUIT             =  7;
    private static final byte    TEXT_CANCEL           =  8;
    private static final byte    TEXT_CONTINUE         =  9;
    private static final byte    TEXT_SORRY            = 10;
    private static final byte    TEXT_HISCORES         = 11;
    private static final byte    TEXT_HISCORES_GLOBAL  = 12;
    private static final byte    TEXT_WAIT             = 13;
    private static final byte    TEXT_WARNING          = 14;
    private static final byte    TEXT_GOOD             = 15;
    private static final byte    TEXT_GREAT            = 16;
    private static final byte    TEXT_AWESOME          = 17;
    private static final byte    TEXT_CREDITS          = 18;
    private static final byte    TEXT_HELP             = 19;
    private static final byte    TEXT_LEVEL            = 20;
    private static final byte    TEXT_LEVELMSG         = 21;
    private static final byte    TEXT_WELLDONE         = 22;
    private static final byte    TEXT_BADLUCK          = 23;
    private static final byte    TEXT_TIMEUP           = 24;
    private static final byte    TEXT_GAMEOVER         = 25;
    private static final byte    TEXT_LOADING          = 26;
    private static final byte    TEXT_SUBMITTED        = 27;
    private static final byte    TEXT_FAILED           = 28;
    private static final byte    TEXT_SERVER_ERROR     = 29;
    private static final byte    TEXT_PRESS_FIRE       = 30;
    private static final byte    TEXT_LEVELSELECT      = 31;
    private static final byte    TEXT_HISCORESNEW      = 32;
    private static final byte    TEXT_HISCORESNAME     = 33;

    /**
     * Redraw bits read by drawOverlay: 1 refills the whole screen, 2 the next-piece preview, 8 the
     * route bar, 0x10 the fill time bar, 0x20 the score, 0x40 the side areas, and 0x80 the side
     * areas with hearts. UPDATEFLAGS_HEART_BAR and UPDATEFLAGS_TIMEBAR therefore select the two
     * bars, and UPDATEFLAGS_ALL sets all eight low bits.
     */
    private static final int UPDATEFLAGS_ALL       =  0xff;
    private static final int UPDATEFLAGS_TETROS    =  (1 << 1 );
    private static final int UPDATEFLAGS_SCORE     =  (1 << 5 );
    private static final int UPDATEFLAGS_HEART_BAR =  (1 << 3 );
    private static final int UPDATEFLAGS_TIMEBAR   =  (1 << 4 );

    // Save data defaults; the first entry is the save data version.
    public static final int[] states2 = { 102, 0, 0, 0, 0, 0, 0, 0 };
    // Save data
    public static final int[] states = { 0, 0, 0, 0, 0, 0, 0, 0 };
    public static int[] hiscoreLvls = { 1 };
    /**
     * The six hiscore slots share one index across hiscoreNms, hiscoreScr and hiscoreLvl. Slots 0
     * to 2 form the local table in rising order, with index 0 lowest, so addHiscore and
     * STATE_HISCORE_ENTRY compare against slot 0 and TEXT_HISCORES lists 2, 1, 0. Slots 3 to 5
     * fill the global table.
     */
    public static String[] hiscoreNms = { "TOM", "DICK", "HARRY", "TOM", "DICK", "HARRY" };
    public static int[] hiscoreScr = {  100, 200, 500, 100, 200, 500 };
    public static int[] hiscoreLvl = {    1,   2,   3,   1,   2,  3 };
    /**
     * Detail setting chosen from the HIGH/LOW list: 0 is HIGH and 1 is LOW. Low detail skips the
     * pipe, banner and background images and the route messages. Any failure to load those images
     * also forces it to 1. It is saved in the CADRESET record.
     */
    public static int detailLevel;
    /**
     * Name template edited on the hiscore entry screen. '.' marks an unused position and 'e' ends
     * the name. Its length fixes the last editable index in advanceNameChar, and the whole edited
     * line, dots included, is stored back here.
     */
    public static String[] currHiscoreNm = { "A........." };
    /**
     * One flag per local slot. addHiscore sets it to 0 before submitting and to 1 when the
     * submission returns a name, and submitHiscores later retries every slot still at 0.
     */
    public static int[] hiscoreSubmitted = { 1, 1, 1 };

    // Level data.
    public static Sprite spriteBkg;
    /**
     * The two background actors that clearAll makes from the frames of the level background sheet
     * and adds to board.nodeList. Cleared when the detail setting changes.
     */
    public static Actor[] board_actors = null;

    public static Sprite sprHeart;
    public static Sprite sprPipe;
    public static Sprite sprBannerOverlay;

    public static Sprite sprLifeBarMap;

    // Selection cursor data
    public static Sprite cursor_map = null;
    /**
     * Where drawExtras draws cursor_map on the menu screens. Entering the title sets it to the
     * horizontal centre and a quarter of the screen height.
     */
    public static Rect cursor_pos = new Rect();

    // Level data
    public static final int[] ROGUE_CELLS = { 1,2,2,2,2, 3,3,3,3, 4,4, 5,5,5 };
    /**
     * The per-level tables are indexed by level - 1, clamped to the last entry. HEART_BAR is the
     * heart bar size, the number of route-less player landings allowed before rogue cells fall,
     * and ROGUE_CELLS how many rogue cells then fall. Level 3 gives 6 and 2; from level 14 on the
     * values are 3 and 5.
     */
    public static final int[] HEART_BAR   = { 8,7,6,5,4, 7,5,4,3, 4,3, 5,4,3 };
    /**
     * Base for Walker.defaultMaxProgress: clearAll sets it to toWorld(FILL_TIME[level - 1] *
     * cellSize / 16). Level 1 gives 25 with 16-pixel cells and 25 * 10 / 16 = 15 with 10-pixel
     * cells, and the table grows by about one per level up to 60.
     */
    public static final int[] FILL_TIME   = { 25,26,27,29,30,31,32,33,34,35,36,37,38,39,40,
                                              41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,
                                              56,57,58,59,60 };
    /**
     * Routes needed to finish a level, clamped like the tables above: 2 for level 1, 3 for levels
     * 2 and 3, and 4 from level 4 on. The route bar in drawOverlay scales level_route against this
     * maximum.
     */
    public static final int[] ROUTE_SIZE  = { 2,3,3,4 };

    public static final int[][] KIND_WEIGHTS =
    {
        {0, 40, 30, 10, 20},
        {2, 38, 29, 11, 20},
        {4, 35, 27, 14, 20},
        {6, 33, 26, 15, 20},
        {9, 30, 24, 17, 20},
        {11, 28, 23, 18, 20},
        {13, 25, 21, 21, 20},
        {15, 23, 20, 22, 20},
        {17, 20, 19, 24, 20},
        {19, 18, 17, 26, 20},
        {21, 15, 16, 28, 20},
        {24, 13, 14, 29, 20},
        {26, 10, 13, 31, 20},
        {28, 8, 11, 33, 20},
        {30, 5, 10, 35, 20}
    };

    // Level background colors and their image indices
    public static final int BACKGROUND_COLORS[] =
    {
        0xFF7799AA,
        0xFF334444,
        0xFF448899
    };
    /**
     * Sprite-sheet indices for the level background, paired by position with BACKGROUND_COLORS.
     * clearAll picks entry level - 1 for levels 1 to 3 and a random entry after that, and uses the
     * same index for the background colour.
     */
    public static final int BACKGROUND_FRAMES[] =
    {
        0, 3, 6
    };
    /**
     * Colour filled behind the board and written into every board.cells entry. clearAll sets it
     * from BACKGROUND_COLORS.
     */
    public static int backgroundColor;

    /**
     * Set by placeCell when a cell comes to rest in row 0, the spawn row. updateEntities then ends
     * the game if any column holds a cell in row 0, and otherwise clears the flag.
     */
    public static boolean level_bottomPlaced;
    /**
     * clearAll starts lives at 4, and updateEntities ends the game once the count drops to zero or
     * below.
     */
    public static int level_lives;
    public static int level_routeMax;
    /**
     * Routes still to complete. Each route found calls level_consumedRoute, and reaching zero ends
     * the level with STATE_LEVEL_END.
     */
    public static int level_route;
    /**
     * Player landings without a route still allowed before the heart bar drops. level_timerMax is
     * 1, so every such landing drops the bar by one.
     */
    public static int level_timer;
    /**
     * Remaining heart bar. When it reaches zero, level_dropRogueCells refills it and drops rogue
     * cells. drawOverlay scales the fill time bar by this value over level_heartBarTimerMax.
     */
    public static int level_heartBarTimer;
    public static int level_heartBarTimerMax;
    public static int level_timerMax;
    /**
     * Milliseconds until the next layer of a found route is released. It is refilled to 50 after
     * each release, and clearAll zeroes it so the first layer goes at once.
     */
    public static int pieceTimer;

    /**
     * True only during STATE_PLAY. drawScrollList then draws GameCanvas.lines as plain message
     * text and scrollByKeys ignores keys, so messages over the board don't take menu input.
     */
    public static boolean textOverlay = false;
    /**
     * Wrapped warning text. resetAll builds it once and level_dropRogueCells shows it.
     */
    public static char[][] STRINGS_WARN;

    /**
     * Wrapped route messages indexed by the number of the released layer. Entry 0 serves layers of
     * 25 and up. resetAll builds them only in high detail.
     */
    public static char[][][] STRINGS_BUF;

    // Countdown for a message shown over the board
    public static int msgTimer;
    /**
     * Redraw bits of the UPDATEFLAGS_* kind. Code ORs them in wherever something changes, and
     * drawOverlay clears them at the end, so each bit causes one redraw of its part.
     */
    public static int updateFlags;

    /**
     * Current screen from STATE_*. Only setState writes it, before its per-state setup runs.
     */
    public static int state;
    /**
     * Milliseconds summed by checkTimeout. Exits on select or any key need it above 500.
     */
    public static int stateTimer;
    /**
     * Countdown for checkTimeout in milliseconds. 0 means no timeout, a positive value counts
     * down, and a negative value means it has run out.
     */
    public static int timer;

    /**
     * Counts down only while no player piece exists. Once it goes negative it stays so until
     * clearAll resets it to 500, so later spawns happen as soon as player is null.
     */
    public static int idleTimer = 500;

    /**
     * Board cells as grid[x][y], 6 columns by 10 rows. Row 0 is where pieces spawn, and smaller y
     * is above, as the fall loop in updateEntities steps to y - 1. placeCell puts a cell in the
     * first free row at or above the requested one.
     */
    public static Walker[][] grid = new Walker[6][10];
    /**
     * The player's falling piece, or null. spawnCell sets it. placeCell clears it when the piece
     * lands, or updateEntities clears it once its state leaves 0. A null player lets a new piece
     * spawn.
     */
    public static Walker player = null;
    /**
     * Cells of the route found by the last search, each tagged with its release layer in moveTick.
     * updateEntities empties it one layer at a time, and its size feeds the score.
     */
    public static EntityList incoming = new EntityList();

    public static int score;
    public static int level;
    /**
     * Board background built by loadResources. While it is null, drawEntities and clearAll fall
     * back to the plain background sprite.
     */
    public static Board2 board;

    // The next piece that will fall when the player is dropping the current
    public static int  nextKind;
    // Random rotation for the player's next piece
    public static int  nextRot;

    public static String STR_TITLE;
    public static String STR_INTRO;
    /**
     * Update count and summed milliseconds while keyboardMode is on, which play turns on.
     * recordStats turns them into an update rate and zeroes both.
     */
    public static long updateCount, updateTime;
    public static int blinkCount;
    /**
     * Screen that STATE_INTRO moves to when it times out or select is pressed.
     */
    public static byte introNextState;
    // A cell was placed on the board
    public static boolean dirtyCellDrop;
    // The player's piece was placed on the board
    public static boolean dirtyPlayerSet;
    /**
     * Board background rows to redraw this update. updateEntities clears them at its start,
     * placeCell and updateRows set them, and updateEntities redraws the marked ones at its end.
     */
    public static boolean[] rowChanged = new boolean[5];

    /**
     * Id of the current route search pass, compared with each cell's routePass by the fall loop in
     * updateEntities. It wraps from Integer.MAX_VALUE back to 1.
     */
    public static int routePass = 0;
    /**
     * Pieces spawned since the last route. A route found with none spawned since the previous one
     * raises comboMultiplier.
     */
    public static int pieces_spawnedCount = 0;
    /**
     * Cells still in motion: spawnCell and clearCell add one, while placeCell and each route
     * release subtract one. The route search and the level-end check wait until it is zero.
     */
    public static int movingCells = 0;
    /**
     * Score multiplier. It is reset to 1 whenever a player piece spawns and raised by one for each
     * route found with no spawn since the previous route.
     */
    public static int comboMultiplier = 1;

    /**
     * Set by layoutParams. boardOrigin is the board's top-left on the canvas, screenBounds is the
     * board size at origin 0, and canvasBounds covers the whole logical canvas.
     */
    public static final Rect boardOrigin = new Rect();
    public static final Overlay screenBounds = new Overlay();
    public static final Overlay canvasBounds = new Overlay();

    // Areas beside the board that are cleared when redrawing the pipes
    public static int hudX0;
    /**
     * layoutParams sets these side areas only once resources are loaded, because they depend on
     * the heart sprite's size.
     */
    public static int hudY0;
    public static int hudW0;
    public static int hudH0;
    public static int hudX1;
    public static int hudY1;
    public static int hudW1;
    public static int hudH1;

    /**
     * Fill for cleared areas. clearAll sets it by detail level.
     */
    public static int fillColor = 0xFF999977;
    /**
     * Suffix added to "/b" for every resource path. It is set to "s" on small screens so the small
     * images load.
     */
    public static String path_resource = "";

    /**
     * Set after loadResources has run, and read by layoutParams. Choosing a detail level clears
     * it, so the next title screen reloads the images.
     */
    public static boolean initialized = false;

    static
    {
        board = null;
        // Picks the first preview rotation before any piece exists. nextKind waits until clearAll
        // picks it for the level.
        nextRot = GameUtil.randomInt(0, 4, GameCanvas.random);
    }

    // Load the resources needed for the game.
    private static void loadResources()
    {
        // Runs once until initialized is cleared. The loading text is set and a repaint requested
        // first, so the text is asked for on screen before the image loads begin.
        if ( !initialized )
        {
            showText( TEXT_LOADING, 0 );
            GameCanvas.setFlags((short)0x0, (short)0x41);
            GameCanvas.instance.repaint();

            int cx = GameCanvas.instance.getWidth();
            int cy = GameCanvas.instance.getHeight();

            // Small screens use the small resources.
            if( cx < Walker.gridColumns * 16 || cy + 2 < Walker.gridRows * 16 )
            {
                // The same size test as in layoutParams, so the small image set always goes with
                // 10-pixel cells and the normal set with 16-pixel cells.
                path_resource = "s";
            }

            try
            {
                // Set up the hearts
                if (sprHeart == null)
                {
                    // Each sprite loads only if it is still null, so a reload after a detail
                    // change keeps what is already there. GameUtil.releaseTemp follows every load.
                    sprHeart = GameUtil.createSprite(GameUtil.loadImage("/b" + path_resource,1), 0);
                }
                GameUtil.releaseTemp();

                if (sprLifeBarMap == null)
                {
                    sprLifeBarMap = GameUtil.createSprite(GameUtil.loadImage("/b" + path_resource,2), 0);
                }
                GameUtil.releaseTemp();

                if (Walker.spriteSheet == null)
                {
                    Walker.spriteSheet = GameUtil.createSprite(GameUtil.loadImage("/b" + path_resource,8), 1);
                }
                GameUtil.releaseTemp();

                // High detail loads the pipe image and low detail drops it. Any Throwable here,
                // out of memory included, only switches to low detail and doesn't stop the
                // remaining loads.
                try
                {
                    // Try to load the sprite pipe map. Fails on
                    // phones with low memory.
                    if( detailLevel == 0 )
                    {
                        if (sprPipe == null)
                        {
                            sprPipe = GameUtil.createSprite(GameUtil.loadImage("/b" + path_resource,4), 0);
                        }
                    }
                    else
                    {
                        sprPipe = null;
                    }

                }

                // Draw the pipes without an image.
                catch( Throwable te1 )
                {
                    sprPipe = null;
                    sprBannerOverlay = null;
                    detailLevel =  1;
                }
                GameUtil.releaseTemp();

                // A one-row, five-entry table filled with the first background colour. It is
                // handed to Board2 along with a board size of 6 by 10 cells.
                int[][] colors = new int[1][5];
                for( int i = 0; i < colors.length; i++ )
                {
                    for( int j = 0; j < colors[i].length; j++ )
                    {
                        colors[i][j] = BACKGROUND_COLORS[0];
                    }
                }
                GameUtil.releaseTemp();

                // Create the level background
                board = new Board2( new Rect( Walker.cellSize * 6,
                                              Walker.cellSize * 10 ),
                                            new Rect( 1, 5 ),
                                            new Rect( 0, 0 ),
                                            colors, 0x184);
                GameUtil.releaseTemp();
                GameUtil.releaseTemp();
            }
            catch( Exception e )
            {
                // Any other failure switches to low detail and drops the background sprite.
                // initialized is still set below, so loading isn't retried every time the title
                // opens.
                detailLevel =  1;
                spriteBkg = null;
                GameUtil.logError( e, "CadreEngine static init", 3 );
            }
            GameUtil.releaseTemp();
            initialized = true;
        }
    }

    /**
     * Makes lines the current screen text and centres it vertically with a line step of 1.5 font
     * heights. For example, 10 lines with an 8-pixel font on a 208-pixel canvas give a step of 12
     * and a start at (208 - 120) / 2 = 44. A block taller than the canvas starts one step down. It
     * also requests a full redraw and ends any message timer.
     */
    private static void showTextLines( char[][] lines, int fontLevel )
    {
        updateFlags |= UPDATEFLAGS_ALL;
        msgTimer = 0;
        Sprite map = GameUtil.fonts[fontLevel];
        int dy = map.size.y * 3 / 2;
        GameCanvas.lines  = lines;
        int y = ( GameCanvas.canvasHeight - dy * GameCanvas.lines.length ) / 2;

        if( y < 0 )
        {
            y = dy;
        }

        GameCanvas.scrollPos.y = GameUtil.toWorld(y);
        GameCanvas.textAnchor = 3;
    }

    /**
     * Wraps to the number of font-width characters that fit with a one-character margin on each
     * side. A 176-pixel canvas with 8-pixel glyphs allows (176 - 16) / 8 = 20 characters per line.
     */
    private static char[][] wrapText( String text, int fontLevel )
    {
        updateFlags |= UPDATEFLAGS_ALL;
        msgTimer = 0;
        Sprite map = GameUtil.fonts[fontLevel];
        char[][] lines = GameUtil.wrapLines( text, true, ( GameCanvas.canvasWidth - map.size.x * 2 ) / map.size.x );

        return lines;
    }

    /** Set the text from a text offset */
    private static void showText( byte offset, int fontLevel )
    {
        char[][] lines;
        lines = wrapText (getText(offset), fontLevel);
        showTextLines(lines, fontLevel);
    }

    /**
    *   Set the game state and initialize data relevant to that mode.
    */
    public static final void setState( int newState )
    {
        // Every state change first resets the origin, relays out the screen and requests a full
        // redraw. It then resets the selection, keyboard mode, text scroll position and camera, so
        // the cases below only set what differs.
        GameUtil.setOrigin(0, 0, false);
        updateFlags |= UPDATEFLAGS_ALL;
        msgTimer = 0;

        textOverlay = false;

        // Re layout the screen if necessary.
        layoutParams();
        updateFlags = UPDATEFLAGS_ALL;
        // state is stored before the switch. A case that calls setState again, such as
        // STATE_RESTART or STATE_GAME_END, therefore ends with the inner state in place and its
        // setup applied over the outer one's.
        state = newState;
        selectPressed = false;
        GameCanvas.keyboardMode = false;
        GameCanvas.selectedLine  =  0;
        GameCanvas.scrollPos.set( GameUtil.toWorld(GameCanvas.canvasWidth / 2),
                                  GameUtil.toWorld(4 * GameCanvas.canvasHeight / 5 ) );
        GameCanvas.cameraPos.set( GameCanvas.instance.getWidth() / 2, GameUtil.offsetY + GameCanvas.canvasHeight );
        GameCanvas.backdropAnchor = 33;
        GameCanvas.textAnchor = 3;
        switch( newState )
        {

            case STATE_BOOT:
            {
                // The splash image centres the camera. If it fails to load, the break skips both
                // the 3000 ms timer and the flag setup.
                GameCanvas.fillColor = 0xFFFFFFFF;
                try
                {
                    GameCanvas.backdrop = new Sprite( GameUtil.loadImage( "/smallfry.png" ) );
                    GameCanvas.cameraPos.set( GameCanvas.instance.getWidth() / 2, GameCanvas.instance.getHeight() / 2 );
                    GameCanvas.backdropAnchor = 3;
                }
                catch( Exception e )
                {
                    GameUtil.logError( e, null, 1 );
                    break;
                }
                // Drives both the splash fade in drawExtras, which draws with 3000 - timer as
                // elapsed time, and the move to STATE_TITLE once checkTimeout sees the timer run
                // out.
                timer = 3000;
                GameCanvas.setFlags((short)0x200, (short)0x281);
                break;
            }
            case STATE_TITLE:
            {
                try
                {
                    // Loads images on first entry. The title backdrop is chosen afterwards and
                    // prefers a banner that is already loaded.
                    loadResources();
                    GameCanvas.scrollPos.set( GameUtil.toWorld(GameCanvas.canvasWidth / 2),
                                          GameUtil.toWorld(4 * GameCanvas.canvasHeight / 5 ) );

                    GameCanvas.backdrop = null;
                    if( sprBannerOverlay != null )
                    {
                        GameCanvas.backdrop = sprBannerOverlay;
                    }
                    // In low detail the banner serves only this title screen: it is released here
                    // after being taken as the backdrop.
                    if( detailLevel == 1 )
                    {
                        sprBannerOverlay = null;
                    }

                    if( GameCanvas.backdrop == null )
                    {
                        GameCanvas.backdrop = new Sprite( GameUtil.loadImage("/b" + path_resource, 5), 1, 1, 0 );
                    }

                    // In high detail the backdrop loaded for the title is kept as the banner that
                    // drawOverlay draws beside the board.
                    if( sprBannerOverlay == null && detailLevel == 0)
                    {
                        sprBannerOverlay = GameCanvas.backdrop;
                    }

                    cursor_map = new Sprite( GameUtil.loadImage("/b" + path_resource, 7), 1, 1, 0 );
                    cursor_pos.x = GameCanvas.instance.getWidth() / 2;
                    cursor_pos.y = GameCanvas.instance.getHeight() / 4;
                }
                catch( Exception e )
                {
                    GameUtil.logError( e, null, 5 );
                    break;
                }

                // Menu lines follow TEXT_MENU, and moveSelection maps selectedLine 0 to 5 onto
                // them in that order.
                GameCanvas.lines = GameUtil.wrapLines( getText(TEXT_MENU),  true,  0);
                GameCanvas.fillColor = 0xFF116688;
                GameCanvas.setFlags((short)0x220, (short)0x2A9);
                break;
            }
            case STATE_LEVEL_SELECT:
            {
                GameCanvas.lines = GameUtil.wrapLines( getText(TEXT_LEVELSELECT), true, 0 );
                GameCanvas.setFlags((short)0x20, (short)0x2A9);
                break;
            }
            case STATE_PLAY:
            {
                // Menu-only images are released. textOverlay makes messages draw over the board
                // without taking keys.
                cursor_map = null;
                GameCanvas.backdrop = null;
                textOverlay = true;
                GameCanvas.keyboardMode = true;
                GameCanvas.setFlags((short)0x14, (short)0x21C);
                break;
            }
            case STATE_RESTART:
            {
                // STATE_RESTART has no screen of its own and goes straight to STATE_RESUME.
                setState( STATE_RESUME );
                break;
            }
            case STATE_PAUSE:
            {
                GameCanvas.lines = GameUtil.wrapLines( getText(TEXT_PAUSE), true, 0 );
                GameCanvas.setFlags((short)0x28, (short)0x2C);
                break;
            }
            case STATE_QUIT:
            {
                GameCanvas.lines = GameUtil.wrapLines( getText(TEXT_QUIT), true, 0 );
                GameCanvas.setFlags((short)0x28, (short)0x2C);
                break;
            }
            case STATE_HELP:
            {
                showText( TEXT_HELP, 0 );
                // timer ends up 0, so checkTimeout never times out and the screen is left only by
                // select.
                timer = 0 * GameCanvas.lines.length;
                GameCanvas.setFlags((short)0x240, (short)0x2C1);
                break;
            }
            case STATE_DETAIL:
            {
                GameCanvas.lines = GameUtil.wrapLines( getText(TEXT_DETAIL), true, 0 );
                GameCanvas.selectedLine = detailLevel;
                GameCanvas.setFlags((short)0x20, (short)0x2A9);
                break;
            }
            case STATE_HISCORE_ENTRY:
            {
                // If this is a hiscore let the player enter a name.
                if( score > hiscoreScr[0] )
                {
                    showText( TEXT_HISCORESNEW, 0 );
                    GameCanvas.setFlags((short)0x208, (short)0x24C);
                    break;
                }

                // Otherwise go straight to the hiscores.
                setState( STATE_HISCORES_LOCAL );
                break;
            }
            case STATE_HISCORES:
            {
                GameCanvas.lines = GameUtil.wrapLines( getText(TEXT_HISCORES_MENU), true, 0 );
                GameCanvas.setFlags((short)0x20, (short)0x2A9);
                break;
            }
            case STATE_HISCORES_LOCAL:
            {
                showText( TEXT_HISCORES, 0 );
                timer = 0 * GameCanvas.lines.length;
                GameCanvas.setFlags((short)0x240, (short)0x241);
                break;
            }
            case STATE_HISCORES_SUBMIT:
            {
                // Shows the wait text and requests a repaint before calling submitHiscores, then
                // moves to the global table whatever the result.
                showText( TEXT_WAIT, 0 );
                GameCanvas.setFlags((short)0x0, (short)0x41);
                GameCanvas.instance.repaint();
                submitHiscores();
                setState( STATE_HISCORES_GLOBAL );
                break;
            }
            case STATE_HISCORES_GLOBAL:
            {
                showText( TEXT_HISCORES_GLOBAL, 0 );
                timer = 0 * GameCanvas.lines.length;
                GameCanvas.setFlags((short)0x240, (short)0x241);
                break;
            }
            case STATE_CREDITS:
            {
                showText( TEXT_CREDITS, 0 );
                timer = 0 * GameCanvas.lines.length;
                GameCanvas.setFlags((short)0x240, (short)0x241);
                break;
            }
            case STATE_UNAVAILABLE:
            {
                showText( TEXT_SORRY, 0 );
                timer = 0 * GameCanvas.lines.length;
                GameCanvas.setFlags((short)0x240, (short)0x241);
                break;
            }
            case STATE_RESUME:
            {
                // Lays out a fresh level through clearAll, which reads level for its per-level
                // tables.
                GameCanvas.instance.clearAll();
                GameCanvas.setFlags((short)0x2, (short)0x0);
                break;
            }
            case STATE_LEVEL_END:
            {
                // Statistics are recorded before the text is built, and the text is built before
                // updateEntities increments level. Its level + 1 is therefore the number of the
                // level about to start.
                recordStats();
                level_bottomPlaced = false;
                showText( TEXT_WELLDONE, 0 );
                timer = 0;
                GameCanvas.setFlags((short)0x20C, (short)0x24C);
                break;
            }
            case STATE_GAME_END:
            {
                // Records statistics once, then hands over to the game over screen.
                recordStats();
                setState( STATE_GAME_OVER );
                break;
            }
            case STATE_GAME_OVER:
            {
                showText( TEXT_GAMEOVER, 0 );
                timer = 0;
                // Turning keyboard mode off stops updateEntities from counting update time for the
                // statistics.
                GameCanvas.keyboardMode = false;
                GameCanvas.setFlags((short)0x208, (short)0x24C);
                break;
            }
            case STATE_INTRO:
            {
                timer = 0;
                showText( TEXT_INTRO, 0 );
                GameCanvas.setFlags((short)0x240, (short)0x241);
                break;
            }
            default:
            {
                GameUtil.logError( null, "INVALID GAMESTATE", 2 );
                break;
            }
        }
    }

    /** Reset the score and level and prepare the message texts */
    private static void resetAll( int lvl )
    {
        // The warning text is wrapped once and kept for all later games.
        if( STRINGS_WARN == null )
        {
            STRINGS_WARN = wrapText( getText(TEXT_WARNING), 0 );
        }

        // Route messages are built once, and only in high detail. Entry i is i followed by '*',
        // with GOOD! above it for 9 to 14, GREAT! for 15 to 19 and WOW!! for 20 to 24. Layer 10
        // thus shows GOOD! over 10*, while layer 5 shows just 5*.
        if( detailLevel == 0 && STRINGS_BUF == null )
        {
            STRINGS_BUF = new char[25][][];
            STRINGS_BUF[0] = wrapText( getText(TEXT_AWESOME), 0 );
            for( int i = 1; i < 25; i++ )
            {
                StringBuffer sb = new StringBuffer();
                if( i > 19 )
                {
                    sb.append( getText(TEXT_AWESOME) );
                    sb.append( "\n" );
                }
                else if( i > 14 )
                {
                    sb.append( getText(TEXT_GREAT) );
                    sb.append( "\n" );
                }
                else if( i > 8 )
                {
                    sb.append( getText(TEXT_GOOD) );
                    sb.append( "\n" );
                }
                sb.append( Integer.toString(i) );
                sb.append( "*" );
                STRINGS_BUF[i] = wrapText( sb.toString(), 0 );
            }
        }

        // Starts a new game at level lvl with no score and no player piece. clearAll resets the
        // level layout later, through STATE_RESUME.
        score = 0;
        level = lvl;
        player = null;
    }

    /**
     * Moves to newMode and returns true in three cases. The first is when timer has run out and,
     * with waitForLayer, overlay layer 2 is empty. The others are when useKeys is set and select
     * was pressed, or condition is set and any key was pressed; both key exits need over 500 ms
     * in stateTimer. Otherwise it counts timer down by delta, adds delta to stateTimer and returns
     * false.
     */
    private static boolean checkTimeout( int delta,
                                         int newMode,
                                         boolean waitForLayer,
                                         boolean useKeys,
                                         boolean condition )
    {
        if( timer < 0 && ( !waitForLayer || null == GameCanvas.layers[2].head )
            || ( useKeys && selectPressed && stateTimer > 500 )
            || ( condition && GameCanvas.anyKeyPressed && stateTimer > 500 ) )
        {
            setState( newMode );
            return true;
        }
        if( timer != 0 )
        {
            timer -= delta;
            // A countdown that lands exactly on 0 is pushed to -1, because 0 means no timeout.
            // Starting at 3000 with 50 ms steps, the 60th call reaches 0 and becomes -1, and the
            // next call changes state.
            if( timer == 0 )
            {
                timer--;
            }
        }
        stateTimer += delta;
        return false;
    }

    /**
     * Inserts into the three local slots, which stay in rising order. It then submits the new
     * entry and saves all tables through onQuit, which also shows the wait text.
     */
    private static void addHiscore( String name, int score, int level )
    {
        if( score <= hiscoreScr[0] )
        {
            return;
        }

        // Sort the hiscores.
        // Only the first half of the table, the local slots, takes part. Walking up from slot 0,
        // each slot the score beats is shifted one place down, dropping the old lowest, and the
        // score goes into the last slot it beat. With 100, 200, 500 and a score of 300, 200 moves
        // to slot 0 and 300 goes into slot 1, giving 200, 300, 500.
        int len = hiscoreScr.length / 2;

        int i = 0;
        int j = 0;
        while( j < len )
        {
            // While we're more than this score keep moving up.
            if( score > hiscoreScr[i] )
            {
                // Move the lower entries down.
                if( j > 0 )
                {
                    hiscoreNms[i-1] = hiscoreNms[i];
                    hiscoreLvl[i-1] = hiscoreLvl[i];
                    hiscoreScr[i-1] = hiscoreScr[i];
                    hiscoreSubmitted[i-1] = hiscoreSubmitted[i];
                }
                i++;
                j++;
            }

            // We're not more, so there's nothing more to do.
            else
            {
                break;
            }
        }

        // Insert the hiscore.
        i--;
        hiscoreScr[i] = score;
        hiscoreLvl[i] = level;
        hiscoreNms[i] = name;

        hiscoreSubmitted[i] = 0;

        // Submit hiscore
        String filedName = GameUtil.submitScore( GameUtil.gameId, 0, hiscoreNms[i],
                                       hiscoreScr[i], Integer.toString( hiscoreScr[i] ),
                                       buildSubmitData() );
        // A non-null reply marks the slot as submitted and replaces its name with the returned
        // text. A null reply leaves the slot pending for submitHiscores.
        if( null != filedName )
        {
            GameUtil.logError( null, null, 0 );
            hiscoreNms[i] = filedName;
            hiscoreSubmitted[i] = 1;
        }

        // Save the tables.
        GameCanvas.instance.onQuit();
    }

    /**
     * Edits the name on the hiscore entry screen, held in the last three of GameCanvas.lines: an
     * arrow row, the name, and a second arrow row. Each call acts on one key: select accepts the
     * character, up and down cycle it, and bit 4 erases it. Returns true once the name has been
     * added to the table.
     */
    private static boolean advanceNameChar()
    {
        char[] upLine     = GameCanvas.lines[GameCanvas.lines.length-3];
        char[] valueLine  = GameCanvas.lines[GameCanvas.lines.length-2];
        char[] downLine   = GameCanvas.lines[GameCanvas.lines.length-1];

        // Find the last entered character.
        int i = valueLine.length-1;
        // The current position is the last character that isn't '.'. Arrows over trailing
        // positions are blanked, and 'u' and 'd' go above and below the current one. Erasing never
        // touches the first position.
        for( ; i >= 0; i-- )
        {
            if( valueLine[i] != '.' )
            {
                // Put the arrows above and below it
                upLine[i]   = 'u';
                downLine[i] = 'd';
                break;
            }
            upLine[i]   = ' ';
            downLine[i] = ' ';
        }

        // Advance to the next character if select is pressed.
        // Accept the name at the end character or at the end
        // of the text.
        if( selectPressed )
        {
            // length is the last index of the name template; with the 10-character default it is
            // 9.
            int length = getText(TEXT_HISCORESNAME).length()-1;

            // Select on the end mark 'e', or on the last position, accepts the name. The name is
            // the characters before the 'e', or all of them at the last position: for TOMe......
            // with i at 3 it is TOM. The full edited line is kept as the next template.
            if( valueLine[i] == 'e' || i >= length )
            {
                if( valueLine[i] != 'e' )
                {
                    i++;
                }
                // Update the name and add it to the table.
                //
                currHiscoreNm[0] = new String( valueLine );
                addHiscore( new String(valueLine,0,i), score, level );
                return true;
            }
            else
            {
                // Otherwise the arrows move one position right, and the new position starts as a
                // copy of the character just accepted.
                upLine[i+1]     = upLine[i];
                upLine[i]       = ' ';
                downLine[i+1]   = downLine[i];
                downLine[i]     = ' ';
                i++;
                valueLine[i]    = valueLine[i-1];
            }
        }

        // Otherwise, just increment the current character.
        else if( 2 == (keysPressed & 2) )
        {
            // Up (bit 2) steps the character forward through A to Z, then 0 to 9, then the end
            // mark 'e', and back to A. Down (bit 0x40) runs the same cycle backwards.
            if( valueLine[i] == 'Z' )
            {
                valueLine[i] = '0';
            }
            else if( valueLine[i] == '9' )
            {
                valueLine[i] = 'e';
            }
            else if( valueLine[i] == 'e' )
            {
                valueLine[i] = 'A';
            }
            else
            {
                valueLine[i]++;
            }
        }
        else if( 0x40 == (keysPressed & 0x40) )
        {
            if( valueLine[i] == 'A' )
            {
                valueLine[i] = 'e';
            }
            else if( valueLine[i] == '0' )
            {
                valueLine[i] = 'Z';
            }
            else if( valueLine[i] == 'e' )
            {
                valueLine[i] = '9';
            }
            else
            {
                valueLine[i]--;
            }
        }

        // Remove a character.
        else if( 4 == (keysPressed & 4) && i > 0 )
        {
            // Erasing sets the position to '.', so the next call's scan lands on the character
            // before it.
            valueLine[i] = '.';
        }
        return false;
    }

    /** Update the overlay, the partial redraw flag is set */
    public final void drawOverlay( Graphics g )
    {
        // When pending flag 0x8 is set, the menu screens return before any HUD drawing, and other
        // states refill the whole canvas if bit 1 is set.
        if( (pendingFlags & 0x8) == 0x8 )
        {
            switch( state )
            {
                case STATE_TITLE:
                case STATE_LEVEL_SELECT:
                case STATE_DETAIL:
                case STATE_HISCORES:
                    return;

                default:
                {
                    if( 1 == ( 1 & updateFlags ) )
                    {
                        GameUtil.setOrigin(0, 0, false);
                        GameUtil.fillRect( g, 0, 0, getWidth(), getHeight(), fillColor );
                        GameUtil.setOrigin(0, 0, true);
                    }
                    break;
                }
            }
        }

        // off is the board's left edge, with the board centred on the canvas, at boardOrigin's
        // row.
        int half = Walker.cellSize/2;
        GameUtil.setOrigin(0, 0, true);
        Rect off = new Rect(GameCanvas.canvasWidth/2 - (Walker.cellSize * 6)/2, boardOrigin.y);

        // On bit 0x40 or 0x80 the side areas are cleared to fillColor and the banner and pipes
        // redrawn; the hearts are drawn only on 0x80. The pipes are placed one heart width left of
        // the board, using the heart sprite's size.
        if( ( 0x40 & updateFlags ) == 0x40 || (0x80 & updateFlags) == 0x80 )
        {
            GameUtil.setOrigin(0, 0, true);
            GameUtil.fillRect(g, hudX0, hudY0, hudW0, hudH0, fillColor);
            GameUtil.fillRect(g, hudX1, hudY1, hudW1, hudH1, fillColor);
            // Draw the banner overlay
            if( sprBannerOverlay != null )
            {
                sprBannerOverlay.draw( g, GameCanvas.canvasWidth/2, GameCanvas.canvasHeight, 0, 33, 0 );
            }

            // Draw the pipes beside the board.
            if( sprPipe != null )
            {
                sprPipe.draw( g,
                                        off.x - sprHeart.size.x,
                                        off.y, 1, 36, 0 );
                sprPipe.draw( g,
                                        off.x - sprHeart.size.x,
                                        off.y+sprHeart.size.y*2, 0, 0, 0 );
            }
            if( (0x80 & updateFlags) == 0x80 ){
                int h0,h1,y;
                h0  = off.x;
                h1  = off.x+screenBounds.size.x;
                y   = off.y;
                sprHeart.draw( g, h0, y, 0, 24, 0 );
                sprHeart.draw( g, h1, y, 1, 0, 0 );
                sprHeart.draw( g, h0, y+sprHeart.size.y, 0, 24, 0 );
                sprHeart.draw( g, h1, y+sprHeart.size.y, 1, 0, 0 );
            }
        }

        // x places the next-piece preview in the left margin, at least half a cell in, and px
        // mirrors it for the bars on the right. The preview frame index is kind * 4 + rotation,
        // with four rotations per kind.
        int x = Math.max(half,(GameCanvas.canvasWidth-Walker.cellSize*8)/2/2);
        int px = GameCanvas.canvasWidth - x;
        int py;

        // Draw the next piece.
        if( (2 & updateFlags) == 2)
            Walker.drawFrame(g, x-half, half,
                                 Walker.frameTable[nextKind*4+nextRot]);

        // Draw the route bar.
        if( (8 & updateFlags) == 8)
        {
            int[] clip = GameUtil.saveClip(g);

            py = half;
            // The route bar fills from the bottom in proportion to the routes left: a 40-pixel bar
            // with 1 of 4 routes left gives h = 10. The empty frame 0 is drawn whole, then the
            // full frame 1 is clipped to the bottom h rows, and the clip is restored only if it
            // was narrowed.
            int h = ( sprLifeBarMap.size.y * level_route ) / level_routeMax;

            sprLifeBarMap.draw( g, px, py, 0, 0, 0 );
            if( sprLifeBarMap.size.y > h )
            {
                GameUtil.clipTo( g, px, py + sprLifeBarMap.size.y - h,
                                                px + sprLifeBarMap.size.x,
                                                py + sprLifeBarMap.size.y );
            }
            sprLifeBarMap.draw( g, px, py, 1, 0, 0 );
            if( sprLifeBarMap.size.y > h )
            {
                g.setClip( clip[0], clip[1], clip[2], clip[3] );
            }
        }

        // Draw the fill timebar.
        if( (0x10 & updateFlags) == 0x10)
        {
            int[] clip = GameUtil.saveClip(g);

            // The fill time bar sits below the route bar and works the same way with frames 2 and
            // 3, scaled by level_heartBarTimer over level_heartBarTimerMax.
            py = Walker.cellSize + sprLifeBarMap.size.y;

            int h = ( sprLifeBarMap.size.y * level_heartBarTimer ) / level_heartBarTimerMax;

            sprLifeBarMap.draw( g, px, py, 2, 0, 0 );
            if( sprLifeBarMap.size.y > h )
            {
                GameUtil.clipTo( g, px, py + sprLifeBarMap.size.y - h,
                                                px + sprLifeBarMap.size.x,
                                                py + sprLifeBarMap.size.y );
            }
            sprLifeBarMap.draw( g, px, py, 3, 0, 0 );
            if( sprLifeBarMap.size.y > h )
            {
                g.setClip( clip[0], clip[1], clip[2], clip[3] );
            }
        }

        // Draw the background of the score.
        if( ( 0x20 & updateFlags ) == 0x20 || screenBounds.position.y >= GameUtil.fonts[0].size.y )
        {
            // The strip above the board is cleared to fillColor so the score, drawn centred below,
            // doesn't overlap old digits.
            GameUtil.fillRect( g, off.x, 0, screenBounds.size.x, half, fillColor );
        }
        // Draw the score
        if( ( 0x20 & updateFlags ) == 0x20 || screenBounds.position.y < GameUtil.fonts[0].size.y )
        {
            GameUtil.drawChars( g, Integer.toString(score).toCharArray(),
                                0, GameCanvas.canvasWidth / 2, 0, 17 );
        }

        // Clearing updateFlags below means each part is redrawn again only when its bit is set
        // again.
        GameUtil.setOrigin(0, 0, true);
        // Reset update flags
        updateFlags = 0;
    }

    /**
     * Draws inside the board's clip. With a board, it draws the board background and then every
     * Walker in the active list whose state is 0 or 2, walking from last to first so entries near
     * the front draw on top. Without a board, it fills the background colour, draws the background
     * sprite if loaded, and leaves the rest to the base class. The clip is reset to the full
     * canvas at the end.
     */
    public final void drawEntities( Graphics g )
    {
        GameUtil.setOrigin(boardOrigin.x, boardOrigin.y, true);
        GameUtil.clipTo( g, 0, 0, screenBounds.size.x, screenBounds.size.y );

        if( board != null )
        {
            // Draw the bonus tiles
            board.draw( g, screenBounds );

            // Draw the sliding tiles
            ListNode n;
            Walker tile;
            for( n = active.tail; null != n; n=n.prev )
            {
                if ( (tile = (Walker)n.item).state == 0 ||
                     tile.state == 2 )
                {
                    tile.draw( g, screenBounds );
                }
            }
            GameUtil.setOrigin(0, 0, true);
        }
        else
        {
            // Draw the level background
            if( spriteBkg != null )
            {
                GameUtil.fillRect( g, screenBounds.position.x, screenBounds.position.y,
                                 screenBounds.size.x, screenBounds.size.y/4, backgroundColor );
                spriteBkg.draw( g, screenBounds.position.x, screenBounds.position.y + screenBounds.size.y, 0, 36, 0 );
            }
            else
            {
                GameUtil.fillRect( g, screenBounds.position.x, screenBounds.position.y,
                                 screenBounds.size.x, screenBounds.size.y, backgroundColor  );
            }
            super.drawEntities(g);
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Adds the splash fade on the boot screen, driven by the elapsed time 3000 - timer, and the
     * cursor sprite on the four menu screens. Other states draw nothing extra.
     */
    public final void drawExtras( Graphics g )
    {
        switch( state )
        {
            case STATE_BOOT:
            {
                GameUtil.drawBackdrop( g, 3000 - timer, 1000, 1000, 1000, 0, 0, getWidth(), getHeight(), -1 );
                break;
            }
            case STATE_TITLE:
            case STATE_LEVEL_SELECT:
            case STATE_DETAIL:
            case STATE_HISCORES:
            {
                GameUtil.setOrigin(0, 0, false);
                GameUtil.drawSprite( g, cursor_map,
                                     cursor_pos.x, cursor_pos.y, 3, 0 );

                break;
            }
            default:
            {
                break;
            }

        }
    }

    /**
     * Wraps the base class's selected-line drawing with a 'u' caret above and a 'd' caret below.
     * blinkCount cycles 0 to 4, and blinkCount / 3 is 0 for 0 to 2 and 1 for 3 and 4, so both
     * carets move one pixel outward for two frames in every five.
     */
    public final void drawSelectedLine( Graphics g )
    {
        GameUtil.setOrigin(0, 0, true);
        Rect size = GameUtil.fonts[0].size;
        int y = GameUtil.toScreen(GameCanvas.scrollPos.y)-( size.y * 2 );

        // Draw a blinking carat
        blinkCount = blinkCount > 3 ? 0 : blinkCount+1;
        GameUtil.drawChars( g, "u".toCharArray(), 0,  GameCanvas.canvasWidth / 2, y+3-(blinkCount / 3),
                            17 );

        // Draw the text over
        super.drawSelectedLine(g);

        // Draw a blinking carat
        y += size.y*3;
        GameUtil.drawChars( g, "d".toCharArray(), 0, GameCanvas.canvasWidth / 2, y-1+(blinkCount / 3),
                            17 );
    }

    /**
     * Handles per-state timing outside play. Each case hands checkTimeout the state to leave to,
     * and the end screens keep entities moving until they settle.
     */
    public final void updateGame( int delta )
    {
        switch( state )
        {
            case STATE_BOOT:
            {
                checkTimeout( delta, STATE_TITLE, false, true, false );
                return;
            }

            case STATE_TITLE:
                return;

            // Screens that go back to the title
            case STATE_LEVEL_SELECT:
            case STATE_HELP:
            case STATE_HISCORES_LOCAL:
            case STATE_HISCORES_GLOBAL:
            case STATE_CREDITS:
            case STATE_UNAVAILABLE:
            {
                checkTimeout( delta, STATE_TITLE, false, true, false );
                return;
            }

            // Advance the current hiscore name.
            case STATE_HISCORE_ENTRY:
                // The name screen redraws fully every update because the name and arrows change in
                // place.
                updateFlags |= UPDATEFLAGS_ALL;
                if( advanceNameChar() )
                {
                    setState( STATE_HISCORES_LOCAL );
                    return;
                }
                break;

            case STATE_LEVEL_END:
            case STATE_GAME_END:
            {
                // timer is 0 here, so the end screens are left only by select; the layer 2 check
                // applies only to the timeout path. While the active list is non-empty, the board
                // keeps animating.
                checkTimeout( delta, STATE_RESUME, true, true, false );
                if( null != active.head )
                {
                    updateEntities( delta );
                    return;
                }
                break;
            }

            case STATE_GAME_OVER:
                updateFlags |= UPDATEFLAGS_ALL;
                // On the game over screen entities keep updating until select moves on to the name
                // entry.
                if( !checkTimeout( delta, STATE_HISCORE_ENTRY, false, true, false ) )
                {
                    super.updateEntities( delta );
                    return;
                }
                break;

            case STATE_INTRO:
            {
                checkTimeout( delta, introNextState, false, true, false );
                return;
            }

            default:
            {
                // Other states, play included, go through checkTimeout toward the numerically next
                // state.
                checkTimeout( delta, state + 1, false, true, false );
                break;
            }
        }
    }

    /**
     * Runs one step of play in order: pausing on select, releasing route cells layer by layer, and
     * searching for a new route once every cell has landed. It then charges the heart bar, spawns
     * the next piece, checks for level or game end, times messages, and finally redraws the board
     * rows that changed.
     */
    public final void updateEntities( int delta )
    {

        if( GameCanvas.keyboardMode )
        {
            // Counted only while keyboardMode is on, which play sets. recordStats uses these
            // counts for its update rate.
            updateCount++;
            updateTime += delta;
        }
        // Clear the updated rows.
        for (int i=0;i<rowChanged.length;i++)
            rowChanged[i]=false;

        // Pause if select was pressed during play.
        if( state == STATE_PLAY && selectPressed )
        {
            // Select during play opens the pause menu instead of updating. The row redraw at
            // the end still runs.
            setState( STATE_PAUSE );
        }
        else
        {
            super.updateEntities( delta );

            // If there are pieces in the queue dole them out
            if( incoming.size > 0 )
            {
                // Decrement the timer by the time elapsed
                pieceTimer -= delta;
                // Every 50 ms the layer of the first queued cell is released, so cells leave one
                // layer at a time in the order the route search queued them.
                if( pieceTimer < 0 )
                {
                    // Set the timer and probe which layer to free.
                    pieceTimer = 50;
                    Walker cell = (Walker)incoming.head.item;
                    int layer = cell.moveTick;

                    // Show the route message.
                    if( detailLevel == 0 && STRINGS_BUF != null )
                    {
                        // Layers below 25 pick their own message, and larger layers use the entry
                        // 0 text. Pending flag 0x40 is raised with it.
                        showTextLines(STRINGS_BUF[layer>=25?0:layer], 0 );
                        GameCanvas.setFlags(GameCanvas.stateFlags,(short)(GameCanvas.pendingFlags | 0x40));
                    }

                    // Free the layers.
                    ListNode node = incoming.head;
                    for( ; node != null; node = node.next )
                    {
                        cell = (Walker)node.item;
                        // Every queued cell of this layer is removed from incoming, its rows
                        // are marked, and it is set to state 2, which drawEntities still draws. It
                        // then counts as one fewer moving cell.
                        if( layer == cell.moveTick )
                        {
                            // Remove the cell
                            incoming.remove( cell.queueNode );
                            if( null != board )
                            {
                                updateRows( cell );
                            }
                            cell.setState( 2 );
                            movingCells--;

                            // Let the cells above fall until one of this pass is found.
                            Walker above;
                            // Cells stacked above the released one, at smaller y, are set falling
                            // (state 0) one by one. This stops at an empty square or at a cell of
                            // the current pass, so route cells higher up wait for their own layer.
                            for( int j = cell.position.y - 1;
                                 j >= 0 && null != ( above = cellAt(cell.position.x,j) )
                                     && routePass != above.routePass;
                                 j-- )
                            {
                                above.setState( 0 );
                                updateRows( above );
                            }
                        }
                    }
                }
            }
            // Look for a route once everything has landed
            else if( dirtyCellDrop && movingCells == 0 )
            {
                // Route search: with every cell landed, each row of column 0 starts a new pass at
                // its leftmost cell. Walker.goalHits and Walker.leftEdgeHits come back positive
                // when propagateMove found a route. Otherwise they and incoming are reset before the
                // next row is tried.
                Walker.goalHits  = 0;
                Walker.leftEdgeHits = 0;
                for( int i = 0; i < 10; i++ )
                {
                    // routePass wraps from Integer.MAX_VALUE to 1 instead of overflowing into
                    // negative ids.
                    routePass =
                        routePass == Integer.MAX_VALUE ? 1 : routePass + 1;

                    Walker cell = cellAt(0,i);
                    if( null != cell )
                    {
                        cell.propagateMove(null,0);
                        if( 0 < Walker.leftEdgeHits &&
                            0 < Walker.goalHits )
                        {
                            break;
                        }
                        Walker.goalHits  = 0;
                        Walker.leftEdgeHits = 0;
                        incoming.clear();
                    }
                }

                if( 0 < Walker.leftEdgeHits &&
                    0 < Walker.goalHits )
                {
                    if( pieces_spawnedCount == 0 )
                    {
                        comboMultiplier++;
                    }
                    // Score is level * comboMultiplier * (queued cells * 5 + height * 7 + width *
                    // 7). At level 2 with multiplier 1, 4 cells, height 2 and width 6, that is 2 *
                    // (20 + 14 + 42) = 152.
                    addScore(level*comboMultiplier*
                                 (incoming.size*5+Walker.leftEdgeHits*7+Walker.goalHits*7));
                    // Each route counts against level_route and refills both bar timers.
                    level_consumedRoute();
                    pieces_spawnedCount = 0;
                }
                // No route but the player's piece landed.
                else if( dirtyPlayerSet )
                {
                    // A player landing with no route counts down level_timer. When that runs out
                    // the heart bar drops by one, and an empty heart bar drops rogue cells through
                    // level_dropRogueCells, which refills it.
                    if( --level_timer <= 0 )
                    {
                        updateFlags |= UPDATEFLAGS_TIMEBAR;
                        if( --level_heartBarTimer <= 0 )
                        {
                            level_dropRogueCells();
                        }
                        else
                        {
                            level_timer = level_timerMax;
                        }
                    }
                }
                else
                {
                    // A landing that wasn't the player's and made no route only starts a short
                    // message timer.
                    msgTimer = 250;
                }

                // Both landing flags are cleared, so the search runs again only after the next
                // landing.
                dirtyPlayerSet = false;
                dirtyCellDrop = false;
            }

            // If the player piece has landed.
            if( null != player && player.state != 0 )
            {
                // A player piece that has left state 0 no longer counts as the player, which lets
                // the next spawn happen.
                player = null;
            }

            // Space new pieces out by a timer.
            int spawnDue = ( null == player && 0 > ( idleTimer -= delta ) ) ? 1 : 0;

            // Look for the end of the level and for no live cells.
            if( state == STATE_PLAY
                && ( ( incoming.size == 0
                && ( spawnDue != 0
                     || level_route <= 0
                     || level_lives <= 0 ) )
                || level_bottomPlaced )
                && ( movingCells <= 0 ) )
            {
                // Reached only in play with nothing moving, and when either the queue is empty and
                // a spawn is due, routes or lives have run out, or a cell reached row 0. Finishing
                // the routes wins over running out of lives, which wins over the row 0 check.
                // level++ comes after setState, so the level end text already shows the new level
                // number.
                boolean doit = true;
                if( level_route <= 0 )
                {
                    setState( STATE_LEVEL_END );
                    level++;
                    doit = false;
                }
                else if( level_lives <= 0 )
                {
                    setState( STATE_GAME_END );
                    doit = false;
                }
                else if( level_bottomPlaced )
                {
                    // A cell in row 0 of any column ends the game. Otherwise the flag is cleared
                    // and play goes on.
                    for( int i = 0; i < Walker.gridColumns; i++ )
                    {
                        if( grid[i][0] != null )
                        {
                            setState( STATE_GAME_END );
                            doit = false;
                            break;
                        }
                    }
                    level_bottomPlaced = false;
                }
                // A new player piece enters at the middle column of row 0, but only if the state
                // didn't change above and a spawn is due. High detail also starts a 900 ms message
                // timer.
                if( doit && spawnDue != 0 )
                {
                    if( detailLevel == 0 )
                    {
                        msgTimer = 900;
                    }
                    spawnCell( true, Walker.gridColumns / 2, 0 );
                }
            }

            // Handle message timeout
            if( msgTimer > 0 )
            {
                // When the message timer runs out, bits 0x9e redraw the preview, both bars and the
                // side areas with hearts, and pending flag 0x40 is cleared.
                msgTimer -= delta;
                if( msgTimer <= 0 )
                {
                    updateFlags |= 0x9e;
                    msgTimer = 0;
                    GameCanvas.setFlags(GameCanvas.stateFlags,(short)(GameCanvas.pendingFlags & ~0x40));
                }
            }
        }

        // Redraw the changed rows of the board
        if( null != board )
        {
            // Board rows marked during this update are redrawn, each with a request for a full
            // HUD redraw.
            GameUtil.setOrigin(0, 0, false);
            for( int i = 0; i < rowChanged.length; i++ )
            {
                if( rowChanged[i] )
                {
                    board.redrawRow( i );
                    updateFlags |= UPDATEFLAGS_ALL;
                }
            }
        }
    }

    /**
     * Saves all settings and tables to record stores behind a wait screen, and loadSettings reads
     * the same store names back. CADRESET holds the game id and the detail setting, and CADRELSTNM
     * holds the last name template. addHiscore also calls this to save at once.
     */
    public final void onQuit()
    {
        // Draw the wait screen.
        //
        showText( TEXT_WAIT, 0 );
        GameCanvas.setFlags((short)0x0, (short)0x41);
        repaint();

        int[] s = { GameUtil.gameId,
                    detailLevel };
        GameUtil.saveRecord("CADREEXTD", null, states);
        GameUtil.saveRecord("CADREHISCRLVLS", null, hiscoreLvls);
        GameUtil.saveRecord("CADREHISCR", hiscoreNms, hiscoreScr);
        GameUtil.saveRecord("CADREHILVL", null, hiscoreLvl);
        GameUtil.saveRecord("CADRESET", null,  s);
        GameUtil.saveRecord("CADRESUBM", null, hiscoreSubmitted);
        GameUtil.saveRecord("CADRELSTNM", currHiscoreNm, null);
    }

    /**
     * Reads the saved settings over the defaults. If the first entry of CADREEXTD doesn't match
     * the version in states2[0], every store is deleted and states is reset from states2 before
     * the other stores are read.
     */
    private void loadSettings()
    {
        // Draw the wait screen.
        //
        showText( TEXT_WAIT, 0 );
        GameCanvas.setFlags((short)0x0, (short)0x41);
        repaint();

        // Only s[1], the detail setting, is taken from CADRESET after loading.
        int[] s = { 1,
                    detailLevel };

        GameUtil.loadRecord("CADREEXTD", null,    states);


        if( states[0] != states2[0] )
        {
            try
            {
                // A failed deletion is logged and skips the remaining deletions in this block.
                // states is still reset below.
                RecordStore.deleteRecordStore("CADREEXTD");
                RecordStore.deleteRecordStore("CADREHISCRLVLS");
                RecordStore.deleteRecordStore("CADREHISCR");
                RecordStore.deleteRecordStore("CADREHILVL");
                RecordStore.deleteRecordStore("CADRESET");
                RecordStore.deleteRecordStore("CADRESUBM");
                RecordStore.deleteRecordStore("CADRELSTNM");
            }
            catch( Exception e )
            {
                GameUtil.logError( e, null, 4 );
            }

            // Reset the states to the defaults
            GameUtil.loadRecord("CADREEXTD", null,    states2);
            System.arraycopy(states2, 0, states, 0,
                             states2.length);
        }

        // Load in the hiscores
        //
        GameUtil.loadRecord("CADREHISCRLVLS", null,    hiscoreLvls);
        GameUtil.loadRecord("CADREHISCR", hiscoreNms, hiscoreScr);
        GameUtil.loadRecord("CADREHILVL", null,       hiscoreLvl);

        GameUtil.loadRecord("CADRESET", null,  s);

        detailLevel = s[1];

        GameUtil.loadRecord("CADRESUBM", null, hiscoreSubmitted);

        GameUtil.loadRecord("CADRELSTNM", currHiscoreNm, null);
    }

    /**
     * Acts on select for each menu screen according to selectedLine, and passes the key on to the
     * base class unless a case returned. Up or down requests a full redraw.
     */
    public final void moveSelection( int keyDelta )
    {
        if( 2 == (keysPressed & 2) )
        {
            updateFlags = UPDATEFLAGS_ALL;
        }
        else if( 0x40 == ( keysPressed & 0x40 ) )
        {
            updateFlags = UPDATEFLAGS_ALL;
        }

        if( selectPressed )
        {
            switch( state )
            {
                case STATE_TITLE:
                {
                    switch( GameCanvas.selectedLine )
                    {
                        case 0:
                            setState( STATE_LEVEL_SELECT ); return;
                        case 1:
                            setState( STATE_HELP ); return;
                        case 2:
                            setState( STATE_DETAIL ); return;
                        case 3:
                            setState( STATE_HISCORES ); return;
                        case 4:
                            setState( STATE_CREDITS ); return;
                        case 5:
                        {
                            GameCanvas.setFlags((short)0x100, (short)0x100);
                            break;
                        }
                    }
                    return;
                }

                case STATE_LEVEL_SELECT:
                {
                    if( GameCanvas.selectedLine == 9 )
                    {
                        setState( STATE_TITLE );
                        break;
                    }
                    resetAll( GameCanvas.selectedLine + 1 );
                    setState( STATE_RESUME );
                    break;
                }

                case STATE_RESTART:
                {
                    setState( STATE_RESUME );
                    return;
                }

                case STATE_PAUSE:
                {
                    switch( GameCanvas.selectedLine )
                    {
                        case 0:
                        {
                            setState( STATE_PLAY );
                            return;
                        }
                        case 1:
                        {
                            setState( STATE_QUIT );
                            break;
                        }
                    }
                    return;
                }

                case STATE_QUIT:
                {
                    switch( GameCanvas.selectedLine )
                    {
                        case 0:
                        {
                            setState( STATE_PAUSE );
                            break;
                        }
                        case 1:
                        {
                            setState( STATE_TITLE );
                            return;
                        }
                    }
                    return;
                }

                case STATE_DETAIL:
                {
                    // selectedLine 0 is HIGH and 1 is LOW, as in TEXT_DETAIL. Clearing
                    // initialized and board_actors makes the title screen reload its images for
                    // the new setting.
                    detailLevel = GameCanvas.selectedLine;
                    board_actors = null;
                    initialized = false;
                    setState( STATE_TITLE );
                    return;
                }

                case STATE_HISCORES:
                {
                    switch( GameCanvas.selectedLine )
                    {
                        case 0:
                        {
                            setState( STATE_HISCORES_LOCAL );
                            return;
                        }
                        case 1:
                        {
                            setState( STATE_HISCORES_SUBMIT );
                            return;
                        }
                        case 2:
                        {
                            setState( STATE_TITLE );
                            break;
                        }
                    }
                    return;
                }

                default:
                    break;
            }
        }

        // Reached by cases that break instead of returning, and by all other states.
        super.moveSelection( keyDelta );
    }

    /**
     * Takes a Walker from GameCanvas's pool and starts it at (x, y). When the pool is empty it
     * returns null and changes only the redraw flag.
     */
    private static final Walker spawnCell( boolean isPlayer, int x, int y )
    {
        // Always draw the tetrominoes.
        updateFlags |= UPDATEFLAGS_TETROS;

        Walker cell = (Walker)GameCanvas.pollEntity();
        if( null != cell )
        {
            int kind  = Walker.pickKind(level);
            int rot   = GameUtil.randomInt( 0, 4, GameCanvas.random );

            // Count the pieces spawned since the last route
            pieces_spawnedCount++;

            // Add it to the number of live cells
            movingCells++;

            if( isPlayer )
            {
                // The player gets the kind and rotation shown in the preview, which are replaced
                // by the newly picked ones, and the combo multiplier resets.
                player = cell;

                // The player gets the displayed next piece,
                // and a new next piece is picked for display
                int prevKind = nextKind;
                nextKind = kind;

                int prevRot = nextRot;
                nextRot = rot;

                //reset combo multiplier
                comboMultiplier=1;
                cell.spawn( x,y,
                            prevKind, prevRot,
                            0, Walker.defaultMaxProgress );
            }

            // falling piece
            else
            {
                // A rogue cell gets a fresh kind and rotation and 1.5 times the default last spawn
                // argument: 150 for a default of 100.
                cell.spawn( x, y, kind, rot,
                            0, Walker.defaultMaxProgress * 3 / 2 );
            }
        }
        return cell;
    }

    public final boolean checkAlive()
    {
        // Always returns true after switching to play.
        setState( STATE_PLAY );
        return true;
    }

    //////////////////////////////////////////////
    public static Walker cellAt(int x, int y)
    {
        return grid[x][y];
    }

    public static void clearCell(int x, int y, Walker cell)
    {
        // A cell leaving grid counts as moving again, and placeCell takes that count back when it
        // lands.
        movingCells++;
        grid[x][y] = null;
    }

    public static void placeCell(int x, int y, Walker cell)
    {
        // Settling a cell drops the count of moving cells by one, and y is raised to the first
        // empty row at or above the requested one.
        movingCells--;

        // Constrain to the first free (null) row
        while(grid[x][y] != null) y--;

        // Save the location of the new position
        cell.position.x = x;
        // The pixel position snaps to the grid: column 2, row 7 with 16-pixel cells gives (32,
        // 112).
        cell.position.y = y;

        // Move into it
        cell.moveTo( x * Walker.cellSize,
                            y * Walker.cellSize );
        grid[x][y] = cell;

        // Set the update flag.
        dirtyCellDrop = true;

        // Check to see if this is the player piece.
        if( cell == player )
        {
            // Landing the player piece sets dirtyPlayerSet and clears player. updateEntities then
            // charges the heart bar timer if no route follows.
            dirtyPlayerSet = true;
            player = null;
        }

        // Update the redraw flags
        if( null != board )
        {
            // Add the node back into the board
            board.nodeList.addFirst( cell.idleNode );

            // The cell's node goes back into the board's drawing list. Each board row whose
            // span, from rowY[i] to rowY[i] + cell height, strictly contains the cell's
            // pixel y or y + cellSize is marked for redraw.
            int h = board.cellSize.y;
            // Mark the rows this cell overlaps for redraw.
            for( int i = 0; i < board.rowY.length; i++ )
            {
                if( ( cell.pixelPos.y > board.rowY[i] && cell.pixelPos.y < board.rowY[i] + h )
                    || ( cell.pixelPos.y +  Walker.cellSize > board.rowY[i]
                        && cell.pixelPos.y + Walker.cellSize < board.rowY[i] + h ) )
                {
                    rowChanged[i] = true;
                }
            }
        }

        // Resting in row 0 raises level_bottomPlaced for the game end check.
        if( y == 0 )
        {
            level_bottomPlaced = true;
        }
    }

    /** Adds to the score */
    private static void addScore( int x )
    {
        score += x;
        updateFlags |= UPDATEFLAGS_SCORE;
    }

    public static final void placeActor( Actor actor, int front )
    {
        // Puts the actor's pool node first in the active list when front is 1 and at the back
        // otherwise, and its node at the front of the overlay list. drawEntities walks active from
        // last to first, so front entries draw last.
        if( front == 1 )
        {
            active.addFirst( actor.poolNode );
        }
        else
        {
            active.append( actor.poolNode );
        }
        overlay.entityList.addFirst( actor.node );
    }

    /**
     * Returns the text for a TEXT_* key, building the dynamic ones from the current score, level
     * and hiscore slots. Lines split at '\n', and unknown keys give BAD STRING.
     */
    private static String getText( byte which )
    {
        switch( which )
        {
            case TEXT_INTRO:
                return STR_INTRO;
            case TEXT_HEADER:
                return STR_TITLE;
            case TEXT_MENU:
                // The line order here is the order moveSelection uses for the title menu.
                return "PLAY!\nINSTRUCTIONS\nDETAIL\nHISCORES\nCREDITS\nEXIT";
            case TEXT_MENU_CONTINUE:
                return getText(TEXT_MENU) + "\nCONTINUE";
            case TEXT_DETAIL:
                return "HIGH\nLOW";
            case TEXT_HISCORES_MENU:
                return "LOCALsSCORES\nGLOBALsSCORES\n" + getText(TEXT_CANCEL);
            case TEXT_PAUSE:
                return "CONTINUE\nQUIT";
            case TEXT_QUIT:
                return "QUIT?sNO\nQUIT?sYES";
            case TEXT_CANCEL:
                return "CANCEL";
            case TEXT_CONTINUE:
                return "CONTINUE";
            case TEXT_SORRY:
                return "THIS FEATURE IS NOT AVAILABLE IN THIS VERSION";
            case TEXT_HISCORES:
                // Local slots are listed best first, from 2 down to 0. Global slots 3 to 5 follow
                // in stored order.
                return "LOCAL\nHISCORES\n\n------\n"
                       + hiscoreNms[2] + "\n" + hiscoreScr[2] + "\n\n"
                       + hiscoreNms[1] + "\n" + hiscoreScr[1] + "\n\n"
                       + hiscoreNms[0] + "\n" + hiscoreScr[0] + "\n\n";
            case TEXT_HISCORES_GLOBAL:
                return "GLOBAL\nHISCORES\n\n------\n"
                       + hiscoreNms[3] + "\n" + hiscoreScr[3] + "\n\n"
                       + hiscoreNms[4] + "\n" + hiscoreScr[4] + "\n\n"
                       + hiscoreNms[5] + "\n" + hiscoreScr[5] + "\n\n"
                       + "SEE MORE SCORES AT WWW.PIXELWORKSGAMES.EXAMPLE\n"
                       + "REGISTER A RUMBLEX ID AT WWW.RUMBLEX.COM\n";
            case TEXT_WAIT:
                return "PLEASEsWAIT.";
            case TEXT_WARNING:
                return "WARNING!";
            case TEXT_GOOD:
                return "GOOD!";
            case TEXT_GREAT:
                return "GREAT!";
            case TEXT_AWESOME:
                return "WOW!!";
            case TEXT_CREDITS:
                return "CREDITS\n--------\n\nALEX MORGAN\n--------\nDESIGN, PROGRAMMING\n\nSAM TAYLOR\n--------\nDESIGN, PROGRAMMING\n\nJORDAN LEE\n--------\nDESIGN, ART\n\nCOPYRIGHT 2005 PIXELWORKS GAMES\n\nWWW.PIXELWORKSGAMES.EXAMPLE";
            case TEXT_HELP:
                return	"INSTRUCTIONS\n------------\n"
                        +"CONNECT THE OPENINGS ON THE LEFT AND RIGHT OF THE SCREEN BY ROTATING AND PLACING BLOCKS SO THAT THEIR PIPES LINE UP. WHEN YOU COMPLETE A CONNECTION, THE HEART BAR WILL DROP.\n\n"
                        +"DEPLETE THE HEART BAR COMPLETELY TO FINISH THE LEVEL.\n\n"
                        +"THE MORE BLOCKS YOU USE IN EACH ROUTE, THE MORE POINTS YOU WILL GET, BE WARNED THOUGH THAT WHENEVER THE TIMER RUNS OUT ROGUE BLOCKS WILL FALL!\n"
                        +"---\n"
                        +"YOU CAN COMPARE YOUR SCORE TO OTHER PLAYERS AROUND THE WORLD FROM THE HISCORE MENU OR AT WWW.PIXELWORKSGAMES.EXAMPLE";
            case TEXT_LEVEL:
                return "LEVEL";
            case TEXT_LEVELMSG:
                return "LEVELs" + (level+1)
                       + "\n---" + "\nGOODsLUCK"
                       + "\n---" + "\n" + getText(TEXT_PRESS_FIRE);
            case TEXT_WELLDONE:
                return "WELLsDONE!\n---\nNEXTsLEVEL\nLEVEL:s" + (level+1)
                       + "\n---" + "\n" + getText(TEXT_PRESS_FIRE);
            case TEXT_BADLUCK:
                return "BADsLUCK,sTRYsAGAIN\n---\nSCOREs: " + score
                       + "\n---" + "\n" + getText(TEXT_PRESS_FIRE);
            case TEXT_TIMEUP:
                return "TIME UP";
            case TEXT_GAMEOVER:
                return "GAMEsOVER!\n---\nSCORE:s" + score
                       + "\n---" + "\n" + getText(TEXT_PRESS_FIRE);
            case TEXT_LOADING:
                return "LOADING...";
            case TEXT_SUBMITTED:
                return "YOUR HISCORES HAVE SUCCESSFULLY BEEN SUBMITTED TO THE GLOBAL HISCORE TABLE.\n\n"
                       + getText(TEXT_PRESS_FIRE) + " TO VIEW THE GLOBAL HISCORES.";
            case TEXT_FAILED:
                return "FAILED TO RETREIVE GLOBAL HISCORES";
            case TEXT_SERVER_ERROR:
                return getText(TEXT_FAILED) + "\n\nUNKNOWN SERVER ERROR(10)\n\n" + getText(TEXT_PRESS_FIRE);
            case TEXT_PRESS_FIRE:
                return "PRESSsFIREsKEY";
            case TEXT_LEVELSELECT:
            {
                StringBuffer sb = new StringBuffer();
                for( int i = 1; i < 10; i++ )
                {
                    sb.append( "LEVELs" );
                    sb.append( i );
                    sb.append( "\n" );
                }
                sb.append( "CANCEL" );
                return sb.toString();
            }
            case TEXT_HISCORESNEW:
                // The blank rows above and below the name are as wide as the 10-character default
                // name, giving advanceNameChar room for its 'u' and 'd' arrows. These must stay
                // the last three lines.
                return "NEWsHISCORE!\n"
                       + score
                       + "\nENTERsYOURsNAMEsORsRUMBLEXsID:\n          \n"
                       + getText(TEXT_HISCORESNAME)
                       + "\n          ";
            case TEXT_HISCORESNAME:
                return currHiscoreNm[0];
        }
        return "BAD STRING";
    }

    /**
     * Submits every local slot still marked 0, stopping at the first failure so later slots stay
     * pending. A success stores the returned name and marks the slot. Returns the result of the
     * final GameUtil.fetchScores call over the whole table, which setState ignores.
     */
    private static boolean submitHiscores()
    {
        // Submit the scores that have not been submitted yet
        for( int i = 0; i < hiscoreSubmitted.length; i++ )
        {
            if( 0 == hiscoreSubmitted[i] )
            {
                GameUtil.logError( null, null, 0 );
                String s = GameUtil.submitScore( GameUtil.gameId, 0, hiscoreNms[i],
                                           hiscoreScr[i], Integer.toString( hiscoreScr[i] ),
                                           buildSubmitData() );
                if( null == s )
                {
                    break;
                }
                hiscoreNms[i] = s;
                hiscoreSubmitted[i] = 1;
            }
        }

        if( GameUtil.fetchScores( GameUtil.gameId, 0,
                                   hiscoreNms,
                                   hiscoreScr,
                                   3, 6, 60000L) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /** Data sent along with a submitted score */
    private static String buildSubmitData()
    {
        // Builds a '|'-separated line with '|' at both ends. It holds the MIDlet-Version property,
        // the letter R, states[0] to states[3], the detail setting, the game id and the platform
        // id. states[0] is the save version, and states[2] and states[3] are the update rates kept
        // by recordStats.
        StringBuffer sb = new StringBuffer();
        sb.append('|');
        sb.append(GameCanvas.midlet.getAppProperty("MIDlet-Version"));
        sb.append('|');
        sb.append('R');
        sb.append('|');
        sb.append(states[0]);
        sb.append('|');
        sb.append(states[1]);
        sb.append('|');
        sb.append(states[2]);
        sb.append('|');
        sb.append(states[3]);
        sb.append('|');
        sb.append(detailLevel);
        sb.append('|');
        sb.append(GameUtil.gameId);
        sb.append('|');
        sb.append(GameUtil.platformId());
        sb.append('|');
        return sb.toString();
    }

    // Keeps a running average of the update rate per detail level
    private static void recordStats()
    {
        // states slots 2 and 3 hold the mean update rate per second for high and low detail, and
        // slots 4 and 5 the number of samples. The new mean is (sample + old mean * (n - 1)) / n:
        // an old mean of 20 over 3 samples and a new sample of 24 give (24 + 60) / 4 = 21. The
        // count still rises when no time was measured.
        int a = 2+detailLevel;
        int b = 4+detailLevel;
        states[b]++;
        if( updateTime > 0 )
        {
            states[a] =
                (int)( ( ( 1000* updateCount / updateTime) +
                        ( states[a] * ( states[b] - 1 ) ) ) );
            states[a] /= states[b];
        }
        updateCount = updateTime = 0;
    }

    private static void level_consumedRoute()
    {
        // One route done: the route counter goes down, both timers are refilled, and bits 8 and
        // 0x10 are set for the two bars.
        level_route--;
        level_heartBarTimer=level_heartBarTimerMax;
        level_timer = level_timerMax;
        updateFlags |= UPDATEFLAGS_HEART_BAR | UPDATEFLAGS_TIMEBAR;
    }

    // Shows the warning and drops rogue blocks into random free columns.
    private static void level_dropRogueCells()
    {
        // Raises pending flag 0x40, shows the warning and refills both timers. It then drops
        // ROGUE_CELLS[level - 1] rogue cells, clamped, in distinct random columns: one at level 1
        // and five from level 12 on.
        GameCanvas.setFlags(GameCanvas.stateFlags,(short)(GameCanvas.pendingFlags | 0x40));
        showTextLines( STRINGS_WARN, 0 );
        level_heartBarTimer = level_heartBarTimerMax;
        level_timer = level_timerMax;
        updateFlags |= 4;
        int count = ROGUE_CELLS[Math.min( level - 1, ROGUE_CELLS.length - 1 )];
        int[] columns = new int[count];
        int[] used = new int[count];
        for( int i = 0; i < columns.length; i++ )
        {
            columns[i] = -1;
            used[i] = -1;
        }
        int placed = 0;
        while( placed < count )
        {
            // Columns are picked at random until count distinct ones are found. used marks the
            // filled slots, so the -1 placeholders never match. If the pool runs out, the
            // remaining cells are skipped.
            int column = Math.abs( GameCanvas.random.nextInt() ) % Walker.gridColumns;
            boolean taken = false;
            for( int i = 0; i < columns.length; i++ )
            {
                if( column == columns[i] && 0 == used[i] )
                {
                    taken = true;
                    break;
                }
            }
            if( !taken )
            {
                columns[placed] = column;
                used[placed] = 0;
                if( null == spawnCell( false, column, 0 ) )
                {
                    return;
                }
                placed++;
            }
        }
    }

    public final void sizeChanged( int w, int h ){
        super.sizeChanged(w,h);
        // Caps the logical canvas at 176 by 208 after the base class takes the new size, then
        // requests a full redraw.
        if(canvasWidth>176)canvasWidth = 176;
        if(canvasHeight>208)canvasHeight = 208;
        updateFlags = UPDATEFLAGS_ALL;
    }

    public Board()
    {
        super( false );
        // Starts at high detail, then loadSettings replaces this and the other saved values from
        // the record stores.
        detailLevel = 0;
        loadSettings();
    }

    public final void clearAll(){
        // Resets the current level: layout, base class state, lives, counters, timers and preview
        // piece, then the background. Image load failures fall back to low detail.
        layoutParams();
        super.clearAll();
        level_bottomPlaced = false;
        level_lives    = 4;
        // Level 2, for example, gives 3 routes and a heart bar of 7.
        level_routeMax = ROUTE_SIZE[Math.min( level - 1,
                                              ROUTE_SIZE.length - 1 )];
        level_route    = level_routeMax;
        level_heartBarTimerMax = HEART_BAR[Math.min( level - 1,
                                                     HEART_BAR.length - 1 )];
        level_heartBarTimer = level_heartBarTimerMax;
        // A level_timerMax of 1 makes every route-less player landing drop the heart bar.
        level_timerMax = 1;
        level_timer    = level_timerMax;
        pieceTimer     = 0;
        idleTimer      = 500;
        dirtyCellDrop = false;
        movingCells    = 0;
        // Cells of a route still leaving when the last game ended belong to that game.
        incoming.clear();
        updateFlags = UPDATEFLAGS_ALL;
        nextKind=Walker.pickKind(level);
        int o;
        // Levels 1 to 3 use backgrounds 0 to 2 in turn, and later levels pick one at random.
        if (level<=BACKGROUND_FRAMES.length)
            o=level-1;
        else o=GameUtil.randomInt( 0,
                        BACKGROUND_FRAMES.length,
                        GameCanvas.random );
        int frame0 = BACKGROUND_FRAMES[o];
        backgroundColor = BACKGROUND_COLORS[o];
        if(board!=null){
            // Load the background.
            if (0 == detailLevel) {
                try {
                    spriteBkg = new Sprite(GameUtil.loadImage("/b" + path_resource, frame0), 1, 2, 0);
                } catch (Throwable e) {
                    detailLevel = 1;
                    spriteBkg = null;
                }
            } else {
                spriteBkg = null;
            }

            try {
                for( int i = 0; i < board.cells.length; i++ ) {
                    for( int j = 0; j < board.cells[i].length; j++ )
                        {
                            // Every board cell takes the level's background colour before
                            // board.build runs.
                            board.cells[i][j] = backgroundColor;
                        }
                }
                if (spriteBkg != null) {
                    board_actors = new Actor[2];
                    for (int k = 0; k < 2; k++) {
                        board_actors[k] = new Actor();
                        Sprite map = new Sprite(0);
                        // duplicate the sprite maps.
                        map.setImage(spriteBkg.frames[k]);
                        board_actors[k].setSprite(map, 0);
                        board_actors[k].pixelPos.x = board_actors[k].sprite.size.x / 2;
                        // The two frames are stacked at the board's bottom with frame 1 lowest,
                        // each centred on its own half height. With a 160-pixel board and 40-pixel
                        // frames, frame 0 centres at 100 and frame 1 at 140.
                        board_actors[k].pixelPos.y = screenBounds.size.y - ((2 - k) * board_actors[k].sprite.size.y - board_actors[k].sprite.size.y / 2);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                detailLevel = 1;
                board_actors = null;
            }
            // The sheet is dropped once the actors hold its frames.
            spriteBkg = null;
            GameUtil.releaseTemp();

            // Add the background actors to the board node.
            //
            board.nodeList.clear();
            // The board's drawing list is rebuilt with only the background actors; placeCell adds
            // cells back as they land.
            if (board_actors != null) {
                for( int i = 0; i < 2; i++ ) {
                    board.nodeList.append(board_actors[i].node);
                }
            }

            // Clear out the grid
            //
            for(int i=0;i<grid.length;i++)
                for(int j=0;j<grid[i].length;j++)
                    grid[i][j]=null;

            GameUtil.setOrigin(0, 0, false);
            board.build();
            updateFlags |= UPDATEFLAGS_ALL;
        }
        else{
            // Without a board, a one-frame background sprite is loaded for the plain drawing path
            // in drawEntities.
            if (0 == detailLevel) {
                try {
                    spriteBkg = new Sprite(GameUtil.loadImage("/b" + path_resource, frame0), 1, 1, 0);
                } catch (Throwable e) {
                    detailLevel = 1;
                    spriteBkg = null;
                }
            } else {
                spriteBkg = null;
            }
        }
        // Walker's pick counters are zeroed for the new level.
        Walker.totalSpawns = 0;
        for( int i = 0; i < 5; i++ )
        {
            Walker.spawnCounts[i] = 0;
        }
        Walker.defaultMaxProgress=GameUtil.toWorld(FILL_TIME[Math.min(level-1, FILL_TIME.length-1)]*Walker.cellSize/16);
        GameUtil.releaseTemp();
        // The fill colour follows the detail setting, which the loads above may have just lowered.
        fillColor = (detailLevel==0?0xFF116688:0xFFCCC888);

    }

    /** Mark the rows next to a cell that left the board */
    private static void updateRows(Walker recentCell)
    {
        // Takes the cell's node out of the board's drawing list. It marks for redraw each row
        // whose span, from rowY[i] to rowY[i + 1], strictly contains the cell's pixel y or y
        // + cellSize; the last entry only bounds the span before it.
        if( null != board )
        {
            // Remove the node from the board
            board.nodeList.remove( recentCell.idleNode );

            for( int i = 0; i < board.rowY.length-1; i++ )
            {
                if( ( recentCell.pixelPos.y > board.rowY[i] && recentCell.pixelPos.y < board.rowY[i+1] )
                    || ( recentCell.pixelPos.y + Walker.cellSize > board.rowY[i] && recentCell.pixelPos.y + Walker.cellSize < board.rowY[i+1] ) )
                {
                    rowChanged[i] = true;
                }
            }
        }
    }

    private static void layoutParams()
    {
        // Picks the cell size, caps the logical canvas and centres it in the real screen, then
        // places the board. The board is 6 by 10 cells, centred horizontally at the bottom and
        // raised one cell when there is room. On 176 by 208 with 16-pixel cells it is 96 by 160 at
        // x 40, with y 208 - 160 = 48 raised to 32.
        int w = GameCanvas.instance.getWidth();
        int h = GameCanvas.instance.getHeight();
        // Small screens use the small tiles.
        if( w < Walker.gridColumns * 16 || ( h + 2 ) < Walker.gridRows * 16 )
        {
            // Uses the same threshold as the small resource choice in loadResources.
            Walker.cellSize = 10;
        }
        else
        {
            Walker.cellSize = 16;
        }

        if( w > 176 )
        {
            GameCanvas.canvasWidth = 176;
        }
        if( h > 208 )
        {
            GameCanvas.canvasHeight = 208;
        }

        // The offsets centre the capped canvas on a larger screen.
        GameUtil.offsetX   = ( w - GameCanvas.canvasWidth ) / 2;
        GameUtil.offsetY   = ( h - GameCanvas.canvasHeight ) / 2;

        // Layout all of our screen boundaries and positions
        canvasBounds.position.set( 0, 0 );
        canvasBounds.size.set( GameCanvas.canvasWidth, GameCanvas.canvasHeight );

        screenBounds.position.set( 0, 0 );
        screenBounds.size.set( Walker.cellSize * 6,
                               Walker.cellSize * 10 );

        boardOrigin.set( ( GameCanvas.canvasWidth - Walker.cellSize * 6 ) / 2,
                         GameCanvas.canvasHeight - screenBounds.size.y );
        if( screenBounds.size.y + Walker.cellSize <= GameCanvas.canvasHeight )
        {
            boardOrigin.y -= Walker.cellSize;
        }

        // Set up the areas beside the board
        if( initialized )
        {
            // Built from the heart sprite's size: the areas start half a heart width out from the
            // board edges and cover half the board height plus one heart width.
            hudX0 = -sprHeart.size.x;
            hudY0 = boardOrigin.y + screenBounds.size.y / 2;
            hudW0 = boardOrigin.x + sprHeart.size.x / 2;
            hudH0 = screenBounds.size.y / 2 + sprHeart.size.x;

            hudX1 = boardOrigin.x + screenBounds.size.x + sprHeart.size.x / 2;
            hudY1 = hudY0;
            hudW1 = GameCanvas.canvasWidth - hudX1 + sprHeart.size.x / 2;
            hudH1 = hudH0;
        }
    }

    public final void resume()
    {
        super.resume();
        // Requests a full redraw so the screen is repainted whole on return.
        updateFlags = UPDATEFLAGS_ALL;
    }

    public final void scrollByKeys( int keyDelta )
    {
        // Messages over the board ignore scroll keys.
        if( textOverlay )
        {
            return;
        }
        super.scrollByKeys( keyDelta );
    }

    public final void drawScrollList( Graphics g )
    {
        // Over the board, draws GameCanvas.lines from scrollPos with the 1.5-font-height step that
        // showTextLines used when centring them. Otherwise the base class draws the menu list.
        GameUtil.setOrigin( 0, 0, true );
        if( textOverlay )
        {
            Sprite map = GameUtil.fonts[GameCanvas.listFont];
            int dy = map.size.y * 3 / 2;
            int y = GameUtil.toScreen(GameCanvas.scrollPos.y);
            int x = GameUtil.toScreen(GameCanvas.scrollPos.x);
            int i = 0;
            for( ; i < GameCanvas.lines.length;  i++ )
            {
                GameUtil.drawChars( g, GameCanvas.lines[i], 0, x, y, GameCanvas.textAnchor );
                y += dy;
            }
        }
        else
        {
            super.drawScrollList( g );
        }
    }

    public final void flush( int dt )
    {
        // Paints all layers into the off-screen buffer when one exists; otherwise it does nothing.
        if( buffer != null )
        {
            paintLayers( buffer.getGraphics() );
        }
    }

    public final void pause(){
        // Marks the canvas as paused. A game interrupted in play comes back to the pause menu
        // instead of running straight on.
        GameCanvas.paused = true;
        if(state==STATE_PLAY)
            setState(STATE_PAUSE);
    }
}
