/* Part of the backend stand-in (see Backend.java): booking a doctor, orders, waiting queue, in-hospital, beds. */
package backend;

class RegistrationCodes {

	static void register(final Backend b) {
	}
}
