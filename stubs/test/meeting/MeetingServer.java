/*
 * Stand-in for the AV meeting server that the native AVNetMeeting library connects to (the code names a fixed IP):
 * kept in this process, it holds the connected clients and the rooms, lets members enter a room with its password,
 * and relays text messages to everyone in the room and entry/exit to the others, as the native side reports them
 * through ShadowAVClient. Tests play the other party with join(...).
 */
package meeting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeetingServer {

	/** What the server tells a connected client. */
	public interface Member {
		void online(int memberId);

		void entered(int roomId, int memberId);

		void exited(int memberId);

		void message(String fromName, String text);

		void disconnected();
	}

	private static final MeetingServer INSTANCE = new MeetingServer();

	private final Map<Integer, Member> clients = new HashMap<>();
	private final Map<Integer, String> roomPasswords = new HashMap<>();
	private final Map<Integer, Map<Integer, String>> rooms = new HashMap<>();
	private final Map<Integer, Integer> roomOf = new HashMap<>();
	private int nextId = 1;
	/** Video frames and audio chunks sent by each member. */
	public final Map<Integer, int[]> media = new HashMap<>();

	public static MeetingServer get() {
		return INSTANCE;
	}

	public synchronized void reset() {
		clients.clear();
		roomPasswords.clear();
		rooms.clear();
		roomOf.clear();
		media.clear();
	}

	public int connect(Member m) {
		int id;
		synchronized (this) {
			id = nextId++;
			clients.put(id, m);
		}
		m.online(id);
		return id;
	}

	/** Enters a room; the first member sets its password, a wrong one is refused. */
	public boolean enter(int id, int roomId, String password, String name) {
		List<Member> others = new ArrayList<>();
		synchronized (this) {
			if (!clients.containsKey(id)) return false;
			String pass = password == null ? "" : password;
			if (roomPasswords.containsKey(roomId) && !roomPasswords.get(roomId).equals(pass)) return false;
			roomPasswords.put(roomId, pass);
			if (!rooms.containsKey(roomId)) rooms.put(roomId, new LinkedHashMap<Integer, String>());
			for (int other : rooms.get(roomId).keySet()) others.add(clients.get(other));
			rooms.get(roomId).put(id, name == null ? "" : name);
			roomOf.put(id, roomId);
		}
		for (Member o : others) o.entered(roomId, id);
		return true;
	}

	public void say(int id, String text) {
		String name;
		List<Member> all = new ArrayList<>();
		synchronized (this) {
			Integer room = roomOf.get(id);
			if (room == null) return;
			name = rooms.get(room).get(id);
			for (int m : rooms.get(room).keySet()) all.add(clients.get(m));
		}
		for (Member m : all) m.message(name, text);
	}

	public synchronized void media(int id, boolean video) {
		if (!media.containsKey(id)) media.put(id, new int[2]);
		media.get(id)[video ? 0 : 1]++;
	}

	public void exit(int id) {
		List<Member> others = new ArrayList<>();
		synchronized (this) {
			Integer room = roomOf.remove(id);
			if (room == null) return;
			rooms.get(room).remove(id);
			for (int other : rooms.get(room).keySet()) others.add(clients.get(other));
		}
		for (Member o : others) o.exited(id);
	}

	public void disconnect(int id) {
		exit(id);
		synchronized (this) {
			clients.remove(id);
		}
	}

	/** The names of the members now in a room. */
	public synchronized List<String> members(int roomId) {
		return rooms.containsKey(roomId) ? new ArrayList<>(rooms.get(roomId).values()) : new ArrayList<String>();
	}

	/** Another party (the doctor) entering a room, for tests. */
	public Peer join(int roomId, String password, String name) {
		Peer p = new Peer();
		p.id = connect(p);
		enter(p.id, roomId, password, name);
		return p;
	}

	public static class Peer implements Member {
		int id;
		public final List<String> heard = new CopyOnWriteArrayList<>();

		public void say(String text) {
			INSTANCE.say(id, text);
		}

		public void online(int memberId) {
		}

		public void entered(int roomId, int memberId) {
		}

		public void exited(int memberId) {
		}

		public void message(String fromName, String text) {
			heard.add(fromName + ": " + text);
		}

		public void disconnected() {
		}
	}
}
