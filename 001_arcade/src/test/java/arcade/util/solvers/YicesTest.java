package arcade.util.solvers;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

/**
 * Yices' JNI library is a plain stand-in (stubs/native/yices_standin.c): it loads and answers.
 */
class YicesTest {

	@Test
	void loadsAndAnswersVersion() {
		new Yices();
		assertNotNull(Yices.getVersion());
	}
}
