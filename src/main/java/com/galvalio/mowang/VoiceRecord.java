/*
 * Records microphone audio to an AAC file in the app's external files directory, plays audio
 * files, and reports each outcome to the activity. Both requests and results pass through one
 * Handler. The ON_* codes run speakStart, speakStop, playVoice or stopPlay. Each of those posts a
 * CallBackDataStruct under an OP_CALLBACK_* code, which the same Handler passes to op_callback.
 * op_callback serializes it for baseActivity.onSendToU3D. speakStart sets filePath and speakStop
 * reads it to measure the recording, so a stop is meant to follow a start.
 */
package com.galvalio.mowang;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.galvalio.mowang.datastruct.CallBackDataStruct;

import java.util.Date;

public class VoiceRecord
{
	/**
	 * Written into the callback's state field: 1 for success, 0 for failure.
	 */
	private static final int SUCCESSCODE = 1;
	private static final int ERRORCODE = 0;
	/**
	 * Stays empty until the first speakStart, and getVoiceDuration reads it.
	 */
	private String filePath = ""; //保存录音文件的路径
	private MediaRecorder mRecorder = null; //声明录音对象
	private MediaPlayer mPlayer = null; //声明播放对象
	private BaseActivity baseActivity = null;
	private Handler msgHandler = null;

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so all recording,
	 * playback and callbacks run on that thread.
	 */
	public VoiceRecord(BaseActivity activity)
	{
		baseActivity = activity;
		init_Handler();
	}

	public Handler getMsgHandler()
	{
		if(msgHandler == null)
			init_Handler();
		return msgHandler;
	}
	
