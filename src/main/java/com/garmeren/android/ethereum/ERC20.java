package com.garmeren.android.ethereum;

import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.RemoteCall;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.tx.Contract;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;

/**
 * An ERC20 token contract already on the chain, called through web3j: its balanceOf call and its
 * transfer transaction.
 */
public class ERC20 extends Contract {

    protected ERC20(String contractAddress, Web3j web3j, Credentials credentials, BigInteger gasPrice, BigInteger gasLimit) {
        // The binary is empty because the contract is only loaded at an existing address, never
        // deployed.
        super("", contractAddress, web3j, credentials, gasPrice, gasLimit);
    }

    public static ERC20 load(String contractAddress, Web3j web3j, Credentials credentials, BigInteger gasPrice, BigInteger gasLimit) {
        return new ERC20(contractAddress, web3j, credentials, gasPrice, gasLimit);
    }

    /**
     * A read-only call that costs no gas. The amount is in the token's smallest unit, so with 18
     * decimals one token reads as 10^18.
     */
    public RemoteCall<BigInteger> balanceOf(String owner) {
        Function function = new Function("balanceOf",
                Arrays.<Type>asList(new Address(owner)),
                Arrays.<TypeReference<?>>asList(new TypeReference<Uint256>() {
                }));
        // Decodes the single uint256 output into a BigInteger.
        return executeRemoteCallSingleValueReturn(function, BigInteger.class);
    }

    /**
     * Sends a transaction signed with the credentials, at the gas price and limit given to load.
     * value is in the smallest unit.
     */
    public RemoteCall<TransactionReceipt> transfer(String to, BigInteger value) {
        // The output list is empty, so the contract's returned boolean is not decoded; the outcome
        // shows only in the receipt.
        Function function = new Function("transfer",
                Arrays.<Type>asList(new Address(to), new Uint256(value)),
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }
}
