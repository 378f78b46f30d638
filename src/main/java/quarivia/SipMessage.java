package quarivia;

import java.util.ArrayList;
import java.util.List;

/**
 * One SIP request or response: start line, headers in their order and body.
 */
class SipMessage
{
	String first = "";
	ArrayList<String[]> headers = new ArrayList<String[]>();
	String body = "";
	/** Where it came from, as host:port. */
	String source = "";

	static final String COMPACT = "i=call-id,f=from,t=to,v=via,m=contact,l=content-length,c=content-type,k=supported,o=event,r=refer-to,x=session-expires";

	SipMessage(String first)
	{
		this.first = first;
	}

	/** The message in text, or null when it is not SIP. */
	static SipMessage parse(String text)
	{
		// Everything after the first blank line is body, and with no blank line the body stays
		// empty.
		int end = text.indexOf("\r\n\r\n");
		String head = end < 0 ? text : text.substring(0, end);
		String[] lines = head.split("\r?\n");
		if (lines.length < 1 || !lines[0].contains("SIP/2.0"))
			return null;
		SipMessage m = new SipMessage(lines[0].trim());
		// Compact names are expanded here, so get("From") also finds an "f:" header.
		for (int i = 1; i < lines.length; i++)
		{
			String l = lines[i];
			// A line starting with whitespace continues the previous header and is joined to it
			// with one space.
			if ((l.startsWith(" ") || l.startsWith("\t")) && m.headers.size() > 0)
				m.headers.get(m.headers.size() - 1)[1] += " " + l.trim();
			else if (l.indexOf(':') > 0)
				m.headers.add(new String[] { longName(l.substring(0, l.indexOf(':')).trim()), l.substring(l.indexOf(':') + 1).trim() });
		}
		m.body = end < 0 ? "" : text.substring(end + 4);
		int len = Engine.parseInt(m.get("Content-Length"), -1);
		// The header can only shorten the body, and a negative length keeps it whole.
		if (len >= 0 && len < m.body.length())
			m.body = m.body.substring(0, len);
		return m;
	}

	static String longName(String n)
	{
		if (n.length() != 1)
			return n;
		for (String c : COMPACT.split(","))
			if (c.charAt(0) == Character.toLowerCase(n.charAt(0)))
				return c.substring(2);
		return n;
	}

	boolean isRequest()
	{
		return !first.startsWith("SIP/");
	}

	/** The request method, or for a response the method of its CSeq. */
	String method()
	{
		return isRequest() ? first.substring(0, first.indexOf(' ')) : get("CSeq").replaceAll("^\\d+\\s*", "").trim();
	}

	int status()
	{
		return isRequest() ? 0 : Engine.parseInt(first.split(" ")[1], 0);
	}

	String reason()
	{
		return isRequest() ? "" : first.replaceFirst("^\\S+\\s+\\d+\\s*", "");
	}

	String uri()
	{
		return first.split(" ")[1];
	}

	int cseq()
	{
		return Engine.parseInt(get("CSeq").split(" ")[0], 0);
	}

	String get(String name)
	{
		for (String[] h : headers)
			if (h[0].equalsIgnoreCase(name))
				return h[1];
		return "";
	}

	List<String> getAll(String name)
	{
		ArrayList<String> r = new ArrayList<String>();
		for (String[] h : headers)
			if (h[0].equalsIgnoreCase(name))
				for (String v : h[1].split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)(?![^<]*>)"))
					r.add(v.trim());
		return r;
	}

	SipMessage add(String name, String value)
	{
		headers.add(new String[] { name, value });
		return this;
	}

	SipMessage set(String name, String value)
	{
		// All headers of that name are dropped, so the new one moves to the end.
		remove(name);
		return add(name, value);
	}

	void remove(String name)
	{
		headers.removeIf(h -> h[0].equalsIgnoreCase(name));
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(first).append("\r\n");
		for (String[] h : headers)
			if (!h[0].equalsIgnoreCase("Content-Length"))
				sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
		// Content-Length is always rebuilt from the body's byte count from Engine.strToBytes, and
		// any stored one is skipped above.
		return sb.append("Content-Length: ").append(Engine.strToBytes(body).length).append("\r\n\r\n").append(body).toString();
	}

	/** A parameter of a header value (tag, branch, expires, ...), "" when missing. */
	static String param(String value, String name)
	{
		// Bracketed URIs are stripped first, so <sip:a@x;tag=1>;tag=2 gives 2 and not the URI
		// parameter.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(";\\s*" + name + "=\"?([^;,\">\\s]*)", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(value.replaceAll("<[^>]*>", ""));
		return m.find() ? m.group(1) : "";
	}

	/** The URI of a name-addr (inside angle brackets) or of an addr-spec. */
	static String uriOf(String value)
	{
		if (value.indexOf('<') >= 0)
			return value.substring(value.indexOf('<') + 1, value.indexOf('>', value.indexOf('<')));
		return value.split(";")[0].trim();
	}

	/** The user part of a SIP URI or name-addr. */
	static String userOf(String value)
	{
		String u = uriOf(value).replaceFirst("^sips?:", "");
		return u.indexOf('@') >= 0 ? u.substring(0, u.indexOf('@')) : "";
	}

	/** The display name of a name-addr. */
	static String displayOf(String value)
	{
		return value.indexOf('<') > 0 ? value.substring(0, value.indexOf('<')).trim().replace("\"", "") : "";
	}

	/** host:port of a SIP URI (default port 5060). */
	static String hostPortOf(String uri)
	{
		String u = uriOf(uri).replaceFirst("^sips?:", "");
		u = u.substring(u.indexOf('@') + 1).split(";")[0].split("\\?")[0];
		return u.indexOf(':') > 0 ? u : u + ":5060";
	}
}
