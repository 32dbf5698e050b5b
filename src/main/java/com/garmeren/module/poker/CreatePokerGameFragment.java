package com.garmeren.module.poker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ComponentFragment;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.core.GameController;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.CheckCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.DealCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.command.FoldCommand;
import com.garmeren.android.poker.core.command.OperableCommand;
import com.garmeren.android.poker.core.command.RaiseCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.poker.core.model.Table;
import com.garmeren.android.poker.core.watch.WatchReceiver;
import com.garmeren.android.poker.fragments.GamePlayerFragment;
import com.garmeren.android.poker.view.PlayerCardTile;
import com.garmeren.android.poker.view.TableCardTile;
import com.garmeren.android.service.IMService;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Map;

/**
 * A heads-up poker table, loaded by name in ContainerActivity. "botAdd://<channel>?blind=..&money=.."
 * opens it to create a game: it makes the game's room in the channel and waits, as host, for a
 * player. The room tiles open it to play the room's game as the guest ("play"), to train against
 * the app's own player ("train"), or to watch ("watch", through GamePlayerFragment). The game
 * itself is run by GameController; the players' commands go over the room's IRC channel and are
 * kept as the room's chats.
 */
public class CreatePokerGameFragment extends Fragment implements ComponentFragment {
    public static final String MODE_PLAY = "play";
    public static final String MODE_TRAIN = "train";
    public static final String MODE_WATCH = "watch";
    static final String BOT_ID = "pokerbot";
    private static final int DEFAULT_BLIND = 10;
    private static final int DEFAULT_MONEY = 1000;

    /**
     * Empty by default, so onCreateView works if setBundle was never called or got null.
     */
    private Bundle bundle = new Bundle();
    /**
     * Game updates are posted here. onDestroy drops the ones still pending.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private View createForm, gameLayout;
    private EditText titleEdit, blindEdit, moneyEdit, raiseEdit;
    private TextView statusView;
    private Button checkBtn, callBtn, raiseBtn, foldBtn;
    private PlayerCardTile otherTile, selfTile;
    private TableCardTile tableTile;

    private Like room;
    private String selfId;
    private int blind;
    private GameController controller;
    /**
     * Set only in train mode. send() then passes commands to it instead of the IRC channel.
     */
    private GameController bot;
    /**
     * Keeps the bus registration and the channel join to once, and tells onDestroy whether to undo
     * them.
     */
    private boolean listening;

    /**
     * Extras for a room tile: the room and what to do with it (MODE_*).
     */
    public static Bundle roomBundle(Like room, String mode) {
        Bundle bundle = new Bundle();
        bundle.putString("class_path", CreatePokerGameFragment.class.getName());
        // The channel holding the room. create() reads the same key as its channel.
        bundle.putLong("eventid", room.getFollowingId());
        bundle.putString("mode", mode);
        bundle.putString("room", new com.google.gson.Gson().toJson(room));
        return bundle;
    }

