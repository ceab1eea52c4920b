/*
 * Opens and tests JavaMail connections for an account, caching connectors in a static map keyed by
 * host and user. get looks up or creates a connector and connects it when it has no store.
 * createNewConnection closes any cached connector with the same key, sets the protocol and port
 * system properties, and connects a transport for SMTP or a store otherwise.
 * testEmailAccountAccess connects, opens each listed folder read-write and always shuts the
 * connector down, wrapping failures in TPException with the step that failed.
 */
package application;

import java.util.HashMap;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImapConnector {
	private final static Logger logger = LogManager.getLogger(ImapConnector.class);
	private Store store;
	private Transport transport;
	private String id;
	private EmailAccountInfo emailAccountInfo;
	private static HashMap<String, ImapConnector> connectors = new HashMap<>();

	public ImapConnector(String id) {
		this.id = id;
	}

	/**
	 * Joins the parts, each followed by "###"; host mail.example and user bob give
	 * mail.example###bob###.
	 */
	private static String createId(String... strings) {
		String result = "";
		for (String str : strings) {
			result += str + "###";
		}
		return result;
	}

	public ImapConnector(String id, EmailAccountInfo emailAccountInfo) {
		this.id = id;
		this.emailAccountInfo = emailAccountInfo;
	}

	public static ImapConnector get(EmailAccountInfo emailAccountInfo) {
		String id = createId(emailAccountInfo.getUrl(), emailAccountInfo.getUser());
		ImapConnector connector = connectors.get(id);
		// A new connector is not added to the map here; only a successful store connection
		// registers it.
		if (connector == null) {
			connector = new ImapConnector(id, emailAccountInfo);
		}
		connector.connectIfNotConnected();
		return connector;
	}

	/**
	 * Counts cached connectors whose store is set; SMTP connectors never enter the map.
	 */
	public Integer noOfActiveConnections() {
		Integer count = 0;
		for (ImapConnector connector : connectors.values()) {
			if (connector.store != null) {
				count++;
			}
		}
		return count;
	}

	private void createNewConnection() {
		// action records the current step, so the TPException names where a failure happened.
		String action = "ImapConnector.connect";
		try {
			ImapConnector oldConnector = connectors.get(id);
			if (oldConnector != null) {
				oldConnector.shutdown();
			}

			// These are the JVM-wide system properties, so the protocol setting stays set for later
			// sessions too; an empty port removes the earlier one, so the protocol default applies.
			Properties props = System.getProperties();
			props.setProperty("mail.store.protocol", emailAccountInfo.getProtocol());
			if ((emailAccountInfo.portProperty != null) && (!"".equals(emailAccountInfo.getPort()))) {
				props.setProperty("mail." + emailAccountInfo.getProtocol() + ".port", emailAccountInfo.getPort());
			} else {
				props.remove("mail." + emailAccountInfo.getProtocol() + ".port");
			}

			action = "get Session";
			Session session = Session.getDefaultInstance(props, null);
			action = "connect";
			// SMTP connects only a transport and leaves store null, so connectIfNotConnected
			// connects again on every get.
			if (StringUtils.containsIgnoreCase(emailAccountInfo.getProtocol(), "smtp")) {
				transport = session.getTransport(emailAccountInfo.protocolProperty.getValue());
				transport.connect(emailAccountInfo.getUrl(), emailAccountInfo.getUser(),
						emailAccountInfo.getPlainTextPassword());
			} else {
				store = session.getStore(emailAccountInfo.protocolProperty.getValue());
				store.connect(emailAccountInfo.getUrl(), emailAccountInfo.getUser(),
						emailAccountInfo.getPlainTextPassword());
				connectors.put(id, this);
				logger.log(Level.DEBUG,
						"verified " + emailAccountInfo.getProtocol() + " connection to " + emailAccountInfo.getUrl()
								+ " as user " + emailAccountInfo.getUser() + "\n no of active connections: "
								+ noOfActiveConnections().toString());
			}
		} catch (Exception e) {
			// Any failure closes whatever was opened and rethrows with the step name.
			shutdown();
			throw new TPException(action, e);
		}
	}

	private void connectIfNotConnected() {
		if (store == null) {
			createNewConnection();
		}
	}

	/**
	 * Close errors are ignored; setting store to null makes the next get reconnect.
	 */
	private void shutdown() {
		try {
			if (store != null) {
				store.close();
			}
			if (transport != null) {
				transport.close();
			}
		} catch (Exception e) {
		}
		store = null;
	}

	public static void testEmailAccountAccess(EmailAccountInfo emailAccountInfo) {
		ImapConnector connector = null;
		try {
			try {
				connector = get(emailAccountInfo);
				// Errors nest their actions: a failed connect surfaces as "testing email account
				// access, connect", and a failed folder as "testing email account access, testing
				// folder INBOX".
				for (String folderName : emailAccountInfo.getFolderList()) {
					try {
						Folder emailFolder = connector.store.getFolder(folderName);
						emailFolder.open(Folder.READ_WRITE);
					} catch (Exception e) {
						throw new TPException("testing folder " + folderName, e);
					}
				}
			} finally {
				if (connector != null) {
					connector.shutdown();
				}
			}
		} catch (Exception e) {
			throw new TPException("testing email account access", e);
		}
	}

	public void openFolder(Folder emailFolder) {
		openFolder(emailFolder, null);
	}

	public void openFolder(Folder emailFolder, String folderName) {
		String action = "check if folder is open";
		// folderName only labels the error; a non-empty one is replaced by the folder's full name
		// when that is available, and then becomes, for example, "( folder INBOX)".
		if (folderName == null) {
			folderName = "";
		}
		if (emailFolder == null) {
			throw new TPException(action, "folder is null");
		}
		try {
			if (!folderName.equals("")) {
				try {
					folderName = emailFolder.getFullName();
				} catch (Exception e) {
					// ignored
				}
			}
			if (!folderName.equals("")) {
				folderName = "( folder " + folderName + ")";
			}
			if (!emailFolder.exists()) {
				throw new TPException(action, "folder does not exist");
			}
			if (!emailFolder.isOpen()) {
				action = "try open folder";
				// One retry is made if the first open fails. A second failure, or a missing
				// folder, shuts the connector down and is rethrown with the action and label
				// appended.
				try {
					emailFolder.open(Folder.READ_WRITE);
				} catch (Exception e) {
					action = "retry open folder";
					emailFolder.open(Folder.READ_WRITE);
				}
			}
		} catch (Exception e) {
			shutdown();
			throw new TPException(action + folderName, e);
		}
	}
}
