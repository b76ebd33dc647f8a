/*
 * Runs each group of server paths through the app's own api classes, with exec() waiting for the
 * request and then the main-thread result handling, so local state (session, settings, message
 * store) can be checked next to the server's answer. ApiCalls.member() and seed() switch the
 * logged-in account, and every later api call runs as whoever logged in last, so the order of
 * those calls inside a test decides who sends what. Server-only steps (paying an order, acting as
 * another account, reading pushes) go straight to ApiServer. waitForLog() polls the server log for
 * calls the app makes without handing back a task.
 */
package me.jaldavan.api;

import org.junit.Test;

import java.time.LocalDate;
import java.time.Period;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.JobTest;
import me.jaldavan.ServerClock;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.app.SettingsManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.model.bean.EventBean;
import me.jaldavan.model.bean.HobbyBean;
import me.jaldavan.model.bean.MatchTimeBean;
import me.jaldavan.model.bean.PassportBean;
import me.jaldavan.model.bean.PayProductBean;
import me.jaldavan.model.bean.SettingConfigBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.discover.CarefullyCategoryBean;
import me.jaldavan.model.bean.message.Message;
import me.jaldavan.model.bean.message.TextMessage;
import me.jaldavan.stub.server.ApiServer;

import static me.jaldavan.api.ApiCalls.app;
import static me.jaldavan.api.ApiCalls.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The server's groups of paths through the app's own api classes: a round trip that changes
 * state and reads it back, and an error answer the app handles. Registration, hearts, lists,
 * chat screens, profile edits and posts are tested from their screens by the job tests.
 */
public class ApiServerPathsTest extends JobTest {

    @Test
    public void identityFeeAndRealNameCheck() throws Exception {
        // A new account is logged in by SMS code, so its identity fee is still unpaid.
        ApiCalls.member("13900000801");
        PaymentApi pay = new PaymentApi(app());
        PayProductBean product = exec(pay.getAuthProduct(false)).getParcelable("product");
        ApiResult order = exec(pay.getAlipayCharge(product.getId(), 0));
        String orderNo = order.getString("orderNo");
        assertTrue(order.getString("payInfo").contains(orderNo));
        // Before the order is paid, its state reads unpaid, and an order number the server never
        // issued answers 70001.
        assertFalse(exec(pay.getOrderState(orderNo, false)).getBoolean("paySuccess"));
        assertEquals(70001, exec(pay.getOrderState("O-none", false)).getCode());

        // Billing is not rebuilt: the test pays the order.
        assertTrue(ApiServer.markOrderPaid(orderNo));
        // Once the server marks the order paid, the state query reports it and the session's
        // registration step records the payment; a second charge for the same fee then answers
        // 21021.
        assertTrue(exec(pay.getOrderState(orderNo, false)).getBoolean("paySuccess"));
        assertTrue(UserSession.getRegStep().isPay());
        assertEquals(21021, exec(pay.getAlipayCharge(product.getId(), 0)).getCode());

        // A number of the right form whose check digit is wrong fails and costs a try.
        UserApi user = new UserApi(app());
        // The check digit comes from weighting the first 17 digits: for 11010519900307123 the sum
        // is 190, 190 % 11 = 3, and "10X98765432" gives '9' at index 3, so the number ending in 8
        // is wrong and the one ending in 9 is right.
        ApiResult wrong = exec(user.updateIdCard("张三", "110105199003071238", false, false));
        assertEquals(21010, wrong.getCode());
        assertEquals(2, wrong.getInt("identityCount"));
        ApiResult right = exec(user.updateIdCard("张三", "110105199003071239", false, false));
        assertTrue(right.getMessage(), right.isSuccess());
        // The accepted check shows both in the session and in a fresh step read from the server.
        assertEquals(1, UserSession.getRegStep().getIdCardState());
        assertEquals(1, exec(user.getUserStep(false)).<me.jaldavan.model.bean.RegStep>getParcelable("step").getIdCardState());

        // The same number cannot serve a second account.
        ApiCalls.member("13900000802");
        // The second account pays its fee first, as the first did, so the reused number is what
        // the server refuses.
        String second = exec(pay.getAlipayCharge(product.getId(), 0)).getString("orderNo");
        ApiServer.markOrderPaid(second);
        assertEquals(21012, exec(user.updateIdCard("李四", "110105199003071239", false, false)).getCode());
    }

