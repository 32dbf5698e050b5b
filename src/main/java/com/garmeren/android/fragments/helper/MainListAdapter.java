/*
 * Feeds a RecyclerView with a mixed timeline of header views, chats, events, likes, comments and
 * photos, and picks a tile layout for each row. Callers set optional header objects, a style and a
 * main event, then load rows through setData or setChatData (main rows) and insertData (rows
 * placed among the headers). joinInitData rebuilds list, the unfiltered sequence, and shows, the
 * rows actually displayed after the text filter plus an optional footer. getItemViewType chooses a
 * view type from the entry's class, the style and fields of the main event, and onCreateViewHolder
 * turns that type into a holder inflated from a matching layout. A nested
 * StickyRecyclerHeadersAdapter groups the same shows rows under first-letter or per-day headers,
 * and a counter kept across loads tags some file chats for a larger news tile.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.utils.CustomizeFactory;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.view.timeline.APPSHolder;
import com.garmeren.android.view.timeline.CcdnNodeHolder;
import com.garmeren.android.view.timeline.CcdnPointHolder;
import com.garmeren.android.view.timeline.ChainMessageViewHolder;
import com.garmeren.android.view.timeline.ChannelSATSquareHolder;
import com.garmeren.android.view.timeline.ChannelSquareHolder;
import com.garmeren.android.view.timeline.ChatBriefHolder;
import com.garmeren.android.view.timeline.ChatChainViewHolder;
import com.garmeren.android.view.timeline.ChatEosChainViewHolder;
import com.garmeren.android.view.timeline.ChatEosHotHolder;
import com.garmeren.android.view.timeline.ChatFullHolder;
import com.garmeren.android.view.timeline.ChatNewsHolder;
import com.garmeren.android.view.timeline.ChatNormalHolder;
import com.garmeren.android.view.timeline.ChatPeriscopeHolder;
import com.garmeren.android.view.timeline.ChatRedHolder;
import com.garmeren.android.view.timeline.ChatRichHolder;
import com.garmeren.android.view.timeline.ChatSimpleHolder;
import com.garmeren.android.view.timeline.ChatSimpleNormalHolder;
import com.garmeren.android.view.timeline.ChatSquareHolder;
import com.garmeren.android.view.timeline.ChatTrashHolder;
import com.garmeren.android.view.timeline.ChatTwilioHolder;
import com.garmeren.android.view.timeline.ChatUserItemHolder;
import com.garmeren.android.view.timeline.ChatVSHolder;
import com.garmeren.android.view.timeline.ChatVerifyHolder;
import com.garmeren.android.view.timeline.ChatVerticalHolder;
import com.garmeren.android.view.timeline.ChatYkItem2Holder;
import com.garmeren.android.view.timeline.ChatYkItem3Holder;
import com.garmeren.android.view.timeline.ChatYkItem4Holder;
import com.garmeren.android.view.timeline.ChatYkItem5Holder;
import com.garmeren.android.view.timeline.CommentEosStoryHolder;
import com.garmeren.android.view.timeline.CommentViewHolder;
import com.garmeren.android.view.timeline.EosEventViewHolder;
import com.garmeren.android.view.timeline.EosRoomUserItemViewHolder;
import com.garmeren.android.view.timeline.EventAdminHolder;
import com.garmeren.android.view.timeline.EventExpertHolder;
import com.garmeren.android.view.timeline.EventGroupHolder;
import com.garmeren.android.view.timeline.EventLawyerHolder;
import com.garmeren.android.view.timeline.EventPeopleHolder;
import com.garmeren.android.view.timeline.EventProfileHolder;
import com.garmeren.android.view.timeline.EventRestaurantViewHolder;
import com.garmeren.android.view.timeline.EventTopHolder;
import com.garmeren.android.view.timeline.EventViewHolder;
import com.garmeren.android.view.timeline.MapEventViewHolder;
import com.garmeren.android.view.timeline.MatchReplayHolder;
import com.garmeren.android.view.timeline.MatchReserveHolder;
import com.garmeren.android.view.timeline.NewsFileHolder;
import com.garmeren.android.view.timeline.PhotoEosStoryHolder;
import com.garmeren.android.view.timeline.PhotoViewHolder;
import com.garmeren.android.view.timeline.RoomHorizotalHolder;
import com.garmeren.android.view.timeline.RoomSquareHolder;
import com.garmeren.android.view.timeline.RoomViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.adrolling.AdsForJsViewHolder;
import com.garmeren.module.ama.AmaContentTile;
import com.garmeren.module.cobefriends.ChatCobeHolder;
import com.garmeren.module.cobefriends.ChatCoverUrlHolder;
import com.garmeren.module.cobefriends.CobeRankListHeadHolder;
import com.garmeren.module.cobefriends.CobeRankListHolder;
import com.garmeren.module.cobefriends.CobeShopHolder;
import com.garmeren.module.forum.EventSubjectHolder;
import com.garmeren.module.forum.ForumTopicHolder;
import com.garmeren.module.fund.holder.FundItemChatViewHolder;
import com.garmeren.module.fund.holder.FundViewHolder;
import com.garmeren.module.ibaa.ItemIbaaFlashViewHolder;
import com.garmeren.module.ibaa.holder.RadioStationHolder;
import com.garmeren.module.job.JobBoardHolder;
import com.garmeren.module.linglongcat.holder.CatShopHolder;
import com.garmeren.module.linglongcat.holder.ChatLinglongcatBreadHolder;
import com.garmeren.module.market.MarketPlaceHolder;
import com.garmeren.module.poker.RoomPlayerHolder;
import com.garmeren.module.poker.RoomTrainHolder;
import com.garmeren.module.poker.RoomWatchHolder;
import com.garmeren.module.sat.SatExpertHolder;
import com.garmeren.module.shop.ChatShopUsHolder;
import com.garmeren.module.team.ChatMemberHolder;
import com.garmeren.module.team.EventMemberHolder;
import com.garmeren.module.zodiac.ChatEtherdogBreedHolder;
import com.garmeren.module.zodiac.ChatZodiacBreedHolder;
import com.garmeren.module.zodiac.ChatZodiacHorizontalHolder;
import com.garmeren.module.zodiac.ChatZodiacVerticalHolder;
import com.garmeren.module.zorro.holder.ChatQuizHolder;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every position the RecyclerView, getItem and the sticky header adapter use is an index into
 * shows. Rows reach shows only through joinInitData, the append methods or the filter methods, and
 * each of those ends with a notify call.
 */
