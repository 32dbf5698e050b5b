// Stand-in for the Ethereum node (an Infura JSON-RPC endpoint) that EthUtil's web3j calls; see below.
package io.infura;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.rlp.RlpDecoder;
import org.web3j.rlp.RlpEncoder;
import org.web3j.rlp.RlpList;
import org.web3j.rlp.RlpString;
import org.web3j.rlp.RlpType;
import org.web3j.utils.Numeric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN of the Ethereum node (an Infura JSON-RPC endpoint) that EthUtil's web3j calls. It keeps
 * its own ledger in memory: ether balances and nonces by address, and the balances of ERC20 /
 * ERC721 token contracts that a run registers. It answers eth_getBalance, eth_call of balanceOf,
 * eth_getTransactionCount, eth_gasPrice, eth_sendRawTransaction (a signed ether transfer, or a
 * token's transfer(address,uint256)), eth_getTransactionReceipt, eth_blockNumber and net_version.
 * A raw transaction's sender is recovered from its signature, as a node does; no block is mined,
 * each transaction is applied at once and gets a receipt with status 1, or 0 when the sender can't
 * pay. Start it on a free localhost port and point EthUtil.INFURA_URL / TRANSFER_ESCROW at url().
 */
public class EthereumNode {
    public static final BigInteger GAS_PRICE = BigInteger.valueOf(1000000000L);
    private static final String BALANCE_OF = "70a08231";
    private static final String TRANSFER = "a9059cbb";

    private final Map<String, BigInteger> ether = new HashMap<>();
    private final Map<String, BigInteger> nonces = new HashMap<>();
    private final Map<String, Map<String, BigInteger>> tokens = new HashMap<>();
    private final Map<String, JsonObject> receipts = new HashMap<>();
    private final List<String> sent = new ArrayList<>();
    private HttpServer server;
    private long block = 1;

    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Gives an address wei, as a faucet of a test network would. */
    public synchronized void credit(String address, BigInteger wei) {
        ether.put(key(address), etherOf(address).add(wei));
    }

    /** Registers a token contract (if new) and gives an owner some of its units. */
    public synchronized void mint(String contract, String owner, BigInteger units) {
        Map<String, BigInteger> book = book(contract);
        book.put(key(owner), tokenOf(contract, owner).add(units));
    }

    public synchronized BigInteger etherOf(String address) {
        BigInteger b = ether.get(key(address));
        return b == null ? BigInteger.ZERO : b;
    }

    public synchronized BigInteger tokenOf(String contract, String owner) {
        BigInteger b = book(contract).get(key(owner));
        return b == null ? BigInteger.ZERO : b;
    }

    /** The hashes of the raw transactions received, in order. */
    public synchronized List<String> sentTransactions() {
        return new ArrayList<>(sent);
    }

    private Map<String, BigInteger> book(String contract) {
        Map<String, BigInteger> book = tokens.get(key(contract));
        if (book == null) {
            book = new HashMap<>();
            tokens.put(key(contract), book);
        }
        return book;
    }

    private static String key(String address) {
        return Numeric.cleanHexPrefix(address).toLowerCase();
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        JsonObject request = new JsonParser().parse(body.toString("UTF-8")).getAsJsonObject();
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        response.add("id", request.get("id"));
        try {
            response.add("result", call(request.get("method").getAsString(), request.getAsJsonArray("params")));
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", -32000);
            error.addProperty("message", String.valueOf(e.getMessage()));
            response.add("error", error);
        }
        byte[] out = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private synchronized JsonElement call(String method, JsonArray params) {
        switch (method) {
            case "eth_getBalance":
                // The block argument is ignored; a real node answers for the block asked.
                return hex(etherOf(params.get(0).getAsString()));
            case "eth_getTransactionCount":
                return hex(nonce(params.get(0).getAsString()));
            case "eth_gasPrice":
                return hex(GAS_PRICE);
            case "eth_blockNumber":
                return hex(BigInteger.valueOf(block));
            case "net_version":
                return new com.google.gson.JsonPrimitive("3");
            case "eth_call": {
                JsonObject tx = params.get(0).getAsJsonObject();
                String data = Numeric.cleanHexPrefix(tx.get("data").getAsString());
                if (!data.startsWith(BALANCE_OF)) {
                    throw new IllegalArgumentException("unsupported call " + data.substring(0, Math.min(8, data.length())));
                }
                String owner = data.substring(8 + 24, 8 + 64);
                return new com.google.gson.JsonPrimitive(Numeric.toHexStringWithPrefixZeroPadded(tokenOf(tx.get("to").getAsString(), owner), 64));
            }
            case "eth_sendRawTransaction":
                return new com.google.gson.JsonPrimitive(apply(params.get(0).getAsString()));
            case "eth_getTransactionReceipt": {
                JsonObject receipt = receipts.get(params.get(0).getAsString());
                return receipt == null ? JsonNull.INSTANCE : receipt;
            }
            default:
                throw new IllegalArgumentException("unsupported method " + method);
        }
    }

    private BigInteger nonce(String address) {
        BigInteger n = nonces.get(key(address));
        return n == null ? BigInteger.ZERO : n;
    }

    private String apply(String rawHex) {
        byte[] raw = Numeric.hexStringToByteArray(rawHex);
        String hash = Numeric.toHexString(Hash.sha3(raw));
        List<RlpType> values = ((RlpList) RlpDecoder.decode(raw).getValues().get(0)).getValues();
        BigInteger nonce = number(values.get(0));
        BigInteger gasPrice = number(values.get(1));
        String to = Numeric.toHexStringNoPrefix(((RlpString) values.get(3)).getBytes());
        BigInteger value = number(values.get(4));
        String data = Numeric.toHexStringNoPrefix(((RlpString) values.get(5)).getBytes());
        byte v = ((RlpString) values.get(6)).getBytes()[0];
        byte[] r = pad(((RlpString) values.get(7)).getBytes());
        byte[] s = pad(((RlpString) values.get(8)).getBytes());
        String from;
        try {
            byte[] unsigned = RlpEncoder.encode(new RlpList(values.subList(0, 6)));
            from = Keys.getAddress(Sign.signedMessageToKey(unsigned, new Sign.SignatureData(v, r, s)));
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid signature");
        }
        // Only the exact next nonce is taken; a real node also accepts a higher one and queues it.
        if (!nonce.equals(nonce(from))) {
            throw new IllegalArgumentException("nonce too low");
        }
        nonces.put(key(from), nonce.add(BigInteger.ONE));
        sent.add(hash);
        // Always 21000 gas at the signed price, whatever the gas limit; a real node charges the
        // gas used, which a token transfer exceeds.
        BigInteger fee = gasPrice.multiply(BigInteger.valueOf(21000));
        // A sender who can't pay gets a status-0 receipt here; a real node rejects the transaction
        // outright.
        boolean ok = etherOf(from).compareTo(value.add(fee)) >= 0;
        if (ok && data.startsWith(TRANSFER)) {
            String toOwner = data.substring(8 + 24, 8 + 64);
            BigInteger units = new BigInteger(data.substring(8 + 64, 8 + 128), 16);
            ok = tokenOf(to, from).compareTo(units) >= 0;
            if (ok) {
                book(to).put(key(from), tokenOf(to, from).subtract(units));
                book(to).put(key(toOwner), tokenOf(to, toOwner).add(units));
            }
        }
        // A failed token transfer costs nothing here; a real node still takes a reverted
        // transaction's fee.
        if (ok) {
            ether.put(key(from), etherOf(from).subtract(value).subtract(fee));
            ether.put(key(to), etherOf(to).add(value));
        }
        block++;
        JsonObject receipt = new JsonObject();
        receipt.addProperty("transactionHash", hash);
        receipt.addProperty("transactionIndex", "0x0");
        receipt.addProperty("blockHash", Numeric.toHexString(Hash.sha3(BigInteger.valueOf(block).toByteArray())));
        receipt.addProperty("blockNumber", hex(BigInteger.valueOf(block)).getAsString());
        receipt.addProperty("cumulativeGasUsed", "0x5208");
        receipt.addProperty("gasUsed", "0x5208");
        receipt.addProperty("from", "0x" + from);
        receipt.addProperty("to", "0x" + to);
        receipt.add("contractAddress", JsonNull.INSTANCE);
        receipt.add("logs", new JsonArray());
        receipt.addProperty("logsBloom", "0x" + new String(new char[512]).replace('\0', '0'));
        receipt.addProperty("status", ok ? "0x1" : "0x0");
        receipts.put(hash, receipt);
        return hash;
    }

    private static BigInteger number(RlpType type) {
        byte[] b = ((RlpString) type).getBytes();
        return b.length == 0 ? BigInteger.ZERO : new BigInteger(1, b);
    }

    private static byte[] pad(byte[] b) {
        if (b.length == 32) {
            return b;
        }
        byte[] out = new byte[32];
        System.arraycopy(b, 0, out, 32 - b.length, b.length);
        return out;
    }

    private static com.google.gson.JsonPrimitive hex(BigInteger n) {
        return new com.google.gson.JsonPrimitive(Numeric.toHexStringWithPrefix(n));
    }
}
