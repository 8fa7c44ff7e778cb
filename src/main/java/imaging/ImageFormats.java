package imaging;

import java.io.FileInputStream;
import java.io.IOException;

public class ImageFormats {
    /**
     * True when the file starts with a GIF signature ("GIF87a" or "GIF89a").
     */
    public static boolean isGif(String path) {
        byte[] head = new byte[6];
        try (FileInputStream in = new FileInputStream(path)) {
            // A file shorter than six bytes, or a short first read, counts as not a GIF.
            if (in.read(head) != 6) {
                return false;
            }
        } catch (IOException e) {
            // A missing or unreadable file is reported as not a GIF too.
            return false;
        }
        return head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8'
                && (head[4] == '7' || head[4] == '9') && head[5] == 'a';
    }
}
