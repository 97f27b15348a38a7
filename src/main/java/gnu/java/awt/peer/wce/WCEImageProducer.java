package gnu.java.awt.peer.wce;

import java.awt.Component;
import java.awt.MediaTracker;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.HashSet;
import java.util.Set;

public class WCEImageProducer implements ImageProducer
{
    private final WCEImage image;
    private final Set consumerSet = new HashSet();

    /**
     * Native IDs are set up once, when the class loads, before any production starts.
     */
    static
    {
        initIDs();
    }

    public WCEImageProducer (WCEImage image)
    {
        this.image = image;
    }

    private static native void initIDs ();

    /**
     * @return Returns the image.
     */
    public WCEImage getImage ()
    {
        return image;
    }

    public void addConsumer (ImageConsumer consumer)
    {
        consumerSet.add (consumer);
    }

    public boolean isConsumer (ImageConsumer consumer)
    {
        return consumerSet.contains (consumer);
    }

    public void removeConsumer (ImageConsumer consumer)
    {
        consumerSet.remove (consumer);
    }

    /**
     * Blocks until the image finishes loading. On a load error, only consumers already registered
     * get status 5, and the given consumer is not added. On success, every registered consumer
     * receives the pixels. An interruption prints the trace, keeps the thread's interrupt flag
     * set and tells the given consumer that production was aborted.
     */
    public void startProduction (ImageConsumer consumer)
    {
        try
        {
            MediaTracker tracker = new MediaTracker (new Component ()
            {
            });
            tracker.addImage (image, 0);
            tracker.waitForID (0);
            if (tracker.isErrorAny ())
            {
                ImageConsumer[] consumers = (ImageConsumer[]) consumerSet
                    .toArray (new ImageConsumer[0]);
                for (int i = 0; i < consumers.length; i++)
                {
                    consumers[i].imageComplete (5);
                }
                return;
            }

            addConsumer (consumer);

            ImageConsumer[] consumers = (ImageConsumer[]) consumerSet
                .toArray (new ImageConsumer[0]);
            startNativeProduction (image.getDeviceContext (), consumers);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace ();
            Thread.currentThread ().interrupt ();
            consumer.imageComplete (ImageConsumer.IMAGEABORTED);
        }
    }

    private native void startNativeProduction (int deviceContext,
        ImageConsumer[] consumers);

    /**
     * Restarts the full production, which again feeds every registered consumer.
     */
    public void requestTopDownLeftRightResend (ImageConsumer consumer)
    {
        startProduction (consumer);
    }
}
