/*
 * Exposes one method per operation over a QuariviaCore held in the field phone and its Engine in
 * phone.common, with one shared facade kept in a static field. initSipStack, startSipStack,
 * getState and the static getEngine build the core and engine when they are missing, attach them
 * and record the calling thread as creator. Most other methods forward to a phone.API_* call after
 * a null guard, which returns a fixed fallback such as false, "", -1, 0 or a short message when no
 * core exists. Many of them also catch any Throwable and pass it to logError, which writes to the
 * engine log only when an engine is present. The shutdown methods either hand the work to an
 * AsyncTask or call API_Stop, and they drop the static instance, so a later getInstance builds a
 * new, empty facade. The push-notification methods at the end hold the only substantial logic:
 * mapping push states, and validating, storing and applying new push settings.
 */
package quarivia;

import java.io.InputStream;

import javax.net.ssl.SSLContext;

/**
 * Facade over the SIP stack API.
 */
public class QuariviaFacade {

    /**
     * Core that most wrappers forward to. It stays null until initSipStack, startSipStack or
     * getEngine creates it, and stop does not clear it.
     */
    public QuariviaCore phone = null;
    /**
     * Copy of phone.common taken by the setup paths, or a standalone engine built by getState when
     * no core exists. stop clears it. The async stop methods pass it to AsyncTask as it stands,
     * which is null if no setup has run.
     */
    public Engine engine = null;
    /**
     * Shared facade returned by getInstance. The constructor overwrites it, so building a second
     * facade replaces the first as the shared one.
     */
    private static QuariviaFacade instance = null;
    /**
     * Buffer reused across getLogs calls. It is created on first use and emptied at the start of
     * each call.
     */
    StringBuilder logBuilder = null;

    /**
     * Registers the new object as the shared instance and clears the global stop flag raised by
     * shutdownAsync, so a facade built after a shutdown starts with no pending stop request.
     */
    public QuariviaFacade() {
        instance = this;
        Engine.stopRequested = false;
    }

    /**
     * Creates the core and its engine only when they are missing, so repeated calls reuse the
     * existing objects, while creatorThreadId is reset to the calling thread on every call. It
     * returns false only when construction or attach throws. That error reaches the log only if an
     * engine already exists by then.
     */
    public boolean initSipStack() {
        try {
            if (phone == null) {
                phone = new QuariviaCore();
            }
            if (phone.common == null) {
                phone.common = new Engine();
                phone.common.attach(phone);
            }
            phone.common.creatorThreadId = Thread.currentThread().getId();
            engine = phone.common;
            return true;
        } catch (Throwable t) {
            this.logError(1, "SIPStack Init", t);
            return false;
        }
    }

    /**
     * Runs the same setup as initSipStack and then API_Start, in that order, so the engine is
     * attached and the creator thread recorded before the core starts. A Throwable from either the
     * setup or the start gives false.
     */
    public boolean startSipStack() {
        try {
            if (phone == null) {
                phone = new QuariviaCore();
            }
            if (phone.common == null) {
                phone.common = new Engine();
                phone.common.attach(phone);
            }
            phone.common.creatorThreadId = Thread.currentThread().getId();
            engine = phone.common;
            phone.API_Start();
            return true;
        } catch (Throwable t) {
            this.logError(1, "SIPStack Start", t);
            return false;
        }
    }

    /**
     * Does no setup, unlike startSipStack, and returns false when no core exists yet.
     */
    public boolean startStack() {
        if (phone == null) {
            return false;
        }
        return phone.API_StartStack();
    }

    /**
     * Never returns null. With a core it returns phone.common, creating and attaching one if it is
     * absent. Without a core it returns the engine field, or as a last resort builds a standalone
     * engine.
     */
    public Engine getState() {
        if (phone != null) {
            if (phone.common != null) {
                return phone.common;
            }
            // On this branch the creator thread id is set before attach, the reverse of the order
            // used in initSipStack.
            phone.common = new Engine();
            phone.common.creatorThreadId = Thread.currentThread().getId();
            phone.common.attach(phone);
            return phone.common;
        }
        if (engine != null) {
            return engine;
        }
        // No core exists on this path, so attach receives null and the new engine is kept only in
        // the engine field.
        engine = new Engine();
        engine.creatorThreadId = Thread.currentThread().getId();
        engine.attach(phone);
        return engine;
    }

