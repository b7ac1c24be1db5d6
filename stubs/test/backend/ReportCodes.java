/* Part of the backend stand-in (see Backend.java): reports and records. */
package backend;

class ReportCodes {

	static void register(final Backend b) {
	}
}
