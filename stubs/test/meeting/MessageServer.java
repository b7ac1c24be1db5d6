/*
 * Stand-in for the message server that the native MSClient_SDK library connects to (the code names a fixed IP):
 * kept in this process, it holds the sessions of each connected user id with their destinations, and relays a user
 * message to each destination, the sender's own id too where the sender lists it. Messages for ids that are not connected (the doctor's side,
 * played by tests) are kept in inbox; tests send as such an id with sendAs and cut a connection with drop.
 */
package meeting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageServer {

	/** What the server tells a connected client. */
	public interface Client {
		void connected();

		void failed(int reason);

		void message(byte[] data, String from, int tag);

		void synchronizedAll();
	}

	private static final MessageServer INSTANCE = new MessageServer();

	private final Map<String, List<Client>> online = new HashMap<>();
	private final Map<Client, List<String>> destinations = new HashMap<>();
	/** Messages sent to ids that are not connected, by id. */
	public final Map<String, List<String>> inbox = new HashMap<>();
	/** Every connect, by id. */
	public final List<String> connects = new CopyOnWriteArrayList<>();

	public static MessageServer get() {
		return INSTANCE;
	}

	public synchronized void reset() {
		online.clear();
		destinations.clear();
		inbox.clear();
		connects.clear();
	}

	/** Connects a session of a user id (a user may have several). */
	public int connect(String id, Client c) {
		if (id == null) {
			c.failed(1);
			return -1;
		}
		synchronized (this) {
			if (!online.containsKey(id)) online.put(id, new ArrayList<Client>());
			online.get(id).add(c);
			connects.add(id);
		}
		c.connected();
		return 0;
	}

	public synchronized boolean isOnline(String id) {
		return online.containsKey(id) && !online.get(id).isEmpty();
	}

	public synchronized void disconnect(String id, Client c) {
		if (online.containsKey(id)) online.get(id).remove(c);
		destinations.remove(c);
	}

	public int synchronize(String id, Client c) {
		if (!isOnline(id)) return -1;
		c.synchronizedAll();
		return 0;
	}

	public synchronized int destinations(Client c, String[] ids) {
		destinations.put(c, new ArrayList<>(Arrays.asList(ids)));
		return 0;
	}

	/** Relays a session's message to its destinations (a sender that lists itself gets its own message back). */
	public int send(String from, Client c, byte[] data, int tag) {
		List<Client> to = new ArrayList<>();
		synchronized (this) {
			if (!isOnline(from) || !destinations.containsKey(c)) return -1;
			for (String d : destinations.get(c)) {
				if (d == null) continue;
				if (isOnline(d)) to.addAll(online.get(d));
				else {
					if (!inbox.containsKey(d)) inbox.put(d, new CopyOnWriteArrayList<String>());
					inbox.get(d).add(new String(data));
				}
			}
		}
		for (Client t : to) t.message(data, from, tag);
		return 0;
	}

	/** A message from an id that is not an app (the doctor's side) to every session of a connected user. */
	public boolean sendAs(String from, String to, String text, int tag) {
		List<Client> sessions;
		synchronized (this) {
			sessions = isOnline(to) ? new ArrayList<>(online.get(to)) : new ArrayList<Client>();
		}
		for (Client c : sessions) c.message(text.getBytes(), from, tag);
		return !sessions.isEmpty();
	}

	/** The server drops every session of a user. */
	public void drop(String id) {
		List<Client> sessions;
		synchronized (this) {
			sessions = online.containsKey(id) ? online.remove(id) : new ArrayList<Client>();
		}
		for (Client c : sessions) c.failed(2);
	}

	public synchronized List<String> inbox(String id) {
		return inbox.containsKey(id) ? inbox.get(id) : new ArrayList<String>();
	}
}
