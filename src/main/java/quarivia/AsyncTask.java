/*
 * Runs one background job per thread. The task type, chosen at construction, selects a branch of
 * run() that calls into the shared Engine for licence, DNS, HTTP/API, audio, file, SIP shutdown
 * and ffmpeg/ffplay video work. Most constructors store their parameters and then start the thread
 * at once, so every field is set before initWithTaskType runs; init() leaves starting to the
 * caller. Results come back through taskResult and answer, and through Engine fields and
 * dispatched events. Other threads can block on lock in waitForTask until wakeAndStop, which run()
 * calls at its end, or they can use cancel and isDone to stop or poll the task.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
	Async Task
*/
public class AsyncTask extends Thread {
	/**
	 * Task type codes stored in taskType. run() branches on them, and taskName maps each to a log
	 * label; any other value falls back to a numbered unknown label.
	 */
	public static final int TASK_NONE=1;
	public static final int TASK_CHECK_LICENSE=2;
	public static final int TASK_CHECK_GEO=3;
	public static final int TASK_HTTP_REQ=4;
	public static final int TASK_API_REQ=5;
	public static final int TASK_USER_LICENSE_KEY_INPUT=6;
	public static final int TASK_DNS_LOOKUP_SRV=7;
	public static final int TASK_DNS_LOOKUP_A=8;
	public static final int TASK_COMMON_INIT2=9;
	public static final int TASK_API_STOP=10;
	public static final int TASK_API_FULL_STOP=11;
	public static final int TASK_API_EXIT=12;
	public static final int TASK_API_EXIT_EX=13;
	public static final int TASK_LOCAL_IP_FROM_GOOGLE=14;
	public static final int TASK_AUDIO_CLOSE_PLAYER=15;
	public static final int TASK_AUDIO_CLOSE_RECORDER=16;
	public static final int TASK_START_MEDIA=17;
	public static final int TASK_PLAY_RINGTONE=18;
	public static final int TASK_GET_AUDIO_CFG=19;
	public static final int TASK_REFRESH_MIXERS=20;
	public static final int TASK_LCC_ERR_DISPLAY=21;
	public static final int TASK_WPAPI_TCP_SERVER=22;
	public static final int TASK_WPAPI_TLS_SERVER=23;
	public static final int TASK_WPAPI_TCP_CLIENT=24;
	public static final int TASK_WPAPI_TCP_UDP=25;
	public static final int TASK_WPAPI_SRV_TCP_CLIENT=26;
	public static final int TASK_TLS_CERT_DOWNLOAD=27;
	public static final int TASK_ASK_FOR_WHITELIST=28;
	public static final int TASK_WRITE_TEXT_FILE=29;
	public static final int TASK_WRITE_BINARY_FILE=30;
	public static final int TASK_START_FFMPEG=31;
	public static final int TASK_START_FFPLAY=32;
	public static final int TASK_STOP_FFMPEG=33;
	public static final int TASK_STOP_FFMPEG2=34;
	public static final int TASK_STOP_FFPLAY=35;
	public static final int TASK_STOP_FFPLAY2=36;
	public static final int TASK_FFMPEG_STDOUT=37;
	public static final int TASK_FFMPEG_STDERR=38;
	public static final int TASK_FFPLAY_STDOUT=39;
	public static final int TASK_FFPLAY_STDERR=40;
	public static final int TASK_GET_VIDEO_DEVICES=41;
	public static final int TASK_CHECK_FFMPEG_BIN=42;
	public static final int TASK_TEST=43;
	public static final int TASK_MAIN_LOGIC_PREINIT=44;
	public static final int TASK_DNS_LOOKUP_G=45;
	public static final int TASK_DELAYED_STARTUP_TASKS=46;
	public static final int TASK_GET_MIXER_INFO=49;
	//mainengine ref
	Engine engine=null;
	/**
	 * Set by cancel and wakeAndStop from any thread. It is volatile, so the task thread and any
	 * waiters see the change on their next check without locking.
	 */
	volatile boolean stopRequested=false;
	/**
	 * True from the start of run() until wakeAndStop clears it.
	 */
	boolean running=false;
	//request
	int taskType=TASK_NONE;

	/**
	 * Outputs of the task. taskResult holds a number for the types that set one (audio config,
	 * mixers, media start, mixer info, delayed startup), and answer holds a text result. Both
	 * appear in the finish log.
	 */
	int taskResult=0;
	String answer="";
	/**
	 * Inputs whose meaning depends on taskType. The constructors set them before the thread
	 * starts, and run() reads them without locking. For example, TASK_START_FFPLAY reads intParam1
	 * as the line and intParam2 as the play slot.
	 */
	boolean boolParam=false;
	int intParam1=0;
	int intParam2=0;
	String stringParam1="";
	String stringParam2="";
	/**
	 * Set only by the facade constructor. The SIP stop and exit helpers return early when it is
	 * null.
	 */
	QuariviaFacade sipHolder=null;
	AudioPlayer audioPlayer=null;
	AudioRecorder audioRecorder=null;
	CallInfo mediaSession=null;
	/**
	 * Monitor created in init and initWithTaskType. waitForTask waits on it and wakeAndStop
	 * notifies it, so both need it to be non-null.
	 */
	Object lock=null;
	/**
	 * No constructor sets socket or data; callers that use init(Engine) assign them before calling
	 * start().
	 */
	Socket socket=null;
	byte [] data=null;
	//common
	static int ringState=-1;

	/**
	 * Passes -1 as the marker that tells taskName to read taskType instead of an explicit code.
	 */
	String currentTaskName() {
		return taskName(-1);
	}


	/**
	 * Any negative argument is replaced by this task's own type. An unknown code produces
	 * MATASK_UNKNOWN_ followed by the number, so a log line never gets an empty name.
	 */
	String taskName(int type) {
		if(type<0) type=taskType;
		switch(type) {
			case TASK_NONE: {
				return "MATASK_NONE";
			}
			case TASK_CHECK_LICENSE: {
				return "MATASK_CHECKLICENSE";
			}
			case TASK_CHECK_GEO: {
				return "MATASK_CHECKGEO";
			}
			case TASK_HTTP_REQ: {
				return "MATASK_HTTPREQ";
			}
			case TASK_API_REQ: {
				return "MATASK_APIREQ";
			}
			case TASK_USER_LICENSE_KEY_INPUT: {
				return "MATASK_USERLICENSEKEYINPUT";
			}
			case TASK_DNS_LOOKUP_SRV: {
				return "MATASK_DNSLOOKUP_SRV";
			}
			case TASK_DNS_LOOKUP_A: {
				return "MATASK_DNSLOOKUP_A";
			}
			case TASK_COMMON_INIT2: {
				return "MATASK_COMMONINIT2";
			}
			case TASK_API_STOP: {
				return "MATASK_API_Stop";
			}
			case TASK_API_FULL_STOP: {
				return "MATASK_API_FullStop";
			}
			case TASK_API_EXIT: {
				return "MATASK_API_Exit";
			}
			case TASK_API_EXIT_EX: {
				return "MATASK_API_ExitEx";
			}
			case TASK_LOCAL_IP_FROM_GOOGLE: {
				return "MATASK_LOCALIPFROMGOO";
			}
			case TASK_AUDIO_CLOSE_PLAYER: {
				return "MATASK_AUDICLOSE_PLAYER";
			}
			case TASK_AUDIO_CLOSE_RECORDER: {
				return "MATASK_AUDICLOSE_RECORDER";
			}
			case TASK_START_MEDIA: {
				return "MATASK_STARTMEDIA";
			}
			case TASK_PLAY_RINGTONE: {
				return "MATASK_PLAYRINGTONE";
			}
			case TASK_GET_AUDIO_CFG: {
				return "MATASK_GETAUDIOCFG";
			}
			case TASK_REFRESH_MIXERS: {
				return "MATASK_REFRESHMIXERS";
			}
			case TASK_LCC_ERR_DISPLAY: {
				return "MATASK_LCCERRDSPLAY";
			}
			case TASK_WPAPI_TCP_SERVER: {
				return "MATASK_WPAPI_TCPSERVER";
			}
			case TASK_WPAPI_TLS_SERVER: {
				return "MATASK_WPAPI_TLSSERVER";
			}
			case TASK_WPAPI_TCP_CLIENT: {
				return "MATASK_WPAPI_TCPCLIENT";
			}
			case TASK_WPAPI_TCP_UDP: {
				return "MATASK_WPAPI_TCPUDP";
			}
			case TASK_WPAPI_SRV_TCP_CLIENT: {
				return "MATASK_WPAPI_SRVTCPCLIENT";
			}
			case TASK_TLS_CERT_DOWNLOAD: {
				return "MATASK_TLSCERTDOWNLOAD";
			}
			case TASK_ASK_FOR_WHITELIST: {
				return "MATASK_ASKFORWHITELIST";
			}	
			case TASK_WRITE_TEXT_FILE: {
				return "MATASK_WRITETEXTFILE";
			}
			case TASK_WRITE_BINARY_FILE: {
				return "MATASK_WRITEBINARYFILE";
			}
			case TASK_START_FFMPEG: {
				return "MATASK_START_FFMPEG";
			}
			case TASK_START_FFPLAY: {
				return "MATASK_START_FFPLAY";
			}
			case TASK_STOP_FFMPEG: {
				return "MATASK_STOP_FFMPEG";
			}
			case TASK_STOP_FFMPEG2: {
				return "MATASK_STOP_FFMPEG2";
			}
			case TASK_STOP_FFPLAY: {
				return "MATASK_STOP_FFPLAY";
			}
			case TASK_STOP_FFPLAY2: {
				return "MATASK_STOP_FFPLAY2";
			}
			case TASK_FFMPEG_STDOUT: {
				return "MATASK_FFMPEG_STDOUT";
			}
			case TASK_FFMPEG_STDERR: {
				return "MATASK_FFMPEG_STDERR";
			}
			case TASK_FFPLAY_STDOUT: {
				return "MATASK_FFPLAY_STDOUT";
			}
			case TASK_FFPLAY_STDERR: {
				return "MATASK_FFPLAY_STDERR";
			}
			case TASK_GET_VIDEO_DEVICES: {
				return "MATASK_GETVIDEODEVICES";
			}
			case TASK_CHECK_FFMPEG_BIN: {
				return "MATASK_CHCECKFFMPEGBIN";
			}
			case TASK_TEST: {
				return "MATASK_TEST";
			}
			case TASK_MAIN_LOGIC_PREINIT: {
				return "MATASK_MAINLOGICPREINIT";
			}
			case TASK_DNS_LOOKUP_G: {
				return "MATASK_DNSLOOKUP_G";
			}
			case TASK_DELAYED_STARTUP_TASKS: {
				return "MATASK_DELAYEDSTARTUPTASKS";
			}
			case TASK_GET_MIXER_INFO: {
				return "MATASK_GETMIXERINFO";
			}	
			default: {
				return "MATASK_UNKNOWN_"+Engine.intToStr(type);
			}
		}//switch type
	}

	/**
	 * This sets up the task without starting the thread. The caller must set fields such as
	 * audioPlayer, mediaSession, socket, data or boolParam and then call start() itself.
	 */
	void init(Engine ref) {
		setName("MAsyncTask");
		engine=ref;
		lock=new Object();
	}

