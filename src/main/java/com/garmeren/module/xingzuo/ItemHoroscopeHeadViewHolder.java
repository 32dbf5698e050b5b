/*
 * Renders the header of a horoscope detail view from an Entry that must be a Chat, then wires its
 * transfer, like and share buttons. bindData(...) draws the composed zodiac image on a background
 * picked from the gene extra, then loads the owner's face, name and generation. It also asks the
 * chain for the current like state through loadLike(). A like click reads the chain private key
 * from persistent storage and flips the red tint only after the chain call reports success.
 * Sharing creates a server share item and posts sendShare through a Handler made in the
 * constructor.
 */
package com.garmeren.module.xingzuo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.DecimalFormat;
import java.util.List;

public class ItemHoroscopeHeadViewHolder extends BaseViewHolder<Entry> {

    private Activity mActivity;
    private View headView;
    private Chat horoscope;
    /**
     * Built with the no-argument Handler, so it posts to the looper of the thread that constructed
     * this holder.
     */
    private Handler mainHandler;
    private ImageView shareBtn;
    private ImageView ownerImageView;
    private TextView ownerNameView;
    private TextView generateView;
    private ImageView favBtn;
    private RoundedImageView headIcon;
    private RoundedImageView backBtn;
    private ImageView transferBtn;

    public ItemHoroscopeHeadViewHolder(View headView, Activity mActivity) {
        super(headView);
        this.headView = headView;
        this.mActivity = mActivity;
        mainHandler = new Handler();
        headIcon = (RoundedImageView) this.headView.findViewById(R.id.horoscope_head);
        ownerImageView = (ImageView) headView.findViewById(R.id.user_head_view);
        ownerNameView = (TextView) headView.findViewById(R.id.user_name_view);
        generateView = (TextView) headView.findViewById(R.id.generation_view);
        transferBtn = this.headView.findViewById(R.id.item_donation);
        favBtn = this.headView.findViewById(R.id.item_fav);
        shareBtn = this.headView.findViewById(R.id.item_share);
    }

    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(Entry item) {
        // Null or non-Chat entries return early and leave every view as previously bound.
        if (item == null || !(item instanceof Chat))
            return;
        horoscope = (Chat) item;
        String gene = horoscope.getExtraInfo("gene");
        // Precondition: the gene extra is present with at least four characters. The fourth is
        // read as a hex digit, e.g. 'f' gives 15, and together with SubType picks the background
        // colour.
        String c = ""+gene.charAt(3);
        ((View)headIcon.getParent()).setBackgroundColor(ImageUtil.getZodiacBgColor(horoscope.SubType,Integer.valueOf(c, 16)));
        Bitmap bitmap = ImageUtil.composeZodiac(mActivity,horoscope.SubType,horoscope.Radius==0d,horoscope.getExtraInfo("gene"),horoscope.getExtraInfo("xgene"),true);
        headIcon.setImageBitmap(bitmap);
        FaceLoader.load(mActivity,Long.valueOf(Math.abs(horoscope.AccountID)), Util.getShortName(horoscope.m_FirstName,horoscope.m_LastName),Util.getBackgroundColor(horoscope.AccountID), ownerImageView.getLayoutParams().height, ownerImageView);
        ownerNameView.setText(horoscope.m_LastName);
        // No space separates label and number; DecimalFormat("0") rounds Radius half-even, so 4.0
        // shows as the label directly followed by 4.
        generateView.setText(mActivity.getResources().getString(R.string.generation)+new DecimalFormat("0").format(horoscope.Radius));


        // The transfer button stays visible only when the signed-in chain account name equals the
        // owner's m_LastName.
        if(!AppConfiguration.get().EOS_ACCOUNT_NAME.equals(horoscope.m_LastName)){
            transferBtn.setVisibility(View.GONE);
        }

        transferBtn.setOnClickListener(v -> {
            transfer();
        });

        loadLike();
        favBtn.setOnClickListener( v->{
            // The key is looked up on each click, in the storage named from APP, under a key built
            // from ACCOUNT_ID.
            String privateKey = PersistStorage
                    .getStorage("eos_keys_" + AppConfiguration.get().APP)
                    .getString("_user_pvk"+ AppConfiguration.get().ACCOUNT_ID, "");
            // Requests the opposite of the current selection; e.g. an unselected button asks to
            // set a like.
            ChainUtil.setLikeApi(AppConfiguration.get().profileStoryLikeId, AppConfiguration.get().EOS_ACCOUNT_NAME,horoscope.ID.toString(),privateKey,!favBtn.isSelected(),
                    "",new StateCallback(){
                        @Override
                        public void callback(boolean start) {
                            // The button flips only when the callback reports true; a false result
                            // leaves selection and tint unchanged.
                            if(start){
                                if(favBtn.isSelected()){
                                    favBtn.setColorFilter(null);
                                    favBtn.setSelected(false);
                                }else{
                                    favBtn.setColorFilter(Color.RED);
                                    favBtn.setSelected(true);
                                }
                            }
                        }
                    });
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks that arrive before any Chat was bound.
                if(horoscope == null)
                    return;
                ChatProxy.getInstance().newShareItem(1470426L, horoscope.ID, horoscope.Title, horoscope.Message, 6, new ChatCallback() {
                    @Override
                    public void callback(Chat item, List<Comment> comments) {
                        if (ret == 1 && item != null) {
                            // The heading names the returned item's account and the app name, and
                            // the body falls back to Message. The file URL is signed only when
                            // FileUrl is non-empty, and the author field uses the horoscope's own
                            // account name.
                            final ShareEntry entry = new ShareEntry(5, "From " + item.getAccountName() + " (" + shareBtn.getContext().getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(horoscope.Title) ? horoscope.Title : horoscope.Message, item.getShareUrl(), (!TextUtils.isEmpty(horoscope.FileUrl)?TransferMgr.signUrl(horoscope.FileUrl):null), horoscope.getAccountName(), "",horoscope, BitmapFactory.decodeResource(itemView.getResources(), R.mipmap.ic_launcher));
                            // Posted through mainHandler so sendShare runs on that handler's
                            // looper thread rather than the callback's thread.
                            mainHandler.post(() -> ShareHelper.sendShare(mActivity, entry));
                        }
                    }
                });
            }
        });
    }

    /**
     * Seeds the like button from chain state: selected and tinted red when liked, unselected with
     * no tint otherwise. It must run after horoscope is set, since it reads horoscope.ID.
     */
    private void loadLike() {
        String privateKey = PersistStorage
                .getStorage("eos_keys_" + AppConfiguration.get().APP)
                .getString("_user_pvk"+ AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.isLiked(AppConfiguration.get().profileStoryLikeId, AppConfiguration.get().EOS_ACCOUNT_NAME, privateKey, horoscope.ID.toString(), new StateCallback() {
            @Override
            public void callback(boolean start) {
                favBtn.setSelected(start);
                if(start) {
                    favBtn.setColorFilter(Color.RED);
                }else{
                    favBtn.setColorFilter(null);
                }
            }
        });
    }

    private void transfer(){
        // Hands the title, the id as a long and the "onchain" extra to the transfer screen.
        ContainerActivity.goTransferZodiac(mActivity, horoscope.getTitle(), horoscope.getId().longValue(), horoscope.getExtraInfo("onchain"));
    }
}
