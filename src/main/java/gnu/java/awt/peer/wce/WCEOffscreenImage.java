package gnu.java.awt.peer.wce;

import java.awt.Graphics;
import java.awt.image.ImageObserver;

/**
 * An image drawn into through a native memory context that holds a bitmap of its size. It is
 * complete as soon as it is made.
 */
public class WCEOffscreenImage extends WCEImage
{
    private final WCEComponentPeer peer;

    public WCEOffscreenImage (WCEComponentPeer peer, int width, int height)
    {
        this.peer = peer;
        setDimension (width, height);
        setFlags (getFlags () | ImageObserver.ALLBITS);
    }

    public WCEComponentPeer getPeer ()
    {
        return peer;
    }

    protected int getWindowHandle ()
    {
        return peer.getWindowHandle ();
    }

    protected int createDeviceContext (int windowHandle, int[] bitmapHandle)
    {
        return createNativeMemoryContext (windowHandle, getWidth (), getHeight (),
            bitmapHandle);
    }

    private native int createNativeMemoryContext (int windowHandle, int width,
        int height, int[] bitmapHandle);

    public Graphics getGraphics ()
    {
        WCEGraphics graphics = new WCEGraphics (this);
        graphics.setShared (true);
        return graphics;
    }
}
