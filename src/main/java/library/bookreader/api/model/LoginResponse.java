/*
 * Maps an error XML reply whose single message element carries a numeric code and a content
 * string, both as required attributes.
 */
package library.bookreader.api.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "error")
public class LoginResponse {
    @Element
    public Message message;

    @Root(name = "message")
    public static final class Message {
        @Attribute
        public int code;
        @Attribute
        public String content;
    }
}