    @Test
    public void dailyMatch() throws Exception {
        User me = ApiCalls.seed("13800000006");
        MatchApi match = new MatchApi(app());
        // The match's uid is "MC_" followed by the partner's uid, and its system time agrees with
        // the synced server clock to within 5 s.
        MatchTimeBean mine = exec(match.requestMatch(false, false)).getParcelable("MatchTimeBean");
        assertTrue(mine.getUid().startsWith("MC_"));
        assertEquals(mine.getSystemTime(), ServerClock.getInstance().currentTimeMillis(), 5000);
        String partner = mine.getUid().substring(3);
        ApiResult first = exec(match.sendGoodImpress(mine.getUid()));
        assertTrue(first.isSuccess());
        // A one-sided heart is not yet mutual, and a heart aimed at this account's own uid answers
        // 40011.
        assertFalse(first.getBoolean("isBothGoodImpress"));
        assertEquals(40011, exec(match.sendGoodImpress("MC_" + me.getUid())).getCode());

        // Seed accounts are logged in one after another until the partner is reached; break leaves
        // the session as the partner, and the next assert fails if none of the three was it.
        for (String phone : new String[]{"13800000001", "13800000002", "13800000003"}) {
            if (ApiCalls.seed(phone).getUid().equals(partner)) {
                break;
            }
        }
        assertEquals(partner, UserSession.getUid());
        MatchTimeBean theirs = exec(match.requestMatch(false, false)).getParcelable("MatchTimeBean");
        // The partner's match points back at this account with the same start time, and its heart
        // makes the pair mutual.
        assertEquals("MC_" + me.getUid(), theirs.getUid());
        assertEquals(mine.getStartTime(), theirs.getStartTime());
        assertTrue(exec(match.sendGoodImpress(theirs.getUid())).getBoolean("isBothGoodImpress"));
        assertTrue(MatchApi.isGoodImpress());
    }

    @Test
    public void messagesBetweenTwoAccounts() throws Exception {
        User bob = ApiCalls.member("13900000803");
        // ann logs in last, so she sends; setUser(bob) names the other side of the chat.
        User ann = ApiCalls.member("13900000804");
        MessageApi messages = new MessageApi(app());
        TextMessage text = Message.getInstance(Message.MESSAGE_TYPE_TEXT);
        text.setText("你好，周末有空吗？");
        text.setSendByMe(true);
        text.setUser(bob);
        assertTrue(exec(messages.send(text)).isSuccess());
        // A sent message ends at progress 100 and carries the id the server gave it.
        assertEquals(100, text.getSendProgress());
        assertNotNull(text.getId());

        TextMessage toSelf = Message.getInstance(Message.MESSAGE_TYPE_TEXT);
        toSelf.setText("自己");
        toSelf.setUser(ann);
        // A message to the sender's own account answers 10002, and its progress is set to -1.
        assertEquals(10002, exec(messages.send(toSelf)).getCode());
        assertEquals(-1, toSelf.getSendProgress());

        // Logging back in as bob makes the message his to fetch; the first fetch stores it locally
        // under ann's uid and counts it, and a second fetch finds nothing new.
        ApiCalls.member("13900000803");
        assertEquals(1, exec(messages.getUnreadChatMessageList(false)).getInt("count"));
        List<Message> chat = MessageDao.getChatMessages(ann.getUid(), Message.MESSAGE_TYPE_TEXT, 10);
        assertEquals(1, chat.size());
        assertEquals("你好，周末有空吗？", ((TextMessage) chat.get(0)).getText());
        assertEquals(text.getId(), chat.get(0).getId());
        assertEquals(0, exec(messages.getUnreadChatMessageList(false)).getInt("count"));
        assertTrue(exec(messages.setMessagesReadByIds(ann.getUid(), false)).isSuccess());
        // Marking ann's chat read on the server clears the local unread count too.
        assertEquals(0, MessageDao.countUnreadForChat(ann.getUid()));
        assertTrue(exec(messages.checkCanChat(ann.getUid())).getBoolean("canChat"));
    }

