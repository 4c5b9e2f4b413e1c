/*
 * Stand-in for SATSA-APDU (JSR 177), which no registry serves: only what
 * test.UIApplication calls. The connection behind it is org.microemu.cldc.apdu.Connection.
 */
package javax.microedition.apdu;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface APDUConnection extends Connection {

	byte[] exchangeAPDU(byte[] commandAPDU) throws IOException;
}
