/*
 * Working replacement for kobjects' IsoDate (not served here): ISO 8601 date-times, UTC when no offset is given.
 */
package org.kobjects.isodate;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

public class IsoDate
{
	public static final int DATE_TIME = 3;

	/**
	 * The type is ignored here; kobjects' IsoDate also handles plain DATE and TIME.
	 */
	public static Date stringToDate(String text, int type)
	{
		TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parse(text);
		if (parsed.isSupported(ChronoField.OFFSET_SECONDS))
			return Date.from(Instant.from(parsed));
		return Date.from(LocalDateTime.from(parsed).toInstant(ZoneOffset.UTC));
	}

	public static String dateToString(Date date, int type)
	{
		return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
	}
}
