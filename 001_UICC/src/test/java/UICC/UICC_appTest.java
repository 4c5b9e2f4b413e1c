/*
 * Exercises the UICC_app applet on a jcardsim card through raw hex APDUs. Before each test a fresh
 * Simulator is made, the applet installed and selected, so no test inherits another's card state.
 * Tests cover credit, the queued buy/use messages, the use interface, state export and import,
 * refusal of unknown commands, and the BigIntNumber helpers called directly.
 */
package UICC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.licel.jcardsim.base.CardManager;
import com.licel.jcardsim.base.Simulator;
import javacard.framework.AID;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;

public class UICC_appTest {
	private static final String SET_USE_SMS = "b00400001601020000110101020208353535303031323303020001";
	private static final String SET_USE_SMS_TEN_DIGITS = "b0040000180102000013010102020a3535353030313233343503020001";
	private Simulator card;

	@Before
	public void installAndSelect() {
		// A new Simulator per test gives empty applet state; exportedStateImportsIntoAnotherCard
		// calls this method again to get a second card.
		card = new Simulator();
		byte[] data = Hex.decode("050000000002");
		// The first byte of data (5) is the AID length and the next five bytes are the AID; the
		// whole array also goes in as install parameters.
		card.installApplet(new AID(data, (short) 1, (byte) 5), UICC_app.class, data, (short) 0, (byte) data.length);
		assertEquals("9000", send("00a40400050000000002"));
	}

	private String send(String command) {
		// The response includes the two-byte status word, and Hex.encode yields lowercase, so
		// expected strings are lowercase and end in the status.
		return new String(Hex.encode(CardManager.dispatchApdu(card, Hex.decode(command))));
	}

	@Test
	public void creditIsAddedAndClaimedButNotOverTheBalance() {
		assertEquals("000000009000", send("a002000004"));
		assertEquals("9000", send("b004000009100000000400000064"));
		assertEquals("9000", send("c00000000400000010"));
		// 0x1000 is 4096, more than the 84 left, so the claim is refused with 6985 and the balance
		// stays unchanged.
		assertEquals("6985", send("c00000000400001000"));
		// 0x64 (100) credited minus 0x10 (16) claimed leaves 84, which is 0x54.
		assertEquals("000000549000", send("a002000004"));
	}

	@Test
	public void buyIsQueuedUntilResponseInfoReadsIt() {
		// Lc says 2 bytes but only one follows, hence 6700.
		assertEquals("6700", send("a00100000200"));
		assertEquals("9000", send("b0100000"));
		assertEquals("9000", send("a00100000400000019"));
		// The second status byte is the queued message's length: the reply below has 37 data
		// bytes, which is 0x25.
		assertEquals("9125", send("b0100000"));
		assertEquals("010102020835353531323330320302000010121035353531323330310000000002000000199000", send("b0120000"));
		assertEquals("9000", send("b0100000"));
		assertEquals("9000", send("b0040000180101000013010102020a3535353132333032333403020000"));
		assertEquals("9000", send("a00100000400000019"));
		// This configuration's number is 0x0a bytes rather than 0x08, so the message is two bytes
		// longer: 39, or 0x27.
		assertEquals("9127", send("b0100000"));
	}

	@Test
	public void useAnswersOverTheInterfaceThatIsSet() {
		assertEquals("534d539000", send("a0040000"));
		assertEquals("9000", send(SET_USE_SMS_TEN_DIGITS));
		assertEquals("534d539000", send("a0040000"));
		assertEquals("010102020a3535353030313233343503020001100e10353535313233303100000000029000", send("b0120000"));
		assertEquals("9000", send(SET_USE_SMS));
		assertEquals("534d539000", send("a0040000"));
		// The queued message begins with the 17-byte record just configured, so only that prefix
		// is checked.
		assertTrue(send("b0120000").startsWith("0101020208353535303031323303020001"));
		assertEquals("9000", send("b0040000080102000003010116"));
		assertEquals("4e46439000", send("a0040000"));
		// This differs from SET_USE_SMS in a single byte, and use then fails with 6400.
		assertEquals("9000", send("b00400001601020000110101030208353535303031323303020001"));
		assertEquals("6400", send("a0040000"));
	}

	@Test
	public void exportedStateImportsIntoAnotherCard() {
		send(SET_USE_SMS);
		send("b004000009100000000400000064");
		String state = send("b00400000102");
		// 42 state bytes give 84 hex characters, plus 4 for the status word.
		assertEquals(42 * 2 + 4, state.length());
		installAndSelect();
		// Lc 0x2f is 47: a 5-byte header ending in 0x2a (42), then the 42 exported bytes without
		// their status word.
		assertEquals("9000", send("b00400002f030000002a" + state.substring(0, 84)));
		assertEquals(state, send("b00400000102"));
		send(SET_USE_SMS_TEN_DIGITS);
		// The ten-digit number adds two bytes, so the exported state grows to 44.
		assertEquals(44 * 2 + 4, send("b00400000102").length());
	}

	@Test
	public void otherInstructionsAndClassesAreRefused() {
		// Classes a0 and b0 are known but instruction 05 is not (6d00); class d0 is unknown
		// (6e00).
		assertEquals("6d00", send("a0050000"));
		assertEquals("6d00", send("b0050000"));
		assertEquals("6e00", send("d0050000"));
	}

	@Test
	public void bigIntNumberCarriesBorrowsAndCompares() {
		byte[] result = new byte[2];
		// Numbers are big-endian byte arrays; add returns false when a carry leaves the top byte,
		// as with ffff + 0001.
		assertTrue(UICC_app.BigIntNumber.add(Hex.decode("00ff"), (byte) 0, Hex.decode("0001"), (byte) 0, result, (byte) 0, (byte) 2));
		assertEquals("0100", new String(Hex.encode(result)));
		assertFalse(UICC_app.BigIntNumber.add(Hex.decode("ffff"), (byte) 0, Hex.decode("0001"), (byte) 0, result, (byte) 0, (byte) 2));
		assertTrue(UICC_app.BigIntNumber.subtract(Hex.decode("0100"), (byte) 0, Hex.decode("0001"), (byte) 0, result, (byte) 0, (byte) 2));
		assertEquals("00ff", new String(Hex.encode(result)));
		// subtract returns false when a borrow runs out of the top byte.
		assertFalse(UICC_app.BigIntNumber.subtract(Hex.decode("0001"), (byte) 0, Hex.decode("0002"), (byte) 0, result, (byte) 0, (byte) 2));
		assertEquals(-1, UICC_app.BigIntNumber.compare(Hex.decode("00ff"), (byte) 0, Hex.decode("0100"), (byte) 0, (byte) 2));
		assertEquals(0, UICC_app.BigIntNumber.compare(Hex.decode("0100"), (byte) 0, Hex.decode("0100"), (byte) 0, (byte) 2));
		assertEquals(1, UICC_app.BigIntNumber.compare(Hex.decode("0101"), (byte) 0, Hex.decode("0100"), (byte) 0, (byte) 2));
	}
}
