package com.garmeren.android.poker.core.event;

/**
 * 结束状态 =》 结果界面
 */
public class FinishAndResultEvent {
}
