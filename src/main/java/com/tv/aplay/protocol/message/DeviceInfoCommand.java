/*
 * Holds five strings for a GET /server-info answer; as a ServerCommand it also keeps the
 * connection that asked, and each string stays null until its setter runs.
 */
package com.tv.aplay.protocol.message;

import com.tv.aplay.http.AbsSocketHandler;

/** GET /server-info: the values of the airplay record's TXT. */
public class DeviceInfoCommand extends ServerCommand {
	private String deviceId;
	private String features;
	private String model;
	private String protocolVersion;
	private String sourceVersion;

	public DeviceInfoCommand(AbsSocketHandler server) {
		// getFlags gives 0x800001 & 0xFFFF0000 = 0x800000, the mark of a command the connection
		// answers itself; the low bits, 0x0001, pick this command.
		super(0x800001, server);
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getFeatures() {
		return features;
	}

	public void setFeatures(String features) {
		this.features = features;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public String getSourceVersion() {
		return sourceVersion;
	}

	public void setSourceVersion(String sourceVersion) {
		this.sourceVersion = sourceVersion;
	}
}
