/*
 * Checks two rule sets without a window: how EmailAccountInfo normalises its folder list, and how
 * nested TPException instances combine their actions and hints.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

public class RulesTest {

	@Test
	void folderListParsing() {
		EmailAccountInfo info = new EmailAccountInfo();
		info.setFolders("INBOX, Sent Items");
		// Spaces inside names are dropped, "a,b" reads back as "a, b", and a blank string gives an
		// empty list.
		assertEquals(List.of("INBOX", "SentItems"), info.getFolderList());
		info.setFolders("a,b");
		assertEquals("a, b", info.getFolders());
		info.setFolders("  ");
		assertEquals(List.of(), info.getFolderList());
	}

	@Test
	void actionAndHintChains() {
		TPException inner = new TPException("connect", "refused", "check the port");
		TPException outer = new TPException("testing", inner, "check the server");
		assertEquals("testing, connect", outer.getActionList());
		assertEquals("check the server, check the port", outer.getExplanationList());
		// The two-argument wrapper adds an action but no hint, so the explanation list stays the
		// same.
		TPException wrapped = new TPException("access", outer);
		assertEquals("access, testing, connect", wrapped.getActionList());
		assertEquals("check the server, check the port", wrapped.getExplanationList());
		assertEquals("TPException refused", inner.getShortMessage());
		// For a cause that is not a TPException, the short message adds the cause's toString.
		assertEquals("IOException java.io.IOException: down", new TPException("a", new IOException("down"))
				.getShortMessage());
		assertTrue(inner.getStackTraceAsString().startsWith("Stack Trace:\n at application.RulesTest."));
	}
}
