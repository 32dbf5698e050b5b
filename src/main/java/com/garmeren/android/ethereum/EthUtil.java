/*
 * Creates, stores and uses one Ethereum key pair per account through web3j over JSON-RPC HTTP
 * endpoints. createWallet writes the encrypted private key under czkey_<accountId> in the
 * "ethereum" storage. getPrivateKey reads it back for the current AppConfiguration account, and
 * the balance, verification and transfer methods build their credentials from it. transferEscrow
 * instead signs with a key the caller passes in, sends to TRANSFER_ESCROW and uses the shared
 * static gasPrice, which only getPayETHToTheMiner sets, so that call must come first. Ether and
 * token amounts are scaled by 10^18 to and from wei.
 */
package com.garmeren.android.ethereum;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CodeUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;

import org.web3j.crypto.CipherException;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Keys;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.crypto.Wallet;
import org.web3j.crypto.WalletFile;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.Web3jFactory;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.response.EthGasPrice;
import org.web3j.protocol.core.methods.response.EthGetBalance;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;
import org.web3j.tx.Transfer;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

public class EthUtil {

    /**
     * Endpoint for balance lookups and the Ether, ERC20 and ERC721 calls; it is public and
     * non-final, so callers can repoint it.
     */
    public static String INFURA_URL = "https://ropsten.infura.io/YOUR_INFURA_PROJECT_ID";
    /**
     * Endpoint used by transferEscrow, getGASPRICE and getPayETHToTheMiner.
     */
    public static String TRANSFER_ESCROW = "https://mainnet.infura.io/YOUR_INFURA_PROJECT_ID";
    /**
     * Gas price in wei that transferEscrow reads; it stays null until getPayETHToTheMiner
     * succeeds.
     */
    public static BigInteger gasPrice;

    private static final String WALLET_KEY = "YOUR_WALLET_SECRET_KEY";

    public static String czKey;

