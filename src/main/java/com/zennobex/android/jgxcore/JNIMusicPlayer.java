/*
 * Plays one music track at a time through a MediaPlayer, from an app asset or from a cache file
 * whose audio follows a header. A negative loop count loops the track natively; otherwise
 * onCompletion replays it until the count is used up and then sets a done flag, which checkDone
 * later reports to native code. onPause and onResume mute and unmute rather than stop playback.
 */
package com.zennobex.android.jgxcore;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class JNIMusicPlayer implements MediaPlayer.OnCompletionListener
{
	private JNIApp		mMainApp;
	private MediaPlayer mMediaPlayer;
	private String		mURL;
	private int			mVolume;
	private boolean 	mPlayDone;
	/**
	 * For n of 0 or more the track plays n+1 times: with 1, the first completion leaves 0 and
	 * replays, the second leaves -1 and ends.
	 */
	private int			mLoopCount;
	private boolean 	mLoop;
	/**
	 * While set, setVolume applies 0 instead of the stored level, but playback keeps running.
	 */
	private boolean 	mPause;

	private native void nativeMusicPlayDone( String sURL );
	
	public JNIMusicPlayer( JNIApp mainapp )
	{
		mMainApp	= null;
		mMediaPlayer= null;
		mURL		= "";
		// Volume scale where 256 is full: 128 gives 0.5f.
		mVolume		= 256;
		mPlayDone	= false;
		mLoopCount	= 1;
		mLoop		= false;
		mPause      = false;
		mMainApp	= mainapp;
	}
	
	public void onPause(){
		mPause = true;
		try {
			if( mMediaPlayer!=null )
				mMediaPlayer.setVolume(0.0f, 0.0f);
		} catch(Exception e){
		}
	}
	
	public void onResume(){
		mPause = false;
		setVolume(mVolume);
		try {
			if( mMediaPlayer!=null ){
				mMediaPlayer.setLooping(mLoop);
			}
		} catch(Exception e){
		}
		
	}
	
	public int play( String sURL, int iLoopCount )
	{
		int iRet = 0;
		
		// Any previous player is stopped and released first.
		stop();
		mURL		= sURL; 
		mLoopCount	= iLoopCount;
		mLoop		= false;

		if( sURL.startsWith("dkt://")) {
			if( mMainApp.mFileLoader.mDKTPath != null )
				sURL = mMainApp.mFileLoader.mDKTPath+sURL.substring(6);
			else
				sURL = "res://" + sURL.substring(6);
		} 
		
		if ( sURL.startsWith("res://") ) {
			String sAsset; 
			int    iPos;
			
			sAsset = sURL.substring(6); 

			if( ( iPos = sAsset.indexOf("?") )  >= 0 ) 
				sAsset = sAsset.substring( 0, iPos );

			// 去掉和后面字符串
			if( ( iPos = sAsset.indexOf(";") ) >= 0 )
				sAsset = sAsset.substring( 0, iPos );

			if( ( iPos = sAsset.indexOf("#") ) >= 0 )
				sAsset = sAsset.substring( 0, iPos );
		
			try {
				AssetFileDescriptor ad=mMainApp.mAssetManager.openFd("res/"+sAsset); 
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.reset();
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setDataSource(ad.getFileDescriptor(),ad.getStartOffset(),ad.getLength() );
				ad.close();
				mMediaPlayer.prepare();
				if( iLoopCount<0 ) {
					mLoop = true;
					mMediaPlayer.setLooping(true);
				}
				setVolume( mVolume );
				mMediaPlayer.start();
			} catch (Exception e) {
				iRet = 1;
			}
		
		} else if( mMainApp.mFileLoader.mCacheDir != null  ) { // cache
			FileInputStream b_stream = null;
			DataInputStream stream	 = null;
			
			try {
				String sDataMark = TextKit.getURLCacheName(sURL, mMainApp.mFileLoader.mAppCache);
				int iNum = TextKit.getCacheSlotNum(sURL);

				// Cache files sit in a two-digit slot folder: slot 3 gives "03/<name>".
				sDataMark = String.format("%02d/%s", iNum, sDataMark);

				File oFile = new File(mMainApp.mFileLoader.mCacheDir,sDataMark);
				
				// A missing or unreadable cache file is a failure.
				if( oFile.canRead()==false ) return 1;

				b_stream = new FileInputStream( oFile );
				stream	 = new DataInputStream( b_stream );

				int iTotal,iDataLen;
				// The bytes available before and after the header give the audio's offset and
				// length: 1000 bytes with a 120-byte header play from offset 120 for 880 bytes.
				iTotal = stream.available();
		
				stream.readUTF();				// common url
				stream.readUTF();				// file url
				stream.readLong();				// last-modified
				stream.readLong();				// expire date
				stream.readInt();				// debug level

				iDataLen = stream.available();

				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.reset();
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setDataSource(b_stream.getFD(),iTotal-iDataLen,iDataLen );
				mMediaPlayer.prepare();
				if( iLoopCount<0 ) {
					mLoop = true;
					mMediaPlayer.setLooping(true);
				}
				setVolume( mVolume );
				mMediaPlayer.start();
			} catch( Exception e ) {
				iRet = 1;
			} finally {
				try {
					stream.close();
				} catch( Exception e2 ) {
				}
				try {
					b_stream.close();
				} catch( Exception e2) {
				}
			}	
		}
		
		return iRet;
	}
	
	/**
	 * The player is always dropped, even when stop or release throws.
	 */
	public void stop()
	{
		try {
			if( mMediaPlayer!=null )
			{
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}
		} catch( Exception e ) {			
		}
		try {
			if( mMediaPlayer!=null )
				mMediaPlayer.release();
		} catch( Exception e1 ) {
		}
		mMediaPlayer = null;
	}
	
	public void pause()
	{
		try {
			if( mMediaPlayer!=null )
				mMediaPlayer.pause();
		} catch( Exception e ) {			
		}
	}
	
	public void resume()
	{
		try {
			if( mMediaPlayer!=null )
				mMediaPlayer.start();
		} catch( Exception e ) {			
		}
	}

	public void setVolume( int iVolume )
	{
		try {
			mVolume = iVolume;
			float v = mVolume/256.0f;
			if( null != mMediaPlayer ){
				if(mPause == true)
					 mMediaPlayer.setVolume( 0, 0 );
				else 
					mMediaPlayer.setVolume( v, v ); 
			}
		} catch( Exception e ) {
		}
		
	}
	
	/**
	 * Called by the owner to report completion to native code once; onCompletion only sets the
	 * flag.
	 */
	public void checkDone()
	{
		if( mPlayDone  ) {
			nativeMusicPlayDone(mURL);
			mPlayDone = false;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Counts down each completion; below zero it marks the track done and releases the player,
		// and a failed replay does the same.
		mLoopCount--;
		if( mLoopCount<0 ) {
			mPlayDone = true;
			if( null != mMediaPlayer ) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} else {
			try {
				if( null != mMediaPlayer )
				{
					mMediaPlayer.seekTo(0);
					mMediaPlayer.start();
				}
			} catch( Exception e ) {
				mPlayDone = true;
				if( null != mMediaPlayer ) {
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}
		}
	}
	
}
