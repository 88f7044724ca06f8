/*
 * Validates a card form field by field and sends a valid card to the server through
 * SaveCardSettingTask. Fields are checked when they lose focus and all together on confirm;
 * saveCard then starts the task, shows the wait dialog and arms a timeout that handleCallback or
 * onPause disarms. A successful save empties the form and opens the success illustration for a
 * result, and onActivityResult leaves only on GET_OUT. The card type comes from the digits alone
 * and drives the brand icons and the CVV length.
 */
package com.landavo.base.v5.activity.payment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.landavo.api.global.CardType;
import com.landavo.api.global.SecurityOption;
import com.landavo.api.ro.Card;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.illustration.IllustrationActivity;
import com.landavo.base.v5.activity.illustration.IllustrationCategory;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.SaveCardSettingTask;
import com.landavo.base.v5.base.CabsBaseActivity;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.Params;
import com.landavo.base.v5.global.RequestCodes;
import com.landavo.base.v5.util.NetworkOperator;
import com.landavo.base.v5.widget.CustomEditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Card entry: number, expiry ("MM/YY"), CVV and a name for the card. A valid card is saved on the
 * server and the success illustration is shown. During sign-up (LINK_PAYMENT_LATER) the toolbar
 * also offers to add a card later.
 */
public class AddCard extends CabsBaseActivity implements AsyncTaskCallback {

    /**
     * What the illustration shown from here asks this screen to do next.
     */
    public enum ILLUSTRATION_RESULT {
        /**
         * Only GET_OUT is acted on in onActivityResult; the other values leave the screen as it
         * is.
         */
        GET_OUT,
        ANOTHER_CARD,
        ADD_CARD
    }

    @BindView(R.id.activity_add_card_toolbar_skip_submit)
    TextView addPaymentLater;
    @BindView(R.id.et_add_card_card_number)
    CustomEditText etCardNumber;
    @BindView(R.id.et_add_card_expiry)
    CustomEditText etExpiry;
    @BindView(R.id.et_add_card_cvv)
    CustomEditText etCvv;
    @BindView(R.id.et_add_card_nickname)
    CustomEditText etCardNickname;
    @BindView(R.id.activity_addcard_confirm_button_skip)
    Button btn_confirm;
    @BindView(R.id.iv_add_card_cabcharge)
    ImageView iconCabcharge;
    @BindView(R.id.iv_add_card_visa)
    ImageView iconVisa;
    @BindView(R.id.iv_add_card_mastercard)
    ImageView iconMastercard;
    @BindView(R.id.iv_add_card_amex)
    ImageView iconAmex;
    @BindView(R.id.iv_add_card_diners_club)
    ImageView iconDiners;
    @BindView(R.id.add_card_scan)
    ImageView cardScan;
    @BindView(R.id.iv_cvv_information)
    ImageView cvvInfoIcon;

    /**
     * Shows the add-later action, is handed to the success illustration, and makes GET_OUT go to
     * the home screen instead of back.
     */
    private boolean linkPaymentLater;
    /**
     * Only carried through: handed to the home screen when sign-up ends here.
     */
    private String addressEnterManually;
    /**
     * Kept so the timeout can cancel the save in flight; null until the first save.
     */
    private SaveCardSettingTask saveCardTask;
    private Handler stopHandler = new Handler();
    /**
     * Holds the task's last error for handleCallback to show.
     */
    private StringBuilder errorSb = new StringBuilder();

    /**
     * Fires 30 s after a save starts unless its result or onPause removes it first.
     */
    private Runnable mStopSaveTask = new Runnable() {
        @Override
        public void run() {
            // Asks the task to stop, interrupting its thread if it is running, before the
            // connection error replaces the wait dialog.
            saveCardTask.cancel(true);
            popupDialogManager.hideWaitMessage();
            popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, ERROR_CONNECTION, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar_add_card);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.act_add_card_title);

        // An absent extra means an ordinary card add, not sign-up.
        linkPaymentLater = getIntent().getBooleanExtra(BundleKey.LINK_PAYMENT_LATER.key, false);
        addressEnterManually = getIntent().getStringExtra("addressEnterManually");
        addPaymentLater.setVisibility(linkPaymentLater ? View.VISIBLE : View.GONE);

