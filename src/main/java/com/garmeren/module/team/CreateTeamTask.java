/*
 * Creates a team through chained asynchronous server calls while a progress dialog is shown. Chat,
 * stream and bot channel events are requested in parallel, and when all three succeed the team
 * event is created with their IDs in its transfer info. Next the host is added as a member, two
 * default rooms are created for the chat and bot channels, and each channel's originalid is set to
 * the team. flags, ids and the done-booleans record progress, so calling start() again skips the
 * channel, team and room steps already done. Any failure hides the dialog and shows a retry toast.
 */
package com.garmeren.module.team;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import java.util.List;

public class CreateTeamTask {

    /**
     * These index flags and ids. ADD_HOST_MEMBER indexes flags only, because ids has four entries.
     */
    private static final int CHANNEL_CHAT = 0;
    private static final int CHANNEL_STREAM = 1;
    private static final int CHANNEL_BOT = 2;
    private static final int CHANNEL_TEAM = 3;
    private static final int ADD_HOST_MEMBER = 4;

    private Activity mActivity;
    /**
     * Entries 0 to 2 mark the channels as created, entry 3 the team.
     */
    private boolean[] flags = {false, false, false, false, false};
    private boolean memberAdded = false;
    private boolean defaultChatCreated = false;
    private boolean defaultBotCreated = false;
    /**
     * Holds server IDs, 0 until the matching event exists. The team's transfer info embeds the
     * chat, stream and bot IDs.
     */
    private Long[] ids = {0L, 0L, 0L, 0L};
    private String teamTitle;
    private Event mTeam;
    private ProgressDialog progressDialog;


    /**
     * callback after team created
     */
    public interface CreateCallback{
        void callback(Event team);
    }
    private CreateCallback mCallback;

    public CreateTeamTask(Activity context, String title, CreateCallback callback) {
        teamTitle = title;
        mActivity = context;
        mCallback = callback;
    }

    /**
     * Routes by recorded progress. Missing channels are requested; with all three done but no
     * team, the team is created; with the team done, only missing rooms and host membership
     * remain. Each call shows a new dialog.
     */
    public void start() {
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.show();

        if (flags[0] && flags[1] && flags[2]) {
            if (flags[3]) {
                if (!defaultChatCreated) {
                    createDefaultRoom(teamTitle + " Talk", 65, ids[CHANNEL_CHAT]);
                }
                if (!defaultBotCreated) {
                    createDefaultRoom(teamTitle + " Bulletin Board", 69, ids[CHANNEL_BOT]);
                }
                if (flags[ADD_HOST_MEMBER]) {
                } else {
                    addHostAsMember();
                }
            } else {
                createEvent(CHANNEL_TEAM);
            }
        } else {
            if (!flags[0]) {
                createEvent(CHANNEL_CHAT);
            }
            if (!flags[1]) {
                createEvent(CHANNEL_STREAM);
            }
            if (!flags[2]) {
                createEvent(CHANNEL_BOT);
            }
        }
    }

