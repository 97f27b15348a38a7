/*
 * Gives an AWT component a native window and routes the peer calls to it. The constructor gets the
 * parent's window handle if the parent already has a WCE peer, asks the subclass's createNative
 * for a window at the component's bounds, and then installs itself as the component's peer. The
 * handle it keeps is passed to every native call for visibility, bounds, font and destruction;
 * child peers and offscreen images read it too. Graphics contexts, offscreen images and font
 * metrics are all built on this peer. Many ComponentPeer methods have empty bodies or return fixed
 * values, so events, focus, colours, buffers and reparenting do nothing here.
 */
package gnu.java.awt.peer.wce;

import java.awt.AWTEvent;
import java.awt.BufferCapabilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.PaintEvent;
import java.awt.image.ColorModel;
import java.awt.image.VolatileImage;
import java.awt.peer.ComponentPeer;
import java.awt.peer.ContainerPeer;

import sun.awt.AWTAccessor;
import sun.java2d.pipe.Region;

/**
 * A component backed by a native window. The window is created in the constructor, inside the
 * parent's window when the parent has a WCE peer, and the peer attaches itself to the component
 * as the AWT's addNotify would.
 */
public abstract class WCEComponentPeer implements ComponentPeer
{
    private final Component component;
    /**
     * Set once from createNative and kept for the peer's life.
     */
    private final int windowHandle;

    protected WCEComponentPeer (Component component)
    {
        this.component = component;
        // 0 means no parent window. It is used when the component has no parent or when the
        // parent's peer is missing or not a WCE peer.
        int parentWindowHandle = 0;
        Container parent = component.getParent ();
        ComponentPeer parentPeer = null;
        if (parent != null)
            parentPeer = AWTAccessor.getComponentAccessor ().getPeer (parent);
        if (parentPeer instanceof WCEComponentPeer)
            parentWindowHandle = ((WCEComponentPeer) parentPeer).getWindowHandle ();
        // createNative runs inside this superclass constructor, before any subclass field
        // initialisers or constructor body, so an implementation may rely only on its arguments.
        windowHandle = createNative (parentWindowHandle, component.getX (),
            component.getY (), component.getWidth (), component.getHeight ());
        // The peer is installed only after the handle is set, so a child created later can read it
        // through getWindowHandle.
        AWTAccessor.getComponentAccessor ().setPeer (component, this);
    }

    protected abstract int createNative (int parentWindowHandle, int x, int y,
        int width, int height);

    public Component getComponent ()
    {
        return component;
    }

    public int getWindowHandle ()
    {
        return windowHandle;
    }

    protected native void setNativeText (int windowHandle, String text);

    public void setVisible (boolean visible)
    {
        setNativeVisible (windowHandle, visible);
    }

    private native void setNativeVisible (int windowHandle, boolean visible);

    /**
     * op is ignored, and the values go to the native window as given.
     */
    public void setBounds (int x, int y, int width, int height, int op)
    {
        setNativeBounds (windowHandle, x, y, width, height);
    }

    private native void setNativeBounds (int windowHandle, int x, int y,
        int width, int height);

    public void setFont (Font font)
    {
        // Fonts go through the toolkit's cache, so equal fonts share one native font handle.
        setNativeFont (windowHandle, WCEToolkit.getFontPeer (font).getFontHandle ());
    }

    private native void setNativeFont (int windowHandle, int fontHandle);

    public void dispose ()
    {
        destroyNative (windowHandle);
    }

    private native void destroyNative (int windowHandle);

    public Graphics getGraphics ()
    {
        // The context handed to callers is marked shared; getFontMetrics below makes one without
        // that flag and disposes of it itself.
        WCEGraphics graphics = new WCEGraphics (this);
        graphics.setShared (true);
        return graphics;
    }

    public Image createImage (int width, int height)
    {
        // The image keeps this peer, and its memory context is created against this peer's window
        // handle.
        return new WCEOffscreenImage (this, width, height);
    }

    /**
     * The metrics are measured when they are made, so the context is released at once.
     */
    public FontMetrics getFontMetrics (Font font)
    {
        WCEGraphics graphics = new WCEGraphics (this);
        FontMetrics metrics = graphics.getFontMetrics (font);
        graphics.dispose ();
        return metrics;
    }

    public Dimension getPreferredSize ()
    {
        // Preferred and minimum sizes are both the component's current size.
        return component.getSize ();
    }

    public Dimension getMinimumSize ()
    {
        return component.getSize ();
    }

    /**
     * A window's location is on the screen; a child's is its parent's plus its own.
     */
    public Point getLocationOnScreen ()
    {
        // Component.getLocation returns a new Point, so the translate below changes only the
        // result. For example, a child at (10, 10) in a window at (20, 30) gives (30, 40).
        Point location = component.getLocation ();
        Container parent = component.getParent ();
        // A Window's own location is already on the screen, so the walk up through parents stops
        // there.
        if (parent != null && !(component instanceof Window))
        {
            Point parentLocation = parent.getLocationOnScreen ();
            location.translate (parentLocation.x, parentLocation.y);
        }
        return location;
    }

    /**
     * The members from here to the end of the class do nothing or return fixed values.
     */
    public boolean isObscured () { return false; }
    public boolean canDetermineObscurity () { return false; }
    public void setEnabled (boolean enabled) { }
    public void paint (Graphics g) { }
    public void print (Graphics g) { }
    public void handleEvent (AWTEvent event) { }
    public void coalescePaintEvent (PaintEvent event) { }
    public ColorModel getColorModel () { return null; }
    public void setForeground (Color color) { }
    public void setBackground (Color color) { }
    public void updateCursorImmediately () { }
    public boolean requestFocus (Component lightweightChild, boolean temporary,
        boolean focusedWindowChangeAllowed, long time, FocusEvent.Cause cause) { return false; }
    public boolean isFocusable () { return false; }
    public VolatileImage createVolatileImage (int width, int height) { return null; }
    public GraphicsConfiguration getGraphicsConfiguration () { return null; }
    public boolean handlesWheelScrolling () { return false; }
    public void createBuffers (int numBuffers, BufferCapabilities caps) { }
    public Image getBackBuffer () { return null; }
    public void flip (int x1, int y1, int x2, int y2, BufferCapabilities.FlipContents flipAction) { }
    public void destroyBuffers () { }
    public void reparent (ContainerPeer newContainer) { }
    public boolean isReparentSupported () { return false; }
    public void layout () { }
    public void applyShape (Region shape) { }
    public void setZOrder (ComponentPeer above) { }
    public boolean updateGraphicsData (GraphicsConfiguration gc) { return false; }
}
