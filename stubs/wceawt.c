/*
 * Stand-in for the Windows CE device (its windows and GDI), so that the peers of
 * gnu.java.awt.peer.wce run off the device. It is plain: windows and bitmaps are ARGB pixel
 * buffers, device contexts draw into them by simple per-pixel rules, text is only traced, and
 * fonts are fixed-pitch. When WCE_TRACE names a file, every call appends a line to it.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SCREEN_WIDTH 240
#define SCREEN_HEIGHT 320
#define SYSTEM_FONT_SIZE 12
#define MAX 256
#define WHITE ((jint) 0xFFFFFFFF)

#define J(type, cls, name) JNIEXPORT type JNICALL Java_gnu_java_awt_peer_wce_##cls##_##name
#define LOOKUP(table, h) ((h) > 0 && (h) <= MAX && table[(h) - 1].live ? &table[(h) - 1] : NULL)
#define ALLOC(table) alloc_slot (table, sizeof table[0])

typedef struct { int w, h; jint *pix; } Surface;
typedef struct { int live, parent, x, y, visible, align, font, full, ox, oy, ow, oh; char *text; Surface s; } Window;
typedef struct { int live; Surface s; } Bitmap;
typedef struct { int live, window, bitmap, clipped, cx, cy, cw, ch, xor; jint rgb, xorRgb; int font; } Context;
typedef struct { int live, size; } Font;

static Window windows[MAX];
static Bitmap bitmaps[MAX];
static Context contexts[MAX];
static Font fonts[MAX];

/* Handles are table index + 1, so 0 means none. Each entry starts with its live flag. */
static int alloc_slot (void *table, size_t size)
{
    for (int i = 0; i < MAX; i++)
    {
        int *entry = (int *) ((char *) table + i * size);
        if (!*entry)
        {
            memset (entry, 0, size);
            *entry = 1;
            return i + 1;
        }
    }
    return 0;
}

static void trace (const char *format, ...)
{
    static FILE *file;
    static int opened;
    if (!opened)
    {
        const char *name = getenv ("WCE_TRACE");
        opened = 1;
        if (name && *name)
            file = fopen (name, "a");
    }
    if (!file)
        return;
    va_list args;
    va_start (args, format);
    vfprintf (file, format, args);
    va_end (args);
    fputc ('\n', file);
    fflush (file);
}

/* A copy of a Java string, to be freed; a null string counts as empty. */
static char *string (JNIEnv *env, jstring text)
{
    if (!text)
        return strdup ("");
    const char *chars = (*env)->GetStringUTFChars (env, text, NULL);
    char *copy = strdup (chars ? chars : "");
    if (chars)
        (*env)->ReleaseStringUTFChars (env, text, chars);
    return copy;
}

static void resize (Surface *s, int w, int h)
{
    free (s->pix);
    s->w = w > 0 ? w : 0;
    s->h = h > 0 ? h : 0;
    s->pix = malloc (sizeof (jint) * s->w * s->h + 1);
    for (int i = 0; i < s->w * s->h; i++)
        s->pix[i] = WHITE;
}

static Surface *surface_of (Context *c)
{
    Bitmap *b = c ? LOOKUP (bitmaps, c->bitmap) : NULL;
    Window *w = c ? LOOKUP (windows, c->window) : NULL;
    return b ? &b->s : w ? &w->s : NULL;
}

/* Fonts are fixed-pitch: an advance of three fifths of the size, a descent of a quarter. */
static int font_size (int font)
{
    Font *f = LOOKUP (fonts, font);
    return f ? f->size : SYSTEM_FONT_SIZE;
}

static int advance (int size)
{
    return (6 * size + 5) / 10;
}

static int descent (int size)
{
    return (size + 2) / 4;
}

static jobject dimension (JNIEnv *env, int width, int height)
{
    jclass cls = (*env)->FindClass (env, "java/awt/Dimension");
    return (*env)->NewObject (env, cls, (*env)->GetMethodID (env, cls, "<init>", "(II)V"),
                              width, height);
}

/* ---- Drawing: a shape marks its pixels inside the target and the clip, then each marked
 * pixel is written once, in paint or XOR mode. */

typedef struct { Context *c; Surface *s; unsigned char *mask; jint rgb; int xor; } Pen;

