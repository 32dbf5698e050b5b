/*
 * Loads a user's square face bitmap into an ImageView or hands it to a FaceHandler, and falls back
 * to a drawn default face. A cached Face row (URL plus save time) is trusted for one day. A
 * missing or older row first tries the profile bucket URL, then the profile service's photo URL,
 * and writes whatever it finds back through saveFace. loadMulti runs several such loads and feeds
 * their bitmaps to an AllHandler, which joins them into one picture and writes it to a file that
 * loadUpFace reads back for six days. removeFaceCache clears the row and Picasso's copies of the
 * bucket image.
 */
package com.garmeren.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Face;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.widget.JoinBitmaps;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FaceLoader {
    /**
     * Built once when the class loads, so a later change to TransferConfig's profile domain is not
     * seen; a user's bucket URL is this prefix followed by the numeric id.
     */
    public static String bucket = "http://" + TransferConfig.get().profileDomain + "/profile/";
    /**
     * Stays null when no row exists, which makes saveFace insert a new row instead of updating
     * one.
     */
    private Face mFace;
    private Context mContext;
    private Long mUserId;
    private String mShortName;
    private int mColor;
    private int mSize;
    private ImageView mImageView;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the loader, so profile
     * results are posted back to that thread; that thread must therefore have a Looper.
     */
    private Handler mUIThreadHandler = new Handler();
    private FaceHandler mFaceHandler;
    /** Picasso holds a Target only weakly, so each one is kept here until Picasso calls it back. */
    private static final Set<Target> sTargets = new HashSet<>();

    /**
     * Returns its argument so a new Target can be registered and passed to into() in one
     * expression; each callback removes itself from the shared set when it finishes.
     */
    private static Target hold(Target target) {
        sTargets.add(target);
        return target;
    }

    /**
     * Receives the result when no ImageView is given, whether it is a downloaded bitmap or the
     * drawn default.
     */
    public interface FaceHandler{
        void handleBitmap(Bitmap bitmap);
    }

    /**
     * Exactly one of the ImageView and the handler is non-null in each loader, and every branch
     * below chooses its output by testing mImageView.
     */
    public static void load(Context context, Long userId, String shortName, int color, int size, ImageView imageView){
        new FaceLoader(context, userId, shortName, color, size, imageView, null).execute();
    }

    public static void load(Context context, Long userId, String shortName, int color, int size, FaceHandler faceHandler){
        new FaceLoader(context, userId, shortName, color, size, null, faceHandler).execute();
    }

    /**
     * Private, so loaders are only made through the static load methods, each of which calls
     * execute straight away.
     */
    private FaceLoader(Context context, Long userId, String shortName, int color, int size, ImageView imageView, FaceHandler faceHandler){
        mContext = context;
        mUserId = userId;
        mShortName = shortName;
        mColor = color;
        mSize = size;
        mImageView = imageView;
        mFaceHandler = faceHandler;
    }

    /**
     * The database lookup runs synchronously on the calling thread; only the image downloads and
     * the profile request run asynchronously.
     */
    private void execute(){
        mFace = new Select().from(Face.class).where("id=?", mUserId).executeSingle();
        // Example: a row saved ten hours ago is fresh and its stored URL is used; one saved two
        // days ago, or no row at all, takes the bucket path below.
        if (mFace != null && (System.currentTimeMillis() - mFace.time) < Constant.TIME_ONE_DAY) {
            // An empty stored URL means a recent lookup found no photo, so the default face is
            // drawn without any network request until the row is a day old.
            if (!TextUtils.isEmpty(mFace.url)) {
                RequestCreator creator = Picasso.with(mContext)
                        .load(mFace.url)
                        .resize(mSize, mSize)
                        .centerCrop();
                if(mImageView != null){
                    creator.into(mImageView);
                }
                else{
                    creator.into(hold(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            sTargets.remove(this);
                            mFaceHandler.handleBitmap(bitmap);
                        }
                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            sTargets.remove(this);
                            returnDefault();
                        }
                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    }));
                }
            }
            else {
                returnDefault();
            }
        }
        else {
            // Tries the bucket image for this id first; on success that URL is recorded, and on
            // failure the profile service is asked for a photo URL.
            RequestCreator creator = Picasso.with(mContext)
                    .load(bucket + mUserId)
                    .resize(mSize, mSize)
                    .centerCrop();

            if(mImageView != null){
                creator.into(mImageView, new Callback() {
                            /**
                             * load success
                             */
                            @Override
                            public void onSuccess() {
                                saveFace(bucket + mUserId);
                            }

                            /**
                             * can't find the face, load from cloud
                             */
                            @Override
                            public void onError() {
                                loadProfile();
                            }
                        }
                );
            }
            else{
               creator.into(hold(new Target() {
                   @Override
                   public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                       sTargets.remove(this);
                       saveFace(bucket + mUserId);
                       mFaceHandler.handleBitmap(bitmap);
                   }

                   @Override
                   public void onBitmapFailed(Drawable errorDrawable) {
                       sTargets.remove(this);
                       // No default is drawn here; loadProfile decides between a profile photo and
                       // the default.
                       loadProfile();
                   }

                   @Override
                   public void onPrepareLoad(Drawable placeHolderDrawable) {

                   }
               }));
            }
        }
    }

    /**
     * Asks the profile service for the user's event and posts the rest of the work to the loader's
     * thread, because the callback may come on another thread and both ImageView and Picasso calls
     * go there.
     */
    public void loadProfile(){
        UserProxy.getInstance().getProfile(mUserId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mUIThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When the status check fails, the event is null or it has no photo URL,
                        // the else branch records an empty URL and draws the default.
                        if (ret == 1 && event != null && !TextUtils.isEmpty(event.HostPhotoUrl)) {
                            RequestCreator creator = Picasso.with(mContext)
                                    .load(event.HostPhotoUrl)
                                    .resize(mSize, mSize)
                                    .centerCrop();
                            if(mImageView != null) {
                                creator.into(mImageView, new com.squareup.picasso.Callback() {
                                    /**
                                     * load success
                                     */
                                    @Override
                                    public void onSuccess() {
                                        saveFace(event.HostPhotoUrl);
                                    }

                                    /**
                                     * load failed, fall back to the default face
                                     */
                                    @Override
                                    public void onError() {
                                        // Storing an empty URL makes execute skip the network and
                                        // draw the default for the next day.
                                        saveFace("");
                                        returnDefault();
                                    }
                                });
                            }
                            else{
                                creator.into(hold(new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        sTargets.remove(this);
                                        saveFace(event.HostPhotoUrl);
                                        mFaceHandler.handleBitmap(bitmap);
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {
                                        sTargets.remove(this);
                                        saveFace("");
                                        returnDefault();
                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                    }
                                }));
                            }
                        }
                        else{
                            saveFace("");
                            returnDefault();
                        }
                    }
                });
            }
        });
    }

    /**
     * Records the URL with the current time, which restarts the one-day freshness window checked
     * in execute.
     */
    private void saveFace(String url){
        if(mFace == null) {
            mFace = new Face(mUserId, url, System.currentTimeMillis());
            mFace.save();
        }
        else{
            // The id is set again so the row stays keyed by this user before it is saved.
            mFace.id = mUserId;
            mFace.url = url;
            mFace.time = System.currentTimeMillis();
            mFace.save();
        }
    }

    /**
     * return default face
     */
    private void returnDefault() {
        // The default is drawn from the short name and colour given to load, and goes to whichever
        // output this loader was made with.
        Bitmap bitmap = Util.drawDefaultFace(mShortName, mColor);
        if(mImageView != null){
            mImageView.setImageBitmap(bitmap);
        }
        else{
            mFaceHandler.handleBitmap(bitmap);
        }
    }

    /**
     * Unlike execute, this ignores the row's age and returns null both when there is no row and
     * when the stored URL is empty.
     */
    public static String getHeadIconUrl(Long userId){
        Face face = new Select().from(Face.class).where("id=?", userId).executeSingle();
        if(face != null && !TextUtils.isEmpty(face.url)){
            return face.url;
        }
        return null;
    }

    /**
     * Collects the member bitmaps of one group picture; loadMulti makes one instance per call and
     * shares it across all member loads.
     */
    private static class AllHandler{
        /**
         * Number of bitmaps to wait for, equal to the number of member ids.
         */
        int max  = 0;
        /**
         * Created on the thread that calls loadMulti, so the joined result is delivered on that
         * thread.
         */
        Handler handler = new Handler();
        List<Bitmap> bmps = new ArrayList<>();
        Long upId;
        int size;
        FaceHandler faceHandler;

        public AllHandler(Long upId, int max, int size, FaceHandler faceHandler){
            this.upId = upId;
            this.max = max;
            this.size = size;
            this.faceHandler = faceHandler;
        }

        /**
         * Synchronized because member loads may finish on different threads; each arrival appends
         * one bitmap, and the join happens once the count reaches max.
         */
        public synchronized void trigger(Bitmap bitmap){
            bmps.add(bitmap);
            if(max == bmps.size()){
                // The bitmaps are joined in the order they arrived, which need not match the order
                // of the user ids.
                final Bitmap result = JoinBitmaps.createBitmap(size, size, bmps);
                File dir = FileUtil.getDirectory("picture");
                if(!dir.exists()){
                    dir.mkdirs();
                }
                try {
                    // Writes the joined picture to picture/<upId>.img, the same path loadUpFace
                    // checks; if writing fails, the error is printed and the result is still
                    // delivered.
                    FileOutputStream fos = new FileOutputStream(new File(dir, upId + ".img"));
                    result.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        faceHandler.handleBitmap(result);
                    }
                });
            }
        }
    }

    /**
     * Starts one face load per member and passes each result, downloaded or default, to the shared
     * AllHandler; userIds and shortNames are read by the same index.
     */
    public static void loadMulti(Context context, Long upId, Long[] userIds, String[] shortNames, int size, final FaceHandler faceHandler){
        final AllHandler allHandler = new AllHandler(upId, userIds.length, size, faceHandler);
        for(int i = 0; i < userIds.length; i++){
            Long userId = userIds[i];
            // Each member is loaded at the total size divided by the member count, for example 120
            // and 3 members gives 40 pixels each.
            FaceLoader.load(context, userId, shortNames[i], Util.getBackgroundColor(userId), size/userIds.length, new FaceLoader.FaceHandler() {
                @Override
                public void handleBitmap(Bitmap bitmap) {
                  allHandler.trigger(bitmap);
                }
            });
        }
    }

    /**
     * Deleting the row makes the next load treat the user as uncached and go to the network.
     */
    public static void removeFace(Long userId){
      new Delete().from(Face.class).where("id=?", userId).execute();
    }

    /**
     * Shows the saved group picture when its file is younger than six days; false tells the caller
     * nothing was loaded.
     */
    public static boolean loadUpFace(Context context, Long upId, ImageView imageView){
        File file = FileUtil.getFile("picture", upId + ".img");
        // Example: a file written five days ago is used; one written seven days ago is ignored and
        // false is returned.
        if(file.exists() && (System.currentTimeMillis() - file.lastModified()) < (6 * Constant.TIME_ONE_DAY)){
            Picasso.with(context).load(file).into(imageView);
            return true;
        }
        return false;
    }

    public static boolean loadUpFace(Context context, Long upId, final FaceHandler handler){
        File file = FileUtil.getFile("picture", upId + ".img");
        if(file.exists() && (System.currentTimeMillis() - file.lastModified()) < (6 * Constant.TIME_ONE_DAY)){
            Picasso.with(context).load(file).into(hold(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    sTargets.remove(this);
                    if(handler != null){
                        handler.handleBitmap(bitmap);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    sTargets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            }));
            // True only means the file was fresh; the bitmap arrives later, and on a failed decode
            // the handler is never called.
            return true;
        }
        return false;
    }

    /**
     * Clears every cached copy of the bucket image for this user so the next load fetches it
     * again.
     */
    public static void removeFaceCache(Context context, Long userId){
        removeFace(userId);
        // Drops Picasso's memory copy of the bucket URL; the disk copy is removed below.
        Picasso.with(context).invalidate(bucket + userId);
        File directory = new File(context.getCacheDir().getPath(), "picasso-cache");
        if(directory.exists()){
            // The cache file names are derived from the bucket URL through CodeUtil; both files
            // named from that key, with the .0 and .1 endings, are deleted when present.
            String key = CodeUtil.enCodeUrl(bucket + userId);
            File keyFile0 = new File(directory, key + ".0");
            File keyFile1 = new File(directory, key + ".1");
            if(keyFile0.exists()) {
                keyFile0.delete();
            }
            if(keyFile1.exists()){
                keyFile1.delete();
            }
        }
    }
}
