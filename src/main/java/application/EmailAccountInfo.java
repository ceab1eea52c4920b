/*
 * Holds one mail account's settings: host, protocol, port and user as JavaFX string properties,
 * plus a password string and a parsed folder list. The form controller writes it from its fields,
 * and the connector reads it when it opens a session.
 */
package application;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang.StringUtils;

public class EmailAccountInfo {

	public StringProperty urlProperty = new SimpleStringProperty("");
	public StringProperty protocolProperty = new SimpleStringProperty("");
	public StringProperty portProperty = new SimpleStringProperty("");
	public StringProperty userProperty = new SimpleStringProperty("");
	private String pwd;
	private List<String> folders;

	public EmailAccountInfo() {
		pwd = "";
	}

	/**
	 * The list is always replaced, so blank or null input leaves an empty list rather than the old
	 * one. Each comma-separated entry keeps only letters, digits and a few separator characters,
	 * so "INBOX, Sent Items" becomes INBOX and SentItems.
	 */
	public void setFolders(String foldersAsString) {
		folders = new LinkedList<>();
		if (foldersAsString == null || StringUtils.isBlank(foldersAsString)) {
			return;
		}
		for (String folder : foldersAsString.split(",")) {
			folders.add(folder.replaceAll("[^a-zA-Z0-9-_//]", "").trim());
		}
	}

	public String getFolders() {
		return StringUtils.join(folders, ", ");
	}

	public List<String> getFolderList() {
		return folders;
	}

	public void setUrl(String url) {
		urlProperty.setValue(url);
	}

	public void setProtocol(String protocol) {
		protocolProperty.setValue(protocol);
	}

	public String getProtocol() {
		return protocolProperty.getValue();
	}

	public void setPort(String port) {
		portProperty.setValue(port);
	}

	public String getPort() {
		return portProperty.getValue();
	}

	public String getUrl() {
		return urlProperty.getValue();
	}

	public void setUser(String user) {
		userProperty.setValue(user);
	}

	public String getUser() {
		return userProperty.getValue();
	}

	public String getPlainTextPassword() {
		return pwd;
	}

	public void setPlainPassword(String plainPwd) {
		pwd = plainPwd;
	}

}
