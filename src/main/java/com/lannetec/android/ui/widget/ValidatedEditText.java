/*
 * Adds declarative validation to a text field. Styled XML attributes set a required flag, length
 * bounds, one of three built-in patterns and an optional custom regular expression, each with its
 * own message. initValidation reads these once at inflation. isValid or isValidWithoutMessage then
 * checks the trimmed text in a fixed order and reports only the first failure, as error text or as
 * a right-hand error icon. validateAll runs one of those checks over several fields at once.
 */
package com.lannetec.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lannetec.android.R;

import java.util.regex.Pattern;

public class ValidatedEditText extends EditText {

    /**
     * Sentinel for an unset length bound or pattern choice; the bound checks skip any value equal
     * to it.
     */
    private static final int NOT_USED = -1;
    private static final String EMAIL_ADDRESS = "^[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
            + "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+$";
    private static final String PHONE_NUMBER = "^[+]{0,1}[0-9]{5,15}$";
    private static final String PASSWORD = "^([0-9]*)([a-zA-Z]*).{8,}$";
    private static final String DEFAULT_MESSAGE = "Field is invalid";
    private Pattern mDefinedPattern;
    /**
     * Compiled from the customRegexp attribute; it is checked only when every earlier rule has
     * passed.
     */
    private Pattern mUserSpecifiedPattern;
    private boolean mIsRequired;
    private int mMinLength;
    private int mMaxLength = NOT_USED;
    private String mIsRequiredMessage;
    private String mMinLengthMessage;
    private String mMaxLengthMessage;
    private String mDefinedPatternMessage;
    private String mUserSpecifiedPatternMessage;
    /**
     * Tracks whether the error icon is set, so show and hide change the drawables only when the
     * state changes.
     */
    private boolean isShowError;

    /**
     * Skips initValidation, so the field has no rules: mMinLength stays 0, below which no length
     * falls, mMaxLength stays NOT_USED, and any visible text passes.
     */
    public ValidatedEditText(Context context) {
        super(context);
    }

