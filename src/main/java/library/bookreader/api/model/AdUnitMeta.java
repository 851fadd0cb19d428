/*
 * Holds banners keyed by string, each with an id, landscape and portrait strings, a url and rotate
 * value.
 */
package library.bookreader.api.model;

import java.util.Map;

public class AdUnitMeta {
    public Map<String, Banner> ads;

    public final static class Banner {
        public long id;
        public String landscape;
        public String portrait;
        public String url;
        public int rotate;
    }
}
