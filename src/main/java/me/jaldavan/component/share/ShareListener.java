/*
 * Callbacks reporting how a share ended, each tagged with the channel used.
 */
package me.jaldavan.component.share;

public interface ShareListener {

    void onSuccess(ShareChannel channel);

    void onFailure(ShareChannel channel, Throwable throwable);

    void onCancel(ShareChannel channel);
}
