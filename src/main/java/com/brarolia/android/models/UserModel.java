/*
 * Maps the users/{mobile} document, whose id is the mobile number without +91 or spaces, as
 * BetEngine looks it up. Firestore matches each getter/setter pair to a stored key by its property
 * name, so renaming a getter changes the key it reads. Primitive fields fall back to 0, 0.0 or
 * false when a key is absent, while String, List and Long fields fall back to null.
 */
package com.brarolia.android.models;

import com.google.firebase.firestore.PropertyName;

import java.util.List;

/**
 * Firestore POJO for a user document (users/{mobile}).
 * No-arg constructor required by Firestore's deserializer.
 */
public class UserModel {

    private String  name;
    private String  mobile;
    /**
     * BetEngine debits this key with an atomic increment and reads it back by parsing its text, so
     * a stored number works for both paths.
     */
    private double  wallet;
    /**
     * UserStatusHelper signs the user out only on exactly "0"; null or any other value passes its
     * check.
     */
    private String  active;                // "1" active, "0" blocked
    private String  mpin;
    private String  acHolder;
    private String  acNo;
    private String  ifsc;
    private String  bankName;
    private String  branchName;
    /**
     * Null when the key is absent, not an empty list, so callers must test for null before
     * searching it.
     */
    private List<String> blockedMarket;
    private String  lastSpinDate;          // "yyyy-MM-dd"
    /**
     * Boxed Long, so an absent value reads as null rather than 0; the underscore names are the
     * stored keys as they stand.
     */
    private Long    reengagement_bonus_expiry;
    private Long    reengagement_bonus_percent;
    private long    registrationDate;
    private long    lastLoginDate;
    private boolean loggedIn;              // stored as "isLoggedIn", as the login updates write it
    private boolean firstRechargeBonusReceived;
    /**
     * Defaults to 0.0 when no location was stored, which cannot be told apart from a real 0.0.
     */
    private double  latitude;
    private double  longitude;
    private String  deviceModel;
    private String  deviceManufacturer;
    private String  androidVersion;

    // No-arg constructor for Firestore
    public UserModel() {}

    // ── Getters and Setters ──────────────────────────────────────────────────

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }

    public double getWallet() { return wallet; }
    public void setWallet(double wallet) { this.wallet = wallet; }

    public String getActive() { return active; }
    public void setActive(String active) { this.active = active; }

    public String getMpin() { return mpin; }
    public void setMpin(String mpin) { this.mpin = mpin; }

    public String getAcHolder() { return acHolder; }
    public void setAcHolder(String acHolder) { this.acHolder = acHolder; }

    public String getAcNo() { return acNo; }
    public void setAcNo(String acNo) { this.acNo = acNo; }

    public String getIfsc() { return ifsc; }
    public void setIfsc(String ifsc) { this.ifsc = ifsc; }

    public String getBankName() { return bankName; }
    public void setBankName(String bankName) { this.bankName = bankName; }

    public String getBranchName() { return branchName; }
    public void setBranchName(String branchName) { this.branchName = branchName; }

    public List<String> getBlockedMarket() { return blockedMarket; }
    public void setBlockedMarket(List<String> blockedMarket) { this.blockedMarket = blockedMarket; }

    public String getLastSpinDate() { return lastSpinDate; }
    public void setLastSpinDate(String lastSpinDate) { this.lastSpinDate = lastSpinDate; }

    public Long getReengagement_bonus_expiry() { return reengagement_bonus_expiry; }
    public void setReengagement_bonus_expiry(Long reengagement_bonus_expiry) { this.reengagement_bonus_expiry = reengagement_bonus_expiry; }

    public Long getReengagement_bonus_percent() { return reengagement_bonus_percent; }
    public void setReengagement_bonus_percent(Long reengagement_bonus_percent) { this.reengagement_bonus_percent = reengagement_bonus_percent; }

    public long getRegistrationDate() { return registrationDate; }
    public void setRegistrationDate(long registrationDate) { this.registrationDate = registrationDate; }

    public long getLastLoginDate() { return lastLoginDate; }
    public void setLastLoginDate(long lastLoginDate) { this.lastLoginDate = lastLoginDate; }

    /**
     * The annotation sits on both the getter and the setter so that reading and writing agree on
     * the key; without it Firestore would derive loggedIn from the method name.
     */
    @PropertyName("isLoggedIn")
    public boolean isLoggedIn() { return loggedIn; }
    @PropertyName("isLoggedIn")
    public void setLoggedIn(boolean loggedIn) { this.loggedIn = loggedIn; }

    public boolean isFirstRechargeBonusReceived() { return firstRechargeBonusReceived; }
    public void setFirstRechargeBonusReceived(boolean firstRechargeBonusReceived) { this.firstRechargeBonusReceived = firstRechargeBonusReceived; }

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    public String getDeviceModel() { return deviceModel; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }

    public String getDeviceManufacturer() { return deviceManufacturer; }
    public void setDeviceManufacturer(String deviceManufacturer) { this.deviceManufacturer = deviceManufacturer; }

    public String getAndroidVersion() { return androidVersion; }
    public void setAndroidVersion(String androidVersion) { this.androidVersion = androidVersion; }
}
