/*
 * Stand-in for the native authsdk and curl libraries behind com.dralelor.DraleLor (which has no caller): a
 * Robolectric shadow that skips the loadLibrary; the native methods keep Robolectric's empty answers.
 */
package meeting;

import com.dralelor.DraleLor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DraleLor.class)
public class ShadowDraleLor {

	@Implementation
	protected static void __staticInitializer__() {
	}
}
