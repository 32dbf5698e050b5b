/*
 * Shows the setup screen that comes before a broadcast starts, and turns the user's choices into a
 * StartBroadcastEvent on the app's Otto bus. onCreateView inflates the layout, registers with the
 * bus and wires every control. It also fetches the event for eventId, and that reply decides
 * whether the pre-roll row and back-roll image picker appear. Picking a camera filter, background
 * image, page URL or video sets the shared filter id and posts a ChangeFilterEvent at once.
 * Results from the photo, video and form screens arrive through onActivityResult and fill the
 * cover, shop URL and form fields that the start button later copies into the event. The start
 * button either posts the event directly or hands it to a PrerollSelectFragment child.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChatFormActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.events.ClosePreRollSelectEvent;
import com.garmeren.android.events.broadcast.ChangeCameraLensEvent;
import com.garmeren.android.events.broadcast.ChangeFilterEvent;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.fragments.helper.BackRollImageAdapter;
import com.garmeren.android.fragments.helper.BackRollImageChannelAdapter;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.GetAudiosTask;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.TagPopupWindow;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.util.CacheUtils;
import com.garmeren.android.widget.tooltips.ToolTip;
import com.garmeren.android.widget.tooltips.ToolTipsManager;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.kickflip.sdk.av.GlUtil;
import io.kickflip.sdk.av.Texture2dProgram;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

/**
 * Settings live in plain fields and view selection states, and are only read when the start button
 * is pressed; onDestroy unregisters from the bus that onCreateView registers with.
 */
public class BroadcastStartFragment extends Fragment {
	private static final String[] SUPPORT_DECODE_AUDIOFORMAT = { "audio/mpeg", "audio/x-ms-wma", "audio/mp4a-latm", "audio/x-wav" };
	private static final int MAX_PROGRESS = 100;

	/**
	 * Id posted in ChangeFilterEvent and StartBroadcastEvent; camera filters use their list index,
	 * and other sources add offsets so their ids land above that range.
	 */
	private int filter = 0;
	/**
	 * Broadcast mode from getInstance; 0 shows filter and flip buttons and the video label, 1 the
	 * audio label, and 2 the audio or screen label depending on screenSharing.
	 */
	private int mode = 0;
	private boolean screenSharing;
	private View selectFilterBtn;
	private View selectFlipperBtn;
	private ImageView liveOnlyBtn;
	private ImageView withLocationBtn;
	private ImageView canCommentBtn;
	private ImageView canDownloadBtn;
	private ImageView imageBackroll;
	private ImageView setPrivateBtn;
	private View moreActionBtn;
	private CyclicBarrier recordBarrier = new CyclicBarrier(2);
	private Set<AudioEntry> addAudioTracks = new HashSet<>();
	private String content;
	private String point;
	private String cashpoint;
	private String passcode;
	private float quality = 0;
	private ProgressDialog dlgDecoding;
	private String videoPath;

