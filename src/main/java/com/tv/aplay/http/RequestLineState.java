/*
 * States of an HTTP request-line scanner, covering the method, a path or absolute URI with host
 * and port, HTTP/0.9 lines, and the major.minor version.
 */
package com.tv.aplay.http;

enum RequestLineState {
	sw_start, sw_method, sw_spaces_before_uri,

	/* schema */
	sw_schema, sw_schema_slash, sw_schema_slash_slash, sw_host_start, sw_host,
	sw_host_end, sw_host_ip_literal, sw_port, sw_host_http_09,
	sw_after_slash_in_uri, sw_check_uri, sw_check_uri_http_09, sw_uri,

	sw_http_09,

	/* " HTTP" */
	sw_http_H, sw_http_HT, sw_http_HTT, sw_http_HTTP,

	/* " HTTP/" */
	sw_first_major_digit, sw_major_digit, sw_first_minor_digit,
	sw_minor_digit, sw_spaces_after_digit,

	sw_almost_done
}
