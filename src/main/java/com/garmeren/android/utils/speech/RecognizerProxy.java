/*
 * Turns the audio file at path into a sibling file named path + ".pcm" and passes that file to
 * BaiduRecognizer. It returns null when no such file exists after decoding or when recognition
 * throws.
 */
package com.garmeren.android.utils.speech;

import android.content.Context;

import java.io.File;

public class RecognizerProxy {

    public static String recognize(Context context, String path, String language) {
        String pcmPath = path + ".pcm";
        SpeechDecoder decoder = new SpeechDecoder(path, pcmPath);
        decoder.decode();

        File file = new File(pcmPath);
        if (!file.exists()) {
            return null;
        }

        BaiduRecognizer recognizer = new BaiduRecognizer(context);
        try {
            String result = recognizer.recognize(pcmPath, language);
            // Commas become spaces and outer spaces are trimmed, so "a,b," gives "a b".
            result = result.replaceAll(",", " ").trim();
            // The .pcm file is deleted only on this success path.
            file.delete();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
