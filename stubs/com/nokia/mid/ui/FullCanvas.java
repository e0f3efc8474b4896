/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: a Canvas that covers the
 * whole screen, so the soft keys reach keyPressed (-6 left, -7 right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode( true );
    }

}
