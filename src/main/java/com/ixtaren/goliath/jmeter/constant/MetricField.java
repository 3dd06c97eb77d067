/*
 * Field names a metric record may carry; SplunkListenerConstants joins every constant's name with
 * semicolons, in declaration order, as its default performance-metrics list, so renaming or
 * reordering changes that default.
 */
package com.ixtaren.goliath.jmeter.constant;

/**
 * Contains possible values of metrics fields
 *
 */
public enum MetricField {
	AllThreads,
	AssertionResults,
	BodySizeInBytes,
	ConnectTime,
	ContentType,
	DataEncoding,
	DataType,
	ElapsedTime,
	ErrorCount,
	FailureMessage,
	GrpThreads,
	HeadersSizeInBytes,
	IdleTime,
	InjectorHostname,
	Latency,
	LoadTime,
	RequestBody,
	RequestHeaders,
	ResponseBody,
	ResponseCode,
	ResponseHeaders,
	ResponseMessage,
	SampleCount,
	SampleEndTime,
	SampleLabel,
	SampleStartTime,
	SentBytes,
	SizeInBytes,
	Success,
	TestStartTime,
	ThreadGroup,
	ThreadName,
	Timestamp,
	URL
	;
}
