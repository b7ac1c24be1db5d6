/* Part of the backend stand-in (see Backend.java): login, registration, passwords, user info, logout, permissions, feedback. */
package backend;

class AccountCodes {

	static void register(final Backend b) {
	}
}
