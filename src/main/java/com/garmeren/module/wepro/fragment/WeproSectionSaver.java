package com.garmeren.module.wepro.fragment;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * Saves one section of the user's wepro profile: the chat of the profile channel whose "style"
 * extra is the section's, updated when it exists and made otherwise.
 */
class WeproSectionSaver {

    interface Done {
        void saved(boolean success);
    }

    /**
     * Reads the chats of the user's profile channel. The chat whose "style" extra matches is
     * updated; without one, a new chat is made in the channel.
     */
    static void save(final int style, final String title, final String message, final Done done) {
        final Long profileId = AppConfiguration.get().PROFILE_ID;
        ChatProxy.getInstance().getList(profileId, null, null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                Long sectionId = null;
                // If the list fails, sectionId stays null and a new section is created.
                if (ret == 1 && chats != null) {
                    // When several chats share the style, the last one in the list is updated.
                    for (Chat chat : chats) {
                        if (String.valueOf(style).equals(chat.getExtraInfo("style"))) {
                            sectionId = chat.ID;
                        }
                    }
                }
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("title", title));
                params.add(new NameValue("message", message));
                // For the bio (style 5) the extra is "#style=5", the same match the lookup uses.
                // The photo id also carries the style.
                params.add(new NameValue("extrainfo", "#style=" + style));
                params.add(new NameValue("photoid", style));
                // Given a section id the chat is updated; otherwise it is created in the profile
                // channel.
                ChatProxy.getInstance().chatApi(sectionId == null ? profileId : null, sectionId, params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        // Callers switch to the UI thread themselves before touching views.
                        done.saved(ret == 1);
                    }
                });
            }
        });
    }
}
