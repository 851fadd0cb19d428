/*
 * Describes one catalogue item, filled either by the Simple XML annotations or by the pull parser
 * in Package, and locates its files on disk. Paths derive from the root directory returned for the
 * ID: content sits in a subfolder named after the ID, with the PDF under pdfs, numbered HTML pages
 * beside it and video thumbnails in vtdir. findHtmlPages must run before getHtmlPages, which
 * otherwise throws. Instances, including their Free and Image parts, go through Java
 * serialization, and the cached page list is not transient, so it is serialized too.
 */
package library.bookreader.api.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lanteria.eduapp.ConnectionDetector;
import com.lanteria.eduapp.LanteriaApp;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import library.bookreader.R;
import library.bookreader.utils.BRLog;
import library.bookreader.utils.GeneralUtils;
import library.bookreader.utils.HttpUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Product implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = Product.class.getCanonicalName();

    @Attribute
    public String ID;

    @Element
    public Image image;
    @Element(required = false)
    public String videourl;
    @Element(required = false)
    public String desc;
    @Element(required = false)
    public String ref;
    @Element(required = false)
    public String pub_date;
    
    @Element(required = false)
    public String urltoappstore;
    
    //// for free book and subscription
    @Element(name = "free")
    public Free free;

    @Element(required = false)
    public String price;

    @Element(required = false)
    public String group_name;

    @Element(required = false)
    public String category;

    @Element(required = false)
    public String book_main_category;

    @Element(required = false)
    public String language;

    @Element(required = false)
    public String bookid;

    @Element(required = false)
    public String htmlurl;

    @Element(required = false)
    public String pdfurl;

    /**
     * Page paths cached by findHtmlPages; it has no annotation, so the XML mapping leaves it
     * unset.
     */
    private List<String> htmlPages;

    /**
     * getLoc uses this value only when locandroid is null or empty.
     */
    @Element(required = false)
    private String loc;
    public void set_loc(String val) {
        this.loc = val;
    }

    @Element(required = false)
    private String locandroid;
    public void set_locandroid(String val) {
        this.locandroid = val;
    }

    @Element(required = false)
    public Image image_preview;
    @Element(required = false)
    public Image image_cover;

    /**
     * A videourl made only of whitespace counts as no video.
     */
    public boolean isVideoContent() {
        return videourl != null && videourl.trim().length() != 0 ? true : false;
    }

    /**
     * Deletes any existing root directory with its contents and recreates it empty; a failed
     * mkdirs is only logged, so callers get no error.
     */
    public void createUnzipDirectory() {
        File d = new File(getUnzipLocation());
        if (d.exists())
            GeneralUtils.forceDeleteDirectory(d);
        if (d.mkdirs() == false)
            BRLog.d(TAG, "failed to create unzip directory");
    }

    public File getRootDirectory() {
        return LanteriaApp.getDataDirectory(this.ID);
    }

    public String getUnzipLocation() {
        String unzipLocation = getRootDirectory().getAbsolutePath();
        BRLog.d(TAG, "unzip location " + unzipLocation);
        return unzipLocation;
    }

    /**
     * For ID 42 this gives the root path followed by /42/, the folder that the PDF and HTML pages
     * are found under.
     */
    public String getLocation() {
        return getUnzipLocation() + File.separator + this.ID + File.separator;
    }

    public String getCoverName() {
        return this.ID + "_cover_.jpg";
    }

    public String getThumbCoverName() {
        return "thumb.jpg";
    }

    /**
     * The cover is looked up in the data directory returned with no ID, not in the per-ID root,
     * under the name ID_cover_.jpg.
     */
    public boolean isBookCoverExist() {
        File coverFile = new File(LanteriaApp.getDataDirectory(),
                getCoverName());
        if (coverFile.exists())
            return true;
        else
            return false;
    }

    public File getCoverFile() {
        return new File(LanteriaApp.getDataDirectory(), getCoverName());
    }

    public String getZipName() {
        return this.ID + ".zip";
    }

    /**
     * For ID 42 this is root/42/pdfs/42__.pdf.
     */
    public File getFile() {
        File clickedFile = new File(getUnzipLocation() + File.separator + this.ID + File.separator
                + "pdfs" + File.separator + this.ID + "__.pdf");
        return clickedFile;
    }

    /**
     * The compare is case-sensitive, so only the exact string pdf selects the PDF check.
     */
    private boolean usingPDFFormat() {
        return LanteriaApp.getBookFormat().equals("pdf");
    }

    /**
     * In PDF format the specific PDF file must exist; in any other format an existing root
     * directory is enough.
     */
    public boolean available() {
        return usingPDFFormat() ? this.getFile().exists()
                : this.getRootDirectory().exists();
    }

    /**
     * True only for the exact string YES in the free element's content attribute.
     */
    public boolean isFree() {
        return this.free.content.equals("YES") ? true : false;
    }

    public String getLoc() {
        return !TextUtils.isEmpty(locandroid) ? locandroid : loc;
    }

    @Root
    public static final class Free implements Serializable {
        private static final long serialVersionUID = 1L;
        @Attribute
        public String content;
    }

    @Root
    public static final class Image implements Serializable {
        private static final long serialVersionUID = 1L;

        @Element(required = false)
        public String loc;
    }

    /**
     * Runs once per instance because a cached list returns early. It probes page1.html upward, and
     * the count is the number of entries in the content folder plus 9: with 3 entries it checks
     * page1 to page12 and stores twelve items. A missing page stores an empty string, so index i
     * always holds page i+1. If the folder cannot be listed, an empty list is cached.
     */
    public void findHtmlPages() {
        if (htmlPages != null)
            return;
        File clickedFile = new File(getUnzipLocation() + File.separator + ID + File.separator);
        List<String> pages = new ArrayList<String>();

        File[] files = clickedFile.listFiles();
        if (files != null) for (int page = 1; page < files.length + 10; ++ page)
        {
            File pageFile = new File(clickedFile, String.format("page%d.html", page));
            boolean pageExists = pageFile.exists();
            if (pageExists) pages.add(pageFile.getAbsolutePath());
            else pages.add("");
        }
        htmlPages = pages;
    }

    public List<String> getHtmlPages() {
        if (htmlPages == null) throw new IllegalStateException();
        return htmlPages;
    }

    /**
     * Does nothing unless the product has an image loc; the download runs only when the cover file
     * is absent, so an existing cover is kept as it is.
     */
    public static void downloadCover(Product book) {
        if (book != null && book.image != null && book.image.loc != null) {
            File coverFile = new File(LanteriaApp.getDataDirectory(),
                    book.getCoverName());
            File dir = coverFile.getParentFile();
            if (!dir.exists()) dir.mkdirs();
            if (!coverFile.exists()) HttpUtils.downloadFile(book.image.loc, coverFile);
        }
    }

    /**
     * Returns null when vtdir neither exists nor can be created, which callers treat as having no
     * thumbnail cache.
     */
    File createVideoThumbDir() {
        File thumbDir = new File(this.getUnzipLocation() + File.separator + this.ID + File.separator
                + "vtdir");
        if (!thumbDir.exists()) thumbDir.mkdir();
        if (!thumbDir.exists()) thumbDir = null;
        return thumbDir;
    }

    /**
     * A cached vid.jpg is used when present; otherwise it is downloaded from the YouTube thumbnail
     * address with vid substituted, and only while connected. The bundled default bitmap is
     * returned when there is no thumbnail folder, the download fails or decoding yields null.
     */
    public Bitmap getVideoListThumb(String vid) {
        Bitmap defaultBmp = BitmapFactory.decodeResource(LanteriaApp.getContext().getResources(),
                R.drawable.youtube_default);

        // where to store the thumbnail image
        File thumbDir = createVideoThumbDir();
        if (thumbDir != null) {
            File thumbFile = new File(thumbDir.getAbsolutePath() + File.separator + vid + ".jpg");
            if (thumbFile.exists()
                    || ConnectionDetector.isConnectedToInternet(LanteriaApp.getContext())
                    && HttpUtils.downloadFile(
                            "http://img.youtube.com/vi/VIDEO_ID/default.jpg"
                                    .replace("VIDEO_ID", vid), thumbFile)) {
                Bitmap bm = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                if (bm != null)
                    defaultBmp = bm;
            }
        }
        return defaultBmp;
    }

}
