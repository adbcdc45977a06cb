package com.quavebex.gusazmi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class ScratchPlaybackTest {
    @Test public void fd() throws Exception {
        System.out.println("FD list " + java.util.Arrays.toString(Host.app().getAssets().list("")) + " open " + Host.app().getAssets().open("tone.wav").available());
        try { android.content.res.AssetFileDescriptor a = Host.app().getAssets().openFd("tone.wav");
            System.out.println("FD " + a.getStartOffset() + " " + a.getLength() + " " + a.getFileDescriptor());
        } catch (Exception e) { e.printStackTrace(System.out); }
    }
}
