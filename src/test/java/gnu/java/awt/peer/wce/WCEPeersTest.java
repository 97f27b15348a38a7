/*
 * Exercises the peers against the native library. Each test starts with a frame holding a label
 * that says "Hi", and both get peers. The tests cover label size, font metrics, drawing through
 * clips and translations, graphics copies, XOR mode, image drawing and flushing, image observers,
 * the image producer and full-screen switching. Pictures are checked by grabbing pixels into a
 * grid of characters and comparing it row by row.
 */
package gnu.java.awt.peer.wce;

import static org.junit.Assert.*;

import java.awt.AWTError;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;

import org.junit.Before;
import org.junit.Test;

public class WCEPeersTest
{
    private final WCEToolkit toolkit = new WCEToolkit ();
    private final Frame frame = new Frame ();
    private final Label label = new Label ("Hi");

    /**
     * JUnit runs this before each test on a new instance, so every test gets a new frame and
     * label. The frame's peer is made before the label's.
     */
    @Before
    public void makePeers ()
    {
        frame.add (label);
        toolkit.createWindow (frame);
        toolkit.createLabel (label);
    }

    /** Reads the image through its producer: '.' white, 'r' red, 'k' black, '?' else. */
    private static void assertPicture (Image image, String... rows) throws InterruptedException
    {
        int width = image.getWidth (null);
        int[] pixels = new int[width * rows.length];
        // The grab times out after 5000 ms and then returns false, which fails the assertion.
        assertTrue (new PixelGrabber (image, 0, 0, width, rows.length, pixels, 0, width)
            .grabPixels (5000));
        StringBuilder picture = new StringBuilder ();
        // A newline goes before each row after the first; with width 4, index 4 starts the second
        // row.
        for (int i = 0; i < pixels.length; i++)
            picture.append (i > 0 && i % width == 0 ? "\n" : "").append (
                pixels[i] == 0xFFFFFFFF ? '.' : pixels[i] == 0xFFFF0000 ? 'r'
                : pixels[i] == 0xFF000000 ? 'k' : '?');
        assertEquals (String.join ("\n", rows), picture.toString ());
    }

    private Graphics redGraphics (Image image)
    {
        Graphics graphics = image.getGraphics ();
        graphics.setColor (Color.RED);
        return graphics;
    }

    @Test
    public void labelPreferredSizeFollowsItsText ()
    {
        label.setText ("Hello");
        // "Hello" gives 5 × 7 + 8 = 43 wide, and empty text gives 8 wide; the height is 19 in both
        // cases.
        assertEquals (new Dimension (5 * 7 + 8, 12 + 3 + 4), label.getPreferredSize ());
        label.setText ("");
        assertEquals (new Dimension (8, 19), label.getPreferredSize ());
    }

    @Test
    public void drawingLandsTranslatedInsideTheClip () throws Exception
    {
        Graphics component = label.getGraphics ();
        assertTrue (component instanceof WCEGraphics);
        FontMetrics metrics = component.getFontMetrics ();
        component.dispose ();
        assertEquals (12, metrics.getAscent ());
        // The metrics were taken before dispose, so this shows they still work afterwards; "abc"
        // measures 21, which is 7 per character.
        assertEquals (3 * 7, metrics.stringWidth ("abc"));

        Image image = label.createImage (6, 3);
        Graphics graphics = redGraphics (image);
        graphics.clipRect (1, 0, 4, 3);
        graphics.translate (2, 1);
        // After the translation, the line spans device x 0 to 5 at y 1; the clip (device x 1 to 4)
        // cuts it to ".rrrr.".
        graphics.drawLine (-2, 0, 3, 0);
        assertPicture (image, "......", ".rrrr.", "......");
    }

    @Test
    public void createClipsTheCopyAlone () throws Exception
    {
        Image image = label.createImage (4, 3);
        Graphics graphics = redGraphics (image);
        graphics.translate (1, 0);
        graphics.clipRect (0, 0, 3, 3);
        // part's origin is device (2, 1), and its clip is the 2 by 1 area there, so the oversized
        // fill below marks only (2, 1) and (3, 1).
        Graphics part = graphics.create (1, 1, 2, 1);
        part.fillRect (-5, -5, 20, 20);
        Graphics copy = graphics.create ();
        copy.translate (1, 1);
        copy.clipRect (0, 0, 1, 1);
        graphics.setColor (null);
        // copy's translation and clip have no effect on graphics, so this fills device x 1 to 3 on
        // row 2; the expected row shows black after setColor(null).
        graphics.fillRect (0, 2, 3, 1);
        assertPicture (image, "....", "..rr", ".kkk");
    }

    @Test
    public void xorTwiceRestoresAndNullFontIsIgnored () throws Exception
    {
        Image image = label.createImage (2, 1);
        Graphics graphics = redGraphics (image);
        graphics.setXORMode (Color.WHITE);
        graphics.fillRect (0, 0, 2, 1);
        assertPicture (image, "rr");
        graphics.fillRect (0, 0, 1, 1);
        // Filling a pixel a second time in XOR mode brings it back to white, as the second picture
        // shows.
        assertPicture (image, ".r");
        Font font = graphics.getFont ();
        graphics.setFont (null);
        assertSame (font, graphics.getFont ());
    }

