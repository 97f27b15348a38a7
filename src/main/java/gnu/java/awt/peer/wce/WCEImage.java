/*
 * Serves as the base for images held in a native device context with a bitmap selected into it.
 * getDeviceContext asks the subclass for that context through createDeviceContext on first use.
 * setDimension records the WIDTH and HEIGHT flags and notifies registered observers. flush, also
 * run from finalize, deletes the context using the bitmap handle saved at creation, and a later
 * getDeviceContext creates it again.
 */
package gnu.java.awt.peer.wce;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public abstract class WCEImage extends Image
{
    /**
     * Both stay -1 until setDimension runs, which marks the size as unknown.
     */
    private int width = -1;
    private int height = -1;
    /**
     * ImageObserver status bits gathered so far; checkImage returns them.
     */
    private int flags;
    private Hashtable props;

    /**
     * Observers registered through the width and height getters, checkImage and drawing calls;
     * every access locks the set itself.
     */
    private Set imageObservers = new HashSet();

    protected int deviceContext;

    /**
     * One-element array that the native create call fills with a bitmap handle; it is handed back
     * to deleteDeviceContext when the context is deleted.
     */
    private int originalBitmapHandle[] = new int[1];

    /**
     * Image producer for image.
     */
    protected ImageProducer source;

    /**
     * Fields and flags change under the image's lock, but observers are notified after the lock is
     * released, so their callbacks do not run while holding it.
     */
    protected void setDimension (int width, int height)
    {
        synchronized (this)
        {
            this.width = width;
            this.height = height;
            setFlags (getFlags () | ImageObserver.HEIGHT | ImageObserver.WIDTH);
        }
        notifyImageObservers (ImageObserver.WIDTH | ImageObserver.HEIGHT, 0, 0,
            width, height);
    }

    public int getWidth ()
    {
        return width;
    }

    public int getWidth (ImageObserver io)
    {
        addImageObserver (io);
        return getWidth ();
    }

    public int getHeight ()
    {
        return height;
    }

    public int getHeight (ImageObserver io)
    {
        addImageObserver (io);
        return getHeight ();
    }

    /**
     * Null observers are ignored, and the set holds each observer once.
     */
    protected void addImageObserver (ImageObserver io)
    {
        if (io != null)
            synchronized (imageObservers)
            {
                imageObservers.add (io);
            }
    }

    public Object getProperty (String name, ImageObserver io)
    {
        if (props == null)
            return UndefinedProperty;
        return props.get (name);
    }

    /**
     * Registers the observer and returns the status bits gathered so far.
     */
    int checkImage (ImageObserver observer)
    {
        addImageObserver (observer);
        return flags;
    }

    // Override it in deriving class if needed
    protected int getWindowHandle ()
    {
        return 0;
    }

    /**
     * Subclass must implement this method.
     */
    protected abstract int createDeviceContext (int windowHandle,
        int[] bitmapHandle);

    protected void finalize ()
    {
        flush ();
    }

    /**
     * Return the device context for use by WCEGraphics, creating it on
     * first use.
     */
    public int getDeviceContext ()
    {
        if (deviceContext == 0)
        {
            // The window handle is zero unless a subclass overrides getWindowHandle, and the
            // native side stores the bitmap handle into the array.
            deviceContext = createDeviceContext (getWindowHandle (),
                originalBitmapHandle);
        }
        return deviceContext;
    }

    public ImageProducer getSource ()
    {
        if (source == null)
        {
            source = new WCEImageProducer (this);
        }
        return source;
    }

    /**
     * Currently this method do nothing. Overrided in subclass.
     */
    public Graphics getGraphics ()
    {
        return null;
    }

    public void flush ()
    {
        // Does nothing when no context exists; after deletion the next getDeviceContext creates a
        // new one.
        if (deviceContext != 0)
        {
            deleteDeviceContext (deviceContext, originalBitmapHandle);
            deviceContext = 0;
        }
    }

    /**
     * Unselect bitmap out of device context and delete it.
     * 
     * @param deviceContext device context created at
     *            {@link #createDeviceContext(int, int[])}
     * @param bitmapHandle
     */
    protected native boolean deleteDeviceContext (int deviceContext,
        int[] bitmapHandle);

    protected void setFlags (int flags)
    {
        this.flags = flags;
    }

    protected int getFlags ()
    {
        return flags;
    }

    /* Notify interested image observers.
     */
    protected void notifyImageObservers (int infoflags, int x, int y, int width, int height)
    {
        // The observer set is copied under its lock and the callbacks run outside it, so an
        // observer can register others without a concurrent modification. An observer whose
        // imageUpdate returns false wants no more updates and is removed afterwards under the
        // lock.
        ImageObserver[] observers;
        List discardedList=new ArrayList();
        
        synchronized (imageObservers)
        {
            observers = (ImageObserver[])imageObservers.toArray(new ImageObserver[]{});
        }
        if (observers != null)
            for (int i=0; i < observers.length; i++)
            {
                ImageObserver obs = observers[i];
                if (obs != null)
                    if (!obs.imageUpdate (this, infoflags, x, y, width, height))
                        discardedList.add(obs);
                        
            }
            
        synchronized (imageObservers)
        {
            for (int i=0; i<discardedList.size(); i++)
                imageObservers.remove(discardedList.get(i));
        }
    }
}
