/*
 * Stand-in for the handset's SIM slot: MicroEmulator opens "apdu:<slot>;target=<AID>"
 * through this class. One jcardsim card serves the whole run, with UICC.UICC_app
 * installed under the target AID; each command goes to that card as it is.
 */
package org.microemu.cldc.apdu;

import java.io.IOException;

import javax.microedition.apdu.APDUConnection;

import javacard.framework.AID;

import org.microemu.cldc.ClosedConnection;

import com.licel.jcardsim.base.CardManager;
import com.licel.jcardsim.base.Simulator;

import UICC.UICC_app;

public class Connection implements ClosedConnection, APDUConnection {

	private static Simulator card;

	public javax.microedition.io.Connection open(String name) throws IOException {
		String target = name.substring(name.indexOf("target=") + 7);
		byte[] installData = new byte[(target.length() + 1) / 3 + 1];
		installData[0] = (byte) (installData.length - 1);
		for (int i = 1; i < installData.length; i++) {
			installData[i] = (byte) Integer.parseInt(target.substring(3 * i - 3, 3 * i - 1), 16);
		}
		AID aid = new AID(installData, (short) 1, installData[0]);
		synchronized (Connection.class) {
			if (card == null) {
				card = new Simulator();
				card.installApplet(aid, UICC_app.class, installData, (short) 0, (byte) installData.length);
			}
			if (!card.selectApplet(aid)) {
				throw new IOException("No applet " + target + " on the card");
			}
		}
		return this;
	}

	public byte[] exchangeAPDU(byte[] commandAPDU) throws IOException {
		synchronized (Connection.class) {
			return CardManager.dispatchApdu(card, commandAPDU);
		}
	}

	public void close() throws IOException {
	}
}
