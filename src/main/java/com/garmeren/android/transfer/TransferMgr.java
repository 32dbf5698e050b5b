/*
 * Uploads local files to Amazon S3 and rewrites the URLs used to read them back. A TransferMgr
 * builds one S3 client and one TransferUtility for a bucket and region taken from TransferConfig,
 * or from a bucket host name, and uses them in two ways. upload and resume hand single files to
 * the TransferUtility. enqueue and reloadQueue feed a LinkedBlockingQueue that one QueueThread
 * drains with blocking putObject calls. Each queued file is stored as a StreamEntry row before
 * upload, and the worker deletes the row on success, so reloadQueue can rebuild a queue by post
 * id. The static helpers signUrl and convertCDN either sign private file keys with a presigned URL
 * cached in the SignedURL table or move flash paths onto a CDN host.
 */
package com.garmeren.android.transfer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.model.SignedURL;
import com.garmeren.android.utils.Constant;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The queue fields are created lazily and shared with the QueueThread started from here, so one
 * instance owns at most one worker at a time.
 */
public class TransferMgr {
    public static final String S3FOLDER_FILE = "file";
    public static final String S3FOLDER_COVER = "cover";
    public static final String S3FOLDER_FLASH = "flash";

    private String s3Bucket;
    private QueueThread queueThread;
    /**
     * Counts files passed to enqueue by this instance and serves as the total in onProgress;
     * reloadQueue does not add to it.
     */
    private int totalQueue = 0;
    /**
     * Unbounded, so put in enqueue does not wait for space; the worker takes entries from it with
     * a one-second poll.
     */
    private LinkedBlockingQueue<StreamEntry> uploadQueue;
    private TransferQueueListener queueListener;
    /**
     * Used for the blocking putObject calls of the queue worker; upload and resume go through
     * sTransferUtility, which wraps this same client.
     */
    private AmazonS3Client sS3Client;
    private TransferUtility sTransferUtility;
    private AWSCredentials credentials;

    public TransferMgr(Context context) {

        final TransferConfig config = TransferConfig.get();
        s3Bucket = config.getS3Bucket();

        // Region code 10 from TransferConfig selects CN_NORTH_1; any other value selects
        // US_WEST_2.
        if (sS3Client == null) {
            credentials = new BasicAWSCredentials(config.getAccessKey(), config.getSecretKey());
            ClientConfiguration configuration = new ClientConfiguration().withMaxErrorRetry(3);
            sS3Client = new AmazonS3Client(credentials, configuration);
            if (config.getS3Region().intValue() == 10) {
                sS3Client.setRegion(Region.getRegion(Regions.CN_NORTH_1));
            } else {
                sS3Client.setRegion(Region.getRegion(Regions.US_WEST_2));
            }
            // Comes after setRegion because setRegion also sets the client's endpoint, and a
            // configured endpoint must replace it.
            useEndpoint(sS3Client);

        }

        if (sTransferUtility == null) {
            sTransferUtility = new TransferUtility(sS3Client, context);
        }
    }

    public TransferMgr(Context context, String bucket) {
        if (TextUtils.isEmpty(bucket))
            return;

        final TransferConfig config = TransferConfig.get();

        // The bucket argument is a host name, and the name is the text before the dot in front of
        // "s3". For example, "media.s3-us-west-2.amazonaws.com" has "s3" at index 6, so
        // substring(0, 5) gives "media". An empty bucket returns early and leaves the client,
        // transfer utility and bucket unset.
        s3Bucket = bucket.substring(0, bucket.indexOf("s3") - 1);
        // Any "cn" in the host, such as a ".com.cn" suffix, picks the China keys and region.
        boolean isInChina = bucket.contains("cn");

        if (sS3Client == null) {
            credentials = new BasicAWSCredentials(config.getAccessKey(isInChina), config.getSecretKey(isInChina));
            ClientConfiguration configuration = new ClientConfiguration().withMaxErrorRetry(3);
            sS3Client = new AmazonS3Client(credentials, configuration);
            sS3Client.setRegion(Region.getRegion(isInChina ? Regions.CN_NORTH_1 : Regions.US_WEST_2));
            useEndpoint(sS3Client);
        }

        if (sTransferUtility == null) {
            sTransferUtility = new TransferUtility(sS3Client, context);
        }
    }