    //创建钱包
    public static Map<String, String> createWallet(Long acountId) {

        // Holds publicKey (the 0x-prefixed address) and privateKey (CodeUtil-encrypted,
        // 0x-prefixed hex); if key or wallet creation throws one of the caught exceptions, the map
        // comes back empty.
        Map<String, String> result = new HashMap<>();
        try {
            ECKeyPair keyPair = Keys.createEcKeyPair();
            // toString(16) drops leading zeros, so the hex can be shorter than 64 digits;
            // getPrivateKey later strips the 0x before the key is parsed.
            String prvkey = "0x" + keyPair.getPrivateKey().toString(16);

            // The wallet file is built only to read the address from it; the file and its
            // time-based password are then discarded.
            WalletFile wallet = Wallet.createLight("" + System.currentTimeMillis(), keyPair);
            String pubkey = "0x" + wallet.getAddress();

            result.put("publicKey", pubkey);
            result.put("privateKey", CodeUtil.encrypt(prvkey));
            CLog.i("wallet", pubkey + " createWallet");
            // The key is stored only for a positive id, and getPrivateKey looks up czkey_ with
            // AppConfiguration's ACCOUNT_ID, so it is found only when the two ids agree.
            if (acountId != null && acountId > 0) {
                PersistStorage storage = PersistStorage.getStorage("ethereum");
                storage.putString("czkey_" + acountId, CodeUtil.encrypt(prvkey));
                storage.putString("czaddr_" + acountId, pubkey);
                storage.commit();
            }
        } catch (CipherException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 校验钱包密钥
     *
     * @param publicKey
     * @return
     */
    public static boolean verifyWallet(String publicKey) {

        CLog.i("wallet", publicKey);

        try {
            // Derives the address from the stored key; any failure, such as an unparsable key or a
            // null publicKey, lands in the catch and yields false.
            ECKeyPair keyPair = ECKeyPair.create(new BigInteger(getPrivateKey(), 16));
            Credentials credentials = Credentials.create(keyPair);

            String expected = credentials.getAddress();
            // String.equals is exact, so the 0x prefix and letter case must match what
            // Credentials.getAddress returns.
            boolean match = publicKey.equals(expected);
            if (match) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Double getBalance(String address) throws IOException {

        Web3j web3j = Web3jFactory.build(new HttpService(INFURA_URL));

        EthGetBalance balance = web3j.ethGetBalance(address, DefaultBlockParameterName.LATEST).send();

        // Reads the latest block's balance in wei and divides it by 10^18, so 1500000000000000000
        // wei returns 1.5.
        BigDecimal bd = new BigDecimal(balance.getBalance());
        return bd.divide(new BigDecimal(1000000000000000000.0)).doubleValue();

    }

    /**
     * ERC20 token Balance
     *
     * @param contractAddress
     * @return
     * @throws Exception
     */
    public static Double getERC20Balance(String contractAddress) throws Exception {

        Web3j web3j = Web3jFactory.build(new HttpService(EthUtil.INFURA_URL));
        // The balance is read for the stored key's own address, not for a holder the caller
        // chooses.
        Credentials credentials = Credentials.create(EthUtil.getPrivateKey());

        // Gas values of one only fill load's parameters; this method sends no transfer.
        BigInteger GAS_PRICE = BigInteger.ONE;
        BigInteger GAS_LIMIT = BigInteger.ONE;

        ERC20 contract = ERC20.load(contractAddress, web3j, credentials, GAS_PRICE, GAS_LIMIT);
        BigInteger bigBalance = contract.balanceOf(credentials.getAddress()).send();

        BigDecimal bd = new BigDecimal(bigBalance);
        // Scaling by 10^18 treats the token as having 18 decimals.
        return bd.divide(new BigDecimal(1000000000000000000.0)).doubleValue();
    }

    /**
     * ERC721 token balance
     *
     * @param contractAddress
     * @return
     * @throws Exception
     */
    public static long getERC721Balance(String contractAddress) throws Exception {

        Web3j web3j = Web3jFactory.build(new HttpService(EthUtil.INFURA_URL));
        Credentials credentials = Credentials.create(EthUtil.getPrivateKey());

        BigInteger GAS_PRICE = BigInteger.ONE;
        BigInteger GAS_LIMIT = BigInteger.ONE;

        ERC721 contract = ERC721.load(contractAddress, web3j, credentials, GAS_PRICE, GAS_LIMIT);
        BigInteger bigBalance = contract.balanceOf(credentials.getAddress()).send();

        // longValue keeps only the low 64 bits of a larger count.
        return bigBalance.longValue();
    }

    /**
     * Ethereum transaction
     *
     * @param toAddress
     * @param amount
     * @return
     */
    public static boolean transferEther(String toAddress, Double amount) {

        Web3j web3j = Web3jFactory.build(new HttpService(INFURA_URL));
        Credentials credentials = Credentials.create(EthUtil.getPrivateKey());
        try {


            // amount.toString keeps the decimal text, so 0.25 becomes exactly 250000000000000000;
            // unit WEI stops Transfer from scaling again, and send waits for the receipt.
            TransactionReceipt send = Transfer.sendFunds(web3j, credentials, toAddress,
                    new BigDecimal(amount.toString()).multiply(new BigDecimal(1000000000000000000d)),
                    Convert.Unit.WEI).send();

            // Status "0x1" parses to 1 and returns true; a null status or any other failure lands
            // in the catch and returns false.
            String romveStatus = send.getStatus().substring(2);
            int status = Integer.parseInt(romveStatus, 16);
            return status == 1 ? true : false;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * ERC20 token transaction
     *
     * @param contactAddress
     * @param toAddress
     * @param amount
     * @return
     */
    public static boolean transferERC20(String contactAddress, String toAddress, Double amount) {

        Web3j web3j = Web3jFactory.build(new HttpService(EthUtil.INFURA_URL));
        Credentials credentials = Credentials.create(EthUtil.getPrivateKey());

        // A fixed gas price of 100000 wei and a gas limit of 2000000 are used for the transfer
        // call.
        BigInteger GAS_PRICE = BigInteger.valueOf(100000);
        BigInteger GAS_LIMIT = BigInteger.valueOf(2000000);

        // load sits outside the try, so anything it throws reaches the caller.
        ERC20 contract = ERC20.load(contactAddress, web3j, credentials, GAS_PRICE, GAS_LIMIT);

        // new BigDecimal(double) keeps the binary value, and toBigInteger then drops any fraction
        // of the smallest unit; 2.0 becomes 2000000000000000000.
        BigDecimal dobal = new BigDecimal(amount);
        BigDecimal transfer = dobal.multiply(new BigDecimal(1000000000000000000d));
        try {
            TransactionReceipt receipt = contract.transfer(toAddress, transfer.toBigInteger()).send();

            // This is the same receipt check as in transferEther: only status 0x1 counts as
            // success.
            String romveStatus = receipt.getStatus().substring(2);
            int status = Integer.parseInt(romveStatus, 16);
            return status == 1 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 获取私钥
     *
     * @return
     */
    public static String getPrivateKey() {

        PersistStorage storage = PersistStorage.getStorage("ethereum");
        // A missing entry reads as an empty string before it is decrypted.
        String privateKey = storage.getString("czkey_" + AppConfiguration.get().ACCOUNT_ID, "");
        String key = CodeUtil.decrypt(privateKey);
        CLog.i("wallet", "getPrivateKey");

        // Removing the 0x that createWallet added lets callers parse the hex with radix 16 or pass
        // it to Credentials.create.
        if (key.startsWith("0x")) {
            return key.substring(2);
        }
        return key;
    }

    /**
     * transfer Escrow
     */
    public static boolean transferEscrow(final double subMoney, String transfromAdress, String comment, String appKey) {
        // Returns true when the node accepts the signed transaction without an RPC error; it does
        // not wait for the transaction to be mined.
        boolean flag = true;
        try {
            //Connect to ethereum mainnet
            Web3j web3j = Web3jFactory.build(new HttpService(TRANSFER_ESCROW));
            // Signs with appKey rather than the stored account key.
            Credentials credentials = Credentials.create(appKey);
            // This is the same gas limit that getPayETHToTheMiner uses for its fee estimate.
            BigInteger gasLimit = BigInteger.valueOf(243173L);
            // subMoney is divided by 1000 before conversion: 250 gives 0.25 ether, that is
            // 250000000000000000 wei.
            BigInteger value = Convert.toWei(subMoney / 1000.0 + "", Convert.Unit.ETHER).toBigInteger();//转账的单位
            // Counting pending transactions lets this nonce follow any already queued from the
            // same address.
            BigInteger nonce = web3j.ethGetTransactionCount(credentials.getAddress(), DefaultBlockParameterName.PENDING).send().getTransactionCount();
            // gasPrice comes from the shared field, so getPayETHToTheMiner must have run first;
            // the hex of comment becomes the data field.
            RawTransaction rawTransaction = RawTransaction.createTransaction(nonce,
                    gasPrice,
                    gasLimit,
                    transfromAdress,
                    value,
                    asciiToHex(comment));
            byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, credentials);
            String hexVal = Numeric.toHexString(signedMessage);
            EthSendTransaction ethSendTransaction = web3j.ethSendRawTransaction(hexVal).send();
            if (ethSendTransaction.hasError()) {
                flag = false;
            }

            String transactionHash = ethSendTransaction.getTransactionHash();

        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * string to hex
     *
     * @return
     */
    private static String asciiToHex(String asciiValue) {
        // Each char becomes its hex code with no padding and no 0x prefix: "Hi" gives "4869", but
        // a char below 16 gives one digit and a char above 255 gives more than two.
        char[] chars = asciiValue.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char ch : chars) {
            hex.append(Integer.toHexString((int) ch));
        }
        return hex.toString();
    }


    /**
     * get GAS_PRICE
     *
     * @return
     */
    public static BigInteger getGASPRICE() {
        // Returns the node's current price in wei, or null on IOException; unlike
        // getPayETHToTheMiner, it leaves the shared gasPrice untouched.
        Web3j web3j = Web3jFactory.build(new HttpService(TRANSFER_ESCROW));
        BigInteger currentGasPrice;
        try {
            EthGasPrice ethGasPrice = web3j.ethGasPrice().send();
            currentGasPrice = ethGasPrice.getGasPrice();
        } catch (IOException e) {
            e.printStackTrace();
            currentGasPrice = null;
        }
        return currentGasPrice;
    }

    /**
     * GAS_PRICE * GAS_LIMIT
     *
     * @return
     */
    public static double getPayETHToTheMiner() {
        Web3j web3j = Web3jFactory.build(new HttpService(TRANSFER_ESCROW));
        double payETHToTheMiner = 0;
        try {
            EthGasPrice ethGasPrice = web3j.ethGasPrice().send();

            // The fee in ether is price times the 243173 gas limit over 10^18, so a price of
            // 20000000000 wei gives 0.00486346.
            double bigInteger = ethGasPrice.getGasPrice().doubleValue();
            double gasLimit = BigInteger.valueOf(243173L).doubleValue();
            // Stores the rounded price for transferEscrow; on IOException gasPrice keeps its old
            // value and 0 is returned.
            gasPrice = BigInteger.valueOf(Math.round(bigInteger));

            payETHToTheMiner = bigInteger * gasLimit / 1000000000000000000d;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return payETHToTheMiner;
    }
}
