/*
 * Holder for one user's profile, defaulting to unselected, Sex 1, empty texts, a height and weight
 * of -1 and today's date as the birthday.
 */
package com.midarel.bp.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserInfo {

    public int Index;
    public int Selected = 0;
    public String Name = "";
    public int Sex = 1;
    private SimpleDateFormat dateformatyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Set once at construction from Sex's initial value 1, so it starts as "male", and a later
     * change to Sex leaves it as it is.
     */
    public String Photo = (Sex == 0) ? "female" : "male";
    public int Height = -1;
    public int Weight = -1;
    /**
     * Today's date in the default time zone, written as yyyy-MM-dd.
     */
    public String Birthday = dateformatyyyyMMdd.format(new Date());
    public String Phone = "";
    public String Email = "";
    public String Other = "";

    /**
     * 输出用户信息
     */
    @Override
    public String toString() {
        // Phone is not part of this text; every other field is.
        String strUserInfo = "UserInfo: " + "Index=" + Index + "," + "Selected=" + Selected + "," + "Name=" + Name + "," + "Sex=" + Sex + "," + "Photo=" + Photo + ","
                + "Height=" + Height + "," + "Weight=" + Weight + "," + "Birthday=" + Birthday + "," + "Email=" + Email + "," + "Other=" + Other;
        return strUserInfo;
    }
}
