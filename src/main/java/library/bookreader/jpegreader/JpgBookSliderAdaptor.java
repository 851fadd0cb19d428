/*
 * Supplies the ViewPager with one JpgBookSliderPageView per slide and maps each slide position to
 * the page index that view should open. In orientation 0 a slide holds a spread of two pages, so
 * the slide count is roughly halved and positions are converted to odd left-page numbers. The
 * adapter passes its PageAdapter and reader listener on to each new view. It reports the primary
 * view's page and layout to a finish listener, and records the last primary position in static
 * fields shared by every instance. set_listener has to run before the pager builds items, because
 * setPrimaryItem calls _finishListener.
 */
package library.bookreader.jpegreader;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import library.bookreader.api.model.Product;
import library.bookreader.utils.GeneralUtils;

public class JpgBookSliderAdaptor extends PagerAdapter {

    Context _context = null;
    Product _book;
    JpegReaderView.PageAdapter _pa;
    /**
     * Number of slides the pager shows, which is not the number of book pages when pages are
     * paired.
     */
    int _pageCount = 0;
    JpgBookSliderAdaptorFinishUpdate _finishListener;

    public static int LAST_PAGE_NO = 0;
    /**
     * Static, so the value outlives this adapter and any other instance overwrites it.
     */
    public static int LAST_POSITION = 0;
    public static int Last_MAIN_PAGE_NO = 0;
    public static boolean IS_NORMAL_INDEX=true;

    boolean _NewCall=true;
    boolean _NewMainPage = false;

    public static interface JpgBookSliderAdaptorFinishUpdate{
        public void onFinishUpdate();
        public void onSetPrimaryItem(int currentPage, boolean isTwoPage, boolean isSinglePageInLandscape);
    }

    JpgBookSliderAdaptor(Context context,  Product book, JpegReaderView.PageAdapter pa) {
        this._context = context;
        _book = book;
        _pa = pa;
        _pageCount = pa.getCount();
        // orientation 0 shows two pages per slide
        if (GeneralUtils.GetScreenOrientation(context) == 0) {
            // Slide 0 holds the cover alone and each later slide holds a spread. For example, 9
            // pages give 9 / 2 + 1 = 5 slides: page 0, then 1-2, 3-4, 5-6 and 7-8.
            _pageCount = (_pageCount / 2) + 1;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object arg1) {
        return view == arg1;
    }

    public int getCount() {
        // Without a book the pager is empty, whatever _pageCount holds.
        return _book == null ? 0 : _pageCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        JpgBookSliderPageView jbspv = (JpgBookSliderPageView)object;
        if(jbspv!=null){
            // Frees the page bitmaps as soon as the pager drops the slide, so off-screen slides
            // hold no image memory.
            jbspv.KillBitmaps();
        }

        ((ViewPager) container).removeView((JpgBookSliderPageView) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        JpgBookSliderPageView jbspv = new JpgBookSliderPageView(_context);
        RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        Params.setMargins(10, 0, 10, 0);
        jbspv.setLayoutParams(Params);
        jbspv.setAdapter(_pa);
        // In the two-page orientation a position past the last spread gets no view, and null is
        // returned in place of one.
        if (jbspv.isPageExists(position)) {
            jbspv.setListener(_listener);
            int pageToShow = position;
            if (GeneralUtils.GetScreenOrientation(_context) == 1) {
                pageToShow = position;
            } else {
                // Maps a slide to its left page: position 3 opens page 3 * 2 - 1 = 5, and position
                // 0 keeps page 0, the cover.
                if(position!=0 && position-1!=getCount()){
                    pageToShow = (position * 2 - 1);
                }
            }
            jbspv.ShowPage(pageToShow, false);
            jbspv.setTag("aa"+position);
            ((ViewPager) container).addView(jbspv);
            return jbspv;
        }
        return null;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if(_finishListener!=null)
            _finishListener.onFinishUpdate();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
        // Flags that the pager has begun a new update pass.
        _NewMainPage=true;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        JpgBookSliderPageView v = (JpgBookSliderPageView) object;
        // Reports what the view actually loaded, which can differ from the position mapping
        // because the view moves even left pages back by one.
        _finishListener.onSetPrimaryItem(v.getCurrentPage(), v.isTwoPage(), v.isSinglePageInLandscape());
        LAST_POSITION = position;
        // Last_MAIN_PAGE_NO is derived only when _NewCall is false, using the same slide-to-page
        // mapping as instantiateItem.
        if(!_NewCall){
            if (GeneralUtils.GetScreenOrientation(_context) == 1) {
                Last_MAIN_PAGE_NO = position;
            } else {
                if(position == 0){
                    Last_MAIN_PAGE_NO = 0;
                } else if(position!=0 && position-1!=getCount()){
                    Last_MAIN_PAGE_NO = (position * 2 - 1);
                }
            }
        }
    }

    private JpegReaderView.Listener _listener;

    /**
     * Both listeners are stored for later: _listener is handed to views created afterwards, and fl
     * receives update and primary-item callbacks.
     */
    public void set_listener(JpegReaderView.Listener _listener, JpgBookSliderAdaptorFinishUpdate fl) {
        this._listener = _listener;
        _finishListener = fl;
    }
}
