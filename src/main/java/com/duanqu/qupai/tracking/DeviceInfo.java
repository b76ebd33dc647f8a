/*
 * A plain holder for device identifiers and system details, such as IMEI, MAC address, ROM and
 * system version and a device id. Each is a String exposed through a getter and setter pair with
 * no checks or conversion.
 */
package com.duanqu.qupai.tracking;

/**
 * Fields have package access, so classes in the same package can set them without the setters; all
 * start as null.
 */
public class DeviceInfo {

  /**
   * 设备imei
   */
  String imei;
  /**
   * 设备mac地址
   */
  String mac;
  /**
   * 设备ios广告id
   */
  String idfa;
  /**
   * 设备类型
   */
  String machion;
  /**
   * 手机rom 型号
   */
  String rom;
  /**
   * 设备平台
   */
  String flatform;
  /**
   * 手机rom 版本
   */
  String romVersion;
  /**
   * 设备系统版本
   */
  String sysVersion;
  /**
   * 设备id
   */
  String deviceId;

  /**
   * deviceId is stored as given; nothing here derives it from imei or mac.
   */
  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public String getFlatform() {
    return flatform;
  }

  public void setFlatform(String flatform) {
    this.flatform = flatform;
  }

  public String getIdfa() {
    return idfa;
  }

  public void setIdfa(String idfa) {
    this.idfa = idfa;
  }

  public String getImei() {
    return imei;
  }

  public void setImei(String imei) {
    this.imei = imei;
  }

  public String getMac() {
    return mac;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  public String getMachion() {
    return machion;
  }

  public void setMachion(String machion) {
    this.machion = machion;
  }

  public String getRom() {
    return rom;
  }

  public void setRom(String rom) {
    this.rom = rom;
  }

  public String getRomVersion() {
    return romVersion;
  }

  public void setRomVersion(String romVersion) {
    this.romVersion = romVersion;
  }

  public String getSysVersion() {
    return sysVersion;
  }

  public void setSysVersion(String sysVersion) {
    this.sysVersion = sysVersion;
  }
}
