import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 *  Here's where everything begins  
 */
public class GameMIDlet extends MIDlet {

    /** our main canvas... the one on which all drawing will take place */
    private Canvas theCanvas = new PictureCarouselCanvas( this );

    public Display display;

    /**
     *  Called when the MIDlet is ready to start
     */
    public void startApp() {

        // The canvas and its thread already exist from the field initializer, so startApp only
        // makes the canvas visible.
        display = Display.getDisplay( this );
        if ( display.getCurrent() != theCanvas )
            display.setCurrent( theCanvas );

    }

    /**
     *  Called when the MIDlet was paused
     */
    public void pauseApp() { }

    /**
     *  Called to destroy this instance
     */
    public void destroyApp( boolean unconditional ) { }

    /**
     *  Attempts to exit properly
     */
    void quit() {

        destroyApp( true );
        // destroyApp does nothing here, so notifyDestroyed alone ends the MIDlet.
        notifyDestroyed();

    } // void quit()

}
