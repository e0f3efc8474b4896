/*
 * Runs the carousel MIDlet in the headless emulator and checks its behaviour by sampling pixels
 * from a copy of the emulated screen. The MIDlet and its canvas are started once and shared, and
 * the tests run in name order against that one running instance, so each job starts on the picture
 * the previous one left. For example, job3 expects picture 0 from job2. Helpers hold keys for a
 * fixed time, poll conditions until a deadline, and read private static fields by reflection. The
 * rules tests sort after every job, so they call the canvas directly after job7 has quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The carousel's jobs, as steps through one run of the MIDlet in the headless emulator, read off
 * its screen; then the rules that they rest on.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class PictureCarouselTest {

    // Colours of the shipped images, and the backgrounds in /pictures.txt
    static final int BLACK = 0, SPLASH = 0xFF9900, TITLE = 0xFFCC00;
    /**
     * Indexed by picture number; showsPicture compares one pixel against each table.
     */
    static final int[] BACKGROUND = { 0x3366FF, 0xCC3333, 0x33AA55 };
    static final int[] PICTURE = { 0xFFFFFF, 0xFFEECC, 0xDDFFDD };

    // Default device key codes
    static final int LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_5 = 53, POUND = 35;

    /**
     * Set once in startMIDlet; every test after it relies on these.
     */
    static GameMIDlet midlet;
    static PictureCarouselCanvas canvas;

    @BeforeClass
    public static void startMIDlet() throws Exception {
        // With the system class loader, the canvas class the test reads statics from is the one
        // the MIDlet runs.
        Headless.main( new String[] { "--appclassloader", "system", "GameMIDlet" } );
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // The canvas is not current as soon as main returns, so setup polls for it.
        waitFor( "canvas", () -> display().getCurrent() instanceof PictureCarouselCanvas );
        canvas = (PictureCarouselCanvas) display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A copy of the screen, taken on the display's event thread, so between two paints */
    static BufferedImage screen() throws Exception {
        CompletableFuture<BufferedImage> copy = new CompletableFuture<>();
        // callSerially runs after pending paints, so the image is not caught halfway through a
        // frame.
        Display.getDisplay( midlet ).callSerially( () -> {
            BufferedImage image = (BufferedImage) ( (J2SEMutableImage) DeviceFactory.getDevice()
                .getDeviceDisplay().getDisplayImage() ).getImage();
            // copyData detaches the snapshot from the live display image, which later paints keep
            // changing.
            copy.complete( new BufferedImage( image.getColorModel(), image.copyData( null ),
                                              false, null ) );
        } );
        // Fails with a TimeoutException if the event thread never runs the copy.
        return copy.get( 5, TimeUnit.SECONDS );
    }

    static int rgb( BufferedImage screen, int x, int y ) {
        // Drops the alpha byte so pixels compare against the 24-bit colour constants.
        return screen.getRGB( x, y ) & 0xFFFFFF;
    }

    static int blackPercent( BufferedImage screen ) {
        int black = 0;
        for ( int y = 0; y < screen.getHeight(); y++ )
            for ( int x = 0; x < screen.getWidth(); x++ )
                if ( rgb( screen, x, y ) == BLACK )
                    black++;
        // Integer division rounds down: on a 10000-pixel screen, 99 black pixels give 0, so a
        // result of 0 only means under one percent black.
        return black * 100 / ( screen.getWidth() * screen.getHeight() );
    }

    /** The picture on its background, with no trace of the transition */
    static boolean showsPicture( int index ) throws Exception {
        BufferedImage screen = screen();
        // The 4,4 corner shows the background and 88,110 falls inside the picture.
        return rgb( screen, 4, 4 ) == BACKGROUND[ index ]
            && rgb( screen, 88, 110 ) == PICTURE[ index ] && blackPercent( screen ) == 0;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor( String what, Condition condition ) throws Exception {
        // The condition is checked before the deadline, so a condition that already holds passes
        // even when it is slow to evaluate.
        long deadline = System.currentTimeMillis() + 20000;
        while ( !condition.holds() ) {
            assertTrue( "no " + what + " in time", System.currentTimeMillis() < deadline );
            Thread.sleep( 10 );
        }
    }

    /** Held long enough for the canvas' loop to read it */
    static void press( int keyCode ) throws InterruptedException {
        DisplayAccess display = display();
        display.keyPressed( keyCode );
        // A press and release with no pause could fall between two reads of the canvas' loop.
        Thread.sleep( 150 );
        display.keyReleased( keyCode );
    }

    static void move( int keyCode, int toPicture ) throws Exception {
        press( keyCode );
        waitFor( "picture " + toPicture, () -> showsPicture( toPicture ) );
    }

    @Test
    public void job1SplashThenTitleScreen() throws Exception {
        // The splash is sampled at the same point as the pictures.
        waitFor( "splash", () -> rgb( screen(), 88, 110 ) == SPLASH );
        // The title image, 140 x 40, at 18,90 from /title.dat, black around it
        waitFor( "title screen", () -> {
            BufferedImage screen = screen();
            // 157,129 is the title's last pixel (18 + 140 - 1, 90 + 40 - 1), and each black check
            // lies one pixel outside an edge.
            return rgb( screen, 18, 90 ) == TITLE && rgb( screen, 157, 129 ) == TITLE
                && rgb( screen, 17, 90 ) == BLACK && rgb( screen, 18, 89 ) == BLACK
                && rgb( screen, 158, 129 ) == BLACK && rgb( screen, 157, 130 ) == BLACK;
        } );
    }

    @Test
    public void job2AnyKeyLeavesTheTitle() throws Exception {
        // The pictures are loaded along with the sine table, once the title is up
        waitFor( "pictures loaded", () -> PictureCarouselCanvas.sine_table[ 128 ] == 65536 );
        // Key 5 stands for any key.
        move( KEY_5, 0 );
    }

    @Test
    public void job3NextWrapsFromLastToFirst() throws Exception {
        // Right and the right soft key both advance, and the third step wraps from 2 to 0.
        move( RIGHT, 1 );
        move( SOFT_RIGHT, 2 );
        move( RIGHT, 0 );
    }

    @Test
    public void job4PreviousWrapsFromFirstToLast() throws Exception {
        // From picture 0, Left wraps to picture 2.
        move( LEFT, 2 );
        move( SOFT_LEFT, 1 );
    }

    @Test
    public void job5TransitionCoversTheScreenMidway() throws Exception {
        // Starts on picture 1, where job4 left off.
        press( RIGHT );
        waitFor( "mostly black screen", () -> blackPercent( screen() ) > 50 );
        // A key after the swap at the peak leaves both neighbours right
        waitFor( "second half", () -> (int) staticField( "moveNumericDir" ) == -1 );
        press( LEFT );
        waitFor( "picture 2", () -> showsPicture( 2 ) );
        // Past the tick that loads the neighbour
        Thread.sleep( 300 );
        // From picture 2, Right must still wrap to 0 after the transition that was interrupted by
        // a key.
        move( RIGHT, 0 );
    }

    @Test
    public void job6HiddenAndShownAgain() throws Exception {
        Display display = Display.getDisplay( midlet );
        // A Form displaces the canvas, as an incoming call would.
        display.setCurrent( new Form( "Call" ) );
        waitFor( "canvas hidden", () -> !canvas.isShown() );
        // A key that reached the canvas while hidden is not acted on, then or later
        canvas.keyPressed( RIGHT );
        Thread.sleep( 300 );
        display.setCurrent( canvas );
        waitFor( "canvas shown", () -> canvas.isShown() && showsPicture( 0 ) );
        // The second check, after another wait, shows the ignored key was not queued for later
        // either.
        Thread.sleep( 300 );
        assertTrue( showsPicture( 0 ) );
        move( RIGHT, 1 );

        // Minimised and restored
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        move( LEFT, 0 );
    }

    @Test
    public void job7PoundQuits() throws Exception {
        press( POUND );
        waitFor( "MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet );
        // Passes only once no thread's stack has a frame in the canvas' run method.
        waitFor( "loop ended", () -> Thread.getAllStackTraces().values().stream().noneMatch(
            stack -> Arrays.stream( stack ).anyMatch( frame -> frame.getClassName()
                .equals( "PictureCarouselCanvas" ) && frame.getMethodName().equals( "run" ) ) ) );
    }

    @Test
    public void rulesSineInEachQuadrant() {
        canvas.loadSineTable();
        assertEquals( 0, canvas.sine( 0 ) );
        assertEquals( 65536, canvas.sine( 90 ) );
        // Within one step of the table: 90 / 128 degrees
        for ( int degrees : new int[] { 30, 150, 210, 330, 360 + 60 } )
            assertEquals( "sine " + degrees, Math.sin( Math.toRadians( degrees ) ) * 65536,
                          canvas.sine( degrees ), 810 );
    }

    @Test
    public void rulesIsqrtRoundsDown() {
        // Checks that isqrt equals the floor of the real root for every value below 200000.
        for ( long x = 0; x < 200000; x++ )
            assertEquals( "isqrt " + x, (int) Math.sqrt( x ), PictureCarouselCanvas.isqrt( x ) );
    }

    @Test
    public void rulesShippedLists() throws Exception {
        canvas.loadPictureList();
        assertEquals( 3, staticField( "imgCount" ) );
        StringBuffer[] paths = (StringBuffer[]) staticField( "imgPaths" );
        for ( int i = 0; i < 3; i++ ) {
            assertEquals( "/picture" + ( i + 1 ) + ".png", paths[ i ].toString() );
            assertEquals( BACKGROUND[ i ], PictureCarouselCanvas.backColor[ i ] );
        }

        canvas.loadTitleList();
        assertEquals( 1, staticField( "titlesCount" ) );
        assertEquals( "/title.png", ( (StringBuffer[]) staticField( "titleImages" ) )[ 0 ].toString() );
        assertEquals( 18, ( (int[]) staticField( "titleX" ) )[ 0 ] );
        assertEquals( 90, ( (int[]) staticField( "titleY" ) )[ 0 ] );
    }

    /**
     * Reads a private static field; get(null) works because the field is static.
     */
    static Object staticField( String name ) throws Exception {
        Field field = PictureCarouselCanvas.class.getDeclaredField( name );
        field.setAccessible( true );
        return field.get( null );
    }

}
