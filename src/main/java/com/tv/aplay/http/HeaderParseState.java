/*
 * Constants naming the stages of an HTTP header-line parser.
 */
package com.tv.aplay.http;

enum HeaderParseState {
	sw_start, sw_name, sw_space_before_value, sw_value, sw_space_after_value,
	sw_ignore_line, sw_almost_done, sw_header_almost_done
}
