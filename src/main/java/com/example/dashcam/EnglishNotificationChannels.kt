/*
 * Renames two known notification channels in English, but only channels that already exist. A
 * channel is rewritten only when its name or description differs from the English text.
 */
package com.example.dashcam

import android.app.NotificationManager
import android.content.Context

/** Keeps the labels of existing notification channels in English. */
object EnglishNotificationChannels {
    /** Updates labels of channels that already exist; missing channels are not created. */
    fun refreshExisting(context: Context) {
        // If the notification service is unavailable, the method returns and changes nothing.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channels = listOf(
            Triple(
                "rw4_video_downloads",
                "Video downloads",
                "Dashcam download progress and pause controls"
            ),
            Triple(
                "rw4_clip_export",
                "Clip export",
                "Video clip export progress and cancellation controls"
            )
        )
        channels.forEach { (id, name, description) ->
            val channel = manager.getNotificationChannel(id) ?: return@forEach
            if (channel.name.toString() != name || channel.description != description) {
                channel.name = name
                channel.description = description
                // Calling create again with an existing id updates that channel's name and
                // description.
                manager.createNotificationChannel(channel)
            }
        }
    }
}
