package me.jaldavan.service.push.gt;

/**
 * 个推推送服务: the service GTPushProvider names to the GeTui SDK when it initializes it; the SDK's
 * PushService does the work.
 */
public class GTPushService extends com.igexin.sdk.PushService {
}
