package com.gmail.aosoan.download.sure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class T7GifDebugTest {
    @Test
    public void decode() throws Exception {
        app.base.AppLifecycle.initialize(RuntimeEnvironment.getApplication());
        java.io.File f = java.io.File.createTempFile("a", ".gif");
        java.nio.file.Files.write(f.toPath(), ImagesTest.gif());
        com.gmail.aosoan.ciisaa.imageviewer.GifDecoder g = new com.gmail.aosoan.ciisaa.imageviewer.GifDecoder();
        try {
            System.out.println("T7DEBUG direct " + g.decode(f.getPath()) + " frames " + g.getFrameCount());
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
    }
}
