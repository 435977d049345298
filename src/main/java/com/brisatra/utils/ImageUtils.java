package com.brisatra.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Locale;

public class ImageUtils {
    /**
     * True for a path or URL of a jpg, jpeg, png or gif file; plain text with spaces, or a name
     * without such an ending, is not one.
     */
    public static boolean isLinkImage(String value) {
        return value != null && value.matches("(?i)\\S+\\.(jpe?g|png|gif)");
    }

    /**
     * A circle of the given colour and diameter in dp, with the text's initial in white.
     */
    public static Bitmap generateCircleBitmap(Context context, String color, float diameterDp, String text) {
        int size = Math.round(diameterDp * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor(color));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (text != null && !text.trim().isEmpty()) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            String initial = text.trim().substring(0, 1).toUpperCase(Locale.getDefault());
            canvas.drawText(initial, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        return bitmap;
    }
}
