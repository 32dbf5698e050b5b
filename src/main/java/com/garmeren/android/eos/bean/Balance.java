package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to get_balance: {"result":["1.0000 EOS"]}.
 */
public class Balance {
    /**
     * Each entry is an amount followed by a symbol, such as "1.0000 EOS".
     */
    private List<String> result;

    public List<String> getResult() {
        return result;
    }
}
