/*
 * Plain mutable holder for five string credentials: app key, secret, package name, quid and
 * signature. The getters and setters do no validation, and every field stays null until set.
 */
package com.duanqu.qupai.model;

public class AppCredentials {
    
	private String appkey;	
	private String appsecret;	
	private String packageName;	
	private String quid;	
	private String signature;	
	public String getAppkey() {
		return appkey;
	}	
	public String getAppsecret() {
		return appsecret;
	}	
	public String getPackageName() {
		return packageName;
	}	
	public String getQuid() {
		return quid;
	}
	public String getSignature() {
		return signature;
	}	
	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}	
	public void setAppsecret(String appsecret) {
		this.appsecret = appsecret;
	}	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}	
	public void setQuid(String quid) {
		this.quid = quid;
	}	
	public void setSignature(String signature) {
		this.signature = signature;
	}	
	
}
