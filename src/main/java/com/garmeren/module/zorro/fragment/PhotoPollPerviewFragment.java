/*
 * Shows a preview of a photo poll built from up to four local image paths, a question and a
 * description, then publishes it. onCreateView restores the inputs, registers with the EventBus,
 * binds the views in initView and fills them in initData. initData picks one of four layouts by
 * how many non-null paths there are, and wires the publish button. Publishing runs submitPhoto,
 * then submit, which creates the chat and hands it to a NextStepTask. That task uploads the first
 * image, updates the chat with the image url, then uploads and appends each later image. The steps
 * share imagePathLiat, answerLocation, the yes/no answers, the str accumulator and the progress
 * dialog.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment holding four alternative photo layouts: one, two, three or four images, each with its
 * own selector images. Only the layout matching the image count is made visible.
 */
public class PhotoPollPerviewFragment extends Fragment {
    private static final String TAG = PhotoPollPerviewFragment.class.getSimpleName();
    /**
     * Photo views, named by position and layout. For example, imageView2Style3 is the second image
     * of the three-image layout.
     */
    private RoundedImageView imageView1Style1,imageView1Style2, imageView2Style2, imageView1Style3
            ,imageView2Style3, imageView3Style3,imageView1Style4,imageView2Style4
            ,imageView3Style4, imageView4Style4;

    /**
     * Selector images drawn over the photos. R.mipmap.radiobutton1 marks the chosen one and
     * radiobutton2 an unchosen one.
     */
    private RoundedImageView image1Select1,image2Select1,image3Select1
            ,image1Select2,image2Select2,image1Select3,image2Select3,image3Select3,image1Select4
            ,image2Select4,image3Select4,image4Select4;

    /**
     * Paths as passed in, possibly containing nulls. initData copies the non-null ones into
     * imagePathLiat.
     */
    private List<String> pathList;
    private String question;
    private String description;
    /**
     * A value of 1 hides all selectors and makes submitPhoto send photoid 0. Any other value shows
     * the selectors of the active layout.
     */
    private int fragmentFlag;
    /**
     * 1-based index of the answer photo. It is preselected in the two-, three- and four-image
     * layouts, and set to 2 or 3 by the click handlers of the single-image layout.
     */
    private int answerLocation;
    private RelativeLayout photoStyle1,photoStyle2,photoStyle3,photoStyle4;
    private FontTextView userNameTv,questionTv,descriptionTv,descriptionTv1,publishBtn;
    private ProgressDialog progress;
    private Activity mActivity;
    private  FontEditText yesEdit,noEdit;
    /**
     * Trimmed texts of the two answer fields, read when publish is tapped. They are sent only for
     * a single image.
     */
    private String yes,no;
    /**
     * Non-null image paths in their original order. Its size (1 to 4) chooses the layout and is
     * sent as subtype. Index 0 is uploaded first and the rest are uploaded later.
     */
    private List<String> imagePathLiat = new ArrayList<>();
    /**
     * Accumulates "#n=url " fragments as later images finish uploading. Each chat update sends the
     * first-image info plus everything collected so far.
     */
    private String str = "";
    /**
     * Event id passed to ChatProxy.chatApi when the chat is created and for the later-image
     * updates.
     */
    private long eventId;

    /**
     * No-argument constructor needed so the system can recreate the fragment. Inputs then come
     * from the arguments Bundle.
     */
    public PhotoPollPerviewFragment() {
        super();
    }

    /**
     * Inputs are kept in fields and also in the arguments Bundle, from which onCreateView reads
     * them back, so a fragment recreated by the system keeps them. The size is kept as
     * fragmentFlag, and a value of 1 hides every answer selector and sends photoid 0.
     */
    public static PhotoPollPerviewFragment newInstance(
            Activity activity, List<String> fileList, String questionTxt, String des
            , int size, int location, long id) {
        Bundle args = new Bundle();
        args.putStringArrayList("pathList", new ArrayList<>(fileList));
        args.putString("question", questionTxt);
        args.putString("description", des);
        args.putInt("fragmentFlag", size);
        args.putInt("answerLocation", location);
        args.putLong("eventId", id);
        PhotoPollPerviewFragment fragment = new PhotoPollPerviewFragment();
        fragment.setArguments(args);
        fragment.mActivity = activity;
        fragment.pathList = fileList;
        fragment.question = questionTxt;
        fragment.description = des;
        fragment.fragmentFlag = size;
        fragment.answerLocation = location;
        fragment.eventId = id;
        return fragment;
    }

