/*
 * Implements AWT drawing on top of a native device context. Drawing state such as color, XOR
 * color, font, clip and translation offset lives in Java fields. Every drawing method first calls
 * initParameters, which creates the window's device context on first use and sends that state to
 * native code whenever it has changed or the object is shared. The method then passes coordinates
 * shifted by the offset to a native primitive. A context for an offscreen image uses the image's
 * device context and leaves releasing it to the image, while a window context is released by
 * dispose.
 */
package gnu.java.awt.peer.wce;

import java.awt.AWTError;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;

public class WCEGraphics extends Graphics
{
    /**
     * The offset is applied to all graphics operations.
     * @see #translate(int, int)
     */
    private final Point offset = new Point();

    /**
     * Native window handle from the peer, used to create the device context on demand and again
     * when releasing it in dispose.
     */
    private final int windowHandle;

    /**
     * Device handle for the wince graphics contexs.
     */
    private int deviceContext;

    private final WCEComponentPeer peer;

    /**
     * Current drawing color; setColor turns null into black, so initParameters can call getRGB on
     * it directly.
     */
    private Color color;
    /**
     * Color used only by clearRect, taken from the component background at construction; this
     * class has no setter for it.
     */
    private Color bgcolor;
    /**
     * If null, paint mode is used instead.
     */
    private Color xorColor;
    /**
     * Font whose native handle initParameters looks up; setFont ignores null, so it keeps its last
     * value.
     */
    private Font font;
    /**
     * The intersection of all clipping.
     */
    private Rectangle clip;

    /**
     * Non-null only for contexts drawing into an offscreen image; it decides how create builds a
     * copy and whether dispose may release the device context.
     */
    private WCEOffscreenImage offscreenImage;

    /**
     * When true, initParameters re-sends the native settings before every operation even if
     * nothing changed here, since another object drawing through the same device context may have
     * altered them.
     */
    private boolean shared;

    /**
     * Set by every state change and starts true, so the first drawing call sends the full state;
     * initParameters clears it after sending.
     */
    private boolean changed = true;

    /**
     * Takes its defaults from the peer's component: foreground and background, with system window
     * colors when unset, and the component font only if one was explicitly set, otherwise plain
     * 12-point Dialog. The device context stays zero until first use.
     */
    public WCEGraphics (WCEComponentPeer peer)
    {
		super();
		this.peer = peer;
		Component component = peer.getComponent();
		windowHandle = peer.getWindowHandle();
		color = component.getForeground();
		if (color == null)
			color = SystemColor.windowText;
		bgcolor = component.getBackground();
		if (bgcolor == null)
			bgcolor = SystemColor.window;
		if (component.isFontSet())
			font = component.getFont();
		else
			font = new Font("Dialog", Font.PLAIN, 12);
    }

    public WCEGraphics (WCEOffscreenImage offscreenImage)
    {
		// Colors and font come from the peer the image reports; the image's own device context
		// then replaces the lazily created window one.
		this(offscreenImage.getPeer());
		this.offscreenImage = offscreenImage;
		deviceContext = offscreenImage.getDeviceContext();
    }

    /**
     * This method should be called if this is going to return to users
     * by calling getGraphics() or create().
     */
    void setShared (boolean shared)
    {
        this.shared = shared;
    }

    private native int createNativeDeviceContext (int windowHandle);

    /**
     * Builds an independent copy with the same offset, clip, colors and font, cloning the clip so
     * later clipping of one object leaves the other alone. Both objects are marked shared, so from
     * then on each re-sends its settings before every operation. A window copy gets its own device
     * context on first use, while an offscreen copy uses the image's context.
     */
    public Graphics create()
    {
        WCEGraphics graphics;
        if (offscreenImage == null)
            graphics = new WCEGraphics(peer);
        else
            graphics = new WCEGraphics(offscreenImage);
        setShared(true);
        graphics.setShared(true);

        graphics.offset.setLocation(offset);
        if (clip != null)
            graphics.clip = (Rectangle) clip.clone();
        else
            graphics.clip = null;
        graphics.color = this.color;
        graphics.bgcolor = this.bgcolor;
        graphics.xorColor = this.xorColor;
        graphics.font = this.font;

        return graphics;
    }

    /**
     * Example: with offset (10,10), create(5,5,20,20) gives offset (15,15) and a clip of
     * (0,0,20,20) in the new coordinates, intersected with any inherited clip, so it covers device
     * pixels 15 to 34.
     */
    public Graphics create(int x, int y, int width, int height)
    {
        WCEGraphics graphics = (WCEGraphics) create();
        graphics.translate(x, y);
        graphics.clipRect(0, 0, width, height);
        return graphics;
    }

