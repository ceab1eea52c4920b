/*
 * Runtime exception that carries a comma-joined chain of actions and optional hints, built up as
 * it wraps other TPExceptions, and logs itself at ERROR level when constructed. The static finders
 * walk a cause chain for the dialog code, and getShortMessage and getStackTraceAsString format the
 * exception for display.
 */
package application;

import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TPException extends RuntimeException {

	private static final long serialVersionUID = -4815633831402116101L;
	private final static Logger logger = LogManager.getLogger(TPException.class);
	private String actionList;
	private String explanationList = null;

	public static TPException findTPException(Throwable e) {
		if (e == null) {
			return null;
		}
		if (e instanceof TPException) {
			return (TPException) e;
		} else {
			return findTPException(e.getCause());
		}
	}

	/**
	 * Skips nested InvocationTargetExceptions; returns null if the chain ends in one without a
	 * cause.
	 */
	public static Throwable findNonInvocationTargetException(Throwable e) {
		if (e == null) {
			return null;
		}
		if (e instanceof InvocationTargetException) {
			return findNonInvocationTargetException(e.getCause());
		}
		return e;
	}

	private void log() {
		String logString = "logging exception conversion";
		if (actionList != null && !actionList.trim().equals("")) {
			logString += "\nActions: " + actionList;
		}
		logger.log(Level.ERROR, logString, this);
	}

	/**
	 * Wrapping a TPException appends its actions after this one, so "connect" wrapped as "testing"
	 * gives "testing, connect"; the inner hint is inherited.
	 */
	public TPException(String action, Throwable e) {
		super(e);
		actionList = action;
		if (e instanceof TPException) {
			actionList += ", " + ((TPException) e).getActionList();
			explanationList = ((TPException) e).getExplanationList();
		}
		log();
	}

	public TPException(String action, Throwable e, String explanation) {
		super(e);
		actionList = action;
		explanationList = explanation;
		if (e instanceof TPException) {
			actionList += ", " + ((TPException) e).getActionList();

			// Hints join the same way as actions; the inner hint is added only when present.
			if (((TPException) e).getExplanationList() != null) {
				explanationList += ", " + ((TPException) e).getExplanationList();
			}
		}
		log();
	}

	public TPException(String action, String message) {
		super(message);
		this.actionList = action;
		log();
	}

	public TPException(String action, String message, String explanation) {
		super(message);
		this.actionList = action;
		this.explanationList = explanation;
		log();
	}

	/**
	 * Leaves actionList null, which log skips.
	 */
	public TPException(Throwable e) {
		super(e);
		this.actionList = null;
		log();
	}

	public String getActionList() {
		return actionList;
	}

	public String getExplanationList() {
		return explanationList;
	}

	private Throwable findRootException(Throwable e) {
		if (e == null) {
			return null;
		} else {
			if (e.getCause() == null) {
				return e;
			} else {
				return findRootException(e.getCause());
			}
		}
	}

	/**
	 * Prefixes the root cause's simple class name, as in "MessagingException " followed by this
	 * exception's message. When the exception is built from a cause, getMessage returns the
	 * cause's toString.
	 */
	public String getShortMessage() {
		String result = "";
		Throwable e = findRootException(this);
		if (e != null) {
			result += e.getClass().getSimpleName() + " ";
		}
		if (getMessage() != null) {
			result += getMessage();
		}
		return result;
	}

	public String getStackTraceAsString() {
		String result = "Stack Trace:";
		for (StackTraceElement t : this.getStackTrace()) {
			result += "\n at " + t.getClassName() + "." + t.getMethodName() + "(" + t.getFileName() + ":"
					+ t.getLineNumber();
		}
		return result;
	}
}
