package com.belvinia.im;

import android.util.Log;

import com.belvinia.im.base.BaseObject;
import com.belvinia.im.base.ClusterInfo;
import com.belvinia.im.base.RunningServer;
import com.belvinia.im.config.Constant;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 客户端程序的功能：
 * （1）当客户端的token有效时不断的与messages进行长连接(包括失败后的自动重连)；
 * （2）当token失效时只有当stateHander已经注册的情况下才会通知其token失效；
 * （3）长连接成功后实现发送消息队列的消息，并且接收到服务器消息后通知messageHander已经注册的处理者去处理；
 */
public class IMClient extends BaseObject {
    /**
     * 推送客户端核心代码，一个进程只实现一个实例 .
     */
    private static IMClient imClient;

    /**
     * 初始化Token接口 .
     */
    private        StateHander        stateHander;
    /**
     * 消息推送接口信息注册 .
     */
    private        Map<String,
            MessageHander>            messageHanders = new ConcurrentHashMap<String, MessageHander>();

    /**
     * WebSocket连接 .
     */
    private volatile WebSocketClient      wsc;
    /**
     * Source of message hosts; initWSC reads it and reloads it once when it has none.
     */
    private ClusterInfo                   clusterInfo    = ClusterInfo.getInstance();
    private String                        token;
    /**
     * Written in onMessage on the socket's callback thread and read by MonitorReconnect on a pool
     * thread, hence volatile. It is 0 after a pong, welcome or pushed message, and
     * MESSAGE_TYPE_INVALID_TOKEN after an invalid-token reply.
     */
    private volatile int                  tokenState;
    private String                        wsc_url;
    /**
     * Null until the first open(). The loops end by checking isShutdown at the top of each pass:
     * shutdownNow in close() interrupts their sleep or take, the exception is caught, and the next
     * check returns.
     */
    private ExecutorService               executorService;
    /**
     * debug .
     */
    public static boolean                         isDebuge       = false;


    /**
     * Holds at most 20 messages. addFirst and addLast throw IllegalStateException when it is full,
     * while offerFirst returns false and the message is not queued.
     */
    private BlockingDeque<Message>        messageQueue   = new LinkedBlockingDeque<Message>(20);

    /**
     * 无效token第几次提示 .
     */
    private volatile int                  token_num      = 1;


    /**
     * Backoff unit in seconds: the n-th consecutive reconnect attempt waits n*6 s, and an open
     * connection is rechecked every 12 s by day or 24 s at night.
     */
    private int                           reconnectDelayUnitSeconds = 6;
    /**
     * 重连计数，用于计算重连前的等待时间 .
     */
    private int                           s_coefficient  = 0;

    /**
     * 计时器最大自增量 .
     */
    private int                           max_s_coefficient = 10;

    /**
     * 启动推送：首次调用或close()之后启动重连监控、消息队列和心跳线程，否则重新建立连接.
     */
    private void open() {
        Log.i("open", "open()……");
        // First call, or first call after close(): a new three-thread pool, one thread per loop.
        // No socket is opened here; MonitorReconnect calls initWSC on its first pass because wsc
        // is null, or because a socket left closed by close() is no longer open.
        if (executorService == null || executorService.isShutdown()) {
            Log.i("open", "executorService == null");
            executorService = Executors.newFixedThreadPool(3);
            if (executorService instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor poolExecutor = (ThreadPoolExecutor) executorService;
                // A freshly created pool reports 0 active threads, so the three loops are
                // submitted right after creation.
                int size = poolExecutor.getActiveCount();
                if (size == 0) {
                    executorService.execute(new MonitorReconnect());
                    executorService.execute(new MonitorMessageQueue());
                    executorService.execute(new SendPingMsg());
                }
            }
        } else {
            Log.i("open", "executorService != null");
            // The pool is already running, so the connection is replaced at once, as after a new
            // token. The old socket is closed here so it goes down even when initWSC then finds no
            // token or host and builds nothing.
            if (wsc != null) {
                wsc.close();
            }
            initWSC();
        }
    }