	public void speakStart()
	{
		boolean state = false;
		try
		{
			// 初始化文件路径
			filePath = baseActivity.getExternalFilesDir(null).toString() + "/" + new Date().getTime() + ".acc"; //生成文件路径
			System.out.println(filePath);
			// 实例化录音对象
			if (mRecorder != null)
				mRecorder.release();
			// Any earlier recorder is released first so that two recorders never hold the
			// microphone.
			mRecorder = new MediaRecorder();
			// 设置音频源来自麦克风
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); 
			// 设置输出格式
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			// 设置输出路径
			mRecorder.setOutputFile(filePath); 
			// 设置声音编码格式
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// 最大录音时长100s
			mRecorder.setMaxDuration(100000);
			// 达到最大录音时长时停止录音
			mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
			{
				@Override
		        public void onInfo(MediaRecorder mr, int what, int extra)
				{
					// At 100000 ms the recorder calls speakStop, which reports just as a manual
					// stop does.
					if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
						speakStop();
				}
	        });
			// 准备录音
			mRecorder.prepare();
			// 开始录音
			mRecorder.start();
			state = true;
		}
		catch (Exception e)
		{
			// The failed recorder is nulled so that a later speakStop reports failure instead of
			// stopping it.
			if (mRecorder != null)
			{
				mRecorder.release();
				mRecorder = null;
			}
			System.out.println("Error：录音失败" + e.getMessage());
		}
		CallBackDataStruct backData = new CallBackDataStruct();
		backData.setState(state ? SUCCESSCODE : ERRORCODE);
		// The path is sent even on failure, so the caller always knows which file was targeted.
		backData.setMsg(filePath);
		onCall(VoiceMsgDefine.OP_CALLBACK_SPEAK_START, backData);
	}
	
	/**
	 * Opens filePath in a throwaway player and returns its length in milliseconds, or 0 if the
	 * file cannot be prepared.
	 */
	public int getVoiceDuration()
	{
		int duration = 0;
		MediaPlayer player = new MediaPlayer();
		try
		{
			player.setDataSource(filePath);
			// 时长只有在准备之后才能读取
			player.prepare();
			duration = player.getDuration();
			player.release();
		}
		catch(Exception e)
		{
			player.release();
			e.printStackTrace();
		}
		return duration;
	}
	
	public void speakStop()
	{
		System.out.println("停止录音");
		// State stays 1 only when a recorder existed and stopped without error.
		boolean state = true;
		try
		{
			if (mRecorder != null)
			{
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
			}
			else
			{
				System.out.println("停止录音失败！！！");
				state = false;
			}
		}
		catch (Exception e)
		{
			state = false;
			mRecorder.release();
			mRecorder = null;
			e.printStackTrace();
		}
		CallBackDataStruct backData = new CallBackDataStruct();
		backData.setState(state ? SUCCESSCODE : ERRORCODE);
		// Measured after release, so the file is complete; a 5.3 s clip sends "5300".
		backData.setMsg(Integer.toString(getVoiceDuration()));
		onCall(VoiceMsgDefine.OP_CALLBACK_SPEAK_STOP, backData);
	}

	public void playVoice(String local_path)
	{
		boolean state = false;
		try
		{
			if (mPlayer != null)
				mPlayer.release();
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(local_path);
			// 音频播放完成后的回调
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					// Natural completion sends the same VOICE_PLAY_STOP callback as a manual stop.
					stopPlay();
				}
			});
			//准备播放器，要先调用 prepare 才能调用 start
			mPlayer.prepare();
			//播放
	        mPlayer.start();
	        state = true;
		} 
		catch (Exception e)
		{
			mPlayer.release();
			mPlayer = null;
			System.out.println("Error：播放失败" + e.getMessage());
		}
		CallBackDataStruct backData = new CallBackDataStruct();
		backData.setState(state ? SUCCESSCODE : ERRORCODE);
		onCall(VoiceMsgDefine.OP_CALLBACK_VOICE_PLAY, backData);
	}

	public void stopPlay()
	{
		boolean state = true;
		if (mPlayer != null)
		{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		else
		{
			// A second stop, for example after completion has already released the player, reports
			// 0.
			state = false;
			System.out.println("停止播放失败");
		}
		CallBackDataStruct backData = new CallBackDataStruct();
		backData.setState(state ? SUCCESSCODE : ERRORCODE);
		onCall(VoiceMsgDefine.OP_CALLBACK_VOICE_PLAY_STOP, backData);
	}

	public void op_callback(String event_id, CallBackDataStruct dataBack)
	{
		// event_id names the callback, and the Lua table text from serialize is its payload.
		baseActivity.onSendToU3D(event_id, dataBack.serialize());
	}
	
	protected void onCall(int funcID, Object arg)
	{
		// Posting instead of calling directly defers the result to a later turn of the Handler's
		// queue.
		Message msg = new Message();
		msg.what = funcID;
		msg.obj = arg;
		msgHandler.sendMessage(msg);
	}
	
	public void init_Handler() 
	{
		msgHandler = new Handler()
		{
			// 1-4: 调用功能, 5-8: 回调结果
			public void handleMessage(android.os.Message msg)
			{
				switch (msg.what)
				{
					case VoiceMsgDefine.ON_SPEAK_START:
						speakStart();
						break;
					case VoiceMsgDefine.ON_SPEAK_STOP:
						speakStop();
						break;
					case VoiceMsgDefine.ON_VOICE_PLAY:
						// msg.obj must be the non-null local path to play.
						playVoice(msg.obj.toString());
						break;
					case VoiceMsgDefine.ON_VOICE_PLAY_STOP:
						stopPlay();
						break;
					case VoiceMsgDefine.OP_CALLBACK_SPEAK_START:
						// The cast holds because onCall sends a CallBackDataStruct with every
						// OP_CALLBACK code.
						op_callback("SDK_CALLBACK_SPEAK_START", (CallBackDataStruct)msg.obj);
						break;
					case VoiceMsgDefine.OP_CALLBACK_SPEAK_STOP:
						op_callback("SDK_CALLBACK_SPEAK_STOP", (CallBackDataStruct)msg.obj);
						break;
					case VoiceMsgDefine.OP_CALLBACK_VOICE_PLAY:
						op_callback("SDK_CALLBACK_VOICE_PLAY", (CallBackDataStruct)msg.obj);
						break;
					case VoiceMsgDefine.OP_CALLBACK_VOICE_PLAY_STOP:
						op_callback("SDK_CALLBACK_VOICE_PLAY_STOP", (CallBackDataStruct)msg.obj);
						break;
				}
			};
		};
	}
}
