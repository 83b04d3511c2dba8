package com.ea.EAAudioCore;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * This class provides the the ease way to start and shutdown Android Audio Core which based on EA Audio Core.
 * User need to call the function: Startup() when initialize and call Shutdown() when terminate the application.
 */
public class AndroidEAAudioCore {

	private static boolean sInit = false;
	public static AudioTrack sAudioTrack;
	
	// 1: other music is playing, 0: !other music is playing, -1 command hasn't been process
	private static int sIsOtherMusicPlaying = -1;
	
	/**
	 * Initializes the AudioTrack and EA Audio Core. This function MUST be called before
	 * any native audio commands are issued.
	 */
	public static void Startup() {
				
		Startup(2);
	}
	
	/**
	 * Does nothing once started; Shutdown must be called before parameters can change.
	 */
	public static void Startup(int channel) {
		
		if (!sInit) {		
			
			// limit audio channel to stereo, which any count other than 1 gets
			if (channel != 1) channel = 2;
			
			int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
			int minBufferSize = 0;
			// Any channel value other than 1, including zero or negative, picks stereo.
			int channelConfig = (channel == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			int  audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
			// Two bytes per sample matches ENCODING_PCM_16BIT.
			int bytesPerSample = 2;
			int streamMode = AudioTrack.MODE_STREAM;
			
			//query for parameters of the Audio Track class initialization 
			minBufferSize = AudioTrack.getMinBufferSize(  sampleRate
													    , channelConfig
													    , audioEncoding);
			
			// create the audio track
			sAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC
					                        , sampleRate
					                        , channelConfig
					                        , audioEncoding
					                        , minBufferSize
					                        , streamMode);
			
			// init the sound engine
			int frameCount = minBufferSize / (bytesPerSample * channel);
			// Frame count is buffer bytes over bytes per frame, e.g. 8192 bytes in stereo gives
			// 8192 / (2 * 2) = 2048 frames. Without the activity overload the music flag passes
			// -1.
			AndroidEAAudioCore.Init(sAudioTrack, frameCount, channel, sampleRate, sIsOtherMusicPlaying);
			
			sInit = true;
		}
	}
	
	/**
	 * Initializes the AudioTrack and EA Audio Core. This function MUST be called before
	 * any native audio commands are issued.
	 * The version that will query for background music status
	 * 
	 * @param activity 	  - pointer to activity
	 * @param channel	  - number of channels
	 */
	
	public static void Startup(Activity activity, int channel) {
		
		if (!sInit) {
			
			AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			// Records whether other music was active at startup so native code can react to it.
			if (!audioManager.isMusicActive()) {
				sIsOtherMusicPlaying = 0; 
				
			} else {
				sIsOtherMusicPlaying = 1; 
							
			}
						
			// continue with the code one we gather all necessary info 
			Startup(channel);	
		}
	}
	
	/**
	 * Shuts down the AudioTrack and EA Audio Core. This function should be called when the
	 * application exits.
	 */
	public static void Shutdown() {
		
		if (sInit) {
			// flush and release the audio track
			sAudioTrack.flush();
			// The track is released, so a later Startup creates a new one.
			sAudioTrack.release();
			
			// shutdown the sound engine
			AndroidEAAudioCore.Release();
			sInit = false;
			// Back to the unknown state so the next Startup without an activity passes -1.
			sIsOtherMusicPlaying = -1;
		}
	}
	
	private native static void Init (	android.media.AudioTrack audioTrack,
			int frameCount,
			int channelCount,
			int sampleRate,
			int isOtherMusicPlaying);
	
	private native static void Release();

}
