/*
 * Drives the WCE peers from a plain program. It builds a frame holding a label and makes both
 * native peers through the toolkit. It then sets each argument as the label's text, with a new
 * alignment each time, and prints the preferred size. Next it draws clipped, translated shapes and
 * an offscreen image onto the label and prints that image's pixels. Last it prints the screen's
 * display mode and the frame's bounds in and out of full-screen mode.
 */
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.image.PixelGrabber;

import gnu.java.awt.peer.wce.WCEGraphicsDevice;
import gnu.java.awt.peer.wce.WCEToolkit;

/**
 * Does the host's part: makes the peers through the toolkit, then works them through ordinary
 * AWT calls and the screen device. Each argument becomes the label's text in turn.
 */
public class Example
{
    public static void main (String[] args) throws InterruptedException
    {
        WCEToolkit toolkit = new WCEToolkit ();
        Frame frame = new Frame ();
        // With no arguments the label starts empty and the loop below runs zero times.
        String first = args.length > 0 ? args[0] : "";
        Label label = new Label (first);
        frame.add (label);
        // The frame's peer is made first so that it exists when the label's peer is made; a
        // WCEComponentPeer takes its parent's window handle only from an existing WCE peer, and
        // uses 0 otherwise.
        toolkit.createWindow (frame);
        toolkit.createLabel (label);

        for (int i = 0; i < args.length; i++)
        {
            label.setText (args[i]);
            // i % 3 cycles through 0, 1 and 2, which are Label.LEFT, CENTER and RIGHT.
            label.setAlignment (i % 3);
            System.out.println ("preferred size of \"" + args[i] + "\": "
                + label.getPreferredSize ());
        }

        label.setBounds (10, 10, 100, 40);
        Graphics graphics = label.getGraphics ();
        graphics.setColor (Color.BLUE);
        // The clip is set before the translation, so it stays in untranslated coordinates; the
        // line from (0, 0) to (20, 0) below lands at (5, 5) to (25, 5), inside the 80 by 30 clip.
        graphics.clipRect (0, 0, 80, 30);
        graphics.translate (5, 5);
        graphics.drawLine (0, 0, 20, 0);
        graphics.drawRect (0, 5, 20, 10);
        graphics.drawOval (30, 5, 20, 10);
        graphics.drawString (first, 0, 25);
        graphics.dispose ();

        Image image = label.createImage (4, 2);
        Graphics imageGraphics = image.getGraphics ();
        imageGraphics.setColor (Color.RED);
        // Only the left 2 by 2 half of the 4 by 2 image is filled red.
        imageGraphics.fillRect (0, 0, 2, 2);
        graphics = label.getGraphics ();
        graphics.drawImage (image, 0, 0, null);
        graphics.dispose ();
        int[] pixels = new int[8];
        // With scansize 4, pixels fills row by row, so index i is pixel (i % 4, i / 4); index 5,
        // for example, is (1, 1).
        new PixelGrabber (image, 0, 0, 4, 2, pixels, 0, 4).grabPixels ();
        for (int i = 0; i < pixels.length; i++)
            System.out.printf ("pixel (%d, %d): %08x%n", i % 4, i / 4, pixels[i]);

        WCEGraphicsDevice device = new WCEGraphicsDevice ();
        DisplayMode mode = device.getDisplayMode ();
        System.out.println ("display mode: " + mode.getWidth () + " x " + mode.getHeight ());
        frame.setBounds (20, 30, 200, 100);
        device.setFullScreenWindow (frame);
        System.out.println ("full screen: " + frame.getBounds ());
        device.setFullScreenWindow (null);
        System.out.println ("windowed: " + frame.getBounds ());
        System.exit (0);
    }
}