    public ValidatedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        initValidation(attrs);
    }

    public ValidatedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initValidation(attrs);
    }


    /**
     * Reads each rule and its message from the styled attributes; a missing message falls back to
     * DEFAULT_MESSAGE.
     */
    private void initValidation(AttributeSet attrs) {

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ValidatedEditText);

        mIsRequired = a.getBoolean(R.styleable.ValidatedEditText_isRequired, false);


        mIsRequiredMessage = a.getString(R.styleable.ValidatedEditText_isRequiredMessage);
        if (mIsRequiredMessage == null) {
            mIsRequiredMessage = DEFAULT_MESSAGE;
        }
        mMinLength = a.getInt(R.styleable.ValidatedEditText_minLength, NOT_USED);
        mMinLengthMessage = a.getString(R.styleable.ValidatedEditText_minLengthMessage);
        if (mMinLengthMessage == null) {
            mMinLengthMessage = DEFAULT_MESSAGE;
        }

        mMaxLength = a.getInt(R.styleable.ValidatedEditText_maxLength, NOT_USED);
        mMaxLengthMessage = a.getString(R.styleable.ValidatedEditText_maxLengthMessage);
        if (mMaxLengthMessage == null) {
            mMaxLengthMessage = DEFAULT_MESSAGE;
        }

        // Value 0 selects EMAIL_ADDRESS, 1 PHONE_NUMBER and 2 PASSWORD; any other value leaves
        // mDefinedPattern null, so no built-in check runs.
        int pattern = a.getInt(R.styleable.ValidatedEditText_customPattern, NOT_USED);


        if (pattern != NOT_USED) {
            if (pattern == 0) {
                mDefinedPattern = Pattern.compile(EMAIL_ADDRESS);
            }
            if (pattern == 1) {
                mDefinedPattern = Pattern.compile(PHONE_NUMBER);
            }
            if (pattern == 2) {
                mDefinedPattern = Pattern.compile(PASSWORD);
            }
        }
        mDefinedPatternMessage = a.getString(R.styleable.ValidatedEditText_customPatternMessage);
        if (mDefinedPatternMessage == null) {
            mDefinedPatternMessage = DEFAULT_MESSAGE;
        }

        String patternFromAttr = a.getString(R.styleable.ValidatedEditText_customRegexp);

        if (!TextUtils.isEmpty(patternFromAttr)) {
            mUserSpecifiedPattern = Pattern.compile(patternFromAttr);
        }

        mUserSpecifiedPatternMessage = a.getString(R.styleable.ValidatedEditText_customRegexpMessage);
        // Unlike the other messages, an empty string here also falls back to the default.
        if (TextUtils.isEmpty(mUserSpecifiedPatternMessage)) {
            mUserSpecifiedPatternMessage = DEFAULT_MESSAGE;
        }

        // Returns the TypedArray to the framework; it must not be read after this.
        a.recycle();
    }

    /**
     * Checks every field without stopping at the first failure, so each invalid field shows its
     * own error; a null or empty list returns true. isShowMessage chooses error text over the
     * icon.
     */
    public static boolean validateAll(boolean isShowMessage, ValidatedEditText... editTexts) {
        boolean ok = true;
        if (editTexts != null) {
            if (isShowMessage) {
                for (ValidatedEditText editText : editTexts) {
                    if (!editText.isValid()) {
                        ok = false;
                    }
                }
            } else {
                for (ValidatedEditText editText : editTexts) {
                    if (!editText.isValidWithoutMessage()) {
                        ok = false;
                    }
                }
            }
        }
        return ok;
    }

    public boolean isValid() {
        boolean ok = true;
        // Trimmed first, so surrounding spaces count toward neither length nor emptiness: with
        // minLength 3, input "  ab " becomes "ab", length 2, and fails.
        String text = getText().toString().trim();
        int length = text.length();

        // A field that is not shown skips every check and counts as valid.
        if (isShown()) {
            // Rules run in the order required, minimum length, maximum length, built-in pattern,
            // custom pattern; only the first failure sets its message.
            if (mIsRequired && TextUtils.isEmpty(text)) {
                setError(mIsRequiredMessage);
                ok = false;
            } else if (mMinLength != NOT_USED && length < mMinLength) {
                setError(mMinLengthMessage);
                ok = false;
            } else if (mMaxLength != NOT_USED && length > mMaxLength) {
                setError(mMaxLengthMessage);
                ok = false;
            } else
                if (mDefinedPattern != null && (!TextUtils.isEmpty(text)) && !mDefinedPattern.matcher(text).find()) {
                    // Both pattern checks skip empty text, so an optional empty field passes even
                    // with a pattern set.
                    setError(mDefinedPatternMessage);
                    ok = false;
                } else if (mUserSpecifiedPattern != null && (!TextUtils.isEmpty(text))
                        && !mUserSpecifiedPattern.matcher(text).find()) {
                    setError(mUserSpecifiedPatternMessage);
                    ok = false;
                }
            // On success any earlier error text is cleared.
            if (ok) {
                if (!TextUtils.isEmpty(getError())) {
                    setError(null);
                }
            }
        }

        return ok;
    }

    /**
     * Same rules and order as isValid, but a failure sets the error icon instead of a message;
     * success clears error text and leaves the icon for hideErrorIndicator.
     */
    public boolean isValidWithoutMessage() {
        boolean ok = true;
        String text = getText().toString().trim();
        int length = text.length();

        if (isShown()) {
            if (mIsRequired && TextUtils.isEmpty(text)) {
                showErrorIndicator();
                ok = false;
            } else if (mMinLength != NOT_USED && length < mMinLength) {
                showErrorIndicator();
                ok = false;
            } else if (mMaxLength != NOT_USED && length > mMaxLength) {
                showErrorIndicator();
                ok = false;
            } else
                if (mDefinedPattern != null && (!TextUtils.isEmpty(text)) && !mDefinedPattern.matcher(text).find()) {
                    showErrorIndicator();
                    ok = false;
                } else if (mUserSpecifiedPattern != null && (!TextUtils.isEmpty(text))
                        && !mUserSpecifiedPattern.matcher(text).find()) {
                    showErrorIndicator();
                    ok = false;
                }
            if (ok) {
                if (!TextUtils.isEmpty(getError())) {
                    setError(null);
                }
            }
        }

        return ok;
    }

    public void showErrorIndicator() {
        if (!isShowError) {
            // Replaces all four compound drawables, so any left, top or bottom drawable is removed
            // as well.
            Drawable errorIndicator = getResources().getDrawable(R.drawable.ic_input_error);
            setCompoundDrawablesWithIntrinsicBounds(null, null, errorIndicator, null);
            isShowError = true;
        }
    }

    public void hideErrorIndicator() {
        if (isShowError) {
            // Clears all four compound drawables, not only the icon.
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            isShowError = false;
        }
    }

    public boolean isShowErrorIndicator(){
        return isShowError;
    }

    /**
     * Changes only the required rule, which takes effect on the next isValid or
     * isValidWithoutMessage call.
     */
    public void setRequired(boolean isRequired) {
        mIsRequired = isRequired;
    }
}
