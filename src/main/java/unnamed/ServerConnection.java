/*
 * Keeps one socket connection to a server chosen from a list of "host:port;flags" entries, and
 * moves packets through two queues. start() runs run() on a background thread, which calls
 * connect() up to three times and moves serverIndex on after each failure. It then starts a reader
 * thread and a writer thread, each built around this instance. send() queues packets on outgoing
 * and wakes waiters, while processIncoming() takes received byte arrays from incoming, parses
 * their header and dispatches them to AppController. close() sets the closed flag, wakes outgoing
 * waiters and closes the streams.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ServerConnection implements Runnable {
	private String address;
	private StreamConnection connection = null;
	private DataInputStream input = null;
	private DataOutputStream output = null;
	private Thread sender = null;
	private Thread receiver = null;
	/**
	 * Volatile, so a close() made on one thread is seen by the connect loop and the other threads
	 * without locking.
	 */
	private volatile boolean closed = false;
	private final Vector outgoing = new Vector();
	private final Vector incoming = new Vector();
	/**
	 * 0 before start, 1 while connecting, 2 once both streams are open, 3 after close(); start()
	 * acts only from 0.
	 */
	private int state = 0;
	private static String SERVER_LIST_STORE = "QQRMS_ServerList";
	// Entries have the form "host:port;flags"
	private static String[] serverList = {
			"203.0.113.10:6666;128", "203.0.113.20:6666;128"
	};
	/**
	 * Set by the static initializer to the built-in list, so connect() can fall back to it after
	 * loadServerList or saveServerList replace serverList.
	 */
	private static String[] defaultServers;
	/**
	 * Static, so a new connection continues from the entry after the last one that failed; -1
	 * makes connect() pick a start index from the clock.
	 */
	public static int serverIndex;
	/**
	 * Consecutive connect failures across instances; a success resets it to 0.
	 */
	private static int failCount;
	public static byte networkType;
	
	/**
	 * A server qualifies for network type t when every bit of flagMasks[t] is set in its flags;
	 * index 0 is 128, the flag both built-in entries carry.
	 */
	private int[] flagMasks;
	
	private static short sessionId;
	private static byte pad;
	private static byte lastByte;
	
	/**
	 * Only queues the packet; notifyAll wakes any thread waiting on the outgoing monitor.
	 */
	public final void send(byte[] packet) {
		synchronized(outgoing) {
			outgoing.addElement(packet);
			outgoing.notifyAll();
		}
	}
	
	/**
	 * The closed flag makes repeat calls do nothing. Each close has its own try, so a failure on
	 * one stream still lets the others close.
	 */
	public final void close() {
		if(!closed) {
			closed = true;
			state = 3;
			
			synchronized(outgoing) {
				outgoing.notifyAll();
			}
			
			if(input != null) {
				try {
					input.close();
				} catch(Throwable e) {
				}
			}
			
			if(output != null) {
				try {
					output.close();
				} catch(Throwable e) {
				}
			}
			
			if(connection != null) {
				try {
					connection.close();
				} catch(Throwable e) {
				}
			}
		}
	}
	
	public final void start() {
		if(state == 0) {
			Thread thread = null;
			state = 1;
			thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}
	
	public final void run() {
		
		try {
			Thread.sleep(80L);
		} catch(Exception e) {
			;
		}
		
		// Example: a first failure with code 43 gives failCount 1 and moves serverIndex to the
		// next entry, then the loop retries; the third failure in a row reports and returns.
		while(!closed) {
			int error = connect();
			if(error == 0) {
				failCount = 0;
				break;
			}
			
			++failCount;
			serverIndex++;
			if(failCount >= 3) {
				reportError(error, "建立网络连接失败！");
				return;
			}
			
			// Reached only while fewer than three failures have built up; a permission refusal
			// stops retrying at once.
			if(error == 42) {
				reportError(error, "程序无法获得访问网络的权限，请退出程序后在系统中设置允许程序访问网络，重新启动程序，看到允许访问网络的提示时选择“确认”。");
				return;
			}
		}
		
		try {
			Thread.sleep(80L);
		} catch(Exception e) {
			;
		}
		
		receiver = new Thread(new ReaderThread(this));
		receiver.setPriority(Thread.NORM_PRIORITY);
		receiver.start();
		
		sender = new Thread(new WriterThread(this));
		sender.setPriority(Thread.NORM_PRIORITY);
		sender.start();
	}
	
	/**
	 * Returns 0 on success; 40 to 44 are failures to open the connection, by exception type, and
	 * 45 to 46 are failures to open its streams.
	 */
	private int connect() {
		try {
			state = 1;
			StringBuffer buffer = new StringBuffer();
			buffer.append("socket://");
			String server;
			String[] servers;
			// Fallback order: entries matching networkType, then entries matching type 0, then
			// defaultServers.
			if(((servers = filterServers(networkType)) == null) && ((servers = filterServers((byte) 0)) == null)) {
				servers = defaultServers;
			}
			
			if(serverIndex < 0) {
				// Example: two servers at a clock of 12345 ms give 123 % 2 = 1.
				serverIndex = (int) (System.currentTimeMillis() / 100 % servers.length);
			}
			
			// Wraps around after run() has moved serverIndex past the last entry.
			if(serverIndex >= servers.length) {
				serverIndex = 0;
			}
			
			server = servers[serverIndex];
			int index;
			server = (server == null) ? null : ((index = server.indexOf(";")) != -1
					? server.substring(0, index) : server);
			buffer.append(server);
			address = buffer.toString();
			connection = (StreamConnection) Connector.open(address, Connector.READ_WRITE, false);
		} catch(IllegalArgumentException e) {
			return 40;
		} catch(ConnectionNotFoundException e) {
			return 41;
		} catch(SecurityException e) {
			return 42;
		} catch(IOException e) {
			return 43;
		} catch(Exception e) {
			return 44;
		}
		
		try {
			
			output = connection.openDataOutputStream();
			input = connection.openDataInputStream();
		} catch(IOException e) {
			return 45;
		} catch(Exception e) {
			return 46;
		}
		
		state = 2;
		return 0;
	}
	
	private void reportError(final int errorCode, final String message) {
		// Nothing is reported once closed. Otherwise it closes, resets the session state and returns
		// to the login page before showing the message.
		if(closed || SessionState.isLoggingOut()) {
			return;
		}
		
		close();
		SessionState.resetState();
		QqLoginPage.openLoginPage();
		
		// With code 43 and a null message, only the prefix with "(43)" is shown.
		String tip = "连接错误(" + errorCode + ")";
		if(message != null) {
			tip = tip + ":" + message;
		}
		
		MessageBox.showMessage(tip);
	}
	
	/**
	 * Replaces the in-memory list first. A serialization error is swallowed, and the bytes written
	 * before it are still stored as the single record.
	 */
	public static void saveServerList(String[] servers) {
		serverList = servers;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
		
		try {
			SafeBrowserView.writeTyped(output, servers, -1, 0);
		} catch(Exception e) {
			;
		}
		
		byte[][] bytes = new byte[][] {
				stream.toByteArray()
		};
		
		SafeBrowserView.writeRecords(SERVER_LIST_STORE, bytes);
	}
	
	/**
	 * When the store has no records, the current list is kept. Only the first record is read, and
	 * a read failure leaves serverList unchanged.
	 */
	public static void loadServerList() {
		byte[][] bytes;
		if(((bytes = SafeBrowserView.readRecords(SERVER_LIST_STORE)) == null) || (bytes.length <= 0)) {
			return;
		}
		
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes[0]);
		DataInputStream input = new DataInputStream(stream);
		
		try {
			serverList = (String[]) SafeBrowserView.readTyped(input, -1, 0);
		} catch(Exception e) {
			;
		}
	}
	
	/**
	 * Returns null for an out-of-range type, for no matches or for any exception. Entries without
	 * ";" are skipped, and unparsable flags count as 128. Example: with mask 4, flags "132"
	 * qualify (132 & 4 = 4), while "128" do not.
	 */
	private String[] filterServers(byte type) {
		if((type >= 0) && (type < flagMasks.length)) {
			Vector vector = new Vector();
			
			try {
				for(int i = 0; (serverList != null) && (i < serverList.length); ++i) {
					int index;
					if((index = serverList[i].indexOf(";")) != -1) {
						String flagText = serverList[i].substring(index + 1);
						int flags;
						
						try {
							flags = Integer.parseInt(flagText);
						} catch(Exception e) {
							flags = 128;
						}
						
						if((flags & flagMasks[type]) == flagMasks[type]) {
							vector.addElement(serverList[i]);
						}
					}
				}
				
				int count;
				if((count = vector.size()) <= 0) {
					return null;
				}
				
				String[] serverArray = new String[count];
				vector.copyInto(serverArray);
				vector.removeAllElements();
				return serverArray;
			} catch(Exception e) {
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Takes at most one packet per call, oldest first, and drops it silently if the header can't
	 * be parsed. It keeps the second short as sessionId and skips a length-prefixed block.
	 * markBody lets the handler start reading at the body.
	 */
	public final void processIncoming() {
		Object item = null;
		
		if(incoming.size() > 0) {
			item = incoming.elementAt(0);
			incoming.removeElementAt(0);
		}
		
		if(item != null) {
			PacketReader reader = new PacketReader((byte[]) item);
			
			try {
				reader.readShort();
				sessionId = reader.readShort();
				reader.readShort();
				reader.readByte();
				reader.readByte();
				reader.readInt();
				byte[] info = new byte[reader.readByte()];
				reader.read(info, 0, info.length);
				short cmd = reader.readShort();
				reader.subCommand = reader.readShort();
				
				reader.sequence = reader.readInt();
				reader.readShort();
				reader.markBody();
				AppController.getInstance().handleCommand(cmd, reader);
				return;
			} catch(Exception e) {
				;
			}
		}
	}
	
	public static void setSessionId(short id) {
		sessionId = id;
	}
	
	/**
	 * The header follows the same field order that processIncoming reads, with a zero-length block
	 * (the byte 0) before the command.
	 */
	public static DataWriter createPacket(short command, short subCommand) {
		DataWriter writer = new DataWriter();
		writer.writeShort(0);
		writer.writeShort(1608);
		writer.writeShort(sessionId);
		writer.writeShort(11001);
		writer.writeByte(113);
		writer.writeByte(0);
		writer.writeInt(AppController.account.uin);
		writer.writeByte(0);
		writer.writeShort(command);
		writer.writeShort(subCommand);
		// Command 100 resets PacketUtil.sequence to 20100 before the sequence is written; command
		// 416 reuses savedSequence instead of calling nextSequence.
		if(command == 100) {
			PacketUtil.sequence = 20100;
		}
		
		if(command == 416) {
			writer.writeInt(PacketUtil.savedSequence);
		} else {
			writer.writeInt(PacketUtil.nextSequence());
		}
		
		writer.markPosition();
		writer.writeShort(0);
		writer.writeInt(AppController.account.uin);
		writer.writeInt(500);
		return writer;
	}
	
	static boolean isClosed(ServerConnection serverConnection) {
		return serverConnection.closed;
	}
	
	static DataInputStream getInput(ServerConnection serverConnection) {
		return serverConnection.input;
	}
	
	static Vector getIncoming(ServerConnection serverConnection) {
		return serverConnection.incoming;
	}
	
	static void reportFailure(ServerConnection serverConnection, int errorCode) {
		serverConnection.reportError(errorCode, null);
	}
	
	static Vector getOutgoing(ServerConnection serverConnection) {
		return serverConnection.outgoing;
	}
	
	static DataOutputStream getOutput(ServerConnection serverConnection) {
		return serverConnection.output;
	}

	public ServerConnection() {
		this.flagMasks = new int[] {
				128, 4, 1, 2, 8, 16, 32, 64
		};
	}
	
	static {
		// Captures the built-in list before any load replaces serverList; sessionId stays -1 until
		// setSessionId or an incoming packet sets it.
		defaultServers = serverList;
		serverIndex = -1;
		failCount = 0;
		networkType = 0;
		sessionId = -1;
		pad = 0;
		lastByte = 0;
	}
}
