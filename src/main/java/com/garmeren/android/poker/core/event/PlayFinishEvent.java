package com.garmeren.android.poker.core.event;

/**
 * 此局完成事件
 */
public class PlayFinishEvent {
}
