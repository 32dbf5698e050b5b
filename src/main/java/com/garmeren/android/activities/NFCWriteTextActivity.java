package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.widget.Toast;

import com.garmeren.android.R;

import java.nio.charset.Charset;

/**
 * Writes the user's account id and password (or key) to an NFC tag as two text records, for
 * signing in later by touching the tag (NFCReadActivity).
 */
public class NFCWriteTextActivity extends NFCReadActivity {

    public static void goNFCRead(Activity activity, String account, String key) {
        Intent intent = new Intent(activity, NFCWriteTextActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("key", key);
        activity.startActivity(intent);
    }

    static NdefMessage createMessage(String account, String key) {
        return new NdefMessage(new NdefRecord[]{textRecord(account), textRecord(key)});
    }

    private static NdefRecord textRecord(String text) {
        byte[] language = "en".getBytes(Charset.forName("US-ASCII"));
        byte[] body = (text == null ? "" : text).getBytes(Charset.forName("UTF-8"));
        byte[] payload = new byte[1 + language.length + body.length];
        payload[0] = (byte) language.length;
        System.arraycopy(language, 0, payload, 1, language.length);
        System.arraycopy(body, 0, payload, 1 + language.length, body.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    @Override
    protected void onTag(Tag tag) {
        NdefMessage message = createMessage(getIntent().getStringExtra("account"), getIntent().getStringExtra("key"));
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                ndef.writeNdefMessage(message);
                ndef.close();
            } else {
                NdefFormatable formatable = NdefFormatable.get(tag);
                formatable.connect();
                formatable.format(message);
                formatable.close();
            }
            Toast.makeText(this, R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
            finish();
        } catch (Exception e) {
            Toast.makeText(this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
