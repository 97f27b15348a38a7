/*
 * Provides a native label peer: the constructor copies the label's alignment and text into the
 * native control, and each setter forwards straight to native code by window handle.
 */
package gnu.java.awt.peer.wce;

import java.awt.Dimension;
import java.awt.Label;
import java.awt.peer.LabelPeer;

public class WCELabelPeer extends WCEComponentPeer implements LabelPeer
{
    WCELabelPeer (Label target)
    {
        super (target);
        setAlignment (target.getAlignment ());
        setText (target.getText ());
    }

    protected native int createNative (int parentWindowHandle, int x, int y,
            int width, int height);

    public void setAlignment (int alignment)
    {
        setNativeAlignment (getWindowHandle (), alignment);
    }

    private native void setNativeAlignment (int windowHandle, int alignment);

    public void setText (String text)
    {
        setNativeText (getWindowHandle (), text);
    }

    public Dimension getPreferredSize()
    {
        // The preferred size is measured from the Label's current text, read from the component
        // rather than from the last setText call.
        return getNativePreferredSize (getWindowHandle(), ((Label)getComponent()).getText());
    }
    
    protected native Dimension getNativePreferredSize (int windowHandle, String text);
}
