/*
 * Plain host-and-port bean; port is a boxed Integer, so it stays null when the parsed data has no
 * port.
 */
package com.belvinia.im.base;

/**
 * 集群中一台正在运行的服务器（master 返回的 known_servers 列表项）：host 和 port.
 */
public class RunningServer {
    private String  host;
    private Integer port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
