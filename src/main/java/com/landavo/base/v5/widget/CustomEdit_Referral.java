/*
 * Wraps an EditText taken from an inflated TextInputLayout inside a vertical LinearLayout, and
 * adds an optional leading icon, a clear button, a tick or cross image, an error label with
 * coloured backgrounds and a secondary hint shown only while focused and empty. The three-argument
 * constructor inflates the layout, binds the child views, reads custom and android attributes,
 * then installs a text watcher and a focus listener that update those decorations and forward
 * events to an ErrorTextListener. Focus requests on the outer view are passed to the inner
 * EditText. Only the text, not child state, is saved and restored through SavedState.
 */
package com.landavo.base.v5.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.landavo.base.v5.R;

/**
 * This is a drop in replacement for an EditText but provides
 * - an icon that can be set by passing in custom styling on XML, and a tick / cross image that is refreshed dynamically
 * - an error label and a focus hint
 * - clear button (simple empty text button capability is inbuilt onto this object)
 * The text is saved with the view state.
 */
public class CustomEdit_Referral extends LinearLayout {

    @BindView(R.id.edit_text_clear_referral)
    ImageButton clearButton;
    @BindView(R.id.edit_text_tick_referral)
    ImageView greenTick;
    @BindView(R.id.edit_text_error_referral)
    TextView errorLabel;
    @BindView(R.id.error_edit_horizontal_layout_referral)
    LinearLayout main_linear;
    @BindView(R.id.edit_text_error_linear_referral)
    LinearLayout errorLabel_linear;
    @BindView(R.id.edit_text_input_layout_referral)
    TextInputLayout textInputLayout;
    @BindView(R.id.edit_text_secondHint_referral)
    TextView secondaryHint;
    @BindView(R.id.edit_text_icon_referral)
    ImageView icon;
    @BindView(R.id.edit_text_icon_spacer_referral)
    Space iconSpace;
    @Nullable
    @BindView(R.id.edit_text_show_password_referral)
    CheckBox showPassword;

    private EditText editText;
    private boolean isFocused;
    private boolean clearButtonEnabled;
    private OnFocusChangeListener onFocusChangeListener;
    private boolean hasLostFocus = false;
    private ErrorTextListener listener;
    private View.OnClickListener onClearClickListener;



    public CustomEdit_Referral(Context context) {
        this(context, null);
    }

    public CustomEdit_Referral(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomEdit_Referral(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating must come before ButterKnife.bind, because binding looks up this view's
        // children by id; the inner EditText is then taken from the bound TextInputLayout.
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        ButterKnife.bind(this);

        // Lets this layout report the child's focused state in its own drawable state, which
        // refreshDrawableState reads to decide whether the secondary hint shows.
        this.setAddStatesFromChildren(true);
        this.setOrientation(LinearLayout.VERTICAL);


        editText = textInputLayout.getEditText();

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomEditText, 0, 0);
        // Index 3 of the custom styleable holds the icon resource; the -1 default means none was
        // given, so the icon and its spacer are hidden together.
        int iconId = ta.getResourceId(3, -1);

        if( iconId >= 0){
            this.icon.setImageResource(iconId);
            this.icon.setVisibility(VISIBLE);
            this.iconSpace.setVisibility(VISIBLE);
        } else{
            this.icon.setVisibility(GONE);
            this.iconSpace.setVisibility(GONE);
        }

        // A contentDescription in the android namespace is copied to the inner EditText; a hint
        // from the custom attributes, applied just below, replaces it.
        final String contentDescription = attrs == null ? null : attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "contentDescription");
        if (contentDescription != null) {
            editText.setContentDescription(contentDescription);
        }

        String hint = ta.getString(2);
        if (hint != null) {
            textInputLayout.setHint(hint);
            editText.setContentDescription(hint);

        }

        // Child saving is off because this view stores the text itself in onSaveInstanceState, so
        // the text is restored once, through SavedState.
        textInputLayout.setSaveEnabled(false);
        editText.setSaveEnabled(false);