	/**
	 * start() is the last step, so the new thread already sees engine, taskType and lock. The
	 * calling constructors assign their parameters before invoking this method, because run() may
	 * begin as soon as start() returns.
	 */
	void initWithTaskType(Engine ref,int type) {
		setName("MAsyncTask");
		engine=ref;
		taskType=type;
		lock=new Object();
		start();
	}

	/**
	 * The only constructor that leaves the thread unstarted; see init.
	 */
	public AsyncTask(Engine ref) {
		init(ref);
	}
	/**
	 * Starts a task that needs nothing beyond its type, as the ffmpeg stop task does when it
	 * starts TASK_STOP_FFMPEG2.
	 */
	public AsyncTask(Engine ref,int type) {
		initWithTaskType(ref,type);
	}
	/**
	 * The facade is stored before the thread starts because the SIP stop and exit branches read
	 * sipHolder.
	 */
	public AsyncTask(final Engine ref,final int type,final QuariviaFacade facade) {
		sipHolder=facade;
		initWithTaskType(ref,type);
	}
	public AsyncTask(final Engine ref,final int type,final String p1) {
		stringParam1=p1;
		initWithTaskType(ref,type);
	}
	public AsyncTask(final Engine ref,final int type,final String p1,final String p2) {
		stringParam1=p1;
		stringParam2=p2;
		initWithTaskType(ref,type);
	}
	public AsyncTask(final Engine ref,final int type,final String p1,final String p2,final int pi1) {
		stringParam1=p1;
		stringParam2=p2;
		intParam1=pi1;
		initWithTaskType(ref,type);
	}
	public AsyncTask(final Engine ref,final int type,final String p1,final String p2,final int pi1,final int pi2) {
		stringParam1=p1;
		stringParam2=p2;
		intParam1=pi1;
		intParam2=pi2;
		initWithTaskType(ref,type);
	}
	public AsyncTask(final Engine ref,final int type,final int pi1) {
		intParam1=pi1;
		initWithTaskType(ref,type);
	}
	public AsyncTask(final Engine ref,final int type,final int pi1,final int pi2) {
		intParam1=pi1;
		intParam2=pi2;
		initWithTaskType(ref,type);
	}

	/**
	 * Only raises the flag. run() checks it once before the switch, and the longer branches poll
	 * it, but nothing is woken, unlike wakeAndStop.
	 */
	public void cancel() {
		try {
			stopRequested=true;
		} catch(Throwable a) {}
	}

	/**
	 * Meant for polling from another thread. Any Throwable, such as a NullPointerException when
	 * engine is null, also counts as done.
	 */
	public boolean isDone() {
		try {
			if(stopRequested) return true;
			if(engine.terminating) return true;
			if(!isAlive()) return true;
			return false;
		} catch(Throwable a) {}
		return true;
	}

	/**
	 * Sets the stop flag, then notifies under the lock, so a thread blocked in waitForTask wakes
	 * at once instead of waiting out its 100 ms slice. run() calls this as its last step on every
	 * path.
	 */
	public void wakeAndStop() {
		try {
			stopRequested=true;
			synchronized(lock) {
				lock.notifyAll();
			}
			running=false;
		} catch(Throwable a) {}
	}

	/**
	 * Runs on the task's own thread and sleeps in 100 ms steps, so a stop or engine termination is
	 * noticed within about 100 ms. Returns true only if the wait ran out without a stop. Example:
	 * 3000 ms gives 30 steps, and a cancel after 1 s makes it return false at the next check.
	 */
	private boolean sleepWait(final long msecs) {
		try {
			final long total=msecs;
			// The cast binds before the division, so msecs is truncated to int first. A value
			// under 100 gives zero slices, and the method goes straight to the final checks.
			final int slices=(int)msecs/100;
			final long start=Engine.currentTimeMs();
			for(long a=0;a<slices;a++) {
				if(stopRequested) return false;
				if(engine.terminating) return false;
				if(!isAlive()) return false;
				final long now=Engine.currentTimeMs();
				// Returns early once wall time has passed the total, which keeps overrunning
				// sleeps from stretching the wait.
				if((now-start)>total) return true;
				Thread.sleep(100);
			}
			if(stopRequested) return false;
			if(engine.terminating) return false;
			if(!isAlive()) return false;
			return true;
		} catch(Throwable a) {
			if(engine!=null) engine.logException(3,"MAsyncTask Wait",a);
		}
		return false;
	}

	/**
	 * Ten seconds gives 100 slices of 100 ms in waitForTask.
	 */
	boolean waitDefault() {
		return waitForTask(10000);//10sec
	}

	/**
	 * Called from another thread to block until this task ends, is stopped, or msecs passes.
	 * Returns true if at least one 100 ms wait on lock was made. Returns false if the task was
	 * already stopped, terminating or dead at the first check.
	 */
	boolean waitForTask(final long msecs) {
		boolean ret=false;
		try {
			final long total=msecs;
			// As in sleepWait, msecs is truncated to int before dividing, so 10000 ms gives 100
			// slices.
			final int slices=(int)msecs/100;
			final long start=Engine.currentTimeMs();
			long t=0;
			while(t<slices) {
				if(stopRequested) return ret;
				if(engine.terminating) return ret;
				if(!isAlive()) return ret;
				long now=Engine.currentTimeMs();
				if((now-start)>total) break;
				// The notifyAll in wakeAndStop ends this wait early; the loop then sees
				// stopRequested and returns.
				synchronized(lock) {
					ret=true;
					lock.wait(100);
					t++;
				}
			}
			// The timeout warning is logged only at log level 3 or higher. It is logged only when
			// the loop ran out of slices or time, not when the task stopped or died. Example:
			// waitForTask(10000) on a task that is still running logs after about 100 waits.
			if(engine!=null && engine.logLevel>=3) {
				if(t>=slices || (Engine.currentTimeMs()-start)>total) {
					if(stopRequested) return ret;
					if(engine.terminating) return ret;
					if(!isAlive()) return ret;
					engine.log(3,"EVENT,(warn) thread wait timeout "+Engine.longToStr(msecs)+" "+Engine.longToStr(slices)+" for task: "+taskName(taskType));
				}
			}
			return ret;
		} catch(Throwable a) {
			if(engine!=null) engine.logException(3,"MAsyncTask abrupt termination "+taskName(taskType),a);
		}
		return ret;
	}

