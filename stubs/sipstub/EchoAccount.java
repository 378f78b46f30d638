/*
 * Part of the stand-in for the VoIP server the softphone is made for, which cannot be had here (see SipServer).
 *
 * The answering account: it answers calls after the ring delay and sends every RTP packet back to where it came
 * from, mirrors hold, takes DTMF, answers chat with the same text, and carries out blind transfers (REFER).
 */
package sipstub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sipstub.SipServer.Msg;

final class EchoAccount
{
	static final String BRANCH = "z9hG4bKecho";
	private static final String ACCEPT = "application/sdp, text/plain, message/sipfrag, application/dtmf-relay, application/dtmf";
	private static final Map<String, String> STATIC_TYPES = Map.of("0", "PCMU/8000", "3", "GSM/8000", "4", "G723/8000", "8", "PCMA/8000",
		"9", "G722/8000", "18", "G729/8000", "34", "H263/90000");

	final List<String> dtmf = new ArrayList<>();
	private final SipServer server;
	private final Map<String, Call> calls = new HashMap<>();
	private final Map<String, Msg> answered = new LinkedHashMap<String, Msg>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Msg> eldest)
		{
			return size() > 200;
		}
	};

	/** A dialog of the echo account: a call, or the dialog of a REFER received outside one. */
	private static final class Call
	{
		String callId;
		String localTag;
		String localHeader;
		String remoteHeader;
		String remoteTarget;
		String peer;
		InetSocketAddress address;
		InetSocketAddress requestFrom;
		Msg pendingInvite;
		Msg lastOk;
		String sdp;
		ScheduledFuture<?> answerTask;
		int cseq = 1;
		int sdpVersion;
		final List<Media> media = new ArrayList<>();
		boolean outgoing;
		boolean confirmed;
		String inviteUri;
		String inviteBranch;
		int inviteCseq;
		Call referrer;
	}

	/** One RTP port: everything that arrives goes back to its sender while the stream is sending. */
	private final class Media extends Thread
	{
		final DatagramSocket socket;
		volatile boolean send = true;
		volatile int eventType = -1;
		String section = "";
		private long lastEvent = -1;

		Media()
		{
			super("sipstub-rtp");
			try
			{
				socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(server.host), 0));
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			setDaemon(true);
			start();
		}

		@Override
		public void run()
		{
			byte[] buffer = new byte[4096];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			while (!socket.isClosed())
			{
				try
				{
					packet.setLength(buffer.length);
					socket.receive(packet);
					event(buffer, packet.getLength());
					if (send)
						socket.send(packet);
				}
				catch (IOException e)
				{
					// closed, or one send failed: the loop ends when closed
				}
			}
		}

		/** Takes the digit of an RFC 4733 telephone-event end packet (sent three times with one timestamp). */
		private void event(byte[] b, int length)
		{
			int offset = 12 + 4 * (b[0] & 0x0F);
			if (length < offset + 4 || (b[0] & 0xC0) != 0x80 || (b[1] & 0x7F) != eventType || (b[0] & 0x10) != 0 || (b[offset + 1] & 0x80) == 0)
				return;
			long timestamp = (b[4] & 0xFFL) << 24 | (b[5] & 0xFF) << 16 | (b[6] & 0xFF) << 8 | b[7] & 0xFF;
			int code = b[offset] & 0xFF;
			if (timestamp != lastEvent && code < 16)
				synchronized (server)
				{
					dtmf.add(String.valueOf("0123456789*#ABCD".charAt(code)));
				}
			lastEvent = timestamp;
		}
	}

	EchoAccount(SipServer server)
	{
		this.server = server;
	}

	int calls()
	{
		int n = 0;
		for (Call c : calls.values())
			if (!c.media.isEmpty())
				n++;
		return n;
	}

	void closeAll()
	{
		for (Call c : new ArrayList<>(calls.values()))
			close(c);
	}

	// ---- requests to the echo account (called with the server locked)

	void onRequest(Msg req, InetSocketAddress from)
	{
		Msg previous = answered.get(key(req));
		if (previous != null && !req.method.equals("ACK"))
		{
			server.send(previous, from);
			return;
		}
		Call c = calls.get(req.get("Call-ID"));
		boolean inDialog = !SipServer.tag(req.get("To")).isEmpty();
		if (inDialog && (c == null || !c.localTag.equals(SipServer.tag(req.get("To")))))
		{
			if (!req.method.equals("ACK"))
				reply(req, 481, "Call/Transaction Does Not Exist", null, from);
			return;
		}
		switch (req.method)
		{
			case "INVITE":
				if (inDialog)
					reinvite(c, req, from);
				else
					invite(req, from);
				break;
			case "ACK":
				if (c != null)
					c.lastOk = null;
				break;
			case "BYE":
				reply(req, 200, "OK", null, from);
				if (c != null)
					close(c);
				break;
			case "CANCEL":
				cancel(c, req, from);
				break;
			case "UPDATE":
				if (c == null)
					reply(req, 481, "Call/Transaction Does Not Exist", server.token(4), from);
				else if (!req.body.isEmpty())
				{
					c.sdp = sdp(c, req);
					if (c.sdp == null)
					{
						reply(req, 488, "Not Acceptable Here", null, from);
						break;
					}
					send(req, okWithSdp(req, c), from);
				}
				else
					reply(req, 200, "OK", null, from);
				break;
			case "INFO":
				info(req, from);
				break;
			case "OPTIONS":
				reply(req, 200, "OK", server.token(4), from, "Allow", SipServer.ALLOW, "Accept", ACCEPT, "Allow-Events", SipServer.EVENTS);
				break;
			case "MESSAGE":
				message(req, from);
				break;
			case "REFER":
				refer(c, req, from);
				break;
			case "NOTIFY":
			case "PRACK":
			case "SUBSCRIBE":
				reply(req, 200, "OK", c == null ? server.token(4) : null, from);
				break;
			default:
				reply(req, 405, "Method Not Allowed", server.token(4), from, "Allow", SipServer.ALLOW);
		}
	}

	private void invite(Msg req, InetSocketAddress from)
	{
		String id = req.get("Call-ID");
		if (calls.containsKey(id))
		{
			reply(req, 482, "Loop Detected", server.token(4), from);
			return;
		}
		Call c = new Call();
		c.callId = id;
		c.localTag = "e" + server.token(4);
		c.localHeader = req.get("To") + ";tag=" + c.localTag;
		c.remoteHeader = req.get("From");
		c.peer = SipServer.userOf(SipServer.uriOf(c.remoteHeader));
		c.remoteTarget = SipServer.uriOf(req.get("Contact"));
		c.address = server.address(c.remoteTarget, from);
		c.requestFrom = from;
		c.pendingInvite = req;
		reply(req, 100, "Trying", null, from);
		calls.put(id, c);
		c.sdp = sdp(c, req);
		if (c.sdp == null)
		{
			reply(req, 488, "Not Acceptable Here", c.localTag, from);
			close(c);
			return;
		}
		reply(req, 180, "Ringing", c.localTag, from, "Contact", "<" + server.aor(server.echoUser) + ">");
		server.callState(id, c.peer, server.echoUser, "early");
		if (server.ringMillis <= 0)
			answer(c);
		else
			c.answerTask = server.timer.schedule(() -> answerLocked(c), server.ringMillis, TimeUnit.MILLISECONDS);
	}

	private void answerLocked(Call c)
	{
		synchronized (server)
		{
			answer(c);
		}
	}

	private void answer(Call c)
	{
		Msg invite = c.pendingInvite;
		if (invite == null)
			return;
		c.pendingInvite = null;
		Msg ok = okWithSdp(invite, c);
		send(invite, ok, c.requestFrom);
		server.callState(c.callId, c.peer, server.echoUser, "confirmed");
		retransmit(c, ok, c.requestFrom, 500, 0);
	}

	private void reinvite(Call c, Msg req, InetSocketAddress from)
	{
		if (c.pendingInvite != null)
		{
			reply(req, 491, "Request Pending", null, from);
			return;
		}
		String sdp = sdp(c, req);
		if (sdp == null)
		{
			reply(req, 488, "Not Acceptable Here", null, from);
			return;
		}
		c.sdp = sdp;
		String contact = SipServer.uriOf(req.get("Contact"));
		if (!contact.isEmpty())
		{
			c.remoteTarget = contact;
			c.address = server.address(contact, from);
		}
		Msg ok = okWithSdp(req, c);
		send(req, ok, from);
		retransmit(c, ok, from, 500, 0);
	}

	/** Sends the 2xx to an INVITE again at 0.5, 1, 2, 4, 4... seconds until the ACK comes (RFC 3261 13.3.1.4). */
	private void retransmit(Call c, Msg ok, InetSocketAddress to, long delay, int count)
	{
		c.lastOk = ok;
		if (count >= 7 || server.timer.isShutdown())
			return;
		server.timer.schedule(() ->
		{
			synchronized (server)
			{
				if (c.lastOk == ok && calls.get(c.callId) == c)
				{
					server.send(ok, to);
					retransmit(c, ok, to, Math.min(delay * 2, 4000), count + 1);
				}
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	private void cancel(Call c, Msg req, InetSocketAddress from)
	{
		if (c == null || c.outgoing)
		{
			reply(req, 481, "Call/Transaction Does Not Exist", null, from);
			return;
		}
		reply(req, 200, "OK", c.localTag, from);
		Msg invite = c.pendingInvite;
		String branch = SipServer.param(req.top("Via"), "branch");
		if (invite != null && branch != null && branch.equals(SipServer.param(invite.top("Via"), "branch")))
		{
			c.pendingInvite = null;
			send(invite, server.response(invite, 487, "Request Terminated", c.localTag), c.requestFrom);
			close(c);
		}
	}

	private void info(Msg req, InetSocketAddress from)
	{
		String body = req.body.trim();
		String type = String.valueOf(req.get("Content-Type")).toLowerCase();
		Matcher m = Pattern.compile("(?im)^\\s*Signal\\s*=\\s*(\\S+)").matcher(body);
		if (m.find())
			dtmf.add(m.group(1));
		else if (type.contains("dtmf") && !body.isEmpty())
			dtmf.add(body);
		reply(req, 200, "OK", null, from);
	}

	/** Answers 200, counts one new voice message for the sender, and sends the same text back in a MESSAGE. */
	private void message(Msg req, InetSocketAddress from)
	{
		reply(req, 200, "OK", server.token(4), from);
		String sender = SipServer.userOf(SipServer.uriOf(req.get("From")));
		server.addVoicemail(sender);
		SipServer.Binding b = server.lookup(sender, null);
		Msg m = Msg.request("MESSAGE", b != null ? b.contact() : server.aor(sender));
		m.add("Via", "SIP/2.0/UDP " + server.hostPort() + ";branch=" + BRANCH + server.token(6));
		m.add("Max-Forwards", "70");
		m.add("From", "<" + server.aor(server.echoUser) + ">;tag=e" + server.token(4));
		m.add("To", "<" + server.aor(sender) + ">");
		m.add("Call-ID", server.token(8) + "@" + server.ip());
		m.add("CSeq", "1 MESSAGE");
		m.add("Content-Type", req.get("Content-Type") == null ? "text/plain" : req.get("Content-Type"));
		m.body = req.body;
		server.send(m, b != null ? b.address() : from);
	}

	/** Accepts a blind transfer: 202, NOTIFY 100 Trying, then calls the target and NOTIFYs its final answer. */
	private void refer(Call c, Msg req, InetSocketAddress from)
	{
		String referTo = SipServer.uriOf(req.get("Refer-To"));
		if (referTo.isEmpty())
		{
			reply(req, 400, "Missing Refer-To", null, from);
			return;
		}
		Call d = c;
		if (d == null)
		{
			d = new Call();
			d.callId = req.get("Call-ID");
			d.localTag = "e" + server.token(4);
			d.localHeader = req.get("To") + ";tag=" + d.localTag;
			d.remoteHeader = req.get("From");
			d.remoteTarget = SipServer.uriOf(req.get("Contact"));
			d.address = server.address(d.remoteTarget, from);
		}
		reply(req, 202, "Accepted", d.localTag, from, "Contact", "<" + server.aor(server.echoUser) + ">");
		notifyRefer(d, "SIP/2.0 100 Trying", false);
		String target = SipServer.userOf(referTo.split("\\?")[0]);
		SipServer.Binding b = server.lookup(target, null);
		if (target.equals(server.echoUser))
			notifyRefer(d, "SIP/2.0 200 OK", true);
		else if (b == null)
			notifyRefer(d, "SIP/2.0 404 Not Found", true);
		else
			call(target, b, d, req.get("Referred-By") != null ? req.get("Referred-By") : "<" + SipServer.uriOf(req.get("From")) + ">");
	}

	private void notifyRefer(Call d, String statusLine, boolean done)
	{
		Msg n = request(d, "NOTIFY", d.cseq++);
		n.add("Event", "refer");
		n.add("Subscription-State", done ? "terminated;reason=noresource" : "active;expires=60");
		n.add("Content-Type", "message/sipfrag;version=2.0");
		n.body = statusLine + "\r\n";
		server.send(n, d.address);
	}

	private void call(String target, SipServer.Binding b, Call referrer, String referredBy)
	{
		Call t = new Call();
		t.outgoing = true;
		t.callId = server.token(8) + "@" + server.ip();
		t.localTag = "e" + server.token(4);
		t.localHeader = "<" + server.aor(server.echoUser) + ">;tag=" + t.localTag;
		t.remoteHeader = "<" + server.aor(target) + ">";
		t.remoteTarget = b.contact();
		t.address = b.address();
		t.peer = target;
		t.referrer = referrer;
		t.sdp = offer(t);
		t.inviteCseq = t.cseq++;
		Msg invite = request(t, "INVITE", t.inviteCseq);
		t.inviteUri = invite.uri;
		t.inviteBranch = SipServer.param(invite.top("Via"), "branch");
		invite.add("Allow", SipServer.ALLOW);
		invite.add("Referred-By", referredBy);
		invite.add("Content-Type", "application/sdp");
		invite.body = t.sdp;
		calls.put(t.callId, t);
		server.callState(t.callId, server.echoUser, target, "trying");
		server.send(invite, t.address);
	}

	/** Responses to the echo account's own INVITEs (for transfers): ACK them, NOTIFY the transferor. */
	void onResponse(Msg resp, InetSocketAddress from)
	{
		Call t = calls.get(resp.get("Call-ID"));
		if (t == null || !t.outgoing || !SipServer.cseqMethod(resp).equals("INVITE"))
			return;
		if (resp.status < 200)
		{
			if (resp.status > 100)
				server.callState(t.callId, null, null, "early");
			return;
		}
		if (resp.status < 300)
		{
			t.remoteHeader = resp.get("To");
			String contact = SipServer.uriOf(resp.get("Contact"));
			if (!contact.isEmpty())
			{
				t.remoteTarget = contact;
				t.address = server.address(contact, from);
			}
			server.send(request(t, "ACK", t.inviteCseq), t.address);
			if (!t.confirmed)
			{
				t.confirmed = true;
				server.callState(t.callId, null, null, "confirmed");
				if (t.referrer != null)
					notifyRefer(t.referrer, "SIP/2.0 200 OK", true);
			}
			return;
		}
		Msg ack = Msg.request("ACK", t.inviteUri);
		ack.add("Via", "SIP/2.0/UDP " + server.hostPort() + ";branch=" + t.inviteBranch);
		ack.add("Max-Forwards", "70");
		ack.add("From", t.localHeader);
		ack.add("To", resp.get("To"));
		ack.add("Call-ID", t.callId);
		ack.add("CSeq", t.inviteCseq + " ACK");
		server.send(ack, t.address);
		if (t.referrer != null && !t.confirmed)
			notifyRefer(t.referrer, "SIP/2.0 " + resp.status + " " + resp.reason, true);
		close(t);
	}

	private void close(Call c)
	{
		calls.remove(c.callId, c);
		c.lastOk = null;
		if (c.answerTask != null)
			c.answerTask.cancel(false);
		for (Media m : c.media)
			if (m != null)
				m.socket.close();
		server.callState(c.callId, null, null, "terminated");
	}

	// ---- messages

	private Msg request(Call d, String method, int cseq)
	{
		Msg m = Msg.request(method, d.remoteTarget);
		m.add("Via", "SIP/2.0/UDP " + server.hostPort() + ";branch=" + BRANCH + server.token(6));
		m.add("Max-Forwards", "70");
		m.add("From", d.localHeader);
		m.add("To", d.remoteHeader);
		m.add("Call-ID", d.callId);
		m.add("CSeq", cseq + " " + method);
		m.add("Contact", "<" + server.aor(server.echoUser) + ">");
		return m;
	}

	private String key(Msg req)
	{
		return SipServer.param(req.top("Via"), "branch") + " " + req.get("CSeq");
	}

	private void send(Msg req, Msg resp, InetSocketAddress to)
	{
		answered.put(key(req), resp);
		server.send(resp, to);
	}

	private void reply(Msg req, int status, String reason, String tag, InetSocketAddress to, String... headers)
	{
		Msg resp = server.response(req, status, reason, tag);
		for (int i = 0; i + 1 < headers.length; i += 2)
			resp.add(headers[i], headers[i + 1]);
		send(req, resp, to);
	}

	private Msg okWithSdp(Msg req, Call c)
	{
		Msg ok = server.response(req, 200, "OK", c.localTag);
		ok.add("Contact", "<" + server.aor(server.echoUser) + ">");
		ok.add("Allow", SipServer.ALLOW);
		ok.add("Content-Type", "application/sdp");
		ok.body = c.sdp;
		return ok;
	}

	// ---- SDP (RFC 3264 offer/answer)

	private String sdp(Call c, Msg req)
	{
		boolean offered = !req.body.isBlank() && String.valueOf(req.get("Content-Type")).toLowerCase().contains("sdp");
		return offered ? answer(c, req.body) : offer(c);
	}

	private StringBuilder sdpHead(Call c)
	{
		String address = (server.ip().contains(":") ? "IP6 " : "IP4 ") + server.ip();
		return new StringBuilder("v=0\r\no=echo " + (c.callId.hashCode() & 0x7FFFFFFF) + " " + ++c.sdpVersion + " IN " + address
			+ "\r\ns=echo\r\nc=IN " + address + "\r\nt=0 0\r\n");
	}

	/** An offer: PCMU, PCMA and telephone-event 101 on the first stream; later streams as last answered. */
	private String offer(Call c)
	{
		if (c.media.isEmpty() || c.media.get(0) == null)
		{
			c.media.clear();
			c.media.add(new Media());
		}
		Media audio = c.media.get(0);
		audio.eventType = 101;
		audio.send = true;
		audio.section = "m=audio " + audio.socket.getLocalPort() + " RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
			+ "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=ptime:20\r\n";
		StringBuilder sdp = sdpHead(c).append(audio.section).append("a=sendrecv\r\n");
		for (Media m : c.media.subList(1, c.media.size()))
			if (m != null)
			{
				m.send = true;
				sdp.append(m.section).append("a=sendrecv\r\n");
			}
		return sdp.toString();
	}

	/**
	 * The answer: per offered stream the first PCMU/PCMA (else the first codec; video: the first codec) plus
	 * telephone-event, the direction mirrored (sendonly or c=0.0.0.0 gives recvonly), the first a=crypto echoed;
	 * other media and DTLS are refused with port 0. Null when nothing can be taken.
	 */
	private String answer(Call c, String offer)
	{
		List<List<String>> sections = new ArrayList<>();
		sections.add(new ArrayList<>());
		for (String line : offer.split("\r?\n"))
		{
			if (line.startsWith("m="))
				sections.add(new ArrayList<>());
			if (!line.isBlank())
				sections.get(sections.size() - 1).add(line.trim());
		}
		String sessionDirection = direction(sections.get(0), "sendrecv");
		StringBuilder sdp = sdpHead(c);
		boolean accepted = false;
		for (int i = 1; i < sections.size(); i++)
		{
			List<String> s = sections.get(i);
			String[] m = s.get(0).substring(2).split("\\s+");
			if (m.length < 4)
				return null;
			while (c.media.size() < i)
				c.media.add(null);
			Media media = c.media.get(i - 1);
			List<String> formats = Arrays.asList(m).subList(3, m.length);
			boolean audio = m[0].equals("audio");
			String chosen = null;
			String event = null;
			for (String f : formats)
			{
				String name = rtpmap(s, f).toUpperCase();
				if (name.startsWith("TELEPHONE-EVENT"))
					event = event == null ? f : event;
				else if (chosen == null && (!audio || name.startsWith("PCMU/") || name.startsWith("PCMA/")))
					chosen = f;
			}
			for (String f : formats)
				if (chosen == null && !f.equals(event))
					chosen = f;
			if (m[1].equals("0") || !(audio || m[0].equals("video")) || m[2].contains("TLS") || chosen == null)
			{
				sdp.append("m=").append(m[0]).append(" 0 ").append(m[2]).append(' ').append(m[3]).append("\r\n");
				if (media != null)
					media.send = false;
				continue;
			}
			if (media == null)
			{
				media = new Media();
				c.media.set(i - 1, media);
			}
			StringBuilder section = new StringBuilder("m=" + m[0] + " " + media.socket.getLocalPort() + " " + m[2] + " " + chosen
				+ (audio && event != null ? " " + event : "") + "\r\n");
			for (String pt : audio && event != null ? List.of(chosen, event) : List.of(chosen))
			{
				if (!rtpmap(s, pt).isEmpty())
					section.append("a=rtpmap:").append(pt).append(' ').append(rtpmap(s, pt)).append("\r\n");
				for (String line : s)
					if (line.startsWith("a=fmtp:" + pt + " ") || line.startsWith("a=rtcp-fb:" + pt + " "))
						section.append(line).append("\r\n");
			}
			for (String line : s)
				if (line.startsWith("a=ptime:") || line.equals("a=rtcp-mux"))
					section.append(line).append("\r\n");
			boolean secure = m[2].contains("SAVP");
			for (String line : s)
				if (secure && line.startsWith("a=crypto:"))
				{
					section.append(line).append("\r\n");
					break;
				}
			String direction = direction(s, sessionDirection);
			if (direction.equals("sendrecv") && (s.contains("c=IN IP4 0.0.0.0") || sections.get(0).contains("c=IN IP4 0.0.0.0")))
				direction = "sendonly";
			String mirrored = direction.equals("sendonly") ? "recvonly" : direction.equals("recvonly") ? "sendonly" : direction;
			media.section = section.toString();
			media.send = mirrored.equals("sendrecv") || mirrored.equals("sendonly");
			media.eventType = audio && event != null && !secure ? SipServer.parseInt(event, -1) : -1;
			sdp.append(section).append("a=").append(mirrored).append("\r\n");
			accepted = true;
		}
		return accepted ? sdp.toString() : null;
	}

	private static String rtpmap(List<String> section, String pt)
	{
		for (String line : section)
			if (line.startsWith("a=rtpmap:" + pt + " "))
				return line.substring(("a=rtpmap:" + pt + " ").length()).trim();
		return STATIC_TYPES.getOrDefault(pt, "");
	}

	private static String direction(List<String> section, String otherwise)
	{
		for (String line : section)
			if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)"))
				return line.substring(2);
		return otherwise;
	}
}
