/*
 * Checks the Lua text that callback data serializes to: a header line, one data.key="value" line
 * per field, and a return line.
 */
package com.galvalio.mowang;

import static org.junit.Assert.assertEquals;

import com.galvalio.mowang.datastruct.CBData_ServerLogin;
import com.galvalio.mowang.datastruct.CallBackDataStruct;

import org.junit.Test;

public class CallBackDataStructTest {
    @Test
    public void defaultsAreStateZeroAndEmptyMsg() {
        assertEquals("local data = {}\ndata.msg=\"\"\ndata.state=\"0\"\nreturn data", new CallBackDataStruct().serialize());
    }

    @Test
    public void flatTableSetsFieldsOverTheDefaults() {
        CBData_ServerLogin data = new CBData_ServerLogin();
        data.setState(200);
        // The message is read as a flat table: keys may be quoted or bare, values split at the
        // first equals sign, and entries without a key or an equals sign are dropped. Only state
        // and msg remain, and the table's state 1 overrides setState's 200.
        data.setRequestMsg("{\"state\"=\"1\", msg=\"a=b\", no equals, =empty}");
        String lua = data.serialize();
        assertEquals(4, lua.split("\n").length);
        assertEquals(true, lua.contains("data.state=\"1\"\n") && lua.contains("data.msg=\"a=b\"\n"));
    }
}