    @Test
    public void clientSettingsAndInvitation() throws Exception {
        User inviter = ApiCalls.member("13900000805");
        ApiCalls.member("13900000806");
        AppApi api = new AppApi(app());
        assertTrue(exec(api.getClientConfig(false)).isSuccess());
        assertTrue(SettingsManager.getConfig().isEnableChatNotify());
        assertFalse(SettingsManager.getConfig().isLoadSmallImage());
        // Both flags are flipped from their defaults and sent; the local config is then reset, so
        // the values read back can only have come from the server.
        SettingConfigBean changed = SettingsManager.getConfig().setEnableChatNotify(false).setLoadSmallImage(true);
        assertTrue(exec(api.updateClientConfig(changed, false)).isSuccess());
        SettingsManager.saveConfig(new SettingConfigBean());
        assertTrue(exec(api.getClientConfig(false)).isSuccess());
        assertFalse(SettingsManager.getConfig().isEnableChatNotify());
        // Heart notifications were never changed, so they keep their default.
        assertTrue(SettingsManager.getConfig().isEnableHeartNotify());
        assertTrue(SettingsManager.getConfig().isLoadSmallImage());

        // An invitation code is the inviter's uid minus its first character; an unknown code
        // answers 40002, and using the same code twice answers 40003.
        assertEquals(40002, exec(api.setInvitationRecord("NOSUCHCODE")).getCode());
        assertTrue(exec(api.setInvitationRecord(inviter.getUid().substring(1))).isSuccess());
        assertEquals(40003, exec(api.setInvitationRecord(inviter.getUid().substring(1))).getCode());
    }

    @Test
    public void eventsCategoriesAndHobbySearch() throws Exception {
        ApiCalls.member("13900000807");
        EventApi events = new EventApi(app());
        ArrayList<EventBean> list = exec(events.requestEventList()).getParcelableList("events");
        assertFalse(list.isEmpty());
        // The current event must be one of those in the list.
        EventBean current = exec(events.requestEvent()).getParcelable("event");
        List<String> ids = new ArrayList<>();
        for (EventBean e : list) {
            ids.add(e.getId());
        }
        assertTrue(ids.contains(current.getId()));

        ClassApi classes = new ClassApi(app());
        ArrayList<CarefullyCategoryBean> categories = exec(classes.getClassList()).getParcelableList("data");
        assertFalse(categories.isEmpty());
        ApiResult users = exec(classes.getUserList(categories.get(0).getId()));
        assertTrue(users.isSuccess());
        // A category's user list holds at most five members.
        assertTrue(users.getParcelableList("data").size() <= 5);

        ApiResult books = exec(new SearchApi(app()).searchDouban(0, "活着", 1));
        ArrayList<HobbyBean> found = books.getParcelableList("list");
        assertEquals(1, found.size());
        assertEquals("活着", found.get(0).getName());
        // For a book the author comes back as the hobby's description, and a title with no match
        // gives an empty list.
        assertEquals("余华", found.get(0).getDescribe());
        assertTrue(exec(new SearchApi(app()).searchDouban(0, "没有这本书", 1)).getParcelableList("list").isEmpty());
        // Job 43: music asks the music search first, paged; the second page of 40 holds the last four songs.
        ApiResult songs = exec(new SearchApi(app()).searchQQMusic(40, 40, "周杰伦", true));
        assertTrue(songs.getBoolean("isFromQQ"));
        assertEquals(4, songs.getParcelableList("list").size());
    }