    /**
     * Moving the clip by the negated amount keeps it on the same device pixels. Example: clip
     * (0,0,10,10) and translate(5,5) give clip (-5,-5,10,10), and initParameters sends (0,0,10,10)
     * once offset is (5,5).
     */
    public void translate(int x, int y)
    {
        offset.translate(x, y);
        if (clip != null)
        {
            clip.x -= x;
            clip.y -= y;
            changed = true;
        }
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
    	// Null becomes black instead of being stored.
    	if (color == null)
    	{
    		color = Color.BLACK;
    	}
        this.color = color;
        changed = true;
    }

    public void setPaintMode()
    {
        xorColor = null;
        changed = true;
    }

    public void setXORMode(Color xorColor)
    {
        // Passing null here acts like setPaintMode, because initParameters and drawString test
        // xorColor for null.
        this.xorColor = xorColor;
        changed = true;
    }

    public Font getFont()
    {
        return font;
    }

    public void setFont(Font font)
    {
    	// A null font is ignored, leaving both the previous font and the changed flag as they
    	// were.
    	if (font != null)
    	{
    		this.font = font;
    		changed = true;
    	}
    }

    public FontMetrics getFontMetrics(Font font)
    {
        // Ensures the device context exists and holds the current settings before the metrics
        // object is built on it.
        initParameters();
        return new WCEFontMetrics(font, deviceContext);
    }

    /**
     * Returns a copy, so callers cannot alter the stored clip; returns null when no clip is set.
     */
    public Rectangle getClipBounds()
    {
        if (clip == null)
            return null;
        return (Rectangle) clip.clone();
    }

    public void clipRect(int x, int y, int width, int height)
    {
        // The first clip is taken as given and later ones are intersected with it, so the clip can
        // only shrink; disjoint rectangles give an empty intersection with non-positive width or
        // height.
        if (clip == null)
            clip = new Rectangle(x, y, width, height);
        else
            clip = clip.intersection(new Rectangle(x, y, width, height));
        changed = true;
    }

    public void setClip(int x, int y, int width, int height)
    {
        // Replaces any existing clip outright instead of intersecting with it.
        clip = new Rectangle(x, y, width, height);
        changed = true;
    }

    public Shape getClip()
    {
        if (clip == null)
            return null;
        return (Shape) clip.clone();
    }

    /**
     * Only the bounding box of the shape is kept, so a non-rectangular clip is widened to its
     * bounds; null removes clipping.
     */
    public void setClip(Shape clipShape)
    {
        if (clipShape == null)
        {
            clip = null;
        }
        else
            clip = clipShape.getBounds();
        changed = true;
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy)
    {
        initParameters();
        // Only the source corner is shifted by offset; dx and dy are relative distances and need
        // no translation.
        copyNativeArea(deviceContext, x + offset.x, y + offset.y,
	    width, height, dx, dy);
    }

    private native void copyNativeArea (int deviceContext, int x, int y,
        int width, int height, int dx, int dy);

    private native void setNativeParameters (int deviceContext, boolean clipped,
        int clipX, int clipY, int clipWidth, int clipHeight, int rgb, boolean xor,
        int xorRgb, int fontHandle);

