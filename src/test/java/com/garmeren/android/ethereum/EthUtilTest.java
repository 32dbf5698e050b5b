package com.garmeren.android.ethereum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmeren.android.AppConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.web3j.crypto.Credentials;

import java.math.BigInteger;
import java.util.Map;

import io.infura.EthereumNode;

@RunWith(RobolectricTestRunner.class)
public class EthUtilTest {
    /**
     * Ether is counted in 10^18 base units. 2 * 10^18 credited reads back as a balance of 2.0.
     */
    private static final BigInteger ETHER = BigInteger.TEN.pow(18);
    private static final String TOKEN = "0x00000000000000000000000000000000000000e2";
    private EthereumNode node;
    private String address;

    @Before
    public void setUp() throws Exception {
        node = new EthereumNode();
        // INFURA_URL is static and must point at the local node before any EthUtil call.
        EthUtil.INFURA_URL = node.start();
        // ACCOUNT_ID matches the id the wallet is created for. The transfers below name no sender,
        // so they rely on the current account.
        AppConfiguration.get().ACCOUNT_ID = 77L;
        Map<String, String> wallet = EthUtil.createWallet(77L);
        address = wallet.get("publicKey");
        node.credit(address, ETHER.multiply(BigInteger.valueOf(2)));
    }

    @After
    public void tearDown() {
        node.stop();
    }

    @Test
    public void aNewWalletSendsEtherFromItsOwnKey() throws Exception {
        assertTrue(EthUtil.verifyWallet(address));
        assertEquals(2.0, EthUtil.getBalance(address), 1e-9);

        String friend = "0x" + Credentials.create("1234567890abcdef1234567890abcdef1234567890abcdef1234567890abcdef").getAddress().substring(2);
        assertTrue(EthUtil.transferEther(friend, 0.5));
        assertEquals(0.5, EthUtil.getBalance(friend), 1e-9);
        // Strictly less than 2.0 - 0.5, because the fee comes out of the sender too.
        assertTrue(EthUtil.getBalance(address) < 1.5);

        // more than is left: the node refuses it and the receipt says so
        assertFalse(EthUtil.transferEther(friend, 5.0));
        assertEquals(0.5, EthUtil.getBalance(friend), 1e-9);
    }

    @Test
    public void erc20AndErc721BalancesAndAnErc20Transfer() throws Exception {
        // 3 * 10^18 base units reads as 3.0, while the ERC721 count below comes back raw (2).
        node.mint(TOKEN, address, ETHER.multiply(BigInteger.valueOf(3)));
        // Only the token is given, so the balance read is the current wallet's.
        assertEquals(3.0, EthUtil.getERC20Balance(TOKEN), 1e-9);
        node.mint("0x00000000000000000000000000000000000000f7", address, BigInteger.valueOf(2));
        assertEquals(2L, EthUtil.getERC721Balance("0x00000000000000000000000000000000000000f7"));

        String friend = "0x00000000000000000000000000000000000000aa";
        assertTrue(EthUtil.transferERC20(TOKEN, friend, 1.25));
        // 1.25 is sent as 1.25 * 10^18 base units.
        assertEquals(new BigInteger("1250000000000000000"), node.tokenOf(TOKEN, friend));
        assertEquals(1.75, EthUtil.getERC20Balance(TOKEN), 1e-9);
    }
}
