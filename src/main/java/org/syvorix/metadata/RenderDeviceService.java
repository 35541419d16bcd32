/*
 * Runs a UPnP media renderer on top of UpnpDevice. The constructor seeds the AVTransport state
 * variables and the ConnectionManager sink protocol list, then registers this object as the
 * device's action and event handler. Incoming actions reach handleAction, which answers queries
 * from state variables, the optional PlaybackStateSource or the PlaybackCallback, and passes
 * control actions to the callback as numeric codes. The application reports state changes back
 * through handleTransportCommand or notifyState, which update TransportState and the LastChange
 * event.
 */
package org.syvorix.metadata;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.syvorix.upnp.UpnpDevice;
import org.syvorix.upnp.UpnpEventArgs;
import org.syvorix.upnp.UpnpAction;
import org.syvorix.upnp.control.ActionHandler;
import org.syvorix.upnp.control.EventHandler;
import org.syvorix.upnp.error.UpnpException;

public class RenderDeviceService implements ActionHandler, EventHandler {
	private UpnpDevice device;
	/**
	 * Receives control actions as numeric codes and supplies volume and mute. It is dereferenced
	 * without a null check, so it must be set before any transport or rendering action arrives.
	 */
	private PlaybackCallback listener;
	/**
	 * Optional. When null, GetTransportInfo reports STOPPED and GetPositionInfo returns empty
	 * times.
	 */
	private PlaybackStateSource stateProvider;
	/**
	 * Width and height of the current item's first resource. They are reset to 0 on each
	 * SetAVTransportURI, and getResolution hands out this same array.
	 */
	private int[] resolution = new int[2];

