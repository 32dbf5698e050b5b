// Stand-in for the kickflip fork's io.kickflip.sdk.exception.KickflipException: a broadcast error.
package io.kickflip.sdk.exception;

import java.io.IOException;

public class KickflipException extends IOException {
    public KickflipException(String message) {
        super(message);
    }
}
