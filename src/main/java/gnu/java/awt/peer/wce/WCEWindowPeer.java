/*
 * Makes top-level native windows. It supplies only the native creation call and zero insets; the
 * rest comes from WCEComponentPeer or has an empty body.
 */
package gnu.java.awt.peer.wce;

import java.awt.Dialog;
import java.awt.Insets;
import java.awt.Window;
import java.awt.peer.WindowPeer;

/**
 * A top-level native window. WCEGraphicsDevice reads its window handle to enter and leave
 * full-screen mode.
 */
public class WCEWindowPeer extends WCEComponentPeer implements WindowPeer
{
    WCEWindowPeer (Window target)
    {
        // The superclass constructor calls createNative and installs the peer before this
        // constructor returns.
        super (target);
    }

    protected native int createNative (int parentWindowHandle, int x, int y,
        int width, int height);

    public Insets getInsets ()
    {
        // With zero insets the client area covers the whole window; each call returns a new Insets
        // object.
        return new Insets (0, 0, 0, 0);
    }

    /**
     * These window operations have empty bodies.
     */
    public void beginValidate () { }
    public void endValidate () { }
    public void beginLayout () { }
    public void endLayout () { }
    public void toFront () { }
    public void toBack () { }
    public void updateAlwaysOnTopState () { }
    public void updateFocusableWindowState () { }
    public void setModalBlocked (Dialog blocker, boolean blocked) { }
    public void updateMinimumSize () { }
    public void updateIconImages () { }
    public void setOpacity (float opacity) { }
    public void setOpaque (boolean isOpaque) { }
    public void updateWindow () { }
    public void repositionSecurityWarning () { }
}
