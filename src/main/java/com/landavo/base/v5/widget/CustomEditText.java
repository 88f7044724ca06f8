/*
 * A compound text input that inflates a layout holding a TextInputLayout-wrapped field, an icon, a
 * clear button, a status icon, a secondary hint, an error label and a show-password checkbox, then
 * configures them from custom and standard XML attributes in the constructor. A TextWatcher and a
 * focus listener on the inner EditText drive the visual state: non-empty text hides the secondary
 * hint and, when clearing is enabled, shows the clear button, the success tick and a green
 * background, while empty text resets the background and error label. refreshDrawableState also
 * decides the secondary hint's visibility, and records the isFocused flag that the watcher reads.
 * Instance state holds only the text, in a custom SavedState, and child views are excluded from
 * saving.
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
import android.support.v4.content.res.ResourcesCompat;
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
 * Extends LinearLayout so the inflated views attach directly as its children; the constructor
 * forces vertical orientation.
 */
public class CustomEditText extends LinearLayout {

    @BindView(R.id.edit_text_input_layout) TextInputLayout textInputLayout;
    @BindView(R.id.edit_text_icon) ImageView icon;
    @BindView(R.id.edit_text_icon_spacer) Space iconSpace;
    @BindView(R.id.edit_text_clear) ImageButton clearButton;
    @BindView(R.id.edit_text_tick) ImageView greenTick;
    @BindView(R.id.edit_text_error) TextView errorLabel;
    @BindView(R.id.error_edit_horizontal_layout) LinearLayout main_linear;
    @BindView(R.id.edit_text_error_linear) LinearLayout errorLabel_linear;
    @BindView(R.id.edit_text_secondHint) TextView secondaryHint;
    /**
     * Made visible by the constructor only when the XML input type is exactly a plain text
     * password, or later through setPasswordIcon.
     */
    @Nullable @BindView(R.id.edit_text_show_password) CheckBox showPassword;
    /**
     * Read only when the text becomes non-empty, so a change through setClearAllowed shows on the
     * next edit, not at once.
     */
    private boolean clearButtonEnabled;
    /**
     * Taken from the TextInputLayout after binding; public, so callers can also reach the inner
     * field directly.
     */
    public EditText editText;
    private View.OnClickListener onClearClickListener;
    /**
     * Held here rather than attached to this layout, and called first from the inner EditText's
     * focus listener.
     */
    private View.OnFocusChangeListener onFocusChangeListener;
    /**
     * Becomes true on the first focus loss and is never reset, so listeners can tell a field the
     * user has left from one never visited.
     */
    private boolean hasLostFocus = false;
    /**
     * Set in refreshDrawableState; because children's states are merged in, it reflects focus on
     * the inner EditText.
     */
    private boolean isFocused;

    private ErrorTextListener listener;

    /**
     * onTextChanged fires on every edit with whether the field is now non-empty; textUpdated fires
     * on each focus change of the inner field with its current text.
     */
    public interface ErrorTextListener {
        void onTextChanged(boolean hasText);

        void textUpdated(String text, boolean hasLostFocus, boolean isFocused);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomEditText(Context context) {
        this(context, null);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // attachToRoot is true, so the inflated views become children of this layout; a layout
        // from an overriding getLayoutId must still contain every id bound below, because the
        // binding uses required lookups.
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        // Must run before any field is touched below, since every bound view is null until the
        // binding fills it.
        ButterKnife.bind(this);

        // Merges children's drawable states into this layout's, so focus on the inner EditText
        // appears as state_focused in refreshDrawableState.
        setAddStatesFromChildren(true);
        setOrientation(LinearLayout.VERTICAL);
        editText = textInputLayout.getEditText();

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomEditText, 0, 0);
        // -1 marks an absent attribute, so the icon and its spacer are shown only when one was
        // given.
        int iconId = attributes.getResourceId(R.styleable.CustomEditText_icon, -1);
        if (iconId >= 0) {
            icon.setImageResource(iconId);
            icon.setVisibility(VISIBLE);
            iconSpace.setVisibility(VISIBLE);
        } else {
            icon.setVisibility(GONE);
            iconSpace.setVisibility(GONE);
        }

        // Add content description for accessibility from the standard android tag (no value in attrs.xml, is the generic Android attribute)
        String accessibilityDescription = attrs == null ? null : attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "contentDescription");
        // Applied before the hint, so when both are present the hint replaces it as the field's
        // content description.
        if (accessibilityDescription != null){
            editText.setContentDescription(accessibilityDescription);
        }

