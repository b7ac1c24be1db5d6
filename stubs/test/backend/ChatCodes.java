/* Part of the backend stand-in (see Backend.java): remote visits, chat and video consultation. */
package backend;

class ChatCodes {

	static void register(final Backend b) {
	}
}
