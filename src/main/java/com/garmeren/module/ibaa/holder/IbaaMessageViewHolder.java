/*
 * Shows one chat message as a card: the message text, an image loaded from a signed URL, and four
 * buttons for speech, hiding the text, opening the link and saving the picture to the gallery.
 * Speech state is shared through static fields of IbaaPhotoMessageFragment (isFirstADD, mId,
 * mPositionID, isSpeak, mResult, tts). bindData reads these fields to decide whether to start
 * speaking and which speaker icon to show, and the speaker button writes isSpeak back. The
 * constructor finds every view that bindData fills, so it must run first. Tapping the card posts a
 * FinshEvent on the shared EventBus.
 */
package com.garmeren.module.ibaa.holder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.module.ibaa.FinshEvent;
import com.garmeren.module.ibaa.IbaaPhotoMessageFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;

public class IbaaMessageViewHolder extends CardDeforeHolder {

    private Chat mChat;
    private Event mEvent;
    Activity context;
    ImageView imageView;
    TextView textNews;
    ImageView imageSpeack;
    ImageView imageText;
    ImageView imageLink;
    ImageView imageSave;
    private CardView cardView;
    /**
     * Kept in a field because Picasso holds a Target only weakly; without this reference the
     * anonymous Target could be collected before the bitmap arrives, and nothing would be saved.
     */
    private Target mSaveTarget;
    /**
     * Ends with a separator, so a file name can be appended directly when a picture is saved.
     */
    String galleryPath= Environment.getExternalStorageDirectory()
            + File.separator + Environment.DIRECTORY_DCIM
            + File.separator +"Camera"+ File.separator;


