/*
 * Describes the screen as a raster device with one configuration and switches windows into and out
 * of native full-screen mode. The superclass then records which window is in full screen.
 */
package gnu.java.awt.peer.wce;

import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Window;

import sun.awt.AWTAccessor;

public class WCEGraphicsDevice extends GraphicsDevice
{
    public int getType()
    {
        return GraphicsDevice.TYPE_RASTER_SCREEN;
    }

    public String getIDstring()
    {
        return "Screen";
    }

    public GraphicsConfiguration[] getConfigurations()
    {
        GraphicsConfiguration[] result = new GraphicsConfiguration[1];
        result[0] = new WCEGraphicsConfiguration(this);
        return result;
    }

    public GraphicsConfiguration getDefaultConfiguration()
    {
        return new WCEGraphicsConfiguration(this);
    }

    public DisplayMode getDisplayMode()
    {
        // The display size comes from the bounds of the first configuration, while depth and
        // refresh rate are reported as multiple and unknown.
        GraphicsConfiguration config = getConfigurations()[0];
        Rectangle bounds = config.getBounds();
        return new DisplayMode(bounds.width, bounds.height, DisplayMode.BIT_DEPTH_MULTI,
            DisplayMode.REFRESH_RATE_UNKNOWN);
    }

    /**
     * With null, leaves full screen for the current full-screen window, if there is one. Otherwise
     * it ensures the window has a peer, calling addNotify when needed, and enters full screen
     * through the peer's native handle. The superclass is told last, so getFullScreenWindow still
     * returns the old window while its peer is looked up.
     */
    public synchronized void setFullScreenWindow(Window window)
    {
    	WCEWindowPeer peer = null;
    	boolean enterFullScreen = false;
    	if (window == null)
    	{
    		if (getFullScreenWindow() != null)
    		{
    			peer = (WCEWindowPeer) AWTAccessor.getComponentAccessor().getPeer(getFullScreenWindow());
    			enterFullScreen = false;
    		}
    	}
    	else
    	{
    		if (AWTAccessor.getComponentAccessor().getPeer(window) == null)
    			window.addNotify();
    		peer = (WCEWindowPeer) AWTAccessor.getComponentAccessor().getPeer(window);
    		enterFullScreen = true;
    	}
    	if (peer != null)
    	{
    		setNativeFullScreen(peer.getWindowHandle(), enterFullScreen);
    	}

    	super.setFullScreenWindow(window);
    }

    private native void setNativeFullScreen(int windowHandle, boolean fullScreen);
}
