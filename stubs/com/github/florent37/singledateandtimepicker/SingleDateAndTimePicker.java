// Stand-in for SingleDateAndTimePicker (com.github.florent37), a widget no registry serves here: a
// small date and time picker that shows the selected date as text and steps it with plain buttons
// (a day, an hour, the minute step), kept within its limits.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the library, where the user scrolls separate wheels for day, hour and minute, this stub
 * has no wheels: each button click moves the date by its step, clamps it through withinLimits, and
 * only then tells the listeners.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private static final long MINUTE_MS = 60 * 1000L;

    private final TextView dateText;
    private final Button earlierDay;
    private final Button laterDay;
    private final Button earlierHour;
    private final Button laterHour;
    private final Button earlierMinutes;
    private final Button laterMinutes;
    private final List<OnDateChangedListener> listeners = new ArrayList<>();

    private Date date = new Date(System.currentTimeMillis() / MINUTE_MS * MINUTE_MS);
    private Date minDate;
    private Date maxDate;
    private boolean futureOnly;
    private int stepMinutes = 1;
    private boolean displayDays = true;
    private boolean displayHours = true;
    private boolean displayMinutes = true;

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        dateText = new TextView(context);
        dateText.setGravity(Gravity.CENTER);
        addView(dateText);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        addView(buttons);
        earlierDay = addStepButton(buttons, "-1d", -1, 24 * 60);
        earlierHour = addStepButton(buttons, "-1h", -1, 60);
        earlierMinutes = addStepButton(buttons, null, -1, 0);
        laterMinutes = addStepButton(buttons, null, 1, 0);
        laterHour = addStepButton(buttons, "+1h", 1, 60);
        laterDay = addStepButton(buttons, "+1d", 1, 24 * 60);
        refresh();
    }

    public Date getDate() {
        return new Date(date.getTime());
    }

    /** Selects the date, within the limits; listeners are told only of changes made with the buttons. */
    public void setDefaultDate(Date date) {
        this.date = withinLimits(date);
        refresh();
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        setDefaultDate(date);
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        setDefaultDate(date);
    }

    /** From now on no date before the present moment can be selected. */
    public void mustBeOnFuture() {
        futureOnly = true;
        setDefaultDate(date);
    }

    public void setStepMinutes(int stepMinutes) {
        this.stepMinutes = stepMinutes;
        refresh();
    }

    public void setDisplayDays(boolean displayDays) {
        this.displayDays = displayDays;
        refresh();
    }

    public void setDisplayHours(boolean displayHours) {
        this.displayHours = displayHours;
        refresh();
    }

    public void setDisplayMinutes(boolean displayMinutes) {
        this.displayMinutes = displayMinutes;
        refresh();
    }

    public void setSelectedTextColor(int color) {
        // With no wheels here, the colour goes to the whole date line, not to the selected item of
        // each wheel as in the library.
        dateText.setTextColor(color);
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    // A unit of 0 minutes stands for the minute step.
    private Button addStepButton(LinearLayout buttons, String label, final int sign, final int unitMinutes) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(v -> step(sign * (unitMinutes != 0 ? unitMinutes : stepMinutes)));
        buttons.addView(button);
        return button;
    }

    private void step(int minutes) {
        Date stepped = withinLimits(new Date(date.getTime() + minutes * MINUTE_MS));
        if (stepped.getTime() != date.getTime()) {
            date = stepped;
            refresh();
            for (OnDateChangedListener listener : new ArrayList<>(listeners)) {
                listener.onDateChanged(dateText.getText().toString(), getDate());
            }
        }
    }

    private Date withinLimits(Date wanted) {
        long time = wanted.getTime();
        if (futureOnly) {
            time = Math.max(time, System.currentTimeMillis());
        }
        if (minDate != null) {
            time = Math.max(time, minDate.getTime());
        }
        if (maxDate != null) {
            time = Math.min(time, maxDate.getTime());
        }
        return new Date(time);
    }

    private void refresh() {
        StringBuilder pattern = new StringBuilder();
        if (displayDays) {
            pattern.append("EEE d MMM");
        }
        if (displayHours) {
            pattern.append(pattern.length() > 0 ? " " : "").append("HH");
        }
        if (displayMinutes) {
            pattern.append(displayHours ? ":" : (pattern.length() > 0 ? " " : "")).append("mm");
        }
        dateText.setText(new SimpleDateFormat(pattern.toString(), Locale.getDefault()).format(date));
        earlierMinutes.setText("-" + stepMinutes + "m");
        laterMinutes.setText("+" + stepMinutes + "m");
        earlierDay.setVisibility(displayDays ? VISIBLE : GONE);
        laterDay.setVisibility(displayDays ? VISIBLE : GONE);
        earlierHour.setVisibility(displayHours ? VISIBLE : GONE);
        laterHour.setVisibility(displayHours ? VISIBLE : GONE);
        earlierMinutes.setVisibility(displayMinutes ? VISIBLE : GONE);
        laterMinutes.setVisibility(displayMinutes ? VISIBLE : GONE);
    }
}
