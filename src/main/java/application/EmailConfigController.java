/*
 * Backs the account form: each field listener copies its value into one shared EmailAccountInfo
 * and re-evaluates whether the test button may be enabled. Choosing a host or protocol fills in
 * dependent fields. The test handler copies all fields again, then asks ImapConnector to connect
 * and open each listed folder, and shows a confirmation only if no exception escapes.
 */
package application;

import java.util.LinkedList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang.StringUtils;
import org.controlsfx.dialog.Dialogs;

public class EmailConfigController {
	@FXML
	private TextField urlField;
	@FXML
	private ComboBox<String> protocolField;
	@FXML
	private TextField portField;
	@FXML
	private TextField userField;
	@FXML
	private PasswordField pwdField;
	@FXML
	private TextField foldersField;
	@FXML
	private Button testButton;
	@FXML
	private Button exitButton;
	private Stage dialogStage;
	private EmailAccountInfo emailAccountInfo = new EmailAccountInfo();
	/**
	 * Protocol and default-port pairs; the first column fills the protocol choices and the second
	 * autofills the port.
	 */
	private String[][] defaultPorts = new String[][] { { "pop3", "110" }, { "pop3s", "995" }, { "imap", "143" },
			{ "imaps", "993" }, { "smtp", "25" }, { "smtps", "465" } };

	@FXML
	private void initialize() {
		testButton.setDefaultButton(true);
		exitButton.setCancelButton(true);
	}

	public void init(Stage dialogStage) {
		this.dialogStage = dialogStage;
		urlField.setText("");
		List<String> protocols = new LinkedList<>();
		for (String[] elem : defaultPorts) {
			protocols.add(elem[0]);
		}
		protocolField.setItems(FXCollections.observableList(protocols));
		portField.setText("");
		userField.setText("");
		pwdField.setText("");
		foldersField.setText("");
		// Passing null keeps the test button disabled until some field changes.
		adjustGui(null);
		urlField.textProperty().addListener((observable, oldValue, newValue) -> {
			emailAccountInfo.setUrl(newValue);
			if (!StringUtils.isBlank(newValue)) {
				// The checks run in order and a later match wins, so a host such as
				// pop.imap.example ends up as pop3s; setting the value fires the protocol
				// listener, which fills in the port.
				if (StringUtils.containsIgnoreCase(newValue, "smtp")) {
					protocolField.setValue("smtps");
				}
				if (StringUtils.containsIgnoreCase(newValue, "imap")) {
					protocolField.setValue("imaps");
				}
				if (StringUtils.containsIgnoreCase(newValue, "pop")) {
					protocolField.setValue("pop3s");
				}
			}
			adjustGui(emailAccountInfo);
		});

		protocolField.valueProperty().addListener((observable, oldValue, newValue) -> {
			emailAccountInfo.setProtocol(newValue);
			if (!StringUtils.isBlank(newValue)) {
				if (StringUtils.containsIgnoreCase(newValue, "smtp")) {
					// SMTP uses no folders, so the field is disabled and cleared, and clearing it
					// also empties the folder list through its listener.
					foldersField.setText("");
					foldersField.disableProperty().set(true);
				} else {
					foldersField.disableProperty().set(false);
				}
				// For example, imaps sets the port to 993; a protocol not in the table leaves the
				// port unchanged.
				for (String[] elem : defaultPorts) {
					if (newValue.equalsIgnoreCase(elem[0])) {
						portField.setText(elem[1]);
					}
				}
			} else {
				portField.setText("");
			}
			adjustGui(emailAccountInfo);
		});

		portField.textProperty().addListener(
				(observable, oldValue, newValue) -> {
					emailAccountInfo.setPort(newValue);
					adjustGui(emailAccountInfo);
				});

		userField.textProperty().addListener(
				(observable, oldValue, newValue) -> {
					emailAccountInfo.setUser(newValue);
					adjustGui(emailAccountInfo);
				});

		pwdField.textProperty().addListener(
				(observable, oldValue, newValue) -> {
					emailAccountInfo.setPlainPassword(newValue);
					adjustGui(emailAccountInfo);
				});

		foldersField.textProperty().addListener(
				(observable, oldValue, newValue) -> {
					emailAccountInfo.setFolders(newValue);
					adjustGui(emailAccountInfo);
				});
	}

	private void adjustGui(EmailAccountInfo emailAccountInfo) {
		if (emailAccountInfo == null) {
			testButton.setDisable(true);
		} else {
			testButton.setDisable(!isComplete());
		}
	}

	private boolean isBlank(TextField field) {
		if (field == null || field.getText() == null || StringUtils.isBlank(field.getText())) {
			return true;
		}
		return false;
	}

	private boolean isBlank(ComboBox<String> field) {
		if (field == null || field.getValue() == null || StringUtils.isBlank(field.getValue())) {
			return true;
		}
		return false;
	}

	/**
	 * Port and folders are optional; only host, protocol, user and password must be non-blank. The
	 * password check uses the TextField overload, since PasswordField extends TextField.
	 */
	private boolean isComplete() {
		if (isBlank(urlField) || isBlank(protocolField) || isBlank(userField) || isBlank(pwdField)) {
			return false;
		}
		return true;
	}

	/**
	 * Copies every field into the account again, including the folders text, so the test uses
	 * exactly what is shown; null input does nothing.
	 */
	private void setEmailAccountInfoFromFields(EmailAccountInfo theEmailAccountInfo) {
		if (theEmailAccountInfo == null) {
			return;
		}
		theEmailAccountInfo.setUrl(urlField.getText());
		theEmailAccountInfo.setProtocol(protocolField.getValue());
		theEmailAccountInfo.setPort(portField.getText());
		theEmailAccountInfo.setUser(userField.getText());
		theEmailAccountInfo.setPlainPassword(pwdField.getText());
		theEmailAccountInfo.setFolders(foldersField.getText());
	}

	@FXML
	void handleTestEmailAccount(ActionEvent event) {
		// The connector throws a TPException on any failure, so the success dialog is skipped and
		// the exception reaches the uncaught-exception handler set up in EmailCheckerMain.
		setEmailAccountInfoFromFields(emailAccountInfo);
		ImapConnector.testEmailAccountAccess(emailAccountInfo);
		Dialogs.create().owner(dialogStage).title("Testing Email Account Access")
				.masthead("tested access to " + emailAccountInfo.getUrl())
				.message("Everything OK!").showInformation();
	}

	@FXML
	void handleExit(ActionEvent event) {
		dialogStage.close();
	}

}
