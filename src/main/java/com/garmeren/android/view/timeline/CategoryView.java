/*
 * Shows a strip of tiles, scrolling sideways or laid out as a grid, built from a list of Entry
 * objects and binding Event and Chat entries. The style and menu-style values set before
 * getContentView decide the row layout, the layout manager and the card layout of each tile.
 * setData then fills the shared items list that the inline RecyclerView adapter reads, and
 * setCount or setHOrientation rearrange the grid afterwards. Each CategoryItemHolder binds one
 * entry, sometimes through chained asynchronous lookups whose results are posted back to the UI
 * thread, and routes taps to profile, browser, item or callback targets.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.fragments.helper.DateHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.KMenuView;
import com.garmeren.module.cupid.util.DataUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class CategoryView extends KMenuView {

	/**
	 * Tile style codes passed to setStyle; they pick the card layout in onCreateViewHolder, the
	 * tile sizing in the holder constructor and the width estimate in adjustPaddingLeft.
	 */
	private static final int STYLE_DEFAULT = 0;
	private static final int STYLE_CIRCLE = 2;
	private static final int STYLE_ORDER = 4;
	private static final int STYLE_SQUARE = 1;

	private static final int STYLE_SLIM = 3;
	private static final int STYLE_BOTTOM = 26;
	private static final int STYLE_BUTTON = 9;

	private static final int STYLE_ROUNDER = 10;

	private static final int STYLE_KOBI = 11;
	/**
	 * Menu style codes passed to setKmenuMenuStyle; setCount reads them to choose orientation and
	 * span count on phones.
	 */
	private static final int KMENU_MENU_STYLE_DEFAULT = 0;
	private static final int KMENU_MENU_STYLE_MORE = 1;
	private static final int KMENU_MENU_STYLE_FIXED = 2;
	private static final int KMENU_MENU_STYLE_DOUBLEROW = 3;

	private RecyclerView listView;
	private TextView titleView;
	/**
	 * Created only for the bottom, square and circle styles and null for the others, which use a
	 * plain LinearLayoutManager; setCount checks for null, while setHOrientation needs it present.
	 */
	GridLayoutManager mLayoutManager;
	private View separetorLineView;
	private View titleLayout;

	/**
	 * Read when the content view and each holder are created, so it must be set before
	 * getContentView; the row layout and layout manager are fixed at that point.
	 */
	private int style = STYLE_DEFAULT;
	private int kmenuMStyle = KMENU_MENU_STYLE_DEFAULT;
	private View unmissableView;

	public void setOnClick(AddEventActionOnClick onClick) {
		this.onClick = onClick;
	}

	/**
	 * Null until setOnClick is called; the item listener calls it only for events whose StartUp is
	 * 10000.
	 */
	AddEventActionOnClick onClick;

	public interface AddEventActionOnClick{
		public void addActionOnClick(int action);
	}

	/**
	 * Span count for the phone grid and the divisor for button and order tile widths; defaults to
	 * 1 and must not be zero when those styles create holders.
	 */
	private int count = 1;

	public CategoryView(Activity context) {
		super(context);
	}

	@Override
	public void setStyle(int value) {
		this.style = value;
	}

	@Override
	public void setKmenuMenuStyle (int value){
		this.kmenuMStyle = value;
	}

	@Override
	public void setCount(int value) {
		// Stores count first so holders created later size their tiles with it, then updates the
		// existing grid manager if there is one.
		this.count = value;
		boolean isPad = DataUtils.isPad(mActivity);

		if (mLayoutManager != null) {
			// Tablets always scroll a single horizontal row regardless of count.
			if(isPad){
				mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			}else{
				// Example on a phone with count 3: the default menu style gives one horizontal
				// row, fixed gives a vertical three-column grid, double row gives two horizontal
				// rows, and the more style leaves the manager unchanged.
				if(count > 1){
					if(kmenuMStyle == KMENU_MENU_STYLE_DEFAULT){
						mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
						mLayoutManager.setSpanCount(1);
					}else if(kmenuMStyle == KMENU_MENU_STYLE_MORE){

					}else if(kmenuMStyle == KMENU_MENU_STYLE_FIXED){
						mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
						mLayoutManager.setSpanCount(!isPad?count:1);
					}else if(kmenuMStyle == KMENU_MENU_STYLE_DOUBLEROW){
						mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
						mLayoutManager.setSpanCount(2);
					}
				}else {
					mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
				}
			}
		}

		if (listView != null) {
			// Rebinds all tiles so existing items pick up the new arrangement; listView exists
			// only after getContentView.
			listView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Only valid after getContentView for a style that created mLayoutManager, that is bottom,
	 * square or circle.
	 */
	public void setHOrientation(boolean isHOriention){
		if(isHOriention){
			mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		}else{
			mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		}

		listView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Must be called after getContentView, since contentView is created there; the separator
	 * exists only in the inflated layout.
	 */
	public void setTransparent(){
		contentView.setBackgroundColor(Color.TRANSPARENT);
		if(separetorLineView!=null){
			separetorLineView.setVisibility(View.GONE);
		}
	}

	@Override
	public View getContentView() {
		// Built once and cached, so the style and count in effect on the first call decide the
		// layout for good.
		if (contentView == null) {
			// The bottom style uses a bare RecyclerView with no title, separator or unmissable
			// views, which leaves titleView null so setTitle does nothing.
			if(style == STYLE_BOTTOM){
				listView = new RecyclerView(mActivity);
				contentView = listView;
			}else {
				contentView = LayoutInflater.from(mActivity).inflate(R.layout.category_scroll_view, null, false);
				separetorLineView = contentView.findViewById(R.id.separetor_line);
				titleLayout = contentView.findViewById(R.id.layout_unmissable);
				// For the poollive app the title bar is shown even before a title is set.
				if("poollive".equals(AppConfiguration.get().APP)){
					titleLayout.setVisibility(View.VISIBLE);
				}
				titleView = (TextView) contentView.findViewById(R.id.category_tag_view);
				unmissableView = contentView.findViewById(R.id.iv_unmissable);
				listView = (RecyclerView) contentView.findViewById(R.id.line_view);
			}

			// Button rows are 70dp high; the square and default branch casts to
			// LinearLayout.LayoutParams, so it relies on line_view sitting in a LinearLayout in
			// the inflated layout.
			if (style == STYLE_BUTTON) {
				listView.getLayoutParams().height = Util.dip2px(listView.getContext(), 70);
			} else if(style == STYLE_SQUARE||style == STYLE_DEFAULT){
				((LinearLayout.LayoutParams)listView.getLayoutParams()).topMargin = Util.dip2px(mActivity,5);
			}else if (style == STYLE_ORDER) {
				// Outside poollive the order row wraps its content, so its height follows the tile
				// sizes set in the holder constructor.
				if(!"poollive".equals(AppConfiguration.get().APP)) {
					listView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
				}
			}

			// Grid styles: a tablet gets one horizontal row; a phone gets count spans and scrolls
			// horizontally only when count is at most 1, otherwise keeping the default vertical
			// orientation, e.g. count 4 gives four columns scrolling down.
			if(style == STYLE_BOTTOM || style == STYLE_SQUARE || style == STYLE_CIRCLE){
				if(DataUtils.isPad(mActivity)){
					mLayoutManager = new GridLayoutManager(mActivity, 1);
					mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
				}else{
					mLayoutManager = new GridLayoutManager(mActivity, count);

					if(count <= 1){
						mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
					}
				}

				listView.setLayoutManager(mLayoutManager);
			}else {
				// All other styles scroll a single horizontal row.
				LinearLayoutManager horizontalLayoutManagaer
						= new LinearLayoutManager(mActivity);
				horizontalLayoutManagaer.setOrientation(RecyclerView.HORIZONTAL);
				listView.setLayoutManager(horizontalLayoutManagaer);
			}

			// The adapter reads items directly, so any change to that list must be followed by a
			// notify.
			listView.setAdapter(new RecyclerView.Adapter<CategoryItemHolder>() {
				@Override
				public CategoryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
					// Card layout comes from style; styles without a branch, such as the default,
					// use the default card.
					int layoutId = R.layout.category_card_default;
					if (style == STYLE_CIRCLE) {
						layoutId = R.layout.category_card_circle;
					} else if (style == STYLE_SLIM) {
						layoutId = R.layout.category_card_slim;
					} else if(style == STYLE_SQUARE){
						layoutId = R.layout.category_card_square;
					}else if (style == STYLE_BUTTON) {
						layoutId = R.layout.category_card_button;
					}else if(style == STYLE_BOTTOM){
						layoutId = R.layout.category_card_bottom;
					}else if (style == STYLE_ROUNDER) {
						layoutId = R.layout.category_card_rounder;
					}else if(style == STYLE_KOBI){
						layoutId = R.layout.category_card_kobi;
					}else if(style == STYLE_ORDER){
						// In the order style the card also depends on viewType: events get the
						// slim card and chats the chat card, except in poollive where every tile
						// uses the vs card.
						if ("poollive".equals(AppConfiguration.get().APP)){
							layoutId = R.layout.category_card_vs;
						}else if(viewType == 0){
							layoutId = R.layout.category_card_slim;
						}else {
							layoutId = R.layout.category_card_chat_4;
						}
					}
					View view = LayoutInflater.from(mActivity).inflate(layoutId, parent, false);
					return new CategoryItemHolder(view) {
					};
				}

				@Override
				public void onBindViewHolder(CategoryItemHolder holder, int position) {
					// In poollive every item is expected to be a Chat; the cast throws for any
					// other entry type.
					if ("poollive".equals(AppConfiguration.get().APP)){
						Chat event = (Chat) items.get(position);
						if (event != null) {
							holder.bindData1(event);
						}
					}else{
						if (items.get(position) instanceof Event) {
							holder.bindData((Event) items.get(position));
						} else if (items.get(position) instanceof Chat) {
							Chat chat = (Chat) items.get(position);
							// On-chain chats with no positive ID get their profile resolved
							// through bindData3, other chats are bound directly, and entries that
							// are neither Event nor Chat are left unbound.
							if(chat.hasExtraInfo("onChain") && chat.ID <=0){
								holder.bindData3(chat);
							}else {
								holder.bindData2(chat);
							}
						}
					}

				}

				@Override
				public int getItemViewType(int position) {
					// Type 0 for events, 1 for everything else; only the non-poollive order style
					// uses the distinction when choosing a card.
					if ((items.get(position) instanceof Event)) {
						return 0;
					}
					return 1;
				}

				@Override
				public int getItemCount() {
					// poollive order rows show at most two tiles: five items give a count of 2,
					// one item gives 1.
					if(style == STYLE_ORDER && "poollive".equals(AppConfiguration.get().APP)){
						return items.size()<=2 ? items.size() : 2;
					}
					return items.size();
				}
			});
		}
		return contentView;
	}

	/**
	 * Backing list owned by this view; setData replaces its contents rather than the list object,
	 * so the adapter keeps reading the same reference.
	 */
	List<Entry> items = new ArrayList<Entry>();

	@Override
	public void setData(List<Entry> entries) {
		// Padding is recomputed from the new size before the list is replaced; an empty list keeps
		// the previous padding and just clears the tiles. listView must already exist, so
		// getContentView has to run first.
		if (entries.size() > 0) {
			adjustPaddingLeft(entries.size());
		}
		items.clear();
		items.addAll(entries);
		listView.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void setTitle(String title) {
		// The title is URL-decoded as UTF-8, so "Top%20Picks" shows as "Top Picks"; a malformed
		// escape throws IllegalArgumentException and hides the title instead.
		if(!TextUtils.isEmpty(title) && titleView != null){
			try {
				title = URLDecoder.decode(title,"utf-8");
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
				titleLayout.setVisibility(View.VISIBLE);
				if("poollive".equals(AppConfiguration.get().APP)){
					unmissableView.setVisibility(View.VISIBLE);
				}else {
					unmissableView.setVisibility(View.GONE);
				}
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				e.printStackTrace();
				titleView.setVisibility(View.GONE);
				unmissableView.setVisibility(View.GONE);
			}
		}else if (titleView != null) {
			titleView.setVisibility(View.GONE);
			unmissableView.setVisibility(View.GONE);
		}
	}

	@Override
	public void redraw(){
		// Recomputes the left padding for the current items; does nothing when the list is empty.
		if(items != null && items.size() > 0){
			adjustPaddingLeft(items.size());
		}
	}

	/**
	 * Estimates the total tile width for size tiles and centres the row by left padding when it is
	 * narrower than the screen. Both callers pass only sizes above zero, which the divisions by
	 * size in the button and order branches depend on.
	 */
	private void adjustPaddingLeft(int size) {
		// Default estimate: tile width dimension plus a 10dp gap per tile; the branches below
		// replace it per style.
		int width = size * (mActivity.getResources().getDimensionPixelSize(R.dimen.category_tile_width)
				+ Util.dip2px(mActivity, 10));
		if(style == STYLE_CIRCLE){
			width = size * (SystemUtil.getScreenWidth(mActivity)/5);
		}else if (style == STYLE_BUTTON) {
			// Button and order estimates come to about the full screen width, since integer
			// division loses less than size pixels in total, e.g. 1080px and 7 tiles gives 154 * 7
			// = 1078.
			width = size * (SystemUtil.getScreenWidth(mActivity)/size);
		}else if(style == STYLE_SLIM){
			width = size * (Util.dip2px(mActivity, 70) + Util.dip2px(mActivity, 10));
		}else if(style == STYLE_SQUARE || style == STYLE_KOBI){
			width = size * (Util.dip2px(mActivity, 100) + Util.dip2px(mActivity, 10));
		}else if(style == STYLE_ORDER){
			width = size * (SystemUtil.getScreenWidth(mActivity)/size);
		} else if(style == STYLE_ROUNDER){
			width = size * (mActivity.getResources().getDimensionPixelSize(R.dimen.category_tile_width)
					+ Util.dip2px(mActivity, 10));
		}else {
			width = size * (mActivity.getResources().getDimensionPixelSize(R.dimen.category_tile_width)
					+ Util.dip2px(mActivity, 10));
		}

		int listViewWidth = SystemUtil.getScreenWidth(mActivity);
		int desperateSpace = Util.dip2px(mActivity, 10);
		// Worked example: 1080px screen, density 3, three square tiles give width 3 * (300 + 30) =
		// 990; 1080 > 1020, so padding = (1080 - 990 + 30) / 2 = 60. Rows too wide for the screen
		// get a fixed 10dp instead.
		if (listViewWidth > width + desperateSpace) {
			int padding = (listViewWidth - width + desperateSpace) / 2;
			// The order style always gets zero padding regardless of width.
			if(style == STYLE_ORDER){
				listView.setPadding(0, 0, 0, 0);
			}else {
				listView.setPadding(padding, 0, 0, 0);
			}
		} else {
			if(style == STYLE_ORDER){
				listView.setPadding(0, 0, 0, 0);
			}else {
				listView.setPadding(desperateSpace, 0, 0, 0);
			}
		}
	}

	/**
	 * Holds one tile's views and the entry it currently shows; holders are recycled, so each bind
	 * method sets the entry field it uses and clears mProfile.
	 */
	private class CategoryItemHolder extends RecyclerView.ViewHolder {
		/**
		 * Looked up by id in whichever card layout was inflated, so a field is null when that
		 * layout lacks the id; bindData2 checks hv, mv1 and mv2 for this.
		 */
		private ImageView hv;
		private ImageView iv;
		private TextView mv1;
		private TextView mv2;
		private TextView tv;
		private TextView btn;
		/**
		 * mEvent, mChat and nChat hold the bound data for click handling; nChat is the referenced
		 * chat fetched in bindData1, and mProfile caches a resolved on-chain profile so later taps
		 * skip the lookup.
		 */
		private Event mEvent;
		private Chat mChat;
		private Chat nChat;
		private Event mProfile;
		private CardView cardView;

		CategoryItemHolder(View itemView) {
			super(itemView);
			hv = (ImageView) itemView.findViewById(R.id.user_icon_view);
			iv = (ImageView) itemView.findViewById(R.id.image_view);
			mv1 = (TextView) itemView.findViewById(R.id.more1_view);
			mv2 = (TextView) itemView.findViewById(R.id.more2_view);
			tv = (TextView) itemView.findViewById(R.id.text_view);
			btn = (TextView) itemView.findViewById(R.id.btn_state_vs);
			cardView = (CardView) itemView.findViewById(R.id.card);

			if (style == STYLE_DEFAULT || style == STYLE_CIRCLE) {
				tv.setTextColor(mActivity.getResources().getColor(R.color.fore));
			}

			View.OnClickListener profileListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A cached profile or an on-chain chat opens a profile: the chain account ID
					// is resolved, the profile fetched, and navigation happens on the UI thread
					// only when that fetch gives ret 1 and an event, which is then cached in
					// mProfile.
					if (mProfile != null || (mChat != null && mChat.hasExtraInfo("onChain"))) {
						if (mProfile != null) {
							ActivityHelper.goEvent(mActivity, mProfile);
						} else {
							// resolve the on-chain account before opening its profile
							ChainUtil.getAccountID(mChat.getExtraInfo("onChain"), mChat.m_LastName, new IDCallback() {

								@Override
								public void callback(boolean success, String accountID, String error) {
									if (success && !TextUtils.isEmpty(accountID)) {
										UserProxy.getInstance().getProfile(Long.valueOf(accountID), new EventCallback() {

											@Override
											public void callback(Event event) {
												mActivity.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														if (ret == 1 && event != null) {
															mProfile = event;
															ActivityHelper.goEvent(mActivity, mProfile);
														}
													}
												});

											}
										});
									}
								}
							});
						}
					} else if (mEvent.Address != null && Util.validateUrl(mEvent.Address)) {
						// Otherwise an event with a valid URL in Address opens in the browser
						// titled with DeviceName; anything else opens the event page.
						BrowserActivity.goActivity(mActivity, mEvent.DeviceName, mEvent.Address);
					} else {
						ActivityHelper.goEvent(mActivity, mEvent);
					}
				}
			};

			View.OnClickListener itemListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same on-chain profile path as profileListener, checked before any chat or
					// event target.
					if (mProfile != null || (mChat != null && mChat.hasExtraInfo("onChain"))) {
						if (mProfile != null) {
							ActivityHelper.goEvent(mActivity, mProfile);
						} else {
							// resolve the on-chain account before opening its profile
							ChainUtil.getAccountID(mChat.getExtraInfo("onChain"), mChat.m_LastName, new IDCallback() {

								@Override
								public void callback(boolean success, String accountID, String error) {
									if (success && !TextUtils.isEmpty(accountID)) {
										UserProxy.getInstance().getProfile(Long.valueOf(accountID), new EventCallback() {

											@Override
											public void callback(Event event) {
												mActivity.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														if (ret == 1 && event != null) {
															mProfile = event;
															ActivityHelper.goEvent(mActivity, mProfile);
														}
													}
												});

											}
										});
									}
								}
							});
						}
					} else if(nChat != null){
						// A referenced chat fetched by bindData1 takes precedence and passes the
						// bound chat's ID as the last argument; a plain chat passes its own ID in
						// both positions.
						ItemActivity.goActivity(mActivity, nChat.getFollowingId(), nChat.ID,mChat.ID);
					}else if(mChat != null){
						ItemActivity.goActivity(mActivity, mChat.getFollowingId(), mChat.ID,mChat.ID);
					}else if (mEvent != null) {
						if (Util.validateUrl(mEvent.Address)) {
							BrowserActivity.goActivity(mActivity, mEvent.DeviceName, mEvent.Address);
						} else {
							// StartUp 10000 is handed to the onClick callback instead of
							// navigating, so setOnClick must have been called for views showing
							// such events.
							if (mEvent.StartUp == 10000) {
								onClick.addActionOnClick(10000);
							} else {
								ActivityHelper.goEvent(mActivity, mEvent);
							}
						}
					}
				}
			};

			// Order tiles react to taps anywhere on the card and on the state button; other styles
			// attach click handling only to the image and text views.
			if (style == STYLE_ORDER) {
				itemView.setOnClickListener(itemListener);
				if (btn != null){
					btn.setOnClickListener(itemListener);
				}
			} else if (mEvent != null) {
				iv.setOnClickListener(profileListener);
				tv.setOnClickListener(profileListener);
			} else {
				iv.setOnClickListener(itemListener);
				tv.setOnClickListener(itemListener);
			}

			// Circle tiles take a fifth of the screen less 10dp, e.g. 1080px at density 3 gives
			// 216 - 30 = 186px, matching the screen/5 estimate in adjustPaddingLeft.
			if(style == STYLE_CIRCLE) {
				int width = SystemUtil.getScreenWidth(mActivity) / 5 - Util.dip2px(mActivity, 10);
				itemView.getLayoutParams().width = width;
				tv.getLayoutParams().width = width;
			}else if (style == STYLE_BUTTON) {
				// Button tiles split the screen by count, so count must be set before holders are
				// created.
				int width = SystemUtil.getScreenWidth(mActivity) / count - Util.dip2px(mActivity, 10);
				itemView.getLayoutParams().width = width;
			}else if (style == STYLE_ORDER) {
				if ("poollive".equals(AppConfiguration.get().APP)){
					int width = SystemUtil.getScreenWidth(mActivity) / 2 - Util.dip2px(mActivity, 0);
					itemView.getLayoutParams().width = width;
				}else{
					// Order tiles with a user icon are square; without one they are 3:4 portrait,
					// e.g. 1080px, count 3, density 3 gives width 360 - 15 = 345 and height 345 *
					// 4 / 3 = 460.
					if(hv != null){
						int imageWidth = SystemUtil.getScreenWidth(mActivity) / count - Util.dip2px(mActivity, 5);
						itemView.getLayoutParams().width = imageWidth;
						itemView.getLayoutParams().height = imageWidth;
						iv.getLayoutParams().width = imageWidth;
						iv.getLayoutParams().height = imageWidth;
					}else {
						int imageWidth = SystemUtil.getScreenWidth(mActivity) / count - Util.dip2px(mActivity, 5);
						itemView.getLayoutParams().width = imageWidth;
						int imageHeight = itemView.getLayoutParams().height = imageWidth * 4 / 3 ;
						iv.getLayoutParams().width = imageWidth;
						iv.getLayoutParams().height = imageHeight;
					}
				}
			}
		}

		/**
		 * Binds an Event: sizes bottom-style tiles, loads a signed host photo or cover or falls
		 * back to a generated face, and sets the caption.
		 */
		public void bindData(Event event) {
			mEvent = event;
			mProfile = null;

			// Bottom tiles scale from the screen: landscape 1080px high gives 135 + 270 = 405 wide
			// by 270 high; portrait 1080px wide gives 360 wide by 360 - 154 = 206 high. Tablet and
			// phone use the same formulas.
			if(style == STYLE_BOTTOM){
				int height = SystemUtil.getScreenHeight(mActivity);
				int width = SystemUtil.getScreenWidth(mActivity);
				if(DataUtils.isPad(mActivity)){
					if(width > height){
						itemView.getLayoutParams().width = height/8 + height/4;
						itemView.getLayoutParams().height = height/4;
					}else{
						itemView.getLayoutParams().width = width/3;
						itemView.getLayoutParams().height = width/3 - width/7;
					}
				}else {
					if(width > height){
						itemView.getLayoutParams().width = height/8 + height/4;
						itemView.getLayoutParams().height = height/4;
					}else{
						itemView.getLayoutParams().width = width/3;
						itemView.getLayoutParams().height = width/3 - width/7;
					}
				}
			}

			String url;
			// The host photo wins over the cover; either URL is passed through TransferMgr.signUrl
			// before loading.
			if (!TextUtils.isEmpty(mEvent.HostPhotoUrl)) {
				url = mEvent.HostPhotoUrl;
			} else {
				url = mEvent.CoverUrl;
			}

			// Kobi cards show the description in mv1, hide mv2 and load the image into hv cropped
			// to hv's layout size; with no URL nothing is loaded.
			if(style == STYLE_KOBI){
				mv1.setText(mEvent.Description);
				mv2.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(url)) {
					url = TransferMgr.signUrl(url);
					Picasso.with(mActivity).load(url).centerCrop().resize(hv.getLayoutParams().width, hv.getLayoutParams().height).into(hv);
				}
			}else{
				if (!TextUtils.isEmpty(url)) {
					url = TransferMgr.signUrl(url);
					Picasso.with(mActivity).load(url).into(iv, new Callback() {
						@Override
						public void onSuccess() {

						}

						@Override
						public void onError() {
						}
					});
				} else {
					// With no image URL, FaceLoader draws a placeholder from the short name of
					// FirstName and LastName on a background color derived from AccountID, sized
					// to iv's width.
					FaceLoader.load(mActivity, mEvent.AccountID, Util.getShortName(mEvent.FirstName, mEvent.LastName), Util.getBackgroundColor(mEvent.AccountID), iv.getLayoutParams().width, iv);
				}
			}

			// The caption is DeviceName when no cybchainapiDomain is configured, otherwise
			// FirstName.
			if(TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)){
				tv.setText(mEvent.DeviceName);
			}else {
				tv.setText(mEvent.FirstName);
			}
		}

		/**
		 * Binds an ordinary chat: cropped file image, author avatar, account name, title, and
		 * distance from the configured location.
		 */
		public void bindData2(Chat chat) {
			mChat = chat;
			mProfile = null;
			if (!TextUtils.isEmpty(mChat.FileUrl)) {
				String url = TransferMgr.signUrl(mChat.FileUrl);
				Picasso.with(mActivity).load(url).centerCrop().resize(iv.getLayoutParams().width, iv.getLayoutParams().height).into(iv);
			}
			if (hv != null) {
				FaceLoader.load(mActivity, mChat.AccountID, Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(mChat.AccountID), hv.getLayoutParams().width, hv);
			}
			tv.setText(mChat.getAccountName());
			if (mv1 != null) {
				mv1.setText(mChat.Title);
			}

			if (mv2 != null) {
				// Distance runs from the configured lat/lng to the chat's Lat/Log; an invalid chat
				// location shows the unknown-planet string.
				if (Util.validateLocation(mChat.Lat, mChat.Log)) {
					Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, mChat.Lat, mChat.Log);
					mv2.setText(Util.convertDistance(mActivity, distance));
				} else {
					mv2.setText(R.string.unknow_planet);
				}
			}
		}

		/**
		 * Binds a poollive tile whose button ends up showing live, finished, ordered or order
		 * depending on the referenced chat.
		 */
		public void bindData1(final Chat chat) {
			mChat = chat;
			mProfile = null;
			// Each binding fetches the referenced chat and updates the tile on the UI thread once
			// it arrives. A recycled holder drops a result meant for an earlier position.
			ChatProxy.getInstance().getChat(mChat.ReferenceID, new ChatCallback() {
				@Override
				public void callback(Chat t, List<Comment> cv) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(t != null && mChat == chat){
								nChat = t;
								if(t!=null){
									if(t.FileUrl!=null && t.FileUrl.length() > 0){
										Picasso.with(mActivity).load(t.FileUrl).into(iv);
									}
								}

								// Live when the "time" extra, compared as epoch milliseconds, is
								// not in the future and the page URL is an RTMP stream; otherwise
								// a page URL ending in .m3u8 marks it finished.
								if(t.getExtraInfo("time") != null && System.currentTimeMillis() >= Long.parseLong(t.getExtraInfo("time")) && t.PageUrl.startsWith("rtmp://")){
									btn.setText(R.string.lives);
									btn.setTextColor(Color.WHITE);
									btn.setBackgroundResource(R.drawable.rounder_light_red_1);
								}else {
									if(t.PageUrl.endsWith(".m3u8")){
											btn.setText(R.string.poollive_finished);
											btn.setTextColor(Color.WHITE);
											btn.setBackgroundResource(R.drawable.rounder_light_grey);
									}else {
										// In any other case the order state comes from comment
										// lookups, first by the following id, then by the chat id
										// only if the first finds nothing; a type 34 comment whose
										// account id matches the current account in absolute value
										// marks the tile ordered.
										CommentProxy.getInstance().getList(t.getFollowingId(), t.getFollowingId(), 1, null, true, null, null, new CommentListCallback() {
											@Override
											public void callback(List<Comment> cv) {
												// Both lookups check ret and that the holder is
												// still bound to this chat before touching the
												// button.
												if (ret == 1 && mChat == chat) {
													boolean yearOffer = false;
													for(int i = 0; i < cv.size(); i++){
														if(cv.get(i).CommentType == 34 && Math.abs(cv.get(i).getAccountId()) == AppConfiguration.get().ACCOUNT_ID){
															// yearOffer and offer are local to this binding,
															// so an order found here marks only this tile.
															yearOffer = true;
															break;
														}
													}
													final boolean ordered = yearOffer;
													mActivity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if(ordered){
																btn.setText(R.string.ordered);
																btn.setTextColor(Color.WHITE);
																btn.setBackgroundResource(R.drawable.rounder_light_grey);
															}else {
																CommentProxy.getInstance().getList(t.getFollowingId(), t.getId(), 6, null, true, null, null, new CommentListCallback() {
																	@Override
																	public void callback(final List<Comment> cv) {
																		if (ret == 1 && mChat == chat) {
																			mActivity.runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					boolean offer = false;
																					for (int i = 0; i < cv.size(); i++) {
																						if(cv.get(i).CommentType == 34 && Math.abs(cv.get(i).getAccountId()) == AppConfiguration.get().ACCOUNT_ID){
																							offer = true;
																							break;
																						}
																					}
																					if (offer) {
																						btn.setText(R.string.ordered);
																						btn.setTextColor(Color.WHITE);
																						btn.setBackgroundResource(R.drawable.rounder_light_grey);
																					}else {
																						btn.setText(R.string.order);
																						btn.setTextColor(Color.RED);
																						btn.setBackgroundResource(R.drawable.rounder_light_red);
																					}
																				}
																			});
																		}
																	}
																});
															}
														}
													});
												}
											}
										});
									}
								}

								// The caption shows the formatted "time" extra, or the coming-soon
								// string when it is absent or empty.
								if(t.getExtraInfo("time")!= null && t.getExtraInfo("time").length()>0){
									DateHelper dateHelper = new DateHelper();
									String value = dateHelper.dateFormat(t.getExtraInfo("time"), mActivity);
									tv.setText(value);
								}else{
									if(tv!=null){
										tv.setText(R.string.coming_soon);
									}
								}
							}
						}
					});
				}
			});

		}

		/**
		 * Binds an on-chain chat with no positive ID: resolves its chain account and fetches the
		 * profile. When the profile arrives for the still-bound chat, it is cached in mProfile,
		 * its names are copied onto the Chat and its first name and face are shown.
		 */
		public void bindData3(final Chat chat) {
			mChat = chat;
			mProfile = null;
			ChainUtil.getAccountID(chat.getExtraInfo("onChain"), chat.m_LastName, new IDCallback() {

				@Override
				public void callback(boolean success, String accountID, String error) {
					if (success && !TextUtils.isEmpty(accountID)) {
						UserProxy.getInstance().getProfile(Long.valueOf(accountID), new EventCallback() {

							@Override
							public void callback(Event t) {
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (ret == 1 && t != null && mChat == chat) {
											mProfile = t;
											// Writing the names back changes the shared Chat item,
											// so the next bindData3 or tap on it passes the
											// updated m_LastName to ChainUtil.getAccountID.
											mChat.m_LastName = mProfile.LastName;
											mChat.m_FirstName = mProfile.FirstName;
											tv.setText(mProfile.FirstName);
											FaceLoader.load(mActivity, t.AccountID, Util.getShortName(t.FirstName, t.LastName), Util.getBackgroundColor(t.AccountID), iv.getLayoutParams().width, iv);
										}
									}
								});

							}
						});
					}
				}
			});

		}
	}
}
