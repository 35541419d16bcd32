/*
 * Three request parsing stages: request line, headers, then body.
 */
package com.tv.aplay.http;

enum ParseStage {
	parseRequestLine,
	parseHeaders,
	recvBady
}
