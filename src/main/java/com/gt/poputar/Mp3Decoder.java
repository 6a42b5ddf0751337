/*
 * Bridges Java audio work with native methods. The decode method turns track 0 of an audio file
 * into raw PCM with MediaCodec. playPCM plays a source PCM file mixed with a user PCM file through
 * an AudioTrack, playMp3 plays an MP3 from a file or a URL with MediaPlayer, and mixToMp3 starts
 * native MP3 encoding. Long-running work runs on new threads, which report completion through
 * mixEvent codes (0 decode, 1 mix playback, 2 encoding, 5 MP3 playback) and report progress
 * through notifyPCMPlayPercent. Static fields let other threads pause, stop, seek or reset a
 * running loop, and headset plug broadcasts are forwarded to native code.
 */
package com.gt.poputar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Holds one lazily created instance for the decoder state (codec, extractor, track format), while
 * playback and mixing state is static and shared by every thread that runs here.
 */
public class Mp3Decoder {

	private static final String TAG = "Mp3Decoder";
	private static final String LOG_TAG = "musiccp_android_log_java:Mp3Decoder";
	private MediaCodec mMediaCodec;  
    private MediaExtractor extractor; 
    private MediaFormat format;

    /**
     * Track properties read by decode from track 0 and reset to null or zero when it finishes.
     */
    private String mime = null;  
    private int sampleRate = 0, channels = 0, bitrate = 0;  
    private long presentationTimeUs = 0, duration = 0;  
       
    private static Mp3Decoder instance;  
    
	/**
	 * Static so the catch block of the playback thread can close them; null whenever no mix
	 * playback is open.
	 */
	static private FileChannel inChannel,outChannel;

	/**
	 * pcmSize is the source file size measured when playback opens and is the base for all
	 * percentages; skipCnt is the pending user-file shift in bytes, where a negative value means
	 * the user track starts late.
	 */
	static private int pcmSize,usrSize,skipCnt;
	/**
	 * Both are true while no mix loop is reading; the loop runs only while both are false.
	 */
	static boolean pcmInEnd = true, pcmOutEnd = true;
	/**
	 * Parameters for a pending reset, written by resetPCMPlay before it sets resetPlay.
	 */
	static int resetSkipPercent,resetOffset;
	/**
	 * Set by resetPCMPlay and cleared by the playback thread once it has repositioned both files.
	 */
	static volatile boolean resetPlay;
	
	/**
	 * True while a mix or MP3 playback runs; clearing it from another thread ends the running
	 * loop.
	 */
	private static volatile boolean pcmPlaying;
	/**
	 * While set, the playback loops skip their work without reading or writing audio.
	 */
	static volatile boolean pausePCMPlay;
	static BroadcastReceiver headsetReceiver;
	
	public static native void initLame(int inSamplerate,int inChannel,int outSamplerate,int outBitrate,int quality);
	public static native void getMp3Data(AssetManager assetManager,String inUrl,String outUrl);
	public static native void closeSLEngine();
	public static native void toMp3(String inUrl, String outUrl,String mp3FileUrl,float srcVol,float dstVol,int skip);
	public static native void notifyPCMPlayPercent(int percent);
	public static native void mixEvent(int event);
	public static native void notifyHeadSetConnected(boolean isOn);
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static Mp3Decoder getInstance() {
		if (instance == null) {
			instance = new Mp3Decoder();
		}
		return instance;
	}
	
	/**
	 * Asks AudioManager whether a wired headset is plugged in at the moment of the call.
	 */
	public static boolean isHeadSetOn(){
		AudioManager audiaManager =(AudioManager) PoputarActivity.getAppActivity().getSystemService(Context.AUDIO_SERVICE);
		return audiaManager.isWiredHeadsetOn();
	}
	
