/* Part of the backend stand-in (see Backend.java): clinic guide and physical exams. */
package backend;

class GuideAndExamCodes {

	static void register(final Backend b) {
	}
}