    public IbaaMessageViewHolder(final Activity context, ViewGroup parent, Chat Chat, Event event) {
        mChat = Chat;
        mEvent = event;
        this.context = context;
        // attachToRoot is false, so the parent only supplies layout params; the card is handed out
        // through getView.
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_ibaa_news, parent, false);
        cardView = (CardView)v.findViewById(R.id.ibaa_card_view);
        cardView.setOnClickListener(view -> {
          EventBus.getBus().post(new FinshEvent());
        });
        // The tag lets code that only holds the card view get back to this holder.
        cardView.setTag(this);
        imageView = v.findViewById(R.id.imageview_photo);
        textNews = v.findViewById(R.id.text_news);
        imageSpeack = v.findViewById(R.id.image_speak);
        imageText = v.findViewById(R.id.image_text);
        imageLink = v.findViewById(R.id.image_link);
        imageSave = v.findViewById(R.id.image_save);
    }

    /**
     * The four-argument TextToSpeech.speak with an utterance ID needs API 21, hence the
     * annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void bindData(Chat data) {
        textNews.setText(data.Message);
        // With a null or empty FileUrl the image view keeps whatever the layout gave it.
        if (!TextUtils.isEmpty(data.FileUrl)){
            Picasso.with(context).load(TransferMgr.signUrl(data.FileUrl)).into(imageView);
        }

        // There are two modes. While isFirstADD is set, only the item whose ID equals mId starts
        // speaking on bind. Otherwise only the item matching mPositionID follows isSpeak: it
        // speaks and shows the active icon, or stops all speech and shows the inactive one. Items
        // matching neither keep the icon from the layout. QUEUE_ADD puts the text after any speech
        // already queued.
        if (IbaaPhotoMessageFragment.isFirstADD){
            if (data.ID.longValue() == IbaaPhotoMessageFragment.mId ){
                IbaaPhotoMessageFragment.tts.speak(data.Message,TextToSpeech.QUEUE_ADD,null,"IbaaMessageViewHolder");
                imageSpeack.setImageDrawable(context.getResources().getDrawable(R.mipmap.speak_news_ibaacn));
            }
        }else {
            if (IbaaPhotoMessageFragment.mPositionID == data.ID.longValue()){
                if (IbaaPhotoMessageFragment.isSpeak){
                    IbaaPhotoMessageFragment.tts.speak(data.Message,TextToSpeech.QUEUE_ADD,null,"IbaaMessageViewHolder");
                    imageSpeack.setImageDrawable(context.getResources().getDrawable(R.mipmap.speak_news_ibaacn));
                }else {
                    IbaaPhotoMessageFragment.tts.stop();
                    imageSpeack.setImageDrawable(context.getResources().getDrawable(R.mipmap.speak_news_no_ibaacn));
                }
            }
        }

        // Applied last, so a missing-data or unsupported-language result always shows the inactive
        // icon, even when speak was called above.
        if (IbaaPhotoMessageFragment.mResult==TextToSpeech.LANG_MISSING_DATA
                || IbaaPhotoMessageFragment.mResult==TextToSpeech.LANG_NOT_SUPPORTED){
            imageSpeack.setImageDrawable(context.getResources().getDrawable(R.mipmap.speak_news_no_ibaacn));
        }
        imageSpeack.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View view) {
                // On a language problem the tap only shows a toast naming the cause and returns
                // without touching tts.
                if (IbaaPhotoMessageFragment.mResult==TextToSpeech.LANG_MISSING_DATA
                        || IbaaPhotoMessageFragment.mResult==TextToSpeech.LANG_NOT_SUPPORTED){
                    if (IbaaPhotoMessageFragment.mResult==TextToSpeech.LANG_MISSING_DATA){
                        Toast.makeText(context,context.getString(R.string.lost_language_data),Toast.LENGTH_LONG).show();
                    }else if (IbaaPhotoMessageFragment.mResult==TextToSpeech.LANG_NOT_SUPPORTED){
                        Toast.makeText(context,context.getString(R.string.no_language_package_for_this),Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // The toggle is based on whether the shared engine is speaking at all, not on this
                // item. Updating isSpeak makes later binds in the mPositionID branch follow the
                // same choice.
                if (IbaaPhotoMessageFragment.tts.isSpeaking()){
                    IbaaPhotoMessageFragment.tts.stop();
                    IbaaPhotoMessageFragment.isSpeak = false;
                    imageSpeack.setImageDrawable(context.getResources().getDrawable(R.mipmap.speak_news_no_ibaacn));
                }else {
                    IbaaPhotoMessageFragment.isSpeak = true;
                    IbaaPhotoMessageFragment.tts.speak(data.Message,TextToSpeech.QUEUE_ADD,null,"IbaaMessageViewHolder");
                    imageSpeack.setImageDrawable(context.getResources().getDrawable(R.mipmap.speak_news_ibaacn));
                }
            }
        });
        imageLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing without a PageUrl. isLinking is set before the item page is
                // opened, so it is already true when the page opens.
                if (!TextUtils.isEmpty(data.PageUrl)){
                    IbaaPhotoMessageFragment.isLinking = true;
                    ActivityHelper.goItem(context, mEvent, data);
                }
            }
        });
        imageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GONE, rather than INVISIBLE, lets the card shrink when the text is hidden. The
                // icon switches to match.
                if (textNews.getVisibility()==View.VISIBLE){
                    textNews.setVisibility(View.GONE);
                    imageText.setImageDrawable(context.getResources().getDrawable(R.mipmap.text_news_no_ibaacn));
                }else {
                    textNews.setVisibility(View.VISIBLE);
                    imageText.setImageDrawable(context.getResources().getDrawable(R.mipmap.text_news_ibaacn));
                }
            }
        });
        imageSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save loads the raw FileUrl, while display loads the signed URL. A missing
                // FileUrl ignores the save tap.
                if (TextUtils.isEmpty(data.FileUrl)){
                    return;
                }
                mSaveTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // A millisecond timestamp names the file, for example galleryPath +
                        // "<millis>.jpg", so repeated saves do not overwrite each other.
                        String savePath=galleryPath+String.valueOf(System.currentTimeMillis())+".jpg";
                        try {
                            // The picture is written at the bitmap's own size, then scanFile makes
                            // the gallery index it. If writing fails, the error is only printed
                            // and no toast appears.
                            ImageUtil.saveScaleImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), new File(savePath));
                            MediaScannerConnection.scanFile(context, new String[] { savePath.toString() }, null, null);
                            Toast.makeText(context,context.getString(R.string.save_photo),Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed download is ignored silently, with no toast.
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                Picasso.with(context).load(data.FileUrl).into(mSaveTarget);
            }
        });
    }

    @Override
    public CardView getView(){
        return cardView;
    }

}
