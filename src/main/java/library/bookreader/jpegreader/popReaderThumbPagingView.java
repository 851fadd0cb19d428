/*
 * Shows a book's page images as a horizontally scrolling strip of numbered thumbnails inside a
 * popup, split into pages of PAGE_LENGTH thumbnails. The static entry points build one popup and
 * keep it and its strip in the static fields _pop and _current, so InitThumbPop must run before
 * ShowPopupThumb, and Dispose releases both. At most three adjacent pages (mPageL, mPageM, mPageR)
 * hold loaded bitmaps: scrolling slides or rebuilds that window and clears pages that leave it.
 * Clicking a thumbnail reports its global index through ThumbListener, and goToPage draws a border
 * around the current one or two thumbnails.
 */
package library.bookreader.jpegreader;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.radaee.reader.SDImageLoader;

import java.util.ArrayList;

import library.bookreader.R;

public class popReaderThumbPagingView extends HorizontalScrollViewEx
{
    public static final int MAX_VISIBLE_PAGES = 3;
    public static final int SCROLL_R = 0;
    public static final int SCROLL_L = 1;
    public static final int PAGE_LENGTH = 14;

    /**
     * Every created ThumbView in creation order; because pages are built in index order, a thumb's
     * position here equals its global thumb number, which goToPage relies on.
     */
    ArrayList<View> mAll_thumbs = new ArrayList<>();
    private ThumbListener thumbListener;
    private LinearLayout mRow;
    Context _context;
    final String TAG = JpgVideo.class.getCanonicalName();
    private final SDImageLoader mImageLoader = new SDImageLoader();
    boolean mIsLayoutFinished = false;
    /**
     * Thumb index that the first onLayout scrolls to, stored by ScrollToPage when it is called
     * before layout has happened.
     */
    int mScrollToxAfterLayout = 0;
    /**
     * Right and left highlighted thumb indexes from the last goToPage call; both start at 0 and
     * are un-highlighted on the next call.
     */
    int mRvIndex = 0;
    int mLvIndex = 0;
    /**
     * The single strip and popup shared by the static methods; a second InitThumbPop call replaces
     * both.
     */
    static popReaderThumbPagingView _current;
    static PopupWindow _pop = null;
    public static boolean mbIsPopPoped=false;
    ProgressDialog mPD = null;