static int begin (Pen *p, int dc)
{
    p->c = LOOKUP (contexts, dc);
    p->s = surface_of (p->c);
    if (!p->s)
        return 0;
    p->mask = calloc ((size_t) p->s->w * p->s->h + 1, 1);
    p->rgb = p->c->xor ? (p->c->rgb ^ p->c->xorRgb) & 0xFFFFFF : p->c->rgb;
    p->xor = p->c->xor;
    return 1;
}

static int visible (Pen *p, long x, long y)
{
    Context *c = p->c;
    return x >= 0 && y >= 0 && x < p->s->w && y < p->s->h
        && (!c->clipped || (x >= c->cx && y >= c->cy && x < (long) c->cx + c->cw
                            && y < (long) c->cy + c->ch));
}

static void mark (Pen *p, long x, long y)
{
    if (visible (p, x, y))
        p->mask[y * p->s->w + x] = 1;
}

static void end (Pen *p)
{
    for (int i = 0; i < p->s->w * p->s->h; i++)
        if (p->mask[i])
            p->s->pix[i] = p->xor ? p->s->pix[i] ^ p->rgb : p->rgb;
    free (p->mask);
}

static void line (Pen *p, long x1, long y1, long x2, long y2)
{
    long dx = labs (x2 - x1), dy = -labs (y2 - y1), err = dx + dy;
    int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
    for (;;)
    {
        mark (p, x1, y1);
        if (x1 == x2 && y1 == y2)
            break;
        long e2 = 2 * err;
        if (e2 >= dy) { err += dy; x1 += sx; }
        if (e2 <= dx) { err += dx; y1 += sy; }
    }
}

/* Whether a point lies in the box (x, y, w, h) with corners rounded by ellipses of aw by ah. */
static int in_round (double px, double py, double x, double y, double w, double h,
                     double aw, double ah)
{
    if (w <= 0 || h <= 0 || px < x || py < y || px > x + w || py > y + h)
        return 0;
    double rx = fmax (fmin (aw, w), 0) / 2, ry = fmax (fmin (ah, h), 0) / 2;
    double dx = fmax (fmax (x + rx - px, px - (x + w - rx)), 0);
    double dy = fmax (fmax (y + ry - py, py - (y + h - ry)), 0);
    return dx <= 0 || dy <= 0 || (dx * dx) / (rx * rx) + (dy * dy) / (ry * ry) <= 1;
}

static int in_angle (double angle, int start, int extent)
{
    if (extent < 0)
    {
        start += extent;
        extent = -extent;
    }
    if (extent >= 360)
        return 1;
    double d = fmod (angle - start, 360);
    return (d < 0 ? d + 360 : d) <= extent;
}

/*
 * Rectangles, round rectangles, ovals (arcs as large as the box) and arcs. A fill covers w by
 * h pixels; an outline is one pixel wide and covers w + 1 by h + 1. An arc keeps the pixels
 * whose angle, counter-clockwise from three o'clock and scaled to the box, is within it.
 */
static void shape (Pen *p, int x, int y, int w, int h, int aw, int ah, int fill,
                   int arc, int start, int extent)
{
    long ow = fill ? w : (long) w + 1, oh = fill ? h : (long) h + 1;
    double cx = x + ow / 2.0, cy = y + oh / 2.0;
    for (long py = y > 0 ? y : 0; py < y + oh && py < p->s->h; py++)
        for (long px = x > 0 ? x : 0; px < x + ow && px < p->s->w; px++)
        {
            double qx = px + 0.5, qy = py + 0.5;
            if (!in_round (qx, qy, x, y, ow, oh, fill ? aw : aw + 1, fill ? ah : ah + 1))
                continue;
            if (!fill && in_round (qx, qy, x + 1, y + 1, w - 1, h - 1, aw - 1, ah - 1))
                continue;
            if (arc && !in_angle (atan2 ((cy - qy) / oh, (qx - cx) / ow) * 180 / M_PI,
                                  start, extent))
                continue;
            mark (p, px, py);
        }
}

static void draw_shape (jint dc, int x, int y, int w, int h, int aw, int ah, int fill,
                        int arc, int start, int extent)
{
    Pen p;
    if (begin (&p, dc))
        shape (&p, x, y, w, h, aw, ah, fill, arc, start, extent), end (&p);
}