    @Test
    public void deviceBinding() throws Exception {
        // The token is kept now because later logins replace the session, and the unbind at the
        // end needs this account's token.
        User me = ApiCalls.member("13900000808");
        String token = UserSession.getToken();
        DeviceApi.bindDevice(1, "push-13900000808");
        waitForLog("push-13900000808");
        // Job 62: a comment on its post (type 5) and a system notice (type 2) are pushed to it.
        String post = ApiServer.callAs("13900000808", "forum/createForum.json", "content", "周末去爬山吗？")
                .getJSONObject("post").getString("id");
        ApiCalls.member("13900000809");
        ApiServer.callAs("13900000809", "forum/createComment.json", "postId", post, "content", "好呀");
        // Paying product 2 as this account is what makes the server push the membership notice.
        ApiServer.markOrderPaid(ApiServer.callAs("13900000808", "alipayCharge.json", "productId", "2").getString("chargeOrderNo"));
        List<String> pushes = ApiServer.pushesTo("push-13900000808");
        // Exactly two pushes arrive, the comment first and then the notice.
        assertTrue(pushes.toString(), pushes.size() == 2 && pushes.get(0).contains("\"type\":5") && pushes.get(0).contains("评论了你的帖子")
                && pushes.get(1).contains("\"type\":2") && pushes.get(1).contains("会员已开通"));
        // Another account signing in on this phone takes the push id; this one's pushes stop.
        ApiServer.callAs("13900000809", "passport/bindDevice.json", "pushId", "push-13900000808");
        ApiServer.callAs("13900000809", "message/send.json", "destUid", me.getUid(), "type", "0",
                "content", "{\"text\":\"在吗？\"}");
        // After the push id moves to the other account, the message to this one adds no push, so
        // the count stays at two.
        assertEquals(2, ApiServer.pushesTo("push-13900000808").size());
        DeviceApi.unbindDevice(token);
        waitForLog("unbindDevice");
    }

    /** Sign and age from a passport's birth date: each sign's first day and the day before; a birthday across leap years. */
    @Test
    public void starSignAndAgeFromTheBirthDate() throws Exception {
        ApiCalls.member("13900000810");
        PassportBean passport = new PassportBean();
        passport.setName("LEE");
        passport.setIdCard("P0810");
        passport.setAddress("中国香港");
        String[] firstDays = {"03-21", "04-20", "05-21", "06-22", "07-23", "08-23", "09-23", "10-24", "11-23", "12-22",
                "01-20", "02-19"};
        for (int sign = 0; sign < 12; sign++) {
            // Index 0 is the sign starting 03-21, and the day before each first day belongs to the
            // sign before it, so (sign + 11) % 12 wraps: 1990-03-20 gives 11, the sign starting
            // 02-19.
            LocalDate first = LocalDate.parse("1990-" + firstDays[sign]);
            assertEquals(first.toString(), sign, bornOn(passport, first).getConstellation());
            assertEquals(first.toString(), (sign + 11) % 12, bornOn(passport, first.minusDays(1)).getConstellation());
        }
        // Born today or tomorrow in a year whose leap day differs from this year's.
        LocalDate today = LocalDate.now();
        // The loop starts 30 years back and steps back until that year's leap status differs from
        // this year's.
        int year = today.getYear() - 30;
        while (Year.isLeap(year) == today.isLeapYear()) {
            year--;
        }
        for (LocalDate born : new LocalDate[]{today.withYear(year), today.plusDays(1).withYear(year)}) {
            // withYear turns Feb 29 into Feb 28 in a non-leap year; a birthday tomorrow gives one
            // year less than a birthday today.
            assertEquals(born.toString(), Period.between(born, today).getYears(), bornOn(passport, born).getAge());
        }
    }

    private static User bornOn(PassportBean passport, LocalDate day) throws Exception {
        passport.setBornYear(day.getYear());
        passport.setBornMonth(day.getMonthValue());
        passport.setBorndate(day.getDayOfMonth());
        // The app takes the photo into its cache once it is sent: a new one each time.
        java.io.File photo = java.io.File.createTempFile("passport", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
        passport.setFile1(photo.getPath());
        passport.setFile2(passport.getFile1());
        // The user in the response carries the sign and age the server worked out from the birth
        // date.
        return exec(new UserApi(app()).setOverseasCertificate(passport)).getParcelable("user");
    }

    private static void waitForLog(String text) throws InterruptedException {
        // The log is polled every 50 ms for up to 100 rounds (about 5 s), and the assert fails if
        // the text never shows up.
        for (int i = 0; i < 100 && logCount(text) == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(text, logCount(text) > 0);
    }
}
