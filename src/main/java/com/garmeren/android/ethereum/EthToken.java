package com.garmeren.android.ethereum;

/**
 * The kinds of token the wallet holds and sends: ether, an ERC20 or ERC721 contract's token on
 * Ethereum, or SYS / EZPT on the EOS chain (whose asset text is "<amount> SYS").
 */
public enum EthToken {
    /**
     * SYS and EZPT go through the EOS chain; the other kinds go through Ethereum.
     */
    ETHER, ERC20, ERC721, SYS, EZPT
}
