/*
 * Background loop that reads length-prefixed packets and queues each body on the connection's
 * incoming Vector until the connection closes. Each non-empty packet calls
 * SessionState.resetCounters first. An IOException reports code 49 and any other Throwable code
 * 50, and either one ends the thread.
 */
package unnamed;

import java.io.IOException;

final class ReaderThread implements Runnable {
	private final ServerConnection connection;

	ReaderThread(ServerConnection connection) {
		this.connection = connection;
	}

	public final void run() {
		while (!ServerConnection.isClosed(this.connection)) {
			try {
				// the length prefix counts its own two bytes
				int length;
				// A length of 2 or less carries no body and is skipped; a length of 10 reads 8
				// bytes.
				if ((length = ServerConnection.getInput(this.connection).readUnsignedShort()) > 2) {
					SessionState.resetCounters();
					byte[] packet = new byte[length - 2];
					ServerConnection.getInput(this.connection).readFully(packet, 0, packet.length);
					ServerConnection.getIncoming(this.connection).addElement(packet);
				}
			} catch (IOException e) {
				ServerConnection.reportFailure(this.connection, 49);
				return;
			} catch (Throwable e) {
				ServerConnection.reportFailure(this.connection, 50);
				return;
			}
		}

	}
}
