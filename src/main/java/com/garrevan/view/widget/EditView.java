/*
 * Wraps an editable text field whose look and input rules come from optional string settings held
 * in this class and its base view. The constructor only creates the field; show() later applies
 * each setting that is non-null, so the settings must be in place before it runs. It resolves the
 * initial text through ParserUtil and an '@' hint through DeviceResources. setText and show both
 * keep value and operaValue equal to the text put in the field, and getValue reads the live text
 * back. setEventListener runs the listener's condition through ActionUtil on text changes when the
 * listener type is change.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;

import com.garrevan.base.define.TYPE;
import com.garrevan.base.domain.Device;
import com.garrevan.view.container.DeviceResources;
import com.garrevan.view.custom.MyEditText;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ParserUtil;

public class EditView extends BaseView {
    private String leftImg = null;
    private String rightImg = null;
    private String focusable = null;
    private String hint = null;
    private String hintColor = null;
    private String filter = null;
    private String singleLine = null;

    public EditView(Context context) {
        super(context);
        view = new MyEditText(context, null);
        view.setId(this.id);
    }

    /**
     * A hint starting with '@' is looked up as localized text for the container's device; if the
     * lookup gives null, the raw hint, '@' included, is shown instead. Needs a non-null hint and
     * xmlContainer.
     */
    private String parseHint(String hint) {

        String r = hint;
        if (r.startsWith("@")) {
            r = DeviceResources.getLocalizedText(xmlContainer.getDevice(), hint);
            if (r == null) {
                r = hint;
            }
        }
        return r;
    }

    @Override
    public String getValue() {
        // Leading and trailing whitespace is dropped, so a field showing "  ab " yields "ab", and
        // that trimmed text is also cached in operaValue.
        operaValue = ((EditText) view).getText().toString().trim();
        if (operaValue == null) {
            return "";
        }
        return operaValue;
    }

    @Override
    public void setEventListener(final Listener listener) {
        ((EditText) view).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text set in code after the listener is added, as in setText and show, also
                // triggers this; listener types other than change are ignored.
                if ("change".equals(listener.getType())) {
                    ActionUtil.performAction(xmlContainer, listener.getCondition());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }

    @Override
    public void setText(String status, boolean from) {
        super.setText(status, from);
        // A null status leaves the displayed text unchanged, yet value and operaValue still become
        // null.
        if (status != null) {
            ((EditText) view).setText(status);
        }
        value = status;
        operaValue = status;
    }

    @Override
    public void show() {
        super.show();
        EditText editText = ((EditText) view);
        editText.setIncludeFontPadding(false);

        // Only the exact string false changes focusability; any other value keeps the default.
        if ("false".equals(focusable)) {
            editText.setFocusable(false);
        }
        if (text != null) {
            String result = ParserUtil.explainVariable(xmlContainer, text);
            editText.setText(result);
            value = result;
            operaValue = result;
        }

        if (hint != null) {
            editText.setHint(parseHint(hint));
        }
        if (hintColor != null) {
            editText.setHintTextColor(Color.parseColor(hintColor));
        }

        // setFilters replaces the whole filter list, so the length limit and the character filter
        // are installed in one call; two separate calls would drop the first.
        if (filter != null || max != null) {
            InputFilter f1 = null;
            InputFilter f2 = null;
            if (max != null) {
                // max must be a decimal integer, or parseInt throws NumberFormatException.
                f1 = new InputFilter.LengthFilter(Integer.parseInt(max));
            }
            if (filter != null) {
                // rejects input containing any character listed in filter
                f2 = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // With filter "#$", pasting "a#b" inserts nothing at all, because one
                        // listed character rejects the whole insertion; returning null instead
                        // keeps the input unchanged.
                        for (int i = start; i < end; i++) {
                            if (filter.contains(Character.toString(source.charAt(i)))) {
                                return "";
                            }
                        }
                        return null;
                    }
                };
            }
            if (f1 != null && f2 != null) {
                editText.setFilters(new InputFilter[] { f1, f2 });
            } else if (f1 != null) {
                editText.setFilters(new InputFilter[] { f1 });
            } else if (f2 != null) {
                editText.setFilters(new InputFilter[] { f2 });
            }
        }
        if (leftImg != null || rightImg != null) {
            Drawable ldr = loadImg(leftImg);
            Drawable rdr = loadImg(rightImg);
            // Top and bottom drawables are always cleared here.
            editText.setCompoundDrawablesWithIntrinsicBounds(ldr, null, rdr, null);
        }
        if (size != TYPE.INVALID) {
            // The size is taken as raw pixels, so it is not scaled for screen density.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        if (color != null) {
            editText.setTextColor(Color.parseColor(color));
        }
        if (style != null) {
            TextPaint textPaint = editText.getPaint();
            // Only the value bold has an effect; other styles are ignored.
            if (style.equals("bold")) {
                textPaint.setFakeBoldText(true);
            }
        }
        if (singleLine != null) {
            editText.setSingleLine(Boolean.parseBoolean(singleLine));
        }

        // Keywords are matched as substrings and each flag is ORed onto the current gravity, so
        // "hcenter|top" gives CENTER_HORIZONTAL | TOP on top of whatever gravity the field already
        // had.
        if (gravity != null) {
            if (gravity.contains("hcenter")) {
                editText.setGravity(editText.getGravity() | Gravity.CENTER_HORIZONTAL);
            }
            if (gravity.contains("vcenter")) {
                editText.setGravity(editText.getGravity() | Gravity.CENTER_VERTICAL);
            }
            if (gravity.contains("bottom")) {
                editText.setGravity(editText.getGravity() | Gravity.BOTTOM);
            }
            if (gravity.contains("top")) {
                editText.setGravity(editText.getGravity() | Gravity.TOP);
            }
            if (gravity.contains("left")) {
                editText.setGravity(editText.getGravity() | Gravity.LEFT);
            }
            if (gravity.contains("right")) {
                editText.setGravity(editText.getGravity() | Gravity.RIGHT);
            }
        }
        
        if(xmlContainer != null){
            Device device = xmlContainer.getDevice();
            // This runs last, so for a device whose firm is CLA it overrides any singleLine
            // setting made above.
            if(device != null && device.getFirm().equals("CLA")){
                editText.setSingleLine(true);
            }
        }
    }
}
