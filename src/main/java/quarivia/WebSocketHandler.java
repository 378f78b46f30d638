package quarivia;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

/**
 * WebSocket (RFC 6455) handshake and framing for a command-server client: decode turns the
 * upgrade request into the 101 answer and received frames into their text, encode frames the
 * text that is sent.
 */
public class WebSocketHandler
{
	Engine engine = null;
	int state = 0; // 0 new, 1 handshake answered, 2 open, 3 closed
	String answer = "";
	byte[] pending = new byte[0]; // received bytes of frames not yet complete

	WebSocketHandler(Engine engine)
	{
		this.engine = engine;
	}

	public boolean hasAnswer()
	{
		return answer.length() > 0;
	}

	public String getAnswer()
	{
		return answer;
	}

	public void clearAnswer()
	{
		answer = "";
	}

	public void onOpen()
	{
		state = 2;
		engine.log(5, "EVENT,websocket open");
	}

	/** Marks the connection closed; the caller closes the socket (all closes are immediate). */
	public void close(boolean now)
	{
		state = 3;
		pending = new byte[0];
	}

	/**
	 * First call: the upgrade request, whose 101 answer is then in getAnswer(); returns 0. Later
	 * calls: the bytes received; the payload of all complete data frames is copied to buf.
	 * Returns its length, 0 while a frame is incomplete, -1 on a close frame or an error.
	 */
	public int decode(byte[] buf, int len)
	{
		try
		{
			if (state < 1)
			{
				String key = "", protocol = "";
				for (String line : Engine.bytesToStr(buf, 0, len).split("\r\n"))
				{
					String name = engine.textBefore(line, ":", false).trim().toLowerCase(Locale.ROOT);
					if (name.equals("sec-websocket-key"))
						key = engine.textAfter(line, ":", false).trim();
					else if (name.equals("sec-websocket-protocol"))
						protocol = engine.textBefore(engine.textAfter(line, ":", false), ",", true).trim();
				}
				if (key.length() < 1)
					return -1;
				byte[] sha = MessageDigest.getInstance("SHA-1").digest(Engine.strToBytes(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
				answer = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
						+ Base64.getEncoder().encodeToString(sha) + "\r\n" + (protocol.length() > 0 ? "Sec-WebSocket-Protocol: " + protocol + "\r\n" : "") + "\r\n";
				state = 1;
				return 0;
			}
			byte[] p = Arrays.copyOf(pending, pending.length + len);
			System.arraycopy(buf, 0, p, pending.length, len);
			int pos = 0, out = 0;
			while (p.length - pos >= 2)
			{
				int op = p[pos] & 0x0f;
				long n = p[pos + 1] & 0x7f;
				int h = 2;
				if (n == 126)
				{
					h = 4;
					n = p.length - pos < h ? 0 : (p[pos + 2] & 0xff) << 8 | p[pos + 3] & 0xff;
				}
				else if (n == 127)
				{
					h = 10;
					n = 0;
					for (int i = 2; i < h && pos + i < p.length; i++)
						n = n << 8 | p[pos + i] & 0xff;
				}
				int mask = (p[pos + 1] & 0x80) != 0 ? 4 : 0;
				if (p.length - pos < h + mask + n)
					break;
				if (op == 8)
					return -1;
				if (op <= 2) // continuation, text and binary frames; ping and pong are skipped
				{
					if (out + n > buf.length)
						return -1;
					for (int i = 0; i < n; i++)
						buf[out++] = (byte) (p[pos + h + mask + i] ^ (mask > 0 ? p[pos + h + (i & 3)] : 0));
				}
				pos += h + mask + (int) n;
			}
			pending = Arrays.copyOfRange(p, pos, p.length);
			return out;
		}
		catch (Throwable e)
		{
			engine.logException(4, "websocket decode", e);
			return -1;
		}
	}

	/**
	 * Frames the first len bytes of buf in place as one final frame; type 0 is text, other values
	 * are the opcode. Returns the frame length, -1 when buf has no room for the header.
	 */
	public int encode(byte[] buf, int len, int type)
	{
		int h = len < 126 ? 2 : len < 65536 ? 4 : 10;
		if (len < 0 || len + h > buf.length)
			return -1;
		System.arraycopy(buf, 0, buf, h, len);
		buf[0] = (byte) (0x80 | (type == 0 ? 1 : type));
		buf[1] = (byte) (h == 2 ? len : h == 4 ? 126 : 127);
		for (int i = 2; i < h; i++)
			buf[i] = (byte) ((long) len >> (8 * (h - 1 - i)));
		return len + h;
	}
}
