/*
 * Queries the configured master URLs in order and copies the first good reply's host lists into
 * ClusterInfo. The reply is Gson-parsed as Result<Master>. Its nested KnownServer carries one list
 * per service type, and the user, message, message_short, pay, recommend and chouti_data lists
 * replace the matching ClusterInfo lists. Failures on one URL are logged and the next URL is
 * tried. If every URL fails, the static server field stays null, and the lists are left unchanged
 * unless a reply got past the clearing.
 */
package com.belvinia.im.base;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.belvinia.im.Result;
import com.belvinia.im.config.CommonProperties;
import com.belvinia.im.log.LogUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

class Master extends BaseObject{
	private static final String TAG = "com.belvinia.client.Master";
	
	private static Master server;
	/**
	 * Creating this client at class load also sets the shared CLIENT's 15-second connect timeout.
	 */
	private static BasicClient basicClient = new BasicClient();

	/**
	 * A TypeToken keeps the generic type Result<Master> so that Gson can fill the nested fields.
	 */
	private static final Type respServerType = new TypeToken<Result<Master>>(){}.getType();
	private KnownServer known_servers;
	private List<String> watched_server_types;
	private List<String> authenticated_clients;
	
	private Master() {}
	
	public static synchronized void  initServer() {
		LogUtils.writeLog(TAG , "initServer start");

		// Cleared first, so getServer returns null while a run is in progress and after a run
		// where every URL fails.
		server = null;
		
		
		List<String> master_urls = CommonProperties.getInstance().getMASTER_URLS();
		
		if (master_urls != null && master_urls.size() > 0 ) {
			
			LogUtils.writeLog(TAG, "master.size="+ master_urls.size());

			for (int i = 0; i < master_urls.size(); i++) {
				LogUtils.writeLog(TAG, "master=" + master_urls.get(i));
				ClusterInfo clusterInfo = ClusterInfo.getInstance();
				
				try { 
					
					// This call counts toward BasicClient's shared request counter like any other
					// request.
					String ms = basicClient.httpGet(master_urls.get(i));
					Result<Master> result = basicClient.parseT(ms, respServerType);
					server = result.getResp();
					
					
					// Read before clearing. If the reply has no known_servers, the exception is
					// thrown here and the old host lists survive.
					List<RunningServer> hosts_l = server.getKnown_servers().getUser();
					// The master's answer replaces the host lists, so hosts that have gone away
					// are dropped and none is listed twice.
					clusterInfo.clearUserServer();
					clusterInfo.clearMessageServer();
					clusterInfo.clearMessage_shortServer();
					clusterInfo.clearPayServer();
					clusterInfo.clearRecommendServer();
					clusterInfo.clearChouti_dataServer();
					// A missing list in the reply leaves that type empty, since it was already
					// cleared. The ios_push lists are neither cleared nor filled here, so they
					// keep their current entries.
					if(hosts_l != null) {
						for(RunningServer runningServer : hosts_l) {		
							clusterInfo.addUserServer(runningServer);
						}
					}

					hosts_l = server.getKnown_servers().getMessage();
					if(hosts_l != null) {
						for(RunningServer runningServer : hosts_l) {		
							clusterInfo.addMessageServer(runningServer);
						}
					}

					hosts_l = server.getKnown_servers().getMessage_short();
					if(hosts_l != null) {
						for(RunningServer runningServer : hosts_l) {		
							clusterInfo.addMessage_shortServer(runningServer);
						}
					}

					hosts_l = server.getKnown_servers().getPay();
					if(hosts_l != null) {
						for(RunningServer runningServer : hosts_l) {		
							clusterInfo.addPayServer(runningServer);
						}
					}
					
					hosts_l = server.getKnown_servers().getRecommend();
					if(hosts_l != null) {
						for(RunningServer runningServer : hosts_l) {		
							clusterInfo.addRecommendServer(runningServer);
						}
					}
					
					hosts_l = server.getKnown_servers().getChouti_data();
					if(hosts_l != null) {
						for(RunningServer runningServer : hosts_l) {		
							clusterInfo.addChouti_dataServer(runningServer);
						}
					}
					
					break;//所有配置的master只需要成功查询一次即可
				} catch (IOException e) {
					// Each failure is logged and the loop goes on to the next master URL.
					LogUtils.writeLog(TAG, "initServer 异常！"+e);
				}
				 catch (JsonSyntaxException e) {
						LogUtils.writeLog(TAG, "initServer JsonSyntaxException异常！"+e);
				} catch (Exception e) {
					LogUtils.writeLog(TAG, "initServer Exception异常！"+e);
				}
				
				// Printed only after a failed attempt, because the break skips it on success.
				System.out.println("\n");
			}			
		}
		else {
			LogUtils.writeLog(TAG, "master_urls.size()==0 || null");
		}
		LogUtils.writeLog(TAG, "initServer end");

	}
	
	/**
	 * The parsed reply from the last successful initServer, or null.
	 */
	public static Master getServer() {
		return server;
	}

	public KnownServer getKnown_servers() {
		return known_servers;
	}
	public void setKnown_servers(KnownServer known_servers) {
		this.known_servers = known_servers;
	}

	public List<String> getWatched_server_types() {
		return watched_server_types;
	}
	public void setWatched_server_types(List<String> watched_server_types) {
		this.watched_server_types = watched_server_types;
	}
	public List<String> getAuthenticated_clients() {
		return authenticated_clients;
	}
	public void setAuthenticated_clients(List<String> authenticated_clients) {
		this.authenticated_clients = authenticated_clients;
	}

	/**
	 * Filled by Gson from the reply's field names. message_long and file are parsed but not copied
	 * into ClusterInfo.
	 */
	private class KnownServer{
		private List<RunningServer> message;
		private List<RunningServer> user;
		private List<RunningServer> message_short;
		private List<RunningServer> message_long;
		private List<RunningServer> file;
		private List<RunningServer> pay;
		private List<RunningServer> recommend;
		private List<RunningServer> chouti_data;
		public List<RunningServer> getMessage() {
			return message;
		}
		public void setMessage(List<RunningServer> message) {
			this.message = message;
		}
		public List<RunningServer> getUser() {
			return user;
		}
		public void setUser(List<RunningServer> user) {
			this.user = user;
		}
		public List<RunningServer> getMessage_short() {
			return message_short;
		}
		public void setMessage_short(List<RunningServer> message_short) {
			this.message_short = message_short;
		}
		public List<RunningServer> getMessage_long() {
			return message_long;
		}
		public void setMessage_long(List<RunningServer> message_long) {
			this.message_long = message_long;
		}
		public List<RunningServer> getFile() {
			return file;
		}
		public void setFile(List<RunningServer> file) {
			this.file = file;
		}
		public List<RunningServer> getPay() {
			return pay;
		}
		public void setPay(List<RunningServer> pay) {
			this.pay = pay;
		}
		public List<RunningServer> getRecommend() {
			return recommend;
		}
		public void setRecommend(List<RunningServer> recommend) {
			this.recommend = recommend;
		}
		public List<RunningServer> getChouti_data() {
			return chouti_data;
		}
		public void setChouti_data(List<RunningServer> chouti_data) {
			this.chouti_data = chouti_data;
		}
		
	}
	
	//test
	public static void main(String[] s) {

		// Runs one reload on its own, without any BasicClient call.
		Master.initServer();
	}
}