/* Copies (sx, sy, sw, sh) of src to (x, y, dw, dh), by the nearest pixel, clipped. */
static void blit (Pen *p, Surface *src, int x, int y, int dw, int dh, int sx, int sy,
                  int sw, int sh)
{
    size_t n = (size_t) src->w * src->h;
    jint *copy = malloc (sizeof (jint) * n + 1);
    memcpy (copy, src->pix, sizeof (jint) * n);
    for (long j = 0; j < dh; j++)
        for (long i = 0; i < dw; i++)
        {
            long fx = sx + (long) floor ((i + 0.5) * sw / dw);
            long fy = sy + (long) floor ((j + 0.5) * sh / dh);
            if (fx >= 0 && fy >= 0 && fx < src->w && fy < src->h && visible (p, x + i, y + j))
                p->s->pix[(y + j) * p->s->w + x + i] = copy[fy * src->w + fx];
        }
    free (copy);
}

/* The points of a polyline or polygon, never read past either array. */
static int points (JNIEnv *env, jintArray xs, jintArray ys, int n, jint **px, jint **py)
{
    if (!xs || !ys)
        return 0;
    jsize lx = (*env)->GetArrayLength (env, xs), ly = (*env)->GetArrayLength (env, ys);
    n = n < lx ? n : lx;
    n = n < ly ? n : ly;
    if (n <= 0)
        return 0;
    *px = malloc (sizeof (jint) * n);
    *py = malloc (sizeof (jint) * n);
    (*env)->GetIntArrayRegion (env, xs, 0, n, *px);
    (*env)->GetIntArrayRegion (env, ys, 0, n, *py);
    return n;
}

static void poly (JNIEnv *env, const char *name, jint dc, jintArray xs, jintArray ys,
                  jint count, int closed, int fill)
{
    jint *px, *py;
    int n = points (env, xs, ys, count, &px, &py);
    char *list = malloc (24 * n + 1);
    list[0] = 0;
    for (int i = 0; i < n; i++)
        sprintf (list + strlen (list), "%s%d %d", i ? ", " : "", px[i], py[i]);
    trace ("WCEGraphics.%s(%d, [%s], %d)", name, dc, list, count);
    free (list);
    Pen p;
    if (n > 0 && begin (&p, dc))
    {
        for (int i = 0; !fill && i + 1 < n + closed && n > 1; i++)
            line (&p, px[i], py[i], px[(i + 1) % n], py[(i + 1) % n]);
        if (!fill && n == 1)
            mark (&p, px[0], py[0]);
        for (long y = 0; fill && y < p.s->h; y++)
            for (long x = 0; x < p.s->w; x++)
            {
                int in = 0;
                for (int i = 0, k = n - 1; i < n; k = i++)
                    if ((py[i] > y + 0.5) != (py[k] > y + 0.5)
                        && x + 0.5 < px[k] + (double) (px[i] - px[k]) * (y + 0.5 - py[k])
                                             / (py[i] - py[k]))
                        in = !in;
                if (in)
                    mark (&p, x, y);
            }
        end (&p);
    }
    if (n > 0)
        free (px), free (py);
}

/* ---- WCEGraphics */

J(jint, WCEGraphics, createNativeDeviceContext) (JNIEnv *env, jobject self, jint window)
{
    int dc = LOOKUP (windows, window) ? ALLOC (contexts) : 0;
    if (dc)
        contexts[dc - 1].window = window;
    trace ("WCEGraphics.createNativeDeviceContext(%d) = %d", window, dc);
    return dc;
}

J(void, WCEGraphics, setNativeParameters) (JNIEnv *env, jobject self, jint dc, jboolean clipped,
    jint cx, jint cy, jint cw, jint ch, jint rgb, jboolean xor, jint xorRgb, jint font)
{
    trace ("WCEGraphics.setNativeParameters(%d, %d, %d, %d, %d, %d, 0x%08x, %d, 0x%08x, %d)",
           dc, clipped, cx, cy, cw, ch, rgb, xor, xorRgb, font);
    Context *c = LOOKUP (contexts, dc);
    if (!c)
        return;
    c->clipped = clipped;
    c->cx = cx, c->cy = cy, c->cw = cw, c->ch = ch;
    c->rgb = rgb, c->xor = xor, c->xorRgb = xorRgb, c->font = font;
}

