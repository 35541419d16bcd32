/*
 * Parses HTTP incrementally: bytes are appended to one growing buffer, and parse() walks them with
 * two character-level state machines, the first line and then the headers, keeping state and read
 * position between calls so a message split across reads resumes where it stopped. Once a message
 * is complete, the next parse() clears the per-message fields but keeps the position, so messages
 * sent back to back come out one after another. The getters return the fields of the last message
 * parsed.
 */
package com.tv.aplay.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Request line (or a response's status line), then headers with upper-cased names, then a body of
 * Content-Length bytes.
 */
public class DefaultHttpParser implements HttpParser {
	/**
	 * The values parse() returns, matching HttpParser's 0, 1 and 2.
	 */
	private static final int COMPLETE = 0, NEED_MORE = 1, BROKEN = 2;

	/**
	 * Received bytes; the range from pos up to length is not yet consumed. It starts at 4096 bytes
	 * and only grows.
	 */
	private byte[] data = new byte[4096];
	private int length;
	private int pos;
	/**
	 * Set once a body has been taken; the next parse() then starts a new message.
	 */
	private boolean complete;

	private ParseStage stage;
	private RequestLineState lineState;
	private HeaderParseState headerState;
	private final StringBuilder token = new StringBuilder();
	private String headerName;
	private String method, uri, version;
	private final HashMap<String, String> headers = new HashMap<String, String>();
	private int contentLength;
	private byte[] body;

	public DefaultHttpParser() {
		reset();
	}

	@Override
	public void reset() {
		// Drops all buffered bytes too, unlike startMessage, which keeps unread bytes for the next
		// message.
		length = 0;
		pos = 0;
		startMessage();
	}

	private void startMessage() {
		complete = false;
		stage = ParseStage.parseRequestLine;
		lineState = RequestLineState.sw_start;
		headerState = HeaderParseState.sw_start;
		token.setLength(0);
		method = uri = version = headerName = null;
		headers.clear();
		contentLength = 0;
		body = null;
	}

	@Override
	public void appendBody(byte[] buf, int len) {
		// Example: with 4096 bytes, length 4000 and pos 3000, appending 500 first moves the 1000
		// unread bytes to the front, and 1500 fits; appending 3500 still overflows, so the buffer
		// grows to max(8192, 4500) = 8192.
		if (length + len > data.length) {
			// drop what the messages before took, then grow if that is not enough
			System.arraycopy(data, pos, data, 0, length - pos);
			length -= pos;
			pos = 0;
			if (length + len > data.length) {
				byte[] bigger = new byte[Math.max(data.length * 2, length + len)];
				System.arraycopy(data, 0, bigger, 0, length);
				data = bigger;
			}
		}
		System.arraycopy(buf, 0, data, length, len);
		length += len;
	}

	@Override
	public int parse() {
		if (complete)
			startMessage();
		int rc = COMPLETE;
		if (stage == ParseStage.parseRequestLine) {
			rc = parseRequestLine();
			if (rc == COMPLETE)
				stage = ParseStage.parseHeaders;
		}
		if (rc == COMPLETE && stage == ParseStage.parseHeaders) {
			rc = parseHeaders();
			if (rc == COMPLETE)
				stage = ParseStage.recvBady;
		}
		if (rc == COMPLETE) {
			// Body not all here: NEED_MORE with the stage left at the body step, so the next call
			// skips the line and headers and only rechecks the length. Without Content-Length the
			// body is an empty array.
			if (length - pos < contentLength)
				return NEED_MORE;
			body = new byte[contentLength];
			System.arraycopy(data, pos, body, 0, contentLength);
			pos += contentLength;
			complete = true;
		}
		return rc;
	}

	private int parseRequestLine() {
		while (pos < length) {
			// Each byte is read as an unsigned Latin-1 character; pos moves past it even when the
			// result is BROKEN.
			char ch = (char) (data[pos++] & 0xff);
			switch (lineState) {
			case sw_start:
				if (ch == '\r' || ch == '\n')
					break;
				if (ch < 'A' || ch > 'Z')
					return BROKEN;
				token.append(ch);
				lineState = RequestLineState.sw_method;
				break;
			case sw_method:
				if (ch == ' ') {
					method = token.toString();
					token.setLength(0);
					lineState = RequestLineState.sw_spaces_before_uri;
				} else if ((ch >= 'A' && ch <= 'Z') || ((ch == '/' || ch == '.' || (ch >= '0' && ch <= '9'))
						&& token.toString().startsWith("HTTP"))) {
					token.append(ch);
				} else
					return BROKEN;
				break;
			case sw_spaces_before_uri:
				if (ch == ' ')
					break;
				if (ch == '\r' || ch == '\n')
					return BROKEN;
				token.append(ch);
				lineState = RequestLineState.sw_uri;
				break;
			case sw_uri:
				if (ch == ' ') {
					uri = token.toString();
					token.setLength(0);
					lineState = RequestLineState.sw_http_09;
				} else if (ch == '\r' || ch == '\n')
					return BROKEN;
				else
					token.append(ch);
				break;
			case sw_http_09:
				if (ch == ' ')
					break;
				if (ch == '\r' || ch == '\n')
					return BROKEN;
				token.append(ch);
				lineState = RequestLineState.sw_http_H;
				break;
			case sw_http_H:
				if (ch == '\r' || ch == '\n') {
					version = token.toString();
					token.setLength(0);
					// a status line ("HTTP/1.1 200 OK") keeps its version first
					if (method.startsWith("HTTP/")) {
						// Example: 'HTTP/1.1 200 OK' gives method 200, uri OK and version
						// HTTP/1.1; the reason phrase may hold spaces because this state ends only
						// at CR or LF.
						String status = uri;
						uri = version;
						version = method;
						method = status;
					} else if (!version.startsWith("HTTP/"))
						return BROKEN;
					// A bare LF ends the line; after a CR exactly one LF must follow.
					if (ch == '\n')
						return COMPLETE;
					lineState = RequestLineState.sw_almost_done;
				} else
					token.append(ch);
				break;
			case sw_almost_done:
				return ch == '\n' ? COMPLETE : BROKEN;
			default:
				return BROKEN;
			}
		}
		return NEED_MORE;
	}

	private int parseHeaders() {
		while (pos < length) {
			char ch = (char) (data[pos++] & 0xff);
			switch (headerState) {
			case sw_start:
				if (ch == '\r') {
					headerState = HeaderParseState.sw_header_almost_done;
				} else if (ch == '\n') {
					return headersDone();
				} else if (ch == ':' || ch == ' ') {
					return BROKEN;
				} else {
					token.setLength(0);
					token.append(ch);
					headerState = HeaderParseState.sw_name;
				}
				break;
			case sw_name:
				if (ch == ':') {
					// Names are trimmed and upper-cased, so 'content-length' and 'Content-Length'
					// both land under CONTENT-LENGTH.
					headerName = token.toString().trim().toUpperCase();
					token.setLength(0);
					headerState = HeaderParseState.sw_space_before_value;
				} else if (ch == '\r' || ch == '\n') {
					return BROKEN;
				} else
					token.append(ch);
				break;
			case sw_space_before_value:
				// Spaces and tabs after the colon are skipped; for an empty value such as 'X:'
				// followed by CR, the CR falls through and an empty string is stored.
				if (ch == ' ' || ch == '\t')
					break;
				headerState = HeaderParseState.sw_value;
				// fall through: the first value character
			case sw_value:
				if (ch == '\r' || ch == '\n') {
					// A repeated header name replaces the earlier value.
					headers.put(headerName, token.toString().trim());
					token.setLength(0);
					headerState = ch == '\r' ? HeaderParseState.sw_almost_done : HeaderParseState.sw_start;
				} else
					token.append(ch);
				break;
			case sw_almost_done:
				if (ch != '\n')
					return BROKEN;
				headerState = HeaderParseState.sw_start;
				break;
			case sw_header_almost_done:
				return ch == '\n' ? headersDone() : BROKEN;
			default:
				return BROKEN;
			}
		}
		return NEED_MORE;
	}

	private int headersDone() {
		String value = headers.get("CONTENT-LENGTH");
		if (value != null) {
			try {
				// A Content-Length that is not an integer or is negative makes the message BROKEN;
				// when absent it stays 0.
				contentLength = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				return BROKEN;
			}
			if (contentLength < 0)
				return BROKEN;
		}
		return COMPLETE;
	}

	@Override
	public String getErrorResponse() {
		// The fixed answer to a BROKEN message, which also asks for the connection to close.
		return "HTTP/1.1 400 Bad Request\r\nConnection: close\r\nContent-Length: 0\r\n\r\n";
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public Map getHeaders() {
		return headers;
	}

	@Override
	public int getContentLength() {
		return contentLength;
	}

	@Override
	public byte[] getBody() {
		return body;
	}
}
