/*
 * Wraps one MatchTimeBean that is fixed in the constructor and returned by getMatchTime.
 */
package me.jaldavan.model.event;

import me.jaldavan.model.bean.MatchTimeBean;

public class MatchTimeEvent {

	private MatchTimeBean matchTime;

	public MatchTimeEvent(MatchTimeBean matchTime) {
		this.matchTime = matchTime;
	}

	public MatchTimeBean getMatchTime() {
		return matchTime;
	}
}
