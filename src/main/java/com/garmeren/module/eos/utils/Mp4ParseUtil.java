package com.garmeren.module.eos.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Joins several MP4 files end to end into one output file and reports the result with a toast,
 * shown on the main thread so that the join can run on a worker thread.
 */
public class Mp4ParseUtil {

    private Context context;
    private String[] videoUris;
    private String output;

    public Mp4ParseUtil(Context context, String[] videoUris, String output) {
        this.context = context;
        this.videoUris = videoUris;
        this.output = output;
    }

    /**
     * Returns true only if every step worked. Any exception, such as an unreadable input, is
     * caught, logged and reported, and the method returns false.
     */
    public boolean videoSplice() {
        try {
            List<Movie> mMovieList = new ArrayList<>();
            for (String url : videoUris) {
                Movie movie = MovieCreator.build(url);
                mMovieList.add(movie);
            }

            List<Track> videoTracks = new LinkedList<>();
            List<Track> audioTracks = new LinkedList<>();

            for (Movie m : mMovieList) {
                for (Track t : m.getTracks()) {
                    // Tracks are sorted by handler type. Only "soun" and "vide" are kept; other
                    // track types are dropped.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();
            // Tracks of one kind from all inputs are appended in input order. Skipping an empty
            // list keeps AppendTrack from being built with no tracks, so audio-less inputs still
            // give a video-only file.
            if (!audioTracks.isEmpty()) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (!videoTracks.isEmpty()) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            Container container = new DefaultMp4Builder().build(result);
            // "rw" creates the file if it is missing. An existing file is truncated first, so no
            // leftover bytes remain after the new content.
            FileChannel fc = new RandomAccessFile(output, "rw").getChannel();
            fc.truncate(0);
            container.writeContainer(fc);
            // The channel is only closed on the success path; if writeContainer throws, it stays
            // open.
            fc.close();
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "拼接成功", Toast.LENGTH_LONG).show());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "拼接失败", Toast.LENGTH_LONG).show());
        }
        return false;
    }
}