    @Test
    public void imagesDrawWholeScaledAndInPart () throws Exception
    {
        Image source = label.createImage (2, 2);
        redGraphics (source).fillRect (0, 0, 1, 1);
        Image targetImage = label.createImage (6, 4);
        Graphics target = targetImage.getGraphics ();
        assertTrue (target.drawImage (source, 0, 0, null));
        assertTrue (target.drawImage (source, 2, 0, 4, 4, null));
        assertTrue (target.drawImage (source, 0, 3, 1, 4, 0, 0, 1, 1, null));
        // Trace: the plain draw puts red at (0, 0); the 2 by 2 source scaled to 4 by 4 at (2, 0)
        // puts red on (2..3, 0..1); the one-pixel part lands at (0, 3).
        assertPicture (targetImage, "r.rr..", "..rr..", "......", "r.....");

        assertFalse (target.drawImage (null, 0, 0, null));
        try
        {
            // An image that is not a WCE image makes drawImage throw AWTError instead of
            // returning.
            target.drawImage (new BufferedImage (1, 1, BufferedImage.TYPE_INT_RGB), 0, 0, null);
            fail ();
        }
        catch (AWTError expected)
        {
        }
    }

    @Test
    public void flushedImageDrawsOnANewContext () throws Exception
    {
        Image image = label.createImage (2, 1);
        redGraphics (image).fillRect (0, 0, 2, 1);
        image.flush ();
        // After flush the image reads back all white, and drawing then continues on a new context.
        assertPicture (image, "..");
        redGraphics (image).fillRect (0, 0, 1, 1);
        assertPicture (image, "r.");
    }

    @Test
    public void observersAreRegisteredAndDroppedWhenTheyDecline ()
    {
        WCEImage image = (WCEImage) label.createImage (2, 2);
        int[] calls = new int[2];
        // declining returns false on its first call, so it is notified once; keeping returns true,
        // so it is notified on both calls.
        ImageObserver declining = (img, flags, x, y, width, height) -> ++calls[0] == 0;
        ImageObserver keeping = (img, flags, x, y, width, height) -> ++calls[1] > 0;
        image.getWidth (declining);
        assertEquals (ImageObserver.WIDTH | ImageObserver.HEIGHT | ImageObserver.ALLBITS,
            toolkit.checkImage (image, -1, -1, keeping));
        image.notifyImageObservers (ImageObserver.ALLBITS, 0, 0, 2, 2);
        image.notifyImageObservers (ImageObserver.ALLBITS, 0, 0, 2, 2);
        assertArrayEquals (new int[] { 1, 2 }, calls);
    }

    @Test
    public void producerFeedsItsConsumersAgainOnResend () throws Exception
    {
        Image image = label.createImage (2, 1);
        redGraphics (image).fillRect (1, 0, 1, 1);
        assertPicture (image, ".r");
        ImageProducer producer = image.getSource ();
        int[] completed = new int[1];
        // Width and height of -1 request the whole image. imageComplete is overridden only to
        // count calls, and the pixels still arrive through the grabber.
        PixelGrabber consumer = new PixelGrabber (image, 0, 0, -1, -1, true)
        {
            public void imageComplete (int status)
            {
                completed[0]++;
            }
        };
        producer.addConsumer (consumer);
        assertTrue (producer.isConsumer (consumer));
        producer.requestTopDownLeftRightResend (consumer);
        producer.requestTopDownLeftRightResend (consumer);
        // Each resend counts one completion.
        assertEquals (2, completed[0]);
        assertArrayEquals (new int[] { 0xFFFFFFFF, 0xFFFF0000 }, (int[]) consumer.getPixels ());
        producer.removeConsumer (consumer);
        assertFalse (producer.isConsumer (consumer));
    }

    @Test
    public void screenDeviceEntersAndLeavesFullScreen ()
    {
        WCEGraphicsDevice device = new WCEGraphicsDevice ();
        Rectangle screen = device.getDefaultConfiguration ().getBounds ();
        // The expected bounds assume a 240 by 320 screen.
        assertEquals (new Rectangle (0, 0, 240, 320), screen);
        DisplayMode mode = device.getDisplayMode ();
        assertEquals (screen.getSize (), new Dimension (mode.getWidth (), mode.getHeight ()));
        frame.setBounds (20, 30, 100, 50);
        device.setFullScreenWindow (frame);
        assertSame (frame, device.getFullScreenWindow ());
        // In full-screen mode the frame takes the screen's bounds, and leaving it restores the
        // earlier bounds of (20, 30, 100, 50).
        assertEquals (screen, frame.getBounds ());
        device.setFullScreenWindow (null);
        assertNull (device.getFullScreenWindow ());
        assertEquals (new Rectangle (20, 30, 100, 50), frame.getBounds ());
    }
}
