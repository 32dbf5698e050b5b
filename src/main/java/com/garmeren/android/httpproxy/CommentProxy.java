/*
 * Wraps the server's comment actions (add, list, delete) as asynchronous OkHttp calls and keeps a
 * local ActiveAndroid cache of comment lists. Each method builds a NameValue parameter list, and
 * list requests derive a cache key from it. A list request is answered from cached Items or
 * fetched from the network, and a successful fetch rewrites the cache through DaoCore. Results
 * reach the caller through callback objects: ret, error and result are set first, then callback is
 * invoked.
 */
package com.garmeren.android.httpproxy;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentProxy extends BaseProxy {
	private final static String TAG = "CommentProxy";
	
	public static final String TID = "tid";
	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String MESSAGE = "message";
	public static final String SUBTYPE = "subtype";
	public static final String AUDIOURL = "audiourl";
	public static final String REFERENCEID = "referenceid";
	public static final String COMMENTTYPE = "commenttype";
	public static final String PHOTOID = "photoid";
	public static final String GEOCODE = "geocode";
	public static final String PAGEURL = "pageurl";
	
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static CommentProxy instance = null;

	public static CommentProxy getInstance() {
		if (instance == null) {
			instance = new CommentProxy();
		}
		return instance;
	}
	
	private CommentProxy() {
	}

	/**
	 * Builds key parameters from type, id, tid and the list action, and finds or creates the Cache
	 * row for that key. It then stores the comment as a Gson-serialized Item linked to that row by
	 * a Relation.
	 */
	public void cacheComment(Long id, Long tid, Integer type, Integer photoid, Comment comment) {
		List<NameValue> params = NameValue.list();
		params.add(new NameValue(TYPE, type));
		params.add(new NameValue(ID, id));
		params.add(new NameValue(TID, tid));
		params.add(new NameValue("action", "getCommentList"));
		String key = getCacheKey(params);
		Cache cache = new Select().from(Cache.class).where("key=?", key).executeSingle();
		// A new cache row gets the same expiry window as the item. It must be saved here so that
		// getDbId has a value for the Relation below.
		if (cache == null) {
			cache = new Cache();
			cache.key = key;
			cache.createTime = System.currentTimeMillis();
			cache.expiredTime = cache.createTime + Constant.EXPIRE_TIME_DISCOVER;
			cache.save();
		}
		
		Item item = new Item();
		item.type = Item.ITEM_TYPE_COMMENT;
		item.id = comment.ID;
		item.content = new Gson().toJson(comment);
		item.createTime = System.currentTimeMillis();
		item.expiredTime = item.createTime + Constant.EXPIRE_TIME_DISCOVER;
		item.save();
		
		Relation relation = new Relation();
		relation.cacheId = cache.getDbId();
		relation.itemId = item.getDbId();
		relation.save();
	}

	public Call sendComment(Long id, Long tid, Integer type, Integer commentType, List<NameValue> nameValues, final CommentCallback commentCallback) {
		// Collects every pageurl value from the caller's list; several pageurl entries are
		// concatenated into one string.
		final StringBuffer photoUrl = new StringBuffer();
		if (nameValues != null){
			for (NameValue nameValue : nameValues) {
				if (nameValue.name.equals(PAGEURL) && nameValue.value != null){
					photoUrl.append(nameValue.value.toString());
				}
			}
		}

		// Appends to the caller's list in place, so after this call that list also holds the
		// action, id, tid, type and commenttype entries.
		nameValues.add(new NameValue("action", "addComment"));
		nameValues.add(new NameValue(ID, id));
		nameValues.add(new NameValue(TID, tid));
		nameValues.add(new NameValue(TYPE, type));
		nameValues.add(new NameValue(COMMENTTYPE, commentType));
		
		Request request = getNormalRequest(0, true, nameValues);
		Call call = client.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
				commentCallback.ret = 0;
				commentCallback.error = "network error";
				commentCallback.callback(null);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				String data = body.string();
				commentCallback.result = data;
				Comment comment = null;
				try {
					JSONObject commentJO = new JSONObject(data);
					// getBoolean throws JSONException when ret is missing or not a boolean, which
					// ends in the "data error" branch.
					if (commentJO.getBoolean("ret")) {
						if (commentJO.has("item")) {
							comment = gson.fromJson(commentJO.get("item").toString(), Comment.class);
							// Only when a pageurl was supplied and the server returned an item is
							// the page URL passed to analyzeLegal, with the absolute FollowingID
							// and the new comment's ID.
							if (!TextUtils.isEmpty(photoUrl.toString())){
								CommonProxy.getInstance().analyzeLegal(photoUrl.toString(), "comments", Math.abs(comment.FollowingID), comment.ID);
							}
						}
						// Success is reported even when the response has no item, so the callback
						// can get ret 1 with a null comment.
						commentCallback.ret = 1;
						commentCallback.callback(comment);
					} else {
						commentCallback.ret = 0;
						if (commentJO.has("error")) {
							commentCallback.error = commentJO.getString("error");
						} else {
							commentCallback.error = "data error";
						}
						commentCallback.callback(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					commentCallback.ret = 0;
					commentCallback.error = "data error";
					commentCallback.callback(null);
				} finally {
					body.close();
				}
			}
		});
		return call;
	}

	/**
	 * Same as the overload below with a null commentType.
	 */
	public Call getList(Long id, Long tid, Integer type, Long lastItemTime, boolean forceRefresh, Integer maxCount,
			Integer page, CommentListCallback commentListCallback) {
		return getList(id, tid, type, null, lastItemTime, forceRefresh, maxCount, page, commentListCallback);
	}

	public Call getList(Long id, Long tid, Integer type, Integer commentType, Long lastItemTime, boolean forceRefresh, Integer maxCount,
			Integer page, CommentListCallback commentListCallback) {
		List<NameValue> params = NameValue.list();
		params.add(new NameValue(TYPE, type));
		params.add(new NameValue(COMMENTTYPE, commentType));
		params.add(new NameValue(ID, id));
		params.add(new NameValue(TID, tid));
		return  getList(params, lastItemTime, forceRefresh, maxCount, page, commentListCallback);
	}

	/**
	 * Adds entries to the given list in place. All paging fields are added before the key is
	 * computed, so lastitemtime, maxcount and page each lead to a separate cache entry.
	 */
	public Call getList(List<NameValue> params, Long lastItemTime, boolean forceRefresh, Integer maxCount,
			Integer page, CommentListCallback commentListCallback) {
		params.add(new NameValue("action", "getCommentList"));
		params.add(new NameValue("lastitemtime", lastItemTime));
		if (maxCount != null && maxCount > 0) {
			params.add(new NameValue("maxcount", maxCount));
		}
		if (page != null) {
			params.add(new NameValue("page", page));
		}
		final String key = getCacheKey(params);
		final Cache cache = new Select().from(Cache.class).where("key=?", key).executeSingle();
		// Serves the cache when a row exists, forceRefresh is false, and the row is either
		// unexpired or the device is offline. For example, an expired row with no internet is
		// still served, while forceRefresh true always goes to the network.
		if (cache != null && ((cache.expiredTime > System.currentTimeMillis()) || !SystemUtil.hasInternet(mContext))
				&& !forceRefresh) {
			// On this path the callback runs synchronously on the caller's thread, and null is
			// returned instead of a Call.
			commentListCallback.ret = 1;
			List<Item> items = DaoCore.getCacheItem(cache, null);
			List<Comment> comments = new ArrayList<>();
			for (Item item : items) {
				Comment comment = gson.fromJson(item.content, Comment.class);
				// Comments are filtered by the absolute AccountID against the block list at read
				// time, because blocked comments are still stored in the cache.
				if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(comment.AccountID))){
					comments.add(comment);
				}
			}
			commentListCallback.callback(comments);
			return null;
		} else {
			Request request;
			// A forced refresh passes the extra true flag to getNormalRequest; otherwise the
			// two-argument form is used.
			if (forceRefresh) {
				request = getNormalRequest(0, true, params);
			} else {
				request = getNormalRequest(0, params);
			}
			Call call = client.newCall(request);
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					e.printStackTrace();
					// After a network failure, a cached row is served with ret 1 whatever its
					// expiry. Without a cached row, the callback gets "network error".
					if (cache != null) {
						commentListCallback.ret = 1;
						List<Item> items = DaoCore.getCacheItem(cache, null);
						List<Comment> comments = new ArrayList<>();
						for (Item item : items) {
							Comment comment = gson.fromJson(item.content, Comment.class);
							if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(comment.AccountID))){
								comments.add(comment);
							}
						}
						commentListCallback.callback(comments);
					} else {
						commentListCallback.ret = 0;
						commentListCallback.error = "network error";
						commentListCallback.callback(null);
					}
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					ResponseBody body = response.body();
					String data = body.string();
					commentListCallback.result = data;
					List<Comment> comments = new ArrayList<>();
					try {
						JSONObject json = new JSONObject(data);
						List<Relation> relations = new ArrayList<>();
						if (json.has("follow")) {
							JSONArray commentArray = json.getJSONArray("follow");
							// Every raw element is stored as a Relation for the cache, even when
							// its author is blocked. Only unblocked comments go into the returned
							// list.
							for (int i = 0; i < commentArray.length(); i++) {
								String content = commentArray.get(i).toString();
								relations.add(DaoCore.parseRelation(Item.ITEM_TYPE_COMMENT, content, Constant.EXPIRE_TIME_DISCOVER));
								Comment StickerReply = gson.fromJson(content, Comment.class);
								if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(StickerReply.AccountID))){
									comments.add(StickerReply);
								}
							}
						}
						commentListCallback.ret = 1;
						// The cache is rewritten even when the response has no "follow" array, in
						// which case relations is empty.
						DaoCore.saveCacheItem(key, cache, relations, Constant.EXPIRE_TIME_DISCOVER);
					} catch (JSONException e) {
						e.printStackTrace();
						commentListCallback.ret = 0;
						commentListCallback.error = "data error";
					} finally {
						body.close();
					}
					// Runs after both success and parse failure. On failure it gets ret 0 and any
					// comments parsed before the exception. For example, if the third element
					// fails to parse, two comments are passed.
					commentListCallback.callback(comments);
				}
			});
			return call;
		}
	}

	/**
	 * Asks the server to delete comment cid under id, and on success removes the matching local
	 * Item and its Relation. A network failure gives ret 0 with no error text.
	 */
	public Call deleteComment(Long id, Long cid, final BaseCallback regCallback) {
		List<NameValue> params = NameValue.list();
		params.add(new NameValue("action", "deleteComment"));
		params.add(new NameValue(ID, id));
		params.add(new NameValue("cid", cid));
		Request request = getNormalRequest(0, params);
		Call call = client.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				regCallback.ret = 0;
				regCallback.callback();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				String data = body.string();
				try {
					JSONObject json = new JSONObject(data);
					// Checking has("ret") first makes a response without ret count as a plain
					// failure rather than a JSONException.
					if (json.has("ret") && json.getBoolean("ret")) {

						// The local Item is found by the comment id together with the comment item
						// type.
						Item reqItem = new Select().from(Item.class).where("id=? and type=?", cid, Item.ITEM_TYPE_COMMENT).executeSingle();
						if (reqItem != null) {
							// The Relation is looked up through the Item's database id, so it must
							// be removed before the Item. executeSingle removes only one linked
							// Relation.
							Relation mRelation = new Select().from(Relation.class).where("itemid=?", reqItem.getDbId()).executeSingle();
							if (mRelation != null){
								mRelation.delete();
							}
						}
						if (reqItem != null) {
							reqItem.delete();
						}

						regCallback.ret = 1;
						regCallback.callback();
					} else {
						regCallback.ret = 0;
						regCallback.callback();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					regCallback.ret = 0;
					regCallback.callback();
				} finally {
					body.close();
				}
			}
		});
		return call;
	}

}
