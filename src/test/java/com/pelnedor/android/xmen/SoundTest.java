package com.pelnedor.android.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import java.util.Arrays;

import org.junit.Test;

public class SoundTest extends AppTest {

    @Test
    public void aNewerDescriptorDownloadsTheSoundsAndTheOpeningTrackLoops() {
        startMain();
        assertEquals(2, count(".mp3") - count("/se/"));
        assertEquals(2, count("/sound/se/"));
        assertTrue(Arrays.asList(app.fileList()).containsAll(Arrays.asList("title.mp3", "battle.mp3", "click.mp3", "coin.mp3")));
        assertTrue(player().isLooping());
    }

    @Test
    public void anOlderDescriptorPlaysFromTheAssets() throws Exception {
        useProperties("game.sound.version=2");
        startMain();
        assertEquals(0, count(".mp3"));
        assertTrue(player().isPlaying());
    }

    @Test
    public void musicFollowsTheActivityAndAudioFocus() {
        startMain();
        controller.pause();
        assertFalse(player().isPlaying());
        controller.resume();
        assertTrue(player().isPlaying());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(player()).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0);

        controller.pause().stop();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player().isPlaying());
        controller.destroy();
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
