/*
 * Keeps a two-level map in memory, from section name to key-value strings, filled by parsing ini
 * text and written out by save. open(InputStream), open(String) and open_string all feed
 * read_bufferstream, which calls setString for each key. Repeated opens merge into the same map,
 * and a later value replaces an earlier one for the same section and key. The typed getters parse
 * the stored string when read. Each getter has a throwing form and a quiet form that falls back to
 * the default.
 */
package com.galvalio.mowang;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IniFile {
    /**
     * Maps section name to a HashMap of key to value. It is created lazily by setString, so it
     * stays null until the first key is stored.
     */
    private HashMap m_Sections;
    /**
     * This is the target of save(). open(String) sets it; a stream read sets it to unknow if it is
     * still null.
     */
    private String  m_FileName;
    public IniFile()
    {
    }

    public void setString(String SectionName, String Key, String Value)
    {
        if(m_Sections==null)
        {
            m_Sections=new HashMap();
        }
        if (!m_Sections.containsKey(SectionName)) {
            m_Sections.put(SectionName, new HashMap());
        }
        HashMap keyvals = (HashMap) m_Sections.get(SectionName);
        keyvals.put(Key, Value);       
    }
    
    public void setInt(String SectionName, String Key,int Value)
    {
        setString(SectionName, Key, String.valueOf(Value));       
    }
    
    public void setLong(String SectionName, String Key,Long Value)
    {
        setString(SectionName, Key, String.valueOf(Value));       
    }
    
    /**
     * With isThrow false, a missing section or key returns DefaultValue; with isThrow true, it
     * throws and names the missing part. A key that is present returns its stored string, even an
     * empty one.
     */
    public String getString(String SectionName, String Key, String DefaultValue, boolean isThrow)
            throws Exception {
        if (!m_Sections.containsKey(SectionName)) {
            if (isThrow)
                throw new Exception("not contain section--" + SectionName);
        } else {
            HashMap keyvals = (HashMap) m_Sections.get(SectionName);
            if (!keyvals.containsKey(Key)) {
                if (isThrow)
                    throw new Exception("not contain key--" + Key);
            } else {
                DefaultValue = (String) keyvals.get(Key);
            }
        }
        return DefaultValue;
    }

    /**
     * Any exception becomes DefaultValue, including the one raised when m_Sections is still null
     * because nothing has been stored.
     */
    public String getString(String SectionName, String Key, String DefaultValue) {
        try {
            DefaultValue = getString(SectionName, Key, DefaultValue, false);
        } catch (Exception e) {
        }
        return DefaultValue;
    }

    public int getInt(String SectionName, String Key, int DefaultValue, boolean isThrow)
            throws Exception {
        String value = getString(SectionName, Key, null, isThrow);
        if (value != null) {
            // A non-numeric stored value makes parseInt throw even when isThrow is false. The
            // quiet overload below turns that into DefaultValue.
            return Integer.parseInt(value);
        }
        return DefaultValue;
    }

    public int getInt(String SectionName, String Key, int DefaultValue) {
        try {
            DefaultValue = getInt(SectionName, Key, DefaultValue, false);
        } catch (Exception e) {
        }
        return DefaultValue;
    }

    public Long getLong(String SectionName, String Key, Long DefaultValue, boolean isThrow)
            throws Exception {
        String value = getString(SectionName, Key, null, isThrow);
        if (value != null)
            return Long.parseLong(value);
        return DefaultValue;
    }

    public Long getLong(String SectionName, String Key, Long DefaultValue) {
        try {
            DefaultValue = getLong(SectionName, Key, DefaultValue, false);
        } catch (Exception e) {
        }
        return DefaultValue;
    }

    private void read_bufferstream(BufferedReader in)throws IOException
    {
        String line;
        String sectionname = null;
        if (m_FileName == null)
            m_FileName = "unknow";
        // Each line is trimmed and cut at its first #, so key=a#b stores a. A [name] line starts a
        // section, and key lines before any section are ignored.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // 去掉 # 后面的注释
            int idx = line.indexOf("#");
            if (idx >= 0)
                line = line.substring(0, idx);
            if (line.startsWith("[")) {
                idx = line.indexOf("]");
                // idx > 1 requires at least one character between the brackets. [] is skipped, and
                // the previous section stays current.
                if (idx > 1)
                    sectionname = line.substring(1, idx).trim();
            } else {
                if (sectionname != null) {
                    idx = line.indexOf("=");
                    // idx > 0 rejects a line that starts with =. Only the first = splits the line,
                    // so a=b=c gives key a and value b=c.
                    if (idx > 0) {
                        String key = line.substring(0, idx).trim();
                        String value = line.substring(idx + 1).trim();
                        setString(sectionname, key, value);
                    }
                }
            }
        }

        // Closing the reader also closes the stream the caller passed to open(InputStream).
        in.close();
    }

    public void open(InputStream In) throws IOException {
        // The text is decoded with the platform default charset.
        BufferedReader in = new BufferedReader(new InputStreamReader(In));
        read_bufferstream(in);
    }

    public void open(String FileName) throws IOException {
        m_FileName = FileName;
        File file = new File(m_FileName);
        // A missing file is left unread, but m_FileName is already set, so save() will create the
        // file there.
        if (!file.exists())
            return;
        open(new FileInputStream(FileName));
    }


    public void open_string(String strData) throws IOException {

        if (strData!="") {

            // getBytes and the reader both use the default charset, so the text reaches the parser
            // unchanged.
            byte[] str_bys = strData.getBytes();
            BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(str_bys)));
            read_bufferstream(in);
        }
    }
    public void save()throws IOException
    {
        save(m_FileName);
    }
    public void save(String FileName)throws IOException
    {
        // Rewrites the whole file: each section as [name], then its key=value lines and a blank
        // line, all ending in CRLF. The order follows HashMap iteration, and text dropped after #
        // on reading is not restored.
        OutputStream out = new FileOutputStream(FileName);
        Iterator iter = m_Sections.entrySet().iterator();
        while(iter.hasNext())
        {
            StringBuffer sb = new StringBuffer();
            Map.Entry entry = (Map.Entry) iter.next();
            String sectionname = (String)entry.getKey();
            HashMap keyvalues = (HashMap)entry.getValue();
            sb.append("[" + sectionname + "]\r\n");
            Iterator keyvaliter = keyvalues.entrySet().iterator();
            while (keyvaliter.hasNext())
            {
                Map.Entry keyvalentry = (Map.Entry) keyvaliter.next();
                String key = (String) keyvalentry.getKey();
                String value = (String) keyvalentry.getValue();
                sb.append(key + "=" + value + "\r\n");
            }
            sb.append("\r\n");
            out.write(sb.toString().getBytes());
        }
        out.close();
    }
    
    public void clear()
    {
       // The map is emptied but m_FileName is kept, so a later save() truncates the file to
       // nothing.
       if (m_Sections != null)
       {
           m_Sections.clear();
       }
    }
}
