/*
 * onCreate binds the views and puts a two-page pager under a tab bar for the subsidy question.
 * onResume reloads the signed-in user from shared preferences each time the screen returns, so the
 * fields are refilled after any screen it opens. Click handlers each start another screen with the
 * extras it needs. A gallery pick comes back through onActivityResult, and signing out clears the
 * stored user before restarting at the splash screen.
 */
package com.landavo.base.v5.activity.user.update;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.landavo.api.ro.BccUserV2;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.user.Splash;
import com.landavo.base.v5.activity.user.signup.CreateProfile;
import com.landavo.base.v5.activity.user.subsidy.TaxiSubsidyYesFragment;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.RequestCodes;
import com.landavo.base.v5.view.RoundedImageView;

/**
 * Shows the signed-in user's name, mobile number and email, and leads to changing them, to a
 * password reset and to signing out. A picture picked from the gallery replaces the initials.
 */
public class MyDetailsActivity extends CabsAppCompatActivity {

    @BindView(R.id.act_sign_up_et_mobile)
    TextView phoneNumberField;
    @BindView(R.id.act_sign_up_et_full_name)
    TextView contactNameField;
    @BindView(R.id.act_sign_up_et_email)
    TextView emailField;
    @BindView(R.id.changePasswordText)
    TextView changePassword;
    @BindView(R.id.sign_out)
    TextView signOut;
    @BindView(R.id.act_my_details_tv_user_avatar)
    TextView tvUserAvatar;
    @BindView(R.id.act_my_details_rlayout_name)
    RelativeLayout rLayoutName;
    @BindView(R.id.act_my_details_iv_user_avatar)
    RoundedImageView userAvatar;
    @BindView(R.id.act_my_details_rlayout_password)
    RelativeLayout rlayoutPassword;
    @BindView(R.id.are_you_member_text)
    TextView taxiSubsidyLabel;
    @BindView(R.id.tab_layout)
    TabLayout tabLayout;
    @BindView(R.id.pager)
    ViewPager viewPager;
    @BindView(R.id.taxi_subsidy_scheme_container)
    LinearLayout subsidyContainer;

    /**
     * Refreshed in every onResume and read by clickChangePassword for the email.
     */
    private BccUserV2 user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_details);
        ButterKnife.bind(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.my_details_title);

        // The page count and the tab titles both come from this array, so its two entries must
        // match the pages getItem makes; position 0 is the Yes fragment and any other position is
        // an empty Fragment.
        final String[] answers = {getString(R.string.subsidy_answer_yes), getString(R.string.subsidy_answer_no)};
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new TaxiSubsidyYesFragment() : new Fragment();
            }

            @Override
            public int getCount() {
                return answers.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return answers[position];
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Needs a signed-in user, because a null here fails on the next line. Null first or last
        // names become empty strings: for a first name ann with no last name, the screen shows ann
        // and the avatar shows A, with trim removing the trailing space.
        user = sharedPreferencesHelper.getLoggedInUserV2();
        String firstName = user.firstName != null ? user.firstName : "";
        String lastName = user.lastName != null ? user.lastName : "";
        contactNameField.setText((firstName + " " + lastName).trim());
        phoneNumberField.setText(user.contactPhone);
        emailField.setText(user.contactEmail);
        tvUserAvatar.setText(initial(firstName) + initial(lastName));
    }

    private static String initial(String name) {
        // Takes the first character upper-cased, or nothing for an empty name, so a missing name
        // adds nothing to the initials.
        return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
    }

    @OnClick(R.id.act_sign_up_et_mobile)
    void clickChangeMobileNumber() {
        Intent intent = new Intent(this, ChangeMobileFormActivity.class);
        intent.putExtra(BundleKey.VERIFY_ONLY.key, true);
        intent.putExtra(BundleKey.IS_FROM_CHANGE_PHONE_NUMBER.key, true);
        startActivity(intent);
    }

    @OnClick(R.id.changePasswordText)
    void clickChangePassword() {
        Intent intent = new Intent(this, ForgotPasswordForm.class);
        // The reset form gets the current email from the user loaded in onResume.
        intent.putExtra(BundleKey.EMAIL.key, user.contactEmail);
        startActivity(intent);
    }

    @OnClick(R.id.sign_out)
    void clickSignOut() {
        // The stored user is deactivated before the splash starts. Clearing the task then removes
        // every screen of the signed-in session from the back stack, and RUN_SPLASH false is
        // passed to the splash screen.
        sharedPreferencesHelper.deactivateLoggedInUser();
        Intent intent = new Intent(this, Splash.class);
        intent.putExtra(BundleKey.RUN_SPLASH.key, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @OnClick({R.id.act_my_details_tv_user_avatar, R.id.act_my_details_iv_user_avatar})
    void clickAvatarImage() {
        // Asks any app that can supply an image; the pick returns to onActivityResult under
        // SELECT_IMAGE_FROM_GALLERY.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, RequestCodes.SELECT_IMAGE_FROM_GALLERY.value);
    }

    @OnClick(R.id.act_my_details_rlayout_name)
    void clickChangeName() {
        Intent intent = new Intent(this, CreateProfile.class);
        // CreateProfile, a sign-up screen, is reused for editing with EDIT_NAME set.
        intent.putExtra(BundleKey.EDIT_NAME.key, true);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this request code that carries a Uri is used, so a
        // cancelled pick changes nothing; the image is shown here, not saved.
        if (requestCode == RequestCodes.SELECT_IMAGE_FROM_GALLERY.value && resultCode == RESULT_OK && data != null && data.getData() != null) {
            userAvatar.setImageURI(data.getData());
            tvUserAvatar.setText("");
        }
    }
}