        String secondHint = ta.getString(5);
        if (secondHint != null) {
            secondaryHint.setText(secondHint);
        }

        // Index 0 decides whether typing shows the clear button, tick and green background;
        // setClearAllowed can change it later.
        this.clearButtonEnabled = ta.getBoolean(0, false);

        final String errorText = ta.getString(1);
        // A non-empty error text from index 1 shows the label with the cross image and red
        // backgrounds from the start.
        setErrorLabel(errorText);
        // The -1 default leaves the length unlimited; only a positive value adds a LengthFilter
        // further down.
        int maxLength = ta.getInteger(4, -1);
        ta.recycle();

        final TypedArray androidAttributes = context.obtainStyledAttributes(attrs,
                new int[] {
                        android.R.attr.inputType,
                        android.R.attr.nextFocusForward,
                        android.R.attr.imeActionLabel,
                        android.R.attr.textAlignment
                }, 0, 0);

        // Falls back to plain text when no inputType is given.
        int inputType = androidAttributes.getInteger(0, InputType.TYPE_CLASS_TEXT);

        editText.setInputType(inputType);
        // Only this exact pair of flags shows the show-password checkbox; any extra flag alongside
        // them makes the values differ, so the checkbox stays hidden.
        if( inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ){
            this.showPassword.setVisibility(VISIBLE);
        }

        // An absent attribute sets no explicit next view.
        editText.setNextFocusForwardId(androidAttributes.getResourceId(1, View.NO_ID));

        editText.setImeActionLabel(androidAttributes.getString(2), EditorInfo.IME_NULL);

        // The same alignment is applied to the error label so it lines up with the typed text.
        editText.setTextAlignment(androidAttributes.getInt(3, TEXT_ALIGNMENT_INHERIT));
        errorLabel.setTextAlignment(androidAttributes.getInt(3, TEXT_ALIGNMENT_INHERIT));

        if (maxLength > 0) {
            addInputFilter(editText, new InputFilter.LengthFilter(maxLength));
        }

