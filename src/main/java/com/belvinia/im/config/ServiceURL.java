/*
 * Pairs a code and server type with a String.format URL template; generateUrl fills the %s slots
 * with host and port first, then each extra argument URL-encoded as UTF-8.
 */
package com.belvinia.im.config;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;

/**
 * 统一URL <br/>
 * 
 */
public class ServiceURL {

	private int code;
	private String url;
	private int serviceType;

	public ServiceURL(int code, String url, int serviceType) {
		this.code = code;
		this.url = url;
		this.serviceType = serviceType;
	}

	public int getCode() {
		return code;
	}

	public int getServiceType() {
		return serviceType;
	}

	public String getUrl() {
		return url;
	}

	public String generateUrl(String ip, String port, Object... params)
			throws IOException {
		if (params == null) {
			throw new InvalidParameterException();
		}
		String[] realParams = new String[params.length + 2];

		realParams[0] = ip;
		realParams[1] = port;

		for (int i = 0; i < params.length; i++) {
			// Only the extra values are encoded: a null becomes the text null, and a space becomes
			// +.
			realParams[i + 2] = URLEncoder
					.encode(String.valueOf(params[i]), "utf-8");
		}
		return String.format(url, realParams);
	}
}