	public RenderDeviceService(String name) throws UpnpException {
		device = new UpnpDevice(name);
        // Seeds a stopped, normal-speed initial state with track 0 and an empty LastChange.
        // TransportState is the only variable marked here to send events.
        device.getService("urn:upnp-org:serviceId:AVTransport").getStateVariable("LastChange").setValue("");
		device.getService("urn:upnp-org:serviceId:AVTransport").getStateVariable("TransportState").setValue("STOPPED");
		device.getService("urn:upnp-org:serviceId:AVTransport").getStateVariable("TransportState").setSendEvents(true);
		device.getService("urn:upnp-org:serviceId:AVTransport").getStateVariable("TransportStatus").setValue("OK");
		device.getService("urn:upnp-org:serviceId:AVTransport").getStateVariable("TransportPlaySpeed").setValue("1");
		device.getService("urn:upnp-org:serviceId:AVTransport").getStateVariable("CurrentTrack").setValue("0");
		String videoExts1 = "http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_PS_NTSC,"
				+ "http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_PS_PAL,"
				+ "http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_HD_NA_ISO,"
				+ "http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_NA_ISO,"
				+ "http-get:*:video/mpeg:DLNA.ORG_PN=MPEG1,"
				+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_AAC_MULT5,"
				+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_AC3,"
				+ "http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=MPEG_TS_SD_NA_T,"
				+ "http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=MPEG_TS_SD_NA,"
				+ "http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=MPEG_TS_HD_NA,"
				+ "http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=AVC_TS_MP_HD_AC3_T,"
				+ "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVSPML_MP3,"
				+ "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVSPML_BASE,"
				+ "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE,"
				+ "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_FULL,"
				+ "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_FULL,"
				+ "http-get:*:video/3gpp:DLNA.ORG_PN=MPEG4_P2_3GPP_SP_L0B_AAC,"
				+ "http-get:*:video/3gpp:DLNA.ORG_PN=MPEG4_P2_3GPP_SP_L0B_AMR,";

		String audioext = "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE,"
				+ "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAFULL,"
				+ "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAPRO,"
				+ "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320,"
				+ "http-get:*:audio/3gpp:DLNA.ORG_PN=AAC_ISO_320,"
				+ "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO,"
				+ "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_MULT5_ISO,"
				+ "http-get:*:audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM,"
				+ "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3,";
		String imageext = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN,"
				+ "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM,"
				+ "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED,"
				+ "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG,";
		String videoExts2 = "http-get:*:video/m3u8:*,"
				+ "http-get:*:video/x-rmvb:*,"
				+ "http-get:*:video/rmvb:*,"
				+ "http-get:*:video/x-rm:*,"
				+ "http-get:*:video/rm:*,"
				+ "http-get:*:video/x-matroska:*,"
				+ "http-get:*:video/mkv:*,"
				+ "http-get:*:video/x-mkv:*,"
				+ "http-get:*:video/x-ms-avi:*,"
				+ "http-get:*:video/x-xvid:*,"
				+ "http-get:*:video/xvid:*,"
				+ "http-get:*:video/x-divx:*,"
				+ "http-get:*:video/divx:*,"
				+ "http-get:*:video/vnd.dlna.mpeg-tts:*"
				+ ",http-get:*:video/x-ms-video:*"
				+ ",http-get:*:video/x-pn-realvideo:*"
				+ ",http-get:*:video/x-pn-realaudio:*"
				+ ",http-get:*:video/x-ms-wmv:*"
				+ ",http-get:*:video/x-msvideo:*"
				+ ",http-get:*:video/x-ms-asx:*"
				+ ",http-get:*:video/x-ms-asf:*" + ",http-get:*:video/mpeg2:*"
				+ ",http-get:*:video/x-mpeg:*" + ",http-get:*:video/x-mp4:*"
				+ ",http-get:*:video/x-m4v:*" + ",http-get:*:video/x-flv:*"
				+ ",http-get:*:video/wmv:*", videoExts3 = ",http-get:*:video/quicktime:*"
				+ ",http-get:*:video/msvideo:*", videoExts4 = ",http-get:*:video/mpg4:*"
				+ ",http-get:*:video/mpeg4:*" + ",http-get:*:video/mpeg:*",
				videoExts5 = ",http-get:*:video/x-tivo-mpeg:*"
						+ ",http-get:*:video/mp4:*"
						+ ",http-get:*:video/flv:*"
						+ ",http-get:*:video/f4v:*"
						+ ",http-get:*:video/avi:*"
						+ ",http-get:*:video/asx:*"
						+ ",http-get:*:video/3gpp:*", audioExts1 = ",http-get:*:audio/wma:*"
				+ ",http-get:*:audio/x-wav:*" + ",http-get:*:audio/vorbis:*"
				+ ",http-get:*:audio/x-ra:*" + ",http-get:*:audio/ra:*"
				+ ",http-get:*:audio/x-realaudio:*"
				+ ",http-get:*:audio/x-pn-realaudio:*"
				+ ",http-get:*:audio/x-ms-wmv:*"
				+ ",http-get:*:audio/x-ms-wma:*" + ",http-get:*:audio/x-mpeg3:*"
				+ ",http-get:*:audio/x-mp3:*" + ",http-get:*:audio/x-midi:*"
				+ ",http-get:*:audio/x-m4a:*" + ",http-get:*:audio/x-flac:*",
				audioExts2 = ",http-get:*:audio/flac:*"
						+ ",http-get:*:audio/x-ac3:*"
						+ ",http-get:*:audio/ac3:*"
						+ ",http-get:*:audio/x-aac:*"
						+ ",http-get:*:audio/aac:*"
						+ ",http-get:*:audio/x-aiff:*"
						+ ",http-get:*:audio/wave:*"
						+ ",http-get:*:audio/wav:*"
						+ ",http-get:*:audio/vnd.rn-realaudio:*"
						+ ",http-get:*:audio/x-ogg:*"
						+ ",http-get:*:audio/ogg:*" + ",http-get:*:audio/mpg:*"
						+ ",http-get:*:audio/amr:*", audioExts3 = ",http-get:*:audio/mpeg3:*"
				+ ",http-get:*:audio/mpeg2:*" + ",http-get:*:audio/x-mpeg:*"
				+ ",http-get:*:audio/mpeg:*" + ",http-get:*:audio/mp4:*"
				+ ",http-get:*:audio/mp3:*" + ",http-get:*:audio/mp2:*"
				+ ",http-get:*:audio/mp1:*" + ",http-get:*:audio/x-dts:*",
				audioExts4 = ",http-get:*:audio/midi:*"
						+ ",http-get:*:audio/mid:*"
						+ ",http-get:*:audio/m4a:*",
                audioExts5= ",http-get:*:audio/x-atrac3:*"
                        + ",http-get:*:audio/basic:*"
                        + ",http-get:*:audio/asf:*"
                        + ",http-get:*:audio/aiff:*"
                        + ",http-get:*:audio/L16:*",
                videoExts6=",http-get:*:video/ogg:*"+
                            ",http-get:*:video/x-ms-wma:*"+
                            ",http-get:*:video/x-sgi-movie:*"+
                            ",http-get:*:application/ogg:*",
                imgaExts1=",http-get:*:image/jpeg:*"+
                            ",http-get:*:image/png:*"+
                            ",http-get:*:image/bmp:*"+
                            ",http-get:*:image/gif:*";

		// The groups are concatenated in this order into one comma-separated list. The first three
		// end with a comma, videoExts2 has a comma at neither end, and every later group starts
		// with one. Reordering them or changing that pattern gives doubled or missing commas.
		device.getService("urn:upnp-org:serviceId:ConnectionManager")
				.getStateVariable("SinkProtocolInfo")
				.setValue(videoExts1 + audioext + imageext + videoExts2 + videoExts3
						+ videoExts4 + videoExts5 + audioExts1 + audioExts2
						+ audioExts3 + audioExts4 + audioExts5 + videoExts6 + imgaExts1
				);
		// From here on, device actions go to handleAction and events go to handleEvent.
		device.setActionHandler(this);
		device.setEventHandler(this);
	}

