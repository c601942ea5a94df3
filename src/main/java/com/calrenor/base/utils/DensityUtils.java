/*
 * Converts dp to whole pixels using the screen density.
 */
package com.calrenor.base.utils;

import android.content.Context;

public class DensityUtils {

    /**
     * dp 转 px（四舍五入）
     */
    public static int dipToPx(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the truncating cast rounds the result: 3dp at density 1.5 is 4.5, plus
        // 0.5 gives 5.
        return (int) (dp * density + 0.5f);
    }
}
