/*
 * Payload holding the raw configuration response text together with its HttpResponse; both fields
 * are final and set once in the constructor.
 */
package com.sollevel.conn.payload;

import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.Payload;

public class ConfigFetchResult extends Payload {

	private final String configResponse;
	private final HttpResponse httpResponse;

	public ConfigFetchResult(String clientId, String configResponse, HttpResponse httResponse)
	{
		this.configResponse = configResponse;
		this.httpResponse = httResponse;
	}
	
	public String getConfigResponse()
	{
		return configResponse;
	}

	public HttpResponse getHttpResponse() {
		return httpResponse;
	}
}
