package com.alrarel.app.ui

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * تبدیل تاریخ پیام‌های چت به برچسب فارسی جلالی: «امروز»، «دیروز»، روزهای
 * هفتهٔ اخیر به‌صورت «چهارشنبه 3 تیر» و بقیه «3 تیر»، با سال اگر سال دیگری باشد.
 */
internal object ChatDates {
    private val jalaliMonths = arrayOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند",
    )

    private val weekDays = arrayOf(
        "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه",
    )

    /** کلید روز (بر پایهٔ ساعت محلی)؛ برای تاریخ نامعتبر Long.MIN_VALUE. */
    fun dayKey(iso: String?): Long {
        // Invalid input returns Long.MIN_VALUE so it never equals a real day key and groups on its
        // own.
        val date = parse(iso) ?: return Long.MIN_VALUE
        return dayIndex(date)
    }

    /**
     * پنجرهٔ نمایش: به‌طور پیش‌فرض پیام‌های ۲۰ روز اخیر. تاریخ نامعتبر
     * داخل پنجره حساب می‌شود.
     */
    fun isWithinWindow(iso: String?, days: Int = CHAT_WINDOW_DAYS): Boolean {
        // An unparseable date counts as inside the window. A future date gives a negative
        // difference, which also passes.
        val date = parse(iso) ?: return true
        val today = dayIndex(Date())
        return (today - dayIndex(date)) < days
    }

    /** زمان به‌صورت «12:40» (ارقام انگلیسی). */
    fun clock(iso: String?): String {
        val date = parse(iso) ?: return ""
        // Locale.US keeps Latin digits and a 24-hour "HH:mm", as in the doc comment.
        return SimpleDateFormat("HH:mm", Locale.US).format(date)
    }

    fun dayLabel(iso: String?): String {
        val date = parse(iso) ?: return "پیام‌های قبلی"
        val today = dayIndex(Date())
        val diff = today - dayIndex(date)
        if (diff == 0L) return "امروز"
        if (diff == 1L) return "دیروز"

        val cal = Calendar.getInstance().apply { time = date }
        val (jy, jm, jd) = gregorianToJalali(
            cal[Calendar.YEAR],
            cal[Calendar.MONTH] + 1,
            cal[Calendar.DAY_OF_MONTH],
        )
        val now = Calendar.getInstance()
        val (currentYear, _, _) = gregorianToJalali(
            now[Calendar.YEAR],
            now[Calendar.MONTH] + 1,
            now[Calendar.DAY_OF_MONTH],
        )
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so weekDays must start with Sunday.
        val weekDay = weekDays[cal[Calendar.DAY_OF_WEEK] - 1]
        val dateText = "$jd ${jalaliMonths[jm - 1]}"
        val label = when {
            // Only two to six days back shows the weekday. Future dates give a negative diff and
            // fall through to the plain date.
            diff in 2..6 -> "$weekDay $dateText"
            jy != currentYear -> "$dateText $jy"
            else -> dateText
        }
        return label.toFaDigits()
    }

    fun parse(iso: String?): Date? {
        if (iso.isNullOrBlank()) return null
        val trimmed = iso.trim()
        // ورودی‌های ISO با نشانوند زون به همان زون خوانده می‌شوند (Z به‌صورت UTC، +03:30 یا -05:00
        // با همان اختلاف)؛ بدون نشانوند زون، زمان به وقت محلی دستگاه خوانده می‌شود.
        val offset = Regex("[+-]\\d\\d(:?\\d\\d)?$").find(trimmed)?.takeIf { it.range.first > 10 }?.value.orEmpty()
        val isZoneAware = trimmed.endsWith("Z") || offset.isNotEmpty() ||
            (trimmed.contains('+') && trimmed.indexOf('+') > 10)
        val normalized = trimmed
            .replace('T', ' ')
            .substringBefore('.')
            .substringBefore('Z')
            .substringBefore('+')
            .trim()
            .take(19)
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                if (isZoneAware) timeZone = TimeZone.getTimeZone("GMT$offset")
            }.parse(normalized)
        }.getOrNull()
    }

    private fun dayIndex(date: Date): Long {
        val cal = Calendar.getInstance().apply { time = date }
        // Adding the zone and DST offset makes the division count local calendar days rather than
        // UTC days.
        val gmtOffset = cal[Calendar.ZONE_OFFSET] + cal[Calendar.DST_OFFSET]
        return (date.time + gmtOffset) / 86_400_000L
    }

    /** الگوریتم متداول تبدیل میلادی به جلالی. */
    fun gregorianToJalali(gy: Int, gm: Int, gd: Int): Triple<Int, Int, Int> {
        // These are cumulative day counts before each Gregorian month in a non-leap year.
        val gdMonth = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        val gy2 = if (gm > 2) gy + 1 else gy
        var days = 355666 + 365 * gy + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) +
            ((gy2 + 399) / 400) + gd + gdMonth[gm - 1]
        // A 33-year cycle is 12053 days and a 4-year cycle is 1461 days. Example: 2024-03-20
        // leaves days = 0, giving 1403/1/1.
        var jy = -1595 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            jy += ((days - 1) / 365)
            days = (days - 1) % 365
        }
        val jm: Int
        val jd: Int
        // The first six Jalali months have 31 days (6 × 31 = 186) and the rest use 30.
        if (days < 186) {
            jm = 1 + (days / 31)
            jd = 1 + (days % 31)
        } else {
            jm = 7 + ((days - 186) / 30)
            jd = 1 + ((days - 186) % 30)
        }
        return Triple(jy, jm, jd)
    }
}
