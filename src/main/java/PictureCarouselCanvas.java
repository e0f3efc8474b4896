import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** The FULLCanvas handles drawing */
public class PictureCarouselCanvas extends FullCanvas implements Runnable {

    /** the game's MIDlet */
    private static GameMIDlet midlet;

    /**
     * Read once in the constructor. All drawing and the transition geometry use these.
     */
    private static int screenWidth, screenHeight;

    /** frames per second; set by setFrameRate */
    private static int frameRate = 15;

    /** delay between frames : This is calculated
     *  whenever setFrameRate is called. */
    private static int frameDelay = 1000 / frameRate;

    /** Not used */
    private static final int spareConst = 4444;

    /** Used for tracking millisecond changes */
    private static long lastTickTime = 0;

    /** How long the last frame took */
    private static long frameElapsed = 0;

    /** State of the Application */
    private static int appState = 0;

    /** Used for filled graphics */
    private static DirectGraphics dg;

    /** high performance graphics can be drawn here */
    private static Graphics graphics;

    /** What key action the user pressed */
    private static int keyType = 0;

    /** Phone key pressed */
    private static int keyPressed = 0;

    /** How many times the Thread has looped since the Game started */
    private static int tickCount = 0;

    /** Not used */
    private static boolean enableMultiThreading = true;

    /** Not used */
    private static boolean repaintEnabled = true;

    /** Set while the canvas is hidden; pauses the loop */
    private static volatile boolean gamePaused = false;

    /** keeps the Game in its loop */
    private static boolean gameActive = true;

    /** The Game's Thread is saved here */
    private static Thread thread;

    // Current, previous, and next pictures
    private static Image currImage, nextImage, prevImage;

    // Controls
    private static Image backIcon, nextIcon, exitIcon;

    // Set when a move has finished, so the picture beside
    // the new one gets loaded
    private static boolean triggeredState;

    // Splash screen image
    private static Image splashScreen1;

    // If we're going forward or backwards
    private static int moveDirection = 0;

    // Are we displaying the title or a picture
    private static boolean atTitle;

    // Index of the current picture
    private static int imgListPos = 0;

    // Our image count
    private static int imgCount;

    // Max pictures supported
    private static final int MAX_PICTURES = 15;

    // Paths to images
    private static StringBuffer imgPaths[] = new StringBuffer[MAX_PICTURES];