public class MainListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private static final String TAG = MainListAdapter.class.getSimpleName();
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder. Values here
     * stay at or below 99; getItemViewType returns the style itself when it is above 100, so a new
     * constant above 100 would share its value with some style number and be taken by that case.
     */
    private static final int VIEWTYPE_TOP = 0;
    private static final int VIEWTYPE_CATEGORY = 1;
    private static final int VIEWTYPE_CATEGORY2 = 2;
    private static final int VIEWTYPE_FOOTER = 3;
    private static final int VIEWTYPE_FORM_60 = 4;
    private static final int VIEWTYPE_EVENT_GROUP = 5;
    private static final int VIEWTYPE_DESCRIPTION = 6;
    private static final int VIEWTYPE_MAP = 7;
    private static final int VIEWTYPE_AUTOPLAY = 8;
    private static final int VIEWTYPE_SEARCH = 9;
    private static final int VIEWTYPE_CHAT_NORMAL = 11;
    private static final int VIEWTYPE_CHAT_SQUARE = 12;
    private static final int VIEWTYPE_CHAT_FULL = 13;
    private static final int VIEWTYPE_LIKE = 14;
    private static final int VIEWTYPE_COMMENT = 15;
    private static final int VIEWTYPE_EVENT_HORIZOTAL = 16;
    private static final int VIEWTYPE_EVENT_SQUARE = 17;
    private static final int VIEWTYPE_EVENT_OVAL = 18;
    private static final int VIEWTYPE_EVENT_DEFAULT = 19;
    private static final int VIEWTYPE_CHAT_AMA = 20;
    /**
     * Returned for entries that match no branch of getItemViewType. No case in onCreateViewHolder
     * handles it, so it falls to the default branch and, being below 100, ends as the blank
     * TextView holder.
     */
    private static final int VIEWTYPE_OTHER = 21;
    private static final int VIEWTYPE_CHAT_SIMPLE = 22;
    private static final int VIEWTYPE_EVENT_PEOPLE = 23;
    private static final int VIEWTYPE_CHAT_RICH = 24;
    private static final int VIEWTYPE_CHAT_YK_ITEM_2 = 25;
    private static final int VIEWTYPE_EVENT_ADMIN = 26;
    private static final int VIEWTYPE_CHAT_VERIFY = 27;
    private static final int VIEWTYPE_EVENT_EXPERT = 28;
    private static final int VIEWTYPE_EVENT_LAWYER = 29;
    private static final int VIEWTYPE_EVENT_SLIM = 30;
    private static final int VIEWTYPE_EVENT_TITLE = 31;
    private static final int VIEWTYPE_CHAT_RED = 32;
    private static final int VIEWTYPE_CHAT_BRIEF = 33;
    private static final int VIEWTYPE_CHAT_YK_ITEM_3 = 34;
    private static final int VIEWTYPE_CHAT_YK_ITEM_4 = 35;
    private static final int VIEWTYPE_CHAT_YK_ITEM_5 = 36;
    private static final int VIEWTYPE_CHAT_TRASH = 37;
    private static final int VIEWTYPE_CHAT_PERISCOPE = 38;
    private static final int VIEWTYPE_PHOTO = 39;
    private static final int VIEWTYPE_CHAT_AUTO_MOBILES = 40;
    private static final int VIEWTYPE_CHAT_JOB_BOARD = 41;
    private static final int VIEWTYPE_MARKET_ITEM = 42;
    private static final int VIEWTYPE_CHAT_APPS = 43;
    private static final int VIEWTYPE_CHAT_FILE = 44;
    private static final int VIEWTYPE_MAP_HORIZOTAL = 45;
    private static final int VIEWTYPE_EVENT_FUND = 46;
    private static final int VIEWTYPE_CHAT_FUND = 47;
    private static final int VIEWTYPE_MATCH_RESERVE = 48;
    private static final int VIEWTYPE_MATCH_REPLAY = 49;
    private static final int VIEWTYPE_EVENT_TOP = 50;
    private static final int VIEWTYPE_EVENT_MEMBER = 51;

    /**
     * Like rows pick these three types by style 40, 41 and 42 before any main-event setting is
     * consulted.
     */
    private static final int VIEWTYPE_LIKE_PLAY = 52;
    private static final int VIEWTYPE_LIKE_TRAIN = 53;
    private static final int VIEWTYPE_LIKE_WATCH = 54;
    private static final int VIEWTYPE_CHAT_MEMBER = 55;
    private static final int VIEWTYPE_CHAT_ZORRO = 56;
    private static final int VIEWTYPE_EVENT_HOR_2 = 57;
    private static final int VIEWTYPE_ROOM_SQUARE = 58;
    private static final int VIEWTYPE_ROOM_HORIZOTAL = 59;
    private static final int VIEWTYPE_CHANNEL_SQUARE = 60;
    private static final int VIEWTYPE_CHAT_AMA_EXPERT = 61;
    private static final int VIEWTYPE_CHAT_SIMPLE_NORMAL = 62;

    /**
     * Chosen only for comments whose CommentType is 90, node for comment Type 1 and point for Type
     * 6.
     */
    private static final int VIEWTYPE_COMMENT_CCDN_NODE = 63;
    private static final int VIEWTYPE_COMMENT_CCDN_POINT = 64;
    private static final int VIEWTYPE_CHAT_PRACTICE_TEXT = 65;
    private static final int VIEWTYPE_CHANNEL_SQUARE_SPECIAL = 66;
    private static final int VIEWTYPE_CHAT_SHOP = 67;
    private static final int VIEWTYPE_CHAT_NEWS = 68;
    private static final int VIEWTYPE_CHAT_NEWS_BIG = 69;
    private static final int VIEWTYPE_CHAT_ZODIAC_VERTICAL = 70;
    private static final int VIEWTYPE_CHAT_VERTICAL = 71;
    private static final int VIEWTYPE_CHAT_TWILIO = 72;
    private static final int VIEWTYPE_CHAT_QUIZ = 73;
    private static final int VIEWTYPE_CHAT_FLASH = 75;
    private static final int VIEWTYPE_CHAT_CATSHOP = 76;
    private static final int VIEWTYPE_CHAT_ZODIAC_HORIZONTAL = 77;
    private static final int VIEWTYPE_CHAT_ETHERDOG_BREED = 78;
    private static final int VIEWTYPE_CHAT_CHAIN = 79;
    private static final int VIEWTYPE_EVENT_DINING_ROOM = 80;
    private static final int VIEWTYPE_EVENT_DOCTORS = 81;
    private static final int VIEWTYPE_CHAT_LINGLONGCAT_BREED = 82;
    private static final int VIEWTYPE_CHAT_ZODIAC_BREED = 83;
    private static final int VIEWTYPE_EVENT_PROFILE = 84;
    private static final int VIEWTYPE_CHAT_EOS_CHAIN = 85;
    private static final int VIEWTYPE_CHAT_COBE = 86;
    private static final int VIEWTYPE_CHAT_COVERURL = 87;
    private static final int VIEWTYPE_CHAT_CHAIN_MESSAGE = 88;
    /**
     * Chosen in style 47 for events that carry relation items; other style 47 events get the
     * profile type on the next line.
     */
    private static final int VIEWTYPE__EVENT_COBE_RANKLIST_HEAD = 89;
    private static final int VIEWTYPE_EVENT_COBE_PROFILE = 90;
    private static final int VIEWTYPE_COBE_SHOP = 91;
    private static final int VIEWTYPE_CHAT_USER_ITEM = 92;
    private static final int VIEWTYPE_CHAT_RADIO_STATION = 93;
    private static final int VIEWTYPE_CHAT_EOS_HOT = 94;
    /**
     * The EOS types come from the on-chain branch for Type 83 chats (Radius 7 and 14) and from
     * events marked onChain with Radius 101.
     */
    private static final int VIEWTYPE_COMMENT_EOS_ITEM = 95;
    private static final int VIEWTYPE_CHAT_EOS_PHOTO = 96;
    private static final int VIEWTYPE_EVENT_EOS_USER = 97;
    private static final int VIEWTYPE_EVENT_EOS_USER_FORADS = 98;
    private static final int VIEWTYPE_CHAT_ROOM_ITEM = 99;

    /**
     * Always present, but appended to shows as the last row only when its contentView is set and
     * homeStyle is not 302. appendData and appendChatData remove it first and re-add it so it
     * stays after the new rows.
     */
    public FootObject footObject = new FootObject();
    /**
     * Optional header rows. Each non-null one is placed by joinInitData ahead of the main rows,
     * and its contentView is the view onCreateViewHolder wraps. The fields are public and read
     * only when joinInitData runs, so assigning one changes nothing on screen until the next
     * setData, setChatData, insertData or joinInitData call.
     */
    public TopObject topObject;
    public KMenuObject kMenuObject;
    public KMenuObject2 kMenuObject2;
    public SearchObject searchObject;
    public MapObject mapObject;
    public DescriptionObject descriptionObject;
    public Form60Object form60Object;
    public AutoplayObject autoplayobject;

    /**
     * showBigMax comes from the main event's showBig transfer info and stays 0, which turns
     * tagging off, when that key is absent. showBigIndex counts chats seen since the last tag; the
     * loaders never reset it, so the count runs on from one load or page to the next.
     */
    private int showBigMax = 0;
    private int showBigIndex = 0;

    /**
     * extList holds rows from insertData and is placed between the kMenu headers and the
     * description row; norList holds the main rows from setData or setChatData. Each load replaces
     * only its own list, so the other list survives a rebuild.
     */
    List<Entry> extList = new ArrayList<>();
    List<Entry> norList = new ArrayList<>();
    /**
     * list is the full unfiltered sequence including header objects but never the footer; shows is
     * list after the text filter, plus the footer. Entries added by setSearchData live only in
     * shows.
     */
    public List<Entry> list = new ArrayList<>();
    public List<Entry> shows = new ArrayList<>();
    private Activity mActivity;
    /**
     * style selects the tile family in getItemViewType, is handed to several holders as a
     * constructor argument, and when above 100 becomes both the view type and the suffix of the
     * custom tile class name.
     */
    private int style;
    private int tileWidth;
    /**
     * Base package for custom tiles; while it is null or empty, style values above 100 fall back
     * to the blank holder.
     */
    private String customizeStylePackage;
    /**
     * Matching against it ignores case; null or empty lets every row through filtEntries.
     */
    private String filterText;
    private int mPosition;

    /**
     * Handed to the flash and radio-station holders when they are created; this class itself only
     * passes them on.
     */
    public List<Long> idsposition = new ArrayList<>();

    public List<Long> radioStationIDList = new ArrayList<>();
    private boolean isShop = false;
    private Long fishId = 0L;

    /**
     * The main event of the screen. getItemViewType dereferences it for Chat rows, for most Like
     * rows and for Event rows past the onChain check, so setMainEvent must run before such rows
     * are shown. It is also given to every holder through setChannel.
     */
    private Event mEvent;

    /**
     * Header entry whose contentView becomes the top row. getItemViewType in this adapter
     * classifies it by class as VIEWTYPE_TOP rather than calling getItemType.
     */
    public static class TopObject extends ExtraObject {
        @Override
        public int getItemType() {
            return VIEWTYPE_MAP;
        }
    }

    /**
     * These empty subclasses let getItemViewType tell header rows apart by class; each carries its
     * header view in the contentView inherited from ExtraObject.
     */
    public static class KMenuObject extends ExtraObject {

    }

    public static class KMenuObject2 extends ExtraObject {

    }

    public static class MapObject extends ExtraObject {

    }

    public static class SearchObject extends ExtraObject {
        /**
         * With 0 the search row comes right after the form row; with 1 it comes after the extList
         * rows; any other value keeps it out of joinInitData's rebuild.
         */
        public int position = 0;
    }

    public static class DescriptionObject extends ExtraObject {

    }

    public static class Form60Object extends ExtraObject {

    }

    /**
     * Rows of this class get the event-group tile; joinInitData never creates one, so it can only
     * arrive through the loaded lists.
     */
    public static class EventGroup extends ExtraObject {
        public List<Event> events;
    }

    public static class AutoplayObject extends ExtraObject {

    }

    /**
     * The activity inflates every tile layout and is handed to each holder. Nothing else is set up
     * here, so style, main event and data must come through the setters before rows are shown.
     */
    public MainListAdapter(Activity activity) {
        mActivity = activity;
    }

    /**
     * Both values are read only when a zodiac-vertical holder is created, so a later call affects
     * holders created afterwards, not those already on screen.
     */
    public void setIsShop(boolean isShop, Long fishId) {
        this.isShop = isShop;
        this.fishId = fishId;
    }

    /**
     * Reads showBig only when the key is present; an absent key leaves the previous showBigMax in
     * place, and a non-numeric value throws NumberFormatException from Integer.parseInt. Call this
     * before loading data so the tagging loops see the limit.
     */
    public void setMainEvent(Event event) {
        mEvent = event;
        if (mEvent.hasTransferInfo("showBig")) {
            showBigMax = Integer.parseInt(mEvent.getTransferInfo("showBig"));
        }
    }

    /**
     * Refilters list, not shows, so successive filters do not stack, and the footer is not
     * re-added here. Returns true when more than one row survives; a SearchObject in list always
     * survives, so with a search row present and a non-empty filter, true means at least one other
     * row matched.
     */
    public boolean setTextFilter(String text) {
        filterText = text;
        shows.clear();
        filtEntries(list);
        notifyDataSetChanged();
        if (shows.size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Overwritten by every onCreateViewHolder call, so getHolder returns the most recently created
     * holder, not one tied to a given position.
     */
    BaseViewHolder holder = null;

    public BaseViewHolder getHolder() {
        return holder;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Applied to a holder on every bind, so a new width reaches rows already on screen only after
     * they are rebound.
     */
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }

    /**
     * Combined with style in onCreateViewHolder's default branch to build the custom tile class
     * name.
     */
    public void setCustomizeStylePackage(String customizeStylePackage) {
        this.customizeStylePackage = customizeStylePackage;
    }

    /**
     * Indexes shows, so header and footer rows count; a position outside shows throws
     * IndexOutOfBoundsException.
     */
    public Entry getItem(int position) {
        return shows.get(position);
    }

    /**
     * Replaces only the main rows and rebuilds everything through joinInitData. The loop edits the
     * Chat objects themselves by appending to ExtraInfo, so passing the same chats again can tag
     * one chat twice.
     */
    public void setData(List<Entry> list) {
        norList.clear();
        norList.addAll(list);
        // after every showBigMax chats, the next one with a file is tagged to be shown big
        for (Entry entry : list) {
            if (entry instanceof Chat) {
                if (showBigMax > 0) {
                    Chat chat = (Chat) entry;
                    // Example with showBigMax 2 and five chats that all have files: the first two
                    // raise the index to 2, the third is tagged and resets it to 0, then the
                    // fourth and fifth count up again. A chat without FileUrl at the limit is not
                    // tagged and leaves the index at the limit, so the next chat that has a file
                    // is tagged.
                    if (showBigIndex < showBigMax) {
                        showBigIndex++;
                    } else {
                        if (!TextUtils.isEmpty(chat.FileUrl)) {
                            chat.ExtraInfo += " #t_showBig";
                            showBigIndex = 0;
                        }
                    }
                }
            }
        }
        joinInitData();
    }

    /**
     * Same tagging as setData, for a list already typed as Chat, so every element goes through the
     * loop without an instanceof check.
     */
    public void setChatData(List<Chat> list) {
        norList.clear();
        norList.addAll(list);
        for (Chat chat : list) {
            if (showBigMax > 0) {
                if (showBigIndex < showBigMax) {
                    showBigIndex++;
                } else {
                    if (!TextUtils.isEmpty(chat.FileUrl)) {
                        chat.ExtraInfo += " #t_showBig";
                        showBigIndex = 0;
                    }
                }
            }
        }
        joinInitData();
    }

    /**
     * Only the two loaded lists count; header objects and the footer alone make this return false.
     */
    public boolean hasData() {
        return extList.size() > 0 || norList.size() > 0;
    }

    /**
     * Collects the ids of Chat rows in list whose id is positive; a chat with non-empty
     * relationItems contributes those ids instead of its own. Example: chat 7 with relationItems
     * [3, 4] followed by chat 9 without any gives [3, 4, 9]. Non-chat rows are skipped and
     * duplicates are kept; null is returned only when list itself is null.
     */
    public long[] getDataIds() {
        if (list != null) {
            List<Long> ids = new ArrayList<Long>();
            for (Entry entry : list) {
                if (entry instanceof Chat && entry.getId() != null && entry.getId() > 0) {
                    Chat chat = (Chat) entry;
                    if (chat.relationItems != null && chat.relationItems.size() > 0) {
                        ids.addAll(chat.relationItems);
                    } else {
                        ids.add(entry.getId());
                    }
                }
            }
            // Unboxes into a primitive array in the same order the ids were collected.
            long[] retIds = new long[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                retIds[i] = ids.get(i);
            }
            return retIds;
        }
        return null;
    }

    /**
     * Replaces only extList, keeping the main rows, and rebuilds so the new rows land between the
     * kMenu headers and the description row.
     */
    public void insertData(List<Entry> list) {
        extList.clear();
        extList.addAll(list);
        joinInitData();
    }

    /**
     * Rebuilds list and shows from scratch in a fixed order: form row, search row at position 0,
     * map, top, kMenu, kMenu2, extList rows, search row at position 1, description, autoplay, then
     * the main rows. Each header appears only if its field is non-null at the time of the call.
     */
    public void joinInitData() {
        this.list.clear();
        shows.clear();
        List<Entry> tops = new ArrayList<Entry>();
        if (form60Object != null) {
            tops.add(form60Object);
        }
        if (searchObject != null && searchObject.position == 0) {
            tops.add(searchObject);
        }
        if (mapObject != null) {
            tops.add(mapObject);
        }

        if (topObject != null) {
            tops.add(topObject);
        }

        if (kMenuObject != null) {
            tops.add(kMenuObject);
        }

        if (kMenuObject2 != null) {
            tops.add(kMenuObject2);
        }
        tops.addAll(extList);
        if (searchObject != null && searchObject.position == 1) {
            tops.add(searchObject);
        }
        if (descriptionObject != null) {
            tops.add(descriptionObject);
        }
        // The autoplay row is added only when there are main rows to follow it.
        if (autoplayobject != null && norList.size() > 0) {
            tops.add(autoplayobject);
        }
        tops.addAll(norList);
        this.list.addAll(tops);
        // The current filter decides which of these rows reach shows; with no filter every row
        // does.
        filtEntries(tops);
        if (footObject.contentView != null) {
            // With homeStyle 302 the footer is never shown, even when its view is set.
            if (AppConfiguration.get().homeStyle != 302) {
                shows.add(footObject);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds a page of rows at the end without rebuilding headers. The footer is taken out of shows
     * first so that it is re-added after the new rows and stays last.
     */
    public void appendData(List<Entry> list) {
        if (footObject.contentView != null) {
            shows.remove(footObject);
        }
        for (Entry entry : list) {
            if (entry instanceof Chat) {
                if (showBigMax > 0) {
                    Chat chat = (Chat) entry;
                    if (showBigIndex < showBigMax) {
                        showBigIndex++;
                    } else {
                        if (!TextUtils.isEmpty(chat.FileUrl)) {
                            chat.ExtraInfo += " #t_showBig";
                            showBigIndex = 0;
                        }
                    }
                }
            }
        }
        // list receives every new row while shows receives only those passing the current filter,
        // so a later setTextFilter can still reveal the rest.
        this.list.addAll(list);
        filtEntries(list);
        if (footObject.contentView != null) {
            if (AppConfiguration.get().homeStyle != 302) {
                shows.add(footObject);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike appendData, the new chats go into shows directly without passing filtEntries, so they
     * appear even while a text filter is set.
     */
    public void appendChatData(List<Chat> list) {
        if (footObject.contentView != null) {
            shows.remove(footObject);
        }
        for (Chat chat : list) {
            if (showBigMax > 0) {
                if (showBigIndex < showBigMax) {
                    showBigIndex++;
                } else {
                    if (!TextUtils.isEmpty(chat.FileUrl)) {
                        chat.ExtraInfo += " #t_showBig";
                        showBigIndex = 0;
                    }
                }
            }
        }
        this.list.addAll(list);
        shows.addAll(list);
        if (footObject.contentView != null) {
            if (AppConfiguration.get().homeStyle != 302) {
                shows.add(footObject);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Appends to shows without clearing it, so each caller clears shows first when it rebuilds.
     * SearchObject rows always pass, and every row passes while no filter is set.
     */
    private void filtEntries(List<Entry> entries) {
        // When filterText is null or empty this variable is never used, since every entry then
        // takes the early branch below.
        String filter = TextUtils.isEmpty(filterText) ? filterText : filterText.toLowerCase();
        for (Entry entry : entries) {
            if (entry instanceof SearchObject || TextUtils.isEmpty(filterText)) {
                shows.add(entry);
                continue;
            }
            // Each field and filterText are lowercased, so matching ignores case. Rows with no
            // title, content or account name, including most header objects, are dropped while a
            // filter is set.
            if ((!TextUtils.isEmpty(entry.getTitle()) && entry.getTitle().toLowerCase().contains(filter))
                    || (!TextUtils.isEmpty(entry.getContent()) && entry.getContent().toLowerCase().contains(filter))
                    || (!TextUtils.isEmpty(entry.getAccountName()) && entry.getAccountName().toLowerCase().contains(filter))) {
                shows.add(entry);
            }
        }
    }

    /**
     * Filters list plus the extra entries, so the extra entries appear in shows without being
     * added to list; a later setTextFilter or rebuild drops them. Returns true on the same rule as
     * setTextFilter.
     */
    public boolean setSearchData(List<Entry> entries, String text) {
        List<Entry> allentries = new ArrayList<Entry>();
        allentries.addAll(list);
        allentries.addAll(entries);
        filterText = text;
        shows.clear();
        filtEntries(allentries);
        notifyDataSetChanged();
        if (shows.size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Walks list backwards and returns the first positive time. Example: rows a(time 5), b(time
     * null), c(time 0) give step 1 at c, skipped for 0, step 2 at b, skipped for null, step 3 at
     * a, returning 5. An empty list or one with no positive time returns 0.
     */
    public Long getLastItemTime() {
        int step = 1;
        while (step <= list.size()) {
            Entry entry = list.get(list.size() - step);
            if (entry.getTime() != null && entry.getTime() > 0) {
                return entry.getTime();
            }
            step++;
        }
        return 0L;
    }

    /**
     * Counts only content rows of six classes, ignoring headers and the footer, and returns that
     * count plus one, or 0 when there are none. Example: 20 chats and 2 header objects give 21.
     */
    public int getNextDataPage() {
        int size = 0;
        for (Entry entry : list) {
            if (entry instanceof Event || entry instanceof Chat || entry instanceof Geo || entry instanceof Comment || entry instanceof Like || entry instanceof Quiz) {
                size++;
            }
        }
        if (size > 0) {
            return size + 1;
        }
        return size;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reset first so that a leftover holder from the previous call cannot reach the null check
        // at the end.
        holder = null;
        switch (viewType) {
            // The header cases wrap the view their object already holds instead of inflating a
            // layout, so that object field must still be set when the holder is created.
            case VIEWTYPE_TOP:
                holder = new JustViewHolder(topObject.contentView);
                break;
            case VIEWTYPE_CATEGORY:
                holder = new JustViewHolder(kMenuObject.contentView);
                break;
            case VIEWTYPE_CATEGORY2:
                holder = new JustViewHolder(kMenuObject2.contentView);
                break;
            case VIEWTYPE_FOOTER:
                holder = new JustViewHolder(footObject.contentView);
                break;
            case VIEWTYPE_EVENT_GROUP:
                holder = new EventGroupHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_group, parent, false));
                break;
            case VIEWTYPE_DESCRIPTION:
                holder = new JustViewHolder(descriptionObject.contentView);
                break;
            case VIEWTYPE_MAP:
                holder = new JustViewHolder(mapObject.contentView);
                break;
            case VIEWTYPE_AUTOPLAY:
                holder = new JustViewHolder(autoplayobject.contentView);
                break;
            case VIEWTYPE_FORM_60:
                holder = new JustViewHolder(form60Object.contentView);
                break;
            case VIEWTYPE_SEARCH:
                holder = new JustViewHolder(searchObject.contentView);
                break;
            case VIEWTYPE_CHAT_NORMAL:
                // In the poollive app the normal, full and red chat types all build the VS tile
                // instead of their own.
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    holder = new ChatVSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_vs, parent, false));
                } else {
                    holder = new ChatNormalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_normal, parent, false));
                }
                break;
            case VIEWTYPE_CHAT_SQUARE:
                holder = new ChatSquareHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_square, parent, false));
                break;
            case VIEWTYPE_CHAT_FULL:
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    holder = new ChatVSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_vs, parent, false));
                } else {
                    holder = new ChatFullHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_full, parent, false));
                }
                break;
            case VIEWTYPE_LIKE:
                holder = new RoomViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile, parent, false));
                break;
            case VIEWTYPE_COMMENT:
                holder = new CommentViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.activities_list_tile, parent, false));
                break;
            case VIEWTYPE_EVENT_HORIZOTAL:
                // Horizontal event tiles receive WRAP_CONTENT instead of style, and
                // shouldFullSpan, which onViewAttachedToWindow reads to stretch them across all
                // staggered-grid columns.
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_poollive_lmenu, parent, false), ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_horizontal, parent, false), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                holder.shouldFullSpan = true;
                break;
            case VIEWTYPE_EVENT_SQUARE:
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_square, parent, false), style);
                break;
            case VIEWTYPE_EVENT_OVAL:
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_oval, parent, false), style);
                break;
            case VIEWTYPE_EVENT_DEFAULT:
                // In the poollive app default event rows use the forum subject tile, still given
                // the current style.
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    holder = new EventSubjectHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_subject_layout, parent, false), style);
                } else {
                    holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_default, parent, false), style);
                }
                break;
            case VIEWTYPE_CHAT_AMA:
                holder = new AmaContentTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_tile, parent, false));
                break;
            case VIEWTYPE_CHAT_SIMPLE:
                holder = new ChatSimpleHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_simple, parent, false));
                break;
            case VIEWTYPE_EVENT_PEOPLE:
                holder = new EventPeopleHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_people, parent, false), style);
                break;
            case VIEWTYPE_CHAT_RICH:
                holder = new ChatRichHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_rich, parent, false));
                break;
            case VIEWTYPE_CHAT_YK_ITEM_2:
                holder = new ChatYkItem2Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item2, parent, false));
                break;
            case VIEWTYPE_EVENT_ADMIN:
                holder = new EventAdminHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_admin, parent, false), style);
                break;
            case VIEWTYPE_CHAT_VERIFY:
                holder = new ChatVerifyHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_verify, parent, false));
                break;
            case VIEWTYPE_EVENT_EXPERT:
                holder = new EventExpertHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_expert, parent, false), style);
                break;
            case VIEWTYPE_EVENT_LAWYER:
                holder = new EventLawyerHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_lawyer, parent, false), style);
                break;
            case VIEWTYPE_EVENT_SLIM:
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_slim, parent, false), style);
                break;
            case VIEWTYPE_EVENT_TITLE:
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_title, parent, false), style);
                break;
            case VIEWTYPE_CHAT_RED:
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    holder = new ChatVSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_vs, parent, false));
                } else {
                    holder = new ChatRedHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_red, parent, false));
                }
                break;
            case VIEWTYPE_CHAT_BRIEF:
                holder = new ChatBriefHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_brief, parent, false));
                break;
            case VIEWTYPE_CHAT_YK_ITEM_3:
                holder = new ChatYkItem3Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item3, parent, false));
                break;
            case VIEWTYPE_CHAT_YK_ITEM_4:
                holder = new ChatYkItem4Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item4, parent, false));
                break;
            case VIEWTYPE_CHAT_YK_ITEM_5:
                holder = new ChatYkItem5Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item5, parent, false));
                break;
            case VIEWTYPE_CHAT_TRASH:
                holder = new ChatTrashHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_trash, parent, false));
                break;
            case VIEWTYPE_CHAT_PERISCOPE:
                holder = new ChatPeriscopeHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_periscope, parent, false));
                break;
            case VIEWTYPE_PHOTO:
                holder = new PhotoViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.photo_tile, parent, false));
                break;
            case VIEWTYPE_CHAT_AUTO_MOBILES:
                holder = new ForumTopicHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_forum_topic, parent, false));
                break;
            case VIEWTYPE_CHAT_JOB_BOARD:
                holder = new JobBoardHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_job_board, parent, false));
                break;
            case VIEWTYPE_MARKET_ITEM:
                holder = new MarketPlaceHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_market_place, parent, false));
                break;
            case VIEWTYPE_CHAT_APPS:
                holder = new APPSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_apps_list, parent, false));
                break;
            case VIEWTYPE_CHAT_FILE:
                holder = new NewsFileHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_news_file, parent, false));
                break;
            case VIEWTYPE_MAP_HORIZOTAL:
                holder = new MapEventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_horizontal, parent, false), ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.shouldFullSpan = true;
                break;
            case VIEWTYPE_EVENT_FUND:
                holder = new FundViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_fund, parent, false));
                break;
            case VIEWTYPE_CHAT_FUND:
                holder = new FundItemChatViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.fund_item_chat, parent, false));
                break;
            case VIEWTYPE_MATCH_RESERVE:
                // Reserve and replay tiles share one layout and differ only in holder class.
                holder = new MatchReserveHolder(LayoutInflater.from(mActivity).inflate(R.layout.match_tile_view, parent, false));
                break;
            case VIEWTYPE_MATCH_REPLAY:
                holder = new MatchReplayHolder(LayoutInflater.from(mActivity).inflate(R.layout.match_tile_view, parent, false));
                break;
            case VIEWTYPE_EVENT_TOP:
                holder = new EventTopHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_top_view, parent, false));
                break;
            case VIEWTYPE_EVENT_MEMBER:
                // The room_tile layout is shared by the like, event-member, chat-member and EOS
                // room-user holders.
                holder = new EventMemberHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile, parent, false));
                break;

            case VIEWTYPE_LIKE_PLAY:
                holder = new RoomPlayerHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_play_tile, parent, false));
                break;
            case VIEWTYPE_LIKE_TRAIN:
                holder = new RoomTrainHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_train_tile, parent, false));
                break;
            case VIEWTYPE_LIKE_WATCH:
                holder = new RoomWatchHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_watch_tile, parent, false));
                break;
            case VIEWTYPE_CHAT_MEMBER:
                holder = new ChatMemberHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile, parent, false));
                break;
            case VIEWTYPE_EVENT_HOR_2:
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_hor_2, parent, false), ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.shouldFullSpan = true;
                break;
            case VIEWTYPE_ROOM_SQUARE:
                holder = new RoomSquareHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile_square, parent, false));
                break;
            case VIEWTYPE_ROOM_HORIZOTAL:
                holder = new RoomHorizotalHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile_horizotal, parent, false));
                break;
            case VIEWTYPE_CHANNEL_SQUARE:
                holder = new ChannelSquareHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile_square, parent, false));
                break;
            case VIEWTYPE_CHAT_AMA_EXPERT:
                holder = new SatExpertHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_sat_expert_remark, parent,
                        false), style);
                break;
            case VIEWTYPE_CHAT_SIMPLE_NORMAL:
                holder = new ChatSimpleNormalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_simple_normal,
                        parent, false));
                break;

            case VIEWTYPE_COMMENT_CCDN_NODE:
                holder = new CcdnNodeHolder(LayoutInflater.from(mActivity).inflate(R.layout.ccdn_node_tile,
                        parent, false));
                break;

            case VIEWTYPE_COMMENT_CCDN_POINT:
                holder = new CcdnPointHolder(LayoutInflater.from(mActivity).inflate(R.layout.ccdn_point_tile,
                        parent, false));
                break;
            case VIEWTYPE_CHANNEL_SQUARE_SPECIAL:
                holder = new ChannelSATSquareHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile_square_special, parent, false));
                break;

            case VIEWTYPE_CHAT_SHOP:
                holder = new ChatShopUsHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_shop_us, parent, false));
                break;
            case VIEWTYPE_CHAT_NEWS:
                holder = new ChatNewsHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_news, parent, false));
                break;
            // Same holder class as the plain news tile with the bigger layout; chosen for style 33
            // chats that carry the t_showBig tag.
            case VIEWTYPE_CHAT_NEWS_BIG:
                holder = new ChatNewsHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_news_big, parent, false));
                break;
            case VIEWTYPE_CHAT_ZODIAC_VERTICAL:
                // isShop and fishId are read here, at creation time.
                holder = new ChatZodiacVerticalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_zodiac_vertical, parent, false), this.isShop, fishId);
                break;
            case VIEWTYPE_CHAT_VERTICAL:
                holder = new ChatVerticalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_vertical, parent, false));
                break;

            case VIEWTYPE_CHAT_TWILIO:
                holder = new ChatTwilioHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_twilio, parent, false));
                break;

            case VIEWTYPE_CHAT_QUIZ:
                holder = new ChatQuizHolder(LayoutInflater.from(mActivity).inflate(R.layout.vote_photo_card_view, parent, false));
                break;
            case VIEWTYPE_CHAT_FLASH:
                // The flash holder receives the adapter's idsposition list object.
                holder = new ItemIbaaFlashViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_flash_ibaa, parent, false), idsposition);
                break;
            case VIEWTYPE_CHAT_CATSHOP:
                // The cat-shop and cover-url holders receive the main event in their constructors,
                // besides the setChannel call below.
                holder = new CatShopHolder(LayoutInflater.from(mActivity).inflate(R.layout.cat_shop_item, parent, false), mEvent);
                break;
            case VIEWTYPE_CHAT_ZODIAC_HORIZONTAL:
                holder = new ChatZodiacHorizontalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_zodiac_horizontal, parent, false));
                break;
            case VIEWTYPE_CHAT_ETHERDOG_BREED:
                holder = new ChatEtherdogBreedHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_etherdog_breed, parent, false));
                break;
            case VIEWTYPE_CHAT_CHAIN:
                holder = new ChatChainViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_chain_item, parent, false));
                break;
            // Dining-room and doctors tiles share a holder class but use different layouts; both
            // span all columns.
            case VIEWTYPE_EVENT_DINING_ROOM:
                holder = new EventRestaurantViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_restaurant_event, parent, false));
                holder.shouldFullSpan = true;
                break;
            case VIEWTYPE_EVENT_DOCTORS:
                holder = new EventRestaurantViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_doctors_event, parent, false));
                holder.shouldFullSpan = true;
                break;
            case VIEWTYPE_CHAT_LINGLONGCAT_BREED:
                holder = new ChatLinglongcatBreadHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_linglongcat_breed, parent, false));
                break;
            case VIEWTYPE_CHAT_ZODIAC_BREED:
                holder = new ChatZodiacBreedHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_zodiac_breed, parent, false));
                break;
            case VIEWTYPE_EVENT_PROFILE:
                holder = new EventProfileHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_profile, parent, false));
                break;
            case VIEWTYPE_COBE_SHOP:
                holder = new CobeShopHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_cobe_shop_layout, parent, false));
                break;

            case VIEWTYPE_CHAT_EOS_CHAIN:
                // The EOS chain holder reuses the plain chain layout.
                holder = new ChatEosChainViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_chain_item, parent, false));
                break;
            case VIEWTYPE_CHAT_COBE:
                holder = new ChatCobeHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_cobe, parent, false));
                break;
            case VIEWTYPE_CHAT_COVERURL:
                holder = new ChatCoverUrlHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_coverurl, parent, false), mEvent);
                break;
            case VIEWTYPE_CHAT_CHAIN_MESSAGE:
                holder = new ChainMessageViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_chain_message_item, parent, false));
                break;
            case VIEWTYPE__EVENT_COBE_RANKLIST_HEAD:
                holder = new CobeRankListHeadHolder(LayoutInflater.from(mActivity)
                        .inflate(R.layout.event_tile_cobe_head_ranklist, parent, false));
                break;
            case VIEWTYPE_EVENT_COBE_PROFILE:
                // The rank-list holder receives the adapter's list object, which holds all rows
                // including headers, not the filtered shows.
                holder = new CobeRankListHolder(LayoutInflater.from(mActivity)
                        .inflate(R.layout.event_tile_cobe_profile, parent, false), list);
                break;
            case VIEWTYPE_CHAT_USER_ITEM:
                holder = new ChatUserItemHolder(LayoutInflater.from(mActivity)
                        .inflate(R.layout.chat_user_people, parent, false));
                break;
            case VIEWTYPE_CHAT_RADIO_STATION:
                // The radio-station holder receives radioStationIDList and the activity in its
                // constructor.
                holder = new RadioStationHolder(LayoutInflater.from(mActivity)
                        .inflate(R.layout.chat_radiostation_ui, parent, false), radioStationIDList, mActivity);
                break;
            case VIEWTYPE_CHAT_EOS_HOT:
                holder = new ChatEosHotHolder(LayoutInflater.from(mActivity)
                        .inflate(R.layout.chat_tile_eos_hot, parent, false));
                break;

            case VIEWTYPE_COMMENT_EOS_ITEM:
                holder = new CommentEosStoryHolder(LayoutInflater.from(mActivity)
                        .inflate(R.layout.comment_eos_story_item, parent, false));
                break;
            case VIEWTYPE_CHAT_EOS_PHOTO:
                holder = new PhotoEosStoryHolder(LayoutInflater.from(mActivity)
                        .inflate(R.layout.photo_eos_story_item, parent, false));
                break;

            case VIEWTYPE_CHAT_ROOM_ITEM:
                holder = new EosRoomUserItemViewHolder(LayoutInflater.from(mActivity)
                        .inflate(R.layout.room_tile, parent, false));
                break;

            case VIEWTYPE_EVENT_EOS_USER: {
                // Built on the horizontal event layout and flagged to span all columns.
                holder = new EosEventViewHolder(
                        LayoutInflater.from(mActivity).inflate(R.layout.event_tile_horizontal, parent, false));
                holder.shouldFullSpan = true;
                break;
            }
            case VIEWTYPE_EVENT_EOS_USER_FORADS: {
                holder = new AdsForJsViewHolder(
                        LayoutInflater.from(mActivity).inflate(R.layout.item_ads_forjs, parent, false));
                break;
            }

            default:
                // Reached by style values above 100, by VIEWTYPE_OTHER and by any type without a
                // case. Example: package a.b with style 105 gives the class name
                // a.b.tile.CustomizeTile105; if the factory yields null, the next check supplies
                // the fallback.
                if (viewType > 100 && !TextUtils.isEmpty(customizeStylePackage)) {
                    holder = CustomizeFactory.createViewHolder(mActivity, customizeStylePackage + ".tile.CustomizeTile" + style, parent);
                }
                if (holder == null) {
                    // Fallback holder on an empty TextView whose width and binding calls do
                    // nothing, so these rows show no content.
                    holder = new BaseViewHolder(new TextView(mActivity)) {

                        @Override
                        public void setTileWidth(int width) {

                        }

                        @Override
                        public void bindData(Entry entry) {

                        }

                    };
                }
        }
        if (holder != null) {
            // Every holder is wired to the main event, this adapter and the activity before it is
            // returned, so a later setMainEvent reaches only holders created afterwards.
            holder.setChannel(mEvent);
            holder.setAdapter(this);
            holder.setActivity(mActivity);
            this.allHolders.add(holder);
        }
        return holder;
    }

    /**
     * Grows by one for each holder created in onCreateViewHolder.
     */
    private List<BaseViewHolder> allHolders = new ArrayList<>();

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Width is applied before bindData on every bind, and bindDates then receives the whole
        // shows list rather than a single entry.
        holder.setTileWidth(tileWidth);
        holder.bindData(shows.get(position));
        holder.bindDates(shows);
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        super.onViewRecycled(holder);
        // The holder's onRecycled runs after the base recycling step.
        holder.onRecycled();
    }

    /**
     * Reads shows directly, so its positions and count match this adapter's rows.
     */
    private StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> stickyHeaderAdapter = new StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>() {

        @Override
        public int getItemCount() {
            return shows.size();
        }

        // Rows that return the same id share one header. Letters are returned as their char code:
        // t_Spell "abc" uppercases to "A", giving 65. Rows with no key return -1, so they all
        // share that id.
        @Override
        public long getHeaderId(int position) {
            Entry entry = shows.get(position);
            if (entry instanceof Like) {
                Like like = (Like) entry;
                if (!TextUtils.isEmpty(like.t_Spell)) {
                    return like.t_Spell.toUpperCase().charAt(0);
                }
            } else if (entry instanceof Event) {
                Event event = (Event) entry;
                // Events need a positive id as well as t_Spell here; onBindHeaderViewHolder does
                // not check the id.
                if (event.getId() > 0 && !TextUtils.isEmpty(event.t_Spell)) {
                    return event.t_Spell.toUpperCase().charAt(0);
                }
            } else if (entry instanceof Chat) {
                Chat chat = (Chat) entry;
                // Type 14 chats group by calendar day: CreateTime is formatted to yyyy-MM-dd and
                // parsed back to the start of that date in the default time zone, so every chat
                // from one day yields the same id. A chat without CreateTime returns -1, and a
                // parse failure returns 0.
                if (chat.Type == 14) {
                    if (chat.CreateTime == null) {
                        return -1;
                    }
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String formatDate = DateUtil.formatTime(chat.CreateTime.longValue(), "yyyy-MM-dd");
                    long time = 0;
                    try {
                        time = simpleDateFormat.parse(formatDate).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return time;
                }
                // Type 83 chats group by the first letter of t_Spell, like likes and events.
                if (chat.Type == 83) {
                    if (!TextUtils.isEmpty(chat.t_Spell)) {
                        return chat.t_Spell.toUpperCase().charAt(0);
                    }
                }
            }

            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            // The root of this layout is cast to TextView in onBindHeaderViewHolder, so it must
            // stay a TextView.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.first_letter_header_view, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView textView = (TextView) holder.itemView;
            Entry entry = shows.get(position);
            if (entry instanceof Like) {
                Like like = (Like) entry;
                if (!TextUtils.isEmpty(like.t_Spell)) {
                    textView.setText(String.valueOf(like.t_Spell.toUpperCase().charAt(0)));
                }
            } else if (entry instanceof Event) {
                Event event = (Event) entry;
                if (!TextUtils.isEmpty(event.t_Spell)) {
                    textView.setText(String.valueOf(event.t_Spell.toUpperCase().charAt(0)));
                }
            } else if (entry instanceof Chat) {
                Chat chat = (Chat) entry;
                if (chat.Type == 14) {
                    DateUtil.formatTime(chat.CreateTime, "yyyy-MM-dd");
                    if (chat.Type == 14) {
                        textView.setTextColor(mActivity.getResources().getColor(R.color.news_date_text));
                        textView.setText(DateUtil.getDateTimeAgo24(textView.getContext(), chat.CreateTime, true));
                    }
                    return;
                }
                if (chat.Type == 83) {
                    if (!TextUtils.isEmpty(chat.t_Spell)) {
                        textView.setText(String.valueOf(chat.t_Spell.toUpperCase().charAt(0)));
                    }
                }
            }

        }
    };

    @Override
    public int getItemCount() {
        // Counts shows, so the footer and filtered-out rows are reflected exactly.
        return shows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header classes are checked before style, so header rows keep their own types in every
        // style.
        Entry entry = shows.get(position);

        if (entry instanceof TopObject) {
            return VIEWTYPE_TOP;
        } else if (entry instanceof DescriptionObject) {
            return VIEWTYPE_DESCRIPTION;
        } else if (entry instanceof KMenuObject) {
            return VIEWTYPE_CATEGORY;
        } else if (entry instanceof KMenuObject2) {
            return VIEWTYPE_CATEGORY2;
        } else if (entry instanceof MapObject) {
            return VIEWTYPE_MAP;
        } else if (entry instanceof FootObject) {
            return VIEWTYPE_FOOTER;
        } else if (entry instanceof SearchObject) {
            return VIEWTYPE_SEARCH;
        } else if (entry instanceof Form60Object) {
            return VIEWTYPE_FORM_60;
        } else if (entry instanceof AutoplayObject) {
            return VIEWTYPE_AUTOPLAY;
        } else if (entry instanceof EventGroup) {
            return VIEWTYPE_EVENT_GROUP;
        }

        // A style above 100 overrides every later rule: all non-header rows get the style itself
        // as view type, which onCreateViewHolder sends to the custom tile branch.
        if (style > 100) {
            return style;
        } else if (entry instanceof Comment) {
            Comment comment = (Comment) entry;
            // Comments of CommentType 90 pick node or point tiles by Type 1 or 6; other Types and
            // other comments get the plain comment tile.
            if (comment.CommentType == 90) {
                if (comment.Type == 1) {
                    return VIEWTYPE_COMMENT_CCDN_NODE;
                } else if (comment.Type == 6) {
                    return VIEWTYPE_COMMENT_CCDN_POINT;
                }
            }
            return VIEWTYPE_COMMENT;
        } else if (entry instanceof Like) {
            Like like = (Like) entry;
            // Style wins for Like rows. Only when no listed style matches does the main event
            // decide, and only kMenuChannelMenuStyle "4" together with timeline gives the
            // horizontal room tile; every other case gives the plain like tile.
            if (style == 40) {
                return VIEWTYPE_LIKE_PLAY;
            } else if (style == 41) {
                return VIEWTYPE_LIKE_TRAIN;
            } else if (style == 42) {
                return VIEWTYPE_LIKE_WATCH;
            } else if (style == 46) {
                return VIEWTYPE_ROOM_HORIZOTAL;
            } else if (style == 44) {
                return VIEWTYPE_ROOM_SQUARE;
            }

            if (mEvent.hasTransferInfo("timeline")) {
                if ("4".equals(mEvent.getTransferInfo("kMenuChannelMenuStyle"))) {
                    return VIEWTYPE_ROOM_HORIZOTAL;
                } else {
                    return VIEWTYPE_LIKE;
                }
            }
            return VIEWTYPE_LIKE;
        } else if (entry instanceof Photo) {
            return VIEWTYPE_PHOTO;
        } else if (entry instanceof Chat) {
            Chat chat = (Chat) entry;
            // For chats, settings of the main event are checked before most of the chat's own Type
            // values, so in a forum event, for example, every chat gets the forum tile whatever
            // its Type. localERA and Type 44 come first of all.
            if (mEvent.hasTransferInfo("localERA") || chat.Type == 44) {
                return VIEWTYPE_CHAT_RADIO_STATION;
            } else if (mEvent.ID == 99) {
                return VIEWTYPE_CHAT_TRASH;
            } else if (AppConfiguration.get().verifyId != null
                    && (mEvent.ID.longValue() == AppConfiguration.get().verifyId
                    || mEvent.ID.longValue() == AppConfiguration.get().verifyingId
                    || mEvent.ID.longValue() == AppConfiguration.get().verifiedId)) {
                return VIEWTYPE_CHAT_VERIFY;
            } else if (mEvent.isForum() || chat.Type == 29) {
                return VIEWTYPE_CHAT_AUTO_MOBILES;
            } else if (mEvent.StartUp == 55) {
                return VIEWTYPE_EVENT_EOS_USER_FORADS;
            } else if (mEvent.isJob() || chat.Type == 28) {
                return VIEWTYPE_CHAT_JOB_BOARD;
            } else if (mEvent.isTeam()) {
                return VIEWTYPE_CHAT_MEMBER;
            } else if (chat.Type == 16) {
                return VIEWTYPE_CHAT_AMA;
            } else if (chat.Type == 96) {
                return VIEWTYPE_CHAT_AMA_EXPERT;
            } else if (chat.Type == 40) {
                return VIEWTYPE_CHAT_APPS;
            } else if (chat.Type == 33) {
                return VIEWTYPE_CHAT_FUND;
            } else if (chat.Type == 66) {
                return VIEWTYPE_CHAT_SHOP;
            } else if (chat.Type == Chat.TYPE_TWILIO) {
                return VIEWTYPE_CHAT_TWILIO;
            } else if (chat.Type == 83) {
                if (chat.hasExtraInfo("onchain")) {
                    if (chat.Radius == 5 || chat.Radius == 6) {
                        return VIEWTYPE_CHAT_CHAIN_MESSAGE;
                    } else if (chat.Radius == 9 || chat.Radius == 3 || chat.Radius == 8) {
                        return VIEWTYPE_CHAT_USER_ITEM;
                    } else if (chat.Radius == 7) {
                        if (chat.hasExtraInfo("onChainStyle") && chat.getExtraInfo("onChainStyle").equals("33")) {
                            return VIEWTYPE_CHAT_EOS_PHOTO;
                        } else if (!TextUtils.isEmpty(chat.Address)) {
                            if (TextUtils.isEmpty(chat.Message)) {
                                return VIEWTYPE_CHAT_EOS_HOT;
                            } else {
                                return VIEWTYPE_COMMENT_EOS_ITEM;
                            }
                        } else {
                            return VIEWTYPE_CHAT_EOS_HOT;
                        }
                    } else if (chat.Radius == 14) {
                        return VIEWTYPE_CHAT_ROOM_ITEM;
                    } else {
                        return VIEWTYPE_CHAT_EOS_CHAIN;
                    }
                } else {
                    return VIEWTYPE_CHAT_CHAIN;
                }
            } else if (chat.Type == 44) {
                return VIEWTYPE_CHAT_RADIO_STATION;
            }

            // Chats not chosen above are mapped by style; styles not listed fall through to the
            // Type 14, quiz and normal rules at the end.
            if (style == 1 || style == 6) {
                return VIEWTYPE_CHAT_SQUARE;
            } else if (style == 2) {
                return VIEWTYPE_CHAT_SIMPLE;
            } else if (style == 3) {
                return VIEWTYPE_CHAT_SIMPLE_NORMAL;
            } else if (style == 4) {
                return VIEWTYPE_CHAT_VERTICAL;
            } else if (style == 14) {
                return VIEWTYPE_CHAT_RICH;
            } else if (style == 10) {
                return VIEWTYPE_CHAT_RED;
            } else if (style == 11) {
                return VIEWTYPE_CHAT_BRIEF;
            } else if (style == 15) {
                return VIEWTYPE_CHAT_YK_ITEM_2;
            } else if (style == 17) {
                return VIEWTYPE_CHAT_YK_ITEM_3;
            } else if (style == 18) {
                return VIEWTYPE_CHAT_YK_ITEM_4;
            } else if (style == 19) {
                return VIEWTYPE_CHAT_YK_ITEM_5;
            } else if (style == 21) {
                // Style 21: zodiac chats, by Type 81 or by the main event's sourceType "81", get
                // the horizontal zodiac tile; others get the file tile when they carry file info,
                // else the periscope tile.
                if (chat.Type == 81) {
                    return VIEWTYPE_CHAT_ZODIAC_HORIZONTAL;
                } else if ("81".equals(mEvent.getTransferInfo("sourceType"))) {
                    return VIEWTYPE_CHAT_ZODIAC_HORIZONTAL;
                }
                if (chat.hasExtraInfo("file")) {
                    return VIEWTYPE_CHAT_FILE;
                } else {
                    return VIEWTYPE_CHAT_PERISCOPE;
                }
            } else if (style == 33) {
                // Style 33 shows news tiles only when the main event has showBig, the big one for
                // chats carrying the t_showBig tag added by the load loops; without showBig every
                // chat gets the reservation tile.
                if (mEvent.hasTransferInfo("showBig")) {
                    if (chat.hasExtraInfo("t_showBig")) {
                        return VIEWTYPE_CHAT_NEWS_BIG;
                    }
                    return VIEWTYPE_CHAT_NEWS;
                }
                return VIEWTYPE_MATCH_RESERVE;
            } else if (style == 34) {
                return VIEWTYPE_MATCH_REPLAY;
            } else if (style == 35) {
                return VIEWTYPE_CHAT_ZODIAC_VERTICAL;
            } else if (style == 36) {
                return VIEWTYPE_CHAT_CATSHOP;
            } else if (style == 37) {
                // Style 37 example: a Type 81 chat with PhotoID 12 and SubType 23 gets the
                // linglongcat breed tile, the same with another SubType gets the zodiac breed
                // tile, and PhotoID 0 gets the horizontal zodiac tile. Chats of other Types get
                // the square tile.
                if (chat.Type == 81) {
                    if (chat.PhotoID > 0) {
                        if (chat.SubType == 23) {
                            return VIEWTYPE_CHAT_LINGLONGCAT_BREED;
                        } else {
                            return VIEWTYPE_CHAT_ZODIAC_BREED;
                        }
                    }
                    return VIEWTYPE_CHAT_ZODIAC_HORIZONTAL;
                }
                return VIEWTYPE_CHAT_SQUARE;
            } else if (style == 38) {
                return VIEWTYPE_CHAT_ZODIAC_HORIZONTAL;
            } else if (style == 39) {
                if (chat.PhotoID > 0) {
                    return VIEWTYPE_CHAT_ETHERDOG_BREED;
                }
                return VIEWTYPE_CHAT_ZODIAC_HORIZONTAL;
            } else if (style == 41) {
                // Style 41 chats with Type -3 get the cover-url tile; all other chats in that
                // style get the cobe tile.
                if (chat.Type == -3) {
                    return VIEWTYPE_CHAT_COVERURL;
                }
                return VIEWTYPE_CHAT_COBE;
            } else if (style == 53) {
                return VIEWTYPE_CHAT_FLASH;
            } else if (style == 48) {
                return VIEWTYPE_COBE_SHOP;
            } else if (style == 49) {
                return VIEWTYPE_CHAT_RADIO_STATION;
            } else if (chat.Type == 14) {
                if (TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
                    return VIEWTYPE_CHAT_FULL;
                } else if (chat.hasExtraInfo("file")) {
                    return VIEWTYPE_CHAT_FILE;
                }
                return VIEWTYPE_CHAT_PERISCOPE;
            } else if (mEvent.StartUp == 50 && mEvent.hasTransferInfo("qb_source") && chat.Type == 50) {
                return VIEWTYPE_CHAT_QUIZ;
            } else {
                return VIEWTYPE_CHAT_NORMAL;
            }
        } else if (entry instanceof Event) {
            Event event = (Event) entry;
            // For event rows, on-chain events with Radius 101 come first, then the main event's
            // kMenu style "4", then the row's t_lmenu flag, then team events, and only then the
            // style table.
            if (event.hasTransferInfo("onChain") && event.Radius == 101) {
                if (event.StartUp == 55) {
                    return VIEWTYPE_EVENT_EOS_USER_FORADS;
                }
                return VIEWTYPE_EVENT_EOS_USER;
            } else if (mEvent.hasTransferInfo("kMenuChannelMenuStyle")
                    && "4".equals(mEvent.getTransferInfo("kMenuChannelMenuStyle"))) {
                if (style == 46) {
                    return VIEWTYPE_CHANNEL_SQUARE_SPECIAL;
                }
                return VIEWTYPE_CHANNEL_SQUARE;
            } else if (event.hasTransferInfo("t_lmenu")) {
                // t_lmenu events use the top tile in styles 33 and 34 and the full-span horizontal
                // tile otherwise.
                if (style == 33 || style == 34) {
                    return VIEWTYPE_EVENT_TOP;
                }
                return VIEWTYPE_EVENT_HORIZOTAL;
            } else if (mEvent.isTeam()) {
                return VIEWTYPE_EVENT_MEMBER;
            } else {
                if (style == 1 || style == 17 || style == 15) {
                    return VIEWTYPE_EVENT_SQUARE;
                } else if (style == 2 || style == 20) {
                    return VIEWTYPE_EVENT_OVAL;
                } else if (style == 4) {
                    return VIEWTYPE_EVENT_SLIM;
                } else if (style == 6) {
                    return VIEWTYPE_EVENT_PEOPLE;
                } else if (style == 46) {
                    return VIEWTYPE_EVENT_PROFILE;
                } else if (style == 47) {
                    // Style 47 splits on relationItems: an event with at least one relation item
                    // becomes the rank-list head, every other event a profile row.
                    if (event.relationItems != null && event.relationItems.size() > 0) {
                        return VIEWTYPE__EVENT_COBE_RANKLIST_HEAD;
                    }
                    return VIEWTYPE_EVENT_COBE_PROFILE;
                } else if (style == 8) {
                    return VIEWTYPE_EVENT_ADMIN;
                } else if (style == 13) {
                    return VIEWTYPE_EVENT_EXPERT;
                } else if (style == 12) {
                    return VIEWTYPE_EVENT_LAWYER;
                } else if (style == 16) {
                    return VIEWTYPE_EVENT_TITLE;
                } else if (style == 31) {
                    // Style 31: events with Rank 1039 and Type 1 split by OriginalID, 3 to the
                    // dining-room tile and 1, 2 or 4 to the doctors tile; all other events get the
                    // horizontal map tile.
                    if (event.Rank == 1039 && event.Type == 1 && event.OriginalID == 3) {
                        return VIEWTYPE_EVENT_DINING_ROOM;
                    } else if (event.Type == 1 && event.Rank == 1039 && (event.OriginalID == 1 || event.OriginalID == 2 || event.OriginalID == 4)) {
                        return VIEWTYPE_EVENT_DOCTORS;
                    }
                    return VIEWTYPE_MAP_HORIZOTAL;
                } else if (style == 28) {
                    return VIEWTYPE_EVENT_FUND;
                } else if (style == 34) {
                    return VIEWTYPE_EVENT_HOR_2;
                } else {
                    return VIEWTYPE_EVENT_DEFAULT;
                }
            }
        }
        // Reached by entries of any class not matched above, which then get the blank fallback
        // holder.
        return VIEWTYPE_OTHER;
    }

    /**
     * Marks the row whose id equals the given entry's as special and every other row with an id as
     * normal, notifying only rows whose state actually changed. Rows with a null id are skipped,
     * and the given entry must have a non-null id. Example: selecting id 5 while id 3 is special
     * notifies exactly two positions.
     */
    public void selectCategory(Entry entry) {
        for (int i = 0; i < shows.size(); i++) {
            Entry acate = shows.get(i);
            if (acate.getId() == null) continue;
            int oldState = acate.state;
            if (acate.getId().longValue() == entry.getId().longValue()) {
                acate.state = Entry.STATE_SPECIAL;
            } else {
                acate.state = Entry.STATE_NORMAL;
            }
            if (oldState != acate.state) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(final BaseViewHolder holder) {
        // Applies only under a StaggeredGridLayoutManager: header holders and holders flagged
        // shouldFullSpan then span all columns. Under other layout managers the params are left
        // untouched.
        if (holder instanceof JustViewHolder || holder.shouldFullSpan) {
            if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                params.setFullSpan(true);
            }
        }
    }

    /**
     * Pass this to the sticky-headers decoration; it reads the same shows list as the adapter.
     */
    public StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> getStickyHeaderAdapter() {
        return stickyHeaderAdapter;
    }

    /**
     * Removes only Chat rows, matched by id value, and stops at the first match in each list, so a
     * repeated id leaves later copies in place. shows gets a full refresh, while list is updated
     * without a notification; a deletedEntry that is not a Chat removes nothing.
     */
    public void deleteItem(Entry deletedEntry) {
        if (shows != null) {
            Iterator<Entry> iterator = shows.iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                if (deletedEntry instanceof Chat && entry instanceof Chat) {
                    if (deletedEntry.getId().longValue() == entry.getId().longValue()) {
                        iterator.remove();
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        if (list != null) {
            Iterator<Entry> iterator_ = list.iterator();
            while (iterator_.hasNext()) {
                Entry entry = iterator_.next();
                if (deletedEntry instanceof Chat && entry instanceof Chat) {
                    if (deletedEntry.getId().longValue() == entry.getId().longValue()) {
                        iterator_.remove();
                        break;
                    }
                }
            }
        }
    }
}
