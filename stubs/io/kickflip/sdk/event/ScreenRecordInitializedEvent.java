// Stand-in for the kickflip fork's io.kickflip.sdk.event.ScreenRecordInitializedEvent: posted when
// the screen-record service is created.
package io.kickflip.sdk.event;

public class ScreenRecordInitializedEvent {
}
