/*
 * Checks that Token reads an expiry given as year/month/day hour:minute:second with a 24-hour
 * clock: "12:30:00" must come back in the default time zone as hour 12, minute 30.
 */
package com.bramelor.newlassov2.core.api.model;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/** The expiry the server sends in 24-hour form. */
public class TokenTest {
    @Test
    public void readsAnExpiryAtNoonInTwentyFourHourForm() {
        Token token = new Token();
        token.setExpiredAt("2026/12/16 12:30:00");
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(token.getExpired());
        assertEquals(12, expiry.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, expiry.get(Calendar.MINUTE));
    }
}
