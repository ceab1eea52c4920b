/*
 * Tests the account-checker window by starting the JavaFX toolkit once, running a GreenMail server
 * with SMTP, POP3 and IMAP on fixed loopback ports, and driving the form through its node ids.
 * Every read or write of a control goes through fx, which runs the work on the FX application
 * thread and blocks the test thread for its result. Tests that press the test button then poll for
 * the dialog window, record its title, header and content, and close it with OK, so no dialog
 * stays open for the next step. The server and toolkit are shared by all tests, while each test
 * builds a fresh stage through start.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Drives the window that EmailCheckerMain.start builds against a GreenMail server on loopback.
 */
public class EmailCheckerMainTest {
	/**
	 * Started once before all tests and stopped after them, so mailboxes created here persist
	 * across tests.
	 */
	private static GreenMail greenMail;
	/**
	 * Set by start; node, type and text all look up controls in this stage's scene, so start must
	 * run first in each test.
	 */
	private Stage stage;

	@BeforeAll
	static void startServers() throws Exception {
		// The tests type these exact port numbers into the form, so changing one here means
		// changing the matching port strings below.
		greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(13025, "127.0.0.1", "smtp"),
				new ServerSetup(13110, "127.0.0.1", "pop3"), new ServerSetup(13143, "127.0.0.1", "imap") });
		greenMail.start();
		GreenMailUser alice = greenMail.setUser("alice@localhost", "alice", "secret");
		// Only alice gets a Drafts folder, which is why the success test can list "INBOX, Drafts"
		// for her alone.
		greenMail.getManagers().getImapHostManager().createMailbox(alice, "Drafts");
		for (String user : new String[] { "bob", "carol", "dave" }) {
			greenMail.setUser(user + "@localhost", user, "secret");
		}
		CompletableFuture<Void> started = new CompletableFuture<>();
		// Platform.startup may be called only once per JVM, and the wait keeps runLater calls from
		// arriving before the toolkit is up.
		Platform.startup(() -> started.complete(null));
		started.get(10, TimeUnit.SECONDS);
	}

	@AfterAll
	static void stopServers() {
		greenMail.stop();
	}

	/**
	 * Catching Throwable carries assertion errors and runtime exceptions from the FX thread back
	 * to the test thread, where get rethrows them wrapped in an ExecutionException. The ten-second
	 * limit turns a stuck FX thread into a TimeoutException rather than a hung test.
	 */
	private static <T> T fx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	private void start() throws Exception {
		stage = fx(() -> {
			Stage primaryStage = new Stage();
			new EmailCheckerMain().start(primaryStage);
			// start turns implicit exit on; the toolkit must outlive each test's window
			Platform.setImplicitExit(false);
			return primaryStage;
		});
	}

	/**
	 * The caller's declared type fixes T, so a wrong type fails with ClassCastException at the
	 * assignment rather than here; an unknown id yields null.
	 */
	@SuppressWarnings("unchecked")
	private <T> T node(String id) {
		return (T) stage.getScene().lookup("#" + id);
	}

	private void type(String id, String text) throws Exception {
		fx(() -> {
			Object field = node(id);
			// protocolField is the only combo box; setValue fires its value listeners just as a
			// user choice would, so dependent fields update.
			if (field instanceof ComboBox) {
				((ComboBox<String>) field).setValue(text);
			} else {
				((TextField) field).setText(text);
			}
			return null;
		});
	}

	private String text(String id) throws Exception {
		return fx(() -> ((TextField) node(id)).getText());
	}

	/** Waits for the dialog window, returns its title, header and content, and closes it. */
	private static List<String> closeDialog() throws Exception {
		// 200 polls with 50 ms sleeps give the dialog about ten seconds to appear before the test
		// fails.
		for (int i = 0; i < 200; i++) {
			List<String> shown = fx(() -> {
				for (Window window : Window.getWindows()) {
					// A dialog is recognised by its scene root being a DialogPane, and only the
					// first such window found is closed.
					if (window.getScene().getRoot() instanceof DialogPane) {
						DialogPane pane = (DialogPane) window.getScene().getRoot();
						((Button) pane.lookupButton(ButtonType.OK)).fire();
						return List.of(((Stage) window).getTitle(), pane.getHeaderText(), pane.getContentText());
					}
				}
				return null;
			});
			if (shown != null) {
				return shown;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog shown");
	}

	private List<String> pressTest() throws Exception {
		// Plain runLater rather than fx: a handler that shows its dialog modally would not return
		// until closeDialog pressed OK, so waiting here would time out.
		Platform.runLater(() -> ((Button) node("testButton")).fire());
		return closeDialog();
	}

	private void fillAccount(String protocol, String port, String user, String pwd, String folders)
			throws Exception {
		// The host goes first because typing it picks a protocol and port; the protocol and port
		// set after it override that choice.
		type("urlField", "localhost");
		type("protocolField", protocol);
		type("portField", port);
		type("userField", user);
		type("pwdField", pwd);
		type("foldersField", folders);
	}

	@Test
	void startShowsTheForm() throws Exception {
		start();
		assertEquals("Email Account Checker", stage.getTitle());
		assertTrue(stage.isShowing());
		ComboBox<String> protocols = node("protocolField");
		assertEquals(List.of("pop3", "pop3s", "imap", "imaps", "smtp", "smtps"), protocols.getItems());
		assertTrue(protocols.isEditable());
		for (String id : new String[] { "urlField", "portField", "userField", "pwdField", "foldersField" }) {
			assertEquals("", text(id));
		}
		Button test = node("testButton");
		assertTrue(test.isDisabled());
		assertTrue(test.isDefaultButton());
		assertTrue(((Button) node("exitButton")).isCancelButton());
	}

	@Test
	void formRules() throws Exception {
		start();
		ComboBox<String> protocols = node("protocolField");
		Button test = node("testButton");
		// The expected values show how a host name picks the protocol: "imap.example.com" gives
		// imaps on 993, and "pop.imap.smtp.example.com" gives pop3s on 995, so pop wins when a
		// name contains several.
		type("urlField", "imap.example.com");
		assertEquals("imaps", protocols.getValue());
		assertEquals("993", text("portField"));
		type("urlField", "pop.imap.smtp.example.com");
		assertEquals("pop3s", protocols.getValue());
		assertEquals("995", text("portField"));

		// Choosing smtp both clears and disables the folders field, and choosing imap enables it
		// again.
		type("foldersField", "INBOX");
		type("protocolField", "smtp");
		assertEquals("", text("foldersField"));
		assertTrue(((TextField) node("foldersField")).isDisabled());
		type("protocolField", "imap");
		assertFalse(((TextField) node("foldersField")).isDisabled());
		// An unknown protocol leaves a typed port alone, but an empty protocol clears it.
		type("portField", "13143");
		type("protocolField", "unknown");
		assertEquals("13143", text("portField"));
		type("protocolField", "");
		assertEquals("", text("portField"));

		type("protocolField", "imap");
		// A user of only spaces counts as missing, an empty port does not block the button, and an
		// empty host does.
		type("userField", "   ");
		type("pwdField", "secret");
		assertTrue(test.isDisabled());
		type("userField", "alice");
		type("portField", "");
		assertFalse(test.isDisabled());
		type("urlField", "");
		assertTrue(test.isDisabled());
	}

	@Test
	void testingAccountsShowsSuccess() throws Exception {
		start();
		List<String> ok = List.of("Testing Email Account Access", "tested access to localhost", "Everything OK!");
		// Each protocol is tested against its own GreenMail port and must produce the same success
		// dialog; POP3 and SMTP reuse the remaining fields.
		fillAccount("imap", "13143", "alice", "secret", "INBOX, Drafts");
		assertEquals(ok, pressTest());
		type("protocolField", "pop3");
		type("portField", "13110");
		type("foldersField", "INBOX");
		assertEquals(ok, pressTest());
		type("protocolField", "smtp");
		type("portField", "13025");
		assertEquals(ok, pressTest());
	}

	@Test
	void failuresShowTheErrorDialog() throws Exception {
		start();
		fillAccount("imap", "13143", "bob", "wrong", "INBOX");
		List<String> shown = pressTest();
		// The title carries the exception's class name, and the header lists the chain of actions
		// that failed.
		assertTrue(shown.get(0).contains("AuthenticationFailedException"), shown.get(0));
		assertEquals("Action: testing email account access, connect", shown.get(1));

		type("userField", "carol");
		type("pwdField", "secret");
		type("foldersField", "INBOX, Missing");
		assertEquals("Action: testing email account access, testing folder Missing", pressTest().get(1));
		// an empty port falls back to the protocol default (143), where no server listens
		type("foldersField", "INBOX");
		type("portField", "");
		assertEquals("Action: testing email account access, connect", pressTest().get(1));

		// The expected dialog shows that handleException peels the RuntimeException and
		// InvocationTargetException off to reach the TPException, then joins its actions and hints
		// into the header.
		TPException cause = new TPException("outer", new TPException("inner", "broken", "hint"));
		EmailCheckerMain.handleException(new RuntimeException(new InvocationTargetException(cause)));
		assertEquals(List.of(cause.getMessage(), "Action: outer, inner\nHint: hint", cause.getMessage()),
				closeDialog());
	}

	/**
	 * Exit only hides the stage; implicit exit was turned off in start, so the toolkit stays up
	 * for later tests.
	 */
	@Test
	void exitClosesTheWindow() throws Exception {
		start();
		fx(() -> {
			((Button) node("exitButton")).fire();
			return null;
		});
		assertFalse(stage.isShowing());
	}

	/**
	 * Calls ImapConnector directly, with no window, to check folder opening and the action list
	 * for each failure.
	 */
	@Test
	void openFolderOpensReadWriteAndReportsMissingFolders() throws Exception {
		EmailAccountInfo info = new EmailAccountInfo();
		info.setUrl("localhost");
		info.setProtocol("imap");
		info.setPort("13143");
		info.setUser("dave");
		info.setPlainPassword("secret");
		ImapConnector connector = ImapConnector.get(info);
		assertTrue(connector.noOfActiveConnections() >= 1);

		Properties props = new Properties();
		props.setProperty("mail.imap.port", "13143");
		// A separate store on the same port supplies the folders passed to openFolder, so the test
		// controls which folder objects it receives.
		Store store = Session.getInstance(props).getStore("imap");
		store.connect("localhost", "dave", "secret");
		Folder inbox = store.getFolder("INBOX");
		connector.openFolder(inbox);
		assertEquals(Folder.READ_WRITE, inbox.getMode());

		TPException nullFolder = assertThrows(TPException.class, () -> connector.openFolder(null));
		assertEquals("check if folder is open", nullFolder.getActionList());
		assertEquals("folder is null", nullFolder.getMessage());
		TPException missing = assertThrows(TPException.class,
				() -> connector.openFolder(store.getFolder("Missing"), "Missing"));
		// The named overload adds an action that mentions the folder, ahead of the generic one.
		assertEquals("check if folder is open( folder Missing), check if folder is open", missing.getActionList());
		assertEquals("folder does not exist", missing.getCause().getMessage());
		store.close();
	}
}