J(void, WCEGraphics, copyNativeArea) (JNIEnv *env, jobject self, jint dc, jint x, jint y,
    jint w, jint h, jint dx, jint dy)
{
    trace ("WCEGraphics.copyNativeArea(%d, %d, %d, %d, %d, %d, %d)", dc, x, y, w, h, dx, dy);
    Pen p;
    if (begin (&p, dc))
        blit (&p, p.s, x + dx, y + dy, w, h, x, y, w, h), free (p.mask);
}

J(void, WCEGraphics, drawNativeLine) (JNIEnv *env, jobject self, jint dc, jint x1, jint y1,
    jint x2, jint y2)
{
    trace ("WCEGraphics.drawNativeLine(%d, %d, %d, %d, %d)", dc, x1, y1, x2, y2);
    Pen p;
    if (begin (&p, dc))
        line (&p, x1, y1, x2, y2), end (&p);
}

J(void, WCEGraphics, drawNativeRect) (JNIEnv *env, jobject self, jint dc, jint x, jint y,
    jint w, jint h)
{
    trace ("WCEGraphics.drawNativeRect(%d, %d, %d, %d, %d)", dc, x, y, w, h);
    draw_shape (dc, x, y, w, h, 0, 0, 0, 0, 0, 0);
}

J(void, WCEGraphics, fillNativeRect) (JNIEnv *env, jobject self, jint dc, jint x, jint y,
    jint w, jint h)
{
    trace ("WCEGraphics.fillNativeRect(%d, %d, %d, %d, %d)", dc, x, y, w, h);
    draw_shape (dc, x, y, w, h, 0, 0, 1, 0, 0, 0);
}

/* Clears in the given colour, in paint mode whatever the context's mode. */
J(void, WCEGraphics, clearNativeRect) (JNIEnv *env, jobject self, jint dc, jint x, jint y,
    jint w, jint h, jint rgb)
{
    trace ("WCEGraphics.clearNativeRect(%d, %d, %d, %d, %d, 0x%08x)", dc, x, y, w, h, rgb);
    Pen p;
    if (!begin (&p, dc))
        return;
    p.rgb = rgb;
    p.xor = 0;
    shape (&p, x, y, w, h, 0, 0, 1, 0, 0, 0);
    end (&p);
}

J(void, WCEGraphics, nativeRoundRect) (JNIEnv *env, jobject self, jint dc, jint x, jint y,
    jint w, jint h, jint aw, jint ah, jboolean fill)
{
    trace ("WCEGraphics.nativeRoundRect(%d, %d, %d, %d, %d, %d, %d, %d)",
           dc, x, y, w, h, aw, ah, fill);
    draw_shape (dc, x, y, w, h, aw, ah, fill, 0, 0, 0);
}

J(void, WCEGraphics, nativeOval) (JNIEnv *env, jobject self, jint dc, jint x, jint y,
    jint w, jint h, jboolean fill)
{
    trace ("WCEGraphics.nativeOval(%d, %d, %d, %d, %d, %d)", dc, x, y, w, h, fill);
    draw_shape (dc, x, y, w, h, w, h, fill, 0, 0, 0);
}

J(void, WCEGraphics, nativeArc) (JNIEnv *env, jobject self, jint dc, jint x, jint y,
    jint w, jint h, jint start, jint extent, jboolean fill)
{
    trace ("WCEGraphics.nativeArc(%d, %d, %d, %d, %d, %d, %d, %d)",
           dc, x, y, w, h, start, extent, fill);
    draw_shape (dc, x, y, w, h, w, h, fill, 1, start, extent);
}

J(void, WCEGraphics, drawNativePolyline) (JNIEnv *env, jobject self, jint dc, jintArray xs,
    jintArray ys, jint n)
{
    poly (env, "drawNativePolyline", dc, xs, ys, n, 0, 0);
}

J(void, WCEGraphics, drawNativePolygon) (JNIEnv *env, jobject self, jint dc, jintArray xs,
    jintArray ys, jint n)
{
    poly (env, "drawNativePolygon", dc, xs, ys, n, 1, 0);
}

