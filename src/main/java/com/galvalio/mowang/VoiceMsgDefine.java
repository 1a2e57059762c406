/*
 * Holds eight distinct int message codes, ON_* as 1 to 4 and OP_CALLBACK_* as 5 to 8, matching the
 * request and callback split used by Msg_Define.
 */
package com.galvalio.mowang;

class VoiceMsgDefine {

	public final static int ON_SPEAK_START = 1;
	public final static int ON_SPEAK_STOP = 2;
	public final  static int ON_VOICE_PLAY = 3;
	public final  static int ON_VOICE_PLAY_STOP = 4;
	
	public final static int OP_CALLBACK_SPEAK_START = 5;
	public final static int OP_CALLBACK_SPEAK_STOP = 6;
	public final static int OP_CALLBACK_VOICE_PLAY = 7;
	public final static int OP_CALLBACK_VOICE_PLAY_STOP = 8;
}