    /**
     * Builds the fields for one kind of event and sends it. An unknown cid returns without sending
     * a request.
     */
    private void createEvent(final int cid) {
        List<NameValue> values = NameValue.list();
        if (cid == CHANNEL_CHAT) {
            values.add(new NameValue("startup", Integer.valueOf(2)));
            values.add(new NameValue("title", "Groups"));
            values.add(new NameValue("actionurl", "like://1037556?q=referenceid=this"));
            values.add(new NameValue("transferinfo", "#timeline #rtAct=groupAdd:// #rtIcon=icon_add #room #iCMD=:@"));
        } else if (cid == CHANNEL_STREAM) {
            values.add(new NameValue("startup", Integer.valueOf(14)));
            values.add(new NameValue("title", "Streams"));
            values.add(new NameValue("transferinfo", "#rtAct=post:// #rtIcon=icon_add #iCMD=:"));

        } else if (cid == CHANNEL_BOT) {
            values.add(new NameValue("startup", Integer.valueOf(2)));
            values.add(new NameValue("title", "Bots"));
            values.add(new NameValue("actionurl", "like://1037556?q=referenceid=this"));
            values.add(new NameValue("transferinfo", "#timeline #rtAct=botAdd:// #rtIcon=icon_add #room #iCMD=:%%"));

        } else if (cid == CHANNEL_TEAM) {
            values.add(new NameValue("weekendflag", Integer.valueOf(12)));
            values.add(new NameValue("startup", Integer.valueOf(35)));
            values.add(new NameValue("title", teamTitle));
            // The IDs are read when this line runs, so it must follow all three channel successes.
            // For example, ids 11, 12 and 13 give "#TeamChatId=11 #TeamStreamId=12 #TeamBotId=13".
            String transferInfo = "#itext=Search #itextLocalOnly #timeline #rtAct=addMember:// #TeamIcon=icon_team_home #TeamChatIcon=icon_team_chat #TeamStreamIcon=icon_team_stream #TeamBotIcon=icon_team_bot #TeamMeIcon=icon_team_me #rtIcon=icon_add #iCMD=: #TeamChatId=" + ids[0] + " #TeamStreamId=" + ids[1] + " #TeamBotId=" + ids[2] + " #Style=31 #teamFreeMax=5 #teamMax=50";
            values.add(new NameValue("transferinfo", transferInfo));
        } else {
            return;
        }

        EventProxy.getInstance().eventApi(null, values, new EventCallback() {
            @Override
            public synchronized void callback(Event event) {
                if (ret == 1) {
                    ids[cid] = event.ID;
                    // Channel responses come back in any order. Whichever one completes the set
                    // starts the team request.
                    if (cid < 3) {
                        flags[cid] = true;
                        if (flags[0] && flags[1] && flags[2]) {
                            createEvent(CHANNEL_TEAM);
                        }
                    } else {
                        flags[CHANNEL_TEAM] = true;
                        // mTeam must be set first, because addHostAsMember and
                        // updateChannelOriginalId read mTeam.ID. The member and room requests then
                        // run concurrently.
                        mTeam = event;
                        addHostAsMember();
                        createDefaultRoom(teamTitle + " Talk", 65, ids[CHANNEL_CHAT]);
                        createDefaultRoom(teamTitle + " Bulletin Board", 69, ids[CHANNEL_BOT]);

                        updateChannelOriginalId(ids[CHANNEL_CHAT]);
                        updateChannelOriginalId(ids[CHANNEL_BOT]);
                        updateChannelOriginalId(ids[CHANNEL_STREAM]);
                    }
                } else {
                    createFailed();
                }
            }
        });
    }

    /**
     * Sends ":+<profile id>" to the team event. Its callback records membership and checks whether
     * the whole task is finished.
     */
    private void addHostAsMember() {

        EventProxy.getInstance().command(mTeam.ID, ":+" + AppConfiguration.get().PROFILE_ID, null, null, new CommandCallback() {
            @Override
            public void callback() {
                memberAdded = true;
                createFinish();
            }
        });
    }

    /**
     * Creates a like of the given type that references the channel, then sends ":+<like
     * id>+@<account id>|" to the same fixed ID. Type 65 marks the chat room as done; any other
     * type marks the bot room.
     */
    private void createDefaultRoom(final String title, final int type, final Long channelId) {

        List<NameValue> values = NameValue.list();
        values.add(new NameValue("title", title));
        values.add(new NameValue("type", Integer.valueOf(type)));
        values.add(new NameValue("referenceid", channelId));

        LikeProxy.getInstance().likeApi(1037556L, null, values, new LikeCallback() {
            @Override
            public void callback(Like like) {
                // When the request fails or returns no like, the dialog is hidden and the user
                // asked to retry.
                if (ret == 1 && like != null) {
                    String command = ":+" + like.ID + "+@" + AppConfiguration.get().ACCOUNT_ID + "|";
                    EventProxy.getInstance().command(Long.valueOf(1037556L), command, null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (type == 65) {
                                defaultChatCreated = true;
                            } else {
                                defaultBotCreated = true;
                            }
                            createFinish();
                        }
                    });
                } else {
                    createFailed();
                }
            }
        });

    }

    /**
     * Sets the channel's originalid to the team ID. The response is ignored.
     */
    private void updateChannelOriginalId(Long channelId) {
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("originalid", mTeam.ID));

        EventProxy.getInstance().eventApi(channelId, values, new EventCallback() {
            @Override
            public void callback(Event event) {
            }
        });
    }

    /**
     * The toast is posted to the UI thread, because callbacks may arrive on other threads.
     */
    private void createFailed() {
        hideProgress();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, "Create failed, please retry.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void hideProgress() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // several failed requests may each try to hide the dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Runs after member, chat-room and bot-room steps. The step that finds all three set posts the
     * callback on the UI thread and hides the dialog.
     */
    private void createFinish() {
        if (memberAdded && defaultChatCreated && defaultBotCreated) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.callback(mTeam);
                }
            });
            if (progressDialog != null && progressDialog.isShowing()) {
                hideProgress();
            }
        }
    }
}
