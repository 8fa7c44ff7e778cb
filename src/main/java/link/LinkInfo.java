package link;

import app.helpers.UrlUtil;

/**
 * A link the user touched or selected: its text, its start offset in the text, and its URL.
 */
public class LinkInfo {
    public final String text;
    public final int index;
    public final String url;

    public LinkInfo(String text, int index, String url) {
        this.text = text;
        this.index = index;
        this.url = url;
    }

    /**
     * True when the URL names an image file (an extension the image cache takes).
     */
    public boolean isImage() {
        // A null URL is never an image; otherwise the extension check decides.
        return url != null && UrlUtil.getAllowedExtension(url) != null;
    }
}
