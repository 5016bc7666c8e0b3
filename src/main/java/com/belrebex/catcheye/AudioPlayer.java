/*
 * Plays PCM audio in streaming mode through one shared AudioTrack. The constructor replaces any
 * existing track with a new one and starts it, and writeSamples pushes whole byte arrays into it.
 */
package com.belrebex.catcheye;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {
	/**
	 * Static: each new AudioPlayer stops, releases and replaces the shared track, and dispose()
	 * clears it for every instance.
	 */
	public static AudioTrack track = null;
	private short[] buffer = new short[1024];
	
	static int SAMPLE_RATE_H_GP = 16000;
	static int SAMPLE_RATE_G_HL = 8000;
	static int SAMPLE_RATE_HD = 8000;

	public AudioPlayer (int encoding, int sampleRate) {
		final int channels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        final int minSize = AudioTrack.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
  
        if (track != null)
            dispose();
        // The buffer is four times the minimum size computed for 16-bit mono PCM at the given
        // rate.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, encoding, minSize*4, AudioTrack.MODE_STREAM);

        if (track != null)
            track.play();
    }

    public void dispose () {
    	track.stop();
    	track.release();
    	track = null;
    }

    public void writeSamples (byte[] buffer) {
    	int nPosWrite = 0;
    	
    	AudioTrack track2 = track;
    	track2.play();

    	// write may accept fewer bytes than offered, so nPosWrite advances by each return value
    	// until the whole array is queued. The track is paused again afterwards.
    	while((buffer.length - nPosWrite) > 0)
    		nPosWrite += track2.write(buffer, nPosWrite, buffer.length - nPosWrite);
    	
    	track2.pause();
    }

}
