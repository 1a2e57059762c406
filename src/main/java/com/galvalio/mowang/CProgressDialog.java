package com.galvalio.mowang;

/**
 * Placeholder that MoWangActivity keeps for a progress dialog; no job shows one yet.
 */
public class CProgressDialog {
}
