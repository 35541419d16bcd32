/*
 * Turns a DIDL-Lite XML string into a list of MediaItem objects with a DOM parser. All container
 * elements are read first and then all item elements, so containers come before items in the list
 * whatever their order in the XML. For each entry it reads child elements by exact tag name,
 * collects resources and album arts, and sets audio, video and image flags from upnp:searchClass
 * or protocolInfo. An item's upnp:class decides which extra fields are copied onto it, and a parse
 * or encoding failure yields null instead of a list.
 */
package org.syvorix.metadata;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DidlParser {
	/**
	 * parse DIDL-Lite xml content return List<MediaItem> mediaItemList
	 * */
	public static List parse(String content) {
		// Raw list of MediaItem; it stays empty when the XML has no container or item elements.
		List items = new ArrayList();

		// Get a DocumentBuilderFactory
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities where the parser supports it
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
		}
		try {
			// Use the factory to get a DocumentBuilder
			DocumentBuilder db = dbf.newDocumentBuilder();

			// Now use the parse() method to parse an xml document
			// and return a Document object that you can work with
			if (content.contains("&") && !content.contains("&amp;")) {
				// Runs only when the text has an ampersand and no &amp; anywhere; each & that does
				// not start a known entity or numeric reference is escaped, so "R&B &lt;x&gt;"
				// becomes "R&amp;B &lt;x&gt;". Text holding any &amp; passes through unchanged.
				content = content.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
			}
			// Trimmed before encoding, because an XML declaration must be the very first thing in
			// the byte stream.
			Document document = db.parse(new ByteArrayInputStream(content.trim()
					.getBytes("UTF-8")));
			// Each container and item starts with these flags cleared; its search class or
			// protocolInfo sets them.
			boolean audio =false;
			boolean video = false;
			boolean image = false;

			// Matches the literal name "container" anywhere in the tree, in document order; a
			// prefixed name would not match.
			NodeList containers = document.getElementsByTagName("container");
			for (int i = 0; i < containers.getLength(); i++) {
				Node n = containers.item(i);
				String title = null;
				String upnpClass = null;
				String id = "";
				audio = video = image = false;

				NodeList childrens = n.getChildNodes();
				for (int j = 0; j < childrens.getLength(); j++) {
					String nodeName;
					Node node = childrens.item(j);
					// dc:title
					nodeName = node.getNodeName();
					if (nodeName.equals("dc:title")) {
						if (node.getFirstChild() != null)
							title = node.getFirstChild().getNodeValue();
						// The id is read only when a dc:title child is seen, so a container
						// without one keeps the empty id.
						id = n.getAttributes().getNamedItem("id").getNodeValue();
					} else if (nodeName.equals("upnp:class")) {
						if (node.getFirstChild() != null)
							upnpClass = node.getFirstChild().getNodeValue();
					}else if(nodeName.equals("upnp:searchClass")){
						if (node.getFirstChild() != null){
							String classType = node.getFirstChild().getNodeValue();
							// Several searchClass children can set several flags on one container,
							// and the prefix test makes object.item.audioItem.musicTrack count as
							// audio.
							if(classType.startsWith("object.item.audioItem")){
								audio = true;
							}else if(classType.startsWith("object.item.videoItem")){
								video = true;
							}else if(classType.startsWith("object.item.imageItem")){
								image = true;
							}
						}
					}
				}
				// Containers get only id, title, class and the flags; artist and album stay null.
				MediaItem item = new MediaItem(id, title, null, null, upnpClass);
				item.setAudio(audio);
				item.setVideo(video);
				item.setImage(image);
				items.add(item);
			}
			NodeList itemNodes = document.getElementsByTagName("item");

			for (int i = 0; i < itemNodes.getLength(); i++) {
				Node n = itemNodes.item(i);
				String title = null, artist = null,
						album = null, upnpClass = null, duration = null,
						subtitleType = null, subtitleUri = null;
				// Per-item accumulators, rebuilt for each item node; both lists keep document
				// order until album arts are sorted below.
				List resources = new LinkedList();
				List albumArts = new LinkedList();
				List performers = new LinkedList();
				String id="";
				audio = video = image = false;
				if (n.getAttributes().getNamedItem("id") != null) {
					id = n.getAttributes().getNamedItem("id")
							.getNodeValue();
				}

				NodeList childrens = n.getChildNodes();
				for (int j = 0; j < childrens.getLength(); j++) {
					String nodeName;
					Node node = childrens.item(j);
					// dc:title
					nodeName = node.getNodeName();
					if (nodeName.equals("dc:title")) {
						if (node.getFirstChild() != null)
							title = node.getFirstChild().getNodeValue();
					}
					// upnp:artist
					else if (nodeName.equals("upnp:artist")) {
						// AlbumArtist, any unrecognized role, or no role at all sets artist, while
						// Performer appends to performers; later artist-setting elements,
						// dc:creator included, overwrite earlier ones.
						if (node.getAttributes().getNamedItem("role") != null) {
							if (node.getAttributes().getNamedItem("role")
									.getNodeValue().equals("AlbumArtist")) {
								if (node.getFirstChild() != null)
									artist = node.getFirstChild().getNodeValue();
							} else if (node.getAttributes()
									.getNamedItem("role").getNodeValue()
									.equals("Performer")) {
								if (node.getFirstChild() != null)
									performers.add(node.getFirstChild()
											.getNodeValue());
							} else if (node.getAttributes()
									.getNamedItem("role").getNodeValue()
									.equals("Conductor")) {
								if (node.getFirstChild() != null)
									node.getFirstChild().getNodeValue();
							} else {
								if (node.getFirstChild() != null)
									artist = node.getFirstChild().getNodeValue();
							}
						} else {
							if (node.getFirstChild() != null)
								artist = node.getFirstChild().getNodeValue();
						}
					} else if (nodeName.equals("upnp:album")) {
						if (node.getFirstChild() != null)
							album = node.getFirstChild().getNodeValue();
					} else if (nodeName.equals("upnp:class")) {
						if (node.getFirstChild() != null)
							upnpClass = node.getFirstChild().getNodeValue();
					} else if (nodeName.equals("res")) {
						String resUri = null;
						String resSize = null;
						String resDuration = null;
						String resResolution = null;
						String resProtocolInfo = null;

						if (node.getFirstChild() != null)
							resUri = node.getFirstChild().getNodeValue();
						if (node.getAttributes().getNamedItem("size") != null)
							resSize = node.getAttributes().getNamedItem("size")
									.getNodeValue();
						if (node.getAttributes().getNamedItem("duration") != null)
							resDuration = node.getAttributes()
									.getNamedItem("duration").getNodeValue();
						// The item duration ends up as the last res duration seen; a differing
						// value is only logged.
						if (resDuration != null) {
							if (duration != null&&!duration.equals(resDuration)) {
								DlnaLog.debug("DlnaControl","duration not the same:" + duration +","+ resDuration);
							}
							duration = resDuration;
						}
						if (node.getAttributes().getNamedItem("resolution") != null)
							resResolution = node.getAttributes()
									.getNamedItem("resolution").getNodeValue();
						if (node.getAttributes().getNamedItem("protocolInfo") != null){
							resProtocolInfo = node.getAttributes()
									.getNamedItem("protocolInfo")
									.getNodeValue();
							// With no media type known yet, protocolInfo decides this item's. Video is
							// tested before audio, then image.
							if(!audio&&!video&&!image){
								Log.w("CurrentURIMetaData","Item Count:"+items.size()+", Check MetaData Type from protocolInfo:"+resProtocolInfo);
								if(resProtocolInfo.contains("video")){
									video = true;
								}else if(resProtocolInfo.contains("audio")){
									audio = true;
								}else if(resProtocolInfo.contains("image")){
									image = true;
								}
							}
						}
						// upnpClass here holds only what has been read so far, so this filter
						// drops an image/ resource of a videoItem only when upnp:class comes
						// before the res element; every other res, even one without a URI, is
						// kept.
						if (!(upnpClass != null
								&&upnpClass.startsWith("object.item.videoItem")
								&& resProtocolInfo!=null&&resProtocolInfo.contains("image/"))) {
							resources.add(new MediaResource(resUri, resSize,
									resDuration, resResolution, resProtocolInfo));
						}

						// Both attributes must be present; the last res carrying them decides the
						// item's subtitle pair.
						if (node.getAttributes().getNamedItem("pv:subtitleFileType") != null
								&& node.getAttributes().getNamedItem(
										"pv:subtitleFileUri") != null) {
							subtitleType = node.getAttributes()
									.getNamedItem("pv:subtitleFileType")
									.getNodeValue();
							subtitleUri = node.getAttributes()
									.getNamedItem("pv:subtitleFileUri")
									.getNodeValue();
						}
					} else if (nodeName.equals("upnp:albumArtURI")) {
						String albumArtUri = null;
						String profileId = null;
						if (node.getFirstChild() != null)
							albumArtUri = node.getFirstChild().getNodeValue();
						if (node.getAttributes().getNamedItem("dlna:profileID") != null) {
							profileId = node.getAttributes()
									.getNamedItem("dlna:profileID")
									.getNodeValue();
						}
						// An album art is added even with a null URI or profile; a missing profile
						// ranks as unknown size.
						albumArts.add(new AlbumArt(profileId, albumArtUri));
					} else if (nodeName.equals("dc:creator")) {
						if (node.getFirstChild() != null)
							artist = node.getFirstChild().getNodeValue();
					}
				}
				if (albumArts != null && albumArts.size() > 1) {
					// Sorts by size rank ascending, so TN, unknown and LRG arts come out as TN,
					// LRG, unknown; equal ranks keep document order because Collections.sort is
					// stable.
					Collections.sort(albumArts);
				}
				
				// Without upnp:class the class comes from the flags, checked in audio, video,
				// image order, with a music track as the default.
				if(upnpClass==null){
					if(audio){
						upnpClass = "object.item.audioItem.musicTrack";
					}else if(video){
						upnpClass = "object.item.videoItem";
					}else if(image){
						upnpClass = "object.item.imageItem";
					}else{Log.e("Parser CurrentURIMetaData", "MetaData Type Unknown, set as Audio!");
						upnpClass = "object.item.audioItem.musicTrack";
					}
				}
				MediaItem item = new MediaItem(id, title, artist, album,
						upnpClass);
				item.setAudio(audio);
				item.setVideo(video);
				item.setImage(image);
				// Capitalized and lower-case audioItem, videoItem and imageItem prefixes all get
				// duration, resources, arts and performers; any other class gets only id, title,
				// artist and album.
				if (upnpClass.startsWith("object.item.audioItem")
						|| upnpClass.startsWith("object.item.videoItem")
						|| upnpClass.startsWith("object.item.imageItem")||upnpClass.startsWith("object.item.audioitem")
						|| upnpClass.startsWith("object.item.videoitem")
						|| upnpClass.startsWith("object.item.imageitem")) {
					item.setDuration(duration);

					item.setAlbumArts(albumArts);
					item.setResources(resources);
					item.setPerformers(performers);

					// The first sorted art, the smallest known size, becomes the cover; an
					// imageItem without arts uses its last resource URI instead. This fallback and
					// the subtitle copy below test only the capitalized prefixes.
					if (albumArts.size() > 0) {
						item.setAlbumArtUri(((AlbumArt) albumArts.get(0))
								.getUri());
					} else if (upnpClass.startsWith("object.item.imageItem")) {
						int resSize = resources.size() - 1;
						if (resSize >= 0) {
							item.setAlbumArtUri(((MediaResource) resources
									.get(resSize)).getUri());
						}
					}
					// The first kept resource becomes the playable URI; with none, resourceUri
					// stays null and an error is logged.
					if(resources.size()>0){
						item.setResourceUri((((MediaResource) resources.get(0)).getUri()));	
					}else{
						DlnaLog.error("DlnaControl","can't get the resource info");
					}
					
				}
				if (upnpClass.startsWith("object.item.videoItem")) {
					item.setSubtitleType(subtitleType);
					item.setSubtitleUri(subtitleUri);
				}
				items.add(item);
			}
			return items;
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Reached after any caught configuration, encoding, SAX or I/O exception, once its stack
		// trace is printed.
		return null;
	}
}
