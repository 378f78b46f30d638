package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.function.BooleanSupplier;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sipstub.SipServer;

/** Each window control, used through its forwarder, against a phone and the SIP stand-in; needs a display (xvfb-run). */
class WindowTest
{
	/**
	 * The three fields are filled by open() before each test and released by close() after it.
	 */
	SipServer sip;
	QuariviaCore phone;
	MainWindow win;

	@BeforeEach
	void open() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		sip = SipServer.start("port=0");
		// With autoregister=0, the phone registers only when the register button is pressed.
		phone = CoreTest.startPhone("serveraddress=127.0.0.1:" + sip.port(), "username=alice", "password=secret", "autoregister=0");
		SwingUtilities.invokeAndWait(() -> {
			win = new MainWindow(phone);
			win.setVisible(true);
		});
	}

	@AfterEach
	void close() throws Exception
	{
		// Each field is checked for null because open() may stop at the headless assumption before
		// any of them is set.
		if (win != null)
			SwingUtilities.invokeAndWait(win::dispose);
		if (phone != null)
			phone.API_Exit();
		if (sip != null)
			sip.close();
		// Cleared so that the next test's phone starts with the static exit flag false.
		Engine.exitFlag = false;
	}

	void click(AbstractButton b) throws Exception
	{
		// invokeAndWait returns only after the button's action has run on the event thread.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	static void waitFor(BooleanSupplier done, String what) throws Exception
	{
		// Polls up to 100 times, 50 ms apart (about 5 s), then checks once more, so a failure
		// shows the text given in what.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean(), what);
	}

	@Test
	void callButtonDialsAndHangupButtonHangsUp() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> win.numberField.setText("echo"));
		click(win.callButton);
		waitFor(() -> sip.isInCall("alice"), "call reaches the echo account");
		click(win.hangupButton);
		waitFor(() -> !sip.isInCall("alice"), "call hung up");
	}

	@Test
	void ringingCallIsRejectedByHangupAndAcceptedByCall() throws Exception
	{
		click(win.registerButton);
		waitFor(() -> sip.isRegistered("alice"), "registered");
		QuariviaCore bob = CoreTest.startPhone("serveraddress=127.0.0.1:" + sip.port(), "username=bob", "password=secret");
		try
		{
			waitFor(() -> sip.isRegistered("bob"), "bob registered");
			bob.API_Call(-1, "alice");
			waitFor(() -> phone.mainthread.getIncomingCall() != null, "alice rings");
			// While alice's phone is ringing, the hang-up button rejects the call, and bob's last
			// call details show 486.
			click(win.hangupButton);
			waitFor(() -> bob.API_GetLastCallDetails().contains("486"), "rejected busy");
			bob.API_Call(-1, "alice");
			waitFor(() -> phone.mainthread.getIncomingCall() != null, "alice rings again");
			// The same call button that dials, pressed while a call is ringing, accepts it.
			click(win.callButton);
			waitFor(() -> sip.isInCall("bob"), "accepted");
		}
		finally
		{
			bob.API_Exit();
		}
	}

	@Test
	void registerAndUnregisterButtons() throws Exception
	{
		click(win.registerButton);
		waitFor(() -> sip.isRegistered("alice"), "registered");
		click(win.unregisterButton);
		waitFor(() -> !sip.isRegistered("alice"), "unregistered");
	}

	@Test
	void volumeSliderSetsSpeakerVolume() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> win.volumeSlider.setValue(30));
		// The slider's listener runs inside invokeAndWait, so the new value is already in the
		// phone when this line reads it.
		assertEquals(30, phone.API_GetVolume(1));
	}

	@Test
	void saveButtonWritesSettings() throws Exception
	{
		phone.API_SetParameter("ringtimeout", "42");
		click(win.saveSettingsButton);
		assertTrue(phone.common.loadFile(phone.common.workDir + phone.common.settingsFile).contains("ringtimeout=42"));
	}
}
