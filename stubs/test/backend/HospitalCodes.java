/* Part of the backend stand-in (see Backend.java): cities, hospitals, departments, messages, outpatient service, satisfaction. */
package backend;

class HospitalCodes {

	static void register(final Backend b) {
	}
}
