/*
 * Checks that AndroidEAAudioCore opens a single AudioTrack, ignores further startups while it is
 * open, releases the track once on shutdown, and reports buffer frames, channels, sample rate and
 * whether other music is playing. The shadow fixes the output rate at 44100 Hz, and init rebuilds
 * the Init line the engine should print for a given channel count and music flag.
 */
package com.ea.EAAudioCore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ea.RWAudioCore.AndroidRWAudioCore;
import com.ea.blast.GameRun;
import com.ea.game.pogogames_row.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

/**
 * Installing the shadow lets getNativeOutputSampleRate and the derived buffer sizes come from
 * 44100 instead of 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidEAAudioCoreTest.DeviceAudioTrack.class)
public class AndroidEAAudioCoreTest
{
    /** The device's output rate, which Robolectric leaves at 0. */
    @Implements(AudioTrack.class)
    public static class DeviceAudioTrack extends ShadowAudioTrack
    {
        @Implementation
        protected static int native_get_output_sample_rate(int streamType)
        {
            // The same rate is returned for every stream type.
            return 44100;
        }
    }

    /**
     * Frames are the minimum buffer size in bytes divided by 2 bytes per 16-bit sample times the
     * channel count; for example, 8192 bytes in stereo gives 2048 frames.
     */
    private static String init(int channels, int otherMusic)
    {
        int rate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        int config = channels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        int frames = AudioTrack.getMinBufferSize(rate, config, AudioFormat.ENCODING_PCM_16BIT) / (2 * channels);
        return "AndroidEAAudioCore.Init(track, " + frames + ", " + channels + ", " + rate + ", " + otherMusic + ")";
    }

    @Test
    public void startupOpensTheTrackOnceAndShutdownReleasesIt()
    {
        GameActivity activity = GameRun.launch().get();
        GameRun run = new GameRun();
        // Marks music as active, so Startup with the activity reports 1 as the other-music flag.
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        AndroidEAAudioCore.Startup(activity, 1);
        AudioTrack mono = AndroidEAAudioCore.sAudioTrack;
        // While the mono track is open, this Startup keeps it and prints no second Init.
        AndroidEAAudioCore.Startup(2);
        assertSame(mono, AndroidEAAudioCore.sAudioTrack);
        assertEquals(1, mono.getChannelCount());
        AndroidEAAudioCore.Shutdown();
        // The second Shutdown prints no second Release, so only one Release line appears.
        AndroidEAAudioCore.Shutdown();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, mono.getState());

        // A request for six channels opens a stereo track. Startup without an activity reports -1
        // as the other-music flag.
        AndroidEAAudioCore.Startup(6);
        assertNotSame(mono, AndroidEAAudioCore.sAudioTrack);
        assertEquals(2, AndroidEAAudioCore.sAudioTrack.getChannelCount());
        AndroidEAAudioCore.Shutdown();
        assertEquals(Arrays.asList(init(1, 1), "AndroidEAAudioCore.Release()", init(2, -1), "AndroidEAAudioCore.Release()"), run.lines());
    }

    @Test
    public void startupWithTheActivityTellsWhetherOtherMusicPlays()
    {
        GameActivity activity = GameRun.launch().get();
        GameRun run = new GameRun();
        // Music is not marked active here, so the flag is 0.
        AndroidEAAudioCore.Startup(activity, 2);
        AndroidEAAudioCore.Shutdown();
        // The RW audio core's startup prints the same stereo Init with -1, followed by a Release.
        AndroidRWAudioCore.Startup();
        AndroidRWAudioCore.Shutdown();
        assertEquals(Arrays.asList(init(2, 0), "AndroidEAAudioCore.Release()", init(2, -1), "AndroidEAAudioCore.Release()"), run.lines());
    }
}
