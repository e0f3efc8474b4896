/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: the ARGB fills that the
 * canvas calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Fills a triangle in an ARGB colour, blended over what is drawn. */
    void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3, int argbColor );

    /** Fills the polygon of nPoints points, read from xPoints[xOffset] and yPoints[yOffset] on. */
    void fillPolygon( int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                      int argbColor );

}