    /**
     * The constructor already stores the new object in instance, so the assignment here writes the
     * same reference again.
     */
    public static QuariviaFacade getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new QuariviaFacade();
        return instance;
    }

    /**
     * Returns null rather than creating a facade when none exists, and also when setup throws.
     * Otherwise it builds the core on the shared facade if it is missing, using the same steps as
     * initSipStack, and returns it.
     */
    public static QuariviaCore getEngine() {
        try {
            if (instance == null) {
                return null;
            }

            if (instance.phone != null) {
                return instance.phone;
            }
            instance.phone = new QuariviaCore();
            if (instance.phone.common == null) {
                instance.phone.common = new Engine();
                instance.phone.common.attach(instance.phone);
            }
            instance.phone.common.creatorThreadId = Thread.currentThread().getId();
            instance.engine = instance.phone.common;
            return instance.phone;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * prepareStop runs first even when there is no core. The restart itself is done by
     * API_ReStart.
     */
    public boolean restartStack() {
        prepareStop();
        if (phone == null) {
            return false;
        }
        return phone.API_ReStart();
    }

    /**
     * The global stop flag is raised before the task is created, so code reading
     * Engine.stopRequested sees it at once. The static instance is cleared only while it still
     * points to this facade, so a newer facade stays registered. The next getInstance then builds
     * a fresh facade, whose constructor lowers the flag again. Exceptions are discarded without
     * logging.
     */
    public void shutdownAsync() {
        try {
            Engine.stopRequested = true;
            new AsyncTask(engine, AsyncTask.TASK_API_FULL_STOP, this);
            if (instance == this) {
                instance = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Same as shutdownAsync with TASK_API_STOP in place of TASK_API_FULL_STOP, but stopRequested is left unchanged.
     */
    public void stopAsync() {
        try {
            new AsyncTask(engine, AsyncTask.TASK_API_STOP, this);
            if (instance == this) {
                instance = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Synchronous stop. After API_Stop returns, the engine field is cleared but phone is kept, so
     * wrappers that check only phone != null still reach the stopped core. With no core it returns
     * before touching the static instance, and all errors are discarded.
     */
    public void stop(boolean isShutdown) {
        try {
            prepareStop();
            if (phone == null) {
                return;
            }
            phone.API_Stop(isShutdown);
            engine = null;
            if (instance == this) {
                instance = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * TASK_API_EXIT task; the shared instance is released as in stopAsync.
     */
    public void reloadAsync() {
        try {
            new AsyncTask(engine, AsyncTask.TASK_API_EXIT, this);
            if (instance == this) {
                instance = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * TASK_API_EXIT_EX task; the shared instance is released as in stopAsync.
     */
    public void quitAsync() {
        try {
            new AsyncTask(engine, AsyncTask.TASK_API_EXIT_EX, this);
            if (instance == this) {
                instance = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Blocks in API_WaitFor. A missing core and an exception both give false, and the exception is
     * logged at level 2.
     */
    public boolean waitForStack() {
        try {
            if (phone == null) {
                return false;
            }
            return phone.API_WaitFor();
        } catch (Throwable t) {
            this.logError(2, "SIPStack WaitFor", t);
            return false;
        }
    }

    /**
     * Passes timeoutMs to API_WaitFor unchanged. The fallbacks are the same as in waitForStack.
     */
    public boolean waitForStackTimeout(int timeoutMs) {
        try {
            if (phone == null) {
                return false;
            }
            return phone.API_WaitFor(timeoutMs);
        } catch (Throwable t) {
            this.logError(2, "SIPStack WaitFor", t);
            return false;
        }
    }

    /**
     * Errors are logged at level 2 and otherwise ignored, so the caller gets no failure signal.
     */
    public void mightStop() {
        try {
            if (phone == null) {
                return;
            }
            phone.API_MightStop();
        } catch (Throwable t) {
            this.logError(2, "SIPStack API_MightStop", t);
        }
    }

    /**
     * Does nothing without a core. Failures while saving are only logged.
     */
    public void saveAllSettings() {
        try {
            if (phone == null) {
                return;
            }
            phone.SaveAllSettings();
        } catch (Throwable t) {
            this.logError(2, "SIPStack SaveSettings", t);
        }
    }

    /**
     * Needs both the core and the engine. The command is queued on the engine rather than run
     * here, and it is dropped silently when either object is missing.
     */
    public void sendStackCommand() {
        if (phone == null) {
            return;
        }
        if (phone.common == null) {
            return;
        }
        phone.common.queueCommand(14);
    }

    /**
     * The no-core fallbacks here and in getStatusText are fixed text, unlike the empty string that
     * most other getters return.
     */
    public String getVersion() {
        if (phone == null) {
            return "Unknown";
        }
        return phone.API_GetVersion();
    }

    public String getStatusText(int line) {
        if (phone == null) {
            return "Not Initialized";
        }
        return phone.API_GetStatus(line);
    }

    /**
     * 0 is the status id reported when no core exists.
     */
    public int getStatusId(int line) {
        if (phone == null) {
            return 0;
        }
        return phone.API_GetStatusId(line);
    }

    /**
     * The strict argument selects the two-argument API_GetStatus overload. Without a core the
     * fallback text matches getStatusText.
     */
    public String getStatusTextEx(int line, int strict) {
        if (phone == null) {
            return "Not Initialized";
        }
        return phone.API_GetStatus(line, strict);
    }

    public boolean startVoiceRecord(int startStop, int now, String fileName) {
        if (phone == null) {
            return false;
        }
        return phone.API_VoiceRecord(startStop, now, fileName);
    }

    /**
     * Same as startVoiceRecord, but it targets the given line through the four-argument
     * API_VoiceRecord.
     */
    public boolean startVoiceRecordEx(int startStop, int now, String fileName, int line) {
        if (phone == null) {
            return false;
        }
        return phone.API_VoiceRecord(startStop, now, fileName, line);
    }

    /**
     * Sends a precomputed digest in place of a password, through API_SetCredentialsMD5.
     */
    public boolean setCredentialsMd5(String server, String username, String md5, String realm) {
        if (phone == null) {
            return false;
        }
        return phone.API_SetCredentialsMD5(server, username, md5, realm);
    }

    public boolean setCredentials(String server, String username, String password) {
        if (phone == null) {
            return false;
        }
        return phone.API_SetCredentials(server, username, password);
    }

    /**
     * The longer form also forwards an auth name and a display name, through the five-argument
     * API_SetCredentials.
     */
    public boolean setCredentialsEx(String server, String username, String password, String authName, String displayName) {
        if (phone == null) {
            return false;
        }
        return phone.API_SetCredentials(server, username, password, authName, displayName);
    }

    /**
     * The no-argument API_SetCredentials takes nothing from the caller and works on what the core
     * already holds.
     */
    public boolean applyCredentials() {
        if (phone == null) {
            return false;
        }
        return phone.API_SetCredentials();
    }

    /**
     * Hands the accounts string to API_RegisterEx unchanged. Its format is defined by the core.
     */
    public boolean registerEx(String accounts) {
        if (phone == null) {
            return false;
        }
        return phone.API_RegisterEx(accounts);
    }

    /**
     * Passes empty strings for the auth name and display name, so it behaves as registerAccountEx
     * with those two left blank.
     */
    public boolean registerAccount(String server, String username, String password, boolean save) {
        if (phone == null) {
            return false;
        }
        return phone.API_Register(server, username, password, "", "", save);
    }

    public boolean registerAccountEx(String server, String username, String password, String authName, String displayName, boolean save) {
        if (phone == null) {
            return false;
        }
        return phone.API_Register(server, username, password, authName, displayName, save);
    }

    /**
     * Calls the no-argument API_Register, so it uses the credentials already stored in the core.
     */
    public boolean register() {
        if (phone == null) {
            return false;
        }
        return phone.API_Register();
    }

    /**
     * Same as unregisterLine(0). The 0 is passed to API_Unregister as its waitFor argument.
     */
    public boolean unregister() {
        try {
            if (phone == null) {
                return false;
            }
            return phone.API_Unregister(0);
        } catch (Throwable t) {
            this.logError(2, "SIPStack Unregister", t);
            return false;
        }
    }

    /**
     * waitFor is passed through unchanged. Errors are logged under the same tag as unregister.
     */
    public boolean unregisterLine(int waitFor) {
        try {
            if (phone == null) {
                return false;
            }
            return phone.API_Unregister(waitFor);
        } catch (Throwable t) {
            this.logError(2, "SIPStack Unregister", t);
            return false;
        }
    }

    /**
     * Errors are logged at level 2 and the caller is not told about them.
     */
    public void checkConnection() {
        try {
            if (phone == null) {
                return;
            }
            phone.API_CheckConnection();
        } catch (Throwable t) {
            this.logError(2, "SIPStack API_CheckConnection", t);
        }
    }

    public boolean httpKeepAlive() {
        try {
            if (phone == null) {
                return false;
            }
            return phone.API_HTTPKeepAlive();
        } catch (Throwable t) {
            this.logError(2, "SIPStack HTTPKeepAlive", t);
            return false;
        }
    }

    /**
     * stopRing and startRing both forward the line index to the core without checking it.
     */
    public boolean stopRing(int line) {
        if (phone == null) {
            return false;
        }
        return phone.API_StopRing(line);
    }

    public boolean startRing(int line) {
        if (phone == null) {
            return false;
        }
        return phone.API_StartRing(line);
    }

    /**
     * Forwards the server string to API_NATKeepAlive unchanged.
     */
    public boolean natKeepAlive(String server) {
        if (phone == null) {
            return false;
        }
        return phone.API_NATKeepAlive(server);
    }

    /**
     * Passes the server and username to API_CapabilityRequest as given.
     */
    public boolean capabilityRequest(String server, String username) {
        if (phone == null) {
            return false;
        }
        return phone.API_CapabilityRequest(server, username);
    }

    /**
     * The empty string stands for no call id, both when there is no core and when the lookup
     * throws.
     */
    public String lineToCallId(int line) {
        try {
            if (phone == null) {
                return "";
            }
            return phone.LineToCallID(line);
        } catch (Throwable t) {
            this.logError(2, "API_LineToCallID", t);
            return "";
        }
    }

    /**
     * -1 is the no-line result, both when there is no core and when the lookup throws.
     */
    public int callIdToLine(String callId) {
        try {
            if (phone == null) {
                return -1;
            }
            return phone.CallIDToLine(callId);
        } catch (Throwable t) {
            this.logError(2, "API_CallIDToLine", t);
            return -1;
        }
    }

    /**
     * Errors are logged under their own tag and reported as false.
     */
    public boolean setLine(int line) {
        try {
            if (phone == null) {
                return false;
            }
            return phone.API_SetLine(line);
        } catch (Throwable t) {
            this.logError(2, "SIPStack SetLine", t);
            return false;
        }
    }

    /**
     * The line is given as a string here and passed as is to API_SetLineEx.
     */
    public boolean setLineEx(String line) {
        try {
            if (phone == null) {
                return false;
            }
            return phone.API_SetLineEx(line);
        } catch (Throwable t) {
            this.logError(2, "SIPStack SetLineEx", t);
            return false;
        }
    }

    /**
     * Needs the engine as well as the core, and returns -1 if either is missing.
     */
    public int getLine() {
        if (phone == null || phone.common == null) {
            return -1;
        }
        return phone.API_GetLine();
    }

    /**
     * Uses the two-argument API_Call and logs any failure under the shared tag "SIPStack Call".
     */
    public boolean call(int line, String peer) {
        try {
            if (phone == null) {
                return false;
            }
            return phone.API_Call(line, peer);
        } catch (Throwable t) {
            this.logError(2, "SIPStack Call", t);
            return false;
        }
    }

    /**
     * callType becomes the third argument of API_Call. Errors are logged under the same tag as
     * call.
     */
    public boolean callWithMode(int line, String peer, int callType) {
        try {
            if (phone == null) {
                return false;
            }
            return phone.API_Call(line, peer, callType);
        } catch (Throwable t) {
            this.logError(2, "SIPStack Call", t);
            return false;
        }
    }

    public boolean callWithFlag(int line, String peer, boolean flag) {
        try {
            if (phone == null) {
                return false;
            }
            return phone.API_Call(line, peer);
        } catch (Throwable t) {
            this.logError(2, "SIPStack Call", t);
            return false;
        }
    }

    /**
     * Unlike the call wrappers above, exceptions from API_CallEx are not caught here.
     */
    public boolean callEx(int line, String peer, int callType) {
        if (phone == null) {
            return false;
        }
        return phone.API_CallEx(line, peer, callType);
    }

    private boolean stubRegister(String s) {
        return stubCheck(s, "");
    }

    private boolean stubCheck(String s, String s2) {
        return false;
    }

    // Called before stopping or restarting the stack; performs no work.
    public boolean prepareStop() {
        return false;
    }

    /**
     * Passes callType and direction to API_AddVideo without checking them.
     */
    public boolean addVideo(int line, int callType, int direction) {
        if (phone == null) {
            return false;
        }
        return phone.API_AddVideo(line, callType, direction);
    }

    /**
     * These private video helpers follow the same null-core guard as the public wrappers.
     */
    private void videoAccept(int accept, int direction, boolean remember) {
        if (phone == null) {
            return;
        }
        phone.API_VideoAccept(accept, direction, remember);
    }

    private boolean videoDisplayAccept() {
        if (phone == null) {
            return false;
        }
        return phone.API_VideoDisplayAccept();
    }

    private String getVideoCodec() {
        if (phone == null) {
            return "";
        }
        return phone.API_VideoGetCodec();
    }

    private String getVideoContainer() {
        if (phone == null) {
            return "";
        }
        return phone.API_VideoGetCointainer();
    }

    /**
     * Reads the engine's videoStatus field directly instead of calling the core. It returns 0 when
     * either object is missing.
     */
    private int getVideoStatus() {
        if (phone == null) {
            return 0;
        }
        if (phone.common == null) {
            return 0;
        }
        return phone.common.videoStatus;
    }

    /**
     * 126 is the payload type returned when no core exists. Otherwise the value comes from
     * API_VideoGetPayload.
     */
    private int getVideoPayload() {
        if (phone == null) {
            return 126;
        }
        int payloadTypeID = phone.API_VideoGetPayload();
        return payloadTypeID;
    }

    private boolean stopVideo(int line, int direction) {
        if (phone == null) {
            return false;
        }
        return phone.API_StopVideo(line, direction);
    }

    private String getVideoRtpAddress() {
        if (phone == null) {
            return "";
        }
        return phone.API_GetVideoRTPAddrForPlayback();
    }

    /**
     * length is passed on with the buffer, so the core can send a prefix of data.
     */
    private boolean sendVideoRtp(int line, byte[] data, int length) {
        if (phone == null) {
            return false;
        }
        return phone.API_SendVideoRTP(line, data, length);
    }

    /**
     * accept, acceptStrict, reject and rejectEx do not catch exceptions, unlike the hangup
     * wrappers.
     */
    public boolean accept(int line) {
        if (phone == null) {
            return false;
        }
        return false || phone.API_Accept(line);
    }

    public boolean acceptStrict(int line) {
        if (phone == null) {
            return false;
        }
        return false || phone.API_AcceptStrict(line);
    }

    public boolean reject(int line) {
        if (phone == null) {
            return false;
        }
        return false || phone.API_Reject(line);
    }

    public boolean rejectEx(int line, String reason) {
        if (phone == null) {
            return false;
        }
        return false || phone.API_RejectEx(line, reason);
    }

    /**
     * All three hangup wrappers catch Throwable and log it under the same tag, so the log does not
     * show which overload failed.
     */
    public boolean hangup() {
        try {
            if (phone == null) {
                return false;
            }
            return phone.API_Hangup();
        } catch (Throwable t) {
            this.logError(2, "SIPStack Hangup", t);
            return false;
        }
    }

    public boolean hangupId(int line) {
        try {
            if (phone == null) {
                return false;
            }
            return phone.API_Hangup(line);
        } catch (Throwable t) {
            this.logError(2, "SIPStack Hangup", t);
            return false;
        }
    }

    /**
     * reason is passed as the second argument of API_Hangup, next to the line.
     */
    public boolean hangupEx(int line, String reason) {
        try {
            if (phone == null) {
                return false;
            }
            return phone.API_Hangup(line, reason);
        } catch (Throwable t) {
            this.logError(2, "SIPStack Hangup", t);
            return false;
        }
    }

    /**
     * Forwards the line and target peer to API_Transfer without checking them.
     */
    public boolean transfer(int line, String peer) {
        if (phone == null) {
            return false;
        }
        return phone.API_Transfer(line, peer);
    }

    /**
     * Takes only a peer; the line-specific forms below use API_ConfEx instead.
     */
    public boolean conference(String peer) {
        if (phone == null) {
            return false;
        }
        return phone.API_Conf(peer);
    }

    /**
     * Calls API_ConfEx with add set to true and -1 as the limit, the same limit that conferenceEx
     * passes.
     */
    public boolean addToConference(int line, String peer) {
        if (phone == null) {
            return false;
        }
        return phone.API_ConfEx(line, peer, true, -1);
    }

    /**
     * Same as addToConference(line, "").
     */
    public boolean addLineToConference(int line) {
        if (phone == null) {
            return false;
        }
        return phone.API_ConfEx(line, "", true, -1);
    }

    /**
     * Passing add as false forwards a removal request to the same API_ConfEx call.
     */
    public boolean conferenceEx(int line, String peer, boolean add) {
        if (phone == null) {
            return false;
        }
        return phone.API_ConfEx(line, peer, add, -1);
    }

    /**
     * The only conference wrapper that passes a caller-chosen value in place of -1.
     */
    public boolean conferenceWithLimit(int line, String peer, boolean add, int limit) {
        if (phone == null) {
            return false;
        }
        return phone.API_ConfEx(line, peer, add, limit);
    }

    /**
     * Identical to muteEx: both forward the same three arguments to API_MuteEx.
     */
    public boolean mute(int line, boolean mute, int direction) {
        if (phone == null) {
            return false;
        }
        return phone.API_MuteEx(line, mute, direction);
    }

    /**
     * Uses the two-argument API_Mute, which takes no direction.
     */
    public boolean muteLine(int line, boolean mute) {
        if (phone == null) {
            return false;
        }
        return phone.API_Mute(line, mute);
    }

    public boolean muteEx(int line, boolean mute, int direction) {
        if (phone == null) {
            return false;
        }
        return phone.API_MuteEx(line, mute, direction);
    }

    /**
     * isMuted and isOnHold return int results, with -1 when no core exists.
     */
    public int isMuted(int line) {
        if (phone == null) {
            return -1;
        }
        return phone.API_IsMuted(line);
    }

    public int isOnHold(int line) {
        if (phone == null) {
            return -1;
        }
        return phone.API_IsOnHold(line);
    }

    /**
     * Forwards the line index to API_Ignore unchanged.
     */
    public boolean ignore(int line) {
        if (phone == null) {
            return false;
        }
        return phone.API_Ignore(line);
    }

    /**
     * Forwards the line and target peer to API_Forward unchanged.
     */
    public boolean forward(int line, String peer) {
        if (phone == null) {
            return false;
        }
        return phone.API_Forward(line, peer);
    }

    public boolean hold(int line, boolean hold) {
        if (phone == null) {
            return false;
        }
        return phone.API_Hold(line, hold);
    }

    /**
     * Takes no hold flag, unlike hold, and leaves the choice of state to API_HoldChange.
     */
    public boolean holdChange(int line) {
        if (phone == null) {
            return false;
        }
        return phone.API_HoldChange(line);
    }

    /**
     * Sends the digit string as given, without filtering.
     */
    public boolean sendDtmf(int line, String digits) {
        if (phone == null) {
            return false;
        }
        return phone.API_Dtmf(line, digits);
    }

    public boolean sendInfo(int line, String msg) {
        if (phone == null) {
            return false;
        }
        return phone.API_Info(line, msg);
    }

    /**
     * method and ussd are forwarded unchanged to API_SendUSSD.
     */
    public boolean sendUssd(int line, String method, String ussd) {
        if (phone == null) {
            return false;
        }
        return phone.API_SendUSSD(line, method, ussd);
    }

    /**
     * chatTimer is reset before the mode check, so a refused send still resets it. Chat modes 0
     * and 2 give false before the core is reached. chatMode is a static on Engine and is read even
     * when phone.common is null.
     */
    public boolean sendChatWithType(int line, String peer, String group, String msg, int msgId) {
        if (phone == null) {
            return false;
        }
        if (phone.common != null) {
            phone.common.chatTimer = 0;
        }
        if (Engine.chatMode == 0 || Engine.chatMode == 2) {
            return false;
        }
        return phone.API_SendChat(line, peer, group, msg, msgId);
    }

    /**
     * Same guard order as sendChatWithType, then the three-argument API_SendChat.
     */
    public boolean sendChat(int line, String peer, String msg) {
        if (phone == null) {
            return false;
        }
        if (phone.common != null) {
            phone.common.chatTimer = 0;
        }
        if (Engine.chatMode == 0 || Engine.chatMode == 2) {
            return false;
        }
        return phone.API_SendChat(line, peer, msg);
    }

    /**
     * Same guard order as sendChatWithType, then the four-argument API_SendChat with group.
     */
    public boolean sendChatEx(int line, String peer, String group, String msg) {
        if (phone == null) {
            return false;
        }
        if (phone.common != null) {
            phone.common.chatTimer = 0;
        }
        if (Engine.chatMode == 0 || Engine.chatMode == 2) {
            return false;
        }
        return phone.API_SendChat(line, peer, group, msg);
    }

    /**
     * SMS has no chat-mode check and goes straight to the core.
     */
    public boolean sendSms(int line, String peer, String msg) {
        if (phone == null) {
            return false;
        }
        return phone.API_SendSMS(line, peer, msg);
    }

    public boolean sendSmsEx(int line, String peer, String msg, String from, int msgId) {
        if (phone == null) {
            return false;
        }
        return phone.API_SendSMS(line, peer, msg, from, msgId);
    }

    /**
     * Has none of the chatTimer or chatMode handling that the sendChat wrappers apply.
     */
    public boolean sendChatIsComposing(int line, String peer) {
        if (phone == null) {
            return false;
        }
        return phone.API_SendChatIsComposing(line, peer);
    }

    public boolean setVolumeIn(int volume) {
        if (phone == null) {
            return false;
        }
        return phone.API_SetVolumeIn(volume);
    }

    public boolean setVolumeOut(int volume) {
        if (phone == null) {
            return false;
        }
        return phone.API_SetVolumeOut(volume);
    }

    /**
     * The two- and three-argument setVolume wrappers differ only by the line passed to
     * API_SetVolume.
     */
    public boolean setVolume(int device, int volume) {
        if (phone == null) {
            return false;
        }
        return phone.API_SetVolume(device, volume);
    }

    public boolean setVolumeEx(int device, int volume, int line) {
        if (phone == null) {
            return false;
        }
        return phone.API_SetVolume(device, volume, line);
    }

    /**
     * getVolume and getVolumeEx return -1 when no core exists.
     */
    public int getVolume(int device) {
        if (phone == null) {
            return -1;
        }
        return phone.API_GetVolume(device);
    }

    public int getVolumeEx(int device, int line) {
        if (phone == null) {
            return -1;
        }
        return phone.API_GetVolume(device, line);
    }

    /**
     * Writes the level to the engine field first and then calls applyLogLevel, so the new value is
     * in place when it is applied.
     */
    public boolean setLogLevel(int logLevel) {
        if (phone == null) {
            return false;
        }
        phone.common.logLevel = logLevel;
        phone.common.applyLogLevel();
        return true;
    }

    /**
     * The call-state queries go through phone.mainthread, so they also report no call when the
     * core exists but its main thread has not been created.
     */
    public boolean hasCallInProgress() {
        try {
            if (phone == null || phone.mainthread == null) {
                return false;
            }
            return phone.mainthread.hasCallInProgress();
        } catch (Throwable t) {
            this.logError(2, "SIPStack HasCallInProgress", t);
            return false;
        }
    }

    public boolean hasCallInSpeaking() {
        try {
            if (phone == null || phone.mainthread == null) {
                return false;
            }
            return phone.mainthread.hasSpeakingCall();
        } catch (Throwable t) {
            this.logError(2, "SIPStack HasCallInSpeaking", t);
            return false;
        }
    }

    /**
     * 0 is returned both when there is no core or thread and when the query throws.
     */
    public int isInCall() {
        try {
            if (phone == null || phone.mainthread == null) {
                return 0;
            }
            return phone.mainthread.getInCallState();
        } catch (Throwable t) {
            this.logError(2, "SIPStack IsInCall", t);
            return 0;
        }
    }

    /**
     * Checks the engine rather than mainthread before calling API_IsSpeaking.
     */
    public boolean isSpeaking() {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_IsSpeaking();
    }

    /**
     * 0 is returned both when there is no core or thread and on error.
     */
    public int getConnectedCallCount() {
        try {
            if (phone == null || phone.mainthread == null) {
                return 0;
            }
            return phone.mainthread.getConnectedCallCount();
        } catch (Throwable t) {
            this.logError(2, "SIPStack GetCurrentConnectedCallCount", t);
            return 0;
        }
    }

    /**
     * Forwards to the engine's setIdle with the fixed extra arguments 10 and true.
     */
    public boolean setIdle(boolean isIdle) {
        try {
            if (phone == null || phone.common == null) {
                return false;
            }
            return phone.common.setIdle(isIdle, 10, true);
        } catch (Throwable t) {
            this.logError(2, "SIPStack SetIdle", t);
            return false;
        }
    }

    public boolean isIdle() {
        try {
            if (phone == null || phone.common == null) {
                return false;
            }
            return phone.common.isIdle();
        } catch (Throwable t) {
            this.logError(2, "SIPStack IsIdle", t);
            return false;
        }
    }

    /**
     * Without a core or engine it returns false, but an exception from API_IsOnline is logged and
     * returned as true.
     */
    public boolean isOnline() {
        try {
            if (phone == null || phone.common == null) {
                return false;
            }
            return phone.API_IsOnline();
        } catch (Throwable t) {
            this.logError(2, "SIPStack IsOnline", t);
            return true;
        }
    }

    /**
     * 1 is returned both when the stack is missing and on error.
     */
    public int getOnlineState() {
        try {
            if (phone == null || phone.common == null) {
                return 1;
            }
            return phone.common.getOnlineState();
        } catch (Throwable t) {
            this.logError(2, "SIPStack IsOnline", t);
            return 1;
        }
    }

    /**
     * Returns true both when there is no core and on error.
     */
    public boolean needRatingRequest() {
        try {
            if (phone == null) {
                return true;
            }
            return phone.API_NeedRatingRequest();
        } catch (Throwable t) {
            this.logError(2, "SIPStack NeedRatingRequest", t);
            return true;
        }
    }

    /**
     * extended is passed to API_GetRegFailReason unchanged. The result is "" when the engine is
     * missing.
     */
    public String getRegFailReason(boolean extended) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetRegFailReason(extended);
    }

    /**
     * The six lookup values are forwarded as given. -1 is returned when no core exists.
     */
    public int getAccountRegState(String domain, String proxy, String username, String sipUsername, boolean push, boolean strict) {
        if (phone == null) {
            return -1;
        }
        return phone.API_GetAccountRegState(domain, proxy, username, sipUsername, push, strict);
    }

    /**
     * Same lookup as getAccountRegState, but the result comes back as text.
     */
    public String getAccountRegStateString(String domain, String proxy, String username, String sipUsername, boolean push, boolean strict) {
        if (phone == null) {
            return "SIP stack not initialized";
        }
        return phone.API_GetAccountRegStateString(domain, proxy, username, sipUsername, push, strict);
    }

    public String getGlobalStatus() {
        if (phone == null) {
            return "SIP stack not initialized";
        }
        return phone.API_GetGlobalStatus();
    }

    public boolean peerIsMizu(int line) {
        if (phone == null) {
            return false;
        }
        return phone.API_PeerIsMizu(line);
    }

    public boolean serverIsMizu() {
        if (phone == null) {
            return false;
        }
        return phone.API_ServerIsMizu();
    }

    public String getDiscReasonText(String line) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetDiscReasonText(line);
    }

    /**
     * 0 is returned both when there is no core and on error.
     */
    public int shouldReset() {
        try {
            if (phone == null) {
                return 0;
            }
            return phone.API_ShouldReset();
        } catch (Throwable t) {
            this.logError(2, "SIPStack ShouldReset", t);
            return 0;
        }
    }

    /**
     * Returns true when no core exists, but false when API_ShouldResetBeforeCall throws.
     */
    public boolean shouldResetBeforeCall() {
        try {
            if (phone == null) {
                return true;
            }
            return phone.API_ShouldResetBeforeCall();
        } catch (Throwable t) {
            this.logError(2, "SIPStack ShouldResetBeforeCall", t);
            return false;
        }
    }

    /**
     * Route values of 8 and above count as active. Values below 8, or a missing engine, give
     * false.
     */
    public boolean isBluetoothActive() {
        if (phone == null || phone.common == null) {
            return false;
        }
        if (phone.common.audioRoute < 8) {
            return false;
        }
        return true;
    }

    /**
     * Applies exactly the same audioRoute test as isBluetoothActive.
     */
    public boolean isBluetoothEnabled() {
        if (phone == null || phone.common == null) {
            return false;
        }
        if (phone.common.audioRoute < 8) {
            return false;
        }
        return true;
    }

    public boolean playSound(int start, String filePath, boolean isLocal, boolean toRemotePeer, int line) {
        if (phone == null) {
            return false;
        }
        // Fixed arguments are used here: 0, false, "" and false. Only start, path, isLocal, toRemotePeer
        // and line come from the caller.
        return phone.API_PlaySound(start, filePath, 0, false, isLocal, toRemotePeer, line, "", false);
    }

    /**
     * The stream form needs the engine as well as the core, like the buffer form below.
     */
    public boolean streamSound(int line, int where, InputStream inputStream) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_StreamSoundStream(line, where, inputStream);
    }

    /**
     * length is passed with the buffer to API_StreamSoundBuff.
     */
    public boolean streamSoundBuffer(int line, int where, byte[] data, int length) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_StreamSoundBuff(line, where, data, length);
    }

    public boolean playUnsupported(int i, int i2, int i3) {
        if (phone == null) {
            return false;
        }
        return false;
    }

    public boolean unsupportedOp(String filePath) {
        if (phone == null) {
            return false;
        }
        return false;
    }

    public boolean unsupportedOpEx(String filePath, boolean isScoArg) {
        if (phone == null) {
            return false;
        }
        return false;
    }

    /**
     * Enabling sets the route to 8 unless it is already 10. Disabling acts only when the route is
     * 8 or more, and then sets it to 4. Examples: enable turns 9 into 8 and leaves 10 unchanged;
     * disable turns 9 into 4 and leaves 2 unchanged. The request is logged at level 5 before any
     * change.
     */
    public void setBluetooth(boolean enable) {
        try {
            if (phone == null || phone.common == null) {
                return;
            }
            phone.common.log(5, "EVENT,apicall SetBluetooth " + (enable ? "true" : "false"));
            if (enable) {
                if (phone.common.audioRoute != 10) {
                    phone.common.audioRoute = 8;
                }
            } else if (phone.common.audioRoute >= 8) {
                phone.common.audioRoute = 4;
            }
        } catch (Throwable t) {
            this.logError(2, "SIPStack SetBluetooth", t);
        }
    }

    /**
     * True only when lineCount is above 1. A lineCount of 0 or 1, or a missing engine, gives
     * false.
     */
    public boolean hasMultipleLines() {
        if (phone == null || phone.common == null) {
            return false;
        }
        if (phone.common.lineCount > 1) {
            return true;
        }
        return false;
    }

    /**
     * Failures are logged and reported as false.
     */
    public boolean setSpeakerMode(boolean enable) {
        try {
            if (phone == null || phone.common == null) {
                return false;
            }
            return phone.API_SetSpeakerMode(enable);
        } catch (Throwable t) {
            this.logError(2, "SIPStack SetSpeakerMode", t);
            return false;
        }
    }

    /**
     * An empty string is returned both when there is no core and when the lookup throws.
     */
    public String getIncomingDisplay(int lineId) {
        try {
            if (phone == null) {
                return "";
            }
            return phone.API_GetIncomingDisplay(lineId);
        } catch (Throwable t) {
            this.logError(2, "SIPStack GetIncomingDisplay", t);
            return "";
        }
    }

    /**
     * Package-private, unlike most wrappers, so only classes in the quarivia package can install
     * an SSLContext.
     */
    boolean setSslContext(SSLContext sslContext) {
        try {
            if (phone == null) {
                return false;
            }
            return phone.API_SetSSLContext(sslContext);
        } catch (Throwable t) {
            this.logError(2, "SIPStack API_SetSSLContext", t);
            return false;
        }
    }

    /**
     * Moves the engine's pending log lines into one string, each line followed by a newline, and
     * empties the list. With logBufferLevel below 1 or nothing pending it returns "" and leaves
     * the list as it is. Example: pending ["a","b"] gives "a\nb\n" and leaves the list empty.
     */
    public String getLogs() {
        try {
            if (phone == null || phone.common == null) {
                return "";
            }
            if (phone.common.logBufferLevel < 1) {
                return "";
            }
            if (phone.common.pendingLogs == null) {
                return "";
            }
            if (phone.common.pendingLogs.size() <= 0) {
                return "";
            }
            if (logBuilder == null) {
                logBuilder = new StringBuilder();
            }
            logBuilder.setLength(0);
            // Copying and clearing both happen under the list's own lock, so no thread that locks
            // the same list can add a line between the copy and the clear.
            synchronized (phone.common.pendingLogs) {
                int i = 0;
                while (i < phone.common.pendingLogs.size()) {
                    logBuilder.append((String) phone.common.pendingLogs.get(i));
                    logBuilder.append('\n');
                    i++;
                }
                phone.common.pendingLogs.clear();
            }
            return logBuilder.toString();
        } catch (Throwable t) {
            this.logError(2, "SIPStack GetLogs", t);
            return "";
        }
    }

    /**
     * Logs only when an engine exists, and discards any failure raised by the logging itself, so
     * callers can use it inside their catch blocks without a second exception escaping.
     */
    private void logError(int level, String where, Throwable error) {
        try {
            if (phone == null || phone.common == null) {
                return;
            }
            phone.common.logException(level, where, error);
        } catch (Throwable e) {
        }
    }

    /**
     * Same call as poll(): both forward to API_Poll.
     */
    public String pollEvents() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_Poll();
    }

    /**
     * Uses API_PollSync instead of API_Poll.
     */
    public String pollSync() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_PollSync();
    }

    public String poll() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_Poll();
    }

    /**
     * Needs the engine as well as the core, like most of the getters from here on.
     */
    public String getAddress() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetAddress();
    }

    public String getLastRecFileName() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetLastRecFileName();
    }

    public boolean test() {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_Test();
    }

    /**
     * Returns the fixed text "Not started" rather than "" when the stack is missing.
     */
    public String testEcho(String payload) {
        if (phone == null || phone.common == null) {
            return "Not started";
        }
        return phone.API_TestEcho(payload);
    }

    /**
     * Needs the engine. The single-name setParameter wrappers below check only phone.
     */
    public boolean setParameters(String settings) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetParameters(settings);
    }

    /**
     * The four setParameter wrappers differ only in the value type, and each picks the matching
     * API_SetParameter overload.
     */
    public boolean setParameter(String name, String value) {
        if (phone == null) {
            return false;
        }
        return phone.API_SetParameter(name, value);
    }

    public boolean setParameterInt(String name, int value) {
        if (phone == null) {
            return false;
        }
        return phone.API_SetParameter(name, value);
    }

    public boolean setParameterLong(String name, long value) {
        if (phone == null) {
            return false;
        }
        return phone.API_SetParameter(name, value);
    }

    public boolean setParameterBool(String name, boolean value) {
        if (phone == null) {
            return false;
        }
        return phone.API_SetParameter(name, value);
    }

    /**
     * permanent is passed to API_SetLineParameter unchanged.
     */
    public boolean setLineParameter(int line, String param, String value, int permanent) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetLineParameter(line, param, value, permanent);
    }

    public String getLineParameter(int line, String param) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetLineParameter(line, param);
    }

    public String getParameter(String name) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetParameter(name);
    }

    public boolean setSsid(String ssid) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetSSID(ssid);
    }

    /**
     * level is passed to API_DelSettings as given.
     */
    public boolean delSettings(int level) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_DelSettings(level);
    }

    public String getConfigHash() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetConfigHash();
    }

    /**
     * -1 marks a missing stack. Otherwise the value comes from API_IsEncrypted.
     */
    public int isEncrypted() {
        if (phone == null || phone.common == null) {
            return -1;
        }
        return phone.API_IsEncrypted();
    }

    public String getBindir() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetBindir();
    }

    public String getWorkdir() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetWorkdir();
    }

    public String getAltWorkdir() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetAltWorkdir();
    }

    public String getLogPath() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetLogPath();
    }

    /**
     * The three recording-file wrappers each call a separate core method and need the engine.
     */
    public boolean recFilesDelete() {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_RecFiles_Del();
    }

    public boolean recFilesClear() {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_RecFiles_Clear();
    }

    public boolean recFilesUpload() {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_RecFiles_Upload();
    }

    public String getVad() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_VAD();
    }

    /**
     * The per-line form of getVad uses the API_VAD overload that takes a line.
     */
    public String getVadId(int lineId) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_VAD(lineId);
    }

    public String getRtpStat(int lineId) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_RTPStat(lineId);
    }

    /**
     * Calls API_IsRegistered, while checkRegistered calls the separate API_Registered.
     */
    public boolean isRegistered() {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_IsRegistered();
    }

    public boolean checkRegistered() {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_Registered();
    }

    /**
     * 0 is returned when either the core or the engine is missing.
     */
    public int isRegisteredEx() {
        if (phone == null || phone.common == null) {
            return 0;
        }
        return phone.API_IsRegisteredEx();
    }

    /**
     * saveFile, saveFileRaw and saveFileRemote each call their own core method with the same two
     * arguments.
     */
    public boolean saveFile(String fileName, String content) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SaveFile(fileName, content);
    }

    public boolean saveFileRaw(String fileName, String content) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SaveFileRaw(fileName, content);
    }

    public boolean saveFileRemote(String fileName, String content) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SaveFileRemote(fileName, content);
    }

    public String loadFile(String fileName) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_LoadFile(fileName);
    }

    /**
     * The remote load returns only a success flag, while loadFileRemoteSync returns the content.
     */
    public boolean loadFileRemote(String fileName) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_LoadFileRemote(fileName);
    }

    public String loadFileRemoteSync(String fileName) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_LoadFileRemoteSync(fileName);
    }

    /**
     * httpGet and httpRequest return the core's result text. httpPost and httpRequestAsync return
     * only a success flag.
     */
    public String httpGet(String url) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_HTTPGet(url);
    }

    public boolean httpPost(String url, String content) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_HTTPPost(url, content);
    }

    public String httpRequest(String url, String content) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_HTTPReq(url, content);
    }

    public boolean httpRequestAsync(String url, String content) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_HTTPReqAsync(url, content);
    }

    /**
     * Checks only phone, unlike the neighbouring wrappers that also need the engine.
     */
    public boolean clearCredentials() {
        if (phone == null) {
            return false;
        }
        return phone.API_ClearCredentials();
    }

    /**
     * All four arguments are forwarded to API_SendSIPMessage unchanged.
     */
    public boolean sendSipMessage(int lineId, String messageMethod, String body, String account) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SendSIPMessage(lineId, messageMethod, body, account);
    }

    public boolean sendSip(String msg) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SendSIP(msg);
    }

    public String getSipHeader(int lineId, String headerName) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetSIPHeader(lineId, headerName);
    }

    public String getSdpField(int lineId, String field) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetSDPField(lineId, field);
    }

    /**
     * direction and format are forwarded to API_GetSIPMessage unchanged.
     */
    public String getSipMessage(int line, int direction, int format) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetSIPMessage(line, direction, format);
    }

    public boolean setSipHeader(int lineId, String sipMsgHeader) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetSIPHeader(lineId, sipMsgHeader);
    }

    /**
     * sdpMediaType is passed as the third argument of API_SetSDPField.
     */
    public boolean setSdpField(int lineId, String sipMsgSdpField, int sdpMediaType) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetSDPField(lineId, sipMsgSdpField, sdpMediaType);
    }

    public boolean rtpHeaderExtension(int lineId, int profile, int extension) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_RTPHeaderExtension(lineId, profile, extension);
    }

    /**
     * String variant of rtpHeaderExtension. It picks the API_RTPHeaderExtension overload that
     * takes a String.
     */
    public boolean rtpHeaderExtensionStr(int lineId, int profile, String extension) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_RTPHeaderExtension(lineId, profile, extension);
    }

    public boolean ed137Ptt(int lineId, int mode, int pttId) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_ED137PTT(lineId, mode, pttId);
    }

    /**
     * Passes -1 as the pttId to API_ED137PTT.
     */
    public boolean ed137PttDefault(int lineId, int mode) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_ED137PTT(lineId, mode, -1);
    }

    /**
     * forTarget is passed to API_SetUUI unchanged.
     */
    public boolean setUui(int line, String value, int forTarget) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetUUI(line, value, forTarget);
    }

    /**
     * -1 is returned when the core or engine is missing.
     */
    public int getLineStatus(int line) {
        if (phone == null || phone.common == null) {
            return -1;
        }
        return phone.API_GetLineStatus(line);
    }

    public String getLineStatusText(int line) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetLineStatusText(line);
    }

    public String getLastCallDetails() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetLastCallDetails();
    }

    public String getMySipUri(boolean all) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetMySIPURI(all);
    }

    public String getProfileStatusText(String username) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetProfileStatusText(username);
    }

    public boolean isIncomingVideo() {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_IsIncomingVideo();
    }

    public String getLastRecInvite() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetLastRecInvite();
    }

    public String getLastSentInvite() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetLastSentInvite();
    }

    public String getLastRecSipMessage(String line) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetLastRecSIPMessage(line);
    }

    public boolean addLog(String line) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_AddLog(line);
    }

    /**
     * The two addLog wrappers differ only in whether a log level is forwarded.
     */
    public boolean addLogLevel(int logLevel, String line) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_AddLog(logLevel, line);
    }

    public boolean pushContactlist(String userList) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_PushContactlist(userList);
    }

    public String getPresenceStatus() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetPresenceStatus();
    }

    /**
     * The status string is passed as given.
     */
    public boolean setPresenceStatus(String status) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetPresenceStatus(status);
    }

    public boolean checkPresence(String contact) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_CheckPresence(contact);
    }

    /**
     * checkBlf and disableBlf take the same contact string and call separate core methods.
     */
    public boolean checkBlf(String contact) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_CheckBLF(contact);
    }

    public boolean disableBlf(String contact) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_DisableBLF(contact);
    }

    public boolean unsubscribe() {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_Unsubscribe();
    }

    public boolean newUser(String userData) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_NewUser(userData);
    }

    /**
     * setBlacklist passes the whole list, while addToBlacklist adds one user.
     */
    public boolean setBlacklist(String list) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetBlacklist(list);
    }

    public boolean addToBlacklist(String user) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_AddToBlacklist(user);
    }

    public String getBlacklist() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetBlacklist();
    }

    public boolean numExists() {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_NumExists();
    }

    /**
     * Each contact setter and getter passes the contact key unchanged to its matching API_ method.
     */
    public boolean setContact(String contact, String data) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetContact(contact, data);
    }

    public boolean setContactPhone(String contact, String phoneNumber) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetContactPhone(contact, phoneNumber);
    }

    public boolean setContactSip(String contact, String sip) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetContactSIP(contact, sip);
    }

    public boolean setContactName(String contact, String name) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetContactName(contact, name);
    }

    public boolean setContactSpeedDial(String contact, String speedDial) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetContactSpeedDial(contact, speedDial);
    }

    public boolean setContactStatus(String contact, String status) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetContactStatus(contact, status);
    }

    public String getContactPhone(String contact) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetContactPhone(contact);
    }

    public String getContactSip(String contact) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetContactSIP(contact);
    }

    public String getContactName(String contact) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetContactName(contact);
    }

    public String getContactSpeedDial(String contact) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetContactSpeedDial(contact);
    }

    /**
     * addContact and delContact need the engine and return false without it.
     */
    public boolean addContact(String contact) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_AddContact(contact);
    }

    public boolean delContact(String contact) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_DelContact(contact);
    }

    public String getContact(String contact) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetContact(contact);
    }

    public String getContactPresence(String contact) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetContactPresence(contact);
    }

    public String getContactPresenceStr(String contact) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetContactPresenceStr(contact);
    }

    /**
     * setContacts replaces through one string, which getContacts returns in the core's format.
     */
    public boolean setContacts(String list) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetContacts(list);
    }

    public String getContacts() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetContacts();
    }

    /**
     * lineId is passed to API_CheckVoicemail unchanged.
     */
    public boolean checkVoicemail(int lineId) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_CheckVoicemail(lineId);
    }

    /**
     * record is passed to API_Record unchanged.
     */
    public boolean record(int record) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_Record(record);
    }

    public String getMac() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetMAC();
    }

    /**
     * The audio-device wrappers use slot to pick the device role passed to the core.
     */
    public String getAudioDeviceList(int slot) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetAudioDeviceList(slot);
    }

    public boolean setAudioDevice(int slot, String name) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetAudioDevice(slot, name);
    }

    public String getAudioDevice(int slot) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetAudioDevice(slot);
    }

    /**
     * immediate is passed as the third argument of API_SetAudioDevice.
     */
    public boolean setAudioDeviceEx(int slot, String name, int immediate) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_SetAudioDevice(slot, name, immediate);
    }

    public String getCallerId() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetCallerID();
    }

    public String getCallerIdById(int line) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetCallerID(line);
    }

    /**
     * The caller-id wrappers differ only in the API_GetCallerID overload they call.
     */
    public String getCallerIdEx(int line, int kind) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetCallerID(line, kind);
    }

    public String getLineDetails(int line) {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetLineDetails(line);
    }

    /**
     * -1 is returned when the core or engine is missing.
     */
    public int getHiddenLine() {
        if (phone == null || phone.common == null) {
            return -1;
        }
        return phone.API_HiddenLine();
    }

    /**
     * The username and password are passed to API_CredentialsChanged as given.
     */
    public boolean credentialsChanged(String username, String password) {
        if (phone == null || phone.common == null) {
            return false;
        }
        return phone.API_CredentialsChanged(username, password);
    }

    public void noUnregister() {
        if (phone == null || phone.common == null) {
            return;
        }
        phone.API_NoUnregister();
    }

    public String getDeviceId() {
        if (phone == null || phone.common == null) {
            return "";
        }
        return phone.API_GetDeviceID();
    }

    /**
     * Gets the state with getPushState(true) and maps it to four codes: 0 stays 0, 23 becomes 3,
     * 12 or 13 becomes 2, and anything else becomes 1. A missing stack or an error also gives 1.
     * Example: 13 gives 2, and 5 gives 1. At log level 5 the raw state is logged before mapping.
     */
    public int getPushNotifications() {
        try {
            if (phone == null || phone.common == null) {
                return 1;
            }
            int pushState = phone.common.getPushState(true);
            if (phone.common.logLevel >= 5) {
                phone.common.logVerbose("apireq2 " + Engine.stateToString(pushState));
            }
            if (pushState == 0) {
                return 0;
            }
            if (pushState == 23) {
                return 3;
            }
            if ((pushState == 12) || (pushState == 13)) {
                return 2;
            }
            return 1;
        } catch (Throwable t) {
            this.logError(2, "SIPStack API_GetPushNotifications", t);
            return 1;
        }
    }

    /**
     * Returns the raw state without mapping. It returns -1 rather than 1 when the engine is
     * missing or on error, so callers can tell a missing stack from a real state.
     */
    public int getPushNotificationsEx(boolean effective) {
        try {
            if (phone == null || phone.common == null) {
                return -1;
            }
            int pushState = phone.common.getPushState(effective);
            if (phone.common.logLevel >= 5) {
                phone.common.logVerbose("apireq1 " + Engine.boolToString(effective) + " " + Engine.stateToString(pushState));
            }
            return pushState;
        } catch (Throwable t) {
            this.logError(2, "SIPStack API_GetPushNotificationsEx", t);
            return -1;
        }
    }

    /**
     * Validates and normalises the requested state and the token, package and gateway strings,
     * stores changed values as parameters, hands the state to setPushState, and may start
     * registration or a gateway request at once. It returns false on refusal, on error, or when a
     * positive request leaves the effective state below 1.
     */
    public boolean setPushNotifications(int state, String clientId, String packageName, String gateway) {
        try {
            if (phone == null || phone.common == null) {
                return false;
            }
            // A request for state 0 passes this check even while push is disabled globally. Any
            // other state is refused.
            if (state != 0 && Engine.pushDisabled) {
                return false;
            }
            // The licence check applies to every state, including 0. It logs at level 2 before
            // returning false.
            if (Engine.pushLicense < 1) {
                phone.common.log(2, "EVENT,push is not available with this license");
                return false;
            }
            if (phone.common.logLevel >= 5) {
                phone.common.log(5, "EVENT,apicall API_SetPushNotifications " + Engine.intToString(state) + " / " + clientId + " / " + packageName + " / " + gateway);
            }
            // Both values are read before anything changes. storedSetting is the fallback for
            // out-of-range states, and effectiveBefore lets the runtime step below detect a switch
            // from 0.
            int storedSetting = Engine.pushStateSetting;
            int effectiveBefore = phone.common.getEffectivePushState();
            // Out-of-range requests reuse the stored setting. Example: state 7 with a stored
            // setting of 2 becomes 2, and state -1 with a stored setting of 3 becomes 3. If the
            // stored setting is itself outside -1..3, the next check returns false.
            if (state < 0 || state > 3) {
                state = storedSetting;
            }
            if (state < -1 || state > 3) {
                if (phone.common.logLevel >= 5) {
                    phone.common.log(5, "WARNING,invalid push state " + Engine.intToString(state));
                }
                return false;
            }
            // pushConfigured is set before the strings are checked, so it stays true even when the
            // call later returns false.
            phone.common.pushConfigured = true;
            if (clientId == null) {
                clientId = "";
            }
            if (packageName == null) {
                packageName = "";
            }
            if (gateway == null) {
                gateway = "";
            }
            // Tokens of 1 to 3 characters are logged and cleared. An empty token makes the later
            // steps rely on the stored Engine.fcmClientId.
            if (clientId.length() > 0 && clientId.length() < 4) {
                if (phone.common.logLevel >= 5) {
                    phone.common.log(5, "WARNING,invalid clientid / token: " + clientId);
                }
                clientId = "";
            }
            // Package names of 1 or 2 characters are cleared the same way.
            if (packageName.length() > 0 && packageName.length() < 3) {
                if (phone.common.logLevel >= 5) {
                    phone.common.log(5, "WARNING,invalid packagename: " + packageName);
                }
                packageName = "";
            }
            // Only one trailing semicolon is removed, and after the length check. So "ab;" passes
            // the check and is kept as "ab", and "x.y;;" becomes "x.y;".
            if (packageName.length() > 0 && packageName.charAt(packageName.length() - 1) == ';') {
                packageName = packageName.substring(0, packageName.length() - 1);
            }
            // State 1 becomes 3 only when all of these hold: a gateway is given; a client id is
            // known from the argument or the stored value; a package name is known from the
            // argument or the app; the stored setting is not 2; and neither connState nor
            // lastConnState is 12 or 23.
            if (state == 1 && gateway.length() > 0 && (clientId.length() > 0 || Engine.fcmClientId.length() > 0) && ((packageName.length() > 0 || phone.common.getAppPackageName().length() > 0) && Engine.pushStateSetting != 2 && phone.common.connState != 12 && phone.common.connState != 23 && phone.common.lastConnState != 12 && phone.common.lastConnState != 23)) {
                state = 3;
            }
            // At this point state is in -1..3, so the gateway is stored only for states 1 and 3,
            // and only when it differs from the stored one.
            if (!gateway.isEmpty() && (state > 0) && (state != 2) && (!gateway.equals(Engine.fcmGateway))) {
                Engine.fcmGateway = gateway;
                phone.API_SetParameter("fcmgateway", Engine.fcmGateway);
            }
            // Client id and package name are stored for any state when they are non-empty and
            // changed. Each goes to its static field and through API_SetParameter.
            if (clientId.length() > 0 && !clientId.equals(Engine.fcmClientId)) {
                Engine.fcmClientId = clientId;
                phone.API_SetParameter("fcmclientid", Engine.fcmClientId);
            }
            if (packageName.length() > 0 && !packageName.equals(Engine.packageName)) {
                Engine.packageName = packageName;
                phone.API_SetParameter("packagename", Engine.packageName);
            }
            // The note is written only when the stored setting differs from the new state, and it
            // is written before setPushState runs.
            if (Engine.pushStateSetting != state) {
                phone.common.saveNote("note_lastpushapiset", "from " + Engine.intToString(Engine.pushStateSetting) + " to " + Engine.intToString(state) + "  " + Engine.timestamp());
            }
            phone.common.setPushState(state, 5);
            if (phone.common.logLevel >= 5) {
                phone.common.log(5, "EVENT,push notification fcm state set to " + Engine.stateToString(state) + " " + Engine.stateToString(phone.common.getPushState(false)));
            }
            // Runtime activation runs only for a positive state on an engine with a nonzero
            // initTime, an existing main thread and a connection state below 10.
            if ((state > 0) && (phone.common.initTime != 0) && (phone.mainthread != null) && (phone.common.connState < 10)) {
                int effectiveAfter = phone.common.getEffectivePushState();
                // For states 1 and 2, an effective state that moves from 0 to 1 or 3 triggers a
                // direct registration.
                if (state == 1 || state == 2) {
                    if ((effectiveBefore == 0) && (effectiveAfter == 1 || effectiveAfter == 3)) {
                        if (phone.common.logLevel >= 5) {
                            phone.common.logVerbose("runtime init via direct");
                        }
                        phone.API_Register();
                    }
                }
                // For states 1 and 3, an effective state that moves from 0 to 2 or more sends
                // command 34, provided the gateway can be used and no request is pending. Example:
                // state 1 with the effective state moving from 0 to 3 meets both blocks, so
                // registration and command 34 are both sent.
                if (state == 1 || state == 3) {
                    if ((effectiveBefore == 0) && (effectiveAfter >= 2) && (phone.common.canUseGateway()) && (!phone.mainthread.gatewayRequestPending)) {
                        if (phone.common.logLevel >= 5) {
                            phone.common.logVerbose("runtime init via gateway");
                        }
                        phone.mainthread.sendCommand(34, null, -1, "", "");
                    }
                }
            }
            // Uses the effective state after all updates. A positive request that leaves it below
            // 1 returns false, even though the settings above are already stored.
            if ((state > 0) && (phone.common.getEffectivePushState() < 1)) {
                if (phone.common.logLevel >= 5) {
                    phone.common.log(5, "WARNING,unable to set push");
                }
                return false;
            }
            return true;
        } catch (Throwable t) {
            this.logError(2, "SIPStack API_SetPushNotifications", t);
            return false;
        }
    }
}
