/*
 * Turns a push payload's JSON text into a NotificationItem through parseItem, which copies the
 * top-level keys into fields and the nested "aps" keys into an Alert. The getters then read those
 * fields. getSound, getMessage, getMty, getMst and getChatid read from the Alert, so they rely on
 * parseItem having created it. toChat copies a subset of the fields into a Chat, and toString
 * renders the item and its Alert as JSON through Gson.
 */
package com.garmeren.android.common.push;

import com.garmeren.android.model.Chat;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationItem {
	public static final int ITEM_TYPE_EVENT = 1;
	public static final int ITEM_TYPE_ROOM = 3;
	public static final int ITEM_TYPE_CHAT = 6;
	public static final int SOUND_OFF = 0;
	public static final int SOUND_ON = 1;
	private Long id;
	private Integer type = 0;
	private Long eid;
	private Long aid;
	private Long iid;
	private Integer photoId;
	private int ity;
	private String url;
	private String te;
	private String aps;
	private Alert alert;

	public int getSound() {
		// A payload with no "aps.sound" leaves sound null and yields -1. Any value other
		// than "default" or "off" yields -1 too.
		if ("default".equals(alert.sound)) {
			return SOUND_ON;
		} else if ("off".equals(alert.sound)) {
			return SOUND_OFF;
		}
		return -1;
	}

	public String getMessage() {
		return alert.alert;
	}

	/**
	 * @return the ity
	 */
	public int getItemType() {
		return ity;
	}

	/**
	 * @return the aid
	 */
	public Long getAccountId() {
		return aid;
	}

	/**
	 * @return the id
	 */
	public Long getEventId() {
		return id;
	}
	
	/**
	 * @return the photoId
	 */
	public int getPhotoId() {
		// A payload without "photoId" leaves the field null, which is reported as -1.
		if (photoId == null) {
			return -1;
		}
		return photoId;
	}

	/**
	 * @return the iid
	 */
	public Long getItemId() {
		return iid;
	}

	/**
	 * @return the mty
	 */
	public int getMty() {
		// Stays 0 when "aps" or its "mty" key is absent, and the same holds for mst.
		return alert.mty;
	}

	/**
	 * @return the mst
	 */
	public int getMst() {
		return alert.mst;
	}

	/**
	 * @return the chatid
	 */
	public Long getChatid() {
		return alert.chatid;
	}

	/**
	 * Every key is optional, and a missing one keeps the field's default: type and ity are 0 and
	 * the rest are null. Malformed JSON, or a key whose value can't be read as the requested type,
	 * makes the whole parse return null rather than a partial item.
	 */
	public static NotificationItem parseItem(String jsonString) {
		try {
			NotificationItem item = new NotificationItem();
			JSONObject json = new JSONObject(jsonString);
			if (json.has("type")) {
				item.type = json.getInt("type");
			}
			if (json.has("eid")) {
				item.eid = json.getLong("eid");
			}
			if (json.has("aid")) {
				item.aid = json.getLong("aid");
			}
			if (json.has("id")) {
				item.id = json.getLong("id");
			}
			if (json.has("photoId")){
				item.photoId = json.getInt("photoId");
			}
			if (json.has("iid")) {
				item.iid = json.getLong("iid");
			}
			if (json.has("ity")) {
				item.ity = json.getInt("ity");
			}
			if (json.has("url")) {
				item.url = json.getString("url");
			}
			if (json.has("te")) {
				item.te = json.getString("te");
			}
			// The Alert is created even without "aps", so the Alert getters find an object with
			// null text and sound and with mty and mst at 0.
			item.alert = new Alert();

			if (json.has("aps")) {
				JSONObject aps = json.getJSONObject("aps");
				if (aps.has("alert")) {
					item.alert.alert = aps.getString("alert");
				}
				if (aps.has("sound")) {
					item.alert.sound = aps.getString("sound");
				}
				if (aps.has("mty")) {
					item.alert.mty = aps.getInt("mty");
				}
				if (aps.has("mst")) {
					item.alert.mst = aps.getInt("mst");
				}
				if (aps.has("chatid")) {
					item.alert.chatid = aps.getLong("chatid");
				}
			}

			return item;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public static class Alert {
		private String alert;
		private String sound;
		private Integer mty = 0;
		private Integer mst = 0;
		private Long chatid;

		@Override
		public String toString() {
			Gson gson = new Gson();
			return gson.toJson(this);
		}
	}

	public Chat toChat() {
		Chat theItem = new Chat();
		// The payload's "id" becomes the chat's FollowingID, while the chat's own ID comes from
		// "aps.chatid".
		theItem.FollowingID = id;
		theItem.Type = alert.mty;
		theItem.SubType = alert.mst;
		theItem.Message = alert.alert;
		theItem.ID = alert.chatid;
		return theItem;
	}
}
