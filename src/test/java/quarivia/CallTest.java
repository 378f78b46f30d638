/*
 * Runs whole calls through a local SipServer on a free port. Each test registers phones with
 * phone(), then drives them by command lines through cmd or by direct API methods, and waits on
 * STATUS, DTMF and TRANSFER events with waitEvent, collecting them per phone in a StringBuilder.
 * API_Exit runs in finally blocks, so the phones stop even when an assertion fails.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipTest.cmd;
import static quarivia.SipTest.waitEvent;

import org.junit.jupiter.api.Test;

import sipstub.SipServer;

/** Calls through the SIP server stand-in: to its answering account, and between two phones. */
class CallTest
{
	/**
	 * Registers a user with the password secret at the given server and returns only once the
	 * Registered event arrives.
	 */
	static QuariviaCore phone(SipServer sip, String user) throws Exception
	{
		QuariviaCore p = CoreTest.startPhone("serveraddress=127.0.0.1:" + sip.port(), "username=" + user, "password=secret");
		// A fresh builder here means only events from this wait can match.
		assertTrue(waitEvent(p, new StringBuilder(), "REGISTER," + user + ",Registered"));
		return p;
	}

	@Test
	void callToEchoHoldsSendsDtmfAndHangsUp() throws Exception
	{
		// Port 0 lets the server pick a free port, and closing the server ends the test's SIP
		// side.
		try (SipServer sip = SipServer.start("port=0"))
		{
			QuariviaCore p = phone(sip, "alice");
			try
			{
				StringBuilder ev = new StringBuilder();
				// The answer is the line number that all later calls in this test use.
				assertEquals("1", cmd(p, "API_Call,peer=echo"));
				assertTrue(waitEvent(p, ev, "STATUS,1,Ringing,echo"));
				assertTrue(waitEvent(p, ev, "STATUS,1,Speaking,echo"), ev.toString());
				// echoCalls counts the calls the server's echo account holds; after hangup it must
				// drop back to 0.
				assertEquals(1, sip.echoCalls());
				// A new browser connection makes the phone send the current status again, this
				// time with more fields after the peer, hence the trailing comma in the awaited
				// text.
				cmd(p, "API_IsNewBrowserConnection");
				assertTrue(waitEvent(p, new StringBuilder(), "STATUS,1,Speaking,echo,"));
				assertTrue(p.API_Hold(1, true));
				assertTrue(waitEvent(p, ev, "STATUS,1,Hold,echo"));
				assertEquals(1, p.API_IsOnHold(1));
				// Hold with 2,2 resumes the call and returns 1, and the status goes back to
				// Speaking.
				assertEquals(1, p.API_Hold(1, 2, 2));
				assertTrue(waitEvent(p, ev, "STATUS,1,Speaking,echo,"));
				assertTrue(p.API_Dtmf(1, "42"));
				// Waits up to 50 times 50 ms, 2.5 s, for both digits to reach the server.
				for (int i = 0; i < 50 && sip.receivedDtmf().size() < 2; i++)
					Thread.sleep(50);
				assertEquals(java.util.List.of("4", "2"), sip.receivedDtmf());
				assertTrue(p.API_Hangup(1));
				assertTrue(waitEvent(p, ev, "STATUS,1,Finished,echo"));
				for (int i = 0; i < 50 && sip.echoCalls() > 0; i++)
					Thread.sleep(50);
				assertEquals(0, sip.echoCalls());
				// The last call details begin with the line, the final status and the peer.
				assertTrue(p.API_GetLastCallDetails().startsWith("1,Finished,echo,"));
			}
			finally
			{
				p.API_Exit();
			}
		}
	}

