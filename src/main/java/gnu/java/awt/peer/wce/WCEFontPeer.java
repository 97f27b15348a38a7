package gnu.java.awt.peer.wce;

import java.awt.Font;
import java.awt.peer.FontPeer;

/**
 * Holds the native font made from a font's name, style and size. WCEToolkit keeps one per font.
 */
public class WCEFontPeer implements FontPeer
{
    private final int fontHandle;

    WCEFontPeer (Font font)
    {
        fontHandle = createNativeFont (font.getName (), font.getStyle (), font.getSize ());
    }

    private native int createNativeFont (String name, int style, int size);

    public int getFontHandle ()
    {
        return fontHandle;
    }
}
