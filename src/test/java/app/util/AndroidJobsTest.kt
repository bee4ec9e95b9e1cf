package app.util

import android.content.Context
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun normalizedVolumeIsMusicVolumeOverMaximumToFourDecimals() {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)

        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        assertEquals(0.4667, getNormalizedVolume(audio), 0.0)
    }
}