	private EditText titleEditBox;
	private String coverPath;
	private String shopUrl;
	private static final int PAGE_SIZE = 20;
	private int mPage = 1;
	private Event mEvent;
	private TextView startBroadcastTextView;
	private int imagefilterNumber = 0;
	/**
	 * Id of the event fetched in onCreateView; also passed to PrerollSelectFragment.
	 */
	private Long eventId;
	private ViewGroup contentView;
	private LinearLayout preRollLayout;
	private ImageView preRollBtn;
	/**
	 * Background images for the current back-roll source; the selected entry has Type -1 and all
	 * others 0.
	 */
	private List<Chat> mImageList = new ArrayList<>();
	private RecyclerView recyclerViewImageview;
	private BackRollImageAdapter imageAdapter;
	/**
	 * Strong reference to the latest Picasso target, so a pending load still reaches its callback.
	 */
	private Target backrollTarget;
	/**
	 * Count of camera filter names, filled in onCreateView; it is the first filter id above the
	 * camera filter range, and background image ids are built from it.
	 */
	private int backroll_initial_position = 0;
	private RecyclerView recyclerViewchannelGroup;
	/**
	 * Channel groups listed in the second row; its size is also a factor in the ids given to
	 * photos added from the album or a URL.
	 */
	private List<Event> mChannelList = new ArrayList<>();
	private BackRollImageChannelAdapter imageChannelAdapter;
	/**
	 * Index of the chosen channel; it multiplies the image list size so images from different
	 * channels get different filter ids.
	 */
	private int select_options = 0;
    /**
     * True until a ':' command fills the channel list; while true, tapping the back-roll image
     * with no images loaded opens the image source dialog.
     */
    private boolean isChannel = true;
	/**
	 * Optional channel, set through setPostChannel before the view is created, that decides the
	 * comment button's initial state.
	 */
	private Event postChannel;
	private ToolTipsManager mToolTipsManager;
	// Dismisses the tooltip whose tag is carried in msg.what
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mToolTipsManager.dismiss(msg.what);
		}
	};
	private static final int REQUEST_CODE_ADD_MUSIC = 1;
	private static final int FRAGMENT_ADD_MUSIC = 15;

	/**
	 * Sets the fields straight on the new instance, so these values exist only in this object and
	 * are not stored in the fragment's arguments.
	 */
	public static BroadcastStartFragment getInstance (int liveType, boolean screenSharing, Long eventId) {
		BroadcastStartFragment fragment = new BroadcastStartFragment ();
		fragment.mode = liveType;
		fragment.eventId = eventId;
		fragment.screenSharing = screenSharing;
		return fragment;
	}

	/**
	 * Must be called before onCreateView, because the comment button reads postChannel only there.
	 */
	public void setPostChannel (Event channel) {
		postChannel = channel;
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registration comes first so closePreRollSelect can receive events while this view
		// exists; onDestroy undoes it.
		EventBus.getBus ().register (this);
		mToolTipsManager = new ToolTipsManager (new ToolTipsManager.TipListener () {
			@Override
			public void onTipDismissed (View anchorView, int whatWasTapped, boolean byUser) {

			}
		});
		// Read before any adapter callback can compute an id from it.
		backroll_initial_position = getResources ().getStringArray (R.array.camera_filter_names).length;
		contentView = (ViewGroup) inflater.inflate (R.layout.fragment_broadcast_start, container, false);
		// preRollSelectContainer is declared further down, but as a field it is usable here.
		preRollSelectContainer = (LinearLayout) contentView.findViewById (R.id.preRoll_select_container);
		imageBackroll = contentView.findViewById (R.id.image_background_backroll);
		recyclerViewImageview = contentView.findViewById (R.id.recycle_imagebackground);
		recyclerViewchannelGroup = contentView.findViewById (R.id.recycle_channel_group);
		preRollLayout = contentView.findViewById (R.id.pre_roll_layout);
		preRollBtn = contentView.findViewById (R.id.live_preroll_btn);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager (getActivity ());
		LinearLayoutManager linearChannelLayoutManager = new LinearLayoutManager (getActivity ());
		linearLayoutManager.setOrientation (LinearLayoutManager.HORIZONTAL);
		linearChannelLayoutManager.setOrientation (LinearLayoutManager.HORIZONTAL);
		recyclerViewImageview.setLayoutManager (linearLayoutManager);
		recyclerViewchannelGroup.setLayoutManager (linearChannelLayoutManager);
		imageAdapter = new BackRollImageAdapter (getActivity (), mImageList);
		imageChannelAdapter = new BackRollImageChannelAdapter (getActivity (), mChannelList);
		recyclerViewImageview.setAdapter (imageAdapter);
		recyclerViewchannelGroup.setAdapter (imageChannelAdapter);
		// Tapping a channel moves the selection mark and loads that channel's images into the
		// image row.
		imageChannelAdapter.setOnItemClickListener (new BaseRcvAdapter.OnItemClickListener () {
			@Override
			public void onItemClick (final View view, final int position) {
				for (int i = 0; i < mChannelList.size (); i++) {
					mChannelList.get (i).Type = 0;
				}
				mChannelList.get (position).Type = -1;
				imageChannelAdapter.notifyDataSetChanged ();
				// Stored before the load so later image taps multiply by the new channel index.
				select_options = position;
				updataforChannleImage (mChannelList.get (position).ID);
			}
		});
		// Tapping an image marks it selected, then loads its FileUrl; the filter choice happens
		// only once the bitmap arrives.
		imageAdapter.setOnItemClickListener (new BaseRcvAdapter.OnItemClickListener () {
			@Override
			public void onItemClick (View view, final int position) {
				for (int i = 0; i < mImageList.size (); i++) {
					mImageList.get (i).Type = 0;
				}
				mImageList.get (position).Type = -1;
				imageAdapter.notifyDataSetChanged ();
				// Picasso holds Target objects only weakly, so the target is kept in a field
				// until the bitmap arrives.
				Picasso.with (getActivity ()).load (mImageList.get (position).FileUrl).into (backrollTarget = new Target () {
					@Override
					public void onBitmapLoaded (Bitmap bitmap, Picasso.LoadedFrom from) {
						// Entries with a PageUrl use the page path: id is position + 1000, so
						// position 2 gives 1002, and the page URL goes into GlUtil.SELECT_PAGEURL
						// rather than a bitmap.
						if (!TextUtils.isEmpty (mImageList.get (position).PageUrl)) {
							if (GlUtil.playerList.size () > 0) {
								GlUtil.resetPlayer (2);
							}
							filter = position + 1000;
							GlUtil.SELECT_PAGEURL = mImageList.get (position).PageUrl;
							EventBus.getBus ().post (new ChangeFilterEvent (filter));
						} else {
							// Plain images pass the bitmap through Texture2dProgram.SELECT_BITMAP.
							// Example: 8 filter names, channel 1 and 5 images, position 3 gives 8
							// + 3 + 1 * 5 = 16.
							GlUtil.resetPlayer (2);
							Texture2dProgram.SELECT_BITMAP = bitmap;
							filter = backroll_initial_position + position + select_options * mImageList.size ();
							EventBus.getBus ().post (new ChangeFilterEvent (filter));
						}
					}

					@Override
					public void onBitmapFailed (Drawable errorDrawable) {

					}

					@Override
					public void onPrepareLoad (Drawable placeHolderDrawable) {

					}
				});

			}
		});
		// The channel row is toggled only if channels exist; the image row is toggled, except that
		// an empty list in non-channel mode opens the source dialog.
		imageBackroll.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				if (mChannelList.size () > 0) {
					if (recyclerViewchannelGroup.getVisibility () == View.VISIBLE) {
						recyclerViewchannelGroup.setVisibility (View.GONE);
					} else {
						recyclerViewchannelGroup.setVisibility (View.VISIBLE);
					}
				}
				if (mImageList.size () == 0 && isChannel) {
					showImageSelectDialog ();

				} else if (recyclerViewImageview.getVisibility () == View.VISIBLE) {
					recyclerViewImageview.setVisibility (View.GONE);
				} else {
					recyclerViewImageview.setVisibility (View.VISIBLE);
				}
			}
		});
		// Pre-roll starts on, so once an event with pre-roll info loads, the button reads "next".
		preRollBtn.setSelected (true);
		preRollBtn.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				// Flips the pre-roll choice and sets the label to match; the label logic repeats
				// the one in the event callback below.
				preRollBtn.setSelected (!preRollBtn.isSelected ());
				if (preRollBtn.isSelected ()) {
					startBroadcastTextView.setText (R.string.next);
				} else {
					if (mode == 0) {
						startBroadcastTextView.setText (R.string.start_video_broadcast);
					} else if (mode == 1) {
						startBroadcastTextView.setText (R.string.start_audio_broadcast);
					} else if (mode == 2 && !screenSharing) {
						startBroadcastTextView.setText (R.string.start_audio_broadcast);
					} else {
						startBroadcastTextView.setText (R.string.start_screen_broadcast);
					}
				}
			}
		});
		contentView.findViewById (R.id.close_btn).setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				// Tags the close request with the hosting activity's hash code.
				EventBus.getBus ().post (new CloseBtnActionEvent (getActivity ().hashCode ()));
			}
		});
		// A non-empty zorroDomain hides the lock and save rows.
		if (!TextUtils.isEmpty (AppConfiguration.get ().zorroDomain)) {
			contentView.findViewById (R.id.layout_lock).setVisibility (View.GONE);
			contentView.findViewById (R.id.layout_save).setVisibility (View.GONE);

		}
		// Audio mode, and mode 2 without screen sharing, get the black_50 background over the
		// preview.
		if (mode == 1 || (mode == 2 && !screenSharing)) {
			contentView.setBackgroundResource (R.color.black_50);
		}
		startBroadcastTextView = contentView.findViewById (R.id.start_broadcast_text_view);
		// Asynchronous load of the event; the reply is used only when ret is 1 and the fragment
		// still has an activity, and UI work then moves to the main thread.
		com.garmeren.android.httpproxy.EventProxy.getInstance ().getEvent (eventId, true, new EventCallback () {
			@Override
			public void callback (final Event event) {
				if (ret == 1 && getActivity () != null) {
					getActivity ().runOnUiThread (new Runnable () {
						@Override
						public void run () {
							mEvent = event;
							// The pre-roll row appears only when the event carries "preRoll"
							// transfer info; without it the start button never opens the pre-roll
							// step.
							if (mEvent.hasTransferInfo ("preRoll")) {
								preRollLayout.setVisibility (View.VISIBLE);
							}
							if (mEvent.hasTransferInfo ("preRoll") && preRollBtn.isSelected ()) {
								startBroadcastTextView.setText (R.string.next);
							} else {
								if (mode == 0) {
									startBroadcastTextView.setText (R.string.start_video_broadcast);
								} else if (mode == 1) {
									startBroadcastTextView.setText (R.string.start_audio_broadcast);
								} else if (mode == 2 && !screenSharing) {
									startBroadcastTextView.setText (R.string.start_audio_broadcast);
								} else {
									startBroadcastTextView.setText (R.string.start_screen_broadcast);
								}
							}

							// The "backRoll" value is handled one of two ways: text containing
							// "http" becomes a single image entry, and anything else is read as an
							// event id and fetched.
							if (mEvent.hasTransferInfo ("backRoll")) {
								imageBackroll.setVisibility (View.VISIBLE);
								if (mEvent.getTransferInfo ("backRoll").contains ("http")) {
									Chat chat = new Chat ();
									chat.FileUrl = mEvent.getTransferInfo ("backRoll");
									mImageList.clear ();
									mImageList.add (chat);
									imageAdapter.notifyDataSetChanged ();
								} else {
									com.garmeren.android.httpproxy.EventProxy.getInstance ().getEvent (Long.valueOf (mEvent.getTransferInfo ("backRoll")), new EventCallback () {
										@Override
										public void callback (Event event) {

											// Events with FromID between 3 and 20 are channel groups
											if (Math.abs (event.FromID) >= 3 && Math.abs (event.FromID) <= 20) {
												EventProxy.getInstance ().command (Long.valueOf (mEvent.getTransferInfo ("backRoll")), ":", null, null, new CommandCallback () {
													@Override
													public void callback () {
														// The update is skipped when the fragment is no
														// longer attached when the reply arrives.
														Activity activity = getActivity ();
														if (activity == null) {
															return;
														}
														activity.runOnUiThread (new Runnable () {
															@Override
															public void run () {
																// Leaving channel mode means an empty image list no
																// longer opens the source dialog when the back-roll
																// image is tapped.
																isChannel = false;
																mChannelList.addAll (events);
																imageChannelAdapter.notifyDataSetChanged ();
															}
														});

													}
												});
											} else {
												com.garmeren.android.httpproxy.EventProxy.getInstance ().command (Long.valueOf (mEvent.getTransferInfo ("backRoll")), "", null, null, new CommandCallback () {
													@Override
													public void callback () {
														Activity activity = getActivity ();
														if (activity == null) {
															return;
														}
														activity.runOnUiThread (new Runnable () {
															@Override
															public void run () {
																// Back in channel mode, so an empty reply can still
																// lead to the source dialog.
																isChannel = true;
																mImageList.clear();
																mImageList.addAll (chats);
																imageAdapter.notifyDataSetChanged ();

															}
														});
													}
												});
											}
										}
									});
								}
							} else {
								imageBackroll.setVisibility (View.GONE);
							}
							// A live event hides the live-only toggle and forces it on, so the
							// start event always reports live-only for it. liveOnlyBtn is assigned
							// further down in onCreateView, so this block expects to run after
							// that method has returned.
							if (mEvent.isLive ()) {
								liveOnlyBtn.setVisibility (View.GONE);
								liveOnlyBtn.setSelected (true);
							} else {
								liveOnlyBtn.setVisibility (View.VISIBLE);
								liveOnlyBtn.setSelected (false);
							}
						}
					});
				}
			}
		});
		// For this APP value the start label gets the green color resource.
		if ("poollive".equals (AppConfiguration.get ().APP)) {
			startBroadcastTextView.setTextColor (getContext ().getResources ().getColor (R.color.poollive_green));
		}
		titleEditBox = contentView.findViewById (R.id.broadcast_tip_view);

		// The hint joins the host account name with the app name and "broadcast"; getEditTitle
		// uses it when the box is empty.
		User user = UserProxy.getInstance ().getHostUser ();
		titleEditBox.setHint (user.getAccountName () + " " + getResources ().getString (R.string.app_name) + " " + getResources ().getString (R.string.broadcast));
		titleEditBox.setOnEditorActionListener (new TextView.OnEditorActionListener () {
			@Override
			public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
				// Done hides the keyboard and consumes the action; other actions return false so
				// the default handling runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager inputMethodManager = (InputMethodManager) v.getContext ().getSystemService (Context.INPUT_METHOD_SERVICE);
					if (inputMethodManager.isActive ()) {
						inputMethodManager.hideSoftInputFromWindow (v.getApplicationWindowToken (), 0);
					}
					return true;
				}
				return false;
			}

		});
		View fliperBtn = contentView.findViewById (R.id.camera_fliper_btn);
		// The flip listener is attached only with two or more cameras. The same view is set up
		// again as selectFlipperBtn below.
		if (Camera.getNumberOfCameras () > 1) {
			fliperBtn.setOnClickListener (new View.OnClickListener () {
				@Override
				public void onClick (View v) {
					EventBus.getBus ().post (new ChangeCameraLensEvent ());
				}
			});
		} else {
			fliperBtn.setVisibility (View.GONE);
		}
		// Each toggle button follows one pattern: selected means on with a white tint, off uses
		// the black_black_small tint, and each tap shows an on/off tooltip. The start button reads
		// the selected states.
		setPrivateBtn = contentView.findViewById (R.id.private_btn);
		setPrivateBtn.setColorFilter (getResources ().getColor (R.color.black_black_small));
		setPrivateBtn.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				setPrivateBtn.setSelected (!setPrivateBtn.isSelected ());
				if (setPrivateBtn.isSelected ()) {
					setPrivateBtn.setColorFilter (Color.WHITE);
				} else {
					setPrivateBtn.setColorFilter (getResources ().getColor (R.color.black_black_small));
				}
				popTip (getString (R.string.tag_private) + " " + getString (setPrivateBtn.isSelected () ? R.string.on : R.string.off), setPrivateBtn);
			}
		});

		canDownloadBtn = contentView.findViewById (R.id.download_btn);
		canDownloadBtn.setColorFilter (getResources ().getColor (R.color.black_black_small));
		canDownloadBtn.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				canDownloadBtn.setSelected (!canDownloadBtn.isSelected ());
				if (canDownloadBtn.isSelected ()) {
					canDownloadBtn.setColorFilter (Color.WHITE);
				} else {
					canDownloadBtn.setColorFilter (getResources ().getColor (R.color.black_black_small));
				}
				popTip (getString (R.string.save_to_local) + " " + getString (canDownloadBtn.isSelected () ? R.string.on : R.string.off), canDownloadBtn);
			}
		});

		canCommentBtn = contentView.findViewById (R.id.comment_permission_btn);
		// A post channel with StartUp 33 hides the comment toggle and leaves it unselected, so
		// comments are off; in every other case it starts on and visible.
		if (postChannel != null) {
			canCommentBtn.setSelected (postChannel.StartUp != 33);
			canCommentBtn.setVisibility (postChannel.StartUp != 33 ? View.VISIBLE : View.GONE);
		} else {
			canCommentBtn.setSelected (true);
			canCommentBtn.setVisibility (View.VISIBLE);
		}
		canCommentBtn.setColorFilter (Color.WHITE);
		canCommentBtn.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				canCommentBtn.setSelected (!canCommentBtn.isSelected ());
				if (canCommentBtn.isSelected ()) {
					canCommentBtn.setColorFilter (Color.WHITE);
				} else {
					canCommentBtn.setColorFilter (getResources ().getColor (R.color.black_black_small));
				}
				popTip (getString (R.string.comment) + " " + getString (canCommentBtn.isSelected () ? R.string.on : R.string.off), canCommentBtn);
			}
		});

		withLocationBtn = contentView.findViewById (R.id.with_location_btn);
		// Location starts on.
		withLocationBtn.setSelected (true);
		withLocationBtn.setColorFilter (Color.WHITE);
		withLocationBtn.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				withLocationBtn.setSelected (!withLocationBtn.isSelected ());
				if (withLocationBtn.isSelected ()) {
					withLocationBtn.setColorFilter (Color.WHITE);
				} else {
					withLocationBtn.setColorFilter (getResources ().getColor (R.color.black_black_small));
				}
				popTip (getString (R.string.location) + " " + getString (withLocationBtn.isSelected () ? R.string.on : R.string.off), withLocationBtn);
			}
		});

		liveOnlyBtn = contentView.findViewById (R.id.live_only_btn);
		// These two APP values start with live-only on; all others start with it off.
		if ("livezorro".equals (AppConfiguration.get ().APP) || "poollive".equals (AppConfiguration.get ().APP)) {
			liveOnlyBtn.setSelected (true);
			liveOnlyBtn.setColorFilter (Color.WHITE);
		} else {
			liveOnlyBtn.setSelected (false);
			liveOnlyBtn.setColorFilter (getResources ().getColor (R.color.black_black_small));
		}

		liveOnlyBtn.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				liveOnlyBtn.setSelected (!liveOnlyBtn.isSelected ());
				if (liveOnlyBtn.isSelected ()) {
					liveOnlyBtn.setColorFilter (Color.WHITE);
				} else {
					liveOnlyBtn.setColorFilter (getResources ().getColor (R.color.black_black_small));
				}
				if ("poollive".equals (AppConfiguration.get ().APP) || "livezorro".equals (AppConfiguration.get ().APP)) {
					// The same two APP values use the liveonly1 string in the tooltip.
					popTip (getString (R.string.liveonly1) + " " + getString (liveOnlyBtn.isSelected () ? R.string.on : R.string.off), liveOnlyBtn);
				} else {
					popTip (getString (R.string.liveonly) + " " + getString (liveOnlyBtn.isSelected () ? R.string.on : R.string.off), liveOnlyBtn);
				}
			}
		});

		selectFilterBtn = contentView.findViewById (R.id.select_filter_btn);
		selectFilterBtn.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				// Each camera filter name gets its list index, and the chosen index becomes the
				// filter id directly, which is why other sources start at
				// backroll_initial_position.
				List<NameValue> list = NameValue.list ();
				String[] names = getResources ().getStringArray (R.array.camera_filter_names);
				int i = 0;
				for (String name : names) {
					list.add (new NameValue (name, Integer.valueOf (i)));
					++i;
				}
				OptionListDialog.show (getActivity (), list, new OptionListDialog.OnOptionActionListener () {
					@Override
					public void onOptionSelected (int idx) {
						filter = idx;
						EventBus.getBus ().post (new ChangeFilterEvent (idx));
					}
				});
			}
		});
		selectFilterBtn.setVisibility (mode == 0 ? View.VISIBLE : View.GONE);

		// This is the same camera_fliper_btn view as fliperBtn, so the listener and visibility set
		// here take the place of those set above: it is visible only in mode 0.
		selectFlipperBtn = contentView.findViewById (R.id.camera_fliper_btn);
		selectFlipperBtn.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				EventBus.getBus ().post (new ChangeCameraLensEvent ());
			}
		});
		selectFlipperBtn.setVisibility (mode == 0 ? View.VISIBLE : View.GONE);
		contentView.findViewById (R.id.cover_button).setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				// Fetches the account profile first so the account age can be checked before the
				// photo picker opens.
				com.garmeren.android.httpproxy.UserProxy.getInstance ().getProfile (AppConfiguration.get ().ACCOUNT_ID, new EventCallback () {
					@Override
					public void callback (Event event) {
						// Accounts younger than two days cannot change the cover image
						if (1 == ret && event != null && System.currentTimeMillis () - event.CreateTime < 2 * Constant.TIME_ONE_DAY) {
							new AlertDialog.Builder (getContext (), R.style.GarmerenDialog).setTitle (R.string.warning).setMessage (R.string.tip_new_user_cannot_change_image)
									.setPositiveButton (R.string.cancel, new DialogInterface.OnClickListener () {
										@Override
										public void onClick (DialogInterface dialog, int which) {
											dialog.dismiss ();
										}
									}).show ();
							return;
						}
						// One photo under request code 30; onActivityResult stores it as
						// coverPath.
						PickPhotoActivity.pickPhoto (getActivity (), 30, 1);
					}
				});
			}
		});
		contentView.findViewById (R.id.tag_button).setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				TagPopupWindow.show (getActivity (), AppConfiguration.get ().tagsId, new TagPopupWindow.Callback () {
					@Override
					public void callback (String tag) {
						// Appends the tag wrapped in '#' on both sides, after any existing title
						// text.
						titleEditBox.append ("#" + tag + "#");
					}
				});
			}
		});

		moreActionBtn = contentView.findViewById (R.id.more_action_btn);
		moreActionBtn.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				// Modes other than 0 and 1 open no form.
				if (mode == 0) {
					ChatFormActivity.doLiveVideoForm (getActivity ());
				} else if (mode == 1) {
					ChatFormActivity.doLiveAudioForm (getActivity ());
				}
			}
		});
		contentView.findViewById (R.id.weibo_share_btn).setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {

			}
		});
		contentView.findViewById (R.id.twitter_share_btn).setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {

			}
		});
		contentView.findViewById (R.id.start_broadcast_btn).setOnClickListener (new View.OnClickListener () {
			@RequiresApi (api = 21)
			@Override
			public void onClick (View v) {
				// Starts the audio scan when no cached music list exists for this profile, before
				// the broadcast begins.
				importLocalMusic ();
				// Calls resetPlayer(1) only when a first player exists.
				if (GlUtil.playerList != null && GlUtil.playerList.size () > 0 && GlUtil.playerList.get (0) != null) {
					GlUtil.resetPlayer (1);
				}
				// Collects the title (or hint), cover, shop URL, current filter, mode and the five
				// toggle states, then adds the form values from onActivityResult.
				StartBroadcastEvent event = new StartBroadcastEvent (getEditTitle (), coverPath, shopUrl, filter, mode, canCommentBtn.isSelected (), canDownloadBtn.isSelected (), withLocationBtn.isSelected (), setPrivateBtn.isSelected (),
						liveOnlyBtn.isSelected ());
				event.point = point;
				event.cashpoint = cashpoint;
				event.content = content;
				event.passcode = passcode;
				event.quality = quality;
				// Until the event reply has arrived (or if it failed) mEvent is null and the event
				// is not posted; only the keyboard is hidden.
				if (mEvent != null) {
					if (mEvent.hasTransferInfo ("preRoll")) {
						if (preRollBtn.isSelected ()) {
							mEvent.getTransferInfo ("preRoll");
							// The start button is hidden while the pre-roll picker is shown;
							// closePreRollSelect shows it again. The prepared event is handed to
							// the child fragment instead of being posted here.
							contentView.findViewById (R.id.start_broadcast_btn).setVisibility (View.GONE);
							preRollSelectContainer.setVisibility (View.VISIBLE);
							PrerollSelectFragment prerollSelectFragment = PrerollSelectFragment.newInstance (getActivity (), mEvent.getTransferInfo ("preRoll"), event, eventId);
							getChildFragmentManager ().beginTransaction ().replace (R.id.preRoll_select_container, prerollSelectFragment).show (prerollSelectFragment).commit ();
						} else {
							EventBus.getBus ().post (event);
						}
					} else {
						EventBus.getBus ().post (event);
					}
				}
				SystemUtil.hideSoftKeyboard (titleEditBox);
			}
		});
		return contentView;
	}

	private LinearLayout preRollSelectContainer;

	@Subscribe
	public void closePreRollSelect (ClosePreRollSelectEvent event) {
		preRollSelectContainer.setVisibility (View.GONE);
		contentView.findViewById (R.id.start_broadcast_btn).setVisibility (View.VISIBLE);
	}

	private void importLocalMusic () {
		// A null or empty cached list for the current PROFILE_ID starts a GetAudiosTask.
		List audioEntry = CacheUtils.getMusicDataToFile (getActivity (), "" + AppConfiguration.get ().PROFILE_ID);
		if (audioEntry == null || audioEntry.size () == 0) {
			GetAudiosTask getAudiosTask = new GetAudiosTask (getActivity ());
			getAudiosTask.execute ();
		}
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		// Opens the keyboard on the title box as soon as the view exists.
		SystemUtil.showSoftKeyboard (titleEditBox);
		super.onViewCreated (view, savedInstanceState);
	}

	private String getEditTitle () {
		// An empty title box yields the hint text, so the title is never empty.
		String title = TextUtils.isEmpty (titleEditBox.getText ().toString ()) ? titleEditBox.getHint ().toString () : titleEditBox.getText ().toString ();
		return title;
	}

	@Override
	public void onPause () {
		super.onPause ();
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult (requestCode, resultCode, data);
		// Only successful results are handled; each request code fills one piece of state used
		// later by the start button or the preview.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 30) {
				String[] photos = data.getStringArrayExtra ("photos");
				if (photos.length > 0)
					coverPath = photos[0];
			} else if (requestCode == 10) {
				String[] videos = data.getStringArrayExtra ("videos");
				if (videos.length > 0) {
					videoPath = videos[0];
					if (GlUtil.playerList.size () > 0) {
						GlUtil.resetPlayer (2);
					}
					// Each video gets a new id above 10000: the first is 10001, the next 10002.
					// The path travels through GlUtil.SELECT_PAGEURL.
					filter = 10000 + (++videoNumber);
					GlUtil.SELECT_PAGEURL = videoPath;
					EventBus.getBus ().post (new ChangeFilterEvent (filter));
				}
			} else if (requestCode == 18) {
				shopUrl = data.getStringExtra ("text");
			} else if (requestCode == 27 || requestCode == 28) {
				if (data.hasExtra ("content")) {
					content = data.getStringExtra ("content");
				}
				if (data.hasExtra ("point")) {
					point = data.getStringExtra ("point");
				}
				if (data.hasExtra ("cashpoint")) {
					cashpoint = data.getStringExtra ("cashpoint");
				}
				if (data.hasExtra ("passcode")) {
					passcode = data.getStringExtra ("passcode");
				}
				if (data.hasExtra ("quality")) {
					// 4.5 is returned only if "quality" exists but is not stored as a float.
					quality = data.getFloatExtra ("quality", 4.5f);
				}
			} else if (requestCode == 11) {

			} else if (requestCode == 2) {
				final String[] selectPhotos = data.getStringArrayExtra ("photos");
				if (selectPhotos.length > 0) {
					String path = selectPhotos[0];
					Picasso.with (getActivity ()).load (new File (path)).into (backrollTarget = new Target () {
						@Override
						public void onBitmapLoaded (Bitmap bitmap, Picasso.LoadedFrom from) {
							// Album photo ids sit above all channel images, and the channel count
							// is treated as at least 1. Example: 8 filter names, no channels, 5
							// images, first photo gives 8 + 1 * 5 + 1 = 14.
							filter = backroll_initial_position + Math.max (mChannelList.size (), 1) * mImageList.size () + (++imagefilterNumber);
							Texture2dProgram.SELECT_BITMAP = bitmap;
							EventBus.getBus ().post (new ChangeFilterEvent (filter));
						}

						@Override
						public void onBitmapFailed (Drawable errorDrawable) {
							Log.e ("error", String.valueOf (errorDrawable));
						}

						@Override
						public void onPrepareLoad (Drawable placeHolderDrawable) {

						}
					});

				}
			}
		}
	}

	private int videoNumber = 0;

	/**
	 * Closes any tooltip already on this view, shows the new one, and schedules its dismissal
	 * after 1000 ms through uiHandler using the tooltip's Integer tag.
	 */
	private void popTip (String msg, View view) {
		mToolTipsManager.findAndDismiss (view);
		ToolTip.Builder builder = new ToolTip.Builder (getContext (), view, contentView, msg, 0);
		builder.setAlign (0);
		Integer tag = (Integer) mToolTipsManager.show (builder.build ()).getTag ();
		uiHandler.sendEmptyMessageDelayed (tag, 1000);
	}

	@Override
	public void onDestroy () {
		super.onDestroy ();
		EventBus.getBus ().unregister (this);
	}

	/**
	 * Replaces the image row with the chats the "" command returns for pageId; if none come back,
	 * the source dialog opens instead.
	 */
	private void updataforChannleImage (Long pageId) {
		EventProxy.getInstance ().command (pageId, "", null, null, new CommandCallback () {
			@Override
			public void callback () {
				Activity activity = getActivity ();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread (new Runnable () {
					@Override
					public void run () {
						mImageList.clear ();
						mImageList.addAll (chats);
						imageAdapter.notifyDataSetChanged ();
						if (mImageList.size () == 0) {
							showImageSelectDialog ();
						}
					}
				});
			}
		});
	}

	/**
	 * Offers four background sources: an image URL, an album photo, a video URL and a local video.
	 * The two URL entries first expand into an input field with confirm and cancel.
	 */
	private void showImageSelectDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_filter_forimageselect, null);
		final TextView textUrl = (TextView)view.findViewById(R.id.text_url);
		final TextView textAlbum = (TextView)view.findViewById(R.id.text_album);
		final TextView textUrlVideo = (TextView)view.findViewById(R.id.text_url_video);
		final TextView textVideo = (TextView)view.findViewById(R.id.text_video);
		final EditText urlEdit = (EditText)view.findViewById(R.id.text_url_value);
		final LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linear_button);
		final EditText urlEditVideo = (EditText)view.findViewById(R.id.text_url_value_video);
		final LinearLayout linearLaytoutVideo = (LinearLayout)view.findViewById(R.id.linear_button_video);
		final TextView textCancel = (TextView)view.findViewById(R.id.text_cancel);
		// Cancel on the image URL input folds it away and shows the other choices again.
		textCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textAlbum.setVisibility(View.VISIBLE);
				linearLayout.setVisibility(View.GONE);
				urlEdit.setVisibility(View.GONE);
				textUrlVideo.setVisibility(View.VISIBLE);
				textVideo.setVisibility(View.VISIBLE);
			}
		});
		TextView textCancelVideo = (TextView)view.findViewById(R.id.text_cancel_video);
		textCancelVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textUrl.setVisibility(View.VISIBLE);
				textAlbum.setVisibility(View.VISIBLE);
				linearLaytoutVideo.setVisibility(View.GONE);
				urlEditVideo.setVisibility(View.GONE);
				textVideo.setVisibility(View.VISIBLE);
			}
		});
		TextView textConfirm = (TextView)view.findViewById(R.id.text_confirm);
		textConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank or whitespace-only URL shows a toast and keeps the dialog open.
				if (TextUtils.isEmpty(urlEdit.getText().toString().trim())) {
					Toast.makeText(getActivity(), getActivity().getString(R.string.please_edit_url),Toast.LENGTH_SHORT).show();
				} else {
					Picasso.with(getActivity()).load(urlEdit.getText().toString().trim()).into(new Target() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
							// Here the channel count is not raised to 1, so with no channels and
							// one prior photo the id is 8 + 0 + 2 = 10 when there are 8 filter
							// names.
							filter = backroll_initial_position + (mChannelList.size() * mImageList.size()) + (++imagefilterNumber);
							Texture2dProgram.SELECT_BITMAP = bitmap;
							EventBus.getBus().post(new ChangeFilterEvent(filter));
							// The dialog closes only after the bitmap has loaded.
							dialog.dismiss();
						}

						@Override
						public void onBitmapFailed(Drawable errorDrawable) {

						}

						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {

						}
					});

				}
			}
		});
		TextView textConfirmVideo = (TextView)view.findViewById(R.id.text_confirm_video);
		textConfirmVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(urlEditVideo.getText().toString().trim())) {
					Toast.makeText(getActivity(), getActivity().getString(R.string.please_edit_url),Toast.LENGTH_SHORT).show();
				} else {
					// A video URL shares the videoNumber counter with picked videos, so each one
					// gets a new id above 10000.
					filter = 10000 + (++videoNumber);
					GlUtil.SELECT_PAGEURL = urlEditVideo.getText().toString().trim();
					EventBus.getBus().post(new ChangeFilterEvent(filter));
					dialog.dismiss();
				}
			}
		});
		textUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textAlbum.setVisibility(View.GONE);
				linearLayout.setVisibility(View.VISIBLE);
				urlEdit.setVisibility(View.VISIBLE);
				textUrlVideo.setVisibility(View.GONE);
				textVideo.setVisibility(View.GONE);
			}
		});
		textAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One photo; the pick result returns to onActivityResult under request code 2.
				PickPhotoActivity.pickOnlyPhoto(getActivity(), 1,1);
				dialog.dismiss();
			}
		});
		textUrlVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textAlbum.setVisibility(View.GONE);
				linearLaytoutVideo.setVisibility(View.VISIBLE);
				urlEditVideo.setVisibility(View.VISIBLE);
				textUrl.setVisibility(View.GONE);
				textVideo.setVisibility(View.GONE);
			}
		});
		textVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PickVideoActivity.pickVideo(getActivity());
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		WindowManager.LayoutParams attributes  = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		// Copies the window's current attributes and widens the dialog to full width with wrapped
		// height; the new attributes are applied after show.
		attributes.copyFrom(window.getAttributes());
		attributes.width = (WindowManager.LayoutParams.MATCH_PARENT);
		attributes.height = (WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();
		window.setAttributes(attributes);
	}

}
