package UICC;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

public class UICC_app extends Applet {

	/**
	 * The install parameters start with the AID length byte, followed by the AID itself, so the
	 * applet registers under the AID passed in at install time rather than under myAID.
	 */
	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new UICC_app().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
	}

	public UICC_app() {
		this.myAID = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x02 };
		response = 0x00;
		size_of_response = 0x00;
		tNET = 0x01;
		tSMS = 0x02;
		tGPRS = 0x04;
		tBluetooth = 0x08;
		tNFC = 0x16;
		NFCcounter = 0x00;
		currentBuyCom = tSMS;
		currentBuyAddr = new byte[] { 0x35, 0x35, 0x35, 0x31, 0x32, 0x33, 0x30, 0x32 };
		currentBuyPort = new byte[2];
		currentUseCom = tSMS;
		currentUseAddr = new byte[0];
		currentUsePort = new byte[2];
		credit = new byte[4];
		handsetSupport = 0x00;
		stateTag = 3;
		intToUse = 1;
		intSize = 1;
		addressToUse = 2;
		portToUse = 3;
		portSize = 2;
		buyTag = 16;
	}

	private byte[] myNr = new byte[] { 0x35, 0x35, 0x35, 0x31, 0x32, 0x33, 0x30, 0x31};
	private byte[] myAID;
	private byte response;
	private byte size_of_response;
	private byte tNET;
	private byte tSMS;
	private byte tGPRS;
	private byte tBluetooth;
	private byte tNFC;
	private short NFCcounter;
	private byte currentBuyCom;
	private byte[] currentBuyAddr;
	private byte[] currentBuyPort;
	private byte currentUseCom;
	private byte[] currentUseAddr;
	private byte[] currentUsePort;
	private static byte[] msgToUICCService;
	private byte[] credit;
	public byte handsetSupport;
	private byte stateTag;
	private byte intToUse;
	private byte intSize;
	private byte addressToUse;
	private byte portToUse;
	private byte portSize;
	private byte buyTag;

	public void process(APDU apdu) {
		// Good practice: Return 9000 on SELECT
		if (selectingApplet()) {
			return;
		}
		byte[] buf = apdu.getBuffer();
		switch (buf[ISO7816.OFFSET_CLA]) {
		// Claim instruction
		case (byte) 0xC0: {
			byte[] price = new byte[4];
			byte[] tmp = new byte[4];
			response = 0x00;
			apdu.setIncomingAndReceive();
			for (short i = 0; i < 4; i++) {
				price[i] = buf[ISO7816.OFFSET_CDATA + i];
			}
			// Credit is overwritten only when no borrow remains. Otherwise it keeps its old value
			// and the card answers 6985.
			if (BigIntNumber.subtract(credit, (byte) 0, price, (byte) 0, tmp, (byte) 0, (byte) 4)) {
				for (short i = 0; i < 4; i++) {
					credit[i] = tmp[i];
				}
				// Throwing 9000 ends the command with a success status, so the break below is
				// never reached.
				ISOException.throwIt(ISO7816.SW_NO_ERROR);
			} else {
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			}
			break;
		}
		// Service access information instruction
		case (byte) 0xA0:
			switch (buf[ISO7816.OFFSET_INS]) {
			// Use service
			case (byte) 0x04:
				createUseUICCMsg();
				// Byte 2 of the message holds the interface type. For Internet, GPRS and Bluetooth
				// the message is not rebuilt, so the one left by an earlier command is what gets
				// tested here.
				if (msgToUICCService[2] == tSMS) {
					byte[] resp = new byte[] {0x53, 0x4D, 0x53};
					apdu.setOutgoing();
					apdu.setOutgoingLength((short) resp.length);
					apdu.sendBytesLong(resp, (short) 0, (short) resp.length);
					break;
				}
				if (msgToUICCService[2] == tNFC) {
					byte[] resp = new byte[] {0x4E, 0x46, 0x43};
					apdu.setOutgoing();
					apdu.setOutgoingLength((short) resp.length);
					apdu.sendBytesLong(resp, (short) 0, (short) resp.length);
					break;
				}
				break;
			// Buy service instruction
			case (byte) 0x01:
				byte[] creditToBuy = new byte[4];
				// The Lc byte is checked before receiving, so a payload of any length other than 4
				// is rejected with 6700.
				if (buf[ISO7816.OFFSET_LC] != 4) {
					ISOException
							.throwIt(ISO7816.SW_WRONG_LENGTH);
				}
				apdu.setIncomingAndReceive();
				for (short i = 0; i < 4; i++) {
					creditToBuy[i] = buf[ISO7816.OFFSET_CDATA + i];
				}
				createBuyUICCMsg(creditToBuy);
				break;
			// Credit instruction
			case (byte) 0x02:
				apdu.setOutgoing();
				apdu.setOutgoingLength((short) credit.length);
				apdu.sendBytesLong(credit, (short) 0, (short) credit.length);
				break;
			case (byte) 0x03:
				break;
			default:
				ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
			}
			break;
		// Management instructions
		case (byte) 0xB0:
			switch (buf[ISO7816.OFFSET_INS]) {
			case (byte) 0x02:
				break;
			case (byte) 0x03:
				break;
			// Administrative information
			case (byte) 0x10:
				// The response flag is set to 1 by the message builders and cleared when
				// instruction 0x12 returns the message.
				if (this.response == 0x00) {
					ISOException
							.throwIt(ISO7816.SW_NO_ERROR);
					break;
				} else {
					// Signals that a message is waiting. Example: a 37-byte buy message gives
					// status 0x9125.
					ISOException
							.throwIt((short) (0x9100
							+ this.size_of_response));
					break;
				}
			// Response information
			case (byte) 0x12:
				apdu.setOutgoing();
				apdu.setOutgoingLength((short) msgToUICCService.length);
				apdu.sendBytesLong(msgToUICCService, (short) 0, (short) msgToUICCService.length);
				if (msgToUICCService[2] == tNFC && NFCcounter >= 5) {
					NFCcounter++;
					break;
				} else {
					this.response = 0x00;
					NFCcounter = 0;
					break;
				}
			// Push information instruction
			case (byte) 0x04:
				apdu.setIncomingAndReceive();
				byte lenOfOPmsg = buf[ISO7816.OFFSET_LC];
				byte[] OPmsg = new byte[lenOfOPmsg];
				short i = 0;
				for (i = 0; i < lenOfOPmsg; i++) {
					OPmsg[i] = buf[ISO7816.OFFSET_CDATA + i];
				}
				switch (OPmsg[0]) {

				// Export state information
				case (byte) 0x02:
					// The 26 fixed bytes are tag 1, myNr 8, AID 5, use com 1, use length 1, use
					// port 2, buy com 1, buy length 1, buy port 2 and credit 4. With an empty use
					// address and the 8-byte buy address this gives 34 bytes.
					short len = (short) (26 + currentUseAddr.length + currentBuyAddr.length);
					byte useAddrLen = 0;
					byte buyAddrLen = 0;
					byte[] state = new byte[len];
					// Tag indicating operation
					state[0] = stateTag;
					// State information
					for (i = 0; i < 8; i++) {
						state[1 + i] = myNr[i];
					}
					for (i = 0; i < 5; i++) {
						state[9 + i] = myAID[i];
					}
					state[14] = currentUseCom;
					if (currentUseAddr != null) {
						state[15] = (byte) currentUseAddr.length;
						useAddrLen = (byte) currentUseAddr.length;
						for (i = 0; i < currentUseAddr.length; i++) {
							state[16 + i] = currentUseAddr[i];
						}
					} else {
						state[15] = 0;
						useAddrLen = 0;
					}
					state[16 + useAddrLen] = currentUsePort[0];
					state[17 + useAddrLen] = currentUsePort[1];
					state[18 + useAddrLen] = currentBuyCom;
					if (currentBuyAddr != null) {
						state[19 + useAddrLen] = (byte) currentBuyAddr.length;
						buyAddrLen = (byte) currentBuyAddr.length;
						for (i = 0; i < currentBuyAddr.length; i++) {
							state[20 + useAddrLen + i] = currentBuyAddr[i];
						}
					} else {
						state[19 + useAddrLen] = 0;
						buyAddrLen = 0;
					}
					state[20 + useAddrLen + buyAddrLen] = currentBuyPort[0];
					state[21 + useAddrLen + buyAddrLen] = currentBuyPort[1];
					for (i = 0; i < 4; i++) {
						state[22 + useAddrLen + buyAddrLen + i] = credit[i];
					}
					apdu.setOutgoing();
					apdu.setOutgoingLength((short) state.length);
					apdu.sendBytesLong(state, (short) 0, (short) state.length);
					break;

				// Import state information
				case (byte) 0x03:
					// The import reads the same layout as the export above, shifted by 5 header
					// bytes. The state tag sits at OPmsg[5] and every field offset is the export
					// offset plus 5.
					if (OPmsg[5] == stateTag) {
						for (i = 0; i < 8; i++) {
							myNr[i] = OPmsg[6 + i];
						}
						for (i = 0; i < 5; i++) {
							myAID[i] = OPmsg[14 + i];
						}
						currentUseCom = OPmsg[19];
						byte useAddrLen2 = OPmsg[20];
						// A zero length keeps the previous address array, but the port offsets
						// below still assume no address bytes.
						if (useAddrLen2 > 0) {
							currentUseAddr = new byte[useAddrLen2];
							for (i = 0; i < useAddrLen2; i++) {
								currentUseAddr[i] = OPmsg[21 + i];
							}
						}
						currentUsePort[0] = OPmsg[21 + useAddrLen2];
						currentUsePort[1] = OPmsg[22 + useAddrLen2];
						currentBuyCom = OPmsg[23 + useAddrLen2];
						// This is offset 24 + useAddrLen2, the buy length byte, matching export
						// offset 19 + useAddrLen plus the 5-byte header.
						byte buyAddrLen2 = OPmsg[5 + useAddrLen2 + 19];
						if (buyAddrLen2 > 0) {
							currentBuyAddr = new byte[buyAddrLen2];
							for (i = 0; i < buyAddrLen2; i++) {
								currentBuyAddr[i] = OPmsg[25 + useAddrLen2 + i];
							}
						}
						currentBuyPort[0] = OPmsg[25 + useAddrLen2
								+ buyAddrLen2];
						currentBuyPort[1] = OPmsg[26 + useAddrLen2
								+ buyAddrLen2];
						for (i = 0; i < 4; i++) {
							credit[i] = OPmsg[27 + useAddrLen2 + buyAddrLen2
									+ i];
						}
					}
					break;
				// Set interface information
				case (byte) 0x01:
					switch (OPmsg[1]) {
					// Buy interface information
					case (byte) 0x01:
						parseComInt((byte) 1, OPmsg);
						break;
					// use interface information
					case (byte) 0x02:
						parseComInt((byte) 2, OPmsg);
						break;
					default:
					}
					break;
				// Add credit
				case (byte) 0x10:
					byte[] tmp = new byte[4];
					short x = 0;
					for (x = 0; x < 4; x++) {
						tmp[x] = credit[x];
					}
					// The 4-byte amount starts at OPmsg[5] and is added to a copy of the credit,
					// because C would otherwise overlap B while the sum is written.
					BigIntNumber.add(OPmsg, (byte) 0x05, tmp, (byte) 0x00, credit,
									(byte) 0x00, (byte) 4);
					break;
				default:
				}
				break;
			default:
				ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
			}
			break;
		default:
			ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
		}

	}

	/**
	 * Creates the full message structure for the buy service
	 * 
	 * @param data
	 *            The given specific data for the payload
	 */
	private void createBuyUICCMsg(byte[] data) {
		switch (currentBuyCom) {
		case 0x01:
			break;
		case 0x08:
			break;
		case 0x16:
			break;
		case 0x02:
		case 0x04:
			// Example with the 8-byte buy address and 4 bytes of credit: 10 + 8 + 2 + 4 + 5 + 8 =
			// 37 bytes.
			short len2 = (short) (10 + currentBuyAddr.length
					+ 2 + data.length + myAID.length + myNr.length);
			msgToUICCService = new byte[len2];
			msgToUICCService[0] = intToUse;
			msgToUICCService[1] = intSize;
			msgToUICCService[2] = currentBuyCom;
			msgToUICCService[3] = addressToUse;
			msgToUICCService[4] = (byte) currentBuyAddr.length;
			for (short i = 0; i < currentBuyAddr.length; i++) {
				msgToUICCService[5 + i] = currentBuyAddr[i];
			}
			msgToUICCService[5 + currentBuyAddr.length] = portToUse;
			msgToUICCService[6 + currentBuyAddr.length] = portSize;
			msgToUICCService[7 + currentBuyAddr.length] = currentBuyPort[0];
			msgToUICCService[8 + currentBuyAddr.length] = currentBuyPort[1];
			msgToUICCService[9 + currentBuyAddr.length] = buyTag;
			// This inner length counts the tag byte plus the payload. Example: 1 + 4 + 8 + 5 = 18.
			msgToUICCService[10 + currentBuyAddr.length] = (byte) (1 + data.length
					+ myNr.length + myAID.length);
			msgToUICCService[11 + currentBuyAddr.length] = buyTag;
			for (short i = 0; i < myNr.length; i++) {
				msgToUICCService[12 + currentBuyAddr.length + i] = myNr[i];
			}
			for (short i = 0; i < myAID.length; i++) {
				msgToUICCService[12 + currentBuyAddr.length + myNr.length + i] = myAID[i];
			}
			for (short i = 0; i < data.length; i++) {
				msgToUICCService[12 + currentBuyAddr.length + myNr.length
						+ myAID.length + i] = data[i];
			}
			// The length is reported to the terminal through status word 0x91xx by management
			// instruction 0x10, then fetched with instruction 0x12.
			this.size_of_response = (byte) msgToUICCService.length;
			this.response = 0x01;
			break;
		default:
			ISOException.throwIt((short) 0x6400);
		}
	}

	/**
	 * Creates the full message structure for the use service
	 */
	private void createUseUICCMsg() {
		switch (currentUseCom) {
		// Internet
		case 0x01:
			break;
		// GPRS
		case 0x04:
			break;
		// SMS
		case 0x02:
			// Same layout as the buy message, but with no credit payload. With an empty use
			// address this is 12 + 0 + 8 + 5 = 25 bytes.
			short len = (short) (12 + currentUseAddr.length + myNr.length + myAID.length);
			msgToUICCService = new byte[len];
			msgToUICCService[0] = intToUse;
			msgToUICCService[1] = intSize;
			msgToUICCService[2] = tSMS;
			msgToUICCService[3] = addressToUse;
			msgToUICCService[4] = (byte) currentUseAddr.length;
			short i;
			for (i = 0; i < currentUseAddr.length; i++) {
				msgToUICCService[5 + i] = currentUseAddr[i];
			}
			msgToUICCService[5 + currentUseAddr.length] = portToUse;
			msgToUICCService[6 + currentUseAddr.length] = portSize;
			msgToUICCService[7 + currentUseAddr.length] = currentUsePort[0];
			msgToUICCService[8 + currentUseAddr.length] = currentUsePort[1];
			msgToUICCService[9 + currentUseAddr.length] = buyTag;
			msgToUICCService[10 + currentUseAddr.length] = (byte) (1 + myNr.length + myAID.length);
			msgToUICCService[11 + currentUseAddr.length] = buyTag;
			for (i = 0; i < myNr.length; i++) {
				msgToUICCService[12 + currentUseAddr.length + i] = myNr[i];
			}
			for (i = 0; i < myAID.length; i++) {
				msgToUICCService[12 + currentUseAddr.length + myNr.length + i] = myAID[i];
			}
			this.size_of_response = (byte) msgToUICCService.length;
			this.response = 0x01;
			break;
		// Bluetooth
		case 0x08:
			break;
		// NFC
		case 0x16:
			msgToUICCService = new byte[3];
			msgToUICCService[0] = intToUse;
			msgToUICCService[1] = intSize;
			msgToUICCService[2] = tNFC;
			this.size_of_response = (byte) msgToUICCService.length;
			this.response = 0x01;
			break;
		default:
			ISOException.throwIt((short) 0x6400);
		}
	}

	/**
	 * 
	 * @param type
	 *            Determines if the data is for UseCom or BuyCom
	 * @param data
	 *            The given data
	 */
	private void parseComInt(byte type, byte[] data) {
		byte intf = 0x01;
		byte address = 0x02;
		byte port = 0x03;
		// data[4] gives the length of the TLV field that starts at data[5]. It holds an interface
		// entry (tag 1, value at [2]), then an address entry (tag 2, length at [4], bytes from
		// [5]), then a port entry whose tag follows the address and whose two bytes sit at offsets
		// 7 and 8 past the address.
		byte sizeOfData = data[4];
		byte[] dataField = new byte[sizeOfData];
		short i = 0;
		for (i = 0; i < dataField.length; i++) {
			dataField[i] = data[5 + i];
		}
		switch (type) {
		case (byte) 1:
			if (dataField[0] == intf) {
				this.currentBuyCom = dataField[2];
			}
			// NFC carries no address or port, so those entries are neither read nor changed.
			if (currentBuyCom != tNFC) {
				if (dataField[3] == address) {
					currentBuyAddr = new byte[dataField[4]];
					for (i = 0; i < currentBuyAddr.length; i++) {
						currentBuyAddr[i] = dataField[5 + i];
					}
				}
				if (dataField[5 + currentBuyAddr.length] == port) {
					currentBuyPort[0] = dataField[7 + currentBuyAddr.length];
					currentBuyPort[1] = dataField[8 + currentBuyAddr.length];
				}
			}
			break;
		case (byte) 2:
			if (dataField[0] == intf) {
				this.currentUseCom = dataField[2];
			}
			if (currentUseCom != tNFC) {
				if (dataField[3] == address) {
					currentUseAddr = new byte[dataField[4]];
					for (i = 0; i < currentUseAddr.length; i++) {
						currentUseAddr[i] = dataField[5 + i];
					}
				}
				if (dataField[5 + currentUseAddr.length] == port) {
					currentUsePort[0] = dataField[7 + currentUseAddr.length];
					currentUsePort[1] = dataField[8 + currentUseAddr.length];
				}
			}
			break;
		default:
		}
	}

	/**
	 * Parse the first two bytes of the given array, big-endian, into a short
	 * 
	 * @param b
	 *            The byte array to be parsed
	 * @return The given byte array as a short
	 */
	public short byteArrayToShort(byte[] b) {
		short value = 0;
		for (short i = 0; i < 2; i++) {
			short shift = (short) ((1 - i) * 8);
			// Example: {0x12, 0x34} gives 0x12 << 8 plus 0x34, which is 0x1234.
			value += (b[i] & 0xFF) << (shift);
		}
		return value;
	}

	public static class BigIntNumber {

		/**
		 * Add two arbitrary length big numbers.
		 * 
		 * @param A
		 *            the first big number as a byte array containing the
		 *            unsigned value in big-endian order.
		 * @param AOff
		 *            an offset into the A array where the msBit is stored
		 * @param B
		 *            the second big number as a byte array containing the
		 *            unsigned value in big-endian order.
		 * @param BOff
		 *            an offset into the B array where the msBit is stored
		 * @param C
		 *            the third big number byte array to store result A+B without
		 *            overflow
		 * @param COff
		 *            an offset into the C array where the msBit is stored
		 * @param len
		 *            number of bytes to use for A
		 * @return False if overflow happens and True in the other case
		 */
		public static boolean add(byte[] A, byte AOff, byte[] B, byte BOff,
				byte[] C, byte COff, byte len) {
			short result = 0;
			// The loop walks from the least significant byte at the end toward the front, carrying
			// into the next byte. Example: 0xFF + 0x01 = 0x100 stores 0x00 and carries 1.
			for (len--; len >= 0; len--) {
				result = (short) (getUnsignedByte(A, AOff, len)
						+ getUnsignedByte(B, BOff, len) + result);
				C[(short) (len + COff)] = (byte) result;
				// The carry is recomputed from the full sum, so at most 1 is carried into the next
				// byte.
				if (result > 0xFF) {
					result = 1;
				} else {
					result = 0;
				}
			}
			if (result == 1) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Subtract two arbitrary length big numbers.
		 * 
		 * @param A
		 *            the first big number as a byte array containing the
		 *            unsigned value in big-endian order.
		 * @param AOff
		 *            an offset into the A array where the msBit is stored
		 * @param B
		 *            the second big number as a byte array containing the
		 *            unsigned value in big-endian order.
		 * @param BOff
		 *            an offset into the B array where the msBit is stored
		 * @param C
		 *            the third big number byte array to store result A-B
		 * @param COff
		 *            an offset into the C array where the msBit is stored
		 * @param len
		 *            number of bytes to use for A
		 * @return False if a borrow remains (B greater than A) and True in the
		 *         other case
		 */
		public static boolean subtract(byte[] A, byte AOff, byte[] B,
				byte BOff, byte[] C, byte COff, byte len) {
			byte borrow = 0;
			for (len--; len >= 0; len--) {
				short result = (short) (getUnsignedByte(A, AOff, len)
						- getUnsignedByte(B, BOff, len) - borrow);
				// A negative difference borrows 1 from the next byte. Example: 0x00 - 0x01 = -1
				// becomes 0xFF with borrow 1.
				if (result < 0) {
					borrow = 1;
					result += 0x100;
				} else {
					borrow = 0;
				}
				C[(byte) (len + COff)] = (byte) result;
			}
			if (borrow == 1) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Compare two arbitrary length big numbers.
		 * 
		 * @param A
		 *            the first big number as a byte array containing the
		 *            unsigned value in big-endian order.
		 * @param AOff
		 *            an offset into the A array where the msBit is stored
		 * @param B
		 *            the second big number as a byte array containing the
		 *            unsigned value in big-endian order.
		 * @param BOff
		 *            an offset into the B array where the msBit is stored
		 * @param len
		 *            number of bytes to use for A
		 * @return -1 if A<B, 0 if A==B, and 1 if A>B
		 */
		public static byte compare(byte[] A, byte AOff, byte[] B, byte BOff,
				byte len) {
			// Bytes are compared from the most significant end, so the first differing byte
			// decides the result.
			for (byte count = 0; count < len; count++) {
				short valueA = getUnsignedByte(A, AOff, count);
				short valueB = getUnsignedByte(B, BOff, count);
				if (valueA > valueB) {
					return 1;
				} else if (valueA < valueB) {
					return -1;
				}
			}
			return 0;
		}

		private static short getUnsignedByte(byte[] A, byte AOff, byte count) {
			// Masking with 0xFF turns the signed Java byte into its 0..255 value.
			return (short) (A[(short) (count + AOff)] & 0xff);
		}

	}

}
