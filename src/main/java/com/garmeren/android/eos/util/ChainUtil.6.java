package com.garmeren.android.eos.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.eos.bean.ConstellationBeen;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.StoryBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class ChainUtil {
	private static Context context;
	private static String keyUrl="file:///android_asset/www/index.html";

	/**
	 * 将参数转换为 JS 字符串字面量
	 */
	private static String jsString(Object value) {
		// String.valueOf turns a null argument into the text "null", so a missing value reaches
		// the script as the string "null" rather than as JS null; the quoting escapes quotes and
		// backslashes so values cannot break out of the literal.
		return JSONObject.quote(String.valueOf(value));
	}
	
	/**
	 * 获取out of chain 的favorites中数据
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private static void getFavorites(final String contractName, final String AccountName, final String nameList, final String pvk, boolean selected , String timer, String code, int cID, Double radius, final ChainListCallback callback){
		final TimeOutHelper timeOutHelper = new TimeOutHelper();
		List<NameValue> nameValues = NameValue.list();
		nameValues.add(new NameValue("action", "get_favorites"+nameList));
		nameValues.add(new NameValue("radius", radius));
		nameValues.add(new NameValue("nameList", nameList));

		// The cache key covers only the action, radius and nameList, so two calls that differ just
		// in contract, account or key share one cache entry.
		final String key = getCacheKey(nameValues);
		final Cache oldcache = new Select().from(Cache.class).where("key=?", key).executeSingle();
		// The bridge page is loaded and queried only when there is no cache row, when the row has
		// expired and the device is online, or when the caller forces a refresh through selected;
		// an expired row is still served while offline.
		if (oldcache == null || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context)) || selected) {
			final WebView webView = new WebView(context);
			webView.loadUrl(keyUrl);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					String url2="";
					// freeClaimType 100 calls get_favorites with two arguments; every other value
					// adds the 'token' tag and a limit of 10000.
					if (AppConfiguration.get().freeClaimType==100){
						url2 = "javascript: EosSdk.use("
								+ jsString(AppConfiguration.get().chainDomain) + ","
								+ jsString(AppConfiguration.get().ChainID) + ","
								+ jsString(pvk) + ")"
								+".favorite("+jsString(contractName)+")"
								+ ".get_favorites("
								+ jsString(AccountName) + ","
								+ jsString(AppConfiguration.get().profileContractId)+" )";
					}else {
						url2 = "javascript: EosSdk.use("
								+ jsString(AppConfiguration.get().chainDomain) + ","
								+ jsString(AppConfiguration.get().ChainID) + ","
								+ jsString(pvk) + ")"
								+".favorite("+jsString(contractName)+")"
								+ ".get_favorites("
								+ jsString(AccountName) + ","
								+ jsString(AppConfiguration.get().profileContractId)+",'token',"+10000+")";
					}
					webView.loadUrl(url2);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// The 15-unit timer is armed on page start and fails the request only if the
					// page has not fully loaded by then; once loading reaches 100 the timer does
					// nothing, and only a console message cancels it.
					timeOutHelper.setTimeOut(15, new TimeOutListener() {
						@Override
						public void TimeOutCallBack() {
							if (webView.getProgress()<100){
								timeOutHelper.cancel();
								callback.callback(false, null);
								webViewDestroy(webView);
							}
						}
					});
				}
			});
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					// The bridge script reports its result by writing to the console: a LOG
					// message carries the JSON reply, an ERROR message means failure. Any other
					// level is ignored, and returning true stops the message from also reaching
					// the default log.
					if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
						timeOutHelper.cancel();
						String result = consoleMessage.message();
						// This check matches only a leading "error:" or a "Error:" anywhere, so a
						// reply whose JSON merely contains the word "error" in a field is still
						// parsed.
						if (result.startsWith("error:")||result.contains("Error:")){
							callback.callback(false, null);
							webViewDestroy(webView);
						}else{
							try {
								Gson gson = new Gson();
								StoryBean storyBeen = gson.fromJson(result, StoryBean.class);
								List<StoryBean.ResultBean> list = storyBeen.getResult();
								List<Relation> relations = new ArrayList<>();
								List<Chat> chatList = new ArrayList<>();
								if (list!=null) {
									for (int i = 0; i < list.size(); i++) {
										Chat chat = new Chat();
										// Ids arrive as decimal strings that may exceed the long
										// range; BigInteger.longValue keeps only the low 64 bits
										// instead of throwing, so a very large id wraps rather
										// than failing the parse.
										chat.ID = new BigInteger(list.get(i).getId()).longValue();
										chat.m_LastName = list.get(i).getOwner();
										chat.Title = list.get(i).getId();
										// A refid of "0" means no reference and leaves Address
										// unset.
										if (!TextUtils.isEmpty(list.get(i).getRefid()) && !list.get(i).getRefid().equals("0")) {
											chat.Address = list.get(i).getRefid();
										}
										chat.FollowingID = Long.valueOf(String.valueOf(list.get(i).getChannelid()));
										chat.ExtraInfo = "#onchain="+contractName;
										chat.Type = 83;
										chat.Radius = 7.0;
										String msg = list.get(i).getMsg();
										if(!TextUtils.isEmpty(msg)) {
											// A msg that is already JSON is stored as is; plain
											// text is wrapped in an EosHotNewsBean so Message
											// always holds JSON. The uri suffix chooses the media
											// slot, checked in order: "jpg" or "img" for image,
											// "m4a" for audio, "mp4" for video, anything else as a
											// link.
											if (isJson(msg)) {
												chat.Message = msg;
											} else {
												String uri = list.get(i).getUri();
												EosHotNewsBean hotNewsBean = new EosHotNewsBean();
												if (!TextUtils.isEmpty(uri) && (uri.endsWith("jpg") || uri.endsWith("img"))) {
													hotNewsBean.setImage_url(uri);
												} else if (!TextUtils.isEmpty(uri) && uri.endsWith("m4a")) {
													hotNewsBean.setAudio_url(uri);
												} else if (!TextUtils.isEmpty(uri) && uri.endsWith("mp4")) {
													hotNewsBean.setVideo_url(uri);
												} else if (!TextUtils.isEmpty(uri)) {
													hotNewsBean.setLink_url(uri);
												}
												hotNewsBean.setDescription(msg);
												chat.Message = gson.toJson(hotNewsBean);
											}
										}
										// timer is a count of seconds; multiplying by 1000 gives
										// the lifetime in milliseconds, e.g. "60" becomes 60000. A
										// non-numeric timer throws here and the catch reports
										// failure.
										Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000);
										relations.add(relation);
										chatList.add(chat);
									}
								}


								// An empty result is reported as success but never written to the
								// cache, so the old row, if any, stays and the next call queries
								// again.
								if (chatList.size() > 0) {
									DaoCore.saveCacheItem(key, oldcache, relations, Long.valueOf(timer) * 1000);
								}
								callback.callback(true, chatList);
								webViewDestroy(webView);
							}catch (Exception e){
								callback.callback(false, null);
								webViewDestroy(webView);
							}

						}

					}else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
						// On a console ERROR the callback fails but the WebView is left alive
						// here, unlike the LOG failure paths.
						timeOutHelper.cancel();
						callback.callback(false, null);
					}
					return true;

				}
			});
		}else {
			// Cached rows hold each Chat serialized as JSON by the refresh path above, so they are
			// read back with the same Gson mapping.
			List<Item> relationList = DaoCore.getCacheItem(oldcache, null);
			List<Chat> chatList = new ArrayList<>();
			Gson gson = new Gson();
			for (Item item : relationList) {
				Chat chat = gson.fromJson(item.content, Chat.class);
				chatList.add(chat);
			}
			callback.callback(true, chatList);
		}
	}

	/**
	 * 获取out of chain 的favorites_Horoscope中数据
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private static void getFavoritesHoroscope(final String contractName, final String AccountName,String nameList,String pvk, boolean selected , String timer, String code, int cID, Double radius, final ChainListCallback callback){
		final TimeOutHelper timeOutHelper = new TimeOutHelper();
		List<NameValue> nameValues = NameValue.list();
		nameValues.add(new NameValue("action", "get_favorites"+nameList));
		nameValues.add(new NameValue("radius", radius));
		nameValues.add(new NameValue("nameList", nameList));

		final String key = getCacheKey(nameValues);
		final Cache oldcache = new Select().from(Cache.class).where("key=?", key).executeSingle();
		if (oldcache == null || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context)) || selected) {
			final WebView webView = new WebView(context);
			webView.loadUrl(keyUrl);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					String url2 = "javascript: EosSdk.use("
							+ jsString(AppConfiguration.get().chainDomain) + ","
							+ jsString(AppConfiguration.get().ChainID) + ","
							+ jsString(pvk) + ")"
							+".favorite("+jsString(contractName)+")"
							+ ".get_favorites("
							+ jsString(AccountName) + ","
							+ jsString(AppConfiguration.get().profileContractId)+" )";
					webView.loadUrl(url2);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					timeOutHelper.setTimeOut(15, new TimeOutListener() {
						@Override
						public void TimeOutCallBack() {
							if (webView.getProgress()<100){
								timeOutHelper.cancel();
								callback.callback(false, null);
								webViewDestroy(webView);
							}
						}
					});
				}
			});
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
						timeOutHelper.cancel();
						String result = consoleMessage.message();
						if (result.startsWith("error:")||result.contains("Error:")){
							callback.callback(false, null);
							webViewDestroy(webView);
						}else{
							try {
								Gson gson = new Gson();
								ConstellationBeen constellationBeen = gson.fromJson(result, ConstellationBeen.class);
								List<ConstellationBeen.ResultEntity> list = constellationBeen.getResult();
								List<Relation> relations = new ArrayList<>();
								List<Chat> chatList = new ArrayList<>();
								if (list!=null) {
									for (int i = 0; i < list.size(); i++) {
										Chat chat = new Chat();
										chat.ID = Long.parseLong(list.get(i).getId() + "");
										chat.Type = 81;
										// The symbol is shifted by 24 to form SubType, e.g. symbol
										// 3 gives 27.
										chat.SubType = list.get(i).getSymbol()+24;
										chat.Radius = (double) list.get(i).getLevel();
										chat.ExtraInfo ="#gene="+list.get(i).getGene()+ "#onchain="+contractName;
										// birth must be a decimal string; anything else throws and
										// the whole result is reported as failure, as does data
										// that is not a JSON object.
										chat.CreateTime = Long.parseLong(list.get(i).getBirth());
										chat.m_LastName = list.get(i).getOwner();
										String data = list.get(i).getData();
										JSONObject dataJ = new JSONObject(data);
										chat.Title = dataJ.optString("name");
										chat.Message = dataJ.optString("description");
										Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000);
										relations.add(relation);
										chatList.add(chat);

									}
								}

								if (chatList.size() > 0) {
									DaoCore.saveCacheItem(key, oldcache, relations, Long.valueOf(timer) * 1000);
								}
								callback.callback(true, chatList);
								webViewDestroy(webView);
							}catch (Exception e){
								callback.callback(false, null);
								webViewDestroy(webView);
							}

						}

					}else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
						timeOutHelper.cancel();
						callback.callback(false, null);
					}
					return true;

				}
			});
		}else {
			List<Item> relationList = DaoCore.getCacheItem(oldcache, null);
			List<Chat> chatList = new ArrayList<>();
			Gson gson = new Gson();
			for (Item item : relationList) {
				Chat chat = gson.fromJson(item.content, Chat.class);
				chatList.add(chat);
			}
			callback.callback(true, chatList);
		}
	}

	/**
	 * 获取eos 主链的故事列表的接口
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private static void getFollowerStories(final String contractName,final String AccountName, boolean selected , String timer,int lowerBound, int upperBound,int limit, final ChainListCallback callback){
		final TimeOutHelper timeOutHelper = new TimeOutHelper();
		List<NameValue> nameValues = NameValue.list();
		nameValues.add(new NameValue("action", "get_follower_stories"));
		nameValues.add(new NameValue("accountName", AccountName));
		nameValues.add(new NameValue("contractName", contractName));
		nameValues.add(new NameValue("lowerBound", lowerBound));
		nameValues.add(new NameValue("upperBound", upperBound));
		nameValues.add(new NameValue("limit", limit));

		final String key = getCacheKey(nameValues);
		final Cache oldcache = new Select().from(Cache.class).where("key=?", key).executeSingle();
		if (oldcache == null || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context)) || selected) {
			final WebView webView = new WebView(context);
			webView.loadUrl(keyUrl);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
									String url2 = "javascript: EosSdk.use("
							+ jsString(AppConfiguration.get().chainDomain) + ","
							+ jsString(AppConfiguration.get().ChainID) + ")"
							+ ".story("
							+ jsString(contractName)+")"
							+ ".get_posts("
							+ jsString(AccountName) + ","
							+ lowerBound +","
							+ upperBound +","
							+ limit +")";
					webView.loadUrl(url2);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					timeOutHelper.setTimeOut(15, new TimeOutListener() {
						@Override
						public void TimeOutCallBack() {
							if (webView.getProgress()<100){
								timeOutHelper.cancel();
								callback.callback(false, null);
								webViewDestroy(webView);
							}
						}
					});
				}
			});
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
						timeOutHelper.cancel();
						String result = consoleMessage.message();
						// Unlike the favorites readers, any "error" or "Error" substring fails the
						// call, and parsing runs outside a try, so malformed JSON throws out of
						// the console callback without calling back.
						if (result.contains("error")||result.contains("Error")){
							callback.callback(false, null);
						}else{
							Gson gson = new Gson();
							StoryBean storyBeen = gson.fromJson(result, StoryBean.class);
							List<StoryBean.ResultBean> list = storyBeen.getResult();
							List<Relation> relations = new ArrayList<>();
							List<Chat> chatList = new ArrayList<>();
							if (list!=null) {
								for (int i = 0; i < list.size(); i++) {
									Chat chat = new Chat();
									chat.m_LastName =AccountName;
									// Chain posts carry no id here, so each chat gets the negated
									// list index: 0, -1, -2 and so on. These ids restart at zero
									// on every page.
									chat.ID = -Long.valueOf(String.valueOf(i));
									chat.ExtraInfo = "#onchain="+contractName;
									chat.Type = 83;
									chat.Radius = 7.0;
									// Only a "jpg" uri goes to FileUrl and only "mp4" to PageUrl;
									// other uris are dropped.
									if (!TextUtils.isEmpty(list.get(i).getUri())&&list.get(i).getUri().endsWith("jpg")) {
										chat.FileUrl = list.get(i).getUri();
									} else if (!TextUtils.isEmpty(list.get(i).getUri()) && list.get(i).getUri().endsWith("mp4")) {
										chat.PageUrl = list.get(i).getUri();
									}
									chat.Message = list.get(i).getMsg();
									Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000);
									relations.add(relation);
									chatList.add(chat);
								}
							}

							if (chatList.size() > 0) {
								DaoCore.saveCacheItem(key, oldcache, relations, Long.valueOf(timer) * 1000);
							}
							callback.callback(true, chatList);
						}
						webViewDestroy(webView);

					}else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
						timeOutHelper.cancel();
						callback.callback(false, null);
						webViewDestroy(webView);
					}
					return true;

				}
			});
		}else {
			List<Item> relationList = DaoCore.getCacheItem(oldcache, null);
			List<Chat> chatList = new ArrayList<>();
			Gson gson = new Gson();
			for (Item item : relationList) {
				Chat chat = gson.fromJson(item.content, Chat.class);
				chatList.add(chat);
			}
			callback.callback(true, chatList);
		}
	}

	/**
	 * 取消或者添加关注
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void sendFollowApi(final String contractName, final String from, final String to, final String pvk, final boolean selected, final StateCallback callback) {
		final WebView webView = new WebView(context);
		webView.loadUrl(keyUrl);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String url2;
				if (selected){
					url2 ="javascript: EosSdk.use("
							+ jsString(AppConfiguration.get().chainDomain) + ","
							+ jsString(AppConfiguration.get().ChainID) + ","
							+ jsString(pvk) + ")"
							+ ".social("
							+ jsString(contractName)+")"
							+ ".unfollow("
							+ jsString(from) + ","
							+ jsString(to) + ")";
				}else{
					url2 ="javascript: EosSdk.use("
							+ jsString(AppConfiguration.get().chainDomain) + ","
							+ jsString(AppConfiguration.get().ChainID) + ","
							+ jsString(pvk) + ")"
							+ ".social("
							+ jsString(contractName)+")"
							+ ".follow("
							+ jsString(from) + ","
							+ jsString(to) + ")";
				}

				webView.loadUrl(url2);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
					String result = consoleMessage.message();

					if (result.contains("error")||result.contains("Error")){
						callback.callback(false);
					}else{
						callback.callback(true);
					}
					webViewDestroy(webView);
				}
				return true;
			}
		});
	}

	/**
	 * 添加评论
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void sendComment(final String contractName, final String channelID,final String refID, final String from, final String msg, final String uri, final String pvk, final StateCallback callback) {
		final WebView webView = new WebView(context);
		webView.loadUrl(keyUrl);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// the message text is user input, so it is passed as an escaped JS string literal
				String url2 ="javascript: EosSdk.use("
						+ jsString(AppConfiguration.get().chainDomain) + ","
						+ jsString(AppConfiguration.get().ChainID) + ","
						+ jsString(pvk) + ")"
						+ ".story("
						+ jsString(contractName)+")"
						+ ".post("
						+ jsString(from) + ","
						+ JSONObject.quote(msg) + ","
						+ jsString(uri) + ","
						+ jsString(refID) + ","
						+ jsString(channelID) + ")";
				webView.loadUrl(url2);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
					String result = consoleMessage.message();

					if (result.contains("error")||result.contains("Error")){
						callback.callback(false);
					}else{
						callback.callback(true);
					}
					webViewDestroy(webView);
				}
				return true;
			}
		});
	}



}
