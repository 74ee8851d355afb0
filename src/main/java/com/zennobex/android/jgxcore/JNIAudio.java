/*
 * Plays 16-bit PCM audio that native code supplies, through an Android AudioTrack on its own
 * thread. startDevice replaces any current JNIAudioTrack with a new one, and the new thread reads
 * the outer format fields when it starts, so reset must come before startDevice for new values to
 * apply. While paused, the thread writes silence instead of asking native code for data.
 * stopDevice only sets flags; the thread itself stops and releases the track.
 */
package com.zennobex.android.jgxcore;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class JNIAudio
{
    private JNIAudioTrack mCurAudioTrack = null;

    private int iSampleRate = 8000, iSamplePerBuffer = 600, iIsStereo = 1;
    /**
     * Bytes per buffer are samples times channels times two bytes per sample, so the defaults give
     * 600 × 2 × 2 = 2400.
     */
    private int iBufSize = iSamplePerBuffer * (iIsStereo + 1) * 2;

    public void onResume()
    {
        if (null != mCurAudioTrack)
        {
            mCurAudioTrack.onResume();
        }
    }
    public void onPause()
    {
        if (null != mCurAudioTrack)
        {
            mCurAudioTrack.onPause();
        }
    }
    public void startDevice()
    {
        if (null != mCurAudioTrack)
        {
            mCurAudioTrack.stopDevice();
        }
        mCurAudioTrack = new JNIAudioTrack();
        mCurAudioTrack.startDevice();
    }

    public void stopDevice()
    {
        if (null != mCurAudioTrack)
        {
            mCurAudioTrack.stopDevice();
        }
        mCurAudioTrack = null;
    }
    /**
     * Stops any playing track but does not start a new one, so the new format takes effect at the
     * next startDevice.
     */
    public void reset(int iSampleRate, int iSamplePerBuffer, int iIsStereo)
    {
        stopDevice();
        this.iSampleRate = iSampleRate;
        this.iSamplePerBuffer = iSamplePerBuffer;
        this.iIsStereo = iIsStereo;
        iBufSize = this.iSamplePerBuffer * (this.iIsStereo + 1) * 2;
    }
    private native void nativeCopyBuffer(byte[] pBuffer);

    /**
     * Each instance runs once on its own thread. The volatile flags are set from the caller's
     * thread and read by the loop.
     */
    class JNIAudioTrack implements Runnable
    {
        private volatile boolean bRunning = false;
        private volatile boolean bStopped = false;
        private AudioTrack mAudioTrack = null;
        private volatile boolean bPaused = false;
        public void onResume()
        {
            bPaused = false;
        }
        public void onPause()
        {
            bPaused = true;
        }
        public void startDevice()
        {
            bStopped = false;
            new Thread(this).start();
        }
        public void stopDevice()
        {
            bStopped = true;
            bRunning = false;
        }
        public void run()
        {
            // Covers stopDevice being called before this thread got to run.
            if (bStopped)
            {
                return;
            }
            byte[][] vBuffer = new byte[4][iBufSize];
            byte[] pBuffer = vBuffer[0];
            byte[] pSilence = new byte[iBufSize];
            
            int iChannelMask = (1 == iIsStereo) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int iFormat = AudioFormat.ENCODING_PCM_16BIT;
            int iMinBufSize = AudioTrack.getMinBufferSize(iSampleRate, iChannelMask, iFormat);
            // The track buffer holds at least all four buffers, which is 9600 bytes with the
            // defaults, or the platform minimum if that is larger.
            int iBufferSize = Math.max(iMinBufSize, iBufSize * vBuffer.length);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, iChannelMask, iFormat, iBufferSize, AudioTrack.MODE_STREAM);
            try
            {
                mAudioTrack.play();
                mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
            }
            catch (Exception e)
            {
                // If play or setting the volume fails, the track is released and the thread ends
                // without ever setting bRunning.
                try
                {
                    mAudioTrack.release();
                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }
                mAudioTrack = null;
                return;
            }
            int i = 0;
            // The loop also checks bStopped because this line would overwrite the bRunning = false
            // set by a stopDevice that came earlier.
            bRunning = true;
            while (bRunning && !bStopped)
            {
                if (bPaused)
                {
                    pBuffer = pSilence;
                }
                else
                {
                    pBuffer = vBuffer[i];
                    nativeCopyBuffer(pBuffer);
                    // Native data fills the four buffers in turn (0, 1, 2, 3, then 0 again), while
                    // silence always uses its own zeroed array.
                    if (++i >= vBuffer.length)
                    {
                        i = 0;
                    }
                }
                // In stream mode, write blocks until the data is queued, which paces the loop to
                // the playback rate.
                mAudioTrack.write(pBuffer, 0, pBuffer.length);
            }
            // Failures in stop and release are ignored, so the track reference is always cleared.
            try
            {
                mAudioTrack.stop();
            }
            catch (Exception e)
            {
            }
            try
            {
                mAudioTrack.release();
            }
            catch (Exception e)
            {
            }
            mAudioTrack = null;
        }
    }
}