	/**
	 * Registers the task with the engine, runs the branch for taskType, and logs the elapsed time.
	 * Every path ends in wakeAndStop: the two early returns call it themselves, and all other
	 * paths reach it after the catch. The outer catch swallows anything thrown by the reporting or
	 * by wakeAndStop.
	 */
	@Override
	public void run() {
	try {
		try {
			long start;
			running=true;
			if(engine!=null) {
				//keep a copy of names of current task
				engine.addRunningTask(taskName(taskType));
				//register task reference by kind
				if(taskType==TASK_START_MEDIA) {
					// The three register calls sort tasks into media, ordinary and service groups.
					// Types in none of the lists, such as the A and SRV lookups or the ffplay
					// start, are only added as running tasks.
					engine.registerMediaTask("MAsyncTask_"+taskName(taskType));
				} else if(taskType==TASK_CHECK_LICENSE || taskType==TASK_CHECK_GEO || taskType==TASK_HTTP_REQ || taskType==TASK_API_REQ || taskType==TASK_USER_LICENSE_KEY_INPUT || taskType==TASK_TLS_CERT_DOWNLOAD  || taskType==TASK_WRITE_TEXT_FILE  || taskType==TASK_FFMPEG_STDOUT || taskType==TASK_FFMPEG_STDERR || taskType==TASK_FFPLAY_STDOUT || taskType==TASK_FFPLAY_STDERR || taskType==TASK_CHECK_FFMPEG_BIN || taskType==TASK_DNS_LOOKUP_G || taskType==TASK_DELAYED_STARTUP_TASKS) {
					engine.registerTask("MAsyncTask_"+taskName(taskType));
				} else if(taskType==TASK_WPAPI_TCP_SERVER || taskType==TASK_WPAPI_TLS_SERVER || taskType==TASK_WPAPI_TCP_CLIENT || taskType==TASK_WPAPI_TCP_UDP || taskType==TASK_STOP_FFMPEG || taskType==TASK_STOP_FFPLAY || taskType==TASK_STOP_FFMPEG2 || taskType==TASK_STOP_FFPLAY2) {
					engine.registerServiceTask("MAsyncTask_"+taskName(taskType));
				}
				// Text-file writes leave stringParam1 out of the log; other types log both
				// strings.
				if(engine.logLevel>=5) {
					if(taskType==TASK_WRITE_TEXT_FILE) {
						engine.log(5,"EVENT,async task start "+taskName(taskType)+" (pb: "+Engine.boolToStr(boolParam)+" pi1: "+Engine.intToStr(intParam1)+" pi2: "+Engine.intToStr(intParam2)+" p2: "+stringParam2+")");
					} else {
						engine.log(5,"EVENT,async task start "+taskName(taskType)+" (pb: "+Engine.boolToStr(boolParam)+" pi1: "+Engine.intToStr(intParam1)+" pi2: "+Engine.intToStr(intParam2)+" p1: "+stringParam1+" p2: "+stringParam2+")");
					}
				}
			}
			// start is taken after registration, so the finish log measures only the task body.
			start=Engine.currentTimeMs();
			// A task cancelled before its thread ran skips its work, and wakeAndStop still
			// releases any waiters.
			if(stopRequested) {
				wakeAndStop();
				return;
			}
			switch (taskType) {
				case TASK_CHECK_LICENSE: {
					engine.checkLicense(stringParam1);
					break;
				}
				case TASK_CHECK_GEO: {
					engine.checkGeo(false);
					break;
				}
				case TASK_HTTP_REQ: {
					// An empty reply is replaced by an error text, so the dispatched ANSWER event
					// always carries a result.
					String reply=engine.httpRequest(stringParam1,stringParam2);
					if(reply.length()<1) reply="ERROR: no answers";
					answer=reply;
					engine.dispatchEvent("ANSWER,RESULT:"+reply+", REQUEST:"+stringParam1+",EOFANSWER");
					engine.log(5,"EVENT,http async api req answer is "+reply);
					break;
				}
				case TASK_API_REQ:
				{
					// An empty answer becomes "noneexists". The full answer is dispatched and
					// matched against the contacts, while only its first 100 characters are kept
					// in answer and logged.
					String answ=engine.apiRequest(stringParam1);
					if(answ.length()<1) answ="noneexists";
					engine.dispatchEvent("SERVERCONTACTS:"+answ);
					String shortAnswer=answ;
					if(answ.length()>100) shortAnswer=answ.substring(0,100);
					answer=shortAnswer;
					engine.log(5,"EVENT,api req answer is "+shortAnswer);
					handleContactListAnswer(answ);
					break;
				}
				case TASK_USER_LICENSE_KEY_INPUT:
				{
					engine.userLicenseKeyInput(stringParam1);
					break;
				}
				case TASK_DNS_LOOKUP_SRV:
				{
					// The host name is required. An empty one ends the branch before any counter
					// or token changes, so there is nothing to undo.
					if(stringParam1==null || stringParam1.length()<1) {
						engine.log(5,"EVENT,async task no dns lookup parameter a");
						break;
					}
					// srvLookups counts lookups in flight. It is raised and lowered under the
					// engine lock, and the decrement is guarded so the count never goes below
					// zero.
					synchronized(engine) { engine.srvLookups++; }
					boolean forced=false;
					// forced is true only when stringParam2 is exactly "forced".
					if(stringParam2.equals("forced")) forced=true;
					// The token names this lookup by kind, thread id and host; for thread 42 and
					// host example.org it is "s+42+example.org;". It is appended to activeLookups
					// while the lookup runs and removed at the end.
					final String token="s+"+Engine.longToStr(Thread.currentThread().getId())+"+"+stringParam1+";";
					synchronized(engine) { if(!engine.activeLookups.contains(";"+token)) engine.activeLookups=engine.activeLookups+token; }
					String answ=engine.dnsLookupSrv(stringParam1,forced,intParam1);
					if(answ==null || answ.length()<1) answ="-";
					answer=answ;
					if(engine.logLevel>=5) {
						boolean logIt=false;
						if(engine.logLevel>=7 || !stringParam1.equalsIgnoreCase("mnt.provider.example")) logIt=true;
						if(logIt) {
							engine.log(5,"EVENT,async task dns srv finished for "+stringParam1+": "+answ);
						}
					}
					synchronized(engine) { if(engine.srvLookups>0) engine.srvLookups--; }
					//assign result
					engine.srvHost=stringParam1;
					engine.srvResult=answ;
					engine.srvState=1;
					synchronized(engine) { engine.activeLookups=engine.replace(engine.activeLookups,token,""); }
					break;
				}//case dns srv
				case TASK_DNS_LOOKUP_A:
				{
					// Follows the shape of the SRV branch, with its own counter, an "a+" token,
					// and the aHost, aResult and aState fields.
					if(stringParam1==null || stringParam1.length()<1) {
						engine.log(5,"EVENT,async task no dns lookup parameter a");
						break;
					}
					synchronized(engine) { engine.aLookups++; }
					boolean forced=false;
					if(stringParam2.equals("forced")) forced=true;
					final String token="a+"+Engine.longToStr(Thread.currentThread().getId())+"+"+stringParam1+";";
					synchronized(engine) { if(!engine.activeLookups.contains(";"+token)) engine.activeLookups=engine.activeLookups+token; }
					String answ;
					// dnsMode chooses the resolver: any non-zero value uses resolveHostSecondary
					// and zero uses resolveHost. Both get the same forced flag and intParam1.
					if(engine.dnsMode!=0) answ=engine.resolveHostSecondary(stringParam1,forced,intParam1);
					else answ=engine.resolveHost(stringParam1,forced,intParam1);
					if(answ==null || answ.length()<1) answ="-";
					answer=answ;
					if(engine.logLevel>=5) {
						boolean logIt=false;
						if(engine.logLevel>=7 || !stringParam1.equalsIgnoreCase("mnt.provider.example")) logIt=true;
						if(logIt) {
							engine.log(5,"EVENT,async task dns a finished for "+stringParam1+": "+answ);
						}
					}
					synchronized(engine) { if(engine.aLookups>0) engine.aLookups--; }
					//assign result
					engine.aHost=stringParam1;
					engine.aResult=answ;
					engine.aState=1;
					synchronized(engine) { engine.activeLookups=engine.replace(engine.activeLookups,token,""); }
					break;
				}//case dns a
				case TASK_COMMON_INIT2: {
					if(engine!=null) {
						engine.commonInit2();
					}
					break;
				}
				case TASK_API_STOP: {
					// The API stop and exit branches clear engine afterwards, which is why the
					// finish log below checks engine for null.
					stopSip();
					engine=null;
					break;
				}
				case TASK_API_FULL_STOP: {
					fullStop();
					engine=null;
					break;
				}
				case TASK_API_EXIT: {
					exitSip();
					engine=null;
					break;
				}
				case TASK_API_EXIT_EX: {
					exitSipEx();
					engine=null;
					break;
				}
				case TASK_LOCAL_IP_FROM_GOOGLE: {
					engine.localAddressLookups++;
					// A null or empty address is stored as "-", so localAddress is always set once
					// the query returns.
					String address=engine.queryLocalAddress();
					if(address==null || address.length()<1) address="-";
					answer=address;
					engine.log(6,"EVENT,async task local addr from google: "+address);
					engine.localAddress=address;
					engine.localAddressLookups--;
					break;
				}
				case TASK_AUDIO_CLOSE_PLAYER: {
					// The player and recorder are set by the caller after init(Engine). boolParam
					// is passed through to close, and a null reference makes the branch do
					// nothing.
					if(audioPlayer!=null) {
						audioPlayer.close(boolParam);
					}
					break;
				}
				case TASK_AUDIO_CLOSE_RECORDER: {
					if(audioRecorder!=null) {
						audioRecorder.close(boolParam);
					}
					break;
				}
				case TASK_START_MEDIA: {
					if(mediaSession!=null) {
						// taskResult takes the value returned by startMedia; it stays 0 when
						// mediaSession is null.
						engine.registerMediaTask("startmedia");
						taskResult=mediaSession.startMedia(intParam1,stringParam1);
					}
					break;
				}
				case TASK_PLAY_RINGTONE: {
					// A mute setting turns a start request into a stop. ringState records the
					// request in the static field shared by all tasks: 1 for start, 0 for stop.
					if(boolParam) {
						if(engine.ringMuted) boolParam=false;
					}
					if(boolParam) ringState=1;
					else ringState=0;
					boolean outgoingCall=false;
					// Only the text "outgoingcall", in any letter case, marks an outgoing call.
					if(stringParam2.length()>0 && stringParam2.equalsIgnoreCase("outgoingcall")) outgoingCall=true;
					if(engine.quarivia!=null) {
						engine.quarivia.PlayRingToneInner(boolParam,intParam1,outgoingCall);
						// A start can overlap a stop issued by another task. If that stop set
						// ringState to 0 while this start was running, the ring is stopped again
						// here, and ringState then returns to -1.
						if(boolParam) {
							if(ringState==0) {
								if(engine.logLevel>=5) engine.log(5,"EVENT,ring stopped while start finished. Stopping again");
								engine.quarivia.PlayRingToneInner(false,intParam1,outgoingCall);
							}
							ringState=-1;
						}
					}
					break;
				}
				case TASK_GET_AUDIO_CFG: {
					taskResult=engine.getAudioConfig();
					break;
				}
				case TASK_REFRESH_MIXERS: {
					// taskResult becomes 1 when refreshMixers returns non-empty text; otherwise it
					// stays 0.
					String info=engine.refreshMixers();
					if(info.length()>0) taskResult=1;
					break;
				}
				case TASK_LCC_ERR_DISPLAY: {
					engine.displayLccError();
					break;
				}
				case TASK_WPAPI_TCP_SERVER: {
					// The TCP and TLS server branches differ only in the argument 2 or 4 passed to
					// runTcpServer.
					engine.quarivia.wpapi.runTcpServer(2);
					break;
				}
				case TASK_WPAPI_TLS_SERVER: {
					engine.quarivia.wpapi.runTcpServer(4);
					break;
				}
				case TASK_WPAPI_TCP_CLIENT: {
					engine.quarivia.wpapi.runTcpClient();
					break;
				}
				case TASK_WPAPI_TCP_UDP: {
					engine.quarivia.wpapi.runUdp();
					break;
				}
				case TASK_WPAPI_SRV_TCP_CLIENT: {
					// Hands this task, intParam1 and the socket that the caller set after
					// init(Engine) to the client handler.
					engine.quarivia.wpapi.handleTcpClient(this,intParam1,socket);
					break;
				}
				case TASK_TLS_CERT_DOWNLOAD: {
					engine.downloadTlsCert(false);
					break;
				}
				case TASK_WRITE_TEXT_FILE: {
					// fileTask points at this task during the write. Afterwards the file's
					// ",name," entry is removed from pendingFiles under the engine lock and
					// fileTask is cleared. The name is stringParam2 for text files and
					// stringParam1 for binary files.
					engine.fileTask =this;
					engine.writeTextFile(stringParam1,stringParam2,boolParam);
					synchronized(engine) {
						engine.pendingFiles=engine.replace(engine.pendingFiles,","+stringParam2+",","");
					}
					engine.fileTask =null;
					break;
				}
				case TASK_WRITE_BINARY_FILE: {
					engine.fileTask =this;
					engine.writeBinaryFile(data,intParam1,stringParam1);
					synchronized(engine) {
						engine.pendingFiles=engine.replace(engine.pendingFiles,","+stringParam1+",","");
					}
					engine.fileTask =null;
					break;
				}
				case TASK_START_FFMPEG: {
					if(engine.logLevel>=5) engine.log(5,"EVENT,start ffmpeg on line: "+Engine.lineStr(intParam1));
					// Any earlier ffmpeg streams and process are closed and dropped first, so the
					// engine fields track at most one recording process.
					if(engine.ffmpegStdout!=null) {
						try {
							engine.ffmpegStdout.close();
						} catch(Throwable a) {}
						engine.ffmpegStdout=null;
					}
					if(engine.ffmpegStderr!=null) {
						try {
							engine.ffmpegStderr.close();
						} catch(Throwable a) {}
						engine.ffmpegStderr=null;
					}
					if(engine.ffmpegProcess!=null) {
						try {
							engine.ffmpegProcess.destroy();
						} catch(Throwable a) {}
						engine.ffmpegProcess=null;
					}
					//config parameters
					int pt=engine.getPayloadType(engine.videoCodecOut);
					int ct=engine.getCodecType(engine.videoCodecOut);
					// A port below 6 counts as unset, so the configured port is tried, then the
					// default, then a random port made even. Example: if randomRange gives 15021,
					// the port becomes 15022.
					if(engine.videoPort<6) engine.videoPort=engine.configuredVideoPort;
					if(engine.videoPort<6) engine.videoPort=engine.defaultVideoPort;
					if(engine.videoPort<6) {
						engine.videoPort=engine.randomRange(15020,16000);
						if((engine.videoPort%2)!=0) engine.videoPort++;
					}
					if(engine.videoEndpoint==null) {
						if(engine.logLevel>3) engine.log(3,"WARNING,video ep is null on recording");
					}
					// Template whose upper-case placeholders are filled further down. The engine's
					// own video or screen command replaces it for media types 3 and 4 when that
					// command is non-empty.
					String sCmdV="FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
					if(engine.videoMediaType==3 && engine.ffmpegVideoCmd.length()>0) {
						sCmdV=engine.ffmpegVideoCmd;
					} else if(engine.videoMediaType==4 && engine.ffmpegScreenCmd.length()>0) {
						sCmdV=engine.ffmpegScreenCmd;
					}
					String general="-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
					String alldevices="-f VDEVICETYPE VDEVICEINPUT";
					String processing="-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime";
					String sdp="-f rtp",rtp="-payload_type VPAYLOAD rtp://VTARGETIP:VTARGETPORT";
					String device="dshow",inputdevice="-i video=\"VDEVICENAME\"";
					String devicename=engine.videoDevice;
					String targetip=engine.videoTargetIp;
					int port=engine.videoPort;
					int fps=25;
					int crf=23;
					int qscale=10;
					int bandwidth=1000;
					int buffsize=2000;
					int width=1280;
					int height=720;
					String heightxffmpeg="-2";
					String logLevel="warning";
					String vcodec="h264";
					String cParams="";
					String h264_profile="main";
					String h264_pix_fmt="yuv420p";
					String h264_level="4.1";
					String h264_extra="";
					// In video mode 3 without relaying, the target address and port come from the
					// endpoint's send SDP, with the current port as the fallback.
					if(engine.videoMode==3 && engine.videoRelayMode==0 && engine.videoEndpoint!=null) {
						String sendSdp=engine.videoEndpoint.getSendSdp();
						targetip=engine.sdpAddress(sendSdp);
						port=engine.sdpPort(sendSdp,port);
					}
					String endpointsdp="";
					if(engine.videoEndpoint!=null) {
						endpointsdp=engine.videoEndpoint.sdpInfo.getPayloadSdp(pt);
					}
					// A -sdp_file option is added only in test mode or at a log level above 5.
					if(engine.videoTestMode>0 || engine.logLevel>5) {
						sdp=sdp+" -sdp_file \""+engine.workDir+engine.fileSeparator+"video_rec.sdp\"";
					}
					if(engine.videoTestMode>0) alldevices="-i movie.mkv";
					// The codec type picks the encoder and its parameter template. A type that
					// matches none of these branches keeps h264 with no codec parameters. For
					// h264, a packetization mode that parses to 0 adds the mode0 RTP flag; the
					// mode is parsed with 1 as the fallback argument.
					if(ct==-1020) {
						vcodec="h264";
						cParams="-x264-params keyint=60 -profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
						String packetizationMode=engine.getPacketizationMode(engine.videoEndpoint,pt);
						int rtpflags=Engine.parseInt(packetizationMode,1);
						if(rtpflags==0) {
							rtp="-rtpflags h264_mode0 "+rtp;
						}
					} else if(ct==-1029) {
						vcodec="libx265";
						cParams="-x265-params keyint=60 -profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
					} else if(ct==-1025) {
						vcodec="vp8";
						cParams="-crf VCRF -b:v VBANDWIDTHk";
					} else if(ct==-1028) {
						vcodec="vp9";
						cParams="-crf VCRF -b:v VBANDWIDTHk";
					} else if(ct==-1022) {
						vcodec="h263";
						cParams="";
					} else if(ct==-1023) {
						vcodec="h261";
						cParams="";
					} else if(ct==-1024) {
						vcodec="theora";
						cParams="";
					} else if(ct==-1021) {
						vcodec="libxvid";
						cParams="-qscale:v VQSCALE";
					} else if(ct==-1027) {
						vcodec="mpeg2video";
						cParams="-qscale:v VQSCALE";
					}
					//resolution profile by quality level
					int lvl=engine.getVideoLevel(engine.videoEndpoint,pt);
					if(lvl<1 || lvl==7 || lvl==8 || lvl==9) {
						fps=24;
						crf=28;
						qscale=14;
						bandwidth=2000;
						width=1280;
						height=720;
						h264_pix_fmt="yuv420p";
						// videoProfile 7 selects baseline, 8 selects main, and any other value
						// selects high.
						if(engine.videoProfile==7) h264_profile="baseline";
						else if(engine.videoProfile==8) h264_profile="main";
						else h264_profile="high";
						h264_level="4.1";
					} else if(lvl<=2) {
						fps=5;
						crf=40;
						qscale=20;
						bandwidth=192;
						width=176;
						height=144;
						h264_pix_fmt="yuv420p";
						h264_profile="baseline";
						h264_level="1.1";
					} else if(lvl<=4) {
						fps=10;
						crf=38;
						qscale=18;
						bandwidth=192;
						width=320;
						height=240;
						h264_pix_fmt="yuv420p";
						h264_profile="baseline";
						h264_level="1.2";
					} else if(lvl<9) {
						fps=18;
						crf=35;
						qscale=16;
						bandwidth=800;
						width=640;
						height=480;
						h264_pix_fmt="yuv420p";
						h264_profile="baseline";
						h264_level="2.2";
					} else if(lvl<=10) {
						fps=25;
						crf=24;
						qscale=10;
						bandwidth=3000;
						width=1600;
						height=1200;
						h264_pix_fmt="yuv420p";
						h264_profile="high";
						h264_level="4.2";
					} else if(lvl<=12) {
						fps=30;
						crf=22;
						qscale=8;
						bandwidth=5000;
						width=1920;
						height=1080;
						h264_pix_fmt="yuv420p";
						h264_profile="high";
						h264_level="4.2";
					} else if(lvl<=17) {
						fps=30;
						crf=20;
						qscale=6;
						bandwidth=8000;
						width=2560;
						height=1440;
						h264_pix_fmt="yuv420p";
						h264_profile="high";
						h264_level="5.1";
					} else {
						fps=30;
						crf=18;
						qscale=4;
						bandwidth=11000;
						width=3840;
						height=2160;
						h264_pix_fmt="yuv420p";
						h264_profile="high";
						h264_level="6.2";
					}
					// For h264, a parsed fmtp line overrides the preset's profile, pixel format,
					// level and extra text. Non-empty engine overrides win over both.
					if(ct==-1020) {
						String fmtp=engine.getFmtp(engine.videoEndpoint,pt,false);
						boolean fmtpParsed=engine.parseFmtp(fmtp);
						if(fmtpParsed) {
							h264_profile=engine.fmtpProfile;
							h264_pix_fmt=engine.fmtpPixFmt;
							h264_level=engine.fmtpLevel;
							h264_extra=engine.fmtpExtra;
						}
						if(engine.h264ProfileOverride.length()>0) h264_profile=engine.h264ProfileOverride;
						if(engine.h264PixFmtOverride.length()>0) h264_pix_fmt=engine.h264PixFmtOverride;
						if(engine.h264LevelOverride.length()>0) h264_level=engine.h264LevelOverride;
					}
					int tmp;
					// SDP limits can only lower the preset values. Bandwidth takes a positive
					// smaller value, and fps takes a smaller value of at least 3. Example: a
					// preset of 2000 and an SDP value of 1500 give 1500, and VBUFFSIZE becomes
					// 3000.
					tmp=engine.getVideoBandwidth(engine.videoEndpoint,pt);
					if(tmp>0 && tmp<bandwidth) bandwidth=tmp;
					tmp=engine.getVideoFps(engine.videoEndpoint,pt);
					if(tmp>=3 && tmp<fps) fps=tmp;
					// An explicit height also switches the scale height from -2 to a min
					// expression, so the output height never exceeds the input height.
					if(engine.videoWidth>0) width=engine.videoWidth;
					if(engine.videoHeight>0) {
						height=engine.videoHeight;
						heightxffmpeg="'min(VHEIGH,ih)'";
					}
					// The engine log level maps to the tool's log level: above 10 gives debug,
					// 9-10 verbose, 6-8 info, 5 info only in test mode, 4-5 warning, 2-3 error,
					// and anything lower quiet.
					if(engine.logLevel>10) logLevel="debug";
					else if(engine.logLevel>8) logLevel="verbose";
					else if(engine.logLevel>5) logLevel="info";
					else if(engine.logLevel>=5 && engine.videoTestMode>0) logLevel="info";
					else if(engine.logLevel>3) logLevel="warning";
					else if(engine.logLevel>1) logLevel="error";
					else logLevel="quiet";
					// The capture backend is dshow by default, avfoundation on macOS and v4l2 on
					// Linux. Screen capture on systems other than Windows and macOS switches it to
					// x11grab.
					if(engine.isMac()) {
						device="avfoundation";
					} else if(Engine.isLinux()) {
						device="v4l2";
					}
					// For screen capture (media type 4), the device name is fixed per system.
					// Otherwise an empty or "default" name is resolved: on Windows to the first
					// listed device, falling back to vfwcap input 0 when none is found; on macOS
					// to "default"; elsewhere to /dev/video0.
					if(engine.videoMediaType==4 && Engine.isWindows()) {
						devicename="screen-capture-recorder";
					} else if(engine.videoMediaType==4 && engine.isMac()) {
						devicename="0";
					} else if(engine.videoMediaType==4) {
						device="x11grab";
						devicename=":0.0+100,200";
					} else if((devicename.length()<1 || devicename.equalsIgnoreCase("default")) && engine.videoTestMode<1) {
						if(Engine.isWindows()) {
							String firstDevice="";
							String devices=engine.listVideoDevices(1,false);
							firstDevice=engine.firstToken(devices,"\r\n",true);
							firstDevice=firstDevice.trim();
							if(engine.logLevel>=5) {
								engine.log(5,"EVENT,video device found as "+firstDevice+" ("+engine.replaceAll(devices,"\r\n",",",true)+")");
							}
							if(firstDevice.length()>0) devicename=firstDevice;
							if(devicename.length()<1 || devicename.equalsIgnoreCase("default")) {
								alldevices="-f vfwcap -i 0";
							}
						} else if(engine.isMac()) {
							devicename="default";
						} else {
							inputdevice="-i /dev/video0";
						}
					}
					// The order of replacements matters because some placeholders are prefixes of
					// others. VCODECPARAMS must be replaced before VCODEC, and VHEIGHSTR before
					// VHEIGH. VHEIGHSTR may also insert a VHEIGH that is filled afterwards.
					String sCmd=sCmdV.replace("FFMPEGPATH",engine.getMediaToolPath(true));
					sCmd=sCmd.replace("VGENERAL",general);
					sCmd=sCmd.replace("VDEVICEALL",alldevices);
					sCmd=sCmd.replace("VCODECPARAMS",cParams);
					sCmd=sCmd.replace("VPROCESSING",processing);
					sCmd=sCmd.replace("VSDP",sdp);
					sCmd=sCmd.replace("VRTP",rtp);
					sCmd=sCmd.replace("VDEVICETYPE",device);
					sCmd=sCmd.replace("VDEVICEINPUT",inputdevice);
					sCmd=sCmd.replace("VDEVICENAME",devicename);
					sCmd=sCmd.replace("VCODECPARAMS",cParams);
					sCmd=sCmd.replace("VTARGETIP",targetip);
					sCmd=sCmd.replace("VTARGETPORT",Engine.intToStr(port));
					sCmd=sCmd.replace("VCODEC",vcodec);
					sCmd=sCmd.replace("VPAYLOAD",Engine.intToStr(pt));
					sCmd=sCmd.replace("H264_PROFILE",h264_profile);
					sCmd=sCmd.replace("H264_PIXELFORMAT",h264_pix_fmt);
					sCmd=sCmd.replace("H264_LEVEL",h264_level);
					sCmd=sCmd.replace("H264_EXTRA",h264_extra);
					sCmd=sCmd.replace("VFPS",Engine.intToStr(fps));
					sCmd=sCmd.replace("VCRF",Engine.intToStr(crf));
					sCmd=sCmd.replace("VQSCALE",Engine.intToStr(qscale));
					sCmd=sCmd.replace("VBANDWIDTH",Engine.intToStr(bandwidth));
					// The buffer size is twice the bandwidth, for example 1600 for 800.
					sCmd=sCmd.replace("VBUFFSIZE",Engine.intToStr(bandwidth*2));
					sCmd=sCmd.replace("VWIDTH",Engine.intToStr(width));
					sCmd=sCmd.replace("VHEIGHSTR",heightxffmpeg);
					sCmd=sCmd.replace("VHEIGH",Engine.intToStr(height));
					sCmd=sCmd.replace("LOGLEVEL",logLevel);
					engine.log(5,"EVENT,ffmpeg video cmd: "+sCmd);
					// The line reported in the event is the endpoint's line when an endpoint
					// exists; otherwise it is intParam1.
					String videoLine=Engine.intToStr(intParam1);
					if(engine.videoEndpoint!=null) {
						videoLine=Engine.intToStr(engine.videoEndpoint.line);
						engine.log(5,"EVENT,video endpoint is "+videoLine+" "+engine.videoEndpoint.name);
					} else {
						engine.log(5,"EVENT,video endpoint is null");
					}
					// Builds a comma-separated VIDEO,START event. Its fields are media type (3
					// unless 4), line, session, target, port, codec, payload, level, chosen and
					// SDP bandwidth, chosen and SDP fps, size, fmtp details, peer fields (empty
					// when relaying or when there is no endpoint), device and payload SDP.
					String dlog="VIDEO,START,";
					int typeNow=engine.videoMediaType;
					if(typeNow!=3 && typeNow!=4) typeNow=3;
					dlog=dlog+Engine.intToStr(typeNow)+",";
					dlog=dlog+videoLine+",";
					dlog=dlog+engine.videoSessionId+",";
					dlog=dlog+targetip+",";
					dlog=dlog+Engine.intToStr(port)+",";
					dlog=dlog+engine.getCodecName(ct)+",";
					dlog=dlog+Engine.intToStr(pt)+",";
					dlog=dlog+Engine.intToStr(lvl)+",";
					dlog=dlog+Engine.intToStr(bandwidth)+",";
					dlog=dlog+Engine.intToStr(engine.getVideoBandwidth(engine.videoEndpoint,pt))+",";
					dlog=dlog+Engine.intToStr(fps)+",";
					dlog=dlog+Engine.intToStr(engine.getVideoFps(engine.videoEndpoint,pt))+",";
					dlog=dlog+Engine.intToStr(width)+",";
					dlog=dlog+Engine.intToStr(height)+",";
					dlog=dlog+engine.getFmtp(engine.videoEndpoint,pt,false)+",";
					dlog=dlog+h264_profile+",";
					dlog=dlog+h264_pix_fmt+",";
					dlog=dlog+h264_level+",";
					dlog=dlog+engine.getPacketizationMode(engine.videoEndpoint,pt)+",";
					String fmtpParams=engine.getFmtpParams(engine.videoEndpoint,pt);
					// A fmtp parameter string of exactly in-band-parameter-sets=1 is reported as
					// empty.
					if(fmtpParams.equals("in-band-parameter-sets=1")) fmtpParams="";
					dlog=dlog+fmtpParams+",";
					if(engine.videoEndpoint==null || (engine.videoRelayMode>0)) dlog+=",,,";
					else {
						dlog=dlog+engine.videoEndpoint.peerAddress+",";
						dlog=dlog+engine.videoEndpoint.peerPort+",";
						dlog=dlog+engine.videoEndpoint.sdpInfo.summary+",";
					} 
					dlog=dlog+devicename+",";
					dlog=dlog+endpointsdp+",";
					engine.dispatchEvent(dlog);
					// In video mode 3 the event is sent and ffmpegRunning is set, but no process
					// is started; the log line says an external module handles it.
					if(engine.videoMode==3) {
						engine.ffmpegRunning=true;
						engine.log(5,"EVENT,suppressing ffmpeg recording. handled from external module");
						break;
					}
					// splitCommand turns the command line into the argument array for exec. The
					// stdout and stderr reader tasks start only at log level 5 or higher, since
					// all they do is log.
					String [] cmd=engine.splitCommand(sCmd);
					engine.ffmpegProcess=Runtime.getRuntime().exec(cmd);
					if(engine.ffmpegProcess!=null) {
						engine.ffmpegRunning=true;
						if(engine.logLevel>=5) {
							engine.log(5,"EVENT,ffmpeg video recording started");
							new AsyncTask(engine,TASK_FFMPEG_STDOUT,intParam1);
							new AsyncTask(engine,TASK_FFMPEG_STDERR,intParam1);
						}
					} else {
						if(engine.logLevel>=2) engine.log(2,"WARNING,ffmpeg failed to start video record");
					}
					break;
				}//case video conference or screen capture
				case TASK_START_FFPLAY: {
					if(engine.videoEndpoint==null) {
						if(engine.logLevel>3) engine.log(3,"EVENT,video ep is null on playback");
					}
					// intParam2 selects the playback slot: 5 is the self camera, 6 the screen, and
					// anything else the main view. Only that slot's streams and process are closed
					// before the new start.
					if(engine.logLevel>=5) engine.log(5,"EVENT,start ffplay on line: "+Engine.lineStr(intParam1)+" type: "+engine.videoTypeName(intParam2));
					//clean
					switch(intParam2) {
						//selfcam
						case 5: {
							if(engine.selfcamStdout!=null) {
								try {
									engine.selfcamStdout.close();
								} catch(Throwable a) {}
								engine.selfcamStdout=null;
							}
							if(engine.selfcamStderr!=null) {
								try {
									engine.selfcamStderr.close();
								} catch(Throwable a) {}
								engine.selfcamStderr=null;
							}
							if(engine.selfcamProcess!=null) {
								try {
									engine.selfcamProcess.destroy();
								} catch(Throwable a) {}
								engine.selfcamProcess=null;
							}
							break;
						}
						//screen
						case 6: {
							if(engine.screenStdout!=null) {
								try {
									engine.screenStdout.close();
								} catch(Throwable a) {}
								engine.screenStdout=null;
							}
							if(engine.screenStderr!=null) {
								try {
									engine.screenStderr.close();
								} catch(Throwable a) {}
								engine.screenStderr=null;
							}
							if(engine.screenProcess!=null) {
								try {
									engine.screenProcess.destroy();
								} catch(Throwable a) {}
								engine.screenProcess=null;
							}
							break;
						}
						//main and other
						default: {
							if(engine.ffplayStdout!=null) {
								try {
									engine.ffplayStdout.close();
								} catch(Throwable a) {}
								engine.ffplayStdout=null;
							}
							if(engine.ffplayStderr!=null) {
								try {
									engine.ffplayStderr.close();
								} catch(Throwable a) {}
								engine.ffplayStderr=null;
							}
							if(engine.ffplayProcess!=null) {
								try {
									engine.ffplayProcess.destroy();
								} catch(Throwable a) {}
								engine.ffplayProcess=null;
							}
							break;
						}
					}//1st switch
					String sCmd="";
					String targetip=engine.videoTargetIp;
					int targetPort=engine.videoRemotePort;
					// In video mode 3 without relaying, for types below 5, the target comes from
					// the receive SDP, and any relay on the endpoint is closed, stopped and
					// dropped.
					if(engine.videoMode==3) {
						if(engine.videoRelayMode==0 && engine.videoEndpoint!=null && intParam2<5) {
							String receiveSdp=engine.videoEndpoint.getReceiveSdp();
							targetip=engine.sdpAddress(receiveSdp);
							targetPort=engine.sdpPort(receiveSdp,targetPort);
							if(engine.videoEndpoint.relay!=null) {
								try {
									engine.videoEndpoint.closeRelay();
									engine.videoEndpoint.relay.stop();
									engine.videoEndpoint.relay=null;
								} catch(Throwable a) {}
							}
						}
					}
					String devicename=engine.videoDevice;
					String loglevel="warning";
					if(engine.logLevel>10) loglevel="debug";
					else if(engine.logLevel>8) loglevel="verbose";
					else if(engine.logLevel>5) loglevel="info";
					else if(engine.logLevel>=5 && engine.videoTestMode>0) loglevel="info";
					else if(engine.logLevel>3) loglevel="warning";
					else if(engine.logLevel>1) loglevel="error";
					else loglevel="quiet";
					// The self-camera preview resolves its device as recording does. A non-empty
					// ffplayPreviewCmd replaces the built-in preview command.
					if(intParam2==5) {
						String alldevices="-f VDEVICETYPE VDEVICEINPUT";
						String device="dshow",inputdevice="-i video=\"VDEVICENAME\"";
						if(devicename.length()<1 || devicename.equalsIgnoreCase("default")) {
							if(Engine.isWindows()) {
								String firstDevice="";
								String devices=engine.listVideoDevices(1,false);
								firstDevice=engine.firstToken(devices,"\r\n",true);
								firstDevice=firstDevice.trim();
								if(engine.logLevel>=5) {
									engine.log(5,"EVENT,video device found as "+firstDevice+" ("+engine.replaceAll(devices,"\r\n",",",true)+")");
								}
								if(firstDevice.length()>0) devicename=firstDevice;
								if(devicename.length()<1 || devicename.equalsIgnoreCase("default")) {
									alldevices="-f vfwcap -i 0";
								}
							} else if(engine.isMac()) {
								devicename="default";
							} else {
								inputdevice="-i /dev/video0";
							}
						}
						String ltitle=engine.getTitle()+" -Local video preview";
						sCmd="FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -hide_banner -window_title \""+ltitle+"\" -an -preset ultrafast -tune zerolatency";
						if(engine.ffplayPreviewCmd.length()>0) sCmd=engine.ffplayPreviewCmd;
						sCmd=sCmd.replace("VDEVICEALL",alldevices);
						sCmd=sCmd.replace("VDEVICETYPE",device);
						sCmd=sCmd.replace("VDEVICEINPUT",inputdevice);
						sCmd=sCmd.replace("VDEVICENAME",devicename);
					} else if(intParam2!=6) {//remaining rtp
						devicename="rtp";
						String sdp=engine.workDir+engine.fileSeparator+engine.sdpFileName;
						// If the SDP file is missing, it is prepared once. If it is still missing,
						// run() wakes its waiters and returns without dispatching an event.
						if(sdp.length()<2 || !engine.fileExists(sdp)) {
							engine.prepareSdp(null,2,"","play_selfcamera");
							sdp=engine.workDir+engine.fileSeparator+engine.sdpFileName;
							if(sdp.length()<2 || !engine.fileExists(sdp)) {
								engine.log(5,"WARNING,ffplay failed because no sdp found");
								wakeAndStop();
								return;
							}
						}
						// The window title names the remote peer when one is known. A non-empty
						// ffplayCmd replaces the built-in command, which reads the stream
						// described by the SDP file.
						String rtitle=engine.getTitle()+" -Remote video";
						if(engine.remotePeer.length()>0) rtitle=rtitle+" from: "+engine.remotePeer;
						sCmd="FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf -hide_banner -window_title \""+rtitle+"\" -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
						if(engine.ffplayCmd.length()>0) sCmd=engine.ffplayCmd;
						sCmd=sCmd.replace("SDPFILE",sdp);
					}
					sCmd=sCmd.replace("LOGLEVEL",loglevel);
					sCmd=sCmd.replace("FFPLAYPATH",engine.getMediaToolPath(false));
					engine.log(5,"EVENT,ffplay video cmd: "+sCmd);
					// These values only feed the VIDEO,START event. For incoming codec type -1020,
					// profile, pixel format and level are also taken from fmtp and then from the
					// overrides.
					int pt=engine.getPayloadType(engine.videoCodecIn);
					int ct=engine.getCodecType(engine.videoCodecIn);
					int lvl=engine.getVideoLevel(engine.videoEndpoint,pt);
					String h264_profile="main",h264_pix_fmt="yuv420p",h264_level="4.1";
					if(ct==-1020) {
						String fmtp=engine.getFmtp(engine.videoEndpoint,pt,false);
						boolean fmtpParsed=engine.parseFmtp(fmtp);
						if(fmtpParsed) {
							h264_profile=engine.fmtpProfile;
							h264_pix_fmt=engine.fmtpPixFmt;
							h264_level=engine.fmtpLevel;
						}
						if(engine.h264ProfileOverride.length()>0) h264_profile=engine.h264ProfileOverride;
						if(engine.h264PixFmtOverride.length()>0) h264_pix_fmt=engine.h264PixFmtOverride;
						if(engine.h264LevelOverride.length()>0) h264_level=engine.h264LevelOverride;
					}
					String endpointsdp="";
					if(engine.videoEndpoint!=null) {
						endpointsdp=engine.videoEndpoint.sdpInfo.getPayloadSdp(pt);
					}
					int videoLine=-1;
					if(engine.videoEndpoint!=null) videoLine=engine.videoEndpoint.line;
					String dlog="VIDEO,START,";
					// Types below 5 are reported as 2, and only those types dispatch the start
					// event; self-camera and screen starts send none.
					if(intParam2<5) intParam2=2;
					dlog=dlog+Engine.intToStr(intParam2)+",";
					dlog=dlog+Engine.intToStr(videoLine)+",";
					dlog=dlog+engine.videoSessionId+",";
					dlog=dlog+targetip+",";
					dlog=dlog+Engine.intToStr(targetPort)+",";
					dlog=dlog+engine.getCodecName(ct)+",";
					dlog=dlog+Engine.intToStr(pt)+",";
					dlog=dlog+Engine.intToStr(lvl)+",";
					dlog=dlog+Engine.intToStr(engine.getVideoBandwidth(engine.videoEndpoint,pt))+",";
					dlog=dlog+",";
					dlog=dlog+Engine.intToStr(engine.getVideoFps(engine.videoEndpoint,pt))+",";
					dlog=dlog+",";
					dlog=dlog+Engine.intToStr(engine.videoWidth)+",";
					dlog=dlog+Engine.intToStr(engine.videoHeight)+",";
					dlog=dlog+engine.getFmtp(engine.videoEndpoint,pt,false)+",";
					dlog=dlog+h264_profile+",";
					dlog=dlog+h264_pix_fmt+",";
					dlog=dlog+h264_level+",";
					dlog=dlog+engine.getPacketizationMode(engine.videoEndpoint,pt)+",";
					String fmtpParams=engine.getFmtpParams(engine.videoEndpoint,pt);
					if(fmtpParams.equals("in-band-parameter-sets=1")) fmtpParams="";
					dlog=dlog+fmtpParams+",";
					if(engine.videoEndpoint==null || (engine.videoRelayMode>0)) dlog+=",,,";
					else {
						dlog=dlog+engine.videoEndpoint.peerAddress+",";
						dlog=dlog+engine.videoEndpoint.peerPort+",";
						dlog=dlog+engine.videoEndpoint.sdpInfo.summary+",";
					}
					dlog=dlog+devicename+",";
					dlog=dlog+endpointsdp+",";
					if(intParam2<5) engine.dispatchEvent(dlog);
					// In video mode 3 only the slot's playing flag is set, and no process starts.
					if(engine.videoMode==3) {
						switch(intParam2) {
							case 5: engine.selfcamPlaying=true;break;
							case 6: engine.screenPlaying=true;break;
							default: engine.ffplayPlaying=true;break;
						}
						engine.log(5,"EVENT,suppressing ffplay playback type "+engine.videoTypeName(intParam2)+". handled from external module");
						break;
					}
					String [] cmd=engine.splitCommand(sCmd);
					Process p=Runtime.getRuntime().exec(cmd);
					if(p==null) {
						if(engine.logLevel>=2) engine.log(2,"WARNING,ffplay failed to start video record type "+engine.videoTypeName(intParam2));
						break;
					}
					if(engine.logLevel>=5) {
						engine.log(5,"EVENT,ffplay video playback started type "+engine.videoTypeName(intParam2));
					}
					// The new process is stored in its slot's field. Reader tasks start only for
					// the main slot and only at log level 5 or higher.
					switch(intParam2) {
						//selfcam
						case 5: {
							engine.selfcamProcess=p;
							engine.selfcamPlaying=true;
							break;
						}
						//screencast
						case 6: {
							engine.screenProcess=p;
							engine.screenPlaying=true;
							break;
						}
						//main and default
						default: {
							engine.ffplayProcess=p;
							engine.ffplayPlaying=true;
							if(engine.logLevel>=5) {
								new AsyncTask(engine,TASK_FFPLAY_STDOUT,intParam1,intParam2);
								new AsyncTask(engine,TASK_FFPLAY_STDERR,intParam1,intParam2);
							}
							break;
						}
					}//2nd switch
					break;
				}//case video play
				case TASK_STOP_FFPLAY:
				{
					// A type below 1 takes the engine default, and any type other than 2, 5 or 6
					// is treated as the main slot 2.
					if(intParam2<1) intParam2=engine.defaultPlayType;
					if(intParam2!=2 && intParam2!=5 && intParam2!=6) {
						intParam2=2;
					}
					// The process is taken from the engine field and the field is cleared at once,
					// so a later stop or start does not act on the same process. The quit flag
					// stays false until a quit key is actually written.
					Process pc=null;
					//playselfcam
					if(intParam2==5) {
						engine.selfcamQuitSent=false;
						engine.selfcamPlaying=false;
						pc=engine.selfcamProcess;
						engine.selfcamProcess=null;
					}//playscreen
					else if(intParam2==6) {
						engine.screenQuitSent=false;
						engine.screenPlaying=false;
						pc=engine.screenProcess;
						engine.screenProcess=null;
					} else {
						engine.ffplayQuitSent=false;
						engine.ffplayPlaying=false;
						pc=engine.ffplayProcess;
						engine.ffplayProcess=null;
					}
					// The VIDEO,STOP event goes out for every slot, even in video mode 3, where
					// nothing else is done.
					String dlog="VIDEO,STOP,"+Engine.intToStr(intParam2)+",";
					dlog=dlog+Engine.intToStr(intParam1)+",";
					dlog=dlog+engine.videoSessionId+",";
					engine.dispatchEvent(dlog);
					if(engine.videoMode==3) {
						if(engine.logLevel>=5) {
							engine.log(5,"EVENT,video play stop on line: "+Engine.lineStr(intParam1)+" type: "+Engine.lineStr(intParam2));
						}
						break;
					}
					if(engine.logLevel>=5 && pc!=null) {
						engine.log(5,"EVENT,ffplay video play stop on line: "+Engine.lineStr(intParam1)+" type: "+Engine.lineStr(intParam2));
					}
					// A follow-up task starts at once; it waits and then cleans up whatever is
					// still left in the slot fields.
					new AsyncTask(engine,TASK_STOP_FFPLAY2,intParam1,intParam2);
					BufferedWriter writer=null;
					if(pc!=null) {
						try {
							// Writes "q", then the escape character (27) and end-of-text (3),
							// flushing after each, to ask the player to quit. The quit flag is set
							// after the first write, so the later steps know a quit was requested.
							writer=new BufferedWriter(new OutputStreamWriter(pc.getOutputStream()));
							if(writer!=null) {
								writer.write("q");
								if(intParam2==5) {
									engine.selfcamQuitSent=true;
								} else if(intParam2==6) {
									engine.screenQuitSent=true;
								} else {
									engine.ffplayQuitSent=true;
								}
								writer.flush();
								writer.write(27);
								writer.flush();
								writer.write(3);
								writer.flush();
								writer.close();
								writer=null;
							}
						} catch(Throwable a) {}
					}
					// The reader fields are moved into locals and nulled before closing. This ends
					// the reader tasks, whose loops re-read those fields.
					BufferedReader br=null;
					BufferedReader ber=null;
					if(intParam2==5) {
						br=engine.selfcamStdout;
						engine.selfcamStdout=null;
						ber=engine.selfcamStderr;
						engine.selfcamStderr=null;
					} else if(intParam2==6) {
						br=engine.screenStdout;
						engine.screenStdout=null;
						ber=engine.screenStderr;
						engine.screenStderr=null;
					} else {
						br=engine.ffplayStdout;
						engine.ffplayStdout=null;
						ber=engine.ffplayStderr;
						engine.ffplayStderr=null;
					}
					if(br!=null) {
						try {
							br.close();
						} catch(Throwable a) {}
						br=null;
					}
					//error stream
					if(ber!=null) {
						try {
							ber.close();
						} catch(Throwable a) {}
						ber=null;
					}
					// A player that received the quit keys gets up to 3 s to exit before destroy.
					// The flag is cleared first, so the follow-up task does not wait for it again.
					if(pc!=null) {
						try {
							if(intParam2==5) {
								if(engine.selfcamQuitSent) {
									engine.selfcamQuitSent=false;
									sleepWait(3000);
								}
							} else if(intParam2==6) {
								if(engine.screenQuitSent) {
									engine.screenQuitSent=false;
									sleepWait(3000);
								}
							} else {
								if(engine.ffplayQuitSent) {
									engine.ffplayQuitSent=false;
									sleepWait(3000);
								}
							}
							pc.destroy();
						} catch(Throwable a) {}
						pc=null;
					}
					break;
				}
				// Runs 1 s after the stop, plus 2 s more if a quit was sent, and then takes over
				// any process and streams still in the slot fields. Once no slot holds a process,
				// it kills every ffplay process by name, with taskkill on Windows and pkill
				// elsewhere.
				case TASK_STOP_FFPLAY2: {
					if(engine.logLevel>=9) {
						engine.log(9,"EVENT,ffplay video play will stop2 on line: "+Engine.lineStr(intParam1)+" type: "+engine.videoTypeName(intParam2));
					}
					sleepWait(1000);
					Process pc=null;
					BufferedReader br=null,ber=null;
					if(intParam2==5) {
						if(engine.selfcamQuitSent) {
							sleepWait(2000);
						}
						pc=engine.selfcamProcess;
						br=engine.selfcamStdout;
						ber=engine.selfcamStderr;
						engine.selfcamProcess=null;
						engine.selfcamStdout=null;
						engine.selfcamStderr=null;
					} else if(intParam2==6) {
						if(engine.screenQuitSent) {
							sleepWait(2000);
						}
						pc=engine.screenProcess;
						br=engine.screenStdout;
						ber=engine.screenStderr;
						engine.screenProcess=null;
						engine.screenStdout=null;
						engine.screenStderr=null;
					} else {
						if(engine.ffplayQuitSent) {
							sleepWait(2000);
						}				
						pc=engine.ffplayProcess;
						br=engine.ffplayStdout;
						ber=engine.ffplayStderr;
						engine.ffplayProcess=null;
						engine.ffplayStdout=null;
						engine.ffplayStderr=null;
					}

					if(engine.logLevel>=5 && pc!=null) {
						engine.log(5,"EVENT,ffplay video play stop2 line "+Engine.lineStr(intParam1)+" type "+engine.videoTypeName(intParam2));
					}
					if(br!=null) {
						try {
							br.close();
						} catch(Throwable a) {}
						br=null;
					}
					if(ber!=null) {
						try {
							ber.close();
						} catch(Throwable a) {}
						ber=null;
					}
					if(pc!=null) {
						try {
							if(intParam2==5) {
								if(engine.selfcamQuitSent) {
									engine.selfcamQuitSent=false;
									sleepWait(2000);
								}
							} else if(intParam2==6) {
								if(engine.screenQuitSent) {
									engine.screenQuitSent=false;
									sleepWait(2000);
								}
							} else {
								if(engine.ffplayQuitSent) {
									engine.ffplayQuitSent=false;
									sleepWait(2000);
								}
							}
							pc.destroy();
						} catch(Throwable a) {}
						pc=null;
					}
					try {
						if(engine.ffplayProcess==null && engine.selfcamProcess==null && engine.screenProcess==null) {
							if(Engine.isWindows()) {
								Runtime.getRuntime().exec("taskkill /F /IM ffplay.exe");
							} else {
								Runtime.getRuntime().exec("pkill ffplay");
							}
						}
					} catch(Throwable a) {}
					break;
				}
				case TASK_STOP_FFMPEG:
				{
					// Mirrors the ffplay stop for the single recording slot. The event goes out
					// first and video mode 3 stops there; otherwise it starts a follow-up task,
					// writes the quit keys, closes the streams, and destroys the process after up
					// to 2 s.
					engine.ffmpegQuitSent=false;
					engine.ffmpegRunning=false;
					String dlog="VIDEO,STOP,";
					int typeNow=engine.videoMediaType;
					if(typeNow!=3 && typeNow!=4) typeNow=3;
					dlog=dlog+Engine.intToStr(typeNow)+",";
					dlog=dlog+Engine.intToStr(intParam1)+",";
					dlog=dlog+engine.videoSessionId+",";
					engine.dispatchEvent(dlog);
					if(engine.videoMode==3) {
						if(engine.logLevel>=5) {
							engine.log(5,"EVENT,video recording stop on line: "+Engine.lineStr(intParam1));
						}
						break;
					}
					if(engine.logLevel>=5 && engine.ffmpegProcess!=null) {
						engine.log(5,"EVENT,ffmpeg video recording stop on line: "+Engine.lineStr(intParam1));
					}
					new AsyncTask(engine,TASK_STOP_FFMPEG2);
					Process pc=engine.ffmpegProcess;
					if(pc!=null) {
						try {
							BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(pc.getOutputStream()));
							if(writer!=null) {
								writer.write("q");
								engine.ffmpegQuitSent =true;
								writer.flush();
								writer.write(27);
								writer.flush();
								writer.write(3);
								writer.flush();
								writer.close();
								writer=null;
							}
						} catch(Throwable a) {}
					}
					if(engine.ffmpegStdout!=null) {
						BufferedReader br=engine.ffmpegStdout;
						engine.ffmpegStdout=null;
						try {
							br.close();
						} catch(Throwable a) {}
						br=null;
					}
					//error stream
					if(engine.ffmpegStderr!=null) {
						BufferedReader ber=engine.ffmpegStderr;
						engine.ffmpegStderr=null;
						try {
							ber.close();
						} catch(Throwable a) {}
						ber=null;
					}
					// The process field is cleared only after the quit keys are written and the
					// streams are closed.
					engine.ffmpegProcess=null;
					if(pc!=null) {
						try {
							if(engine.ffmpegQuitSent) {
								sleepWait(2000);
							}
							pc.destroy();
						} catch(Throwable a) {}
						pc=null;
					}
					break;
				}
				// Waits 0.7 s, plus 1.2 s if a quit was sent, then closes and destroys anything
				// left in the ffmpeg fields. Unlike the ffplay follow-up, it kills ffmpeg
				// processes by name without checking for remaining slots.
				case TASK_STOP_FFMPEG2:
				{
					if(engine.logLevel>=5 && engine.ffmpegProcess!=null) {
						engine.log(5,"EVENT,ffmpeg video recording stop2");
					}
					sleepWait(700);
					if(engine.ffmpegQuitSent) {
						sleepWait(1200);
					}
					Process pc=null;
					BufferedReader br=null,ber=null;
					pc=engine.ffmpegProcess;
					br=engine.ffmpegStdout;
					ber=engine.ffmpegStderr;
					engine.ffmpegProcess=null;
					engine.ffmpegStdout=null;
					engine.ffmpegStderr=null;
					if(br!=null) {
						try {
							br.close();
						} catch(Throwable a) {}
						br=null;
					}
					if(ber!=null) {
						try {
							ber.close();
						} catch(Throwable a) {}
						ber=null;
					}
					if(pc!=null) {
						try {
							if(engine.ffmpegQuitSent) {
								sleepWait(1200);
							}
							pc.destroy();
						} catch(Throwable a) {}
						pc=null;
					}
					try {
						if(Engine.isWindows()) {
							Runtime.getRuntime().exec("taskkill /F /IM ffmpeg.exe");
						} else {
							Runtime.getRuntime().exec("pkill ffmpeg");
						}
					} catch(Throwable a) {}
					break;
				}
				case TASK_FFMPEG_STDOUT: {
					// Runs only when a process exists and the log level is 5 or higher. It logs
					// each line until end of stream, a stop request or engine exit. The reader is
					// kept in the engine field so the stop tasks can close it.
					if(engine.ffmpegProcess!=null && engine.logLevel>=5) {
						engine.log(5,"EVENT,ffmpeg video start reading stdout on line: "+Engine.lineStr(intParam1));
						engine.ffmpegStdout=new BufferedReader(new InputStreamReader(engine.ffmpegProcess.getInputStream()));
						try {
							while(engine.ffmpegStdout!=null && engine.ffmpegProcess!=null && !stopRequested && !engine.exiting && isAlive()) {
								final String line=engine.ffmpegStdout.readLine();
								if(line==null) break;
								engine.log(5,"EVENT,ffmpeg: "+line);
							}
						} catch(Throwable a) {
							if(engine!=null) engine.logException(3,"MAsyncTask ffmpeg stdout",a);
						}
						if(engine.ffmpegStdout!=null) {
							try {
								engine.ffmpegStdout.close();
							} catch(Throwable a) {}
							engine.ffmpegStdout=null;
						}
					}
					break;
				}
				case TASK_FFMPEG_STDERR: {
					if(engine.ffmpegProcess!=null && engine.logLevel>=5) {
						engine.log(5,"EVENT,ffmpeg video start reading stde on line: "+Engine.lineStr(intParam1));
						engine.ffmpegStderr=new BufferedReader(new InputStreamReader(engine.ffmpegProcess.getErrorStream()));
						try {
							while(engine.ffmpegStderr!=null && engine.ffmpegProcess!=null && !stopRequested && !engine.exiting && isAlive()) {
								final String line=engine.ffmpegStderr.readLine();
								if(line==null) break;
								engine.log(5,"EVENT,ffmpege: "+line);
							}
						} catch(Throwable a) {
							if(engine!=null) engine.logException(3,"MAsyncTask ffmpeg stde",a);
						}
						if(engine.ffmpegStderr!=null) {
							try {
								engine.ffmpegStderr.close();
							} catch(Throwable a) {}
							engine.ffmpegStderr=null;
						}
					}
					break;
				}
				case TASK_FFPLAY_STDOUT: {
					if(engine.logLevel>=5) {
						// Picks the process for the slot in intParam2. The loop re-reads the slot
						// fields on each pass and ends when both are null, at end of stream, or on
						// a stop request.
						Process pc=null;
						if(intParam2==5) pc=engine.selfcamProcess;
						else if(intParam2==6) pc=engine.screenProcess;
						else pc=engine.ffplayProcess;
						if(pc!=null) {
							engine.log(5,"EVENT,ffplay video start reading stdout on line: "+Engine.lineStr(intParam1)+" type: "+engine.videoTypeName(intParam2));
							BufferedReader br=new BufferedReader(new InputStreamReader(pc.getInputStream()));
							if(br!=null) {
								try {
									if(intParam2==5) {
										engine.selfcamStdout=br;
									} else if(intParam2==6) {
										engine.screenStdout=br;
									} else {
										engine.ffplayStdout=br;
									}							
									while(!stopRequested && !engine.exiting && isAlive()) {
										if(intParam2==5) {
											pc=engine.selfcamProcess;
											br=engine.selfcamStdout;
										} else if(intParam2==6) {
											pc=engine.screenProcess;
											br=engine.screenStdout;
										} else {
											pc=engine.ffplayProcess;
											br=engine.ffplayStdout;
										}
										if(pc==null && br==null) break;
										final String line=br.readLine();
										if(line==null) break;
										engine.log(5,"EVENT,ffplay ("+engine.videoTypeName(intParam2)+"): "+line);
									}
								} catch(Throwable a) {
									if(engine!=null) engine.logException(3,"MAsyncTask ffplay stdout",a);
								}
								if(br!=null) {
									try {
										br.close();
									} catch(Throwable a) {}
									br=null;
									if(intParam2==5) {
										engine.selfcamStdout=null;
									} else if(intParam2==6) {
										engine.screenStdout=null;
									} else {
										engine.ffplayStdout=null;
									}
								}
							}
						}
					}
					break;
				}
				// Works like the stdout reader but on the error stream, and adds "_e" to the slot
				// name in each logged line.
				case TASK_FFPLAY_STDERR: {
					if(engine.logLevel>=5) {
						Process pc=null;
						if(intParam2==5) pc=engine.selfcamProcess;
						else if(intParam2==6) pc=engine.screenProcess;
						else pc=engine.ffplayProcess;
						if(pc!=null) {
							engine.log(5,"EVENT,ffplay video start reading stde on line: "+Engine.lineStr(intParam1)+" type: "+engine.videoTypeName(intParam2));
							BufferedReader br=new BufferedReader(new InputStreamReader(pc.getErrorStream()));
							if(br!=null) {
								try {
									if(intParam2==5) {
										engine.selfcamStderr=br;
									} else if(intParam2==6) {
										engine.screenStderr=br;
									} else {
										engine.ffplayStderr=br;
									}
									while(!stopRequested && !engine.exiting && isAlive()) {
										if(intParam2==5) {
											pc=engine.selfcamProcess;
											br=engine.selfcamStderr;
										} else if(intParam2==6) {
											pc=engine.screenProcess;
											br=engine.screenStderr;
										} else {
											pc=engine.ffplayProcess;
											br=engine.ffplayStderr;
										}
										if(pc==null && br==null) break;
										final String line=br.readLine();
										if(line==null) break;
										engine.log(5,"EVENT,ffplay ("+engine.videoTypeName(intParam2)+"_e): "+line);
									}
								} catch(Throwable a) {
									if(engine!=null) engine.logException(3,"MAsyncTask ffplay stde",a);
								}
								if(br!=null) {
									try {
										br.close();
									} catch(Throwable a) {}
									br=null;
									if(intParam2==5) {
										engine.selfcamStderr=null;
									} else if(intParam2==6) {
										engine.screenStderr=null;
									} else {
										engine.ffplayStderr=null;
									}
								}
							}
						}
					}
					break;
				}
				case TASK_GET_VIDEO_DEVICES: {
					engine.loadVideoDevices();
					break;
				}
				case TASK_CHECK_FFMPEG_BIN: {
					// intParam1 above 1 resolves the path with false, as used for FFPLAYPATH;
					// otherwise it uses true, as used for FFMPEGPATH in the start branch.
					if(intParam1>1) engine.getMediaToolPath(false);
					else engine.getMediaToolPath(true);
					break;
				}
				case TASK_DELAYED_STARTUP_TASKS: {
					// taskResult stays 0 if the 4 s wait is cut short. It becomes 1 after a full
					// wait, and 2 if any of the listed stderr log files existed and was deleted.
					boolean completed=sleepWait(4000);
					if(completed) {
						taskResult=1;
						if(engine.fileExists("quarivia_ns_lin64.bin.stderr.log")) {
							engine.deleteFile("quarivia_ns_lin64.bin.stderr.log");
							taskResult=2;
						}
						if(engine.fileExists("quarivia_lin64.bin.stderr.log")) {
							engine.deleteFile("quarivia_lin64.bin.stderr.log");
							taskResult=2;
						}
						if(engine.fileExists("quarivia_ns_lin32.bin.stderr.log")) {
							engine.deleteFile("quarivia_ns_lin32.bin.stderr.log");
							taskResult=2;
						}
						if(engine.fileExists("quarivia_lin32.bin.stderr.log")) {
							engine.deleteFile("quarivia_lin32.bin.stderr.log");
							taskResult=2;
						}
						if(engine.fileExists("quarivia_ns_lin.bin.stderr.log")) {
							engine.deleteFile("quarivia_ns_lin.bin.stderr.log");
							taskResult=2;
						}
						if(engine.fileExists("quarivia_lin.bin.stderr.log")) {
							engine.deleteFile("quarivia_lin.bin.stderr.log");
							taskResult=2;
						}
					}
					
					break;
				}
				case TASK_GET_MIXER_INFO: {
					taskResult=engine.getMixerInfo();
					break;
				}
				case TASK_TEST: {
					// Places ten calls 300 ms apart, waits 12 s, then calls API_Hangup(-2) three
					// times, 100 ms apart.
					for(int a=0;a<10;a++) {
						engine.log(3,"EVENT, starting call "+Engine.intToStr(a));
						engine.quarivia.API_Call(-1,"testivr3");
						Thread.sleep(300);
					}
					Thread.sleep(12000);
					for(int a=0;a<3;a++) {
						engine.quarivia.API_Hangup(-2);
						Thread.sleep(100);
					}
					break;
				}
				case TASK_MAIN_LOGIC_PREINIT: {
					if(engine.mainLogic!=null) {
						engine.mainLogic.preInit();
					}
					break;
				}
				case TASK_DNS_LOOKUP_G: {
					if(stringParam1==null || stringParam1.length()<1) {
						engine.log(5,"EVENT,async task no dns lookup parameter g");
						break;
					}
					long changeCount,sinceLastChange;
					// old holds the cached address from before the lookup. The host is then
					// removed from pendingDnsHosts, whose entries are comma-delimited; a single
					// comma replaces ",host,".
					String old=engine.cachedAddress(stringParam1,false);
					String answ=engine.resolveAddress(stringParam1,intParam1,engine.lookupOption(stringParam2),true);
					if(answ!=null) answer=answ;
					engine.pendingDnsHosts=engine.replace(engine.pendingDnsHosts,","+stringParam1+",",",");
					// Only an answer longer than one character that isValidAddress accepts counts.
					// The host and a comma are then appended to resolvedHosts.
					if(answ!=null && answ.length()>1 && engine.isValidAddress(answ)) {
						engine.resolvedHosts=engine.resolvedHosts+stringParam1+",";
				
						// The restart path runs only if a non-empty cached address differs from
						// the new one, the host is a server host, the engine is neither exiting
						// nor terminating, and mainLogic exists.
						if(old!=null && old.length()>0 && (!old.equals(answ)) && engine.isServerHost(stringParam1)&& !engine.exiting && !engine.terminating) {
							if(engine.mainLogic!=null) {
								if(engine.logLevel>=2) engine.log(2,"EVENT,server address changed for "+stringParam1+" from "+old+" to "+answ);
								engine.updateServerAddress(stringParam1,answ,true);
								// changeCount is the number of earlier address changes and sinceLastChange is the time
								// since the last one, which is 9999999 ms if there was none.
								changeCount=engine.addressChanges;
								sinceLastChange=9999999;
								if(engine.lastAddressChange!=0) sinceLastChange=Engine.currentTimeMs()-engine.lastAddressChange;
								engine.addressChanges=engine.addressChanges+1;
								engine.lastAddressChange=Engine.currentTimeMs();
								engine.onAddressChanged();
								Engine.addressChanged=true;
								engine.restartReason=6;
								// While the stack is still starting, the branch waits in 100 ms
								// steps for at most about 10 s (100 steps), breaking early on a
								// stop request or termination.
								if(engine.sipStarted || engine.sipStarting) {
									if(engine.sipStarting) {
										int cnt=0;
										while(engine.sipStarting) {
											cnt++;
											if(cnt>100) break;
											if(stopRequested) break;
											if(!isAlive()) break;
											if(engine.terminating) break;
											Thread.sleep(100);
										}
									}
									// No restart happens during a call, after a stop request, or
									// while the engine is exiting.
									if(!stopRequested && isAlive() && !engine.exiting && !engine.terminating && engine.mainLogic!=null && !engine.isInCall()) {
										boolean goodcriteria=false;
										//restart only if the address has not changed too often recently
										if( changeCount<1 || (sinceLastChange>(60*changeCount*changeCount*changeCount*1000)) ) goodcriteria=true;
										if(goodcriteria) {
											if(engine.logLevel>=2) engine.log(2,"EVENT,restart sipstack on server address change");
											engine.mainLogic.restart(true);
										}
									}
								}
							}
						}//changed
					}
					break;
				}
			}//switch 1
			// engine can be null here after the API stop and exit branches.
			if(engine!=null &&  engine.logLevel>=5) {
				if(taskType==TASK_WRITE_TEXT_FILE) {
					engine.log(5,"EVENT,async task "+taskName(taskType)+" finished in "+Engine.longToStr(Engine.currentTimeMs()-start)+" msec with "+Engine.intToStr(taskResult)+" "+answer+" (pb: "+Engine.boolToStr(boolParam)+" pi2: "+Engine.intToStr(intParam2)+" pi1: "+Engine.intToStr(intParam1)+" p1: "+stringParam2+")");
				} else {
					engine.log(5,"EVENT,async task "+taskName(taskType)+" finished in "+Engine.longToStr(Engine.currentTimeMs()-start)+" msec with "+Engine.intToStr(taskResult)+" "+answer+" (pb: "+Engine.boolToStr(boolParam)+" pi1: "+Engine.intToStr(intParam1)+" pi2: "+Engine.intToStr(intParam2)+" p1: "+stringParam1+" p2: "+stringParam2+")");
				}
			}
		} catch (Throwable ee) {
			// An exception from any branch is reported, and run() still reaches wakeAndStop, so
			// waiters are released.
			if(engine!=null) engine.reportError(2,"MAsyncTask",ee);
		}
		wakeAndStop();
	} catch(Throwable a) {}
	}//run

	/**
	 * Walks the engine's comma-separated contact list, at most 5000 entries, and counts a contact
	 * as present when the answer contains ",name:". Present and missing contacts are appended
	 * without duplicates to engine strings kept in ",a,b," form. Example: answer "u1:1,u2:0" and
	 * list "u1,u3" add u1 to existing and u3 to missing.
	 */
	void handleContactListAnswer(String answ) {
		try {
			answ=","+answ+",";
			String contacts=","+engine.contactList+",";
			boolean exist=false;
			for(int i=0;i<5000;i++) {
				String contact=engine.firstToken(contacts,",",false);
				contacts=engine.removeFirstToken(contacts,",",false);
				if(contact.length()>0) {
					exist=answ.contains(","+contact+":");
					if(exist) {
						if(!engine.existingContacts.contains(","+contact+",")) {
							if(engine.existingContacts.length()<1) engine.existingContacts=",";
							engine.existingContacts=engine.existingContacts+contact+",";
						}
					} else {
						if(!engine.missingContacts.contains(","+contact+",")) {
							if(engine.missingContacts.length()<1) engine.missingContacts=",";
							engine.missingContacts=engine.missingContacts+contact+",";
						}
					}
				}
				// Stops once the remaining list is shorter than two characters, that is, when only
				// a delimiter or nothing is left.
				if(contacts.length()<2) break;
			}
		} catch(Throwable a) {
			engine.logException(3,"HandleContactlistExistAnswera",a);
		}
		//refresh
		try {
			// handleEvent is called with 27 only when contact refresh is on, the contact source is
			// longer than one character, and mainLogic exists.
			if(engine.contactRefresh && engine.contactSource.length()>1 && engine.mainLogic!=null) {
				engine.mainLogic.handleEvent(27,null,-1,"","");
			}
		} catch(Throwable a) {
			engine.logException(3,"HandleContactlistExistAnswerb",a);
		}
	}

	//sip
	public void fullStop() {
		try {
			// The static flag is set before the null checks, so it is raised even when there is no
			// holder to stop.
			Engine.fullStopRequested = true;
			if (sipHolder == null) {
				return;
			}
			if (sipHolder.engine == null) {
				return;
			}
			sipHolder.phone.API_Stop(Engine.stopFlags);
		} catch (Throwable a) {
			engine.reportError(2, "SIPStack FullStop", a);
		}
	}

	/**
	 * Works like fullStop without the flag. A null holder or a null holder engine makes it do
	 * nothing.
	 */
	public void stopSip() {
		try {
			if (sipHolder == null) {
				return;
			}
			if (sipHolder.engine == null) {
				return;
			}
			sipHolder.phone.API_Stop(Engine.stopFlags);
		} catch (Throwable a) {
			engine.reportError(2, "SIPStack Stop", a);
		}
	}

	/**
	 * Unlike the stop helpers, it has no catch of its own, so a failure in API_Exit reaches run(),
	 * which reports it.
	 */
	public void exitSip() {
		if (sipHolder == null) {
			return;
		}
		if (sipHolder.engine == null) {
			return;
		}
		sipHolder.phone.API_Exit();
		// After exit, the holder's engine reference is dropped. A null holder or null engine
		// returns before anything changes.
		sipHolder.engine = null;
	}

	/**
	 * Works like exitSip but calls API_ExitEx. The holder's engine is cleared afterwards, so a
	 * second call returns early.
	 */
	public void exitSipEx() {
		if (sipHolder == null) {
			return;
		}
		if (sipHolder.engine == null) {
			return;
		}
		sipHolder.phone.API_ExitEx();
		sipHolder.engine = null;
	}

}
