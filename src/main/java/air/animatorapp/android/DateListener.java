package air.animatorapp.android;

/**
 * Lets a date picker read the current date of a form and hand back the picked one.
 * The month is zero-based (0 is January), as in DatePickerDialog.
 */
public interface DateListener {
    int getYear();

    int getMonth();

    int getDay();

    void onDatePicked(int year, int month, int day);
}
