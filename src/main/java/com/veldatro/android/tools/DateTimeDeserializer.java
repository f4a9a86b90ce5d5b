/*
 * Turns a JSON text value in "yyyy-MM-dd'T'HH:mm:ss" form into a date4j `DateTime`. The value is
 * read in the device's default time zone, and unparseable text yields null. Parsing is serialized
 * on the shared format instance.
 */
package com.veldatro.android.tools;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeDeserializer extends JsonDeserializer<DateTime> {

    /**
     * SimpleDateFormat is not thread-safe: the loads that share this instance parse in turn.
     */
    private static SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    @Override
    public DateTime deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        DateTime result;

        try {
            String jsonString = jp.getText();

            Date date;
            synchronized (FORMAT) {
                // `DateFormat.parse(String)` needs only a matching prefix, so any text after the
                // seconds, such as a zone suffix, is ignored.
                date = FORMAT.parse(jsonString);
            }

            // Re-expresses the parsed instant in the default zone, the same zone the format used
            // to read it.
            result = DateTime.forInstant(date.getTime(), TimeZone.getDefault());
        } catch (ParseException e) {
            // Only parse failures are handled here; an `IOException` from reading the token
            // propagates to the caller.
            Exceptions.handle(e);
            result = null;
        }

        return result;
    }

}