J(void, WCEGraphics, fillNativePolygon) (JNIEnv *env, jobject self, jint dc, jintArray xs,
    jintArray ys, jint n)
{
    poly (env, "fillNativePolygon", dc, xs, ys, n, 1, 1);
}

J(void, WCEGraphics, drawNativeString) (JNIEnv *env, jobject self, jint dc, jstring text,
    jint x, jint y, jboolean xor)
{
    char *chars = string (env, text);
    trace ("WCEGraphics.drawNativeString(%d, \"%s\", %d, %d, %d)", dc, chars, x, y, xor);
    free (chars);
}

J(void, WCEGraphics, nativeBitBlt) (JNIEnv *env, jclass cls, jint dc, jint x, jint y,
    jint w, jint h, jint source)
{
    trace ("WCEGraphics.nativeBitBlt(%d, %d, %d, %d, %d, %d)", dc, x, y, w, h, source);
    Surface *src = surface_of (LOOKUP (contexts, source));
    Pen p;
    if (src && begin (&p, dc))
        blit (&p, src, x, y, w, h, 0, 0, w, h), free (p.mask);
}

J(void, WCEGraphics, nativeStretchBlt) (JNIEnv *env, jclass cls, jint dc, jint x, jint y,
    jint dw, jint dh, jint source, jint sx, jint sy, jint sw, jint sh)
{
    trace ("WCEGraphics.nativeStretchBlt(%d, %d, %d, %d, %d, %d, %d, %d, %d, %d)",
           dc, x, y, dw, dh, source, sx, sy, sw, sh);
    Surface *src = surface_of (LOOKUP (contexts, source));
    Pen p;
    if (src && begin (&p, dc))
        blit (&p, src, x, y, dw, dh, sx, sy, sw, sh), free (p.mask);
}

J(void, WCEGraphics, disposeNative) (JNIEnv *env, jobject self, jint window, jint dc)
{
    trace ("WCEGraphics.disposeNative(%d, %d)", window, dc);
    Context *c = LOOKUP (contexts, dc);
    if (c)
        c->live = 0;
}

/* ---- Windows */

static jint create_window (int parent, int x, int y, int w, int h)
{
    int handle = ALLOC (windows);
    if (handle)
    {
        Window *win = &windows[handle - 1];
        win->parent = parent;
        win->x = x, win->y = y;
        win->text = strdup ("");
        resize (&win->s, w, h);
    }
    return handle;
}

J(jint, WCELabelPeer, createNative) (JNIEnv *env, jobject self, jint parent, jint x, jint y,
    jint w, jint h)
{
    jint handle = create_window (LOOKUP (windows, parent) ? parent : 0, x, y, w, h);
    trace ("WCELabelPeer.createNative(%d, %d, %d, %d, %d) = %d", parent, x, y, w, h, handle);
    return handle;
}

J(jint, WCEWindowPeer, createNative) (JNIEnv *env, jobject self, jint parent, jint x, jint y,
    jint w, jint h)
{
    jint handle = create_window (0, x, y, w, h);
    trace ("WCEWindowPeer.createNative(%d, %d, %d, %d, %d) = %d", parent, x, y, w, h, handle);
    return handle;
}

J(void, WCELabelPeer, setNativeAlignment) (JNIEnv *env, jobject self, jint window, jint align)
{
    trace ("WCELabelPeer.setNativeAlignment(%d, %d)", window, align);
    Window *win = LOOKUP (windows, window);
    if (win)
        win->align = align;
}

/* The text's width in the window's font plus 8, by its ascent and descent plus 4. */
J(jobject, WCELabelPeer, getNativePreferredSize) (JNIEnv *env, jobject self, jint window,
    jstring text)
{
    char *chars = string (env, text);
    trace ("WCELabelPeer.getNativePreferredSize(%d, \"%s\")", window, chars);
    free (chars);
    Window *win = LOOKUP (windows, window);
    if (!win)
        return NULL;
    int size = font_size (win->font);
    int length = text ? (*env)->GetStringLength (env, text) : 0;
    return dimension (env, length * advance (size) + 8, size + descent (size) + 4);
}

