package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One connected command-server client: its socket and streams, the text received but not yet
 * parsed, and the modes detected from its requests.
 */
public class ClientSession
{
	String buffer = "";
	int commandCount = 0;
	int commandMode = -1; // -1 unknown, 0 plain, 1 BOFCOMMAND/BOFLINE framing
	int httpMode = 0; // 0 raw, 1 http/1.1, 2 http/1.0
	InputStream input = null;
	OutputStream output = null;
	int receivedCount = 0;
	int sentCount = 0;
	Socket socket = null;
	AsyncTask task = null;
	int type = 0; // -1 default session (udp), 1 outgoing client, 2 tcp, 4 tls
	WebSocketHandler webSocket = null;

	/**
	 * Only the transport comes from the caller; the buffer, counters and modes start fresh, and
	 * commandMode stays -1 until a request shows which framing the client uses.
	 */
	ClientSession(int type, AsyncTask task, Socket socket, InputStream input, OutputStream output)
	{
		this.type = type;
		this.task = task;
		this.socket = socket;
		this.input = input;
		this.output = output;
	}
}
