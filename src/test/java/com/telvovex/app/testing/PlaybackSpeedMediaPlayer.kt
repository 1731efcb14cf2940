package com.telvovex.app.testing

import android.media.MediaPlayer
import android.media.PlaybackParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Robolectric's MediaPlayer (`@Config(shadows = [PlaybackSpeedMediaPlayer::class])`) with the
 * playback parameters, which Robolectric leaves to the native player: the parameters set (speed)
 * are the ones read back.
 */
@Implements(MediaPlayer::class)
class PlaybackSpeedMediaPlayer : ShadowMediaPlayer() {
    private var playbackParams = PlaybackParams().setSpeed(1.0f)

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = playbackParams

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        playbackParams = params
    }
}
