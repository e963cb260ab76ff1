/*
 * Holder for one row of the Records table; numbers default to 0 and Other to empty text.
 */
package com.midarel.bp.model;

import com.midarel.bp.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordInfo {
    public int Index;
    private SimpleDateFormat simpleDateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Defaults to the current time with milliseconds dropped, since it is formatted to whole
     * seconds before DateUtil turns it back into a stamp.
     */
    public long DateTime = DateUtil.dateToStamp(simpleDateFormat.format(new Date()));
    public int Sys = 0;
    public int Dia = 0;
    public int Pulse = 0;
    public int Ihb = 0;
    public String Other = "";
}
