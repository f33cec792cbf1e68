package cn.m4399.operate.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the example game with the steps of the system property "steps" (space
 * separated), e.g. mvn -B -q test -Dtest=ExampleRun -Dsteps="init getCurrentUser". Left out of the
 * plain test run (pom.xml); see README for the steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        Example example = new Example();
        try {
            example.run(System.getProperty("steps", "init").trim().split("\\s+"));
        } finally {
            example.close();
        }
    }
}
