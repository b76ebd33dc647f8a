package com.xiaomi.mipush.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Xiaomi push SDK's command message under the obfuscated name the app imports
 * (com.xiaomi.mipush.sdk.j); no registry serves the SDK. a() is the command, b() its arguments,
 * c() the result code (0 for success) and d() the reason.
 */
public class j {

    private final String command;
    private final List<String> arguments;
    private final long resultCode;
    private final String reason;

    public j(String command, List<String> arguments, long resultCode, String reason) {
        this.command = command;
        this.arguments = arguments == null ? new ArrayList<String>() : arguments;
        this.resultCode = resultCode;
        this.reason = reason;
    }

    public String a() {
        return command;
    }

    public List<String> b() {
        return arguments;
    }

    public long c() {
        return resultCode;
    }

    public String d() {
        return reason;
    }

    @Override
    public String toString() {
        return "command={" + command + "}, resultCode={" + resultCode + "}, reason={" + reason
                + "}, arguments={" + arguments + "}";
    }
}
