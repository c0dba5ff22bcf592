package app.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.quavotec.pireminder.model.User;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import app.ui.CircleTransform;

/**
 * Shows a user's photo in an image view, cropped to a circle. Without a photo, or while it loads
 * or when it fails, the view shows the user's initial on a coloured circle; without a name, the
 * fallback drawable.
 */
public class AvatarLoader {

    private static final int SIZE = 96;

    private final Context context;
    private final ImageView imageView;

    public AvatarLoader(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    public void execute(User user, int fallbackRes) {
        Drawable placeholder = initials(user);
        if (placeholder == null) {
            placeholder = ContextCompat.getDrawable(context, fallbackRes);
        }
        String photo = user != null ? user.getPhotoUri() : null;
        if (StringUtils.hasText(photo) && placeholder != null) {
            Picasso.get().load(photo).placeholder(placeholder).error(placeholder)
                    .transform(new CircleTransform()).into(imageView);
        } else if (StringUtils.hasText(photo)) {
            Picasso.get().load(photo).transform(new CircleTransform()).into(imageView);
        } else {
            imageView.setImageDrawable(placeholder);
        }
    }

    /**
     * The first letter of the user's name (or email) on a circle coloured from it; null without
     * either.
     */
    private Drawable initials(User user) {
        if (user == null) {
            return null;
        }
        String name = StringUtils.hasText(user.getFirstName()) ? user.getFirstName() : user.getEmail();
        if (!StringUtils.hasText(name)) {
            return null;
        }
        String letter = name.trim().substring(0, 1).toUpperCase(Locale.getDefault());
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float[] hsv = {(name.hashCode() & 0x7fffffff) % 360, 0.5f, 0.7f};
        paint.setColor(Color.HSVToColor(hsv));
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(SIZE * 0.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(letter, SIZE / 2f, SIZE / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