    /** Not used */
    private static Font FONT_FACE = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL );

    // Anchor constants for quick use
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    // --- Transition --- //

    // Related to change of images
    private static boolean rotating = false;

    // 1 while rotatePercent grows, -1 while it shrinks again
    private static int  moveNumericDir = 1;

    // x,y pairs: eight fixed outer points, followed by
    // a copy of them that gets rotated
    private static int basePoints[] = new int[2*16];
    /**
     * Same layout as basePoints: 16 points, with x at 2*i and y at 2*i+1.
     */
    private static int rotatedPoints[] = new int[basePoints.length];

    // All faces: <size> <color> <p1> <p2> ...
    // size 4 is a quad, size 2 is a line
    private static int faceTable[] = {

        4, 0xFF000000, 0, 1, 10, 9,
        4, 0xFF000000, 1, 2, 11, 10,
        4, 0xFF000000, 2, 3, 12, 11,
        4, 0xFF000000, 3, 4, 13, 12,
        4, 0xFF000000, 4, 5, 14, 13,
        4, 0xFF000000, 5, 6, 15, 14,
        4, 0xFF000000, 6, 7, 8, 15,
        4, 0xFF000000, 7, 0, 9, 8,
        2, 0xFFBABABA, 1, 10,
        2, 0xFFBABABA, 2, 11,
        2, 0xFFBABABA, 3, 12,
        2, 0xFFBABABA, 4, 13,
        2, 0xFFBABABA, 5, 14,
        2, 0xFFBABABA, 6, 15,
        2, 0xFFBABABA, 7, 8,
        2, 0xFFBABABA, 0, 9,
        2, 0xFFBABABA, 8, 9,
        2, 0xFFBABABA, 9, 10,
        2, 0xFFBABABA, 10, 11,
        2, 0xFFBABABA, 11, 12,
        2, 0xFFBABABA, 12, 13,
        2, 0xFFBABABA, 13, 14,
        2, 0xFFBABABA, 14, 15,
        2, 0xFFBABABA, 15, 8

    } ;

    // Not used
    private static int spareX[] = new int[20];
    private static int spareY[] = new int[20];

    /**
     * Grows each splash frame, and the number of line pairs drawn over the splash image drops by
     * it.
     */
    private static int clearedLinePairs = 0;

    /**
     * When true, the next paint stores its Graphics for the methods that draw without a parameter.
     * showNotify sets it again.
     */
    static boolean refreshGraphics = true;

    /**
     * Transition progress, running from 0 up to rotateStop and back to 0. It sets both the pull
     * toward the center and the angle.
     */
    static int rotatePercent = 0;

    // Percent added per frame during a transition
    private static int  rotatePercentStep = 12;

    // Rotation angle in degrees is rotatePercent * rotatePercentScale / 100
    static int rotatePercentScale = 20;

    /**
     * 36000 / 400 = 90, the peak percent. At 90 the angle is 90 * 20 / 100 = 18 degrees, and the
     * inner points keep about 10% of their distance.
     */
    private static int rotateStop = ((360 * 100) / 400);

    // Titles //

    // Number of titles
    private static int titlesCount;

    // Title positions
    private static int titleX[] = new int[MAX_PICTURES];
    /**
     * Indexed like titleImages, with one entry per line of /title.dat.
     */
    private static int titleY[] = new int[MAX_PICTURES];

    // Title paths, read from lines of <path>,<x>,<y>
    private static StringBuffer titleImages[] = new StringBuffer[MAX_PICTURES];

    // Title Images
    private static  Image titles[] = new Image[MAX_PICTURES];

    // Background colors
    static int backColor[] = new int[MAX_PICTURES];


    // Sine/Cosine table
    static final int sine_table_DEFAULT_SIZE = 129;
    /**
     * Entries cover 0..90 degrees. sine() maps R to R * 128 / 90, so index 128 is 90 degrees and
     * 129 entries are needed.
     */
    static final int [] sine_table =
        new int[sine_table_DEFAULT_SIZE];


    // Sets the game's frame rate; this determines how often
    // the screen refreshes itself.
    private static final void setFrameRate( int rate ) {

        frameRate = rate;
        // rate must not be 0. At 15, 1000 / 15 = 66 ms per frame, truncated.
        frameDelay = ( 1000 / frameRate );

    } // private final setFrameRate( int rate )

    /** Constructs a new Game Canvas  */
    public PictureCarouselCanvas( MIDlet m1 ) {

        screenWidth = getWidth();
        screenHeight = getHeight();

        // m1 must be a GameMIDlet or this cast throws. quit() is called through it.
        midlet = (GameMIDlet) m1;

        // Starts ticking during GameMIDlet's field initialization, before startApp shows the
        // canvas. run and paint hand off through appState.
        thread = new Thread( this );
        thread.start();

    } // public PictureCarouselCanvas( MIDlet m1 ) {

    /**
     *  Our game Thread
     */
    public void run() {

        // Ends only when '#' clears gameActive. While gamePaused is set, no tick runs and
        // tickCount does not advance.
        while ( gameActive ) {

            if ( !gamePaused ) {

                try {

                    // Start of this tick, used to sleep only the rest of frameDelay.
                    lastTickTime = System.currentTimeMillis();

                    // Tick counter shared with paint()
                    tickCount++;

                    // Application handles some initialization and moving between
                    // images.
                    switch( appState ) {

                        // Initialization step
                        case 0 : {

                            // Load the title images
                            loadTitleList();

                            // Load Splash Screen
                            try {
                                // Case 0 repeats on every tick until paint moves appState to 3, so
                                // the title list may be read more than once. A missing splash
                                // image leaves splashScreen1 null.
                                splashScreen1 = Image.createImage( "/lb.png" );

                            } catch( Exception ex ){}

                        } break;

                        // Next initialization step
                        case 1 : {

                            // Reached only after paint ends the splash and sets appState to 1. It
                            // repeats each tick until paint sets 2, so the null checks below keep
                            // images from loading twice.
                            setFrameRate( 15 );

                            // Sine and Cosine values
                            loadSineTable();

                            // Load list of pictures
                            loadPictureList();

                            // Get first picture
                            try{

                                // imgListPos is 0 here, so this loads entries 0, 1 (0 again when
                                // there is one picture) and the last.
                                // prev is the last entry, so moving left from the first picture
                                // wraps.
                                if (currImage == null)
                                currImage = Image.createImage(
                                    imgPaths[imgListPos].toString() );


                            } catch( Exception ex ){}

                           // Get second picture
                           try {

                                if ( nextImage == null )
                                    nextImage = Image.createImage(
                                        imgPaths[( imgListPos + 1 ) % imgCount].toString());

                            } catch( Exception ex ){ }

                            // Get last picture
                            try {

                                if ( prevImage == null )
                                    prevImage = Image.createImage(
                                        imgPaths[imgCount - 1].toString());

                            } catch( Exception ex ){ }

                            // 'Rightward' icon
                            try {

                                if ( nextIcon == null )
                                    nextIcon = Image.createImage("/next.png");

                            } catch( Exception ex ){ }

                            // 'Leftward' icon
                            try {

                                if ( backIcon == null )
                                    backIcon = Image.createImage("/back.png");

                            } catch( Exception ex ){ }

                            // 'Exit' icon
                            try {

                                if ( exitIcon == null )
                                    exitIcon = Image.createImage("/exit.png");

                            } catch( Exception ex ){ }

                            // Perform necessary cornering
                            performCornering();

                            // We are not at a picture, we are at a title
                            atTitle = true;

                        } break;

                        // Handle moving between pictures
                        case 2 : {
               
                            // If we're on the title screen and receive any key
                            if ( atTitle && ( keyPressed != 0 ) ) {

                                // Clear the key so the same press is not also read as a left or
                                // right move below. moveDirection is unchanged, so leaving the
                                // title changes no picture.
                                keyPressed = keyType = 0;

                                // We are moving
                                rotating = true;

                            }

                            // Game action 5 is Canvas.RIGHT, and -7 is the right soft key of
                            // FullCanvas. No key acts in a move's second half (moveNumericDir -1):
                            // the swap at the peak is done, and a new direction would then load the
                            // wrong neighbour.
                            if ( ( keyType == RIGHT
                                || keyPressed == -7 ) && !atTitle && moveNumericDir == 1 ) {

                                // We're moving rightward
                                moveDirection = 1;

                                // we are moving
                                rotating = true;

                            }

                            // Game action 2 is Canvas.LEFT, and -6 is the left soft key.
                            if ( ( keyType == LEFT
                                 || keyPressed == -6 ) && !atTitle && moveNumericDir == 1 ) {

                                // We're moving leftward
                                moveDirection  = -1;

                                rotating = true;

                            }

                            // Once a move has finished, load the picture
                            // that lies next in the direction of the move
                            if ( triggeredState ) {

                                // We're moving rightward, use next
                                if ( moveDirection == 1 ) {

                                    // Only one image loads per move, because the swap at the peak
                                    // already put the old picture in the other slot. Moving right
                                    // loads one past imgListPos, wrapping: with 5 pictures at 4,
                                    // it loads entry 0.
                                    try {

                                        // The next image
                                        nextImage = Image.createImage(
                                            imgPaths[(  imgListPos + 1 ) % imgCount].toString());

                                    } catch( Exception ex ){ }
                                }

                                // We're moving left, use prev
                                if ( moveDirection == -1 ) {

                                    // Moving left loads the entry before imgListPos, wrapping to
                                    // the last entry at 0.
                                    try {

                                       // If there is a prev
                                       if ( imgListPos - 1 >= 0)
                                          
                                            // Use it
                                            prevImage = Image.createImage(
                                                imgPaths[imgListPos - 1 ].toString() );
                                       
                                       else // Otherwise wrap to the last
                                            prevImage = Image.createImage(
                                                imgPaths[imgCount - 1 ].toString() );

                                    }catch( Exception ex ){ }
                                }

                                // Reset trigger
                                triggeredState = false;

                            }

                            // Are we currently moving?
                            if ( rotating ) {

                                // Discount this key press
                                keyType = keyPressed = 0;
                                
                                // Each scale is at so many percent
                                rotatePercent += ( moveNumericDir * rotatePercentStep );

                                // If rotating past our percent
                                if ( rotatePercent > rotateStop
                                     && moveNumericDir == 1) {

                                    // Leaving the title screen
                                    if (atTitle)
                                    {
                                        // The screen flips from title to picture at the peak, when
                                        // the overlay covers most of it. No index changes.
                                        atTitle = false;

                                        // Move to limit, then reverse
                                        rotatePercent = rotateStop;
                                        moveNumericDir = -1;

                                    }
                                    else // Switching between pictures
                                    {
                                        // Move to limit, then reverse
                                        rotatePercent = rotateStop;
                                        // With step 12, the percent goes 12, 24, ... 96, which
                                        // clamps to 90 on tick 8. It then goes 78 ... 6, and -6
                                        // ends the move on tick 16, about 1 s at 15 fps.
                                        moveNumericDir = -1;

                                        // Move image by direction
                                        imgListPos += moveDirection;

                                        // 0 - 1 wraps to imgCount - 1, and imgCount wraps to 0:
                                        // with 5 pictures, 4 + 1 gives 0. imgCount is at least 1
                                        // when /pictures.txt lists a picture, so % does not divide
                                        // by zero.
                                        if ( imgListPos < 0 )
                                            imgListPos = imgCount - 1;

                                        imgListPos %= imgCount;

                                        // If next,
                                        if ( moveDirection == 1 ) {

                                            // Old = current, current = new
                                            prevImage = currImage;
                                            // nextImage still holds the same image as currImage
                                            // until the trigger loads the new right neighbour.
                                            currImage = nextImage;

                                        }

                                        else {

                                            // Old = current, current = new
                                            nextImage = currImage;
                                            // prevImage still holds the same image as currImage
                                            // until the trigger loads the new left neighbour.
                                            currImage = prevImage;

                                        } // next==1 : next==0

                                    } // if (atTitle)
                                }

                                // If reached bottom
                                if ( rotatePercent < 0 && moveNumericDir == -1 ) {

                                    // Clamp so the next transition starts again from 0.
                                    rotatePercent = 0;
                                    moveNumericDir = 1;
                                    rotating= false;

                                    // Next shall be unique
                                    triggeredState = true;

                                }

                            } // if ( rotating )
                           
                        }

                    }

                    // Only asks for a paint. paint runs on the UI thread and reads these statics
                    // there.
                    repaint();

                    // We have catch up on time...
                    frameElapsed = ( System.currentTimeMillis() - lastTickTime );

                    // Sleep only what is left of the frame: with 66 ms and 20 ms of work, that is
                    // 46 ms. Only InterruptedException is caught, so any other exception from a
                    // tick ends this thread.
                    if ( frameElapsed < frameDelay )
                        Thread.sleep( frameDelay - frameElapsed );

                } catch ( InterruptedException e ) { }

            } // if ( !gamePaused ) {

        } // while ( gameActive ) {

    } // public void run() {

    /**
     *  Paint the Display
     */
    protected void paint( Graphics g ) {

        // This ensures that graphics is ALWAYS set to this canvas
        if ( refreshGraphics ) {

            // Kept for drawTitles and drawRotatedPolygons, which draw through these fields. dg is
            // the Nokia wrapper used for ARGB fills.
            graphics = g;
            dg = DirectUtils.getDirectGraphics( graphics );

            refreshGraphics = false;

        } // if ( refreshGraphics ) {

        // Startup order across both threads: 0 (run loads titles, paint clears), then 3, then 4
        // (splash), then 1 (run loads pictures), then 2.
        switch ( appState ) {

            // Clear to black
            case 0 : {

                g.setColor( 0 );
                g.fillRect( 0, 0, screenWidth, screenHeight );

                 // States 3 and 4 are handled only here. run has no case for them, so it just
                 // counts ticks and repaints.
                 appState = 3;

            } break;

            // run's case 1 has loaded the pictures, and the next paint starts normal display.
            case 1 : {

                appState = 2;

            } break;

            // Title or pictures
            case 2 : {

                // We're looking at the title, draw a clean filled rectangle
                if ( atTitle ) {
                    
                    // Black background
                    graphics.setColor( 0 );
                    graphics.fillRect( 0, 0, screenWidth, screenHeight );

                    // When on title, draw titles
                    drawTitles();

                } else { // Draw the picture

                    // The color read from the same line of /pictures.txt as the current picture.
                    graphics.setColor( backColor[ imgListPos ] );
                    graphics.fillRect( 0, 0, screenWidth, screenHeight );

                    // Drawn by its top-left corner, so half sizes are subtracted to center it.
                    graphics.drawImage( currImage,
                            screenWidth / 2 - currImage.getWidth() / 2,
                            screenHeight / 2 - currImage.getHeight() / 2,
                            TOP_LEFT );

                    //Back Icon

                    graphics.drawImage( backIcon,
                       0,
                       screenHeight - backIcon.getHeight(),
                       TOP_LEFT );

                       //Next Icon

                    graphics.drawImage( nextIcon,
                       screenWidth -  nextIcon.getWidth(),
                       screenHeight - nextIcon.getHeight(),
                       TOP_LEFT );

                    //Exit Icon

                    graphics.drawImage( exitIcon,
                       screenWidth / 2 -  exitIcon.getWidth() / 2,
                       screenHeight - exitIcon.getHeight(),
                       TOP_LEFT );


                } // if ( atTitle )

                // Transition overlay
                if ( rotating )
                {
                    // Draw polys
                    drawRotatedPolygons();
                }

            } break;

            // One more paint before the splash starts.
            case 3 : {

                appState = 4;

            } break;

            // Splash image with lines, then fade into the titles
            case 4 : {

                // Phases by tickCount: 1-50 is the splash with lines, 51-60 darkens it, 61-68
                // fades into the titles, and then appState becomes 1. At 15 fps the first phase
                // lasts about 3.3 s.
                if( tickCount > 0 && tickCount <= 50 ){

                    // Black
                    g.setColor( 0 );
                    g.fillRect( 0, 0, screenWidth, screenHeight );

                    if ( splashScreen1 != null ) {

                        g.drawImage( splashScreen1,
                            screenWidth / 2 - splashScreen1.getWidth() / 2,
                            screenHeight / 2 - splashScreen1.getHeight() / 2,
                            TOP_LEFT );

                        // Band of lines over the image, shrinking each frame
                        int y1 = screenHeight / 2 - splashScreen1.getHeight() / 2 - 1;
                        // One pixel outside the image on each side. For an image 90 high, y2 - y1
                        // = 92, so 46 line pairs are drawn at first. clearedLinePairs grows by
                        // 90 / 45 + 1 = 3, so after 16 frames none remain.
                        int y2 = screenHeight / 2 + splashScreen1.getHeight() / 2 + 1;

                        // Let us draw said lines
                        for ( int i = 0; i < ( ( y2 - y1 ) / 2 - clearedLinePairs ); i++ ){

                            // Black rows every 2 pixels, from the top edge down and the bottom
                            // edge up. As the count shrinks, the middle rows show first.
                            g.drawLine( 0, y1 + 2 * i, screenWidth, y1 + 2 * i );
                            g.drawLine( 0, ( y2 - 2 * i - 1 ), screenWidth, ( y2 - 2 * i ) - 1 );

                        } // for ( int i = 0; i < ( ( y2 - y1 ) / 2 - clearedLinePairs ); ++i ){

                            // Increment clearedLinePairs
                            clearedLinePairs += splashScreen1.getHeight() / 45 + 1;

                    } // if ( splashScreen1 != null ) {

                } else if(tickCount > 50 && tickCount <= 60 ) { 

                    // Nothing to darken when the splash image failed to load
                    if ( splashScreen1 == null ) break;

                    // This phase does not clear first, so each 0x33 black fill builds on what the
                    // previous paint left, over 10 frames.
                    final int[] xPoints = { screenWidth / 2 - splashScreen1.getWidth() / 2 - 1,
                                            screenWidth / 2 + splashScreen1.getWidth() / 2 + 1,
                                            screenWidth / 2 + splashScreen1.getWidth() / 2 + 1,
                                            screenWidth / 2 - splashScreen1.getWidth() / 2 - 1 };

                    final int[] yPoints = { screenHeight / 2 - splashScreen1.getHeight() / 2 - 1,
                                            screenHeight / 2 - splashScreen1.getHeight() / 2 - 1,
                                            screenHeight / 2 + splashScreen1.getHeight() / 2 + 1,
                                            screenHeight / 2 + splashScreen1.getHeight() / 2 + 1 };

                    // Darken the splash image area a little more each frame
                    dg.fillPolygon( xPoints,
                                     0 /*offset*/ ,
                                     yPoints,
                                     0 /*offset*/,
                                     4 /* 4 points */ ,
                                     0x33000000 );

                }

                else if( tickCount > 60 && tickCount <= 68 ){


                    // Draw titles as background
                    graphics.setColor( 0 );
                    // Titles are drawn first so the cover fades to show them.
                    graphics.fillRect( 0, 0, screenWidth, screenHeight );
                    drawTitles();

                    // Draw a clean polygon to cover the area
                    final int[] xPoints = { 0,
                                            screenWidth,
                                            screenWidth,
                                            0 };

                    final int[] yPoints = { 0,
                                            0,
                                            screenHeight,
                                            screenHeight };

                    // Tick 61 gives 14 and tick 68 gives 0. Both nibbles of the alpha byte take
                    // the value: 14 gives 0xEE000000, 12 gives 0xCC000000, down to 0x00000000, a
                    // fully transparent cover.
                    int fadePercent = (14 - 2 * ( tickCount - 61 ));

                    // Translucent black cover, fading out
                    dg.fillPolygon( xPoints,
                                    0 /*offset*/ ,
                                    yPoints,
                                    0 /*offset*/,
                                    4 /* 4 points */ ,
                                    ( ((fadePercent) << 28)
                                      | ((fadePercent) << 24) ) );

                }

                // Welcome to Picture Carousel Title Screen
                else appState = 1;

            } break;

        }

    } // protected void paint( Graphics g ) {

    // Integer square root, rounded down
    static int isqrt( long x )
    {

        int y = 0;
        // Builds the root bit by bit from bit 15 down, so the result is 0..65535. For example,
        // isqrt(18560) = 136.
        int shift = 16 - 1;

        int i = 1 << ( 16 - 1 );
        do
        {
            // (y + i)^2 - y^2 = (2y + i) * i, and i is 1 << shift. So trial is what x must still
            // hold for this bit to be set.
            int trial = ( ( y << 1 ) + i ) << shift;
            shift--;

            if ( x >= trial )
            {
                y += i;
                x -= trial;
            }

        } while ( ( i >>= 1 ) != 0 );

        return y;

    }


    /**
     * Perform a cornering procedure based on screen size
     */
    void performCornering() {

       // The distance from the center to a corner
       int cornerDistance = isqrt(
                    ( screenWidth / 2 * ( screenWidth / 2 ) )
                        + ( ( screenHeight / 2 ) * ( screenHeight / 2 ) ) ) ;

      // Top left corner
      basePoints[ 0 ] = 0;
      basePoints[ 1 ] = 0;

      // Above the center
      basePoints[ 2 ] = ( screenWidth / 2 ) - 1;
      // cornerDistance is at least half of both sides, so this point lies above the top edge.
      // For 176 x 208, half sizes are 88 and 104, and isqrt(7744 + 10816) = 136.
      basePoints[ 3 ] = ( ( screenHeight / 2 ) - 1 ) - cornerDistance;

      // Top right corner
      basePoints[ 4 ] = screenWidth -1;
      basePoints[ 5 ] = 0;

      // Right of the center
      basePoints[ 6 ] = ( ( screenWidth / 2 ) - 1 ) + cornerDistance;
      basePoints[ 7 ] = ( screenHeight / 2 ) - 1;

      // Bottom right corner
      basePoints[ 8 ] = screenWidth - 1;
      basePoints[ 9 ] = screenHeight - 1;

      // Below the center
      basePoints[ 10 ] = ( ( screenWidth / 2) - 1 );
      basePoints[ 11 ] = ( ( screenHeight / 2 ) - 1 ) + cornerDistance;

      // Bottom left corner
      basePoints[ 12 ] = 0;
      basePoints[ 13 ] = screenHeight - 1;

      // Left of the center
      basePoints[ 14 ] = ( ( screenWidth / 2 ) - 1 ) - cornerDistance;
      basePoints[ 15 ] = ( screenHeight / 2 ) - 1;

      // Second copy of the points, the one that gets rotated
      for ( int i = 0; i < 2 * 8; i++ )
        basePoints[ 16 + i ] = basePoints[ i ];

    }

    // Draw the rotating transition polygons
    void drawRotatedPolygons() {
        
        // Rotation angle in degrees
        final int angle = rotatePercent * rotatePercentScale / 100;

        // sine() needs a non-negative angle. Here the angle is 0..18, and the cosine call uses
        // 90..108.
        final int iSin = sine( angle );

        final int cos_val = sine( angle + 90 );

        // For each point
        for ( int y = 0; y < ( basePoints.length / 2 ); y++ ){

            // ------ Cornered points, don't touch

            if ( y < 8 ) {

                // The outer ring, points 0..7, stays fixed. Only the copies 8..15 move.
                rotatedPoints[ y * 2 ] = basePoints[ y * 2 ];
                rotatedPoints[ y * 2 + 1 ] = basePoints[ y * 2 + 1 ];

            } else {

                // Point relative to the center, y pointing up
                final int  relX = basePoints[ y * 2 ] - screenWidth / 2;
                // y is flipped so positive points up, and it is flipped back when stored.
                final int  relY = screenHeight / 2 - basePoints[ y * 2 + 1 ];

                // Pull the point toward the center by our percent
                final int expandX = relX - rotatePercent * relX / 100;

                // rel - percent * rel / 100, truncated toward zero: rel 136 at 90% gives 136 -
                // 122 = 14.
                final int expandY = relY - rotatePercent * relY / 100;

                // Rotate by the angle (16.16 fixed point)
                final int rotatedX = ( expandX * cos_val
                                       + expandY * iSin ) >> 16;

                // >> 16 removes the fixed-point scale.
                final int rotatedY = ( -expandX * iSin
                                        + expandY * cos_val ) >> 16;

                rotatedPoints[ y * 2 ] = ( rotatedX ) + screenWidth / 2;
                rotatedPoints[ y * 2 + 1 ] = screenHeight / 2 - ( rotatedY );

            }

        } // for ( int y = 0; y < ( basePoints.length / 2 ); y++ ){

        int currOffset = 0;

        // Face Table
        try {

            // The table holds no count. The loop ends when faceTable[currOffset] runs past its
            // end, at 112 ints (8 quads of 6 and 16 lines of 4). Entries must tile the table
            // exactly, and a point index of 16 or more also throws here and ends drawing without
            // notice.
            while ( true ) {

                final int faceSize = faceTable[ currOffset ];
                final int faceColor = faceTable[ currOffset + 1 ];

                // Check-type
                if ( faceSize == 2 ){
                    // Line: 2 points, and color
                    graphics.setColor( faceColor );

                    graphics.drawLine( rotatedPoints[ faceTable[ currOffset + 2 ] * 2 ],
                                       rotatedPoints[ faceTable[ currOffset + 2 ] * 2 + 1 ],
                                       rotatedPoints[ faceTable[ currOffset + 3 ] * 2 ],
                                       rotatedPoints[ faceTable[ currOffset + 3 ] * 2 + 1] );

                } else {

                    // A quad p0 p1 p2 p3 is filled as triangles p0 p1 p3 and p1 p3 p2, always in
                    // opaque black. faceColor is used only for lines.
                    dg.fillTriangle( rotatedPoints[ faceTable[ currOffset + 2 + 0 ]  * 2],
                                      rotatedPoints[ faceTable[ currOffset + 2 + 0]  * 2 + 1],
                                      rotatedPoints[ faceTable[ currOffset + 2 + 1 ]  * 2],
                                      rotatedPoints[ faceTable[ currOffset + 2 + 1]  * 2 + 1 ],
                                      rotatedPoints[ faceTable[ currOffset + 2 + 3 ]  * 2 ],
                                      rotatedPoints[ faceTable[ currOffset + 2 + 3 ]  * 2 + 1 ],
                                      0xFF000000 );

                    dg.fillTriangle( rotatedPoints[faceTable[ currOffset + 2 + 1]  * 2],
                                      rotatedPoints[faceTable[ currOffset + 2 + 1]  * 2 + 1],
                                      rotatedPoints[  faceTable[ currOffset + 2 + 3 ]  * 2],
                                      rotatedPoints[  faceTable[ currOffset + 2 + 3 ]  * 2 + 1],
                                      rotatedPoints[  faceTable[ currOffset + 2 + 2 ]  * 2],
                                      rotatedPoints[  faceTable[ currOffset + 2 + 2 ]  * 2 + 1],
                                      0xFF000000 );


                      // Black line over p1-p3, the edge the two triangles share.
                      graphics.setColor( 0 );


                      graphics.drawLine( rotatedPoints[faceTable[ currOffset + 2 + 1]  * 2],
                                         rotatedPoints[faceTable[ currOffset + 2 + 1]  * 2 + 1],
                                         rotatedPoints[  faceTable[ currOffset + 2 + 3 ]  * 2],
                                         rotatedPoints[  faceTable[ currOffset + 2 + 3 ]  * 2 + 1] );

                } 

                // Iterate
                currOffset += faceSize + 2;

            } // while ( true ) {
        

        } catch( ArrayIndexOutOfBoundsException ex){

          // End of the face table reached
        }

        
    }

    // Draw each title image at its position
    void drawTitles()
    {
        for (int i = 0; i < titlesCount; i++)
        {        
            // titleX and titleY give the image's top-left corner.
            graphics.drawImage(titles[i], titleX[i], titleY[i], TOP_LEFT);
        }
    }


    // Read /title.dat (lines of <path>,<x>,<y>) and load the title images
    void loadTitleList() {

       // Various file loop
       int readVar = 0;
       // Each line is path,x,y. For example, 'logo.png, 10, 20' gives /logo.png at 10,20. Spaces
       // and CRs are dropped anywhere, even inside the path.
       int position = 0;

       final int comma = ',';
       final int newline = '\n';
       final int eof = -1;
       final int space = ' ';
       final int cr = '\r';

       StringBuffer numBuffer = new StringBuffer();

       // Current title
       int listPos = 0;
  
       // The '/' prefix makes the path absolute for Image.createImage.
       titleImages[listPos] = new StringBuffer(0);
       titleImages[listPos].append('/');

       position = 0;
       // Declared here so that the finally below can close it
       InputStream in = null;
       try {

            // Open the title list
            in = this.getClass().getResourceAsStream("/title.dat");

            // Only EOF sets position to -1. Any exception, including a missing file (a null
            // stream) or a bad number, ends the read through the catch below.
            while ( position != -1 ) {

                // File reader
                readVar = in.read();

                // Cast to byte: EOF -1 stays -1, but a 0xFF byte in the file also reads as -1 and
                // ends the list.
                switch ( (byte) readVar ) {

                    // Normal Space: continue
                    case space : {
                        
                    } continue;

                    // Carriage: continue
                    case cr : {

                    } continue;

                    // NewLine: reset and next
                    case newline : {

                        // Y Title
                        titleY[listPos] = Integer.parseInt(numBuffer.toString());

                        // Reset file position
                        position = 0;
                        numBuffer.setLength( 0 );

                        // Next title
                        listPos++;

                        // New title
                        titleImages[listPos] = new StringBuffer(0);
                        // If a newline is the last byte, this entry stays just '/'. The EOF parse
                        // of the empty y then throws before the entry is counted.
                        titleImages[listPos].append('/');

                    } break;

                    // Fields end with commas
                    case comma : {

                        // Field 0 is the path and field 1 is x. Later commas just drop the text
                        // before them.
                        switch ( position ) {

                            // Picture path
                            case           0 : {
                                titleImages[listPos].append(numBuffer );
                            } break;

                            // X title
                            case            1 : {
                                titleX[listPos] = Integer.parseInt( numBuffer.toString() );
                            } break;
                        }
                    
                        numBuffer.setLength( 0 );

                        // Next position
                        position++;

                    } continue;

                    // End of file
                    case eof : {

                        // Y Title
                        titleY[listPos] = Integer.parseInt(numBuffer.toString());

                        // The last line is counted only once its y is read
                        listPos++;

                        // End of file reached
                        position = -1;

                    } break;

                    // Any other character belongs to the current field
                    default : {
                        // Only ASCII reads as written: a byte above 0x7F sign-extends into a char
                        // above 0xFF7F.
                        numBuffer.append( (char) (byte) readVar );
                    }

                } // switch ( (byte) readVar ) {

            } // while ( position != -1 )

       }catch( Exception ex ){ }
       finally {
           // Also when a bad number ended the read. A missing file's null stream throws here.
           try { in.close(); } catch( Exception ex ){ }
       }

       // Our scanned title count: the lines read whole, so 0 when the file is missing
       titlesCount = listPos;

       // Load each title image
       for (int i = 0; i < titlesCount; i++)
       {
           try {

                titles[i] = Image.createImage(titleImages[i].toString());

                while ( titles[i] == null );

            } catch (Exception ex)
            {
                // Nothing
            }
       }

    }

    // Read /pictures.txt (lines of <path>,<background color in hex>)
    void loadPictureList() {

       // Various file loop
       int readVar = 0;
       // Each line is path,hexcolor. For example, 'sky.png,3366FF' gives /sky.png on 0x3366FF.
       // Tokenizing follows the same rules as loadTitleList, including the 0xFF byte and the
       // trailing newline.
       int position = 0;

       final int comma = ',';
       final int newline = '\n';
       final int eof = -1;
       final int space = ' ';
       final int cr = '\r';

       StringBuffer numBuffer = new StringBuffer(0);

       // Current picture
       int listPos = 0;

       imgPaths[listPos] = new StringBuffer(0);
       imgPaths[listPos].append('/');

       position = 0;
       // Declared here so that the finally below can close it
       InputStream in = null;
       try {

            // Open the picture list
            in = this.getClass().getResourceAsStream("/pictures.txt");

            while ( position != -1 ) {

                // File reader
                readVar = in.read();

                switch ( (byte) readVar ) {

                    // Normal Space: continue
                    case space : {
                        
                    } continue;

                    // Carriage: continue
                    case cr : {

                    } continue;

                    // NewLine: reset and next
                    case newline : {

                        // Background color
                        backColor[listPos] = Integer.parseInt( numBuffer.toString(), 16 );

                        // Reset file position
                        position = 0;
                        numBuffer.setLength( 0 );

                        // Next picture
                        listPos++;
                        imgPaths[listPos] = new StringBuffer(0);
                        imgPaths[listPos].append('/');

                    } break;

                    // Fields end with commas
                    case comma : {

                        // A comma keeps only field 0. The color is the text after the last comma,
                        // parsed at newline or EOF.
                        switch ( position ) {

                            // Picture path
                            case           0 : {
                                imgPaths[listPos].append(numBuffer );
                            } break;

                        }

                        numBuffer.setLength( 0 );

                        // Next position
                        position++;

                    } continue;

                    // End of file
                    case eof : {

                        // Background
                        backColor[listPos] = Integer.parseInt(numBuffer.toString(), 16);

                        // The last line is counted only once its color is read
                        listPos++;

                        // End of file reached
                        position = -1;

                    } break;

                    // Any other character belongs to the current field
                    default : {
                        numBuffer.append( (char) (byte) readVar );
                    }

                } // switch ( (byte) readVar ) {

            } // while ( position != -1 )

       }catch( Exception ex ){ }
       finally {
           // Also when a bad color ended the read. A missing file's null stream throws here.
           try { in.close(); } catch( Exception ex ){ }
       }

       // Our scanned picture count: the lines read whole
       imgCount = listPos;

    }

    // Read the sine table: big-endian 32-bit values
    void loadSineTable()
    {
        // Sine Table
        int readvar = 0;

        try {

            // Only IOException is caught. A missing file (a null stream) or more than 129 entries
            // throws out to run, which then ends.
            InputStream in = this.getClass().getResourceAsStream("/sintab.bin");

            final int BITS_PER_BYTE = 8;

            final int REGISTER_SIZE = 32;

            // Entries fill 0, 1, 2 and on.
            int index = 0;
            // Each 4 bytes form one big-endian int: bytes 12 34 56 78 give 0x12345678. A trailing
            // group shorter than 4 bytes is dropped.
            int totalValue = 0;

            // At start 32
            int corner = REGISTER_SIZE;

            // Loop
            while ( ( readvar = in.read() ) != -1 ) {

                // Add to ToTalValue by SHIFT
                totalValue |= ( ( readvar & 0xFF ) << ( corner - BITS_PER_BYTE ) );

                // Next
                corner -= BITS_PER_BYTE;

            
                // One run completed
                if ( corner == 0 ) {

                    // Save
                    sine_table[  index ] = totalValue;

                    // Reset byte
                    totalValue = 0;

                    // Reset corner
                    corner = REGISTER_SIZE;

                    // 4 Bytes per loop
                    index++;

                };

            }

            // Cleanup
            in.close();

        } catch ( IOException ioe ) {

            System.out.println( "Error loading Sintab" );

        }

    }


    /** Fixed point sine of an angle in degrees, from the table */
    int sine(int x) {

        int sineValue;
        int scl = +1;

        // x must not be negative. The remainder below keeps its sign, and a negative R would index
        // before the table.
        int R;

        // Reduce the angle below 360
        R = x - ( x / 360 ) * 360;

        // If above 270
        if(R > 270) {

            // Negative 0->90 SIN relationship
            scl = -1;

            // 271..359 folds to 360 - R with sign -1: 300 gives 60, negated.
            R = ( 360 - R );

        } else if(R > 180) { // If above 180

            // Negative 0->90 SIN relationship
            scl = -1;

            // 181..270 folds to R - 180, negated: 200 gives 20.
            R = ( R - 180 );

        } else if(R > 90) { // If above 90

            // Positive  0->90 SIN relationship
            scl = 1;

            // 91..180 folds to 180 - R: 108 gives 72.
            R = ( 180 - R );

        } else { // If in range

            // Positive  0->90 SIN relationship
            scl = 1;

        }

        // Table index for 0..90 degrees
        int calcIndex = ( R << 7 ) / 90;

        // R 0..90 maps to index 0..128: 18 gives 2304 / 90 = 25, and 90 gives 128.
        sineValue = sine_table[ calcIndex ] ;

        // Note: As with all trig functions,
        //       cos(b) = sin( b + 90 )

        return scl * sineValue;

    }            


    /** If the game is hidden, pause */
    protected void hideNotify() {

        // Clear the keys so a press made before hiding is not acted on after return. gamePaused
        // stops the ticks.
        keyType = 0;
        keyPressed = 0;

        gamePaused = true;

    } // protected void hideNotify() {

    /** If the game is restored, resume */
    protected void showNotify() {

        keyType = 0;
        keyPressed = 0;

        gamePaused = false;
        // The next paint recaptures its Graphics into graphics and dg.
        refreshGraphics = true;

        repaint();
        // Paints at once instead of waiting for the loop, once the canvas is on screen.
        if ( isShown() )
            serviceRepaints();

    } // protected void showNotify()

    /** key was pressed */
    public void keyPressed( int keyCode ) {

        // '#' quits
        if ( keyCode == KEY_POUND ) {

            // Stops the run loop. The key is still stored below.
            gameActive = false;
            midlet.quit();

        }

        // run reads this on its next tick. keyReleased clears both, so a press released before
        // that tick is never seen.
        keyPressed = keyCode;
        // getGameAction gives Canvas.LEFT (2) or RIGHT (5) for the arrow keys, which run checks.
        keyType    = getGameAction( keyCode );

    }

    /** key was released */
    public void keyReleased( int keyCode ) {

        keyPressed = 0;
        keyType = 0;

    }

} // public class PictureCarouselCanvas extends FullCanvas implements Runnable {
