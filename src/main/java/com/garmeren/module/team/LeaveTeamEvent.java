package com.garmeren.module.team;

/**
 * The user left the team shown; the drawer goes back to the home row.
 */
public class LeaveTeamEvent {
}
