package ru.brateria;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class ViewFactory
{
    private ViewFactory()
    {
    }

    public static GradientDrawable roundedBackground(int color, int radiusDp, Context context)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    public static Button createButton(Context context, String text, int textColor, int backgroundColor)
    {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(15.0F);
        button.setAllCaps(false);
        button.setTextColor(textColor);
        button.setBackground(roundedBackground(backgroundColor, 6, context));
        button.setMinHeight(dp(context, 48));
        return button;
    }

    public static int dp(Context context, int value)
    {
        return (int)(value * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    public static EditText createEditText(MainActivity activity, String hint, int textColor, int hintColor)
    {
        EditText editText = new EditText(activity);
        editText.setHint(hint);
        editText.setTextSize(16.0F);
        editText.setTextColor(textColor);
        editText.setHintTextColor(hintColor);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
        editText.setMinHeight(dp(activity, 52));
        editText.setBackground(roundedBackground(activity.getColor(ColorResources.input_background), 6, activity));
        return editText;
    }

    public static ViewGroup.LayoutParams fullWidthParams()
    {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static TextView createTextView(Context context, String text, int textSize, int textColor)
    {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(textSize);
        view.setTextColor(textColor);
        view.setLineSpacing(0.0F, 1.12F);
        return view;
    }
}
