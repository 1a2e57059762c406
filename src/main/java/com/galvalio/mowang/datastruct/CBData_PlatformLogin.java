package com.galvalio.mowang.datastruct;

/**
 * Callback lua table for platform login, based on CallBackDataStruct.
 */
public class CBData_PlatformLogin extends CallBackDataStruct {

    /**
     * Set the lua variable <code>user_name</code> for the platform login user.
     * 
     * @param _user_name
     */
    public void setUserName(String _user_name) {
        // Serialized as data.user_name next to the default state and msg.
        this.setData("user_name", _user_name);
    }
}
