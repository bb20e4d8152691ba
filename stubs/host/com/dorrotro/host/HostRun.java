// Host harness entry (stand-in for the device): runs the script file named by -Dscript under Robolectric.
package com.dorrotro.host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HostRun {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        assertTrue("name the script with -Dscript=FILE", script != null);
        assertTrue("a step's time ran out", new Host(System.out).run(Files.readAllLines(Paths.get(script))));
    }
}
