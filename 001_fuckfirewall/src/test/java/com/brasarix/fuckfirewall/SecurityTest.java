/*
 * Checks Security with a 1024-character key: keys are printable non-space ASCII, ciphertext is
 * Base64 that round-trips Chinese, ASCII and empty text, and foreign input gives back no message.
 */
package com.brasarix.fuckfirewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecurityTest {
	/**
	 * JUnit builds a new instance for every test, so each test draws its own key.
	 */
	private final String key = Security.genRandomKey(1024);

	@Test
	public void keyIsPrintableWithoutWhitespace() {
		assertEquals(1024, key.length());
		assertTrue(key, key.matches("[!-~]+"));
	}

	@Test
	public void sameKeyGivesMessageBack() {
		for (String msg : new String[] { "翻墙 莫言\n第二行", "plain ASCII, with punctuation!", "" }) {
			String ciphertext = Security.encryptMsg(key, msg);
			assertTrue(ciphertext, ciphertext.matches("[A-Za-z0-9+/=]*"));
			assertEquals(msg, Security.decryptMsg(key, ciphertext));
		}
	}

	@Test
	public void anotherKeyDoesNotGiveMessageBack() {
		String ciphertext = Security.encryptMsg(key, "翻墙 message");
		// Only inequality is asserted, because the wrong key's bytes can still form valid UTF-8
		// and come back as garbage rather than empty.
		assertNotEquals("翻墙 message", Security.decryptMsg(Security.genRandomKey(1024), ciphertext));
	}

	@Test
	public void textThatIsNoCiphertextGivesEmpty() {
		assertEquals("", Security.decryptMsg(key, "just some copied text"));
		assertEquals("", Security.decryptMsg(key, "你好"));
	}
}
