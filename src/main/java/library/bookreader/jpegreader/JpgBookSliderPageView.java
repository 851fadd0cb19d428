/*
 * Draws one or two book page bitmaps centred in a zoomable, pannable view and turns taps on link
 * areas into page jumps or link callbacks. A page request sets leftPage and calls loadPages, which
 * fetches bitmaps and metadata from the PageAdapter on a background thread. A Handler message then
 * refits the scale and redraws. While that load is pending, _isPageLoading blocks touch handling
 * and further page requests. Whether a spread or a single page is shown depends on screen
 * orientation 0 and on leftPage being neither the first nor the last page. Drawing and tap mapping
 * share the same centre, pan and scale transform.
 */
package library.bookreader.jpegreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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

import com.lanteria.eduapp.LanteriaApp;

import library.bookreader.R;
import library.bookreader.utils.BRLog;
import library.bookreader.utils.GeneralUtils;

public class JpgBookSliderPageView extends View {

    private static final String TAG = JpgBookSliderPageView.class.getCanonicalName();

    private Bitmap leftPageBitmap, rightPageBitmap;
    private PageMetaData leftPageMeta, rightPageMeta;

    private JpegReaderView.PageAdapter adapter;
    private JpegReaderView.Listener listener;

    /**
     * x and y are pan offsets from the view centre in screen pixels, and scale is the zoom factor
     * applied to bitmap pixels.
     */
    private float scale, x, y, minScale, maxScale, fitScale;
    /**
     * _rightPage is always leftPage + 1 once loadPages has run.
     */
    private int leftPage, _rightPage;

    private boolean _isTwoPages = false;

    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private Paint debugPaint = new Paint();
    private Paint bitmapPaint = new Paint();
    private Paint linkPaint = new Paint();

    private boolean debug = false;
    private final int backgroundColour;
    private boolean singlePageInLandscape;

    public static int nSearchPageToOpen = -1;

    private Thread _loadPageThread = null;

    /**
     * True from the start of a load until the handler message arrives; touch input and page
     * requests are ignored meanwhile.
     */
    private boolean _isPageLoading = false;

    public JpgBookSliderPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        scale = 1.0f;
        x = y = 0.0f;
        leftPage = 0;
        singlePageInLandscape = false;

        backgroundColour = context.getResources().getColor(R.color.appsetting_jpgreaderbg);

