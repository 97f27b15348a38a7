/*
 * Describes the screen's single configuration for WCEGraphicsDevice. Every transparency gets the
 * default ARGB colour model, both transforms are the identity, and the bounds start at the origin
 * with the size the native side reports.
 */
package gnu.java.awt.peer.wce;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;

/**
 * The screen's one configuration: default ARGB colours, no transform, and the screen's size.
 */
public class WCEGraphicsConfiguration extends GraphicsConfiguration
{
    private final WCEGraphicsDevice device;

    public WCEGraphicsConfiguration (WCEGraphicsDevice device)
    {
        this.device = device;
    }

    public GraphicsDevice getDevice ()
    {
        return device;
    }

    public ColorModel getColorModel ()
    {
        return ColorModel.getRGBdefault ();
    }

    public ColorModel getColorModel (int transparency)
    {
        return ColorModel.getRGBdefault ();
    }

    public AffineTransform getDefaultTransform ()
    {
        // A new transform is returned on each call, so a caller can change it without affecting
        // later callers.
        return new AffineTransform ();
    }

    public AffineTransform getNormalizingTransform ()
    {
        return new AffineTransform ();
    }

    public Rectangle getBounds ()
    {
        // The size is read from the native side on every call rather than cached.
        Dimension size = getNativeScreenSize ();
        return new Rectangle (0, 0, size.width, size.height);
    }

    private native Dimension getNativeScreenSize ();
}
