/*
 * Posts event JSON to the Splunk HTTP Event Collector endpoint and turns error replies into
 * exceptions. sendEvent builds a POST from the record's JSON message, adds the channel and
 * authorization headers, gzips the body when it is large enough, and runs it through a response
 * handler. The handler returns the body on 200; it throws SplunkServiceError for 503 and
 * SplunkClientError for any other status. The HTTP client is built once per sender from the
 * service.
 */
package com.ixtaren.splunk;

import com.ixtaren.splunk.model.EventRecord;
import com.ixtaren.splunk.utils.DefaultHttpClientFactory;
import com.ixtaren.splunk.utils.HttpClientFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EventSender {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(EventSender.class);

	private static final String JSON_ENDPOINT = "/services/collector/event";

	/**
	 * Static, so every sender in the JVM shares one channel id for its requests.
	 */
	private static final String JSON_CHANNEL_ID = UUID.randomUUID().toString()
			.toUpperCase();

	private final SplunkService splunkService;

	private final HttpClient client;

	public static class SplunkClientError extends IOException {

		private static final long serialVersionUID = -5512534565716483394L;

		public SplunkClientError(String message) {
			super(message);
		}
	}

	public static class SplunkServiceError extends IOException {

		private static final long serialVersionUID = 541260366538094626L;

		public SplunkServiceError(String message) {
			super(message);
		}
	}

	EventSender(SplunkService splunkService) {
		this(splunkService, DefaultHttpClientFactory.THE_INSTANCE);
	}

	EventSender(final SplunkService splunkService,
			final HttpClientFactory httpClientFactory) {
		this.splunkService = splunkService;
		// The client is created once here and reused for every sendEvent on this sender.
		this.client = httpClientFactory.create(splunkService);
	}

	/**
	 * Failures surface as IOException: either the two nested types thrown by the response handler
	 * or transport errors from the client. Once the POST exists, its connection is released
	 * whether the call succeeds or throws.
	 */
	public void sendEvent(final EventRecord record) throws IOException {

		HttpPost post = null;
		try {
			post = buildPost(record);
			client.execute(post, responseHandler);
		} finally {
			if (post != null) {
				post.releaseConnection();
			}
		}
	}

	private HttpPost buildPost(EventRecord record) {

		HttpPost postMethod = new HttpPost(buildUrl(JSON_ENDPOINT));

		String jsonRecord = record.getJsonMessage();

		LOGGER.debug("Sending json data: {}", postMethod.getURI());

		LOGGER.trace(jsonRecord);

		// The only call passes true, so every body carries the Splunk event content type.
		updateContent(postMethod, jsonRecord, true);

		postMethod.setHeader("x-splunk-request-channel", JSON_CHANNEL_ID);

		// The HEC token is sent as "Splunk <token>" on every request.
		postMethod.setHeader("Authorization",
				"Splunk " + splunkService.getToken());

		return postMethod;
	}

	private String buildUrl(final String endpoint) {
		return splunkService.getUrl() + endpoint;
	}

	private void updateContent(HttpPost postMethod, String message,
			boolean isJson) {

		StringEntity entity = new StringEntity(message, StandardCharsets.UTF_8);

		if (isJson) {
			entity.setContentType(
					"application/json; profile=urn:splunk:event:1.0; charset=utf-8");
		}

		// Compression applies only when enabled and the UTF-8 byte length exceeds the threshold:
		// with a threshold of 1024, a 1024-byte body is sent plain and a 1025-byte body is
		// gzipped.
		if (splunkService.getSplunkRestClientConfig().isDataCompression()
				&& entity.getContentLength() > splunkService
						.getSplunkRestClientConfig().getDataCompressionThreshold()) {
			postMethod.setEntity(new GzipCompressingEntity(entity));
		} else {
			postMethod.setEntity(entity);
		}
	}

	/**
	 * Only status 200 counts as success; any other status, including other 2xx codes, throws.
	 */
	private final ResponseHandler<String> responseHandler = (HttpResponse response) -> {
		int status = response.getStatusLine().getStatusCode();
		String reason = response.getStatusLine().getReasonPhrase();

		if (status == 200) {
			HttpEntity entity = response.getEntity();
			return entity != null ? EntityUtils.toString(entity) : null;
		} else {
			LOGGER.error("response: {}", response.getStatusLine());
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(EntityUtils.toString(response.getEntity()));
			}

			// 503 becomes a service error, which SenderThread retries after the reconnection
			// interval; every other status becomes a client error, which SenderThread drops.
			if (status == 503) {
				throw new SplunkServiceError(
						"Server is busy, maybe caused by blocked queue, please check https://wiki.splunk.com/Community:TroubleshootingBlockedQueues");
			} else {
				String message;
				if (status == 403 || status == 401) {
					message = reason
							+ ", http event collector token is invalid";
				} else if (status == 400) {
					message = reason
							+ ", incorrect index or invalid data format";
				} else {
					message = reason;
				}
				// For example, a 401 with reason "Unauthorized" gives "Unauthorized, http event
				// collector token is invalid, status code:401".
				message += ", status code:" + String.valueOf(status);

				throw new SplunkClientError(message);
			}
		}
	};
}
