/*
 * Builds a photo poll from a question, a description, up to four picked photos and, in some modes,
 * one photo marked as the answer, then posts it on the event bus as a PhotoPreviewFragmentEvent.
 * Tapping a photo slot records the pending slot in the imageFlag fields and launches
 * PickPhotoActivity. onActivityResult then loads the returned path into that slot's view, stores
 * it as the view's tag and writes it to the matching index of imagePathList. The marker buttons
 * read those tags to set answer, and the next button maps answer back to a 1-based slot before
 * validating and posting.
 */
package com.garmeren.module.zorro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.zorro.event.PhotoPreviewFragmentEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPollFragment extends Fragment{
    private static final String TAG = "PhotoPollFragment";
    /**
     * Request code passed to PickPhotoActivity.pickPhoto whenever a photo slot is tapped.
     */
    private static final int POLL_PHOTHO = 1;
    private FragmentActivity mActivity;

    private FontEditText questionEdit;
    private FontEditText descriptionEdit;

    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView imageView4;

    private RoundedImageView selectImage1;
    private RoundedImageView selectImage2;
    private RoundedImageView selectImage3;
    private RoundedImageView selectImage4;

    private FontTextView nextBtn;

    /**
     * These flags record which slot the next picker result belongs to; each slot's tap sets its
     * own flag and clears the other three, so at most one is true at a time.
     */
    private boolean imageFlag1 = false;
    private boolean imageFlag2 = false;
    private boolean imageFlag3 = false;
    private boolean imageFlag4 = false;

    /**
     * Path of the most recently picked photo, overwritten on every successful result.
     */
    private String path;
    /**
     * Holds one path per slot, index 0 for slot 1; initView fills it with four nulls and
     * onActivityResult replaces entries in place, so a null entry means no photo has been picked
     * for that slot.
     */
    private List<String> imagePathList = new ArrayList<>();

    private String question;
    private String description;

    /**
     * Mode from newInstance: 1 hides the answer markers, 3 requires a marked answer, and any other
     * value shows the markers without requiring one.
     */
    private int fragmentFlag = 0;

    /**
     * 1-based slot of the marked answer; stays 0 unless the next button runs in mode 3 and finds
     * answer in imagePathList.
     */
    private int answerLocation = 0;
    /**
     * Path of the photo whose marker was tapped last, read from that slot view's tag; null until a
     * marker with a photo is tapped.
     */
    private String answer = null;
    /**
     * Number of visible photo slots: 1, 2 or 3 hide the trailing slots, and any other value shows
     * all four. A value of 1 also makes the description mandatory.
     */
    private int selection;

    /**
     * Creates the fragment. flag and selection are written to fields and also kept in the arguments
     * bundle, so they are restored after recreation. flag 1 hides the answer markers, and flag 3
     * requires a marked answer before continuing. selection sets how many photo slots are shown.
     */
    public static PhotoPollFragment newInstance(int flag, int selection) {
        Bundle bundle = new Bundle();
        bundle.putInt("fragmentFlag", flag);
        bundle.putInt("selection", selection);
        PhotoPollFragment fragment = new PhotoPollFragment();
        fragment.setArguments(bundle);

        fragment.fragmentFlag = flag;
        fragment.selection = selection;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        Bundle args = getArguments();
        if (args != null) {
            // After recreation the fields are back at their defaults and only the bundle survives,
            // so arguments take precedence; the current field values are used only when a key is
            // missing.
            fragmentFlag = args.getInt("fragmentFlag", fragmentFlag);
            selection = args.getInt("selection", selection);
        }
        View view = inflater.inflate(R.layout.fragment_photo_pull, group, false);
        // Paired with the unregister call in onDestroy.
        EventBus.getBus().register(this);

        // Must run before the listeners below, which use the views it looks up and the
        // four-element list it fills.
        initView(view);

        //select photo
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the other flags means the result lands only in this slot, even if an
                // earlier cancelled pick left another flag set.
                imageFlag2 = imageFlag3 = imageFlag4 = false;
                imageFlag1 = true;
                PickPhotoActivity.pickPhoto(getActivity(), POLL_PHOTHO);
            }
        });

        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageFlag1 = imageFlag3 = imageFlag4 = false;
                imageFlag2 = true;
                PickPhotoActivity.pickPhoto(getActivity(), POLL_PHOTHO);
            }
        });

        imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageFlag1 = imageFlag2 = imageFlag4 = false;
                imageFlag3 = true;
                PickPhotoActivity.pickPhoto(getActivity(), POLL_PHOTHO);
            }
        });

        imageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageFlag1 = imageFlag2 = imageFlag3 = false;
                imageFlag4 = true;
                PickPhotoActivity.pickPhoto(getActivity(), POLL_PHOTHO);
            }
        });

        //image show
        if(fragmentFlag == 1){
            // In mode 1 no marker can be tapped, so answer stays null and answerLocation stays 0
            // when the event is posted.
            selectImage1.setVisibility(View.GONE);
            selectImage2.setVisibility(View.GONE);
            selectImage3.setVisibility(View.GONE);
            selectImage4.setVisibility(View.GONE);
        }else{
            selectImage1.setVisibility(View.VISIBLE);
            selectImage2.setVisibility(View.VISIBLE);
            selectImage3.setVisibility(View.VISIBLE);
            selectImage4.setVisibility(View.VISIBLE);
        }

        selectImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is set only after a successful pick for this slot, so tapping the marker
                // of an empty slot shows vote_info1 instead of marking it. The chosen marker gets
                // radiobutton1 and the other three get radiobutton2, so the markers act as one
                // radio group.
                if(imageView1.getTag() != null && !TextUtils.isEmpty(imageView1.getTag().toString().trim())){
                    selectImage1.setImageResource(R.mipmap.radiobutton1);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);

                    // Stores the photo's path rather than its slot number; the next button turns
                    // the path back into a position.
                    answer = imageView1.getTag().toString().trim();
                }else{
                    Toast.makeText(getActivity(), R.string.vote_info1, Toast.LENGTH_LONG).show();
                }
            }
        });

        selectImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(imageView2.getTag() != null && !TextUtils.isEmpty(imageView2.getTag().toString().trim())){
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton1);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);

                    answer = imageView2.getTag().toString().trim();
                }else{
                    Toast.makeText(getActivity(), R.string.vote_info1, Toast.LENGTH_LONG).show();
                }
            }
        });

        selectImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(imageView3.getTag() != null && !TextUtils.isEmpty(imageView3.getTag().toString().trim())){
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton1);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);

                    answer = imageView3.getTag().toString().trim();
                }else{
                    Toast.makeText(getActivity(), R.string.vote_info1, Toast.LENGTH_LONG).show();
                }
            }
        });

        selectImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(imageView4.getTag() != null && !TextUtils.isEmpty(imageView4.getTag().toString().trim())){
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton1);

                    answer = imageView4.getTag().toString().trim();
                }else{
                    Toast.makeText(getActivity(), R.string.vote_info1, Toast.LENGTH_LONG).show();
                }
            }
        });

        //next
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fragmentFlag == 3){
                    if (!TextUtils.isEmpty(answer)){
                        // Scans all four entries and keeps the last match, so if one path was
                        // picked into two slots the higher slot wins. For example, entries [a, b,
                        // null, null] with answer b give answerLocation 2. Null entries simply
                        // fail the equals check.
                        for (int i = 0; i < imagePathList.size(); i++) {
                            if(answer.equals(imagePathList.get(i))){
                                answerLocation = i + 1;
                            }
                        }
                    }
                }

                // Trimmed so that input made only of whitespace counts as empty.
                question = questionEdit.getText().toString().trim();
                description = descriptionEdit.getText().toString().trim();

                // Only slot 1 must hold a photo; slots 2 to 4 may still be null when the event is
                // posted. A missing question or first photo shows vote_info3.
                if(!TextUtils.isEmpty(question) && !TextUtils.isEmpty(imagePathList.get(0))){
                    // Mode 3 additionally needs a marked answer, otherwise vote_info1. In both
                    // branches selection 1 requires a description (vote_info2), while other
                    // selections post even with an empty description.
                    if(fragmentFlag == 3) {
                        if (!TextUtils.isEmpty(answer)){
                            if(selection == 1){
                                if(TextUtils.isEmpty(description)){
                                    Toast.makeText(getActivity(), R.string.vote_info2, Toast.LENGTH_LONG).show();
                                }else {
                                    // answerLocation here is the slot matched by the loop above,
                                    // or 0 if no entry matched.
                                    EventBus.getBus().post(new PhotoPreviewFragmentEvent(fragmentFlag, answerLocation, question, description, imagePathList));
                                }
                            }else {
                                EventBus.getBus().post(new PhotoPreviewFragmentEvent(fragmentFlag, answerLocation, question, description, imagePathList));
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.vote_info1, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        if(selection == 1){
                            if(TextUtils.isEmpty(description)){
                                Toast.makeText(getActivity(), R.string.vote_info2, Toast.LENGTH_LONG).show();
                            }else {
                                EventBus.getBus().post(new PhotoPreviewFragmentEvent(fragmentFlag, answerLocation, question, description, imagePathList));
                            }
                        }else {
                            // Outside mode 3 answerLocation is never updated by this listener, so
                            // it stays at its initial 0.
                            EventBus.getBus().post(new PhotoPreviewFragmentEvent(fragmentFlag, answerLocation, question, description, imagePathList));
                        }
                    }
                }else{
                    Toast.makeText(getActivity(), R.string.vote_info3, Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    private void initView(View view) {
        // Kept for the Picasso calls in onActivityResult.
        mActivity = getActivity();

        questionEdit = (FontEditText) view.findViewById(R.id.question_poll_photo_et);
        descriptionEdit = (FontEditText) view.findViewById(R.id.description_poll_photo_et);

        imageView1 = (ImageView) view.findViewById(R.id.picture1_poll);
        imageView2 = (ImageView) view.findViewById(R.id.picture2_poll);
        imageView3 = (ImageView) view.findViewById(R.id.picture3_poll);
        imageView4 = (ImageView) view.findViewById(R.id.picture4_poll);

        nextBtn = (FontTextView) view.findViewById(R.id.next_photo_poll);

        selectImage1 = (RoundedImageView) view.findViewById(R.id.select1_image);
        selectImage2 = (RoundedImageView) view.findViewById(R.id.select2_image);
        selectImage3 = (RoundedImageView) view.findViewById(R.id.select3_image);
        selectImage4 = (RoundedImageView) view.findViewById(R.id.select4_image);

        if(selection == 1){
            // A single-photo poll starts with this question already filled in; the user can still
            // edit it.
            questionEdit.setText("Do you like it?");
            imageView2.setVisibility(View.GONE);
            imageView3.setVisibility(View.GONE);
            imageView4.setVisibility(View.GONE);
        }else if(selection == 2){
            imageView3.setVisibility(View.GONE);
            imageView4.setVisibility(View.GONE);
        }else if(selection == 3){
            imageView4.setVisibility(View.GONE);
        }

        // Four placeholders let onActivityResult replace indexes 0 to 3 and let the next button
        // call get(0) before any photo is picked.
        for (int i = 0; i < 4; i++) {
            imagePathList.add(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops bus delivery to this fragment once it is destroyed.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed picks change nothing. Slot flags set by the tap stay set until a
        // later successful result or a tap on another slot.
        if(getActivity().RESULT_OK == resultCode){
            switch(requestCode){
                // result of the photo picker
                case 2:
                    // A successful pick enables the next button and gives it the next_green
                    // background.
                    nextBtn.setClickable(true);
                    nextBtn.setBackgroundColor(getResources().getColor(R.color.next_green));

                    // Only the first returned path is used, even if the picker returns several.
                    String[] photos = intent.getStringArrayExtra("photos");
                    if(photos.length > 0) {
                        path = photos[0];
                        if(imageFlag1){
                            imageView1.setTag(path);
                            // The photo is resized to the view's layout width and height and then
                            // center-cropped. The tag set just above is what the marker listeners
                            // check.
                            Picasso.with(mActivity).load(new File(path)).resize(imageView1.getLayoutParams().width, imageView1.getLayoutParams().height).centerCrop().into(imageView1);
                            // Clearing the flag keeps a later result that had no new tap from
                            // overwriting this slot.
                            imageFlag1 = false;

                            // Removing and then inserting at the same index replaces the entry,
                            // keeping the list at four items with the other slots in place.
                            imagePathList.remove(0);
                            imagePathList.add(0,path);
                        }
                        if(imageFlag2){
                            imageView2.setTag(path);
                            Picasso.with(mActivity).load(new File(path)).resize(imageView2.getLayoutParams().width, imageView2.getLayoutParams().height).centerCrop().into(imageView2);
                            imageFlag2 = false;

                            // Same in-place replacement for slot 2, at index 1.
                            imagePathList.remove(1);
                            imagePathList.add(1,path);
                        }
                        if(imageFlag3){
                            imageView3.setTag(path);
                            Picasso.with(mActivity).load(new File(path)).resize(imageView3.getLayoutParams().width, imageView3.getLayoutParams().height).centerCrop().into(imageView3);
                            imageFlag3 = false;

                            // Same in-place replacement for slot 3, at index 2.
                            imagePathList.remove(2);
                            imagePathList.add(2, path);
                        }
                        if(imageFlag4){
                            imageView4.setTag(path);
                            Picasso.with(mActivity).load(new File(path)).resize(imageView4.getLayoutParams().width, imageView4.getLayoutParams().height).centerCrop().into(imageView4);
                            imageFlag4 = false;

                            // Same in-place replacement for slot 4, at index 3.
                            imagePathList.remove(3);
                            imagePathList.add(3, path);
                        }
                    }
                    break;
            }
        }
    }
}
