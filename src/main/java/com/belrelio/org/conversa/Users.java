/*
 * Holds one user's account fields (username, password, first and last name, device ID, native
 * language and photo) behind plain getters and setters. Every constructor routes through the
 * setters and leaves photo null unless one is given. nativeLanguage starts as "English", and only
 * the six- and seven-argument constructors replace it.
 */
package com.belrelio.org.conversa;

public class Users {
    /**
     * These fields have package access, so code in the same package can read or change them
     * without going through the setters.
     */
    String userName,password,firstName,lastName,deviceID,photo;
    String nativeLanguage="English";

    /**
     * This constructor leaves every field null except nativeLanguage, which stays "English".
     */
    public Users(){}

    /**
     * Passing null for nativeLanguage replaces the "English" default with null.
     */
    public Users(String userName, String password, String firstName, String lastName, String device,String nativeLanguage) {
        setUserName(userName);
        setPassword(password);
        setFirstName(firstName);
        setLastName(lastName);
        setDeviceID(device);
        setNativeLanguage(nativeLanguage);
        setPhoto(null);
    }
    public Users(String userName, String password, String firstName, String lastName,String device,String nativeLanguage, String photo) {
        setUserName(userName);
        setPassword(password);
        setFirstName(firstName);
        setLastName(lastName);
        setDeviceID(device);
        setPhoto(photo);
        setNativeLanguage(nativeLanguage);
    }
    /**
     * nativeLanguage is never set here, so it keeps its "English" initializer.
     */
    public Users(String userName, String password, String firstName, String lastName,String device) {
        setUserName(userName);
        setPassword(password);
        setFirstName(firstName);
        setLastName(lastName);
        setDeviceID(device);
        setPhoto(null);
    }
    public String getNativeLanguage() {
        return nativeLanguage;
    }

    public void setNativeLanguage(String nativeLanguage) {
        this.nativeLanguage = nativeLanguage;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }


    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
