/*
 * Sends one booking to a remote gateway as a PUT request on a background thread and reports the
 * outcome with toasts. onPreExecute shows a toast before the work starts. doInBackground puts the
 * booking's dispatch ID into the query string, reads the whole JSON reply and returns its Success
 * flag. onPostExecute picks the toast text from that flag; on failure the exception's message goes
 * to the callback, which is never asked to handle a result.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.landavo.api.ro.BccBooking;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AssignBookingToCarTask extends AsyncTask<BccBooking, Void, Boolean> {
    private Context                     context;
    private AsyncTaskCallback           caller;

    public AssignBookingToCarTask(Context context, AsyncTaskCallback callback) {
        this.context = context;
        this.caller = callback;
    }

    @Override
    protected void onPreExecute() {
        Toast.makeText(context, "Assigning booking to ZULU4", Toast.LENGTH_LONG).show();
    }

    @Override
    protected Boolean doInBackground(BccBooking... params) {

        boolean result = false;
        HttpURLConnection connection = null;
        try {
            // Only the first booking passed to execute is used; an empty argument array throws
            // here and ends as a false result.
            BccBooking booking = params[0];
            URL url = new URL("https://assign-gateway.example/api/odiextesions/AssignBookingToDriver?dispatchSystemId=1&driverNumber=145977&bookingId=" + booking.dispatchBookingID);

            connection =
                    (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("PUT");

            // Opening and closing the output stream sends the PUT with an empty body;
            // getInputStream on the next line then waits for the reply.
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write("");
            writer.close();
            InputStream in = connection.getInputStream();

            DataInputStream input = new DataInputStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Copies the reply 1024 bytes at a time until read returns -1, so a reply of any
            // length is buffered whole before parsing.
            while ((count = input.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded with the platform default charset; a reply that is not a JSON
            // object, or lacks Success, throws and leaves result false.
            JSONObject json = new JSONObject(new String(out.toByteArray()));

            result = json.getBoolean("Success");

        } catch (Exception e) {
            e.printStackTrace();
            caller.setErrorMsg(e.getMessage());
        } finally {
            // Runs after success and failure alike; connection is still null if building the URL
            // or opening it failed.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return  result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Unboxing is safe here because doInBackground always returns a primitive boolean.
        if (result) {
            Toast.makeText(context, "Booking is assigned to ZULU4", Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(context, "Failed", Toast.LENGTH_LONG).show();

        }

    }

}
