/*
 * Decodes a GIF file into full-screen ARGB_4444 frame bitmaps. decode reads the header and the
 * global color table, then readContents walks the blocks. Each image descriptor passes through
 * readImage, decodeImageData (LZW into palette indices), renderFrame (draws over the previous
 * frame according to its disposal method), writeBitmap and commitFrame. Each frame's raw pixels
 * are appended to a temp file, so only recent bitmaps stay in memory and older ones are reloaded
 * on demand. Errors accumulate in status. On any non-OK result the frames and the temp file are
 * dropped, and progress is reported at most every 500 ms.
 */
package com.gmail.aosoan.ciisaa.imageviewer;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.gmail.aosoan.util.AoLog;

import app.base.TempDirectory;

import app.util.FileOps;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GifDecoder {
    public interface ProgressListener {
        public void onProgress(long fileSize, long readLength);
    }

    /**
     * One decoded frame. Width, height, config, path and offset are kept so that getBitmap can
     * rebuild the bitmap from the temp file after recycleBitmap has freed it.
     */
    public static class GifFrame {
        private Bitmap bitmap;                  // Color.Argb4444
        private final int width, height;        // ビットマップの実サイズ
        private final Bitmap.Config config;
        public final int delay;
        private final String path; // bitmap が dispose された後、ファイルから再度読み出すため
        private final long offset;

        GifFrame (Bitmap bitmap, int delay, String path, long offset) {
            this.bitmap = bitmap;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            this.config = bitmap.getConfig();
            this.delay = delay;
            this.path = path;
            this.offset = offset;
        }

        public void release() {
            this.recycleBitmap();
        }
        public void recycleBitmap() {
            if (this.bitmap != null) {
                this.bitmap.recycle();
                this.bitmap = null;
            }
        }
        /**
         * Lazily reloads a recycled bitmap from its temp-file offset; if the read throws, the
         * error is only logged and null is returned.
         */
        public Bitmap getBitmap() {
            if (this.bitmap == null) {
                try {
                    this.bitmap = GifDecoder.readBitmapFromFile(this.path, this.offset, this.width, this.height, this.config);
                }
                catch (IOException e) {
                    AoLog.d(e.toString());
                }
            }
            return this.bitmap;
        }
        public void load() {
            this.getBitmap();
        }
    }

    /**
     * Taken from a NETSCAPE2.0 application extension when present, otherwise it stays 1.
     */
    protected int loopCount = 1;    // 繰返し回数
    protected BufferedInputStream input;
    private FileChannel inputChannel;
    protected int status;
    protected int frameCount;

    // 個別フレーム情報 
    protected int screenWidth;    // GIF89a 論理スクリーン (Logical Screen) サイズ
    protected int screenHeight;   
    protected boolean hasGlobalColorTable;
    protected int globalColorTableSize;
    protected int[] globalColorTable;
    protected int[] localColorTable;
    protected int[] activeColorTable;  // 表示に使われるテーブル(global/local)
    protected int backgroundColor;
    protected int lastBackgroundColor;
    protected int bgColorIndex;
    protected int pixelAspectRatio;
    protected boolean hasLocalColorTable;
    protected int currentFrameIndex;
    protected boolean interlaced;
    protected int localColorTableSize;
    protected int frameLeft;
    protected int frameTop;
    protected int frameWidth;
    protected int frameHeight;
    /**
     * One palette index per frame pixel, filled by decodeImageData and reused across frames while
     * it is large enough.
     */
    protected byte[] indexPixels; // ビットマップ index
    private int[] framePixels; // bitmap pixels
    private String tempFilePath;
    private FileChannel tempChannel;
    protected Rect frameRect;
    /**
     * Holds GifFrame objects in file order, so the list index equals the frame index.
     */
    protected ArrayList frames;
    protected Bitmap currentBitmap;
    protected Bitmap lastBitmap;

    /**
     * Byte size of one pixel in the temp file: ARGB_8888 takes 4 and anything else 2, which covers
     * the ARGB_4444 frames built here. For example, a 100x50 ARGB_4444 frame occupies 10000 bytes.
     */
    private static int bytesPerPixel(Bitmap.Config config) {
        return (config == Bitmap.Config.ARGB_8888) ? 4 : 2;
    }

    private void releaseFrames() {
        if (frames == null) return;
        // Frees the bitmaps but keeps the list entries, so getFrame still returns frames that
        // reload from the temp file while it exists.
        for (GifFrame frame : (List<GifFrame>)frames) frame.release();
    }

    /**
     * Closes the channel before deleting the file, and nulls both so that the next readImage
     * creates a fresh temp file.
     */
    private void deleteTempFile() {
        if (tempChannel != null) {
            try {
                tempChannel.close();
            }
            catch (IOException e) {
                AoLog.d(e.toString());
            }
            tempChannel = null;
        }
        if (tempFilePath != null) {
            File file = new File(tempFilePath);
            if (file.exists()) file.delete();
            tempFilePath = null;
        }
    }

    /**
     * Drops only the scratch pixel buffers; the frames and the temp file survive, so a successful
     * decode keeps its frames.
     */
    private void clearBuffers() {
        indexPixels = null;
        framePixels = null;
        pixelBuffer = null;
    }

    /**
     * Reads exactly width*height*bytesPerPixel bytes starting at offset, in the layout that
     * writeBitmap produced. Closing the channel also closes the file; the file is closed directly
     * only if getChannel was never reached.
     */
    static Bitmap readBitmapFromFile(String path, long offset, int width, int height, Bitmap.Config config)
            throws IOException {
        RandomAccessFile file = null;
        FileChannel channel = null;
        ByteBuffer buffer;
        try {
            file = new RandomAccessFile(path, "r");
            channel = file.getChannel();

            buffer = ByteBuffer.allocate(width * height * bytesPerPixel(config));
            channel.position(offset);
            channel.read(buffer);
        }
        finally {
            if (channel == null) {
                if (file != null) file.close();
            }
            else {
                channel.close();
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        // Rewinds after the read, because copyPixelsFromBuffer starts at the buffer's current
        // position.
        buffer.position(0);
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }

    /** 読込失敗か */
    public boolean hasError() {
        return status != STATUS_OK;
    }

    /** 現在読み込みをしているフレーム (0〜, -1:MetaData) を取得 */
    public int getCurrentFrameIndex() {
        return this.currentFrameIndex;
    }

    /** 読み込み済フレームを取得. index=0〜 の範囲であること */
    public GifFrame getFrame(int index) {
        // Out-of-range indices give null instead of throwing.
        return (index < 0 || index >= frameCount) ? null : (GifFrame)frames.get(index);
    }

    /** 読み込み済フレーム数を取得 */
    public int getFrameCount() {
        return frameCount;
    }

    //===== 状態変数 =====  
    protected static final int STATUS_OK = 0;         // —— 状態: 完了
    protected static final int STATUS_FORMAT_ERROR = 1; //        書式エラー  　(途中までの表示は可)
    protected static final int STATUS_OPEN_ERROR = 2;   //        表示不可

    /**
     * GIF LZW codes are at most 12 bits wide, so the code table holds 4096 entries.
     */
    protected static final int MaxStackSize = 4096;

    /**
     * A data sub-block's length byte is at most 255, so 256 bytes always hold a whole sub-block.
     */
    protected final byte[] block = new byte[256];
    protected int blockSize;

    // LZW decoder working arrays
    protected short[] prefix;
    protected byte[] suffix;
    protected byte[] pixelStack;

    protected int disposalMethod = 0;
    protected int lastDisposalMethod = 0;

    protected int transparentIndex;
    protected boolean hasTransparency = false;
    protected int delay = 0;

    /**
     * Prepares for a new decode; currentFrameIndex -1 means no image descriptor has been read yet.
     */
    protected void resetState() {
        status = STATUS_OK;
        lastProgressTime = 0;
        currentFrameIndex = -1;
        frameCount = 0;
        frames = new ArrayList();
        globalColorTable = null;
        localColorTable = null;

        deleteTempFile();
    }

    /**
     * Reads GIF file from specified file.
     * 
     * @return read status
     * @throws InterruptedException 
     */
    public int decode(String filePath) throws InterruptedException {
        FileInputStream fileInput;
        try { fileInput = new FileInputStream(filePath); }
        catch (FileNotFoundException e) {
            AoLog.d(e.toString());
            this.status = STATUS_OPEN_ERROR;
            return STATUS_OPEN_ERROR;
        }
        BufferedInputStream input = new BufferedInputStream(fileInput);

        // Cleared before resetState so that its notifyProgress-related state does not point at a
        // previous file's streams.
        this.input = null;
        this.inputChannel = null;
        try {
            resetState();
            this.input = input;
            this.inputChannel = fileInput.getChannel();
            // The first report shows position 0 before any parsing.
            notifyProgress();

            readHeader();
            if (!hasError()) {
                readContents();
                if (frameCount < 0) status = STATUS_FORMAT_ERROR;
                if (this.status == STATUS_OK) notifyProgress();
            }
        }
        catch (InterruptedException e) {
            status = STATUS_OPEN_ERROR;
            throw e;
        }
        catch (IOException e) {
            AoLog.d(e.toString());
            status = STATUS_OPEN_ERROR;
        }
        finally {
            try {
                input.close();
                this.input = null;

                if (this.inputChannel != null) {
                    this.inputChannel.close();
                    this.inputChannel = null;
                }
                // Only the channel is closed on success; the temp file stays, because the frames
                // reload their bitmaps from it.
                if (tempChannel != null) {
                    tempChannel.close();
                    tempChannel = null;
                }
            }
            catch (IOException e) {
                AoLog.d(e.toString());
            }
            clearBuffers();

            if (this.status != STATUS_OK) {
                releaseFrames();
                deleteTempFile();
            }
        }
        return status;
    }

    /** Read next frame image */
    protected void readImage() throws IOException {
        // Incremented before validation, so the index counts every descriptor reached, even one
        // that fails; ImageLoader uses this to detect a partial read.
        currentFrameIndex++;
        frameLeft = readShort(); // (sub)image position & size
        frameTop = readShort();
        frameWidth = readShort();
        frameHeight = readShort();
        // readShort returns a negative value at end of stream, so this check also catches a
        // truncated descriptor. The product check keeps frameWidth*frameHeight within an int array
        // size.
        if (frameLeft < 0 || frameTop < 0 || frameWidth < 0 || frameHeight < 0
                || (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
            status = STATUS_FORMAT_ERROR;
            return;
        }

        int packed = this.input.read();
        hasLocalColorTable = (packed & 0x80) != 0; // 1 - local color table flag
        interlaced = (packed & 0x40) != 0; // 2 - interlace flag
        // 3 - sort flag
        // 4-5 - reserved
        localColorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);
        // 3 bits : table size

        if (hasLocalColorTable) { // read table
            localColorTable = this.readColorTable(localColorTableSize);
            activeColorTable = localColorTable;
        } else {
            // 任意色を背景色(透)に
            activeColorTable = globalColorTable;
            // Without a local table, a background index equal to the transparent index makes the
            // background transparent; disposal method 2 later paints with this value.
            if (bgColorIndex == transparentIndex) backgroundColor = 0;
        }
        // The transparent entry is zeroed only for this frame. renderFrame treats color 0 as
        // leaving the underlying pixel, and the saved color is put back after the frame is stored.
        boolean transparent = hasTransparency && activeColorTable != null
                && transparentIndex >= 0 && transparentIndex < activeColorTable.length;
        int save = 0;
        if (transparent) {
            save = activeColorTable[transparentIndex];
            activeColorTable[transparentIndex] = 0; // transparent
        }
        if (activeColorTable == null) status = STATUS_FORMAT_ERROR; // no color table defined

        if (hasError()) return;

        decodeImageData(); // decode pixel data
        skipBlocks();

        if (hasError()) return;

        // Counted only after the pixel data decoded without error.
        frameCount++;
        // create new image to receive frame data
        renderFrame();

        // Created lazily on the first good frame, so a GIF with no frames never touches the temp
        // directory.
        if (tempFilePath == null) {
            tempFilePath = TempDirectory.getTmpDir() + FileOps.uniqueName(null);
            tempChannel = new RandomAccessFile(tempFilePath, "rw").getChannel();
        }
        // Frames are appended in order, so each offset is the sum of earlier frame sizes; for
        // example, on a 100x100 screen frame 1 starts at byte 20000.
        long offset = tempChannel.position();
        writeBitmap(this.currentBitmap, tempChannel);
        frames.add(new GifFrame(this.currentBitmap, delay, tempFilePath, offset));
        // Keeps only the two newest bitmaps in memory. For example, when frameCount becomes 3,
        // frame 0 is recycled while frames 1 and 2 stay loaded for disposal methods 1 and 3.
        if (frameCount > 2) ((GifFrame)frames.get(frameCount - 3)).recycleBitmap();

        if (transparent) activeColorTable[transparentIndex] = save;
        commitFrame();
        // Throttles progress callbacks to one per PROGRESS_INTERVAL.
        long time = System.currentTimeMillis();
        if ((time - lastProgressTime) >= PROGRESS_INTERVAL) {
            lastProgressTime = time;
            notifyProgress();
        }
    }

    /**
     * Reads Graphics Control Extension values
     */
    protected void readGraphicControl() throws IOException {
        // The extension has a fixed layout: size byte, packed byte, 2-byte delay, transparent
        // index and terminator, so no block loop is needed.
        input.read(); // block size
        int packed = input.read(); // packed fields
        // Bits 2-4 hold the disposal method; for example, packed 0x09 gives disposal 2 with the
        // transparency flag set.
        disposalMethod = (packed & 0x1c) >> 2; // disposal method
        if (disposalMethod == 0) {
            disposalMethod = 1; // elect to keep old image if discretionary
        }
        hasTransparency = (packed & 1) != 0;
        // GIF delays are in hundredths of a second; for example, a stored 5 becomes 50 ms.
        delay = this.readShort() * 10; // delay in milliseconds
        transparentIndex = input.read(); // transparent color index
        input.read(); // block terminator
    }

    /**
     * Reads GIF file header information.
     */
    protected void readHeader() throws IOException {
        // Only the "GIF" prefix of the 6-byte signature is checked; the version letters are read
        // and ignored.
        String id = "";
        for (int i = 0; i < 6; i++) {
            id += (char) input.read();
        }
        if (!id.startsWith("GIF")) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        readLogicalScreen();
        if (hasGlobalColorTable && !hasError()) {
            globalColorTable = readColorTable(globalColorTableSize);
            // The index is checked only for the -1 that read returns at end of stream; any byte
            // value fits because tables always have 256 slots.
            if (globalColorTable != null && bgColorIndex >= 0) backgroundColor = globalColorTable[bgColorIndex];
        }
    }

    /**
     * Reads Logical Screen Descriptor
     */
    protected void readLogicalScreen() throws IOException {
        // logical screen size
        screenWidth = this.readShort();
        screenHeight = this.readShort(); 
        if (screenWidth <= 0 || screenHeight <= 0
                || (long) screenWidth * screenHeight > Integer.MAX_VALUE) {
            status = STATUS_FORMAT_ERROR;
        }
        int packed = input.read(); // packed fields
        hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table flag
        // 2-4 : color resolution
        // 5 : gct sort flag
        globalColorTableSize = 2 << (packed & 7); // 6-8 : gct size
        bgColorIndex = input.read(); // background color index
        pixelAspectRatio = input.read(); // pixel aspect ratio
    }

    /**
     * Reads color table as 256 RGB integer values
     * 
     * @param nColors
     *          int number of colors to read
     * @return int array containing 256 colors (packed ARGB with full alpha)
     */
    protected int[] readColorTable(int nColors) {
        int nBytes = 3 * nColors;
        int[] colorTable = null;
        byte[] c = new byte[nBytes];
        int n = 0;
        try {
            // A single read call may return fewer bytes than requested; any shortfall is treated
            // as a format error and null is returned.
            n = this.input.read(c);
        } catch (IOException e) {
            AoLog.d(e.toString());
        }
        if (n < nBytes) {
            status = STATUS_FORMAT_ERROR;
        } else {
            // Every pixel index (0-255) lands inside the array even when the table is smaller;
            // unused slots stay 0, which renderFrame treats as transparent.
            colorTable = new int[256]; // max size to avoid bounds checks
            int i = 0;
            int j = 0;
            while (i < nColors) {
                int r = ((int) c[j++]) & 0xff;
                int g = ((int) c[j++]) & 0xff;
                int b = ((int) c[j++]) & 0xff;
                // Opaque alpha ensures that a real color never equals 0, so 0 can mark
                // transparency in renderFrame.
                colorTable[i++] = (0xff000000 | (r << 16) | (g << 8) | b);
            }
        }
        return colorTable;
    }

    /**
     * Main file parser. Reads GIF content blocks.
     */
    protected void readContents() throws IOException, InterruptedException {
        BufferedInputStream input = this.input;
        // read GIF file content blocks
        boolean done = false;
        // Any step that sets a non-OK status ends the loop at the next block.
        while (!(done || hasError())) {
            // Checked once per block, so a worker thread can cancel a long decode between frames.
            if (Thread.interrupted()) throw new InterruptedException();

            int code = input.read();
            switch (code) {
            case 0x00: // ignored
                break;
            case 0x2C: // image separator
                readImage();
                break;
            case 0x21: // extension
                code = input.read();
                switch (code) {
                case 0xf9: // graphics control extension
                    readGraphicControl();
                    break;
                case 0xff: // application extension
                    readBlock();
                    String app = "";
                    // The first sub-block starts with an 11-byte application identifier and
                    // authentication code.
                    for (int i = 0; i < 11; i++) {
                        app += (char) block[i];
                    }
                    if (app.equals("NETSCAPE2.0")) {
                        readLoopCount();
                    } else {
                        skipBlocks(); // don't care
                    }
                    break;
                default: // uninteresting extension
                    skipBlocks();
                }
                break;
            case 0x3b: // terminator
                done = true;
                break;
            // An end-of-stream read of -1 also lands here, so a file without a terminator ends
            // with a format error.
            default: // bad byte
                status = STATUS_FORMAT_ERROR;
            }
        }
    }

    /** Reads Netscape extension to obtain iteration count */
    protected void readLoopCount() throws IOException {
        do {
            readBlock();
            // Sub-block id 1 carries a little-endian count; for example, the bytes 01 0A 00 give
            // loopCount 10.
            if (block[0] == 1) {
                int b1 = ((int) block[1]) & 0xff;
                int b2 = ((int) block[2]) & 0xff;
                this.loopCount = (b2 << 8) | b1;
            }
        } while ((blockSize > 0) && !hasError());
    }

    /** Reads next 16-bit value, LSB first */
    protected int readShort() throws IOException {
        // read 16-bit value, LSB first
        return input.read() | (input.read() << 8);
    }

    /** Reads next variable length block */
    protected int readBlock() throws IOException {
        // A value of -1 at end of stream leaves blockSize non-positive, so the loops that call
        // this stop without recording an error.
        blockSize = input.read();
        int n = 0;
        if (blockSize > 0) {
            try {
                int count = 0;
                // Loops because read may return fewer bytes than requested.
                while (n < blockSize) {
                    count = input.read(block, n, blockSize - n);
                    if (count == -1) break;
                    n += count;
                }
            } catch (IOException e) {
                AoLog.d(e.toString());
            }
            if (n < blockSize) status = STATUS_FORMAT_ERROR;
        }
        return n;
    }

    /**
     * Skips variable length blocks up to and including next zero length block.
     */
    protected void skipBlocks() throws IOException {
        // Consumes sub-blocks until the zero-length terminator, or until a short block sets an
        // error.
        do {
            readBlock();
        } while ((blockSize > 0) && !hasError());
    }

    /** Clears the state, no decoder is available */
    public void clear() {
        // Clear class members, prepare for garbage collection.
        globalColorTable = null;
        localColorTable = null;
        prefix = null;
        suffix = null;
        pixelStack = null;
        indexPixels = null;
        releaseFrames();
        if (frames != null) frames.clear();

        deleteTempFile();
        currentFrameIndex = -1;
        frameCount = 0;
    }

    /**
     * Decodes LZW image data into pixel array.
     */
    protected void decodeImageData() 
            throws IOException {
        int NullCode = -1;
        // For a valid frame this product fits in an int, because readImage checks it against
        // Integer.MAX_VALUE.
        int npix = frameWidth * frameHeight;
        int available;
        int clear;
        int code_mask;
        int code_size;
        int end_of_information;
        int in_code;
        int old_code;
        int bits;
        int code;
        int count;
        int i;
        int datum;
        int data_size;
        int first;
        int top;
        int bi;
        int pi;
        if ((indexPixels == null) || (indexPixels.length < npix)) {
            indexPixels = new byte[npix]; // allocate new pixel array
        }
        if (prefix == null) prefix = new short[MaxStackSize];
        if (suffix == null) suffix = new byte[MaxStackSize];
        if (pixelStack == null) pixelStack = new byte[MaxStackSize + 1];
        //  Initialize GIF data stream decoder.
        //
        byte[] dst = indexPixels;
        short[] prefix = this.prefix;
        byte[] suffix = this.suffix;
        byte[] pixelStack = this.pixelStack;
        byte[] block = this.block;
        data_size = input.read();
        // Limiting the minimum code size to 11 keeps codes within 12 bits, so the 4096-entry
        // tables are enough.
        if ((data_size < 0) || (data_size > 11)) { // codes are at most 12 bits
            status = STATUS_FORMAT_ERROR;
            return;
        }

        // For example, data_size 8 gives clear code 256, end code 257, first free code 258 and a
        // starting code size of 9 bits.
        clear = 1 << data_size;
        end_of_information = clear + 1;
        available = clear + 2;
        old_code = NullCode;
        code_size = data_size + 1;
        code_mask = (1 << code_size) - 1;

        // Seeds the single-pixel strings, so a code below clear decodes to its own index.
        for (code = 0; code < clear; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        //  Decode GIF pixel stream.
        //
        datum = bits = count = first = top = pi = bi = 0;

        for (i = 0; i < npix;) {
            // Bytes are taken only when the stack is empty; otherwise the loop just pops the next
            // pixel of the current string.
            if (top == 0) {
                if (bits < code_size) {
                    //  Load bytes until there are enough bits for a code.
                    //
                    if (count == 0) {
                        count = readBlock(); // Read a new data block.
                        // If the data runs out early, decoding stops and the remaining pixels are
                        // filled with index 0 below.
                        if (count <= 0) break;
                        bi = 0;
                    }
                    // Bits accumulate least-significant first, as GIF packs them, and codes are
                    // taken from the low end of datum.
                    datum += (((int) block[bi]) & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }
                //  Get the next code.
                //
                code = datum & code_mask;
                datum >>= code_size;
                bits -= code_size;

                //  Interpret the code
                //
                if ((code > available) || (code == end_of_information)) break;
                if (code == clear) {
                    //  Reset decoder.
                    //
                    code_size = data_size + 1;
                    code_mask = (1 << code_size) - 1;
                    available = clear + 2;
                    old_code = NullCode;
                    continue;
                }
                if (old_code == NullCode) {
                    pixelStack[top++] = suffix[code];
                    old_code = code;
                    first = code;
                    continue;
                }
                in_code = code;
                // This is the case where a code is used in the same step that defines it: its
                // string is the previous string plus that string's first pixel.
                if (code == available) {
                    pixelStack[top++] = (byte) first;
                    code = old_code;
                }
                // Walks the prefix chain and pushes pixels in reverse; popping them later restores
                // the correct order.
                while (code > clear) {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = ((int) suffix[code]) & 0xff;
                //  Add a new string to the string table,
                //
                if (available >= MaxStackSize) break;
                pixelStack[top++] = (byte) first;
                prefix[available] = (short) old_code;
                suffix[available] = (byte) first;
                available++;
                // The width grows when the next free code passes the current mask; for example, at
                // available 512 with mask 511 the code size becomes 10 and the mask 1023.
                if (((available & code_mask) == 0) && (available < MaxStackSize)) {
                    code_size++;
                    code_mask += available;
                }
                old_code = in_code;
            }
            //  Pop a pixel off the pixel stack.
            //
            top--;
            dst[pi++] = pixelStack[top];
            i++;
        }
        // Ensures that a short or broken stream leaves no stale indices from the previous frame.
        for (i = pi; i < npix; i++) {
            dst[i] = 0; // clear missing pixels
        }
    }


    private static final int PROGRESS_INTERVAL = 500; // milliseconds
    private ProgressListener progressListener;
    private long lastProgressTime;

    /**
     * Reports the size and position of the file channel. Nothing is reported when no listener is
     * set or outside decode, where the channel is null.
     */
    private void notifyProgress() {
        if (progressListener == null || inputChannel == null) return;
        try {
            progressListener.onProgress(this.inputChannel.size(), this.inputChannel.position());
        }
        catch (IOException e) {
            AoLog.d(e.toString());
        }
    }

    protected void renderFrame() {
        int[] dst;
        // Screen-sized canvas reused for every frame; the frame sub-rectangle is drawn into it.
        if (framePixels == null) framePixels = new int[screenWidth * screenHeight];
        dst = framePixels;
        boolean clearImage = true;
        // lastDisposalMethod is 0 before the first frame, and also after a frame without a graphic
        // control extension, so in those cases the canvas starts empty.
        if (lastDisposalMethod > 0) {
            if (lastDisposalMethod == 3) { // RESTORE_PREVIOUS
                // frameCount already includes the current frame. For example, while drawing frame
                // 3, frameCount is 4 and n is 2, so getFrame(1), the frame before the previous
                // one, becomes the base; the GifFrame reloads it if it was recycled.
                int n = frameCount - 2;
                lastBitmap = (n > 0) ? getFrame(n - 1).getBitmap() : null; // need 2 frames capacity
            }
            if (lastBitmap != null) {
                lastBitmap.getPixels(dst, 0, screenWidth, 0, 0, screenWidth, screenHeight);
                // copy pixels

                if (lastDisposalMethod == 2) { // fill last image rect area with
                    // background color
                    int c = 0;
                    // Uses the current frame's transparency flag: if it is set, the previous
                    // rectangle is cleared to transparent; otherwise it is filled with the
                    // background color recorded with the previous frame.
                    if (!hasTransparency) c = lastBackgroundColor;
                    Rect r = frameRect;
                    int x1 = r.left;
                    int y1 = r.top;
                    int w = r.width();
                    int h = r.height();

                    int sw = screenWidth;
                    // Clips the previous frame rectangle to the screen, so a frame that extends
                    // past the edge cannot write outside the canvas.
                    int x2 = Math.min(x1 + w, sw);
                    int y2 = Math.min(y1 + h, screenHeight);
                    x1 = Math.max(x1, 0);
                    y1 = Math.max(y1, 0);
                    for (int y = y1; y < y2; y++) {
                        int p1 = y * sw + x1;
                        int p2 = y * sw + x2;

                        // clear a line
                        for (int j = p1; j < p2; j++) dst[j] = c;
                    }
                }
                clearImage = false;
            }
        }

        // clear image
        if (clearImage) {
            Arrays.fill(dst, 0);
        }

        // copy each source line to the appropriate place in the destination
        int pass = 1;
        int inc = 8;
        int iline = 0;
        int width = screenWidth;
        int height = screenHeight;

        int fleft = frameLeft;
        int ftop = frameTop;
        int fht = frameHeight;
        int fwth = frameWidth;
        boolean fintl = this.interlaced;
        byte[] src = indexPixels;
        int[] colors = this.activeColorTable;
        // For interlaced frames, source rows map to screen rows in four passes: every 8th row from
        // 0, every 8th from 4, every 4th from 2, then every 2nd from 1. For example, for height 10
        // the order is 0,8,4,2,6,1,3,5,7,9.
        for (int i = 0; i < fht; i++) {
            int line = i;
            if (fintl) {
                if (iline >= fht) { // next interlace
                    pass++;
                    switch (pass) {
                    case 2:
                        iline = 4;
                        break;
                    case 3:
                        iline = 2;
                        inc = 4;
                        break;
                    case 4:
                        iline = 1;
                        inc = 2;
                        break;
                    }
                }
                line = iline;
                iline += inc;
            }
            line += ftop;
            // Rows below the screen are skipped, and columns past the row end are cut off.
            if (line < height) {
                int p = line * width;
                int x1 = p + fleft; // start position in dst
                int x2 = x1 + fwth; // end position in dst
                int width2 = p + width;
                if (width2 < x2) x2 = width2;         // 行末制限
                // Source rows are read in stream order, whatever screen row they land on.
                int k = i * fwth;    // start of line in source

                while (x1 < x2) {
                    int c = colors[((int) src[k++]) & 0xff];
                    // Color 0 (the zeroed transparent entry or an undefined slot) leaves the pixel
                    // already on the canvas.
                    if (c != 0) dst[x1] = c;
                    x1++;
                }
            }
        }

        // Builds a new bitmap from the canvas, so later frames can reuse framePixels.
        currentBitmap = Bitmap.createBitmap(dst, screenWidth, screenHeight, Bitmap.Config.ARGB_4444);
    }

    /** Writes current bitmap frame to specified file channel. */
    void writeBitmap(Bitmap bitmap, FileChannel channel) throws IOException {
        // Sized from the first frame and reused; every frame has the same screen size and config,
        // so the size always matches.
        if (pixelBuffer == null) {
            pixelBuffer = ByteBuffer.allocate(
                    bitmap.getWidth() * bitmap.getHeight() * bytesPerPixel(bitmap.getConfig()));
        }
        pixelBuffer.position(0);
        bitmap.copyPixelsToBuffer(pixelBuffer);
        pixelBuffer.position(0);
        // Writes at the channel's current position and advances it, which is how readImage obtains
        // consecutive offsets.
        channel.write(pixelBuffer);
    }

    private ByteBuffer pixelBuffer;

    /**
     * Records the finished frame as the base for the next renderFrame. It then resets the
     * per-frame control values, so a frame without its own graphic control extension gets no
     * transparency, zero delay and a cleared canvas.
     */
    protected void commitFrame() {
        this.lastDisposalMethod = this.disposalMethod;
        this.frameRect = new Rect(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight);
        this.lastBitmap = this.currentBitmap;
        this.lastBackgroundColor = this.backgroundColor;

        this.disposalMethod = 0;
        this.hasTransparency = false;
        this.delay = 0;
        this.localColorTable = null;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }
}
