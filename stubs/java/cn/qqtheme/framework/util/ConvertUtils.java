// Stand-in for the qqtheme AndroidPicker ConvertUtils (a library no registry here serves):
// dp to pixels with the context's display density.
package cn.qqtheme.framework.util;

import android.content.Context;

public class ConvertUtils {

    public static int toPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
