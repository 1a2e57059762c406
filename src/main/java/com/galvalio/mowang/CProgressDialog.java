package com.galvalio.mowang;

/**
 * Placeholder for the progress dialog that MoWangActivity keeps; nothing shows one yet.
 */
public class CProgressDialog {
}