J(void, WCEComponentPeer, setNativeText) (JNIEnv *env, jobject self, jint window, jstring text)
{
    char *chars = string (env, text);
    trace ("WCEComponentPeer.setNativeText(%d, \"%s\")", window, chars);
    Window *win = LOOKUP (windows, window);
    if (win)
    {
        free (win->text);
        win->text = chars;
    }
    else
        free (chars);
}

J(void, WCEComponentPeer, setNativeVisible) (JNIEnv *env, jobject self, jint window,
    jboolean visible)
{
    trace ("WCEComponentPeer.setNativeVisible(%d, %d)", window, visible);
    Window *win = LOOKUP (windows, window);
    if (win)
        win->visible = visible;
}

static void move (Window *win, int x, int y, int w, int h)
{
    win->x = x, win->y = y;
    if (w != win->s.w || h != win->s.h)
        resize (&win->s, w, h);
}

J(void, WCEComponentPeer, setNativeBounds) (JNIEnv *env, jobject self, jint window, jint x,
    jint y, jint w, jint h)
{
    trace ("WCEComponentPeer.setNativeBounds(%d, %d, %d, %d, %d)", window, x, y, w, h);
    Window *win = LOOKUP (windows, window);
    if (win)
        move (win, x, y, w, h);
}

J(void, WCEComponentPeer, setNativeFont) (JNIEnv *env, jobject self, jint window, jint font)
{
    trace ("WCEComponentPeer.setNativeFont(%d, %d)", window, font);
    Window *win = LOOKUP (windows, window);
    if (win)
        win->font = font;
}

J(void, WCEComponentPeer, destroyNative) (JNIEnv *env, jobject self, jint window)
{
    trace ("WCEComponentPeer.destroyNative(%d)", window);
    Window *win = LOOKUP (windows, window);
    if (!win)
        return;
    free (win->text);
    free (win->s.pix);
    memset (win, 0, sizeof *win);
}

