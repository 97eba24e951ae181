package ch.dunes.vso.sdk.conf;

/**
 * Stand-in for the host SDK's class of this name: one error a configuration page shows.
 */
public class ConfigurationError {

	public enum Severity {
		Error
	}

	private final Severity severity;
	private final String message;

	/**
	 * @param field
	 *            the page field the error is about; this stand-in shows none.
	 */
	public ConfigurationError(Severity severity, String message, String field) {
		this.severity = severity;
		this.message = message;
	}

	public Severity getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}
}
