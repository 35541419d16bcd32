/*
 * Serves one AirPlay HTTP connection. hasMoreRequests reads the method and URI of the request
 * already held in `parser` and hands off to a handler, which writes a hand-built HTTP/1.1 reply
 * with `write` and the server's `requestTimeout`. Playback actions become message objects sent
 * through PostUtil, some with postAndWait before the 200 is written. Status queries dispatch a
 * command carrying this client, and handleEvent writes the reply for it. The session media type on
 * the AirPlayHttpServer is read and set only while its `clientLock` is held. POST /reverse turns
 * the connection into a loop that polls one of three event queues, sends each event to the client
 * as a request, and reads slideshow image replies back.
 */
package com.tv.aplay.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.common.utils.BitmapCache;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.common.utils.Logger;
import com.common.utils.PostUtil;
import com.zennolia.dmrender.DMRApplication;
import com.tv.aplay.protocol.BitmapLoader;
import com.tv.aplay.protocol.message.AirPlayRequest;
import com.tv.aplay.protocol.message.ConnectionClosedMessage;
import com.tv.aplay.protocol.message.DeviceInfoCommand;
import com.tv.aplay.protocol.message.PhotoItem;
import com.tv.aplay.protocol.message.ProgressCommand;
import com.tv.aplay.protocol.message.RateCommand;
import com.tv.aplay.protocol.message.SeekCommand;
import com.tv.aplay.protocol.message.SlideshowStateCommand;
import com.tv.aplay.protocol.message.VideoCommand.TimeRange;
import com.tv.aplay.protocol.message.VideoCommand;
import com.tv.aplay.protocol.message.VideoItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AirPlayHttpClient extends AbsAirPlayHttpClient {
	/**
	 * Bitmap store from BitmapCache.getInstance(), keyed by the X-Apple-AssetKey header in
	 * dealWithPutPhoto; close() clears it.
	 */
	private BitmapCache thumbnailCache = BitmapCache.getInstance();
	/**
	 * Holds the ToastHandler created by openStream; nothing else in this class reads it.
	 */
	private Handler streamHandler = null;
	/**
	 * Last string value found by parseSessionId. It is a field, so a body that has no matching
	 * string element, or fails to parse, yields the value from the previous call instead of null.
	 */
	private String lastPlistString;
	/**
	 * Event names that processReverse polls when the connection is neither in slideshow mode nor
	 * tied to an active event client; each name is turned into a request by buildEventResponse.
	 */
	LinkedBlockingQueue<String> eventQueue = new LinkedBlockingQueue<String>();

	public AirPlayHttpClient(ClientSocket socket) {
		super(socket);
	}

	/**
	 * Cleared by the first event processReverse handles, whatever its name, so only a "stopped" or
	 * "photo_stopped" that arrives before any other event is dropped.
	 */
	boolean m_bSkipFirstEvent = true; // if set don't send a 'stopped' event
										// first

	@Override
	public void close() {
		// The base class is closed first; the cached bitmaps are dropped afterwards.
		super.close();
		thumbnailCache.clear();
	}

	/**
	 * Three event type codes get replies written by this class: the device info, playback info and
	 * scrub writers, each casting the event to the matching command type. Any other type goes to
	 * the base class, and its result is returned unchanged.
	 */
	@Override
	public boolean handleEvent(AirPlayRequest event) {
		boolean bRet = false;
		switch (event.getType()) {
		case 8388609:
			bRet = sendServiceInfo((DeviceInfoCommand) event);
			break;
		case 8388712:
			bRet = sendPlaybackInfo((VideoCommand) event);
			break;
		case 8388710:
			bRet = sendScrubInfo((ProgressCommand) event);
			break;
		default:
			bRet = super.handleEvent(event);
		}
		return bRet;
	}

	/**
	 * Returns the text of the last <string> element that is a grandchild of a <plist> element,
	 * meaning it sits directly inside the plist's top-level dict. For
	 * <plist><dict><key>state</key><string>playing</string></dict></plist> it returns "playing".
	 * Strings nested deeper, for example inside a dict under the top-level dict, are not reached.
	 * Parse and encoding errors are printed, and the earlier value of lastPlistString is returned.
	 */
	private String parseSessionId(String strInput) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// keep the parser from loading external entities and DTDs
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e1) {
				// not every parser supports these features
			}
			// Entity references are left as nodes rather than replaced by their text, which pairs
			// with the external entity features switched off above.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The string is turned back into UTF-8 bytes because the parser takes a byte stream.
			Document doc = db.parse(new ByteArrayInputStream(strInput.getBytes("UTF-8")));
			NodeList nodelist = doc.getElementsByTagName("plist");
			NodeList output = null;
			NodeList output1 = null;
			// Three nested loops: plist elements, their children (the dict), and the dict's
			// children, where key and value elements sit side by side.
			for (int i = 0; i < nodelist.getLength(); i++) {
				Node node = nodelist.item(i);
				output = node.getChildNodes();
				for (int j = 0; j < output.getLength(); j++) {
					Node node1 = output.item(j);
					NodeList output2 = node1.getChildNodes();
					for (int k = 0; k < output2.getLength(); k++) {
						Node node2 = output2.item(k);
						String strNodeName = node2.getNodeName();
						if (strNodeName.equals("string")) {
							node1 = output2.item(k);
							output1 = node1.getChildNodes();
							node2 = output1.item(0);
							// Each match overwrites the field, so when the dict holds several
							// <string> values the last one in document order wins.
							lastPlistString = node2.getNodeValue();
						}
					}
				}
			}
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return lastPlistString;
	}

	/**
	 * Builds the full text of a request that this server sends to the client over the reversed
	 * connection: a POST /event with a plist body, or a bodyless GET for slideshow data. The
	 * branch is picked by the event name. Every plist carries the server's activeCount as
	 * sessionID. The X-Apple-Session-ID header uses the given sessionId; if that is null it is
	 * sent with a fixed value for iTunes clients and left out for the rest. isItunes also picks
	 * the Content-Type.
	 */
	private String buildEventResponse(String strEvent,String sessionId){
		String strResponse = "";
		// Exact "photo_stopped" or "slideshow_stopped": a stopped state whose category is
		// slideshow for the second name and photo for the first.
		if(strEvent.compareTo("photo_stopped") == 0 || strEvent.compareTo("slideshow_stopped") == 0){
			Logger.info("AirPlayHttpClient", "dealwithSlideShowResponse BuildEventResponsePackString "+strEvent);
			String strBody = "";
	        strBody += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	        strBody += "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">";
			strBody += "<plist version=\"1.0\">";
			strBody += "<dict>";
			if(strEvent.compareTo("slideshow_stopped") == 0){
				strBody += "<key>category</key>";
				strBody += "<string>slideshow</string>";
			}else{
				strBody += "<key>category</key>";
				strBody += "<string>photo</string>";
			}
			
			strBody += "<key>sessionID</key>";
			// The number sent as sessionID is read at build time, so two events built at different
			// moments can carry different values if the count changes in between.
			strBody += "<integer>"+(((AirPlayHttpServer)server).activeCount.get())+"</integer>";
			strBody += "<key>state</key>";
			strBody += "<string>stopped</string>";
			strBody += "</dict>";
			strBody += "</plist>";
			
	        strResponse = "POST " + "/event" + " " + "HTTP/1.1" + "\r\n";
	    	strResponse += "Content-Type" + ":" + " " + (isItunes ? "application/x-apple-plist" : "text/x-apple-plist+xml") + "\r\n";
	    	// Content-Length counts bytes from getBytes(); this body is plain ASCII, so bytes and
	    	// characters match.
	    	strResponse += "Content-Length" + ":" + " " + strBody.getBytes().length + "\r\n";
	    	if (sessionId != null) {
		      strResponse = strResponse + "X-Apple-Session-ID" + ":" + " " + sessionId + "\r\n";
		    }
		    else if (isItunes) {
		      strResponse = strResponse + "X-Apple-Session-ID" + ":" + " "  + "00000000-0000-0000-0000-000000000000" + "\r\n";
		    }
	    	strResponse += "\r\n";
	    	strResponse += strBody;
		}else if(strEvent.compareTo("slideshow_getdata") == 0){
			Logger.info("AirPlayHttpClient", "dealwithSlideShowResponse BuildEventResponsePackString "+strEvent);
			strResponse = "GET " + "/slideshows/1/assets/1" +  " " + "HTTP/1.1" + "\r\n";
			strResponse += "Accept" + ":" + " " + "application/x-apple-plist" + "\r\n";
			strResponse += "Content-Length" + ":" + " " + "0" + "\r\n";
			if (sessionId != null) {
			      strResponse = strResponse + "X-Apple-Session-ID" + ":" + " " + sessionId + "\r\n";
			}
			else if (isItunes) {
				strResponse += "X-Apple-Session-ID" + ":" + " " + "00000000-0000-0000-0000-000000000000" + "\r\n";
			}
		   	strResponse += "\r\n";
		}else if(strEvent.startsWith("slideshow_playing") || strEvent.startsWith("slideshow_stopped")){
			String strId = strEvent.substring(strEvent.length()-1);
			Logger.info("AirPlayHttpClient", "dealwithSlideShowResponse BuildEventResponsePackString  "+strEvent+" "+strId);
			String strBody = "";
	        strBody += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	        strBody += "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">";
			strBody += "<plist version=\"1.0\">";
			strBody += "<dict>";
			strBody += "<key>category</key>";
			strBody += "<string>photo</string>";
			strBody += "<key>lastAssetID</key>";
			strBody += "<integer>"+strId+"</integer>";
			
			strBody += "<key>sessionID</key>";
			strBody += "<integer>"+(((AirPlayHttpServer)server).activeCount.get())+"</integer>";
			strBody += "<key>state</key>";
			// The state follows the name prefix: playing for slideshow_playing, stopped for
			// anything that matched slideshow_stopped.
			if(strEvent.startsWith("slideshow_playing")){
				strBody += "<string>playing</string>";
			}else{
				strBody += "<string>stopped</string>";
			}
			strBody += "</dict>";
			strBody += "</plist>";
		
	        strResponse = "POST " + "/event" + " " + "HTTP/1.1" + "\r\n";
	    	strResponse += "Content-Type" + ":" + " " + (isItunes ? "application/x-apple-plist" : "text/x-apple-plist+xml") + "\r\n";
	    	strResponse += "Content-Length" + ":" + " " + strBody.getBytes().length + "\r\n";
	    	if (sessionId != null) {
		      strResponse = strResponse + "X-Apple-Session-ID" + ":" + " " + sessionId + "\r\n";
		    }
		    else if (isItunes) {
		      strResponse = strResponse + "X-Apple-Session-ID" + ":" + " "  + "00000000-0000-0000-0000-000000000000" + "\r\n";
		    }
	    	strResponse += "\r\n";
	    	strResponse += strBody;
		}else if(strEvent.compareTo("unknown_stopped") == 0){
			String strBody = "";
	        strBody += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	        strBody += "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">";
			strBody += "<plist version=\"1.0\">";
			strBody += "<dict>";	
			strBody += "<key>sessionID</key>";
			strBody += "<integer>"+(((AirPlayHttpServer)server).activeCount.get())+"</integer>";
			strBody += "<key>state</key>";
			strBody += "<string>stopped</string>";
			strBody += "</dict>";
			strBody += "</plist>";
		
	        strResponse = "POST " + "/event" + " " + "HTTP/1.1" + "\r\n";
	    	strResponse += "Content-Type" + ":" + " " + (isItunes ? "application/x-apple-plist" : "text/x-apple-plist+xml") + "\r\n";
	    	strResponse += "Content-Length" + ":" + " " + strBody.getBytes().length + "\r\n";
	    	if (sessionId != null) {
		      strResponse = strResponse + "X-Apple-Session-ID" + ":" + " " + sessionId + "\r\n";
		    }
		    else if (isItunes) {
		      strResponse = strResponse + "X-Apple-Session-ID" + ":" + " "  + "00000000-0000-0000-0000-000000000000" + "\r\n";
		    }
	    	strResponse += "\r\n";
	    	strResponse += strBody;
		}else{
			Logger.error("AirPlayHttpServer", "BuildEventResponsePackString strState : " + strEvent);
			String strBody = "";
	        strBody += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	        strBody += "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">";
			strBody += "<plist version=\"1.0\">";
			strBody += "<dict>";
			strBody += "<key>category</key>";
			strBody += "<string>video</string>";
			strBody += "<key>sessionID</key>";
			strBody += "<integer>"+(((AirPlayHttpServer)server).activeCount.get())+"</integer>";
			strBody += "<key>state</key>";
			// The event name is inserted unescaped, so it has to be valid plist text.
			strBody += "<string>"+strEvent+"</string>";
			strBody += "</dict>";
			strBody += "</plist>";
	        
			strResponse = "POST " + "/event" + " " + "HTTP/1.1" + "\r\n";
	    	strResponse += "Content-Type" + ":" + " " + (isItunes ? "application/x-apple-plist" : "text/x-apple-plist+xml") + "\r\n";
	    	strResponse += "Content-Length" + ":" + " " + strBody.getBytes().length + "\r\n";
	    	if (sessionId != null) {
		      strResponse = strResponse + "X-Apple-Session-ID" + ":" + " " + sessionId + "\r\n";
		    }
		    else if (isItunes) {
		      strResponse = strResponse + "X-Apple-Session-ID" + ":" + " "  + "00000000-0000-0000-0000-000000000000" + "\r\n";
		    }
	    	strResponse += "\r\n";
	    	strResponse += strBody;
		}
		return strResponse;
	}
	
	/**
	 * Pulls Content-Location and Start-Position from a /play body and posts them as a VideoItem
	 * with the client address. A binary plist is read with PropertyListParser. A text/parameters
	 * body, or a body with no Content-Type, is scanned line by line. Any other Content-Type leaves
	 * the location empty, so nothing is posted. postAndWait means the caller's 200 reply is
	 * written only after this returns. An InterruptedException from it is passed on to
	 * dealWithPlay.
	 */
	private void postPlayParameters(byte[] body) throws InterruptedException
	{
		String strRemoteContentLocation = "";
		// Header names are looked up in upper case, as in every other header lookup in this class.
		String strContentType = (String)parser.getHeaders().get("CONTENT-TYPE");
		float startPosition = 0;
		if (strContentType != null) {
			if (strContentType.compareTo("application/x-apple-binary-plist") == 0) {
				try {
					// A plist without Content-Location gives a null NSString; the exception that
					// follows is caught below, the location stays empty, and no VideoItem is
					// posted.
					NSDictionary plist = (NSDictionary) PropertyListParser.parse(body);

					if (plist.containsKey("Start-Position")) {
						NSNumber startValue = (NSNumber)plist
								.objectForKey("Start-Position");
						// Start-Position is optional and defaults to 0.
						startPosition = startValue.floatValue();
					}
					NSString contentLocation = (NSString) plist
							.objectForKey("Content-Location");

					strRemoteContentLocation = contentLocation.toString();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} 
			} else if (strContentType.compareTo("text/parameters") == 0) {
				String parameter = new String(body);

				int position = parameter.indexOf("Content-Location:");
				// The location ends at the first newline after it.
				int end = parameter.indexOf("\n", position);
				if ((position != -1) && (end != -1)) {
					// 17 is the length of "Content-Location:"; trim removes the space after it and
					// any "\r" before the newline.
					strRemoteContentLocation = parameter.substring(position + 17, end).trim();
				}else{
					strRemoteContentLocation = "";
				}
				// 15 is the length of "Start-Position:". A key on the last line with no newline
				// after it is not read, so the start position stays 0.
				position = parameter.indexOf("Start-Position:");
				end = parameter.indexOf("\n", position);
				if ((position != -1) && (end != -1)) {
					String midbuff = parameter.substring(position + 15, end);
					startPosition = Float.parseFloat(midbuff.trim());
				}
			}
		} else {
			// With no Content-Type the body is treated as text/parameters, using the same scan and
			// offsets.
			String parameter = new String(body);
			int position = parameter.indexOf("Content-Location:");
			int end = parameter.indexOf("\n", position);
			if ((position != -1) && (end != -1)) {
				strRemoteContentLocation = parameter.substring(position + 17,
						end).trim();
			}
			position = parameter.indexOf("Start-Position:");
			end = parameter.indexOf("\n", position);
			if ((position != -1) && (end != -1)) {
				String midbuff = parameter.substring(position + 15, end);
				startPosition = Float.parseFloat(midbuff.trim());
			}
		}

		// Only a non-empty location starts playback; otherwise the caller still answers 200
		// without posting anything.
		if(strRemoteContentLocation.compareTo("") != 0){
			VideoItem itemInput = new VideoItem();
			itemInput.setUrl(strRemoteContentLocation);
			itemInput.setStartPosition(startPosition);
			itemInput.setSourceAddress(ipAddress);
			PostUtil.postAndWait(itemInput);
		}
	}
	
	/**
	 * Set when processSlideshowData sees a stop event. It makes the next complete message read
	 * from the client be dropped instead of shown, and is then cleared.
	 */
	boolean m_bStopped = false;
	/**
	 * Handles bytes read from the reversed connection in slideshow mode. They are appended to
	 * `parser`, and each message it completes is handled in turn. A body with a non-zero
	 * Content-Length is a plist whose "data" entry holds image bytes; these are decoded and posted
	 * as a PhotoItem. strEvent is the event processReverse polled in the same pass, and may be
	 * null.
	 */
	private void processSlideshowData(byte []data,int len,String strEvent){
		if("slideshow_stopped".equals(strEvent) || "photo_stopped".equals(strEvent)){
			m_bStopped = true;
		}
		Bitmap thumbnailBmp = null;
		parser.appendBody(data, len);
		byte[] body = null;
		// The loop runs as long as parse() returns 0, taking one completed message per pass.
		while (parser.parse() == 0) {
			Map header = parser.getHeaders();
			String strValue = (String) header
					.get(new String("Content-Length")
							.toUpperCase()); // 发送的照片数据 长度
			// A Content-Length of "0" skips decoding. thumbnailBmp is declared outside the loop,
			// so such a message posts the bitmap decoded earlier in this call, or null if there
			// was none.
			boolean bcontainvideo = strValue.equals("0");
			if (!bcontainvideo) {
				body = parser.getBody();
				Logger.info("AirPlayHttpClient", "dealwithSlideShowResponse PARSE_COMPLETE  "+body.length+" "+strValue+" "+body);
				try {
					NSDictionary plist = (NSDictionary) PropertyListParser.parse(body);
					NSData contentData = (NSData) plist.objectForKey("data");

					byte[] buffer = contentData.bytes();

					thumbnailBmp = BitmapLoader.decodeBytes(buffer, 0,buffer.length);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				} catch (OutOfMemoryError error) {
					error.printStackTrace();
					thumbnailBmp = null;
				}
			}
			
			
			// After a stop event, the first message completed afterwards is not displayed; the
			// parser is reset before the loop tries again.
			if(m_bStopped){
				m_bStopped = false;
				parser.reset();
				continue;
			}
			PhotoItem itemInput = new PhotoItem();
			itemInput.setBitmap(thumbnailBmp);
			PostUtil.post(itemInput);

		}
	}
	
	/**
	 * Writes the /server-info reply from a DeviceInfoCommand's fields as an XML plist with
	 * deviceid, features, model, protovers and srcvers. The body is built first so that its byte
	 * length can go into Content-Length.
	 */
	private boolean sendServiceInfo(DeviceInfoCommand itemInput) {
		boolean bRet = false;
		Logger.debug("AirPlayHttpClient", "sendServiceInfoToClient==========");
		StringBuilder buf = new StringBuilder("HTTP/1.1 200 ok\r\n");
		StringBuilder msgBody = new StringBuilder(
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n")
				.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"\r\n")
				.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\r\n")
				.append("<plist version=\"1.0\">\r\n").append("<dict>\r\n")
				.append("<key>deviceid</key>\r\n")
				.append("<string>" + itemInput.getDeviceId() + "</string>\r\n")
				.append("<key>features</key>\r\n")
				.append("<string>" + itemInput.getFeatures() + "</string>\r\n")
				.append("<key>model</key>\r\n")
				.append("<string>" + itemInput.getModel() + "</string>\r\n")
				.append("<key>protovers</key>\r\n")
				.append("<string>" + itemInput.getProtocolVersion() + "</string>\r\n")
				.append("<key>srcvers</key>\r\n")
				.append("<string>" + itemInput.getSourceVersion() + "</string>\r\n")
				.append("</dict>\r\n").append("</plist>\r\n");
		buf.append("Content-Type: ").append("text/x-apple-plist+xml").append("\r\n");
		// getBytes() uses the default charset. If a device field holds non-ASCII text, the byte
		// count depends on that charset and not on the character count.
		buf.append("Content-Length" + ": ")
				.append(msgBody.toString().getBytes().length).append("\r\n");
		buf.append("Connection" + ": ").append("keep-alive").append("\r\n");
		buf.append("Server: MediaRenderServer").append("\r\n");
		buf.append("Date: ").append(formatDate()).append("\r\n");
		buf.append("\r\n").append(msgBody);
		bRet = write(buf.toString(), ((AirPlayHttpServer) server).requestTimeout);
		return bRet;
	}
	
	/**
	 * Writes the /playback-info reply from a VideoCommand. Each loaded or seekable range becomes a
	 * dict with duration and start. For example, a loaded range starting at 0.0 and lasting 30.5
	 * gives <dict><key>duration</key><real>30.5</real><key>start</key><real>0.0</real></dict>. A
	 * null range list leaves its array empty. The return value is whatever `write` reports.
	 */
	private boolean sendPlaybackInfo(VideoCommand item)
    {
		boolean bRet = true;
        StringBuilder buf = new StringBuilder("HTTP/1.1 200 ok\r\n");
        StringBuilder msgBody = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n")
        .append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\r\n")
        .append("<plist version=\"1.0\">\r\n")
        .append("<dict>\r\n");
        msgBody.append("<key>duration</key>\r\n");  
        msgBody.append("<real>" + String.valueOf(item.getDuration()) + "</real>\r\n");
        msgBody.append("<key>loadedTimeRanges</key>\r\n")       
        .append("<array>\r\n");
        String strInfo1 = "";
        String strInfo2 = "";
        // Plist booleans are written as empty <true /> or <false /> elements.
        String strInfo3 = item.isPlaybackBufferEmpty() ? "<true />" :"<false />";
        String strInfo4 = item.isPlaybackBufferFull() ? "<true />" :"<false />";
        String strInfo5 = item.isReadyToPlay() ? "<true />" :"<false />";
        
        if(item.getLoadedTimeRanges() != null)
        {
        	for(int i=0; i < item.getLoadedTimeRanges().size(); i++)
               {
            	   TimeRange time = (TimeRange)item.getLoadedTimeRanges().get(i);
                   strInfo2 = strInfo2 + "<dict>\r\n";
                   strInfo2 = strInfo2 + "<key>duration</key>\r\n";
                   strInfo2 = strInfo2 + "<real>" + String.valueOf(time.duration) + "</real>" + "\r\n";
                   strInfo2 = strInfo2 + "<key>start</key>\r\n";
                   strInfo2 = strInfo2 + "<real>" + String.valueOf(time.start) + "</real>" + "\r\n";
                   strInfo2 = strInfo2 + "</dict>\r\n";
               }
        }
        if( item.getSeekableTimeRanges() != null)
        {
        	for(int i=0; i < item.getSeekableTimeRanges().size(); i++)
               {
        		TimeRange time = (TimeRange)item.getSeekableTimeRanges().get(i);
                   strInfo1 = strInfo1 + "<dict>\r\n";
                   strInfo1 = strInfo1 + "<key>duration</key>\r\n";
                   strInfo1 = strInfo1 + "<real>" + String.valueOf(time.duration) + "</real>" + "\r\n";
                   strInfo1 = strInfo1 + "<key>start</key>\r\n";
                   strInfo1 = strInfo1 + "<real>" + String.valueOf(time.start) + "</real>" + "\r\n";
                   strInfo1 = strInfo1 + "</dict>\r\n";
               }
        }
        // Keys are appended in alphabetical order. Loaded ranges go here, and seekable ranges go
        // in the last array.
        msgBody.append(strInfo2);
        msgBody.append("</array>\r\n");
        msgBody.append("<key>playbackBufferEmpty</key>\r\n");      
        msgBody.append( strInfo3 + "\r\n");
        msgBody.append("<key>playbackBufferFull</key>\r\n");
        msgBody.append(strInfo4 + "\r\n");
        msgBody.append("<key>playbackLikelyToKeepUp</key>\r\n");
        // playbackLikelyToKeepUp is reported as true no matter what the command holds.
        msgBody.append("<true />\r\n");
        msgBody.append("<key>position</key>\r\n");
        msgBody.append("<real>" + String.valueOf(item.getPosition()) + "</real>\r\n");
        msgBody.append("<key>rate</key>\r\n");
        msgBody.append("<real>" + String.valueOf(item.getRate()) + "</real>\r\n");
        msgBody.append("<key>readyToPlay</key>\r\n");
        msgBody.append(strInfo5 + "\r\n");
        msgBody.append("<key>seekableTimeRanges</key>\r\n");
        msgBody.append("<array>\r\n");
        msgBody.append(strInfo1);
        msgBody.append("</array>\r\n");
        msgBody.append("</dict>\r\n");
        msgBody.append("</plist>\r\n");

        buf.append("Content-Type: " + "text/x-apple-plist+xml" + "\r\n");
        buf.append("Content-Length" + ": "
                + String.valueOf(msgBody.toString().getBytes().length) + "\r\n");
        buf.append("Connection" + ": " + "keep-alive" + "\r\n");
        buf.append("Server: MediaRenderServer" + "\r\n");
        buf.append("Date: " + formatDate() + "\r\n");
        buf.append("\r\n");
        buf.append(msgBody);

        bRet = write(buf.toString(),((AirPlayHttpServer)server).requestTimeout);
        return bRet;
	}
	
	/**
	 * True when the User-Agent contains "ITUNES" in any case. sendScrubInfo sets it once per
	 * connection, and processReverse sets it on each reverse request. It picks the line break in
	 * the scrub reply, and the Content-Type and session header in buildEventResponse.
	 */
	boolean isItunes = false;
	boolean userAgentChecked = false;
	/**
	 * Writes the GET /scrub reply as text/parameters, with no line break after the last line.
	 * Example: duration 120.0 and position 5.5 give "duration: 120.0" (15 bytes) and "position:
	 * 5.5" (13 bytes), so Content-Length is 29 with "\n" and 30 with "\r\n".
	 */
	private boolean sendScrubInfo(ProgressCommand item)
    {
		boolean bRet = true;
        double duration = item.getDuration();
        double position = item.getPosition();
        String strDuration = "duration: " + String.valueOf(duration);
        String strPosition = "position: " + String.valueOf(position);

        // The line break between the two lines is added once it is known: "\r\n" for iTunes, else "\n".
        int contentLength = strDuration.getBytes().length + strPosition.getBytes().length;
        
        // The User-Agent is read only the first time on this connection; later requests reuse the
        // result.
        if(!userAgentChecked) {
	        String strUserAgent = (String)parser.getHeaders().get("User-Agent".toUpperCase());
	        if (strUserAgent != null)
	        {
	          isItunes = (strUserAgent.toUpperCase().indexOf("ITUNES") != -1);
	        }
	        userAgentChecked = true;
        }
        
        String strLineBreak = isItunes ? "\r\n"  : "\n";

        StringBuilder str = new StringBuilder();
        str.append("HTTP/1.1 200 OK").append("\r\n");
        str.append("Date: ").append(formatDate()).append("\r\n");
        str.append("Content-Type: ").append("text/parameters").append("\r\n");
        str.append("Content-Length" + ": ").append(contentLength + strLineBreak.length()).append("\r\n");
        str.append("\r\n");
        str.append(strDuration).append(strLineBreak);
        str.append(strPosition);

        bRet = write(str.toString(),((AirPlayHttpServer)server).requestTimeout);
        return bRet;
    }
	
	/**
	 * Builds a ToastHandler on the application's main looper with this client and the app context,
	 * and sends it an empty message whose `what` is 2001. hasMoreRequests ignores the returned
	 * true and answers /stream.xml with false, having written nothing.
	 */
	private boolean openStream()
    {
       
        Context appContext = (DMRApplication.getInstance()).getApplicationContext();
        
        streamHandler = new ToastHandler(this,DMRApplication.getInstance().getMainLooper(),appContext);
        streamHandler.sendEmptyMessage(2001);
        
        
        return true;
    }

	/**
	 * Writes nothing itself: it dispatches a DeviceInfoCommand that carries this client and
	 * returns true. The /server-info reply is written by sendServiceInfo when handleEvent receives
	 * that command.
	 */
	private boolean sendServerInfo(){

		Logger.debug("AirPlayHttpClient", "dealWithServerInfo");
		PostUtil.dispatchCommand(new DeviceInfoCommand(this));
		return true;
	}
	
	
	/**
    * 处理播放视频的请求
    * */
   private boolean dealWithPlay()
   {
       // Plays the /play body before answering. If the wait is interrupted, false is returned and
       // no 200 is written.
       boolean bResult = false;
	   String strResponse = "HTTP/1.1 200 ok\r\n";
       strResponse += "Connection" + ": " + "keep-alive" + "\r\n";
       strResponse += "Server: MediaRenderServer" + "\r\n";
       strResponse += "Date: " + formatDate() + "\r\n";
       strResponse += "\r\n";

       // The body of the request now in `parser`, handed to postPlayParameters.
       byte[] body =  parser.getBody();
	   try {
		   postPlayParameters(body);
	} catch (InterruptedException e1) {
		return bResult;
	}       
       bResult = write(strResponse,((AirPlayHttpServer)server).requestTimeout);

       return bResult; 
   }
   
  
  /**
    * 继续播放
    * */
   private boolean resumePlayback()
   {
       // Resumes by posting rate 1.0 and waiting for it before the 200 is sent. An interrupted
       // wait returns false with no reply.
       boolean bResult = false;
       String strResponse = "HTTP/1.1 200 ok\r\n";
       strResponse += "Connection" + ": " + "keep-alive" + "\r\n";
       strResponse += "Server: MediaRenderServer" + "\r\n";
       strResponse += "Date: " + formatDate() + "\r\n";
       strResponse += "\r\n";
       
       RateCommand itemInput = new RateCommand();
       itemInput.setRate(1.0F);
       try {
		PostUtil.postAndWait(itemInput);
	} catch (InterruptedException e1) {
		return bResult;
	}
       bResult = write(strResponse,((AirPlayHttpServer)server).requestTimeout);

       return bResult; 
   }
   
   /**
   * 暂停
   * */
  private boolean pausePlayback()
  {
      // Pauses by posting rate 0.0; as with resume, the 200 follows the completed post, and an
      // interruption returns false without a reply.
      boolean bResult = false;
      
      String strResponse = "HTTP/1.1 200 ok\r\n";
      strResponse += "Connection" + ": " + "keep-alive" + "\r\n";
      strResponse += "Server: MediaRenderServer" + "\r\n";
      strResponse += "Date: " + formatDate() + "\r\n";
      strResponse += "\r\n";
      
      RateCommand itemInput = new RateCommand();
      itemInput.setRate(0.0F);
      try {
		PostUtil.postAndWait(itemInput);
	} catch (InterruptedException e1) {
		return bResult;
	}
      bResult = write(strResponse,((AirPlayHttpServer)server).requestTimeout);

      return bResult;
  }
   
   /**
    * Handles /rate values other than exactly 1.000000 and 0.000000. The text after the last
    * "value=" is parsed, for example "/rate?value=0.500000" gives 0.5. The rate is only logged and
    * nothing is posted, so the reply is a plain 200.
    */
   private boolean dealWithRate(){
	   
	   boolean bRet =  false;
       String strResponse = "HTTP/1.1 200 ok\r\n";
       strResponse += "Connection" + ": " + "keep-alive" + "\r\n";
       strResponse += "Server: MediaRenderServer" + "\r\n";
       strResponse += "Date: " + formatDate() + "\r\n";
       strResponse += "\r\n";

       String strUri = parser.getUri();
       String strRate = strUri.substring(strUri.lastIndexOf("value=")+6);
       float rate = Float.parseFloat(strRate.trim());
       Logger.debug("AirPlayHttpClient", "dealwithforwardandbackward strUri:"+rate);
       bRet = write(strResponse,((AirPlayHttpServer)server).requestTimeout);
       return bRet;
   }
   
   /**
    * Sends a ConnectionClosedMessage flagged by the current session media type, then answers 200.
    * An interrupted wait on the video path returns false without a reply.
    */
   private boolean dealWithStop()
   {
       boolean bResult = false;
       
       String strResponse = "HTTP/1.1 200 ok\r\n";
       strResponse += "Connection" + ": " + "keep-alive" + "\r\n";
       strResponse += "Server: MediaRenderServer" + "\r\n";
       strResponse += "Date: " + formatDate() + "\r\n";
       strResponse += "\r\n";
       
       ConnectionClosedMessage itemInput = new ConnectionClosedMessage();
       
	   // Read under clientLock because the session media type is shared with other clients of the
	   // server.
	   MediaType media = null;
       try {
		((AirPlayHttpServer)server).clientLock.lockInterruptibly();
		media = ((AirPlayHttpServer)server).session.getMediaType();
           ((AirPlayHttpServer)server).clientLock.unlock();
	} catch (InterruptedException e1) {
		e1.printStackTrace();
	}
	   
       // A photo stop is posted without waiting; a video stop waits for the player before the 200
       // is sent. media stays null if the lock wait is interrupted, and that counts as a video stop.
       if(media == MediaType.PHOTO)
       {
    	   itemInput.setPhoto(true);
    	   PostUtil.post(itemInput);
       }
       else
       {   
    	   itemInput.setPhoto(false);
    	   try {
    		PostUtil.postAndWait(itemInput);
    	   } catch (InterruptedException e1) {
    		return bResult;
    	   }
       }
       // The 200 is written only after the stop message is posted, and after it completes for
       // video.
       bResult = write(strResponse,
               ((AirPlayHttpServer)server).requestTimeout);
       if(bResult){
    	   Logger.info("AirPlayHttpClient", "dealwithSlideShowResponse dealwithstop done");
    	   bResult = true;
       }
       return bResult;
   }
  
   /**
    * Dispatches a ProgressCommand carrying this client and returns true; sendScrubInfo writes the
    * reply when handleEvent receives that command.
    */
   private boolean requestScrub()
   {
       PostUtil.dispatchCommand(new ProgressCommand(this));
       return true;
   }
   
   /**
    * Seeks to the number after the last "position=" in the URI; "/scrub?position=42.5" seeks to
    * 42.5. The SeekCommand is waited on before the 200. A URI without "position=", or an
    * interrupted wait, returns false with nothing written.
    */
   private boolean dealWithScrub()
   {
       boolean bResult = false;

       String strUri = parser.getUri();
       Logger.debug("AirPlayHttpClient", "dealwithpostscrub strUri:"+strUri);
       if(strUri.lastIndexOf("position=")==-1)
       {
    	   return bResult;
       }
       String strPosition = strUri.substring(strUri.lastIndexOf("position=")+9);
       Logger.debug("AirPlayHttpClient", "dealwithpostscrub positionStr:"+strPosition);
       SeekCommand itemInput = new SeekCommand();
       float position = Float.parseFloat(strPosition.trim());
       Logger.debug("AirPlayHttpClient", "dealwithpostscrub position:"+position);
       itemInput.setPosition(position);
       try {
		PostUtil.postAndWait(itemInput);
	} catch (InterruptedException e1) {
		return bResult;
	}

       String strResponse = "HTTP/1.1 200 ok\r\n";
       strResponse += "Connection" + ": " + "keep-alive" + "\r\n";
       strResponse += "Server: MediaRenderServer" + "\r\n";
       strResponse += "Date: " + formatDate() + "\r\n";
       strResponse += "\r\n";

       bResult = write(strResponse,((AirPlayHttpServer)server).requestTimeout);
       return bResult;
   }
   
   /**
    * Dispatches a VideoCommand carrying this client and returns true; sendPlaybackInfo writes the
    * reply when handleEvent receives it.
    */
   private boolean requestPlaybackInfo()
   {
       PostUtil.dispatchCommand(new VideoCommand(this));
       return true;
   }
   
   /**
    * Answers GET /slideshow-features with a fixed plist that offers a single theme, keyed and
    * named "Ordinary".
    */
   private boolean sendSlideshowFeatures(){
	   final String slideshowFeaturesXML = 
			   "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
             + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"\r\n"
             + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\r\n"
             + "<plist version=\"1.0\">\r\n"
             + "<dict>\r\n"
             + "<key>themes</key>\r\n"
             + "<array>\r\n<dict>\r\n"
             + "<key>key</key>\r\n"
             + "<string>Ordinary</string>\r\n"
             + "<key>name</key>\r\n"
             + "<string>Ordinary</string>\r\n"
             + "</dict>\r\n"
             + "</array>\r\n"
             + "</dict>\r\n"
             + "</plist>\r\n";


        StringBuilder header = new StringBuilder("HTTP/1.1 200 ok\r\n");
        
      
        header.append("Content-Type: ").append("text/x-apple-plist+xml").append("\r\n");
        // Body length in bytes; the XML is ASCII, so this equals its character count.
        header.append("Content-Length" + ": ")
       .append(slideshowFeaturesXML.getBytes().length).append("\r\n");

        header.append("Connection" + ": ").append("keep-alive").append("\r\n");
        header.append("Server: MediaRenderServer").append("\r\n");
        header.append("Date: ").append(formatDate()).append("\r\n");
        header.append("\r\n").append(slideshowFeaturesXML);
        
        return write(header.toString(), ((AirPlayHttpServer) server).requestTimeout);
   }
   
   /**
    * Events polled by processReverse in slideshow mode (pollTimeoutMs of 20). It is a raw queue;
    * entries are cast to String when taken.
    */
   LinkedBlockingQueue slideshowQueue = new LinkedBlockingQueue();
   /**
    * Events polled by processReverse when an event client was present at the start of the reverse
    * request. Entries are cast to String.
    */
   LinkedBlockingQueue photoQueue = new LinkedBlockingQueue();
   
   /**
    * Set at the start of each reverse request to whether session.currentEventClient was non-null;
    * it makes processReverse poll photoQueue.
    */
   boolean m_bHasActiveAsset = false;
   /**
    * Handles PUT /slideshows/1. The plist state string ("playing" or "stopped") is posted as a
    * SlideshowStateCommand and waited on. For "stopped" there is a further one-second pause. Every
    * path that is not interrupted ends with a 200 reply holding an empty dict.
    */
   private   boolean dealWithSlideShows()
   {
       boolean bResult = false;

       byte[] body = null;
       String strContentType = (String)parser.getHeaders().get("CONTENT-TYPE");
       String commandstring = null;
       // Any other or no Content-Type leaves commandstring null: no state is posted, the reply is sent.
       if("text/x-apple-plist+xml".equals(strContentType)){
    	   body = parser.getBody();
    	   String strValue = new String(body);
    	   // Returns the last top-level string in the body's dict. If there is none, the value
    	   // from an earlier call is returned, since parseSessionId keeps it in a field.
    	   commandstring = parseSessionId(strValue);
       }
       
       Logger.info("AirPlayHttpClient", "dealwithSlideShowResponse dealWithSlideShows1 "+commandstring);
       // Any other state string is only logged; nothing is posted for it.
       if("playing".equals(commandstring) || "stopped".equals(commandstring)){
    	   SlideshowStateCommand itemInput = new SlideshowStateCommand();
    	   itemInput.setState(commandstring);
    	   try {
			PostUtil.postAndWait(itemInput);
    	   } catch (InterruptedException e1) {
    		return bResult;
    	   }
       }
       
       if("stopped".equals(commandstring)){
    	   try {
			// An interrupted sleep is printed and the reply is still sent; the interrupt flag is
			// cleared by the exception.
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
       }
       String strResponse = "HTTP/1.1 200 ok\r\n";
       StringBuilder msgBody = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n")
       .append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"\r\n")
       .append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\r\n")
       .append("<plist version=\"1.0\">\r\n")
       .append("<dict/>\r\n")
       .append("</plist>\r\n");

       strResponse += "Content-Type: " + "text/x-apple-plist+xml" + "\r\n";
       strResponse += "Content-Length" + ": " + String.valueOf(msgBody.toString().getBytes().length) + "\r\n";
       strResponse += "Connection" + ": " + "keep-alive" + "\r\n";
       strResponse += "Server: MediaRenderServer" + "\r\n";
       strResponse += "Date: " + formatDate() + "\r\n";
       strResponse += "\r\n";
       strResponse += msgBody;
       Logger.info("AirPlayHttpClient", "dealwithSlideShowResponse dealWithSlideShows1 start");
       bResult = write(strResponse,
               ((AirPlayHttpServer)server).requestTimeout);
       if(bResult){
    	   Logger.info("AirPlayHttpClient", "dealwithSlideShowResponse dealWithSlideShows1 done");
    	   bResult =true;
       }
       return bResult;
   }
   
   /**
    * Plain 200 with no body and no Content-Length header. It answers the getProperty and
    * setProperty requests listed in hasMoreRequests.
    */
   private boolean sendSetPropertyOk()
   {

       StringBuilder strResponse = new StringBuilder("HTTP/1.1 200 ok\r\n");
  
       strResponse.append("Connection").append(": " + "keep-alive" + "\r\n");
       strResponse.append("Server: MediaRenderServer").append("\r\n");
       strResponse.append("Date: ").append(formatDate()).append("\r\n");
       strResponse.append("\r\n");

       return write(strResponse.toString(),((AirPlayHttpServer)server).requestTimeout);
   }

   /**
    * 404 with an explicit zero Content-Length, so the client does not wait for a body on the
    * kept-alive connection.
    */
   private boolean send404()
   {
       StringBuilder strResponse = new StringBuilder("HTTP/1.1 404 Not Found\r\n");
       strResponse.append("Connection").append(": ").append("keep-alive").append("\r\n");
       strResponse.append("Server: MediaRenderServer").append("\r\n");
       strResponse.append("Date: ").append(formatDate()).append("\r\n");
       strResponse.append("Content-Length").append(": ").append("0").append("\r\n");
       strResponse.append("\r\n");
       return write(strResponse.toString(),((AirPlayHttpServer)server).requestTimeout);
   }

   /**
    * 405 for methods other than the three that hasMoreRequests handles, which the Allow header
    * lists.
    */
   private boolean send405()
   {
       StringBuilder strResponse = new StringBuilder("HTTP/1.1 405 Method Not Allowed\r\n");
       strResponse.append("Allow: GET,POST,PUT\r\n");
       strResponse.append("Connection").append(": ").append("keep-alive").append("\r\n");
       strResponse.append("Server: MediaRenderServer").append("\r\n");
       strResponse.append("Date: ").append(formatDate()).append("\r\n");
       strResponse.append("Content-Length").append(": ").append("0").append("\r\n");
       strResponse.append("\r\n");
       return write(strResponse.toString(),((AirPlayHttpServer)server).requestTimeout);
   }

   /**
    * 处理投送照片的请求
    * */
  private boolean dealWithPutPhoto(){
  		// Handles PUT /photo. A missing header map, Content-Length or body returns false with no
  		// reply. X-Apple-AssetAction picks the path. cacheOnly decodes and caches without showing.
  		// displayCached shows the cached bitmap, or answers 412 when the key is not cached. No
  		// action decodes, caches and shows. Any other action posts nothing but still gets the 200.
  		Logger.info("AirPlayHttpClient", "dealWithPutPhoto in");
  		boolean bRet = false;
        Map header = parser.getHeaders();
        if(header == null)
        {
        	return bRet;
        }
        String strContentLength = (String)header.get("CONTENT-LENGTH");

        if(strContentLength == null)
        {
        	return bRet;
        }
        else
        {
        	byte[] photoData = parser.getBody();
            if(photoData == null)
            {
            	return bRet;
            }

            int nContentLen = Integer.parseInt(strContentLength);
            // A negative Content-Length, or one larger than the body, is clamped to the body
            // length; 5000 with a 4096-byte body decodes 4096 bytes.
            if(nContentLen < 0 || nContentLen > photoData.length)
            {
            	nContentLen = photoData.length;
            }
            String strTransition = (String)header.get("X-APPLE-TRANSITION");
            //照片ID
            String strAssetKey = (String)header.get("X-APPLE-ASSETKEY");
            String strAssetAction = (String)header.get("X-APPLE-ASSETACTION");

            PhotoItem item = new PhotoItem();
            item.setTransition(strTransition);
            item.setAssetKey(strAssetKey);
            item.setAssetAction(strAssetAction);
            // The PhotoItem carries the transition, asset key, action and client address even when
            // no bitmap is attached.
            item.setSourceAddress(ipAddress);

            if(strAssetAction != null)
            {
                if(strAssetAction.equalsIgnoreCase("cacheOnly"))
                {
                    Bitmap bmp1= BitmapLoader.decodeBytes(photoData,0,nContentLen);
                    // A cacheOnly photo is decoded and stored under its asset key without a
                    // PhotoItem being posted, so a later displayCached with the same key can show
                    // it.
                    thumbnailCache.putBitmap(strAssetKey, bmp1);
                }
                else if(strAssetAction.equalsIgnoreCase("displayCached"))
                {
                    if(thumbnailCache.getBitmap(strAssetKey) == null)
                    {
                    	boolean bResult = false;
                        // Precondition failure for an asset key that was never cached: the status
                        // line has no reason phrase and only a Date header follows.
                        String strResponse = "HTTP/1.1 412 " + "\r\n";

                        strResponse = strResponse + "Date: ";
                        strResponse = strResponse +
                                formatDate() + "\r\n";
                        strResponse = strResponse + "\r\n";

                        bResult = write(strResponse,((AirPlayHttpServer)server).requestTimeout);
                        return bResult;
                    }
                    item.setBitmap(thumbnailCache.getBitmap(strAssetKey));
                    PostUtil.post(item);
                }

            }
            else
            {
                // With no action, the photo is decoded, cached under its key and posted for
                // display.
                Bitmap bmp = BitmapLoader.decodeBytes(photoData,0,nContentLen);
                thumbnailCache.putBitmap(strAssetKey, bmp);
                item.setBitmap(bmp);
                PostUtil.post(item);         }
            
            StringBuilder strResponse = new StringBuilder("HTTP/1.1 200 ok\r\n");
            strResponse.append("Connection").append(": ").append("keep-alive").append("\r\n");
            strResponse.append("Server: MediaRenderServer").append("\r\n");
            strResponse.append("Date: ").append(formatDate()).append("\r\n");
            strResponse.append("\r\n");
            bRet =write(strResponse.toString(),
                       ((AirPlayHttpServer)server).requestTimeout);
           
           return bRet;
        }
	}
  /**
   * Builds an HTTP date such as "Tue, 05 Mar 2024 14:07:09 GMT" in GMT. Locale.US keeps day and
   * month names in English. A new formatter is made on every call, so no instance is shared
   * between threads.
   */
  private String formatDate(){
   	 SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
   	 format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = new Date();
        String str = format.format(date);
        return str;
  }
  
  // Switches the connection to reverse mode and pushes queued events to the client
  private boolean processReverse(){
	  // An X-Apple-Purpose of "slideshow" sets the poll timeout to 20 ms; anything else, or no
	  // header, sets it to 1000 ms. Later code treats a value of 20 as the sign of slideshow mode:
	  // it picks slideshowQueue, reads image data, and changes which stop events are written or
	  // end the loop.
	  String strPurpose = (String)parser.getHeaders().get(new String("X-Apple-Purpose").toUpperCase());
	  if (strPurpose != null && "slideshow".equals(strPurpose)) {
		  pollTimeoutMs = 20;
	  } else {
		  pollTimeoutMs = 1000;
	  }
	  
	  // Whether an event client exists is sampled once under the lock and is not re-read during
	  // the loop.
	  try {
		((AirPlayHttpServer)server).clientLock.lockInterruptibly();
		if (((AirPlayHttpServer) server).session.currentEventClient != null) {
			m_bHasActiveAsset = true;
		} else {
			m_bHasActiveAsset = false;
		}
		((AirPlayHttpServer)server).clientLock.unlock();
	  } catch (InterruptedException e1) {
		return false;
	  }
	  
	  Logger.debug("AirPlayHttpClient", "processReverse");
	  // The 101 reply must go out before any event is pushed; if it cannot be written, the method
	  // returns false at once.
	  if (!write("HTTP/1.1 101 Switching Protocols\r\n"
              + "Upgrade: PTTH/1.0\r\n"
              + "Connection: keep-alive\r\n"
              + "Content-Length: 0\r\n"
              + "Server: MediaRenderServer\r\n\r\n",((AirPlayHttpServer)server).requestTimeout))
      {
		  return false;
      }

      // Comes from the reverse request itself and is reused for every event sent on this
      // connection; it may be null.
      String sessionId = (String)parser.getHeaders().get(new String("X-Apple-Session-ID").toUpperCase());
      String strUserAgent = (String)parser.getHeaders().get(new String("User-Agent").toUpperCase());
      if (strUserAgent != null)
      {
          isItunes = (strUserAgent.toUpperCase().indexOf("ITUNES") != -1);
      }
      Logger.info("AirPlayHttpClient", "processReverse ReversePurpose  " + strPurpose);
      
      // A single 4096-byte array is reused for every read; only the first buffer.position() bytes
      // of it are valid after a read.
      byte[] data = new byte[4096];
      ByteBuffer buffer = ByteBuffer.wrap(data);
      // Each pass checks for a stop request, polls one queue for up to pollTimeoutMs, pushes the
      // event if one arrived, then reads from the channel. The loop ends on interruption, end of
      // stream, an I/O error, or a stop event outside slideshow mode.
      while (!Thread.currentThread().isInterrupted())
      {
    	  try {
    		  // A quit request reports a stop event matching the session media type before leaving,
    		  // unless it is a forced (silent) quit.
    		  if (stopped) {
    			  if (!forceQuit) {
    				  ((AirPlayHttpServer)server).clientLock.lockInterruptibly();
    				  MediaType media = ((AirPlayHttpServer)server).session.getMediaType();
    				  ((AirPlayHttpServer)server).clientLock.unlock();
    				  String strStopEvent;
    				  if (media == MediaType.UNKNOWN) {
    					  strStopEvent = "unknown_stopped";
    				  } else if (media == MediaType.PHOTO) {
    					  strStopEvent = "photo_stopped";
    				  } else {
    					  strStopEvent = "stopped";
    				  }
    				  Logger.debug("AirPlayHttpClient", "send protocol string envet start:" + strStopEvent);
    				  write(buildEventResponse(strStopEvent, sessionId), ((AirPlayHttpServer)server).requestTimeout);
    				  Logger.debug("AirPlayHttpClient", "send protocol string envet end:" + strStopEvent);
    			  }
    			  // A stop request always leaves the loop with false, whether or not an event was
    			  // written.
    			  return false;
    		  }
    		  
    		  // The queue is chosen by mode: slideshowQueue in slideshow mode, photoQueue if an
    		  // event client existed at the start, eventQueue otherwise.
    		  String strEvent;
    		  if (pollTimeoutMs == 20) {
    			  strEvent = (String) slideshowQueue.poll(pollTimeoutMs, TimeUnit.MILLISECONDS);
    		  } else if (m_bHasActiveAsset) {
    			  strEvent = (String) photoQueue.poll(pollTimeoutMs, TimeUnit.MILLISECONDS);
    		  } else {
    			  strEvent = eventQueue.poll(pollTimeoutMs, TimeUnit.MILLISECONDS);
    			  Logger.debug("AirPlayHttpClient", "eventQueue.poll:" + strEvent);
    		  }
    		  
    		  // A null event means the poll timed out; the pass goes straight on to the channel
    		  // read.
    		  if (strEvent != null) {
    			  Logger.debug("AirPlayHttpClient", "send string event start:" + strEvent);
    			  // Example: if "stopped" is the first event it is dropped silently; if "playing"
    			  // comes first, the flag clears and a later "stopped" is sent.
    			  boolean bStopEvent = strEvent.compareTo("stopped") == 0 || strEvent.compareTo("photo_stopped") == 0;
    			  if (m_bSkipFirstEvent && bStopEvent) {
    				  m_bSkipFirstEvent = false;
    				  continue;
    			  }
    			  m_bSkipFirstEvent = false;
    			  // "do_nothing" is consumed without writing, and `continue` also skips this
    			  // pass's channel read.
    			  if (strEvent.compareTo("do_nothing") == 0) {
    				  continue;
    			  }
    			  Logger.info("AirPlayHttpClient", "processReverse WriteString start ");
    			  if (strEvent.compareTo("slideshow_getdata") == 0) {
    				  // The parser is cleared before the GET goes out, so the client's reply
    				  // starts parsing from an empty buffer.
    				  parser.reset();
    			  }
    			  // `&&` binds tighter than `||`. Outside slideshow mode every event is written.
    			  // In slideshow mode, "photo_stopped" and "slideshow_stopped" are held back and
    			  // everything else is written.
    			  if (pollTimeoutMs != 20 || strEvent.compareTo("photo_stopped") != 0 && strEvent.compareTo("slideshow_stopped") != 0) {
    				  Logger.info("AirPlayHttpClient", "processReverse WriteString strEvent:" + strEvent);
    				  Logger.info("AirPlayHttpClient",
    						  "processReverse WriteString bRet:" + write(buildEventResponse(strEvent, sessionId), ((AirPlayHttpServer)server).requestTimeout));
    			  }
    			  Logger.debug("AirPlayHttpClient", "send string event end:" + strEvent);
    			  // Outside slideshow mode, "stopped", "photo_stopped" or "slideshow_stopped" ends
    			  // the reverse loop once handled. In slideshow mode the loop keeps running.
    			  if ((bStopEvent || strEvent.compareTo("slideshow_stopped") == 0) && pollTimeoutMs != 20) {
    				  return false;
    			  }
    		  }
    		  
    		  ((Buffer) buffer).clear();
    		  // Incoming bytes are read on every pass but handed on only in slideshow mode;
    		  // elsewhere they are discarded.
    		  int read = channel.read(buffer);
    		  if (read > 0 && pollTimeoutMs == 20) {
    			  // buffer.position() is the number of bytes this read placed at the start of
    			  // `data`.
    			  processSlideshowData(data, buffer.position(), strEvent);
    		  }
    		  // End of stream from the client forces every session client to quit before this loop
    		  // returns.
    		  if (read == -1) {
    			  stopAllAssets();
    			  return false;
    		  }
    	  } catch (InterruptedException e1) {
    		  return false;
    	  } catch (IOException e1) {
    		  try {
    			  stopAllAssets();
    		  } catch (InterruptedException e2) {
    			  return false;
    		  }
    		  return false;
    	  }
      }
	  return false;
  }
  
  
   
   /**
    * Copies the session's client list while holding clientLock, then sets forceQuit on each client
    * after the lock is released. When processReverse sees a stop request with forceQuit set, it
    * returns without sending the stop event.
    */
   private void stopAllAssets() throws InterruptedException
   {
       ((AirPlayHttpServer)server).clientLock.lockInterruptibly();
       AbsAirPlayHttpClient[] clients = ((AirPlayHttpServer)server).session.getClients();
       ((AirPlayHttpServer)server).clientLock.unlock();
	   
       for (int i = 0; i < clients.length; ++i)
       {
           clients[i].setForceQuit(true);
       }
   }


   /**
    * 0 until a reverse request sets it to 20 for slideshow or 1000 otherwise. It serves both as
    * the poll timeout and as the slideshow-mode test.
    */
   private int pollTimeoutMs = 0;
   
   
   /**
    * Sends the current request to its handler and returns that handler's result: usually whether
    * the reply was written, and false on an interrupted lock or a failed write. GET /stream.xml
    * and a finished reverse loop both give false.
    */
   @Override
   protected boolean hasMoreRequests() {
	   boolean bRet = false;
	   String strMethod = parser.getMethod();
       String strUri = parser.getUri();
       
      Logger.info("AirPlayHttpClient", "dealwithSlideShowResponse doResponse "+strUri);
       
       
       if (strMethod.compareTo("POST") == 0)
       {        
           if (strUri.compareTo("/reverse") == 0) 
           {
        	   bRet = processReverse();
           } 
           else if (strUri.compareTo("/play") == 0) 
           {
           
        	   // The media type is set to VIDEO under clientLock before playback starts, so
        	   // dealWithStop and the reverse loop see it. If the lock wait is interrupted, false
        	   // is returned with no reply.
        	   try {
				((AirPlayHttpServer)server).clientLock.lockInterruptibly();
				((AirPlayHttpServer)server).session.setMediaType(MediaType.VIDEO);
				((AirPlayHttpServer)server).clientLock.unlock();
        	   } catch (InterruptedException e) {
        		   return bRet;
        	   }

               bRet = dealWithPlay();
           }
           else if (strUri.compareTo("/rate?value=1.000000") == 0 )
           {
        	   try {
  				((AirPlayHttpServer)server).clientLock.lockInterruptibly();
  				((AirPlayHttpServer)server).session.setMediaType(MediaType.VIDEO);
  				((AirPlayHttpServer)server).clientLock.unlock();
          	   } catch (InterruptedException e) {
          		   return bRet;
          	   }

        	   bRet = resumePlayback();
           }
           
           else if(strUri.compareTo("/rate?value=0.000000")==0)
           {
        	   bRet = pausePlayback();
           }
           
           else if(strUri.length() >= 5 && strUri.substring(0 , 5).compareTo("/rate")==0)
           {
        	   bRet = dealWithRate();
           }
          
           else if (strUri.compareTo("/stop") == 0)
           {
        	   Logger.error("AirPlayHttpClient", "AirPlayHttpProtocol.APPLE_REQUEST_STOP=======");
        	   bRet = dealWithStop();
           } 
           else if (strUri.length() >= 6 && strUri.substring(0,6).compareTo("/scrub") == 0)
           {
        	   Logger.error("AirPlayHttpClient", "AirPlayHttpProtocol.APPLE_REQUEST_POST_SCRUB=======");
        	   bRet = dealWithScrub();
           }
           else if (strUri.compareTo("/getProperty?playbackAccessLog") == 0 || strUri.compareTo("/getProperty?playbackErrorLog") == 0)
           {
               bRet = sendSetPropertyOk();
           }
          
           else if (strUri.compareTo("/fp-setup") == 0|| strUri.compareTo("/fp-setup2") == 0)
           {
               bRet = send404();
           }
           else 
           {
               bRet = send404();
           }
       }
       else if (strMethod.compareTo("GET") == 0)
       {
           // Matched ignoring case. openStream's result is ignored and false is returned with no
           // reply written.
           if (strUri.compareToIgnoreCase("/stream.xml") == 0) 
           {
               openStream();
               bRet = false;
           } 
           else if (strUri.compareTo("/server-info") == 0) 
           {
               // The dispatching handlers return true at once; the reply is written later through
               // handleEvent.
               bRet = sendServerInfo();
           }
           else if (strUri.compareTo("/scrub") == 0) 
           {
               bRet = requestScrub();
           }
           else if (strUri.compareTo("/playback-info") == 0)
           {
               bRet = requestPlaybackInfo();
           }
           else if (strUri.compareTo("/slideshow-features") == 0)  
           {
               bRet = sendSlideshowFeatures();
           }
           else if(strUri.compareTo("/") == 0)
           {
        	   // A small status page whose heading shows the server's pendingCount.
        	   String response = "<html>"
	        		  +"<head>"
	        		  +"<title>"
	        		  +"AirPlay"
	        		  +"</title>"
	        		  +"</head>"
	        		  +"<body bgcolor=\"white\" text=\"black\">"
	        		  +"<center>"
	        		  +"<h1>连接数="+(((AirPlayHttpServer)server).pendingCount.get())+"</h1>"
	        		  +"</center>"
	        		  +"</body>"
	        		  +"</html>";
        	   String strResponse = "HTTP/1.1 200 OK\r\n";
        	   strResponse += "Server: MediaRenderServer\r\n";
        	   strResponse += "Content-Type: text/html;charset=UTF-8\r\n";
        	   strResponse += "Connection: keep-alive\r\n"; 
        	   // The page holds non-ASCII text, so the length comes from getBytes(); Android's
        	   // default charset is UTF-8, which matches the declared Content-Type.
        	   strResponse += "Content-Length: "+response.getBytes().length+"\r\n";
        	   strResponse += "\r\n";
        	   strResponse += response;
        	   bRet = write(strResponse,
                       ((AirPlayHttpServer)server).requestTimeout);
           }
           else
           {
               bRet = send404();
           }
       } else if (strMethod.compareTo("PUT") == 0) {
    	   // These setProperty requests are answered with an empty 200 and otherwise ignored.
    	   if(strUri.compareTo("/setProperty?forwardEndTime")==0 || strUri.compareTo("/setProperty?reverseEndTime")==0)
           {
        	   bRet = sendSetPropertyOk();
           }
           else if (strUri.compareTo("/photo") == 0) 
           {
        	   // The media type is set to PHOTO under clientLock before the photo is handled, so a
        	   // later stop posts a photo stop.
        	   try {
 				((AirPlayHttpServer)server).clientLock.lockInterruptibly();
 				((AirPlayHttpServer)server).session.setMediaType(MediaType.PHOTO);
 				((AirPlayHttpServer)server).clientLock.unlock();
         	   } catch (InterruptedException e) {
         		   return bRet;
         	   }
        	   
        	   bRet = dealWithPutPhoto();
           }
           else if (strUri.compareTo("/slideshows/1") == 0)
           {
               bRet = dealWithSlideShows();
           } 
           else 
           {
               bRet = send404();
           }
       } else {
           // Methods other than POST, GET and PUT get 405.
           bRet = send405();
       }
       return bRet;
   }
}
