/*
 * Turns a catalogue XML string with a package root into Product objects by walking it with a pull
 * parser rather than the annotation mapping. getPackageFromXml calls the private loader and wraps
 * its list, and any parse failure comes back as null. Inside the loader, a Product is created at
 * each product start tag, filled from its child tags and appended at its end tag. A flag records
 * whether the parser is inside an image element, so that a loc tag goes to the image or to the
 * product.
 */
package library.bookreader.api.model;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@Root(name = "package", strict = false)
public class Package {

    @ElementList(name = "Store")
    public List<Product> Store;

    /**
     * Returns null when loading failed, otherwise a new Package whose Store is the parsed list; a
     * well-formed package root with no products gives a Package with an empty Store.
     */
    public static Package getPackageFromXml(String strXml) {
        List<Product> allProducts = LoadPackageFromXml(strXml);

        Package pack;
        if (allProducts == null) {
            pack = null;
        } else {
            pack = new Package();
            pack.Store = allProducts;
        }
        return pack;
    }

    private static List<Product> LoadPackageFromXml(String strXml) {
        // Set between an image start tag and its end tag; a loc read while it is set becomes the
        // image location, otherwise the product's own loc.
        boolean IsImageTagParsed = false;

        String strRootName = "package";
        ArrayList<Product> pack = new ArrayList<Product>();
        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(strXml));

            // nextTag moves to the first start tag and require throws unless its name is package;
            // the catch below turns that into a null result.
            xpp.nextTag();
            xpp.require(XmlPullParser.START_TAG, null, strRootName);
            int eventType = xpp.getEventType();
            // Product being filled; reset to null after it is added, so each product start tag
            // begins a fresh object.
            Product p = null;
            // Store current tag
            String strCurrentTag;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Switch depending on the type of the xml event
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:

                    break;
                case XmlPullParser.END_DOCUMENT:
                    if (pack.size() == 0)
                        return null;
                    break;
                case XmlPullParser.START_TAG:
                    // Get current tag
                    strCurrentTag = xpp.getName();

                    // Check null or empty
                    if (strCurrentTag == null)
                        break;
                    else if (strCurrentTag.trim().length() == 0) {
                        break;
                    }

                    // Begin retrieving the tag value
                    if (strCurrentTag.equals("product")) {
                        // The ID comes from the product tag's attribute, so it is read here before
                        // the parser moves on.
                        p = new Product();
                        p.ID = xpp.getAttributeValue(null, "ID");
                    } else if (strCurrentTag.equals("ref")) {
                        p.ref = readText(xpp);
                    } else if (strCurrentTag.equals("loc")) {
                        // For example, a loc tag nested inside image fills a new Image, while a
                        // loc tag directly under product is stored through set_loc.
                        if (IsImageTagParsed) {
                        	Product.Image image = new Product.Image();
                            image.loc = readText(xpp);
                            p.image = image;
                        } else {
                            p.set_loc(readText(xpp));
                        }
                    } else if (strCurrentTag.equals("videourl")) {
                        p.videourl = readText(xpp);
                    } else if (strCurrentTag.equals("release_date")
                            || strCurrentTag.equals("expiry_date")) {
                        // These tags are skipped
                    } else if (strCurrentTag.equals("locandroid")) {
                        p.set_locandroid(readText(xpp));
                    } else if (strCurrentTag.equals("category")) {
                        p.category = readText(xpp);
                    } else if (strCurrentTag.equals("image")) {
                        IsImageTagParsed = true;
                    } else if (strCurrentTag.equals("desc")) {
                        p.desc = readText(xpp);
                    } else if (strCurrentTag.equals("pub_date")) {
                        p.pub_date = readText(xpp);
                    } else if (strCurrentTag.equals("free")) {
                        // free carries its value only in the content attribute, so no text is read
                        // for it.
                        Product.Free f = new Product.Free();
                        f.content = xpp.getAttributeValue(null, "content");
                        p.free = f;
                    } else if (strCurrentTag.equals("price")) {
                        p.price = readText(xpp);
                    } else if (strCurrentTag.equals("language")) {
                        p.language = readText(xpp);
                    } else if (strCurrentTag.equals("book_main_category")) {
                        p.book_main_category = readText(xpp);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Closing product commits the current Product; closing image clears the flag,
                    // so later loc tags go back to the product.
                    if (xpp.getName().equals("product")) {
                        // End of a product: add it to the list
                        if (p != null) {
                            pack.add(p);
                            p = null;
                        }

                    } else if (xpp.getName().equals("image")) {
                        IsImageTagParsed = false;
                    }
                    break;

                }
                // Move to next tag element
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            // A parse error or any other exception discards the products collected so far and
            // yields null.
            pack = null;
        } catch (Exception e) {
            pack = null;
        }

        return pack;
    }

    /**
     * Reads the text of the element whose start tag is current and leaves the parser on its end
     * tag, so the main loop's next() moves past it; an element with no text, such as an empty
     * price, gives an empty string and leaves the parser on the event it reached.
     */
    private static String readText(XmlPullParser xpp) throws IOException,
            XmlPullParserException {
        String result = "";
        if (xpp.next() == XmlPullParser.TEXT) {
            result = xpp.getText();
            xpp.nextTag();
        }
        return result;
    }
}
