/*
 * Uploads a chat's cached recording, its .ts segments and vod.m3u8 playlist, and once every upload
 * has reported back points the chat at the uploaded playlist. The constructor fixes the cache
 * folder and key prefix from the chat. executeFix lists the files, closes an open playlist and
 * starts one upload per file, with this object as listener. onSuccess and onFailure count replies
 * under the object's lock, and whichever reply completes the count chooses the ending. Results
 * reach the user through a Handler as a toast and a ChatChangedEvent.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class BroadcastFixer implements TransferUploadListener{
    private Context mContext;
    private Chat chat;
    private TransferMgr transferMgr;
    private File[] files;
    private File cacheFolder;
    private String keyPath;
    private ChatCallback callback;
    private Handler handler;

    private int successCount = 0;
    private int failCount = 0;

    public BroadcastFixer(Context context, Chat brocastChat, ChatCallback callback){
        this.mContext = context;
        this.chat = brocastChat;
        this.callback = callback;
        cacheFolder = new File(FileUtil.getDirectory("cache"), brocastChat.getId().toString());
        transferMgr = new TransferMgr(context);
        // Every upload key starts with this prefix, and the URL built in onSuccess relies on the
        // playlist going to the prefix plus vod.m3u8.
        keyPath = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + brocastChat.ID + "-";
        // A plain Handler binds to the looper of the constructing thread, so the toasts and the
        // bus post run there rather than on the upload callbacks' thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 0){
                    Toast.makeText(mContext, R.string.fixed, Toast.LENGTH_SHORT).show();
                    EventBus.getBus().post(new ChatChangedEvent(0, (Chat)msg.obj));
                } else if(msg.what == 1){
                    Toast.makeText(mContext, R.string.fixed_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    public void executeFix(){
        // When no file matches, no upload starts and neither listener method runs, so the caller
        // is never called back.
        files = cacheFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".ts") || name.endsWith("vod.m3u8");
            }
        });
        for(File file : files){
            if(file.getName().endsWith("vod.m3u8")){
                int validate = FileUtil.validateEndList(file);
                // A negative result is taken as a missing end tag, which is appended so the
                // playlist reads as finished.
                if(validate < 0){
                    FileUtil.writeStringToFile("\n#EXT-X-ENDLIST", file, true);
                }
            }

            // segment files drop their first five characters in the upload key
            int start = file.getName().endsWith("vod.m3u8") ? 0 : 5;
            // For example, a segment named abcde001.ts uploads as the prefix plus 001.ts, while
            // the playlist keeps its full name.
            String transPath = file.getName().substring(start);
            transferMgr.upload(keyPath + transPath, file.getAbsolutePath(), this);
        }
    }

    @Override
    public synchronized void onSuccess(Long id, String name, String key) {
        successCount ++;
        if(name.endsWith(".ts")){
            File source = new File(name);
            source.delete();
        }
        // With three files, the third reply of either kind completes the count, in whatever order
        // the replies arrive.
        if(successCount + failCount == files.length){
            String url = "http://" + TransferConfig.get().getS3Domain() + "/" + keyPath + "vod.m3u8";
            List<NameValue> attrs = NameValue.list();
            attrs.add(new NameValue("pageurl", url));
            ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), attrs, new ChatCallback() {
                @Override
                public void callback(Chat returnObj, List<Comment> comments) {
                    if(ret == 1){
                        // java.io.File.delete removes a directory only when it is empty.
                        cacheFolder.delete();
                        // 1 only if no upload failed; an earlier failure still reaches here when
                        // the last reply is a success.
                        callback.ret = failCount == 0 ? 1 : 0;
                        callback.callback(returnObj, comments);
                        Message msg = handler.obtainMessage(0, returnObj);
                        handler.sendMessage(msg);
                    }
                }
            });
        }
    }

    @Override
    public synchronized void onFailure(Long id) {
        failCount ++;
        // On this path the chat's pageurl is not updated and the caller gets the no-argument
        // callback.
        if(successCount + failCount == files.length){
            callback.ret = failCount == 0 ? 1 : 0;
            callback.callback();
            handler.sendEmptyMessage(1);
        }
    }
}
