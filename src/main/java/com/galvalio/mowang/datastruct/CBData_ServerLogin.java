package com.galvalio.mowang.datastruct;

/**
 * Callback lua table for server login, based on CallBackDataStruct.
 */
public class CBData_ServerLogin extends CallBackDataStruct {

    /**
     * Parse the request result, given as a table string, into lua variables.
     *
     * @param _msg
     */
    public void setRequestMsg(String _msg) {
        // Parsed entries named state or msg replace the defaults.
        this.setTable(_msg);
    }
}