    @Override
    public void setBundle(Bundle bundle) {
        if (bundle != null) {
            this.bundle = bundle;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_poker_game, container, false);
        createForm = view.findViewById(R.id.create_form);
        gameLayout = view.findViewById(R.id.game_layout);
        titleEdit = (EditText) view.findViewById(R.id.game_title_edit);
        blindEdit = (EditText) view.findViewById(R.id.blind_edit);
        moneyEdit = (EditText) view.findViewById(R.id.money_edit);
        raiseEdit = (EditText) view.findViewById(R.id.raise_edit);
        statusView = (TextView) view.findViewById(R.id.game_status);
        checkBtn = (Button) view.findViewById(R.id.check_btn);
        callBtn = (Button) view.findViewById(R.id.call_btn);
        raiseBtn = (Button) view.findViewById(R.id.raise_btn);
        foldBtn = (Button) view.findViewById(R.id.fold_btn);
        LinearLayout table = (LinearLayout) view.findViewById(R.id.table_layout);
        otherTile = new PlayerCardTile(getContext(), table).createTile();
        tableTile = new TableCardTile(getContext(), table).createTile();
        selfTile = new PlayerCardTile(getContext(), table).createTile();
        selfTile.setshowCardFlag(true);

        // blind and money from para_text prefill the form. Missing or non-numeric values give 10
        // and 1000.
        Map<String, String> paras = Util.parseUrlParas(bundle.getString("para_text", ""));
        blindEdit.setText(String.valueOf(number(paras.get("blind"), DEFAULT_BLIND)));
        moneyEdit.setText(String.valueOf(number(paras.get("money"), DEFAULT_MONEY)));
        view.findViewById(R.id.create_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create();
            }
        });
        checkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act(new CheckCommand(selfId));
            }
        });
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Player self = controller.getTable().getTruePlayer(selfId);
                // The amount to call never goes below 0. For example, maxBet 40 with an own bet of
                // 10 calls 30.
                act(new CallCommand(selfId, Math.max(0, controller.getTable().maxBet - self.bet)));
            }
        });
        raiseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Player self = controller.getTable().getTruePlayer(selfId);
                // An empty or invalid raise means two blinds.
                int by = number(raiseEdit.getText().toString().trim(), blind * 2);
                // The command carries the amount to call plus the raise, at least 1. For example,
                // maxBet 40, bet 10, raise 20 gives 50. A raise of 0 counts as 1.
                act(new RaiseCommand(selfId, Math.max(0, controller.getTable().maxBet - self.bet) + Math.max(by, 1)));
            }
        });
        foldBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act(new FoldCommand(selfId));
            }
        });
        // Off until the game says it is the user's turn.
        enableActions(false, 0);

        // Must equal the fromId others see, because whenMessage drops commands from selfId.
        selfId = IMService.getIMID() != null ? IMService.getIMID() : "A" + AppConfiguration.get().ACCOUNT_ID;
        String mode = bundle.getString("mode");
        // With no mode, only the creation form shows.
        if (mode != null) {
            room = new com.google.gson.Gson().fromJson(bundle.getString("room"), Like.class);
            createForm.setVisibility(View.GONE);
            // Watch mode hides the user's table; GamePlayerFragment shows the game instead.
            gameLayout.setVisibility(MODE_WATCH.equals(mode) ? View.GONE : View.VISIBLE);
            if (MODE_WATCH.equals(mode)) {
                watch();
            } else if (MODE_TRAIN.equals(mode)) {
                train();
            } else {
                join();
            }
        }
        return view;
    }

    private static int number(String text, int fallback) {
        // Only plain digits under 9 characters are parsed, so at most 99999999 and no int
        // overflow. Empty, signed or decimal text gives the fallback. "0" parses as 0.
        return !TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text) && text.length() < 9 ? Integer.parseInt(text) : fallback;
    }

    /**
     * Makes the game's room in the channel, then waits at the table for a player.
     */
    private void create() {
        final String title = titleEdit.getText().toString().trim();
        blind = number(blindEdit.getText().toString().trim(), DEFAULT_BLIND);
        final int money = number(moneyEdit.getText().toString().trim(), DEFAULT_MONEY);
        // The title must be set, the blind positive, and the stack must cover the big blind: blind
        // 10 needs money of at least 20.
        if (TextUtils.isEmpty(title) || blind <= 0 || money < blind * 2) {
            Toast.makeText(getActivity(), R.string.tip_please_enter_text, Toast.LENGTH_SHORT).show();
            return;
        }
        long channelId = bundle.getLong("eventid");
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("type", Like.TYPE_OFFICIAL_ALERT_ON));
        params.add(new NameValue("subtype", Like.SUBTYPE_POKER));
        params.add(new NameValue("referenceid", channelId));
        params.add(new NameValue("cashpoints", blind));
        // For example, "#pokerIrcHostId=A7 #money=1000". join() and train() read both back from
        // the room.
        params.add(new NameValue("extrainfo", "#pokerIrcHostId=" + selfId + " #money=" + money));
        LikeProxy.getInstance().likeApi(channelId, null, params, new LikeCallback() {
            @Override
            public void callback(final Like like) {
                // The UI is touched only on the main thread, and only if the fragment still has an
                // activity.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && like != null && getActivity() != null) {
                            room = like;
                            host(money);
                        } else if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void host(int money) {
        createForm.setVisibility(View.GONE);
        gameLayout.setVisibility(View.VISIBLE);
        // The user holds the host seat. The guest seat stays empty (null, 0) until a
        // ConnectCommand arrives.
        controller = new GameController(blind, selfId, money, null, 0);
        controller.setCallback(new SelfCallback());
        selfTile.setPlayerInfo(selfId, money);
        // Runs only once room is set, since the channel is named after the room's id.
        listen();
        status("Waiting for a player");
    }

    /**
     * Joins the room's game as the guest of its host.
     */
    private void join() {
        blind = room.CashPoints;
        // The guest gets the host's stack from the room, or 1000 if it is absent.
        int money = number(room.getExtraInfo("money"), DEFAULT_MONEY);
        String hostId = room.getExtraInfo("pokerIrcHostId");
        controller = new GameController(blind, hostId, money, selfId, money);
        controller.setCallback(new SelfCallback());
        selfTile.setPlayerInfo(selfId, money);
        otherTile.setPlayerInfo(hostId, money);
        listen();
        // Sent after listen(), so replies on the channel are heard.
        send(new ConnectCommand(selfId, money));
        status("Joining");
    }

    /**
     * Plays the room's game against the app's own player, who checks or calls whatever comes.
     */
    private void train() {
        // The blind is at least 1, even if the room holds 0 or less.
        blind = Math.max(1, room.CashPoints);
        final int money = number(room.getExtraInfo("money"), DEFAULT_MONEY);
        // The user's game has the user as host and no guest yet. The bot's game seats both. Each
        // game feeds the other through deliver() and send().
        controller = new GameController(blind, selfId, money, null, 0);
        controller.setCallback(new SelfCallback());
        bot = new GameController(blind, selfId, money, BOT_ID, money);
        bot.setCallback(new GameController.GameCallback() {
            @Override
            public void destroy() {
            }

            @Override
            public void initial(String hostId, String guestId) {
            }

            @Override
            public void callback(BaseCommand command) {
                // A turn prompt to the bot makes it move. Its other commands go to the user's
                // game.
                if (command instanceof OperableCommand) {
                    if (((OperableCommand) command).enable) {
                        botPlays();
                    }
                } else {
                    deliver(controller, command);
                }
            }
        });
        selfTile.setPlayerInfo(selfId, money);
        // Seats the bot in the user's game as the joining guest.
        deliver(controller, new ConnectCommand(BOT_ID, money));
    }

    private void botPlays() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Table table = bot.getTable();
                Player me = table.getTruePlayer(BOT_ID);
                // A folded or absent bot makes no move.
                if (me == null || me.state == Player.STATE_FOLD) {
                    return;
                }
                // The bot never raises or folds. For example, maxBet 40 with its bet 20 calls 20;
                // with equal bets it checks.
                BaseCommand move = me.bet < table.maxBet ? new CallCommand(BOT_ID, table.maxBet - me.bet) : new CheckCommand(BOT_ID);
                deliver(controller, move);
                // The bot's own game takes the move at once. The user's game takes it later, from
                // the posted deliver().
                bot.onReceiveCommand(move);
            }
        });
    }

    private void watch() {
        GamePlayerFragment player = GamePlayerFragment.newInstance(room, new GamePlayerFragment.OnPlayFinishListener() {
            @Override
            public void onFinish() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        // Allows the add even after state was saved. A child added then is not restored with it.
        getChildFragmentManager().beginTransaction().add(R.id.watch_container, player).commitAllowingStateLoss();
    }

    private void deliver(final GameController target, final BaseCommand command) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onReceiveCommand(command);
                // Only the user's game is drawn. The bot's game is never shown.
                if (target == controller) {
                    render(command);
                }
            }
        });
    }

    /**
     * The user's own move: the other side hears of it first, then the user's game takes it.
     */
    private void act(BaseCommand command) {
        // Turned off at once so a second tap can't send another move before the game answers.
        enableActions(false, 0);
        send(command);
        controller.onReceiveCommand(command);
        render(command);
    }

    private void send(BaseCommand command) {
        // In training nothing leaves the device. Turn prompts are not passed on, since the bot
        // reads its turn from its own game.
        if (bot != null) {
            if (!(command instanceof OperableCommand)) {
                deliver(bot, command);
            }
            return;
        }
        // Nothing is sent before create() has made the room.
        if (room == null) {
            return;
        }
        // Each command is sent live on the room's IRC channel and also stored as a chat of the
        // room's channel. The chat reply is ignored.
        IMService.sendMessage(getActivity(), WatchReceiver.channelOf(room.getId()), command.toString());
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", command.toString()));
        params.add(new NameValue("room", room.getId()));
        params.add(new NameValue("type", com.garmeren.android.model.Chat.TYPE_POKER));
        ChatProxy.getInstance().chatApi(room.getFollowingId(), null, params, new ChatCallback());
    }

    private void listen() {
        if (!listening) {
            listening = true;
            EventBus.getBus().register(this);
            IMService.joinChannel(getActivity(), WatchReceiver.channelOf(room.getId()));
        }
    }

    @Subscribe
    public void whenMessage(IMMessageEvent event) {
        String text = event.text;
        // The command's JSON starts at the first '{' in the text. Messages before a game exists
        // are ignored.
        if (controller == null || text == null || text.indexOf('{') < 0) {
            return;
        }
        BaseCommand command = BaseCommand.parseCommand(text.substring(text.indexOf('{')));
        // The user's own commands coming back are dropped, since act() already applied them.
        // Commands without a sender are dropped too.
        if (command != null && command.fromId != null && !command.fromId.equals(selfId)) {
            controller.onReceiveCommand(command);
            render(command);
        }
    }

    private class SelfCallback implements GameController.GameCallback {
        @Override
        public void destroy() {
        }

        @Override
        public void initial(String hostId, String guestId) {
            // The other tile gets whichever seat isn't the user's. Its stack shows 0 until
            // render() calls setInfo.
            otherTile.setPlayerInfo(hostId.equals(selfId) ? guestId : hostId, 0);
            status("Game on");
        }

        @Override
        public void callback(BaseCommand command) {
            if (command instanceof OperableCommand) {
                Player self = controller.getTable().getTruePlayer(selfId);
                // Without a seat for the user, the amount to call is 0, so only check is offered.
                enableActions(((OperableCommand) command).enable, self == null ? 0 : controller.getTable().maxBet - self.bet);
            } else {
                // Commands the game makes itself go to the other side and are drawn here.
                send(command);
                render(command);
            }
        }
    }

    private void enableActions(boolean enable, int toCall) {
        // Check only when nothing is owed, call only when something is. Raise and fold are allowed
        // whenever it is the user's turn.
        checkBtn.setEnabled(enable && toCall <= 0);
        callBtn.setEnabled(enable && toCall > 0);
        raiseBtn.setEnabled(enable);
        foldBtn.setEnabled(enable);
        if (enable) {
            status(toCall > 0 ? "Your turn: " + toCall + " to call" : "Your turn");
        }
    }

    private void render(BaseCommand command) {
        if (getView() == null) {
            return;
        }
        Table table = controller.getTable();
        Player self = table.getTruePlayer(selfId);
        Player other = table.getFalsePlayer(selfId);
        tableTile.renderCommand(table, command);
        if (self != null) {
            // The user's cards are drawn only on a DealCommand with tableState 0.
            if (command instanceof DealCommand && ((DealCommand) command).tableState == 0) {
                selfTile.setCards(self.hands);
            }
            selfTile.setInfo(self);
        }
        if (other != null) {
            otherTile.setInfo(other);
        }
        if (command instanceof ResultCommand || command instanceof FinishCommand) {
            String winner = command instanceof ResultCommand ? ((ResultCommand) command).winnerId : ((FinishCommand) command).winnerId;
            enableActions(false, 0);
            // Any winner other than selfId, null included, shows "You lose".
            status(selfId.equals(winner) ? "You win" : "You lose");
        }
    }

    private void status(String text) {
        statusView.setText(text);
    }

    @Override
    public void onDestroy() {
        // Pending posts are dropped so none touch the views after destroy.
        mainHandler.removeCallbacksAndMessages(null);
        if (listening) {
            EventBus.getBus().unregister(this);
            IMService.partChannel(getActivity());
        }
        super.onDestroy();
    }
}