    /**
     * Sends the client to the S3 endpoint of the settings (a server on this machine), with the
     * bucket in the path; without one the client keeps Amazon's.
     */
    private static void useEndpoint(AmazonS3Client client) {
        String endpoint = AppConfiguration.get().s3Endpoint;
        if (!TextUtils.isEmpty(endpoint)) {
            client.setEndpoint(endpoint);
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
    }

    public static String signUrl(String url) {
        try {
            String realUrl = url;
            // Only the key match below uses the URL with its query removed; the host match further
            // down reads the full URL.
            if (url.indexOf("?") > 0) {
                realUrl = url.substring(0, url.indexOf("?"));
            }
            // Only URLs containing "mediahub" are signed or rewritten; any other URL is returned
            // unchanged.
            if (url.contains("mediahub")) {
                Pattern p = Pattern.compile("(/file/)(.*?)($)");
                Matcher m = p.matcher(realUrl);
                if (m.find()) {
                    String key = m.group().substring(1);
                    String accessKey;
                    String secretKey;
                    String bucket;
                    Region region;
                    Pattern pattern = Pattern.compile("(//)(.*?)(/)");
                    Matcher matcher = pattern.matcher(url);
                    if (matcher.find()) {
                        // The "//host/" part is compared with the China bucket used as a host
                        // name. A match signs with the China keys and bucket; any other host uses
                        // the US ones.
                        String domain = matcher.group();
                        //判断domian属于那个区域
                        if (domain.contains("//" + TransferConfig.get().getS3Bucket(true) + "/")) {
                            accessKey = TransferConfig.get().getAccessKey(true);
                            secretKey = TransferConfig.get().getSecretKey(true);
                            bucket = TransferConfig.get().getS3Bucket(true);
                            region = Region.getRegion(Regions.CN_NORTH_1);
                        } else {
                            accessKey = TransferConfig.get().getAccessKey(false);
                            secretKey = TransferConfig.get().getSecretKey(false);
                            bucket = TransferConfig.get().getS3Bucket(false);
                            region = Region.getRegion(Regions.US_WEST_2);
                        }
                    } else {
                        // When the URL has no "//host/" part, the default keys, bucket and region
                        // code from TransferConfig are used.
                        accessKey = TransferConfig.get().getAccessKey();
                        secretKey = TransferConfig.get().getSecretKey();
                        bucket = TransferConfig.get().getS3Bucket();
                        if (TransferConfig.get().getS3Region() == 10) {
                            region = Region.getRegion(Regions.CN_NORTH_1);
                        } else {
                            region = Region.getRegion(Regions.US_WEST_2);
                        }
                    }
                    // Looks up a signature cached under this key; a fresh presigned URL is built
                    // and stored only when none is younger than six days.
                    String sign = getSignedUrl(key);
                    if (sign == null) {
                        // The signature lasts six days, matching the six-day window in
                        // getSignedUrl, so a cached URL is not served after it expires.
                        Date expirationDate = new Date(System.currentTimeMillis() + 6 * Constant.TIME_ONE_DAY);
                        BasicAWSCredentials mBasicAWSCredentials = new BasicAWSCredentials(accessKey, secretKey);
                        AmazonS3Client s3Client = new AmazonS3Client(mBasicAWSCredentials);
                        s3Client.setRegion(region);
                        useEndpoint(s3Client);
                        URL url1 = s3Client.generatePresignedUrl(bucket, key, expirationDate);
                        saveSignedUrl(key, url1.toString());
                        return url1.toString();
                    } else {
                        return sign;
                    }

                } else {
                    // A file-host URL without a "/file/" key is returned as is; any other such URL
                    // goes through convertCDN.
                    if (url.contains("file.mediahub.example")) {
                        return url;
                    } else {
                        url = convertCDN(url);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returns the signed or CDN URL, or the input when nothing matched or an exception was
        // thrown.
        return url;
    }

    public void copy(String source, final String target, TransferCopyListener mListener) {
        // Runs the copy off the main thread; onPostExecute reports the result on the main thread.
        // The copy stays inside one bucket, chosen by whether the source URL contains the China
        // bucket name.
        new AsyncTask<String, Void, Integer>() {
            private String message;
            private String bucket;
            private String key;
            private String url;

            @Override
            protected Integer doInBackground(String... params) {
                try {
                    url = params[0];
                    key = params[1];
                    String s3BucketUs = TransferConfig.get().getS3Bucket(false);
                    String s3BucketCn = TransferConfig.get().getS3Bucket(true);
                    boolean isCn = url.contains(s3BucketCn);
                    bucket = isCn ? s3BucketCn : s3BucketUs;
                    String accessKey = TransferConfig.get().getAccessKey(isCn);
                    String secretKey = TransferConfig.get().getSecretKey(isCn);
                    BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
                    ClientConfiguration configuration = new ClientConfiguration().withMaxErrorRetry(3);
                    AmazonS3Client sClient = new AmazonS3Client(credentials, configuration);
                    sClient.setRegion(Region.getRegion(isCn ? Regions.CN_NORTH_1 : Regions.US_WEST_2));
                    useEndpoint(sClient);
                    Pattern p = Pattern.compile("(http://)(.*?)([/])", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(url);
                    if (m.find()) {
                        String sourceKey = url.substring(m.group().length());
                        CopyObjectRequest copyReq = new CopyObjectRequest(bucket, sourceKey, bucket, key);
                        sClient.copyObject(copyReq);
                        return 1;
                    } else {
                        message = "url is avaliable";
                    }

                } catch (Exception e) {
                    message = e.getMessage();
                }
                // Zero means failure, and message holds the exception text or the no-match note;
                // one means the copy succeeded.
                return 0;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // bucket and key are reported as they stood, so after an early exception bucket
                // can still be null.
                if (mListener != null) {
                    mListener.onResult(integer, bucket, key, message);
                }
            }
        }.execute(source, target);
    }

    private static void saveSignedUrl(String key, String url) {
        SignedURL signedURL = new SignedURL(key, url, System.currentTimeMillis());
        signedURL.save();
    }

    private static String getSignedUrl(String url) {
        // The "url" column holds the object key passed in, not a full URL.
        SignedURL signedURL = new Select()
                .from(SignedURL.class)
                .where("url=?", url)
                .executeSingle();
        if (signedURL != null) {
            // Rows six days old or more are deleted here, so a new signature replaces them on the
            // next signUrl.
            if (System.currentTimeMillis() - signedURL.time < Constant.TIME_ONE_DAY * 6) {
                return signedURL.sign;
            } else {
                signedURL.delete();
                return null;
            }
        } else {
            return null;
        }
    }

    public static String convertCDN(String url) {
        // Only "/flash/" URLs on the US or China S3 domain are moved to a CDN.
        if (url.contains("/flash/") && (url.contains(TransferConfig.get().usS3Domain)
                || url.contains(TransferConfig.get().cnS3Domain))) {
            String domainName;
            //判断domian属于那个区域
            boolean isCN = url.contains("cn");
            // Any "cn" in the URL picks the China CDN; an empty CDN name leaves the URL unchanged.
            domainName = TransferConfig.get().getCdn(isCN);
            if (!TextUtils.isEmpty(domainName)) {//替换domainName
                String fileUrl = url.replaceFirst("(http://)(.*?)(/)", "http://" + domainName + "/");
                return fileUrl;
            }
        }
        return url;
    }

    public void setQueueListener(TransferQueueListener listener) {
        queueListener = listener;
    }

    public long enqueue(Long postId, String key, String filePath, Integer isTiny) {
        // Saved to the database before queuing, so reloadQueue can rebuild the queue for this post
        // id if the worker stops first.
        StreamEntry stream = new StreamEntry(postId, key, s3Bucket, filePath, isTiny, System.currentTimeMillis());
        stream.save();
        if (uploadQueue == null) {
            uploadQueue = new LinkedBlockingQueue<>();
        }
        try {
            uploadQueue.put(stream);
            // Starts the worker only once per instance, until finishQueue or clearQueue drops it.
            if (queueThread == null) {
                queueThread = new QueueThread();
                queueThread.start();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Returns the row id, which is a database id and not a TransferUtility id.
        totalQueue++;
        return stream.getDbId();
    }

    public boolean reloadQueue(Long postId) {
        // Reads every stored row for the post id, so rows already in the queue are added a second
        // time.
        List<StreamEntry> entries = new Select()
                .from(StreamEntry.class)
                .where("queueid=?", postId)
                .execute();
        if (uploadQueue == null) {
            uploadQueue = new LinkedBlockingQueue<>();
        }
        uploadQueue.addAll(entries);
        // True when the queue holds anything, including entries queued earlier, not only the rows
        // just loaded.
        if (uploadQueue.size() > 0) {
            if (queueThread == null) {
                queueThread = new QueueThread();
                queueThread.start();
            }
            return true;
        } else {
            return false;
        }
    }

    public void finishQueue() {
        if (queueThread != null) {
            // The worker sees the flag after its current poll or upload finishes, so it can still
            // finish one file after this call.
            queueThread.running = false;
            queueThread = null;
            // Database rows stay, so reloadQueue can restore this queue later; clearQueue also
            // deletes them.
            uploadQueue.clear();
        }
    }

    public void clearQueue(Long postId) {
        if (queueThread != null) {
            queueThread.running = false;
            queueThread = null;
            uploadQueue.clear();
            // Rows are deleted only when a worker exists; with no worker, this method does
            // nothing.
            new Delete()
                    .from(StreamEntry.class)
                    .where("queueid=?", postId)
                    .execute();
        }
    }

    public long upload(String key, String filePath, TransferUploadListener listener) {
        // The StreamEntry row is a record that resume needs. The file itself is sent by the
        // TransferUtility.
        final StreamEntry entry = new StreamEntry(0L, key, s3Bucket, filePath, 0, System.currentTimeMillis());
        ObjectMetadata metadata = new ObjectMetadata();
        // Sets max-age to seven days of Constant.TIME_ONE_DAY, converted from milliseconds to
        // seconds.
        metadata.setCacheControl("max-age=" + (Constant.TIME_ONE_DAY * 7 / 1000));
        TransferObserver observer = sTransferUtility.upload(s3Bucket, key, new File(filePath), metadata);
        // Stores the TransferUtility id as a negative number; resume recovers it with Math.abs, so
        // id 7 is stored as -7.
        entry.queueId = (long) -observer.getId();
        entry.save();
        final TransferListener transferListener = new TransferListener() {
            private boolean completed;

            @Override
            public void onStateChanged(int id, TransferState state) {
                // The completed flag makes sure onSuccess fires once, since both the posted check
                // below and the SDK can report COMPLETED.
                if (TransferState.COMPLETED.equals(state) && !completed) {
                    completed = true;
                    if (listener != null) {
                        listener.onSuccess(entry.getDbId(), filePath, key);
                        // The row is deleted only when a listener was given; with no listener, it
                        // stays after success.
                        entry.delete();
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                if (listener != null) {
                    // The row is kept on error, so resume can restart the transfer with this
                    // database id.
                    listener.onFailure(entry.getDbId());
                }
                ex.printStackTrace();
            }
        };
        observer.setTransferListener(transferListener);
        // The SDK starts the transfer before its listener is set and tells no one of a state reached
        // before then (a completed transfer's record is deleted): read the state once it is set.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Runs on the main thread after upload has returned. A transfer the utility no longer
            // knows is treated as finished.
            TransferObserver now = sTransferUtility.getTransferById(observer.getId());
            transferListener.onStateChanged(observer.getId(), now == null ? TransferState.COMPLETED : now.getState());
        });
        // This is the database id of the row saved above, which resume later takes.
        return entry.getDbId();
    }

    public void resume(Long id, final TransferUploadListener listener) {
        // Takes the row id returned by upload and resumes the transfer stored, negated, in
        // queueId.
        final StreamEntry entry = StreamEntry.load(StreamEntry.class, id);
        // With no listener, the transfer resumes and nothing is told of its result.
        TransferObserver observer = sTransferUtility.resume((int) Math.abs(entry.queueId));
        if (listener != null)
            observer.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Unlike upload, success here does not delete the row and is not guarded
                    // against a repeated COMPLETED.
                    if (listener != null && TransferState.COMPLETED.equals(state))
                        listener.onSuccess(entry.getDbId(), entry.path, entry.key);
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                }

                @Override
                public void onError(int id, Exception ex) {
                    if (listener != null)
                        listener.onFailure(entry.getDbId());
                }
            });
    }

    public void download(String key, String filePath, TransferDownloadListener listener) {

    }

    public void pause(int id) {
        // Takes a TransferUtility id, not the row id that upload returns.
        sTransferUtility.pause(id);
    }

    public void pauseAll(TransferType type) {
        // Acts on every transfer of that type the TransferUtility holds, not only those started by
        // this instance.
        sTransferUtility.pauseAllWithType(type);
    }

    public void cancelAll(TransferType type) {
        sTransferUtility.cancelAllWithType(type);
    }

    public TransferObserver getTransferInfo(int id) {
        // Returns the SDK observer for a TransferUtility id, or null if the utility no longer
        // holds it.
        return sTransferUtility.getTransferById(id);
    }

    public class QueueThread extends Thread {
        /**
         * Read by run at the top of each loop pass; finishQueue and clearQueue set it to false.
         */
        public boolean running = true;

        @Override
        public void run() {
            // a failed upload keeps its entry and is retried on the pass after a pause
            StreamEntry entry = null;
            while (running) {
                try {
                    if (entry == null) {
                        // The one-second timeout lets the loop recheck running even when the queue
                        // is empty. A new entry is taken only when the last one succeeded or was
                        // dropped.
                        entry = uploadQueue.poll(1, TimeUnit.SECONDS);
                    }
                    if (entry != null) {
                        // The time is the start of this attempt and is passed to onSuccess.
                        entry.time = System.currentTimeMillis();
                        File uploadfile = new File(entry.path);
                        // A missing file is dropped from the queue, but its database row stays and
                        // comes back with reloadQueue.
                        if (!uploadfile.exists()) {
                            new FileNotFoundException(entry.path).printStackTrace();
                            entry = null;
                            continue;
                        }
                        // A blocking upload through the shared client, on this thread; the client
                        // retries each request up to three times before throwing here.
                        PutObjectRequest req = new PutObjectRequest(entry.bucket, entry.key, new File(entry.path));
                        ProgressListener listener = new ProgressListener() {
                            @Override
                            public void progressChanged(ProgressEvent progressEvent) {
                            }
                        };
                        req.setGeneralProgressListener(listener);
                        ObjectMetadata metadata = new ObjectMetadata();
                        // Entries whose maxAge is 1 get "max-age=2" (two seconds); all others are
                        // cached for seven days.
                        if (entry.maxAge.intValue() == 1) {
                            metadata.setCacheControl("max-age=2");
                        } else {
                            metadata.setCacheControl("max-age=" + (Constant.TIME_ONE_DAY * 7 / 1000));
                        }
                        req.setMetadata(metadata);
                        boolean failed = false;
                        try {
                            // AmazonS3Exception is a subclass of AmazonClientException, so it must
                            // be caught first for this code to compile.
                            sS3Client.putObject(req);
                        } catch (AmazonS3Exception ace) {
                            failed = true;
                            ace.printStackTrace();
                        } catch (AmazonClientException ace) {
                            ace.printStackTrace();
                            failed = true;
                        }
                        if (!failed) {
                            // Deleting the row stops reloadQueue from sending the file again;
                            // deleteOnExit only removes the local file when the virtual machine
                            // exits.
                            entry.delete();
                            new File(entry.path).deleteOnExit();
                            if (queueListener != null) {
                                // Listener calls run on this worker thread, so any UI work must be
                                // passed to the main thread.
                                queueListener.onSuccess(entry.bucket, entry.path, entry.key, entry.time);
                                // Reports the entries still waiting against totalQueue. For
                                // example, after the second of five enqueued files, it reports 3
                                // and 5.
                                queueListener.onProgress(uploadQueue.size(), totalQueue);
                            }
                            entry = null;
                        } else {
                            if (queueListener != null) {
                                queueListener.onFailure();
                            }
                            // the kept entry is tried again after the queue's one-second wait, not at once
                            sleep(1000);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is logged and the loop continues, so only the running flag
                    // stops the thread.
                    e.printStackTrace();
                }
            }
        }
    }
}