	/**
	 * Only the receiver's creation depends on the null check; the filter is built and the receiver
	 * registered on every call.
	 */
	public static void registerHeadsetRecevier(){
		if(headsetReceiver == null)
			headsetReceiver  = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {  
				      // A state of 0 reports unplugged and 1 reports plugged; a missing state
				      // extra or any other value sends nothing.
				      if (intent.hasExtra("state")){  
				          if (intent.getIntExtra("state", 0)== 0){        	            
				        	  notifyHeadSetConnected(false);
				          }        	        
				          else if (intent.getIntExtra("state", 0)== 1){
				        	  notifyHeadSetConnected(true);
				          }    
				      }  
				  
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);  
			PoputarActivity.getAppActivity().registerReceiver(headsetReceiver, filter);
	}
	/**
	 * Expects headsetReceiver to have been registered by registerHeadsetRecevier.
	 */
	public static void unregisterHeadsetRecevier(){
		PoputarActivity.getAppActivity().unregisterReceiver(headsetReceiver);
	}
	/**
	 * Gains applied in the playback mix, each from 0 to 2 and summing to 2; 1 each keeps both
	 * tracks at their recorded level.
	 */
	private static float srcVollum = 1;
	private static float dstVollum = 1;
	/**
	 * Clamps v to 0..1 and splits a total gain of 2 between the tracks: v = 0.25 gives srcVollum
	 * 0.5 and dstVollum 1.5.
	 */
	public static void setSrcVollum(float v){
		if(v >= 1)	
			v = 1;
		else if(v < 0)
			v = 0;
		
		srcVollum = 2*v;
		dstVollum = 2*(1 - v);
	}	
	/**
	 * Mirror of setSrcVollum with v weighting the user track: v = 0.25 gives dstVollum 0.5 and
	 * srcVollum 1.5.
	 */
	public static void setdstVollum(float v){
		if(v >= 1)	
			v = 1;
		else if(v < 0)
			v = 0;
		
		srcVollum = 2*(1 - v);
		dstVollum = 2*v;
	}	
	
