/*
 * Appends leveled lines, optionally time-stamped, to one file through a RandomAccessFile, and
 * rotates the file at a size cap. init opens or creates the file and moves to its end. Each debug,
 * info, warn, error or fatal call goes through writelog. writelog filters by level, writes one
 * CRLF-terminated line and rotates once the file reaches MaxSize. Rotation copies the file to a
 * .bak sibling and starts an empty one, so one older generation is kept. Calls before a successful
 * init or after close are ignored.
 */
package com.galvalio.mowang;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFile {
    private RandomAccessFile    m_LogFile;
    /**
     * The trailing space separates the timestamp from the [level] tag.
     */
    private SimpleDateFormat    m_DateFormat        = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
    private String              m_LogPath;
    private boolean             m_isInit;
    /**
     * The highest level number that is written. init sets it to DEBUG, which lets every level
     * through.
     */
    private int                 m_LogLevel;
    private int                 m_MaxSize;
    private boolean             m_isDisplayDateTime;

    /**
     * Lower numbers are more severe, and a message is written when its number is at most
     * m_LogLevel. With the level at WARNING (3), warning, error and fatal lines are written, while
     * info and debug are dropped.
     */
    public static final class loglevel {
        public static final int DEBUG = 5;
        public static final int INFO = 4;
        public static final int WARNING = 3;
        public static final int ERROR = 1;
        public static final int FATAL = 0;
    }

    private void moveToTempFile() throws IOException
    {
        File file = new File(m_LogPath);
        // Copy errors are swallowed. Deleting and reopening still happen, so logging continues on
        // a fresh empty file.
        try {
            if (m_LogFile!=null) {
                m_LogFile.close();
            }
            m_LogFile = null;
            if (!file.exists())
                return;
            // Each rotation overwrites the .bak file, so only the latest previous generation
            // survives.
            String baklogfile = m_LogPath + ".bak";
            FileOutputStream os = new FileOutputStream(baklogfile);
            FileInputStream is = new FileInputStream(m_LogPath);
            byte[] buffer = new byte[1024];
            int readcount;
            while ((readcount = is.read(buffer)) > 0)
            {
                os.write(buffer, 0, readcount);
            }
            is.close();
            os.close();
        } catch (Exception e) {
        }
        file.delete();
        // Opening in rw mode creates an empty file, so writes start at position 0.
        m_LogFile = new RandomAccessFile(m_LogPath, "rw");
    }

    public boolean init(String LogPath, int MaxSize)
    {
        return init(LogPath, MaxSize, true);
    }

    public boolean init(String LogPath, int MaxSize, boolean isDisplayTime)
    {
        // A repeated init returns true and keeps the first path and size until close resets the
        // flag.
        if (m_isInit)
            return true;
        m_LogPath = LogPath;
        m_MaxSize = MaxSize;
        m_LogLevel = loglevel.DEBUG;
        m_isDisplayDateTime = isDisplayTime;
        try {
            File file = new File(LogPath);
            if (!file.exists()) {
                file.createNewFile();
            }
            else if (!file.isFile())
            {
                // init tries to delete a non-file at the path and to create a regular file in its
                // place.
                file.delete();
                file.createNewFile();
            }
            // An existing file already over MaxSize is rotated at once. Otherwise writes append
            // after its current content. A MaxSize of 0 or less turns rotation off.
            if (MaxSize > 0 && file.length() > MaxSize) {
                moveToTempFile();
            } else {
                m_LogFile = new RandomAccessFile(m_LogPath, "rw");
                m_LogFile.seek(m_LogFile.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // m_isInit stays false, so every later write is dropped.
            return false;
        }
        m_isInit = true;
        return m_isInit;
    }

    public void close()
    {
        try {
            if (m_LogFile != null)
                m_LogFile.close();
        } catch (IOException e) {
        }
        m_isInit = false;
    }

    public void setLogLevel(int Level) 
    {
    	m_LogLevel = Level;
    }

    private void writelog(int loglevel, String Level,String Message)
    {
        if (!m_isInit)
            return;
        if (m_LogLevel < loglevel)
	        return;
        // Null messages are skipped, which covers logError(e.getMessage()) for exceptions that
        // carry no message.
        if (Message == null)
        	return;
        StringBuffer msg = new StringBuffer();
        if (m_isDisplayDateTime) {
            Date current = new Date(System.currentTimeMillis());
            msg.append(m_DateFormat.format(current));
        }
        
        msg.append("[");
        msg.append(Level);
        msg.append("] ");
        msg.append(Message);  
        msg.append("\r\n");
        
        try {
            m_LogFile.write(msg.toString().getBytes());
            // Size is checked after the write, so the file can pass MaxSize by one line. With
            // 102400, a line that takes it to 102410 bytes triggers rotation.
            if ((m_MaxSize > 0) && (m_LogFile.length() >= m_MaxSize)) {
                moveToTempFile();
            }
        } catch (IOException e) {
        }
    }

    public void debug(String Message)
    {
    	writelog(loglevel.DEBUG, "debug", Message);
    }

    public void info(String Message)
    {
    	writelog(loglevel.INFO, "info", Message);
    }

    public void warn(String Message)
    {
    	writelog(loglevel.WARNING, "warning", Message);
    }

    public void error(String Message)
    {
    	writelog(loglevel.ERROR, "error", Message);
    }

    public void fatal(String Message)
    {
    	writelog(loglevel.FATAL, "fatal", Message);
    }
}
