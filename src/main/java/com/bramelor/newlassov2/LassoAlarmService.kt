/*
 * Posts a reminder notification about an interview video that has not been uploaded, and schedules
 * the exact alarms that start this service to post it. scheduleAlarms sets up to three alarms per
 * interview. Each alarm is a PendingIntent for the same service intent, told apart only by its
 * request code, which is the hash of an id field. cancelAlarms rebuilds those three PendingIntents
 * from the same fields in order to cancel them. When an alarm fires, onStartCommand builds the
 * notification, posts it through the main looper and stops the service.
 */
package com.bramelor.newlassov2

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.config.DateCalendar
import androidx.core.app.NotificationCompat
import com.bramelor.newlassov2.core.api.model.Interview
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class LassoAlarmService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Only a non-null intent posts the notification. Any failure is printed and swallowed, so a
     * start never throws. Each start stops the service again, and it is not restarted.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            try {
                // This local shadows the parameter, so the notification opens the app's launch
                // activity and uses nothing carried by the starting intent.
                val intent = packageManager.getLaunchIntentForPackage(packageName)
                val pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
//                开始装载通知
                val notifyManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notification: Notification
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel is created only when it is missing, so later starts reuse the
                    // existing channel.
                    if (notifyManager.getNotificationChannel(CHANNEL_ID) == null) {
                        notifyManager.createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH))
                    }
                    val noti = NotificationCompat.Builder(this@LassoAlarmService, CHANNEL_ID)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.RM_VideoInterviewNotBeenUploaded))
                            .setSmallIcon(R.mipmap.ic_noti_lasso)
                            .setColor(resources.getColor(R.color.colorMayoLaunchBlack))
                            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                            .setGroup(GROUP_KEY)
                            .setContentIntent(pIntent)
                    notification = noti.build()
                    // Both branches post with the same id, so a new reminder replaces the one
                    // already shown rather than adding another.
                    Handler(Looper.getMainLooper()).post {
                        notifyManager.notify(7077, notification)
                    }
                } else {
                    // This branch differs only in its small icon and in having no accent color.
                    val noti = NotificationCompat.Builder(this@LassoAlarmService, CHANNEL_ID)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.RM_VideoInterviewNotBeenUploaded))
                            .setSmallIcon(R.mipmap.ic_launcher_round)
                            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                            .setGroup(GROUP_KEY)
                            .setContentIntent(pIntent)
                    notification = noti.build()
                    Handler(Looper.getMainLooper()).post {
                        notifyManager.notify(7077, notification)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // stopSelf(startId) stops only if no newer start has arrived, so overlapping alarm starts
        // don't cut each other off.
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val CHANNEL_ID = "Lasso"
        const val CHANNEL_NAME = "Lasso"
        const val GROUP_KEY = "LassoGroup"

        private fun createAlarmIntent(context: Context): Intent {
            val alarmIntent = Intent(context, LassoAlarmService::class.java)
            // Every alarm intent shares this action and component, so PendingIntents for different
            // interviews differ only by the request code given to getService.
            alarmIntent.action = "ed0439fa-b8fb-4d4b-b82b-7303a8fab442"
            return alarmIntent
        }

        private fun scheduleOneMinuteAlarm(interview: Interview, context: Context) {
            // The request code is the hash of interview.rawId, which cancelAlarms rebuilds for its
            // first cancel.
            val servicePendingIntent = PendingIntent.getService(context, interview.rawId.hashCode(), createAlarmIntent(context), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val nowDateCalendar = DateCalendar()
            nowDateCalendar.date = Date()
            nowDateCalendar.addMinute()
            val alarmTimeInMillis = nowDateCalendar.timeMillis
            setAlarm(context, alarmTimeInMillis, servicePendingIntent)
        }

        /**
         * Uses the most exact call each API level offers: from 23 an exact wakeup that also fires
         * while idle, on 21 and 22 an alarm clock, on 19 and 20 setExact, and set below that. A
         * time already past is delivered at once.
         */
        private fun setAlarm(context: Context, alarmTimeInMillis: Long, pendingIntent: PendingIntent) {
            val info = "設定鬧鐘:${Date(alarmTimeInMillis)}"
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimeInMillis, pendingIntent)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(alarmTimeInMillis, pendingIntent), pendingIntent)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTimeInMillis, pendingIntent)
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTimeInMillis, pendingIntent)
            }
        }

        /**
         * The request codes here must stay in step with the scheduling code: interview.rawId for
         * the one-minute alarm, interviewInfo.rawId for the pre alarm and
         * interviewInfo.interviewId for the previous alarm.
         */
        fun cancelAlarms(interview: Interview, context: Context) {
            val alarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val servicePendingIntent = PendingIntent.getService(context, interview.rawId.hashCode(), createAlarmIntent(context), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            alarmService.cancel(servicePendingIntent)

            // A null interviewInfo or id gives null, and null.hashCode() is 0, so request code 0
            // is used. scheduleAlarms does the same, so the codes still match.
            val previousServicePendingIntent = PendingIntent.getService(context, interview.interviewInfo?.rawId.hashCode(), createAlarmIntent(context), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            alarmService.cancel(previousServicePendingIntent)

            val previousPreviousServicePendingIntent = PendingIntent.getService(context, interview.interviewInfo?.interviewId.hashCode(), createAlarmIntent(context), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            alarmService.cancel(previousPreviousServicePendingIntent)
        }

        @SuppressLint("SimpleDateFormat")
        fun scheduleAlarms(interview: Interview, context: Context) {
            // Returns without scheduling when the first "0" in interviewId is at index 1. For
            // example, "A0B" returns, while "00B" (first zero at 0), "AB" (-1) and a null or empty
            // id go on.
            if (!interview.interviewInfo?.interviewId.isNullOrEmpty() &&
                    interview.interviewInfo!!.interviewId!!.indexOf("0", 0, false) == 1) {
                return
            }
            val servicePendingIntent = PendingIntent.getService(context, interview.interviewInfo?.rawId.hashCode(), createAlarmIntent(context), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val previousServicePendingIntent = PendingIntent.getService(context, interview.interviewInfo?.interviewId.hashCode(), createAlarmIntent(context), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz")
            val dateCalendar = DateCalendar()
            try {
                // A missing endTime becomes "", which makes parse throw, so nothing at all is
                // scheduled.
                val interviewExpiredDate = sdf.parse(interview.interviewInfo?.endTime ?: "")
                dateCalendar.date = interviewExpiredDate
                dateCalendar.previousDay()
                // Both calendars take the same fields from now and have the same fields zeroed, so
                // the comparison below is in effect between the day before expiry and today.
                val checkDate = Calendar.getInstance()
                checkDate.set(Calendar.YEAR, dateCalendar.year)
                checkDate.set(Calendar.MONTH, dateCalendar.month)
                checkDate.set(Calendar.DAY_OF_MONTH, dateCalendar.dayOfMonth)
                checkDate.set(Calendar.HOUR, 0)
                checkDate.set(Calendar.MINUTE, 0)
                checkDate.set(Calendar.SECOND, 0)
                val todayDateCalendar = DateCalendar()
                todayDateCalendar.date = Date()
                val todayDate = Calendar.getInstance()
                todayDate.set(Calendar.YEAR, todayDateCalendar.year)
                todayDate.set(Calendar.MONTH, todayDateCalendar.month)
                todayDate.set(Calendar.DAY_OF_MONTH, todayDateCalendar.dayOfMonth)
                todayDate.set(Calendar.HOUR, 0)
                todayDate.set(Calendar.MINUTE, 0)
                todayDate.set(Calendar.SECOND, 0)
                // Pre Previous
                if (checkDate.time.time > todayDate.time.time) {
                    // The pre alarm is set only when the day before expiry is later than today. It
                    // goes to setNineAm of the day after today, under the interviewInfo.rawId
                    // code.
                    todayDateCalendar.nextDay()
                    todayDateCalendar.setNineAm()
                    val preAlarmTimeInMillis = todayDateCalendar.timeMillis
                    setAlarm(context, preAlarmTimeInMillis, servicePendingIntent)
                }
                // Previous
                dateCalendar.setNineAm()
                // The previous alarm is always set, at setNineAm of the day before expiry. If that
                // moment has passed, it fires right away.
                val previousAlarmTimeInMillis = dateCalendar.timeMillis
                setAlarm(context, previousAlarmTimeInMillis, previousServicePendingIntent)
                // This runs last, so a failure above skips it too.
                this.scheduleOneMinuteAlarm(interview, context)
            } catch (e: Exception) {
                // Failures end scheduling silently, and any alarm set before the failure stays
                // set.
                val errorMsg = e.localizedMessage
            }
        }
    }
}
