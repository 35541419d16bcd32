/*
 * Feeds DefaultHttpParser raw ISO-8859-1 bytes in chunks through appendBody, then checks what
 * parse returns and what the getters hold afterwards.
 */
package com.tv.aplay.http;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The rules the connection loops rely on: 0 whole, 2 broken, else more bytes needed. */
public class DefaultHttpParserTest {
	private final DefaultHttpParser parser = new DefaultHttpParser();

	private void feed(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		parser.appendBody(bytes, bytes.length);
	}

	@Test
	public void aRequestSplitAcrossReadsIsWholeOnlyWithItsLastByte() {
		feed("PUT /photo HTTP/1.1\r\nX-Apple-AssetKey: K\r\nCont");
		// The Content-Length header name is cut across two reads, and parse keeps returning 1
		// until all five body bytes have arrived.
		assertEquals(1, parser.parse());
		feed("ent-Length: 5\r\n\r\nab");
		assertEquals(1, parser.parse());
		feed("cde");
		assertEquals(0, parser.parse());
		assertEquals("PUT", parser.getMethod());
		assertEquals("/photo", parser.getUri());
		// Header names are looked up in upper case, whatever case the request used.
		assertEquals("K", parser.getHeaders().get("X-APPLE-ASSETKEY"));
		assertEquals("abcde", new String(parser.getBody(), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void twoRequestsInOneReadAreParsedOneAfterTheOther() {
		feed("GET /scrub HTTP/1.1\r\n\r\nPOST /rate?value=0.000000 HTTP/1.1\r\nContent-Length: 0\r\n\r\n");
		assertEquals(0, parser.parse());
		assertEquals("/scrub", parser.getUri());
		// The bytes after the first request stay buffered, so a second parse yields the POST, and
		// a third, with nothing left, returns 1 for more.
		assertEquals(0, parser.parse());
		assertEquals("POST", parser.getMethod());
		assertEquals("/rate?value=0.000000", parser.getUri());
		assertEquals(1, parser.parse());
	}

	@Test
	public void aBrokenRequestLineOrLengthIsRejected() {
		// A lower-case method, a request line without a version and a non-numeric length each give
		// 2; reset clears the buffer between the cases.
		feed("get / HTTP/1.1\r\n\r\n");
		assertEquals(2, parser.parse());
		parser.reset();
		feed("GET /\r\n\r\n");
		assertEquals(2, parser.parse());
		parser.reset();
		feed("GET / HTTP/1.1\r\nContent-Length: x\r\n\r\n");
		assertEquals(2, parser.parse());
	}

	@Test
	public void aResponseLineKeepsItsHeadersAndBody() {
		feed("HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\nxyz");
		assertEquals(0, parser.parse());
		assertEquals("HTTP/1.1", parser.getVersion());
		assertEquals("3", parser.getHeaders().get("CONTENT-LENGTH"));
		assertEquals("xyz", new String(parser.getBody(), StandardCharsets.ISO_8859_1));
	}
}
