/*
 * Stand-in for the play-report (picker) SDK's event kinds (see PickerContext).
 */
package cn.smartv.sdk.picker;

public class Event {
	public enum ResourceType {
		VIDEO, AUDIO
	}
}
