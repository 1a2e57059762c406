package com.galvalio.mowang.datastruct;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A flat string map written out as a Lua table. state and msg always exist and default to "0" and
 * "".
 */
public class CallBackDataStruct {
    protected HashMap<String, String> hashData = new HashMap<String, String>();

    public CallBackDataStruct() {
        hashData.put("state", "0");
        hashData.put("msg", "");
    }

    /**
     * Set the callback lua variable value through the variable name.
     * 
     * @param _key
     *            : lua variable name
     * @param _value
     *            : lua variable value
     */
    public void setData(String _key, String _value) {
        // Null or empty keys are dropped without notice.
        if (_key != null && !_key.isEmpty()) {
            hashData.put(_key, _value);
        }
    }

    /**
     * Set the callback lua variable <code>state</code>.
     * 
     * @param _state
     */
    public final void setState(int _state) {
        hashData.put("state", Integer.toString(_state));
    }

    /**
     * Set the callback lua variable <code>msg</code>.
     * 
     * @param _msg
     */
    public final void setMsg(String _msg) {
        hashData.put("msg", _msg);
    }

    /**
     * Set the callback lua variables from a string in table format.
     * 
     * @param table
     */
    public final void setTable(String table) {
        try {
            // Accepts only a flat table. Braces are removed, commas become line breaks, and each
            // line splits at its first '=' with quotes stripped. For example, {"a"="1", b=2} sets
            // a=1 and b=2. Values must not contain commas. Lines without '=' are skipped, and any
            // exception is swallowed, which keeps the entries already set.
            byte[] str_bys = table.replaceAll("[{]", "").replaceAll("[}]", "").trim().replaceAll(",", "\n").getBytes();
            BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(str_bys)));
            String line;
            while ((line = in.readLine()) != null) {
                int idx = line.indexOf("=");
                if (idx > -1) {
                    String key = line.substring(0, idx).replaceAll("\"", "").trim();
                    String value = line.substring(idx+1).replaceAll("\"", "").trim();
                    setData(key, value);
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Serialize the callback struct to a lua table string.
     * @return
     */
    public String serialize() {
        // Example output: "local data = {}\ndata.state=\"1\"\ndata.msg=\"\"\nreturn data". Keys
        // must be Lua identifiers and values free of quotes or newlines, because both are written
        // unchanged. The order follows HashMap iteration and is unspecified.
        String table_data = "local data = {}\n";
        Iterator<Map.Entry<String, String>> iter = hashData.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String value = entry.getValue();
            table_data += "data." + key + "=\"" + value + "\"\n";
        }
        table_data += "return data";
        return table_data;
    }
}
