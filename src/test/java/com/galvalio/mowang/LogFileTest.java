/*
 * Tests of LogFile run on the plain JVM; with false as init's third argument the lines carry no
 * date-time stamp, which lets the expected text be exact.
 */
package com.galvalio.mowang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class LogFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void levelsAreFilteredAndNothingIsWrittenBeforeInit() throws Exception {
        File file = new File(folder.getRoot(), "device.log");
        LogFile log = new LogFile();
        // Logging before init writes nothing and does not throw.
        log.error("before init");
        assertTrue(log.init(file.getPath(), 0, false));
        log.setLogLevel(LogFile.loglevel.WARNING);
        log.debug("d");
        log.info("i");
        log.warn("w");
        log.error("e");
        log.fatal("f");
        // Each line is [level] message ending in CRLF, and only WARNING and above pass.
        assertEquals("[warning] w\r\n[error] e\r\n[fatal] f\r\n", read(file));
    }

    @Test
    public void logRollsOverToBakPastItsSize() throws Exception {
        File file = new File(folder.getRoot(), "device.log");
        LogFile log = new LogFile();
        log.init(file.getPath(), 40, false);
        // Size 40: the first line is 32 bytes and stays. The second brings the file to 55, past
        // 40, so the whole file moves to .bak and device.log is left empty.
        log.info("first message of twenty");
        log.info("second message");
        assertEquals(0, file.length());
        assertEquals("[info] first message of twenty\r\n[info] second message\r\n", read(new File(file.getPath() + ".bak")));
        log.info("third");
        assertEquals("[info] third\r\n", read(file));
        log.close();
        // Reopening with size 10 finds the 14-byte file already past it, so it rolls over at once
        // and replaces the old .bak.
        assertTrue(log.init(file.getPath(), 10, false));
        assertFalse("a log already past its size rolls over at init", read(new File(file.getPath() + ".bak")).contains("second"));
    }
}
