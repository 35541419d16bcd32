package com.tv.aplay.protocol.message;

/** Samples just played, for the audio screen's waveform. */
public class VisualizerMessage extends AirPlayRequest {
	private final byte[] waveform;

	public VisualizerMessage(byte[] waveform) {
		super(3007);
		// The array is kept as passed, so later writes to it show through getWaveform.
		this.waveform = waveform;
	}

	public byte[] getWaveform() {
		return waveform;
	}
}
