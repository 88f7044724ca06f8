/*
 * Shows a bottom sheet for picking a pickup time within the next week and, when the driver feature
 * is on, the driver shown for it. setupDialog inflates the layout, sets up the picker and fills
 * CenteredHomeScreen.localDrivers with the drivers from driverDetails_list whose master fleet id
 * equals fleetID. Each date change rebuilds that list and calls display, which swaps between the
 * generic driver section and the preferred-driver section depending on whether the time is at
 * least 30 minutes away. SelectDriver is started for a result, and onActivityResult redraws the
 * section from the static default_driver value, where -1 shows the generic section and 0 or more
 * is an index into localDrivers. The schedule button dismisses the sheet and passes the picked
 * Date to the registered listener.
 */
package com.landavo.base.v5.activity.booking.homescreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavo.base.v5.R;
import com.landavo.base.v5.chastel.selectDrivers.SelectDriver;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.RequestCodes;
import com.facebook.FacebookSdk;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.GregorianCalendar;

        public class TimePickerBottomSheet extends BottomSheetDialogFragment {

            /**
             * Receives the chosen date when scheduling is pressed; while it is null the schedule
             * button does nothing, not even dismiss the sheet.
             */
            TimePickerBottomSheetListener timePickerBottomSheetListener;


            SingleDateAndTimePicker timePicker;

            LinearLayout driver_default_linear;

            LinearLayout driver_change_linear;

            ImageView activity_dialog_time_driver_image;

            TextView activity_dialog_time_driver_name;

            TextView activity_time_picker_text_view;

            TextView activity_time_picker_text_view_change_driver;

            TextView activity_dialog_time_driver_name_any;

            ImageView activity_time_picker_text_view_change_driver_chevron;
            LinearLayout driver_Section;
            LinearLayout any_Section;

            /**
             * Copied from the arguments in setupDialog and passed to display; it may become null
             * if the argument is absent, and every text choice treats null like "Next Available".
             */
            String carType = "";



            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Dragging is turned off from the show callback, after setupDialog has set the
                // content view, rather than here.
                final Dialog dialog = super.onCreateDialog(savedInstanceState);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        disableDragging(dialog);
                    }
                });
                return dialog;
            }
            /**
             * Adds whole minutes as milliseconds; the multiplication is done in long because the
             * constant is long, so large minute counts do not wrap as int. Example: 30 minutes
             * gives 30 × 60000 = 1,800,000 ms added.
             */
            private static Date addMinutesToDate(int minutes, Date beforeTime){
                final long ONE_MINUTE_IN_MILLIS = 60000;

                long curTimeInMs = beforeTime.getTime();
                return new Date(curTimeInMs + (minutes * ONE_MINUTE_IN_MILLIS));
            }

        /**
         * Implemented by the host to start a booking for the date the user picked.
         */
        public interface TimePickerBottomSheetListener {
            void onTimePickerBookingPressed(Date date);
        }

            public void setTimePickerBottomSheetListener(TimePickerBottomSheetListener timePickerBottomSheetListener) {
                this.timePickerBottomSheetListener = timePickerBottomSheetListener;
            }

            @Override
            @SuppressLint("RestrictedApi")
            public void setupDialog(Dialog dialog, int style) {
                // The content view is replaced with the inflated time-picker layout, so every
                // findViewById below searches that layout.
                super.setupDialog(dialog, style);

                View dialogView = View.inflate(getContext(), R.layout.dialog_time_picker, null);

                dialog.setContentView(dialogView);


                this.timePicker = dialogView.findViewById(R.id.timePicker);
                // One-minute steps, with the default set 30 minutes ahead so a fresh sheet starts
                // right at the preferred-driver threshold used in display.
                timePicker.setStepMinutes(1);
                timePicker.setDefaultDate(addMinutesToDate(30, new Date()));
                timePicker.setDisplayDays(true);
                timePicker.setDisplayHours(true);
                timePicker.setDisplayMinutes(true);
                // The range runs from now to now plus 604,800,000 ms, which is 7 × 86,400,000 ms;
                // both ends are taken when the sheet is set up, not when it is shown.
                timePicker.setMinDate(new Date());
                timePicker.setMaxDate(new Date(new Date().getTime() + 604800000));



                timePicker.setSelectedTextColor(ContextCompat.getColor(getContext(), R.color.primaryConfigColor));
                timePicker.mustBeOnFuture();


                Button scheduleButton = dialogView.findViewById(R.id.scheduleButton);

                // Dismisses before calling back, so the host gets the date after the sheet is
                // already closing.
                scheduleButton.setOnClickListener(v -> {
                    if (timePickerBottomSheetListener != null) {
                        dismiss();
                        timePickerBottomSheetListener.onTimePickerBookingPressed(timePicker.getDate());
                    }
                });



                driver_default_linear = dialogView.findViewById(R.id.driver_default_linear);
                driver_change_linear = dialogView.findViewById(R.id.driver_change_linear);
                activity_dialog_time_driver_image = dialogView.findViewById(R.id.activity_dialog_time_driver_image);
                activity_dialog_time_driver_name = dialogView.findViewById(R.id.activity_dialog_time_driver_name);
                driver_Section = dialogView.findViewById(R.id.driver_Section);
                any_Section = dialogView.findViewById(R.id.any_Section);
                activity_dialog_time_driver_name_any = dialogView.findViewById(R.id.activity_dialog_time_driver_name_any);
                activity_time_picker_text_view = dialogView.findViewById(R.id.activity_time_picker_text_view);
                activity_time_picker_text_view_change_driver = dialogView.findViewById(R.id.activity_time_picker_text_view_change_driver);
                activity_time_picker_text_view_change_driver_chevron = dialogView.findViewById(R.id.activity_time_picker_text_view_change_driver_chevron);


                // Requires arguments holding DEFAULT_DRIVER and CAR_TYPE; with no arguments bundle
                // the get calls throw. DEFAULT_DRIVER is read with a cast, so it must be a Boolean
                // or absent.
                Bundle data = getArguments();
                Boolean default_driver_bool = (Boolean) data.get(BundleKey.DEFAULT_DRIVER.key);


                carType = data.getString(BundleKey.CAR_TYPE.key);




                // The shared list is emptied before rebuilding so drivers from an earlier sheet or
                // fleet do not pile up.
                if(CenteredHomeScreen.localDrivers.size()>0)
                {
                    CenteredHomeScreen.localDrivers.clear();
                }


                // Only drivers whose master fleet id parses to fleetID are kept, and only while
                // driverFeatureIsAvailable; a non-numeric fleet id makes parseInt throw and stops
                // setup. Each match also resets default_driver to 0, so any match selects the
                // first local driver.
                for(int i = 0; i < CenteredHomeScreen.driverDetails_list.size();i++) {

                    if(CenteredHomeScreen.driverFeatureIsAvailable) {

                        if (CenteredHomeScreen.fleetID == Integer.parseInt(CenteredHomeScreen.driverDetails_list.get(i).getMaster_fleet_id())) {
                            CenteredHomeScreen.localDrivers.add(CenteredHomeScreen.driverDetails_list.get(i));
                            CenteredHomeScreen.default_driver = 0;
                        }

                    }
                }



                Log.d("default",String.valueOf(CenteredHomeScreen.default_driver));

                // With at least one matching driver and the feature on, the preferred-driver row
                // is filled with the first local driver; otherwise the row is hidden and the
                // default date moves to now.
                if(CenteredHomeScreen.localDrivers.size() > 0 && CenteredHomeScreen.driverFeatureIsAvailable)
                {

                    driver_default_linear.setVisibility(View.VISIBLE);


                    Picasso.with(FacebookSdk.getApplicationContext()).load(CenteredHomeScreen.localDrivers.get(0).getDriver_profile_image_url()).placeholder(R.drawable.menu_ic_profile_empty_state).error(R.drawable.menu_ic_profile_empty_state).into(activity_dialog_time_driver_image);
                    activity_dialog_time_driver_name.setText(CenteredHomeScreen.localDrivers.get(0).getDriver_name());


                    // On each date change the local list is rebuilt the same way as above, but
                    // default_driver is left alone so the user's current choice carries over into
                    // display.
                    timePicker.addOnDateChangedListener(new SingleDateAndTimePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(String displayed, Date date) {

                            if(CenteredHomeScreen.localDrivers.size()>0)
                            {
                                CenteredHomeScreen.localDrivers.clear();
                            }


                            for(int i = 0; i < CenteredHomeScreen.driverDetails_list.size();i++) {

                                if(CenteredHomeScreen.driverFeatureIsAvailable) {

                                    if (CenteredHomeScreen.fleetID == Integer.parseInt(CenteredHomeScreen.driverDetails_list.get(i).getMaster_fleet_id())) {
                                        CenteredHomeScreen.localDrivers.add(CenteredHomeScreen.driverDetails_list.get(i));
                                    }

                                }
                            }


                            display(displayed,date,carType);

                        }
                    });


                    // Null carType and "Next Available" get the same fallback message; any other
                    // value mentions the next available cab for the chosen vehicle.
                    if(carType == null)
                    {
                        activity_time_picker_text_view.setText("If your Preferred Driver is unable to pick you up, we'll send another Professional Driver.");
                    }else if(carType.equals("Next Available") && !carType.isEmpty()){
                        activity_time_picker_text_view.setText("If your Preferred Driver is unable to pick you up, we'll send another Professional Driver.");

                    }else{
                        activity_time_picker_text_view.setText("If your Preferred Driver is unable to pick you up, we'll send you the next available cab based on your vehicle selection.");
                    }

                    // The row is hidden when the caller did not ask for a default driver, even
                    // though it was filled above and the listeners below are still set.
                    if(default_driver_bool == null || Boolean.FALSE.equals(default_driver_bool))
                    {
                        driver_default_linear.setVisibility(View.GONE);
                    }



                    // Opens SelectDriver from this fragment so its result comes back to
                    // onActivityResult here.
                    driver_change_linear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), SelectDriver.class);
                            startActivityForResult(intent, RequestCodes.SELECT_DRIVER.value);
                        }
                    });
                }
                else{
                    // Without local drivers no date listener is added, so display never runs for
                    // this sheet.
                    driver_default_linear.setVisibility(View.GONE);
                    timePicker.setDefaultDate(new Date());

                }

            }

            /**
             * Sets the driver section for the picked date. diff is now minus the picked time, so
             * future dates give a negative value and only the magnitude is compared with 30.
             * Example: a time 45 minutes ahead gives about -2,700,000 ms, -45 minutes and |−45| =
             * 45, so the preferred-driver branches apply. Because division truncates toward zero,
             * 29 minutes 59 seconds ahead gives -29 and the short-notice branch.
             */
            private void display(String displayed, Date date, String carType) {


                long diff = GregorianCalendar.getInstance().getTimeInMillis() - date.getTime();
                long diffMinutes = diff / (60 * 1000);

                int minutes;

                // The picker is bounded to at most 7 days ahead (10,080 minutes), so the value
                // fits an int and parseInt does not throw.
                minutes = Integer.parseInt(String.valueOf(diffMinutes));


                if(Math.abs(minutes) >= 30)
                {
                // With -1 the generic section stays on and Change Driver stays enabled with the
                // dark label and normal chevron, so the user can still pick a driver.
                if(CenteredHomeScreen.default_driver == -1) {
                    driver_Section.setVisibility(View.GONE);
                    any_Section.setVisibility(View.VISIBLE);

                    activity_dialog_time_driver_name_any.setText("Another Professio...");

                    Drawable res_chevron = getResources().getDrawable(R.drawable.thirteen);
                    activity_dialog_time_driver_image.setImageDrawable(res_chevron);


                    activity_time_picker_text_view.setText("We will confirm your Driver closer to the pickup time.");


                    driver_change_linear.setEnabled(true);
                    activity_time_picker_text_view_change_driver.setText(Html.fromHtml("<font color='#4a4a4a'>Change Driver</font>"));

                    Drawable res = getResources().getDrawable(R.drawable.icon_arrow_right);
                    activity_time_picker_text_view_change_driver_chevron.setImageDrawable(res);

                    CenteredHomeScreen.default_driver = -1;
                }else  if(CenteredHomeScreen.default_driver > -1) {

                    any_Section.setVisibility(View.GONE);
                    driver_Section.setVisibility(View.VISIBLE);
                    activity_dialog_time_driver_name_any.setText(CenteredHomeScreen.localDrivers.get(CenteredHomeScreen.default_driver).getDriver_name());
                    Picasso.with(getContext()).load(CenteredHomeScreen.localDrivers.get(CenteredHomeScreen.default_driver).getDriver_profile_image_url()).placeholder(R.drawable.menu_ic_profile_empty_state).error(R.drawable.menu_ic_profile_empty_state).into(activity_dialog_time_driver_image);
                    activity_time_picker_text_view.setText(R.string.select_chastel_body3);
                    driver_change_linear.setEnabled(true);
                    Drawable res_chevron = getResources().getDrawable(R.drawable.icon_arrow_right);
                    activity_time_picker_text_view_change_driver_chevron.setImageDrawable(res_chevron);
                    activity_time_picker_text_view_change_driver.setText(Html.fromHtml("<font color='#4a4a4a'>Change Driver</font>"));

                    if(carType == null)
                    {
                        activity_time_picker_text_view.setText("If your Preferred Driver is unable to pick you up, we'll send another Professional Driver.");
                    }else if(carType.equals("Next Available") && !carType.isEmpty()){
                        activity_time_picker_text_view.setText("If your Preferred Driver is unable to pick you up, we'll send another Professional Driver.");

                    }else{
                        activity_time_picker_text_view.setText("If your Preferred Driver is unable to pick you up, we'll send you the next available cab based on your vehicle selection.");
                    }







                }
                else  if(CenteredHomeScreen.default_driver == -2) {

                    any_Section.setVisibility(View.GONE);
                    driver_Section.setVisibility(View.VISIBLE);
                    activity_dialog_time_driver_name_any.setText(CenteredHomeScreen.localDrivers.get(0).getDriver_name());
                    Picasso.with(getContext()).load(CenteredHomeScreen.localDrivers.get(0).getDriver_profile_image_url()).placeholder(R.drawable.menu_ic_profile_empty_state).error(R.drawable.menu_ic_profile_empty_state).into(activity_dialog_time_driver_image);
                    activity_time_picker_text_view.setText(R.string.select_chastel_body3);
                    driver_change_linear.setEnabled(true);
                    Drawable res_chevron = getResources().getDrawable(R.drawable.icon_arrow_right);
                    activity_time_picker_text_view_change_driver_chevron.setImageDrawable(res_chevron);
                    activity_time_picker_text_view_change_driver.setText(Html.fromHtml("<font color='#4a4a4a'>Change Driver</font>"));

                    if(carType == null)
                    {
                        activity_time_picker_text_view.setText("If your Preferred Driver is unable to pick you up, we'll send another Professional Driver.");
                    }else if(carType.equals("Next Available") && !carType.isEmpty()){
                        activity_time_picker_text_view.setText("If your Preferred Driver is unable to pick you up, we'll send another Professional Driver.");

                    }else{
                        activity_time_picker_text_view.setText("If your Preferred Driver is unable to pick you up, we'll send you the next available cab based on your vehicle selection.");
                    }

                }

            }else if(Math.abs(minutes) < 30)
                {
                    driver_Section.setVisibility(View.GONE);
                    any_Section.setVisibility(View.VISIBLE);

                    activity_dialog_time_driver_name_any.setText("Another Professio...");

                    Drawable res_chevron = getResources().getDrawable(R.drawable.thirteen);
                    activity_dialog_time_driver_image.setImageDrawable(res_chevron);


                    activity_time_picker_text_view.setText("Preferred Driver feature enabled when booking at least 30 minutes in advance.");


                    driver_change_linear.setEnabled(false);
                    activity_time_picker_text_view_change_driver.setText(Html.fromHtml("<font color='#e9e8e9'>Change Driver</font>"));

                    Drawable res = getResources().getDrawable(R.drawable.icon_arrow_right_disabled);
                    activity_time_picker_text_view_change_driver_chevron.setImageDrawable(res);

                    CenteredHomeScreen.default_driver = -1;

                }



            }


            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);

                // Reacts only to a successful SelectDriver result; a cancelled result leaves the
                // section as it was.
                if (RequestCodes.fromValue(requestCode) == RequestCodes.SELECT_DRIVER) {

                    if (resultCode == Activity.RESULT_OK) {
                       // With -1 the time distance is measured again from the picker's current
                       // date, using the same 30-minute rule as display, and the generic section
                       // is shown enabled or disabled to match.
                       if(CenteredHomeScreen.default_driver == -1) {
                           long diff = GregorianCalendar.getInstance().getTimeInMillis() - timePicker.getDate().getTime();
                           long diffMinutes = diff / (60 * 1000);

                           int minutes = Integer.parseInt(String.valueOf(diffMinutes));

                           if (Math.abs(minutes) >= 30) {

                               CenteredHomeScreen.default_driver = -1;
                               driver_Section.setVisibility(View.GONE);
                               any_Section.setVisibility(View.VISIBLE);

                               activity_dialog_time_driver_name_any.setText("Another Professio...");

                               Drawable res_chevron = getResources().getDrawable(R.drawable.thirteen);
                               activity_dialog_time_driver_image.setImageDrawable(res_chevron);


                               activity_time_picker_text_view.setText("We will confirm your Driver closer to the pickup time.");
                               driver_change_linear.setEnabled(true);

                               Drawable res = getResources().getDrawable(R.drawable.icon_arrow_right);
                               activity_time_picker_text_view_change_driver_chevron.setImageDrawable(res);
                               activity_time_picker_text_view_change_driver.setText(Html.fromHtml("<font color='#4a4a4a'>Change Driver</font>"));


                           }else{

                               CenteredHomeScreen.default_driver = -1;
                               driver_Section.setVisibility(View.GONE);
                               any_Section.setVisibility(View.VISIBLE);

                               activity_dialog_time_driver_name_any.setText("Another Profession...");

                               Drawable res_chevron = getResources().getDrawable(R.drawable.thirteen);
                               activity_dialog_time_driver_image.setImageDrawable(res_chevron);


                               activity_time_picker_text_view.setText("Preferred Driver feature enabled when booking at least 30 minutes in advance.");


                               driver_change_linear.setEnabled(false);
                               activity_time_picker_text_view_change_driver.setText(Html.fromHtml("<font color='#e9e8e9'>Change Driver</font>"));

                               Drawable res = getResources().getDrawable(R.drawable.icon_arrow_right_disabled);
                               activity_time_picker_text_view_change_driver_chevron.setImageDrawable(res);


                           }
                       }
                       else{

                           // Any other value is used directly as an index into localDrivers, so it
                           // must point at a valid entry. This path fills
                           // activity_dialog_time_driver_name, while display fills
                           // activity_dialog_time_driver_name_any.
                           any_Section.setVisibility(View.GONE);
                           driver_Section.setVisibility(View.VISIBLE);



                           Picasso.with(FacebookSdk.getApplicationContext()).load(CenteredHomeScreen.localDrivers.get(CenteredHomeScreen.default_driver).getDriver_profile_image_url()).placeholder(R.drawable.menu_ic_profile_empty_state).error(R.drawable.menu_ic_profile_empty_state).into(activity_dialog_time_driver_image);
                           activity_dialog_time_driver_name.setText(CenteredHomeScreen.localDrivers.get(CenteredHomeScreen.default_driver).getDriver_name());
                           activity_time_picker_text_view.setText(R.string.select_chastel_body3);
                           Drawable res_chevron = getResources().getDrawable(R.drawable.icon_arrow_right);
                           activity_time_picker_text_view_change_driver_chevron.setImageDrawable(res_chevron);

                       }



                    }

                }
            }


            // Keeps the sheet expanded by cancelling any drag through the dialog's private behavior.
            void disableDragging(Dialog dialog) {

                try {
                    // getDeclaredField looks only in the dialog's exact runtime class, so a class
                    // without this field raises NoSuchFieldException, which is logged and leaves
                    // dragging enabled.
                    Field behaviorField = dialog.getClass().getDeclaredField("mBehavior");
                    behaviorField.setAccessible(true);
                    final BottomSheetBehavior behavior = (BottomSheetBehavior) behaviorField.get(dialog);
                    // Any drag that starts is set straight back to expanded, so the sheet cannot
                    // be pulled down.
                    behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                        @Override
                        public void onStateChanged(@NonNull View bottomSheet, int newState) {
                            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                            }
                        }

                        @Override
                        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                        }
                    });
                } catch (NoSuchFieldException e) {
                    // Reflection failures are only printed; the sheet still works, just without
                    // the drag lock.
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }



        }
