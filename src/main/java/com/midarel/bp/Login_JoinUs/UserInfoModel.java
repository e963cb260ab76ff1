/*
 * Holds one user's profile as seven strings, with an empty constructor, a constructor taking every
 * field, and a getter and setter for each field.
 */
package com.midarel.bp.Login_JoinUs;

public class UserInfoModel {
    /**
     * Every field is text, so numbers such as height and weight keep whatever format the caller
     * supplies, units included.
     */
    private String Email_Id;
    private String Username;
    private String Gender;
    private String Height;
    private String Weight;
    private String City;
    private String ContactNo;

    /**
     * Leaves every field null until it is filled in through the setters.
     */
    public UserInfoModel() {
    }

    /**
     * Parameters follow the field order: email, username, gender, height, weight, city, contact
     * number. Passing them in another order swaps the values without any error.
     */
    public UserInfoModel(String email_Id, String username, String gender, String height, String weight, String city, String contactNo) {
        Email_Id = email_Id;
        Username = username;
        Gender = gender;
        Height = height;
        Weight = weight;
        City = city;
        ContactNo = contactNo;

    }

    public String getEmail_Id() {
        return Email_Id;
    }

    public void setEmail_Id(String email_Id) {
        Email_Id = email_Id;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    public String getGender() {
        return Gender;
    }

    public void setGender(String gender) {
        Gender = gender;
    }

    public String getHeight() {
        return Height;
    }

    public void setHeight(String height) {
        Height = height;
    }

    public String getWeight() {
        return Weight;
    }

    public void setWeight(String weight) {
        Weight = weight;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getContactNo() {
        return ContactNo;
    }

    public void setContactNo(String contactNo) {
        ContactNo = contactNo;
    }



}