	/**
	 * With acc true the input is read as milliseconds: 3725000 becomes 3725 s, which formats as
	 * 01:02:05. Hours are not wrapped, so 100 hours or more prints three digits.
	 */
	private String formatTime(int millSeconds, boolean acc) {
		if (acc) {
			millSeconds /= 1000;
		}
		int sec = millSeconds % 60;
		int min = (millSeconds / 60) % 60;
		int hrs = ((millSeconds / 60) / 60);
		return String.format("%02d:%02d:%02d", hrs, min, sec);
	}

	private String upnpClassOf(String uri) {
		String clazz = "object.item.videoItem";
		String type = uri.toUpperCase();
		String[] audioExts = { "MP3", "AAC", "WAV", "WMA", "FLAC", "M4A",
				"MID", "MKA", "MP2", "MPA", "APE", "OGG", "RA", "AC3", "AU",
				"AMR", "AIFF" };
		String[] imageExts = { "JPG", "JPEG", "GIF", "PNG", "BMP", "TIF",
				"TIFF" };
		for (int i = 0; i < audioExts.length; i++) {
			if (type.endsWith(audioExts[i])) {
				clazz = "object.item.audioItem";
				break;
			}
		}
		for (int i = 0; i < imageExts.length; i++) {
			if (type.endsWith(imageExts[i])) {
				clazz = "object.item.imageItem";
				break;
			}
		}
		return clazz;
	}

	public void start() {
		device.start();
	}

	public void setFriendlyName(String name) {
		device.setFriendlyName(name);
	}

	/**
	 * Builds a LastChange event for instance 0. Only PLAYING carries durations, formatted from
	 * milliseconds: 90000 gives 00:01:30 for both the media and the track. For other states the
	 * duration argument is ignored.
	 */
	public void notifyTransportState(String state, int duration) {
		String lastChange;
		if (state.equals("PLAYING")) {
			String dur = formatTime(duration, true);
			lastChange = "<Event><InstanceID val=\"0\"><TransportState val=\"" + state
					+ "\" /><CurrentMediaDuration val=\"" + dur
					+ "\"/><CurrentTrackDuration val=\"" + dur


					+ "\"/></InstanceID></Event>";

		} else {
			lastChange = "<Event><InstanceID val=\"0\"><TransportState val=\"" + state
					+ "\" /></InstanceID></Event>";
		}
		device.getService("urn:upnp-org:serviceId:AVTransport").getStateVariable("LastChange").setValue(lastChange);
	}

	public void setListener(PlaybackCallback listener) {
		this.listener = listener;
	}

	public void setStateProvider(PlaybackStateSource stateProvider) {
		this.stateProvider = stateProvider;
	}

	/**
	 * Reports every rendering command as unhandled.
	 */
	public boolean handleRenderingCommand(int cmd, int value) {
		return false;
	}

