/*
 * Builds every server address from a single base read from the system property when the class
 * loads, with localhost:8080 as the default. The property must therefore be set before any of
 * these constants is first used, and later changes have no effect.
 */
package com.zalbevo;

/**
 * The ad network server's addresses; the Java system property zalbevo.server points them at a server.
 */
final class ServerUrls {

	private static final String SERVER = System.getProperty("zalbevo.server", "http://localhost:8080/");

	/**
	 * Each address ends in '?', so callers append a query string straight after it.
	 */
	static final String OFFERS_URL = SERVER + "offers?";
	static final String GET_TOTAL_MONEY_URL = SERVER + "get_money?";
	static final String GET_AD_ACCOUNT_URL = SERVER + "get_ad_account?";
	static final String SPEND_MONEY_URL = SERVER + "spend_money?";
	static final String GIVE_MONEY_URL = SERVER + "give_money?";
	static final String GET_ONLINE_PARAMS_URL = SERVER + "online_params?";
	static final String GET_UPDATE_MESSAGE_URL = SERVER + "update?";
	static final String REPORT_URL = SERVER + "report?";
	static final String ADD_POINT_URL = SERVER + "add_point?";

	private ServerUrls() {
	}
}