        String hint = attributes.getString(R.styleable.CustomEditText_hint);
        if (hint != null) {
            textInputLayout.setHint(hint);

            editText.setContentDescription(hint);
        }

        // Do not save the old state of the edit text
        textInputLayout.setSaveEnabled(false);
        // Text is restored through this view's own SavedState instead.
        editText.setSaveEnabled(false);

        String secondaryHintText = attributes.getString(R.styleable.CustomEditText_secondaryHint);
        if (secondaryHintText != null) {
            secondaryHint.setText(secondaryHintText);
        }

        // Defaults to false, so the clear button stays hidden unless the attribute or
        // setClearAllowed enables it.
        clearButtonEnabled = attributes.getBoolean(R.styleable.CustomEditText_enableClearButton, false);

        String error = attributes.getString(R.styleable.CustomEditText_errorLabel);
        // A null or empty label clears and hides the error text; a non-empty one also shows the
        // error cross and red styling.
        setErrorLabel(error);

        // -1 means no limit; only a positive value adds a length filter further down.
        int maxLength = attributes.getInteger(R.styleable.CustomEditText_maxLength, -1);

        attributes.recycle();

        // The getInteger/getResourceId/getString/getInt indices 0 to 3 follow the order of this
        // array, so reordering it shifts which attribute each call reads.
        attributes = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.inputType,
                android.R.attr.nextFocusForward,
                android.R.attr.imeActionLabel,
                android.R.attr.textAlignment,
        }, 0, 0);

        int inputType = attributes.getInteger(0, InputType.TYPE_CLASS_TEXT);
        editText.setInputType(inputType);

        // Exact equality: a password type combined with an extra flag such as
        // TYPE_TEXT_FLAG_NO_SUGGESTIONS, or a number password, leaves the toggle hidden.
        if (inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            showPassword.setVisibility(VISIBLE);
        }

        // The nextFocusForward id is applied as the forward-focus target of the inner field.
        editText.setNextFocusForwardId(attributes.getResourceId(1, View.NO_ID));
        // Uses IME_NULL as the action id; with no label attribute the string read is null.
        editText.setImeActionLabel(attributes.getString(2), EditorInfo.IME_NULL);
        editText.setTextAlignment(attributes.getInt(3, TEXT_ALIGNMENT_INHERIT));
        // The same alignment is given to the error label so it lines up with the typed text.
        errorLabel.setTextAlignment(attributes.getInt(3, TEXT_ALIGNMENT_INHERIT));

        if (maxLength > 0) {
            // Appended after the field's existing filters, which are kept.
            addInputFilter(editText, new InputFilter.LengthFilter(maxLength));
        }

        attributes.recycle();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {

                    // Hidden regardless of focus while there is text.
                    secondaryHint.setVisibility(INVISIBLE);

                    if (clearButtonEnabled) {
                        // Show the clear button while the field has text
                        CustomEditText.this.clearButton.setVisibility(VISIBLE);

                        //green_tick
                        greenTick.setImageDrawable(getResources().getDrawable(R.drawable.success_tick));

                        // The green styling, like the clear button, is applied only when clearing
                        // is enabled.
                        main_linear.setBackground(getResources().getDrawable(R.drawable.edit_text_background_green));
                    }

                    if (CustomEditText.this.listener != null) {
                        CustomEditText.this.listener.onTextChanged(true);
                    }
                } else {
                    // Runs whenever the field becomes empty, including after clickClearButton; it
                    // empties any error set through setErrorLabel but leaves the label's
                    // visibility and the status icon as they were.
                    CustomEditText.this.clearButton.setVisibility(GONE);

                    //red error line background
                    CustomEditText.this.errorLabel_linear.setBackgroundColor(Color.TRANSPARENT);

                    CustomEditText.this.main_linear.setBackground(getResources().getDrawable(R.drawable.edit_text_background));

                    //clear error label text
                    CustomEditText.this.errorLabel.setText("");

                    // Uses the focus recorded by the last refreshDrawableState call.
                    if (isFocused) {
                        secondaryHint.setVisibility(VISIBLE);
                    }

                    if (CustomEditText.this.listener != null) {
                        CustomEditText.this.listener.onTextChanged(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Takes the inner field's only focus-listener slot; listeners given to this class's
        // setOnFocusChangeListener are stored and forwarded from here.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (onFocusChangeListener != null) {
                    onFocusChangeListener.onFocusChange(v, hasFocus);
                }

                // Without a text listener hasLostFocus is not updated, so a listener set later
                // sees false until the next focus loss.
                if (CustomEditText.this.listener == null) {
                    return;
                }

                // Once the text field has lost focus, remember it so listeners can ignore the empty initial focus
                hasLostFocus = hasLostFocus || !hasFocus;

                // Passes the event's hasFocus rather than the isFocused field.
                updateListener(getText(), hasLostFocus, hasFocus);
            }
        });

    }

    /**
     * Linear scan; used to look for state_focused in the drawable-state array.
     */
    private static boolean arrayContains(int[] array, int value) {
        for (int anArray : array) {
            if (anArray == value) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Redirects focus requests to the inner field and returns its result.
        return editText.requestFocus(direction, previouslyFocusedRect);
    }

    private void addInputFilter(EditText editText, InputFilter inputFilter) {
        InputFilter[] filters = editText.getFilters();
        // One slot longer than the current array; for example two existing filters give a length
        // of three, with the new filter at index 2.
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[newFilters.length - 1] = inputFilter;

        editText.setFilters(newFilters);
    }

    /**
     * Bound through a debouncing click listener in the binding.
     */
    @OnClick(R.id.edit_text_clear)
    public void clickClearButton(View view) {
        // Emptying the text runs the watcher's empty branch, which hides this button and resets
        // the styling.
        CustomEditText.this.editText.setText("");

        CustomEditText.this.secondaryHint.setVisibility(VISIBLE);

        // Focus is taken before the keyboard is requested, since showSoftInput acts on the focused
        // view.
        editText.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        // Invoke any onClickListeners attached to edit text
        if (onClearClickListener != null) {
            // Receives the clear button view, not the EditText.
            onClearClickListener.onClick(view);
        }
    }

    @Nullable @OnCheckedChanged(R.id.edit_text_show_password)
    public void showPasswordChanged(boolean checked) {
        // The selection start is captured before the type changes and set again afterwards to keep
        // the cursor in place.
        int cursorPosition = editText.getSelectionStart();

        // Built from TYPE_CLASS_TEXT alone, so checked gives TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, and any other flags from the XML inputType are
        // dropped.
        int inputType = InputType.TYPE_CLASS_TEXT;
        if (checked) {
            inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        } else {
            inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }

        CustomEditText.this.editText.setInputType(inputType);

        CustomEditText.this.editText.setSelection(cursorPosition);
    }

    private void updateListener(String text, boolean hasLostFocus, boolean isFocused) {
        if (this.listener != null) {
            this.listener.textUpdated(text, hasLostFocus, isFocused);
        }
    }

    public void setClearAllowed(boolean isAllowed){
        clearButtonEnabled = isAllowed;
    }

    public void setTextListener(ErrorTextListener listener) {
        this.listener = listener;
    }

    /**
     * Only the icon's visibility changes; the spacer keeps whatever visibility the constructor
     * gave it.
     */
    public void setIcon(Drawable icon) {
        if (icon == null) {
            CustomEditText.this.icon.setVisibility(GONE);
        } else {
            CustomEditText.this.icon.setImageDrawable(icon);
            CustomEditText.this.icon.setVisibility(VISIBLE);
        }
    }

    /**
     * Targets the status view that also shows the tick and error cross.
     */
    public void setImage(Drawable icon) {
        if (icon == null) {
            CustomEditText.this.greenTick.setVisibility(GONE);
        } else {
            CustomEditText.this.greenTick.setImageDrawable(icon);
            CustomEditText.this.greenTick.setVisibility(VISIBLE);
        }
    }

    public CharSequence getHintText(){
        return this.textInputLayout.getHint();
    }

    public void setHintText(@NonNull CharSequence hintText)    {
        this.textInputLayout.setHint(hintText);
    }

    public CharSequence getSecondaryHintText()    {
        return this.secondaryHint.getText();
    }

    public void setSecondaryHintText(@NonNull CharSequence hintText)    {
        this.secondaryHint.setText(hintText);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener actionListener) {
        this.editText.setOnEditorActionListener(actionListener);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable savedState = super.onSaveInstanceState();
        SavedState ss = new SavedState(savedState);
        // Only the text is saved; styling, error label and focus flags are not.
        ss.textValue = getText();

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState above; the cast fails for any other
        // Parcelable.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        this.editText.setText(ss.textValue);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Freezes only this view, not its children, so with saving disabled on the inner views the
        // text comes back solely through SavedState.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * The parcel holds the superclass state followed by the text, and the Parcel constructor reads
     * in the same order writeToParcel writes.
     */
    private static class SavedState extends BaseSavedState {
        String textValue;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            this.textValue = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeString(this.textValue);
        }

        /**
         * Required by Parcelable to rebuild SavedState from a parcel.
         */
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // When this layout itself gains focus, it passes focus on to the inner field unless that
        // already has it.
        if (gainFocus && !this.editText.hasFocus()) {
            this.editText.requestFocus();
        }
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();

        // editText is null until the constructor assigns it.
        boolean hasText = this.editText != null && !TextUtils.isEmpty(this.editText.getText());
        // Focus on the inner field shows here because of setAddStatesFromChildren.
        isFocused = arrayContains(getDrawableState(), android.R.attr.state_focused);

        // Focused and empty shows the secondary hint; any other combination hides it, keeping its
        // space.
        if (!hasText && isFocused) {
            this.secondaryHint.setVisibility(VISIBLE);
        } else {
            this.secondaryHint.setVisibility(INVISIBLE);
        }
    }

    public void setEditText_BottomLine_Background_grey(){
        // These three setters only swap the row's background drawable; they leave the error label
        // and status icon alone.
        main_linear.setBackground(getResources().getDrawable(R.drawable.edit_text_background_grey));
    }

    public void setEditText_BottomLine_Background_red(){
        main_linear.setBackground(getResources().getDrawable(R.drawable.edit_text_background_red));
    }

    public void setEditText_BottomLine_Background_green(){
        main_linear.setBackground(getResources().getDrawable(R.drawable.edit_text_background_green));
    }

    public CharSequence getErrorLabel(){
        return this.errorLabel.getText();
    }

    //used to show and hide error text label
    public void addErrorLabel(){
        errorLabel_linear.setVisibility(VISIBLE);
    }

    //used to show and hide error text label
    public void removeErrorLabel(){
        // INVISIBLE keeps the label's space reserved, so the layout does not shift.
        errorLabel_linear.setVisibility(INVISIBLE);
    }

    public void setErrorLabel(CharSequence errorText) {
        if (!TextUtils.isEmpty(errorText)){
            this.errorLabel.setText(errorText);
            this.errorLabel.setVisibility(VISIBLE);
            CustomEditText.this.greenTick.setImageDrawable(getResources().getDrawable(R.drawable.error_cross));

            CustomEditText.this.main_linear.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_text_background_red, null));
            // The error row gets a fixed tint parsed from a hex string.
            CustomEditText.this.errorLabel_linear.setBackgroundColor(Color.parseColor("#fbeaeb"));
        }else if (TextUtils.isEmpty(errorText)){
            // This branch only empties and hides the text; the red background and error cross stay
            // until changed elsewhere.
            this.errorLabel.setText("");
            this.errorLabel.setVisibility(INVISIBLE);
        }
    }

    public void setTickIconRed(boolean value){
        // Shows the error cross in the status view and makes it visible.
        CustomEditText.this.greenTick.setImageDrawable(getResources().getDrawable(R.drawable.error_cross));
        CustomEditText.this.greenTick.setVisibility(VISIBLE);
    }

    public void setPasswordIcon(boolean value){
        if (value == true){
            showPassword.setVisibility(VISIBLE);
        }else {
            showPassword.setVisibility(GONE);
        }
    }

    public void setTickIcon(boolean value){
        if (value == true){
            CustomEditText.this.greenTick.setVisibility(VISIBLE);
            // The success tick replaces whatever image the status view had.
            greenTick.setImageDrawable(getResources().getDrawable(R.drawable.success_tick));
        }else {
            CustomEditText.this.greenTick.setVisibility(GONE);
        }
    }

    public boolean getTickIcon_status(){
        // isShown is true only when this view and all its ancestors are visible and it is attached
        // to a window.
        return greenTick.isShown();
    }

    public String getText(){
        return editText.getText().toString();
    }

    public void setText(CharSequence text) {
        this.editText.setText(text); //save text
        if (!TextUtils.isEmpty(text)) {
            // Puts the cursor after the last character; skipped for empty text.
            this.editText.setSelection(this.editText.length()); //set cursor at the end of the text
        }
    }

    public int getSelectionStart(){
        return editText.getSelectionStart();
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener){
        this.onFocusChangeListener = onFocusChangeListener;
    }

    public void setOnClearClickListener(View.OnClickListener onClearClickListener) {
        this.onClearClickListener = onClearClickListener;
    }

    public void setImeOptions(int imeOptions){
        this.editText.setImeOptions(imeOptions);
    }

    /**
     * Subclasses can override this to inflate another layout holding the same ids.
     */
    protected int getLayoutId() {
        return R.layout.custom_edit_text_view;
    }

}
