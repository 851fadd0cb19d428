/*
 * Simple XML binding for an RSS feed. The root "rss" element carries a version attribute and one
 * channel, which holds a title, link, description and the list of items. Each item's pubDate is
 * kept as text and parsed only when getPubDate is called.
 */
package com.lanteria.eduapp.rss;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "rss", strict = false)
public class RSS {

    @Attribute
    public String version;

    @Element
    public Channel channel;

    public static class Channel {

        @Element
        public String title;

        @Element
        public String link;

        @Element
        public String description;

        /**
         * With inline = true, each item element sits directly inside channel with no wrapping list
         * element.
         */
        @ElementList(inline = true)
        public List<Item> items;

        public static class Item {

            @Element
            public String pubDate;

            @Element
            public String title;

            @Element
            public String description;

            @Element
            public String link;

            /**
             * One formatter is shared by all items. Locale.US makes day and month names parse as
             * English whatever the device locale is.
             */
            private static SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

            /**
             * A pubDate that does not match the pattern causes an unchecked RuntimeException
             * carrying no cause, rather than a null return.
             */
            public Date getPubDate() {
                try {
                    return formatter.parse(pubDate);

                } catch (ParseException e) {
                    throw new RuntimeException();
                }
            }

        }

    }

}
