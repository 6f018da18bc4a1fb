package com.miratra.svngitkit.core.fetch;

/**
 * Holds the proxy configuration text exactly as passed, without parsing it.
 */
public class ProxyConfig {

	private final String text;

	public ProxyConfig(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * The text is the user name.
	 */
	public String getUserName() {
		return getText();
	}
}
