/*
 * Shows one or two page bitmaps from a PageAdapter, centred in the view, with pinch zoom, drag
 * panning, a double-tap zoom toggle, horizontal flings to turn pages and taps on link areas. Every
 * page change goes through loadPages. It sets the loading flag and picks a one- or two-page layout
 * from the view's shape and the page index. It then fetches bitmaps and metadata on a background
 * thread, after which the Handler notifies the Listener, recomputes zoom limits and redraws. While
 * the flag is set, touch input and navigation calls are ignored. The shared x, y offset and scale
 * place the spread's centre relative to the view centre, and onDraw and tap hit-testing both
 * depend on that transform.
 */
package library.bookreader.jpegreader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import library.bookreader.R;
import library.bookreader.utils.BRLog;

public class JpegReaderView extends View {
    private static final String TAG = JpegReaderView.class.getCanonicalName();
    public static int nSearchPageToOpen = -1;
    private final int backgroundColour;
    /**
     * _isPageLoading is set by loadPages and cleared only by the Handler's message or by a state
     * restore; it gates touch and navigation.
     */
    private Thread _loadPageThread = null;
    private boolean _isPageLoading = false;
    private Paint debugPaint = new Paint();
    private Paint bitmapPaint = new Paint();
    private Paint linkPaint = new Paint();
    private boolean debug = false;
    /**
     * Zoom factor, and the pan offset of the content centre from the view centre in screen pixels;
     * fit resets both offsets to 0.
     */
    private float scale = 1;
    private float x = 0;
    private float y = 0;

    /**
     * leftPage is the zero-based index shown alone or on the left; loadPages sets _rightPage to
     * leftPage + 1 whether or not two pages are shown.
     */
    private int leftPage = 0, _rightPage = 0;
    private boolean twoPage = false;
    private boolean singlePageInLandscape = false;

    private Bitmap leftPageBitmap, rightPageBitmap;
    private PageMetaData leftPageMeta, rightPageMeta;
    private PageAdapter adapter;

    private float fitScale;
    /**
     * minScale is the height-fit ratio and maxScale comes from the longer view side; updateScales
     * recomputes both once a left bitmap exists.
     */
    private float minScale, maxScale;

    private Listener listener;
    /**
     * Bound to the looper of the thread that constructs the view; the loader thread sends what 0
     * after every load attempt, success or failure.
     */
    private Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    if (listener != null) {
                        listener.onPageChanged(leftPage, _rightPage, adapter.getCount());
                        listener.onPageEndLoading();
                    }

                    // Make sure scales are up to date
                    updateScales(getWidth(), getHeight());