    // dismisses the progress dialog when message 0 arrives
    private Handler threadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                mPD.dismiss();
            }
        }
    };

    /**
     * One cell inflated from thumb_cell: an image plus a page label, with mIndex holding the
     * global thumb number reported on click.
     */
    static class ThumbView extends LinearLayout
    {
        ImageView iv = null;
        TextView tv = null;
        ThumbListener mListener;
        private int mIndex = 0;

        ThumbView(Context context, ThumbListener listener)
        {
            super(context);
            mListener = listener;
            initView(context);
        }

        void initView(Context context)
        {
            inflate(context, R.layout.thumb_cell, this);
            iv = findViewById(R.id.thumb_img);
            tv = findViewById(R.id.thumb_page);
        }

        public ImageView getIV()
        {
            Rect r = new Rect();
            getHitRect(r);
            return iv;
        }

        public void dispose()
        {
            iv.setImageBitmap(null);
        }

        public TextView getTV()
        {
            return tv;
        }

        public int getIndex()
        {
            return mIndex;
        }

        public void setIndex(int mIndex)
        {
            this.mIndex = mIndex;
        }
    }

    /**
     * A horizontal group of up to PAGE_LENGTH thumbnails; views are created once (mIsCreated),
     * while bitmaps are loaded and cleared repeatedly (mIsLoaded) as the page enters and leaves
     * the cached window.
     */
    static class ThumbPage extends LinearLayout
    {
        ThumbListener thumbListener;
        boolean mIsCreated = false;
        boolean mIsLoaded=false;
        private int mPageIndex = 0;
        String[] thumbFiles;
        private SDImageLoader mImageLoader;
        private popReaderThumbPagingView parentView;

        public boolean isIsLoaded()
        {
            return mIsLoaded;
        }

        public void setIsLoaded(boolean isLoaded)
        {
            this.mIsLoaded = isLoaded;
        }

        ThumbPage(Context context, String[] files, SDImageLoader sdImageLoader)
        {
            super(context);
            thumbFiles = files;
            mImageLoader = sdImageLoader;
            initView(context);
        }

        public popReaderThumbPagingView getParentView()
        {
            return parentView;
        }

        public void setParentView(popReaderThumbPagingView parentView)
        {
            this.parentView = parentView;
        }

        void initView(Context context)
        {
            FrameLayout.LayoutParams MPParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.setLayoutParams(MPParams);
        }

        public void setListener(ThumbListener thumbListener)
        {
            this.thumbListener = thumbListener;
        }

        /**
         * Converts a position inside this page to a global thumb number, e.g. page 2, position 3
         * gives 3 + 2 * 14 = 31.
         */
        int getThumbIndex(int i)
        {
            return (getPageIndex() == 0) ? i : (i + getPageIndex() * PAGE_LENGTH);
        }

        /**
         * Padding pages have null thumbFiles and stay empty; mIsCreated makes repeat calls no-ops,
         * so initViews and the posted runnable never build a page twice.
         */
        public void CreateViews(ArrayList<View> all_thumbs)
        {
            if (thumbFiles==null || mIsCreated) return;

            for (int i = 0; i < thumbFiles.length; i++)
            {
                final int index = i;
                ThumbView thumb = new ThumbView(getContext(), thumbListener);
                this.addView(thumb, i);
                thumb.setIndex(getThumbIndex(i));
                ImageView imageView = thumb.getIV();
                all_thumbs.add(thumb);
                // tag belongs to ImageView, not ThumbView
                imageView.setTag(index);
                // Margins follow the local position: position 0 gets 3 on the right, odd positions
                // 6 on the left, even ones 6 on the right, so positions 1 and 2, 3 and 4, and so
                // on sit flush as spreads with 12 between pairs.
                LinearLayout.LayoutParams layPara = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                if (index == 0)
                {
                    layPara.setMargins(0, 0, 3, 0);
                    imageView.setLayoutParams(layPara);
                }

                if ((index % 2) != 0)
                {
                    layPara.setMargins(6, 0, 0, 0);
                    imageView.setLayoutParams(layPara);
                }

                if (index != 0 && index % 2 == 0)
                {
                    layPara.setMargins(0, 0, 6, 0);
                    imageView.setLayoutParams(layPara);
                }

                TextView page_count = thumb.getTV();
                // Only the first thumb of page 0 is labelled with the cover string; every other
                // label is the one-based global number, e.g. page 1, position 0 shows 15.
                if (index == 0)
                {
                    if (getPageIndex() == 0)
                        page_count.setText(this.getContext().getString(R.string.cover));
                    else
                        page_count.setText((getThumbIndex(index) + 1) + "");
                }
                else
                {
                    page_count.setText((getThumbIndex(index) + 1) + "");
                }
                // The click reads the page's thumbListener at click time, so a page created before
                // setListener was called reports nothing.
                thumb.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ThumbView thv = (ThumbView) v;
                        if (thumbListener != null)
                        {
                            thumbListener.onPageChanged(thv.getIndex());
                        }
                    }
                });
                mIsCreated = true;
            }
        }
        public void LoadImages()
        {
            // Starts one load per child through the shared SDImageLoader; mIsLoaded keeps scroll
            // callbacks from reloading a page until clearThumbs resets it.
            if (mIsLoaded||thumbFiles==null) return;

            for (int i=0;i< this.getChildCount();i++)
            {
                ThumbView v= (ThumbView) this.getChildAt(i);
                ImageView iv=v.getIV();
                int fileIndex=Integer.parseInt(iv.getTag().toString().trim());
                mImageLoader.load(thumbFiles[fileIndex], iv);
            }
            mIsLoaded=true;
        }
        public void ShowImages(ArrayList<View> all_thumbs)
        {
            CreateViews(all_thumbs);
            LoadImages();
        }

        /**
         * Used by the scroll cache to tell which pages are on screen: getGlobalVisibleRect returns
         * true when any part of a child is visible.
         */
        boolean isAnyThumbVisible()
        {
            for (int i = 0; i < this.getChildCount(); i++)
            {
                Rect r = new Rect();
                View v = this.getChildAt(i);
                boolean b = v.getGlobalVisibleRect(r);
                if (b)
                {
                    return true;
                }
            }

            return false;
        }

        public int getPageIndex()
        {
            return mPageIndex;
        }

        public void setPageIndex(int mPageIndex)
        {
            this.mPageIndex = mPageIndex;
        }

        /**
         * Drops the bitmaps but keeps the views and mIsCreated, so a later ShowImages only reloads
         * images.
         */
        public void clearThumbs ()
        {
            for (int i = 0; i < this.getChildCount(); i++)
            {
                ThumbView v = (ThumbView) this.getChildAt(i);
                v.dispose();
            }
            mIsLoaded=false;
        }
        /**
         * Unlike clearThumbs, also detaches the cells from this page.
         */
        public void ClearAll ()
        {
            for (int i = 0; i < this.getChildCount(); i++)
            {
                ThumbView v = (ThumbView) this.getChildAt(i);
                v.dispose();
            }
            removeAllViews();
        }
        /**
         * Linear search over this page's cells for a global thumb number; returns null when the
         * number belongs to another page.
         */
        public ThumbView getThumbViewByIndex (int thumbNo)
        {
            for (int i=0; i<this.getChildCount();i++)
            {
                ThumbView v=(ThumbView)this.getChildAt(i);
                if (v.getIndex()==thumbNo) return v;
            }

            return null;
        }
    }

    private ThumbPage[] Pages = new ThumbPage[0];
    private ThumbPage mPageL;
    private ThumbPage mPageM;
    private ThumbPage mPageR;

    public popReaderThumbPagingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public popReaderThumbPagingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public popReaderThumbPagingView(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * The scroll listener deduplicates repeated callbacks through mx and moldx, then passes the
     * scroll direction to AdjustScrollCache.
     */
    private void init(Context context)
    {
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        this.setBackgroundColor(Color.WHITE);
        this._context = context;
        this.mRow = new LinearLayout(context);
        this.addView(this.mRow);
        this.setBackgroundResource(R.drawable.thumbview_bg);

        scrollViewListener = new ScrollViewListener()
        {
            @Override
            public void onScrollChanged(HorizontalScrollViewEx scrollView, int x, int y, int oldx, int oldy)
            {
                if (x != mx || oldx != moldx)
                {
                    mx = x;
                    moldx = oldx;
                    if (oldx < x)
                        AdjustScrollCache(SCROLL_R);
                    else if (oldx > x)
                        AdjustScrollCache(SCROLL_L);
                }
            }
        };
    }

    /**
     * Slices files for one page: earlier pages get PAGE_LENGTH entries and the last gets rem, or
     * PAGE_LENGTH when rem is 0. With 30 files, totalPage is 3 and rem is 2, so page 2 gets files
     * 28 and 29; any other pageNo returns null.
     */
    String[] getPageFiles(int pageNo, final String[] files, int totalPage, int rem)
    {
        String[] mFiles = null;
        if (pageNo < totalPage - 1)
        {
            mFiles = new String[PAGE_LENGTH];

            for (int i = pageNo * PAGE_LENGTH, j = 0; i < pageNo * PAGE_LENGTH + PAGE_LENGTH; i++)
            {
                mFiles[j++] = files[i];
            }
        }
        else if (pageNo == totalPage - 1)
        {
            rem = (rem == 0) ? PAGE_LENGTH : rem;
            mFiles = new String[rem];
            for (int i = pageNo * PAGE_LENGTH, j = 0; i < pageNo * PAGE_LENGTH + rem; i++)
            {
                mFiles[j++] = files[i];
            }
        }

        return mFiles;
    }

    int mx = -1, moldx = -1;

    /**
     * setListener must be called first, because each page copies thumbListener when it is created
     * here.
     */
    void CreatePages (final String[] files)
    {
        int len = files.length;
        if (len==0) return;

        // Pages are counted with ceiling division, e.g. 30 files give 2 full pages plus a partial
        // one, so 3.
        int pages = len / PAGE_LENGTH;
        int rem = len % PAGE_LENGTH;
        if (rem != 0)
            pages++;

        // At least MAX_VISIBLE_PAGES pages are always created because initViews indexes
        // Pages[0..2]; with 20 files this makes 2 real pages and one empty padding page.
        int vpages = Math.max(pages, MAX_VISIBLE_PAGES);
        Pages = new ThumbPage[vpages];
        int i;

        for (i = 0; i < pages; i++)
        {
            String[] pfAry = getPageFiles(i, files, pages, rem);
            Pages[i] = new ThumbPage(_context, pfAry, mImageLoader);
            Pages[i].setPageIndex(i);
            Pages[i].setParentView(this);
            Pages[i].setListener(thumbListener);
            this.mRow.addView(Pages[i]);
        }

        if (vpages > pages)
        {
            for (i = pages; i < vpages; i++)
            {
                Pages[i] = new ThumbPage(_context, null, mImageLoader);
                Pages[i].setPageIndex(i);
                Pages[i].setParentView(this);
                Pages[i].setListener(thumbListener);
                this.mRow.addView(Pages[i]);
            }
        }

        // The first three pages get views and images synchronously; the remaining pages only get
        // views, later and without bitmaps, until scrolling brings them into the window.
        initViews();
        CreateViews();
    }

    void initViews()
    {
        for (int i = 0; i < MAX_VISIBLE_PAGES; i++)
        {
            Pages[i].ShowImages(mAll_thumbs);
        }

        mPageL = Pages[0];
        mPageM = Pages[1];
        mPageR = Pages[2];
    }

    Thread mThread=null;

    /**
     * The Thread object is never started; it is only used as a Runnable posted to threadHandler,
     * so it runs later on the handler's looper thread. Each page's failure is caught so the rest
     * still get built.
     */
    void CreateViews()
    {
        mThread = new Thread() {
            @Override
            public void run()
            {
                for (int i=0; i< Pages.length;i++)
                {
                    try {
                        Pages[i].CreateViews(mAll_thumbs);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // thumbs are views: the UI thread builds the remaining pages after the first three
        threadHandler.post(mThread);
    }

    /**
     * Keeps bitmaps only in a window of three adjacent pages. Nothing happens when every page is
     * already loaded or when the middle page is still visible; otherwise the window shifts by one
     * toward a visible edge page in the scroll direction.
     */
    void AdjustScrollCache(int Dir)
    {
        if (Pages.length <= MAX_VISIBLE_PAGES)
            return;

        boolean l = false, r = false;
        if (mPageL.isAnyThumbVisible()) l = true;
        if (mPageM.isAnyThumbVisible()) return;

        if (mPageR.isAnyThumbVisible())r = true;
        else r = false;

        if (r && mPageR.getPageIndex() < Pages.length-1 && Dir==SCROLL_R)
        {
            mPageL.clearThumbs();
            mPageL=mPageM;
            mPageM=mPageR;
            mPageR=Pages[mPageR.getPageIndex()+1];
            mPageR.ShowImages(mAll_thumbs);
        }
        else if (l && mPageL.getPageIndex()>0 && Dir == SCROLL_L)
        {
            mPageR.clearThumbs();

            mPageR=mPageM;
            mPageM=mPageL;
            mPageL=Pages[mPageL.getPageIndex()-1];
            mPageL.ShowImages(mAll_thumbs);
        }
        else // a visible page lies outside the cached three: rebuild the cached set around it
        {
            ThumbPage vp=null;
            for (int i=0; i< Pages.length;i++)
            {
                if (i==mPageL.getPageIndex() || i==mPageM.getPageIndex() || i==mPageR.getPageIndex()) continue;
                if (Pages[i].isAnyThumbVisible())
                {
                    vp=Pages[i];
                    break;
                }
            }
            if (vp!=null)
            {
                int index=vp.getPageIndex();
                ThumbPage tl=mPageL, tm=mPageM, tr=mPageR;
                // The new window is centred on the visible page but clamped at both ends. With 10
                // pages, a fling that shows page 6 gives pages 5, 6 and 7, and page 9 gives 7, 8
                // and 9.
                if (index == 0)
                {
                    mPageL = Pages[0];
                    mPageM = Pages[1];
                    mPageR = Pages[2];
                }
                else if (index == Pages.length - 1)
                {
                    mPageL = Pages[Pages.length - 3];
                    mPageM = Pages[Pages.length - 2];
                    mPageR = Pages[Pages.length - 1];
                }
                else
                {
                    mPageL = Pages[index - 1];
                    mPageM = Pages[index];
                    mPageR = Pages[index + 1];
                }

                // Old window pages that are not in the new window lose their bitmaps; pages kept
                // in the window stay loaded, so the ShowImages calls below return early for them.
                if (tl.getPageIndex() != mPageL.getPageIndex() && tl.getPageIndex() != mPageM.getPageIndex() && tl.getPageIndex()!=mPageR.getPageIndex())
                {
                    tl.clearThumbs();
                }
                if (tm.getPageIndex() != mPageL.getPageIndex() && tm.getPageIndex() != mPageM.getPageIndex() && tm.getPageIndex()!=mPageR.getPageIndex())
                {
                    tm.clearThumbs();
                }
                if (tr.getPageIndex() != mPageL.getPageIndex() && tr.getPageIndex() != mPageM.getPageIndex() && tr.getPageIndex()!=mPageR.getPageIndex())
                {
                    tr.clearThumbs();
                }

                mPageL.ShowImages(mAll_thumbs);
                mPageM.ShowImages(mAll_thumbs);
                mPageR.ShowImages(mAll_thumbs);
            }
        }
    }

    /**
     * Indexes outside the list are ignored. Until the posted runnable has built the later pages,
     * only thumbs of the first three pages (up to 42) are in mAll_thumbs.
     */
    public void goToPage(int thumbIndex, boolean twoPages, boolean IsSingleInLandScapeMode)
    {
        if (thumbIndex < mAll_thumbs.size())
        {
            ThumbView view = (ThumbView) mAll_thumbs.get(thumbIndex);

            // turn off previous border
            ((ThumbView) mAll_thumbs.get(mRvIndex)).getIV().setBackgroundResource(R.drawable.thumslider_border_off);
            ((ThumbView) mAll_thumbs.get(mLvIndex)).getIV().setBackgroundResource(R.drawable.thumslider_border_off);

            // turn on border
            ((ThumbView) mAll_thumbs.get(thumbIndex)).getIV().setBackgroundResource(R.drawable.thumslider_border);
            mLvIndex = thumbIndex;
            // With a single highlight, mRvIndex falls back to 0, so the next call un-highlights
            // thumb 0 again, which is harmless.
            mRvIndex = 0;
            // A second, right-hand thumb is highlighted only in two-page mode, outside single-page
            // landscape mode, and when a next thumb exists.
            if (twoPages)
            {
                if (!IsSingleInLandScapeMode && thumbIndex + 1 < mAll_thumbs.size())
                {
                    ((ThumbView) mAll_thumbs.get(thumbIndex + 1)).getIV().setBackgroundResource(R.drawable.thumslider_border);
                    mRvIndex = thumbIndex + 1;
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Runs once, on the first layout: it scrolls by thumb width times the stored index, e.g.
        // width 100 and index 20 give x = 2000; with the default 0 it stays at the start.
        if (!mIsLayoutFinished)
        {
            for (int i=0; i<Pages.length;i++)
            {
                ThumbView v=Pages[i].getThumbViewByIndex(mScrollToxAfterLayout);
                if (v==null) continue;
                this.scrollTo(v.getWidth()*mScrollToxAfterLayout,0);
            }
        }
        mIsLayoutFinished = true;
    }

    /**
     * Before the first layout the index is only remembered for onLayout. Afterwards, a visible
     * thumb is aligned to the left edge using its page's left plus its left within that page.
     */
    public void ScrollToPage(int thumbIndex)
    {
        for (int i=0; i<Pages.length;i++)
        {
            ThumbView v=Pages[i].getThumbViewByIndex(thumbIndex);
            if (v==null) continue;

            if (!mIsLayoutFinished)
                mScrollToxAfterLayout=thumbIndex;
            else
            {
                boolean visible;
                Rect r=new Rect();
                visible=v.getGlobalVisibleRect(r);
                if (visible)
                {
                    this.scrollTo(Pages[i].getLeft() + v.getLeft(),0);
                }
                else
                {
                    // An off-screen thumb is placed about two slots from the left, e.g. index 10
                    // and width 100 give x = 800; indexes 0 and 1 scroll to the start.
                    if (thumbIndex > 1) this.scrollTo(v.getWidth() * (thumbIndex - 2), 0);
                    else this.scrollTo(0, 0);
                }
            }
            break;
        }
    }

    /**
     * onPageChanged receives the global thumb number from a click; onPopClosed is called from the
     * popup's dismiss listener.
     */
    public interface ThumbListener
    {
        public void onPageChanged(int index);
        public void onPopClosed();
    }

    public void setListener(ThumbListener thumbListener)
    {
        this.thumbListener = thumbListener;
    }

    /**
     * Clears bitmaps, removes every page's cells, and then detaches the row from the scroll view.
     */
    public void disposeThumbs ()
    {
        mPageL.clearThumbs();
        mPageR.clearThumbs();
        mPageM.clearThumbs();

        for (ThumbPage p:Pages)
        {
            p.ClearAll();
        }

        this.removeAllViews();
    }

    void ClosePopup()
    {
        _pop.dismiss();
    }

    /**
     * Builds the strip and popup without showing it. A non-null background drawable, here a 1x1
     * transparent bitmap, lets the popup be dismissed by touching outside it.
     */
    public static void InitThumbPop(Context context, final ThumbListener thumbListener, String[] files)
    {
        popReaderThumbPagingView pView = new popReaderThumbPagingView(context);
        pView.setListener(thumbListener);

        final PopupWindow pop;
        pop = new PopupWindow(pView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        Animation grow_fade = AnimationUtils.loadAnimation(context, R.anim.grow_from_bottom);
        pView.setAnimation(grow_fade);

        _pop = pop;
        pop.setBackgroundDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        pop.setTouchable(true);
        pop.setFocusable(true);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                thumbListener.onPopClosed();
            }
        });

        pView.CreatePages(files);

        _current=pView;
    }

    /**
     * Requires a prior InitThumbPop, since _current and the popup are used without null checks; it
     * highlights and scrolls before showing the popup y pixels above the bottom.
     */
    public static void ShowPopupThumb(int currentPage, boolean twopages, boolean islandScapeMode, int y)
    {
        _current.goToPage (currentPage, twopages, islandScapeMode);
        _current.ScrollToPage(currentPage);
        getThumbPopup().showAtLocation(_current, Gravity.BOTTOM, 0, y);
    }

    public static PopupWindow getThumbPopup()
    {
        return _pop;
    }

    /**
     * Does nothing when no popup has been built, so it can be called on every page turn.
     */
    public static void changeThumbFocus(int pageNo, boolean twoPages, boolean isSinglePageInlandScapeMode)
    {
        if (_pop == null || _current == null) return;
        _current.goToPage (pageNo, twoPages, isSinglePageInlandScapeMode);
    }

    /**
     * Resets mbIsPopPoped even when there is nothing to dispose. It does not dismiss the popup; it
     * only releases thumbnails and the static references.
     */
    public static void Dispose()
    {
        mbIsPopPoped=false;
        if (_pop == null || _current == null) return;
        _current.disposeThumbs();
        _pop = null;
        _current = null;
    }

    /**
     * With pageIndex 2 and position 3, this returns 3 + 1 * 14 = 17.
     */
    public int getChiledIndex(int i, int pageIndex)
    {
        return pageIndex == 0 ? i : (i + (pageIndex - 1) * PAGE_LENGTH);
    }

    /**
     * Shows the popup before building its pages and highlights nPage without scrolling to it. Its
     * dismiss listener also clears the static fields, so a later changeThumbFocus becomes a no-op.
     */
    private static void ShowReaderThumbnailsViewPopup(Context context, int x, int y, ThumbListener thumbListener, String[] files,int nPage, boolean twoPages, boolean isSingleInlandScapeMode)
    {
        popReaderThumbPagingView pview = new popReaderThumbPagingView(context);
        pview.setListener(thumbListener);
        final PopupWindow pop;

        pop = new PopupWindow(pview, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        Animation grow_fade = AnimationUtils.loadAnimation(context, R.anim.grow_from_bottom);
        pview.setAnimation(grow_fade);

        _pop = pop;
        pop.setBackgroundDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        pop.setTouchable(true);
        pop.setFocusable(true);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                thumbListener.onPopClosed();
                _pop.dismiss();
                _pop = null;
                _current=null;
            }
        });
        pop.showAtLocation(pview, Gravity.BOTTOM, 0, y);

        pview.CreatePages(files);
        pview.goToPage(nPage, twoPages, isSingleInlandScapeMode);

        _current=pview;
    }
}
