/*
 * Holds the identifiers, addresses and display names of one SIPREC recording session tied to a
 * CallInfo, and converts them between fields, recording metadata XML and a comma-separated
 * notification line. initialize fills each empty field from the call itself in CS mode or from
 * peerCall in the other modes, and generates UUID-based ids and a GMT timestamp for whatever is
 * still missing. buildXml runs initialize and then writes the XML; parseXml reads such XML back
 * into the fields, and buildNotification parses XML and flattens the result into one line. Most
 * methods catch errors and log them through the engine, and the string builders then return "".
 */
package quarivia;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class SiprecSession
{
    /**
     * Session roles stored in mode; modeName turns each into a short label and any other value
     * into UNKNOWN.
     */
    public static final int MODE_NOT = 0;
    public static final int MODE_SRC = 1;
    public static final int MODE_SRS = 2;
    public static final int MODE_CS = 3;

    Engine engine = null;
    CallInfo call = null;
    int mode = MODE_NOT; //0=normal call, 1=SRC to recorder, 2=recorder, 3=other side of call

    /**
     * The other call whose ids, addresses and names initialize copies when mode is not CS; while
     * it is null those fields stay empty.
     */
    CallInfo peerCall = null;
    /**
     * Counts that describe reports for SRC and SRS sessions.
     */
    int sentCount = 0;
    int recvCount = 0;

    /**
     * All string fields start empty; initialize treats an empty string as unset and never
     * overwrites a non-empty value, while parseXml replaces a field whenever it finds a value in
     * the XML.
     */
    String sessionId = "";
    String sipSessionId = ""; //call id
    String remoteSipSessionId = ""; //remote leg call id (the call ID set on remote leg)
    String participantId = ""; //This call in a recording
    String remoteParticipantId = ""; //The other call in a recording

    String aor = ""; //This address
    String remoteAor = ""; //The send/recv/to address
    String displayName = ""; //This display name
    String remoteDisplayName = "";  //The to name

    String streamId = "";
    String remoteStreamId = "";
    /**
     * GMT time from currentTimestamp, written into every associate-time element.
     */
    String associateTime = "";
    /**
     * Copied from CallInfo.callId and written as sipCallID in the XML.
     */
    String callId = "";

    /**
     * If callInfo is null, reading call.engine throws while engine is still null, so the catch's
     * logError call throws too.
     */
    public SiprecSession(int sessionMode, CallInfo callInfo)
    {
        try
        {
            mode = sessionMode;
            call = callInfo;
            engine = call.engine;
        }
        catch (Throwable e)
        {
            engine.logError("siprec ctor", e);
        }
    }

    String modeName()
    {
        switch (mode)
        {
        case MODE_CS: return "CS";
        case MODE_NOT: return "NOT";
        case MODE_SRC: return "SRC";
        case MODE_SRS: return "SRS";
        default: return "UNKNOWN";
        }
    }

    /**
     * Each field is filled only while it is empty, so a second call keeps the earlier values, and
     * values loaded by parseXml or set directly are kept. Sources are tried in order: the call
     * itself in CS mode, otherwise peerCall if it is set, and for ids a fresh random UUID last.
     */
    void initialize()
    {
        int step = 0;

        try
        {
            // step records how far initialisation got, so the error log shows which lookup
            // failed.
            step = 1;
            // Without a call nothing is filled, so buildXml then writes every placeholder as an
            // empty value.
            if (call == null)
            {
                engine.log(3,"WARNING, siprec no ep at init");
                return;
            }

            step = 2;
            // Most generated ids pass the UUID text through TextUtil.toIdString; the sipSessionId
            // fallback below keeps the raw UUID string instead.
            if (sessionId.length()<1) sessionId = TextUtil.toIdString(UUID.randomUUID().toString());

            step = 3;
            //Session: sipSessionId
            if (sipSessionId.length() < 1 && mode == MODE_CS) sipSessionId = call.sipSessionId;
            if (sipSessionId.length() < 1 && mode != MODE_CS && peerCall != null) sipSessionId = peerCall.sipSessionId;
            if (sipSessionId.length() < 1) sipSessionId = UUID.randomUUID().toString();

            step = 4;
            //Session: remoteSipSessionId
            if (remoteSipSessionId.length() < 1 && mode == MODE_CS) remoteSipSessionId = call.remoteInfo.sessionId;
            if (remoteSipSessionId.length() < 1 && mode == MODE_SRC && peerCall != null) remoteSipSessionId = peerCall.remoteInfo.sessionId;

            step = 5;
            //Part: aor
            if (aor.length() < 1 && mode == MODE_CS) aor = call.getLocalAor();
            if (aor.length() < 1 && mode != MODE_CS && peerCall != null) aor = peerCall.getLocalAor();
            step = 6;
            //Part: remoteAor
            if (remoteAor.length() < 1 && mode == MODE_CS) remoteAor = call.getRemoteAor();
            if (remoteAor.length() < 1 && mode != MODE_CS && peerCall != null) remoteAor = peerCall.getRemoteAor();

            step = 7;
            //Part: displayName
            if (displayName.length() < 1 && mode == MODE_CS) displayName = call.getLocalDisplayName();
            if (displayName.length() < 1 && mode != MODE_CS && peerCall != null) displayName = peerCall.getLocalDisplayName();
            step = 8;
            //Part: remoteDisplayName
            if (remoteDisplayName.length() < 1 && mode == MODE_CS) remoteDisplayName = call.getRemoteDisplayName();
            if (remoteDisplayName.length() < 1 && mode != MODE_CS && peerCall != null) remoteDisplayName = peerCall.getRemoteDisplayName();

            step = 9;
            // Participant and stream ids never come from a call; each side gets its own random id.
            if (participantId.length() < 1) participantId = TextUtil.toIdString(UUID.randomUUID().toString());
            if (remoteParticipantId.length() < 1) remoteParticipantId = TextUtil.toIdString(UUID.randomUUID().toString());

            step = 10;
            if (streamId.length() < 1) streamId = TextUtil.toIdString(UUID.randomUUID().toString());
            if (remoteStreamId.length() < 1) remoteStreamId = TextUtil.toIdString(UUID.randomUUID().toString());

            step = 11;
            if (associateTime.length() < 1) associateTime = SiprecSession.currentTimestamp();

            step = 12;
            // callId has no generated fallback and stays empty when neither the call (CS mode) nor
            // peerCall supplies one.
            if (callId.length()<1 && mode == MODE_CS) callId = call.callId;
            if (callId.length()<1 && mode != MODE_CS && peerCall != null) callId = peerCall.callId;
        }
        catch (Throwable e)
        {
            // The log label carries the step number reached, so an error while reading getLocalAor
            // reports step 5.
            engine.logError("siprec Init "+Engine.intToString(step), e);
        }
    }

    /**
     * Returns GMT as date, "T", then time with no colons, e.g. 2024-03-05T142233. Date and time
     * are formatted in GMT from one clock reading.
     */
    public static String currentTimestamp()
    {
        try
        {
            String date;
            String time;
            // A Date is a single instant, so the GMT Calendar only supplies the current time and
            // the zone that matters is the one set on the formatter.
            java.util.Date now = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            date = format.format(now);
            // applyPattern reuses the same formatter, keeping its GMT zone for the time part.
            format.applyPattern("HHmmss");
            time = format.format(now);
            return date+"T"+time;
        }
        catch (Throwable e) {}
        // Falls back to Engine.getTimestamp if formatting throws.
        return Engine.getTimestamp();
    }

    /**
     * Builds the recording metadata document from a template with PARAM_ placeholders, then
     * substitutes the values, XML-escaped. Returns "" on any error.
     */
    String buildXml()
    {
        try
        {
            // For a mode other than SRC it only warns and still builds the document.
            if (mode != MODE_SRC) engine.log(3,"WARNING, siprec get xml not for SRC");
            // initialize runs first so empty fields get generated values before they are
            // substituted.
            initialize();

            String buf = "";
            buf = buf + ""; //1
            buf = buf + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
            buf = buf + "<recording xmlns='urn:ietf:params:xml:ns:recording:1'>\r\n"; //2
            buf = buf + "\t<datamode>complete</datamode>\r\n"; //3
            buf = buf + "\t<session session_id=\"PARAM_SESSIONID\">\r\n"; //4 DYN SESSIONID,
            // Both SIP session ids share one element, joined by ";remote=", which parseXml splits
            // again.
            buf = buf + "\t\t<sipSessionID>PARAM_SIPSESSIONID;remote=PARAM_REMOTE_SIPSESSIONID</sipSessionID>\r\n"; //5 DYN SIPSESSIONID, REMOTE_SIPSESSIONID,
            buf = buf + "\t\t<sipCallID>PARAM_CALLID</sipCallID>\r\n"; //6 DYN CALLID,
            buf = buf + "\t</session>\r\n"; //7
            buf = buf + "\t<participant participant_id=\"PARAM_PARTICIPANTID\">\r\n"; //8 DYN PARTICIPANTID,
            buf = buf + "\t\t<nameID aor=\"PARAM_AOR\">\r\n"; //9 DYN AOR,
            buf = buf + "\t\t\t<name>PARAM_DISPLAYNAME</name>\r\n"; //10 DYN DISPLAYNAME,
            buf = buf + "\t\t</nameID>\r\n"; //11
            buf = buf + "\t</participant>\r\n"; //12
            buf = buf + "\t<participant participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n"; //13 DYN REMOTE_PARTICIPANTID,
            buf = buf + "\t\t<nameID aor=\"PARAM_REMOTE_AOR\">\r\n"; //14 DYN REMOTE_AOR,
            buf = buf + "\t\t\t<name>PARAM_REMOTE_DISPLAYNAME</name>\r\n"; //15 DYN REMOTE_DISPLAYNAME,
            buf = buf + "\t\t</nameID>\r\n"; //16
            buf = buf + "\t</participant>\r\n"; //17
            // Every stream and association refers to the same PARAM_SESSIONID, which occurs in six
            // places in the template.
            buf = buf + "\t<stream stream_id=\"PARAM_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n"; //18 DYN STREAMID, SESSIONID,
            buf = buf + "\t\t<label>1</label>\r\n"; //19
            buf = buf + "\t</stream>\r\n"; //20
            buf = buf + "\t<stream stream_id=\"PARAM_REMOTE_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n"; //21 DYN REMOTE_STREAMID, SESSIONID,
            buf = buf + "\t\t<label>2</label>\r\n"; //22
            buf = buf + "\t</stream>\r\n"; //23
            buf = buf + "\t<sessionrecordingassoc session_id=\"PARAM_SESSIONID\">\r\n"; //24 DYN SESSIONID,
            buf = buf + "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n"; //25 DYN DATETIME, GMT in yyyy-MM-ddTHHmmss format
            buf = buf + "\t</sessionrecordingassoc>\r\n"; //26
            buf = buf + "\t<participantsessionassoc participant_id=\"PARAM_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n"; //27 DYN PARTICIPANTID, SESSIONID,
            buf = buf + "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n"; //28 DYN
            buf = buf + "\t</participantsessionassoc>\r\n"; //29
            buf = buf + "\t<participantsessionassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n"; //30 DYN REMOTE_PARTICIPANTID, SESSIONID,
            buf = buf + "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n"; //31 DYN
            buf = buf + "\t</participantsessionassoc>\r\n"; //32
            // The two participantstreamassoc blocks mirror each other: the stream that one
            // participant sends is the stream the other receives.
            buf = buf + "\t<participantstreamassoc participant_id=\"PARAM_PARTICIPANTID\">\r\n"; //33 DYN PARTICIPANTID,
            buf = buf + "\t\t<send>PARAM_STREAMID</send>\r\n"; //34 DYN STREAMID,
            buf = buf + "\t\t<recv>PARAM_REMOTE_STREAMID</recv>\r\n"; //35 DYN REMOTE_STREAMID,
            buf = buf + "\t</participantstreamassoc>\r\n"; //36
            buf = buf + "\t<participantstreamassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n"; //37 DYN REMOTE_PARTICIPANTID,
            buf = buf + "\t\t<send>PARAM_REMOTE_STREAMID</send>\r\n"; //38 DYN REMOTE_STREAMID,
            buf = buf + "\t\t<recv>PARAM_STREAMID</recv>\r\n"; //39 DYN STREAMID,
            buf = buf + "\t</participantstreamassoc>\r\n"; //40
            buf = buf + "</recording>\r\n"; //41

            // Each value is escaped with Engine.xmlText before it replaces its placeholder, so
            // characters such as < or & in a display name do not break the document.
            buf = engine.replaceText(buf, "PARAM_DATETIME", Engine.xmlText(associateTime), true);
            buf = engine.replaceText(buf, "PARAM_REMOTE_STREAMID", Engine.xmlText(remoteStreamId), true);
            buf = engine.replaceText(buf, "PARAM_STREAMID", Engine.xmlText(streamId), true);

            buf = engine.replaceText(buf, "PARAM_REMOTE_DISPLAYNAME", Engine.xmlText(remoteDisplayName), true);
            buf = engine.replaceText(buf, "PARAM_DISPLAYNAME", Engine.xmlText(displayName), true);
            buf = engine.replaceText(buf, "PARAM_REMOTE_PARTICIPANTID", Engine.xmlText(remoteParticipantId), true);
            buf = engine.replaceText(buf, "PARAM_PARTICIPANTID", Engine.xmlText(participantId), true);

            buf = engine.replaceText(buf, "PARAM_REMOTE_SIPSESSIONID", Engine.xmlText(remoteSipSessionId), true);
            buf = engine.replaceText(buf, "PARAM_SIPSESSIONID", Engine.xmlText(sipSessionId), true);
            buf = engine.replaceText(buf, "PARAM_SESSIONID", Engine.xmlText(sessionId), true);

            buf = engine.replaceText(buf, "PARAM_REMOTE_AOR", Engine.xmlText(remoteAor), true);
            buf = engine.replaceText(buf, "PARAM_AOR", Engine.xmlText(aor), true);

            buf = engine.replaceText(buf, "PARAM_CALLID", Engine.xmlText(callId), true);
            return buf;
        }
        catch (Throwable e)
        {
            engine.logError("siprec GetXML", e);
        }
        return "";
    }

    /**
     * Finds key's value in data, after xmlKey if given, as an attribute ( key=... or newline
     * key=... ) or as element text <key>...</key>. Strips one quote at each end, turns the XML
     * entities that buildXml writes back into characters, and returns defaultStr when nothing
     * non-empty is found.
     */
    String extractValue(String data, String xmlKey, String key, String defaultStr)
    {
        if (data.length() < 1) return defaultStr;

        // With xmlKey set, only the text after it is searched, which keeps an attribute lookup
        // such as aor inside the nameID element.
        if (xmlKey.length() > 0) data = engine.substringAfter(data,xmlKey,false);
        if (data.length() < 1) return defaultStr;

        // Lookups tried in order: a space-prefixed attribute ending at the next >, element text
        // ending at the next </, then a newline-prefixed attribute; for example <session
        // session_id="abc"> yields "abc" with its quotes.
        String result = engine.substringBetween(data," "+key+"=",">",false).trim();
        if (result.length()<1) result = engine.substringBetween(data,"<"+key+">","</",false).trim();
        if (result.length() < 1) result = engine.substringBetween(data,"\n"+key+"=",">",false).trim();
        if (result.length()<1) return defaultStr;

        //cut off surrounding quotes
        if (result.length() > 0 && (result.charAt(0) == '\'' || result.charAt(0) == '"')) result = result.substring(1);
        if (result.length() > 0 && (result.charAt(result.length()-1) == '\'' || result.charAt(result.length()-1) == '"')) result = result.substring(0,result.length()-1);

        result = result.trim();
        if (result.length() < 1) return defaultStr;

        // &amp; is decoded last so that &amp;lt; becomes the literal text &lt; and not <.
        return engine.replaceText(engine.replaceText(engine.replaceText(engine.replaceText(engine.replaceText(result, "&lt;", "<", false), "&gt;", ">", false), "&quot;", "\"", false), "&apos;", "'", false), "&amp;", "&", false);
    }

    /**
     * Reads fields back from XML laid out as buildXml writes it, keeping each current value
     * wherever extractValue finds nothing.
     */
    void parseXml(String data)
    {
        try
        {
            if (mode != MODE_SRS && mode != MODE_SRC) engine.log(3,"EVENT, (warn) siprec parse xml not for RS");

            //Globals
            sessionId = extractValue(data, "<session", "session_id", sessionId);
            // sipSessionID is searched only in the text after "<session", with the current
            // sipSessionId as the default.
            String sipSessionText = extractValue(data, "<session", "sipSessionID", sipSessionId);
            // Splits the joined form that buildXml writes; an empty half keeps the current value
            // of its field.
            if (sipSessionText.contains(";remote="))
            {
                String part = engine.substringBefore(sipSessionText, ";remote=", false).trim();
                if (part.length()>0) sipSessionId = part;
                part = engine.substringAfter(sipSessionText, ";remote=", false).trim();
                if (part.length()>0) remoteSipSessionId = part;
            }
            else if (sipSessionText.length()>0) sipSessionId = sipSessionText;

            //Local participant
            String local = " "+engine.substringBetween(data, "<participant", "</participant>", false);
            participantId = extractValue(local, "", "participant_id", participantId);

            aor = extractValue(local, "<nameID", "aor", aor);
            // The display name is read as <name> element text inside nameID.
            displayName = extractValue(local, "<nameID", "name", displayName);

            //Remote participant
            String remote = engine.substringAfter(data, "</participant>", false);
            remote = " "+engine.substringBetween(remote, "<participant", "</participant>", false);
            remoteParticipantId = extractValue(remote, "", "participant_id", remoteParticipantId);

            remoteAor = extractValue(remote, "<nameID", "aor", remoteAor);
            remoteDisplayName = extractValue(remote, "<nameID", "name", remoteDisplayName);

            //call id
            String sipCallId = extractValue(data, "", "sipCallID", callId);
            if (sipCallId.contains(";remote="))
            {
                sipCallId = engine.substringBefore(sipCallId, ";remote=", false).trim();
                if (sipCallId.length()>0) callId = sipCallId;
            }
            else if (sipCallId.length()>0) callId = sipCallId;

            // buildXml writes the same time into all three associate-time elements, so whichever
            // one is matched gives that time.
            associateTime = extractValue(data, "", "associate-time", associateTime);
        }
        catch (Throwable e)
        {
            engine.logError("siprec ParseXML", e);
        }
    }

    /**
     * Builds a comma separated SRS event line: "SRS", line index, then the session and participant
     * fields in fixed order. The display names have % written as %25 and a comma as %2C, so a comma
     * in a name does not shift the later fields.
     */
    String buildNotification(String xml)
    {
        try
        {
            if (mode != SiprecSession.MODE_SRS) engine.log(3,"WARNING, siprec get notification not for SRS");
            if (call == null)
            {
                engine.log(3,"WARNING, siprec no ep at init");
                return "";
            }

            // Fields come from the XML where it has them and otherwise keep their current values;
            // initialize is not run here, so missing fields may be empty in the line.
            parseXml(xml);

            //0
            String note = "SRS" +
            //1
            ","+ Engine.intToString(call.lineIndex) +
            //2 DYN SESSIONID,
            ","+ sessionId +
            //3 DYN CALLID,
            ","+ callId +
            //4 DYN SIPSESSIONID,
            ","+ sipSessionId +
            //5 DYN PARTICIPANTID,
            ","+ participantId +
            //6 DYN AOR,
            ","+ aor +
            //7 DYN DISPLAYNAME,
            ","+ engine.replaceText(engine.replaceText(displayName, "%", "%25", false), ",", "%2C", false) +
            //8 DYN REMOTE_SIPSESSIONID,
            ","+ remoteSipSessionId +
            //9 DYN REMOTE_PARTICIPANTID,
            ","+ remoteParticipantId +
            //10 DYN REMOTE_AOR,
            ","+ remoteAor +
            //11 DYN REMOTE_DISPLAYNAME,
            ","+ engine.replaceText(engine.replaceText(remoteDisplayName, "%", "%25", false), ",", "%2C", false) +
            //12
            //Last: always non-empty string for the delimiters.
            ","+ engine.ensureNonEmpty(call.getDetails()) ;
            // Example: a displayName of "Lee, 100%" is written as "Lee%2C 100%25"; % is replaced
            // first so that the %2C added afterwards is not turned into %252C.
            return note;
        }
        catch (Throwable e)
        {
            engine.logError("siprec ParseXML", e);
        }
        return "";
    }

    /**
     * Counters are added only for SRS and SRC sessions, giving for example "SIPREC: SRC,sent:
     * 3,recv: 1"; other modes show just the label.
     */
    String describe()
    {
        if (mode != MODE_SRS && mode != MODE_SRC) return "SIPREC: "+modeName();
        return "SIPREC: "+modeName()+",sent: "+Engine.intToString(sentCount)+",recv: "+Engine.intToString(recvCount);
    }
}
