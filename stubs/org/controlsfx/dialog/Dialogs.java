package org.controlsfx.dialog;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

/**
 * Stand-in for ControlsFX's Dialogs, with only the members this program calls, built on
 * javafx.scene.control.Alert. The ControlsFX releases that have Dialogs (8.20.8 and earlier) need
 * JavaFX 8 internals and fail on JavaFX 17; later releases have no Dialogs.
 */
public class Dialogs {
	private Window owner;
	private String title;
	private String masthead;
	private String message;

	public static Dialogs create() {
		return new Dialogs();
	}

	public Dialogs owner(Object owner) {
		this.owner = (Window) owner;
		return this;
	}

	public Dialogs title(String title) {
		this.title = title;
		return this;
	}

	public Dialogs masthead(String masthead) {
		this.masthead = masthead;
		return this;
	}

	public Dialogs message(String message) {
		this.message = message;
		return this;
	}

	public void showInformation() {
		show(new Alert(AlertType.INFORMATION), message);
	}

	public void showException(Throwable exception) {
		Alert alert = new Alert(AlertType.ERROR);
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));
		TextArea stackTraceArea = new TextArea(stackTrace.toString());
		stackTraceArea.setEditable(false);
		alert.getDialogPane().setExpandableContent(stackTraceArea);
		show(alert, exception.getMessage());
	}

	private void show(Alert alert, String content) {
		if (owner != null) {
			alert.initOwner(owner);
		}
		alert.setTitle(title);
		alert.setHeaderText(masthead);
		alert.setContentText(content);
		alert.showAndWait();
	}
}