	/**
	 * A path not starting with a slash is opened from the app's assets through a descriptor with
	 * its offset and length, while an absolute path goes straight to the extractor. The conversion
	 * is then handed to the native getMp3Data on a new thread.
	 */
	static public void decodeMp3(final String inUrl,final String outUrl) {  
		
        if (instance == null) 
            instance = new Mp3Decoder();  

        if(!inUrl.startsWith("/")){
        	
        	try {
        		AssetFileDescriptor fd = PoputarActivity.getAppActivity().getAssets().openFd(inUrl);
        		instance.setExtractor(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());
        		fd.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }else
        	instance.setExtractor(inUrl); 
        
		new Thread(new Runnable() {
			@Override
			public void run() {
				getMp3Data(PoputarActivity.getAppActivity().getAssets(), inUrl, outUrl);
			}
		}).start();
	
    }  
	
	/**
	 * A failed setDataSource is only logged; the new extractor still replaces any earlier one.
	 */
	private void setExtractor(String absolutePath) {  
        extractor = new MediaExtractor(); 
        try {
        	extractor.setDataSource(absolutePath);  
        } catch (Exception e) {
        	Log.e(LOG_TAG,"设置文件路径错误 "+e.getMessage());
        }
    }  
	
	private void setExtractor(FileDescriptor absolutePath,long offset,long length) {  
        extractor = new MediaExtractor(); 
        try {
        	extractor.setDataSource(absolutePath,offset,length);  
        } catch (Exception e) {
        	Log.e(LOG_TAG,"设置文件路径错误"+e.getMessage());
        }
    }  
	
	/**
	 * A feed loop alternates between queuing compressed samples and draining decoded bytes to
	 * outPath until the decoder marks end of stream. It then releases the codec and extractor,
	 * clears the track fields and reports mixEvent(0).
	 */
	private void decode(String inPath, String outPath) {
		long startTime = System.currentTimeMillis();
        try {
            // If a key is missing, the call throws and the fields after it keep their defaults,
            // which the log line then shows.
            format = extractor.getTrackFormat(0);  
            mime = format.getString(MediaFormat.KEY_MIME);  
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);  
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);  
            duration = format.getLong(MediaFormat.KEY_DURATION);  
            bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);  
        } catch (Exception e) { 
        	Log.e(LOG_TAG, "音频文件信息读取出错：" + e.getMessage());  
        }
        Log.w(LOG_TAG, "Track info: mime:" + mime + " 采样率sampleRate:" + sampleRate + " channels:" + channels + " bitrate:" + bitrate + " duration:" + duration);  

        // Stops before any codec exists when no format was read or its MIME type is not audio.
        if (format == null || !mime.startsWith("audio/")) { 
        	Log.e(LOG_TAG, "不是音频文件 end !");
            return;  
        }  

        try { 
            mMediaCodec = MediaCodec.createDecoderByType(mime);  
        } catch (IOException e) {
			e.printStackTrace();
		} 
        
        if(mMediaCodec == null){
        	Log.e(LOG_TAG, "创建解码器失败！");
            return;  
        }

        // No surface and no crypto, since the output is raw audio bytes; start must follow
        // configure before buffers are requested.
        mMediaCodec.configure(format, null, null, 0);  
        mMediaCodec.start();  
  
        ByteBuffer[] codecInputBuffers  = mMediaCodec.getInputBuffers();  
        ByteBuffer[] codecOutputBuffers = mMediaCodec.getOutputBuffers(); 
  
        // Used only for the log line below; no AudioTrack is built here.
        int channelConfiguration = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;  
        Log.w(LOG_TAG, "channelConfiguration=" + channelConfiguration);  

        // Selecting the track makes readSampleData and advance work on track 0.
        extractor.selectTrack(0);  
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();  
        boolean sawOutputEOS = false;  
        boolean sawInputEOS = false;
        // If the output cannot be opened, os stays null and decoding still runs with its output
        // dropped.
        DataOutputStream os = null;
        try {
        	os = new DataOutputStream(new FileOutputStream(outPath));
        } catch (FileNotFoundException e) {
        	Log.e(LOG_TAG, "文件不存在！file: " + outPath);
        }
        
        while (!sawOutputEOS) { 
            try {  
            	if (!sawInputEOS) {  
                	// Waits at most 10 microseconds for a free input buffer; a negative index is
                	// logged and the pass goes on to drain output.
                	int inputBufIndex = mMediaCodec.dequeueInputBuffer(10);  
  
                    if (inputBufIndex >= 0) {  
                        ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];  
  
                        int sampleSize = extractor.readSampleData(dstBuf, 0); 
                 
                        // At the end of the data, an empty buffer is queued with the end-of-stream
                        // flag, reusing the last sample time, and no more input is fed after that.
                        if (sampleSize < 0) {  
                        	Log.d(LOG_TAG, "saw input EOS. Stopping playback");  
                            sampleSize = 0;  
                            sawInputEOS = true;  
                        } else { 
                            presentationTimeUs = extractor.getSampleTime();  
                        }  
  
                        mMediaCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);  
  
                        // Advances only after a real sample, so the extractor is not moved past
                        // the end.
                        if (!sawInputEOS) {  
                            extractor.advance();  
                        }  
                    } else {
                    	Log.e(LOG_TAG, "inputBufIndex " + inputBufIndex); 
                    } 
            	}
            	
                // Output is polled on every pass whether or not input was queued, so the decoder
                // keeps draining after input ends.
                int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(info, 10); 
                 
                
                if (outputBufferIndex >= 0) { 
                    ByteBuffer buf = codecOutputBuffers[outputBufferIndex];
                    // info.size is the decoded byte count of this buffer, and the bytes are copied
                    // out before the buffer goes back to the codec.
                    final byte[] chunk = new byte[info.size];
                    
                    buf.get(chunk);  
                    buf.clear();  
                    if (chunk.length > 0 && os != null) { 
	    				os.write(chunk);
                    }  

                    // Returning the buffer lets the codec reuse it; false means nothing is
                    // rendered to a surface.
                    mMediaCodec.releaseOutputBuffer(outputBufferIndex, false); 
  
                    // The loop ends only when the codec marks an output buffer as end of stream,
                    // or on a runtime error.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) { 
                        Log.d(LOG_TAG, "saw output EOS.");  
                        sawOutputEOS = true;  
                    }
                    
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) { 
                    // Indices after this change refer to the new array, so the cached one is
                    // replaced.
                    codecOutputBuffers = mMediaCodec.getOutputBuffers();  
                    Log.w(LOG_TAG, "[AudioDecoder]output buffers have changed."); 
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { 
                    Log.w(LOG_TAG, "[AudioDecoder]output format has changed to " + mMediaCodec.getOutputFormat());  
                } else { 
                    Log.w(LOG_TAG, "[AudioDecoder] dequeueOutputBuffer returned " + outputBufferIndex);  
                }
            } catch (RuntimeException e) {  
            	Log.e(LOG_TAG, "[decodeMP3] error:"+e.getMessage()); 
            	// A codec in its error state throws on every call, so decoding ends here.
            	sawOutputEOS = true;
            } catch (IOException e) {
            	// A write failure is logged and the loop goes on, so later chunks are still
            	// attempted.
            	Log.e(LOG_TAG, "写文件出错！file: " + outPath + "-> " + e.getMessage());  
            }  
        }  


        try {
        	if (os != null){
				os.flush(); 
				os.close();
        	}
			
		} catch (IOException e) {
			Log.e(LOG_TAG, "关闭文件出错！file: " + outPath + "-> " + e.getMessage());  
		}
        
        // Codec and extractor are released and nulled, so the next decode starts from fresh
        // objects.
        if (mMediaCodec != null) {  
            mMediaCodec.stop();  
            mMediaCodec.release();  
            mMediaCodec = null;  
        }  
        if (extractor != null) {
        	extractor.release();  
        	extractor = null;  
        }
      
        
        format = null;
        mime = null;  
        sampleRate = 0; 
        channels = 0;
        bitrate = 0;
        presentationTimeUs = 0; 
        duration = 0;
        Log.w(LOG_TAG, "decode mp3 complete, send mixEvent 0 cost time:"+(System.currentTimeMillis()-startTime));
        // Event 0 tells the native side that the decoded file is complete.
        mixEvent(0);
	}
	
	/**
	 * Plays the source PCM file inUrl mixed with the user PCM file outUrl on a new thread. offset
	 * shifts the user track, and skipPecent starts both files that far into the source; a value of
	 * 100 or more plays nothing and sends no event.
	 */
	static public void playPCM(final String inUrl,final String outUrl,
			final int inChannelCount,final int outChannelCount,final int wsampleRate,final int offset,final int skipPecent) {  
		Log.w(LOG_TAG, "playPCM inUrl="+inUrl +" outUrl="+outUrl +" wsampleRate="+wsampleRate+" inChannelCount="
				+inChannelCount+" outChannelCount="+outChannelCount+" offset="+offset+ " skipPecent=" + skipPecent);

		if(skipPecent >= 100)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// Set on the new thread, so isPCMPlaying can still read false briefly after
				// playPCM returns.
				pcmPlaying = true;
				AudioTrack outTrack = null;
				try {
					
					boolean isMore1 = true;
					int frameSize1 = 0,frameSize2 = 0,bufSize=0;
					// Each read takes channels × sample rate bytes of 16-bit samples, which is
					// half a second of audio: stereo at 44100 Hz reads 88200 bytes. isMore1 holds
					// when the source has more channels than the user file.
					frameSize1 = inChannelCount*wsampleRate;			
					frameSize2 = outChannelCount*wsampleRate;
					isMore1 = frameSize1 > frameSize2;
					// The AudioTrack gets the wider of the two layouts, so a stereo source with a
					// mono user file plays in stereo.
					int channelCount = Math.max(inChannelCount, outChannelCount);
					Log.w(LOG_TAG, "playPCM srcVollum="+srcVollum+" dstVollum="+dstVollum+" inChannelCount="+inChannelCount+" outChannelCount="+outChannelCount+" frameSize1>frameSize2? --ddxx111xxdd--  "+isMore1 );
					FileInputStream inFileStream = new FileInputStream(inUrl);
					inChannel = inFileStream.getChannel();
					FileInputStream outFileStream = new FileInputStream(outUrl);
					outChannel = outFileStream.getChannel();
					DataInputStream inStream = new DataInputStream(inFileStream);
					DataInputStream outStream = new DataInputStream(outFileStream);
					// available() on a freshly opened file gives its size in bytes.
					pcmSize = inStream.available();
					usrSize = outStream.available();
					// Widened to long so that skipPecent × pcmSize cannot overflow. A positive
					// skip is rounded down to a multiple of 1764 but never below 1764: 5000
					// becomes 3528 and 1000 becomes 1764.
					int inSkipBytes = (int) ((long) skipPecent * pcmSize / 100);
					if (inSkipBytes > 0) {
						if (inSkipBytes > 1764)
							inSkipBytes -= inSkipBytes % 1764;
						else
							inSkipBytes = 1764;
						inStream.skipBytes(inSkipBytes);
					}
					
					// offset is doubled and rounded toward zero to a multiple of 884, with small
					// nonzero values pushed out to ±884: offset 1000 gives 2000 and then 1768,
					// offset -1000 gives -1768, and offset -100 gives -884.
					skipCnt = offset * 2;
					if (skipCnt != 0) {
						if (skipCnt > 0) {
							if (skipCnt <= 884) {
								skipCnt = 884;
							} else {
								skipCnt -= skipCnt % 884;
							}
						} else {
							if (skipCnt >= -884) {
								skipCnt = -884;
							} else {
								skipCnt -= skipCnt % 884;
							}
						}
					}
					// The user file skips outChannelCount/inChannelCount of the source's bytes: half of
					// them for a stereo source and a mono user file.
					skipCnt += inSkipBytes * outChannelCount / inChannelCount;
					// A forward shift is applied now by skipping user bytes; a negative one stays
					// in skipCnt for the read loop to consume.
					if (skipCnt > 0) {
						outStream.skipBytes(skipCnt);
						skipCnt = 0;
					}
					// shortsOut matches the wider buffer, and bufSize becomes its byte count,
					// which is also the AudioTrack buffer size.
					byte[] buffer1 = new byte[frameSize1];
					byte[] buffer2 = new byte[frameSize2];
					short[] shortsIn = new short[frameSize1/2];
					short[] shortsPCM = new short[frameSize2/2];
					bufSize = isMore1?frameSize1/2:frameSize2/2;
					short[] shortsOut = new short[bufSize];
					bufSize = isMore1?frameSize1:frameSize2;
					
					// In streaming mode, each write blocks until the track takes the samples,
					// which paces the loop to playback speed.
					outTrack = new AudioTrack(AudioManager.STREAM_MUSIC, wsampleRate, channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
							AudioFormat.ENCODING_PCM_16BIT,bufSize , AudioTrack.MODE_STREAM);
					outTrack.play();
					pcmInEnd = false;
					pcmOutEnd = false;
					// Runs until either file ends or stopPCMPlaying clears pcmPlaying.
					while (!pcmInEnd  && !pcmOutEnd && pcmPlaying )
					{
						// While paused, the loop spins without reading, so both files stay where
						// they were.
						if(pausePCMPlay) continue;
						
						// A reset pauses and flushes the track to drop queued audio, then
						// repositions both files from resetSkipPercent and resetOffset, rounded
						// the same way as at start.
						if (resetPlay) {
							outTrack.pause();
							outTrack.flush();
							pcmInEnd = false;
							pcmOutEnd = false;
							
							inSkipBytes = (int) ((long) resetSkipPercent * pcmSize / 100);
							if (inSkipBytes > 0) {
								if (inSkipBytes > 1764)
									inSkipBytes -= inSkipBytes % 1764;
								else
									inSkipBytes = 1764;
							}
							// The channel shares its position with inFileStream, and inStream wraps inFileStream
							// directly. Moving the channel therefore moves the stream that the
							// loop reads from.
							inChannel.position(inSkipBytes);
							Log.w(LOG_TAG, "reset channel1 position="+ inSkipBytes+ " channel1.position=" + inChannel.position());

							// resetOffset was already doubled by resetPCMPlay.
							skipCnt = resetOffset;
							Log.w(LOG_TAG, "skipCnt=" + skipCnt + " resetOffset = " + resetOffset);
							if (skipCnt != 0) {
								if (skipCnt > 0) {
									if (skipCnt <= 884) 
										skipCnt = 884;
									 else 
										skipCnt -= skipCnt % 884;
								} else if (skipCnt > -884)
									skipCnt = -884;
								else 
									skipCnt -= skipCnt % 884;
								
							}
							skipCnt += inSkipBytes * outChannelCount / inChannelCount;
							// A negative skipCnt delays the user track from its start.
							outChannel.position(Math.max(skipCnt, 0));
							Log.w(LOG_TAG, "reset channel2 position="+ skipCnt+ " channel2.position=" + outChannel.position());
							// The position call has already applied a forward shift, so only a
							// negative delay is kept.
							if (skipCnt > 0) {
								skipCnt = 0;
							}
							
							// Cleared only after both channels have moved, so the next pass reads
							// from the new positions.
							resetPlay = false;
							
							outTrack.play();
							
						}
						
						if(!pcmInEnd )
							pcmInEnd = inStream.read(buffer1) < 0;
						if(!pcmOutEnd )
						{
							int rnum = 0; 
							// A negative skipCnt leaves the first -skipCnt bytes of buffer2
							// unfilled from the file and counts up by the bytes read: -1768 with
							// 88200-byte frames reads 86432 bytes at offset 1768. When the delay
							// exceeds a whole frame, nothing is read and a full frame is counted.
							if(skipCnt < 0){
								if(skipCnt+frameSize2 >= 0)
									rnum = outStream.read(buffer2,(skipCnt<0?-skipCnt:0),skipCnt+frameSize2);	
								else
									rnum = frameSize2;
								skipCnt +=rnum;								
							}else
								rnum = outStream.read(buffer2);
							
							// Only a negative read count ends the user file.
							pcmOutEnd = rnum < 0;
						}
						//将字节数组转成short数组
						ByteBuffer.wrap(buffer1).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortsIn);
						ByteBuffer.wrap(buffer2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortsPCM);
						// Mixing runs only while neither file has ended.
						if(!pcmInEnd && !pcmOutEnd )
						{
							// mix each interleaved left/right input pair with one user sample, clamped to 16 bit;
							// with equal channel counts each input sample with the user sample in its place
							for(int i=0;i<frameSize2/2;i++)
							{
								int left = isMore1 ? i * 2 : i;
								int leftIn = (int)(shortsIn[left]*srcVollum);
								int userIn = (int)(shortsPCM[i]*dstVollum);
								// The sum of the two samples, less their product shifted right by
								// 16, is clamped to 16 bits: 10000 and 10000 give 20000 − 1525 =
								// 18475.
								int mixed = (leftIn + userIn) - ((leftIn*userIn)>>16);
								shortsOut[left] = (short) Math.max(-32768, Math.min(32767, mixed));
								if (!isMore1)
									continue;
								int right = left + 1;
								int rightIn = (int)(shortsIn[right]*srcVollum);
								int mixedRight = (rightIn + userIn) - ((rightIn*userIn)>>16);
								shortsOut[right] = (short) Math.max(-32768, Math.min(32767, mixedRight));
							}
						}
						// Writes bufSize/2 shorts, which is the whole of shortsOut.
						outTrack.write(shortsOut, 0, bufSize/2);
						Log.w(LOG_TAG, "playPCM channel1.position()=" + inChannel.position());
						Log.w(LOG_TAG, "playPCM channel2.position()=" + outChannel.position());
						// Progress is the source channel's byte position as a percent of pcmSize:
						// 441000 of 882000 bytes reports 50.
						notifyPCMPlayPercent( (int)(inChannel.position()*100/pcmSize));
					}
					// Reached when a file ends or playback is stopped, so 100 is sent either way,
					// followed by event 1.
					notifyPCMPlayPercent(100);
					outTrack.stop(); 
					outTrack.release();

					inStream.close();
					outStream.close();
					inChannel.close();
					inChannel = null;
					outChannel.close();
					outChannel = null;
					skipCnt = 0;
					mixEvent(1);
				}catch (Exception e) {
					// A failure still reports event 1, so the native side learns that playback
					// ended.
					skipCnt = 0;
					mixEvent(1);
					Log.e(LOG_TAG, ""+e.getMessage());
					e.printStackTrace();
					if (outTrack != null)
						outTrack.release();
					try {
						// Closing a channel closes the file stream it came from.
						if (inChannel != null)
							inChannel.close();
						if (outChannel != null)
							outChannel.close();
					} catch (IOException ignored) {
					}
					inChannel = null;
					outChannel = null;
				} 

				// The normal and failed paths both end here, clearing every control flag so the
				// next playback starts unpaused with no pending reset.
				resetPlay = false;
				pcmPlaying = false;
				pcmInEnd = true;
				pcmOutEnd = true;
				pausePCMPlay = false;
		
			}
		}).start();
	}
	
	/**
	 * Covers both mix playback and MP3 playback, since both set pcmPlaying.
	 */
	public static boolean isPCMPlaying() {
		return pcmPlaying;
	}
	static MediaPlayer remotePlayer;
	/**
	 * Clearing pcmPlaying ends either playback loop at its next check, while a remote stream is
	 * stopped and released at once.
	 */
	public static void stopPCMPlaying() {
		pcmPlaying = false;
		if(remotePlayer != null){
			remotePlayer.stop();
			remotePlayer.release();
			remotePlayer = null;
		}
	}
	
	/**
	 * Both playback loops honour the flag; a remote stream has no loop and keeps playing.
	 */
	public static void pausePCM(){
		pausePCMPlay = true;
	}
	public static void resumePCM(){
		pausePCMPlay = false;
	}
	
	/**
	 * Ignored when nothing is playing. offset is doubled here, so the playback thread uses
	 * resetOffset as it is; resetPlay is written last, after both parameters.
	 */
	public static void resetPCMPlay(final int offset,int skipPecent) {
		if (pcmPlaying ) {
			resetSkipPercent = skipPecent;
			resetOffset = offset * 2;
			resetPlay = true;
		} 
	}
	
	/**
	 * initLame runs on the caller's thread with fixed 44100 Hz stereo settings before toMp3 runs
	 * on a new thread. The volumes are doubled to the same 0..2 scale as the playback mix, and
	 * event 2 follows when toMp3 returns.
	 */
	public static void mixToMp3(final String inUrl, final String outUrl,final String mp3FileUrl,final float srcVol,final float dstVol,final int skip) {
		
		initLame(44100, 2, 44100,128,2);
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				toMp3(inUrl, outUrl,mp3FileUrl,srcVol * 2,dstVol * 2,skip);
				mixEvent(2);
			}
		}).start();
	}
	
	/**
	 * -1 means no pending seek; any other value is a percent for the local MP3 loop to seek to.
	 */
	static int mp3PlayPercent = -1;	
	public static void setMp3Percent(int p) {
		// Values outside 0..100 are ignored, which leaves any earlier request in place.
		if (p >= 0 && p <= 100) {
			mp3PlayPercent = p;
		}
	}
	
	/**
	 * URLs starting with http play through the shared remotePlayer, and anything else is played as
	 * a file path on a new thread. Both paths report event 5 when playback ends, and skipPercent
	 * is used only for files.
	 */
	public static void playMp3(final String url,final int skipPercent) {
		if(url.startsWith("http"))
		{
			// Any previous remote stream is stopped and released first, so at most one plays.
			if(remotePlayer != null){
				remotePlayer.stop();
				remotePlayer.release();
				remotePlayer = null;
			}
			remotePlayer = new MediaPlayer();
			remotePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			remotePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					// pcmPlaying is set only once the stream is prepared and starts.
					pcmPlaying = true;
					mp.start();
				}
			});
			remotePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					// At the stream's natural end, pcmPlaying is cleared, event 5 is reported and
					// the player is freed.
					pcmPlaying = false;
					mixEvent(5);
					remotePlayer.release();
					remotePlayer = null;
				}
			});
			try
			{
				remotePlayer.setDataSource(url);
				// prepare blocks the calling thread until the stream is ready, and onPrepared then
				// starts it.
				remotePlayer.prepare();
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
				// The stream can't be played, so its end is reported now.
				remotePlayer.release();
				remotePlayer = null;
				mixEvent(5);
			} 
		}else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					MediaPlayer mp = null;
					try {
						File file = new File(url);
						// A missing file plays nothing, yet the finally block still sends event 5.
						if (file.exists()) {
							mp = MediaPlayer.create(PoputarActivity.getAppActivity(), Uri.fromFile(file));
							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									pcmPlaying = false;
								}
							});
							mp.start();
							pcmPlaying = true;
							int duration = mp.getDuration();
							// The start position is in milliseconds: 30 percent of a 200000 ms
							// track seeks to 60000.
							int pos = skipPercent * duration / 100;
							Log.w(LOG_TAG,"Mp3 duration="+duration);
							if (pos > 0) {
								mp.seekTo(pos);
							}
							// Polls every 100 ms. A pending setMp3Percent request seeks and is
							// consumed by resetting it to -1; otherwise the current position is
							// reported as a percent.
							while (mp.isPlaying() && pcmPlaying) {
								if(pausePCMPlay) continue;
								if (mp3PlayPercent >= 0) {
									pos = mp3PlayPercent * duration / 100;
									mp.seekTo(pos);
									mp3PlayPercent = -1;
								} else {
									notifyPCMPlayPercent(mp.getCurrentPosition() * 100 / duration);
								}
								Thread.sleep(100);
							}
							mp.stop();
							mp.release();
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						if (mp != null)
							mp.release();
					} finally {
						// Runs on every exit, so the flags are cleared and event 5 is sent even
						// after an error.
						mp3PlayPercent = -1;
						pausePCMPlay = false;
						pcmPlaying = false;
						mixEvent(5);
					}
				}
			}).start();
		}
	}
	
	/**
	 * closeSLEngine runs on its own thread, so the caller does not wait for it.
	 */
	public static void closePCMEngine(){
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				closeSLEngine();
			}
		}).start();		
	}
	
}
