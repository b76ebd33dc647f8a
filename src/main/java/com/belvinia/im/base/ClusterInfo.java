/*
 * Keeps the current backend hosts for each service type in a lazily created singleton.
 * Master.initServer clears and refills the lists. Callers read them through getters that return a
 * shuffled private copy. Each copy is new, so the order of hosts varies from call to call, and
 * changes to a returned list do not reach the stored one.
 */
package com.belvinia.im.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClusterInfo {
	/**
	 * Copy-on-write lists let readers copy a list while initServer is clearing and refilling it on
	 * another thread.
	 */
	private List<RunningServer> userHosts = new CopyOnWriteArrayList<RunningServer>();
	private List<RunningServer> recommendHosts =new CopyOnWriteArrayList<RunningServer>();
	private List<RunningServer> chouti_dataHosts = new CopyOnWriteArrayList<RunningServer>();
	private List<RunningServer> messageHosts = new CopyOnWriteArrayList<RunningServer>();
	private List<RunningServer> message_shortHosts = new CopyOnWriteArrayList<RunningServer>();
	private List<RunningServer> ios_pushHosts = new CopyOnWriteArrayList<RunningServer>();
	private List<RunningServer> payHosts = new CopyOnWriteArrayList<RunningServer>();
	/**
	 * An immutable empty list, returned by cloneAndShuffle for a null input.
	 */
	public List<RunningServer> EMPTY_HOSTS = Collections.emptyList();
	
	
	/**
	 * Set once, inside the synchronized getInstance.
	 */
	private static ClusterInfo clusterInfo;
	
	private ClusterInfo() {}
	
	public List<RunningServer> getUserHosts() {
		return cloneAndShuffle(userHosts);
	}
	/**
	 * Adding does not check for duplicates; the same server added twice is listed twice.
	 */
	public void addUserServer(RunningServer userServer) {
		userHosts.add(userServer);
	}
	public void removeUserServer(RunningServer userServer) {
		userHosts.remove(userServer);
	}
	public void clearUserServer() {
		userHosts.clear();
	}
	public List<RunningServer> getChouti_dataHosts() {
		return cloneAndShuffle(chouti_dataHosts);
	}
	public void addChouti_dataServer(RunningServer chouti_dataServer) {
		chouti_dataHosts.add(chouti_dataServer);
	}
	public void removeChouti_dataServer(RunningServer chouti_dataServer) {
		chouti_dataHosts.remove(chouti_dataServer);
	}
	public void clearChouti_dataServer() {
		chouti_dataHosts.clear();
	}
	public List<RunningServer> getRecommendHosts() {
		return cloneAndShuffle(recommendHosts);
	}
	public void addRecommendServer(RunningServer recommendServer) {
		recommendHosts.add(recommendServer);
	}
	public void removeRecommendServer(RunningServer recommendServer) {
		recommendHosts.remove(recommendServer);
	}
	public void clearRecommendServer() {
		recommendHosts.clear();
	}
	public List<RunningServer> getMessageHosts() {
		return cloneAndShuffle(messageHosts);
	}
	public void addMessageServer(RunningServer messageServer) {
		messageHosts.add(messageServer);
	}
	public void removeMessageServer(RunningServer messageServer) {
		messageHosts.remove(messageServer);
	}
	public void clearMessageServer() {
		messageHosts.clear();
	}
	public List<RunningServer> getMessage_shortHosts() {
		return cloneAndShuffle(message_shortHosts);
	}
	public void addMessage_shortServer(RunningServer message_shortServer) {
		message_shortHosts.add(message_shortServer);
	}
	public void removeMessage_shortServer(RunningServer message_shortServer) {
		message_shortHosts.remove(message_shortServer);
	}
	public void clearMessage_shortServer() {
		message_shortHosts.clear();
	}
	public List<RunningServer> getIos_pushHosts() {
		return cloneAndShuffle(ios_pushHosts);
	}
	public void addIos_pushServer(RunningServer ios_pushServer) {
		ios_pushHosts.add(ios_pushServer);
	}
	public void removeIos_pushServer(RunningServer ios_pushServer) {
		ios_pushHosts.remove(ios_pushServer);
	}
	public void clearIos_pushServer() {
		ios_pushHosts.clear();
	}
	public List<RunningServer> getPayHosts() {
		return cloneAndShuffle(payHosts);
	}
	public void addPayServer(RunningServer payServer) {
		payHosts.add(payServer);
	}
	public void removePayServer(RunningServer payServer) {
		payHosts.remove(payServer);
	}
	public void clearPayServer() {
		payHosts.clear();
	}
	/**
	 * Synchronized, so concurrent first calls cannot create two instances.
	 */
	public static synchronized  ClusterInfo getInstance() {
		if(clusterInfo == null) {
			clusterInfo = new ClusterInfo();
		}
		return clusterInfo;
	}
	/**
	 * For example [a,b,c] may come back as [c,a,b]. The stored list keeps its order, and the copy
	 * is never the stored list itself.
	 */
	private List<RunningServer> cloneAndShuffle(List<RunningServer> hosts){
		List<RunningServer> shuffleList ;
		if(hosts == null)
			shuffleList = EMPTY_HOSTS;
		else {
			shuffleList = new ArrayList<RunningServer>(hosts);
			Collections.shuffle(shuffleList);
		}
		return shuffleList;
	}
	/**
	 * Same effect as BasicClient.reloadClusterInfo: it asks the master URLs again and refills this
	 * instance's lists.
	 */
	public void reloadClusterInfo() {
		Master.initServer();
	}
	
}