                    invalidate();
                    // Cleared last, so input stays blocked until the new pages are measured and a
                    // redraw is queued.
                    _isPageLoading = false;
                }
            }
        }
    };

    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureDetector;

    public JpegReaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = context.getResources();
        backgroundColour = res.getColor(R.color.appsetting_jpgreaderbg);
        leftPage = 0;
        init(context);
    }

    public JpegReaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JpegReaderView(Context context) {
        this(context, null);
    }

    // checkLinks returns true if a link was tapped
    private boolean checkLinks(Matrix transform, PageMetaData meta, float x, float y) {
        // The supplied matrix maps the tap from screen space into the page bitmap's pixel space,
        // where hitArea is compared.
        float[] xy = {x, y};
        transform.mapPoints(xy);
        int sx = (int) xy[0];
        int sy = (int) xy[1];
        BRLog.d(TAG, x + " " + y + " mapped to " + sx + " " + sy);
        if (meta == null || meta.getLinks() == null) return false;
        for (PageMetaData.Link l : meta.getLinks()) {
            BRLog.d(TAG, "this link " + l.hitArea.toShortString());
            if (l.hitArea.contains(sx, sy)) {
                String link = l.link.toString();
                BRLog.d(TAG, "link " + link + " tapped");
                if (listener != null) {
                    try {
                        // Link text that parses as an integer is a one-based page number and
                        // navigates inside the book; any other text goes to the listener. For
                        // example, "12" opens index 11. With no listener the tap is consumed but
                        // nothing happens.
                        int pageLink = Integer.parseInt(l.link.toString());
                        // valid page number
                        goToPage(pageLink - 1);    // zero based index
                    } catch (Exception e) {
                        listener.onLinkClicked(l.link);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private void init(Context c) {
        bitmapPaint.setFilterBitmap(true);
        debugPaint.setStrokeWidth(4);
        linkPaint.setColor(0xff0000);
        gestureDetector = new GestureDetectorCompat(c, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning applies only when zoomed past the height-fit scale; clamp then keeps the
                // page edges from moving inside the view.
                if (!_isPageLoading) {
                    if (scale > minScale) {
                        BRLog.d(TAG, "scroll");
                        x -= distanceX;
                        y -= distanceY;
                        clamp();
                        invalidate();
                    }
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!_isPageLoading) {
                    BRLog.d(TAG, "onSingleTapConfirmed");
                    if (twoPage) {
                        // Inverse of onDraw's transform: undo the centre-plus-offset translation,
                        // then the scale, giving coordinates relative to the seam between the
                        // pages.
                        Matrix matrix = new Matrix();
                        matrix.postTranslate(-(getWidth() / 2.0f + x), -(getHeight() / 2.0f + y));
                        matrix.postScale(1.0f / scale, 1.0f / scale);

                        Matrix leftMatrix = new Matrix(matrix);
                        // The left page ends at the seam, so adding its width and half its height
                        // gives its own pixel coordinates. For example, a 1000x1400 left page and
                        // a tap on the seam's vertical middle maps to (1000, 700).
                        leftMatrix.postTranslate(leftPageBitmap.getWidth(), leftPageBitmap.getHeight() / 2.0f);
                        float mx = e.getX(), my = e.getY();
                        boolean linkTapped = checkLinks(leftMatrix, leftPageMeta, mx, my);

                        // The right page is tested only if the left one did not take the tap; it
                        // starts at the seam, so only half its height is added.
                        if (!linkTapped & rightPageBitmap != null) {
                            Matrix rightMatrix = new Matrix(matrix);
                            rightMatrix.postTranslate(0, rightPageBitmap.getHeight() / 2.0f);
                            checkLinks(rightMatrix, rightPageMeta, mx, my);
                        }
                    } else {
                        Matrix matrix = new Matrix();
                        matrix.postTranslate(-(getWidth() / 2.0f + x), -(getHeight() / 2.0f + y));
                        matrix.postScale(1.0f / scale, 1.0f / scale);
                        Matrix leftMatrix = new Matrix(matrix);
                        // A single page is centred, so half its width and half its height are
                        // added.
                        leftMatrix.postTranslate(leftPageBitmap.getWidth() / 2.0f, leftPageBitmap.getHeight() / 2.0f);
                        float mx = e.getX(), my = e.getY();
                        checkLinks(leftMatrix, leftPageMeta, mx, my);
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!_isPageLoading) {
                    // Toggles the zoom: from a zoomed state it returns to fit, otherwise it jumps
                    // to three quarters of maxScale and keeps the current offset.
                    if (scale > minScale) {
                        fit();
                    } else {
                        scale = 0.75f * maxScale;
                        invalidate();
                    }
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!_isPageLoading) {
                    // Only a mostly horizontal fling within 0.1 of minScale turns pages; a
                    // positive velocityX (rightward) goes back and a negative one goes forward.
                    if (scale < minScale + 0.1f && Math.abs(velocityX) > Math.abs(velocityY)) {
                        if (velocityX > 0) {
                            flipPrev();
                        } else {
                            flipNext();
                        }
                    } else {
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!_isPageLoading) {
                    BRLog.d(TAG, "long press");
                    super.onLongPress(e);
                    if (listener != null) {
                        listener.onLongPress();
                    }
                }
            }
        });

        scaleDetector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch factor is applied cumulatively and then clamped to [minScale,
                // maxScale]. Reaching the minimum snaps to fit and recentres; any other value has
                // its offsets clamped to the new size.
                scale *= detector.getScaleFactor();
                scale = Math.max(scale, minScale);
                scale = Math.min(scale, maxScale);
                BRLog.d(TAG, "scale factor " + scale);
                if (scale == minScale) {
                    fit();
                } else {
                    clamp();
                }
                invalidate();
                return true;
            }
        });
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch is dropped while loading. The scale detector sees every event, and the gesture
        // detector only sees events when no pinch is in progress, so a pinch is not also read as a
        // scroll or fling.
        if (!_isPageLoading) {
            scaleDetector.onTouchEvent(event);
            if (!scaleDetector.isInProgress()) {
                gestureDetector.onTouchEvent(event);
            }
        }
        return true;
    }

    private void drawCross(Canvas canvas, float x, float y) {
        canvas.drawLine(x - 100, y, x + 100, y, debugPaint);
        canvas.drawLine(x, y - 100, x, y + 100, debugPaint);
    }

    /**
     * Expects the canvas origin at the seam. The left page is shifted so its right edge meets the
     * origin, the right page so its left edge does, and both are centred vertically. Link
     * rectangles are drawn in bitmap pixels.
     */
    private void drawPage(Canvas canvas, Bitmap bitmap, PageMetaData meta, boolean useRight) {
        canvas.save();
        if (useRight) {
            canvas.translate(0, -(bitmap.getHeight() / 2));
        } else {
            canvas.translate(-bitmap.getWidth(), -(bitmap.getHeight() / 2));
        }
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        if (debug) {
            drawCross(canvas, 0, 0);
            drawCross(canvas, bitmap.getWidth(), 0);
            drawCross(canvas, 0, bitmap.getHeight());
            drawCross(canvas, bitmap.getWidth(), bitmap.getHeight());
        }
        if (meta != null && meta.getLinks() != null) {
            for (PageMetaData.Link l : meta.getLinks()) {
                canvas.drawRect(l.drawArea, linkPaint);
            }
        }
        canvas.restore();
    }

    /**
     * Like drawPage, but centres the bitmap horizontally on the origin.
     */
    private void drawSinglePage(Canvas canvas, Bitmap bitmap, PageMetaData meta) {
        canvas.save();
        canvas.translate(-bitmap.getWidth() / 2, -(bitmap.getHeight() / 2));
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        if (debug) {
            drawCross(canvas, 0, 0);
            drawCross(canvas, bitmap.getWidth(), 0);
            drawCross(canvas, 0, bitmap.getHeight());
            drawCross(canvas, bitmap.getWidth(), bitmap.getHeight());
        }
        if (meta != null && meta.getLinks() != null) {
            for (PageMetaData.Link l : meta.getLinks()) {
                canvas.drawRect(l.drawArea, linkPaint);
            }
        }
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int colour = backgroundColour;
        // The colour resource is a packed ARGB int; each shift extracts one byte for drawARGB's
        // alpha, red, green and blue arguments.
        canvas.drawARGB((colour >> 24) & 0xff, (colour >> 16) & 0xff, (colour >> 8) & 0xff, colour & 0xff);
        canvas.save();
        // Moves the origin to the view centre plus the pan offset, then scales; the drawing
        // helpers and the inverse matrices in onSingleTapConfirmed assume this order.
        canvas.translate(getWidth() / 2.0f + x, getHeight() / 2.0f + y);
        canvas.scale(scale, scale);
        if (twoPage) {
            // In two-page mode nothing is drawn until both bitmaps exist.
            if (leftPageBitmap != null && rightPageBitmap != null) {
                drawPage(canvas, leftPageBitmap, leftPageMeta, false);
                drawPage(canvas, rightPageBitmap, rightPageMeta, true);
            }
        } else {
            if (leftPageBitmap != null) {
                drawSinglePage(canvas, leftPageBitmap, leftPageMeta);
            }
        }

        if (debug) {
            drawCross(canvas, 0, 0);
        }
        canvas.restore();
        if (debug) {
            drawCross(canvas, getWidth() / 2.0f, getHeight() / 2.0f);
        }
    }

    /**
     * Picks the largest scale that shows the whole left bitmap: height fit first, width fit if
     * that overflows. For example, a 1000x1000 view and an 800x1600 page give 1000/1600 = 0.625,
     * and the resulting 500-pixel width fits. Only the left bitmap is measured, even in two-page
     * mode.
     */
    private void fit() {
        x = 0;
        y = 0;
        scale = (float) getHeight() / leftPageBitmap.getHeight();
        if (leftPageBitmap.getWidth() * scale > getWidth()) {
            scale = (float) getWidth() / leftPageBitmap.getWidth();
        }
        invalidate();
    }

    /**
     * Limits the pan so a content edge cannot pass the view edge; the bound is half the amount by
     * which the scaled content exceeds the view. For example, a 1400-pixel-high page at scale 1 in
     * a 1000-pixel-high view allows y from -200 to 200.
     */
    private void clamp() {
        float maxHeight;
        if (twoPage) {
            maxHeight = Math.max(leftPageBitmap.getHeight(), rightPageBitmap.getHeight());
        } else {
            maxHeight = leftPageBitmap.getHeight();
        }

        float bottom = (scale * maxHeight - getHeight()) / 2;
        BRLog.d(TAG, "top: " + bottom + " y: " + y + " scale: " + scale);
        y = Math.min(y, bottom);
        y = Math.max(y, -bottom);

        int w;
        if (twoPage) {
            w = leftPageBitmap.getWidth() + rightPageBitmap.getWidth();
        } else {
            w = leftPageBitmap.getWidth();
        }

        BRLog.d(TAG, "zoomed in");
        float maxWidth = (scale * w - getWidth()) / 2;
        x = Math.min(x, maxWidth);
        x = Math.max(x, -maxWidth);
    }


    /**
     * Calls fit first, so every load or resize returns to the fitted, centred position. With
     * maxScale the page becomes 4/3 of the longer view side wide: a 1080x1920 view and a
     * 1000-pixel page give 1920/750 = 2.56. minScale is always the height-fit ratio, which is
     * larger than fit's scale when width is the limit.
     */
    private void updateScales(int w, int h) {
        if (leftPageBitmap != null) {
            fit();
            maxScale = Math.max(w, h) / (leftPageBitmap.getWidth() * 0.75f);
            minScale = (float) h / (float) leftPageBitmap.getHeight();
            BRLog.d(TAG, "minScale: " + minScale + " maxScale: " + maxScale);
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScales(w, h);
        loadPages();
    }

    /**
     * Ignored while loading. In two-page mode, spreads start on odd indexes, so an even index
     * other than the first or last steps back one. For example, 4 becomes 3, showing 3 and 4. An
     * unchanged index does not reload.
     */
    public void goToPage(int nSearchPage) {
        if (!_isPageLoading) {
            if (twoPage) {
                if (nSearchPage != 0 && nSearchPage != adapter.getCount() - 1) {
                    //nSearchPage is not the first page, check is nSearchPage an even number
                    if ((nSearchPage + 1) % 2 == 1) {
                        //nSearchPage is an even number, decrease the page number
                        nSearchPage--;
                    }
                }
            }
            if (leftPage != nSearchPage) {
                leftPage = nSearchPage;
                loadPages();
            }
        }
    }

    public void flipFirst() {
        if (!_isPageLoading) {
            leftPage = 0;
            loadPages();
        }
    }

    public void flipLast() {
        if (!_isPageLoading) {
            leftPage = adapter.getCount() - 1;
            loadPages();
        }
    }


    /**
     * The step size comes from the current left bitmap. In two-page mode it is two unless that
     * bitmap is wider than tall. In single-page mode it is one unless the bitmap is exactly
     * square. Past the end, leftPage is pinned to the last index and no load starts.
     */
    public void flipNext() {
        if (!_isPageLoading) {
            BRLog.d(TAG, "flip next");
            float imgWidth = (float) leftPageBitmap.getWidth();
            float imgHeight = (float) leftPageBitmap.getHeight();

            float imgAspect = imgHeight / imgWidth;

            BRLog.d("abc", Float.toString(imgAspect));
            if (twoPage) {
                if (isSinglePageInLandscape()) {
                    leftPage++;
                } else {
                    leftPage += 2;
                }
            } else {
                // portrait image
                if (imgAspect > 1) {
                    leftPage++;
                } else {
                    if (isSinglePageInLandscape())
                        leftPage++;
                    else
                        leftPage += 2;
                }
            }

            BRLog.d("Page number", Integer.toString(leftPage));

            if (leftPage < adapter.getCount()) {
                loadPages();
            } else {
                leftPage = adapter.getCount() - 1;
            }
        }
    }

    public void flipPrev() {
        if (!_isPageLoading) {
            BRLog.d(TAG, "flip prev");
            if (adapter != null) {
                if (twoPage) {
                    // Steps back two in two-page mode and one otherwise, never below 0; loadPages
                    // then realigns the spread.
                    leftPage -= 2;
                } else {
                    leftPage--;
                }
                leftPage = Math.max(leftPage, 0);
                loadPages();
            }
        }
    }

    private void loadPages() {
        // Skipped while another load runs, so a request made during a load is not queued.
        if (!_isPageLoading) {
            _isPageLoading = true;
            if (listener != null) {
                listener.onPageStartLoading();
            }
            if (adapter != null) {
                // page has changed so reset any x-axis displacement
                x = 0;

                // Two pages appear only in a wider-than-tall view, and never for the first or last
                // index.
                twoPage = getWidth() > getHeight() && leftPage != 0 && leftPage != adapter.getCount() - 1;

                // An even leftPage drops by one so spreads start on odd indexes; for example, 6
                // becomes 5, showing 5 and 6. The check uses the previously loaded left bitmap, so
                // after a landscape page the index is kept.
                if (twoPage && !isSinglePageInLandscape()) {
                    if (leftPage % 2 == 0) {
                        leftPage--;
                    }
                }
                _rightPage = leftPage + 1;

                // The worker assigns the bitmaps, metadata and twoPage from its own thread, and
                // the Handler message tells the UI thread to take up the results; an exception
                // still sends that message, so loading ends.
                _loadPageThread = new Thread() {
                    public void run() {
                        try {
                            leftPageBitmap = adapter.getPageBitmap(leftPage);
                            leftPageMeta = adapter.getPageMetaData(leftPage);

                            // a landscape page is shown on its own
                            if (twoPage && leftPageBitmap.getWidth() > leftPageBitmap.getHeight()) {
                                twoPage = false;
                            }

                            if (twoPage) {
                                rightPageBitmap = adapter.getPageBitmap(_rightPage);
                                rightPageMeta = adapter.getPageMetaData(_rightPage);
                            }
                            threadHandler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            threadHandler.sendEmptyMessage(0);
                        }
                    }
                };
                _loadPageThread.start();
            }
        }
    }


    public void setAdapter(PageAdapter adapter) {
        this.adapter = adapter;
        loadPages();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only the left page index is saved; layout and bitmaps are rebuilt by loadPages on
        // restore.
        State state = new State(superState);
        state.leftPage = leftPage;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        State s = (State) state;
        super.onRestoreInstanceState(s.getSuperState());
        leftPage = s.leftPage;
        // Clears the loading flag so the loadPages call below always starts a load.
        _isPageLoading = false;
        loadPages();
    }

    public int getCurrentPage() {
        return leftPage;
    }

    public boolean isTwoPage() {
        return twoPage;
    }

    /**
     * Reports whether the currently loaded left bitmap is wider than tall and stores the answer in
     * singlePageInLandscape; returns false before any bitmap is loaded.
     */
    public boolean isSinglePageInLandscape() {
        if (leftPageBitmap != null) {
            BRLog.d("isSinglePageInLandscape getWidth", Float.toString(leftPageBitmap.getWidth()));
            BRLog.d("isSinglePageInLandscape getHeight", Float.toString(leftPageBitmap.getHeight()));

            int w = leftPageBitmap.getWidth();
            int h = leftPageBitmap.getHeight();
            singlePageInLandscape = false;
            if (w > h) {
                // then we don't need to use 2 page half.
                BRLog.d("isSinglePageInLandscape", "true");
                singlePageInLandscape = true;
            }
            return singlePageInLandscape;
        }

        return false;
    }

    /**
     * The start callback fires from loadPages, the changed and end callbacks from the Handler
     * after each load, and the long-press and non-numeric link callbacks from gestures.
     */
    public interface Listener {

        void onPageStartLoading();

        void onPageChanged(int currentPage, int rightPage, int pageCount);

        void onPageEndLoading();

        void onLongPress();

        void onLinkClicked(Uri uri);

    }

    /**
     * Supplies pages by zero-based index; getPageBitmap and getPageMetaData run on the loader
     * thread, getCount on the UI thread.
     */
    public interface PageAdapter {

        public int getCount();

        public Bitmap getPageBitmap(int index);

        public PageMetaData getPageMetaData(int index);
    }

    /**
     * Saved state carrying only leftPage; createFromParcel reads fields in the same order
     * writeToParcel writes them.
     */
    public static class State extends BaseSavedState {

        protected int leftPage = 0;

        public State(Parcelable superState) {
            super(superState);
        }

        private State(Parcel in) {
            super(in);
            leftPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(leftPage);
        }

        public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
            public State createFromParcel(Parcel in) {
                return new State(in);
            }

            public State[] newArray(int size) {
                return new State[size];
            }
        };
    }

}
