/*
 * Tests the engine's PCM output device and its music player under Robolectric. Sink counts the
 * buffers written to each AudioTrack, split into ones with sound and silent ones. This shows when
 * the device streams, changes format or goes quiet on focus loss. The music tests map data sources
 * by the first 8 bytes at the offset the player opens, and give each one a one-second length. They
 * then advance the main looper clock and run frames to see when nativeMusicPlayDone reaches the
 * engine.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;

import com.telnolor.android.m5jp.GameHost;
import com.telnolor.android.m5jp.MainActivity;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** The PCM device and the music player, as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /** What reaches the AudioTrack: buffers with sound, silent ones, the last size and format. */
    static final class Sink implements ShadowAudioTrack.OnAudioDataWrittenListener {
        /**
         * Counters written from the audio thread and read by the test thread, hence atomics and
         * volatile fields.
         */
        final AtomicInteger loud = new AtomicInteger(), quiet = new AtomicInteger();
        volatile AudioTrack track;
        volatile AudioFormat format;
        volatile int size;

        @Override
        public void onAudioDataWritten(AudioTrack t, byte[] data, AudioFormat f) {
            // A buffer counts as sound if any one of its bytes is non-zero.
            boolean sound = false;
            for (byte b : data) {
                sound |= b != 0;
            }
            track = t;
            format = f;
            size = data.length;
            (sound ? loud : quiet).incrementAndGet();
        }

        /** Waits for a new track's buffers of the kind, then counts afresh until three more came. */
        void await(AudioTrack old, boolean sound) {
            // First waits for a track other than `old` with more than two buffers of the kind.
            // Passing null accepts any track. The counters are then reset and three fresh buffers
            // are awaited, so buffers from before the change don't count.
            GameHost.idleUntil(() -> track != old && (sound ? loud : quiet).get() > 2);
            loud.set(0);
            quiet.set(0);
            GameHost.idleUntil(() -> (sound ? loud : quiet).get() > 2);
        }
    }

    @Test
    public void pcmDeviceStreamsAtTheGivenFormatSilentWhilePaused() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch();
        JNIApp app = JNIApp.sharedInstance();
        GameHost.surfaceReady(app, 480, 800);
        Sink sink = new Sink();
        ShadowAudioTrack.addAudioDataListener(sink);

        GameHost.onGL(app, app::startAudioDevice);
        sink.await(null, true);
        assertEquals(8000, sink.format.getSampleRate());
        assertEquals(2, sink.format.getChannelCount());
        // By default the device streams 8000 Hz stereo in 2400-byte buffers.
        assertEquals(2400, sink.size);

        AudioTrack first = sink.track;
        GameHost.onGL(app, () -> {
            // After the reset the stream is 22050 Hz mono in 2048-byte buffers, and the old track
            // is released before the new one streams.
            app.resetAudioDevice(22050, 1024, 0);
            app.startAudioDevice();
        });
        GameHost.idleUntil(() -> first.getState() == AudioTrack.STATE_UNINITIALIZED);
        sink.await(first, true);
        assertEquals(22050, sink.format.getSampleRate());
        assertEquals(1, sink.format.getChannelCount());
        assertEquals(2048, sink.size);

        AudioTrack second = sink.track;
        controller.windowFocusChanged(false);
        // With focus lost only silent buffers arrive, so no loud buffer follows the counter reset.
        // Regaining focus brings sound back.
        sink.await(null, false);
        assertEquals(0, sink.loud.get());
        controller.windowFocusChanged(true);
        sink.await(null, true);

        GameHost.onGL(app, app::stopAudioDevice);
        GameHost.idleUntil(() -> second.getState() == AudioTrack.STATE_UNINITIALIZED);
        ShadowAudioTrack.removeAudioDataListener(sink);
    }

    @Test
    public void pcmDeviceStoppedWhileMakingItsTrackEnds() throws Exception {
        JNIApp app = GameHost.started();
        Semaphore stopped = new Semaphore(0);
        AtomicReference<Thread> worker = new AtomicReference<>();
        PrintStream log = ShadowLog.stream;
        // The track's maker logs its deprecated stream type: the worker waits there for the stop.
        ShadowLog.stream = new PrintStream(System.err) {
            @Override
            public void println(String line) {
                if (line.contains("AudioTrack")) {
                    worker.set(Thread.currentThread());
                    stopped.acquireUninterruptibly();
                }
            }
        };
        try {
            GameHost.onGL(app, app::startAudioDevice);
            GameHost.idleUntil(() -> worker.get() != null);
            GameHost.onGL(app, app::stopAudioDevice);
        } finally {
            // 1000 permits release every later blocking log line too, so no thread stays stuck
            // after the test.
            stopped.release(1000);
            ShadowLog.stream = log;
        }
        // The worker must end within 20 s of the stop rather than stream on.
        worker.get().join(20000);
        assertFalse(worker.get().isAlive());
    }

    private MediaPlayer player;

    /** A second of music, known to the player by its first 8 bytes where the player is told to start. */
    private void registerMusic(String music) {
        // Each player's data source is named by up to 8 bytes read at the offset it is given. For
        // example, a file starting "ID3theme" maps to the "ID3theme" media info.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer head = ByteBuffer.allocate(8);
            try {
                new FileInputStream(fd).getChannel().read(head, offset);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return new String(head.array(), 0, head.position());
        });
        // A length of 1000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the most recently created player, which tests read just after starting music.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
    }

    private static int play(JNIApp app, String url, int loop) {
        // Returns the engine's result: 0 when music started, and 1 for a missing asset or an
        // uncached URL.
        return GameHost.call(app, () -> app.playMusic(url, loop));
    }

    private static void playFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void musicFromTheAssetsLoopsByItsCountAndReportsTheEnd() throws Exception {
        registerMusic("ID3theme");
        JNIApp app = GameHost.started();
        long mark = GameHost.logMark();

        // With a loop count of 1, the one-second track plays twice. It is still playing at 1000
        // ms, and has finished by 2000 ms.
        assertEquals(0, play(app, "res://theme.ogg?v=2#a", 1));
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(DataSource.toDataSource("ID3theme"), shadow.getDataSource());
        playFor(1000);
        GameHost.frames(app, 1);
        assertTrue(shadow.isReallyPlaying());
        playFor(1000);
        // The end is only reported to the engine on the next frame, not when the player finishes.
        assertFalse(GameHost.engineCalls(mark).contains("JNIMusicPlayer.nativeMusicPlayDone(res://theme.ogg?v=2#a)"));
        GameHost.frames(app, 1);
        assertTrue(GameHost.engineCalls(mark).contains("JNIMusicPlayer.nativeMusicPlayDone(res://theme.ogg?v=2#a)"));
        assertEquals(State.END, shadow.getState());
    }

    @Test
    public void aNewTrackStopsTheOnePlayingAndReportsItsOwnEnd() throws Exception {
        registerMusic("ID3theme");
        registerMusic("ID3cache");
        JNIApp app = GameHost.started();
        long mark = GameHost.logMark();
        String url = "http://127.0.0.1/bgm.ogg";
        app.mFileLoader.saveDataAsCache("ID3cache".getBytes("UTF-8"), url);

        assertEquals(0, play(app, "res://theme.ogg", 0));
        MediaPlayer first = player;
        playFor(500);
        assertEquals(0, play(app, url, 0));
        // Starting a new track releases the one playing at once.
        assertEquals(State.END, shadowOf(first).getState());
        playFor(600);
        GameHost.frames(app, 1);
        // The cached track started at 500 ms, so at 1100 ms it is still playing. Its end is
        // reported after 1600 ms, under its own URL, and the replaced track reports none.
        assertFalse(GameHost.engineCalls(mark).toString().contains("nativeMusicPlayDone"));
        playFor(500);
        GameHost.frames(app, 1);
        assertTrue(GameHost.engineCalls(mark).contains("JNIMusicPlayer.nativeMusicPlayDone(" + url + ")"));
    }

    @Test
    public void musicFromTheUrlCacheFollowsVolumePauseAndStop() throws Exception {
        registerMusic("ID3cache");
        ActivityController<MainActivity> controller = GameHost.launch();
        JNIApp app = JNIApp.sharedInstance();
        GameHost.surfaceReady(app, 480, 800);
        long mark = GameHost.logMark();
        String url = "http://127.0.0.1/bgm.ogg";
        app.mFileLoader.saveDataAsCache("ID3cache".getBytes("UTF-8"), url);

        assertEquals(1, play(app, "res://missing.ogg", 0));
        assertEquals(1, play(app, "http://127.0.0.1/none.ogg", 0));
        // A loop count of -1 sets the player to loop endlessly.
        assertEquals(0, play(app, url, -1));
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(DataSource.toDataSource("ID3cache"), shadow.getDataSource());
        assertTrue(player.isLooping());
        GameHost.onGL(app, () -> app.setMusicVolume(128));
        // Volume is scaled by 256: 128 gives 0.5 and 64 gives 0.25.
        assertEquals(0.5f, shadow.getLeftVolume(), 0);
        controller.windowFocusChanged(false);
        // Losing focus mutes both channels. A volume set while muted is held back and applied when
        // focus returns.
        assertEquals(0f, shadow.getLeftVolume(), 0);
        GameHost.onGL(app, () -> app.setMusicVolume(64));
        assertEquals(0f, shadow.getRightVolume(), 0);
        controller.windowFocusChanged(true);
        assertEquals(0.25f, shadow.getRightVolume(), 0);

        GameHost.onGL(app, app::pauseMusic);
        assertEquals(State.PAUSED, shadow.getState());
        GameHost.onGL(app, app::resumeMusic);
        // Still playing after 3.5 s because it loops. stopMusic releases it without reporting an
        // end.
        playFor(3500);
        GameHost.frames(app, 1);
        assertTrue(shadow.isReallyPlaying());
        GameHost.onGL(app, app::stopMusic);
        assertEquals(State.END, shadow.getState());
        assertFalse(GameHost.engineCalls(mark).toString().contains("nativeMusicPlayDone"));
    }
}
