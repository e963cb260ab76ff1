/*
 * Ringtone picker preference that holds the chosen alarm sound in memory and shows that sound's
 * title as its summary. The picker reads the current choice through onRestoreRingtone and hands
 * back a new choice through onSaveRingtone, and both go through mAlert.
 */
package com.midarel.bp.deskclock;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

import com.midarel.bp.R;

public class AlarmPreference extends RingtonePreference {

    private Uri mAlert;

    public AlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Uri getAlert() {
        return mAlert;
    }

    @Override
    protected Uri onRestoreRingtone() {
        // The generic default-alarm URI is replaced with the URI of the sound currently set as the
        // system alarm default.
        if (RingtoneManager.isDefault(mAlert)) {
            return RingtoneManager.getActualDefaultRingtoneUri(getContext(),
                    RingtoneManager.TYPE_ALARM);
        }
        return mAlert;
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        setAlert(ringtoneUri);
    }

    /**
     * A null URI, or one for which no Ringtone is found, shows the silent summary. mAlert still
     * keeps the given value in that case.
     */
    public void setAlert(Uri alert) {
        mAlert = alert;

        if (alert != null) {
            final Ringtone ringtone = RingtoneManager.getRingtone(getContext(), alert);
            if (ringtone != null) {
                final String title = ringtone.getTitle(getContext());
                setSummary(title);
                return;
            }
        }
        setSummary(R.string.silent_alarm_summary);
    }

}
