/*
 * Starts the JavaFX window for the account checker and routes uncaught exceptions into an error
 * dialog. handleException reduces any throwable to a TPException, reusing one found in the cause
 * chain or else wrapping the first non-InvocationTargetException, and queues the dialog on the FX
 * thread. start installs the handlers before it loads the FXML form.
 */
package application;

import java.io.IOException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.dialog.Dialogs;

public class EmailCheckerMain extends Application {
	private final static Logger logger = LogManager.getLogger(EmailCheckerMain.class);

	public static void handleException(Throwable e) {
		final TPException tpe;
		TPException ex = TPException.findTPException(e);
		if (ex != null) {
			tpe = ex;
		} else {
			Throwable nonInvocationTargetException = TPException.findNonInvocationTargetException(e);
			if (nonInvocationTargetException != null) {
				tpe = new TPException("", nonInvocationTargetException);
			} else {
				tpe = new TPException("", e);
			}
		}
		Platform.runLater(() -> {
			showExceptionDialog(tpe);
		});

	}

	private static void showExceptionDialog(TPException e) {
		String mastHead = "";
		try {
			// The masthead combines the action chain and any hint; if building or showing the
			// dialog fails, the catch logs both the dialog error and the original exception.
			if (!e.getActionList().trim().equals("")) {
				mastHead = "Action: " + e.getActionList();
			}
			if (e.getExplanationList() != null) {
				mastHead += "\nHint: " + e.getExplanationList();
			}
			Dialogs.create().title(e.getMessage()).masthead(mastHead).showException(e);
		} catch (Exception ex) {
			logger.log(Level.ERROR, "Exception while showing exception dialog", ex);
			logger.log(Level.ERROR, "original exception\n" + mastHead, e);
		}
	}

	@Override
	public void start(Stage primaryStage) {
		try {
			// Other threads hand their exceptions to the FX thread, while the FX thread's own
			// handler calls handleException directly.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
				Platform.runLater(() -> handleException(e));
			});
			Thread.currentThread().setUncaughtExceptionHandler((t, e) -> handleException(e));
			Platform.setImplicitExit(true);
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(EmailCheckerMain.class.getResource("EmailConfig.fxml"));
			AnchorPane page = loader.load();
			primaryStage.setTitle("Email Account Checker");
			Scene scene = new Scene(page);
			primaryStage.setScene(scene);

			// The controller exists only after load, and init needs the stage so the exit button
			// can close it.
			EmailConfigController controller = loader.getController();
			controller.init(primaryStage);
			primaryStage.show();

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {
		launch(args);
	}
}
