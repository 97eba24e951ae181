package ch.dunes.vso.sdk.api;

/**
 * Stand-in for the host SDK's class of this name: the checked exception a plug-in throws when an
 * action fails, carrying the message the host shows.
 */
public class PluginExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public PluginExecutionException(String message) {
		super(message);
	}
}