        androidAttributes.recycle();

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Non-empty text hides the secondary hint; with clearing enabled it also shows the
                // clear button and swaps in the tick image and green background, replacing any red
                // border.
                if( s.length() > 0 ){
                    CustomEdit_Referral.this.secondaryHint.setVisibility(INVISIBLE);

                    if(clearButtonEnabled) {
                        CustomEdit_Referral.this.clearButton.setVisibility(VISIBLE);
                        // add green tick
                        CustomEdit_Referral.this.greenTick.setImageDrawable(getResources().getDrawable((R.drawable.success_tick)));
                        CustomEdit_Referral.this.main_linear.setBackground(getResources().getDrawable(R.drawable.edit_text_background_green));
                    }
                    if (CustomEdit_Referral.this.listener != null) {
                        CustomEdit_Referral.this.listener.onTextChanged(true);
                    }
                }
                else{
                    // Empty text hides the clear button, drops the error tint and text, and shows
                    // the secondary hint again only while isFocused, which refreshDrawableState
                    // keeps current.
                    CustomEdit_Referral.this.clearButton.setVisibility(GONE);
                    CustomEdit_Referral.this.errorLabel_linear.setBackgroundColor(Color.TRANSPARENT);

                    CustomEdit_Referral.this.main_linear.setBackground(getResources().getDrawable(R.drawable.edit_text_background));

                    // clear error label
                    CustomEdit_Referral.this.errorLabel.setText("");

                    if( isFocused ){
                        CustomEdit_Referral.this.secondaryHint.setVisibility(VISIBLE);
                    }
                    // The listener learns after every edit whether any text remains.
                    if (CustomEdit_Referral.this.listener != null) {
                        CustomEdit_Referral.this.listener.onTextChanged(false);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // This listener sits on the inner EditText; the public setOnFocusChangeListener only
        // stores a delegate that is called here first.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean gainFocus) {

                if( onFocusChangeListener != null ){
                    onFocusChangeListener.onFocusChange(view, gainFocus);
                }

                // Without an ErrorTextListener, hasLostFocus is not updated either.
                if( listener == null ){
                    return;
                }

                // hasLostFocus latches: gain gives false, lose gives true, and a later gain still
                // gives true, so a listener can tell a first focus from a return.
                hasLostFocus = hasLostFocus || !gainFocus;
                updateListener(getText(), hasLostFocus, gainFocus);
            }
        });
    }

    /**
     * Linear scan used to find state_focused in the drawable state array.
     */
    private static boolean arrayContains(int[] array, int value) {
        for (int v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Focus requests on the wrapper go straight to the EditText, so callers focusing this view
     * land in the text field.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return this.editText.requestFocus(direction, previouslyFocusedRect);
    }

    /**
     * Appends instead of replacing, so existing filters are kept; with one filter already set, the
     * new array has two with the new filter last.
     */
    private void addInputFilter(EditText editText, InputFilter filter) {
        InputFilter[] oldFilters = editText.getFilters();
        InputFilter[] filters = new InputFilter[oldFilters.length + 1];
        System.arraycopy(oldFilters, 0, filters, 0, oldFilters.length);
        filters[filters.length - 1] = filter;
        editText.setFilters(filters);
    }

    /**
     * Clearing the text runs the watcher's empty branch; then the hint is shown, focus and the
     * soft keyboard are requested, and the caller's clear listener runs last.
     */
    @OnClick(R.id.edit_text_clear_referral)
    public void clickClearButton(View button) {
        editText.setText("");
        secondaryHint.setVisibility(VISIBLE);
        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        if ( onClearClickListener != null ) {
            onClearClickListener.onClick(button);
        }
    }


    /**
     * The input type is rebuilt from just the text class and one password variation; the caret
     * position is read before and restored after so it stays where it was.
     */
    @Nullable @OnCheckedChanged(R.id.edit_text_show_password_referral)
    public void showPasswordChanged(boolean checked) {
        int cursorPos = editText.getSelectionStart();
        int inputType = InputType.TYPE_CLASS_TEXT;
        inputType |= checked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
        editText.setInputType(inputType);
        editText.setSelection(cursorPos);
    }

    private void updateListener(String text, boolean hasLostFocus, boolean gainFocus) {
        if (this.listener != null) {
            this.listener.textUpdated(text, hasLostFocus, gainFocus);
        }
    }

    /**
     * Affects only later edits; the clear button's current visibility is left unchanged here.
     */
    public void setClearAllowed(boolean allowed)
    {
        clearButtonEnabled = allowed;
    }

    public void setTextListener(ErrorTextListener listener) {
        this.listener = listener;
    }

    /**
     * Null hides only the icon; the spacer keeps whatever visibility it had.
     */
    public void setIcon(Drawable img) {
        if( img == null ){
            icon.setVisibility(GONE);
        } else {
            this.icon.setImageDrawable(img);
            this.icon.setVisibility(VISIBLE);
        }
    }

    /**
     * Sets the tick or cross image directly; a later edit with clearing enabled or setErrorLabel
     * can overwrite it.
     */
    public void setImage (Drawable img)
    {
        if( img == null ){
            greenTick.setVisibility(GONE);
        } else {
            greenTick.setImageDrawable(img);
            greenTick.setVisibility(VISIBLE);
        }
    }

    public CharSequence getHintText() {
        return textInputLayout.getHint();
    }

    public void setHintText(@NonNull CharSequence text) {
        this.textInputLayout.setHint(text);
    }

    public CharSequence getSecondaryHintText() {
        return secondaryHint.getText();
    }

    public void setSecondaryHintText(@NonNull CharSequence text) {
        this.secondaryHint.setText(text);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        this.editText.setOnEditorActionListener(listener);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState textState = new SavedState(superState);
        // Only the text is stored, alongside the superclass state.
        textState.textValue = getText();
        return textState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the state produced by onSaveInstanceState; setting the text afterwards runs the
        // text watcher, so the decorations follow the restored text.
        SavedState textState = (SavedState) state;
        super.onRestoreInstanceState(textState.getSuperState());
        this.editText.setText(textState.textValue);
    }

    /**
     * The Parcel constructor must read the string after the superclass state, in the same order
     * writeToParcel writes them.
     */
    private static class SavedState extends BaseSavedState {
        String textValue;

        SavedState(Parcelable superState) {
            super(superState);
        }


        private SavedState(Parcel in) {
            super(in);
            textValue = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(textValue);
        }

        /**
         * Parcelable requires this static CREATOR so the framework can rebuild SavedState from a
         * parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Freezes only this view, so children save nothing under their own ids; the text travels
        // in SavedState instead.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Focus landing on the wrapper itself, for example through keyboard navigation, is handed
        // on to the EditText.
        if( gainFocus && !editText.hasFocus() ){
            editText.requestFocus();
        }
    }

    @Override public void refreshDrawableState() {
        super.refreshDrawableState();

        // editText is null until the constructor assigns it, and the check treats that as no text;
        // isFocused caches the focused state for the text watcher.
        boolean hasText = editText != null && !TextUtils.isEmpty(editText.getText());
        isFocused = arrayContains(getDrawableState(), android.R.attr.state_focused);
        if( !hasText && isFocused  ){
            secondaryHint.setVisibility(VISIBLE);
        } else {
            secondaryHint.setVisibility(INVISIBLE);
        }
    }

    public CharSequence getErrorLabel() {
        return this.errorLabel.getText();
    }

    /**
     * A non-empty error shows the label, cross image, red border and tinted error background; null
     * or empty only blanks and hides the label, leaving image and backgrounds as they are.
     */
    public void setErrorLabel(CharSequence error) {
        if( !TextUtils.isEmpty(error)) {
            this.errorLabel.setText(error);
            this.errorLabel.setVisibility(VISIBLE);
            greenTick.setImageDrawable(getResources().getDrawable((R.drawable.error_cross)));
            main_linear.setBackground(getResources().getDrawable(R.drawable.edit_text_background_red, null));
            errorLabel_linear.setBackgroundColor(Color.parseColor("#fbeaeb"));

        } else {
            this.errorLabel.setText("");
            this.errorLabel.setVisibility(INVISIBLE);
        }
    }

    /**
     * Changes visibility only; the image itself comes from setImage, setErrorLabel or the text
     * watcher.
     */
    public void setTickIcon(boolean tick) {
        if (tick) {
            greenTick.setVisibility(VISIBLE);
        } else {
            this.greenTick.setVisibility(GONE);
        }
    }
    public String getText() {
        return editText.getText().toString();
    }

    public void setText(CharSequence text) {
        this.editText.setText(text);
        // For non-empty text the caret moves to the end so typing continues after it.
        if (!TextUtils.isEmpty(text)) {
            this.editText.setSelection(this.editText.length());
        }
    }

    public int getSelectionStart() {
        return editText.getSelectionStart();
    }

    /**
     * Not attached to this layout: the listener is stored and called from the EditText's focus
     * listener, before the ErrorTextListener update.
     */
    @Override
    public void setOnFocusChangeListener( View.OnFocusChangeListener listener )
    {
        this.onFocusChangeListener = listener;
    }

    public void setOnClearClickListener(View.OnClickListener listener) {
        this.onClearClickListener = listener;
    }

    /**
     * A subclass can return another layout, which needs the same view ids because binding looks
     * them up as required.
     */
    protected int getLayoutId() {
        return R.layout.custom_edit_text_view_referral;
    }

    /**
     * textUpdated comes from focus changes with the latched lost-focus flag; onTextChanged comes
     * from each edit with whether text is present.
     */
    public interface ErrorTextListener {
        void textUpdated(String text, boolean hasLostFocus, boolean hasFocus);
        void onTextChanged(boolean hasText);
    }

}
