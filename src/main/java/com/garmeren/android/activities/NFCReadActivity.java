package com.garmeren.android.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.module.zodiac.NFCTextEvent;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Waits for an NFC tag written by NFCWriteTextActivity and hands its account id and password
 * (or key) to the screen that asked, as an NFCTextEvent carrying the flag it was opened with.
 */
public class NFCReadActivity extends DefaultActivity {

    public static final int LOGININ = 1;
    public static final int CYBCHANGE = 2;

    protected NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;

    public static void goNFCRead(Activity activity, int fromFlag) {
        Intent intent = new Intent(activity, NFCReadActivity.class);
        intent.putExtra("fromFlag", fromFlag);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);
        ((TextView) findViewById(R.id.text_view)).setText("NFC");
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            Toast.makeText(this, "NFC is not available", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            onTag(tag);
        }
    }

    protected void onTag(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        try {
            if (ndef != null) {
                ndef.connect();
                List<String> texts = readTexts(ndef.getNdefMessage());
                ndef.close();
                if (texts.size() >= 2) {
                    EventBus.getBus().post(new NFCTextEvent(getIntent().getIntExtra("fromFlag", 0), texts.get(0), texts.get(1)));
                    finish();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * The texts of the message's well-known text records, in order.
     */
    static List<String> readTexts(NdefMessage message) {
        List<String> texts = new ArrayList<>();
        if (message == null) {
            return texts;
        }
        for (NdefRecord record : message.getRecords()) {
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                byte[] payload = record.getPayload();
                int languageLength = payload[0] & 0x3f;
                Charset charset = (payload[0] & 0x80) == 0 ? Charset.forName("UTF-8") : Charset.forName("UTF-16");
                texts.add(new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset));
            }
        }
        return texts;
    }
}