        init(context);
    }

    public JpgBookSliderPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JpgBookSliderPageView(Context context) {
        this(context, null);
    }

    /**
     * Maps a tap into bitmap coordinates and acts on the first link whose hit area contains it.
     * Link text that parses as an integer is a one-based page number, so "12" opens index 11; any
     * other text goes to listener.onLinkClicked. The method returns true on a hit even without a
     * listener.
     */
    private boolean checkLinks(Matrix matrix, PageMetaData pageMeta, float tx, float ty) {
        float[] points = new float[]{
                tx, ty
        };

        // map touch coordinates to bitmap coordinates
        matrix.mapPoints(points);

        int mappedX = (int) points[0];
        int mappedY = (int) points[1];

        BRLog.d(TAG, tx + " " + ty + " mapped to " + mappedX + " " + mappedY);

        if (pageMeta == null || pageMeta.getLinks() == null) return false;
        for (PageMetaData.Link l : pageMeta.getLinks()) {
            BRLog.d(TAG, "this link " + l.hitArea.toShortString());

            if (l.hitArea.contains(mappedX, mappedY)) {
                BRLog.d(TAG, "link " + l.link.toString() + " tapped");
                if (listener != null) {
                    try {
                        int page = Integer.parseInt(l.link.toString());
                        goToPage(page - 1);
                    } catch (Exception e) {
                        listener.onLinkClicked(l.link);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Finishes a load on the thread that created the view: it recomputes the zoom limits from the
     * new bitmaps, redraws, and only then lets input and page requests through again.
     */
    private Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                updateScales(getWidth(), getHeight());
                invalidate();
                _isPageLoading = false;
            }
        }
    };

    private void init(Context context) {
        bitmapPaint.setFilterBitmap(true);
        debugPaint.setStrokeWidth(4);
        linkPaint.setColor(0x00FF0000);

        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {


            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // Panning works only while zoomed past minScale; at the fitted scale the view
                // ignores scroll distance.
                if (!_isPageLoading && scale > minScale) {
                    BRLog.d(TAG, "scroll");
                    x -= distanceX;
                    y -= distanceY;
                    clamp();
                    invalidate();
                }

                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!_isPageLoading) {

                    BRLog.d(TAG, "onSingleTapConfirmed");

                    // The matrices below invert the transform in onDraw, so a screen touch lands
                    // in the tapped page's own pixel coordinates.
                    if (isTwoPage()) {
                        Matrix matrix = new Matrix();

                        // translate touch coordinates to origin of bitmap coordinates
                        matrix.postTranslate(
                                -(getWidth() / 2.0f + x),
                                -(getHeight() / 2.0f + y));

                        // scale screen pixels into zoomed bitmap pixels
                        matrix.postScale(1.0f / scale, 1.0f / scale);

                        Matrix leftMatrix = new Matrix(matrix);

                        // The left page is drawn ending at the origin and vertically centred, so
                        // its offset is its full width and half its height.
                        leftMatrix.postTranslate(leftPageBitmap.getWidth(), leftPageBitmap.getHeight() / 2.0f);

                        float tx = e.getX();
                        float ty = e.getY();

                        boolean handled = checkLinks(leftMatrix, leftPageMeta, tx, ty);
                        // The right page starts at the origin, so only half its height is added
                        // back; it is checked only when the tap missed the left page's links.
                        if (!handled & rightPageBitmap != null) {
                            Matrix rightMatrix = new Matrix(matrix);
                            rightMatrix.postTranslate(0, rightPageBitmap.getHeight() / 2.0f);
                            checkLinks(rightMatrix, rightPageMeta, tx, ty);
                        }

                    } else {
                        Matrix matrix = new Matrix();

                        // translate touch coordinates to origin of bitmap coordinates
                        matrix.postTranslate(
                                -(getWidth() / 2.0f + x),
                                -(getHeight() / 2.0f + y));

                        // scale screen pixels into zoomed bitmap pixels
                        matrix.postScale(1.0f / scale, 1.0f / scale);

                        Matrix leftMatrix = new Matrix(matrix);

                        // A single page is centred on the origin, so half its width and half its
                        // height are added back.
                        leftMatrix.postTranslate(leftPageBitmap.getWidth() / 2.0f, leftPageBitmap.getHeight() / 2.0f);

                        float tx = e.getX();
                        float ty = e.getY();

                        checkLinks(leftMatrix, leftPageMeta, tx, ty);
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!_isPageLoading) {
                    // Double tap toggles the zoom: any zoom above minScale returns to the fitted
                    // view, otherwise the scale jumps to 75% of maxScale.
                    if (scale > minScale) {
                        fit();
                    } else {
                        // zoom to three quarters of the maximum scale
                        scale = maxScale * 0.75f;
                        invalidate();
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

        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        scale *= detector.getScaleFactor();
                        // Keeps the pinch result inside [minScale, maxScale]; reaching minScale
                        // refits and recentres instead of clamping the pan.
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
    public boolean onTouchEvent(MotionEvent evt) {
        if (!_isPageLoading) {
            // The scale detector sees every event first; taps and scrolls are passed on only while
            // no pinch is in progress. All events are consumed.
            scaleDetector.onTouchEvent(evt);
            if (!scaleDetector.isInProgress()) {
                gestureDetector.onTouchEvent(evt);
            }
        }
        return true;
    }

    private void drawCross(Canvas canvas, float x, float y) {
        canvas.drawLine(x - 100, y, x + 100, y, debugPaint);
        canvas.drawLine(x, y - 100, x, y + 100, debugPaint);
    }

    private void drawBlackStrokeRect(Canvas canvas, float width, float height) {
        debugPaint.setStrokeWidth(4);
        debugPaint.setColor(Color.BLACK);
        debugPaint.setStyle(Paint.Style.STROKE);


        canvas.drawRect(0, 0, width, height, debugPaint);

    }

    /**
     * Draws relative to the centred origin: the left page spans x from -width to 0, the right page
     * from 0 to width, and both are centred vertically.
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
                if (l != null)
                    canvas.drawRect(l.drawArea, linkPaint);
            }
        }
        canvas.restore();
    }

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

        drawBlackStrokeRect(canvas, bitmap.getWidth(), bitmap.getHeight());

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
        // Splits the packed ARGB colour into its four 8-bit channels.
        canvas.drawARGB(
                (backgroundColour >> 24) & 0xff,
                (backgroundColour >> 16) & 0xff,
                (backgroundColour >> 8) & 0xff,
                backgroundColour & 0xff);

        canvas.save();
        // Moves the origin to the view centre plus the pan offset, then zooms; the page draw
        // methods position bitmaps around this origin.
        canvas.translate(getWidth() / 2.0f + x, getHeight() / 2.0f + y);
        canvas.scale(scale, scale);

        if (isTwoPage()) {
            if (leftPageBitmap != null && rightPageBitmap != null) {
                drawPage(canvas, leftPageBitmap, leftPageMeta, false);
                drawPage(canvas, rightPageBitmap, rightPageMeta, true);
            }
        } else {
            if (leftPageBitmap != null)
                drawSinglePage(canvas, leftPageBitmap, leftPageMeta);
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
     * Resets the pan and sizes the left bitmap to the view's height, falling back to width when
     * that overflows. For example, in a 1000x800 view a 600x1000 page gives 0.8 for height, and
     * 480 pixels of width fit, so 0.8 stays.
     */
    private void fit() {
        x = y = 0.0f;

        scale = getHeight() / (float) leftPageBitmap.getHeight();

        if (leftPageBitmap.getWidth() * scale > getWidth()) {
            scale = getWidth() / (float) leftPageBitmap.getWidth();
        }

        invalidate();
    }

    /**
     * Limits the pan so the zoomed content edge cannot pass the view edge. For example, scale 2
     * with a 1000-pixel page in an 800-pixel view gives top = (2000 - 800) / 2 = 600, so y stays
     * within ±600.
     */
    private void clamp() {
        float height;
        if (isTwoPage()) {
            height = Math.max(leftPageBitmap.getHeight(), rightPageBitmap.getHeight());
        } else {
            height = leftPageBitmap.getHeight();
        }

        float top = ((scale * height) - getHeight()) / 2.0f;
        BRLog.d(TAG, "top: " + top + " y: " + y + " scale: " + scale);
        y = Math.min(y, top);
        y = Math.max(y, -top);

        float width;
        if (isTwoPage()) {
            width = leftPageBitmap.getWidth() + rightPageBitmap.getWidth();
        } else {
            width = leftPageBitmap.getWidth();
        }

        BRLog.d(TAG, "zoomed in");
        float left = ((scale * width) - getWidth()) / 2.0f;
        x = Math.min(x, left);
        x = Math.max(x, -left);
    }

    /**
     * Derives the zoom limits from the view size and the left bitmap. For example, a 1200x1900
     * view (neither side above 2000, not mobile) and an 800-pixel-wide page give maxScale = 1900 /
     * (800 * 0.95) = 2.5. minScale is view height over page height.
     */
    private void updateScales(int width, int height) {
        if (leftPageBitmap != null) {
            fit();

            float tapCoefficient = 0.95f;
            if (width > 2000 || height > 2000) {
                if (width > height)
                    tapCoefficient = 1.1f;
                else tapCoefficient = 0.95f;
            }
            // On a mobile device this overrides the size-based coefficient, which makes maxScale
            // larger.
            if (LanteriaApp.isMobileDevice())
                tapCoefficient = 0.45f;

            maxScale = Math.max(width, height) / (leftPageBitmap.getWidth() * tapCoefficient);
            minScale = height / (float) leftPageBitmap.getHeight();

            BRLog.d(TAG, "minScale: " + minScale + " maxScale: " + maxScale);
            BRLog.d(TAG, "width: " + width + " height: " + height);
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScales(w, h);
        // loadPages does nothing while the view has zero size, so a page requested before layout
        // is fetched here, once the size is known.
        loadPages();
    }

    public void goToPage(int page) {
        ShowPage(page, false);
    }

    /**
     * In the two-page orientation, or when forced, a slide index becomes a left page number: slide
     * 3 becomes page 5, while 0, 1 and an index one past the page count are kept as given.
     */
    public void slidePage(int page, boolean bForceConvertPageNo) {
        if (!_isPageLoading) {
            if (GeneralUtils.GetScreenOrientation(getContext()) == 0 || bForceConvertPageNo) {
                if (page == 0 || page == 1 || (page - 1) == adapter.getCount()) {
                    leftPage = page;
                } else {
                    leftPage = (page * 2 - 1);
                }
            } else {
                leftPage = page;
            }
            loadPages();
        }
    }

    /**
     * Takes page as a page index directly, with no slide conversion; the call is dropped while a
     * load is pending.
     */
    public void ShowPage(int page, boolean bForceConvertPageNo) {
        if (!_isPageLoading) {
            leftPage = page;
            loadPages();
        }
    }

    public boolean isPageExists(int page) {
        // only the two-page orientation can run past the last slide
        if (GeneralUtils.GetScreenOrientation(getContext()) != 0) {
            return true;
        }
        // Accepts slide indices up to half the page count: 10 pages allow slides 0 to 5.
        return page <= (adapter.getCount() / 2);
    }

    private void loadPages() {
        if (getWidth() != 0 && getHeight() != 0) {
            if (!_isPageLoading) {
                _isPageLoading = true;
                if (listener != null) {
                    listener.onPageStartLoading();
                }

                if (adapter != null) {
                    x = 0.0f;// reset horizontal pan for the new pages

                    // Spreads start on odd pages, so an even request such as 4 shows pages 3 and
                    // 4. isSinglePageInLandscape still checks the bitmap from the previous load at
                    // this point.
                    if (isTwoPage() && !isSinglePageInLandscape() && leftPage % 2 == 0) {
                        leftPage--;
                    }

                    _rightPage = leftPage + 1;

                    // The bitmap fields are written on this thread and read on the UI thread after
                    // the handler message; the message is sent on failure too, so loading never
                    // stays stuck.
                    _loadPageThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                leftPageBitmap = adapter.getPageBitmap(leftPage);
                                leftPageMeta = adapter.getPageMetaData(leftPage);

                                if (isTwoPage()) {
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
    }

    public void fireOnPageChanged(int nLeftPage, int _rightPage, int nMaxPage) {
        if (listener != null) {
            listener.onPageChanged(nLeftPage, _rightPage, nMaxPage);
        }
    }

    public void setAdapter(JpegReaderView.PageAdapter adapter) {
        this.adapter = adapter;
    }

    public void setListener(JpegReaderView.Listener listener) {
        this.listener = listener;
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        State state = new State(superState);
        state.leftPage = leftPage;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only leftPage is restored; clearing the loading flag lets the next page request start a
        // fresh load.
        State s = (State) state;
        super.onRestoreInstanceState(s.getSuperState());
        leftPage = s.leftPage;
        _isPageLoading = false;
    }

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

    public int getCurrentPage() {
        return leftPage;
    }

    public boolean isTwoPage() {
        int sor = GeneralUtils.GetScreenOrientation(getContext());
        // Pairs pages only in orientation 0 and never for the first or last page. With 10 pages,
        // leftPage 0 and 9 show alone.
        return sor == 0 && leftPage != 0 && leftPage != adapter.getCount() - 1;
    }

    public boolean isSinglePageInLandscape() {
        if (leftPageBitmap == null) return false;

        BRLog.d("isSinglePageInLandscape getWidth", Float.toString(leftPageBitmap.getWidth()));
        BRLog.d("isSinglePageInLandscape getHeight", Float.toString(leftPageBitmap.getHeight()));
        singlePageInLandscape = false;
        // A left bitmap wider than it is tall counts as a landscape single page, and the result is
        // also kept in singlePageInLandscape.
        if (leftPageBitmap.getWidth() > leftPageBitmap.getHeight()) {
            singlePageInLandscape = true;
            BRLog.d("isSinglePageInLandscape", "true");
        }
        return singlePageInLandscape;
    }

    /**
     * Recycles and drops both bitmaps; the view draws nothing again until a new load replaces
     * them.
     */
    public void KillBitmaps() {
        if (leftPageBitmap != null)
            leftPageBitmap.recycle();
        leftPageBitmap = null;

        if (rightPageBitmap != null)
            rightPageBitmap.recycle();
        rightPageBitmap = null;
    }

    public boolean canScrollHorizontallyEx(int direction) {
        // Reports horizontal scrollability only while zoomed past the fitted minimum.
        if (scale > minScale)
            return true;

        return false;
    }
}
