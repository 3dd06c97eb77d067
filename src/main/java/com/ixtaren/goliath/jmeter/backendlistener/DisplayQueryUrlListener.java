/*
 * When serviceStopped is called, builds a Splunk Web search link that lists this run's events in
 * the configured index and logs it at INFO. The constructor only stores the four values, and the
 * whole URL is assembled at that point.
 */
package com.ixtaren.goliath.jmeter.backendlistener;

import com.ixtaren.goliath.jmeter.util.UrlUtils;
import com.ixtaren.splunk.SplunkServiceListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayQueryUrlListener implements SplunkServiceListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(DisplayQueryUrlListener.class);

    private final String runId;
    private final String splunkUrl;
    private final String splunkWebPort;
    private final String index;

    public DisplayQueryUrlListener(String runId, String splunkUrl, String splunkWebPort, String index) {
        this.runId = runId;
        this.splunkUrl = splunkUrl;
        this.splunkWebPort = splunkWebPort;
        this.index = index;
    }

    @Override
    public void serviceStopped() {

        String address = UrlUtils.purifyUrl(splunkUrl).concat(":").concat(splunkWebPort);
        // With index "perf" and runId "r1" this gives search index="perf"| spath "RunId" | search
        // "RunId"="r1", which extracts each event's RunId field and keeps the matches.
        String queryString = String.format("search index=\"%s\"| spath \"RunId\" | search \"RunId\"=\"%s\"", index, runId);
        try {
            // Form-encodes the query for the q parameter (spaces become +, quotes %22); if
            // encoding throws, the raw query is kept.
            queryString = URLEncoder.encode(queryString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.getMessage(), e);
        }

        String queryUrl = String.format("%s/en-US/app/search/search?q=%s&display.page.search.mode=smart&dispatch.sample_ratio=1", address, queryString);
        LOGGER.info(queryUrl);
    }
}
