package eu.calrator.coupani.aquery;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.vozejkmap.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlHelper {

	/**
	 * Chosen once at class load, so MyApplication must already exist. Changing the debug or beta
	 * flags later doesn't switch it.
	 */
	public static final String SERVER_URL = Config.DEBUG || Config.BETA ? MyApplication.getInstance().getString(
			R.string.appconfig_test_url) : MyApplication.getInstance().getString(R.string.appconfig_production_url);

	private static final String APPLICATION_CONFIG_URL = SERVER_URL;

	private static final String LOGIN_URL = SERVER_URL + "/login/";

	public static String getApplicationConfigUrl() {
		return APPLICATION_CONFIG_URL;
	}

	public static String getLoginUrl() {
		return LOGIN_URL;
	}

	/**
	 * The login credentials, to be sent as the login request's POST body and never in its url.
	 */
	public static Map<String, Object> getLoginParams(String gUser, String gPass) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user", gUser);
		params.put("password", gPass);
		return params;
	}

	/**
	 * Utf-8 encode and format a string.
	 * 
	 * @param gStr
	 *            a string to format
	 * @param gParams
	 *            params to encode and insert into the string
	 * @return formated string
	 */
	private static String formatStringAndUrlEncodeParams(String gStr, String... gParams) {
		// Only the params are encoded, not the template; "a b&c" becomes "a+b%26c".
		String[] encodedParams = new String[gParams.length];
		try {
			for (int i = 0; i < gParams.length; i++) {
				encodedParams[i] = URLEncoder.encode(gParams[i], "utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this isn't expected to happen.
			throw new RuntimeException(e);
		}
		return String.format(gStr, (Object[]) encodedParams);
	}

	/**
	 * Add part to the end of an url, check proper usage of slashes.
	 * 
	 * @param gUrl
	 *            url to which we add something
	 * @param gPath
	 *            path we add
	 * @return the joined url
	 */
	public static String concatenate(String gUrl, String gPath) {
		StringBuilder url = new StringBuilder(gUrl);
		if (url.charAt(url.length() - 1) != '/') {
			url.append("/");
		}
		url.append(gPath);
		return url.toString();
	}
}