	// Command codes: 1102 play, 1103 pause, 1104 stop.
	public boolean handleTransportCommand(int cmd, int value) {
		// The value argument is used only for play, where it is the duration in milliseconds put
		// into the event. Each handled code writes TransportState first and then LastChange. Any
		// other code returns false and changes nothing.
		boolean handled = true;
		if (cmd == 1102) {
			device.getService("urn:upnp-org:serviceId:AVTransport").getStateVariable("TransportState")
					.setValue("PLAYING");
			notifyTransportState("PLAYING", value);
		} else {
			if (cmd == 1104) {
				device.getService("urn:upnp-org:serviceId:AVTransport").getStateVariable("TransportState")
						.setValue("STOPPED");
				notifyState("STOPPED");
			} else {
				if (cmd == 1103) {
					device.getService("urn:upnp-org:serviceId:AVTransport").getStateVariable("TransportState")
							.setValue("PAUSED_PLAYBACK");
					notifyState("PAUSED_PLAYBACK");
				} else {
					handled = false;
				}
			}
		}
		return handled;
	}

	public void notifyState(String state) {
		// For any state other than PLAYING the zero duration is dropped. Passing PLAYING here
		// would report 00:00:00.
		notifyTransportState(state, 0);
	}

	public void setResolution(int width, int height) {
		resolution[0] = width;
		resolution[1] = height;
	}

	public void setModelName(String model) {
		device.setModelName(model);
	}

	public void setModelNumber(String version) {
		device.setModelNumber(version);
	}

	public int[] getResolution() {
		// Callers get the live array, which SetAVTransportURI overwrites.
		return resolution;
	}

	public void setSerialNumber(String serial) {
		device.setSerialNumber(serial);
	}

	public void halt() {
		device.stop();
	}

