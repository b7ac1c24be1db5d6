/* Part of the backend stand-in (see Backend.java): WZ online consultation. */
package backend;

class WzCodes {

	static void register(final Backend b) {
	}
}
