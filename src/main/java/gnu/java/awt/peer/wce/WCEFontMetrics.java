package gnu.java.awt.peer.wce;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * Measured natively through a device context when it is made, so it stays valid after the
 * context is released. Characters past the first 256 take the widest advance.
 */
public class WCEFontMetrics extends FontMetrics
{
    private final int[] metrics = new int[3];
    private final int[] widths = new int[256];

    public WCEFontMetrics (Font font, int deviceContext)
    {
        super (font);
        getNativeMetrics (deviceContext, WCEToolkit.getFontPeer (font).getFontHandle (),
            metrics, widths);
    }

    /**
     * Fills metrics with the ascent, descent and widest advance, and widths with the advance of
     * each of the first 256 characters.
     */
    private native void getNativeMetrics (int deviceContext, int fontHandle,
        int[] metrics, int[] widths);

    public int getAscent ()
    {
        return metrics[0];
    }

    public int getDescent ()
    {
        return metrics[1];
    }

    public int getMaxAdvance ()
    {
        return metrics[2];
    }

    public int charWidth (char c)
    {
        if (c < widths.length)
            return widths[c];
        return getMaxAdvance ();
    }

    public int charsWidth (char[] data, int off, int len)
    {
        int width = 0;
        for (int i = off; i < off + len; i++)
            width += charWidth (data[i]);
        return width;
    }
}
