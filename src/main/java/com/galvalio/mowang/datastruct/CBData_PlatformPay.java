package com.galvalio.mowang.datastruct;

/**
 * Callback lua table for platform pay, based on CallBackDataStruct.
 */
public class CBData_PlatformPay extends CallBackDataStruct {
}
