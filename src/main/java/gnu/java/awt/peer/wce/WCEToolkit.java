package gnu.java.awt.peer.wce;

import java.awt.Font;
import java.awt.Image;
import java.awt.Label;
import java.awt.Window;
import java.awt.image.ImageObserver;
import java.awt.peer.LabelPeer;
import java.awt.peer.WindowPeer;
import java.util.HashMap;
import java.util.Map;

/**
 * The class the host calls: it loads the native library and makes the peers.
 */
public class WCEToolkit
{
    private static final Map fontPeers = new HashMap ();

    static
    {
        System.loadLibrary ("wceawt");
    }

    public LabelPeer createLabel (Label target)
    {
        return new WCELabelPeer (target);
    }

    public WindowPeer createWindow (Window target)
    {
        return new WCEWindowPeer (target);
    }

    /**
     * One font peer, and so one native font, is kept for each distinct font.
     */
    static synchronized WCEFontPeer getFontPeer (Font font)
    {
        WCEFontPeer peer = (WCEFontPeer) fontPeers.get (font);
        if (peer == null)
        {
            peer = new WCEFontPeer (font);
            fontPeers.put (font, peer);
        }
        return peer;
    }

    public int checkImage (Image image, int width, int height, ImageObserver observer)
    {
        return ((WCEImage) image).checkImage (observer);
    }
}
