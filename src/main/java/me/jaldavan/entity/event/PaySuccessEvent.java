/*
 * Empty marker event; SubmitIDActivity then rechecks the account's paid status.
 */
package me.jaldavan.entity.event;

public class PaySuccessEvent {
}
