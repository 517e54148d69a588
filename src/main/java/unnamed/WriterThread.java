/*
 * Background loop that removes the oldest packet from the connection's outgoing Vector, then
 * writes and flushes it. When the queue is empty it waits on that Vector for up to five seconds,
 * so a producer that notifies it wakes the writer early. Errors report code 51 or 52 and end the
 * thread.
 */
package unnamed;

import java.io.IOException;

final class WriterThread implements Runnable {
	private final ServerConnection connection;

	WriterThread(ServerConnection connection) {
		this.connection = connection;
	}

	public final void run() {
		while (!ServerConnection.isClosed(this.connection)) {
			try {
				byte[] packet = null;
				if (!ServerConnection.getOutgoing(this.connection).isEmpty()) {
					packet = (byte[]) ServerConnection.getOutgoing(this.connection).elementAt(0);
					ServerConnection.getOutgoing(this.connection).removeElementAt(0);
				}

				if (packet != null) {
					ServerConnection.getOutput(this.connection).write(packet, 0, packet.length);
					ServerConnection.getOutput(this.connection).flush();
				}
			} catch (IOException e) {
				ServerConnection.reportFailure(this.connection, 51);
				return;
			} catch (Throwable e) {
				ServerConnection.reportFailure(this.connection, 52);
				return;
			}

			// sleep until more data is queued, at most five seconds
			synchronized (ServerConnection.getOutgoing(this.connection)) {
				if (ServerConnection.getOutgoing(this.connection).isEmpty()) {
					try {
						ServerConnection.getOutgoing(this.connection).wait(5000L);
					} catch (Throwable e) {
					}
				}
			}
		}

	}
}
