/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: DirectGraphics over a MIDP
 * Graphics. A fill builds the polygon's inside as ARGB pixels over its bounds within the clip
 * and draws them as an image, which blends the alpha and clips.
 */
package com.nokia.mid.ui;

import java.awt.Polygon;
import java.awt.Rectangle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics( final Graphics g ) {

        return new DirectGraphics() {

            public void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3,
                                      int argbColor ) {
                fillPolygon( new int[] { x1, x2, x3 }, 0, new int[] { y1, y2, y3 }, 0, 3,
                             argbColor );
            }

            public void fillPolygon( int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                                     int nPoints, int argbColor ) {

                Polygon polygon = new Polygon();
                for ( int i = 0; i < nPoints; i++ )
                    polygon.addPoint( xPoints[ xOffset + i ], yPoints[ yOffset + i ] );

                Rectangle area = polygon.getBounds().intersection( new Rectangle(
                    g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() ) );
                if ( area.isEmpty() )
                    return;

                // A pixel is inside when its centre is
                int[] argb = new int[ area.width * area.height ];
                for ( int y = 0; y < area.height; y++ )
                    for ( int x = 0; x < area.width; x++ )
                        if ( polygon.contains( area.x + x + 0.5, area.y + y + 0.5 ) )
                            argb[ y * area.width + x ] = argbColor;

                g.drawImage( Image.createRGBImage( argb, area.width, area.height, true ),
                             area.x, area.y, Graphics.TOP | Graphics.LEFT );
            }

        };

    }

}
