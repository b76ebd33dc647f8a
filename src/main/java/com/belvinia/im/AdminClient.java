/*
 * Wraps the admin calls about, home, ping and stop around the get methods inherited from
 * BasicClient, each parsed into a Result of the type held by one of the Gson TypeToken constants
 * below. The home and ping calls read an Admin body and turn it into a Result<String> that keeps
 * the code and carries only the message. Each call comes in two forms: one with no server list,
 * and one that builds a one-element RunningServer list from an ip and port and passes it to the
 * get overload that takes a list.
 */
package com.belvinia.im;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.belvinia.im.base.BasicClient;
import com.belvinia.im.base.RunningServer;
import com.belvinia.im.config.IMClientServiceURL;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AdminClient extends BasicClient {

    /**
     * Each anonymous TypeToken subclass keeps its generic argument, so the parser gets the full
     * Result<RunningServer> type rather than a raw Result.
     */
    protected static final Type SERVER_TYPE = new TypeToken<Result<RunningServer>>() {
    }.getType();

    protected static final Type BOOLEAN_TYPE = new TypeToken<Result<Boolean>>() {
    }.getType();

    protected static final Type ADMIN_TYPE = new TypeToken<Result<Admin>>() {
    }.getType();

    public Result<RunningServer> about() throws IOException {
        return get(IMClientServiceURL.ABOUT, SERVER_TYPE);
    }

    public Result<String> home() throws IOException {
        // Returns null when get returns null; otherwise copies the code and replaces the Admin
        // body with its message string.
        Result<Admin> admin = get(IMClientServiceURL.HOME, ADMIN_TYPE);
        Result<String> string = null;
        if (admin != null) {
            string = new Result<String>();
            string.setCode(admin.getCode());
            string.setResp(admin.getResp().getMessage());
        }
        return string;
    }

    public Result<String> home(String ip, Integer port) throws IOException {
        // The list holds exactly this one host and port, so the list-taking get overload is given
        // a single target instead of whatever the no-list overload uses.
        List<RunningServer> servers = new ArrayList<RunningServer>();
        RunningServer server = new RunningServer();
        server.setHost(ip);
        server.setPort(port);
        servers.add(server);
        Result<Admin> admin = get(servers, IMClientServiceURL.HOME, ADMIN_TYPE);
        Result<String> string = null;
        if (admin != null) {
            string = new Result<String>();
            string.setCode(admin.getCode());
            string.setResp(admin.getResp().getMessage());
        }
        return string;
    }

    public Result<String> ping() throws IOException {
        // Same reshaping as home(): null stays null, otherwise the code is kept and the body is
        // reduced to its message.
        Result<Admin> admin = get(IMClientServiceURL.PING, ADMIN_TYPE);
        Result<String> string = null;
        if (admin != null) {
            string = new Result<String>();
            string.setCode(admin.getCode());
            string.setResp(admin.getResp().getMessage());
        }
        return string;
    }

    public Result<String> ping(String ip, Integer port) throws IOException {
        List<RunningServer> servers = new ArrayList<RunningServer>();
        RunningServer server = new RunningServer();
        server.setHost(ip);
        server.setPort(port);
        servers.add(server);
        Result<Admin> admin = get(servers, IMClientServiceURL.PING, ADMIN_TYPE);
        Result<String> string = null;
        if (admin != null) {
            string = new Result<String>();
            string.setCode(admin.getCode());
            string.setResp(admin.getResp().getMessage());
        }
        return string;
    }

    public Result<Boolean> stop() throws IOException {
        // The empty JsonObject selects the get overload that takes a JSON argument; stop reads a
        // Boolean result rather than an Admin body.
        JsonObject json = new JsonObject();

        return get(IMClientServiceURL.STOP, BOOLEAN_TYPE, json);
    }

    public Result<Boolean> stop(String ip, Integer port) throws IOException {
        List<RunningServer> servers = new ArrayList<RunningServer>();
        RunningServer server = new RunningServer();
        server.setHost(ip);
        server.setPort(port);
        servers.add(server);
        JsonObject json = new JsonObject();
        return get(servers, IMClientServiceURL.STOP, BOOLEAN_TYPE, json);
    }

    /**
     * Shape of home and ping reply bodies; only message is read, and it becomes the body of the
     * returned Result<String>.
     */
    private class Admin {
        private String              message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

    }
}
