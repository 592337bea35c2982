/*
 * Loads one native library, picked from a CPU probe, when the class is first used, and exposes
 * that library's functions as native methods on one shared instance. start launches a background
 * thread that polls the native event queue and posts each event, plus a periodic tick, as a
 * Message to the handler passed in. stop clears the running flag and waits for that thread to end.
 * The calling thread and the poller share the two volatile flags: running tells the loop to go on,
 * and thread_started stays true until the loop has returned.
 */
package com.beldanix.amsip;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class AmsipTask  {
	/**
	 * Set to 1 by any failed load in the static block and not reset anywhere in this class. If no
	 * library was loaded, calls to the native methods below throw UnsatisfiedLinkError.
	 */
	static public int global_failure = 0;
	
	static {
		// If the probe throws, cpufamily keeps -1 and the chain below falls through to the final
		// else, which still tries the unsuffixed library.
		int cpufamily = -1;
		int cpufeatures = 0;
		try {
			CheckCpu checkcpu = new CheckCpu();
			cpufamily = checkcpu.getcpufamily();
			cpufeatures = checkcpu.getcpufeatures();
		} catch (UnsatisfiedLinkError e) {
			Log.e("AmsipTask", "native library is missing // re-install the application...");
			e.printStackTrace();
			global_failure = 1;
		} catch (Exception e) {
			Log.e("AmsipTask", "problem loading checkcpu.so?");
			e.printStackTrace();
			global_failure = 1;
		}
		
		// Family 1 picks one of three ARM builds using feature bits 1 and 4; bit 2 is only logged.
		// Example: cpufeatures 5 gives armArchitecture 1 and armNeonArchitecture 4 and loads
		// vbyantisip-v7a-neon; 1 loads vbyantisip-v7a; 2 or 0 gives armArchitecture 0 and loads
		// vbyantisip-v5.
		if(cpufamily==1) {
			Log.i("AmsipTask", "CPU feature (vbyantisip-v7a-* or v5): "+cpufeatures);
			// The masked value keeps the bit's own weight, so the later tests compare it with 1
			// and with 4, not with a boolean.
			int armArchitecture = cpufeatures & 1;
			if((cpufeatures & 1)==1) {
				Log.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_ARMv7");
			}
			if((cpufeatures & 2)==2) {
				Log.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_VFPv3");
			}
			int armNeonArchitecture = cpufeatures & 4;
			if((cpufeatures & 4)==4) {
				Log.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_NEON");
			}
			try {
				if(armArchitecture==1) {
					if(armNeonArchitecture==4) {
						System.loadLibrary("vbyantisip-v7a-neon");
					} else {
						System.loadLibrary("vbyantisip-v7a");
					}
				} else {
					System.loadLibrary("vbyantisip-v5");
				}
			} catch (UnsatisfiedLinkError e) {
				Log.e("AmsipTask", "native library is missing // re-install the application...");
				e.printStackTrace();
				global_failure = 1;
			} catch (Exception e) {
				Log.e("AmsipTask", "problem loading arm vbyantisip?");
				e.printStackTrace();
				global_failure = 1;
			}
		} else if(cpufamily==2) {
			Log.i("AmsipTask", "CPU feature (vbyantisip-x86): "+cpufeatures);
			if((cpufeatures & 1)==1) {
				Log.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_SSSE3");
			}
			if((cpufeatures & 2)==2) {
				Log.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_POPCNT");
			}
			if((cpufeatures & 4)==4) {
				Log.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_MOVBE");
			}
			try {
	            System.loadLibrary("vbyantisip-x86");
	        } catch (UnsatisfiedLinkError e) {
				Log.e("AmsipTask", "native library is missing // re-install the application...");
				e.printStackTrace();
				global_failure = 1;
	        } catch (Exception e) {
				Log.e("AmsipTask", "problem loading x86 vbyantisip?");
				e.printStackTrace();
				global_failure = 1;
	        }
		} else if(cpufamily==4) {
			Log.i("AmsipTask", "CPU feature (vbyantisip-v8a-neon): "+cpufeatures);
			if((cpufeatures & 1)==1) {
				Log.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_ARMv7");
			}
			if((cpufeatures & 2)==2) {
				Log.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_VFPv3");
			}
			if((cpufeatures & 4)==4) {
				Log.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_NEON");
			}
			try {
	            System.loadLibrary("vbyantisip-v8a-neon");
	        } catch (UnsatisfiedLinkError e) {
				Log.e("AmsipTask", "native library is missing // re-install the application...");
				e.printStackTrace();
				global_failure = 1;
	        } catch (Exception e) {
				Log.e("AmsipTask", "problem loading v8a vbyantisip?");
				e.printStackTrace();
				global_failure = 1;
	        }
		} else {
			try {
	            System.loadLibrary("vbyantisip");
	        } catch (UnsatisfiedLinkError e) {
				Log.e("AmsipTask", "native library is missing // re-install the application...");
				e.printStackTrace();
				global_failure = 1;
	        } catch (Exception e) {
				Log.e("AmsipTask", "problem loading arm vbyantisip?");
				e.printStackTrace();
				global_failure = 1;
	        }
		}
	}
	
	/**
	 * Event type codes from 0 to 45, grouped by kind. The periodic tick that amsipLoop posts uses
	 * what = -1, a value none of these codes take, so a handler can tell it apart from every
	 * event.
	 */
	public static final int EXOSIP_REGISTRATION_SUCCESS = 0;
	public static final int EXOSIP_REGISTRATION_FAILURE = 1;
	
	public static final int EXOSIP_CALL_INVITE = 2;
	public static final int EXOSIP_CALL_REINVITE = 3;
	public static final int EXOSIP_CALL_NOANSWER = 4;
	public static final int EXOSIP_CALL_PROCEEDING = 5;
	public static final int EXOSIP_CALL_RINGING = 6;
	public static final int EXOSIP_CALL_ANSWERED = 7;
	public static final int EXOSIP_CALL_REDIRECTED = 8;
	public static final int EXOSIP_CALL_REQUESTFAILURE = 9;
	public static final int EXOSIP_CALL_SERVERFAILURE = 10;
	public static final int EXOSIP_CALL_GLOBALFAILURE = 11;
	public static final int EXOSIP_CALL_ACK = 12;
	public static final int EXOSIP_CALL_CANCELLED = 13;
	public static final int EXOSIP_CALL_MESSAGE_NEW = 14;
	public static final int EXOSIP_CALL_MESSAGE_PROCEEDING = 15;
	public static final int EXOSIP_CALL_MESSAGE_ANSWERED = 16;
	public static final int EXOSIP_CALL_MESSAGE_REDIRECTED = 17;
	public static final int EXOSIP_CALL_MESSAGE_REQUESTFAILURE = 18;
	public static final int EXOSIP_CALL_MESSAGE_SERVERFAILURE = 19;
	public static final int EXOSIP_CALL_MESSAGE_GLOBALFAILURE = 20;
	public static final int EXOSIP_CALL_CLOSED = 21;
	public static final int EXOSIP_CALL_RELEASED = 22;
	
	public static final int EXOSIP_MESSAGE_NEW = 23;
	public static final int EXOSIP_MESSAGE_PROCEEDING = 24;
	public static final int EXOSIP_MESSAGE_ANSWERED = 25;
	public static final int EXOSIP_MESSAGE_REDIRECTED = 26;
	public static final int EXOSIP_MESSAGE_REQUESTFAILURE = 27;
	public static final int EXOSIP_MESSAGE_SERVERFAILURE = 28;
	public static final int EXOSIP_MESSAGE_GLOBALFAILURE = 29;
	
	public static final int EXOSIP_SUBSCRIPTION_NOANSWER = 30;
	public static final int EXOSIP_SUBSCRIPTION_PROCEEDING = 31;
	public static final int EXOSIP_SUBSCRIPTION_ANSWERED = 32;
	public static final int EXOSIP_SUBSCRIPTION_REDIRECTED = 33;
	public static final int EXOSIP_SUBSCRIPTION_REQUESTFAILURE = 34;
	public static final int EXOSIP_SUBSCRIPTION_SERVERFAILURE = 35;
	public static final int EXOSIP_SUBSCRIPTION_GLOBALFAILURE = 36;
	public static final int EXOSIP_SUBSCRIPTION_NOTIFY = 37;
	
	public static final int EXOSIP_IN_SUBSCRIPTION_NEW = 38;
	
	public static final int EXOSIP_NOTIFICATION_NOANSWER = 39;
	public static final int EXOSIP_NOTIFICATION_PROCEEDING = 40;
	public static final int EXOSIP_NOTIFICATION_ANSWERED = 41;
	public static final int EXOSIP_NOTIFICATION_REDIRECTED = 42;
	public static final int EXOSIP_NOTIFICATION_REQUESTFAILURE = 43;
	public static final int EXOSIP_NOTIFICATION_SERVERFAILURE = 44;
	public static final int EXOSIP_NOTIFICATION_GLOBALFAILURE = 45;	
	
	/**
	 * Static, and set by start before the thread is created; amsipLoop posts every message to this
	 * handler.
	 */
	static private Handler mainActivityEventHandler = null;
	/**
	 * The private constructor stores itself here, so the first getAmsipTask call creates the
	 * instance and later calls return that same one.
	 */
	private static AmsipTask mAmsipTask=null;
	
	/**
	 * volatile, so a write in one thread is seen by the other. It is true from start until run has
	 * returned from amsipLoop, and stop waits on it.
	 */
	public volatile boolean thread_started = false;
	/**
	 * stop clears this. The loop sees the change only at its next check, which can come after one
	 * more wait of up to 200 ms.
	 */
	public volatile boolean running = false;
	private Thread taskThread;
	public static AmsipTask getAmsipTask() {
		if(mAmsipTask!=null) {
			return mAmsipTask;
		} else {
			return new AmsipTask();
		}
	}
	/**
	 * Only this assignment fills mAmsipTask. The object built in getAmsipTask becomes the shared
	 * instance through this line, not through the return there.
	 */
	private AmsipTask() {
		mAmsipTask = this;
	}
	
	public void stop() {
		// A task that was never started, or whose thread has already finished, returns at once.
		if(thread_started==false) {
			return;
		}
		running = false;
	    if(taskThread!=null) {
	        try {
	        	// Waits at most one second. If the thread has not ended by then, the loop below
	        	// keeps checking thread_started until run clears it, so stop can block for longer
	        	// than that second.
	        	taskThread.join(1000);
	        } catch (InterruptedException e1) {
	        	e1.printStackTrace();
	        }
	    	taskThread = null;
	    }
	    while(thread_started==true) {
	        try {
	        	// Sleeps 0 ms plus 1000 ns between checks.
	        	Thread.sleep(0, 1000);
	        } catch (InterruptedException e) {
	        	Log.e("AmsipTask", "InterruptedException occured // exception", e);
	        }
	    }
	}

	public void start(Handler handler) {
		// A second start while the task runs is ignored and keeps the first handler.
		if(running==true) {
			return;
		}
		// Both flags are set before the thread exists. A stop called right after start therefore
		// waits for the thread instead of returning early on thread_started.
		running = true;
		thread_started = true;
		mainActivityEventHandler = handler;
		taskThread = new Thread() {
			
    		@Override
    		public void run() {
    			amsipLoop();
    			// Cleared only after amsipLoop returns; stop's final loop waits for this write.
    			thread_started = false;
    		}
		};
		taskThread.start();
	}
	
	private void amsipLoop() {
		long creturn;
		Log.i(getClass().getSimpleName(), "background task - start");
		int counter = 0;
		// With no events each pass lasts about 200 ms, so the tick comes roughly every 3 s (15 ×
		// 200 ms). Passes that return early with an event make ticks come more often.
		while(running==true) {
			counter++;
			// every 15 iterations, send a periodic tick message (what = -1)
			if(counter%15==0) {
				Message windmsg = Message.obtain();
	            windmsg.what = -1;
	            windmsg.arg1 = -1;
	            windmsg.arg2 = -1;
	            mainActivityEventHandler.sendMessage(windmsg);
	            // The modulo test alone would keep the same rhythm; resetting the counter just
	            // keeps it small.
	            counter = 0;
			}
	        // A return of 0 means no event arrived within the wait. Any other value is a handle of
	        // the kind the ameventget accessors take as their long argument.
	        if((creturn = ameventwait(0, 200))!=0){
	        	// forward the event to the main activity handler
	            int evt = ameventgettype(creturn);
	            Message msg = Message.obtain();
	            msg.what = evt;
	            msg.arg1 = ameventgetcid(creturn);
	            msg.arg2 = ameventgetdid(creturn);
	            // obj holds the handle boxed as a Long, so the handler can read more from it, such
	            // as ameventgetstatuscode or ameventgetreason.
	            msg.obj = creturn;
	            mainActivityEventHandler.sendMessage(msg);
	        }
		}
		Log.i(getClass().getSimpleName(), "background task - end");
	}
	
	
	/**
	 * Native entry points bound to whichever library the static block loaded. Many return an int
	 * status or id; others return String, long, float, byte[] or nothing.
	 */
	public native int amreset(int waitsec);
	public native int aminit(int sipport);
	/**
	 * Setters that take a type code and a value come in integer and string pairs for each area:
	 * audio, data events, video, screen sharing and general options.
	 */
	public native int amoptionsetaudiooptioninteger(int type, int value);
	public native int amoptionsetaudiooptionstring(int type, String value);
	public native int amoptionsetdnscapabilities(int audiorate);
	public native int amoptionsetdataeventsoptionstring(int type, String value);
	public native int amoptionsetdataeventsoptioninteger(int type, int value);
	public native int amoptionsetvideooptioninteger(int type, int value);
	public native int amoptionsetvideooptionstring(int type, String value);
	public native int amoptionsetscreensharingoptioninteger(int type, int value);
	public native int amoptionsetscreensharingoptionstring(int type, String value);
	public native int amoptionsetoptioninteger(int type, int value);
	public native int amoptionsetoptionstring(int type, String value);
	public native int amoptionsetudpftpdscp(int dscp);
	public native int amoptionsetvideodscp(int dscp);
	public native int amoptionsetaudiodscp(int dscp);
	public native int amoptionsetdscpvalue(int dscp);
	public native int amoptionsettextdscp(int dscp);
	public native int amoptionsetjittermode(int mode);
	public native int amoptionvideosetjittermode(int mode);
	public native int amoptionsetpassword(String username, String passwd, String realm);
	public native int amoptionsetpasswordforusername(String username, String passwd, String realm, String ha1);
	public native int amoptionsetsupportedextensions(String extension);
	public native int amoptionsetallowedmethods(String method);
	public native int amoptionsetuseragent(String useragent);
	public native int amoptionsetacceptedtypes(String accept);
	/**
	 * Codec edits address a codec by its position index. The video and audio variants take the
	 * same parameters.
	 */
	public native int amvideocodecinfomodify(int codec_position, int enable, String mime_type, int sample_rate, int nb_channels, int bitrate);
	public native int amvideocodecattrmodify(int codec_position, int enable);
	public native int amcodecinfomodify(int codec_position, int enable, String mime_type, int sample_rate, int nb_channels, int bitrate);
	public native int amcodecattrmodify(int codec_position, int enable);
	public native String amoptiongetversion();
	public native int amoptionloadplugins(String dirname);
	public native int amoptionsettlscertificate(String CAfile, String RSAfile
			, String CA_pass
			, String RSA_pass);
	public native int amoptionenableturnserver(String ip, int port);
	public native int amoptionenablestunserver(String ip, int port);
	public native int amoptionenablerport(int max_port);
	public native int amoptionenablertprewrite(int start, int range);
	public native int amoptionenablekeepalive(int time_sec);
	public native int amoptionenablesessiontimers(int time_sec);
	public native int amoptionenablesymmetricrtp(int flag);
	public native int amoptionenableautomasqueradecontact(int flag);
	public native int amoptionenablewebrtcapm(int jitter, int cutoff, int stereo, int loudness, int echo_cance, 
			int echo_cance_tail_length, int echo_cance_delay, int echo_cance_low_emphasis, int explicit_preamp, 
			int disable_built_in_aec, int disable_analog_agc);
	public native int amoptionenablehalfduplex(int silence_on, int use_halfduplex, int use_sc);
	public native int amoptionenablefilter(String filtername);
	public native int amoptiondisablefilter(String filtername);
	public native int amoptionadddnscache(String hostname, String ip);
	public native int amoptionenableechocanceller(int frame_size, int filter_length, int sample_rate);
	public native int amoptionsetecholimitation(int spectral_latency, float attack, float decay, float floor, int level_ceiling);
	public native int amoptionsetrate(int sample_rate);
	public native int amoptionenableagc(int max_gain, int max_peak, int target_level);
	public native int amoptionselectinsoundcard(int sndcard);
	public native int amoptionselectoutsoundcard(int sndcard);
	public native int amoptionsetvolumeinsoundcard(int sndcard, int value);
	public native int amoptionsetmuteinsoundcard(int sndcard, int value);
	public native int amoptionsetvolumeoutsoundcard(int sndcard, int value, int chan_id);
	public native int amoptionsetmuteoutsoundcard(int sndcard, int value, int chan_id);
	public native int amoptiongetvolumeinsoundcard(int sndcard);
	public native int amoptiongetvolumeoutsoundcard(int sndcard, int chan_id);
	public native int amoptionsetvolumegain(float gain_levelin, float gain_levelout);
	public native int amoptionsetinitialaudioport(int port);
	public native int amoptionsetipv4forgateway(String laddr);

	public native int amoptionsetaudioprofile(String rtp_profile);
	public native int amoptionsetvideoprofile(String rtp_profile);
	public native int amoptionsettextprofile(String rtp_profile);
	public native int amoptionsetudpftpprofile(String rtp_profile);

	public native int amoptionenableoptionnalencryption(int flag);

	/**
	 * The two start calls take from and route strings. amregisterstop, amregisterremove and
	 * amregisterrefresh take an int rid.
	 */
	public native int amregisterstart(String from, String route, String proxy, int contact_port);
	public native int amregisterstartwithparameters(String from, String route, String username, 
			int expires, String proxy, String ha1, String password);
	public native int amregisterstop(int rid);
	public native int amregisterremove(int rid);
	public native int amregisterrefresh(int rid, int expires);
	public native int ammessagesend(String to, String from, 
			String route, String body, String type);
	public native int ammessageanswer(int did, int code);
	public native int amnetworkstart(String local_ip, int local_port);
	public native int amnetworkmasquerade(String ip, int port);
	public native String amnetworkguessip(int type);
	public native String amnetworkgetnatinfo(String ip, int port);
	/**
	 * Sessions start from strings. Later calls take an int cid or did, the same kinds of values
	 * amsipLoop puts in arg1 (from ameventgetcid) and arg2 (from ameventgetdid).
	 */
	public native int amsessionstart(String from, String to, 
			String route, String subject);
	public native int amsessionstartwithvideo(String from, String to, 
			String route, String subject);
	public native int amsessionanswer(int did, int disabled_audio, int disabled_video, int code);
	public native int amsessionanswerrequest(int did, int code, int disable_video);
	public native int amsessionrejectvideo(int did, int code);
	public native int amsessionredirect(int did, int code, int allow, String contact);
	public native long amsessiongetvideobandwidth(int cid);
	public native long amsessiongetaudiobandwidth(int cid);
	/**
	 * Takes a long, as the event accessors do, and not a cid or did.
	 */
	public native int amsessionfindbyreplaces(long msg);
	public native int amsessionrefer(int cid, String from, String to);
	public native String amsessiongetreferto(int cid);
	public native int amsessionstop(int cid, int did, int early);

	public native int amsessionhold(int cid, String msg);
	public native int amsessionrefresh(int cid);
	public native int amsessionoffhold(int cid);
	public native int amsessionmute(int cid);
	public native int amsessionmuterecv(int cid, int value);
	public native int amsessioninactive(int cid);
	public native int amsessionunmute(int cid);
	public native int amsessionsenddtmfwithduration(int cid, String dtmf_body, int duration);
	public native int amsessionsendrtpdtmf(int cid, String dtmf_body);
	public native int amsessionsendinbanddtmf(int cid, String dtmf_body);
	/**
	 * Reads from a long argument, as ammessagegetrequestvideortpdirection and
	 * ammessagegetresponsevideortpdirection do.
	 */
	public native int ammessagegetrequestaudiortpdirection(long arg);

	public native int amsessionstopvideo(int cid);
	public native int amsessionaddvideo(int cid);
	public native String amoptionenumlookup(String number, String domain, String service);
	public native String amurigetusername(String siptarget);
	public native String amurigetdisplayname(String siptarget);
	public native String amurigetdomain(String siptarget);
	public native int amurigetport(String siptarget);
	public native int ammessagegetrequestvideortpdirection(long arg);
	public native int ammessagegetresponsevideortpdirection(long arg);

	public native int amsessionsendnotify(int did, String event, String content_type, String body, int reversed);
	public native int amsessionrecord(int cid, String play_file);

	public native int amsubscriptionstart(String from, String to, 
			String route, String event, String proxy, String content_type, int expires);
	public native int amsubscriptionrefresh(int did, String proxy, String content_type, int expires);
	public native int amsubscriptionremove(int did);

	public native int ampublishsend(String from, String to, 
			String route, String event, String etag, String body, String content_type, String expires);
	public native int amquit();
	public native int amregistersendstar(String from, String route, String username);

	/**
	 * The view is passed as a plain Object, so Java does not check its type; only the native side
	 * sees it.
	 */
	public native int setvideodisplay(Object view);
	public native int setvideodisplaygl(Object view);
	public native int amsessionadaptvideobitrate(int did, int bitrate);
	public native void registeraudio();


	public native int amexecuteuri(String proxy, String uri, String method, String body, String content_type);
	public native String ammessageaddheadertouri(String uri, String header, String value);



		public native int registermsh264mediadecoder(int width);
		public native int registermsh264mediaencoder(int enabled);

	/**
	 * The first three readers take a long argument; the two remote packet loss readers take an int
	 * did. ambandwidthrelease further down also takes a long.
	 */
	public native float amsessiongetbandwidthdownloadrate(long arg);
	public native float amsessiongetbandwidthuploadrate(long arg);
	public native float amsessiongetbandwidthpacketloss(long arg);
	public native float amsessiongetaudioremotepacketloss(int did);
	public native float amsessiongetvideoremotepacketloss(int did);

	/**
	 * ameventget has no timeout parameter. ameventwait takes seconds and milliseconds, and
	 * amsipLoop calls it as (0, 200).
	 */
	public native long ameventget();
	public native long ameventwait(int seconds, int milli);
	public native int ameventgetcid(long arg);
	public native int ameventgetdid(long arg);
	public native int ameventgettid(long arg);
	public native int ameventgetnid(long arg);
	public native int ameventgetrid(long arg);
	public native int ameventgetsid(long arg);

	public native int ameventgetstatuscode(long arg);
	/**
	 * Takes the same long handle the accessors read. amsipLoop passes its handles on inside the
	 * Message and does not call this itself.
	 */
	public native void ameventrelease(long arg);
	public native void ambandwidthrelease(long arg);
	public native int ameventgettype(long arg);
	public native String ameventgetreason(long arg);

	/**
	 * The from and to readers take the event handle and a header name. The header readers also
	 * take an int istart.
	 */
	public native String ameventgetrequestfromparam(long arg, String header);

	public native String ameventgetrequesttoparam(long arg, String header);

	public native String ameventgetrequestheader(long arg, String header, int istart);

	/**
	 * Returns the body as raw bytes, selected by the int pos.
	 */
	public native byte[] ameventgetrequestbody(long arg, int pos);

	public native String ameventgetrequesturi(long arg);

	public native String ameventgetmethod(long arg);

	/**
	 * Same shapes as the request readers above, applied to the response carried by the handle.
	 */
	public native String ameventgetresponsefromparam(long arg, String header);

	public native String ameventgetresponsetoparam(long arg, String header);

	public native String ameventgetresponseheader(long arg, String header, int istart);




}
