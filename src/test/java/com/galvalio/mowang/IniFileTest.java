/*
 * Tests of IniFile's parsing and persistence, run on the plain JVM without Android.
 */
package com.galvalio.mowang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;

public class IniFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parsingRules() throws Exception {
        IniFile ini = new IniFile();
        // Keys before any section and under an empty [] header are lost, and section names are
        // trimmed. # starts a comment even after a value, which leaves color empty. A value keeps
        // everything after the first equals sign, a line with an empty key is ignored, and a
        // commented header opens no section.
        ini.open_string("before=1\n[]\nlost=2\n[ a ]\ncolor=#fff # comment\nurl=x?a=b&c=d\n =empty key\n# [b]\n");
        // A second open merges into the same data, and a repeated key takes the later value.
        ini.open(new ByteArrayInputStream("[a]\nurl=later\n".getBytes("UTF-8")));
        assertEquals("", ini.getString("a", "color", "none"));
        assertEquals("later", ini.getString("a", "url", "none"));
        assertEquals("none", ini.getString("a", "before", "none"));
        assertEquals("none", ini.getString("a", "lost", "none"));
        assertEquals("none", ini.getString("a", "", "none"));
        assertEquals("none", ini.getString("b", "color", "none"));
        assertEquals(7, ini.getInt("a", "missing", 7));
        // getLong falls back to the default when the stored text is not a number, as url=later
        // shows.
        assertEquals(Long.valueOf(8), ini.getLong("a", "url", 8L));
        // With true as the fourth argument a lookup throws instead of returning the default,
        // naming the missing section or key.
        assertEquals("not contain section--b", assertThrows(Exception.class, () -> ini.getString("b", "url", null, true)).getMessage());
        assertEquals("not contain key--x", assertThrows(Exception.class, () -> ini.getString("a", "x", null, true)).getMessage());
    }

    @Test
    public void saveThenOpenGivesTheSameValues() throws Exception {
        File file = new File(folder.getRoot(), "notification.ini");
        IniFile ini = new IniFile();
        ini.setString("Notification_1", "title", "A=B");
        ini.setInt("size", "count", 1);
        ini.setLong("Notification_1", "time", 1797361450000L);
        ini.save(file.getPath());
        IniFile read = new IniFile();
        read.open(file.getPath());
        assertEquals("A=B", read.getString("Notification_1", "title", null, true));
        assertEquals(1, read.getInt("size", "count", 0, true));
        assertEquals(Long.valueOf(1797361450000L), read.getLong("Notification_1", "time", 0L, true));
        read.setInt("size", "count", 2);
        // The no-argument save writes back to the path the file was opened from, as the fresh read
        // below confirms.
        read.save();
        IniFile again = new IniFile();
        again.open(file.getPath());
        assertEquals(2, again.getInt("size", "count", 0, true));
    }
}