	@Test
	void secondPhoneCallsTheFirst() throws Exception
	{
		try (SipServer sip = SipServer.start("port=0"))
		{
			QuariviaCore alice = phone(sip, "alice"), bob = phone(sip, "bob");
			try
			{
				StringBuilder a = new StringBuilder(), b = new StringBuilder();
				// accept a recvonly offer (a direction out of range keeps the call's), DTMF by INFO, hold (inactive, resume, sendonly), then alice transfers bob to the answering account
				assertEquals("1", cmd(bob, "API_Call,peer=alice,audiodirection=3"));
				assertTrue(waitEvent(alice, a, "STATUS,1,Incoming,bob"));
				assertEquals("bob", alice.API_GetCallerID(1));
				// Accepting with 5 keeps the direction taken from bob's offer, so alice's answer
				// SDP must read sendonly.
				assertEquals("1", cmd(alice, "API_Accept,line=1,calltype=0,audiodirection=5"));
				assertTrue(waitEvent(bob, b, "STATUS,1,Speaking,alice"));
				assertTrue(alice.mainthread.call(1).localSdp.contains("a=sendonly"));
				assertTrue(sip.isInCall("alice"));
				// The mode is changed on the running phone and takes effect for the next digit.
				bob.API_SetParameter("dtmfmode", "2");
				assertTrue(bob.API_Dtmf(1, "7"));
				assertTrue(waitEvent(alice, a, "DTMF,1,7\r\n"));
				// Hold with 0,2 makes bob see Remote hold and answer with inactive.
				assertEquals(1, alice.API_Hold(1, 0, 2));
				assertTrue(waitEvent(bob, b, "STATUS,1,Remote hold,alice") && waitEvent(alice, a, "STATUS,1,Hold,bob"));
				assertTrue(bob.mainthread.call(1).localSdp.contains("a=inactive"));
				// Alice's events are cleared so the Speaking wait below matches only the resumed
				// call, not the one seen at accept.
				a.setLength(0);
				assertEquals(1, alice.API_Hold(1, 2, 2));
				assertTrue(alice.mainthread.call(1).localSdp.contains("a=sendrecv"));
				assertTrue(waitEvent(alice, a, "STATUS,1,Speaking,bob"));
				assertTrue(alice.API_Hold(1, true));
				assertTrue(waitEvent(alice, a, "STATUS,1,Hold,bob"));
				assertTrue(bob.mainthread.call(1).localSdp.contains("a=recvonly"));
				// Alice gets one TRANSFER event per SIP response, and bob's call with alice ends
				// as a remote hangup.
				assertTrue(alice.API_Transfer(1, "echo"));
				assertTrue(waitEvent(alice, a, "TRANSFER,1,SIP/2.0 100 Trying") && waitEvent(alice, a, "TRANSFER,1,SIP/2.0 200 OK"));
				assertTrue(waitEvent(bob, b, "STATUS,1,Finished,alice,"));
				assertEquals("Remote hangup", bob.API_GetDiscReasonText("1"));
				// reject
				a.setLength(0);
				bob.API_Call(-1, "alice");
				assertTrue(waitEvent(alice, a, "STATUS,1,Incoming,bob"));
				assertTrue(alice.API_Reject(1));
				assertTrue(waitEvent(bob, b, ",486 Busy Here"));
				// the caller cancels while it rings
				a.setLength(0);
				cmd(bob, "API_Call,peer=alice,audiodirection=-1");
				assertTrue(waitEvent(alice, a, "STATUS,1,Incoming,bob"));
				// Hanging up with no line ends bob's ringing call, and alice's status shows
				// Cancelled.
				bob.API_Hangup();
				assertTrue(waitEvent(alice, a, ",Cancelled"));
				// forward to the answering account
				a.setLength(0);
				bob.API_Call(-1, "alice");
				assertTrue(waitEvent(alice, a, "STATUS,1,Incoming,bob"));
				assertTrue(alice.API_Forward(1, "echo"));
				// After the forward, bob speaks with echo, not with alice.
				assertTrue(waitEvent(bob, b, "STATUS,1,Speaking,echo"));
			}
			finally
			{
				alice.API_Exit();
				bob.API_Exit();
			}
		}
	}
}
