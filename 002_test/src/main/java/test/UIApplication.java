/*
 * A MIDlet that talks to a smart-card applet over an APDU connection, addressing it by an AID
 * rendered as a dotted hex target string. startApp opens the connection, sends two configuration
 * commands registering a buy number and a use number, then shows the main menu; apduConn must be
 * open before any menu command sends an APDU. Menu choices spend a ticket, read a 4-byte credit
 * value, or submit an amount typed on a form. Replies appear as alerts or forms, and IO failures
 * raise an alert that returns to the menu. Helpers convert ints and shorts to and from big-endian
 * byte arrays.
 */
package test;

import java.io.IOException;

import javax.microedition.apdu.APDUConnection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class UIApplication extends MIDlet implements CommandListener {
	private Display display;
	private List lsMain;
	private List lsService;
	private Command cmExit;
	private Command cmOK;
	private Command cmOK2;
	private Command cmOK3;
	private Command cmBack;

	private TextField creditToBuy;
	TextBox box = null;

	private Form form;

	private APDUConnection apduConn;

	public UIApplication() {

		display = Display.getDisplay(this);

		cmExit = new Command("Exit", Command.EXIT, 1);
		cmOK = new Command("OK", Command.SCREEN, 1);
		cmOK2 = new Command("OK", Command.SCREEN, 1);
		cmOK3 = new Command("OK", Command.SCREEN, 1);
		cmBack = new Command("BACK", Command.BACK, 1);


		lsMain = new List("Welcome to Ticket2000", List.IMPLICIT);
		lsMain.append("Use ticket", null);
		lsMain.append("Buy credit", null);
		lsMain.append("Check credit", null);
		lsMain.addCommand(cmExit);
		lsMain.addCommand(cmOK);
		lsMain.setCommandListener(this);
	}

	public void startApp() {
		String target = "";
		for (int i = 0; i < myAID.length; i++) {
			// Each byte becomes two lowercase hex digits: OR-ing with 0x100 forces three digits
			// and substring drops the leading 1, so 0x0A gives "10a" and then "0a".
			target += (i == 0 ? "" : ".") + Integer.toHexString(0x100 | (myAID[i] & 0xFF)).substring(1);
		}
		try {
			apduConn = (APDUConnection) Connector.open("apdu:0;target=" + target);
			// Type 0x01 carries the buy number and type 0x02 the use number; if either exchange
			// throws, the menu is not shown directly and the error alert leads to it instead.
			setInterface((byte) 0x01, buyNr);
			setInterface((byte) 0x02, useNr);
			display.setCurrent(lsMain);
		} catch (IOException e) {
			showError(e);
		}
	}

	private void setInterface(byte type, byte[] nr) throws IOException {
		// Layout for an 8-byte number: 27 bytes in total, cmd[4] = 22 counts everything after the
		// 5-byte header, and cmd[9] = 17 counts bytes 10 through 26; unassigned bytes, including
		// the final two, stay zero.
		byte[] cmd = new byte[19 + nr.length];
		cmd[0] = (byte) 0xB0;
		cmd[1] = 0x04;
		cmd[4] = (byte) (14 + nr.length);
		cmd[5] = 0x01;
		cmd[6] = type;
		cmd[9] = (byte) (9 + nr.length);
		cmd[10] = intToUse;
		cmd[11] = intSize;
		cmd[12] = tSMS;
		cmd[13] = addressToUse;
		cmd[14] = (byte) nr.length;
		// The number follows its length byte at 14, so the port fields land right after it at 15+n
		// and 16+n.
		System.arraycopy(nr, 0, cmd, 15, nr.length);
		cmd[15 + nr.length] = portToUse;
		cmd[16 + nr.length] = portSize;
		apduConn.exchangeAPDU(cmd);
	}

	private void showError(IOException e) {
		// The alert is shown first, and the display moves to lsMain once it is dismissed.
		display.setCurrent(new Alert("Error", e.getMessage(), null, AlertType.ERROR), lsMain);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable s) {
		if (c == cmExit) {
			destroyApp(false);
			notifyDestroyed();
		}
		else if (c == cmOK) {
			int index = lsMain.getSelectedIndex();
			try {
			if (index == 0) {
				// The last two bytes of the reply are the status word, so they are left out of the
				// text; this needs a reply of at least two bytes.
				byte[] used = apduConn.exchangeAPDU(new byte[] { (byte) 0xA0, 0x04, 0x00, 0x00 });
				Alert comChangeAlert = new Alert(
					"Buy ticket", new String(used, 0, used.length - 2), null, AlertType.INFO);
				comChangeAlert.setTimeout(2000);
				display.setCurrent(comChangeAlert);
			}
			else if (index == 1) {
				creditToBuy = new TextField("Wanted credit:", "10",10, TextField.NUMERIC);
				form = new Form("Credit");
				form.append(creditToBuy);
				form.addCommand(cmOK2);
				form.addCommand(cmBack);
				form.setCommandListener(this);
				display.setCurrent(form);
			}
			else if (index == 2) {
				form = new Form("Info");
				form.append("You just tried to check your credit. It is:");
				// Le = 4 asks for four data bytes, which byteArrayToInt reads big-endian from
				// index 0; the trailing status word is ignored.
				byte[] credit = apduConn.exchangeAPDU(new byte[] { (byte) 0xA0, 0x02, 0x00, 0x00, 0x04 });
				form.append(Integer.toString(byteArrayToInt(credit)));
				form.addCommand(cmBack);
				form.setCommandListener(this);
				display.setCurrent(form);
			}
			} catch (IOException e) {
				showError(e);
			}
		}
		else if (c == cmBack) {
			display.setCurrent(lsMain);
		}
		else if (c == cmOK2) {
			int credit = Integer.parseInt(creditToBuy.getString());
			byte[] amount = intToByteArray(credit);
			try {
				// Lc = 4 followed by the big-endian amount; on failure the method returns, so no
				// confirmation form appears.
				apduConn.exchangeAPDU(new byte[] { (byte) 0xA0, 0x01, 0x00, 0x00, 0x04,
						amount[0], amount[1], amount[2], amount[3] });
			} catch (IOException e) {
				showError(e);
				return;
			}
			
			form = new Form("Info");
			form.append("You just bought credit. It is:");
			// The form echoes the amount that was sent, not a balance read back from the card.
			form.append(Integer.toString(credit));
			form.addCommand(cmBack);
			form.setCommandListener(this);
			display.setCurrent(form);
		}
	
	}

		
	public int byteArrayToInt(byte[] b)
	{
	    return byteArrayToInt(b, 0);
	}
	
	public int byteArrayToInt(byte[] b, int offset)
	{
	    int value = 0;
	    box = new TextBox("Error2", "Before for", 20, 0);
	    box.insert(Integer.toString(b.length), 0);
	    display.setCurrent(box);
	    for (int i = 0; i < 4; i++)
	    {
	        // Shifts run 24, 16, 8, 0, so {0,0,1,2} gives 256 + 2 = 258; masking with 0xFF stops
	        // negative bytes from sign-extending.
	        int shift = (4 - 1 - i) * 8;
	        value += (b[i + offset] & 0x000000FF) << shift;
	    }
	    return value;
	}
	
	public static byte[] intToByteArray(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++) {
		    // The unsigned shift puts the high byte first: 258 becomes {0,0,1,2}.
		    int offset = (b.length - 1 - i) * 8;
		    b[i] = (byte) ((value >>> offset) & 0xFF);
		}
		return b;
	}

	// Reads a big-endian short from a 2-byte array
	public short byteArrayToShort(byte[] b)
	{
	    return byteArrayToShort(b, 0);
	}
	
	public short byteArrayToShort(byte[] b, int offset)
	{
		short value = 0;
	    for (short i = 0; i < 2; i++)
	    {
	        short shift = (short) ((2 - 1 - i) * 8);
	        // The sum is computed as an int and narrowed to short by the compound assignment, so
	        // {0x01,0x02} gives 258.
	        value += (b[i + offset] & 0x000000FF) << shift;
	    }
	    return value;
	}
	

	/**
	 * Both numbers are stored as ASCII digit bytes and sent by setInterface exactly as they are.
	 */
	private static byte[] useNr = { '5', '5', '5', '0', '0', '1', '2', '3' };
	private static byte[] buyNr = { '5', '5', '5', '0', '0', '1', '2', '4' };
	private static byte[] myAID = { 0x00, 0x00, 0x00, 0x00, 0x02 };
	/**
	 * These single-byte tag and size values are written into fixed slots of the setInterface
	 * command.
	 */
	private byte intToUse = 0x01;
	private byte intSize = 0x01;
	private byte addressToUse = 0x02;
	private byte portToUse = 0x03;
	private byte portSize = 0x02;
	// TRANSPORT IDENTIFIERS
	private byte tNET = 0x01;
	/**
	 * tSMS is the transport byte placed in cmd[12] of every setInterface command.
	 */
	private byte tSMS = 0x02;
	private byte tGPRS = 0x04;
	private byte tBluetooth = 0x08;
	private byte tNFC = 0x16;

}
