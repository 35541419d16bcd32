/*
 * Stand-in for the play-report (picker) SDK's app description (see PickerContext).
 */
package cn.smartv.sdk.picker.context;

public class AppInfo {
	private final String name;
	private final String version;

	public AppInfo(String name, String version) {
		this.name = name;
		this.version = version;
	}

	@Override
	public String toString() {
		return name + " " + version;
	}
}
