/* Part of the backend stand-in (see Backend.java): cards, health card, family. */
package backend;

class CardCodes {

	static void register(final Backend b) {
	}
}
