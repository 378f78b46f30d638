package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.CallTest.phone;
import static quarivia.SipTest.waitEvent;

import org.junit.jupiter.api.Test;

import sipstub.SipServer;

/** Chat, presence, voicemail and contacts through the SIP server stand-in. */
class MessagingTest
{
	@Test
	void chatArrivesUnlessBlocked() throws Exception
	{
		try (SipServer sip = SipServer.start("port=0"))
		{
			QuariviaCore alice = phone(sip, "alice"), bob = phone(sip, "bob");
			try
			{
				StringBuilder a = new StringBuilder(), b = new StringBuilder();
				assertTrue(SipTest.cmd(bob, "API_SendChat,peer=alice,message=hello alice").startsWith("OK"));
				assertTrue(waitEvent(alice, a, "CHAT,bob,,hello alice"));
				assertTrue(waitEvent(bob, b, "CHATREPORT,alice,,200 OK"));
				assertTrue(bob.API_SendChatIsComposing(-1, "alice"));
				assertTrue(waitEvent(alice, a, "COMPOSING,bob,active"));
				assertTrue(alice.API_AddToBlacklist("bob"));
				bob.API_SendChat(-1, "alice", "again");
				// Once bob is blacklisted, alice gets a BLOCKED event in place of the message, and
				// bob's delivery report carries 603 Decline.
				assertTrue(waitEvent(alice, a, "BLOCKED,bob,chat"));
				assertTrue(waitEvent(bob, b, "CHATREPORT,alice,,603 Decline"));
				// The blocked text itself never appears in alice's event log.
				assertFalse(a.toString().contains("again"));
			}
			finally
			{
				alice.API_Exit();
				bob.API_Exit();
			}
		}
	}

	@Test
	void presenceAndVoicemailReachTheWatcher() throws Exception
	{
		try (SipServer sip = SipServer.start("port=0"))
		{
			QuariviaCore alice = phone(sip, "alice"), bob = phone(sip, "bob");
			try
			{
				StringBuilder a = new StringBuilder();
				assertTrue(alice.API_AddContact("Bob,bob,555,2"));
				assertTrue(alice.API_CheckPresence("bob"));
				assertTrue(waitEvent(alice, a, "PRESENCE,bob,open"));
				assertTrue(bob.API_SetPresenceStatus("away"));
				// After a status change the presence event adds the note, and GetContact returns
				// the stored contact fields with that note appended.
				assertTrue(waitEvent(alice, a, "PRESENCE,bob,open,away"));
				assertEquals("Bob,bob,555,2,away", alice.API_GetContact("bob"));
				bob.API_SetPresenceStatus("offline");
				assertTrue(waitEvent(alice, a, "PRESENCE,bob,closed,offline"));
				// A closed presence is reported as "0" when the contact is looked up by its
				// display name.
				assertEquals("0", alice.API_GetContactPresence("Bob"));
				assertTrue(alice.API_Unsubscribe());
				// Unsubscribing reaches the server asynchronously, so its watcher count for bob is
				// polled for up to 2.5 s.
				for (int i = 0; i < 50 && sip.watchers("bob", "presence") > 0; i++)
					Thread.sleep(50);
				assertEquals(0, sip.watchers("bob", "presence"));
				assertTrue(alice.API_CheckVoicemail(-1));
				// With no messages the summary is "no,0/0"; after the server sets two for alice it
				// turns into "yes,2/0".
				assertTrue(waitEvent(alice, a, "MWI,no,0/0"));
				sip.setVoicemail("alice", 2);
				assertTrue(waitEvent(alice, a, "MWI,yes,2/0"));
				assertTrue(alice.API_CheckBLF("bob"));
				assertTrue(bob.API_Call(-1, "echo"));
				// The BLF watch reports "confirmed" once bob's call to the echo account is up.
				assertTrue(waitEvent(alice, a, "BLF,bob,confirmed"));
			}
			finally
			{
				alice.API_Exit();
				bob.API_Exit();
			}
		}
	}

	@Test
	void contactsKeepTheirFields() throws Exception
	{
		QuariviaCore p = CoreTest.startPhone();
		try
		{
			// Contacts are separated by CRLF, one comma-separated record per line.
			assertTrue(p.API_SetContacts("Ann,ann,111,1\r\nBen,ben,222,2"));
			assertTrue(p.API_SetContactPhone("Ann", "333"));
			assertTrue(p.API_DelContact("Ben"));
			// A second delete of the same name finds nothing and returns false.
			assertFalse(p.API_DelContact("Ben"));
			// GetContacts ends every record with a comma and CRLF, while the stored setting below
			// has neither.
			assertEquals("Ann,ann,333,1,\r\n", p.API_GetContacts());
			assertEquals("ann", p.common.contactList);
			assertEquals("Ann,ann,333,1", p.common.getSetting("contacts", ""));
		}
		finally
		{
			p.API_Exit();
		}
	}
}