    /**
     * 确保只有一个连接在维护
     */
    private synchronized void initWSC() {
        // Cleared first, so a missing token or an empty host list leaves it null and no new socket
        // is created.
        wsc_url = null;
        if (this.token != null && !"".equals(this.token)) {
            List<RunningServer> messageHosts = clusterInfo.getMessageHosts();
            if (messageHosts == null || messageHosts.size() == 0) {
                // Reloaded only when no hosts are known; a second empty list leaves wsc_url null.
                clusterInfo.reloadClusterInfo();
                messageHosts = clusterInfo.getMessageHosts();
            }
            if (messageHosts != null && messageHosts.size() != 0) {
                for (RunningServer server : messageHosts) {
                    if (server != null) {
                        wsc_url = "ws://" + server.getHost() + ":" + server.getPort() + "/messages?" + this.token;
                        break;
                    }
                }
            }
        }
        Log.i("initWSC", "initWSC wsc_url " + (wsc_url == null ? "null" : "set"));
        if (wsc_url != null && !"".equals(wsc_url)) {
            try {
                // Done inside this synchronized method, so a retry from MonitorReconnect and an
                // open() from setToken cannot both install a socket and leave two connections
                // live.
                if (wsc != null) {
                    wsc.close();
                }
                wsc = new WebSocketClient(new URI(wsc_url)) {

                    @Override
                    public void onOpen(ServerHandshake serverHandshake) {
                        Log.i("msg", "onOpen");

                    }

                    @Override
                    public void onMessage(String s) {
                        Log.i("msg", "onMessage");
                        if (s != null) {
                            Log.i("msg", "message=" + s);
                            // A body whose message_type is null is parsed but otherwise ignored.
                            Message msg = gson.fromJson(s, Message.class);
                            Integer msg_type = msg.getMessage_type();
                            if (msg_type != null) {
                                int type = msg_type.intValue();
                                switch (type) {
                                    // Pong and welcome only confirm that the token is accepted,
                                    // which clears an earlier invalid mark.
                                    case Constant.MESSAGE_TYPE_PONG: {
                                        tokenState = 0;
                                        break;
                                    }
                                    case Constant.MESSAGE_TYPE_WELCOME: {
                                        tokenState = 0;
                                        break;
                                    }
                                    // Marks the token invalid so MonitorReconnect stops
                                    // reconnecting and switches to timed reminders; the handler is
                                    // also told once right here.
                                    case Constant.MESSAGE_TYPE_INVALID_TOKEN: {
                                        tokenState = Constant.MESSAGE_TYPE_INVALID_TOKEN;
                                        if (stateHander != null) {
                                            stateHander.stateChage(Constant.MESSAGE_TYPE_INVALID_TOKEN);
                                        }
                                        break;
                                    }
                                    // Any other type counts as a pushed message: every registered
                                    // handler gets it, and a chat push is then acknowledged by its
                                    // id.
                                    default: {
                                        tokenState = 0;
                                        Iterator<MessageHander> iterator = messageHanders.values().iterator();
                                        while (iterator.hasNext()) {
                                            iterator.next().handle(msg);
                                        }
                                        if (type == Constant.MESSAGE_TYPE_CHAT_PUSH) {
                                            ackMsg(msg);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Errors and closes trigger nothing here; MonitorReconnect sees the non-open
                    // state on its next pass and reconnects.
                    @Override
                    public void onError(Exception e) {
                        Log.i("msg", "onError");
                    }

                    @Override
                    public void onClose(int i, String s, boolean b) {
                        Log.i("msg", "onClose");

                    }
                };
                // connect() does not wait for the handshake; the other loops learn the outcome by
                // polling getReadyState.
                wsc.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 回复服务器消息已收到.
     */
    private void ackMsg(Message message) {
        // Queues an ack that carries only the ack type and the original id; a push with no type or
        // id gets no ack. addLast puts it behind queued messages, while pings go ahead of them.
        if (message != null) {
            if (message.getMessage_type() != null) {
                if (message.getId() != null) {
                    Message ack_msg = new Message();
                    ack_msg.setMessage_type(Constant.MESSAGE_TYPE_CHAT_PUSH_ACK);
                    ack_msg.setId(message.getId());
                    messageQueue.addLast(ack_msg);
                }
            }
        }
    }

    /**
     * 单例获取方法
     */
    public synchronized static IMClient getInstance() {
        if (imClient == null) {
            imClient = new IMClient();
        }
        return imClient;
    }

    private IMClient() {

    }

    /**
     * Closes the socket and stops all three loops. The token, the handlers and any queued messages
     * are kept, so a later setToken calls open, which sees the shut-down pool and starts fresh
     * loops.
     */
    public void close() {
        Log.i("msg", "close()");
        if (wsc != null) {
            wsc.close();
        }
        if (executorService != null) {
            executorService.shutdownNow();
        }
    }

    /**
     * 消息推送监听接口注册功能
     * 
     * @param messageName
     *            接口名称
     * @param messageHander
     *            接口方法的调用
     */
    public void addMessageHander(String messageName, MessageHander messageHander) {
        // Handlers are keyed by name, so registering again under the same name replaces the
        // earlier handler; a null name or handler is ignored.
        if (messageName != null) {
            if (messageHander != null) {
                messageHanders.put(messageName, messageHander);
            }
        }
    }

    /**
     * 初始化 IMToken接口方法调用
     */
    public void addStateHander(StateHander stateHander) {
        // Only one state handler is kept, and null does not clear it.
        if (stateHander != null) {
            this.stateHander = stateHander;
        }
    }

    /**
     * 初始化token分别赋值给心跳包
     */
    public synchronized void setToken(final String token) {
        Log.i("setToken", "token updated");
        this.token = token;
        // open runs on its own thread so the caller does not wait for initWSC, which may reload
        // cluster info and close the old socket; each call starts another thread.
        new Thread("Thread_setToken") {
            @Override
            public void run() {
                open();
            }
        }.start();
    }

    /**
     * @return 是否开启了debug模式.
     */
    public static boolean isDebuge() {
        return isDebuge;
    }

    /**
     * 设置Debug属性.
     */
    public static void setIsDebuge(boolean isDebuge) {
        IMClient.isDebuge = isDebuge;
    }

    /**
     *判断当前是不是深夜.
     * 
     * @return true：深夜 or false
     */
    private boolean inNight() {
        // Formatted in the device's default time zone. Hours 8 through 22 count as day, so 22:59
        // is day and 23:00 to 07:59 is night.
        long millis = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("HH"); // 日期格式
        String hour = sdf.format(millis); // 日期转换成字符串
        int hour_int = Integer.parseInt(hour);
        if (hour_int >= 8 && hour_int < 23) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 消息队列处理类，按照顺序处理.
     */
    class MonitorMessageQueue implements Runnable {

        public void run() {
            for (;;) {
                if (executorService.isShutdown()) {
                    return;
                }
                try {
                    // take blocks until a message arrives. If the socket is not open, the message
                    // goes back to the head so order is kept, and the loop waits 6 s, or 12 s at
                    // night, before trying again.
                    Message msg = messageQueue.take();
                    // The message goes on the wire as its toString() text.
                    String msg_ = msg.toString();
                    if (wsc != null && wsc.getReadyState().equals(WebSocket.READYSTATE.OPEN)) {
                        wsc.send(msg_);
                        Log.i("MonitorMessageQueue", "MonitorMessageQueue send:  msg_=" + msg_);
                    } else {
                        // If another thread filled the queue after take, offerFirst returns false
                        // and this message is not re-queued.
                        messageQueue.offerFirst(msg);
                        if (inNight()) {
                            Thread.sleep(12000);
                        } else {
                            Thread.sleep(6000);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 自动重连的时间控制机制：未连接时按递增的等待时间重连，超过最大次数后暂停5分钟（深夜10分钟）。
     * 无效token提示规则是：前3次各提示间隔为1分钟，之后暂停10分钟再重新计数 .
     */
    class MonitorReconnect implements Runnable {

        /**
         * Worked backoff: attempt n waits n*6 s, so 6, 12, up to 60 s at n=10, which is 330 s in
         * total; the 11th attempt resets the count to 0 and pauses 5 minutes, or 10 at night. Each
         * branch below sleeps, so one pass of the loop makes at most one attempt.
         */
        public void run() {
            for (;;) {
                if (executorService.isShutdown()) {
                    return;
                }
                // No socket yet, as on the first pass after open(): connect, then back off.
                if (wsc == null) {
                    Log.i("MonitorReconnect", "wsc == null  s_coefficient=" + s_coefficient);
                    initWSC();
                    // Incremented after the attempt, so the first wait is 1*6 = 6 s.
                    s_coefficient++;
                    try {
                        if (s_coefficient > max_s_coefficient) {
                            Log.i("MonitorReconnect", "暂停至少5分钟：s_coefficient > max_s_coefficient=" + s_coefficient);
                            s_coefficient = 0;
                            if (inNight()) {
                                try {
                                    Thread.sleep(600000); // 10分钟
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    Thread.sleep(300000); // 5分钟
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Log.i("MonitorReconnect", "wsc==null ：s_coefficient * six * 1000 =" + (s_coefficient * reconnectDelayUnitSeconds)
                                                      + "秒 ：：s_coefficient=" + s_coefficient);
                            Thread.sleep(s_coefficient * reconnectDelayUnitSeconds * 1000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (wsc.getReadyState().equals(WebSocket.READYSTATE.OPEN)) {
                    Log.i("MonitorReconnect", "wsc.getReadyState() = WebSocket.READYSTATE.OPEN");
                    try {
                        if (inNight()) {
                            Thread.sleep((reconnectDelayUnitSeconds * 4) * 1000); // 深夜24秒
                        } else {
                            Thread.sleep((reconnectDelayUnitSeconds * 2) * 1000); // 白天12秒
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (tokenState == Constant.MESSAGE_TYPE_INVALID_TOKEN) {
                    Log.i("MonitorReconnect", "tokenState == 52  wsc.getReadyState()=" + wsc.getReadyState()
                                              + " token_num=" + token_num);
                    if (stateHander != null) {
                        if (token_num <= 3) {
                            Log.i("MonitorReconnect", "stateHander.stateChage ");
                            stateHander.stateChage(Constant.MESSAGE_TYPE_INVALID_TOKEN);
                        }
                    }
                    if (token_num <= 3) {
                        try {
                            Thread.sleep(60000); // 1分钟
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Thread.sleep(600000); // 10分钟
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Set to 0 so the increment below makes it 1 and a new round of three
                        // reminders starts.
                        token_num = 0;
                    }
                    token_num++;
                } else {
                    Log.i("MonitorReconnect", "tokenState != 52  wsc.getReadyState()= " + wsc.getReadyState()
                                              + "  s_coefficient=" + s_coefficient);
                    initWSC();
                    s_coefficient++;
                    try {
                        if (s_coefficient > max_s_coefficient) {
                            Log.i("MonitorReconnect", "暂停至少5分钟：s_coefficient > max_s_coefficient=" + s_coefficient);
                            s_coefficient = 0;
                            if (inNight()) {
                                try {
                                    Thread.sleep(600000); // 10分钟
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    Thread.sleep(300000); // 5分钟
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Log.i("MonitorReconnect", "暂停 ：s_coefficient * six * 1000 =" + (s_coefficient * reconnectDelayUnitSeconds)
                                                      + "秒 ：：s_coefficient=" + s_coefficient);
                            Thread.sleep(s_coefficient * reconnectDelayUnitSeconds * 1000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * 定时往消息队列插入一个心跳包ping.
     */
    class SendPingMsg implements Runnable {
        /**
         * Pings are queued only while the socket is open, every 60 s by day or 120 s at night.
         */
        public void run() {
            for (;;) {
                if (executorService.isShutdown()) {
                    return;
                }
                if (wsc != null && wsc.getReadyState().equals(WebSocket.READYSTATE.OPEN)) {
                    Log.i("SendPingMsg", "Message.PING");
                    // addFirst puts the ping ahead of waiting messages; on a full queue it throws,
                    // the catch below absorbs it, and the loop sleeps and continues.
                    messageQueue.addFirst(Message.PING);
                }
                try {
                    if (inNight()) {
                        Thread.sleep(120000);
                    } else {
                        Thread.sleep(60000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
