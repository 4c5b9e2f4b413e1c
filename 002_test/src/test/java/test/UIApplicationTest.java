/*
 * Runs the test.UIApplication MIDlet headlessly under MicroEmulator and drives it as a user would,
 * waiting for screens by title and firing commands by label. The card is checked through an
 * APDUConnection opened on the same AID. The stub Connection keeps one static Simulator, so the
 * MIDlet and this test reach the same applet instance, and its state carries over from test to
 * test.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.apdu.APDUConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.apdu.Connection;
import org.microemu.device.ui.CommandUI;

public class UIApplicationTest {
	private static APDUConnection card;

	@BeforeClass
	public static void startOnTheCard() throws Exception {
		Headless.main(new String[] { "test.UIApplication" });
		waitFor("Welcome to Ticket2000");
		// Opened only once the welcome screen is up; the stub parses the dotted target into the
		// AID and selects it on the shared card.
		card = (APDUConnection) new Connection().open("apdu:0;target=00.00.00.00.02");
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, and fails naming the screen actually
	 * shown.
	 */
	private static Displayable waitFor(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable current = display().getCurrent();
			if (current != null && title.equals(current.getTitle())) {
				return current;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no screen " + title + ", but " + display().getCurrent());
	}

	/**
	 * Searches the commands of the current UI, not of the given screen, and dispatches the first
	 * one whose label matches.
	 */
	private static void fire(String label, Displayable screen) {
		for (Enumeration e = display().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
			CommandUI command = (CommandUI) e.nextElement();
			if (command.getCommand().getLabel().equals(label)) {
				display().commandAction(command.getCommand(), screen);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/**
	 * Indices into the main list, as the tests use them: 0 uses a ticket, 1 buys credit, 2 checks
	 * credit.
	 */
	private static Displayable choose(int index, String title) throws Exception {
		List main = (List) waitFor("Welcome to Ticket2000");
		main.setSelectedIndex(index, true);
		fire("OK", main);
		return waitFor(title);
	}

	private static String send(String command) throws Exception {
		return new String(Hex.encode(card.exchangeAPDU(Hex.decode(command))));
	}

	@Test
	public void checkCreditShowsTheBalanceOnTheCard() throws Exception {
		// 0x64 is the 100 the Info screen is expected to show.
		send("b004000009100000000400000064");
		Form info = (Form) choose(2, "Info");
		assertEquals("100", ((StringItem) info.get(1)).getText());
		fire("BACK", info);
	}

	@Test
	public void buyCreditShowsTheAmountAndQueuesTheBuyMessage() throws Exception {
		Form credit = (Form) choose(1, "Credit");
		((TextField) credit.get(0)).setString("25");
		fire("OK", credit);
		Form info = (Form) waitFor("Info");
		assertEquals("25", ((StringItem) info.get(1)).getText());
		// Only the prefix 91 is checked, since the second status byte is the message length.
		assertTrue(send("b0100000").startsWith("91"));
		String message = send("b0120000");
		assertTrue(message.contains("00000019"));
		assertTrue(message.contains("3535353030313234"));
		fire("BACK", info);
	}

	@Test
	public void useTicketShowsTheCardsAnswerAndQueuesTheUseMessage() throws Exception {
		Alert used = (Alert) choose(0, "Buy ticket");
		assertEquals("SMS", used.getString());
		assertTrue(send("b0120000").contains("3535353030313233"));
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception {
		List main = (List) waitFor("Welcome to Ticket2000");
		fire("Exit", main);
		// Waits up to 100 × 50 ms for the MIDlet to stop being current.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof UIApplication; i++) {
			Thread.sleep(50);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof UIApplication);
		// Restarts the MIDlet so tests that run after this one still find the welcome screen.
		startOnTheCard();
	}
}
