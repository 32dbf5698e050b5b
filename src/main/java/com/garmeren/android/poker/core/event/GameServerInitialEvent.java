/*
 * Pairs a host id with a second id; both are public and set by the constructor.
 */
package com.garmeren.android.poker.core.event;

/**
 * 游戏初始化
 */
public class GameServerInitialEvent {
    public String hostId;
    public String otherId;
    public GameServerInitialEvent(String hostId, String otherId){
        this.hostId = hostId;
        this.otherId = otherId;
    }
}
