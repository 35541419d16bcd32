/*
 * Stand-in for the play-report (picker) SDK's device description (see PickerContext).
 */
package cn.smartv.sdk.picker.context;

public class Device {
	public enum DeviceType {
		TV
	}

	private final String id;
	private final DeviceType type;

	public Device(String id, DeviceType type) {
		this.id = id;
		this.type = type;
	}

	@Override
	public String toString() {
		return type + ":" + id;
	}
}