    /**
     * Creates the device context on first use and, when the state is dirty or the object is
     * shared, sends clip, color, XOR setting and font in one native call. Every drawing method
     * calls it first, so the native context matches the Java fields before anything is drawn.
     */
    private void initParameters()
    {
        if (deviceContext == 0)
        {
            deviceContext = createNativeDeviceContext(windowHandle);
        }
        if (shared || changed)
        {
            // An unclipped state is sent as clipped=false with a zero rectangle.
            boolean clipped = false;
            int clipX = 0;
            int clipY = 0;
            int clipWidth = 0;
            int clipHeight = 0;
            if (clip != null)
            {
                clipped = true;
                // Converts the stored clip from user to device coordinates.
                clipX = clip.x + offset.x;
                clipY = clip.y + offset.y;
                clipWidth = clip.width;
                clipHeight = clip.height;
            }
            int rgb = color.getRGB();
            boolean xor = false;
            int xorRgb = 0;
            if (xorColor != null)
            {
                xor = true;
                xorRgb = xorColor.getRGB();
            }
            int fontHandle = 0;
            if (font != null)
                fontHandle = WCEToolkit.getFontPeer(font).getFontHandle();

            setNativeParameters(deviceContext, clipped, clipX, clipY,
                clipWidth, clipHeight, rgb, xor, xorRgb, fontHandle);

            // Cleared only after the native call returns, so if that call throws, the next
            // operation sends the settings again.
            changed = false;
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        initParameters();
        drawNativeLine(deviceContext, x1 + offset.x, y1 + offset.y,
	    x2 + offset.x, y2 + offset.y);
    }

    private native void drawNativeLine (int deviceContext, int x1, int y1,
        int x2, int y2);

    public void drawRect(int x, int y, int width, int height)
    {
        initParameters();
        drawNativeRect(deviceContext, x + offset.x, y + offset.y, width, height);
    }

    private native void drawNativeRect (int deviceContext, int x, int y,
        int width, int height);

    public void fillRect(int x, int y, int width, int height)
    {
        initParameters();
        fillNativeRect(deviceContext, x + offset.x, y + offset.y, width, height);
    }

    private native void fillNativeRect (int deviceContext, int x, int y,
        int width, int height);

    public void clearRect(int x, int y, int width, int height)
    {
        initParameters();
        // Fills with bgcolor rather than the drawing color, so the RGB value is passed with each
        // call instead of through initParameters.
        clearNativeRect(deviceContext, x + offset.x, y + offset.y, width,
	    height, bgcolor.getRGB());
    }

    private native void clearNativeRect (int deviceContext, int x, int y,
        int width, int height, int rgb);

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth,
	int arcHeight)
    {
        initParameters();
        nativeRoundRect(deviceContext, x + offset.x, y + offset.y, width,
	    height, arcWidth, arcHeight, false);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth,
	int arcHeight)
    {
        initParameters();
        nativeRoundRect(deviceContext, x + offset.x, y + offset.y, width,
	    height, arcWidth, arcHeight, true);
    }

    private native void nativeRoundRect (int deviceContext, int x, int y,
        int width, int height, int arcWidth, int arcHeight, boolean fill);

    public void drawOval(int x, int y, int width, int height)
    {
        initParameters();
        nativeOval(deviceContext, x + offset.x, y + offset.y, width, height,
	    false);
    }

    public void fillOval(int x, int y, int width, int height)
    {
        initParameters();
        nativeOval(deviceContext, x + offset.x, y + offset.y, width, height,
	    true);
    }

    private native void nativeOval (int deviceContext, int x, int y, int width,
        int height, boolean fill);

    public void drawArc(int x, int y, int width, int height, int startAngle,
	int arcAngle)
    {
        initParameters();
        nativeArc(deviceContext, x + offset.x, y + offset.y, width, height,
            startAngle, arcAngle, false);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle,
	int arcAngle)
    {
        initParameters();
        nativeArc(deviceContext, x + offset.x, y + offset.y, width, height,
	    startAngle, arcAngle, true);
    }

    private native void nativeArc (int deviceContext, int x, int y, int width,
        int height, int startAngle, int arcAngle, boolean fill);

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
    {
        initParameters();
        // Translated copies keep the caller's arrays unchanged; every element is copied and
        // nPoints is passed on unchanged. drawPolygon and fillPolygon do the same.
        int[] tx = new int[xPoints.length];
        int[] ty = new int[yPoints.length];
        for (int i = 0; i < tx.length; i++)
        {
            tx[i] = xPoints[i] + offset.x;
        }
        for (int i = 0; i < ty.length; i++)
        {
            ty[i] = yPoints[i] + offset.y;
        }
        drawNativePolyline(deviceContext, tx, ty, nPoints);
    }

    private native void drawNativePolyline (int deviceContext, int[] xPoints,
        int[] yPoints, int nPoints);

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
    {
        initParameters();
        int[] tx = new int[xPoints.length];
        int[] ty = new int[yPoints.length];
        for (int i = 0; i < tx.length; i++)
        {
            tx[i] = xPoints[i] + offset.x;
        }
        for (int i = 0; i < ty.length; i++)
        {
            ty[i] = yPoints[i] + offset.y;
        }
        drawNativePolygon(deviceContext, tx, ty, nPoints);
    }

    private native void drawNativePolygon (int deviceContext, int[] xPoints,
        int[] yPoints, int nPoints);

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
    {
        initParameters();
        int[] tx = new int[xPoints.length];
        int[] ty = new int[yPoints.length];
        for (int i = 0; i < tx.length; i++)
        {
            tx[i] = xPoints[i] + offset.x;
        }
        for (int i = 0; i < ty.length; i++)
        {
            ty[i] = yPoints[i] + offset.y;
        }
        fillNativePolygon(deviceContext, tx, ty, nPoints);
    }

    private native void fillNativePolygon (int deviceContext, int[] xPoints,
        int[] yPoints, int nPoints);

