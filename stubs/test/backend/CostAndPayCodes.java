/* Part of the backend stand-in (see Backend.java): costs, prices, social insurance and payment. */
package backend;

class CostAndPayCodes {

	static void register(final Backend b) {
	}
}
