/*
 * Shows a horizontally scrolling strip of thumbnails for a list of image files, grouped ten to a
 * ThumbPage inside a single LinearLayout row. Load splits the file list into pages, builds the
 * first three pages' thumb views and loads their images, then posts a task that builds views for
 * every remaining page. As the strip scrolls, AdjustScrollCache keeps a window of three adjacent
 * pages with images loaded and clears the bitmaps of pages that leave it. mAll_thumbs collects
 * every ThumbView as it is created and is what goToPage uses to move the highlight border, while a
 * tap on a thumb reports its global index through ThumbListener.
 */
package library.bookreader.jpegreader;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.radaee.reader.SDImageLoader;

import java.util.ArrayList;

import library.bookreader.R;

public class ReaderThumbPagingView extends HorizontalScrollViewEx {
    public static final int SCROLL_R = 0;
    public static final int SCROLL_L = 1;
    static ReaderThumbPagingView _current;
    private LinearLayout mRow;
    public static final int PAGE_LENGTH = 10;
    public static final int MAX_VISIBLE_PAGES = 3;
    boolean isTwoPages = false;
    private ThumbPage Pages[] = new ThumbPage[0];
    /**
     * Every ThumbView built across all pages, in creation order; goToPage reads it by position.
     */
    ArrayList<View> mAll_thumbs = new ArrayList<View>();
    final String TAG = JpgVideo.class.getCanonicalName();
    private final SDImageLoader mImageLoader = new SDImageLoader();
    Context _context;
    boolean mIsLayoutFinished = false;
    int mMinPages = 0;
    int mCurrentDisplayedPage = 0;
    /**
     * Last x and oldx seen by the scroll listener, -1 until the first scroll event.
     */
    int mx = -1;
    int moldx = -1;
    /**
     * The three consecutive pages whose images are kept loaded; set by initViews and moved by
     * AdjustScrollCache.
     */
    private ThumbPage mPageL, mPageM, mPageR;
    Thread mThread = null;
    ProgressDialog mPD = null;
    /**
     * Thumb index requested by ScrollToPage before the first layout, applied once in onLayout.
     */
    int mScrollToxAfterLayout = 0;
    private ThumbListener thumbListener;
    /**
     * Bound to the looper of the thread that constructs the view; a message with what 0 dismisses
     * mPD, and CreateViews posts its work here.
     */
    private Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                mPD.dismiss();
            }
        }
    };
    /**
     * Positions in mAll_thumbs of the thumbs currently drawn with the highlight border.
     */
    int mRvIndex = 0;
    int mLvIndex = 0;

    public ReaderThumbPagingView(Context context) {
        super(context);
        init(context);
    }

    public ReaderThumbPagingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReaderThumbPagingView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.WHITE);
        _context = context;
        mRow = new LinearLayout(context);
        addView(mRow);
        setBackgroundResource(R.drawable.thumbview_bg);
    }

    public void setListener(ThumbListener thumbListener) {
        this.thumbListener = thumbListener;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!mIsLayoutFinished) {
            for (int i = 0; i < Pages.length; i++) {
                View v = Pages[i].getThumbViewByIndex(mScrollToxAfterLayout);
                if (v != null) {
                    scrollTo(v.getWidth() * mScrollToxAfterLayout, 0);
                }
            }
        }
        mIsLayoutFinished = true;
    }

    void Load(String[] files) {
        scrollViewListener = new ScrollViewListener() {
            @Override
            public void onScrollChanged(HorizontalScrollViewEx scrollView,
                                        int x, int y, int oldx, int oldy) {
                // Repeated events with the same positions are ignored, and when x equals oldx
                // neither direction is chosen, so no adjustment runs.
                if (x != mx || oldx != moldx) {
                    mx = x;
                    moldx = oldx;
                    if (oldx < x) {
                        AdjustScrollCache(SCROLL_R);
                    } else if (oldx > x) {
                        AdjustScrollCache(SCROLL_L);
                    }
                }
            }
        };
        // Page count rounds up: 23 files give pageCount 2 and rem 3, bumped to 3 pages holding 10,
        // 10 and 3 files; an empty array builds nothing.
        int len = files.length;
        if (len != 0) {
            int pageCount = len / PAGE_LENGTH;
            int rem = len % PAGE_LENGTH;

            if (rem != 0) {
                pageCount++;
            }

            // With 5 files pageCount is 1 and pc is 3, so pages 1 and 2 are padding with a null
            // file list and no thumbs.
            int pc = Math.max(pageCount, MAX_VISIBLE_PAGES);

            Pages = new ThumbPage[pc];
            int i;
            for (i = 0; i < pageCount; i++) {
                String[] pfAry = getPageFiles(i, files, pageCount, rem);
                Pages[i] = new ThumbPage(_context, pfAry, mImageLoader);
                Pages[i].setPageIndex(i);
                Pages[i].setParentView(this);
                Pages[i].setListener(thumbListener);
                mRow.addView(Pages[i]);
            }

            // pad with empty pages so that at least MAX_VISIBLE_PAGES exist
            if (pc > pageCount) {
                for (i = pageCount; i < pc; i++) {
                    Pages[i] = new ThumbPage(_context, null, mImageLoader);
                    Pages[i].setPageIndex(i);
                    Pages[i].setParentView(this);
                    Pages[i].setListener(thumbListener);
                    mRow.addView(Pages[i]);
                }
            }

            initViews();
            CreateViews();
        }
    }

    /**
     * Relies on Pages having at least three entries, which the padding in Load ensures; pages 0 to
     * 2 are built in order, so their thumbs are the first entries in mAll_thumbs.
     */
    void initViews() {
        for (int i = 0; i < MAX_VISIBLE_PAGES; i++) {
            Pages[i].ShowImages(mAll_thumbs);
        }

        mPageL = Pages[0];
        mPageM = Pages[1];
        mPageR = Pages[2];
    }

    void CreateViews() {
        mThread = new Thread() {
            @Override
            public void run() {
                // Pages already built by initViews and padding pages return at once from
                // ThumbPage.CreateViews; an exception on one page is printed and the loop goes on
                // to the next.
                for (int i = 0; i < Pages.length; i++) {
                    try {
                        Pages[i].CreateViews(mAll_thumbs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // thumbs are views: the UI thread builds the remaining pages after the first three
        threadHandler.post(mThread);
    }

    /**
     * For a page index above zero one page is subtracted before multiplying, e.g. offset 4 on page
     * 2 gives 14.
     */
    public int getChiledIndex(int offset, int pageIndex) {
        if (pageIndex == 0) {
            return offset;
        } else {
            return offset + (pageIndex - 1) * PAGE_LENGTH;
        }
    }

    /**
     * Pages before the last get PAGE_LENGTH files, the last gets rem files or a full page when rem
     * is 0, and any other index yields null; e.g. 23 files, page 2: k is 20 and rem 3, so files 20
     * to 22.
     */
    String[] getPageFiles(int pageIndex, String[] files, int PageCount, int rem) {
        String ret[] = null;
        if (pageIndex < PageCount - 1) {
            ret = new String[PAGE_LENGTH];
            int k = pageIndex * PAGE_LENGTH;
            for (int i = k, j = 0; i < k + PAGE_LENGTH; i++, j++) {
                ret[j] = files[i];
            }
        } else if (pageIndex == PageCount - 1) {
            if (rem == 0)
                rem = PAGE_LENGTH;

            ret = new String[rem];
            int k = pageIndex * PAGE_LENGTH;
            for (int i = k, j = 0; i < k + rem; i++, j++) {
                ret[j] = files[i];
            }
        }
        return ret;
    }

    // Keeps images loaded only for the three pages around the visible area.
    void AdjustScrollCache(int Dir) {
        // With exactly three pages all of them were loaded by initViews, so there is no window to
        // move.
        if (Pages.length > MAX_VISIBLE_PAGES) {
            boolean l = false;
            boolean r = false;
            if (mPageL.isAnyThumbVisible()) {
                l = true;
            }

            // Nothing changes while the middle page still has a visible thumb; the window moves
            // only once the view has scrolled past it.
            if (!mPageM.isAnyThumbVisible()) {
                if (mPageR.isAnyThumbVisible()) {
                    r = true;
                }

                // Step right by one page: a window of 2, 3, 4 with page 4 visible while scrolling
                // right becomes 3, 4, 5, page 2 loses its bitmaps and page 5 is built if needed
                // and loaded.
                if (r && mPageR.getPageIndex() < Pages.length - 1
                        && Dir == SCROLL_R) {
                    mPageL.clearThumbs();
                    mPageL = mPageM;
                    mPageM = mPageR;
                    mPageR = Pages[mPageR.getPageIndex() + 1];
                    mPageR.ShowImages(mAll_thumbs);
                } else {
                    // Taken unless scrolling left with the left page visible and not already
                    // first; that opposite case falls to the else below, which steps the window
                    // one page left.
                    if (!l || mPageL.getPageIndex() <= 0 || Dir != SCROLL_L) {
                        ThumbPage vp = null;
                        for (int i = 0; i < Pages.length; i++) {
                            if ((i != mPageL.getPageIndex()
                                    && i != mPageM.getPageIndex() && i != mPageR
                                    .getPageIndex())) {
                                if (Pages[i].isAnyThumbVisible()) {
                                    vp = Pages[i];
                                    break;
                                }
                            }
                        }

                        // A fast scroll can skip past the window: the first visible page outside
                        // it becomes the new middle, clamped at the ends, e.g. window 2, 3, 4 with
                        // page 7 visible gives 6, 7, 8, and page 0 visible gives 0, 1, 2. If no
                        // outside page is visible the window stays.
                        if (vp != null) {
                            int index = vp.getPageIndex();
                            ThumbPage tl = mPageL;
                            ThumbPage tm = mPageM;
                            ThumbPage tr = mPageR;
                            if (index == 0) {
                                mPageL = Pages[0];
                                mPageM = Pages[1];
                                mPageR = Pages[2];
                            } else if (index == Pages.length - 1) {
                                mPageL = Pages[Pages.length - 3];
                                mPageM = Pages[Pages.length - 2];
                                mPageR = Pages[Pages.length - 1];
                            } else {
                                mPageL = Pages[index - 1];
                                mPageM = Pages[index];
                                mPageR = Pages[index + 1];
                            }

                            // Old window pages also in the new window keep their bitmaps; only
                            // those that dropped out are cleared, and ShowImages below does
                            // nothing for pages already built and loaded.
                            if (tl.getPageIndex() != mPageL.getPageIndex()
                                    && tl.getPageIndex() != mPageM.getPageIndex()
                                    && tl.getPageIndex() != mPageR.getPageIndex())
                                tl.clearThumbs();

                            if (tm.getPageIndex() != mPageL.getPageIndex()
                                    && tm.getPageIndex() != mPageM.getPageIndex()
                                    && tm.getPageIndex() != mPageR.getPageIndex())
                                tm.clearThumbs();

                            if (tr.getPageIndex() != mPageL.getPageIndex()
                                    && tr.getPageIndex() != mPageM.getPageIndex()
                                    && tr.getPageIndex() != mPageR.getPageIndex())
                                tr.clearThumbs();

                            mPageL.ShowImages(mAll_thumbs);
                            mPageM.ShowImages(mAll_thumbs);
                            mPageR.ShowImages(mAll_thumbs);
                        }
                    } else {
                        // Step left: a window of 3, 4, 5 becomes 2, 3, 4, page 5 is cleared and
                        // page 2 is loaded.
                        mPageR.clearThumbs();
                        mPageR = mPageM;
                        mPageM = mPageL;
                        mPageL = Pages[mPageL.getPageIndex() - 1];
                        mPageL.ShowImages(mAll_thumbs);
                    }
                }
            }
        }
    }

    /**
     * thumbIndex is used directly as a position in mAll_thumbs, which matches the global thumb
     * index while pages were built in page order; an index at or beyond the list size is ignored.
     * In two-page mode the following thumb is highlighted too, unless thumbIndex is the last one
     * or the single-in-landscape flag is set.
     */
    public void goToPage(int thumbIndex, boolean twoPages,
                         boolean IsSingleInLandScapeMode) {
        if (thumbIndex < mAll_thumbs.size()) {
            ThumbView view = (ThumbView) mAll_thumbs.get(thumbIndex);
            ((ThumbView) mAll_thumbs.get(mRvIndex)).getIV().setBackgroundResource(
                    R.drawable.thumslider_border_off);
            ((ThumbView) mAll_thumbs.get(mLvIndex)).getIV().setBackgroundResource(
                    R.drawable.thumslider_border_off);
            ((ThumbView) mAll_thumbs.get(thumbIndex)).getIV().setBackgroundResource(
                    R.drawable.thumslider_border);
            mLvIndex = thumbIndex;

            // 0 stands for no second highlighted thumb; the next call turns index 0's border off
            // before setting the new ones, so highlighting 0 again still works.
            mRvIndex = 0;
            if (twoPages && !IsSingleInLandScapeMode && thumbIndex + 1 < mAll_thumbs.size()) {
                ((ThumbView) mAll_thumbs.get(thumbIndex + 1)).getIV().setBackgroundResource(
                        R.drawable.thumslider_border);
                mRvIndex = thumbIndex + 1;
            }

        }
    }

    /**
     * Searches the pages for the thumb; an index on no page does nothing.
     */
    public void ScrollToPage(int thumbIndex) {
        for (int i = 0; i < Pages.length; i++) {
            View v = Pages[i].getThumbViewByIndex(thumbIndex);
            if (v == null) {
                continue;
            }
            // Before the first layout child positions are not known, so the index is saved for
            // onLayout.
            if (!mIsLayoutFinished) {
                mScrollToxAfterLayout = thumbIndex;
            } else {
                // The thumb's left is relative to its page, so the page's left in the row is added
                // to get the scroll x.
                scrollTo(Pages[i].getLeft() + v.getLeft(), 0);
            }
            break;
        }
    }


    /**
     * Requires Load to have run, since the three window fields are null before it. Clears bitmaps,
     * removes each page's thumb views, then removes the row from this view; mAll_thumbs is left as
     * it is.
     */
    public void disposeThumbs() {
        mPageL.clearThumbs();
        mPageR.clearThumbs();
        mPageM.clearThumbs();

        for (ThumbPage p : Pages) {
            p.ClearAll();
        }

        removeAllViews();
    }

    public interface ThumbListener {
        public void onPageChanged(int index);
    }

    /**
     * A group of up to PAGE_LENGTH thumbs. Views are built once, guarded by mIsCreated, and images
     * loaded once until clearThumbs resets mIsLoaded, so a page can be unloaded and reloaded while
     * its views stay.
     */
    static class ThumbPage extends LinearLayout {

        /**
         * @return the mIsLoaded
         */
        public boolean isIsLoaded() {
            return mIsLoaded;
        }

        /**
         * @param mIsLoaded the mIsLoaded to set
         */
        public void setIsLoaded(boolean mIsLoaded) {
            this.mIsLoaded = mIsLoaded;
        }

        /**
         * @return the parentView
         */
        public ReaderThumbPagingView getParentView() {
            return parentView;
        }

        /**
         * @param parentView the parentView to set
         */
        public void setParentView(ReaderThumbPagingView parentView) {
            this.parentView = parentView;
        }

        ThumbListener thumbListener;
        boolean mIsCreated = false;
        boolean mIsLoaded = false;
        private int mPageIndex = 0;
        String[] thumbFiles;
        private ReaderThumbPagingView parentView;
        private SDImageLoader mImageLoader;

        ThumbPage(Context context, String[] files, SDImageLoader sdImageLoader) {
            super(context);
            thumbFiles = files;
            mImageLoader = sdImageLoader;
            initView(context);
        }

        void initView(Context context) {
            setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        public void setListener(ThumbListener thumbListener) {
            this.thumbListener = thumbListener;
        }

        /**
         * Both branches give offset plus pageIndex times PAGE_LENGTH, e.g. page 2 offset 4 gives
         * 24.
         */
        int getThumbIndex(int offset) {
            if (getPageIndex() == 0) {
                return offset;
            } else {
                return offset + getPageIndex() * PAGE_LENGTH;
            }
        }

        /**
         * Builds one ThumbView per file, appends each to all_thumbs and tags its image view with
         * the offset in this page so LoadImages can find the file; padding pages and pages already
         * built return early.
         */
        public void CreateViews(ArrayList<View> all_thumbs) {
            if (thumbFiles == null || mIsCreated) {
                return;
            }

            for (int i = 0; i < thumbFiles.length; i++) {
                ThumbView thumb = new ThumbView(getContext(), thumbListener);
                addView(thumb, i);
                thumb.setIndex(getThumbIndex(i));
                ImageView imageView = thumb.getIV();
                all_thumbs.add(thumb);
                imageView.setTag(i);

                LinearLayout.LayoutParams layPara = (LinearLayout.LayoutParams) imageView
                        .getLayoutParams();
                // One LayoutParams object is changed per thumb: offset 0 gets 3 on the right, odd
                // offsets 6 on the left and even offsets after 0 get 6 on the right, so offsets 1
                // and 2, 3 and 4 and so on touch while 12 pixels separate each pair.
                if (i == 0) {
                    layPara.setMargins(0, 0, 3, 0);
                    imageView.setLayoutParams(layPara);
                }

                if (i % 2 != 0) {
                    layPara.setMargins(6, 0, 0, 0);
                    imageView.setLayoutParams(layPara);
                }

                if (i != 0 && i % 2 == 0) {
                    layPara.setMargins(0, 0, 6, 0);
                    imageView.setLayoutParams(layPara);
                }

                TextView page_count = thumb.getTV();
                // Only the first thumb of the whole strip gets the cover label; the rest show the
                // one-based global number, e.g. offset 0 on page 1 shows 11.
                if (i == 0 && getPageIndex() == 0) {
                    page_count.setText(getContext().getString(R.string.cover));
                } else {
                    page_count.setText("" + (getThumbIndex(i) + 1));
                }

                thumb.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ThumbView thv = (ThumbView) v;
                        if (thumbListener != null) {
                            thumbListener.onPageChanged(thv.getIndex());
                        }
                    }
                });
                // Set inside the loop, so a page with an empty file array is never marked as
                // created.
                mIsCreated = true;
            }
        }

        /**
         * Loads each child's bitmap through the shared SDImageLoader, parsing the tag back into
         * the in-page offset set by CreateViews. With no children it still marks the page loaded,
         * which is why ShowImages builds the views first.
         */
        public void LoadImages() {
            if (mIsLoaded)
                return;

            if (thumbFiles == null) {
                return;
            }

            for (int i = 0; i < getChildCount(); i++) {
                ThumbView v = (ThumbView) getChildAt(i);
                ImageView iv = v.getIV();

                int fileIndex = Integer.parseInt(iv.getTag().toString().trim());
                mImageLoader.load(thumbFiles[fileIndex], iv);
            }
            mIsLoaded = true;
        }

        public void ShowImages(ArrayList<View> all_thumbs) {
            CreateViews(all_thumbs);
            LoadImages();
        }

        /**
         * A thumb counts as visible when any part of it is on screen according to
         * getGlobalVisibleRect; a page with no children is never visible.
         */
        boolean isAnyThumbVisible() {
            for (int i = 0; i < getChildCount(); i++) {
                Rect r = new Rect();
                View v = getChildAt(i);
                boolean b = v.getGlobalVisibleRect(r);
                if (b) {
                    return true;
                }
            }
            return false;
        }

        public int getPageIndex() {
            return mPageIndex;
        }

        public void setPageIndex(int mPageIndex) {
            this.mPageIndex = mPageIndex;
        }

        /**
         * Drops the bitmaps but keeps the thumb views, and resets mIsLoaded so the next ShowImages
         * loads them again.
         */
        public void clearThumbs() {
            for (int i = 0; i < getChildCount(); i++) {
                ThumbView v = (ThumbView) getChildAt(i);
                v.dispose();
            }
            mIsLoaded = false;
        }

        /**
         * Unlike clearThumbs this also removes the thumb views, while mIsCreated stays set, so
         * CreateViews will not build them again.
         */
        public void ClearAll() {
            for (int i = 0; i < getChildCount(); i++) {
                ThumbView v = (ThumbView) getChildAt(i);
                v.dispose();
            }

            removeAllViews();
        }

        /**
         * Linear search by global thumb index; null when the thumb is on another page or this
         * page's views are not built yet.
         */
        public ThumbView getThumbViewByIndex(int thumbNo) {
            for (int i = 0; i < getChildCount(); i++) {
                ThumbView childAt = (ThumbView) getChildAt(i);
                if (childAt.getIndex() == thumbNo)
                    return childAt;
            }

            return null;
        }
    }

    /**
     * One thumbnail cell inflated from thumb_cell, holding an image view and a page label, with a
     * global index set by ThumbPage.CreateViews and read back by the click listener.
     */
    static class ThumbView extends LinearLayout {

        ImageView iv = null;
        TextView tv = null;
        private int mIndex = 0;
        ThumbListener mListener;

        ThumbView(Context context, ThumbListener listener) {
            super(context);
            mListener = listener;
            initView(context);
        }

        void initView(Context context) {
            inflate(context, R.layout.thumb_cell, this);
            iv = (ImageView) findViewById(R.id.thumb_img);
            tv = (TextView) findViewById(R.id.thumb_page);
        }

        public ImageView getIV() {
            Rect r = new Rect();
            getHitRect(r);

            return iv;
        }

        public void dispose() {
            iv.setImageBitmap(null);
        }

        public TextView getTV() {
            return tv;
        }

        public int getIndex() {
            return mIndex;
        }

        public void setIndex(int index) {
            this.mIndex = index;
        }
    }
}