        etCardNumber.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every keystroke: typing 3 gives no type, so all icons stay bright,
                // and 37 gives AMEX.
                showCardType(cardTypeOf(digitsOf(s.toString())));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        btn_confirm.setOnClickListener(v -> saveCard());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventLogger.logScreen(this, "add_card");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops the pending timeout so it cannot show a dialog over another
        // screen; the save itself is not cancelled here.
        stopHandler.removeCallbacks(mStopSaveTask);
    }

    @OnClick(R.id.activity_add_card_toolbar_skip_submit)
    void doneClicked() {
        Intent intent = new Intent(this, IllustrationActivity.class);
        intent.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.ADD_CARD_LATER);
        // The success path passes linkPaymentLater as this flag; here it is always false.
        intent.putExtra(BundleKey.ILLUSTRATION_SRC.key, false);
        // The result returns through the same onActivityResult as the success illustration's, and
        // this action is only visible during sign-up, so GET_OUT from it also ends at the home
        // screen.
        startActivityForResult(intent, RequestCodes.ADD_CARD_LATER_REQUEST.value);
    }

    @OnFocusChange(R.id.et_add_card_card_number)
    void cardNumberFocusChanged(boolean hasFocus) {
        // Errors update only on blur or save; gaining focus leaves a shown error in place.
        if (!hasFocus) {
            showError(etCardNumber, cardNumberError());
        }
    }

    @OnFocusChange(R.id.et_add_card_expiry)
    void expiryFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            showError(etExpiry, expiryError());
        }
    }

    @OnFocusChange(R.id.et_add_card_cvv)
    void cvvFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            showError(etCvv, cvvError());
        }
    }

    @OnFocusChange(R.id.et_add_card_nickname)
    void nameFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            showError(etCardNickname, nicknameError());
        }
    }

    @OnClick(R.id.add_card_scan)
    void clickScanCard() {
        popupDialogManager.showErrorMessage(getString(R.string.add_card_scan_title), getString(R.string.add_card_scan_unavailable), null);
    }

    @OnClick(R.id.iv_cvv_information)
    void cvvIconClicked() {
        popupDialogManager.showErrorMessage(getString(R.string.add_card_cvv_title), getString(R.string.add_card_cvv_message), null);
    }

    private void saveCard() {
        // Every field is checked, so all their errors show at once.
        boolean isValid = showError(etCardNumber, cardNumberError());
        isValid &= showError(etExpiry, expiryError());
        isValid &= showError(etCvv, cvvError());
        isValid &= showError(etCardNickname, nicknameError());
        if (!isValid) {
            return;
        }
        // Checked after validation, so field errors still show while offline.
        if (!isInternetConnected()) {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_internet_error), getString(R.string.error_internet_error), null);
            return;
        }
        // All fields passed validation, so the digits, both expiry parts and a non-null type are
        // present.
        String number = digitsOf(etCardNumber.getText());
        // Trimmed as in expiryError, so the split always gives exactly two parts: month and
        // two-digit year.
        String[] expiry = etExpiry.getText().trim().split("/");
        Card card = new Card();
        card.cardType = cardTypeOf(number);
        card.cardNumber = number;
        card.cardName = etCardNickname.getText().trim();
        card.expiryMonth = expiry[0];
        card.expiryYear = expiry[1];
        card.securityOption = SecurityOption.AUTO;

        saveCardTask = new SaveCardSettingTask(this, this);
        popupDialogManager.showWaitMessage();
        saveCardTask.executeOnExecutor(NetworkOperator.executor(), card);
        stopHandler.postDelayed(mStopSaveTask, Params.TIMEOUT_LONG);
    }

    @Override
    public void handleCallback(Object result, AsyncTaskType taskType, boolean hasError) {
        // Removed first, so the timeout cannot fire while the result is handled.
        stopHandler.removeCallbacks(mStopSaveTask);
        popupDialogManager.hideWaitMessage();
        if (hasError) {
            // setErrorMsg put ERROR_CONNECTION here in place of a null or blank message, so the
            // dialog is never empty.
            popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorSb.toString(), null);
            return;
        }
        // The form is emptied now, so it is ready when the user asks for another card.
        etCardNumber.setText("");
        etExpiry.setText("");
        etCvv.setText("");
        etCardNickname.setText("");

        Intent intent = new Intent(this, IllustrationActivity.class);
        intent.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.ADD_CARD_SUCCESS);
        intent.putExtra(BundleKey.ILLUSTRATION_SRC.key, linkPaymentLater);
        startActivityForResult(intent, RequestCodes.ADD_CARD_REQUEST.value);
    }

    @Override
    public void setErrorMsg(String message) {
        errorSb.setLength(0);
        // A message of only spaces counts as blank too.
        errorSb.append(message == null || message.trim().isEmpty() ? ERROR_CONNECTION : message);
    }

    /**
     * GET_OUT leaves: to the home screen during sign-up, back to the caller otherwise. ANOTHER_CARD
     * and ADD_CARD stay on the (already emptied) form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, missing data or any value other than GET_OUT keeps the user on the form,
        // whichever request code it came from. Identity comparison works because a deserialised
        // enum constant is the same instance.
        if (resultCode != RESULT_OK || data == null
                || data.getSerializableExtra("ILLUSTRATION_RESULT") != ILLUSTRATION_RESULT.GET_OUT) {
            return;
        }
        if (linkPaymentLater) {
            Intent intent = new Intent(this, CenteredHomeScreen.class);
            // NEW_TASK with CLEAR_TASK drops every activity below the home screen, so back cannot
            // return into sign-up.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("addressEnterManually", addressEnterManually);
            intent.putExtra("comingFrom", "SignUp");
            startActivity(intent);
        }
        // Runs in both cases; outside sign-up the user returns to whichever screen opened the
        // form.
        finish();
    }

    /**
     * Returns whether the field is valid; its error label shows the error, or is cleared.
     */
    private boolean showError(CustomEditText field, String error) {
        field.setErrorLabel(error);
        if (error == null) {
            field.removeErrorLabel();
            field.setEditText_BottomLine_Background_grey();
        } else {
            field.addErrorLabel();
        }
        return error == null;
    }

    private String cardNumberError() {
        String number = digitsOf(etCardNumber.getText());
        // Length 13 to 19 after dropping spaces and hyphens, then the Luhn checksum; only a
        // well-formed number reaches the type check.
        if (number.length() < 13 || number.length() > 19 || !passesLuhn(number)) {
            return getString(R.string.add_card_error_card_number);
        }
        // A well-formed number from an unlisted network, such as one starting 6011, gets its own
        // message.
        if (cardTypeOf(number) == null) {
            return getString(R.string.add_card_error_card_type);
        }
        return null;
    }

    private String expiryError() {
        String expiry = etExpiry.getText().trim();
        // Month 01 to 12, a slash and exactly two year digits; a one-digit month or a four-digit
        // year fails.
        if (!expiry.matches("(0[1-9]|1[0-2])/\\d{2}")) {
            return getString(R.string.add_card_error_expiry);
        }
        // "MM/YY" as YYMM against this month's yyMM; the card is good through its expiry month.
        int expiryYearMonth = Integer.parseInt(expiry.substring(3) + expiry.substring(0, 2));
        // Both sides are yyMM read as integers, which order like the months they name; equality,
        // the expiry month itself, passes. Locale.US keeps the formatted digits ASCII so parseInt
        // accepts them.
        if (expiryYearMonth < Integer.parseInt(new SimpleDateFormat("yyMM", Locale.US).format(new Date()))) {
            return getString(R.string.add_card_error_expired);
        }
        return null;
    }

    private String cvvError() {
        // Follows whatever number is in the field now: 4 digits for AMEX, 3 for any other type or
        // none.
        int length = cardTypeOf(digitsOf(etCardNumber.getText())) == CardType.AMEX ? 4 : 3;
        // The length is also the format argument of the error text.
        return etCvv.getText().matches("\\d{" + length + "}") ? null : getString(R.string.add_card_error_cvv, length);
    }

    private String nicknameError() {
        return etCardNickname.getText().trim().isEmpty() ? getString(R.string.add_card_error_nickname) : null;
    }

    private static String digitsOf(String text) {
        // Only whitespace and hyphens go; other characters stay, so cardTypeOf rejects them.
        return text.replaceAll("[\\s-]", "");
    }

    private static CardType cardTypeOf(String number) {
        // Also rejects the empty string, so an empty field has no type.
        if (!number.matches("\\d+")) {
            return null;
        }
        if (number.startsWith("4")) {
            return CardType.VISA;
        }
        if (number.matches("3[47].*")) {
            return CardType.AMEX;
        }
        // Mastercard prefixes 51–55 and 2221–2720: 2720 matches the last branch, 2721 matches none
        // and gets no type.
        if (number.matches("(5[1-5]|222[1-9]|22[3-9]\\d|2[3-6]\\d\\d|27[01]\\d|2720).*")) {
            return CardType.MASTERCARD;
        }
        if (number.startsWith("62")) {
            return CardType.UNION_PAY;
        }
        return null;
    }

    private static boolean passesLuhn(String number) {
        // From the rightmost digit, every second digit (odd i) is doubled, less 9 when over 9;
        // 79927398713 sums to 70 and passes.
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * The icon of the recognised card type stays bright and the others are dimmed; with no type
     * all are bright.
     */
    private void showCardType(CardType cardType) {
        // cardTypeOf never returns CABCHARGE, so this icon dims whenever any type is recognised.
        iconCabcharge.setAlpha(cardType == null || cardType == CardType.CABCHARGE ? 1f : 0.3f);
        iconVisa.setAlpha(cardType == null || cardType == CardType.VISA ? 1f : 0.3f);
        iconMastercard.setAlpha(cardType == null || cardType == CardType.MASTERCARD ? 1f : 0.3f);
        iconAmex.setAlpha(cardType == null || cardType == CardType.AMEX ? 1f : 0.3f);
        // No type maps to Diners, so its icon is bright only when no type is recognised.
        iconDiners.setAlpha(cardType == null ? 1f : 0.3f);
    }
}
