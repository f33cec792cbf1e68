package cn.m4399.operate.video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The editor: the player's range, a trimmed end, and publishing clips the video first. */
@RunWith(RobolectricTestRunner.class)
public class EditorTrimPublishTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example().savedUser("1001", "alice");
    }

    @After
    public void tearDown() {
        example.close();
    }

    @Test
    public void publishesTheTrimmedVideo() throws Exception {
        example.run("init", "ffmpeg").run(RecordAndSaveTest.RECORD)
                .run("float:150", "click:m4399_id_tv_positive", "drag:m4399_ope_id_fl_slider_end:-100",
                        "click:m4399_ope_id_btn_publish");
        assertNotNull(example.line("dialog ClipProgressDialog"));
        assertNotNull(example.line("dialog SharePublishDialog"));
        File[] videos = videos();
        Arrays.sort(videos);
        assertEquals(2, videos.length);
        double recorded = seconds(videos[0]);
        double clipped = seconds(videos[1]);
        assertTrue(recorded + " s recorded, " + clipped + " s clipped", clipped > 1 && clipped < recorded - 2);
    }

    static File[] videos() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "op_video").listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".mp4");
            }
        });
    }

    /** A video's length, as the ffmpeg stand-in's executable reads it. */
    static double seconds(File video) throws Exception {
        File home = new File(System.getProperty("java.library.path"));
        ProcessBuilder ffmpeg = new ProcessBuilder(new File(home, "ffmpeg").getPath(), "-i", video.getPath()).redirectErrorStream(true);
        ffmpeg.environment().put("LD_LIBRARY_PATH", home.getPath());
        Process process = ffmpeg.start();
        String out = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
        process.waitFor();
        Matcher m = Pattern.compile("Duration: (\\d+):(\\d+):([\\d.]+)").matcher(out);
        assertTrue(out, m.find());
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }
}