	@Override
	public boolean handleAction(UpnpAction action) {
		if (action.getService().getServiceType().equals("urn:schemas-upnp-org:service:ConnectionManager:1")) {
			if (action.getName().equals("GetProtocolInfo")) {
				action.getArgument("Source").setValue("");
				// The Sink value is copied from the argument's related state variable; Source
				// stays empty.
				action.getArgument("Sink").setValue(action.getArgument("Sink").getRelatedStateVariable().getValue());
				return true;
			} else {
				if (action.getName().equals("GetCurrentConnectionIDs")) {
					// A single connection, ID 0, is reported.
					action.getArgument("ConnectionIDs").setValue("0");
					return true;
				} else {
					if (action.getName().equals("GetCurrentConnectionInfo")) {
						// The answer is fixed whatever ConnectionID was requested: an input
						// connection with status OK and no peer.
						action.getArgumentIntegerValue("ConnectionID");
						action.getArgument("RcsID").setValue(0);
						action.getArgument("AVTransportID").setValue(0);
						action.getArgument("ProtocolInfo").setValue("");
						action.getArgument("PeerConnectionManager").setValue("");
						action.getArgument("PeerConnectionID").setValue(-1);
						action.getArgument("Direction").setValue("Input");
						action.getArgument("Status").setValue("OK");
						return true;
					}
				}
			}
		} else {
			if (action.getService().getServiceType().equals("urn:schemas-upnp-org:service:AVTransport:1")) {
				if (action.getName().equals("GetTransportInfo")) {
					action.getArgumentIntegerValue("InstanceID");
					String state = action.getArgument("CurrentTransportState").getRelatedStateVariable().getValue();
					// Provider codes 0 to 3 map to the four transport states. Any other code keeps
					// the value read from the state variable. A missing provider forces STOPPED
					// whatever that variable holds.
					if (stateProvider != null) {
						switch (stateProvider.getPlaybackState()) {
						case 0:
							state = "STOPPED";
							break;
						case 1:
							state = "PAUSED_PLAYBACK";
							break;
						case 2:
							state = "PLAYING";
							break;
						case 3:
							state = "TRANSITIONING";
							break;
						}
					} else {
						state = "STOPPED";
					}
					// Status and speed are echoed from their state variables, which the
					// constructor set to OK and 1.
					String status = action.getArgument("CurrentTransportStatus").getRelatedStateVariable()
							.getValue();
					String speed = action.getArgument("CurrentSpeed").getRelatedStateVariable().getValue();
					action.getArgument("CurrentTransportState").setValue(state);
					action.getArgument("CurrentTransportStatus").setValue(status);
					action.getArgument("CurrentSpeed").setValue(speed);
					return true;
				} else {
					if (action.getName().equals("GetDeviceCapabilities")) {
						action.getArgument("PlayMedia").setValue("NONE,NETWORK,UNKNOWN");
						action.getArgument("RecMedia").setValue("NOT_IMPLEMENTED");
						action.getArgument("RecQualityModes").setValue("NOT_IMPLEMENTED");
						return true;
					} else {
						// First the URI and metadata are stored in their state variables. Then the
						// DIDL metadata is parsed; if that yields nothing, an item is built from
						// the URI alone. The listener gets the resulting item and the raw URI.
						if (action.getName().equals("SetAVTransportURI")) {
							action.getArgumentIntegerValue("InstanceID");
							String uri = action.getArgumentValue("CurrentURI");
							action.getArgument("CurrentURI").getRelatedStateVariable().setValue(uri);
							String metadata = action
									.getArgumentValue("CurrentURIMetaData");
							action.getArgument("CurrentURIMetaData").getRelatedStateVariable().setValue(metadata);
							System.out.println("CurrentURIMetaData:" + metadata);
							System.out.println("CurrentURI:" + uri);
							// Both empty returns false before the resolution is reset, so the old
							// values stay.
							if (metadata.equals("") && uri.equals("")) {
								return false;
							}
							// Cleared first so that a parsed item without resources, or the
							// fallback path, does not keep the previous item's size.
							resolution[0] = resolution[1] = 0;
							List<MediaItem> items = DidlParser
									.parse(metadata);
							if (items != null) {
								if (items.size() >= 1) {

									// Only the first parsed item, and only its first resource, are
									// used.
									MediaItem mediaItem = items.get(0);

									List<MediaResource> resources = mediaItem
											.getResources();
									if (resources != null
											&& resources.size() > 0) {
										resolution[0] = resources.get(0)
												.getWidth();
										resolution[1] = resources.get(0)
												.getHeight();
									}
									listener.onItemChanged(mediaItem,uri);
									// Returning here means the fallback below runs only when
									// parsing gave null or an empty list.
									return true;
								} else {
									Log.e("ChRenderDevice",
											"SetAVTransportURI CurrentURIMetaData Parser URI Error");
								}
							} else {
								Log.e("ChRenderDevice",
										"SetAVTransportURI CurrentURIMetaData Parser URI Error");
							}
							// Metadata that is empty or "NO METADATA" builds the item from the
							// URI. An empty metadata string implies a non-empty URI, because both
							// empty returned false above. "NO METADATA" with an empty URI still
							// builds an item whose URI is empty.
							if(metadata.equals("NO METADATA")||metadata.equals("")){

								String upnpClass = upnpClassOf(uri);

								MediaItem item = new MediaItem(null, null,null, null,upnpClass);
                                List<MediaResource> resources = new LinkedList<MediaResource>();
                                // Empty size and resolution strings give size 0 and width and
                                // height 0. The empty import URI gives type code 1.
                                MediaResource res = new MediaResource(uri,"","","","");
                                resources.add(res);
                                item.setResources(resources);
                                item.setResourceUri(uri);
								listener.onItemChanged(item,uri);
								return true;

							}else {
								// This is reached only when metadata is present but did not parse,
								// and then a non-empty URI is required.
								if (uri != null&& uri.length() > 0) {
                                    String upnpClass = null;
									upnpClass = upnpClassOf(uri);
									MediaItem item = new MediaItem(null, null,null, null,upnpClass);
                                    List<MediaResource> resources = new LinkedList<MediaResource>();
                                    MediaResource res = new MediaResource(uri,"","","","");
                                    resources.add(res);
                                    item.setResources(resources);
                                    item.setResourceUri(uri);

                                    listener.onItemChanged(item,uri);
									return true;
								} else {
									return false;
								}
							}
						} else {
							if (action.getName().equals("Play")) {
								action.getArgumentIntegerValue("InstanceID");
								// Speed is read but not passed on; the listener only gets code
								// 1102.
								action.getArgumentValue("Speed");
								listener.onStateChanged(1102);
								return true;
							} else {
								if (action.getName().equals("Pause")) {
									action.getArgumentIntegerValue("InstanceID");
									listener.onStateChanged(1103);
									return true;
								} else {
									if (action.getName().equals("Stop")) {
										action.getArgumentIntegerValue("InstanceID");
										listener.onStateChanged(1104);
										return true;
									} else {
										if (action.getName().equals(
												"GetPositionInfo")) {
											action.getArgumentIntegerValue("InstanceID");
											// Track, TrackMetaData and TrackURI are echoed from
											// their state variables. Nothing in this class writes
											// those variables.
											String value = action.getArgument("Track").getRelatedStateVariable().getValue();
											action.getArgument("Track").setValue(value);
											// TrackDuration comes from getDuration, read as
											// milliseconds; the position below comes from
											// getPosition.
											value = stateProvider != null ? formatTime(
													stateProvider
															.getDuration(),
													true) : "";
											action.getArgument("TrackDuration").setValue(value);
											value = action.getArgument("TrackMetaData").getRelatedStateVariable().getValue();
                                            // An empty or null metadata value is answered with
                                            // NOT_IMPLEMENTED instead.
                                            value=value==null||value.length()<=0?"NOT_IMPLEMENTED":value;
											action.getArgument("TrackMetaData").setValue(value);
											value = action.getArgument("TrackURI").getRelatedStateVariable().getValue();
											action.getArgument("TrackURI").setValue(value);
											value = stateProvider != null ? formatTime(
													stateProvider
															.getPosition(),
													true) : "";
											// The same position string fills both RelTime and
											// AbsTime. A 65000 ms position gives 00:01:05.
											action.getArgument("RelTime").setValue(value);
											action.getArgument("AbsTime").setValue(value);
											// Both counters are set to the largest int value.
											value = "2147483647";
											action.getArgument("RelCount").setValue(value);
											action.getArgument("AbsCount").setValue(value);
											return true;
										} else {
											if (action.getName().equals(
													"GetMediaInfo")) {
												action.getArgumentIntegerValue("InstanceID");
												// Fixed answers that do not reflect the URI stored
												// by SetAVTransportURI.
												action.getArgument("NrTracks").setValue("0");
												action.getArgument("MediaDuration")
														.setValue("00:00:00");
												action.getArgument("CurrentURI")
														.setValue("");
												action.getArgument("CurrentURIMetaData")
														.setValue("NOT_IMPLEMENTED");
												action.getArgument("NextURI")
														.setValue("NOT_IMPLEMENTED");
												action.getArgument("NextURIMetaData")
														.setValue("NOT_IMPLEMENTED");
												action.getArgument("PlayMedium")
														.setValue("NONE");
												action.getArgument("RecordMedium")
														.setValue("NOT_IMPLEMENTED");
												action.getArgument("WriteStatus")
														.setValue("NOT_IMPLEMENTED");
												return true;
											}
											if (action.getName().equals(
													"GetCurrentTransportActions")) {
												// The list is fixed and does not change with the
												// current transport state.
												action.getArgument("Actions")
														.setValue("Play,Stop,Pause,Seek");

												return true;
											}
											if (action.getName().equals("Seek")) {
												action.getArgumentIntegerValue("InstanceID");
												// Unit is read but not forwarded; the listener gets
												// Target as the raw string.
												action.getArgumentValue("Unit");
												String target = action.getArgumentValue("Target");
												// 1105 = seek
                                                listener.onMessage(1105, target);
												return true;
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				if (action.getService().getServiceType().equals("urn:schemas-upnp-org:service:RenderingControl:1")) {
					System.out.println("org:service:RenderingControl  " + action.getName());
					if (action.getName().equals("GetVolume")) {
						action.getArgumentIntegerValue("InstanceID");
						action.getArgumentValue("Channel");
						// Volume and mute are taken live from the listener on each request.
						action.getArgument("CurrentVolume").setValue(listener.getVolume());
						return true;
					} else if (action.getName().equals("GetMute")) {
						action.getArgumentIntegerValue("InstanceID");
						action.getArgumentValue("Channel");
						action.getArgument("CurrentMute").setValue(listener.getMute());
						return true;
					} else if (action.getName().equals("SetMute")) {
						action.getArgumentIntegerValue("InstanceID");
						action.getArgumentValue("Channel");
						// The raw integer is forwarded; no range check is made here.
						int value = action.getArgumentIntegerValue("DesiredMute");
						// 1203 = mute change
						listener.onRenderingControl(1203, value);
						return true;
					} else if (action.getName().equals("SetVolume")) {
						action.getArgumentIntegerValue("InstanceID");
						action.getArgumentValue("Channel");
						int value = action.getArgumentIntegerValue("DesiredVolume");
						// 1202 = volume change
						listener.onRenderingControl(1202, value);
						return true;

					}
				}
			}
		}

		return false;
	}

	@Override
	public boolean handleEvent(UpnpEventArgs args) {
		// Every event is reported as unhandled.
		return false;
	}
}
