/*
 * Maps a FlipBook XML document to its ID and its inline page elements, each with required Url,
 * pageNumber and pageID attributes, an optional text element and an optional urlID attribute.
 */
package library.bookreader.api.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "FlipBook")
public class BookText {
    @Attribute
    public String ID;
    
    @ElementList(inline = true)
    public List<Page> pages;

    @Root(name = "page")
    public static final class Page {
        @Attribute
        public String Url;
        @Attribute
        public int pageNumber;
        @Attribute
        public String pageID;
        @Element(required = false)
        public String text;
        @Attribute(required = false)
        public String urlID;
    }
}