    /**
     * Restores inputs, registers with the bus, then binds views before filling them. initData uses
     * the view fields, so it must come after initView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_poll_perview, container, false);
        Bundle args = getArguments();
        // pathList is null only when the fragment was built without newInstance's direct
        // assignments, as on recreation. In that case the activity is taken from getActivity().
        if (pathList == null && args != null) {
            mActivity = getActivity();
            pathList = args.getStringArrayList("pathList");
            question = args.getString("question");
            description = args.getString("description");
            fragmentFlag = args.getInt("fragmentFlag");
            answerLocation = args.getInt("answerLocation");
            eventId = args.getLong("eventId");
        }
        // Registration is undone in onDestroy. Calling this again on a new view without an
        // onDestroy in between would register the same object twice.
        EventBus.getBus().register(this);
        initView(view);
        initData();
        return view;
    }

    /**
     * Fills the preview: fetches the user name, sets the question and description, lays out the
     * photos by count, and wires the selectors and the publish button.
     */
    private void initData(){
        // Profile reply may arrive off the main thread, so the name is set through runOnUiThread.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true
                , new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userNameTv.setText(event.DeviceName);
                    }
                });
            }
        });
        if (!TextUtils.isEmpty(question)){
            questionTv.setText(question);
        }
        // Drops null entries. For example, [a, null, b] leaves imagePathLiat = [a, b], which uses
        // the two-image layout.
        for(int i=0; i<pathList.size(); i++){
            if (pathList.get(i) !=null) {
                imagePathLiat.add(pathList.get(i));
            }
        }
        // With more than one image the description goes in the top text view. A single image uses
        // descriptionTv1 instead.
        if (!TextUtils.isEmpty(description) && imagePathLiat.size() != 1){
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(description);
        }
        if (imagePathLiat != null){
            // Exactly one branch runs for sizes 1 to 4. With zero or more than four images no
            // photo layout is shown.
            if (imagePathLiat.size() == 1){
                photoStyle1.setVisibility(View.VISIBLE);
                descriptionTv1.setVisibility(View.VISIBLE);
                // The empty-string prefix turns a null description into the text "null" rather
                // than failing.
                descriptionTv1.setText("" + description);
                // Full-width image, with height equal to the screen width minus 40dp. For example,
                // on a 1080px-wide screen where dip2px(40) returns 120, the target is 1080 by 960,
                // centre-cropped.
                Picasso.with(mActivity).load(new File(imagePathLiat.get(0)))
                        .resize(SystemUtil.getScreenWidth(getActivity())
                                , SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(), 40))
                        .centerCrop().into(imageView1Style1);
                if (fragmentFlag == 1){
                    image1Select1.setVisibility(View.GONE);
                    image2Select1.setVisibility(View.GONE);
                    image3Select1.setVisibility(View.GONE);
                }else {
                    // The first selector stays hidden, so only answers 2 and 3 can be picked here.
                    // There is no initial preselection from answerLocation.
                    image1Select1.setVisibility(View.GONE);
                    image2Select1.setVisibility(View.VISIBLE);
                    image3Select1.setVisibility(View.VISIBLE);

                    // Each handler marks its own selector, clears the other, and stores its index
                    // in answerLocation for submitPhoto.
                    image2Select1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            image2Select1.setImageResource(R.mipmap.radiobutton1);
                            image3Select1.setImageResource(R.mipmap.radiobutton2);
                            answerLocation = 2;
                        }
                    });

                    image3Select1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            image2Select1.setImageResource(R.mipmap.radiobutton2);
                            image3Select1.setImageResource(R.mipmap.radiobutton1);
                            answerLocation = 3;
                        }
                    });
                }
            }else if (imagePathLiat.size() == 2){
                photoStyle2.setVisibility(View.VISIBLE);
                // Half-width images: the screen width minus 42dp, split in two. For example,
                // 1080px with dip2px(42) returning 126 gives (1080-126)/2 = 477 wide and 1080-120
                // = 960 tall.
                Picasso.with(mActivity).load(new File(imagePathLiat.get(0)))
                        .resize((SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),42))/2
                                , SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(), 40))
                        .centerCrop().into(imageView1Style2);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(1)))
                        .resize((SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),42))/2
                                , SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(), 40))
                        .centerCrop().into(imageView2Style2);
                if (fragmentFlag == 1){
                    image1Select2.setVisibility(View.GONE);
                    image2Select2.setVisibility(View.GONE);
                }else {
                    image1Select2.setVisibility(View.VISIBLE);
                    image2Select2.setVisibility(View.VISIBLE);
                    // Only the preselected answer is marked. Other values of answerLocation leave
                    // both selectors with their layout default, and no click handlers are set in
                    // this layout.
                    if (answerLocation == 1){
                        image1Select2.setImageResource(R.mipmap.radiobutton1);
                    }else if (answerLocation == 2){
                        image2Select2.setImageResource(R.mipmap.radiobutton1);
                    }

                }
            }else if(imagePathLiat.size() == 3){
                photoStyle3.setVisibility(View.VISIBLE);
                // Top two images are half-width and half-height squares. The third spans the full
                // width minus 40dp at that same half height.
                Picasso.with(mActivity).load(new File(imagePathLiat.get(0)))
                        .resize((SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),42))/2
                                , (SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),40))/2)
                        .centerCrop().into(imageView1Style3);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(1)))
                        .resize((SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),42))/2
                                , (SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),40))/2)
                        .centerCrop().into(imageView2Style3);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(2)))
                        .resize(SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),40)
                                , (SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),40))/2)
                        .centerCrop().into(imageView3Style3);
                if (fragmentFlag == 1){
                    image1Select3.setVisibility(View.GONE);
                    image2Select3.setVisibility(View.GONE);
                    image3Select3.setVisibility(View.GONE);
                }else {
                    image1Select3.setVisibility(View.VISIBLE);
                    image2Select3.setVisibility(View.VISIBLE);
                    image3Select3.setVisibility(View.VISIBLE);
                    if (answerLocation == 1){
                        image1Select3.setImageResource(R.mipmap.radiobutton1);
                    }else if (answerLocation == 2){
                        image2Select3.setImageResource(R.mipmap.radiobutton1);
                    }else if (answerLocation == 3){
                        image3Select3.setImageResource(R.mipmap.radiobutton1);
                    }
                }
            } else if (imagePathLiat.size() == 4){
                photoStyle4.setVisibility(View.VISIBLE);
                // All four tiles are squares of (screen width − 42dp) / 2. For example, 1080px
                // gives 477 by 477 when dip2px(42) returns 126.
                Picasso.with(mActivity).load(new File(imagePathLiat.get(0)))
                        .resize((SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),42))/2
                                , (SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),42))/2)
                        .centerCrop().into(imageView1Style4);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(1)))
                        .resize((SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),42))/2
                                , (SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),42))/2)
                        .centerCrop().into(imageView2Style4);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(2)))
                        .resize((SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),42))/2
                                , (SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),42))/2)
                        .centerCrop().into(imageView3Style4);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(3)))
                        .resize((SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),42))/2
                                , (SystemUtil.getScreenWidth(getActivity())
                                        - Util.dip2px(getContext(),42))/2)
                        .centerCrop().into(imageView4Style4);

                if (fragmentFlag == 1){
                    image1Select4.setVisibility(View.GONE);
                    image2Select4.setVisibility(View.GONE);
                    image3Select4.setVisibility(View.GONE);
                    image4Select4.setVisibility(View.GONE);
                }else {
                    image1Select4.setVisibility(View.VISIBLE);
                    image2Select4.setVisibility(View.VISIBLE);
                    image3Select4.setVisibility(View.VISIBLE);
                    image4Select4.setVisibility(View.VISIBLE);
                    if (answerLocation == 1){
                        image1Select4.setImageResource(R.mipmap.radiobutton1);
                    }else if (answerLocation == 2){
                        image2Select4.setImageResource(R.mipmap.radiobutton1);
                    }else if (answerLocation == 3){
                        image3Select4.setImageResource(R.mipmap.radiobutton1);
                    }else if (answerLocation == 4){
                        image4Select4.setImageResource(R.mipmap.radiobutton1);
                    }
                }
            }
        }
        // Answers are read at tap time, so edits made up to the tap are sent.
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yes = yesEdit.getText().toString().trim();
                no = noEdit.getText().toString().trim();
                submitPhoto();
            }
        });
    }


    /**
     * Builds the create-chat fields and starts the create, then the upload chain through a
     * NextStepTask.
     */
    private void submitPhoto(){
        // This dialog cannot be cancelled. It is dismissed when the create fails or in the callback
        // of a later-image update, so a lone image closes the activity without dismissing it.
        progress = ProgressDialog.show(mActivity, null, null, false, false);
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("title", question));
        // Fixed type and geocode values sent with every poll.
        nameValues.add(new NameValue("type", 50));
        nameValues.add(new NameValue("geocode", "0,0,1"));
        if (!TextUtils.isEmpty(description)){
            nameValues.add(new NameValue("message", description));
        }
        // Sends 0 for fragmentFlag 1, otherwise the chosen answer index.
        nameValues.add(new NameValue("photoid", fragmentFlag == 1 ? 0 : answerLocation));
        // Image count, which tells the server which layout was used.
        nameValues.add(new NameValue("subtype", imagePathLiat.size()));
        submit(nameValues, new NextStepTask() {
            @Override
            void nextStep() {
                // Object key built from the account id, the new chat's ID and the current
                // millisecond time. nChat was set by submit just before nextStep ran.
                String _f = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                TransferMgr mgr = new TransferMgr(mActivity);
                // Only the first image is uploaded here. The others are handled after the chat
                // update below succeeds.
                mgr.upload(_f, imagePathLiat.get(0), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String localUrl, String key) {
                        // Deletes the file at localUrl once the upload has succeeded.
                        File f = new File(localUrl);
                        if (f.exists())
                            f.delete();
                        // Public url formed from the configured S3 domain and the returned key.
                        final String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        String extrainfo;
                        List<NameValue> nameValues = NameValue.list();
                        // a single photo carries its two text answers alongside the image url
                        if (imagePathLiat.size() == 1){
                            // For example, with url U and answers "Yes" and "No" this gives "#1=U
                            // #2=Yes #3=No".
                            extrainfo = "#1=" + url + " #2=" + yes + " #3=" + no;
                        }else {
                            extrainfo = "#1=" + url;
                        }
                        nameValues.add(new NameValue("extrainfo", extrainfo));
                        nameValues.add(new NameValue("fileurl", url));
                        // Effectively final copy so the nested upload callbacks can prefix it to
                        // later extrainfo updates.
                        final String finalExtrainof = extrainfo;
                        // Updates the created chat, identified by nChat.getId(), with no event id,
                        // attaching the image url.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), nameValues, new ChatCallback() {
                            @Override
                            public void callback(final Chat c, List<Comment> comments) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Proceeds only when ret equals 1. Otherwise nothing
                                        // further happens and the dialog stays up.
                                        if (ret == 1) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Announces the changed chat on the bus, then either
                                                    // uploads the remaining images or, for a single
                                                    // image, closes.
                                                    EventBus.getBus().post(new ChatChangedEvent(2, c));
                                                    if (imagePathLiat.size() > 1) {
                                                        // Starts at index 1 because index 0 was uploaded
                                                        // above. Each later image starts its own upload
                                                        // right away, so they run concurrently.
                                                        for (int i = 1; i < imagePathLiat.size(); i++) {
                                                            // Paths without ".img" are skipped entirely. They
                                                            // are neither uploaded nor added to extrainfo.
                                                            boolean isOK = imagePathLiat.get(i).contains(".img");
                                                            if (isOK) {
                                                                // Keys for later images use nChat.getFollowingId()
                                                                // rather than the chat ID, plus the current time.
                                                                String ff = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.getFollowingId() + "-" + System.currentTimeMillis() + ".jpg";
                                                                // Captures the list index, so the image is tagged
                                                                // with its 1-based position finalI + 1.
                                                                final int finalI = i;
                                                                new TransferMgr(mActivity).upload(ff, imagePathLiat.get(i), new TransferUploadListener() {
                                                                    @Override
                                                                    public void onSuccess(Long id1, String localUrl1, final String key1) {
                                                                        mActivity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                String url1 = "http://" + TransferConfig.get().getS3Domain() + "/" + key1;
                                                                                final String[] extra = {""};
                                                                                // Fragments arrive in upload-completion order. For
                                                                                // example, if image 3 finishes before image 2, str
                                                                                // becomes "#3=u3 " and then "#3=u3 #2=u2 ".
                                                                                str = str + "#" + (finalI + 1) + "=" + url1 + " ";
                                                                                if (str != null) {
                                                                                    // Full extrainfo is the first-image text plus all
                                                                                    // fragments so far. For example: "#1=U #3=u3 #2=u2
                                                                                    // ".
                                                                                    extra[0] = finalExtrainof + " " + str;
                                                                                } else {
                                                                                    extra[0] = finalExtrainof;
                                                                                }
                                                                                List<NameValue> nameValues = NameValue.list();
                                                                                nameValues.add(new NameValue("extrainfo", extra[0]));
                                                                                // Each finished later image sends its own update,
                                                                                // with eventId and nChat.ID, replacing extrainfo
                                                                                // with the accumulated text.
                                                                                ChatProxy.getInstance().chatApi(eventId, nChat.ID, nameValues, new ChatCallback() {
                                                                                    @Override
                                                                                    public void callback(Chat chat, List<Comment> comments) {
                                                                                        mActivity.runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                // Runs on the reply to any of these updates, so the
                                                                                                // first reply to arrive dismisses the dialog and
                                                                                                // closes the activity.
                                                                                                progress.dismiss();
                                                                                                mActivity.finish();
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onFailure(Long id) {

                                                                    }
                                                                });
                                                            }
                                                        }
                                                    } else {
                                                        // Single-image case. The activity closes without
                                                        // dismissing the progress dialog, as noted at the
                                                        // top of this method.
                                                        mActivity.finish();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long id) {

                    }
                });
            }
        });
    }

    /**
     * Binds every view field from the inflated layout. The casts require the layout to use these
     * widget types under these ids.
     */
    private void initView(View view){
        userNameTv = (FontTextView) view.findViewById(R.id.username_text_photo_poll);
        questionTv = (FontTextView) view.findViewById(R.id.question_text_photo_poll);
        descriptionTv = (FontTextView) view.findViewById(R.id.description_text_photo_poll);
        descriptionTv1 = (FontTextView) view.findViewById(R.id.description_tv);
        photoStyle1 = (RelativeLayout) view.findViewById(R.id.photo_style1);
        photoStyle2 = (RelativeLayout) view.findViewById(R.id.photo_style2);
        photoStyle3 = (RelativeLayout) view.findViewById(R.id.photo_style3);
        photoStyle4 = (RelativeLayout) view.findViewById(R.id.photo_style4);
        imageView1Style1 = (RoundedImageView) view.findViewById(R.id.imageView1_photo_style1);
        imageView1Style2= (RoundedImageView) view.findViewById(R.id.image1_photo_style2);
        imageView2Style2= (RoundedImageView) view.findViewById(R.id.image2_photo_style2);
        imageView1Style3= (RoundedImageView) view.findViewById(R.id.image1_photo_style3);
        imageView2Style3= (RoundedImageView) view.findViewById(R.id.image2_photo_style3);
        imageView3Style3= (RoundedImageView) view.findViewById(R.id.image3_photo_style3);
        imageView1Style4= (RoundedImageView) view.findViewById(R.id.image1_photo_style4);
        imageView2Style4= (RoundedImageView) view.findViewById(R.id.image2_photo_style4);
        imageView3Style4= (RoundedImageView) view.findViewById(R.id.image3_photo_style4);
        imageView4Style4= (RoundedImageView) view.findViewById(R.id.image4_photo_style4);
        image1Select1 = (RoundedImageView) view.findViewById(R.id.image1_select_photo_style1);
        image2Select1 = (RoundedImageView) view.findViewById(R.id.image2_select_photo_style1);
        image3Select1 = (RoundedImageView) view.findViewById(R.id.image3_select_photo_style1);
        image1Select2 = (RoundedImageView) view.findViewById(R.id.image1_select_photo_style2);
        image2Select2 = (RoundedImageView) view.findViewById(R.id.image2_select_photo_style2);
        image1Select3 = (RoundedImageView) view.findViewById(R.id.image1_select_photo_style3);
        image2Select3 = (RoundedImageView) view.findViewById(R.id.image2_select_photo_style3);
        image3Select3 = (RoundedImageView) view.findViewById(R.id.image3_select_photo_style3);
        image1Select4 = (RoundedImageView) view.findViewById(R.id.image1_select_photo_style4);
        image2Select4 = (RoundedImageView) view.findViewById(R.id.image2_select_photo_style4);
        image3Select4 = (RoundedImageView) view.findViewById(R.id.image3_select_photo_style4);
        image4Select4 = (RoundedImageView) view.findViewById(R.id.image4_select_photo_style4);
        publishBtn = (FontTextView) view.findViewById(R.id.publish_photo_poll);
        yesEdit = (FontEditText) view.findViewById(R.id.yes_edit);
        noEdit = (FontEditText) view.findViewById(R.id.no_edit);
    }

    /**
     * Balances the register call in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * Carries the chat created by submit into nextStep. submit sets nChat before calling nextStep,
     * so nextStep can rely on it.
     */
    private abstract class NextStepTask {
        Chat nChat;

        abstract void nextStep();
    }

    /**
     * Creates the chat for eventId from the given fields. On ret 1 with a non-null chat it hands
     * the chat to the task; otherwise it hides the dialog and shows a failure toast.
     */
    private void submit(List<NameValue> nameValues, final NextStepTask task) {
        ChatProxy.getInstance().chatApi(eventId, null, nameValues, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> data) {
                // Like the others, this callback uses mActivity, so a reply that arrives after the
                // fragment is detached still runs.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat != null) {
                            // submitPhoto always passes a task. The null-task branch instead posts
                            // the chat and uploads each later ".img" image as a comment.
                            if (task != null) {
                                task.nChat = chat;
                                task.nextStep();
                            }else {
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                if (imagePathLiat.size() > 1) {
                                    for (int i = 1; i < imagePathLiat.size(); i++) {
                                        // Paths lacking ".img" are skipped.
                                        boolean isOK = imagePathLiat.get(i).contains(".img");
                                        if (isOK) {
                                            // Key uses the chat's following id and the current
                                            // millisecond time, so images finishing in the same
                                            // millisecond share a key.
                                            String f = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + chat.getFollowingId() + "-" + System.currentTimeMillis() + ".jpg";
                                            new TransferMgr(mActivity).upload(f, imagePathLiat.get(i), new TransferUploadListener() {
                                                @Override
                                                public void onSuccess(Long id, String localUrl, String key) {
                                                    final String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                                                    List<NameValue> nameValues = NameValue.list();
                                                    // Each uploaded image is sent as a comment carrying
                                                    // its url as pageurl, with the fixed message text.
                                                    nameValues.add(new NameValue("pageurl", url));
                                                    nameValues.add(new NameValue("message", "host post"));
                                                    CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48,nameValues, new CommentCallback() {
                                                        @Override
                                                        public void callback(Comment comment) {
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if(ret == 1){
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailure(Long id) {

                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // Single-image case of the null-task branch, which closes the
                                    // activity right after posting.
                                    mActivity.finish();
                                }
                            }
                        }else{
                            // Dialog is dismissed only if it exists and is showing. The toast is
                            // shown in either case.
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            Toast.makeText(mActivity, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

}