/* Entering keeps the window's bounds and gives it the screen's; leaving restores them. */
J(void, WCEGraphicsDevice, setNativeFullScreen) (JNIEnv *env, jobject self, jint window,
    jboolean full)
{
    trace ("WCEGraphicsDevice.setNativeFullScreen(%d, %d)", window, full);
    Window *win = LOOKUP (windows, window);
    if (!win || win->full == full)
        return;
    if (full)
    {
        win->ox = win->x, win->oy = win->y, win->ow = win->s.w, win->oh = win->s.h;
        move (win, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }
    else
        move (win, win->ox, win->oy, win->ow, win->oh);
    win->full = full;
}

J(jobject, WCEGraphicsConfiguration, getNativeScreenSize) (JNIEnv *env, jobject self)
{
    trace ("WCEGraphicsConfiguration.getNativeScreenSize()");
    return dimension (env, SCREEN_WIDTH, SCREEN_HEIGHT);
}

/* ---- Fonts */

J(jint, WCEFontPeer, createNativeFont) (JNIEnv *env, jobject self, jstring name, jint style,
    jint size)
{
    char *chars = string (env, name);
    int font = ALLOC (fonts);
    if (font)
        fonts[font - 1].size = size;
    trace ("WCEFontPeer.createNativeFont(\"%s\", %d, %d) = %d", chars, style, size, font);
    free (chars);
    return font;
}

J(void, WCEFontMetrics, getNativeMetrics) (JNIEnv *env, jobject self, jint dc, jint font,
    jintArray metrics, jintArray widths)
{
    trace ("WCEFontMetrics.getNativeMetrics(%d, %d)", dc, font);
    if (!LOOKUP (contexts, dc) || !metrics || !widths)
        return;
    int size = font_size (font);
    jint values[3] = { size, descent (size), advance (size) };
    jsize n = (*env)->GetArrayLength (env, metrics);
    (*env)->SetIntArrayRegion (env, metrics, 0, n < 3 ? n : 3, values);
    n = (*env)->GetArrayLength (env, widths);
    for (jsize i = 0; i < n; i++)
        (*env)->SetIntArrayRegion (env, widths, i, 1, &values[2]);
}

/* ---- Images */

J(jint, WCEOffscreenImage, createNativeMemoryContext) (JNIEnv *env, jobject self, jint window,
    jint w, jint h, jintArray bitmapHandle)
{
    int bitmap = ALLOC (bitmaps), dc = bitmap ? ALLOC (contexts) : 0;
    if (dc)
    {
        resize (&bitmaps[bitmap - 1].s, w, h);
        contexts[dc - 1].bitmap = bitmap;
        if (bitmapHandle && (*env)->GetArrayLength (env, bitmapHandle) > 0)
            (*env)->SetIntArrayRegion (env, bitmapHandle, 0, 1, &bitmap);
    }
    else if (bitmap)
        bitmaps[bitmap - 1].live = 0;
    trace ("WCEOffscreenImage.createNativeMemoryContext(%d, %d, %d) = %d, bitmap %d",
           window, w, h, dc, bitmap);
    return dc;
}

J(jboolean, WCEImage, deleteDeviceContext) (JNIEnv *env, jobject self, jint dc,
    jintArray bitmapHandle)
{
    jint bitmap = 0;
    if (bitmapHandle && (*env)->GetArrayLength (env, bitmapHandle) > 0)
        (*env)->GetIntArrayRegion (env, bitmapHandle, 0, 1, &bitmap);
    trace ("WCEImage.deleteDeviceContext(%d, %d)", dc, bitmap);
    Context *c = LOOKUP (contexts, dc);
    Bitmap *b = LOOKUP (bitmaps, bitmap);
    if (b)
    {
        free (b->s.pix);
        memset (b, 0, sizeof *b);
    }
    if (c)
        c->live = 0;
    return c != NULL;
}

static jclass colorModelClass;
static jmethodID getRGBdefault, setDimensions, setColorModel, setHints, setPixels, imageComplete;

J(void, WCEImageProducer, initIDs) (JNIEnv *env, jclass cls)
{
    trace ("WCEImageProducer.initIDs()");
    jclass consumer = (*env)->FindClass (env, "java/awt/image/ImageConsumer");
    colorModelClass = (*env)->NewGlobalRef (env, (*env)->FindClass (env, "java/awt/image/ColorModel"));
    getRGBdefault = (*env)->GetStaticMethodID (env, colorModelClass, "getRGBdefault",
                                               "()Ljava/awt/image/ColorModel;");
    setDimensions = (*env)->GetMethodID (env, consumer, "setDimensions", "(II)V");
    setColorModel = (*env)->GetMethodID (env, consumer, "setColorModel",
                                         "(Ljava/awt/image/ColorModel;)V");
    setHints = (*env)->GetMethodID (env, consumer, "setHints", "(I)V");
    setPixels = (*env)->GetMethodID (env, consumer, "setPixels",
                                     "(IIIILjava/awt/image/ColorModel;[III)V");
    imageComplete = (*env)->GetMethodID (env, consumer, "imageComplete", "(I)V");
}

/* Gives each consumer the context's pixels in the default ARGB model, in one pass. */
J(void, WCEImageProducer, startNativeProduction) (JNIEnv *env, jobject self, jint dc,
    jobjectArray consumers)
{
    int count = consumers ? (*env)->GetArrayLength (env, consumers) : 0;
    trace ("WCEImageProducer.startNativeProduction(%d, %d consumers)", dc, count);
    Surface *s = surface_of (LOOKUP (contexts, dc));
    if (!s)
        return;
    jobject model = (*env)->CallStaticObjectMethod (env, colorModelClass, getRGBdefault);
    jintArray pixels = (*env)->NewIntArray (env, s->w * s->h);
    if (!pixels)
        return;
    (*env)->SetIntArrayRegion (env, pixels, 0, s->w * s->h, s->pix);
    for (int i = 0; i < count && !(*env)->ExceptionCheck (env); i++)
    {
        jobject consumer = (*env)->GetObjectArrayElement (env, consumers, i);
        if (!consumer)
            continue;
        (*env)->CallVoidMethod (env, consumer, setDimensions, s->w, s->h);
        (*env)->CallVoidMethod (env, consumer, setColorModel, model);
        (*env)->CallVoidMethod (env, consumer, setHints, 2 | 4 | 8 | 16);
        (*env)->CallVoidMethod (env, consumer, setPixels, 0, 0, s->w, s->h, model, pixels, 0, s->w);
        (*env)->CallVoidMethod (env, consumer, imageComplete, 3);
        (*env)->DeleteLocalRef (env, consumer);
    }
}