    public void drawString(String text, int x, int y)
    {
        initParameters();
        // The XOR flag is passed again here, in addition to the settings already sent by
        // initParameters.
        drawNativeString(deviceContext, text, x + offset.x, y + offset.y,
        		xorColor != null);
    }

    private native void drawNativeString (int deviceContext, String text, int x,
        int y, boolean xor);


    public void drawString(AttributedCharacterIterator iterator, int x, int y)
    {
        throw new NoSuchMethodError();
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer)
    {
        // Returns false for a null image, or when the image has no device context yet, after
        // registering the observer on the image. The image is drawn at its own width and height,
        // and any type other than WCEImage raises AWTError.
        if (img == null)
            return false;
        initParameters();
        boolean drawn = false;
        if (img instanceof WCEImage)
        {
            WCEImage wceImage = (WCEImage) img;
            wceImage.addImageObserver(observer);
            int sourceDeviceContext = wceImage.getDeviceContext();
            if (sourceDeviceContext != 0)
            {
                int width = wceImage.getWidth();
                int height = wceImage.getHeight();

                nativeBitBlt(deviceContext, x + offset.x, y + offset.y, width,
		    height, sourceDeviceContext);

                drawn = true;
            }
        }
        else
            throw new AWTError("Unsupported image type:" + img);
        return drawn;
    }

    private static native void nativeBitBlt (int deviceContext, int x, int y,
        int width, int height, int sourceDeviceContext);

    private static native void nativeStretchBlt (int deviceContext, int x, int y,
        int destWidth, int destHeight, int sourceDeviceContext, int sourceX,
        int sourceY, int sourceWidth, int sourceHeight);

    public boolean drawImage(Image img, int x, int y, int width, int height,
        ImageObserver observer)
    {
        if (img == null)
            return false;
        initParameters();
        boolean drawn = false;
        if (img instanceof WCEImage)
        {
            WCEImage wceImage = (WCEImage) img;
            wceImage.addImageObserver(observer);
            int sourceDeviceContext = wceImage.getDeviceContext();
            if (sourceDeviceContext != 0)
            {
                int sourceWidth = wceImage.getWidth();
                int sourceHeight = wceImage.getHeight();

                // The whole source image is stretched into the width-by-height target.
                nativeStretchBlt (deviceContext, x + offset.x, y + offset.y, width,
			height, sourceDeviceContext, 0, 0, sourceWidth, sourceHeight);

                drawn = true;
            }
        }
        else
            throw new AWTError("Unsupported image type:" + img);
        return drawn;
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor,
        ImageObserver observer)
    {
       // The bgcolor argument plays no part; the call is the same as the overload without it.
       return drawImage(img, x, y, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height,
	Color bgcolor, ImageObserver observer)
    {
        return drawImage(img, x, y, width, height, observer);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
	int sx1, int sy1, int sx2, int sy2, ImageObserver observer)
    {
        if (img == null)
            return false;
        initParameters();
        boolean drawn = false;
        if (img instanceof WCEImage)
        {
            WCEImage wceImage = (WCEImage) img;
            wceImage.addImageObserver(observer);
            int sourceDeviceContext = wceImage.getDeviceContext();
            if (sourceDeviceContext != 0)
            {
                int sourceWidth = wceImage.getWidth();
                int sourceHeight = wceImage.getHeight();

                // Corners become sizes: dx1=10 and dx2=50 give a target 40 wide, and sx1=0 and
                // sx2=20 give a source 20 wide, so the image is stretched to twice its width.
                nativeStretchBlt (deviceContext, dx1 + offset.x, dy1 + offset.y,
                    dx2 - dx1, dy2 - dy1, sourceDeviceContext, sx1, sy1, sx2 - sx1,
                    sy2 - sy1);

                drawn = true;
            }
        }
        else
            throw new AWTError("Unsupported image type:" + img);
        return drawn;
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
	int sx1, int sy1, int sx2, int sy2, Color color, ImageObserver observer)
    {
        return drawImage(img, dx1, dy1, dx2, dy2,
	    sx1, sy1, sx2, sy2, observer);
    }

    /**
     * Releases only a context created for a window; an offscreen image owns its context and frees
     * it in flush. Resetting to zero makes a second dispose do nothing, and a later drawing call
     * creates a fresh context through initParameters.
     */
    public void dispose()
    {
        // Release device context
        if (deviceContext != 0 && offscreenImage == null)
        {
            disposeNative (windowHandle, deviceContext);
            deviceContext = 0;
        }
    }

    private native void disposeNative(int windowHandle, int deviceContext);
}
