/*
 * Maps a FlipBook XML document to its ID and an optional inline list of pagedescription elements,
 * each with a page number and content text.
 */
package library.bookreader.api.model;

import android.graphics.Bitmap;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "FlipBook")
public class TOC {

    @Attribute
    public String ID;
    
    //  <pagedescription page="1" content="Arsenal 3-1 Aston Villa" >
    @ElementList(inline = true, required = false)
    public List<PageDescription> pages;

    /**
     * strict false lets unknown attributes and children be ignored instead of failing the parse;
     * thumb has no annotation, so the mapping never fills it.
     */
    @Root(name = "pagedescription", strict = false)
    public static final class PageDescription {
        @Attribute
        public int page;
        @Attribute
        public String content;
        public Bitmap thumb;
    }
}
